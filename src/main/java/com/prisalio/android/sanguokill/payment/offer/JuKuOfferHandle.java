/*
 * Implements OfferHandle for one more platform without any ad calls: init runs loadOffer, which
 * only records in hasInit that it ran, and every other method does nothing.
 */
package com.prisalio.android.sanguokill.payment.offer;

public class JuKuOfferHandle implements OfferHandle {

	private final static String APP_KEY = "YOUR_JUKU_APP_KEY";
	private static JuKuOfferHandle instanct;
	private static boolean hasInit = false;

	public static JuKuOfferHandle getInstance() {
		if (instanct == null) {
			instanct = new JuKuOfferHandle();
		}// end if
		return instanct;
	}

	public static void init() {
		getInstance().loadOffer();
	}

	public static void onExit() {
	}

	public JuKuOfferHandle() {

	}

	@Override
	public void fetchPoints() {
	}

	@Override
	public void loadOffer() {
		// hasInit is static and never reset, so it stays true once set.
		if (!hasInit) {
			hasInit = true;
		}
	}

	@Override
	public void openOffer() {
	}

	@Override
	public void openPopupOffer() {
	}

	@Override
	public void spendPoints(int points) {
	}

}
