/*
 * Shop screen that lists buyable cards and generals, shows the player's coins and owned cards, and
 * carries out purchases. switchTab fills the card panel or shows the general panel. The panels
 * call back selectCard and selectGeneral, which keep at most one of selectedCard and
 * selectedGeneral set and update the description label. onChildAdded dispatches on the widget it
 * receives. For the buy button, it checks price and prerequisites and then calls buyCard or
 * buyGeneral, which changes game state, saves it through the database helper and refreshes the
 * widgets. setListener fills the owned list and opens category 0.
 */
package app.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.Toast;

import com.rentenix.database.GameDbHelper;
import com.rentenix.manager.BitmapCache;
import com.rentenix.manager.Container;
import com.rentenix.manager.GameActivity;
import com.rentenix.manager.GameView;
import com.rentenix.manager.ImageWidget;
import com.rentenix.manager.TextStyle;
import com.rentenix.manager.Widget;

import net.youmi.android.appoffers.YoumiOffersManager;

import app.game.GameState;
import app.game.PointsChangeHandler;
import app.net.card.CardInfo;
import app.slots.GeneralFlags;
import app.slots.Inventory;
import app.util.GameUtils;
import game.card.BaseCard2;
import game.card.General;
import game.card.JixianCard;
import game.card.SkillInfo;
import game.card.TacticCard;

/**
 * 商店界面:购买卡片和武将
 */
public final class ShopScreen2 extends Container
{
	/**
	 * These and the other button fields are matched by identity in onChildAdded. Each must remain
	 * the very instance that was added as a child.
	 */
	Widget buyButton, startButton;
	
	/**
	 * shows cards that can be purchased 
	 */
	CardPanel cardList;
	/**
	 * grouped generals 
	 */
	GeneralPanel generalPanel;
	/**shows the player's coins*/
	ImageWidget coinBox;

	/**shows owned cards*/
	OwnedCardList ownedList;
	/**
	 * selectCard and selectGeneral write into this label, and they hide it when their selection is
	 * cleared.
	 */
	InfoLabel descriptionLabel;
	TabButton tabBasic, tabAdvanced, tabGenerals, tabBonus;
	/**
	 * Holds the tab last passed to switchTab. onChildAdded ignores a tab equal to it.
	 */
	TabButton currentTab;

	/**
	 * At most one of these is non-null. Each select method clears the other one first, and
	 * switchTab clears both for a shop-panel selection.
	 */
	CardItem selectedCard;
	GeneralItem selectedGeneral;

	Widget rankButton, helpButton, offersButton;
	/**true when the selection was made in the shop panels; such a selection is cleared on a tab switch*/
	boolean selectionActive;
	
	/**
	 * Receives the card index after each successful buyCard. It may be null.
	 */
	CardPickListener listener;
	public ShopScreen2() {
		// Right-edge buttons are placed from sw, and the start button from both sw and sh.
		int sw = GameView.getDesignWidth(), sh = GameView.getDesignHeight();
		ImageWidget top0 = new ImageWidget(null, 2130837702);
		top0.setEnabled(false);
		top0.moveTo(5, 5);
		addChild(top0);
		ImageWidget top1 = new ImageWidget(null, 2130837701);
		top1.setEnabled(false);
		top1.moveTo(110, 5);
		addChild(top1);
	
		
		//coin box
		coinBox = new ImageWidget(null, 2130837904);
		coinBox.setEnabled(false);
		// Centres coinBox within top0. The shift binds after the subtraction, so x = top0.x +
		// (top0.width - coinBox.width) / 2.
		coinBox.moveTo(top0.x + (top0.width - coinBox.width >> 1), top0.y + 10);
		addChild(coinBox);

		// The space below coinBox, minus four times spriteAm.rows, is split into five equal gaps.
		// For example, top0.bottom 200, coinBox.bottom 40 and rows 30 give (200 - 40 - 120) / 5 =
		// 8.
		int offsetY = (top0.bottom - coinBox.bottom - (ItemSprites.spriteAm.rows << 2)) / 5;//not using margin but evenly spaced
		
		tabBasic = new TabButton(null, ItemSprites.spriteAm);
		tabBasic.moveTo(top0.x + (top0.width - tabBasic.width >> 1), coinBox.bottom + offsetY);
		addChild(tabBasic);

		tabAdvanced = new TabButton(null, ItemSprites.spriteAn);
		tabAdvanced.moveTo(tabBasic.x, tabBasic.bottom + offsetY);
		addChild(tabAdvanced);
		
		tabGenerals = new TabButton(null, ItemSprites.spriteAo);
		tabGenerals.moveTo(tabBasic.x, tabAdvanced.bottom + offsetY);
		addChild(tabGenerals);
		
		tabBonus = new TabButton(null, ItemSprites.spriteAp);
		tabBonus.moveTo(tabBasic.x, tabGenerals.bottom + offsetY);
		addChild(tabBonus);

		
		int baseY = 168;
		rankButton = new ImageWidget(this, 2130837560);
		// rankButton sits 2 units in from the right edge at y 168. helpButton and offersButton
		// line up to its left, each flush against the one before.
		rankButton.moveTo(sw - rankButton.width - 2, baseY);
		addChild(rankButton);
		
		helpButton = new ImageWidget(this, 2130837650);
		helpButton.moveTo(rankButton.x - helpButton.width, rankButton.y);
		addChild(helpButton);
		
		GameUtils.shouldShowGold();
		offersButton = new ImageWidget(this, 2130837655);
		offersButton.moveTo(helpButton.x - offersButton.width, rankButton.y);
		addChild(offersButton);
		
		// remaining counts the downloads still needed out of three; for example, a count of 1
		// gives 2. No message is shown once the count reaches 3. Zero or less gets the wording
		// without a number.
		final int remaining = 3 - GameState.settings.downLoadAppNums;
		if (GameState.settings.downLoadAppNums <= 0) {
			GameView.getInstance().showMessageFor("通过免费金币入口下载并安装3个应用，即可免费进入对决模式", 5000);
		}
		else if (GameState.settings.downLoadAppNums < 3){
			GameView.getInstance().showMessageFor("通过免费金币入口再下载并安装" + remaining + "个应用，即可免费进入对决模式", 5000);
		}
	
		
		final ImageWidget imageButton = new ImageWidget(this, 2130837845);
		startButton = imageButton;
		// The start button hugs the bottom-right corner, and the buy button sits 10 units above it
		// at the same x.
		imageButton.moveTo(sw - imageButton.width + 1, sh - imageButton.height - 6);
		addChild(imageButton);
		
		//购买
		final ImageWidget pimageButton = new ImageWidget(this, 2130837582);
		buyButton = pimageButton;
		pimageButton.moveTo(imageButton.x, imageButton.y - pimageButton.height - 10);
		addChild(pimageButton);
	
		
		//卡片
		cardList = new CardPanel(this, this);
		// CardPanel and GeneralPanel both take this screen as shop and parent. switchTab shows
		// exactly one of them.
		addChild(cardList);
		//武将
		generalPanel = new GeneralPanel(this, this);
		addChild(generalPanel);

		//已拥有的卡
		ownedList = new OwnedCardList(this, this, sw - imageButton.width - 18);
		// The owned row spans the width left of the start button, less 18, and sits at y 240.
		ownedList.moveTo(7, 240);
		ownedList.resetMargins();
		
		addChild(ownedList);
		
		
		descriptionLabel = new InfoLabel(this, sw - 10, TextStyle.forSize(14));
		descriptionLabel.moveTo(5, 215);
		addChild(descriptionLabel);
	}
	
	/**
	 * cardIndex indexes GameState.generals and the deck arrays, and card.phase serves as the
	 * price. The check runs first, so a purchase either completes fully or changes nothing.
	 */
	private final void buyCard(final int cardIndex, final BaseCard2 card) {
		CardInfo player = GameState.session.node;
	
		final int price = card.phase;
		// If mana is below the price, the method shows a message and returns. An amount equal to
		// the price is enough.
		if (player.mana >= price ) {
			player.energy = -price;
		}
		else {//不能购买
			GameView.getInstance().showMessage("金币不足,无法购买");
			return;
		}
	
		GameState.deckState.markOwned(cardIndex);
		Inventory inventory = GameState.deckState;
		// bought counts purchases per card index. If the value was negative, or the increment
		// overflowed, it is reset to 1.
		++inventory.bought[cardIndex];
		if (inventory.bought[cardIndex] <= 0) 
			inventory.bought[cardIndex] = 1;

		GameDbHelper.getInstance().addBuyScoreCard(cardIndex);
		GameDbHelper.getInstance().saveGameStatus(player);
		boolean updated = false;
		// The owned row is searched from the end for an item with this index. A match has its
		// count text refreshed, and the text is left as it was when the count is 0 or less.
		for(int i = ownedList.getChildCount() - 1; i >= 0;--i) {
			CardItem child = (CardItem) ownedList.getChild(i);
			if (child.kind == cardIndex) {
				final int count = GameState.deckState.counts[cardIndex];
				if (count > 0) 	{
					String string = String.valueOf(count) + "张";
					child.setText(string);
				}
				updated = true;
				break;
			}
		}
		if (!updated) {
			// With no owned entry yet, a new item is added. Only kind 0 cards and non-persistent
			// tactic cards get a count of one as text.
			final int kind = card.kind;
			// kind 0: fixed card, kind 1: tactic card
			boolean single = (kind == 0) || (kind == 1 && !((TacticCard) card).persistent);
			CardItem item = new CardItem(this, cardIndex);
			if (single)item.setText("1张");
			ownedList.addChild(item);
		}
		

		GameView.getInstance().showMessage("购买成功,消耗金币" + price);
		if (listener != null) listener.onPick(cardIndex);
		com.umeng.a.a_2.a(GameActivity.getInstance(), "scoreCard", String.valueOf(cardIndex));
	}	
	
	/**
	 * Buys the general using general.cost and the same price check as buyCard, then unlocks it,
	 * saves, and disables and deselects the selected item. selectedGeneral must be non-null, since
	 * it is used after the purchase.
	 */
	private final void buyGeneral(final General general) {
		CardInfo player = GameState.session.node;
		final int price = general.cost;//hero price
		if (player.mana >= price) {
			player.energy = -price;
		} //not enough money
		else {
			GameView.getInstance().showMessage("金币不足,无法购买");
			return;
		}
		
		// The byte id is used directly as the index into unlocked and as the value saved to the
		// database.
		byte generalId = general.generalId;
		GameState.skillState.unlocked[generalId] = true;
		
		GameDbHelper.getInstance().addBuyGeneral(generalId);
		GameDbHelper.getInstance().saveGameStatus(player);
		
		GameView.getInstance().showMessage("购买成功,消耗金币" + price);
		selectedGeneral.setLabel(null);
		selectedGeneral.setEnabled(false);
		selectedGeneral.picked = false;
		selectedGeneral = null;
	
		com.umeng.a.a_2.a(GameActivity.getInstance(), "generalCard", String.valueOf(generalId));
	}
	
	/**
	 * The new tab is checked, and a selection made in the shop panels is cleared. Then the card
	 * panel is refilled by category: 0 holds non-persistent tactic cards, 1 persistent tactic
	 * cards, 2 kind 0 cards, and 3 shows the general panel instead.
	 */
	private final void switchTab(TabButton newTab, int category) {
		if (currentTab != null) currentTab.setChecked(false);
		currentTab = newTab;
		currentTab.setChecked(true);
	
		if (selectionActive) {
			if (selectedCard != null) selectedCard.flashing = false;
			selectedCard = null;
			if (selectedGeneral != null) {
				selectedGeneral.picked = false;
				selectedGeneral = null;
			}
			descriptionLabel.setVisible(false);
		}
	
		// The clear runs for every category, so category 3 leaves the card panel both empty and
		// hidden.
		cardList.clear();
	
		if (category == 3) { //武将
			cardList.setVisible(false);
			generalPanel.setVisible(true);
		}
		else //chose cards 
		{
			cardList.setVisible(true);
			generalPanel.setVisible(false);
		}
		
		switch (category) {
			case 0: //只显示非可积累锦片
				{
					for (int i = 0; i < GameState.generals.length; ++i) {
						BaseCard2 cardInfo = GameState.generals[i];
						if (cardInfo.kind != 1 || ((TacticCard) cardInfo).persistent)
							continue;
						// Items carry their index into GameState.generals. selectCard and the buy
						// code use that index to look the card up again.
						CardItem card = new CardItem(this, i);
						card.setText("金币" + cardInfo.phase);
						cardList.addChild(card);
					}
					break;
				}
			case 1://可积累锦片
				{
					for (int i = 0; i < GameState.generals.length; ++i) {
						BaseCard2 cardInfo = GameState.generals[i];
						if (cardInfo.kind != 1
								|| !((TacticCard) cardInfo).persistent)
							continue;
						CardItem card = new CardItem(this, i);
						// A persistent tactic card already owned is shown disabled and without a
						// price.
						if (GameState.deckState.counts[i] > 0) card.setEnabled(false);
						else card.setText("金币" + cardInfo.phase);
						cardList.addChild(card);
					}
					break;
				}
			case 2:
				{
					for (int i = 0; i < GameState.generals.length; ++i) {
						BaseCard2 cardInfo = GameState.generals[i];
						if (cardInfo.kind != 0) continue;
						CardItem card = new CardItem(this, i);
						card.setText("金币" + cardInfo.phase);
						cardList.addChild(card);
					}
					break;
				}
		}
	}
	
	@Override
	protected final void draw(final Canvas canvas, final Paint paint) {
		// The coin count is drawn after the children, centred in coinBox. The measured text width
		// centres x, and subtracting the negative ascent lowers the baseline so 12-unit text sits
		// mid-box.
		super.draw(canvas, paint);
		String string = String.valueOf(GameState.session.node.mana);
		paint.setTextSize(12);
		paint.setColor(0xffffea00);
		canvas.drawText(string, coinBox.x + (coinBox.width - (int) paint.measureText(string) >> 1), coinBox.y + (coinBox.height - 12 >> 1) - (int) paint.ascent(), paint);
	}
	
	@Override
	protected final void onChildAdded(final Widget widget, final int index) {
		// Dispatches on the widget received. The start button detaches the screen and the buy
		// button buys the selection. The offers button opens the offers list and a toast, tabs
		// switch category, and rank and help create dialogs.
		super.onChildAdded(widget, index);
		if (widget == startButton) {
			detachFromParent();
		}
		else if (widget == buyButton) {
			// The card selection is checked first. In practice only one of the two selections is
			// ever set.
			if (selectedCard != null) {
				final int index2 = selectedCard.kind;
				BaseCard2 card = GameState.generals[index2];
				final int kind = card.kind;
				if (kind == 0)this.buyCard(index2, card);
				else if (kind == 1) {//战术卡
					TacticCard tacticCard = (TacticCard) card;
					if (!tacticCard.persistent) {//非可积累锦片
						buyCard(index2, card);
					}
					else {//可积累锦片
						// A persistent tactic card is refused when already owned. Otherwise, the
						// bought count of the first non-persistent card paired with it must reach
						// handLimit; with no pair found, the count stays 0. For example, handLimit
						// 3 with 1 bought asks for 2 more.
						if (GameState.deckState.counts[index2] > 0) {
							GameView.getInstance().showMessage("您已经有对应的奇策卡,不需要购买");
						}
						else {
							final Inventory deckManager = GameState.deckState;
							int count = 0;
							boolean found = false;
							for (int i = 0; i < GameState.generals.length; ++i) {
								BaseCard2 c = GameState.generals[i];
								if (c.kind == 1) {
									TacticCard t = (TacticCard) c;
									if (!t.persistent && t.isPairedWith(tacticCard)) {
										count = deckManager.bought[i];
										found = true;
									}

								}
								if (found) break;
							}

							if (count >= tacticCard.handLimit) {
								buyCard(index2, card);
							}
							else {

								int c = tacticCard.handLimit - count;
								String string = "您还需要购买" + c
										+ "张" + tacticCard.cardName + "才能购买";
								GameView.getInstance().showMessage(
										string);
							}
						}
					}
				}
			}
			else if (selectedGeneral != null)//是武将
			{
				General general = selectedGeneral.general;
				// A tier 2 general needs a prerequisite. Ids 33, 35, 42, 43 and 47 need none, id
				// 34 needs unlocked[31], and any other id is refused. Once allowed,
				// session.node.gold must reach general.starred.
				if (general.tier == 2) {//特别包
					GeneralFlags flags = GameState.skillState;
					if (general.tier != 2)
						throw new IllegalArgumentException("general ["
								+ general.generalId + "] is not te bie package");

					boolean has = false;
					switch (general.generalId) {

					case 33:
					case 35:
					case 42:
					case 43:
					case 47:
						has = true;
						break;
					case 34:
							has = flags.unlocked[31];
						break;
					default:
						has = false;
					}
					if (has)
					{
						final int requiredLevel = general.starred;// 需要的转生次数
						if (GameState.session.node.gold < requiredLevel) {
							String string = "您需要完成第" + requiredLevel + "次转生才能购买该武将";
							GameView.getInstance().showMessage(string);
							return;
						}
						else {//无需前置
							this.buyGeneral(general);
						}
					}
					else {//不能购买，提示需要先购买的武将
						// The array is indexed by the prerequisite's tier, so that tier must lie
						// between 0 and 2.
						String[] categories = { "标准包", "天罡包", "特别包" };

						General needful = null;
						GeneralFlags flags2 = GameState.skillState;
						
						if (general.tier != 2) {
							throw new IllegalArgumentException("general ["+ general.generalId + "] is not te bie package");
						}
						switch (general.generalId) {
						case 34:
							needful = GameState.tactics[31];
							break;
						}
						
						String string = "您需要先要购买" + categories[needful.tier] + "的" + needful.name + "才能购买该武将";
						GameView.getInstance().showMessage(string);
					}
				}
				else
				{//其他包，直接购买
					this.buyGeneral(general);
				}
			}
			//nothing selected
			else {
				GameView.getInstance().showMessage("请选择要购买的卡或者武将");
			}
		}
		else if (widget == offersButton) {
			GameActivity activity = GameActivity.getInstance();
			YoumiOffersManager.showOffers(activity, 0, PointsChangeHandler.getInstance());

			Toast.makeText(activity, "安装完应用后您可能需要稍等，才能获得相应的金币", Toast.LENGTH_LONG).show();
		} else if (widget == tabBasic) {
			if (currentTab == widget) return;
			switchTab(tabBasic, 0);
		} else if (widget == tabAdvanced) {
			if (currentTab == widget) return;
			switchTab(tabAdvanced, 1);
		} else if (widget == tabGenerals) {
			if (currentTab == widget) return;
			this.switchTab(tabGenerals, 2);
		} else if (widget == tabBonus) {
			if (currentTab == widget)
				return;
			switchTab(tabBonus, 3);
		} else if (widget == rankButton) {
			new RechargeDialog().detach();
		}
		else if (widget == helpButton){
			new VerifyCodeDialog().show();
		}
	}

	/**
	 * Sets the listener, fills the owned list with the cards the player has and opens the first tab.
	 */
	public final void setListener(final CardPickListener listener) {
			this.listener = listener;
			ownedList.reset();
			final int[] owned = GameState.deckState.counts;
			// Three passes group the owned row: non-persistent tactic cards first, then persistent
			// tactic cards, then kind 0 cards. Within each pass the order is by index, and entries
			// with a count of 0 or less are skipped.
			for (int mode = 0; mode < 3; ++mode) {
				for (int i = 0; i < owned.length; ++i) {
					final int count = owned[i];
					if (count <= 0) continue;
					BaseCard2 cardInfo = GameState.generals[i];
					if (mode == 0) {//非可积累锦片
						if (cardInfo.kind == 1 && !((TacticCard) cardInfo).persistent) {
							CardItem card = new CardItem(null, i);
							card.setText(String.valueOf(count) + "张");
							ownedList.addChild(card);
						}
					} else if (mode == 1) {//可积累锦片
						if (cardInfo.kind == 1 && ((TacticCard) cardInfo).persistent) {
							CardItem widget = new CardItem(null, i);// 注意第一个参数为null
							widget.setText(String.valueOf(count) + "张");
							ownedList.addChild(widget);
						}
					}
					else if (mode == 2) {
						if (cardInfo.kind == 0) {
							CardItem widget = new CardItem(null, i);
							widget.setText(String.valueOf(count) + "张");
							ownedList.addChild(widget);
						}
					}
				}
			}

		//默认为基础卡
		this.switchTab(tabBasic, 0);
	}
	
	/**
	 * Reads card.flashing as it stood before the call, since CardPanel toggles it first. A
	 * flashing card becomes the selection and fills the label; otherwise the selection is dropped.
	 * pick goes into selectionActive, which decides whether switchTab clears the selection.
	 */
	protected final void selectCard(CardItem card, boolean pick) {
		if (selectedGeneral != null) {
			selectedGeneral.picked = false;
			selectedGeneral = null;
		}
		// Only a different, earlier card stops flashing. The same card keeps the flag it arrived
		// with.
		if (selectedCard != null && selectedCard != card) selectedCard.flashing = false;
		selectionActive = pick;
		
		if (card.flashing) {
			selectedCard = card;
			BaseCard2 info = GameState.generals[selectedCard.kind];
			// Kind 0 cards are read as JixianCard, and their label adds a multiplier of count + 1;
			// for example, count 2 shows x3. Other kinds show only their description.
			if (info.kind != 0) {
				descriptionLabel.setText(info.description);
			}
			else {
				JixianCard fixedCard = (JixianCard) info;
				descriptionLabel.setText("(赢得游戏后最终战功x" + (fixedCard.count + 1) + ")"
						+ info.description);
			}
		} else {
			selectedCard = null;
			descriptionLabel.setVisible(false);
		}
	}
	
	/**
	 * Toggles picked on the given item. Picking it makes it the selection and lists its skills.
	 * Picking it again, or passing null, clears the selection and hides the label. selectionActive
	 * always becomes true here.
	 */
	protected final void selectGeneral(GeneralItem generalIcon) {
		if (selectedCard != null) {
			selectedCard.flashing = false;
			selectedCard = null;
		}
		if (selectedGeneral != null && selectedGeneral != generalIcon) selectedGeneral.picked = false;
		selectionActive = true;
		
		if (generalIcon == null) {
			selectedGeneral = null;
			descriptionLabel.setVisible(false);
		} 
		else {
			generalIcon.picked = !generalIcon.picked;
			if (generalIcon.picked) {
				selectedGeneral = generalIcon;
				SkillInfo[] skills = generalIcon.general.skills;
				String string = "";
				// Skills are joined as name:description with two spaces between entries and none
				// after the last. An empty skills array gives an empty string.
				for (int i = 0; i < skills.length; ++i) {
					SkillInfo skill = skills[i];
					string += skill.name + ":" + skill.description;
					if (i < skills.length - 1) string += "  ";
				}
			
				descriptionLabel.setText(string);
			} 
			else {
				selectedGeneral = null;
				descriptionLabel.setVisible(false);
			}

		}
	}
	
	@Override
	protected final void drawSelf(Canvas canvas, Paint paint)
	{
		// The background is drawn at the origin and skipped when the cache returns null.
		Bitmap resImg = BitmapCache.getBitmap(2130837505);
		if (resImg != null) canvas.drawBitmap(resImg, 0, 0, paint);
	}
}
