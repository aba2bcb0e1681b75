/*
 * Cuts one image into a grid of equal frames, stored as source rectangles, and draws a chosen
 * frame unscaled at a given position. Sheets built from a resource ID keep no bitmap and fetch it
 * from BitmapCache on each draw, while a sheet built from a Bitmap holds that bitmap. cols and
 * rows hold one frame's width and height in pixels, and current is a frame cursor advanced by
 * nextFrame.
 */
package com.rentenix.manager;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.io.IOException;

/**
 * 一个动画会从一张完整的图片上顺序裁剪生成的精灵
 * 
 */
public final class SpriteSheet {

	/**
	 * 创建SpriteSheet对象,帧按行排列
	 * 
	 * @param resId
	 *            图片id
	 * @param gridW
	 *            水平分割数
	 * @param gridH
	 *            垂直分割数
	 * @throws IOException
	 */
	public SpriteSheet(int resId, int gridW, int gridH) throws IOException {
		// Must be set before loadSheet, because splitFrames reads it to decide whether to keep the
		// bitmap.
		fromResource = true;
		this.resId = resId;
		loadSheet(resId, gridW, gridH, true);
	}

	/**
	 * 创建SpriteSheet对象
	 * 
	 * @param resId
	 *            图片id
	 * @param gridW
	 *            水平分割数
	 * @param gridH
	 *            垂直分割数
	 * @param horizontal
	 *            true表示帧按行排列,false表示帧按列排列
	 * @throws IOException
	 */
	public SpriteSheet(int resId, int gridW, int gridH, boolean horizontal)
			throws IOException {
		fromResource = true;
		this.resId = resId;
		loadSheet(resId, gridW, gridH, horizontal);
	}

	private final void loadSheet(int resId, int gridW, int gridH,
			boolean horizontal) throws IOException {
		Bitmap bitmap = BitmapCache.getBitmap(resId);
		if (bitmap == null) {
			throw new IOException("load sprite fail id: " + resId);
		}
		splitFrames(bitmap, gridW, gridH, horizontal);
	}

	private final void splitFrames(Bitmap sp, int gridW, int gridH,
			boolean horizontal) {
		if (fromResource) {
			sheet = null;
		} else
			sheet = sp;
		int spw = sp.getWidth();
		int sph = sp.getHeight();
		// The image must divide exactly into the grid; a grid count of 0 throws
		// ArithmeticException here instead.
		if (spw % gridW != 0 || sph % gridH != 0)
			throw new IllegalArgumentException("sprite width or height invalid");
		int w = spw / gridW;
		int h = sph / gridH;
		this.cols = w;
		this.rows = h;
		dst = new Rect();
		// Example: a 300 by 200 image with gridW 3 and gridH 2 gives 100 by 100 frames and a count
		// of 6.
		count = gridW * gridH;
		frames = new Rect[count];
		current = 0;
		int i, j;
		// Row order numbers frames across then down, so index 4 is column 1, row 1, at (100, 100).
		// Column order numbers frames down then across, so index 1 is column 0, row 1, at (0,
		// 100).
		if (horizontal) {
			for (j = 0; j < gridH; j++) {
				for (i = 0; i < gridW; i++) {
					Rect rect = new Rect();
					rect.left = w * i;
					rect.right = rect.left + w;
					rect.top = j * h;
					rect.bottom = rect.top + h;
					frames[j * gridW + i] = rect;
				}
			}
		} else {
			for (i = 0; i < gridW; i++) {
				for (j = 0; j < gridH; j++) {
					Rect rect = new Rect();
					rect.left = w * i;
					rect.right = rect.left + w;
					rect.top = j * h;
					rect.bottom = rect.top + h;
					frames[i * gridH + j] = rect;
				}
			}
		}
	}

	public SpriteSheet(Bitmap bitmap) {
		fromResource = false;
		resId = -1;
		// One column and two rows: frame 0 is the top half and frame 1 the bottom half, so the
		// bitmap's height must be even.
		splitFrames(bitmap, 1, 2, true);
	}

	/**
	 * 移动到下一帧
	 */
	public final void nextFrame() {
		current++;
		if (current >= count)
			current = 0;
	}

	/**
	 * 绘制指定帧
	 * 
	 * @param frameIndex
	 *            指定的帧号
	 * @param x
	 *            目标绘制位置的x坐标
	 * @param y
	 *            目标绘制位置的y坐标
	 * @param canvas
	 *            目标Canvas
	 * @param p
	 *            画笔
	 */
	public final void drawFrame(int frameIndex, int x, int y, Canvas canvas,
			Paint p) {
		// Out-of-range indices draw nothing rather than throwing; dst is reused and sized to one
		// frame, so the frame is drawn without scaling.
		if (frameIndex < 0 || frameIndex >= frames.length)
			return;
		dst.left = x;
		dst.top = y;
		dst.right = cols + x;
		dst.bottom = rows + y;
		Bitmap src;
		if (this.fromResource)
			src = BitmapCache.getBitmap(this.resId);
		else
			src = this.sheet;
		if (src != null)
			canvas.drawBitmap(src, frames[frameIndex], dst, p);
	}

	/**
	 * 绘制当前帧
	 * 
	 * @param x
	 *            目标绘制位置的x坐标
	 * @param y
	 *            目标绘制位置的y坐标
	 * @param canvas
	 *            目标Canvas
	 * @param p
	 *            画笔
	 */
	public final void drawCurrent(int x, int y, Canvas canvas, Paint p) {
		this.drawFrame(this.current, x, y, canvas, p);
	}

	public int current;// 当前帧
	public int count;// 帧的个数

	public int cols; // 帧宽
	public int rows; // 帧长

	private Bitmap sheet;
	private Rect[] frames;
	private Rect dst;

	private boolean fromResource;
	private int resId;
}
