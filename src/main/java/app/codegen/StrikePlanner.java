/*
 * Builds and carries out a defensive strike for the selector's block state. buildStrike returns a
 * node of type 84 wrapping a BranchOp2, or null. executeStrike takes a BranchOp2, rechecks the
 * side at its start cell, and sends the resulting action event as message 57, or byte message 85
 * when it cannot.
 */
package app.codegen;

import app.game.room.Side;
import app.slots.BattleAi;
import app.slots.BattleUnit;
import vm.ops.BranchPeephole;
import vm.ops.BranchOp2;
import vm.ops.LocalJump;

public final class StrikePlanner {
   public static final SearchNode buildStrike(InstructionSelector selector, int sourceIndex) {
      Side attacker = selector.blockState;
      Side[] slots = selector.context.slots;
      SearchNode result = null;
      if(!attacker.state.locked) {
         BattleUnit[] threats = BattleAi.getDefenders(attacker, slots, selector.context.mode);
         if(threats != null) {
            boolean shouldBlock = false;
            
            // A strike is wanted as soon as one defender whose depths entry is not 2 fails
            // canPick(49); defenders with entry 2 never trigger it.
            for(int i = 0; i < threats.length; ++i) {
               BattleUnit threat = threats[i];
               if(selector.depths[threat.kind] != 2) {
                  boolean canEngage = selector.canPick(49, threat, true);
                  if(!canEngage) {
                     shouldBlock = true;
                     break;
                  }
               }
            }
            
            if(shouldBlock) {
               // Every defender is listed, including those with depths entry 2, and the first
               // defender's kind becomes the op's start.
               byte[] targetCells = new byte[threats.length];
               
               for(int i = 0; i < targetCells.length; ++i) {
                  targetCells[i] = threats[i].kind;
               }
               
               BranchOp2 armorOp = new BranchOp2(attacker.kind, targetCells[0], (byte)targetCells.length, targetCells);
               // A sourceIndex of -1 stays -1 as a byte, so executeStrike then builds its event
               // with no target and canEngage false.
               armorOp.mode6 = (byte)sourceIndex;
               result = new SearchNode(84, armorOp, 0);
            } 
         } 
      } 
      return result;
   }
   
   public static final void executeStrike(InstructionSelector selector, BranchOp2 armorOp) {
      Side[] slots = selector.context.slots;
      Side entity = slots[armorOp.start];
      if(selector.isViable(entity, true)) {
         boolean canEngage = false;
         Side target = null;
         if(armorOp.mode6 >= 0) {
            target = slots[armorOp.mode6];
            canEngage = selector.isSelectable(target, true);
         }
         
         BranchPeephole attack;
         // Queue state 212 at position 1 switches the event to mode 5 with the last flag set; any
         // other state uses mode 0.
         if(selector.context.actionQueue.stateAt(1) == 212) {
            attack = Conflicts.buildActionEvent(selector.blockState, target, slots, selector.context, 5, canEngage, false, true);
         } else {
            attack = Conflicts.buildActionEvent(selector.blockState, target, slots, selector.context, 0, canEngage, false, false);
         }
         
         if(attack != null) {
            LocalJump endTurn = new LocalJump(null, 0);
            endTurn.copyFrom(attack);
            selector.sendMessage(57, endTurn);
         } else {
            selector.sendByteMessage(85, (byte)selector.blockState.kind);
         }
      } else {
         selector.sendByteMessage(85, (byte)selector.blockState.kind);
      }
   }
}
