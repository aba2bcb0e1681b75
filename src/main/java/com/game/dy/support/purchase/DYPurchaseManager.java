/*
 * Maps native channel keys to purchase handle class names, and init also calls each class's static
 * init by reflection. openPayForChannel turns the requested keys into PurchaseChannelData entries
 * in pendingChannels, each carrying the native total price and product name. It then posts one
 * message to PurchaseHandler: 2067 when exactly one channel matched, 2068 otherwise.
 * showPurchaseDialog lists pendingChannels in a new PurchaseDialog. notifyPayDialog builds a fresh
 * handle for one channel and starts payment.
 */
package com.game.dy.support.purchase;

import android.os.Handler;
import android.os.Message;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * 支付管理器
 */

public class DYPurchaseManager {

	/**
	 * A duplicate native key replaces the earlier class name, so only one handle class can serve
	 * each key.
	 */
	private static Hashtable<Integer, String> channelClassNames;
	private static Handler handler;
	/**
	 * Package-visible shared state: openPayForChannel rebuilds it on each non-empty call, and
	 * showPurchaseDialog reads it.
	 */
	static ArrayList<PurchaseChannelData> pendingChannels;

	public static native int nativeGetEGameChannelKey();

	public static native int nativeGetUPayChannelKey();

	public static native int nativeGetAlixPayChannelKey();

	public static native int nativeGetMMPayChannelKey();

	public static native int nativeGetMMYouXiJiDiChannelKey();

	public static native String nativeGetProductName();

	public static native String nativeGetProductDesc();

	public static native float nativeGetTotalProductPrice();

	public static native String nativeGetAliPayInfo();

	public static native String nativeRequestOrderId(int channelKey);

	public static native String nativeChangePurchaseIdentify(int channelKey);

	public static native boolean nativeCheckOrderId(String orderId,
			int channelKey);

	public static native void nativeDidPayProductSuccess(String orderId,
			int channelKey);

	public static native void nativeDidPayProductFail(String orderId,
			int channelKey, String errorMsg);

	public static native void nativeWillPayProduct(String orderId,
			int channelKey);

	public static native int nativeGetYoumiChannelKey();

	public static native int nativeGetWeiYunChannelKey();

	public static native int nativeGetGooglePayChannelKey();

	public static native int nativeGetWeiMiChannelKey();

	public static native int nativeGetDongYouChannelKey();

	public static native int nativeGetDongYouSMSChannelKey();

	/**
	 * Unlike offers, a new handle is built per call through a public constructor taking
	 * PurchaseChannelData. Null comes back for an unknown key, a missing class, no such
	 * constructor, or a constructor that throws.
	 */
	private static final PurchaseHandle createPurchaseHandle(PurchaseChannelData data) {
		int key = data.getChannelKey();

		PurchaseHandle handle = null;
		try {

			String className = channelClassNames.get(key);

			Class<?> handleClass;
			handleClass = Class.forName(className);

			Constructor<?> handleConstructor = handleClass
					.getConstructor(PurchaseChannelData.class);

			handle = (PurchaseHandle) handleConstructor.newInstance(data);

		} catch (Exception e) {
			// purchase handle class not available in this build
		}
		return handle;
	}

	/**
	 * Linear scan that treats a null array as no match; for keys {3, 7} and key 7 the loop stops
	 * at index 1 and returns true.
	 */
	private static final boolean containsChannel(int[] keys, int key) {

		boolean ret = false;

		if (keys == null) {
			return ret;
		}

		for (int i = 0; i < keys.length; i++) {
			if (keys[i] == key) {
				ret = true;
				break;
			}
		}
		return ret;
	}

	/**
	 * Each failure is swallowed per class, so a missing handle class or one without a public
	 * static no-argument init does not block the remaining channels.
	 */
	private static final void initChannelHandles() {

		for (int key : channelClassNames.keySet()) {

			try {
				String className = channelClassNames.get(key);

				Class<?> handleClass = Class.forName(className);

				Method initMethod = handleClass.getMethod("init");

				// init is static, so the class passed as receiver is ignored.
				initMethod.invoke(handleClass);

			} catch (Exception e) {
				// purchase handle class not available in this build
			}
		}
	}

	public static final void init() {

		handler = new PurchaseHandler();

		channelClassNames = new Hashtable<Integer, String>();

		// 支付宝

		channelClassNames.put(nativeGetAlixPayChannelKey(),
				"com.game.dy.support.purchase.AlixpayPruchaseHandle");

		// mm

		channelClassNames.put(nativeGetMMPayChannelKey(),
				"com.game.dy.support.purchase.MMPurchaseHandle");

		// mm游戏基地

		channelClassNames
				.put(nativeGetMMYouXiJiDiChannelKey(),
						"com.game.dy.support.purchase.MMYouXiJiDiPurchaseHandle");

		channelClassNames.put(nativeGetEGameChannelKey(),
				"com.game.dy.support.purchase.EGamePurchaseHandle");

		channelClassNames.put(nativeGetUPayChannelKey(),
				"com.game.dy.support.purchase.UPayPurchaseHandle");

		// 有米

		channelClassNames.put(nativeGetYoumiChannelKey(),
				"com.game.dy.support.purchase.YoumiPurchaseHandle");

		// 微云

		channelClassNames.put(nativeGetWeiYunChannelKey(),
				"com.game.dy.support.purchase.WeiYunPurchaseHandle");

		// Google Pay

		channelClassNames.put(nativeGetGooglePayChannelKey(),
				"com.game.dy.support.purchase.GooglePayPurchaseHandle");

		// 微米

		channelClassNames.put(nativeGetWeiMiChannelKey(),
				"com.game.dy.support.purchase.WeiMiPurchaseHandle");

		// 动游

		channelClassNames.put(nativeGetDongYouChannelKey(),
				"com.game.dy.support.purchase.DongYouPurchaseHandle");

		// 动游话费支付

		channelClassNames.put(nativeGetDongYouSMSChannelKey(),
				"com.game.dy.support.purchase.DongYouSMSPurchaseHandle");

		// The list is created before the handle classes initialise, so it exists before
		// openPayForChannel can fill it.
		pendingChannels = new ArrayList<PurchaseChannelData>();

		initChannelHandles();
	}

	/**
	 * Does nothing if no handle can be built for the channel's key.
	 */
	public static final void notifyPayDialog(PurchaseChannelData data) {
		PurchaseHandle handle = createPurchaseHandle(data);

		if (handle != null) {
			handle.startPay();
		}
	}

	public static final void showPurchaseDialog() {
		PurchaseDialog dialog = new PurchaseDialog();
		dialog.clearChannels();

		for (int i = 0; i < pendingChannels.size(); i++) {
			PurchaseChannelData data = pendingChannels.get(i);
			dialog.addChannel(data);
		}

		dialog.show();

	}

	/**
	 * A null or empty request logs and returns before clearing, so pendingChannels keeps the
	 * previous call's entries.
	 */
	public static final void openPayForChannel(int[] channelKeys) {

		if (channelKeys == null || channelKeys.length <= 0) {

			com.game.dy.support.SupportLogger.log("open pay for channel, channels is null");

			return;
		}

		// Cleared only after validation, so each valid call starts from an empty list.
		pendingChannels.clear();

		// Every channel entry gets the same native total price and product name; the entries
		// differ only in key and display label.
		float price = nativeGetTotalProductPrice();

		String productName = nativeGetProductName();

		int alixPayKey = DYPurchaseManager.nativeGetAlixPayChannelKey();

		int mmPayKey = DYPurchaseManager.nativeGetMMPayChannelKey();

		int mmYouXiJiDiKey = DYPurchaseManager.nativeGetMMYouXiJiDiChannelKey();

		int uPayKey = DYPurchaseManager.nativeGetUPayChannelKey();

		int weiYunKey = DYPurchaseManager.nativeGetWeiYunChannelKey();

		int youmiKey = DYPurchaseManager.nativeGetYoumiChannelKey();

		int eGameKey = DYPurchaseManager.nativeGetEGameChannelKey();

		int googlePayKey = DYPurchaseManager.nativeGetGooglePayChannelKey();

		int weiMiKey = DYPurchaseManager.nativeGetWeiMiChannelKey();

		int dongYouKey = DYPurchaseManager.nativeGetDongYouChannelKey();

		int dongYouSMSKey = DYPurchaseManager.nativeGetDongYouSMSChannelKey();

		// The order of these checks, not the order of channelKeys, fixes the list order: a request
		// of {googlePayKey, alixPayKey} yields the Alipay entry first, then Google Pay. Repeated
		// keys in the request add a channel only once, because each known key is tested once.
		if (containsChannel(channelKeys, alixPayKey)) {
			PurchaseChannelData data = new PurchaseChannelData(alixPayKey, price, "支付宝", productName);

			pendingChannels.add(data);
		}

		if (containsChannel(channelKeys, mmPayKey)) {
			PurchaseChannelData data = new PurchaseChannelData(mmPayKey, price, "话费支付", productName);

			pendingChannels.add(data);
		}

		if (containsChannel(channelKeys, mmYouXiJiDiKey)) {
			PurchaseChannelData data = new PurchaseChannelData(mmYouXiJiDiKey, price, "话费支付", productName);

			pendingChannels.add(data);
		}

		if (containsChannel(channelKeys, eGameKey)) {
			PurchaseChannelData data = new PurchaseChannelData(eGameKey, price, "话费支付", productName);

			pendingChannels.add(data);
		}

		if (containsChannel(channelKeys, uPayKey)) {
			PurchaseChannelData data = new PurchaseChannelData(uPayKey, price, "话费支付", productName);

			pendingChannels.add(data);
		}

		if (containsChannel(channelKeys, youmiKey)) {
			PurchaseChannelData data = new PurchaseChannelData(youmiKey, price, "话费支付", productName);

			pendingChannels.add(data);
		}

		if (containsChannel(channelKeys, weiYunKey)) {

			PurchaseChannelData data = new PurchaseChannelData(weiYunKey, price, "话费支付", productName);

			pendingChannels.add(data);
		}

		if (containsChannel(channelKeys, googlePayKey)) {

			// Google Pay gets its own display label; Alipay has another, and all the other
			// channels share one.
			PurchaseChannelData data = new PurchaseChannelData(googlePayKey, price, "官方支付", productName);

			pendingChannels.add(data);

		}

		if (containsChannel(channelKeys, weiMiKey)) {

			PurchaseChannelData data = new PurchaseChannelData(weiMiKey, price, "话费支付", productName);

			pendingChannels.add(data);

		}

		if (containsChannel(channelKeys, dongYouKey)) {

			PurchaseChannelData data = new PurchaseChannelData(dongYouKey, price, "话费支付", productName);

			pendingChannels.add(data);

		}
		
		if (containsChannel(channelKeys, dongYouSMSKey)) {

			PurchaseChannelData data = new PurchaseChannelData(dongYouSMSKey, price, "话费支付", productName);

			pendingChannels.add(data);

		}

		// If none of the requested keys is known, the size is 0 and the else branch sends 2068
		// with an empty pendingChannels.
		Message msg = new Message();

		// a single channel pays directly, otherwise the channel dialog is shown
		if (pendingChannels.size() == 1) {

			msg.what = 2067;

		} else {
			msg.what = 2068;
		}
		

		// The choice of payment path is left to PurchaseHandler; this method returns as soon as
		// the message is queued.
		handler.sendMessage(msg);

	}

}
