/*
 * Represents one seat in a room owned by a MethodRewriter and answers for it when it has no
 * script. setState stores a pending opcode and packet, and once aiDelayTime has passed, onTick
 * either forwards the opcode to selector or sends a random choice through owner.visitInstruction.
 * The seat is registered with TickThread only while setActive has made it alive. It also keeps
 * card indices in linkSet and in seven slots, A to G; emptying linkSet or releasing slot C, D, E
 * or F can send a notice to the owner. reset returns the per-match fields to their empty values.
 */
package app.game.room;

import app.slots.BattleUnit;
import app.slots.BattleUnitState;
import app.codegen.InstructionSelector;
import app.frame.Packet;
import vm.ops.JumpState;
import app.game.GameState;
import app.net.card.CardInfo;
import app.util.GameUtils;
import app.util.IntArrayList;
import app.util.TickListener;
import app.util.TickThread;

public final class Side extends BattleUnit implements TickListener {
    /**
     * A value of 0 means nothing is pending, and onTick does nothing until a nonzero opcode is
     * set.
     */
    protected int pendingOpcode;
    protected Packet pendingPacket;
    /**
     * This is the time the pending state was set, and onTick waits aiDelayTime from here.
     */
    protected long stateSetTime;
    protected boolean hasPending;
    public InstructionSelector selector;
    public MethodRewriter owner;
    /** Set once the seat confirmed the start of the match (state 175). */
    public boolean acknowledged;

    public Side(MethodRewriter owner, CardInfo cardInfo, byte kind) {
        this.owner = owner;
        this.node = cardInfo;
        this.kind = kind;
        // isAlive starts false, so the seat is not registered for ticks until setActive(true).
        this.linkSet = new IntArrayList(50);
        this.state = new BattleUnitState();
        this.isFlying = false;
        this.isLocked = false;
        this.isInvisible = false;
        this.isDisabled = false;
        this.isAlive = false;
    }

    /**
     * When z is false and flag 45 matches, a count of 1 becomes 0 if b is 1, and a count above 1
     * grows by one. A positive result is subtracted from depth and returned. For i = 3 depth drops
     * by 4, while for i = 1 and b = 1 depth is unchanged.
     */
    public final int consumeCount(int i, byte b, boolean z) {
        if (!z && hasFlagMatching(45, false)) {
            if (i <= 1) {
                if (b == 1) {
                    i = 0;
                }
            } else {
                i++;
            }
        }
        if (i > 0) {
            this.depth -= i;
        }
        return i;
    }

    public final synchronized void setState(int i, Packet packet) {
        setStateWithSync(i, packet, true);
    }

    /**
     * z decides whether the owner's turn timer for this seat restarts.
     */
    public final synchronized void setStateWithSync(int i, Packet packet, boolean z) {
        if (z) {
            this.owner.startTurnTimer((int) this.kind);
        }
        // While the game is paused, the time keeps its earlier value, so the delay is counted from
        // the state set before the pause.
        if (!GameState.paused) {
            this.stateSetTime = System.currentTimeMillis();
        }
        this.hasPending = true;
        this.pendingOpcode = i;
        this.pendingPacket = packet;
    }

    @Override
    public final synchronized void onTick(long j) {
        if (j - this.stateSetTime < GameState.settings.aiDelayTime) {
            return;
        }
        if (this.pendingOpcode == 0) {
            return;
        }
        // With a script, the opcode goes to selector, and the pending state is left in place on
        // this path.
        if (this.script != null) {
            this.selector.dispatchOpcode(this.pendingOpcode, this.pendingPacket);
            return;
        }
        // Without a script, the pending packet must be a JumpState, or the cast throws
        // ClassCastException.
        JumpState jumpState = (JumpState) this.pendingPacket;
        clearPending();
        if (this.script != null) {
            return;
        }
        // no script: answer with a random choice from the pending jump table
        if (this.ownerIndex != 0) {
            // A seat with a nonzero ownerIndex looks up its kind in secondary and picks from the
            // matching table row, and if its kind is absent nothing is sent. For kind 2, secondary
            // 0, 2 and table[1] = 5, 9, it sends either 2, 5 or 2, 9.
            for (int i = 0; i < jumpState.secondary.length; i++) {
                if (this.kind == jumpState.secondary[i]) {
                    int randomInt = GameUtils.randomInt(jumpState.table[i].length);
                    byte[] row = jumpState.table[i];
                    byte b = row[randomInt];
                    // The reply carries this seat's kind and the chosen byte at the packet offset,
                    // and it is routed by the kind as a string.
                    app.net.Packet packet = new app.net.Packet(10, this.owner.baseOffset, 5);
                    packet.data[packet.offset] = this.kind;
                    packet.data[packet.offset + 1] = b;
                    this.owner.visitInstruction(new StringBuilder(String.valueOf(this.kind)).toString(), packet);
                    return;
                }
            }
            return;
        }
        // A seat with ownerIndex 0 picks from primary instead.
        int randomInt2 = GameUtils.randomInt(jumpState.primary.length);
        byte[] choices = jumpState.primary;
        byte b2 = choices[randomInt2];
        app.net.Packet packet2 = new app.net.Packet(10, this.owner.baseOffset, 5);
        packet2.data[packet2.offset] = this.kind;
        packet2.data[packet2.offset + 1] = b2;
        this.owner.visitInstruction(new StringBuilder(String.valueOf(this.kind)).toString(), packet2);
    }

    @Override
    public final void applyIndices(int[] indices) {
        if (indices == null) {
            return;
        }
        for (int i = 0; i < indices.length; i++) {
            // Indices outside the cards array are ignored.
            if (indices[i] >= 0 && indices[i] < GameState.cards.length) {
                this.linkSet.add(indices[i]);
            }
        }
    }

    public final void setActive(boolean z) {
        // Registration changes only on a real switch, so repeated calls do not register the seat
        // twice.
        if (this.isAlive != z) {
            this.isAlive = z;
            if (this.isAlive) {
                TickThread.addListener(this, false);
            } else {
                TickThread.unregister(this);
            }
        }
    }

    public final void removeFlags(int[] indices) {
        if (indices == null) {
            return;
        }
        // i keeps the size before removal. The flag 5 notice needs the set to have held entries,
        // but the flag 21 notice is sent whenever the set ends empty, even if it was already
        // empty.
        int i = this.linkSet.size;
        for (int i2 = 0; i2 < indices.length; i2++) {
            if (indices[i2] >= 0) {
                this.linkSet.remove(indices[i2]);
            }
        }
        if (this.linkSet.size <= 0) {
            if (hasFlagMatching(21, false)) {
                this.owner.sendRecruit(this.kind);
            } else if (hasFlagMatching(5, false) && i > 0) {
                this.owner.sendSubmitChoice(this.kind);
            }
        }
    }

    public final boolean allFlagged(int[] indices) {
        if (indices == null) {
            return true;
        }
        boolean z = true;
        for (int i = 0; i < indices.length; i++) {
            // There is no early exit: every index is released even after one fails, and the result
            // is true only if all releases succeed.
            if (releaseItem(indices[i]) && z) {
                z = true;
            } else {
                z = false;
            }
        }
        return z;
    }

    /**
     * A null slot with index -1 is the empty state that takeFlags and releaseItem test. isAlive is
     * left as it is, so TickThread registration is kept.
     */
    public final void reset() {
        this.ownerIndex = -1;
        this.depth = -1;
        this.isInvisible = false;
        this.isDisabled = false;
        this.script = null;
        this.linkSet.clear();
        this.state.resetState(true, true, true);
        this.isMarked = false;
        this.slotC = null;
        this.slotCIndex = -1;
        this.slotD = null;
        this.slotDIndex = -1;
        this.slotE = null;
        this.slotEIndex = -1;
        this.slotF = null;
        this.slotFIndex = -1;
        this.slotA = null;
        this.slotAIndex = -1;
        this.slotG = null;
        this.slotGIndex = -1;
        this.slotB = null;
        this.slotBIndex = -1;
        this.initiative = 0;
        this.moveCost = 0;
        this.pathIndices = null;
        this.rangeValue = 0;
        // The start of the match is confirmed again for each match (state 175).
        this.acknowledged = false;
        this.turnCount = 0;
        this.actionCount = 0;
        // The lucky signs won in the last match (BattleAi.assignPriorities) are not won again.
        this.priority = 0;
        this.weight = 0;
        this.pendingOpcode = 0;
        this.pendingPacket = null;
        this.hasPending = false;
        this.cooldown = 0;
        this.isStale = false;
        this.groupId = 0;
        this.rank = 0;
        this.selector = null;
    }

    @Override
    public final void onIndexChanged(int i) {
        if (i >= 0 && i < GameState.cards.length) {
            this.linkSet.add(i);
        }
    }

    public final int[] takeFlags() {
        // Collects the indices of filled slots in the order A, B, G, C, D, E, F, then every
        // linkSet entry, and empties them all; slot A at 4 with linkSet 7, 9 gives 4, 7, 9. Unlike
        // releaseItem, it sends no owner notices.
        IntArrayList intArrayList = new IntArrayList();
        if (this.slotA != null) {
            intArrayList.add(this.slotAIndex);
            this.slotA = null;
            this.slotAIndex = -1;
        }
        if (this.slotB != null) {
            intArrayList.add(this.slotBIndex);
            this.slotB = null;
            this.slotBIndex = -1;
        }
        if (this.slotG != null) {
            intArrayList.add(this.slotGIndex);
            this.slotG = null;
            this.slotGIndex = -1;
        }
        if (this.slotC != null) {
            intArrayList.add(this.slotCIndex);
            this.slotC = null;
            this.slotCIndex = -1;
        }
        if (this.slotD != null) {
            intArrayList.add(this.slotDIndex);
            this.slotD = null;
            this.slotDIndex = -1;
        }
        if (this.slotE != null) {
            intArrayList.add(this.slotEIndex);
            this.slotE = null;
            this.slotEIndex = -1;
        }
        if (this.slotF != null) {
            intArrayList.add(this.slotFIndex);
            this.slotF = null;
            this.slotFIndex = -1;
        }
        for (int i = 0; i < this.linkSet.size; i++) {
            intArrayList.add(this.linkSet.get(i));
        }
        this.linkSet.clear();
        return intArrayList.toArray();
    }

    public final void advance(int i) {
        // depth rises by i but stops at scriptOffset, so with scriptOffset 10 and depth 8,
        // advance(100) adds 2. A depth already above scriptOffset is brought down to it.
        int i2 = this.scriptOffset - this.depth;
        if (i2 >= i) {
            i2 = i;
        }
        this.depth += i2;
    }

    @Override
    public final boolean shouldTick() {
        return this.hasPending && this.isAlive;
    }

    /**
     * Shares the lock with setState and onTick, so a tick never reads a state that is half set or
     * half cleared.
     */
    public final synchronized void clearPending() {
        this.hasPending = false;
        this.pendingOpcode = 0;
        this.pendingPacket = null;
    }

    public final boolean removeFlag(int i) {
        boolean z;
        // A negative index, or one not in linkSet, returns false with no notice. A removal that
        // empties the set sends the recruit notice under flag 21, or otherwise the submit notice
        // under flag 5.
        if (i < 0 || this.linkSet.remove(i) < 0) {
            z = false;
        } else {
            z = true;
            if (this.linkSet.size <= 0) {
                if (hasFlagMatching(21, false)) {
                    this.owner.sendRecruit(this.kind);
                } else if (hasFlagMatching(5, false)) {
                    this.owner.sendSubmitChoice(this.kind);
                }
            }
        }
        return z;
    }

    public final boolean releaseItem(int i) {
        boolean z = false;
        // Only the first slot holding i is cleared, checked in the order A, B, G, C, D, E, F.
        // Clearing C, D, E or F also calls sendAssignRole, and if no slot holds i, it is removed
        // from linkSet instead.
        if (i >= 0) {
            if (this.slotA != null && this.slotAIndex == i) {
                this.slotA = null;
                this.slotAIndex = -1;
                z = true;
            } else if (this.slotB != null && this.slotBIndex == i) {
                this.slotB = null;
                this.slotBIndex = -1;
                z = true;
            } else if (this.slotG != null && this.slotGIndex == i) {
                this.slotG = null;
                this.slotGIndex = -1;
                z = true;
            } else if (this.slotC != null && this.slotCIndex == i) {
                this.slotC = null;
                this.slotCIndex = -1;
                this.owner.sendAssignRole(this.kind);
                z = true;
            } else if (this.slotD != null && this.slotDIndex == i) {
                this.slotD = null;
                this.slotDIndex = -1;
                this.owner.sendAssignRole(this.kind);
                z = true;
            } else if (this.slotE != null && this.slotEIndex == i) {
                // Slot E with shieldType 3, on a seat that is not disabled and below scriptOffset,
                // first raises depth. In mode 2 it adds 100, which advance caps so depth reaches
                // scriptOffset; otherwise it adds 1.
                if (!this.isDisabled && this.slotE.shieldType == 3 && this.depth < this.scriptOffset) {
                    if (this.owner.mode == 2) {
                        advance(100);
                    } else {
                        advance(1);
                    }
                }
                this.slotE = null;
                this.slotEIndex = -1;
                this.owner.sendAssignRole(this.kind);
                z = true;
            } else if (this.slotF != null && this.slotFIndex == i) {
                this.slotF = null;
                this.slotFIndex = -1;
                this.owner.sendAssignRole(this.kind);
                z = true;
            } else {
                z = removeFlag(i);
            }
        }
        return z;
    }
}
