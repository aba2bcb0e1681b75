/*
 * Plays a sprite-sheet animation one frame per update and marks itself finished after three
 * complete passes through the frames.
 */
package app.animation;

import com.rentenix.manager.SpriteSheet;

import java.io.IOException;

public final class AnimationTimer extends SpriteEffect {
	// “计时器”动画——共播放 3 轮，就结束。
    int loopCount = 0;

	public AnimationTimer() {
		super(createFrameSet());
	}
	
	private static final SpriteSheet createFrameSet() {
		SpriteSheet ss = null;
		try {
			ss = new SpriteSheet(2130837698, 5, 1, true);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// May be null if loading failed; update then finishes the effect on its first call.
		return ss;
	}
	
    @Override
    public final void update(long timeElapsed) {
        if (sprite == null) {
            finished = true;
            return;
        }
        frameIndex++;
            
        if (frameIndex >= sprite.count) {
            frameIndex = 0;
            loopCount++;
            if (loopCount < 3) return;
            finished = true;
        }
    }
}
