package com.rentenix.manager;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import app.util.GameUtils;
import app.util.IntArrayList;

import java.util.ArrayList;

/**
 * 图文混排的文本框。ImageRef segments (bitmaps, sprite frames, coloured text) flow left to right
 * and wrap at the panel's maximum width; layout() fits the panel to its content.
 */
public class TextPanel extends Widget {

	/**
	 * 创建TextPanel对象
	 * 
	 * @param maxWidth
	 *            最大宽度
	 * @param style
	 *            文字的样式
	 */
	public TextPanel(int maxWidth, TextStyle style) {
		super(null);
		this.maxWidth = maxWidth;
		this.style = style;
		this.items = new ArrayList();
		this.lineGap = (style.getTextSize() - 1) / 5 + 1;
		this.bounds = new RectF();
		this.append = true;
	}

	/**
	 * false makes the next added segment start new content, replacing what the panel shows;
	 * adding then goes on appending. (Callers also named this setAppend and setAutoScroll.)
	 */
	public final void setAutoHide(boolean append) {
		this.append = append;
	}

	/**
	 * 添加一个片段，调用layout()后生效
	 */
	public final void addSegment(ImageRef item) {
		if (!append) {
			items.clear();
			append = true;
		}
		items.add(item);
	}

	/**
	 * 排列所有片段，并把组件的大小设为内容的大小（加上边距）。A text segment that does not fit
	 * in the rest of its line is cut with GameUtils.wrapText and flows on over the next lines.
	 */
	public final void layout() {
		int avail = maxWidth - (PADDING << 1);
		ArrayList flow = new ArrayList();
		IntArrayList xs = new IntArrayList();
		IntArrayList rows = new IntArrayList();
		IntArrayList rowHeights = new IntArrayList();
		int cx = 0, rowH = 0, maxW = 0;
		for (int i = 0, n = items.size(); i < n; i++) {
			ImageRef ref = (ImageRef) items.get(i);
			// A single character is not cut; it moves to the next line whole.
			ImageRef[] pieces = ref.kind == 2 && cx + ref.width > avail && ref.text.length() > 1
					? split(ref, avail - cx, avail) : new ImageRef[] { ref };
			for (int k = 0; k < pieces.length; k++) {
				ImageRef r = pieces[k];
				// Every piece after the first of a cut text starts a new line.
				if (cx > 0 && (k > 0 || cx + r.width > avail)) {
					rowHeights.add(rowH);
					if (cx > maxW)
						maxW = cx;
					cx = 0;
					rowH = 0;
				}
				flow.add(r);
				xs.add(cx);
				rows.add(rowHeights.size);
				cx += r.width;
				if (r.height > rowH)
					rowH = r.height;
			}
		}
		rowHeights.add(rowH);
		if (cx > maxW)
			maxW = cx;
		int[] rowTops = new int[rowHeights.size];
		int top = 0;
		for (int r = 0; r < rowTops.length; r++) {
			rowTops[r] = top;
			top += rowHeights.get(r) + lineGap;
		}
		int n = flow.size();
		ImageRef[] refs = new ImageRef[n];
		int[] positions = new int[n * 2];
		for (int i = 0; i < n; i++) {
			refs[i] = (ImageRef) flow.get(i);
			int r = rows.get(i);
			positions[i * 2] = xs.get(i);
			// Segments sit on the bottom edge of their line, which is as tall as its tallest one.
			positions[i * 2 + 1] = rowTops[r] + rowHeights.get(r) - refs[i].height;
		}
		// The drawing thread reads the laid-out copy, so later adds don't disturb it.
		this.laidOut = refs;
		this.positions = positions;
		setSize(maxW + (PADDING << 1), top - lineGap + (PADDING << 1));
		right = x + width;
		bottom = y + height;
		bounds.set(x, y, right, bottom);
	}

	/**
	 * Cuts a text segment into lines: the first as wide as first, the rest as wide as width.
	 */
	private ImageRef[] split(ImageRef ref, int first, int width) {
		String[] parts = GameUtils.wrapText(ref.text, first, width, style);
		if (parts.length == 0)
			return new ImageRef[] { ref };
		ImageRef[] pieces = new ImageRef[parts.length];
		for (int i = 0; i < parts.length; i++) {
			// The colour travels in fontSize, as in the segment it is cut from.
			pieces[i] = new ImageRef(parts[i], ref.fontSize, style);
			pieces[i].setOffset(ref.offsetX, ref.offsetY);
		}
		return pieces;
	}

	@Override
	public void moveTo(int x, int y) {
		super.moveTo(x, y);
		bounds.set(x, y, right, bottom);
	}

	@Override
	public void draw(Canvas canvas, Paint p) {
		ImageRef[] refs = laidOut;
		int[] pos = positions;
		if (refs == null || pos == null || refs.length * 2 != pos.length)
			return;
		// background
		p.setARGB(160, 0, 0, 0);
		canvas.drawRoundRect(bounds, 6, 6, p);
		p.setAlpha(255);
		p.setTextSize(style.getTextSize());
		p.setTextAlign(Paint.Align.LEFT);
		int n = refs.length;
		int left = x + PADDING, top = y + PADDING;
		for (int i = 0; i < n; i++) {
			ImageRef r = refs[i];
			int dx = left + pos[i * 2] + r.offsetX;
			int dy = top + pos[i * 2 + 1] + r.offsetY;
			switch (r.kind) {
			case 0:
				Bitmap bmp = BitmapCache.getBitmap(r.resId);
				if (bmp != null)
					canvas.drawBitmap(bmp, dx, dy, p);
				break;
			case 1:
				r.sprite.drawFrame(r.spriteIndex, dx, dy, canvas, p);
				break;
			case 2:
				// A text segment keeps its colour in fontSize.
				p.setColor(r.fontSize);
				canvas.drawText(r.text, dx, dy - style.getAscent(), p);
				break;
			default:
				// the placeholder and empty segments only take room
				break;
			}
		}
	}

	private static final int PADDING = 4;

	/** 最大宽度 */
	protected int maxWidth;
	/** 文字的样式 */
	protected TextStyle style;
	/** 行间距 */
	protected int lineGap;
	/** 所有片段 */
	protected ArrayList items;
	/** false: the next segment replaces the content */
	protected boolean append;
	/** 每个片段相对内容左上角的位置（x, y交替） */
	private int[] positions;
	/** layout()时的片段 */
	private ImageRef[] laidOut;
	private RectF bounds;
}
