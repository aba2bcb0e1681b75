package app.codegen;

import game.card.Card;
import game.card.Weapon;
import app.game.GameState;
import app.slots.BattleAi;
import app.slots.BattleUnit;
import app.game.room.MethodRewriter;
import app.game.room.Side;
import vm.ops.ArrayLoopRule;
import vm.ops.ArrayRule;
import vm.ops.BlockExit;
import vm.ops.BranchHandler;
import vm.ops.BranchRule;
import vm.ops.CallRule;
import vm.ops.ConditionalJump;
import vm.ops.FieldOp2;
import vm.ops.IncRule;
import vm.ops.LoopCounter;
import vm.ops.MoveOp;
import vm.ops.OpcodeDispatch;
import vm.ops.ReturnBranch;
import vm.ops.StoreOp;
import vm.ops.SwitchOp;
import vm.ops.SwitchOp2;
import app.util.GameUtils;
import app.util.IntArrayList;

import java.util.HashMap;

public final class InstructionSelector
{
	static final int OPCODE_COUNT = GameState.CARDS.length;
	HashMap booleanFlags;
	HashMap bytesByPiece;
	HashMap altFlags;
	HashMap altData;
	HashMap edgeMap;
	HashMap candidateByPair;
	HashMap lookupCache;
	BattleUnit[] candidates;
	int spareCount;
	int maxDepth;
	int spillCount;
	boolean allowPassThrough;
	SearchNode bestMove;
	int[] depths;
	boolean inlineDecided;
	boolean allowRematerialize;
	int currentIndex;
	boolean computed;
	boolean aggressive;
	int depthTier;
	int altRange;
	int[] altOrder;
	int[] slots;
	BattleUnit[] candidates2;
	int minPrimary;
	int blockRank;
	BattleUnit[] candidates3;
	int depth;
	int budget;
	boolean firstFlag;
	boolean aggressive2;
	boolean overflow;
	int depthBase;
	boolean overflowed;
	Side blockState;
	MethodRewriter context;
	
	private InstructionSelector(Side blockState)
	{
		this.blockState = blockState;
		context = blockState.owner;
	}
	
	private SearchNode findCaptureMove(BattleUnit unit)
	{
		SearchNode result = null;
		if(candidates2 == null || candidates2.length <= 0)
			return result;
		IntArrayList links = unit.linkSet;
		for(int i = links.size - 1;i >= 0;i--)
		{
			int cardId = links.get(i);
			Card card = GameState.CARDS[cardId];
			boolean hasCard = false;
			byte subtype = 0;
			
			// Special cards always qualify. Other cards qualify only as mobile cards under flag
			// 13, and then use subtype 1.
			if(Conflicts.isSpecialCard(card))
			{
				hasCard = true;
			}
			else if(unit.hasFlagMatching(13,false))
			{
				if(BattleAi.isMobileCard(card,unit))
				{
					hasCard = true;subtype = 1;
				}
			}
			if(hasCard)
			{
				for(int j = candidates2.length - 1;j >= 0;j--)
				{
					BattleUnit target = candidates2[j];
					// Only targets with a filled slotA and a valid index are usable. The first
					// passable one wins.
					if(target.slotA != null && target.slotAIndex >= 0 && BattleAi.isPassableMode(unit,target,cardId,subtype))
					{
						SwitchOp data = new SwitchOp(unit.kind,target.kind,cardId,target.slotAIndex,subtype);
						result = new SearchNode(71,data,0);
					}
					if(result != null)
						return result;
				}
				if(result != null)
					return result;
			}
		}
		return result;
	}
	
	private SearchNode tryLoadLocal(BattleUnit unit, int cardSlot)
	{
		SearchNode result = null;
		// Nothing is produced while liveness is locked.
		if(context.liveness.locked)
			return result;
		int guardCount = Conflicts.countBlocked(unit,true);
		boolean safe = true;
		// Owners 0, 1 and 2 share one check: any candidate of another kind at depth 1 or less
		// makes the load unsafe. Owner values not listed keep safe as true.
		switch(unit.ownerIndex)
		{
			case 2:
				if(candidates2 != null && candidates2.length > 0 && guardCount <= 1)
				{
					safe = true;
					for(int i = 0;i < candidates2.length;i++)
					{
						BattleUnit other = candidates2[i];
						if(other.kind != unit.kind && other.depth <= 1)
							safe = false;
					}
				}
				break;
			case 0:
				if(unit.depth > 2)
				{
					if(candidates2 != null && candidates2.length > 0 && guardCount <= 1)
					{
						safe = true;
						for(int i = 0;i < candidates2.length;i++)
						{
							BattleUnit other = candidates2[i];
							if(other.kind != unit.kind && other.depth <= 1)
								safe = false;
						}
					}
				}
				break;
			// Owner 3 is unsafe only when not trivial, depth is at least 2, budget is at most 2
			// and guardCount is at most 1.
			case 3:
				if(!isTrivial())
				{
					if(unit.depth >= 2 && budget <= 2)
					{
						if(guardCount <= 1)
							safe = false;
					}
				}
				break;
			// Owner 1 is unsafe outright unless budget exceeds 2 or more than one guard is
			// blocked.
			case 1:
				if(budget > 2 || guardCount > 1)
				{
					if(candidates2 != null && candidates2.length > 0 && guardCount <= 1)
					{
						safe = true;
						for(int i = 0;i < candidates2.length;i++)
						{
							BattleUnit other = candidates2[i];
							if(other.kind != unit.kind && other.depth <= 1)
								safe = false;
						}
					}
				}
				else
				{
					safe = false;
				}
				break;
		}
		// A load also needs depth below scriptOffset.
		if(safe && unit.depth < unit.scriptOffset)
		{
			if(cardSlot < 0)
			{
				// no card given: use the first usable one from the unit's links
				for(int i = unit.linkSet.size - 1;i >= 0;i--)
				{
					int cardId = unit.linkSet.get(i);
					Card card = GameState.CARDS[cardId];
					if(Conflicts.canUseCard(card,unit,false))
					{
						BranchRule data = new BranchRule(unit.kind,unit.kind,cardId);
						result = new SearchNode(36,data,0);
						return result;
					}
				}
			}
			else
			{
				BranchRule data = new BranchRule(unit.kind,unit.kind,cardSlot);
				result = new SearchNode(36,data,0);
			}
		}
		return result;
	}
	
	private SearchNode tryMoveToSlot(BattleUnit unit, int cardSlot, byte moveType)
	{
		SearchNode result = null;
		if(candidates3 == null || candidates3.length <= 0)
			return result;
		for(int i = 0;i < candidates3.length;i++)
		{
			BattleUnit target = candidates3[i];
			// The first target in candidates3 order that accepts the card is used.
			if(BattleAi.isValidTargetMode(unit,target,cardSlot,(byte) 0))
			{
				FieldOp2 data = new FieldOp2(unit.kind,target.kind,cardSlot,moveType);
				return new SearchNode(22,data,0);
			}
		}
		return result;
	}
	
	private SearchNode tryAlignedGroup(BattleUnit unit, BattleUnit[] allUnits, int sourceIdx)
	{
		SearchNode result = null;
		byte[] moveIndices = BattleAi.getMoveIndices(unit,allUnits,sourceIdx);
		if(moveIndices == null || moveIndices.length <= 0)
			return result;
		int wounded = 0;
		if(moveIndices != null)
		{
			for(int i = moveIndices.length - 1;i >= 0;i--)
				if(canPick(49,allUnits[moveIndices[i]],false))
					wounded++;
		}
		int poisoned = 0;
		if(moveIndices != null)
		{
			for(int i = moveIndices.length - 1;i >= 0;i--)
				if(isAboveThreshold( -49,allUnits[moveIndices[i]],false))
					poisoned++;
		}
		if(unit.hasFlagMatching(11,false))
		{
			if(unit.state.level <= 0)
				wounded++;
		}
		// The group move is made only if poisoned units are at least as many as wounded ones. The
		// unit itself counts as one more wounded when flag 11 is set and its level is zero or
		// below.
		if(poisoned >= wounded)
		{
			ArrayLoopRule data = new ArrayLoopRule(unit.kind,sourceIdx,moveIndices);
			result = new SearchNode(74,data,0);
		}
		return result;
	}
	
	private SearchNode tryRegisterPair(BattleUnit unit, BattleUnit[] allUnits, int sourceIdx, byte cardSlot, boolean overflow)
	{
		SearchNode result = null;
		byte firstFree = -1;
		byte secondFree = -1;
		// Targets are gathered only when more than two units are alive. Marked ones come from
		// candidates2, and unmarked ones from candidates3 fill any place left.
		if(BattleAi.countAlive(allUnits) > 2)
		{
			// marked targets first, then unmarked ones fill the remaining places
			if(candidates2 != null && candidates2.length > 0)
			{
				for(int i = 0;i < candidates2.length;i++)
				{
					BattleUnit target = candidates2[i];
					if(!BattleAi.canBeAttackedMode(unit,target,sourceIdx,cardSlot))
						continue;
					if(!target.isMarked)
						continue;
					if(firstFree < 0)
					{
						firstFree = target.kind;
						continue;
					}
					if(secondFree < 0)
					{
						secondFree = target.kind;
						break;
					}
				}
			}
			if((firstFree < 0 || secondFree < 0) && candidates3 != null && candidates3.length > 0)
			{
				for(int i = 0;i < candidates3.length;i++)
				{
					BattleUnit target = candidates3[i];
					if(!BattleAi.canBeAttackedMode(unit,target,sourceIdx,cardSlot))
						continue;
					if(target.isMarked)
						continue;
					if(firstFree < 0)
					{
						firstFree = target.kind;
					}
					else if(secondFree < 0)
					{
						secondFree = target.kind;
						break;
					}
				}
			}
		}
		byte[] freeList = null;
		if(firstFree >= 0 && secondFree >= 0)
			freeList = new byte[]
			{ firstFree,secondFree };
		else if(firstFree >= 0 && candidates != null && candidates.length > 1)
			freeList = new byte[]
			{ firstFree };
		if(freeList != null)
		{
			SwitchOp2 data = new SwitchOp2(unit.kind,sourceIdx,cardSlot);
			data.targets = freeList;
			result = new SearchNode(150,data,0);
		}
		else if(overflow)
		{
			LoopCounter data = new LoopCounter(unit.kind,sourceIdx,cardSlot);
			result = new SearchNode(149,data,0);
		}
		return result;
	}
	
	private SearchNode tryPairedMove(BattleUnit unit, BattleUnit[] allUnits, boolean overflow)
	{
		SearchNode result = null;
		if(candidates3 == null || candidates3.length <= 0)
			return result;
		IntArrayList links = unit.linkSet;
		for(int i = candidates3.length - 1;i >= 0;i--)
		{
			BattleUnit target = candidates3[i];
			MoveOp moveData = null;
			SwitchOp switchData = null;
			for(int j = links.size - 1;j >= 0;j--)
			{
				int cardId = links.get(j);
				if(Conflicts.isBlockingCard(GameState.CARDS[cardId])
						&& BattleAi.getMoveIndicesFor(unit,target,allUnits,cardId))
				{
					moveData = new MoveOp(unit.kind,target.kind,cardId,-1);
					break;
				}
			}
			for(int j = links.size - 1;j >= 0;j--)
			{
				int cardId = links.get(j);
				Card card = GameState.CARDS[cardId];
				boolean hasCard = false;
				byte subtype = 0;
				if(Conflicts.isSpecialCard(card))
				{
					hasCard = true;
				}
				else if(unit.hasFlagMatching(13,false))
				{
					if(BattleAi.isMobileCard(card,unit))
					{
						hasCard = true;subtype = 1;
					}
				}
				if(hasCard && BattleAi.isPassableMode(unit,target,cardId,subtype))
				{
					switchData = new SwitchOp(unit.kind,target.kind,cardId,-1,subtype);
					break;
				}
			}
			// Slot order is F while uncovered, then C while uncovered, then F again under the
			// looser exposed or type-0 test. The move op is preferred over the switch op, and the
			// first target that gets a slot ends the search.
			if(moveData != null || switchData != null)
			{
				if(target.slotF != null && !target.slotF.disabled)
					if(overflow || !Conflicts.isCovered(target,unit,allUnits,null,false,true,true,false))
					{
						if(moveData != null)
						{
							moveData.target = target.slotFIndex;
							result = new SearchNode(69,moveData,0);
						}
						else if(switchData != null)
						{
							switchData.target = target.slotFIndex;
							result = new SearchNode(71,switchData,0);
						}
					}
				if(result == null && target.slotC != null && !target.slotC.disabled)
					if(overflow || !Conflicts.isCovered(target,unit,allUnits,null,true,false,true,false))
					{
						if(moveData != null)
						{
							moveData.target = target.slotCIndex;
							result = new SearchNode(69,moveData,0);
						}
						else if(switchData != null)
						{
							switchData.target = target.slotCIndex;
							result = new SearchNode(71,switchData,0);
						}
					}
				if(result == null && target.slotF != null && !target.slotF.disabled)
					if(overflow || Conflicts.isExposed(target,unit,false) || target.slotF.typeId == 0)
					{
						if(moveData != null)
						{
							moveData.target = target.slotFIndex;
							result = new SearchNode(69,moveData,0);
						}
						else if(switchData != null)
						{
							switchData.target = target.slotFIndex;
							result = new SearchNode(71,switchData,0);
						}
					}
				if(result != null)
					return result;
			}
		}
		return result;
	}
	
	private final SearchNode chooseSplitPoint(BattleUnit unit, BattleUnit[] allUnits, boolean useMax, boolean seedSlot)
	{
		// candidates filled here are temporary and cleared again before returning
		boolean hadCandidates;
		if(candidates3 != null && candidates3.length > 0)
		{
			hadCandidates = true;
		}
		else
		{
			candidates3 = filterMovable(allUnits);
			hadCandidates = false;
		}
		if(candidates3 != null && candidates3.length > 0)
		{
			aggressive2 = true;
			overflow = true;
			int bestValue = 0;
			// Without seedSlot, the baseline is the summed cost of keeping the current slots. For
			// example, targets costing 3 and 4 give 7, and with useMax a slot totalling 5 then
			// replaces it.
			if(!seedSlot)
			{
				for(int i = 0;i < candidates3.length;i++)
				{
					// bestMove is reset before every per-target search and its cost is read after
					// that search.
					bestMove = new SearchNode(-1,null,0);
					BattleUnit target = candidates3[i];
					SearchNode filter = new SearchNode(-1,null,0);
					filter.limit = unit.linkSet.size;
					filter.total = target.linkSet.size;
					searchCandidates(unit,target,allUnits,filter);
					bestValue += bestMove.cost;
				}
			}
			else
			{
				bestValue = useMax ? Integer.MAX_VALUE : Integer.MIN_VALUE;
			}
			int bestAlt = -1;
			for(int i = slots.length - 1;i >= 0;i--)
			{
				int cardId = slots[i];
				if(cardId < 0)
					continue;
				Card card = GameState.CARDS[cardId];
				if(card.tier != 1)
					continue;
				// With seedSlot, the first tier-1 card met, scanning from the end, is kept even if
				// no total beats the extreme baseline.
				if(seedSlot && bestAlt < 0)
					bestAlt = cardId;
				int altTotal = 0;
				for(int j = 0;j < candidates3.length;j++)
				{
					bestMove = new SearchNode(-1,null,0);
					BattleUnit target = candidates3[j];
					SearchNode filter = new SearchNode(-1,null,0);
					filter.limit = unit.linkSet.size;
					filter.total = target.linkSet.size;
					refineChain(unit,target,allUnits,cardId,i,filter);
					altTotal += bestMove.cost;
				}
				// With useMax a slot wins only on a strictly lower total, and otherwise only on a
				// strictly higher one. Ties keep the earlier choice.
				if(useMax && altTotal < bestValue)
				{
					bestValue = altTotal;bestAlt = cardId;
				}
				else if(!useMax && altTotal > bestValue)
				{
					bestValue = altTotal;bestAlt = cardId;
				}
			}
			if(!hadCandidates)
				candidates3 = null;
			if(bestAlt >= 0)
			{
				ArrayRule data = new ArrayRule(unit.kind,bestAlt);
				return new SearchNode(21,data,0);
			}
		}
		return null;
	}
	
	public static final InstructionSelector create(Side blockState)
	{
		return new InstructionSelector(blockState);
	}
	
	private final void emitMoveCheck(StoreOp op)
	{
		Side[] blocks = context.slots;
		Side source = blocks[op.from];
		Side dest = blocks[op.to];
		HashMap slotMap = source.world.slotMap;
		IntArrayList links = dest.linkSet;
		int bestCard = -1;
		// A card is matched only when dest has a slot entry whose index is negative. The exact
		// card is tried first, then a card of the same suit.
		if(slotMap.containsKey(dest.kind) && ((Slot) slotMap.get(dest.kind)).index < 0)
		{
			Card card = GameState.CARDS[op.cardIndex];
			int idx = links.indexOf(op.cardIndex);
			if(idx >= 0)
			{
				bestCard = links.get(idx);
			}
			else
			{
				// fall back to a card of the same suit
				for(int i = 0; i < links.size; i++)
				{
					int candidate = links.get(i);
					Card other = GameState.CARDS[candidate];
					if(card.suit == other.suit)
					{
						bestCard = candidate;
						break;
					}
				}
			}
		}
		// Without a match, a random card from dest's links is sent.
		if(bestCard < 0)
			bestCard = links.get(GameUtils.randomInt(links.size));
		sendByteMessage(147,(byte) bestCard);
	}
	
	private final void emitTypeCheck(BranchHandler op)
	{
		if(canPick(49,context.slots[op.index],true))
			sendMessage(187,op);
		else
			sendMessage(188,null);
	}
	
	private final void emitFieldCheck(OpcodeDispatch op)
	{
		if(isViable(context.slots[context.defaultSlot],true))
			sendMessage(216,op);
		else
			sendMessage(217,null);
	}
	
	private final void emitCallRule(CallRule op)
	{
		Checks.emitLookupOp(this,op);
	}
	
	private final void emitIncRule(IncRule op)
	{
		SlotMatcher.matchSlot(this,op);
	}
	
	private final void emitBlockExit(BlockExit op)
	{
		FusedPairEmitter.emitFusedPair(this,op);
	}
	
	private final void emitConditionalJump(ConditionalJump op)
	{
		if(canPick(49,context.slots[op.index],true))
			sendMessage(156,null);
		else
			sendMessage(157,null);
	}
	
	private final void emitReturnBranch(ReturnBranch op)
	{
		// Seats below depth 3 always get flag 1, and deeper seats get it about half the time.
		if(context.slots[op.seat].depth < 3)
			op.flag = 1;
		else if(GameUtils.randomInt(100) < 50)
			op.flag = 1;
		else
			op.flag = 0;
		sendMessage(235,op);
	}
	
	private void refineChain(BattleUnit unit, BattleUnit target, BattleUnit[] allUnits, int cardSlot, int primary, SearchNode filter)
	{
		// Recursion stops once three replacement steps are chained, since each child node's bound
		// is one higher than its parent's.
		if(filter.bound >= 3)
			return;
		Weapon oldSlot = unit.slotF;
		Weapon card = (Weapon) GameState.CARDS[cardSlot];
		if(unit.hasFlagMatching(2,false) && card.typeId == 0)
			return;
		if(unit.script.type == 36 && card.typeId != 0)
			return;
		// compare coverage with the current slot and with the candidate equipped
		boolean wasCovered = Conflicts.isCovered(unit,target,allUnits,null,true,true,true,true);
		unit.slotF = card;
		boolean nowCovered = Conflicts.isCovered(unit,target,allUnits,null,true,true,true,true);
		unit.slotF = oldSlot;
		int bonus = 0;
		if(nowCovered)
		{
			// A weapon of the same type as the one already fitted adds nothing, so that branch is
			// dropped.
			if(oldSlot != null)
			{
				if(card.typeId == oldSlot.typeId)
					return;
				if(oldSlot.typeId == 0 && spareCount >= 3)
					return;
			}
			switch(card.typeId)
			{
				case 0:
					if(unit.state.count > 0 || unit.linkSet.size > unit.depth)
						break;
					return;
				case 2:
					if(target.script.value != unit.script.value)
						break;
				default:
			}
		}
		// The bonus counts up to two gains: filling an empty slot and newly gaining coverage. For
		// example, an empty slot that becomes covered scores 2. With no gain the branch is
		// dropped.
		if(oldSlot == null)
			bonus++;
		if(!wasCovered && nowCovered)
			bonus++;
		if(bonus <= 0)
			return;
		ArrayRule data = new ArrayRule(unit.kind,cardSlot);
		SearchNode child = new SearchNode(21,data,bonus);
		child.attachParent(filter);
		child.limit--;
		child.bound++;
		// While the deeper search runs, this slot is marked -1 so it cannot be chosen again, and
		// the unit holds the candidate weapon. Both are restored afterwards in reverse order.
		slots[primary] = -1;
		Weapon savedF = unit.slotF;
		int savedIndex = unit.slotFIndex;
		unit.slotF = card;
		unit.slotFIndex = cardSlot;
		searchCandidates(unit,target,allUnits,child);
		unit.slotFIndex = savedIndex;
		unit.slotF = savedF;
		slots[primary] = cardSlot;
	}
}
