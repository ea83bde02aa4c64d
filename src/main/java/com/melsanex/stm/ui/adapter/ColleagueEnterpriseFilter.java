/*
 * Builds a list of colleague filters (all colleagues, personal colleagues, then one row per
 * enterprise of the current user) and shows it in a ListView. The constructor fills the list and
 * installs the adapter and click handler at once, so the user's enterprise info is read only at
 * construction. A click turns the row position into a MODE_* value. It then reports that value,
 * the row's enterprise id and the row's name to the listener given through setOnFilterListener.
 */
package com.melsanex.stm.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melsanex.stm.R;
import com.melsanex.stm.data.model.STEnterprise;
import com.melsanex.stm.user.STUser;

import java.util.ArrayList;
import java.util.HashMap;

public class ColleagueEnterpriseFilter {
    
    /**
     * These are the values passed as resultCode to OnFilterListener. Position 0 maps to MODE_ALL,
     * position 1 to MODE_PERSONAL, and every later position to MODE_ENTERPRISE.
     */
    public static final int MODE_ALL = 0, MODE_PERSONAL = 1, MODE_ENTERPRISE = 2; 

    Context mContext;
    ListView mSpinner;
    /**
     * Rows are kept in display order. The adapter and the click handler both index this list by
     * list position, so the two stay in step.
     */
    ArrayList<STEnterprise> array;
    OnFilterListener mListener;
    
    public ColleagueEnterpriseFilter(Context context, ListView spinner){
        mSpinner = spinner;
        mContext = context;
        setupSpinner();
    }
    
    public void setOnFilterListener(OnFilterListener listener){
        mListener = listener;
    }
    
    protected void setupSpinner(){
        array = new ArrayList<STEnterprise>();
        array = getEnterprises();
        CollEnterpriseFilterAdapter adapter = new CollEnterpriseFilterAdapter(mContext,array);
        mSpinner.setAdapter(adapter);
        
        mSpinner.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	int mode;
            	if (position == 0){
            		mode =  MODE_ALL;
            	}
            	else if (position == 1){
            		mode =  MODE_PERSONAL;
            	}
            	else if (position >= 2){
            		mode =  MODE_ENTERPRISE;
            	} else {
            		mode =  MODE_ALL;
            	}
            	
            	if (mListener != null){
            	    // id comes from getItemId, which is the row's enterprise id, so both fixed
            	    // rows report -1. For example, a click on position 3 reports MODE_ENTERPRISE
            	    // with the id of the second enterprise row.
            	    mListener.onFilter(mode, (int) id,array.get(position).getName());
            	}
            }
        });

    }

    protected ArrayList<STEnterprise> getEnterprises() {
        ArrayList<STEnterprise> enterprises = new ArrayList<STEnterprise>();

        //Universal Entries

        enterprises.add(new STEnterprise(mContext.getResources().getString(
                R.string.all_colleagues), -1));
        // Both fixed rows carry -1 as their id and must stay at positions 0 and 1 to match the
        // mode mapping in the click handler.
        enterprises.add(new STEnterprise(mContext.getResources().getString(
        		R.string.personal_colleagues), -1));

        STUser user = STUser.getCurrentUser();

        // Enterprise rows are added only for enterprise or community-enterprise users. In every
        // other case the list holds just the two fixed rows.
        if (user != null
                && (user.isEnterprise() || user.isCommunityEnterprise())) {
            HashMap<Integer, String> ents = user.getEnterpriseInfo();

            if (ents != null) {
                // HashMap keys come in no fixed order, so enterprise rows are not sorted by id or
                // by name.
                for (Integer e : ents.keySet()) {
                    enterprises.add(new STEnterprise(ents.get(e), e
                            .intValue()));
                }
            }
        }

        return enterprises;
    }

    /**
     * This is an inner class, so it inflates with the outer mContext. The context argument passed
     * to its constructor is not stored.
     */
    public class CollEnterpriseFilterAdapter extends BaseAdapter {

        ArrayList<STEnterprise> mList;

        public CollEnterpriseFilterAdapter(Context context, ArrayList<STEnterprise> list) {
            mList = list;
        }

        @Override
        public int getCount() {
            if (mList == null) {
                return 0;
            } else {
                return mList.size();
            }
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The enterprise id returned here is what the click handler receives as id.
            return mList.get(position).getEntId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rootView;
            // A new row is inflated on every call, and convertView is not reused.
            rootView = LayoutInflater.from(mContext).inflate(
                    R.layout.adap_coll_filter_dropdown, parent, false);

            TextView txtView = (TextView) rootView.findViewById(R.id.text1);
            txtView.setText(mList.get(position).getName());

            return rootView;
        }

        @Override
        public View getDropDownView(int position, View convertView,
                ViewGroup parent) {

            View rootView;
            // The dropdown uses a different layout from getView but fills the same text1 field.
            rootView = LayoutInflater.from(mContext).inflate(
                    R.layout.adap_stm_simple_spinner, parent, false);

            TextView txtView = (TextView) rootView.findViewById(R.id.text1);
            txtView.setText(mList.get(position).getName());

            return rootView;
        }
    }
    
    public interface OnFilterListener {
        
        /**
         * resultCode is a MODE_* value. entID is the enterprise id, or -1 for the two fixed rows.
         * name is the row's display text.
         */
        public void onFilter(int resultCode, int entID, String name);
    }

}
