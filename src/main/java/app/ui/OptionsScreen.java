/*
 * Settings dialog with four two-state toggles, a brightness slider, an AI delay slider, and
 * confirm and cancel buttons. onStart loads GameState.settings into the widgets. The brightness
 * slider previews its value on screen as it moves, and the toggles give immediate feedback through
 * SoundPlayer. onChildAdded dispatches on the child it receives: confirm writes every widget back
 * into settings, saves and applies them, while cancel restores the saved brightness. onEnd
 * realigns background music with the saved setting unless the dialog ended through confirm.
 */
package app.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import app.game.GameState;
import app.util.SoundPlayer;
import com.rentenix.manager.BitmapCache;
import com.rentenix.manager.DialogWidget;
import com.rentenix.manager.GameActivity;
import com.rentenix.manager.GameView;
import com.rentenix.sanguokill.md.R;
import com.rentenix.manager.Widget;

public final class OptionsScreen extends DialogWidget implements OffsetListener {
    private IndexedSprite soundToggle;
    private IndexedSprite musicToggle;
    private IndexedSprite vibrationToggle;
    private IndexedSprite notifyToggle;
    private Slider delaySlider;
    private Slider timeSlider;
    private ToggleOption startButton;
    private ToggleOption backButton;
    /**
     * Set true by confirm and false by cancel; onEnd restores music only while it is false.
     */
    private boolean waitingForResult;

    @Override
	public final void onOffsetChanged(int sliderId, int value) {
        // Slider 2 (delaySlider) applies its value immediately
        if (sliderId == 2) {
            // This is only a preview: confirm stores the value, and cancel puts back the saved
            // brightness.
            GameActivity.getInstance().setScreenBrightness(value);
        }
    }

    public OptionsScreen() {
        super(true);
        super.setPosition(0, 0);
        // The dialog's size comes from its background bitmap, which must be available when the
        // dialog is constructed.
        Bitmap bg = BitmapCache.getBitmap(2130837926);
        super.setSize(bg.getWidth(), bg.getHeight());

        // The toggles form a two-by-two grid at x offsets 100 and 245 and y offsets 53 and 88 from
        // the dialog origin.
        this.soundToggle = new IndexedSprite(this, ItemSprites.toggleSprite);
        this.soundToggle.moveTo(this.posX + 100, this.posY + 53);
        this.addChild(this.soundToggle);

        this.musicToggle = new IndexedSprite(this, ItemSprites.toggleSprite);
        this.musicToggle.moveTo(this.posX + 245, this.posY + 53);
        this.addChild(this.musicToggle);

        this.vibrationToggle = new IndexedSprite(this, ItemSprites.toggleSprite);
        this.vibrationToggle.moveTo(this.posX + 100, this.posY + 88);
        this.addChild(this.vibrationToggle);

        this.notifyToggle = new IndexedSprite(this, ItemSprites.toggleSprite);
        this.notifyToggle.moveTo(this.posX + 245, this.posY + 88);
        this.addChild(this.notifyToggle);

        this.delaySlider = new Slider(this, 2130837591);
        // Only this slider has a listener, registered under the id 2 that onOffsetChanged checks
        // for.
        this.delaySlider.setListener(2, this);
        this.delaySlider.setRange(0, 100);
        this.delaySlider.moveTo(this.posX + 100, this.posY + 115);
        this.addChild(this.delaySlider);

        this.timeSlider = new Slider(this, 2130837591);
        // The range is in milliseconds, the unit shown in the message after confirm.
        this.timeSlider.setRange(1000, 5000);
        this.timeSlider.moveTo(this.posX + 100, this.posY + 148);
        this.addChild(this.timeSlider);

        this.startButton = new ToggleOption(this, ItemSprites.confirmSprite);
        // Splits the width left over after the two buttons into three equal gaps. A width of 400
        // and buttons 100 wide give 66, so each button sits 66 in from its side with about 66
        // between them.
        int spacing = (this.width - (this.startButton.width << 1)) / 3;
        this.addChild(this.startButton);
        this.startButton.moveTo(this.posX + spacing, this.bottom - this.startButton.height - 10);

        this.backButton = new ToggleOption(this, ItemSprites.cancelSprite);
        this.addChild(this.backButton);
        this.backButton.moveTo(this.right - this.backButton.width - spacing, this.bottom - this.backButton.height - 10);

        this.waitingForResult = false;
    }

    @Override
    protected final void onChildAdded(Widget child, int index) {
        super.onChildAdded(child, index);

        if (child == this.startButton) {
            this.waitingForResult = true;
            // Save all settings on confirm
            GameState.settings.vibrateEnabled = (this.soundToggle.getIndex() == 0);
            // Index 0 stands for true, as in onStart. Each setting is read back from the toggle
            // that onStart filled from it, so soundToggle feeds vibrateEnabled and notifyToggle
            // feeds bgMusicEnabled.
            GameState.settings.fullScreenEnabled = (this.musicToggle.getIndex() == 0);
            GameState.settings.soundEffectEnabled = (this.vibrationToggle.getIndex() == 0);
            GameState.settings.bgMusicEnabled = (this.notifyToggle.getIndex() == 0);
            GameState.settings.screenBrightness = this.delaySlider.getValue();
            GameState.settings.aiDelayTime = this.timeSlider.getValue();

            // Settings are saved before they are applied to sound, brightness and screen scale.
            GameState.settings.save();

            // Apply notify setting: stop or resume BGM
            if (GameState.settings.bgMusicEnabled) {
                if (this.notifyToggle.getIndex() == 1) {
                    SoundPlayer.getInstance().playBgm(false, false);
                }
            } else {
                // With music off, any music a toggle preview started is paused.
                SoundPlayer.getInstance().pauseBgm();
            }

            GameActivity.getInstance().setScreenBrightness(GameState.settings.screenBrightness);
            // The second toggle's setting is passed to the view as its scale flag.
            GameView.getInstance().updateScale(false, GameState.settings.fullScreenEnabled);
            this.detachFromParent();
            GameView.getInstance().showMessage("电脑等待为" + GameState.settings.aiDelayTime + "毫秒");
        } else if (child == this.backButton) {
            this.waitingForResult = false;
            // Cancel discards toggle and slider edits, but brightness has already been previewed,
            // so the saved value is reapplied.
            GameActivity.getInstance().setScreenBrightness(GameState.settings.screenBrightness);
            this.detachFromParent();
        } else if (child == this.soundToggle) {
            // Each toggle flips between index 0 and 1; switching this one to 0 gives a vibration
            // as feedback.
            this.soundToggle.setIndex((this.soundToggle.getIndex() + 1) % 2);
            if (this.soundToggle.getIndex() == 0) {
                SoundPlayer.getInstance().vibrate(true);
            }
        } else if (child == this.musicToggle) {
            this.musicToggle.setIndex((this.musicToggle.getIndex() + 1) % 2);
        } else if (child == this.vibrationToggle) {
            this.vibrationToggle.setIndex((this.vibrationToggle.getIndex() + 1) % 2);
            // Switching this toggle to 0 plays a sound effect as a sample.
            if (this.vibrationToggle.getIndex() == 0) {
                SoundPlayer.getInstance().playEffect(true, R.raw.kaijuyinxiao);
            }
        } else if (child == this.notifyToggle) {
            this.notifyToggle.setIndex((this.notifyToggle.getIndex() + 1) % 2);
            // This toggle previews music directly: 0 starts BGM and 1 pauses it, and onEnd undoes
            // the preview if the dialog is not confirmed.
            if (this.notifyToggle.getIndex() == 0) {
                SoundPlayer.getInstance().playBgm(true, false);
            } else {
                SoundPlayer.getInstance().pauseBgm();
            }
        }
    }

    @Override
    protected final void onStart() {
        super.onStart();

        // Widgets are rebuilt from settings each time the dialog starts, so edits left after a
        // cancel do not carry over.
        if (GameState.settings.vibrateEnabled) {
            this.soundToggle.setIndex(0);
        } else {
            this.soundToggle.setIndex(1);
        }

        if (GameState.settings.fullScreenEnabled) {
            this.musicToggle.setIndex(0);
        } else {
            this.musicToggle.setIndex(1);
        }

        if (GameState.settings.soundEffectEnabled) {
            this.vibrationToggle.setIndex(0);
        } else {
            this.vibrationToggle.setIndex(1);
        }

        if (GameState.settings.bgMusicEnabled) {
            this.notifyToggle.setIndex(0);
        } else {
            this.notifyToggle.setIndex(1);
        }

        this.delaySlider.setValue(GameState.settings.screenBrightness);
        this.timeSlider.setValue(GameState.settings.aiDelayTime);
    }

    @Override
    protected final void drawSelf(Canvas canvas, Paint paint) {
        Bitmap bg = BitmapCache.getBitmap(2130837926);
        // If the background bitmap is not available, no background is drawn.
        if (bg != null) canvas.drawBitmap(bg, posX, posY, paint);
    }

    @Override
    protected final void onEnd() {
        super.onEnd();

        // A toggle preview may have started or paused BGM. This resumes it if it was paused while
        // the saved setting is on, or pauses it if the saved setting is off.
        if (!this.waitingForResult) {
            // Apply notify setting: stop or resume BGM
            if (GameState.settings.bgMusicEnabled) {
                if (this.notifyToggle.getIndex() == 1) {
                    SoundPlayer.getInstance().playBgm(false, false);
                }
            } else {
                SoundPlayer.getInstance().pauseBgm();
            }
        }
    }
}
