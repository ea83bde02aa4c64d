/*
 * Screen where the user confirms their first name, last name, specialty and work zip code, and can
 * optionally add a profile photo. When its view is created it loads the full profile from the
 * server and fills the form; a shared text watcher keeps the continue button enabled only while
 * the form is valid. Pressing continue, or receiving an account-info bus message, saves the
 * profile. A successful save sends the confirm-info request and starts the photo upload, and a
 * successful confirmation advances the app's initialization state. Network callbacks pass results
 * through handleAsync as tagged bundles, and onHandleAsync routes them by tag.
 */
package com.melsanex.stm.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.melsanex.directory.fragment.dialog.PDAlertDialog;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.R;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.bus.STBusConfAccountInfo;
import com.melsanex.stm.bus.STBusConfAcctJoin;
import com.melsanex.stm.bus.STBusReceiver;
import com.melsanex.stm.data.model.STFullProfile;
import com.melsanex.stm.io.net.NetworkRequest;
import com.melsanex.stm.io.net.NetworkRequest.NetworkResponseListener;
import com.melsanex.stm.io.net.STError;
import com.melsanex.stm.io.net.colleagues.NetReqSetConfirmInfo;
import com.melsanex.stm.io.net.colleagues.ProfilePicLoader;
import com.melsanex.stm.io.net.colleagues.UserProfilePhotoUploader;
import com.melsanex.stm.io.net.colleagues.UserProfilePhotoUploaderListener;
import com.melsanex.stm.io.net.regpro.NetReqGetFullProfile;
import com.melsanex.stm.io.net.regpro.NetReqSaveProfile;
import com.melsanex.stm.ui.STBaseFragmentActivity;
import com.melsanex.stm.ui.SpecialtyLookupActivity;
import com.melsanex.stm.ui.custom.STAlertDialog;
import com.melsanex.stm.ui.custom.STFormEditField;
import com.melsanex.stm.user.STUser;
import com.melsanex.stm.util.STMUtil;
import com.melsanex.stm.util.TextWatcherAdapter;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements the uploader listener so the result of the profile photo upload comes back to
 * photoUploadingDidFinish.
 */
public class ConfirmAccountFragment extends STBaseFragment implements UserProfilePhotoUploaderListener {

    private STFormEditField firstName = null;
    private STFormEditField lastName = null;
    private STFormEditField specialty = null;
    private STFormEditField workzip = null;

    /**
     * Set in onAttach by casting the host activity, so this fragment can only be attached to an
     * STBaseFragmentActivity.
     */
    private STBaseFragmentActivity mActivity = null;
    private View mView = null;

    /**
     * Set only from the specialty lookup result; loading the profile fills the specialty text but
     * not this id.
     */
    private String specialtyId = null;

    /**
     * Bundle keys for loaded profile values and tags that route async results in onHandleAsync.
     */
    public static final String TAG_FIRSTNAME = "respFirstName";
    public static final String TAG_LASTNAME = "respLastName";
    public static final String TAG_SPECIALTY = "respSpecialty";
    public static final String TAG_WORK_ZIP = "respWorkZip";
    public static final String TAG_GET_PROFILE = "GetProfileInfoResponse";
    public static final String TAG_SAVE_PROFILE = "SaveProfileResponse";

    public static final String TAG_RESPONSE = "response";
    public static final String TAG_CONFIRM_INFO = "SetConfirmInfoResponse";

    private static final String ERROR_ALERT_TAG = "ConfirmInfoFragmentErrorMessage";

    /**
     * Codes passed to showValidationError to choose the alert message.
     */
    private static final int ERROR_TYPE_SAVE_PROFILE = 0;
    private static final int ERROR_TYPE_CONFIRM_INFO = 1;

    /**
     * Request codes must stay distinct because onActivityResult routes on them.
     */
    private static final int PICK_IMAGE_FROM_GALLERY = 510;
    private static final int CAPTURE_IMAGE_FROM_CAMERA = 511;
    private static final int SPECIALTY_LOOKUP_CODE = 3456;

    /**
     * Built once when the class loads, from the external storage root.
     */
    private static final String DIR = Environment.getExternalStorageDirectory() + "/melsanex/";
    private static final String TEMP_PHOTO_FILE = DIR + ".tempPhoto_melsanex";
    private static final int CROP_IMAGE_CODE = 512;
    /**
     * Set only after a crop succeeds; when it is non-null, saveUserProfilePicture has a photo to
     * upload.
     */
    private Uri mCameraUri;
    private Bitmap mPhoto;
    private ImageView mProfileImage;

    /**
     * Reused for every save; each save overwrites its four fields with the current form values.
     */
    private STFullProfile mChangedData = new STFullProfile();

    private File mDir = new File(DIR);
    /**
     * One temp file is shared by the gallery copy, the camera output, the cropper input and the
     * final decode.
     */
    private File mTempfile = new File(TEMP_PHOTO_FILE);

    /**
     * With a null bundle the fragment is created with no arguments.
     */
    public static ConfirmAccountFragment newInstance(Bundle bundle) {
        ConfirmAccountFragment fragment = new ConfirmAccountFragment();
        if (bundle != null) {
            fragment.setArguments(bundle);
        }
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (STBaseFragmentActivity) activity;
        // Registered on attach so a bus message can start a save even before the user touches the
        // button.
        setupBus();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        mView = inflater.inflate(R.layout.frag_conf_account, container, false);
        setupFields();
        // The profile is fetched each time the view is created, so recreating the view reloads the
        // fields from the server.
        getProfileFromService();
        return mView;

    }

    private void setupBus() {
        // Runs the same save as the continue button; the bus data is ignored.
        registerBusReceiver(new STBusConfAccountInfo(), new STBusReceiver() {
            @Override
            public Object onReceive(Object data) {
                saveProfileToService();
                return null;
            }
        });

    }

    private void setupFields() {

        Button helpButton = (Button) mView.findViewById(R.id.reg_need_help);
        if (helpButton != null) {
                helpButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        STMUtil.dialSupport(mActivity);
                    }
                });
        }

        firstName = (STFormEditField) mView.findViewById(R.id.confinfo_firstname);
        lastName = (STFormEditField) mView.findViewById(R.id.confinfo_lastname);

        specialty = (STFormEditField) mView.findViewById(R.id.conf_info_specialty);

        workzip = (STFormEditField) mView.findViewById(R.id.confinfo_zip);

        // Tapping the specialty field opens the lookup screen; its result is handled in
        // onActivityResult.
        specialty.setOnClickListener(new OnClickListener() {

            public void onClick(View view) {

                Intent intent = new Intent(mActivity, SpecialtyLookupActivity.class);
                startActivityForResult(intent, SPECIALTY_LOOKUP_CODE);

            }

        });

        // One watcher is shared by all four fields, so any edit re-checks the whole form. Text set
        // from the loaded profile also triggers it.
        TextWatcherAdapter watcher = new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable s) {
                validate();
            }
        };

        firstName.addTextChangedListener(watcher);
        lastName.addTextChangedListener(watcher);
        specialty.addTextChangedListener(watcher);
        workzip.addTextChangedListener(watcher);

        mView.findViewById(R.id.continue_btn).setOnClickListener(new OnClickListener() {

            public void onClick(View view) {

                saveProfileToService();

            }

        });

        mProfileImage = (ImageView) mView.findViewById(R.id.add_photo_icon);
        mProfileImage.setOnClickListener(new View.OnClickListener() {
            
            public void onClick(View v) {
                launchUserProfilePicDialog();
                
            }
        });

        // Runs each time the fields are set up, that is, whenever the view is created.
        STAppControl.getInstance().initializeProviderDirectory();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // The specialty result is checked first; the other request codes are handled only when
        // this one does not match.
        if ((resultCode == Activity.RESULT_OK) && (requestCode == SPECIALTY_LOOKUP_CODE)) {

            if (intent != null) {
                // The lookup screen returns the display name and the id as separate extras; only
                // the name goes into the field.
                String specialtyNm = intent.getExtras().getString("xtraSpecialtyName");
                specialtyId = intent.getExtras().getString("xtraSpecialtyId");
                specialty.getTextField().setText(specialtyNm);
            }

        } else if (resultCode == Activity.RESULT_OK) {
            // The picked content is copied into the temp file so that the cropper can work on a
            // plain file path.
            if (requestCode == PICK_IMAGE_FROM_GALLERY && intent != null) {
                try {
                    InputStream inputStream = getActivity().getContentResolver().openInputStream(intent.getData());
                    try {
                        FileOutputStream fileOutputStream = new FileOutputStream(mTempfile);
                        try {
                            UserProfilePhotoUploader.copyStream(inputStream, fileOutputStream);
                        } finally {
                            fileOutputStream.close();
                        }
                    } finally {
                        inputStream.close();
                    }
                    // Cropping starts only after both streams are closed. If the copy throws, the
                    // error is logged and no crop starts.
                    startCropImage();
                } catch (Exception e) {
                    EPOCLogger.e("RegPartTwoFragment   - PICK IMAGE FROM GALLRY ERROR  ", e);
                }
            } else if ((requestCode == PICK_IMAGE_FROM_GALLERY) && intent == null) {
                // A gallery result with no intent gives the user a short message and nothing else.
                Toast.makeText(mActivity, "File Format Not Supported", Toast.LENGTH_SHORT).show();
            } else if (requestCode == CAPTURE_IMAGE_FROM_CAMERA) {
                // The camera was told to write into the temp file, so no intent data is needed
                // before cropping.
                startCropImage();
            } else if (requestCode == CROP_IMAGE_CODE && intent != null) {
                // The cropper returns the image path as an extra; a missing path is reported as a
                // crop error.
                String path = intent.getStringExtra("image-path");
                if (path == null) {
                    Toast.makeText(mActivity, "error while cropping", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The previous bitmap is recycled before it is replaced, so its memory is freed
                // early.
                recycle(mPhoto);
                mPhoto = null;
                try {
                    mView.findViewById(R.id.add_photo_label).setVisibility(View.GONE);
                    // Decodes the temp file, whose path was handed to the cropper, rather than the
                    // returned path.
                    mPhoto = BitmapFactory.decodeFile(mTempfile.getPath());
                    // A file URI, so getSelectedPicturePath later takes its plain-path branch.
                    mCameraUri = Uri.fromFile(mTempfile);
                    mProfileImage.setImageBitmap(ProfilePicLoader.getRoundedBitmap(mPhoto));
                } catch (Exception e) {
                    EPOCLogger.e("RegPartTwoFragment   -ERROR WHILE CROPPING ", e);
                }

            }
        }
    }

    /**
     * First name, last name and specialty must each be non-empty. If any is empty the button is
     * disabled and the zip is never checked. The zip must be exactly 5 or 9 characters long: for
     * "12345" or "123456789" rc stays true, while "1234" or "12345-6789" (10 characters) makes it
     * false.
     */
    private boolean validate() {

        boolean rc = true;

        int len = ((STFormEditField) mView.findViewById(R.id.confinfo_firstname)).getTextField().getText().length();
        if (len > 0)
            len = 1;
        else
            rc = false;

        len = ((STFormEditField) mView.findViewById(R.id.confinfo_lastname)).getTextField().getText().length();
        if (len > 0)
            len = 1;
        else
            rc = false;

        len = ((STFormEditField) mView.findViewById(R.id.conf_info_specialty)).getTextField().getText().length();
        if (len > 0)
            len = 1;
        else
            rc = false;

        // An early return leaves the zip unchecked, since the button is disabled anyway.
        if (!rc) {
            mView.findViewById(R.id.continue_btn).setEnabled(false);
            return rc;
        }

        len = ((STFormEditField) mView.findViewById(R.id.confinfo_zip)).getTextField().getText().length();
        if (len == 5 || len == 9)
            len = 1;
        else
            rc = false;

        // Reached only when the first three fields passed, so rc now depends on the zip length
        // alone.
        mView.findViewById(R.id.continue_btn).setEnabled(rc);

        return rc;
    }

    private void showProgress(boolean show) {
        mView.findViewById(R.id.confinfo_wait).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Maps an error type to a message; any code other than the two known types shows the generic
     * server error.
     */
    private void showValidationError(int rc) {

        int errorMessageId = 0;

        switch (rc) {
        case ERROR_TYPE_SAVE_PROFILE:
            errorMessageId = R.string.error_saving_profile;
            break;
        case ERROR_TYPE_CONFIRM_INFO:
            errorMessageId = R.string.error_confirm_info;
            break;
        default:
            errorMessageId = R.string.ln_server_error;
            break;
        }

        new STAlertDialog.Builder(mActivity).addPositiveButton(R.string.ok).addText(errorMessageId).create().show(mActivity.getSupportFragmentManager(), ERROR_ALERT_TAG);
    }

    /**
     * Called only after the profile save has returned 0.
     */
    private void setConfirmInformation() {

        EPOCLogger.d("SETTING CONFIRM INFO ON SERVER");

        // The progress indicator stays visible until the confirm result arrives. On success it is
        // not hidden here, because the flow moves on to the next step.
        showProgress(true);

        // Sends false before the request; onHandleAsync sends true if confirmation fails.
        mActivity.getFragmentBus().send(new STBusConfAcctJoin(false));

        // Set the confirm info on the server
        new NetReqSetConfirmInfo().setOnResponseListener(new NetworkResponseListener() {

            @Override
            public void onSuccess(NetworkRequest request, Object response) {

                Bundle data = new Bundle();
                // A null response becomes 1, which onHandleAsync treats as failure because only 0
                // counts as success.
                int rc = (response != null) ? ((Integer) response).intValue() : 1;
                data.putInt(TAG_RESPONSE, rc);
                handleAsync(TAG_CONFIRM_INFO, data);

            }

            @Override
            public boolean onError(NetworkRequest request, STError error) {
                return handleError(error, request);
            }

        }).send();

        /* Save user profile image */
        saveUserProfilePicture();
    }

    /**
     * Copies the current form values into mChangedData and sends it. The specialty is sent as its
     * id, which may still be null if no lookup was made.
     */
    private void saveProfileToService() {

        mChangedData.setFirstName(firstName.getTextField().getText().toString());
        mChangedData.setLastName(lastName.getTextField().getText().toString());
        mChangedData.setPrimarySpecialtyId(specialtyId);
        mChangedData.setWorkZip(workzip.getTextField().getText().toString());

        // Save changes
        new NetReqSaveProfile(mChangedData).setOnResponseListener(new NetworkResponseListener() {

            @Override
            public void onSuccess(NetworkRequest request, Object response) {

                // A null success response ends the flow here, with no follow-up and no error
                // shown.
                if (response != null) {
                    Bundle data = new Bundle();
                    data.putInt(TAG_RESPONSE, (Integer) response);
                    handleAsync(TAG_SAVE_PROFILE, data);
                }

            }

            @Override
            public boolean onError(NetworkRequest request, STError error) {
                return handleError(error, request);
            }

        }).send();

    }

    /**
     * Loads the full profile; its values reach the fields through onHandleAsync.
     */
    private void getProfileFromService() {

        // Add listener for profile information
        new NetReqGetFullProfile().setOnResponseListener(new NetworkResponseListener() {

            @Override
            public void onSuccess(NetworkRequest request, Object response) {

                if (response != null) {

                    STFullProfile profile = (STFullProfile) response;

                    Bundle data = new Bundle();
                    // The error code is always stored, but the field strings are added only when
                    // it is 0.
                    data.putInt(TAG_RESPONSE, profile.getErrorCode());

                    if (profile.getErrorCode() == 0) {
                        data.putString(TAG_FIRSTNAME, profile.getFirstName());
                        data.putString(TAG_LASTNAME, profile.getLastName());
                        data.putString(TAG_SPECIALTY, profile.getPrimarySpecialty());
                        data.putString(TAG_WORK_ZIP, profile.getWorkZip());

                    } else {
                        EPOCLogger.e("Error reading profile");
                    }

                    handleAsync(TAG_GET_PROFILE, data);

                } else {
                    // A null response is logged, and nothing is posted, so the fields stay empty.
                    EPOCLogger.e("Error reading profile");
                }
            }

            @Override
            public boolean onError(NetworkRequest request, STError error) {
                return handleError(error, request);
            }

        }).send();

    }

    @Override
    public void onHandleAsync(String tag, Bundle data) {

        if (tag.equals(TAG_CONFIRM_INFO)) {

            // Only a response of 0 means the server accepted the confirmation.
            if (data.getInt(TAG_RESPONSE) == 0)

            {
                EPOCLogger.d("SUCCESS!!! FROM SERVER CONFIRMING INFO");

                // Advance the initialization state and move on to the next step
                STAppControl.getInstance().getPreferenceManager().setInitializationState(2);
                // The state is written before goNextStep so that the next step sees the new
                // initialization state.
                STAppControl.getInstance().getInitManager().goNextStep(activity());
            } else {
                showValidationError(ERROR_TYPE_CONFIRM_INFO);
                showProgress(false);

                // Sends true after a failure; setConfirmInformation sent false before the request.
                mActivity.getFragmentBus().send(new STBusConfAcctJoin(true));
            }
        }

        else if (tag.equals(TAG_GET_PROFILE)) {

            // A non-zero code leaves the fields as they were.
            if (data.getInt(TAG_RESPONSE) == 0) {

                firstName.getTextField().setText(data.getString(TAG_FIRSTNAME));
                lastName.getTextField().setText(data.getString(TAG_LASTNAME));
                specialty.getTextField().setText(data.getString(TAG_SPECIALTY));
                workzip.getTextField().setText(data.getString(TAG_WORK_ZIP));

                // Names are locked once a profile has been saved before, or for an enterprise
                // user.
                if (STAppControl.getInstance().getPreferenceManager().getHasSavedProfile() || STUser.getCurrentUser().isEnterprise()) {
                    firstName.setEnabled(false);
                    lastName.setEnabled(false);
                }

            }
        } else if (tag.equals(TAG_SAVE_PROFILE)) {

            if (data.getInt(TAG_RESPONSE) == 0) {
                // Profile saved, now confirm the account info
                setConfirmInformation();
            } else {
                // Only the alert is shown; progress was not turned on for the save, so there is
                // nothing to hide.
                showValidationError(ERROR_TYPE_SAVE_PROFILE);

            }

        }
    }

    /**
     * The gallery option is always first. The camera option is added when the device reports any,
     * back or front camera.
     */
    private void launchUserProfilePicDialog() {

        List<String> itemList = new ArrayList<String>();
        itemList.add(getString(R.string.profile_edit_option_gallery));

        PackageManager pm = mActivity.getPackageManager();

        if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY) || pm.hasSystemFeature(PackageManager.FEATURE_CAMERA) || pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
            // Device has camera
            itemList.add(getString(R.string.profile_edit_option_camera));
        }

        // The list holds one or two items, so the array holds one or two labels in the same order
        // as the dialog rows.
        final String[] selectPictureitems = itemList.toArray(new String[1]);
        ArrayAdapter<String> itemListAdapter = new ArrayAdapter<String>(mActivity, R.layout.directory_simple_list_item, android.R.id.text1, selectPictureitems);
        PDAlertDialog.Builder builder = new PDAlertDialog.Builder(getActivity());
        builder.setTitle(R.string.directory_select_image);
        builder.setAdapter(itemListAdapter, new PDAlertDialog.OnItemClickListener() {

            public void onItemClick(PDAlertDialog dialog, AdapterView<?> parent, View itemView, int position, long id) {
                // Creates the folder before either picker writes the temp file; mkdir makes only
                // the last directory level.
                if (!mDir.exists()) {
                    mDir.mkdir();
                }

                String pickerType = selectPictureitems[position];
                // The tapped row is dispatched by comparing its label with the option strings.
                if (pickerType.equals(getString(R.string.profile_edit_option_gallery))) {
                    Intent intent = new Intent(Intent.ACTION_PICK);
                    intent.setType("image/*");
                    intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                    startActivityForResult(intent, PICK_IMAGE_FROM_GALLERY);

                } else if (pickerType.equals(getString(R.string.profile_edit_option_camera))) {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The camera writes straight into the temp file, which onActivityResult later
                    // crops.
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mTempfile));
                    intent.putExtra("return-data", false);
                    // Extra asking the camera app to start with the front-facing camera.
                    intent.putExtra("android.intent.extras.CAMERA_FACING", Camera.CameraInfo.CAMERA_FACING_FRONT);
                    startActivityForResult(intent, CAPTURE_IMAGE_FROM_CAMERA);

                }
                dialog.dismiss();
            }
        });

        builder.setPositiveButton(R.string.cancelButton, null);
        builder.create().show(mActivity.getSupportFragmentManager(), "select_image");
    }

    /**
     * Null-safe, because no photo exists before the first crop.
     */
    private void recycle(Bitmap imageBmp) {
        if (imageBmp != null) {
            imageBmp.recycle();
        }
    }

    /**
     * The cropper gets the temp file path and is asked for a 100 by 100 square output.
     */
    private void startCropImage() {
        Intent intent = new Intent(mActivity, CropImage.class);
        intent.putExtra("image-path", new File(TEMP_PHOTO_FILE).getPath());
        intent.putExtra("scale", true);
        intent.putExtra("outputX", 100);
        intent.putExtra("outputY", 100);
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);

        startActivityForResult(intent, CROP_IMAGE_CODE);
    }

    /**
     * Returns null when no crop has finished. A content URI is resolved through the DATA column,
     * and any other URI is used by its path; the URI set in onActivityResult is a file URI.
     */
    private String getSelectedPicturePath() {
        String selectedImagePath = null;
        if (mCameraUri != null) {
            String scheme = mCameraUri.getScheme();
            if ("content".equals(scheme)) {
                String[] filePathColumn = new String[] { MediaStore.Images.Media.DATA };
                Cursor cursor = mActivity.getContentResolver().query(mCameraUri, filePathColumn, null, null, null);
                cursor.moveToFirst();
                int columnIndex = 0;
                selectedImagePath = cursor.getString(columnIndex);
                cursor.close();
            } else {
                selectedImagePath = mCameraUri.getPath().toString();
            }
        }
        return selectedImagePath;
    }

    private void saveUserProfilePicture() {
        // Uploads only when a cropped photo exists; otherwise nothing is sent.
        String selectedImagePath = getSelectedPicturePath();
        if (selectedImagePath != null) {
            UserProfilePhotoUploader profilePhotoUploader = new UserProfilePhotoUploader(this, selectedImagePath);
            profilePhotoUploader.send();
        }
    }

    @Override
    public void photoUploadingDidFinish(String result) {
        // A null or empty result is logged as a failed upload; a non-empty result produces no
        // action.
        if (TextUtils.isEmpty(result)) {
            EPOCLogger.e("ConfirmAccountFragment   - Error in user profile picture saving ");
        }
    }
}
