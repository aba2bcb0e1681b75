/*
 * Backs a grid of payment types inside PayActivity, each cell showing a PayTypeItem's label and an
 * icon chosen from its numeric type. Unlike the BaseListAdapter subclasses, it receives its list
 * in the constructor, returns real items and uses positions as IDs. It inflates cells through the
 * activity and reuses them through PayTypeHolder tags.
 */
package com.selrovan.pay.mobile.appchinasecservice.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrovan.pay.mobile.appchinasecservice.activity.PayActivity;
import com.selrovan.pay.mobile.appchinasecservice.activity.model.PayTypeItem;
import com.selrovan.pay.mobile.appchinasecservice.utils.ResourceHelper;

import java.util.List;

public final class PayTypeGridAdapter extends BaseAdapter {
    private PayActivity activity;
    private List items;

    public PayTypeGridAdapter(PayActivity payActivity, List items) {
        this.activity = payActivity;
        this.items = items;
    }

    @Override
    public final int getCount() {
        // The list must be non-null, because size is called on it directly.
        return this.items.size();
    }

    @Override
    public final Object getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public final long getItemId(int position) {
        // A cell's position also serves as its ID.
        return (long) position;
    }

    @Override
    public final View getView(int position, View view, ViewGroup parent) {
        PayTypeHolder holder;
        View convertView = view;
        if (view == null) {
            convertView = LayoutInflater.from(this.activity).inflate(
                    ResourceHelper.getResId(activity, "layout", "selrovan_pay_grid_item"), null);
            holder = new PayTypeHolder(this);
            holder.icon = (ImageView) convertView.findViewById(
                    ResourceHelper.getResId(activity, "id", "pay_btn_img"));
            holder.text = (TextView) convertView.findViewById(
                    ResourceHelper.getResId(activity, "id", "pay_btn_text"));
            holder.itemView = convertView.findViewById(
                    ResourceHelper.getResId(activity, "id", "pay_btn"));
            convertView.setTag(holder);
        } else {
            holder = (PayTypeHolder) view.getTag();
        }
        // Each item must be a PayTypeItem with a non-null type, because that type is parsed below.
        PayTypeItem item = (PayTypeItem) this.items.get(position);
        holder.text.setText(item.label);
        ImageView imageView = holder.icon;
        PayActivity payActivity = this.activity;
        StringBuilder stringBuilder = new StringBuilder("selrovan_pay_type_");
        // type must be a decimal integer or this throws NumberFormatException. It becomes the
        // drawable name suffix, so "1" gives selrovan_pay_type_1 and "4" gives
        // selrovan_pay_type_3.
        int parseInt = Integer.parseInt(item.type);
        // Types 3, 4 and 5 share the same icon
        if (parseInt == 3 || parseInt == 4 || parseInt == 5) {
            parseInt = 3;
        }
        // The drawable is resolved by name at run time, so each type value in use, after 4 and 5
        // are folded into 3, needs a matching selrovan_pay_type_ drawable.
        imageView.setImageResource(
                ResourceHelper.getResId(payActivity, "drawable", stringBuilder.append(parseInt).toString()));
        return convertView;
    }
}
