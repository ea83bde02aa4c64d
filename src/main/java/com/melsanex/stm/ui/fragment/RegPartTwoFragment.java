/*
 * Runs the second step of account registration. The user picks an occupation and, when the server
 * offers any for it, a specialty; enters a zip code; may add a profile photo; and then continues.
 * Form state lives in a Bundle taken from the fragment arguments. Each edit is pushed back to the
 * host activity over its fragment bus, and validate checks the Bundle to enable the continue
 * button. Continue opens a terms sheet, whose acceptance message on the bus starts a create-user
 * request, then login, then a confirm-info request and the photo upload. Photo selection runs
 * through a permission check, a gallery or camera activity and a crop activity, and each one
 * returns through onActivityResult by its request code.
 */
package com.melsanex.stm.ui.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.melsanex.cl.CLConstants.CLControl;
import com.melsanex.cl.CLConstants.CLView;
import com.melsanex.directory.fragment.dialog.PDAlertDialog;
import com.melsanex.epocutil.permission.PermissionManager;
import com.melsanex.epocutil.permission.PermissionManagerUtility;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.R;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.bus.STBusNotify;
import com.melsanex.stm.bus.STBusReceiver;
import com.melsanex.stm.bus.STBusRegStatusUpdate;
import com.melsanex.stm.data.model.STOccupation;
import com.melsanex.stm.io.net.NetworkRequest;
import com.melsanex.stm.io.net.NetworkRequest.NetworkResponseListener;
import com.melsanex.stm.io.net.STError;
import com.melsanex.stm.io.net.auth.NetReqAcceptTos;
import com.melsanex.stm.io.net.auth.NetReqLogin;
import com.melsanex.stm.io.net.colleagues.NetReqSetConfirmInfo;
import com.melsanex.stm.io.net.colleagues.ProfilePicLoader;
import com.melsanex.stm.io.net.colleagues.UserProfilePhotoUploader;
import com.melsanex.stm.io.net.colleagues.UserProfilePhotoUploaderListener;
import com.melsanex.stm.io.net.regpro.NetReqCreateUser;
import com.melsanex.stm.io.net.regpro.NetReqGetOccupations;
import com.melsanex.stm.io.net.regpro.NetReqGetSpecialties;
import com.melsanex.stm.ui.EpocSpecialtyLookupActivity;
import com.melsanex.stm.ui.OccupationLookupActivity;
import com.melsanex.stm.ui.STBaseFragmentActivity;
import com.melsanex.stm.ui.custom.STAlertDialog;
import com.melsanex.stm.ui.custom.STFormEditField;
import com.melsanex.stm.user.STUser;
import com.melsanex.stm.util.STMUtil;
import com.melsanex.stm.util.TextWatcherAdapter;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Create Account part two fragment. Handles the extra zip code field.
 */
public class RegPartTwoFragment extends STBaseFragment
		implements UserProfilePhotoUploaderListener, PermissionManager.ResultCallback {
	/**
	 * Fragment tag for the error dialog shown by showError.
	 */
	private static final String ERROR_ALERT_TAG = "RegPartTwoFragmentErrorMessage";
	/**
	 * This code and OCCUPATION_LOOKUP_CODE let onActivityResult tell the two lookup activities
	 * apart from each other and from the photo codes.
	 */
	private static final int SPECIALTY_LOOKUP_CODE = 127;
	private static final int OCCUPATION_LOOKUP_CODE = 1127;
	/**
	 * Holds the values shared by all registration steps, under keys prefixed "xtra". It is null
	 * until arguments are supplied or updateFormFields creates it.
	 */
	private Bundle mFormFields = null;
	private STBaseFragmentActivity mActivity;
	private View mView;
	/**
	 * Filled by the occupations request; while it is null or empty, clicking the occupation field
	 * does nothing.
	 */
	private ArrayList<STOccupation> mOccupations;
	/**
	 * Raw JSON array text of specialties for the chosen occupation. It is set to null when the
	 * array is empty or fails to parse, and the specialty field is then hidden.
	 */
	private String mSpecialties;
	/**
	 * Key under which the chosen photo URI string is kept in mFormFields, so the photo can be
	 * shown again when this view is recreated and uploaded after login.
	 */
	private static final String EXTRA_USER_PROFILE_URI = "xtraUserProfileURI";
    private ImageView mProfileImage;
	/**
	 * Request codes for the photo flow: gallery pick, camera capture, then crop.
	 */
	private static final int PICK_IMAGE_FROM_GALLERY = 510;
	private static final int CAPTURE_IMAGE_FROM_CAMERA = 511;
	private static final int CROP_IMAGE_CODE = 512;
	/**
	 * URI of the final photo, later turned into a file path by getSelectedPicturePath for the
	 * upload.
	 */
	private Uri mCameraUri;
    /**
     * Decoded bitmap currently shown; it is recycled before a newly cropped one replaces it.
     */
    private Bitmap mPhoto;
    /**
     * File path handed to the crop activity. It is set by createImageFile for camera shots, or by
     * the gallery query in onActivityResult.
     */
    private String currentPhotoPath;
	// Create a file to store image for capturing
	private File createImageFile() throws IOException {
		// Create an image file name
		String imageFileName = "photo_melsanex";
        // Uses the app-specific external pictures directory; createTempFile adds random characters
        // between the prefix and ".jpg", so every capture gets a fresh file.
        File storageDir = getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Remembered because the camera result intent is not read; the crop step finds the
        // captured image through this path alone.
        currentPhotoPath = image.getAbsolutePath();
        return image;
	}

    /**
	 * Create new RegPartTwoFragment instance and supply bundle to populate form fields
	 * with default values
	 * 
	 * @param formFields
	 * @return new instance of RegPartTwoFragment
	 */
	public static RegPartTwoFragment newInstance(Bundle formFields) {
		RegPartTwoFragment f = new RegPartTwoFragment();
		// With a null bundle no arguments are set, so mFormFields stays null until
		// updateFormFields creates one.
		if (formFields != null) {
			f.setArguments(formFields);
		}
		return f;
	}



	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be an STBaseFragmentActivity; any other activity fails this cast with a
		// ClassCastException.
		mActivity = (STBaseFragmentActivity) activity;
		// The bus receiver is registered on attach, before any view exists, so the
		// terms-acceptance message can reach this fragment.
		setupBus();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);

		mView = inflater.inflate(R.layout.frag_reg_part_2, container, false);

		// The arguments Bundle object itself is used, so later puts and removes on mFormFields
		// also change the fragment arguments.
		mFormFields = getArguments();
		setupFields();
		// Makes this fragment the target of permission results, which arrive in
		// onPermissionGranted with the action code as request code.
		PermissionManager.getInstance().setCallback(this);
		STAppControl.getInstance().initializeProviderDirectory();

		// Add Profile Icon for User

		mProfileImage = (ImageView) mView.findViewById(R.id.add_photo_icon);

		mProfileImage.setOnClickListener( new OnClickListener() {


			@Override
			public void onClick(View option) {

				launchUserProfilePicDialog();

				STAppControl.getInstance().getSTCLTracker().trackSelectedControl(CLView.STMCreateAccountPart2View,
						CLControl.ProfilePhoto);

			}
		});


		/* Show the previously added Image */
		if (mFormFields != null && mFormFields.containsKey(EXTRA_USER_PROFILE_URI)) {
			// Restores a photo chosen earlier; a decode that yields null leaves the placeholder
			// label and icon untouched.
			String profileUriStr = mFormFields.getString(EXTRA_USER_PROFILE_URI);
			if(!TextUtils.isEmpty(profileUriStr)) {
				mCameraUri = Uri.parse(profileUriStr);
				// try-with-resources closes the stream whether or not decoding succeeds; an
				// IOException is only logged.
				try (InputStream in = mActivity.getContentResolver().openInputStream(mCameraUri)) {
					mPhoto = BitmapFactory.decodeStream(in);
					if (mPhoto != null) {
						mView.findViewById(R.id.add_photo_label).setVisibility(View.GONE);
						mProfileImage.setImageBitmap(ProfilePicLoader.getRoundedBitmap(mPhoto));
					}
				} catch (IOException e) {
                    EPOCLogger.e("RegPartTwoFragment   - ERROR WHILE GENERATING BITMAP  ",e);

                }
			}
		}

		// This should trigger the TOS reading

		View nextButton = mView.findViewById(R.id.continue_btn);
		nextButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View option) {

				// The keyboard is hidden against the zip field before the terms sheet slides up.
				STFormEditField tv = (STFormEditField) mView.findViewById(R.id.reg_zip);
				STMUtil.hideSoftKeyboard(getActivity(),tv);
				STAppControl.getInstance().getSTCLTracker().trackSelectedControl(getCLViewID(),
						CLControl.ContinueButton);
				showTos();
			}
		});

		return mView;
	}

	/**
	 * Show TOS action sheet from bottom
	 */
	private void showTos() {

		// The sheet reports acceptance through the bus message handled in setupBus, not through a
		// return value.
		TosBottomActionSheet f = new TosBottomActionSheet();
		f.show(getFragmentManager(), "TOS");

	}

	@Override
	public CLView getCLViewID() {
		return CLView.STMCreateAccountPart2View;
	}

	@SuppressWarnings("deprecation")
	private void setupFields() {

		Button b = (Button) mView.findViewById(R.id.reg_need_help);
		if (b != null) {
			b.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					STMUtil.dialSupport(mActivity);
					STAppControl.getInstance().getSTCLTracker()
							.trackSelectedControl(getCLViewID(), CLControl.PhoneLink);
				}
			});
		}

		// Shows the name entered in part one; it runs if either name key exists.
		if (mFormFields != null && (mFormFields.containsKey("xtraFName") || mFormFields.containsKey("xtraLName"))) {
			TextView label = (TextView) mView.findViewById(R.id.reg_name);
			label.setText(mFormFields.getString("xtraFName") + " " + mFormFields.getString("xtraLName"));
		}

		// Leaving any field saves the form, which also covers edits the watcher has not seen.
		OnFocusChangeListener focus = new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View arg0, boolean onFocus) {
				if (!onFocus) {
					updateFormFields();
				}
			}
		};

		// lock stops re-entry: updateFormFields calls updateOccupationField, which may set text on
		// the very fields this watcher listens to and fire afterTextChanged again.
		TextWatcher validationWatcher = new TextWatcherAdapter() {
			boolean lock = false;

			@Override
			public void afterTextChanged(Editable s) {
				if (!lock) {
					lock = true;
					updateFormFields();
					validate();
					lock = false;
				}
			}
		};

		STFormEditField tv = (STFormEditField) mView.findViewById(R.id.reg_zip);
		// The saved zip is filled in before the watcher is attached, so restoring it does not
		// trigger an update or validation.
		if (mFormFields != null && mFormFields.containsKey("xtraZip")) {
			tv.getTextField().setText(mFormFields.getString("xtraZip"));
		}
		tv.addTextChangedListener(validationWatcher);
		tv.setOnFocusChangeListener(focus);

		setupSpecialtyLookup(validationWatcher, focus);

		setupOccupationLookup(validationWatcher, focus);

		// refreshSpecialties reads mFormFields without a null check, so it is only called when a
		// Bundle exists.
		if (mFormFields != null) {
			refreshSpecialties();
		}

	}

	private void updateOccupationField() {
		// Shows the name of the occupation whose id is stored. When no occupation is stored, it
		// clears both fields and hides the specialty along with its saved keys.
		STFormEditField occ = (STFormEditField) mView.findViewById(R.id.reg_degree);
		if (mFormFields != null && mFormFields.containsKey("xtraOccupationId")) {
			int occupationId = mFormFields.getInt("xtraOccupationId");
			if (mOccupations != null) {
				// There is no break, so every matching entry sets the text. If the list has not
				// loaded yet, the field is left as it is until the request succeeds and calls this
				// method again.
				for (STOccupation o : mOccupations) {
					if (o.getId() == occupationId) {
						occ.setText(o.getName());
					}
				}
			}
		} else {
			occ.setText("");
			STFormEditField specialty = (STFormEditField) mView.findViewById(R.id.reg_specialty);
			specialty.setText("");
			specialty.setVisibility(View.GONE);
			// Checked because this method is also reached from setupFields when no arguments were
			// given.
			if (mFormFields != null) {
				mFormFields.remove("xtraSpecialty");
				mFormFields.remove("xtraSpecialtyId");
			}
		}
	}

	private void setupOccupationLookup(TextWatcher watcher, OnFocusChangeListener focus) {
		STFormEditField occ = (STFormEditField) mView.findViewById(R.id.reg_degree);
		updateOccupationField();
		occ.addTextChangedListener(watcher);
		occ.setOnFocusChangeListener(focus);
		// With TYPE_NULL the keyboard does not open, so the field behaves like a button that opens
		// the lookup.
		occ.getTextField().setRawInputType(InputType.TYPE_NULL);

		occ.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The loaded list is serialized as a JSON array string extra; the lookup returns
				// the chosen id under "xtraOccupationId".
				if (mOccupations != null && !mOccupations.isEmpty()) {
					Intent lookupIntent = new Intent(mActivity, OccupationLookupActivity.class);
					JSONArray occs = new JSONArray();
					for (STOccupation s : mOccupations) {
						occs.put(s.toJSON());
					}
					lookupIntent.putExtra("occupationList", occs.toString());
					startActivityForResult(lookupIntent, OCCUPATION_LOOKUP_CODE);
				}
			}
		});

		// The fetch happens only when no list is held. The success path checks isActive before
		// touching views that may already be gone.
		if (mOccupations == null || mOccupations.isEmpty()) {
			showProgress(true);
			new NetReqGetOccupations().setOnResponseListener(new NetworkResponseListener() {

				@SuppressWarnings("unchecked")
				@Override
				public void onSuccess(NetworkRequest request, Object result) {
					if (isActive()) {
						showProgress(false);
						mOccupations = (ArrayList<STOccupation>) result;
						updateOccupationField();
					}
				}

				@Override
				public boolean onError(NetworkRequest request, STError error) {
					showProgress(false);
					return handleError(error, request);
				}
			}).send();
		}
	}

	private void setupSpecialtyLookup(TextWatcher validationWatcher, OnFocusChangeListener focus) {
		STFormEditField specialty = (STFormEditField) mView.findViewById(R.id.reg_specialty);
		// The specialty field is shown only when a specialty name was saved; otherwise
		// refreshSpecialties decides its visibility once the list arrives.
		if (mFormFields != null && mFormFields.containsKey("xtraSpecialty")) {
			specialty.setVisibility(View.VISIBLE);
			specialty.setText(mFormFields.getString("xtraSpecialty"));
		}

		specialty.addTextChangedListener(validationWatcher);
		specialty.setOnFocusChangeListener(focus);
		// Like the occupation field, it takes no typing and only opens the lookup.
		specialty.getTextField().setRawInputType(InputType.TYPE_NULL);

		specialty.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clicks are ignored until a non-empty specialty list has been received.
				if (mSpecialties != null) {
					Intent lookupIntent = new Intent(mActivity, EpocSpecialtyLookupActivity.class);
					lookupIntent.putExtra("specialtyList", mSpecialties);
					startActivityForResult(lookupIntent, SPECIALTY_LOOKUP_CODE);
				}
			}
		});
	}

	private void refreshSpecialties() {
		if (mFormFields.containsKey("xtraOccupationId")) {
			int occupationId = mFormFields.getInt("xtraOccupationId");
			showProgress(true);
			// Requests the specialty list for the stored occupation id and shows progress until
			// the response arrives.
			new NetReqGetSpecialties(10, occupationId).setOnResponseListener(new NetworkResponseListener() {

				@Override
				public void onSuccess(NetworkRequest request, Object result) {
					showProgress(false);
					mSpecialties = (String) result;
					View principalSpecialty = mView.findViewById(R.id.reg_specialty);

					// An empty or unparsable array is treated as having no specialties. For
					// example, "[]" has length 0, so mSpecialties becomes null, the field is
					// hidden and the specialty keys are dropped, and validate then no longer asks
					// for a specialty.
					if (mSpecialties != null) {
						try {
							JSONArray spc = new JSONArray(mSpecialties);
							if (spc.length() == 0) {
								mSpecialties = null;
							}
						} catch (JSONException e) {
							EPOCLogger.e("Failed getting specialty list");
							mSpecialties = null;
						}
					}

					if (mSpecialties != null) {
						principalSpecialty.setVisibility(View.VISIBLE);
					} else {
						principalSpecialty.setVisibility(View.GONE);
						mFormFields.remove("xtraSpecialtyId");
						mFormFields.remove("xtraSpecialty");
					}

					validate();
				}

				@Override
				public boolean onError(NetworkRequest request, STError error) {
					showProgress(false);
					// A failed fetch drops the occupation choice; updateOccupationField then
					// clears and hides both fields.
					mFormFields.remove("xtraOccupationId");
					updateOccupationField();
					mSpecialties = null;
					return handleError(error, request);
				}
			}).send(this);
		} else {
			updateOccupationField();
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results other than RESULT_OK are ignored for every request code.
		if (resultCode == Activity.RESULT_OK && requestCode == SPECIALTY_LOOKUP_CODE) {
			if (data != null) {
				String specialty = data.getExtras().getString("xtraSpecialty");
				int specialtyId = data.getExtras().getInt("xtraSpecialtyId");

				STFormEditField specialtyField = (STFormEditField) mView.findViewById(R.id.reg_specialty);
				// Only the id is stored here. Setting the text fires the validation watcher, whose
				// updateFormFields copies the field text into "xtraSpecialty" and then
				// re-validates.
				specialtyField.setText(specialty);
				mFormFields.putInt("xtraSpecialtyId", specialtyId);
			}
		} else if (resultCode == Activity.RESULT_OK && requestCode == OCCUPATION_LOOKUP_CODE) {
			if (data != null) {
				int occupationId = data.getExtras().getInt("xtraOccupationId");

				// -1 marks that no occupation was chosen before this result.
				int oldOccId = -1;
				if (mFormFields.containsKey("xtraOccupationId")) {
					oldOccId = mFormFields.getInt("xtraOccupationId");
				}

				mFormFields.putInt("xtraOccupationId", occupationId);

				// For example, old 3 and new 3 keep the specialty, while old 3 and new 5 clear it
				// and fetch the list for 5. A first choice, with old -1, always fetches.
				if (oldOccId != occupationId || oldOccId == -1) { // occupation
																	// changed,
																	// reset
																	// specialty
					mFormFields.remove("xtraSpecialty");
					mFormFields.remove("xtraSpecialtyId");
					STFormEditField specialtyField = (STFormEditField) mView.findViewById(R.id.reg_specialty);
					specialtyField.setText("");

					refreshSpecialties();
				}

				updateOccupationField();
			}
		} else if (resultCode == Activity.RESULT_OK) {
			if (requestCode == PICK_IMAGE_FROM_GALLERY) {
				if (data != null) {
					try {
						// data - 'data' is URI of image
						Uri selectedImage = data.getData();
						// The DATA column gives a file path for the crop activity. If the query
						// returns no cursor, currentPhotoPath keeps its previous value.
						String[] filePathColumn = {MediaStore.Images.Media.DATA};
						if (selectedImage != null) {
							Cursor cursor = getContext().getContentResolver().query(selectedImage,
									filePathColumn, null, null, null);
							if (cursor != null) {
								cursor.moveToFirst();
								int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
								currentPhotoPath = cursor.getString(columnIndex);
								cursor.close();
							}
							startCropImage();
						}
					} catch (Exception e) {
                        EPOCLogger.e("RegPartTwoFragment   - PICK IMAGE FROM GALLRY ERROR  ", e);

					}
				} else if (data == null) {
					// An OK result without data cannot name a picture, so the user only sees a
					// toast.
					Toast.makeText(mActivity, "File Format Not Supported", Toast.LENGTH_SHORT).show();
				}

			} else if (requestCode == CAPTURE_IMAGE_FROM_CAMERA) {
				// The camera wrote to the file from createImageFile, whose path is already in
				// currentPhotoPath.
				startCropImage();
			} else if (requestCode == CROP_IMAGE_CODE && data != null) {
				// The crop activity returns the cropped file path in the same "image-path" extra
				// it was given.
				final String path = data.getStringExtra("image-path");
				if (path == null) {
					Toast.makeText(mActivity, "error while cropping", Toast.LENGTH_SHORT).show();
					return;
				}
				// The old bitmap is recycled before the new file is decoded, so two full bitmaps
				// are not held at once.
				recycle(mPhoto);
				mPhoto = null;

				try {
					mView.findViewById(R.id.add_photo_label).setVisibility(View.GONE);
                    mPhoto = BitmapFactory.decodeFile(path);
                    // The result action is taken as the photo URI; when parsing gives null, a file
                    // URI for currentPhotoPath is used instead.
                    mCameraUri = Uri.parse(data.getAction());
                    if (mCameraUri == null) {
                        mCameraUri = Uri.fromFile(new File(currentPhotoPath));
                    }
					mProfileImage.setImageBitmap(ProfilePicLoader.getRoundedBitmap(mPhoto));
					// Saved so the photo survives view recreation and so saveUserProfilePicture
					// can find it after login.
					mFormFields.putCharSequence(EXTRA_USER_PROFILE_URI, mCameraUri.toString());
				} catch (Exception ex) {
				    EPOCLogger.e("RegPartTwoFragment   -" + "ERROR WHILE CROPPING ", ex);

				}
			}
		}
	}

	private void setupBus() {
		// Listens for STBusNotify messages for as long as the fragment keeps the registration.
		registerBusReceiver(new STBusNotify(), new STBusReceiver() {

			@Override
			public Object onReceive(Object message) {
				STBusNotify notice = (STBusNotify) message;
				// Only the TosBottomActionSheet.TosAccepted text starts account creation; other
				// bus messages are ignored. sendCreateRequest runs here only when
				// reportTosAcceptance sends nothing; otherwise its success path sends it.
				if (notice.getText().equals("TosBottomActionSheet.TosAccepted")) {
					showProgress(true);
					reportTosAcceptance();
					if (STUser.getCurrentUser() == null || !(STUser.getCurrentUser().authenticated())) {
						sendCreateRequest();
					}

				}
				return null;
			}

		});

	}

	private void reportTosAcceptance() {
		// An unauthenticated user has no acceptance to report, so nothing is sent and the bus
		// handler creates the account directly.
		if (STUser.getCurrentUser() == null || !(STUser.getCurrentUser().authenticated())) {
			return;
		}
		// For an authenticated user, the current EULA and disclaimer versions are posted first,
		// and account creation follows only if that succeeds.
		new NetReqAcceptTos(STUser.getCurrentUser().geteulaTextVersion(),
				STUser.getCurrentUser().getdisclaimerTextVersion())
						.setOnResponseListener(new NetworkResponseListener() {

					@Override
					public void onSuccess(NetworkRequest request, Object result) {
						sendCreateRequest();

					}

					@Override
					public boolean onError(NetworkRequest request, STError error) {
						showProgress(false);
						return handleError(error, request);
					}
				}).send();

	}

	private void logIn() {
		// Uses the email and password from part one; on success the confirm-info request and the
		// photo upload start one after the other without waiting for each other.
		NetReqLogin r = new NetReqLogin(mFormFields.getString("xtraEmail"), mFormFields.getString("xtraPassword"));
		r.setOnResponseListener(new NetworkResponseListener() {

			@Override
			public void onSuccess(NetworkRequest request, Object result) {
				setConfirmInformation();
				saveUserProfilePicture();
			}

			@Override
			public boolean onError(NetworkRequest request, STError error) {
				EPOCLogger.e("Couldn't log in after creating a user");
				return handleError(error, request);
			}
		}).send();
	}

	private void sendCreateRequest() {
		// When no specialty was chosen, Bundle.getInt returns 0 for the missing "xtraSpecialtyId".
		final NetReqCreateUser.UserInfo info = new NetReqCreateUser.UserInfo(10,
				mFormFields.getString("xtraFName"),
				mFormFields.getString("xtraLName"),
				mFormFields.getString("xtraPassword"), mFormFields.getString("xtraPassword"),
				mFormFields.getInt("xtraOccupationId"), mFormFields.getInt("xtraSpecialtyId"),
				mFormFields.getString("xtraZip"), mFormFields.getString("xtraEmail"));

		NetReqCreateUser crequest = new NetReqCreateUser(info);

		crequest.setOnResponseListener(new NetworkResponseListener() {

			@Override
			public void onSuccess(NetworkRequest request, Object result) {
				if (result != null) {
					NetReqCreateUser.CreateUserResponse response = (NetReqCreateUser.CreateUserResponse) result;
					// An errcode of 0 means the account exists; the same credentials are then used
					// to log in.
					if (response.getErrcode() == 0) {
						EPOCLogger.d("Registration complete");
						logSignupSuccessEvent(info);
						logIn();
					} else {
						if (isActive()) {
							showProgress(false);
							String message = "";
							int errorFlags = 0;
							// Each error string is matched by substring to a flag bit. For
							// example, errors containing ASE030002 and ASE030006 give flags 0x06,
							// so the message joins the email-taken and invalid-zip texts.
							for (String e : response.getErrors()) {
								if (e.contains("ASE030002")) {
									errorFlags |= 0x00000002;
								} else if (e.contains("ASE020004")
										|| e.contains("ASE020011")
										|| e.contains("ASE030004")) {
									errorFlags |= 0x00000001;
								} else if (e.contains("ASE030006")) {
									errorFlags |= 0x00000004;
								} else if (e.contains("ASE020001")) {
									errorFlags |= 0x00000008;
								}
							}
							boolean reset = false;

							// The checks run in this fixed order and each one overwrites reset.
							// With flags 0x06, the zip check runs last among those set and leaves
							// reset false.
							if ((errorFlags & 0x02) != 0) {
								message += mActivity.getResources().getString(R.string.reg_email_taken);
								reset = true;
							}

							if ((errorFlags & 0x01) != 0) {
								message += mActivity.getResources().getString(R.string.reg_invalid_password);
								reset = true;
							}

							if ((errorFlags & 0x04) != 0) {
								message += mActivity.getResources().getString(R.string.reg_invalid_zip);
								reset = false;
							}

							if ((errorFlags & 0x08) != 0) {
								message += mActivity.getResources().getString(R.string.reg_email_is_invalid);
								reset = true;
							}

							// When no known code matched, the generic server error is shown and
							// nothing is reset.
							if (message.length() == 0) {
								message = mActivity.getResources().getString(R.string.ln_server_error);
								reset = false;
							}

							// Reporting failure as part-two-complete is only done for the email,
							// password and invalid-email codes.
							if (reset) {
								completePartTwo(false);
							}
							logSignupFailEvent(message, info);
							showError(message);
						}
					}
				}
			}

			@Override
			public boolean onError(NetworkRequest request, STError error) {
				showProgress(false);
				// Any network failure reports part two as failed; returning true skips
				// handleError.
				completePartTwo(false);
				String message = mActivity.getResources().getString(R.string.ln_server_error);
				showError(message);
				logSignupFailEvent(message, info);
				return true;
			}
		});
		crequest.send();
	}

	/**
	 * Logs new signup success event to Amplitude
	 */
	private void logSignupSuccessEvent(NetReqCreateUser.UserInfo userInfo) {
		HashMap<String, Object> eventProperties = new HashMap<String, Object>();
		if (userInfo != null) {
			eventProperties.put("Username", userInfo.getEmail());
		}
		STMUtil.trackAmplitudeEvent("SignUp:Success", eventProperties);
	}

	/**
	 * Logs new signup failure event to Amplitude
	 * 
	 * @param errorReason
	 */
	private void logSignupFailEvent(String errorReason, NetReqCreateUser.UserInfo userInfo) {
		HashMap<String, Object> eventProperties = new HashMap<String, Object>();
		if (errorReason != null) {
			eventProperties.put("ErrorReason", errorReason);
		}
		if (userInfo != null) {
			eventProperties.put("Username", userInfo.getEmail());
		}
		// The screen name is fixed for this step, so the failure event records where signup
		// failed.
		eventProperties.put("ScreenName", "ProfessionalInfo");
		STMUtil.trackAmplitudeEvent("SignUp:Fail", eventProperties);
	}

	private void completePartTwo(boolean success) {
		Bundle b = new Bundle();
		b.putBoolean("xtraSuccess", success);
		// The host learns the outcome from the REG_PART_TWO_COMPLETE update, with the result under
		// "xtraSuccess".
		mActivity.getFragmentBus().send(new STBusRegStatusUpdate(STBusRegStatusUpdate.REG_PART_TWO_COMPLETE, b));
	}

	private void setConfirmInformation() {
		// TODO: Make sure that this request won't have to be re-sent if it
		// fails.

		new NetReqAcceptTos(STUser.getCurrentUser().geteulaTextVersion(),
				STUser.getCurrentUser().getdisclaimerTextVersion()).send();

		EPOCLogger.d("SETTING CONFIRM INFO ON SERVER");
		// The response is an Integer error code; only 0 completes part two as a success.
		NetReqSetConfirmInfo creq = new NetReqSetConfirmInfo();
		creq.setOnResponseListener(new NetworkResponseListener() {
			@Override
			public void onSuccess(NetworkRequest request, Object response) {

				int errorCode = (Integer) response;
				if (errorCode == 0) {
					completePartTwo(true);
				} else {
					showProgress(false);
					Resources resources = mView.getResources();
					showError(resources.getString(R.string.error_confirm_info));

				}
			}


			@Override
			public boolean onError(NetworkRequest request, STError error) {
				showProgress(false);
				return handleError(error, request);
			}
		});
		creq.send();

	}

	private void showError(final String message) {
		// Skipped when the fragment is not active, so no dialog is shown for a detached screen.
		if (isActive()) {
			STAlertDialog.Builder b = new STAlertDialog.Builder(mActivity).addPositiveButton(R.string.ok)
					.addText(message);

			STAlertDialog f = b.create();
			f.show(mActivity.getSupportFragmentManager(), ERROR_ALERT_TAG);
		}
	}

	private void updateFormFields() {

		// The Bundle is created on demand so the watchers work even when no arguments were given.
		if (mFormFields == null) {
			mFormFields = new Bundle();
		}

		STFormEditField fld = (STFormEditField) mView.findViewById(R.id.reg_specialty);
		// The specialty and zip are read from the fields; the occupation id is kept only by the
		// lookup result.
		mFormFields.putString("xtraSpecialty", fld.getText());

		fld = (STFormEditField) mView.findViewById(R.id.reg_zip);
		mFormFields.putString("xtraZip", fld.getText());

		// Re-syncs the occupation display, which also clears the specialty when no occupation is
		// stored.
		updateOccupationField();

		// Update the container
		mActivity.getFragmentBus().send(new STBusRegStatusUpdate(STBusRegStatusUpdate.REG_UPDATE_FORM_FIELDS, mFormFields));
	}

	private boolean validate() {
		boolean valid = false;
		EPOCLogger.d("MENU", "Calling validate() ");
		// Controls for continue button enablement
		int specialtyId = mFormFields.getInt("xtraSpecialtyId", -1);
		int occupationId = mFormFields.getInt("xtraOccupationId", -1);

		// An occupation is required, and a specialty is required only while the specialty field is
		// visible.
		boolean occupationOk = occupationId != -1 && (mView.findViewById(R.id.reg_specialty).getVisibility()
				!= View.VISIBLE || specialtyId != -1);

		String zip = mFormFields.getString("xtraZip");

		// The zip must be longer than 4 characters: "1234" fails and "12345" passes.
		valid = occupationOk && zip != null && zip.length() > 4;

		mView.findViewById(R.id.continue_btn).setEnabled(valid);

		return valid;
	}

	private void showProgress(boolean progress) {

		// Nothing is done when no view has been inflated.
		if (mView != null) {
			mView.findViewById(R.id.ln_wait).setVisibility(progress ? View.VISIBLE : View.GONE);
			// While a request runs, the continue button, the inputs and the photo icon are
			// disabled.
			mView.findViewById(R.id.continue_btn).setEnabled(!progress);
			mView.findViewById(R.id.reg_specialty).setEnabled(!progress);
			mView.findViewById(R.id.reg_zip).setEnabled(!progress);
			mView.findViewById(R.id.reg_degree).setEnabled(!progress);
			mView.findViewById(R.id.add_photo_icon).setEnabled(!progress);

		}
	}

	/**
	 * Launch dialog for user to upload picture from gallery or camera
	 */
	@SuppressLint("NewApi")
	private void launchUserProfilePicDialog() {

		List<String> options = new ArrayList<>();
		options.add(getString(R.string.profile_edit_option_gallery));
		PackageManager pm = mActivity.getPackageManager();
		// The camera option is added when the device reports any, a back or a front camera.
		if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY) || pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)
				|| pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
			// Only offer the camera option if the device has a camera
			options.add(getString(R.string.profile_edit_option_camera));
		}

		/* Launch the alert with the available options */

		final String[] items = options.toArray(new String[] {});
		ArrayAdapter<String> adapter = new ArrayAdapter<>(mActivity, R.layout.directory_simple_list_item,
				android.R.id.text1, items);

		PDAlertDialog.Builder builder = new PDAlertDialog.Builder(mActivity);
		builder.setTitle(R.string.directory_select_image);
		builder.setAdapter(adapter, new PDAlertDialog.OnItemClickListener() {

			@Override
			public void onItemClick(PDAlertDialog dialog, AdapterView<?> parent, View view, int position, long id) {

				// 105 picks from the gallery, 104 captures with the camera
				int action = (items[position].equals(getString(R.string.profile_edit_option_gallery)))
						? 105
						: 104;

				checkPermissionAndPerformAction(action);
				dialog.dismiss();
			}
		});

		builder.setPositiveButton(R.string.cancelButton, null);
		PDAlertDialog alert = builder.create();
		alert.show(mActivity.getSupportFragmentManager(), "select_image");

	}

	private void checkPermissionAndPerformAction(int action) {

		// Both storage permissions are always requested; the camera permission is added only for
		// capture.
		List<String> permissions = new ArrayList<>(Arrays
				.asList(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE,
						Manifest.permission.WRITE_EXTERNAL_STORAGE }));

		if (action == 104) {
			permissions.add(Manifest.permission.CAMERA);
		}

		// The action doubles as the request code, so a later grant comes back to
		// onPermissionGranted with 104 or 105. When the permissions are already held, the action
		// runs right away.
		boolean hasPermission = PermissionManagerUtility.hasPermission(getActivity(),
				permissions.toArray(new String[permissions.size()]), "These permissions are required to set photo.",
				action);

		if (hasPermission) {
			performAction(action);
		}
	}

	private void performAction(int action) {
		// Any code other than 104 opens the gallery.
		if (action == 104) {
			dispatchTakePictureIntent();
		} else {
			dispatchGalleryIntent();
		}
	}

	private void dispatchGalleryIntent() {
		Intent pickIntent = new Intent(Intent.ACTION_PICK);
		pickIntent.setType("image/*");
		// restrict to in-device pictures only
		pickIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

		startActivityForResult(pickIntent, PICK_IMAGE_FROM_GALLERY);

	}

	private void dispatchTakePictureIntent() {

		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		try {
			File imageFile = createImageFile();
			if (imageFile != null) {
				// The FileProvider authority is the package name plus ".provider" and must match a
				// provider declared in the manifest, or getUriForFile throws.
				Uri photoUri = FileProvider.getUriForFile(getContext(),
						getContext().getPackageName() + ".provider", imageFile);
				// The camera writes the full image into this file; the result intent is not read.
				takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
				startActivityForResult(takePictureIntent, CAPTURE_IMAGE_FROM_CAMERA);
			}
		} catch (IOException ex) {
			// When no file can be created, the camera is never launched and the user sees a toast.
			EPOCLogger.e("Cannot create file");
			Toast.makeText(mActivity, "Unable to create photo file", Toast.LENGTH_SHORT).show();
		} catch (ActivityNotFoundException ex) {
			// ignore.
		}
	}

	private void recycle(Bitmap photo) {
		if (photo != null) {
			photo.recycle();
		}
	}

	private void startCropImage() {
		Intent intent = new Intent(mActivity, CropImage.class);
		// Asks for a square 1:1 crop scaled to 100 by 100 pixels.
		intent.putExtra("image-path", currentPhotoPath);
		intent.putExtra("scale", true);
		intent.putExtra("outputX", 100);
		intent.putExtra("outputY", 100);
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		startActivityForResult(intent, CROP_IMAGE_CODE);
	}


	private String getSelectedPicturePath() {
        String strPath = null;
		if (mCameraUri != null) {
			// A content URI is resolved to a file path through the DATA column; any other scheme,
			// such as file, uses the URI path directly.
			if ("content".equals(mCameraUri.getScheme())) {

                Cursor cursor = mActivity.getContentResolver().query(mCameraUri,
                        new String[] { android.provider.MediaStore.Images.ImageColumns.DATA }, null, null, null);
                cursor.moveToFirst();
                strPath = cursor.getString(0);
                cursor.close();

            } else {
                strPath = mCameraUri.getPath().toString();
            }
        }
		return strPath;
	}
	
	private void saveUserProfilePicture() {

		String strPath = getSelectedPicturePath();

		// With no photo chosen, nothing is uploaded.
		if (strPath != null) {
			UserProfilePhotoUploader ul = new UserProfilePhotoUploader(this, strPath);
			ul.send();
		}
	}

	@Override
	public void photoUploadingDidFinish(String custUUID) {

		// An empty id is only logged; registration has already completed by this point.
		if (TextUtils.isEmpty(custUUID)) {
            EPOCLogger.e("RegPartTwoFragment   -" + "Error in user profile picture saving ");
		}
	}

    /*
     * Launches the camera once permission is granted
     */
    public PermissionManager.ResultCallback permissionCallback = new PermissionManager.ResultCallback() {
        @Override
        public void onPermissionGranted(int requestCode) {

            dispatchTakePictureIntent();
        }

        @Override
        public void onPermissionDenied(int requestCode) {

        }
    };

    @Override
    public void onPermissionGranted(int requestCode) {
        // The request code is the action passed to hasPermission, so 104 opens the camera and 105
        // opens the gallery.
        performAction(requestCode);

    }

    /**
     * A denial leaves the photo unchanged.
     */
    @Override
    public void onPermissionDenied(int requestCode) {

    }

}
