/*
 * Picks a source slot and a target unit for an attacker's response to the pending entry in the
 * action queue. choosePriority tries six source options in order, and for the first one with a
 * usable target it writes op.index and op.mode and sends 61; if none succeeds it sends 62.
 * scoreBonus and matchesTarget both read the queue entry at position 1, treating state 15 as a
 * BranchPeephole and 66 as a SwitchChain, so the kind of pending entry drives both the threshold
 * and the target test.
 */
package app.codegen;

import app.game.room.MethodRewriter;
import app.game.room.Side;
import app.slots.BattleAi;
import app.slots.BattleUnit;
import vm.ops.BranchPeephole;
import vm.ops.InvokeRewriter;
import vm.ops.SwitchChain;

public final class Prioritizer {
   /**
    * Any queue state other than 15 or 66 gives a bonus of 0.
    */
   private static int scoreBonus(BattleUnit unit, MethodRewriter room) {
      int opType = room.actionQueue.stateAt(1);
      int result;
      if(opType == 15) {
         BranchPeephole event = (BranchPeephole)room.actionQueue.cardAt(1);
         result = Conflicts.actionScore(event, unit.kind, room);
      } else if(opType == 66) {
         SwitchChain chain = (SwitchChain)room.actionQueue.cardAt(1);
         result = Conflicts.armorScore(chain, unit.kind, room);
      } else {
         result = 0;
      }
      
      return result;
   }
   
   public static final void choosePriority(InstructionSelector selector, InvokeRewriter op) {
      Side[] slots = selector.context.slots;
      BattleUnit attacker = (BattleUnit)slots[op.subType];
      Side attackerEntity = slots[op.typeId];
      int bonus = scoreBonus(attacker, selector.context);
      byte threshold = 0;
      // threshold becomes 1 when depth is at or below the bonus, for example depth 2 against bonus
      // 3. Without it only options 0 and 1 can produce a source, and the not-viable and depth
      // fallbacks are skipped.
      if(attacker.depth <= bonus) {
         threshold = 1;
      } 
      
      int sourceSlot = -1;
      byte targetSlot = -1;
      int action = 0;
      
      // Each failed option advances action. When action reaches 6 the inner block is skipped, and
      // the values left by the failed option 5 lead to message 62.
      while(true) {
         if(action < 6) {
            sourceSlot = -1;
            targetSlot = -1;
            if(action == 0) {
               // Option 0 takes slotE only when its shield type is 3 and depth is below
               // scriptOffset; option 1 takes the last link after the block state's indices are
               // sorted by score.
               if(attacker.slotE != null && attacker.slotE.shieldType == 3 && attacker.depth < attacker.scriptOffset) {
                  sourceSlot = attacker.slotEIndex;
               } 
            } else if(action == 1) {
               if(attacker.linkSet.size > 0) {
                  Conflicts.sortIndicesByScore((BattleUnit)selector.blockState, (BattleUnit[])selector.context.slots, selector.context);
                  sourceSlot = attacker.linkSet.get(attacker.linkSet.size - 1);
               } 
            } else if(action == 2) {
               if(threshold != 0 && attacker.slotD != null) {
                  sourceSlot = attacker.slotDIndex;
               } 
            } else if(action == 3) {
               if(threshold != 0 && attacker.slotC != null) {
                  sourceSlot = attacker.slotCIndex;
               } 
            } else if(action == 4) {
               if(threshold != 0 && attacker.slotF != null) {
                  sourceSlot = attacker.slotFIndex;
               } 
            } else if(action == 5
                  && threshold != 0
                  && attacker.slotE != null) {
               sourceSlot = attacker.slotEIndex;
            }

            if(sourceSlot >= 0) {
               BattleUnit[] candidates = BattleAi.getBackupTargets(attacker, attackerEntity, slots, sourceSlot);
               MethodRewriter context = selector.context;
               // Target search order: the first filtered candidate that matchesTarget, then the
               // first candidate that does not, then, with threshold set, the first non-viable
               // candidate, and finally the first whose depth exceeds its own bonus.
               if(candidates != null && candidates.length > 0) {  
                  BattleUnit[] prioritized = selector.filterAndSort(49, candidates, true);
                  if(prioritized != null && prioritized.length > 0) {
                     for(int i = 0; i < prioritized.length; ++i) {
                        BattleUnit preferred = prioritized[i];
                        if(matchesTarget(preferred, slots, context)) {
                           targetSlot = (byte)preferred.kind;
                           break;
                        }
                     }
                  } 
                  
                  if(targetSlot < 0) {
                     for(int i = 0; i < candidates.length; ++i) {
                        BattleUnit candidate = candidates[i];
                        if(!matchesTarget(candidate, slots, context)) {
                           targetSlot = (byte)candidate.kind;
                           break;
                        }
                     }
                  } 
                  
                  if(targetSlot < 0 && threshold != 0) {
                     for(int i = 0; i < candidates.length; ++i) {
                        BattleUnit candidate = candidates[i];
                        if(!selector.isViable(candidate, true)) {
                           targetSlot = (byte)candidate.kind;
                           break;
                        }
                     }
                     
                     if(targetSlot < 0) {
                        for(int i = 0; i < candidates.length; ++i) {
                           BattleUnit candidate = candidates[i];
                           int candidateBonus = scoreBonus(candidate, context);
                           if(candidate.depth > candidateBonus) {
                              targetSlot = (byte)candidate.kind;
                              break;
                           }
                        }
                     }
                  }
               } 
            } 

            if(sourceSlot < 0 || targetSlot < 0) {
               ++action;
               continue;
            } 
         }

         if(sourceSlot >= 0 && targetSlot >= 0) {
            op.index = sourceSlot;
            op.mode = targetSlot;
            selector.sendMessage(61, op);
         } else {
            selector.sendMessage(62, null);
         }

         return;
      }
   }
   
   /**
    * For state 15 the answer depends only on the event and targets, not on the candidate, so every
    * candidate gets the same result; for states other than 15 and 66 it is always true.
    */
   private static boolean matchesTarget(BattleUnit candidate, BattleUnit[] targets, MethodRewriter room) {
      int opType = room.actionQueue.stateAt(1);
      if(opType == 15) {
         BranchPeephole event = (BranchPeephole)room.actionQueue.cardAt(1);
         return Conflicts.actionAllows(event, targets);
      } else {
         return opType == 66 ? Conflicts.armorAllows((SwitchChain)room.actionQueue.cardAt(1), candidate.kind, targets) : true;
      }
   }
}
