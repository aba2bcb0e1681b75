/*
 * Draws one room seat card: a 71 x 47 card back with the seat's name, rank title, flag icons and
 * seat-number badge. Touches on it become either an info panel or a drag. onTouch tracks the press
 * to tell a tap from a drag, and moveTo fixes the badge corner. onIndexChanged stores a newly
 * chosen seat number and sends it as packet 24, and perform sends the session start message.
 */
package app.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import app.game.GameState;
import app.net.card.CardInfo;
import com.rentenix.manager.BitmapCache;
import com.rentenix.manager.Container;
import com.rentenix.manager.Widget;

public final class SeatView extends Widget implements Actionable, OnIndexChangedListener {
    CardInfo seat;
    /**
     * When true, the info panel receives this view as its callback; otherwise it receives null.
     */
    boolean clickable;
    boolean ownerView;
    int badgeX;
    int badgeY;
    public boolean dragged;
    public int downX;
    public int downY;
 
    public SeatView(Container parent, boolean clickable, boolean ownerView) {
        super(parent);
        this.clickable = clickable;
        this.ownerView = ownerView;
        width = 71;
        height = 47; 
    }
    
    public void perform() {
        GameState.session.sendStartMessage();
    }
    
    public void draw(Canvas canvas, Paint paint) {
        Bitmap cardBack = BitmapCache.getBitmap(2130837574);
        if (cardBack != null) {
            canvas.drawBitmap(cardBack, x, y, paint);
        }
        if (seat != null) { 
            paint.setColor(0xFFF5F5F5);
            paint.setTextSize(12);
            // 画名称
            canvas.drawText(seat.name,
                    x + ((width - (int) paint.measureText(seat.name)) >> 1),
                    y - paint.ascent() + 4, paint);
            paint.setTextSize(16);
            // seat.count is used 1-based: count 1 reads colors[0] and rankTitles[0], so it must be
            // at least 1 and within both arrays.
            paint.setColor(GameState.colors[seat.count - 1]);
            String rankString = GameState.rankTitles[seat.count - 1];
            canvas.drawText(rankString,
                    x + ((width - (int) paint.measureText(rankString)) >> 1),
                    y - paint.ascent() + 22, paint);
            
            if (seat.enabled) { 
                Bitmap gearIcon = BitmapCache.getBitmap(2130837576);
                if (gearIcon != null) {
                    canvas.drawBitmap(gearIcon, x - 12, y - 12, paint);
                }
            }
            if (seat.visible) {
                Bitmap bg2 = BitmapCache.getBitmap(2130837945);
                if (bg2 != null) {
                    canvas.drawBitmap(bg2, x, y, paint);
                }            
            } 
            // 显示座次号
            ItemSprites.spriteE.drawFrame(seat.parent, badgeX, badgeY, canvas, paint);
        }
    }
    
    public boolean onTouch(int event, int x, int y) {
        // 2: 移动, 0: 按下, 1: 抬起
        if (event == 2) {
            // A move counts as a drag once the point leaves an 8 px band around the press point on
            // either axis while the inherited touchDown flag is set.
            if (touchDown && (java.lang.Math.abs(downX - x) > 8
                    || java.lang.Math.abs(downY - y) > 8)) {
                dragged = true;  
            } 
        } else if (event == 0) {
            // A new press clears the drag flag and records the point that the move test compares
            // against.
            dragged = false;
            downX = x;
            downY = y;
        } else if (event == 1) {
            if (touchDown) {
                // A tap opens HeroInfoPanel only for an active seat hit by the release point. A
                // drag hands this view to the parent, which must then be a RoomScreen for the cast
                // to hold.
                if (!dragged) {
                    if (seat != null && seat.active && hitTest(x, y)) {
                        if (clickable) {
                            new HeroInfoPanel(true, false, false, seat, this).show();
                        } else {
                            new HeroInfoPanel(false, false, false, seat, null).show();
                        }                        
                    }
                } else {
                    ((RoomScreen) parent).beginSeatDrag(this);
                }
            }
        }
        // Every event, handled or not, is still passed to the base class.
        return super.onTouch(event, x, y);
    }

    public void moveTo(int posX, int posY) {
        super.moveTo(posX, posY);
        // The badge sits in the bottom-right corner, 2 px lower than flush.
        badgeX = right - ItemSprites.spriteE.cols;
        badgeY = bottom - ItemSprites.spriteE.rows + 2;
    }

    public void onIndexChanged(int index) {
        // 将选择的位置发送出去
        seat.parent = index;
        GameState.session.sendPacket((byte) 24, new byte[] {
                // the host's room handler reads the seat's key and the role (-1 goes as 255)
                seat.key, (byte) index
        });
    }
}
