/*
 * Resolves a judged strike against player subType2 and returns control to the event that started
 * it. resolveJudge announces success or failure and may apply a HitEffect. It then pushes event
 * 180 and lets the player proceed, or calls checkRetry directly. checkRetry damages only on
 * success, then calls for help, runs applyStatus, or ends the turn. endTurn starts a chain effect
 * after success with positive damage; otherwise, or if no chain starts, it tops every player's
 * queue and calls onResponse with the current session event type.
 */
package game.action;

import app.battle.BattleActions;
import app.battle.Player;
import app.frame.StateMessage;
import app.game.GameState;

public final class ThunderStrikeAction extends StateMessage {
  public ThunderStrikeAction(byte actorId) {
    super(actorId);
  }

  /**
   * Returns true when a status response was started, so the caller must not end the turn. Statuses
   * are tried in order and only the first one held is handled. An actor with status 26 never
   * reaches the 28 and 64 checks, even when typeId is disabled.
   */
  private boolean applyStatus(Player actor) {
    if (actor.checkStatus(32, false)) {
      actor.sendPlayerEvent(this.number);
      return true;
    } 
    if (actor.checkStatus(54, false)) {
      actor.promptSkillAfterDamage();
      return true;
    } 
    if (actor.checkStatus(26, false)) {
      Player holder = BattleActions.getPlayerAt(this.typeId);
      if (!holder.isDisabled) {
        actor.sendCounterattack(this.typeId);
        return true;
      } 
    } else {
      if (actor.checkStatus(28, false)) {
        Player holder = BattleActions.getPlayerAt(this.typeId);
        if (!holder.isDisabled) {
          actor.sendRetaliation(this.typeId);
          return true;
        } 
        return false;
      } 
      if (actor.checkStatus(64, false))
        return actor.applyDamageEffect(this.number); 
    } 
    return false;
  }

  public final void onResponse(int paramInt) {
    BattleActions.getPlayerAt(this.typeId).canAct = false;
    // Types 15, 17 and 18 go to the attack's trySpecialAction, and 29 and 30 go to
    // TargetedAction2.nextTarget. Any other type only leaves typeId unable to act.
    switch (paramInt) {
      default:
        return;
      case 15:
      case 17:
      case 18:
        ((CardAttackAction)GameState.session.eventQueue.currentEvent()).trySpecialAction();
        return;
      case 29:
      case 30:
        break;
    } 
    ((TargetedAction2)GameState.session.eventQueue.currentEvent()).nextTarget();
  }

  public final void handleTurn(Player actor) {
    // A disabled actor skips every status check and goes straight to endTurn.
    if (actor.isDisabled || !applyStatus(actor))
      endTurn(); 
  }

  public final void resolveJudge() {
    Player holder = BattleActions.getPlayerAt(this.subType2);
    if (this.status == 1) {
      GameState.popupAd.showMessage(holder.script.name + "【雷击】判定成功", -1);
    } else {
      GameState.popupAd.showMessage(holder.script.name + "【雷击】判定失败", -1);
    } 
    if (this.mode == 2 && holder.hasSkill(31)) {
      HitEffect effect = new HitEffect(this.subType2, this.count);
      effect.applyHitEffect();
    } 
    Player holder2 = BattleActions.getPlayerAt(BattleActions.findFirstOwnedIndex(GameState.players));
    if (BattleActions.canLinkWith(holder2, holder, this.count, GameState.gameMode)) {
      GameState.session.eventQueue.push(180, this);
      holder.proceed();
    } else {
      checkRetry();
    } 
  }

  /**
   * Damage applies only on success. Mode 2 uses 200, reduced to 100 with equipment type 3. Other
   * modes use 2, reduced to 1. number then holds the amount returned by takeDamage, which endTurn
   * reads.
   */
  public final void checkRetry() {
    if (this.status == 1) {
      Player holder = BattleActions.getPlayerAt(this.subType2);
      holder.canAct = false;
      // interceptDamage gets the fixed arguments 2, 3 and 2 with no values. When it returns true,
      // nothing more runs here.
      if (!holder.interceptDamage(this.typeId, 2, (byte)3, (byte)2, null)) {
        Player holder2 = BattleActions.getPlayerAt(this.subType2);
        GameState.popupAd.effects.addHealEffect(this.subType2);
        if (GameState.gameMode == 2) {
          this.number = 200;
          if (holder2.slotE != null && holder2.slotE.shieldType == 3) {
            GameState.popupAd.effects.showHighlight(this.subType2);
            this.number = 100;
          } 
        } else {
          this.number = 2;
          if (holder2.slotE != null && holder2.slotE.shieldType == 3) {
            GameState.popupAd.effects.showHighlight(this.subType2);
            this.number = 1;
          } 
        } 
        this.number = holder2.takeDamage(this.number, (byte)3, false, false);
        // isHidden copies isMarked as it stands after takeDamage.
        holder2.isHidden = holder2.isMarked;
        if (!holder2.enterTransformState())
          if (holder2.depth <= 0) {
            holder2.callForHelp(this.typeId);
          } else if (!applyStatus(holder2)) {
            endTurn();
          }  
      } 
    } else {
      endTurn();
    } 
  }

  public final void endTurn() {
    if (this.status != 1 || this.number <= 0) {
      GameState.popupAd.actionPanel.setEnabled(false);
      for (int i = 0; i < GameState.players.length; i++)
        GameState.players[i].eventQueue.topCard(); 
      onResponse(GameState.session.eventQueue.currentType());
      return;
    } 
    // When triggerChainEffect returns true it takes over, and the panel and queues are left alone
    // here.
    if (!GameState.session.triggerChainEffect(this.typeId, this.subType2, null, (byte)3, this.number, (byte)4)) {
      GameState.popupAd.actionPanel.setEnabled(false);
      for (int i = 0; i < GameState.players.length; i++)
        GameState.players[i].eventQueue.topCard(); 
      onResponse(GameState.session.eventQueue.currentType());
    } 
  }
}
