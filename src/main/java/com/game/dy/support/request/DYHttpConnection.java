/*
 * Bridges native code to HTTP. Blocking GET and POST calls return a filled DYHttpResponse, while
 * download requests run on background threads through DYHttpDownloadHandle and report back through
 * the three native onDownload callbacks. sendHttpRequest chooses between the blocking GET and POST
 * paths. A static table keyed by handle id links each started download to its handle, so
 * cancelDownloadRequest can reach it later with the same id that every callback carries.
 */
package com.game.dy.support.request;

import com.game.dy.support.DYSupportActivity;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.util.EntityUtils;

public class DYHttpConnection {
    /**
     * Shared between caller threads; Hashtable's methods are synchronized, so registering and
     * looking up handles from different threads needs no extra locking.
     */
    private static Hashtable<Integer, DYHttpDownloadHandle> downloadHandles;

    static {
        DYHttpConnection.downloadHandles = new Hashtable<Integer, DYHttpDownloadHandle>();
    }

    public DYHttpConnection() {
        super();
    }

    /**
     * Returns true only when a handle with this id exists and is still marked as downloading; an
     * unknown id or a second cancel of the same handle returns false.
     */
    public static boolean cancelDownloadRequest(final int handleId) {
        boolean cancelled = false;
        try {
            if(DYHttpConnection.downloadHandles.containsKey(Integer.valueOf(handleId))) {
                cancelled = DYHttpConnection.downloadHandles.get(Integer.valueOf(handleId)).cancelDownload();
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        return cancelled;
    }

    /**
     * Implemented in native code and called from the download thread, not from the thread that
     * started the request.
     */
    public native static void onDownloadFinish(int handleId, String error);

    public native static void onDownloadReceiving(int handleId, byte[] data);

    public native static void onDownloadStart(int handleId, long contentLength, DYHttpResponse response);

    public static void sendDownloadRequest(int handleId, int timeout, String url, HashMap<String, String> headers, byte[] content, boolean isGet) {
        DYHttpDownloadHandle handle = new DYHttpDownloadHandle(handleId);
        // Registering before starting lets a cancel find the handle as soon as this returns;
        // reusing an id replaces the earlier entry, so only the newest download with that id can
        // be cancelled.
        DYHttpConnection.downloadHandles.put(Integer.valueOf(handleId), handle);
        handle.startDownload(timeout, url, headers, content, isGet);
    }

    /**
     * Blocking GET. On any exception, a is -1 and c holds the exception text. Otherwise a is set
     * to the HTTP status code once the body has been read.
     */
    public static DYHttpResponse sendGetRequest(int accountId, String url, HashMap<String, String> headerMap) {
        byte[] content;
        int headerCount;
        String[] headerArray;
        DYHttpResponse response = new DYHttpResponse();
        try {
            HttpGet request = new HttpGet(url);
            if(headerMap != null) {
                Iterator<String> keySet = headerMap.keySet().iterator();
                while(keySet.hasNext()) {
                    String key = keySet.next();
                    request.addHeader(key, headerMap.get(key));
                }
            }

            // Blocks until the response arrives; the client comes from DYHttpRequest for the given
            // account id and the app's activity.
            HttpResponse httpResponse = DYHttpRequest.getNewInstance(DYSupportActivity.getInstance(), accountId).execute(request);
            HttpEntity entity = httpResponse.getEntity();
            // The whole body is read into memory before the status is recorded, so a failure while
            // reading leaves the result in the error state.
            content = EntityUtils.toByteArray(entity);
            org.apache.http.Header[] responseHeaderArray = httpResponse.getAllHeaders();
            if(responseHeaderArray != null) {
                headerCount = responseHeaderArray.length;
                // Headers are flattened into name/value pairs.
                headerArray = new String[headerCount * 2];
                int index = 0;
                org.apache.http.Header h = null;
                while (index < headerCount) {
                    h = responseHeaderArray[index];
                    // Example: three response headers give a six-element array, with names at
                    // indexes 0, 2 and 4 and their values at 1, 3 and 5.
                    headerArray[index * 2] = h.getName();
                    headerArray[index * 2 + 1] = h.getValue();
                    index++;
                }
                response.d = headerArray;
            }

            response.b = content;
            response.a = httpResponse.getStatusLine().getStatusCode();
        } catch(Exception e){
            e.printStackTrace();
            response.a = -1;
            response.c = e.toString();
        }
        return response;
    }

    public static DYHttpResponse sendHttpRequest(int accountId, String url, HashMap<String, String> headers, byte[] content, boolean isGet) {
        DYHttpResponse response = null;

        // A POST without a body falls back to GET, so isGet false with null content still takes
        // the GET path.
        if (isGet || content == null) {
            response = sendGetRequest(accountId, url, headers);
        } else {
            response = sendPostRequest(accountId, url, headers, content);
        }

        // Failed requests leave b null, so callers get an empty array instead; d stays null
        // whenever no headers were copied.
        if (response != null && response.b == null) {
            response.b = new byte[0];
        }

        return response;
    }

    public static DYHttpResponse sendPostRequest(int accountId, String url, HashMap<String, String> headerMap, byte[] content) {
        DYHttpResponse response = new DYHttpResponse();
        try {
            ByteArrayEntity entity = new ByteArrayEntity(content);
            HttpPost request = new HttpPost(url);
            request.setEntity(entity);
            if (headerMap != null) {
                Iterator<String> keySet = headerMap.keySet().iterator();
                while (keySet.hasNext()) {
                    String key = keySet.next();
                    request.addHeader(key, headerMap.get(key));
                }
            }
            HttpResponse httpResponse = DYHttpRequest.getNewInstance(DYSupportActivity.getInstance(), accountId).execute(request);
            HttpEntity httpEntity = httpResponse.getEntity();
            // Unlike the GET path, response headers are not copied into the result.
            response.b = EntityUtils.toByteArray(httpEntity);
            response.a = httpResponse.getStatusLine().getStatusCode();
        } catch (Exception e) {
            e.printStackTrace();
            response.a = -1;
            response.c = e.toString();
        }
        return response;
    }
}
