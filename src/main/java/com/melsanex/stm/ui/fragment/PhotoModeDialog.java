/*
 * Offers two photo sources, gallery or camera, as an action sheet whose rows come from string
 * resource ids. Each row's item id is that resource id, and onAction maps it to result code 1 for
 * gallery or 2 for camera. The code goes out as STBusPhotoMode on the host activity's fragment
 * bus.
 */
package com.melsanex.stm.ui.fragment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.melsanex.stm.R;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.bus.STBusPhotoMode;
import com.melsanex.stm.ui.STBaseFragmentActivity;
import com.melsanex.stm.ui.custom.STActionSheet;

public class PhotoModeDialog extends STActionSheet {

	private final int[] actions = {
			R.string.from_gallery,
			R.string.take_photo, };

	@Override
	public ListAdapter getAdapter() {
		return new BaseAdapter() {

			@Override
			public int getCount() {
				return actions.length;
			}

			@Override
			public Object getItem(int position) {
				return actions[position];
			}

			@Override
			public long getItemId(int position) {
				// The id is the string resource id itself, so onAction can compare it directly
				// with R.string values.
				return actions[position];
			}

			@Override
			public View getView(int position, View v, ViewGroup parent) {
				if (v == null) {
					LayoutInflater inflater = (LayoutInflater) STAppControl
							.getInstance()
							.getContext()
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = inflater.inflate(R.layout.dlg_action, null, false);
				}
				((TextView) v.findViewById(R.id.action_label))
						.setText(actions[position]);
				return v;
			}
		};

	}

	@Override
	public void onAction(long action) {
		int actionInt = (int) action;
		// Stays 0 when the action matches neither entry, and 0 is still sent on the bus.
		int resultCode = 0;
		// 1: pick from gallery, 2: take a photo
		if (actionInt == R.string.from_gallery) {
			resultCode = 1;
		} else if (actionInt == R.string.take_photo) {
			resultCode = 2;
		}
		// The cast requires the host activity to be an STBaseFragmentActivity; any other host
		// throws ClassCastException.
		STBaseFragmentActivity sAct = (STBaseFragmentActivity) getActivity();
		sAct.getFragmentBus().send(new STBusPhotoMode(resultCode));

	}
}
