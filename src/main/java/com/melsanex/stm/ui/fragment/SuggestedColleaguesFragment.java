/*
 * Shows a list of suggested colleagues read from the local database and keeps it current through
 * contact uploads, network syncs and local refresh broadcasts. On first launch it uploads the
 * address book when READ_CONTACTS is held, then syncs suggestions; otherwise it only syncs. The
 * isInProgress flag is shared state: while it is set, list refreshes are skipped and the spinners
 * stay up, and every network callback clears it before asking for a refresh. Refreshes wait for
 * adapter animations to finish, then load a cursor on a background task and swap it into the
 * adapter only while the fragment is still active. Invites go through InviteHelper, either started
 * by the adapter, by the invite button, or automatically from an invite id passed in the
 * arguments.
 */
package com.melsanex.stm.ui.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melsanex.cl.CLConstants;
import com.melsanex.directory.activities.ProfileViewActivity;
import com.melsanex.directory.util.Strings;
import com.melsanex.epocexception.EPOCDBException;
import com.melsanex.epocexception.EPOCException;
import com.melsanex.epocutil.permission.PermissionManager;
import com.melsanex.epocutil.permission.PermissionManagerUtility;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.R;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.bus.STBusRefreshState;
import com.melsanex.stm.data.model.STSuggestedColleague;
import com.melsanex.stm.data.sqllite.STDataManager;
import com.melsanex.stm.io.net.NetworkRequest;
import com.melsanex.stm.io.net.STError;
import com.melsanex.stm.io.net.colleagues.NetReqSyncSuggestedColleagues;
import com.melsanex.stm.ui.InviteSuggestionActivity;
import com.melsanex.stm.ui.adapter.SuggestedColleagueAdapter;
import com.melsanex.stm.ui.custom.STAlertDialog;
import com.melsanex.stm.util.ContactsUploader;
import com.melsanex.stm.util.STMUtil;

import java.util.HashMap;

import net.sqlcipher.Cursor;

public class SuggestedColleaguesFragment extends STBaseFragment implements PermissionManager.ResultCallback {

   private static final String LOADING_INDICATOR_TAG = "SuggestedColleaguesFragment:loading";
   private static final String NO_RESULTS_TAG = "SuggestedColleaguesFragment:NoResults";

   private View mView;

   /**
    * Set while a contact upload or sync is running; refreshList does nothing while it is true, so
    * each network callback must clear it before refreshing.
    */
   private boolean isInProgress = false;
   private boolean isPendingVerification = false;

   private View mProgress;
   private View mProgressFullScreen;
   private ListView mCollList;
   private SuggestedColleagueAdapter mCollAdapter;
   private BroadcastReceiver mVerifReceiver = null;
   private BroadcastReceiver mUpdateReceiver = null;
   /**
    * Read from the "firstLaunch" argument; decides between upload-then-sync and a plain sync in
    * onCreateView.
    */
   private boolean isFirstLaunch = false;

   private STSuggestedColleague mPendingColleague = null;
   /**
    * Guards onActivityResult so acceptPending runs only for an invite this fragment itself
    * started, and only once.
    */
   private boolean isManualInvitePending = false;
   private int ACT_FOR_RESULT_INVITE_MANUAL = 64206;
   private InviteHelper mInviteHelper;
   /**
    * Set only by uploadAddressBook, so the ready toast or no-results alert is considered only
    * after an upload-driven refresh.
    */
   private boolean isToastNeeded = false;
   /**
    * Starts true and is set true again whenever the full-screen spinner is shown; cleared once the
    * no-results alert has been shown.
    */
   private boolean isAlertNeeded = true;
   private String mInviteId;
   /**
    * Ensures the view-appeared tracking event is sent once per fragment instance, on the first
    * cursor delivered while active.
    */
   private boolean isViewAppearedEventTracked = false;

   /**
    * The two argument keys written here are the ones onCreateView reads back; a null inviteId
    * means no automatic invite.
    */
   public static SuggestedColleaguesFragment newInstance(boolean firstLaunch, String inviteId) {
      final SuggestedColleaguesFragment f = new SuggestedColleaguesFragment();
      final Bundle args = new Bundle();
      args.putBoolean("firstLaunch", firstLaunch);
      args.putString("inviteid", inviteId);
      f.setArguments(args);

      return f;
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

      super.onCreateView(inflater, container, savedInstanceState);

      // Built before the adapter listener and the invite-id handling below, both of which reach it
      // through startInviteColleague.
      mInviteHelper = new InviteHelper(activity());

      mView = inflater.inflate(R.layout.frag_suggested_coll, container, false);

      mCollList = (ListView) mView.findViewById(R.id.coll_list);
      mProgress = mView.findViewById(R.id.progress);
      mProgressFullScreen = mView.findViewById(R.id.progress_full_screen);


      // Created with no cursor; the list stays on its empty view until GetColleagueListInfoTask
      // delivers one.
      mCollAdapter = new SuggestedColleagueAdapter(activity(), null);
      mCollAdapter.setInviteListener(new SuggestedColleagueAdapter.InviteListener() {
         @Override
         public void onManualInvite(STSuggestedColleague coll) {
            isManualInvitePending = true;
            startActivityForResult(new Intent(activity(), InviteSuggestionActivity.class), ACT_FOR_RESULT_INVITE_MANUAL);
         }

         @Override
         public void onUnableToInvite(STSuggestedColleague coll) {
            isPendingVerification = true;
            mPendingColleague = coll;
            startInviteColleague(coll, false);
         }
      });

      mCollList.setAdapter(mCollAdapter);
      mCollList.setEmptyView(mView.findViewById(R.id.empty));

      mCollList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
         @Override
         public void onItemClick(AdapterView<?> adapterView, View view, int pos, long itemId) {

            // Tracked for every tap, before the view type is checked, so taps on rows that open
            // nothing are counted too.
            STAppControl.getInstance().getSTCLTracker().trackSelectedControl(CLConstants.CLView.STMSuggestedColleaguesListView, CLConstants.CLControl.ProfileButton);
            try {
               int type = mCollAdapter.getItemViewType(pos);

               // Only view type 0 rows are built from the cursor and open a profile; any other row
               // type is ignored.
               switch (type) {
                  case 0:
                     STSuggestedColleague coll = STSuggestedColleague
                           .objectFromCursor((Cursor) mCollAdapter.getItem(pos));
                     showProfile(coll);
               }
            } catch (EPOCException e) {
               EPOCLogger.e("Failed to fetch suggested colleagues");
            }
         }
      });

      Bundle args = getArguments();
      isFirstLaunch = args.getBoolean("firstLaunch");
      mInviteId = args.getString("inviteid", null);

      // An invite id in the arguments triggers an automatic invite; if no colleague matches it, or
      // the lookup failed and returned null, the host activity is closed.
      if (!Strings.isNullOrBlank(mInviteId)) {
         STSuggestedColleague suggestedColleague = getSuggestedColleague(mInviteId);
         if (suggestedColleague != null) {
            startInviteColleague(suggestedColleague, true);
         } else {
            getActivity().finish();
         }
      }

      // Registered before any sync starts so a refresh broadcast sent during the sync is not
      // missed.
      registerBroadcastReceivers();
      setupButtons();

      if (isFirstLaunch) {
         // Request code 102 is passed along; if the permission is not held yet, upload waits for
         // onPermissionGranted.
         if (PermissionManagerUtility.hasPermission(getActivity(), new String[]{Manifest.permission.READ_CONTACTS}, null, 102)) {
            uploadAddressBook();
         }
         // The loading overlay is shown in both first-launch cases; it is removed later by
         // scheduleAdapterUpdate.
         showProgressOverlay(true);
      } else {
         isInProgress = false;
         showProgressOverlay(false);
         syncSuggestedColleagues();
      }

      // When an upload has started, isInProgress is true here, so this shows a spinner and
      // refreshList below does nothing.
      updateProgress();
      refreshList();

      return mView;
   }

   @Override
   public void onDestroy() {
      super.onDestroy();
      unregisterReceivers();
      if (mCollAdapter != null) {
         // Swapping in null drops the adapter's hold on its last cursor when the fragment goes
         // away.
         mCollAdapter.changeCursor(null);
      }
   }

   /**
    * Chooses the small spinner when the list is on screen and the full-screen one otherwise, then
    * shows or hides it from isInProgress.
    */
   private void updateProgress() {
      ImageView activityIndicatorView;
      if (mCollList.isShown()) {
         activityIndicatorView = (ImageView) mProgress.findViewById(R.id.activity_indicator_spinner);
      } else {
         activityIndicatorView = (ImageView) mProgressFullScreen.findViewById(R.id.activity_indicator_spinner_full);
      }

      if (isInProgress) {
         if (getActivity() != null) {
            Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.clockwise);
            if (activityIndicatorView != null && animation != null) {
               activityIndicatorView.startAnimation(animation);
            }

            if (mCollList.isShown()) {
               mProgress.setVisibility(View.VISIBLE);
            } else {
               mProgressFullScreen.setVisibility(View.VISIBLE);
               // Reaching the full-screen spinner means the list was not visible, so a later empty
               // result may show the no-results alert again.
               isAlertNeeded = true;
            }
         }
      } else {
         ImageView spinnerTopRight = (ImageView) mProgress.findViewById(R.id.activity_indicator_spinner);
         ImageView spinnerFullscreen = (ImageView) mProgressFullScreen.findViewById(R.id.activity_indicator_spinner_full);
         if (spinnerTopRight != null && spinnerTopRight.getAnimation() != null)
            spinnerTopRight.getAnimation().cancel();

         if (spinnerFullscreen != null && spinnerFullscreen.getAnimation() != null)
            spinnerFullscreen.getAnimation().cancel();

         // Ending progress always forces the list visible and hides both spinners, whichever was
         // shown.
         mCollList.setVisibility(View.VISIBLE);
         mProgress.setVisibility(View.GONE);
         mProgressFullScreen.setVisibility(View.GONE);
      }

      // Tells listeners on the fragment bus whether a refresh is allowed, the inverse of
      // isInProgress.
      if (getFragmentBus() != null) {
         getFragmentBus().send(new STBusRefreshState(!isInProgress));
      }
   }

   /**
    * Adds or removes the loading fragment under LOADING_INDICATOR_TAG; does nothing unless the
    * fragment is active.
    */
   private void showProgressOverlay(boolean active) {

      if (isActive()) {
         FragmentManager fm = getFragmentManager();
         FragmentTransaction ft = fm.beginTransaction();
         if (active) {
            ft.replace(R.id.progress_overlay,
                  LoadingIndicatorFragment.newInstance(activity().getResources().getString(
                        R.string.sugg_finding_colleagues)), LOADING_INDICATOR_TAG);
            mView.findViewById(R.id.progress_overlay).setVisibility(View.VISIBLE);
            ft.commit();
         } else {
            // Removal is keyed by tag, so calling this when no overlay was added leaves the
            // container as it is.
            Fragment frag = fm.findFragmentByTag(LOADING_INDICATOR_TAG);
            if (frag != null) {
               ft.remove(frag);
               ft.commit();
               mView.findViewById(R.id.progress_overlay).setVisibility(View.GONE);
            }
         }
      }
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {

      if (requestCode == ACT_FOR_RESULT_INVITE_MANUAL) {

         if (resultCode == Activity.RESULT_OK) {

            // Clears the flag first, so a repeated result for the same request cannot accept the
            // pending invite twice.
            if (isManualInvitePending) {
               isManualInvitePending = false;
               mCollAdapter.acceptPending();
            }
         }
      }
   }

   private void setupButtons() {

      mView.findViewById(R.id.invite).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {

            STAppControl.getInstance().getSTCLTracker().trackSelectedControl(CLConstants.CLView.STMSuggestedColleaguesListView, CLConstants.CLControl.SendButton);
            // A null colleague starts an invite with no preselected person, and it is not an
            // auto-invite.
            startInviteColleague(null, false);
         }
      });

      mView.findViewById(R.id.find_in_pd).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            Log.e("Provider menu tap %s","SuggestedColleagues");
            logEvent("ProviderMenu:Tap","SuggestedColleagues");

            STAppControl.getInstance().getSTCLTracker().trackSelectedControl(CLConstants.CLView.STMSuggestedColleaguesListView, CLConstants.CLControl.SearchButton);
            STAppControl.getInstance().launchProviderDirectory(getActivity());
         }
      });
   }

   private void logEvent(String eventName,String screenName) {
      HashMap<String,Object> event = new HashMap<String, Object>();
      event.put("ScreenName",screenName);
      STMUtil.trackAmplitudeEvent(eventName,event);
   }

   private void startInviteColleague(STSuggestedColleague colleague, boolean isAutoInvite) {
      mInviteHelper.inviteSuggestion(colleague, isAutoInvite);
   }

   /**
    * Marks work in progress and asks for a toast, so the finished refresh can report its result;
    * the sync runs only after the upload succeeds.
    */
   private void uploadAddressBook() {
      isInProgress = true;
      isToastNeeded = true;
      updateProgress();
      ContactsUploader uploader = new ContactsUploader(activity());
      uploader.uploadContacts(new NetworkRequest.NetworkResponseListener() {
         @Override
         public void onSuccess(NetworkRequest request, Object responseName) {
            // Records when contacts were last synced, only on success.
            STAppControl.getInstance().getPreferenceManager().setContSyncTimestampCurrent();
            syncSuggestedColleagues();
         }

         @Override
         public boolean onError(NetworkRequest request, STError result) {
            // On upload failure no sync is run; progress ends here and the list reloads from
            // whatever is already stored.
            isInProgress = false;
            updateProgress();
            refreshList();
            return false;
         }
      });
   }

   /**
    * Both outcomes clear isInProgress before refreshing; updateProgress then runs through
    * scheduleAdapterUpdate instead of here.
    */
   private void syncSuggestedColleagues() {
      NetworkRequest request =
            new NetReqSyncSuggestedColleagues()
                  .setOnResponseListener(new NetworkRequest.NetworkResponseListener() {
                     @Override
                     public void onSuccess(NetworkRequest request, Object responseName) {
                        isInProgress = false;
                        refreshList();
                     }

                     @Override
                     public boolean onError(NetworkRequest request, STError result) {
                        isInProgress = false;
                        refreshList();
                        return false;
                     }
                  });
      // Sent asynchronously; the listener above may run after the fragment is gone, which
      // scheduleAdapterUpdate's isActive check covers.
      request.send();
   }

   /**
    * Calls made during an upload or sync are dropped, not queued; the callback's own refreshList
    * picks up the final data.
    */
   private void refreshList() {
      EPOCLogger.d(isInProgress ? "Will not refresh" : "starting refresh");
      if (!isInProgress) {
         scheduleAdapterUpdate();
      }
   }

   private void showNoResultsAlert() {

      new STAlertDialog.Builder(activity())
            .addPositiveButton(R.string.ok)
            .addText("Sorry, we couldn\u2019t find any colleagues to suggest at this time.")
            .addTitle("No suggestions found")
            .create().show(getFragmentManager(), NO_RESULTS_TAG);
   }

   /**
    * Uses the application context because this runs when the fragment is no longer active.
    */
   private void showToast() {
      Toast.makeText(STAppControl.getInstance().getContext(), "Suggested Colleagues are ready", Toast.LENGTH_SHORT).show();
   }

   /**
    * Retries every 500 ms while the adapter is animating, so the cursor is never swapped
    * mid-animation; stops once the fragment is inactive.
    */
   private void scheduleAdapterUpdate() {

      if (mCollAdapter != null && isActive()) {
         EPOCLogger.d("Schedule. Adapter is " + (mCollAdapter.isAnimating() ? "animating" : "not animating"));
         if (mCollAdapter.isAnimating()) {
            new Handler().postDelayed(new Runnable() {
               @Override
               public void run() {
                  scheduleAdapterUpdate();
               }
            }, 500);
         } else {
            /** Keep the progress shown while a first-launch upload is still running */
            if (!isInProgress || !isFirstLaunch) {
               showProgressOverlay(false);
               updateProgress();
            }
            // The database query runs off the main thread; the cursor is applied in onPostExecute.
            new GetColleagueListInfoTask().execute();
         }
      }

   }

   /**
    * Loads the suggestions cursor in the background, then either installs it in the adapter or
    * closes it if the fragment has gone.
    */
   private class GetColleagueListInfoTask extends AsyncTask<Void, Void, Cursor> {
      @Override
      protected void onPreExecute() {
      }

      @Override
      protected Cursor doInBackground(Void... params) {
         return STAppControl.getInstance().getDatabase().getSuggestedColleaguesCursor();
      }

      @Override
      protected void onPostExecute(Cursor result) {

         /**Handle the case when fragment is not active and toast is pending */
         if (isToastNeeded && !isInProgress) {
            // If the user has left the screen, a toast replaces the alert; for example an upload
            // finishing after navigation away shows the toast and clears isToastNeeded.
            if (!isActive()) {
               showToast();
               isToastNeeded = false;
            } else if (isAlertNeeded) {
               // A null cursor is treated the same as a cursor with zero rows.
               if (result != null) {
                  if (result.getCount() == 0) {
                     showNoResultsAlert();
                     isAlertNeeded = false;
                  }
               } else {
                  showNoResultsAlert();
                  isAlertNeeded = false;
               }
            }
         }

         if (isActive()) {
            // The adapter takes ownership of the new cursor here.
            mCollAdapter.changeCursor(result);
            mCollAdapter.notifyDataSetChanged();

            if (!isViewAppearedEventTracked) {
               int count = result != null ? result.getCount() : 0;
               STAppControl.getInstance().getSTCLTracker().trackViewAppeared(CLConstants.CLView.STMSuggestedColleaguesListView, count, "count");
               isViewAppearedEventTracked = true;
            }

            // If an address book request time is cached, the elapsed time is reported in whole
            // seconds and the entry is removed so it is reported once; for example 7,400 ms
            // elapsed gives 7.
            Long timestamp = (Long) STAppControl.getInstance().fetchFromCache("AddressBookRequestTimestamp");
            if (timestamp != null) {
               Long timeDiff = (System.currentTimeMillis() - timestamp) / 1000;
               STAppControl.getInstance().removeFromCache("AddressBookRequestTimestamp");
               STAppControl.getInstance().getSTCLTracker().track(CLConstants.CLEvent.contentSync, CLConstants.CLView.STMSuggestedColleaguesListView, "view", timeDiff, "time");
            }

         } else {
            if (result != null) {
               // Nothing will use the cursor once the fragment is inactive, so it is closed here.
               result.close();
            }
         }
      }
   }

   private void registerBroadcastReceivers() {

      // Unregistering first keeps a second call from leaving two receivers that would each trigger
      // a refresh.
      unregisterReceivers();
      mUpdateReceiver = new BroadcastReceiver() {
         @Override
         public void onReceive(Context context, Intent intent) {
            EPOCLogger.d("Got refresh broadcast");
            refreshList();
         }
      };

      // Any local broadcast with this action reloads the list, subject to the isInProgress check
      // in refreshList.
      IntentFilter updFilter = new IntentFilter("colleagueDataRefresh");

      LocalBroadcastManager.getInstance(STAppControl.getInstance().getContext())
            .registerReceiver(mUpdateReceiver, updFilter);
   }

   private void unregisterReceivers() {

      if (mUpdateReceiver != null) {
         LocalBroadcastManager.getInstance(STAppControl.getInstance().getContext())
               .unregisterReceiver(mUpdateReceiver);
         mUpdateReceiver = null;
      }
   }

   private void showProfile(STSuggestedColleague coll) {

      STAppControl.getInstance().initializeProviderDirectory();
      // The provider directory is initialized before the profile screen is opened; the display
      // name is first and last name joined by a space.
      startActivity(ProfileViewActivity.newProfileViewIntentForProfile(activity(),
            coll.getDataSourceId(), coll.getKeyIdentifier(), coll.getFirstName() + " " + coll.getLastName()));
   }

   /**
    * Returns null both when no colleague matches and when the database throws, which the caller
    * treats as a reason to close the activity.
    */
   private STSuggestedColleague getSuggestedColleague(String inviteId) {

      STDataManager sdm = STAppControl.getInstance().getDatabase();
      STSuggestedColleague accepted = null;
      try {
         accepted = sdm.getSuggestedColleague(inviteId);
      } catch (EPOCDBException e) {
         EPOCLogger.e("database",
               "There was a db exception in SuggestedColleaguesFragment getSuggestedColleague exception catch!!!", e);
      }

      return accepted;
   }

   /**
    * Any granted request code starts the address book upload.
    */
   @Override
   public void onPermissionGranted(int requestCode) {
      uploadAddressBook();
   }

   /**
    * A denial leaves the upload unstarted; the list still reflects whatever the database already
    * holds.
    */
   @Override
   public void onPermissionDenied(int requestCode) {

   }
}
