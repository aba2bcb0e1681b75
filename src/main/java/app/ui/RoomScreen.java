/*
 * Builds and drives the multiplayer waiting room as a lazily created singleton: fixed buttons, an
 * options panel, and seat views whose layout depends on the player count of the current game mode.
 * Players go into seats by their key relative to the local player's key, so seat order runs from
 * the local player onward and wraps around. Whether the local node is enabled decides which
 * controls show: start, computer-player and option controls, or only the ready button. Taps on its
 * own controls arrive in onChildAdded, which checks readiness and role marks before starting,
 * sends ready packets or manages computer players.
 */
package app.ui;
import com.rentenix.sanguokill.md.R;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import app.battle.Player;
import app.game.GameState;
import app.net.card.CardInfo;
import app.slots.BattleAi;
import app.util.ObjectList;
import com.rentenix.bluetooth.BluetoothConnector;
import com.rentenix.bluetooth.WifiController;
import com.rentenix.manager.BitmapCache;
import com.rentenix.manager.Container;
import com.rentenix.manager.DialogListener;
import com.rentenix.manager.GameActivity;
import com.rentenix.manager.GameView;
import com.rentenix.manager.ImageWidget;
import com.rentenix.manager.TextStyle;
import com.rentenix.manager.TextWidget;
import com.rentenix.manager.Widget;

public final class RoomScreen extends Container implements DialogListener, ToggleListener {
	/**
	 * Set by beginSeatDrag and cleared by onTouch on action 1; when it is still false after a
	 * touch has been dispatched, the popup menu is hidden.
	 */
	public boolean dropAllowed;
	private SelectionPanel popupMenu;
	
	private OptionPanel playerPanel;
	private BattleRewardScene spectatorPanel;
	private ToggleOption addComputerButton;
	private ToggleOption resetButton;
	private ToggleOption readyButton;
	private ImageWidget startGameButton;
	
	/** 蓝牙开关,只在使用蓝牙时有效 */
	private ToggleOption connectButton;
	/**
	 * Shares the connect button's position; the constructor and refreshPlayers make only one of
	 * the two visible, chosen by mainMenu.type (0 connect, 1 wireless settings).
	 */
	private ToggleOption wifiSettingsButton;
	
	public final ImageWidget leftPanel;
	private SeatView localSeat;
	/**
	 * Remote seats, one fewer than the mode's player count; rebuildSeats fills them only for 4 or
	 * 8 players, and for other counts the entries stay null.
	 */
	private SeatView[] seats;
	public final ImageWidget startButton;
	public final ImageWidget switchLeftButton;
	public final IndexedSprite switchRightButton;
	
	/**
	 * True when effectManager holds an active player other than the local one; refreshControls
	 * recomputes it, and beginSeatDrag requires it.
	 */
	public boolean hasRemotePlayer;
	private TextWidget messageLabel;
	/**
	 * Keeps the role-marking hint to a single showing; within this class it is only cleared in the
	 * constructor.
	 */
	public boolean warningShown;
	private ToggleLabel toggleButton;
	
	private static RoomScreen instance;
	
	/**
	 * Creates the screen on first use. With reset, it rebuilds the seats for the current game
	 * mode, empties the local seat and restores the option defaults, so a reused instance starts
	 * blank.
	 */
	public static final RoomScreen getInstance(boolean reset) {
		if (instance == null) {
			instance = new RoomScreen();
		}
		if (reset) {
			instance.rebuildSeats();
			instance.localSeat.seat = null;
			instance.playerPanel.applyDefaults(true);
		}
		return instance;
	}
	
	private RoomScreen() {
		// Created first because rebuildSeats and the local seat position read popupAd's infoPanel
		// and statusPanel.
		if (GameState.popupAd == null) {
			GameState.popupAd = new BattleScreen();
		}
		int screenWidth = GameView.getDesignWidth();
		int controlTop = GameView.getDesignHeight();
		leftPanel = new ImageWidget(this, R.drawable.caidanlan);
		leftPanel.setEnabled(false);
		// Centred horizontally as (screen width - panel width) >> 1, since >> binds looser than -;
		// for example, 800 and 600 give 100.
		leftPanel.moveTo(screenWidth - leftPanel.width >> 1, 0);
		addChild(leftPanel);
		startButton = new BackButton(this, this);
		startButton.moveTo(52, 3);
		addChild(startButton);
		switchLeftButton = new ImageButton(this, this, ItemSprites.background);
		switchLeftButton.moveTo(screenWidth - switchLeftButton.width >> 1, 3);
		switchLeftButton.setEnabled(false);
		addChild(switchLeftButton);
		switchRightButton = new SeatButton(this, this, ItemSprites.spriteH);
		switchRightButton.moveTo(screenWidth - switchRightButton.width - 52, 3);
		switchRightButton.setEnabled(false);
		addChild(switchRightButton);
		startGameButton = new ImageWidget(this, R.drawable.kaishiyouxi);
		// Bottom-right corner, 6 pixels from the right edge and 5 from the bottom; the connect,
		// computer, reset and ready buttons are all positioned relative to it.
		startGameButton.moveTo(screenWidth - startGameButton.width - 6, controlTop - startGameButton.height - 5);
		super.addChild(startGameButton);
		connectButton = new ToggleOption(this, ItemSprites.spriteB);
		connectButton.moveTo(startGameButton.x, startGameButton.y - connectButton.height - 8);
		super.addChild(connectButton);
		wifiSettingsButton = new ToggleOption(this, ItemSprites.spriteX2);
		wifiSettingsButton.moveTo(connectButton.x, connectButton.y);
		super.addChild(wifiSettingsButton);
		if (GameState.mainMenu.type == 0) {
			connectButton.setVisible(true);
			wifiSettingsButton.setVisible(false);
		} else if (GameState.mainMenu.type == 1) {
			connectButton.setVisible(false);
			wifiSettingsButton.setVisible(true);
		}
		addComputerButton = new ToggleOption(this, ItemSprites.spriteC);
		addComputerButton.moveTo(connectButton.x - addComputerButton.width - 6, connectButton.y);
		super.addChild(addComputerButton);
		resetButton = new ToggleOption(this, ItemSprites.spriteD);
		// Sits left of the start button, in the same column as the add-computer button.
		resetButton.moveTo(addComputerButton.x, startGameButton.y);
		super.addChild(resetButton);
		readyButton = new ToggleOption(this, ItemSprites.spriteA);
		addChild(readyButton);
		// Overlaps the start button; refreshPlayers makes exactly one of the two visible.
		readyButton.moveTo(startGameButton.x, startGameButton.y);
		playerPanel = new OptionPanel(this);
		playerPanel.moveTo(screenWidth - playerPanel.width >> 1, 121);
		playerPanel.listener = this;
		addChild(playerPanel);
		spectatorPanel = new BattleRewardScene(this/*room*/);
		spectatorPanel.setEnabled(false);
		spectatorPanel.moveTo(100, 241);
		addChild(spectatorPanel);
		// Starts with no text; refreshPlayers, showLocalIp and update fill it and re-centre it.
		messageLabel = new TextWidget(this, null, -1, -657931/*0xFFF5F5F5*/, TextStyle.forSize(TextStyle.smallTextSize));
		messageLabel.setEnabled(false);
		messageLabel.moveTo(0, 213);
		addChild(messageLabel);
		// Seats must exist before the refresh methods index them; the local seat goes where
		// popupAd's status panel draws its content.
		rebuildSeats();
		localSeat = new SeatView(this, true, false);
		localSeat.moveTo(GameState.popupAd.statusPanel.contentX, GameState.popupAd.statusPanel.contentY);
		addChild(localSeat);
		
		// Stays hidden until beginSeatDrag places it beside a seat.
		popupMenu = new SelectionPanel(this, true);
		popupMenu.setVisible(false);
		addChild(popupMenu);
		
		warningShown = false;
		toggleButton = new ToggleLabel(this);
		toggleButton.moveTo(playerPanel.x, playerPanel.y - toggleButton.height - 10);
		addChild(toggleButton);
	}
	
	/**
	 * Replaces the seat views: the old ones are removed as children, then playerCount - 1 new
	 * views are laid out. Seats run up the right column, across the top and down the left column,
	 * and each left seat takes the y of its mirror on the right.
	 */
	private final void rebuildSeats() {
		if (seats != null) {
			for (int i = 0; i < seats.length; i++) {
				removeChild(seats[i]);
			}
		}
		int seatIndex = 0;
		int seatOffset = seatIndex;
		int screenWidth = GameView.getDesignWidth();
		int playerCount = BattleAi.getSizeForType(GameState.gameMode);
		seats = new SeatView[playerCount - 1];
		Bitmap avatar = BitmapCache.getBitmap(R.drawable.xuege);
		switch (playerCount) {
		case 4:
			seatIndex = 0;
			seatOffset = seatIndex;
			while (seatIndex < 3) {
				// Only the first seat gets true for the third flag here; in the 8-player layout,
				// the three right-column seats do.
				SeatView seat = new SeatView(this, false, seatIndex <= 0);
				addChild(seat);
				seats[seatOffset] = seat;
				switch (seatOffset) {
				case 0:
					// Right column, with y = (infoPanel.y - 7) >> 1; for example, an info panel at
					// y 300 gives 146.
					seat.moveTo(screenWidth - 85, GameState.popupAd.infoPanel.y + 40 - 47 >> 1);
					break;
				case 1:
					// Top row at y 40, centred between the left column (avatar width + 3) and the
					// right column (width - 85).
					seat.moveTo(avatar.getWidth() + 3 + (screenWidth - 85) >> 1, 40);
					break;
				case 2:
					// Left column at the same height as its mirror: seat 2 copies seat 0's y.
					seat.moveTo(avatar.getWidth() + 3, seats[2 - seatOffset].y);
					break;
				}
				seatIndex++;
				seatOffset = seatIndex;
			}
			break;
		case 8:
			seatIndex = 0;
			seatOffset = seatIndex;
			while (seatIndex < 7) {
				SeatView seat = new SeatView(this, false, seatIndex <= 2);
				addChild(seat);
				seats[seatOffset] = seat;
				switch (seatOffset) {
				case 0:
					// Lowest right seat, 49 pixels above the info panel.
					seat.moveTo(screenWidth - 85, GameState.popupAd.infoPanel.y - 47 - 2);
					break;
				case 1:
					// Midway between seat 0 and the top row: (seats[0].y + 40) >> 1, so 251 and 40
					// give 145.
					seat.moveTo(seats[0].x, seats[0].y + 40 >> 1);
					break;
				case 2:
					seat.moveTo(seats[0].x, 40);
					break;
				case 3:
					seat.moveTo(avatar.getWidth() + 3 + (screenWidth - 85) >> 1, 40);
					break;
				case 4:
				case 5:
				case 6:
					// Seats 4, 5 and 6 mirror seats 2, 1 and 0, so the left column fills from the
					// top down.
					seat.moveTo(avatar.getWidth() + 3, seats[6 - seatOffset].y);
					break;
				}
				seatIndex++;
				seatOffset = seatIndex;
			}
			break;
		}
	}
	
	/**
	 * True only while the spectator panel is enabled (refreshControls allows that only in mode 0
	 * with an active remote player) and its primary button is at index 0.
	 */
	public final boolean canStartGame() {
		return spectatorPanel.enabled && spectatorPanel.primaryButton.getIndex() == 0;
	}
	
	/**
	 * Sets one option checkbox from a key: 1 expansion, 2 extra, 3 tiangang pack, 4 special pack,
	 * 5 disha pack. This is the same numbering onToggleChanged sends through setSeatFlag, and
	 * other keys do nothing. It assigns the field directly, so onToggleChanged is not invoked and
	 * nothing is sent back.
	 */
	public final void setSeatState(byte key, boolean ready) {
		switch (key) {
		case 1:
			playerPanel.expansionOption.checked = ready;
			break;
		case 2:
			playerPanel.extraOption.checked = ready;
			break;
		case 3:
			playerPanel.tiangangPackOption.checked = ready;
			break;
		case 4:
			playerPanel.specialPackOption.checked = ready;
			break;
		case 5:
			playerPanel.dishaPackOption.checked = ready;
			break;
		}
	}
	
	/**
	 * Sets the ready flag (the card's visible field) for the seat holding the key, checking the
	 * local seat first and then the remote seats; an unknown key changes nothing.
	 */
	public final void setSeatReady(int key, boolean ready) {
		final SeatView prev = localSeat;
		if (prev.seat != null && prev.seat.key == key) {
			if (prev != null && prev.seat != null && prev.seat.key == key) {
				prev.seat.visible = ready;
			}
		} else {
			for (int i = 0; i < seats.length; i++) {
				SeatView seat = seats[i];
				if (seat == null || seat.seat == null) {
					continue;
				}
				if (seat.seat.key == key) {
					seat.seat.visible = ready;
					break;
				}
			}
		}
	}
	
	/**
	 * Stores team in the card's parent field, which the start check in onChildAdded reads as the
	 * player's role mark; it checks the local seat first, then the first remote seat with that
	 * key.
	 */
	public final void setSeatTeam(int key, int team) {
		final SeatView prev = localSeat;
		if (prev == null || prev.seat == null || prev.seat.key != key) {
			for (int i = 0; i < seats.length; i++) {
				SeatView seat = seats[i];
				if (seat == null || seat.seat == null) {
					continue;
				}
				if (seat.seat.key == key) {
					seat.seat.parent = team;
					break;
				}
			}
		} else {
			prev.seat.parent = team;
		}
	}
	
	/**
	 * Empties the seat holding the player's key; controls are refreshed even for null, so the
	 * computer and spectator states follow the current lists.
	 */
	public final void removePlayer(Player player) {
		if (player != null) {
			for (int i = 0; i < seats.length; i++) {
				SeatView seat = seats[i];
				if (seat.seat == null) {
					continue;
				}
				if (seat.seat.key == player.node.key) {
					seat.seat = null;
					break;
				}
			}
		}
		refreshControls();
	}
	
	/**
	 * Puts the player's node in the seat at its clockwise distance from the local key, minus one.
	 * With 3 seats and local key 2, key 3 goes to seat 0, key 0 gives 4 - 2 - 1 = 1, and key 1
	 * gives seat 2.
	 */
	public final void placeRemotePlayer(final Player player) {
		if (player != null) {
			byte key = player.node.key;
			byte localId = GameState.session.node.key;
			byte index = 0;
			// Seats are ordered clockwise starting right after the local player
			if (key < localId) {
				index = (byte)((seats.length + 1) - (localId - key));
				index = (byte)(index - 1);
				seats[index].seat = player.node;
			} else {
				index = (byte)(key - localId);
				index = (byte)(index - 1);
				seats[index].seat = player.node;
			}
		}
		refreshControls();
	}
	
	/**
	 * Swaps in updated seat info for the remote seat whose current card has the same key; the
	 * local seat is not checked, and keys with no seat are ignored.
	 */
	public final void placePlayer(final CardInfo seatInfo) {
		if (seatInfo != null) {
			for (int i = 0; i < seats.length; i++) {
				SeatView seat = seats[i];
				if (seat != null && seat.seat != null && seat.seat.key == seatInfo.key) {
					seat.seat = seatInfo;
					break;
				}
			}
		}
	}
	
	/**
	 * Opens the popup menu beside a seat, but only for an active seated card while the local node
	 * is enabled and a remote player is present. Setting dropAllowed here keeps onTouch from
	 * hiding the menu at the end of the same touch dispatch.
	 */
	public final void beginSeatDrag(SeatView anchor) {
		int x;
		int y;
		CardInfo seat = anchor.seat;
		if (seat == null || !seat.active || !GameState.session.node.enabled || !hasRemotePlayer) {
			return;
		}
		// Clickable seats get the menu to their right, bottom-aligned; owner seats get it to their
		// left, offset by the sprite width; all others get it to their right, top-aligned.
		if (anchor.clickable) {
			x = anchor.right;
			y = anchor.bottom - popupMenu.height;
		} else if (anchor.ownerView) {
			x = anchor.x - ItemSprites.spriteAa.cols;
			y = anchor.y;
		} else {
			x = anchor.right;
			y = anchor.y;
		}
		popupMenu.listener = anchor;
		dropAllowed = true;
		popupMenu.moveTo(x, y);
		popupMenu.setVisible(true);
	}
	
	/**
	 * Rebuilds all seats and re-seats every player from the list, using the same key arithmetic as
	 * placeRemotePlayer: with 3 seats and local key 2, key 0 lands at index 3 - 2 = 1. It then
	 * switches the controls between the enabled-node set and the ready-button set and updates the
	 * connection message.
	 */
	public final void refreshPlayers(final ObjectList players) {
		rebuildSeats();
		localSeat.seat = null;
		final byte key = GameState.session.node.key;
		for (int i = 0; i < players.size; i++) {
			Player player = (Player)players.get(i);
			byte playerKey = player.node.key;
			if (playerKey == key) {
				localSeat.seat = player.node;
			} else {
				int index = -1;
				if (playerKey < key) {
					index = seats.length - (key - playerKey);
					seats[index].seat = player.node;
				} else {
					index = playerKey - key;
					index--;
					seats[index].seat = player.node;
				}
			}
		}
		// An enabled local node gets the start, computer, option and connection controls;
		// otherwise only the ready button is usable.
		if (GameState.session.node.enabled) {
			startGameButton.setVisible(true);
			startGameButton.setEnabled(true);
			readyButton.setVisible(false);
			readyButton.setEnabled(false);
			connectButton.setEnabled(true);
			wifiSettingsButton.setEnabled(true);
			addComputerButton.setEnabled(true);
			resetButton.setEnabled(true);
			playerPanel.setEnabled(true);
			toggleButton.setVisible(true);
		} else {
			startGameButton.setVisible(false);
			startGameButton.setEnabled(false);
			readyButton.setVisible(true);
			readyButton.setEnabled(true);
			connectButton.setEnabled(false);
			wifiSettingsButton.setEnabled(false);
			addComputerButton.setEnabled(false);
			resetButton.setEnabled(false);
			playerPanel.setEnabled(false);
			toggleButton.setVisible(false);
		}
		// Cleared first; only the wireless branch with an enabled local node puts the IP text
		// back.
		messageLabel.setText(null);
		if (GameState.mainMenu.type == 0) {
			connectButton.setVisible(true);
			wifiSettingsButton.setVisible(false);
		} else if (GameState.mainMenu.type == 1) {
			connectButton.setVisible(false);
			wifiSettingsButton.setVisible(true);
			if (GameState.session.node.enabled) {
				String ip = WifiController.getIpAddress2();
				showLocalIp(ip);
			}
		}
		refreshControls();
	}
	
	/**
	 * A null or empty address shows the no-IP hint instead; the label is then re-centred
	 * horizontally from its current width, keeping its y.
	 */
	public final void showLocalIp(String ip) {
		if (ip != null && ip.length() > 0) {
			messageLabel.setText("您的IP地址为:" + ip + ",请对方输入相应的IP");
		} else {
			messageLabel.setText("检测不到您的IP地址,请连上相应的wifi热点或者路由器");
		}
		int viewWidth = GameView.getDesignWidth();
		messageLabel.setVisible(true);
		messageLabel.moveTo(viewWidth - messageLabel.width >> 1, messageLabel.y);
	}
	
	/**
	 * Recomputes which controls are usable from the shared game state. Computer buttons follow
	 * room capacity and computer count when the local node is enabled, the spectator panel is
	 * enabled only in mode 0, and hasRemotePlayer reflects any other active player in
	 * effectManager.
	 */
	private final void refreshControls() {
		boolean computerEmpty = false;
		if (GameState.session.node.enabled) {
			if (GameState.gameTimer.hasRoomCapacity()) {
				addComputerButton.setEnabled(true);
			} else {
				addComputerButton.setEnabled(false);
			}
			computerEmpty = GameState.gameTimer.computerCount > 0;
			if (computerEmpty) {
				resetButton.setEnabled(true);
			} else {
				resetButton.setEnabled(false);
			}
		} else {
			addComputerButton.setEnabled(false);
			resetButton.setEnabled(false);
		}
		// Scans for an active player other than the local one; the first match is enough.
		int size = GameState.effectManager.size;
		boolean enabled = false;
		for (int i = 0; i < size; i++) {
			Player player = (Player)GameState.effectManager.get(i);
			if (player.node.key != GameState.session.node.key) {
				if (player.node.active) {
					enabled = true;
					break;
				}
			}
		}
		if (GameState.gameMode == 0) {
			if (enabled) {
				spectatorPanel.setEnabled(enabled);
			} else {
				spectatorPanel.setEnabled(false);
			}
		} else {
			spectatorPanel.setEnabled(false);
		}
		hasRemotePlayer = enabled;
		// The role-marking hint appears the first time an enabled local node sees a remote player.
		if (hasRemotePlayer && !warningShown) {
			if (GameState.session.node.enabled) {
				warningShown = true;
				GameView.getInstance().showMessage("在非电脑玩家头像上滑动，可为他们指定身份");
			}
		}
	}
	
	/**
	 * Action 1 clears dropAllowed before the children see the event; unless a child sets it again
	 * during dispatch (beginSeatDrag), the popup is hidden afterwards. Other actions leave the
	 * flag alone, so an open menu stays until the next action 1.
	 */
	@Override
	public final boolean onTouch(int action, int x, int y) {
		if (action == 1) {
			dropAllowed = false;
		}
		boolean result = super.onTouch(action, x, y);
		if (!dropAllowed) {
			popupMenu.setVisible(false);
		}
		return result;
	}
	
	/**
	 * On each tick, for an enabled local node on connection type 0 while inGame, shows a countdown
	 * of 200 seconds from elapsedTime; a node that is not enabled gets the connection buttons
	 * disabled and the label hidden.
	 */
	@Override
	public final void update(long tick) {
		super.update(tick);
		if (GameState.session.node.enabled) {
			if (GameState.mainMenu.type == 0) {
				if (GameState.inGame) {
					if (GameState.turnCount > 0) {
						int viewWidth = GameView.getDesignWidth();
						connectButton.setEnabled(false);
						// Whole seconds left: 50,500 ms elapsed gives 200 - 50 = 150. Once the
						// value reaches 0, the next tick takes the else branch and re-enables
						// connect, and turnCount is no longer recomputed here.
						GameState.turnCount = (int)(200L - ((System.currentTimeMillis() - GameState.elapsedTime) / 1000L));
						String hint = "请其他玩家在 ".concat(String.valueOf(GameState.turnCount)).concat(" 秒内进入房间");
						messageLabel.setText(hint);
						messageLabel.setVisible(true);
						messageLabel.moveTo(viewWidth - messageLabel.width >> 1, messageLabel.y);
					} else {
						connectButton.setEnabled(true);
						messageLabel.setVisible(false);
					}
				} else {
					messageLabel.setVisible(false);
				}
			}
		} else {
			connectButton.setEnabled(false);
			wifiSettingsButton.setEnabled(false);
			messageLabel.setVisible(false);
		}
	}
	
	/**
	 * Shows the app title for 5 seconds to an enabled local node, so players can check that their
	 * versions match.
	 */
	@Override
	protected final void onStart() {
		super.onStart();
		if (GameState.session.node.enabled) {
			GameView.getInstance().showMessageFor("当前版本为:" + GameState.getAppTitle() + (",请确认其他玩家的版本一致"), 5000L);
		}
	}
	
	@Override
	protected final void drawSelf(Canvas canvas, Paint p) {
		Bitmap bg = BitmapCache.getBitmap(R.drawable.background);
		if (bg != null) {
			canvas.drawBitmap(bg, 0.0F, 0.0F, p);
		}
	}
	
	/**
	 * Drawn after the children so that, for an enabled node on type 0 before inGame is set, the
	 * dim layer and centred animation cover the room; the sprite advances one frame per draw.
	 */
	@Override
	protected final void drawChildren(Canvas canvas, Paint p) {
		super.drawChildren(canvas, p);
		if (GameState.session.node.enabled) {
			if (GameState.mainMenu.type == 0) {
				if (!GameState.inGame) {
					GameView.drawDimBackground(canvas);
					int viewWidth = GameView.getDesignWidth();
					int viewHeight = GameView.getDesignHeight();
					ItemSprites.spriteL.drawCurrent(viewWidth - ItemSprites.spriteL.cols >> 1,
							viewHeight - ItemSprites.spriteL.rows >> 1, canvas, p);
					ItemSprites.spriteL.nextFrame();
				}
			}
		}
	}
	
	/**
	 * Handles taps on the screen's own controls, identifying the reported child by reference.
	 */
	@Override
	public final void onChildAdded(Widget child, int index) {
		super.onChildAdded(child, index);
		if (child == startGameButton) {
			
			// Needs more than one player; a player passes the ready check if its node is visible
			// (set by the ready button) or enabled.
			if (GameState.effectManager.size > 1) {
				boolean ok = true;
				for (int i = 0; i < GameState.effectManager.size; i++) {
					Player player = (Player)GameState.effectManager.get(i);
					if (!player.node.visible) {
						if (!player.node.enabled) {
							ok = false;
							GameView.getInstance().showMessage("请等所有玩家都准备好");
							break;
						}
					}
				}
				if (ok) {
					int count = GameState.effectManager.size;
					byte[] positions = null;
					// Role tables cover counts 2 to 8 in mode 0, and mode 3 uses a separate table.
					switch (GameState.gameMode) {
					case 0:
						switch (count) {
						case 2:
							positions = GameState.roles2;
							break;
						case 3:
							positions = GameState.roles3;
							break;
						case 4:
							positions = GameState.roles4;
							break;
						case 5:
							positions = GameState.roles5;
							break;
						case 6:
							positions = GameState.roles6;
							break;
						case 7:
							positions = GameState.roles7;
							break;
						case 8:
							positions = GameState.roles8;
							break;
						}
						break;
					case 3:
						positions = GameState.rolesNoTraitor4;
						break;
					}
					// Count the free slots per role, then take away the roles already assigned to players
					int availableA = 0;
					int availableB = 0;
					int availableC = 0;
					int availableD = 0;
					for (int i = 0; i < count; i++) {
						switch (positions[i]) {
						case 0:
							availableA++;
							break;
						case 1:
							availableB++;
							break;
						case 2:
							availableC++;
							break;
						case 3:
							availableD++;
							break;
						}
					}
					// Each player's parent value (set through setSeatTeam) uses up one slot of
					// that role, and values outside 0 to 3 use none. A negative count means too
					// many marks: a table with one 0 and two players marked 0 leaves availableA at
					// -1.
					for (int i = 0; i < count; i++) {
						Player player = (Player)GameState.effectManager.get(i);
						switch (player.node.parent) {
						case 0:
							availableA--;
							break;
						case 1:
							availableB--;
							break;
						case 2:
							availableC--;
							break;
						case 3:
							availableD--;
							break;
						}
					}
					ok = availableA >= 0 && availableB >= 0 && availableC >= 0 && availableD >= 0;
					if (!ok) {
						GameView.getInstance().showMessage("目前场上玩家的身份标记不符合规则");
					}
				}
				if (ok) {
					// Mode 3 also requires exactly four players, checked after the role marks.
					if (GameState.gameMode == 3) {
						ok = GameState.effectManager.size == 4;
						if (!ok) {
							GameView.getInstance().showMessage("三英模式需要4名玩家");
						}
					}
				}
				if (ok) {
					// Locks the screen, so isModal skips the exit prompt, until onStateChanged
					// receives state 2; then it sends the option flags and the toggle label's
					// state.
					setLocked(true, false);
					final boolean[] enabled = playerPanel.getEnabledFlags();
					GameState.gameTimer.setSeatFlags(enabled);
					GameState.session.sendDefaultAction(this.toggleButton.enabled3);
					com.umeng.a.a_2.a(GameActivity.getInstance(), "mulModel", String.valueOf(GameState.gameTimer.pendingCount));
					if (enabled[1]) {
						com.umeng.a.a_2.a(GameActivity.getInstance(), "mulModel", "use_expackage");
					} else {
						com.umeng.a.a_2.a(GameActivity.getInstance(), "mulModel", "not_use_expackage");
					}
					com.umeng.a.a_2.a(GameActivity.getInstance(), "mulModelDetail_" + GameState.gameTimer.pendingCount,
							GameState.gameTimer.computerCount + "_" + (GameState.gameTimer.pendingCount - GameState.gameTimer.computerCount));
					com.umeng.a.a_2.a(GameActivity.getInstance(), "connectMethod", String.valueOf(GameState.mainMenu.type));
				}
			} else {
				GameView.getInstance().showMessage("单人不能开始游戏");
			}
		} else if (child == readyButton) {
			// Disabled at once and guarded by the visible flag, so the ready packet (type 10,
			// carrying the key and then 1) is sent only once.
			readyButton.setEnabled(false);
			final Player player = GameState.session;
			if (!player.node.visible) {
				player.node.visible = true;
				byte[] data = new byte[] {
						player.node.key, 1
				};
				player.sendPacket((byte) 10, data);
			}
		} else if (child == connectButton) {
			((BluetoothConnector)GameState.mainMenu).startDiscoverable();
		} else if (child == wifiSettingsButton) {
			Intent i = new Intent("android.settings.WIRELESS_SETTINGS");
			GameActivity.getInstance().startActivity(i);
		} else if (child == addComputerButton) {
			try {
				// Any exception is printed and reported with a toast rather than propagated.
				GameState.gameTimer.addComputerPlayer();
			} catch (Exception e) {
				e.printStackTrace();
				MessageToast.getInstance().show("添加电脑失败");
			}
		} else if (child == resetButton) {
			GameState.gameTimer.removeComputerPlayer();
		} else if (child == startButton) {
			new MainMenuScreen(1).detach();
		} else if (child == toggleButton) {
			toggleButton.setEnabled2(!toggleButton.enabled3);
		}
	}
	
	/**
	 * State 2 releases the lock set when the game start or the surrender was sent.
	 */
	@Override
	protected final void onStateChanged(int state) {
		if (state == 2) {
			setLocked(false, false);
		}
	}
	
	/**
	 * Returns true in every case; while unlocked, it also raises the exit confirmation with id 1,
	 * which onEvent answers.
	 */
	@Override
	public final boolean isModal() {
		if (!locked) {
			MessageDialog.getInstance().show(this, 1, "退出游戏?");
		}
		return true;
	}
	
	/**
	 * A result of 1 for dialog 1 locks the screen and surrenders the session.
	 */
	@Override
	public final void onEvent(int type, int result) {
		if (type == 1 && result == 1) {
			setLocked(true, false);
			GameState.session.surrender();
		}
	}
	
	/**
	 * Only an enabled local node forwards option changes, as setSeatFlag with seat -1 and keys 1
	 * to 5 matching setSeatState; other widgets are ignored.
	 */
	@Override
	public final void onToggleChanged(Widget widget, boolean state) {
		if (widget == playerPanel.expansionOption) {
			if (GameState.session.node.enabled) {
				GameState.gameTimer.setSeatFlag(-1, (byte) 1, state);
			}
		} else if (widget == playerPanel.extraOption) {
			if (GameState.session.node.enabled) {
				GameState.gameTimer.setSeatFlag(-1, (byte) 2, state);
			}
		} else if (widget == playerPanel.tiangangPackOption) {
			if (GameState.session.node.enabled) {
				GameState.gameTimer.setSeatFlag(-1, (byte) 3, state);
			}
		} else if (widget == playerPanel.specialPackOption) {
			if (GameState.session.node.enabled) {
				GameState.gameTimer.setSeatFlag(-1, (byte) 4, state);
			}
		} else if (widget == playerPanel.dishaPackOption) {
			if (GameState.session.node.enabled) {
				GameState.gameTimer.setSeatFlag(-1, (byte) 5, state);
			}
		}
	}
}
