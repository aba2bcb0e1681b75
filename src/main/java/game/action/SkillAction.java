/*
 * Amount packet from a source to a target; built directly, its third field is -1, otherwise it is
 * decoded from bytes.
 */
package game.action;

import app.frame.AmountPacket;

public final class SkillAction extends AmountPacket {
    public SkillAction(byte source, byte target) {
        super(source, target, -1);
    }

    public SkillAction(byte[] data, int offset) {
        super(data, offset);
    }
}
