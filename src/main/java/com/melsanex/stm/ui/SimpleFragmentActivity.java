/*
 * Generic host that shows one fragment chosen by the intent's "type" extra, with the toolbar title
 * taken from the "title" extra. Only TYPE_DISMISSED_REQUESTS is mapped to a fragment; a missing
 * type (0) or an unmapped type finishes the activity. The fragment is added only on first
 * creation, because a recreated activity gets its fragment back from saved state.
 */
package com.melsanex.stm.ui;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.melsanex.stm.R;
import com.melsanex.stm.ui.fragment.DismissedRequestsFragment;

public class SimpleFragmentActivity extends STBaseFragmentActivity {

    /**
     * Intent extra keys that callers use to choose the fragment and the toolbar title.
     */
    public static final String TYPE = "type";
    public static final String TITLE = "title";
    public static final int TYPE_DISMISSED_REQUESTS = 1;

    int type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_default);
        type = getIntent().getIntExtra(TYPE, 0);
        // A missing extra defaults to 0, which calls finish, though the rest of onCreate still
        // runs.
        if (type == 0) {
            finish();
        }
        setupActionBar(TOOLBAR_TYPE_NORMAL);

        // Skipped on recreation because the fragment manager restores the existing fragment, and
        // adding it again would stack a second copy.
        if (savedInstanceState == null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            Fragment fragment = getFragment(type);
            if (fragment == null) {
                // some incorrect usage of the activity, just close it
                finish();
            } else {
                fragmentTransaction.add(R.id.fragment_container, fragment);
                fragmentTransaction.commit();
            }
        }
    }

    @Override
    protected void setupActionBar(int type) {
        super.setupActionBar(type);
        getToolbar().setDisplayHomeAsUpEnabled(getSupportActionBar(), true);

        String title = getIntent().getStringExtra(TITLE);
        setTitle(title);
    }

    /**
     * Returns null for any type without a case, which onCreate treats as misuse and finishes.
     */
    private Fragment getFragment(int type) {
        switch (type) {
            case TYPE_DISMISSED_REQUESTS: {
                return DismissedRequestsFragment.newInstance();
            }
        }
        return null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes the activity; false is returned for every item, including home.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return false;
    }
}
