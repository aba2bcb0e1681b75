/*
 * Shows charge records as rows listing card type, date, time, amount and a status label. The five
 * text views of a row are cached in a ChargeQueryHolder stored as its tag. Every field is written
 * on every call, so a recycled row keeps nothing from the record it showed before.
 */
package com.selrovan.pay.mobile.appchinasecservice.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selrovan.pay.mobile.appchinasecservice.utils.DateTimeUtils;
import com.selrovan.pay.mobile.appchinasecservice.utils.ResourceHelper;
import com.selrovan.pay.mobile.model.CardChargeRecord;

public final class ChargeQueryAdapter extends BaseListAdapter {
    public ChargeQueryAdapter(Context context) {
        super(context);
    }

    @Override
    public final int getCount() {
        return items == null || items.size() == 0 ? 0 : items.size();
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        ChargeQueryHolder holder;
        View view = convertView;
        // Each item must be a CardChargeRecord. A null element passes the cast but throws at the
        // first field read below.
        CardChargeRecord record = (CardChargeRecord) items.get(position);

        if (convertView == null) {
            holder = new ChargeQueryHolder(this);
            view = inflater.inflate(ResourceHelper.getResId(this.context, "layout", "selrovan_pay_listview_querychare"), null);
            holder.name = (TextView) view.findViewById(ResourceHelper.getResId(this.context, "id", "charge_name"));
            holder.date = (TextView) view.findViewById(ResourceHelper.getResId(this.context, "id", "charge_date"));
            holder.time = (TextView) view.findViewById(ResourceHelper.getResId(this.context, "id", "charge_time"));
            holder.num = (TextView) view.findViewById(ResourceHelper.getResId(this.context, "id", "charge_num"));
            holder.status = (TextView) view.findViewById(ResourceHelper.getResId(this.context, "id", "charge_status"));
            view.setTag(holder);
        } else {
            holder = (ChargeQueryHolder) convertView.getTag();
        }

        // An empty card type clears the name view.
        if (!TextUtils.isEmpty(record.cardType)) {
            holder.name.setText(record.cardType);
        } else {
            holder.name.setText("");
        }

        String dateTime = record.chargeTime;
        // Only a 14-character chargeTime fills the date and time views. Otherwise both are
        // cleared.
        if (!TextUtils.isEmpty(dateTime) && dateTime.length() == 14) {
            holder.date.setText(DateTimeUtils.getDate(dateTime));
            holder.time.setText(DateTimeUtils.getTime(dateTime));
        } else {
            holder.date.setText("");
            holder.time.setText("");
        }

        // payAmount is divided by 100.0 and passed into the selrovan_pay_yuan format string. For
        // example, 1050 gives "10.5" and 1000 gives "10.0".
        holder.num.setText(context.getString(ResourceHelper.getResId(context, "string", "selrovan_pay_yuan"), String.valueOf(record.payAmount / 100.0)));

        TextView textView = holder.status;

        // "S", "F" and "W" each get their own label, and any other value, null included, falls
        // through to the last label. For example, "W" gives 未到账 and "X" gives 没返回.
        String failed = "F";
        String notArrived = "W";
        String status = record.status;
        // Each comparison calls equals on a literal, so a null status is compared safely instead
        // of throwing.
        String message = "S".equals(status) ? "成功" : failed.equals(status) ? "失败" : notArrived.equals(status) ? "未到账" : "没返回";

        textView.setText(message);
        return view;
    }
}
