/*
 * Consumes the search key for the dialog by returning true for it, and lets every other key
 * through by returning false.
 */
package app.ui;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class SearchKeyListener implements DialogInterface.OnKeyListener {

	final VerifyCodeDialog dialog;
	
	SearchKeyListener(VerifyCodeDialog dialog) {
        this.dialog = dialog;
    }

    @Override
   public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
	   return keyCode == KeyEvent.KEYCODE_SEARCH;
   }
}
