package app.codegen;

import app.game.room.Side;
import app.slots.BattleAi;
import vm.ops.ActionEvent;
import vm.ops.InvokeOp2;
import vm.ops.LocalJump;

public final class TurnResolver {
   /**
    * Each step runs only if no earlier one handled the turn: lookup match, strike, threat check,
    * then readiness. Every path ends by applying a strike, emitting 57 or sending 81.
    */
   public static final void handleTurn(InstructionSelector selector, InvokeOp2 op) {
      Side[] slots = selector.context.slots;
      Side unit = selector.blockState;
      
      // A match sends 81 and skips all later steps.
      boolean handled = LookupEmitter.findMatchingSlot(selector, 1, (byte)1);
      if(handled) {
         selector.sendByteMessage(81, (byte)selector.blockState.seat);
      }
      
      if(!handled) {
         SearchNode result = StrikePlanner.buildStrike(selector, -1);
         if(result != null) {
            selector.applyMove(result);
            handled = true;
         }
      }
      
      if(!handled && Conflicts.hasThreat(selector, slots, 1, (byte)1)) {
         selector.sendByteMessage(81, (byte)unit.seat);
         handled = true;
      }
      
      if(!handled) {
         // A mutual block raises the threshold to 2, and reserve lowers it. Example: reserve 1
         // with a mutual block needs a score of 1.
         int threshold = 1;
         if(BattleAi.isMutualBlock(op.first, op.second, op.pick, slots)) {
            ++threshold;
         }
         
         int score = Conflicts.readinessScore(true, Boolean.valueOf(true), unit);
         if(score >= threshold - unit.config.reserve) {
            // Checks the side opposite the pick: first when pick is second, else second.
            if(selector.isViable(slots[op.pick == op.second ? op.first : op.second], true)) {
               // With a viable opponent, 2 or more moves just sends 81. Fewer moves try a
               // no-target action.
               if(unit.moves >= 2) {
                  selector.sendByteMessage(81, (byte)unit.seat);
               } else {
                  ActionEvent event = Conflicts.buildAction(unit, (Side)null, slots, selector.context, 0, false, false, false);
                  if(event != null) {
                     LocalJump endTurn = new LocalJump(null, 0);
                     endTurn.copyFrom(event);
                     selector.emit(57, endTurn);
                  } else {
                     selector.sendByteMessage(81, (byte)unit.seat);
                  }
               }
            } else {
               ActionEvent event = Conflicts.buildAction(unit, (Side)null, slots, selector.context, 0, false, false, false);
               if(event != null) {
                  LocalJump endTurn = new LocalJump(null, 0);
                  endTurn.copyFrom(event);
                  selector.emit(57, endTurn);
               } else {
                  selector.sendByteMessage(81, (byte)unit.seat);
               }
            }
         } else {
            selector.sendByteMessage(81, (byte)selector.blockState.seat);
         }
      }
   }
}
