/*
 * Lets the user pick an existing group in CollRootGroupsFragment (picker mode) or create a new
 * one, and reports the outcome as an activity result. A selection arrives as STBusGroupSelected
 * and ends the activity with RESULT_OK and a "groupId" extra. The add button starts
 * AddGroupActivity for a result and forwards the optional "data" bundle; the result code it
 * returns is passed straight on before this activity finishes. The fragment changes the buttons
 * through STBusUpdateMenus.
 */
package com.melsanex.stm.ui;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.melsanex.stm.R;
import com.melsanex.stm.bus.STBusGroupSelected;
import com.melsanex.stm.bus.STBusReceiver;
import com.melsanex.stm.bus.STBusUpdateMenus;
import com.melsanex.stm.ui.fragment.CollRootGroupsFragment;

/**
 * Activity for picking a group.
 */
public class GroupPickerActivity extends STBaseFormActivity {

    /**
     * Bit flags ORed in updateMenuItems; Cancel (2) plus Add (4) gives 6.
     */
    public static final int MENU_CANCEL = 2;
    public static final int MENU_ADD_GROUP = 4;

    /**
     * Matched in onActivityResult to recognise the AddGroupActivity result.
     */
    private final static int REQUEST_CODE_CREATE_GROUP = 0x0F00;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_form_frag_container);
        setupActionBar(TOOLBAR_TYPE_NORMAL);
        setupBus();

        showFragment();
    }

    private void showFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // The "data" bundle goes to the fragment, or null when the extra is absent.
        ft.replace(R.id.frag_container,
            CollRootGroupsFragment.newInstance(CollRootGroupsFragment.MODE_PICKER, getIntent().getBundleExtra("data")));
        ft.commit();

        // Both buttons are visible and enabled (mask 6 for each).
        updateMenuItems(MENU_CANCEL | MENU_ADD_GROUP, MENU_CANCEL | MENU_ADD_GROUP);
    }

    private void setupBus() {
        getFragmentBus().register(new STBusGroupSelected(), new STBusReceiver() {
            @Override
            public Object onReceive(Object busObject) {
                STBusGroupSelected group = (STBusGroupSelected) busObject;
                Intent intent = new Intent();
                intent.putExtra("groupId", group.getId());
                // The result carries only the selected group's id.
                setResult(RESULT_OK, intent);
                finish();
                return null;
            }
        });
        getFragmentBus().register(new STBusUpdateMenus(), new STBusReceiver() {
            @Override
            public Object onReceive(Object busObject) {
                STBusUpdateMenus menuUpdate = (STBusUpdateMenus) busObject;
                updateMenuItems(menuUpdate.getVisibleBits(), menuUpdate.getEnabledBits());
                return null;
            }
        });
    }

    @Override
    protected void onButtonPress(int buttonId) {
        switch (buttonId) {
        case MENU_CANCEL:
            finish();
            break;
        case MENU_ADD_GROUP:
            Intent intent = new Intent(this, AddGroupActivity.class);
            // "data" is forwarded only when the caller supplied it.
            if(getIntent().hasExtra("data")) {
                intent.putExtra("data", getIntent().getBundleExtra("data"));
            }
            startActivityForResult(intent, REQUEST_CODE_CREATE_GROUP);
            break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == REQUEST_CODE_CREATE_GROUP) {
            // Only the result code is forwarded, not AddGroupActivity's intent, so the caller gets
            // no "groupId" extra on this path.
            setResult(resultCode);
            finish();
        }
    }

    @Override
    protected String getButtonText(int buttonId) {
        switch (buttonId) {
        case MENU_CANCEL:
            return getResources().getString(R.string.cancel);
        case MENU_ADD_GROUP:
            // Empty text, because this button shows the drawable from getButtonDrawable instead.
            return "";
        }
        return null;
    }

    @Override
    protected Drawable getButtonDrawable(int buttonId) {
        switch (buttonId) {
        case MENU_ADD_GROUP:
            return getResources().getDrawable(R.drawable.ic_group_new);
        }
        return null;
    }
}
