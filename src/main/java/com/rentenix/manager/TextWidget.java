package com.rentenix.manager;

import android.graphics.Canvas;
import android.graphics.Paint;

import app.util.GameUtils;

/**
 * 显示一段文字的组件。The text is cut into lines, wrapped at wrapWidth when that is positive,
 * otherwise only at '\n'; the widget takes the size of the widest line and of all lines.
 */
public class TextWidget extends Widget {

	/**
	 * 创建TextWidget对象
	 * 
	 * @param parent
	 *            所在容器，可以为null
	 * @param text
	 *            文字，可以为null
	 * @param wrapWidth
	 *            折行宽度，-1表示不折行
	 * @param color
	 *            文字颜色
	 * @param style
	 *            文本样式
	 */
	public TextWidget(Container parent, String text, int wrapWidth, int color, TextStyle style) {
		super(parent);
		this.wrapWidth = wrapWidth;
		this.color = color;
		this.style = style;
		// The same pitch as TitledLabel: for size 12 the gap is 11/5 + 1 = 3 px.
		this.lineGap = (style.getTextSize() - 1) / 5 + 1;
		setText(text);
	}

	/**
	 * 设置文字，并重新计算大小
	 * 
	 * @param text
	 *            文字，null表示没有文字
	 */
	public void setText(String text) {
		if (text == null)
			lines = null;
		else if (wrapWidth > 0)
			lines = GameUtils.wrapTextByLines(text, wrapWidth, style);
		else
			lines = text.split("\n");
		int n = lines == null ? 0 : lines.length;
		int w = 0;
		for (int i = 0; i < n; i++) {
			int lw = style.measureWidth(lines[i]);
			if (lw > w)
				w = lw;
		}
		setSize(w, n > 0 ? n * style.getTextSize() + (n - 1) * lineGap : 0);
		// setSize leaves right and bottom alone, so they follow the new size here.
		right = x + width;
		bottom = y + height;
	}

	@Override
	public void draw(Canvas g, Paint p) {
		drawLines(g, p, this.y);
	}

	/**
	 * 从top开始逐行绘制文字
	 */
	protected final void drawLines(Canvas g, Paint p, int top) {
		String[] lines = this.lines;
		int n = lines == null ? 0 : lines.length;
		if (n > 0) {
			// top is the top edge. Subtracting the ascent, which is negative, gives the first
			// baseline.
			int y = top - (int) (style.getAscent());
			int gap = style.getTextSize();
			p.setColor(this.color);
			// The Container set the widget's alpha on the paint; setColor replaced it.
			if (alpha < 255)
				p.setAlpha(alpha);
			p.setTextSize(gap);
			p.setTextAlign(Paint.Align.LEFT);
			for (int i = 0; i < n; i++) {
				g.drawText(lines[i], lineX(lines[i]), y, p);
				y += lineGap + gap;
			}
		}
	}

	/**
	 * 返回一行文字的起点横坐标，子类可以重写此函数实现对齐
	 */
	protected int lineX(String line) {
		return x;
	}

	/** 折行宽度，不大于0时不折行 */
	protected int wrapWidth;
	/** 当前显示的各行文字 */
	protected String[] lines;
	/** 文本样式 */
	protected TextStyle style;
	/** 文字颜色 */
	protected int color;
	/** 行间距 */
	protected int lineGap;
}
