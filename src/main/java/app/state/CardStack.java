package app.state;

import app.frame.Packet;

/**
 * Singly linked LIFO with no locking of its own. StateStack guards it and also edits top and size
 * directly, so the two must stay consistent.
 */
public final class CardStack {

	// 栈顶节点
	StackNode top;
	// 栈的数据量
	int size = 0;

	public final StackNode peek() {
		if (top != null) {
			return top;
		}
		else {
			return null;
		}
	}

	/**
	 * 压入一个元素
	 * @param state int
	 * @param card Packet
	 */
	public final void push(int state, Packet card) {
		StackNode t = new StackNode(state, card);
		t.next = top;
		top = t;
		++size;
	}

	/**
	 * 移除最顶端的元素
	 * @return StackNode
	 */
	public final StackNode pop() {
		StackNode item = null;
		if (top != null) {
			item = top;
			top = top.next;
			--size;
		}
		return item;
	}

}
