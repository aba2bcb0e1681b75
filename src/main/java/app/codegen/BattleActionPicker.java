/*
 * Chooses one action for the unit in frame.blockState against its closest targets, in two passes.
 * For each target a strike plan from StrikePlanner is applied first; failing that, a Conflicts
 * action event is sent as message 24. If neither pass acts, message 210 carrying the unit's kind
 * is sent.
 */
package app.codegen;

import vm.ops.BranchPeephole;
import app.slots.BattleAi;
import app.slots.BattleUnit;
import app.slots.BattleUnitState;

public final class BattleActionPicker {
  public static final void chooseAction(final InstructionSelector frame) {
    boolean chosen = false;
    final BattleUnit[] board = frame.context.slots;
    final BattleUnit self = frame.blockState;
    BattleUnit[] distant = BattleAi.getClosestTargets(self, board);
    // With no targets both passes are skipped and only the fallback at the end runs.
    if (distant == null || distant.length <= 0) {
      chosen = false;
    } else {
      // First pass: the filtered candidates, in the order given.
      BattleUnit[] candidates = frame.filterAndSort(49, distant, true);
      if (candidates == null || candidates.length <= 0) {
        chosen = false;
      } else {
        chosen = false;
        // The loop stops at the first target that yields either a strike plan or an event.
        for (int k = 0; k < candidates.length; ++k) {
          final BattleUnit e = candidates[k];
          SearchNode kit = StrikePlanner.buildStrike(frame, e.kind);
          if (kit != null) {
            frame.applyMove(kit);
            chosen = true;
          } else {
            final BranchPeephole m = Conflicts.buildActionEvent(self,
                e, board, frame.context, 5, true, false, false);
            if (m != null) {
              frame.sendMessage(24, m);
              chosen = true;
            }
          }
          if (chosen) {
            break;
          }
        }
      }
      // Second pass: all targets, sorted, walked from the end.
      if (!chosen) {
        Conflicts.sortUnitsByPriority(distant);
        for (int k = distant.length - 1; k >= 0; --k) {
          final BattleUnit e = distant[k];
          // A target is skipped only when self has owner index 1, the target has owner index 0 and
          // the target's depth is at most 2.
          if (self.ownerIndex != 1 || e.ownerIndex != 0 || e.depth > 2) {
            SearchNode kit = StrikePlanner.buildStrike(frame,
                e.kind);
            if (kit != null) {
              frame.applyMove(kit);
              chosen = true;
            } else {
              final BranchPeephole m = Conflicts.buildActionEvent(self,
                  e, board, frame.context, 5, false, false, true);
              if (m != null) {
                int cost = Conflicts.actionScore(m,
                    e.kind, frame.context);
                // The event is sent when the target's depth beats its score, or whenever
                // self.depth is at most 1. For example, depth 3 against score 2 sends it, while
                // depth 2 against score 2 with self.depth 3 moves on to the next target.
                if (e.depth > cost || self.depth <= 1) {
                  frame.sendMessage(24, m);
                  chosen = true;
                }
              }
            }
            if (chosen) {
              break;
            }
          }
        }
      }
    }
    if (!chosen) {
      frame.sendByteMessage(210, self.kind);
    }
  }
}
