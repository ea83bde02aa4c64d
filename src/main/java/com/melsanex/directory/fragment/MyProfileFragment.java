/*
 * Shows the signed-in user's own directory profile. onCreateView binds the extra views and sets up
 * a WebView that shows the name with a badge; its JavaScript calls VipClientInterface through the
 * name VipDialogInterface to open a dialog. onSetProfile fills the badge, the specialties, the
 * languages, clinical interests and the privacy or verify prompts, and loads the photo through
 * DirectoryAsyncBitMapLoader. asyncBitMapCallback stores the downloaded picture in mImageBitmap.
 * The same field is written to and read from the saved state and recycled when it is replaced.
 */
package com.melsanex.directory.fragment;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.melsanex.directory.R;
import com.melsanex.directory.activities.MyProfileActivity;
import com.melsanex.directory.activities.PDBaseActivity;
import com.melsanex.directory.activities.VipClientInterface;
import com.melsanex.directory.data.DirectoryConstants;
import com.melsanex.directory.data.Ternary;
import com.melsanex.directory.integration.HostApp;
import com.melsanex.directory.integration.PDBridge;
import com.melsanex.directory.net.data.DirectoryAsyncBitMapLoader;
import com.melsanex.directory.net.data.DirectoryProfile;
import com.melsanex.directory.util.Strings;
import com.google.common.base.Joiner;

public class MyProfileFragment extends AbstractProfileFragment {

	/**
	 * Layout id handed to the superclass through getContentView.
	 */
	private static final int CONTENT_VIEW = R.layout.directory_my_profile_view;

	protected ImageView mPhoto;
	protected WebView mNameAndBadge;
	/**
	 * Photo currently shown; kept so it can be saved to the state bundle and recycled when another
	 * picture replaces it.
	 */
	protected Bitmap mImageBitmap;

	protected TextView mForeignLanguagesTxt;
	protected TextView mForeignLanguagesLbl;

	protected TextView mClinicalInterestsTxt;
	protected TextView mClinicalInterestsLbl;

	@Override
	public View onCreateView(LayoutInflater i, ViewGroup c, Bundle b) {
		final View v;

		v = super.onCreateView(i, c, b);

		mPhoto = (ImageView) v.findViewById(R.id.photo);
		mNameAndBadge = (WebView) v.findViewById(R.id.name_and_badge);

		mForeignLanguagesTxt = (TextView) v
				.findViewById(R.id.foreign_languages_txt);
		mForeignLanguagesLbl = (TextView) v
				.findViewById(R.id.foreign_languages_lbl);

		mClinicalInterestsTxt = (TextView) v.findViewById(R.id.prof_clinical);
		mClinicalInterestsLbl = (TextView) v
				.findViewById(R.id.prof_clinical_lbl);
		VipClientInterface clientInterface = new VipClientInterface(
				getActivity(), getFragmentManager());

		// JavaScript must be on because the onclick handlers in the generated HTML call
		// VipDialogInterface.showVipDialog.
		mNameAndBadge.getSettings().setJavaScriptEnabled(true);
		mNameAndBadge.addJavascriptInterface(clientInterface,
				"VipDialogInterface");
		mNameAndBadge.setHorizontalScrollBarEnabled(false);
		mNameAndBadge.getSettings().setLayoutAlgorithm(
				WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		// Move events are consumed so the WebView does not scroll, while down and up events still
		// pass through for taps.
		mNameAndBadge.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return (event.getAction() == MotionEvent.ACTION_MOVE);
			}
		});
		// Returning true consumes the long press, so the WebView's default long-press handling
		// never runs.
		mNameAndBadge.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				return true;
			}
		});
		return v;
	}

	@Override
	protected int getContentView() {
		return CONTENT_VIEW;
	}

	@Override
	public void onEmptyField(TextView fieldTxt_label, TextView fieldTxt) {
		// The label is ignored and only the value field gets the empty hint; a null field is
		// skipped.
		if (fieldTxt != null) {
			fieldTxt.setText(R.string.directory_profile_empty_hint);
		}
	}

	@Override
	protected void setBadgingProfile(DirectoryProfile profile) {
		super.setBadgingProfile(profile);

		// The badge view is built only for a user with a profile on the Essentials host.
		if (profile.isHasProfile()
				&& PDBridge.getInstance().getHostApp() == HostApp.ESSENTIALS) {
			mNameAndBadge.setVisibility(View.VISIBLE);
			String HTMLDocument = "<html>\n"
					// Hide the tap highlight and focus ring
					+ "<style>\n"
					+ "body\n"
					+ "{\n"
					+ "-webkit-tap-highlight-color: rgba(255, 255, 255, 0) !important;\n"
					+ "-webkit-focus-ring-color: rgba(255, 255, 255, 0) !important;\n"
					+ "outline: none !important;\n"
					+ "}\n"
					+ "</style>"
					+ "<body style=\"color:#0141a2\">\n"
					+ "<script type=\"text/javascript\">\n"
					+ "function showVipDialog() {\n"
					// calls the Java interface registered as VipDialogInterface
					+ "        VipDialogInterface.showVipDialog();\n"
					+ "}\n"
					+ "</script>"
					+ "<span onclick=\"showVipDialog()\">\n"
					+ "<font size=4>\n"
					+ TextUtils.htmlEncode(String.valueOf(mNameTxt))
					+ "\n</font></span>"
					+ "<img src=file:///android_res/drawable/ic_badge.png alt=\"\""
					+ "margin-left=\"8\"" + " width=\"14\" height=\"16\""
					+ " onclick=\"showVipDialog()\"/>\n" + "</body>\n"
					+ "</html>";

			mNameAndBadge.loadDataWithBaseURL(null, HTMLDocument, "text/html",
					"utf-8", null);
		}
	}

	@Override
	protected void onSetProfile(DirectoryProfile profile) {
		setBadgingProfile(profile);

		// Only load the picture when its URL differs from the activity's current one
		if (!Strings.isNullOrEmpty(profile.getProfilePicUrl())
				&& DirectoryConstants.NetworkInfo.isConnected()
				&& !((MyProfileActivity) getActivity()).mProfilePicUrl
						.equals(profile.getProfilePicUrl()))

		{
			try {
				new DirectoryAsyncBitMapLoader(getActivity(),
						asyncBitMapCallback)
						.execute(profile.getProfilePicUrl());
			} catch (Exception e) {
				// A failure to start the loader is printed, and the photo stays as it was.
				e.printStackTrace();
			}

		} else if (Strings.isNullOrEmpty(profile.getProfilePicUrl())) {

			mImageBitmap = null;

			mPhoto.setImageResource(R.drawable.ic_silhouette);
		}

		((MyProfileActivity) getActivity()).mInitialized = true;
		((MyProfileActivity) getActivity()).hideLoadingIndicator();

		// Only Ternary.YES adds the certification note; other values leave the specialty text
		// unchanged.
		if (profile.getPrimarySpecialtyBoardCertified() == Ternary.YES) {
			applyBoardCertifiedToSpecialty(mPrimarySpecialtyTxt,
					profile.getPrimarySpecialty());
		}

		if (profile.getSecondarySpecialtyBoardCertified() == Ternary.YES) {
			applyBoardCertifiedToSpecialty(mSecondarySpecialtyTxt,
					profile.getSecondarySpecialty());
		}

		// Languages are joined with a comma and a space, so ["Spanish", "French"] shows as
		// "Spanish, French"; an empty list gets the hint.
		if (profile.getSpokenLanguagesList().size() > 0) {
			String languages = Joiner.on(", ").join(
					profile.getSpokenLanguagesList());

			mForeignLanguagesTxt.setText(languages);
		} else {
			onEmptyField(null, mForeignLanguagesTxt);
		}

		// Both null and empty interests fall back to the hint, and the label is passed along.
		if (profile.getClinicalInterests() != null
				&& !TextUtils.isEmpty(profile.getClinicalInterests())) {
			mClinicalInterestsTxt.setText(profile.getClinicalInterests()
					.toString());
		} else {
			onEmptyField(mClinicalInterestsLbl, mClinicalInterestsTxt);
		}

		// The badge WebView and the plain name text are alternatives; the same condition as in
		// setBadgingProfile picks which one is shown.
		if (profile.isHasProfile()
				&& PDBridge.getInstance().getHostApp() == HostApp.ESSENTIALS) {
			mNameAndBadge.setVisibility(View.VISIBLE);
		} else {
			mNonClaimedNameTxt.setVisibility(View.VISIBLE);
		}

		// A physician with a profile who is identity-verified or an enterprise user sees the
		// privacy setting; any other physician sees the verify prompt. Both views are looked up in
		// the activity layout.
		if (profile.isPhysician()) {
			if (profile.isHasProfile()
					&& (profile.isIdentityVerified() || PDBridge.getInstance()
							.isEnterpriseUser())) {
				getActivity().findViewById(R.id.profile_privacy_setting)
						.setVisibility(View.VISIBLE);
			} else {
				getActivity().findViewById(R.id.profile_verify_prompt)
						.setVisibility(View.VISIBLE);
			}
		} else if (profile.isClinicalStaff()) {

		}

	}

	/**
	 * Appends ", Board Certified" and italicises that phrase: "Cardiology" becomes "Cardiology,
	 * Board Certified", with the span over indices 12 to 27.
	 */
	protected void applyBoardCertifiedToSpecialty(TextView fieldTxt,
			String specialty) {
		final int boardCertifiedLen;
		int boardCertifiedIdx;
		String str;
		Spannable sp;

		str = specialty + ", Board Certified";
		// SPANNABLE buffer type is needed so getText returns a Spannable and the cast below holds.
		fieldTxt.setText(str, TextView.BufferType.SPANNABLE);

		boardCertifiedLen = "Board Certified".length();
		// indexOf finds the first match, so a specialty that already contains "Board Certified"
		// gets that earlier occurrence italicised.
		boardCertifiedIdx = str.indexOf("Board Certified");

		sp = (Spannable) fieldTxt.getText();
		sp.setSpan(new StyleSpan(Typeface.ITALIC), boardCertifiedIdx,
				boardCertifiedIdx + boardCertifiedLen, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		// The current bitmap is stored as a Parcelable under "imageBitmap"; a null bitmap stores
		// null.
		state.putParcelable("imageBitmap", mImageBitmap);
	}

	/**
	 * Puts back a saved photo; when none was saved, the view keeps whatever it shows.
	 */
	public void onRestoreInstanceState(Bundle savedState) {
		mImageBitmap = savedState.getParcelable("imageBitmap");

		if (mImageBitmap != null) {
			mPhoto.setImageBitmap(mImageBitmap);
		}
	}

	/**
	 * The downloaded picture is applied only while the activity is present and not finishing. A
	 * different previous bitmap is recycled before it is replaced, and a null download shows the
	 * silhouette. If the activity is gone, the stored bitmap is recycled instead.
	 */
	private DirectoryAsyncBitMapLoader.DirectoryAsyncBitMapCallback asyncBitMapCallback = new DirectoryAsyncBitMapLoader.DirectoryAsyncBitMapCallback() {

		@Override
		public void bitmapDownloded(Bitmap bitmap) {

			PDBaseActivity activity = (PDBaseActivity) getActivity();

			if (activity != null && !activity.isFinishing()) {

				if (bitmap != null) {
					if ((mImageBitmap != null) && (mImageBitmap != bitmap)) {
						mImageBitmap.recycle();
					}

					mImageBitmap = bitmap;
					mPhoto.setImageBitmap(mImageBitmap);
				} else {
					mPhoto.setImageResource(R.drawable.ic_silhouette);
				}
				activity.mInitialized = true;

			} else {
				if (mImageBitmap != null) {
					mImageBitmap.recycle();
				}
			}

		}
	};
}
