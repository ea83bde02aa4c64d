/*
 * Shows a wait spinner and fetches the user's full profile over the network. On success it fills a
 * verification message with the name, occupation and practice state, then reveals the main
 * content. Network errors go to the base class handler.
 */
package com.melsanex.stm.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.melsanex.stm.R;
import com.melsanex.stm.data.model.STFullProfile;
import com.melsanex.stm.data.sqllite.StatesMatrixCursor;
import com.melsanex.stm.io.net.NetworkRequest;
import com.melsanex.stm.io.net.STError;
import com.melsanex.stm.io.net.regpro.NetReqGetFullProfile;

public class BannerActivity extends STBaseFragmentActivity {

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Layout screen
		setContentView(R.layout.act_banner);

		// Show Spin
		View view = findViewById(R.id.wait);
		view.setVisibility(View.VISIBLE);

		// Load the data
		setupText();

		// Set the bus events
		setupBus();
	}

	private void setupText() {
		NetReqGetFullProfile req = new NetReqGetFullProfile();
		req.setOnResponseListener(new NetworkRequest.NetworkResponseListener() {

			@Override
			public void onSuccess(NetworkRequest request, Object data) {
				// A null payload leaves the spinner visible and the content hidden.
				if (data != null) {
					// Hide wait
					View view = findViewById(R.id.wait);
					view.setVisibility(View.GONE);

					// Get profile
					STFullProfile profile = (STFullProfile) data;

					// Set the intro
					TextView tv = (TextView) findViewById(R.id.intro);
					String name = profile.getFirstName() + " " + profile.getLastName();
					String spec = profile.getOccupation();
					// Do lookup for state
					StatesMatrixCursor cursor = StatesMatrixCursor.newInstance(null, profile.getPracticeState());
					String state = "Unknown state";
					if ((cursor != null) && (cursor.getCount() > 0)) {
						state = cursor.getName();
					}
					if (cursor != null) {
						cursor.close();
					}
					// The string resource receives three arguments in order: full name, occupation
					// and state name.
					tv.setText(String.format(getResources().getString(R.string.you_are_verified), name, spec, state));

					// Show the main content
					view = findViewById(R.id.reg_scroll_main);
					view.setVisibility(View.VISIBLE);

				}
			}

			@Override
			public boolean onError(NetworkRequest request, STError error) {
				return handleError(error, request);
			}

		});
		req.send(this);
	}

	private void setupBus() {
	}

	@Override
	protected void onPinExpired() {

	}
}
