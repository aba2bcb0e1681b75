/*
 * Runs the update check off the calling thread. Only when it returns info does it prepare a Looper
 * here, show an UpdateDialog and block in Looper.loop.
 */
package app.ui;

import android.os.Looper;

import com.rentenix.manager.GameActivity;

import app.util.AppInfo;
import app.util.GameUtils;

final class ReportDialogRunner implements Runnable
{
	final TitleScreen	owner;

	ReportDialogRunner(TitleScreen owner)
	{
		this.owner = owner;
	}

	public final void run()
	{
		AppInfo info = GameUtils.checkUpdate(GameActivity.getInstance());
		if (info != null)
		{
			Looper.prepare();
			new UpdateDialog(info).show();
			Looper.loop();
		}
	}
}
