/*
 * Card tile for the card at GameState.generals[kind]. Kind 0 cards use the accessory sprite and
 * all others the armor sprite, with an optional text box. An enabled, flashing tile gets a pulsing
 * tinted rectangle on top, and a disabled tile is dimmed.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import app.game.GameState;
import com.rentenix.manager.Container;
import com.rentenix.manager.GameView;
import game.card.BaseCard2;
import game.card.JixianCard;
import game.card.TacticCard;

public final class CardItem extends Tooltip {
	
	BaseCard2 card;
	
	public CardItem(Container parent, int kind) {
		super(parent, kind);
		this.card = GameState.generals[kind];
		// Tiles start without a text box.
		this.hasText = false;
	}
	
	@Override
	public final void draw(Canvas canvas, Paint paint) {
		if (card.kind == 0) {
			ItemSprites.drawAccessory((JixianCard)card, x, y, canvas, paint);
		}
		else {
			ItemSprites.drawArmor((TacticCard)card, x, y, canvas, paint);
		}
		if (hasText) {
			drawTextBox(canvas, paint);
		}
		if (enabled) {
			if (flashing) {
				// Alpha moves by 10 per frame between 63 and 128. For example, 123 rises to 133,
				// is clamped to 128 and then starts falling.
				if (alphaRising) {
					alpha5 += 10;
					if (alpha5 > 128) {
						alpha5 = 128;
						alphaRising = false;
					}
				}
				else {
					alpha5 -= 10;
					if (alpha5 < 63) {
						alpha5 = 63;
						alphaRising = true;
					}
				}
				paint.setARGB(alpha5, red, green, blue);
    			canvas.drawRect(x, y, right, bottom, paint);
			}
		}
		else {
			GameView.drawDimRect(canvas, x, y, right, bottom);
		}
	}
	
}
