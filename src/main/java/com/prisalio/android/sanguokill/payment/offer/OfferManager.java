/*
 * Routes offer-wall requests, identified by integer ids that native code supplies, to the
 * per-platform OfferHandle singletons. init initializes each platform and then creates the
 * Handler. fetchPoints, loadOffer, openOffer, openPopupOffer and spendPoints only post a Message
 * holding the request code in what, the id in arg1 and, for spending, the point count in arg2, so
 * the actual work runs on the handler's thread. getOffer maps an id back to its handle, while
 * native methods supply the ids and the popup wait time and receive point totals.
 */
package com.prisalio.android.sanguokill.payment.offer;

import android.os.Handler;
import android.os.Message;

import com.prisalio.android.sanguokill.util.WaitingDialog;

public class OfferManager {

	/**
	 * Distinct request codes, posted as Message.what.
	 */
	private static final int LOAD_OFFER = 1025;
	private static final int OPEN_POPUP_OFFER = 1026;
	private static final int OPEN_OFFERS = 1027;
	private static final int FETCH_POINTS = 1028;
	private static final int SPEND_POINTS = 1029;

	/**
	 * Stays null until init finishes, so every posting method needs init to have run first.
	 */
	private static Handler handler;

	public static void fetchPoints(int offerId) {
		// The request is only queued here and runs later on the handler's thread.
		Message msg = new Message();
		msg.what = FETCH_POINTS;
		msg.arg1 = offerId;
		handler.sendMessage(msg);
	}

	/**
	 * Compares the id against each platform id from native code in a fixed order and returns the
	 * first match, so if two native ids were equal the earlier branch would win. An id that
	 * matches none returns null, and callers must handle that.
	 */
	static OfferHandle getOffer(int offerId) {
		OfferHandle offer = null;
		if (offerId == nativeGetDianJinID()) {
			offer = DianJinOfferHandle.getInstance();
		} else if (offerId == nativeGetYouMiID()) {
			offer = YouMiOfferHandle.getInstance();
		} else if (offerId == nativeGetJuZiID()) {
			offer = JuZiOfferHandle.getInstance();
		} else if (offerId == nativeGetMiDiID()) {
			offer = MiDiOfferHandle.getInstance();
		} else if (offerId == nativeGetQuMiID()) {
			offer = QuMiOfferHandle.getInstance();
		} else if (offerId == nativeGetWapsID()) {
			offer = WapsOfferHandle.getInstance();
		} else if (offerId == nativeGetRenRenID()) {
			offer = RenRenOfferHandle.getInstance();
		} else if (offerId == nativeGetDianLeID()) {
			offer = DianLeOfferHandle.getInstance();
		} else if (offerId == nativeGetImmobID()) {
			offer = ImmobOfferHandle.getInstance();
		} else if (offerId == nativeGetMobiSageID()) {
			offer = MobiSageOfferHandle.getInstance();
		} else if (offerId == nativeGetDaoYouDaoID()) {
			offer = DaoYouDaoOfferHandle.getInstance();
		} else if (offerId == nativeGetLanJingKeID()) {
			offer = LanJingKeOfferHandle.getInstance();
		} else if (offerId == nativeGetChuKongID()) {
			offer = ChuKongOfferHandle.getInstance();
		} else if (offerId == nativeGetGuomobID()) {
			offer = GuomobOfferHandle.getInstance();
		} else if (offerId == nativeGetDomobID()) {
			offer = DomobOfferHandle.getInstance();
		} else if (offerId == nativeGet4399ID()) {
			offer = Ad4399OfferHandle.getInstance();
		} else if (offerId == nativeGetBaiLingID()) {
			offer = BaiLingOfferHandle.getInstance();
		} else if (offerId == nativeGetYiSouID()) {
			offer = YiSouOfferHandle.getInstance();
		} else if (offerId == nativeGetAiMengID()) {
			offer = AiMengOfferHandle.getInstance();
		} else if (offerId == nativeGetJuKuID()) {
			offer = JuKuOfferHandle.getInstance();
		}// end if
		return offer;
	}

	public static void init() {
		// One try covers every platform init: an Exception from one skips the inits after it, but
		// the handler below is still created.
		try {
			DianJinOfferHandle.init();
			YouMiOfferHandle.init();
			JuZiOfferHandle.init();
			MiDiOfferHandle.init();
			QuMiOfferHandle.init();
			WapsOfferHandle.init();
			RenRenOfferHandle.init();
			DianLeOfferHandle.init();
			ImmobOfferHandle.init();
			MobiSageOfferHandle.init();
			LanJingKeOfferHandle.init();
			ChuKongOfferHandle.init();
			DaoYouDaoOfferHandle.init();
			DomobOfferHandle.init();
			Ad4399OfferHandle.init();
			BaiLingOfferHandle.init();
			YiSouOfferHandle.init();
			AiMengOfferHandle.init();
			JuKuOfferHandle.init();
		} catch (Exception e) {
			e.printStackTrace();
		}

		handler = new OfferMessageHandler();
	}

	public static void loadOffer(int offerId) {
		Message msg = new Message();
		msg.what = OfferManager.LOAD_OFFER;
		msg.arg1 = offerId;
		handler.sendMessage(msg);
	}

	public static native int nativeDurationForPopup();

	public static native int nativeGet4399ID();

	public static native int nativeGetAiMengID();

	public static native int nativeGetBaiLingID();

	public static native int nativeGetChuKongID();

	public static native int nativeGetDaoYouDaoID();

	public static native int nativeGetDianJinID();

	public static native int nativeGetDianLeID();

	public static native int nativeGetDomobID();

	public static native int nativeGetGuomobID();

	public static native int nativeGetImmobID();

	public static native int nativeGetJuKuID();

	public static native int nativeGetJuZiID();

	public static native int nativeGetLanJingKeID();

	public static native int nativeGetMiDiID();

	public static native int nativeGetMobiSageID();

	public static native int nativeGetQuMiID();

	public static native int nativeGetRenRenID();

	public static native int nativeGetWapsID();

	public static native int nativeGetYiSouID();

	public static native int nativeGetYouMiID();

	public static native void offerGotEarnPoint(int offerId, int points);

	public static native void offerGotTotalPoint(int offerId, int points);

	/**
	 * Short-circuit: YouMi is asked only if Guomob did not take the back event, and true means one
	 * of them handled it.
	 */
	public static boolean onBackEvent() {
		return GuomobOfferHandle.onBackEvent() || YouMiOfferHandle.onBackEvent();
	}

	public static void onExit() {
		DianJinOfferHandle.onExit();
		YouMiOfferHandle.onExit();
		JuZiOfferHandle.onExit();
		MiDiOfferHandle.onExit();
		QuMiOfferHandle.onExit();
		WapsOfferHandle.onExit();
		RenRenOfferHandle.onExit();
		DianLeOfferHandle.onExit();
		ImmobOfferHandle.onExit();
		MobiSageOfferHandle.onExit();
		DaoYouDaoOfferHandle.onExit();
		LanJingKeOfferHandle.onExit();
		ChuKongOfferHandle.onExit();
		GuomobOfferHandle.onExit();
		DomobOfferHandle.onExit();
		Ad4399OfferHandle.onExit();
		BaiLingOfferHandle.onExit();
		YiSouOfferHandle.onExit();
		AiMengOfferHandle.onExit();
		JuKuOfferHandle.onExit();
	}

	public static void openOffer(int offerId) {
		Message msg = new Message();
		msg.what = OfferManager.OPEN_OFFERS;
		msg.arg1 = offerId;
		handler.sendMessage(msg);
	}

	public static void openPopupOffer(int offerId) {
		Message msg = new Message();
		msg.what = OfferManager.OPEN_POPUP_OFFER;
		msg.arg1 = offerId;
		handler.sendMessage(msg);
	}

	public static native void openRecommendOffer();

	public static void showWaitingDialog() {
		// The duration comes from native code; zero or a negative value shows no dialog, so 0
		// shows nothing while 3 builds a WaitingDialog with 3.
		int duration = nativeDurationForPopup();
		if (duration > 0) {
			WaitingDialog dialogDianLe = new WaitingDialog(duration);
			dialogDianLe.show();
		}// end if
	}

	/**
	 * Spending is the only request that uses arg2, carrying the point count next to the id in
	 * arg1.
	 */
	public static void spendPoints(int offerId, int points) {
		Message msg = new Message();
		msg.what = OfferManager.SPEND_POINTS;
		msg.arg1 = offerId;
		msg.arg2 = points;
		handler.sendMessage(msg);
	}

}
