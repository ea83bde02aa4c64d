/*
 * Offers a failed message three choices (try again, remove, cancel) and reports the choice,
 * together with the stored message, on the host's fragment bus. newInstance packs the message and
 * thread ids into the fragment arguments. onAction reads them back, loads the message from the
 * database and sends an STBusResendMode carrying a numeric option, the thread id and the message.
 * Nothing is sent if the message is not found or the database lookup throws.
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

import com.melsanex.epocexception.EPOCDBException;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.R;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.bus.STBusResendMode;
import com.melsanex.stm.data.model.STMessage;
import com.melsanex.stm.ui.STBaseFragmentActivity;
import com.melsanex.stm.ui.custom.STListWithHeader;

public class ResendModeDialog extends STListWithHeader {

	private int mMessageId;
	private STMessage mStMessage;
	private int mThreadId;

	private final int[] actions = { R.string.resend_try_again, R.string.resend_remove_message, 
									R.string.resend_cancel };

    /**
     * Storing the ids in the arguments bundle is what lets onAction read them back; a dialog made
     * with the plain constructor has no arguments.
     */
    public static ResendModeDialog newInstance(int messageId, int threadId) {
		ResendModeDialog f = new ResendModeDialog();
        // Supply the message and thread ids as arguments.
        Bundle args = new Bundle();
        args.putInt("messageId", messageId);
        args.putInt("threadId", threadId);
        f.setArguments(args);
        return f;
    }
	
	@Override
	public ListAdapter getAdapter() {
		return new BaseAdapter() {

			@Override
			public int getCount()
				{ return actions.length; }

			@Override
			public Object getItem(int position)
				{ return actions[position]; }

			// The item id is the label's string resource id, which onAction switches on.
			@Override
			public long getItemId(int position)
				{ return actions[position]; }

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {

				if (convertView == null) {
					LayoutInflater inflater = (LayoutInflater) STAppControl.getInstance()
							.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = inflater.inflate(R.layout.dlg_list_action, null, false);
				}

				((TextView) convertView.findViewById(R.id.action_label))
						.setText(actions[position]);

				return convertView;
			}
		};
	}

	@Override
	public void onAction(long id) {
		int option;
		// Maps the row to the option sent on the bus: try again is 1, remove is 2, and cancel or
		// any unknown id is 0.
		switch ((int)id) {
			case R.string.resend_try_again:
				option = 1;
				break;
			case R.string.resend_remove_message:
				option = 2;
				break;
			case R.string.resend_cancel:
			default:
				option = 0;
				break;
		}
		try {
			// Without arguments the ids keep their earlier values, zero for a fresh instance, and
			// the database lookup uses those.
			if (getArguments() != null) {
				mMessageId = getArguments().getInt("messageId");
				mThreadId = getArguments().getInt("threadId");
			}
			mStMessage = STAppControl.getInstance().getDatabase()
					.getMessage(mMessageId, true);
			if (mStMessage != null) {
				((STBaseFragmentActivity) getActivity()).getFragmentBus().send(
						new STBusResendMode(option, mThreadId, mStMessage));
			}
		} catch (EPOCDBException e) {
			EPOCLogger.e("Failed to act on failed message");
		}
	}

	@Override
	public String getTitle() {
		return getResources().getString(R.string.resend_alert_title);
	}
	
}
