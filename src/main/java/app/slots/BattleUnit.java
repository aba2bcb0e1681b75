package app.slots;

import game.card.AttackHorse;
import game.card.Card;
import game.card.CardInfo;
import game.card.DefenceHorse;
import game.card.General;
import game.card.ShieldCard;
import game.card.SkillInfo;
import game.card.Weapon;
import app.util.GameUtils;
import app.util.IntArrayList;
import app.util.ObjectList;

/**
 * A combatant: its equipment slots, its linked indices and its
 * {@link BattleUnitState}. Subclasses supply the abstract hooks.
 */
public abstract class BattleUnit {

  public byte kind;
  public AttackHorse slotC;
  /** Slot index occupied by {@link #slotC}. */
  public int slotCIndex;
  public DefenceHorse slotD;
  /** Slot index occupied by {@link #slotD}. */
  public int slotDIndex;
  public Card slotA;
  /** Index for {@link #slotA}. */
  public int slotAIndex;
  public Card slotB;
  /** Index for {@link #slotB}. */
  public int slotBIndex;
  public Card slotG;
  /** Index for {@link #slotG}. */
  public int slotGIndex;
  public Weapon slotF;
  /** Index for {@link #slotF}. */
  public int slotFIndex;
  public ShieldCard slotE;
  /** Index for {@link #slotE}. */
  public int slotEIndex;
  /** General whose skills this unit has. */
  public General script;
  /** Maximum health (the general's, raised or lowered by skills). */
  public int scriptOffset;
  public int ownerIndex;
  public int initiative;
  public int priority;
  public boolean isAlive;
  public boolean isFlying;
  public int groupId;
  public boolean isSummoned;
  public boolean isInvisible;
  public int rank;
  public IntArrayList linkSet;
  public int rangeValue;
  public int actionCount;
  public int turnCount;
  public int cooldown;
  /** When set, skills are only reported if the caller asks for disabled ones. */
  public boolean isDisabled;
  public int weight;
  public int[] pathIndices;
  public boolean isLocked;
  public boolean isStale;
  /** The seat's member record (name, profile, kill and death counts). */
  public app.net.card.CardInfo node;
  public BattleUnitState state;
  public boolean isMarked;
  public boolean isHidden;
  public int depth;
  public int score;

  public int moveCost;

  /**
   * Counts the equipped shield, weapon and horses plus the linked indices.
   *
   * @param ignoreLock set to {@code true} to count locked items too.
   * @return the number of counted items.
   */
  public final int countEffects(boolean ignoreLock) {
    // Only E, F, C and D count here, never A, B or G. Example: a weapon, a locked shield and 3
    // linked indices give 4, or 5 with ignoreLock.
    int maxCapacity = 0;
    if (this.slotE != null && (ignoreLock || !this.slotE.locked)) {
      ++maxCapacity;
    }
    if (this.slotF != null && (ignoreLock || !this.slotF.locked)) {
      ++maxCapacity;
    }
    if (this.slotC != null && (ignoreLock || !this.slotC.locked)) {
      ++maxCapacity;
    }
    if (this.slotD != null && (ignoreLock || !this.slotD.locked)) {
      ++maxCapacity;
    }
    return maxCapacity + this.linkSet.size;
  }

  /**
   * Clears all equipment, state and association data.
   */
  public final void clearSlots() {
    this.slotA = null;
    // -1 marks an empty slot index; the has...At checks pair it with a null test, so a query for
    // -1 never matches a cleared slot.
    this.slotAIndex = -1;
    this.slotB = null;
    this.slotBIndex = -1;
    this.slotG = null;
    this.slotGIndex = -1;
    this.slotC = null;
    this.slotCIndex = -1;
    this.slotD = null;
    this.slotDIndex = -1;
    this.slotE = null;
    this.slotEIndex = -1;
    this.slotF = null;
    this.slotFIndex = -1;
    this.script = null;
    this.isDisabled = false;
    // state and linkSet must be non-null; kind, ownerIndex, depth and the other bookkeeping fields
    // keep their values.
    this.state.resetState(true, true, true);
    this.isMarked = false;
    this.isHidden = false;
    this.cooldown = 0;
    this.isStale = false;
    this.linkSet.clear();
  }

  /**
   * Returns whether the general of this unit has the given skill; nothing is
   * reported while the unit is disabled.
   */
  public final boolean hasFlag(int skillId) {
    return this.hasFlagMatching(skillId, false);
  }

  /**
   * Looks the skill up in the general's skill list. Lord skills count only
   * for owner index 0; for general 36 the skills 56, 57 and 58 also need
   * {@link BattleUnitState#hasCharge}.
   *
   * @param skillId skill identifier to look for.
   * @param includeDisabled ignore the {@link #isDisabled} flag when {@code true}.
   * @return {@code true} when the skill is available.
   */
  public final boolean hasFlagMatching(int skillId, boolean includeDisabled) {
    if (!this.isDisabled || includeDisabled) {
      if (this.script != null) {
        // script.skills must be non-null once script is set.
        SkillInfo[] entries = this.script.skills;
        if (this.script.generalId == 36) {
          // The list is scanned from the end, so with duplicate ids the last entry decides.
          for (int i = entries.length - 1; i >= 0; --i) {
            final SkillInfo se = entries[i];
            if (se.id == skillId) {
              boolean owned;
              if (se.lordSkill) {
                owned = this.ownerIndex == 0;
              } else {
                owned = true;
              }
              // The charge check runs after the lord check, so a lord skill held by a non-zero
              // owner stays false even when charged.
              if (owned && (skillId == 56 || skillId == 57 || skillId == 58)) {
                owned = this.state.hasCharge;
              }
              return owned;
            }
          }
          // For general 36 a missing skill returns here; other generals fall through to the final
          // false.
          return false;
        } else {
          for (int i = entries.length - 1; i >= 0; --i) {
            final SkillInfo se = entries[i];
            if (se.id == skillId) {
              if (se.lordSkill) {
                return this.ownerIndex == 0;
              }
              return true;
            }
          }
        }
      }
    }
    return false;
  }

  /**
   * Detects whether the unit has any linked index or equipped item.
   *
   * @param ignoreLinks also count the A, B and G slots.
   * @param ignoreEquipment count locked shield, weapon and horses too.
   * @return {@code true} when at least one counted item exists.
   */
  public final boolean hasAnyTarget(boolean ignoreLinks, boolean ignoreEquipment) {
    boolean hasOption;
    if (this.linkSet.size > 0) {
      hasOption = true;
    } else {
      hasOption = false;
    }

    // Each later check runs only while nothing has been found, so the first counted item decides.
    if (!hasOption && this.slotE != null) {
      if (this.slotE.locked && !ignoreEquipment) {
        hasOption = false;
      } else {
        hasOption = true;
      }
    }

    if (!hasOption && this.slotD != null) {
      if (this.slotD.locked && !ignoreEquipment) {
        hasOption = false;
      } else {
        hasOption = true;
      }
    }

    if (!hasOption && this.slotF != null) {
      if (this.slotF.locked && !ignoreEquipment) {
        hasOption = false;
      } else {
        hasOption = true;
      }
    }

    if (!hasOption && this.slotC != null) {
      if (this.slotC.locked && !ignoreEquipment) {
        hasOption = false;
      } else {
        hasOption = true;
      }
    }

    // The A, B and G slots have no lock and count whenever ignoreLinks is true.
    if (!hasOption && ignoreLinks) {
      if (this.slotB != null) {
        hasOption = true;
      }
      if (!hasOption && this.slotA != null) {
        hasOption = true;
      }
      if (!hasOption && this.slotG != null) {
        hasOption = true;
      }
    }

    return hasOption;
  }

  /**
   * Builds an array of {@link CardInfo} entries for the equipment, the A, B
   * and G slots and the linked indices.
   *
   * @param disableShuffle keep the linked indices in order instead of shuffling.
   * @param includeEquipment include shield, weapon and horses (kind 1).
   * @param includeSpecialSlots include the A, B and G slots (kind 2).
   * @param ignoreDisabled include locked equipment.
   * @return array of entries.
   */
  public final CardInfo[] buildNodes(boolean disableShuffle, boolean includeEquipment, boolean includeSpecialSlots, boolean ignoreDisabled) {
    // Entries are appended in a fixed order: E, D, F, C with kind 1, then B, A, G with kind 2,
    // then linked indices with kind 3.
    ObjectList buffer = new ObjectList(this.linkSet.size + 6);
    if (includeEquipment) {
      if (this.slotE != null && (ignoreDisabled || !this.slotE.locked)) {
        buffer.add(new CardInfo(this.slotEIndex, true, 1));
      }
      if (this.slotD != null && (ignoreDisabled || !this.slotD.locked)) {
        buffer.add(new CardInfo(this.slotDIndex, true, 1));
      }
      if (this.slotF != null && (ignoreDisabled || !this.slotF.locked)) {
        buffer.add(new CardInfo(this.slotFIndex, true, 1));
      }
      if (this.slotC != null && (ignoreDisabled || !this.slotC.locked)) {
        buffer.add(new CardInfo(this.slotCIndex, true, 1));
      }
    }
    if (includeSpecialSlots) {
      if (this.slotB != null) {
        buffer.add(new CardInfo(this.slotBIndex, true, 2));
      }
      if (this.slotA != null) {
        buffer.add(new CardInfo(this.slotAIndex, true, 2));
      }
      if (this.slotG != null) {
        buffer.add(new CardInfo(this.slotGIndex, true, 2));
      }
    }
    int[] relationships = this.linkSet.toArray();
    // A null array from toArray adds no linked entries.
    if (relationships != null) {
      if (!disableShuffle) {
        GameUtils.shuffleInts(relationships);
      }
      for (int i = 0; i < relationships.length; ++i) {
        // For linked entries the flag passed is disableShuffle, while equipment and A, B, G
        // entries always pass true.
        buffer.add(new CardInfo(
            relationships[i], disableShuffle, 3));
      }
    }
    CardInfo[] nodes = new CardInfo[buffer.size];
    for (int i = 0; i < buffer.size; ++i) {
      nodes[i] = (CardInfo) buffer.get(i);
    }
    return nodes;
  }

  /**
   * Clears the hit, marked and hidden flags and the depth counter.
   */
  public final void resetFlags() {
    this.state.wasHit = false;
    this.isMarked = false;
    this.isHidden = false;
    this.depth = 0;
  }

  /**
   * Returns the indices of the equipment, optionally of the A, B and G slots,
   * and the shuffled linked indices.
   *
   * @param ignoreLinks include the A, B and G slots.
   * @param ignoreDisabled include locked equipment.
   */
  public final int[] collectIndices(boolean ignoreLinks, boolean ignoreDisabled) {
    IntArrayList collector = new IntArrayList(this.linkSet.size + 4);
    // Equipment order here is E, F, C, D, unlike the E, D, F, C order of buildNodes.
    if (this.slotE != null && (ignoreDisabled || !this.slotE.locked)) {
      collector.add(this.slotEIndex);
    }
    if (this.slotF != null && (ignoreDisabled || !this.slotF.locked)) {
      collector.add(this.slotFIndex);
    }
    if (this.slotC != null && (ignoreDisabled || !this.slotC.locked)) {
      collector.add(this.slotCIndex);
    }
    if (this.slotD != null && (ignoreDisabled || !this.slotD.locked)) {
      collector.add(this.slotDIndex);
    }
    if (ignoreLinks) {
      if (this.slotB != null) {
        collector.add(this.slotBIndex);
      }
      if (this.slotA != null) {
        collector.add(this.slotAIndex);
      }
      if (this.slotG != null) {
        collector.add(this.slotGIndex);
      }
    }
    // Linked indices are always shuffled here; there is no flag to keep their order.
    if (this.linkSet.size > 0) {
      int[] relations = this.linkSet.toArray();
      GameUtils.shuffleInts(relations);
      for (int i = 0; i < relations.length; ++i) {
        collector.add(relations[i]);
      }
    }
    int[] result = new int[collector.size];
    for (int i = 0; i < collector.size; ++i) {
      result[i] = collector.get(i);
    }
    return result;
  }

  /**
   * @return {@code true} when the weapon slot holds the supplied index.
   */
  public final boolean hasSpecialAt(int slotIndex) {
    return this.slotF != null && this.slotFIndex == slotIndex;
  }

  /**
   * @return number of equipped items (weapon, shield, horses), locked or not.
   */
  public final int countBindings() {
    // Unlike countEffects, locked items count and linked indices do not.
    int count = 0;
    if (this.slotE != null) {
      ++count;
    }
    if (this.slotD != null) {
      ++count;
    }
    if (this.slotF != null) {
      ++count;
    }
    if (this.slotC != null) {
      ++count;
    }
    return count;
  }

  /**
   * @return {@code true} when the attack horse slot holds the supplied index.
   */
  public final boolean hasBindingAt(int slotIndex) {
    return this.slotC != null && this.slotCIndex == slotIndex;
  }

  /**
   * @return {@code true} when any of the A, B and G slots is filled.
   */
  public final boolean hasTargetLink() {
    return this.slotA != null ? true : (this.slotB != null ? true : this.slotG != null);
  }

  /**
   * @return {@code true} when the defence horse slot holds the supplied index.
   */
  public final boolean isOwnedAt(int slotIndex) {
    return this.slotD != null && this.slotDIndex == slotIndex;
  }

  /**
   * Collects the indices of the filled A, B and G slots.
   */
  public final int[] collectLinkIndices() {
    // Order is B, A, G, matching buildNodes and collectIndices.
    IntArrayList list = new IntArrayList(3);
    if (this.slotB != null) {
      list.add(this.slotBIndex);
    }
    if (this.slotA != null) {
      list.add(this.slotAIndex);
    }
    if (this.slotG != null) {
      list.add(this.slotGIndex);
    }
    int[] arr = new int[list.size];
    for (int i = 0; i < list.size; ++i) {
      arr[i] = list.get(i);
    }
    return arr;
  }

  /**
   * @return {@code true} when any equipment slot holds the given index.
   */
  public final boolean hasAnyAt(int slotIndex) {
    // Only the four equipment slots are checked; A, B and G are covered by hasLinkAt.
    return this.slotE != null && this.slotEIndex == slotIndex ? true
        : (this.slotD != null && this.slotDIndex == slotIndex ? true
            : (this.slotF != null && this.slotFIndex == slotIndex ? true
                : this.slotC != null && this.slotCIndex == slotIndex));
  }

  /**
   * @return {@code true} when one of the A, B and G slots holds the given index.
   */
  public final boolean hasLinkAt(int slotIndex) {
    return this.slotA != null && this.slotAIndex == slotIndex ? true
        : (this.slotB != null && this.slotBIndex == slotIndex ? true
            : this.slotG != null && this.slotGIndex == slotIndex);
  }

  public abstract void applyIndices(int[] socketIds);

  public abstract void onIndexChanged(int slotIndex);

  // The skill check under the names its callers use.

  /** hasFlagMatching */
  public final boolean hasSkill(int skillId, boolean includeDisabled) { return hasFlagMatching(skillId, includeDisabled); }
  /** hasFlagMatching */
  public final boolean hasAbility(int skillId, boolean includeDisabled) { return hasFlagMatching(skillId, includeDisabled); }
  /** hasFlagMatching */
  public final boolean hasFlag(int skillId, boolean includeDisabled) { return hasFlagMatching(skillId, includeDisabled); }
  /** hasFlagMatching */
  public final boolean hasState(int skillId, boolean includeDisabled) { return hasFlagMatching(skillId, includeDisabled); }
  /** hasFlagMatching */
  public final boolean canAct(int skillId, boolean includeDisabled) { return hasFlagMatching(skillId, includeDisabled); }
  /** hasFlagMatching */
  public final boolean checkStatus(int skillId, boolean includeDisabled) { return hasFlagMatching(skillId, includeDisabled); }
  /** hasFlagMatching */
  public final boolean hasStatus(int skillId, boolean includeDisabled) { return hasFlagMatching(skillId, includeDisabled); }
  /** hasFlagMatching */
  public final boolean checkSkill(int skillId, boolean includeDisabled) { return hasFlagMatching(skillId, includeDisabled); }
  /** hasTargetLink (SwitchChain: skill 65 asks for two answers) */
  public final boolean isReadyOrDone() { return hasTargetLink(); }
}
