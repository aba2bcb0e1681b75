/*
 * Caches the icon, label and button views of one pay-type grid cell, stored as the cell view's tag
 * for reuse.
 */
package com.selrovan.pay.mobile.appchinasecservice.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

final class PayTypeHolder {
    private PayTypeGridAdapter adapter;
    ImageView icon;
    View itemView;
    TextView text;

    PayTypeHolder(PayTypeGridAdapter adapter) {
        this.adapter = adapter;
    }
}
