/*
 * An Android dialog that asks for a player name. Confirm trims the text, rejects empty names and
 * names over 5 characters, then creates a new CardInfo with energy 4 and the name. That CardInfo
 * becomes the session node and is saved before the dialog closes. Cancel exits the game. The first
 * back press shows a toast and any later one exits.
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

import app.game.GameState;
import app.net.card.CardInfo;
import com.rentenix.database.GameDbHelper;
import com.rentenix.manager.GameActivity;

public final class NameInputDialog extends Dialog implements View.OnClickListener {
	private EditText nameInput;
	private Button confirmButton;
	private Button cancelButton;
	/** 尝试退出次数 */
	private int backPressCount;
	
	public NameInputDialog() {
		super(GameActivity.getInstance(), R.style.dialog);
		super.setContentView(R.layout.creat_user);
		nameInput = (EditText) findViewById(R.id.userNameEditText);
		nameInput.setFilters(new InputFilter[]{new NewlineFilter()});
		confirmButton = (Button) findViewById(R.id.creatUserOkButton);
		confirmButton.setOnClickListener(this);
		cancelButton = (Button) findViewById(R.id.creatUserExitButton);
		cancelButton.setOnClickListener(this);
		backPressCount = 0;
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Swallows the search key while the dialog is open.
		setOnKeyListener(new NameDialogKeyListener(this));
	}

	@Override
	public void onBackPressed() {
		// backPressCount is never reset here, so every back press after the first exits.
		if(backPressCount==0){
			backPressCount++;
			Toast.makeText(GameActivity.getInstance(), "再按一次退出游戏", Toast.LENGTH_SHORT).show();
		}else{
			GameActivity.getInstance().exitGame();
		}
	}

	@Override
	public void onClick(View v) {
		if(v==confirmButton){
			String text = nameInput.getText().toString().trim();
			// Whitespace-only input trims to empty and gets the empty-name message.
			if(text==null||text.length()<=0){
				Toast.makeText(GameActivity.getInstance(), "用户名不能为空", Toast.LENGTH_SHORT).show();
			}else if(text.length()>5){
				Toast.makeText(GameActivity.getInstance(), "用户名最多5个字符", Toast.LENGTH_SHORT).show();
			}else{
				CardInfo cardInfo = new CardInfo(true);
				cardInfo.energy = 4;
				cardInfo.name = text;
				// The new record replaces the session node before it is saved.
				GameState.session.node = cardInfo;
				GameDbHelper.getInstance().saveGameStatus(cardInfo);
				dismiss();
			}
		}else if(v==cancelButton){
			GameActivity.getInstance().exitGame();
		}
	}
	
}
