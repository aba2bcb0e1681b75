package game.action;

import app.frame.IntListRecord;

public final class WeaponState extends IntListRecord {
    public WeaponState(byte[] data, int offset) { super(data, offset); }

    public final void copyState(CardAttackAction action) {
        this.tag = action.tag;
        this.slots = action.slots;
        // Only step2 values 1 and 3 are copied; any other value leaves this.mode as it was.
        switch (action.step2) {
            case 1:
                this.mode = 1;
                return;
            case 3:
                this.mode = 3;
                return;
            default:
                return;
        }
    }
}
