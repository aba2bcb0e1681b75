package app.ui;

import android.content.DialogInterface;
import android.view.KeyEvent;

// Swallows the search key while the dialog is open.
final class KeySwallowListener implements DialogInterface.OnKeyListener
{
	final IpAddressDialog dialog;

	KeySwallowListener(IpAddressDialog ipaddressdialog)
	{
		dialog = ipaddressdialog;
	}

	@Override
	public final boolean onKey(DialogInterface dialoginterface, int i,
			KeyEvent keyevent)
	{
		// Key code 84 is KEYCODE_SEARCH; returning false for every other key leaves keys like back
		// to default handling.
		return i == 84;
	}
}
