/*
 * Builds and signs an Alipay order for one of four fixed price tiers and hands it to the
 * secure-pay component, whose result comes back through PayResultHandler. The constructor fills a
 * four-entry product list, one Product per tier, all sharing a subject and body built from the app
 * title and a string resource. startPayment maps the price to a list index, assembles the quoted
 * key=value order string, appends an RSA signature and calls the payer with that index. The
 * handler later reads a tier index from the message's arg1, rebuilds the price and grants coins
 * through PayOrder.purchase.
 */
package com.rentenix.pay;

import android.content.res.Resources;
import android.os.Handler;

import app.game.GameState;
import com.alipay.pay.MobileSecurePayHelper;
import com.alipay.pay.MobileSecurePayer;
import com.alipay.pay.Rsa;
import com.rentenix.sanguokill.md.R;
import com.rentenix.manager.GameActivity;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

public final class AlipayOrder extends PayOrder
{

	/**
	 * Product entries in tier order, where positions 0 to 3 match prices 100, 300, 500 and 1000 as
	 * mapped in startPayment.
	 */
	private ArrayList products;

	public AlipayOrder(int price)
	{
		// Channel "0" is the value OrderTask reports for purchases made through this order.
		super(price, "0");

		ProductList productList = new ProductList();
		Resources resources = GameActivity.getInstance().getResources();

		String activitity = resources
				.getString(R.string.faceTypeName);
		String packname = GameState.getAppTitle();
		String name = packname + "" + activitity;

		Product product = new Product(productList);
		product.subject = "" + name + "";
		product.body = "" + name + "";
		product.totalFee = "";
		product.index = 0;
		productList.items.add(product);

		product = new Product(productList);
		product.subject = "" + name + "";
		product.body = "" + name + "";
		product.totalFee = "";
		product.index = 1;
		productList.items.add(product);

		product = new Product(productList);
		product.subject = "" + name + "";
		product.body = "" + name + "";
		product.totalFee = "";
		product.index = 2;
		productList.items.add(product);

		product = new Product(productList);
		product.subject = "" + name + "";
		product.body = "" + name + "";
		product.totalFee = "";
		product.index = 3;
		productList.items.add(product);

		// Only the raw list is kept, and the ProductList wrapper is not stored after construction.
		this.products = productList.items;
	}

	/**
	 * Each order gets its own handler, so a payment result reaches this order's purchase.
	 */
	private Handler handler = new PayResultHandler(this);

	@Override
	public final void startPayment()
	{
		// check to see if the MobileSecurePay is already installed.
		// 检测安全支付服务及安全支付控件是否安装
		MobileSecurePayHelper mspHelper = new MobileSecurePayHelper(
				GameActivity.getInstance());
		// detect the MobileSecurePay installed.
		boolean isMobile_spExist = mspHelper.detectMobile_sp();

		// Without the secure-pay component installed, no order string is built and the player gets
		// no message.
		if (!isMobile_spExist)
			return;

		// both required settings must be non-empty
		if ("".length() <= 0 || "".length() <= 0)
		{
			return;
		}

		final String partner = "YOUR_PARTNER_ID";
		final String seller = "YOUR_PARTNER_ID";
		final String rsaPrivate = "";
		int index = -1;
		// Prices map to product positions: 100 to 0, 300 to 1, 500 to 2 and 1000 to 3.
		switch (price)
		{
		case 100:
			index = 0;
			break;
		case 300:
			index = 1;
			break;
		case 500:
			index = 2;
			break;
		case 1000:
			index = 3;
			break;
		}

		String orderTime = new SimpleDateFormat("").format(new Date());
		int randomInt = new Random().nextInt();
		// The order id is the formatted time joined with a random int and cut to 15 characters,
		// and it is stored on the order so OrderTask can report it.
		orderId = (orderTime + randomInt).substring(0, 15);

		// prepare the order info.
		String orderInfo = "";
		// 签约合作者身份ID
		orderInfo += "partner=" + "\"" + partner + "\"";
		// 签约卖家支付宝账号
		orderInfo += "&seller=" + "\"" + seller + "\"";
		// 商户网站唯一订单号
		orderInfo += "&out_trade_no=\"" + orderId + "\"";
		// 商品名称
		orderInfo += "&subject=\""
				+ ((Product) products.get(index)).subject + "\"";
		// 商品详情
		orderInfo += "&body=" + "\"" + ((Product) products.get(index)).body
				+ "\"";
		// 商品金额
		orderInfo += "&total_fee=\""
				+ ((Product) products.get(index)).totalFee.replace("", "")
				+ "\"";
		// 服务器异步通知页面路径
		orderInfo += "&notify_url=\"" + "http://notify.example/index.jsp"
				+ "\"";

		// 完整的符合支付宝参数规范的订单信息
		if (index != -1)
		{
			// The signature covers every field appended so far, so sign and sign_type have to be
			// appended after signing.
			String sign = Rsa.sign(orderInfo, rsaPrivate);
			sign = URLEncoder.encode(sign);

			orderInfo += "&sign=\"" + sign + "\"" + "&sign_type=\"" + "RSA"
					+ "\"";
			// start the pay.
			new MobileSecurePayer().pay(orderInfo, handler, 1,
					GameActivity.getInstance(), index);
		}
	}
}
