/*
 * Chooses and sends the automated answers of one seat, the Side held in blockState, in a
 * turn-based card battle. dispatchOpcode receives each request id. For the main turn request it
 * takes the units from Conflicts.copyUnits and runs assignCandidates, prepare, computeMaps and
 * prepareSearch in that order. It then tries a chain of planners that each return a SearchNode or
 * null, and the first node's id and owner payload are sent. searchCandidates recursively scores
 * chains of plays over the ordered card ids in slots, temporarily changing shared unit state and
 * restoring it after each recursion, and keeps the best node in bestMove. Seat hostility is read
 * from the annotator's relations matrix, which markVisited and unmarkVisited also rewrite.
 */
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
import game.card.AttackCard;
import game.card.BaseCard;
import vm.ops.BranchPeephole;
import vm.ops.IncJump;
import vm.ops.SwitchChain;
import game.card.ShieldCard;
import vm.ops.ArithOp;
import vm.ops.NewOp;
import vm.ops.StoreOp2;
import vm.ops.StoreOp3;
import app.util.ObjectList;
import vm.ops.CompareJump;
import vm.ops.CompareRule;
import vm.ops.LoopRule;
import vm.ops.ReturnOp2;
import game.card.CardInfo;
import game.card.SmartExpressCard;
import vm.ops.ArrayConstant;
import vm.ops.FieldOp;
import vm.ops.GotoChain;
import vm.ops.IterRule;
import vm.ops.LoadOp2;
import app.net.ByteArrayPacket;
import app.net.Packet;
import game.card.DefenceHorse;
import vm.ops.CallChain;
import vm.ops.GotoOp;
import vm.ops.InvokeOp2;
import vm.ops.LoadRule;
import android.util.Log;
import vm.ops.BlockEnter;
import vm.ops.CompareJump2;
import vm.ops.IfMergeRef;
import vm.ops.InvokeOp;
import vm.ops.InvokeRewriter;
import vm.ops.LoopOp;
import vm.ops.NopRule;
import vm.ops.RegisterStore;
import vm.ops.ReturnOp;
import vm.ops.ValueJump;
import vm.ops.ValueOp;
import vm.ops.StoreSlotOp;
import vm.ops.IndexedStore;
import vm.ops.RegisterRelease;
import vm.ops.CallOp;
import vm.ops.InspectOp;
import vm.ops.CondJumpOp;
import vm.ops.DispatchOp;
import vm.ops.CallOp2;
import vm.ops.ReturnOp3;
import vm.ops.SwitchDispatch;
import vm.ops.FlagRule;
import vm.ops.StoreJump;
import vm.ops.StackOp;
import vm.ops.RegisterCopy;
import vm.ops.SwitchRule;
import vm.ops.FieldRule;
import vm.ops.SwitchJump;
import vm.ops.ToggleRule;
import vm.ops.LoadDispatch;
import vm.ops.BranchOp2;
import vm.ops.BranchOp;
import vm.ops.CompareOp;
import vm.ops.FlushRule;

public final class InstructionSelector
{
	/**
	 * Number of entries in the global card table. Scores add (OPCODE_COUNT - node.total) << 1,
	 * because in the written form OPCODE_COUNT - node.total << 1 the subtraction binds before the
	 * shift. With a 100-card table and a total of 3, that term is 194.
	 */
	static final int OPCODE_COUNT = GameState.cards.length;
	/**
	 * Per-card lookups that computeMaps refills for the acting unit. booleanFlags and bytesByPiece
	 * hold the play verdict and target indices of each type-3 card; altFlags and altData hold the
	 * same for type-4 cards. searchCandidates unboxes the Boolean values directly, so a key must
	 * be present when it is read.
	 */
	HashMap booleanFlags;
	HashMap bytesByPiece;
	HashMap altFlags;
	HashMap altData;
	/**
	 * edgeMap and candidateByPair hold one Boolean per (target, card) pair under the key
	 * target.kind << 10 | cardId. Card ids must stay below 1024 for the keys to stay distinct.
	 * computeMaps fills both and the search reads them.
	 */
	HashMap edgeMap;
	HashMap candidateByPair;
	HashMap lookupCache;
	/**
	 * Units whose indices BattleAi.getTeamIndices returns for the acting unit, set by prepare;
	 * null when it returns none. evaluateSwap weighs these units, and tryRegisterPair checks their
	 * count before sending a single target.
	 */
	BattleUnit[] candidates;
	/**
	 * Result of Conflicts.countSides for the acting unit, set in prepareSearch. Several cost rules
	 * compare it with a needed count, and refineChain refuses to replace a type-0 weapon while it
	 * is 3 or more.
	 */
	int spareCount;
	/**
	 * tryNewTemp emits at most maxDepth new-temp moves and counts them in spillCount. For a seat
	 * with flag 15, reset draws maxDepth as 1 or 2 and zeroes the count.
	 */
	int maxDepth;
	int spillCount;
	/**
	 * Gates the tier-1 branch of searchCandidates, which calls refineChain; reset clears it.
	 */
	boolean allowPassThrough;
	/**
	 * Best node found by the current search. Callers reset it to a fresh SearchNode(-1, null, 0)
	 * before each search. A search that finds nothing therefore leaves a root with a null owner,
	 * which evaluateMoves treats as nothing to send.
	 */
	SearchNode bestMove;
	/**
	 * Per-seat role marks indexed by seat kind. prepareSlots sizes and seeds the array,
	 * markVisited sets entries to 2 and unmarkVisited sets them to 1. canPickFor, canRelocate and
	 * filterAndSort compare entries with 1 and 2.
	 */
	int[] depths;
	/**
	 * Set when markVisited is called with this seat's own index and cleared by unmarkVisited.
	 * While it is set, isProfitable returns true at once.
	 */
	boolean inlineDecided;
	/**
	 * While true, isProfitable returns true before computing its weighted score, and an
	 * ownerIndex-2 seat lets buildMergeInsn and buildStoreInsn use the default slot. reset sets it
	 * for ownerIndex 2 and resetSearchState clears it.
	 */
	boolean allowRematerialize;
	/**
	 * Count of seats markVisited has confirmed with depth 2. Once it reaches the annotator's
	 * thiefCount, the relations toward the other seats are clamped.
	 */
	int currentIndex;
	/**
	 * computed and aggressive cache the result of needsSpill. The value is recomputed on every
	 * call while computed is false, and only reset sets computed, right after computing it for an
	 * ownerIndex-3 seat.
	 */
	boolean computed;
	boolean aggressive;
	/**
	 * depthTier, copied into limit, caps the chain depth of searchCandidates. altRange stops the
	 * search once bestMove.cost exceeds it. prepareSearch picks both from the acting unit's hand
	 * size.
	 */
	int depthTier;
	int altRange;
	/**
	 * Indexed by card id and filled by prepareSearch as 1000 minus Conflicts.cardScore for each
	 * card of the acting unit. It is added to each node's cost, so cards with a lower score give
	 * costlier nodes.
	 */
	int[] altOrder;
	/**
	 * Card ids of this seat's links, ordered by prepareSearch. During the search an entry is -1
	 * while its card is used by a node on the current chain and is put back afterwards, so one
	 * chain never uses a card twice.
	 */
	int[] slots;
	/**
	 * assignCandidates fills candidates2 with the units passing isAboveThreshold(-49) and
	 * candidates3 with those passing canPick(49), both sorted by filterAndSort. candidates2 can
	 * include this seat's own unit because canRelocate accepts equal kinds. candidates3 never
	 * does, because canPickFor rejects equal kinds.
	 */
	BattleUnit[] candidates2;
	/**
	 * Smallest depth among enabled candidates2 units, and for blockRank among the marked ones
	 * only. Both are Integer.MAX_VALUE when no unit qualifies and are set by prepare.
	 */
	int minPrimary;
	int blockRank;
	BattleUnit[] candidates3;
	/**
	 * Smallest depth among enabled candidates3 units, or Integer.MAX_VALUE if there are none, set
	 * by prepare. The flag-51 branch of planInstruction compares it with 2.
	 */
	int depth;
	/**
	 * Depth and isMarked of the unit in the context's default slot, captured by prepare. Many
	 * gating rules use them as thresholds.
	 */
	int budget;
	boolean firstFlag;
	/**
	 * aggressive2 decides whether a chain that reaches the target's depth gains 500 or is dropped
	 * with a score of -1. overflow and overflowed open the costlier branches of searchCandidates.
	 * addPairCandidates and applyPairBonus set overflowed whenever a scored chain reaches a
	 * target's depth.
	 */
	boolean aggressive2;
	boolean overflow;
	/**
	 * 1 when the acting unit has flag 30 and state.hasChanged, otherwise 0. The base step cost of
	 * a card play is depthBase + 1.
	 */
	int depthBase;
	boolean overflowed;
	/**
	 * blockState is the seat this selector plays for. context is that seat's owning room state,
	 * read for slots, mode, defaultSlot, annotator, liveness and the action queue.
	 */
	Side blockState;
	MethodRewriter context;
	
	/**
	 * Private, so instances come only from create(Side). context is taken from blockState.owner
	 * during construction, so the owner must already be set.
	 */
	private InstructionSelector(Side blockState)
	{
		this.blockState = blockState;
		context = blockState.owner;
	}
	
	private SearchNode planSingle(BattleUnit unit)
	{
		// Looks for a type-1 card, or with flag 13 a mobile card sent with subtype 1, that can be
		// passed onto a candidates2 unit whose slotA is filled. It returns that pass as op 71
		// aimed at the unit's slotAIndex. Cards are tried from the end of the link set and the
		// first passable pair wins; with no candidates2 the result is null.
		SearchNode result = null;
		if(candidates2 == null || candidates2.length <= 0)
			return result;
		IntArrayList links = unit.linkSet;
		for(int i = links.size - 1;i >= 0;i--)
		{
			int cardId = links.get(i);
			Card card = GameState.cards[cardId];
			boolean hasCard = false;
			byte subtype = 0;
			
			if(Conflicts.isCardType1(card))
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
					// slotAIndex must be non-negative as well as slotA being present, because it
					// becomes the SwitchOp's slot operand.
					if(target.slotA != null && target.slotAIndex >= 0 && BattleAi.isPassableMode(unit,target,cardId,subtype))
					{
						// The SwitchOp carries both unit kinds, the card id, the target's slotA
						// index and the subtype that marks a mobile card.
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
		// Decides whether the unit may spend its play on a self-targeted op 36 BranchRule. safe
		// starts true and each ownerIndex case may clear it; the move also needs the unit's depth
		// below scriptOffset. When liveness.desperate is set, or nothing fits, the result is null.
		SearchNode result = null;
		if(context.liveness.desperate)
			return result;
		// Result of Conflicts.countLinks(unit, true). Most cases only check nearby units when this
		// count is at most 1.
		int guardCount = Conflicts.countLinks(unit,true);
		boolean safe = true;
		switch(unit.ownerIndex)
		{
			case 2:
				// Marks the play unsafe when another candidates2 unit has depth 1 or less.
				// candidates2 can hold the unit itself, so equal kinds are skipped. Example: with
				// guardCount 1 and an ally at depth 1, safe becomes false and null is returned.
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
				// ownerIndex 0 runs the same ally scan only when its own depth is above 2; at
				// depth 2 or less it stays safe.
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
			case 3:
				// ownerIndex 3 is blocked only when isTrivial is false, its depth is at least 2,
				// the default-slot budget is 2 or less, and guardCount is at most 1.
				if(!isTrivial())
				{
					if(unit.depth >= 2 && budget <= 2)
					{
						if(guardCount <= 1)
							safe = false;
					}
				}
				break;
			case 1:
				// ownerIndex 1 is blocked outright when the budget is 2 or less and guardCount is
				// at most 1. Otherwise the ally scan applies, although it only runs while
				// guardCount is 1 or less.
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
		// Room below scriptOffset is required for any BranchRule. The op names the unit as both
		// source and target, with either the given card or the first optional card found.
		if(safe && unit.depth < unit.scriptOffset)
		{
			if(cardSlot < 0)
			{
				// no card given: use the first usable one from the unit's links
				for(int i = unit.linkSet.size - 1;i >= 0;i--)
				{
					int cardId = unit.linkSet.get(i);
					Card card = GameState.cards[cardId];
					// With no card given, the first card Conflicts.isOptionalCard accepts is
					// taken, scanning from the end of the link set.
					if(Conflicts.isOptionalCard(card,unit,false))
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
		// Returns op 22 FieldOp2 for the first candidates3 unit that BattleAi.isValidTargetMode
		// accepts for cardSlot. Validity is always checked with mode 0, while moveType only goes
		// into the op. The result is null when candidates3 is empty or no unit qualifies.
		SearchNode result = null;
		if(candidates3 == null || candidates3.length <= 0)
			return result;
		for(int i = 0;i < candidates3.length;i++)
		{
			BattleUnit target = candidates3[i];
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
		// Weighs the units that BattleAi.getMoveIndices returns as byte indices into allUnits.
		// Units passing canPick(49) count into wounded and units passing isAboveThreshold(-49)
		// count into poisoned. Op 74 ArrayLoopRule is built when poisoned is at least wounded.
		// Example: two indexed units pass isAboveThreshold(-49) and one passes canPick(49), so 2
		// >= 1 and the op is returned.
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
		// A flag-11 unit with no rage left counts as one more wounded. In the example above,
		// wounded then becomes 2 and the tie still builds the op.
		if(unit.hasFlagMatching(11,false))
		{
			if(unit.state.rage <= 0)
				wounded++;
		}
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
		// Picks up to two target kinds for op 150 SwitchOp2. Marked candidates2 units come first
		// and unmarked candidates3 units fill the remaining places, each needing canBeAttackedMode
		// for sourceIdx and cardSlot. The overflow argument, not the field of the same name,
		// decides the LoopCounter fallback.
		byte firstFree = -1;
		byte secondFree = -1;
		// With two or fewer units alive, no target is chosen, so only the op 149 fallback can
		// remain.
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
						// continue after filling firstFree, so that the same target cannot also
						// fill secondFree.
						continue;
					}
					if(secondFree < 0)
					{
						secondFree = target.kind;
						break;
					}
				}
			}
			// The second pass runs only while a place is still empty. As a byte, -1 marks an empty
			// place and a kind is non-negative.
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
		// Example: a single marked candidates2 target of kind 3 gives freeList {3}, but only when
		// candidates holds at least two units. With two targets found, the list holds both in the
		// order they were found. With neither, overflow decides between op 149 and null.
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
			data.payload = freeList;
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
		// For each candidates3 unit, starting from the last, builds at most one MoveOp (a type-2
		// card that can attack it) and one SwitchOp (a type-1 card, or under flag 13 a mobile
		// card, that can pass to it). The op is then aimed at one of the target's equipment slots.
		// MoveOp is preferred when both exist, and the first target that yields a slot choice
		// returns op 69 or op 71.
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
				// Both ops are built with -1 as their slot. The chosen equipment index is written
				// in later, through max or origin.
				int cardId = links.get(j);
				if(Conflicts.isCardType2(GameState.cards[cardId])
						&& BattleAi.canAttackUnit(unit,target,allUnits,cardId))
				{
					moveData = new MoveOp(unit.kind,target.kind,cardId,-1);
					break;
				}
			}
			for(int j = links.size - 1;j >= 0;j--)
			{
				int cardId = links.get(j);
				Card card = GameState.cards[cardId];
				boolean hasCard = false;
				byte subtype = 0;
				if(Conflicts.isCardType1(card))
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
			if(moveData != null || switchData != null)
			{
				// First choice: an unlocked slotF, when overflow is set or the target is not safe
				// to act against this unit under checks (false, true, true, false). The second
				// choice uses slotC under checks (true, false, true, false).
				if(target.slotF != null && !target.slotF.locked)
					if(overflow || !Conflicts.isSafeToAct(target,unit,allUnits,null,false,true,true,false))
					{
						if(moveData != null)
						{
							moveData.max = target.slotFIndex;
							result = new SearchNode(69,moveData,0);
						}
						else if(switchData != null)
						{
							switchData.origin = target.slotFIndex;
							result = new SearchNode(71,switchData,0);
						}
					}
				if(result == null && target.slotC != null && !target.slotC.locked)
					if(overflow || !Conflicts.isSafeToAct(target,unit,allUnits,null,true,false,true,false))
					{
						if(moveData != null)
						{
							moveData.max = target.slotCIndex;
							result = new SearchNode(69,moveData,0);
						}
						else if(switchData != null)
						{
							switchData.origin = target.slotCIndex;
							result = new SearchNode(71,switchData,0);
						}
					}
				// The last choice accepts slotF even when the target is safe, provided a pending
				// target exists or its weapon type is 0. With overflow set, the first choice
				// already takes any unlocked slotF.
				if(result == null && target.slotF != null && !target.slotF.locked)
					if(overflow || Conflicts.hasPendingTarget(target,unit,false) || target.slotF.typeId == 0)
					{
						if(moveData != null)
						{
							moveData.max = target.slotFIndex;
							result = new SearchNode(69,moveData,0);
						}
						else if(switchData != null)
						{
							switchData.origin = target.slotFIndex;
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
		// Picks the tier-1 card in slots whose trial equip gives the best summed search cost over
		// the candidates3 units, and returns it as op 21 ArrayRule. useMax true keeps the lowest
		// total and false keeps the highest. Without seedSlot the baseline is the summed cost with
		// the current equipment, which a card must strictly beat. The method sets aggressive2 and
		// overflow to true and leaves them set.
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
			if(!seedSlot)
			{
				for(int i = 0;i < candidates3.length;i++)
				{
					// bestMove is reset for each target, so each search's best cost is added on
					// its own. Afterwards the field holds only the last search's result.
					bestMove = new SearchNode(-1,null,0);
					BattleUnit target = candidates3[i];
					SearchNode filter = new SearchNode(-1,null,0);
					// filter.limit and filter.total start as the acting unit's and the target's
					// hand sizes. Each step decrements limit, and steps that take one of the
					// target's cards decrement total.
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
			// slots is walked from the end, which holds the lowest-priority ids after
			// prepareSearch's ordering.
			for(int i = slots.length - 1;i >= 0;i--)
			{
				int cardId = slots[i];
				if(cardId < 0)
					continue;
				Card card = GameState.cards[cardId];
				if(card.tier != 1)
					continue;
				// Example with seedSlot and useMax: bestValue starts at Integer.MAX_VALUE, so the
				// first tier-1 card seen is chosen at once. A later card replaces it only with a
				// smaller total.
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
				if(useMax && altTotal < bestValue)
				{
					bestValue = altTotal;bestAlt = cardId;
				}
				else if(!useMax && altTotal > bestValue)
				{
					bestValue = altTotal;bestAlt = cardId;
				}
			}
			// candidates3 is cleared only when it was built here, so a caller's candidate list
			// survives the call.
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
		// Answers request 146 with request 147 carrying one card id of the destination seat as a
		// byte. The source seat's selector may hold a cacheG entry for the destination with a
		// negative index. In that case op.width is preferred if the destination still holds it,
		// and otherwise the first card of the same suit.
		Side[] blocks = context.slots;
		Side source = blocks[op.kind];
		Side dest = blocks[op.mode];
		// cacheG is read from the source seat's own selector, not from this one.
		HashMap slotMap = source.selector.cacheG;
		IntArrayList links = dest.linkSet;
		int bestCard = -1;
		if(slotMap.containsKey(dest.kind) && ((Slot) slotMap.get(dest.kind)).index < 0)
		{
			// op.width is the card id the request names; it is also the suit reference for the
			// fallback scan.
			Card card = GameState.cards[op.width];
			int idx = links.indexOf(op.width);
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
					Card other = GameState.cards[candidate];
					if(card.suit == other.suit)
					{
						bestCard = candidate;
						break;
					}
				}
			}
		}
		// When nothing matched, or no cache entry applied, a uniformly random card of the
		// destination seat is chosen.
		if(bestCard < 0)
			bestCard = links.get(GameUtils.randomInt(links.size));
		sendByteMessage(147,(byte) bestCard);
	}
	
	private final void emitTypeCheck(BranchHandler op)
	{
		// Replies 187 with the op when the seat at op.subType passes canPick(49) with the deck
		// flag set, and otherwise 188 with no payload.
		if(canPick(49,context.slots[op.subType],true))
			sendMessage(187,op);
		else
			sendMessage(188,null);
	}
	
	private final void emitFieldCheck(OpcodeDispatch op)
	{
		// Replies 216 with the op when the default-slot unit passes isViable with the deck flag
		// set, and otherwise 217 alone.
		if(isViable(context.slots[context.defaultSlot],true))
			sendMessage(216,op);
		else
			sendMessage(217,null);
	}
	
	private final void emitCallRule(CallRule op)
	{
		// This method and the next two hand the op to static helpers that receive this selector
		// and send through it.
		LookupEmitter.emitLookupOp(this,op);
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
		// Replies 156 when the seat at op.code passes canPick(49) with the deck flag, otherwise
		// 157; neither reply carries a payload.
		if(canPick(49,context.slots[op.code],true))
			sendMessage(156,null);
		else
			sendMessage(157,null);
	}
	
	private final void emitReturnBranch(ReturnBranch op)
	{
		// Sets op.mode before sending 235. It is always 1 when that seat's depth is below 3, and
		// otherwise 1 or 0 with equal chance from GameUtils.randomInt(100) < 50.
		if(context.slots[op.kind].depth < 3)
			op.mode = 1;
		else if(GameUtils.randomInt(100) < 50)
			op.mode = 1;
		else
			op.mode = 0;
		sendMessage(235,op);
	}
	
	private void refineChain(BattleUnit unit, BattleUnit target, BattleUnit[] allUnits, int cardSlot, int primary, SearchNode filter)
	{
		// Tries equipping the tier-1 card cardSlot as the unit's weapon (slotF) as one search
		// step. It returns early when the node's bound is already 3, when flag 2 forbids a type-0
		// weapon, or when generalId 36 forbids any other type. A step is added only when bonus is
		// positive; the child op 21 costs bonus, and the search then recurses with the card
		// equipped and removed from slots.
		if(filter.bound >= 3)
			return;
		// oldSlot keeps the current weapon so that both the trial equip and the nested search can
		// be undone.
		Weapon oldSlot = unit.slotF;
		Weapon card = (Weapon) GameState.cards[cardSlot];
		if(unit.hasFlagMatching(2,false) && card.typeId == 0)
			return;
		if(unit.script.generalId == 36 && card.typeId != 0)
			return;
		// compare coverage with the current slot and with the candidate equipped
		boolean wasCovered = Conflicts.isSafeToAct(unit,target,allUnits,null,true,true,true,true);
		// slotF is swapped to the candidate only for the second check and put back at once. The
		// shared unit is therefore unchanged whichever early return follows.
		unit.slotF = card;
		boolean nowCovered = Conflicts.isSafeToAct(unit,target,allUnits,null,true,true,true,true);
		unit.slotF = oldSlot;
		int bonus = 0;
		if(nowCovered)
		{
			// When the swap gives coverage, an identical weapon type is pointless, and a type-0
			// weapon is kept while spareCount is 3 or more.
			if(oldSlot != null)
			{
				if(card.typeId == oldSlot.typeId)
					return;
				if(oldSlot.typeId == 0 && spareCount >= 3)
					return;
			}
			switch(card.typeId)
			{
				// A type-0 weapon is worth equipping only when state.name is positive or the unit
				// holds more links than its depth; otherwise the step is dropped.
				case 0:
					if(unit.state.name > 0 || unit.linkSet.size > unit.depth)
						break;
					return;
				case 2:
					if(target.script.male != unit.script.male)
						break;
				default:
			}
		}
		// bonus gets 1 for having no weapon and 1 for newly gained coverage. Example: no weapon
		// held and coverage gained gives bonus 2. A held weapon of another type with coverage both
		// before and after gives 0, so nothing is added.
		if(oldSlot == null)
			bonus++;
		if(!wasCovered && nowCovered)
			bonus++;
		if(bonus <= 0)
			return;
		// The ArrayRule names the unit and the card to equip; the child's cost is the bonus.
		ArrayRule data = new ArrayRule(unit.kind,cardSlot);
		SearchNode child = new SearchNode(21,data,bonus);
		child.attachParent(filter);
		// Each weapon step lowers limit and raises bound, so one chain holds at most three weapon
		// swaps.
		child.limit--;
		child.bound++;
		// slots[primary] is -1 and the unit wears the card only for the nested search. All four
		// values are restored in reverse order afterwards.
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




    private void addPairCandidates(BattleUnit host,
                                   BattleUnit target,
                                   BattleUnit[] units,
                                   int cardIndex,
                                   int slot,
                                   SearchNode node,
                                   byte roleMode) {
        // Caps the chain at five pair plays through the node's weight, which each step built here
        // raises by one.
        if (node.weight >= 5)
            return;

        Card card = GameState.cards[cardIndex];
        int[] ids = { cardIndex }; // single-card subset
        // The play is gated first. The host must be retreating per BattleAi.isRetreating. A flag-5
        // target is skipped when the node's total is 0 or less, and a host with a target link
        // cannot hit a flag-65 target. A target shield of type 1 or 2 blocks plays that lack
        // coverage under the conditions below.
        boolean ok = BattleAi.isRetreating(host);
        if (ok && target.hasFlagMatching(5, false) && node.total <= 0)
            ok = false;
        if (ok && host.hasTargetLink() && target.hasFlagMatching(65, false))
            ok = false;
        if (ok && !BattleAi.hasCoverage(host, ids, false) && target.slotE != null) {
            if (target.slotE.shieldType == 1) {
                if (BattleAi.allCellsClear(ids, host))
                    ok = false;
            } else if (target.slotE.shieldType == 2) {
                AttackCard ac = null;
                if (Conflicts.matchesCardOpt(card, host, false))
                    ac = (AttackCard) card;
                // && binds tighter than ||. Any non-zero roleMode therefore blocks on its own,
                // while roleMode 0 blocks only an attack-type-0 card while the host has no type-10
                // weapon.
                if (roleMode != 0 || ac != null && ac.attackType == 0 &&
                    (host.slotF == null || host.slotF.typeId != 10))
                    ok = false;
            }
        }

        if (ok) {
            // spillCost starts at depthBase + 1. It gains one for a type-9 weapon with no target
            // cards left, one when the host is armed but not spent, and one in the type-2 shield
            // case. A type-3 target shield resets it to 1, and strict liveness raises it to the
            // target's depth for a host at depth 1 or less.
            int spillCost = depthBase + 1;
            if (host.slotF != null)
                switch (host.slotF.typeId) {
                    case 9:
                        if (node.total <= 0) spillCost++;
                        break;
                }
            if (host.state.armed && !host.state.spent)
                spillCost++;
            if (!BattleAi.hasCoverage(host, ids, false) && roleMode == 0 &&
                target.slotE != null && target.slotE.shieldType == 2) {
                AttackCard ac = (AttackCard) card;
                if (ac.attackType == 2 || ac.attackType == 0 && host.slotF != null && host.slotF.typeId == 10)
                    spillCost++;
            }
            if (target.slotE != null && target.slotE.shieldType == 3)
                spillCost = 1;

            if (context.liveness.strict && host.depth <= 1 && spillCost < target.depth)
                spillCost = target.depth;
            // Against a flag-45 target, a one-step play is refused unless roleMode 0 allows it.
            // Attack type 0 then needs a type-10 weapon and a positive evaluateSwap with range
            // mode 2; other attack types pass.
            if (target.hasFlagMatching(45, false)) {
                ok = spillCost > 1;
                if (!ok && roleMode == 0) {
                    int attackType = ((AttackCard) card).attackType;
                    if (attackType == 0) {
                        if (host.slotF != null && host.slotF.typeId == 10)
                            ok = evaluateSwap(host, target, units, spillCost, 2, false) > 0;
                    } else {
                        ok = true;
                    }
                }
            } else if (roleMode == 0 && ((AttackCard) card).attackType == 0 &&
                       host.slotF != null && host.slotF.typeId == 10) {
                ok = evaluateSwap(host, target, units, spillCost, 2, false) > 0;
            }
        }

        // The final gate checks that the host can act against the target using only this card id.
        if (ok)
            ok = Conflicts.isSafeToAct(host, target, units, ids, true, true, true, true);

        if (ok) {
            // Base score. Example: limit 4, OPCODE_COUNT 100, total 2 and altOrder 900 give 4 +
            // (100 - 2) * 2 + 900 = 1100.
            int score = node.limit + (OPCODE_COUNT - node.total << 1) + altOrder[cardIndex];
            // cardCost repeats the spillCost rules while the weapon bonuses are added to score. It
            // is the amount the chain's mark accumulates for this play.
            int cardCost = depthBase + 1;
            // Weapon-type bonuses. For example, a type-3 weapon adds 50 against a target with
            // terrain type 0 and 30 otherwise, and types 4 and 0 scale with spareCount at 5 and 6
            // per spare.
            if (host.slotF != null)
                switch (host.slotF.typeId) {
                    case 6:
                        if (node.limit <= 1 && candidates3 != null && candidates3.length >= 2)
                            score += 8;
                        break;
                    case 9:
                        if (node.total <= 0) { cardCost++; score += 15; }
                        break;
                    case 10:
                        if (target.slotE != null && target.slotE.shieldType == 2) score += 20;
                        if (target.hasFlagMatching(45, false)) score += 5;
                        break;
                    case 4:
                        score += spareCount * 5;
                        break;
                    case 0:
                        score += spareCount * 6;
                        break;
                    case 7:
                        if (target.slotC != null || target.slotD != null)
                            score += 2;
                        break;
                    case 3:
                        if (BattleAi.hasTerrainType(target, 0))
                            score += 50;
                        else
                            score += 30;
                        break;
                    case 1:
                        if (target.slotE != null)
                            score += 20;
                        break;
                    case 2:
                        if (target.script.male != host.script.male)
                            score += 5;
                        break;
                }
            if (node.total <= 0)
                score += 5;
            if (target.slotE == null)
                score += 10;
            // A host that is armed but not spent adds its chain weight plus 10 to the score and
            // costs one more step.
            boolean campaignLocked = host.state.armed && !host.state.spent;
            if (campaignLocked) {
                score += node.weight + 10;
                cardCost++;
            }
            // roleModes 1 and 3 come from the flag-3 and flag-6 plays in searchCandidates. They
            // skip the shield bonus and the marked-target swap check.
            boolean ignoreKindBonus = roleMode == 1 || roleMode == 3;

            boolean enterSafe = BattleAi.hasCoverage(host, ids, false);
            if (!enterSafe && !ignoreKindBonus && target.slotE != null && target.slotE.shieldType == 2) {
                AttackCard ac = (AttackCard) card;
                if (ac.attackType == 2 || ac.attackType == 0 && host.slotF != null && host.slotF.typeId == 10) {
                    score += 10;
                    cardCost++;
                }
            }
            // A type-3 target shield fixes the card cost at 1, overriding the increments above.
            boolean reposition = target.slotE != null && target.slotE.shieldType == 3;
            if (reposition)
                cardCost = 1;
            if (cardCost > 1 && target.hasFlagMatching(45, false))
                cardCost++;

            if (context.liveness.strict && host.depth <= 1 && cardCost < target.depth)
                cardCost = target.depth;

            score += cardCost;

            // A parent node with id 143, the base type-3 step, adds 30 to the score.
            if (node.id == 143)
                score += 30;

            if (host.hasFlagMatching(65, false)) {
                int allegiance = BattleAi.getAllegiance(card, host);
                if (allegiance == 0 || allegiance == 2)
                    score += 50;
            } else if (host.hasFlagMatching(71, false) && roleMode == 3) {
                score += BaseCard.PRICES[1];
            }

            // Only the first matching target flag in this chain applies. Each of them removes 30,
            // while flag 65 removes 50 only for allegiance 0 or 2.
            if (target.hasFlagMatching(40, false) && target.linkSet.size > 0)
                score -= 30;
            else if (target.hasFlagMatching(32, false))
                score -= 30;
            else if (target.hasFlagMatching(0, false))
                score -= 30;
            else if (target.hasFlagMatching(64, false))
                score -= 30;
            else if (target.hasFlagMatching(65, false)) {
                int allegiance = BattleAi.getAllegiance(card, host);
                if (allegiance == 0 || allegiance == 2)
                    score -= 50;
            }

            // the move would reach the target's depth
            if (target.depth <= node.mark + cardCost) {
                // Reaching the target's depth adds 500 in aggressive mode and otherwise drops the
                // node with score -1. Either way overflowed is set, which later opens the overflow
                // branches of searchCandidates and lets a bypassing evaluateMoves send.
                if (aggressive2) {
                    score += 500;
                } else {
                    score = -1;
                }
                overflowed = true;
            }

            // For roleMode 0, roleMode is replaced by the host's cell type code and flipMode is
            // set to the card's type code. Other modes send flipMode 1.
            byte flipMode = 0;
            if (roleMode == 0) {
                roleMode = BattleAi.getCellTypeCode(host, 1);
                flipMode = BattleAi.getCardTypeCode(ids);
            } else {
                flipMode = 1;
            }

            // For a marked target and an attack card with non-zero attackType, evaluateSwap must
            // be positive, and its result is weighted by 50. Example: a swap score of 2 adds 100.
            if (score > 0 && target.isMarked && !ignoreKindBonus) {
                if (((AttackCard) card).attackType != 0) {
                    int swapScore = evaluateSwap(host, target, units, cardCost, flipMode, false);
                    if (swapScore <= 0)
                        score = -1;
                    else
                        score += swapScore * 50;
                }
            }

            // An optional card at this index is worth nothing while the target's depth still
            // exceeds the cost.
            if (score > 0 && Conflicts.isOptionalCardAt(cardIndex, host, true)) {
                if (target.depth > cardCost)
                    score = 0;
            }

            if (score > 0) {
                int dispatchKind = host.kind;
                int targetCell = target.kind;
                // The op carries the host and target kinds as bytes, the card ids, both mode
                // codes, and whether the host was armed but not spent.
                BranchPeephole inst = new BranchPeephole((byte) dispatchKind, (byte) targetCell, ids, roleMode, flipMode, campaignLocked);

                SearchNode entry = new SearchNode(24, inst, score);
                entry.attachParent(node);
                entry.weight++;
                entry.mark += cardCost;
                entry.limit--;

                // mark the card slot as used while the move is queued, then restore it
                boolean savedReady = host.state.spent;
                if (host.state.armed)
                    host.state.spent = true;
                slots[slot] = -1;
                // state.name counts the plays made along this chain; refineChain's type-0 rule
                // reads it. It is decremented again after the recursion.
                host.state.name++;
                searchCandidates(host, target, units, entry);
                if (host.state.armed)
                    host.state.spent = savedReady;
                slots[slot] = cardIndex;
                host.state.name--;
            }
        }
    }

    /**
     * Never relocates onto a unit of the same kind. Otherwise the relation must be strictly above
     * threshold, with special cases for owner indexes 2 and 3 in mode 0.
     * (Hostility test behind canPick and isSelectable; canRelocate below is its opposite, the
     * friendliness test.)
     */
    private boolean canPickFor(int threshold,
                               BattleUnit host,
                               BattleUnit candidate,
                               boolean deck) {
        // Each branch compares relations[host][candidate] with threshold strictly. Example: with
        // threshold 49, a relation of 50 passes and 49 does not.
        if (host.kind == candidate.kind)
            return false;

        switch (context.mode) {
            case 0:
                switch (host.ownerIndex) {
                    case 2:
                        // For ownerIndex 2 with deck set, an ownerIndex-0 candidate passes exactly
                        // when isProfitable holds, whatever its relation.
                        if (deck && candidate.ownerIndex == 0)
                            return isProfitable();
                        else if (context.annotator.relations[host.kind][candidate.kind] > threshold)
                            return true;
                        else
                            return false;
                    case 3:
                        // ownerIndex 3 judges an ownerIndex-0 candidate by isTrivial alone. For
                        // others whose relation is not above threshold, it falls back to the role
                        // mark in depths: 2 is required when needsSpill holds and 1 otherwise.
                        if (candidate.ownerIndex == 0)
                            return isTrivial();

                        boolean profile = context.annotator.relations[host.kind][candidate.kind] > threshold;
                        if (!profile)
                            if (needsSpill())
                                profile = depths[candidate.kind] == 2;
                            else if (depths[candidate.kind] == 1)
                                profile = true;
                        return profile;
                    case 0:
                    case 1:
                    default:
                        if (context.annotator.relations[host.kind][candidate.kind] > threshold)
                            return true;
                        else
                            return false;
                }
            default:
                if (context.annotator.relations[host.kind][candidate.kind] > threshold) return true;
                else return false;
        }
    }

    private static boolean canTargetWith(BattleUnit unit,
                                            BattleUnit target,
                                            BattleUnit[] slots,
                                            int[] ids) {
        // Static gate for a single-card play. The unit must be retreating per BattleAi, a flag-5
        // target must still hold cards, and the unit must be able to act against the target with
        // these card ids.
        boolean ok = BattleAi.isRetreating(unit);
        if (ok && target.hasFlagMatching(5, false) && target.linkSet.size <= 0)
            ok = false;
        if (ok)
            ok = Conflicts.isSafeToAct(unit, target, slots, ids, true, true, true, true);
        return ok;
    }

    private boolean evaluateMoves(BattleUnit host,
                                 BattleUnit[] units,
                                 SearchNode node,
                                 int[] allowed,
                                 boolean bypass) {

        // walk up to the first-level node of the chain
        SearchNode entry = node;
        while (entry.depth > 1) entry = entry.parent;

        // Sends the first move of the best chain and reports whether it did. Nothing is sent for
        // the root node with its null owner, or for a chain that starts with op 143 while the
        // node's weight is 0 or less. allowed lists ids that must not be sent: a first move whose
        // id is in the list is dropped.
        boolean attempt = false;
        if (entry == null || entry.owner == null) {
            // nothing to send
        } else if (entry.id == 143 && node.weight <= 0) {
            // nothing to send
        } else if (allowed != null) {
            attempt = true;
            for (int i = 0; i < allowed.length; i++) {
                if (entry.id == allowed[i]) {
                    attempt = false;
                    break;
                }
            }
        } else {
            attempt = true;
        }

        if (attempt) {
            // With bypass set, sending also needs overflowed, meaning that some scored chain
            // reached a target's depth.
            if (bypass && !overflowed)
                attempt = false;
            else {
                SearchNode letter = null;
                switch (entry.id) {
                    // A first move of op 24 may be widened into op 102 SwitchChain, which hits
                    // several targets. Effect 0 applies to a type-6 weapon whose single linked
                    // card is the op's only card, and effect 2 to a host with no weapon and flag
                    // 58. Both reach 4 targets when the host is burning and 3 otherwise; effect 1
                    // applies to any burning host, with 2 targets.
                    case 24:
                        if (candidates3 != null && candidates3.length > 0) {
                            // i is the op 24 payload. Its code field is the primary target kind,
                            // and its slots, size, level and flag are copied into the wider op.
                            BranchPeephole i = (BranchPeephole) entry.owner;
                            boolean mr = false;
                            int effectType = -1;
                            int maxTargets = 0;
                            if (host.slotF != null && host.slotF.typeId == 6) {
                                boolean replace = false;
                                if (host.linkSet.size == 1) {
                                    int spreadCard = host.linkSet.get(0);
                                    if (i.slots.length == 1 && i.slots[0] == spreadCard) {
                                        replace = true;
                                    }
                                }
                                if (replace) {
                                    mr = true;
                                    effectType = 0;
                                    maxTargets = host.state.isBurning ? 4 : 3;
                                }
                            }
                            if (!mr && host.slotF == null) {
                                if (host.hasFlagMatching(58, false)) {
                                    mr = true;
                                    effectType = 2;
                                    maxTargets = host.state.isBurning ? 4 : 3;
                                }
                            }
                            if (!mr && host.state.isBurning) {
                                mr = true;
                                effectType = 1;
                                maxTargets = 2;
                            }
                            if (mr) {
                                SwitchChain mrI = new SwitchChain(
                                    host.kind, i.slots,
                                    i.size, i.level,
                                    i.flag,
                                    (byte) effectType,
                                    (byte) maxTargets);
                                // The primary target goes first, followed by ready candidates3
                                // units that armor allows, until maxTargets is reached. The list
                                // is never empty here, so a widened op is always sent.
                                IntArrayList targets = new IntArrayList();
                                targets.add(i.code); // primary target
                                for (int t = 0; t < candidates3.length && targets.size < maxTargets; t++) {
                                    BattleUnit sub = candidates3[t];
                                    if (sub.kind == i.code)
                                        continue; // already included
                                    if (BattleAi.isReady(sub) && Conflicts.armorAllows(mrI, sub.kind, units))
                                        targets.add(sub.kind);
                                }
                                if (targets.size > 0) {
                                    byte[] targetBytes = new byte[targets.size];
                                    for (int t = 0; t < targets.size; t++)
                                        targetBytes[t] = (byte) targets.get(t);
                                    mrI.filter(targetBytes);
                                    letter = new SearchNode(102, mrI, 0);
                                }
                            }
                        }
                        break;
                }

                if (letter != null) {
                    // The widened op replaces the original. Otherwise the chain's first move goes
                    // out unchanged.
                    sendMessage(letter.id, letter.owner);
                } else {
                    sendMessage(entry.id, entry.owner);
                }
            }
        }
        return attempt;
    }

    private boolean canPlayCards(BattleUnit host,
                                    BattleUnit[] units,
                                    byte[] targets,
                                    int[] ids) {
        // Decides whether the cards in ids should be played on targets, and returns only
        // gateResult. passUnconditional only enables the count check that follows. With no targets
        // it stays true while gateResult stays false, so an empty target list is refused.
        boolean passUnconditional = false;
        boolean gateResult = false;

        boolean clearProfile = BattleAi.canAttackFromCells(host, units[context.defaultSlot], ids);
        if (targets == null || targets.length <= 0) {
            passUnconditional = true;
        } else {
            switch (host.ownerIndex) {
                case 0:
                    // ownerIndex 0 refuses when any target passing isViable has depth 1 or less.
                    passUnconditional = true;
                    gateResult = true;
                    for (int i = 0; i < targets.length; i++) {
                        BattleUnit u = units[targets[i]];
                        if (isViable(u, false) && u.depth <= 1) {
                            gateResult = false;
                            break;
                        }
                    }
                    break;
                case 1:
                    passUnconditional = true;
                    // ownerIndex 1 refuses when the budget is 2 or less and the host can attack
                    // from its cells. Otherwise it refuses when some viable target is at depth 1
                    // or less and holds 2 cards or fewer.
                    if (budget <= 2 && clearProfile)
                        gateResult = false;
                    else {
                        gateResult = true;
                        for (int i = 0; i < targets.length; i++) {
                            BattleUnit u = units[targets[i]];
                            if (isViable(u, false) && u.depth <= 1 && u.linkSet.size <= 2) {
                                gateResult = false;
                                break;
                            }
                        }
                    }
                    break;
                case 2:
                    // ownerIndex 2 in mode 0, with budget 2 or less and the cell attack available,
                    // accepts at once and skips the count check. Otherwise it applies the
                    // ownerIndex-1 scan.
                    if (context.mode == 0 && budget <= 2 && clearProfile) {
                        passUnconditional = false;
                        gateResult = true;
                    } else {
                        passUnconditional = true;
                        gateResult = true;
                        for (int i = 0; i < targets.length; i++) {
                            BattleUnit u = units[targets[i]];
                            if (isViable(u, false) && u.depth <= 1 && u.linkSet.size <= 2) {
                                gateResult = false;
                                break;
                            }
                        }
                    }
                    break;
                case 3:
                    // ownerIndex 3 goes on to the count check when isTrivial holds. It refuses for
                    // a low budget with the cell attack available, and otherwise accepts without
                    // the count check.
                    if (isTrivial()) {
                        passUnconditional = true;
                        gateResult = true;
                    } else if (budget <= 2 && clearProfile) {
                        passUnconditional = true;
                        gateResult = false;
                    } else {
                        passUnconditional = false;
                        gateResult = true;
                    }
                    break;
                default:
                    passUnconditional = true;
                    gateResult = true;
                    break;
            }
        }

        // The count check ignores flag-45 targets and needs at least one target passing
        // canPick(49), with no more isAboveThreshold(-49) targets than those. Example: 1 kept and
        // 2 found refuses; 2 kept and 2 found accepts.
        if (passUnconditional && gateResult && targets != null && targets.length > 0) {
            int debuffKept = 0;
            int pacifyFound = 0;
            for (int i = targets.length - 1; i >= 0; i--) {
                BattleUnit u = units[targets[i]];
                if (u.hasFlagMatching(45, false))
                    continue;
                if (canPick(49, u, false))
                    debuffKept++;
                else if (isAboveThreshold(-49, u, false))
                    pacifyFound++;
            }
            if (debuffKept <= 0 || pacifyFound > debuffKept)
                gateResult = false;
        }

        return gateResult;
    }

    /**
     * Plans an IncJump (青囊) for the unit's last linked slot. Returns null when nothing is linked
     * or 青囊 was used this turn.
     */
    private SearchNode buildSelfInsn(BattleUnit unit) {
        if (unit.linkSet.size <= 0 || unit.state.lifeCounter > 0)
            return null;

        // ownerIndex 0 aims at another unit only while some seat has a relation above 49; other
        // owners do so whenever candidates2 is non-empty. The target is then candidates2[0], the
        // first after sorting. If that unit is already at scriptOffset depth or more, null is
        // returned rather than falling back to the unit itself.
        boolean ok = false;
        switch (unit.ownerIndex) {
            case 0:
                boolean critical = anyScoreAbove(49);
                if (critical && candidates2 != null && candidates2.length > 0)
                    ok = true;
                break;
            default:
                if (candidates2 != null && candidates2.length > 0)
                    ok = true;
        }
        if (ok) {
            BattleUnit dest = candidates2[0];
            if (dest.depth >= dest.scriptOffset)
                dest = null;

            if (dest != null) {
                int slotIndex = unit.linkSet.get(unit.linkSet.size - 1);
                IncJump i = new IncJump(unit.kind, dest.kind, slotIndex);
                SearchNode entry = new SearchNode(131, i, 0); // 青囊 as the host reads it
                return entry;
            }
        } else {
            // Without an outside target, the unit uses its last linked card on itself when its
            // depth is below scriptOffset.
            if (unit.depth < unit.scriptOffset) {
                int slotIndex = unit.linkSet.get(unit.linkSet.size - 1);
                IncJump i = new IncJump(unit.kind, unit.kind, slotIndex);
                SearchNode entry = new SearchNode(131, i, 0); // 青囊 as the host reads it
                return entry;
            }
        }

        return null;
    }


    /**
     * Per seat kind, a Slot entry read by applyPairBonus and by other seats' emitMoveCheck; a
     * non-negative index allows the pair move. It is allocated by prepareSlots and cleared by
     * reset.
     */
    HashMap cacheG;
    SearchNode bestNode;
    boolean searching;
    /**
     * Units that chooseCheapestOperand scans for flags and equipment; when null, that scan is
     * skipped and all three facts stay false.
     */
    BattleUnit[] tempSlotPool;
    int turn;

    private SearchNode findSortedMatch(BattleUnit unit, BattleUnit[] pool, int depth) {
        // Builds op 76 StoreOp2, with a free unit as left and a unit it should help as right. The
        // free targets passing canPick(0) are tried in order. For each, its heal targets are
        // examined, and the first free unit that finds a match wins. The sort reads slotF of every
        // entry.
        SearchNode result = null;
        BattleUnit[] active = BattleAi.getFreeTargets(unit, pool, depth);
        if (active != null && active.length > 0) {
            BattleUnit[] ordered = filterAndSort(0, active, true);
            if (ordered != null && ordered.length > 0) {
                // bubble sort by slot priority, lowest first
                for (int i = 0; i < ordered.length - 1; i++) {
                    boolean stable = true;
                    // The bubble pass runs from the end, so cheaper weapon costs move forward; a
                    // pass with no swaps ends the sort early.
                    for (int j = ordered.length - 1; j > i; j--) {
                        int curr = Conflicts.costOf(ordered[j - 1].slotF.typeId);
                        int next = Conflicts.costOf(ordered[j].slotF.typeId);
                        if (curr > next) {
                            BattleUnit tmp = ordered[j - 1];
                            ordered[j - 1] = ordered[j];
                            ordered[j] = tmp;
                            stable = false;
                        }
                    }
                    if (stable) {
                        break;
                    }
                }
                result = null;
                for (int i = 0; i < ordered.length; i++) {
                    BattleUnit sorted = ordered[i];
                    BattleUnit[] needy = BattleAi.getHealTargets(sorted, pool, null);
                    if (needy != null && needy.length > 0) {
                        if (!BattleAi.needsMove(sorted, pool, context.mode, false)) {
                            // When BattleAi.needsMove reports no move, the first heal target is
                            // taken directly.
                            StoreOp2 fallback = new StoreOp2(unit.kind, depth);
                            fallback.left = sorted.kind;
                            fallback.right = needy[0].kind;
                            result = new SearchNode(76, fallback, 0);
                        } else {
                            // Otherwise a heal target passing canPick(-1) is preferred; in the
                            // general case that means a relation of 0 or more, since relations are
                            // ints. Failing that, the last isAboveThreshold(0) target with depth 2
                            // or more is used, provided it is this unit or not ownerIndex 0.
                            BattleUnit[] hit = filterAndSort(-1, needy, true);
                            if (hit != null && hit.length > 0) {
                                StoreOp2 move = new StoreOp2(unit.kind, depth);
                                move.left = sorted.kind;
                                move.right = hit[0].kind;
                                result = new SearchNode(76, move, 0);
                            } else {
                                BattleUnit[] sims = filterAndSort(0, needy, false);
                                if (sims != null && sims.length > 0) {
                                    for (int j = sims.length - 1; j >= 0; j--) {
                                        BattleUnit cand = sims[j];
                                        if (cand.depth >= 2
                                                && (unit.kind == cand.kind || cand.ownerIndex != 0)) {
                                            StoreOp2 back = new StoreOp2(unit.kind, depth);
                                            back.left = sorted.kind;
                                            back.right = cand.kind;
                                            result = new SearchNode(76, back, 0);
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (result != null) {
                        break;
                    }
                }
            }
        }
        return result;
    }

    private SearchNode tryLoadSpill(BattleUnit unit, BattleUnit[] pool, boolean flag) {
        // Needs at least two links and mana 0 or less. ownerIndex 0 goes ahead when some relation
        // is above 49 while candidates2 is present, or when its own depth is below scriptOffset;
        // other owners need candidates2. The move goes to the first ally from filterAndSort(-49,
        // allies, false), which must be at depth 2 or less unless flag is set.
        if (unit.linkSet.size < 2 || unit.state.mana > 0) {
            return null;
        }
        boolean ok = false;
        switch (unit.ownerIndex) {
            case 0:
                if (anyScoreAbove(49) && candidates2 != null && candidates2.length > 0) {
                    ok = true;
                }
                if (!ok && unit.depth < unit.scriptOffset) {
                    ok = true;
                }
                break;
            default:
                if (candidates2 != null && candidates2.length > 0) {
                    ok = true;
                }
                break;
        }
        if (!ok) {
            return null;
        }
        BattleUnit[] allies = BattleAi.getActiveAllies(pool);
        if (allies != null && allies.length > 0) {
            // This filter keeps allies passing canRelocate with limit -49, which includes this
            // seat's own unit.
            BattleUnit[] ba = filterAndSort(-49, allies, false);
            if (ba != null && ba.length > 0) {
                if (!(ba[0].depth <= 2 || flag)) {
                    return null;
                }
                // the last two entries of the link set
                int[] locs = new int[2];
                for (int i = 0; i < locs.length; i++) {
                    locs[i] = unit.linkSet.get(unit.linkSet.size - i - 1);
                }
                // Only the last link, locs[0], is vetted: if Conflicts.isOptionalCardAt accepts
                // it, no move is returned. Otherwise op 118 ArithOp carries both card ids.
                if (!Conflicts.isOptionalCardAt(locs[0], unit, true)) {
                    ArithOp fallTemp = new ArithOp(unit.kind, ba[0].kind);
                    fallTemp.values2 = locs;
                    return new SearchNode(118, fallTemp, 0);
                }
            }
        }
        return null;
    }

    private void applyPairBonus(BattleUnit swappable, BattleUnit target, BattleUnit[] pool, int i, int potentialDistance,
                                SearchNode limitBest) {
        // Builds op 146 StoreOp for card i against the target when candidateByPair allows the
        // pair. A cacheG entry for the target can override that permission, by whether its index
        // is non-negative. This override is skipped when the unit has flag 9, or has flag 5 or 21
        // while the node's limit is 1 or less.
        int key = target.kind << 10 | i;
        // Unboxing requires computeMaps to have stored this key for the target and card.
        boolean single = (Boolean) candidateByPair.get(key);
        if (single
                && !(swappable.hasFlagMatching(9, false)
                || ((swappable.hasFlagMatching(5, false)
                || swappable.hasFlagMatching(21, false))
                && limitBest.limit <= 1))) {
            if (cacheG.containsKey(target.kind)) {
                single = ((Slot) cacheG.get(target.kind)).index >= 0;
            }
        }
        if (single) {
            // Cost is altOrder + 10 + steps + weight, where steps is 1, or 2 with 10 more against
            // a type-2 shield. Example: altOrder 900, no shield and weight 0 give 900 + 10 + 1 + 0
            // = 911.
            int base = altOrder[i] + 10;
            int index = 1;
            if (target.slotE != null && target.slotE.shieldType == 2) {
                base += 10;
                index++;
            }
            base += index + limitBest.weight;
            // Reaching the target's depth with mark plus steps follows the same 500 or -1 rule as
            // addPairCandidates and sets overflowed.
            if (target.depth <= limitBest.mark + index) {
                if (this.aggressive2) {
                    base += 500;
                } else {
                    base = -1;
                }
                overflowed = true;
            }
            if (base > 0) {
                StoreOp pack = new StoreOp(swappable.kind, target.kind, i);
                SearchNode unpack = new SearchNode(146, pack, base);
                unpack.attachParent(limitBest);
                unpack.mark += index;
                unpack.limit--;
                // potentialDistance is the position of card i in slots. It is set to -1 for the
                // nested search and restored afterwards.
                this.slots[potentialDistance] = -1;
                searchCandidates(swappable, target, pool, unpack);
                this.slots[potentialDistance] = i;
            }
        }
    }

    private void addMoveCandidates(BattleUnit battleUnit, BattleUnit battleUnit2, BattleUnit[] displayCards, int i,
                                   int potentialDistance, SearchNode result, byte uiCandidatevolt) {
        // Adds up to three op 71 SwitchOp children for passing card i to the target, each searched
        // with the taken item removed: the target's shield, its defence horse, and a random card
        // from its links. The card must be passable with the given subtype. The node's score
        // counts these steps, so one chain holds at most three.
        if (BattleAi.isPassableMode(battleUnit, battleUnit2, i, uiCandidatevolt)
                && result.score < 3) {
            int start;
            boolean bonus;
            boolean tool;
            // The shield branch applies to an unlocked slotE, unless the target has flag 77 and
            // the shield type is 0. A type-3 shield on a target below scriptOffset costs 0 and
            // lowers mark by one, instead of costing altOrder.
            if (battleUnit2.slotE != null && !battleUnit2.slotE.locked
                    && (!battleUnit2.hasFlagMatching(77, false)
                    || battleUnit2.slotE.shieldType != 0)) {
                start = altOrder[i];
                bonus = battleUnit2.slotE != null && battleUnit2.slotE.shieldType == 3;
                if (bonus && battleUnit2.depth < battleUnit2.scriptOffset) {
                    tool = true;
                    start = 0;
                } else {
                    tool = false;
                }
                SearchNode binary = new SearchNode(71, new SwitchOp(
                        battleUnit.kind, battleUnit2.kind, i, battleUnit2.slotEIndex, uiCandidatevolt), start);
                binary.attachParent(result);
                binary.mark -= tool ? 1 : 0;
                binary.limit--;
                binary.score++;
                // search without the shield, then put it back
                ShieldCard temp2 = battleUnit2.slotE;
                battleUnit2.slotE = null;
                this.slots[potentialDistance] = -1;
                searchCandidates(battleUnit, battleUnit2, displayCards, binary);
                this.slots[potentialDistance] = i;
                battleUnit2.slotE = temp2;
            }
            // The horse branch applies to an unlocked slotD, and only when the unit is not safe to
            // act against the target under checks (true, true, true, false).
            if (battleUnit2.slotD != null && !battleUnit2.slotD.locked
                    && !Conflicts.isSafeToAct(battleUnit, battleUnit2,
                    displayCards, null, true, true, true, false)) {
                start = altOrder[i];
                SwitchOp op = new SwitchOp(
                        battleUnit.kind,
                        battleUnit2.kind,
                        i,
                        battleUnit2.slotDIndex,
                        uiCandidatevolt);
                SearchNode node = new SearchNode(71, op, start);
                node.attachParent(result);
                node.limit--;
                node.score++;
                DefenceHorse saved = battleUnit2.slotD;
                battleUnit2.slotD = null;
                this.slots[potentialDistance] = -1;
                searchCandidates(battleUnit, battleUnit2, displayCards, node);
                this.slots[potentialDistance] = i;
                battleUnit2.slotD = saved;
            }
            // The random-card branch needs cards left in the node's total, and at least two when
            // the target has flag 21 or 5; it decrements total. Returning here skips only this
            // branch, since the other two have already run.
            if (result.total <= 0 || (result.total <= 1
                    && (battleUnit2.hasFlagMatching(21, false) || battleUnit2.hasFlagMatching(5, false))))
                return;
            int rand;
            rand = altOrder[i];
            int pick = GameUtils.randomInt(battleUnit2.linkSet.size);
            int x = battleUnit2.linkSet.get(pick);
            SwitchOp switchOp = new SwitchOp(battleUnit.kind, battleUnit2.kind, i, x, uiCandidatevolt);
            SearchNode node = new SearchNode(71, switchOp, rand);
            node.attachParent(result);
            node.limit--;
            node.total--;
            node.score++;
            this.slots[potentialDistance] = -1;
            searchCandidates(battleUnit, battleUnit2, displayCards, node);
            this.slots[potentialDistance] = i;
        }
    }

    private boolean canRelocate(int limit, BattleUnit a, BattleUnit b, boolean ewT) {
        // Mirror of canPickFor: the same kind always passes, and otherwise the relation must be
        // strictly below limit. Example: limit 0 with relation -5 passes, while relation 0 fails.
        // In mode 0, ownerIndex 2 with ewT judges an ownerIndex-0 unit by !isProfitable.
        // ownerIndex 3 judges one by !isTrivial, ignores limit, and rejects positive relations.
        // For zero or negative relations it requires depths 1 when needsSpill holds and 2
        // otherwise.
        if (a.kind != b.kind) {
            switch (context.mode) {
                case 0:
                    switch (a.ownerIndex) {
                        case 2:
                            if (ewT && b.ownerIndex == 0) {
                                return !isProfitable();
                            } else {
                                return this.context.annotator.relations[a.kind][b.kind] < limit;
                            }
                        case 3:
                            if (b.ownerIndex == 0) {
                                return !isTrivial();
                            } else if (!((this.context.annotator.relations[a.kind][b.kind] > 0))) {
                                if (this.needsSpill()) {
                                    return this.depths[b.kind] == 1;
                                } else {
                                    return this.depths[b.kind] == 2;
                                }
                            }
                            break;
                        default:
                            return this.context.annotator.relations[a.kind][b.kind] < limit;
                    }
                    break;
                default:
                    if (this.context.annotator.relations[a.kind][b.kind] < limit)
                        return true;
            }
        } else {
            return true;
        }
        return false;
    }

    private BattleUnit[] filterMovable(BattleUnit[] cards) {
        // Collects the enabled units other than this seat and the default slot, then bubble-sorts
        // them. A deeper unit moves ahead of a shallower one. At equal depth a value score
        // decides, and the higher score moves later. Remaining ties put later the unit covered
        // against the default unit, then the one with a weapon, the dearer weapon, or more links.
        // The result is null when no unit qualifies.
        ObjectList supports = new ObjectList();
        for (int i = 0; i < cards.length; i++) {
            BattleUnit r = cards[i];
            if (r.kind != blockState.kind
                    && r.kind != context.defaultSlot
                    && !r.isDisabled) {
                supports.add(r);
            }
        }
        if (supports.size > 0) {
            BattleUnit[] temp = new BattleUnit[supports.size];
            for (int i = 0; i < temp.length; i++) {
                temp[i] = ((BattleUnit) supports.get(i));
            }
            BattleUnit el = cards[context.defaultSlot];
            // bubble sort: most valuable units end up last
            for (int i = 0; i < temp.length - 1; i++) {
                boolean sorted = true;
                for (int j = temp.length - 1; j > i; j--) {
                    boolean swap = false;
                    BattleUnit x = temp[j - 1];
                    BattleUnit y = temp[j];
                    if (x.depth >= y.depth + 1) {
                        swap = false;
                    } else if (y.depth >= x.depth + 1) {
                        swap = true;
                    } else {
                        boolean xTrap = Conflicts.isSafeToAct(x, blockState, cards, null, true, true, true, false);
                        boolean yTrap = Conflicts.isSafeToAct(y, blockState, cards, null, true, true, true, false);
                        boolean xOp = Conflicts.isSafeToAct(x, el, cards, null, true, true, true, false);
                        boolean yOp = Conflicts.isSafeToAct(y, el, cards, null, true, true, true, false);
                        // Example: 3 links, depth 2, a weapon and no other equipment score 30 + 40
                        // + 20 = 90. Under ownerIndex 0 or 1, 40 is added for coverage against the
                        // default unit when that unit's depth is 2 or less, and 20 otherwise.
                        int xSc = x.linkSet.size * 10
                                + x.depth * 20
                                + (x.slotE == null ? 0 : 20)
                                + (x.slotF == null ? 0 : 20)
                                + (x.slotC == null ? 0 : 10)
                                + (x.slotD == null ? 0 : 10);
                        int ySc = y.linkSet.size * 10
                                + y.depth * 20
                                + (y.slotE == null ? 0 : 20)
                                + (y.slotF == null ? 0 : 20)
                                + (y.slotC == null ? 0 : 10)
                                + (y.slotD == null ? 0 : 10);
                        // ownerIndex 2 adds no coverage bonus. ownerIndex 3 also adds 20 for
                        // coverage against this seat's own unit.
                        switch (blockState.ownerIndex) {
                            case 0:
                            case 1:
                                if (el.depth <= 2) {
                                    xSc += xOp ? 40 : 0;
                                    ySc += yOp ? 40 : 0;
                                } else {
                                    xSc += xOp ? 20 : 0;
                                    ySc += yOp ? 20 : 0;
                                }
                                break;
                            case 2:
                                break;
                            case 3:
                                if (el.depth <= 2) {
                                    xSc += (xTrap ? 20 : 0) + (xOp ? 40 : 0);
                                    ySc += (yTrap ? 20 : 0) + (yOp ? 40 : 0);
                                } else {
                                    xSc += (xTrap ? 20 : 0) + (xOp ? 20 : 0);
                                    ySc += (yTrap ? 20 : 0) + (yOp ? 20 : 0);
                                }
                                break;
                        }
                        if (xSc > ySc) {
                            swap = true;
                        } else if (xSc == ySc) {
                            if (xOp && !yOp) {
                                swap = true;
                            } else if (xOp == yOp) {
                                if (x.slotF != null && y.slotF == null) {
                                    swap = true;
                                } else if (x.slotF != null && y.slotF != null) {
                                    if (Conflicts.costOf(x.slotF.typeId) > Conflicts.costOf(y.slotF.typeId)) {
                                        swap = true;
                                    } else if (Conflicts.costOf(x.slotF.typeId) == Conflicts.costOf(y.slotF.typeId)
                                            && x.linkSet.size > y.linkSet.size) {
                                        swap = true;
                                    }
                                } else if (x.slotF == null && y.slotF == null && x.linkSet.size > y.linkSet.size) {
                                    swap = true;
                                }
                            }
                        }
                    }
                    if (swap) {
                        BattleUnit tmp = temp[j - 1];
                        temp[j - 1] = temp[j];
                        temp[j] = tmp;
                        sorted = false;
                    }
                }
                if (sorted) {
                    break;
                }
            }
            return temp;
        } else {
            return null;
        }
    }

    private SearchNode tryNewTemp(BattleUnit info) {
        // Within the maxDepth budget, tryLoadLocal is tried first. Otherwise op 107 NewOp is
        // emitted when the unit is deep enough, and counted in spillCount. ownerIndex 0 needs
        // depth 3 when there are no loyal or traitor seats, and otherwise 4 or 5 depending on
        // whether some relation is above 49; other owners need depth 3.
        SearchNode result = null;
        if (spillCount < maxDepth) {
            result = tryLoadLocal(info, -1);
            if (result == null) {
                boolean flag = false;
                if (info.ownerIndex == 0) {
                    Conflicts t = this.context.annotator;
                    if (t.loyalCount > 0 || t.traitorCount > 0) {
                        if (anyScoreAbove(49)) {
                            flag = info.depth >= 4;
                        } else {
                            flag = info.depth >= 5;
                        }
                    } else {
                        flag = info.depth >= 3;
                    }
                } else {
                    flag = info.depth >= 3;
                }
                if (flag) {
                    spillCount++;
                    NewOp newOp = new NewOp(info.kind);
                    result = new SearchNode(107, newOp, 0);
                }
            }
        }
        return result;
    }

    private final SearchNode chooseCheapestOperand(BattleUnit battleUnit, boolean isLimit) {
        // Chooses one of the unit's tier-2 shield cards as op 20 StoreOp3. Enabled units in
        // tempSlotPool supply three facts: whether any has flag 30, whether any wears a type-10
        // weapon, and whether any has slotB. Each shield is scored from these facts and the unit's
        // current shield.
        SearchNode result = null;
        IntArrayList tv = new IntArrayList();
        // tv is filled from the end of the link set, so tv[0] is the unit's last linked card.
        for (int j = battleUnit.linkSet.size - 1; j >= 0; j--) {
            int temp = battleUnit.linkSet.get(j);
            if (GameState.cards[temp].tier == 2) {
                tv.add(temp);
            }
        }
        if (tv.size <= 0)
            return result;
        boolean flag = false;
        boolean ok = false;
        boolean slotE = false;
        if (tempSlotPool != null) {
            for (int i = tempSlotPool.length - 1; i >= 0; i--) {
                BattleUnit k = tempSlotPool[i];
                if (k.isDisabled) {
                    continue;
                }
                flag = k.hasFlagMatching(30, false) ? true : flag;
                ok = k.slotF != null && k.slotF.typeId == 10 ? true : ok;
                slotE = k.slotB != null ? true : slotE;
            }
        }
        // Example: with no shield worn, a type-3 candidate scores 1 + 1 = 2 when flag 30 was seen,
        // with no slotB and no flag 45. A type-2 candidate while a type-10 weapon was seen scores
        // 1 - 10 = -9.
        int[] dics = new int[tv.size];
        for (int i = tv.size - 1; i >= 0; i--) {
            int num = tv.get(i);
            ShieldCard c = (ShieldCard) GameState.cards[num];
            int tmp = 0;
            if (c.shieldType == 0
                    && (battleUnit.hasFlagMatching(31, false)
                    || battleUnit.hasFlagMatching(40, false))) {
                tmp += 10;
            }
            if (battleUnit.slotE != null) {
                if (battleUnit.slotE.shieldType != c.shieldType) {
                    switch (battleUnit.slotE.shieldType) {
                        case 0:
                            tmp -= battleUnit.isMarked ? 1 : 0;
                            break;
                        case 1:
                            tmp -= battleUnit.isMarked ? 1 : 0;
                            break;
                        case 2:
                            tmp += (battleUnit.isMarked || ok) ? 1 : 0;
                            tmp += battleUnit.hasFlagMatching(45, false) ? 1 : 0;
                            break;
                        case 3:
                            if (battleUnit.depth < battleUnit.scriptOffset) {
                                tmp++;
                            } else {
                                tmp -= flag ? 1 : 0;
                                tmp -= slotE ? 1 : 0;
                            }
                            break;
                    }
                }
            } else {
                tmp++;
                switch (c.shieldType) {
                    case 2:
                        tmp -= ok ? 10 : 0;
                        tmp -= battleUnit.hasFlagMatching(45, false) ? 1 : 0;
                        break;
                    case 3:
                        tmp += flag ? 1 : 0;
                        tmp += slotE ? 1 : 0;
                        tmp += battleUnit.hasFlagMatching(45, false) ? 1 : 0;
                        break;
                }
            }
            dics[i] = tmp;
        }
        int k = -1;
        // With isLimit the lowest score wins; otherwise the highest positive one does. Strict
        // comparisons keep the earlier entry on ties. With isLimit false, a score of zero or less
        // is never chosen, so k can stay -1 and null is returned.
        if (isLimit) {
            int min = Integer.MAX_VALUE;
            for (int j = 0; j < dics.length; j++) {
                int v = dics[j];
                if (v < min) {
                    k = j;
                    min = v;
                }
            }
        } else {
            int max = Integer.MIN_VALUE;
            for (int j = 0; j < dics.length; j++) {
                int v = dics[j];
                if (v > 0 && v > max) {
                    k = j;
                    max = v;
                }
            }
        }
        if (k >= 0) {
            StoreOp3 rand = new StoreOp3(battleUnit.kind, tv.get(k));
            result = new SearchNode(20, rand, 0);
        }
        return result;
    }






    SearchNode bestInsn;

    int currentProcedure;



    boolean allowShare;





    /**
     * Decides whether the unit should retreat and builds the matching node,
     * or returns null when retreating is not worthwhile.
     */
    private SearchNode buildCopyInsn(
            app.slots.BattleUnit unit, app.slots.BattleUnit[] units, int defaultIdx) {
        // A unit at depth 1 or less always retreats. Deeper units of ownerIndex 0 or 1, or of
        // ownerIndex 3 when isTrivial fails, retreat while the default-slot unit is at depth 2 or
        // less. Otherwise an ownerIndex-0 unit at full depth with no relation above 49 gives up,
        // as does ownerIndex 2 with a shallow default unit; the rest count their retreat targets.
        byte[] retreatTargets;
        boolean friendly = false;
        if (unit.depth <= 1) {
            friendly = true;
            retreatTargets = app.slots.BattleAi.getRetreatIndices(unit, units, defaultIdx);
        } else {
            app.slots.BattleUnit slot = units[context.defaultSlot];
            switch (unit.ownerIndex) {
                case 0:
                case 1:
                    if (slot.depth <= 2) {
                        friendly = true;
                    }
                    break;
                case 3:
                    if (!isTrivial() && slot.depth <= 2) {
                        friendly = true;
                    }
                    break;
                default:
                    break;
            }
            if (!friendly) {
                boolean hasEphemeral = anyScoreAbove(49);
                if (unit.ownerIndex == 0
                        && unit.depth >= unit.scriptOffset
                        && !hasEphemeral) {
                    retreatTargets = null;
                } else if (unit.ownerIndex == 2
                        && slot.depth <= 2) {
                    retreatTargets = null;
                } else {
                    retreatTargets = app.slots.BattleAi.getRetreatIndices(unit, units, defaultIdx);
                    if (retreatTargets != null) {
                        int enemyCount = 0;
                        int allyCount = 0;
                        // Targets passing canPick(49) add to allyCount and those passing
                        // isAboveThreshold(-49) add to enemyCount, each counting twice at depth 1
                        // or less. Example: one canPick target at depth 1 gives 2; against that,
                        // one other target at depth 3 gives 1 and a missing depth of 3 adds 1, so
                        // 2 >= 2 and the unit retreats.
                        for (int i = 0; i < retreatTargets.length; i++) {
                            app.slots.BattleUnit target = units[retreatTargets[i]];
                            if (canPick(
                                    49,
                                    target,
                                    false)) {
                                allyCount++;
                                if (target.depth <= 1) {
                                    allyCount++;
                                }
                            } else if (isAboveThreshold(
                                    -49,
                                    target,
                                    false)) {
                                enemyCount++;
                                if (target.depth <= 1) {
                                    enemyCount++;
                                }
                            }
                        }
                        if (unit.scriptOffset - unit.depth >= 3) {
                            enemyCount++;
                        }
                        if (enemyCount > 0 && enemyCount >= allyCount) {
                            friendly = true;
                        }
                    }
                }
            } else {
                retreatTargets = app.slots.BattleAi.getRetreatIndices(unit, units, defaultIdx);
            }
        }
        if (friendly) {
            // retreatTargets can be null here when BattleAi.getRetreatIndices returns none for a
            // friendly unit; the op carries it as it is.
            LoopRule cop =
                    new LoopRule(unit.kind, defaultIdx, retreatTargets);
            return new SearchNode(73, cop, 0);
        }
        return null;
    }

    private SearchNode buildMoveInsn(
            app.slots.BattleUnit unit, app.slots.BattleUnit[] units, boolean proposed) {
        // Plays one or more linked cards on a single opposing unit as op 103 CompareJump.
        // Opponents from BattleAi.getOpposingUnits are kept and sorted by filterAndSort with
        // isAboveThreshold(0). Conflicts.pickBest then assigns each offered card to a target.
        app.slots.BattleUnit[] enemies = null;
        if (unit.linkSet.size > 0) {
            enemies = app.slots.BattleAi.getOpposingUnits(unit, units);
            if (enemies != null && enemies.length > 0) {
                enemies = filterAndSort(0, enemies, false);
            }
        }
        if (enemies == null || enemies.length <= 0) {
            return null;
        }
        app.util.IntArrayList chain = new app.util.IntArrayList(unit.linkSet.size);
        // When not proposed, up to the last two cards are offered, if the unit is below
        // scriptOffset and state.frame is under 2. When proposed, and some relation is above 49,
        // every card from the end down to index calcThreatLevel is offered. Example: 5 links and a
        // level of 3 offer the cards at indices 4 and 3.
        if (!proposed) {
            if (unit.depth < unit.scriptOffset
                    && unit.state.frame < 2) {
                for (int j = unit.linkSet.size - 1; j >= 0; j--) {
                    chain.add(unit.linkSet.get(j));
                    if (chain.size >= 2) break;
                }
            }
        } else {
            if (anyScoreAbove(49)) {
                int limit =
                        app.slots.BattleAi.calcThreatLevel(
                                unit,
                                units,
                                context.mode);
                for (int j = unit.linkSet.size - 1;
                        j >= 0 && j >= limit;
                        j--) {
                    chain.add(unit.linkSet.get(j));
                }
            }
        }
        if (chain.size <= 0) {
            return null;
        }
        int[] candidates = chain.toArray();
        byte[] assignment =
                Conflicts.pickBest(candidates, enemies, units, context);
        if (assignment == null) {
            return null;
        }
        // Keep only the candidates assigned to the same target as the first one.
        chain.clear();
        chain.add(candidates[0]);
        for (int j = 1; j < candidates.length; j++) {
            if (assignment[j] == assignment[0]) {
                chain.add(candidates[j]);
            }
        }
        int[] indices = chain.toArray();
        CompareJump chainInsn =
                new CompareJump(
                        unit.kind, assignment[0]);
        chainInsn.slots = indices;
        return new SearchNode(103, chainInsn, 0);
    }

    private SearchNode buildNewInsn(app.slots.BattleUnit unit) {
        // Needs links and energy 0 or less, and prefers tryLoadLocal's move. Otherwise the last
        // linked card is vetted: at depth 1 or less it must not be optional, matched at its
        // position, type 9, or tier 2 while no shield is worn. The vetted card only gates the
        // result: op 86 names the first candidates3 unit without flag 45.
        if (unit.linkSet.size <= 0 || unit.state.energy > 0) {
            return null;
        }
        SearchNode dropInsn = tryLoadLocal(unit, -1);
        if (dropInsn != null) {
            return dropInsn;
        }
        int cell = unit.linkSet.get(unit.linkSet.size - 1);
        game.card.Card bottom = GameState.cards[cell];
        if (unit.depth <= 1) {
            if (Conflicts.isOptionalCard(bottom, unit, false)) {
                cell = -1;
            } else if (Conflicts.matchesCardAt(bottom, unit)) {
                cell = -1;
            } else if (Conflicts.isCardType9(bottom)) {
                cell = -1;
            } else if (Conflicts.isCardTier2(bottom)
                    && unit.slotE == null) {
                cell = -1;
            }
        } else {
            int profitable = Conflicts.countLinks(unit, false);
            // For a deeper unit the move is dropped when countLinks(unit, false) is at least half
            // the hand. Example: 2 counted links in a 4-card hand give 4 >= 4, so the move is
            // dropped.
            if ((profitable << 1) >= unit.linkSet.size) {
                cell = -1;
            }
        }
        if (cell >= 0 && candidates3 != null && candidates3.length > 0) {
            for (int i = 0; i < candidates3.length; i++) {
                app.slots.BattleUnit r = candidates3[i];
                if (!r.hasFlagMatching(45, false)) {
                    // 反间 on r, sent as the host reads it (CondJumpOp, 86)
                    vm.ops.CondJumpOp dne =
                            new vm.ops.CondJumpOp(
                                    unit.kind, r.kind);
                    return new SearchNode(86, dne, 0);
                }
            }
        }
        return null;
    }

    private static SearchNode buildLocalAccessInsn(
            app.slots.BattleUnit unit, boolean proposed) {
        // Static. From the last linked card down, a tier-4 card gives op 18 when slotC is empty or
        // proposed is set. A tier-3 card gives op 19 when slotD is empty or proposed is set,
        // unless the unit has flag 72 and depth above 1. The first card that produces a node wins.
        SearchNode cell = null;
        for (int i = unit.linkSet.size - 1; i >= 0; i--) {
            int cid = unit.linkSet.get(i);
            game.card.Card c = GameState.cards[cid];
            switch (c.tier) {
                case 4:
                    if (unit.slotC == null || proposed) {
                        vm.ops.ConstantPush lit =
                                new vm.ops.ConstantPush(
                                        unit.kind, cid);
                        cell = new SearchNode(18, lit, 0);
                    }
                    break;
                case 3:
                    if (unit.hasFlagMatching(72, false)
                            && unit.depth > 1) {
                        cell = null;
                        break;
                    }
                    if (unit.slotD == null || proposed) {
                        vm.ops.SlotOp2 sz =
                                new vm.ops.SlotOp2(unit.kind, cid);
                        cell = new SearchNode(19, sz, 0);
                    }
                    break;
                default:
                    break;
            }
            if (cell != null) break;
        }
        return cell;
    }

    private SearchNode buildMergeInsn(
            app.slots.BattleUnit unit, app.slots.BattleUnit[] units) {
        // Gated by a unit found with Conflicts.findUnitByCode, trying the codes 0x1b, 0x29, 0x04
        // and 0x1f in that order; the found unit must pass canPick(0). It only gates: the move
        // passes a type-1 card, or a flag-13 mobile card, onto any unit with a filled slotB, as op
        // 71 at that unit's slotBIndex.
        app.slots.BattleUnit c2 = null;
        SearchNode dupGroup = null;
        byte bi = Conflicts.findUnitByCode(0x1b, units);
        if (bi < 0) {
            bi = Conflicts.findUnitByCode(0x29, units);
        }
        if (bi < 0) {
            bi = Conflicts.findUnitByCode(0x04, units);
        }
        if (bi < 0) {
            bi = Conflicts.findUnitByCode(0x1f, units);
        }
        if (bi < 0) {
            return null;
        }
        c2 = units[bi];
        if (!canPick(0, c2, false)) {
            return null;
        }
        // For an ownerIndex-2 seat the found unit may not be the default slot unless
        // allowRematerialize is set.
        if (bi == context.defaultSlot
                && blockState.ownerIndex == 2
                && !allowRematerialize) {
            return null;
        }
        app.util.IntArrayList group = unit.linkSet;
        for (int i = group.size - 1; i >= 0; i--) {
            int cell = group.get(i);
            game.card.Card c = GameState.cards[cell];
            boolean targeted = false;
            int bte = 0;
            if (Conflicts.isCardType1(c)) {
                bte = 0;
                targeted = true;
            } else if (unit.hasFlagMatching(13, false)
                    && app.slots.BattleAi.isMobileCard(c, unit)) {
                bte = 1;
                targeted = true;
            }
            if (targeted) {
                for (int j = units.length - 1; j >= 0; j--) {
                    app.slots.BattleUnit other = units[j];
                    if (other.slotB == null || other.slotBIndex < 0) continue;
                    if (app.slots.BattleAi.isPassableMode(
                            unit,
                            other,
                            cell,
                            (byte) bte)) {
                        vm.ops.SwitchOp swap =
                                new vm.ops.SwitchOp(
                                        unit.kind,
                                        other.kind,
                                        cell,
                                        other.slotBIndex,
                                        (byte) bte);
                        dupGroup = new SearchNode(71, swap, 0);
                    }
                    if (dupGroup != null) break;
                }
                if (dupGroup != null) {
                    break;
                }
            }
        }
        return dupGroup;
    }

    private SearchNode buildCallInsn(
            app.slots.BattleUnit unit, app.slots.BattleUnit[] units, int defaultIdx) {
        // Returns op 144 StoreConstant for the first candidates3 unit that BattleAi.canBeHitBy
        // accepts. Both callers pass a card id as the third argument.
        if (candidates3 == null || candidates3.length <= 0) {
            return null;
        }
        for (int i = 0; i < candidates3.length; i++) {
            app.slots.BattleUnit r = candidates3[i];
            if (app.slots.BattleAi.canBeHitBy(
                    unit, r, units, defaultIdx)) {
                vm.ops.StoreConstant co =
                        new vm.ops.StoreConstant(
                                unit.kind, r.kind, defaultIdx);
                return new SearchNode(144, co, 0);
            }
        }
        return null;
    }

    private SearchNode buildRangeInsn(
            app.slots.BattleUnit unit, app.slots.BattleUnit[] units, boolean proposed) {
        // Builds op 202 CompareRule, with value2 a card and value1 a target kind. It needs phase 0
        // or less, links, and a unit among getAlliesWithActions that passes canPick(49); the first
        // such unit is the default target. When proposed and the hand exceeds calcThreatLevel, the
        // hand is sorted and its last card is used.
        if (unit.state.phase > 0 || unit.linkSet.size <= 0) {
            return null;
        }
        app.slots.BattleUnit[] enemies =
                app.slots.BattleAi.getAlliesWithActions(unit, units);
        byte bi = -1;
        int bd = -1;
        if (enemies != null && enemies.length > 0) {
            app.slots.BattleUnit[] ephemeralPick =
                    filterAndSort(49, enemies, true);
            app.slots.BattleUnit[] fieldPick =
                    filterAndSort(0, enemies, false);
            if (ephemeralPick == null || ephemeralPick.length <= 0) {
                return null;
            }
            if (proposed) {
                int limit =
                        app.slots.BattleAi.calcThreatLevel(
                                unit,
                                units,
                                context.mode);
                if (unit.linkSet.size > limit) {
                    Conflicts.sortIndicesByScore(
                            unit,
                            units,
                            context);
                    bd = unit.linkSet.get(unit.linkSet.size - 1);
                    bi = ephemeralPick[0].kind;
                }
            } else if (spareCount > 0) {
                Conflicts.sortByScore(
                        unit,
                        units,
                        context,
                        true);
                int cell = -1;
                for (int i = 0; i < unit.linkSet.size; i++) {
                    int candidate = unit.linkSet.get(i);
                    // With exactly one spare, a card that Conflicts.isCardMatch accepts is
                    // skipped; with more spares, the first card is taken.
                    if (spareCount > 1
                            || !Conflicts.isCardMatch(candidate, unit)) {
                        cell = candidate;
                        break;
                    }
                }
                if (cell >= 0) {
                    game.card.Card c = GameState.cards[cell];
                    // Rank 10 or more targets the first canPick(49) unit. Rank 4 or more targets
                    // the last non-self fieldPick unit holding 2 or more cards, since the loop
                    // does not stop at the first. Failing those, rank 7 or more falls back to the
                    // canPick(49) unit. Example: rank 8 with no such fieldPick unit gives the
                    // canPick unit, while rank 5 gives nothing.
                    if (c.rank >= 10) {
                        bd = cell;
                        bi = ephemeralPick[0].kind;
                    }
                    if (bd < 0 && c.rank >= 4
                            && fieldPick != null
                            && fieldPick.length > 0) {
                        for (int j = 0; j < fieldPick.length; j++) {
                            app.slots.BattleUnit c2 =
                                    fieldPick[j];
                            if (c2.kind == unit.kind) continue;
                            if (c2.linkSet.size >= 2) {
                                bd = cell;
                                bi = c2.kind;
                            }
                        }
                    }
                    if (bd < 0 && c.rank >= 7) {
                        bd = cell;
                        bi = ephemeralPick[0].kind;
                    }
                }
                // The hand was reordered by sortByScore above; sortIndicesByScore is applied again
                // afterwards, as in the other branches that call sortByScore.
                Conflicts.sortIndicesByScore(
                        unit,
                        units,
                        context);
            }
        }
        if (bd < 0 || bi < 0) {
            return null;
        }
        CompareRule dup = new CompareRule(unit.kind);
        dup.value2 = bd;
        dup.value1 = bi;
        return new SearchNode(202, dup, 0);
    }

    /**
     * Returns true when acting is allowed outright or when a weighted score
     * comparing the current slot's unit with the opposing side is positive.
     */
    private boolean isProfitable() {
        // Returns true early in four cases: inlineDecided is set, there are no loyal and no
        // traitor seats, the default unit is at depth 2 or less, or allowRematerialize is set.
        // Otherwise the score compares this seat, bi, with the default unit, r, in steps of 10 and
        // 20.
        if (inlineDecided) {
            return true;
        }
        app.slots.BattleUnit r =
                context.slots[context.defaultSlot];
        if (context.annotator.loyalCount <= 0
                && context.annotator.traitorCount <= 0) {
            return true;
        }
        if (r.depth <= 2) {
            return true;
        }
        if (allowRematerialize) {
            return true;
        }
        app.slots.BattleUnit bi = blockState;
        boolean e1can =
                Conflicts.isSafeToAct(
                        bi,
                        r,
                        context.slots,
                        null,
                        true,
                        true,
                        true,
                        true);
        boolean bc =
                Conflicts.isSafeToAct(
                        r,
                        bi,
                        context.slots,
                        null,
                        true,
                        true,
                        true,
                        true);
        boolean e2can =
                Conflicts.hasPendingTarget(bi, r, false);
        boolean bcounter =
                Conflicts.hasPendingTarget(r, bi, false);
        // Example: e1can true and bc false give +20; 3 own links +30; r's 2 links -20; 1 missing
        // own depth -10; 2 missing for r +20. thiefCount 2 with loyalCount 0 adds +20, and there
        // are no shields, so the total is 60 and the result is true.
        int cost = 0;
        cost += e1can ? +10 : 0;
        cost += bc ? -10 : +10;
        cost += bi.linkSet.size * +10;
        cost += r.linkSet.size * -10;
        cost += (bi.scriptOffset - bi.depth) * -10;
        cost += (r.scriptOffset - r.depth) * +10;
        cost +=
                (context.annotator.thiefCount
                                - context.annotator.loyalCount
                                - 1)
                        * +20;
        cost += (r.slotE != null) ? (e2can ? +20 : -20) : 0;
        cost += (bi.slotE != null) ? (!bcounter ? +20 : -20) : 0;
        return cost > 0;
    }

    private SearchNode buildStoreInsn(
            app.slots.BattleUnit unit, app.slots.BattleUnit[] units) {
        // Uses the same finder gate as buildMergeInsn. It then plays a type-2 card that can attack
        // a unit with a filled slotB, returning op 69 MoveOp at that unit's slotBIndex; cards are
        // tried from the end and the first hit wins.
        app.slots.BattleUnit c2 = null;
        SearchNode fold = null;
        byte bi = Conflicts.findUnitByCode(0x1b, units);
        if (bi < 0) {
            bi = Conflicts.findUnitByCode(0x29, units);
        }
        if (bi < 0) {
            bi = Conflicts.findUnitByCode(0x04, units);
        }
        if (bi < 0) {
            bi = Conflicts.findUnitByCode(0x1f, units);
        }
        if (bi < 0) {
            return null;
        }
        c2 = units[bi];
        if (!canPick(0, c2, false)) {
            return null;
        }
        if (bi == context.defaultSlot
                && blockState.ownerIndex == 2
                && !allowRematerialize) {
            return null;
        }
        app.util.IntArrayList group = unit.linkSet;
        for (int i = group.size - 1; i >= 0; i--) {
            int cell = group.get(i);
            game.card.Card c = GameState.cards[cell];
            if (!Conflicts.isCardType2(c)) continue;
            for (int j = units.length - 1; j >= 0; j--) {
                app.slots.BattleUnit other = units[j];
                if (other.slotB == null || other.slotBIndex < 0) continue;
                if (app.slots.BattleAi.canAttackUnit(
                        unit, other, units, cell)) {
                    MoveOp iconst =
                            new MoveOp(
                                    unit.kind,
                                    other.kind,
                                    cell,
                                    other.slotBIndex);
                    fold = new SearchNode(69, iconst, 0);
                }
                if (fold != null) break;
            }
            if (fold != null) {
                break;
            }
        }
        return fold;
    }

    private SearchNode buildSwapInsn(
            app.slots.BattleUnit unit, app.slots.BattleUnit[] units, boolean proposed) {
        // The last linked berserk cell decides. tryRegisterPair runs for it with mode 1 and
        // proposed as its overflow argument, and its result is returned even when null.
        SearchNode sized = null;
        for (int i = unit.linkSet.size - 1; i >= 0; i--) {
            int cell = unit.linkSet.get(i);
            if (app.slots.BattleAi.isBerserkCell(cell, unit)) {
                return tryRegisterPair(unit, units, cell, (byte) 1, proposed);
            }
        }
        return sized;
    }

    /**
     * Sends the opposing side's action; when it holds more cards than allowed,
     * the surplus cards are listed in the message.
     */
    private final void emitMove(int dst) {
        // A flag-14 seat that is not rooted replies 152 ReturnOp2 when it holds more cards than
        // calcThreatLevel allows, and 17 with its kind otherwise.
        if (blockState.hasFlagMatching(14, false)
                && !blockState.state.isRooted) {
            int overwritten =
                    app.slots.BattleAi.calcThreatLevel(
                            blockState,
                            context.slots,
                            context.mode);
            if (blockState.linkSet.size > overwritten) {
                sendMessage(152, new ReturnOp2(blockState.kind));
                return;
            }
            sendByteMessage(17, blockState.kind);
            return;
        }
        int overwritten =
                app.slots.BattleAi.calcThreatLevel(
                        blockState, context.slots,
                        context.mode);
        // Otherwise the surplus, hand size minus level, is listed from the end of the hand after
        // sortIndicesByScore. Example: 6 links and a level of 4 list the cards at positions 5 and
        // 4. With no surplus, a bare IincOp is sent under the given id.
        int drop = blockState.linkSet.size - overwritten;
        if (drop > 0) {
            Conflicts.sortIndicesByScore(blockState, context.slots, context);
            vm.ops.IincOp dot =
                    new vm.ops.IincOp(blockState.kind);
            dot.count = drop;
            int[] d = new int[drop];
            int base = blockState.linkSet.size;
            for (int i = 0; i < d.length; i++) {
                d[i] = blockState.linkSet.get(base - 1 - i);
            }
            dot.choices = d;
            sendMessage(dst, dot);
            return;
        }
        sendMessage(dst, new vm.ops.IincOp(blockState.kind));
    }

    private boolean isTrivial() {
        // True only with no loyal seats, no thief seats and exactly one traitor seat in the
        // annotator's counts.
        return context.annotator.loyalCount <= 0
                && context.annotator.thiefCount <= 0
                && context.annotator.traitorCount == 1;
    }

    private SearchNode buildIndexedStoreInsn(
            app.slots.BattleUnit unit, app.slots.BattleUnit[] units) {
        // Like buildStoreInsn but without the finder gate. Only candidates2 units with a filled
        // slotA are aimed at, giving op 69 at slotAIndex.
        SearchNode last = null;
        if (candidates2 == null || candidates2.length <= 0) {
            return null;
        }
        app.util.IntArrayList group = unit.linkSet;
        for (int i = group.size - 1; i >= 0; i--) {
            int cell = group.get(i);
            game.card.Card c = GameState.cards[cell];
            if (!Conflicts.isCardType2(c)) continue;
            for (int j = candidates2.length - 1; j >= 0; j--) {
                app.slots.BattleUnit other = candidates2[j];
                if (other.slotA == null || other.slotAIndex < 0) continue;
                if (app.slots.BattleAi.canAttackUnit(
                        unit, other, units, cell)) {
                    MoveOp xstore =
                            new MoveOp(
                                    unit.kind,
                                    other.kind,
                                    cell,
                                    other.slotAIndex);
                    last = new SearchNode(69, xstore, 0);
                }
                if (last != null) break;
            }
            if (last != null) {
                break;
            }
        }
        return last;
    }

/**
 * Chooses the next move for a unit and sends it.
 */


    // Groups the unit's linked cards by allegiance, then tries the first two
    // cards of a group holding at least two, in a fixed group order, as op 59.
    private SearchNode matchPairedOp(BattleUnit unit, BattleUnit[] units, boolean flag) {
        // A card that matchesCardOpt accepts is allowed only when flag is set, and optional or
        // type-9 cards reject the pair. The pair must also pass canPlayCards on its attack indices
        // to yield op 59 IterRule with mode 2.
        if (unit.linkSet.size < 2) {
            return null;

        } else {
            IntArrayList cat2 = new IntArrayList(unit.linkSet.size);
            IntArrayList cat0 = new IntArrayList(unit.linkSet.size);
            IntArrayList cat3 = new IntArrayList(unit.linkSet.size);
            IntArrayList cat1 = new IntArrayList(unit.linkSet.size);
            SearchNode result = null;

            for (int i = unit.linkSet.size - 1; i >= 0; i--) {
                int cardIdx = unit.linkSet.get(i);
                int ownership = BattleAi.getAllegiance(GameState.cards[cardIdx], unit);
                switch (ownership) {
                    case 0: {
                        cat0.add(cardIdx);
                        break;
                    }
                    case 1: {
                        cat1.add(cardIdx);
                        break;
                    }
                    case 2: {
                        cat2.add(cardIdx);
                        break;
                    }
                    case 3: {
                        cat3.add(cardIdx);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
            // Groups are tried in the order allegiance 1, 3, 0, 2, and the first two cards of a
            // qualifying group form the pair.
            IntArrayList chosen = null;
            for (int i = 0; i < 4; i++) {
                switch (i) {
                    case 0: {
                        if (cat1.size >= 2) {
                            chosen = cat1;
                        }
                        break;
                    }
                    case 1: {
                        if (cat3.size >= 2) {
                            chosen = cat3;
                        }
                        break;
                    }
                    case 2: {
                        if (cat0.size >= 2) {
                            chosen = cat0;
                        }
                        break;
                    }
                    case 3: {
                        if (cat2.size >= 2) {
                            chosen = cat2;
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }

                if (chosen != null && chosen.size >= 2) {
                    boolean ok = true;
                    int[] picks = new int[]{chosen.get(0), chosen.get(1)};
                    for (int j = 0; j < picks.length; j++) {
                        int pick = picks[j];
                        Card card = GameState.cards[pick];
                        if (Conflicts.matchesCardOpt(card, unit, true)) {
                            if (!flag) {
                                ok = false;
                                break;
                            }
                        } else if (Conflicts.isOptionalCard(card, unit, true)) {
                            ok = false;
                            break;
                        } else if (Conflicts.isCardType9(card)) {
                            ok = false;
                            break;
                        }
                    }
                    if (!ok) {
                        continue;
                    }
                    byte[] bytes = BattleAi.getAttackIndices(unit, units, picks);
                    if (canPlayCards(unit, units, bytes, picks)) {
                        IterRule rule = new IterRule(unit.kind, picks, bytes, (byte) 2);
                        result = new SearchNode(59, rule, 0);
                    }
                }
                if (result != null) {
                    break;
                }

            }
            return result;
        }
    }

    // Computes the aggressive flag for the unit in the current slot unless it
    // has already been computed.
    private boolean needsSpill() {
        // aggressive becomes false only when three things hold: the default unit is within 2 of
        // scriptOffset or there are no thieves; thieves number fewer than loyal + 1; and the
        // default unit is not safe to act against this seat. Example: thiefCount 1 and loyalCount
        // 0 fail 1 < 1, so aggressive is true. ++loyal_cnt only changes the local copy.
        if (!computed) {
            BattleUnit unit = context.slots[context.defaultSlot];
            int thief_cnt = context.annotator.thiefCount;
            int loyal_cnt = context.annotator.loyalCount;

            if ((unit.scriptOffset - unit.depth < 2 || thief_cnt <= 0)
                    && thief_cnt <= loyal_cnt + 1 && thief_cnt < ++loyal_cnt
                    && !Conflicts.isSafeToAct(unit, this.blockState, context.slots, null, true, true, true, true)) {
                aggressive = false;

            } else {
                aggressive = true;

            }
        }

        return this.aggressive;
    }

    private final void sendSideMove() {
        Side side = blockState;
        // Sends 243 when the seat has flag 5 and no cards, and otherwise 242; both carry the seat
        // kind.
        if (side.hasFlagMatching(5, false) && side.linkSet.size <= 0) {
            sendByteMessage(243, side.kind);
        } else {
            sendByteMessage(242, side.kind);
        }
    }

    /**
     * Picks the unit's next move, sends it, and falls back to move 14 when
     * nothing was found.
     */
    private void planInstruction(BattleUnit unit, BattleUnit[] units) {

        // This is reset on every call so evaluateMoves starts from a fresh SearchNode with id -1.
        bestMove = new SearchNode(-1, null, 0);
        // Searches against every candidates3 unit with aggressive2 set. Without any, it searches
        // only the first filterMovable unit in calm mode, setting overflow when the room's
        // baseOffset exceeds the seat count.
        candidates3 = filterAndSort(49, units, true);
        if (candidates3 != null && candidates3.length > 0) {
            aggressive2 = true;
            for (int i = 0; i < candidates3.length; i++) {
                BattleUnit other = candidates3[i];
                SearchNode bounds = new SearchNode(-1, null, 0);
                bounds.limit = unit.linkSet.size;
                bounds.total = other.linkSet.size;
                searchCandidates(unit, other, units, bounds);
            }
        } else {
            candidates3 = filterMovable(units);
            if (candidates3 != null && candidates3.length > 0) {
                aggressive2 = false;
                if (context.baseOffset > context.slots.length) {
                    overflow = true;
                }
                BattleUnit other = candidates3[0];
                SearchNode bounds = new SearchNode(-1, null, 0);
                bounds.limit = unit.linkSet.size;
                bounds.total = other.linkSet.size;
                searchCandidates(unit, other, units, bounds);

            }
        }
        boolean chosen;
        // A flag-14 unit withholds ops 80 and 24 unless it is catching up. That is the case in
        // modes 1 or 3, when rooted, when armed but not spent, or in aggressive mode with
        // overflowed set or 30 or more links.
        if (unit.hasFlagMatching(14, false)) {
            boolean catchup = false;
            int phase = context.mode;
            if (phase == 3 || phase == 1) {
                catchup = true;
            } else if (unit.state.isRooted || unit.state.armed && !unit.state.spent) {
                catchup = true;
            } else if (aggressive2) {
                if (overflowed || unit.linkSet.size >= 30) {
                    catchup = true;
                }
            }
            if (!catchup) {
                int[] preferred = new int[]{80, 24};
                chosen = evaluateMoves(unit, units, bestMove, preferred, false);

            } else {
                chosen = evaluateMoves(unit, units, bestMove, null, false);
            }
        } else {
            chosen = evaluateMoves(unit, units, bestMove, null, false);
        }

        // When no search move was sent, rule-based builders are tried in order: per-card moves,
        // flag-specific builders, tryPairedMove, and a flag-40 play. The first result is sent;
        // otherwise emitMove(14) replies.
        if (!chosen) {
            candidates3 = filterAndSort(49, units, true);
            SearchNode bounds = null;
            // First look for a move built directly from one of the linked cards.
            for (int i = unit.linkSet.size - 1; i >= 0; i--) {
                int cardIdx = unit.linkSet.get(i);
                Card card = GameState.cards[cardIdx];
                switch (card.tier) {

                    // A base type-1 card gives op 185 FieldOp on the default unit when several
                    // conditions hold. The unit's shield count must be 0 or less and it must be
                    // able to counterattack that unit. That unit must pass isViable and hold 2
                    // cards or fewer, while this unit holds 2 or more.
                    case 0: {
                        switch (((BaseCard) card).type) {

                            case 1: {
                                if (unit.state.shield > 0) {
                                    // continue here moves on to the next linked card, as do the
                                    // other continue statements inside this switch.
                                    continue;
                                }
                                boolean ok = false;
                                BattleUnit current = units[context.defaultSlot];
                                if (BattleAi.canCounterAttack(4, current.kind, unit, units, context.mode)
                                        && isViable(current, false)
                                        && current.linkSet.size <= 2 && unit.linkSet.size >= 2) {
                                    ok = true;
                                }
                                if (ok) {
                                    FieldOp fieldOp = new FieldOp(unit.kind, current.kind, cardIdx);
                                    bounds = new SearchNode(185, fieldOp, 0);
                                }
                                break;
                            }
                        }
                    }
                    break;
                    case 5: {
                        switch (((SmartExpressCard) card).type) {

                            case 10: {
                                int step = cardIdx;
                                byte mode = 0;
                                bounds = tryMoveToSlot(unit, step, mode);
                                break;
                            }

                            // A type-11 card needs the unit to be a valid move target for itself.
                            // With at most 2 units alive, a unit found by code 52 must also accept
                            // the card, and any unit found by code 60 blocks it.
                            case 11: {
                                if (!BattleAi.isValidMoveTarget(unit, unit, cardIdx)) {
                                    continue;
                                }
                                boolean ok = true;
                                int activeCount = BattleAi.countAlive(units);
                                byte slot = Conflicts.findUnitByCode(52, units);
                                if (slot >= 0 && activeCount <= 2) {
                                    BattleUnit candidate = units[slot];
                                    if (!BattleAi.isValidMoveTarget(candidate, candidate, cardIdx)) {
                                        ok = false;
                                    }
                                }
                                if (ok && Conflicts.findUnitByCode(60, units) >= 0 && activeCount <= 2) {
                                    ok = false;
                                }
                                if (ok) {
                                    // A helper is looked up by codes 27, 41, 4 and 31 in turn,
                                    // stopping at the first unit present. If one exists, op 23 is
                                    // built only when it passes isAboveThreshold(-49); the lookup
                                    // does not go on to later codes.
                                    boolean found = false;
                                    byte helperSlot = Conflicts.findUnitByCode(27, units);
                                    if (helperSlot >= 0 && isAboveThreshold(-49, units[helperSlot], false)) {
                                        found = true;
                                    }
                                    if (helperSlot < 0 && !found) {
                                        helperSlot = Conflicts.findUnitByCode(41, units);
                                        if (helperSlot >= 0 && isAboveThreshold(-49, units[helperSlot], false)) {
                                            found = true;
                                        }
                                    }
                                    if (helperSlot < 0 && !found) {
                                        helperSlot = Conflicts.findUnitByCode(4, units);
                                        if (helperSlot >= 0 && isAboveThreshold(-49, units[helperSlot], false)) {
                                            found = true;
                                        }
                                    }
                                    if (helperSlot < 0 && !found) {
                                        helperSlot = Conflicts.findUnitByCode(31, units);
                                        if (helperSlot >= 0 && isAboveThreshold(-49, units[helperSlot], false)) {
                                            found = true;
                                        }
                                    }

                                    if (helperSlot >= 0) {
                                        if (found) {
                                            LoadOp2 load = new LoadOp2(unit.kind, cardIdx);
                                            bounds = new SearchNode(23, load, 0);
                                        }
                                    } else {
                                        // Compare the summed depths of both candidate lists.
                                        int ownTotal = 0;
                                        int otherTotal = 0;
                                        if (candidates2 != null && candidates2.length > 0) {
                                            ownTotal = 0;
                                            for (int j = 0; j < candidates2.length; j++) {
                                                ownTotal += candidates2[j].depth;
                                            }
                                        }
                                        if (candidates3 != null && candidates3.length > 0) {
                                            otherTotal = 0;
                                            for (int j = 0; j < candidates3.length; j++) {
                                                otherTotal += candidates3[j].depth;
                                            }
                                        }
                                        // Example: candidates2 depths 2 and 1 sum to 3 and
                                        // candidates3 depths 2 and 2 sum to 4, so 3 <= 4 and op 23
                                        // is built. An empty candidates2 sums to 0, and the card
                                        // is skipped.
                                        if (!(ownTotal > 0 && ownTotal <= otherTotal)) {
                                            continue;
                                        }
                                        LoadOp2 load = new LoadOp2(unit.kind, cardIdx);
                                        bounds = new SearchNode(23, load, 0);

                                    }
                                }
                                break;
                            }
                            case 13: {
                                bounds = buildCallInsn(unit, units, cardIdx);
                                break;
                            }
                        }
                    }
                    break;
                }

                if (bounds != null) {
                    break;
                }

            }

            // Then try the builder that matches the unit's flags.
            if (bounds == null) {
                // Only the first matching flag's builder runs, in this priority order; later
                // branches are not tried even when it returns null.
                if (unit.hasFlagMatching(36, false)) {
                    bounds = buildSelfInsn(unit);
                } else if (unit.hasFlagMatching(11, false)) {
                    if (unit.state.rage > 0) {
                        bounds = null;
                    } else {
                        // Flag 11, when the unit has no rage, lists ids to give up as op 106.
                        // Linked cards are kept except base type 2; base type 1 only at depth 1 or
                        // less; special type 9 only at depth 2 or less; all others always.
                        // Equipment indices are then added by depth, the type-3 shield only while
                        // below scriptOffset.
                        IntArrayList list = new IntArrayList(unit.linkSet.size + 4);
                        for (int i = unit.linkSet.size - 1; i >= 0; i--) {
                            int cardIdx = unit.linkSet.get(i);
                            Card card = GameState.cards[cardIdx];
                            boolean keep = true;
                            loop:
                            switch (card.tier) {
                                case 0:
                                    switch (((BaseCard) card).type) {
                                        case 2:
                                            keep = false;
                                            break;
                                        case 1:
                                            if (unit.depth <= 1) {
                                                keep = true;
                                            } else {
                                                keep = false;
                                            }
                                            break;

                                        default:
                                            // break loop leaves the labelled switch with keep
                                            // still true, so other base and special types are
                                            // listed.
                                            break loop;
                                    }
                                    break;
                                case 5:
                                    switch (((SmartExpressCard) card).type) {

                                        case 9: {
                                            if (unit.depth <= 2) {
                                                keep = true;
                                            } else {
                                                keep = false;
                                            }
                                            break;
                                        }

                                        default:
                                            break loop;
                                    }
                                    break;

                                default:
                                    break;
                            }
                            if (keep) {
                                list.add(cardIdx);
                            }
                        }
                        if (unit.slotF != null && unit.depth <= 2) {
                            list.add(unit.slotFIndex);
                        }
                        if (unit.slotE != null) {
                            if (unit.slotE.shieldType == 3) {
                                if (unit.depth < unit.scriptOffset) {
                                    list.add(unit.slotEIndex);
                                }
                            } else if (unit.depth <= 1) {
                                list.add(unit.slotEIndex);
                            }
                        }
                        if (unit.slotC != null && unit.depth <= 2) {
                            list.add(unit.slotCIndex);
                        }
                        if (unit.slotD != null && unit.depth <= 2) {
                            list.add(unit.slotDIndex);
                        }
                        if (list.size > 0) {
                            int[] cardIds = list.toArray();
                            ArrayConstant constant = new ArrayConstant(unit.kind, cardIds);
                            bounds = new SearchNode(106, constant, 0);
                        } else {
                            bounds = null;
                        }
                    }
                } else if (unit.hasFlagMatching(18, false)) {
                    bounds = null;
                    // Flag 18 takes the last attack action. An extra value of 3 names a card
                    // which, after the same depth-1 vetting as buildNewInsn, is moved with
                    // tryMoveToSlot mode 1.
                    CardInfo[] infos = BattleAi.getAttackActions(unit);
                    if (infos != null && infos.length > 0) {
                        CardInfo info = infos[infos.length - 1];
                        if (info.extra == 3) {
                            int cardNum = info.value;
                            Card card = GameState.cards[cardNum];
                            if (unit.depth <= 1) {
                                if (Conflicts.isOptionalCard(card, unit, false)) {
                                    cardNum = -1;
                                } else if (Conflicts.matchesCardAt(card, unit)) {
                                    cardNum = -1;
                                } else if (Conflicts.isCardType9(card)) {
                                    cardNum = -1;
                                } else if (Conflicts.isCardTier2(card) && unit.slotE == null) {
                                    cardNum = -1;
                                }
                            }
                            if (cardNum >= 0) {
                                bounds = tryMoveToSlot(unit, cardNum, (byte) 1);
                            }
                        }
                    }
                } else if (unit.hasFlagMatching(51, false)) {
                    if (unit.state.isPoisoned) {
                        bounds = null;
                    } else {
                        bounds = null;
                        boolean ok = false;
                        // Flag 51 sends op 211 GotoChain when ok is set. ownerIndex 2 with budget
                        // 2 or less is ok outright. ownerIndex 0, ownerIndex 1 with budget above
                        // 2, ownerIndex 2 otherwise, and ownerIndex 3 when trivial or with budget
                        // above 2 check the targets.
                        if (candidates3 != null && candidates3.length > 0) {
                            boolean checkTargets = false;
                            switch (unit.ownerIndex) {

                                case 0:
                                    checkTargets = true;
                                    break;

                                case 1: {
                                    if (budget > 2) {
                                        checkTargets = true;
                                    }
                                    break;
                                }
                                case 2: {
                                    if (budget <= 2) {
                                        ok = true;
                                    } else {
                                        checkTargets = true;
                                    }
                                    break;

                                }
                                case 3: {
                                    if (isTrivial() || budget > 2) {
                                        checkTargets = true;
                                        break;
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                            if (checkTargets) {
                                // A candidates3 unit with depth and links both 1 or less makes ok
                                // true. Failing that, and only once baseOffset has reached the
                                // seat count, two or fewer candidates need the field depth, their
                                // minimum from prepare, at 2 or less; more candidates need at
                                // least two at depth 2 or less.
                                boolean weakTarget = false;
                                int idx = candidates3.length - 1;
                                while (idx >= 0) {
                                    BattleUnit candidate = candidates3[idx];
                                    if (candidate.depth <= 1 && candidate.linkSet.size <= 1) {
                                        weakTarget = true;
                                        break;
                                    }

                                    idx--;
                                }
                                if (weakTarget) {
                                    ok = true;
                                } else {
                                    if (context.baseOffset >= context.slots.length) {
                                        BattleAi.countActions(unit);
                                        int eIndex = 0;
                                        int dIndex = 0;
                                        if (unit.slotE != null) {
                                            eIndex = unit.slotEIndex;
                                        }
                                        if (unit.slotD != null) {
                                            dIndex = unit.slotDIndex;
                                        }
                                        if (candidates3.length <= 2) {
                                            ok = depth <= 2;
                                        } else {
                                            idx = candidates3.length - 1;
                                            int count = 0;
                                            while (idx >= 0) {
                                                if (candidates3[idx].depth <= 2) {
                                                    ++count;
                                                }
                                                idx--;
                                            }
                                            ok = count >= 2;
                                        }
                                    }
                                }
                            }
                        }

                        if (ok) {
                            byte[] bytes = BattleAi.getOrderedIndices(unit.kind, units);
                            GotoChain chain = new GotoChain(unit.kind, bytes);
                            bounds = new SearchNode(211, chain, 0);
                        }
                    }
                } else if (unit.hasFlagMatching(0, false)) {
                    bounds = buildMoveInsn(unit, units, true);
                } else if (unit.hasFlagMatching(22, false)) {
                    bounds = tryLoadSpill(unit, units, true);
                } else if (unit.hasFlagMatching(46, false)) {
                    bounds = buildSwapInsn(unit, units, true);
                } else if (unit.hasFlagMatching(49, false)) {
                    bounds = buildRangeInsn(unit, units, true);
                } else if (unit.hasFlagMatching(5, false)
                        || unit.hasFlagMatching(21, false)) {
                    // Flag 5 or 21 tries a weapon choice, then a shield choice, then a local
                    // access move, each with its proposed or limit flag set.
                    if (bounds == null) {
                        bounds = chooseSplitPoint(unit, units, true, true);
                    }
                    if (bounds == null) {
                        bounds = chooseCheapestOperand(unit, true);
                    }
                    if (bounds == null) {
                        bounds = buildLocalAccessInsn(unit, true);
                    }

                } else if (unit.hasFlagMatching(73, false)) {
                    bounds = matchPairedOp(unit, units, true);
                }
            }

            if (bounds == null) {
                bounds = tryPairedMove(unit, units, true);
            }
            if (bounds == null) {
                if (unit.slotF != null
                        && unit.slotF.typeId == 2) {
                    bounds = null;
                }
            }

            if (bounds == null
                    && unit.hasFlagMatching(71, false)) {
                bounds = null;
            }

            // Last, look for a card the unit can use on one of the candidates
            // that carry flag 40.
            if (bounds == null) {
                // The last rule plays one card on another candidates2 unit with flag 40 at full
                // depth that holds cards or terrain type 0. It needs some relation above 49 and a
                // unit that is not armed-but-unspent.
                boolean scoreAbove = anyScoreAbove(49);
                boolean controlled = unit.state.armed && !unit.state.spent;
                if (candidates2 != null
                        && candidates2.length > 0
                        && scoreAbove && !controlled) {
                    boolean needsCard = unit.hasFlagMatching(6, false);
                    boolean needsItem = unit.hasFlagMatching(3, false);
                    for (int i = 0; i < candidates2.length; i++) {
                        BattleUnit target = candidates2[i];
                        if (unit.kind != target.kind
                                && target.hasFlagMatching(40, false)
                                && target.depth >= target.scriptOffset
                                && (target.linkSet.size > 0 || BattleAi.hasTerrainType(target, 0))) {
                            boolean found = false;
                            int mode = 0;
                            int[] cardIds = null;
                            for (int j = unit.linkSet.size - 1; j >= 0; j--) {
                                int cardIdx = unit.linkSet.get(j);
                                Card card = GameState.cards[cardIdx];
                                // Flag 6 picks cards passing isCardKind with cell mode 3, flag 3
                                // picks non-special cards with mode 1, and other units pick
                                // matchesCardOpt cards with mode 0. found is overwritten card by
                                // card until one passes canTargetWith.
                                if (needsCard) {
                                    if (BattleAi.isCardKind(card, true)) {
                                        cardIds = new int[]{cardIdx};
                                        found = canTargetWith(unit, target, units, cardIds);
                                        mode = 3;
                                    }
                                } else if (needsItem) {
                                    if (BattleAi.isNotSpecial(card, unit)) {
                                        cardIds = new int[]{cardIdx};
                                        found = canTargetWith(unit, target, units, cardIds);
                                        mode = 1;
                                    }
                                } else if (Conflicts.matchesCardOpt(card, unit, false)) {
                                    cardIds = new int[]{cardIdx};
                                    found = canTargetWith(unit, target, units, cardIds);
                                    mode = 0;
                                }
                                if (found) {
                                    byte cellType;
                                    byte cardType;
                                    if (mode == 0) {
                                        cellType = BattleAi.getCellTypeCode(unit, 1);
                                        cardType = BattleAi.getCardTypeCode(cardIds);
                                    } else {
                                        cellType = (byte) mode;
                                        cardType = 1;
                                    }
                                    BranchPeephole peephole = new BranchPeephole(unit.kind, target.kind,
                                            cardIds, cellType, cardType, false);
                                    bounds = new SearchNode(24, peephole, 0);
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            // The chosen node's id and owner payload become the outgoing message.
            if (bounds != null) {
                sendMessage(bounds.id, bounds.owner);
                return;
            }
            emitMove(14);
        }
    }






	/**
	 * cacheLoaded and seatIndex are set by prepareSlots from the room mode and the seat count.
	 */
	boolean cacheLoaded;
	int          seatIndex;
	/**
	 * Chain-depth cap for searchCandidates, copied from depthTier in prepareSearch.
	 */
	int limit;

	/**
	 * Set by searchCandidates when a special-card chain reaches the target's depth; it parallels
	 * overflowed for those branches.
	 */
	boolean       thresholdHit;

	/**
	 * Builds a move (id 102, 离间 as the host reads it) that plays the last linked card of the
	 * unit on a chosen enemy and a second unit; null when none fits.
	 */
	private SearchNode buildAssistInsn(BattleUnit select, BattleUnit[] units) {
		// An optional last card at depth 1 or less returns null at once. The two rejections below
		// set cardId to -1, which also ends in null. The move needs at least two ready units.
		if(select.linkSet.size <= 0 || select.state.lastFrame > 0) {
			return null;
		}
		int cardId = select.linkSet.get(select.linkSet.size - 1);
		Card card = GameState.cards[cardId];

		if(select.depth <=1 && Conflicts.isOptionalCard(card, select, false)) {
			return null;
		}
		//指定的某些卡不可以使用
		if(select.depth <=1 && Conflicts.matchesCardAt(card, select)) {
			cardId = -1;
		}
		//被封锁拉制 或者为 受限的卡 不能使用
		else if(select.depth <=1 && (Conflicts.isCardType9(card)
				|| Conflicts.isCardTier2(card) && select.slotE == null)) {
			cardId = -1;
		}

		if(cardId >= 0) {
			BattleUnit[] units2 = BattleAi.getReadyUnits(units);
			if(units2 == null || units2.length < 2) {
				return null;
			}
			GotoOp call = new GotoOp(select.kind, cardId);
			// Ready units passing canPick(49) are narrowed by Conflicts.filterUnits with flag 45.
			// The first one BattleAi.isAttackable accepts is the primary target.
			BattleUnit[] enemyUnits = filterAndSort(49, units2, true);

			BattleUnit[] targets = Conflicts.filterUnits(new int[] {45}, enemyUnits);

            if (targets == null || targets.length <= 0) {
              return null;
            }

			BattleUnit enemyUnit = null;
			for( BattleUnit enemyUnit2 : targets ) {
				if(BattleAi.isAttackable(select, enemyUnit2, cardId, true)) {
					enemyUnit = enemyUnit2;
					break;
				}
			}
			BattleUnit unit2 = null;

			// The secondary prefers a unit passing isAboveThreshold(-49) when the primary needs no
			// move, and otherwise takes any unit passing canPick(0). Either way it must differ
			// from the primary.
			if(enemyUnit != null && !BattleAi.needsMove(enemyUnit, units, context.mode, true)) {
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
				call.primary = enemyUnit.kind;
				call.secondary = unit2.kind;
				return new SearchNode(102, call, 0);
			}
		}
		return null;
	}

    /**
     * Weighs the units in candidates against each other for the given depth;
     * returns 1 when the second unit is not marked.
     */
    public final int evaluateSwap(BattleUnit a, BattleUnit b, BattleUnit[] units, int depth, int rangeMode, boolean selectMode) {
		// With selectMode, the candidate arrays and prepare's fields are rebuilt from units first,
		// which changes shared state. For a marked b, the base result is 5 for an ownerIndex-2
		// seat in mode 0 when aggressive2 holds and budget <= depth, and -1 otherwise. For other
		// seats it is -1 when blockRank <= depth, and otherwise 1.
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
			// A positive base becomes a weighted difference over candidates. Each weighs depth,
			// plus one for a type-2 shield when rangeMode is 2, or exactly 1 for a type-3 shield;
			// selectable candidates add and viable ones subtract. Example: depth 2, one selectable
			// with a type-3 shield (1) and two viable without shields (2 + 2) give 1 - 4 = -3.
			if(result > 0) {
				int score = 0;
				int s2 = 0;
				// candidates may be null, in which case the loop starts at -1 and the result is 0.
				for( int i = candidates == null ? -1 : candidates.length-1; i >= 0; i-- ) {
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
				result = score - s2;
			}
		}
		else {
			result = 1;
		}
        return result;
    }
    
    public final void prepareSlots(int slot) {
		// Sizes depths to the seat count and lazily allocates the lookup maps, so it must run
		// before computeMaps and reset, which clear them. Mode 0 marks every seat -1, slot 0, and
		// this seat with its ownerIndex. Mode 1 marks every seat 2. Mode 2 copies each seat's
		// ownerIndex and counts the ownerIndex-2 seats into seatIndex.
		int l = context.slots.length;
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
			depths[slot] = 0;
			// This seat is written last, so it keeps its ownerIndex even when slot is this seat.
			depths[blockState.kind] = blockState.ownerIndex;
			if(l > 2) {
				cacheLoaded = false;
				// With more than two seats in mode 0, cacheLoaded starts false, and seatIndex is 1
				// for an ownerIndex-2 seat and 0 for others. With two or fewer seats the values
				// are fixed at true and 1.
				if(blockState.ownerIndex == 2) {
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
			depths[blockState.kind] = blockState.ownerIndex;
			cacheLoaded = true;
			seatIndex = (l - 1);
		}
		break;
		case 0x2: {
			int s2;
			seatIndex = 0;
			Side[] slots = context.slots;
			for( int i = 0; i < l; i++ ) {
				s2 = depths[i] = slots[i].ownerIndex;
				if(s2 == 2) {
					++seatIndex;
				}
			}
			cacheLoaded = true;
		}
		break;
		}
		int size = GameState.cards.length;
		if(altOrder == null || altOrder.length != size) {
			altOrder = new int[size];
		}
	}
	public final void sendByteMessage(int id, byte content) {
		// The packet length is the payload size plus 3, here 4 for the single byte written at
		// packet.offset. The buffer is wrapped as a type-19 ByteArrayPacket and sent through the
		// owner.
		Packet packet = new Packet(id, blockState.owner.baseOffset, 4);
		int offset = packet.offset;
		packet.data[offset] = content;
		ByteArrayPacket b = new ByteArrayPacket((byte)19, packet.data);
		b.seat = blockState.kind; // the host reads the sender from the room message seat
		blockState.owner.sendPacket(b);
	}
	public final void sendMessage(int id, app.frame.Packet msg) {
 		// Serializes msg with toBytes and copies it in at packet.offset. A null msg sends a packet
 		// of length 3 with no payload.
 		if(msg != null) {
			byte[] data = msg.toBytes();
			Packet packet = new Packet(id, blockState.owner.baseOffset, data.length + 3);
			System.arraycopy(data, 0, packet.data, packet.offset, data.length);
			ByteArrayPacket b = new ByteArrayPacket((byte)19, packet.data);
			b.seat = blockState.kind;
			blockState.owner.sendPacket(b);
		} else {
			Packet packet = new Packet(id, blockState.owner.baseOffset, 3);
			ByteArrayPacket b = new ByteArrayPacket((byte)19, packet.data);
			b.seat = blockState.kind;
			blockState.owner.sendPacket(b);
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
		// bm is recorded first: a higher cost replaces bestMove, and at equal cost the shallower
		// node wins. Example: two chains of cost 911 at depths 3 and 2 keep the depth-2 one.
		if(bestMove.cost < bm.cost) {
			bestMove = bm;
		}
		else if(bestMove.cost == bm.cost && bestMove.depth > bm.depth) {
			bestMove = bm;
		}
		// Recursion stops past the depth limit from prepareSearch, or once the best cost already
		// exceeds altRange. bm has still been recorded above before stopping.
		if(bm.depth > limit || bestMove.cost > altRange) {
			return;
		}

		boolean flag13 = u.hasFlagMatching(13, false);
		boolean flag6 = u.hasFlagMatching(6, false);
		boolean flag3 = u.hasFlagMatching(3, false); 
		boolean flag78 = u.hasFlagMatching(78, false);

		// Cards already used on this chain are -1 in slots and are skipped. Every branch below
		// restores its slots entry and any unit field it changes before the loop continues.
		for( int i = slots.length-1; i >= 0; i-- ) {
			int cardID = slots[i];
			if( cardID < 0 ) {
				continue;
			}
			Card card = GameState.cards[cardID];
			// In overflow mode the role flags act first: flag 13 adds mobile passes, flags 6 and 3
			// add pair plays with roleMode 3 and 1, and flag 78 adds defensive pair bonuses. The
			// card is also handled by its tier below.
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
				// With overflow set, a base type-3 card becomes op 143 CompareOp with cost mode2
				// when the unit is neither armed nor spent. Flags 5 or 21 give cost 2 at limit 1
				// or less, or cost 1 with spares. A type-3 target shield gives nothing, and
				// otherwise spares give 1.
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
						// armed is set only for the nested search and cleared afterwards, which
						// keeps a second type-3 card from stacking in the same chain.
						if(behavior && !u.state.armed && !u.state.spent) {
							CompareOp flip = new CompareOp(u.kind, cardID);
							m2 = new SearchNode(143, flip, mode2);
							m2.attachParent(bm);

							slots[i] = -1;
							u.state.armed = true;
							searchCandidates(u, c, units, m2);
							u.state.armed = false;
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
					if(!u.state.armed || u.state.spent) {
						if(overflow || overflowed) {
							// A special type-0 card, skipped while the unit is armed and unspent,
							// needs edgeMap to allow the target. Its cost is the base score plus
							// steps * 8; for example, a base of 1100 with one step gives 1108. The
							// depth rule then adds 500 when overflow is set or drops the node, and
							// a flag-65 target subtracts 30.
							int key = c.kind << 10 | cardID;
							boolean b = (Boolean)edgeMap.get(key);
							if(b) {
								int total2 = bm.limit + (OPCODE_COUNT - bm.total << 1) + altOrder[cardID];
								int limit2 = depthBase + 1;
								if(c.slotE != null && c.slotE.shieldType == 3) {
									limit2 = 1;
								}
								if(limit2 > 1 && c.hasFlagMatching(45, false)) {
									++limit2;
								}
								if(context.liveness.strict && limit2 < c.depth) {
									limit2 = c.depth;
								}
								int cost2 = total2 + (limit2 << 3);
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
						// A special type-2 card that can attack the target adds up to three op 69
						// MoveOp children, each searched with the taken item removed. They take
						// its shield (unless flag 77 with type 0), its horse when the unit is not
						// safe to act against it, and a random linked card. A type-3 shield on a
						// target below scriptOffset costs 0 and lowers mark.
						if(BattleAi.canAttackUnit(u, c, units, cardID)) {
							SearchNode m4 = null;
							ShieldCard q = c.slotE;
							if(q != null && !q.locked) {
								if(!c.hasFlagMatching(77, false) || q.shieldType != 0) {
									int p = altOrder[cardID];
									int limit2 = p + 1;
									boolean overflow3 = false;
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
									c.slotE = null;
									slots[i] = -1;
									searchCandidates(u, c, units, m4);
									slots[i] = cardID;
									c.slotE = q;
								}
							}
							if(c.slotD != null && !c.slotD.locked && !Conflicts.isSafeToAct(u, c, units, null, true, true, true, false)) {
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
								int count = c.linkSet.size;
								int j = GameUtils.randomInt(count);
								int cardID2 = c.linkSet.get(j);
								MoveOp p5 = new MoveOp(u.kind, c.kind, cardID, cardID2);
								m4 = new SearchNode(69, p5, p + 1);
								m4.attachParent(bm);
								--m4.limit;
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
					// Special type 3 uses computeMaps' verdict and targets. A false verdict with
					// no targets is overridden by flag 9, or by flags 5 or 21 at limit 1 or less.
					// Cost gains 5 unless the target wears a type-0 shield, and a target at depth
					// 1 or less triggers the 500 or -1 rule.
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
							// The IterRule carries the single card, the targets stored by
							// computeMaps, and mode 1; mark grows by one step.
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
					// Special type 4 works the same way with altFlags and altData. A false verdict
					// with no targets is overridden by flag 9, 5 or 21, and the op is 54 CallChain
					// carrying the stored targets.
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
				// Special type 14 only adds pair bonuses, and only in overflow mode.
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



    
    

    
    

    public final void prepare(BattleUnit unit, BattleUnit[] units) {
        // Caches the thresholds the gates read: minPrimary, blockRank and depth over the enabled
        // candidates, budget and firstFlag from the default unit, and the team array. It reads
        // candidates2 and candidates3, so assignCandidates must run first.
        minPrimary = Integer.MAX_VALUE;
        blockRank = Integer.MAX_VALUE;
        if (candidates2 != null && candidates2.length > 0) {
            for (int i = 0; i < candidates2.length; i++) {
                BattleUnit other = candidates2[i];
                if (!other.isDisabled) {
                    if (other.depth < minPrimary) minPrimary = other.depth;
                    if (other.isMarked && other.depth < blockRank) blockRank = other.depth;
                }
            }
        }
        
        depth = Integer.MAX_VALUE;
        if (candidates3 != null && candidates3.length > 0) {
            for (int i = 0; i < candidates3.length; i++) {
                BattleUnit other = candidates3[i];
                if (!other.isDisabled && other.depth < depth) depth = other.depth;
            }
        }
        
        BattleUnit other = units[context.defaultSlot];
        budget = other.depth;
        firstFlag = other.isMarked;
        
        candidates = null;
        byte[] teams = BattleAi.getTeamIndices(unit.kind, units);
        if (teams != null && teams.length > 0) {
            candidates = new BattleUnit[teams.length];
            for (int i = 0; i < teams.length; i++) {
                candidates[i] = units[teams[i]];
            }
        }
    }

    public final void queueAction(boolean flag) {
        // Sends 63 with the rule Conflicts.buildEscort returns, or 64 with the seat kind when it
        // returns null.
        LoadRule rule = Conflicts.buildEscort(blockState, context.slots, context, flag);
        if (rule != null) {
            sendMessage(63, rule);
        } else {
            sendByteMessage(64, blockState.kind);
        }
    }


    public final void assignCandidates(BattleUnit[] units) {
        // candidates2 uses isAboveThreshold(-49) filtering with its sort, and candidates3 uses
        // canPick(49) with the reverse sort.
        candidates2 = filterAndSort(-49, units, false);
        candidates3 = filterAndSort(49, units, true);
    }

    public final boolean hasBlockedOption() {
        // True when any enabled seat, this one included, has a relation from this seat below -49.
        Side[] sides = context.slots;
        for (int i = 0; i < sides.length; i++) {
            BattleUnit unit = sides[i];
            if (!unit.isDisabled && context.annotator.relations[blockState.kind][unit.kind] < -49) return true;
        }
        return false;
    }

    public final boolean canPick(int threshold, BattleUnit unit, boolean flag) {
        // canPick and isSelectable run canPickFor from this seat, with the given threshold or with
        // 0. canChain runs canRelocate between two given units with limit 0 and ewT set.
        return canPickFor(threshold, blockState, unit, flag);
    }

    public final boolean canChain(BattleUnit unit, BattleUnit other) {
        return canRelocate(0, unit, other, true);
    }

    public final boolean isSelectable(BattleUnit unit, boolean flag) {
        return canPickFor(0, blockState, unit, flag);
    }

    // Collects the usable units passing the threshold check and bubble-sorts them by the side's strategy.
    public final BattleUnit[] filterAndSort(int threshold, BattleUnit[] units, boolean reverse) {
        BattleUnit[] result;
        // With reverse set, units passing canPick(threshold) are sorted per ownerIndex. Role mark
        // 2 goes first (needsSpill's 2 or 1 for ownerIndex 3; ownerIndex 2 skips this), then
        // depth-1 units, then fewer links, then higher relation. Without reverse, units passing
        // isAboveThreshold(threshold) are sorted by ascending depth with ties by lower relation;
        // ownerIndex 3 uses depth alone.
        if (reverse) {
            result = null;
            ObjectList list = new ObjectList(units.length);
            for (int j = 0; j < units.length; j++) {
                BattleUnit unit = units[j];
                if (!unit.isDisabled && canPick(threshold, unit, false)) list.add(unit);
            }
            if (list.size > 0) {
                result = new BattleUnit[list.size];
                for (int j = 0; j < result.length; j++) {
                    result[j] = (BattleUnit) list.get(j);
                }
            }
            if (result != null && result.length > 0) {
                int firstFlagIndex = -1;
                for (int k = 0; k < result.length; k++) {
                    // firstFlagIndex is the first ownerIndex-0 unit before sorting. ownerIndex 2
                    // with reverse, and ownerIndex 1 without, may move it to the front.
                    if (result[k].ownerIndex == 0) {
                        firstFlagIndex = k;
                        break;
                    }
                }
                switch (blockState.ownerIndex) {
                    case 0:
                        for (int k = 0; k < result.length - 1; k++) {
                            int end = result.length - 1;
                            int swapped = 1;
                            for (; end > k; end--) {
                                int doSwap = 0;
                                BattleUnit a = result[end - 1];
                                BattleUnit b = result[end];
                                if (depths[b.kind] == 2 && depths[a.kind] != 2) doSwap = 1;
                                else {
                                    int depthA = a.depth;
                                    if (b.depth == 1 && depthA > 1) doSwap = 1;
                                    else {
                                        int rankA = a.linkSet.size;
                                        int rankB = b.linkSet.size;
                                        if (rankA > rankB) doSwap = 1;
                                        else if (rankA == rankB && context.annotator.relations[blockState.kind][a.kind] < context.annotator.relations[blockState.kind][b.kind]) doSwap = 1;
                                    }
                                }
                                if (doSwap != 0) {
                                    BattleUnit temp = result[end - 1];
                                    result[end - 1] = result[end];
                                    result[end] = temp;
                                    swapped = 0;
                                }
                            }
                            if (swapped != 0) break;
                        }
                        break;
                    case 1:
                        for (int k = 0; k < result.length - 1; k++) {
                            int end = result.length - 1;
                            int swapped = 1;
                            for (; end > k; end--) {
                                int doSwap = 0;
                                BattleUnit a = result[end - 1];
                                BattleUnit b = result[end];
                                if (depths[b.kind] == 2 && depths[a.kind] != 2) doSwap = 1;
                                else {
                                    int depthA = a.depth;
                                    if (b.depth == 1 && depthA > 1) doSwap = 1;
                                    else {
                                        int rankA = a.linkSet.size;
                                        int rankB = b.linkSet.size;
                                        if (rankA > rankB) doSwap = 1;
                                        else if (rankA == rankB && context.annotator.relations[blockState.kind][a.kind] < context.annotator.relations[blockState.kind][b.kind]) doSwap = 1;
                                    }
                                }
                                if (doSwap != 0) {
                                    BattleUnit temp = result[end - 1];
                                    result[end - 1] = result[end];
                                    result[end] = temp;
                                    swapped = 0;
                                }
                            }
                            if (swapped != 0) break;
                        }
                        break;
                    case 2:
                        // isProfitable is evaluated once, before sorting, and reused for the
                        // removal step after it.
                        boolean profitable = isProfitable();
                        for (int k = 0; k < result.length - 1; k++) {
                            int end = result.length - 1;
                            int swapped = 1;
                            for (; end > k; end--) {
                                int doSwap = 0;
                                // Moves the owner's unit to the front instead of sorting.
                                if (firstFlagIndex >= 0 && k == 0 && profitable && result[firstFlagIndex].depth <= 2) {
                                    BattleUnit temp = result[0];
                                    result[0] = result[firstFlagIndex];
                                    result[firstFlagIndex] = temp;
                                    break;
                                }
                                BattleUnit a = result[end - 1];
                                BattleUnit b = result[end];
                                int depthA = a.depth;
                                if (b.depth == 1 && depthA > 1) doSwap = 1;
                                else {
                                    int rankA = a.linkSet.size;
                                    int rankB = b.linkSet.size;
                                    if (rankA > rankB) doSwap = 1;
                                    else if (rankA == rankB && context.annotator.relations[blockState.kind][a.kind] < context.annotator.relations[blockState.kind][b.kind]) doSwap = 1;
                                }
                                if (doSwap != 0) {
                                    BattleUnit temp = result[end - 1];
                                    result[end - 1] = result[end];
                                    result[end] = temp;
                                    swapped = 0;
                                }
                            }
                            if (swapped != 0) break;
                        }
                        // When isProfitable fails and the entry at firstFlagIndex is deeper than
                        // 2, every ownerIndex-0 unit is removed; the result is null if nothing
                        // remains.
                        if (firstFlagIndex >= 0 && !profitable && result[firstFlagIndex].depth > 2) {
                            ObjectList list2 = new ObjectList();
                            for (int k = 0; k < result.length; k++) {
                                BattleUnit unit = result[k];
                                if (unit.ownerIndex != 0) list2.add(unit);
                            }
                            if (list2.size > 0) {
                                result = new BattleUnit[list2.size];
                                for (int k = 0; k < result.length; k++) {
                                    result[k] = (BattleUnit) list2.get(k);
                                }
                            } else result = null;
                        }
                        break;
                    case 3:
                        int targetKind;
                        if (needsSpill()) targetKind = 2;
                        else targetKind = 1;
                        for (int k = 0; k < result.length - 1; k++) {
                            int swapped = 1;
                            for (int end = result.length - 1; end > k; end--) {
                                int doSwap = 0;
                                BattleUnit a = result[end - 1];
                                BattleUnit b = result[end];
                                if (depths[b.kind] == targetKind && depths[a.kind] != targetKind) doSwap = 1;
                                else {
                                    int depthA = a.depth;
                                    if (b.depth == 1 && depthA > 1) doSwap = 1;
                                    else {
                                        int rankA = a.linkSet.size;
                                        int rankB = b.linkSet.size;
                                        if (rankA > rankB) doSwap = 1;
                                        else if (rankA == rankB && context.annotator.relations[blockState.kind][a.kind] < context.annotator.relations[blockState.kind][b.kind]) doSwap = 1;
                                    }
                                }
                                if (doSwap != 0) {
                                    BattleUnit temp = result[end - 1];
                                    result[end - 1] = result[end];
                                    result[end] = temp;
                                    swapped = 0;
                                }
                            }
                            if (swapped != 0) break;
                        }
                        break;
                }
            }
            return result;
        }
        result = null;
        ObjectList list = new ObjectList(units.length);
        for (int j = 0; j < units.length; j++) {
            BattleUnit unit = units[j];
            if (!unit.isDisabled && isAboveThreshold(threshold, unit, false)) list.add(unit);
        }
        if (list.size > 0) {
            result = new BattleUnit[list.size];
            for (int j = 0; j < result.length; j++) {
                result[j] = (BattleUnit) list.get(j);
            }
        }
        if (result != null && result.length > 0) {
            int firstFlagIndex = -1;
            for (int k = 0; k < result.length; k++) {
                if (result[k].ownerIndex == 0) {
                    firstFlagIndex = k;
                    break;
                }
            }
            switch (blockState.ownerIndex) {
                case 0:
                    for (int k = 0; k < result.length - 1; k++) {
                        int end = result.length - 1;
                        int swapped = 1;
                        for (; end > k; end--) {
                            int doSwap = 0;
                            BattleUnit a = result[end - 1];
                            BattleUnit b = result[end];
                            int depthA = a.depth;
                            int depthB = b.depth;
                            // Example: depths 3 and 1 swap, so the depth-1 unit comes first; at
                            // equal depth the unit with the lower relation comes first.
                            if (depthB < depthA) doSwap = 1;
                            else if (depthA == depthB && context.annotator.relations[blockState.kind][a.kind] > context.annotator.relations[blockState.kind][b.kind]) doSwap = 1;
                            if (doSwap != 0) {
                                BattleUnit temp = result[end - 1];
                                result[end - 1] = result[end];
                                result[end] = temp;
                                swapped = 0;
                            }
                        }
                        if (swapped != 0) break;
                    }
                    break;
                case 1:
                    for (int k = 0; k < result.length - 1; k++) {
                        int end = result.length - 1;
                        int swapped = 1;
                        for (; end > k; end--) {
                            int doSwap = 0;
                            BattleUnit a = result[end - 1];
                            BattleUnit b = result[end];
                            // Moves the owner's unit to the front instead of sorting.
                            if (firstFlagIndex >= 0 && k == 0 && result[firstFlagIndex].depth <= 2) {
                                BattleUnit temp = result[0];
                                result[0] = result[firstFlagIndex];
                                result[firstFlagIndex] = temp;
                                break;
                            }
                            int depthA = a.depth;
                            int depthB = b.depth;
                            if (depthB < depthA) doSwap = 1;
                            else if (depthA == depthB && context.annotator.relations[blockState.kind][a.kind] > context.annotator.relations[blockState.kind][b.kind]) doSwap = 1;
                            if (doSwap != 0) {
                                BattleUnit temp = result[end - 1];
                                result[end - 1] = result[end];
                                result[end] = temp;
                                swapped = 0;
                            }
                        }
                        if (swapped != 0) break;
                    }
                    break;
                case 2:
                    for (int k = 0; k < result.length - 1; k++) {
                        int end = result.length - 1;
                        int swapped = 1;
                        for (; end > k; end--) {
                            int doSwap = 0;
                            BattleUnit a = result[end - 1];
                            BattleUnit b = result[end];
                            int depthA = a.depth;
                            int depthB = b.depth;
                            if (depthB < depthA) doSwap = 1;
                            else if (depthA == depthB && context.annotator.relations[blockState.kind][a.kind] > context.annotator.relations[blockState.kind][b.kind]) doSwap = 1;
                            if (doSwap != 0) {
                                BattleUnit temp = result[end - 1];
                                result[end - 1] = result[end];
                                result[end] = temp;
                                swapped = 0;
                            }
                        }
                        if (swapped != 0) break;
                    }
                    break;
                case 3:
                    for (int k = 0; k < result.length - 1; k++) {
                        int end = result.length - 1;
                        int swapped = 1;
                        for (; end > k; end--) {
                            int doSwap = 0;
                            BattleUnit a = result[end - 1];
                            BattleUnit b = result[end];
                            int depthA = a.depth;
                            if (b.depth < depthA) doSwap = 1;
                            if (doSwap != 0) {
                                BattleUnit temp = result[end - 1];
                                result[end - 1] = result[end];
                                result[end] = temp;
                                swapped = 0;
                            }
                        }
                        if (swapped != 0) break;
                    }
                    break;
            }
        }
        return result;
    }

    public final void reset() {
        // Clears the seat's pending flag and allowPassThrough before a turn. For ownerIndex 2,
        // isProfitable is evaluated with allowRematerialize off and the flag is then set, so later
        // isProfitable calls return true at that check until resetSearchState clears it. For
        // ownerIndex 3, needsSpill is recomputed and cached by setting computed.
        blockState.state.pending = false;
        allowPassThrough = false;
        switch (blockState.ownerIndex) {
            case 2:
                allowRematerialize = false;
                isProfitable();
                allowRematerialize = true;
                break;
            case 3:
                computed = false;
                needsSpill();
                computed = true;
                break;
        }
        // A flag-15 seat draws a new NewOp budget of 1 or 2 on each reset.
        if (blockState.hasFlagMatching(15, false)) {
            maxDepth = GameUtils.randomInt(2) + 1;
            spillCount = 0;
        }
        // cacheG must already exist, so prepareSlots has to run before reset.
        cacheG.clear();
    }



    public final void dispatchOpcode(int opcode, app.frame.Packet packet) {
        // Clears the seat's pending state, then handles the request id; unknown ids are ignored.
        this.blockState.clearPending();

        switch (opcode) {
            case 4: {
                // Opcode 4 plans this seat's turn on the array from Conflicts.copyUnits. The setup
                // calls run in dependency order: assignCandidates fills the arrays prepare reads,
                // and prepare fills the budget and minimum depths computeMaps reads. prepareSearch
                // then orders slots and sets the limits searchCandidates uses.
                BattleUnit[] allUnits = Conflicts.copyUnits(this.context.slots);
                BattleUnit self = allUnits[this.blockState.kind];

                Conflicts.sortIndicesByScore(self, allUnits, this.context);
                this.assignCandidates(allUnits);
                this.prepare(self, allUnits);
                this.computeMaps(self, allUnits);
                this.prepareSearch(self, allUnits);

                // First pass: a subtype-5 card of tier 5 is played directly.
                SearchNode result = null;
                int k = self.linkSet.size - 1;
                for (; k >= 0; k--) {
                    int cardId = self.linkSet.get(k);
                    Card card = GameState.cards[cardId];
                    if (card.tier == 5 &&
                        ((SmartExpressCard) card).type == 5) {
                        FlushRule op = new FlushRule(self.kind, cardId);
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
                        Card card = GameState.cards[cardId];
                        if (card.tier == 5 &&
                            ((SmartExpressCard) card).type == 12) {
                            result = this.tryRegisterPair(self, allUnits, cardId, (byte) 0, false);
                            done = true;
                        }
                        if (done) break;
                    }
                    // Flag 46 is tried only when the hand has no special type-12 card.
                    if (!done && self.hasFlag(46)) {
                        result = this.buildSwapInsn(self, allUnits, false);
                    }
                }
                if (result == null) {
                    // Flag 23 tries a weapon, a shield and a local access choice. Flag 65 tries
                    // the first special type-10 or type-13 card move. Flag 63 may send op 252
                    // ValueJump.
                    if (self.hasFlag(23)) {
                        result = this.chooseSplitPoint(self, allUnits, true, true);
                        if (result == null) result = chooseCheapestOperand(self, true);
                        if (result == null) result = buildLocalAccessInsn(self, true);
                    } else if (self.hasFlag(65)) {
                        k = self.linkSet.size - 1;
                        result = null;
                        for (; k >= 0; k--) {
                            int cardId = self.linkSet.get(k);
                            Card card = GameState.cards[cardId];
                            if (card.tier == 5) {
                                switch (((SmartExpressCard) card).type) {
                                    case 10:
                                        result = tryMoveToSlot(self, cardId, (byte) 0);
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
                        // Flag 63 needs no pending count and at least one link; the hand is sorted
                        // by score before the first card is read as the main card.
                        if (self.state.pendingCount <= 0 && self.linkSet.size > 0) {
                            Conflicts.sortByScore(self, allUnits, this.context, true);
                            int chosen = -1;
                            int mainCardId = self.linkSet.get(0);
                            Card mainCard = GameState.cards[mainCardId];
                            // cardValue sums two link counts from Conflicts that both exclude the
                            // main card.
                            int cardValue = Conflicts.countLinksExcept(self, true, mainCardId) + Conflicts.countBaseLinksExcept(self, mainCardId);

                            // Set when one of the candidates still has room for more cards.
                            boolean hasSlack = false;
                            if (this.candidates2 != null && this.candidates2.length > 0) {
                                for (int i = 0; i < this.candidates2.length; i++) {
                                    BattleUnit unit = this.candidates2[i];
                                    if (unit.kind == self.kind) {
                                        // The unit itself has slack with fewer links than
                                        // scriptOffset; any other unit needs at least 2 fewer
                                        // links than its scriptOffset.
                                        if (unit.linkSet.size < unit.scriptOffset) {
                                            hasSlack = true;
                                        }
                                    } else if (unit.linkSet.size <= unit.scriptOffset - 2) {
                                        hasSlack = true;
                                    }
                                    if (hasSlack) break;
                                }
                            }

                            // A main card below rank 10 is used only with slack, and then only
                            // when cardValue is positive or the depth is above 1. A card of rank
                            // 10 or more is always used.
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
                                    // The first attacker with a heal target that passes
                                    // isSelectable gives the attacker and target kinds. So does
                                    // this unit as target under the same slack rule. The labelled
                                    // break leaves both loops.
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
                                if (attackerKind >= 0 && targetKind >= 0) {
                                    ValueJump op = new ValueJump(self.kind);
                                    op.offset = chosen;
                                    op.code = attackerKind;
                                    op.step = targetKind;
                                    result = new SearchNode(252, op, 0);
                                } else {
                                    result = null;
                                }
                            } else {
                                result = null;
                            }
                            Conflicts.sortIndicesByScore(self, allUnits, this.context);
                        } else {
                            result = null;
                        }
                    }
                }
                if (result == null) {
                    // In mode 3, a generalId-36 unit takes the last tier-1 card in slots. It sends
                    // op 149 with mode 2 when its weapon is type 0 or the card's type is not 0,
                    // and otherwise op 21.
                    if (this.context.mode == 3) {
                        result = null;
                        if (self.script.generalId == 36) {
                            boolean compareVal = self.slotF != null && self.slotF.typeId == 0;
                            for (k = this.slots.length - 1; k >= 0; k--) {
                                int cardId = this.slots[k];
                                if (cardId >= 0) {
                                    Card card = GameState.cards[cardId];
                                    if (card.tier == 1) {
                                        if (compareVal) {
                                            LoopCounter op = new LoopCounter(self.kind, cardId, (byte) 2);
                                            result = new SearchNode(149, op, 0);
                                            break;
                                        }
                                        if (((Weapon) card).typeId != 0) {
                                            LoopCounter op = new LoopCounter(self.kind, cardId, (byte) 2);
                                            result = new SearchNode(149, op, 0);
                                            break;
                                        }
                                        ArrayRule op = new ArrayRule(self.kind, cardId);
                                        result = new SearchNode(21, op, 0);
                                        break;
                                    }
                                }
                            }
                        } else {
                            this.overflow = true;
                            this.aggressive2 = true;
                            this.bestMove = new SearchNode(-1, null, 0);
                            BattleUnit other = allUnits[this.context.defaultSlot];
                            SearchNode sn = new SearchNode(-1, null, 0);
                            sn.limit = self.linkSet.size;
                            sn.total = other.linkSet.size;
                            this.searchCandidates(self, other, allUnits, sn);
                            // maxScore starts at the baseline best cost of a search against the
                            // default unit, so a tier-1 card must beat it strictly to be chosen.
                            int maxScore = Integer.MIN_VALUE < this.bestMove.cost ? this.bestMove.cost : Integer.MIN_VALUE;
                            int bestCardId = -1;
                            int firstCardId = -1;
                            // Score every tier-1 card in the slots and keep the best one.
                            for (int i = this.slots.length - 1; i >= 0; i--) {
                                int cardId = this.slots[i];
                                if (cardId >= 0 && GameState.cards[cardId].tier == 1) {
                                    if (firstCardId < 0) {
                                        firstCardId = cardId;
                                    }
                                    this.bestMove = new SearchNode(-1, null, 0);
                                    SearchNode probe = new SearchNode(-1, null, 0);
                                    probe.limit = self.linkSet.size;
                                    probe.total = other.linkSet.size;
                                    refineChain(self, other, allUnits, cardId, i, probe);
                                    if (maxScore < this.bestMove.cost) {
                                        maxScore = this.bestMove.cost;
                                        bestCardId = cardId;
                                    }
                                }
                            }
                            // If no card improves on the baseline, the first tier-1 card is sent
                            // as LoopCounter mode 2. With no tier-1 card at all, result stays null.
                            if (bestCardId >= 0) {
                                ArrayRule op = new ArrayRule(self.kind, bestCardId);
                                result = new SearchNode(21, op, 0);
                            } else if (firstCardId >= 0) {
                                LoopCounter op = new LoopCounter(self.kind, firstCardId, (byte) 2);
                                result = new SearchNode(149, op, 0);
                            }
                        }
                    } else {
                        // Other modes choose a weapon with chooseSplitPoint, keeping the highest
                        // total that strictly beats the current equipment.
                        result = this.chooseSplitPoint(self, allUnits, false, false);
                    }
                }
                if (result != null) {
                    sendMessage(result.id, result.owner);
                    break;
                }

                // With no direct move, the search runs against every candidates3 unit in overflow
                // mode. With bypass set, evaluateMoves sends the best first move only if some
                // scored chain reached a target's depth.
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
                if (!evaluateMoves(self, allUnits, this.bestMove, null, true)) {
                    SearchNode r = buildMergeInsn(self, allUnits);
                    if (r == null) r = buildStoreInsn(self, allUnits);
                    if (r == null) r = this.planSingle(self);
                    if (r == null) r = buildIndexedStoreInsn(self, allUnits);
                    // Only the first matching flag builder runs.
                    if (r == null) {
                        if (self.hasFlag(36)) { r = buildSelfInsn(self); }
                        else if (self.hasFlag(15)) { r = tryNewTemp(self); }
                        else if (self.hasFlag(0)) { r = buildMoveInsn(self, allUnits, false); }
                        else if (self.hasFlag(46)) { r = buildSwapInsn(self, allUnits, false); }
                        else if (self.hasFlag(22)) { r = tryLoadSpill(self, allUnits, false); }
                        else if (self.hasFlag(49)) { r = buildRangeInsn(self, allUnits, false); }
                    }

                    if (r == null) {
                        // Per-card builders are tried from the end of the hand: base type 2 tries
                        // tryLoadLocal with that card, and special types 6, 7, 8 and 12 try their
                        // planners. The first non-null result wins.
                        for (int idx = self.linkSet.size - 1; idx >= 0; idx--) {
                            int cardId = self.linkSet.get(idx);
                            Card card = GameState.cards[cardId];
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

                    // Then flag 38 tries buildAssistInsn and flag 17 tries buildNewInsn. Flag 1
                    // tries a strike on the first candidates3 unit it can retreat from, if the
                    // ability is usable, and flag 73 tries a paired op.
                    if (r == null) {
                        if (self.hasFlag(38)) {
                            r = buildAssistInsn(self, allUnits);
                        } else if (self.hasFlag(17)) {
                            r = buildNewInsn(self);
                        } else if (self.hasFlag(1)) {
                            if (self.state.locked) {
                                r = null;
                            } else {
                                r = null;
                                if (BattleAi.canUseAbility(self, 1, this.context.mode) && this.candidates3 != null && this.candidates3.length >= 0) {
                                    for (int i = 0; i < this.candidates3.length; i++) {
                                        BattleUnit unit = this.candidates3[i];
                                        if (Conflicts.canRetreatFrom(self, unit, allUnits)) {
                                            r = StrikePlanner.buildStrike(this, unit.kind);
                                            break;
                                        }
                                    }
                                }
                            }
                        } else if (self.hasFlag(73)) {
                            r = matchPairedOp(self, allUnits, false);
                        }
                    }

                    // Without flag 23, the shield choice with the highest positive score or a
                    // local access move is tried, then tryPairedMove. Last comes planInstruction,
                    // which always sends a reply.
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
                        sendMessage(r.id, r.owner);
                        break;
                    }
                    planInstruction(self, allUnits);
                }
                break;
            }
            case 5:
                // Request 5 answers with emitMove using id 15.
                this.emitMove(15);
                break;
            case 12:
                ActionPlanner.planMove(this, (InvokeOp) packet);
                break;
            case 17:
                InvokeSiteEmitter.emitInvokeSite(this, (BranchPeephole) packet);
                break;
            case 21:
                SlotValidator.ensureTarget(this, (SwitchOp) packet);
                break;
            case 25:
                TableIndexEmitter.emitTableIndex(this, (MoveOp) packet);
                break;
            case 30:
                IntCallEmitter.emitIntCall(this);
                break;
            case 33:
                StoreEmitter.emitStore(this);
                break;
            case 38:
                SpillEmitter.emitSpill(this, (ArrayLoopRule) packet);
                break;
            case 46:
                TurnResolver.handleTurn(this, (InvokeOp2) packet);
                break;
            case 52:
                AttackChecker.planAttack(this, (StoreOp2) packet);
                break;
            case 55:
                SelectEmitter.emitSelectOp(this, (RegisterRelease) packet);
                break;
            case 57:
                PathChooser.selectPath(this, (CallOp) packet);
                break;
            case 62:
                TargetExpander.expandTargets(this, (StoreSlotOp) packet);
                break;
            case 63:
                ShotPlanner.assignPath(this, (InspectOp) packet);
                break;
            case 72:
                StrikePlanner.executeStrike(this, (BranchOp2) packet);
                break;
            case 88: {
                // Request 88 replies 112 with a random value from 0 to 3.
                this.sendByteMessage(112, (byte) GameUtils.randomInt(4));
                break;
            }
            case 89: {
                CondJumpOp request = (CondJumpOp) packet;
                // Request 89 replies 114 with a random card of the seat named by request.typeA,
                // sent as a byte.
                Side target = this.blockState.owner.slots[request.typeA];
                int index = GameUtils.randomInt(target.linkSet.size);
                this.sendByteMessage(114, (byte) target.linkSet.get(index));
                break;
            }
            case 92: {
                Prioritizer.choosePriority(this, (InvokeRewriter) packet);
                break;
            }
            case 102:
                TargetHandler.executeTarget(this, (LoopOp) packet);
                break;
            case 105: {
                this.sendMessage(45, null);
                break;
            }
            case 106:
                MoveResolver.resolveAction(this, (IndexedStore) packet);
                break;
            case 110: {
                DispatchOp request = (DispatchOp) packet;
                Side[] seats = this.context.slots;
                Side fromS = seats[request.typeA];
                Side toS = seats[request.typeB];
                boolean accepted;
                // Request 110 on its own seat is accepted with state.origin when the seat is below
                // scriptOffset and its effect spec's opcode is 3. Otherwise the target seat must
                // pass isAboveThreshold with -1 for an ownerIndex-0 source, or 0 for others, and
                // Conflicts.pickTarget must find a card. Accepted requests return as 50 with the
                // slot set; refusals send 51.
                if (fromS.kind == toS.kind) {
                    int card;
                    if (fromS.depth < fromS.scriptOffset && fromS.state.effectSpec != null && fromS.state.effectSpec.opcode == 3) {
                        card = fromS.state.origin;
                    } else {
                        card = -1;
                    }
                    if (card >= 0) {
                        request.slot = card;
                        accepted = true;
                    } else {
                        accepted = false;
                    }
                } else {
                    if (fromS.ownerIndex == 0) {
                        accepted = this.isAboveThreshold(-1, toS, true);
                    } else {
                        accepted = this.isAboveThreshold(0, toS, true);
                    }
                    if (accepted) {
                        int card = Conflicts.pickTarget(fromS, toS, seats, false);
                        if (card >= 0) {
                            request.slot = card;
                            accepted = true;
                        } else {
                            accepted = false;
                        }
                    }
                }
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
                Side fromS = seats[vs.kind];
                Side toS = seats[vs.group];
                // Request 113 replies 121 when the target seat passes the same relation test as
                // 110, and 122 otherwise.
                if (fromS.ownerIndex == 0 ? this.isAboveThreshold(-1, toS, true) : this.isAboveThreshold(0, toS, true)) {
                    this.sendByteMessage(121, this.blockState.kind);
                    break;
                }
                this.sendByteMessage(122, this.blockState.kind);
                break;
            }
            case 115: {
                DestinationChooser.chooseDestinations(this, (ValueOp) packet);
                break;
            }
            case 118: {
                // Request 118 has a 70% chance of naming up to two allies with actions that pass
                // canPick(0), as op 29 NopRule. Otherwise, or when no ally qualifies, it sends 30.
                if (GameUtils.randomInt(100) < 70) {
                    BattleUnit[] sorted = this.filterAndSort(0, BattleAi.getAlliesWithActions(this.blockState, this.context.slots), true);
                    if (sorted != null && sorted.length > 0) {
                        Side[] units = new Side[sorted.length <= 2 ? sorted.length : 2];
                        for (int i = 0; i < units.length; i++) units[i] = (Side) sorted[i];
                        // ids[] = unit kinds, cells[] = a random card of each unit.
                        NopRule rule = new NopRule(this.blockState.kind);
                        rule.payload0 = new byte[units.length];
                        for (int i = 0; i < rule.payload0.length; i++) {
                            rule.payload0[i] = units[i].kind;
                        }
                        rule.payload1 = new int[units.length];
                        for (int i = 0; i < rule.payload1.length; i++) {
                            int ci = GameUtils.randomInt(units[i].linkSet.size);
                            rule.payload1[i] = units[i].linkSet.get(ci);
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
                SequenceResolver.resolveSequence(this);
                break;
            }
            case 134: {
                this.sendMessage(25, new IfMergeRef(this.blockState.kind));
                break;
            }
            case 136:
                ActionDispatcher.dispatch(this, (LoadDispatch) packet);
                break;
            case 137: {
                // Request 137 inspects the queued action at index 1. Op 102 is refused with 66
                // when its unit fails isViable. Other actions take category and pick from the
                // queued op (action 15) or use 1 and 1, and are refused with 66 when a matching
                // slot exists or the category can be sustained. Otherwise 65 is sent.
                int topAction = this.blockState.owner.actionQueue.stateAt(1);
                switch (topAction) {
                    case 102: {
                        LoopOp op102 = (LoopOp) this.blockState.owner.actionQueue.cardAt(1);
                        if (!this.isViable(this.blockState.owner.slots[op102.kind], true)) {
                            this.sendMessage(66, null);
                            return;
                        }
                        break;
                    }
                    default: {
                        int category = 1;
                        byte pick;
                        if (topAction == 15) {
                            BranchPeephole topOp = (BranchPeephole) this.context.actionQueue.cardAt(1);
                            category = topOp.cost(this.context.slots);
                            pick = topOp.level;
                        } else if (topAction == 29) {
                            category = 1;
                            pick = 1;
                        } else {
                            pick = 1;
                        }
                        if (LookupEmitter.findMatchingSlot(this, category, pick)) {
                            this.sendMessage(66, null);
                            return;
                        }
                        if (Conflicts.canSustain(this, this.context.slots, category, pick)) {
                            this.sendMessage(66, null);
                            return;
                        }
                        break;
                    }
                }
                this.sendMessage(65, null);
                break;
            }
            case 139: {
                this.sendMessage(140, null);
                break;
            }
            case 140: {
                ReturnOp list = (ReturnOp) packet;
                // Request 140 reorders the offered cards and splits them into list.first and
                // list.second before sending 142. checked counts the judgement slots examined, in
                // the order B, A, G, and placed counts the cards moved to the front. Each slot may
                // move the one card it ranks best.
                int[] cards = list.first;
                int[] rest = list.second;
                int checked = 0;
                int origFrontLen = cards.length;
                BattleUnit cur = this.blockState;
                Side[] ally = this.context.slots;
                IntArrayList cleaned = new IntArrayList();
                boolean up;
                int placed;
                // Each filled judgement slot moves one matching card to the front of the list.
                if (cur.slotB != null && cur.slotBIndex >= 0) {
                    // Cards that fail isGradedCell are collected from the end as the candidates
                    // for slotB.
                    for (int i = cards.length - 1; i >= 0; i--) {
                        int cid = cards[i];
                        if (!BattleAi.isGradedCell(cid, this.blockState)) {
                            cleaned.add(cid);
                            Log.v("zhugeliang", "\u95ea\u7535\u62c6\u9664");
                        }
                    }
                    // When several cards qualify, rankActions runs for rounds 1 to 4, and for
                    // round 5 only if each earlier round's first value was 0. The card taken
                    // afterwards is the last entry of cs.
                    if (cleaned.size > 1) {
                        int[] cs = cleaned.toArray();
                        if (MoveOrder.rankActions(this, cur, ally, cs, 1)[0] == 0 && MoveOrder.rankActions(this, cur, ally, cs, 2)[0] == 0
                                && MoveOrder.rankActions(this, cur, ally, cs, 3)[0] == 0 && MoveOrder.rankActions(this, cur, ally, cs, 4)[0] == 0) {
                            MoveOrder.rankActions(this, cur, ally, cs, 5);
                        }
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
                    checked = 1;
                } else {
                    placed = 0;
                    up = true;
                }
                // If slotB was examined and no card could be moved, every card goes to second.
                if (!up) {
                    list.first = null;
                    list.second = cards;
                } else {
                    boolean upSecond = false;
                    if (cur.slotA != null && cur.slotAIndex >= 0) {
                        cleaned.clear();
                        // Cards before index checked are skipped, so a card already placed for
                        // slotB is not considered again.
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
                    // When slotA's card cannot be moved, checked is 2 only if slotB placed a card,
                    // which is then split off as first. With checked 1, all cards go to second.
                    if (!upSecond) {
                        if (checked != 1) {
                            IntArrayList shifted = new IntArrayList(cards.length);
                            for (int i = 1; i < cards.length; i++) shifted.add(cards[i]);
                            int[] head = {cards[0]};
                            int[] tail = shifted.toArray();
                            list.first = head;
                            list.second = tail;
                        } else {
                            list.first = null;
                            list.second = cards;
                        }
                    } else {
                        boolean upThird = false;
                        if (cur.slotG != null && cur.slotGIndex >= 0) {
                            cleaned.clear();
                            for (int i = cards.length - 1; i >= checked; i--) {
                                int cid = cards[i];
                                if (!BattleAi.isNotFlyer(cid, this.blockState)) cleaned.add(cid);
                            }
                            // For slotG, a card is moved only while origFrontLen, the full card
                            // count, exceeds placed.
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
                                        if (placed - checked >= 2) {
                                            break rounds;
                                        }
                                        if (ranks[j] == 0) {
                                            break;
                                        }
                                        int tgt = MoveOrder.indexOf(cards, cs[j]);
                                        if (tgt != -1) {
                                            int swap = cards[placed];
                                            cards[placed] = cards[tgt];
                                            cards[tgt] = swap;
                                            placed++;
                                            cleaned.remove(cs[j]);
                                        }
                                    }
                                }
                            }
                            // If some card stayed unplaced, first takes the placed prefix and
                            // second takes the rest; otherwise all cards go to first and second is
                            // null.
                            if (origFrontLen > placed) {
                                for (int i = 0; i < cards.length; i++) {
                                    if (i < placed) {
                                        head.add(cards[i]);
                                    } else {
                                        tail.add(cards[i]);
                                    }
                                }
                                list.first = head.toArray();
                                list.second = tail.toArray();
                            } else {
                                list.first = cards;
                                list.second = null;
                            }
                        } else if (checked != 1) {
                            if (checked == 2) {
                                IntArrayList shifted = new IntArrayList(cards.length);
                                for (int i = 1; i < cards.length; i++) shifted.add(cards[i]);
                                int[] head = {cards[0]};
                                int[] tail = shifted.toArray();
                                list.first = head;
                                list.second = tail;
                            } else {
                                IntArrayList shifted = new IntArrayList(cards.length);
                                for (int i = 2; i < cards.length; i++) shifted.add(cards[i]);
                                int[] head = {cards[0], cards[1]};
                                int[] tail = shifted.toArray();
                                list.first = head;
                                list.second = tail;
                            }
                        } else {
                            list.first = null;
                            list.second = cards;
                        }
                    }
                }
                this.sendMessage(142, list);
                break;
            }
            case 146: {
                this.emitMoveCheck((StoreOp) packet);
                break;
            }
            case 147: {
                StateTracker.recordSlot(this, (StoreOp) packet);
                break;
            }
            case 163: {
                this.emitConditionalJump((ConditionalJump) packet);
                break;
            }
            case 164: {
                this.sendMessage(159, null);
                break;
            }
            case 165: {
                PairEmitter.emitTwoRegOp(this, (BlockEnter) packet);
                break;
            }
            case 169:
                CandidateFilter.filterCandidates(this, (SwitchDispatch) packet);
                break;
            case 170:
                StatusCheck.checkStatus(this, (CompareJump2) packet);
                break;
            case 178: {
                this.emitBlockExit((BlockExit) packet);
                break;
            }
            case 179: {
                CallOp2 shiftPkt = (CallOp2) packet;
                boolean found = false;
                BattleUnit[] attackers = this.filterAndSort(49, BattleAi.getActiveUnits(this.blockState.kind, this.context.slots), true);
                if (attackers != null && attackers.length > 0) {
                    for (int i = 0; i < attackers.length; i++) {
                        BattleUnit target = attackers[i];
                        if (!target.hasFlag(60) && (!target.isMarked || !this.blockState.isMarked)) {
                            shiftPkt.subType2 = target.kind;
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
                ChainChecker.checkPair(this, (FlagRule) packet);
                break;
            case 191:
                ChainChecker.checkSingle(this, (FlagRule) packet);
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
                            if (size > 0 && size <= tail.level - 1) {
                                target = t.kind;
                                tail.flagA = target;
                                tail.flagB = 2;
                                break;
                            }
                        }
                    }
                    if (target < 0) {
                        boolean allowed = true;
                        switch (this.blockState.ownerIndex) {
                            case 0:
                                allowed = this.anyScoreAbove(49);
                                break;
                            case 1:
                                allowed = this.context.annotator.thiefCount > 0;
                                break;
                            case 2:
                                allowed = true;
                                break;
                            case 3:
                                allowed = this.context.annotator.thiefCount > 0;
                                break;
                            default:
                                break;
                        }
                        if (allowed) {
                            BattleUnit[] others = this.filterAndSort(-49, attackers, false);
                            if (others != null && others.length > 0) {
                                for (int i = 0; i < others.length; i++) {
                                    BattleUnit t = others[i];
                                    if (t.countEffects(true) > 0) {
                                        target = t.kind;
                                        tail.flagA = target;
                                        tail.flagB = 1;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    if (target < 0 && tail.level > 1 && flagged != null && flagged.length > 0) {
                        for (int i = 0; i < flagged.length; i++) {
                            BattleUnit t = flagged[i];
                            if (t.countEffects(true) > 0) {
                                target = t.kind;
                                tail.flagA = target;
                                tail.flagB = 2;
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
                TailSelector.selectTail(this, (RegisterStore) packet);
                break;
            case 202:
                BulkEmitter.emitBulkOp(this, (StoreJump) packet);
                break;
            case 213:
                BattleActionPicker.chooseAction(this);
                break;
            case 216:
                this.emitFieldCheck((OpcodeDispatch) packet);
                break;
            case 219: {
                ReturnOp3 tail = (ReturnOp3) packet;
                boolean found = false;
                BattleUnit[] attackers = BattleAi.getActiveUnits(this.blockState.kind, this.context.slots);
                if (attackers != null && attackers.length > 0) {
                    byte target = -1;
                    BattleUnit[] others = this.filterAndSort(-49, attackers, false);
                    if (others != null && others.length > 0) {
                        for (int i = 0; i < others.length; i++) {
                            BattleUnit t = others[i];
                            if (t.state.marked) {
                                target = t.kind;
                                break;
                            }
                        }
                    }
                    if (target < 0 && tail.index <= 2) {
                        BattleUnit[] flagged = this.filterAndSort(49, attackers, true);
                        if (flagged != null && flagged.length > 0) {
                            for (int i = 0; i < flagged.length; i++) {
                                BattleUnit t = flagged[i];
                                if (!t.state.marked) {
                                    target = t.kind;
                                    break;
                                }
                            }
                        }
                    }
                    if (target < 0 && tail.index >= 3 && others != null && others.length > 0) {
                        for (int i = 0; i < others.length; i++) {
                            BattleUnit t = others[i];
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
                        tail.level = target;
                        found = true;
                    }
                }
                if (found) {
                    this.sendMessage(218, tail);
                    break;
                }
                this.sendMessage(219, null);
                break;
            }
            case 224:
                this.emitReturnBranch((ReturnBranch) packet);
                break;
            case 226:
                this.emitIncRule((IncRule) packet);
                break;
            case 230:
                this.sendSideMove();
                break;
            case 232:
                this.emitCallRule((CallRule) packet);
                break;
            case 237:
                MoveChooser.tryMove(this, (BranchOp) packet);
                break;
            case 240:
                MoveChooser.evaluateMove(this, (BranchOp) packet);
                break;
            case 248:
                OrderSorter.sortByLoad(this, (StackOp) packet);
                break;
            case 251:
                TargetChooser.chooseTarget(this, (RegisterCopy) packet);
                break;
            case 256:
                BoolEmitter.emitBoolOp(this, (SwitchRule) packet);
                break;
            case 257:
                BoolEmitter.emitMaxIndex(this, (SwitchRule) packet);
                break;
            case 259:
                RandomGate.roll(this);
                break;
            case 261:
                ConflictResolver.resolveConflict(this, (FieldRule) packet);
                break;
            case 264:
                CheckEvaluator.evaluateCheck(this, (SwitchJump) packet);
                break;
            case 266:
                CoinFlip.flip(this, (ToggleRule) packet);
                break;
            default:
                break;
        }
    }

    HashMap searchCache = new HashMap();

    public final void computeMaps(BattleUnit unit, BattleUnit[] units) {
        this.bytesByPiece.clear();
        this.booleanFlags.clear();
        for (int i = unit.linkSet.size - 1; i >= 0; i--)
        {
            int piece = unit.linkSet.get(i);
            if (!Conflicts.isCardType3(GameState.cards[piece]))
                continue;
            int[] pieces = { piece };
            byte[] target= BattleAi.getAttackIndices(unit, units, pieces);
            bytesByPiece.put(piece, target);
            boolean useFlag = canPlayCards(unit, units, target, pieces);
            booleanFlags.put(piece, useFlag);
        }

        this.altData.clear();
        this.altFlags.clear();
        for (int i14 = unit.linkSet.size - 1; i14 >= 0; i14--)
        {
            int piece = unit.linkSet.get(i14);
            if (!Conflicts.isCardType4(GameState.cards[piece]))
                continue;
            byte[] targets = BattleAi.getSupportIndices(unit, units, piece);
            altData.put(piece, targets);
            boolean avoidTarget = BattleAi.canBeAttacked(unit, units[context.defaultSlot], piece);
            boolean ok = true;
            // whether the friend/skip count below still decides the result
            boolean checkCounts = true;
            if (targets == null || targets.length <= 0)
            {
                ok = false;
            } else
            {
                switch (unit.ownerIndex)
                {
                case 0: // '\0'
                    for (int i1 = 0; i1 < targets.length; i1++)
                    {
                        BattleUnit u = units[targets[i1]];
                        if (isViable(u, false) && u.depth <= 1)
                        {
                            ok = false;
                            break;
                        }
                    }

                    break;

                case 2: // '\002'
                    if (context.mode == 0 && budget <= 2 && avoidTarget)
                    {
                        ok = true;
                        checkCounts = false;
                        break;
                    }
                    for (int i3 = 0; i3 < targets.length; i3++)
                    {
                        BattleUnit u = units[targets[i3]];
                        if (isViable(u, false) && u.depth <= 1 && u.linkSet.size <= 2)
                        {
                            ok = false;
                            break;
                        }
                    }

                    break;

                case 3: // '\003'
                    if (isTrivial())
                    {
                        ok = true;
                    } else
                    if (budget <= 2 && avoidTarget)
                    {
                        ok = false;
                    } else
                    {
                        ok = true;
                        checkCounts = false;
                    }
                    break;

                case 1: // '\001'
                    if (budget <= 2 && avoidTarget)
                    {
                        ok = false;
                    } else
                    {
                        for (int i4 = 0; i4 < targets.length; i4++)
                        {
                            BattleUnit u = units[targets[i4]];
                            if (isViable(u, false) && u.depth <= 1 && u.linkSet.size <= 2)
                            {
                                ok = false;
                                break;
                            }
                        }

                    }
                    break;
                }
            }
            if (checkCounts && ok && targets != null && targets.length > 0)
            {
                int friendCount = 0;
                int skipCount = 0;
                for (int i2 = targets.length - 1; i2 >= 0; i2--)
                {
                    BattleUnit u = units[targets[i2]];
                    if (!u.hasFlagMatching(45, false))
                        if (canPick(49, u, false))
                            friendCount++;
                        else
                        if (isAboveThreshold(-49, u, false))
                            skipCount++;
                }

                if (friendCount > 0 && skipCount <= friendCount)
                    ok = true;
                else
                    ok = false;
            }
            altFlags.put(piece, ok);
        }

        this.edgeMap.clear();
        for (int i2 = unit.linkSet.size - 1; i2 >= 0; i2--)
        {
            int card = unit.linkSet.get(i2);
            if (!Conflicts.isCardType0(GameState.cards[card]))
                continue;
            for (int i5 = units.length - 1; i5 >= 0; i5--)
            {
                BattleUnit target = units[i5];
                boolean ok = true;
                if (target.isDisabled)
                {
                    ok = false;
                } else
                {
                    ok = BattleAi.isAttackable(unit, target, card, false);
                    if (ok && !context.liveness.strict && depthBase <= 0 && target.hasFlagMatching(45, false))
                        ok = false;
                    if (ok && unit.hasTargetLink() && target.hasFlagMatching(65, false))
                        ok = false;
                    if (ok)
                        if (unit.hasFlagMatching(14, false) && unit.linkSet.size > unit.depth)
                        {
                            ok = true;
                        } else
                        {
                            ok = false;
                            if (!BattleAi.needsMove(target, units, context.mode, true))
                            {
                                ok = true;
                            } else
                            if (unit.hasFlagMatching(37, false))
                            {
                                if (unit.depth > 1)
                                    ok = true;
                                else
                                if (spareCount > 0)
                                    ok = true;
                            } else
                            {
                                int need = 1;
                                if (unit.depth <= 1)
                                    need++;
                                if (target.hasFlagMatching(37, false))
                                    need <<= 1;
                                if (spareCount >= need)
                                    ok = true;
                            }
                        }
                }
                // key packs the target kind above the card id
                int key = target.kind << 10 | card;
                edgeMap.put(key, ok);
            }

        }

        this.candidateByPair.clear();
        for (int card = unit.linkSet.size - 1; card >= 0; card--)
        {
            int piece = unit.linkSet.get(card);
            Card cardRef = GameState.cards[piece];
            boolean canGate = false;
            if (Conflicts.isCardType14(cardRef))
                canGate = true;
            else
            if (unit.hasFlagMatching(78, false))
                if (BattleAi.isDefensiveCard(cardRef, unit))
                    canGate = true;
            if (!canGate)
                continue;
            for (int target = units.length - 1; target >= 0; target--)
            {
                BattleUnit t = units[target];
                boolean pair = true;
                if (t.isDisabled)
                    pair = false;
                else
                    pair = BattleAi.isPassableEnemy(unit, t, piece);
                if (pair)
                    switch (unit.ownerIndex)
                    {
                    case 2: // '\002'
                        if (t.isMarked)
                        {
                            if (firstFlag && budget <= 3)
                                pair = true;
                            else
                            if (minPrimary <= 2)
                                pair = false;
                        }
                        break;

                    case 1: // '\001'
                        if (t.isMarked)
                        {
                            if (firstFlag && budget <= 3)
                                pair = false;
                            else
                            if (minPrimary <= 2)
                                pair = false;
                        }
                        break;

                    case 0: // '\0'
                        if (t.isMarked && minPrimary <= 2)
                            pair = false;
                        break;

                    case 3: // '\003'
                        if (t.isMarked && !isTrivial())
                        {
                            if (firstFlag && budget <= 3)
                                pair = false;
                            else
                                pair = true;
                        }
                        break;
                    }
                if (pair)
                    if (unit.linkSet.size < unit.depth + 1)
                        if (!unit.hasFlagMatching(9, false) && !unit.hasFlagMatching(5, false) && !unit.hasFlagMatching(21, false))
                        {
                            // count distinct suits among the held cards
                            boolean suitSeen[] = new boolean[4];
                            int distinct = 0;
                            for (int j = unit.linkSet.size - 1; j >= 0; j--)
                            {
                                int id = unit.linkSet.get(j);
                                Card other = GameState.cards[id];
                                if (!suitSeen[other.suit])
                                {
                                    distinct++;
                                    suitSeen[other.suit] = true;
                                    if (distinct >= 4)
                                        break;
                                }
                            }

                            if (distinct <= 2)
                                pair = false;
                            else
                                pair = true;
                        } else
                        {
                            pair = true;
                        }
                int key = t.kind << 10 | piece;
                candidateByPair.put(key, pair);
            }

        }

    }

    public final boolean anyScoreAbove(int threshold)
    {
        Side slots[] = context.slots;
        for (int i = 0; i < slots.length; i++)
        {
            BattleUnit unit = slots[i];
            if (!unit.isDisabled && context.annotator.relations[blockState.kind][unit.kind] > threshold)
                return true;
        }

        return false;
    }

    public final boolean isAboveThreshold(int threshold, BattleUnit unit, boolean flag)
    {
        return canRelocate(threshold, blockState, unit, flag);
    }

    public final boolean isPreferred(BattleUnit selected, BattleUnit unit)
    {
        return canRelocate(0, selected, unit, true);
    }

    public final boolean isViable(BattleUnit unit, boolean flag)
    {
        return canRelocate(0, blockState, unit, flag);
    }

    public final void resetSearchState()
    {
        allowRematerialize = false;
        computed = false;
        searchCache.clear();
    }

    public final void markVisited(int targetIndex)
    {
        if (blockState.kind == targetIndex)
        {
            inlineDecided = true;
            return;
        }
        if (depths[targetIndex] == 2)
            return;
        depths[targetIndex] = 2;
        currentIndex++;
        if (currentIndex >= context.annotator.thiefCount)
            switch (context.mode)
            {
            case 0: // '\0'
                for (int i = 0; i < context.slots.length; i++)
                {
                    Side other = context.slots[i];
                    if (depths[other.kind] == 2)
                        continue;
                    if (context.annotator.relations[blockState.kind][other.kind] > -50)
                        context.annotator.relations[blockState.kind][other.kind] = -50;
                }

                break;

            case 1: // '\001'
                for (int i1 = 0; i1 < context.slots.length; i1++)
                {
                    Side other = context.slots[i1];
                    if (depths[other.kind] == 2)
                        continue;
                    if (context.annotator.relations[blockState.kind][other.kind] > 0)
                        context.annotator.relations[blockState.kind][other.kind] = 0;
                }

                break;

            case 2: // '\002'
                for (int i2 = 0; i2 < context.slots.length; i2++)
                {
                    Side other = context.slots[i2];
                    if (depths[other.kind] == 2)
                    {
                        if (context.annotator.relations[blockState.kind][other.kind] > -50)
                            context.annotator.relations[blockState.kind][other.kind] = -50;
                    } else
                    {
                        if (context.annotator.relations[blockState.kind][other.kind] < 50)
                            context.annotator.relations[blockState.kind][other.kind] = 50;
                    }
                }

                break;
            }
    }

    public final void prepareSearch(BattleUnit unit, BattleUnit allUnits[])
    {
        boolean allies = Conflicts.anyPending(allUnits);
        for (int i = unit.linkSet.size - 1; i >= 0; i--)
        {
            int piece = unit.linkSet.get(i);
            altOrder[piece] = 1000 - Conflicts.cardScore(unit, piece, allies, context);
        }

        IntArrayList is = blockState.linkSet;
        slots = new int[is.size];
        for (int i1 = 0; i1 < is.size; i1++)
            slots[i1] = is.get(i1);

        if (slots.length > 1)
        {
            int metaList[] = new int[slots.length];
            for (int i2 = 0; i2 < slots.length; i2++)
            {
                int id = slots[i2];
                Card c = GameState.cards[id];
                metaList[i2] = Integer.MAX_VALUE;
                switch (c.tier)
                {
                case 0: // '\0'
                    switch (((BaseCard)c).type)
                    {
                    case 3: // '\003'
                        metaList[i2] = 40;
                        break;

                    case 0: // '\0'
                        metaList[i2] = 41;
                        break;

                    default:
                        metaList[i2] = 2147483647;
                        break;
                    }
                    break;

                case 1: // '\001'
                    switch (((Weapon)c).typeId)
                    {
                    case 1: // '\001'
                    case 3: // '\003'
                    case 10: // '\n'
                        metaList[i2] = 28;
                        break;

                    case 0: // '\0'
                        if (blockState.hasFlagMatching(15, false) || blockState.hasFlagMatching(14, false))
                            metaList[i2] = 30;
                        else
                            metaList[i2] = 29;
                        break;

                    default:
                        metaList[i2] = 25;
                        break;
                    }
                    break;

                case 2: // '\002'
                    if (((ShieldCard)c).shieldType == 0)
                        metaList[i2] = 50;
                    else
                        metaList[i2] = 51;
                    break;

                case 3: // '\003'
                    metaList[i2] = 58;
                    break;

                case 4: // '\004'
                    metaList[i2] = 31;
                    break;

                case 5: // '\005'
                    switch (((SmartExpressCard)c).type)
                    {
                    case 4: // '\004'
                        metaList[i2] = 35;
                        break;

                    case 14: // '\016'
                        metaList[i2] = 0;
                        break;

                    case 3: // '\003'
                        metaList[i2] = 36;
                        break;

                    case 0: // '\0'
                        metaList[i2] = 37;
                        break;

                    case 2: // '\002'
                        metaList[i2] = 11;
                        break;

                    case 1: // '\001'
                        metaList[i2] = 12;
                        break;
                    }
                    break;
                }
            }

            // bubble sort the ids by descending priority
            for (int n = slots.length; n >= 0; n--)
            {
                boolean flag = true;
                for (int i4 = 1; i4 < n; i4++)
                {
                    int la = slots[i4 - 1];
                    int lb = metaList[i4 - 1];
                    int ra = slots[i4];
                    int rb = metaList[i4];
                    boolean swap = false;
                    if (rb > lb)
                        swap = true;
                    if (swap)
                    {
                        slots[i4 - 1] = ra;
                        slots[i4] = la;
                        metaList[i4 - 1] = rb;
                        metaList[i4] = lb;
                        flag = false;
                    }
                }

                if (flag)
                    break;
            }

        }
        if (unit.hasFlagMatching(30, false) && unit.state.hasChanged)
            depthBase = 1;
        else
            depthBase = 0;
        overflowed = false;
        spareCount = Conflicts.countSides(false, Boolean.valueOf(false), unit);
        // Larger hands get a lower depth tier and a tighter altRange. SearchNode are inclusive:
        // exactly 60 links gives tier 2 with 800, and under 7 links the range is unbounded.
        if (unit.linkSet.size >= 60)
        {
            depthTier = 2;
            altRange = 800;
        } else
        if (unit.linkSet.size >= 40)
        {
            depthTier = 3;
            altRange = 1200;
        } else
        if (unit.linkSet.size >= 20)
        {
            depthTier = 4;
            altRange = 1500;
        } else
        if (unit.linkSet.size >= 10)
        {
            depthTier = 5;
            altRange = 2500;
        } else
        if (unit.linkSet.size >= 7)
        {
            depthTier = 6;
            altRange = 3000;
        } else
        {
            depthTier = 7;
            altRange = 0x7fffffff;
        }
        limit = depthTier;
    }

    public final void unmarkVisited(int targetIndex)
    {
        if (blockState.kind == targetIndex)
        {
            inlineDecided = false;
            return;
        }
        if (depths[targetIndex] == 2)
            currentIndex--;
        if (depths[targetIndex] == 1)
            return;
        depths[targetIndex] = 1;
        switch (context.mode)
        {
        case 0: // '\0'
        case 1: // '\001'
            if (context.annotator.relations[blockState.kind][targetIndex] > -50)
                context.annotator.relations[blockState.kind][targetIndex] = -50;
            break;

        case 2: // '\002'
            if (context.annotator.relations[blockState.kind][targetIndex] < 50)
                context.annotator.relations[blockState.kind][targetIndex] = 50;
            break;
        }
    }
}

