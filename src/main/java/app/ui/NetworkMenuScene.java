/*
 * Network play menu with a left/right toggle above the panel that switches between a Bluetooth
 * page (create and search buttons) and a Wi-Fi page (settings, hotspot room and join buttons).
 * Both pages occupy the same area; setMode shows one and hides the other, starting on Bluetooth,
 * while the back button stays visible on both. onChildAdded turns each button into its action:
 * opening CreateRoomScene with room type 0 or 1, resetting game state and starting a fresh
 * Bluetooth connector for searching, opening the system wireless settings, or showing the IP
 * dialog. isModal stops the current connector as a side effect.
 */
package app.ui;
import com.rentenix.sanguokill.md.R;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import app.battle.BattleActions;
import app.battle.Player;
import app.game.GameState;
import com.rentenix.bluetooth.BluetoothConnector;
import com.rentenix.bluetooth.Connector;
import com.rentenix.bluetooth.WifiController;
import com.rentenix.manager.BitmapCache;
import com.rentenix.manager.DialogWidget;
import com.rentenix.manager.GameActivity;
import com.rentenix.manager.GameView;
import com.rentenix.manager.ImageWidget;
import com.rentenix.manager.Widget;

/**
 * 网络游戏菜单
 */
public final class NetworkMenuScene extends DialogWidget implements ToggleListener {

	/**
	 * Gets this menu as its listener, so its left and right options call onToggleChanged.
	 */
	private OptionToggle panel;

	private Widget bluetoothButton;
	private Widget searchRoomButton;

	private Widget wifiSettingsButton;
	private Widget hotspotRoomButton;
	private Widget joinRoomButton;

	private Widget backButton;

	public NetworkMenuScene() {
		super(true);
		setDurations(0, 0);

		Bitmap bg = BitmapCache.getBitmap(R.drawable.game_ui_panel);
		if (null != bg) {
			setSize(bg.getWidth(), bg.getHeight());
		}

		int spacing = 5;
		panel = new OptionToggle(this);
		addChild(panel);
		// The dialog moves down by half the toggle height and the toggle then sits above it with a
		// 5-unit gap; e.g. toggle height 40 moves the dialog down 20 and puts the toggle 45 above
		// the new top. Children added after this use the shifted posY.
		setPosition(posX, posY + (panel.height >> 1));
		panel.moveTo(posX, posY - panel.height - spacing);

		panel.listener = this;

		int spriteSpacing;

		// 蓝牙游戏
		bluetoothButton = new ImageWidget(this, R.drawable.chuangjianfangjian);
		// Three equal gaps around two buttons, as in the create-room dialog; the Wi-Fi row reuses
		// this spacing, which is computed from the Bluetooth button's width.
		spriteSpacing = (width - (bluetoothButton.width << 1)) / 3;
		bluetoothButton.moveTo(posX + spriteSpacing, posY + 30);
		addChild(bluetoothButton);

		// 搜索房间
		searchRoomButton = new ImageWidget(this, R.drawable.sousuofangjian);
		searchRoomButton.moveTo(bluetoothButton.right + spriteSpacing, bluetoothButton.y);
		addChild(searchRoomButton);

		// 打开wifi设置
		wifiSettingsButton = new ToggleOption(this, ItemSprites.spriteX2);
		// Centered 15 below the top, so the Wi-Fi page covers the same area as the Bluetooth row
		// at posY + 30.
		wifiSettingsButton.moveTo(posX + ((width - wifiSettingsButton.width) >> 1), posY + 15);
		addChild(wifiSettingsButton);

		// 创建热点房间
		hotspotRoomButton = new ImageWidget(this, R.drawable.chuangjianfangjian);
		hotspotRoomButton.moveTo(posX + spriteSpacing, wifiSettingsButton.bottom + 10);
		addChild(hotspotRoomButton);

		// 加入房间
		joinRoomButton = new ImageWidget(this, R.drawable.jinrufangjian);
		joinRoomButton.moveTo(hotspotRoomButton.right + spriteSpacing, hotspotRoomButton.y);
		addChild(joinRoomButton);

		// Buttons
		backButton = new ToggleOption(this, ItemSprites.spriteT);
		// Placed below the Wi-Fi row, the lower of the two pages; setMode never hides it.
		backButton.moveTo(posX + ((width - backButton.width) >> 1), hotspotRoomButton.bottom + 10);
		addChild(backButton);

		// 设置默认显示的页面
		setMode(true);
	}

	/**
	 * true shows the Bluetooth page and false the Wi-Fi page; each call sets all five page
	 * buttons, so no mix of the two pages stays visible.
	 */
	private void setMode(boolean bluetoothMode) {
		if (bluetoothMode) {
			bluetoothButton.setVisible(true);
			searchRoomButton.setVisible(true);

			wifiSettingsButton.setVisible(false);
			hotspotRoomButton.setVisible(false);
			joinRoomButton.setVisible(false);
		} else {
			bluetoothButton.setVisible(false);
			searchRoomButton.setVisible(false);

			wifiSettingsButton.setVisible(true);
			hotspotRoomButton.setVisible(true);
			joinRoomButton.setVisible(true);
		}
	}

	@Override
	protected final void onChildAdded(Widget widget, int index) {
		super.onChildAdded(widget, index);

		if (widget == bluetoothButton) {
			// Creating a Bluetooth room uses room type 0, which CreateRoomScene's ticks turn into
			// enterGame(0).
			if (BluetoothConnector.isSupported()) {
				// 创建蓝牙房间
				new CreateRoomScene(0).detach();
			} else {
				GameView.getInstance().showMessage("抱歉, 您的手机不支持蓝牙");
			}
		} else if (widget == searchRoomButton) {
			if (BluetoothConnector.isSupported()) {
				// 加入房间
				GameState.featureEnabled = false;
				new BluetoothRoomScreen().detach();

				Player session = GameState.session;
				BattleActions.refreshPlayers(GameState.players, true);
				GameState.difficulty = 1;
				GameState.ready = false;

				session.node.enabled = false;
				session.config.localId = -1;

				GameState.running = false;

				// Any previous connector is stopped before GameState.mainMenu is replaced by a new
				// one.
				Connector connector = GameState.mainMenu;
				if (null != connector) {
					connector.stop();
				}

				// Creating, casting and starting share one catch: an exception is printed and
				// swallowed, and the event call below still runs. The cast needs
				// Connector.create(0, false) to return a BluetoothConnector, and the game timer
				// becomes its listener before start3.
				try {
					// 搜索蓝牙
					GameState.mainMenu = Connector.create(0, false);
					((BluetoothConnector) GameState.mainMenu).setListener(GameState.gameTimer);
					GameState.mainMenu.start3();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// 自定义事件
				com.umeng.a.a_2.a(GameActivity.getInstance(), "searchRoom");
			} else {
				GameView.getInstance().showMessage("抱歉, 您的手机不支持蓝牙");
			}

		} else if (widget == wifiSettingsButton) {
			// Catching Throwable also covers a device with no activity for this settings action;
			// the user then sees a 5-second message naming the settings path.
			try {
				Intent intent = new Intent("android.settings.WIRELESS_SETTINGS");
				GameActivity.getInstance().startActivity(intent);
			} catch (Throwable t) {
				t.printStackTrace();
				GameView.getInstance().showMessageFor("打开wifi设置界面失败,请在手机上的:【系统设置->无线和网络】界面设置",
						5000L);
			}

		} else if (widget == hotspotRoomButton) {
			// A hotspot room needs both Wi-Fi support and an active connection, and each failure
			// gets its own message.
			if (WifiController.isWifiSupported()) {
				if (WifiController.isWifiConnected()) {
					// 创建热点房间
					new CreateRoomScene(1).detach();
				} else {
					GameView.getInstance().showMessageFor(
							"请先连接到相应的wifi热点或者路由器(您可以通过wifi设置按钮设置)", 5000L);
				}
			} else {
				GameView.getInstance().showMessage("抱歉, 您的手机不支持wifi");
			}
		} else if (widget == joinRoomButton) {
			if (WifiController.isWifiSupported()) {
				// 加入房间
				GameState.featureEnabled = false;
				new IpAddressDialog().show();
			} else {
				GameView.getInstance().showMessage("抱歉, 您的手机不支持wifi");
			}
		} else if (widget == backButton) {
			detachFromParent();
		}
	}

	@Override
	public final void onToggleChanged(Widget toggle, boolean status) {
		// The left option selects the Bluetooth page and the right one the Wi-Fi page; other
		// toggles are ignored.
		if (toggle == panel.optionLeft) {
			setMode(true);
		} else if (toggle == panel.optionRight) {
			setMode(false);
		}
	}

	@Override
	protected final void drawSelf(Canvas c, Paint paint) {
		Bitmap bg = BitmapCache.getBitmap(R.drawable.game_ui_panel);
		if (null != bg) {
			c.drawBitmap(bg, posX, posY, paint);
		}
	}

	@Override
	protected final void drawChildren(Canvas c, Paint paint) {
		super.drawChildren(c, paint);

		// The dim layer and sprite are drawn after the children so they cover them; the sprite is
		// centered using its cols and rows, and nextFrame advances it once per draw, so its
		// animation speed follows the redraw rate.
		if (locked) {
			GameView.drawDimBackground(c);
			int viewWidth = GameView.getDesignWidth(), viewHeight = GameView.getDesignHeight();

			ItemSprites.spriteL.drawCurrent(
					(viewWidth - ItemSprites.spriteL.cols) >> 1,
					(viewHeight - ItemSprites.spriteL.rows) >> 1, c, paint);
			ItemSprites.spriteL.nextFrame();
		}
	}

	/**
	 * Each call stops the current connector after hiding its errors and always returns false, so
	 * this menu never counts as modal.
	 */
	@Override
	public final boolean isModal() {
		Connector connector = GameState.mainMenu;
		if (null != connector) {
			Connector.hideErrors();
			connector.stop();
		}
		return false;
	}
}
