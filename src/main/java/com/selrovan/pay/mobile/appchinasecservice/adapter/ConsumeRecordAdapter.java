/*
 * Shows transaction records as rows with four text views. These hold the date and time together,
 * the account description with its formatted price, the ware and charge point names, and the
 * provider name. A ConsumeRecordHolder stored as the tag lets a recycled row skip the view
 * lookups.
 */
package com.selrovan.pay.mobile.appchinasecservice.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selrovan.pay.mobile.appchinasecservice.utils.AmountUtils;
import com.selrovan.pay.mobile.appchinasecservice.utils.DateTimeUtils;
import com.selrovan.pay.mobile.appchinasecservice.utils.ResourceHelper;
import com.selrovan.pay.mobile.model.TransRecord;

public final class ConsumeRecordAdapter extends BaseListAdapter {
	
	public ConsumeRecordAdapter(Context context) {
    	super(context);
    }
		
	@Override
	public final int getCount() {
		return items == null || items.size() == 0 ? 0 : items.size();
	}
	
	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		// Each item must be a TransRecord, or the cast fails here before any view is prepared.
		TransRecord record = (TransRecord) items.get(position);
		ConsumeRecordHolder holder;
		
		if (convertView == null) {
			holder = new ConsumeRecordHolder(this);
			convertView = inflater.inflate(ResourceHelper.getResId(this.context, "layout", "selrovan_pay_listview_consume_item"), null);
			holder.date = (TextView)convertView.findViewById(ResourceHelper.getResId(this.context, "id", "charge_date"));
			holder.content = (TextView)convertView.findViewById(ResourceHelper.getResId(this.context, "id", "charge_content"));
			holder.ware = (TextView)convertView.findViewById(ResourceHelper.getResId(this.context, "id", "charge_ware"));
			holder.provider = (TextView)convertView.findViewById(ResourceHelper.getResId(this.context, "id", "charge_cp"));
			convertView.setTag(holder);
		} else {
			holder = (ConsumeRecordHolder)convertView.getTag();
		}
		
		String dateTime = record.transTime;
		// Only a 14-character transTime is split into date and time, joined by a space. Any other
		// value clears the date view.
		if (!TextUtils.isEmpty(dateTime) && dateTime.length() == 14) {
			holder.date.setText(new StringBuilder(String.valueOf(
					DateTimeUtils.getDate(dateTime))).append(" ").append(
					DateTimeUtils.getTime(dateTime)).toString());
		} else {
			holder.date.setText("");
		}
		
		// String.valueOf turns a null accountDesc into the text "null". The price is formatted by
		// AmountUtils, with "元" as its second argument, and joined after a comma and a space.
		holder.content.setText(new StringBuilder(String.valueOf(record.accountDesc)).append(", ")
				.append(AmountUtils.format(record.price, "元")).toString());
		// A null waresName becomes "null" through String.valueOf, and StringBuilder.append
		// likewise writes "null" for a null chrPointName.
		holder.ware.setText(new StringBuilder(String.valueOf(record.waresName))
			.append(" ").append(record.chrPointName).toString());
		holder.provider.setText(record.cpName);
		
		return convertView;
	}
}
