/*
 * Resolves the block state's turn by trying, in order, a matching lookup slot, a defensive strike
 * from StrikePlanner, a sustain check, and finally a side count against a threshold. Each stage
 * runs only while no earlier one handled the turn. Ending the turn sends byte message 81, while an
 * action event goes out as message 57.
 */
package app.codegen;

import app.game.room.Side;
import app.slots.BattleAi;
import vm.ops.BranchPeephole;
import vm.ops.InvokeOp2;
import vm.ops.LocalJump;

public final class TurnResolver {
   public static final void handleTurn(InstructionSelector selector, InvokeOp2 op) {
      Side[] slots = selector.context.slots;
      Side unit = selector.blockState;
      
      boolean handled = LookupEmitter.findMatchingSlot(selector, 1, (byte)1);
      if(handled) {
         selector.sendByteMessage(81, (byte)selector.blockState.kind);
      }
      
      if(!handled) {
         SearchNode result = StrikePlanner.buildStrike(selector, -1);
         if(result != null) {
            selector.applyMove(result);
            handled = true;
         }
      }
      
      if(!handled && Conflicts.canSustain(selector, slots, 1, (byte)1)) {
         selector.sendByteMessage(81, (byte)unit.kind);
         handled = true;
      }
      
      if(!handled) {
         int threshold = 1;
         // The threshold is 1, or 2 for a mutual block, and attempts lower it: threshold 2 with 1
         // attempt needs a count of at least 1.
         if(BattleAi.isMutualBlock(op.typeId, op.mode7, op.slot, slots)) {
            ++threshold;
         }
         
         int score = Conflicts.countSides(true, Boolean.valueOf(true), unit);
         if(score >= threshold - unit.state.attempts) {
            // The viability test looks at the other member of the pair: typeId when op.slot equals
            // mode7, otherwise mode7. If that side is viable and the unit is at depth 2 or more,
            // the turn ends directly.
            if(selector.isViable(slots[op.slot == op.mode7 ? op.typeId : op.mode7], true)) {
               if(unit.depth >= 2) {
                  selector.sendByteMessage(81, (byte)unit.kind);
               } else {
                  BranchPeephole event = Conflicts.buildActionEvent(unit, (Side)null, slots, selector.context, 0, false, false, false);
                  if(event != null) {
                     LocalJump endTurn = new LocalJump(null, 0);
                     endTurn.copyFrom(event);
                     selector.sendMessage(57, endTurn);
                  } else {
                     selector.sendByteMessage(81, (byte)unit.kind);
                  }
               }
            } else {
               BranchPeephole event = Conflicts.buildActionEvent(unit, (Side)null, slots, selector.context, 0, false, false, false);
               if(event != null) {
                  LocalJump endTurn = new LocalJump(null, 0);
                  endTurn.copyFrom(event);
                  selector.sendMessage(57, endTurn);
               } else {
                  selector.sendByteMessage(81, (byte)unit.kind);
               }
            }
         } else {
            selector.sendByteMessage(81, (byte)selector.blockState.kind);
         }
      }
   }
}
