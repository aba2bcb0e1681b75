package app.slots;

import game.card.CardInfo;
import game.card.TacticCard;
import app.frame.Packet;

public final class BattleUnitState {
  /** The play phase of this turn takes place (cleared by a successful 乐不思蜀). */
  public boolean isActive;
  /** 杀 played this turn. */
  public int name;
  /** 青囊 used this turn. */
  public int lifeCounter;
  /** The draw phase of this turn takes place (cleared by a successful 兵粮寸断). */
  public boolean isPaused;
  /** 仁德: cards given this turn. */
  public int frame;
  /** 拼点 made this turn (天义, 驱虎). */
  public int phase;
  /** 反间 used this turn. */
  public int energy;
  /** 结姻 used this turn. */
  public int mana;
  /** 制衡 used this turn. */
  public int rage;
  /** 黄天: cards given to the lord this turn. */
  public int shield;
  /** 闪 (or 杀 in a duel) already played against the current request, for 无双. */
  public int attempts;
  public BattleUnit[] targets;
  public CardInfo[] effectRecords;
  /** 手气卡 redraws used at the opening. */
  public int depth;
  /** 离间 used this turn. */
  public int lastFrame;
  /** 裸衣 chosen this turn. */
  public boolean hasChanged;
  /** The seat has answered the current request (cleared before each request). */
  public boolean pending;
  /** 酒 drunk: the next 杀 of the turn is a 酒杀. */
  public boolean armed;
  public boolean wasHit;
  /** Tactic card uses of the match (isBelowLimit); evadeBonus also is the 狂暴 effect. */
  public int attackBonus;
  public int defenseBonus;
  public int evadeBonus;
  public int accuracyBonus;
  public int healthBonus;
  public int luckBonus;
  /** 流马: hand limit bonus. */
  public int speedBonus;
  public int critBonus;
  public int magicBonus;
  public int resistBonus;
  /** 神吕布 is in its second form (神戟, 神威, 修罗 count). */
  public boolean hasCharge;
  public boolean isDirty;
  /** The awakening (觉醒) happened: 拖刀 can be used. */
  public boolean isLocked;
  /** 禁术: turn ends since it was used. */
  public int powerBonus;
  /** 八卦阵 judgements made for the current request. */
  public int drawCount;
  /** 天义 won this turn. */
  public boolean isBurning;
  /** 乱武 used (once a match). */
  public boolean isPoisoned;
  /** 涅槃 used (once a match). */
  public boolean isFrozen;
  /** Chosen at someone's turn end (skill 44): red 杀 ignore armour until this seat's turn end. */
  public boolean isBlinded;
  /** Chosen at someone's turn end (skill 44): black 杀 ignore distance until this seat's turn end. */
  public boolean isConfused;
  /** A 杀 was played this turn (克己). */
  public boolean isRooted;
  /** 激将 (or 护驾) was asked and nobody answered: not asked again for this request. */
  public boolean locked;
  /** The seat may play 闪 (破绽: false from its dodged 杀 to its next turn). */
  public boolean needsRefresh;
  /** The 酒 of the turn was used up by a 杀. */
  public boolean spent;
  /** 驱虎 used. */
  public int pendingCount;
  public int origin;
  /** The general card is turned over (翻面): the next turn is skipped. */
  public boolean marked;
  /** Mode 3: the seat had its turn in the current round. */
  public boolean skipped;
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
    // Always cleared regardless of flags; attempts, depth, pending, armed, marked, skipped,
    // pendingCount, origin and effectSpec are never touched here.
    name = 0;
    spent = false;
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
    locked = false;
    isRooted = false;
    isBurning = false;
    drawCount = 0;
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
