/*
 * A 51×74 widget that draws item sprite -1, with a dimmed band over its lower part holding the
 * remaining-card and shuffle counts as wrapped lines. setInfo computes those lines and the band's
 * geometry, and it must run before the first draw, which iterates lines. notifyChanged toggles the
 * popup's unit bar only when the session's magicBonus is positive, and otherwise shows a message.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.rentenix.manager.Container;
import com.rentenix.manager.GameView;
import com.rentenix.manager.TextStyle;
import com.rentenix.manager.Widget;
import app.game.GameState;
import app.util.GameUtils;

/**
 * 显示剩余牌数与洗牌次数的面板
 *
 */
public final class ShuffleInfoPanel extends Widget {

    private static final TextStyle font = TextStyle.forSize(12);

    int boundX;

    int boundY;
    
    int bottom2;
    
    int boundRight;

    int firstLineY;

    String[] lines;

    int lineX;
    
    public ShuffleInfoPanel(Container parent) {
        super(parent);

        width = 51;
        height = 74;
    }

    @Override
    public void draw(Canvas canvas, Paint paint){
        ItemSprites.drawItem(-1, x, y, canvas, paint);

        GameView.drawDimRect(canvas, x + boundX, y + boundY, x + boundRight, y + bottom2);

        paint.setColor(Color.WHITE);

        int h = font.getTextSize();
        paint.setTextSize(h);

        // Lines advance by the text size plus 3, the same per-line height that setInfo uses for
        // the band.
        h = h + 3;
        int ty = y + firstLineY;
        for (int i = 0; i < lines.length; i++) {

            canvas.drawText(lines[i], x + lineX, ty, paint);
            ty += h;
        }
    }

    @Override
    protected void notifyChanged() {
        super.notifyChanged();
        
        if (!GameState.featureEnabled) {
            return;
        }
        
        if (GameState.session.state.magicBonus > 0) {
            GameState.popupAd.unitBar.setVisible(!GameState.popupAd.unitBar.visible);
        } else {
            GameView.getInstance().showMessage("您必须使用奇策卡【心眼】后才能查看游戏剩余的牌");
        }
    }

    public void setInfo(int shuffleCount, int remainingCount) {
        String temp = "剩" + remainingCount + "张\n洗牌" + shuffleCount + "次";
        lines = GameUtils.wrapTextByLines(temp, width - 2, font);

        boundX = 0;
        // The band is as tall as the lines need, plus 3. With text size 12 and two lines, boundY =
        // 74 − 30 − 3 = 41, so the band covers y+41 to y+74.
        boundY = (height - (3 + font.getTextSize()) * lines.length) - 3;
        boundRight = width;
        bottom2 = height;

        lineX = 3;
        firstLineY = boundY -  (int)font.getAscent() + 3;
    }
}
