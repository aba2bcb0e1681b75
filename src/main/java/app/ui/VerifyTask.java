/*
 * Runs the reward request for a code off the UI thread and reports the outcome through GameView
 * messages. Index 1 saves the returned priority as the session card's energy and shows info.url;
 * any other result shows info.name. I/O failures and other exceptions each get their own message.
 */
package app.ui;

import com.rentenix.manager.GameActivity;
import com.rentenix.manager.GameView;
import com.rentenix.database.GameDbHelper;
import app.game.GameState;
import app.net.card.CardInfo;
import app.util.GameUtils;
import app.util.RecordInfo;

import java.io.IOException;

final class VerifyTask implements Runnable {

	final VerifyCodeDialog dialog;

    private final String code;

    VerifyTask(VerifyCodeDialog dialog, String code) {
        this.dialog = dialog;
        this.code = code;
    }
    
    @Override
    public void run() {
        LoadingScreen loadingView = LoadingScreen.getInstance();
        loadingView.detach();

        try{
        	RecordInfo info = GameUtils.requestReward(GameActivity.getInstance(), this.code);

    		if (info.index == 1){
				CardInfo card = GameState.session.node;
				// energy holds the reward only for the save and is then set back to 0 in memory.
				card.energy = info.priority;
				
				GameDbHelper.getInstance().saveGameStatus(card);
				card.energy = 0;
				
				GameView.getInstance().showMessage(info.url);
			} else {
				GameView.getInstance().showMessage(info.name);
			}
    		
        } catch(IOException ex){
            ex.printStackTrace();

            GameView.getInstance().showMessage("连接失败，请确认网络连接是否正常");
        } catch(Exception ex){
            ex.printStackTrace();

            GameView.getInstance().showMessage("验证码验证失败");
        } finally {
            // Being in finally, this runs whatever the outcome of the request.
            loadingView.detachFromParent();
        }
    }
}
