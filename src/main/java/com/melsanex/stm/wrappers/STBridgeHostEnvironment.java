/*
 * Implements the directory module's host environment for this app. It names the host as STM and
 * gets context, shutdown state and the analytics tracker from STAppControl. It creates the drawer
 * and the messaging operations bridge. Leaving the directory always returns to MsgThreadActivity,
 * whatever the flag says.
 */
package com.melsanex.stm.wrappers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.melsanex.cl.CLTrackManager;
import com.melsanex.directory.integration.ColleagueStmOperationsFragment;
import com.melsanex.directory.integration.HostApp;
import com.melsanex.directory.integration.HostEnvironment;
import com.melsanex.directory.integration.SimpleStmOperations;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.ui.MsgThreadActivity;

public class STBridgeHostEnvironment implements HostEnvironment{
  @Override
  public HostApp getHostApp() {
    return HostApp.STM;
  }

  @Override
  public boolean isAppExiting() {
    return STAppControl.getInstance().isShuttingDown();
  }

  @Override
  public Context getContext() {
    return STAppControl.getInstance().getContext();
  }

  @Override
  public CLTrackManager getCLTrackManager() {
    return STAppControl.getInstance().getClTracker();
  }

  @Override
  public void exitProviderDirectory(Activity activity, boolean wereGoingToEnterprise) {
    //bounce back to msgThread
    Intent returnIntent = new Intent(activity, MsgThreadActivity.class);
    // MsgThreadActivity is started with CLEAR_TOP, CLEAR_TASK and NEW_TASK added to the intent.
    returnIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
    // With CLEAR_TASK and NEW_TASK together the existing task is cleared first, so back does not
    // return to the directory screens.
    activity.startActivity(returnIntent);
  }

  @Override
  public Fragment getDrawerFragment() {
    // A fresh drawer is created on each call.
    PDDrawerFragment toReturn = new PDDrawerFragment();
    return toReturn;
  }

  @Override
  public ColleagueStmOperationsFragment getNewColleagueStmOperationsFragment(){
    // Both factory methods return a new PdToStmOperationsFragment, which serves both interfaces.
    return new PdToStmOperationsFragment();
  }

  @Override
  public SimpleStmOperations getNewSimpleStmOperations() {
    return new PdToStmOperationsFragment();
  }

}
