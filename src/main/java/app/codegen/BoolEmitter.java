/*
 * Answers two selection requests for the current block's unit. The first checks whether the slot
 * named by the rule is viable; if so, it offers the unit's top-scored card when that card's rank
 * is 9 or more, and otherwise declines with 262. The second scans the rule's candidate card ids
 * and reports the highest-ranked one as 263.
 */
package app.codegen;

import app.game.GameState;
import app.game.room.Side;
import app.slots.BattleUnit;
import game.card.Card;
import vm.ops.SwitchRule;

public final class BoolEmitter {
   public static final void emitBoolOp(InstructionSelector selector, SwitchRule rule) {
      Side[] slots = selector.context.slots;
      BattleUnit unit = selector.blockState;
      if (selector.isViable(slots[rule.value0], true)) {
         Conflicts.sortByScore(unit, slots, selector.context, true);
         // sortByScore with true runs first so that index 0 of linkSet holds the card it ranks
         // first; linkSet must be non-empty here.
         int cardId = unit.linkSet.get(0);
         Card card = GameState.cards[cardId];
         if (card.rank >= 9) {
            selector.sendByteMessage(261, (byte)cardId);
         } else {
            selector.sendMessage(262, null);
         }
      } else {
         selector.sendMessage(262, null);
      }

   }

   public static final void emitMaxIndex(InstructionSelector selector, SwitchRule rule) {
      int best = -1;
      int[] candidates = rule.payload1;
      int bestRank = Integer.MIN_VALUE;

      // Scanning from the end with a strict > gives ties to the earliest candidate: ranks {5, 5}
      // at indices 0 and 1 yield the id at index 0. Negative ids are skipped, and if every id is
      // negative, best stays -1 and is sent as byte -1.
      for(int i = candidates.length - 1; i >= 0; --i) {
         int cardId = candidates[i];
         if (cardId >= 0) {
            Card card = GameState.cards[cardId];
            if (card.rank > bestRank) {
               bestRank = card.rank;
               best = cardId;
            }
         }
      }

      selector.sendByteMessage(263, (byte)best);
   }
}
