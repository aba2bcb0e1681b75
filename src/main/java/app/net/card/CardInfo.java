/*
 * Holds one member's record and converts it to and from a flat byte layout: serialize writes eight
 * ints, a lock flag byte, eight more ints, the key byte, three flag bytes, then a UTF-8 name and
 * address, each after a 4-byte length, and load reads the same fields back in the same order. load
 * does not report how many bytes it consumed, so a caller such as CardList stores each record's
 * length beside it. energy, slot, stage and the fields from priority to lifetime are not in the
 * layout and keep whatever value the object already holds.
 */
package app.net.card;

import app.util.GameUtils;

import java.io.UnsupportedEncodingException;

public final class CardInfo {

	/**
	 * Set by serialize to the same array it returns.
	 */
	private byte[] buffer;

	/** A person (false: a computer member of the room). */
	public boolean active;
	public String address;
	/** Lucky signs held (luckNums). */
	public int index;
	/** Lucky signs still to be had today (todayTotalLuckNums). */
	public int capacity;

	/** Points balance of the points store. */
	public int mana;
	/** Rebirths (lifeNums). */
	public int gold;

	/** Profile (playerInfoTable): level, score, wins, losses, deaths, kills, best win and lose
	 * streaks, whether the last match was won and the current streak. */
	public int count = 1;
	/** Points to award (positive) or spend (negative) at the next save. */
	public int energy;
	/**
	 * Written and read as the second int of the record; it is a stored value, not a read position.
	 */
	public int offset = 0;
	public int damage = 0;
	public int turn = 0;
	public int heal = 0;
	public int shield = 0;
	public int block = 0;
	public int cardId;
	public boolean locked;
	public int duration;
	public int target = -1;
	public int source = -1;

	/** The 质八 general (zhiBaGeneralID) and its level, experience and stats below. */
	public int slot;

	public int stage;
	public int priority;
	public float scaleX;
	public float scaleY;
	public float rotation;
	public float opacity;
	public float offsetX;
	public float offsetY;
	public float velocityX;
	public float velocityY;
	public float weight;
	public int group;
	/** Loadout, as GameState.cards indices (-1 none): weapon, shield, defence horse, attack horse. */
	public int tag;
	public int sortOrder;
	public int owner;
	public int cardType;
	public int flags;
	public int lifetime;

	public String name;
	public int parent = -1;
	/** Room key of the member, its readiness and whether it owns the room. */
	public byte key = -1;
	public boolean visible = false;
	public boolean enabled = false;

	/**
	 * @param active boolean
	 */
	public CardInfo(boolean active) {
		// Only active comes from the argument, and load overwrites it from the record's last flag
		// byte.
		this.active = active;
		// name gets no default and stays null until load or a caller sets it; serialize needs both
		// strings non-null, since getBytes on null throws.
		address = "addr";
		index = 0;
		capacity = 50;
		mana = 0;
		gold = 0;
		energy = 0;
		slot = -1;
		stage = 1;

		priority = 0;
		scaleX = 0.0F;
		scaleY = 0.0F;
		rotation = 0.0F;
		opacity = 0.0F;
		offsetX = 0.0F;
		offsetY = 0.0F;
		velocityX = 0.0F;
		velocityY = 0.0F;
		weight = 0.0F;
		group = 0;
		tag = -1;
		sortOrder = -1;
		owner = -1;

		cardType = -1;
		flags = 0;
		lifetime = -1;
	}

	/**
	 * Reads the record that starts at pos; the fixed fields take 69 bytes, so the name length
	 * prefix sits at pos+69 and the name bytes start at pos+73.
	 */
	public final void load(byte[] buffer, int pos) throws UnsupportedEncodingException {
		this.count = GameUtils.bytesToInt(buffer, pos, 4);
		pos += 4;
		this.offset = GameUtils.bytesToInt(buffer, pos, 4);
		pos += 4;
		this.damage = GameUtils.bytesToInt(buffer, pos, 4);
		pos += 4;
		this.turn = GameUtils.bytesToInt(buffer, pos, 4);
		pos += 4;
		this.heal = GameUtils.bytesToInt(buffer, pos, 4);
		pos += 4;
		this.shield = GameUtils.bytesToInt(buffer, pos, 4);
		pos += 4;
		this.block = GameUtils.bytesToInt(buffer, pos, 4);
		pos += 4;
		this.cardId = GameUtils.bytesToInt(buffer, pos, 4);
		pos += 4;

		// Only a byte equal to 1 reads as true; serialize writes 1 or 0, and any other value loads
		// as false.
		if (buffer[pos++] == 1) {
			this.locked = true;
		} else {
			this.locked = false;
		}

		this.duration = GameUtils.bytesToInt(buffer, pos, 4);
		pos += 4;
		this.target = GameUtils.bytesToInt(buffer, pos, 4);
		pos += 4;
		this.source = GameUtils.bytesToInt(buffer, pos, 4);
		pos += 4;
		this.index = GameUtils.bytesToInt(buffer, pos, 4);
		pos += 4;
		this.capacity = GameUtils.bytesToInt(buffer, pos, 4);
		pos += 4;
		this.mana = GameUtils.bytesToInt(buffer, pos, 4);
		pos += 4;
		this.gold = GameUtils.bytesToInt(buffer, pos, 4);
		pos += 4;
		this.parent = GameUtils.bytesToInt(buffer, pos, 4);
		pos += 4;

		this.key = buffer[pos++];
		if (buffer[pos++] == 1) {
			this.visible = true;
		} else {
			this.visible = false;
		}

		if (buffer[pos++] == 1) {
			this.enabled = true;
		} else {
			this.enabled = false;
		}

		if (buffer[pos++] == 1) {
			this.active = true;
		} else {
			this.active = false;
		}

		// Rejects a negative name length or one running past the end of buffer, so the name is
		// only decoded from bytes inside the array.
		int length = GameUtils.bytesToInt(buffer, pos, 4);
		pos += 4;
		if (length < 0 || length > buffer.length - pos) {
			throw new IllegalArgumentException("invalid name length [" + length + "]");
		}
		this.name = new String(buffer, pos, length, "UTF-8");

		// pos += length moves pos past the name onto the address length prefix; pos is not
		// advanced over that 4-byte prefix, hence the -4 in the check and pos + 4 as the address
		// start.
		length = GameUtils.bytesToInt(buffer, pos += length, 4);
		if (length < 0 || length > buffer.length - pos - 4) {
			throw new IllegalArgumentException("invalid address length [" + length + "]");
		}
		this.address = new String(buffer, pos + 4, length, "UTF-8");
	}

	/**
	 * Builds a new array on each call, in the order load expects; e.g. name "ab" and address
	 * "addr" add 4+2 and 4+4 bytes after the fixed fields.
	 */
	public final byte[] serialize() throws UnsupportedEncodingException {
		byte[] bname = name.getBytes("UTF-8");
		byte[] baddr = address.getBytes("UTF-8");
		byte[] data = new byte[4 + 4 + 4 + 4 + 4 + 4 + 4 + 4 + 1 + 4 + 4 + 4 + 4 + 4 + 4 + 4 + 1 + 1 +
				4 + 1 + 1 + 1 + 1 + 4 + bname.length + 4 + baddr.length];
		this.buffer = data;
		int pos = 0;

		GameUtils.intToBytes(this.count, data, pos, 4);
		pos += 4;
		GameUtils.intToBytes(this.offset, data, pos, 4);
		pos += 4;
		GameUtils.intToBytes(this.damage, data, pos, 4);
		pos += 4;
		GameUtils.intToBytes(this.turn, data, pos, 4);
		pos += 4;
		GameUtils.intToBytes(this.heal, data, pos, 4);
		pos += 4;
		GameUtils.intToBytes(this.shield, data, pos, 4);
		pos += 4;
		GameUtils.intToBytes(this.block, data, pos, 4);
		pos += 4;
		GameUtils.intToBytes(this.cardId, data, pos, 4);
		pos += 4;

		if (this.locked) {
			data[pos++] = 1;
		} else {
			data[pos++] = 0;
		}

		GameUtils.intToBytes(this.duration, data, pos, 4);
		pos += 4;
		GameUtils.intToBytes(this.target, data, pos, 4);
		pos += 4;
		GameUtils.intToBytes(this.source, data, pos, 4);
		pos += 4;
		GameUtils.intToBytes(this.index, data, pos, 4);
		pos += 4;
		GameUtils.intToBytes(this.capacity, data, pos, 4);
		pos += 4;
		GameUtils.intToBytes(this.mana, data, pos, 4);
		pos += 4;
		GameUtils.intToBytes(this.gold, data, pos, 4);
		pos += 4;
		GameUtils.intToBytes(this.parent, data, pos, 4);
		pos += 4;
		data[pos++] = key;

		if (visible) {
			data[pos++] = 1;
		} else {
			data[pos++] = 0;
		}
		if (enabled) {
			data[pos++] = 1;
		} else {
			data[pos++] = 0;
		}
		if (active) {
			data[pos++] = 1;
		} else {
			data[pos++] = 0;
		}

		// Lengths are UTF-8 byte counts, not character counts, so a two-character Chinese name
		// takes 6 bytes.
		GameUtils.intToBytes(bname.length, data, pos, 4);
		pos += 4;
		System.arraycopy(bname, 0, data, pos, bname.length); // name

		pos += bname.length;
		GameUtils.intToBytes(baddr.length, data, pos, 4);
		pos += 4;
		System.arraycopy(baddr, 0, data, pos, baddr.length); // address

		return data;
	}

}
