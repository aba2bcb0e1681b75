/*
 * A slide-in panel with four stat icons, each with a "value/max" text, a scroll bar and a
 * scrolling log of wrapped text rows kept as a singly linked list of MenuNode, where each node's
 * parent is the next row. setVisible starts a slide-and-fade sequence that animate steps through
 * on each tick. When idle, animate eases scrollOffset toward scrollTarget. onTouch drags the list
 * directly and can fling it to either end. appendRow keeps the view pinned to the newest row while
 * it is at the bottom. moveTo must run before rows are added, because it sets the clip width used
 * for wrapping.
 */
package app.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;

import com.rentenix.manager.BitmapCache;
import com.rentenix.manager.Container;
import com.rentenix.sanguokill.md.R;
import com.rentenix.manager.TextStyle;
import com.rentenix.manager.Widget;

import app.game.GameState;
import app.util.GameUtils;

////////////////////////////////////////////////////////////////////////////////////////////////////
//可滚动显示的窗口
////////////////////////////////////////////////////////////////////////////////////////////////////
public final class ScrollableMenu extends Widget {
	//显示动画状态值
	private boolean animatingIn;
	private boolean animatingOut;
	/**
	 * inStep and outStep index the stages of the slide-in and slide-out sequences in animate.
	 */
	private int inStep;
	private int outStep;
	
	//透明度
	private int contentAlpha;
	
	//绘制区域相关参数
	private int clipLeft;
	private int clipRight;
	private int clipTop;
	private int clipBottom;
	private int clipWidth;
	private int clipHeight;
	
	//内容总高度
	private int contentHeight;
	//是否显示到内容末尾了
	private boolean atBottom;
	
	//滚动条属性
	private int scrollBarOffset;
	/**
	 * Largest thumb offset: the clip height minus the thumb image height.
	 */
	private int scrollBarRange;
	
	protected MenuNode firstRow;
	protected MenuNode lastRow;
	
	//滚动菜单属性
	int scrollOffset = 0;
	int dragStartOffset = 0;

	int scrollTarget;

	//文字样式
	private final TextStyle smallFont;
	private final TextStyle textFont;
	
	private final int rowPadding; //内容与菜单顶的距离
	private final int lineHeight; //字高
	private final int lineSpacing; //行间距
	
	//要显示的内容
	String text1;
	int iconX1, iconY1;
	int textX1, textY1;
	
	String text2;
	int iconX2, iconY2;
	int textX2, textY2;
	
	String text3;
	int iconX3, iconY3;
	int textX3, textY3;
	
	String text4;
	int iconX4, iconY4;
	int textX4, textY4;
	
	public ScrollableMenu(final Container parent) {
		super(parent);
		
		final Bitmap bitmap = BitmapCache.getBitmap(R.drawable.zuixinzhankuangmianban);
		if (bitmap != null) {
			width = bitmap.getWidth();
			height = bitmap.getHeight() - 10;
		}
		
		textFont = TextStyle.forSize(14);
		lineHeight = textFont.getTextSize();
		// Adds about a fifth of the text size as leading; for size 14, (13/5)+1 = 3 gives 17.
		lineSpacing = lineHeight + ((lineHeight - 1) / 5 + 1);
		rowPadding = (int) textFont.getAscent();
		
		smallFont = TextStyle.forSize(12);
	}
	
	//更新滚动条
	private void updateScrollBar() {
		if (contentHeight > clipHeight) {
			// curOffset is 0 at the top and becomes more negative as the view scrolls down.
			final int curOffset = scrollOffset + rowPadding;
			if (curOffset < 0) {
				final int sublen = contentHeight - clipHeight;
				if (sublen <= 0) {
					scrollBarOffset = scrollBarRange;
				} else {
					// Maps the scrolled distance onto clipHeight, and the clamp below keeps the
					// thumb inside the range. For example, content 400, clip 200 and a 100-pixel
					// scroll give 100*200/200 = 100; the shifts by 8 cancel out.
					scrollBarOffset = (((((-curOffset) * clipHeight) << 8) / sublen) >> 8);
					if (scrollBarOffset > scrollBarRange) {
						scrollBarOffset = scrollBarRange;
					}
				}
			} else {
				scrollBarOffset = 0;
			}
		} else {
			scrollBarOffset = 0;
		}
	}
	
	public final void reset() {
		// super.setVisible hides at once and skips the slide-out sequence that this class's
		// setVisible(false) would start.
		super.setVisible(false);
		animatingIn = false;
		animatingOut = false;
		scrollOffset = -rowPadding;
		scrollTarget = scrollOffset;
		scrollBarOffset = 0;
		contentHeight = 0;
		atBottom = false;
		MenuNode curNode = firstRow;
		MenuNode next = firstRow;
		// Walks the list by parent and unlinks each node before dropping the head and tail.
		while (curNode != null) {
			curNode = curNode.parent;
			next.parent = null;
			next = curNode;
		}
		lastRow = null;
		firstRow = null;
	}
	
	//重载过的动画进程方法
	@Override
	public final void animate(final long ticks, final boolean floating, final boolean v3, final float dt) {
		// Position movement takes priority, so each slide stage waits until the previous target is
		// reached. Steps larger than 4 are halved but kept at least 4, and smaller ones are
		// applied whole; for example, a distance of 30 moves by 15, then 7, then 4, then 4.
		if (targetY != super.y) {
			moving = true;
			int step = targetY - super.y;
			if (step > 4) {
				step = step >> 1;
				if (step < 4) {
					step = 4;
				}
			} else if (step < -4) {
				step = step >> 1;
				if (step > -4) {
					step = -4;
				}
			}
			super.y += step;
			bottom = super.y + height;
			// Keeps the popup title bar attached just above this panel's bottom edge while it
			// moves.
			GameState.popupAd.titleBar.moveTo(
					GameState.popupAd.titleBar.x,
					bottom - 2);
		} else if (animatingIn) {
			switch (inStep) {
			case 0:
				// Slide-in stage 0 overshoots upward by 10; stage 1 settles 2 lower, which gives a
				// small bounce.
				targetY = super.y - 8 - 2;
				++inStep;
				break;
			case 1:
				targetY = super.y + 2;
				++inStep;
				if (contentHeight > clipHeight) {
					// Once the panel has settled, the view jumps straight to the newest rows
					// without easing.
					scrollTarget = -rowPadding - contentHeight + clipHeight;
					scrollOffset = scrollTarget;
					updateScrollBar();
				}
				break;
			case 2:
				// The fade-in goes 80, 160, 240, then clamps at 255 and ends the sequence after
				// four ticks.
				contentAlpha += 80;
				if (contentAlpha > 255) {
					contentAlpha = 255;
					animatingIn = false;
					moving = false;
				}
				break;
			}
		} else if (animatingOut) {
			switch (outStep) {
			case 0:
				// The fade-out goes 255 down to 175, 95, 15, and then below zero. Only then does
				// the panel drop 10 before rising by height + 10 and hiding.
				contentAlpha -= 80;
				if (contentAlpha < 0) {
					contentAlpha = 0;
					++outStep;
					targetY = super.y + 10;
				}
				break;
			case 1:
				targetY = super.y - height - 10;
				++outStep;
				break;
			case 2:
				animatingOut = false;
				moving = false;
				super.setVisible(false);
				break;
			}
		} else {
			moving = false;
			// Scroll easing uses the same halve-but-at-least-4 rule as the slide movement.
			if (scrollTarget != scrollOffset) {
				int step = scrollTarget - scrollOffset;
				if (step > 4) {
					step = step >> 1;
					if (step < 4) {
						step = 4;
					}
				} else if (step < -4) {
					step = step >> 1;
					if (step > -4) {
						step = -4;
					}
				}
				scrollOffset += step;
				updateScrollBar();
			}
		}
	}
	
	//重载过的绘制方法
	@Override
	public final void draw(final Canvas canvas, final Paint pnt) {
		// The background is drawn even at zero alpha, so the empty panel stays visible during the
		// slides.
		final Bitmap bitmap = BitmapCache.getBitmap(R.drawable.zuixinzhankuangmianban);
		if(bitmap!=null){
			canvas.drawBitmap(bitmap, super.x, super.y, pnt);
		}
		if (contentAlpha <= 0) {
			return;
		}
		try {
			pnt.setTextSize(smallFont.getTextSize());
			pnt.setColor(0xffffffff);
			pnt.setAlpha(contentAlpha);
			
			//绘制4个说明图标
			ItemSprites.statIconSheet.drawFrame(0, iconX1, iconY1, canvas, pnt);
			if (text1 != null) {
				canvas.drawText(text1, textX1, textY1, pnt);
			}
			
			ItemSprites.statIconSheet.drawFrame(1, iconX2, iconY2, canvas, pnt);
			if (text2 != null) {
				canvas.drawText(text2, textX2, textY2, pnt);
			}
			
			ItemSprites.statIconSheet.drawFrame(2, iconX3, iconY3, canvas, pnt);
			if (text3 != null) {
				canvas.drawText(text3, textX3, textY3, pnt);
			}
			
			ItemSprites.statIconSheet.drawFrame(3, iconX4, iconY4, canvas, pnt);
			if (text4 != null) {
				canvas.drawText(text4, textX4, textY4, pnt);
			}
			
			//绘制滚动条
			if (contentHeight > clipHeight) {
				final Bitmap bitmap0 = BitmapCache.getBitmap(R.drawable.column_shu);
				if (bitmap0 != null) {
					canvas.drawBitmap(bitmap0, right - 13, clipTop, pnt);
				}
				final Bitmap bitmap1 = BitmapCache.getBitmap(R.drawable.column_heng);
				if (bitmap1 != null) {
					canvas.drawBitmap(bitmap1, right - 20, clipTop + scrollBarOffset, pnt);
				}
			}
			
			//绘制菜单内容
			canvas.save();
			canvas.clipRect(clipLeft, clipTop, clipRight, clipBottom);
			pnt.setTextSize(lineHeight);
			MenuNode node = firstRow;
			// y is the baseline of the current line, starting at clipTop plus the scroll offset.
			int y = clipTop + scrollOffset;
			while (node != null) {
				pnt.setColor(node.left);
				pnt.setAlpha(contentAlpha);
				
				// A row is drawn when its bottom is below clipTop and its first line starts above
				// clipBottom.
				final boolean descend_visible = (y + node.top > clipTop);
				final boolean ascend_visible = (y - lineSpacing < clipBottom);
				
				if (descend_visible && ascend_visible) {
					for (int j = 0; j < node.items.length; ++j) {
						canvas.drawText(node.items[j], clipLeft, y, pnt);
						y += lineSpacing;
					}
					if (node == lastRow) {
						if (y >= clipBottom) {
							atBottom = true;
						} else {
							atBottom = false;
						}
					}
					node = node.parent;
				} else if (ascend_visible) {
					y += node.top;
					node = node.parent;
				} else {
					// The first row below the clip ends the loop; anything after it is off-screen
					// too.
					atBottom = false;
					break;
				}
			}
		} catch (final Exception ex) {
			ex.printStackTrace();
		} finally {
			canvas.restore();
		}
	}
	
	//向菜单中加入一行文字
	public final void appendRow(final String text, final int color) {
		// Wraps to clipWidth, which is only set once moveTo has run.
		final String[] lines = GameUtils.wrapTextByLines(text, clipWidth, textFont);
		final MenuNode node = new MenuNode(lines, color, lines.length * lineSpacing);
		if (firstRow == null || lastRow == null) {
			lastRow = node;
			firstRow = node;
		} else {
			// When the view was showing the end and the user is not touching, the offset moves up
			// by the new row's height, so the newest row stays in view.
			if (atBottom && !touchDown) {
				scrollOffset -= node.top;
				scrollTarget = scrollOffset;
			}
			lastRow.parent = node;
			lastRow = node;
		}
		contentHeight += node.top;
		updateScrollBar();
	}
	
	//设置窗口可见性
	@Override
	public final void setVisible(final boolean visible) {
		if (visible) {
			moving = true;
			animatingIn = true;
			inStep = 0;
			contentAlpha = 0;
			animatingOut = false;
			// The slide-in target is height + 8 below the current position; together with the -10
			// and +2 stages, the panel ends exactly height lower.
			targetY = super.y + height + 8;
			super.setVisible(true);
		} else {
			// Hiding only starts the fade and slide-out; the widget stays visible until outStep 2
			// in animate.
			moving = true;
			animatingIn = false;
			animatingOut = true;
			outStep = 0;
			contentAlpha = 255;
		}
	}
	
	public final void setRowValues(final int[][] values) {
		// Each of the four rows of values needs at least two entries, and each pair is shown as
		// "a/b".
		text1 = values[0][0] + "/" + values[0][1];
		text2 = values[1][0] + "/" + values[1][1];
		text3 = values[2][0] + "/" + values[2][1];
		text4 = values[3][0] + "/" + values[3][1];
	}
	
	long lastTouchTime; //上次触屏事件时间毫秒时间戳
	
	int dragDelta; //上次拖动方向偏移量
	int touchStartY = 0; //按下时的坐标
	
	//重载过的触屏事件检测方法
	@Override
	public final boolean onTouch(final int m, final int x, final int y) {
		//返回true表示消耗该事件
		boolean hit = touchDown;
		if (!touchDown && m == MotionEvent.ACTION_DOWN) {
			hit = hitTest(x, y);
		}
		if (hit) {
			if (m == MotionEvent.ACTION_MOVE) {
				final int deltaY = y - touchStartY;
				// Follows the finger from the offset saved at the press, then clamps between the
				// top and bottom positions. Content that fits is pinned to the top.
				scrollOffset = dragStartOffset + deltaY;
				if (contentHeight <= clipHeight) {
					scrollOffset = -rowPadding;
				} else {
					final int curOffset = scrollOffset + rowPadding;
					if (curOffset >= 0) {
						scrollOffset = -rowPadding;
					} else if (curOffset < clipHeight - contentHeight) {
						scrollOffset = -rowPadding + clipHeight - contentHeight;
					}
				}
				// Matching the target stops the idle easing from fighting the drag.
				scrollTarget = scrollOffset;
				updateScrollBar();
				// dragDelta keeps the furthest displacement in the first direction moved, and the
				// fling check reads it.
				if (dragDelta < 0) {
					if (deltaY < dragDelta) {
						dragDelta = deltaY;
					}
				} else if (dragDelta > 0) {
					if (deltaY > dragDelta) {
						dragDelta = deltaY;
					}
				} else {
					dragDelta = deltaY;
				}
			} else if (m == MotionEvent.ACTION_DOWN) {
				if (!touchDown) {
					touchDown = true;
					setSelected(true);
					scrollTarget = scrollOffset;
					dragStartOffset = scrollOffset;
					touchStartY = y;
					lastTouchTime = System.currentTimeMillis();
					dragDelta = 0;
				}
			} else if (m == MotionEvent.ACTION_UP) {
				if (touchDown) {
					touchDown = false;
					setSelected(false);
					// Listeners are notified only if the release lands inside the widget.
					if (hitTest(x, y)) {
						notifyChanged();
					}
					
					//检查是否快速滚动
					final long curTime = System.currentTimeMillis();
					// A release within 160 ms of the press, after at least 50 pixels of drag,
					// flings to an end. Dragging down goes to the top and dragging up goes to the
					// bottom, with animate easing there; for example, 60 pixels down in 120 ms
					// returns to the top.
					if (curTime - lastTouchTime <= 160 && contentHeight > clipHeight) {
						if (dragDelta >= 50) {
							scrollTarget = -rowPadding;
						} else if (dragDelta <= -50) {
							scrollTarget = -rowPadding - contentHeight + clipHeight;
						}
					}
				}
			}
		}
		return hit;
	}
	
	//控件移动到新的坐标点
	@Override
	public final void moveTo(final int x, final int y) {
		super.moveTo(x, y);
		// The clip starts 37 pixels in, to the right of the stat icon column.
		clipLeft = x + 6 + 25 + 6;
		clipRight = right - 24;
		// animate moves y without calling moveTo, so this and the icon positions are computed for
		// where the panel rests after sliding in by height. The clip top ends 20 pixels below that
		// resting top.
		clipTop = y + 10 + height + 10;
		// Equals bottom + height, the resting bottom edge.
		clipBottom = bottom - 10 + height + 10;
		clipWidth = clipRight - clipLeft;
		clipHeight = clipBottom - clipTop;
		final Bitmap bitmap = BitmapCache.getBitmap(R.drawable.column_heng);
		if (bitmap != null) {
			scrollBarRange = clipHeight - bitmap.getHeight();
		}
		// Four icons are stacked 34 pixels apart from clipTop. Each text sits 3 pixels right of
		// its icon, with its baseline 18 pixels below the icon top plus the font ascent.
		iconX1 = super.x + 6;
		iconY1 = clipTop;
		textX1 = iconX1 + 3;
		textY1 = iconY1 + 18 - (int) smallFont.getAscent();
		
		iconX2 = iconX1;
		iconY2 = iconY1 + 34;
		textX2 = textX1;
		textY2 = iconY2 + 18 - (int) smallFont.getAscent();
		
		iconX3 = iconX1;
		iconY3 = iconY2 + 34;
		textX3 = textX1;
		textY3 = iconY3 + 18 - (int) smallFont.getAscent();
		
		iconX4 = iconX1;
		iconY4 = iconY3 + 34;
		textX4 = textX1;
		textY4 = iconY4 + 18 - (int) smallFont.getAscent();
	}
}
