/*
 * Draws one general's card tile, overlays an extra icon when it is disabled and showBack is set,
 * and pulses a tinted rectangle over it while selected.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import com.rentenix.manager.Widget;
import game.card.General;

public class CardItem2 extends Widget {
	public CardItem2(General general) {
		this(general, true);
	}

	public CardItem2(General card, boolean drawBack) {
		super(null);

		width = 71;
		height = 47;
		this.cardData = card;
		this.showBack = drawBack;
		this.selected5 = false;

		red = 0xff;
		green = 0xff;
		blue = 0x00;
		alpha8 = 0x00;
		alphaRising = true;
	}

	@Override
	public void draw(Canvas canvas, Paint paint) {
		if (cardData != null) {
			ItemSprites.drawItemPlain(cardData.generalId, x, y, canvas, paint);
		}
		if (!enabled) {
			if (this.showBack) {
				ItemSprites.drawCachedSkillIcon(cardData.generalId, x, y,
						canvas, paint);
			}
		} else if (selected5) {
			// Alpha steps by 10 per draw between 63 and 128: from 0 it climbs 10, 20 and so on to
			// 130, clamps to 128, then falls 118 down to 58, clamps to 63 and rises again.
			if (alphaRising) {
				alpha8 += 10;
				if (alpha8 > 128) {
					alpha8 = 128;
					alphaRising = false;
				}
			} else {
				alpha8 -= 10;
				if (alpha8 < 63) {
					alpha8 = 63;
					alphaRising = true;
				}
			}
			paint.setARGB(alpha8, red, green, blue);
			canvas.drawRect(x, y, right, bottom, paint);
			// Restores full alpha so the translucent tint does not carry over into later drawing
			// with the shared paint.
			paint.setAlpha(0xff);
		}
	}

	// 标志:是否选中
	protected boolean selected5;

	// 牌对应的数据
	protected General cardData;

	// 禁用时是否叠加绘制图标
	protected boolean showBack;

	// 亮点闪烁的配置
	public int red;
	public int green;
	public int blue;
	/**
	 * Current tint alpha; it starts at 0, so the first pulse fades in from transparent.
	 */
	public int alpha8;
	boolean alphaRising;
}
