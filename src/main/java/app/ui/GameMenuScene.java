/*
 * Dialog that shows a prompt through GameState.popupAd with a pair of on/off buttons and turns the
 * player's press into an answer for the event type at the head of the session's event queue. Two
 * pairs are built up front, and layoutOptions chooses which pair is attached, positions the
 * message box and shows the dialog. onChildInserted receives the pressed button and resumes a
 * paused game. Then, while GameState.ready is false, it either refuses because auto-play is on or
 * hides the dialog and calls the session method matching the queued event type, with true for the
 * on buttons and false for the off buttons.
 */
package app.ui;

import android.graphics.Rect;

import app.battle.Player;
import app.game.GameState;
import com.rentenix.manager.Container;
import com.rentenix.manager.GameView;
import com.rentenix.manager.Widget;

/**
 * 游戏菜单窗口
 */
public final class GameMenuScene extends ModalDialog {

	/**
	 * Each pair shares the same spots, the on button at primaryOffsets and the off button at
	 * secondaryOffsets, so the left and right pairs overlap and layoutOptions attaches just one
	 * pair at a time.
	 */
	private ToggleOption leftOnButton;
	private ToggleOption leftOffButton;

	private ToggleOption rightOffButton;
	private ToggleOption rightOnButton;

	public GameMenuScene(Container screen, Rect bounds) {
		super(screen, bounds);

		// 创建按钮
		leftOffButton = new ToggleOption(screen, ItemSprites.spriteT);
		addChild(leftOffButton);
		leftOffButton.moveTo(BattleActionPanel.secondaryOffsets[0], BattleActionPanel.secondaryOffsets[1]);

		leftOnButton = new ToggleOption(screen, ItemSprites.spriteS);
		addChild(leftOnButton);
		leftOnButton.moveTo(BattleActionPanel.primaryOffsets[0], BattleActionPanel.primaryOffsets[1]);

		// The right pair is positioned but not attached here; it is attached only when
		// layoutOptions gets option 2.
		rightOnButton = new ToggleOption(screen, ItemSprites.spriteU);
		rightOnButton.moveTo(BattleActionPanel.primaryOffsets[0], BattleActionPanel.primaryOffsets[1]);

		rightOffButton = new ToggleOption(screen, ItemSprites.spriteV);
		rightOffButton.moveTo(BattleActionPanel.secondaryOffsets[0], BattleActionPanel.secondaryOffsets[1]);

	}

	/**
	 * Uses option 1, the left pair of buttons.
	 */
	public final void showMessage(String text) {
		showTimedMessage(text, 1);
	}

	/**
	 * The message is placed first so that layoutOptions can then position popupAd.messageBox.
	 */
	public final void showTimedMessage(String text, int option) {
		GameState.popupAd.showMessage(text, true);
		layoutOptions(GameState.popupAd.messageBox, option);
	}

	@Override
	public final void onChildInserted(Widget widget, int index) {
		super.onChildInserted(widget, index);

		// Runs before any other check, so even a refused or unmatched press resumes a paused game.
		if (GameState.paused)
			GameState.resumeGame();

		// When ready is true the press does nothing beyond the resume above.
		if (!GameState.ready) {
			Player session = GameState.session;
			// With auto-play on, only a message is shown: the dialog stays up and no answer is
			// sent.
			if (session.autoPlay) {
				// 取消托管
				GameState.popupAd.showMessage("请先取消托管", false);
			} else if (widget == leftOffButton || widget == rightOffButton) {
				// Hiding happens before the dispatch, so an event type without a case below still
				// closes the dialog without sending an answer. The on-button switch below lists
				// the same types, so a type added here needs a case there too.
				hide();
				switch (session.eventQueue.peekType()) {
					case 79:
						session.requestSkill(false);
						break;

					case 92:
						session.chooseTarget(false);
						break;

					case 105:
						session.respondSkillE(false);
						break;

					case 106:
						session.replaceJudgement(false);
						break;

					case 110:
						session.selectTargets(false);
						break;

					case 113:
						session.confirmSkillTrigger(false);
						break;

					case 118:
						session.startAssault(false);
						break;

					case 123:
						session.useBait(false);
						break;

					case 134:
						session.sendPlayConfirm(false);
						break;

					case 137:
						session.respondSkillD(false);
						break;

					case 139:
						session.endPhase(false);
						break;

					case 163:
						session.respondSkillC(false);
						break;

					case 164:
						session.respondSkillB(false);
						break;

					case 170:
						session.answerConfirm(false);
						break;

					case 179:
						session.launchAttack(false);
						break;

					case 184:
						session.chooseCardAction(false);
						break;

					case 185:
						session.sendDrawCard(false);
						break;

					case 188:
						session.useNightRaid(false);
						break;

					case 191:
						session.pickTarget(false);
						break;

					case 194:
						session.selectSoulTarget(false);
						break;

					case 198:
						session.confirmCardSelection(false);
						break;

					case 216:
						session.sendUseCard(false);
						break;

					case 219:
						session.selectTarget(false);
						break;

					// This type takes a byte instead of a flag: the off buttons send 0 and the on
					// buttons send 1.
					case 224:
						session.sendTargetChoice((byte) 0);
						break;

					case 228:
						session.chooseSkillOption(false);
						break;

					// Off sends 1 and on sends 2 for this type, one higher than for type 224.
					case 230:
						session.sendSkillAnswer((byte) 1);
						break;

					case 232:
						session.useTianxiangCard(false);
						break;

					case 248:
						session.chooseJieMingTargets(false);
						break;

					case 251:
						session.chooseCardForPin(false);
						break;

					case 259:
						session.answerSkillCheck(false);
						break;

					case 264:
						session.answerPlayCheck(false);
						break;

					case 266:
						session.answerTimeCheck(false);
						break;

					default:
						break;
				}

			} else if (widget == leftOnButton || widget == rightOnButton) {
				// Same event types as the off branch, each answered with true.
				hide();
				switch (session.eventQueue.peekType()) {
					case 79:
						session.requestSkill(true);
						break;

					case 92:
						session.chooseTarget(true);
						break;

					case 105:
						session.respondSkillE(true);
						break;

					case 106:
						session.replaceJudgement(true);
						break;

					case 110:
						session.selectTargets(true);
						break;

					case 113:
						session.confirmSkillTrigger(true);
						break;

					case 118:
						session.startAssault(true);
						break;

					case 123:
						session.useBait(true);
						break;

					case 134:
						session.sendPlayConfirm(true);
						break;

					case 137:
						session.respondSkillD(true);
						break;

					case 139:
						session.endPhase(true);
						break;

					case 163:
						session.respondSkillC(true);
						break;

					case 164:
						session.respondSkillB(true);
						break;

					case 170:
						session.answerConfirm(true);
						break;

					case 179:
						session.launchAttack(true);
						break;

					case 184:
						session.chooseCardAction(true);
						break;

					case 185:
						session.sendDrawCard(true);
						break;

					case 188:
						session.useNightRaid(true);
						break;

					case 191:
						session.pickTarget(true);
						break;

					case 194:
						session.selectSoulTarget(true);
						break;

					case 198:
						session.confirmCardSelection(true);
						break;

					case 216:
						session.sendUseCard(true);
						break;

					case 219:
						session.selectTarget(true);
						break;

					case 224:
						session.sendTargetChoice((byte) 1);
						break;

					case 228:
						session.chooseSkillOption(true);
						break;

					case 230:
						session.sendSkillAnswer((byte) 2);
						break;

					case 232:
						session.useTianxiangCard(true);
						break;

					case 248:
						session.chooseJieMingTargets(true);
						break;

					case 251:
						session.chooseCardForPin(true);
						break;

					case 259:
						session.answerSkillCheck(true);
						break;

					case 264:
						session.answerPlayCheck(true);
						break;

					case 266:
						session.answerTimeCheck(true);
						break;

					default:
						break;
				}
			}
		}
	}

	/**
	 * Clears every child first so the previous pair is removed, then attaches the pair for option
	 * (1 left, 2 right, anything else none). The centering below puts the container above the info
	 * panel: with design width 800, container width 300 and height 100, and infoPanel.y 400, it
	 * lands at x = 250, y = 400 - 100 - 24 = 276.
	 */
	public final void layoutOptions(Widget optionsContainer, int option) {
		clear();

		switch (option) {
			case 1:
				addChild(leftOnButton);
				addChild(leftOffButton);
				break;

			case 2:
				addChild(rightOnButton);
				addChild(rightOffButton);
				break;

			default:
				break;
		}

		// 水平居中, 放在消息框上方
		optionsContainer.moveTo((GameView.getDesignWidth() - optionsContainer.width) >> 1,
				(GameState.popupAd.infoPanel.y - optionsContainer.height) - 24);

		// The container is disabled but made visible before the dialog itself is shown.
		optionsContainer.setEnabled(false);
		optionsContainer.setVisible(true);
		super.show();
	}
}
