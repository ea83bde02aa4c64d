/*
 * Runs the new-conversation screen: it builds the "To" field out of colleague and group bubbles,
 * shows a combined suggestion list of local matches and directory search results, and reports
 * every field change to the host activity over its fragment bus. Start arguments can preload one
 * colleague, one group or an array of colleagues. A background ColleaguesLoader reads connected
 * colleagues and groups from the local database into the name adapter and hides entries already in
 * the field. validateToField rebuilds the field from its spans and reruns that loader. Local
 * broadcasts reload colleagues or resume an invite after in-app verification, and a location, when
 * one is available, is attached to directory searches.
 */
package com.melsanex.stm.ui.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melsanex.cl.CLConstants;
import com.melsanex.directory.activities.ProfileViewActivity;
import com.melsanex.directory.data.Coordinates;
import com.melsanex.directory.data.DirectorySolrSearchResult;
import com.melsanex.directory.net.data.DirectoryUtils;
import com.melsanex.directory.util.LocationObtainer;
import com.melsanex.epocexception.EPOCException;
import com.melsanex.epocutil.permission.PermissionManager;
import com.melsanex.epocutil.permission.PermissionManagerUtility;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.R;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.bus.STBusMsgFieldsUpdated;
import com.melsanex.stm.bus.STBusReceiver;
import com.melsanex.stm.bus.STBusSendComplete;
import com.melsanex.stm.bus.STBusToggleCompositionFieldVisibility;
import com.melsanex.stm.bus.STBusUpdateQtButton;
import com.melsanex.stm.bus.STBusUpdateTitle;
import com.melsanex.stm.data.model.STColleague;
import com.melsanex.stm.data.model.STGroup;
import com.melsanex.stm.data.sqllite.STDataManager;
import com.melsanex.stm.io.net.NetworkRequest;
import com.melsanex.stm.io.net.STError;
import com.melsanex.stm.io.net.colleagues.NetReqPDPersonalSearch;
import com.melsanex.stm.ui.ColleaguePickerActivity;
import com.melsanex.stm.ui.InviteManualActivity;
import com.melsanex.stm.ui.STBaseFragmentActivity;
import com.melsanex.stm.ui.adapter.CompositeAdapter;
import com.melsanex.stm.ui.adapter.DirectorySearchResultAdapter;
import com.melsanex.stm.ui.adapter.NameLookupArrayAdapter;
import com.melsanex.stm.ui.custom.STAlertDialog;
import com.melsanex.stm.ui.custom.STColleagueListEntry;
import com.melsanex.stm.ui.custom.STColleagueSpan;
import com.melsanex.stm.ui.custom.STFormEditField;
import com.melsanex.stm.ui.custom.STLookupEditText;
import com.melsanex.stm.ui.custom.SingleItemAdapter;
import com.melsanex.stm.user.STUser;
import com.melsanex.stm.util.STMUtil;
import com.melsanex.stm.util.TextWatcherAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NewConversationFragment extends STBaseFragment implements
  PermissionManager.ResultCallback {
  /**
   * Passed to startActivityForResult in showPicker and matched again in onActivityResult to pick
   * up the chosen colleague.
   */
  private static final int REQUEST_CODE_PICK_COLLEAGUE = 1;
  private CompositeAdapter mCompositeSearchAdapter;
  private NameLookupArrayAdapter mNameAdapter;
  private DirectorySearchResultAdapter mPDSearchAdapter;
  private SingleItemAdapter mManualInviteAdapter;
  private STBaseFragmentActivity mActivity;
  /**
   * The last constraint reported by the To field's lookup listener; updateSuggestions uses it both
   * to filter local names and as the directory search text.
   */
  private CharSequence mCurrentConstraint;
  /**
   * Checked at the start of validateToField, which clears it and reloads the adapter without a
   * database requery before it reads the field.
   */
  private boolean mNeedCollRefresh = false;
  /**
   * Replaced by ColleaguesLoader: set to an empty list in onPreExecute and filled from the
   * database in doInBackground when requerying.
   */
  private ArrayList<STColleague> mColleagues = null;
  /**
   * The value -1 means no start argument supplied a value; setupToField tests against it before
   * preloading participants.
   */
  private int mColleagueId = -1;
  private int[] mColleagueIdArray = null;
  private int mGroupId = -1;
  View mView;
  private STLookupEditText mToField;
  /**
   * Character code 10 is the line feed; ToTextWatcher removes it when it is the last character of
   * the To field.
   */
  private static final int NEW_LINE_CHAR = 10;
  private BroadcastReceiver mVerifReceiver = null;
  /**
   * Set by startInviteColleagues when verification is started, and consumed once by the
   * verification receiver.
   */
  private boolean isPendingVerification = false;
  private ColleaguesUpdateReceiver mColleaguesReceiver;
  /**
   * True from the loader's onPreExecute to its onPostExecute; the name adapter's empty listener
   * reads it to choose between the spinner and hiding it.
   */
  private boolean isLoadingColleagues = false;
  /**
   * Lets only one ColleaguesLoader run at a time: updateAdapter calls made while it is set are
   * dropped, not queued.
   */
  private boolean isUpdating = false;
  private ColleaguesLoader mColleaguesLoader;
  private ListView suggestions;
  /**
   * Records whether the initiate event was logged since the To field was last empty, so it is
   * logged once per non-empty stretch.
   */
  private boolean searchInitiate = false;
  /**
   * Set just before location settings launch, so that onResume restarts the location service when
   * the user returns.
   */
  private boolean mShouldReobtainLocation;
  private LocationObtainer mLocationObtainer;

  public NewConversationFragment() {
    super();

  }

  /**
   * static constructor from a colleague or group id
   * 
   * @param id
   * @param isGroup
   * @return
   */
  public static NewConversationFragment newInstance(int id, boolean isGroup) {
    // Stores only one key; onCreateView checks the colleague key before the group key.
    NewConversationFragment frag = new NewConversationFragment();
    Bundle args = new Bundle();
    if (isGroup) {
      args.putInt("xtraGroupId", id);
    } else {
      args.putInt("xtraColleagueId", id);
    }
    frag.setArguments(args);
    return frag;
  }

  /**
   * static constructor from a list of colleague ids to put in the "TO" field
   * 
   * @param colleaguesId
   * @return
   */

  public static NewConversationFragment newInstance(int[] colleaguesId) {
    NewConversationFragment frag = new NewConversationFragment();
    Bundle args = new Bundle();
    args.putIntArray("xtraColleagueIdArray", colleaguesId);
    frag.setArguments(args);
    return frag;
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Registered on the application context's local broadcast manager for "colleagueDataRefresh"
    // and unregistered in onDestroy.
    mColleaguesReceiver = new ColleaguesUpdateReceiver();
    IntentFilter intentFilter = new IntentFilter(
      "colleagueDataRefresh");
    LocalBroadcastManager.getInstance(STAppControl.getInstance().getContext())
      .registerReceiver(mColleaguesReceiver, intentFilter);
    registerVerificationReceiver();
    // Makes this fragment the callback of the shared permission manager, so a later grant reaches
    // onPermissionGranted and starts location.
    PermissionManager.getInstance().setCallback(this);
    // mLocationObtainer is created in onAttach, which Android calls before onCreate. If coarse
    // location is already granted, the service starts here; request code 102 goes with the check.
    if (PermissionManagerUtility.hasPermission(getActivity(),
        new String[] {"android.permission.ACCESS_COARSE_LOCATION"}, null,
        102)) {
      mLocationObtainer.startLocationService();
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // The helper ignores null and receivers that are not registered, so both calls are harmless if
    // registration failed.
    checkAndUnregisterLocalReceiver(mVerifReceiver);
    checkAndUnregisterLocalReceiver(mColleaguesReceiver);
  }

  @Override
  public void onResume() {
    super.onResume();
    EPOCLogger.v("NewConversationFragment.onResume()");
    // Validation reads colleague and group rows, so it is skipped while no database is open.
    if (STAppControl.getInstance().getDatabase() != null) {
      validateToField(true);
    }
    if (mShouldReobtainLocation) {
      mLocationObtainer.startLocationService();
    }
    STAppControl.getInstance().getSTCLTracker()
      .trackViewAppeared(CLConstants.CLView.STMNewMessageView);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    mView = inflater.inflate(R.layout.frag_new_conversation, container, false);

    // Argument precedence is single colleague, then colleague array, then group; only the first
    // key found is read.
    if ((getArguments() != null) && getArguments().containsKey("xtraColleagueId")) {
      mColleagueId = getArguments().getInt("xtraColleagueId");
    } else if ((getArguments() != null)
        && getArguments().containsKey("xtraColleagueIdArray")) {
      mColleagueIdArray = getArguments().getIntArray("xtraColleagueIdArray");
    } else if ((getArguments() != null) && getArguments().containsKey("xtraGroupId")) {
      mGroupId = getArguments().getInt("xtraGroupId");
    } else {
      mColleagueId = -1;
    }
    // Must run after inflation and argument parsing, because it looks up views in mView and
    // preloads participants from the parsed ids.
    setupToField();
    STFormEditField subject = (STFormEditField) mView
      .findViewById(R.id.newmsg_subject);

    // Subject edits are reported with fromPicker false, the same way as typed recipient changes.
    subject.getTextField().addTextChangedListener(new TextWatcherAdapter() {
      @Override
      public void afterTextChanged(Editable s) {
        notifyFieldsUpdated(false);
      }
    });

    return mView;
  }

  /**
   * Always returns true, so every successful directory search reaches displaySearchColleaguesList.
   */
  private boolean shouldShowSearchResults() {
    return true;
  }

  /**
   * Builds an alert that names the group's blocked colleagues, then decides messageability from
   * the member count alone. With blocked colleagues A, B and C, the loop joins the short names of
   * A and B as "A, B", the full name of C is the second argument, and the plural quantity is 3. A
   * group id of -1 returns true and shows no dialog.
   */
  private boolean checkIfGroupMessageable(int groupId) {
    boolean isMessageable = true;
    String groupNonMessageReason = null;
    if (groupId != -1) {
      try {
        ArrayList<STColleague> nonMessageableColleaguesInGroup = STAppControl
          .getInstance().getDatabase()
          .getBlockedColleaguesForGroup(groupId);
        // One or two blocked colleagues get full names; three or more use the joined short-name
        // form below.
        if (!nonMessageableColleaguesInGroup.isEmpty()) {
          if (nonMessageableColleaguesInGroup.size() == 1) {
            final String message = nonMessageableColleaguesInGroup.get(0)
              .getFirstName()
              + " "
              + nonMessageableColleaguesInGroup.get(0).getLastName();
            groupNonMessageReason = activity().getResources()
              .getQuantityString(R.plurals.unmessageable_colleagues, 1,
                message);
          } else if (nonMessageableColleaguesInGroup.size() == 2) {
            final String message1 = nonMessageableColleaguesInGroup.get(0)
              .getFirstName()
              + " "
              + nonMessageableColleaguesInGroup.get(0).getLastName();
            final String message2 = nonMessageableColleaguesInGroup.get(1)
              .getFirstName()
              + " "
              + nonMessageableColleaguesInGroup.get(1).getLastName();
            groupNonMessageReason = activity()
              .getResources()
              .getQuantityString(R.plurals.unmessageable_colleagues, 2,
                message1, message2);
          } else {
            String nonMessableColleaguesName = "";
            // Stops before the last element, which is added separately as the second format
            // argument.
            for (int i = 0; i < nonMessageableColleaguesInGroup.size() - 1; i++) {
              STColleague colleague = nonMessageableColleaguesInGroup.get(i);
              if (!nonMessableColleaguesName.isEmpty()) {
                nonMessableColleaguesName += ", ";
              }
              nonMessableColleaguesName = nonMessableColleaguesName
                .concat(colleague.getShortName());
            }
            final String message3 = nonMessableColleaguesName;
            final String message4 = nonMessageableColleaguesInGroup.get(
              nonMessageableColleaguesInGroup.size() - 1).getFirstName()
              + " "
              + nonMessageableColleaguesInGroup.get(
                nonMessageableColleaguesInGroup.size() - 1).getLastName();
            groupNonMessageReason = activity().getResources()
              .getQuantityString(R.plurals.unmessageable_colleagues,
                nonMessageableColleaguesInGroup.size(), message3, message4);
          }
        }
        // Only a member count of zero or below makes the group unmessageable; blocked colleagues
        // alone leave it messageable, though the dialog still names them.
        if (STAppControl.getInstance().getDatabase()
          .getGroupMemberCount(groupId, true) <= 0) {
          isMessageable = false;
        }
      } catch (EPOCException e) {
        // On a database error the result stays true, and any reason already built is still shown.
        EPOCLogger.e("Cannot get group members");
      }
    }

    if (isMessageable == false && groupNonMessageReason == null) {
      groupNonMessageReason = "There are no members in this group to send a chat to.";
    }
    // Shown whether or not the group is messageable, so a caller can get both the dialog and a
    // true result.
    if (groupNonMessageReason != null && !groupNonMessageReason.isEmpty()) {
      STAlertDialog dialog = new STAlertDialog.Builder(activity())
        .addPositiveButton(R.string.ok).addText(groupNonMessageReason)
        .create();
      dialog.show(getFragmentManager(), "NonMessageableError");
    }

    return isMessageable;
  }

  /**
   * Sends a directory search for the text; a null text sends nothing, but an empty string is still
   * searched.
   */
  protected void performSearch(String cs) {
    if (cs != null) {
      NetReqPDPersonalSearch searchRequest = new NetReqPDPersonalSearch(cs);
      Coordinates coord = mLocationObtainer.getLocation();
      if (coord != null) {
        // Longitude is passed first, then latitude, both as decimal strings.
        searchRequest.setLocation((coord.getLongitude() + ""),
          (coord.getLatitude() + ""));
      }
      searchRequest.setOnResponseListener(
        new NetworkRequest.NetworkResponseListener() {
          @Override
          public void onSuccess(NetworkRequest request, Object result) {
            // Responses that arrive after the fragment stops being active are dropped, so views
            // are not touched once it is detached.
            if (isActive()) {
              List<DirectorySolrSearchResult> searchResults = (List<DirectorySolrSearchResult>) result;
              if (shouldShowSearchResults()) {
                displaySearchColleaguesList(searchResults);
              }
            }
          }

          @Override
          public boolean onError(NetworkRequest request, STError msg) {
            return handleError(msg, request);
          }
        }).clearAndSend(null);
    }
  }

  /**
   * Rebuilt on every search response. Sections appear in a fixed order: colleague matches, or a
   * placeholder if none; invite info; directory results; and the manual invite prompt.
   */
  private void displaySearchColleaguesList(
      final List<DirectorySolrSearchResult> searchResults) {
    this.mPDSearchAdapter = new DirectorySearchResultAdapter(
      getActivity(), searchResults,
      CLConstants.CLView.STMNewMessageView);
    List<BaseAdapter> adapters = new ArrayList<BaseAdapter>();

    // With no local matches, a placeholder row quotes the trimmed constraint, so " ann " appears
    // as "ann".
    if (mNameAdapter.getCount() == 0) {
      String searchKey = "";
      if (mCurrentConstraint != null) {
        searchKey = mCurrentConstraint.toString();
      }

      String noResultForColleagues = String.format(getResources().getString(
        R.string.combined_search_no_colleagues_matching), searchKey.trim());
      LayoutInflater inflater = LayoutInflater.from(activity());
      View noResultForColleaguesView = inflater.inflate(
        R.layout.adap_search_coll_no_result, null);
      TextView noResultForCollText = (TextView) noResultForColleaguesView
        .findViewById(R.id.not_a_colleague);
      noResultForCollText.setText(noResultForColleagues);
      SingleItemAdapter noCollItemAdapter = new SingleItemAdapter(
        noResultForColleaguesView, activity());
      adapters.add(noCollItemAdapter);
    } else {
      // Colleague results matching from contacts
      adapters.add(mNameAdapter);
    }

    // Invite colleagues below your existing colleague list
    LayoutInflater inflater = LayoutInflater.from(activity());
    View inviteColleaguesView = inflater.inflate(
      R.layout.adap_search_coll_invite_info, null);
    SingleItemAdapter inviteColleaguesAdap = new SingleItemAdapter(
      inviteColleaguesView, activity());

    // Prompt to invite a colleague that is not in the directory
    View inviteManualView = inflater.inflate(
      R.layout.adap_search_coll_invite_prompt, null);
    mManualInviteAdapter = new SingleItemAdapter(inviteManualView, activity());

    // Invite info, then provider directory results, then the manual invite prompt
    adapters.add(inviteColleaguesAdap);
    adapters.add(mPDSearchAdapter);
    adapters.add(mManualInviteAdapter);

    // A new composite adapter and click listener replace the previous ones each time.
    mCompositeSearchAdapter = new CompositeAdapter(getActivity(),
      adapters);
    suggestions.setAdapter(mCompositeSearchAdapter);
    suggestions
      .setOnItemClickListener(new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view,
            int position, long id) {
          // The row's section is found by comparing its view type with each child's view type 0
          // after conversion. The invite info section has no branch, so taps on it do nothing.
          int vt = mCompositeSearchAdapter.getItemViewType(position);
          if (vt == mCompositeSearchAdapter.convertViewType(0,
            mNameAdapter)) {
            STColleagueListEntry colleague = (STColleagueListEntry) mCompositeSearchAdapter
              .getItem(position);
            int groupId = colleague.getGroupId();
            // An entry whose group id is -1 passes straight through, because
            // checkIfGroupMessageable returns true without a dialog for -1.
            if (checkIfGroupMessageable(groupId)) {
              mToField.replaceText(mNameAdapter
                .getFilter().convertResultToString(
                  colleague));
            }
            // Runs even when a group was refused, so the field is still rebuilt and the send
            // button refreshed.
            validateToField(true);
          } else if (vt == mCompositeSearchAdapter
            .convertViewType(0, mPDSearchAdapter)) {
            DirectorySolrSearchResult result = (DirectorySolrSearchResult) mCompositeSearchAdapter
              .getItem(position);
            onPDResultSelected(result);
          } else if (vt == mCompositeSearchAdapter.convertViewType(0,
            mManualInviteAdapter)) {
            startInviteColleagues();
          }
        }
      });
  }

  /**
   * Opens the manual invite screen only if the current user holds "initiateConnection". Otherwise
   * it marks verification pending, and the verification receiver opens the screen once the grant
   * arrives.
   */
  private void startInviteColleagues() {
    if (STUser.getCurrentUser().getPermissions()
      .isPermissionGranted("initiateConnection")) {
      STAppControl
        .getInstance()
        .getSTCLTracker()
        .trackSelectedControl(CLConstants.CLView.STMNewMessageView,
          CLConstants.CLControl.AddButton);
      Intent startIntent = new Intent(mActivity, InviteManualActivity.class);
      startActivity(startIntent);
    } else {
      // Start In-App Verification
      isPendingVerification = true;
      STAppControl.getInstance().getInitManager()
        .startVerification("initiateConnection");
    }
  }

  private void onPDResultSelected(final DirectorySolrSearchResult result) {
    // The provider directory is initialized before its navigation intent is built, then the
    // profile is opened with the result's key, data source and full name.
    STAppControl.getInstance().initializeProviderDirectory();
    Intent profileIntent = DirectoryUtils.getNavigation(
      getActivity(), ProfileViewActivity.class, null);
    profileIntent.putExtra("keyIdentifier", result.getKeyIdentifier());
    profileIntent.putExtra("dataSourceId", result.getDataSourceId());
    profileIntent.putExtra("name",
      result.getFirstName() + " " + result.getLastName());
    profileIntent.putExtra("fromSearchProfile", true);
    startActivity(profileIntent);
  }

  private void updateSuggestions() {
    // Filters local names, shows the list only for a non-empty constraint, hides the composition
    // field while the list shows, then searches the directory.
    mNameAdapter.getFilter().filter(mCurrentConstraint);

    // hide suggestions list by default
    boolean isShowingSuggestions = false;
    if ((mCurrentConstraint == null) || (mCurrentConstraint.length() == 0)) {
      suggestions.setVisibility(View.GONE);
    } else {
      isShowingSuggestions = true;
      suggestions.setVisibility(View.VISIBLE);
    }

    // hide the composition field when showing suggestions
    mActivity.getFragmentBus().send(
      new STBusToggleCompositionFieldVisibility(false == isShowingSuggestions));

    // Only a null constraint skips the directory search; an empty constraint still sends one.
    if (mCurrentConstraint != null) {
      performSearch(mCurrentConstraint.toString());
    }
  }

  private void setupToField() {
    // Order matters: views and the name adapter come first, then the initial loader, listeners and
    // focus, and last the participants from start arguments.
    suggestions = (ListView) mView.findViewById(R.id.suggestions);
    mToField = (STLookupEditText) mView.findViewById(R.id.newmsg_to1);
    mNameAdapter = getNameLookupAdapter();
    // While a finger is down on the list, the parent cannot intercept the gesture, so a scrolling
    // container does not take it. The listener consumes every event after forwarding it to the
    // list.
    suggestions.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        switch (action) {
          case MotionEvent.ACTION_DOWN:
            // Disallow the parent to intercept touch events.
            v.getParent().requestDisallowInterceptTouchEvent(true);
            break;

          case MotionEvent.ACTION_UP:
            // Allow the parent to intercept touch events.
            v.getParent().requestDisallowInterceptTouchEvent(false);
            break;
        }
        // Handle ListView touch events.
        v.onTouchEvent(event);
        return true;
      }
    });

    // The first load queries the database so the name adapter has data before any typing.
    updateAdapter(true);
    mToField
      .setOnUpdateConstraintListener(new STLookupEditText.OnUpdateConstraintListener() {
        @Override
        public void onUpdate(CharSequence constraint) {
          mCurrentConstraint = constraint;
          updateSuggestions();
        }
      });

    mToField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        // Every focus change rebuilds the field; losing focus also clears any selection in the
        // lookup field.
        validateToField(true);
        TextView toLabel = (TextView) mView.findViewById(R.id.to_label);
        if (hasFocus) {
          toLabel.setTextColor(mActivity.getResources().getColor(
            R.color.progress));
        } else {
          toLabel.setTextColor(mActivity.getResources().getColor(
            R.color.preview));
        }
        if (!hasFocus) {
          mToField.removeSelection();
        }
      }

    });

    mView.findViewById(R.id.newmsg_to_bar).setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          mToField.requestFocus();
        }
      });

    mToField.requestFocus();
    mToField.addTextChangedListener(new ToTextWatcher());
    // The IME "next" action moves focus to the subject field; any other action is left to default
    // handling.
    mToField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        if (actionId == EditorInfo.IME_ACTION_NEXT) {
          // jump to the subject field
          STFormEditField subject = (STFormEditField) mView
            .findViewById(R.id.newmsg_subject);
          subject.getTextField().requestFocus();
          handled = true;
        }
        return handled;
      }
    });

    // A single colleague takes precedence over a group, and a group is added only if it is
    // messageable. The colleague array is appended independently of both.
    if (mColleagueId != -1) {
      addParticipantById(mColleagueId);
      notifyFieldsUpdated(true);
    } else if (mGroupId != -1) {
      if (checkIfGroupMessageable(mGroupId)) {
        addParticipantByGroupId(mGroupId);
        notifyFieldsUpdated(true);
      }
    }

    if (mColleagueIdArray != null) {
      // Ids with no matching database row append empty text, so they add no bubble.
      for (int i = 0; i < mColleagueIdArray.length; i++) {
        addParticipantById(mColleagueIdArray[i]);
      }
      notifyFieldsUpdated(true);

    }
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // The host must be an STBaseFragmentActivity, or this cast throws ClassCastException.
    mActivity = (STBaseFragmentActivity) activity;
    registerBusReceiver(new STBusUpdateTitle(), new STBusReceiver() {
      @Override
      public Object onReceive(final Object event) {
        mActivity.setTitle(R.string.new_message);
        return null;
      }
    });
    // Clears the recipients and subject after a real send; a draft save leaves both fields as they
    // are.
    registerBusReceiver(new STBusSendComplete(),
      new STBusReceiver() {
        @Override
        public Object onReceive(Object rwEvent) {
          STBusSendComplete event = (STBusSendComplete) rwEvent;
          if (!event.isDraft()) {
            mToField.setText("");
            STFormEditField subject = (STFormEditField) mView
              .findViewById(R.id.newmsg_subject);
            subject.getTextField().setText("");
          }
          return null;
        }
      });

    // Created here so it exists before onCreate uses it; the listener only records that the
    // settings screen is about to open.
    mLocationObtainer = new LocationObtainer(activity);
    mLocationObtainer.setListener(new LocationObtainer.LocationEventListener() {
      @Override
      public void onTimeout() {

      }

      @Override
      public void onLocationObtained(Coordinates coordinates) {

      }

      @Override
      public void onLocationSettingsWillLaunch() {
        mShouldReobtainLocation = true;
      }
    });
  }

  /**
   * Opens the manual invite screen.
   */
  private void showInviteColleagueDialog() {
    Intent startIntent = new Intent(mActivity, InviteManualActivity.class);
    startActivity(startIntent);
  }

  /**
   * Selection sort by span start, because getSpans does not promise position order. Starts [12, 0,
   * 5] become [0, 12, 5] after the first pass and [0, 5, 12] after the second.
   */
  private STColleagueSpan[] getSortedSpans(Spannable message) {
    STColleagueSpan[] spans = message.getSpans(0, message.length(),
      STColleagueSpan.class);
    for (int i = 0; i < spans.length - 1; i++) {
      int j = i + 1;
      int k = i;
      for (; j < spans.length; j++) {
        if (message.getSpanStart(spans[j]) < message.getSpanStart(spans[k])) {
          k = j;
        }
      }

      STColleagueSpan temp = spans[i];
      spans[i] = spans[k];
      spans[k] = temp;
    }
    return spans;
  }

  /*
   * Validate the Receivers field and, if requested, rebuild its spans
   */
  private boolean validateToField(boolean separator) {
    // The result is true only when the field is non-empty and holds at least one bubble span. With
    // separator set, the text is rebuilt from the spans alone: each span is replaced by a fresh
    // database entry, colleague when its group id is -1 and group otherwise, joined by ", " with a
    // trailing space. Typed text outside the spans is dropped, and the cursor moves to the end.
    boolean valid = false;
    EditText to = (EditText) mView.findViewById(R.id.newmsg_to1);
    // A pending refresh reloads the adapter without a requery before the field is read.
    if (mNeedCollRefresh) {
      mNeedCollRefresh = false;
      updateAdapter(false);
    }
    Editable textMessage = to.getText();
    if (textMessage.length() > 0) {
      SpannableStringBuilder builder = new SpannableStringBuilder();
      STColleagueSpan[] spans = getSortedSpans(textMessage);
      if (spans.length > 0) {
        valid = true;
      }

      if (separator) {
        if (spans.length > 0) {
          boolean first = true;
          for (STColleagueSpan sp : spans) {
            CharSequence colleague;
            if (sp.getGroupId() == -1) {
              colleague = this.getColleagueEntryForId(sp.getUserId());
            } else {
              colleague = this.getGroupEntryForId(sp.getGroupId());
            }
            if (first) {
              first = false;
            } else {
              builder.append(", ");
            }
            builder.append(colleague);
          }

          // The trailing space separates the last bubble from the next typed text.
          builder.append(" ");

          to.setText(builder);
        } else {
          // Text with no bubbles is cleared whenever separator is set.
          to.setText("");
        }
        to.setSelection(to.length());
      }
    } else {
      valid = false;
    }

    // With separator set, the loader reruns without a requery to refresh the excluded ids, and the
    // fields are reported. The send button state is sent in every case.
    if (separator) {
      updateAdapter(false);
      notifyFieldsUpdated(false);
    }

    mActivity.getFragmentBus().send(new STBusUpdateQtButton(valid));

    return valid;
  }

  private void notifyFieldsUpdated(boolean fromPicker) {
    // The To text goes out as its Editable, spans included; the subject goes out as a plain
    // string.
    EditText to = (EditText) mView.findViewById(R.id.newmsg_to1);
    STFormEditField subj = (STFormEditField) mView
      .findViewById(R.id.newmsg_subject);

    mActivity.getFragmentBus().send(
      new STBusMsgFieldsUpdated(to.getText(), subj.getTextField().getText()
        .toString(), fromPicker));
  }

  private void addParticipantById(int colleagueId) {
    EditText to = (EditText) mView.findViewById(R.id.newmsg_to1);
    // Appends after the existing text and keeps its spans; an unknown id appends an empty
    // sequence.
    SpannableStringBuilder builder = new SpannableStringBuilder(to.getText());
    builder.append(getColleagueEntryForId(colleagueId));
    to.setText(builder);
  }

  private void addParticipantByGroupId(int groupId) {
    EditText to = (EditText) mView.findViewById(R.id.newmsg_to1);
    SpannableStringBuilder builder = new SpannableStringBuilder(to.getText());
    builder.append(getGroupEntryForId(groupId));
    to.setText(builder);
  }
  

  /**
   * Looks the colleague up by USER_ID, takes the first row and renders it as a bubble no wider
   * than the field. It returns an empty sequence when no row is found or the query throws.
   */
  private CharSequence getColleagueEntryForId(int colId) {
    STColleagueListEntry entry = null;
    STColleague colleague = null;
    CharSequence charSequence = "";

    STDataManager dao = STAppControl.getInstance().getDatabase();

    try {
      String whereClause = STDataManager.buildWhereClauseForColumn(
        "USER_ID", String.valueOf(colId));
      ArrayList<STColleague> colleagues = dao.getColleagues(whereClause, null);
      if (colleagues != null && !colleagues.isEmpty()) {
        colleague = colleagues.get(0);
        entry = new STColleagueListEntry(colleague, getActivity());
        charSequence = entry.toCharSequence(getMaxWidthForBubble());
      }
    } catch (EPOCException exc) {
      EPOCLogger.e("Exception while getting a colleague.");
    }

    return charSequence;
  }

  /**
   * Works like getColleagueEntryForId but reads a single group; a null group or a database error
   * gives an empty sequence.
   */
  private CharSequence getGroupEntryForId(int groupId) {
    STColleagueListEntry entry = null;
    STGroup group = null;
    CharSequence charSequence = "";

    STDataManager dao = STAppControl.getInstance().getDatabase();

    try {
      group = dao.getGroup(groupId);
      if (group != null) {
        entry = new STColleagueListEntry(group, getActivity());
        charSequence = entry.toCharSequence(getMaxWidthForBubble());
      }
    } catch (EPOCException exc) {
      EPOCLogger.e("Exception while getting a colleague.");
    }

    return charSequence;
  }

  private NameLookupArrayAdapter getNameLookupAdapter() {
    // Starts with no data; ColleaguesLoader later fills it through reload.
    NameLookupArrayAdapter adap = new NameLookupArrayAdapter(
      mActivity, R.layout.adap_coll_picker_item, null,
      getMaxWidthForBubble());
    // The isEmpty flag is ignored: the spinner shows while a load is running and is hidden
    // otherwise.
    adap.setOnEmptyListener(new NameLookupArrayAdapter.OnEmptyListener() {
      @Override
      public void onEmpty(boolean isEmpty) {
        if (isLoadingColleagues) {
          showLoadingIndicator();
        } else {
          mView.findViewById(R.id.loading).setVisibility(View.GONE);
        }
      }
    });
    return adap;
  }

  private void showLoadingIndicator() {
    // Does nothing once the fragment is inactive; otherwise it hides suggestions and spins the
    // indicator with the clockwise animation.
    if (isActive()) {
      suggestions.setVisibility(View.GONE);
      mView.findViewById(R.id.loading).setVisibility(View.VISIBLE);
      ImageView spinner = (ImageView) mView
        .findViewById(R.id.activity_indicator_spinner);
      Animation anim = AnimationUtils.loadAnimation(getActivity(),
        R.anim.clockwise);
      if (spinner != null && anim != null) {
        spinner.startAnimation(anim);
      }
    }
  }

  /**
   * With requery false, the loader skips the database and only recomputes the excluded ids and
   * suggestions.
   */
  private void updateAdapter(boolean requery) {
    if (!isUpdating) {
      isUpdating = true;
      mColleaguesLoader = new ColleaguesLoader(requery);
      mColleaguesLoader.execute();
    }
  }

  /**
   * Reports ACTION_DOWN touches that land on a TextView's right compound drawable, with 10 px of
   * slack. Drawables are read once in the constructor from index 2 of getCompoundDrawables (left,
   * top, right, bottom). Example: width 300, right padding 20, drawable bounds right 40 accepts x
   * from 230 to 290.
   */
  public abstract class RightDrawableOnTouchListener implements View.OnTouchListener {
    private static final int COMPOUND_DRAWABLES_COUNT = 4;

    private static final int COMPOUND_DRAWABLE_INDEX_RIGHT = 2;

    private static final int TOUCH_FUZZ = 10;

    Drawable drawable;

    public RightDrawableOnTouchListener(TextView view) {
      super();
      Drawable[] drawables = view.getCompoundDrawables();
      if (drawables != null
        && drawables.length == COMPOUND_DRAWABLES_COUNT) {
        this.drawable = drawables[COMPOUND_DRAWABLE_INDEX_RIGHT];
      }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
      if ((event.getAction() == MotionEvent.ACTION_DOWN) && (drawable != null)) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        Rect rect = drawable.getBounds();

        // Check whether x,y is within drawable area + some fuzz factor
        if ((x >= ((v.getWidth() - v.getPaddingRight()) - rect.right
          - TOUCH_FUZZ))
          && (x <= ((v.getWidth() - v.getPaddingRight()) + 
           TOUCH_FUZZ))
          && (y >= (v.getPaddingTop() - TOUCH_FUZZ))
          && (y <= ((v.getBottom() - v.getPaddingBottom()) + TOUCH_FUZZ))) {
          return onDrawableTouch(event);
        }
      }

      return false;
    }

    public abstract boolean onDrawableTouch(final MotionEvent event);

  }

  private int getMaxColleagueCount() {
    // Counts the latest loader's entries, or 0 if no loader ran or it never built a list.
    return (mColleaguesLoader != null && mColleaguesLoader.mList != null) ? mColleaguesLoader.mList
      .size() : 0;
  }

  /**
   * Loads colleague suggestions on a worker thread. onPreExecute reads the To field on the UI
   * thread, doInBackground queries the database only when requerying, and onPostExecute feeds the
   * name adapter and clears isUpdating.
   */
  private class ColleaguesLoader extends
      AsyncTask<Void, Void, Integer> {

    ArrayList<STColleagueListEntry> mList;
    boolean mRequeryDb;
    ArrayList<Integer> groupIdsArray = new ArrayList<Integer>();
    private String[] usedCollIds;
    private ArrayList<STGroup> groups;

    public ColleaguesLoader(boolean requery) {
      mRequeryDb = requery;
    }

    @Override
    protected void onPreExecute() {
      if (STUser.getCurrentUser() == null) {
        cancel(true);
      } else {
        isLoadingColleagues = true;

        mColleagues = new ArrayList<STColleague>();

        EditText to = (EditText) mView.findViewById(R.id.newmsg_to1);
        Editable s = to.getText();
        STColleagueSpan[] spans = s.getSpans(0, s.length() - 1,
          STColleagueSpan.class);

        // exclude the colleagues already in the list
        usedCollIds = new String[1];
        ArrayList<String> collIds = new ArrayList<String>();
        collIds.add(STUser.getCurrentUser().userID());
        for (STColleagueSpan span : spans) {
          // Colleague spans add their user id to the exclusions, while group spans add their group
          // id to groupIdsArray for getFilteredGroups.
          if (span.getGroupId() == -1) {
            collIds.add(String.valueOf(span.getUserId()));
          } else {
            groupIdsArray.add(span.getGroupId());
          }
        }
        usedCollIds = collIds.toArray(usedCollIds);
      }
    }

    /**
     * Keeps only groups whose id is not already a bubble, checked by a linear scan. A database
     * error returns whatever was collected, possibly nothing.
     */
    private ArrayList<STGroup> getFilteredGroups(ArrayList<Integer> groupIdsArray) {
      ArrayList<STGroup> result = new ArrayList<STGroup>();
      boolean flag = false;
      try {
        ArrayList<STGroup> groups = STAppControl.getInstance().getDatabase()
          .getGroups();
        for (STGroup group : groups) {
          flag = false;
          for (int i = 0; i < groupIdsArray.size(); i++) {
            if (group.getId() == groupIdsArray.get(i)) {
              flag = true;
              break;
            }
          }
          if (flag == false) {
            result.add(group);
          }
        }
      } catch (EPOCException e) {
        EPOCLogger.e("Failed to filter groups");
      }
      return result;
    }

    @Override
    protected Integer doInBackground(Void... params) {
      if (mRequeryDb) {
        STDataManager dao = STAppControl.getInstance().getDatabase();
        try {
          // On an exception mList keeps its previous value, which is null for a new loader, and
          // onPostExecute then passes it to reload.
          mColleagues = dao.getConnectedColleagues(null, null, null, 5);
          groups = getFilteredGroups(groupIdsArray);
          mList = buildList(mColleagues, groups);
        } catch (EPOCException e) {
          EPOCLogger.e("There was an exception!!!", e);
        }
      }
      // The returned value is not read by onPostExecute.
      return new Integer(1);
    }

    @Override
    protected void onPostExecute(Integer result) {
      isLoadingColleagues = false;

      // Data is reloaded only after a requery, but the exclusion list is always refreshed, so a
      // non-requery run still hides newly added participants.
      if (mRequeryDb && mNameAdapter != null) {
        mNameAdapter.reload(mList);
      }
      if (mNameAdapter != null) {
        mNameAdapter.setFilteredCollIdList(this.usedCollIds);
      }
      updateSuggestions();
      isUpdating = false;
    }

    /**
     * Colleagues come first, then groups; groups that are not messageable are left out.
     */
    private ArrayList<STColleagueListEntry> buildList(
        ArrayList<STColleague> colleagues,
        ArrayList<STGroup> groups) {
      ArrayList<STColleagueListEntry> list = new ArrayList<STColleagueListEntry>();

      if (colleagues != null) {
        for (STColleague colleague : colleagues) {
          list.add(new STColleagueListEntry(colleague, activity()));

        }
      }
      if (groups != null) {
        for (STGroup group : groups) {
          if (group.isMessageable()) {
            list.add(new STColleagueListEntry(group, activity()));
          }
        }
      }
      return list;
    }
  }

  public class ColleaguesUpdateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Any refresh broadcast triggers a full requery; the To field lookup is not used further.
      EditText to = (EditText) mView.findViewById(R.id.newmsg_to1);
      updateAdapter(true);
    }
  }

  @Override
  public void onPermissionGranted(int requestCode) {
    // Starts location after a later permission grant reported through the shared permission
    // manager.
    mLocationObtainer.startLocationService();
  }

  private int getMaxWidthForBubble() {
    EditText to = (EditText) mView.findViewById(R.id.newmsg_to1);
    // Usable width is the measured width minus compound paddings; 600 with 24 on each side gives
    // 552. Before layout the width is 0, so 100 is returned.
    int res = to.getMeasuredWidth() - to.getCompoundPaddingLeft()
      - to.getCompoundPaddingRight();
    if (res <= 0) {
      return 100;
    } else {
      return res;
    }
  }

  /**
   * Keeps bubbles whole: a deletion that starts inside a bubble removes that entire bubble, and a
   * trailing line feed is stripped.
   */
  private class ToTextWatcher implements TextWatcher {

    private STColleagueSpan mSpan = null;

    @Override
    public void afterTextChanged(Editable s) {
      if (s.length() > 0 && s.charAt(s.length() - 1) == NEW_LINE_CHAR) {
        s.replace(s.length() - 1, s.length(), "");
      }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
        int after) {
      // When count > after, characters are being removed. The span is captured before the edit,
      // and only if it starts before the cursor, so a deletion from its right edge removes it.
      if (count > after) {
        Editable textMessage = mToField.getText();
        STColleagueSpan[] spans = textMessage.getSpans(
          mToField.getSelectionStart(), mToField.getSelectionEnd(),
          STColleagueSpan.class);
        if (spans.length > 0) {
          if (mToField.getText().getSpanStart(spans[0]) < mToField
            .getSelectionStart()) {
            mSpan = spans[0];
          }
        }
      } else {
        mSpan = null;
      }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
      // log the first search input; reset once the field is cleared
      if (s.length() > 0) {
        // Only the first keystroke after the field was empty is logged.
        if (!searchInitiate) {
          searchInitiate = true;
          logEvent("ColleagueSearch:Initiate");
        }
      } else {
        searchInitiate = false;
      }

      Editable textMessage = mToField.getText();
      // before > count marks a deletion. The captured bubble's remaining text and its span are
      // removed, then the field is rebuilt. Negative bounds mean the span was already detached, so
      // only the span is removed.
      if (before > count) {
        if (mSpan != null) {
          int start1 = textMessage.getSpanStart(mSpan);
          int end = textMessage.getSpanEnd(mSpan);
          if (start1 >= 0 && end >= 0) {
            textMessage.replace(start1, end, "");
          }
          textMessage.removeSpan(mSpan);
          mSpan = null;
          validateToField(true);
        }
      }
    }
  }

  /**
   * Opens the picker and passes the excluded ids: each span's user id plus the current user's id,
   * which is parsed as an int.
   */
  public void showPicker() {
    Intent intent = new Intent(getActivity(),
      ColleaguePickerActivity.class);
    EditText toEditText = (EditText) mView.findViewById(R.id.newmsg_to1);
    Editable s = toEditText.getText();
    STColleagueSpan[] spans = s.getSpans(0, s.length() - 1,
      STColleagueSpan.class);
    ArrayList<Integer> usedCols = new ArrayList<Integer>();
    for (STColleagueSpan span : spans) {
      usedCols.add(span.getUserId());
    }
    usedCols.add(Integer.parseInt(STUser.getCurrentUser().userID()));
    intent.putIntegerArrayListExtra("xtraColleagueIdList", usedCols);
    startActivityForResult(intent, REQUEST_CODE_PICK_COLLEAGUE);
  }

  @Override
  public void onActivityResult(int request, int result, Intent intent) {
    if (request == REQUEST_CODE_PICK_COLLEAGUE) {
      if (result == Activity.RESULT_OK) {
        // A missing extra gives -1, and an id without a database row appends nothing.
        int collId = intent.getIntExtra("xtraColleagueId", -1);
        addParticipantById(collId);
        EditText to = (EditText) mView.findViewById(R.id.newmsg_to1);
        to.setSelection(to.length());
        notifyFieldsUpdated(true);
        // Tracking the selected participant from the list
        STAppControl
          .getInstance()
          .getSTCLTracker()
          .trackSelectedControl(CLConstants.CLView.STMAddColleaguesToConversationView,
            CLConstants.CLControl.ParticipantButton, String.valueOf(collId), "Id");
      }
    }
  }

  /**
   * Logs the supplied event to Amplitude.
   * 
   * @param eventId
   *          the event id that should be sent up to Amplitude.
   */
  private void logEvent(final String eventId) {
    // Screen name and colleague filter are fixed values sent with every event from this screen.
    HashMap<String, Object> eventParams = new HashMap<String, Object>();
    eventParams.put("ScreenName", "NewChat");
    eventParams.put("ColleagueFilter", "AllColleagues");
    STMUtil.trackAmplitudeEvent(eventId, eventParams);
  }

  /**
   * Broadcast receiver that opens the invite screen when in-app verification
   * completes while a verification is pending and the user is now allowed to
   * invite.
   */
  private void registerVerificationReceiver() {
    IntentFilter intentFilter = new IntentFilter(
      "STInitManager.InAppVerificationComplete");
    // Drops any earlier receiver so repeated calls do not leave two registrations.
    checkAndUnregisterLocalReceiver(mVerifReceiver);
    mVerifReceiver = new BroadcastReceiver() {
      public void onReceive(Context context, final Intent intent) {
        // Reacts only when this fragment started verification; the flag is cleared first, so one
        // broadcast opens the invite screen at most once.
        if (isPendingVerification) {
          isPendingVerification = false;
          if (STUser
            .getCurrentUser()
            .getPermissions()
            .isPermissionGranted(
              "initiateConnection")) {
            showInviteColleagueDialog();
          } else {
            EPOCLogger
              .e("In app verification failed, still cannot invite");
          }
        }
      }
    };

    LocalBroadcastManager.getInstance(STAppControl.getInstance().getContext())
      .registerReceiver(mVerifReceiver, intentFilter);
  }

  // Unregisters the receiver, ignoring one that is not registered
  private void checkAndUnregisterLocalReceiver(BroadcastReceiver receiver) {
    // Null receivers are skipped, and unregistering one that is not registered is logged instead
    // of thrown.
    if (receiver != null) {
      try {
        LocalBroadcastManager.getInstance(
          STAppControl.getInstance().getContext()).unregisterReceiver(receiver);
      } catch (IllegalArgumentException e) {
        EPOCLogger.e("NewConversationFragment",
          "Error while Unregistering receiver", e);
      }
    }
  }

  /**
   * A denial is ignored, so location stays off and searches go out without coordinates.
   */
  @Override
  public void onPermissionDenied(int requestCode) {
  }
}
