/*
 * Lays out a three-button battle panel (play, cancel, end turn) and, whenever onChildInserted
 * receives one of those buttons, turns the player's current hand selection into an ActionResult or
 * a discard. updateButtons decides which buttons are attached and enabled. moveTo places them and
 * records their coordinates in two static arrays. setAutoPlay and reset switch the panel off. For
 * the play button, the selected card indices, the event code at the head of the session player's
 * event queue and the card's tier and type together pick either an action object or a rejection
 * text, and the result is handed to Player.handleAction. For the cancel button, the selection is
 * checked against the number of cards the player must discard and sent as a DiscardAction2.
 */
package app.ui;

import app.battle.BattleActions;
import app.battle.Player;
import app.game.GameState;
import app.slots.ActionResult;
import app.slots.BattleAi;
import app.slots.BattleUnit;
import app.util.ObjectList;
import com.rentenix.manager.Container;
import com.rentenix.manager.Widget;
import com.rentenix.manager.WidgetContainer;
import game.action.ArmorAction;
import game.action.BorrowBladeAction;
import game.action.CardPlay;
import game.action.ChainStrike;
import game.action.ChoiceAction;
import game.action.ChoiceBridge;
import game.action.ComboAction;
import game.action.DelayedSkill;
import game.action.DiscardAction2;
import game.action.DrawAction;
import game.action.DrawAction3;
import game.action.DrawSkill;
import game.action.DuelAction;
import game.action.DyingAction;
import game.action.FireAttack;
import game.action.JudgeSkill;
import game.action.PinDuelEffect;
import game.action.QueueAction;
import game.action.SequenceAction;
import game.action.CardBase;
import game.action.TargetAction;
import game.action.TargetedAction2;
import game.action.TimedEffect;
import game.action.TwoCardDraw;
import game.action.ActiveEffect;
import game.card.BaseCard;
import game.card.SmartExpressCard;

/**
 * Container whose only children are the three buttons created in the constructor; updateButtons
 * decides which of them are attached at any time.
 */
public final class BattleActionPanel extends WidgetContainer {
   /**
    * Shared by every instance: the {x, y} of the play button, rewritten on each moveTo, so moving
    * a second panel overwrites the first one's values.
    */
   public static final int[] primaryOffsets = new int[2];
   /**
    * Also static and rewritten by moveTo: the {x, y} of the single slot that the cancel and
    * end-turn buttons share.
    */
   public static final int[] secondaryOffsets = new int[2];
   private Widget cancelButton;
   private Widget endTurnButton;
   private Widget playButton;

   /**
    * Creates the three buttons once. Every updateButtons call reuses them rather than recreating
    * them, so each button keeps its enabled state until updateButtons or setAutoPlay changes it.
    */
   public BattleActionPanel(Container container) {
      super(container);
      
      // Fixed panel size; moveTo changes only the position, never these values.
      this.width = 92;
      this.height = 88;
      this.playButton = new ToggleOption(null, ItemSprites.playIcon);
      this.cancelButton = new ToggleOption(null, ItemSprites.cancelIcon);
      this.endTurnButton = new ToggleOption(null, ItemSprites.endTurnIcon);
   }
   /**
    * Rebuilds the child list in a fixed order: play first, then cancel and/or end turn. Example:
    * (false, false, true) attaches a disabled play button plus an enabled end-turn button; (true,
    * false, false) attaches an enabled play button plus a disabled cancel button.
    */
   public final void updateButtons(boolean playEnabled, boolean showCancel, boolean showEndTurn) {
      // Detaching everything first means that calling this again with the same flags never
      // attaches a button twice.
      this.clear();
      this.playButton.setEnabled(playEnabled);
      this.addChild(this.playButton);
      if (showCancel) {
         this.addChild(this.cancelButton);
         this.cancelButton.setEnabled(true);
      }

      if (showEndTurn) {
         this.addChild(this.endTurnButton);
         this.endTurnButton.setEnabled(true);
      }

      // With neither flag set, a disabled cancel button is still attached, so the second slot is
      // never left empty. With both flags true, cancel and end turn are both attached and, per
      // moveTo, sit at the same position.
      if (!showCancel && !showEndTurn) {
         this.addChild(this.cancelButton);
         this.cancelButton.setEnabled(false);
      }

   }
   /**
    * Moves the panel, then places the buttons relative to its new origin. Example: moveTo(10, 20)
    * with a play button 30 high puts play at (11, 24) and the second slot at (11, 20 + 5 + 30 + 6)
    * = (11, 61).
    */
   @Override
   public final void moveTo(int x, int y) {
      super.moveTo(x, y);
      primaryOffsets[0] = x + 1;//出牌按钮
      primaryOffsets[1] = y + 4;
      secondaryOffsets[0] = x + 1;//取消按钮
      // The second row depends on playButton.height at the time of this call; if that height
      // changes later, moveTo has to run again.
      secondaryOffsets[1] = y + 5 + this.playButton.height + 6;
      this.playButton.moveTo(primaryOffsets[0], primaryOffsets[1]);
      this.cancelButton.moveTo(secondaryOffsets[0], secondaryOffsets[1]);
      // End turn takes the same spot as cancel; updateButtons decides which of the two is
      // attached.
      this.endTurnButton.moveTo(secondaryOffsets[0], secondaryOffsets[1]);
   }
   /**
    * Reacts to one of the panel's buttons. The order matters: a paused game is resumed first, then
    * nothing more happens unless GameState.ready is false, and auto-play blocks every button with
    * a message. child is compared by identity with the three fields, so any other widget is
    * ignored.
    */
   @Override
   public final void onChildInserted(Widget child, int index) {
      super.onChildInserted(child, index);
      if (GameState.paused) {
         GameState.resumeGame();
      }

      // Every button reaction below sits inside this check; with GameState.ready true, the call
      // does no more than resume a paused game.
      if (!GameState.ready) {
         //如果玩家托管
         if (GameState.session.autoPlay) {
            // Returns right after the message, so the selection and the event queue are left
            // untouched.
            GameState.popupAd.showMessage("请先取消托管", false);
            return;
         }

         if (child == this.playButton) {
            Player player = GameState.session;
            // Indices into GameState.cards chosen in the popup's menu panel. null and an empty
            // array are treated alike and both lead to the 'select a card' message.
            int[] selected = GameState.popupAd.menuPanel.getSelectedIds();
            if (selected != null && selected.length > 0) {
               // State of the entry at the head of the event queue. It chooses between
               // queue-driven handling and ordinary card play, and is also passed through to the
               // BattleActions helpers.
               int eventCode = player.eventQueue.peekState();
               Player[] players = GameState.players;
               // Filled by one branch below. In this method, every rejection sets code 2 together
               // with a message, while codes 1 and 3 are set together with an action object.
               ActionResult result = new ActionResult();
               if (selected.length >= 2) {
                  // Two cards are accepted only as a pair, when slotF holds an item of typeId 5;
                  // both indices then go to applyKillAction together. Three or more cards, or two
                  // cards without that item, are rejected.
                  if (player.slotF != null && player.slotF.typeId == 5 && selected.length == 2) {
                     BattleActions.applyKillAction(result, selected, player, players, eventCode);
                  } else {
                     result.code = 2;
                     result.message = "您不能同时出多张牌";
                  }
               } else {
                  // From here exactly one card is selected; its index is either stored into a
                  // queued action or used to index GameState.cards.
                  int cardIndex = selected[0];
                  // Set when a queued event consumes the card. This skips the tier and type
                  // dispatch entirely, so for these events the card's own kind is never checked.
                  boolean handled = false;
                  // pending events that consume the chosen card directly
                  switch(eventCode) {
                  // The head of the queue is peeked, not removed, and the chosen index is written
                  // into it before it is returned as the action; the cast assumes the queued
                  // object matches this event code.
                  case 202:
                     handled = true;
                     CardBase drawSkill = (CardBase)player.eventQueue.peek();
                     drawSkill.offset = cardIndex;
                     result.code = 1;
                     result.action = drawSkill;
                     break;
                  // Same pattern as the case above, but the index goes into the effect's slot
                  // field.
                  case 251:
                     handled = true;
                     PinDuelEffect pinEffect = (PinDuelEffect)player.eventQueue.peek();
                     pinEffect.slot = cardIndex;
                     result.code = 1;
                     result.action = pinEffect;
                     break;
                  // Unlike the two cases above, the combo object itself is left unchanged and the
                  // index travels separately in result.index. As the last case, it needs no break.
                  case 256:
                     handled = true;
                     ComboAction combo = (ComboAction)player.eventQueue.peek();
                     result.code = 1;
                     result.action = combo;
                     result.index = cardIndex;
                  }

                  if (!handled) {
                     // tier selects the card family: 0 is cast to BaseCard, 5 to SmartExpressCard,
                     // and each of 1 to 4 wraps the card in a different action class. A tier
                     // outside 0 to 5, like a BaseCard type outside 0 to 3, matches no case and
                     // leaves result as constructed.
                     switch(GameState.cards[cardIndex].tier) {
                     case 0:
                        switch(((BaseCard)GameState.cards[cardIndex]).type) {
                        case 0:
                           // A single card goes through the same helper as the two-card pair
                           // above, as a one-element array.
                           BattleActions.applyKillAction(result, new int[]{cardIndex}, player, players, eventCode);
                           break;
                        case 1:
                           // The byte 0 and true arguments are fixed on this path; the helper
                           // fills result itself.
                           BattleActions.applyPlayerAction(result, cardIndex, player, players, eventCode, (byte)0, true);
                           break;
                        case 2:
                           // The messages here name the peach card; it is accepted only under
                           // event codes 4 and 12.
                           switch(eventCode) {
                           case 4:
                              // Under code 4, resources.desperate rejects the card before the
                              // health condition is even checked.
                              if (GameState.resources.desperate) {
                                 result.code = 2;
                                 result.message = "【绝境】:您现在不能出桃";
                              } else if (player.depth < player.scriptOffset) {
                                 // Accepted only while depth is below scriptOffset, so equal
                                 // values fall to the 'no missing health' rejection. The action's
                                 // source and target are both the player's kind.
                                 result.code = 1;
                                 DelayedSkill peach = new DelayedSkill(player.kind, player.kind, cardIndex);
                                 result.action = peach;
                              } else {
                                 result.code = 2;
                                 result.message = "您没有少血不能出桃";
                              }
                              break;
                           // Under code 12 no condition is checked, and the target is the kind of
                           // the DyingAction at the head of the queue rather than the player, so
                           // the card can be used on another unit.
                           case 12:
                              DyingAction dying = (DyingAction)player.eventQueue.peek();
                              result.code = 1;
                              DelayedSkill rescue = new DelayedSkill(player.kind, dying.kind, cardIndex);
                              result.action = rescue;
                              break;
                           default:
                              result.code = 2;
                              result.message = "您现在不能出桃";
                           }
                           break;
                        // The wine card, per its messages: allowed once per turn under code 4, and
                        // only on oneself under code 12.
                        case 3:
                           switch(eventCode) {
                           case 4:
                              // A true state.armed rejects the card with the once-per-turn
                              // message; this branch only reads the flag.
                              if (player.state.armed) {
                                 result.code = 2;
                                 result.message = "每回合最多使用一次【酒】";
                              } else {
                                 result.code = 1;
                                 TargetAction wine = new TargetAction(player.kind, cardIndex);
                                 result.action = wine;
                              }
                              break;
                           case 12:
                              DyingAction dying = (DyingAction)player.eventQueue.peek();
                              // Compares the dying unit's kind with the player's; any other dying
                              // unit gets the 'self only' rejection.
                              if (dying.kind == player.kind) {
                                 result.code = 1;
                                 TargetAction wine = new TargetAction(player.kind, cardIndex);
                                 result.action = wine;
                              } else {
                                 result.code = 2;
                                 result.message = "酒只能对自己使用";
                              }
                              break;
                           default:
                              result.code = 2;
                              result.message = "您现在不能使用酒";
                           }
                        }
                        break;
                     // Tiers 1 to 4 are accepted only under event code 4 and never look at
                     // targets. Each builds one action from the player's kind and the card index,
                     // and their messages name weapon, armor, defensive horse and attack horse, in
                     // that order.
                     case 1:
                        switch(eventCode) {
                        case 4:
                           result.code = 1;
                           ChoiceAction weaponAction = new ChoiceAction(player.kind, cardIndex);
                           result.action = weaponAction;
                           break;
                        default:
                           result.code = 2;
                           result.message = "您现在不能装备武器";
                        }
                        break;
                     case 2:
                        switch(eventCode) {
                        case 4:
                           result.code = 1;
                           JudgeSkill armorAction = new JudgeSkill(player.kind, cardIndex);
                           result.action = armorAction;
                           break;
                        default:
                           result.code = 2;
                           result.message = "您现在不能装备防具";
                        }
                        break;
                     case 3:
                        switch(eventCode) {
                        case 4:
                           result.code = 1;
                           QueueAction defenseHorse = new QueueAction(player.kind, cardIndex);
                           result.action = defenseHorse;
                           break;
                        default:
                           result.code = 2;
                           result.message = "您现在不能装备防御马";
                        }
                        break;
                     case 4:
                        switch(eventCode) {
                        case 4:
                           result.code = 1;
                           ActiveEffect attackHorse = new ActiveEffect(player.kind, cardIndex);
                           result.action = attackHorse;
                           break;
                        default:
                           result.code = 2;
                           result.message = "您现在不能装备攻击马";
                        }
                        break;
                     case 5:
                        // Label that every inner case uses to leave the type switch directly. A
                        // plain break would exit only the inner event-code switch and fall through
                        // into the next card type.
                        trickTypes:
                        switch(((SmartExpressCard)GameState.cards[cardIndex]).type) {
                        case 0:
                           // Most trick types follow one pattern: a target list is computed, a
                           // null list is rejected, and otherwise findOwnIndex picks the code, 1
                           // with the found index or 3 with -1 in its place.
                           switch(eventCode) {
                           case 4:
                              // A null return means there is no legal target, which leads to the
                              // rejection below.
                              result.targets = BattleActions.findDuelTargets(player, players, cardIndex, false);
                              if (result.targets == null) {
                                 result.code = 2;
                                 result.message = "您没有可以决斗的目标";
                              } else {
                                 // duelCode comes from BattleAi and is passed into the action
                                 // unchanged in both outcomes.
                                 byte duelCode = BattleAi.getDuelCode(player);
                                 byte ownIndex = BattleActions.findOwnIndex(player);
                                 if (ownIndex >= 0) {
                                    result.code = 1;
                                    // ownIndex fills two argument positions of the action.
                                    DuelAction duel = new DuelAction(player.kind, ownIndex, ownIndex, cardIndex, duelCode);
                                    result.action = duel;
                                 } else {
                                    result.code = 3;
                                    DuelAction duel = new DuelAction(player.kind, (byte)-1, (byte)-1, cardIndex, duelCode);
                                    result.action = duel;
                                 }
                              }
                              break trickTypes;
                           default:
                              result.code = 2;
                              result.message = "您现在不能出决斗";
                              break trickTypes;
                           }
                        case 1:
                           switch(eventCode) {
                           case 4:
                              // The dismantle search takes byte 0, and the same byte 0 is repeated
                              // in the DrawAction built below.
                              BattleUnit[] dismantleTargets = BattleActions.findDismantleTargets(player, players, cardIndex, (byte)0);
                              result.targets = dismantleTargets;
                              if (result.targets == null) {
                                 result.code = 2;
                                 result.message = "您没有可以过河拆桥的目标";
                              } else {
                                 byte ownIndex = BattleActions.findOwnIndex(player);
                                 if (ownIndex >= 0) {
                                    result.code = 1;
                                    DrawAction dismantle = new DrawAction(player.kind, ownIndex, cardIndex, (byte)0);
                                    result.action = dismantle;
                                 } else {
                                    result.code = 3;
                                    DrawAction dismantle = new DrawAction(player.kind, (byte)-1, cardIndex, (byte)0);
                                    result.action = dismantle;
                                 }
                              }
                              break trickTypes;
                           default:
                              result.code = 2;
                              result.message = "您现在不能出过河拆桥";
                              break trickTypes;
                           }
                        case 2:
                           switch(eventCode) {
                           case 4:
                              // Builds the steal target list in place rather than through a
                              // helper: each player that passes BattleAi.isStealable is collected
                              // in array order, and the loop also visits the session player.
                              ObjectList candidates = new ObjectList(players.length);

                              for(int i = 0; i < players.length; ++i) {
                                 Player other = players[i];
                                 if (BattleAi.isStealable(player, other, players, cardIndex)) {
                                    candidates.add(other);
                                 }
                              }

                              BattleUnit[] stealTargets;
                              // An empty candidate list becomes null rather than a zero-length
                              // array, so the shared null check below rejects it.
                              if (candidates.size > 0) {
                                 stealTargets = new BattleUnit[candidates.size];

                                 for(int i = 0; i < stealTargets.length; ++i) {
                                    stealTargets[i] = (BattleUnit)candidates.get(i);
                                 }
                              } else {
                                 stealTargets = null;
                              }

                              result.targets = stealTargets;
                              if (result.targets == null) {
                                 result.code = 2;
                                 result.message = "您没有可以顺手牵羊的目标";
                              } else {
                                 byte ownIndex = BattleActions.findOwnIndex(player);
                                 if (ownIndex >= 0) {
                                    result.code = 1;
                                    DrawSkill steal = new DrawSkill(player.kind, ownIndex, cardIndex);
                                    result.action = steal;
                                 } else {
                                    result.code = 3;
                                    DrawSkill steal = new DrawSkill(player.kind, (byte)-1, cardIndex);
                                    result.action = steal;
                                 }
                              }
                              break trickTypes;
                           default:
                              result.code = 2;
                              result.message = "您现在不能出顺手牵羊";
                              break trickTypes;
                           }
                        case 3:
                           switch(eventCode) {
                           case 4:
                              int[] cardIndices = new int[]{cardIndex};
                              // Per its message this is the arrow card. There is no target search:
                              // BattleAi computes a byte array of codes from the one-element index
                              // array, and under event 4 the play is accepted at once with code 1.
                              byte[] arrowCodes = BattleAi.getArrowTargetCodes(player, players, cardIndices);
                              result.code = 1;
                              TargetedAction2 arrows = new TargetedAction2(player.kind, cardIndices, arrowCodes, (byte)1);
                              result.action = arrows;
                              break trickTypes;
                           default:
                              result.code = 2;
                              result.message = "您现在不能出万箭齐发";
                              break trickTypes;
                           }
                        // Same immediate acceptance as type 3, but with codes from
                        // getInvasionCodes and the single card index instead of an array.
                        case 4:
                           switch(eventCode) {
                           case 4:
                              byte[] invasionCodes = BattleAi.getInvasionCodes(player, players, cardIndex);
                              result.code = 1;
                              CardPlay invasion = new CardPlay(player.kind, cardIndex, invasionCodes);
                              result.action = invasion;
                              break trickTypes;
                           default:
                              result.code = 2;
                              result.message = "您现在不能出南蛮入侵";
                              break trickTypes;
                           }
                        // Type 5 needs no codes or targets at all; only the event code is checked.
                        case 5:
                           switch(eventCode) {
                           case 4:
                              TwoCardDraw draw = new TwoCardDraw(player.kind, cardIndex);
                              result.code = 1;
                              result.action = draw;
                              break trickTypes;
                           default:
                              result.code = 2;
                              result.message = "您现在不能出无中生有";
                              break trickTypes;
                           }
                        // Types 6 and 7 differ only in the BattleAi helper and the action class;
                        // like types 3 to 5, they are never rejected under code 4.
                        case 6:
                           switch(eventCode) {
                           case 4:
                              byte[] oathCodes = BattleAi.getOathCodes(player, players, cardIndex);
                              result.code = 1;
                              ChainStrike oath = new ChainStrike(player.kind, cardIndex, oathCodes);
                              result.action = oath;
                              break trickTypes;
                           default:
                              result.code = 2;
                              result.message = "您现在不能出桃园结义";
                              break trickTypes;
                           }
                        case 7:
                           switch(eventCode) {
                           case 4:
                              byte[] harvestCodes = BattleAi.getHarvestCodes(player, players, cardIndex);
                              result.code = 1;
                              DrawAction3 harvest = new DrawAction3(player.kind, cardIndex, harvestCodes);
                              result.action = harvest;
                              break trickTypes;
                           default:
                              result.code = 2;
                              result.message = "您现在不能出五谷丰登";
                              break trickTypes;
                           }
                        case 8:
                           switch(eventCode) {
                           case 4:
                              result.targets = BattleAi.findBorrowTargets(player, players, cardIndex);
                              if (result.targets == null) {
                                 result.code = 2;
                                 result.message = "没有可以借刀杀人的目标";
                              } else {
                                 // When targets exist, the code is always 3 and findOwnIndex is
                                 // not called; the targets stay in result.
                                 result.code = 3;
                                 BorrowBladeAction borrowBlade = new BorrowBladeAction(player.kind, cardIndex);
                                 result.action = borrowBlade;
                              }
                              break trickTypes;
                           default:
                              result.code = 2;
                              result.message = "您现在不能出借刀杀人";
                              break trickTypes;
                           }
                        case 9:
                           switch(eventCode) {
                           // The only trick type accepted under event code 136, and it is accepted
                           // under no other code, code 4 included.
                           case 136:
                              result.code = 1;
                              ChoiceBridge nullify = new ChoiceBridge(player.kind, cardIndex, (byte)1);
                              result.action = nullify;
                              break trickTypes;
                           default:
                              result.code = 2;
                              result.message = "您现在不能出无懈可击";
                              break trickTypes;
                           }
                        case 10:
                           switch(eventCode) {
                           case 4:
                              // Follows the common pattern, using findTargetsForDelay and an
                              // ArmorAction, both given byte 0.
                              result.targets = BattleActions.findTargetsForDelay(player, players, cardIndex, (byte)0);
                              if (result.targets == null) {
                                 result.code = 2;
                                 result.message = "没有可以乐不思蜀的目标";
                              } else {
                                 byte ownIndex = BattleActions.findOwnIndex(player);
                                 if (ownIndex >= 0) {
                                    result.code = 1;
                                    ArmorAction indulgence = new ArmorAction(player.kind, ownIndex, cardIndex, (byte)0);
                                    result.action = indulgence;
                                 } else {
                                    result.code = 3;
                                    ArmorAction indulgence = new ArmorAction(player.kind, (byte)-1, cardIndex, (byte)0);
                                    result.action = indulgence;
                                 }
                              }
                              break trickTypes;
                           default:
                              result.code = 2;
                              result.message = "您现在不能出乐不思蜀";
                              break trickTypes;
                           }
                        case 11:
                           // Type 11 is handed wholly to applyAttackAction, which receives the
                           // event code and fills result itself.
                           BattleActions.applyAttackAction(result, cardIndex, player, players, eventCode, true);
                           break trickTypes;
                        case 12:
                           switch(eventCode) {
                           case 4:
                              result.code = 3;
                              // Always code 3 under event 4, with this hint. targets is assigned
                              // afterwards without a null check, so this is the one targeted type
                              // that is not rejected when no target is found.
                              result.hint = "使用【连环】：最多选择2个人之后点击确定；使用【重铸】：点击取消选择重铸功能";
                              SequenceAction chain = new SequenceAction(player.kind, cardIndex, (byte)0);
                              result.action = chain;
                              result.targets = BattleAi.findChainTargets(player, players, cardIndex, (byte)0);
                              break trickTypes;
                           default:
                              result.code = 2;
                              result.message = "您现在不能出铁锁连环";
                              break trickTypes;
                           }
                        case 13:
                           switch(eventCode) {
                           case 4:
                              // Same list built in place as in the steal case, here filtered by
                              // isShortageTarget.
                              ObjectList candidates = new ObjectList(players.length);

                              for(int i = 0; i < players.length; ++i) {
                                 Player other = players[i];
                                 if (BattleAi.isShortageTarget(player, other, players, cardIndex)) {
                                    candidates.add(other);
                                 }
                              }

                              BattleUnit[] shortageTargets;
                              if (candidates.size > 0) {
                                 shortageTargets = new BattleUnit[candidates.size];

                                 for(int i = 0; i < shortageTargets.length; ++i) {
                                    shortageTargets[i] = (BattleUnit)candidates.get(i);
                                 }
                              } else {
                                 shortageTargets = null;
                              }

                              result.targets = shortageTargets;
                              if (result.targets == null) {
                                 result.code = 2;
                                 result.message = "没有可以兵粮寸断的目标";
                              } else {
                                 byte ownIndex = BattleActions.findOwnIndex(player);
                                 if (ownIndex >= 0) {
                                    result.code = 1;
                                    TimedEffect shortage = new TimedEffect(player.kind, ownIndex, cardIndex);
                                    result.action = shortage;
                                 } else {
                                    result.code = 3;
                                    TimedEffect shortage = new TimedEffect(player.kind, (byte)-1, cardIndex);
                                    result.action = shortage;
                                 }
                              }
                              break trickTypes;
                           default:
                              result.code = 2;
                              result.message = "您现在不能出兵粮寸断";
                              break trickTypes;
                           }
                        case 14:
                           switch(eventCode) {
                           case 4:
                              result.targets = BattleActions.findFireTargets(player, players, cardIndex);
                              // Unlike the other types, an empty array is rejected as well as
                              // null; acceptance always uses code 3 and never calls findOwnIndex.
                              if (result.targets != null && result.targets.length > 0) {
                                 result.code = 3;
                                 FireAttack fireAttack = new FireAttack(player.kind, cardIndex, (byte)1);
                                 result.action = fireAttack;
                              } else {
                                 result.code = 2;
                                 result.message = "没有可以火攻的目标";
                              }
                              break trickTypes;
                           default:
                              result.code = 2;
                              result.message = "您现在不能出火攻";
                              break trickTypes;
                           }
                        }
                     }
                  }
               }

               // Reached for every non-empty selection, so code 2 rejections with their messages
               // also go through handleAction, as does a result that no branch touched.
               player.handleAction(result);
            } else {
               // Covers both a null selection and an empty one.
               GameState.popupAd.showMessage("请选择牌", false);
            }
         } else if (child == this.cancelButton) {
            // The cancel button does two different jobs, depending on whether the state at the
            // queue head is 4.
            Player player = GameState.session;
            if (player.eventQueue.peekState() == 4) {
               // The number of cards to discard is the size of linkSet minus what BattleAi says
               // may be kept. Example: 6 entries and a keep count of 4 give a discardCount of 2.
               int keepCount = BattleAi.getKeepCount(player, GameState.players, GameState.gameMode);
               int discardCount = player.linkSet.size - keepCount;
               int[] selected = GameState.popupAd.menuPanel.getSelectedIds();
               // Under code 4, a selection of exactly discardCount cards is sent with code 14
               // along with the chosen indices.
               if (selected != null && selected.length == discardCount) {
                  DiscardAction2 discard = new DiscardAction2(player.kind);
                  discard.count = selected.length;
                  discard.choices = selected;
                  player.sendData(14, discard);
               } else {
                  // Any other selection, none included, still sends code 14, but with a fresh
                  // DiscardAction2 whose count and choices are left unfilled.
                  DiscardAction2 discard = new DiscardAction2(player.kind);
                  player.sendData(14, discard);
               }
            } else {
               // Away from code 4 the discard is required: the same count is computed, and nothing
               // is sent until the selection matches it.
               int keepCount = BattleAi.getKeepCount(player, GameState.players, GameState.gameMode);
               int discardCount = player.linkSet.size - keepCount;
               int[] selected = GameState.popupAd.menuPanel.getSelectedIds();
               String message;
               if (selected == null) {
                  message = "请选择要弃的牌";
                  GameState.popupAd.showMessage(message, false);
               } else if (selected.length != discardCount) {
                  // An empty array also lands here whenever discardCount is not zero, with the
                  // required number built into the text.
                  message = "您必须弃" + discardCount + "张牌";
                  GameState.popupAd.showMessage(message, false);
               } else {
                  // The DiscardAction2 already at the queue head is filled in and sent with code
                  // 15, rather than a new one as on the code 4 path; the cast assumes that head is
                  // a DiscardAction2.
                  DiscardAction2 discard = (DiscardAction2)player.eventQueue.peek();
                  discard.count = selected.length;
                  discard.choices = selected;
                  player.sendData(15, discard);
               }
            }
         } else if (child == this.endTurnButton) {
            // End turn needs no selection and no event check.
            Player player = GameState.session;
            player.endTurn();
         }
      }

   }
   /**
    * The flag sets the panel's own enabled state. false also disables all three buttons, but true
    * re-enables only the panel and leaves the buttons as updateButtons last set them.
    */
   public final void setAutoPlay(boolean enabled) {
      this.setEnabled(enabled);
      if (!enabled) {
         this.playButton.setEnabled(false);
         this.cancelButton.setEnabled(false);
         this.endTurnButton.setEnabled(false);
      }

   }
   /**
    * Attaches play and cancel, then disables the panel and every button, so after a reset nothing
    * is enabled until setAutoPlay(true) and updateButtons run again.
    */
   public final void reset() {
      this.updateButtons(true, true, false);
      this.setAutoPlay(false);
   }
}
