/*
 * Builds a translucent panel that lists the cards in a battle unit's four equipment slots, with
 * one wrapped text label per filled slot. setInfo rebuilds the labels and computes the panel
 * height. moveTo stacks the labels vertically, so it has to run after setInfo before new labels
 * are placed. draw paints the dark backdrop and then the labels over it.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

import game.card.AttackHorse;
import game.card.Card;
import game.card.DefenceHorse;
import game.card.ShieldCard;
import game.card.Weapon;
import app.slots.BattleUnit;
import com.rentenix.manager.GameView;
import com.rentenix.manager.Widget;
import com.rentenix.manager.WidgetContainer;

public final class DetailPanel extends WidgetContainer
{

	public DetailPanel()
	{
		super(null);
		// Two thirds of the design width. Each label gets this width minus 4, which leaves 2
		// pixels on each side.
		width = GameView.getDesignWidth() * 2 / 3;
	}

	private static String formatName(Card card)
	{
		return card.name + "(" + Card.SUITS[card.suit]
				+ Card.RANKS[card.rank] + ")";
	}

	@Override
	public final void draw(Canvas canvas, Paint paint)
	{
		paint.setARGB(90, 0, 0, 0);
		canvas.drawRect(x, y, right, bottom, paint);
		super.draw(canvas, paint);
	}

	public final void setInfo(BattleUnit battleunit)
	{
		clear();
		// Height is 8 plus (4 + label height) for each filled slot, so labels of 20 and 30 give
		// 66. If every slot is empty it stays 8.
		height = 8;
		Weapon weapon = battleunit.slotF;
		if(weapon != null)
		{
			WrappedTextLabel wrappedtextlabel = new WrappedTextLabel(
					width - 4);
			wrappedtextlabel.wrapText(formatName(weapon), weapon.description);
			height += 4 + wrappedtextlabel.height;
			addChild(wrappedtextlabel);
		}
		ShieldCard shieldcard = battleunit.slotE;
		if(shieldcard != null)
		{
			WrappedTextLabel wrappedtextlabel1 = new WrappedTextLabel(
					width - 4);
			wrappedtextlabel1.wrapText(formatName(shieldcard), shieldcard.description);
			height += 4 + wrappedtextlabel1.height;
			addChild(wrappedtextlabel1);
		}
		DefenceHorse defencehorse = battleunit.slotD;
		if(defencehorse != null)
		{
			WrappedTextLabel wrappedtextlabel2 = new WrappedTextLabel(
					width - 4);
			wrappedtextlabel2.wrapText(formatName(defencehorse), defencehorse.description);
			height += 4 + wrappedtextlabel2.height;
			addChild(wrappedtextlabel2);
		}
		AttackHorse attackhorse = battleunit.slotC;
		if(attackhorse != null)
		{
			WrappedTextLabel wrappedtextlabel3 = new WrappedTextLabel(
					width - 4);
			wrappedtextlabel3.wrapText(formatName(attackhorse), attackhorse.description);
			height += 4 + wrappedtextlabel3.height;
			addChild(wrappedtextlabel3);
		}
	}

	@Override
	public final void moveTo(int i, int j)
	{
		super.moveTo(i, j);
		// Labels start 2 to the right of and 4 below the panel corner and are spaced 4 apart,
		// matching the padding counted in setInfo.
		int k = i + 2;
		int l = getChildCount();
		int i1 = j + 4;
		for(int j1 = 0; j1 < l; j1++)
		{
			Widget widget = getChild(j1);
			widget.moveTo(k, i1);
			i1 += 4 + widget.height;
		}
	}
}
