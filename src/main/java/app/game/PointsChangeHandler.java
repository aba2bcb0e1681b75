/*
 * Handles a change in the offers points balance. It copies the current balance into the saved game
 * status, counts one more downloaded app in the settings and saves both, then shows a confirmation
 * and reports the new count.
 */
package app.game;

import android.content.Context;

import app.net.card.CardInfo;
import app.util.GameSettings;

import com.rentenix.database.GameDbHelper;
import com.rentenix.manager.GameActivity;
import com.rentenix.manager.GameView;

import net.youmi.android.appoffers.PointsChangeListener;
import net.youmi.android.appoffers.YoumiPointsManager;

public final class PointsChangeHandler implements PointsChangeListener {
	private static PointsChangeHandler instance;

	/**
	 * Creates the handler on the first call; later calls return the stored one.
	 */
	public static final PointsChangeHandler getInstance() {
		PointsChangeHandler handler;
		if ((handler = PointsChangeHandler.instance) == null) {
			handler = new PointsChangeHandler();
		}
		return PointsChangeHandler.instance = handler;
	}

	private PointsChangeHandler() {
	}

	@Override
	public final void onPointsChange(final Context context) {
		final CardInfo cardInfo = GameState.session.node;
		// energy is zeroed and mana is replaced by the queried balance before the save, so the
		// stored status matches the balance at this moment.
		cardInfo.energy = 0;
		cardInfo.mana = YoumiPointsManager.queryPoints(GameActivity.getInstance());
		GameDbHelper.getInstance().saveGameStatus(cardInfo);
		final GameSettings settings = GameState.settings;
		++settings.downLoadAppNums;
		GameState.settings.save();
		GameView.getInstance().showMessage("成功下载并安装应用");
		final GameActivity activity = GameActivity.getInstance();
		com.umeng.a.a_2.a(activity, "appDownLoadNums", String.valueOf(GameState.settings.downLoadAppNums));
		com.umeng.a.a_2.a(activity, "downLoadNums");
	}
}
