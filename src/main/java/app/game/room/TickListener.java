/*
 * Single callback that MessageThread calls once before its relay loop starts.
 */
package app.game.room;

public interface TickListener {
    void onTick();
}
