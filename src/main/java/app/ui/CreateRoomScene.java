/*
 * Shows a panel-sized dialog with two room-creation buttons side by side and a back button
 * centered beneath them. When onChildAdded receives the back button, the dialog detaches itself.
 * When it receives either create button, createRoom locks the dialog, starts a room on
 * GameState.gameTimer and registers this dialog as the tick listener. Later ticks call
 * session.enterGame according to the roomType given to the constructor, and isModal reports the
 * lock that createRoom sets.
 */
package app.ui;
import com.rentenix.sanguokill.md.R;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import app.game.GameState;
import app.game.room.TickListener;
import com.rentenix.manager.BitmapCache;
import com.rentenix.manager.DialogWidget;
import com.rentenix.manager.GameActivity;
import com.rentenix.manager.ImageWidget;
import com.rentenix.manager.Widget;

/**
 * 创建房间对话窗口
 */
public final class CreateRoomScene extends DialogWidget implements TickListener {

	private Widget createLocalRoomButton;
	private Widget createHotspotRoomButton;
	private Widget backButton;

	/**
	 * Read only in onTick: 0 and 1 each enter the game with that same number, and any other value
	 * makes ticks do nothing.
	 */
	private int roomType;

	public CreateRoomScene(int roomType) {
		super(true);
		setDurations(0, 0);

		this.roomType = roomType;

		Bitmap panel = BitmapCache.getBitmap(R.drawable.game_ui_panel);
		if (null != panel) {
			setSize(panel.getWidth(), panel.getHeight());
		}

		int spriteSpacing;

		// 创建房间
		createLocalRoomButton = new ImageWidget(this, R.drawable.lanyalianjie);
		// The width left after two buttons is split into three equal gaps (left, middle, right);
		// e.g. width 400 and button width 120 give (400 - 240) / 3 = 53, truncated by integer
		// division. Width comes from the panel bitmap above, so when that bitmap is missing width
		// keeps its earlier value.
		spriteSpacing = (width - (createLocalRoomButton.width << 1)) / 3;
		createLocalRoomButton.moveTo(posX + spriteSpacing, posY + 30);
		addChild(createLocalRoomButton);

		// 创建wifi热点房间
		createHotspotRoomButton = new ImageWidget(this, R.drawable.wifilianjie);
		createHotspotRoomButton.moveTo(createLocalRoomButton.right + spriteSpacing,
				createLocalRoomButton.y);
		addChild(createHotspotRoomButton);

		// Buttons
		backButton = new ToggleOption(this, ItemSprites.spriteT);
		// Centered horizontally and 30 below the button row.
		backButton.moveTo(posX + ((width - backButton.width) >> 1), createLocalRoomButton.bottom + 30);
		addChild(backButton);
	}

	/**
	 * Locking first makes isModal return true; registering this dialog as tick listener is what
	 * lets onTick move the session into the game.
	 */
	private final void createRoom(int viewId) {
		setLocked(true, true);
		GameState.featureEnabled = false;
		GameState.gameTimer.startRoom(viewId);
		GameState.gameTimer.setTickListener(this);
		// 自定义事件
		com.umeng.a.a_2.a(GameActivity.getInstance(), "createRoom");
	}

	@Override
	protected final void onChildAdded(Widget widget, int index) {
		super.onChildAdded(widget, index);

		if (widget == backButton) {
			detachFromParent();
		} else if (widget == createLocalRoomButton) {
			createRoom(0);
		} else if (widget == createHotspotRoomButton) {
			// The hotspot button passes 3 to startRoom; roomType, not this value, decides what
			// onTick does.
			createRoom(3);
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
	public final void onTick() {
		switch (roomType) {
			case 0:
				GameState.session.enterGame(0);
				break;

			case 1:
				GameState.session.enterGame(1);
				break;

			default:
				break;
		}
	}

	/**
	 * Returns the lock flag, which createRoom sets to true.
	 */
	@Override
	public final boolean isModal() {
		return locked;
	}
}
