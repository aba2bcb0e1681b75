/*
 * Shows a dialog where the player types the host address for a Wi-Fi game. The last accepted
 * address is kept in the static field ip, so each new dialog starts with it. OK replaces any
 * running connector with a new Wi-Fi connector, clears the local seat and session flags, sends the
 * address, and locks the network menu if it is on screen. Cancel only stops the current connector.
 */
package app.ui;
import com.rentenix.sanguokill.md.R;

import android.app.Dialog;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import app.game.GameState;
import app.battle.BattleActions;
import app.battle.Player;
import com.rentenix.bluetooth.Connector;
import com.rentenix.bluetooth.WifiController;
import com.rentenix.manager.Container;
import com.rentenix.manager.GameActivity;
import com.rentenix.manager.GameView;

public final class IpAddressDialog extends Dialog implements
		android.view.View.OnClickListener {
	public IpAddressDialog() {
		super(GameActivity.getInstance(), R.style.dialog);

		setContentView(R.layout.ip_input);
		editText = (EditText) findViewById(R.id.ipAddrEditText);
		InputFilter afilter[] = new InputFilter[1];
		afilter[0] = new NewlineFilter();
		editText.setFilters(afilter);

		if (ip == null)
			ip = "192.168.1.1";

		editText.setText(ip);
		buttonOK = (Button) findViewById(R.id.okButton);
		buttonOK.setOnClickListener(this);
		buttonCancel = (Button) findViewById(R.id.cancelButton);
		buttonCancel.setOnClickListener(this);

		setVolumeControlStream(3);

		setOnKeyListener(new KeySwallowListener(this));
	}

	@Override
	public final void onClick(View view) {

		if (view == buttonOK) {
			String s = editText.getText().toString().trim();
			// Blank input shows a toast and leaves the dialog open.
			if (s != null && s.length() > 0) {

				this.dismiss();
				ip = s;
				Player manager = GameState.session;
				// Without Wi-Fi support this throws after the dialog is closed and ip is stored,
				// but before any game state has changed.
				if (!WifiController.isWifiSupported())
					throw new IllegalArgumentException("not support method");
				BattleActions.refreshPlayers(GameState.players, true);
				GameState.difficulty = 1;
				GameState.ready = false;
				manager.node.enabled = false;
				manager.config.localId = -1;
				manager.game.currentSeat = -1;
				manager.config.local = false;
				// The previous connector is stopped before it is replaced, so it is not left
				// running.
				if (GameState.mainMenu != null)
					GameState.mainMenu.stop();

				// connect to the entered address over Wi-Fi
				GameState.mainMenu = Connector.create(1, false);
				((WifiController) GameState.mainMenu)
						.setListener(GameState.gameTimer);
				
				// The casts assume that Connector.create(1, false) returns a WifiController. The
				// connector is started before the address is sent.
				GameState.mainMenu.start3();
				((WifiController) GameState.mainMenu).sendMessage(s);
				Container container = GameView.getInstance()
						.getCurrentScreen();
				if (container != null && (container instanceof NetworkMenuScene))
					((NetworkMenuScene) container).setLocked(true, false);
			} else {
				Toast.makeText(GameActivity.getInstance(), "IP地址不能为空",
						Toast.LENGTH_SHORT).show();
			}
		} else if (view == buttonCancel) {
			this.dismiss();
			if (GameState.mainMenu != null) {
				Connector.hideErrors();
				GameState.mainMenu.stop();
			}
		}
	}

	private EditText editText;
	private Button buttonOK;
	private Button buttonCancel;
	static String ip;
}
