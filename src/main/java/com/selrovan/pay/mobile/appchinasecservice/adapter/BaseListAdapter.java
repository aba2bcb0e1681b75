/*
 * Base for the list adapters here. It keeps the context, a layout inflater built from it, and an
 * untyped item list that each subclass casts per row. setItems stores the list by reference, and
 * addItems grows that same list in place.
 */
package com.selrovan.pay.mobile.appchinasecservice.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

public class BaseListAdapter extends BaseAdapter {
	protected LayoutInflater inflater;
    protected Context context;
    protected List items;
    
    public BaseListAdapter(Context context) {
    	this.context = context;
    	this.inflater = LayoutInflater.from(context);
    }

    public final void setItems(List items) {
        this.items = items;
    }

    /**
     * A list must already be set by setItems. The new elements are added to that list object, so
     * the caller's reference sees them too.
     */
    public final void addItems(List items) {
    	this.items.addAll(items);
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        return null;
    }
}
