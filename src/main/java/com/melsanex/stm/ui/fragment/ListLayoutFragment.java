/*
 * Builds a list screen whose single ListView shows an optional header row, the subclass's adapter
 * and an optional footer row, chained in that order through one CompositeAdapter. Subclasses
 * supply the three parts. onCreateView must run before showDividers or getList, since both look
 * the list up in the inflated view.
 */
package com.melsanex.stm.ui.fragment;

import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.melsanex.stm.R;
import com.melsanex.stm.ui.adapter.CompositeAdapter;
import com.melsanex.stm.ui.custom.SingleItemAdapter;

import java.util.ArrayList;

public abstract class ListLayoutFragment extends STBaseFragment {

    private CompositeAdapter mCAdap;
    private View mView;

    public abstract BaseAdapter getAdapter();
    public abstract View getHeaderLayout();
    public abstract View getFooterLayout();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        mView = inflater.inflate(R.layout.frag_list_layout, container, false);

        setupCompositeAdapter();
        ((ListView) mView.findViewById(R.id.list)).setAdapter(mCAdap);

        return mView;
    }

    /**
     * A null header or footer is left out rather than wrapped, so with neither the composite holds
     * only the subclass adapter.
     */
    protected void setupCompositeAdapter() {

        ArrayList<BaseAdapter> adaps = new ArrayList<BaseAdapter>();

        View headerView = getHeaderLayout();
        if (headerView != null)
            adaps.add(new SingleItemAdapter(headerView, activity()));

        adaps.add(getAdapter());

        View footerView = getFooterLayout();
        if (footerView != null)
            adaps.add(new SingleItemAdapter(footerView, activity()));

        mCAdap = new CompositeAdapter(activity(), adaps);
    }

    public void showDividers(boolean showThem) {

        if (showThem) {
            Resources r = getResources();
            // One dip is converted to pixels for the current density and then truncated: at
            // density 2.0 the divider is 2 px, at 1.5 it is 1 px.
            float px = 1;
            px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, px, r.getDisplayMetrics());

            getList().setDivider(r.getDrawable(R.drawable.seperator_line));
            getList().setDividerHeight((int)px);
        } else {
            // Both the drawable and the height are cleared, so the rows sit with no divider
            // between them.
            getList().setDivider(null);
            getList().setDividerHeight(0);
        }
    }

    protected ListView getList() {
        return (ListView) mView.findViewById(R.id.list);
    }

}
