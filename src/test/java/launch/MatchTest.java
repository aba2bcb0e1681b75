package launch;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.EditText;

import com.rentenix.manager.Container;
import com.rentenix.manager.GameView;
import com.rentenix.manager.Widget;
import com.rentenix.manager.WidgetContainer;
import com.rentenix.sanguokill.md.R;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import app.game.GameState;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Start.WINDOW, shadows = BitmapSurface.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MatchTest {

	@After
	public void tearDown() {
		Start.finish();
	}

	/** The widget an object keeps in the named field. */
	static Object field(Object o, String name) throws Exception {
		for (Class<?> c = o.getClass(); ; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				if (c.getSuperclass() == null) throw e;
			}
		}
	}

	/** Taps the middle of a widget. */
	static void tap(Widget w) throws Exception {
		Start.tap(w.x + w.width / 2, w.y + w.height / 2);
	}

	/** Taps the middle of the widget a screen keeps in the named field. */
	static void tap(Object screen, String name) throws Exception {
		tap((Widget) field(screen, name));
	}

	static Container waitFor(String screen, long ms) throws Exception {
		for (long t = 0; t < ms && !screen.equals(Start.top()); t += 100) Start.run(100);
		assertEquals(screen, Start.top());
		return GameView.getInstance().getCurrentScreen();
	}

	/** Launches, names the player in the first-run dialog, opens the mode picker. */
	static Container toModeSelect() throws Exception {
		Start.launch();
		Container title = waitFor("TitleScreen", 10000);
		for (int i = 0; i < 50 && ShadowDialog.getLatestDialog() == null; i++) Start.run(100);
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.userNameEditText)).setText("Tom");
		d.findViewById(R.id.creatUserOkButton).performClick();
		Start.run(2500);
		GameState.settings.aiDelayTime = 0;
		tap(title, "recordButton");
		return waitFor("ModeSelectScreen", 3000);
	}

	static void watch(String tag, int secs) throws Exception {
		for (int i = 0; i < secs && !"MessageDialog".equals(Start.top()); i++) {
			Start.run(1000);
			System.out.println(tag + " t=" + i + " top=" + Start.top() + " state=" + GameState.session.eventQueue.peekState());
			if (i % 5 == 0) Start.report(new java.io.File("target/screens"), i / 5);
		}
	}

	@Test
	public void duelMatch() throws Exception {
		Container modes = toModeSelect();
		tap(modes, "duelButton");
		for (int i = 0; i < 100 && !"BattleScreen".equals(Start.top()); i++) Start.run(100);
		Start.run(2000);
		Start.report(new java.io.File("target/screens"), 80);
		System.out.println("duel: top=" + Start.top() + " state=" + GameState.session.eventQueue.peekState());
		// The route: the first opponent open on the board, then the button that sends it.
		WidgetContainer tiles = (WidgetContainer) field(field(GameState.popupAd.itemPanel, "buttonRow"), "tileContainer");
		for (int i = 0; i < tiles.getChildCount(); i++) {
			Widget t = tiles.getChild(i);
			if ((Boolean) field(t, "active")) {
				tap(t);
				break;
			}
		}
		Start.report(new java.io.File("target/screens"), 81);
		tap(GameState.popupAd, "pulseIcon");
		for (int i = 0; i < 100 && GameState.session.eventQueue.peekState() != 175; i++) Start.run(100);
		Start.report(new java.io.File("target/screens"), 82);
		tap(GameState.popupAd, "autoButton");
		watch("duel", Integer.getInteger("secs", 120));
	}

	@Test
	public void threeHeroesMatch() throws Exception {
		Container modes = toModeSelect();
		tap(modes, "startButton");
		for (int i = 0; i < 100 && !"BattleScreen".equals(Start.top()); i++) Start.run(100);
		Start.run(2000);
		Start.report(new java.io.File("target/screens"), 80);
		System.out.println("three: top=" + Start.top() + " state=" + GameState.session.eventQueue.peekState());
		tap(GameState.popupAd, "autoButton");
		watch("three", Integer.getInteger("secs", 120));
	}

	@Test
	public void standardMatch() throws Exception {
		Container modes = toModeSelect();
		tap(modes, "tutorialButton");
		Container count = waitFor("MainMenuScreen2", 3000);
		int n = Integer.getInteger("players", 2);
		for (int i = 0; i < 6; i++) tap(count, "decrementButton");
		for (int i = 2; i < n; i++) tap(count, "incrementButton");
		tap(count, "leftSlot");
		// The general offers: the first one, then confirm.
		for (int i = 0; i < 100 && !GameState.session.selectingGeneral; i++) Start.run(100);
		Object offers = GameState.popupAd.skillPanel;
		tap(((WidgetContainer) field(offers, "unitList")).getChild(0));
		tap(offers, "rightButton");
		// The opening (hands dealt, bottom menu up): auto play answers it and plays on.
		for (int i = 0; i < 100 && GameState.session.eventQueue.peekState() != 175; i++) Start.run(100);
		tap(GameState.popupAd, "autoButton");
		for (int i = 0; i < Integer.getInteger("secs", 120) && !"MessageDialog".equals(Start.top()); i++) {
			Start.run(1000);
			System.out.println("t=" + i + " top=" + Start.top() + " state=" + GameState.session.eventQueue.peekState());
			if (i % 5 == 0) Start.report(new java.io.File("target/screens"), i / 5);
		}
		Start.run(1500);
		Start.report(new java.io.File("target/screens"), 89);
		tap(app.ui.MessageDialog.getInstance(), "yesButton");
		Container result = waitFor("MatchResultScreen", 3000);
		Start.report(new java.io.File("target/screens"), 90);
		tap(result, "menuButton");
		Start.run(1000);
		System.out.println("after menu: top=" + Start.top());
		Start.report(new java.io.File("target/screens"), 91);
	}
}
