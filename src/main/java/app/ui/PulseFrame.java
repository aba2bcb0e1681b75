/*
 * A card widget that can draw a pulsing white outline around its 71 by 47 frame, a dimmed caption
 * box along its bottom, and a badge icon in its top-right corner. animate advances the pulse
 * timing and draw reads the same state, so both must run every frame for the effect to show.
 * setData chooses the caption and computes its box. moveTo places the frame origin and the badge.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

import app.game.GameState;
import app.slots.Settings;
import app.util.GameUtils;
import com.rentenix.manager.GameView;
import com.rentenix.manager.TextStyle;

public final class PulseFrame extends BaseCard {
	private static TextStyle textStyle = TextStyle.forSize(12);

	int boxTop;
	int boxLeft;
	int boxBottom;
	int boxRight;
	int textOffsetX;
	int textOffsetY;
	int badgeX;
	int badgeY;
	String[] lines;
	private boolean pulseHidden;
	boolean pulsing;
	private int pulseStep;
	private int fadeAlpha;
	private long nextFrameTime;
	private int[] pulseOffsets = new int[] { 0, 1, 2, 3, 4 };
	private int[] pulseAlphas = new int[] { 255, 200, 145, 90, 35 };
	int level = -1;
	int group = -1;
	int kind = 0;
	int iconIndex = -1;
	boolean sticky;
	// the tile's general may be chosen next (TileBoard); only active tiles are enabled
	boolean active;

	public PulseFrame(int i, int j, int k) {
		this(i, j, k, true);
	}

	public PulseFrame(int i, int j, int k, boolean flag) {
		super(i, j, k);
		sticky = flag;
	}

	public final void setData(int level, int group, int kind, int iconIndex) {
		this.level = level;
		this.group = group;
		this.kind = kind;
		this.iconIndex = iconIndex;
		if (kind != 0) {
			// Caption lines are wrapped to width - 2. lines stays null while kind is 0, and draw
			// only reads it when kind is non-zero.
			lines = GameUtils.wrapTextByLines(Settings.labels[kind], width - 2,
					textStyle);
			boxLeft = 0;
			boxRight = 71;
			// The box rises one line height (text size + 1) per line from the bottom: size 12, 2
			// lines and height 48 give boxTop 22.
			boxTop = height - (1 + textStyle.getTextSize()) * lines.length;
			boxBottom = 1 + height;
			textOffsetX = 1;
			textOffsetY = boxTop - (int) textStyle.getAscent();
		}
	}

	// Fades the frame in, then draws it expanding outward step by step before pausing.
	@Override
	public final void animate(long l, boolean flag, boolean flag1, float f) {
		super.animate(l, flag, flag1, f);
		if (pulsing) {
			// During fade-in, alpha rises by 80 every 80 ms (80, 160, 240, then clamped to 255).
			// The full frame then holds, and the expansion starts 240 + 65 ms later.
			if (pulseStep == 0 && fadeAlpha < 255) {
				if (l - nextFrameTime >= 80L) {
					fadeAlpha += 80;
					if (fadeAlpha >= 255) {
						fadeAlpha = 255;
						nextFrameTime = 240L + l;
					} else {
						nextFrameTime = l;
					}
					pulseHidden = false;
				}
			} else if (l - nextFrameTime >= 65L) {
				pulseStep++;
				// After step 4 the outline hides for 1500 ms. Because fade-in waits a further 80
				// ms, the next fade starts 1580 ms after the last step.
				if (pulseStep >= pulseAlphas.length) {
					pulseStep = 0;
					fadeAlpha = 0;
					pulseHidden = true;
					nextFrameTime = 1500L + l;
				} else {
					pulseHidden = false;
					nextFrameTime = l;
				}
			}
		}
	}

	@Override
	public final void draw(Canvas canvas, Paint paint) {
		super.draw(canvas, paint);
		if (pulsing && !pulseHidden) {
			if (pulseStep == 0) {
				paint.setColor(-1);
				paint.setAlpha(fadeAlpha);
				int i = originX;
				int l = originY;
				int i1 = originX + 71;
				int j1 = originY + 47;
				canvas.drawLine(i, l, i1, l, paint);
				canvas.drawLine(i, j1, i1 + 1, j1, paint);
				canvas.drawLine(i, l, i, j1, paint);
				canvas.drawLine(i1, l, i1, j1, paint);
			} else {
				paint.setColor(-1);
				paint.setAlpha(pulseAlphas[pulseStep]);
				// Each step grows the outline by pulseOffsets pixels on every side and fades it
				// with pulseAlphas, so step 4 is drawn 4 pixels out at alpha 35.
				int i = originX - pulseOffsets[pulseStep];
				int j = originY - pulseOffsets[pulseStep];
				int k = 71 + originX + pulseOffsets[pulseStep];
				int l = originY + 47 + pulseOffsets[pulseStep];
				canvas.drawLine(i, j, k, j, paint);
				canvas.drawLine(i, l, k + 1, l, paint);
				canvas.drawLine(i, j, i, l, paint);
				canvas.drawLine(k, j, k, l, paint);
			}
		}
		if (kind != 0 && level < 5) {
			GameView.drawDimRect(canvas, boxLeft + originX, y + boxTop, boxRight + originX,
					boxBottom + y);
			// The caption is coloured only when the tile is enabled and its level is at most the
			// game's current level; otherwise it is white.
			if (level <= GameState.gameInfo.level && enabled) {
				paint.setColor(-8094);
			} else {
				paint.setColor(-1);
			}
			int i = textStyle.getTextSize();
			paint.setTextSize(i);
			int i1 = i + 1;
			int l = textOffsetX + originX;
			int i2 = textOffsetY + y;
			for (int j = 0; j < lines.length; j++) {
				canvas.drawText(lines[j], l, i2, paint);
				i2 += i1;
			}

		}
		if (iconIndex >= 0) {
			paint.reset();
			if (enabled) {
				ItemSprites.instance.drawFrame(iconIndex, badgeX, badgeY, canvas, paint);
			} else {
				// Disabled tiles use the sprite frame 8 positions after the enabled one.
				ItemSprites.instance.drawFrame(8 + iconIndex, badgeX, badgeY, canvas,
						paint);
			}
		}
	}

	@Override
	public final void moveTo(int x, int y) {
		super.moveTo(x, y);
		// Sticky frames keep the origin, icon and label positions they already have. The badge is
		// recomputed either way, at the frame's right edge inset by the sprite's cols.
		if (!sticky) {
			originX = 1 + this.x;
			originY = 1 + this.y;
			iconX = originX + 1 + 71;
			iconY = 1 + this.y;
			labelX = originX - 2;
			labelY = originY - 7;
		}
		badgeX = 71 + originX - ItemSprites.instance.cols;
		badgeY = originY;
	}
}
