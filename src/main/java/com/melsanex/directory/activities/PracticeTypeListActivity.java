/*
 * Lets the user pick one practice (business) type and returns the choice to the caller as an
 * activity result. The current id comes from "practiceTypeId" in the "extraInfo" JSON and is
 * ticked in the list, and a "None Selected" row with id -1 is placed first. Tapping any row other
 * than the current one returns RESULT_OK with the type name (empty for None Selected) and its id,
 * then finishes, while tapping the current row does nothing. CustomAdapter draws rows from the
 * same list and reads mPracticeTypeId to decide which row gets the tick.
 */
package com.melsanex.directory.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melsanex.directory.R;
import com.melsanex.directory.net.data.DirectoryUtils;
import com.melsanex.directory.sqllite.data.DBBusinessType;
import com.melsanex.logger.EPOCLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PracticeTypeListActivity extends PDBaseActivity {

    private ListView mListview;
    private CustomAdapter mAdapter;
    /**
     * Id of the current selection; it stays 0 when the extra has no id or cannot be parsed, and a
     * value of -1 ticks the None Selected row.
     */
    private int mPracticeTypeId = 0;

    @Override
    protected void createActivity(final Bundle savedInstanceState) {
        super.createActivity(savedInstanceState);

        Intent intent = getIntent();
        String id;
        try {

            final JSONObject data = new JSONObject(intent.getExtras().getString("extraInfo"));
            id = DirectoryUtils.getStringValue(data, "practiceTypeId");
            if (id != null) {
                mPracticeTypeId = Integer.parseInt(id);
            }
        } catch (JSONException e) {
            // A parse error does not finish the screen: the list still opens with no prior
            // selection, and RESULT_CANCELED stands until a row is picked.
            EPOCLogger.e("Could not get JSON parameter.");
            setResult(RESULT_CANCELED);
            Toast.makeText(PracticeTypeListActivity.this, "Unable to get previous selection", Toast.LENGTH_LONG)
                    .show();
        }

        setContentView(R.layout.directory_my_profile_practice_types);
        mListview = (ListView) findViewById(R.id.typeslist);

        List<DBBusinessType> practiceTypeList = DBBusinessType.getBusinessTypes(null, null);
        // The cast requires getBusinessTypes to return an ArrayList, and the placeholder row is
        // inserted at index 0 so it is always first.
        ArrayList<DBBusinessType> list = (ArrayList<DBBusinessType>) practiceTypeList;
        DBBusinessType dummyBusinessType = new DBBusinessType(-1, "None Selected", -1);
        list.add(0, dummyBusinessType);

        mAdapter = new CustomAdapter(this, R.layout.selectable_item, list);

        mListview.setAdapter(mAdapter);

        mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
                // Positions index straight into the same list the adapter draws, placeholder
                // included.
                DBBusinessType member = (DBBusinessType) mAdapter.getItem(position);

                // Tapping the type that is already selected keeps the screen open and sets no new
                // result.
                if (mPracticeTypeId == member.getBusinessTypeId()) {
                    return;
                }

                Intent intent = new Intent();
                // The placeholder returns an empty name but still returns its id of -1.
                if (member.getBusinessTypeId() != -1)
                    intent.putExtra("practicetype", member.getBusinessType());
                else
                    intent.putExtra("practicetype", "");
                intent.putExtra("practicetypeId", member.getBusinessTypeId());

                setResult(RESULT_OK, intent);
                finish();
            }
        });
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private class CustomAdapter extends BaseAdapter {

        ArrayList<DBBusinessType> data = null;
        LayoutInflater inflater;

        public CustomAdapter(Context context, int resource, ArrayList<DBBusinessType> objects) {

            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            data = objects;
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are just positions; the click handler looks items up by position.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            // convertView is reused when given, so every piece of row state below is set
            // explicitly.
            if (rowView == null) {
                rowView = inflater.inflate(R.layout.selectable_item, parent, false);
            }


            final TextView name = (TextView) rowView.findViewById(R.id.item_name);
            final ImageView tick = (ImageView) rowView.findViewById(R.id.tick);

            DBBusinessType member = data.get(position);

            // Both branches set the tick's visibility, because a recycled row may still show the
            // tick from its previous item.
            if (mPracticeTypeId == member.getBusinessTypeId()) {
                tick.setImageResource(R.drawable.ic_check_blue);
                tick.setVisibility(View.VISIBLE);
            } else {
                tick.setVisibility(View.GONE);
            }

            name.setTextColor(Color.BLACK);
            name.setText(member.getBusinessType());

            return rowView;
        }
    }
}
