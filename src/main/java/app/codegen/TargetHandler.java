/*
 * Builds and carries out a swap move for the block state, following the same pattern as
 * StrikePlanner but with swap targets. buildTarget returns a node of type 82 wrapping a LoopOp
 * over all swap targets, and executeTarget sends a built plan as message 35 or byte message 83.
 */
package app.codegen;

import app.game.room.Side;
import app.slots.BattleAi;
import app.slots.BattleUnit;
import vm.ops.LoopOp;
import vm.ops.ConstBranchOp;

public final class TargetHandler {
   public static final SearchNode buildTarget(InstructionSelector selector) {
      Side[] slots = selector.context.slots;
      SearchNode result = null;
      if(!selector.blockState.state.locked) {
         BattleUnit[] threats = BattleAi.getSwapTargets(selector.blockState, slots, selector.context.mode);
         
         if(threats != null) {
            boolean shouldRetreat = false;
            
            for(int i = 0; i < threats.length; ++i) {
               BattleUnit threat = threats[i];
               // Any swap target whose depths entry is not 2 and that canPick(49) rejects triggers
               // the move; a locked state or a null target list returns null.
               if(selector.depths[threat.kind] != 2) {
                  boolean canEngage = selector.canPick(49, threat, true);
                  if(!canEngage) {
                     shouldRetreat = true;
                     break;
                  }
               }
            }
            
            if(shouldRetreat) {
               byte[] targetCells = new byte[threats.length];
               
               for(int i = 0; i < targetCells.length; ++i) {
                  targetCells[i] = threats[i].kind;
               }
               
               LoopOp navOp = new LoopOp(selector.blockState.kind, targetCells[0], (byte)targetCells.length, targetCells);
               result = new SearchNode(82, navOp, 0);
            } 
         } 
      } 
      return result;
   }
   
   public static final void executeTarget(InstructionSelector selector, LoopOp navOp) {
      Side self = selector.blockState;
      // The viability check uses the slot named by navOp.kind in the block state's owner, not the
      // selector context's slots.
      Side entity = self.owner.slots[navOp.kind];
      if(selector.isViable(entity, true)) {
         ConstBranchOp action = Conflicts.buildPlan(self, selector.context.slots, selector.context);
         if(action != null) {
            selector.sendMessage(35, action);
         } else {
            selector.sendByteMessage(83, (byte)self.kind);
         }
      } else {
         selector.sendByteMessage(83, (byte)self.kind);
      }
   }
}
