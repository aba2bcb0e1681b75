/*
 * An update prompt dialog. When info.size is 1 the update is required: the title says so, and both
 * back and cancel exit the game. Otherwise both just dismiss the dialog. Confirm opens info.label
 * as a URI with ACTION_VIEW.
 */
package app.ui;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.rentenix.manager.GameActivity;
import com.rentenix.sanguokill.md.R;

import app.util.AppInfo;

public final class UpdateDialog extends Dialog implements View.OnClickListener {
	private TextView titleView;
	private TextView messageView;
	private Button confirmButton;
	private Button cancelButton;

	AppInfo info;
	
	public UpdateDialog(final AppInfo info) {
		super(GameActivity.getInstance(), R.style.dialog);
		setContentView(R.layout.update);
		this.info = info;
		
		titleView = (TextView) findViewById(R.id.title);
		messageView = (TextView) findViewById(R.id.updateInfo);
		confirmButton = (Button) findViewById(R.id.okButton);
		cancelButton = (Button) findViewById(R.id.cancelButton);
		
		// Both buttons route to onClick, which tells them apart by view id.
		confirmButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		
		if (info.size == 1) {
			titleView.setText("您必须更新版本才能继续使用，是否立即更新？");
		} else {
			titleView.setText("发现新版本，是否立即更新？");
		}
		titleView.setTextSize(14);
		titleView.setTextColor(0xffffa800);
		
		// The message body is taken from info.iconUrl.
		messageView.setText(info.iconUrl);
		messageView.setTextSize(14);
		messageView.setTextColor(0xfff5f5f5);
		
		// The key listener consumes the search key while the dialog is open.
		setOnKeyListener(new DialogKeyListener(this));
	}
	
	@Override
	public final void onBackPressed() {
		if (info.size == 1) {
			// A required update gives no way back into the game; the only choices are updating or
			// exiting.
			GameActivity.getInstance().exitGame();
		} else {
			dismiss();
		}
	}
	
	@Override
	public final void onClick(final View v) {
		switch (v.getId()) {
		case R.id.okButton:
			final Uri uri = Uri.parse(info.label);
			final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			GameActivity.getInstance().startActivity(intent);
			// The dialog closes after the view intent is started.
			dismiss();
			break;
		case R.id.cancelButton:
			// Cancel follows the back rules, so for a required update it also exits the game.
			onBackPressed();
			break;
		}
	}
}
