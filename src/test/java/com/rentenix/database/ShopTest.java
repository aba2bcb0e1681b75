package com.rentenix.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.game.GameState;
import app.net.card.CardInfo;

import launch.BitmapSurface;
import launch.Start;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import stub.server.GameServer;

/**
 * [profile-shop] the shop (ShopScreen2): coins buy generals and cards, too few are refused;
 * recharge, offer wall and redeem code give none here. [engine] a bought general and a shop record persist.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Start.WINDOW, shadows = BitmapSurface.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShopTest {

	private GameServer server;

	@After
	public void tearDown() throws Exception {
		Steps.finish();
		if (server != null) server.stop();
	}

	/** A new profile (4 coins) opens the shop from the title. */
	private static void openShop() throws Exception {
		Steps.startNamed("Tom");
		Start.tap(354, 249);
		Steps.until("ShopScreen2");
	}

	@Test
	public void coinsBuyACardAndAGeneralThatStayBoughtAndTooFewAreRefused() throws Exception {
		openShop();
		Start.tap(150, 45); // the first card of the first tab (card 8), 8 coins
		Start.tap(440, 256); // buy
		CardInfo me = GameState.session.node;
		assertEquals("4 coins buy nothing", 4, me.mana);
		assertEquals(0, GameState.deckState.bought[8]);

		me.energy = 10; // 10 coins won: the profile's pending change, settled when it is saved
		GameDbHelper.getInstance().saveGameStatus(me);
		me.energy = 0;
		Start.tap(440, 256);
		assertEquals(6, me.mana);
		Start.tap(55, 181); // the generals tab
		Start.tap(364, 70); // general 32, 6 coins
		Start.tap(440, 256);
		assertEquals(0, me.mana);

		Steps.restart();
		assertEquals(0, GameState.session.node.mana);
		assertEquals(1, GameState.deckState.bought[8]);
		assertTrue(GameState.skillState.unlocked[32]);
	}

	@Test
	public void neitherAnUnpaidRechargeNorTheOfferWallAddsCoins() throws Exception {
		openShop();
		Start.tap(302, 183); // free coins: the offer wall
		assertEquals("安装完应用后您可能需要稍等，才能获得相应的金币", ShadowToast.getTextOfLatestToast());
		Start.tap(442, 183); // recharge
		Steps.until("RechargeDialog");
		Start.tap(170, 140); // 100, Alipay
		Start.tap(357, 80); // Yeepay
		Start.tap(170, 140);
		// The card-payment screen runs and answers; the game gets its answer.
		assertEquals(1, Start.answerStarted());
		Start.run(500);
		assertEquals(4, GameState.session.node.mana);
		assertEquals(4, new GameDbHelper().loadGameStatus().mana);
	}

	@Test
	public void anUnknownRedeemCodeIsRefusedByTheServer() throws Exception {
		openShop();
		server = new GameServer(); // the server the setting names
		server.start();
		System.setProperty("gameserver.url", server.url());
		Start.tap(372, 183); // redeem
		Steps.dialog();
		Start.type("AB12CD");
		for (int i = 0; i < 50 && server.calls(GameServer.REWARD) == 0; i++) Start.run(100);
		Start.run(500);
		assertEquals(1, server.calls(GameServer.REWARD));
		assertEquals(4, GameState.session.node.mana);
		assertEquals(4, new GameDbHelper().loadGameStatus().mana);
	}
}
