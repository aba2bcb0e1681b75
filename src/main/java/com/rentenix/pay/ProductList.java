/*
 * Wraps the raw list that AlipayOrder fills with Product entries.
 */
package com.rentenix.pay;

import java.util.ArrayList;

public final class ProductList
{

	ArrayList items;

	public ProductList()
	{
		items = new ArrayList();
	}
}
