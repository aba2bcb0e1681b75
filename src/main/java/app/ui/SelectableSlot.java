/*
 * Base class for a 71 x 47 battle-seat slot that animates two effects and turns touches into
 * actions. animate steps a glow level for lit or glowing slots. When the seat's player is
 * invisible, animate also runs a blink cycle whose phase, alpha and blinkOff values drawSelf reads
 * to paint a fading white outline. onTouch separates taps from drags: a tap inside the slot opens
 * its stats, while a drag acts according to GameState.gameMode, for example by opening the action
 * menu, which reports the chosen row back through onIndexChanged.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;

import app.battle.Player;
import app.game.GameState;
import app.slots.BattleUnit;
import app.util.GameUtils;
import com.rentenix.manager.Container;
import com.rentenix.manager.TextStyle;
import com.rentenix.manager.Widget;

public abstract class SelectableSlot extends Widget implements OnIndexChangedListener {

	// text of the equipment rows (CardView)
	static TextStyle	labelMetrics	= TextStyle.forSize(10);
	// hand count badge
	static TextStyle	badgeMetrics	= TextStyle.forSize(14);
	public int			anchorX;
	public int			anchorY;

	// slot rectangle origin, 71 x 47 (the avatar frame)
	public int			contentX;
	public int			contentY;

	// 单位: the seat's player (callers also said unit, battleUnit, model)
	public Player	player;

	public int selectedIndex;

	// where the action menu opens: 0 right, 1 below, 2 left (CardView: 2 = right column)
	public int	mode;
	public int	slotCount;

	public int	level;
	public int	levelMax;
	public int	expValue;
	public int	expMax;
	public int	hpValue;
	public int	hpMax;
	public int	mpValue;
	public int	mpMax;
	public int	strValue;
	public int	strMax;
	public int	wisValue;
	public int	wisMax;
	public int	defValue;
	public int	defMax;
	public int	spdValue;
	public int	spdMax;
	public int	chrValue;
	public int	chrMax;
	public int	lckValue;
	public int	lckMax;
	public int	atkValue;
	public int	atkMax;
	public int	rngValue;
	public int	rngMax;
	public int	costValue;
	public int	costMax;
	public int	iconIndex;

	public boolean	lit;
	public boolean	dragging;
	public boolean	glowing;
	public boolean	locked;
	public boolean	inputEnabled;
	public boolean glowFading;
	// draw the red selection outline (drawHighlight) over the slot
	public boolean showOverlay;


	/**
	 * Recorded from System.currentTimeMillis by startGlow and flashFull; animate subtracts it from
	 * elapsedTime, so both must use that clock.
	 */
	public long		glowStartTime;
	public int		glowValue;
	public boolean	glowRising;

	public int	touchStartX, touchStartY;
	public int fadeFrom, fadeTo, fadeBase;

	/**
	 * Indexed by blink phase 1 to 4: each step draws the outline 1 px further out and fainter;
	 * phase 0 uses alpha instead.
	 */
	private final int[]	insets		= { 0, 1, 2, 3, 4 };
	private final int[]	alphaLevels	= { 0xff, 0xc8, 0x91, 0x5a, 0x23 };


	private boolean blinkOff;
	private int	phase, alpha;
	private long nextTime;

	public SelectableSlot(Container p) {
		super(p);

		// Default flags
		mode = 0;
		locked = false;
		glowing = false;
		lit = false;
		phase = 0;
		alpha = 0;
		inputEnabled = true;
		selectedIndex = -1;
	}

	@Override
	public void animate(long elapsedTime, boolean paused, boolean bottom, float ratio) {
		super.animate(elapsedTime, paused, bottom, ratio);

		// Worked start: startGlow sets glowValue 0 with glowRising false, so the first frame
		// computes 0 - 10 < 0x3f, clamps to 0x3f and starts rising in steps of 10 to 0x80.
		if (lit || glowing) {
			if (!glowFading) {
				long ms = elapsedTime - glowStartTime;
				// After 1500 ms the oscillation stops and glowValue moves 10 per frame toward
				// 0x55, then holds there.
				if (ms > 1500) {
					if (glowValue != 0x55) {
						if (glowValue < 0x55) {
							glowValue += 10;
							if (glowValue > 0x55) {
								glowValue = 0x55;
							}
						} else if (glowValue > 0x55) {
							glowValue -= 10;
							if (glowValue < 0x55) {
								glowValue = 0x55;
							}
						}
					}
				} else {
					if (glowRising) {
						glowValue += 10;
						if (glowValue > 0x80) {
							glowValue = 0x80;
							glowRising = false;
						}
					} else {
						glowValue -= 10;
						if (glowValue < 0x3f) {
							glowValue = 0x3f;
							glowRising = true;
						}
					}
				}
			} else {
				if (glowValue != 0) {
					// Fading ends only when a step takes glowValue below 0; that step clamps it to
					// 0 and clears both lit and glowing.
					glowValue -= 10;
					if (glowValue < 0) {
						glowValue = 0;
						lit = glowing = false;
					}
				}
			}
		}

		if (player == null || !player.isInvisible) {
			return;
		}

		// Phase 0 raises alpha by 80 every 80 ms (0, 80, 160, 240, then clamped to 255). After
		// holding for 240 + 65 ms, phases 1 to 4 follow every 65 ms.
		if (phase == 0) {
			if (alpha < 0xff) {
				if (elapsedTime - nextTime < 80) {
					return;
				}

				alpha += 80;
				if (alpha >= 0xff) {
					alpha = 0xff;
					blinkOff = false;
					nextTime = elapsedTime + 240;
				} else {
					nextTime = elapsedTime;
					blinkOff = false;
				}
			} else {
				if (elapsedTime - nextTime < 65) {
					return;
				}

				phase++;

				// Past phase 4 the cycle resets and hides the outline for 1500 ms; the next alpha
				// rise then waits a further 80 ms.
				if (phase >= alphaLevels.length) {
					nextTime = elapsedTime + 1500;
					blinkOff = true;
					phase = 0;
					alpha = 0;
				} else {
					nextTime = elapsedTime;
					blinkOff = false;
				}
			}
		} else {
			if (elapsedTime - nextTime < 65) {
				return;
			}

			phase++;

			if (phase >= alphaLevels.length) {
				phase = 0;
				alpha = 0;
				blinkOff = true;
				nextTime = elapsedTime + 1500;
			} else {
				nextTime = elapsedTime;
				blinkOff = false;
			}
		}
	}

	public final void startGlow(boolean active, boolean dir) {
		glowing = active;

		if (!active)
			return;

		// dir picks a rising fade range (0 to 0xff) or a falling one; the glow level itself always
		// restarts at 0.
		if (dir) {
			fadeFrom = 0;
			fadeTo = 0xff;
			fadeBase = 0;
		} else {
			fadeFrom = 0xff;
			fadeTo = 0;
			fadeBase = 0;
		}

		glowValue = 0;
		glowRising = false;
		glowFading = false;
		glowStartTime = System.currentTimeMillis();
	}

	public final void beginGlowFade() {
		glowFading = true;
	}

	/**
	 * Same restart as startGlow, but it sets lit instead of glowing and pins all three fade values
	 * at 0xff.
	 */
	public final void flashFull() {
		lit = true;

		fadeFrom = fadeTo = fadeBase = 0xff;
		glowValue = 0;
		glowRising = false;
		glowFading = false;
		glowStartTime = System.currentTimeMillis();
	}

	/**
	 * Hit test against the 71 x 47 slot rectangle only; a touch elsewhere in the widget opens
	 * nothing and returns false.
	 */
	public boolean tryOpen(int ox, int oy) {
		if (GameUtils.inRect(contentX, contentY, 71, 47, ox, oy)) {
			GameState.popupAd.showUnitStats(this);
			return true;
		}

		return false;
	}

	@Override
	public final boolean onTouch(int action, int ox, int oy) {
		if (inputEnabled) {
			if (action == MotionEvent.ACTION_MOVE) {
				if (touchDown) {
					// A move of more than 8 px on either axis from the down point turns the
					// gesture into a drag, so the release is not treated as a tap.
					if (Math.abs(this.touchStartX - ox) > 8 || Math.abs(touchStartY - oy) > 8) {
						dragging = true;
					}
				}
			} else if (action == MotionEvent.ACTION_DOWN) {
				this.dragging = false;
				this.touchStartX = ox;
				this.touchStartY = oy;
			} else if (action == MotionEvent.ACTION_UP) {
				if (touchDown) {
					if (!dragging) {
						tryOpen(ox, oy);
					} else {

						BattleScreen b = GameState.popupAd;

						// In mode 0 the drag is ignored for the status panel, an empty seat, a
						// disabled player, owner 0, or a node with a parent. In mode 1 only the
						// status panel reacts.
						switch (GameState.gameMode) {
							case 0: {
								if (this == b.statusPanel) {
									return super.onTouch(action, ox, oy);
								}

								Player u = player;
								if (u != null) {
									if (u.isDisabled) {
										return super.onTouch(action, ox, oy);
									}

									if (u.ownerIndex == 0) {
										return super.onTouch(action, ox, oy);
									}
								} else {
									return super.onTouch(action, ox, oy);
								}

								if (u.node.parent >= 0) {
									return super.onTouch(action, ox, oy);
								}

								// slot type 2 opens the menu to the left of the slot
								int x, y;
								if (this.mode == 2) {
									x = contentX - ItemSprites.actionMenuFrame.cols;
									y = contentY;
								} else {
									x = contentX + 71;
									y = contentY;
								}

								// Registering this slot as listener routes the chosen menu index
								// into selectedIndex through onIndexChanged.
								b.actionMenu.listener = this;
								b.actionMenu.moveTo(x, y);
								b.actionMenu.setVisible(true);
								b.waiting = true;
							}
								break;
							case 1:
								if (this == b.statusPanel) {
									if (GameState.session.eventQueue.peekState() == 4
											&& GameState.session.confirmed) {
										// 显示
										GameState.gameInfo.setup(GameState.session.script.generalId, GameState.session.depth);
										b.equipPanel.populate(GameState.gameInfo);
										b.equipPanel.refresh(true);
									} else {
										b.showBanner("您的出牌阶段才能换武将", false);
									}

									// Recorded and saved whether or not the swap was allowed, so
									// one drag attempt sets the flag.
									GameState.settings.hasDragHead = true;
									GameState.settings.save();

									// 隐藏消息框
									b.messageBox.setVisible(false);
								}
								break;
							default:
								break;
						}

					}
				}
			}
		}
		// Every path, including the handled drag cases, ends by passing the event to the base
		// Widget handling.
		return super.onTouch(action, ox, oy);
	}

	protected final void drawSelf(Canvas canvas, Paint paint) {
		// While blinkOff is set, nothing is drawn, which produces the 1500 ms gap between blinks.
		if (blinkOff)
			return;

		if (phase == 0) {
			paint.setColor(Color.WHITE);
			paint.setAlpha(alpha);
			int x1 = contentX;
			int y1 = contentY;
			int x2 = contentX + 71;
			int y2 = contentY + 47;
			canvas.drawLine(x1, y1, x2, y1, paint); // 上
			// The bottom edge extends one pixel further right than the other edges.
			canvas.drawLine(x1, y2, x2 + 1, y2, paint); // 下
			canvas.drawLine(x1, y1, x1, y2, paint); // 左
			canvas.drawLine(x2, y1, x2, y2, paint); // 右
		} else {
			paint.setColor(Color.WHITE);
			paint.setAlpha(alphaLevels[phase]);
			// Draw 4 lines
			int x1 = contentX - insets[phase];
			int y1 = contentY - insets[phase];
			int x2 = contentX + 71 + insets[phase];
			int y2 = contentY + 47 + insets[phase];
			canvas.drawLine(x1, y1, x2, y1, paint); // 上
			canvas.drawLine(x1, y2, x2 + 1, y2, paint); // 下
			canvas.drawLine(x1, y1, x1, y2, paint); // 左
			canvas.drawLine(x2, y1, x2, y2, paint); // 右
		}

		// The shared Paint's alpha is restored so that later drawing is not left faded.
		paint.setAlpha(0xff);
	}

	protected final void drawHighlight(Canvas canvas, Paint paint) {
		paint.setColor(Color.RED);
		int x1 = contentX;
		int y1 = contentY;
		int x2 = contentX + 71;
		int y2 = contentY + 47;
		canvas.drawLine(x1, y1, x2, y1, paint); // 上
		canvas.drawLine(x1, y2, x2 + 1, y2, paint); // 下
		canvas.drawLine(x1, y1, x1, y2, paint); // 左
		canvas.drawLine(x2, y1, x2, y2, paint); // 右
	}

	@Override
	public final void onIndexChanged(int index) {
		selectedIndex = index;
	}
}
