/*
 * Adapts another ad platform's offer wall and interstitial ads to OfferHandle. init picks HD or
 * standard credentials by screen ratio, initializes the wall, builds the shared interstitial with
 * the singleton as its listener, and fetches points. Point checks and spends go through callback
 * objects that hold this handle. The interstitial is reloaded after each dismissal and is loaded
 * on demand when a popup is asked for before one is ready.
 */
package com.prisalio.android.sanguokill.payment.offer;

import cn.dm.android.DMOfferWall;
import cn.domob.android.ads.AdManager.ErrorCode;
import cn.domob.android.ads.InterstitialAd;
import cn.domob.android.ads.InterstitialAdListener;

import com.prisalio.android.sanguokill.SanGuoKillActivity;
import com.prisalio.android.sanguokill.util.AndroidSanGuoKillUtil;

public class DomobOfferHandle implements InterstitialAdListener, OfferHandle {

	private static DomobOfferHandle instanct;

	/**
	 * Shared by the instance methods and created in init, so loadOffer and openPopupOffer need
	 * init to have run.
	 */
	private static InterstitialAd domobPopAd;

	public static DomobOfferHandle getInstance() {
		if (instanct == null) {
			instanct = new DomobOfferHandle();
		}// end if
		return instanct;
	}

	public static void init() {
		try {
			SanGuoKillActivity instance = SanGuoKillActivity.getInstance();
			String appKey;
			String publisher_id;
			String slot_id;
			// isHDRatio picks which credential set is used for both the wall and the interstitial.
			if (AndroidSanGuoKillUtil.isHDRatio()) {
				appKey = "YOUR_DOMOB_HD_APP_KEY";
				publisher_id = "YOUR_DOMOB_HD_PUBLISHER_ID";
				slot_id = "YOUR_DOMOB_HD_SLOT_ID";
			} else {
				appKey = "YOUR_DOMOB_APP_KEY";
				publisher_id = "YOUR_DOMOB_PUBLISHER_ID";
				slot_id = "YOUR_DOMOB_SLOT_ID";
			}
			DMOfferWall.init(instance, appKey);
			domobPopAd = new InterstitialAd(instance, publisher_id, slot_id);
			domobPopAd.setInterstitialAdListener(getInstance());
			// Points are checked once at startup, with the result handed to a CheckPointsCallback.
			getInstance().fetchPoints();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void onExit() {
	}

	public DomobOfferHandle() {

	}

	@Override
	public void fetchPoints() {
		DMOfferWall offerWall = DMOfferWall.getInstance(SanGuoKillActivity
				.getInstance());
		offerWall.checkPoints(new CheckPointsCallback(this));
	}

	@Override
	public void loadOffer() {
		domobPopAd.loadInterstitialAd();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see cn.domob.android.ads.InterstitialAdListener#onInterstitialAdClicked
	 * (cn.domob.android.ads.InterstitialAd)
	 */
	@Override
	public void onInterstitialAdClicked(InterstitialAd interstitialAd) {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see cn.domob.android.ads.InterstitialAdListener#onInterstitialAdDismiss
	 * ()
	 */
	@Override
	public void onInterstitialAdDismiss() {
		// Loads the next ad as soon as one closes, so a later openPopupOffer can show it at once.
		domobPopAd.loadInterstitialAd();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see cn.domob.android.ads.InterstitialAdListener#onInterstitialAdFailed
	 * (cn.domob.android.ads.AdManager.ErrorCode)
	 */
	@Override
	public void onInterstitialAdFailed(ErrorCode arg0) {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * cn.domob.android.ads.InterstitialAdListener#onInterstitialAdLeaveApplication
	 * ()
	 */
	@Override
	public void onInterstitialAdLeaveApplication() {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see cn.domob.android.ads.InterstitialAdListener#onInterstitialAdPresent
	 * ()
	 */
	@Override
	public void onInterstitialAdPresent() {
		// Showing the ad also opens the waiting dialog, which OfferManager skips when the native
		// duration is not positive.
		OfferManager.showWaitingDialog();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see cn.domob.android.ads.InterstitialAdListener#onInterstitialAdReady()
	 */
	@Override
	public void onInterstitialAdReady() {

	}

	@Override
	public void onLandingPageClose() {

	}

	@Override
	public void onLandingPageOpen() {

	}

	@Override
	public void openOffer() {
		SanGuoKillActivity instance = SanGuoKillActivity.getInstance();
		DMOfferWall.getInstance(instance).showOfferWall(instance);
	}

	@Override
	public void openPopupOffer() {
		SanGuoKillActivity instance = SanGuoKillActivity.getInstance();
		// A popup request with no ready ad only starts loading; nothing is shown on this call, and
		// the ad can appear on a later request once ready.
		if (domobPopAd.isInterstitialAdReady()) {
			domobPopAd.showInterstitialAd(instance);
		} else {
			domobPopAd.loadInterstitialAd();
		}
	}

	@Override
	public void spendPoints(int points) {
		DMOfferWall offerWall = DMOfferWall.getInstance(SanGuoKillActivity
				.getInstance());
		// Spends through the wall, and the outcome is handled by a ConsumePointsCallback holding
		// this handle.
		offerWall.consumePoints(points, new ConsumePointsCallback(this));
	}
}
