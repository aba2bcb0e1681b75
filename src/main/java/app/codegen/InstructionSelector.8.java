package app.codegen;

import android.util.Log;
import game.card.BaseCard;
import app.card.Card;
import game.card.SmartExpressCard;
import game.card.Weapon;
import app.data.CardData;
import app.frame.Packet;
import vm.ops.BlockEnter;
import vm.ops.BlockExit;
import vm.ops.BranchHandler;
import vm.ops.BranchPeephole;
import vm.ops.CompareJump2;
import vm.ops.ConditionalJump;
import vm.ops.IfMergeRef;
import vm.ops.IncRule;
import vm.ops.InvokeOp;
import vm.ops.InvokeOp2;
import vm.ops.InvokeRewriter;
import vm.ops.LoopOp;
import app.frame.ops.Message106Packet;
import app.frame.ops.Message136Packet;
import app.frame.ops.Message169Packet;
import app.frame.ops.Message188Packet;
import app.frame.ops.Message202Packet;
import app.frame.ops.Message21Packet;
import app.frame.ops.Message237Packet;
import app.frame.ops.Message248Packet;
import app.frame.ops.Message251Packet;
import app.frame.ops.Message256Packet;
import app.frame.ops.Message25Packet;
import app.frame.ops.Message261Packet;
import app.frame.ops.Message264Packet;
import app.frame.ops.Message266Packet;
import app.frame.ops.Message38Packet;
import app.frame.ops.Message46Packet;
import app.frame.ops.Message52Packet;
import app.frame.ops.Message55Packet;
import app.frame.ops.Message57Packet;
import app.frame.ops.Message62Packet;
import app.frame.ops.Message63Packet;
import app.frame.ops.Message72Packet;
import app.frame.ops.Message89Packet;
import app.frame.ops.MoveCheckOp;
import vm.ops.NopRule;
import vm.ops.OpcodeDispatch;
import vm.ops.RegisterStore;
import vm.ops.ReturnBranch;
import vm.ops.ReturnOp;
import app.frame.ops.SelectOp;
import app.frame.ops.ShiftOp;
import app.frame.ops.SpecialOp1;
import vm.ops.StoreOp;
import app.frame.ops.TransferOp;
import app.frame.ops.UpdateOp;
import vm.ops.ValueJump;
import vm.ops.ValueOp;
import app.slots.BattleAi;
import app.slots.BattleUnit;
import app.game.room.MethodRewriter;
import app.game.room.Side;
import app.util.GameUtils;
import app.util.IntArrayList;

/**
 * Picks this seat's reply to each incoming opcode. Opcode 4 runs the full move choice for the unit
 * at blockState.kind and sends at most one plan.
 */
public final class InstructionSelector {
    /**
     * Tied to the size of CardData.CARDS; card ids that index that table lie in 0..OPCODE_COUNT-1.
     */
    static final int OPCODE_COUNT = CardData.CARDS.length;

    int[] slots;
    MethodRewriter context;
    BattleUnit[] candidates3;
    SearchNode bestMove;
    boolean overflow;
    boolean aggressive;
    int[] depths;
    boolean aggressive2;
    BattleUnit[] candidates2;
    boolean allowPassThrough;
    Side blockState;

    /**
     * Answers one incoming opcode, mostly by sending a reply. The packet is cast to the type each
     * opcode expects, so a mismatched packet throws ClassCastException. Unknown opcodes do
     * nothing.
     */
    public final void dispatchOpcode(int opcode, Packet packet) {
        // Pending state is cleared before every opcode, including ones that send nothing or fall
        // to default.
        this.blockState.clearPending();

        switch (opcode) {
            case 4: {
                BattleUnit[] allUnits = Helper.toUnits(this.context.slots);
                // self is the unit this selector plays for; blockState.kind indexes the unit
                // array.
                BattleUnit self = allUnits[this.blockState.kind];

                Helper.resetView(self, allUnits, this.context);
                this.assignCandidates(allUnits);
                this.prepare(self, allUnits);
                this.computeMaps(self, allUnits);
                this.prepareSearch(self, allUnits);

                // First pass: a subtype-5 card of tier 5 is played directly.
                SearchNode result = null;
                // The link set is scanned from its last entry to its first, so the latest
                // qualifying card wins. An empty set skips the loop.
                int k = self.linkSet.size - 1;
                for (; k >= 0; k--) {
                    int cardId = self.linkSet.get(k);
                    Card card = CardData.CARDS[cardId];
                    // Every tier-5 card is cast to SmartExpressCard here and in the scans below. A
                    // tier-5 card of another class would throw ClassCastException.
                    if (card.tier == 5 &&
                        ((SmartExpressCard) card).type == 5) {
                        InvokeOp2 op = new InvokeOp2(self.kind, cardId);
                        result = new SearchNode(67, op, 0);
                    }
                    if (result != null) break;
                }

                if (result == null) {
                    // Second pass: the first subtype-12 card decides, even when it yields nothing.
                    k = self.linkSet.size - 1;
                    result = null;
                    boolean done = false;
                    for (; k >= 0; k--) {
                        int cardId = self.linkSet.get(k);
                        Card card = CardData.CARDS[cardId];
                        if (card.tier == 5 &&
                            ((SmartExpressCard) card).type == 12) {
                            // result may come back null while done is set. In that case the
                            // flag-46 swap fallback is skipped and the flag chain below decides.
                            result = this.tryRegisterPair(self, allUnits, cardId, (byte) 0, false);
                            done = true;
                        }
                        if (done) break;
                    }
                    if (!done && self.hasFlag(46)) {
                        result = this.buildSwapInsn(self, allUnits, false);
                    }
                }
                // The flag checks exclude each other: 23 is tested first, then 65, then 63. A unit
                // carrying several flags only uses the first of these.
                if (result == null) {
                    if (self.hasFlag(23)) {
                        result = this.tryMoveToSlot(self, allUnits, true, true);
                        if (result == null) result = chooseCheapestOperand(self, true);
                        if (result == null) result = buildLocalAccessInsn(self, true);
                    } else if (self.hasFlag(65)) {
                        // Only tier-5 cards of type 10 or 13 are tried. A null result from one
                        // card lets the scan go on to the next.
                        k = self.linkSet.size - 1;
                        result = null;
                        for (; k >= 0; k--) {
                            int cardId = self.linkSet.get(k);
                            Card card = CardData.CARDS[cardId];
                            if (card.tier == 5) {
                                switch (((SmartExpressCard) card).type) {
                                    case 10:
                                        result = tryPlayCard(self, cardId, (byte) 0);
                                        break;
                                    case 13:
                                        result = buildCallInsn(self, allUnits, cardId);
                                        break;
                                    default:
                                        break;
                                }
                            }
                            if (result != null) break;
                        }
                    } else if (self.hasFlag(63)) {
                        // Only runs with nothing pending and at least one link, because
                        // linkSet.get(0) below needs a non-empty set.
                        if (self.state.pendingCount <= 0 && self.linkSet.size > 0) {
                            // This is paired with resetView at the end of the branch. Nothing in
                            // between leaves the block, so the view is always restored.
                            Helper.applyView(self, allUnits, this.context, true);
                            int chosen = -1;
                            int mainCardId = self.linkSet.get(0);
                            Card mainCard = CardData.CARDS[mainCardId];
                            // cardValue is the weight plus the bonus of the first link. For
                            // example, weight 3 and bonus -3 give 0, which is treated as no value
                            // below.
                            int cardValue = Helper.cardWeight(self, true, mainCardId) + Helper.cardBonus(self, mainCardId);

                            // Set when one of the candidates still has room for more cards.
                            boolean hasSlack = false;
                            // Slack means a candidate can still take cards. Self needs one free
                            // place and any other unit needs two. With scriptOffset 4, self counts
                            // at 3 links, while another unit needs 2 or fewer.
                            if (this.candidates2 != null && this.candidates2.length > 0) {
                                for (int i = 0; i < this.candidates2.length; i++) {
                                    BattleUnit unit = this.candidates2[i];
                                    if (unit.kind == self.kind) {
                                        if (unit.linkSet.size < unit.scriptOffset) {
                                            hasSlack = true;
                                        }
                                    } else if (unit.linkSet.size <= unit.scriptOffset - 2) {
                                        hasSlack = true;
                                    }
                                    if (hasSlack) break;
                                }
                            }

                            // A main card of rank 10 or more is always chosen. A lower rank needs
                            // slack, and then is still skipped when cardValue <= 0 and depth <= 1.
                            if (mainCard.rank < 10) {
                                if (hasSlack) {
                                    if (cardValue <= 0 && self.depth <= 1) {
                                        chosen = -1;
                                    } else {
                                        chosen = mainCardId;
                                    }
                                }
                            } else {
                                chosen = mainCardId;
                            }

                            if (chosen >= 0) {
                                BattleUnit[] attackers = BattleAi.getHigherAttackers(self, allUnits);
                                byte attackerKind = -1;
                                byte targetKind = -1;
                                if (attackers != null && attackers.length > 0) {
                                    // Takes the first attacker/target pair that fits. A selectable
                                    // target wins at once. Self is accepted as the target only
                                    // under the same slack and value rule used to choose the card.
                                    search:
                                    for (int i = 0; i < attackers.length; i++) {
                                        BattleUnit unit = attackers[i];
                                        BattleUnit[] targets = BattleAi.getHealTargets(unit, allUnits, null);
                                        if (targets != null && targets.length > 0) {
                                            for (int j = 0; j < targets.length; j++) {
                                                BattleUnit target = targets[j];
                                                if (isSelectable(target, false)) {
                                                    attackerKind = unit.kind;
                                                    targetKind = target.kind;
                                                    break search;
                                                }
                                                // This is checked after isSelectable, so an earlier
                                                // selectable target in the list wins over self.
                                                if (hasSlack && self.kind == target.kind &&
                                                    (cardValue > 0 || self.depth > 1)) {
                                                    attackerKind = unit.kind;
                                                    targetKind = target.kind;
                                                    break search;
                                                }
                                            }
                                        }
                                    }
                                }
                                // Both kinds stay -1 unless a pair was found, so a half-filled
                                // pair cannot be sent.
                                if (attackerKind >= 0 && targetKind >= 0) {
                                    ValueJump op = new ValueJump(self.kind);
                                    op.slot = chosen;
                                    op.from = attackerKind;
                                    op.to = targetKind;
                                    result = new SearchNode(252, op, 0);
                                } else {
                                    result = null;
                                }
                            } else {
                                result = null;
                            }
                            Helper.resetView(self, allUnits, this.context);
                        } else {
                            result = null;
                        }
                    }
                }
                if (result == null) {
                    if (this.context.mode == 3) {
                        result = null;
                        // With script opcode 36, the first tier-1 slot card from the end decides.
                        // A compare hit or a non-zero weapon typeId gives opcode 149, otherwise a
                        // store with opcode 21. Every tier-1 card is cast to Weapon.
                        if (self.script.opcode == 36) {
                            boolean compareVal = self.slotF != null && self.slotF.opcode == 0;
                            for (k = this.slots.length - 1; k >= 0; k--) {
                                int cardId = this.slots[k];
                                if (cardId >= 0) {
                                    Card card = CardData.CARDS[cardId];
                                    if (card.tier == 1) {
                                        if (compareVal) {
                                            SpecialOp1 op = new SpecialOp1(self.kind, cardId, (byte) 2);
                                            result = new SearchNode(149, op, 0);
                                            break;
                                        }
                                        if (((Weapon) card).typeId != 0) {
                                            SpecialOp1 op = new SpecialOp1(self.kind, cardId, (byte) 2);
                                            result = new SearchNode(149, op, 0);
                                            break;
                                        }
                                        StoreOp op = new StoreOp(self.kind, cardId);
                                        result = new SearchNode(21, op, 0);
                                        break;
                                    }
                                }
                            }
                        } else {
                            // These flags are set for the search below and are never cleared in
                            // this method.
                            this.overflow = true;
                            this.aggressive2 = true;
                            this.bestMove = new SearchNode(-1, null, 0);
                            BattleUnit other = allUnits[this.context.defaultSlot];
                            SearchNode sn = new SearchNode(-1, null, 0);
                            sn.limit = self.linkSet.size;
                            sn.total = other.linkSet.size;
                            this.searchCandidates(self, other, allUnits, sn);
                            // This always equals bestMove.cost, because the only case the guard
                            // changes is when cost is already MIN_VALUE. It is the score with no
                            // card; a card has to beat it strictly, so with a baseline of 12 a
                            // card needs 13 or more.
                            int maxScore = Integer.MIN_VALUE < this.bestMove.cost ? this.bestMove.cost : Integer.MIN_VALUE;
                            int bestCardId = -1;
                            int firstCardId = -1;
                            // Score every tier-1 card in the slots and keep the best one.
                            for (int i = this.slots.length - 1; i >= 0; i--) {
                                // A negative entry marks an empty slot and is skipped.
                                int cardId = this.slots[i];
                                if (cardId >= 0 && CardData.CARDS[cardId].tier == 1) {
                                    // The highest-index tier-1 card is kept as the fallback when
                                    // no card beats the baseline.
                                    if (firstCardId < 0) {
                                        firstCardId = cardId;
                                    }
                                    // bestMove is reset for every card, so each score comes from
                                    // that card's refineChain alone.
                                    this.bestMove = new SearchNode(-1, null, 0);
                                    SearchNode probe = new SearchNode(-1, null, 0);
                                    probe.limit = self.linkSet.size;
                                    probe.total = other.linkSet.size;
                                    refineChain(self, other, allUnits, cardId, i, probe);
                                    // The comparison is strict and the scan runs downward, so on a
                                    // tie the card at the higher slot index is kept.
                                    if (maxScore < this.bestMove.cost) {
                                        maxScore = this.bestMove.cost;
                                        bestCardId = cardId;
                                    }
                                }
                            }
                            // If no card improves on the baseline, the first tier-1 card is sent
                            // as SpecialOp1 mode 2. With no tier-1 card at all, result stays null.
                            if (bestCardId >= 0) {
                                StoreOp op = new StoreOp(self.kind, bestCardId);
                                result = new SearchNode(21, op, 0);
                            } else if (firstCardId >= 0) {
                                SpecialOp1 op = new SpecialOp1(self.kind, firstCardId, (byte) 2);
                                result = new SearchNode(149, op, 0);
                            }
                        }
                    } else {
                        result = this.tryMoveToSlot(self, allUnits, false, false);
                    }
                }
                // Sending a plan ends opcode 4; the candidate search below only runs when every
                // earlier pass gave null.
                if (result != null) {
                    sendMessage(result.opcode, result.packet);
                    break;
                }

                // bestMove starts empty and is shared by every candidates3 search, then handed to
                // chooseCandidatePlan.
                this.bestMove = new SearchNode(-1, null, 0);
                if (this.candidates3 != null && this.candidates3.length > 0) {
                    this.overflow = true;
                    for (int i = 0; i < this.candidates3.length; i++) {
                        BattleUnit unit = this.candidates3[i];
                        SearchNode sn = new SearchNode(-1, null, 0);
                        sn.limit = self.linkSet.size;
                        sn.total = unit.linkSet.size;
                        this.searchCandidates(self, unit, allUnits, sn);
                    }
                }
                // If chooseCandidatePlan declines, a fixed chain of builders runs and the first
                // non-null plan is sent. planInstruction is the last resort.
                if (!chooseCandidatePlan(self, allUnits, this.bestMove, null, true)) {
                    SearchNode r = buildMergeInsn(self, allUnits);
                    if (r == null) r = buildStoreInsn(self, allUnits);
                    if (r == null) r = this.planSingle(self);
                    if (r == null) r = buildIndexedStoreInsn(self, allUnits);
                    if (r == null) {
                        // Only the first matching flag in this order is tried, even if its builder
                        // returns null.
                        if (self.hasFlag(36)) { r = buildNewInsn(self); }
                        else if (self.hasFlag(15)) { r = tryNewTemp(self); }
                        else if (self.hasFlag(0)) { r = buildMoveInsn(self, allUnits, false); }
                        else if (self.hasFlag(46)) { r = buildSwapInsn(self, allUnits, false); }
                        else if (self.hasFlag(22)) { r = tryLoadSpill(self, allUnits, false); }
                        else if (self.hasFlag(49)) { r = buildRangeInsn(self, allUnits, false); }
                    }

                    if (r == null) {
                        // Only tier-0 cards of type 2 and tier-5 cards of types 6, 7, 8 and 12 are
                        // tried, scanning from the end. Tier-0 cards are cast to BaseCard.
                        for (int idx = self.linkSet.size - 1; idx >= 0; idx--) {
                            int cardId = self.linkSet.get(idx);
                            Card card = CardData.CARDS[cardId];
                            switch (card.tier) {
                                case 0:
                                    if (((BaseCard) card).type == 2) {
                                        r = tryLoadLocal(self, cardId);
                                    }
                                    break;
                                case 5:
                                    SmartExpressCard smart = (SmartExpressCard) card;
                                    switch (smart.type) {
                                        case 6: r = buildCopyInsn(self, allUnits, cardId); break;
                                        case 7: r = tryAlignedGroup(self, allUnits, cardId); break;
                                        case 8: r = findSortedMatch(self, allUnits, cardId); break;
                                        // The final argument is true here, where the first pass
                                        // used false for the same builder.
                                        case 12: r = tryRegisterPair(self, allUnits, cardId, (byte) 0, true); break;
                                        default: break;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            if (r != null) break;
                        }
                    }

                    if (r == null) {
                        if (self.hasFlag(38)) {
                            r = buildAssistInsn(self, allUnits);
                        } else if (self.hasFlag(17)) {
                            r = buildSelfInsn(self);
                        } else if (self.hasFlag(1)) {
                            // A locked unit produces no plan from this branch.
                            if (self.state.locked) {
                                r = null;
                            } else {
                                r = null;
                                // Plans against the first candidates3 unit that can be targeted;
                                // planFor may still return null.
                                if (BattleAi.canUse(self, 1, this.context.mode) && this.candidates3 != null && this.candidates3.length >= 0) {
                                    for (int i = 0; i < this.candidates3.length; i++) {
                                        BattleUnit unit = this.candidates3[i];
                                        if (Helper.canTarget(self, unit, allUnits)) {
                                            r = Message72Handler.planFor(this, unit.kind);
                                            break;
                                        }
                                    }
                                }
                            }
                        } else if (self.hasFlag(73)) {
                            r = buildFollowInsn(self, allUnits, false);
                        }
                    }

                    // Flag-23 units already tried these two builders with true in the first pass,
                    // so they are not retried here.
                    if (r == null && !self.hasFlag(23)) {
                        r = chooseCheapestOperand(self, false);
                        if (r == null) {
                            r = buildLocalAccessInsn(self, false);
                        }
                    }

                    if (r == null) {
                        r = tryPairedMove(self, allUnits, false);
                    }

                    if (r != null) {
                        sendMessage(r.opcode, r.packet);
                        break;
                    }
                    // Nothing is sent from here directly; planInstruction handles the case where
                    // every builder failed.
                    planInstruction(self, allUnits);
                }
                break;
            }
            case 5:
                this.finishStep(15);
                break;
            case 12:
                MovePlanner.plan(this, (InvokeOp) packet);
                break;
            case 17:
                Message17Handler.handle(this, (BranchPeephole) packet);
                break;
            case 21:
                Message21Handler.handle(this, (Message21Packet) packet);
                break;
            case 25:
                Message25Handler.handle(this, (Message25Packet) packet);
                break;
            case 30:
                Message30Handler.handle(this);
                break;
            case 33:
                StoreEmitter.emit(this);
                break;
            case 38:
                Message38Handler.handle(this, (Message38Packet) packet);
                break;
            case 46:
                Message46Handler.handle(this, (Message46Packet) packet);
                break;
            case 52:
                Message52Handler.handle(this, (Message52Packet) packet);
                break;
            case 55:
                Message55Handler.handle(this, (Message55Packet) packet);
                break;
            case 57:
                Message57Handler.handle(this, (Message57Packet) packet);
                break;
            case 62:
                Message62Handler.handle(this, (Message62Packet) packet);
                break;
            case 63:
                Message63Handler.handle(this, (Message63Packet) packet);
                break;
            case 72:
                Message72Handler.handle(this, (Message72Packet) packet);
                break;
            case 88: {
                this.sendByteMessage(112, (byte) GameUtils.randomInt(4));
                break;
            }
            case 89: {
                Message89Packet request = (Message89Packet) packet;
                Side target = this.blockState.owner.slots[request.slot];
                int index = GameUtils.randomInt(target.linkSet.size);
                this.sendByteMessage(114, (byte) target.linkSet.get(index));
                break;
            }
            case 92: {
                PriorityChooser.choose(this, (InvokeRewriter) packet);
                break;
            }
            case 102:
                Message102Handler.handle(this, (LoopOp) packet);
                break;
            case 105: {
                this.sendMessage(45, null);
                break;
            }
            case 106:
                Message106Handler.handle(this, (Message106Packet) packet);
                break;
            case 110: {
                TransferOp request = (TransferOp) packet;
                Side[] seats = this.context.slots;
                Side fromS = seats[request.fromSlot];
                Side toS = seats[request.toSlot];
                boolean accepted;
                // A transfer within the same kind only succeeds while depth is below scriptOffset
                // and the last action had opcode 3. The card carried is the unit's last card.
                if (fromS.kind == toS.kind) {
                    int card;
                    if (fromS.depth < fromS.scriptOffset && fromS.lastAction != null && fromS.lastAction.opcode == 3) {
                        card = fromS.lastCard;
                    } else {
                        card = -1;
                    }
                    if (card >= 0) {
                        request.card = card;
                        accepted = true;
                    } else {
                        accepted = false;
                    }
                } else {
                    // The threshold argument depends on the giver's ownerIndex: -1 for owner 0 and
                    // 0 for all others. Case 113 uses the same rule.
                    if (fromS.ownerIndex == 0) {
                        accepted = this.isAboveThreshold(-1, toS, true);
                    } else {
                        accepted = this.isAboveThreshold(0, toS, true);
                    }
                    if (accepted) {
                        int card = Helper.chooseCard(fromS, toS, seats, false);
                        if (card >= 0) {
                            request.card = card;
                            accepted = true;
                        } else {
                            accepted = false;
                        }
                    }
                }
                // On success, request goes back with its card filled in as opcode 50; any refusal
                // is answered with 51 and no payload.
                if (accepted) {
                    this.sendMessage(50, request);
                    break;
                }
                this.sendMessage(51, null);
                break;
            }
            case 113: {
                ValueOp vs = (ValueOp) packet;
                Side[] seats = this.blockState.owner.slots;
                Side fromS = seats[vs.fromSlot];
                Side toS = seats[vs.toSlot];
                if (fromS.ownerIndex == 0 ? this.isAboveThreshold(-1, toS, true) : this.isAboveThreshold(0, toS, true)) {
                    // Yes and no are answered with 121 and 122, both carrying this seat's kind.
                    this.sendByteMessage(121, this.blockState.kind);
                    break;
                }
                this.sendByteMessage(122, this.blockState.kind);
                break;
            }
            case 115: {
                DestinationChooser.choose(this, (ValueOp) packet);
                break;
            }
            case 118: {
                // randomInt(100) < 70 gates the offer; in every other case, and when no ally
                // qualifies, the reply is 30.
                if (GameUtils.randomInt(100) < 70) {
                    BattleUnit[] sorted = this.filterAndSort(0, BattleAi.getAlliesWithActions(this.blockState, this.context.slots), true);
                    if (sorted != null && sorted.length > 0) {
                        // At most two units are taken, from the head of the sorted list.
                        Side[] units = new Side[sorted.length <= 2 ? sorted.length : 2];
                        for (int i = 0; i < units.length; i++) units[i] = (Side) sorted[i];
                        // ids[] = unit kinds, cells[] = a random card of each unit.
                        NopRule rule = new NopRule(this.blockState.kind);
                        // ids and cells are parallel: entry i holds a unit's kind and a randomly
                        // picked card from that unit's links.
                        rule.ids = new byte[units.length];
                        for (int i = 0; i < rule.ids.length; i++) {
                            rule.ids[i] = units[i].kind;
                        }
                        rule.cells = new int[units.length];
                        for (int i = 0; i < rule.cells.length; i++) {
                            int ci = GameUtils.randomInt(units[i].linkSet.size);
                            rule.cells[i] = units[i].linkSet.get(ci);
                        }
                        sendMessage(29, rule);
                        break;
                    }
                    sendMessage(30, null);
                    break;
                }
                sendMessage(30, null);
                break;
            }
            case 123: {
                SequenceResolver.resolve(this);
                break;
            }
            case 134: {
                this.sendMessage(25, new IfMergeRef(this.blockState.kind));
                break;
            }
            case 136:
                Message136Handler.handle(this, (Message136Packet) packet);
                break;
            case 137: {
                // The action at position 1 of the owner's queue decides how to respond.
                int topAction = this.blockState.owner.actionQueue.get(1);
                switch (topAction) {
                    case 102: {
                        LoopOp op102 = (LoopOp) this.blockState.owner.actionQueue.getItem(1);
                        if (!this.isViable(this.blockState.owner.slots[op102.slot], true)) {
                            this.sendMessage(66, null);
                            // Returning here, and at the other returns below, keeps the trailing
                            // 65 from being sent after a 66. Each request gets exactly one of the
                            // two.
                            return;
                        }
                        break;
                    }
                    default: {
                        int category = 1;
                        byte pick;
                        // Opcode 15 takes the category and pick from the queued BranchPeephole;
                        // every other action uses category 1 and pick 1.
                        if (topAction == 15) {
                            BranchPeephole topOp = (BranchPeephole) this.context.actionQueue.getItem(1);
                            category = topOp.targetCount(this.context.slots);
                            pick = topOp.slot;
                        } else if (topAction == 29) {
                            category = 1;
                            pick = 1;
                        } else {
                            pick = 1;
                        }
                        // The matching-slot lookup is tried before tryRespond; either success
                        // answers with 66.
                        if (LookupEmitter.findMatchingSlot(this, category, pick)) {
                            this.sendMessage(66, null);
                            return;
                        }
                        if (Helper.tryRespond(this, this.context.slots, category, pick)) {
                            this.sendMessage(66, null);
                            return;
                        }
                        break;
                    }
                }
                // Reached only when no branch above answered 66.
                this.sendMessage(65, null);
                break;
            }
            case 139: {
                this.sendMessage(140, null);
                break;
            }
            case 140: {
                ReturnOp list = (ReturnOp) packet;
                int[] cards = list.front;
                int[] rest = list.back;
                int checked = 0;
                // Size of the incoming front. Later steps only move a card forward while placed is
                // below it, so the front never grows past this size.
                int origFrontLen = cards.length;
                BattleUnit cur = this.blockState;
                Side[] ally = this.context.slots;
                IntArrayList cleaned = new IntArrayList();
                boolean up;
                int placed;
                // Each filled judgement slot moves one matching card to the front of the list.
                if (cur.slotB != null && cur.slotBIndex >= 0) {
                    // Only cards that BattleAi.isCardSpecial rejects are collected, scanning from
                    // the back, so cleaned holds them in reverse order.
                    for (int i = cards.length - 1; i >= 0; i--) {
                        int cid = cards[i];
                        if (!BattleAi.isCardSpecial(cid, this.blockState)) {
                            cleaned.add(cid);
                            Log.v("zhugeliang", "\u95ea\u7535\u62c6\u9664");
                        }
                    }
                    if (cleaned.size > 1) {
                        int[] cs = cleaned.toArray();
                        // Ranking rounds 1 to 4 run in order, and round 5 runs only when all four
                        // give 0 at index 0. The card taken afterwards is always the last entry of
                        // cs.
                        if (MoveOrder.rankActions(this, cur, ally, cs, 1)[0] == 0 && MoveOrder.rankActions(this, cur, ally, cs, 2)[0] == 0
                                && MoveOrder.rankActions(this, cur, ally, cs, 3)[0] == 0 && MoveOrder.rankActions(this, cur, ally, cs, 4)[0] == 0) {
                            MoveOrder.rankActions(this, cur, ally, cs, 5);
                        }
                        // The chosen card is swapped into the front position and not removed, so
                        // cards keeps its length and contents.
                        int tgt = MoveOrder.indexOf(cards, cs[cs.length - 1]);
                        if (tgt != -1) {
                            int swap = cards[0];
                            cards[0] = cards[tgt];
                            cards[tgt] = swap;
                            placed = 1;
                            up = true;
                        } else {
                            placed = 0;
                            up = false;
                        }
                    } else if (cleaned.size != 1) {
                        placed = 0;
                        up = false;
                    } else {
                        int tgt = MoveOrder.indexOf(cards, cleaned.get(0));
                        if (tgt != -1) {
                            int swap = cards[0];
                            cards[0] = cards[tgt];
                            cards[tgt] = swap;
                            placed = 1;
                            up = true;
                        } else {
                            placed = 0;
                            up = false;
                        }
                    }
                    // checked counts the judgement slots looked at so far. It also marks where the
                    // unplaced cards start, which the later scans use as their lower bound.
                    checked = 1;
                } else {
                    placed = 0;
                    // Without slot B nothing is placed, but the A and G steps still run.
                    up = true;
                }
                if (!up) {
                    list.front = null;
                    list.back = cards;
                } else {
                    boolean upSecond = false;
                    if (cur.slotA != null && cur.slotAIndex >= 0) {
                        cleaned.clear();
                        // The scan stops at checked, so a card already swapped to the front is
                        // never picked again.
                        for (int i = cards.length - 1; i >= checked; i--) {
                            int cid = cards[i];
                            if (!BattleAi.isNotOfType(cid, this.blockState)) {
                                Log.v("zhugeliang", "\u4e50\u4e0d\u601d\u8700\u62c6\u9664");
                                cleaned.add(cid);
                            }
                        }
                        if (cleaned.size > 1) {
                            int[] cs = cleaned.toArray();
                            if (MoveOrder.rankActions(this, cur, ally, cs, 1)[0] == 0 && MoveOrder.rankActions(this, cur, ally, cs, 2)[0] == 0
                                    && MoveOrder.rankActions(this, cur, ally, cs, 3)[0] == 0 && MoveOrder.rankActions(this, cur, ally, cs, 4)[0] == 0) {
                                MoveOrder.rankActions(this, cur, ally, cs, 5);
                            }
                            int tgt = MoveOrder.indexOf(cards, cs[cs.length - 1]);
                            if (tgt != -1) {
                                int swap = cards[placed];
                                cards[placed] = cards[tgt];
                                cards[tgt] = swap;
                                placed++;
                                upSecond = true;
                            }
                        } else if (cleaned.size == 1) {
                            int tgt = MoveOrder.indexOf(cards, cleaned.get(0));
                            if (tgt != -1) {
                                int swap = cards[placed];
                                cards[placed] = cards[tgt];
                                cards[tgt] = swap;
                                placed++;
                                upSecond = true;
                            }
                        } else {
                            upSecond = false;
                        }
                        checked++;
                    } else {
                        upSecond = true;
                    }
                    if (!upSecond) {
                        // Slot A found nothing. If checked is 2, slot B placed cards[0], so that
                        // one card is kept as the head. If checked is 1, only slot A was looked at
                        // and nothing was placed.
                        if (checked != 1) {
                            IntArrayList shifted = new IntArrayList(cards.length);
                            for (int i = 1; i < cards.length; i++) shifted.add(cards[i]);
                            int[] head = {cards[0]};
                            int[] tail = shifted.toArray();
                            list.front = head;
                            list.back = tail;
                        } else {
                            list.front = null;
                            list.back = cards;
                        }
                    } else {
                        boolean upThird = false;
                        if (cur.slotG != null && cur.slotGIndex >= 0) {
                            cleaned.clear();
                            for (int i = cards.length - 1; i >= checked; i--) {
                                int cid = cards[i];
                                if (!BattleAi.isNotFlyer(cid, this.blockState)) cleaned.add(cid);
                            }
                            // Slot G only places a card while the front still has room; for
                            // example, with a front of 1 that already holds the slot B card, G
                            // places nothing.
                            if (cleaned.size > 1 && origFrontLen > placed) {
                                int[] cs = cleaned.toArray();
                                if (MoveOrder.rankActions(this, cur, ally, cs, 1)[0] == 0 && MoveOrder.rankActions(this, cur, ally, cs, 2)[0] == 0
                                        && MoveOrder.rankActions(this, cur, ally, cs, 3)[0] == 0 && MoveOrder.rankActions(this, cur, ally, cs, 4)[0] == 0) {
                                    MoveOrder.rankActions(this, cur, ally, cs, 5);
                                }
                                int tgt = MoveOrder.indexOf(cards, cs[cs.length - 1]);
                                if (tgt != -1) {
                                    int swap = cards[placed];
                                    cards[placed] = cards[tgt];
                                    cards[tgt] = swap;
                                    placed++;
                                    upThird = true;
                                }
                            } else if (cleaned.size == 1 && origFrontLen > placed) {
                                int tgt = MoveOrder.indexOf(cards, cleaned.get(0));
                                if (tgt != -1) {
                                    int swap = cards[placed];
                                    cards[placed] = cards[tgt];
                                    cards[tgt] = swap;
                                    placed++;
                                    upThird = true;
                                }
                            } else {
                                upThird = false;
                            }
                            checked++;
                        } else {
                            upThird = true;
                        }
                        if (upThird) {
                            IntArrayList head = new IntArrayList(cards.length);
                            IntArrayList tail = new IntArrayList(cards.length);
                            cleaned.clear();
                            // The cards after the judgement positions become the pool for the
                            // extra ranking rounds.
                            for (int i = checked; i < cards.length; i++) {
                                cleaned.add(cards[i]);
                            }
                            // Move up to two more ranked cards to the front, trying ranks 1 to 5.
                            rounds:
                            for (int round = 1; round <= 5; round++) {
                                if (cleaned.size > 0) {
                                    int[] cs = cleaned.toArray();
                                    int[] ranks = MoveOrder.rankActions(this, cur, ally, cs, round);
                                    for (int j = 0; j < ranks.length; j++) {
                                        // No more than two cards are added beyond the judgement
                                        // slots. The check runs before each placement, so the
                                        // third candidate ends all rounds.
                                        if (placed - checked >= 2) {
                                            break rounds;
                                        }
                                        // A zero rank ends the current round only; the next round
                                        // ranks the remaining pool again.
                                        if (ranks[j] == 0) {
                                            break;
                                        }
                                        int tgt = MoveOrder.indexOf(cards, cs[j]);
                                        if (tgt != -1) {
                                            int swap = cards[placed];
                                            cards[placed] = cards[tgt];
                                            cards[tgt] = swap;
                                            placed++;
                                            // A placed card leaves the pool so that later rounds
                                            // cannot move it a second time.
                                            cleaned.removeValue(cs[j]);
                                        }
                                    }
                                }
                            }
                            // If the front still has spare room, the list is split at placed.
                            // Otherwise every card goes to the front and the back is null.
                            if (origFrontLen > placed) {
                                for (int i = 0; i < cards.length; i++) {
                                    if (i < placed) {
                                        head.add(cards[i]);
                                    } else {
                                        tail.add(cards[i]);
                                    }
                                }
                                list.front = head.toArray();
                                list.back = tail.toArray();
                            } else {
                                list.front = cards;
                                list.back = null;
                            }
                        } else if (checked != 1) {
                            if (checked == 2) {
                                IntArrayList shifted = new IntArrayList(cards.length);
                                for (int i = 1; i < cards.length; i++) shifted.add(cards[i]);
                                int[] head = {cards[0]};
                                int[] tail = shifted.toArray();
                                list.front = head;
                                list.back = tail;
                            } else {
                                IntArrayList shifted = new IntArrayList(cards.length);
                                for (int i = 2; i < cards.length; i++) shifted.add(cards[i]);
                                int[] head = {cards[0], cards[1]};
                                int[] tail = shifted.toArray();
                                list.front = head;
                                list.back = tail;
                            }
                        } else {
                            list.front = null;
                            list.back = cards;
                        }
                    }
                }
                this.sendMessage(142, list);
                break;
            }
            case 146: {
                this.emitMoveCheck((MoveCheckOp) packet);
                break;
            }
            case 147: {
                SlotRecorder.record(this, (MoveCheckOp) packet);
                break;
            }
            case 163: {
                this.emitJump((ConditionalJump) packet);
                break;
            }
            case 164: {
                this.sendMessage(159, null);
                break;
            }
            case 165: {
                TwoRegOpEmitter.emit(this, (BlockEnter) packet);
                break;
            }
            case 169:
                Message169Handler.handle(this, (Message169Packet) packet);
                break;
            case 170:
                StatusChecker.check(this, (CompareJump2) packet);
                break;
            case 178: {
                this.create((BlockExit) packet);
                break;
            }
            case 179: {
                ShiftOp shiftPkt = (ShiftOp) packet;
                boolean found = false;
                BattleUnit[] attackers = this.filterAndSort(49, BattleAi.getActiveUnits(this.blockState.kind, this.context.slots), true);
                if (attackers != null && attackers.length > 0) {
                    for (int i = 0; i < attackers.length; i++) {
                        BattleUnit target = attackers[i];
                        // Skips units carrying flag 60, and units that are marked when this seat
                        // is marked too.
                        if (!target.hasFlag(60) && (!target.isMarked || !this.blockState.isMarked)) {
                            shiftPkt.target = target.kind;
                            found = true;
                            break;
                        }
                    }
                }
                if (!found) {
                    this.sendMessage(182, null);
                    break;
                }
                this.sendMessage(181, shiftPkt);
                break;
            }
            case 185:
                this.emitTypeCheck((BranchHandler) packet);
                break;
            case 188:
                Message188Handler.handle(this, (Message188Packet) packet);
                break;
            case 191:
                Message188Handler.handleFollowUp(this, (Message188Packet) packet);
                break;
            case 194: {
                RegisterStore tail = (RegisterStore) packet;
                boolean found = false;
                BattleUnit[] attackers = BattleAi.getActiveUnits(this.blockState.kind, this.context.slots);
                if (attackers != null && attackers.length > 0) {
                    byte target = -1;
                    BattleUnit[] flagged = this.filterAndSort(49, attackers, true);
                    if (flagged != null && flagged.length > 0) {
                        for (int i = 0; i < flagged.length; i++) {
                            BattleUnit t = flagged[i];
                            int size = t.linkSet.size;
                            // First stage: a flagged unit with between 1 and count - 1 links, in
                            // mode 2. With count 3, sizes 1 and 2 qualify.
                            if (size > 0 && size <= tail.count - 1) {
                                target = t.kind;
                                tail.slot = target;
                                tail.mode = 2;
                                break;
                            }
                        }
                    }
                    if (target < 0) {
                        boolean allowed = true;
                        // The second stage only runs when this rule allows it, and the rule
                        // depends on the seat's ownerIndex. An index outside 0..3 leaves it
                        // allowed.
                        switch (this.blockState.ownerIndex) {
                            case 0:
                                allowed = this.anyScoreAbove(49);
                                break;
                            case 1:
                                allowed = this.context.annotator.count > 0;
                                break;
                            case 2:
                                allowed = true;
                                break;
                            case 3:
                                allowed = this.context.annotator.count > 0;
                                break;
                            default:
                                break;
                        }
                        if (allowed) {
                            BattleUnit[] others = this.filterAndSort(-49, attackers, false);
                            if (others != null && others.length > 0) {
                                for (int i = 0; i < others.length; i++) {
                                    BattleUnit t = others[i];
                                    // Second stage: the first other unit with any effect, in mode
                                    // 1.
                                    if (t.countEffects(true) > 0) {
                                        target = t.kind;
                                        tail.slot = target;
                                        tail.mode = 1;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    // Third stage: only when count > 1, the first flagged unit with any effect, in
                    // mode 2.
                    if (target < 0 && tail.count > 1 && flagged != null && flagged.length > 0) {
                        for (int i = 0; i < flagged.length; i++) {
                            BattleUnit t = flagged[i];
                            if (t.countEffects(true) > 0) {
                                target = t.kind;
                                tail.slot = target;
                                tail.mode = 2;
                                break;
                            }
                        }
                    }
                    found = target >= 0;
                }
                if (found) {
                    this.sendMessage(196, tail);
                    break;
                }
                this.sendMessage(197, null);
                break;
            }
            case 196:
                Message196Handler.handle(this, (RegisterStore) packet);
                break;
            case 202:
                Message202Handler.handle(this, (Message202Packet) packet);
                break;
            case 213:
                Message213Handler.handle(this);
                break;
            case 216:
                this.emitFieldCheck((OpcodeDispatch) packet);
                break;
            case 219: {
                SelectOp tail = (SelectOp) packet;
                boolean found = false;
                BattleUnit[] attackers = BattleAi.getActiveUnits(this.blockState.kind, this.context.slots);
                if (attackers != null && attackers.length > 0) {
                    byte target = -1;
                    BattleUnit[] others = this.filterAndSort(-49, attackers, false);
                    if (others != null && others.length > 0) {
                        for (int i = 0; i < others.length; i++) {
                            BattleUnit t = others[i];
                            // Others with a visible pop window come first.
                            if (t.state.popWindowVisible) {
                                target = t.kind;
                                break;
                            }
                        }
                    }
                    // With a limit of at most 2, a flagged unit without a visible window is the
                    // next choice.
                    if (target < 0 && tail.limit <= 2) {
                        BattleUnit[] flagged = this.filterAndSort(49, attackers, true);
                        if (flagged != null && flagged.length > 0) {
                            for (int i = 0; i < flagged.length; i++) {
                                BattleUnit t = flagged[i];
                                if (!t.state.popWindowVisible) {
                                    target = t.kind;
                                    break;
                                }
                            }
                        }
                    }
                    if (target < 0 && tail.limit >= 3 && others != null && others.length > 0) {
                        for (int i = 0; i < others.length; i++) {
                            BattleUnit t = others[i];
                            // With a limit of 3 or more, an other unit qualifies when depth plus
                            // links is at most 3, for example depth 1 with 2 links. Failing that,
                            // randomInt(100) < 50 picks the first other unit.
                            int cost = t.depth + t.linkSet.size;
                            if (cost <= 3) {
                                target = t.kind;
                                break;
                            }
                        }
                        if (target < 0 && GameUtils.randomInt(100) < 50) {
                            target = others[0].kind;
                        }
                    }
                    if (target >= 0) {
                        tail.target = target;
                        found = true;
                    }
                }
                if (found) {
                    this.sendMessage(218, tail);
                    break;
                }
                // A failed search answers with 219, the request's own opcode, and no payload.
                this.sendMessage(219, null);
                break;
            }
            case 224:
                this.emitReturnBranch((ReturnBranch) packet);
                break;
            case 226:
                this.emitIncrement((IncRule) packet);
                break;
            case 230:
                this.emitConditional();
                break;
            case 232:
                this.emitUpdate((UpdateOp) packet);
                break;
            case 237:
                Message237Handler.handle(this, (Message237Packet) packet);
                break;
            case 240:
                Message237Handler.handleFollowUp(this, (Message237Packet) packet);
                break;
            case 248:
                Message248Handler.handle(this, (Message248Packet) packet);
                break;
            case 251:
                Message251Handler.handle(this, (Message251Packet) packet);
                break;
            case 256:
                Message256Handler.handle(this, (Message256Packet) packet);
                break;
            case 257:
                Message256Handler.handleFollowUp(this, (Message256Packet) packet);
                break;
            case 259:
                Message259Handler.handle(this);
                break;
            case 261:
                Message261Handler.handle(this, (Message261Packet) packet);
                break;
            case 264:
                Message264Handler.handle(this, (Message264Packet) packet);
                break;
            case 266:
                Message266Handler.handle(this, (Message266Packet) packet);
                break;
            default:
                break;
        }
    }
}
