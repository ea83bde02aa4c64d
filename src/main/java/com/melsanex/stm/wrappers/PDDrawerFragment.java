/*
 * Drawer fragment for the directory screens. Each click it handles opens MsgThreadActivity with
 * the chosen screen number in the xtra_notif_target_screen extra. CLEAR_TOP removes any activities
 * above an existing MsgThreadActivity in the task.
 */
package com.melsanex.stm.wrappers;

import android.content.Intent;
import android.view.View;

import com.melsanex.cl.CLConstants;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.ui.MsgThreadActivity;
import com.melsanex.stm.ui.fragment.DrawerFragment;

public class PDDrawerFragment extends DrawerFragment
{
    @Override
    protected void executeClick(View view, CLConstants.CLControl personalization, int screenNumber){
        //Main activity to MsgThreadActivity (STM Inbox).
        final Intent activityIntent = new Intent(getActivity(), MsgThreadActivity.class);
        // The GCM tag and message are only log text; the navigation itself is a plain
        // startActivity.
        EPOCLogger.d("GCM", "setting Pending Intent this to msg root view");
        // The key is a plain string, so it must match the key the receiving activity looks up.
        activityIntent.putExtra("xtra_notif_target_screen", screenNumber);
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        getActivity().startActivity(activityIntent);
    }

    @Override
    protected View.OnClickListener getLaunchMyProfileOnClickListener(){
      return newStmOnClickListener(MsgThreadActivity.SCREEN_MY_PROFILE);
    }

    @Override
    protected View.OnClickListener getEnterpriseOnClickListener(){
      return newStmOnClickListener(MsgThreadActivity.SCREEN_ENTERPRISE);
    }

    /**
     * Builds a listener that opens MsgThreadActivity on one screen. Because fragToShow is captured
     * as final, each listener keeps its own value, for example SCREEN_MY_PROFILE for the profile
     * entry and SCREEN_ENTERPRISE for the enterprise entry.
     */
    private View.OnClickListener newStmOnClickListener(final int fragToShow){
      View.OnClickListener toReturn = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          //Main activity to STM auto launch this specific screen.
          final Intent activityIntent = new Intent(getActivity(), MsgThreadActivity.class);
          EPOCLogger.d("GCM", "setting Pending Intent this to msg root view");
          activityIntent.putExtra("xtra_notif_target_screen", fragToShow);
          activityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          getActivity().startActivity(activityIntent);
        }
      };
      return toReturn;
    }

}
