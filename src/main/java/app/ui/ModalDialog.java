/*
 * A base for overlays that darken a fixed rectangle of the screen and draw their children on top.
 * A dialog starts hidden; show and hide toggle its visibility, and hide also notifies
 * GameState.popupAd. Touches that no child handles are still consumed when they go down inside the
 * darkened area, so they do not reach widgets underneath.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import app.game.GameState;
import com.rentenix.manager.Container;
import com.rentenix.manager.GameView;
import com.rentenix.manager.TextStyle;
import com.rentenix.manager.WidgetContainer;

public abstract class ModalDialog extends WidgetContainer
{
    protected static final TextStyle textStyle;
    protected final Rect bounds;
    
    static {
        textStyle = TextStyle.forSize(12);
    }
    
    public ModalDialog(final Container area, final Rect bounds) {
        super(area);
        this.bounds = bounds;
        // setSize clamps to the design size and centres the dialog. The moveTo that follows then
        // replaces that centred position with the rectangle's own corner.
        this.setSize(bounds.width(), bounds.height());
        this.moveTo(bounds.left, bounds.top);
        this.setVisible(false);
    }
    
    @Override
    public final void setSize(int w, int h) {
        final int gameWidth = GameView.getDesignWidth();
        if (w > gameWidth)
            w = gameWidth;
        final int gameHeight = GameView.getDesignHeight();
        if (h > gameHeight)
            h = gameHeight;
        super.setSize(w, h);
        // Shift binds looser than subtraction, so this is (remaining space) / 2, e.g. (480 - 300)
        // >> 1 = 90.
        this.moveTo(gameWidth - w >> 1, gameHeight - h >> 1);
    }
    
    @Override
    public void draw(final Canvas canvas, final Paint paint) {
        // Alpha 120 of 255 gives a partly transparent black veil over the bounds.
        paint.setARGB(120, 0, 0, 0);
        canvas.drawRect(this.bounds, paint);
        // The paint is reset so children are not drawn with the veil's colour and alpha.
        paint.reset();
        super.draw(canvas, paint);
    }
    
    @Override
    public final boolean onTouch(final int action, final int x, final int y) {
        boolean handled = super.onTouch(action, x, y);
        if (!handled) {
            if (action == 0) {
                // Only a down event (action 0) inside the bounds is claimed. Moves and ups that no
                // child wants are passed on.
                handled = this.bounds.contains(x, y);
            }
        }
        return handled;
    }
    
    public void show() {
        this.setVisible(true);
    }
    
    public void hide() {
        this.setVisible(false);
        // GameState.popupAd must be non-null when a dialog is hidden.
        GameState.popupAd.onHide();
    }
}
