/*
 * A sprite header that draws a centred title over its frame and keeps a list of child widgets plus
 * an integer limit given at construction. The title is drawn in light grey, or in another colour
 * when highlighted is set.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.rentenix.manager.Container;
import com.rentenix.manager.SpriteSheet;
import com.rentenix.manager.TextStyle;
import com.rentenix.manager.Widget;

import java.util.ArrayList;

public final class SectionHeader extends IndexedSprite
{

	public SectionHeader(Container container, String s, SpriteSheet spritesheet, int i)
	{
		super(container, spritesheet);
		font = TextStyle.forSize(17);
		limit = -1;
		title = s;
		limit = i;
		items = new ArrayList();
		highlighted = false;
	}

	public final int getLimit()
	{
		return limit;
	}

	public final Widget getItem(int i)
	{
		// Throws for an index outside 0 to getItemCount() - 1. The cast relies on addItem
		// accepting only widgets.
		return (Widget) items.get(i);
	}

	@Override
	public final void draw(Canvas canvas, Paint paint)
	{
		super.draw(canvas, paint);
		paint.setTextSize(font.getTextSize());
		if(!highlighted)
			paint.setColor(-2960686);
		else
			paint.setColor(-13023);
		paint.setTextSize(font.getTextSize());
		// Centring treats each character as one text size wide: width 200 and a 4-character title
		// at size 17 give textX = x + 66.
		textX = x + (width - title.length() * font.getTextSize()) / 2;
		android.graphics.Paint.FontMetrics fontmetrics = paint.getFontMetrics();
		float f = fontmetrics.bottom - fontmetrics.top;
		// baseline that centres the text vertically
		float f1 = (float)height - ((float)height - f) / 2.0F - fontmetrics.bottom;
		canvas.drawText(title, textX, f1 + (float)y, paint);
	}

	public final void addItem(Widget widget)
	{
		items.add(widget);
	}

	public final int getItemCount()
	{
		return items.size();
	}

	protected String title;
	protected ArrayList items;
	protected int textX;
	protected boolean highlighted;
	private int limit;
	TextStyle font;

	/** setIndex: CardCollectionScreen picks the header's frame under this name. */
	public final void setLimit(int i) { setIndex(i); }
}
