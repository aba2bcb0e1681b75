package app.slots;

/**
 * An ordered set of card indices (a pile): the first element is the top.
 */
public final class IndexSet {

	private int[] elements = new int[160];
	public int size;

	/** Puts the index at the bottom, unless it is already in the set. */
	public final void add(int index) {
		if (this.indexOf(index) >= 0) {
			return;
		}
		this.grow();
		this.elements[this.size++] = index;
	}

	/** Puts the index on top, unless it is already in the set. */
	public final void insert(int index) {
		if (this.indexOf(index) >= 0) {
			return;
		}
		this.grow();
		System.arraycopy(this.elements, 0, this.elements, 1, this.size);
		this.elements[0] = index;
		++this.size;
	}

	/** Takes the index out; nothing happens when it is not in the set. */
	public final void remove(int index) {
		int i = this.indexOf(index);
		if (i >= 0) {
			System.arraycopy(this.elements, i + 1, this.elements, i, this.size - i - 1);
			--this.size;
		}
	}

	/**
	 * Takes the top index out and returns it.
	 *
	 * @throws IndexOutOfBoundsException when the set is empty
	 */
	public final int takeFirst() {
		if (this.size <= 0) {
			throw new IndexOutOfBoundsException("empty pile");
		}
		int v = this.elements[0];
		System.arraycopy(this.elements, 1, this.elements, 0, this.size - 1);
		--this.size;
		return v;
	}

	/** The indices from top to bottom, or null when the set is empty. */
	public final int[] toArray() {
		if (this.size <= 0) {
			return null;
		}
		int[] copy = new int[this.size];
		System.arraycopy(this.elements, 0, copy, 0, this.size);
		return copy;
	}

	public final void clear() {
		this.size = 0;
	}

	private int indexOf(int index) {
		for (int i = 0; i < this.size; ++i) {
			if (this.elements[i] == index) {
				return i;
			}
		}
		return -1;
	}

	private void grow() {
		if (this.size == this.elements.length) {
			int[] bigger = new int[this.elements.length << 1];
			System.arraycopy(this.elements, 0, bigger, 0, this.size);
			this.elements = bigger;
		}
	}
}
