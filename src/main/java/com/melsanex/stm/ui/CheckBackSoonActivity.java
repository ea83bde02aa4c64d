/*
 * Shows a notice screen whose text is rendered from an HTML string resource with tappable links,
 * and whose OK button simply closes the activity.
 */
package com.melsanex.stm.ui;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.melsanex.stm.R;

public class CheckBackSoonActivity extends STBaseFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_check_back_soon);

		findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				finish();
			}
		});
		
		// Must run after setContentView, since it looks up the text view in the inflated layout.
		fixText();
	}
	
	/**
	 * Renders the HTML text and makes its links clickable.
	 */
	private void fixText() {
		TextView text = (TextView)findViewById(R.id.text);
		text.setText(Html.fromHtml(getResources().getString(R.string.pv_check_back_txt)));
		// Without this movement method, links from Html.fromHtml would display but not respond to
		// taps.
		text.setMovementMethod(LinkMovementMethod.getInstance());
	}
	
}
