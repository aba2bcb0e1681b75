package app.slots;

import game.card.CardInfo;
import game.card.TacticCard;
import app.frame.Packet;

public final class BattleUnitState {
  public boolean isActive;
  public int stepIndex;
  public int lifeCounter;
  public boolean isPaused;
  public int frame;
  public int phase;
  public int energy;
  public int mana;
  public int rage;
  public int shield;
  public int cursor;
  public BattleUnit[] targets;
  public CardInfo[] effectRecords;
  public int depth;
  public int lastFrame;
  public boolean hasChanged;
  public boolean isCharged;
  public boolean isBlocked;
  public boolean wasHit;
  public int attackBonus;
  public int defenseBonus;
  public int evadeBonus;
  public int accuracyBonus;
  public int healthBonus;
  public int luckBonus;
  public int speedBonus;
  public int critBonus;
  public int magicBonus;
  public int resistBonus;
  public boolean hasCharge;
  public boolean isDirty;
  public boolean isLocked;
  public int powerBonus;
  public int tickDelay;
  public boolean isBurning;
  public boolean isPoisoned;
  public boolean isFrozen;
  public boolean isBlinded;
  public boolean isConfused;
  public boolean isRooted;
  public boolean isSilenced;
  public boolean needsRefresh;
  public boolean isReady;
  public int pendingCount;
  public int origin;
  public boolean isStunned;
  public Packet effectSpec;

  /**
   * Resets the per-turn state. The flags choose which further groups of
   * fields are cleared as well.
   *
   * @param clearPower also clear every bonus counter and the remaining status
   *     flags; implies the other two flags
   * @param clearEffects set {@link #needsRefresh}
   * @param resetPower clear the confused and blinded flags
   */
  public final void resetState(boolean clearPower, boolean clearEffects, boolean resetPower) {
    // Always cleared regardless of flags; cursor, depth, isCharged, isBlocked, isStunned,
    // pendingCount, origin and effectSpec are never touched here.
    stepIndex = 0;
    isReady = false;
    isPaused = true;
    isActive = true;
    phase = 0;
    frame = 0;
    lastFrame = 0;
    hasChanged = false;
    lifeCounter = 0;
    energy = 0;
    mana = 0;
    rage = 0;
    shield = 0;
    targets = null;
    effectRecords = null;
    isSilenced = false;
    isRooted = false;
    isBurning = false;
    tickDelay = 0;
    if (clearPower || clearEffects) {
      // needsRefresh is only ever set here, never cleared.
      needsRefresh = true;
    }
    if (clearPower || resetPower) {
      isConfused = false;
      isBlinded = false;
    }
    // Example: resetState(false, true, false) sets needsRefresh but leaves the bonuses and the
    // frozen, poisoned and charge flags as they were.
    if (clearPower) {
      attackBonus = 0;
      speedBonus = 0;
      defenseBonus = 0;
      evadeBonus = 0;
      accuracyBonus = 0;
      healthBonus = 0;
      luckBonus = 0;
      critBonus = 0;
      magicBonus = 0;
      resistBonus = 0;
      powerBonus = 0;
      isFrozen = false;
      isPoisoned = false;
      wasHit = false;
      hasCharge = false;
      isLocked = false;
      isDirty = false;
    }
  }

  /**
   * Compares the counter that belongs to the card's kind with the card's
   * limit.
   *
   * @param card tactical card to evaluate
   * @return {@code true} when the counter is below the limit, or when the
   *     card's kind has no counter
   */
  public final boolean isBelowLimit(final TacticCard card) {
    boolean eligible = true;
    // Card ids pair up six apart: 0 and 6 check healthBonus, 1 and 7 attackBonus, and so on to 5
    // and 11; 12 and 13 share critBonus.
    switch (card.cardId) {
      case 0:
      case 6:
        // Example: with usesPerTurn 2, a healthBonus of 2 makes card 0 or 6 ineligible.
        eligible = this.healthBonus < card.usesPerTurn;
        break;
      case 1:
      case 7:
        eligible = this.attackBonus < card.usesPerTurn;
        break;
      case 2:
      case 8:
        eligible = this.defenseBonus < card.usesPerTurn;
        break;
      case 3:
      case 9:
        eligible = this.luckBonus < card.usesPerTurn;
        break;
      case 4:
      case 10:
        eligible = this.evadeBonus < card.usesPerTurn;
        break;
      case 5:
      case 11:
        eligible = this.accuracyBonus < card.usesPerTurn;
        break;
      case 12:
      case 13:
        eligible = this.critBonus < card.usesPerTurn;
        break;
      case 14:
        eligible = this.magicBonus < card.usesPerTurn;
        break;
      case 15:
        eligible = this.resistBonus < card.usesPerTurn;
        break;
      // Any other id, negatives included, has no counter and always passes; speedBonus and
      // powerBonus are never checked.
      default:
        eligible = true;
    }
    return eligible;
  }
}
