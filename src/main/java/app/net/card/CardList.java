/*
 * Keeps a Vector of CardInfo and packs it as a 4-byte count followed by each card's 4-byte length
 * and serialize bytes; load reads that shape and appends, so earlier entries stay.
 */
package app.net.card;

import app.util.GameUtils;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * 卡牌信息列表
 */
public final class CardList {

	private byte[] buffer;

	public java.util.Vector cards;

	public CardList() {
		cards = new Vector();
	}

	/**
	 * Returns the first card whose byte key equals key, or null; an argument outside -128..127
	 * never matches.
	 */
	public final CardInfo findByKey(int key) {
		int len = cards.size();
		CardInfo item, result = null;
		for(int i = 0; i < len; ++i) {
			item = (CardInfo)cards.elementAt(i);
			if (item.key == key) {
				result = item;
				break;
			}
		}
		return result;
	}

	public final void add(CardInfo value) {
		cards.addElement(value);
	}

	/**
	 * 序列化
	 * @throws UnsupportedEncodingException
	 * @return byte[]
	 */
	public final byte[] serialize() throws UnsupportedEncodingException {
		int len = this.cards.size();
		byte[][] data = new byte[len][];

		int totalSize = 0;
		CardInfo item;
		byte[] bytes;
		for(int i = 0; i < len; ++i) {
			item = this.get(i);
			bytes = item.serialize();
			totalSize += bytes.length;
			data[i] = bytes;
		}

		// E.g. two cards of 80 and 90 bytes give 4 + 8 + 170 = 182 bytes.
		this.buffer = new byte[4 /* len */ +
							   (len << 2) /* 每个数组的长度4个字节 */ + totalSize /* 数组总长度 */ ];

		int pos = 0;
		GameUtils.intToBytes(len, this.buffer, pos, 4);
		pos += 4;

		for(int i = 0; i < len; ++i) {
			bytes = data[i];
			GameUtils.intToBytes(bytes.length, this.buffer, pos, 4);
			pos += 4;
			System.arraycopy(bytes, 0, this.buffer, pos, bytes.length);
			pos += bytes.length;
		}

		return this.buffer;
	}


	/**
	 * 反序列化
	 * @param buffer byte[]
	 * @param pos int
	 * @throws UnsupportedEncodingException
	 */
	public final void load(byte[] buffer, int pos) throws UnsupportedEncodingException {
		int len = GameUtils.bytesToInt(buffer, pos, 4);
		pos += 4;
		// Every entry needs at least its 4-byte length, so a count above a quarter of the
		// remaining bytes cannot fit.
		if (len < 0 || len > (buffer.length - pos) >> 2) {
			throw new IllegalArgumentException("invalid card count [" + len + "]");
		}

		CardInfo item;
		for(int i = 0; i < len; ++i) {
			item = new CardInfo(true);
			int size = GameUtils.bytesToInt(buffer, pos, 4);
			pos += 4;
			if (size < 0 || size > buffer.length - pos) {
				throw new IllegalArgumentException("invalid card size [" + size + "]");
			}
			item.load(buffer, pos);
			// Advances by the stored size rather than by what CardInfo.load read, keeping the next
			// entry aligned.
			pos += size;
			this.add(item);
		}
	}

	public final CardInfo get(int index) {
		return (CardInfo)cards.elementAt(index);
	}

}
