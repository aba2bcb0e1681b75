/*
 * Static helpers judge battle units for automated and local play: which units can be targeted,
 * reached, moved or swapped, which slot and link cards count as actions, and which small codes
 * describe an action. The code indexes the units array by each unit's kind, so kind doubles as an
 * array position. Most card checks reduce to getAllegiance, then test whether the result is in
 * {1,3} or in {0,2}. List builders filter into an ObjectList and copy it to an array; many return
 * null when nothing qualifies. Several rotate their output so kinds at or after the source come
 * first. assignPriorities and applyAiScores write moveCost and isSummoned on every unit, then feed
 * moveCost to adjustGauge, which advances node.offset and node.count.
 */
package app.slots;

import app.battle.BattleActions;
import app.frame.ExtendedRecord;
import app.frame.SlotPacket;
import app.game.GameState;
import app.ui.BattleScreen;
import app.ui.SelectableSlot;
import app.util.IntArrayList;
import app.util.ObjectList;
import game.card.AttackCard;
import game.card.BaseCard;
import game.card.Card;
import game.card.CardInfo;
import game.card.SmartExpressCard;

/**
 * Every member is static; the class is abstract and declares no constructor, so its methods are
 * called directly on the type.
 */
public abstract class BattleAi {
	/**
	 * Walks the units in circular order and returns the kind of the first one that can act, or -1.
	 * A unit qualifies if it has flag 27 and at least one link. It also qualifies if it has flag
	 * 41 and a link or slot card of allegiance 1 or 3.
	 */
	public static final byte findTargetIndex(int seed, int currentIndex, int range, BattleUnit[] units) {
		byte target = -1;
		int size = units.length;
		BattleUnit subject = units[seed];
		int limit = size + seed;
		// The scan start depends on currentIndex. A negative value starts at seed. A value at or
		// above seed starts just after it. A value below seed adds size so the modulo wraps. The
		// scan always stops before seed comes round again. Example: size 5, seed 3, currentIndex 4
		// gives index 5 and limit 8, so units 0, 1 and 2 are checked.
		int index = (currentIndex >= 0 ? (currentIndex >= seed ? currentIndex + 1 : (currentIndex >= 0 ? (currentIndex + 1 + size) : -1)) : seed);
		while(index < limit) {
			// The modulo maps the unwrapped index back into the array, and the post-increment
			// advances the scan.
			BattleUnit unit = units[(index++) % size];
			if(unit.hasFlagMatching(27, false) && unit.linkSet.size > 0) {
				target = unit.kind;
			} else if(unit.hasFlagMatching(41, false)) {
				boolean valid = false;
				for(int i = 0; i < unit.linkSet.size; i++) {
					// The |= keeps the result true once any link card of allegiance 1 or 3 has
					// been seen.
					valid |= canCounterCell(unit.linkSet.get(i), unit);
				}
				if(!valid) {
					// A unit with flag 41 and no link of allegiance 1 or 3 qualifies only through a slot card of
					// allegiance 1 or 3. Its slot E card is skipped when the unit shares the
					// subject's kind and range is 2.
					valid = (unit.slotE != null && (unit.kind != subject.kind || range != 2) && isSpecialUnit(unit.slotE, unit))
							|| (unit.slotD != null && isSpecialUnit(unit.slotD, unit))
							|| (unit.slotF != null && isSpecialUnit(unit.slotF, unit))
							|| (unit.slotC != null && isSpecialUnit(unit.slotC, unit));
				}
				if(valid) {
					target = unit.kind;
				}
			}
			// target stays -1 until a unit qualifies, so this break ends the scan at the first
			// match.
			if(target >= 0) {
				break;
			}
		}
		return target;
	}

	/**
	 * Maps the attacker's slot F card typeId to an action code, or 0 when there is no slot F card
	 * or the typeId is unlisted. From typeId 6 on, the codes are not typeId+1. Two cases are
	 * conditional: typeId 2 needs the two scripts to differ in male, and typeId 10 needs the skill
	 * entry check below.
	 */
	public static final byte getActionCode(BattleUnit attacker, BattleUnit defender, ExtendedRecord skillCardEntry) {
		int code = 0;
		if(attacker.slotF != null) {
			switch(attacker.slotF.typeId) {
				case 0:
					code = 1;
					break;
				case 1:
					code = 2;
					break;
				case 2:
					if(attacker.script.male != defender.script.male) {
						code = 3;
					}
					break;
				case 3:
					code = 4;
					break;
				case 4:
					code = 5;
					break;
				case 5:
					code = 6;
					break;
				case 6:
					code = 10;
					break;
				case 7:
					code = 8;
					break;
				case 8:
					code = 9;
					break;
				case 9:
					code = 12;
					break;
				case 10:
					// skillCardEntry is read only in this case. Code 11 needs size other than 1 or
					// 3 and level exactly 1.
					if(skillCardEntry.size != 3 && skillCardEntry.size != 1 && skillCardEntry.level == 1) {
						code = 11;
					}
					break;
			}
		}
		return (byte)code;
	}

	/**
	 * Returns 1 unless exactly one card id is given and that card is a tier-0 card of type 0. In
	 * that case attackType 0, 1 and 2 map to 1, 3 and 2, and any other attackType keeps 1.
	 */
	public static final byte getCardTypeCode(final int[] cardIds) {
		byte displayType = 1;
		if(cardIds.length == 1) {
			final Card card = GameState.cards[cardIds[0]];
			// The casts rely on tier-0 cards being BaseCard and on type 0 of those being
			// AttackCard.
			if(card.tier == 0 && ((BaseCard)card).type == 0) {
				switch(((AttackCard)card).attackType) {
					case 0:
						displayType = 1;
						break;
					case 1:
						displayType = 3;
						break;
					case 2:
						displayType = 2;
						break;
				}
			}
		}
		return displayType;
	}

	/**
	 * Mode 2 gives the ceiling of (kills-75)/50, but never less than 1. Other modes double the
	 * kills. Both results are capped at 12. Example: 200 kills in mode 2 gives 125, then 124/50=2,
	 * then 3. Seven kills in another mode gives 14, capped to 12.
	 */
	public static final int calcLevelCost(int currentKills, final int mode) {
		if(mode == 2) {
			currentKills -= 75;
			if(currentKills > 0) {
				// Decrement, divide, then increment is ceiling division for positive values. For
				// example, 50 gives 1 and 51 gives 2.
				currentKills--;
				currentKills /= 50;
				currentKills++;
			} else {
				currentKills = 1;
			}
		} else {
			currentKills *= 2;
		}
		return currentKills > 12 ? 12 : currentKills;
	}

	/**
	 * Returns the seat distance between two units. It counts the alive units on the shorter way
	 * round the circle, then applies range and flag modifiers. The result can reach zero or go
	 * negative.
	 */
	public static final int calcDistance(BattleUnit source, BattleUnit target, BattleUnit[] units, boolean checkAttack, boolean checkDefence) {
		int sourceIndex = source.kind;
		int targetIndex = target.kind;
		int highIndex, lowIndex;
		if(sourceIndex < targetIndex) {
			lowIndex = sourceIndex;
			highIndex = targetIndex;
		} else {
			lowIndex = targetIndex;
			highIndex = sourceIndex;
		}
		int forward = 0;
		// The forward path counts alive units after lowIndex up to and including highIndex.
		// Example with 6 alive units, source 0 and target 4: forward is 4, backward counts units 5
		// and 0, giving 2, so the distance is 2.
		for(int i = lowIndex + 1; i <= highIndex; i++) {
			if(!units[i].isDisabled) {
				forward++;
			}
		}
		int backward = 0;
		for(int i = highIndex + 1; i < units.length; i++) {
			if(!units[i].isDisabled) {
				backward++;
			}
		}
		for(int i = 0; i <= lowIndex; i++) {
			if(!units[i].isDisabled) {
				backward++;
			}
		}
		if(forward < backward) {
			// From here on, backward holds the shorter of the two counts plus every modifier
			// below.
			backward = forward;
		}
		// An attacker's slot C range shortens the distance only when checkAttack is set. Flags 7
		// and 75 also shorten it, and flag 75 needs depth above 2.
		if(checkAttack) {
			if(source.slotC != null) {
				backward -= source.slotC.range;
			}
		}
		if(source.hasFlagMatching(7, false)) {
			backward--;
		}
		if(source.depth > 2 && source.hasFlagMatching(75, false)) {
			backward--;
		}
		// A defender's slot D range lengthens the distance only when checkDefence is set. A target
		// with flag 75 at depth 2 or less adds 1 more.
		if(checkDefence) {
			if(target.slotD != null) {
				backward += target.slotD.range;
			}
		}
		if(target.depth <= 2) {
			if(target.hasFlagMatching(75, false)) {
				backward++;
			}
		}
		return backward;
	}

	public static BattleUnit getNextUnit(BattleUnit unit, BattleUnit[] units) {
		// The last unit wraps round to units[0]. The unit's alive state is not checked.
		return (unit.kind < units.length - 1 ? units[unit.kind + 1] : units[0]);
	}

	/**
	 * Collects card ids of allegiance 1 or 3, first from slots E, D, F and C in that order, then
	 * from the link set. Slot E uses the same skip rule as findTargetIndex, with packet.group and
	 * packet.rank standing in for the subject's kind and range.
	 */
	public static final IntArrayList collectTargets(BattleUnit unit, SlotPacket packet) {
		IntArrayList targets = new IntArrayList();
		if(unit.slotE != null && (unit.kind != packet.group || packet.rank != 2) && isSpecialUnit(unit.slotE, unit)) {
			targets.add(unit.slotEIndex);
		}
		if(unit.slotD != null && isSpecialUnit(unit.slotD, unit)) {
			targets.add(unit.slotDIndex);
		}
		if(unit.slotF != null && isSpecialUnit(unit.slotF, unit)) {
			targets.add(unit.slotFIndex);
		}
		if(unit.slotC != null && isSpecialUnit(unit.slotC, unit)) {
			targets.add(unit.slotCIndex);
		}
		IntArrayList links = unit.linkSet;
		for(int i = 0; i < links.size; i++) {
			int cardId = links.get(i);
			if(canCounterCell(cardId, unit)) {
				targets.add(cardId);
			}
		}
		return targets;
	}

	/**
	 * A unit with any countable action is targetable. Without actions, a flag-47 unit passes only
	 * when kind is its own kind and it is not frozen. A unit without flag 47 passes only as the
	 * session unit while featureEnabled is set.
	 */
	private static final boolean isTargetable(byte kind, BattleUnit unit) {
		boolean valid = (countActions(unit) > 0);
		if(!valid) {
			if(unit.hasFlagMatching(47, false)) {
				if(kind == unit.kind && !unit.state.isFrozen) {
					valid = true;
				}
			} else if(GameState.featureEnabled && unit.kind == GameState.session.kind) {
				valid = true;
			}
		}
		return valid;
	}

	/**
	 * Only stage 4 can return true. The unit must be invisible, active and without shield, and
	 * must be of kingdom 3. The other unit must be distinct and able to use ability 42 in this
	 * mode.
	 */
	public static boolean canCounterAttack(int stage, int otherIndex, BattleUnit unit, BattleUnit[] units, int mode) {
		switch(stage) {
			case 4:
				if(unit.isInvisible && unit.state.isActive && unit.state.shield <= 0) {
					BattleUnit other = units[otherIndex];
					return (canUseAbility(other, 42, mode) && unit.script.kingdom == 3
							&& other.kind != unit.kind);
				}
				break;
		}
		return false;
	}

	/**
	 * Sets moveCost and isSummoned for each unit by phase, then applies moveCost to every gauge.
	 * mobileCount is the number of alive owner-2 units. Example for phase 0 with two alive owner-2
	 * units: owner-2 units get 70, and every other unit gets -15-4=-19.
	 */
	public static final boolean assignPriorities(int phaseType, int targetIndex, BattleUnit[] battleUnits) {
		BattleUnit unit;
		int mobileCount = 0;
		for(int i = 0; i < battleUnits.length; i++) {
			unit = battleUnits[i];
			if(!unit.isDisabled && unit.ownerIndex == 2) {
				mobileCount++;
			}
		}
		switch(phaseType) {
			case 0:
				for(int i = 0; i < battleUnits.length; i++) {
					unit = battleUnits[i];
					if(unit.ownerIndex == 2) {
						if(mobileCount > 0) {
							// With no alive owner-2 unit, the roles flip: owner-2 units get -15
							// and all other units get 30 and are marked summoned.
							unit.moveCost = 50 + (mobileCount * 10);
							unit.isSummoned = true;
							unit.priority = 5;
						} else {
							unit.moveCost = -15;
							unit.isSummoned = false;
						}
					} else if(mobileCount <= 0) {
						unit.moveCost = 30;
						unit.isSummoned = true;
					} else {
						unit.moveCost = -15 - (mobileCount << 1);
						unit.isSummoned = false;
					}
				}
				break;
			// Phase 1 marks the unit of kind targetIndex as not summoned with cost -20. Every
			// other unit is marked summoned with cost 0.
			case 1:
				for(int i = 0; i < battleUnits.length; i++) {
					unit = battleUnits[i];
					if(unit.kind == targetIndex) {
						unit.moveCost = -20;
						unit.isSummoned = false;
					} else {
						unit.moveCost = 0;
						unit.isSummoned = true;
					}
				}
				break;
			// Phase 3 marks no unit as summoned. Owner-2 units get 15+5 per alive owner-2 unit.
			case 3:
				for(int i = 0; i < battleUnits.length; i++) {
					unit = battleUnits[i];
					if(unit.ownerIndex == 2) {
						unit.moveCost = 15 + (mobileCount * 5);
						unit.isSummoned = false;
					} else {
						unit.moveCost = 0;
						unit.isSummoned = false;
					}
				}
				break;
		}
		boolean leveledUp = false;
		// Phase 2 changes nothing and returns false. Any phase other than 0, 1 or 3 reuses each
		// unit's earlier moveCost here.
		if(!(phaseType == 2)) {
			for(int i = 0; i < battleUnits.length; i++) {
				unit = battleUnits[i];
				unit.node.index += unit.priority;
				// Only the session unit's level-up result is returned; the results for other units
				// are ignored.
				if(GameState.session.kind == unit.kind) {
					leveledUp = adjustGauge(unit, unit.moveCost);
				} else {
					adjustGauge(unit, unit.moveCost);
				}
			}
		}
		return leveledUp;
	}

	/**
	 * Scores every unit for phase 0 or 1, optionally adds the local player's popup bonus, and
	 * updates streak counters and gauges. It returns whether the session unit levelled up.
	 */
	public static final boolean applyAiScores(int phaseType, int targetIndex, BattleUnit[] battleUnits, boolean popupFlag) {
		if(phaseType == 0) {
			int ownerType = -1;
			for(int i = 0; i < battleUnits.length; i++) {
				// The loop stops at the first owner-0 unit whether or not it is alive. ownerType
				// becomes 0 only when that unit is alive.
				if(battleUnits[i].ownerIndex == 0) {
					if(!battleUnits[i].isDisabled) {
						ownerType = 0;
					}
					break;
				}
			}
			int p1Count = 0;
			int p3Count = 0;
			int playerCount = 0;
			for(int i = 0; i < battleUnits.length; i++) {
				BattleUnit unit = battleUnits[i];
				if(!unit.isDisabled) {
					// The counter names do not follow the owner numbers: p3Count counts alive
					// owner-1 units, playerCount counts owner-2 units and p1Count counts owner-3
					// units.
					switch(unit.ownerIndex) {
						case 1:
							p3Count++;
							break;
						case 2:
							playerCount++;
							break;
						case 3:
							p1Count++;
							break;
					}
				}
			}
			if(ownerType == -1) {
				// With no alive owner-0 unit, ownerType becomes 2 when exactly one owner-3 unit is
				// alive and no owner-1 or owner-2 unit is. Otherwise it becomes 1.
				if(p1Count == 1 && p3Count == 0 && playerCount == 0) {
					ownerType = 2;
				} else {
					ownerType = 1;
				}
			}
			for(int i = 0; i < battleUnits.length; i++) {
				BattleUnit unit = battleUnits[i];
				switch(unit.ownerIndex) {
					case 0:
						if(ownerType == 0) {
							// Example: with two alive owner-1 units and an initiative of 3, an
							// owner-0 unit scores 10+8+3=21.
							unit.moveCost = 10 + (p3Count * 4) + unit.initiative;
							unit.isSummoned = true;
						} else if(ownerType == 2) {
							unit.moveCost = 5;
							unit.isSummoned = false;
						} else {
							unit.moveCost = -10;
							unit.isSummoned = false;
						}
						break;
					case 1:
						if(ownerType == 0) {
							unit.moveCost = 15 + (p3Count * 2) + unit.initiative;
							unit.isSummoned = true;
						} else {
							unit.moveCost = -10;
							unit.isSummoned = false;
						}
						break;
					case 2:
						if(ownerType == 1) {
							unit.moveCost = (playerCount * 6) + unit.initiative;
							unit.isSummoned = true;
						} else {
							unit.moveCost = -10;
							unit.isSummoned = false;
						}
						break;
					case 3:
						switch(ownerType) {
							case 0:
								// All three counts are zero when the alive owner-0 unit has no
								// alive owner-1, owner-2 or owner-3 unit beside it. The score then
								// grows with the table size.
								if(p3Count == 0 && playerCount == 0 && p1Count == 0) {
									unit.moveCost = battleUnits.length * 2;
								} else {
									unit.moveCost = -5;
								}
								unit.isSummoned = false;
								break;
							case 1:
								// For ownerType 1, an owner-3 unit scores 2 while alive and -5
								// otherwise. It is not summoned in either case.
								if(!unit.isDisabled) {
									unit.moveCost = 2;
								} else {
									unit.moveCost = -5;
								}
								unit.isSummoned = false;
								break;
							case 2:
								// Example: in a 5-unit table, the lone surviving owner-3 unit with
								// initiative 0 scores 10+20=30.
								unit.moveCost = 10 + (battleUnits.length * 4) + unit.initiative;
								unit.isSummoned = true;
								break;
							default:
								unit.moveCost = -5;
								unit.isSummoned = false;
								break;
						}
						break;
				}
			}
		} else if(phaseType == 1) {
			// Phase 1 uses the same split as in assignPriorities, but with -10 for the targeted
			// kind.
			for(int i = 0; i < battleUnits.length; i++) {
				BattleUnit unit = battleUnits[i];
				if(unit.kind == targetIndex) {
					unit.moveCost = -10;
					unit.isSummoned = false;
				} else {
					unit.moveCost = 0;
					unit.isSummoned = true;
				}
			}
		}
		boolean needsLevelUp = false;
		if(!(phaseType == 2)) {
			if(popupFlag) {
				// A positive summoned cost for the session unit is first scaled by the difficulty.
				if(GameState.session.moveCost > 0 && GameState.session.isSummoned) {
					GameState.session.moveCost *= GameState.difficulty;
				}
				// refreshSlots runs before initialSlots is refilled. Each current slot value is
				// then compared with the panel selectedIndex copied just below.
				int[][] currentSlots = GameState.popupAd.refreshSlots(false);
				BattleScreen popupAd = GameState.popupAd;
				for(int i = 0; i < popupAd.panels.length; i++) {
					SelectableSlot slot = popupAd.panels[i];
					popupAd.initialSlots[i][0] = slot.player.kind;
					popupAd.initialSlots[i][1] = slot.selectedIndex;
				}
				int[][] initialSlots = popupAd.initialSlots;
				int bonusCount = 0;
				for(int i = 0; i < currentSlots.length; i++) {
					int slotValue = currentSlots[i][1];
					if(slotValue == initialSlots[i][1]) {
						BattleUnit unit = BattleActions.getPlayerAt(currentSlots[i][0]);
						// Each matching slot whose player has a non-zero ownerIndex equal to the
						// slot value adds 1 to the session cost.
						if(unit.ownerIndex == slotValue && unit.ownerIndex != 0) {
							GameState.session.moveCost++;
							bonusCount++;
						}
					}
				}
				// With six or more players, matching all but two slots adds 5 more. Example: 6
				// players and 4 matches give +4+5=+9.
				if(GameState.players.length >= 6 && bonusCount == GameState.players.length - 2) {
					GameState.session.moveCost += 5;
				}
			}
			// This runs after the popup bonus, so the bonus counts in this call's gauge update for
			// a session unit that is in battleUnits.
			for(int i = 0; i < battleUnits.length; i++) {
				BattleUnit unit = battleUnits[i];
				if(unit.isSummoned) {
					unit.node.damage++;
				} else {
					unit.node.turn++;
				}
				// node.locked records whether the unit's previous streak was summoned. duration
				// counts consecutive calls in the same state. Example: three summoned calls in a
				// row give duration 3, and one non-summoned call then resets it to 1 and clears
				// locked.
				if(unit.isSummoned) {
					if(unit.node.locked) {
						unit.node.duration++;
					} else {
						unit.node.duration = 1;
						unit.node.locked = true;
					}
					// block keeps the longest summoned streak seen so far.
					if(unit.node.block < unit.node.duration) {
						unit.node.block = unit.node.duration;
					}
				} else {
					if(!unit.node.locked) {
						unit.node.duration++;
					} else {
						unit.node.duration = 1;
						unit.node.locked = false;
					}
					// cardId keeps the longest non-summoned streak seen so far.
					if(unit.node.cardId < unit.node.duration) {
						unit.node.cardId = unit.node.duration;
					}
				}
				if(GameState.session.kind == unit.kind) {
					needsLevelUp = adjustGauge(unit, unit.moveCost);
				} else {
					adjustGauge(unit, unit.moveCost);
				}
			}
			// In phase 0 with the popup, a current summoned streak of the session unit converts
			// stored capacity into priority and node.index.
			if(popupFlag && phaseType == 0) {
				if(GameState.session.node.locked && GameState.session.node.capacity > 0) {
					int surplus = 0;
					// Streak lengths of 1-2, 3-5, 6-9 and 10 or more give 1, 2, 3 and 4
					// respectively. A duration of 0 gives nothing.
					if(GameState.session.node.duration > 0 && GameState.session.node.duration <= 2) {
						surplus = 1;
					} else if(GameState.session.node.duration >= 3 && GameState.session.node.duration <= 5) {
						surplus = 2;
					} else if(GameState.session.node.duration >= 6 && GameState.session.node.duration <= 9) {
						surplus = 3;
					} else if(GameState.session.node.duration >= 10) {
						surplus = 4;
					}
					if(surplus > GameState.session.node.capacity) {
						surplus = GameState.session.node.capacity;
					}
					// capacity is charged before the cap at 100 is applied. Example: duration 7,
					// capacity 2, index 99 gives surplus 3, cut to 2, so capacity becomes 0. The
					// index cap then cuts surplus to 1, and index becomes 100.
					GameState.session.node.capacity -= surplus;
					if(GameState.session.node.index + surplus > 100) {
						surplus = 100 - GameState.session.node.index;
					}
					GameState.session.priority = surplus;
					GameState.session.node.index += surplus;
				} else {
					GameState.session.priority = 0;
				}
			}
			return needsLevelUp;
		}
		return needsLevelUp;
	}

	/**
	 * A cell is blocked for a unit when its card's allegiance, seen by that unit, is 1 or 3.
	 */
	private static boolean isCellBlocked(int targetCell, BattleUnit unit) {
		int type = getAllegiance(GameState.cards[targetCell], unit);
		return (type == 1 || type == 3);
	}

	public static final boolean isCardFlagged(int cardIndex, boolean flag) {
		return isCardKind(GameState.cards[cardIndex], flag);
	}

	/**
	 * Requires owner 0, mode other than 1 and the flag. Several callers pass a cell or card id as
	 * mode, so there an id of 1 makes this false.
	 */
	public static final boolean canUseAbility(BattleUnit unit, int ability, int mode) {
		return (unit.ownerIndex == 0 && mode != 1 && unit.hasFlagMatching(ability, false));
	}

	/**
	 * A target with at least as many links as the attacker's depth is reachable outright.
	 * Otherwise its link count must not exceed the attacker's slot-F range. Example: depth 4, two
	 * links and no slot F card give a range of 1, so the result is false.
	 */
	public static final boolean canReach(BattleUnit attacker, BattleUnit target) {
		boolean reachable;
		if(target.linkSet.size >= attacker.depth) {
			reachable = true;
		} else {
			int maxRange = getMaxRange(attacker, true);
			reachable = target.linkSet.size <= maxRange;
		}
		return reachable;
	}

	public static final boolean isValidMoveTarget(BattleUnit source, BattleUnit target, int sourceCellType) {
		boolean canMove = true;
		// Only the unit of the source's own kind can pass, and only when it is alive and has no
		// slot B card.
		if(target.isDisabled || source.kind != target.kind || target.slotB != null) {
			canMove = false;
		}
		if(canMove && sourceCellType >= 0) {
			canMove = isNotBlockedBy(source, target, sourceCellType);
		}
		return canMove;
	}

	/**
	 * An alive, distinct target with no slot A card passes. Flag 20 always rejects it. In mode 1,
	 * flag 52 accepts it without the cell check. Otherwise the cell check decides.
	 */
	public static final boolean isValidTargetMode(BattleUnit source, BattleUnit target, int sourceCellType, byte mode) {
		boolean canAttack = !(target.isDisabled || source.kind == target.kind || target.slotA != null);
		if(canAttack) {
			if(target.hasFlagMatching(20, false)) {
				canAttack = false;
			} else if(mode == 1 && target.hasFlagMatching(52, false)) {
				canAttack = true;
			} else if(sourceCellType >= 0) {
				canAttack = isNotBlockedBy(source, target, sourceCellType);
			}
		}
		return canAttack;
	}

	/**
	 * The source needs ability 55 in this mode. The target must be distinct, of kingdom 1 and see
	 * the card at targetCellType as allegiance 1 or 3.
	 */
	public static final boolean canLinkWith(BattleUnit source, BattleUnit target, int targetCellType, int mode) {
		return (canUseAbility(source, 55, mode) && source.kind != target.kind && target.script.kingdom == 1
				&& isCellBlocked(targetCellType, target));
	}

	/**
	 * source may be null. Then only the target's own state and the cell check decide.
	 */
	public static final boolean isAttackable(BattleUnit source, BattleUnit target, int targetCellType, boolean isEnemy) {
		boolean result = true;
		if(target.isDisabled) {
			result = false;
		} else if(source != null && source.kind == target.kind) {
			result = false;
		}
		if(result && !isEnemy && source != null && source.kind == target.kind) {
			result = false;
		}
		if(result) {
			// A flag-5 target with no links is never attackable; isReady applies the same rule.
			if(target.hasFlagMatching(5, false) && target.linkSet.size <= 0) {
				result = false;
			} else if(targetCellType >= 0) {
				result = isNotBlockedBy(source, target, targetCellType);
			}
		}
		return result;
	}

	/**
	 * Excludes disabled or same-kind candidates and those whose slot E card has shieldType 2. A
	 * flag-52 candidate also needs at least one given cell of allegiance 0 or 2 as the attacker
	 * sees it.
	 */
	public static final boolean canAttackFromCells(BattleUnit attacker, BattleUnit candidate, int[] cellIds) {
		boolean canAttack = !(candidate.isDisabled || attacker.kind == candidate.kind);
		if(canAttack) {
			canAttack = !(candidate.slotE != null && candidate.slotE.shieldType == 2);
		}
		if(canAttack && cellIds != null && candidate.hasFlagMatching(52, false)) {
			canAttack = false;
			for(int i = 0; i < cellIds.length; i++) {
				int type = getAllegiance(GameState.cards[cellIds[i]], attacker);
				if(type == 0 || type == 2) {
					canAttack = true;
				}
			}
		}
		return canAttack;
	}

	/**
	 * After the alive, distinct, hasAnyTarget, flag-20 and cell checks, a ranged attacker (flag
	 * 10) reaches any distance. Any other attacker needs a fully adjusted distance of 1 or less.
	 */
	public static final boolean canAttackUnit(BattleUnit attacker, BattleUnit candidate, BattleUnit[] units, int targetCellType) {
		boolean canAttack;
		if(candidate.isDisabled) {
			canAttack = false;
		} else {
			canAttack = (attacker.kind != candidate.kind);
		}
		// The double negation equals canAttack && candidate.hasAnyTarget(true, false).
		canAttack = !(!canAttack || !candidate.hasAnyTarget(true, false));
		if(canAttack) {
			if(candidate.hasFlagMatching(20, false)) {
				canAttack = false;
			} else if(targetCellType >= 0) {
				canAttack = isNotBlockedBy(attacker, candidate, targetCellType);
			}
		}
		if(canAttack) {
			int distance;
			boolean isRanged = attacker.hasFlagMatching(10, false);
			if(isRanged) {
				canAttack = true;
			} else {
				distance = calcDistance(attacker, candidate, units, true, true);
				if(distance <= 1) {
					canAttack = true;
				} else {
					canAttack = false;
				}
			}
		}
		return canAttack;
	}

	/**
	 * Covered when the caller says so, when slot F holds a typeId-1 card, or when the unit is
	 * invisible and blinded and no given cell has allegiance 1 or 3.
	 */
	public static final boolean hasCoverage(BattleUnit unit, int[] cellIds, boolean isHealerTerrain) {
		boolean coverage;
		if(isHealerTerrain) {
			coverage = true;
		} else if(unit.slotF != null && unit.slotF.typeId == 1) {
			coverage = true;
		} else {
			coverage = (unit.isInvisible && unit.state.isBlinded && hasBlockingCell(cellIds, false, unit));
		}
		return coverage;
	}

	private static boolean isCardOfType(Card card, BattleUnit target) {
		return getAllegiance(card, target) == 0;
	}

	/**
	 * Only tier-0 cards can match. isFlying selects BaseCard type 1, and otherwise type 0 is
	 * selected.
	 */
	public static final boolean isCardKind(Card card, boolean isFlying) {
		boolean result = false;
		if(isFlying) {
			if(card.tier == 0) {
				BaseCard baseCard = (BaseCard)card;
				if(baseCard.type == 1) {
					result = true;
				}
			}
		} else if(card.tier == 0) {
			BaseCard baseCard = (BaseCard)card;
			if(baseCard.type == 0) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * True when no cell has allegiance 0 or 2 for the target. An empty array is clear.
	 */
	public static final boolean allCellsClear(int[] cellIds, BattleUnit target) {
		boolean clear = true;
		for(int i = 0; i < cellIds.length; i++) {
			int type = getAllegiance(GameState.cards[cellIds[i]], target);
			if(type == 0 || type == 2) {
				clear = false;
				break;
			}
		}
		return clear;
	}

	/**
	 * With allNonBlocking, this gives the same answer as allCellsClear. Otherwise it is true when
	 * no cell has allegiance 1 or 3. An empty array gives true either way.
	 */
	public static final boolean hasBlockingCell(int[] cellIds, boolean allNonBlocking, BattleUnit target) {
		boolean result;
		if(allNonBlocking) {
			result = true;
			for(int i = 0; i < cellIds.length; i++) {
				int type = getAllegiance(GameState.cards[cellIds[i]], target);
				if(type == 0 || type == 2) {
					result = false;
					break;
				}
			}
		} else {
			result = true;
			for(int i = 0; i < cellIds.length; i++) {
				int type = getAllegiance(GameState.cards[cellIds[i]], target);
				if(type == 1 || type == 3) {
					result = false;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Takes the alive kinds rotated to start at sourceIndex and keeps those isTargetable accepts
	 * with filterType. Returns null when none remain.
	 */
	public static final byte[] getReachableIndices(byte sourceIndex, byte filterType, BattleUnit[] units) {
		byte[] result = null;
		byte[] linkedIds = getOrderedIndices(sourceIndex, units);
		IntArrayList temp = new IntArrayList(units.length + 1);
		for(int i = 0; i < linkedIds.length; i++) {
			BattleUnit unit = units[linkedIds[i]];
			if(isTargetable(filterType, unit)) {
				temp.add(unit.kind);
			}
		}
		if(temp.size > 0) {
			result = new byte[temp.size];
			for(int i = 0; i < result.length; i++) {
				result[i] = (byte)temp.get(i);
			}
		}
		return result;
	}

	/**
	 * Keeps alive units that pass the cell check; the mover itself can be included. The two passes
	 * rotate the kinds so that those at or after the mover's kind come first. Example: valid kinds
	 * 0, 2, 3 and 5 with mover 3 give 3, 5, 0, 2. With no match, the result is an empty array
	 * rather than null.
	 */
	public static final byte[] getMoveIndices(BattleUnit mover, BattleUnit[] units, int moverCellType) {
		ObjectList list = new ObjectList(units.length);
		for(int i = 0; i < units.length; i++) {
			BattleUnit unit = units[i];
			boolean valid = true;
			if(unit.isDisabled) {
				valid = false;
			}
			if(valid && moverCellType >= 0) {
				valid = isNotBlockedBy(mover, unit, moverCellType);
			}
			if(valid) {
				list.add(unit);
			}
		}
		byte[] indices = new byte[list.size];
		byte sourceKind = mover.kind;
		int writeIndex = 0;
		int i = 0;
		for(; i < list.size; i++) {
			BattleUnit unit = (BattleUnit)list.get(i);
			if(unit.kind >= sourceKind) {
				indices[writeIndex++] = unit.kind;
			}
		}
		i = 0;
		// The break relies on the list being in ascending kind order, which follows from the array
		// being indexed by kind, so the lower kinds all precede the first kind at or above the
		// source.
		for(; i < list.size; i++) {
			BattleUnit unit = (BattleUnit)list.get(i);
			if(unit.kind >= sourceKind) {
				break;
			}
			indices[writeIndex++] = unit.kind;
		}
		return indices;
	}

	/**
	 * Same rotation as getMoveIndices, using canAttackFromCells, which already leaves out the
	 * attacker.
	 */
	public static final byte[] getAttackIndices(BattleUnit attacker, BattleUnit[] units, int[] linkedCells) {
		ObjectList list = new ObjectList(units.length);
		for(int i = 0; i < units.length; i++) {
			BattleUnit candidate = units[i];
			if(canAttackFromCells(attacker, candidate, linkedCells)) {
				list.add(candidate);
			}
		}
		byte[] indices = new byte[list.size];
		byte sourceKind = attacker.kind;
		int writeIndex = 0;
		int i = 0;
		for(; i < list.size; i++) {
			BattleUnit unit = (BattleUnit)list.get(i);
			if(unit.kind >= sourceKind) {
				indices[writeIndex++] = unit.kind;
			}
		}
		i = 0;
		for(; i < list.size; i++) {
			BattleUnit unit = (BattleUnit)list.get(i);
			if(unit.kind >= sourceKind) {
				break;
			}
			indices[writeIndex++] = unit.kind;
		}
		return indices;
	}

	/**
	 * All alive units except the one of kind sourceIndex, in array order without rotation. Returns
	 * null when there are none.
	 */
	public static final BattleUnit[] getActiveUnits(byte sourceIndex, BattleUnit[] units) {
		BattleUnit[] result = null;
		ObjectList activeList = new ObjectList(units.length);
		for(int i = 0; i < units.length; i++) {
			BattleUnit unit = units[i];
			if(!unit.isDisabled && unit.kind != sourceIndex) {
				activeList.add(unit);
			}
		}
		if(activeList.size > 0) {
			result = new BattleUnit[activeList.size];
			for(int i = 0; i < result.length; i++) {
				result[i] = (BattleUnit)activeList.get(i);
			}
		}
		return result;
	}

	/**
	 * canBeAttackedMode does not compare kinds, so the attacker itself can appear in the result.
	 */
	public static final BattleUnit[] getValidTargets(BattleUnit attacker, BattleUnit[] units, int cellId, byte mode) {
		BattleUnit[] result = null;
		ObjectList list = new ObjectList(units.length);
		for(int i = 0; i < units.length; i++) {
			BattleUnit candidate = units[i];
			if(canBeAttackedMode(attacker, candidate, cellId, mode)) {
				list.add(candidate);
			}
		}
		if(list.size > 0) {
			result = new BattleUnit[list.size];
			for(int i = 0; i < result.length; i++) {
				result[i] = (BattleUnit)list.get(i);
			}
		}
		return result;
	}

	public static final BattleUnit[] getTargetsByFlag(BattleUnit attacker, BattleUnit[] units, int cellId, boolean isEnemy) {
		BattleUnit[] result = null;
		ObjectList targetList = new ObjectList(units.length);
		for(int i = 0; i < units.length; i++) {
			BattleUnit candidate = units[i];
			if(isAttackable(attacker, candidate, cellId, isEnemy)) {
				targetList.add(candidate);
			}
		}
		if(targetList.size > 0) {
			result = new BattleUnit[targetList.size];
			for(int i = 0; i < result.length; i++) {
				result[i] = (BattleUnit)targetList.get(i);
			}
		}
		return result;
	}

	/**
	 * Collects alive, ready units whose distance is within the attacker's range for the given
	 * cell. With no cell, links or E/D slot card, it retries with the slot F index as the cell,
	 * and then with the slot C index if that gave nothing.
	 */
	public static final BattleUnit[] getAttackTargets(BattleUnit attacker, BattleUnit[] battleUnits, BattleUnit[] traversedUnits, int sourceCellType) {
		BattleUnit[] result = null;
		if(sourceCellType >= 0 || attacker.linkSet.size > 0 || attacker.slotE != null || attacker.slotD != null) {
			ObjectList list = new ObjectList(traversedUnits.length);
			// hasSpecialAt forces a range of 1. Otherwise the slot-F range applies, for example 3
			// for a slot F card of range 3.
			int maxRange = (attacker.hasSpecialAt(sourceCellType) ? getMaxRange(attacker, false) : getMaxRange(attacker, true));
			for(int i = 0; i < battleUnits.length; i++) {
				BattleUnit unit = battleUnits[i];
				if(unit.kind != attacker.kind && !unit.isDisabled) {
					// hasBindingAt leaves out the attacker's slot C range from the distance. The
					// defender's slot D range still counts.
					int distance = (attacker.hasBindingAt(sourceCellType) ? calcDistance(attacker, unit, traversedUnits, false, true) : calcDistance(attacker, unit, traversedUnits, true, true));
					if(maxRange >= distance && isReady(unit)) {
						list.add(unit);
					}
				}
			}
			if(list.size > 0) {
				result = new BattleUnit[list.size];
				for(int i = 0; i < result.length; i++) {
					result[i] = (BattleUnit)list.get(i);
				}
			}
		} else {
			if(attacker.slotF != null) {
				result = getAttackTargets(attacker, battleUnits, traversedUnits, attacker.slotFIndex);
			}
			if(result == null || result.length <= 0) {
				if(attacker.slotC != null) {
					result = getAttackTargets(attacker, battleUnits, traversedUnits, attacker.slotCIndex);
				}
			}
		}
		return result;
	}

	/**
	 * Keeps each action whose own card, passed as action.value, gives a range that covers the
	 * distance to the target. Returns null when none remain.
	 */
	public static final CardInfo[] filterActions(CardInfo[] actions, BattleUnit source, BattleUnit target, BattleUnit[] units) {
		CardInfo[] result = null;
		ObjectList list = new ObjectList(actions.length);
		for(int i = 0; i < actions.length; i++) {
			CardInfo action = actions[i];
			int maxRange = (source.hasSpecialAt(action.value) ? getMaxRange(source, false) : getMaxRange(source, true));
			int distance = (source.hasBindingAt(action.value) ? calcDistance(source, target, units, false, true) : calcDistance(source, target, units, true, true));
			if(maxRange >= distance) {
				list.add(action);
			}
		}
		if(list.size > 0) {
			result = new CardInfo[list.size];
			for(int i = 0; i < list.size; i++) {
				result[i] = (CardInfo)list.get(i);
			}
		}
		return result;
	}

	/**
	 * confirmType 0 always gives 0. Otherwise the first flag present among 2, 30 and 37 decides,
	 * even when its extra condition fails. Example: a flag-2 unit with confirmType 2 gives 0, even
	 * if it also has flag 37.
	 */
	public static final byte getCellTypeCode(BattleUnit unit, int confirmType) {
		byte code = 0;
		if(confirmType != 0) {
			if(unit.hasFlagMatching(2, false)) {
				if(confirmType == 1 && unit.state.name > 0) {
					code = 2;
				}
			} else if(unit.hasFlagMatching(30, false)) {
				if(unit.isInvisible && unit.state.hasChanged) {
					code = 4;
				}
			} else if(unit.hasFlagMatching(37, false)) {
				code = 5;
			}
		}
		return code;
	}

	/**
	 * Returns the first alive kind after the unit's own, wrapping to the lowest alive kind. This
	 * can be the unit itself. When no unit is alive, the result equals units.length.
	 */
	public static final byte findNextAliveIndex(BattleUnit unit, BattleUnit[] units) {
		byte kind = unit.kind;
		kind++;
		byte startIndex = kind;
		while(startIndex < units.length && units[startIndex].isDisabled) {
			startIndex++;
		}
		if(startIndex >= units.length) {
			kind = 0;
			while(kind < units.length && units[kind].isDisabled) {
				kind++;
			}
			startIndex = kind;
		}
		return startIndex;
	}

	/**
	 * Mode 2 gives the ceiling of (total-150)/100, at least 1; other modes return total unchanged.
	 * Example: 420 gives 270, then 269/100=2, then 3.
	 */
	public static final int calcStatBonus(int total, int mode) {
		if(mode == 2) {
			total -= 150;
			if(total > 0) {
				total--;
				total /= 100;
				total++;
			} else {
				total = 1;
			}
		}
		return total;
	}

	public static final int getMaxRange(BattleUnit unit, boolean isCount) {
		// Equals the slot F card's range when isCount is set and a slot F card exists, and 1
		// otherwise.
		return (isCount && unit.slotF != null ? unit.slotF.range - 1 + 1 : 1);
	}

	public static final int getAllegiance(Card card, BattleUnit unit) {
		int allegiance = card.suit;
		// Returns the card's suit, except that suit 3 reads as 2 for a unit with flag 60. Negative
		// suits pass through. So a flag-60 unit never sees allegiance 3.
		return (allegiance < 0 || !unit.hasFlagMatching(60, false) || allegiance != 3 ? allegiance : 2);
	}

	public static final BattleUnit findUnitWithFlag(int flag, BattleUnit[] units) {
		BattleUnit unit = null;
		for(int i = 0; i < units.length; i++) {
			unit = units[i];
			if(unit.hasFlagMatching(flag, false)) {
				break;
			}
			// Clearing unit after each miss makes the method return null when no unit has the
			// flag.
			unit = null;
		}
		return unit;
	}

	/**
	 * Raises the target's initiative, which applyAiScores adds into several phase-0 scores.
	 * Owner-0 and owner-1 targets gain 5 from owner-2 or owner-3 sources. Owner-2 targets gain 5
	 * from owner-1 or owner-3 sources and 10 from owner-0 sources. Owner-3 targets and same-kind
	 * pairs are left unchanged.
	 */
	public static final void addCounterBonus(BattleUnit source, BattleUnit target) {
		if(target != null && target.kind != source.kind) {
			switch(target.ownerIndex) {
				case 0:
					if(source.ownerIndex == 2 || source.ownerIndex == 3) {
						target.initiative += 5;
					}
					break;
				case 1:
					if(source.ownerIndex == 2 || source.ownerIndex == 3) {
						target.initiative += 5;
					}
					break;
				case 2:
					if(source.ownerIndex == 1 || source.ownerIndex == 3) {
						target.initiative += 5;
					} else if(source.ownerIndex == 0) {
						target.initiative += 10;
					}
					break;
			}
		}
	}

	public static final boolean isMutualBlock(int firstIndex, int secondIndex, int cellId, BattleUnit[] units) {
		BattleUnit first = units[firstIndex];
		BattleUnit second = units[secondIndex];
		// True when one unit has flag 37 and cellId equals the other unit's index, checked in both
		// directions.
		return (first.hasFlagMatching(37, false) && cellId == secondIndex ? true : (second.hasFlagMatching(37, false) && cellId == firstIndex));
	}

	/**
	 * Beyond being alive and distinct, the target must not have a slot E card with shieldType 2
	 * and must not have flag 61 or 68 before the cell check.
	 */
	public static final boolean canBeAttacked(BattleUnit source, BattleUnit target, int sourceCellType) {
		boolean canAttack = !(target.isDisabled || source.kind == target.kind);
		if(canAttack) {
			canAttack = !(target.slotE != null && target.slotE.shieldType == 2);
		}
		if(canAttack) {
			if(target.hasFlagMatching(61, false)) {
				canAttack = false;
			} else if(target.hasFlagMatching(68, false)) {
				canAttack = false;
			} else if(sourceCellType >= 0) {
				canAttack = isNotBlockedBy(source, target, sourceCellType);
			}
		}
		return canAttack;
	}

	/**
	 * Only the alive check, the mode-1 flag-52 rule and the cell check apply; kinds are not
	 * compared.
	 */
	public static final boolean canBeAttackedMode(BattleUnit source, BattleUnit target, int sourceCellType, byte mode) {
		boolean canAttack = !target.isDisabled;
		if(canAttack) {
			if(mode == 1 && target.hasFlagMatching(52, false)) {
				canAttack = false;
			} else if(sourceCellType >= 0) {
				canAttack = isNotBlockedBy(source, target, sourceCellType);
			}
		}
		return canAttack;
	}

	/**
	 * A unit with links compares its slot-F range against the distance. Without links, it is
	 * enough that any slot or link card of allegiance 0 or 2 survives filterActions for this
	 * target.
	 */
	public static final boolean canReachAny(BattleUnit unit, BattleUnit target, BattleUnit[] units) {
		boolean canReach;
		if(unit.linkSet.size > 0) {
			canReach = getMaxRange(unit, true) >= calcDistance(unit, target, units, true, true);
		} else {
			CardInfo[] actions = getMoveOrAttack(unit);
			if(actions != null && actions.length > 0) {
				actions = filterActions(actions, unit, target, units);
			}
			canReach = (actions != null && actions.length > 0);
		}
		return canReach;
	}

	public static final boolean canBeHitBy(BattleUnit source, BattleUnit target, BattleUnit[] units, int sourceCellType) {
		boolean canAttack = !(target.isDisabled || source.kind == target.kind);
		if(canAttack) {
			// Any slot G card protects the target.
			canAttack = !(target.slotG != null);
		}
		if(canAttack && sourceCellType >= 0) {
			canAttack = isNotBlockedBy(source, target, sourceCellType);
		}
		if(canAttack) {
			// Flag 10 ignores distance. Otherwise the fully adjusted distance must be at most 1.
			if(source.hasFlagMatching(10, false)) {
				canAttack = true;
			} else {
				int distance = calcDistance(source, target, units, true, true);
				if(distance <= 1) {
					canAttack = true;
				} else {
					canAttack = false;
				}
			}
		}
		return canAttack;
	}

	/**
	 * True when the unit has links. With flag 3, a slot card of allegiance 0 or 2 also counts,
	 * checked in the order F, E, D, C. Failing that, owning ability 1 with any defender counts,
	 * unless isReflexive. getDefenders itself calls this method on each candidate with isReflexive
	 * false.
	 */
	public static final boolean needsMove(BattleUnit unit, BattleUnit[] units, int sourceCellType, boolean isReflexive) {
		boolean needsMove = (unit.linkSet.size > 0);
		if(!needsMove) {
			if(unit.hasFlagMatching(3, false)) {
				if(unit.slotF != null) {
					needsMove = isNotSpecial(unit.slotF, unit);
				}
				if(!needsMove) {
					if(unit.slotE != null) {
						needsMove = isNotSpecial(unit.slotE, unit);
					}
				}
				if(!needsMove) {
					if(unit.slotD != null) {
						needsMove = isNotSpecial(unit.slotD, unit);
					}
				}
				if(!needsMove) {
					if(unit.slotC != null) {
						needsMove = isNotSpecial(unit.slotC, unit);
					}
				}
			}
		}
		if(!needsMove && canUseAbility(unit, 1, sourceCellType)) {
			BattleUnit[] defenders = getDefenders(unit, units, sourceCellType);
			if(defenders != null && defenders.length > 0) {
				// With isReflexive set, the defender lookup still runs, but its result cannot set
				// the flag.
				if(!isReflexive) {
					needsMove = true;
				}
			}
		}
		return needsMove;
	}

	/**
	 * True as soon as one cell has allegiance 0 or 2. An empty array gives false.
	 */
	public static final boolean hasAllyCell(int[] cells, BattleUnit unit) {
		boolean result = false;
		for(int i = 0; i < cells.length; i++) {
			int type = getAllegiance(GameState.cards[cells[i]], unit);
			if(type == 0 || type == 2) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * Both ends are tested with sourceKind as the isTargetable filter. The target comes before the
	 * source when both pass. Returns null when neither passes.
	 */
	public static final byte[] getPathBetween(byte sourceKind, byte targetKind, BattleUnit[] units) {
		byte[] result = null;
		if(sourceKind == targetKind) {
			if(isTargetable(sourceKind, units[sourceKind])) {
				result = new byte[] {sourceKind};
			}
		} else {
			BattleUnit target = units[targetKind];
			BattleUnit source = units[sourceKind];
			boolean targetValid = isTargetable(sourceKind, target);
			boolean sourceValid = isTargetable(sourceKind, source);
			if(targetValid && sourceValid) {
				result = new byte[] {targetKind, sourceKind};
			} else if(targetValid) {
				result = new byte[] {targetKind};
			} else if(sourceValid) {
				result = new byte[] {sourceKind};
			}
		}
		return result;
	}

	/**
	 * Lists alive kinds in array order, rotated so pivotIndex comes first. Example: alive 0, 1, 3,
	 * 4 with pivot 3 gives 3, 4, 0, 1. A pivot that is not alive leaves the order unrotated.
	 * Returns null when no unit is alive.
	 */
	public static final byte[] getOrderedIndices(byte pivotIndex, BattleUnit[] units) {
		byte[] result = null;
		int aliveCount = countAlive(units);
		if(aliveCount > 0) {
			result = new byte[aliveCount];
			int pivotPos = 0;
			int pos = 0;
			for(int i = 0; i < units.length; i++) {
				BattleUnit unit = units[i];
				if(!unit.isDisabled) {
					if(pivotIndex == unit.kind) {
						pivotPos = pos;
					}
					result[pos++] = unit.kind;
				}
			}
			if(pivotPos > 0) {
				// The head before the pivot is saved, the tail is shifted to the front
				// (System.arraycopy copes with the overlap), and the saved head is appended.
				byte[] swapper = new byte[pivotPos];
				System.arraycopy(result, 0, swapper, 0, pivotPos);
				System.arraycopy(result, pivotPos, result, 0, result.length - pivotPos);
				System.arraycopy(swapper, 0, result, result.length - pivotPos, pivotPos);
			}
		}
		return result;
	}

	/**
	 * Same rotation as getMoveIndices, over units that canBeAttacked accepts.
	 */
	public static final byte[] getSupportIndices(BattleUnit attacker, BattleUnit[] units, int cellId) {
		ObjectList list = new ObjectList(units.length);
		for(int i = 0; i < units.length; i++) {
			BattleUnit candidate = units[i];
			if(canBeAttacked(attacker, candidate, cellId)) {
				list.add(candidate);
			}
		}
		byte[] indices = new byte[list.size];
		byte sourceIndex = attacker.kind;
		int writeIndex = 0;
		int i = 0;
		for(; i < list.size; i++) {
			BattleUnit unit = (BattleUnit)list.get(i);
			if(unit.kind >= sourceIndex) {
				indices[writeIndex++] = unit.kind;
			}
		}
		i = 0;
		for(; i < list.size; i++) {
			BattleUnit unit = (BattleUnit)list.get(i);
			if(unit.kind >= sourceIndex) {
				break;
			}
			indices[writeIndex++] = unit.kind;
		}
		return indices;
	}

	public static final BattleUnit[] getSupportTargets(BattleUnit source, BattleUnit[] units, int cellId, byte mode) {
		BattleUnit[] result = null;
		ObjectList targetList = new ObjectList(units.length);
		for(int i = 0; i < units.length; i++) {
			BattleUnit candidate = units[i];
			if(isValidTargetMode(source, candidate, cellId, mode)) {
				targetList.add(candidate);
			}
		}
		if(targetList.size > 0) {
			result = new BattleUnit[targetList.size];
			for(int i = 0; i < result.length; i++) {
				result[i] = (BattleUnit)targetList.get(i);
			}
		}
		return result;
	}

	/**
	 * The range is normally the slot-F range. An invisible unit reaches any distance while
	 * burning, or while confused when cells are given and none has allegiance 0 or 2.
	 */
	public static final BattleUnit[] getHealTargets(BattleUnit source, BattleUnit[] units, int[] cellIds) {
		BattleUnit[] result = null;
		ObjectList list = new ObjectList(units.length);
		int maxRange = getMaxRange(source, true);
		if(source.isInvisible) {
			if(source.state.isBurning) {
				maxRange = Integer.MAX_VALUE;
			} else if(cellIds != null && hasBlockingCell(cellIds, true, source)) {
				if(source.state.isConfused) {
					maxRange = Integer.MAX_VALUE;
				}
			}
		}
		for(int i = 0; i < units.length; i++) {
			BattleUnit unit = units[i];
			if(unit.kind != source.kind && !unit.isDisabled) {
				int distance = calcDistance(source, unit, units, true, true);
				if(maxRange >= distance && isReady(unit)) {
					list.add(unit);
				}
			}
		}
		if(list.size > 0) {
			result = new BattleUnit[list.size];
			for(int i = 0; i < result.length; i++) {
				result[i] = (BattleUnit)list.get(i);
			}
		}
		return result;
	}

	public static final byte[] getChainIndices(byte pivotIndex, byte ownerIndex, BattleUnit[] units) {
		byte[] ordered = getOrderedIndices(ownerIndex, units);
		// The result has one slot fewer than the alive count, so pivotIndex is expected to be an
		// alive kind that occurs once.
		byte[] result = new byte[ordered.length - 1];
		int idx = 0;
		for(int i = 0; i < ordered.length; i++) {
			byte id = ordered[i];
			if(id != pivotIndex) {
				result[idx++] = id;
			}
		}
		return result;
	}

	/**
	 * Alive kinds other than the pivot, starting with the first kind above it and wrapping.
	 * Example: alive 0, 1, 2, 4 with pivot 2 gives 4, 0, 1.
	 */
	public static final byte[] getSortedIndices(byte pivotIndex, BattleUnit[] units) {
		ObjectList list = new ObjectList(units.length);
		for(int i = 0; i < units.length; i++) {
			BattleUnit x = units[i];
			if(!x.isDisabled && x.kind != pivotIndex) {
				list.add(x);
			}
		}
		byte[] indices = new byte[list.size];
		int writeIndex = 0;
		int i = 0;
		for(; i < list.size; i++) {
			BattleUnit e = (BattleUnit)list.get(i);
			if(e.kind >= pivotIndex) {
				indices[writeIndex++] = e.kind;
			}
		}
		i = 0;
		for(; i < list.size; i++) {
			BattleUnit e = (BattleUnit)list.get(i);
			if(e.kind >= pivotIndex) {
				break;
			}
			indices[writeIndex++] = e.kind;
		}
		return indices;
	}

	/**
	 * The allegiance-1-or-3 test behind canCounterCell and the slot checks in findTargetIndex and
	 * collectTargets.
	 */
	public static final boolean isSpecialUnit(Card card, BattleUnit unit) {
		int type = getAllegiance(card, unit);
		return (type == 1 || type == 3);
	}

	public static final boolean isReady(BattleUnit unit) {
		return !(unit.isDisabled || (unit.hasFlagMatching(5, false) && unit.linkSet.size <= 0));
	}

	/**
	 * Wraps each link card that isCardKind accepts as a CardInfo with kind 3. Across these
	 * builders, link cards use 3 and slot cards use 1.
	 */
	public static final CardInfo[] getAvailableActions(BattleUnit unit, boolean allowOnHand) {
		CardInfo[] result = null;
		ObjectList list = new ObjectList(unit.linkSet.size);
		for(int i = 0; i < unit.linkSet.size; i++) {
			int cardId = unit.linkSet.get(i);
			if(isCardFlagged(cardId, allowOnHand)) {
				CardInfo entry = new CardInfo(cardId, true, 3);
				list.add(entry);
			}
		}
		if(list.size > 0) {
			result = new CardInfo[list.size];
			for(int i = 0; i < list.size; i++) {
				result[i] = (CardInfo)list.get(i);
			}
		}
		return result;
	}

	/**
	 * Only for a flag-19 healer. It works like getAttackTargets, but also leaves out the primary
	 * unit and retries with the slot F and then slot C index.
	 */
	public static final BattleUnit[] getBackupTargets(BattleUnit healer, BattleUnit primary, BattleUnit[] units, int cellId) {
		BattleUnit[] result = null;
		if(healer.hasFlagMatching(19, false)) {
			if(cellId >= 0 || healer.linkSet.size > 0 || healer.slotE != null || healer.slotD != null) {
				ObjectList list = new ObjectList(units.length);
				int maxRange = (healer.hasSpecialAt(cellId) ? getMaxRange(healer, false) : getMaxRange(healer, true));
				for(int i = 0; i < units.length; i++) {
					BattleUnit unit = units[i];
					if(unit.kind != healer.kind && unit.kind != primary.kind && !unit.isDisabled) {
						int distance = (healer.hasBindingAt(cellId) ? calcDistance(healer, unit, units, false, true) : calcDistance(healer, unit, units, true, true));
						if(maxRange >= distance && isReady(unit)) {
							list.add(unit);
						}
					}
				}
				if(list.size > 0) {
					result = new BattleUnit[list.size];
					for(int i = 0; i < result.length; i++) {
						result[i] = (BattleUnit)list.get(i);
					}
				}
			} else {
				if(healer.slotF != null) {
					result = getBackupTargets(healer, primary, units, healer.slotFIndex);
				}
				if(result == null || result.length <= 0) {
					if(healer.slotC != null) {
						result = getBackupTargets(healer, primary, units, healer.slotCIndex);
					}
				}
			}
		}
		return result;
	}

	public static final boolean isPassableEnemy(BattleUnit source, BattleUnit target, int sourceCellType) {
		// An alive unit with at least one link passes before the cell check. The source is not
		// excluded.
		boolean passable = (!(target.isDisabled || target.linkSet.size <= 0));
		if(passable && sourceCellType >= 0) {
			passable = isNotBlockedBy(source, target, sourceCellType);
		}
		return passable;
	}

	public static final boolean isPassableMode(BattleUnit source, BattleUnit target, int sourceCellType, byte mode) {
		// Requires an alive, distinct unit for which hasAnyTarget(true, false) holds, followed by
		// the same mode-1 flag-52 rule as canBeAttackedMode.
		boolean passable = !(target.isDisabled || source.kind == target.kind || !target.hasAnyTarget(true, false));
		if(passable) {
			if(mode == 1 && target.hasFlagMatching(52, false)) {
				passable = false;
			} else if(sourceCellType >= 0) {
				passable = isNotBlockedBy(source, target, sourceCellType);
			}
		}
		return passable;
	}

	public static final BattleUnit[] getClosestTargets(BattleUnit attacker, BattleUnit[] units) {
		BattleUnit[] result = null;
		ObjectList byDistance = new ObjectList(units.length);
		// With isCount false, getMaxRange returns 1, so only units at a distance of 1 or less can
		// be kept.
		int maxRange = getMaxRange(attacker, false);
		int distance = 1000;
		for(int i = 0; i < units.length; i++) {
			BattleUnit recipient = units[i];
			if(recipient.kind != attacker.kind && !recipient.isDisabled) {
				int recipientDist = calcDistance(attacker, recipient, units, true, true);
				// distance only ever falls, starting from 1000. A strictly nearer unit restarts
				// the list, and a tie is appended. Example: distances 1, 0, 0 leave the last two
				// units.
				if(recipientDist <= distance && maxRange >= recipientDist && isReady(recipient)) {
					if(recipientDist < distance) {
						if(byDistance.size > 0) {
							byDistance.clear();
						}
						byDistance.add(recipient);
					} else if(recipientDist == distance) {
						byDistance.add(recipient);
					}
					distance = recipientDist;
				}
			}
		}
		if(byDistance.size > 0) {
			result = new BattleUnit[byDistance.size];
			for(int i = 0; i < result.length; i++) {
				result[i] = (BattleUnit)byDistance.get(i);
			}
		}
		return result;
	}

	public static final byte[] getRetreatIndices(BattleUnit unit, BattleUnit[] units, int cellId) {
		byte[] result = null;
		ObjectList retreatList = new ObjectList(units.length);
		for(int i = 0; i < units.length; i++) {
			BattleUnit candidate = units[i];
			// Keeps alive units whose depth is below their scriptOffset and that pass the cell
			// check. The source is not excluded. Kinds are returned in array order.
			boolean retreatable = !(candidate.isDisabled || candidate.depth >= candidate.scriptOffset);
			if(retreatable && cellId >= 0) {
				retreatable = isNotBlockedBy(unit, candidate, cellId);
			}
			if(retreatable) {
				retreatList.add(candidate);
			}
		}
		if(retreatList.size > 0) {
			result = new byte[retreatList.size];
			for(int i = 0; i < retreatList.size; i++) {
				result[i] = ((BattleUnit)retreatList.get(i)).kind;
			}
		}
		return result;
	}

	public static final BattleUnit[] getPassableTargets(BattleUnit source, BattleUnit[] units, int cellId, byte mode) {
		BattleUnit[] result = null;
		ObjectList list = new ObjectList(units.length);
		for(int i = 0; i < units.length; i++) {
			BattleUnit outcome = units[i];
			if(isPassableMode(source, outcome, cellId, mode)) {
				list.add(outcome);
			}
		}
		if(list.size > 0) {
			result = new BattleUnit[list.size];
			for(int i = 0; i < result.length; i++) {
				result[i] = (BattleUnit)list.get(i);
			}
		}
		return result;
	}

	/**
	 * Adds the delta to node.offset, floored at 0. Reaching computeBonus for the current count
	 * raises count by one, and the overflow carries over. Returns true only when count rose
	 * without being pinned at the end of rankPoints.
	 */
	public static final boolean adjustGauge(BattleUnit unit, int energyDelta) {
		boolean leveledUp = false;
		int prevNodeIndex = unit.node.offset;
		unit.node.offset += energyDelta;
		if(unit.node.offset <= 0) {
			unit.node.offset = 0;
		}
		int maxBonus = GameState.computeBonus(unit.node.count, unit.node);
		if(unit.node.offset >= maxBonus) {
			unit.node.count++;
			// Past the last rank, count stays at rankPoints.length, offset is pinned to the
			// threshold and no level-up is reported.
			if(unit.node.count > GameState.rankPoints.length) {
				unit.node.count = GameState.rankPoints.length;
				unit.node.offset = maxBonus;
			} else {
				int prevThreshold = GameState.computeBonus(unit.node.count - 1, unit.node);
				int nextThreshold = GameState.computeBonus(unit.node.count, unit.node);
				// The carry uses unit.moveCost rather than energyDelta; every call in this file
				// passes unit.moveCost, so the two agree here. Example: offset 80, cost 30,
				// threshold 100 gives 110, so count rises and the carry is 80+30-100=10. That is
				// kept if it is below the next threshold, else clamped to one below it.
				int remainder = prevNodeIndex + unit.moveCost - prevThreshold;
				int newOffset;
				if(remainder < 0) {
					newOffset = 0;
				} else if(remainder >= nextThreshold) {
					newOffset = nextThreshold - 1;
				} else {
					newOffset = remainder;
				}
				unit.node.offset = newOffset;
				leveledUp = true;
			}
		}
		return leveledUp;
	}

	public static final int calcStatBonusCapped(int total, int mode) {
		if(mode == 2) {
			total -= 150;
			if(total > 0) {
				total--;
				total /= 100;
				total++;
			} else {
				total = 1;
			}
		}
		return total;
	}

	public static final byte[] getFlaggedIndices(byte pivotIndex, BattleUnit[] units) {
		ObjectList list = new ObjectList(units.length);
		for(int i = 0; i < units.length; i++) {
			BattleUnit unit = units[i];
			if(!unit.isDisabled) {
				// Units without flag 79 qualify through a link to a tier-5 card of type 9. Units
				// with flag 79 qualify through any link.
				if(!unit.hasFlagMatching(79, false)) {
					for(int j = 0; j < unit.linkSet.size; j++) {
						Card card = GameState.cards[unit.linkSet.get(j)];
						// The cast relies on tier-5 cards being SmartExpressCard.
						if(card.tier == 5 && ((SmartExpressCard)card).type == 9) {
							list.add(unit);
							break;
						}
					}
				} else if(unit.linkSet.size > 0) {
					list.add(unit);
				}
			}
		}
		byte[] result;
		if(list.size > 0) {
			result = new byte[list.size];
			for(int i = 0; i < result.length; i++) {
				result[i] = ((BattleUnit)list.get(i)).kind;
			}
		} else {
			result = null;
		}
		if(result != null) {
			int pivotPos = 0;
			for(int i = 0; i < result.length; i++) {
				if(result[i] == pivotIndex) {
					pivotPos = i;
					break;
				}
			}
			// rotate so the pivot comes first
			if(pivotPos > 0) {
				byte[] prefix = new byte[pivotPos];
				System.arraycopy(result, 0, prefix, 0, pivotPos);
				System.arraycopy(result, pivotPos, result, 0, result.length - pivotPos);
				System.arraycopy(prefix, 0, result, result.length - pivotPos, pivotPos);
			}
		}
		return result;
	}

	/**
	 * Alive units other than the defender that hold links and are deeper than the defender.
	 */
	public static final BattleUnit[] getHigherAttackers(BattleUnit defender, BattleUnit[] battleUnits) {
		BattleUnit[] result = null;
		ObjectList offsets = new ObjectList(battleUnits.length);
		for(int i = 0; i < battleUnits.length; i++) {
			BattleUnit target = battleUnits[i];
			if(!target.isDisabled && target.linkSet.size > 0 && target.kind != defender.kind) {
				if(target.depth > defender.depth) {
					offsets.add(target);
				}
			}
		}
		if(offsets.size > 0) {
			result = new BattleUnit[offsets.size];
			for(int i = 0; i < result.length; i++) {
				result[i] = (BattleUnit)offsets.get(i);
			}
		}
		return result;
	}

	public static final BattleUnit[] getFreeTargets(BattleUnit attacker, BattleUnit[] battleUnits, int cellId) {
		BattleUnit[] result = null;
		ObjectList list = new ObjectList(battleUnits.length);
		for(int i = 0; i < battleUnits.length; i++) {
			BattleUnit candidate = battleUnits[i];
			boolean canStrike = !(candidate.isDisabled || attacker.kind == candidate.kind);
			if(canStrike) {
				// The candidate must hold an unlocked slot F card.
				canStrike = (candidate.slotF != null && !candidate.slotF.locked);
			}
			if(canStrike && cellId >= 0) {
				canStrike = isNotBlockedBy(attacker, candidate, cellId);
			}
			if(canStrike) {
				list.add(candidate);
			}
		}
		if(list.size > 0) {
			result = new BattleUnit[list.size];
			for(int i = 0; i < result.length; i++) {
				result[i] = (BattleUnit)list.get(i);
			}
		}
		return result;
	}

	/**
	 * With a slot E card, its shieldType must match. Without one, only shieldType 0 can match, and
	 * then only through flag 77.
	 */
	public static final boolean hasTerrainType(BattleUnit unit, int shieldType) {
		boolean result;
		if(unit.slotE == null) {
			if(shieldType == 0) {
				result = unit.hasFlagMatching(77, false);
			} else {
				result = false;
			}
		} else {
			result = (unit.slotE.shieldType == shieldType);
		}
		return result;
	}

	public static final int countAlive(BattleUnit[] units) {
		int aliveCount = 0;
		for(int i = 0; i < units.length; i++) {
			if(!units[i].isDisabled) {
				aliveCount++;
			}
		}
		return aliveCount;
	}

	public static final boolean isNotOfType(int cardId, BattleUnit units) {
		// True unless allegiance is 2, so a suit-3 card counts for an ordinary unit but not for a
		// flag-60 unit.
		return getAllegiance(GameState.cards[cardId], units) != 2;
	}

	/**
	 * Returns false unless phase is 0 or less or the unit is burning. Inside that case, flag 2 or
	 * a typeId-0 slot F card means retreating. Flag 49 then uses its own name test. Otherwise a
	 * name of 0 or less means retreating.
	 */
	public static final boolean isRetreating(BattleUnit unit) {
		boolean retreating = false;
		if(unit.state.phase <= 0 || unit.state.isBurning) {
			retreating = unit.hasFlagMatching(2, false);
			if(!retreating) {
				if(unit.slotF != null && unit.slotF.typeId == 0) {
					retreating = true;
				} else {
					retreating = false;
				}
			}
			if(retreating) {
				return retreating;
			}
			if(unit.hasFlagMatching(49, false)) {
				if(unit.state.phase <= 0) {
					retreating = (unit.state.name <= 0);
				} else {
					// Reaching here with a positive phase implies isBurning, so this amounts to
					// name at most 1.
					retreating = (unit.state.name <= 1 && unit.state.isBurning);
				}
				return retreating;
			}
			if(unit.state.name <= 0) {
				retreating = true;
			} else {
				retreating = false;
			}
		}
		return retreating;
	}

	public static final boolean isNotBlockedBy(BattleUnit moving, BattleUnit mover, int cellId) {
		// moving is the unit whose view of the cell counts. Only a mover with flag 52 can be
		// blocked, by a cell of allegiance 1 or 3.
		return (!mover.hasFlagMatching(52, false) || !isCellBlocked(cellId, moving));
	}

	public static final boolean isNotSpecial(Card card, BattleUnit unit) {
		int type = getAllegiance(card, unit);
		return (type == 0 || type == 2);
	}

	/**
	 * Walks alive kinds starting at pivotIndex and keeps the other units that are marked. Returns
	 * null when none are marked.
	 */
	public static final byte[] getTeamIndices(byte pivotIndex, BattleUnit[] units) {
		byte[] result = null;
		byte[] ordered = getOrderedIndices(pivotIndex, units);
		if(ordered != null) {
			IntArrayList buffer = new IntArrayList(units.length);
			for(int i = 0; i < ordered.length; i++) {
				BattleUnit candidate = units[ordered[i]];
				if(candidate.kind != pivotIndex && candidate.isMarked) {
					buffer.add(candidate.kind);
				}
			}
			if(buffer.size > 0) {
				result = new byte[buffer.size];
				for(int i = 0; i < result.length; i++) {
					result[i] = (byte)buffer.get(i);
				}
			}
		}
		return result;
	}

	/**
	 * The allegiance-0-or-2 test used by countActions and getSkillActions.
	 */
	public static final boolean isHostileCard(Card card, BattleUnit unit) {
		int type = getAllegiance(card, unit);
		return (type == 0 || type == 2);
	}

	/**
	 * Flag 30 takes precedence: with it, the code is 1 only when the unit is invisible and
	 * changed, even if flag 37 is also set. Flag 37 alone gives 2.
	 */
	public static final byte getAbilityCode(BattleUnit unit) {
		byte result = 0;
		if(unit.hasFlagMatching(30, false)) {
			if(unit.isInvisible && unit.state.hasChanged) {
				result = 1;
			}
		} else if(unit.hasFlagMatching(37, false)) {
			result = 2;
		}
		return result;
	}

	public static final boolean canSwapWith(BattleUnit x, BattleUnit y, int xCellType) {
		// xCellType is passed in the mode position of canUseAbility. y must own ability 12, and x
		// must be distinct and of kingdom 2.
		return (canUseAbility(y, 12, xCellType) && x.kind != y.kind && y.hasFlagMatching(12, false)
				&& x.script.kingdom == 2);
	}

	/**
	 * Alive units other than the pivot that hold at least one link.
	 */
	public static final BattleUnit[] getAlliesWithActions(BattleUnit pivotUnit, BattleUnit[] battleUnits) {
		BattleUnit[] result = null;
		ObjectList list = new ObjectList(battleUnits.length);
		for(int i = 0; i < battleUnits.length; i++) {
			BattleUnit candidate = battleUnits[i];
			if(!candidate.isDisabled && candidate.linkSet.size > 0) {
				if(candidate.kind != pivotUnit.kind) {
					list.add(candidate);
				}
			}
		}
		if(list.size > 0) {
			result = new BattleUnit[list.size];
			for(int i = 0; i < result.length; i++) {
				result[i] = (BattleUnit)list.get(i);
			}
		}
		return result;
	}

	public static final BattleUnit[] getAdjacentTargets(BattleUnit source, BattleUnit[] units, int sourceCellType) {
		BattleUnit[] result = null;
		ObjectList list = new ObjectList(units.length);
		for(int i = 0; i < units.length; i++) {
			BattleUnit candidate = units[i];
			// isPassableEnemy does not exclude the source, so a source with links can be in the
			// result.
			if(isPassableEnemy(source, candidate, sourceCellType)) {
				list.add(candidate);
			}
		}
		if(list.size > 0) {
			result = new BattleUnit[list.size];
			for(int i = 0; i < result.length; i++) {
				result[i] = (BattleUnit)list.get(i);
			}
		}
		return result;
	}

	/**
	 * Returns the kind of the first owner-0 unit, alive or not, or -1 for a null array or no
	 * match.
	 */
	public static final byte findFirstOwnedIndex(BattleUnit[] battleUnitArray) {
		byte ownedIndex = -1;
		if(battleUnitArray != null) {
			for(int i = 0; i < battleUnitArray.length; i++) {
				BattleUnit battleUnit = battleUnitArray[i];
				if(battleUnit.ownerIndex == 0) {
					ownedIndex = battleUnit.kind;
					break;
				}
			}
		}
		return ownedIndex;
	}

	public static final boolean isNotMoving(int cardId, BattleUnit units) {
		return getAllegiance(GameState.cards[cardId], units) != 1;
	}

	public static final boolean isAvailableCard(Card card, BattleUnit unit) {
		int type = getAllegiance(card, unit);
		return (type == 1 || type == 3);
	}

	/**
	 * True while the unit is armed and not spent.
	 */
	public static final boolean canMoveAgain(BattleUnit unit) {
		return (unit.state.armed && !unit.state.spent);
	}

	public static final BattleUnit[] getOpposingUnits(BattleUnit pivotUnit, BattleUnit[] battleUnits) {
		BattleUnit[] result = null;
		// Only a pivot with flag 0 gets a result: every other alive unit.
		if(pivotUnit.hasFlagMatching(0, false)) {
			ObjectList list = new ObjectList(battleUnits.length);
			for(int i = 0; i < battleUnits.length; i++) {
				BattleUnit candidate = battleUnits[i];
				if(candidate.kind != pivotUnit.kind && !candidate.isDisabled) {
					list.add(candidate);
				}
			}
			if(list.size > 0) {
				result = new BattleUnit[list.size];
				for(int i = 0; i < result.length; i++) {
					result[i] = (BattleUnit)list.get(i);
				}
			}
		}
		return result;
	}

	public static final BattleUnit[] getSwapTargets(BattleUnit source, BattleUnit[] units, int sourceCellType) {
		BattleUnit[] result = null;
		// Needs ability 25 in this mode. Candidates are alive, distinct, of kingdom 1 and hold
		// links or a slot E card with shieldType 0. They are rotated to start at the source's
		// kind.
		if(canUseAbility(source, 25, sourceCellType)) {
			ObjectList tempList = new ObjectList(units.length);
			for(int i = 0; i < units.length; i++) {
				BattleUnit candidate = units[i];
				if(candidate.kind != source.kind && !candidate.isDisabled && candidate.script.kingdom == 1) {
					boolean compatible = (candidate.linkSet.size > 0 ? true : (candidate.slotE != null && candidate.slotE.shieldType == 0 ? true : false));
					if(compatible) {
						tempList.add(candidate);
					}
				}
			}
			if(tempList.size > 0) {
				result = new BattleUnit[tempList.size];
				int insertPos = 0;
				for(int i = 0; i < tempList.size; i++) {
					BattleUnit unit = (BattleUnit)tempList.get(i);
					if(unit.kind >= source.kind) {
						result[insertPos++] = unit;
					}
				}
				for(int i = 0; i < tempList.size; i++) {
					BattleUnit unit = (BattleUnit)tempList.get(i);
					if(unit.kind >= source.kind) {
						break;
					}
					result[insertPos++] = unit;
				}
			}
		}
		return result;
	}

	/**
	 * Alive units whose script is male and whose depth is below their scriptOffset.
	 */
	public static final BattleUnit[] getActiveAllies(BattleUnit[] arrangedUnits) {
		BattleUnit[] result = null;
		ObjectList list = new ObjectList(arrangedUnits.length);
		for(int i = 0; i < arrangedUnits.length; i++) {
			BattleUnit candidate = arrangedUnits[i];
			if(!candidate.isDisabled && candidate.script.male && candidate.depth < candidate.scriptOffset) {
				list.add(candidate);
			}
		}
		if(list.size > 0) {
			result = new BattleUnit[list.size];
			for(int i = 0; i < result.length; i++) {
				result[i] = (BattleUnit)list.get(i);
			}
		}
		return result;
	}

	public static final boolean isNotFlyer(int cardId, BattleUnit units) {
		return getAllegiance(GameState.cards[cardId], units) != 2;
	}

	public static final boolean isLastStanding(BattleUnit unit, BattleUnit[] arrangedUnits) {
		boolean last;
		// Two-unit tables always give true. Otherwise owner 0 gives true and owner 1 false. Owner
		// 2 or 3 gives true only when no owner-2 or owner-3 unit, itself included, is alive. Other
		// owners give false.
		switch(arrangedUnits.length) {
			case 2:
				last = true;
				break;
			default:
				switch(unit.ownerIndex) {
					case 0:
						last = true;
						break;
					case 1:
						last = false;
						break;
					case 2:
					case 3:
						last = true;
						for(int i = 0; i < arrangedUnits.length; i++) {
							BattleUnit entry = arrangedUnits[i];
							if(entry.ownerIndex == 2 || entry.ownerIndex == 3) {
								if(!entry.isDisabled) {
									last = false;
									break;
								}
							}
						}
						break;
					default:
						last = false;
						break;
				}
		}
		return last;
	}

	public static final boolean isMobileCard(Card card, BattleUnit unit) {
		int type = getAllegiance(card, unit);
		return (type == 1 || type == 3);
	}

	/**
	 * Takes slot cards E, D and C (not F) without any allegiance check, plus every non-negative
	 * link id.
	 */
	public static final CardInfo[] getMoveActions(BattleUnit unit) {
		CardInfo[] result = null;
		ObjectList tempList = new ObjectList(unit.linkSet.size + 6);
		if(unit.slotE != null) {
			CardInfo action = new CardInfo(unit.slotEIndex, true, 1);
			tempList.add(action);
		}
		if(unit.slotD != null) {
			CardInfo action = new CardInfo(unit.slotDIndex, true, 1);
			tempList.add(action);
		}
		if(unit.slotC != null) {
			CardInfo action = new CardInfo(unit.slotCIndex, true, 1);
			tempList.add(action);
		}
		for(int i = 0; i < unit.linkSet.size; i++) {
			int cardId = unit.linkSet.get(i);
			if(cardId >= 0) {
				CardInfo action = new CardInfo(cardId, true, 3);
				tempList.add(action);
			}
		}
		if(tempList.size > 0) {
			result = new CardInfo[tempList.size];
			for(int i = 0; i < tempList.size; i++) {
				result[i] = (CardInfo)tempList.get(i);
			}
		}
		return result;
	}

	/**
	 * Needs ability 1 in this mode. It collects alive, distinct kingdom-0 units for which
	 * needsMove holds, rotated to start at the attacker's kind.
	 */
	public static final BattleUnit[] getDefenders(BattleUnit attacker, BattleUnit[] units, int cellId) {
		BattleUnit[] result = null;
		if(canUseAbility(attacker, 1, cellId)) {
			ObjectList candidateList = new ObjectList(units.length);
			for(int i = 0; i < units.length; i++) {
				BattleUnit candidate = units[i];
				if(candidate.kind != attacker.kind && !candidate.isDisabled) {
					if(candidate.script.kingdom == 0) {
						if(needsMove(candidate, units, cellId, false)) {
							candidateList.add(candidate);
						}
					}
				}
			}
			if(candidateList.size > 0) {
				result = new BattleUnit[candidateList.size];
				int writeIndex = 0;
				for(int i = 0; i < candidateList.size; i++) {
					BattleUnit candidate = (BattleUnit)candidateList.get(i);
					if(candidate.kind >= attacker.kind) {
						result[writeIndex++] = candidate;
					}
				}
				for(int i = 0; i < candidateList.size; i++) {
					BattleUnit candidate = (BattleUnit)candidateList.get(i);
					if(candidate.kind >= attacker.kind) {
						break;
					}
					result[writeIndex++] = candidate;
				}
			}
		}
		return result;
	}

	/**
	 * Alive units whose script is male, in array order.
	 */
	public static final BattleUnit[] getReadyUnits(BattleUnit[] battleUnits) {
		BattleUnit[] result = null;
		ObjectList list = new ObjectList(battleUnits.length);
		for(int i = 0; i < battleUnits.length; i++) {
			BattleUnit candidate = battleUnits[i];
			if(!candidate.isDisabled && candidate.script.male) {
				list.add(candidate);
			}
		}
		if(list.size > 0) {
			result = new BattleUnit[list.size];
			for(int i = 0; i < result.length; i++) {
				result[i] = (BattleUnit)list.get(i);
			}
		}
		return result;
	}

	public static final boolean isFlyerCell(int cardId, BattleUnit unit) {
		// Exact allegiance 3, so this is never true for a flag-60 unit.
		return getAllegiance(GameState.cards[cardId], unit) == 3;
	}

	/**
	 * Depth is divided by 100 in mode 2 but kept at 1 or more when positive. Speed bonus is added.
	 * Flag 57 adds 2, or else ability 74 adds 2 per other alive kingdom-3 unit. Example: depth 250
	 * in mode 2 gives 2, plus bonus 1 gives 3, plus two commanders gives 7.
	 */
	public static final int calcThreatLevel(BattleUnit unit, BattleUnit[] battleUnits, int mode) {
		int rank = unit.depth;
		if(mode == 2) {
			rank /= 100;
		}
		if(rank <= 0 && unit.depth > 0) {
			rank = 1;
		}
		rank += unit.state.speedBonus;
		if(unit.hasFlagMatching(57, false)) {
			rank += 2;
		} else if(canUseAbility(unit, 74, mode)) {
			int commanderCount = 0;
			for(int i = 0; i < battleUnits.length; i++) {
				BattleUnit candidate = battleUnits[i];
				if(!candidate.isDisabled && candidate.kind != unit.kind) {
					if(candidate.script.kingdom == 3) {
						commanderCount++;
					}
				}
			}
			rank += (commanderCount << 1);
		}
		return rank;
	}

	public static final int countNearbyAllies(BattleUnit pivotUnit, BattleUnit[] battleUnits) {
		// The count starts at 1 for the pivot. Each other alive unit whose own slot-F range covers
		// its distance to the pivot adds 1, and the total is capped at 5.
		int count = 1;
		for(int i = 0; i < battleUnits.length; i++) {
			BattleUnit unit = battleUnits[i];
			if(!(unit.isDisabled || unit.kind == pivotUnit.kind)) {
				int range = getMaxRange(unit, true);
				// The distance is measured from the other unit, so its slot C range and flags 7
				// and 75 apply.
				int distance = calcDistance(unit, pivotUnit, battleUnits, true, true);
				if(range >= distance) {
					count++;
				}
			}
		}
		return count > 5 ? 5 : count;
	}

	public static final BattleUnit[] getWoundedUnits(BattleUnit[] battleUnits) {
		BattleUnit[] result = null;
		ObjectList list = new ObjectList(battleUnits.length);
		// Scans from the last unit down, so the result is in reverse array order.
		for(int i = battleUnits.length - 1; i >= 0; i--) {
			BattleUnit unit = battleUnits[i];
			// Keeps alive units whose link count is below their scriptOffset.
			if(!unit.isDisabled && unit.linkSet.size < unit.scriptOffset) {
				list.add(unit);
			}
		}
		int count = list.size;
		if(count > 0) {
			result = new BattleUnit[count];
			for(int i = 0; i < count; i++) {
				result[i] = (BattleUnit)list.get(i);
			}
		}
		return result;
	}

	/**
	 * Slot cards E, D, F and C and non-negative link ids whose allegiance is exactly 0, so a
	 * suit-3 card never qualifies here.
	 */
	public static final CardInfo[] getAttackActions(BattleUnit unit) {
		CardInfo[] result = null;
		ObjectList list = new ObjectList(unit.linkSet.size + 6);
		if(unit.slotE != null && isCardOfType(unit.slotE, unit)) {
			CardInfo action = new CardInfo(unit.slotEIndex, true, 1);
			list.add(action);
		}
		if(unit.slotD != null && isCardOfType(unit.slotD, unit)) {
			CardInfo action = new CardInfo(unit.slotDIndex, true, 1);
			list.add(action);
		}
		if(unit.slotF != null && isCardOfType(unit.slotF, unit)) {
			CardInfo action = new CardInfo(unit.slotFIndex, true, 1);
			list.add(action);
		}
		if(unit.slotC != null && isCardOfType(unit.slotC, unit)) {
			CardInfo action = new CardInfo(unit.slotCIndex, true, 1);
			list.add(action);
		}
		for(int i = 0; i < unit.linkSet.size; i++) {
			int id = unit.linkSet.get(i);
			if(id >= 0 && isTargetCell(id, unit)) {
				CardInfo action = new CardInfo(id, true, 3);
				list.add(action);
			}
		}
		if(list.size > 0) {
			result = new CardInfo[list.size];
			for(int i = 0; i < list.size; i++) {
				result[i] = (CardInfo)list.get(i);
			}
		}
		return result;
	}

	public static final boolean isCellOccupied(int cardId, BattleUnit unit) {
		int type = getAllegiance(GameState.cards[cardId], unit);
		return (type == 1 || type == 3);
	}

	public static final int getSizeForType(int type) {
		int result = 0;
		// Types 0, 1 and 3 give 8, 3 and 4; any other type gives 0.
		switch(type) {
			case 0:
				result = 8;
				break;
			case 1:
				result = 3;
				break;
			case 3:
				result = 4;
				break;
			default:
				String message = "gameModel: " + type + " not support yet";
				break;
		}
		return result;
	}

	public static final boolean isNotDefensive(int cardId, BattleUnit units) {
		int type = getAllegiance(GameState.cards[cardId], units);
		return (type == 0 || type == 2);
	}

	/**
	 * Same slot order as getAttackActions, but it accepts allegiance 0 or 2 and does not test link
	 * ids for sign.
	 */
	public static final CardInfo[] getSkillActions(BattleUnit unit) {
		CardInfo[] result = null;
		ObjectList list = new ObjectList(unit.linkSet.size + 6);
		if(unit.slotE != null && isHostileCard(unit.slotE, unit)) {
			CardInfo action = new CardInfo(unit.slotEIndex, true, 1);
			list.add(action);
		}
		if(unit.slotD != null && isHostileCard(unit.slotD, unit)) {
			CardInfo action = new CardInfo(unit.slotDIndex, true, 1);
			list.add(action);
		}
		if(unit.slotF != null && isHostileCard(unit.slotF, unit)) {
			CardInfo action = new CardInfo(unit.slotFIndex, true, 1);
			list.add(action);
		}
		if(unit.slotC != null && isHostileCard(unit.slotC, unit)) {
			CardInfo action = new CardInfo(unit.slotCIndex, true, 1);
			list.add(action);
		}
		for(int i = 0; i < unit.linkSet.size; i++) {
			int id = unit.linkSet.get(i);
			if(isHostileCard(GameState.cards[id], unit)) {
				CardInfo action = new CardInfo(id, true, 3);
				list.add(action);
			}
		}
		if(list.size > 0) {
			result = new CardInfo[list.size];
			for(int i = 0; i < list.size; i++) {
				result[i] = (CardInfo)list.get(i);
			}
		}
		return result;
	}

	/**
	 * Needs ability 67 in this mode. It collects other alive kingdom-2 units holding links,
	 * rotated to start at the doctor's kind.
	 */
	public static final byte[] getHealerIndices(BattleUnit doctor, BattleUnit[] battleUnits, int cellId) {
		byte[] result = null;
		if(canUseAbility(doctor, 67, cellId)) {
			ObjectList list = new ObjectList(battleUnits.length);
			for(int i = 0; i < battleUnits.length; i++) {
				BattleUnit unit = battleUnits[i];
				boolean valid = !(unit.kind == doctor.kind || unit.isDisabled);
				if(valid) {
					valid = (unit.script.kingdom == 2 && unit.linkSet.size > 0);
				}
				if(valid) {
					list.add(unit);
				}
			}
			if(list.size > 0) {
				result = new byte[list.size];
				int writeIndex = 0;
				for(int i = 0; i < list.size; i++) {
					BattleUnit unit = (BattleUnit)list.get(i);
					if(unit.kind >= doctor.kind) {
						result[writeIndex++] = unit.kind;
					}
				}
				for(int i = 0; i < list.size; i++) {
					BattleUnit unit = (BattleUnit)list.get(i);
					if(unit.kind >= doctor.kind) {
						break;
					}
					result[writeIndex++] = unit.kind;
				}
			}
		}
		return result;
	}

	public static final boolean isNotStunned(int cardId, BattleUnit units) {
		int type = getAllegiance(GameState.cards[cardId], units);
		return (type == 0 || type == 2);
	}

	/**
	 * Uses the same allegiance-0-or-2 filter as getSkillActions, with links checked through
	 * canBeMovedCell. canReachAny builds its candidate actions here.
	 */
	public static final CardInfo[] getMoveOrAttack(BattleUnit unit) {
		CardInfo[] result = null;
		ObjectList list = new ObjectList(unit.linkSet.size + 6);
		if(unit.slotE != null && isNotSpecial(unit.slotE, unit)) {
			CardInfo action = new CardInfo(unit.slotEIndex, true, 1);
			list.add(action);
		}
		if(unit.slotD != null && isNotSpecial(unit.slotD, unit)) {
			CardInfo action = new CardInfo(unit.slotDIndex, true, 1);
			list.add(action);
		}
		if(unit.slotF != null && isNotSpecial(unit.slotF, unit)) {
			CardInfo action = new CardInfo(unit.slotFIndex, true, 1);
			list.add(action);
		}
		if(unit.slotC != null && isNotSpecial(unit.slotC, unit)) {
			CardInfo action = new CardInfo(unit.slotCIndex, true, 1);
			list.add(action);
		}
		for(int i = 0; i < unit.linkSet.size; i++) {
			int id = unit.linkSet.get(i);
			if(canBeMovedCell(id, unit)) {
				CardInfo action = new CardInfo(id, true, 3);
				list.add(action);
			}
		}
		if(list.size > 0) {
			result = new CardInfo[list.size];
			for(int i = 0; i < list.size; i++) {
				result[i] = (CardInfo)list.get(i);
			}
		}
		return result;
	}

	/**
	 * Link cards only, of allegiance 1 or 3.
	 */
	public static final CardInfo[] getSpecialActions(BattleUnit unit) {
		CardInfo[] result = null;
		ObjectList list = new ObjectList(unit.linkSet.size);
		for(int i = 0; i < unit.linkSet.size; i++) {
			int id = unit.linkSet.get(i);
			if(isRangedCell(id, unit)) {
				CardInfo action = new CardInfo(id, true, 3);
				list.add(action);
			}
		}
		if(list.size > 0) {
			result = new CardInfo[list.size];
			for(int i = 0; i < list.size; i++) {
				result[i] = (CardInfo)list.get(i);
			}
		}
		return result;
	}

	public static final boolean canCounterCell(int cardId, BattleUnit unit) {
		return isSpecialUnit(GameState.cards[cardId], unit);
	}

	/**
	 * Allegiance exactly 3 with card rank 1 to 8, so a flag-60 unit never qualifies.
	 */
	public static final boolean isGradedCell(int cardId, BattleUnit unit) {
		Card card = GameState.cards[cardId];
		return (getAllegiance(card, unit) == 3 && card.rank > 0 && card.rank <= 8);
	}

	/**
	 * Link cards of allegiance 2 or 3. This includes suit-3 cards remapped to 2 for flag-60 units.
	 */
	public static final CardInfo[] getItemActions(BattleUnit unit) {
		CardInfo[] result = null;
		ObjectList list = new ObjectList(unit.linkSet.size);
		for(int i = 0; i < unit.linkSet.size; i++) {
			int id = unit.linkSet.get(i);
			if(canTradeCell(id, unit)) {
				CardInfo action = new CardInfo(id, true, 3);
				list.add(action);
			}
		}
		if(list.size > 0) {
			result = new CardInfo[list.size];
			for(int i = 0; i < list.size; i++) {
				result[i] = (CardInfo)list.get(i);
			}
		}
		return result;
	}

	/**
	 * Counts every link. A flag-35 unit also counts each slot card of allegiance 0 or 2.
	 * isTargetable treats any count above zero as targetable.
	 */
	public static final int countActions(BattleUnit unit) {
		int total = unit.linkSet.size;
		if(unit.hasFlagMatching(35, false)) {
			if(unit.slotF != null) {
				if(isHostileCard(unit.slotF, unit)) {
					total++;
				}
			}
			if(unit.slotE != null) {
				if(isHostileCard(unit.slotE, unit)) {
					total++;
				}
			}
			if(unit.slotD != null) {
				if(isHostileCard(unit.slotD, unit)) {
					total++;
				}
			}
			if(unit.slotC != null) {
				if(isHostileCard(unit.slotC, unit)) {
					total++;
				}
			}
		}
		return total;
	}

	public static final boolean isTargetCell(int cardId, BattleUnit unit) {
		return isCardOfType(GameState.cards[cardId], unit);
	}

	public static final boolean canHealCell(int cardId, BattleUnit unit) {
		return isAvailableCard(GameState.cards[cardId], unit);
	}

	public static final boolean isBerserkCell(int cardId, BattleUnit unit) {
		// Exact allegiance 1, which no flag-60 remapping can produce.
		return getAllegiance(GameState.cards[cardId], unit) == 1;
	}

	public static final boolean canTradeCell(int cardId, BattleUnit unit) {
		int type = getAllegiance(GameState.cards[cardId], unit);
		// Allegiance 2 or 3 covers suit 3 both with and without the flag-60 remapping.
		return (type == 3 || type == 2);
	}

	public static final boolean isDefensiveCard(Card card, BattleUnit unit) {
		int type = getAllegiance(card, unit);
		return (type == 0 || type == 2);
	}

	public static final boolean canRetreatCell(int cardId, BattleUnit unit) {
		return isDefensiveCard(GameState.cards[cardId], unit);
	}

	public static final boolean canBeMovedCell(int cardId, BattleUnit unit) {
		return isNotSpecial(GameState.cards[cardId], unit);
	}

	public static final boolean isRangedCell(int cardId, BattleUnit units) {
		int type = getAllegiance(GameState.cards[cardId], units);
		return (type == 1 || type == 3);
	}

	// Names BattleActionPanel uses for the statics above (checks of the local player's play).
	/** getAbilityCode: the 决斗 mode byte. */
	public static final byte getDuelCode(BattleUnit unit) { return getAbilityCode(unit); }
	/** canAttackUnit: 顺手牵羊 target. */
	public static final boolean isStealable(BattleUnit source, BattleUnit target, BattleUnit[] units, int cardId) { return canAttackUnit(source, target, units, cardId); }
	/** getAttackIndices: 万箭齐发 targets. */
	public static final byte[] getArrowTargetCodes(BattleUnit source, BattleUnit[] units, int[] cardIds) { return getAttackIndices(source, units, cardIds); }
	/** getSupportIndices: 南蛮入侵 targets. */
	public static final byte[] getInvasionCodes(BattleUnit source, BattleUnit[] units, int cardId) { return getSupportIndices(source, units, cardId); }
	/** getRetreatIndices: 桃园结义 targets (the wounded). */
	public static final byte[] getOathCodes(BattleUnit source, BattleUnit[] units, int cardId) { return getRetreatIndices(source, units, cardId); }
	/** getMoveIndices: 五谷丰登 targets. */
	public static final byte[] getHarvestCodes(BattleUnit source, BattleUnit[] units, int cardId) { return getMoveIndices(source, units, cardId); }
	/** getFreeTargets: 借刀杀人 holders of a weapon. */
	public static final BattleUnit[] findBorrowTargets(BattleUnit source, BattleUnit[] units, int cardId) { return getFreeTargets(source, units, cardId); }
	/** getValidTargets: 铁锁连环 targets. */
	public static final BattleUnit[] findChainTargets(BattleUnit source, BattleUnit[] units, int cardId, byte mode) { return getValidTargets(source, units, cardId, mode); }
	/** canBeHitBy: 兵粮寸断 target. */
	public static final boolean isShortageTarget(BattleUnit source, BattleUnit target, BattleUnit[] units, int cardId) { return canBeHitBy(source, target, units, cardId); }
	/** calcThreatLevel: the hand limit. */
	public static final int getKeepCount(BattleUnit unit, BattleUnit[] units, int mode) { return calcThreatLevel(unit, units, mode); }
}
