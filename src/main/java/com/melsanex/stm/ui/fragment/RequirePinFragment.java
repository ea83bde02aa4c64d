/*
 * Presents three PIN delay choices in an action sheet and turns the picked row into a stored PIN
 * expiry time. Each row's item id is its label's string resource id. onAction finds that id's
 * position in actions and reads the same position in the millisecond resource array, so actions,
 * pin_delay_array and pin_delay_milli_sec must stay in the same order. After storing and tracking
 * the choice it posts a settings-updated event on the host activity's fragment bus.
 */
package com.melsanex.stm.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.melsanex.cl.CLConstants;
import com.melsanex.stm.R;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.bus.STBusSettingsUpdated;
import com.melsanex.stm.ui.STBaseFragmentActivity;
import com.melsanex.stm.ui.custom.STActionSheet;

public class RequirePinFragment extends STActionSheet {

	private String[] mPinDelays = null;
	private int[] mPinDelaysMillis = null;

	private final int[] actions = { R.string.pin_delay_immediate,
			R.string.pin_delay_1_min, R.string.pin_delay_5_min };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Both resource arrays are read before the superclass setup, and onAction indexes them by
		// the row's position in actions.
		mPinDelays = getResources().getStringArray(R.array.pin_delay_array);
		mPinDelaysMillis = getResources().getIntArray(
				R.array.pin_delay_milli_sec);
		super.onCreate(savedInstanceState);
	}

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
				// The item id is the label's string resource id, and onAction compares against
				// these same ids.
				return actions[position];
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {

				if (convertView == null) {
					LayoutInflater inflater = (LayoutInflater) STAppControl
							.getInstance().getContext()
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = inflater.inflate(R.layout.dlg_action, null,
							false);
				}

				((TextView) convertView.findViewById(R.id.action_label))
						.setText(actions[position]);

				return convertView;
			}
		};
	}

	@Override
	public void onAction(long id) {
		// Example: picking the pin_delay_5_min row matches at i = 2, so mPinDelaysMillis[2] is
		// saved and mPinDelays[2] is sent as the tracked label.
		for (int i = 0; i < mPinDelaysMillis.length; i++) {
			if (id == actions[i]) {
				STAppControl.getInstance().getPreferenceManager()
						.setPinExpiredTime(mPinDelaysMillis[i]);
				STAppControl
						.getInstance()
						.getSTCLTracker()
						.trackSelectedControl(
								CLConstants.CLView.STMGlobalSettingsView,
								CLConstants.CLControl.PasscodeTimeButton,
								String.valueOf(mPinDelays[i]), "timeSetting");
				break;
			}
		}
		((STBaseFragmentActivity) getActivity()).getFragmentBus().send(new STBusSettingsUpdated());
	}

}
