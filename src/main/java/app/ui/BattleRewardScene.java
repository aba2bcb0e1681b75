/*
 * Shows a panel on the shuangbeijifenmianban background with a gray caption and two IndexedSprites
 * stacked on the same spot. setEnabled decides which sprite is seen: when enabled, the primary is
 * shown and enabled; when disabled, the secondary is shown instead. moveTo positions the children
 * relative to the panel's top-left corner. Each time the primary is reported through
 * onChildInserted, its frame toggles between 0 and 1.
 */
package app.ui;
import com.rentenix.sanguokill.md.R;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.rentenix.manager.BitmapCache;
import com.rentenix.manager.Container;
import com.rentenix.manager.TextStyle;
import com.rentenix.manager.TextWidget;
import com.rentenix.manager.Widget;
import com.rentenix.manager.WidgetContainer;

public final class BattleRewardScene extends WidgetContainer {
	TextWidget titleLabel;
	IndexedSprite primaryButton;
	IndexedSprite secondaryButton;

	public BattleRewardScene(Container parent) {
		super(parent);
		// The panel size comes from this bitmap, when it is loaded.
		Bitmap bitmap = BitmapCache.getBitmap(R.drawable.shuangbeijifenmianban);
		if (bitmap != null) {
			width = bitmap.getWidth();
			height = bitmap.getHeight();
		}
		titleLabel = new TextWidget(null, "与人联机输赢战功翻倍", -1, Color.GRAY, TextStyle.forSize(11));
		titleLabel.setEnabled(false);
		addChild(titleLabel);
		primaryButton = new IndexedSprite(null, ItemSprites.toggleSprite);
		// Both sprites start on frame 1.
		primaryButton.setIndex(1);
		primaryButton.setEnabled(false);
		addChild(primaryButton);
		secondaryButton = new IndexedSprite(null, ItemSprites.spriteF);
		secondaryButton.setIndex(1);
		secondaryButton.setEnabled(false);
		addChild(secondaryButton);
	}

	@Override
	public void draw(Canvas canvas, Paint paint) {
		final Bitmap bitmap = BitmapCache.getBitmap(R.drawable.shuangbeijifenmianban);
		if (bitmap != null)
			canvas.drawBitmap(bitmap, x, y, paint);
		super.draw(canvas, paint);
	}

	@Override
	public void moveTo( int newX, int newY ) {
		super.moveTo(newX, newY);
		// Centres the caption and the primary within the panel width, 28 and 47 pixels below the
		// top. A 200-wide panel with an 80-wide caption puts the caption at newX + 60.
		titleLabel.moveTo((width - titleLabel.width >> 1) + newX, newY + 28);
		primaryButton.moveTo((width - primaryButton.width >> 1) + newX, newY + 47);
		// Must run after the primary has moved, because it copies the primary's new position so
		// the two sprites overlap.
		secondaryButton.moveTo(primaryButton.x, primaryButton.y);
	}

	@Override
	protected void onChildInserted( Widget child, int dupCount ) {
		super.onChildInserted(child, dupCount);
		if (child == primaryButton) {
			int index = primaryButton.getIndex();
			// (index + 1) % 2 maps 1 to 0 and 0 to 1.
			primaryButton.setIndex((index + 1) % 2);
		}
	}
	
	@Override
	public void setEnabled( boolean enabled ) {
		super.setEnabled(enabled);
		if (enabled) {
			primaryButton.setVisible(true);
			primaryButton.setEnabled(true);
			secondaryButton.setVisible(false);
		} else {
			primaryButton.setVisible(false);
			primaryButton.setEnabled(false);
			secondaryButton.setVisible(true);
		}
	}

}
