/*
 * Centers a panel on the design area and slides it sideways while it animates. By default the
 * panel is half the design width and height. setSize clamps each side to the design area and
 * recenters the panel through setPosition, which keeps right and bottom in step with the size.
 * During states 1 and 4, draw shifts the canvas horizontally, then puts the shift back.
 */
package com.rentenix.manager;

import android.graphics.Canvas;
import android.graphics.Paint;

public abstract class DialogWidget extends Container {

    protected int posX, posY, width, height, right, bottom;

    /**
     * On the 480x320 design area the default is 240x160, placed at (120, 80) with right 360 and
     * bottom 240.
     */
    public DialogWidget(boolean animatable) {
        this(animatable, GameView.getDesignWidth() >> 1, GameView.getDesignHeight() >> 1);
    }

    private DialogWidget(boolean focusable, int width, int height) {
        super(focusable, true);
        setDurations(400, 400);
        setSize(width, height);
    }

    /**
     * A 600x100 request on 480x320 is clamped to 480x100 and placed at (0, 110).
     */
    public final void setSize(int width, int height) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("dialog width or height must > 0");
        }
        int sw = GameView.getDesignWidth();
        if (width > sw) {
            width = sw;
        }
        int sh = GameView.getDesignHeight();
        if (height > sh) {
            height = sh;
        }
        this.width = width;
        this.height = height;
        setPosition((sw - width) >> 1, (sh - height) >> 1);
    }

    /**
     * right and bottom come from the current width and height, so the size must be set before
     * calling this.
     */
    public final void setPosition(int x, int y) {
        posX = x;
        posY = y;
        right = posX + width;
        bottom = posY + height;
    }

    protected final void draw(Canvas canvas, Paint paint) {
        // state 1: animating in, state 4: animating out
        if (state == 1) {
            // The offset falls from the full design width to 0 as progress goes from 0 to 1, e.g.
            // 360 at progress 0.25.
            int offset = (int) ((1f - progress) * GameView.getDesignWidth());
            canvas.translate(-offset, 0);
            drawSelf(canvas, paint);
            drawChildren(canvas, paint);
            // Undoes the shift so later drawing on the shared canvas is not displaced.
            canvas.translate(offset, 0);
        } else if (state == 4) {
            int offset = (int) ((1f - progress) * GameView.getDesignWidth());
            canvas.translate(offset, 0);
            drawSelf(canvas, paint);
            drawChildren(canvas, paint);
            canvas.translate(-offset, 0);
        } else {
            drawSelf(canvas, paint);
            drawChildren(canvas, paint);
        }
    }

}
