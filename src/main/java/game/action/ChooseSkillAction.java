package game.action;

import app.battle.BattleActions;
import app.battle.Player;
import app.frame.PairMessage;
import app.game.GameState;

public final class ChooseSkillAction extends PairMessage {
  public ChooseSkillAction(byte actorId, byte targetId) {
    super(actorId, targetId);
  }

  /**
   * The current event must be a CardAttackAction. Accepting sets its step2 to 9. Either way, the
   * follow-up uses that event's actor and target.
   */
  public final void onConfirm(boolean accepted) {
    if (accepted) {
      Player actor = BattleActions.getPlayerAt(this.typeId);
      Player holder = BattleActions.getPlayerAt(this.subType);
      GameState.popupAd.showMessage(actor.script.name + "对" + holder.script.name + "发动【烈弓】技能", -1);
      GameState.popupAd.effects.addTargetEffect(this.typeId, 43);
      ((CardAttackAction)GameState.session.eventQueue.peekCard()).step2 = 9;
    } 
    CardAttackAction phase = (CardAttackAction)GameState.session.eventQueue.currentEvent();
    phase.tryFollowUp(BattleActions.getPlayerAt(phase.tag), BattleActions.getPlayerAt(phase.code));
  }
}
