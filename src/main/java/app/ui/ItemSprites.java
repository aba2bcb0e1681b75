/*
 * Keeps the game's sprite sheets, icon resource tables and small drawing helpers as shared static
 * state. The first static initializer builds every SpriteSheet and id table. The second points
 * role-named aliases at those sheets, and Java's textual order of static blocks guarantees it runs
 * afterwards. The draw methods fetch bitmaps from BitmapCache by resource id and skip drawing
 * whenever the lookup returns null. getScaledTile and drawCachedSkillIcon fill per-index caches on
 * first use, and drawItemSlot reads GameState.cards to turn a card index into an icon with a rank
 * and suit overlay.
 */
package app.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import com.rentenix.manager.BitmapCache;
import com.rentenix.manager.SpriteSheet;
import app.game.GameState;
import app.slots.BattleUnit;
import game.card.AttackCard;
import game.card.AttackHorse;
import game.card.BaseCard;
import game.card.Card;
import game.card.DefenceHorse;
import game.card.JixianCard;
import game.card.ShieldCard;
import game.card.SmartExpressCard;
import game.card.TacticCard;
import game.card.Weapon;
import app.util.GameUtils;

/**
 * All members are static and public. The aliases copy references when the class loads, so
 * reassigning a sheet field later leaves the alias still pointing at the old object.
 */
public final class ItemSprites {

	// Sprite sheets are named after their drawable's offset from 0x7f020000.
	public static SpriteSheet sheet442;
	public static SpriteSheet sheet138;
	public static SpriteSheet sheet290;
	public static SpriteSheet sheet192;
	public static SpriteSheet sheet182;
	public static SpriteSheet sheet185;
	public static SpriteSheet sheet395;
	public static SpriteSheet sheet396;
	public static SpriteSheet sheet127;
	/**
	 * Built from the same drawable as sheet127, after GameUtils.adjustBrightness with factor 0 and
	 * flag false. The alias block uses it as the greyed copy of the switch.
	 */
	public static SpriteSheet sheet127Adjusted;
	public static SpriteSheet sheet344;
	public static SpriteSheet sheet344Adjusted;

	/**
	 * A single bitmap rather than a sheet, passed through the same adjustBrightness call (factor
	 * 0, false) as the adjusted sheets.
	 */
	public static Bitmap background;

	public static SpriteSheet sheet286;
	public static SpriteSheet sheet287;
	public static SpriteSheet sheet100;
	public static SpriteSheet sheet4;
	public static SpriteSheet sheet380;
	public static SpriteSheet sheet439;
	public static SpriteSheet sheet59;
	public static SpriteSheet sheet180;
	public static SpriteSheet sheet71;
	public static SpriteSheet sheet444;
	public static SpriteSheet sheet103;
	public static SpriteSheet sheet405;
	public static SpriteSheet sheet66;
	public static SpriteSheet sheet443;
	public static SpriteSheet sheet430;
	public static SpriteSheet sheet67;
	public static SpriteSheet sheet75;
	public static SpriteSheet sheet83;
	public static SpriteSheet sheet199;
	public static SpriteSheet sheet143;
	public static SpriteSheet sheet174;
	public static SpriteSheet sheet122;
	public static SpriteSheet sheet120;
	public static SpriteSheet sheet154;
	public static SpriteSheet sheet156;
	public static SpriteSheet sheet55;
	public static SpriteSheet sheet57;

	// First icon index of each card category in itemIconIds
	public static int[] typeOffsets;

	/**
	 * drawItemSlot reads frames rank and rank + 13 from this sheet, so each card rank has two
	 * frames 13 apart.
	 */
	public static SpriteSheet rankSheet;
	/**
	 * Frames are indexed directly by Card.suit.
	 */
	public static SpriteSheet suitSheet;

	/**
	 * Holds 43 icon ids, addressed as typeOffsets[tier] + subtype. The tiers start at 0, 6, 17,
	 * 21, 25 and 28, so the last tier owns indexes 28 to 42.
	 */
	public static int[] itemIconIds;
	/**
	 * Holds 80 slots, one per entry of tileIconIds, starting empty. getScaledTile fills each slot
	 * once and returns it afterwards.
	 */
	public static Bitmap[] tileCache;
	public static int[] tileIconIds;
	public static int[] skillIconIds;
	/**
	 * Holds 48 slots, matching skillIconIds. drawCachedSkillIcon stores one shadowed bitmap per
	 * skill index here.
	 */
	public static Bitmap[] skillIconCache;
	/**
	 * Holds eight ids, indexed by JixianCard.cardId in drawAccessory.
	 */
	public static int[] accessoryIconIds;
	/**
	 * Holds 16 ids, indexed by TacticCard.cardId in drawArmor. The ids are interleaved rather than
	 * consecutive, so a card's position in this table, not id order, decides its icon.
	 */
	public static int[] armorIconIds;

	public static SpriteSheet sheet387;
	public static SpriteSheet sheet425;
	public static SpriteSheet sheet428;
	public static SpriteSheet sheet125;
	public static SpriteSheet sheet101;
	public static SpriteSheet sheet106;
	public static SpriteSheet sheet438;
	public static SpriteSheet sheet433;
	public static SpriteSheet sheet189;
	public static SpriteSheet sheet447;
	public static SpriteSheet sheet417;
	public static SpriteSheet sheet204;
	public static SpriteSheet sheet385;
	public static SpriteSheet sheet389;
	public static SpriteSheet sheet184;
	public static SpriteSheet sheet179;
	public static SpriteSheet sheet176;
	public static SpriteSheet sheet121;
	public static SpriteSheet sheet390;
	public static SpriteSheet sheet289;
	public static SpriteSheet sheet288;
	public static SpriteSheet sheet63;
	public static SpriteSheet sheet416;
	public static SpriteSheet sheet53;
	public static SpriteSheet sheet392;

	static {
		// If any constructor or lookup throws, the stack trace is printed and every field assigned
		// after that point stays null. The alias block then copies those nulls, and later draw
		// calls through them throw NullPointerException.
		try{
			sheet442 = new SpriteSheet(2130837946,1,2);
			sheet138 = new SpriteSheet(2130837642,1,2);
			sheet290 = new SpriteSheet(2130837794,1,2);
			sheet192 = new SpriteSheet(2130837696,1,2);
			sheet182 = new SpriteSheet(2130837686,1,2);
			sheet185 = new SpriteSheet(2130837689,1,2);
			sheet395 = new SpriteSheet(2130837899,1,2);
			sheet396 = new SpriteSheet(2130837900,1,2);

			// The raw bitmap is fetched separately because the adjusted sheet below is built from
			// a Bitmap, while sheet127 is built from the resource id.
			Bitmap bitmap127 = BitmapCache.getBitmap(2130837631);
			sheet127 = new SpriteSheet(2130837631,1,2);
			sheet127Adjusted = new SpriteSheet(GameUtils.adjustBrightness(bitmap127,0f,false));
			Bitmap bitmap344 = BitmapCache.getBitmap(2130837848);
			sheet344 = new SpriteSheet(2130837848,1,2);
			sheet344Adjusted = new SpriteSheet(GameUtils.adjustBrightness(bitmap344,0f,false));
			background = GameUtils.adjustBrightness(BitmapCache.getBitmap(2130837949), 0f, false);

			sheet286 = new SpriteSheet(2130837790,1,2);
			sheet287 = new SpriteSheet(2130837791,1,2);
			sheet100 = new SpriteSheet(2130837604,5,3);
			sheet4 = new SpriteSheet(2130837508,1,2);
			sheet380 = new SpriteSheet(2130837884,16,1);
			sheet439 = new SpriteSheet(2130837943,5,1);
			sheet59 = new SpriteSheet(2130837563,1,2);
			sheet180 = new SpriteSheet(2130837684,1,2);
			sheet71 = new SpriteSheet(2130837575,1,2);
			sheet182 = new SpriteSheet(2130837686,1,2);
			sheet185 = new SpriteSheet(2130837689,1,2);
			sheet444 = new SpriteSheet(2130837948,4,1);
			sheet103 = new SpriteSheet(2130837607,1,2);
			sheet405 = new SpriteSheet(2130837909,1, 36);

			sheet66 = new SpriteSheet(2130837570,4,1);
			sheet443 = new SpriteSheet(2130837947,4,1);
			sheet430 = new SpriteSheet(2130837934,4,1);
			sheet67 = new SpriteSheet(2130837571,1,4);
			sheet75 = new SpriteSheet(2130837579,4,1);

			sheet83 = new SpriteSheet(2130837587,5,1);
			sheet199 = new SpriteSheet(2130837703,1,5);

			sheet143 = new SpriteSheet(2130837647,2,1);
			sheet174 = new SpriteSheet(2130837678,2,1);

			sheet122 = new SpriteSheet(2130837626,8,2);
			sheet120 = new SpriteSheet(2130837624,8,1);
			sheet154 = new SpriteSheet(2130837658,2,1);
			sheet156 = new SpriteSheet(2130837660,2,1);
			sheet55 = new SpriteSheet(2130837559,1,4);
			sheet57 = new SpriteSheet(2130837561,4,1);

			typeOffsets = new int[] {
				0,6,17,21,25,28
			};

			rankSheet = new SpriteSheet(2130837640,13,2);
			suitSheet = new SpriteSheet(2130837638,4,1);

			itemIconIds = new int[] {
				2130837514,2130837515,2130837516,2130837517,2130837518,2130837519,2130837520,2130837521,
				2130837522,2130837523,2130837524,2130837525,2130837526,2130837527,2130837528,2130837529,
				2130837530,2130837531,2130837532,2130837533,2130837534,2130837535,2130837536,2130837537,
				2130837538,2130837539,2130837540,2130837541,2130837542,2130837543,2130837544,2130837545,
				2130837546,2130837547,2130837548,2130837549,2130837550,2130837551,2130837552,2130837553,
				2130837554,2130837555,2130837556
			};

			tileCache = new Bitmap[80];
			tileIconIds = new int[] {
				2130837709,2130837710,2130837711,2130837712,2130837713,2130837714,2130837715,2130837716,
				2130837717,2130837718,2130837719,2130837720,2130837721,2130837722,2130837723,2130837724,
				2130837725,2130837726,2130837727,2130837728,2130837729,2130837730,2130837731,2130837732,
				2130837733,2130837734,2130837735,2130837736,2130837737,2130837738,2130837739,2130837740,
				2130837741,2130837742,2130837743,2130837744,2130837745,2130837746,2130837747,2130837748,
				2130837749,2130837750,2130837751,2130837752,2130837753,2130837754,2130837755,2130837756,
				2130837757,2130837758,2130837759,2130837760,2130837761,2130837762,2130837763,2130837764,
				2130837765,2130837766,2130837767,2130837768,2130837769,2130837770,2130837771,2130837772,
				2130837773,2130837774,2130837775,2130837776,2130837777,2130837778,2130837779,2130837780,
				2130837781,2130837782,2130837783,2130837784,2130837785,2130837786,2130837787,2130837788
			};

			// Index 36 has no fixed icon; drawActionIcon picks it from the caster's state.
			skillIconIds = new int[] {
				2130837796,2130837797,2130837798,2130837799,2130837800,2130837801,2130837802,2130837803,
				2130837804,2130837805,2130837806,2130837807,2130837808,2130837809,2130837810,2130837811,
				2130837812,2130837813,2130837814,2130837815,2130837816,2130837817,2130837818,2130837819,
				2130837820,2130837821,2130837822,2130837823,2130837824,2130837825,2130837826,2130837827,
				2130837828,2130837829,2130837830,2130837831,0,2130837834,2130837835,2130837836,
				2130837837,2130837838,2130837839,2130837840,2130837841,2130837842,2130837843,2130837844
			};
			skillIconCache = new Bitmap[48];

			accessoryIconIds = new int[] {
				2130837615,2130837616,2130837617,2130837618,
				2130837619,2130837620,2130837621,2130837622
			};

			armorIconIds = new int[] {
				2130837662,2130837664,2130837666,2130837668,
				2130837670,2130837672,2130837663,2130837665,
				2130837667,2130837669,2130837671,2130837673,
				2130837674,2130837675,2130837676,2130837677
			};

			sheet387 = new SpriteSheet(2130837891,1,2);
			sheet425 = new SpriteSheet(2130837929,1,2);
			sheet428 = new SpriteSheet(2130837932,1,2);
			sheet125 = new SpriteSheet(2130837629,1,2);
			sheet101 = new SpriteSheet(2130837605,2,1);
			sheet106 = new SpriteSheet(2130837610,2,1);
			sheet438 = new SpriteSheet(2130837942,2,1);
			sheet433 = new SpriteSheet(2130837937,2,1);
			sheet189 = new SpriteSheet(2130837693,1,2);
			sheet447 = new SpriteSheet(2130837951,2,1);
			sheet417 = new SpriteSheet(2130837921,2,1);
			sheet204 = new SpriteSheet(2130837708,1,2);
			sheet385 = new SpriteSheet(2130837889,1,2);
			sheet389 = new SpriteSheet(2130837893,1,2);
			sheet184 = new SpriteSheet(2130837688,1,2);
			sheet179 = new SpriteSheet(2130837683,1,2);
			sheet176 = new SpriteSheet(2130837680,1,2);
			sheet121 = new SpriteSheet(2130837625,1,2);
			sheet390 = new SpriteSheet(2130837894,1,2);
			sheet289 = new SpriteSheet(2130837793,2,1);
			sheet288 = new SpriteSheet(2130837792,2,1);
			sheet63 = new SpriteSheet(2130837567,2,1);
			sheet416 = new SpriteSheet(2130837920,1,2);
			sheet53 = new SpriteSheet(2130837557,1,2);
			sheet392 = new SpriteSheet(2130837896,4,1);
		}
		catch(Exception ce) {ce.printStackTrace();}
	}

	// The names the screens use for the sheets above, each on the sheet that plays that role.
	// confirm / cancel buttons (frame 0 up, 1 pressed)
	public static SpriteSheet spriteS, confirmButtonSprite, confirmSprite, playSprite;
	public static SpriteSheet spriteT, cancelButtonSprite, cancelSprite, buttonSprite;
	// BattleActionPanel: play, discard (cancel), end turn
	public static SpriteSheet playIcon, cancelIcon, endTurnIcon;
	// on/off switch and its greyed copy (OptionsScreen, MainMenu, BattleRewardScene)
	public static SpriteSheet toggleSprite, spriteF;
	// 奇策 button (BattleScreen); PulsePanel keeps its width free in the middle of the bar
	public static SpriteSheet spriteHh, spriteH;
	// limit card icon: centre of the battle screen (frame = active limit card) and the
	// activation mark over a seat (ComboSprite)
	public static SpriteSheet spriteJj, comboSheet;
	// help section header
	public static SpriteSheet spriteO;
	// search list row / search status (BluetoothRoomScreen, MessageLabel, MessageLabel2)
	public static SpriteSheet spriteJ, messageSprite, statusSprite;
	// loading spinner
	public static SpriteSheet spriteL;
	// RoomScreen: ready, Bluetooth visible; NetworkMenuScene/RoomScreen: Wi-Fi settings
	public static SpriteSheet spriteA, spriteB, spriteX2;
	// kingdom tabs 0-3 (蜀魏吴群)
	public static SpriteSheet spriteAi, spriteAj, spriteAk, spriteAl;
	// ShopScreen2 tabs: ordinary 奇策, golden 奇策, limit cards, generals
	public static SpriteSheet spriteAm, spriteAn, spriteAo, spriteAp;
	// GeneralPanel pack tabs: tier 1 天罡, tier 2 special, tier 3 地煞
	public static SpriteSheet spriteAq, spriteAr, spriteAs;
	// identity menu rows (SelectionPanel; frame 4 = no mark): its width places the menu
	public static SpriteSheet optionSheet, actionMenuFrame, spriteAa;
	// 先攻/后攻 slide-in (SlideAnimation)
	public static SpriteSheet spriteAw;
	// suits: card suit (RuleListPanel text), own equipment bar (PulsePanel), opponent rows
	// (CardView), 反间 choice (WarriorSelectPanel)
	public static SpriteSheet spriteBb, spriteC, suitSprites, seatIcons;
	// kingdom mark
	public static SpriteSheet spriteZ, kingdomSprite, kingdomSprites;
	// identity: own role (PlayerCard, TeamPlacementPanel) and an opponent's role or guess mark
	// (CardView, TeamPlacementPanel, lobby seat badge, notice list icons)
	public static SpriteSheet spriteW, roleIcons;
	public static SpriteSheet portraitSprites, seatMarkIcons, spriteE, statIconSheet;
	// dead mark, frame = role
	public static SpriteSheet tagSprites, spriteD;
	// HandPanel title, 36 prompts
	public static SpriteSheet titleSprite;
	// HeroInfoPanel: rank title, rebirth count
	public static SpriteSheet levelIcons, rebirthIcons;
	// skill icon frame (0 on, 1 off)
	public static SpriteSheet skillFrame, skillIconSheet;
	// ItemShopPanel: use a limit card / redraw the hand for a coin
	public static SpriteSheet freeButtonSheet, coinButtonSheet;
	// judgement success/failure; 拼点 result
	public static SpriteSheet checkIcons, resultSheet;
	// RechargeDialog amounts and their markers
	public static SpriteSheet spriteMm, spriteNn;
	// GameMenuScene's second answer pair (effect 1 / effect 2)
	public static SpriteSheet spriteU, spriteV;
	// lobby: 联合 label under each footer row (TileBoard)
	public static SpriteSheet spriteGg;
	// limit card marks on a general tile, frames i and 8 + i (PulseFrame)
	public static SpriteSheet instance;
	// 争霸 stage list row (LabelSprite)
	public static SpriteSheet labelSheet;
	// 争霸 hub tabs: stages, roster, supplies (MainMenu); shop tabs: basic, tricks, equipment,
	// 争霸 cards (ShopScreen)
	public static SpriteSheet menuCoinTabSprite, menuGemTabSprite, menuCardTabSprite;
	public static SpriteSheet coinTabSprite, gemTabSprite, pillTabSprite, cardTabSprite;

	static {
		// Chained assignment makes all four names refer to one SpriteSheet object, so any state
		// kept inside that sheet is shared by every name.
		spriteS = confirmButtonSprite = confirmSprite = playSprite = sheet182;
		spriteT = cancelButtonSprite = cancelSprite = buttonSprite = sheet185;
		playIcon = sheet59;
		cancelIcon = sheet180;
		endTurnIcon = sheet71;
		toggleSprite = sheet127;
		spriteF = sheet127Adjusted;
		spriteHh = spriteH = sheet174;
		spriteJj = comboSheet = sheet120;
		spriteO = sheet4;
		spriteJ = messageSprite = sheet286;
		statusSprite = sheet287;
		spriteL = sheet100;
		spriteA = sheet442;
		spriteB = sheet138;
		spriteX2 = sheet387;
		spriteAi = sheet204;
		spriteAj = sheet385;
		spriteAk = sheet389;
		spriteAl = sheet184;
		spriteAm = sheet179;
		spriteAn = sheet176;
		spriteAo = sheet121;
		spriteAp = sheet390;
		spriteAq = sheet289;
		spriteAr = sheet288;
		spriteAs = sheet63;
		optionSheet = actionMenuFrame = spriteAa = sheet199;
		spriteAw = sheet392;
		spriteBb = suitSheet;
		spriteC = sheet443;
		suitSprites = sheet66;
		seatIcons = sheet75;
		spriteZ = kingdomSprite = kingdomSprites = sheet83;
		spriteW = roleIcons = sheet444;
		portraitSprites = seatMarkIcons = spriteE = statIconSheet = sheet67;
		tagSprites = spriteD = sheet430;
		titleSprite = sheet405;
		levelIcons = sheet380;
		rebirthIcons = sheet439;
		skillFrame = skillIconSheet = sheet103;
		freeButtonSheet = sheet416;
		coinButtonSheet = sheet53;
		checkIcons = sheet154;
		resultSheet = sheet156;
		spriteMm = sheet55;
		spriteNn = sheet57;
		spriteU = sheet395;
		spriteV = sheet396;
		spriteGg = sheet143;
		instance = sheet122;
		labelSheet = sheet189;
		menuCoinTabSprite = sheet425;
		menuGemTabSprite = sheet428;
		menuCardTabSprite = sheet125;
		coinTabSprite = sheet101;
		gemTabSprite = sheet106;
		pillTabSprite = sheet438;
		cardTabSprite = sheet433;
	}

	/**
	 * Display labels stored as Unicode escapes. The parenthesised number is part of each string,
	 * so callers print it as is.
	 */
	public static final String[] comboNames ={
		"\u8fde\u5f29(1)", "\u9752\u91ed\u5251(2)", "\u96cc\u96c4\u5251(2)", "\u8d2f\u77f3\u65a7(3)",
		"\u9752\u9f99\u5200(3)", "\u86c7\u77db(3)", "\u65b9\u5929\u621f(4)", "\u9e92\u9e9f\u5f13(5)",
		"\u5bd2\u51b0\u5251(2)", "\u53e4\u952d\u5200(2)", "\u6731\u96c0\u6247(4)"
	};

	public static final String[] formationNames ={
		"\u516b\u5366\u9635","\u4ec1\u738b\u76fe","\u85e4\u7532","\u767d\u94f6\u72ee\u5b50"
	};

	/**
	 * Four labels ending in (+1), paired with three ending in (-1) in debuffNames.
	 */
	public static final String[] buffNames ={	"\u7684\u5362(+1)","\u722a\u9ec4(+1)","\u7edd\u5f71(+1)","\u9a85\u9a9d(+1)"};
	public static final String[] debuffNames ={"\u7d2b\u9a8d(-1)","\u8d64\u5154(-1)","\u5927\u5b9b(-1)"};

	/**
	 * Index 0 holds 0xff in all three colour arrays, so that channel is carried through unchanged.
	 */
	public static final int[] colorBase = {0xff, 0xbf, 0xbf, 0xbf};
	public static final int[] colorTarget = {0xff, 0xf8, 0xc6, 0};
	/**
	 * Each step is the gap to the target over 8, in fixed point: shift left 8, divide by 8, shift
	 * right 8. Green gives 57 << 8 = 14592, divided by 8 is 1824, shifted right is 7. Red gives 7
	 * * 256 / 8 = 224, shifted right is 0. Blue gives -191 << 8 = -48896, divided by 8 is -6112,
	 * and the arithmetic right shift floors that to -24. So the array is {0xff, 7, 0, -24}.
	 */
	public static final int[] colorStep = {0xff, ((colorTarget[1] - colorBase[1]) << 8) / 8 >> 8,
		((colorTarget[2] - colorBase[2]) << 8) / 8 >> 8,
		((colorTarget[3] - colorBase[3]) << 8) / 8 >> 8};

	/**
	 * No bounds check, so i must be 0 to 79. Each call goes back to BitmapCache, unlike
	 * getScaledTile.
	 */
	public static final Bitmap getTileBitmap(int i){
		return BitmapCache.getBitmap(tileIconIds[i]);
	}

	/**
	 * Calls drawItemSlot with the flag false, so the rank and suit overlay is drawn.
	 */
	public static final void drawItem(int index,int x,int y, Canvas canvas, Paint paint) {
		drawItemSlot(index,x,y,canvas,paint,false);
	}

	/**
	 * The underlay bitmap is always drawn first, 74 px below y, so it appears even for an empty
	 * slot. When flip is true, a single overlay at (x+3, y+5) replaces the rank and suit marks.
	 */
	public static final void drawItemSlot(int index,int x,int y, Canvas canvas, Paint paint, boolean flip) {
		Bitmap bmp = BitmapCache.getBitmap(2130837918);
		if(bmp != null)
			canvas.drawBitmap(bmp,x,y+74,paint);
		// Any negative index, or one past the card table, draws the fallback bitmap and returns
		// early. A caller can therefore pass -1 for an empty slot without touching
		// GameState.cards.
		if(index < 0 || index >= GameState.cards.length) {
			bmp = BitmapCache.getBitmap(2130837637);
			if(bmp != null)
				canvas.drawBitmap(bmp,x,y,paint);
			return;
		}

		// item.tier decides which subclass the card is cast to below. A card whose class does not
		// match its tier throws ClassCastException.
		Card item = GameState.cards[index];
		// Map the card's category and subtype to its icon in itemIconIds
		int animalId = -1;
		switch(item.tier) {
		case 0:
			BaseCard bc = (BaseCard)item;
			switch(bc.type) {
			case 0:
				AttackCard ac = (AttackCard)bc;
				// Attack subtypes sit directly at offsets 0 onward, and base types 1 to 3 take
				// slots 3 to 5. This only works if attackType stays within 0 to 2.
				animalId = typeOffsets[0] + ac.attackType;
				break;
			case 1:
				animalId = typeOffsets[0] + 3;
				break;
			case 2:
				animalId = typeOffsets[0] + 4;
				break;
			case 3:
				animalId = typeOffsets[0] + 5;
				break;
			}
			break;
		case 1:
			Weapon wp = (Weapon)item;
			// For example, a weapon with typeId 2 maps to 6 + 2 = 8.
			animalId = typeOffsets[1] + wp.typeId;
			break;
		case 2:
			ShieldCard sc = (ShieldCard)item;
			animalId = typeOffsets[2] + sc.shieldType;
			break;
		case 3:
			DefenceHorse dh = (DefenceHorse)item;
			animalId = typeOffsets[3] + dh.type;
			break;
		case 4:
			AttackHorse ah = (AttackHorse)item;
			animalId = typeOffsets[4] + ah.type;
			break;
		case 5:
			SmartExpressCard sec = (SmartExpressCard)item;
			// The last tier starts at 28, so type must be below 15 to stay inside the 43-entry
			// table.
			animalId = typeOffsets[5] + sec.type;
			break;
		}

		bmp = BitmapCache.getBitmap(itemIconIds[animalId]);
		if(bmp != null)
			canvas.drawBitmap(bmp,x,y,paint);

		if(flip) {
			bmp = BitmapCache.getBitmap(2130837651);
			if(bmp != null)
				canvas.drawBitmap(bmp,x+3,y+5,paint);
		}
		else {
			// Suits 1 and 3 use the first row of rank frames, the others the second
			if(item.suit == 1 || item.suit == 3)
				rankSheet.drawFrame(item.rank,x+2,y+2,canvas,paint);
			else rankSheet.drawFrame(item.rank+13,x+2,y+2,canvas,paint);

			// The suit mark sits 16 px below the rank mark and one pixel further left.
			suitSheet.drawFrame(item.suit,x+1,y+16,canvas,paint);
		}
	}

	/**
	 * The icon is drawn 14 px above y. Every index other than 36 is read straight from
	 * skillIconIds, so index must be 0 to 47.
	 */
	public static final void drawActionIcon(int index, BattleUnit caster, int x, int y, Canvas canvas, Paint paint) {
		int rid;
		// A null caster, or one whose state is not active, gets the second of the two ids.
		if(index == 36)
			rid = (caster != null && caster.state.isActive) ? 2130837833 : 2130837832;
		else rid = skillIconIds[index];
		Bitmap bmp = BitmapCache.getBitmap(rid);
		if(bmp != null)
			canvas.drawBitmap(bmp,x,y-14,paint);
	}

	/**
	 * Arguments go straight into Canvas.drawRect (left, top, right, bottom), so width and height
	 * act as the right and bottom edges. Negative remain or total draws nothing.
	 */
	public static final void drawProgressBar(Canvas surface,Paint paint, long remain, long total, int x, int y, int width, int height) {
		if(remain < 0 || total < 0)
			return;
		// When total is 0, any non-negative remain takes this branch, so the division below never
		// sees a zero total.
		if(remain >= total) {
			paint.setColor(0xffff0000);
			surface.drawRect(x,y,width,height,paint);
		}
		else {
			// The fraction is measured in 1/256 units. With remain 30, total 120, x 10 and width
			// 210: 7680 / 120 = 64, then 64 * 200 = 12800, shifted right 8 gives 50, so the bar
			// ends at 60.
			int bar = x + (int) ((((remain << 8) / total) * (width - x)) >> 8);
			// The paint colour is left set to opaque red for the caller afterwards.
			paint.setColor(0xffff0000);
			surface.drawRect(x,y,bar,height,paint);
		}
	}

	public static final void drawAccessory(JixianCard accessory, int x, int y, Canvas s, Paint p) {
		// cardId must be 0 to 7; there is no bounds check.
		int ID = accessory.cardId;
		Bitmap bmp = BitmapCache.getBitmap(accessoryIconIds[ID]);
		if(bmp != null)
			s.drawBitmap(bmp, x, y, p);
	}

	public static final void drawArmor(TacticCard badge, int x, int y, Canvas surface, Paint paint) {
		// cardId must be 0 to 15; there is no bounds check.
		int ID = badge.cardId;
		Bitmap bmp = BitmapCache.getBitmap(armorIconIds[ID]);
		if(bmp != null)
			surface.drawBitmap(bmp, x, y, paint);
	}

	public static final Bitmap getScaledTile(int i) {
		// The first request for index i builds the bitmap with adjustBrightness(0.8f, true). Later
		// calls return the same cached object without looking it up again.
		if(tileCache[i] == null) {
			Bitmap btile = getTileBitmap(i);
			tileCache[i] = GameUtils.adjustBrightness(btile,0.8f,true);
		}
		return tileCache[i];
	}

	public static final void drawItemPlain(int index,int x, int y, Canvas canvas, Paint paint) {
		// Passes a null caster, so index 36 always shows the inactive icon.
		drawActionIcon(index,null,x,y,canvas,paint);
	}

	public static final void drawCachedSkillIcon(int skillType, int x, int y, Canvas canvas, Paint paint) {
		Bitmap bmp = skillIconCache[skillType];
		if(bmp == null) {
			// Index 36 has no table entry, so the inactive id is used, because no caster is
			// available here. The shadowed bitmap is stored per index and built only once.
			bmp = GameUtils.makeShadow(BitmapCache.getBitmap(skillType == 36 ? 2130837832 : skillIconIds[skillType]));
			skillIconCache[skillType] = bmp;
		}

		if(bmp != null) {
			canvas.drawBitmap(bmp, x, y-14, paint);
			// reset clears every setting on the caller's Paint, so callers must configure it again
			// after each call. It is skipped when no bitmap was drawn.
			paint.reset();
		}
	}
}
