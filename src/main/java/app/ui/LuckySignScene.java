/*
 * A dialog for redeeming lucky signs. On yes, if the node's index is positive, it rolls a random
 * number, maps it to a tier through GameState.luckThresholds and uses one sign. It then shows that
 * tier's message and may raise the gauge by the tier's reward, which brings up the same level-up
 * overlay as the battle result dialog. Afterwards it saves the node, rebuilds the host panel and
 * plays a tier sound. drawChildren draws the tier's icon once a draw has happened. On no, it
 * records choice 2 and closes.
 */
package app.ui;
import com.rentenix.sanguokill.md.R;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import app.game.GameState;
import app.net.card.CardInfo;
import app.slots.BattleAi;
import app.util.GameUtils;
import app.util.SoundPlayer;
import com.rentenix.database.GameDbHelper;
import com.rentenix.manager.ActionListener;
import com.rentenix.manager.BitmapCache;
import com.rentenix.manager.GameActivity;
import com.rentenix.manager.GameView;
import com.rentenix.manager.TextStyle;
import com.rentenix.manager.Toast2;
import com.rentenix.manager.Widget;

public final class LuckySignScene extends MessageDialog implements ActionListener {
	/** 签筒显示的索引 */
	private int resultIndex;
	HeroInfoPanel host;
	private FillRect effectPanel;
	/**
	 * Indexed by resultIndex, so a tier must fall within these five entries.
	 */
	private int[] iconIds = {
		R.drawable.wanji,
		R.drawable.daji,
		R.drawable.zhongji,
		R.drawable.xiaoji,
		R.drawable.moji
	};
	
	public LuckySignScene(HeroInfoPanel host) {
		this.host = host;
		// A value of -1 means nothing has been drawn yet, and drawChildren skips the icon.
		resultIndex = -1;
	}
	
	@Override
	public void onAction(int cmd) {	
		// Same two commands as in the battle result dialog: 1 adds the rank-title toast, 2 unlocks
		// the dialog and hides the overlay.
		if(cmd==1){
			final int width = GameView.getDesignWidth();
			final int height = GameView.getDesignHeight();
			Toast2 textWidget = new Toast2(this, TextStyle.forSize(TextStyle.smallTextSize), this);
			textWidget.setLayer(2);
			textWidget.setText("您已获得\"" + GameState.rankTitles[GameState.session.node.count - 1] + "\"称号");
			textWidget.moveTo(width - textWidget.width >> 1, (height >> 1) + 40);
			textWidget.setVisible(true);
			addChild(textWidget);
		}
		else if(cmd==2){
			setLocked(false, false);
			if(effectPanel != null)
				effectPanel.setVisible(false);
		}
		
	}
	
	@Override
	public void onChildAdded( Widget child, int dupCount ) {
		if (child == noButton) {
			choice = 2;
			detachFromParent();
		} else if (child == yesButton) {
			choice = 1;
			CardInfo cardInfo = GameState.session.node;
			// A draw needs a positive index, and each draw lowers it by one.
			if (cardInfo.index > 0) {
				final int width = GameView.getDesignWidth();
				final int height = GameView.getDesignHeight();
				
				int index = GameUtils.randomInt(100) + 1;
				resultIndex = 0;
				this.resultIndex = 0;
				// Picks the first threshold that is not below the roll. With thresholds {5, 20}, a
				// roll of 12 passes 5 and stops at 20, giving tier 1. A roll above every threshold
				// leaves resultIndex equal to the table length, which must still index
				// luckMessages.
				while(resultIndex < GameState.luckThresholds.length && index > GameState.luckThresholds[resultIndex]){
					resultIndex++;
				}
				--cardInfo.index;
				String msg = GameState.luckMessages[this.resultIndex];
				// The prompt to continue is added only when signs remain after this draw.
				if (cardInfo.index > 0)
					msg += "是否继续兑换？";
				messageLabel.setText(msg);
				// Re-centres the label for the new text while keeping its y.
				messageLabel.moveTo(width - messageLabel.width >> 1, messageLabel.y);
				
				int rank = GameState.luckRewards[this.resultIndex];
				if(rank>0){
					// The reward counts only when adjustGauge returns true; otherwise rank is set
					// to 0 and no level-up overlay is built.
					if(!BattleAi.adjustGauge(GameState.session, rank))
						rank = 0;
				}
				if (rank > 0) {
					setLocked(true, false);
					effectPanel = new FillRect(this, width, height);
					effectPanel.moveTo(0, 0);
					addChild(effectPanel);
					EffectLayer centeredEffect = new EffectLayer(this);
					addChild(centeredEffect);
					centeredEffect.addCenteredEffect();
					int count = cardInfo.count;
					Toast2 textWidget = new Toast2(this, TextStyle.forSize(TextStyle.smallTextSize), this);
					textWidget.setLayer(1);
					textWidget.setText("您已升到第" + count + "级");
					textWidget.moveTo(width - textWidget.width >> 1, (height >> 1) + 40);
					textWidget.setVisible(true);
					addChild(textWidget);
					if(count>=10){
						com.umeng.a.a_2.a(GameActivity.getInstance(), "levelUp", String.valueOf(count));
					}
				}
				// Energy is reset before saving, and the same save persists the lowered index.
				cardInfo.energy = 0;
				GameDbHelper.getInstance().saveGameStatus(cardInfo);
				// The host panel is rebuilt from the node that was just saved.
				host.buildContent(GameState.session.node);
				// Tier 0 is the best draw (see GameState's luck tables): tiers 0-1 play the best sound,
				// 2-3 the good one and 4 the bad one.
				if(resultIndex==0||resultIndex==1)
					SoundPlayer.getInstance().playEffect(false, R.raw.wanjiyinxiao);
				else if(resultIndex==2||resultIndex==3)
					SoundPlayer.getInstance().playEffect(false, R.raw.zhongdajiyinxiao);
				else if(resultIndex==4)
					SoundPlayer.getInstance().playEffect(false, R.raw.moxiaojiyinxiao);
				
				// Only the top two tiers add the wave effect.
				if (resultIndex == 0 || resultIndex == 1) {
					EffectLayer dialog = new EffectLayer(this);
					addChild(dialog);
					dialog.addWaveEffect();
				}
			} else {
				// The message stays for 3000 ms.
				GameView.getInstance().showMessageFor("抱歉您已没有幸运签！", 3000L);
			}
		}
	}

	@Override
	protected void drawChildren( Canvas canvas, Paint paint ) {
		super.drawChildren(canvas, paint);
		if (resultIndex >= 0) {
			// The icon is drawn after the children, so it sits on top of them, centred on the
			// design width at y 35.
			Bitmap bitmap = BitmapCache.getBitmap(iconIds[resultIndex]);
			final int width = GameView.getDesignWidth();
			canvas.drawBitmap(bitmap, width - bitmap.getWidth() >> 1, 35, paint);
		}
	}

}
