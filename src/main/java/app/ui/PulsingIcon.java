/*
 * A toggle icon for a BattleScreen that, while enabled, pulses an overlay bitmap. Each animate
 * call steps the overlay's alpha by 10 between 0 and 255 and reverses at each end. draw then
 * paints the overlay over the normal toggle at that alpha.
 */
package app.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.rentenix.manager.BitmapCache;
import com.rentenix.manager.Container;
import com.rentenix.manager.SpriteSheet;

final class PulsingIcon extends ToggleOption
{
    /**
     * fadingOut gives the current direction; alpha4 is the overlay alpha, kept between 0 and 255.
     */
    boolean fadingOut;
    int alpha4;
    final BattleScreen owner;
    
    PulsingIcon(final BattleScreen owner1, final Container parent, final SpriteSheet spriteSheet) {
        super(parent, spriteSheet);
        this.alpha4 = 0;
        this.owner = owner1;
    }
    
    @Override
    public final void animate(final long time, final boolean touchDown, final boolean xMove, final float xdp) {
        super.animate(time, touchDown, xMove, xdp);
        // While disabled, alpha and direction stay frozen and the overlay is not drawn.
        if (this.enabled) {
            if (this.fadingOut) {
                this.alpha4 -= 10;
                if (this.alpha4 < 0) {
                    this.alpha4 = 0;
                    this.fadingOut = false;
                }
            }
            else {
                this.alpha4 += 10;
                // Rising from 0 by 10, alpha4 reaches 260 on the 26th step, is clamped to 255 and
                // turns to falling. Falling then goes 245 ... 5, -5, which is clamped to 0.
                if (this.alpha4 > 255) {
                    this.alpha4 = 255;
                    this.fadingOut = true;
                }
            }
        }
    }
    
    @Override
    public final void draw(final Canvas canvas, final Paint paint) {
        super.draw(canvas, paint);
        if (this.enabled) {
            final Bitmap bmp = BitmapCache.getBitmap(2130837679);
            if (bmp != null) {
                paint.setAlpha(this.alpha4);
                canvas.drawBitmap(bmp, this.x, this.y, paint);
            }
        }
    }
}
