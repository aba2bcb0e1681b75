/*
 * Handles a seat that has reached dying. askShowHand registers this action on the session queue
 * under state 12 and offers the rescue prompt to the dying seat's client. fireDamage then reads
 * that seat's depth. Above 0, the seat survived: the queue is unwound to state 12 and the action
 * that was interrupted is resumed. At 0 or below, the seat is disabled and the handling depends on
 * GameState.gameMode. In modes 0 and 2, resolveDeath counts the death and either ends the game or
 * calls applyCard, which passes on the dead seat's cards, applies kill rewards and uses the same
 * state-to-action table to resume. Mode 1 swaps generals or rebuilds the table, and mode 3 queues
 * a redraw action.
 */
package game.action;

import app.battle.BattleActions;
import app.battle.Player;
import app.frame.KeysPacket;
import app.game.GameState;
import app.game.SoundPlayer;
import app.slots.BattleAi;
import app.slots.BattleUnit;
import app.net.card.CardInfo;

/**
 * Action sent when a player is dying. Manages the rescue (peach/wine) prompt,
 * death processing and kill rewards.
 */
public final class DyingAction extends KeysPacket {

    public DyingAction(byte from, byte to, byte[] keys) {
        super(from, to, keys);
    }

    /** Counts the death and the kill, then either ends the game or handles the death. */
    private final void resolveDeath(Player dying, Player killer) {
        // The dying seat's node.heal is always incremented. The killer's node.shield is
        // incremented only when a killer exists and is a different seat, so a self-kill or a
        // missing killer earns no credit.
        dying.node.heal++;
        if (killer != null && killer.kind != dying.kind)
            killer.node.shield++;

        BattleActions.afterDeath(dying, killer);

        // When the game is over, startGameMode runs and applyCard is skipped. No cards are
        // transferred, no rewards are given and nothing is resumed.
        if (BattleActions.isGameOver(dying, GameState.players))
            GameState.session.startGameMode();
        else
            applyCard(dying, killer);
    }

    /** Handles a confirmed death: passes on its cards, rewards or penalises the killer and resumes the interrupted action. */
    public final void applyCard(Player dying, Player killer) {
        GameState.session.eventQueue.popToState(12);
        // The state read after unwinding to 12 is kept here because the card handling below must
        // not change which action is resumed at the end.
        int resume = GameState.session.eventQueue.peekState();

        // Hand the dead player's cards to a unit holding skill 53, if there is one
        int[] transfer = dying.collectIndices(false, false);
        // In gameMode 3 the cards always go through applyTargets. In other modes they go to the
        // unit with flag 53 only when such a unit exists and transfer is non-empty. A null or
        // empty transfer also falls back to applyTargets.
        if (GameState.gameMode != 3) {
            BattleUnit ganning = BattleAi.findUnitWithFlag(53, GameState.players);
            if (ganning != null && transfer != null && transfer.length > 0) {
                GameState.popupAd.effects.addTargetEffect(ganning.kind, 53);
                GameState.popupAd.effects.addBeamEffect(ganning.kind, kind, transfer);
                ganning.applyIndices(transfer);
                dying.removeCards(transfer); // they leave the dead seat, as on the host (InvokeOp.emitMerge)
            } else {
                Player.applyTargets(dying, transfer);
            }
        } else {
            Player.applyTargets(dying, transfer);
        }
        // The dead seat's hand is collected with true only after the transfer above has taken the
        // cards it needs.
        dying.collectHandCards(true);

        String deathMsg = new StringBuilder().append(dying.script.name).append("死亡").toString();
        GameState.popupAd.showMessage(deathMsg, -1);

        // Kill rewards and penalties
        if (GameState.gameMode == 0 && killer != null && killer.kind != dying.kind && !killer.isDisabled) {
            // The result depends on the dead seat's ownerIndex. For 1, a killer with ownerIndex 0
            // loses its hand. For 2, the killer receives the cards in extras2. Any other
            // ownerIndex changes nothing.
            switch (dying.ownerIndex) {
                case 1:
                    if (killer.ownerIndex == 0) {
                        // Killer discards its whole hand
                        boolean armorLost = killer.slotE != null && killer.slotE.shieldType == 3;
                        int[] hand = killer.collectHandCards(false);
                        String stripped = new StringBuilder().append(killer.script.name).append("弃掉:").toString();
                        // Each discarded card's full title is appended to the message. An empty
                        // hand leaves only the name and "弃掉:".
                        for (int i = 0; i < hand.length; i++) {
                            stripped = new StringBuilder().append(stripped).append(GameState.cards[hand[i]].getFullTitle()).toString();
                        }
                        GameState.popupAd.showMessage(stripped, -1);
                        GameState.popupAd.effects.addPathEffect(mode4, hand);
                        if (armorLost) {
                            // The strength gain happens only while depth is below scriptOffset.
                            // For example, depth 2 with scriptOffset 4 gains 1, and depth 4 gains
                            // nothing.
                            if (killer.depth < killer.scriptOffset) {
                                String lossMsg = new StringBuilder().append(killer.script.name).append("失去【白银狮子】").toString();
                                GameState.popupAd.showMessage(lossMsg, -1);
                                killer.gainStrength(1, true);
                            }
                        }
                    }
                    break;
                case 2:
                    // Killer is rewarded with cards
                    killer.applyIndices(extras2);
                    String rewardMsg = new StringBuilder().append(killer.script.name).append("杀死反贼获得3张牌").toString();
                    GameState.popupAd.showMessage(rewardMsg, -1);
                    break;
            }
        }

        // Resume the interrupted action
        switch (resume) {
            case 15:
            case 17:
            case 18:
                ((CardAttackAction) GameState.session.eventQueue.head()).advanceCombat();
                break;
            case 29:
            case 30:
                ((TargetedAction2) GameState.session.eventQueue.head()).onPlayer(dying);
                break;
            case 32:
            case 33:
                ((CardPlay) GameState.session.eventQueue.head()).respond(dying);
                break;
            case 42:
                ((LightningJudge) GameState.session.eventQueue.head()).respond(dying);
                break;
            case 46:
            case 47:
                ((DuelAction) GameState.session.eventQueue.head()).onTargetChosen(dying);
                break;
            case 80:
                ((GainTokensAction) GameState.session.eventQueue.head()).onResolve();
                break;
            case 86:
            case 87:
            case 90:
                ((SkillAction3) GameState.session.eventQueue.head()).handleEvent(dying);
                break;
            case 114:
            case 115:
            case 116:
                ((TurnHandler) GameState.session.eventQueue.head()).resolve(dying);
                break;
            case 145:
                ((FireAttack) GameState.session.eventQueue.head()).onEvent(dying);
                break;
            case 151:
                ((DamageAction) GameState.session.eventQueue.head()).resolveEffect();
                break;
            case 177:
                ((SkipAction) GameState.session.eventQueue.head()).onPlayerDone(dying);
                break;
            case 180:
            case 181:
            case 182:
                ((ThunderStrikeAction) GameState.session.eventQueue.head()).handleTurn(dying);
                break;
            case 212:
            case 213:
                ((ChaosSkillAction) GameState.session.eventQueue.head()).advanceChaos();
                break;
            case 235:
                ((CardResolver) GameState.session.eventQueue.head()).checkFollowUp();
                break;
            case 246:
                ((ResponseSkill) GameState.session.eventQueue.head()).handleResponse();
                break;
        }
    }

    public final void askShowHand() {
        // The entry is pushed only when state 12 is not already at the head, so a repeated call
        // does not stack a second dying entry.
        if (GameState.session.eventQueue.peekState() != 12)
            GameState.session.eventQueue.push(12, this);
        // With null or empty keys no prompt is shown, although the entry above has already been
        // pushed.
        if (keys != null && keys.length > 0) {
            Player dying = BattleActions.getPlayerAt(first);
            dying.beginTurn();

            // Only the dying seat's own client, where the session kind equals first, gets the
            // question and buttons. Every other client gets the waiting message.
            if (GameState.session.kind == first) {
                Player killer = BattleActions.getPlayerAt(kind);
                String hint;
                // The rescue option is offered only while isFeatureAvailable() holds. Peach-or-wine is
                // offered when the asker is the dying seat itself, otherwise peach only. The
                // allowed count is 1 - depth: depth 0 gives 1, depth -2 gives 3.
                if (GameState.isFeatureAvailable())
                    if (kind == dying.kind)
                        hint = new StringBuilder().append("[").append(killer.script.name)
                                .append("]濒死，您是否出[【桃】]或[【酒】]？您最多可以使用[")
                                .append(1 - killer.depth).append("张]桃或酒(或者使用奇策卡[【还魂】])")
                                .toString();
                    else
                        hint = new StringBuilder().append("[").append(killer.script.name)
                                .append("]濒死，您是否出[【桃】]？您最多可以使用[")
                                .append(1 - killer.depth).append("张]桃或酒(或者使用奇策卡[【还魂】])")
                                .toString();
                else if (kind == dying.kind)
                    hint = new StringBuilder().append("[").append(killer.script.name)
                            .append("]濒死，您是否出[【桃】]或[【酒】]？您最多可以使用[")
                            .append(1 - killer.depth).append("张]桃或酒")
                            .toString();
                else
                    hint = new StringBuilder().append("[").append(killer.script.name)
                            .append("]濒死，您是否出[【桃】]？您最多可以使用[")
                            .append(1 - killer.depth).append("张]桃或酒")
                            .toString();

                GameState.popupAd.showMessage(hint, true);
                GameState.popupAd.actionPanel.setAutoPlay(true);
                GameState.popupAd.actionPanel.updateButtons(true, false, true);
            } else {
                String waitMsg = new StringBuilder().append("等待").append(dying.script.name).append("选择是否出【桃】").toString();
                GameState.popupAd.showMessage(waitMsg, false);
            }
        }
    }

    public final void fireDamage() {
        // The prompt is cleared before the outcome is decided, so neither branch below leaves it
        // on screen.
        GameState.popupAd.clearPrompt();
        Player dying = BattleActions.getPlayerAt(kind);
        Player killer = BattleActions.getPlayerAt(mode4);

        // Depth 0 or below means the seat died. Depth 1 or more takes the survival branch at the
        // end.
        if (dying.depth <= 0) {
            dying.isDisabled = true;
            // The counts are refreshed after isDisabled is set, so the dead seat is already
            // counted as down.
            GameState.popupAd.overlay2.setRowValues(BattleActions.countPlayerStates(GameState.players));
            SoundPlayer.getInstance().playDeath(dying.script.generalId);

            // Modes 0 and 2 share resolveDeath. Modes 1 and 3 have their own handling, and any
            // other mode stops after the seat is disabled.
            switch (GameState.gameMode) {
                case 0:
                    resolveDeath(dying, killer);
                    break;

                case 1: {
                    // Record the own general if none is picked yet, then handle own death or an enemy death
                    int myPicked = GameState.gameInfo.pick;
                    // When nothing is picked yet, the general of the first seat with ownerIndex 0
                    // is recorded along with its depth.
                    if (myPicked < 0) {
                        for (int i = 0; i < GameState.players.length; i++) {
                            BattleUnit p = GameState.players[i];
                            if (p.ownerIndex == 0) {
                                GameState.gameInfo.addGeneral(p.script.generalId, p.depth);
                                break;
                            }
                        }
                    }

                    if (dying.ownerIndex == 0) {
                        // Player died: remove picked general, check if out of generals
                        int idx = myPicked < 0 ? dying.script.generalId : myPicked;
                        GameState.gameInfo.removeGeneral(idx);
                        if (GameState.gameInfo.remaining <= 0) {
                            GameState.session.won = false;
                            GameState.session.startGameMode();
                            break;
                        }
                        // Let the player choose the next general
                        GameState.session.eventQueue.push(173);
                        GameState.popupAd.equipPanel.populate(GameState.gameInfo);
                        GameState.popupAd.equipPanel.refresh(false);
                        dying.beginTurn();
                        break;
                    }
                    // Once count is 4 or more, two disabled seats with ownerIndex 2 are needed to
                    // win. With only one down, applyCard continues the battle as normal.
                    if (GameState.gameInfo.count >= 4) {
                        int killedEnemies = 0;
                        for (int i = 0; i < GameState.players.length; i++) {
                            BattleUnit p = GameState.players[i];
                            if (p.ownerIndex == 2 && p.isDisabled)
                                killedEnemies++;
                        }
                        if (killedEnemies >= 2) {
                            GameState.session.won = true;
                            GameState.session.startGameMode();
                            break;
                        }
                        applyCard(dying, killer);
                        break;
                    }
                    // An enemy died: add it to the choice pool and start a new round
                    GameState.gameInfo.addChoice(dying.script.generalId);
                    // count is checked again after addChoice, so a second enemy seat is added only
                    // if count has reached 4 at this point.
                    if (GameState.gameInfo.count >= 4) {
                        // Add a second enemy seat
                        CardInfo record = new CardInfo(false);
                        Player spawned = new Player(false);
                        spawned.reset();
                        spawned.node = record;
                        // The new seat's kind equals the old array length, so it matches its
                        // index. With 2 seats, the new one gets kind 2 and sits at index 2.
                        spawned.kind = (byte) GameState.players.length;
                        spawned.ownerIndex = 2;
                        Player[] grown = new Player[GameState.players.length + 1];
                        System.arraycopy(GameState.players, 0, grown, 0, GameState.players.length);
                        grown[grown.length - 1] = spawned;
                        GameState.players = grown;
                        // Was table.addPlayer: startBattle below builds the new seat's panel with the others.
                    }
                    // Reset objects and redraw
                    for (int i = 0; i < GameState.players.length; i++) {
                        Player p = GameState.players[i];
                        p.collectHandCards(true);
                        p.isDisabled = false;
                        p.script = null;
                    }
                    GameState.popupAd.startBattle(GameState.players);
                    GameState.popupAd.infoPanel.setModel(null);
                    BattleActions.resetPlayerStates();

                    // State 172 is pushed before the item panel is shown, so the next choice is
                    // handled by that state.
                    GameState.session.eventQueue.push(172);
                    GameState.popupAd.itemPanel.bind(GameState.gameInfo);
                    GameState.popupAd.itemPanel.show();
                    break;
                }

                case 2:
                    resolveDeath(dying, killer);
                    break;

                case 3:
                    if (BattleActions.isGameOver(dying, GameState.players)) {
                        GameState.session.startGameMode();
                    } else {
                        // Queue the follow-up action and send it to its player
                        // The 重整 draw goes round the surviving allies: every seat but the lord's (ownerIndex 0).
                        byte[] cleared = BattleAi.getChainIndices(BattleActions.findFirstOwnedIndex(GameState.players), kind, GameState.players);
                        DrawAction4 damage = new DrawAction4(cleared);
                        // The draw action is pushed under state 230 before its player is prompted,
                        // so the answer finds the action at the head of the queue.
                        GameState.session.eventQueue.push(230, damage);
                        DrawAction4.promptRedraw(BattleActions.getPlayerAt(damage.kind));
                    }
                    break;
            }
        } else {
            // Player survived: resume the interrupted action
            GameState.session.eventQueue.popToState(12);
            switch (GameState.session.eventQueue.peekState()) {
                case 15:
                case 17:
                case 18:
                    ((CardAttackAction) GameState.session.eventQueue.head()).advanceCombat();
                    break;
                case 29:
                case 30:
                    ((TargetedAction2) GameState.session.eventQueue.head()).onPlayer(dying);
                    break;
                case 32:
                case 33:
                    ((CardPlay) GameState.session.eventQueue.head()).respond(dying);
                    break;
                case 42:
                    ((LightningJudge) GameState.session.eventQueue.head()).respond(dying);
                    break;
                case 46:
                case 47:
                    ((DuelAction) GameState.session.eventQueue.head()).onTargetChosen(dying);
                    break;
                case 80:
                    ((GainTokensAction) GameState.session.eventQueue.head()).onResolve();
                    break;
                case 86:
                case 87:
                case 90:
                    ((SkillAction3) GameState.session.eventQueue.head()).handleEvent(dying);
                    break;
                case 114:
                case 115:
                case 116:
                    ((TurnHandler) GameState.session.eventQueue.head()).resolve(dying);
                    break;
                case 145:
                    ((FireAttack) GameState.session.eventQueue.head()).onEvent(dying);
                    break;
                case 151:
                    ((DamageAction) GameState.session.eventQueue.head()).resolveEffect();
                    break;
                case 177:
                    ((SkipAction) GameState.session.eventQueue.head()).onPlayerDone(dying);
                    break;
                case 180:
                case 181:
                case 182:
                    ((ThunderStrikeAction) GameState.session.eventQueue.head()).handleTurn(dying);
                    break;
                case 212:
                case 213:
                    ((ChaosSkillAction) GameState.session.eventQueue.head()).advanceChaos();
                    break;
                case 235:
                    ((CardResolver) GameState.session.eventQueue.head()).checkFollowUp();
                    break;
                case 246:
                    ((ResponseSkill) GameState.session.eventQueue.head()).handleResponse();
                    break;
            }
        }
    }
}
