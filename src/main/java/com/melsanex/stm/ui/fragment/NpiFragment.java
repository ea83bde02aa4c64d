/*
 * Lets the user type an NPI on the custom pin pad and passes it on to the registration flow. Each
 * pad change is copied into the display field, and a menu update is sent telling whether all 10
 * digits are present. The bus receivers are registered in onAttach, which runs before
 * onCreateView. They use mView and pad, which exist only once the view has been created. A back
 * press first hides a visible keypad; a second one is reported as unhandled. A menu item message
 * with code 1 stores the pin under "npi" and sends the form data, then STBusRegisterNext.
 */
package com.melsanex.stm.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.melsanex.cl.CLConstants;
import com.melsanex.stm.R;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.bus.STBusBackPressed;
import com.melsanex.stm.bus.STBusFormData;
import com.melsanex.stm.bus.STBusMenuItemSelected;
import com.melsanex.stm.bus.STBusNotify;
import com.melsanex.stm.bus.STBusReceiver;
import com.melsanex.stm.bus.STBusRegisterNext;
import com.melsanex.stm.bus.STBusUpdateMenus;
import com.melsanex.stm.ui.custom.STFormEditField;
import com.melsanex.stm.ui.custom.STPinPad;
import com.melsanex.stm.util.STMUtil;

public class NpiFragment extends STBaseFragment {

	public static NpiFragment newInstance(Bundle fields) {
		NpiFragment nf = new NpiFragment();
		if (fields != null)
			nf.setArguments(fields);
		return nf;
	}

	/**
	 * Starts as an empty bundle and is replaced by the arguments when they are present, so the put
	 * in setupBus always has a target.
	 */
	private Bundle mFormFields = new Bundle();
	private View mView;
	private STFormEditField mNumDisplay;
	private STPinPad pad;
	private Activity mActivity;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		Bundle args = getArguments();
		if (args != null)
			mFormFields = args;

		mView = inflater.inflate(R.layout.frag_npi, container, false);
		mNumDisplay = (STFormEditField) mView.findViewById(R.id.npi);
		mView.findViewById(R.id.frag_mobile_pinpad_layout).setVisibility(
				View.VISIBLE);
		mNumDisplay.requestFocus();// show the numeric keyboard for the user

		mNumDisplay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// show the numeric keyboard for the user
				mView.findViewById(R.id.frag_mobile_pinpad_layout)
						.setVisibility(View.VISIBLE);
			}
		});

		// Any touch shows the keypad. ACTION_UP is forwarded to performClick, and returning false
		// lets the field handle the touch normally.
		mNumDisplay.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// show the numeric keyboard for the user
				mView.findViewById(R.id.frag_mobile_pinpad_layout)
						.setVisibility(View.VISIBLE);
				if (event.getAction() == MotionEvent.ACTION_UP) {
					v.performClick();
				}
				return false;
			}
		});

		TextView link = (TextView) mView.findViewById(R.id.search_npi);
		link.setMovementMethod(LinkMovementMethod.getInstance());

		pad = (STPinPad) mView.findViewById(R.id.frag_mobile_pinpad);
		// Ten digits is the maximum, which the length check below relies on to mean "complete".
		pad.setMaxDigits(10);
		pad.setOnPinChangeListener(new STPinPad.OnPinChangeListener() {
			@Override
			public void onPinChange() {
				mNumDisplay.setText(pad.getPin());

				// Complete only when the trimmed pin is longer than 9, which with the 10-digit cap
				// means exactly 10: 9 digits give false, 10 give true.
				boolean isComplete = pad.getPin().trim().length() > 9 ? true
						: false;
				requestMenuUpdate(isComplete);
			}

		});
		Button btn = (Button) mView.findViewById(R.id.reg_need_help);
		if (btn != null) {
			btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					STMUtil.openEmailSupport(true, getActivity());
				}
			});
		}

		return mView;
	}

	private void requestMenuUpdate(boolean isComplete) {
		// Sends STBusUpdateMenus(1, 1) when complete and STBusUpdateMenus(1, 0) otherwise.
		int action = isComplete ? 1 : 0;
		sendBusEvent(new STBusUpdateMenus(1,
				action));
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
		// Registering here, before onCreateView, means the receivers must not fire until mView and
		// pad are set.
		setupBus();

	}

	private void setupBus() {
		registerBusReceiver(new STBusBackPressed(), new STBusReceiver() {

			@Override
			public Object onReceive(Object message) {
				View keypad = mView
						.findViewById(R.id.frag_mobile_pinpad_layout);
				// A visible keypad is hidden and the press is consumed. Otherwise an STBusNotify
				// tells the bus that this fragment did not handle the back press.
				if (keypad.getVisibility() == View.VISIBLE) {
					keypad.setVisibility(View.GONE);
				} else {
					if (getFragmentBus() != null)
						getFragmentBus().send(
								new STBusNotify(
										"FragmentDidn'tHandleBackPress"));
				}
				return null;
			}
		}

		);

		registerBusReceiver(new STBusMenuItemSelected(), new STBusReceiver() {
			@Override
			public Object onReceive(Object message) {
				STBusMenuItemSelected busMessage = (STBusMenuItemSelected) message;

				if (busMessage.getCode() == 1) {

					STAppControl
							.getInstance()
							.getSTCLTracker()
							.trackSelectedControl(CLConstants.CLView.STMNPIVerifyView,
									CLConstants.CLControl.ContinueButton);
					// Stores the pin under the same "npi" key that NpiFoundRecordsFragmentRazr
					// uses for its selection.
					mFormFields.putString("npi", pad.getPin());
					if (getFragmentBus() != null) {
						getFragmentBus()
								.send(new STBusFormData(
										0,
										mFormFields));
						getFragmentBus().send(new STBusRegisterNext());
					}
				}
				return null;
			}
		});
	}
}
