package game.action;

import app.frame.IntListRecord;

public final class WeaponState extends IntListRecord {
    public WeaponState(byte[] data, int offset) { super(data, offset); }

    public final void copyState(CardAttackAction action) {
        this.tag = action.tag;
        this.slots = action.index;
        // Only modes 1 and 3 are copied; any other mode leaves this.mode as it was.
        switch (action.mode) {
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
