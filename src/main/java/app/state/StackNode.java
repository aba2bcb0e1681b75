/*
 * Singly linked stack entry holding a state code, an optional packet and the node below it.
 */
package app.state;

import app.frame.Packet;

public final class StackNode {

	// 状态
	public int state;
	// 手牌
	public Packet card;

	// 指向下一个元素
	public StackNode next;

	public StackNode(int state, Packet card) {
		this.state = state;
		this.card = card;
	}

}
