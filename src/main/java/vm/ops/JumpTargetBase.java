package vm.ops;

import app.frame.SingleFlagMessage;

/**
 * Adds nothing beyond SingleFlagMessage; both constructors pass straight through.
 */
public final class JumpTargetBase extends SingleFlagMessage {

    /**
     * @param tag 目标关系列表索引
     */
    public JumpTargetBase(byte tag) {
        super(tag);
    }

    /**
     * @param line  输入字节数组
     * @param index 输入字节偏移量
     */
    public JumpTargetBase(byte[] line, int index) {
        super(line, index);
    }
}
