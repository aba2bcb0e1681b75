/*
 * Runs the battle table screen. The constructor builds and places every panel and button once.
 * startBattle must then run for each match: it seats the players, builds the units array indexed
 * by player kind, and re-adds all children in a fixed sequence. Attack events flash the attacker's
 * slot, make the defenders glow and draw arrows, and update later fades all units once the stored
 * timeout has passed since lastEventTime. Widgets passed to onChildAdded toggle the notice
 * overlay, send auto-play or route packets through GameState.session, or open menus. Unit overlays
 * show stats or details for one unit at a time, tracked in selectedUnit and hoveredUnit.
 */
package app.ui;
import com.rentenix.sanguokill.md.R;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import app.battle.Player;
import app.game.GameState;
import app.net.Packet;
import app.slots.BattleUnit;
import app.util.GameUtils;

import com.rentenix.manager.BitmapCache;
import com.rentenix.manager.Container;
import com.rentenix.manager.DialogListener;
import com.rentenix.manager.GameView;
import com.rentenix.manager.ImageRef;
import com.rentenix.manager.ImageWidget;
import com.rentenix.manager.TextStyle;
import com.rentenix.manager.Toast2;
import com.rentenix.manager.Widget;
import com.rentenix.manager.WidgetContainer;

/**
 * All widgets are created once in the constructor; startBattle clears the child list and re-adds
 * them, so the same widget objects serve each match.
 */
public final class BattleScreen extends Container implements DialogListener {
    /**
     * onTouch clears this on a type-1 touch; if it is true again once the touch has been
     * dispatched, actionMenu stays visible instead of being hidden.
     */
    public boolean waiting;
    /**
     * 最后一次收到事件的时间
     */
    public long lastEventTime;
    /**
     * 不为-1时表示自该事件后多少毫秒重置所有单位
     */
    public long timeout;
    /**
     * Starting copy of slots: startBattle gives it one [kind, -1] row per panel in panels order,
     * and refreshSlots changes slots but never this array.
     */
    public int[][] initialSlots;
    /**
     * kind,slotState
     */
    public int[][] slots;
    /**
     * Indexed by player kind: entry session.kind is statusPanel and every other entry is that
     * player's CardView. It stays null until startBattle, so the event, target and reset methods
     * need startBattle to have run first.
     */
    public SelectableSlot[] units;

    public final CardPickDialog rewardPanel;
    public final HandPanel statusList;
    public final HandPanel2 logPanel;
    public final PlayerListPanel targetPanel;
    public final TeamPlacementPanel skillPanel;
    public final SettingsPanel itemPanel;
    public final LoadoutScene equipPanel;
    public final BattleMenu detailPanel;
    public final WarriorSelectPanel buffPanel;
    public final AutoPlayPanel debuffPanel;
    public final CardPickScreen spellPanel;
    public final GameMenuScene summaryPanel;
    public final TeamSelectPanel resultPanel;
    public final RuleListPanel messageBox;
    public final Toast2 textBox;
    public final SelectionPanel actionMenu;

    public final PlayerCard statusPanel;
    public final ItemStrip commandPanel;
    /**
     * 其它玩家头像面板
     */
    public CardView[] panels;
    // battle animations and sounds (effectLayer below is the seat arrows)
    public final EffectLayer effects;
    public final ArrowLayer effectLayer;
    public final ShuffleInfoPanel turnBar;
    public final CardChoiceList unitBar;
    public final SelectionScene cardBar;
    public final ItemShopPanel bottomMenu;
    public final BattlePanel turnPanel;
    public final ImageWidget menuButton;
    public final ImageWidget helpButton;
    /**
     * Holds ten fixed entries from the constructor; rewardPanel, turnPanel and logPanel are
     * outside it, so startBattle hides those on their own.
     */
    public final ModalDialog[] dialogs;
    /**
     * 托管按钮
     */
    public final IndexedSprite autoButton;
    public final ToggleOption actionButton;
    public final BattleActionPanel actionPanel;
    public final CardRow menuPanel;
    public final ImageWidget titleBar;
    public final ImageWidget topBar;
    /**
     * Placed on autoButton's spot in the constructor; startBattle adds only one of the two,
     * pulseIcon when the feature flag is on in game mode 1.
     */
    public final ImageWidget pulseIcon;
    public final ScrollableMenu overlay2;
    public final PulsePanel infoPanel;
    /**
     * At most one of hoveredUnit and selectedUnit is non-null, because both overlay methods call
     * clearSelections before setting theirs and startBattle nulls both.
     */
    public SelectableSlot hoveredUnit;
    public SelectableSlot selectedUnit;
    /**
     * Top-left corner of the frame drawSelf paints from ItemSprites.spriteJj; the constructor
     * centres iconX using spriteJj.cols.
     */
    public int iconX;
    public int iconY;

    /**
     * Positions use the design resolution, and (size - width) >> 1 centres a widget: a 200-wide
     * title bar on an 800-wide design sits at x 300.
     */
    public BattleScreen() {
        int designWidth = GameView.getDesignWidth();
        int designHeight = GameView.getDesignHeight();

        titleBar = new ImageWidget(this, R.drawable.zhanshizhongjianlan);
        titleBar.moveTo(((designWidth - titleBar.width) >> 1), 15);

        topBar = new ImageWidget(this, R.drawable.caidanlan);
        topBar.setEnabled(false);
        topBar.moveTo((designWidth - topBar.width) >> 1, 0);

        menuButton = new MenuButton(this, this);
        menuButton.moveTo(52, 3);

        helpButton = new HelpButton(this, this);
        helpButton.moveTo((designWidth - helpButton.width) >> 1, 3);

        autoButton = new AutoButton(this, this, ItemSprites.sheet344);
        autoButton.moveTo(designWidth - autoButton.width - 52, 3);
        pulseIcon = new PulseIcon(this);
        pulseIcon.moveTo(autoButton.x, autoButton.y);
        actionButton = new PulsingIcon(this, this, ItemSprites.spriteHh);
        actionButton.moveTo((designWidth - actionButton.width) >> 1, 205);

        statusPanel = new PlayerCard(this);
        statusPanel.moveTo(0, designHeight - statusPanel.height - 2);
        commandPanel = new ItemStrip(this);
        // Stacks the strip above statusPanel: statusPanel keeps a 2-pixel bottom margin and this
        // subtracts 6, leaving a 4-pixel gap between the two.
        commandPanel.moveTo(0, designHeight - statusPanel.height
                - commandPanel.height - 6);
        actionPanel = new BattleActionPanel(this);
        actionPanel.moveTo(designWidth - actionPanel.width, designHeight
                - actionPanel.height);
        // menuPanel gets the width left between statusPanel and actionPanel minus 4, and starting
        // at statusPanel.right + 2 leaves 2 pixels on each side; on an 800-wide design with 150-
        // and 200-wide panels it is 446 wide.
        menuPanel = new CardRow(this, designWidth - statusPanel.width - actionPanel.width - 4, 85, false, 34, 53);
        menuPanel.moveTo(statusPanel.right + 2, designHeight - menuPanel.height);
        infoPanel = new PulsePanel(this);
        infoPanel.moveTo(0, designHeight - 121);

        // One clip rectangle, shared by all the full-screen panels below, covers the design area
        // from y 25 down.
        Rect clip = new Rect(0, 25, designWidth, designHeight);
        skillPanel = new TeamPlacementPanel(this, clip);
        itemPanel = new SettingsPanel(this, clip);
        equipPanel = new LoadoutScene(this, clip);
        statusList = new HandPanel(this, clip);
        logPanel = new HandPanel2(this, clip);
        detailPanel = new BattleMenu(this, clip);
        buffPanel = new WarriorSelectPanel(this, clip);
        debuffPanel = new AutoPlayPanel(this, clip);
        spellPanel = new CardPickScreen(this, clip);
        summaryPanel = new GameMenuScene(this, clip);
        rewardPanel = new CardPickDialog(this, clip);
        turnPanel = new BattlePanel(this, clip);
        targetPanel = new PlayerListPanel(this, clip);
        resultPanel = new TeamSelectPanel(this, clip);
        overlay2 = new ScrollableMenu(this);
        // refreshPanels(true) iterates only this array, so a panel left out of it is not hidden by
        // that call.
        dialogs = new ModalDialog[10];
        dialogs[0] = statusList;
        dialogs[1] = detailPanel;
        dialogs[2] = buffPanel;
        dialogs[3] = debuffPanel;
        dialogs[4] = summaryPanel;
        dialogs[5] = spellPanel;
        dialogs[6] = itemPanel;
        dialogs[7] = equipPanel;
        dialogs[8] = skillPanel;
        dialogs[9] = targetPanel;

        messageBox = new RuleListPanel();
        textBox = new Toast2(this, TextStyle.forSize(12));
        effects = new EffectLayer(this);
        effectLayer = new ArrowLayer(this);
        actionMenu = new SelectionPanel(this, false);
        turnBar = new ShuffleInfoPanel(this);
        turnBar.moveTo(151, 103);
        unitBar = new CardChoiceList(this, designWidth - 26);
        // unitBar is designWidth - 26 wide and centred, leaving 13 pixels on each side, and it
        // overlaps turnBar's bottom by 15 pixels.
        unitBar.moveTo((designWidth - unitBar.width) >> 1, turnBar.bottom - 15);
        cardBar = new SelectionScene(this);
        // cardBar takes turnBar's x offset from the right edge, 51 pixels further in, at the same
        // y.
        cardBar.moveTo(designWidth - turnBar.x - 51, turnBar.y);
        bottomMenu = new ItemShopPanel(this);
        bottomMenu.moveTo((designWidth - bottomMenu.width) >> 1, 197);

        iconX = (designWidth - ItemSprites.spriteJj.cols) >> 1;
        iconY = 128;
    }

    /**
     * Clearing both fields makes the stats and details overlays exclusive: opening one forgets the
     * unit the other was showing.
     */
    private final void clearSelections() {
        selectedUnit = null;
        hoveredUnit = null;
    }

    /**
     * Immediate attack display: units are reset first, the arrow is shown, and timeout -1
     * schedules no timed reset.
     */
    public final void triggerEvent(byte from, byte to) {
        dispatchEvent(from, to, -1, false, true, true);
    }

    /**
     * Same display as triggerEvent, but update fades all units again 1000 ms after this call.
     */
    public final void triggerDelayedEvent(byte from, byte to) {
        dispatchEvent(from, to, 1000L, false, true, true);
    }

    /**
     * 指定攻防事件
     * 
     * @param from
     *            攻方
     * @param to
     *            防方
     * @param timeout
     *            多少毫秒之后重置单位，-1表示不重置
     * @param show
     *            是否显示箭头
     * @param arrow
     *            是否先重置所有单位
     */
    public final void dispatchEvent(byte from, byte to, long timeout,
            boolean notification, boolean show, boolean arrow) {
        // lastEventTime and timeout together drive the single timed reset in update; a later event
        // overwrites both, so only the newest timeout is pending.
        lastEventTime = System.currentTimeMillis();
        this.timeout = timeout;
        if (arrow) {
            resetUnits();
        }
        // If a unit's kind equals both from and to, the attacker branch wins; notification reaches
        // only the defenders' startGlow.
        for (int i = 0; i < units.length; i++) {
            SelectableSlot unit = units[i];
            byte kind = unit.player.kind;
            if (kind == from) {
                unit.flashFull();
            } else if (kind == to) {
                unit.startGlow(true, notification);
            }
        }
        if (show) {
            effectLayer.addArrow(from, to);
        }
        return;
    }

    /**
     * Multi-target variant that always resets units first and always draws one arrow per target; a
     * kind repeated in targets makes the same unit glow again and adds another arrow.
     */
    public final void dispatchEvents(byte from, byte[] targets, long timeout) {
        lastEventTime = System.currentTimeMillis();
        this.timeout = timeout;
        resetUnits();
        // Only the first unit with the attacker's kind flashes, because the break ends the scan.
        for (int i = 0; i < units.length; i++) {
            SelectableSlot unit = units[i];
            if (unit.player.kind == from) {
                unit.flashFull();
                break;
            }
        }
        for (int i = 0; i < targets.length; i++) {
            // For each target, the first unit with that kind glows; a target kind with no unit
            // gets no glow but still gets an arrow below.
            for (int j = 0; j < units.length; j++) {
                SelectableSlot unit = units[j];
                if (unit.player.kind == targets[i]) {
                    unit.startGlow(true, false);
                    break;
                }
            }
        }
        for (int i = 0; i < targets.length; i++) {
            effectLayer.addArrow(from, targets[i]);
        }
        return;
    }

    @Override
    public final void onEvent(int owner, int result) {
        if (owner == 1 && result == 1) {
            GameState.session.sendSelfAction();
            setLocked(true, false);
        }
        return;
    }

    /**
     * Every unit is updated on each call: the one with the given kind gets startGlow(true, ...)
     * and all others get startGlow(false, ...), so the call sets each unit's flag, not only the
     * target's.
     */
    public final void showTarget(int kind, boolean selectAlly) {
        for (int i = 0; i < units.length; i++) {
            SelectableSlot unit = units[i];
            if (unit.player.kind == kind) {
                unit.startGlow(true, selectAlly);
            } else {
                unit.startGlow(false, selectAlly);
            }
        }
    }

    @Override
    public final void onChildAdded(Widget button, int button2) {
        // The base class handles the widget first; the branches below then compare it by identity
        // against the fields built in the constructor.
        super.onChildAdded(button, button2);

        if (button == menuButton) {
            new MainMenuScreen(2).detach();
        } else if (button == helpButton || button == titleBar) {
            // A toggle request that comes while overlay2 is still moving is dropped, so repeated
            // requests cannot flip it mid-move.
            if (overlay2.moving) {
                return;
            }
            if (overlay2.visible) {
                overlay2.setVisible(false);
            } else {
                overlay2.setVisible(true);
            }

        } else if (button == autoButton) {
            // 切换托管状态并通知服务器
            Player session = GameState.session;
            boolean enabled;
            // enabled is always the opposite of the current autoPlay, so the block below runs
            // every time and flips the state.
            if (GameState.session.autoPlay) {
                enabled = false;
            } else {
                enabled = true;
            }
            if (session.autoPlay != enabled) {
                session.autoPlay = enabled;
                // Two-byte body: the session's kind, then 1 when auto-play is now on or 0 when it
                // is off.
                byte[] body = new byte[2];
                body[0] = session.kind;
                if (session.autoPlay) {
                    body[1] = 1;
                } else {
                    body[1] = 0;
                }
                // Turning auto-play on while the queued event's state is 175 calls
                // performAutoAction right away; turning it off never does.
                if (enabled && session.eventQueue.peekState() == 175) {
                    session.performAutoAction();
                }
                // Packet type 139 is sized body.length + 3, the body is copied in at
                // packet.offset, and it is sent with code 19.
                Packet packet = new Packet(139, session.channel, body.length + 3);
                System.arraycopy(body, 0, packet.data, packet.offset, body.length);
                session.sendPacket((byte) 19, packet.data);
            }
            // The frame index follows autoPlay: 1 when on, 0 when off; startBattle sets it back to
            // 0.
            if (GameState.session.autoPlay) {
                autoButton.setIndex(1);
            } else {
                autoButton.setIndex(0);
            }
        } else if (button == pulseIcon) {
            // A route must be selected in itemPanel's button row; with none, a prompt asks for the
            // attack route and the icon stays visible so the action can be retried.
            byte[] path = itemPanel.buttonRow.getSelectedTiles();
            if (path == null) {
                GameView.getInstance().showMessage("请选择进攻的路线");
                return;
            }
            // Hiding the icon first means it cannot be triggered again until it is shown; the
            // route goes out as a fresh copy of the selection in packet type 170.
            pulseIcon.setVisible(false);
            Player session = GameState.session;
            byte[] route = new byte[path.length];
            System.arraycopy(path, 0, route, 0, path.length);
            session.sendPacket((byte) 19, new Packet(170, session.channel, route).data);
        } else if (button == actionButton) {
            turnPanel.show();
        }
        return;
    }

    /**
     * Toggles a stats overlay: a second call for the same unit while the overlay is visible closes
     * it, and any other call replaces the overlay and records unit in selectedUnit.
     */
    public final void showUnitStats(SelectableSlot unit) {
        if (overlay != null && overlay.visible && selectedUnit != null
                && selectedUnit == unit) {
            this.setOverlay(null);
            return;
        }
        clearSelections();
        selectedUnit = unit;
        int x, y;
        BattleUnit unit2 = unit.player;
        // This local infoPanel shadows the field of the same name; the PulsePanel field is not
        // touched in this method.
        WidgetContainer infoPanel;
        if (GameState.gameMode == 2) {
            StackPanel panel = new StackPanel();
            infoPanel = panel;
            Player stats = unit.player;
            panel.clear();
            // Height is summed by hand: 8 to start, plus each label's height and a 4-pixel gap,
            // with no gap after the last label; four 14-pixel labels give 8 + 3 × 18 + 14 = 76.
            panel.height = 8;

            WrappedTextLabel label = new WrappedTextLabel(panel.width - 4);
            // Life is shown as depth/scriptOffset; the defence and attack rows are sums of three
            // node fields truncated to int, and the rank row is node.count.
            label.wrapText("生命", stats.depth + "/" + stats.scriptOffset);
            panel.height += label.height + 4;
            panel.addChild(label);
            label = new WrappedTextLabel(panel.width - 4);
            label.wrapText("防御", String.valueOf((int) (stats.node.rotation + stats.node.offsetY + stats.node.weight)));
            panel.height += label.height + 4;
            panel.addChild(label);
            label = new WrappedTextLabel(panel.width - 4);
            label.wrapText("攻击", String.valueOf((int) (stats.node.scaleY + stats.node.offsetX + stats.node.velocityY)));
            panel.height += label.height + 4;
            panel.addChild(label);
            label = new WrappedTextLabel(panel.width - 4);
            label.wrapText("位阶", String.valueOf(stats.node.count));
            panel.height += label.height;
            panel.addChild(label);
        } else {
            DialogPanel panel = new DialogPanel();
            panel.setWidth(-1);
            panel.setContent(unit2, unit2.script, unit2.node.name);
            infoPanel = panel;
        }
        // Placement follows the seat mode that startBattle gives CardViews: 0 is the left column
        // and opens to the right, 1 is the top centre and opens below, 2 is the right column and
        // opens to the left. In mode 0 the session's own unit opens above contentY, and other
        // units open 23 pixels below.
        switch (unit.mode) {
            case 0:
                if (GameState.session == unit.player) {
                    x = unit.contentX + 71;
                    y = unit.contentY - infoPanel.height;
                } else {
                    x = unit.contentX + 71;
                    y = unit.contentY + 23;
                }
                break;
            case 1:
                x = (GameView.getDesignWidth() - infoPanel.width) >> 1;
                y = unit.contentY + 47;
                break;
            case 2:
                x = unit.contentX - infoPanel.width;
                y = unit.contentY + 23;
                break;
            default:
                x = 0;
                y = 0;
        }
        // x is clamped into the screen width: a mode-2 unit at contentX 30 with a 120-wide panel
        // gives -90, which becomes 0. y is clamped only at the bottom edge.
        if (x < 0) {
            x = 0;
        } else {
            if (x + infoPanel.width > GameView.getDesignWidth()) {
                x = GameView.getDesignWidth() - infoPanel.width;
            }
        }
        if (y + infoPanel.height > GameView.getDesignHeight()) {
            y = GameView.getDesignHeight() - infoPanel.height;
        }
        infoPanel.moveTo(x, y);
        this.setOverlay(infoPanel);
    }

    public final void showMessage(String message) {
        this.showMessage(message, -1);
    }

    /**
     * showMessage passes priority -1.
     * With an int this adds a row to the notice list; with a boolean (below) it shows a banner
     * (callers also said show, appendLog, showPrompt, ...).
     */
    public final void showMessage(String message, int priority) {
        overlay2.appendRow(message, priority);
        return;
    }

    /**
     * @param msg
     *            为null时隐藏
     * @param attention
     *            true时使用分段文本框，否则使用单行文本框
     */
    public final void showMessage(String msg, boolean attention) {
        // attention selects the multi-segment messageBox, otherwise the single-line textBox; a
        // null msg hides only the chosen box.
        if (attention) {
            if (msg == null) {
                messageBox.setVisible(false);
                return;
            }
            ImageRef[] segments = GameUtils.parseSegments(msg,
                    RuleListPanel.textStyle);
            // If parsing yields no segments, the banner is left exactly as it was, neither shown
            // nor hidden.
            if (segments != null && segments.length > 0) {
                // Auto-hide is switched off for a banner shown here; startBattle turns it back on.
                messageBox.setAutoHide(false);
                for (int i = 0; i < segments.length; i++) {
                    messageBox.addSegment(segments[i]);
                }
                messageBox.layout();
                int x = (GameView.getDesignWidth() - messageBox.width) >> 1;
                // Both boxes are centred and placed just above the PulsePanel field: the banner
                // with a 24-pixel gap, the text box touching it.
                int y = (infoPanel.y - messageBox.height - 24);
                messageBox.moveTo(x, y);
                messageBox.setVisible(true);
            }
        } else {
            if (msg == null) {
                textBox.setVisible(false);
                return;
            }
            textBox.setText(msg);
            int x = (GameView.getDesignWidth() - textBox.width) >> 1;
            int y = (infoPanel.y - textBox.height);
            textBox.moveTo(x, y);
            textBox.setVisible(true);
        }
        return;
    }

    /**
     * Rebuilds the screen for a match. players needs at least one entry, and the players' kinds
     * must be 0..players.length-1, each used once, since a kind is used both as an index into
     * players and as an index into units.
     */
    public final void startBattle(Player[] players) {
        int hostX = GameView.getDesignWidth();
        // clearChildren drops every widget, so everything shown in battle is re-added below in a
        // fixed sequence.
        this.clearChildren();
        titleBar.moveTo(((hostX - titleBar.width) >> 1), 15);
        overlay2.reset();
        overlay2.moveTo((hostX - overlay2.width) >> 1, 25 - overlay2.height - 10);
        infoPanel.setModel(GameState.session);
        menuPanel.reset();
        actionPanel.reset();
        statusPanel.setModel(GameState.session);
        commandPanel.loadItems(GameState.session);
        effects.clearEffects();
        effectLayer.clearArrows();
        autoButton.setIndex(0);
        // 除了自己以外的玩家
        panels = new CardView[players.length - 1];
        for (int i = 0; i < panels.length; i++) {
            CardView panel = new CardView(this);
            panels[i] = panel;
        }
        // Seats are laid out for 2 to 8 players, and any other count leaves the panels
        // unpositioned. Mode 0 is the left column at x 0, mode 1 the top at y 40, and mode 2 the
        // right column at hostX - 85. Panel indexes run up the left column, across the top and
        // down the right, clockwise from the bottom left.
        switch (players.length) {
            case 2:
                CardView h = panels[0];
                h.setMode(1);
                h.moveTo((hostX - 85) >> 1, 40);
                break;
            case 3:
                for (int i = 0; i < panels.length; i++) {
                    CardView panel = panels[i];
                    switch (i) {
                        case 0:
                            panel.setMode(0);
                            panel.moveTo(0, (infoPanel.y + 40 - 47) >> 1);
                            break;
                        case 1:
                            panel.setMode(2);
                            panel.moveTo(hostX - 85, panels[0].y);
                            break;
                    }
                }
                break;
            case 4:
                for (int i = 0; i < panels.length; i++) {
                    CardView panel = panels[i];
                    switch (i) {
                        case 0:
                            panel.setMode(0);
                            panel.moveTo(0, (infoPanel.y + 40 - 47) >> 1);
                            break;
                        case 1:
                            panel.setMode(1);
                            panel.moveTo((hostX - 85) >> 1, 40);
                            break;
                        case 2:
                            panel.setMode(2);
                            panel.moveTo(hostX - 85, panels[0].y);
                            break;
                    }
                }
                break;
            case 5:
                int y = 0;
                for (int i = 0; i < panels.length; i++) {
                    CardView panel = panels[i];
                    switch (i) {
                        case 0:
                            panel.setMode(0);
                            // Splits the left column evenly: with infoPanel.y 359, y = (359 - 134)
                            // / 3 = 75, so panel 0 sits at 237 and panel 1 at 115.
                            y = (infoPanel.y - 40 - 94) / 3;
                            panel.moveTo(0, infoPanel.y - 47 - y);
                            break;
                        case 1:
                            panel.setMode(0);
                            panel.moveTo(0, 40 + y);
                            break;
                        case 2:
                        case 3:
                            panel.setMode(2);
                            // Right-column panels copy the y of the left panel opposite them: with
                            // 5 players, panel 2 takes panel 1's y and panel 3 takes panel 0's.
                            panel.moveTo(hostX - 85, panels[players.length - 2 - i].y);
                            break;
                    }
                }
                break;
            case 6:
                y = 0;
                for (int i = 0; i < panels.length; i++) {
                    CardView panel = panels[i];
                    switch (i) {
                        case 0:
                            panel.setMode(0);
                            // Same split as for five players plus 3 pixels, which moves both left
                            // panels toward the middle.
                            y = 3 + (infoPanel.y - 40 - 94) / 3;
                            panel.moveTo(0, infoPanel.y - 47 - y);
                            break;
                        case 1:
                            panel.setMode(0);
                            panel.moveTo(0, 40 + y);
                            break;
                        case 2:
                            panel.setMode(1);
                            panel.moveTo((hostX - 85) >> 1, 40);
                            break;
                        case 3:
                        case 4:
                            panel.setMode(2);
                            panel.moveTo(hostX - 85, panels[players.length - 2 - i].y);
                            break;
                    }
                }
                break;
            case 7:
                for (int i = 0; i < panels.length; i++) {
                    CardView panel = panels[i];
                    switch (i) {
                        case 0:
                            panel.setMode(0);
                            panel.moveTo(0, infoPanel.y - 47 - 2);
                            break;
                        case 1:
                            panel.setMode(0);
                            // The middle left panel sits halfway between y 40 and the bottom-left
                            // panel.
                            panel.moveTo(0, (40 + panels[0].y) >> 1);
                            break;
                        case 2:
                            panel.setMode(0);
                            panel.moveTo(0, 40);
                            break;
                        case 3:
                        case 4:
                        case 5:
                            panel.setMode(2);
                            panel.moveTo(hostX - 85, panels[players.length - 2 - i].y);
                            break;
                    }
                }
                break;
            case 8:
                for (int i = 0; i < panels.length; i++) {
                    CardView panel = panels[i];
                    switch (i) {
                        case 0:
                            panel.setMode(0);
                            panel.moveTo(0, infoPanel.y - 47 + 6);
                            break;
                        case 1:
                            panel.setMode(0);
                            panel.moveTo(0, (40 + panels[0].y) >> 1);
                            break;
                        case 2:
                            panel.setMode(0);
                            panel.moveTo(0, 40);
                            break;
                        case 3:
                            panel.setMode(1);
                            panel.moveTo((hostX - 85) >> 1, 40);
                            break;
                        case 4:
                        case 5:
                        case 6:
                            panel.setMode(2);
                            panel.moveTo(hostX - 85, panels[players.length - 2 - i].y);
                            break;
                    }
                }
                break;
        }
        // Panels are added from the middle outward in two halves: with 6 panels, l is 3 and the
        // order is 2, 1, 0, then 3, 4, 5, so each panel is added once.
        for (int i = 0, l = panels.length / 2; i < l; i++) {
            addChild(panels[l - i - 1]);
        }
        for (int i = panels.length / 2; i < panels.length; i++) {
            addChild(panels[i]);
        }

        // Seats players relative to the session's kind n: players below n fill panels from n - 1
        // down to 0, and players above n fill panels from the last one backward. With 5 players
        // and n 2 this gives panels 0..3 = players 1, 0, 4, 3, so kinds count down clockwise from
        // the session's and wrap around.
        int n = GameState.session.kind;
        for (int i = 0; i < n; i++) {
            CardView panel = panels[n - i - 1];
            panel.setModel(players[i]);
        }
        for (int i = 0; i < players.length - n - 1; i++) {
            CardView panel = panels[players.length - i - 2];
            panel.setModel(players[n + i + 1]);
        }

        // Entries are placed by each player's kind, so each kind must lie in 0..players.length-1.
        units = new SelectableSlot[players.length];
        units[GameState.session.kind] = statusPanel;
        for (int i = 0; i < panels.length; i++) {
            CardView panel = panels[i];
            units[panel.player.kind] = panel;
        }
        addChild(infoPanel);

        addChild(commandPanel);

        addChild((Widget) statusPanel);
        addChild(actionPanel);
        addChild(menuPanel);
        boolean isMultiplayer = GameState.featureEnabled;
        addChild(actionButton);
        actionButton.setEnabled(GameState.isFeatureAvailable());
        turnBar.setInfo(0, 0);

        addChild(turnBar);
        SelectionScene scene = cardBar;
        scene.clear();
        scene.selector = new Tooltip(null, -1);
        scene.activeWidget = null;
        addChild(cardBar);

        if (GameState.featureEnabled) {
            addChild(unitBar);
            unitBar.setVisible(false);
        }

        effectLayer.clearArrows();
        addChild(effectLayer);
        boolean isSandman = false;
        boolean useAutoBtn = false;
        // Mode 3 disables both buttons. With the feature flag, the free button is on except in
        // mode 1. Otherwise (network rooms) it is on only for the host (config.local).
        if (GameState.gameMode == 3) {
            isSandman = (useAutoBtn = false);
        } else if (GameState.featureEnabled) {
            isSandman = GameState.gameMode != 1;
            useAutoBtn = true;
        } else {
            useAutoBtn = true;
            isSandman = GameState.session.config.local;
        }

        ItemShopPanel buttons = bottomMenu;
        buttons.freeButton.setEnabled(isSandman);
        buttons.coinButton.setEnabled(useAutoBtn);
        buttons.extraIcon.setEnabled(true);
        buttons.setVisible(false);
        addChild(buttons);
        for (int i = 0; i < dialogs.length; i++) {
            dialogs[i].setVisible(false);
        }
        addChild(logPanel);
        logPanel.hide();
        skillPanel.showSelection(-1);
        addChild(skillPanel);
        itemPanel.reset();

        addChild(itemPanel);
        addChild(equipPanel);

        addChild(statusList);
        addChild(detailPanel);
        addChild(buffPanel);
        addChild(debuffPanel);
        addChild(spellPanel);
        addChild(targetPanel);
        addChild(effects);
        addChild(summaryPanel);
        addChild(messageBox);
        messageBox.setAutoHide(true);
        addChild(textBox);
        textBox.setVisible(false);
        addChild(rewardPanel);
        rewardPanel.hide();
        turnPanel.reset();
        turnPanel.hide();
        addChild(turnPanel);
        if (isMultiplayer) {
            turnPanel.refreshHand(GameState.deckState);
        }
        resultPanel.clearSelection();
        addChild(resultPanel);
        addChild(overlay2);
        addChild(topBar);
        addChild(menuButton);
        addChild(helpButton);

        // pulseIcon and autoButton share one spot, so only one is added: pulseIcon for game mode 1
        // with the feature flag on, and autoButton, made visible, otherwise.
        if (GameState.featureEnabled && GameState.gameMode == 1) {
            addChild(pulseIcon);
        } else {
            addChild(autoButton);
            autoButton.setVisible(true);
        }
        addChild(titleBar);
        selectedUnit = null;
        hoveredUnit = null;
        actionMenu.listener = null;
        actionMenu.setVisible(false);
        addChild(actionMenu);
        // resetUnits can only run now that units is built; setLocked(false, false) pairs with the
        // setLocked(true, false) in onEvent.
        this.resetUnits();
        this.setLocked(false, false);

        // slots and initialSlots get identical starting rows [kind, -1] in panel order; they are
        // separate arrays, so refreshSlots can change slots while initialSlots keeps the start.
        slots = new int[panels.length][2];
        for (int i = 0; i < slots.length; i++) {
            slots[i] = new int[2];
            slots[i][0] = panels[i].player.kind;
            slots[i][1] = -1;
        }

        initialSlots = new int[panels.length][2];
        for (int i = 0; i < initialSlots.length; i++) {
            initialSlots[i] = new int[2];
            initialSlots[i][0] = panels[i].player.kind;
            initialSlots[i][1] = -1;
        }

        this.setOverlay(null);
        this.refreshPanels(true);
        return;
    }

    @Override
    public final boolean isModal() {
        // Instead of answering directly, it opens the exit prompt with this screen as listener and
        // id 1, and it always returns true; onEvent acts on owner 1.
        MessageDialog.getInstance().show(this, 1, "退出游戏?");
        return true;
    }

    /**
     * Hides only the segmented banner; the single-line textBox stays until showMessage(null,
     * false).
     */
    public final void clearPrompt() {
        messageBox.setVisible(false);
    }

    /**
     * ModalDialog.hide calls this: the prompt that came with the dialog goes with it.
     */
    public final void onHide() {
        clearPrompt();
    }

    @Override
    public final boolean onTouch(int type, int x, int y) {
        // If code run during super.onTouch sets waiting again, actionMenu stays open; otherwise
        // the menu is hidden after every touch.
        if (type == 1) {
            waiting = false;
        }
        boolean retval = super.onTouch(type, x, y);
        if (!waiting) {
            actionMenu.setVisible(false);
        }
        return retval;
    }

    /**
     * With reset false the array is returned as it is; with true, row i is refreshed from
     * panels[i] as [kind, selectedIndex]. The same array object is returned each time, so callers
     * see later refreshes, and their writes land in slots.
     */
    public final int[][] refreshSlots(boolean reset) {
        if (reset) {
            for (int i = 0; i < panels.length; i++) {
                SelectableSlot unit = panels[i];
                slots[i][0] = unit.player.kind;
                slots[i][1] = unit.selectedIndex;
            }
        }
        return slots;
    }

    @Override
    public final void update(long time) {
        super.update(time);
        // timeout -1 means nothing is pending. time must be on the System.currentTimeMillis clock
        // used by the dispatch methods: an event at 5000 with timeout 1000 resets units at the
        // first update with time 6000 or later. timeout is then cleared, so the reset happens
        // once.
        if (timeout != -1) {
            if (time - lastEventTime >= timeout) {
                resetUnits();
                timeout = -1;
            }
        }
        return;
    }

    @Override
    protected final void drawSelf(Canvas canvas, Paint paint) {
        // 背景
        Bitmap bitmap = BitmapCache.getBitmap(R.drawable.background);
        // When getBitmap returns null, the background is skipped for that frame.
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, 0, 0, paint);
        }
        int index = GameState.resources.iconIndex;
        // A negative iconIndex draws no icon.
        if (index >= 0) {
            ItemSprites.spriteJj.drawFrame(index, iconX, iconY, canvas, paint);
        }

        return;
    }

    /**
     * Same toggle and placement as showUnitStats, but tracked in hoveredUnit; it also closes the
     * overlay, without touching the selections, when the unit has no bindings.
     */
    public final void showUnitDetails(SelectableSlot unit) {
        BattleUnit player = unit.player;
        if (player.countBindings() <= 0
                || overlay != null && overlay.visible && hoveredUnit != null
                && hoveredUnit == unit) {
            this.setOverlay(null);
            return;
        }
        clearSelections();
        hoveredUnit = unit;
        int x, y;
        DetailPanel panel = new DetailPanel();
        panel.setInfo(player);
        int w = GameView.getDesignWidth();
        int h = GameView.getDesignHeight();
        switch (unit.mode) {
            case 0:
                if (GameState.session == unit.player) {
                    x = unit.contentX + 71;
                    y = unit.contentY - panel.height;
                } else {
                    x = unit.contentX + 71;
                    y = unit.contentY + 23;
                }
                break;
            case 1:
                x = (w - panel.width) >> 1;
                y = unit.contentY + 47;
                break;
            case 2:
                x = unit.contentX - panel.width;
                y = unit.contentY + 23;
                break;
            default:
                x = 0;
                y = 0;
        }
        // Clamped the same way as in showUnitStats, using the design size read once into w and h.
        if (x < 0) {
            x = 0;
        } else if (x + panel.width > w) {
            x = w - panel.width;
        }
        if (y + panel.height > h) {
            y = h - panel.height;
        }
        panel.moveTo(x, y);
        this.setOverlay(panel);
        return;
    }

    /**
     * true hides all ten dialogs; false hides only statusList, detailPanel and summaryPanel and
     * leaves the others as they are.
     */
    public final void refreshPanels(boolean refreshStatePanels) {
        if (refreshStatePanels) {
            for (int i = 0; i < dialogs.length; i++) {
                dialogs[i].hide();
            }
        } else {
            statusList.hide();
            detailPanel.hide();
            summaryPanel.hide();
        }
        return;
    }

    /**
     * The value is compared against player kinds, and startGlow's second flag is passed as false.
     */
    public final void selectUnitById(int mode) {
        showTarget(mode, false);
    }

    /**
     * Calls beginGlowFade on every entry of units, so startBattle must have built units; update
     * and the dispatch methods call it.
     */
    public final void resetUnits() {
        for (int i = 0; i < units.length; i++) {
            SelectableSlot unit = units[i];
            unit.beginGlowFade();
        }
        return;
    }

    // The notices, banners and resets under the names the rules' callers use.

    /** showMessage */
    public final void show(String message, int priority) { showMessage(message, priority); }
    /** showMessage */
    public final void appendLog(String message, int priority) { showMessage(message, priority); }
    /** showMessage */
    public final void show(String msg, boolean attention) { showMessage(msg, attention); }
    /** showMessage */
    public final void showPrompt(String msg, boolean attention) { showMessage(msg, attention); }
    /** showMessage */
    public final void showBanner(String msg, boolean attention) { showMessage(msg, attention); }
    /** clearPrompt */
    public final void clearPopup() { clearPrompt(); }
    /** resetUnits */
    public final void refresh() { resetUnits(); }
}
