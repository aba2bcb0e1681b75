/*
 * Reports the result of a judgement on player typeId, then either passes it on or ends it. padding
 * selects the message: 3 for nullified, 2 for failed, 1 for succeeded. Only success makes the
 * player's state inactive and prompts the local seat. With padding 1 or 2, mode 2 and skill 31, a
 * HitEffect is applied using index4.
 */
package game.action;

import app.battle.BattleActions;
import app.battle.Player;
import app.frame.PaddedMessage;
import app.game.GameState;

public final class JudgeAction extends PaddedMessage {
  public JudgeAction(byte actorId, int targetId) {
    super(actorId, targetId);
  }

  public final void execute() {
    switch (this.padding) {
      default:
        break;
      case 3:
        Player actor = BattleActions.getPlayerAt(this.typeId);
        GameState.popupAd.showMessage(actor.script.name + "【乐不思蜀】被无懈可击，可以出牌", -1);
        break;
      case 2:
        Player actor2 = BattleActions.getPlayerAt(this.typeId);
        GameState.popupAd.showMessage(actor2.script.name + "【乐不思蜀】判定失败，可以出牌", -1);
        if (this.mode == 2 && actor2.hasSkill(31)) {
          HitEffect effect = new HitEffect(this.typeId, this.index4);
          effect.applyHitEffect();
        } 
        break;
      case 1:
        Player actor3 = BattleActions.getPlayerAt(this.typeId);
        GameState.popupAd.showMessage(actor3.script.name + "【乐不思蜀】判定成功，不能出牌", -1);
        if (this.mode == 2 && actor3.hasSkill(31)) {
          HitEffect effect2 = new HitEffect(this.typeId, this.index4);
          effect2.applyHitEffect();
        } 
        actor3.state.isActive = false;
        if (GameState.session.kind == this.typeId)
          GameState.popupAd.showPrompt("您的乐不思蜀判断成功, 不能出牌", false);
        break;
    } 
    Player actor4 = BattleActions.getPlayerAt(this.typeId);
    Player holder = BattleActions.getPlayerAt(BattleActions.findFirstOwnedIndex(GameState.players));
    // A nullified judgement never links. Otherwise, when canLinkWith allows it, event 41 is pushed
    // and the player proceeds.
    if (this.padding != 3 && BattleActions.canLinkWith(holder, actor4, this.index4, GameState.gameMode)) {
      GameState.session.eventQueue.push(41, this);
      actor4.proceed();
    } else {
      resetState();
    } 
  }

  /**
   * Fallback path from execute: removes event 41, empties slot A with index -1, and plays the turn
   * action with false.
   */
  public final void resetState() {
    GameState.session.eventQueue.remove(41);
    Player player = BattleActions.getPlayerAt(this.typeId);
    player.slotA = null;
    player.slotAIndex = -1;
    player.playTurnAction(false);
  }
}
