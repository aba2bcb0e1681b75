/*
 * Holder for one Alipay tier's subject, body, fee and list position.
 */
package com.rentenix.pay;

public final class Product
{
	public String subject;
	public String body;
	public String totalFee;

	public int index;
	final ProductList owner;

	public Product(ProductList owner)
	{
		this.owner = owner;
	}
}
