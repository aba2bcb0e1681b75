/*
 * Callback that receives a picked card index; BattlePanel implements it and uses the value as an
 * index into GameState.generals.
 */
package app.ui;

public interface CardPickListener {
    void onPick(int cardId);
}
