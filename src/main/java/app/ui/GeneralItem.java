package app.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import com.rentenix.manager.TextStyle;
import game.card.General;

/**
 * One general in the shop's generals grid (GeneralPanel): the 71 x 47 card of CardItem2, pulsing
 * while picked, with its price written under it (the grid leaves 16 px below each row).
 */
public final class GeneralItem extends CardItem2 {
	private static final TextStyle labelStyle = TextStyle.forSize(12);

	// the general this card sells
	public final General general;

	// toggled by ShopScreen2.selectGeneral; the card pulses while it is set
	public boolean picked;

	// price text, or null for none (a general already owned or just bought)
	private String label;

	public GeneralItem(General general) {
		super(general);
		this.general = general;
	}

	public final void setLabel(String label) {
		this.label = label;
	}

	@Override
	public final void draw(Canvas canvas, Paint paint) {
		selected5 = picked;
		super.draw(canvas, paint);
		if (label != null) {
			paint.setColor(0xffffea00);
			paint.setTextSize(labelStyle.getTextSize());
			paint.setTextAlign(Paint.Align.LEFT);
			int w = labelStyle.measureWidth(label);
			// Centred under the card; subtracting the (negative) ascent puts the text's top 2 px
			// below the card.
			canvas.drawText(label, x + ((width - w) >> 1), bottom + 2 - labelStyle.getAscent(), paint);
		}
	}
}
