/*
 * A tab-style menu entry that sizes itself around its label, paints a filled background under that
 * label, and repaints with highlight colours when selected. Calling rebuild empties the scroll
 * panel it was given and refills it with content chosen by the section header's limit (the outer
 * switch) and this item's index (the inner switch). Content is drawn from the static arrays in
 * GameState and from CardCollectionScreen.instance, so both must be ready before rebuild runs.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import app.game.GameState;
import com.rentenix.manager.Container;
import com.rentenix.manager.TextStyle;
import com.rentenix.manager.TextWidget;
import com.rentenix.manager.Widget;
import game.card.BaseCard2;
import game.card.Card;
import game.card.General;
import game.card.JixianCard;
import game.card.TacticCard;

public final class MenuItem extends Widget
{
	/**
	 * Only getLimit is read from this header, and it picks which content group rebuild shows.
	 */
	private SectionHeader state = null;
	private int index = -1;

	/**
	 * Width to use when this widget is aligning its preferred size. The actual
	 * width is this, or the width of the label, whichever is greater.
	 */
	protected int minWidth;

	/**
	 * Set when the menu item is currently selected.
	 */
	protected boolean selected3;

	/**
	 * The text colour of this widget.
	 */
	protected int textColor;

	/**
	 * The background colour to paint under this widget.
	 */
	protected int backColor;

	/**
	 * The text style used to paint the label text.
	 */
	protected TextStyle textStyle;

	/**
	 * Label text for this item.
	 */
	protected String label;

	/**
	 * Offset (relative to widget) of the label.
	 */
	protected int textX, textY;
	/**
	 * The panel that rebuild clears and refills; this item only adds children to it.
	 */
	protected ScrollPanel2 list;
	
	public MenuItem(Container container, SectionHeader sh, int _index, ScrollPanel2 list2, String label, TextStyle textStyle)
	{
		super(container);
		this.state = sh;
		this.index = _index;
		this.list = list2;
		minWidth = 80;
		textColor = 0xFFE0DFE0;
		backColor = 0xFF232323;
		this.textStyle = textStyle;
		selected3 = false;

		this.label = label;

		// The width is the larger of minWidth and the label width, and the height is the text size
		// plus 10 pixels above and below.
		int tw = textStyle.measureWidth(label);
		int th = textStyle.getTextSize();
		if (tw < minWidth)
			this.width = minWidth;
		else
			this.width = tw;
		height = th + 10 * 2;

		// Centres the label. For example, a 50-pixel label with text size 16 gives width 80,
		// height 36, textX (80-50)>>1 = 15, and (36-16)>>1 = 10 before the ascent shifts it to the
		// baseline that drawText uses.
		textX = (width - tw) >> 1;
		textY = ((height - th) >> 1) - (int) textStyle.getAscent();
	}
	
	/**
	 * Adds one EntryListPanel for each General in GameState.tactics whose kingdom equals the
	 * argument, in array order; if nothing matches, nothing is added.
	 */
	private void addTilesOfType(byte kingdom) {
		int len = GameState.tactics.length;
		for(int i = 0; i < len; i++){
			General g = GameState.tactics[i];
			if(g.kingdom == kingdom) {
				EntryListPanel ep = new EntryListPanel();
				ep.reset();
				ep.setEntries(g);
				ep.setVisible(true);
				list.addChild(ep);
			}
		}
	}
	/**
	 * Each value indexes GameState.cards, so an index outside that array throws; an empty array
	 * adds nothing.
	 */
	private void addSprites(int[] sprites) {
		if(sprites.length > 0) {
			for(int i = 0; i < sprites.length; i++){
				Card c = GameState.cards[sprites[i]];
				WrappedText wt = new WrappedText(300, CardCollectionScreen.instance);
				wt.setText(sprites[i], 0, c.name, c.description);
				list.addChild(wt);
			}
		}
		
	}
	/**
	 * The list is cleared and its scroll reset first, so children and offset from the previous tab
	 * do not carry over; an unmatched limit or index leaves the list empty but still laid out.
	 */
	public void rebuild(){
		list.clear();
		list.resetScroll();
		//Rebuild the list based on the type/entry selected.
		switch(state.getLimit()) {
		case 0:
			//General Cards
			switch (index){
			case 0:
				// In this group the index maps one-to-one onto kingdom values 0 to 4.
				addTilesOfType((byte) 0);
				break;
			case 1:
				addTilesOfType((byte) 1);
				break;
			case 2:
				addTilesOfType((byte) 2);
				break;
			case 3:
				addTilesOfType((byte) 3);
				break;
			case 4:
				addTilesOfType((byte) 4);
				break;
			}
			break;
		case 1:
			switch (index){
			case 0:
				addSprites(new int[]{});
				break;
			case 1:
				addSprites(new int[]{});
				break;
			case 2:
				addSprites(new int[]{});
				break;
			case 3:
				// Index 3 is the only entry in this group that lists any cards.
				addSprites(new int[]{
					0,1,2
				});
				break;
			case 4:
				addSprites(new int[]{});
				break;
			case 5:
				addSprites(new int[]{});
				break;
			}
			break;
		case 2:
			TextStyle ts = TextStyle.forSize(14);
			switch (index){
			case 0:
				TextWidget tw = new TextWidget(CardCollectionScreen.instance, "", 299, 0xFFE0DFE0, ts);
				list.addChild(tw);
				tw = new TextWidget(CardCollectionScreen.instance, "", 299, 0xFFE0DFE0, ts);
				list.addChild(tw);
				break;
			case 1:
				tw = new TextWidget(CardCollectionScreen.instance, "", 299, 0xFFE0DFE0, ts);
				list.addChild(tw);
				break;
			case 2:
				tw = new TextWidget(CardCollectionScreen.instance, "", 299, 0xFFE0DFE0, ts);
				list.addChild(tw);
				break;
			}
			break;
		case 3:
			//Jixian
			switch (index){
			case 0:
				// Builds a fresh JixianCard for each id from 0 to 7 and passes mode 1 to setText.
				int[] ids = new int[]{
						0,1,2,3,4,5,6,7
				};
				if(ids.length > 0) {
					for(int i = 0; i < ids.length; i++){
						JixianCard jc = new JixianCard(ids[i]);
						WrappedText wt = new WrappedText(300, CardCollectionScreen.instance);
						wt.setText(ids[i], 1, jc.cardName, jc.description);
						list.addChild(wt);
					}
				}
				break;
			case 1: //tactics
				// Non-persistent tactics first, then the persistent ones.
				for(int i = 0; i < GameState.generals.length; i++){
					BaseCard2 bc = GameState.generals[i];
					if(bc.kind == 1) {
						TacticCard tile = (TacticCard)bc;
						if(tile.persistent) {continue;}
						WrappedText wt = new WrappedText(310, CardCollectionScreen.instance);
						wt.setText(i - 8, 2, tile.cardName, tile.description);
						this.list.addChild(wt);
					}
				}
				
				// Second pass, which keeps only the persistent tactics.
				for(int i = 0; i < GameState.generals.length; i++){
					BaseCard2 bc = GameState.generals[i];
					if(bc.kind == 1) {
						TacticCard tile = (TacticCard)bc;
						if(!tile.persistent) {continue;}
						WrappedText wt = new WrappedText(310, CardCollectionScreen.instance);
						wt.setText(i - 8, 2, tile.cardName, tile.description);
						this.list.addChild(wt);
					}
				}
				
				break;
			}
			break;
		case 4:
			ts = TextStyle.forSize(14);
			switch (index){
			case 0:
				TextWidget tw = new TextWidget(CardCollectionScreen.instance, "", 299, 0xFFE0DFE0, ts);
				list.addChild(tw);
				break;
			case 1:
				tw = new TextWidget(CardCollectionScreen.instance, "", 299, 0xFFE0DFE0, ts);
				list.addChild(tw);
				break;
			}
			break;
		case 5:
			ts = TextStyle.forSize(14);
			switch (index){
			case 0:
				TextWidget tw = new TextWidget(CardCollectionScreen.instance, "", 299, 0xFFE0DFE0, ts);
				list.addChild(tw);
				break;
			case 1:
				tw = new TextWidget(CardCollectionScreen.instance, "", 299, 0xFFE0DFE0, ts);
				list.addChild(tw);
				break;
			case 2:
				tw = new TextWidget(CardCollectionScreen.instance, "", 299, 0xFFE0DFE0, ts);
				list.addChild(tw);
				break;
			case 3:
				// Shows the title returned by GameState.getAppTitle.
				tw = new TextWidget(CardCollectionScreen.instance, "" + GameState.getAppTitle() + "", 299, 0xFFE0DFE0, ts);
				list.addChild(tw);
				break;
			case 4:
				tw = new TextWidget(CardCollectionScreen.instance, "", 299, 0xFFE0DFE0, ts);
				list.addChild(tw);
				break;
			}
			break;
		}
		// Runs once, after every child has been added, so positions cover the whole new list.
		list.layoutItems();
	}
	@Override
	public void draw(Canvas canvas, Paint paint)
	{
		// Fills the whole widget bounds before drawing the text; left alignment is used because
		// textX already centres the label.
		paint.setColor(backColor);
		canvas.drawRect(x, y, right, bottom, paint);
		paint.setColor(textColor);
		paint.setTextSize(textStyle.getTextSize());
		paint.setTextAlign(Paint.Align.LEFT);
		canvas.drawText(label, x + textX, y + textY, paint);
	}

	/**
	 * Set selected status for this tab.
	 * 
	 * @param selected
	 *            Whether this item is now the selected tab.
	 */
	public void setSelected2(boolean selected)
	{
		// Only the two colour fields change here, and draw uses them the next time it runs.
		selected3 = selected;
		if (selected3)
		{
			textColor = 0xFFFFCF00;
			backColor = 0xFF3C280B;
		}
		else
		{
			textColor = 0xFFE0DFE0;
			backColor = 0xFF232323;
		}
	}

}
