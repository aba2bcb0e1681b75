package app.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import app.net.card.CardInfo;
import com.rentenix.manager.BitmapCache;
import com.rentenix.manager.Container;
import com.rentenix.manager.TextStyle;
import com.rentenix.manager.TextWidget;
import com.rentenix.sanguokill.md.R;

/**
 * The 争霸 hub's roster tab (MainMenu.rosterPanel): the player's 争霸 general (PlayerHeader)
 * with its level, experience and the three stats. Each stat is the base value plus the level
 * bonus plus what the 争霸 cards bought in the shop added (PlayerInfoStore: bloods,
 * attackPoint, defencePoint / levelBloods, ... / otherBloods, ...).
 */
public final class HeroRoster extends ShopPanel {

	private final PlayerHeader header;
	private final TextWidget levelLabel;
	private final TextWidget expLabel;
	private final TextWidget hpLabel;
	private final TextWidget attackLabel;
	private final TextWidget defenseLabel;
	private final TextWidget skillLabel;

	public HeroRoster(Container parent) {
		super(parent);
		header = new PlayerHeader();
		header.setEnabled(false);
		addChild(header);
		TextStyle style = TextStyle.forSize(14);
		levelLabel = addLabel(style);
		expLabel = addLabel(style);
		hpLabel = addLabel(style);
		attackLabel = addLabel(style);
		defenseLabel = addLabel(style);
		skillLabel = addLabel(style);
	}

	private TextWidget addLabel(TextStyle style) {
		TextWidget label = new TextWidget(null, null, -1, 0xffffffff, style);
		label.setEnabled(false);
		addChild(label);
		return label;
	}

	/**
	 * Shows the 争霸 profile kept in the session's CardInfo: slot is the general (negative for
	 * none yet), stage the level, priority the experience, group the skill points.
	 */
	public final void showHero(CardInfo data) {
		header.playerData = data;
		levelLabel.setText("等级 " + data.stage);
		expLabel.setText("经验 " + data.priority);
		hpLabel.setText("体力 " + (int) (data.scaleX + data.opacity + data.velocityX));
		attackLabel.setText("攻击 " + (int) (data.scaleY + data.offsetX + data.velocityY));
		defenseLabel.setText("防御 " + (int) (data.rotation + data.offsetY + data.weight));
		skillLabel.setText("技能点 " + data.group);
		setPosition(x, y, true);
	}

	@Override
	public final void draw(Canvas canvas, Paint paint) {
		Bitmap bitmap = BitmapCache.getBitmap(R.drawable.zhengbeimianban);
		if (bitmap != null) {
			canvas.drawBitmap(bitmap, x, y, paint);
		}
		super.draw(canvas, paint);
	}

	/**
	 * The header sits at the top left; the labels run down the column to its right, 22 px apart.
	 */
	@Override
	public final void setPosition(int newX, int newY, boolean snap) {
		super.setPosition(newX, newY, snap);
		header.moveTo(newX + 10, newY + 10);
		int left = header.right + 20;
		int top = newY + 10;
		TextWidget[] labels = { levelLabel, expLabel, hpLabel, attackLabel, defenseLabel, skillLabel };
		for (int i = 0; i < labels.length; i++) {
			labels[i].moveTo(left, top);
			top += 22;
		}
	}
}
