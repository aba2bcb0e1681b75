package game.action;

import app.battle.BattleActions;
import app.battle.Player;
import app.frame.ConfigPacket;
import app.game.GameState;

public final class ResponseEffect extends ConfigPacket {
   public ResponseEffect(byte first, byte second) {
      super(first, second);
   }

   public final void handleResponse(int code) {
      // Minimum 1 shows the slash effect and takes the hit path. Values 2 and 3 take the alternative
      // path, and any other value does nothing.
      if(this.minimum == 1) {
         GameState.popupAd.effects.addSlashEffect(this.kind);
      }

      switch(code) {
      case 15:
      case 17:
      case 18:
         CardAttackAction attack = (CardAttackAction)GameState.session.eventQueue.peekCard();
         BattleActions.getPlayerAt(this.kind);
         switch(this.minimum) {
         case 1:
            attack.performAttack((byte)0);
            return;
         case 2:
         case 3:
            Player attacker = BattleActions.getPlayerAt(attack.tag);
            Player defender = BattleActions.getPlayerAt(attack.code);
            attack.tryDragKnife(attacker, defender);
            return;
         default:
            return;
         }
      case 29:
      case 30:
         TargetedAction2 targetedPlay = (TargetedAction2)GameState.session.eventQueue.peekCard();
         switch(this.minimum) {
         case 1:
            targetedPlay.onPick((byte)0);
            return;
         case 2:
         case 3:
            targetedPlay.tryEscape();
            return;
         default:
            return;
         }
      case 102:
      case 103:
      case 104:
         switch(this.minimum) {
         case 1:
            DodgeAction dodge = (DodgeAction)GameState.session.eventQueue.peekCard();
            // version is the outcome finishAttack reads: 2, the 闪 judged counts as the lord's (host: LoopOp mode 2)
            dodge.version = 2;
            dodge.finishAttack();
            return;
         case 2:
         case 3:
            DodgeAction pendingDodge = (DodgeAction)GameState.session.eventQueue.peekCard();
            pendingDodge.version = 1;
            pendingDodge.askShowHand();
            return;
         default:
            return;
         }
      default:
         break;
      }

   }

   public final void activate() {
      Player player = BattleActions.getPlayerAt(this.kind);
      // With maximum 2 and flag 31, the hit effect fires before targeting is checked.
      if(this.maximum == 2 && player.hasFlagMatching(31, false)) {
         HitEffect hit = new HitEffect(this.kind, this.limit);
         hit.applyHitEffect();
      }

      Player current = BattleActions.getPlayerAt(BattleActions.findFirstOwnedIndex(GameState.players));
      boolean canTarget = BattleActions.canLinkWith(current, player, this.limit, GameState.gameMode);
      // If the current player cannot target with limit, the response resolves immediately;
      // otherwise 137 is scheduled first and the player resolves.
      if(!canTarget) {
         this.handleResponse(GameState.session.eventQueue.peekState());
      } else {
         GameState.session.eventQueue.pushStateCard(137, this);
         player.proceed();
      }
   }
}
