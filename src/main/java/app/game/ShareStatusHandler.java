package app.game;

import com.rentenix.database.GameDbHelper;
import com.rentenix.manager.GameView;
import com.umeng.api.b.a_2;
import com.umeng.api.c.d_2;
import com.umeng.api.c.f_2;
import app.net.card.CardInfo;

public final class ShareStatusHandler implements d_2 {

	@Override
	public final void a(a_2 error) {
		GameView.getInstance().showMessage("\u5fae\u535a\u4fe1\u606f\u53d1\u9001\u5931\u8d25");
		error.printStackTrace();
	}

	@Override
	public final void a(f_2 status) {
		// Statuses other than UPDATED are ignored.
		switch (status) {
		case UPDATED:
			CardInfo cardInfo = GameState.session.node;
			cardInfo.energy = 0;
			int indexPlus = 1;
			// With capacity 5, indexPlus stays 1, so capacity becomes 4, index grows by 1 and the
			// card is saved. With capacity 0 or below, indexPlus takes that value, capacity ends
			// at 0 and nothing is saved or shown.
			if (cardInfo.capacity <= 0) {
				indexPlus = cardInfo.capacity;
			}
			cardInfo.capacity -= indexPlus;
			if (cardInfo.index + indexPlus > 100) {
				indexPlus = 100 - cardInfo.index;
			}
			cardInfo.index += indexPlus;
			// Saving and the message happen only when a positive amount was granted.
			if (indexPlus > 0) {
				GameDbHelper.getInstance().saveGameStatus(cardInfo);
				String message = "\u60a8\u83b7\u5f97" + indexPlus + "\u4e2a\u5e78\u8fd0\u7b7e";
				GameView.getInstance().showMessage(message);
			}
			break;
		default:
			break;
		}
	}

}
