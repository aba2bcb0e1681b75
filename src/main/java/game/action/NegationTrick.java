package game.action;

import app.battle.BattleActions;
import app.battle.Player;
import app.frame.ChoicePacket2;
import app.game.GameState;

/**
 * Walks a chain of negation responses: payload lists the seat asked at each step, step is the
 * 1-based step and flag the step count.
 */
public final class NegationTrick extends ChoicePacket2 {
   public NegationTrick(byte first, byte second, byte third, int[] values, byte[] order) {
      super(first, second, third, values, order);
   }

   /**
    * sequence must not be empty, because sequence[0] is read at once. option 9 selects the
    * prompt that omits a card name.
    */
   public final void init(byte[] sequence, byte playerId, int[] ids) {
      this.kind = playerId;
      this.mode = playerId;
      this.option = 9;
      this.targets = ids;
      this.first = sequence[0];
      this.step = 1;
      this.length = (byte)sequence.length;
      this.payload = sequence;
   }

   /**
    * Ready flags are cleared on every seat, but only the seat equal to first is prompted; every
    * other seat just has its skill panel switched off.
    */
   public final void execute() {
      BattleActions.clearReadyFlags(GameState.players);
      if(GameState.session.kind == this.first) {
         Player user = BattleActions.getPlayerAt(this.kind);
         Player target = BattleActions.getPlayerAt(this.mode);
         String prompt;
         if(this.option == 9) {
            prompt = new StringBuilder("[").append(user.script.name).append("]使用【无懈可击】，是否使用[【无懈可击】]").toString();
            GameState.popupAd.showPrompt(prompt, true);
         } else {
            prompt = new StringBuilder("[").append(user.script.name).append("]使用【").append(textTable[this.option]).append("】，是否对当前作用者[").append(target.script.name).append("]使用[【无懈可击】]").toString();
            GameState.popupAd.showPrompt(prompt, true);
         }

         GameState.popupAd.actionPanel.setAutoPlay(true);
         GameState.popupAd.actionPanel.updateButtons(true, false, true);
         // The skill panel is enabled only while dispatcher value 1 is 38.
         // That panel is the 五谷丰登 card panel: showHand(true) brings the hand in for 无懈.
         if(GameState.session.eventQueue.stateAt(1) == 38) {
            GameState.popupAd.logPanel.showHand(true);
         } else {
            GameState.popupAd.logPanel.showHand(false);
         }
      } else {
         GameState.popupAd.logPanel.showHand(false);
      }

   }

   /**
    * The step counter is raised before first is read. For a sequence of length 3, calls read
    * indices 1 and 2, and the third call finishes the chain.
    */
   public final void next() {
      GameState.popupAd.refresh();
      if(this.step < this.length) {
         BattleActions.clearReadyFlags(GameState.players);
         ++this.step;
         this.first = this.payload[this.step - 1];
         if(GameState.session.kind == this.first) {
            Player user = BattleActions.getPlayerAt(this.kind);
            Player target = BattleActions.getPlayerAt(this.mode);
            String prompt;
            if(this.option == 9) {
               prompt = new StringBuilder("[").append(user.script.name).append("]使用【无懈可击】，是否使用[【无懈可击】]").toString();
               GameState.popupAd.showPrompt(prompt, true);
            } else {
               prompt = new StringBuilder("[").append(user.script.name).append("]使用【").append(textTable[this.option]).append("】，是否对当前作用者[").append(target.script.name).append("]使用[【无懈可击】]").toString();
               GameState.popupAd.showPrompt(prompt, true);
            }

            GameState.popupAd.actionPanel.setAutoPlay(true);
            GameState.popupAd.actionPanel.updateButtons(true, false, true);
            if(GameState.session.eventQueue.stateAt(1) == 38) {
               GameState.popupAd.logPanel.showHand(true);
            } else {
               GameState.popupAd.logPanel.showHand(false);
            }
         } else {
            GameState.popupAd.logPanel.showHand(false);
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
      this.ttl = 1800;
      // an even counter leaves the pending card in effect, an odd one cancels it
      switch(GameState.session.eventQueue.peekState()) {
      // Each case casts current() to the class for that code; a mismatch throws
      // ClassCastException.
      case 22:
         if(this.count % 2 == 0) {
            ((DrawAction)GameState.session.eventQueue.peekCard()).drawCards(true);
            break;
         }

         ((DrawAction)GameState.session.eventQueue.peekCard()).drawCards(false);
         break;
      case 28:
         if(this.count % 2 == 0) {
            ((DrawSkill)GameState.session.eventQueue.peekCard()).confirmGuard(true);
            break;
         }

         ((DrawSkill)GameState.session.eventQueue.peekCard()).confirmGuard(false);
         break;
      case 29:
      case 30: {
         TargetedAction2 targetedPlay = (TargetedAction2)GameState.session.eventQueue.peekCard();
         Player target = BattleActions.getPlayerAt(targetedPlay.value1);
         // The target's pending flag and count are reset before either outcome runs.
         target.state.pending = false;
         target.state.drawCount = 0;
         if(this.count % 2 == 0) {
            targetedPlay.tryEscape();
            break;
         }

         // Result 3 marks this target as negated, and value2 records the last step consulted.
         targetedPlay.payload2[targetedPlay.value3 - 1] = 3;
         targetedPlay.value2 = (byte)(this.step - 1);
         targetedPlay.nextTarget();
         break;
      }
      case 32:
      case 33: {
         CardPlay play = (CardPlay)GameState.session.eventQueue.peekCard();
         if(this.count % 2 == 0) {
            play.announceSkill();
            break;
         }

         play.secondary[play.step - 1] = 3;
         play.pending = (byte)(this.step - 1);
         play.advanceTurn();
         break;
      }
      case 35:
         if(this.count % 2 == 0) {
            ChainStrike strike = (ChainStrike)GameState.session.eventQueue.peekCard();
            Player target = BattleActions.getPlayerAt(strike.value2);
            // Heals only a wounded target: 100 in game mode 2, otherwise 1. The chain continues
            // either way.
            if(target.depth < target.scriptOffset) {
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
         if(this.count % 2 == 0) {
            ((DrawAction3)GameState.session.eventQueue.peekCard()).chooseCard();
            break;
         }

         ((DrawAction3)GameState.session.eventQueue.peekCard()).nextCard();
         break;
      case 41: {
         JudgeAction judge = (JudgeAction)GameState.session.eventQueue.peekCard();
         // Cases 41, 42 and 143 share one rule: an even counter only stops the player from acting,
         // while an odd one sets outcome 3 and re-runs resolution.
         if(this.count % 2 == 0) {
            BattleActions.getPlayerAt(judge.typeId).canAct = false;
            break;
         }

         judge.padding = 3;
         judge.execute();
         break;
      }
      case 42: {
         LightningJudge lightning = (LightningJudge)GameState.session.eventQueue.peekCard();
         if(this.count % 2 == 0) {
            BattleActions.getPlayerAt(lightning.tag).canAct = false;
            break;
         }

         lightning.step = 3;
         lightning.resolveLightningHit();
         break;
      }
      case 46:
      case 47:
         if(this.count % 2 == 0) {
            ((DuelAction)GameState.session.eventQueue.peekCard()).onResolve();
            break;
         }

         ((DuelAction)GameState.session.eventQueue.peekCard()).finish();
         break;
      case 51:
      case 52:
      case 53:
         if(this.count % 2 == 0) {
            ((BorrowBladeAction)GameState.session.eventQueue.peekCard()).onResolve();
            break;
         }

         ((BorrowBladeAction)GameState.session.eventQueue.peekCard()).calculateDamage();
         break;
      case 138:
         if(this.count % 2 == 0) {
            ((TwoCardDraw)GameState.session.eventQueue.peekCard()).onDrawResult(true);
            break;
         }

         ((TwoCardDraw)GameState.session.eventQueue.peekCard()).onDrawResult(false);
         break;
      case 143: {
         JudgeEffect judgeEffect = (JudgeEffect)GameState.session.eventQueue.peekCard();
         if(this.count % 2 == 0) {
            BattleActions.getPlayerAt(judgeEffect.kind).canAct = false;
            break;
         }

         judgeEffect.bonus = 3;
         judgeEffect.resolveJudge();
         break;
      }
      case 145: {
         FireAttack fire = (FireAttack)GameState.session.eventQueue.peekCard();
         if(this.count % 2 == 0) {
            fire.askShowHand();
            break;
         }

         // align 3 must be set before finishAttack runs.
         fire.align = 3;
         fire.finishAttack();
         break;
      }
      case 150: {
         SequenceAction sequenceAction = (SequenceAction)GameState.session.eventQueue.peekCard();
         if(this.count % 2 == 0) {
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
