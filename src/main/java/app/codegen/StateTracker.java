package app.codegen;

import app.game.GameState;
import app.game.room.Side;
import app.slots.BattleAi;
import app.slots.BattleUnit;
import game.card.Card;
import vm.ops.StoreOp;

public final class StateTracker {
   /**
    * Scans from's links from last to first. An unowned link whose suit matches the card ends the
    * scan as found. Owned links with matching allegiance set found from to's moves and stop the
    * scan once found is set.
    */
   public static final void recordSlot(InstructionSelector selector, StoreOp op) {
      Side from = selector.context.slots[op.kind];
      Side to = selector.context.slots[op.mode];
      int need = 1;
      // need becomes 2 for a type-2 slotE. Example: 3 moves then passes, since 3 - 2 <= 1.
      if(to.slotE != null && to.slotE.shieldType == 2) {
         ++need;
      }
      
      Conflicts.sortIndicesByScore((BattleUnit)from, (BattleUnit[])selector.context.slots, selector.context);
      Card card = GameState.cards[op.offset];
      
      int value = -1;
      boolean found = false;
      int i = from.linkSet.size - 1;
      
      while(i >= 0) {
         value = from.linkSet.get(i);
         Card equip = null;
         boolean ownerMatch = false;
         if(Conflicts.isOptionalCardAt(value, from, false)) {
            equip = GameState.cards[value];
            ownerMatch = BattleAi.getAllegiance(equip, from) == BattleAi.getAllegiance(card, to);
            if(ownerMatch) {
               found = to.depth - need <= 1;
               if(found) {
                  break;
               }
            }
         } else if(GameState.cards[value].suit == card.suit) {
            found = true;
            break;
         }
         
         --i;
      }
      
      // -1 marks no link. value is sent as a byte, so link values outside -128 to 127 are
      // truncated.
      if(!found) {
         value = -1;
      }
      
      selector.cacheG.put(to.kind, new Slot(value, op.offset));
      selector.sendByteMessage(148, (byte)value);
   }
}
