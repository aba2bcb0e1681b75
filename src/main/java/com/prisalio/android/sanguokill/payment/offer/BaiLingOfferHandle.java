/*
 * Adapts one ad platform's offer wall and popup ads to the OfferHandle interface through a lazily
 * created singleton. init registers that singleton as the wall listener, and awarded points go to
 * native code through OfferManager under this platform's native id.
 */
package com.prisalio.android.sanguokill.payment.offer;

import c.o.a.d.y.ad.AdView;
import c.o.a.d.y.ad.listener.O2OAdListener;
import c.o.a.d.y.wall.OffersManager;
import c.o.a.d.y.wall.listener.WallListener;

import com.prisalio.android.sanguokill.SanGuoKillActivity;
import com.prisalio.android.sanguokill.analytics.AndroidUmengAnalyticsHelper;

import java.util.HashMap;

public class BaiLingOfferHandle implements O2OAdListener, WallListener, OfferHandle {

    private final String APP_KEY = "YOUR_BAILING_APP_KEY";

    private static BaiLingOfferHandle instanct;

    /**
     * Creates the single instance on first call; init and OfferManager.getOffer share it.
     */
    public static BaiLingOfferHandle getInstance() {
        if (instanct == null) {
            instanct = new BaiLingOfferHandle();
        }// end if
        return instanct;
    }

    public static void init() {
        OffersManager.setOffersListener(getInstance());
    }

    public static void onExit() {
    }

    public BaiLingOfferHandle() {

    }

    @Override
    public void awardPoints(int points) {
        // Points are reported under the id native code assigns to this platform, the same id
        // OfferManager.getOffer matches on.
        OfferManager.offerGotEarnPoint(OfferManager.nativeGetBaiLingID(), points);
    }

    @Override
    public void fetchPoints() {
    }

    @Override
    public void loadOffer() {
    }

    @Override
    public void onAdFailed() {
        HashMap<String, String> parames = new HashMap<String, String>();
        // A failed popup is logged as an analytics event whose key names this platform.
        parames.put("OFFER_BAILING", "插屏广告显示失败");
        AndroidUmengAnalyticsHelper.event("payment_offers_error", parames);
    }

    @Override
    public void onAdSuccess() {
        
    }

    @Override
    public void onClick() {

    }

    @Override
    public void onClose() {

    }

    @Override
    public void openOffer() {
        OffersManager.showOffers(SanGuoKillActivity.getInstance(), APP_KEY);
    }

    @Override
    public void openPopupOffer() {
        // A new popup view is made on each call with this handle as its listener, so failures
        // reach onAdFailed.
        AdView adView = AdView.createPopup(SanGuoKillActivity.getInstance(), APP_KEY);
        adView.setAdListener(this);
        adView.request();
    }

    @Override
    public void spendPoints(int points) {
    }

}
