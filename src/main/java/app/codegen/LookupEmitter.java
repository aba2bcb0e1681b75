/*
 * Picks a slot for an item action and keeps it in the static pendingSlot, which both methods
 * share. findMatchingSlot resets it to -1 and stores the chosen unit's kind, and emitLookupOp
 * copies it into a call rule. findMatchingSlot must therefore run first for the same decision, or
 * emitLookupOp sees -1 or a stale value. The search tries the -49 filtered list, then the 49 list,
 * then any active unit in state 45.
 */
package app.codegen;

import app.game.room.Side;
import app.slots.BattleUnit;
import app.slots.BattleAi;
import game.card.CardInfo;
import vm.ops.CallRule;

public final class LookupEmitter {
   /**
    * -1 means no slot has been chosen; a value of 0 or more is a unit kind stored by
    * findMatchingSlot.
    */
   public static byte pendingSlot;

   public static final void emitLookupOp(InstructionSelector selector, CallRule rule) {
      Side[] slots = selector.context.slots;
      Side unit = slots[rule.value0];
      Conflicts.sortIndicesByScore((BattleUnit)unit, (BattleUnit[])slots, selector.context);
      boolean ready = false;
      CardInfo[] actions = BattleAi.getItemActions(unit);
      if (actions != null && actions.length > 0) {
         if (pendingSlot >= 0) {
            // The last item action's value and the pending slot fill the rule, which is sent as
            // 245; with no actions or no pending slot, 246 is sent instead.
            rule.value5 = actions[actions.length - 1].value;
            rule.value2 = pendingSlot;
            ready = true;
         }
      }

      if (ready) {
         selector.sendMessage(245, rule);
      } else {
         selector.sendMessage(246, null);
      }

   }

   /**
    * Returns true and sets pendingSlot when some unit fits required and mode. It returns false
    * immediately, with pendingSlot left at -1, if the block unit lacks state 59 or has no item
    * actions.
    */
   public static final boolean findMatchingSlot(InstructionSelector selector, int required, byte mode) {
      boolean found = false;
      pendingSlot = -1;
      BattleUnit unit = selector.blockState;
      if (!unit.hasState(59, false)) {
         return false;
      } else {
         Side[] slots = selector.context.slots;
         Conflicts.sortIndicesByScore(unit, slots, selector.context);
         CardInfo[] actions = BattleAi.getItemActions(unit);
         if (actions != null && actions.length > 0) {
            BattleUnit[] active = BattleAi.getActiveUnits(unit.kind, slots);
            BattleUnit[] opponents = selector.filterAndSort(-49, active, false);
            BattleUnit[] allies = selector.filterAndSort(49, active, true);
            found = false;
            int i;
            int total;
            boolean exceeds;
            if (opponents != null && opponents.length > 0) {
               // total counts the unit's links other than those matching the last action's value,
               // and it is added to each candidate's depth below.
               total = Conflicts.countLinksExcept(unit, true, actions[actions.length - 1].value);
               found = false;

               for(i = 0; i < opponents.length; ++i) {
                  BattleUnit opponent = opponents[i];
                  exceeds = false;
                  if (opponent.hasState(45, false)) {
                     // State 45 with required > 1 raises the threshold by one. With depth 2, total
                     // 1 and required 2, the test 3 > 3 fails, while the same unit without state
                     // 45 passes with 3 > 2.
                     if (required > 1) {
                        exceeds = opponent.depth + total > required + 1;
                     } else {
                        exceeds = opponent.depth + total > required;
                     }
                  } else {
                     exceeds = opponent.depth + total > required;
                  }

                  if (exceeds) {
                     // States 32 and 64 pick the unit at once, without the remaining test.
                     if (opponent.hasState(32, false) || opponent.hasState(64, false)) {
                        pendingSlot = opponent.kind;
                        found = true;
                     } else {
                        // remaining is capped at scriptOffset - 1, and the unit is picked only if
                        // remaining is at least twice required. For example, scriptOffset 10,
                        // depth 6 and required 2 give 6, which is at least 4, so the unit is
                        // picked.
                        int remaining = opponent.scriptOffset - opponent.depth + required;
                        if (remaining >= opponent.scriptOffset) {
                           remaining = opponent.scriptOffset - 1;
                        }

                        if (remaining >= required << 1) {
                           pendingSlot = opponent.kind;
                           found = true;
                        }
                     }
                  }

                  if (found) {
                     break;
                  }
               }
            }

            if (!found && allies != null && allies.length > 0) {
               total = 0;

               int j;
               for(j = 0; j < allies.length; ++j) {
                  // The sum covers every ally's actions and is taken before the loop, so each ally
                  // is judged against the same total.
                  total += BattleAi.countActions(allies[j]);
               }

               for(j = 0; j < allies.length; ++j) {
                  BattleUnit ally = allies[j];
                  boolean deeper = false;
                  if (ally.hasState(45, false)) {
                     if (required > 1) {
                        deeper = ally.depth > required + 1;
                     } else {
                        deeper = ally.depth > required;
                        if (mode == 1) {
                           // A unit in state 45 is skipped here when required is at most 1 and
                           // mode is 1; the last loop may still pick it.
                           continue;
                        }
                     }
                  } else {
                     deeper = ally.depth > required;
                  }

                  // A unit no deeper than required is picked when the list holds at most 4 actions
                  // in total. Otherwise remaining must fall below twice required, which is the
                  // reverse of the test in the first loop.
                  if (!deeper && total <= 4) {
                     pendingSlot = ally.kind;
                     found = true;
                  } else {
                     int remaining = ally.scriptOffset - ally.depth + required;
                     if (remaining >= ally.scriptOffset) {
                        remaining = ally.scriptOffset - 1;
                     }

                     if (remaining < required << 1) {
                        pendingSlot = ally.kind;
                        found = true;
                     }
                  }

                  if (found) {
                     break;
                  }
               }
            }

            if (!found) {
               int k;
               for(k = 0; k < active.length; ++k) {
                  BattleUnit candidate = active[k];
                  // As a last resort, the first active unit in state 45 is picked, but only when
                  // required is at most 1 and mode is 1.
                  if (candidate.hasState(45, false) && required <= 1 && mode == 1) {
                     pendingSlot = candidate.kind;
                     found = true;
                  }

                  if (found) {
                     break;
                  }
               }

               return found;
            } else {
               return found;
            }
         } else {
            return false;
         }
      }
   }
}
