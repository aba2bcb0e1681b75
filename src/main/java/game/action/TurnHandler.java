package game.action;

import app.battle.BattleActions;
import app.battle.Player;
import app.frame.ModePacket;
import app.game.GameState;

public final class TurnHandler extends ModePacket {
	public TurnHandler(byte targetId, byte sourceId) {
		super(targetId, sourceId);
	}

	// Lets the target answer with one of its skills; true if a skill took over
	private boolean tryUseSkill(Player p) {
		// Order sets precedence: 32 and 54 win over the rest.
		if (p.checkSkill(32, false)) {
			p.sendPlayerEvent(slot);
			return true;
		} else if (p.checkSkill(54, false)) {
			p.promptSkillAfterDamage();
			return true;
		}
		// If the target has skill 26 but the player at kind is disabled, skills 28 and 64 are
		// never checked.
		if (p.checkSkill(26, false)) {
			if (!BattleActions.getPlayerAt(kind).isDisabled) {
				p.sendCounterattack(kind);
				return true;
			}
		} else if (p.checkSkill(28, false)) {
			if (!BattleActions.getPlayerAt(kind).isDisabled) {
				p.sendRetaliation(kind);
				return true;
			}
		} else if (p.checkSkill(64, false)) {
			// Here the skill's own result decides whether the turn ends.
			return p.applyDamageEffect(slot);
		}
		return false;
	}

	public final void dispatchByCard(int tag) {
		BattleActions.getPlayerAt(kind).canAct = false;
		// The queued data must match the tag's type or the cast fails; unlisted tags do nothing.
		// Codes as in every other resume table: 29/30 TargetedAction2, 32/33 CardPlay, 46/47
		// DuelAction (the three pairs were shifted here, which cast to the wrong class).
		switch (tag) {
		case 15:
		case 17:
		case 18:
			((CardAttackAction) GameState.session.eventQueue.data())
					.endAttackSequence();
			break;
		case 32:
		case 33:
			((CardPlay) GameState.session.eventQueue.peekCard()).advanceTurn();
			break;
		case 46:
		case 47:
			((DuelAction) GameState.session.eventQueue.peekCard()).finish();
			break;
		case 29:
		case 30:
			((TargetedAction2) GameState.session.eventQueue.peekCard())
					.nextTarget();
			break;
		case 86:
		case 87:
		case 90:
			((SkillAction3) GameState.session.eventQueue.data()).finishRound();
			break;
		case 114:
		case 115:
		case 116:
			((TurnHandler) GameState.session.eventQueue.data()).endTurn();
			break;
		case 145:
			((FireAttack) GameState.session.eventQueue.data()).finishAttack();
			break;
		case 151:
			((DamageAction) GameState.session.eventQueue.data()).nextTarget();
			break;
		case 180:
		case 181:
		case 182:
			((ThunderStrikeAction) GameState.session.eventQueue.data())
					.endTurn();
			break;
		case 235:
			((CardResolver) GameState.session.eventQueue.data())
					.checkTargetAction();
			break;
		case 246:
			((ResponseSkill) GameState.session.eventQueue.data())
					.finishAction();
			break;
		}
	}

	public final void resolve(Player target) {
		// A disabled target gets no skill response and the turn ends directly.
		if (!target.isDisabled) {
			if (tryUseSkill(target)) {
				return;
			}
		}
		endTurn();
	}

	public final void startPlay() {
		Player source = BattleActions.getPlayerAt(kind);
		Player self = BattleActions.getPlayerAt(BattleActions
				.findFirstOwnedIndex(GameState.players));
		boolean canReach = BattleActions.canLinkWith(self, source, limit,
				GameState.gameMode);
		// When the source can't reach the target, nothing is pushed and play finishes at once.
		if (!canReach) {
			finishPlay();
		} else {
			// Tag 114 is pushed with this handler so a later dispatch of 114 reaches it.
			GameState.session.eventQueue.push(114, this);
			source.confirmPlay();
		}
	}

	public final void finishPlay() {
		// Any mode other than 1 (the judgement as the host sends it: {seat, result, card, source})
		// just ends the turn.
		if (mode == 1) {
			Player source = BattleActions.getPlayerAt(kind);
			Player target = BattleActions.getPlayerAt(group);
			// With fewer than two cards the two-card prompt is skipped.
			if (target.linkSet.size < 2) {
				askDiscard();
			} else {
				target.beginTurn();
				GameState.session.eventQueue.pushStateCard(115, this); // the source answers (123/124)
				// The prompt asks to discard two cards or lose 1 health; it shows only on the
				// matching client.
				if (GameState.session.kind == target.kind) {
					GameState.popupAd.statusList.clearCards();
					GameState.popupAd.statusList
							.addCards(target.buildHandView(true, false, false, false));
					String message = "[" + source.script.name
							+ "【刚烈】]判定成功，您是否弃[两张手牌]？选择两张牌后点击确定弃掉对应的牌，否则您将掉1点血";
					GameState.popupAd.statusList.setInfo(message, true, 2, 17);
				}
			}
		} else {
			endTurn();
		}
	}

	public final void askDiscard() {
		GameState.popupAd.clearPrompt();
		Player target = BattleActions.getPlayerAt(group);
		target.canAct = false;
		// A false result from chooseDiscard falls back to asking the target to play.
		if (!target.interceptDamage(kind, 1, (byte) 1, (byte) 1, null)) {
			askPlay();
		}
	}

	public final void askPlay() {
		Player target = BattleActions.getPlayerAt(group);
		if (GameState.gameMode == 2) {
			slot = target.takeDamage(100, (byte) 1, false, true);
		} else {
			slot = target.takeDamage(1, (byte) 1, false, true);
		}
		// Nothing follows while the target is entering its transform state; at no health it calls
		// for help.
		if (!target.enterTransformState()) {
			if (target.depth > 0) {
				if (!tryUseSkill(target)) {
					endTurn();
				}
			} else {
				target.callForHelp(kind);
			}
		}
	}

	public final void endTurn() {
		GameState.popupAd.actionPanel.setAutoPlay(false);
		// Every player's queue is cleared before dispatching on the session tag.
		for (int i = 0; i < GameState.players.length; i++) {
			GameState.players[i].eventQueue.topCard();
		}
		dispatchByCard(GameState.session.eventQueue.peekState());
	}
}
