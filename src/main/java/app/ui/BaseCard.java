/*
 * Draws a card for one entry of GameState.tactics: its item sprite, a vertical column of filled
 * and empty pip bitmaps, a kingdom frame, and, when highlighted, a pulsing tinted rectangle.
 * moveTo places the pip column at the widget's top-left, with the sprite and label to its right.
 * Those positions stay zero until moveTo runs. setCounts changes how many of the pips are filled
 * on the next draw.
 */
package app.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import app.game.GameState;
import com.rentenix.manager.BitmapCache;
import com.rentenix.sanguokill.md.R;
import com.rentenix.manager.Widget;
import game.card.General;

public abstract class BaseCard extends Widget {
    /**
     * Pips below this index use the filled bitmap; the rest, up to totalCount, use the empty one.
     */
    protected int filledCount;
    protected int totalCount;
    protected General data;
    protected int iconX;
    protected int iconY;
    protected int labelX;
    protected int labelY;
    protected int originX;
    protected int originY;
    protected boolean highlighted;
    public int redChannel;
    public int greenChannel;
    public int blueChannel;
    public int pulseAlpha;
    boolean pulseRising;

    public BaseCard(final int dataIndex, final int filledCount, final int totalCount) {
        super(null);
        this.width = 81;
        this.height = 47;
        this.data = GameState.tactics[dataIndex];
        this.filledCount = filledCount;
        this.totalCount = totalCount;
        this.highlighted = false;
        this.redChannel = 255;
        this.greenChannel = 255;
        this.blueChannel = 0;
        this.pulseAlpha = 0;
        this.pulseRising = true;
    }

    @Override
	public void draw(final Canvas canvas, final Paint paint) {
        if (this.data != null) {
            ItemSprites.drawItemPlain(this.data.generalId, this.originX, this.originY, canvas, paint);
        }

        final int left = this.originX;
        final int top = this.originY;
        final int right = left + 71;
        final int bottom = top + 47;

        // A disabled card shows only the cached skill icon, with no pips, kingdom frame or
        // highlight.
        if (!this.enabled) {
            ItemSprites.drawCachedSkillIcon(this.data.generalId, this.originX, this.originY, canvas, paint);
        }
        else {
            int yOffset = this.iconY;
            Bitmap bitmap = BitmapCache.getBitmap(R.drawable.xuege);
            int i;
            // Pips stack downward 9 pixels apart, and the shared index i carries over between the
            // loops. With filledCount 2 and totalCount 5 the column is 2 filled then 3 empty; if
            // filledCount exceeds totalCount, no empty pips are drawn.
            for (i = 0; i < this.filledCount; ++i) {
                canvas.drawBitmap(bitmap, this.iconX, yOffset, paint);
                yOffset += 9;
            }
            bitmap = BitmapCache.getBitmap(R.drawable.kongxue);
            for (; i < this.totalCount; ++i) {
                canvas.drawBitmap(bitmap, this.iconX, yOffset, paint);
                yOffset += 9;
            }
            ItemSprites.kingdomSprite.drawFrame(this.data.kingdom, this.labelX, this.labelY, canvas, paint);

            if (this.highlighted) {
				// Each draw moves the alpha by 10 and clamps it between 63 and 128, flipping
				// direction at each bound. From 0 it runs 10, 20 … 120, 128, then 118 … 68, 63,
				// 73.
				if (this.pulseRising) {
					this.pulseAlpha += 10;
					if (this.pulseAlpha > 128) {
						this.pulseAlpha = 128;
						this.pulseRising = false;
					}
				} else {
					this.pulseAlpha -= 10;
					if (this.pulseAlpha < 63) {
						this.pulseAlpha = 63;
						this.pulseRising = true;
					}
				}
				paint.setARGB(this.pulseAlpha, this.redChannel, this.greenChannel, this.blueChannel);
				// The overlay is 71 by 47, anchored at the sprite origin rather than at the
				// widget's x and y.
				canvas.drawRect(left, top, right, bottom, paint);
			}
        }
    }

    @Override
	public void moveTo(final int x, final int y) {
        super.moveTo(x, y);

        this.iconX = this.x + 1;
        this.iconY = this.y + 1;

        final Bitmap bmp = BitmapCache.getBitmap(R.drawable.xuege);
        // The sprite starts 2 pixels right of the pip column; if the pip bitmap is not loaded,
        // originX keeps its previous value.
        if (bmp != null) {
            this.originX = this.iconX + bmp.getWidth() + 2;
        }
        this.originY = this.y + 1;

        this.labelX = this.originX - 2;
        this.labelY = this.originY - 7;
    }

    public final void setCounts(final int newFilledCount, final int newTotalCount) {
        this.filledCount = newFilledCount;
        this.totalCount = newTotalCount;
    }
}
