/*
 * Runs a candidate search for the current unit against its filtered opponents. It then reports
 * message 27 carrying the unit's kind if the best chain holds a move of id 24 or 80, and otherwise
 * message 28 with no payload.
 */
package app.codegen;

import vm.ops.JumpTargetBase;
import app.slots.BattleUnit;

public final class SequenceResolver {
  public static final void resolveSequence(final InstructionSelector c) {
    boolean foundMove = false;
    BattleUnit[] sides = Conflicts.copyUnits(c.context.slots);
    final BattleUnit u = sides[c.blockState.kind];
    BattleUnit[] opponents = c.filterAndSort(49, sides, true);
    if (opponents != null && opponents.length > 0) {
      foundMove = false;
      // The search runs only for an active unit deeper than 1; otherwise message 28 is sent.
      if (c.blockState.state.isActive && c.blockState.depth > 1) {
        u.state.hasChanged = true;
        c.assignCandidates(sides);
        c.prepare(u, sides);
        c.computeMaps(u, sides);
        c.prepareSearch(u, sides);
        // This is reset before the searches, and the walk below starts from whatever it holds once
        // they finish.
        c.bestMove = new SearchNode(-1, null, 0);
        c.aggressive2 = true;
        for (int k = 0; k < opponents.length; ++k) {
          BattleUnit t = opponents[k];
          SearchNode kit = new SearchNode(-1, null, 0);
          // Each opponent gets a fresh node bounded by both units' link-set sizes.
          kit.limit = u.linkSet.size;
          kit.total = t.linkSet.size;
          c.allowPassThrough = true;
          c.searchCandidates(u, t, sides, kit);
        }
        // Walk the chain from the best node looking for a move of kind 24 or 80.
        SearchNode node = c.bestMove;
        // The walk ends at the first node with depth 0 or less, without checking that node's id.
        while (node.depth > 0) {
          if (node.id == 24 || node.id == 80) {
            foundMove = true;
            break;
          }
          node = node.parent;
        }
      }
    }
    if (foundMove) {
      c.sendMessage(27, new JumpTargetBase(
          c.blockState.kind));
    } else {
      c.sendMessage(28, null);
    }
  }
}
