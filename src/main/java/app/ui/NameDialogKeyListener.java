/*
 * Consumes only the search key, so it never reaches the name dialog; every other key returns false
 * and is handled as usual.
 */
package app.ui;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class NameDialogKeyListener implements DialogInterface.OnKeyListener {

	final NameInputDialog dialog;

	NameDialogKeyListener(NameInputDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public boolean onKey(DialogInterface dialogInterface, int hardwareKey,
			KeyEvent keyEvent) {
		return hardwareKey==KeyEvent.KEYCODE_SEARCH;
	}

	
}
