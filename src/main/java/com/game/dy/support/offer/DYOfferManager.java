/*
 * Maps integer offer IDs, supplied by native code, to handle class names and resolves a handle on
 * every call by reflection through a static getInstance method. The lifecycle methods walk every
 * registered ID and skip any whose class cannot be resolved, and a handle that throws is logged
 * without stopping the others. Load, open, fetch and spend requests are not run in place but
 * posted to an OfferHandler, with the ID in arg1. init must run before any other method, because
 * it creates both the map and the handler that the rest read.
 */
package com.game.dy.support.offer;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.game.dy.support.DYSupportActivity;

import java.lang.reflect.Method;
import java.util.Hashtable;

/**
 * Offer 管理器
 */

public class DYOfferManager {

    /**
     * Keyed by the IDs native code returns; if two getters return the same ID, Hashtable.put keeps
     * only the later class name.
     */
    private static Hashtable<Integer, String> offerClassNames;
    private static Handler handler;

    public static native int nativeGetDianJinID();

    public static native int nativeGetMiDiID();

    public static native int nativeGetYouMiID();

    public static native int nativeGetJuZiID();

    public static native int nativeGetQuMiID();

    public static native int nativeGetWapsID();

    public static native int nativeGetRenRenID();

    public static native int nativeGetDianLeID();

    public static native int nativeGetImmobID();

    public static native int nativeGetMobiSageID();

    public static native int nativeGetDaoYouDaoID();

    public static native int nativeGetDomobID();

    public static native int nativeGetTapjoyID();

    public static native int nativeGet4399ID();

    public static native int nativeGetDouJinID();

    /**
     * Returns null rather than throwing when the ID is unregistered (Class.forName(null) throws
     * and is caught), when the class or its public getInstance is absent, or when the result is
     * not an OfferHandle. It also returns null if init has not run yet. The reflection is repeated
     * on each call; nothing is cached here.
     */
    static final OfferHandle getOfferHandle(int offerId) {
        OfferHandle handle = null;
        try {

            String className = offerClassNames.get(offerId);

            Class<?> offerClass = Class.forName(className);

            Method getOfferHandleMethod = offerClass.getMethod("getInstance");

            // getInstance is looked up with no parameters and invoked as a static method, so the
            // class object passed as receiver is ignored.
            handle = (OfferHandle) getOfferHandleMethod.invoke(offerClass);

        } catch (Exception e) {
            // offer handle class not available in this build
        }

        return handle;
    }

    public static final void init() {
        // The handler is created before the map so it exists by the time onInit lets handles run.
        handler = new OfferHandler();

        offerClassNames = new Hashtable<Integer, String>();

        // 点金

        offerClassNames.put(nativeGetDianJinID(),
                "com.game.dy.support.offer.DianJinOfferHandle");

        // 有米

        offerClassNames.put(nativeGetYouMiID(),
                "com.game.dy.support.offer.YouMiOfferHandle");

        // 桔子

        offerClassNames.put(nativeGetJuZiID(),
                "com.game.dy.support.offer.JuZiOfferHandle");
        
        // 趣米

        offerClassNames.put(nativeGetQuMiID(),
                "com.game.dy.support.offer.QuMiOfferHandle");

        // waps广告

        offerClassNames.put(nativeGetWapsID(),
                "com.game.dy.support.offer.WapsOfferHandle");

        // 人人广告

        offerClassNames.put(nativeGetRenRenID(),
                "com.game.dy.support.offer.RenRenOfferHandle");

        // 点乐广告

        offerClassNames.put(nativeGetDianLeID(),
                "com.game.dy.support.offer.DianLeOfferHandle");

        offerClassNames.put(nativeGetImmobID(),
                "com.game.dy.support.offer.ImmobOfferHandle");

        offerClassNames.put(nativeGetMobiSageID(),
                "com.game.dy.support.offer.MobiSageOfferHandle");

        // 道有道

        offerClassNames.put(nativeGetDaoYouDaoID(),
                "com.game.dy.support.offer.DaoYouDaoOfferHandle");

        // domob offer

        offerClassNames.put(nativeGetDomobID(),
                "com.game.dy.support.offer.DomobOfferHandle");

        // tapjoy

        offerClassNames.put(nativeGetTapjoyID(),
                "com.game.dy.support.offer.TapjoyOfferHandle");

        // 4399广告

        offerClassNames.put(nativeGet4399ID(),
                "com.game.dy.support.offer.Ad4399OfferHandle");

        // 斗金广告

        offerClassNames.put(nativeGetDouJinID(),
                "com.game.dy.support.offer.DouJinOfferHandle");
        // Runs only after every ID is registered, so each available handle gets exactly one onInit
        // per init call.
        onInit();
    }

    public static final void onInit() {
        // Hashtable key order is unspecified, so handles are initialised in no particular order,
        // not the order they were put.
        for (int key : offerClassNames.keySet()) {
            OfferHandle handle = getOfferHandle(key);

            if (handle == null) {
                continue;
            }

            try {
                handle.onInit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Calling this before init throws NullPointerException on offerClassNames; onPause and onExit
     * share that precondition.
     */
    public static final void onResume() {
        for (int key : offerClassNames.keySet()) {
            OfferHandle handle = getOfferHandle(key);

            if (handle == null) {
                continue;
            }

            try {
                handle.onResume();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static final void onPause() {
        for (int key : offerClassNames.keySet()) {
            OfferHandle handle = getOfferHandle(key);

            if (handle == null) {
                continue;
            }

            try {
                handle.onPause();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static final void onExit() {
        for (int key : offerClassNames.keySet()) {
            OfferHandle handle = getOfferHandle(key);

            if (handle == null) {
                continue;
            }

            try {
                handle.onExit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * False when no handle resolves for the ID, so unknown or unavailable offers report no popup
     * support.
     */
    public static final boolean isSupportPopupOffer(int offerId) {

        boolean ret = false;

        OfferHandle handle = getOfferHandle(offerId);

        if (handle != null) {

            ret = handle.isSupportPopupOffer();
        }

        return ret;
    }

    public static final boolean isSupportCommonOffer(int offerId) {
        boolean ret = false;

        OfferHandle handle = getOfferHandle(offerId);

        if (handle != null) {

            ret = handle.isSupportCommonOffer();
        }

        return ret;
    }

    /**
     * Message codes 1083 to 1087 tell the five request kinds apart for OfferHandler; the work
     * happens later, when the handler processes the message.
     */
    public static final void loadOffer(int offerId) {
        Message msg = new Message();
        msg.what = 1083;
        msg.arg1 = offerId;
        handler.sendMessage(msg);
    }

    public static final void openPopupOffer(int offerId) {
        Message msg = new Message();
        msg.what = 1084;
        msg.arg1 = offerId;
        handler.sendMessage(msg);
    }

    public static final void openCommonOffer(int offerId) {
        Message msg = new Message();
        msg.what = 1085;
        msg.arg1 = offerId;
        handler.sendMessage(msg);
    }

    public static final void fetchOfferPoints(int offerId) {
        Message msg = new Message();
        msg.what = 1086;
        msg.arg1 = offerId;
        handler.sendMessage(msg);
    }

    /**
     * arg2 carries the points to spend, alongside the offer ID in arg1.
     */
    public static final void spendOfferPoints(int offerId, int pointsSpend) {
        Message msg = new Message();
        msg.what = 1087;
        msg.arg1 = offerId;
        msg.arg2 = pointsSpend;
        handler.sendMessage(msg);
    }

    /**
     * Silently drops the result when no DYSupportActivity instance exists; otherwise the ID and
     * points are wrapped in an EarnPointRunnable and queued on the GL thread instead of running on
     * the caller's thread.
     */
    public static final void postOfferGotEarnPoint(int offerId, int earnPoint) {

        Context activity = DYSupportActivity.getInstance();

        if (activity == null) {
            return;
        }

        if (!(activity instanceof DYSupportActivity)) {
            return;
        }

        ((DYSupportActivity) activity).runOnGLThread(new EarnPointRunnable(offerId,
                earnPoint));
    }

    /**
     * Package-private native entry point that receives the offer ID and the earned points.
     */
    static native void offerGotEarnPoint(int offerId, int earnPoint);

}
