/*
 * Draws a strip of four equal background slots for a player's slotF, slotE, slotD and slotC
 * entries, each with a name label and either a suit frame or a lock icon. moveTo computes every
 * slot, label, icon and lock position, and draw only reads them. The slotF and slotE labels can
 * pulse: animate steps primaryColor and secondaryColor between ItemSprites.colorBase and
 * colorTarget. reset and startGlow start the pulses and setModel stops them. notifyChanged asks a
 * parent BattleScreen to refresh, and getAvatarAnchor maps a session slot index to the top centre
 * of its slot.
 */
package app.ui;
import com.rentenix.sanguokill.md.R;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import app.battle.Player;
import app.game.GameState;
import com.rentenix.manager.BitmapCache;
import com.rentenix.manager.Container;
import com.rentenix.manager.GameView;
import com.rentenix.manager.TextStyle;
import com.rentenix.manager.Widget;

public final class PulsePanel extends Widget {
    /**
     * Text style of size 12; draw copies only its text size onto the shared Paint.
     */
    protected static final TextStyle labelFont = TextStyle.forSize(10 + 2);
    /**
     * Each slotN pair is the top-left of a background slot. The Label, Icon and Ready fields of
     * the same ordinal are set from it by moveTo, and Ready is where the lock icon goes.
     */
    private int slot0X;
    private int slot0Y;
    private int firstLabelX;
    private int firstLabelY;
    private int firstIconX;
    private int firstIconY;
    private int firstReadyX;
    private int firstReadyY;
    private int slot1X;
    private int slot1Y;
    private int secondLabelX;
    private int secondLabelY;
    private int secondIconX;
    private int secondIconY;
    private int secondReadyX;
    private int secondReadyY;
    private int slot2X;
    private int slot2Y;
    private int thirdLabelX;
    private int thirdLabelY;
    private int thirdIconX;
    private int thirdIconY;
    private int thirdReadyX;
    private int thirdReadyY;
    private int slot3X;
    private int slot3Y;
    private int fourthLabelX;
    private int fourthLabelY;
    private int fourthIconX;
    private int fourthIconY;
    private int fourthReadyX;
    private int fourthReadyY;
    // 动效
    private int[] primaryColor = {
            ItemSprites.colorBase[0], ItemSprites.colorBase[1],
            ItemSprites.colorBase[2], ItemSprites.colorBase[3]
    };
    /**
     * The same scheme for the slotE label, restarted by startGlow instead of reset.
     */
    private int[] secondaryColor = {
            ItemSprites.colorBase[0], ItemSprites.colorBase[1],
            ItemSprites.colorBase[2], ItemSprites.colorBase[3]
    };
    /**
     * True while the colour is moving toward colorTarget, false while it returns to colorBase.
     */
    private boolean primaryExpanding;
    private boolean primaryAnimating;
    /**
     * Counts arrivals at colorTarget; the count is checked each time the colour gets back to
     * colorBase.
     */
    private int primaryCycles;
    private boolean secondaryExpanding;
    private boolean secondaryAnimating;
    private int secondaryCycles;
    // 数据
    Player model;

    public PulsePanel(Container parent) {
        super(parent);
        Bitmap bg = BitmapCache.getBitmap(R.drawable.zhuangbeilanwei);        
        if (bg != null) {
            width = GameView.getDesignWidth();
            height = bg.getHeight();
        }
    }
    
    /**
     * Restarts the slotF pulse from colorBase, heading toward colorTarget with the count cleared.
     */
    public void reset() {
        primaryExpanding = true;
        primaryCycles = 0;
        System.arraycopy(ItemSprites.colorBase, 0,
                primaryColor, 0, primaryColor.length);
        primaryAnimating = true;
    }
    
    public void animate(long elapse, boolean isScrolling, boolean skew, float zoom) {
        super.animate(elapse, isScrolling, skew, zoom);
        // Each call moves one step. A phase ends as soon as green, blue or red (checked in that
        // order) reaches its bound, and then the whole array snaps to that bound.
        if (primaryAnimating) {
            if (primaryExpanding) {
                primaryColor[1] += ItemSprites.colorStep[1];
                primaryColor[2] += ItemSprites.colorStep[2];
                primaryColor[3] += ItemSprites.colorStep[3];
                boolean finished = false;
                // 动态限制颜色范围
                if (primaryColor[2] >= ItemSprites.colorTarget[2]) {
                    primaryColor[2] = ItemSprites.colorTarget[2];
                    finished = true;
                } else if (primaryColor[3] <= ItemSprites.colorTarget[3]) {
                    primaryColor[3] = ItemSprites.colorTarget[3];
                    finished = true;
                } else if (primaryColor[1] >= ItemSprites.colorTarget[1]) {
                    primaryColor[1] = ItemSprites.colorTarget[1];
                    finished = true;
                }
                if (finished) {
                    // Copying the full target also overwrites alpha and any channel that had not
                    // yet arrived.
                    System.arraycopy(ItemSprites.colorTarget, 0,
                            primaryColor, 0, primaryColor.length);
                    primaryExpanding = false;
                    ++primaryCycles;
                }
            } else {
                primaryColor[1] -= ItemSprites.colorStep[1];
                primaryColor[2] -= ItemSprites.colorStep[2];
                primaryColor[3] -= ItemSprites.colorStep[3];
                boolean finished = false;
                if (primaryColor[2] <= ItemSprites.colorBase[2]) {
                    primaryColor[2] = ItemSprites.colorBase[2];
                    finished = true;
                } else if (primaryColor[3] >= ItemSprites.colorBase[3]) {
                    primaryColor[3] = ItemSprites.colorBase[3];
                    finished = true;
                } else if (primaryColor[1] <= ItemSprites.colorBase[1]) {
                    primaryColor[1] = ItemSprites.colorBase[1];
                    finished = true;
                }               
                if (finished) {
                    System.arraycopy(ItemSprites.colorBase, 0,
                            primaryColor, 0, primaryColor.length);
                    primaryExpanding = true;
                    // The pulse stops at the base after the third peak: rise (1), fall, rise (2),
                    // fall, rise (3), fall, stop. That makes three full pulses, ending on
                    // colorBase.
                    if (primaryCycles >= 3) {
                        primaryAnimating = false;
                    }                    
                }
            }
        }
        // A mirror of the primary pulse for the slotE label, with its own direction, count and
        // colour.
        if (secondaryAnimating) {
            if (secondaryExpanding) {
                secondaryColor[1] += ItemSprites.colorStep[1];
                secondaryColor[2] += ItemSprites.colorStep[2];
                secondaryColor[3] += ItemSprites.colorStep[3];
                boolean finished = false;
                // 动态限制颜色范围
                if (secondaryColor[2] >= ItemSprites.colorTarget[2]) {
                    secondaryColor[2] = ItemSprites.colorTarget[2];
                    finished = true;
                } else if (secondaryColor[3] <= ItemSprites.colorTarget[3]) {
                    secondaryColor[3] = ItemSprites.colorTarget[3];
                    finished = true;
                } else if (secondaryColor[1] >= ItemSprites.colorTarget[1]) {
                    secondaryColor[1] = ItemSprites.colorTarget[1];
                    finished = true;
                }
                if (finished) {
                    System.arraycopy(ItemSprites.colorTarget, 0,
                            secondaryColor, 0, secondaryColor.length);
                    secondaryExpanding = false;
                    ++secondaryCycles;
                }
            } else {
                secondaryColor[1] -= ItemSprites.colorStep[1];
                secondaryColor[2] -= ItemSprites.colorStep[2];
                secondaryColor[3] -= ItemSprites.colorStep[3];
                boolean finished = false;
                if (secondaryColor[2] <= ItemSprites.colorBase[2]) {
                    secondaryColor[2] = ItemSprites.colorBase[2];
                    finished = true;
                } else if (secondaryColor[3] >= ItemSprites.colorBase[3]) {
                    secondaryColor[3] = ItemSprites.colorBase[3];
                    finished = true;
                } else if (secondaryColor[1] <= ItemSprites.colorBase[1]) {
                    secondaryColor[1] = ItemSprites.colorBase[1];
                    finished = true;
                }               
                if (finished) {
                    System.arraycopy(ItemSprites.colorBase, 0,
                            secondaryColor, 0, secondaryColor.length);
                    secondaryExpanding = true;
                    if (secondaryCycles >= 3) {
                        secondaryAnimating = false;
                    }                    
                }
            }
        }
    }
    
    public void draw(Canvas canvas, Paint paint) {        
        Bitmap bg = BitmapCache.getBitmap(R.drawable.zhuangbeilanwei);
        // The four backgrounds are drawn even without a model, so an empty strip still shows.
        if (bg != null) {
            canvas.drawBitmap(bg, slot0X, slot0Y, paint);
            canvas.drawBitmap(bg, slot1X, slot1Y, paint);
            canvas.drawBitmap(bg, slot2X, slot2Y, paint);
            canvas.drawBitmap(bg, slot3X, slot3Y, paint);
        }
        if (model == null) {
            return;
        }
        // Only the text size comes from labelFont; each label sets its own colour below.
        paint.setTextSize(labelFont.getTextSize());
        Bitmap cLockIcon = BitmapCache.getBitmap(R.drawable.lock_2);
        // A null entry leaves its slot background empty. A locked entry shows the lock icon
        // instead of its suit frame.
        if (model.slotF != null) {
            paint.setARGB(primaryColor[0], primaryColor[1], primaryColor[2], primaryColor[3]);
            // typeId here, and shieldType and type below, index the name tables, so each must fall
            // within its array.
            canvas.drawText(ItemSprites.comboNames[model.slotF.typeId], firstLabelX, firstLabelY, paint);
            if (model.slotF.locked) {
                if (cLockIcon != null) {
                    canvas.drawBitmap(cLockIcon, firstReadyX, firstReadyY, paint);
                }
            } else {
                ItemSprites.spriteC.drawFrame(model.slotF.suit,
                        firstIconX, firstIconY, canvas, paint);
            }            
        }
        if (model.slotE != null) {
            paint.setARGB(secondaryColor[0], secondaryColor[1], secondaryColor[2], secondaryColor[3]);
            canvas.drawText(ItemSprites.formationNames[model.slotE.shieldType], secondLabelX, secondLabelY, paint);
            if (model.slotE.locked) {
                if (cLockIcon != null) {
                    canvas.drawBitmap(cLockIcon, secondReadyX, secondReadyY, paint);
                }
            } else {
                ItemSprites.spriteC.drawFrame(model.slotE.suit,
                        secondIconX, secondIconY, canvas, paint);
            }
        }
        if (model.slotD != null) {
            // slotD and slotC labels use a fixed grey; only slotF and slotE follow the animated
            // colours.
            paint.setColor(0xFFBFBFBF);
            canvas.drawText(ItemSprites.buffNames[model.slotD.type], thirdLabelX, thirdLabelY, paint);
            if (model.slotD.locked) {
                if (cLockIcon != null) {
                    canvas.drawBitmap(cLockIcon, thirdReadyX, thirdReadyY, paint);
                }
            } else {
                ItemSprites.spriteC.drawFrame(model.slotD.suit,
                        thirdIconX, thirdIconY, canvas, paint);
            }
        }
        if (model.slotC != null) {
            paint.setColor(0xFFBFBFBF);
            canvas.drawText(ItemSprites.debuffNames[model.slotC.type], fourthLabelX, fourthLabelY, paint);
            if (model.slotC.locked) {
                if (cLockIcon != null) {
                    canvas.drawBitmap(cLockIcon, fourthReadyX, fourthReadyY, paint);
                }
            } else {
                ItemSprites.spriteC.drawFrame(model.slotC.suit,
                        fourthIconX, fourthIconY, canvas, paint);
            }
        }
    }
    
    /**
     * Switching model stops both pulses but leaves the colours where they were, until reset or
     * startGlow copies colorBase back.
     */
    public void setModel(Player model) {
        this.model = model;
        primaryAnimating = false;
        secondaryAnimating = false;
    }
    
    /**
     * Returns the top centre of the slot whose session index equals side, or null if the
     * background bitmap is missing or no index matches. Checks run in the order F, E, D, C, so if
     * two indices are equal the earlier slot wins. For example, slot1X 200 and a 150-wide bitmap
     * give x 275.
     */
    public int[] getAvatarAnchor(int side) {
        Bitmap bg = BitmapCache.getBitmap(R.drawable.zhuangbeilanwei);
        if (bg == null) {
        	return null;
        }
        int[] pt;
        if (side == GameState.session.slotFIndex) {
            pt = new int[2];
            pt[0] = slot0X + (bg.getWidth() >> 1);
            pt[1] = slot0Y;
        } else if (side == GameState.session.slotEIndex) {
            pt = new int[2];
            pt[0] = slot1X + (bg.getWidth() >> 1);
            pt[1] = slot1Y;
        } else if (side == GameState.session.slotDIndex) {  
            pt = new int[2];
            pt[0] = slot2X + (bg.getWidth() >> 1);
            pt[1] = slot2Y;
        } else if (side == GameState.session.slotCIndex) {                 
            pt = new int[2];
            pt[0] = slot3X + (bg.getWidth() >> 1);
            pt[1] = slot3Y;
        } else {
            return null;
        }
        return pt;
    }
    
    public void moveTo(int posX, int posY) {
        super.moveTo(posX, posY);
        Bitmap bg = BitmapCache.getBitmap(R.drawable.zhuangbeilanwei);
        if (bg == null) {
            return;
        }
        final int backW = GameView.getDesignWidth();
        final int panelW = bg.getWidth();
        // 槽位之间的间距
        int gap = (backW - ItemSprites.spriteH.cols - (panelW << 2)) / (4 + 2);
        slot0X = posX + gap;
        slot0Y = posY + 5;
        // The label starts 35 px into its slot; all four rows reuse this first label's y.
        firstLabelX = slot0X + 31 + 4;
        firstLabelY = posY + 5 + (((height - (int) labelFont.getAscent()) >> 1));
        firstIconX = slot0X + 8;
        // The suit frame is centred vertically in the slot by the sprite's row height; the lock
        // icon goes 3 px further right and 2 px lower.
        firstIconY = posY + 5 + ((bg.getHeight() - ItemSprites.spriteC.rows) >> 1);
        firstReadyX = slot0X + 11;
        firstReadyY = firstIconY + 2;
        slot1X = slot0X + panelW + gap;
        slot1Y = slot0Y;
        secondLabelX = slot1X + 31 + 4;
        secondLabelY = firstLabelY;
        secondIconX = slot1X + 8;
        secondIconY = firstIconY;
        secondReadyX = slot1X + 11;
        secondReadyY = secondIconY + 2;
        // Slot 2 skips an extra gap plus spriteH.cols, leaving the middle space between the two
        // pairs. With the numbers above and posX 0, the slots start at 16, 182, 464 and 630.
        slot2X = slot1X + panelW + gap + ItemSprites.spriteH.cols + gap;
        slot2Y = slot0Y;
        thirdLabelX = slot2X + 31 + 4;
        thirdLabelY = firstLabelY;
        thirdIconX = slot2X + 8;
        thirdIconY = firstIconY;
        thirdReadyX = slot2X + 11;
        thirdReadyY = thirdIconY + 2;
        slot3X = slot2X + panelW + gap;
        slot3Y = slot0Y;
        fourthLabelX = slot3X + 31 + 4;
        fourthLabelY = firstLabelY;
        fourthIconX = slot3X + 8;
        fourthIconY = firstIconY;
        fourthReadyX = slot3X + 11;
        fourthReadyY = fourthIconY + 2;   
    }
    
    protected void notifyChanged() {
        super.notifyChanged();
        // 父容器为战场界面时，让其刷新状态面板
        Container p = getParent();
        // Only a BattleScreen parent is told to refresh; any other parent gets only the base
        // notification.
        if (p != null && (p instanceof BattleScreen)) {
            BattleScreen board = (BattleScreen) p;
            board.showUnitDetails(board.statusPanel);                    
        }
    }
    
    public void startGlow(boolean glowing) {
        // Restarts the slotE pulse from colorBase. Passing false still resets the colour and count
        // but leaves the pulse stopped.
        secondaryExpanding = true;
        secondaryCycles = 0; 
        System.arraycopy(ItemSprites.colorBase, 0,
                secondaryColor, 0, secondaryColor.length);
        secondaryAnimating = glowing;
    }
}
