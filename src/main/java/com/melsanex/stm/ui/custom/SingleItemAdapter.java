/*
 * An adapter for at most one fixed view. Its count is 1 when a view is set and 0 when it is null.
 * Every position returns that same view, with id 1. setView swaps the view and notifies observers
 * so the list redraws.
 */
package com.melsanex.stm.ui.custom;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public class SingleItemAdapter extends BaseAdapter {

    private View  item;
    private Context mContext;

    public SingleItemAdapter(View item, Context context) {
        this.item = item;
        this.mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    @Override
    public int getCount() {
        return item != null ? 1 : 0;
    }

    @Override
    public Object getItem(int position) {
        return item;
    }

    @Override
    public long getItemId(int position) {
        return 1L;
    }

    /**
     * Ignores convertView and returns the stored view every time, so the one instance is shown as
     * it is.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return item;
    }

    public void setView(View view){
        this.item = view;
        notifyDataSetChanged();//This refreshes the getView() of the adapter
    }
}
