/*
 * Vertically scrolling list clipped to a fixed rectangle. addChild stacks children top to bottom
 * with 10 px gaps, drags move every child to a clamped offset, and a tap on a child starts a
 * computer game with that child's index. While the list is locked or empty, an animated spriteL is
 * drawn centred on the screen.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import app.game.GameState;
import com.rentenix.manager.Container;
import com.rentenix.manager.GameView;
import com.rentenix.manager.Widget;
import com.rentenix.manager.WidgetContainer;

public final class ScrollPanel 
extends WidgetContainer {
	
	/**
	 * viewHeight is the clip height; contentHeight is the sum of child heights plus a 10 px gap
	 * after each child.
	 */
	private int viewHeight, contentHeight = 0;
	private int clipLeft, clipTop, clipRight, clipBottom;
	boolean showEmptyHint;
	
	/**
	 * Zero or negative: how far the content is scrolled up.
	 */
	int scrollOffset = 0;
	int dragStartOffset = 0;
	int dragStartY = 0;
	private boolean dragged;
	
	public ScrollPanel(Container parent, int left, int top, int right, int bottom) {
		super(parent);
		this.clipLeft = left;
		this.clipTop = top;
		this.clipRight = right;
		this.clipBottom = bottom;
		this.viewHeight = bottom - top;
		this.width = right - left;
		this.height = bottom - top;
		moveTo(left, top);
	}
	@Override
	public final void draw(Canvas canvas, Paint paint) {
		if (getChildCount() > 0) {
			try {
				canvas.save();
				canvas.clipRect(clipLeft, clipTop, clipRight, clipBottom);
				super.draw(canvas, paint);
			}
			finally {
				canvas.restore();
			}
		}
		if (showEmptyHint || getChildCount() <= 0) {
			int thex = GameView.getDesignWidth();
			int they = GameView.getDesignHeight();
			ItemSprites.spriteL.drawCurrent(thex - ItemSprites.spriteL.cols >> 1, they - ItemSprites.spriteL.rows >> 1, 
					canvas, paint);
			ItemSprites.spriteL.nextFrame();
		}
	}
	@Override
	public final void addChild(Widget child) {
		// Places the child after the existing content, shifted by the current scroll so it lines
		// up with children that have already moved.
		child.moveTo(clipLeft, clipTop + scrollOffset + contentHeight);
		contentHeight += child.height + 10;
		super.addChild(child);
	}
	
	@Override
	public final boolean onTouch(int type, int x, int y) {
		// Once a press starts inside the panel, later events belong to it even outside its bounds;
		// a new press must hit the panel.
		boolean captured = this.touchDown;
		if (!captured && type == 0x00) {
			captured = hitTest(x, y);
		}
		if (captured) {
			if (type == 0x02) {
				int offset = y - dragStartY;
				// Movement of 8 px or more makes the gesture a drag, so the release is not treated
				// as a tap.
				if (!dragged && Math.abs(offset) >= 8) {
					dragged = true;
				}
				scrollOffset = dragStartOffset + offset;
				// Clamps the offset to the range from viewHeight - contentHeight up to 0. With 200
				// visible and 500 of content, dragging 350 up stops at -300; content that fits is
				// never scrolled.
				if (contentHeight <= viewHeight) {
					scrollOffset = 0;
				}
				else if (scrollOffset >= 0) {
					scrollOffset = 0;
				}
				else if (scrollOffset < viewHeight - contentHeight) {
					scrollOffset = viewHeight - contentHeight;
				}
				// Lays children out again from the top instead of shifting them, which keeps the
				// 10 px gaps.
				int cury = clipTop + scrollOffset;
				for (int i = 0; i < getChildCount(); i++) {
					Widget child = getChild(i);
					child.moveTo(child.x, cury);
					cury += child.height + 10;
				}
			}
			else if (type == 0x00) {
				touchDown = true;
				dragStartOffset = scrollOffset;
				dragStartY = y;
				dragged = false;
			}
			else if (type == 0x01) {
				touchDown = false;
				// A tap disables the hit child and locks the whole panel before the game starts,
				// so a second tap cannot start another game.
				if (!dragged) {
					for (int i = 0; i < getChildCount(); i++) {
						Widget child = getChild(i);
						if (child.hitTest(x, y)) {
							child.setEnabled(false);
							setLocked(true);
							GameState.session.startComputerGame(i);
							break;
						}
					}
				}
			}
		}
		return captured;
	}
	
	/**
	 * Locking shows the hint animation and disables the panel. Unlocking re-enables the panel and
	 * every child, undoing the per-child disable from a tap.
	 */
	protected final void setLocked(boolean locked) {
		showEmptyHint = locked;
		if (locked) {
			setEnabled(false);
		}
		else {
			setEnabled(true);
			int count = getChildCount();
			for (int i = 0; i < count; i++) {
				getChild(i).setEnabled(true);
			}
		}
	}
	
}
