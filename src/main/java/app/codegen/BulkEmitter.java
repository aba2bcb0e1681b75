package app.codegen;

import app.game.room.Side;
import app.slots.BattleAi;
import app.slots.BattleUnit;
import vm.ops.StoreJump;
import vm.ops.SwitchRule;

public final class BulkEmitter {
   /**
    * Returns null for a frozen unit, when there are no healer indices, or when every indexed unit
    * is at depth 2 or meets criterion 49. A built node carries all indices, not only the
    * qualifying one.
    */
   public static final SearchNode buildBulkOp(InstructionSelector selector) {
      Side unit = selector.blockState;
      Side[] slots = selector.context.slots;
      if (unit.state.pending) {
         return null;
      } else {
         byte[] indices = BattleAi.getHealerIndices(unit, slots, selector.context.mode);
         if (indices != null && indices.length > 0) {
            boolean found = false;

            // Look for a unit that is neither at depth 2 nor meets criterion 49
            for(int i = 0; i < indices.length; ++i) {
               BattleUnit candidate = slots[indices[i]];
               if (selector.depths[candidate.kind] != 2 && !selector.canPick(49, candidate, true)) {
                  found = true;
                  break;
               }
            }

            if (found) {
               SwitchRule rule = new SwitchRule(unit.kind, indices);
               return new SearchNode(260, rule, 0);
            }
         }

         return null;
      }
   }

   /**
    * A direct op is sent only when no bulk node is built. Chaining takes the first card after
    * emitCheck(true); the other two paths take the last card. linkSet must be non-empty by then.
    */
   public static final void emitBulkOp(InstructionSelector selector, StoreJump op) {
      SearchNode node = buildBulkOp(selector);
      if (node != null) {
         selector.applyMove(node);
      } else {
         Side[] slots = selector.context.slots;
         // op is {the seat that asked, the seat that answers}: this seat answers with its own card
         Side target = slots[op.tag];
         Side source = slots[op.code];
         if (selector.canChain(source, target)) {
            Conflicts.sortByScore((BattleUnit)source, (BattleUnit[])slots, selector.context, true);
            op.offset = source.linkSet.get(0);
         } else if (selector.isPreferred(source, target)) {
            Conflicts.sortByScore((BattleUnit)source, (BattleUnit[])slots, selector.context, false);
            op.offset = source.linkSet.get(source.linkSet.size - 1);
         } else {
            Conflicts.sortIndicesByScore((BattleUnit)source, (BattleUnit[])selector.context.slots, selector.context);
            op.offset = source.linkSet.get(source.linkSet.size - 1);
         }

         selector.sendMessage(203, op);
      }

   }
}
