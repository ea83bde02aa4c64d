/*
 * Builds its whole layout in code: an image filling the space above a row of two equal-width
 * buttons. The photo path comes from the arguments that newInstance sets, so the fragment needs to
 * be created through it. Each button posts one STBusPhotoAccepted: false for retake and true for
 * accept.
 */
package com.melsanex.stm.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.melsanex.stm.R;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.bus.STBusPhotoAccepted;

/**
 * Shows the photo just taken at "path" with Take Photo (retake) and OK (accept) buttons. The
 * choice goes out on the fragment bus as an STBusPhotoAccepted.
 */
public class PhotoPreviewFragment extends STBaseFragment {

	private static final String ARG_PATH = "path";

	/**
	 * The path is kept in the arguments rather than a field, so it is still there when the system
	 * recreates the fragment.
	 */
	public static PhotoPreviewFragment newInstance(String path) {
		PhotoPreviewFragment fragment = new PhotoPreviewFragment();
		Bundle args = new Bundle();
		args.putString(ARG_PATH, path);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		Context context = inflater.getContext();

		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		ImageView image = new ImageView(context);
		// The bitmap is loaded synchronously in onCreateView, so it is read again each time the
		// view is rebuilt.
		image.setImageBitmap(STAppControl.getInstance().getPhotoManager()
				.loadPhotoFile(getArguments().getString(ARG_PATH)));
		// Height 0 with weight 1 lets the image take all the height the button row leaves.
		root.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));

		LinearLayout buttons = new LinearLayout(context);
		// Width 0 and weight 1 on each button split the row into equal halves.
		buttons.addView(createButton(context, R.string.take_photo, false),
				new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
		buttons.addView(createButton(context, R.string.ok, true),
				new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
		root.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		return root;
	}

	/**
	 * Each button captures its own accepted flag, so one click sends exactly the choice that
	 * button stands for.
	 */
	private Button createButton(Context context, int textId, final boolean accepted) {
		Button button = new Button(context);
		button.setText(textId);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendBusEvent(new STBusPhotoAccepted(accepted));
			}
		});
		return button;
	}
}
