package game.action;

import app.battle.BattleActions;
import app.battle.Player;
import app.frame.ExtendedListRecord;
import app.game.GameState;
import app.ui.EffectLayer;

/**
 * 天香, as the host's CallRule reads it: value0 the seat asked, value1 the source, value3 the
 * amount, value4 the damage's kind (the constructor's target argument), value6 the rate; the
 * answer (245) fills in value2, the seat the damage passes to, and value5, the heart.
 */
public final class CardResolver extends ExtendedListRecord {

   public CardResolver(byte attacker, byte source, int card, byte target, byte rate, int[] params) {
      super(attacker, source, card, target, rate, params);
   }

   /**
    * Levels 2 and 3 get their own target effect and later feed tryCardEffect. Other levels only
    * take the plain damage.
    */
   public final void resolveAction() {
      BattleActions.getPlayerAt(this.value0);
      Player target = BattleActions.getPlayerAt(this.value2);
      if (this.value4 == 2) {
         GameState.popupAd.effects.addHitEffect(target.kind);
      } else if (this.value4 == 3) {
         GameState.popupAd.effects.addMoveEffect(target.kind);
      }

      // Damage starts from the incoming value3. value3 is then overwritten with what takeDamage
      // returns.
      int damage = this.value3;
      // Armour in the target's equipment slot changes the damage
      if (target.slotE != null) {
         switch(target.slotE.shieldType) {
         // Armour type 2 changes damage only at level 2, adding 1. For example, 2 becomes 3.
         case 2:
            switch(this.value4) {
            case 2: {
               ++damage;
               GameState.popupAd.showMessage("\u706b\u7130\u4f24\u5bb3\uff0c\u3010\u85e4\u7532\u3011\u4f24\u5bb3\uff0b1", -1);
               EffectLayer effectLayer = GameState.popupAd.effects;
               EffectLayer.showHighlight(target.kind);
               break;
            }
            default:
               break;
            }
            break;
         case 3:
            if (damage > 1) {
               GameState.popupAd.showMessage(target.script.name + "\u88c5\u5907\u3010\u767d\u94f6\u72ee\u5b50\u3011\uff0c\u53ea\u9020\u62101\u70b9\u4f24\u5bb3", -1);
               EffectLayer layer = GameState.popupAd.effects;
               EffectLayer.showHighlight(target.kind);
            }
            // Damage becomes exactly 1 whatever it was before. The message shows only when this
            // lowers it, for example from 3 to 1.
            damage = 1;
            break;
         default:
            break;
         }
      }

      // Negative damage is clamped to 0. From here on, value3 holds the dealt amount that later
      // steps rely on.
      this.value3 = target.takeDamage(damage < 0 ? 0 : damage, this.value4, false, true);
      // isHidden is copied from isMarked only when some level 2 or 3 damage was actually dealt.
      if (this.value3 > 0 && (this.value4 == 3 || this.value4 == 2)) {
         target.isHidden = target.isMarked;
      }

      // If enterTransformState takes over, the resolution stops here. At depth 0 or below, the
      // target calls for help from value1. Otherwise the follow-up checks run.
      if (!target.enterTransformState()) {
         if (target.depth <= 0) {
            target.callForHelp(this.value1);
         } else {
            this.checkFollowUp();
         }
      }

   }

   /**
    * Each step runs the next one only when it did not handle the action: checkFollowUp, then
    * checkEquipAction, then checkTargetAction, then tryCardEffect, then dispatchCard.
    */
   public final void checkFollowUp() {
      boolean handled = false;
      Player source = BattleActions.getPlayerAt(this.value1);
      Player target = BattleActions.getPlayerAt(this.value2);
      if (!source.isDisabled && source.hasFlagMatching(62, false)) {
         // Only event codes 15, 17 and 18 can let the source's flag 62 handle the hit, and only
         // when its 拼点 with the target goes ahead.
         int code = GameState.session.eventQueue.stateAt(1);
         switch(code) {
         case 15:
         case 17:
         case 18:
            // 烈刃: the source may 拼点 the target (this called hasLinkAt, a slot query).
            handled = source.tryPinDuel(target.kind);
            break;
         default:
            handled = false;
         }
      }

      if (!handled) {
         this.checkEquipAction();
      }

   }

   /**
    * Flags are tested in a fixed order and only the first matching one is considered. Flag 24
    * handles only when value6 is 1 and payload is non-null. Otherwise later flags are not tried.
    */
   public final void checkEquipAction() {
      boolean handled = false;
      Player target = BattleActions.getPlayerAt(this.value2);
      if (!target.isDisabled) {
         if (target.hasFlagMatching(24, false)) {
            if (this.value6 == 1 && this.payload != null) {
               byte source = this.value1;
               target.triggerSkillResponse(this.payload);
               handled = true;
            }
         } else if (target.hasFlagMatching(32, false)) {
            target.sendPlayerEvent(this.value3);
            handled = true;
         } else if (target.hasFlagMatching(54, false)) {
            target.promptSkillAfterDamage();
            handled = true;
         } else if (target.hasFlagMatching(26, false)) {
            int code = GameState.session.eventQueue.stateAt(1);
            // Skipped when the damaging player is disabled or the pending event code is 42.
            if (!BattleActions.getPlayerAt(this.value1).isDisabled && code != 42) {
               target.sendCounterattack(this.value1);
               handled = true;
            }
         } else if (target.hasFlagMatching(28, false)) {
            int code = GameState.session.eventQueue.stateAt(1);
            if (!BattleActions.getPlayerAt(this.value1).isDisabled && code != 42) {
               target.sendRetaliation(this.value1);
               handled = true;
            }
         } else if (target.hasFlagMatching(64, false)) {
            handled = target.applyDamageEffect(this.value3);
         }
      }

      if (!handled) {
         this.checkTargetAction();
      }

   }

   public final void checkTargetAction() {
      Player target = BattleActions.getPlayerAt(this.value2);
      // For example, scriptOffset 4 and depth 3 give missing 1. In that case nothing further is
      // called unless the target is disabled.
      int missing = target.scriptOffset - target.depth;
      if (target.isDisabled || missing <= 0) {
         this.tryCardEffect();
      }

   }

   public final void tryCardEffect() {
      boolean triggered = false;
      // Only positive dealt damage at level 2 or 3 can chain. Level 2 uses flag 0 and level 3 uses
      // flag 1.
      if (this.value3 > 0 && (this.value4 == 3 || this.value4 == 2)) {
         byte chainLevel;
         byte chainFlag;
         if (this.value4 == 2) {
            chainFlag = 0;
            chainLevel = 2;
         } else {
            chainFlag = 1;
            chainLevel = 3;
         }

         int[] codes = this.payload;
         // value6 2 passes no payload to the chain effect.
         if (this.value6 == 2) {
            codes = null;
         }

         Player session = GameState.session;
         triggered = Player.triggerChainEffect(this.value0, this.value2, codes, chainLevel, this.value3, chainFlag);
      }

      if (!triggered) {
         this.dispatchCard();
      }

   }

   // Hands control back to the pending action that caused the damage
   public final void dispatchCard() {
      // The code read after seek(235) selects the record type that next() is cast to. A mismatch
      // throws ClassCastException, and an unlisted code does nothing. Only some receivers take
      // this value6.
      GameState.session.eventQueue.seek(235);
      int code = GameState.session.eventQueue.peekState();
      switch(code) {
      case 15:
      case 17:
      case 18:
         CardAttackAction attack = (CardAttackAction)GameState.session.eventQueue.next();
         attack.state = this.value6;
         attack.endAttackSequence();
         break;
      case 29:
      case 30:
         TargetedAction2 targeted = (TargetedAction2)GameState.session.eventQueue.next();
         targeted.value6 = this.value6;
         targeted.nextTarget();
         break;
      case 32:
      case 33:
         CardPlay play = (CardPlay)GameState.session.eventQueue.next();
         play.version = this.value6;
         play.advanceTurn();
         break;
      case 42:
         LightningJudge judge = (LightningJudge)GameState.session.eventQueue.next();
         judge.passToNext();
         break;
      case 46:
      case 47:
         DuelAction duel = (DuelAction)GameState.session.eventQueue.next();
         duel.trailer = this.value6;
         duel.finish();
         break;
      case 86:
      case 87:
      case 90:
         SkillAction3 skill = (SkillAction3)GameState.session.eventQueue.next();
         skill.finishRound();
         break;
      case 114:
      case 115:
      case 116:
         TurnHandler handler = (TurnHandler)GameState.session.eventQueue.next();
         handler.endTurn();
         break;
      case 145:
         FireAttack fireAttack = (FireAttack)GameState.session.eventQueue.next();
         fireAttack.scale = this.value6;
         fireAttack.finishAttack();
         break;
      case 151:
         DamageAction damageAction = (DamageAction)GameState.session.eventQueue.next();
         damageAction.trailer = this.value6;
         damageAction.nextTarget();
         break;
      case 246:
         ResponseSkill response = (ResponseSkill)GameState.session.eventQueue.next();
         response.finishAction();
         break;
      default:
         break;
      }

   }
}
