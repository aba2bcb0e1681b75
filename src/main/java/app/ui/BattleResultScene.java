/*
 * Builds the end-of-battle dialog over the dialog_template background and wires up its two
 * buttons. The constructor chooses the buttons and the body from the result code and
 * GameState.session.won. A win lists each gain as a row of MessageLabels under a title image and
 * may add a level-up overlay. A loss, or result 2, shows a single line of text instead. Button
 * presses come back through onChildAdded: restart starts a new computer game, and exit goes
 * through returnToMenu. onAction answers command 1 with a rank-title toast, and command 2 by
 * unlocking the dialog and hiding the overlay.
 */
package app.ui;
import com.rentenix.sanguokill.md.R;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import app.battle.Player;
import app.game.GameState;
import app.util.SoundPlayer;
import com.rentenix.manager.ActionListener;
import com.rentenix.manager.BitmapCache;
import com.rentenix.manager.DialogWidget;
import com.rentenix.manager.GameActivity;
import com.rentenix.manager.GameView;
import com.rentenix.manager.ImageWidget;
import com.rentenix.manager.TextStyle;
import com.rentenix.manager.TextWidget;
import com.rentenix.manager.Toast2;
import com.rentenix.manager.Widget;
import game.card.BaseCard2;

/** 战斗结果面板 */
public final class BattleResultScene extends DialogWidget implements ActionListener{
	/** 再来一局,或者继续游戏 */
	final private Widget restartButton;
	/** 退出游戏 */
	final private Widget exitButton;
	/** 特效蒙板 */
	private FillRect effectPanel;
	
	/**
	 * A result of 0 reads won or lost from the session, 2 means the deck ran out, and any other
	 * value gets only the buttons; levelUp is used only in the win branch.
	 */
	public BattleResultScene(int result, boolean levelUp) {
		super(true);
		// 背景图片
		super.setPosition(0, 0);
		// When the bitmap is not loaded, the dialog keeps whatever size the superclass gave it.
		Bitmap bitmap = BitmapCache.getBitmap(R.drawable.dialog_template);
		if (bitmap != null)
			super.setSize(bitmap.getWidth(), bitmap.getHeight());
		final int screenWidth = GameView.getDesignWidth();
		final int screenHeight = GameView.getDesignHeight();
		restartButton = new ImageWidget(this, R.drawable.btn_restart);
		exitButton = new ImageWidget(this, R.drawable.tuichu);
		// Only a win shows the exit button alone; every other outcome shows restart and exit side
		// by side.
		if (result==0&&GameState.session.won) {
			// 退出
			addChild(exitButton);
			// Shift binds after subtraction, so this is (screenWidth - width) / 2; for example,
			// (800 - 120) >> 1 = 340 centres the button, which sits 25 pixels above the dialog
			// bottom.
			exitButton.moveTo(screenWidth - exitButton.width >> 1, bottom - exitButton.height - 25);
		} else {
			//重出江湖
			addChild(restartButton);
			addChild(exitButton);
			// Leftover width is split into three equal spaces: left margin, middle and right
			// margin. With width 600 and 150-wide buttons, gap = (600 - 300) / 3 = 100.
			int gap = (width - (restartButton.width << 1)) / 3;
			restartButton.moveTo(posX + gap, bottom - restartButton.height - 25);
			exitButton.moveTo(right - exitButton.width - gap, bottom - exitButton.height - 25);
		}
		
		if (result==0) {
			if (GameState.session.won) {// 胜利
				// One row is counted for each positive gain, one for earned items and one for the
				// whole hint block, which can itself add up to four labels.
				int lineCount = 0;
				int meritGain = GameState.session.meritGain;
				if(meritGain > 0) lineCount++;
				int goldGain = GameState.session.goldGain;
				if(goldGain > 0) lineCount++;
				int luckGain = GameState.session.luckGain;
				if(luckGain > 0) lineCount++;
				int[] acquiredItems = GameState.session.earnedItems;
				if(acquiredItems != null) lineCount++;
				if(!GameState.hintEnabled) {// 文字提示,未用道具
					lineCount++;
				}
				Bitmap iconBitmap = BitmapCache.getBitmap(R.drawable.check_box);
				final int gap = 0;
				// The row pitch is half the check_box bitmap height.
				final int quarterIconHeight = iconBitmap.getHeight() >> 1;
				// All rows share this x, which centres a check_box-wide row on the design width.
				int lineX = screenWidth - iconBitmap.getWidth() >> 1;
				// The whole expression is halved, which centres the block of rows between the
				// dialog top and the exit button. With posY 0, exit y 300, pitch 20 and 3 rows,
				// the first row lands at (300 - 60) / 2 = 120.
				int lineY = ((exitButton.y - posY) - gap * (lineCount - 1) - quarterIconHeight * lineCount >> 1) + posY;
				final int iconOffset = quarterIconHeight + gap;
				 if(meritGain > 0) {// 战功
					 StringBuilder builder = new StringBuilder("战功+");
					 builder.append(GameState.session.meritGain);
					String labelText = builder.toString();
					MessageLabel messageLabel = new MessageLabel(this, labelText);
					messageLabel.setEnabled(false);
					messageLabel.moveTo(lineX, lineY);
					lineY += iconOffset;
					addChild(messageLabel);
				}
				if(goldGain > 0) {// 金币
					String labelText = "金币+" + GameState.session.goldGain;
					MessageLabel messageLabel = new MessageLabel(this, labelText);
					messageLabel.setEnabled(false);
					messageLabel.moveTo(lineX, lineY);
					lineY += iconOffset;
					addChild(messageLabel);
				}
				if(luckGain > 0) {// 幸运签
					String labelText = "幸运签+" + GameState.session.luckGain;
					MessageLabel messageLabel = new MessageLabel(this, labelText);
					messageLabel.setEnabled(false);
					messageLabel.moveTo(lineX, lineY);
					lineY += iconOffset;
					addChild(messageLabel);
				}
				if(acquiredItems != null) {// 获得的卡牌
					 // Tallies the items per general index, so each entry of earnedItems must be a
					 // valid index into GameState.generals.
					 int[] acquiredCounts = new int[GameState.generals.length];
					 for(int index=0;index<acquiredItems.length;index++)
						 acquiredCounts[acquiredItems[index]]++;
					 // dups makes each general appear once, in order of first occurrence. Items
					 // {3, 5, 3} give "name3+2 name5+1".
					 boolean[] dups = new boolean[GameState.generals.length];
					 String labelText = "";
					 for(int index=0;index<acquiredItems.length;index++) {
						 int idx = acquiredItems[index];
						 if(!dups[idx]) {
							 dups[idx] = true;
							 BaseCard2 generalItem = GameState.generals[idx];
							 labelText += generalItem.cardName;
							 labelText += "+";
							 labelText += acquiredCounts[idx];
							 labelText += " ";
						 }
					 }
					 // Removes the space left after the last entry.
					 labelText = labelText.trim();
					 MessageLabel messageLabel = new MessageLabel(this, labelText);
					 messageLabel.setEnabled(false);
					 messageLabel.moveTo(lineX, lineY);
					 lineY += iconOffset;
					 addChild(messageLabel);
				}
				 if(!GameState.hintEnabled) {// 文字提示,未用道具
					// Each unused kind gets its own row and advances lineY by one pitch.
					if(GameState.session.unusedMerit > 0) {
						String labelText = "未使用奇策卡：战功+" + GameState.session.unusedMerit;
						MessageLabel messageLabel = new MessageLabel(this, labelText);
						messageLabel.setEnabled(false);
						messageLabel.moveTo(lineX, lineY);
						lineY += iconOffset;
						addChild(messageLabel);
					}
					if(GameState.session.unusedGold > 0) {
						String labelText = "未使用奇策卡：金币+" + GameState.session.unusedGold;
						MessageLabel messageLabel = new MessageLabel(this, labelText);
						messageLabel.setEnabled(false);
						messageLabel.moveTo(lineX, lineY);
						lineY += iconOffset;
						addChild(messageLabel);
					}
					if(GameState.session.unusedLuck > 0) {
						String labelText = "未使用奇策卡：幸运签+" + GameState.session.unusedLuck;
						MessageLabel messageLabel = new MessageLabel(this, labelText);
						messageLabel.setEnabled(false);
						messageLabel.moveTo(lineX, lineY);
						lineY += iconOffset;
						addChild(messageLabel);
					}
					if(GameState.session.unusedItems != null) {
						int[] unusedCounts = new int[GameState.generals.length];
						for(int index=0;index<GameState.session.unusedItems.length;index++)
							unusedCounts[GameState.session.unusedItems[index]]++;
						boolean[] duplicated = new boolean[GameState.generals.length];
						String labelText = "未使用奇策卡：";
						for(int index=0;index<GameState.session.unusedItems.length;index++) {
							int selIdx = GameState.session.unusedItems[index];
							if(!duplicated[selIdx]) {
								duplicated[selIdx] = true;
								BaseCard2 generalItem = GameState.generals[selIdx];
								labelText += generalItem.cardName;
								labelText += "+";
								labelText += unusedCounts[selIdx];
								labelText += " ";
							}
						}
						labelText = labelText.trim();
						MessageLabel messageLabel = new MessageLabel(this, labelText);
						messageLabel.setEnabled(false);
						messageLabel.moveTo(lineX, lineY);
						// This is the last possible row, so lineY is not advanced.
						addChild(messageLabel);
					}
				}
				// The win banner sits at a fixed y of 27, centred on the design width.
				ImageWidget titleIcon = new ImageWidget(this, R.drawable.quansheng);
				titleIcon.setEnabled(false);
				titleIcon.moveTo(screenWidth - titleIcon.width >> 1, 27);
				addChild(titleIcon);
				
				if (levelUp) {
					// The dialog is locked and covered by a full-screen FillRect until command 2
					// arrives in onAction.
					setLocked(true, false);
					effectPanel = new FillRect(this, screenWidth, screenHeight);
					effectPanel.moveTo(0, 0);
					addChild(effectPanel);
					
					EffectLayer centeredEffect = new EffectLayer(this);
					addChild(centeredEffect);
					centeredEffect.addCenteredEffect();
					// The level shown in the toast comes from the session node's count.
					int count = GameState.session.node.count;
					// The toast gets this dialog as its listener, so its commands arrive in
					// onAction.
					Toast2 textWidget = new Toast2(this, TextStyle.forSize(TextStyle.smallTextSize), this);
					textWidget.setLayer(1);
					textWidget.setText("您已升到第" + count + "级");
					textWidget.moveTo(screenWidth - textWidget.width >> 1, (screenHeight >> 1) + 40);
					textWidget.setVisible(true);
					addChild(textWidget);
					// Only levels of 10 or more reach the call below.
					if(count>=10){
						com.umeng.a.a_2.a(GameActivity.getInstance(), "levelUp", String.valueOf(count));
					}
				}
			} else {// 失败
				String labelText = "挑战失败，请重开一局";
				TextWidget label = new TextWidget(this, labelText, width - 40, 0xFFF5F5F5, TextStyle.forSize(TextStyle.smallTextSize));
				label.setEnabled(false);
				// Centres the text vertically between the dialog top and the exit button: (posY +
				// exitY - height) / 2, so posY 0, exitY 300 and height 20 give 140.
				label.moveTo(screenWidth - label.width >> 1, (posY + exitButton.y - label.height) >> 1);
				addChild(label);
				ImageWidget titleIcon = new ImageWidget(this, R.drawable.baibei);
				titleIcon.setEnabled(false);
				titleIcon.moveTo(screenWidth - titleIcon.width >> 1, 27);
				addChild(titleIcon);
			}
		} else if(result==2) { // 难以为继
			String labelText = "当前牌堆已没有牌，请重开一局"; 
			TextWidget label = new TextWidget(this, labelText, width - 40, 0xFFF5F5F5, TextStyle.forSize(TextStyle.smallTextSize));
			label.setEnabled(false);
			label.moveTo(screenWidth - label.width >> 1, (posY + exitButton.y - label.height) >> 1);
			addChild(label);
		}
	}
	
	/**
	 * Shared by the exit button and isModal: it pops the view stack down to level 0, resumes the
	 * game timer and turns background music back on.
	 */
	private static void returnToMenu(){
		GameView.getInstance().popToLevel(0);
		GameState.gameTimer.setRunning(true);
		SoundPlayer.getInstance().setBgmEnabled(true);
	}
	
	@Override
	public boolean isModal() {
		returnToMenu();
		return true;
	}
	
	@Override
	public void onAction(int cmd) {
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
			// Undoes the lock set in the level-up branch; effectPanel is null when no level-up
			// overlay was built.
			setLocked(false, false);
			if(effectPanel != null)
				effectPanel.setVisible(false);
		}
		
	}

	@Override
	protected void onChildAdded( Widget child, int dupCount ) {
		super.onChildAdded(child, dupCount);
		if (child == restartButton) {
			// The dialog is removed first, and only then are the timer stage, session, new
			// computer game, default action and music set up for the next round.
			detachFromParent();
			GameState.gameTimer.setStage(1);
			GameState.session.enterGame(-1);
			new Player(false).startComputerGame(-1);
			GameState.session.sendDefaultAction(false);
			SoundPlayer.getInstance().setBgmEnabled(true);
		} else if (child == exitButton) { // 退出
			returnToMenu();
		}
	}

	@Override
	protected void drawSelf( Canvas canvas, Paint paint ) {
		// Drawn at the dialog origin; nothing is drawn while the bitmap is unavailable.
		Bitmap bitmap = BitmapCache.getBitmap(R.drawable.dialog_template);
		if (bitmap != null)
			canvas.drawBitmap(bitmap, posX, posY, paint);
	}

	
	
}
