/*
 * A dialog sized to a cached background bitmap that stacks a status sprite, a scrolling list of
 * text entries and a back button. The constructor lays out the three children, clears the shared
 * effect manager and resets the session. Other code feeds it through addMessage and the show
 * methods, which switch the status frame, post messages through GameView and unlock the list. Four
 * paths stop GameState.mainMenu after hiding Connector errors when that menu exists; the
 * back-button path then detaches the dialog.
 */
package app.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import app.game.GameState;
import com.rentenix.bluetooth.Connector;
import com.rentenix.manager.DialogWidget;
import com.rentenix.manager.GameView;

public final class BluetoothRoomScreen extends DialogWidget {
	private com.rentenix.manager.Widget backButton;
	private ScrollPanel deviceList;
	private IndexedSprite statusLabel;

	public BluetoothRoomScreen() {
		super(true);
		setPosition(0, 0);
		// 初始化游戏的底图
		Bitmap bitmapBackground = com.rentenix.manager.BitmapCache.getBitmap(2130837644);
		// When getBitmap returns null, setSize is skipped and the layout below uses the existing
		// width and height.
		if (bitmapBackground != null)
			setSize(bitmapBackground.getWidth(), bitmapBackground.getHeight());

		backButton = new ToggleOption(this, ItemSprites.buttonSprite);
		backButton.moveTo(posX + ((width - backButton.width) >> 1),
				bottom - backButton.height - 13);
		addChild(backButton);
		int space = 48;
		// Shift binds looser than minus, so this is (width - cols) >> 1, centring the list; it
		// starts 51 pixels below the top and ends 8 pixels above the back button.
		int left = posX + (width - ItemSprites.messageSprite.cols >> 1);
		int top = posY + (space + 3);
		int right = left + ItemSprites.messageSprite.cols;
		// This local hides the field bottom, which the back button's placement above still uses.
		int bottom = backButton.y - 8;
		deviceList = new ScrollPanel(this, left, top, right, bottom);
		addChild(deviceList);
		this.statusLabel = new IndexedSprite(this, ItemSprites.statusSprite);
		statusLabel.moveTo(
				posX + (width - ItemSprites.statusSprite.cols >> 1), posY + 18);
		// Frame 0 is the starting status; showNoDeviceError switches to frame 1.
		statusLabel.setIndex(0);
		addChild(statusLabel);
		GameState.effectManager.clear();
		GameState.session.reset();
	}

	@Override
	protected final void onChildAdded(com.rentenix.manager.Widget widget, int index) {
		super.onChildAdded(widget, index);
		if (widget == backButton) {
			if (GameState.mainMenu != null) {
				Connector.hideErrors();
				GameState.mainMenu.stop();
			}
			detachFromParent();
		}
	}

	public final void addMessage(String text) {
		try {
			MessageLabel2 messageLabel2 = new MessageLabel2(this, text);
			deviceList.addChild(messageLabel2);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	protected final void drawSelf(Canvas canvas, Paint paint) {
		Bitmap bitmapBackground = com.rentenix.manager.BitmapCache.getBitmap(2130837644);
		if (bitmapBackground != null)
			canvas.drawBitmap(bitmapBackground, posX, posY, paint);
	}

	@Override
	public final boolean isModal() {
		if (GameState.mainMenu != null) {
			Connector.hideErrors();
			GameState.mainMenu.stop();
		}
		return false;
	}

	public final void showNoDeviceError() {
		statusLabel.setIndex(1);
		// The toast and the visibility hint only appear when no entry has been added to the list.
		if (deviceList.getChildCount() <= 0) {
			MessageToast.getInstance().show("没有相应的蓝牙设备");
			GameView.getInstance().showMessageFor("请确认房主处于蓝牙可视状态，否则可能搜索不到",
					5000L);
		}
	}

	public final void showConnectFailed() {
		GameView.getInstance().showMessageFor("连接失败，请房主重新创建房间或者换个人当房主试试",
				5000L);
		// The list is unlocked again so another entry can be used after the failure.
		deviceList.setLocked(false);
	}

	public final void showRoomFull() {
		if (GameState.mainMenu != null) {
			Connector.hideErrors();
			GameState.mainMenu.stop();
		}
		GameView.getInstance().showMessage("房间已满，请稍后再试");
		deviceList.setLocked(false);
	}

	public final void showGameStarted() {
		if (GameState.mainMenu != null) {
			Connector.hideErrors();
			GameState.mainMenu.stop();
		}
		GameView.getInstance().showMessage("游戏已经开始，请稍后再试");
		deviceList.setLocked(false);
	}
}
