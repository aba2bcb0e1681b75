/*
 * A disabled text widget that shows its lines over a rounded grey box and manages its own timing
 * as a GameView ticker. Making it visible starts a 500 ms fade in to alpha 200, then a hold
 * lasting duration milliseconds, then a 500 ms fade out. At alpha 0 it hides itself, which
 * unregisters the ticker and passes its layer to the listener.
 */
package com.rentenix.manager;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

public final class Toast2 extends TextWidget implements Updatable{
    /**
     * 创建Toast2对象
     * @param parent 所在组件
     * @param style 文本样式
     */
    public Toast2(Container parent, TextStyle style) {
        this(parent, style, null);
    }

    /**
     * 创建Toast2对象
     * @param parent 所在组件
     * @param style 文本样式
     * @param listener 监听器，可以使用null
     */
    public Toast2(Container parent, TextStyle style, ActionListener listener) {
        super(parent, null, (GameView.getDesignWidth() << 1) / 3, -1, style);
        // Disabled, so Container.onTouch never offers it touches.
        this.setEnabled(false);
        this.duration = 1500;
        this.bounds = new RectF();
        this.listener = listener;
    }

    /**
     * 设置toast提示消息展示时长（单位：毫秒），默认为1.5秒
     * @param duration 展示时长
     */
    public final void setDuration(long duration) {
        // Zero or negative values fall back to the 1500 ms default.
        this.duration = duration > 0 ? duration : 1500;
    }

    @Override
    public final void draw(Canvas g, Paint p) {
        // draw background.
        p.setARGB(this.fadeAlpha, 0x44, 0x44, 0x44);
        g.drawRoundRect(this.bounds, 6, 6, p);
        // draw text.
        String[] lines = this.lines;
        int n = lines == null ? 0 : lines.length;
        if (n > 0) {
            int y = this.y - (int)(style.getAscent());
            int gap = style.getTextSize();
            p.setColor(this.color);
            p.setAlpha(this.fadeAlpha);
            //设置字号
            p.setTextSize(style.getTextSize());
            //设置水平对齐方式
            p.setTextAlign(Paint.Align.LEFT);
            for (int i = 0; i < n; i++) {
                String s = lines[i];
                g.drawText(s, super.x, y, p);
                y += lineGap + gap;
            }
        }
        p.setAlpha(255);
    }

    @Override
    public final void setVisible(boolean newVisible) {
        super.setVisible(newVisible);
        if (newVisible) {
            this.fading = true;
            this.fadeAlpha = 0;
            this.fadeStart = System.currentTimeMillis();
            GameView.getInstance().addTicker(this);
        } else {
            GameView.getInstance().removeTicker(this);
            if (this.listener != null) {
                this.listener.onAction(this.layer);
            }
        }
    }

    @Override
    public final boolean isVisible() {
        return super.visible;
    }

    @Override
    public final void moveTo(int newX, int newY) {
        super.moveTo(newX, newY);
        // The box is padded 5 pixels on each side, using the current width and height, so the size
        // must be set before moving. The box is refreshed only here, not through setPosition.
        this.bounds.set(newX - 5, newY - 5, newX + super.width + 5,
                newY + super.height + 5);
    }

    @Override
    public final void tick(long timestamp) {
        if (this.fading) {
            // Example fade in: 250 ms after fadeStart, alpha is 100; from 500 ms it is held at
            // 200, and fadeStart restarts as the start of the hold.
            if (this.fadeAlpha < 200) {
                this.fadeAlpha = (int) ((timestamp - this.fadeStart) / 500f * 200);
                if (this.fadeAlpha >= 200) {
                    this.fadeAlpha = 200;
                    this.fadeStart = timestamp;
                }
            } else if (timestamp - this.fadeStart >= this.duration) {
                // fadeStart now marks the start of the fade out.
                this.fadeStart = timestamp;
                this.fading = false;
            }
        } else if (this.fadeAlpha > 0) {
            // Mirror of the fade in: 250 ms into the fade out, alpha is 100, and at 500 ms it
            // reaches 0 and the toast hides.
            this.fadeAlpha = 200 - (int) ((timestamp - this.fadeStart) / 500f * 200);
            if (this.fadeAlpha <= 0) {
                this.fadeAlpha = 0;
                this.setVisible(false);
            }
        }
    }

    protected RectF bounds;

    private ActionListener listener;

    protected long fadeStart;
    protected long duration;
    protected int fadeAlpha;
    protected boolean fading;

}
