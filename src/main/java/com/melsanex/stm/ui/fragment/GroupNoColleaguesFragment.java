package com.melsanex.stm.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melsanex.cl.CLConstants;
import com.melsanex.stm.R;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.user.STUser;

/*
 * Simple fragment representing a No-colleague list view. Populates the specified text based on incoming argument ID.
 */

public class GroupNoColleaguesFragment extends STBaseFragment {

  private View mView;
  private TextView mInviteButton;
  private InviteHelper mInviteHelper;
  
  /**
   * Factory method:  Creates a new instance of this class, initializes and returns it.
   * @param textId string resource id of the text to show
   * @return new instance of this class
   */
  public static GroupNoColleaguesFragment newInstance(int textId) {
      GroupNoColleaguesFragment frag = new GroupNoColleaguesFragment();
    Bundle args = new Bundle();
        args.putInt("textId", textId);
        frag.setArguments(args);
        return frag;
    }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
    
    super.onCreateView(inflater, group, savedInstanceState);
    // A new invite helper is created each time the view is built.
    mInviteHelper = new InviteHelper(activity());
    // If the user does not have NPI, or is an enterprise user without connect permission, return unverified view.
    if( STUser.getCurrentUser() != null && 
            ((!STUser.getCurrentUser().isNpiHolder())
            || (STUser.getCurrentUser().isEnterprise() && 
               !STUser.getCurrentUser().getPermissions().isPermissionGranted("initiateConnection")))) {
       // The unverified view appears for a user without NPI, or an enterprise user lacking
       // "initiateConnection". With no current user, the invite view is used.
       mView = inflater.inflate(R.layout.frag_group_unverifiable, group, false);
      }
      // Otherwise show the invite view
      else {
          mView = inflater.inflate(R.layout.frag_group_no_coll, group, false);
          // "textId" must be a valid string resource id, as put in by newInstance.
          String texts = activity().getResources().getText(getArguments().getInt("textId")).toString();
          ((TextView) mView.findViewById(R.id.text)).setText(texts);
          mInviteButton = (TextView) mView.findViewById(R.id.invite_button);
          if( STUser.getCurrentUser() == null) {
              // Hidden when there is no current user, because the click handler reads the current
              // user's permissions.
              mInviteButton.setVisibility(View.GONE);
          }
          mInviteButton.setOnClickListener(new View.OnClickListener() {

              @Override
              public void onClick(View v) {
                  // With permission it starts the invite; otherwise it starts verification for
                  // that permission.
                  if( STUser.getCurrentUser().getPermissions().isPermissionGranted("initiateConnection")) {
                      startInviteColleagues();
                  } else {
                      STAppControl.getInstance().getInitManager().startVerification("initiateConnection");
                  }
                  // The host activity finishes in either case.
                  activity().finish();
              }
          });
      }
     
    return mView;
  }
  
  private void startInviteColleagues() {
      
      // The invite runs only while active, but the tap is tracked regardless.
      if (isActive()) {
          mInviteHelper.invite();
      }

      STAppControl.getInstance().getSTCLTracker().trackSelectedControl(CLConstants.CLView.STMColleaguesMenuView, CLConstants.CLControl.AddButton);
  }
}
