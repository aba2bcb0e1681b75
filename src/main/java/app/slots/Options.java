package app.slots;

import game.card.JixianCard;

/**
 * The extreme rules (极限卡) in force in the current match, one switch per card id 0 to 7.
 */
public final class Options {

	/** 0 黑暗: other players' hand counts are hidden. */
	public boolean hideBadge;
	/** 1 死斗: the loser of a duel is dying at once. */
	public boolean deathDuel;
	/** 2 背水: a seat on its last health point makes the target of its hit dying at once. */
	public boolean strict;
	/** 3 绝境: no 桃 in the play phase. */
	public boolean desperate;
	/** 4 破绽: a seat whose 杀 was dodged can't play 闪 until its next turn. */
	public boolean dodgeResetRule;
	/** 5 天择: at the start of each turn, lose two health points or heal fully, 50% each. */
	public boolean randomEvents;
	/** 6 八门: every seat starts the match chained. */
	public boolean chained;
	/** 7 顺劈: a 杀 that hits may be followed by another 杀. */
	public boolean followUpRule;
	/** Whether the last add switched a rule on. */
	public boolean changed;
	/** Icon of the last card added, -1 for none. */
	public int iconIndex = -1;

	/** Switches on the rule of the card. */
	public final void add(JixianCard card) {
		boolean before;
		switch (card.cardId) {
		case 0:
			before = this.hideBadge;
			this.hideBadge = true;
			break;
		case 1:
			before = this.deathDuel;
			this.deathDuel = true;
			break;
		case 2:
			before = this.strict;
			this.strict = true;
			break;
		case 3:
			before = this.desperate;
			this.desperate = true;
			break;
		case 4:
			before = this.dodgeResetRule;
			this.dodgeResetRule = true;
			break;
		case 5:
			before = this.randomEvents;
			this.randomEvents = true;
			break;
		case 6:
			before = this.chained;
			this.chained = true;
			break;
		default:
			before = this.followUpRule;
			this.followUpRule = true;
			break;
		}
		this.changed = !before;
		this.iconIndex = card.cardId;
	}

	/** All rules off, for a new match. */
	public final void reset() {
		this.hideBadge = false;
		this.deathDuel = false;
		this.strict = false;
		this.desperate = false;
		this.dodgeResetRule = false;
		this.randomEvents = false;
		this.chained = false;
		this.followUpRule = false;
		this.changed = false;
		this.iconIndex = -1;
	}
}
