/*
 * Connects the game to the Weixin app through its SDK API object: text and webpage shares become
 * SDK requests, and image shares become Android send intents with the picture saved to external
 * storage. Every share is posted to a Handler built in init, which routes messages with what 1078
 * to sendShareRequest and all others to launchShareIntent. Both check the API object's c() value
 * against a fixed threshold and either dispatch at once or show a two-button dialog. init must run
 * first, because api and handler stay null until then. Responses return through the event handler
 * class to the native onResponse.
 */
package com.game.dy.support.sns;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.game.dy.support.DYFileHandle;
import com.game.dy.support.DYSupportActivity;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXTextObject;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.tencent.mm.sdk.openapi.c_2;
import com.tencent.mm.sdk.openapi.e;
import com.tencent.mm.sdk.openapi.f;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class DYWeixinHandle {
    /**
     * Set once by init; read by the button listener classes and by every public call.
     */
    static c_2 api;
    /**
     * The no-argument Handler binds to the Looper of the thread that calls init, so queued shares
     * are handled on that thread.
     */
    private static Handler handler;

    public DYWeixinHandle() {
        super();
    }

    // Scales the bitmap down to at most 800 px wide, or 320 px for thumbnails.
    private static Bitmap scaleBitmap(Bitmap bitmap, boolean small) {
        float maxSize = 800.0F;
        if (small) {
            maxSize = 320.0F;
        }
        // Narrower images are never enlarged: a 200-pixel-wide image gives ratio 1 and an unscaled
        // copy.
        if (bitmap.getWidth() < maxSize) {
            maxSize = bitmap.getWidth();
        }
        float ratio = maxSize / bitmap.getWidth();
        // Example: a 1000 by 600 image with small false gives ratio 0.8 and an 800 by 480 result;
        // ARGB_4444 stores each pixel in 16 bits.
        Bitmap output = Bitmap.createBitmap((int) maxSize, (int)(bitmap.getHeight()*ratio), Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(output);
        Matrix matrix = new Matrix();
        Paint paint = new Paint();
        matrix.setScale(ratio, ratio);
        canvas.drawBitmap(bitmap, matrix, paint);
        return output;
    }

    /**
     * Paths starting with a slash are read from the file system and anything else is opened as an
     * app asset; null or empty input returns null without reading either.
     */
    private static Bitmap loadBitmap(String pathOrAssetPath, boolean small) throws IOException {
        Bitmap bitmap = null;
        if(pathOrAssetPath != null && !"".equals(pathOrAssetPath)) {
            InputStream inputStream = null;
            if(pathOrAssetPath.startsWith("/")) {
                File file = new File(pathOrAssetPath);
                inputStream = new FileInputStream(file);
            }
            else {
                inputStream = ((Activity)DYSupportActivity.getInstance()).getApplication().getAssets().open(pathOrAssetPath);
            }

            Bitmap inputBitmap = null;
            if(inputStream != null) {
                inputBitmap = BitmapFactory.decodeStream(inputStream, null, new BitmapFactory.Options());
                inputStream.close();
            }

            bitmap = DYWeixinHandle.scaleBitmap(inputBitmap, small);
        }

        return bitmap;
    }

    /**
     * Appends the current time in milliseconds, so "text" yields "text" followed by the
     * millisecond count; a null type gives the number alone.
     */
    private static String createTransactionId(String type) {
        String output = null;
        if(type == null) {
            output = String.valueOf(System.currentTimeMillis());
        }
        else {
            output = type + System.currentTimeMillis();
        }
        return output;
    }

    /**
     * Package-visible forwarder that lets other classes in the package call the private
     * launchShareIntent.
     */
    static void access$1100(Intent intent) {
        DYWeixinHandle.launchShareIntent(intent);
    }

    /**
     * Any existing file at the path is replaced, and the bitmap is written as JPEG at quality 100.
     */
    private static void saveBitmap(Bitmap bitmap, String path) throws IOException {
        File file = new File(path);
        if(file.exists()) {
            file.delete();
        }

        file.createNewFile();
        FileOutputStream outputStream = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
        outputStream.close();
    }

    static void access$1200(e req) {
        DYWeixinHandle.sendShareRequest(req);
    }

    /**
     * Reached through the handler, so the dialog or activity start happens on the thread that
     * called init.
     */
    private static void launchShareIntent(Intent intent) {
        Context context = DYSupportActivity.getInstance();
        // Older WeChat versions only get the plain share screen; newer ones let the user pick moments or a friend.
        if(DYWeixinHandle.api.c() < 553779201) {
            intent.setComponent(new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI"));
            context.startActivity(intent);
        }
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            // The dialog is cancelable; dismissing it triggers neither button, so nothing is
            // shared.
            builder.setCancelable(true);
            builder.setPositiveButton("\u670b\u53cb\u5708", new DYWeixinHandle$4(intent, context));
            builder.setNegativeButton("\u597d\u53cb", new DYWeixinHandle$5(intent, context));
            builder.create().show();
        }
    }

    private static void sendShareRequest(e req) {
        // Older WeChat versions can only share to a friend.
        if(DYWeixinHandle.api.c() < 553779201) {
            req.c = 0;
            DYWeixinHandle.api.a(req);
        }
        else {
            Context context = DYSupportActivity.getInstance();
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setCancelable(true);
            // The positive button sets c to 1 and the negative one to 0, overriding the value the
            // share method put in c.
            builder.setPositiveButton("\u670b\u53cb\u5708", new DYWeixinHandle$2(req));
            builder.setNegativeButton("\u597d\u53cb", new DYWeixinHandle$3(req));
            builder.create().show();
        }
    }

    public static final void init() {
        Context context = DYSupportActivity.getInstance();
        // The same app id string creates the API object and is then passed to its a method.
        api = f.a(context, "YOUR_WX_APP_ID", true);
        api.a("YOUR_WX_APP_ID");
        // Must be created on a thread with a Looper, or the Handler constructor throws.
        handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                super.handleMessage(message);
                switch (message.what) {
                    case 1078:
                        sendShareRequest((e)message.obj);
                        break;
                    // Any other what value, including the default 0 left by shareMediaImp, is
                    // treated as a share intent.
                    default:
                        launchShareIntent((Intent)message.obj);
                        break;
                }
            }
        };
    }

    public static boolean isWXAppInstalled() {
        return isWXAppInstalledImp();
    }

    /**
     * Returns api.a() directly; like every public method here, it needs init to have set api.
     */
    public static boolean isWXAppInstalledImp() {
        return api.a();
    }

    public static boolean isWXAppSupportApi() {
        return isWXAppSupportApiImp();
    }

    public static boolean isWXAppSupportApiImp() {
        return api.b();
    }

    public static native void onResponse(int code, String message);

    /**
     * Does nothing when the installed check returns false.
     */
    public static void openWXApp() {
        if(DYWeixinHandle.isWXAppInstalled()) {
            DYWeixinHandle.openWXAppImp();
        }
    }

    public static void openWXAppImp() {
        api.d();
    }

    public static void shareMedia(String title, String description, String thumb, String image) {
        if(DYWeixinHandle.isWXAppInstalled()) {
            DYWeixinHandle.shareMediaImp(title, description, thumb, image);
        }
    }

    public static void shareMediaImp(String title, String description, String thumb, String image) {
        try {
            Intent intent = new Intent();
            intent.setFlags(268435456);
            intent.setAction("android.intent.action.SEND");
            intent.setType("image/*");
            intent.putExtra("Kdescription", description);
            // The file name is fixed, so each image share overwrites the picture from the previous
            // one.
            String imagePath = DYFileHandle.getExternalAbsolutePath() + "/weixin.jpg";
            // The image is scaled to at most 800 pixels wide before being saved.
            Bitmap bitmap = DYWeixinHandle.loadBitmap(image, false);
            DYWeixinHandle.saveBitmap(bitmap, imagePath);
            Uri uri = Uri.fromFile(new File(imagePath));
            intent.putExtra("android.intent.extra.STREAM", uri);
            Message message = new Message();
            message.obj = intent;
            // what stays 0, so the handler routes this to launchShareIntent rather than
            // sendShareRequest.
            handler.sendMessage(message);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    public static void shareText(String text) {
        if(DYWeixinHandle.isWXAppInstalled()) {
            DYWeixinHandle.shareTextImp(text);
        }
    }

    public static void shareTextImp(String text) {
        WXTextObject textObject = new WXTextObject();
        textObject.text = text;
        WXMediaMessage mediaMessage = new WXMediaMessage();
        mediaMessage.mediaObject = textObject;
        mediaMessage.description = text;
        e request = new e();
        request.a = DYWeixinHandle.createTransactionId("text");
        request.b = mediaMessage;
        // This value may be replaced in sendShareRequest by the version check or the dialog
        // choice.
        request.c = 1;
        Message message = new Message();
        message.obj = request;
        message.what = 1078;
        handler.sendMessage(message);
    }

    public static void shareWebpage(String title, String description, String thumb, String url) {
        if(DYWeixinHandle.isWXAppInstalled()) {
            DYWeixinHandle.shareWebpageImp(title, description, thumb, url);
        }
    }

    public static void shareWebpageImp(String title, String description, String thumb, String url) {
        try {
            WXWebpageObject webpageObject = new WXWebpageObject(url);
            WXMediaMessage mediaMessage = new WXMediaMessage();
            mediaMessage.mediaObject = webpageObject;
            mediaMessage.title = title;
            mediaMessage.description = description;
            // The thumbnail is scaled to at most 320 pixels wide; a null or empty thumb path
            // leaves the message without one.
            Bitmap bitmap = DYWeixinHandle.loadBitmap(thumb, true);
            if(bitmap != null) {
                mediaMessage.setThumbImage(bitmap);
            }

            e request = new e();
            request.a = DYWeixinHandle.createTransactionId("webpage");
            request.b = mediaMessage;
            request.c = 1;
            Message message = new Message();
            message.obj = request;
            message.what = 1078;
            handler.sendMessage(message);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }
}
