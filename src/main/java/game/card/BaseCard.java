/*
 * Creates one of four basic cards: the type code fixes the name and rule text, while suit, rank,
 * tier and cost are handed unchanged to the Card constructor. copy feeds the stored values back
 * into this constructor, so the clone gets the same name and text but starts unlocked with no
 * cached titles.
 */
package game.card;

public class BaseCard extends Card {

	public static final int[] PRICES = { 20, 80, 300, 30 };

	public final int type;

	/**
	 * 创建一张基本牌。
	 * 
	 * @param suit
	 *            花色。
	 * @param rank
	 *            点数。
	 * @param tier
	 *            阶层。
	 * @param type
	 *            类型。
	 * @param bargainCost
	 *            代价。
	 */
	public BaseCard(int suit, int rank, int tier, int type, int bargainCost) {
		super(suit, rank, tier, bargainCost);
		this.type = type;
		// Valid types are 0 to 3, and each case sets both name and description; an unknown type
		// throws IllegalArgumentException, so no BaseCard exists without them.
		switch (type) {
		case 0:
			this.name = "\u6740";
			this.description = "\u51fa\u724c\u65f6\u673a\uff1a\u51fa\u724c\u9636\u6bb5\u3002\u4f7f\u7528\u76ee\u6807\uff1a\u9664\u4f60\u5916\uff0c\u4f60\u653b\u51fb\u8303\u56f4\u5185\u7684\u4e00\u540d\u89d2\u8272\u3002\u4f5c\u7528\u6548\u679c\uff1a\u3010\u6740\u3011\u5bf9\u76ee\u6807\u89d2\u8272\u9020\u62101\u70b9\u4f24\u5bb3\u3002";
			break;
		case 1:
			this.name = "\u95ea";
			this.description = "\u51fa\u724c\u65f6\u673a\uff1a\u4ee5\u4f60\u4e3a\u76ee\u6807\u7684\u3010\u6740\u3011\u5f00\u59cb\u7ed3\u7b97\u65f6\u3002\u4f7f\u7528\u76ee\u6807\uff1a\u4ee5\u4f60\u4e3a\u76ee\u6807\u7684\u3010\u6740\u3011\u3002\u4f5c\u7528\u6548\u679c\uff1a\u62b5\u6d88\u76ee\u6807\u3010\u6740\u3011\u7684\u6548\u679c\u3002";
			break;
		case 2:
			this.name = "\u6843";
			this.description = "\u51fa\u724c\u65f6\u673a\uff1a1\u3001\u51fa\u724c\u9636\u6bb5\u30022\u3001\u6709\u89d2\u8272\u5904\u4e8e\u6fd2\u6b7b\u72b6\u6001\u65f6\u3002\u4f7f\u7528\u76ee\u6807\uff1a1\u3001\u4f60\u30022\u3001\u5904\u4e8e\u6fd2\u6b7b\u72b6\u6001\u7684\u4e00\u540d\u89d2\u8272\u3002\u4f5c\u7528\u6548\u679c\uff1a\u76ee\u6807\u89d2\u8272\u56de\u590d1\u70b9\u4f53\u529b\u3002";
			break;
		case 3:
			this.name = "\u9152";
			this.description = "\u51fa\u724c\u9636\u6bb5\uff0c\u5bf9\u81ea\u5df1\u4f7f\u7528\uff0c\u4ee4\u81ea\u5df1\u7684\u4e0b\u4e00\u5f20\u4f7f\u7528\u7684\u3010\u6740\u3011\u9020\u6210\u7684\u4f24\u5bb3\uff0b1\uff08\u6bcf\u56de\u5408\u9650\u4f7f\u75281\u6b21\uff09\uff1b\u4efb\u4f55\u65f6\u5019\uff0c\u5f53\u81ea\u5df1\u8fdb\u5165\u6fd2\u6b7b\u9636\u6bb5\u65f6\uff0c\u5bf9\u81ea\u5df1\u4f7f\u7528\uff0c\u7acb\u5373\u56de\u590d1\u70b9\u4f53\u529b\u503c\u3002";
			break;
		default:
			throw new IllegalArgumentException("the BaseCard id is invalid!");
		}
	}

	/**
	 * Reads the current suit, rank, tier and cost, so fields changed after creation are copied in
	 * their changed form.
	 */
	@Override
	public Card copy() {
		return new BaseCard(suit, rank, tier, type, cost);
	}
	
}
