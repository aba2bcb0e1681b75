/*
 * Prepares a Looper on its own thread, shows a NameInputDialog, then blocks in Looper.loop.
 */
package app.ui;

import android.os.Looper;

final class DialogThread implements Runnable
{
	final TitleScreen	owner;

	DialogThread(TitleScreen owner)
	{
		this.owner = owner;
	}

	public final void run()
	{
		Looper.prepare();
		new NameInputDialog().show();
		Looper.loop();
	}
}
