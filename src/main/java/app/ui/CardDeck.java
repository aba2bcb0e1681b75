package app.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import com.rentenix.manager.BitmapCache;
import com.rentenix.manager.Container;
import com.rentenix.manager.Widget;
import com.rentenix.manager.WidgetContainer;
import com.rentenix.sanguokill.md.R;
import game.card.StageConfig;

/**
 * The 争霸 hub's stage tab (MainMenu.cardDeck): one LabelSprite row per stage the player can
 * fight. Tapping a row selects it and opens its details (CardDetailPanel) under the same tab;
 * MainMenu's start button fights the selected stage.
 */
public final class CardDeck extends ShopPanel {

	/**
	 * The stage rows; selected is the row tapped last, or null.
	 */
	static final class StageSelector extends WidgetContainer {
		final CardDeck deck;
		LabelSprite selected;

		StageSelector(CardDeck deck) {
			super(null);
			this.deck = deck;
		}

		@Override
		protected final void onChildInserted(Widget child, int index) {
			super.onChildInserted(child, index);
			if (selected != null && selected != child) {
				selected.setHighlighted(false);
			}
			selected = (LabelSprite) child;
			selected.setHighlighted(true);
			MainMenu menu = (MainMenu) deck.parent;
			menu.switchPanel(menu.coinTabButton, menu.detailPanel, menu.startButton);
			menu.detailPanel.showCardDetail(selected.item);
		}
	}

	final StageSelector selector;

	public CardDeck(Container parent) {
		super(parent);
		selector = new StageSelector(this);
		addChild(selector);
	}

	public final void addStage(StageConfig stage) {
		LabelSprite row = new LabelSprite(stage);
		selector.addChild(row);
		// A new list starts with nothing selected (MainMenu clears the rows before refilling).
		if (selector.getChildCount() == 1) {
			selector.selected = null;
		}
		setPosition(x, y, true);
	}

	@Override
	public final void draw(Canvas canvas, Paint paint) {
		Bitmap bitmap = BitmapCache.getBitmap(R.drawable.zhanshiyoubianlan);
		if (bitmap != null) {
			canvas.drawBitmap(bitmap, x, y, paint);
		}
		super.draw(canvas, paint);
	}

	/**
	 * Rows run down from 8 px under the top with 2 px between them; a row that would pass the
	 * bottom starts the next column.
	 */
	@Override
	public final void setPosition(int newX, int newY, boolean snap) {
		super.setPosition(newX, newY, snap);
		int left = newX + 8;
		int top = newY + 8;
		int count = selector.getChildCount();
		for (int i = 0; i < count; i++) {
			Widget row = selector.getChild(i);
			if (top + row.height > newY + height - 8 && top > newY + 8) {
				left += row.width + 8;
				top = newY + 8;
			}
			row.moveTo(left, top);
			top += row.height + 2;
		}
	}
}
