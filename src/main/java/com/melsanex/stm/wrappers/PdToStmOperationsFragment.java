/*
 * Bridges directory profile screens to messaging features. It handles inviting or connecting
 * colleagues and starting conversations. It decides, from the local colleague table, how a profile
 * can be interacted with, and it prompts provider verification, edits contact info and saves or
 * clears the profile photo. While attached, it listens for local colleagueDataRefresh broadcasts
 * and asks the host activity to refresh its interaction state on the main thread. The receiver is
 * registered in onAttach and unregistered in onDestroy, both on the LocalBroadcastManager of the
 * STAppControl context.
 */
package com.melsanex.stm.wrappers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melsanex.cl.CLConstants;
import com.melsanex.directory.activities.ProfileViewActivity;
import com.melsanex.directory.data.DirectoryResultInterface;
import com.melsanex.directory.integration.ColleagueStmOperationsFragment;
import com.melsanex.directory.integration.PDBridge;
import com.melsanex.directory.net.DirectoryWebServiceManager;
import com.melsanex.directory.net.data.DirectoryProfile;
import com.melsanex.directory.net.data.DirectoryUtils;
import com.melsanex.epocexception.EPOCException;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.R;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.data.model.STColleague;
import com.melsanex.stm.data.securedb.DataManager;
import com.melsanex.stm.data.sqllite.STDataManager;
import com.melsanex.stm.io.net.colleagues.UserProfilePhotoUploader;
import com.melsanex.stm.io.net.colleagues.UserProfilePhotoUploaderListener;
import com.melsanex.stm.ui.ConversationActivity;
import com.melsanex.stm.ui.MobileVerificationActivity;
import com.melsanex.stm.ui.custom.STSpecialDialog;
import com.melsanex.stm.ui.fragment.InviteHelper;
import com.melsanex.stm.user.STUser;
import com.google.common.base.Strings;

import java.util.ArrayList;

public class PdToStmOperationsFragment extends ColleagueStmOperationsFragment{
  /**
   * Set in onAttach and cleared in onDestroy; the same instance must be passed to
   * unregisterReceiver.
   */
  private ColleagueUpdateReceiver mReceiver;

  @Override
  public void onAttach(Activity activity){
    super.onAttach(activity);
    mReceiver = new ColleagueUpdateReceiver();
    IntentFilter filter = new IntentFilter("colleagueDataRefresh");
    // Uses the same LocalBroadcastManager as onDestroy, so unregistering there finds this
    // receiver.
    LocalBroadcastManager.getInstance(STAppControl.getInstance().getContext()).registerReceiver(mReceiver, filter);
  }

  @Override
  public void onDestroy(){
    super.onDestroy();
    if(mReceiver != null){
      LocalBroadcastManager.getInstance(STAppControl.getInstance().getContext()).unregisterReceiver(mReceiver);
    }
    // Cleared so a repeated onDestroy skips unregistering.
    mReceiver = null;
  }

  @Override
  public void startConnectColleague(FragmentActivity activity,
                                    final DirectoryProfile profile, final int dataSourceId, final String keyIdentifier, CLConstants.CLView view){
      // Wraps the profile and the two ids in the interface that InviteHelper.inviteFromPD expects.
      // Profile values are read on each call. isInviteFromDirectorySearch is fixed at false, and
      // isATextUser reports whether the profile is messageable.
      DirectoryResultInterface resultInterface = new DirectoryResultInterface() {
      @Override
      public String getFirstName() {
        return profile.getFirstName();
      }

      @Override
      public String getLastName() {
        return profile.getLastName();
      }

      @Override
      public String getPrimarySpecialty() {
        return profile.getPrimarySpecialty();
      }

      @Override
      public String getProfilePicUrl() {
        return profile.getProfilePicUrl();
      }

      @Override
      public boolean isInviteFromDirectorySearch() {
        return false;
      }

      @Override
      public int getDataSourceId() {
        return dataSourceId;
      }

      @Override
      public String getKeyIdentifier() {
        return keyIdentifier;
      }

      @Override
      public boolean isATextUser() {
        return profile.isStmMessageable();
      }

      @Override
      public boolean hasLinkedEmail() {
        return profile.isEmailLinked();
      }
    };
    new InviteHelper(activity, view).inviteFromPD(resultInterface);
  }

  @Override
  public void startConversation(long colleagueId) {
    final Intent activityIntent = new Intent(getActivity(), ConversationActivity.class);
    // Only a thread id of -1 is passed here, plus a colleague id when one is given.
    activityIntent.putExtra("xtraMmsgThreadId", -1);

    // Ids of zero or less leave the extra out. The cast keeps only the low 32 bits of the long.
    if(colleagueId > 0) {
      activityIntent.putExtra("xtraColleagueId", (int) colleagueId);
    }
    startActivity(activityIntent);
  }

  @Override
  public void startConversation(Context context){
    final Intent activityIntent = new Intent(context, ConversationActivity.class);
    activityIntent.putExtra("xtraMmsgThreadId", -1);
    context.startActivity(activityIntent);
  }

  @Override
  public StmInteractionState getStmInteractionState(long colleagueId) {
    // Order matters. Your own profile is EDITABLE. Without initiateConnection everyone else is
    // NOT_MESSAGEABLE. Only then does the local row decide. The ids are compared as strings, so
    // user id "42" matches colleagueId 42.
    if(PDBridge.getInstance().getUserId().equals("" + colleagueId))
      return StmInteractionState.EDITABLE;
    if(!isInvitePermissionGranted())
      return StmInteractionState.NOT_MESSAGEABLE;
    // This default is what a failed database read returns.
    StmInteractionState toReturn = StmInteractionState.NOT_MESSAGEABLE;
    STDataManager dataManager = STAppControl.getInstance().getDatabase();
    final String whereClause = DataManager.buildWhereClauseForColumn("USER_ID", "" + colleagueId);
    try {
      ArrayList<STColleague> colleagueList = dataManager.getColleagues(whereClause, null);
      // No local row means the person is not a colleague yet, so they can be invited.
      if(colleagueList == null || colleagueList.isEmpty()){
        toReturn = StmInteractionState.CONNECTABLE;
      }else{
        // Only the first matching row is used.
        STColleague stColleague = colleagueList.get(0);
        // Blocking in either direction takes priority over colleague status.
        boolean isBlocked = stColleague.getBlocked() == 1 || stColleague.getBlockedByColleague() == 1;
        if(isBlocked) {
          toReturn = StmInteractionState.NOT_MESSAGEABLE;
        } else {
          // Needs an accepted connection: isColleague 1 and pending 0. A row with isColleague 1
          // and pending 1 stays CONNECTABLE.
          if (stColleague.getIsColleague() == 1 && stColleague.getPending() == 0) {
            toReturn = StmInteractionState.CHATTABLE;
          } else {
            toReturn = StmInteractionState.CONNECTABLE;
          }
        }
      }
    } catch (EPOCException e) {
      // The error is logged and swallowed, and the default is returned.
      EPOCLogger.e("Error getting colleague with id: " + colleagueId, e);
    }
    return toReturn;
  }

  @Override
  public void startManualInviteColleague(FragmentActivity activity){
    InviteHelper inviteHelper = new InviteHelper(activity);
    inviteHelper.invite();
  }

  @Override
  public void verifyUser(final FragmentActivity context, final boolean shouldFinishCallingActivityOnVerify) {
    // NPI holders who either have initiateConnection or are not enterprise users get a dialog
    // whose button starts verification. Everyone else gets an informational dialog with only an OK
    // button.
    if(STUser.getCurrentUser().isNpiHolder() && (STUser.getCurrentUser().getPermissions().isPermissionGranted("initiateConnection") || !STUser.getCurrentUser().isEnterprise())) {
      STSpecialDialog stSpecialDialog = STSpecialDialog.newInstance(R.drawable.ic_special_dialog_verify_as_provider, R.string.verify_as_a_provider, R.string.verify_as_a_provider_text_pd, R.string.ln_menu_verify, -1);
      stSpecialDialog.setButton1ClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          STAppControl.getInstance().getInitManager().startVerification("initiateConnection");
          // The calling activity is finished only when the caller asked for it, after verification
          // has started.
          if(shouldFinishCallingActivityOnVerify)
            context.finish();
        }
      });
      stSpecialDialog.show(context.getSupportFragmentManager(), "VerificationIntoDlg");
    } else {
      STSpecialDialog stSpecialDialog = STSpecialDialog.newInstance(R.drawable.ic_special_dialog_verify_as_provider, R.string.verify_as_a_provider, R.string.add_practice_text, R.string.okButton);
      stSpecialDialog.show(context.getSupportFragmentManager(), "VerificationIntoDlg");
    }
  }

  @Override
  public boolean isInvitePermissionGranted() {
    // Same permission key that verifyUser checks and that startVerification receives.
    return STUser.getCurrentUser().getPermissions().isPermissionGranted("initiateConnection");
  }

  @Override
  public boolean shouldShowInviteButton() {
    // Non-enterprise users always see the button; enterprise users see it only with
    // initiateConnection.
    return !STUser.getCurrentUser().isEnterprise() || isInvitePermissionGranted();
  }

  @Override
  public void launchContactInfoEdit(FragmentActivity activity, int responseId, String encEmail, String encPhone) {
    // Passes encEmail and encPhone through unchanged. The result returns to the caller's
    // onActivityResult with responseId as the request code.
    Intent mobileIntent = new Intent(activity, MobileVerificationActivity.class);
    mobileIntent.putExtra("email", encEmail);
    mobileIntent.putExtra("mobileNumber", encPhone);
    activity.startActivityForResult(mobileIntent, responseId);
  }

  @Override
  public void saveProfilePhoto(String imageUrl) {
    // A non-empty URL is uploaded as the new photo, and the completion callback does nothing. A
    // null or empty URL clears the picture on the server through the directory web service and
    // also clears the stored URL.
    if (!Strings.isNullOrEmpty(imageUrl)) {
      UserProfilePhotoUploaderListener callback = new UserProfilePhotoUploaderListener() {
        @Override
        public void photoUploadingDidFinish(String profilePictureUrl) {
        }
      };
      UserProfilePhotoUploader imageUploader = new UserProfilePhotoUploader(callback, imageUrl);
      imageUploader.send();
    } else {
      DirectoryWebServiceManager directoryWebServiceManager = new DirectoryWebServiceManager(null);
      directoryWebServiceManager.saveUserProfilePicture(null, false, null);
      STAppControl.getInstance().getPreferenceManager().setUserProfilePicUrl(null);
    }
  }

  /**
   * Checks the activity before posting and again inside the runnable, because it may finish or
   * detach in between.
   */
  private class ColleagueUpdateReceiver extends BroadcastReceiver{
    @Override
    public void onReceive(Context context, Intent intent) {
      if(getActivity() != null && !getActivity().isFinishing()) {
        DirectoryUtils.runOnMainThread(new Runnable() {
          @Override
          public void run() {
            // Assumes the host is a ProfileViewActivity; any other host makes this cast throw.
            if(getActivity() != null && !getActivity().isFinishing()) {
              ((ProfileViewActivity) getActivity()).updateInteractionState();
            }
          }
        });//end runOnMainThread()
      }
    }//end onReceive()
  }//end ColleagueUpdateReceiver
}//end PdToStmOperationsFragment
