/*
 * Holds an ordered list of child widgets and passes animation, drawing and touches on to them.
 * Children are drawn in list order, so later children appear on top. Touches go to the focused
 * child first, then to the rest from last to first. Each child records its owner and index. Adding
 * or inserting first takes the child away from any other owner, and removing clears owner, index
 * and focus.
 */
package com.rentenix.manager;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;

public class WidgetContainer extends Widget {

    protected ArrayList children;
    protected Widget focusedChild;

    public WidgetContainer(Container parent) {
        super(parent);
        children = new ArrayList();
    }

    /**
     * The container animates itself first, then each child with the same arguments, from the last
     * child to the first.
     */
    public void animate(long ms, boolean lowMem, boolean reverse, float progress) {
        super.animate(ms, lowMem, reverse, progress);
        for (int i = children.size() - 1; i >= 0; --i) {
            ((Widget) children.get(i)).animate(ms, lowMem, reverse, progress);
        }
    }

    /**
     * The paint is reset for each child so one child's settings do not carry over to the next;
     * alpha is set only below 255.
     */
    public void draw(Canvas canvas, Paint paint) {
        int i = 0;
        for (int n = children.size(); i < n; ++i) {
            Widget child = (Widget) children.get(i);
            if (child.visible) {
                paint.reset();
                if (child.alpha < 255) paint.setAlpha(child.alpha);
                child.draw(canvas, paint);
            }
        }
    }

    /**
     * Adding a child that is already here keeps its place and index, and ownerIndex is set only on
     * the first add, e.g. to 2 in a list of two.
     */
    public void addChild(Widget child) {
        if (child.ownerWidget != null && child.ownerWidget != this) {
            child.ownerWidget.removeChild(child);
        }
        if (!children.contains(child)) {
            children.add(child);
            child.ownerIndex = children.indexOf(child);
        }
        child.ownerWidget = this;
    }

    /**
     * The item is removed first so it appears only once, and an index past the end appends. Moving
     * the first of three children to index 5 puts it last with ownerIndex 2.
     */
    public void insertChild(Widget item, int index) {
        if (item.ownerWidget != null && item.ownerWidget != this) {
            item.ownerWidget.removeChild(item);
        }
        children.remove(item);
        if (index >= children.size()) {
            children.add(item);
        } else {
            children.add(index, item);
        }
        item.ownerWidget = this;
        item.ownerIndex = children.indexOf(item);
    }

    /** Called by a child once a tap on it completes (Widget.notifyChanged), not when it is added. */
    protected void onChildInserted(Widget child, int index) {
    }

    /**
     * Stops at the first child that handles the event. It still returns true when the point hits
     * this container, so touches on its empty area are consumed.
     */
    public boolean onTouch(int eventType, int x, int y) {
        boolean handled = false;
        if (focusedChild != null && focusedChild.visible && focusedChild.enabled) {
            handled = focusedChild.onTouch(eventType, x, y);
        }
        if (!handled) {
            for (int i = children.size() - 1; i >= 0; --i) {
                Widget child = (Widget) children.get(i);
                if (child != focusedChild && child.visible && child.enabled) {
                    handled = child.onTouch(eventType, x, y);
                    if (handled) break;
                }
            }
        }
        return handled || hitTest(x, y);
    }

    /**
     * Returns false and changes nothing if the widget was not a child.
     */
    public boolean removeChild(Widget child) {
        boolean removed = children.remove(child);
        if (removed) {
            child.ownerWidget = null;
            child.ownerIndex = -1;
            if (focusedChild == child) {
                focusedChild = null;
            }
        }
        return removed;
    }

    /**
     * An index outside the list makes ArrayList.remove throw IndexOutOfBoundsException.
     */
    public final Widget removeChildAt(int index) {
        Widget child = (Widget) children.remove(index);
        if (child != null) {
            child.ownerWidget = null;
            child.ownerIndex = -1;
            if (focusedChild == child) {
                focusedChild = null;
            }
        }
        return child;
    }

    /**
     * Each child's owner and index are reset before the list is dropped.
     */
    public final void clear() {
        for (int i = children.size() - 1; i >= 0; --i) {
            Widget child = (Widget) children.get(i);
            child.ownerWidget = null;
            child.ownerIndex = -1;
        }
        children.clear();
        focusedChild = null;
    }

    public final int getChildCount() {
        return children.size();
    }

    public final Widget getChild(int index) {
        return (Widget) children.get(index);
    }

    /**
     * The widget is not checked against the list, and onTouch sends to it only while it is visible
     * and enabled.
     */
    protected final void setFocusedChild(Widget widget) {
        focusedChild = widget;
    }

}
