/*
 * Lays out a horizontally scrollable board. Its index arithmetic treats column i as holding i+1
 * tiles, so the first five columns fill children 0–14 of tileContainer. Footer rows follow, each
 * with a label sprite and a text label, and a LineOverlay draws the segments joining the tiles.
 * setLevel builds everything and restores the path state; applyPath enables and reveals the tiles
 * and segments along selectionPath up to selectedDepth. onTouch scrolls on drags and updates the
 * path on taps, and getSelectedTiles turns the path into general ids. Child, segment and path
 * indices all follow from the order in which setLevel adds tiles.
 */
package app.ui;
import com.rentenix.sanguokill.md.R;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.rentenix.manager.BitmapCache;
import com.rentenix.manager.GameView;
import com.rentenix.manager.Widget;
import com.rentenix.manager.WidgetContainer;
import game.card.General;
import game.card.JixianCard;
import app.game.GameState;
import app.slots.Settings;
import game.slots.Tips;

/**
 * 武将牌连线树面板，可水平拖动
 */

public final class TileBoard extends WidgetContainer {

    SettingsPanel controller;

    private WidgetContainer tileContainer; // 武将牌容器

    private WidgetContainer labelContainer; // 图标容器

    private LineOverlay linkGraph; // 连接树绘制器

    private PulseFrame selectedTile; // 选中的牌

    private int viewWidth;

    private int contentWidth = 0;

    int scrollX = 0; // 需要偏移的位移

    int dragStartScrollX = 0;

    int dragStartX = 0;

    private boolean dragging;

    private int[] initialPath;

    private int solvedDepth;

    private int[] selectionPath;

    private IndexedSprite pendingTile;

    private int selectedDepth;

    public TileBoard(SettingsPanel controller) {
        super(null);
        this.controller = controller;
        width = viewWidth = GameView.getDesignWidth();
        height = GameView.getDesignHeight();

        tileContainer = new WidgetContainer(null);
        labelContainer = new WidgetContainer(null);

        // The board starts 35 px down. scrollX is applied only in draw and in hit tests, never to
        // child positions.
        this.moveTo(0, 35);
    }

    /**
     * Empties the board for a new battle; setLevel fills it again.
     */
    public void reset() {
        // selectionPath, initialPath and the depths are kept here, so a later setLevel can restore
        // an earlier selection.
        this.clear();
        tileContainer.clear();
        labelContainer.clear();
        selectedTile = null;
        pendingTile = null;
        scrollX = 0;
        contentWidth = 0;
    }

    // 初始化牌库
    public void setLevel(Settings info) {
        // Children and layout are rebuilt on every call; selectionPath and selectedDepth survive
        // it.
        this.clear();
        selectedTile = null;
        tileContainer.clear();
        pendingTile = null;
        labelContainer.clear();
        scrollX = 0;
        contentWidth = 0;

        // 计算牌的位置坐标
        int[][][] tilePositions = new int[info.relations.length][][];
        int[][] footerPositions = new int[info.loyalCount.length][2];// (x,y)

        // 从左到右逐列排列武将牌，每列从上到下
        int tmpY = (height - 47 >> 1) + 20;
        int tmpX = 10;// 起始坐标x

        for (int i = 0; i < info.relations.length; i++) {
            tilePositions[i] = new int[info.relations[i].length][2];
            for (int j = 0; j < info.relations[i].length; j++) {
                // 将武将牌移动到指定位置
                byte generalId = info.relations[i][j];
                // 初始化武将牌
                General tacticCard = GameState.tactics[generalId];
                PulseFrame tile = new PulseFrame(generalId, tacticCard.maxHp,
                        tacticCard.maxHp);

                tile.moveTo(tmpX, tmpY);
                tile.setEnabled(false);
                tile.setData(i, j, info.getUnitFlag(i, j),
                        info.getUnitLevel(i, j));
                tileContainer.addChild(tile);

                // 记录武将牌位置坐标
                tilePositions[i][j][0] = tile.originX + 35;
                tilePositions[i][j][1] = tile.originY + 23;
                // 调整下一张武将牌y坐标
                tmpY += 47 + 8;
            }
            // 设置下一行坐标
            tmpY = tilePositions[i][0][1] - 47 - 4;
            tmpX += 71 + 26;
        }

        // 统帅部分
        tmpY = tilePositions[4][0][1] - 23;
        tmpX += 20;// 起始坐标x
        int tmpX2 = tmpX + (178 - ItemSprites.spriteGg.cols >> 1);
        int contentRight = tmpX;

        for (int i = 0; i < info.loyalCount.length; i++) {
            int tmpX1 = tmpX;
            for (int j = 0; j < info.loyalCount[i].length; j++) {
                // 将武将牌移动到指定位置
                byte footId = info.loyalCount[i][j];
                General footCard = GameState.tactics[footId];
                // The first tile of each footer row is its host. Only the hosts' centres are kept,
                // as targets for the segments from the last column.
                boolean isHost = j == 0;
                PulseFrame tile = new PulseFrame(footId, footCard.maxHp,
                        footCard.maxHp, isHost);
                tile.moveTo(tmpX1, tmpY);
                tile.setEnabled(false);
                tile.setData(5, i, info.getRowIndex(i), info.getRowLevel(i));
                tileContainer.addChild(tile);

                // 记录城主武将牌位置坐标
                if (isHost) {
                    footerPositions[i][0] = tile.originX + 35;
                    footerPositions[i][1] = tile.originY + 23;
                }
                // 调整下一张武将牌x坐标
                tmpX1 += 71 + 26;
                if (contentRight < tmpX1) {
                    contentRight = tmpX1;
                }
            }

            IndexedSprite indexedSprite = new IndexedSprite(null,
                    ItemSprites.spriteGg);
            indexedSprite.setEnabled(false);
            // The sprite's bottom sits 3 px below the bottom edge of the footer tiles.
            indexedSprite.moveTo(tmpX2, tmpY + 47 - indexedSprite.height + 3);
            labelContainer.addChild(indexedSprite);

            // 设置下一行坐标
            tmpY += 47 + 8;
        }
        // contentRight is the x reached after the longest footer row, including its trailing 26 px
        // gap.
        contentWidth = contentRight - 16 + 16;

        // 生成武将牌之间的连线
        int idx = 0;
        // Segments are numbered by tile. Tile k in columns 0–3 owns 2k (same row, next column) and
        // 2k+1 (the row below). Last-column tile j owns 20+j, the segment to footer host j. With
        // columns of 1 to 5 tiles that makes 20 + 5 = 25, the relations.length squared allocated
        // here.
        int[][] drawTiles = new int[info.relations.length
                * info.relations.length][4];
        for (int i = 0; i < tilePositions.length; i++) {
            for (int j = 0; j < tilePositions[i].length; j++) {
                int x1 = tilePositions[i][j][0];
                int y1 = tilePositions[i][j][1];

                if (i == tilePositions.length - 1) {
                    int x2 = footerPositions[j][0];
                    int y2 = footerPositions[j][1];
                    drawTiles[idx][0] = x1;
                    drawTiles[idx][1] = y1;
                    drawTiles[idx][2] = x2;
                    drawTiles[idx][3] = y2;
                    idx++;
                    continue;
                }

                int nx1 = tilePositions[i + 1][j][0];
                int ny1 = tilePositions[i + 1][j][1];

                drawTiles[idx][0] = x1;
                drawTiles[idx][1] = y1;
                drawTiles[idx][2] = nx1;
                drawTiles[idx][3] = ny1;
                idx++;

                int nx2 = tilePositions[i + 1][j + 1][0];
                int ny2 = tilePositions[i + 1][j + 1][1];
                drawTiles[idx][0] = x1;
                drawTiles[idx][1] = y1;
                drawTiles[idx][2] = nx2;
                drawTiles[idx][3] = ny2;
                idx++;
            }
        }

        this.addChild(tileContainer);
        this.addChild(labelContainer);
        linkGraph = new LineOverlay(drawTiles);
        this.addChild(linkGraph);

        // 第6排标签
        // 标签左边起点
        int leftX = footerPositions[0][0] + 71 + 35 + 20 + 10;
        Bitmap iconBitmap = BitmapCache.getBitmap(R.drawable.popup_bg1);
        if (iconBitmap != null) {
            contentWidth += iconBitmap.getWidth() + 10;
        }

        for (int i = 0; i < footerPositions.length; i++) {
            int uid = info.getRowIndex(i);
            LabelButton labelItem = new LabelButton(this, parent, Settings.names[uid]);
            labelItem.moveTo(leftX,
                    footerPositions[i][1] - labelItem.height / 2);
            this.addChild(labelItem);
        }

        // 设置武将牌是否可选择
        byte[] tileIds = info.getSelectableIds();
        int[] unitSeq = info.defaultPath;
        int solvedZone = info.solvedDepth;
        int[] clearPlan = info.initialPath;
        // A tile is active when its general id appears in getSelectableIds. applyPath keeps active
        // tiles enabled, and onTouch treats them as the next step.
        for (int i = tileContainer.getChildCount() - 1; i >= 0; i--) {
            PulseFrame tile = (PulseFrame) tileContainer.getChild(i);
            tile.highlighted = false;

            tile.active = false;
            for (int j = 0; j < tileIds.length; j++) {
                if (tileIds[j] == tile.data.generalId) {
                    tile.active = true;
                    break;
                }
            }
        }

        // 重置当前选中路线
        if (selectionPath == null) {
            selectionPath = new int[unitSeq.length];
        }

        // 复制通关方案
        if (initialPath == null) {
            initialPath = new int[clearPlan.length];
        }
        System.arraycopy(clearPlan, 0, initialPath, 0, clearPlan.length);

        solvedDepth = solvedZone;
        // With nothing solved, the path restarts from defaultPath. Otherwise the previous
        // selectionPath and selectedDepth are kept and shown again.
        if (solvedDepth <= 0) {
            selectedDepth = solvedDepth;
            System.arraycopy(unitSeq, 0, selectionPath, 0,
                    unitSeq.length);
        } else {
            unitSeq = selectionPath;
        }

        applyPath(unitSeq, selectedDepth);
    }

    private final void applyPath(int[] path, int depth) {

        // The previously lit footer label sprite goes back to index 0 before a new one may be lit.
        if (pendingTile != null) {
            pendingTile.setIndex(0);
        }
        pendingTile = null;

        for (int i = linkGraph.segmentVisible.length - 1; i >= 0; i--) {
            linkGraph.segmentVisible[i] = false;
        }

        // Only active tiles stay enabled at this point; path tiles and the next step's tiles are
        // enabled again below.
        for (int i = tileContainer.getChildCount() - 1; i >= 0; i--) {
            PulseFrame tile = (PulseFrame) tileContainer.getChild(i);
            tile.setEnabled(tile.active);
        }

        for (int i = 0; i <= depth; i++) {
            int selected = path[i];
            // A negative entry marks the end of the chosen path, so the later columns are skipped.
            if (selected < 0) {
                break;
            }

            // Column i starts at child i(i+1)/2, so column 3, row 2 is child 6 + 2 = 8.
            int lastRowCount = (i + 1) * i >> 1;
            int selectedIdx = lastRowCount + selected;

            PulseFrame tile = (PulseFrame) tileContainer.getChild(selectedIdx);
            General unitData = tile.data;
            // Columns before solvedDepth show the count stored in initialPath, and the rest show
            // full maxHp. With solvedDepth 2, columns 0 and 1 use initialPath[0] and
            // initialPath[1].
            tile.setCounts(i >= solvedDepth ? unitData.maxHp : initialPath[i],
                    unitData.maxHp);
            tile.setEnabled(true);

            if (i < depth) {
                // The segment follows the next entry: a move to the larger row index (j+1) uses
                // segment 2k+1, otherwise 2k.
                int idx = selected < path[i + 1] ? (selectedIdx << 1) + 1
                        : (selectedIdx << 1);
                linkGraph.segmentVisible[idx] = true;
            }
        }

        int locationX = path[depth];
        // Before the last level (the path's last entry is the footer row), this opens the two
        // children of the chosen tile in the next row, which starts at child (depth+1)(depth+2)/2.
        // Example: depth 1, column 1 opens children 4 and 5 and segments 4 and 5.
        if (depth < path.length - 2) {
            int rowCount = (depth + 1) * (depth + 2) >> 1;
            PulseFrame leftTile = (PulseFrame) tileContainer
                    .getChild(rowCount + locationX);
            leftTile.setEnabled(true);
            PulseFrame rightTile = (PulseFrame) tileContainer
                    .getChild(rowCount + locationX + 1);
            rightTile.setEnabled(true);

            int idx = ((((depth + 1) * (depth)) >> 1) + locationX) << 1;
            linkGraph.segmentVisible[idx] = true;
            linkGraph.segmentVisible[idx + 1] = true;
        } else {
            // Otherwise the entry at depth is taken as footer row j. Label j is lit, its two tiles
            // 15+2j and 16+2j are enabled, and one segment is shown; at depth 4 that segment is
            // ((5·4/2)·2) + j = 20 + j.
            pendingTile = (IndexedSprite) labelContainer
                    .getChild(locationX);
            pendingTile.setIndex(1);

            PulseFrame leftTile = (PulseFrame) tileContainer
                    .getChild(15 + (locationX << 1));
            leftTile.setEnabled(true);
            PulseFrame rightTile = (PulseFrame) tileContainer
                    .getChild(15 + (locationX << 1) + 1);
            rightTile.setEnabled(true);

            int idx = ((((depth + 1) * depth) >> 1) << 1) + locationX;
            linkGraph.segmentVisible[idx] = true;
        }
    }

    @Override
    public void draw(Canvas canvas, Paint paint) {
        if (this.getChildCount() > 0) {
            try {

                // Drawing is clipped from y = 25 to the design size and shifted by scrollX, which
                // is zero or negative, so the content scrolls left. finally restores the canvas
                // even if a child's draw throws.
                canvas.save();
                // 用设计尺寸裁剪区域
                canvas.clipRect(0, 25, GameView.getDesignWidth(), GameView.getDesignHeight());

                canvas.translate(this.scrollX, 0);
                super.draw(canvas, paint);
                canvas.translate(-this.scrollX, 0);
            } finally {
                canvas.restore();
            }
        }
    }

    // 选择武将牌
    @Override
    public boolean onTouch(int type, int x, int y) {
        boolean pressed = this.touchDown;
        // Once touchDown is set, later events count as pressed even outside the board, so a drag
        // keeps scrolling.
        if (!pressed && type == 0) {
            pressed = this.hitTest(x, y);
        }
        if (pressed) {

            if (type == 2) { // TOUCH_MOVE
                // 计算水平拖动距离 超过8像素才算拖动操作
                int offsetX = x - this.dragStartX;
                if (!this.dragging) {
                    // dragging latches true past 8 px and stays so until the next down. Scrolling
                    // still follows smaller moves; the flag only decides whether the release
                    // counts as a tap.
                    this.dragging = Math.abs(offsetX) >= 8;
                }

                this.scrollX = dragStartScrollX + offsetX;
                // scrollX is clamped to [viewWidth − contentWidth, 0]. viewWidth 800 and
                // contentWidth 1100 allow −300 to 0, and content no wider than the view never
                // scrolls.
                if (this.contentWidth <= this.viewWidth) {
                    this.scrollX = 0;
                } else if (this.scrollX >= 0) {
                    this.scrollX = 0;
                } else if (this.scrollX < (this.viewWidth - this.contentWidth)) {
                    this.scrollX = (this.viewWidth - this.contentWidth);
                }

            } else if (type == 0) { // TOUCH_DOWN

                this.touchDown = true;
                this.dragStartScrollX = this.scrollX;
                this.dragStartX = x;
                this.dragging = false;

            } else if (type == 1) { // TOUCH_UP

                this.touchDown = false;
                if (!this.dragging) {
                    // Tiles are tested from the last child back, with the touch shifted by
                    // −scrollX into content coordinates. Only the first enabled tile that is hit
                    // gets handled.
                    for (int i = tileContainer.getChildCount() - 1; i >= 0; i--) {
                        Widget tile = tileContainer.getChild(i);

                        if (!tile.enabled
                                || !tile.hitTest(x - this.scrollX, y)) {
                            continue;
                        }

                        // 之前选中的武将牌
                        if (selectedTile != null && selectedTile != tile) {
                            selectedTile.highlighted = false;
                        }

                        // 选中当前武将牌
                        PulseFrame tileFrame = (PulseFrame) tile;
                        // Tapping the highlighted tile again clears its highlight; tapping another
                        // tile moves the highlight to it.
                        tileFrame.highlighted = !tileFrame.highlighted;
                        selectedTile = tileFrame;

                        if (tileFrame.highlighted) {

                            int generalIndex = tileFrame.iconIndex;
                            if (generalIndex >= 0) {
                                JixianCard general = (JixianCard) GameState.generals[generalIndex];
                                
                                TitledLabel background = controller.background;
								background.setLabelAndValue(general.cardName,
										Tips.texts[generalIndex]);
								background.moveTo(this.x, this.y);
								background.setVisible(true);
							} else {
								controller.background.setVisible(false);
							}

                            // Children from 15 on are footer tiles: they only show the info card
                            // and never change the path.
                            if (i >= 15) {
                                // 首领牌不做点击处理
                                break;
                            }

                            if (tileFrame.active) {
                                // 选中可选择城池设置选择完成
                                for (int j = selectionPath.length - 1; j > solvedDepth; j--) {
                                    selectionPath[j] = -1;
                                }

                                selectedDepth = solvedDepth + 1;
                                selectionPath[selectedDepth] = tileFrame.group;
                                applyPath(selectionPath, selectedDepth);
                                break;
                            }

                            if (tileFrame.level <= solvedDepth) {
                                // 选中已通关卡牌不做处理
                                break;
                            }

                            // Other unlocked tiles re-pick the column given by their level.
                            // Entries past the old selectedDepth are cleared, and the path is
                            // redrawn up to that level.
                            for (int j = selectionPath.length - 1; j > selectedDepth; j--) {
                                selectionPath[j] = -1;
                            }

                            selectedDepth = tileFrame.level;
                            selectionPath[selectedDepth] = tileFrame.group;
                            applyPath(selectionPath, selectedDepth);
                            break;
                        } else {
                            // 隐藏武将牌信息卡
                            controller.toggleList.setVisible(false);
                            controller.background.setVisible(false);
                        }
                        break;
                    }
                }
            }
        }
        return pressed;
    }

    /**
     * 获取当前选择的牌的Id列表，若未选择则返回null
     * 
     */
    public byte[] getSelectedTiles() {

        byte[] selected = null;
        // Below solvedDepth 4 the result is the one general chosen in the column after the solved
        // ones, or null if none was picked. From solvedDepth 4 on it is both footer generals of
        // the row chosen in column 4. Ids are read from GameState.gameInfo, which must be the
        // Settings last passed to setLevel.
        if (solvedDepth < 4) {
            if (selectedDepth > solvedDepth) {
                int pathIndex = solvedDepth + 1;
                selected = new byte[1];
                byte gi = GameState.gameInfo.relations[pathIndex][selectionPath[pathIndex]];
                selected[0] = GameState.tactics[gi].generalId;
            }
        } else {
            selected = new byte[2];
            int idxUnit = selectionPath[4];
            selected[0] = GameState.tactics[GameState.gameInfo.loyalCount[idxUnit][0]].generalId;
            selected[1] = GameState.tactics[GameState.gameInfo.loyalCount[idxUnit][1]].generalId;
        }
        return selected;
    }
}
