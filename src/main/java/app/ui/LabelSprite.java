/*
 * A dropdown entry that pairs a StageConfig with a sprite from the label sheet and draws the stage
 * title centred over it. Highlighting switches both the sprite frame and the text colour.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.rentenix.manager.TextStyle;

import game.card.StageConfig;

////////////////////////////////////////////////////////////////////////////////////////////////////
//下拉列表选择项
////////////////////////////////////////////////////////////////////////////////////////////////////
public final class LabelSprite extends IndexedSprite {
	//选择项对应的地图
	StageConfig item;
	
	//选择项标题
	String label;
	int labelX, labelY;
	/**
	 * One 14-size style is shared by all entries, and it is used both to measure and to draw the
	 * label.
	 */
	private static TextStyle font = TextStyle.forSize(14);
	
	//是否高亮
	boolean highlighted;
	
	//创建LabelSprite
	public LabelSprite(final StageConfig item) {
		super(null, ItemSprites.labelSheet);
		this.item = item;
		
		label = item.title;
		// Subtraction binds before the shift, so this centres the title; for example width 120 and
		// text width 56 give 32.
		labelX = width - font.measureWidth(label) >> 1;
		// The baseline is placed from 7 and the font's ascent, so the text top lines up near 7
		// pixels into the sprite.
		labelY = 7 - (int) font.getAscent();
		
		highlighted = false;
	}
	
	//重载过的绘制方法
	@Override
	public final void draw(final Canvas canvas, final Paint pnt) {
		super.draw(canvas, pnt);
		// Highlighted entries use one fixed colour and all others use a second.
		if (highlighted) {
			pnt.setColor(0xffffe062);
		} else {
			pnt.setColor(0xfff5f5f5);
		}
		pnt.setTextSize(font.getTextSize());
		canvas.drawText(label, super.x + labelX, super.y + labelY, pnt);
	}
	
	//设置是否高亮绘制
	protected final void setHighlighted(final boolean highlighted) {
		this.highlighted = highlighted;
		if (highlighted) {
			// Frame 1 is the highlighted sprite and frame 0 the normal one.
			setIndex(1);
		} else {
			setIndex(0);
		}
	}
}
