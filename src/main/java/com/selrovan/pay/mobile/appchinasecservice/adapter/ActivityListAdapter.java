/*
 * Shows MessageInfo items as list rows, putting each item's title and detail into two text views.
 * Items come from the list held by BaseListAdapter, and ActivityItemHolder tags carry the
 * looked-up views between reuses of a row.
 */
package com.selrovan.pay.mobile.appchinasecservice.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selrovan.pay.mobile.appchinasecservice.utils.ResourceHelper;
import com.selrovan.pay.mobile.model.MessageInfo;

public final class ActivityListAdapter extends BaseListAdapter {
	
	public ActivityListAdapter(Context context) {
    	super(context);
    }
		
	@Override
	public final int getCount() {
		return items == null || items.size() == 0 ? 0 : items.size();
	}
	
	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		MessageInfo info = (MessageInfo)items.get(position);
		ActivityItemHolder holder;
		
		// A new row is inflated from the layout found by name, and its views are cached in a
		// holder set as the tag. A recycled row gets that holder back from its tag, so every view
		// this adapter returns must carry one.
		if (convertView == null) {
			holder = new ActivityItemHolder(this);
			convertView = inflater.inflate(ResourceHelper.getResId(this.context, "layout", "selrovan_pay_listview_activity_item"), null);
			holder.title = (TextView)convertView.findViewById(ResourceHelper.getResId(this.context, "id", "title"));
			holder.info = (TextView)convertView.findViewById(ResourceHelper.getResId(this.context, "id", "info"));
			convertView.setTag(holder);
		} else {
			holder = (ActivityItemHolder)convertView.getTag();
		}
		
		holder.title.setText(info.title);
		holder.info.setText(info.detail);
		
		return convertView;
	}
}
