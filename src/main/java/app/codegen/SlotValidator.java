package app.codegen;

import game.card.CardInfo;
import vm.ops.SwitchOp;

public final class SlotValidator {
   /**
    * Keeps op.origin if it names an equipped item; otherwise takes the first item whose extra is
    * not 2. If none qualifies, the index is left as it was. op is emitted in every case.
    */
   public static final void ensureTarget(InstructionSelector selector, SwitchOp op) {
      CardInfo[] equipped = op.items;
      // 255 and above count as unset.
      if(op.origin >= 255) {
         op.origin = -1;
      }
      
      boolean found = false;
      if(op.origin >= 0) {
         for(int i = 0; i < equipped.length; ++i) {
            if(op.origin == equipped[i].value) {
               found = true;
               break;
            }
         }
      }
      
      if(!found) {
         for(int i = 0; i < equipped.length; ++i) {
            if(equipped[i].extra != 2) {
               op.origin = equipped[i].value;
               break;
            }
         }
      }
      
      selector.sendMessage(72, op);
   }
}
