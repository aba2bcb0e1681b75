/*
 * Full-screen modal dialog, created once on first request, that dims everything beneath it and
 * draws an animated sprite centred on the design-size screen. The animation steps forward one
 * frame each time the dialog is drawn.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import com.rentenix.manager.DialogWidget;
import com.rentenix.manager.GameView;

public final class LoadingScreen extends DialogWidget {
	private static LoadingScreen instance;
	
	public static final LoadingScreen getInstance() {
		if (instance == null) {
			instance = new LoadingScreen();
		}
		return instance;
	}
	
	protected LoadingScreen() {
		super(true);
		super.setPosition(0, 0);
		super.setSize(GameView.getDesignWidth(), GameView.getDesignHeight());
	}
	
	@Override
	public final boolean isModal() {
		return true;
	}
	
	@Override
	protected final void drawSelf(Canvas canvas, Paint p) {
		GameView.drawDimBackground(canvas);
		int viewWidth = GameView.getDesignWidth();
		int viewHeight = GameView.getDesignHeight();
		// Centred as (size - sprite size) >> 1, because >> binds looser than -; for example, a
		// width of 800 and a sprite of 100 give 350.
		ItemSprites.spriteL.drawCurrent(viewWidth - ItemSprites.spriteL.cols >> 1,
				viewHeight - ItemSprites.spriteL.rows >> 1, canvas, p);
		ItemSprites.spriteL.nextFrame();
	}
}
