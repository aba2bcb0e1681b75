/*
 * Holds the icon and name views of one charge card row, stored as the row's tag so the row can be
 * reused.
 */
package com.selrovan.pay.mobile.appchinasecservice.adapter;

import android.widget.ImageView;
import android.widget.TextView;

public final class ChargeCardHolder {
    private ChargeCardAdapter adapter;
    public ImageView icon;
    public TextView name;

    public ChargeCardHolder(ChargeCardAdapter adapter) {
        this.adapter = adapter;
    }
}
