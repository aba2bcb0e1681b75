package com.rentenix.manager;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * 可以对齐的文字标签。alignX places each line inside the widget's width and alignY the block of
 * lines inside its height: 0 left or top, 1 right or bottom, 2 centre.
 */
public class TextLabel extends TextWidget {

	public TextLabel(Container parent, String text, int wrapWidth, int color, TextStyle style) {
		super(parent, text, wrapWidth, color, style);
	}

	/**
	 * 创建不折行的白色标签
	 */
	public TextLabel(Container parent, String text, TextStyle style) {
		this(parent, text, -1, -1, style);
	}

	@Override
	public void draw(Canvas g, Paint p) {
		int n = lines == null ? 0 : lines.length;
		int textHeight = n > 0 ? n * style.getTextSize() + (n - 1) * lineGap : 0;
		drawLines(g, p, y + alignOffset(alignY, height - textHeight));
	}

	@Override
	protected int lineX(String line) {
		return x + alignOffset(alignX, width - style.measureWidth(line));
	}

	private static int alignOffset(int align, int room) {
		if (align == 1)
			return room;
		if (align == 2)
			return room >> 1;
		return 0;
	}

	/** 水平对齐方式 */
	public int alignX;
	/** 垂直对齐方式 */
	public int alignY;
}
