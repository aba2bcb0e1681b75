/*
 * A clipped, vertically scrolling list of section headers and menu items inside a fixed viewport.
 * Items stack downward with a 10-unit gap, and contentHeight tracks their total height for the
 * scroll limits. Touch handling drags the list, or on a tap without drag either expands or
 * collapses a header's items or selects one menu item and deselects the rest. Every add, insert
 * and remove adjusts contentHeight, and layoutItems restacks the children from the current offset.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.rentenix.manager.Container;
import com.rentenix.manager.Widget;
import com.rentenix.manager.WidgetContainer;

public final class ScrollListScreen extends WidgetContainer
{
    /**
     * The viewport runs from (25, 57) to (131, 268), so it is 106 wide, matching the width set in
     * the constructor. viewHeight 211 is 268 - 57.
     */
    private int         viewLeft         = 25;
    private int         viewTop          = 57;
    private int         viewRight        = 131;
    private int         viewBottom       = 268;
    private int         viewHeight       = 211;
    private int         contentHeight    = 0;
    /**
     * A vertical movement of 8 or more since the down event makes the gesture a drag, so lifting
     * it does not count as a tap.
     */
    private int         dragSlop           = 8;
    /**
     * scrollOffset is kept at or below 0; a negative value moves the content up.
     */
    int scrollOffset = 0;
    int         scrollOffsetAtDown = 0;
    int         downY            = 0;
    int pendingOffset = 0;
    private MenuItem    selectedItem     = null;
    private boolean     dragged;
    
    /**
     * 构造函数
     * @param parent 父控件
     */
    public ScrollListScreen(final Container parent) {
        super(parent);
        this.width = 106;
        this.height = 211;
        this.moveTo(this.viewLeft, this.viewTop);
    }
    
    /**
     * 重新排列子控件
     */
    private void layoutItems() {
        // Children are restacked in list order from the scrolled top with 10-unit gaps, keeping x.
        // Example: offset -20 and items 40 high give y = 37, 87, 137.
        int yBase = this.viewTop + this.scrollOffset;
        for (int i = 0; i < this.getChildCount(); ++i) {
            final Widget item = this.getChild(i);
            item.moveTo(item.x, yBase);
            yBase += item.height + 10;
        }
    }
    
    @Override
    public final void draw(final Canvas canvas, final Paint paint) {
        if (this.getChildCount() > 0) {
            // The restore in finally keeps the clip from leaking to later drawing even if a
            // child's draw throws. An empty list draws nothing.
            try {
                canvas.save();
                canvas.clipRect(this.viewLeft, this.viewTop, this.viewRight, this.viewBottom);
                super.draw(canvas, paint);
            }
            finally {
                canvas.restore();
            }
        }
    }
    
    @Override
    public final void addChild(final Widget child) {
        // New children are centred across the viewport and placed after the current content; each
        // adds its height plus the 10-unit gap to contentHeight.
        child.moveTo(this.viewLeft + (this.width - child.width) / 2, this.viewTop + this.scrollOffset + this.contentHeight);
        this.contentHeight += child.height + 10;
        super.addChild(child);
    }
    
    @Override
    public final void insertChild(final Widget child, final int index) {
        // The child is first placed at the end like addChild; callers call layoutItems afterwards
        // to move it to its slot.
        child.moveTo(this.viewLeft + (this.width - child.width) / 2, this.viewTop + this.scrollOffset + this.contentHeight);
        this.contentHeight += child.height + 10;
        super.insertChild(child, index);
    }
    
    @Override
    public final boolean onTouch(final int action, final int x, final int y) {
        // Once a down event has landed inside, the list keeps claiming the gesture even after the
        // finger leaves its bounds.
        boolean handled = this.touchDown;
        if (!this.touchDown && action == 0) {
            handled = this.hitTest(x, y);
        }
        if (handled) {
            if (action == 2) {
                final int dy = y - this.downY;
                if (Math.abs(dy) >= this.dragSlop) {
                    this.dragged = true;
                }
                this.scrollOffset = this.scrollOffsetAtDown + dy;
                // The offset is clamped to the range [viewHeight - contentHeight, 0], or pinned to
                // 0 if the content fits. Example: content 400 gives a minimum of -189, so a drag
                // of -250 from 0 stops at -189.
                if (this.contentHeight <= this.viewHeight) {
                    this.scrollOffset = 0;
                }
                else if (this.scrollOffset >= 0) {
                    this.scrollOffset = 0;
                }
                else if (this.scrollOffset < this.viewHeight - this.contentHeight) {
                    this.scrollOffset = this.viewHeight - this.contentHeight;
                }
                final int n = this.scrollOffset;
                this.layoutItems();
            }
            else if (action == 0) {
                this.touchDown = true;
                this.scrollOffsetAtDown = this.scrollOffset;
                this.downY = y;
                this.dragged = false;
            }
            else if (action == 1) {
                this.touchDown = false;
                if (!this.dragged) {
                    for (int i = 0; i < this.getChildCount(); ++i) {
                        final Widget child = this.getChild(i);
                        if (child.hitTest(x, y)) {
                            if (child instanceof SectionHeader) {
                                final SectionHeader header = (SectionHeader)child;
                                int insertIndex = -1;
                                if (this.getChildCount() > 0) {
                                    insertIndex = this.children.indexOf(header);
                                }
                                // The header's index toggles between 0 and 1. highlighted is read
                                // before it is flipped, so true means the items are currently
                                // shown.
                                header.setIndex((header.getIndex() + 1) % 2);
                                if (header.highlighted) {
                                    for (int k = 0; k < header.getItemCount(); ++k) {
                                        this.removeChild(header.getItem(k));
                                    }
                                    // After removal the content is shorter, so the offset is
                                    // raised back into range, or to 0 when everything now fits.
                                    this.scrollOffset = Math.max(this.scrollOffset, Math.min(0, this.viewHeight - this.contentHeight));
                                    this.layoutItems();
                                    header.highlighted = !header.highlighted;
                                    break;
                                }
                                for (int k = 0; k < header.getItemCount(); ++k) {
                                    // The items go directly after the header, keeping their order.
                                    this.insertChild(header.getItem(k), insertIndex + k + 1);
                                }
                                this.layoutItems();
                                header.highlighted = !header.highlighted;
                                break;
                            }
                            else if (child instanceof MenuItem) {
                                final MenuItem item = (MenuItem)child;
                                if (this.selectedItem != item) {
                                    item.setSelected2(true);
                                    item.rebuild();
                                    this.selectedItem = item;
                                    break;
                                }
                                break;
                            }
                        }
                    }
                    // Every child that is not a SectionHeader is cast to MenuItem, so the list
                    // must hold only those two kinds. Each item except the current selection is
                    // cleared.
                    for (int i = 0; i < this.getChildCount(); ++i) {
                        final Widget child = this.getChild(i);
                        if (!(child instanceof SectionHeader)) {
                            final MenuItem item = (MenuItem)child;
                            if (item != this.selectedItem) {
                                item.setSelected2(false);
                            }
                        }
                    }
                }
            }
        }
        return handled;
    }
    
    @Override
    public final boolean removeChild(final Widget child) {
        for (int n = child.ownerIndex + 1; n < this.children.size(); ++n) {
            final Widget item = (Widget)this.children.get(n);
            final int offset = item.ownerIndex - child.ownerIndex;
            item.moveTo(item.x, item.y - offset * (child.height + 10));
        }
        // The same height-plus-gap slot that addChild added is removed, so the scroll limits stay
        // in step.
        this.contentHeight -= child.height + 10;
        return super.removeChild(child);
    }
}
