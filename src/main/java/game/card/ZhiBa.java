/*
 * Holds a card id; handCount maps ids 0, 1 and 2 to 2, 3 and 5 and rejects any other id.
 */
package game.card;

public final class ZhiBa {

	public int cardId;

	public ZhiBa(int id) {
		this.cardId = id;
	}

	public final static int handCount(int id) {
		switch(id) {
		case 0:
			return 2;
		case 1:
			return 3;
		case 2:
			return 5;
		default:
			throw new IllegalArgumentException("invalid zhi ba cardID [" + id + "]");
		}
	}

}
