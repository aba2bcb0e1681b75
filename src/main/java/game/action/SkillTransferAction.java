/*
 * Resolves a player's choice to redirect an attack from subType to mode, removing equipment index.
 * onUseSkill clears every player's Y flag, then branches on the current session event type. Type
 * 66 edits the ActionPhase target list, either replacing or flagging subType's entries, then
 * announces the skill. Types 15, 17 and 18 retarget the CardAttackAction, moving queue entries
 * between the old and new seats, and finish with checkCounter. Other types stop after the icon or
 * message.
 */
package game.action;

import app.battle.BattleActions;
import app.battle.Player;
import app.frame.SlotMessage;
import app.game.GameState;

public final class SkillTransferAction extends SlotMessage {
  public SkillTransferAction(byte ownerId, byte equipIdx) {
    super(ownerId, equipIdx);
  }

  /**
   * Every candidate whose relations equal subType is replaced by mode, so duplicates are replaced
   * too. code is then reset to the first candidate.
   */
  private void transferSkill(ActionPhase phase) {
    GameState.popupAd.effects.addTargetEffect(this.subType, 19);
    GameState.popupAd.effectLayer.addArrow(this.subType, this.mode);
    GameState.popupAd.effects.addUnitIconDefault(this.subType, this.index, false);
    Player oldOwner = BattleActions.getPlayerAt(this.subType);
    Player newOwner = BattleActions.getPlayerAt(this.mode);
    oldOwner.removeEquipment(this.index);
    oldOwner.canAct = false;
    // Entries are matched by the kind of the player each one resolves to. Example: primary {1, 4,
    // 1}, where player 1 has kind 1, with subType 1 and mode 3 becomes {3, 4, 3}, and code becomes
    // 3.
    for (int i = phase.primary.length - 1; i >= 0; i--) {
      if (BattleActions.getPlayerAt(phase.primary[i]).kind == this.subType)
        phase.primary[i] = this.mode; 
    } 
    phase.code = phase.primary[0];
    GameState.popupAd.showMessage(oldOwner.script.name + "使用技能【流离】转移给" + newOwner.script.name, -1);
  }

  public final void onUseSkill(boolean accepted) {
    BattleActions.clearYFlags(GameState.players);
    if (accepted) {
      GameState.popupAd.effects.addUnitIconDefault(this.subType, this.index, false);
    } else {
      Player holder = BattleActions.getPlayerAt(this.subType);
      GameState.popupAd.showMessage(holder.script.name + "不使用技能【流离】", -1);
    } 
    switch (GameState.session.eventQueue.currentType()) {
      default:
        return;
      case 66:
        ActionPhase phase = (ActionPhase)GameState.session.eventQueue.currentEvent();
        if (accepted) {
          transferSkill(phase);
        } else {
          // Declining leaves the targets as they are and instead sets the flag of every entry held
          // by subType, before announceSkill runs.
          for (int i = phase.primary.length - 1; i >= 0; i--) {
            if (BattleActions.getPlayerAt(phase.primary[i]).kind == this.subType)
              phase.flags[i] = true; 
          } 
        } 
        phase.announceSkill();
        return;
      case 15:
      case 17:
      case 18:
        break;
    } 
    // Reached only for types 15, 17 and 18, where the current event is cast to a CardAttackAction.
    CardAttackAction phase = (CardAttackAction)GameState.session.eventQueue.currentEvent();
    if (accepted) {
      GameState.popupAd.effects.addTargetEffect(this.subType, 19);
      GameState.popupAd.effectLayer.addArrow(this.subType, this.mode);
      GameState.popupAd.effects.addUnitIconDefault(this.subType, this.index, false);
      Player actor = BattleActions.getPlayerAt(this.subType);
      Player holder = BattleActions.getPlayerAt(this.mode);
      // The equipment index being given up is passed to triggerRecruitEffect as a one-element
      // array.
      GameState.session.triggerRecruitEffect(actor, new int[] { this.index });
      actor.canAct = false;
      // The old target's event 17 becomes 18 before targetId is overwritten, and the new holder's
      // 18 becomes 17, so that each seat still holds one entry for finalizeTurn; the holder's
      // count, limit and pending state are reset.
      Player old = BattleActions.getPlayerAt(phase.code);
      old.eventQueue.popToState(17);
      old.eventQueue.push(18, phase);
      phase.code = this.mode;
      holder.eventQueue.popToState(18);
      holder.eventQueue.push(17, phase);
      (holder.state).attempts = 0;
      (holder.state).drawCount = 0;
      (holder.state).pending = false;
      GameState.popupAd.showMessage(actor.script.name + "使用技能【流离】转移给" + holder.script.name, -1);
      // triggerEvent sees the new target because code was updated above.
      GameState.popupAd.triggerEvent(phase.tag, phase.code);
    } else {
      // Declining sets enabled to false; checkCounter then runs with phase.code unchanged.
      phase.enabled = false;
    } 
    phase.checkCounter(BattleActions.getPlayerAt(phase.tag), BattleActions.getPlayerAt(phase.code));
  }
}
