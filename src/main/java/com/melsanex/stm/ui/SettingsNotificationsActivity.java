/*
 * Settings screen for notifications: a master on/off switch, a vibration switch and a notification
 * ringtone chooser, all stored in STPreferences. onCreate restores both checkboxes from
 * preferences before attaching listeners, then dims and disables the vibration and sound rows
 * whenever notifications are off. The ringtone dialog lists the notification sounds from
 * RingtoneManager behind an extra "None" row at position 0, so list positions are one higher than
 * the manager's; setRingtoneName, the item click handler, getRingtone and the OK listener all
 * depend on that offset. Choices are reported to the CL tracker.
 */
package com.melsanex.stm.ui;

import android.content.DialogInterface;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.melsanex.cl.CLConstants;
import com.melsanex.stm.R;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.data.prefs.STPreferences;
import com.melsanex.stm.ui.adapter.RingtoneCursorAdapter;
import com.melsanex.stm.ui.custom.STAlertDialog;
import com.melsanex.stm.ui.custom.STCheckBox;

public class SettingsNotificationsActivity extends STBaseFragmentActivity {

    /**
     * Kept so the anonymous listeners and the dialog code can use this activity as their Context.
     */
    private STBaseFragmentActivity mActivity;

    private static final String SELECT_RINGTONE_TAG = "GlobalSettingsFragment.SelectRingtoneTag";
    private RingtoneManager mRingtoneManager;
    /**
     * Position in the dialog list: 0 means "None" and n means the manager's ringtone n-1.
     */
    private int mSelectedRingtonePosition = 0;
    //The adapter for the ringtone list
    private RingtoneCursorAdapter mRingtoneAdapter;

    STCheckBox.OnStateChangedListener notification_listener;
    STCheckBox.OnStateChangedListener vibration_listener;
    /**
     * Set in onCreate before any listener is attached; the vibration listener, the sound row and
     * the dialog all read it.
     */
    STPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frag_settings_notification);
        setupActionBar(TOOLBAR_TYPE_NORMAL);

        mActivity = this;

        // Tapping anywhere in the row toggles the checkbox through doSwitch, the same as tapping
        // the box itself.
        findViewById(R.id.setting_receive_notifications_cell).
                setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        STCheckBox checkBox = ((STCheckBox)findViewById(R.id.sets_receive_notification_checkbox));
                        checkBox.doSwitch(!checkBox.getIsOn());
                    }
                });



        // Checkbox states are restored before any listener is attached, so these calls cannot
        // reach the listeners' preference writes or tracking.
        prefs = STAppControl.getInstance().getPreferenceManager();
        ((STCheckBox) findViewById(R.id.sets_receive_notification_checkbox)).
                doSwitch(prefs.getNotifState());

        ((STCheckBox) findViewById(R.id.setting_vibrate_checkbox)).
                doSwitch(prefs.getAlertVibration());

        STCheckBox.OnStateChangedListener notification_listener = new STCheckBox.OnStateChangedListener() {
            @Override
            public void onChanged(final boolean state) {

                // After storing the new state, the dependent rows are dimmed or restored over 200
                // ms to match it.
                STPreferences prefs = STAppControl.getInstance().getPreferenceManager();
                prefs.setNotifState(state);
                if (prefs.getNotifState()){
                    setOptionsActive(200);
                }
                else{
                    setOptionsInactive(200);
                }

                //CL track it
                STAppControl.getInstance().getSTCLTracker().trackSelectedControl(
                        CLConstants.CLView.STMGlobalSettingsView,
                        CLConstants.CLControl.NotificationsButton,
                        state ? "on" : "off",
                        "value");
            }
        };

        ((STCheckBox) findViewById(R.id.sets_receive_notification_checkbox)).
                setOnStateChangedListener(notification_listener);

        STCheckBox.OnStateChangedListener vibration_listener = new STCheckBox.OnStateChangedListener() {
            @Override
            public void onChanged(final boolean state) {

                // Vibration changes are stored and tracked only while notifications are on;
                // otherwise the checkbox can flip without the change being saved.
                if (prefs.getNotifState()){
                    prefs.setAlertVibration(state);

                    // Track the vibration
                    STAppControl.getInstance().getSTCLTracker().trackSelectedControl(
                            CLConstants.CLView.STMGlobalSettingsView,
                            CLConstants.CLControl.NotificationsButton,
                            "Vibration"+(state ? "on" : "off"),
                            "value");
                }
            }
        };
        ((STCheckBox) findViewById(R.id.setting_vibrate_checkbox)).
                setOnStateChangedListener(vibration_listener);

        // Set onclick listener for Ringtone cell
        findViewById(R.id.setting_sound_cell).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only allow choosing a ringtone while notifications are on
                if (prefs.getNotifState())
                    showRingtoneDialog();
            }
        });

        findViewById(R.id.setting_vibrate_cell).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                STCheckBox checkBox = ((STCheckBox)findViewById(R.id.setting_vibrate_checkbox));
                checkBox.doSwitch(!checkBox.getIsOn());
            }
        });

        // A duration of 0 applies the dimmed or full look at once when the screen opens.
        if (prefs.getNotifState()){
            setOptionsActive(0);
        }
        else{
            setOptionsInactive(0);
        }

        // Setup the ringtonemanager
        if (mRingtoneManager == null) {
            // Limited to notification sounds; its indices are the unshifted positions used by
            // getRingtonePosition, getRingtone and getRingtoneUri.
            mRingtoneManager = new RingtoneManager(this);
            mRingtoneManager.setType(RingtoneManager.TYPE_NOTIFICATION);
        }

        // Must come after the manager is created, since it looks up the stored URI's position in
        // that manager.
        setRingtoneName();
        setupBus();
    }

    @Override
    protected void setupActionBar(int type) {
        super.setupActionBar(type);

        getToolbar().setDisplayHomeAsUpEnabled(getSupportActionBar(), true);
        setTitle(getResources().getString(R.string.notifications));
    }


    /**
     * Shows the stored sound's name and sets mSelectedRingtonePosition to its list position. A
     * null URI means "None" at position 0, and a URI at manager position 2 becomes list position
     * 3. A URI the manager does not list keeps the negative position and shows "Default ringtone",
     * and the OK handler then leaves the preference unchanged.
     */
    private void setRingtoneName(){

        Uri ringtoneUri = prefs.getAlertSoundUri();
        TextView textView = (TextView) findViewById(R.id.setting_ringtone_name);
        if (ringtoneUri == null) {
            mSelectedRingtonePosition = 0;
            textView.setText("None");
        }
        else{
            // Figure out position in the ringtones list
            mSelectedRingtonePosition = mRingtoneManager.getRingtonePosition(ringtoneUri);
            Ringtone ringtone = RingtoneManager.getRingtone(mActivity, ringtoneUri);
            if (mSelectedRingtonePosition >= 0) {
                // Add 1 to the position to allow for "None."
                mSelectedRingtonePosition++;
                textView.setText(ringtone.getTitle(mActivity));
            } else {
                // The ringtone is not in the ringtone manager's list
                textView.setText("Default ringtone");
            }
        }
    }

    private void setOptionsActive(int duration){

        // Going from 0.9999 to 1.0 is practically full opacity; with fill-after it replaces the
        // 40% state left by setOptionsInactive.
        AlphaAnimation buttons = new AlphaAnimation(0.9999f, 1.0f);
        buttons.setDuration(duration);
        buttons.setFillAfter(true);

        // Clearing first stops any fade that is still running before the new one starts.
        findViewById(R.id.setting_vibrate_cell).clearAnimation();
        findViewById(R.id.setting_vibrate_cell).startAnimation(buttons);

        findViewById(R.id.setting_sound_cell).clearAnimation();
		findViewById(R.id.setting_sound_cell).startAnimation(buttons);

        findViewById(R.id.setting_vibrate_cell).setBackgroundResource(R.drawable.bg_drawer_button);

        findViewById(R.id.setting_vibrate_cell).setEnabled(true);
        findViewById(R.id.setting_sound_cell).setEnabled(true);

    }

    private void setOptionsInactive(int duration){
        // Fades to 40% opacity and holds it there so the rows look disabled.
        AlphaAnimation buttons = new AlphaAnimation(1.0f, 0.4f);
        buttons.setDuration(duration);
        buttons.setFillAfter(true);

        findViewById(R.id.setting_vibrate_cell).clearAnimation();
        findViewById(R.id.setting_vibrate_cell).startAnimation(buttons);

        findViewById(R.id.setting_sound_cell).clearAnimation();
        findViewById(R.id.setting_sound_cell).startAnimation(buttons);

        // Disabled rows ignore clicks, which is what blocks the sound and vibrate rows while
        // notifications are off.
        findViewById(R.id.setting_vibrate_cell).setEnabled(false);
        findViewById(R.id.setting_sound_cell).setEnabled(false);
    }

    @Override
    public void onBackPressed() {
        // Every change is already written when it is made, so leaving needs nothing more than
        // finishing.
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void setupBus() {
    }

    /**
     * Shows the dialog that allows the user to select the RingTone.
     */
    private void showRingtoneDialog() {
        // Reloads the position from preferences so the dialog opens with the saved choice marked,
        // dropping any unconfirmed pick from an earlier cancelled dialog.
        setRingtoneName();

        final STAlertDialog dialog = new STAlertDialog.Builder(mActivity)
                .addNegativeButton(R.string.cancel)
                .addPositiveButton(R.string.ok)
                .addTitle("Select ringtone")
                .create();

        // This cursor is released in the dismiss listener below, which swaps it out of the
        // adapter.
        Cursor cursor = this.mRingtoneManager.getCursor();

        ListView view = new ListView(mActivity);
        this.mRingtoneAdapter = new RingtoneCursorAdapter(mActivity, cursor, mSelectedRingtonePosition);
        view.setAdapter(mRingtoneAdapter);
        view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position,
                    long id) {
                // The pick is only remembered here; preferences change only when OK is pressed.
                mSelectedRingtonePosition = position;
                mRingtoneAdapter.setSelectedPosition(position);
                // Plays a preview; position 0 ("None") gives null, so nothing plays and the
                // tracked name stays "None".
                Ringtone sample = getRingtone(position);

                if (sample != null) {
                    sample.play();
                }

                //Mark the current selection
                for (int i = 0; i < adapterView.getChildCount(); i++) {
                    RadioButton rb = (RadioButton) adapterView
                            .getChildAt(i).findViewById(R.id.radio_button);
                    if (adapterView.getFirstVisiblePosition() + i == position) {
                        rb.setChecked(true);
                    } else {
                        rb.setChecked(false);
                    }
                }

                String name = "None";
                if (sample != null) {
                    name = sample.getTitle(mActivity);
                }

                //CL uses the name to track
                STAppControl.getInstance().getSTCLTracker().trackSelectedControl(
                        CLConstants.CLView.STMGlobalSettingsView,
                        CLConstants.CLControl.SoundVibrateDoneButton,
                        name,
                        "sound");
            }
        });

        dialog.setPositiveButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Position 0 clears the sound, and position 3 stores the URI at manager index 2. A
                // negative position, left when the stored sound is not in the manager's list,
                // changes nothing.
                if (mSelectedRingtonePosition == 0) {
                    prefs.setAlertSoundUri(null);
                } else if (mSelectedRingtonePosition > 0) {
                    // Position was shifted by 1 for "None", shift back
                    prefs.setAlertSoundUri(
                            mRingtoneManager.getRingtoneUri(mSelectedRingtonePosition - 1));
                }

                setRingtoneName();
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mRingtoneAdapter.swapCursor(null); //clean up the cursor
            }
        });

        dialog.setCustomView(view);

        dialog.show(mActivity.getSupportFragmentManager(), SELECT_RINGTONE_TAG);
    }


    private Ringtone getRingtone(int position) {
        // Need to shift position by 1 because of adding "None"
        return position > 0 ? this.mRingtoneManager.getRingtone(position - 1) : null;
    }
}
