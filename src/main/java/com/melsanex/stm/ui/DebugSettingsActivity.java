/*
 * A debug settings screen that reads each setting from the preference manager held by
 * STAppControl, shows it in a list, switch or text field, and writes it back as the user edits.
 * onCreate loads the layout, shows any text passed under DEBUG_INFO, and copies three string-array
 * resources into lists before calling one setup method per section. The list sections and their
 * inner click listeners share those lists and the adapters held in fields, so a tapped position
 * maps both to the highlighted row and to the stored value. refreshCLEnvironment runs at the end
 * of onCreate and again in onPause, so it also runs after any change made while the screen is
 * open.
 */
package com.melsanex.stm.ui;

import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.R;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.data.prefs.STPreferences;
import com.melsanex.stm.ui.custom.InsetAdapter;
import com.melsanex.stm.ui.custom.STListLayout;
import com.melsanex.stm.ui.custom.STSwitch;
import com.melsanex.stm.util.STMUtil;
import com.melsanex.stm.util.TextWatcherAdapter;

import java.util.ArrayList;
import java.util.Arrays;

public class DebugSettingsActivity extends STBaseFragmentActivity {


    /**
     * Intent extra key: when the extras hold a non-null string under it, onCreate makes the
     * debugsets_info view visible and shows that string; otherwise that view keeps the visibility
     * set by the layout.
     */
    public static final String DEBUG_INFO = "DEBUG_INFO";

    /**
     * Raw choice arrays read from resources; the adapters and listeners work on the ArrayList
     * copies below, not on these arrays.
     */
    private String[] mEnvChoiceList = null;
    private String[] mANetEnvChoiceList = null;
    private String[] mPasscodeTimeoutChoiceList = null;
    private InsetAdapter mEnvAdapter = null;
    private InsetAdapter mANetEnvAdapter = null;
    private InsetAdapter mPasscodeTimeoutAdapter = null;

    private String[] mLoggingChoiceList = null;
    private InsetAdapter mLoggingAdapter = null;

    /**
     * Filled in onCreate before any setup method runs; a listener's position indexes straight into
     * these lists, so the order of the resource arrays decides what each row means.
     */
    ArrayList<String> envList = null;
    ArrayList<String> aNetEnvList = null;
    ArrayList<String> passcodeTimeoutList = null;

    /**
     * called when the activity is first created
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.frag_debug_settings);
		
		// getExtras returns null when the intent carries no extras, so the info view is touched
		// only when both the bundle and the string exist.
		Bundle b = getIntent().getExtras();
		if (b != null)
		{
			String info = b.getString(DEBUG_INFO);
			if (info != null)
			{
				TextView debugInfo = (TextView) findViewById(R.id.debugsets_info);
				debugInfo.setVisibility(View.VISIBLE);
				debugInfo.setText(info);
			}
		}
		
        // Arrays.asList gives a fixed-size view, so each array is copied into a plain ArrayList
        // for the adapter.
        mEnvChoiceList = getResources().getStringArray(R.array.debug_env_choices);
        envList = new ArrayList<String>();
        envList.addAll(Arrays.asList(mEnvChoiceList));

        mANetEnvChoiceList = getResources().getStringArray(R.array.debug_anet_env_choices);
        aNetEnvList = new ArrayList<String>();
        aNetEnvList.addAll(Arrays.asList(mANetEnvChoiceList));

        mPasscodeTimeoutChoiceList = getResources().getStringArray(R.array.debug_passcode_inactivity_choices);
        passcodeTimeoutList = new ArrayList<String>();
        passcodeTimeoutList.addAll(Arrays.asList(mPasscodeTimeoutChoiceList));

        // These sections depend on envList, aNetEnvList and passcodeTimeoutList, which must
        // already be filled above; the logging section builds its own list.
        setupEnvironmentSection();
        setupAthenaNetEnvironmentSection();
        setupPasscodeInactivityTimeoutSection();
        setupLoggingSection();
        setupEncyrptionSection();
        setupInvitesSection();
        setupPhotoSection();
        setupKillSwitchSection();
        setupAppCrashSection();
        setupErrorSimulationSection();
        setupContactsSyncSection();
        setupNpiSection();
        
        // Runs after every section has read its stored values, so it sees the preferences as they
        // stand when the screen opens.
        STAppControl.getInstance().refreshCLEnvironment();

    }

    @Override
    public void onPause() {
        super.onPause();

        // Runs again when the screen is left, after any environment choice made on it has been
        // written to the preferences.
        STAppControl.getInstance().refreshCLEnvironment();
    }

    private void setupEnvironmentSection() {
        STListLayout listLayout = (STListLayout) findViewById(R.id.debug_sets_envlist);
        mEnvAdapter = new InsetAdapter(this, envList, listLayout);
        listLayout.setAdapter(mEnvAdapter);
        listLayout.setOnItemClickListener(new OnEnvClickListener());
        // "notset" marks an environment that was never chosen; the build_type string resource,
        // looked up by name at run time, is then used as the default, and getString throws
        // Resources.NotFoundException if no such resource exists.
        String pref = STAppControl.getInstance().getPreferenceManager().getDebugEnv();

        if (pref.equals("notset")) {
            Resources r = getResources();
            pref = r.getString(r.getIdentifier("build_type", "string", getPackageName()));
        }

        // indexOf gives -1 when the stored or default value is not one of the choices, and that -1
        // is passed on to the adapter unchanged.
        int index = envList.indexOf(pref);
        mEnvAdapter.setSelectedPosition(index);
    }

    private void setupAthenaNetEnvironmentSection() {
        STListLayout listLayout = (STListLayout) findViewById(R.id.debug_sets_anetenv_list);
        mANetEnvAdapter = new InsetAdapter(this, aNetEnvList, listLayout);
        listLayout.setAdapter(mANetEnvAdapter);
        listLayout.setOnItemClickListener(new OnANetEnvClickListener());
        String pref = STAppControl.getInstance().getPreferenceManager().getANetDebugEnv();

        // Unlike the other environment list, the default here is the literal row text "Default",
        // so that string must be in debug_anet_env_choices for a row to be highlighted.
        if (pref.equals("notset")) {
            pref = "Default";
        }

        int index = aNetEnvList.indexOf(pref);
        mANetEnvAdapter.setSelectedPosition(index);

        // The custom URL field is looked up with a null check here and in OnANetEnvClickListener,
        // so the code also runs with a layout that lacks the field.
        final EditText textField = (EditText) findViewById(R.id.custom_url_field);
        if (textField != null) {

            // The URL is stored only when the field loses focus, not on each keystroke, so text
            // typed without a focus change is not saved by this listener.
            textField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        String url = textField.getText().toString();
                        STAppControl.getInstance().getPreferenceManager().setANetDebugEnvCustomURL(url);
                    }
                }
            });

            String pref2 = STAppControl.getInstance().getPreferenceManager().getANetDebugEnvCustomURL();
            // An empty stored URL leaves whatever text the layout gives the field.
            if (pref2.length() > 0) textField.setText(pref2);

            // Any environment whose name starts with "Custom" shows the field; otherwise its
            // visibility comes from the layout until a row is tapped.
            if (pref.startsWith("Custom")) textField.setVisibility(View.VISIBLE);

        }
    }

    private void setupPasscodeInactivityTimeoutSection() {
        STListLayout listLayout = (STListLayout) findViewById(R.id.debug_sets_passcode_timeout_list);
        mPasscodeTimeoutAdapter = new InsetAdapter(this, passcodeTimeoutList, listLayout);
        listLayout.setAdapter(mPasscodeTimeoutAdapter);
        listLayout.setOnItemClickListener(new OnPasscodeTimeoutClickListener());
        // Uses the same build_type fallback as the environment list, so the passcode choices must
        // contain that build-type string for a row to be highlighted when nothing has been chosen.
        String pref = STAppControl.getInstance().getPreferenceManager().getPasscodeInactivityTimeout();

        if (pref.equals("notset")) {
            Resources r = getResources();
            pref = r.getString(r.getIdentifier("build_type", "string", getPackageName()));
        }

        int index = passcodeTimeoutList.indexOf(pref);
        mPasscodeTimeoutAdapter.setSelectedPosition(index);
    }

    private void setupLoggingSection() {
        mLoggingChoiceList = getResources().getStringArray(R.array.debug_logging_choices);
        ArrayList<String> loggingList = new ArrayList<String>();
        loggingList.addAll(Arrays.asList(mLoggingChoiceList));
        STListLayout listLayout = (STListLayout) findViewById(R.id.debug_sets_logginglist);
        mLoggingAdapter = new InsetAdapter(this, loggingList, listLayout);
        listLayout.setAdapter(mLoggingAdapter);
        listLayout.setOnItemClickListener(new OnLoggingClickListener());
        // The logging level is stored as the row position itself, so level 0 is the first entry of
        // debug_logging_choices and the array order defines each level.
        int level = STAppControl.getInstance().getPreferenceManager().getDebugLogging();
        mLoggingAdapter.setSelectedPosition(level);
    }

    private void setupEncyrptionSection() {
        STSwitch stSwitch = (STSwitch) findViewById(R.id.debug_sets_encrypt_switch);
        // The switch is set to the stored value before the listener is attached, so this initial
        // setting cannot reach the listener and write the preference again.
        stSwitch.doSwitch(STAppControl.getInstance().getPreferenceManager().isDebugEncrypt());
        stSwitch.setOnStateChangedListener(new STSwitch.OnStateChangedListener() {
            @Override
            public void onChanged(boolean state) {
                EPOCLogger.d("---- EncryptionSwitch Changed ----");
                
                STAppControl.getInstance().getPreferenceManager().setDebugEncryption(state);
            }
        });
    }

    private void setupNpiSection() {
        final EditText npiStringBox = (EditText) findViewById(R.id.npi);
        final STPreferences prefs = STAppControl.getInstance().getPreferenceManager();
        // The stored NPI is set before the watcher is added, so filling the field does not write
        // back to the preferences.
        npiStringBox.setText(prefs.getDebugNpi());
        
        npiStringBox.addTextChangedListener(new TextWatcherAdapter() {
            
            @Override
            public void afterTextChanged(Editable s) {
                // Every edit is stored at once, including an empty string when the field is
                // cleared.
                prefs.setDebugNpi(s.toString());
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }
        });
    }

    private void setupPhotoSection() {
        STSwitch stSwitch = (STSwitch) findViewById(R.id.debug_sets_photo_switch);

        final STPreferences prefs = STAppControl.getInstance().getPreferenceManager();

        stSwitch.doSwitch(prefs.isDebugPhotoEnabled());
        stSwitch.setOnStateChangedListener(new STSwitch.OnStateChangedListener() {
            @Override
            public void onChanged(boolean state) {
                EPOCLogger.d("---- EncryptionSwitch Changed ----");
                STAppControl.getInstance().getPreferenceManager().setDebugPhotoEnabled(state);
            }
        });

        EditText editText = (EditText) findViewById(R.id.storage_size);
        // Filled before the watcher is attached, so loading the stored size does not trigger a
        // write.
        editText.setText(String.valueOf(prefs.getDebugPhotoStorageSize()));

        editText.addTextChangedListener(new TextWatcherAdapter() {

            // Snapshot of the text taken in beforeTextChanged, used to put back the last content
            // when an edit does not parse.
            String beforeChange;

            @Override
            public void afterTextChanged(Editable s) {
                STPreferences pref = STAppControl.getInstance().getPreferenceManager();
                int size = 0;
                try {
                    // For example "12" stores 12; "12a" or an emptied field fails to parse, so the
                    // text is replaced with the previous content and size stays 0. That replace
                    // edits the Editable and runs the watcher again on the restored text, which
                    // then stores it. "0" or a negative number parses but is not stored, and the
                    // text is left as typed.
                    size = Integer.valueOf(s.toString());
                } catch (NumberFormatException e) {
                    // Revert
                    s.replace(0, s.length(), beforeChange);
                }
                if (size > 0) {
                    pref.setDebugPhotoStorageSize(size);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
                beforeChange = s.toString();
            }
        });
    }
    
    private void setupContactsSyncSection() {
        EditText editText = (EditText) findViewById(R.id.pb_timeout);
        // The timeout is stored in milliseconds but shown in whole hours: 2,592,000,000 ms divided
        // by 3,600,000 shows 720, and integer division drops any partial hour.
        editText.setText(String.valueOf(STAppControl.getInstance().getPreferenceManager().getDebugContSyncTimeout()/(60 * 60 * 1000L)));

        editText.addTextChangedListener(new TextWatcherAdapter() {

            String beforeChange;

            @Override
            public void afterTextChanged(Editable s) {
                STPreferences pref = STAppControl.getInstance().getPreferenceManager();
                long size = 0;
                try {
                    // For example "24" stores 24 × 3,600,000 = 86,400,000 ms. An empty field is
                    // not reverted, so it can be cleared, and 720 hours (2,592,000,000 ms) is
                    // stored. Non-empty text that does not parse is replaced with the previous
                    // content, 720 hours is stored for that pass, and the replace runs the watcher
                    // again, which stores the restored value.
                    size = Long.valueOf(s.toString());
                } catch (NumberFormatException e) {
                    // Revert
                    if (!s.toString().isEmpty()) {
                        s.replace(0, s.length(), beforeChange);
                    }
                    size = 720L;
                }
                // size is a long, so the product is computed in long arithmetic and does not wrap
                // for hour counts in the int range.
                pref.setDebugContSyncTimeout(size * 1000 * 60 * 60);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
                beforeChange = s.toString();
            }
        });
    }

    private void setupAppCrashSection() {
        View view = findViewById(R.id.app_crash_button);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Thrown from a click handler on the main thread and never caught here, so tapping
                // the button crashes the app.
                throw new NullPointerException("This is a Simulated Exception triggered by Debug Settings");
            }
        });
    }

    private void setupKillSwitchSection() {

        final STPreferences prefs = STAppControl.getInstance().getPreferenceManager();

        EditText editText = (EditText) findViewById(R.id.killswitch_version_string);
        // Filled before the watcher is attached, so the initial text is not validated or written
        // back.
        editText.setText(prefs.getCustomKillSwitchAppVersion());

        editText.addTextChangedListener(new TextWatcherAdapter() {

            @Override
            public void afterTextChanged(Editable s) {
                STPreferences prefs = STAppControl.getInstance().getPreferenceManager();
                try {
                    // Each dot-separated part must parse as an integer: "1.2.3" passes, while
                    // "1.2a" fails on "2a" and loses its last character, becoming "1.2". split
                    // drops trailing empty parts, so "1.2." passes. That deletion edits the
                    // Editable and runs the watcher again on the shorter text, so characters are
                    // removed one at a time until the text passes or is empty.
                    String[]numbers = s.toString().split("\\.");
                    for (String n : numbers) {
                        Integer.valueOf(n);
                    }
                } catch (NumberFormatException e) {
                    EPOCLogger.d("Not a valid version number: " + s.toString());
                    // An empty field also fails to parse (split gives one empty part), and the
                    // length check stops it from deleting past the start.
                    if (s.length() > 0) {
                        s.delete(s.length() - 1, s.length());
                    }

                }
                // Runs whether or not validation failed, storing the text after any deletion; when
                // a deletion ran the watcher again, the inner and outer calls store the same final
                // text.
                prefs.setCustomKillSwitchAppVersion(s.toString());
            }
        });
    }

    private void setupInvitesSection() {
        STSwitch stSwitch = (STSwitch) findViewById(R.id.debug_sets_invites_switch);
        stSwitch.doSwitch(STAppControl.getInstance().getPreferenceManager().isDebugInvites());
        stSwitch.setOnStateChangedListener(new STSwitch.OnStateChangedListener() {
            @Override
            public void onChanged(boolean state) {
                EPOCLogger.d("---- Invites Switch Changed ----");

                STAppControl.getInstance().getPreferenceManager().setDebugInvite(state);
            }
        });
    }

    private void setupErrorSimulationSection() {
        STSwitch stSwitch = (STSwitch) findViewById(R.id.debug_colleague_error_switch);
        final STPreferences prefs = STAppControl.getInstance().getPreferenceManager();

        stSwitch.doSwitch(prefs.isDebugColleagueSyncError());
        stSwitch.setOnStateChangedListener(new STSwitch.OnStateChangedListener() {
            @Override
            public void onChanged(boolean state) {
                EPOCLogger.d("---- Simulate Colleague Sync Error Switch Changed ----");
                STAppControl.getInstance().getPreferenceManager().setDebugColleagueSyncError(state);
            }
        });
        
        // The same variable is reused for each error switch, and each switch is paired with its
        // own getter for the initial state and setter in its listener.
        stSwitch = (STSwitch) findViewById(R.id.debug_colleague_server_error_switch);
        stSwitch.doSwitch(prefs.isDebugColleagueSyncServiceError());
        stSwitch.setOnStateChangedListener(new STSwitch.OnStateChangedListener() {
            @Override
            public void onChanged(boolean state) {
                EPOCLogger.d("---- Simulate Colleague Sync Service Error Switch Changed ----");
                STAppControl.getInstance().getPreferenceManager().setDebugColleagueServiceError(state);
            }
        });
        
        stSwitch = (STSwitch) findViewById(R.id.debug_messages_error_switch);
        stSwitch.doSwitch(prefs.isDebugMessagesSyncError());
        stSwitch.setOnStateChangedListener(new STSwitch.OnStateChangedListener() {
            @Override
            public void onChanged(boolean state) {
                EPOCLogger.d("---- Simulate Messages Sync Error Switch Changed ----");
                STAppControl.getInstance().getPreferenceManager().setDebugMessagesSyncError(state);
            }
        });
        
        stSwitch = (STSwitch) findViewById(R.id.debug_groups_error_switch);
        stSwitch.doSwitch(prefs.isDebugGroupsSyncError());
        stSwitch.setOnStateChangedListener(new STSwitch.OnStateChangedListener() {
            @Override
            public void onChanged(boolean state) {
                EPOCLogger.d("---- Simulate Groups Sync Error Switch Changed ----");
                STAppControl.getInstance().getPreferenceManager().setDebugGroupsSyncError(state);
            }
        });
        
        stSwitch = (STSwitch) findViewById(R.id.debug_lp_error_switch);
        stSwitch.doSwitch(prefs.isDebugLongPollingSyncError());
        stSwitch.setOnStateChangedListener(new STSwitch.OnStateChangedListener() {
            @Override
            public void onChanged(boolean state) {
                EPOCLogger.d("---- Simulate Long Polling Sync Error Switch Changed ----");
                STAppControl.getInstance().getPreferenceManager().setDebugLongPollingSyncError(state);
            }
        });
        
        stSwitch = (STSwitch) findViewById(R.id.debug_change_pin_db_error_switch);
        stSwitch.doSwitch(prefs.isDebugChangePinDBError());
        stSwitch.setOnStateChangedListener(new STSwitch.OnStateChangedListener() {
            @Override
            public void onChanged(boolean state) {
                EPOCLogger.d("---- Simulate DB Error after changing pin Switch Changed ----");
                STAppControl.getInstance().getPreferenceManager().setDebugChangePinDBError(state);
            }
        });
        
        stSwitch = (STSwitch) findViewById(R.id.debug_loading_conv_db_error_switch);
        stSwitch.doSwitch(prefs.isDebugLoadingConvDBError());
        stSwitch.setOnStateChangedListener(new STSwitch.OnStateChangedListener() {
            @Override
            public void onChanged(boolean state) {
                EPOCLogger.d("---- Simulate DB Error on loading conversation Switch Changed ----");
                STAppControl.getInstance().getPreferenceManager().setDebugLoadingConvDBError(state);
            }
        });
        
        stSwitch = (STSwitch) findViewById(R.id.debug_loading_colleague_db_error_switch);
        stSwitch.doSwitch(prefs.isDebugLoadingColleagueDBError());
        stSwitch.setOnStateChangedListener(new STSwitch.OnStateChangedListener() {
            @Override
            public void onChanged(boolean state) {
                EPOCLogger.d("---- Simulate DB Error on loading colleague Switch Changed ----");
                STAppControl.getInstance().getPreferenceManager().setDebugLoadingColleagueDBError(state);
            }
        });
        
        stSwitch = (STSwitch) findViewById(R.id.debug_loading_group_db_error_switch);
        stSwitch.doSwitch(prefs.isDebugLoadingGroupDBError());
        stSwitch.setOnStateChangedListener(new STSwitch.OnStateChangedListener() {
            @Override
            public void onChanged(boolean state) {
                EPOCLogger.d("---- Simulate DB Error on loading group Switch Changed ----");
                STAppControl.getInstance().getPreferenceManager().setDebugLoadingGroupDBError(state);
            }
        });
        
    }

    public class OnLoggingClickListener implements STListLayout.OnItemClickListener {
        @Override
        public void onItemClick(View view, int position) {
            EPOCLogger.d("----- CLick registered --------");
            
            mLoggingAdapter.setSelectedPosition(position);
            // Stores the position as the level, which matches setupLoggingSection reading the
            // level back as a row position.
            STAppControl.getInstance().getPreferenceManager().setDebugLogging(position);
        }
    }

    public class OnPasscodeTimeoutClickListener implements STListLayout.OnItemClickListener {

        /**
         * Indexed by row position, so its order must match debug_passcode_inactivity_choices: the
         * entries are 900, 30, 60, 180, 300 and 600 in whatever unit setPasscodeTimer takes, and a
         * position above 5 throws ArrayIndexOutOfBoundsException.
         */
        private int timeMapping[] = {15 * 60, 30, 60, 3 * 60, 5 * 60, 10 * 60};

        @Override
        public void onItemClick(View view, int position) {
            // The URL cache is cleared before the new choice is stored, and the timer is set
            // afterwards, with countDownTimer on the app control then set to null.
            STMUtil.clearUrlCache();
            mPasscodeTimeoutAdapter.setSelectedPosition(position);
            STAppControl.getInstance().getPreferenceManager().setPasscodeInactivityTimeout(passcodeTimeoutList.get(position));
            STAppControl.getInstance().setPasscodeTimer(timeMapping[position]);
            STAppControl.getInstance().countDownTimer = null;
        }
    }

    public class OnANetEnvClickListener implements STListLayout.OnItemClickListener {

        @Override
        public void onItemClick(View view, int position) {

            STMUtil.clearUrlCache();
            mANetEnvAdapter.setSelectedPosition(position);
            // The row text, not its position, is stored, which is what
            // setupAthenaNetEnvironmentSection matches with indexOf when the screen reopens.
            STAppControl.getInstance().getPreferenceManager().setANetDebugEnv(aNetEnvList.get(position));

            EditText textField = (EditText) findViewById(R.id.custom_url_field);
            if (textField == null) {
                return;
            }
            // The same "Custom" prefix test as at setup decides whether the URL field is shown;
            // other choices hide it with GONE, so it takes no space.
            if (aNetEnvList.get(position).startsWith("Custom")) {
                textField.setVisibility(View.VISIBLE);
            } else {
                textField.setVisibility(View.GONE);
            }

        }
    }

    public class OnEnvClickListener implements STListLayout.OnItemClickListener {
        @Override
        public void onItemClick(View view, int position) {
            STMUtil.clearUrlCache();
            mEnvAdapter.setSelectedPosition(position);
            // Stores the row text so setupEnvironmentSection can find the row again with indexOf;
            // the cache is cleared first, as in the other environment listener.
            STAppControl.getInstance().getPreferenceManager().setDebugEnv(envList.get(position));
        }
    }

}
