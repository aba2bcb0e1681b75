/*
 * A modal dialog that holds a tile board, plus a toggle list and a backdrop label that are each
 * the design width minus 10 wide. bind and reset both hide the list and backdrop, leaving only the
 * board visible. Showing or hiding the dialog also shows or hides the pulse icon in
 * GameState.popupAd.
 */
package app.ui;

import android.graphics.Rect;

import app.slots.Settings;
import com.rentenix.manager.Container;
import com.rentenix.manager.GameView;
import app.game.GameState;

public final class SettingsPanel extends ModalDialog {

	public SettingsPanel(Container container, Rect rect) {
		super(container, rect);
		int i = GameView.getDesignWidth();

		buttonRow = new TileBoard(this);
		addChild(buttonRow);

		toggleList = new DialogPanel();
		toggleList.setWidth(i - 10);
		addChild(toggleList);

		background = new PanelBackdrop(this, i - 10, container);
		addChild(background);
	}

	public final void bind(Settings settings) {
		buttonRow.setLevel(settings);
		toggleList.setVisible(false);
		background.setVisible(false);
	}

	public final void reset() {
		buttonRow.reset();
		toggleList.setVisible(false);
		background.setVisible(false);
	}

	@Override
	public final void show() {
		super.show();
		GameState.popupAd.pulseIcon.setVisible(true);
	}

	@Override
	public final void hide() {
		super.hide();
		GameState.popupAd.pulseIcon.setVisible(false);
	}

	TileBoard buttonRow;
	DialogPanel toggleList;
	TitledLabel background;
}
