/*
 * A vertical list clipped to a fixed 319 by 203 rectangle at (152, 60). Children are stacked with
 * a 16-pixel gap; contentHeight tracks their heights plus gaps, and scrollOffset shifts the stack.
 * A touch drag sets the offset, clamped between viewHeight - contentHeight and 0, and layoutItems
 * restacks every child from it.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.rentenix.manager.Container;
import com.rentenix.manager.Widget;
import com.rentenix.manager.WidgetContainer;

public final class ScrollPanel2 extends WidgetContainer {
    private int clipBottom;
    private int clipLeft;
    private int clipRight;
    private int clipTop;
    private int contentHeight = 0;
    private boolean hasMoved;
    int scrollOffset = 0;
    int scrollStartOffset = 0;
    int touchStartY = 0;
    private int viewHeight;

    public ScrollPanel2(Container container) {
        super(container);
        this.clipLeft = 152;
        this.clipTop = 60;
        this.clipRight = 152 + 319;
        this.clipBottom = this.clipTop + 203;
        this.width = 319;
        this.height = 203;
        this.viewHeight = 203;
        moveTo(this.clipLeft, this.clipTop);
    }

    @Override
    public final void draw(Canvas canvas, Paint paint) {
        // An empty list draws nothing; restore in finally undoes the clip even if drawing a child
        // throws.
        if (getChildCount() > 0) {
            try {
                canvas.save();
                canvas.clipRect(this.clipLeft, this.clipTop, this.clipRight, this.clipBottom);
                super.draw(canvas, paint);
            } finally {
                canvas.restore();
            }
        }
    }

    @Override
    public final void addChild(Widget widget) {
        // A new item goes below the current content; e.g. two 40-pixel items already added give
        // contentHeight 112, so the third lands at clipTop + scrollOffset + 112.
        widget.moveTo(this.clipLeft, this.clipTop + this.scrollOffset + this.contentHeight);
        this.contentHeight += widget.height + 16;
        super.addChild(widget);
    }

    @Override
    public final void insertChild(Widget widget, int i) {
        // Insertion can land mid-list, so every child is restacked.
        super.insertChild(widget, i);
        this.contentHeight += widget.height + 16;
        layoutItems();
    }

    @Override
    public final boolean onTouch(int i, int i2, int i3) {
        // Once a touch has begun inside, later events are handled even outside the bounds; only
        // event 0 is hit-tested.
        boolean z = this.touchDown;
        if (!z && i == 0) {
            z = hitTest(i2, i3);
        }
        if (z) {
            if (i == 2) {
                int i4 = i3 - this.touchStartY;
                // hasMoved turns true once the drag reaches 8 pixels and stays true until the next
                // event 0.
                if (!this.hasMoved && Math.abs(i4) >= 8) {
                    this.hasMoved = true;
                }
                this.scrollOffset = this.scrollStartOffset + i4;
                // Content no taller than the view never scrolls; otherwise e.g. content 300 gives
                // a floor of 203 - 300 = -97.
                if (this.contentHeight <= this.viewHeight) {
                    this.scrollOffset = 0;
                } else {
                    if (this.scrollOffset >= 0) {
                        this.scrollOffset = 0;
                    } else if (this.scrollOffset < this.viewHeight - this.contentHeight) {
                        this.scrollOffset = this.viewHeight - this.contentHeight;
                    }
                }
                layoutItems();
            } else if (i == 0) {
                this.touchDown = true;
                this.scrollStartOffset = this.scrollOffset;
                this.touchStartY = i3;
                this.hasMoved = false;
            } else if (i == 1) {
                this.touchDown = false;
            }
        }
        return z;
    }

    @Override
    public final boolean removeChild(Widget widget) {
        // Children after the one at widget.ownerIndex move up by its height plus the gap.
        for (int i = widget.ownerIndex + 1; i < this.children.size(); i++) {
            Widget widget2 = (Widget) this.children.get(i);
            widget2.moveTo(this.clipLeft, widget2.y - (widget.height + 16));
        }
        this.contentHeight -= widget.height + 16;
        return super.removeChild(widget);
    }

    /**
     * Resets the counters only; children keep their positions.
     */
    protected final void resetScroll() {
        this.contentHeight = 0;
        this.scrollOffset = 0;
        this.touchStartY = 0;
        this.scrollStartOffset = 0;
    }

    protected final void layoutItems() {
        // Restacks from clipTop plus the offset, keeping each child's x.
        int i = this.clipTop + this.scrollOffset;
        for (int i2 = 0; i2 < getChildCount(); i2++) {
            Widget child = getChild(i2);
            child.moveTo(child.x, i);
            i += child.height + 16;
        }
    }
}
