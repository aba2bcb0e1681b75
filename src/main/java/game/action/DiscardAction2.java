/*
 * Announces a player's discard: discardCards plays a path effect for the chosen cards, removes
 * them from the player, then posts one message listing each card's title.
 */
package game.action;

import app.battle.BattleActions;
import app.battle.Player;
import app.frame.SelectionPacket;
import app.game.GameState;

public final class DiscardAction2 extends SelectionPacket {
    public DiscardAction2(byte playerIndex) {
        super(playerIndex);
        // Only the locally built packet sets ttl to 1800; a packet decoded from bytes keeps
        // whatever SelectionPacket gives it.
        this.ttl = 1800;
    }

    public DiscardAction2(byte[] data, int offset) {
        super(data, offset);
    }

    public final void discardCards() {
        GameState.popupAd.effects.addPathEffect(this.kind, this.choices);
        Player player = BattleActions.getPlayerAt(this.kind);
        player.removeCards(this.choices);
        String msg = new StringBuilder(String.valueOf(player.script.name)).append("\u5f03\u6389\uff1a").toString();
        // Titles are looked up in the global GameState.cards table, so removing the cards first
        // does not affect them. Titles are appended with no separator, and an empty choices list
        // leaves only the name and the prefix.
        for (int i = 0; i < this.choices.length; i++) {
            msg = new StringBuilder(String.valueOf(msg)).append(GameState.cards[this.choices[i]].getFullTitle()).toString();
        }

        GameState.popupAd.show(msg, -1);
    }
}
