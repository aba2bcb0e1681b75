/*
 * Draws one player's seat: a column of stack markers, a 71 x 47 portrait frame, and the icons,
 * counters and bars placed around the frame. moveTo must run before draw, because it derives the
 * anchors (equipment, marks, count badge, bar, kingdom icon) from the slot position and bitmap
 * sizes, and draw only reads those fields. setModel swaps the Player that draw reads. When the
 * player has no script, only a card back and the progress bar are drawn.
 */
package app.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import app.battle.Player;
import app.game.GameState;
import com.rentenix.manager.BitmapCache;
import com.rentenix.manager.Container;

public final class PlayerCard extends SelectableSlot {
    /**
     * Top-left of the autoPlay icon, placed so the icon sits in the frame's bottom-right corner.
     */
    protected int iconX;
    protected int iconY;
    // layout of the parts around the 71 x 47 frame (contentX/Y), set by moveTo
    protected int hpX, hpY, stackX, stackY, mainIconX, mainIconY;
    protected int armorX, armorY, weaponX, weaponY, horseX, horseY;
    protected int markX, markY, statusIconX, statusIconY, countX, countY;
    protected int barX, barY, barWidth, barHeight, barRight, barBottom;
    protected int leftX, leftY, numberX, numberY, statusX, statusY;

    public PlayerCard(Container parent) {
        super(parent);
        width = 110;
        height = 50;
    }
    
    public void draw(Canvas canvas, Paint paint) { 
        // With no model set, nothing is drawn, not even the card back.
        if (player == null) {
        	return;
        }
        // A negative ownerIndex skips the owner frame.
        if (player.ownerIndex >= 0) {
            ItemSprites.spriteW.drawFrame(player.ownerIndex, hpX, hpY, canvas, paint);
        }        
        if (player.script != null) {
            ItemSprites.drawActionIcon(player.script.generalId, player, contentX, contentY, canvas, paint);
            // 叠将
            Bitmap stackIcon = BitmapCache.getBitmap(2130837912);
            Bitmap emptyIcon = BitmapCache.getBitmap(2130837641);
            // For generalId 36 with scriptOffset above 4, exactly 4 rows are drawn, 9 px apart.
            // Depth 6 gives 2 skeleton rows and then 2 stack rows. Depth 3 gives no skeleton rows,
            // 3 stack rows and 1 empty row.
            if (player.script.generalId == 36 && player.scriptOffset > (53 - 49)) {
                int startY = stackY;
                Bitmap skeletonIcon = BitmapCache.getBitmap(2130837594);
                int filler = player.depth - (53 - 49);
                int i;
                for (i = 0; i < filler; ++i, startY += 9) {
                    canvas.drawBitmap(skeletonIcon, stackX, startY, paint);
                }                        
                for (; i < (53 - 49) && i < player.depth; ++i, startY += 9) {
                    canvas.drawBitmap(stackIcon, stackX, startY, paint);
                }
                for (; i < (53 - 49); ++i, startY += 9) {
                    canvas.drawBitmap(emptyIcon, stackX, startY, paint);
                }
            } else {            
                // Otherwise the column shows depth stack rows and then empty rows up to
                // scriptOffset, giving max(depth, scriptOffset) rows. For example, depth 2 and
                // scriptOffset 5 give 2 stack rows and 3 empty rows.
                int startY = stackY;
                int i = 0;
                for (; i < player.depth; ++i, startY += 9) {
                    canvas.drawBitmap(stackIcon, stackX, startY, paint);
                }
                for (; i < player.scriptOffset; ++i, startY += 9) {
                    canvas.drawBitmap(emptyIcon, stackX, startY, paint);
                }
            }
            if (player.state.skipped) { 
                Bitmap sleepIcon = BitmapCache.getBitmap(2130837919);
                if (sleepIcon != null) {
                    canvas.drawBitmap(sleepIcon, mainIconX, mainIconY, paint);
                }
            }
            if (player.slotA != null) { 
                canvas.drawBitmap(BitmapCache.getBitmap(2130837645), armorX, armorY, paint);
            }
            if (player.slotB != null) {
                canvas.drawBitmap(BitmapCache.getBitmap(2130837697), weaponX, weaponY, paint);
            }
            if (player.slotG != null) {
                canvas.drawBitmap(BitmapCache.getBitmap(2130837511), horseX, horseY, paint);
            }
            if (player.isMarked) {
                canvas.drawBitmap(BitmapCache.getBitmap(2130837648), markX, markY, paint);
            } 
            if (player.state.marked) { 
                Bitmap deadIcon = BitmapCache.getBitmap(2130837580);
                canvas.drawBitmap(deadIcon, statusIconX, statusIconY, paint);
            } 
            final String numString = String.valueOf(player.linkSet.size);
            paint.setARGB(215, 0, 0, 0);
            // Translucent black backing (alpha 215), padded 3 px on each side, 2 px above the text
            // and 4 px below its text size.
            canvas.drawRect(countX - 3, countY - 2, countX + badgeMetrics.measureWidth(numString)
                    + 3, countY + badgeMetrics.getTextSize() + 4, paint);
            // setColor with an opaque value also restores full alpha after the 215 backing.
            paint.setColor(0xFFFFFFFF);
            paint.setTextSize(badgeMetrics.getTextSize());
            // Android reports ascent as negative, so subtracting it puts the top of the text at
            // countY rather than its baseline.
            canvas.drawText(numString, countX, countY - paint.ascent(), paint);
           
            if (player.autoPlay) { 
                Bitmap loyalIcon = BitmapCache.getBitmap(2130837849);
                if (loyalIcon != null) {
                    canvas.drawBitmap(loyalIcon, iconX, iconY, paint);
                }
            }
            // 选中高亮
            if (showOverlay) {
                super.drawHighlight(canvas, paint);
            } else if (player.isInvisible) {
                super.drawSelf(canvas, paint);
            }
            // 进度条
            if (!GameState.featureEnabled) {
                if (player.canAct) {
                    ItemSprites.drawProgressBar(canvas, paint,
                            player.timestamp, player.duration,
                            barX, barY, barRight, barBottom);
                }
            }  
            // 闪烁效果
            if (glowing || lit) {
                // The tint covers exactly the 71 x 47 frame. Alpha is put back to 255 afterwards
                // because the same Paint is reused for the draws that follow.
                paint.setARGB(glowValue, fadeFrom, fadeTo, fadeBase);
                canvas.drawRect(contentX, contentY, contentX + 71, contentY + 47, paint);
                paint.setAlpha(255);
            }  
            // 画武将状态
            if (player.isDisabled) {
                ItemSprites.drawCachedSkillIcon(player.script.generalId, contentX, contentY, canvas, paint);
                // In game mode 3 the skill icon is still drawn but the spriteD frame is left out.
                if (GameState.gameMode != 3) {                            
                    ItemSprites.spriteD.drawFrame(player.ownerIndex,
                            numberX, numberY, canvas, paint);
                }
            }
            // 绘制势力
            ItemSprites.spriteZ.drawFrame(player.script.kingdom, statusX, statusY, canvas, paint);
        } else {
            Bitmap cardBack = BitmapCache.getBitmap(2130837574);
            if (cardBack != null) {
                canvas.drawBitmap(cardBack, contentX, contentY, paint);
            }
            if (!GameState.featureEnabled) {
                if (player.canAct) {
                    ItemSprites.drawProgressBar(canvas, paint,
                            player.timestamp, player.duration,
                            barX, barY, barRight, barBottom);                    
                }
            }             
        }
    }
     
    public void setModel(Player model) {
        this.player = model;
    }

    public void moveTo(int posX, int posY) {
        // Positions here build on one another, so the order matters: the content frame follows the
        // stack column, and the status icon follows the mark.
        super.moveTo(posX, posY);
        stackX = posX + 1;
        stackY = posY + 1;
        Bitmap bg = BitmapCache.getBitmap(2130837912);
        if (bg != null) {
            // The frame starts 2 px right of the stack column: stackX 101 and an 8 px wide icon
            // give contentX 111. If the bitmap is missing, contentX and contentY keep their
            // earlier values.
            contentX = stackX + bg.getWidth() + 2;
            contentY = posY + 1;
        }
        countX = contentX + 2 + 15;
        countY = contentY + 2;       
        // 势力图标
        statusX = contentX - 2;
        statusY = contentY- 7;
        Bitmap cBorder = BitmapCache.getBitmap(2130837849);
        if (cBorder != null) {
            // Right- and bottom-aligned inside the 71 x 47 frame.
            iconX = contentX + 71 - cBorder.getWidth();
            iconY = contentY + 47 - cBorder.getHeight();
        }
        // 装备区
        Bitmap cArmor = BitmapCache.getBitmap(2130837697);
        Bitmap cWeapon = BitmapCache.getBitmap(2130837645); 
        Bitmap cHorse = BitmapCache.getBitmap(2130837511);
        // The three equipment icons run left to right from contentX + 13, overlapping by 2 and 1
        // px, each bottom-aligned 1 px above bottom. They are placed only when all three bitmaps
        // load.
        if (cArmor != null && cWeapon != null && cHorse != null) {            
            weaponX = contentX + 13;
            weaponY = bottom - cArmor.getHeight() - 1;
            
            armorX = weaponX + cArmor.getWidth() - 2;
            armorY = bottom - cWeapon.getHeight() - 1;
            
            horseX = armorX + cWeapon.getWidth() - 1;
            horseY = bottom - cHorse.getHeight() - 1;
        } 
        // 标识状态
        cArmor = BitmapCache.getBitmap(2130837648);
        if (cArmor != null) {            
            // The mark hangs 1 px past the frame's right edge and 6 px above y. The status icon is
            // placed just to its left, which is why the mark must be set first.
            markX = contentX + 71 - cArmor.getWidth() + 1;
            markY = y - 6;
        }
        cArmor = BitmapCache.getBitmap(2130837580);
        if (cArmor != null) {
            statusIconX = markX - cArmor.getWidth();
            statusIconY = markY;
        }
        // 血条区
        hpX = contentX + 71 + 2;
        hpY = posY - 2;
        // A 69 x 3 bar starts 1 px inside the frame's left edge and 1 px below its bottom;
        // barRight and barBottom are the far corner passed to drawProgressBar.
        barWidth = 69;
        barHeight = 3;
        barX = contentX + 1;
        barY = contentY + 47 + 1;
        barRight = barX + barWidth;
        barBottom = barY + barHeight;       
        final Bitmap bg1 = BitmapCache.getBitmap(2130837914);        
        leftX = contentX - bg1.getWidth() - 1;
        leftY = contentY;
        // Right-aligned to the frame using the sprite's column width.
        numberX = contentX + 71 - ItemSprites.spriteD.cols;
        numberY = contentY;        
        Bitmap procedingIcon = BitmapCache.getBitmap(2130837919);
        if (procedingIcon != null) {
            // Centred in the frame, then shifted 8 px to the right.
            mainIconX = contentX + ((71 - procedingIcon.getWidth()) >> 1) + 8;
            mainIconY = contentY + ((47 - procedingIcon.getHeight()) >> 1);
        }
    }
}
