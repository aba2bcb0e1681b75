/*
 * Dialog that shows one CardInfo's level, stats, tactics and rebirth count, with optional badge
 * and lucky-sign exchange controls chosen by the constructor flags. buildContent discards and
 * recreates every child, so it can be rerun after the record changes. Taps arrive through
 * onChildAdded and are told apart by comparing against the stored child references. onStart may
 * raise a rebirth prompt with id 1, and onEvent handles a positive answer by resetting and saving
 * GameState.session.node and rebuilding the panel.
 */
package app.ui;
import com.rentenix.sanguokill.md.R;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import app.game.GameState;
import app.net.card.CardInfo;
import com.rentenix.database.GameDbHelper;
import com.rentenix.manager.BitmapCache;
import com.rentenix.manager.DialogListener;
import com.rentenix.manager.DialogWidget;
import com.rentenix.manager.GameActivity;
import com.rentenix.manager.GameView;
import com.rentenix.manager.ImageWidget;
import com.rentenix.manager.TextStyle;
import com.rentenix.manager.TextWidget;
import com.rentenix.manager.Widget;

public final class HeroInfoPanel extends DialogWidget implements DialogListener {

	public TextWidget	nameLabel;

	// 头像
	public Widget	portrait;

	// 徽章
	public Widget	badgeIcon;

	// 幸运签
	public Widget	swayIcon;

	public Widget	exchangeLeft;

	// coin
	public Widget	exchangeCoin;

	public Widget	exchangeRight;

	public IndexedSprite	goldIcon;

	boolean	showBadge, showExchange, showRebirth;

	Actionable	action;

	/**
	 * The flags are set before buildContent runs because it reads them to decide which optional
	 * controls to create; a is only stored.
	 */
	public HeroInfoPanel(boolean badge, boolean exchange, boolean rebirth, CardInfo u, Actionable a) {
		super(false);

		showBadge = badge;
		showExchange = exchange;
		showRebirth = rebirth;

		setPosition(0, 0);

		Bitmap b = BitmapCache.getBitmap(R.drawable.wanjiaxinximianban);
		if (b != null)
			setSize(b.getWidth(), b.getHeight());

		action = a;

		buildContent(u);
	}

	protected final void buildContent(CardInfo v) {
		// Removing the old children first stops a rebuild from stacking a second set of widgets on
		// top of the first.
		clearChildren();

		TextStyle t = TextStyle.forSize(12);

		portrait = new ImageWidget(this, R.drawable.wanjiaxinxiqueding);
		// Centred horizontally and placed 25 px above the bottom edge; tapping it closes the panel
		// through onChildAdded.
		portrait.moveTo(posX + ((width - portrait.width) >> 1), bottom - portrait.height - 25);
		addChild(portrait);

		IndexedSprite star = new IndexedSprite(this, ItemSprites.levelIcons);
		// Level icons are zero-based, so count 1 shows icon 0.
		star.setIndex(v.count - 1);
		star.moveTo(265 + posX, 72 + posY);
		addChild(star);

		nameLabel = new TextWidget(this, v.name, Color.WHITE, 0xfff5f5f5, TextStyle.forSize(14));
		nameLabel.moveTo(90 + posX, 76 + posY);
		addChild(nameLabel);

		{
			TextWidget text = new TextWidget(this, String.valueOf(v.count), Color.WHITE, 0xff1b334a, t);
			text.moveTo(posX + 90, posY + 108);
			text.setEnabled(false);
			addChild(text);
		}
		{
			// Shows offset against the bonus that GameState.computeBonus derives from count;
			// onStart compares the same two values to decide whether to offer rebirth.
			TextWidget text = new TextWidget(this, v.offset + "/" + GameState.computeBonus(v.count, v), Color.WHITE,
					0xff1b334a, t);
			text.moveTo(posX + 180, posY + 108);
			text.setEnabled(false);
			addChild(text);
		}
		{
			TextWidget text = new TextWidget(this, String.valueOf(v.damage), Color.WHITE, 0xff1b334a, t);
			text.moveTo(posX + 95, posY + 132);
			text.setEnabled(false);
			addChild(text);
		}
		{
			TextWidget text = new TextWidget(this, String.valueOf(v.turn), Color.WHITE, 0xff1b334a, t);
			text.moveTo(posX + 185, posY + 132);
			text.setEnabled(false);
			addChild(text);
		}
		// The guard prevents division by zero when both values are 0. Integer division truncates,
		// so damage 1 and turn 2 give 100 / 3 = 33%.
		if (v.damage > 0 || v.turn > 0) {
			String r = (v.damage * 100 / (v.damage + v.turn)) + "%";

			TextWidget text = new TextWidget(this, r, Color.WHITE, 0xff1b334a, t);
			text.moveTo(posX + 290, posY + 132);
			text.setEnabled(false);
			addChild(text);
		}
		{
			TextWidget text = new TextWidget(this, String.valueOf(v.heal), Color.WHITE, 0xff1b334a, t);
			text.moveTo(posX + 95, posY + 154);
			text.setEnabled(false);
			addChild(text);
		}
		{
			TextWidget text = new TextWidget(this, String.valueOf(v.shield), Color.WHITE, 0xff1b334a, t);
			text.moveTo(posX + 185, posY + 154);
			text.setEnabled(false);
			addChild(text);
		}
		// When the record is not locked, the first number is shown as 0 instead of duration.
		if (v.locked) {
			TextWidget text = new TextWidget(this, v.duration + "/" + v.block, Color.WHITE, 0xff1b334a, t);
			text.moveTo(posX + 310, posY + 154);
			text.setEnabled(false);
			addChild(text);
		} else {
			String r = 0 + "/" + v.block;

			TextWidget text = new TextWidget(this, r, Color.WHITE, 0xff1b334a, t);
			text.moveTo(posX + 310, posY + 154);
			text.setEnabled(false);
			addChild(text);
		}
		// A negative target or source index means there is no tactic to name, so no label is
		// added.
		if (v.target >= 0) {
			TextWidget text = new TextWidget(this, GameState.tactics[v.target].name, Color.WHITE, 0xff1b334a, t);
			text.moveTo(posX + 125, posY + 177);
			text.setEnabled(false);
			addChild(text);
		}
		if (v.source >= 0) {
			TextWidget text = new TextWidget(this, GameState.tactics[v.source].name, Color.WHITE, 0xff1b334a, t);
			text.moveTo(posX + 275, posY + 177);
			text.setEnabled(false);
			addChild(text);
		}
		if (v.gold > 0) {
			// gold counts rebirths: with gold 2, icon index 1 is shown, and at gold 0 no icon is
			// created.
			goldIcon = new IndexedSprite(this, ItemSprites.rebirthIcons);
			goldIcon.setIndex(v.gold - 1);
			goldIcon.moveTo(324 + posX, 76 + posY);
			goldIcon.setEnabled(false);
			addChild(goldIcon);
		}
		if (showBadge) {
			badgeIcon = new ImageWidget(this, R.drawable.xiugaimingchenanniu);
			addChild(badgeIcon);
			badgeIcon.moveTo(posX + 85, posY + 40);
		}
		if (showExchange) {
			swayIcon = new SwayIcon(this, this);
			swayIcon.moveTo(posX + 330, posY + 170);
			addChild(swayIcon);

			exchangeLeft = new ImageWidget(this, R.drawable.jiadianjiantou);
			exchangeLeft.moveTo(posX + 249, posY + 196);
			addChild(exchangeLeft);

			TextWidget text = new TextWidget(this, v.index + "/100", Color.WHITE, 0xffffea00, t);
			text.setEnabled(false);
			// Right-aligns the text so that it ends at x 316, whatever its width.
			text.moveTo(posX + 316 - text.width, posY + 201);
			addChild(text);

			exchangeRight = new ImageWidget(this, R.drawable.jiadianjiantou);
			exchangeRight.moveTo(posX + 60, posY + 196);
			exchangeRight.setEnabled(false);
			addChild(exchangeRight);

			exchangeCoin = new ImageWidget(this, R.drawable.coin);
			exchangeCoin.moveTo(posX + 16, posY + 186);
			exchangeCoin.setEnabled(false);
			addChild(exchangeCoin);

			text = new TextWidget(this, String.valueOf(v.mana), Color.WHITE, 0xffffea00, t);
			text.setEnabled(false);
			// Centres the mana value on x 104.
			text.moveTo(posX + 104 - (text.width >> 1), posY + 201);
			addChild(text);
		}

	}

	@Override
	protected final void drawSelf(Canvas canvas, Paint paint) {
		Bitmap b = BitmapCache.getBitmap(R.drawable.wanjiaxinximianban);
		if (b != null)
			canvas.drawBitmap(b, posX, posY, paint);
	}

	@Override
	protected final void onChildAdded(Widget widget, int z) {
		super.onChildAdded(widget, z);

		if (widget == badgeIcon) {
			new UserNameDialog(this).show();
		} else if (widget == portrait) {
			detachFromParent();
		} else if (widget == swayIcon || widget == exchangeLeft) {

			// Reads the lucky-sign count from the session record, not from the CardInfo passed to
			// buildContent.
			CardInfo u = GameState.session.node;
			if (u.index <= 0) {
				GameView.getInstance().showMessage("您没有幸运签，不能兑换战功！");
			} else {
				// No listener: LuckySignScene handles its own buttons, so onEvent never sees this prompt.
				new LuckySignScene(this).show(null, 1, "您当前有" + GameState.session.node.index + "支幸运签，是否兑换战功？");
			}
		}

	}

	@Override
	public final void onEvent(int i, int result) {
		// Only the rebirth prompt in onStart reports here.
		if (i == 1) {
			// Result 1 is the positive answer; any other result leaves the record untouched.
			if (result == 1) {
				CardInfo u = GameState.session.node;
				u.offset = 0;
				u.gold++;
				u.count = 1;
				// After the increment, gold - 1 equals the old gold, so this is the same
				// levelScores entry that the prompt in onStart announced.
				u.energy = GameState.levelScores[u.gold - 1];

				// Saved before the rebuild, so the stored status and the displayed panel both
				// reflect the reset.
				GameDbHelper.getInstance().saveGameStatus(u);

				buildContent(u);

				com.umeng.a.a_2.a(GameActivity.getInstance(), "lifeNums", String.valueOf(u.gold));
			}
		}
	}

	@Override
	protected final void onStart() {
		super.onStart();

		if (showExchange) {
			if (GameState.session.node.index > 0) {
				GameView.getInstance().showMessage("触摸签筒即可兑换幸运签");
			}
		}

		if (showRebirth) {
			CardInfo info = GameState.session.node;
			// Rebirth is offered only below five rebirths, at or past the last rank (count >=
			// rankPoints.length), and once offset reaches the bonus for that count. For example,
			// gold 4 still qualifies, but gold 5 never does.
			if (info.gold < 5 && info.count >= GameState.rankPoints.length) {
				if (info.offset >= GameState.computeBonus(info.count, info)) {
					MessageDialog.getInstance().show(this, 1,
							"您是否转生?转生后您的战功和等级都将重置,但可获得【奖章】和" + GameState.levelScores[info.gold] + "金币");
				}
			}
		}
	}

	/** detach: SeatView opens the panel under this name. */
	public final void show() { detach(); }
}
