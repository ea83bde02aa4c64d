package com.melsanex.directory.integration;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.Fragment;

import com.melsanex.cl.CLTrackManager;

/**
 * Interface that establishes the way the Provider Directory interacts with the host app's UI and business logic for exiting
 * the application, for launching the drawer fragment (standalone nav/settings drawer), and for managing colleague interactions
 * in a singular, contextual instance.
 *
 */
public interface HostEnvironment {

    boolean isAppExiting();
    HostApp getHostApp();
    /**
     * PDBridge throws ClassCastException if this fragment is null or does not implement
     * DrawerLayout.DrawerListener.
     */
    Fragment getDrawerFragment();
    void exitProviderDirectory(Activity someActivity, boolean deleteCredentials);
    /**
     * PDBridge.initialize reads shared preferences through this context, so it must be usable
     * before initialization.
     */
    Context getContext();
    
    CLTrackManager getCLTrackManager();

    /**
     * Get a new fragment for use with the colleague-invite button when viewing a colleague profile
     * @return a fragment of class ColleagueStmOperationsFragment
     */
	ColleagueStmOperationsFragment getNewColleagueStmOperationsFragment();

	 /**
     * Get new operations for use with launching a conversation with the colleague.
     */
    SimpleStmOperations getNewSimpleStmOperations();
}
