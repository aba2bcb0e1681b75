/*
 * Chooses and emits one move for the selector's block state in answer to an InvokeOp. planMove
 * first checks a direct return path, which sends message 194. Otherwise, when isAboveThreshold
 * passes, it decides whether to go on and builds a SearchNode, trying a comparison, then a block
 * effect, then a skill action. A node is applied at once when the acting side is the block state
 * itself; for another actor it is applied only if the counted links and actions reach that actor's
 * deficit. If neither 194 is sent nor a move applied, byte message 52 carries the block state's
 * kind.
 */
package app.codegen;

import app.game.room.Side;
import app.slots.BattleAi;
import app.slots.BattleUnit;
import game.card.CardInfo;
import vm.ops.BranchRule;
import vm.ops.CompareOp;
import vm.ops.InvokeOp;
import vm.ops.ReturnJump;
import vm.ops.SlotOp;

public final class ActionPlanner {
   public static final void planMove(InstructionSelector selector, InvokeOp op) {
      Side actor = selector.blockState.owner.slots[op.kind];
      // deficit is 1 minus depth: at depth 0 it is 1, so scoreMargin holds only when the two link
      // counts added together are 0 or less.
      int deficit = 1 - selector.blockState.depth;
      boolean scoreMargin = deficit > Conflicts.countLinkedAll(selector.blockState) + Conflicts.countLinks(selector.blockState, false);
      boolean success = false;
      SearchNode bestAction;
      BranchRule blockEffect;
      // The return path needs all four conditions, and actor is the slot chosen by op.kind, so it
      // fires only when that slot has the block state's own kind.
      if(actor.kind == selector.blockState.kind && actor.hasFlagMatching(47, false) && !actor.state.isFrozen && scoreMargin) {
         selector.sendMessage(194, new ReturnJump(selector.blockState.kind));
         bestAction = null;
         success = true;
      } else if(selector.isAboveThreshold(-49, actor, true)) {
         bestAction = null;
         success = false;
         boolean ownSide = false;
         if(actor.kind == selector.blockState.kind) {
            ownSide = true;
            success = true;
         } else {
            Conflicts annotator = selector.context.annotator;
            // singleRoot matches exactly two count patterns: loyal 1, thief 0, traitor 1, or loyal
            // 0, thief 1, traitor 1. Any other mix is decided by anyScoreAbove(0) and marks the
            // decision as own-side, which enables the skill fallback below.
            boolean singleRoot = annotator.loyalCount == 1 && annotator.thiefCount == 0 && annotator.traitorCount == 1;
            if(!singleRoot && annotator.loyalCount == 0 && annotator.thiefCount == 1 && annotator.traitorCount == 1) {
               singleRoot = true;
            }
            
            if(singleRoot) {
               // With a single root, a non-zero owner index never proceeds, and owner index 0
               // proceeds below depth 3.
               if(selector.blockState.ownerIndex != 0) {
                  success = false;
               } else {
                  if(selector.blockState.depth < 3) {
                     success = true;
                  } else {
                     int weight = 0;
                     if(selector.blockState.slotF != null) {
                        weight = weight + 15;
                     }
                     
                     if(selector.blockState.slotE != null) {
                        weight += 25;
                     }
                     
                     weight = weight + selector.blockState.depth * 10 + selector.blockState.linkSet.size * 10;
                     if(weight < 80) {
                        success = false;
                     } else {
                        success = false;
                     }
                  }
               }
            } else {
               success = selector.anyScoreAbove(0);
               ownSide = true;
            }
         }
         
         if(success) {
            CompareOp match;
            // A comparison node needs op.kind and op.first both equal to the block state's kind
            // and a non-null buildCompare; otherwise success is reset so the block effect is tried
            // next.
            if(op.kind == selector.blockState.kind && op.first == selector.blockState.kind && (match = Conflicts.buildCompare(selector.blockState, selector.context.slots, selector.context)) != null) {
               bestAction = new SearchNode(143, match, 0);
            } else {
               success = false;
            }

            if(!success) {
               blockEffect = Conflicts.buildBlock(selector.blockState, selector.context.slots, selector.context);
               if(blockEffect != null) {
                  blockEffect.value1 = op.kind;
                  bestAction = new SearchNode(36, blockEffect, 0);
                  success = true;
               }
            }

            // The skill fallback runs only for own-side decisions after both nodes failed, when
            // hasFlagMatching(35, false) holds and the state is not invisible. Indices are sorted
            // by score before the skill list is read, and the last skill's value is used.
            if(ownSide && !success && selector.blockState.hasFlagMatching(35, false) && !selector.blockState.isInvisible) {
               Conflicts.sortIndicesByScore((BattleUnit)selector.blockState, (BattleUnit[])selector.context.slots, selector.context);
               CardInfo[] skills = BattleAi.getSkillActions(selector.blockState);
               if(skills != null && skills.length > 0) {
                  int skillId = skills[skills.length - 1].value;
                  SlotOp slotOp = new SlotOp(selector.blockState.kind, op.kind, skillId);
                  // 急救, sent as the host reads it at state 12 (handleMessage118)
                  bestAction = new SearchNode(118, slotOp, 0);
                  success = true;
               }
            }
            
            if(success) {
               if(actor.kind == selector.blockState.kind) {
                  selector.applyMove(bestAction);
               } else {
                  // For another actor the deficit is recomputed from that actor's depth: actor
                  // depth 0 gives deficit 1, so the move is applied only when countLinks(true)
                  // plus the counted actions reach at least 1.
                  deficit = 1 - actor.depth;
                  int total = Conflicts.countLinks(selector.blockState, true);
                  Side[] slots = selector.context.slots;
                  switch(selector.blockState.ownerIndex) {
                  case 0:
                     byte[] moverCells = op.keys;
                     // Phase 0 counts every cell from op.step whose depth is not 2. Phase 2
                     // counts only units not in phase 0 whose depth is not 1. Other phases add
                     // nothing beyond scoreOf.
                     for(int i = op.step; i < moverCells.length; ++i) {
                        BattleUnit unit = (BattleUnit)slots[moverCells[i]];
                        int kind = selector.depths[unit.kind];
                        if(kind != 2) {
                           total += BattleAi.countActions(unit);
                        }
                     }
                     break;
                  case 2:
                     byte[] moveSources = op.keys;
                     for(int i = op.step; i < moveSources.length; ++i) {
                        BattleUnit unit = (BattleUnit)slots[moveSources[i]];
                        int kind = selector.depths[unit.kind];
                        if(unit.ownerIndex != 0 && kind != 1) {
                           total += BattleAi.countActions(unit);
                        }
                     }
                  }
                  
                  if(total < deficit) {
                     success = false;
                  } else {
                     selector.applyMove(bestAction);
                     success = true;
                  }
               }
            }
         }
      } else {
         bestAction = null;
         success = false;
      }
      
      if(!success) {
         selector.sendByteMessage(52, (byte)selector.blockState.kind);
      }
   }
}
