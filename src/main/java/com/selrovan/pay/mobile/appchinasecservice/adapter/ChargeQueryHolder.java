/*
 * Holds the name, date, time, amount and status views of one charge query row, stored as the row's
 * tag for reuse.
 */
package com.selrovan.pay.mobile.appchinasecservice.adapter;

import android.widget.TextView;

public final class ChargeQueryHolder {
    private ChargeQueryAdapter adapter;
    public TextView date;
    public TextView name;
    public TextView num;
    public TextView status;
    public TextView time;

    public ChargeQueryHolder(ChargeQueryAdapter adapter) {
        this.adapter = adapter;
    }
}
