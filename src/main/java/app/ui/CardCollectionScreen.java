/*
 * Builds a full-screen menu over a background image. A ScrollListScreen holds six section headers,
 * each with its own MenuItems, and every item gets the same ScrollPanel2 as its callback target. A
 * back button and a website button sit on the bottom row, and onChildAdded reacts to those two
 * widgets. The static instance points at the live screen from construction until onEnd clears it.
 */
package app.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;

import com.rentenix.manager.BitmapCache;
import com.rentenix.manager.Container;
import com.rentenix.manager.GameActivity;
import com.rentenix.manager.GameView;
import com.rentenix.manager.ImageWidget;
import com.rentenix.sanguokill.md.R;
import com.rentenix.manager.TextStyle;
import com.rentenix.manager.Widget;

public final class CardCollectionScreen extends Container
{
	/**
	 * Set in the constructor and cleared in onEnd, so it is null whenever no screen is alive; a
	 * second construction overwrites it.
	 */
	public static CardCollectionScreen		instance;
	private ScrollListScreen				tabs;
	private ScrollPanel2					callback;
	private SectionHeader					heroGroup;
	private MenuItem						shuItem;
	private MenuItem						weiItem;
	private MenuItem						wuItem;
	private MenuItem						qunItem;
	private MenuItem						shenItem;
	private SectionHeader					cardGroup;
	private MenuItem						weaponCard;
	private MenuItem						armorCard;
	private MenuItem						defenseHorseCard;
	private MenuItem						attackHorseCard;
	private MenuItem						baseCard;
	private MenuItem						sealCard;
	private SectionHeader					modeGroup;
	private MenuItem						standardMode;
	private MenuItem						duelMode;
	private MenuItem						threeKingdomsMode;
	private SectionHeader					itemGroup;
	private MenuItem						extremeCard;
	private MenuItem						wonderCard;
	private SectionHeader					onlineGroup;
	private MenuItem						bluetoothItem;
	private MenuItem						wifiItem;
	private SectionHeader					otherGroup;
	private MenuItem						luckyItem;
	private MenuItem						identityItem;
	private MenuItem						aboutItem;
	private MenuItem						thanksItem;
	private Widget							backButton;
	private Widget							websiteButton;

	public CardCollectionScreen()
	{
		instance = this;
		int w = GameView.getDesignWidth();
		int h = GameView.getDesignHeight();
		// The list and the shared panel are created first because every MenuItem below takes
		// callback in its constructor.
		tabs = new ScrollListScreen(this);
		addChild(tabs);
		callback = new ScrollPanel2(this);
		addChild(callback);
		TextStyle ts = TextStyle.forSize(14);
		// Each header gets its title, the shared sprite and a group index from 0 to 5 in creation
		// order, then setLimit(1). Its items are added to the header, and only the header is added
		// to tabs.
		heroGroup = new SectionHeader(this, "武将", ItemSprites.spriteO, 0);
		heroGroup.setLimit(1);
		// MenuItem arguments are the screen, the owning header, the item's index within that
		// header, the shared callback panel, the label and the size-14 text style.
		shuItem = new MenuItem(this, heroGroup, 0, callback, "蜀国", ts);
		weiItem = new MenuItem(this, heroGroup, 1, callback, "魏国", ts);
		wuItem = new MenuItem(this, heroGroup, 2, callback, "吴国", ts);
		qunItem = new MenuItem(this, heroGroup, 3, callback, "群", ts);
		shenItem = new MenuItem(this, heroGroup, 4, callback, "神将", ts);
		heroGroup.addItem(shuItem);
		heroGroup.addItem(weiItem);
		heroGroup.addItem(wuItem);
		heroGroup.addItem(qunItem);
		heroGroup.addItem(shenItem);
		tabs.addChild(heroGroup);
		cardGroup = new SectionHeader(this, "卡牌", ItemSprites.spriteO, 1);
		cardGroup.setLimit(1);
		weaponCard = new MenuItem(this, cardGroup, 0, callback, "武器", ts);
		armorCard = new MenuItem(this, cardGroup, 1, callback, "防具", ts);
		defenseHorseCard = new MenuItem(this, cardGroup, 2, callback, "防御马", ts);
		attackHorseCard = new MenuItem(this, cardGroup, 3, callback, "攻击马", ts);
		baseCard = new MenuItem(this, cardGroup, 4, callback, "基础牌", ts);
		sealCard = new MenuItem(this, cardGroup, 5, callback, "锦囊牌", ts);
		cardGroup.addItem(weaponCard);
		cardGroup.addItem(armorCard);
		cardGroup.addItem(defenseHorseCard);
		cardGroup.addItem(attackHorseCard);
		cardGroup.addItem(baseCard);
		cardGroup.addItem(sealCard);
		tabs.addChild(cardGroup);
		modeGroup = new SectionHeader(this, "游戏模式", ItemSprites.spriteO, 2);
		modeGroup.setLimit(1);
		standardMode = new MenuItem(this, modeGroup, 0, callback, "标准模式", ts);
		duelMode = new MenuItem(this, modeGroup, 1, callback, "对决模式", ts);
		threeKingdomsMode = new MenuItem(this, modeGroup, 2, callback, "三英模式", ts);
		modeGroup.addItem(standardMode);
		modeGroup.addItem(duelMode);
		modeGroup.addItem(threeKingdomsMode);
		tabs.addChild(modeGroup);
		itemGroup = new SectionHeader(this, "道具牌", ItemSprites.spriteO, 3);
		itemGroup.setLimit(1);
		extremeCard = new MenuItem(this, itemGroup, 0, callback, "极限卡", ts);
		wonderCard = new MenuItem(this, itemGroup, 1, callback, "奇策卡", ts);
		itemGroup.addItem(extremeCard);
		itemGroup.addItem(wonderCard);
		tabs.addChild(itemGroup);
		onlineGroup = new SectionHeader(this, "联机", ItemSprites.spriteO, 4);
		onlineGroup.setLimit(1);
		bluetoothItem = new MenuItem(this, onlineGroup, 0, callback, "蓝牙联机", ts);
		wifiItem = new MenuItem(this, onlineGroup, 1, callback, "wifi联机", ts);
		onlineGroup.addItem(bluetoothItem);
		onlineGroup.addItem(wifiItem);
		tabs.addChild(onlineGroup);
		otherGroup = new SectionHeader(this, "其它", ItemSprites.spriteO, 5);
		otherGroup.setLimit(1);
		luckyItem = new MenuItem(this, otherGroup, 1, callback, "幸运签", ts);
		identityItem = new MenuItem(this, otherGroup, 2, callback, "身份标记", ts);
		aboutItem = new MenuItem(this, otherGroup, 3, callback, "关于", ts);
		thanksItem = new MenuItem(this, otherGroup, 4, callback, "鸣谢", ts);
		otherGroup.addItem(luckyItem);
		otherGroup.addItem(identityItem);
		otherGroup.addItem(aboutItem);
		otherGroup.addItem(thanksItem);
		tabs.addChild(otherGroup);
		backButton = new ImageWidget(this, R.drawable.fanhui);
		// Anchors the back button 10 from the right edge and 8 from the bottom of the design area;
		// with a 480-wide design and a 60-wide button, x is 410.
		backButton.moveTo(w - backButton.width - 10, h - backButton.height - 8);
		addChild(backButton);
		websiteButton = new ImageWidget(this, R.drawable.guanwang);
		// The website button mirrors it at x 10 on the same row.
		websiteButton.moveTo(10, backButton.y);
		addChild(websiteButton);
	}

	/**
	 * Called with a child widget. The back button detaches this screen from its parent, and the
	 * website button opens the site through an ACTION_VIEW intent started from the game activity.
	 * Any other child gets only the base handling.
	 */
	@Override
	public final void onChildAdded(Widget w, int id)
	{
		super.onChildAdded(w, id);
		if (w == backButton)
		{
			detachFromParent();
		}
		else if (w == websiteButton)
		{
			Uri uri = Uri.parse("http://www.tabletop.example");
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			GameActivity.getInstance().startActivity(intent);
		}
	}

	@Override
	protected final void drawSelf(Canvas canvas, Paint paint)
	{
		// Nothing is painted if the background bitmap is not loaded.
		Bitmap bmp = BitmapCache.getBitmap(R.drawable.bangzhubeijing);
		if (bmp != null)
		{
			canvas.drawBitmap(bmp, 0, 0, paint);
		}
	}

	@Override
	protected final void onEnd()
	{
		// Clears the static reference once the screen ends, so it no longer points at a finished
		// screen.
		super.onEnd();
		instance = null;
	}
}
