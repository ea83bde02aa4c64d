/*
 * Builds the settings screen for the signed-in user and keeps it current. onCreateView inflates
 * the layout, loads the PIN delay label and millisecond arrays, and wires each row to an analytics
 * event plus an activity, dialog or system screen. It then runs the section setup methods, which
 * show, hide and fill rows from STUser, STPreferences and the directory shared preferences.
 * onResume and an STBusSettingsUpdated receiver re-read the preferences so the subtitles reflect
 * changes made on other screens, and an STBusNotify receiver sends support requests to email or
 * the dialer. The notification subtitle uses the host activity stored in onAttach, so onAttach
 * must run before any subtitle refresh.
 */
package com.melsanex.stm.ui.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.melsanex.cl.CLConstants;
import com.melsanex.cl.CLConstants.CLControl;
import com.melsanex.cl.CLConstants.CLView;
import com.melsanex.directory.activities.MyProfileActivity;
import com.melsanex.directory.data.Coordinates;
import com.melsanex.directory.integration.PDBridge;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.R;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.bus.STBusNotify;
import com.melsanex.stm.bus.STBusReceiver;
import com.melsanex.stm.bus.STBusSettingsUpdated;
import com.melsanex.stm.data.model.STDataConstants;
import com.melsanex.stm.data.model.STMUserAttributes;
import com.melsanex.stm.data.prefs.STPreferences;
import com.melsanex.stm.io.net.NetworkRequest;
import com.melsanex.stm.io.net.NetworkRequest.NetworkResponseListener;
import com.melsanex.stm.io.net.STError;
import com.melsanex.stm.io.net.colleagues.NetReqGetStmUserAttributes;
import com.melsanex.stm.io.net.colleagues.NetReqUpdateCEColleagueNotifications;
import com.melsanex.stm.io.net.regpro.NetReqGetFullProfile;
import com.melsanex.stm.ui.NewChangePinActivity;
import com.melsanex.stm.ui.PendingBlockedActivity;
import com.melsanex.stm.ui.PinSettingsActivity;
import com.melsanex.stm.ui.STBaseFragmentActivity;
import com.melsanex.stm.ui.SettingsMockLocationActivity;
import com.melsanex.stm.ui.SettingsNotificationsActivity;
import com.melsanex.stm.ui.SimpleFragmentActivity;
import com.melsanex.stm.ui.TermsAndPolicyActivity;
import com.melsanex.stm.ui.VerifyEmailActivity;
import com.melsanex.stm.ui.custom.STCheckBox;
import com.melsanex.stm.ui.custom.STListLayout;
import com.melsanex.stm.user.STUser;
import com.melsanex.stm.util.STMUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;

/**
 * The Settings Fragment is used to display and change a logged in users settings
 *
 */
public class GlobalSettingsFragment extends STBaseFragment {
    private static final String LOG_OUT_TAG = "GlobalSettingsFragment.LogOutTag";
    private static final String SELECT_RINGTONE_TAG =
            "GlobalSettingsFragment.SelectRingtoneTag";


    /**
     * Host activity stored by onAttach; setNotificationSubtitleFromPrefs uses it for resources and
     * for the RingtoneManager.
     */
    private STBaseFragmentActivity mActivity;
    /**
     * A value of 0 means no alert sound, a positive value is the ringtone list index plus one, and
     * -1 means the saved URI was not found in the notification ringtone list.
     */
    private int mSelectedRingtonePosition;
    /**
     * Display labels that line up by index with mPinDelaysMillis; both arrays are loaded in
     * onCreateView before any subtitle lookup.
     */
    private String[] mPinDelays = null;
    private int[] mPinDelaysMillis = null;
    private View mView = null;
    /**
     * Created lazily on the first refresh that has a saved sound URI, then reused on later
     * refreshes.
     */
    private RingtoneManager mRingtoneManager;

    private TextView appVersionTitle = null;

    private Fragment globalSettingsFragment;
    private Timer mStatusCheckTimer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Kept so the anonymous click listeners below can reach the fragment's activity through a
        // named reference.
        globalSettingsFragment = GlobalSettingsFragment.this;
        mView = inflater.inflate(R.layout.frag_globalsettings, container, false);

        // These arrays must be loaded before setPinRequirementSubtitleFromPrefs runs further down,
        // because it indexes both of them.
        mPinDelays = getResources().getStringArray(R.array.pin_delay_array);
        mPinDelaysMillis = getResources().getIntArray(R.array.pin_delay_milli_sec);

        findViewById(R.id.my_profile_cell).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                STMUtil.trackAmplitudeEvent("Profile:Tap");
                // The provider directory is initialized before MyProfileActivity starts, so the
                // profile screen opens with the directory already set up.
                STAppControl.getInstance().initializeProviderDirectory();
                Intent myProfile =
                        new Intent(globalSettingsFragment.getActivity().getBaseContext(),
                                MyProfileActivity.class);
                startActivity(myProfile);
            }
        });

        findViewById(R.id.button_passcode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                STMUtil.trackAmplitudeEvent("Passcode:Tap");
                STAppControl.getInstance().getSTCLTracker().trackSelectedControl(CLView.STMGlobalSettingsView, CLControl.PasscodeButton);

                Intent intent =
                        new Intent(globalSettingsFragment.getActivity().getBaseContext(),
                                PinSettingsActivity.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.setting_change_pin_cell).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                logPinChangeTapEvent();
                // Records the navigation source on the app control before the change-PIN screen
                // starts.
                STAppControl.getInstance().setNavigatedFromPinScreen(3);
                Intent intent =
                        new Intent(globalSettingsFragment.getActivity().getBaseContext(),
                                NewChangePinActivity.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.setting_sync_contacts_cell).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Flips the checkbox, then reads its new state to report "On" or "Off" to the
                // tracker; setupContactSyncSection later hides this cell.
                STCheckBox checkbox =
                        (STCheckBox) mView.findViewById(R.id.sets_sync_contacts_checkbox);
                checkbox.doSwitch(!checkbox.getIsOn());
                (STAppControl.getInstance()).getSTCLTracker().trackSelectedControl(CLConstants.CLView.STMGlobalSettingsView, CLConstants.CLControl.SyncContacts,
                        (checkbox.getIsOn() ? "On" : "Off"), "value");
            }
        });

        findViewById(R.id.setting_require_pin_cell).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the PIN delay chooser as a dialog on the activity's support fragment
                // manager, tagged "RequirePinFragment".
                RequirePinFragment pinFragment = new RequirePinFragment();
                pinFragment.show(getActivity().getSupportFragmentManager(), "RequirePinFragment");
            }
        });

        findViewById(R.id.setting_terms_of_use).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                STMUtil.trackAmplitudeEvent("TermsOfUse:Tap");
                openTerms();
            }
        });

        findViewById(R.id.setting_privacy_policy).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                STMUtil.trackAmplitudeEvent("PrivacyPolicy:Tap");
                openPrivacy();
            }
        });

        // Each setup call reads views through mView, so these calls must stay after the inflate
        // above.
        setupEmailSection();
        setPinRequirementSubtitleFromPrefs();
        setupNotificationSection();
        updatePinChangeTimeFromPrefs();
        setupContactSyncSection();
        setupAboutSection();
        setupBlockedSection();
        setupDismissedSection();
        setupColleagueSectionHeader();
        setupLocationSection();
        setupMockLocationSection();
        setupHelpSection();

        STAppControl.getInstance().getSTCLTracker().trackViewAppeared(CLView.STMGlobalSettingsView);

        // Requests the full profile with no response listener attached, so this screen does not
        // act on the result.
        new NetReqGetFullProfile().send();

        return mView;
    }

    /**
     * Builds the properties for the PIN change analytics event. Login mode 2 maps to "aNet", 1 to
     * "Atext" and 3 to "SSO". Mode 0 and any other value add no "Mode" key. "AuthMode" is always
     * "Manual".
     */
    private void logPinChangeTapEvent() {
        HashMap<String, Object> properties = new HashMap<>();
        if (STAppControl.getInstance().getSelectedLoginMode() != 0) {
            int loginMode = STAppControl.getInstance().getSelectedLoginMode();
            if (loginMode == 2) {
                properties.put("Mode", "aNet");
            } else if (loginMode == 1) {
                properties.put("Mode", "Atext");
            } else if (loginMode == 3) {
                properties.put("Mode", "SSO");
            }
        }

        properties.put("AuthMode", "Manual");
        STMUtil.trackAmplitudeEvent("PinChange:Tap", properties);
    }

    /**
     * The feedback cell and the contact cell both open STMUtil's support email with the same flag;
     * only the analytics event name differs.
     */
    private void setupHelpSection() {
        findViewById(R.id.setting_email_support_cell).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                STMUtil.trackAmplitudeEvent("SendFeedback:Tap");
                STMUtil.openEmailSupport(true, getActivity());
            }
        });

        findViewById(R.id.setting_contact_support_cell).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                STMUtil.trackAmplitudeEvent("ContactSupport:Tap");
                STMUtil.openEmailSupport(true, getActivity());
            }
        });
    }

    private void setupNotificationSection() {
        // Open the notification settings when the notification cell is tapped.
        findViewById(R.id.setting_notifications_cell)
                .setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        STMUtil.trackAmplitudeEvent("Notifications:Tap");

                        // Below Android O the app uses its own notification settings screen. From
                        // O onward it opens the system channel settings, passing the package name
                        // both as the app package and as the channel id.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                            Intent notificationSettingsIntent =
                                    new Intent(globalSettingsFragment.getActivity()
                                            .getBaseContext(), SettingsNotificationsActivity.class);
                            startActivity(notificationSettingsIntent);
                        } else {
                            Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                                    .putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName())
                                    .putExtra(Settings.EXTRA_CHANNEL_ID, getContext().getPackageName());

                            startActivity(intent);
                        }
                    }
                });

        // The sound and vibration subtitle is filled for every user; the colleague notification
        // row below applies only to community enterprise users.
        setNotificationSubtitleFromPrefs();

        if (STUser.getCurrentUser().isCommunityEnterprise()) {
            ((TextView) findViewById(R.id.setting_coll_notification_subtitle)).setText(STUser.getCurrentUser().getEnterpriseName());
            final STPreferences preferences = STAppControl.getInstance().getPreferenceManager();
            final STCheckBox checkbox = (STCheckBox) findViewById(R.id.sets_coll_notification_checkbox);
            final boolean originalValue = checkbox.isEnabled();
            // The checkbox starts from the locally cached preference, and the server fetch further
            // down may replace that value.
            checkbox.doSilentSwitch(preferences.isCommEntColleagueNotifOn());
            checkbox.setOnStateChangedListener(new STCheckBox.OnStateChangedListener() {
                @Override
                public void onChanged(final boolean newState) {
                    // The checkbox is disabled while the request is in flight so another tap
                    // cannot start a second update before the first one answers.
                    checkbox.setEnabled(false);
                    new NetReqUpdateCEColleagueNotifications(newState)
                            .setOnResponseListener(new NetworkResponseListener() {

                                @Override
                                public void onSuccess(NetworkRequest request, Object results) {
                                    checkbox.setEnabled(true);
                                    // The new state is written to preferences only after the
                                    // server accepts it.
                                    STAppControl.getInstance().getPreferenceManager().setCommEntColleagueNotifOn(newState);
                                }

                                @Override
                                public boolean onError(NetworkRequest request, STError error) {
                                    checkbox.setEnabled(true);
                                    // On failure the box is switched back to the state it had
                                    // before the tap.
                                    checkbox.doSilentSwitch(!newState);
                                    return false;
                                }
                            }).send();
                }
            });

            // Fetches the server's copy of the user attributes so the toggle and the cached
            // preference match the server.
            new NetReqGetStmUserAttributes()
                    .setOnResponseListener(new NetworkResponseListener() {

                        @Override
                        public void onSuccess(NetworkRequest request, Object results) {
                            STMUserAttributes attrs = (STMUserAttributes) results;
                            if (attrs != null) {
                            	// The view is only touched while the fragment is active, but the
                            	// preference is still updated, so the next onResume or rebuild
                            	// picks up the server value.
                            	if (isActive()) {
            	                    ((STCheckBox) findViewById(R.id.sets_coll_notification_checkbox)).doSwitch(attrs.isCommEntColleagueNotifOn());
                            	}
	                            STAppControl.getInstance().getPreferenceManager().setCommEntColleagueNotifOn(attrs.isCommEntColleagueNotifOn());
                            }
                        }

                        @Override
                        public boolean onError(NetworkRequest request, STError error) {
                            return false;
                        }
                    })
                    .send();
        } else {
            // Users who are not community enterprise users never see the colleague notification
            // row.
            findViewById(R.id.setting_coll_notification_cell).setVisibility(View.GONE);
        }

    }

    /**
     * The directory preference stores whether the user declined location services, and the
     * checkbox shows the opposite. This method is called from both onCreateView and onResume, so
     * listeners are set again each time.
     */
    private void setupLocationSection() {
        final SharedPreferences sp = PDBridge.getInstance().getContext().getSharedPreferences("directory_preferences", Context.MODE_PRIVATE);
        boolean userDeclined = sp.getBoolean("user_declined_location_services", false);
        final boolean defaultValue = !userDeclined;
        final STCheckBox toggle = ((STCheckBox) findViewById(R.id.sets_allow_location_checkbox));
        toggle.doSwitch(defaultValue);

        findViewById(R.id.setting_allow_location_cell).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                STMUtil.trackAmplitudeEvent("LocationAccess:Tap");
                // Toggles the stored flag. For example, if declined is false, alreadySet is true,
                // so declined becomes true and the checkbox switches off. commit writes the change
                // synchronously before the checkbox updates.
                boolean alreadySet = !sp.getBoolean("user_declined_location_services", false);
                sp.edit().putBoolean("user_declined_location_services", alreadySet).commit();
                ((STCheckBox) findViewById(R.id.sets_allow_location_checkbox)).doSwitch(!alreadySet);
            }
        });
        // Both the row and the toggle route to the row's click handler, so the preference flip
        // happens in one place.
        toggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // will only ever come from the toggle, propagate
                findViewById(R.id.setting_allow_location_cell).performClick();
            }
        });
    }


    private void setupMockLocationSection() {
        Resources res = STAppControl.getInstance().getContext().getResources();
        // Looks up the "server_selection" string resource by name and parses it with
        // Boolean.parseBoolean, so only "true" (in any letter case) shows the mock location row;
        // any other text hides it.
        String isStaging = res.getString(res.getIdentifier("server_selection", "string", getContext().getPackageName()));
        boolean isStg = Boolean.parseBoolean(isStaging);
        if (isStg) {
            final View mockCoordinateSelector = mView.findViewById(R.id.setting_mock_location_cell);
            mockCoordinateSelector.setVisibility(View.VISIBLE);
            final STCheckBox toggle = (STCheckBox) mView.findViewById(R.id.mock_location_checkbox);
            Coordinates mockLocationCoords = Coordinates.getMockCoordinates();
            // The toggle is on exactly when mock coordinates are stored, and the subtitle then
            // shows those coordinates instead of the default text.
            toggle.doSwitch(!mockLocationCoords.isEmpty());
            TextView subtitle = ((TextView) findViewById(R.id.setting_mock_location_subtitle));
            if (!mockLocationCoords.isEmpty()) {
                subtitle.setText("Manually set to: " + mockLocationCoords.toString());
            } else {
                subtitle.setText(res.getText(R.string.mock_location_subtitle));
            }
            toggle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // will only ever come from the toggle, propagate
                    mockCoordinateSelector.performClick();
                }
            });

            mockCoordinateSelector.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity().getBaseContext(),
                            SettingsMockLocationActivity.class);
                    // Opens the coordinate picker for a result; onResume re-runs this setup, so
                    // the toggle and subtitle reflect whatever the picker stored.
                    startActivityForResult(intent, 77);
                }
            });
        } else {
            mView.findViewById(R.id.setting_mock_location_cell).setVisibility(View.GONE);
        }
    }

    /**
     * Builds a subtitle such as the sound-on string followed by the vibrate-off string. If
     * notifications are turned off, the whole text is replaced by the notifications-off string,
     * whatever the sound and vibration settings are.
     */
    public void setNotificationSubtitleFromPrefs() {
        final STPreferences preferenceManager =
                STAppControl.getInstance().getPreferenceManager();
        Uri uri = preferenceManager.getAlertSoundUri();
        // Set the ringtone position
        if (uri == null) {
            mSelectedRingtonePosition = 0;
        } else {
            if (mRingtoneManager == null) {
                mRingtoneManager = new RingtoneManager(mActivity);
                mRingtoneManager.setType(RingtoneManager.TYPE_NOTIFICATION);
            }
            // getRingtonePosition returns -1 for a URI not in the list, so -1 stays as is and
            // later counts as "sound on". A found index is shifted up by one so that 0 stays
            // reserved for no sound.
            mSelectedRingtonePosition = mRingtoneManager.getRingtonePosition(uri);
            if (mSelectedRingtonePosition >= 0) {
                mSelectedRingtonePosition++;
            }
        }

        String notificationSubtitle;
        // For example, a saved sound at list index 0 becomes position 1 and reads as sound on;
        // only a null URI gives 0 and reads as sound off.
        if (mSelectedRingtonePosition == 0) {
            notificationSubtitle = mActivity.getResources().getString(R.string.sound_off);
        } else {
            notificationSubtitle = mActivity.getResources().getString(R.string.sound_on);
        }

        if (preferenceManager.getAlertVibration()) {
            notificationSubtitle += mActivity.getResources().getString(R.string.vibrate_on);
        } else {
            notificationSubtitle += mActivity.getResources().getString(R.string.vibrate_off);
        }

        if (!preferenceManager.getNotifState()) {
            notificationSubtitle = getResources().getString(R.string.notifications_off);
        }

        ((TextView) mView.findViewById(R.id.setting_notification_cell_subtitle))
                .setText(notificationSubtitle);

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be an STBaseFragmentActivity, or this cast throws.
        mActivity = (STBaseFragmentActivity) activity;

        // Bus receivers are registered at attach time, before onCreateView has inflated mView.
        setupBus();
    }

    @Override
    public void onPause() {
        // The timer is only cancelled if one was created.
        if (mStatusCheckTimer != null) {
            mStatusCheckTimer.cancel();
        }

        super.onPause();
    }

    /**
     * Re-reads the settings that other screens can change (PIN delay, sound, location, email
     * verification, PIN age, mock location) so that returning to this screen shows current values.
     */
    @Override
    public void onResume() {
        super.onResume();
        setPinRequirementSubtitleFromPrefs();
        setNotificationSubtitleFromPrefs();
        setupLocationSection();
        setupEmailSection();
        updatePinChangeTimeFromPrefs();
        setupColleagueSectionHeader();
        setupMockLocationSection();
    }

    /**
     * Whole days since the last PIN change, using integer division. For example, a difference of
     * 36 hours gives 1 and "Last changed 1 day ago", and anything under 24 hours gives "Last
     * changed today".
     */
    private void updatePinChangeTimeFromPrefs() {
        long time = STAppControl.getInstance().getPreferenceManager().getLastPinChangedTime();
        Date now = new Date();
        long diff = now.getTime() - time;
        long days = diff / 1000 / 60 / 60 / 24;

        String daysString;
        if (days == 0) {
            daysString = "Last changed today";
        } else if (days == 1) {
            daysString = "Last changed 1 day ago";
        } else {
            daysString = "Last changed " + days + " days ago";
        }

        ((TextView) mView.findViewById(R.id.setting_change_pin_subheading)).setText(daysString);
    }

    /**
     * Scopes every lookup to the inflated root, so it only works after onCreateView has assigned
     * mView.
     */
    private View findViewById(int resid) {
        return mView.findViewById(resid);
    }

    /**
     * A list adapter whose rows get a top, middle or bottom inset background and a tick on the
     * selected row. mSelectedPos controls ticks drawn by getView, while mSelected tracks which
     * child of the layout currently shows a tick.
     */
    public class InsetAdapter extends BaseAdapter {
        /**
         * Starts at -1, so no row shows a tick until setSelectedPosition is called.
         */
        private int mSelectedPos = -1;
        LayoutInflater inflater;
        private List<String> list = null;
        STListLayout mSTListLayout = null;
        private int mSelected = 0;

        public InsetAdapter(Context context, List<String> list, STListLayout stListLayout) {
            this.list = list;
            mSTListLayout = stListLayout;
            inflater =
                    (LayoutInflater) context.getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                view =
                        inflater.inflate(R.layout.list_item_selectable, parent,
                                false);
            }

            // Position 0 is checked first, so a one-item list gets the top background.
            if (position == 0) {
                view.setBackgroundResource(R.drawable.bg_selectable_inset_top);
            } else if (position == getCount() - 1) {
                view.setBackgroundResource(R.drawable.bg_selectable_inset_bottom);
            } else {
                view
                        .setBackgroundResource(R.drawable.bg_selectable_inset_middle);
            }

            TextView list_item_text =
                    (TextView) view.findViewById(R.id.item_name);
            ImageView tick = (ImageView) view
                    .findViewById(R.id.tick);
            if (position == mSelectedPos) {
                tick.setVisibility(View.VISIBLE);
            } else {
                tick.setVisibility(View.GONE);
            }
            list_item_text.setText(list.get(position));
            return view;
        }

        /**
         * Updates the tick on the existing child views directly: it hides the tick on the previous
         * child, then shows it on the new one. It also stores the position so that views built
         * later by getView agree with it.
         */
        public void setSelectedPosition(int position) {
            View selected = mSTListLayout.getChildAt(mSelected);
            if (selected != null) {
                View selectedTick =
                        selected.findViewById(R.id.tick);

                selectedTick.setVisibility(View.GONE);
            }

            mSelected = position;
            mSelectedPos = position;
            selected = mSTListLayout.getChildAt(mSelected);
            if (selected != null) {
                View newSelectedTick =
                        selected.findViewById(R.id.tick);

                newSelectedTick.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Registers two receivers. One turns support notifications into email or dialer actions. The
     * other refreshes the three preference-backed subtitles when settings change elsewhere.
     */
    private void setupBus() {
        registerBusReceiver(new STBusNotify(), new STBusReceiver() {

            @Override
            public Object onReceive(Object event) {
                STBusNotify notify = (STBusNotify) event;
                // Only these two exact texts are handled; any other notification text is ignored.
                if (notify.getText().equals("ContactSupport-Email")) {
                    // Email Support - send request
                    STMUtil.openEmailSupport(false, getActivity());
                } else if (notify.getText().equals("ContactSupport-Call")) {
                    // Call Support
                    openCallSupport();
                }
                return null;
            }
        });

        registerBusReceiver(new STBusSettingsUpdated(), new STBusReceiver() {
            @Override
            public Object onReceive(Object event) {
                setPinRequirementSubtitleFromPrefs();
                setNotificationSubtitleFromPrefs();
                updatePinChangeTimeFromPrefs();
                return null;
            }
        });
    }

    /**
     * Finds the stored PIN delay in the millisecond array and shows the label at the same index.
     * For example, if the stored value equals the third millisecond entry, the third label is
     * shown. If nothing matches, the current subtitle text is left unchanged.
     */
    public void setPinRequirementSubtitleFromPrefs() {
        final STPreferences mPreferences =
                STAppControl.getInstance().getPreferenceManager();
        long time = mPreferences.getPinExpiredTime();
        int length = mPinDelaysMillis.length;
        for (int i = 0; i < length; i++) {
            if (time == mPinDelaysMillis[i]) {
                ((TextView) mView.findViewById(R.id.setting_require_pin_cell_subheading))
                        .setText(mPinDelays[i]);
            }
        }
    }

    private void setupBlockedSection() {
        View vBlocked = findViewById(R.id.setting_blocked_cell);
        vBlocked.setVisibility(View.VISIBLE);
        vBlocked.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                STMUtil.trackAmplitudeEvent("BlockedColleagues:Tap");
                STAppControl.getInstance().getSTCLTracker().trackSelectedControl(CLView.STMGlobalSettingsView, CLControl.BlockedColleaguesButton);
                Intent intent = new Intent(getActivity(), PendingBlockedActivity.class);
                // Opens the pending/blocked screen with a filter so that only blocked colleagues
                // are listed.
                intent.putExtra("xtraColleagueFilterFlags", STDataConstants.FILTER_BLOCKED_ONLY);
                startActivity(intent);
            }
        });
    }

    private void setupDismissedSection() {
        View vDismissed = findViewById(R.id.setting_dismissed_cell);
        vDismissed.setVisibility(View.VISIBLE);
        vDismissed.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                STMUtil.trackAmplitudeEvent("DismissedInvitations:Tap");
                Intent intent = new Intent(getActivity(), SimpleFragmentActivity.class);
                // Reuses the generic fragment host, choosing the dismissed requests screen through
                // the "type" extra.
                intent.putExtra("type", SimpleFragmentActivity.TYPE_DISMISSED_REQUESTS);
                startActivity(intent);
            }
        });
    }

    private void setupColleagueSectionHeader() {
        findViewById(R.id.colleague_section_header).setVisibility(View.VISIBLE);
    }

    private void setupAboutSection() {
        appVersionTitle = (TextView) findViewById(R.id.sets_version_title);
        Context context = mView.getContext();
        String packageName = context.getPackageName();
        // If the package lookup fails, the version string is formatted with an empty name rather
        // than left blank.
        String appVersionText = "";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);

            appVersionText = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            EPOCLogger.e("Error when trying to get Version info", e);
        }

        appVersionText = getResources().getString(R.string.app_version, appVersionText);

        appVersionTitle.setText(appVersionText);
    }

    private void setupContactSyncSection() {
        findViewById(R.id.setting_sync_contacts_cell).setVisibility(View.GONE);
    }

    /**
     * Enterprise users get no email section at all. Other users see their email in lowercase, a
     * "connected to" line when they are a community enterprise user with a verified email, and a
     * verify row while the email is unverified.
     */
    private void setupEmailSection() {
        if (STUser.getCurrentUser().isEnterprise()) {
            findViewById(R.id.email_section).setVisibility(View.GONE);

        } else {
            findViewById(R.id.setting_email).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeEmail();
                }
            });

            ((TextView) findViewById(R.id.setting_email)).setText(STUser.getCurrentUser().getemail().toLowerCase());
            if (STUser.getCurrentUser().isCommunityEnterprise() && STUser.getCurrentUser().isEmailVerified()) {
                findViewById(R.id.setting_email_subtext).setVisibility(View.VISIBLE);
                String enterpriseName = STUser.getCurrentUser().getEnterpriseName();
                String subtitle = getResources().getString(R.string.connected_to_ce, enterpriseName);
                ((TextView) findViewById(R.id.setting_email_subtext)).setText(subtitle);
            } else {
                findViewById(R.id.setting_email_subtext).setVisibility(View.GONE);
            }

            View setting_verify_email = findViewById(R.id.setting_verify_email);
            // Inside this branch the user is already known not to be enterprise, so in practice
            // only the verified flag decides here.
            if (!STUser.getCurrentUser().isEmailVerified() && !STUser.getCurrentUser().isEnterprise()) {
                setting_verify_email.setVisibility(View.VISIBLE);
                setting_verify_email.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        verifyEmail();
                    }
                });
            } else {
                setting_verify_email.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Opens the dialer with the support number already filled in, without placing the call. Any
     * exception, such as no activity able to handle the dial intent, is logged and shown as a
     * toast. The call view is tracked only after the dialer starts successfully.
     */
    private void openCallSupport() {
        EPOCLogger.d("Dialing Support");
        Context applicationContext =
                getActivity().getApplicationContext();

        // open phone if it is available
        try {
            Intent dialIntent = new Intent(Intent.ACTION_DIAL);
            String telNumber = "tel:"
                    + applicationContext.getResources().getString(R.string.support_phone_number);
            EPOCLogger.d("Phone number is: " + telNumber);
            dialIntent.setData(Uri.parse(telNumber));
            startActivity(dialIntent);
            STAppControl.getInstance().getSTCLTracker().trackViewAppeared(CLConstants.CLView.STMGlobalSettingsCallUsView);
        } catch (Exception ex) {
            EPOCLogger.e("GlobalSettingsFragment", "Error while Dialing Support in openCallSupport()", ex);
            Toast.makeText(applicationContext,
                    "This device doesn't support phone calls", Toast.LENGTH_LONG)
                    .show();
        }

    }

    /**
     * Builds a support email. When include_device_info is true, the body holds build, device, OS
     * and memory details, and a logcat dump is attached. When it is false, only the recipient and
     * subject are set.
     */
    private void openEmailSupport(boolean include_device_info) {
        Context applicationContext =
                getActivity().getApplicationContext();
        String supportText = "";
        File debugFile = null;
        if(include_device_info) {
            Debug.MemoryInfo debugInfo = new Debug.MemoryInfo();
            Debug.getMemoryInfo(debugInfo);
            // build the support text
            String supportTextMemory =
                    applicationContext.getString(R.string.support_email_memory,
                            String.valueOf(debugInfo.getTotalPss() / 1024.0),
                            String.valueOf(debugInfo
                                    .getTotalPrivateDirty() / 1024.0),
                            String.valueOf(debugInfo
                                    .getTotalSharedDirty() / 1024.0));
            String supportTextOs =
                    applicationContext.getString(R.string.support_email_os,
                            Build.VERSION.RELEASE,
                            Build.VERSION.INCREMENTAL,
                            Build.VERSION.SDK_INT);
            String deviceModel = Build.MODEL;
            String supportTextDevice =
                    applicationContext.getString(R.string.support_email_device,
                            Build.MANUFACTURER, deviceModel);

            PackageManager manager =
                    getActivity().getApplicationContext().getPackageManager();
            String buildName = "";
            int buildVersion = 0;
            try {
                buildName = manager.getPackageInfo(applicationContext.getPackageName(), 0).versionName;
                buildVersion = manager.getPackageInfo(applicationContext.getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException nnfe) {
                EPOCLogger.e("Issue retreiving build info", nnfe);
            }

            String buildNumber =
                    applicationContext.getString(R.string.build_number);
            String buildDate =
                    applicationContext.getString(R.string.build_date);
            String supportTextBuild = applicationContext.getString(R.string.support_email_stmbuild, buildName, buildVersion, buildNumber, buildDate);
            // Write the logcat into StringBuilder
            StringBuilder uploadLog = null;
            BufferedReader bufferedReader = null;
            try {
                // "logcat -d" dumps the current log buffer and exits, so the read loop ends when
                // the stream reaches end of file.
                Process process =
                        Runtime.getRuntime().exec(
                                new String[]{"logcat", "-d", "*:*"});

                bufferedReader =
                        new BufferedReader(new InputStreamReader(
                                process.getInputStream()));
                uploadLog = new StringBuilder();
                String line;
                String separator = System.getProperty("line.separator");

                while ((line = bufferedReader.readLine()) != null) {
                    uploadLog.append(line);
                    uploadLog.append(separator);
                }
            } catch (IOException e) {
                EPOCLogger.e("IOException when getting logcat", e);
            } finally {
                try {
                    if (bufferedReader != null) {
                        bufferedReader.close();
                    }
                } catch (IOException e) {
                    EPOCLogger.e("IOException when closing Bufferred Reader logcat", e);
                }
            }
            // The log goes into an app-private "temp" directory under the files dir, which is
            // created on first use.
            File temp = new File(applicationContext.getApplicationContext().getFilesDir(), "temp");

            if (!temp.exists()) {
                temp.mkdir();
            }

            debugFile = new File(temp, "logcat.txt");
            try {
                FileWriter fw = new FileWriter(debugFile);
                fw.append(uploadLog.toString());
                fw.flush();
                fw.close();
            } catch (FileNotFoundException e) {
                EPOCLogger.e("Issues accessing file system", e);
            } catch (IOException ioe) {
                EPOCLogger.e("Issues accessing file system", ioe);
            }

            // The section strings are combined into the body in the order build, device, OS,
            // memory.
            supportText =
                    applicationContext.getString(R.string.support_email_formatted,
                            supportTextBuild,
                            supportTextDevice,
                            supportTextOs,
                            supportTextMemory);

            //delete file on the way out
            debugFile.deleteOnExit();
        }


        // get email recipient
        String emailTo = getResources().getString(R.string.support_email);
        String emailSubject = getResources().getString(R.string.support_email_subject);

        // build email intent
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailTo});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);

        // The attachment is shared as a content URI from the FileProvider at "<package>.provider",
        // because a plain file path cannot be read by the email app.
        if (include_device_info) {
            // add support text and attach the logcat file
            emailIntent.putExtra(Intent.EXTRA_TEXT, supportText);
            String authority = getContext().getPackageName() + ".provider";
            Uri logFileUri = FileProvider.getUriForFile(getContext(),authority, debugFile);
            emailIntent.putExtra(Intent.EXTRA_STREAM, logFileUri);
        }

        // try sending email
        try {
            startActivity(emailIntent);
            STAppControl.getInstance().getSTCLTracker().trackViewAppeared(CLView.STMGlobalSettingsEmailView);
        } catch (Exception ex) {
            // email not supported, show Toast
            EPOCLogger.e("Issue sending email", ex);
            Toast.makeText(getActivity().getApplicationContext(),
                            getResources().getString(R.string.email_not_supported),
                            Toast.LENGTH_LONG)
                    .show();
        }

    }

    /**
     * Terms of use is index 0 in the shared PDF path; privacy policy is index 1.
     */
    private void openTerms() {

        openPdfViewer(0);
    }

    private void openPrivacy() {

        openPdfViewer(1);
    }

    /**
     * Only indexes 0 and 1 map to a URL, and any other index returns the initial empty string.
     */
    private String getUrl(int pdfIndex) {
        String pdfUrl = "";
        // 0: terms of service, 1: privacy policy
        switch (pdfIndex) {
            case 0:
                pdfUrl = STMUtil.getUrl(STMUtil.URL_TOC);
                break;
            case 1:
                pdfUrl = STMUtil.getUrl(STMUtil.URL_PRIVACY);
                break;
        }

        return pdfUrl;
    }

    /**
     * Fallback screen when no app can display the PDF. It receives the same index under
     * "tocExtraKey", so it can pick the right document.
     */
    private void openTermsAndConditionScreen(int pdfIndex) {
        Context applicationContext =
                getActivity().getApplicationContext();
        Intent intent = new Intent(applicationContext,
                TermsAndPolicyActivity.class);
        intent.putExtra("tocExtraKey", pdfIndex);
        startActivity(intent);
    }

    /**
     * Tries an external PDF viewer for the remote URL first. If no activity can handle the intent,
     * startActivity throws ActivityNotFoundException and the in-app screen opens instead.
     */
    private void openPdfViewer(int pdfIndex) {
        String pdfUrl = getUrl(pdfIndex);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(pdfUrl), "application/pdf");

        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            openTermsAndConditionScreen(pdfIndex);
        }
    }

    /**
     * Opens the email screen in change-and-verify mode, marked as in-app and asking for a code to
     * be requested.
     */
    private void changeEmail() {
        Intent verifyIntent = new Intent(activity(), VerifyEmailActivity.class);
        verifyIntent.putExtra("mode", VerifyEmailActivity.MODE_CHANGE_AND_VERIFY);
        verifyIntent.putExtra("isInApp", true);
        verifyIntent.putExtra("shouldRequestCode", true);
        startActivity(verifyIntent);
    }

    /**
     * Same launch as changeEmail but in verify-only mode, used for the verify row shown while the
     * email is unverified.
     */
    private void verifyEmail() {
        Intent verifyIntent = new Intent(activity(), VerifyEmailActivity.class);
        verifyIntent.putExtra("mode", VerifyEmailActivity.MODE_VERIFY_ONLY);
        verifyIntent.putExtra("isInApp", true);
        verifyIntent.putExtra("shouldRequestCode", true);
        startActivity(verifyIntent);
    }
}
