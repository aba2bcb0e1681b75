package game.action;

import app.frame.PairRecord2;

public final class DelayedSkill extends PairRecord2 {
    /**
     * This class has no behaviour of its own; both constructors pass straight through.
     */
    public DelayedSkill(byte seat, byte target, int value) { super(seat, target, value); }
    public DelayedSkill(byte[] data, int offset) { super(data, offset); }
}
