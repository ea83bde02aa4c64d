/*
 * An action sheet whose rows are string resource ids passed as a long array. newInstance stores
 * the ids and a tag in the fragment arguments, and onCreate reads them back, with the class name
 * as the default tag. The adapter turns each id into a row label. A chosen action is posted on the
 * hosting activity's fragment bus together with the tag, so receivers can tell which sheet sent
 * it.
 */
package com.melsanex.stm.ui.custom;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.melsanex.stm.R;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.bus.STBusActionSheetAction;
import com.melsanex.stm.ui.STBaseFragmentActivity;

public class STSimpleActionSheet extends STActionSheet {

    private long[] actions;
    private String tag;

    /**
     * Each id is both the row's label and its action code. It must be a valid string resource id,
     * because getView narrows it to int for setText.
     */
    public static STSimpleActionSheet newInstance(String tag,
            long[] actionTextIds) {
        STSimpleActionSheet instance = new STSimpleActionSheet();
        Bundle args = new Bundle();
        args.putLongArray("textIds", actionTextIds);
        args.putString("tag", tag);
        instance.setArguments(args);
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            actions = args.getLongArray("textIds");
            tag = args.getString("tag");
            tag = tag != null ? tag : "STSimpleActionSheet";
        }
    }

    @Override
    public ListAdapter getAdapter() {
        return new BaseAdapter() {

            @Override
            public int getCount() {
                // The item and the item id at each position are both the stored resource id. So
                // the action code for a row equals that row's label resource id.
                return actions.length;
            }

            @Override
            public Object getItem(int position) {
                return actions[position];
            }

            @Override
            public long getItemId(int position) {
                return actions[position];
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    // Inflates through the application context held by STAppControl, with no
                    // parent attached. A recycled convertView skips inflation, and only its label
                    // text is replaced.
                    LayoutInflater inflater = (LayoutInflater)STAppControl
                            .getInstance().getContext()
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.dlg_action, null,
                            false);
                }
                TextView actionLabel = (TextView)convertView
                        .findViewById(R.id.action_label);
                actionLabel.setText((int)actions[position]);
                return convertView;
            }
        };
    }

    @Override
    public void onAction(long actionCode) {
        // The host must be an STBaseFragmentActivity for the cast to hold. When the fragment has
        // no activity, getActivity returns null and the action is not sent.
        STBaseFragmentActivity activity = (STBaseFragmentActivity)getActivity();
        if (activity != null) {
            activity.getFragmentBus().send(
                    new STBusActionSheetAction(tag, actionCode));
        }
    }

}
