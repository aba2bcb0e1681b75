/*
 * Lists charge cards as rows made of an icon and a name. Each item is a Map whose "name" and "img"
 * entries hold Integer resource IDs. Rows are reused through ChargeCardHolder tags, and the item
 * count comes from BaseListAdapter.
 */
package com.selrovan.pay.mobile.appchinasecservice.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrovan.pay.mobile.appchinasecservice.utils.ResourceHelper;

import java.util.Map;

public final class ChargeCardAdapter extends BaseListAdapter {
    public ChargeCardAdapter(Context context) {
        super(context);
    }

    @Override
    public final View getView(int position, View convertView,
                              ViewGroup parent) {
        View view = convertView;
        ChargeCardHolder holder;

        if (convertView == null) {
            holder = new ChargeCardHolder(this);
            view = inflater.inflate(ResourceHelper.getResId(context, "layout", "selrovan_pay_listview_chargecard"), null);
            holder.icon = (ImageView) view.findViewById(ResourceHelper.getResId(context, "id", "listbmp"));
            holder.name = (TextView) view.findViewById(ResourceHelper.getResId(context, "id", "listname"));
            view.setTag(holder);
        } else {
            holder = (ChargeCardHolder) convertView.getTag();
        }

        // Both entries must be present and must be Integers. A missing key fails when its value is
        // unboxed, and any other type fails the cast.
        Map map = (Map) items.get(position);
        // setText with an int loads a string resource, so "name" holds a resource ID rather than
        // text.
        holder.name.setText(((Integer) map.get("name")).intValue());

        // The "img" ID is applied as the icon's background, not as its image source.
        holder.icon.setBackgroundResource(((Integer) map.get("img")).intValue());

        return view;
    }
}
