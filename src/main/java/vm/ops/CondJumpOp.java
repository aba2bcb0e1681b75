package vm.ops;

import app.frame.CardState;
import app.game.room.MethodRewriter;
import app.game.room.Side;
import app.slots.BattleAi;
import app.slots.BattleUnit;
import app.game.GameState;

public final class CondJumpOp extends CardState {
   public CondJumpOp(byte typeA, byte typeB) {
      super(typeA, typeB);
   }

   /**
    * Checks states 32, 54, 26, 28 and 64 in that order and acts on the first one the side, hurt by
    * typeA for level, holds. Returns false when none matches, or for 26 and 28 when the typeA slot
    * is disabled, so callers fall back.
    */
   static boolean tryFastPath(MethodRewriter rewriter, Side side, byte typeA, int level) {
      boolean handled;
      if (side.hasState(32, false)) {
         byte relations = side.kind;
         rewriter.sendTileOffer(relations, level, BattleAi.calcLevelCost(level, rewriter.mode));
         handled = true;
      } else if (side.hasState(54, false)) {
         rewriter.sendReturnOp(side.kind);
         handled = true;
      } else if (side.hasState(26, false)) {
         if (!rewriter.slots[typeA].isDisabled) {
            rewriter.sendDispatchOp(side.kind, typeA);
            return true;
         }

         handled = false;
      } else if (side.hasState(28, false)) {
         if (!rewriter.slots[typeA].isDisabled) {
            rewriter.sendSlotPair(side.kind, typeA);
            return true;
         }

         handled = false;
      } else if (side.hasState(64, false)) {
         handled = rewriter.sendStackOp(side.kind, level);
      } else {
         handled = false;
      }

      return handled;
   }

   /**
    * In mode 2 consumeCount gets 100 as its first argument; every other mode passes 1.
    */
   public final void planBranch(MethodRewriter rewriter) {
      Side side = rewriter.slots[this.typeB];
      if (rewriter.mode == 2) {
         this.level = side.consumeCount(100, (byte)1, false);
      } else {
         this.level = side.consumeCount(1, (byte)1, false);
      }

      // Nothing more happens once the slot activates. A side with depth zero or less always gets
      // the action pair and never tries the fast path.
      if (!rewriter.tryActivateSlot(side)) {
         if (side.depth <= 0) {
            rewriter.sendActionPair(this.typeB, this.typeA);
         } else if (!tryFastPath(rewriter, side, this.typeA, this.level)) {
            this.emitFallback(rewriter);
         }
      }

   }

   /**
    * This op is pushed under 89 before the side is checked, and an inactive side also keeps it
    * with state 89.
    */
   public final void markPending(MethodRewriter rewriter, byte slot) {
      this.slot = slot;
      rewriter.actionQueue.push(89, this);
      Side side = rewriter.slots[this.typeB];
      if (side.isLocked) {
         rewriter.sendSelect();
      } else {
         side.setState(89, this);
      }

   }

   public final void setOperandIndex(MethodRewriter rewriter, int index) {
      this.count = index;
      Side first = rewriter.slots[this.typeA];
      Side second = rewriter.slots[this.typeB];
      this.count = index;
      first.removeFlag(this.count);
      second.onIndexChanged(this.count);
      // extra records the branch taken: 1 when the slot matches the card's suit, 2 otherwise.
      // planBranch runs only when the swap fails.
      if (this.slot == GameState.cards[index].suit) {
         this.extra = 1;
         this.emitFallback(rewriter);
      } else {
         this.extra = 2;
         if (!rewriter.sendCallRule(this.typeB, this.typeA, 1, (byte)1, (byte)2, null)) {
            this.planBranch(rewriter);
         }
      }

   }

   /**
    * A disabled side never tries the fast path and always falls back.
    */
   public final void resolveOrFall(MethodRewriter rewriter, Side side) {
      if (!side.isDisabled && tryFastPath(rewriter, side, this.typeA, this.level)) {
         ;
      } else {
         this.emitFallback(rewriter);
      }

   }

   /**
    * Clears the whole action queue first, so no pending entry survives a fallback, and goes back
    * to the play step (4). A disabled typeA side has its turn advanced.
    */
   public final void emitFallback(MethodRewriter rewriter) {
      rewriter.actionQueue.clear();
      rewriter.actionQueue.push(4); // handleTurnState replaces the top entry: the stack may not be empty
      Side side = rewriter.slots[this.typeA];
      if (side.isDisabled) {
         rewriter.advanceTurn((BattleUnit)side);
      } else {
         rewriter.handleTurnState();
      }

   }
}
