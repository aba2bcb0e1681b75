/*
 * Keeps one Paint-backed text style per pixel size and holds shared layout sizes. The static block
 * raises those sizes when the design height is at least 400. GameView must therefore have set its
 * design size before this class first loads.
 */
package com.rentenix.manager;

import android.graphics.Paint;

import java.util.HashMap;

public final class TextStyle {

	public static int lineHeight = 30;
	public static int buttonWidth = 50;
	public static int gapSize = 30;
	public static int smallTextSize = 16;
	private static final HashMap cache = new HashMap();
	private int textSize;
	private Paint paint;
	
	static {
		if (GameView.getDesignHeight() >= 400) {
			lineHeight = 40;
			smallTextSize = 30;
			gapSize = 40;
			buttonWidth = 60;
		}
	}

	private TextStyle(int textSize) {
		this.textSize = textSize;
		paint = new Paint();
		paint.setTextSize(this.textSize);
	}

	/**
	 * Zero or negative sizes throw. Repeated calls with 16 return the same object, so all callers
	 * share its paint.
	 */
	public static final TextStyle forSize(int size) {
		if (size <= 0)
			throw new IllegalArgumentException("size: " + size + " must > 0");
		Integer key = Integer.valueOf(size);
		TextStyle ts = (TextStyle) cache.get(key);
		if (ts == null) {
			ts = new TextStyle(size);
			cache.put(key, ts);
		}

		return ts;
	}

	public final int getTextSize() {
		return textSize;
	}

	/**
	 * Null text measures 0, and the width is truncated toward zero.
	 */
	public final int measureWidth(String text) {
		return text == null ? 0 : (int) paint.measureText(text);
	}

	public final float getAscent() {
		return paint.ascent();
	}

}
