/*
 * Handles a player's accept or decline of a move to index. onAccept applies the index change only
 * when the cell is occupied. It then pushes event 133 and lets the actor proceed if canLinkWith
 * allows, and falls back to onDecline otherwise.
 */
package game.action;

import app.battle.BattleActions;
import app.battle.Player;
import app.frame.IndexMessage;
import app.game.GameState;

public final class MoveAction extends IndexMessage {
  public MoveAction(byte typeId) {
    super(typeId);
  }

  public MoveAction(byte[] raw, int offset) {
    super(raw, offset);
  }

  public final void onAccept() {
    Player actor = BattleActions.getPlayerAt(this.typeId);
    Player holder = BattleActions.getPlayerAt(BattleActions.findFirstOwnedIndex(GameState.players));
    if (BattleActions.isCellOccupied(this.index, actor))
      actor.onIndexChanged(this.index); 
    if (BattleActions.canLinkWith(holder, actor, this.index, GameState.gameMode)) {
      GameState.session.eventQueue.push(133, this);
      actor.proceed();
    } else {
      onDecline();
    } 
  }

  public final void onDecline() {
    Player actor = BattleActions.getPlayerAt(this.typeId);
    // An occupied cell cancels the move; otherwise event 134 is removed and the turn action
    // resumes with true.
    if (BattleActions.isCellOccupied(this.index, actor)) {
      actor.cancelMove();
    } else {
      GameState.session.eventQueue.remove(134);
      actor.playTurnAction(true);
    } 
  }
}
