package com.rentenix.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.SharedPreferences;

import app.game.GameState;
import app.game.ShareStatusHandler;
import app.net.card.CardInfo;
import app.ui.NameInputDialog;
import app.ui.UserNameDialog;

import com.rentenix.manager.GameActivity;
import com.umeng.api.c.f_2;

import launch.BitmapSurface;
import launch.Start;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** [profile-shop] first run and the profile panel; [engine] the profile reads back from the file. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Start.WINDOW, shadows = BitmapSurface.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest {

	@After
	public void tearDown() throws Exception {
		Steps.finish();
	}

	@Test
	public void firstRunAsksANameRefusesAnEmptyOneAndSavesIt() throws Exception {
		Steps.start();
		Dialog prompt = Steps.dialog();
		assertTrue(prompt instanceof NameInputDialog);
		Start.type("   ");
		assertTrue("an empty name is refused", prompt.isShowing());
		assertEquals("用户名不能为空", ShadowToast.getTextOfLatestToast());
		assertNull(GameState.session.node);

		Start.type("Tom");
		assertFalse(prompt.isShowing());
		CardInfo played = GameState.session.node;
		CardInfo read = new GameDbHelper().loadGameStatus();
		assertEquals("Tom", read.name);
		assertEquals(4, read.mana); // a new profile starts with 4 coins
		assertEquals(played.count, read.count);
		assertEquals(played.offset, read.offset);
		assertEquals(played.index, read.index);
		assertEquals(played.capacity, read.capacity);
		// A later save of the profile settles no coins again: the 4 stay 4.
		GameDbHelper.getInstance().saveGameStatus(played);
		assertEquals(4, played.mana);
		assertEquals(4, new GameDbHelper().loadGameStatus().mana);
		// The title's profile button shows it; below the top level no rebirth is offered.
		Start.run(2000);
		Start.tap(54, 48);
		Steps.until("HeroInfoPanel");
		assertEquals("HeroInfoPanel", Start.top());
	}

	@Test
	public void renameIsSavedAndKeepsTheCoins() throws Exception {
		Steps.startNamed("Tom");
		Start.tap(54, 48); // profile
		Steps.until("HeroInfoPanel");
		Start.tap(155, 93); // rename
		assertTrue(Steps.dialog() instanceof UserNameDialog);
		Start.type("Jerry");
		assertFalse(Steps.showing());
		CardInfo read = new GameDbHelper().loadGameStatus();
		assertEquals("Jerry", read.name);
		assertEquals(4, read.mana);
	}

	@Test
	public void aLuckySignIsSpentAndTheDrawSaved() throws Exception {
		Steps.startNamed("Tom");
		new ShareStatusHandler().a(f_2.UPDATED); // a share sent: one sign
		assertEquals(1, GameState.session.node.index);
		Start.tap(54, 48);
		Steps.until("HeroInfoPanel");
		Start.tap(390, 235); // the sign tube
		Steps.until("LuckySignScene");
		Start.tap(176, 190); // yes
		Start.run(3000);
		CardInfo played = GameState.session.node;
		assertEquals(0, played.index);
		CardInfo read = new GameDbHelper().loadGameStatus();
		assertEquals(0, read.index);
		assertEquals(played.count, read.count);
		assertEquals(played.offset, read.offset);
	}

	@Test
	public void signsStopAtTheDaysAllowanceUntilADayHasPassed() throws Exception {
		Steps.startNamed("Tom");
		SharedPreferences luck = GameActivity.getInstance().getSharedPreferences("luckTable", 0);
		luck.edit().putInt("todayTotalLuckNums", 0).commit(); // the day's signs all given
		Steps.restart();
		new ShareStatusHandler().a(f_2.UPDATED);
		assertEquals(0, GameState.session.node.index);

		luck.edit().putLong("lastLuckTime", System.currentTimeMillis() - 25 * 3600 * 1000L).commit();
		Steps.restart();
		assertEquals(50, GameState.session.node.capacity);
		new ShareStatusHandler().a(f_2.UPDATED);
		assertEquals(1, GameState.session.node.index);
		assertEquals(1, new GameDbHelper().loadGameStatus().index);
		new ShareStatusHandler().a(f_2.UPDATED); // a second share adds to the sign held
		assertEquals(2, new GameDbHelper().loadGameStatus().index);
	}

	@Test
	public void rebirthAtTheTopLevelResetsTheLevelAndPaysCoins() throws Exception {
		Steps.startNamed("Tom");
		CardInfo me = GameState.session.node;
		me.count = GameState.rankPoints.length; // the top level, its score full
		me.offset = GameState.computeBonus(me.count, me);
		Start.tap(54, 48);
		Steps.until("MessageDialog"); // the rebirth prompt over the profile
		Start.tap(176, 190); // yes
		Start.run(1000);
		CardInfo read = new GameDbHelper().loadGameStatus();
		assertEquals(1, read.gold);
		assertEquals(1, read.count);
		assertEquals(0, read.offset);
		assertEquals(4 + GameState.levelScores[0], read.mana);
	}
}
