/*
 * Keeps a list of short-lived Animation objects for the battle screen and drives them each frame.
 * Each add method builds one effect and checks isVisible before placing it. It is placed around a
 * seat's slot in GameState.popupAd.units, on the strip, bar or panel positions the method reads,
 * or centred on the design canvas. Moving effects also get a second position through moveTo. Then
 * onShow is called and the effect is appended, and many add methods also play a sound or voice
 * through the two SoundPlayer singletons. animate steps each effect at its own frame interval and
 * drops finished ones after onDetach, and draw paints the survivors in list order. The static
 * helpers switch the highlight on either the local info panel or another seat's CardView.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

import app.animation.Animation;
import app.animation.AnimationTimer;
import app.animation.BurstEffect;
import app.animation.BurstEffect2;
import app.animation.CelebrationEffect;
import app.animation.ChimeEffect;
import app.animation.ComboSprite;
import app.animation.FadeOutEffect;
import app.animation.FadingEffect;
import app.animation.FadingSprite;
import app.animation.FlashEffect;
import app.animation.FlashEffect2;
import app.animation.FlyingSprite;
import app.animation.FramedSprite;
import app.animation.GlowEffect;
import app.animation.GlowEffect2;
import app.animation.ParticleBurst;
import app.animation.PulseEffect;
import app.animation.PulseEffect2;
import app.animation.RingEffect;
import app.animation.RippleEffect;
import app.animation.ScorePanel;
import app.animation.ShimmerEffect;
import app.animation.SlideAnimation;
import app.animation.SlidingSprite;
import app.animation.SparkEffect;
import app.animation.SparkleEffect;
import app.animation.SpriteRow;
import app.animation.SpriteSequence;
import app.animation.StarEffect;
import app.animation.StartupSequence;
import com.rentenix.manager.Container;
import com.rentenix.manager.GameView;
import com.rentenix.manager.Widget;
import app.game.GameState;
import app.game.SoundPlayer;
import app.battle.BattleActions;
import app.battle.Player;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A Widget placed in a Container; everything it shows comes from the effects list, so the add
 * methods, clearEffects and animate are the only places that change what is drawn.
 */
public final class EffectLayer extends Widget {

	/**
	 * Raw list of Animation objects kept in insertion order; draw uses that order, so an effect
	 * added later is painted over earlier ones.
	 */
	private ArrayList effects;

	public EffectLayer(Container container) {
		super(container);
		effects = new ArrayList();
	}

	/**
	 * For the local seat the hand strip is used. Every other seat must hold a CardView or the
	 * cast fails.
	 */
	public static void resetSelection(int playerIdx) {
		// A seat index equal to GameState.session.kind is the local player, whose highlight lives
		// on infoPanel; any other index is cast to CardView.
		if (GameState.session.kind == playerIdx) {
			GameState.popupAd.infoPanel.reset();
		} else {
			BattleScreen screen = GameState.popupAd;
			CardView token = (CardView) screen.units[playerIdx];
			token.resetPulse();
		}
	}

	/**
	 * Same seat split as resetSelection: the local seat gets startGlow(true) on the info panel,
	 * other seats get startSecondPulse(true) on their CardView.
	 */
	public static void showHighlight(int playerIdx) {
		if (GameState.session.kind == playerIdx) {
			PulsePanel strip = GameState.popupAd.infoPanel;
			strip.startGlow(true);
		} else {
			BattleScreen screen = GameState.popupAd;
			CardView token = (CardView) screen.units[playerIdx];
			token.startSecondPulse(true);
		}
	}

	/**
	 * Mirror of showHighlight, passing false to the same two calls.
	 */
	public static void hideHighlight(int playerIdx) {
		if (GameState.session.kind == playerIdx) {
			GameState.popupAd.infoPanel.startGlow(false);
		} else {
			BattleScreen screen = GameState.popupAd;
			CardView token = (CardView) screen.units[playerIdx];
			token.startSecondPulse(false);
		}
	}

	/**
	 * Drops every effect at once; unlike the removal in animate, onDetach is not called for the
	 * effects dropped here.
	 */
	public final void clearEffects() {
		effects.clear();
	}

	/**
	 * Centres a GlowEffect2 on the target seat's slot. The sound below plays even when the effect
	 * reports itself not visible and is never added.
	 */
	public final void addHitEffect(int targetPlayerIdx) {
		GlowEffect2 glow = new GlowEffect2();
		if (glow.isVisible()) {
			BattleScreen screen = GameState.popupAd;
			SelectableSlot token = screen.units[targetPlayerIdx];
			// (71 - width) >> 1 is the left margin that centres the effect in a 71-wide span from
			// contentX; for a width of 31 that is (71 - 31) >> 1 = 20. The 47-high span is handled
			// the same way for y.
			int x = token.contentX + ((71 - glow.width) >> 1);
			int y = token.contentY + ((47 - glow.height) >> 1);

			glow.placeAt(x, y);
			glow.onShow();
			effects.add(glow);
		}
		app.util.SoundPlayer.getInstance().playEffect(false, 2131034114);
	}

	/**
	 * Builds a ScorePanel from both players' script.generalId and their values. Both end points
	 * are centred on their seat slots in the same way, and no sound is played.
	 */
	public final void addLineEffect(int fromPlayerIdx, int fromValue,
			int toPlayerIdx, int toValue, boolean critical) {
		BattleScreen screen = GameState.popupAd;
		SelectableSlot fromW = screen.units[fromPlayerIdx];
		SelectableSlot toW = screen.units[toPlayerIdx];
		ScorePanel effect = new ScorePanel(fromW.player.script.generalId,
				fromValue, toW.player.script.generalId, toValue, critical);
		if (effect.isVisible()) {
			int fromX = fromW.contentX + ((71 - effect.width) >> 1);
			int fromY = fromW.contentY + ((47 - effect.height) >> 1);
			int toX = toW.contentX + ((71 - effect.width) >> 1);
			int toY = toW.contentY + ((47 - effect.height) >> 1);
			// Both end points are computed from the panel's own width and height, so the panel
			// must be constructed before they can be known.
			effect.setTargets(fromX, fromY, toX, toY);
			effect.onShow();
			effects.add(effect);
		}
	}

	/**
	 * Shows a cast effect for effectId. If the local seat's command strip has an icon for that id
	 * and it is in view, a SparkEffect is centred on that icon. Otherwise a FramedSprite goes on
	 * the seat slot. The sound always plays, and the per-skill voice plays only when withVoice is
	 * set.
	 */
	public final void addShotEffect(int sourcePlayerIdx, int effectId,
			int voiceArg, boolean withVoice) {
		boolean dynamicItem = false;
		// for the local player, the effect is shown on the item strip icon when it is in view
		if (sourcePlayerIdx == GameState.session.kind) {
			BattleScreen screen = GameState.popupAd;
			ItemStrip strip = screen.commandPanel;
			// Linear scan over the strip's children; every child is cast to UnitIcon, and the
			// first one whose unit.id matches effectId wins.
			int count = strip.getChildCount();

			UnitIcon icon = null;
			for (int i = 0; i < count; i++) {
				UnitIcon item = (UnitIcon) strip.getChild(i);
				if (item.unit.id == effectId) {
					icon = item;
					break;
				}
			}
			if (icon != null) {
				ItemStrip itemList2 = screen.commandPanel;
				// The icon counts as in view only if it reaches more than 5 units past both inner
				// edges of the strip. With the strip from x 0 to 400, an icon from 398 to 440
				// fails 398 < 395, so the slot fallback is used instead.
				if (icon.right > itemList2.x + 5
						&& icon.x < itemList2.right - 5) {
					dynamicItem = true;
					SparkEffect effect = new SparkEffect();
					if (effect.isVisible()) {
						int x = icon.x
								+ ((icon.width - effect.width) >> 1);
						int y = icon.y
								+ ((icon.height - effect.height) >> 1);
						effect.placeAt(x, y);
						effect.onShow();
						effects.add(effect);
					}
				}
			}
		}
		// Reached for every non-local seat, and for the local seat when no matching icon exists or
		// it is scrolled out of view.
		if (!dynamicItem) {
			FramedSprite effect2 = new FramedSprite(effectId);
			if (effect2.isVisible()) {
				BattleScreen screen = GameState.popupAd;
				SelectableSlot token = screen.units[sourcePlayerIdx];
				// The local seat gets the sprite's bottom on the slot's bottom edge (height 40
				// gives contentY + 7); other seats get its middle on that edge (contentY + 27).
				if (sourcePlayerIdx == GameState.session.kind) {
					int x = token.contentX + ((71 - effect2.width) >> 1);
					int y = token.contentY + 47 - effect2.height;
					effect2.placeAt(x, y);
				} else {
					int x = token.contentX + ((71 - effect2.width) >> 1);
					int y = token.contentY + 47 - (effect2.height >> 1);
					effect2.placeAt(x, y);
				}
				effect2.onShow();
				effects.add(effect2);
			}
		}
		app.util.SoundPlayer.getInstance().playEffect(false, 2131034116);
		// voiceArg is passed straight to playSkill together with effectId.
		if (withVoice) {
			SoundPlayer.getInstance().playSkill(effectId, voiceArg);
		}
	}

	/**
	 * Shows one card icon travelling between two seats. The icon is first placed on the target
	 * side and then given the source slot position through moveTo. eventIdx is added to x on the
	 * source side and in the fallback target positions, so several calls can be spread out
	 * sideways.
	 */
	public final void addIconEffect(int sourcePlayerIdx, int targetPlayerIdx,
			int eventType, boolean showSource, int eventIdx) {
		BattleScreen screen = GameState.popupAd;
		SelectableSlot fromW = screen.units[sourcePlayerIdx];
		SlidingSprite icon = null;
		if (targetPlayerIdx == GameState.session.kind) {
			icon = new SlidingSprite(eventType);
			if (icon.isVisible()) {
				SelectableSlot toW = screen.units[targetPlayerIdx];
				// For the local target the position depends on where the card is. A hand card uses
				// the CardRow position shifted by (-25, -37), or the slot origin if the row has
				// none. An equipped card is centred on the slot. Anything else uses the unitBar
				// item if one exists, or else the centred slot position plus eventIdx.
				if (toW.player.isInHand(eventType)) {
					CardRow strip = screen.menuPanel;
					int[] pos = strip.getCardPosition(eventType);
					if (pos != null) {
						icon.placeAt(pos[0] - 25, pos[1] - 37);
					} else {
						icon.placeAt(toW.contentX, toW.contentY);
					}
				} else if (toW.player.isEquipped(eventType)) {
					int x = toW.contentX + ((71 - icon.width) >> 1);
					int y = toW.contentY + ((47 - icon.height) >> 1);
					icon.placeAt(x, y);
				} else {
					Tooltip flyingCard = screen.unitBar.findItem(eventType);
					if (flyingCard != null) {
						icon.placeAt(flyingCard.x, flyingCard.y);
					} else {
						int x = toW.contentX + ((71 - icon.width) >> 1) + eventIdx;
						int y = toW.contentY + ((47 - icon.height) >> 1) + 0;
						icon.placeAt(x, y);
					}
				}
			}
		} else {
			// Other seats must be CardView here; a card in their hand is centred in a 60-wide span
			// from infoX at baseY rather than in the slot.
			CardView enemyToken = (CardView) screen.units[targetPlayerIdx];
			if (enemyToken.player.isInHand(eventType)) {
				icon = new SlidingSprite(eventType);
				if (icon.isVisible()) {
					int x = enemyToken.infoX + ((60 - icon.width) >> 1);
					int y = enemyToken.baseY + ((47 - icon.height) >> 1);
					icon.placeAt(x, y);
				}
			} else {
				// The real card type is kept when the card is equipped, when the source is the
				// local seat, or when showSource is set; otherwise the sprite is built with -1 in
				// place of the type.
				if (enemyToken.player.isEquipped(eventType)) {
					icon = new SlidingSprite(eventType);
				} else if (sourcePlayerIdx == GameState.session.kind) {
					icon = new SlidingSprite(eventType);
				} else if (showSource) {
					icon = new SlidingSprite(eventType);
				} else {
					icon = new SlidingSprite(-1);
				}
				if (icon.isVisible()) {
					int x = enemyToken.contentX + ((71 - icon.width) >> 1) + eventIdx;
					int y = enemyToken.contentY + ((47 - icon.height) >> 1) + 0;
					icon.placeAt(x, y);
				}
			}
		}
		// icon is never null here, since each branch above constructs one before this point.
		if (icon.isVisible()) {
			int startX = fromW.contentX + ((71 - icon.width) >> 1) + eventIdx;
			int startY = fromW.contentY + ((47 - icon.height) >> 1);
			icon.moveTo(startX, startY);
			icon.onShow();
			effects.add(icon);
		}
	}

	/**
	 * Shows a row of sprites placed centred on the target slot and then sent through moveTo to the
	 * centred source slot.
	 */
	public final void addBeamEffect(int sourcePlayerIdx, int targetPlayerIdx,
			int[] effectIds) {
		BattleScreen screen = GameState.popupAd;
		SelectableSlot fromW = screen.units[sourcePlayerIdx];
		SelectableSlot toW = screen.units[targetPlayerIdx];

		int[] effectIds2;
		// When the source is not the local seat, every id is replaced by -1 while keeping the
		// array length, so the row has as many entries as the real one.
		if (sourcePlayerIdx != GameState.session.kind) {
			effectIds2 = new int[effectIds.length];
			for (int i2 = 0; i2 < effectIds2.length; i2++) {
				effectIds2[i2] = -1;
			}
		} else {
			effectIds2 = effectIds;
		}
		SpriteRow effect = new SpriteRow(effectIds2);
		if (effect.isVisible()) {
			int startX = toW.contentX + ((71 - effect.width) >> 1);
			int startY = toW.contentY + ((47 - effect.height) >> 1);
			effect.placeAt(startX, startY);

			int targetX = fromW.contentX + ((71 - effect.width) >> 1);
			int targetY = fromW.contentY + ((47 - effect.height) >> 1);
			effect.moveTo(targetX, targetY);
			effect.onShow();
			effects.add(effect);
		}
	}

	public final void addStatusEffect(int playerIdx, boolean isAlly) {
		FadingSprite effect = new FadingSprite(isAlly);
		if (effect.isVisible()) {
			BattleScreen screen = GameState.popupAd;
			SelectableSlot token = screen.units[playerIdx];
			int x = token.contentX + ((71 - effect.width) >> 1);
			int y = token.contentY + ((47 - effect.height) >> 1);
			effect.placeAt(x, y);
			effect.onShow();
			effects.add(effect);
		}
		app.util.SoundPlayer.getInstance().playEffect(false, 2131034118);
	}

	/**
	 * Centres FadingEffect(2) on the design canvas, then adds one BurstEffect on each seat listed
	 * in targetIndices. The children are only created when the centred effect is visible, and the
	 * sound and voice (argument 2) play in every case.
	 */
	public final void addSpellEffect(int sourcePlayerIdx, byte[] targetIndices) {
		Animation effect = new FadingEffect(2);
		if (effect.isVisible()) {
			// Centring on the design size: with a design width of 800 and an effect width of 200,
			// x = (800 - 200) >> 1 = 300.
			int x = (GameView.getDesignWidth() - effect.width) >> 1;
			int y = (GameView.getDesignHeight() - effect.height) >> 1;
			effect.placeAt(x, y);
			effect.onShow();
			effects.add(effect);
			for (int i2 = 0; i2 < targetIndices.length; i2++) {
				byte targetIndex = targetIndices[i2];
				// Negative entries in targetIndices are skipped, and each non-negative one is used
				// directly as a units index.
				if (targetIndex >= 0) {
					Animation child = new BurstEffect();
					if (child.isVisible()) {
						BattleScreen screen = GameState.popupAd;
						SelectableSlot token = screen.units[targetIndex];
						int x2 = token.contentX + ((71 - child.width) >> 1);
						int y2 = token.contentY + ((47 - child.height) >> 1);
						child.placeAt(x2, y2);
						child.onShow();
						effects.add(child);
					}
				}
			}
		}
		app.util.SoundPlayer.getInstance().playEffect(false, 2131034130);
		Player player = BattleActions.getPlayerAt(sourcePlayerIdx);
		SoundPlayer.getInstance().playSmart(player.script.male, 2);
	}

	/**
	 * Only arrays of length 1 or 2 produce anything; an empty array or three or more ids adds no
	 * icons.
	 */
	public final void addCardIcons(int sourcePlayerIdx, int[] eventTypes) {
		if (eventTypes.length == 1) {
			addUnitIcon(sourcePlayerIdx, eventTypes[0], 0, false);
		} else if (eventTypes.length == 2) {
			Player player = BattleActions.getPlayerAt(sourcePlayerIdx);
			// two cards from the same place are drawn side by side
			if (player.isInHand(eventTypes[0]) != player.isInHand(eventTypes[1])) {
				// One card in hand and one not: their start positions already differ, so both keep
				// offset 0.
				addUnitIcon(sourcePlayerIdx, eventTypes[0], 0, false);
				addUnitIcon(sourcePlayerIdx, eventTypes[1], 0, false);
			} else {
				// Both from the same place (both in hand or both not): the second icon is shifted
				// 20 to the right so the two don't cover each other.
				addUnitIcon(sourcePlayerIdx, eventTypes[0], 0, false);
				addUnitIcon(sourcePlayerIdx, eventTypes[1], 20, false);
			}
		}
	}

	/**
	 * Sends a row of sprites from the card bar (fromPile) or the turn bar to the centred source
	 * slot. Ids are replaced by -1 unless the source is the local seat or showOnEnemy is set.
	 */
	public final void addArrowEffect(int sourcePlayerIdx, int[] arrowIds,
			boolean showOnEnemy, boolean fromPile) {
		BattleScreen screen = GameState.popupAd;
		SelectableSlot fromW = screen.units[sourcePlayerIdx];

		int[] arrowIds4;
		if (sourcePlayerIdx != GameState.session.kind && !showOnEnemy) {
			arrowIds4 = new int[arrowIds.length];
			for (int i2 = 0; i2 < arrowIds4.length; i2++) {
				arrowIds4[i2] = -1;
			}
		} else {
			arrowIds4 = arrowIds;
		}
		SpriteRow effect = new SpriteRow(arrowIds4);
		if (effect.isVisible()) {
			Widget sel;
			if (fromPile) {
				sel = screen.cardBar;
			} else {
				sel = screen.turnBar;
			}
			// The row starts at the bar widget's own x and y, not centred on it.
			int startX = sel.x;
			int startY = sel.y;
			effect.placeAt(startX, startY);

			int targetX = fromW.contentX + ((71 - effect.width) >> 1);
			int targetY = fromW.contentY + ((47 - effect.height) >> 1);
			effect.moveTo(targetX, targetY);
			effect.onShow();
			effects.add(effect);
		}
	}

	/**
	 * Unlike the other add methods, no placeAt or moveTo is called here; the StartupSequence gets
	 * the source index, all player indices and the show flags through its constructor.
	 */
	public final void addGroupEffect(int sourcePlayerIdx,
			int[] playerIndices, boolean[] show) {
		StartupSequence effect = new StartupSequence(sourcePlayerIdx,
				playerIndices, show);
		if (effect.isVisible()) {
			effect.onShow();
			effects.add(effect);
		}
	}

	/**
	 * Deals one icon per event type to the seat in the matching playerIndices entry, so both
	 * arrays must be at least as long as eventTypes.
	 */
	public final void addMultiIconEffect(int sourcePlayerIdx,
			int[] eventTypes, byte[] playerIndices) {
		BattleScreen screen = GameState.popupAd;
		if (GameState.session.kind == sourcePlayerIdx) {
			int spacing = 0;
			for (int i = 0; i < eventTypes.length; i++) {
				SlidingSprite icon = new SlidingSprite(eventTypes[i]);
				if (icon.isVisible()) {
					SelectableSlot token = screen.units[playerIndices[i]];
					// When the log panel has no position for the type, the icon starts centred on
					// the status panel instead.
					int[] pos = screen.logPanel.findPosition(eventTypes[i]);
					if (pos == null) {
						int x2 = screen.statusPanel.contentX + ((71 - icon.width) >> 1);
						int y2 = screen.statusPanel.contentY + ((47 - icon.height) >> 1);
						pos = new int[] { x2, y2 };
					}
					icon.placeAt(pos[0], pos[1]);
					int dx = token.contentX + ((71 - icon.width) >> 1) + spacing;
					int dy = token.contentY + ((47 - icon.height) >> 1);
					icon.moveTo(dx, dy);
					// spacing only grows for icons that were visible, so the first, second and
					// third visible icons end 0, 20 and 40 to the right of their slot centre.
					spacing += 20;
					icon.onShow();
					effects.add(icon);
				}
			}
		} else {
			// cards going to the same player are offset one after another
			int[] stoneOffsets = new int[eventTypes.length];
			// The byte index is autoboxed as an Integer key, and count is the number of cards seen
			// so far for that seat including this one.
			HashMap m = new HashMap();
			for (int i = 0; i < playerIndices.length; i++) {
				int idx2 = playerIndices[i];
				int count = 1;
				if (m.containsKey(idx2)) {
					Integer v = (Integer) m.get(idx2);
					count = v.intValue() + 1;
				}
				m.put((int) idx2, (int) count);
				stoneOffsets[i] = (count - 1) * 20;
			}
			SelectableSlot fromW = screen.units[sourcePlayerIdx];
			// Every icon starts at one point, 10 right of and 14 above the source slot origin,
			// plus its per-seat offset.
			int sourceX = fromW.contentX + 10;
			int sourceY = fromW.contentY - 14;
			int[] sourcePos = new int[] { sourceX, sourceY };
			for (int i2 = 0; i2 < eventTypes.length; i2++) {
				byte target = playerIndices[i2];
				// Entries whose target is the source itself are skipped. Only the local seat's
				// cards show their real type; the rest are built with -1.
				if (target != sourcePlayerIdx) {
					SlidingSprite icon;
					if (GameState.session.kind == target) {
						icon = new SlidingSprite(eventTypes[i2]);
					} else {
						icon = new SlidingSprite(-1);
					}
					if (icon.isVisible()) {
						SelectableSlot targetW = screen.units[target];
						int startX = sourcePos[0] + stoneOffsets[i2];
						int startY = sourcePos[1];
						icon.placeAt(startX, startY);

						int dx2 = targetW.contentX + ((71 - icon.width) >> 1)
								+ stoneOffsets[i2];
						int dy2 = targetW.contentY + ((47 - icon.height) >> 1);
						icon.moveTo(dx2, dy2);
						icon.onShow();
						effects.add(icon);
					}
				}
			}
		}
	}

	/**
	 * Called once per frame after the Widget's own animate. Finished effects are detached and
	 * removed. The rest call update only after their frameInterval has passed since their last
	 * step, and are marked finished once duration has passed since createTime.
	 */
	@Override
	public final void animate(long startTime, boolean hasFocus, boolean fullscreen,
			float realtime) {
		super.animate(startTime, hasFocus, fullscreen, realtime);
		// drop finished effects, advance the others once their frame interval has passed
		int count = effects.size();
		for (int idx = 0; idx < count; idx++) {
			Animation effect = (Animation) effects.get(idx);
			// idx and count both step back after the removal, so the element that shifts into this
			// index is still checked and the loop never reads past the shorter list.
			if (effect.finished) {
				effect.onDetach();
				effects.remove(effect);
				idx--;
				count--;
			} else {
				// Throttling example: with frameInterval 40 and the last step at 1000, a call at
				// 1030 does nothing and a call at 1045 updates the effect and stores 1045 as its
				// new step time.
				long since = startTime - effect.startTime;
				if (since >= (long)effect.frameInterval) {
					effect.startTime = startTime;
					effect.update(startTime);
					if (!effect.finished) {
						// Expiry is checked only after an update, against createTime. With
						// createTime 0 and duration 500, an update at 520 sets finished; the
						// effect is still drawn that frame and removed on the next animate.
						effect.finished = (startTime - effect.createTime) >= (long)effect.duration;
					}
				}
			}
		}
	}

	/**
	 * Paints in list order and resets the shared Paint before each effect, so colour or alpha set
	 * by one effect does not carry into the next.
	 */
	@Override
	public final void draw(Canvas canvas, Paint paint) {
		int count = effects.size();
		for (int i = 0; i < count; i++) {
			Animation effect = (Animation) effects.get(i);
			paint.reset();
			effect.draw(canvas, paint);
		}
	}

	/**
	 * For effects the caller has already built and positioned; only the visibility check, onShow
	 * and the append happen here.
	 */
	public final void addEffect(Animation effect) {
		if (effect.isVisible()) {
			effect.onShow();
			effects.add(effect);
		}
	}

	/**
	 * Centres a CelebrationEffect on the design canvas; its sound plays whether or not it is
	 * visible.
	 */
	public final void addCenteredEffect() {
		CelebrationEffect effect = new CelebrationEffect();
		if (effect.isVisible()) {
			int x = (GameView.getDesignWidth() - effect.width) >> 1;
			int y = (GameView.getDesignHeight() - effect.height) >> 1;
			effect.placeAt(x, y);
			effect.onShow();
			effects.add(effect);
		}
		app.util.SoundPlayer.getInstance().playEffect(false, 2131034128);
	}

	/**
	 * Centres a PulseEffect2 on the target slot and plays its sound in every case; addBurnEffect
	 * also calls it for level 3.
	 */
	public final void addMoveEffect(int targetPlayerIdx) {
		PulseEffect2 effect = new PulseEffect2();
		if (effect.isVisible()) {
			BattleScreen screen = GameState.popupAd;
			SelectableSlot token = screen.units[targetPlayerIdx];
			int x = token.contentX + ((71 - effect.width) >> 1);
			int y = token.contentY + ((47 - effect.height) >> 1);
			effect.placeAt(x, y);
			effect.onShow();
			effects.add(effect);
		}
		app.util.SoundPlayer.getInstance().playEffect(false, 2131034120);
	}

	/**
	 * Same shape as addSpellEffect, but with FadingEffect(1), a RippleEffect on each listed seat
	 * and voice argument 1.
	 */
	public final void addBlessEffect(int sourcePlayerIdx, byte[] targetIndices) {
		Animation effect = new FadingEffect(1);
		if (effect.isVisible()) {
			int x = (GameView.getDesignWidth() - effect.width) >> 1;
			int y = (GameView.getDesignHeight() - effect.height) >> 1;
			effect.placeAt(x, y);
			effect.onShow();
			effects.add(effect);

			for (int i = 0; i < targetIndices.length; i++) {
				byte targetIndex = targetIndices[i];
				if (targetIndex >= 0) {
					Animation child = new RippleEffect();
					if (child.isVisible()) {
						BattleScreen screen = GameState.popupAd;
						SelectableSlot token = screen.units[targetIndex];
						int x2 = token.contentX + ((71 - child.width) >> 1);
						int y2 = token.contentY + ((47 - child.height) >> 1);
						child.placeAt(x2, y2);
						child.onShow();
						effects.add(child);
					}
				}
			}
		}
		app.util.SoundPlayer.getInstance().playEffect(false, 2131034122);
		Player player = BattleActions.getPlayerAt(sourcePlayerIdx);
		SoundPlayer.getInstance().playSmart(player.script.male, 1);
	}

	/**
	 * The pulse and sound are shown for every target; the playDiaoxue voice plays only when isHero
	 * is set, with comboCount passed through unchanged.
	 */
	public final void addBoltEffect(int targetPlayerIdx, int comboCount,
			boolean isHero) {
		PulseEffect effect = new PulseEffect();
		if (effect.isVisible()) {
			BattleScreen screen = GameState.popupAd;
			SelectableSlot token = screen.units[targetPlayerIdx];
			int x = token.contentX + ((71 - effect.width) >> 1);
			int y = token.contentY + ((47 - effect.height) >> 1);
			effect.placeAt(x, y);
			effect.onShow();
			effects.add(effect);
		}
		app.util.SoundPlayer.getInstance().playEffect(false, 2131034112);
		if (isHero) {
			Player player = BattleActions.getPlayerAt(targetPlayerIdx);
			SoundPlayer.getInstance().playDiaoxue(player.script.male,
					comboCount);
		}
	}

	/**
	 * Same as addIconEffect with no sideways offset.
	 */
	public final void addIconEffectAt(int sourcePlayerIdx, int targetPlayerIdx,
			int eventType, boolean showSource) {
		addIconEffect(sourcePlayerIdx, targetPlayerIdx, eventType, showSource,
				0);
	}

	/**
	 * Sends up to two cards from the source seat to the card bar; three or more types add nothing.
	 * spacing grows by 1 per entry even when no icon is made, so the second card starts 1 to the
	 * right.
	 */
	public final void addChainEffect(int sourcePlayerIdx, int[] eventTypes) {
		if (eventTypes.length >= 3) {
			return;
		}
		int spacing = 0;
		BattleScreen screen = GameState.popupAd;
		for (int i = 0; i < eventTypes.length; i++) {
			int eventType = eventTypes[i];
			FlyingSprite icon = null;
			if (sourcePlayerIdx == GameState.session.kind) {
				SelectableSlot fromW = screen.units[sourcePlayerIdx];
				if (fromW.player.isInHand(eventType)) {
					icon = new FlyingSprite(eventType, false);
					if (icon.isVisible()) {
						CardRow strip = screen.menuPanel;
						int[] pos = strip.getCardPosition(eventType);
						if (pos != null) {
							icon.placeAt(pos[0] - 25, pos[1] - 37);
						} else {
							icon.placeAt(fromW.contentX, fromW.contentY);
						}
					}
				} else if (fromW.player.isEquipped(eventType)) {
					icon = new FlyingSprite(eventType, false);
					if (icon.isVisible()) {
						int x = fromW.contentX + ((71 - icon.width) >> 1);
						int y = fromW.contentY + ((47 - icon.height) >> 1);
						icon.placeAt(x, y);
					}
				} else {
					// For the local seat, a card that is neither in hand, equipped nor found in
					// the unitBar gets no icon, and the null check below skips it.
					Tooltip flyingCard = screen.unitBar.findItem(eventType);
					if (flyingCard != null) {
						icon = new FlyingSprite(eventType, false);
						if (icon.isVisible()) {
							icon.placeAt(flyingCard.x, flyingCard.y);
						}
					}
				}
			} else {
				icon = new FlyingSprite(eventType, false);
				if (icon.isVisible()) {
					CardView enemyToken = (CardView) screen.units[sourcePlayerIdx];
					if (enemyToken.player.isInHand(eventType)) {
						int x = enemyToken.infoX + ((60 - icon.width) >> 1);
						int y = enemyToken.baseY + ((47 - icon.height) >> 1);
						icon.placeAt(x, y);
					} else {
						int x = enemyToken.contentX + ((71 - icon.width) >> 1);
						int y = enemyToken.contentY + ((47 - icon.height) >> 1);
						icon.placeAt(x, y);
					}
				}
			}
			if (icon != null && icon.isVisible()) {
				// Reads back the position that placeAt gave the icon and places it again with the
				// spacing added.
				int x = icon.renderX + spacing;
				int y = icon.renderY + 0;
				icon.placeAt(x, y);
				Widget sel = screen.cardBar;
				icon.moveTo(sel.x, sel.y);
				icon.onShow();
				effects.add(icon);
			}
			spacing++;
		}
	}

	/**
	 * addUnitIcon with no offset.
	 */
	public final void addUnitIconDefault(int sourcePlayerIdx, int eventType,
			boolean isHero) {
		addUnitIcon(sourcePlayerIdx, eventType, 0, isHero);
	}

	/**
	 * Flies a card icon from wherever the source seat holds it to the card bar, re-placed eventIdx
	 * to the right first. The second FlyingSprite argument is true only for non-hero calls, and
	 * only for hand cards, equipped cards or other seats.
	 */
	public final void addUnitIcon(int sourcePlayerIdx, int eventType,
			int eventIdx, boolean isHero) {
		BattleScreen screen = GameState.popupAd;
		FlyingSprite icon = null;
		if (sourcePlayerIdx == GameState.session.kind) {
			SelectableSlot fromW = screen.units[sourcePlayerIdx];
			if (fromW.player.isInHand(eventType)) {
				if (isHero) {
					icon = new FlyingSprite(eventType, false);
				} else {
					icon = new FlyingSprite(eventType, true);
				}
				if (icon.isVisible()) {
					CardRow strip = screen.menuPanel;
					int[] pos = strip.getCardPosition(eventType);
					if (pos != null) {
						icon.placeAt(pos[0] - 25, pos[1] - 37);
					} else {
						icon.placeAt(fromW.contentX, fromW.contentY);
					}
				}
			} else if (fromW.player.isEquipped(eventType)) {
				if (isHero) {
					icon = new FlyingSprite(eventType, false);
				} else {
					icon = new FlyingSprite(eventType, true);
				}
				if (icon.isVisible()) {
					int x = fromW.contentX + ((71 - icon.width) >> 1);
					int y = fromW.contentY + ((47 - icon.height) >> 1);
					icon.placeAt(x, y);
				}
			} else {
				// Both branches pass false, so isHero makes no difference for a card that is
				// neither in hand nor equipped.
				if (isHero) {
					icon = new FlyingSprite(eventType, false);
				} else {
					icon = new FlyingSprite(eventType, false);
				}
				if (icon.isVisible()) {
					Tooltip flyingCard = screen.unitBar.findItem(eventType);
					if (flyingCard != null) {
						icon.placeAt(flyingCard.x, flyingCard.y);
					} else {
						int x = fromW.contentX + ((71 - icon.width) >> 1);
						int y = fromW.contentY + ((47 - icon.height) >> 1);
						icon.placeAt(x, y);
					}
				}
			}
		} else {
			if (isHero) {
				icon = new FlyingSprite(eventType, false);
			} else {
				icon = new FlyingSprite(eventType, true);
			}
			if (icon.isVisible()) {
				SelectableSlot fromW = screen.units[sourcePlayerIdx];
				CardView enemyToken = (CardView) fromW;
				// A card in another seat's hand starts centred in the 60-wide span from infoX at
				// baseY; otherwise it is centred on the slot.
				if (enemyToken.player.isInHand(eventType)) {
					int x = enemyToken.infoX + ((60 - icon.width) >> 1);
					int y = enemyToken.baseY + ((47 - icon.height) >> 1);
					icon.placeAt(x, y);
				} else {
					int x = fromW.contentX + ((71 - icon.width) >> 1);
					int y = fromW.contentY + ((47 - icon.height) >> 1);
					icon.placeAt(x, y);
				}
			}
		}
		// icon is non-null here, since every branch above constructs one.
		if (icon.isVisible()) {
			int x = icon.renderX + eventIdx;
			int y = icon.renderY + 0;
			icon.placeAt(x, y);
			Widget sel = screen.cardBar;
			icon.moveTo(sel.x, sel.y);
			icon.onShow();
			effects.add(icon);
		}
	}

	/**
	 * A null or empty array adds nothing. The local seat gets one flying icon per card, all at
	 * offset 0. Other seats get a single SpriteSequence centred on their slot.
	 */
	public final void addPathEffect(int targetPlayerIdx, int[] eventTypes) {
		if (eventTypes == null || eventTypes.length <= 0) {
			return;
		}
		BattleScreen screen = GameState.popupAd;
		if (targetPlayerIdx == GameState.session.kind) {
			for (int type : eventTypes) {
				addUnitIcon(targetPlayerIdx, type, 0, false);
			}
		} else {
			// other players show at most the last six cards
			int[] frameOffsets = eventTypes;
			if (frameOffsets.length > 6) {
				frameOffsets = new int[6];
				// Keeps the newest six: with 9 types, startIdx is 3 and entries 3 to 8 are copied
				// in order.
				int startIdx = eventTypes.length - frameOffsets.length;
				for (int i = 0; i < frameOffsets.length; i++) {
					frameOffsets[i] = eventTypes[startIdx + i];
				}
			}
			SpriteSequence effect = new SpriteSequence(frameOffsets);
			if (effect.isVisible()) {
				SelectableSlot toW = screen.units[targetPlayerIdx];
				int x = toW.contentX + ((71 - effect.width) >> 1);
				int y = toW.contentY + ((47 - effect.height) >> 1);
				effect.placeAt(x, y);
				effect.onShow();
				effects.add(effect);
			}
		}
	}

	/**
	 * No placement is done here; the SlideAnimation only receives the flag.
	 */
	public final void addFrameEffect(boolean isHeroLost) {
		SlideAnimation effect = new SlideAnimation(isHeroLost);
		if (effect.isVisible()) {
			effect.onShow();
			effects.add(effect);
		}
	}

	/**
	 * Centres a ChimeEffect on the target, then plays the sound effect and the named voice file
	 * for that player's script.male.
	 */
	public final void addSlashEffect(int targetPlayerIdx) {
		ChimeEffect effect = new ChimeEffect();
		if (effect.isVisible()) {
			BattleScreen screen = GameState.popupAd;
			SelectableSlot token = screen.units[targetPlayerIdx];
			int x = token.contentX + ((71 - effect.width) >> 1);
			int y = token.contentY + ((47 - effect.height) >> 1);
			effect.placeAt(x, y);
			effect.onShow();
			effects.add(effect);
		}
		app.util.SoundPlayer.getInstance().playEffect(false, 2131034126);
		Player player = BattleActions.getPlayerAt(targetPlayerIdx);
		SoundPlayer.getInstance().playSys(player.script.male,
				"shan.ogg");
	}

	/**
	 * Centred horizontally on the design width at a fixed y of 35.
	 */
	public final void addWaveEffect() {
		FlashEffect2 effect = new FlashEffect2();
		if (effect.isVisible()) {
			int x = (GameView.getDesignWidth() - effect.width) >> 1;
			int y = 35;
			effect.placeAt(x, y);
			effect.onShow();
			effects.add(effect);
		}
	}

	/**
	 * Centres a FlashEffect on the target slot; its sound plays even if the effect is not visible.
	 */
	public final void addBlastEffect(int targetPlayerIdx) {
		FlashEffect effect = new FlashEffect();
		if (effect.isVisible()) {
			BattleScreen screen = GameState.popupAd;
			SelectableSlot token = screen.units[targetPlayerIdx];
			int x = token.contentX + ((71 - effect.width) >> 1);
			int y = token.contentY + ((47 - effect.height) >> 1);
			effect.placeAt(x, y);
			effect.onShow();
			effects.add(effect);
		}
		app.util.SoundPlayer.getInstance().playEffect(false, 2131034115);
	}

	/**
	 * The effect starts with its bottom on the slot's bottom edge and goes through moveTo to the
	 * slot top, 35 to the left of contentX when the slot's mode is 2 and 35 to the right
	 * otherwise. A height of 20 gives a start at contentY + 27.
	 */
	public final void addEdgeEffect(int targetPlayerIdx, int edgeIdx) {
		FadeOutEffect effect = new FadeOutEffect(edgeIdx);
		if (effect.isVisible()) {
			BattleScreen screen = GameState.popupAd;
			SelectableSlot token = screen.units[targetPlayerIdx];
			if (token.mode == 2) {
				int startX = token.contentX - 35;
				int startY = token.contentY + 47 - effect.height;
				effect.placeAt(startX, startY);

				int endX = token.contentX - 35;
				int endY = token.contentY;
				effect.moveTo(endX, endY);
			} else {
				int startX = token.contentX + 35;
				int startY = token.contentY + 47 - effect.height;
				effect.placeAt(startX, startY);

				int endX = token.contentX + 35;
				int endY = token.contentY;
				effect.moveTo(endX, endY);
			}
			effect.onShow();
			effects.add(effect);
		}
	}

	/**
	 * Calls disableLoop on every FadingSprite still in the list, walking from the end. Nothing is
	 * removed here; removal still happens through the finished flag in animate.
	 */
	public final void tickFlashes() {
		for (int i = effects.size() - 1; i >= 0; i--) {
			Animation animation = (Animation) effects.get(i);
			if (animation != null && animation instanceof FadingSprite) {
				((FadingSprite) animation).disableLoop();
			}
		}
	}

	/**
	 * Centres a ParticleBurst on the design canvas, then plays the sound effect and a voice with
	 * argument 10 for the source player.
	 */
	public final void addExplosionEffect(int sourcePlayerIdx) {
		ParticleBurst effect = new ParticleBurst();
		if (effect.isVisible()) {
			int x = (GameView.getDesignWidth() - effect.width) >> 1;
			int y = (GameView.getDesignHeight() - effect.height) >> 1;
			effect.placeAt(x, y);
			effect.onShow();
			effects.add(effect);
		}
		app.util.SoundPlayer.getInstance().playEffect(false, 2131034124);
		Player player = BattleActions.getPlayerAt(sourcePlayerIdx);
		SoundPlayer.getInstance().playSmart(player.script.male, 10);
	}

	/**
	 * The StarEffect and its sound always play. Level 2 also runs addHitEffect (with its own
	 * sound), level 3 runs addMoveEffect, and each level picks its own voice file; every other
	 * level, including 1, uses the last one.
	 */
	public final void addBurnEffect(int targetPlayerIdx, int effectsLevel) {
		StarEffect effect = new StarEffect();
		if (effect.isVisible()) {
			BattleScreen screen = GameState.popupAd;
			SelectableSlot token = screen.units[targetPlayerIdx];
			int x = token.contentX + ((71 - effect.width) >> 1);
			int y = token.contentY + ((47 - effect.height) >> 1);
			effect.placeAt(x, y);
			effect.onShow();
			effects.add(effect);
		}
		app.util.SoundPlayer.getInstance().playEffect(false, 2131034127);
		if (effectsLevel == 2) {
			addHitEffect(targetPlayerIdx);
			Player player = BattleActions.getPlayerAt(targetPlayerIdx);
			SoundPlayer.getInstance().playSys(player.script.male,
					"huosha.ogg");
		} else if (effectsLevel == 3) {
			addMoveEffect(targetPlayerIdx);
			Player player = BattleActions.getPlayerAt(targetPlayerIdx);
			SoundPlayer.getInstance().playSys(player.script.male,
					"leisha.ogg");
		} else {
			Player player = BattleActions.getPlayerAt(targetPlayerIdx);
			SoundPlayer.getInstance().playSys(player.script.male,
					"sha.ogg");
		}
	}

	/**
	 * Centres a RingEffect on the target and plays a voice with argument 15.
	 */
	public final void addFreezeEffect(int targetPlayerIdx) {
		RingEffect effect = new RingEffect();
		if (effect.isVisible()) {
			BattleScreen screen = GameState.popupAd;
			SelectableSlot token = screen.units[targetPlayerIdx];
			int x = token.contentX + ((71 - effect.width) >> 1);
			int y = token.contentY + ((47 - effect.height) >> 1);
			effect.placeAt(x, y);
			effect.onShow();
			effects.add(effect);
		}
		app.util.SoundPlayer.getInstance().playEffect(false, 2131034132);
		Player player = BattleActions.getPlayerAt(targetPlayerIdx);
		SoundPlayer.getInstance().playSmart(player.script.male, 15);
	}

	/**
	 * effectsLevel is used both as the FadingEffect argument and as the voice argument.
	 */
	public final void addWindEffect(int sourcePlayerIdx, int effectsLevel) {
		FadingEffect effect = new FadingEffect(effectsLevel);
		if (effect.isVisible()) {
			int x = (GameView.getDesignWidth() - effect.width) >> 1;
			int y = (GameView.getDesignHeight() - effect.height) >> 1;
			effect.placeAt(x, y);
			effect.onShow();
			effects.add(effect);
		}
		app.util.SoundPlayer.getInstance().playEffect(false, 2131034117);
		Player player = BattleActions.getPlayerAt(sourcePlayerIdx);
		SoundPlayer.getInstance().playSmart(player.script.male,
				effectsLevel);
	}

	/**
	 * Centres an AnimationTimer on the target slot, and its sound plays regardless of visibility.
	 */
	public final void addHealEffect(int targetPlayerIdx) {
		AnimationTimer effect = new AnimationTimer();
		if (effect.isVisible()) {
			BattleScreen screen = GameState.popupAd;
			SelectableSlot token = screen.units[targetPlayerIdx];
			int x = token.contentX + ((71 - effect.width) >> 1);
			int y = token.contentY + ((47 - effect.height) >> 1);
			effect.placeAt(x, y);
			effect.onShow();
			effects.add(effect);
		}
		app.util.SoundPlayer.getInstance().playEffect(false, 2131034125);
	}

	/**
	 * addShotEffect with voiceArg -1 and the voice turned on.
	 */
	public final void addTargetEffect(int sourcePlayerIdx, int effectId) {
		addShotEffect(sourcePlayerIdx, effectId, -1, true);
	}

	// an armour (仁王盾, 藤甲) voids the attack on the target: shield animation and sound
	public final void addShieldEffect(int targetPlayerIdx) {
		// The sound below plays even when the shimmer is not visible.
		ShimmerEffect effect = new ShimmerEffect();
		if (effect.isVisible()) {
			BattleScreen screen = GameState.popupAd;
			SelectableSlot token = screen.units[targetPlayerIdx];
			int x = token.contentX + ((71 - effect.width) >> 1);
			int y = token.contentY + ((47 - effect.height) >> 1);
			effect.placeAt(x, y);
			effect.onShow();
			effects.add(effect);
		}
		app.util.SoundPlayer.getInstance().playEffect(false, 2131034123);
	}

	/**
	 * Starts one sprite at the log panel's position for effectId and sends it through moveTo to
	 * the centred target slot; findPosition's result is indexed directly.
	 */
	public final void addPointEffect(int targetPlayerIdx, int effectId) {
		SpriteRow effect = new SpriteRow(new int[] { effectId });
		if (effect.isVisible()) {
			BattleScreen screen = GameState.popupAd;
			SelectableSlot token = screen.units[targetPlayerIdx];
			int[] origin = screen.logPanel.findPosition(effectId);
			effect.placeAt(origin[0], origin[1]);

			int targetX = token.contentX + ((71 - effect.width) >> 1);
			int targetY = token.contentY + ((47 - effect.height) >> 1);
			effect.moveTo(targetX, targetY);
			effect.onShow();
			effects.add(effect);
		}
	}

	public final void addRingEffect(int targetPlayerIdx) {
		BurstEffect2 effect = new BurstEffect2();
		if (effect.isVisible()) {
			BattleScreen screen = GameState.popupAd;
			SelectableSlot token = screen.units[targetPlayerIdx];
			int x = token.contentX + ((71 - effect.width) >> 1);
			int y = token.contentY + ((47 - effect.height) >> 1);
			effect.placeAt(x, y);
			effect.onShow();
			effects.add(effect);
		}
	}

	/**
	 * Centred on the target slot with no movement, using the two-argument SlidingSprite
	 * constructor that takes 1600.
	 */
	public final void addHitIcon(int targetPlayerIdx, int iconType) {
		BattleScreen screen = GameState.popupAd;
		SelectableSlot token = screen.units[targetPlayerIdx];
		SlidingSprite icon = new SlidingSprite(iconType, 1600);
		if (icon.isVisible()) {
			int x = token.contentX + ((71 - icon.width) >> 1);
			int y = token.contentY + ((47 - icon.height) >> 1);
			icon.placeAt(x, y);
			icon.onShow();
			effects.add(icon);
		}
	}

	/**
	 * Placed at the slot's content origin without centring, unlike the other slot effects.
	 */
	public final void addDustEffect(int targetPlayerIdx) {
		GlowEffect effect = new GlowEffect();
		if (effect.isVisible()) {
			BattleScreen screen = GameState.popupAd;
			SelectableSlot token = screen.units[targetPlayerIdx];
			int x = token.contentX;
			int y = token.contentY;
			effect.placeAt(x, y);
			effect.onShow();
			effects.add(effect);
		}
		app.util.SoundPlayer.getInstance().playEffect(false, 2131034129);
	}

	/**
	 * Centres a ComboSprite built from buffType on the target slot, with no sound.
	 */
	public final void addBuffEffect(int targetPlayerIdx, int buffType) {
		BattleScreen screen = GameState.popupAd;
		SelectableSlot token = screen.units[targetPlayerIdx];
		ComboSprite effect = new ComboSprite(buffType);
		if (effect.isVisible()) {
			int x = token.contentX + ((71 - effect.width) >> 1);
			int y = token.contentY + ((47 - effect.height) >> 1);
			effect.placeAt(x, y);
			effect.onShow();
			effects.add(effect);
		}
	}

	/**
	 * Centres a SparkleEffect on the target and plays its sound in every case.
	 */
	public final void addStarEffect(int targetPlayerIdx) {
		SparkleEffect effect = new SparkleEffect();
		if (effect.isVisible()) {
			BattleScreen screen = GameState.popupAd;
			SelectableSlot token = screen.units[targetPlayerIdx];
			int x = token.contentX + ((71 - effect.width) >> 1);
			int y = token.contentY + ((47 - effect.height) >> 1);
			effect.placeAt(x, y);
			effect.onShow();
			effects.add(effect);
		}
		app.util.SoundPlayer.getInstance().playEffect(false, 2131034113);
	}

	// Callers' names (IceSwordAction, WeaponDiscardAction: the one or two cards a weapon discards)
	public final void playAttackEffects(int playerIdx, int[] cardIds) { addCardIcons(playerIdx, cardIds); }
}
