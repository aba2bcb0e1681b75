/*
 * A non-interactive text panel, two thirds of the design width wide, that shows rule text passed
 * in as a markup string. The string is split into image and text segments by
 * GameUtils.parseSegments, and the segments are appended and laid out once. A static table holds
 * ready-made rows in the same segment form. Each row pairs one or two suit icons from
 * ItemSprites.spriteBb with a rule phrase, a coloured outcome word and a bracketed note.
 */
package app.ui;

import com.rentenix.manager.GameView;
import com.rentenix.manager.ImageRef;
import com.rentenix.manager.TextPanel;
import com.rentenix.manager.TextStyle;
import app.util.GameUtils;

public final class RuleListPanel extends TextPanel
{
    public static final TextStyle textStyle;
    public static final ImageRef[][] ruleTable;
    
    static {
        textStyle = TextStyle.forSize(12);
        // Colour -1 is the ARGB int for opaque white and -256 for opaque yellow, so the outcome
        // words stand out from the rest of each row. The integer after spriteBb picks the suit
        // icon frame, and rows using the same frame share the same suit icon.
        ruleTable = new ImageRef[][] { { new ImageRef(ItemSprites.spriteBb, 2), new ImageRef("红桃时乐不思蜀", -1, RuleListPanel.textStyle), new ImageRef("无效", -256, RuleListPanel.textStyle), new ImageRef("(可以出牌)", -1, RuleListPanel.textStyle) }, { new ImageRef(ItemSprites.spriteBb, 3), new ImageRef("黑桃2到", -1, RuleListPanel.textStyle), new ImageRef(ItemSprites.spriteBb, 3), new ImageRef("黑桃9时闪电", -1, RuleListPanel.textStyle), new ImageRef("生效", -256, RuleListPanel.textStyle), new ImageRef("(掉血)", -1, RuleListPanel.textStyle) }, { new ImageRef(ItemSprites.spriteBb, 0), new ImageRef("方块或者", -1, RuleListPanel.textStyle), new ImageRef(ItemSprites.spriteBb, 2), new ImageRef("红桃时八卦阵", -1, RuleListPanel.textStyle), new ImageRef("生效", -256, RuleListPanel.textStyle), new ImageRef("(不需出闪)", -1, RuleListPanel.textStyle) }, { new ImageRef(ItemSprites.spriteBb, 0), new ImageRef("方块或者", -1, RuleListPanel.textStyle), new ImageRef(ItemSprites.spriteBb, 2), new ImageRef("红桃时铁骑", -1, RuleListPanel.textStyle), new ImageRef("生效", -256, RuleListPanel.textStyle), new ImageRef("(直接命中)", -1, RuleListPanel.textStyle) }, { new ImageRef(ItemSprites.spriteBb, 1), new ImageRef("梅花或者", -1, RuleListPanel.textStyle), new ImageRef(ItemSprites.spriteBb, 3), new ImageRef("黑桃时洛神", -1, RuleListPanel.textStyle), new ImageRef("生效", -256, RuleListPanel.textStyle), new ImageRef("(可以拿牌)", -1, RuleListPanel.textStyle) }, { new ImageRef(ItemSprites.spriteBb, 2), new ImageRef("红桃时刚烈", -1, RuleListPanel.textStyle), new ImageRef("无效", -256, RuleListPanel.textStyle), new ImageRef("(目标弃牌或者掉血)", -1, RuleListPanel.textStyle) }, { new ImageRef(ItemSprites.spriteBb, 1), new ImageRef("梅花时兵粮寸断", -1, RuleListPanel.textStyle), new ImageRef("无效", -256, RuleListPanel.textStyle), new ImageRef("(可以摸牌)", -1, RuleListPanel.textStyle) }, { new ImageRef(ItemSprites.spriteBb, 3), new ImageRef("黑桃时雷击", -1, RuleListPanel.textStyle), new ImageRef("生效", -256, RuleListPanel.textStyle), new ImageRef("(目标受到伤害)", -1, RuleListPanel.textStyle) } };
    }
    
    public RuleListPanel() {
        super(GameView.getDesignWidth() * 2 / 3, RuleListPanel.textStyle);
        // Disabled, so the panel takes no input of its own.
        this.setEnabled(false);
    }
    
    public final void showRules(final String rules) {
        final ImageRef[] items = GameUtils.parseSegments(rules, RuleListPanel.textStyle);
        // A null or empty parse leaves the panel, including its auto-hide setting, unchanged.
        if (items != null && items.length > 0) {
            // Auto-hide is turned off before segments are added, so rule text stays up until
            // removed.
            this.setAutoHide(false);
            for (int i = 0; i < items.length; ++i) {
                this.addSegment(items[i]);
            }
            // Layout runs once after all segments, not per segment.
            this.layout();
        }
    }
}
