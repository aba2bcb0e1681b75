/*
 * Walks a list of player ids one at a time, prompting each to respond to an actor's skill, then
 * hands the turn back to that actor. advanceChaos uses mode as a cursor into ids and stores the
 * current id in firstId. It calls activateChaos for each candidate that is not disabled, and loops
 * past disabled ones. activateChaos pushes event 213 unless peekState already reports 213, shows
 * the target, and enables the action panel only for the local seat.
 */
package game.action;

import app.battle.BattleActions;
import app.battle.Player;
import app.frame.IdListMessage;
import app.game.GameState;

public final class ChaosSkillAction extends IdListMessage {
  public ChaosSkillAction(byte actorId, byte[] ids) {
    super(actorId, ids);
  }

  public ChaosSkillAction(byte[] raw, int offset) {
    super(raw, offset);
  }

  public final void activateChaos() {
    if (GameState.session.eventQueue.peekState() != 213)
      GameState.session.eventQueue.push(213, this); // the seat asked (the answer's state: 24 or 210)
    GameState.popupAd.actionPanel.setEnabled(false);
    GameState.popupAd.showTarget(this.firstId, false);
    BattleActions.getPlayerAt(this.firstId).beginTurn();
    if (GameState.session.kind == this.firstId) {
      String msg = "[" + BattleActions.getPlayerAt(this.typeId).script.name + "]发动技能【乱武】，您必须对离自己最近距离的角色出[【杀】]，否则掉血";
      GameState.popupAd.showPrompt(msg, true);
      GameState.popupAd.actionPanel.setEnabled(true);
      GameState.popupAd.actionPanel.updateButtons(true, false, true);
    } 
  }

  public final void advanceChaos() {
    while (true) {
      GameState.popupAd.clearPrompt();
      // mode counts the ids already visited. Once it reaches length, event 212 is removed and
      // every player except the actor loses canAct.
      if (this.mode >= this.length) {
        GameState.popupAd.clearPrompt();
        Player actor = BattleActions.getPlayerAt(this.typeId);
        GameState.session.eventQueue.remove(212); // the session's stack, 213 above it too
        for (int i = 0; i < GameState.players.length; i++) {
          Player alt = GameState.players[i];
          if (alt.kind != this.typeId) {
            alt.canAct = false;
          } 
        } 
        // A disabled actor does not get the turn back; its event 4 is removed instead.
        if (!actor.isDisabled) {
          actor.beginTurn();
          if (GameState.session.kind == actor.kind) {
            GameState.popupAd.actionPanel.setEnabled(true);
            GameState.popupAd.actionPanel.updateButtons(true, true, false);
          } 
        } else {
          actor.canAct = false;
          actor.eventQueue.remove(4);
        } 
        return;
      } 
      this.mode++;
      this.firstId = this.ids[this.mode - 1];
      Player candidate = BattleActions.getPlayerAt(this.firstId);
      (candidate.state).pending = false;
      if (candidate.isDisabled)
        continue; 
      activateChaos();
      return;
    } 
  }
}
