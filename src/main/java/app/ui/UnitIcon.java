/*
 * Draws a skill tile inside a frame. When enabled, it uses frame 0 and the full tile; otherwise it
 * uses frame 1 and the scaled tile. A SkillInfo marked active keeps it disabled, whatever
 * setEnabled receives.
 */
package app.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.rentenix.manager.Widget;

import game.card.SkillInfo;

public final class UnitIcon extends Widget {

	public UnitIcon(SkillInfo def) {
        super(null);
        // unit must be set before setEnabled, because the override reads unit.active.
        unit = def;
        setEnabled(false);
        
        width = ItemSprites.skillFrame.cols;
        height = ItemSprites.skillFrame.rows;
    }

    @Override
    public final void draw(Canvas c, Paint p) {
        if (enabled)
        {
            ItemSprites.skillFrame.drawFrame(0, x, y, c, p);
    		Bitmap bitmap = ItemSprites.getTileBitmap(unit.id);
            if (bitmap != null)
            {
                // Centres the bitmap in the frame: a 60-wide frame with a 40-wide bitmap gives x +
                // 10.
                c.drawBitmap(bitmap, x + (width - bitmap.getWidth() >> 1),
                    y + (height - bitmap.getHeight() >> 1), p);
            }
        } else
        {
            ItemSprites.skillFrame.drawFrame(1, x, y, c, p);
    		Bitmap bitmap = ItemSprites.getScaledTile(unit.id);
            if (bitmap != null) {
                c.drawBitmap(bitmap, x + (width - bitmap.getWidth() >> 1),
                    y + (height - bitmap.getHeight() >> 1), p);
            }
        }
    }

    @Override
    public final void setEnabled(boolean enable) {
        if (unit.active)
            super.setEnabled(false);
        else
            super.setEnabled(enable);
    }
    
    public SkillInfo unit;
    
}
