package app.codegen;

import app.game.room.Side;
import app.game.room.MethodRewriter;
import app.net.ByteArrayPacket;
import app.net.Packet;
import app.slots.BattleUnit;
import app.slots.BattleAi;
import app.game.GameState;
import app.util.GameUtils;
import game.card.BaseCard;
import game.card.Card;
import game.card.DefenceHorse;
import game.card.ShieldCard;
import game.card.SmartExpressCard;
import vm.ops.CallChain;
import app.frame.ops.FlipOp;
import vm.ops.GotoOp;
import vm.ops.InvokeOp2;
import vm.ops.IterRule;
import vm.ops.MoveOp;

import java.util.HashMap;

public final class InstructionSelector {

	static final int OPCODE_COUNT       = GameState.CARDS.length;

	HashMap booleanFlags; // <Integer, Boolean>
	HashMap bytesByPiece; // <Integer, byte[]>
	HashMap altFlags;     // <Integer, Boolean>
	HashMap altData;      // <Integer, byte[]>
	HashMap edgeMap;      // <Integer, Boolean> keyed by target kind << 10 | card id
	HashMap candidateByPair;

	HashMap cacheG;
	BattleUnit[] candidates;
	int  spareCount;
	boolean allowPassThrough;
	SearchNode     bestMove;
	int[] depths;

	boolean cacheLoaded;
	boolean allowRematerialize;
	int          seatIndex;
	boolean aggressive;
	int limit;
	int        altRange;
	int[] altOrder;
	int[] slots;

	int           blockRank;
	int          budget;
	boolean aggressive2;
	boolean          overflow;
	boolean       overflowed;
	int       depthBase;
	boolean       thresholdHit;
	Side             blockState;
	MethodRewriter              context;

	/**
	 * Builds a move (id 86) that plays the last linked card of the unit on a
	 * chosen enemy and a second unit; null when none fits.
	 */
	private SearchNode findPairMove(BattleUnit select, BattleUnit[] units) {
		// No linked card, or a pending state, means no pair move.
		if(select.linkSet.count <= 0 || select.state.pending > 0) {
			return null;
		}
		int cardId = select.linkSet.at(select.linkSet.count - 1);
		Card card = GameState.CARDS[cardId];

		if(select.depth <=1 && Conflicts.isBlocked(card, select, false)) {
			return null;
		}
		//指定的某些卡不可以使用
		if(select.depth <=1 && Conflicts.isRestricted(card, select)) {
			cardId = -1;
		}
		//被封锁拉制 或者为 受限的卡 不能使用
		else if(select.depth <=1 && (Conflicts.isExcluded(card)
				|| Conflicts.isSpecialCard(card) && select.slotE == null)) {
			cardId = -1;
		}

		// A restricted or excluded card at depth 1 or less leaves cardId at -1 and ends in null.
		if(cardId >= 0) {
			BattleUnit[] units2 = BattleAi.getReadyUnits(units);
			// Two ready units are needed, one as target and one as the second unit.
			if(units2 == null || units2.length < 2) {
				return null;
			}
			GotoOp call = new GotoOp(select.kind, cardId);
			BattleUnit[] enemyUnits = selectUnits(49, units2, true);

			BattleUnit[] targets = Conflicts.selectByCell(new int[] {45}, enemyUnits);

            if (targets == null || targets.length <= 0) {
              return null;
            }

			BattleUnit enemyUnit = null;
			for( BattleUnit enemyUnit2 : targets ) {
				if(BattleAi.isAttackable(null, enemyUnit2, cardId, true)) {
					enemyUnit = enemyUnit2;
					break;
				}
			}
			BattleUnit unit2 = null;

			// The second unit must differ in kind from the target; units above the threshold are
			// preferred only when the mode does not match, then any pickable unit is accepted.
			if(enemyUnit != null && !Conflicts.matchesMode(enemyUnit, units, context.mode, true)) {
				for(int i = 0; i < units2.length; ++i) {
					BattleUnit unit3 = units2[i];
					if(isAboveThreshold(-49, unit3, false) && unit3.kind != enemyUnit.kind) {
						unit2 = unit3;
						break;
					}
				}
			}

			//挑个不同的单位
			if(enemyUnit != null && unit2 == null) {
				for(int i = 0; i < units2.length; ++i) {
					BattleUnit unit3 = units2[i];
					if(canPick(0, unit3, false) && unit3.kind != enemyUnit.kind) {
						unit2 = unit3;
						break;
					}
				}
			}
			if(enemyUnit != null && unit2 != null) {
				call.kindA = enemyUnit.kind;
				call.kindB = unit2.kind;
				return new SearchNode(86, call, 0);
			}
		}
		return null;
	}

    /**
     * Weighs the units in candidates against each other for the given depth;
     * returns 1 when the second unit is not marked.
     */
    public final int evaluateSwap(BattleUnit a, BattleUnit b, BattleUnit[] units, int depth, int rangeMode, boolean selectMode) {
		int result;
		if(b.isMarked) {
			if(selectMode) {
				assignCandidates(units);
				prepare(a, units);
			}
			if(context.mode == 0 && a.ownerIndex == 2) {
				if(aggressive2 && budget <= depth) {
					result = 5;
				}
				else if(blockRank <= depth) {
					result = -1;
				}
				else {
					result = -1;
				}
			}
			else if(blockRank <= depth) {
				result = -1;
			}
			else {
				result = 1;
			}
			if(result > 0) {
				int score = 0;
				int s2 = 0;
				// Units other than b with a type-3 shield weigh 1, and a type-2 shield adds 1 when
				// rangeMode is 2; all other units weigh depth.
				for( int i = candidates.length-1; i >= 0; i-- ) {
					BattleUnit candidate = candidates[i];
					int weight = depth;
					if(candidate.kind != b.kind && candidate.slotE != null) {
						switch(candidate.slotE.shieldType) {
						case 2: {
							if(rangeMode == 2) {
								++weight;
							}
						}
						break;
						case 3: {
							weight = 1;
						}
						break;
						}
					}
					if(isSelectable(candidate, selectMode)) {
						score += weight;
					}
					else if(isViable(candidate, selectMode)) {
						s2 += weight;
					}
				}
				// The result can be zero or negative: at depth 3, selectable weights 3 and 1
				// against one viable unit of weight 3 give 1.
				result = score - s2;
			}
		}
		else {
			result = 1;
		}
        return result;
    }
    
    public final void prepareSlots(int slot) {
		int l = context.slots.length;
		// Arrays are reallocated only when their length changes, and the maps are created once and
		// kept across calls.
		if( depths == null || depths.length != l ) {
			depths = new int[l];
		}
		if(candidateByPair == null) {
			candidateByPair = new HashMap();
		}
		if(cacheG == null) {
			cacheG = new HashMap();
		}
		if(altFlags == null) {
			altFlags = new HashMap();
		}
		if(altData == null) {
			altData = new HashMap();
		}
		if(booleanFlags == null) {
			booleanFlags = new HashMap();
		}
		if(bytesByPiece == null) {
			bytesByPiece = new HashMap();
		}
		if(edgeMap == null) {
			edgeMap = new HashMap();
		}
		switch(context.mode) {
		case 0x0: {
			for( int i = 0; i < l; i++ ) {
				depths[i] = -1;
			}
			// If blockState's seat is the given slot, its seatState overwrites the 0 set here.
			depths[slot] = 0;
			depths[blockState.seatIndex] = blockState.seatState;
			if(l > 2) {
				cacheLoaded = false;
				if(blockState.seatState == 2) {
					seatIndex = 1;
				}
				else {
					seatIndex = 0;
				}
			}
			else {
				cacheLoaded = true;
				seatIndex = 1;
			}
		}
		break;
		case 0x1: {
			for( int i = 0; i < l; i++ ) {
				depths[i] = 2;
			}
			depths[slot] = 0;
			depths[blockState.seatIndex] = blockState.seatState;
			cacheLoaded = true;
			seatIndex = (l - 1);
		}
		break;
		case 0x2: {
			int s2;
			seatIndex = 0;
			Side[] slots = context.slots;
			for( int i = 0; i < l; i++ ) {
				// Here seatIndex ends up as the number of seats whose state is 2.
				s2 = depths[i] = slots[i].seatState;
				if(s2 == 2) {
					++seatIndex;
				}
			}
			cacheLoaded = true;
		}
		break;
		}
		int size = GameState.CARDS.length;
		// altOrder keeps its old contents when the card count is unchanged.
		if(altOrder == null || altOrder.length != size) {
			altOrder = new int[size];
		}
	}
	public final void sendByteMessage(int id, byte content) {
		// The size is one content byte plus the 3 used by an empty message below.
		Packet packet = new Packet(id, blockState.connection.baseOffset, 4);
		int offset = packet.offset;
		packet.data[offset] = content;
		ByteArrayPacket b = new ByteArrayPacket((byte)19, packet.data);
		blockState.connection.sendPacket(b);
	}
	public final void sendMessage(int id, app.frame.Packet msg) {
 		if(msg != null) {
			byte[] data = msg.toBytes();
			// The size is the payload length plus 3, the same 3 sent for a null message.
			Packet packet = new Packet(id, blockState.connection.baseOffset, data.length + 3);
			System.arraycopy(data, 0, packet.data, packet.offset, data.length);
			ByteArrayPacket b = new ByteArrayPacket((byte)19, packet.data);
			blockState.connection.sendPacket(b);
		} else {
			Packet packet = new Packet(id, blockState.connection.baseOffset, 3);
			ByteArrayPacket b = new ByteArrayPacket((byte)19, packet.data);
			blockState.connection.sendPacket(b);
		}
	}
    public final void applyMove(SearchNode m) {
		sendMessage(m.id, m.owner);
	}

    /**
     * Recursive search over the cards in slots: keeps the best node in bestMove,
     * and for each playable card builds a child node and recurses on it.
     */
    public final void searchCandidates(BattleUnit u, BattleUnit c, BattleUnit[] units, SearchNode bm) {
		// A higher cost wins, and on equal cost the shallower node wins; bestMove must be set
		// before the first call.
		if(bestMove.cost < bm.cost) {
			bestMove = bm;
		}
		else if(bestMove.cost == bm.cost && bestMove.depth > bm.depth) {
			bestMove = bm;
		}
		// The node is ranked before this check, so a node past the depth limit can still become
		// the best move.
		if(bm.depth > limit || bestMove.cost > altRange) {
			return;
		}

		boolean flag13 = u.hasFlagMatching(13, false);
		boolean flag6 = u.hasFlagMatching(6, false);
		boolean flag3 = u.hasFlagMatching(3, false); 
		boolean flag78 = u.hasFlagMatching(78, false);

		for( int i = slots.length-1; i >= 0; i-- ) {
			int cardID = slots[i];
			if( cardID < 0 ) {
				continue;
			}
			Card card = GameState.CARDS[cardID];
			// Only the first matching flag applies, checked in the order 13, 6, 3, 78.
			if(overflow || overflowed) {
				if(flag13) {
					if(BattleAi.isMobileCard(card, u)) {
						addMoveCandidates(u, c, units, cardID, i, bm, (byte)1);
					}
				}
				else if(flag6) {
					if(BattleAi.isCardKind(card, true)) {
						addPairCandidates(u, c, units, cardID, i, bm, (byte)3);
					}
				}
				else if(flag3) {
					if(BattleAi.isNotSpecial(card, u)) {
						addPairCandidates(u, c, units, cardID, i, bm, (byte)1);
					}
				}
				else if(flag78 && BattleAi.isDefensiveCard(card, u)) {
					applyPairBonus(u, c, units, cardID, i, bm);
				}
			}
			switch(card.tier) {
			case 0: {
				switch(((BaseCard)card).type) {
				case 0: {
					if( overflow || overflowed) {
						addPairCandidates(u, c, units, cardID, i, bm, (byte)0);
					}
				}
				break;
				case 3: {
					if(overflow) {
						SearchNode m2 = null;
						int mode2 = 1;
						boolean behavior = false;
						if(u.hasFlagMatching(5, false) || u.hasFlagMatching(21, false)) {
							if(bm.limit <= 1) {
								mode2 = 2;
								behavior = true;
							}
							else if(spareCount > 0) {
								mode2 = 1;
								behavior = true;
							}
						}
						else if(c.slotE != null && c.slotE.shieldType == 3) {
							mode2 = 0;
							behavior = false;
						}
						else if(spareCount > 0) {
							mode2 = 1;
							behavior = true;
						}
						if(behavior && !u.state.busy && !u.state.frozen) {
							FlipOp flip = new FlipOp(u.kind, cardID);
							m2 = new SearchNode(143, flip, mode2);
							m2.attachParent(bm);

							// The card is blanked so deeper levels cannot play it again, and put
							// back afterwards so sibling branches see the same hand; every
							// recursion below keeps this pairing.
							slots[i] = -1;
							// The unit stays busy for the subtree, which blocks a second flip in
							// the same branch because this case requires a unit that is not busy.
							u.state.busy = true;
							searchCandidates(u, c, units, m2);
							u.state.busy = false;
							slots[i] = cardID;
						}
					}
				}
				break;
				}
			}
			break;
			case 1: {
				if(allowPassThrough) {
					refineChain(u, c, units, cardID, i, bm);
				}
			}
			break;
			case 5: {
				switch(((SmartExpressCard)card).type) {
				case 0: {
					if(!u.state.busy || u.state.frozen) {
						if(overflow || overflowed) {
							// Card ids must stay below 1024 or they run into the kind bits; kind 3
							// with card 17 gives 3089.
							int key = c.kind << 10 | cardID;
							// edgeMap must hold an entry for every key reached here, since
							// unboxing a missing value throws NullPointerException.
							boolean b = (Boolean)edgeMap.get(key);
							if(b) {
								// Minus binds tighter than the shift, so this is limit + 2 *
								// (OPCODE_COUNT - total) + altOrder; with limit 3, 100 cards,
								// total 40 and altOrder 5 it gives 3 + 120 + 5 = 128.
								int total2 = bm.limit + (OPCODE_COUNT - bm.total << 1) + altOrder[cardID];
								int limit2 = depthBase + 1;
								if(c.slotE != null && c.slotE.shieldType == 3) {
									limit2 = 1;
								}
								if(limit2 > 1 && c.hasFlagMatching(45, false)) {
									++limit2;
								}
								if(context.slotF.flag && limit2 < c.depth) {
									limit2 = c.depth;
								}
								// Each step of limit2 adds 8, so limit2 = 2 turns 128 into 144.
								int cost2 = total2 + (limit2 << 3);
								// A move that reaches the target's depth gets 500 extra while
								// overflow is set, and is otherwise dropped by the cost2 > 0
								// check; thresholdHit is set in both cases.
								if(c.depth <= bm.mark + limit2) {
									if(overflow) {
										cost2 += 500;
									}
									else {
										cost2 = -1;
									}
									thresholdHit = true;
								}
								if(c.hasFlagMatching(65, false)) {
									// The 30-point discount can bring cost2 to zero or below,
									// which drops the move.
									cost2 -= 30;
								}
								if(cost2 > 0) {
									byte param = BattleAi.getAbilityCode(u);
									InvokeOp2 call = new InvokeOp2(u.kind, c.kind, c.kind, cardID, param);
									SearchNode m4 = new SearchNode(80, call, cost2);
									m4.attachParent(bm);
									m4.mark += limit2;
									m4.limit--;
									slots[i] = -1;
									searchCandidates(u, c, units, m4);
									slots[i] = cardID;
								}
							}
						}
					}
				}
				break;
				case 1: {
					addMoveCandidates(u, c, units, cardID, i, bm, (byte)0);
				}
				break;
				case 2: {
					{
						if(Conflicts.canTakeAt(u, c, units, cardID)) {
							SearchNode m4 = null;
							ShieldCard q = c.slotE;
							if(q != null && !q.locked) {
								if(!c.hasFlagMatching(77, false) || q.shieldType != 0) {
									int p = altOrder[cardID];
									int limit2 = p + 1;
									boolean overflow3 = false;
									// A type-3 shield on a target below its scriptOffset gives a
									// zero-cost move and lowers the child's mark by one.
									if(c.slotE != null && c.slotE.shieldType == 3 && c.depth < c.scriptOffset) {
										limit2 = 0;
										overflow3 = true;
									}
									MoveOp p3 = new MoveOp(u.kind, c.kind, cardID, c.slotEIndex);
									m4 = new SearchNode(69, p3, limit2);
									m4.attachParent(bm);
									if(overflow3) {
										--m4.mark;
									}
									--m4.limit;
									// The shield is removed only for the subtree so deeper moves
									// cannot take it twice, then restored before the next card is
									// tried.
									c.slotE = null;
									slots[i] = -1;
									searchCandidates(u, c, units, m4);
									slots[i] = cardID;
									c.slotE = q;
								}
							}
							if(c.slotD != null && !c.slotD.locked && !Conflicts.checkConflicts(u, c, units, null, true, true, true, false)) {
								int p = altOrder[cardID];
								MoveOp p3 = new MoveOp(u.kind, c.kind, cardID, c.slotDIndex);
								m4 = new SearchNode(69, p3, p + 1);
								m4.attachParent(bm);
								--m4.limit;
								DefenceHorse horse = c.slotD;
								c.slotD = null;
								slots[i] = -1;
								searchCandidates(u, c, units, m4);
								slots[i] = cardID;
								c.slotD = horse;
							}
							if(bm.total > 0
									&& (bm.total > 1 || !c.hasFlagMatching(21, false) && !c.hasFlagMatching(5, false))) {
								int p = altOrder[cardID];
								int count = c.linkSet.count;
								int j = GameUtils.randomInt(count);
								int cardID2 = c.linkSet.at(j);
								MoveOp p5 = new MoveOp(u.kind, c.kind, cardID, cardID2);
								m4 = new SearchNode(69, p5, p + 1);
								m4.attachParent(bm);
								--m4.limit;
								// Lowering total raises the 2 * (OPCODE_COUNT - total) term for
								// every deeper node.
								--m4.total;
								slots[i] = -1;
								searchCandidates(u, c, units, m4);
								slots[i] = cardID;
							}
						}
					}
				}
				break;
				case 3: {
					// booleanFlags must hold an entry for every card reaching this case, for the
					// same unboxing reason.
					boolean b4 = (Boolean)booleanFlags.get(cardID);
					byte[] bytes = (byte[])bytesByPiece.get(cardID);
					if(!b4 && (bytes == null || bytes.length <= 0)) {
						if(u.hasFlagMatching(9, false)) {
							b4 = true;
						}
						else if(u.hasFlagMatching(5, false) || u.hasFlagMatching(21, false)) {
							if(bm.limit <= 1) {
								b4 = true;
							}
							else {
								b4 = false;
							}
						}
					}
					if(b4) {
						int cost2 = bm.limit + (OPCODE_COUNT - bm.total << 1) + altOrder[cardID];
						if( c.slotE == null || c.slotE.shieldType != 0) {
							cost2 += 5;
						}
						if(c.depth <= 1) {
							if(overflow) {
								cost2 += 500;
							}
							else {
								cost2 = -1;
							}
							thresholdHit = true;
						}
						if(cost2 > 0) {
							IterRule call2 = new IterRule(u.kind, new int[] {cardID}, bytes, (byte)1);
							SearchNode m5 = new SearchNode(59, call2, cost2);
							m5.attachParent(bm);
							++m5.mark;
							--m5.limit;
							slots[i] = -1;
							searchCandidates(u, c, units, m5);
							slots[i] = cardID;
						}
					}
				}
				break;
				case 4: {
					// altFlags must hold an entry for every card reaching this case, for the same
					// unboxing reason.
					boolean b = (Boolean)altFlags.get(cardID);
					byte[] d2 = (byte[])altData.get(cardID);
					if(!b) {
						if(d2 == null || d2.length <= 0) {
							if(u.hasFlagMatching(9, false)
									|| u.hasFlagMatching(5, false)
									|| u.hasFlagMatching(21, false)) {
								b = true;
							}
						}
					}
					if(b) {
						int cost2 = bm.limit + (OPCODE_COUNT - bm.total << 1) + altOrder[cardID];
						if(c.depth <= 1) {
							if(overflow) {
								cost2 += 500;
							}
							else {
								cost2 = -1;
							}
							thresholdHit = true;
						}
						if(cost2 > 0) {
							CallChain call3 = new CallChain(u.kind, cardID, d2);
							SearchNode m6 = new SearchNode(54, call3, cost2);
							m6.attachParent(bm);
							++m6.mark;
							--m6.limit;
							slots[i] = -1;
							searchCandidates(u, c, units, m6);
							slots[i] = cardID;
						}
					}
				}
				break;
				case 14: {
					if(overflow || overflowed) {
						applyPairBonus(u, c, units, cardID, i, bm);
					}
				}
				break;
				}
			}
			break;
			}
		}
	}

}
