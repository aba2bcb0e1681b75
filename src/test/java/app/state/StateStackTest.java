package app.state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import app.frame.Packet;

import org.junit.Test;

/** The expected-event stack that the host and the players resume answers from. */
public class StateStackTest {

	private static Packet record(int opcode) {
		return new Packet(opcode) {
			public byte[] toBytes() {
				return new byte[0];
			}
		};
	}

	@Test
	public void answeredWindowUnwindsToItsRecordAndResumesBelow() {
		StateStack stack = new StateStack();
		Packet attack = record(24);
		stack.pushState(4);
		stack.pushStateCard(17, attack);
		stack.pushState(29);
		assertEquals(17, stack.stateAt(1));
		assertSame(attack, stack.cardAt(1));

		assertSame(attack, stack.popToState(17));
		assertEquals(4, stack.peekState());
		assertNull(stack.peekCard());
	}

	@Test
	public void missingStateLeavesTheStackAsItWas() {
		StateStack stack = new StateStack();
		stack.pushState(4);
		stack.pushState(29);
		try {
			stack.popToState(17);
			fail("no window 17 is open");
		} catch (IllegalArgumentException expected) {
		}
		assertEquals(29, stack.peekState());
		assertEquals(4, stack.stateAt(1));
	}
}
