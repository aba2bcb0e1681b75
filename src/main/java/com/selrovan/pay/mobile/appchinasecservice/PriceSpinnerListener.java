/*
 * Turns a spinner selection into a total-price label. It records the chosen index on the owning
 * activity, scales the matching integer price and writes the formatted text into tv_price.
 */
package com.selrovan.pay.mobile.appchinasecservice;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.selrovan.pay.mobile.appchinasecservice.utils.ResourceHelper;

final class PriceSpinnerListener implements AdapterView.OnItemSelectedListener {

    private ChargeActivity chargeActivity;
    private final String ap;
    private final float scalec;
    private final String unit;
    private final TextView tv_price;

    PriceSpinnerListener(ChargeActivity activity, String ap, float scalec, String unit, TextView tv_price) {
        this.chargeActivity = activity;
        this.ap = ap;
        this.scalec = scalec;
        this.unit = unit;
        this.tv_price = tv_price;
    }

    @Override
    public final void onItemSelected(AdapterView parent, View view, int id, long rowId) {
        this.chargeActivity.owner.selectedIndex = id;
        String price = String.format("%1." + this.ap + "f", Integer.parseInt((String) this.chargeActivity.owner.priceList
                .get(this.chargeActivity.owner.selectedIndex)) / this.scalec);
        if (price.endsWith("0")) {
        	// 去掉末尾的两个字符，如 12.0 变成 12。
            price = price.substring(0, price.length() - 2);
        }
        String s = ((ChargeActivityBase)this.chargeActivity.owner).context.getString(ResourceHelper.getIdentifier(((ChargeActivityBase)this.chargeActivity.owner).context, "string", "selrovan_pay_chargetotal"),
                price + this.unit);
        tv_price.setText(s);
    }

    @Override
    public final void onNothingSelected(AdapterView parent) {
        this.chargeActivity.owner.selectedIndex = 0;
    }

}
