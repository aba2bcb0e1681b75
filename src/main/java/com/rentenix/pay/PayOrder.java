/*
 * Base for payment channels: a subclass starts a payment and, once it succeeds, calls purchase.
 * purchase turns the price into coins, saves them and reports the order in the background.
 */
package com.rentenix.pay;

import app.game.GameState;
import app.net.card.CardInfo;
import com.rentenix.database.GameDbHelper;
import com.rentenix.manager.GameView;

public abstract class PayOrder
{
	/**
	 * Set by the subclass when its payment starts, and read by OrderTask.
	 */
	String orderId;
	int coins;
	int price;
	String channel;

	public static void showToast()
	{
		GameView.getInstance().showMessage("");
	}

	public PayOrder(int price, String channel)
	{
		this.price = price;
		this.channel = channel;
	}

	public abstract void startPayment();

	public final void purchase(int price)
	{
		String msg = " price: " + price + " " + this.price;
		// A non-positive argument keeps the price given at construction, and YeepayOrder passes -1
		// for exactly this.
		if (price > 0)
		{
			this.price = price;
		}
		// map the price to the number of coins granted
		switch (this.price)
		{
		// e.g. a price of 300 grants 500 coins.
		case 100:
			coins = 100;
			break;
		case 300:
			coins = 500;
			break;
		case 500:
			coins = 1000;
			break;
		case 1000:
			coins = 3000;
			break;
		default:
			coins = 0;
		}
		if (coins > 0)
		{
			CardInfo ci = GameState.session.node;
			// Coins sit in energy only for the save and are reset to 0 afterwards.
			ci.energy = coins;
			GameDbHelper.getInstance().saveGameStatus(ci);
			ci.energy = 0;
			GameView.getInstance().showMessage("购买成功,获得" + coins + "");
			new Thread(new OrderTask(this)).start();
		} else
		{
			GameView.getInstance().showMessage("");
		}
	}

}
