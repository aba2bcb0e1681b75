/*
 * Turns cancelling a dialog into a back-key press on the given activity, so a cancel follows that
 * activity's back handling.
 */
package com.rentenix.pay;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.KeyEvent;

public final class CancelListener implements DialogInterface.OnCancelListener
{
	Activity activity;

	public CancelListener(Activity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onCancel(DialogInterface dialog)
	{
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
	}
}
