/*
 * Keeps a horizontal, scrollable strip of Tooltip cards whose pitch shrinks from baseStep toward
 * minStep so that more cards fit within width. The adding methods compute the new pitch with
 * computeStep before the newcomer is counted, re-target the existing cards through applySpacing,
 * and place the new card at the end. The removing methods send cards to a row centred above the
 * strip. scrollOffset shifts every card's targetX: a drag sets it directly, and on release
 * updateBounds picks a clamped targetOffset that animate approaches each frame while settling is
 * true. A tap without a drag toggles a card's flashing state and lifts it, and getSelectedIds
 * reports the kinds of the flashing cards.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

import app.util.IntArrayList;
import com.rentenix.manager.Container;
import com.rentenix.manager.GameView;
import com.rentenix.manager.Widget;
import com.rentenix.manager.WidgetContainer;
import game.card.CardInfo;

public class CardRow extends WidgetContainer {
	/**
	 * Set once a move passes the 8-pixel threshold; a release with it still false is treated as a
	 * tap on a card.
	 */
	protected boolean dragged;
	
	/**
	 * A resting card's top is y + marginTop and a flashing card's top is y + marginLeft, so with
	 * the defaults 10 and 5 a selected card sits 5 pixels higher.
	 */
	protected int marginLeft, marginTop;

	protected int itemStep;

	protected boolean itemFlashEnabled;
	/**
	 * Limits for computeStep: baseStep is the widest pitch used and minStep the tightest it will
	 * squeeze to.
	 */
	protected int minStep, baseStep;

	/**
	 * A drag sets the offset to the starting offset plus the finger's travel from touchStartX,
	 * rather than adding up each move.
	 */
	protected int touchStartOffset;
	protected int touchStartX;
	
	/**
	 * While settling is true, animate moves scrollOffset toward targetOffset and onTouch ignores
	 * input.
	 */
	protected boolean settling;
	protected int targetOffset;
	protected int scrollOffset;
	
	protected boolean dragEnabled;
	
	public CardRow(Container parent, int width, int height,
			boolean itemFlashEnabled, int minStep, int baseStep) {
		super(parent);
		
		touchStartOffset = 0;
		touchStartX = 0;
		
		settling = false;
		scrollOffset = 0;
		
		marginLeft = 5;
		marginTop = 10;
		
		this.width = width;
		this.height = height;
		this.itemFlashEnabled = itemFlashEnabled;
		this.minStep = minStep;
		this.baseStep = baseStep;
		
		this.dragEnabled = true;
	}

	/**
	 * A new offset must re-target every card even when the pitch is unchanged, hence the forced
	 * applySpacing.
	 */
	private void setOffset(int value) {
		if (scrollOffset != value) {
			scrollOffset = value;

			applySpacing(true, itemStep);
		}
	}

	/**
	 * Extent runs from the first card's left edge to the last card's right edge, and 51 is the
	 * card width. Example: width 300, 8 cards and step 40 give extent 331 and offset -31, so
	 * scrollOffset may lie between -31 and 0, and -50 settles at -31. When all cards fit, the
	 * strip returns to 0.
	 */
	private void updateBounds() {
		int childCount = getChildCount();
		if (childCount <= 1) {
			targetOffset = 0;
			settling = true;
		} else {
			int extent = (childCount - 1) * itemStep + 51;
			int offset = width - extent;
			if (offset > 0) {
				if (scrollOffset != 0) {
					targetOffset = 0;
					settling = true;
				}
			} else {
				if (scrollOffset < offset) { // underflow
					targetOffset = offset;
					settling = true;
				} else if (scrollOffset > 0) { // overflow
					targetOffset = 0;
					settling = true;
				}
			}
		}
	}

	/**
	 * Sends every card to a row centred on the design width, minStep apart and placed 30 pixels
	 * plus a card height above the strip, then calls clear() and resets the pitch to baseStep.
	 * Example: design width 480, 5 cards and minStep 20 give a first x of (480 - 51 - 80) / 2 =
	 * 174.
	 */
	public final void onBegin() {
		synchronized (this) {
            int startX = ( (GameView.getDesignWidth() - 51) - ( (getChildCount() - 1) * minStep)) >> 1;

			int startY = y - 74 - 30;
			
			int childCount = getChildCount();
			for (int i = 0; i < childCount; ++ i) {
			    ((Tooltip) getChild(i)).setTarget(startX, startY);

				startX += minStep;
			}
			
			clear();
			
			itemStep = baseStep;
		}
	}
	
	@Override
	public final void animate(long currTime, boolean exactDrawn, boolean swapAb, float easeOut) {
		super.animate(currTime, exactDrawn, swapAb, easeOut);
		
		// A gap above 4 is halved but never to less than 4 per frame, and a gap of 4 or less is
		// closed at once. Example: a gap of 20 moves 10, then 5, then 4, then 1, and settling ends
		// on the following frame.
		if (settling) {
			if (targetOffset != scrollOffset) {
				int delta = targetOffset - scrollOffset;
				if (delta > 4) {
					delta >>= 1;
					if (delta < 4)
						delta = 4;
				} else if (delta < -4) {
					// The arithmetic shift rounds toward negative infinity, so -7 becomes -4 here.
					delta >>= 1;
					if (delta > -4)
						delta = -4;
				}
				
				setOffset(scrollOffset + delta);
			} else {
				settling = false;
			}
		}
	}
	
	@Override
	public final void draw(Canvas device, Paint brush) {
		// The clip hides cards scrolled outside the strip's rectangle. The restore in finally
		// keeps save and restore paired even when a child's draw throws; such exceptions are
		// printed and swallowed.
		if (getChildCount() > 0) {
			try {
				device.save();
				device.clipRect(x, y, right, bottom);

				super.draw(device, brush);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				device.restore();
			}
		}
	}

	public final void addItem(CardInfo info) {
		synchronized (this) {
            // The pitch is sized for the count after this card joins.
            int newStep = computeStep(1);
			
			applySpacing(false, newStep);

			// The index equals the old child count, so the new card lands one pitch past the
			// current last card, already shifted by scrollOffset.
			int index = getChildCount();
			
            int kind = info.value;			
			Tooltip newItem = new Tooltip(null, kind);
			newItem.filled = info.flag;

			newItem.flashEnabled = itemFlashEnabled;
			
			newItem.moveTo(x + scrollOffset + index * newStep, y + marginTop);
			
			super.addChild(newItem);
		}
	}

	/**
	 * A child added as to any container is placed in the strip by addView, since the strip draws
	 * only what lies inside its rectangle.
	 */
	@Override
	public void addChild(Widget child) {
		addView((Tooltip) child);
	}

	/**
	 * Places a card as addItem does, but always marks it filled. It must call super.addChild,
	 * because this class's addChild calls addView and would otherwise recurse without end.
	 */
	public final void addView(Tooltip newItem) {
		synchronized (this) {
			int newStep = computeStep(1);
			
			applySpacing(false, newStep);

			int index = getChildCount();
			
			newItem.filled = true;
			newItem.flashEnabled = itemFlashEnabled;
			
			newItem.moveTo(x + scrollOffset + index * newStep, y + marginTop);
			
			super.addChild(newItem);
		}
	}
	
	/**
	 * Does nothing unless forced or the pitch changes. Card i gets targetX = x + scrollOffset + i
	 * * newStep; y is left alone.
	 */
	protected final void applySpacing(boolean forcedUpdate, int newStep) {
		if (forcedUpdate || newStep != itemStep) {
			itemStep = newStep;

			int childCount = getChildCount();
			if (childCount > 0) {
			    int itemTargetX = x + scrollOffset;
			    
				for (int i = 0; i < childCount; ++ i) {
				    ((Tooltip) getChild(i)).targetX = itemTargetX;
    
				    itemTargetX += newStep;
				}
			}
		}
	}
	
	/**
	 * Takes back the first child of each listed kind, so a kind listed twice takes two separate
	 * children. A kind not present is skipped and does not advance startX. The row above is
	 * centred for items.length cards, and the remaining cards are re-spaced and clamped only when
	 * something was removed.
	 */
	public final void restoreItems(int[] items) {
		synchronized (this) {
			int startX = (( (GameView.getDesignWidth() - 51) - ( (items.length - 1) * minStep)) >> 1);
			int startY =  y - 74 - 30;
			
			int removed = 0;
			
			for (int i = 0; i < items.length; ++ i) {
				// The count is re-read on each pass because removeChildAt shrinks the list, and
				// the break stops the scan at the removed slot.
				for (int j = 0; j < getChildCount(); ++ j) {
				    Tooltip child = (Tooltip) getChild(j);
               	
					if (child.kind == items[i]) {
						removeChildAt(j);
						
						++ removed;
						
					    child.setTarget(startX, startY);
						
						startX += minStep;
						
						break;
					}
				}
			}
			
			if (removed > 0) {
				applySpacing(true, computeStep(0));
				updateBounds();
			}
		}
	}

	/**
	 * The pitch is computed once for the final count, so all the newcomers share it and follow the
	 * existing cards one pitch apart.
	 */
	public final void addItems(CardInfo[] items) {
		synchronized (this) {
            int newStep = computeStep(items.length);

			applySpacing(false, newStep);

			int startX = x + scrollOffset + getChildCount() * newStep;
			int startY = y + marginTop;
			
			for (int i = 0; i < items.length; ++ i) {
			    CardInfo info = items[i];
			    
                int itemId = info.value;
			
				Tooltip newItem = new Tooltip(null, itemId);
				newItem.filled = info.flag;

				newItem.flashEnabled = itemFlashEnabled;
				newItem.moveTo(startX, startY);
				
				super.addChild(newItem);
				
				startX += newStep;
			}
		}
	}
	
	@Override
	public final boolean onTouch(int phase, int x, int y) {
		boolean taken = touchDown;

		if (!touchDown && phase == 0) {
			taken = hitTest(x, y);
		}
		
		if (taken && !settling)
		{
			if (phase == 2) {
				if (dragEnabled) {
	                int dx = x - touchStartX;
					// Moves under 8 pixels leave the strip still, so a slightly shaky tap still
					// counts as a tap.
					if (Math.abs(dx) >= 8) {
						dragged = true;

						setOffset(touchStartOffset + dx);
					}
				}
			} else if (phase == 0) {
				if (!touchDown) {
					touchDown = true;
					
					touchStartOffset = scrollOffset;
					touchStartX = x;
					
					dragged = false;
				}
			} else if (phase == 1) {
				if (touchDown) {
					touchDown = false;
					setSelected(false);
					
					if (hitTest(x, y)) {
						notifyChanged();
					}
					
					// A drag may leave the offset past either end, and this starts the ease back
					// into range.
					updateBounds();

					// The scan starts from the last child and stops at the first card under the
					// finger, so one tap toggles at most one card. A hidden or disabled card that
					// is hit still absorbs the tap.
					if (!dragged) {
					    for (int i = children.size() - 1; i >= 0; -- i)
					    {
					        Tooltip card = (Tooltip) children.get(i);
					       
					        if (card.hitTest(x, y))
					        {
					            if (card.visible && card.enabled)
					            {
					            	card.flashing = !card.flashing;
					            	
					            	if (card.flashing)
					                {
							            card.moveTo(card.x, this.y + marginLeft);
					                }
					                else
							            card.moveTo(card.x, this.y + marginTop);
					                
    								onChildInserted(card, card.ownerIndex);
					            }
					            break;
					        }
					    }
				    }
				}
			}
		}
		
		return taken;
	}

	/**
	 * Removes only the last card of that kind in child order and sends it above the strip, centred
	 * on the design width; the other cards are then re-spaced and clamped.
	 */
	public final void onTake(int kind) {
		synchronized (this) {
			int childCount = getChildCount();
			for (int i = childCount - 1; i >= 0; -- i)
			{
			    Tooltip child = (Tooltip) getChild(i);
				if (child.kind == kind)
				{
					removeChildAt(i);
						
					child.targetX = (GameView.getDesignWidth() - 51) >> 1;
					
					child.targetY = y - 74 - 30;
					
					applySpacing(true, computeStep(0));
					updateBounds();
					break;
				}
			}
		}
	}
	
	/**
	 * Reserves the last card's 51 pixels and splits the rest of width over cnt - 1 gaps, capped at
	 * baseStep and floored at minStep. Shifting by 8 and back gives the same result as integer
	 * division for non-negative values. Example: width 300, 6 cards, baseStep 60 and minStep 30
	 * give 249 / 5 = 49. One card or none gives baseStep.
	 */
	protected final int computeStep(int more) {
		int newStep = baseStep;
		
		int cnt = more + getChildCount();
		
		if (cnt < 0) {
			newStep = itemStep;
		}
		else {
			int w = width;
			
			if (cnt > 1) {
				int pitch = (((w - 51) << 8) / (cnt - 1)) >> 8;
				if (pitch <= baseStep) {
					if (pitch < minStep)
						pitch = minStep;
					
					newStep = pitch;
				}
			}
		}
		
		return newStep;
	}
	
	/**
	 * The search runs from the end, so when kinds repeat, the last matching card in child order is
	 * returned.
	 */
	public final Tooltip findItem(int kind) {
		int childCount = getChildCount();
		for (int i = childCount - 1; i >= 0; -- i) {
		    Tooltip child = (Tooltip) getChild(i);
         	
			if (child.kind == kind) {
				return child;
			}
		}
		
		return null;
	}
	
	/**
	 * Centre {x, y} of the card of that kind in the strip, or null when the strip does not hold it.
	 */
	public final int[] getCardPosition(int kind) {
		Tooltip item = findItem(kind);
		if (item == null) {
			return null;
		}
		return new int[] { item.x + (item.width >> 1), item.y + (item.height >> 1) };
	}

	public final void resetMargins() {
		// With both margins at 0, a flashing card no longer rises above the others.
		marginTop = marginLeft = 0;
	}
	
	/**
	 * Resets scroll and pitch; the margins and dragEnabled keep their values.
	 */
	public final void reset() {
		clear();
		
		settling = false;
		targetOffset = 0;
		scrollOffset = 0;
		
		itemStep = baseStep;
	}
	
	/**
	 * Gives the kinds of the flashing cards in child order, or null rather than an empty array
	 * when none is flashing.
	 */
	public final int[] getSelectedIds()
	{
		int childCount = getChildCount();
		
		IntArrayList ids = new IntArrayList(childCount + 1);
		for (int i = 0; i < childCount; ++ i)
		{
			Tooltip icon = (Tooltip) getChild(i);
			
			if (icon.flashing == true)
			{
				ids.add(icon.kind);
			}
		}
		
		return ids.size > 0 ? ids.toArray() : null;
	}
}
