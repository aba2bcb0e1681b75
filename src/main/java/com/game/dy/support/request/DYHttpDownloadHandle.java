/*
 * Runs one streaming HTTP download on its own thread and reports to native code through
 * DYHttpConnection's callbacks. startDownload stores the request settings and launches run, which
 * connects, sends any POST body, announces status and length, then hands over the body in chunks
 * until end of stream or cancellation. Each run ends with one finish callback, whose error text is
 * empty on success or cancel. The volatile downloading flag is the state shared between the
 * caller's thread and the download thread.
 */
package com.game.dy.support.request;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;

public class DYHttpDownloadHandle implements Runnable {
    private int timeout;
    private String url;
    private HashMap<String, String> headers;
    private byte[] postData;
    private boolean useGet;
    /**
     * Set by startDownload and cleared by cancelDownload; volatile so the read loop sees a cancel
     * made on another thread.
     */
    private volatile boolean downloading;
    private int handleId;

    public DYHttpDownloadHandle(int handleId) {
        super();
        this.handleId = handleId;
    }

    /**
     * Uses the system's default HTTP proxy when a host is configured; returns null for a direct
     * connection, also when the lookup throws.
     */
    private Proxy getProxy() {
        String proxyHost = null;
        int proxyPort = 0;
        try {
            proxyHost = android.net.Proxy.getDefaultHost();
            proxyPort = android.net.Proxy.getDefaultPort();
            if(proxyHost != null) {
                InetSocketAddress inetSocketAddress = new InetSocketAddress(proxyHost, proxyPort);
                return new Proxy(Proxy.Type.HTTP, inetSocketAddress);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Each callback is wrapped so an exception from it is printed instead of ending the download
     * thread early.
     */
    private void notifyStart(long contentLength, DYHttpResponse response) {
        try {
            DYHttpConnection.onDownloadStart(handleId, contentLength, response);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void notifyFinish(String error) {
        try {
            DYHttpConnection.onDownloadFinish(handleId, error);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void notifyReceiving(byte[] content) {
        try {
            DYHttpConnection.onDownloadReceiving(handleId, content);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the first call while a download is active returns true; later calls, or calls before
     * startDownload, return false.
     */
    public boolean cancelDownload() {
        boolean success = false;
        if(downloading) {
            success = true;
            downloading = false;
        }
        return success;
    }

    @Override
    public void run() {
        HttpURLConnection connection = null;
        InputStream inputStream = null;
        OutputStream outputStream = null;
        int responseCode = 0;
        String error = "";
        try {
            URL url = new URL(this.url);
            Proxy proxy = this.getProxy();
            if(proxy != null) {
                connection = (HttpURLConnection)url.openConnection(proxy);
            }
            else {
                connection = (HttpURLConnection)url.openConnection();
            }

            connection.setDoInput(true);
            connection.setUseCaches(true);
            connection.setConnectTimeout(this.timeout);
            connection.setReadTimeout(this.timeout);
            connection.setInstanceFollowRedirects(true);
            if(this.headers != null) {
                Iterator<String> keySet = this.headers.keySet().iterator();
                while(keySet.hasNext()) {
                    String key = keySet.next();
                    connection.setRequestProperty(key, this.headers.get(key));
                }
            }

            if(this.useGet) {
                connection.setDoOutput(false);
                connection.setRequestMethod("GET");
            }
            else {
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
            }

            connection.connect();
            // The body is written after connect; a POST with null postData sends no body.
            if(!this.useGet && this.postData != null) {
                outputStream = connection.getOutputStream();
                outputStream.write(this.postData);
            }

            // For an error status HttpURLConnection throws here, so the start callback is skipped
            // and the finish callback carries the exception text.
            inputStream = connection.getInputStream();
            int contentLength = connection.getContentLength();
            // An unknown length, reported as -1, is passed on as 0.
            if(contentLength < 0) {
                contentLength = 0;
            }

            DYHttpResponse response = new DYHttpResponse();
            responseCode = connection.getResponseCode();
            response.a = responseCode;
            this.notifyStart(contentLength, response);
            byte[] buffer = new byte[1024];
            // Stops early once the download has been cancelled.
            while(true) {
                int end = inputStream.read(buffer);
                // The flag is checked after each read, so a cancel waits for the current read to
                // return and that chunk is dropped rather than delivered.
                if(end <= 0 || !this.downloading) {
                    break;
                }

                // The buffer is reused by the next read, so each chunk is copied to an array of
                // its exact size; a 300-byte read yields a 300-byte array.
                byte[] data = new byte[end];
                System.arraycopy(buffer, 0, data, 0, end);
                this.notifyReceiving(data);
            }
        }
        catch(Exception e) {
            e.printStackTrace();
            error = e.toString();
        }
        finally {
            try {
                if(outputStream != null) {
                    outputStream.close();
                }

                if(inputStream != null) {
                    inputStream.close();
                }
            }
            catch(Exception e) {
                e.printStackTrace();
            }

            // Runs in finally, so native code gets a finish call after both streams are closed,
            // whether the download succeeded, was cancelled or failed.
            this.notifyFinish(error);
        }
    }

    public void startDownload(int timeoutValue, String urlString, HashMap<String, String> headerMap, byte[] postContent, boolean useGetRequest) {
        this.timeout = timeoutValue;
        this.url = urlString;
        this.headers = headerMap;
        this.postData = postContent;
        this.useGet = useGetRequest;
        // Set before the thread starts, so a cancel issued right after this call is seen by the
        // loop.
        this.downloading = true;
        new Thread(this).start();
    }
}
