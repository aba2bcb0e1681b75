/*
 * Steps through payload, with extraB as a cursor up to extraC and extraA as the current player id.
 * next offers each player to triggerSkillEffect with type 14 and this index. When that returns
 * false, advance toggles the mark and continues. After the last entry, event 150 is removed from
 * every player and typeId begins its turn.
 */
package game.action;

import app.battle.BattleActions;
import app.battle.Player;
import app.frame.PayloadMessage;
import app.game.GameState;

public final class SequenceAction extends PayloadMessage {
  public SequenceAction(byte typeId, int count, byte limit) {
    super(typeId, count, limit);
  }

  public SequenceAction(byte[] raw, int offset) {
    super(raw, offset);
  }

  public final void advance() {
    Player player = BattleActions.getPlayerAt(this.extraA);
    // Toggling means a player passed through advance twice ends up unmarked, and dust shows only
    // when the mark becomes set.
    player.isMarked = !player.isMarked;
    if (player.isMarked)
      GameState.popupAd.effects.addDustEffect(player.kind); 
    next();
  }

  public final void next() {
    if (this.extraB >= this.extraC) {
      GameState.popupAd.clearPrompt();
      for (int i = 0; i < GameState.players.length; i++)
        GameState.players[i].eventQueue.remove(150);
      Player actor = BattleActions.getPlayerAt(this.typeId);
      actor.beginTurn();
      if (GameState.session.kind == actor.kind) {
        GameState.popupAd.actionPanel.setEnabled(true);
        GameState.popupAd.actionPanel.updateButtons(true, true, false);
      } 
      return;
    } 
    this.extraB++;
    this.extraA = this.payload[this.extraB - 1];
    if (!GameState.session.triggerSkillEffect(this.typeId, this.extraA, (byte)14, new int[] { this.index }))
      advance(); 
  }
}
