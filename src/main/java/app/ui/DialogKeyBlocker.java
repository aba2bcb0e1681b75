/*
 * Key listener for UserNameDialog that returns true, consuming the event, only for key code 84;
 * every other key keeps its default handling.
 */
package app.ui;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class DialogKeyBlocker implements DialogInterface.OnKeyListener {
    final UserNameDialog dialog;
    DialogKeyBlocker(UserNameDialog parent) {
        this.dialog = parent;
    }
    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        return keyCode == 84;
    }
}
