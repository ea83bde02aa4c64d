/*
 * Shows a fixed list of colleagues with a name, a specialty, and an availability label, icon and
 * text color. The constructor wraps each STColleague in an STColleagueListEntry once, and getView
 * reads those entries by position. Rows are reused through a ViewHolder stored in each view's tag.
 * Status codes 0 to 3 choose the label, icon and color, and errors during binding are logged
 * instead of thrown.
 */
package com.melsanex.stm.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.R;
import com.melsanex.stm.data.model.STColleague;
import com.melsanex.stm.ui.custom.STColleagueListEntry;

import java.util.ArrayList;

public class ColleaguePickerAdapter extends BaseAdapter {

    private Context context;
    /**
     * This list is built once in the constructor, so later changes to the source list are not
     * seen.
     */
    ArrayList<STColleagueListEntry> colleagueList;

    public ColleaguePickerAdapter(ArrayList<STColleague> colls, Context context) {
        this.context = context;
        colleagueList = new ArrayList<STColleagueListEntry>();
        // A null list yields an empty adapter rather than a failure.
        if (colls != null) {
            for (STColleague col : colls) {
                colleagueList.add(new STColleagueListEntry(col, context));
            }
        }
    }

    /**
     * Holds cached child views, kept in the row's tag so that recycled rows skip findViewById.
     */
    public static class ViewHolder {
        TextView name;
        TextView specialty;
        TextView statusText;
        ImageView statusIcon;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View rootView = null;

        // Get the data
        STColleagueListEntry curData = colleagueList.get(position);

        ViewHolder viewHolder = null;

        try {
            // Only new rows are inflated and tagged here. A recycled convertView is expected to
            // carry the ViewHolder set in this branch.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                rootView = (RelativeLayout) inflater.inflate(
                        R.layout.adap_coll_picker_item, parent, false);

                // bind references
                viewHolder = new ViewHolder();
                viewHolder.name = (TextView) rootView.findViewById(R.id.coll_name);
                viewHolder.statusText = (TextView) rootView.findViewById(R.id.coll_status);
                viewHolder.specialty = (TextView) rootView.findViewById(R.id.coll_specialty);
                viewHolder.statusIcon = (ImageView) rootView.findViewById(R.id.coll_statusicon);

                rootView.setTag(viewHolder);

            } else {
                rootView = convertView;
                viewHolder = (ViewHolder) rootView.getTag();

            }

            // set values

            viewHolder.name.setText(curData.getFirstName() + " "
                    + curData.getLastName());

            viewHolder.specialty.setText(curData.getSpecialty());

            // set status text and dot color
            // status codes: 0 available, 1 busy, 2 pending, 3 unavailable

            String status = "";
            // This is the default icon. The pending case keeps it, since that case sets no icon of
            // its own.
            int statusResId = R.drawable.ic_status_unavailable;
            // Every case, the default included, assigns scolor, which Java requires before it is
            // used below.
            int scolor;

            // For example, status 2 gives the pending label, gray text and the unavailable icon.
            // An unknown code such as 7 is shown like 0, as available with the default color.
            switch (curData.getStatus()) {
                case 0:
                    status = getContext().getResources().getString(
                            R.string.status_available);
                    scolor = getContext().getResources().getColor(
                            R.color.default_text_color);
                    statusResId = R.drawable.ic_status_available;

                    break;
                case 3:
                    status = getContext().getResources().getString(
                            R.string.status_notavailable);
                    scolor = getContext().getResources().getColor(
                            R.color.grayed_out_text);
                    statusResId = R.drawable.ic_status_unavailable;
                    break;
                case 1:
                    status = getContext().getResources().getString(
                            R.string.status_busy);
                    statusResId = R.drawable.ic_status_busy;
                    scolor = getContext().getResources().getColor(
                            R.color.default_text_color);
                    break;
                case 2:
                    status = getContext().getResources().getString(
                            R.string.status_pending);
                    scolor = getContext().getResources().getColor(
                            R.color.grayed_out_text);
                    break;
                default:
                    status = getContext().getResources().getString(
                            R.string.status_available);
                    scolor = getContext().getResources().getColor(
                            R.color.default_text_color);
                    statusResId = R.drawable.ic_status_available;

                    break;

            }

            viewHolder.statusText.setText(status);
            viewHolder.statusIcon.setBackgroundResource(statusResId);

            viewHolder.name.setText(curData.getFirstName() + " "
                    + curData.getLastName());

            // Set text/icon colors
            viewHolder.statusText.setTextColor(scolor);
            viewHolder.name.setTextColor(scolor);

        } catch (Exception ex) {
            // The failure is logged and a row is still returned. It shows the corrupted-data text
            // if its holder was already bound, and it is null if the failure came before a row
            // view was assigned.
            EPOCLogger.e("Failed to get view in adapter", ex);

            if (viewHolder != null) {
                viewHolder.name.setText("Colleague data corrupted!");
            }
        }

        return rootView;
    }

    @Override
    public int getCount() {
        return colleagueList.size();
    }

    @Override
    public Object getItem(int position) {
        return colleagueList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The item id is the colleague's user id, so AdapterView callbacks receive it directly as
        // id.
        return colleagueList.get(position).getUserId();
    }

    /**
     * Used by the status switch to reach string and color resources.
     */
    public Context getContext() {
        return context;
    }

}
