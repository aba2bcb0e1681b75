/*
 * Key handler for the update dialog that consumes only the search key, so that key cannot act on
 * the dialog.
 */
package app.ui;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class DialogKeyListener implements DialogInterface.OnKeyListener {
	final UpdateDialog dialog;

	DialogKeyListener(final UpdateDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
		//拦截搜索键
		return keyCode == KeyEvent.KEYCODE_SEARCH; //将按键事件拦截
	}
}
