/*
 * Resolves an action message by choosing one link id for message.index, with the rule chosen by
 * message.rank. Ranks 0 to 5 and 7 test a Base predicate on message.position, then scan candidate
 * links from the end and take the first whose predicate result is opposite to the position's.
 * Candidates are the block state's linkSet when the caster has flag 27, else Base.collectTargets,
 * though some branches need the flag and have no fallback. A selectable source and a merely viable
 * one lead to different branches. A pick is sent back under 31, no pick sends 32, and an unknown
 * rank sends nothing.
 */
package app.codegen;

import app.slots.BattleAi;
import app.slots.BattleUnit;
import app.game.room.Base;
import app.game.room.Side;
import app.state.StateStack;
import vm.ops.BranchPeephole;
import vm.ops.PutRule;
import vm.ops.IndexedStore;
import vm.ops.ValueOp;
import app.util.IntArrayList;

public final class MoveResolver {
    private MoveResolver() {}

    /**
     * Callers see the outcome only through the sent message: message.index is written at most
     * once, right before a break, and message.state only when a link was found.
     */
    public static void resolveAction(InstructionSelector selector, IndexedStore message) {
        boolean handled = false;
        // Arrow-form cases do not fall through, so exactly one rank's block runs before the shared
        // reply at the end.
        switch (message.rank) {
            case 0 -> {
                // group picks the side whose cells are tested and kind picks the caster whose flag
                // 27 chooses the candidate list.
                Side source = selector.context.slots[message.group];
                BattleUnit caster = selector.context.slots[message.kind];
                boolean liveTarget = selector.isSelectable(source, true);
                boolean viableTarget = selector.isViable(source, true);
                // The returned scores are read by the same index as linkSet in the flag-27 scan
                // below, so they are computed before either branch runs, even when neither reads
                // them.
                int[] threats = Conflicts.sortIndicesByScore(selector.blockState, (BattleUnit[]) selector.context.slots, selector.context);
                boolean exactMatch = Base.isNotOfType(message.position, source);
                // Example: if the position is not of the source's type, exactMatch is true, so a
                // selectable source skips this branch and only the viable branch below can pick a
                // link that is of that type.
                if (liveTarget && !exactMatch) {
                    if (caster.hasFlagMatching(27, false)) {
                        for (int i = selector.blockState.linkSet.size - 1; i >= 0; i--) {
                            // Scanning from the end, the first link scoring 50 or more stops the
                            // whole search even if an earlier link would qualify; with three links
                            // and threats[2] = 60, nothing is picked.
                            if (threats[i] >= 50) {
                                break;
                            }
                            int link = selector.blockState.linkSet.get(i);
                            if (Base.isNotOfType(link, source)) {
                                message.index = link;
                                handled = true;
                                break;
                            }
                        }
                    } else {
                        // Without flag 27 the candidates come from collectTargets for this message
                        // instead of linkSet, and no score cutoff applies.
                        IntArrayList targetCells = Base.collectTargets(selector.blockState, message);
                        if (targetCells.size > 0) {
                            for (int i = targetCells.size - 1; i >= 0; i--) {
                                int linkId = targetCells.get(i);
                                if (Base.isNotOfType(linkId, source)) {
                                    message.index = linkId;
                                    handled = true;
                                    break;
                                }
                            }
                        }
                    }
                } else if (viableTarget && exactMatch && caster.hasFlagMatching(27, false)) {
                    int i = selector.blockState.linkSet.size - 1;
                    while (i >= 0) {
                        int link = selector.blockState.linkSet.get(i);
                        if (!Base.isNotOfType(link, source)) {
                            message.index = link;
                            handled = true;
                            break;
                        }
                        i--;
                    }
                }
            }
            // Rank 1 has the same shape as rank 0 with isGradedCell, but computes no scores and
            // has a collectTargets fallback in both branches.
            case 1 -> {
                Side source = selector.context.slots[message.group];
                BattleUnit caster = selector.context.slots[message.kind];
                boolean liveTarget = selector.isSelectable(source, true);
                boolean viableTarget = selector.isViable(source, true);
                boolean exactMatch = Base.isGradedCell(message.position, source);
                if (liveTarget && !exactMatch) {
                    if (caster.hasFlagMatching(27, false)) {
                        for (int i = selector.blockState.linkSet.size - 1; i >= 0; i--) {
                            int link = selector.blockState.linkSet.get(i);
                            if (Base.isGradedCell(link, source)) {
                                message.index = link;
                                handled = true;
                                break;
                            }
                        }
                    } else {
                        IntArrayList targetCells = Base.collectTargets(selector.blockState, message);
                        if (targetCells.size > 0) {
                            int i = targetCells.size - 1;
                            while (i >= 0) {
                                int linkId = targetCells.get(i);
                                if (Base.isGradedCell(linkId, source)) {
                                    message.index = linkId;
                                    handled = true;
                                    break;
                                }
                                i--;
                            }
                        }
                    }
                } else if (viableTarget && exactMatch) {
                    if (caster.hasFlagMatching(27, false)) {
                        for (int i = selector.blockState.linkSet.size - 1; i >= 0; i--) {
                            int link = selector.blockState.linkSet.get(i);
                            if (!Base.isGradedCell(link, source)) {
                                message.index = link;
                                handled = true;
                                break;
                            }
                        }
                    } else {
                        IntArrayList targetCells = Base.collectTargets(selector.blockState, message);
                        if (targetCells.size > 0) {
                            int i = targetCells.size - 1;
                            while (i >= 0) {
                                int linkId = targetCells.get(i);
                                if (!Base.isGradedCell(linkId, source)) {
                                    message.index = linkId;
                                    handled = true;
                                    break;
                                }
                                i--;
                            }
                        }
                    }
                }
            }
            // Rank 2 reverses the sense used by ranks 0 and 1: the selectable branch runs when
            // isNotDefensive holds for the position and looks for a link where it fails.
            case 2 -> {
                Side source = selector.context.slots[message.group];
                BattleUnit caster = selector.context.slots[message.kind];
                boolean liveTarget = selector.isSelectable(source, true);
                boolean viableTarget = selector.isViable(source, true);
                boolean exactMatch = Base.isNotDefensive(message.position, source);
                if (liveTarget && exactMatch) {
                    if (caster.hasFlagMatching(27, false)) {
                        for (int i = selector.blockState.linkSet.size - 1; i >= 0; i--) {
                            int link = selector.blockState.linkSet.get(i);
                            if (!Base.isNotDefensive(link, source)) {
                                message.index = link;
                                handled = true;
                                break;
                            }
                        }
                    } else {
                        IntArrayList targetCells = Base.collectTargets(selector.blockState, message);
                        if (targetCells.size > 0) {
                            for (int i = targetCells.size - 1; i >= 0; i--) {
                                int link = targetCells.get(i);
                                if (!Base.isNotDefensive(link, source)) {
                                    message.index = link;
                                    handled = true;
                                    break;
                                }
                            }
                        }
                    }
                } else if (viableTarget && !exactMatch && caster.hasFlagMatching(27, false)) {
                    for (int i = selector.blockState.linkSet.size - 1; i >= 0; i--) {
                        int link = selector.blockState.linkSet.get(i);
                        if (Base.isNotDefensive(link, source)) {
                            message.index = link;
                            handled = true;
                            break;
                        }
                    }
                }
            }
            // Rank 3 takes its source from the action queue rather than from the message: only
            // when state 135 is at queue position 1, read as a PutRule whose value1 indexes slots.
            case 3 -> {
                // caster is typed Side in this rank; its kind is compared with the source's kind
                // further down.
                Side caster = selector.context.slots[message.kind];
                StateStack stateStack = selector.context.actionQueue;
                Side source = null;
                if (stateStack.stateAt(1) == 135) {
                    PutRule gatherState = (PutRule) stateStack.cardAt(1);
                    source = selector.context.slots[gatherState.value1];
                }
                // The branch check passes when position 2 does not hold state 15, or when it does
                // and actionAllows accepts that BranchPeephole; a failing check or missing source
                // leaves handled false and sends 32.
                boolean validBranch = stateStack.stateAt(2) != 15 || Conflicts.actionAllows((BranchPeephole) stateStack.cardAt(2), selector.context.slots);
                if (validBranch && source != null) {
                    Side target = selector.context.slots[message.group];
                    boolean liveTarget = selector.isSelectable(source, true);
                    boolean viableTarget = selector.isViable(source, true);
                    // Unlike most ranks, the stun test uses the message's group side while
                    // selectable and viable are asked of the queued source.
                    boolean exactMatch = Base.isNotStunned(message.position, target);
                    if (liveTarget && !exactMatch) {
                        // canCancel needs the source to have at least one link or terrain type 0;
                        // together with flag 27 it gates the only scan in this branch, which has
                        // no collectTargets fallback.
                        boolean canCancel = source.linkSet.size > 0 || BattleAi.hasTerrainType(source, 0);
                        if (canCancel && caster.hasFlagMatching(27, false)) {
                            for (int i = selector.blockState.linkSet.size - 1; i >= 0; i--) {
                                int link = selector.blockState.linkSet.get(i);
                                if (Base.isNotStunned(link, target)) {
                                    message.index = link;
                                    handled = true;
                                    break;
                                }
                            }
                        }
                    } else if (viableTarget && exactMatch) {
                        // canTarget decides whether the viable branch may search at all; when it
                        // stays false the reply is 32.
                        boolean canTarget = false;
                        // For the same kind, a source link matching the caster enables the search,
                        // scanning source links from the end; failing that, a slotE with
                        // shieldType 0 does.
                        if (source.kind == caster.kind) {
                            int i = source.linkSet.size - 1;
                            while (i >= 0) {
                                if (Conflicts.matchesCardAtIndex(source.linkSet.get(i), caster)) {
                                    canTarget = true;
                                    break;
                                }
                                i--;
                            }
                            if (!canTarget && source.slotE != null && source.slotE.shieldType == 0) {
                                canTarget = true;
                            }
                        } else if (source.linkSet.size > 0 || source.slotE != null && source.slotE.shieldType == 0) {
                            canTarget = true;
                        }
                        // Once allowed, the search follows the usual choice of list and picks a
                        // link where isNotStunned fails for the group side.
                        if (canTarget) {
                            if (caster.hasFlagMatching(27, false)) {
                                for (int i = selector.blockState.linkSet.size - 1; i >= 0; i--) {
                                    int link = selector.blockState.linkSet.get(i);
                                    if (!Base.isNotStunned(link, target)) {
                                        message.index = link;
                                        handled = true;
                                        break;
                                    }
                                }
                            } else {
                                IntArrayList targetCells = Base.collectTargets(selector.blockState, message);
                                if (targetCells.size > 0) {
                                    for (int i = targetCells.size - 1; i >= 0; i--) {
                                        int link = targetCells.get(i);
                                        if (!Base.isNotStunned(link, target)) {
                                            message.index = link;
                                            handled = true;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Rank 4 uses isCellOccupied with rank 2's sense and rank 0's score cutoff: the
            // selectable branch runs when the position is occupied and looks for an unoccupied
            // link.
            case 4 -> {
                Side source = selector.context.slots[message.group];
                BattleUnit caster = selector.context.slots[message.kind];
                boolean liveTarget = selector.isSelectable(source, true);
                boolean viableTarget = selector.isViable(source, true);
                int[] threats = Conflicts.sortIndicesByScore(selector.blockState, (BattleUnit[]) selector.context.slots, selector.context);
                boolean exactMatch = Base.isCellOccupied(message.position, source);
                if (liveTarget && exactMatch) {
                    if (caster.hasFlagMatching(27, false)) {
                        for (int i = selector.blockState.linkSet.size - 1; i >= 0; i--) {
                            // The cutoff applies only to the flag-27 scan; the collectTargets scan
                            // below has none.
                            if (threats[i] >= 50) {
                                break;
                            }
                            int link = selector.blockState.linkSet.get(i);
                            if (!Base.isCellOccupied(link, source)) {
                                message.index = link;
                                handled = true;
                                break;
                            }
                        }
                    } else {
                        IntArrayList targetCells = Base.collectTargets(selector.blockState, message);
                        if (targetCells.size > 0) {
                            for (int i = targetCells.size - 1; i >= 0; i--) {
                                int link = targetCells.get(i);
                                if (!Base.isCellOccupied(link, source)) {
                                    message.index = link;
                                    handled = true;
                                    break;
                                }
                            }
                        }
                    }
                } else if (viableTarget && !exactMatch && caster.hasFlagMatching(27, false)) {
                    // The cutoff here sits in the loop condition, which ends the scan the same way
                    // the break does above.
                    for (int i = selector.blockState.linkSet.size - 1; i >= 0 && threats[i] < 50; i--) {
                        int link = selector.blockState.linkSet.get(i);
                        if (Base.isCellOccupied(link, source)) {
                            message.index = link;
                            handled = true;
                            break;
                        }
                    }
                }
            }
            // Rank 5 needs state 114 at queue position 1, read as a ValueOp whose group indexes
            // slots; otherwise there is no source and the reply is 32.
            case 5 -> {
                BattleUnit caster = selector.context.slots[message.kind];
                StateStack stateStack = selector.context.actionQueue;
                Side source = null;
                if (stateStack.stateAt(1) == 114) {
                    ValueOp valueOp = (ValueOp) stateStack.cardAt(1);
                    source = selector.context.slots[valueOp.group];
                }
                if (source != null) {
                    Side target = selector.context.slots[message.group];
                    boolean liveTarget = selector.isSelectable(source, true);
                    boolean viableTarget = selector.isViable(source, true);
                    // As in rank 3, the flyer test uses the message's group side while selectable
                    // and viable use the queued source.
                    boolean exactMatch = Base.isNotFlyer(message.position, target);
                    // Flag 27 is part of this condition, so a selectable source without it drops
                    // to the else-if, which then fails because exactMatch is false.
                    if (liveTarget && !exactMatch && caster.hasFlagMatching(27, false)) {
                        for (int i = selector.blockState.linkSet.size - 1; i >= 0; i--) {
                            int link = selector.blockState.linkSet.get(i);
                            if (Base.isNotFlyer(link, target)) {
                                message.index = link;
                                handled = true;
                                break;
                            }
                        }
                    } else if (viableTarget && exactMatch) {
                        if (caster.hasFlagMatching(27, false)) {
                            for (int i = selector.blockState.linkSet.size - 1; i >= 0; i--) {
                                int link = selector.blockState.linkSet.get(i);
                                if (!Base.isNotFlyer(link, target)) {
                                    message.index = link;
                                    handled = true;
                                    break;
                                }
                            }
                        } else {
                            IntArrayList targetCells = Base.collectTargets(selector.blockState, message);
                            if (targetCells.size > 0) {
                                for (int i = targetCells.size - 1; i >= 0; i--) {
                                    int link = targetCells.get(i);
                                    if (!Base.isNotFlyer(link, target)) {
                                        message.index = link;
                                        handled = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            case 6 -> {
                // kind 6 never finds a target
            }
            // Rank 7 has rank 1's shape with isFlyerCell on the group side: both branches fall
            // back to collectTargets and no scores are computed.
            case 7 -> {
                Side source = selector.context.slots[message.group];
                BattleUnit caster = selector.context.slots[message.kind];
                boolean liveTarget = selector.isSelectable(source, true);
                boolean viableTarget = selector.isViable(source, true);
                boolean exactMatch = Base.isFlyerCell(message.position, source);
                if (liveTarget && !exactMatch) {
                    if (caster.hasFlagMatching(27, false)) {
                        for (int i = selector.blockState.linkSet.size - 1; i >= 0; i--) {
                            int link = selector.blockState.linkSet.get(i);
                            if (Base.isFlyerCell(link, source)) {
                                message.index = link;
                                handled = true;
                                break;
                            }
                        }
                    } else {
                        IntArrayList targetCells = Base.collectTargets(selector.blockState, message);
                        if (targetCells.size > 0) {
                            for (int i = targetCells.size - 1; i >= 0; i--) {
                                int link = targetCells.get(i);
                                if (Base.isFlyerCell(link, source)) {
                                    message.index = link;
                                    handled = true;
                                    break;
                                }
                            }
                        }
                    }
                } else if (viableTarget && exactMatch) {
                    if (caster.hasFlagMatching(27, false)) {
                        for (int i = selector.blockState.linkSet.size - 1; i >= 0; i--) {
                            int link = selector.blockState.linkSet.get(i);
                            if (!Base.isFlyerCell(link, source)) {
                                message.index = link;
                                handled = true;
                                break;
                            }
                        }
                    } else {
                        IntArrayList targetCells = Base.collectTargets(selector.blockState, message);
                        if (targetCells.size > 0) {
                            for (int i = targetCells.size - 1; i >= 0; i--) {
                                int link = targetCells.get(i);
                                if (!Base.isFlyerCell(link, source)) {
                                    message.index = link;
                                    handled = true;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            default -> {
                // unknown kinds get no reply
                return;
            }
        }
        // handled is true only when some branch wrote message.index; then state becomes 3 and the
        // message itself is the reply.
        if (handled) {
            message.state = 3;
            selector.sendMessage(31, message);
        } else {
            selector.sendMessage(32, null);
        }
    }
}
