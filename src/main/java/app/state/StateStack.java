/*
 * Wraps a CardStack of state codes, each optionally paired with a packet, and guards each
 * operation by locking on this object; the CardStack fields are touched here only inside those
 * locks. Pushes add a node on top, peeks read the top without removing it, topCard removes one
 * node, and popToState removes every node down to and including the nearest one with a given
 * state. The alias methods at the end forward to these operations without adding behavior, so some
 * names that sound like removals, such as take and next, only peek.
 */
package app.state;

import app.frame.Packet;

/**
 * 以栈的方式管理游戏状态及卡牌
 */
public final class StateStack {

	private final CardStack stack;

	public StateStack() {
		stack = new CardStack();
	}

	/**
	 * 弹出位于顶端的元素
	 * @return Packet
	 */
	public final Packet topCard() {
		// On an empty stack pop returns null, and reading .card then throws NullPointerException.
		synchronized(this) {
			return stack.pop().card;
		}
	}

	/**
	 * 将一个状态类型压入队列栈
	 * @param state int
	 */
	public final void pushState(int state) {
		synchronized(this) {
			stack.push(state, null);
		}
	}

	/**
	 * 将一个状态类型及卡牌压入队列栈
	 * @param state int
	 * @param card Packet
	 */
	public final void pushStateCard(int state, Packet card) {
		synchronized(this) {
			stack.push(state, card);
		}
	}

	/**
	 * 返回队列栈中最顶端的状态类型
	 * @return int
	 */
	public final int peekState() {
		synchronized(this) {
			StackNode t = stack.peek();
			// Returns 0 for an empty stack, so an empty stack and a top state of 0 look the same.
			return (t != null ? t.state : 0);
		}
	}

	/**
	 * 重置状态栈到指定类型，并返回卡牌
	 *
	 * @param state int
	 * @return Packet
	 */
	public final Packet popToState(int state) {
		Packet card = null;
		StackNode item = null;
		synchronized(this) {
			if (stack.top == null) {
				throw new IllegalArgumentException("the stack is empty");
			}
			item = stack.peek();
			// A matching top is removed with a plain pop, which also keeps size in step.
			if (item.state == state) {
				item = stack.pop();
			}
			else {
				// Searches first without changing anything, so a missing state throws and leaves
				// the stack as it was.
				while (item != null) {
					if (item.state == state) {
						break;
					}
					item = item.next;
				}
				if (item == null) {
					throw new IllegalArgumentException("curState [" +
													   stack.peek().state + "] != state [" +
													   state + "]");
				}
				// The second walk counts every removed node, the match included; e.g. states 5, 3,
				// 7 from the top with state 3 drop two nodes, size goes from 3 to 1 and 7 becomes
				// the top.
				item = stack.peek();
				while (item != null) {
					--stack.size;
					if (item.state == state) {
						break;
					}
					item = item.next;
				}
				stack.top = item.next;
			}
			card = item.card;
		}
		return card;
	}

	/**
	 * 返回栈顶以下某一层的状态，越界时返回0
	 *
	 * @param index int
	 * @return int
	 */
	public final int stateAt(int index) {
		synchronized(this) {
			StackNode t = stack.peek();
			if (t != null) {
				// 至少向下走一层
				int i = 0;
				// index 0 and 1 both reach the node just below the top; e.g. for 5, 3, 7 from the
				// top, stateAt(1) is 3, stateAt(2) is 7 and stateAt(3) is 0.
				do {
					if (t.next == null) {
						return 0;
					}
					t = t.next;
				} while (++i < index);
				return t.state;
			}
			else {
				return 0;
			}
		}
	}

	/**
	 * 返回最顶端的卡牌，若不用卡牌记录机制，则返回null值
	 * @return Packet
	 */
	public final Packet peekCard() {
		Packet card = null;
		synchronized(this) {
			StackNode t = stack.peek();
			if (t != null) {
				card = t.card;
			}
		}
		return card;
	}

	/**
	 * 返回栈顶以下某一层的卡牌，越界或不用卡牌记录机制时返回null值
	 *
	 * @param index int
	 * @return Packet
	 */
	public final Packet cardAt(int index) {
		Packet card = null;
		synchronized(this) {
			StackNode t = stack.peek();
			if (t != null) {
				// 至少向下走一层
				int i = 0;
				// Walks like stateAt, returning null instead of 0 when it runs off the end.
				do {
					if (t.next == null) {
						return null;
					}
					t = t.next;
				} while (++i < index);
				card = t.card;
			}
		}
		return card;
	}

	public final void clear() {
		synchronized(this) {
			// Drops every node at once by unlinking the top.
			stack.top = null;
			stack.size = 0;
		}
	}

	public final void setState(int state) {
		synchronized(this) {
			StackNode t = stack.peek();
			if (t != null) {
				// Changes only the top node's state in place and keeps its packet; an empty stack
				// is left unchanged.
				t.state = state;
			}
		}
	}

	// The same operations under the names the callers use (the host, the players and the
	// computer players each name the stack's operations in their own words).

	/** pushStateCard */
	public final void push(int state, Packet card) { pushStateCard(state, card); }
	/** pushStateCard */
	public final void put(int state, Packet card) { pushStateCard(state, card); }
	/** pushState */
	public final void push(int state) { pushState(state); }

	/** peekCard */
	public final Packet peek() { return peekCard(); }
	/** peekCard */
	public final Packet current() { return peekCard(); }
	/** peekCard */
	public final Packet peekArg() { return peekCard(); }
	/** peekCard */
	public final Packet take() { return peekCard(); }
	/** peekCard */
	public final Packet head() { return peekCard(); }
	/** peekCard */
	public final Packet data() { return peekCard(); }
	/** peekCard */
	public final Packet next() { return peekCard(); }
	/** peekCard */
	public final Packet currentEvent() { return peekCard(); }
	/** peekCard */
	public final Packet top() { return peekCard(); }

	/** topCard */
	public final Packet pop() { return topCard(); }
	/** topCard */
	public final Packet poll() { return topCard(); }
	/** topCard */
	public final Packet removeTop() { return topCard(); }

	/** popToState */
	public final Packet pop(int state) { return popToState(state); }
	/** popToState */
	public final Packet remove(int state) { return popToState(state); }
	/** popToState */
	public final Packet expect(int state) { return popToState(state); }
	/** popToState */
	public final Packet seek(int state) { return popToState(state); }
	/** popToState */
	public final Packet emit(int state) { return popToState(state); }
	/** popToState */
	public final Packet popState(int state) { return popToState(state); }

	/** peekState */
	public final int state() { return peekState(); }
	/** peekState */
	public final int topType() { return peekState(); }
	/** peekState */
	public final int peekType() { return peekState(); }
	/** peekState */
	public final int nextOpcode() { return peekState(); }
	/** peekState */
	public final int currentType() { return peekState(); }
	/** peekState */
	public final int nextOp() { return peekState(); }

	/** cardAt */
	public final Packet packetAt(int index) { return cardAt(index); }
	/** cardAt */
	public final Packet messageAt(int index) { return cardAt(index); }

	/** stateAt */
	public final int codeAt(int index) { return stateAt(index); }
	/** stateAt */
	public final int typeAt(int index) { return stateAt(index); }

}
