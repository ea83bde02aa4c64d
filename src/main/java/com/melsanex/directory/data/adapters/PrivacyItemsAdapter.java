/*
 * Backs a two-row choice list: row 0 is the public setting and row 1 the private one, each with a
 * setting label and an explanation. The row matching the selected index is drawn gray in both
 * texts; the other row uses black and the label color. The index defaults to 0, and
 * setSelectedItemIndex does not notify, so callers refresh the list themselves.
 */
package com.melsanex.directory.data.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.melsanex.directory.R;

public class PrivacyItemsAdapter extends BaseAdapter {
	private Context mContext;
	private LayoutInflater inflater;
	/**
	 * Fixed at 2; getView fills text only for positions 0 and 1.
	 */
	private int itemCount = 2;
	private int mSelectedItemIndex;

	public PrivacyItemsAdapter(Context context) {
		mContext = context;
		inflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		return itemCount;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = inflater.inflate(
					R.layout.directory_optout_dialog_layout, parent, false);
		}

		TextView settingTextView = (TextView) convertView
				.findViewById(R.id.textViewSetting);
		TextView explanationTextView = (TextView) convertView
				.findViewById(R.id.textViewExplanation);


		if (position == 0) {
			settingTextView
					.setText(R.string.directory_optout_dialog_setting_public);
			explanationTextView
					.setText(R.string.directory_optout_dialog_explanation_public);
		}
		if (position == 1) {
			settingTextView
					.setText(R.string.directory_optout_dialog_setting_private);
			explanationTextView
					.setText(R.string.directory_optout_dialog_explanation_private);
		}

		// Colors are set on every call, so a recycled row loses the gray from an earlier
		// selection.
		int settingColor = ContextCompat.getColor(mContext, R.color.black);
		int explanationColor = ContextCompat.getColor(mContext,
				R.color.labeledCellLabel);

		if (position == mSelectedItemIndex) {
			settingColor = ContextCompat.getColor(mContext, R.color.directory_gray);
			explanationColor = settingColor;
		}

		settingTextView.setTextColor(settingColor);
		explanationTextView.setTextColor(explanationColor);

		return convertView;
	}

	@Override
	public Object getItem(int position) {
		// The position itself serves as both item and id.
		return position;
	}

	public void setSelectedItemIndex(int indexOfSelectedItem) {
		mSelectedItemIndex = indexOfSelectedItem;

	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
