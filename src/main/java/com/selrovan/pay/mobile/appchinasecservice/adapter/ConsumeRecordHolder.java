/*
 * Holds the date, content, ware and provider views of one consumption row, stored as the row's tag
 * for reuse.
 */
package com.selrovan.pay.mobile.appchinasecservice.adapter;

import android.widget.TextView;

public final class ConsumeRecordHolder {
	private ConsumeRecordAdapter adapter;
	public TextView date;
	public TextView content;
	public TextView ware;
	public TextView provider;
	
	public ConsumeRecordHolder(ConsumeRecordAdapter adapter) {
		this.adapter = adapter;
	}
}
