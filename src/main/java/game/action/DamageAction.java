/*
 * Applies damage to each target in payload in turn and routes the aftermath. nextTarget advances
 * padding as a cursor up to mode and stores each id in subType. It calls tryDamage only for
 * targets that are not disabled and are marked. tryDamage lets the target intercept; otherwise
 * computeDamage adjusts flagA for equipment and applies it, then calls for help or runs
 * resolveEffect. When no follow-up starts, resolveEffect calls nextTarget again, and an exhausted
 * list returns control to the current session event.
 */
package game.action;

import app.battle.BattleActions;
import app.battle.Player;
import app.frame.ConfigMessage;
import app.game.GameState;

public final class DamageAction extends ConfigMessage {
  public DamageAction(byte actorId, byte slotIndex, int[] cardIds, byte targetId, byte[] flags) {
    super(actorId, slotIndex, cardIds, targetId, flags);
  }

  public final void tryDamage() {
    Player actor = BattleActions.getPlayerAt(this.subType);
    if (!actor.interceptDamage(this.typeId, this.flagA, this.flagB, this.trailer, this.values))
      computeDamage(); 
  }

  public final void computeDamage() {
    Player actor = BattleActions.getPlayerAt(this.subType);
    // Clearing the mark means a duplicate id later in payload fails nextTarget's isMarked check
    // and is skipped.
    actor.isMarked = false;
    // Mode 2 works on a hundredfold scale: shield type 3 caps damage at 100, and type 2 adds 100
    // when flagB is 2. Other modes cap at 1 and add 1. Example: flagA 300 in mode 2 with shield
    // type 3 gives count 100.
    if (GameState.gameMode == 2) {
      int i = this.flagA;
      if (actor.slotE != null)
        switch (actor.slotE.shieldType) {
          default:
            break;
          case 3:
            if (i > 100) {
              i = 100;
              GameState.popupAd.showMessage("装备【白银狮子】，只造成100点伤害", -1);
              GameState.popupAd.effects.showHighlight(actor.kind);
            } 
            break;
          case 2:
            if (this.flagB == 2) {
              i += 100;
              GameState.popupAd.showMessage("火焰伤害对【藤甲】伤害＋100", -1);
              GameState.popupAd.effects.showHighlight(actor.kind);
            } 
            break;
        }  
      this.count = i;
    } else {
      int i = this.flagA;
      if (actor.slotE != null)
        switch (actor.slotE.shieldType) {
          default:
            break;
          case 3:
            if (i > 1) {
              i = 1;
              GameState.popupAd.showMessage("装备【白银狮子】，只造成1点伤害", -1);
              GameState.popupAd.effects.showHighlight(actor.kind);
            } 
            break;
          case 2:
            if (this.flagB == 2) {
              i++;
              GameState.popupAd.showMessage("火焰伤害对【藤甲】伤害＋1", -1);
              GameState.popupAd.effects.showHighlight(actor.kind);
            } 
            break;
        }  
      this.count = i;
    } 
    // flagC picks the visual effect and the takeDamage arguments, and cases 3 and 4 behave the
    // same. An unlisted flagC skips takeDamage, leaving count as adjusted above.
    switch (this.flagC) {
      default:
        break;
      case 4:
        GameState.popupAd.effects.addHealEffect(actor.kind);
        this.count = actor.takeDamage(this.count, (byte)3, false, false);
        break;
      case 3:
        GameState.popupAd.effects.addHealEffect(actor.kind);
        this.count = actor.takeDamage(this.count, (byte)3, false, false);
        break;
      case 2:
        GameState.popupAd.effects.addStarEffect(actor.kind);
        this.count = actor.takeDamage(this.count, (byte)2, false, false);
        break;
      case 1:
        GameState.popupAd.effects.addMoveEffect(actor.kind);
        this.count = actor.takeDamage(this.count, (byte)3, false, true);
        break;
      case 0:
        GameState.popupAd.effects.addHitEffect(actor.kind);
        this.count = actor.takeDamage(this.count, (byte)2, false, true);
        break;
    } 
    // If the target enters its transform state, nothing else runs here. At depth 0 or below it
    // calls for help, passing subType when flagC is 3 and typeId otherwise. Only a positive depth
    // reaches resolveEffect.
    if (!actor.enterTransformState())
      if (actor.depth <= 0) {
        actor.callForHelp((this.flagC == 3) ? this.subType : this.typeId);
      } else {
        resolveEffect();
      }  
  }

  public final void nextTarget() {
    while (true) {
      // Once padding reaches mode, event 151 is removed from every player and the current session
      // event type decides who finishes. Type 235 breaks out to the CardResolver below; other
      // unlisted types simply return.
      if (this.padding >= this.mode) {
        for (int i = 0; i < GameState.players.length; i++)
          GameState.players[i].eventQueue.remove(151);
        switch (GameState.session.eventQueue.currentType()) {
          default:
            return;
          case 15:
          case 17:
          case 18:
            ((CardAttackAction)GameState.session.eventQueue.peekCard()).finishAttack();
            return;
          case 42:
            ((LightningJudge)GameState.session.eventQueue.currentEvent()).endChain();
            return;
          case 145:
            FireAttack fireAttack = (FireAttack)GameState.session.eventQueue.currentEvent();
            // The fire attack receives this action's trailer as its scale before it ends.
            fireAttack.scale = this.trailer;
            fireAttack.endTurn();
            return;
          case 180:
          case 181:
          case 182:
            ((ThunderStrikeAction)GameState.session.eventQueue.currentEvent()).endTurn();
            return;
          case 235:
            break;
        } 
        break;
      } 
      this.padding++;
      this.subType = this.payload[this.padding - 1];
      Player actor = BattleActions.getPlayerAt(this.subType);
      // only living, marked targets take damage
      if (!actor.isDisabled && actor.isMarked) {
        tryDamage();
        return;
      } 
    } 
    CardResolver resolver = (CardResolver)GameState.session.eventQueue.currentEvent();
    resolver.value6 = this.trailer;
    resolver.dispatchCard();
  }

  /**
   * Status checks run in a fixed order and only the first status held is handled. Statuses 26 and
   * 28 answer typeId only when flagC is not 3 and that player is not disabled. Status 64 leaves
   * the result to applyDamageEffect.
   */
  public final void resolveEffect() {
    boolean bool = false;
    Player actor = BattleActions.getPlayerAt(this.subType);
    if (!actor.isDisabled)
      if (actor.checkStatus(24, false)) {
        if (this.values != null && this.values.length > 0) {
          actor.triggerSkillResponse(this.values);
          bool = true;
        } 
      } else if (actor.checkStatus(32, false)) {
        actor.sendPlayerEvent(this.count);
        bool = true;
      } else if (actor.checkStatus(54, false)) {
        actor.promptSkillAfterDamage();
        bool = true;
      } else if (actor.checkStatus(26, false)) {
        Player holder = BattleActions.getPlayerAt(this.typeId);
        if (this.flagC != 3 && !holder.isDisabled) {
          actor.sendCounterattack(this.typeId);
          bool = true;
        } 
      } else if (actor.checkStatus(28, false)) {
        Player holder = BattleActions.getPlayerAt(this.typeId);
        if (this.flagC != 3 && !holder.isDisabled) {
          actor.sendRetaliation(this.typeId);
          bool = true;
        } 
      } else if (actor.checkStatus(64, false)) {
        bool = actor.applyDamageEffect(this.count);
      }  
    // bool stays false when no response was started, so the next target is processed at once.
    if (!bool)
      nextTarget(); 
  }
}
