package app.slots;

import game.card.AttackCard;
import game.card.AttackHorse;
import game.card.BaseCard;
import game.card.Card;
import game.card.DefenceHorse;
import game.card.General;
import game.card.ShieldCard;
import game.card.SmartExpressCard;
import game.card.StageConfig;
import game.card.Weapon;

import app.game.GameState;
import app.util.IntArrayList;

/**
 * The campaign (game mode 2): its stages, the shop stock bought with gold, the cards bought for
 * the starting hand and the generals taken into the team. Also called RankingData and ShopData.
 */
public final class Ranking {

	/** Shop stock rows {card index, count}: basic cards, tricks, equipment, 质八 cards. */
	public int[][] baseCards;
	public int[][] smartExpressCards;
	public int[][] equipCards;
	public int[][] zhiBaCards;
	/** Cards bought for the starting hand (at most six). */
	public final IntArrayList handCards = new IntArrayList(6);
	/** Generals taken into the team. */
	public final IntArrayList relations = new IntArrayList(8);
	/** The campaign stages, by task id. */
	public StageConfig[] stages;
	/** Stage chosen for the next match. */
	public StageConfig selectedStage;

	public Ranking() {
		this.reset();
	}

	/** Back to a new campaign: full shop, all stages, no hand cards and no team. */
	public final void reset() {
		this.baseCards = stock(0, 0);
		this.smartExpressCards = stock(5, 5);
		this.equipCards = stock(1, 4);
		this.zhiBaCards = new int[][] { { 0, 1 }, { 1, 1 }, { 2, 1 } };
		this.handCards.clear();
		this.relations.clear();
		this.stages = new StageConfig[70];
		for (int i = 0; i < this.stages.length; ++i) {
			this.stages[i] = StageConfig.byId(i);
		}
		this.selectedStage = null;
	}

	/** Whether the general is in the team. */
	public final boolean contains(General general) {
		return this.relations.indexOf(general.generalId) >= 0;
	}

	/**
	 * Gold price of a shop card: the worth of the card in the card tables of its class (the
	 * same tables the computer players value cards by). Category 3 (质八) is priced by
	 * ZhiBa.handCount instead.
	 */
	public final int priceOf(int id, int category) {
		if (category == 3) {
			return game.card.ZhiBa.handCount(id);
		}
		Card card = GameState.cards[id];
		switch (card.tier) {
		case 0:
			if (card instanceof AttackCard) {
				return AttackCard.levels[((AttackCard) card).attackType];
			}
			return BaseCard.PRICES[((BaseCard) card).type];
		case 1:
			return Weapon.VALUES[((Weapon) card).typeId];
		case 2:
			return ShieldCard.costs[((ShieldCard) card).shieldType];
		case 3:
			return DefenceHorse.BONUSES[((DefenceHorse) card).type];
		case 4:
			return AttackHorse.THRESHOLDS[((AttackHorse) card).type];
		default:
			return SmartExpressCard.weights[((SmartExpressCard) card).type];
		}
	}

	/** One row per card name of the tiers, with as many copies as the deck holds. */
	private static int[][] stock(int fromTier, int toTier) {
		Card[] cards = GameState.cards;
		IntArrayList ids = new IntArrayList();
		IntArrayList counts = new IntArrayList();
		for (int i = 0; i < cards.length; ++i) {
			Card card = cards[i];
			if (card.tier < fromTier || card.tier > toTier) {
				continue;
			}
			int row = -1;
			for (int j = 0; j < ids.size; ++j) {
				if (cards[ids.get(j)].name.equals(card.name)) {
					row = j;
					break;
				}
			}
			if (row < 0) {
				ids.add(i);
				counts.add(1);
			} else {
				counts.set(counts.get(row) + 1, row);
			}
		}
		int[][] rows = new int[ids.size][];
		for (int i = 0; i < rows.length; ++i) {
			rows[i] = new int[] { ids.get(i), counts.get(i) };
		}
		return rows;
	}
}
