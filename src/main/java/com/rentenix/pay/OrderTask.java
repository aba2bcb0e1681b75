/*
 * Runnable that reports a finished order's id, coin count and channel through GameUtils, started
 * on its own thread by PayOrder.purchase.
 */
package com.rentenix.pay;

import com.rentenix.manager.GameActivity;

import app.util.GameUtils;

final class OrderTask implements Runnable
{

	final PayOrder order;

	OrderTask(PayOrder order)
	{
		this.order = order;
	}

	@Override
	public final void run()
	{
		GameUtils.reportGold(GameActivity.getInstance(), order.orderId,
				order.coins, order.channel);
	}
}
