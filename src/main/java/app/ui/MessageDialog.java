/*
 * A single shared message box holds a confirm button and an optional cancel button, and reports
 * which one was pressed to a listener when it ends. getInstance creates the instance lazily.
 * showAt lays out the buttons and label, stores the listener and tag, then calls detach. A button
 * arriving through onChildAdded records choice and calls detachFromParent, and onEnd then hands
 * the stored tag and choice to the listener once.
 */
package app.ui;
import com.rentenix.sanguokill.md.R;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import com.rentenix.manager.BitmapCache;
import com.rentenix.manager.DialogWidget;
import com.rentenix.manager.GameView;
import com.rentenix.manager.DialogListener;
import com.rentenix.manager.TextStyle;
import com.rentenix.manager.TextWidget;
import com.rentenix.manager.Widget;

/**
* <p>Description: 所有的消息对话框共用一个实例，关闭时通过回调返回结果。</p>
*/
public class MessageDialog extends DialogWidget {
    private static MessageDialog instance;
    /**
     * Holds the caller's tag from showAt; it is returned as the first argument of onEvent and also
     * read by isModal.
     */
    int result;
    protected int choice;
    protected ToggleOption noButton;
    protected ToggleOption yesButton;
    protected TextWidget messageLabel;
    /**
     * Listener for the current showing; calling showAt again before onEnd replaces it, so only the
     * latest caller is notified.
     */
    private DialogListener pendingCallback;
    
    protected MessageDialog() {
        super(true);
        super.setPosition(0, 0);
        // 背景
        Bitmap btnBar = BitmapCache.getBitmap(R.drawable.generic_window2);
        if (btnBar != null) {
            // The size must be set here, before the label is built below, because the label width
            // is taken as width - 40.
            super.setSize(btnBar.getWidth(), btnBar.getHeight());
        }
        // 按钮
        yesButton = new ToggleOption(this, ItemSprites.spriteS);
        addChild(yesButton);
        noButton = new ToggleOption(this, ItemSprites.spriteT);
        addChild(noButton);
        // 消息标签
        messageLabel = new TextWidget(this, null, width - 40, 0xFFF5F5F5, TextStyle.forSize(TextStyle.smallTextSize));
        addChild(messageLabel);
        messageLabel.setEnabled(false);
    }

    public static final MessageDialog getInstance() {
        if (instance == null) {
            instance = new MessageDialog();
        }
        return instance;
    }
    
    /**
     * 显示有两个按钮的对话框
     */
    public final void show(DialogListener listener, int tag, String message) {
        showAt(listener, tag, message, true);
    }
    
    /**
     * 显示对话框
     * @param listener 回调
     * @param tag 回调标识
     * @param message 消息内容
     * @param showCancel 是否显示取消按钮
     */
    public final void showAt(DialogListener listener, int tag,
            String message, boolean showCancel) {
        yesButton.setVisible(true);
        noButton.setVisible(showCancel);
        // 重新布局
        int vSpace;
        if (showCancel) {
            // Three equal gaps around two buttons: a width of 400 and buttons 100 wide give hSpace
            // 66, so yes sits 66 from the left edge and no sits 66 from the right edge.
            int hSpace = (width  - (yesButton.width << 1)) / 3;
            yesButton.moveTo(posX + hSpace, bottom - yesButton.height - 25);
            noButton.moveTo(right - noButton.width - hSpace,
                    bottom - noButton.height - 25);
            vSpace = yesButton.y;
        } else {
            // A single button is centred: width 400 and a 100-wide button leave 150 on each side.
            int hSpace = (width  - yesButton.width) >> 1;
            yesButton.moveTo(posX + hSpace, bottom - yesButton.height - 25);
            vSpace = yesButton.y;
        }
        // 缓存
        pendingCallback = listener;
        result = tag;
        // 初始化消息标签
        messageLabel.setText(message);
        final int backW = GameView.getDesignWidth();
        // The label is centred across the design width and vertically halfway between the dialog
        // top and the top of the button row.
        messageLabel.moveTo(((backW - messageLabel.width) >> 1),
                ((vSpace + posY) - messageLabel.height) >> 1);
        // 显示对话框
        detach();
    }
    
    public void onChildAdded(Widget child, int index) {
        super.onChildAdded(child, index);
        // 1: 确定, 2: 取消
        if (child == noButton) {
            choice = 2;
            detachFromParent();
        } else if (child == yesButton) {
            choice = 1;
            detachFromParent();
        }
    }
    
    protected final void drawSelf(Canvas canvas, Paint paint) {
        Bitmap bg = BitmapCache.getBitmap(R.drawable.generic_window2);
        if (bg != null) {
            canvas.drawBitmap(bg, posX, posY, paint);
        }
    }    
    
    protected final void onEnd() {
        super.onEnd();
        // The listener is cleared after one call, so a later onEnd without a new showAt notifies
        // no one.
        if (pendingCallback != null) {
            pendingCallback.onEvent(result, choice);
            pendingCallback = null;
        }
    }
    
    public final boolean isModal() {
        // Sets choice from the stored tag: tag 100 gives 1 and any other tag gives 2. The method
        // returns false on both paths.
        if (result == 100) {
            choice = 1;
        } else {
            choice = 2;
        }
        return false;
    }
}
