/*
 * Android dialog for renaming the player. It fills the input with the current name; on confirm it
 * validates the trimmed name, stores it in the session's CardInfo with energy reset to 0, saves
 * through GameDbHelper and updates the HeroInfoPanel that opened it. Cancel and a successful
 * confirm both drop the host reference and dismiss, while a failed check shows a toast and leaves
 * the dialog open.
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

public final class UserNameDialog extends Dialog implements View.OnClickListener {
    private EditText nameInput;
    private Button confirmButton;
    private Button cancelButton;
    HeroInfoPanel host;
    
    public UserNameDialog(HeroInfoPanel host) {
        super(GameActivity.getInstance(), R.style.dialog);
        setContentView(R.layout.reset_user);
        nameInput = findViewById(R.id.userNameEditText);
        nameInput.setFilters(new InputFilter[]{new NewlineFilter()});
        nameInput.setText(GameState.session.node.name);
        confirmButton = findViewById(R.id.resetUserOkButton);
        confirmButton.setOnClickListener(this);
        cancelButton = findViewById(R.id.resetUserCancelButton);
        cancelButton.setOnClickListener(this);
        // Volume keys adjust the music stream while the dialog has focus.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        this.host = host;
        // Key code 84 is consumed by DialogKeyBlocker.
        setOnKeyListener(new DialogKeyBlocker(this));
    }
    
    @Override
    public final void onClick(View view) {
        if (view == confirmButton) {
            String name = nameInput.getText().toString().trim();
            // Names must be 1 to 5 characters after trimming; a six-character name is rejected
            // with a toast.
            if (name == null || name.length() <= 0) {
                Toast.makeText(GameActivity.getInstance(), "用户名不能为空", Toast.LENGTH_SHORT).show();
            }
            else if (name.length() > 5) {
                Toast.makeText(GameActivity.getInstance(), "用户名最多5个字符", Toast.LENGTH_SHORT).show();
            }
            else {
                CardInfo info = GameState.session.node;
                info.name = name;
                // Renaming also resets energy to 0 before the status is saved.
                info.energy = 0;
                GameDbHelper.getInstance().saveGameStatus(info);
                if (host != null) {
                    host.nameLabel.setText(name);
                    // Runs the host's optional follow-up action after the label is updated.
                    if (host.action != null) {
                        host.action.perform();
                    }
                }
                // Cleared so the dialog holds no reference to the panel once closed.
                host = null;
                dismiss();
            }
        }
        else if (view == cancelButton) {
            host = null;
            dismiss();
        }
    }
}
