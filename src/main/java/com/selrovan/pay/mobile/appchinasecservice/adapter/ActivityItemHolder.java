/*
 * Holds the title and info text views of one activity list row, kept as the row view's tag so the
 * row can be reused.
 */
package com.selrovan.pay.mobile.appchinasecservice.adapter;

import android.widget.TextView;

public final class ActivityItemHolder {
    private ActivityListAdapter adapter;
    public TextView info;
    public TextView title;

    public ActivityItemHolder(ActivityListAdapter adapter) {
        this.adapter = adapter;
    }
}
