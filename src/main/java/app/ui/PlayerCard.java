package app.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import app.battle.Player;
import app.game.GameState;
import com.rentenix.manager.BitmapCache;
import com.rentenix.manager.Container;

public final class PlayerCard extends PlayerBase {
    protected int iconX;
    protected int iconY;

    public PlayerCard(Container parent) {
        super(parent);
        width = 110;
        height = 50;
    }
    
    public void draw(Canvas canvas, Paint paint) { 
        if (model == null) {
        	return;
        }
        if (model.hp >= 0) {
            SpriteDrawer.spriteW.draw(model.hp, hpX, hpY, canvas, paint);
        }        
        if (model.general != null) {
            SpriteDrawer.drawActionIcon(model.general.generalId, model, avatarX, avatarY, canvas, paint);
            // 叠将
            Bitmap stackIcon = BitmapCache.getBitmap(2130837912);
            Bitmap emptyIcon = BitmapCache.getBitmap(2130837641);
            if (model.general.generalId == 36 && model.totalStacks > (53 - 49)) {
                int startY = stackY;
                Bitmap skeletonIcon = BitmapCache.getBitmap(2130837594);
                int filler = model.filledStacks - (53 - 49);
                int i;
                for (i = 0; i < filler; ++i, startY += 9) {
                    canvas.drawBitmap(skeletonIcon, stackX, startY, paint);
                }                        
                for (int j = i + filler; j < model.filledStacks; ++j, startY += 9) {
                    canvas.drawBitmap(stackIcon, stackX, startY, paint);
                }
            } else {            
                int startY = stackY;
                int i = 0;
                for (; i < model.filledStacks; ++i, startY += 9) {
                    canvas.drawBitmap(stackIcon, stackX, startY, paint);
                }
                for (; i < model.totalStacks; ++i, startY += 9) {
                    canvas.drawBitmap(emptyIcon, stackX, startY, paint);
                }
            }
            if (model.unit.isStale) { 
                Bitmap sleepIcon = BitmapCache.getBitmap(2130837919);
                if (sleepIcon != null) {
                    canvas.drawBitmap(sleepIcon, mainIconX, mainIconY, paint);
                }
            }
            if (model.armor != null) { 
                canvas.drawBitmap(BitmapCache.getBitmap(2130837645), armorX, armorY, paint);
            }
            if (model.weaponItem != null) {
                canvas.drawBitmap(BitmapCache.getBitmap(2130837697), weaponX, weaponY, paint);
            }
            if (model.horseItem != null) {
                canvas.drawBitmap(BitmapCache.getBitmap(2130837511), horseX, horseY, paint);
            }
            if (model.marked) {
                canvas.drawBitmap(BitmapCache.getBitmap(2130837648), markX, markY, paint);
            } 
            if (model.unit.isMarked) { 
                Bitmap deadIcon = BitmapCache.getBitmap(2130837580);
                canvas.drawBitmap(deadIcon, statusIconX, statusIconY, paint);
            } 
            final String numString = String.valueOf(model.counter.value);
            paint.setARGB(215, 0, 0, 0);
            canvas.drawRect(countX - 3, countY - 2, countX + countStyle.measureWidth(numString)
                    + 3, countY + countStyle.getTextSize() + 4, paint);
            paint.setColor(0xFFFFFFFF);
            paint.setTextSize(countStyle.getTextSize());
            canvas.drawText(numString, countX, countY - paint.ascent(), paint);
           
            if (model.loyal) { 
                Bitmap loyalIcon = BitmapCache.getBitmap(2130837849);
                if (loyalIcon != null) {
                    canvas.drawBitmap(loyalIcon, iconX, iconY, paint);
                }
            }
            // 选中高亮
            if (showOverlay) {
                super.drawHighlight(canvas, paint);
            } else if (model.disabled) {
                super.drawDisabledOverlay(canvas, paint);
            }
            // 进度条
            if (!GameState.featureEnabled) {
                if (model.pinned) {
                    SpriteDrawer.drawProgressBar(canvas, paint,
                            model.progressValue, model.progressMax,
                            barX, barY, barRight, barBottom);
                }
            }  
            // 闪烁效果
            if (flashing || hovered) {
                paint.setARGB(pulseAlpha, redChannel, greenChannel, blueChannel);
                canvas.drawRect(avatarX, avatarY, avatarX + 71, avatarY + 47, paint);
                paint.setAlpha(255);
            }  
            // 画武将状态
            if (model.showStatus) {
                SpriteDrawer.drawCachedSkillIcon(model.general.generalId, avatarX, avatarY, canvas, paint);
                if (GameState.gameMode != 3) {                            
                    SpriteDrawer.spriteD.draw(model.hp,
                            numberX, numberY, canvas, paint);
                }
            }
            // 绘制势力
            SpriteDrawer.spriteZ.draw(model.general.kingdom, statusX, statusY, canvas, paint);
        } else {
            Bitmap cardBack = BitmapCache.getBitmap(2130837574);
            if (cardBack != null) {
                canvas.drawBitmap(cardBack, avatarX, avatarY, paint);
            }
            if (!GameState.featureEnabled) {
                if (model.pinned) {
                    SpriteDrawer.drawProgressBar(canvas, paint,
                            model.progressValue, model.progressMax,
                            barX, barY, barRight, barBottom);                    
                }
            }             
        }
    }
     
    public void setModel(Player model) {
        this.model = model;
    }

    public void moveTo(int posX, int posY) {
        super.moveTo(posX, posY);
        stackX = armorX + 1;
        stackY = posY + 1;
        Bitmap bg = BitmapCache.getBitmap(2130837912);
        if (bg != null) {
            avatarX = stackX + bg.getWidth() + 2;
            avatarY = posY + 1;
        }
        countX = avatarX + 2 + 15;
        countY = avatarY + 2;       
        // 势力图标
        statusX = avatarX - 2;
        statusY = avatarY- 7;
        Bitmap cBorder = BitmapCache.getBitmap(2130837849);
        if (cBorder != null) {
            iconX = avatarX + 71 - cBorder.getWidth();
            iconY = avatarY + 47 - cBorder.getHeight();
        }
        // 装备区
        Bitmap cArmor = BitmapCache.getBitmap(2130837697);
        Bitmap cWeapon = BitmapCache.getBitmap(2130837645); 
        Bitmap cHorse = BitmapCache.getBitmap(2130837511);
        if (cArmor != null && cWeapon != null && cHorse != null) {            
            weaponX = avatarX + 13;
            weaponY = bottom - cArmor.getHeight() - 1;
            
            armorX = weaponX + cArmor.getWidth() - 2;
            armorY = bottom - cWeapon.getHeight() - 1;
            
            horseX = armorX + cWeapon.getWidth() - 1;
            horseY = bottom - cHorse.getHeight() - 1;
        } 
        // 标识状态
        cArmor = BitmapCache.getBitmap(2130837648);
        if (cArmor != null) {            
            markX = avatarX + 71 - cArmor.getWidth() + 1;
            markY = y - 6;
        }
        cArmor = BitmapCache.getBitmap(2130837580);
        if (cArmor != null) {
            statusIconX = markX - cArmor.getWidth();
            statusIconY = markY;
        }
        // 血条区
        hpX = avatarX + 71 + 2;
        hpY = posY - 2;
        barWidth = 69;
        barHeight = 3;
        barX = avatarX + 1;
        barY = avatarY + 47 + 1;
        barRight = barX + barWidth;
        barBottom = barY + barHeight;       
        final Bitmap bg1 = BitmapCache.getBitmap(2130837914);        
        leftX = avatarX - bg1.getWidth() - 1;
        leftY = avatarY;
        numberX = avatarX + 71 - SpriteDrawer.spriteD.width;
        numberY = avatarY;        
        Bitmap procedingIcon = BitmapCache.getBitmap(2130837919);
        if (procedingIcon != null) {
            mainIconX = avatarX + ((71 - procedingIcon.getWidth()) >> 1) + 8;
            mainIconY = avatarY + ((47 - procedingIcon.getHeight()) >> 1);
        }
    }
}
