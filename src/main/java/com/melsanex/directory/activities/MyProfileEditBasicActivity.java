/*
 * Edits the basic section of the user's own directory profile: first and last name, gender, photo,
 * spoken languages, and primary and secondary specialties with a board-certification answer for
 * each. Values are read from the inherited mProfile in createActivity, and each edit writes
 * straight back to it. The save hooks validateChanges, bindToProfile, getJsonProfile and
 * onProfileWillSave then report on, copy out or upload that state. A new photo is taken through a
 * permission check, then the camera or gallery, then a square crop screen, and pin listeners are
 * notified around that trip out of the app. Name fields pass through an ASCII filter and a shared
 * TextWatcher that rewrites typed text into capitalised words.
 */
package com.melsanex.directory.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.melsanex.cl.CLConstants;
import com.melsanex.directory.R;
import com.melsanex.directory.data.DirectoryConstants;
import com.melsanex.directory.data.Gender;
import com.melsanex.directory.data.Ternary;
import com.melsanex.directory.data.adapters.ShowPreviousSelectedAdapter;
import com.melsanex.directory.fragment.dialog.PDAlertDialog;
import com.melsanex.directory.integration.HostApp;
import com.melsanex.directory.integration.PDBridge;
import com.melsanex.directory.integration.ShouldPinDisabledTemp;
import com.melsanex.directory.net.data.DirectoryAsyncBitMapLoader;
import com.melsanex.directory.net.data.DirectoryUtils;
import com.melsanex.directory.sqllite.data.DBLanguage;
import com.melsanex.directory.sqllite.data.DBSpecialty;
import com.melsanex.directory.util.Strings;
import com.melsanex.directory.view.DeletableItemAnimation;
import com.melsanex.directory.view.LabeledCell;
import com.melsanex.epocutil.ImageFilePath;
import com.melsanex.epocutil.permission.PermissionManager;
import com.melsanex.epocutil.permission.PermissionManagerUtility;
import com.melsanex.epocutil.permission.PermissionUtils;
import com.melsanex.logger.EPOCLogger;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements PermissionManager.ResultCallback so that permission answers requested for the photo
 * flow come back into onPermissionGranted and onPermissionDenied; createActivity registers this
 * instance as the callback.
 */
public class MyProfileEditBasicActivity extends EditProfileBaseActivity implements PermissionManager.ResultCallback {

    /**
     * Ids passed to createDialogs to choose which dialog to build; they are only compared in its
     * switch.
     */
    private static final int GENDER_DIALOG = 500;
    private static final int IMAGE_SELECT = 501;
    private static final int PRIMARY_SPECIALTY_CERTIFIED = 502;
    private static final int SECONDARY_SPECIALTY_CERTIFIED = 503;
    /**
     * Request codes for the photo flow. The camera or gallery result leads to the crop screen, and
     * the crop result sets the photo; onActivityResult tells them apart by these values.
     */
    private static final int PICK_IMAGE_FROM_GALLERY = 510;
    private static final int CAPTURE_IMAGE_FROM_CAMERA = 511;
    private static final int CROP_IMAGE_CODE = 512;

    /**
     * Request codes for the child picker screens. onActivityResult tests every request code in one
     * if-else chain, so a code equal to another one would be handled by whichever branch comes
     * first.
     */
    private static final int LANGUAGE_RETURN_CODE = 1;
    private static final int PRIMARY_SPECIALTY_RETURN_CODE = 2;
    private static final int SECONDARY_SPECIALTY_RETURN_CODE = 3;

    private LabeledCell mFirstNameCell;
    private LabeledCell mLastNameCell;
    private TextView mGender;
    private ImageView mProfileImage;
    /**
     * Bitmap currently shown in the photo view. It is recycled before each replacement, and a
     * non-null value adds the "Remove Photo" choice to the image dialog.
     */
    private Bitmap mPhoto;

    private LinearLayout mForeignLanguagesGroup;

    private View mPrimarySpecialtyPresentGroup;
    private TextView mAddPrimarySpecialtyTextView;
    private View mPrimarySpecialtyAddGroup;
    private TextView mPrimarySpecialty;
    private TextView mPrimarySpecialtyCertified;

    private View mSecondarySpecialtyPresentGroup;
    private View mSecondarySpecialtyAddGroup;
    private TextView mSecondarySpecialty;
    private TextView mSecondarySpecialtyCertified;
    private ProgressBar mProgressBar;

    /**
     * Location of the newly cropped photo. It is set from the crop result, or to an empty Uri when
     * the photo is removed; onProfileWillSave turns it into a file path for upload, and null means
     * no new photo was chosen.
     */
    private Uri mCameraUri;
    /**
     * File handed to the crop screen. createImageFile sets it for the camera and ImageFilePath
     * sets it for the gallery; when it is null, checkAndStartCrop shows a toast instead of
     * cropping.
     */
    private String currentPhotoPath;

    /**
     * Static so that filterInput, which is shared by both name fields, can pick the focused one to
     * rewrite.
     */
    public static TextView mFirstname;
    public static TextView mLastname;

    /**
     * A single watcher instance is attached to both name fields; filterInput removes it and adds
     * it back around its own setText call.
     */
    public static TextWatcher textWatcher;
    /**
     * Caret position worked out in onTextChanged and applied by filterInput after it replaces the
     * field text.
     */
    private int cursorPosition;
    /**
     * Fair lock held from the start of a language-row delete animation until the list is rebuilt,
     * so only one row deletion animates at a time.
     */
    private Lock animationLock = new ReentrantLock(true);
    /**
     * Receivers of the pin notice sent around the camera, gallery and crop screens.
     */
    public  ArrayList<ShouldPinDisabledTemp> pinEnabledListeners = new ArrayList<ShouldPinDisabledTemp>();

    /**
     * Appends with no duplicate check; createActivity adds the bridge instance each time it runs.
     */
    public void addShouldPinDisabledListener(ShouldPinDisabledTemp listener) {
        pinEnabledListeners.add(listener);
    }

    /**
     * Called with true before leaving for the camera or gallery, and with false when the crop
     * result comes back or the user backs out without a photo.
     */
    public void notifyShouldPinTempDisabled(boolean pinEnabled) {
        for (ShouldPinDisabledTemp listener : pinEnabledListeners) {
            listener.shouldPinTempDisabled(pinEnabled);
        }
    }


    public MyProfileEditBasicActivity() {
        super(0, true);
        EPOCLogger.e(this, "***** CONSTRUCTOR called.......");
    }

    @Override
    protected void createActivity(Bundle savedInstanceState) {
        super.createActivity(savedInstanceState);
        addShouldPinDisabledListener(PDBridge.getInstance());
        EPOCLogger.e(this, "***** CREATEACTIVITY() called.......");
        // Routes permission results to this activity, so a granted request continues in
        // onPermissionGranted.
        PermissionManager.getInstance().setCallback(this);
        mFirstNameCell = findViewById(R.id.firstNameCell);
        mFirstname = findViewById(R.id.firstname);


        textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // More than one character changed at once, as with a paste or a suggestion. The
                // caret is then put at the end of the text with spaces removed plus one for each
                // word that follows whitespace. For "ann  lee" that is 6 + 1 = 7, which is the end
                // of "Ann Lee" once filterInput collapses the double space.
                if (count > 1) {
                    int space = 0;
                    for (int i = 0; i < s.length(); i++) {
                        if (i > 0 && Character.isWhitespace(s.charAt(i - 1)) && !Character.isWhitespace(s.charAt(i))) {
                            space++;
                        }
                    }

                    // The pattern removes only plain space characters; other whitespace still
                    // counts toward the length.
                    String temp = s.toString().replaceAll("( )+", "");
                    cursorPosition = temp.length() + space;
                } else {
                    // For a single typed character the caret goes just after it; typing one
                    // character at index 3 gives 4.
                    cursorPosition = start + count;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit, including the setText calls below, runs filterInput. Any exception
                // is logged, so a bad rewrite does not end the activity.
                try {
                    filterInput(s.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                    EPOCLogger.e("An error occurred while setting rules to First/Last name.", e);
                }
            }
        };
        mFirstname.addTextChangedListener(textWatcher);

        mLastNameCell = findViewById(R.id.lastNameCell);
        mLastname = findViewById(R.id.lastname);
        mLastname.addTextChangedListener(textWatcher);
        // Names are read-only when a profile already exists, or for enterprise users of one
        // specific host app.
        if (mProfile.isHasProfile() || (PDBridge.getInstance().getHostApp() == HostApp.STM && PDBridge.getInstance().isEnterpriseUser())) {
            mFirstNameCell.setClickable(false);
            mLastNameCell.setClickable(false);
            mFirstname.setEnabled(false);
            mLastname.setEnabled(false);
        }
        mGender = findViewById(R.id.gender);
        mProfileImage = findViewById(R.id.photo);
        mProgressBar = findViewById(R.id.image_progress);
        // Tapping the photo opens the Gallery, Camera or Remove Photo chooser.
        mProfileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideSoftKeyboard(mProfileImage);
                createDialogs(IMAGE_SELECT);
            }
        });


        //put the ASCII filter in front of the existing filters
        InputFilter[] fArray = mFirstname.getFilters();
        // Builds a filter array one slot longer, with the ASCII filter at index 0 and the existing
        // filters shifted right. With one existing filter the result is [asciiFilter, existing];
        // Android applies filters in array order, so the ASCII filter sees input first.
        InputFilter[] fArrayInner = new InputFilter[fArray.length + 1];
        if (fArray.length > 0) {
            System.arraycopy(fArray, 0, fArrayInner, 1, fArray.length);
        }
        fArrayInner[0] = DirectoryUtils.asciiFilter;
        mFirstname.setFilters(fArrayInner);

        //put the ASCII filter in front of the existing filters
        fArray = mLastname.getFilters();
        fArrayInner = new InputFilter[fArray.length + 1];
        if (fArray.length > 0) {
            System.arraycopy(fArray, 0, fArrayInner, 1, fArray.length);
        }
        fArrayInner[0] = DirectoryUtils.asciiFilter;
        mLastname.setFilters(fArrayInner);

        // These setText calls fire the watcher added above; filterInput only rewrites a field that
        // has focus.
        mFirstname.setText(mProfile.getFirstName());
        mLastname.setText(mProfile.getLastName());
        mGender.setText(mProfile.getGender().getDisplayValue());

        // The photo view stays unclickable, with the spinner shown, until bitmapDownloded delivers
        // the downloaded image and enables it again.
        if (!Strings.isNullOrEmpty(mProfile.getProfilePicUrl())) {
            mProfileImage.setClickable(false);
            new DirectoryAsyncBitMapLoader(this, asyncBitMapCallback).execute(mProfile.getProfilePicUrl());
            mProgressBar.setVisibility(View.VISIBLE);
        }

        mForeignLanguagesGroup = findViewById(R.id.foreign_languages_group);
        mPrimarySpecialtyPresentGroup = findViewById(R.id.primary_specialty_present_group);
        mAddPrimarySpecialtyTextView = findViewById(R.id.add_primary_specialty_text);
        mPrimarySpecialtyAddGroup = findViewById(R.id.primary_specialty_add_group);
        mPrimarySpecialty = findViewById(R.id.primary_specialty);
        mPrimarySpecialty.setClickable(true);
        mPrimarySpecialtyCertified = findViewById(R.id.primary_specialty_certified);

        mSecondarySpecialtyPresentGroup = findViewById(R.id.secondary_specialty_present_group);
        mSecondarySpecialtyAddGroup = findViewById(R.id.secondary_specialty_add_group);
        mSecondarySpecialty = findViewById(R.id.secondary_specialty);
        mSecondarySpecialty.setClickable(true);
        mSecondarySpecialtyCertified = findViewById(R.id.secondary_specialty_certified);
        // These are the two groups that the specialty delete handlers animate.
        DirectoryUtils.disableHardwareAccelerationForView(mPrimarySpecialtyPresentGroup);
        DirectoryUtils.disableHardwareAccelerationForView(mSecondarySpecialtyPresentGroup);
        updateLanguageUI();
        updateSpecialtyUI();
    }

    @Override
    protected void onResume() {
        EPOCLogger.e("in onResume");
        // CreateProfileActivity reuses this screen and is left out of this view tracking.
        if (!(this instanceof CreateProfileActivity)) {
            PDBridge.getInstance().getCLTrackManager().trackViewAppeared(CLConstants.CLView.DirectoryBasicInfoView);
        }
        super.onResume();
    }

    public void onGenderClick(View view) {
        // Hides the keyboard before the dialog so the list is not covered.
        hideSoftKeyboard(mGender);
        createDialogs(GENDER_DIALOG);
    }

    public void onAddLanguageClick(View view) {

        // The picker receives the languages already chosen as a JSON array under
        // "selectedLanguages"; it returns one DBLanguage, which is handled under
        // LANGUAGE_RETURN_CODE.
        Map<String, Object> dataMap = new HashMap<String, Object>();
        dataMap.put("selectedLanguages", new JSONArray(mProfile.getSpokenLanguagesList()));
        Intent addLanguageIntent = DirectoryUtils.getNavigation(this, EditBasicLanguageActivity.class, new JSONObject(dataMap).toString());
        startActivityForResult(addLanguageIntent, LANGUAGE_RETURN_CODE);
    }

    public void onAddSpecialtyClick(View view) {
        Map<String, Object> dataMap = new HashMap<String, Object>();

        // The specialty text and the add row of each slot both open the picker for that slot. The
        // current specialty is sent as "specialty", and any other view id does nothing.
        int id = view.getId();
        if (id == R.id.primary_specialty || id == R.id.primary_specialty_add_group) {
            dataMap.put("specialty", mProfile.getPrimarySpecialty());
            Intent intent = DirectoryUtils.getNavigation(this, SelectSpecialtyInUseActivity.class, new JSONObject(dataMap).toString());
            startActivityForResult(intent, PRIMARY_SPECIALTY_RETURN_CODE);
        } else if (id == R.id.secondary_specialty || id == R.id.secondary_specialty_add_group) {
            dataMap.put("specialty", mProfile.getSecondarySpecialty());
            Intent intent = DirectoryUtils.getNavigation(this, SelectSpecialtyInUseActivity.class, new JSONObject(dataMap).toString());
            startActivityForResult(intent, SECONDARY_SPECIALTY_RETURN_CODE);
        }
    }

    public void onDeletePrimarySpecialtyClick(View view) {
        // The profile fields are cleared only when the animation ends, so the row stays readable
        // while it animates out. An id of -1 is the "no specialty" marker that updateSpecialtyUI
        // and validateChanges test.
        DeletableItemAnimation deleteAnimation = new DeletableItemAnimation(mPrimarySpecialtyPresentGroup);
        deleteAnimation.setOnEndListener(new DeletableItemAnimation.OnEndListener() {
            @Override
            public void onAnimationEnd() {
                mPrimarySpecialtyPresentGroup.clearAnimation();

                mProfile.setPrimarySpecialty("");
                mProfile.setPrimarySpecialtyId(-1);
                mProfile.setPrimarySpecialtyBoardCertified(Ternary.NONE_SELECTED);

                updateSpecialtyUI();
            }
        });
        mPrimarySpecialtyPresentGroup.startAnimation(deleteAnimation);
    }

    /**
     * Same as the primary delete, applied to the secondary slot.
     */
    public void onDeleteSecondarySpecialtyClick(View view) {
        DeletableItemAnimation deleteAnimation = new DeletableItemAnimation(mSecondarySpecialtyPresentGroup);
        deleteAnimation.setOnEndListener(new DeletableItemAnimation.OnEndListener() {
            @Override
            public void onAnimationEnd() {
                mSecondarySpecialtyPresentGroup.clearAnimation();

                mProfile.setSecondarySpecialty("");
                mProfile.setSecondarySpecialtyId(-1);
                mProfile.setSecondarySpecialtyBoardCertified(Ternary.NONE_SELECTED);

                updateSpecialtyUI();
            }
        });
        mSecondarySpecialtyPresentGroup.startAnimation(deleteAnimation);
    }

    public void onPrimarySpecialtyBoardCertifiedClick(View view) {
        // The primary and secondary certification choices share one dialog, and the id tells it
        // which slot to update.
        hideSoftKeyboard(view);
        createDialogs(PRIMARY_SPECIALTY_CERTIFIED);
    }

    public void onSecondarySpecialtyBoardCertifiedClick(View view) {
        hideSoftKeyboard(view);
        createDialogs(SECONDARY_SPECIALTY_CERTIFIED);
    }

    /**
     * Each slot shows either its filled row or its add row, depending on whether its id is -1. The
     * certification text is refreshed only for a filled row.
     */
    private void updateSpecialtyUI() {
        mPrimarySpecialty.setText(mProfile.getPrimarySpecialty());
        mSecondarySpecialty.setText(mProfile.getSecondarySpecialty());

        if (mProfile.getPrimarySpecialtyId() == -1) {
            mPrimarySpecialtyPresentGroup.setVisibility(View.GONE);
            mPrimarySpecialtyAddGroup.setVisibility(View.VISIBLE);
        } else {
            mPrimarySpecialtyPresentGroup.setVisibility(View.VISIBLE);
            mPrimarySpecialtyAddGroup.setVisibility(View.GONE);
            mPrimarySpecialtyCertified.setText(mProfile.getPrimarySpecialtyBoardCertified().getDisplayValue());
        }

        if (mProfile.getSecondarySpecialtyId() == -1) {
            mSecondarySpecialtyPresentGroup.setVisibility(View.GONE);
            mSecondarySpecialtyAddGroup.setVisibility(View.VISIBLE);
        } else {
            mSecondarySpecialtyPresentGroup.setVisibility(View.VISIBLE);
            mSecondarySpecialtyAddGroup.setVisibility(View.GONE);
            mSecondarySpecialtyCertified.setText(mProfile.getSecondarySpecialtyBoardCertified().getDisplayValue());
        }
    }

    /**
     * Rebuilds one row per spoken language from two lists kept index-aligned: names, and ids
     * stored as each row's tag. clearDisappearingChildren drops rows still animating out, so no
     * stale rows remain over the new ones.
     */
    private void updateLanguageUI() {
        mForeignLanguagesGroup.clearDisappearingChildren();
        mForeignLanguagesGroup.removeAllViews();
        for (int i = 0, len = mProfile.getSpokenLanguagesList().size(); i < len; i++) {
            final View item = LayoutInflater.from(this).inflate(R.layout.directory_deletable_item, mForeignLanguagesGroup, false);
            TextView itemText = item.findViewById(R.id.item);
            itemText.setText(mProfile.getSpokenLanguagesList().get(i));
            item.setTag(mProfile.getSpokenLanguagesIdList().get(i));

            ImageView deleteButton = item.findViewById(R.id.delete_btn);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // The button is disabled at once so that a second tap cannot remove the same
                    // language twice.
                    view.setClickable(false);
                    view.setOnClickListener(null);
                    final View parentView = (View) view.getParent();
                    // The name index must be found from the id before the id itself is removed.
                    // The tag is an Object, so the second call removes by value rather than by
                    // position.
                    mProfile.getSpokenLanguagesList().remove(mProfile.getSpokenLanguagesIdList().indexOf(parentView.getTag()));
                    mProfile.getSpokenLanguagesIdList().remove(parentView.getTag());

                    // The rebuild and the unlock run when the animation ends. While the activity
                    // is finishing, only the lock is released.
                    final DeletableItemAnimation deleteAnimation = new DeletableItemAnimation(parentView);
                    deleteAnimation.setOnEndListener(new DeletableItemAnimation.OnEndListener() {
                        @Override
                        public void onAnimationEnd() {
                            if (!isFinishing()) {
                                parentView.clearAnimation();
                                // rebuild the list outside of the animation callback
                                new Handler() {
                                    @Override
                                    public void handleMessage(Message msg) {
                                        updateLanguageUI();
                                        // Released after the rebuild, so a waiting delete starts
                                        // on the new rows.
                                        animationLock.unlock();
                                    }
                                }.sendEmptyMessage(0);
                            } else {
                                animationLock.unlock();
                            }
                        }
                    });
                    try {
                        // Waits up to 3 seconds for a previous row deletion to finish before
                        // animating this one.
                        if (animationLock.tryLock(3, TimeUnit.SECONDS)) {
                            if (!isFinishing()) {
                                parentView.startAnimation(deleteAnimation);
                            }
                        }
                    } catch (InterruptedException e) {
                        // The language has already been removed from the profile lists here; only
                        // the animation is skipped.
                        EPOCLogger.e("Interrupted while acquiring animation lock!", e);
                    }
                }
            });
            mForeignLanguagesGroup.addView(item);
        }
        RelativeLayout addLanguageCell = this.findViewById(R.id.add_language_cell);
        TextView addLanguageText = findViewById(R.id.addlanguage);
        ImageView addLanguageButton = findViewById(R.id.add_language_btn);
        // At or above the language limit, the limit notice and its divider are shown and the add
        // cell turns grey and unclickable. Below the limit, the add cell is blue and clickable.
        int visibiltyFlag = mProfile.getSpokenLanguagesList().size() >= DirectoryConstants.COLLECTION_SIZE_LIMIT.LANGUAGES ? View.VISIBLE : View.GONE;
        findViewById(R.id.languages_limitation).setVisibility(visibiltyFlag);
        findViewById(R.id.languages_limitation_divider).setVisibility(visibiltyFlag);
        if (visibiltyFlag == View.VISIBLE) {
            addLanguageText.setTextColor(Color.parseColor("#808080"));
            addLanguageButton.setImageResource(R.drawable.ic_add_disabled);
            addLanguageCell.setClickable(false);
        } else {
            addLanguageText.setTextColor(Color.parseColor("#337be7"));
            addLanguageButton.setImageResource(R.drawable.ic_add);
            addLanguageCell.setClickable(true);
        }
    }

    @Override
    protected int getContentView() {
        return R.layout.directory_my_profile_edit_basic;
    }

    @Override
    protected JSONObject getJsonProfile() {
        // Sends only the basic-section fields, as built by the profile's own map.
        return new JSONObject(mProfile.getSaveProfileBasicMap(null));
    }

    /**
     * Appends a message for each failed field and marks its cell. A valid name is written back
     * trimmed, so "  ann " becomes "ann", which in turn fires the watcher.
     */
    @Override
    protected void validateChanges(List<String> unfilledRequired) {
        mFirstNameCell.clearError();
        mLastNameCell.clearError();
        String trimmedText = mFirstname.getText().toString().trim();
        if (trimmedText.length() == 0) {
            unfilledRequired.add("First name");
            mFirstNameCell.markError();
        } else if (!Character.isLetter(trimmedText.charAt(0))) {
            unfilledRequired.add("First name must begin with a letter");
            mFirstNameCell.markError();
        } else {
            mFirstname.setText(trimmedText);
        }

        trimmedText = mLastname.getText().toString().trim();
        if (trimmedText.length() == 0) {
            unfilledRequired.add("Last name");
            mLastNameCell.markError();
        } else if (!Character.isLetter(trimmedText.charAt(0))) {
            unfilledRequired.add("Last name must begin with a letter");
            mLastNameCell.markError();
        } else {
            mLastname.setText(trimmedText);
        }


        // A primary specialty is needed when the profile requires one, or when a secondary one is
        // set. For example, a primary id of -1 with a secondary id of 12 fails even when none is
        // required.
        if ((mProfile.getPrimarySpecialtyId() == -1) && (mProfile.isSpecialtyRequired() || (mProfile.getSecondarySpecialtyId() != -1))) {
            unfilledRequired.add("Primary specialty");
            mAddPrimarySpecialtyTextView.setTextColor(getResources().getColor(R.color.labeledCellLabelError));
        } else {
            mAddPrimarySpecialtyTextView.setTextColor(getResources().getColor(R.color.directory_option_cell_add_text));
        }
    }

    @Override
    protected void bindToProfile() {
        // Copies the names as shown; gender, photo, languages and specialties are already written
        // to mProfile by their handlers.
        mProfile.setLastName(mLastname.getText().toString());
        mProfile.setFirstName(mFirstname.getText().toString());
        // With a photo URL the save is tracked with flag "1", and not at all from
        // CreateProfileActivity; without one it is always tracked without the flag.
        if (!Strings.isNullOrEmpty(mProfile.getProfilePicUrl())) {
            HashMap<String, Object> pMap = new HashMap<>();
            pMap.put("flag", "1");
            if (!(this instanceof CreateProfileActivity)) {
                PDBridge.getInstance().getCLTrackManager().trackSelectedControl(getViewName(), CLConstants.CLControl.SaveButton, pMap);
            }
        } else {
            PDBridge.getInstance().getCLTrackManager().trackSelectedControl(getViewName(), CLConstants.CLControl.SaveButton);
        }
    }

    /**
     * createTempFile adds a unique part between the prefix and ".jpg" inside the app's external
     * Pictures folder. The path is kept in currentPhotoPath for the crop step.
     */
    private File createImageFile() throws IOException {
        String imageFileName = "photo_melsanex";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(imageFileName, ".jpg", storageDir);
        currentPhotoPath = image.getAbsolutePath();
        return image;
    }

    // requestCode 104 = camera, 105 = gallery
    private void checkPermissionAndPerformAction(int requestCode) {
        // Storage read and write are always requested, and the camera only for the camera code.
        ArrayList<String> permissions = new ArrayList<>(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE));
        if (requestCode == 104) {
            permissions.add(Manifest.permission.CAMERA);
        }
        // When this returns false the action is not run here; it continues only if
        // onPermissionGranted is later called with the same code.
        if (!PermissionManagerUtility.hasPermission(this, permissions.toArray(new String[permissions.size()]), "These permissions are required to set photo.", requestCode)) {
            return;
        }
        performAction(requestCode);
    }

    private void performAction(int requestCode) {
        // Sends the pin notice before leaving the app. It is sent back with false on the crop
        // result, or when the camera, gallery or crop screen returns without one.
        notifyShouldPinTempDisabled(true);
        if (requestCode == 104) {
            dispatchTakePictureIntent();
        } else {
            dispatchGalleryIntent();
        }
    }

    private void dispatchGalleryIntent() {
        // Limits the picker to images stored on the device.
        Intent imageIntent = new Intent(Intent.ACTION_PICK);
        imageIntent.setType("image/*");
        imageIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        startActivityForResult(imageIntent, PICK_IMAGE_FROM_GALLERY);
    }

    /**
     * The camera writes the full-size image to the file given in EXTRA_OUTPUT, so the result
     * carries no image data. onActivityResult therefore crops from currentPhotoPath.
     */
    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
                EPOCLogger.e("Unable to create the photo file.", ex);
                // No activity result will follow this failure, so the notice is sent back here.
                notifyShouldPinTempDisabled(false);
                Toast.makeText(MyProfileEditBasicActivity.this, "Unable to create photo file", Toast.LENGTH_SHORT).show();
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // FileProvider only builds the URI when this authority matches a provider declared
                // in the app manifest.
                Uri photoURI = FileProvider.getUriForFile(this,
                        "com.melsanex.stm.provider",
                        photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, CAPTURE_IMAGE_FROM_CAMERA);
            }
        }
    }

    @Override
    public CLConstants.CLView getViewName() {
        return CLConstants.CLView.DirectoryBasicInfoView;
    }

    public void createDialogs(final int id) {
        // Dialogs are shown only while the activity is active and not finishing.
        if (!isFinishing() && isActive()) {
            switch (id) {
                case GENDER_DIALOG:
                    // The list order must match the positions 0 to 2 handled in onItemClick below.
                    List<String> genderList = new ArrayList<String>();
                    genderList.add(Gender.NOT_SPECIFIED.getDisplayValue());
                    genderList.add(Gender.FEMALE.getDisplayValue());
                    genderList.add(Gender.MALE.getDisplayValue());

                    ShowPreviousSelectedAdapter<String> adapter = new ShowPreviousSelectedAdapter<String>(this, genderList, mProfile.getGender().getDisplayValue());
                    PDAlertDialog.Builder builder = new PDAlertDialog.Builder(this);
                    builder.setTitle(R.string.directory_edit_basic_gender);
                    builder.setAdapter(adapter, new PDAlertDialog.OnItemClickListener() {
                        @Override
                        public void onItemClick(PDAlertDialog dialog, AdapterView<?> parent, View view, int position, long id) {
                            // Position 0, or any other position, keeps NOT_SPECIFIED.
                            Gender gender = Gender.NOT_SPECIFIED;
                            switch (position) {
                                case 0: {
                                    break;
                                }
                                case 1: {
                                    gender = Gender.FEMALE;
                                    break;
                                }
                                case 2: {
                                    gender = Gender.MALE;
                                    break;
                                }
                            }
                            mProfile.setGender(gender);
                            mGender.setText(gender.getDisplayValue());
                            dialog.dismiss();
                        }
                    });
                    builder.setPositiveButton(R.string.cancelButton, null);
                    builder.create().show(getSupportFragmentManager(), "gender");
                    break;
                // "Gallery" is always offered, "Camera" only when the device reports a camera, and
                // "Remove Photo" only when a bitmap is shown. The click handler matches on these
                // exact strings.
                case IMAGE_SELECT:
                    List<String> pictures = new ArrayList<String>();
                    pictures.add("Gallery");
                    PackageManager pm = getPackageManager();
                    if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY) || pm.hasSystemFeature(PackageManager.FEATURE_CAMERA) || pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT))
                        pictures.add("Camera");
                    if (mPhoto != null) {
                        pictures.add("Remove Photo");
                    }
                    // The list always has at least one entry, so an array of length 1 is either
                    // used as is or replaced by a larger one.
                    final String[] selectPictureitems = pictures.toArray(new String[1]);
                    ArrayAdapter<String> imageChooseAdapter = new ArrayAdapter<String>(this, R.layout.directory_simple_list_item, android.R.id.text1, selectPictureitems);

                    PDAlertDialog.Builder builderImage = new PDAlertDialog.Builder(this);
                    builderImage.setTitle(R.string.directory_select_image);
                    builderImage.setAdapter(imageChooseAdapter, new PDAlertDialog.OnItemClickListener() {
                        @Override
                        public void onItemClick(PDAlertDialog dialog, AdapterView<?> parent, View view, int position, long id) {
                            String selected = selectPictureitems[position];

                            if (selected.equals("Gallery")) {
                                checkPermissionAndPerformAction(105);
                            } else if (selected.equals("Camera")) {
                                checkPermissionAndPerformAction(104);
                            } else {
                                // Removing the photo clears the shown bitmap and the stored URL,
                                // and replaces mCameraUri with an empty Uri.
                                mCameraUri = Uri.parse("");
                                recycle(mPhoto);
                                mPhoto = null;
                                mProfileImage.setImageResource(R.drawable.img_photo);
                                mProfile.setProfilePicUrl("");
                            }
                            dialog.dismiss();
                        }
                    });
                    builderImage.setPositiveButton(R.string.cancelButton, null);
                    builderImage.create().show(getSupportFragmentManager(), "select_image");
                    break;
                case PRIMARY_SPECIALTY_CERTIFIED:
                case SECONDARY_SPECIALTY_CERTIFIED:
                    List<String> certifiedList = new ArrayList<String>();
                    certifiedList.add(Ternary.NONE_SELECTED.getDisplayValue());
                    certifiedList.add(Ternary.YES.getDisplayValue());
                    certifiedList.add(Ternary.NO.getDisplayValue());

                    // The dialog highlights the slot's current answer; a new choice is written to
                    // the slot named by id.
                    Ternary previousSelection = (id == PRIMARY_SPECIALTY_CERTIFIED) ? mProfile.getPrimarySpecialtyBoardCertified() : mProfile.getSecondarySpecialtyBoardCertified();
                    adapter = new ShowPreviousSelectedAdapter<String>(this, certifiedList, previousSelection.getDisplayValue());
                    builder = new PDAlertDialog.Builder(this);
                    builder.setTitle(R.string.directory_board_certified);
                    builder.setAdapter(adapter, new PDAlertDialog.OnItemClickListener() {
                        @Override
                        public void onItemClick(PDAlertDialog dialog, AdapterView<?> parent, View view, int position, long rowId) {
                            // Positions map to NONE_SELECTED, YES and NO, in the order the list
                            // was filled.
                            Ternary selectedValue = Ternary.NONE_SELECTED;
                            switch (position) {
                                case 0: {
                                    break;
                                }
                                case 1: {
                                    selectedValue = Ternary.YES;
                                    break;
                                }
                                case 2: {
                                    selectedValue = Ternary.NO;
                                    break;
                                }
                            }
                            if (PRIMARY_SPECIALTY_CERTIFIED == id) {
                                mProfile.setPrimarySpecialtyBoardCertified(selectedValue);
                                mPrimarySpecialtyCertified.setText(mProfile.getPrimarySpecialtyBoardCertified().getDisplayValue());
                            } else {
                                mProfile.setSecondarySpecialtyBoardCertified(selectedValue);
                                mSecondarySpecialtyCertified.setText(mProfile.getSecondarySpecialtyBoardCertified().getDisplayValue());
                            }
                            dialog.dismiss();
                        }
                    });
                    builder.setPositiveButton(R.string.cancelButton, null);
                    builder.create().show(getSupportFragmentManager(), "board_certified");
                    break;
            }
        }
    }


    /**
     * Cropping needs a file path; a gallery item whose path cannot be resolved stops here with a
     * toast.
     */
    private void checkAndStartCrop() {
        if (currentPhotoPath != null) {
            startCropImage();
        } else {
            Toast.makeText(MyProfileEditBasicActivity.this, "File Format Not Supported", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every successful result is routed by request code here; failures and cancels are handled
        // after this block.
        if (resultCode == RESULT_OK) {

            // The gallery returns a content Uri, which ImageFilePath turns into a file path for
            // the crop screen.
            if (requestCode == PICK_IMAGE_FROM_GALLERY && data != null) {
                // call android default gallery
                try {

                    Uri selectedImageUri = data.getData();
                    currentPhotoPath = ImageFilePath.getPath(getBaseContext(), selectedImageUri);
                    checkAndStartCrop();
                } catch (Exception e) {
                    EPOCLogger.e("RegPartTwoFragment   - PICK IMAGE FROM GALLRY ERROR  ", e);
                }
            } else if (requestCode == PICK_IMAGE_FROM_GALLERY && data == null) {
                Toast.makeText(MyProfileEditBasicActivity.this, "File Format Not Supported", Toast.LENGTH_SHORT).show();
            } else if (requestCode == CAPTURE_IMAGE_FROM_CAMERA) {
                //CROP
                checkAndStartCrop();
            } else if (requestCode == CROP_IMAGE_CODE) {
                // The crop screen is the last step of the photo trip, so the pin notice is sent
                // back first, before any early return.
                notifyShouldPinTempDisabled(false);
                if (currentPhotoPath == null) {
                    Toast.makeText(MyProfileEditBasicActivity.this, "Error while cropping", Toast.LENGTH_SHORT).show();
                    return;
                }
                recycle(mPhoto);
                mPhoto = null;
                // The new photo's location is read from the action string of the crop result, and
                // getSelectedPicturePath later reads it.
                mCameraUri = Uri.parse(data.getAction());
                if (mCameraUri == null) {
                    mCameraUri = Uri.parse(mProfile.getProfilePicUrl());
                }
                if (mCameraUri == null) {
                    mCameraUri = Uri.fromFile(new File(currentPhotoPath));
                }
                try {
                    // Decodes the path the crop screen returns under "image-path" and falls back
                    // to the path that was sent to it.
                    String path = data.getStringExtra("image-path");
                    mPhoto = BitmapFactory.decodeFile(path == null || path.isEmpty() ? currentPhotoPath : path);
                    mProfileImage.setImageBitmap(mPhoto);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if (requestCode == PRIMARY_SPECIALTY_RETURN_CODE) {
                // The picker returns a DBSpecialty under "selectedItem". Its id string is parsed
                // to an int, and the certification answer is reset because it belonged to the
                // previous specialty.
                Bundle bundle = data.getExtras();
                DBSpecialty selectedValue = (DBSpecialty) bundle.getParcelable("selectedItem");
                mProfile.setPrimarySpecialty(selectedValue.getSpecialty());
                mProfile.setPrimarySpecialtyId(Integer.parseInt(selectedValue.getSpecialtyId()));
                mProfile.setPrimarySpecialtyBoardCertified(Ternary.NONE_SELECTED);
                updateSpecialtyUI();
            } else if (requestCode == SECONDARY_SPECIALTY_RETURN_CODE) {
                Bundle bundle = data.getExtras();
                DBSpecialty selectedValue = (DBSpecialty) bundle.getParcelable("selectedItem");
                mProfile.setSecondarySpecialty(selectedValue.getSpecialty());
                mProfile.setSecondarySpecialtyId(Integer.parseInt(selectedValue.getSpecialtyId()));
                mProfile.setSecondarySpecialtyBoardCertified(Ternary.NONE_SELECTED);
                updateSpecialtyUI();
            } else if (requestCode == LANGUAGE_RETURN_CODE) {
                // Name and id are appended together so the two lists stay index-aligned for the
                // delete handler.
                Bundle bundle = data.getExtras();
                DBLanguage selectedValue = (DBLanguage) bundle.getParcelable("selectedItem");
                mProfile.getSpokenLanguagesList().add(selectedValue.getName());
                mProfile.getSpokenLanguagesIdList().add(Integer.parseInt(selectedValue.getLid()));
                updateLanguageUI();
                final RelativeLayout addlanguageLayout = (RelativeLayout) findViewById(R.id.add_language_cell);
                final RelativeLayout languagesLimitation = (RelativeLayout) findViewById(R.id.languages_limitation);
                // Read after updateLanguageUI has set the notice's visibility: the view scrolls to
                // the limit notice when it shows, and to the add cell otherwise.
                int languageLimitationVisibiltyFlag = languagesLimitation.getVisibility();
                final ScrollView scrollView = (ScrollView) findViewById(R.id.scrollView);
                if (languageLimitationVisibiltyFlag == View.VISIBLE) {
                    DirectoryUtils.scrollToBottomOfView(languagesLimitation, scrollView);
                } else {
                    DirectoryUtils.scrollToBottomOfView(addlanguageLayout, scrollView);
                }
            } else if (requestCode == RETURN_CODE_NONETWORK && mPhoto == null && !Strings.isNullOrEmpty(mProfile.getProfilePicUrl())) {
                new DirectoryAsyncBitMapLoader(this, asyncBitMapCallback).execute(mProfile.getProfilePicUrl());
                mProgressBar.setVisibility(View.VISIBLE);
            }
        }
        // A camera, gallery or crop screen that ends without a result still sends the pin notice
        // back with false.
        if (resultCode != RESULT_OK && (requestCode == PICK_IMAGE_FROM_GALLERY || requestCode == CAPTURE_IMAGE_FROM_CAMERA || requestCode == CROP_IMAGE_CODE)) {
            notifyShouldPinTempDisabled(false);
        }
        // A cancelled crop deletes the file in the app's Pictures folder that has the same name as
        // currentPhotoPath; for a camera shot this is the temp file from createImageFile.
        if (resultCode == RESULT_CANCELED && requestCode == CROP_IMAGE_CODE) {
            EPOCLogger.d("Returning back from cropping activity without any results.");
            File croppedFile = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), new File(currentPhotoPath).getName());
            if (croppedFile.exists()) {
                croppedFile.delete();
            }
        }
    }

    /**
     * A content Uri is resolved through its MediaStore DATA column, and any other scheme uses the
     * Uri path. With no new photo it returns null.
     */
    private String getSelectedPicturePath() {
        String picturePath = null;
        if (mCameraUri != null) {
            if ("content".equals(mCameraUri.getScheme())) {
                Cursor cursor = getContentResolver().query(mCameraUri, new String[]{android.provider.MediaStore.Images.ImageColumns.DATA}, null, null, null);
                cursor.moveToFirst();
                picturePath = cursor.getString(0);
                cursor.close();
            } else {// Handle other types of Uri's if needed.
                picturePath = mCameraUri.getPath().toString();
            }
        }
        return picturePath;
    }


    @Override
    protected boolean onProfileWillSave() {
        // Only a newly chosen photo is uploaded; the save always goes ahead.
        String path = getSelectedPicturePath();
        if (path != null) {
            PDBridge.getInstance().getNewSimpleStmOperations().saveProfilePhoto(path);
        }
        return true;
    }

    /**
     * Runs when the profile photo download started in createActivity or onActivityResult finishes.
     * It is ignored while finishing; otherwise the old bitmap is recycled, the new one shown and
     * the photo view made clickable again.
     */
    DirectoryAsyncBitMapLoader.DirectoryAsyncBitMapCallback asyncBitMapCallback = new DirectoryAsyncBitMapLoader.DirectoryAsyncBitMapCallback() {

        @Override
        public void bitmapDownloded(Bitmap bitmap) {
            if (!isFinishing()) {
                mProgressBar.setVisibility(View.GONE);
                recycle(mPhoto);
                mPhoto = bitmap;
                mProfileImage.setImageBitmap(mPhoto);
                mProfileImage.setClickable(true);
            }
        }
    };

    /**
     * Copies in 1 KB chunks until read returns -1; closing both streams is left to the caller.
     */
    public static void copyStream(InputStream input, OutputStream output)
            throws IOException {

        byte[] buffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
    }

    /**
     * Call crop intent with requisite extras.
     */
    private void startCropImage() {

        // Requests a scaled 100 x 100 crop with a 1:1 aspect ratio of the file at
        // currentPhotoPath, with the result handled under CROP_IMAGE_CODE.
        Intent intent = new Intent(MyProfileEditBasicActivity.this, CropImage.class);
        intent.putExtra("image-path", currentPhotoPath);
        intent.putExtra("scale", true);
        intent.putExtra("outputX", 100);
        intent.putExtra("outputY", 100);
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);

        startActivityForResult(intent, CROP_IMAGE_CODE);
    }

    /**
     * Rewrites the name text. A leading space is dropped, and a second space in a row is dropped.
     * The first character, and any character after a space or a listed symbol, is uppercased. A
     * character after a letter or digit is lowercased. For example, "ann o'neil" becomes "Ann
     * O'Neil". A character whose predecessor is none of these kinds is not appended.
     */
    public void filterInput(String input) {
        StringBuffer buffer = new StringBuffer();
        String specialChars = "/*!@#$%^&-'*:;()\"{}_[]|\\?/<>,.";
        for (int count = 0; count < input.length(); count++) {
            if (count == 0) {
                // A leading space is removed and the caret goes to the start.
                if (Character.isSpaceChar(input.charAt(count))) {
                    buffer.append("");
                    cursorPosition = 0;
                } else if (specialChars.contains(input.subSequence(count, 1))) {
                    buffer.append(input.charAt(count));
                } else {
                    buffer.append(Character.toUpperCase(input.charAt(count)));
                }
            } else {
                // When the caret was at or past the end, it moves back one for each space removed
                // here.
                if (Character.isSpaceChar(input.charAt(count - 1)) && Character.isSpaceChar(input.charAt(count))) {
                    buffer.append("");
                    if (cursorPosition >= input.length()) {
                        cursorPosition--;
                    }
                } else if (Character.isSpaceChar(input.charAt(count)) || specialChars.contains(input.subSequence(count, count + 1))) {
                    buffer.append(input.charAt(count));
                } else if (specialChars.contains(input.subSequence(count - 1, count)) || Character.isSpaceChar(input.charAt(count - 1))) {
                    buffer.append(Character.toUpperCase(input.charAt(count)));
                } else if (Character.isUpperCase(input.charAt(count - 1)) || Character.isLowerCase(input.charAt(count - 1))) {
                    buffer.append(Character.toLowerCase(input.charAt(count)));
                } else if (Character.isDigit(input.charAt(count - 1))) { //handle numbers
                    buffer.append(Character.toLowerCase(input.charAt(count)));
                }
            }

        }
        input = buffer.toString();
        // Only the focused field is rewritten. The watcher is detached during setText so it does
        // not call this method again, and the selection is clamped to the new length.
        if (mFirstname.isFocused()) {
            mFirstname.removeTextChangedListener(textWatcher);
            mFirstname.setText(input);
            ((EditText) mFirstname).setSelection(Math.min(cursorPosition, input.length()));
            mFirstname.addTextChangedListener(textWatcher);
        } else if (mLastname.isFocused()) {
            mLastname.removeTextChangedListener(textWatcher);
            mLastname.setText(input);
            ((EditText) mLastname).setSelection(Math.min(cursorPosition, input.length()));
            mLastname.addTextChangedListener(textWatcher);
        }
    }

    @Override
    public void onBackPressed() {
        // Tracked before the base class handles the back press.
        PDBridge.getInstance().getCLTrackManager().trackSelectedControl(getViewName(), CLConstants.CLControl.CancelButton);
        super.onBackPressed();
    }
    @Override
    public void onDestroy() {
        // Detaches drawable callbacks and child views from the whole scroll view tree once the
        // activity is destroyed.
        super.onDestroy();
        unbindDrawables(findViewById(R.id.scrollView));
        System.gc();
    }

    /**
     * Clears each background's callback so that the drawables stop referring to the views.
     * Children are handled before their parent's views are removed.
     */
    private void unbindDrawables(View view) {
        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }
    /**
     * Accepts null, because mPhoto is empty until a photo is loaded or picked.
     */
    private void recycle(Bitmap bitmap) {
        if (bitmap != null) {
            bitmap.recycle();
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Hands the system permission result to PermissionUtils together with this activity.
        PermissionUtils.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    public void onPermissionGranted(int requestCode) {
        // Continues the camera (104) or gallery (105) action whose permission request just
        // succeeded.
        performAction(requestCode);
    }

    @Override
    public void onPermissionDenied(int requestCode) {

    }
}
