package app.game.room;

import app.battle.BattleActions;
import app.codegen.Conflicts;
import app.game.GameState;
import app.net.ByteArrayPacket;
import app.net.Packet;
import app.net.card.CardInfo;
import app.net.card.CardList;
import app.slots.BattleAi;
import app.slots.BattleUnit;
import app.slots.Options;
import app.slots.Settings;
import app.slots.SlotAllocator;
import app.state.StateStack;
import app.ui.BluetoothRoomScreen;
import app.util.GameUtils;
import app.util.TickListener;
import app.util.TickThread;
import app.vm.ops.ArrayOp;
import vm.ops.CallOp2;
import vm.ops.CallRule;
import vm.ops.DispatchOp;
import vm.ops.FusedJump;
import vm.ops.IncrementOp;
import vm.ops.JumpState;
import vm.ops.LoadDispatch;
import vm.ops.ReturnCall;
import vm.ops.ReturnOp3;
import vm.ops.ShortOp;
import vm.ops.StackOp;
import vm.ops.StoreJump2;
import vm.ops.SwitchJump;

import com.rentenix.bluetooth.BluetoothListener;
import com.rentenix.bluetooth.ConnectorCallback;
import com.rentenix.manager.Container;
import com.rentenix.manager.GameView;

public final class MethodRewriter implements BluetoothListener, ConnectorCallback, TickListener {
    private boolean active2;

    public int computerCount = 0;

    public final Base clock = new Base();
    public final SlotAllocator bitReader = new SlotAllocator();
    public final StateStack actionQueue = new StateStack();
    public final boolean[] seatFlags = new boolean[6];
    public final boolean[] active = new boolean[8];
    public final CardList computers = new CardList();
    public final Conflicts annotator = new Conflicts(this);
    public Options liveness = new Options();
    private long deadline;
    public MessageThread frameSink;
    public byte baseOffset;
    public byte defaultSlot;
    public Side currentSlot;
    public byte[] outBuffer;
    public Side[] slots;
    public int activeCount;
    public int pendingCount;
    private int boundRoomId;
    public Settings clock2;
    public int depth;
    public int mode;
    public boolean finished;

    /**
     * Synchronized, so packets from different peers are handled one at a time. Any throwable is
     * printed and swallowed, so a bad packet does not stop later ones.
     */
    public final synchronized void dispatchPacket(String source, ByteArrayPacket packet) {
        try {
            switch (packet.type) {
                case 1:
                    this.writeFrames(packet);
                    return;
                case 8:
                    this.cancelPending(packet);
                    return;
                case 10: {
                    byte targetKey = packet.data[0];
                    byte flag = packet.data[1];
                    var card = this.computers.findByKey(targetKey);
                    // activeCount moves only when visibility actually flips, so a repeated flag
                    // never counts twice. Flag values other than 0 and 1 change nothing but are
                    // still rebroadcast.
                    if (flag == 0) {
                        if (card.visible) {
                            card.visible = false;
                            this.activeCount--;
                        }
                    } else if (flag == 1) {
                        if (!card.visible) {
                            card.visible = true;
                            this.activeCount++;
                        }
                    }
                    MessageThread.broadcastMessage(packet);
                    return;
                }
                case 13: {
                    int count = this.computers.cards.size();
                    byte[] idxArr = new byte[count];
                    Side[] sides = new Side[count];
                    for (int i = 0; i < count; ++i) {
                        idxArr[i] = (byte) i;
                        CardInfo c = this.computers.get(i);
                        Side s = new Side(this, c, (byte) i);
                        if (!c.active) {
                            s.setActive(true);
                        } else {
                            s.setActive(false);
                        }
                        sides[i] = s;
                    }
                    // Sorts sides by ascending card key with swaps in place, so the slot placement
                    // below depends only on key order, not on list order.
                    for (int i = 0; i < count - 1; ++i) {
                        Side min = sides[i];
                        for (int j = i + 1; j < count; ++j) {
                            Side cur = sides[j];
                            if (cur.card.key < min.card.key) {
                                sides[i] = cur;
                                sides[j] = min;
                                min = cur;
                            }
                        }
                    }
                    for (int i = 0; i < this.active.length; ++i)
                        this.active[i] = true;

                    if (packet.data[0] == 1)
                        GameUtils.shuffleBytes(idxArr);

                    this.slots = new Side[count];
                    this.outBuffer = new byte[count];
                    // Side k, the k-th smallest key, takes slot idxArr[k]. Unshuffled, keys 3,1,2
                    // land in slots 0,1,2 as keys 1,2,3; outBuffer maps slot to key, and each
                    // placed key clears active[key - 1], so keys run from 1 to 8.
                    for (int k = 0; k < count; ++k) {
                        byte si = idxArr[k];

                        var side = sides[k];
                        side.index = si;
                        this.slots[side.index] = side;
                        this.outBuffer[side.index] = side.card.key;
                        this.active[side.card.key - 1] = false;
                    }
                    MessageThread.broadcastMessage(new ByteArrayPacket((byte) 14, idxArr));
                    this.baseOffset = 0;
                    this.depth = 0;

                    this.finished = false;
                    this.active2 = false;
                    for (int i = 0; i < this.slots.length; ++i) {
                        Side side = this.slots[i];
                        if (!side.card.active) {
                            ++this.depth;
                        }
                        side.reset();
                    }
                    this.liveness.reset();
                    int seatCount = this.slots.length;
                    byte[] layout = null;
                    byte[] layoutData = null;
                    switch (this.mode) {
                        case 1: {
                            // Mode 1 uses the shared layout arrays directly and never shuffles
                            // them, so those arrays keep their order between rounds.
                            layout = switch (seatCount) {
                                case 2 -> GameState.seatLayout2b;
                                case 3 -> GameState.seatLayout3b;
                                default -> layout;
                            };
                            layoutData = layout;
                            break;
                        }
                        case 0: {
                            // Mode 0 builds a new layout for the seat count before shuffling, so
                            // the shuffle never reorders the shared GameState arrays.
                            layout = switch (seatCount) {
                                case 2 -> GameState.seatLayout2;
                                case 3 -> GameState.seatLayout3;
                                case 4 -> GameState.seatLayout4;
                                case 5 -> GameState.seatLayout5;
                                case 6 -> GameState.seatLayout6;
                                case 7 -> GameState.seatLayout7;
                                case 8 -> GameState.seatLayout8;
                                default -> layout;
                            };
                            layoutData = this.buildSeatLayout(layout, seatCount);
                            GameUtils.shuffleBytes(layoutData);
                            break;
                        }
                        case 2: {
                            int index = 0;
                            // Slot 0 takes role 0 and every other slot role 2, so in this mode
                            // slot 0 always becomes defaultSlot unless a fixed parent overrides
                            // it.
                            layoutData = new byte[this.slots.length];
                            layoutData[index] = 0;
                            for (int i = index + 1; i < this.slots.length; ++i)
                                layoutData[i] = 2;
                            break;
                        }
                        case 3: {
                            layout = this.buildSeatLayout(GameState.seatLayout4b, seatCount);
                            layoutData = layout;
                            GameUtils.shuffleBytes(layoutData);
                            break;
                        }
                    }
                    // Seats with a fixed role keep it; the others take the next role from the layout.
                    int offset = 0;
                    // Seats with a fixed parent do not consume a layout entry, so offset counts
                    // only unfixed seats. With parents {-1, 2, -1} and layout {0, 1}, the roles
                    // are 0, 2, 1. If several seats get role 0, the last one becomes defaultSlot;
                    // if none does, defaultSlot keeps its previous value.
                    for (int i = 0; i < this.slots.length; i++) {
                        Side c = this.slots[i];
                        int parent = c.card.parent;
                        if (parent >= 0) {
                            c.role = parent;
                        } else {
                            c.role = layoutData[offset];
                            offset++;
                        }
                        if (c.role == 0)
                            this.defaultSlot = (byte) i;
                    }
                    byte[] ovs = new byte[this.slots.length];
                    for (int i = 0; i < ovs.length; ++i) {
                        ovs[i] = (byte) this.slots[i].role;
                    }
                    MessageThread.broadcastData(new Packet(5, this.baseOffset, ovs));
                    this.clock.buildTable(this.seatFlags);
                    // The queue restarts from base state 7 each round, before any mode pushes its
                    // opening action.
                    this.actionQueue.clear();
                    this.actionQueue.pushState(7);
                    TickThread.register(this);
                    switch (this.mode) {
                        case 0: {
                            JumpState roundState = new JumpState();
                            roundState.clear();
                            byte[] rs = this.clock.buildHeader();
                            roundState.primary = rs;
                            this.actionQueue.pushStateCard(8, roundState);
                            Packet msg = new Packet(6, this.baseOffset, rs);
                            MessageThread.sendWithData(this, this.defaultSlot, msg);
                            var s = this.slots[this.defaultSlot];
                            // A remote default seat starts the round straight away from the
                            // header's first byte; a local seat instead receives state 8 with the
                            // round header.
                            if (s.remote) {
                                this.startRound(rs[0]);
                                break;
                            }
                            s.setState(8, roundState);
                            break;
                        }
                        case 2: {
                            var rank = GameState.ranking.entry.order;
                            int index = this.slots.length - 1;
                            // Ranking entries fill slots from the last one backwards, so rank[0]
                            // goes to slots.length - 1. Slot 0 is then always given the level's
                            // monster, even if the ranking already reached it. Depth starts at
                            // maxHp * 100, so maxHp 35 gives 3500.
                            for (int i = 0; i < rank.length; ++i) {
                                var s = this.slots[index - i];
                                s.script = GameState.tactics[rank[i]];
                                s.depth = s.scriptOffset = s.script.maxHp * 100;
                                s.groupId = 100;
                                s.rank = 1;
                            }
                            var monster = GameState.tactics[GameState.session.config.levelId];
                            var s = this.slots[0];
                            s.script = monster;
                            s.depth = s.scriptOffset = s.script.maxHp * 100;
                            s.groupId = 100;
                            s.rank = 1;
                            this.sendIntList(GameState.ranking.order);
                            break;
                        }
                        case 3:{
                            var sj = new JumpState();
                            sj.clear();
                            this.actionQueue.pushStateCard(8, sj);
                            this.startRound((byte) 36);
                            break;
                        }
                        case 1: {
                            byte[] bytes = this.clock.copyData();
                            ShortOp cardOp = new ShortOp(bytes);
                            this.actionQueue.pushStateCard(172, cardOp);
                            // Created once and reused, so later rounds re-init the same Settings.
                            if (this.clock2 == null)
                                this.clock2 = new Settings();
                            Settings settings = this.clock2;
                            settings.init(cardOp.count);
                            // Three 1s, three 2s and eight 0s are shuffled, then shifted right by
                            // one, so targets has 15 entries and targets[0] is always 0.
                            int[] t = new int[]{1, 2, 1, 2, 1, 2, 0, 0, 0, 0, 0, 0, 0, 0};
                            GameUtils.shuffleInts(t);
                            cardOp.targets = new int[t.length + 1];
                            System.arraycopy(t, 0, cardOp.targets, 1, t.length);
                            cardOp.targets[0] = 0;
                            t = new int[8];
                            for (int i = 0; i < t.length; ++i) {
                                t[i] = i;
                            }
                            GameUtils.shuffleInts(t);
                            cardOp.ids = t;
                            cardOp.weights = new int[]{3, 6, 4, 7, 5, };
                            t = new int[5];
                            // The -1 fill is fully overwritten, so priorities always holds a
                            // shuffle of 6, 2, 4, 7 and 0.
                            for (int i = 0; i < t.length; ++i) {
                                t[i] = -1;
                            }
                            t[0] = 6;
                            t[1] = 2;
                            t[2] = 4;
                            t[3] = 7;
                            t[4] = 0;
                            GameUtils.shuffleInts(t);
                            cardOp.priorities = t;
                            // Settings must be configured before the 168 broadcast so the local
                            // copy matches what peers receive.
                            settings.configure(cardOp.targets, cardOp.ids, cardOp.weights, cardOp.priorities);
                            MessageThread.broadcastData(new Packet(168, this.baseOffset, cardOp.toBytes()));
                            this.startTurnTimer((int) GameState.session.relations);
                            break;
                        }
                    }
                    return;
                }
                case 19: {
                    this.visitInstruction(source, new Packet(packet.data));
                    return;
                }
                case 22: {
                    CardInfo newCard = new CardInfo(true);
                    newCard.load(packet.data, 0);
                    // The card with the same key is replaced by the newly loaded one. The packet
                    // is rebroadcast whether or not a match was found.
                    for (int i = 0; i < this.computers.cards.size(); ++i) {
                        var card = this.computers.get(i);
                        if (newCard.key == card.key) {
                            if (i >= 0 && i < this.computers.cards.size()) {
                                this.computers.cards.set(i, newCard);
                            }
                            break;
                        }
                    }
                    MessageThread.broadcastMessage(packet);
                    break;
                }
                case 24: {
                    byte key2 = packet.data[0];
                    byte parent = packet.data[1];
                    // A parent byte of 255 means no fixed role and is stored as -1; 0 to 254 are
                    // kept as roles. The packet is rebroadcast only when the key matches a card.
                    int p = parent & 0xFF;
                    if (p >= 255) {
                        p = -1;
                    }
                    var compCard = this.computers.findByKey(key2);
                    if (compCard != null) {
                        compCard.parent = p;
                        MessageThread.broadcastMessage(packet);
                    }
                    break;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void onDisconnected(String peerName, String peerId) {
        GameView.getInstance().showMessage("和\""+peerName+"\"断开连接");
        // During a game, a local host keeps the departed peer's seat, switching it to active and
        // locked; a client cannot continue and returns to the top menu.
        if (GameState.running) {
            if (GameState.session.config.local) {
                for (int i = 0; i < this.slots.length; ++i) {
                    Side b = this.slots[i];
                    if (peerId.equals(b.card.address)) {
                        b.setActive(true);
                        b.locked = true;
                        break;
                    }
                }
            } else {
                GameState.mainMenu.reset();
                BattleActions.refreshPlayers(GameState.players, true);
                GameView.getInstance().popToLevel(0);
            }
        } else {
            if (GameState.session.config.local) {
                int i = 0;
                byte key = -1;
                while (i < this.computers.cards.size()) {
                    CardInfo compCard = this.computers.get(i);
                    if (peerId.equals(compCard.address)) {
                        key = compCard.key;
                        break;
                    }
                    ++i;
                }
                // Key stays -1 when no card belongs to the peer, and then nothing is cancelled;
                // otherwise the same path as a type 8 packet removes it.
                if (key >= 0)
                    this.cancelPending(new ByteArrayPacket((byte) 8, new byte[]{key}));
            } else {
                GameState.mainMenu.reset();
                BattleActions.refreshPlayers(GameState.players, true);
                GameView.getInstance().popToLevel(0);
            }
        }
    }

    /**
     * Ticks stop before slots are torn down. Slots are nulled at the end, so a second call skips
     * the per-slot work.
     */
    public final void shutdown(boolean c) {
        this.active2 = false;
        TickThread.unregister(this);
        if (c) {
            this.frameSink.stopThread();
            this.resetRoom(this.mode);
        }
        Side[] slots = this.slots;
        if (slots == null)
            return;
        for (int i = 0; i < slots.length; ++i) {
            Side slot = slots[i];
            slot.setActive(false);
            TickThread.unregister(slot);
        }

        this.slots = null;
    }

    public final void sendIntList(int[] arr) {
        this.currentSlot.applyIndices(arr);
        // Layout is one count byte followed by one byte per value, so values and counts above 255
        // keep only their low 8 bits. The current slot applies the indices before peers see them,
        // and the turn then advances.
        Packet msg = new Packet(13, this.baseOffset, arr.length + 4);
        msg.data[msg.offset++] = (byte) arr.length;
        for (int i = 0; i < arr.length; ++i)
            msg.data[msg.offset++] = (byte) arr[i];
        MessageThread.broadcastData(msg);
        this.handleTurnState();
    }

    @Override
    public final void onPackets(ByteArrayPacket[] arr) {
        for (int i = 0; i < arr.length; ++i) {
            String w = "room: " + arr[i].type;
        }
        // The host queues everything for its frame thread. A client delivers only packets that are
        // unaddressed, addressed to it, or arrive while its own id is still unknown.
        if (GameState.session.config.local) {
            this.frameSink.enqueueAllPending(arr);
        } else {
            for (int i = 0; i < arr.length; ++i) {
                ByteArrayPacket p = arr[i];
                byte localIdx = GameState.session.config.localId;
                if (arr[i].sender < 0 || arr[i].sender == localIdx || localIdx < 0)
                    GameState.session.receive(p);
            }
        }
    }

    public final void setSeatFlags(boolean[] arr) {
        // Null sets all six flags; otherwise only the first arr.length flags are overwritten and
        // the rest keep their values.
        if (arr == null) {
            for (int i = this.seatFlags.length - 1; i >= 0; --i)
                this.seatFlags[i] = true;
        } else {
            for (int i = arr.length - 1; i >= 0; --i)
                this.seatFlags[i] = arr[i];
        }
    }

    /**
     * Each send method pushes its action onto the queue first and then either emits it for a
     * remote seat or hands it to the local seat. The return value tells the caller whether
     * anything was queued.
     */
    public final boolean sendSwitchJump(byte p, byte targetIdx, byte d) {
        boolean slotC = false;
        if (this.slots[targetIdx].linkSet.size > 0) {
            slotC = true;
            SwitchJump jumpt = new SwitchJump(p, targetIdx, d);
            this.actionQueue.pushStateCard(264, jumpt);
            Side player = this.slots[p];
            if (player.remote) {
                this.emitWide();
            } else {
                player.setState(264, jumpt);
            }
        }
        return slotC;
    }

    /**
     * Runs the load immediately when targets exist. A false return lets callers fall back to their
     * own handling.
     */
    public final boolean sendLoadDispatch(byte p, byte targetIdx, byte l, int[] arr) {
        boolean slotC = false;
        byte[] slotBTargets = Base.findTargets(p, this.slots);
        if (slotBTargets != null) {
            LoadDispatch r = new LoadDispatch(p, targetIdx, l, arr, slotBTargets);
            this.actionQueue.pushStateCard(136, r);
            r.executeLoad(this);
            slotC = true;
        }
        return slotC;
    }

    public final boolean sendCallRule(byte p, byte targetIdx, int d, byte kind, byte extra, int[] arr) {
        Side source = this.slots[p];
        boolean slotC = source.hasFlagMatching(59, false) && source.linkSet.size > 0;
        if (slotC) {
            CallRule game = new CallRule(p, targetIdx, d, kind, extra, arr);
            this.actionQueue.pushStateCard(232, game);
            if (source.remote) {
                this.emitThrow();
            } else {
                source.setState(232, game);
            }
        }
        return slotC;
    }

    public final boolean sendFusedJump(byte p, byte targetIdx, int[] arr, byte mode, byte limit, byte flag) {
        boolean slotC = false;
        // A limit of zero or less leaves the target untouched. Otherwise isHidden is always
        // cleared, while isMarked is cleared only when the target was marked or hidden.
        if (limit > 0) {
            Side source = this.slots[targetIdx];
            if (source.isMarked || source.isHidden) {
                byte[] targets = BattleAi.getTeamIndices(targetIdx, this.slots);
                source.isMarked = false;
                if (targets != null) {
                    // The first team index becomes the primary target, and the whole list travels
                    // with the action.
                    FusedJump fuse = new FusedJump(p, targets[0], arr, (byte) targets.length, targets);
                    fuse.limit = limit;
                    fuse.mode = mode;
                    fuse.flag = flag;
                    this.actionQueue.pushStateCard(151, fuse);
                    fuse.tryFuse(this);
                    slotC = true;
                }
            }
            source.isHidden = false;
        }
        return slotC;
    }

    public final boolean sendStackOp(byte p, int targetIdx) {
        // Usable is capped at 5, so a targetIdx of 8 gives 5 and 3 gives 3. Nothing is queued
        // unless some unit is wounded.
        int usable = 5;
        usable = Math.min(usable, targetIdx);
        Side player = this.slots[p];
        boolean slotC = false;
        BattleUnit[] availableTargets = BattleAi.getWoundedUnits(this.slots);
        if (availableTargets != null && availableTargets.length > 0) {
            slotC = true;
            StackOp b = new StackOp(p, (byte) usable);
            this.actionQueue.pushStateCard(248, b);
            if (!player.remote) {
                player.setState(248, b);
            } else {
                this.emitCheckCast();
            }
        }
        return slotC;
    }

    public final boolean applyIndexFlags(Side player, int[] activeIndices) {
        BattleUnit slotB = BattleAi.findUnitWithFlag(76, this.slots);
        // With no unit holding flag 76, or when that unit is the player or the current slot, every
        // index is flagged and released at once and false is returned.
        if (slotB == null || slotB.index == player.index || slotB.index == this.currentSlot.index) {
            player.allFlagged(activeIndices);
            this.bitReader.cancelReleaseAll(activeIndices);
            return false;
        }
        boolean changed = false;
        for (int i = 0; i < activeIndices.length; ++i) {
            int idx = activeIndices[i];
            // Each index goes to the flag-76 unit only if the matching slot on that unit is still
            // empty; otherwise its pending release is cancelled.
            if (player.isFlaggedAt(idx) && slotB.slotD == null) {
                slotB.onIndexChanged(idx);
                changed = true;
            } else if (player.isSelectedAt(idx) && slotB.slotC == null) {
                slotB.onIndexChanged(idx);
                changed = true;
            } else {
                this.bitReader.cancelRelease(idx);
            }
        }
        player.allFlagged(activeIndices);
        return changed;
    }

    @Override
    public final void onDiscoveryFinished() {
        Container screen = GameView.getInstance().getCurrentScreen();
        if (screen != null && screen instanceof BluetoothRoomScreen)
            ((BluetoothRoomScreen) screen).showNoDeviceError();
    }

    public final void sendReturnOp(byte p) {
        Side player = this.slots[p];
        // The delta comes from how far depth has moved from scriptOffset, scaled per mode.
        int d = Base.computeDelta(player.depth - player.scriptOffset, this.mode);
        ReturnOp3 msg = new ReturnOp3(p, d);
        this.actionQueue.pushStateCard(219, msg);
        if (player.remote) {
            Packet pk = new Packet(219, this.baseOffset, 3);
            // For a remote seat, the action just pushed is popped back off the queue and emitted
            // in a 3-byte packet, instead of being set on the seat.
            ReturnOp3 bb = (ReturnOp3) this.actionQueue.popToState(219);
            bb.dispatchOrEmit(this, pk, false);
        } else {
            player.setState(219, msg);
        }
    }

    public final void sendDispatchOp(byte p, byte value) {
        DispatchOp msg = new DispatchOp(p, value);
        this.actionQueue.pushStateCard(110, msg);
        Side player = this.slots[p];
        if (player.remote) {
            this.emitNewArray();
        } else {
            player.setState(110, msg);
        }
    }

    public final void sendCallOp(Side p) {
        CallOp2 msg = new CallOp2(p.index);
        this.actionQueue.pushStateCard(179, msg);
        if (p.remote) {
            this.emitNopPadding();
        } else {
            p.setState(179, msg);
        }
    }

    @Override
    public final void onError(String errorMessage) {
        String t = "errorMessage " + errorMessage;
    }

    public final void processCurrentSlot(boolean slotA) {
        // Guarantees state 2 is on top before choosing an action, discarding anything above state
        // 1.
        if (this.actionQueue.peekState() != 2) {
            this.actionQueue.popToState(1);
            this.actionQueue.pushState(2);
        }
        // Checks run in priority order: slotB (only when slotA is true), then slotA, slotG, the
        // state flag, and finally plain turn handling. Only the first match acts.
        if (this.currentSlot.slotB != null && slotA) {
            byte p = this.currentSlot.index;
            byte partnerIdx = Base.findPartner(this.currentSlot, this.slots);
            byte targetIdx = partnerIdx;
            Side b = this.slots[targetIdx];
            // If the partner cannot take the link, the target moves on to the partner's own
            // partner.
            if (!Base.canLink(b, b, this.currentSlot.slotBIndex)) {
                targetIdx = Base.findPartner(b, this.slots);
            }
            int v = this.currentSlot.slotBIndex;
            IncrementOp hit = new IncrementOp(p, targetIdx, v);
            this.actionQueue.pushStateCard(42, hit);
            int[] arr = new int[]{hit.target};
            // When no load dispatch is queued, the action runs locally instead.
            if (!this.sendLoadDispatch(hit.primary, hit.primary, (byte) 11, arr)) {
                hit.planLoadConstant(this);
            }
        } else if (this.currentSlot.slotA != null) {
            byte p = this.currentSlot.index;
            int v = this.currentSlot.slotAIndex;
            ArrayOp mode = new ArrayOp(p, v);
            this.actionQueue.pushStateCard(41, mode);
            int[] arr = new int[]{mode.value};
            if (!this.sendLoadDispatch(mode.primary, mode.primary, (byte) 10, arr)) {
                mode.toggle(this);
            }
        } else if (this.currentSlot.slotG != null) {
            byte p = this.currentSlot.index;
            int v = this.currentSlot.slotGIndex;
            StoreJump2 msg = new StoreJump2(p, v);
            this.actionQueue.pushStateCard(143, msg);
            int[] arr = new int[]{msg.value};
            if (!this.sendLoadDispatch(msg.primary, msg.primary, (byte) 12, arr)) {
                msg.executeStore(this);
            }
        } else if (this.currentSlot.state.flag) {
            if (this.actionQueue.peekState() != 3) {
                this.actionQueue.popToState(2);
                this.actionQueue.pushState(3);
            }
            boolean hasTarget = false;
            // Flag checks are ordered and the first match returns. Flag 29 needs another enabled
            // unit with links; without one it falls through to a two-value list.
            if (this.currentSlot.hasFlagMatching(29, false)) {
                BattleUnit source = this.currentSlot;
                Side[] arr = this.slots;
                for (int i = 0; i < arr.length; ++i) {
                    BattleUnit a = arr[i];
                    if (!a.isDisabled && a.linkSet.size > 0 && a.index != source.index) {
                        hasTarget = true;
                        break;
                    }
                }
                if (hasTarget) {
                    this.actionQueue.pushState(118);
                    if (this.currentSlot.remote) {
                        this.emitJumpBack();
                    } else {
                        this.currentSlot.setState(118, null);
                    }
                    return;
                }
                this.sendIntList(this.readInts(2));
                return;
            }
            if (this.currentSlot.hasFlagMatching(30, false)) {
                this.actionQueue.pushState(123);
                if (this.currentSlot.remote) {
                    this.emitJumpForward();
                } else {
                    this.currentSlot.setState(123, null);
                }
                return;
            }
            if (this.currentSlot.hasFlagMatching(69, false)) {
                BattleUnit unit = this.currentSlot;
                // The return call is only offered while scriptOffset is below depth.
                if (unit.scriptOffset < unit.depth) {
                    byte p = this.currentSlot.index;
                    ReturnCall msg = new ReturnCall(p);
                    this.actionQueue.pushStateCard(259, msg);
                    if (this.currentSlot.remote) {
                        this.emitMonitorExit();
                    } else {
                        this.currentSlot.setState(259, msg);
                    }
                    return;
                }
                this.sendIntList(this.readInts(2));
                return;
            }
            // Flag 57 reads four values and flag 16 reads three; every other case reads two.
            if (this.currentSlot.hasFlagMatching(57, false)) {
                this.sendIntList(this.readInts(4));
                return;
            }
            if (this.currentSlot.hasFlagMatching(16, false)) {
                this.sendIntList(this.readInts(3));
                return;
            }
            this.sendIntList(this.readInts(2));
            return;
        } else {
            this.handleTurnState();
        }
    }
}
