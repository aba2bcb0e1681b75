/*
 * An image button with drawable jianhao, used by MainMenuScreen2 to step the player count down.
 * Its hit area reaches 5 pixels past each edge, so a 20×20 button at (100, 50) accepts taps in the
 * 30×30 box starting at (95, 45).
 */
package app.ui;
import com.rentenix.sanguokill.md.R;

import com.rentenix.manager.Container;
import com.rentenix.manager.ImageWidget;

import app.util.GameUtils;

final class DecrementButton extends ImageWidget {

    DecrementButton(MainMenuScreen2 dialog, Container c) {
        super(c, R.drawable.jianhao);
        this.dialog = dialog;
    }

    @Override
    public final boolean hitTest(int x, int y) {
        return GameUtils.inRect(this.x - 5, this.y - 5, width + 10, height + 10, x, y);
    }
    
    final MainMenuScreen2 dialog;
    
}
