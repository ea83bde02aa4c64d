/*
 * Decides whether to show an app-upgrade dialog and shows it on an active fragment activity.
 * handleKillSwitch checks a static showing flag and, for status 2, a reminder interval kept in
 * preferences; showDialog then builds an STFullScreenDialog whose text and buttons depend on the
 * status. Each handler registers itself as the dialog's show and dismiss listener, so the static
 * flag follows the dialog across instances. Showing records the time in preferences, which
 * shouldShowUpgradeWarning reads on the next status-2 call. The update button logs analytics and
 * opens the stored upgrade URL.
 */
package com.melsanex.stm.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.melsanex.cl.CLConstants;
import com.melsanex.stm.R;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.data.prefs.STPreferences;
import com.melsanex.stm.ui.STBaseFragmentActivity;
import com.melsanex.stm.ui.custom.STFullScreenDialog;

import java.util.Date;
import java.util.HashMap;

public class KillSwitchHandler implements DialogInterface.OnShowListener, DialogInterface.OnDismissListener{

	/**
	 * Static and volatile so every handler instance reads one flag, which is changed through
	 * onShow, onDismiss or setDialogShowing.
	 */
	private static volatile boolean dialogShowing;

	private Context mContext;
	
	public KillSwitchHandler(Context context){
		mContext = context;
	}
	
	public void handleKillSwitch(int killSwitchStatus) {
		boolean showDialog = false;
		// Any status is held back while a dialog is showing; status 2 is also held back until the
		// reminder interval has passed, while status 3 skips that interval check.
		showDialog = (!isDialogShowing());
		if(killSwitchStatus == 2) // PASSED ONLY TO SHOW SOFT KILL 
			showDialog = shouldShowUpgradeWarning() ? showDialog : false;

		if(showDialog)
			showDialog(killSwitchStatus);
	}
	
	// killSwitchStatus: 2 = soft upgrade with remind-me-later, 3 = forced upgrade
	private void showDialog(int killSwitchStatus)
	{
		if (mContext != null) 
		{
			CLConstants.CLView killSwitchView = CLConstants.CLView.STMUpgradeReminderView;
			// Returns without showing unless the context is an STBaseFragmentActivity that reports
			// itself active and is not finishing, because the dialog is shown through its support
			// FragmentManager.
			if(!(mContext instanceof STBaseFragmentActivity) || !((STBaseFragmentActivity)mContext).isActive())
				return;

			STBaseFragmentActivity activityReferance = (STBaseFragmentActivity)mContext;
			if(activityReferance.isFinishing())
				return;

			FragmentManager fragmentManager = ((STBaseFragmentActivity)mContext).getSupportFragmentManager();
			String dialogTitle = mContext.getResources().getString(R.string.killswitch_forced_update_warning_title);
			String releaseNotes = mContext.getResources().getString(R.string.killswitch_upgrade_warning);

			STPreferences preferences = STAppControl.getInstance().getPreferenceManager();

			final STFullScreenDialog.Builder builder = new STFullScreenDialog.Builder(mContext).addText(releaseNotes);

			// Status 3 adds a title and a fixed HTML message after the generic warning text and
			// switches the tracked view to the forced-upgrade view; other statuses add the release
			// notes stored in preferences instead.
			if(killSwitchStatus == 3)
			{
				logEvent("AppUpdate:PopUpShow","Force Update",null);
				builder.addTitleText(dialogTitle);
				killSwitchView = CLConstants.CLView.STMForceUpgradeView;
				String forceUpdateMessage = "<!DOCTYPE html><html><body><span style=\"font-size:16px\">The current app version you are using is obsolete. <br/><br/>To continue using athenaText, kindly update the app to the latest version.</span></body></html>";
				builder.addText(forceUpdateMessage);
			}
			else
			{
				logEvent("AppUpdate:PopUpShow","Soft Update", null);
				builder.addText(preferences.getReleaseNotesObj());
			}

			// Only status 2 gets the positive "remind me later" button, whose listener just logs;
			// the negative button is the update action in every case.
			if(killSwitchStatus == 2)
			{
				builder.addPositiveButton(R.string.remind_me_later);
				builder.addNegativeButton(R.string.update_now);
			}
			else
				builder.addNegativeButton(R.string.update);

			final STFullScreenDialog dialog = builder.create();
			setDialogListeners(dialog);
			final CLConstants.CLView finalView = killSwitchView;

			dialog.setPositiveButtonListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					logEvent("AppUpdate:PopUpTap", "Soft Update", "Do it later");
					STAppControl.getInstance().getSTCLTracker().trackSelectedControl(finalView, CLConstants.CLControl.UpdateLaterButton);
				}
			});

			dialog.setNegativeButtonListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if(killSwitchStatus == 2)
						logEvent("AppUpdate:PopUpTap","Soft Update","Update now");
					else if(killSwitchStatus == 3)
						logEvent("AppUpdate:PopUpTap","Force Update", "Update");
					STAppControl.getInstance().getSTCLTracker().trackSelectedControl(finalView, CLConstants.CLControl.UpdateNowButton);
					launchURL();
				}
			});
			// Back presses and outside touches do not dismiss it.
			dialog.setCancelable(false);
			// Stored before showing so the next status-2 call measures the reminder interval from
			// this moment.
			preferences.setUpgradeReminderLastShown((new Date()).getTime());
			dialog.show(fragmentManager, "Error message");

			STAppControl.getInstance().getSTCLTracker().trackViewAppeared(killSwitchView);
		}
	}

	private void logEvent(String LogEvent,String type, String reason)
	{
		// Puts Type and Response only when they are non-null, Mode only for login modes 1, 2 or 3,
		// and Engine always as "Native".
		HashMap event = new HashMap();

		if(type != null)
			event.put("Type", type);
		if(reason != null)
			event.put("Response", reason);

		// login modes: 0 = none, 1 = external user, 2 = athenaNet, 3 = SSO
		if(STAppControl.getInstance().getSelectedLoginMode() != 0)
		{
			int loginmode = STAppControl.getInstance().getSelectedLoginMode();
			if(loginmode == 2)
				event.put("Mode", "aNet");
			else if(loginmode == 1)
				event.put("Mode", "Atext");
			else if(loginmode == 3)
				event.put("Mode", "SSO");
		}

		event.put("Engine","Native");
		STMUtil.trackAmplitudeEvent(LogEvent, event);
	}

	private void launchURL()
	{
		STPreferences preferences = STAppControl.getInstance().getPreferenceManager();
		// Opens the URL with an ACTION_VIEW intent only when a non-empty upgrade URL is stored;
		// otherwise the tap only logs and tracks.
		if(preferences.getKillSwitchUpgradeURL()!=null && preferences.getKillSwitchUpgradeURL().length() > 0)
		{
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(preferences.getKillSwitchUpgradeURL()));
			mContext.startActivity(intent);
		}
	}

	private boolean shouldShowUpgradeWarning()
	{
		STPreferences preferences = STAppControl.getInstance().getPreferenceManager();
		int upgradeReminderInterval = preferences.getUpgradeReminderInterval();
		long lastReminderShownTime = preferences.getUpgradeReminderLastShown();

		// The interval is in hours: last shown at T with interval 24 gives T + 24*3600*1000 = T +
		// 86,400,000 ms, and showing is allowed only once now is after that. The L suffixes keep
		// the product in long arithmetic. A zero or negative interval, or no recorded time, allows
		// showing.
		if(upgradeReminderInterval > 0 && lastReminderShownTime > 0)
		{
			Date reminderTime = new Date();
			reminderTime.setTime(lastReminderShownTime+(upgradeReminderInterval*3600L*1000L));
			if(new Date().after(reminderTime))
				return true;
			else
				return false;
		}
		else
			return true;
	}

	public static boolean isDialogShowing()
	{
		return dialogShowing;
	}

	private void setDialogListeners(STFullScreenDialog dialog)
	{
		if(dialog != null)
		{
			dialog.setOnShowListener(this);
			dialog.setOnDismissListener(this);
		}

	}

	@Override
	public void onDismiss(DialogInterface dialogInterface)
	{
		setDialogShowing(false);
	}

	@Override
	public void onShow(DialogInterface dialogInterface)
	{
		setDialogShowing(true);
	}


	public static void setDialogShowing(boolean isShowing)
	{
		dialogShowing = isShowing;
	}
}
