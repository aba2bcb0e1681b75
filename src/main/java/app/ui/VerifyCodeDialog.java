/*
 * Prompts for a verification code. Submit trims the input and rejects an empty one with a toast.
 * It then closes the dialog, stores the code in the static lastCode so the next dialog starts with
 * it, and runs VerifyTask on a new thread, keeping the request off the UI thread. Cancel closes
 * the dialog and, when a main menu exists, hides connector errors and stops that menu.
 */
package app.ui;
import com.rentenix.sanguokill.md.R;

import android.app.Dialog;
import android.media.AudioManager;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.rentenix.bluetooth.Connector;
import com.rentenix.manager.GameActivity;
import app.game.GameState;

public final class VerifyCodeDialog extends Dialog implements View.OnClickListener {

	private static String lastCode;
	
	private EditText codeInput;
	private Button submitButton;
	private Button cancelButton;

	public VerifyCodeDialog() {
		super(GameActivity.getInstance(), R.style.dialog);
		this.setContentView(R.layout.get_gold);

		codeInput = (EditText) this.findViewById(R.id.identifyCodeEditText);
		codeInput.setFilters(new InputFilter[] { new NewlineFilter() });
		codeInput.setText(lastCode);
		
		submitButton = (Button) this.findViewById(R.id.resetUserOkButton);
		submitButton.setOnClickListener(this);

		cancelButton = (Button) this.findViewById(R.id.resetUserCancelButton);
		cancelButton.setOnClickListener(this);
		
		// Volume keys adjust the music stream while the dialog has focus, and SearchKeyListener
		// swallows the search key.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		this.setOnKeyListener(new SearchKeyListener(this));
    }
	
	@Override
	public void onClick(View v) {
		if (v == submitButton){
			final String code = codeInput.getText().toString().trim();
			if (code == null || code.length() <= 0){
				Toast.makeText(GameActivity.getInstance(), "验证码不能为空", Toast.LENGTH_SHORT).show();
				return;
			}
			
			this.dismiss();
			
			VerifyCodeDialog.lastCode = code;
			
			new Thread(new VerifyTask(this, code)).start();
			
		} else if (v == cancelButton){
			this.dismiss();
			
			if (GameState.mainMenu != null){
				Connector.hideErrors();
				GameState.mainMenu.stop();
			}
		}
		
	}
}
