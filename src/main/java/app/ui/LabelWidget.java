/*
 * Fixed 51x74 tile that draws an item sprite, then optionally a pulsing tinted overlay and a white
 * caption in a darkened box at its bottom-right corner; it dims its whole area when disabled.
 * setLabelText precomputes the caption box, so draw only adds the widget's position.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import com.rentenix.manager.GameView;
import com.rentenix.manager.TextStyle;
import com.rentenix.manager.Widget;

public final class LabelWidget extends Widget {
	public LabelWidget(int spriteId, int spriteIndex) {
		super(null);

		width = 51;
		height = 74;
		this.spriteId = spriteId;
		this.mode = spriteIndex;

		pulsing = false;
		red = 0xff;
		green = 0xff;
		blue = 0x00;
		alpha7 = 0x00;
		alphaRising = true;
	}

	@Override
	public final void draw(Canvas canvas, Paint paint) {
		// Modes 0 and 1 make the same sprite call, mode 2 draws the slot form, and any other value
		// draws no sprite.
		switch (mode) {
		case 0:
		case 1:
			ItemSprites.drawItem(spriteId, this.x, this.y, canvas, paint);
			break;
		case 2:
			ItemSprites.drawItemSlot(spriteId, this.x, this.y, canvas, paint,
					true);
			break;
		default:
			break;
		}

		if (enabled) {
			// Same pulse as CardItem2: alpha moves 10 per draw between 63 and 128.
			if (pulsing) {
				if (alphaRising) {
					alpha7 += 10;
					if (alpha7 > 128) {
						alpha7 = 128;
						alphaRising = false;
					}
				} else {
					alpha7 -= 10;
					if (alpha7 < 63) {
						alpha7 = 63;
						alphaRising = true;
					}
				}
				paint.setARGB(alpha7, red, green, blue);
				canvas.drawRect(x, y, right, bottom, paint);
			}

			// A null caption skips both the box and the text.
			if (labelText != null) {
				GameView.drawDimRect(canvas, this.x
						+ textLeft, this.y + textTop, this.x
						+ textRight, this.y + textBottom);

				paint.setColor(0xffffffff);
				paint.setTextSize(labelFont.getTextSize());
				canvas.drawText(labelText, this.x + textX, this.y
						+ textY, paint);
			}
		} else {
			GameView.drawDimRect(canvas, this.x, this.y, this.right,
					this.bottom);
		}
	}

	// 设置标签文字
	public final void setLabelText(final String s) {
		this.labelText = s;

		// Offsets are relative to the widget, so the caption follows moveTo. They use the current
		// width and height, so call this again after a size change. With 20-pixel-wide text and a
		// text size of 12, the box spans x 29 to 51 and y 61 to 74.
		textLeft = width - labelFont.measureWidth(s) - 2;
		textRight = width;
		textTop = height - (labelFont.getTextSize() + 1);
		textBottom = height;

		textX = textLeft + 1;
		textY = textTop - (int) labelFont.getAscent();
	}

	public int red;
	public int green;
	public int blue;
	public int alpha7;

	boolean pulsing;
	boolean alphaRising;

	int spriteId;
	int mode;

	String labelText;
	int textLeft;
	int textRight;
	int textTop;
	int textBottom;
	int textX;
	int textY;

	private static final TextStyle labelFont = TextStyle.forSize(12);
}
