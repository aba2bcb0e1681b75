/*
 * Resolves a player's answer to a prompt to replace a judgement card. resolveJudge first shows the
 * replacement, or a notice that none was made, and picks the skill label used in the card bubble.
 * It then asks BattleActions for the next player who may still replace the card. Next it switches
 * on rank to fetch the matching pending effect from the session's event queue and writes the new
 * card and a verdict of 1 or 2 into it. Finally it either hands the current card to that next
 * player through showJudgement or runs the effect's own resolve method.
 */
package game.action;

import app.slots.BattleAi;
import app.battle.BattleActions;
import app.battle.Player;
import app.frame.SlotPacket;
import app.game.GameState;
import app.ui.MessageBubble;

public final class CardJudgeAction extends SlotPacket {
    /**
     * The order of these names matches the rank cases 0 to 7 below, and each case's message quotes
     * the same name.
     */
    public static final String[] cardNames = { "乐不思蜀", "闪电", "八卦阵", "铁骑", "洛神", "刚烈", "兵粮寸断", "雷击" };

    public CardJudgeAction(byte playerIndex, byte state, byte cardIndex, byte targetIndex) {
        super(playerIndex, state, cardIndex, targetIndex);
    }

    public final void resolveJudge() {
        // The player at kind is named in every message. The player at group is passed to each
        // BattleAi check and is forwarded unchanged to the next showJudgement.
        Player player = BattleActions.getPlayerAt(this.kind);
        Player target = BattleActions.getPlayerAt(this.group);
        // This is cleared before any branch runs, so the responding player loses canAct whether or
        // not a replacement was made.
        player.canAct = false;
        // State 3 means a replacement card was played. Any other state only posts the no-change
        // notice, and the rank switch then leaves the fetched effect's card and verdict as they
        // were.
        if (this.state == 3) {
            // With skill 41, the card at index leaves the player's equipment, and both the arrow
            // effect and onIndexChanged use position. Without it, the target effect uses id 27 and
            // only index is involved.
            if (player.hasSkill(41, false)) {
                GameState.popupAd.effects.addTargetEffect(this.kind, 41);
                player.removeEquipment(this.index);
                GameState.popupAd.effects.addArrowEffect(this.kind, new int[]{this.position}, true, true);
                player.onIndexChanged(this.position);
            } else {
                GameState.popupAd.effects.addTargetEffect(this.kind, 27);
                player.hasCard(this.index);
            }
        } else {
            String msg = new StringBuilder(String.valueOf(player.script.name)).append("没有改判").toString();
            GameState.popupAd.show(msg, -1);
        }

        // The label is shown under the player's name in each card bubble. Skill 27 is tested
        // before 41, so a player holding both gets the first label, and a player holding neither
        // gets an empty second line.
        String subLabel;
        if (player.hasSkill(27)) {
            subLabel = "鬼才";
        } else if (player.hasSkill(41)) {
            subLabel = "鬼道";
        } else {
            subLabel = "";
        }

        // Next player who may still replace the judgement card, or negative if none
        byte nextTargetIndex = BattleActions.findTargetIndex(this.group, this.kind, this.rank, GameState.players);

        // Every case follows the same steps. It fetches the pending effect from the session queue
        // and, if replaced, stores the new card and a verdict: 1 when the BattleAi suit check
        // passes, 2 otherwise. It then either shows the card to the next eligible player under the
        // same rank or resolves the effect.
        switch (this.rank) {
            // Example for case 2: rank 2, state 3, index 12, canRetreatCell true and a next player
            // at 3. The effect's limit becomes 12 and minimum becomes 1, the effect goes back
            // under 137, and player 3 is shown card 12 with rank 2. With no next player, activate
            // runs at once instead.
            case 0: {
                // Cases 0, 1 and 6 fetch with take and hand on without putting the effect back.
                // Cases 2 to 5 and 7 fetch with poll and re-queue the effect under a type code
                // before prompting the next player.
                JudgeAction action = (JudgeAction)GameState.session.eventQueue.take();
                if (this.state == 3) {
                    action.index4 = this.index;
                    // The verdict is 1 when isNotOfType holds for the new card against the player
                    // at group, otherwise 2. The same check is repeated for the bubble, so the
                    // bubble and the verdict always agree.
                    if (BattleAi.isNotOfType(action.index4, target)) {
                        action.padding = 1;
                    } else {
                        action.padding = 2;
                    }
                    // Card titles come from the global GameState.cards table, indexed by the
                    // replacement card.
                    String msg = new StringBuilder(String.valueOf(player.script.name)).append("改判【乐不思蜀】，判定牌为").append(GameState.cards[this.index].getFullTitle()).toString();
                    GameState.popupAd.show(msg, -1);
                    MessageBubble bubble = new MessageBubble(this.index, BattleAi.isNotOfType(this.index, target));
                    bubble.setText(new StringBuilder(String.valueOf(player.script.name)).append("\n").append(subLabel).toString());
                    GameState.popupAd.cardBar.addPanel(bubble);
                }

                // A negative index from findTargetIndex means nobody else may replace the card, so
                // the judgement resolves at once.
                if (nextTargetIndex >= 0) {
                    Player nextTarget = BattleActions.getPlayerAt(nextTargetIndex);
                    // The card passed on is action.index4. That is the replacement when state is
                    // 3, otherwise whatever the effect already held, so each next player sees the
                    // latest card.
                    nextTarget.showJudgement(this.group, action.index4, (byte)0, this.kind);
                } else {
                    // No one is left to replace the card, so execute runs the effect with the
                    // index4 and padding it now holds.
                    action.execute();
                }
                break;
            }
            case 1: {
                LightningJudge action = (LightningJudge)GameState.session.eventQueue.take();
                if (this.state == 3) {
                    action.offset = this.index;
                    if (BattleAi.isGradedCell(action.offset, target)) {
                        action.step = 1;
                    } else {
                        action.step = 2;
                    }
                    String msg = new StringBuilder(String.valueOf(player.script.name)).append("改判【闪电】，判定牌为").append(GameState.cards[this.index].getFullTitle()).toString();
                    GameState.popupAd.show(msg, -1);
                    MessageBubble bubble = new MessageBubble(this.index, BattleAi.isGradedCell(this.index, target));
                    bubble.setText(new StringBuilder(String.valueOf(player.script.name)).append("\n").append(subLabel).toString());
                    GameState.popupAd.cardBar.addPanel(bubble);
                }

                if (nextTargetIndex >= 0) {
                    Player nextTarget = BattleActions.getPlayerAt(nextTargetIndex);
                    nextTarget.showJudgement(this.group, action.offset, (byte)1, this.kind);
                } else {
                    action.resolveLightningHit();
                }
                break;
            }
            case 2: {
                ResponseEffect action = (ResponseEffect)GameState.session.eventQueue.poll();
                if (this.state == 3) {
                    action.limit = this.index;
                    if (BattleAi.canRetreatCell(action.limit, target)) {
                        action.minimum = 1;
                    } else {
                        action.minimum = 2;
                    }
                    String msg = new StringBuilder(String.valueOf(player.script.name)).append("改判【八卦阵】，判定牌为").append(GameState.cards[this.index].getFullTitle()).toString();
                    GameState.popupAd.show(msg, -1);
                    MessageBubble bubble = new MessageBubble(this.index, BattleAi.canRetreatCell(this.index, target));
                    bubble.setText(new StringBuilder(String.valueOf(player.script.name)).append("\n").append(subLabel).toString());
                    GameState.popupAd.cardBar.addPanel(bubble);
                }

                if (nextTargetIndex >= 0) {
                    GameState.session.eventQueue.put(137, action);
                    Player nextTarget = BattleActions.getPlayerAt(nextTargetIndex);
                    nextTarget.showJudgement(this.group, action.limit, (byte)2, this.kind);
                } else {
                    action.activate();
                }
                break;
            }
            case 3: {
                // FightAction keeps its card in value2 and its verdict in value3. This is the same
                // pattern as case 2, but it is re-queued under 135.
                FightAction action = (FightAction)GameState.session.eventQueue.poll();
                if (this.state == 3) {
                    action.value2 = this.index;
                    if (BattleAi.canRetreatCell(action.value2, target)) {
                        action.value3 = 1;
                    } else {
                        action.value3 = 2;
                    }
                    String msg = new StringBuilder(String.valueOf(player.script.name)).append("改判【铁骑】，判定牌为").append(GameState.cards[this.index].getFullTitle()).toString();
                    GameState.popupAd.show(msg, -1);
                    MessageBubble bubble = new MessageBubble(this.index, BattleAi.canRetreatCell(this.index, target));
                    bubble.setText(new StringBuilder(String.valueOf(player.script.name)).append("\n").append(subLabel).toString());
                    GameState.popupAd.cardBar.addPanel(bubble);
                }

                if (nextTargetIndex >= 0) {
                    GameState.session.eventQueue.put(135, action);
                    Player nextTarget = BattleActions.getPlayerAt(nextTargetIndex);
                    nextTarget.showJudgement(this.group, action.value2, (byte)3, this.kind);
                } else {
                    action.applyFight();
                }
                break;
            }
            case 4: {
                // Unlike the other cases, no verdict is written here; only the card index is
                // stored, and isCellOccupied is used just to colour the bubble.
                MoveAction action = (MoveAction)GameState.session.eventQueue.poll();
                if (this.state == 3) {
                    action.index = this.index;
                    String msg = new StringBuilder(String.valueOf(player.script.name)).append("改判【洛神】，判定牌为").append(GameState.cards[this.index].getFullTitle()).toString();
                    GameState.popupAd.show(msg, -1);
                    MessageBubble bubble = new MessageBubble(this.index, BattleAi.isCellOccupied(this.index, target));
                    bubble.setText(new StringBuilder(String.valueOf(player.script.name)).append("\n").append(subLabel).toString());
                    GameState.popupAd.cardBar.addPanel(bubble);
                }

                if (nextTargetIndex >= 0) {
                    GameState.session.eventQueue.put(134, action);
                    Player nextTarget = BattleActions.getPlayerAt(nextTargetIndex);
                    nextTarget.showJudgement(this.group, action.index, (byte)4, this.kind);
                } else {
                    action.onAccept();
                }
                break;
            }
            case 5: {
                // TurnHandler stores its card in limit and its verdict in mode, and it is
                // re-queued under 114 when handed on.
                TurnHandler action = (TurnHandler)GameState.session.eventQueue.poll();
                if (this.state == 3) {
                    action.limit = this.index;
                    // this.index equals action.limit at this point, since it was just
                    // assigned.
                    if (BattleAi.isNotOfType(this.index, target)) {
                        action.mode = 1;
                    } else {
                        action.mode = 2;
                    }
                    String msg = new StringBuilder(String.valueOf(player.script.name)).append("改判【刚烈】，判定牌为").append(GameState.cards[this.index].getFullTitle()).toString();
                    GameState.popupAd.show(msg, -1);
                    MessageBubble bubble = new MessageBubble(this.index, BattleAi.isNotOfType(this.index, target));
                    bubble.setText(new StringBuilder(String.valueOf(player.script.name)).append("\n").append(subLabel).toString());
                    GameState.popupAd.cardBar.addPanel(bubble);
                }

                if (nextTargetIndex >= 0) {
                    GameState.session.eventQueue.put(114, action);
                    Player nextTarget = BattleActions.getPlayerAt(nextTargetIndex);
                    nextTarget.showJudgement(this.group, action.limit, (byte)5, this.kind);
                } else {
                    action.finishPlay();
                }
                break;
            }
            case 6: {
                // JudgeEffect is fetched with take, like cases 0 and 1. Its verdict comes from
                // isNotMoving and goes into bonus.
                JudgeEffect action = (JudgeEffect)GameState.session.eventQueue.take();
                if (this.state == 3) {
                    action.total = this.index;
                    if (BattleAi.isNotMoving(action.total, target)) {
                        action.bonus = 1;
                    } else {
                        action.bonus = 2;
                    }
                    String msg = new StringBuilder(String.valueOf(player.script.name)).append("改判【兵粮寸断】，判定牌为").append(GameState.cards[this.index].getFullTitle()).toString();
                    GameState.popupAd.show(msg, -1);
                    MessageBubble bubble = new MessageBubble(this.index, BattleAi.isNotMoving(this.index, target));
                    bubble.setText(new StringBuilder(String.valueOf(player.script.name)).append("\n").append(subLabel).toString());
                    GameState.popupAd.cardBar.addPanel(bubble);
                }

                if (nextTargetIndex >= 0) {
                    Player nextTarget = BattleActions.getPlayerAt(nextTargetIndex);
                    nextTarget.showJudgement(this.group, action.total, (byte)6, this.kind);
                } else {
                    action.resolveJudge();
                }
                break;
            }
            case 7: {
                ThunderStrikeAction action = (ThunderStrikeAction)GameState.session.eventQueue.poll();
                if (this.state == 3) {
                    action.count = this.index;
                    // This tests this.index, which equals action.count after the assignment above.
                    if (BattleAi.isFlyerCell(this.index, target)) {
                        action.status = 1;
                    } else {
                        action.status = 2;
                    }
                    String msg = new StringBuilder(String.valueOf(player.script.name)).append("改判【雷击】，判定牌为").append(GameState.cards[this.index].getFullTitle()).toString();
                    GameState.popupAd.show(msg, -1);
                    MessageBubble bubble = new MessageBubble(this.index, BattleAi.isFlyerCell(this.index, target));
                    bubble.setText(new StringBuilder(String.valueOf(player.script.name)).append("\n").append(subLabel).toString());
                    GameState.popupAd.cardBar.addPanel(bubble);
                }

                if (nextTargetIndex >= 0) {
                    // The effect is re-queued under 180 before the next player is shown the card.
                    GameState.session.eventQueue.put(180, action);
                    Player nextTarget = BattleActions.getPlayerAt(nextTargetIndex);
                    nextTarget.showJudgement(this.group, action.count, (byte)7, this.kind);
                } else {
                    action.resolveJudge();
                }
            }
        }
    }
}
