/*
 * Packet made from a single band byte; RangePacket2 holds all state and behaviour.
 */
package game.action;

import app.frame.RangePacket2;

public final class SimpleAction extends RangePacket2 {
    public SimpleAction(byte band) {
        super(band);
    }
}
