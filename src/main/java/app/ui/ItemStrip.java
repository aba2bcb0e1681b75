/*
 * A horizontal strip of skill icons for a battle unit. It holds exactly three visible slots and
 * clips its drawing when there are more icons. A horizontal swipe shifts every icon by two slots,
 * and a child event that arrives while no drag is in progress triggers the skill's action. The
 * touch fields track the gesture that decides between a swipe and a tap.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;

import com.rentenix.manager.Container;
import com.rentenix.manager.Widget;
import com.rentenix.manager.WidgetContainer;

import app.game.GameState;
import game.card.SkillInfo;
import app.slots.BattleAi;
import app.slots.BattleUnit;

///////////////////////////////////////////////////////////////////////////////////////////////////
//道具使用条
///////////////////////////////////////////////////////////////////////////////////////////////////
public final class ItemStrip extends WidgetContainer {
	public boolean dragging;
	
	public int touchStartX;
	public int touchStartY;
	
	public ItemStrip(final Container parent) {
		super(parent);
		
		// Three icon widths plus three one-pixel gaps, which matches the positions loadItems gives
		// the icons.
		width = ItemSprites.skillIconSheet.cols * 3 + 3;
		height = ItemSprites.skillIconSheet.rows;
	}
	
	//设置指定编号技能是否可用
	public final void setSelectedById(final int id, final boolean selected) {
		// Every child is cast to UnitIcon, so only UnitIcons may be added. All icons whose skill
		// id matches are enabled or disabled, not just the first one.
		for (int i = 0, n = getChildCount(); i < n; ++i) {
			final UnitIcon uicon = (UnitIcon) getChild(i);
			if (uicon.unit.id == id) {
				uicon.setEnabled(selected);
			}
		}
	}
	
	//重载过的绘制方法
	@Override
	public final void draw(final Canvas canvas, final Paint pnt) {
		// Clipping is only needed once a fourth icon can reach outside the three-slot area. The
		// restore in finally keeps the canvas state balanced even if drawing throws.
		if (getChildCount() > 3) {
			try {
				canvas.save();
				canvas.clipRect(super.x, super.y, super.right, super.bottom);
				super.draw(canvas, pnt);
			} catch (final Exception ex) {
				ex.printStackTrace();
			} finally {
				canvas.restore();
			}
		} else {
			super.draw(canvas, pnt);
		}
	}
	
	public final void loadItems(final BattleUnit commander) {
		clear();
		// A null commander or script leaves the strip empty, because clear has already run.
		if (commander == null || commander.script == null) {
			return;
		}
		for (final SkillInfo item : commander.script.skills) {
			// A skill is listed only when the commander has the matching flag. Lord skills also
			// need BattleAi to allow them in the current game mode.
			if (!commander.hasFlagMatching(item.id, false)) {
				continue;
			}
			if (item.lordSkill) {
				if (!BattleAi.canUseAbility(commander, item.id, GameState.gameMode)) {
					continue;
				}
			}
			final UnitIcon uicon = new UnitIcon(item);
			// Each icon is placed after the ones already added; for example, with icon width 40,
			// the third icon goes to x + 1 + 2*41 = x + 83.
			uicon.moveTo(super.x + 1 + getChildCount() * (uicon.width + 1), super.y);
			addChild(uicon);
		}
	}
	
	//重载过的触屏事件检测方法
	@Override
	public final boolean onTouch(final int m, final int x, final int y) {
		final boolean hit = super.onTouch(m, x, y);
		if (m == MotionEvent.ACTION_MOVE) {
			// A move counts as a drag only after more than 8 pixels on either axis from the down
			// point, so small jitter still counts as a tap.
			if (hit && (Math.abs(this.touchStartX - x) > 8 || Math.abs(this.touchStartY - y) > 8)) {
				dragging = true;
			}
		} else if (m == MotionEvent.ACTION_DOWN) {
			// A new press clears the drag flag and records the start point used by the move and up
			// branches.
			dragging = false;
			touchStartX = x;
			touchStartY = y;
		} else if (m == MotionEvent.ACTION_UP) {
			if (dragging) {
				final boolean left = x < touchStartX, right = x > touchStartX;
				final int count = getChildCount();
				if (count > 3) {
					final UnitIcon uicon0 = (UnitIcon) getChild(0);
					// A new swipe is ignored while the first icon is still moving toward an
					// earlier target.
					if (!uicon0.moving) {
						// Two slots of (width + 1) each, so one swipe moves the row by two icons.
						final int step = (uicon0.width << 1) + 2;
						if (left) {
							final UnitIcon uiconn = (UnitIcon) getChild(count - 1);
							// A left swipe moves the row only while the last icon still starts at
							// or beyond 5 pixels before the right edge, so the row cannot scroll
							// past its end.
							if (uiconn.x >= super.right - 5) {
								for (int i = 0; i < count; ++i) {
									final UnitIcon uicon = (UnitIcon) getChild(i);
									uicon.setTarget(uicon.x - step, uicon.y);
								}
							}
						} else if (right) {
							// A right swipe moves the row only while the first icon sits at least
							// 5 pixels left of the strip, that is, when it has already been
							// scrolled.
							if (((UnitIcon) getChild(0)).x <= super.x - 5) {
								for (int i = 0; i < count; ++i) {
									final UnitIcon uicon = (UnitIcon) getChild(i);
									uicon.setTarget(uicon.x + step, uicon.y);
								}
							}
						}
					}
				}
			}
			dragging = false;
		}
		return hit;
	}
	
	//重载过的子控件插入默认处理方法
	@Override
	public final void onChildInserted(final Widget child, final int index) {
		super.onChildInserted(child, index);
		// Ignored while a drag is in progress, so a swipe does not also fire a skill.
		if (!dragging) {
			final UnitIcon uicon = (UnitIcon) child;
			if (uicon.enabled) {
				final SkillInfo unit = uicon.unit;
				// A paused game is resumed before the action, and under auto-play the player is
				// told to cancel auto-play first instead.
				if (GameState.paused) {
					GameState.resumeGame();
				}
				if (GameState.session.autoPlay) {
					GameState.popupAd.show("请先取消托管", false);
				} else {
					GameState.session.handleAction(unit);
				}
			}
		}
	}
}
