/*
 * Shows five pack checkboxes over a background image and keeps their checked state. Each click
 * toggles one box and reports it to listener when a listener is set. Three boxes are gated by
 * GameState.skillState purchase checks and show a prompt instead. Ticking the tiangang box also
 * ticks extraOption, and unticking extraOption also unticks tiangang, so no click leaves tiangang
 * checked alone. applyDefaults loads or clears the boxes, saveSettings writes them into
 * GameState.settings, and getEnabledFlags hands them to the game timer.
 */
package app.ui;
import com.rentenix.sanguokill.md.R;

import com.rentenix.manager.Container;
import com.rentenix.manager.GameView;
import com.rentenix.manager.ImageWidget;
import com.rentenix.manager.Widget;
import com.rentenix.manager.WidgetContainer;

import app.game.GameState;

public final class OptionPanel extends WidgetContainer {

    /** 扩展包 */
    CheckBox expansionOption;

    CheckBox extraOption;

    /** 特别包的武将 */
    CheckBox specialPackOption;

    /** 天罡包的武将 */
    CheckBox tiangangPackOption;
    
    /** 地煞包的武将 */
    CheckBox dishaPackOption;

    ToggleListener listener;

    ImageWidget background;
    
    /**
     * The panel's size is taken from the background image, and the offsets in moveTo are measured
     * from its top-left corner.
     */
    public OptionPanel(Container c) {
        super(c);
        background = new ImageWidget(null, R.drawable.xuanbaomianban);
        background.setEnabled(false);
        addChild(background);
        width = background.width;
        height = background.height;

		expansionOption = new CheckBox(20, 20);
		addChild(expansionOption);
		extraOption = new CheckBox(20, 20);
		addChild(extraOption);
		specialPackOption = new CheckBox(20, 20);
		addChild(specialPackOption);
		tiangangPackOption = new CheckBox(20, 20);
		addChild(tiangangPackOption);
		dishaPackOption = new CheckBox(20, 20);
		addChild(dishaPackOption);
	}
    
    /**
     * Toggle helper used by the coupling rules in onChildInserted, so each coupled change also
     * reaches listener.
     */
    private final void toggleExtraOption()
    {
        extraOption.checked = !extraOption.checked;
		if (listener != null) {
			listener.onToggleChanged(extraOption, extraOption.checked);
		}
    }
    
    private final void toggleTiangangOption()
    {
        tiangangPackOption.checked = !tiangangPackOption.checked;
		if (listener != null) {
			listener.onToggleChanged(tiangangPackOption, tiangangPackOption.checked);
		}
    }
    
    /**
     * Every box moves with the panel. Tiangang and disha sit on the row at y + 29, and the other
     * three at y + 52, with boxes 70 pixels apart.
     */
    @Override
    public final void moveTo(int x, int y) {
        super.moveTo(x, y);
        background.moveTo(x, y);
        expansionOption.moveTo(x + 124, y + 52);
        extraOption.moveTo(x + 194, y + 52);
        specialPackOption.moveTo(x + 264, y + 52);
        tiangangPackOption.moveTo(x + 54, y + 29);
        dishaPackOption.moveTo(x + 124, y + 29);
    }
    
    /**
     * Each branch returns, so one call changes only the clicked box, plus at most one coupled box.
     */
    @Override
    protected final void onChildInserted(Widget child, int index) {
        super.onChildInserted(child, index);
        if (child == expansionOption) {
            expansionOption.checked = !expansionOption.checked;
			if (listener != null) {
				listener.onToggleChanged(expansionOption, expansionOption.checked);
			}
            return;
        }
        // 天罡包只在 extraOption 选中时有效
        if (child == extraOption) {
            toggleExtraOption();
            // Unticking extraOption while tiangang is ticked unticks tiangang too.
            if ((!extraOption.checked) && (tiangangPackOption.checked)) {
            	toggleTiangangOption();
            }
            return;
        }
        if (child == specialPackOption) {
            // Without the purchase, the box keeps its state and only a prompt is shown. The same
            // applies to the other two gated boxes.
            if (GameState.skillState.isPurchased(2)) {
                specialPackOption.checked = !specialPackOption.checked;
                if (listener != null) {
                    listener.onToggleChanged(specialPackOption, specialPackOption.checked);
                }
            } else {
                GameView.getInstance().showMessage("请先购买特别包的武将");
            }
            return;
        }

        if (child == tiangangPackOption) {
            if (GameState.skillState.isPurchased(1)) {
                toggleTiangangOption();
                // Ticking tiangang while extraOption is off ticks extraOption as well. Unticking
                // tiangang leaves extraOption as it is.
                if ((!extraOption.checked) && (tiangangPackOption.checked)) {
                	toggleExtraOption();
                }
            } else {
                GameView.getInstance().showMessage("请先购买天罡包的武将");
            }
            return;
        }
        if (child == dishaPackOption) {
            if (GameState.skillState.isPurchased(3)) {
                dishaPackOption.checked = !dishaPackOption.checked;
                if (listener != null) {
                    listener.onToggleChanged(dishaPackOption, dishaPackOption.checked);
                }
                // Re-applies the tiangang rule after a disha click: extraOption is ticked if
                // tiangang is on without it.
                if ((!extraOption.checked) && (tiangangPackOption.checked)) {
                	toggleExtraOption();
                }
            } else {
                GameView.getInstance().showMessage("请先购买地煞包的武将");
            }
            return;
        }
    }
    
    /**
     * Writes the player count and all five flags, then calls save.
     */
    public final void saveSettings(int i) {
        GameState.settings.playerNums = i;
        GameState.settings.selectExPackage = expansionOption.checked;
        GameState.settings.selectJunZhenPackage = extraOption.checked;
        GameState.settings.selectTbPackage = specialPackOption.checked;
        GameState.settings.selectTianGangPackage = tiangangPackOption.checked;
        GameState.settings.selectDiShaPackage = dishaPackOption.checked;
        GameState.settings.save();
    }
    
    /**
     * true clears every box, and false copies the saved flags. Neither path notifies listener or
     * applies the tiangang coupling.
     */
    public final void applyDefaults(boolean useDefaults) {
        if (useDefaults) {
            expansionOption.checked = false;
            extraOption.checked = false;
            specialPackOption.checked = false;
            tiangangPackOption.checked = false;
            dishaPackOption.checked = false;
        } else {
            expansionOption.checked = GameState.settings.selectExPackage;
            extraOption.checked = GameState.settings.selectJunZhenPackage;
            specialPackOption.checked = GameState.settings.selectTbPackage;
            tiangangPackOption.checked = GameState.settings.selectTianGangPackage;
            dishaPackOption.checked = GameState.settings.selectDiShaPackage;
        }
    }
    
    /**
     * The order differs from the field order: {true, expansion, extra, tiangang, special, disha}.
     * Index 0 is always true, and MainMenuScreen2 reads index 1 as the expansion flag.
     */
    public final boolean[] getEnabledFlags()
    {
        return (new boolean[] {
            true, expansionOption.checked, extraOption.checked, tiangangPackOption.checked,
            specialPackOption.checked, dishaPackOption.checked
        });
    }
    
}
