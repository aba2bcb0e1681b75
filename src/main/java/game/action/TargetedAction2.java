/*
 * Resolves an effect against a list of targets, one at a time. nextTarget moves to the next
 * enabled target and calls tryEscape, which sends an automatic command, prompts the local player
 * or calls giveUp. Unless interceptDamage claims it, giveUp leads to tryTarget, which deals damage
 * and lets tryAction's flags respond. Each path that neither waits for input nor hands off to
 * another handler returns to nextTarget. finishAction runs once value3 reaches value4. payload2
 * keeps an outcome code per target: 1 after giving up, 4 after onPick.
 */
package game.action;

import app.battle.BattleActions;
import app.battle.Player;
import app.frame.MatrixRecord;
import app.game.GameState;
import app.slots.BattleAi;

/**
 * Walks payload1 one target at a time. value3 is the 1-based position, so the current target is
 * payload1[value3 - 1], held in value1.
 */
public final class TargetedAction2 extends MatrixRecord {

   public TargetedAction2(byte kind, int[] params, byte[] targets, byte target) {
      super(kind, params, targets, target);
   }

   public TargetedAction2(byte[] data, int pos) {
      super(data, pos);
   }

   /**
    * The first matching flag decides. Flag 24 handles only when value6 is 1, and flags 26 and 28
    * only while value0 is not disabled.
    */
   private boolean tryAction(Player player) {
      boolean handled = false;
      if (player.hasFlagMatching(24, false)) {
         if (this.value6 == 1) {
            byte source = this.value0;
            player.triggerSkillResponse(this.payload0);
            handled = true;
         }
      } else if (player.hasFlagMatching(32, false)) {
         player.sendPlayerEvent(this.value7);
         handled = true;
      } else if (player.hasFlagMatching(54, false)) {
         player.promptSkillAfterDamage();
         handled = true;
      } else if (player.hasFlagMatching(26, false)) {
         if (!BattleActions.getPlayerAt(this.value0).isDisabled) {
            player.sendCounterattack(this.value0);
            handled = true;
         }
      } else if (player.hasFlagMatching(28, false)) {
         if (!BattleActions.getPlayerAt(this.value0).isDisabled) {
            player.sendRetaliation(this.value0);
            handled = true;
         }
      } else if (player.hasFlagMatching(64, false)) {
         // Flag 64 does not always handle; applyDamageEffect's result decides whether the walk
         // moves on.
         handled = player.applyDamageEffect(this.value7);
      }

      return handled;
   }

   public final void onPick(byte param) {
      // value2 becomes the 0-based index of the current target, so a value3 of 3 gives a value2 of
      // 2, and that payload2 slot is marked 4.
      this.value2 = (byte)(this.value3 - 1);
      this.payload2[this.value2] = 4;
      Player player = BattleActions.getPlayerAt(this.value1);
      if (player.hasFlagMatching(40, false)) {
         player.promptThunderStrike();
      } else if (!player.hasFlagMatching(71, false) || param != 1 || !player.tryAttackTarget(this.value0, (byte)2)) {
         this.nextTarget();
      }
   }

   public final void onPlayer(Player player) {
      if (player.isDisabled || !this.tryAction(player)) {
         this.nextTarget();
      }

   }

   public final void tryEscape() {
      GameState.popupAd.actionPanel.setEnabled(false);
      Player player = BattleActions.getPlayerAt(this.value1);
      // When needsRefresh is false the target cannot answer, and giveUp runs at once.
      if (player.state.needsRefresh) {
         Player[] players = GameState.players;
         // drawCount is raised before the command is sent, so the automatic command is tried at
         // most once per target, because nextTarget resets drawCount to 0.
         if (BattleAi.hasTerrainType(player, 0) && player.state.drawCount <= 0) {
            ++player.state.drawCount;
            player.sendCommand(player.kind, (byte)2);
         } else {
            player.beginTurn();
            // Only the target's own client sees the prompt and the enabled panel; the other
            // clients just wait.
            if (GameState.session.kind == this.value1) {
               String message = "[" + BattleActions.getPlayerAt(this.value0).script.name + "]\u53d1\u52a8\u3010\u4e07\u7bad\u9f50\u53d1\u3011\uff0c\u60a8\u5fc5\u987b\u51fa[\u3010\u95ea\u3011]\uff0c\u5426\u5219\u6389\u8840";
               GameState.popupAd.showMessage(message, true);
               GameState.popupAd.actionPanel.setEnabled(true);
               GameState.popupAd.actionPanel.updateButtons(true, false, true);
            }

         }
      } else {
         String message = player.script.name + "\u4e0d\u80fd\u51fa\u3010\u95ea\u3011";
         GameState.popupAd.showMessage(message, -1);
         GameState.popupAd.showMessage(message, false);
         this.giveUp();
      }
   }

   /**
    * interceptDamage returning false means nothing intercepted it, so the plain hit
    * follows in tryTarget.
    */
   public final void giveUp() {
      GameState.popupAd.clearPrompt();
      this.payload2[this.value3 - 1] = 1;
      this.value2 = (byte)(this.value3 - 1);
      Player player = BattleActions.getPlayerAt(this.value1);
      player.canAct = false;
      String message = player.script.name + "\u653e\u5f03";
      GameState.popupAd.showMessage(message, -1);
      if (!player.interceptDamage(this.value0, 1, (byte)1, this.value6, this.payload0)) {
         this.tryTarget();
      }

   }

   /**
    * Mode 2 deals 100 instead of 1. value7 keeps the dealt amount, which tryAction passes on for
    * flags 32 and 64.
    */
   public final void tryTarget() {
      Player player = BattleActions.getPlayerAt(this.value1);
      if (GameState.gameMode == 2) {
         this.value7 = player.takeDamage(100, (byte)1, false, true);
      } else {
         this.value7 = player.takeDamage(1, (byte)1, false, true);
      }

      // Only the damaged target's own client disables its panel.
      if (GameState.session.kind == this.value1) {
         GameState.popupAd.actionPanel.setEnabled(false);
      }

      // If enterTransformState takes over, the walk stops here. At depth 0 or below, callForHelp
      // gets value0 as the source. Only otherwise do the flag responses or the next target follow.
      if (!player.enterTransformState()) {
         if (player.depth <= 0) {
            player.callForHelp(this.value0);
         } else if (!this.tryAction(player)) {
            this.nextTarget();
         }
      }

   }

   public final void nextTarget() {
      // Loops only to skip disabled players. Reaching value4 ends the whole action.
      while(true) {
         GameState.popupAd.clearPrompt();
         // With a value4 of 3, value3 runs 1, 2, 3, and the fourth call finishes the action.
         if (this.value3 >= this.value4) {
            GameState.popupAd.clearPopup();
            this.finishAction();
            return;
         }

         ++this.value3;
         this.value1 = this.payload1[this.value3 - 1];
         Player player = BattleActions.getPlayerAt(this.value1);
         // Disabled players are skipped
         if (!player.isDisabled) {
            GameState.popupAd.showTarget(this.value1, false);
            Player session = GameState.session;
            // If skill effect 3 intercepts this target, the method returns without prompting it.
            if (Player.triggerSkillEffect(this.value0, this.value1, (byte)3, this.payload0)) {
               return;
            }

            player.state.pending = false;
            player.state.drawCount = 0;
            this.tryEscape();
            return;
         }
      }
   }

   public final void finishAction() {
      this.ttl = 1800;

      // Every player's queue is topped and canAct cleared, the source included, before the source
      // is handled below.
      for(int index = 0; index < GameState.players.length; ++index) {
         Player player = GameState.players[index];
         player.eventQueue.topCard();
         player.canAct = false;
      }

      Player source = BattleActions.getPlayerAt(this.value0);
      if (!source.isDisabled) {
         source.beginTurn();
      } else {
         // A disabled source has its queue sought to 4 and stays unable to act.
         source.eventQueue.seek(4);
         source.canAct = false;
      }

      // The panel is enabled only on the source's own client, and only when the source is not
      // disabled.
      if (GameState.session.kind == source.kind && !source.isDisabled) {
         GameState.popupAd.actionPanel.setEnabled(true);
         GameState.popupAd.actionPanel.updateButtons(true, true, false);
      } else {
         GameState.popupAd.actionPanel.setEnabled(false);
      }

   }
}
