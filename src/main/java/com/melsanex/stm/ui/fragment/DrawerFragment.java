/*
 * Drives the navigation drawer. It builds the menu tiles, badges and availability button. It turns
 * each tap into analytics events plus a screen number sent on the host activity's fragment bus. It
 * shows the signed-in user's name, initials and profile photo. When the drawer opens and no load
 * is in flight, it asks the directory web service for the profile; invocationDidFinish stores the
 * picture URL in preferences, downloads the photo when needed, writes it to the app's pictures
 * folder and flips the photo view. isBitMapLoaderRunning is set by getUserProfile and cleared by
 * the response or bitmap callbacks, and badge counts arrive through the Observer update method.
 */
package com.melsanex.stm.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.melsanex.cl.CLConstants;
import com.melsanex.cl.CLConstants.CLControl;
import com.melsanex.cl.CLConstants.CLEvent;
import com.melsanex.cl.CLConstants.CLView;
import com.melsanex.directory.data.DirectoryConstants;
import com.melsanex.directory.fragment.dialog.AuthenticationFailedDialog;
import com.melsanex.directory.net.DirectoryResponse;
import com.melsanex.directory.net.DirectoryWebServiceManager;
import com.melsanex.directory.net.NetError;
import com.melsanex.directory.net.NetError.NetErrorCode;
import com.melsanex.directory.net.Response;
import com.melsanex.directory.net.WebServiceInvocationListener;
import com.melsanex.directory.net.data.DirectoryAsyncBitMapLoader;
import com.melsanex.directory.net.data.DirectoryAsyncLocalBitmapLoader;
import com.melsanex.directory.net.data.DirectoryProfile;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.R;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.bus.STBusShowMsgThreadFragment;
import com.melsanex.stm.data.model.STFullProfile;
import com.melsanex.stm.data.model.STNavigation;
import com.melsanex.stm.io.net.colleagues.ProfilePicLoader;
import com.melsanex.stm.ui.MsgThreadActivity;
import com.melsanex.stm.ui.STBaseFragmentActivity;
import com.melsanex.stm.ui.custom.STDrawerTile;
import com.melsanex.stm.user.STUser;
import com.melsanex.stm.util.FlipAnimation;
import com.melsanex.stm.util.STMUtil;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * The host must be an AppCompatActivity for onAttach and an STBaseFragmentActivity for navigation,
 * because both casts are made without a type check.
 */
public class DrawerFragment extends Fragment implements DrawerLayout.DrawerListener, WebServiceInvocationListener, View.OnClickListener, Observer
{
    private STDrawerTile drawerChats;
    private STDrawerTile drawerColleagues;
    private STDrawerTile drawerGroups;
    private STDrawerTile drawerProviderDirectory;
    private STDrawerTile drawerSettings;
    private STDrawerTile drawerMelsanex;
    private ImageView mProfileImage;
    protected AppCompatActivity mActivity;
    private TextView initials;
    /**
     * The photo currently shown; each loader callback recycles it before a new bitmap takes its
     * place.
     */
    private Bitmap mPhoto;
    private DirectoryProfile mProfile;
    /**
     * True from onCreate or onResume until onStop or onSaveInstanceState; isActive() combines it
     * with isFinishing to decide whether a dialog may be shown or a download started.
     */
    private boolean isActive;
    /**
     * The picture URL read from preferences when the view was created, never null;
     * invocationDidFinish compares it case-insensitively with the fetched URL to decide whether a
     * download is needed.
     */
    private String mProfilePicUrl = "";
    /**
     * Set when a profile request is sent and cleared when the response or a bitmap callback
     * finishes, so onDrawerOpened does not send a second request meanwhile.
     */
    private boolean isBitMapLoaderRunning = false;
    private FlipAnimation animate;
    /**
     * Set by flipPhoto so that onDrawerClosed knows there is an animation to cancel.
     */
    private boolean isAnimationRunning = false;
    private AvailabilityFragment mAvailabilityFragment;
    /**
     * Static, so it is shared by every instance of the fragment; it is set on drawer open and
     * cleared once the photoFlag view event has been tracked for a profile with a picture URL.
     */
    private static boolean shouldReportPhotoFlag = false;

    private STUser user = null;
    /**
     * Results come back to this fragment through invocationDidFinish.
     */
    protected DirectoryWebServiceManager mWebService = new DirectoryWebServiceManager(this);
    STFullProfile mFullProfile = null;
    private View mView = null;
    /**
     * Defaults to true; onCreateView clears it only for enterprise users who lack the
     * initiateConnection permission, and initializeViews then hides the provider directory tile.
     */
    private boolean isProviderDirEnabled = true;

    // called when the locally stored profile photo has been loaded
    DirectoryAsyncLocalBitmapLoader.DirectoryAsyncLocalBitmapCallback asyncLocalBitmapCallback = new DirectoryAsyncLocalBitmapLoader.DirectoryAsyncLocalBitmapCallback() {
        @Override
        public void bitmapLoaded(Bitmap bitmap) {
            // The download-needed preference is cleared whatever the result; a null bitmap shows
            // the placeholder circle with the initials instead.
            STAppControl.getInstance().getPreferenceManager().setIsProfilePicDownloadNeeded(false);
            // UI work is skipped when the activity is gone or finishing, but the running flag
            // below is still cleared so later drawer opens can fetch again.
            if ((mActivity != null) && (!mActivity.isFinishing())) {
                setProgressBarVisibility(View.INVISIBLE);
                // Frees the old bitmap's pixels before the reference is replaced.
                recycle(mPhoto);
                if (bitmap != null) {
                    mPhoto = bitmap;
                    mProfileImage.setImageBitmap(ProfilePicLoader.getRoundedBitmap(mPhoto));
                    initials.setVisibility(View.INVISIBLE);
                } else {
                    mProfileImage.setImageResource(R.drawable.bg_avatar_circle_drawer);
                    initials.setVisibility(View.VISIBLE);
                }
                flipPhoto();
            }
            isBitMapLoaderRunning = false;
        }
    };

    // called when the profile photo has been downloaded; stores it locally
    DirectoryAsyncBitMapLoader.DirectoryAsyncBitMapCallback asyncBitMapCallback = new DirectoryAsyncBitMapLoader.DirectoryAsyncBitMapCallback() {
        @Override
        public void bitmapDownloded(Bitmap bitmap) {
            STAppControl.getInstance().getPreferenceManager().setIsProfilePicDownloadNeeded(false);
            // setProgressBarVisibility makes its own activity check, so it may run before the one
            // below.
            setProgressBarVisibility(View.INVISIBLE);
            if ((mActivity != null) && (!mActivity.isFinishing())) {
                recycle(mPhoto);
                if (bitmap != null) {
                    mPhoto = bitmap;
                    mProfileImage.setImageBitmap(ProfilePicLoader.getRoundedBitmap(mPhoto));
                    initials.setVisibility(View.INVISIBLE);
                    // The same file name is read by isProfilePicPresent and checked by
                    // invocationDidFinish, so all three must change together.
                    File photoFile = new File(mActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "photo_melsanex.jpg");
                    if (photoFile.exists()) {
                        photoFile.delete();
                    }
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    // The bitmap is encoded in memory at quality 100, then written out; the FD
                    // sync forces the bytes to storage before the streams close.
                    mPhoto.compress(Bitmap.CompressFormat.PNG, 100, bos);
                    byte[] bArray = bos.toByteArray();
                    try (FileOutputStream fos = new FileOutputStream(photoFile.getPath());
                         BufferedOutputStream bos1 = new BufferedOutputStream(fos)) {
                        bos1.write(bArray);
                        bos1.flush();
                        fos.getFD().sync();
                        bos1.close();
                    } catch (IOException e) {
                        EPOCLogger.e("DrawerFragment", "IOException in DirectoryAsyncBitMapCallback.bitmapDownloded()", e);
                    }
                } else {
                    mProfileImage.setImageResource(R.drawable.bg_avatar_circle_drawer);
                    initials.setVisibility(View.VISIBLE);
                }
                flipPhoto();
            }
            isBitMapLoaderRunning = false;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mView = inflater.inflate(R.layout.frag_drawer_layout, container, false);
        user = STUser.getCurrentUser();
        if (user != null) {
            // Non-enterprise users always get the provider directory; enterprise users get it only
            // with the initiateConnection permission.
            if (!user.isEnterprise() || (user.getPermissions().isPermissionGranted("initiateConnection"))) {
                isProviderDirEnabled = true;
            } else {
                isProviderDirEnabled = false;
            }
        }
        // Order matters: initializeViews must bind the tiles before setListeners registers on
        // them.
        initializeViews();
        setListeners();
        // The tiles are bound by now, so these badge calls take effect; setBadgeCount ignores a
        // tile that is still null.
        setChatBadge(STNavigation.getInstance().getChatCount());
        setColleagueBadge(STNavigation.getInstance().getColleagueCount());
        setSettingBadge(STNavigation.getInstance().getSettingsCount());
        mProfileImage = (ImageView) mView.findViewById(R.id.drawer_profile_icon);
        final View.OnClickListener listener = getLaunchMyProfileOnClickListener();
        mProfileImage.setClickable(true);
        mProfileImage.setOnClickListener(listener);
        // A null preference becomes an empty string so the equalsIgnoreCase call in
        // invocationDidFinish always has a receiver.
        if (STAppControl.getInstance().getPreferenceManager().getUserProfilePicUrl() == null) {
            mProfilePicUrl = "";
        } else {
            mProfilePicUrl = STAppControl.getInstance().getPreferenceManager().getUserProfilePicUrl();
        }
        // initials must be found before isProfilePicPresent and updateNameAndInitials below use
        // it.
        initials = (TextView) mView.findViewById(R.id.drawer_profile_initials);

        if (user != null) {
            // Only for a signed-in user: sets up the provider directory, starts the network
            // profile fetch, loads any cached photo and fills in name and initials.
            STAppControl.getInstance().initializeProviderDirectory();
            getUserProfile(user);
            isProfilePicPresent();
            updateNameAndInitials();
        }

        // Availability Button and Fragment
        Button avNav = (Button)mView.findViewById(R.id.drawer_availability);

        // Created with the view; onDrawerOpened calls it without a null check, so it relies on
        // onCreateView having run.
        mAvailabilityFragment = new AvailabilityFragment();
        mAvailabilityFragment.setAvailabilityTextView(avNav);

        avNav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                STAppControl.getInstance().getSTCLTracker().trackSelectedControl(CLView.STMMainMenuView, CLControl.StatusButton);
                // show() is skipped while the dialog is visible, so repeated taps do not stack a
                // second instance.
                boolean isVisible = mAvailabilityFragment.isVisible();
                if (!isVisible) {
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    mAvailabilityFragment.show(fragmentManager, "AvailabilityFragment");
                }
            }
        });

        mProfileImage = (ImageView) mView.findViewById(R.id.drawer_profile_icon);
        final View.OnClickListener launchMyProfileListener = getLaunchMyProfileOnClickListener();
        mProfileImage.setOnClickListener(launchMyProfileListener);
        mFullProfile = new STFullProfile();
        return mView;
    }

     /**
      * Re-reads STUser, so it picks up names that invocationDidFinish has just set. Example: first
      * name "ana" and last name "lee" display "ana lee" with initials "AL"; a null last name gives
      * "ana " and "A".
      */
     private void updateNameAndInitials() {
        user = STUser.getCurrentUser();
        if (user != null) {
            TextView name = (TextView) mView.findViewById(R.id.drawer_user_name);
            // Nothing is written while initials is still null, which is the case before
            // onCreateView looks it up.
            if (initials != null) {
                String firstName = user.getFirstName();
                String lastName = user.getLastName();

                String init1 = "";
                String init2 = "";

                if (firstName != null && !firstName.isEmpty()) {
                    init1 = firstName.substring(0, 1).toUpperCase();
                }
                if (lastName != null && !lastName.isEmpty()) {
                    init2 = lastName.substring(0, 1).toUpperCase();
                }

                name.setText((firstName != null ? firstName : "") + " " + (lastName != null ? lastName : ""));
                initials.setText(init1 + init2);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isActive = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Cleared once state is saved, so no dialog is committed through the fragment manager
        // after that point, which would throw.
        this.isActive = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        this.isActive = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        this.isActive = true;
    }

    private boolean isActive() {
        // Dereferences mActivity, so the fragment must already be attached.
        return !mActivity.isFinishing() && isActive;
    }

    /**
     * Sets the badge counts, looks up the drawer tiles and hides the provider directory tile when it is disabled.
     */
    private void initializeViews() {
        setChatBadge(STNavigation.getInstance().getChatCount());
        setColleagueBadge(STNavigation.getInstance().getColleagueCount());
        setSettingBadge(STNavigation.getInstance().getSettingsCount());

        // GONE removes the tile from the layout instead of leaving an empty gap.
        int visibility = View.GONE;
        drawerChats = (STDrawerTile) mView.findViewById(R.id.drawer_chats);
        drawerColleagues = (STDrawerTile) mView.findViewById(R.id.drawer_colleagues);
        drawerGroups = (STDrawerTile) mView.findViewById(R.id.drawer_groups);
        drawerProviderDirectory = (STDrawerTile)mView.findViewById(R.id.drawer_provider_directory);
        drawerSettings = (STDrawerTile) mView.findViewById(R.id.drawer_settings);
        drawerMelsanex = (STDrawerTile) mView.findViewById(R.id.drawer_melsanex);
        user = STUser.getCurrentUser();

        if (!isProviderDirEnabled) {
            drawerProviderDirectory.setVisibility(visibility);
        }
    }

    private void setListeners() {
        drawerChats.setOnClickListener(this);
        drawerColleagues.setOnClickListener(this);
        drawerGroups.setOnClickListener(this);
        drawerProviderDirectory.setOnClickListener(this);
        drawerSettings.setOnClickListener(this);
        drawerMelsanex.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        CLControl clControl = null;
        // -1 means no navigation. Otherwise the number picks the destination sent on the fragment
        // bus. In this class: 0 chats, 1 colleagues, 2 enterprise, 3 settings, 5 provider
        // directory, 6 groups, 7 my profile, 8 melsanex.
        int touchCellNumber = MsgThreadActivity.SCREEN_NONE;
        // Each known tile records an analytics event and chooses a control and a screen; an
        // unknown id is only logged, and executeClick then does nothing because control stays null
        // and the screen stays SCREEN_NONE.
        switch (view.getId()) {
            case R.id.drawer_chats:
                STMUtil.trackAmplitudeEvent("ChatMenu:Tap");
                clControl = CLControl.ConversationButton;
                touchCellNumber = MsgThreadActivity.SCREEN_THREADS;
                break;
            case R.id.drawer_colleagues:
                STMUtil.trackAmplitudeEvent("ColleagueMenu:Tap");
                clControl = CLControl.ColleagueButton;
                touchCellNumber = MsgThreadActivity.SCREEN_COLLEAGUES;
                break;
            case R.id.drawer_melsanex:
                STMUtil.trackAmplitudeEvent("MelsanexMenu:Tap");
                clControl = CLControl.App;
                touchCellNumber = MsgThreadActivity.SCREEN_MELSANEX;
                break;
            case R.id.drawer_groups:
                STMUtil.trackAmplitudeEvent("GroupMenu:Tap");
                clControl = CLControl.Groups;
                touchCellNumber = MsgThreadActivity.SCREEN_GROUPS;
                break;
            case R.id.drawer_provider_directory:
                // The provider tile goes through logEvent so its event carries ScreenName=Drawer.
                logEvent("ProviderMenu:Tap", "Drawer");
                clControl = CLControl.ProviderDirectory;
                touchCellNumber = MsgThreadActivity.SCREEN_PROVIDER_DIRECTORY;
                break;
            case R.id.drawer_settings:
                STMUtil.trackAmplitudeEvent("MyAccountMenu:Tap");
                clControl = CLControl.GlobalSettings;
                touchCellNumber = MsgThreadActivity.SCREEN_SETTINGS;
                break;
            default:
                EPOCLogger.e("DrawerFragment onClick not handled");
        }
        executeClick(view, clControl, touchCellNumber);
    }

    private void logEvent(String eventName, String screenName) {
        HashMap<String, Object> eventData = new HashMap<>();
        eventData.put("ScreenName", screenName);
        STMUtil.trackAmplitudeEvent(eventName, eventData);
    }

    protected void executeClick(View v, CLControl control, int touchCellNumber) {
        if (control != null) {
            // The map holds view and control, plus _pid only for the App control.
            Map<String, Object> eventData = new HashMap<String, Object>(3);
            eventData.put("view", CLView.STMMainMenuView);
            eventData.put("control", control);
            if (control == CLConstants.CLControl.App) {
                eventData.put("_pid", "eses");
            }
            STAppControl.getInstance().getSTCLTracker().track(CLEvent.selected, eventData);
        }

        // Navigation is handed to the host activity's fragment bus, which chooses the fragment to
        // show from the screen number.
        if(touchCellNumber != MsgThreadActivity.SCREEN_NONE) {
            ((STBaseFragmentActivity) getActivity()).getFragmentBus().send(new STBusShowMsgThreadFragment(touchCellNumber));
        }
    }

    /**
     * Returns a listener that sends SCREEN_ENTERPRISE on the bus without tracking any event.
     */
    protected View.OnClickListener getEnterpriseOnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((STBaseFragmentActivity) getActivity()).getFragmentBus().send(new STBusShowMsgThreadFragment(MsgThreadActivity.SCREEN_ENTERPRISE));
            }
        };
    }

    protected View.OnClickListener getLaunchMyProfileOnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before any profile has been fetched mProfile is null, so the plain event is
                // sent; the variant with value 1 and "flag" is sent only when the fetched profile
                // has a picture URL.
                if (TextUtils.isEmpty(mProfile != null ? mProfile.getProfilePicUrl() : null)) {
                    STAppControl.getInstance().getSTCLTracker().trackSelectedControl(CLView.STMMainMenuView, CLControl.ProfilePhoto);
                } else {
                    STAppControl.getInstance().getSTCLTracker().trackSelectedControl(CLView.STMMainMenuView, CLControl.ProfilePhoto, 1, "flag");
                }

                ((STBaseFragmentActivity) getActivity()).getFragmentBus().send(new STBusShowMsgThreadFragment(MsgThreadActivity.SCREEN_MY_PROFILE));
            }
        };
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // A host that is not an AppCompatActivity throws ClassCastException here.
        mActivity = (AppCompatActivity) activity;
        setupBus();
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {

    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This overload repeats the host assignment and setupBus only on API levels below M.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            mActivity = (AppCompatActivity) activity;
            setupBus();
        }
    }

    private void setupBus() {
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        // mAvailabilityFragment is refreshed on every open; the profile is fetched again only when
        // no load is running and a user is signed in.
        mAvailabilityFragment.updateBusyStatus();
        STUser user = STUser.getCurrentUser();
        if (!isBitMapLoaderRunning && user != null) {
            // Arms the one-time photoFlag report that invocationDidFinish sends for this fetch.
            shouldReportPhotoFlag = true;
            getUserProfile(user);
        }
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        // Only cancels an animation that flipPhoto has started and this method has not already
        // cancelled.
        if (isAnimationRunning) {
            isAnimationRunning = false;
            animate.cancel();
        }
    }

    @Override
    public void onDrawerStateChanged(int newState) {

    }

    private void getUserProfile(STUser currUser) {
        // Offline this does nothing and leaves isBitMapLoaderRunning unchanged; when connected it
        // sets the flag that the response or a bitmap callback clears.
        if (DirectoryConstants.NetworkInfo.isConnected()) {
            isBitMapLoaderRunning = true;
            EPOCLogger.d("Network is connected.  Call getProfile from network");
            String username = currUser.getusername();
            String token = currUser.gettoken();
            HashMap<String, Object> profData = new HashMap<String, Object>();
            profData.put("user", username);
            profData.put("token", token);
            profData.put("platform", "15");
            profData.put("platformCode", "ATEXT_ANDROID");
            mWebService.getProfile(profData, false);
        }
    }

    @Override
    public void invocationDidFinish(Response response, NetError netError) {
        // netError is dereferenced first, so the service must always pass a non-null NetError.
        EPOCLogger.d(netError.toString());
        if (netError.errorOccurred()) {
            isBitMapLoaderRunning = false;
            // pop up the authentication failed dialog
            if (netError.getErrorCode() == NetErrorCode.EpocAuthFailedError && isActive()) {
                FragmentManager fragManager = mActivity.getSupportFragmentManager();
                AuthenticationFailedDialog dialog = new AuthenticationFailedDialog();
                dialog.show(fragManager, "auth_failed_dialog");
            }
        } else {
            int id = response.getId();
            switch (id) {
                case DirectoryConstants.DirectoryResponseType.RESPONSE_GET_PROFILE:
                    DirectoryResponse dirResp = (DirectoryResponse) response;
                    mProfile = new DirectoryProfile(dirResp.getResponseObj());
                    // The fetched URL is stored before the comparison below, so the next
                    // onCreateView starts from it.
                    STAppControl.getInstance().getPreferenceManager().setUserProfilePicUrl(mProfile.getProfilePicUrl());

                    if (!TextUtils.isEmpty(mProfile.getProfilePicUrl()) && shouldReportPhotoFlag) {
                        STAppControl.getInstance().getSTCLTracker().trackViewAppeared(CLView.STMMainMenuView, 1, "photoFlag");
                        shouldReportPhotoFlag = false;
                    }
                    // Example: cached "pic1" and fetched "PIC1" count as the same URL, so a
                    // download is flagged only if the local file is missing; any other fetched URL
                    // always flags one.
                    if (mProfilePicUrl.equalsIgnoreCase(mProfile.getProfilePicUrl())) {
                        if (mActivity != null) {
                            String filePath = "photo_melsanex.jpg";
                            File path = mActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                            boolean isFilePresent = STMUtil.checkIfLocalFileExists(path, filePath);
                            if (isFilePresent == false) {
                                STAppControl.getInstance().getPreferenceManager().setIsProfilePicDownloadNeeded(true);
                            }
                        }
                    } else {
                        STAppControl.getInstance().getPreferenceManager().setIsProfilePicDownloadNeeded(true);
                    }
                    // The preference persists, so a download flagged earlier and never completed
                    // is also started here; without a download the running flag is cleared and the
                    // photo flipped at once.
                    if (STAppControl.getInstance().getPreferenceManager().getIsProfilePicDownloadNeeded() && isActive()) {
                        new DirectoryAsyncBitMapLoader(mActivity, asyncBitMapCallback).execute(mProfile.getProfilePicUrl());
                    } else {
                        isBitMapLoaderRunning = false;
                        flipPhoto();
                    }
                    // Saves hasProfile and copies the fetched names into STUser, which
                    // updateNameAndInitials then reads back.
                    boolean hasSavedColleagueProfile = mProfile.isHasProfile();
                    STAppControl.getInstance().getPreferenceManager().setHasSavedProfile(hasSavedColleagueProfile);
                    STUser user = STUser.getCurrentUser();
                    if (null != user) {
                        user.setFirstAndLastNames(mProfile.getFirstName(), mProfile.getLastName());
                    }
                    updateNameAndInitials();
                    break;
            }
        }
    }

    private void flipPhoto() {
        if (mActivity != null && mView != null) {
            isAnimationRunning = true;
            // A new FlipAnimation is built on every call, replacing the reference that
            // onDrawerClosed cancels.
            animate = new FlipAnimation(mView, R.id.drawer_profile_photo, R.id.drawer_profile_photo_back, mActivity);
            animate.flip();
        }
    }

    private void recycle(Bitmap bitmap) {
        if (bitmap != null) {
            bitmap.recycle();
        }
    }

    private void setProgressBarVisibility(int visibility) {
        // No-op while the activity is missing or finishing.
        if ((mActivity != null) && (!mActivity.isFinishing())) {
            View imageProgress = mView.findViewById(R.id.image_progress);
            imageProgress.setVisibility(visibility);
        }
    }

    public void setChatBadge(int chatCount) {
        setBadgeCount(drawerChats, chatCount);
    }

    public void setSettingBadge(int settingCount) {
        setBadgeCount(drawerSettings, settingCount);
    }

    public void setColleagueBadge(int colleagueCount) {
        setBadgeCount(drawerColleagues, colleagueCount);
    }

    @Override
    public void update(Observable observable, Object data) {
        // data must be an Integer naming the counter that changed; a null value or another type
        // throws here.
        int updatedCounter = (Integer) data;

        // Each branch acts only when the observable is an STNavigation and reads the new count
        // from it.
        switch (updatedCounter) {
            case STNavigation.UPDATE_CHAT_COUNT:
                if (observable instanceof STNavigation) {
                    setChatBadge(((STNavigation) observable).getChatCount());
                }
                break;
            case STNavigation.UPDATE_COLLEAGUE_COUNT:
                if (observable instanceof STNavigation) {
                    setColleagueBadge(((STNavigation) observable).getColleagueCount());
                }
                break;
            case STNavigation.UPDATE_SETTING_COUNT:
                if (observable instanceof STNavigation) {
                    setSettingBadge(((STNavigation) observable).getSettingsCount());
                }
                break;
            case STNavigation.UPDATE_AVAILABILITY_STATUS:
                if (observable instanceof STNavigation) {
                    if (mAvailabilityFragment != null) {
                        mAvailabilityFragment.refreshUserBusyStatus();
                    }
                }

                break;
            default:
                break;
        }
    }

    private void setBadgeCount(STDrawerTile view, int count) {
        // A null tile is ignored, so the badge setters have no effect until initializeViews binds
        // the tiles.
        if (view != null) {
            view.setBadgeCount(count);
        }
    }

    public boolean isProfilePicPresent() {
        String picUrl = STAppControl.getInstance().getPreferenceManager().getUserProfilePicUrl();
        // A URL that is null, empty or the text "null" counts as no picture: initials are shown
        // and the spinner hidden; otherwise the cached file is loaded and asyncLocalBitmapCallback
        // updates the view.
        boolean isPresent = picUrl != null && !picUrl.isEmpty() && !picUrl.equalsIgnoreCase("null");
        if (isPresent) {
            new DirectoryAsyncLocalBitmapLoader(mActivity, "photo_melsanex.jpg", asyncLocalBitmapCallback).execute();
        }
        else {
            initials.setVisibility(View.VISIBLE);
            setProgressBarVisibility(View.INVISIBLE);
        }
        return false;
    }
}
