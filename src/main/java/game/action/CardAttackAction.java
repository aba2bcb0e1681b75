package game.action;

import app.ui.EffectLayer;
import app.frame.ExtendedRecord;
import game.card.Card;
import game.card.CardInfo;
import app.game.GameState;
import app.slots.BattleAi;
import app.slots.BattleUnit;
import app.battle.BattleActions;
import app.battle.Player;

/**
 * 【杀】的结算流程：出【闪】、防具、武器与技能响应以及伤害结算。
 */
public final class CardAttackAction extends ExtendedRecord {

    /**
     * Passes every argument unchanged to ExtendedRecord, which decides which inherited fields they
     * fill.
     */
    public CardAttackAction(byte attackerId, byte targetId, int[] cardSlot, byte state,
                             byte level, boolean counterAllowed) {
        super(attackerId, targetId, cardSlot, state, level, counterAllowed);
    }

    /**
     * Rebuilds the record from a byte buffer starting at offset, using the layout ExtendedRecord
     * reads.
     */
    public CardAttackAction(byte[] data, int offset) {
        super(data, offset);
    }


    /**
     * 提示目标须出【闪】，并把操作权交给目标。
     */
    public static void reportBlockedEscape(Player attacker, Player target) {
        // Takes action away from the attacker and starts the target's turn, so only the target can
        // answer the prompt.
        attacker.canAct = false;
        target.beginTurn();
        if (GameState.session.kind == target.kind) {
            // attempts counts the dodges already played against this attack: performAttack
            // increments it and applyHitResult zeroes it. Zero or less shows the first-dodge
            // prompt, and any higher value asks for one more dodge.
            if (target.state.attempts <= 0) {
                GameState.popupAd.showMessage("["+attacker.script.name+"]" +
                        "【杀】您，您必须出[【闪】]，否则掉血", true);
            }
            else {
                GameState.popupAd.showMessage("["+attacker.script.name+"]" +
                        "【杀】您，您必须再出一张[【闪】]，否则掉血", true);
            }
            // The prompt and buttons appear only on the client whose session kind is the target,
            // while the turn change above applies on every client.
            GameState.popupAd.actionPanel.setAutoPlay(true);
            GameState.popupAd.actionPanel.updateButtons(true, false, true);
        }
    }

    /**
     * 询问攻击者是否发动【铁骑】，否则继续检查【烈弓】。
     *
     * @return 是否等待攻击者选择
     */
    private boolean tryStabWithSkill(Player attacker, Player target) {
        boolean jueying = false;
        // With skill 8, both players are frozen, a TrickEffect is queued as event 163 and the
        // chain stops here until the attacker answers. Otherwise the chain moves on to
        // tryBowSkill, and false is returned.
        if (attacker.hasSkill(8, false)) {
            jueying = true;
            attacker.canAct = false;
            target.canAct = false;
            byte targetID = target.kind;
            attacker.beginTurn();
            TrickEffect attackInfo = new TrickEffect(attacker.kind, targetID);
            GameState.session.eventQueue.push(163, attackInfo);
            if (GameState.session.kind == attacker.kind) {
                Player rhsPlayer = BattleActions.getPlayerAt(targetID);
                GameState.popupAd.summaryPanel.showMessage("杀" + rhsPlayer.script.name +
                        "，是否使用技能【铁骑】？");
            }
        }
        else {
            tryBowSkill(attacker, target);
        }
        return jueying;
    }

    /**
     * 检查目标的【藤甲】，然后进入出【闪】或放弃的流程。
     *
     * @return 始终返回 false
     */
    private boolean resolveBlockedAttack(Player attacker, Player target) {
        // The armour check runs only when hasCoverage is false; terrain type 2 on the target is
        // the 藤甲 case.
        if (!BattleAi.hasCoverage(attacker, slots, visible)) {
            Player[] players = GameState.players;
            if (BattleAi.hasTerrainType(target, 2)) {
                // Level 1 is the plain 杀 (applyHitResult logs levels 1, 2 and 3 as 杀, 火杀 and 雷杀).
                // It is voided outright: step2 8 records this ending, ttl is set to 1800 and the
                // attack ends without any dodge or damage.
                if (level == 1) {
                    EffectLayer layer = GameState.popupAd.effects;
                    EffectLayer.showHighlight(code);
                    GameState.popupAd.appendLog(target.script.name +
                            "装备【藤甲】，普杀无效", -1);
                    GameState.popupAd.effects.addShieldEffect(target.kind);
                    step2 = 8;
                    ttl = 1800;
                    endAttackSequence();
                    return false;
                }
                else if (step2 != 6 && step2 != 9) {
                    tryDragKnife(attacker, target);
                    return false;
                }
                else {
                    discardTile();
                    return false;
                }
            }
        }
        // The same step2 rule as in the armour branch, applied when no 藤甲 check took place.
        if (step2 != 6 && step2 != 9) {
            tryDragKnife(attacker, target);
        }
        else {
            discardTile();
        }
        return false;
    }


    /**
     * 目标出【闪】后的处理，依次检查目标的技能 40、70（【拖刀】）与 71。
     */
    public final void performAttack(byte distCounter) {
        GameState.popupAd.clearPrompt();
        GameState.popupAd.actionPanel.setAutoPlay(false);
        Player target = BattleActions.getPlayerAt(code);
        Player attacker;
        // One more dodge is counted before any skill check; trySpecialAction reads this count to
        // decide whether a size 5 attack needs a second dodge.
        target.state.attempts++;
        // Only the first matching skill among 40, 70 and 71 is handled, and a target without any
        // of them goes to the attacker's weapon checks.
        if (target.hasSkill(40, false)) {
            target.promptThunderStrike();
        } else if (target.hasSkill(70, false)) {
            attacker = BattleActions.getPlayerAt(tag);
            boolean audience = BattleAi.isReady(attacker);
            boolean followup = BattleAi.canReachAny(target, attacker, GameState.players);
            // 拖刀 is offered only when the target is locked, canReachAny finds a reachable player
            // and the attacker is ready. It then queues a PairAction as event 261 and waits for
            // the target, and if any condition fails the weapon checks run instead.
            if (target.state.isLocked && followup && audience) {
                byte isCounter = tag;
                PairAction pairAction = new PairAction(target.kind, isCounter);
                GameState.session.eventQueue.push(261, pairAction);
                target.beginTurn();
                if (GameState.session.kind == target.kind) {
                    String msg = "您已出闪，是否对[" + BattleActions.getPlayerAt(isCounter).script.name +
                            "]使用技能[【拖刀】]";
                    GameState.popupAd.showMessage(msg, true);
                    GameState.popupAd.actionPanel.setAutoPlay(true);
                    GameState.popupAd.actionPanel.updateButtons(true, false, true);
                }
            } else {
                trySpecialAction();
            }
        } else if (!target.hasSkill(71)) {
            trySpecialAction();
        } else if (distCounter == 1) {
            if (!target.tryAttackTarget(tag, (byte) 2)) {
                trySpecialAction();
            }
        } else {
            trySpecialAction();
        }
    }


    /**
     * 【杀】指定目标后的结算：播放效果、输出记录、重置目标的出【闪】计数并登记事件。
     */
    public final void applyHitResult(boolean isTargetIndex, boolean isCircular) {
        Player attacker = BattleActions.getPlayerAt(tag);
        Player target = BattleActions.getPlayerAt(code);
        GameState.popupAd.clearPrompt();
        GameState.popupAd.triggerEvent(tag, code);
        // size picks the attack animation: 1 to 4 use effect ids 3, 2, 6 and 30, 5 uses shot
        // effect 37 with a variant chosen by hasCharge, and other sizes show no effect.
        switch (size) {
            case 1:
                GameState.popupAd.effects.addTargetEffect(tag, 3);
                break;
            case 2:
                GameState.popupAd.effects.addTargetEffect(tag, 2);
                break;
            case 3:
                GameState.popupAd.effects.addTargetEffect(tag, 6);
                break;
            case 4:
                GameState.popupAd.effects.addTargetEffect(tag, 30);
                break;
            case 5:
                if (attacker.state.hasCharge) {
                    GameState.popupAd.effects.addShotEffect(tag, 37, 1, true);
                }
                else {
                    GameState.popupAd.effects.addShotEffect(tag, 37, 0, true);
                }
                break;
        }
        GameState.popupAd.effects.addBurnEffect(tag, level);
        // A weapon in slotF can reset the attacker's selection highlight. Type 0 does so when
        // state.name is already above zero, skill 2 is absent and active is unset, and type 5 does
        // so when two or more cards make up the attack.
        if (attacker.slotF != null) {
            if (attacker.slotF.typeId == 0) {
                if (attacker.state.name > 0 && !attacker.hasSkill(2, false)
                        && !active) {
                    EffectLayer layer = GameState.popupAd.effects;
                    EffectLayer.resetSelection(tag);
                }
            } else if (attacker.slotF.typeId == 5) {
                if (slots.length >= 2) {
                    EffectLayer layer = GameState.popupAd.effects;
                    EffectLayer.resetSelection(tag);
                }
            }
        }
        if (isTargetIndex) {
            GameState.popupAd.effects.addChainEffect(tag, slots);
        }
        String msg = attacker.script.name;
        // level picks the logged card name, and levels outside 1 to 3 log the two player names
        // with no card name between them.
        switch (level) {
            case 1:
                msg += "【杀】";
                break;
            case 2:
                msg += "【火杀】";
                break;
            case 3:
                msg += "【雷杀】";
                break;
        }
        msg +=  target.script.name + "，牌为";
        // Each index in slots is looked up in GameState.cards and its full title is appended, so a
        // two-card attack lists both cards.
        for (int i = 0; i < slots.length; i++) {
            Card tile = GameState.cards[slots[i]];
            msg += tile.getFullTitle();
        }

        GameState.popupAd.appendLog(msg, -1);

        // flag marks a 酒杀. Only the log text depends on game mode 2 (100 against 1), while
        // calculateDamage always adds exactly 1 for flag.
        if (flag) {
            if (GameState.gameMode == 2) {
                GameState.popupAd.appendLog("【酒杀】效果生效，成功伤害加100", -1);
            }
            else {
                GameState.popupAd.appendLog("【酒杀】效果生效，成功伤害加1", -1);
            }
            GameState.popupAd.effects.tickFlashes();
            GameState.popupAd.effects.addRingEffect(attacker.kind);
        }

        attacker.canAct = false;
        if (GameState.session.kind == attacker.kind) {
            GameState.popupAd.actionPanel.setAutoPlay(false);
        }
        // enabled keeps isTargetIndex for checkCounter and tryOpportunity, which both act only
        // when it is true.
        enabled = isTargetIndex;
        // Resets the target's per-attack counters: attempts counts dodges and drawCount counts the
        // armour judgements made in tryDragKnife.
        target.state.attempts = 0;
        target.state.drawCount = 0;
        target.state.pending = false;
        // state becomes 1 only when isCircular is set and Player.checkCounter returns false, and
        // is 2 otherwise. It is passed to interceptDamage, and resolveEquipEffect fires skill 24
        // only when it is 1.
        if (isCircular) {
            Player rhsPlayer;
            rhsPlayer = GameState.session;
            if (!Player.checkCounter(attacker, slots)) {
                state = 1;
            }
            else {
                state = 2;
            }
        }
        else {
            state = 2;
        }
        if (attacker.state.isActive) {
            attacker.state.isRooted = true;
        }
        attacker.state.spent = true;
        // state.name is raised only for targeted attacks; the slotF type 0 check above reads its
        // value before the raise.
        if (isTargetIndex) {
            attacker.state.name++;
        }
        // Events 15 (attacker), 17 (target) and 18 (everyone else) each replace a same-type entry
        // already on top, so every queue holds this action once on top. finalizeTurn later removes
        // exactly one top entry per player.
        if (attacker.eventQueue.peekType() == 15) {
            attacker.eventQueue.removeTop();
        }
        attacker.eventQueue.push(15, this);
        if (target.eventQueue.peekType() == 17) {
            target.eventQueue.removeTop();
        }
        target.eventQueue.push(17, this);
        // 其余玩家登记 18 号事件
        for (int i_Player = 0; i_Player < GameState.players.length; i_Player++) {
            Player targetRefer = GameState.players[i_Player];
            if (targetRefer.kind != tag && targetRefer.kind != code) {
                if (targetRefer.eventQueue.peekType() == 18) {
                    targetRefer.eventQueue.removeTop();
                }
                targetRefer.eventQueue.push(18, this);
            }
        }
        // Starts the response chain; whichever step hands control to a player stops the chain
        // until that player answers.
        checkCounter(attacker, target);
    }


    /**
     * 目标可以响应时交由目标处理，否则继续检查攻击者的技能。
     *
     * @return 是否交由目标响应
     */
    public final boolean checkCounter(Player attacker, Player target) {
        boolean counterAllowed = false;
        // The target gets to respond only for a targeted attack whose getBackupTargets result is
        // non-empty; in every other case the attacker's skill checks run.
        if (enabled) {
            BattleUnit[] illusiveAttack = BattleActions.getBackupTargets(target, attacker,
                    GameState.players, -1);
            if (illusiveAttack != null && illusiveAttack.length > 0) {
                counterAllowed = true;
                target.dispatchMessage(attacker);
            }
            if (!counterAllowed) {
                tryStabWithSkill(attacker, target);
            }
        }
        else {
            tryStabWithSkill(attacker, target);
        }
        return counterAllowed;
    }

    /**
     * 目标出【闪】后检查攻击者武器的效果（4:【贯石斧】，5:追击）。
     */
    public final void trySpecialAction() {
        Player target = BattleActions.getPlayerAt(code);
        Player attacker;
        // A size 5 attack needs two dodges: after the first, attempts is 1 and tryDragKnife asks
        // again, and after the second, attempts is 2 and the weapon checks run.
        if (size == 5 && target.state.attempts < 2) {
            tryDragKnife(BattleActions.getPlayerAt(tag), target);
        }
        else {
            // step2 3 marks that the target dodged; under dodgeResetRule, endAttackSequence clears
            // the attacker's needsRefresh only for this value.
            step2 = 3;
            attacker = BattleActions.getPlayerAt(tag);
            target = BattleActions.getPlayerAt(code);
            attacker.canAct = false;
            target.canAct = false;
            boolean processed = false;
            // Code 4 offers 贯石斧 only when getAttackActions yields at least two cards, because the
            // prompt asks for exactly two. It queues a WeaponDiscardAction as event 57 and shows
            // the cards with selection count 2 and kind 20.
            switch (BattleAi.getActionCode(attacker, target, this)) {
                case 4:
                    CardInfo[] attackActions = BattleAi.getAttackActions(attacker);
                    if (attackActions != null && attackActions.length >= 2) {
                        WeaponDiscardAction guanshi = new WeaponDiscardAction(tag, code);
                        GameState.session.eventQueue.push(57, guanshi);
                        attacker.beginTurn();
                        processed = true;
                        if (GameState.session.kind == attacker.kind) {
                            String shotPrompt = "[" + target.script.name + "]出[【闪】]，是否使用[【贯石斧】]" +
                                    "的技能效果？选择两张牌后点击确定将强制命中，点击取消后不使用【贯石斧】";
                            GameState.popupAd.statusList.clearCards();
                            GameState.popupAd.statusList.addCards(attackActions);
                            GameState.popupAd.statusList.setInfo(shotPrompt, true, 2, 20);
                        }
                    }
                    break;
                case 5:
                    // Code 5 needs a ready target and needsMove to be true; it queues a
                    // BladeKillEffect as event 165 and calls checkDuel straight away.
                    boolean hasDefence = BattleAi.isReady(target);
                    boolean duelist = BattleAi.needsMove(attacker, GameState.players,
                            GameState.gameMode, false);
                    if (hasDefence && duelist) {
                        byte destinationID = target.kind;
                        BladeKillEffect blade = new BladeKillEffect(attacker.kind, destinationID);
                        GameState.session.eventQueue.push(165, blade);
                        blade.checkDuel();
                        processed = true;
                    }
                    break;
            }
            // Without an offer made above, the dodged attack ends here with no damage.
            if (!processed)
                endAttackSequence();
        }
    }

    /**
     * 询问攻击者是否发动【烈弓】，否则继续后续检查。
     *
     * @return 是否等待攻击者选择
     */
    public final boolean tryBowSkill(Player attacker, Player target) {
        // Reach is computed before the skill check, and 烈弓 needs both; otherwise tryFollowUp
        // continues the chain and false is returned.
        boolean jueying = BattleAi.canReach(attacker, target);
        boolean triggered;
        // 烈弓 needs both the skill and canReach.
        if (attacker.hasSkill(43, false) && jueying) {
            triggered = true;
            attacker.canAct = false;
            target.canAct = false;
            byte targetID = target.kind;
            ChooseSkillAction bowAction = new ChooseSkillAction(attacker.kind, targetID);
            GameState.session.eventQueue.push(185, bowAction);
            attacker.beginTurn();
            if (GameState.session.kind == attacker.kind) {
                Player victim = BattleActions.getPlayerAt(targetID);
                String msg = "杀" + victim.script.name + "，是否使用技能【烈弓】？";
                GameState.popupAd.summaryPanel.showMessage(msg);
            }
        } else {
            tryFollowUp(attacker, target);
            triggered = false;
        }
        return triggered;
    }

    /**
     * 目标放弃出【闪】后检查攻击者的【麒麟弓】与【寒冰剑】。
     */
    public final void discardTile() {
        GameState.popupAd.clearPrompt();
        Player attacker = BattleActions.getPlayerAt(tag);
        Player target = BattleActions.getPlayerAt(code);
        GameState.popupAd.appendLog(target.script.name+"放弃", -1);
        // Code 8 (麒麟弓) is offered only when the target has slotC or slotD filled, and each filled
        // slot is shown as a choosable card (select 1, kind 22). A target with neither goes
        // straight to damage.
        switch (BattleAi.getActionCode(attacker, target, this)) {
            case 8:
                if (target.slotC == null && target.slotD == null) {
                    applyDefaultDamage();
                }
                else {
                    target.canAct = false;
                    QilinBowEffect qilin = new QilinBowEffect(tag, code);
                    GameState.session.eventQueue.push(55, qilin);
                    attacker.beginTurn();
                    if (GameState.session.kind == tag) {
                        GameState.popupAd.statusList.clearCards();
                        if (target.slotC != null) {
                            CardInfo mc = new CardInfo(target.slotCIndex, true, 1);
                            GameState.popupAd.statusList.addCardToSlot(mc);
                        }
                        if (target.slotD != null) {
                            CardInfo md = new CardInfo(target.slotDIndex, true, 1);
                            GameState.popupAd.statusList.addCardToSlot(md);
                        }
                        String msg = "[" + target.script.name+ "]放弃，是否使用[【麒麟弓】]的技能效果？点击对应的" +
                                "马后将其弃置，点击取消后不弃置" + target.script.name + "的马";
                        GameState.popupAd.statusList.setInfo(msg, true, 1, 22);
                    }
                }
                break;
            case 9:
                // Code 9 (寒冰剑) builds the target's card list, and an empty or null list falls back
                // to plain damage. Otherwise an IceSwordAction is queued as event 63, and the
                // prompt allows up to two picks (kind 21).
                CardInfo[] list = target.buildNodes(false, true, false, false);
                if (list != null && list.length > 0) {
                    target.canAct = false;
                    attacker.beginTurn();
                    IceSwordAction ice = new IceSwordAction(tag, code);
                    ice.setTargets(list);
                    GameState.session.eventQueue.push(63, ice);
                    if (GameState.session.kind == attacker.kind) {
                        GameState.popupAd.statusList.clearCards();
                        GameState.popupAd.statusList.addCards(list);
                        String msg = "[" + target.script.name+ "]放弃，是否使用[【寒冰剑】]的技能效果？最多选择两张牌后点击确定将弃掉" +
                                target.script.name + "对应的牌，点击取消后不使用【寒冰剑】，" + target.script.name + "仍掉血";
                        GameState.popupAd.statusList.setInfo(msg, true, 2, 21);
                    }
                }
                else {
                    applyDefaultDamage();
                }
                break;
            default:
                applyDefaultDamage();
                break;
        }
    }

    /**
     * 攻击类型为 3 且攻击者拥有技能 71 时尝试对目标发动，否则继续检查【雌雄剑】。
     *
     * @return 是否已发动
     */
    public final boolean tryFollowUp(Player attacker, Player target) {
        boolean dragAttack;
        // Only size 3 attacks by a holder of skill 71 try tryAttackTarget in mode 1 against the
        // target; true means it started and the chain stops here.
        if (size == 3 && attacker.hasSkill(71, false)) {
            dragAttack = attacker.tryAttackTarget(code, (byte) 1);
        }
        else
            dragAttack = false;
        if (!dragAttack) {
            trySwordSkill(attacker, target);
        }
        return dragAttack;
    }


    /**
     * 交给目标处理受到的伤害，未被接管时结算伤害。
     */
    public final void applyDefaultDamage() {
        Player attacker = BattleActions.getPlayerAt(tag);
        Player target = BattleActions.getPlayerAt(code);
        attacker.canAct = false;
        target.canAct = false;
        // cost derives the damage record from all players, and interceptDamage receives it along
        // with level, state and slots before calculateDamage may run.
        int damageRecord = cost(GameState.players);
        // A true result from interceptDamage means the target has taken over the damage, and
        // calculateDamage is not run.
        if (!target.interceptDamage(tag, damageRecord, level, state, slots)) {
            calculateDamage();
        }
    }

    /**
     * 询问攻击者是否发动【雌雄剑】，否则继续检查【朱雀羽扇】。
     *
     * @return 是否等待攻击者选择
     */
    public final boolean trySwordSkill(Player attacker, Player target) {
        boolean damageless = false;
        int result = BattleAi.getActionCode(attacker, target, this);
        // Code 3 queues an ActionTarget as event 164 and waits for the attacker, and any other
        // code moves on to tryFeatherFanSkill.
        switch (result) {
            case 3:
                damageless = true;
                attacker.canAct = false;
                target.canAct = false;
                byte destinationID = target.kind;
                attacker.beginTurn();
                ActionTarget attackInfo = new ActionTarget(attacker.kind, destinationID);
                GameState.session.eventQueue.push(164, attackInfo);
                if (GameState.session.kind == attacker.kind) {
                    GameState.popupAd.summaryPanel.showMessage("您是否使用【雌雄剑】的技能效果？");
                }
                break;
            default:
                tryFeatherFanSkill(attacker, target);
                break;
        }
        return damageless;
    }

    /**
     * 计算并造成【杀】的伤害，包括加成与防具效果。
     */
    public final void calculateDamage() {
        Player attacker = BattleActions.getPlayerAt(tag);
        Player target = BattleActions.getPlayerAt(code);
        attacker.canAct = false;
        target.canAct = false;
        // Damage starts at 1. 裸衣 (size 4) and 狂暴 (evadeBonus above zero) exclude each other, so at
        // most one of them adds a point. 酒杀 and 古锭刀 (code 12 against a target with an empty
        // linkSet) each add one more. For example, a size 4 酒杀 with 古锭刀 deals 4.
        int amount = 1;
        if (size == 4) {
            amount++;
            GameState.popupAd.appendLog("【裸衣】伤害＋1", -1);
        }
        else if (attacker.state.evadeBonus > 0) {
            amount++;
            GameState.popupAd.appendLog("【狂暴】伤害＋1", -1);
        }
        if (flag) {
            amount++;
            GameState.popupAd.appendLog("【酒杀】伤害＋1", -1);
        }
        if (BattleAi.getActionCode(attacker, target, this) == 12 &&
                target.linkSet.size <= 0) {
            amount++;
            GameState.popupAd.appendLog("【古锭刀】效果触发，伤害＋1", -1);
            EffectLayer showEffectLayer = GameState.popupAd.effects;
            EffectLayer.resetSelection(attacker.kind);
        }

        Player victim = target;
        // Armour counts only when hasCoverage is false. Shield type 2 adds one to fire (level 2)
        // damage, and type 3 caps damage at 1, logging only when the amount was higher: for
        // example, 3 becomes 1.
        if (!BattleAi.hasCoverage(attacker, slots, visible) && victim.slotE != null) {
            switch (victim.slotE.shieldType) {
                case 2:
                    switch (level) {
                        case 2:
                            amount++;
                            GameState.popupAd.appendLog("火杀【藤甲】，伤害＋1", -1);
                            EffectLayer showEffectLayer = GameState.popupAd.effects;
                            EffectLayer.showHighlight(victim.kind);
                            break;
                        default:
                            break;
                    }
                    break;
                case 3:
                    if (amount > 1) {
                        GameState.popupAd.appendLog(victim.script.name+"装备【白银狮子】，只造成1点伤害", -1);
                        EffectLayer showEffectLayer = GameState.popupAd.effects;
                        EffectLayer.showHighlight(victim.kind);
                    }
                    amount = 1;
                    break;
            }
        }
        // index6 is clamped to zero or more; endAttackSequence and resolveEquipEffect read it
        // later.
        index6 = amount < 0 ? 0 : amount;
        // Fire or thunder damage copies isMarked into isHidden on the victim before the damage is
        // applied.
        if (index6 > 0 && (level == 2 || level == 3)) {
            victim.isHidden = victim.isMarked;
        }

        if (index6 > 0) {
            if (level == 2) {
                GameState.popupAd.effects.addHitEffect(victim.kind);
            }
            else if (level == 3) {
                GameState.popupAd.effects.addMoveEffect(victim.kind);
            }
            // index6 takes whatever takeDamage returns, so later chain damage and skill triggers
            // use the amount actually dealt.
            index6 = victim.takeDamage(index6, level, false, true);
            // With strict (背水) on, the victim's whole remaining counter is added to the damage
            // and the counter is zeroed, so the callForHelp branch below is taken. For example, a
            // remaining counter of 3 turns 1 damage into 4 and leaves the counter at 0.
            if (GameState.resources.strict && attacker.depth <= 1 &&
                    victim.depth > 0) {
                index6 += victim.depth;
                victim.depth = 0;
                String msg = "【背水】效果触发，" + victim.script.name + "进入濒死状态";
                GameState.popupAd.appendLog(msg, -1);
                GameState.popupAd.showMessage(msg, false);
            }
            // A dead victim ends processing here without calling endAttackSequence. Otherwise a
            // victim at zero depth or below is sent to callForHelp, and one above zero continues
            // to advanceCombat.
            if (!victim.isDead()) {
                if (victim.depth <= 0) {
                    victim.callForHelp(tag);
                } else {
                    advanceCombat();
                }
            }
        }
        else
            endAttackSequence();
    }

    /**
     * 询问攻击者是否发动【朱雀羽扇】，否则继续后续检查。
     *
     * @return 是否等待攻击者选择
     */
    public final boolean tryFeatherFanSkill(Player attacker, Player target) {
        boolean damageless = false;
        // Code 11 queues a DelayedTrickEffect as event 170 and waits for the attacker, and any
        // other code moves on to tryOpportunity.
        switch (BattleAi.getActionCode(attacker, target, this)) {
            case 11:
                damageless = true;
                attacker.canAct = false;
                target.canAct = false;
                byte destinationID = target.kind;
                attacker.beginTurn();
                DelayedTrickEffect attackInfo =
                        new DelayedTrickEffect(attacker.kind, destinationID);
                GameState.session.eventQueue.push(170, attackInfo);
                if (GameState.session.kind == attacker.kind) {
                    GameState.popupAd.summaryPanel.showMessage("您是否使用【朱雀羽扇】的技能效果？");
                }
                break;
            default:
                tryOpportunity(attacker, target);
                break;
        }
        return damageless;
    }

    /**
     * 攻击者拥有技能 62 时由其处理，否则结算目标受到伤害后的技能。
     */
    public final void advanceCombat() {
        Player attacker = BattleActions.getPlayerAt(tag);
        Player target = BattleActions.getPlayerAt(code);
        // When the attacker is able, has skill 62 (烈刃) and takes up its 拼点 with the target,
        // nothing continues from this method. (This called isOwnedAt, a defence-horse query.)
        if (attacker.isDisabled ||
                (!attacker.hasSkill(62, false)) ||
                !attacker.tryPinDuel(target.kind)) {
            // tryPinDuel is only called when the attacker is not disabled and has skill 62,
            // because the condition short-circuits; a false result from it also leads here.
            resolveEquipEffect();
        }
    }

    /**
     * 目标或攻击者拥有技能 65 时检查所用的牌。
     *
     * @return 是否已处理
     */
    public final boolean tryOpportunity(Player attacker, Player target) {
        boolean lingering = false;
        // Only targeted attacks are checked, and the target's skill 65 is tested before the
        // attacker's. Either one needs hasAllyCell on the used cards, and a true result stops the
        // chain with the target frozen.
        if (enabled) {
            if (target.hasSkill(65, false)) {
                if (BattleAi.hasAllyCell(slots, attacker)) {
                    target.canAct = false;
                    lingering = true;
                }
            } else if (attacker.hasSkill(65, false)) {
                if (BattleAi.hasAllyCell(slots, attacker)) {
                    target.canAct = false;
                    lingering = true;
                }
            }
        }
        if (!lingering) {
            tryShieldSkill(attacker, target);
        }
        return lingering;
    }

    /**
     * 目标受到伤害后按优先级触发其技能，未触发时结束本次攻击。
     */
    public final void resolveEquipEffect() {
        boolean unsheathed = false;
        Player attacker = BattleActions.getPlayerAt(tag);
        Player target = BattleActions.getPlayerAt(code);
        // Only the first skill the target holds, in the order 24, 32, 54, 26, 28, 64, is
        // considered, even when its own condition then fails. For example, skill 24 with state 2
        // ends the attack without trying skill 32.
        if (target.isDisabled) {
            //do nothing
        }
        else if (target.hasSkill(24, false)) {
            if (state == 1) {
                unsheathed = true;
                byte offsetTrig = tag;
                target.triggerSkillResponse(slots);
            }
        }
        else if (target.hasSkill(32, false)) {
            unsheathed = true;
            target.sendPlayerEvent(index6);
        }
        else if (target.hasSkill(54, false)) {
            unsheathed = true;
            target.promptSkillAfterDamage();
        }
        else if (target.hasSkill(26, false)) {
            // Skills 26 and 28 strike back at the attacker, so they fire only while the attacker
            // is not disabled.
            if (!attacker.isDisabled) {
                unsheathed = true;
                target.sendCounterattack(tag);
            }
        }
        else if (target.hasSkill(28, false)) {
            if (!attacker.isDisabled) {
                unsheathed = true;
                target.sendRetaliation(tag);
            }
        }
        else if (target.hasSkill(64, false)) {
            // For skill 64, applyDamageEffect's result alone decides whether the attack ends here.
            unsheathed = target.applyDamageEffect(index6);
        }
        if (!unsheathed)
            endAttackSequence();
    }

    /**
     * 检查目标的【仁王盾】，然后继续检查【藤甲】。
     *
     * @return 【仁王盾】是否生效
     */
    public final boolean tryShieldSkill(Player attacker, Player target) {
        boolean deathless = false;
        // Code 2 against a target with armour only resets the attacker's selection highlight and
        // does not change the flow.
        if (BattleAi.getActionCode(attacker, target, this) == 2) {
            if (target.slotE != null) {
                EffectLayer showEffectLayer = GameState.popupAd.effects;
                EffectLayer.resetSelection(tag);
            }
        }
        if (!BattleAi.hasCoverage(attacker, slots, visible)) {
            Player[] players = GameState.players;
            if (BattleAi.hasTerrainType(target, 1)) {
                // 仁王盾 voids the attack when allCellsClear holds, and step2 4 records it.
                // Otherwise the chain continues to the 藤甲 check.
                deathless = BattleAi.allCellsClear(slots, attacker);
                if (deathless) {
                    GameState.popupAd.appendLog(target.script.name + "【仁王盾】" +
                            "技能效果被触发，无需出闪", -1);
                    GameState.popupAd.effects.addShieldEffect(target.kind);
                    step2 = 4;
                    ttl = 1800;
                    endAttackSequence();
                    return deathless;
                }
                // A failed 仁王盾 still goes on to the 藤甲 check and the dodge decision.
                GameState.popupAd.appendLog(target.script.name + "【仁王盾】无效", -1);
                resolveBlockedAttack(attacker, target);
                return deathless;
            }
        }
        resolveBlockedAttack(attacker, target);
        return deathless;
    }

    /**
     * 结束本次攻击；火杀、雷杀造成伤害时先进行连环伤害。
     */
    public final void endAttackSequence() {
        GameState.popupAd.resetUnits();
        ttl = 1800;
        Player attacker = BattleActions.getPlayerAt(tag);
        Player victim = BattleActions.getPlayerAt(code);
        attacker.canAct = false;
        victim.canAct = false;

        // Under dodgeResetRule the attacker's needsRefresh is cleared only when the attack ended
        // by a dodge (step2 3) and set for every other ending. tryDragKnife requires needsRefresh
        // on a target before it may dodge.
        if (GameState.resources.dodgeResetRule) {
            if (step2 == 3) {
                attacker.state.needsRefresh = false;
            }
            else {
                attacker.state.needsRefresh = true;
            }
        }

        boolean contingency = false;
        // Only fire (level 2) and thunder (level 3) that dealt damage start chain damage. When
        // triggerChainDamage reports that it took over, finishAttack is left for later.
        if (index6 > 0 && (level == 3 || level == 2)) {
            byte party;
            byte isEventAction;
            // Fire maps to party 2 with flag 0 and thunder to party 3 with flag 1 for
            // triggerChainDamage.
            if (level == 2) {
                isEventAction = 0;
                party = 2;
            }
            else {
                isEventAction = 1;
                party = 3;
            }
            Player rhsPlayer = GameState.session;
            contingency = Player.triggerChainDamage(tag, code, slots,
                    party, index6, isEventAction);
        }
        if (!contingency) {
            finishAttack();
        }
    }

    /**
     * 判断目标能否出【闪】：不能时进入放弃流程，装备防具 0 时先进行判定，否则提示目标出【闪】。
     *
     * @return 是否已进行防具判定
     */
    public final boolean tryDragKnife(Player attacker, Player target) {
        boolean bowgi;
        // Dodging needs canDodge, no rage and visible unset. If any of these fails, the target is
        // treated as having given up and goes straight to discardTile.
        if (target.state.needsRefresh && target.state.evadeBonus <= 0 && !visible) {
            if (!BattleAi.hasCoverage(attacker, slots, visible)) {
                Player[] players = GameState.players;
                if (BattleAi.hasTerrainType(target, 0)) {
                    // Armour type 0 runs a judgement through askSkillUse before the dodge prompt,
                    // counted in drawCount. For size 5 a second judgement is allowed: drawCount 0
                    // judges and becomes 1, drawCount 1 judges again and becomes 2, and drawCount
                    // 2 shows the prompt. Other sizes prompt from drawCount 1 onward.
                    if (target.state.drawCount > 0 &&
                            (size != 5 || target.state.drawCount > 1)) {
                        reportBlockedEscape(attacker, target);
                        return false;
                    }
                    target.state.drawCount++;
                    attacker.canAct = false;
                    target.canAct = false;
                    target.askSkillUse(code, (byte) 1);
                    return true;
                }
            }
            // Without type 0 armour, or when hasCoverage is true, the target is prompted to dodge
            // directly.
            reportBlockedEscape(attacker, target);
            bowgi = false;
        }
        else {
            // visible selects the 拖刀 wording of the cannot-dodge message; either way, the target
            // gives up through discardTile.
            if (visible) {
                String msg = "【拖刀】" + target.script.name + "不能出【闪】";
                GameState.popupAd.appendLog(msg, -1);
                GameState.popupAd.showMessage(msg, false);
            }
            else {
                String msg = target.script.name + "不能出【闪】";
                GameState.popupAd.appendLog(msg, -1);
                GameState.popupAd.showMessage(msg, false);
            }
            discardTile();
            bowgi = false;
        }
        return bowgi;
    }

    /**
     * 每次攻击最多一次的后续效果，未触发时结束回合处理。
     */
    public final void finishAttack() {
        Player attacker = BattleActions.getPlayerAt(tag);
        Player target = BattleActions.getPlayerAt(code);
        boolean available = BattleAi.isReady(target);
        boolean reachable = BattleAi.needsMove(attacker, GameState.players, GameState.gameMode, false);
        boolean annotated = false;
        // The follow-up runs at most once per attack because active is set before the step2 test,
        // so even a non-matching step2 spends the chance. It needs followUpRule, a ready target
        // and needsMove. It queues a SlashEffect as event 178 only for step2 2, 5, 6, 7 or 9.
        if (!active && GameState.resources.followUpRule && available && reachable) {
            active = true;
            if (step2 == 2 || step2 == 6 || step2 == 9 ||
                    step2 == 5 || step2 == 7) {
                byte destinationID = target.kind;
                SlashEffect pedastrain = new SlashEffect(attacker.kind, destinationID);
                GameState.session.eventQueue.push(178, pedastrain);
                pedastrain.checkSlash();
                annotated = true;
            }
        }
        if (!annotated)
            finalizeTurn();
    }

    /**
     * 清除各玩家的事件，并继续队列中的上一个事件或交还攻击者的操作权。
     */
    public final void finalizeTurn() {
        // Removes the top entry of every player's queue, undoing the 15, 17 and 18 entries pushed
        // in applyHitResult.
        for (int i_Player = 0; i_Player < GameState.players.length; i_Player++)
            GameState.players[i_Player].eventQueue.removeTop();

        // After the pops, the session's next event decides who continues. 51–53 end the borrow
        // action, 66 moves the action phase to its next target, 212/213 resume the chain at its
        // current entry and 262 resumes an enclosing attack's weapon checks. Anything else hands
        // control back to the attacker, or pops type 4 when the attacker is disabled. (51–53 and
        // 66 were swapped here: every other table, and the host, has 51–53 = BorrowBladeAction
        // and 66 = ActionPhase.)
        switch (GameState.session.eventQueue.peekState()) {
            case 66:
                ActionPhase mainHold = (ActionPhase) GameState.session.eventQueue.peekCard();
                mainHold.advanceTurn();
                break;
            case 51:
            case 52:
            case 53:
                ((BorrowBladeAction) GameState.session.eventQueue.peekCard()).
                        calculateDamage();
                break;
            case 212:
            case 213:
                ChaosSkillAction chainAction = (ChaosSkillAction) GameState.session.eventQueue.peekCard();
                // Marks the current entry of the chain action as done before it resumes: with mode
                // 3, values[2] becomes 2 and state becomes 2.
                chainAction.values[chainAction.mode - 1] = 2;
                chainAction.state = (byte) (chainAction.mode - 1);
                chainAction.advanceChaos();
                break;
            case 262:
                GameState.session.eventQueue.peekCard();
                // Unwinds the session queue to event 262 and resumes the enclosing attack's weapon
                // checks through trySpecialAction on the action found there.
                GameState.session.eventQueue.popToState(262);
                CardAttackAction caa = (CardAttackAction) GameState.session.eventQueue.peekCard();
                caa.trySpecialAction();
                break;
            default:
                GameState.popupAd.actionPanel.setAutoPlay(false);
                Player attacker = BattleActions.getPlayerAt(tag);
                // A disabled attacker has its queue unwound to event 4; otherwise the attacker
                // gets its turn back, with buttons enabled only on its own client.
                if (attacker.isDisabled) {
                    attacker.eventQueue.popToState(4);
                } else {
                    attacker.beginTurn();
                    if (GameState.session.kind == attacker.kind) {
                        GameState.popupAd.actionPanel.setAutoPlay(true);
                        GameState.popupAd.actionPanel.updateButtons(true, true, false);
                    }
                }
                break;
        }
    }
}
