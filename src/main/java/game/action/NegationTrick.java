package game.action;

import app.battle.BattleActions;
import app.battle.Player;
import app.frame.ChoicePacket2;
import app.game.GameState;

/**
 * Walks a chain of negation responses: sequence lists the seat asked at each step, toggle is the
 * 1-based step and flag the step count.
 */
public final class NegationTrick extends ChoicePacket2 {
   public NegationTrick(byte first, byte second, byte third, int[] values, byte[] order) {
      super(first, second, third, values, order);
   }

   /**
    * sequence must not be empty, because sequence[0] is read at once. nameIndex 9 selects the
    * prompt that omits a card name.
    */
   public final void init(byte[] sequence, byte playerId, int[] ids) {
      this.playerId = playerId;
      this.targetId = playerId;
      this.nameIndex = 9;
      this.ids = ids;
      this.owner = sequence[0];
      this.toggle = 1;
      this.flag = (byte)sequence.length;
      this.sequence = sequence;
   }

   /**
    * Ready flags are cleared on every seat, but only the seat equal to owner is prompted; every
    * other seat just has its skill panel switched off.
    */
   public final void execute() {
      BattleActions.clearReadyFlags(GameState.players);
      if(GameState.session.relations == this.owner) {
         Player user = BattleActions.getPlayerAt(this.playerId);
         Player target = BattleActions.getPlayerAt(this.targetId);
         String prompt;
         if(this.nameIndex == 9) {
            prompt = new StringBuilder("[").append(user.script.name).append("]使用【无懈可击】，是否使用[【无懈可击】]").toString();
            GameState.popupAd.showPrompt(prompt, true);
         } else {
            prompt = new StringBuilder("[").append(user.script.name).append("]使用【").append(cardNames[this.nameIndex]).append("】，是否对当前作用者[").append(target.script.name).append("]使用[【无懈可击】]").toString();
            GameState.popupAd.showPrompt(prompt, true);
         }

         GameState.popupAd.choicePanel.setEnabled(true);
         GameState.popupAd.choicePanel.show(true, false, true);
         // The skill panel is enabled only while dispatcher value 1 is 38.
         if(GameState.session.eventQueue.stateAt(1) == 38) {
            GameState.popupAd.skillPanel.setActive(true);
         } else {
            GameState.popupAd.skillPanel.setActive(false);
         }
      } else {
         GameState.popupAd.skillPanel.setActive(false);
      }

   }

   /**
    * The step counter is raised before owner is read. For a sequence of length 3, calls read
    * indices 1 and 2, and the third call finishes the chain.
    */
   public final void next() {
      GameState.popupAd.refresh();
      if(this.toggle < this.flag) {
         BattleActions.clearReadyFlags(GameState.players);
         ++this.toggle;
         this.owner = this.sequence[this.toggle - 1];
         if(GameState.session.relations == this.owner) {
            Player user = BattleActions.getPlayerAt(this.playerId);
            Player target = BattleActions.getPlayerAt(this.targetId);
            String prompt;
            if(this.nameIndex == 9) {
               prompt = new StringBuilder("[").append(user.script.name).append("]使用【无懈可击】，是否使用[【无懈可击】]").toString();
               GameState.popupAd.showPrompt(prompt, true);
            } else {
               prompt = new StringBuilder("[").append(user.script.name).append("]使用【").append(cardNames[this.nameIndex]).append("】，是否对当前作用者[").append(target.script.name).append("]使用[【无懈可击】]").toString();
               GameState.popupAd.showPrompt(prompt, true);
            }

            GameState.popupAd.choicePanel.setEnabled(true);
            GameState.popupAd.choicePanel.show(true, false, true);
            if(GameState.session.eventQueue.stateAt(1) == 38) {
               GameState.popupAd.skillPanel.setActive(true);
            } else {
               GameState.popupAd.skillPanel.setActive(false);
            }
         } else {
            GameState.popupAd.skillPanel.setActive(false);
         }
      } else {
         this.finishChain();
      }

   }

   /**
    * The 136 entry is removed before the switch, so an unlisted code simply ends the chain with no
    * further action.
    */
   public final void finishChain() {
      GameState.session.eventQueue.popToState(136);
      BattleActions.clearYFlags(GameState.players);
      this.timeout = 1800;
      // an even counter leaves the pending card in effect, an odd one cancels it
      switch(GameState.session.eventQueue.peekState()) {
      // Each case casts current() to the class for that code; a mismatch throws
      // ClassCastException.
      case 22:
         if(this.timer % 2 == 0) {
            ((DrawAction)GameState.session.eventQueue.peekCard()).drawCards(true);
            break;
         }

         ((DrawAction)GameState.session.eventQueue.peekCard()).drawCards(false);
         break;
      case 28:
         if(this.timer % 2 == 0) {
            ((DrawSkill)GameState.session.eventQueue.peekCard()).confirmGuard(true);
            break;
         }

         ((DrawSkill)GameState.session.eventQueue.peekCard()).confirmGuard(false);
         break;
      case 29:
      case 30: {
         TargetedPlay targetedPlay = (TargetedPlay)GameState.session.eventQueue.peekCard();
         Player target = BattleActions.getPlayerAt(targetedPlay.targetId);
         // The target's pending flag and count are reset before either outcome runs.
         target.state.pending = false;
         target.state.count = 0;
         if(this.timer % 2 == 0) {
            targetedPlay.tryEscape();
            break;
         }

         // Result 3 marks this stage as negated, and lastIndex records the last step consulted.
         targetedPlay.results[targetedPlay.stage - 1] = 3;
         targetedPlay.lastIndex = (byte)(this.toggle - 1);
         targetedPlay.nextTarget();
         break;
      }
      case 32:
      case 33: {
         CardPlay play = (CardPlay)GameState.session.eventQueue.peekCard();
         if(this.timer % 2 == 0) {
            play.announceSkill();
            break;
         }

         play.results[play.stage - 1] = 3;
         play.lastIndex = (byte)(this.toggle - 1);
         play.advanceTurn();
         break;
      }
      case 35:
         if(this.timer % 2 == 0) {
            ChainStrike strike = (ChainStrike)GameState.session.eventQueue.peekCard();
            Player target = BattleActions.getPlayerAt(strike.targetId);
            // Heals only a wounded target: 100 in game mode 2, otherwise 1. The chain continues
            // either way.
            if(target.hp < target.maxHp) {
               if(GameState.gameMode == 2) {
                  target.gainStrength(100, true);
               } else {
                  target.gainStrength(1, true);
               }
            }

            strike.continueChain();
            break;
         }

         ((ChainStrike)GameState.session.eventQueue.peekCard()).continueChain();
         break;
      case 38:
         if(this.timer % 2 == 0) {
            ((DrawAction3)GameState.session.eventQueue.peekCard()).chooseCard();
            break;
         }

         ((DrawAction3)GameState.session.eventQueue.peekCard()).nextCard();
         break;
      case 41: {
         JudgeAction judge = (JudgeAction)GameState.session.eventQueue.peekCard();
         // Cases 41, 42 and 143 share one rule: an even counter only stops the player from acting,
         // while an odd one sets stage 3 and re-runs resolution.
         if(this.timer % 2 == 0) {
            BattleActions.getPlayerAt(judge.playerId).canAct = false;
            break;
         }

         judge.stage = 3;
         judge.execute();
         break;
      }
      case 42: {
         LightningJudge lightning = (LightningJudge)GameState.session.eventQueue.peekCard();
         if(this.timer % 2 == 0) {
            BattleActions.getPlayerAt(lightning.playerId).canAct = false;
            break;
         }

         lightning.stage = 3;
         lightning.execute();
         break;
      }
      case 46:
      case 47:
         if(this.timer % 2 == 0) {
            ((DuelAction)GameState.session.eventQueue.peekCard()).onResolve();
            break;
         }

         ((DuelAction)GameState.session.eventQueue.peekCard()).finish();
         break;
      case 51:
      case 52:
      case 53:
         if(this.timer % 2 == 0) {
            ((BorrowBladeAction)GameState.session.eventQueue.peekCard()).onResolve();
            break;
         }

         ((BorrowBladeAction)GameState.session.eventQueue.peekCard()).calculateDamage();
         break;
      case 138:
         if(this.timer % 2 == 0) {
            ((TwoCardDraw)GameState.session.eventQueue.peekCard()).onDrawResult(true);
            break;
         }

         ((TwoCardDraw)GameState.session.eventQueue.peekCard()).onDrawResult(false);
         break;
      case 143: {
         JudgeEffect judgeEffect = (JudgeEffect)GameState.session.eventQueue.peekCard();
         if(this.timer % 2 == 0) {
            BattleActions.getPlayerAt(judgeEffect.playerId).canAct = false;
            break;
         }

         judgeEffect.mode = 3;
         judgeEffect.resolveJudge();
         break;
      }
      case 145: {
         FireAttack fire = (FireAttack)GameState.session.eventQueue.peekCard();
         if(this.timer % 2 == 0) {
            fire.askShowHand();
            break;
         }

         // Stage 3 must be set before finishAttack runs.
         fire.stage = 3;
         fire.finishAttack();
         break;
      }
      case 150: {
         SequenceAction sequenceAction = (SequenceAction)GameState.session.eventQueue.peekCard();
         if(this.timer % 2 == 0) {
            sequenceAction.advance();
            break;
         }

         sequenceAction.next();
         break;
      }
      default:
         break;
      }

   }
}
