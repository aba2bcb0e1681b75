/*
 * One no-argument callback with no return value; SeatView implements it to send the session start
 * message.
 */
package app.ui;

/**
 * <p>Description: 灵巧的回调机制，如果需要结果，那么就在实现类中使用数据域保存。</p>
 */
public interface Actionable {
    void perform();
}
