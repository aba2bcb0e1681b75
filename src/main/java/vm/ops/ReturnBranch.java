package vm.ops;

import app.frame.RangePacket2;
import app.game.room.MessageThread;
import app.game.room.MethodRewriter;
import app.game.room.Side;
import app.net.Packet;
import app.slots.BattleUnit;

/**
 * Updates the player depending on the mode and advances the turn.
 */
public final class ReturnBranch extends RangePacket2 {

    public ReturnBranch(byte playerIndex) {
        super(playerIndex);
    }

    /**
     * Mode 2 clears the reveal and block flags, mode 0 applies a newly read value,
     * any other mode raises the level by one if below the maximum.
     */
    public final void executeReturn(MethodRewriter context) {
        Side player1 = context.slots[kind];
        if (this.mode == 2) {
            player1.isDisabled = false;
            context.blocked = false;
        } else if (this.mode == 0) {
            // The read value is also kept in amount before the broadcast below.
            player1.onIndexChanged(this.amount = context.readInt());
        } else {
            // The level rises by one only below the maximum, so it never passes the maximum
            // through this step.
            if (player1.depth < player1.scriptOffset) {
                player1.advance(1);
            }
        }
        MessageThread.broadcastData(new Packet(235, context.baseOffset, this.toBytes()));
        // The player must be a BattleUnit at runtime for this cast. The broadcast precedes the
        // turn advance.
        context.advanceTurn((BattleUnit) player1);
    }
}
