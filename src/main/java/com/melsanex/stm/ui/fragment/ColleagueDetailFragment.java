/*
 * Shows one colleague's detail screen: name, specialty, location and avatar, a list of chat
 * threads with that colleague, a start-conversation button, and a status line refreshed every
 * minute. The colleague arrives serialized in the arguments bundle under "COLLEAGUES".
 * setLocalVars copies it into mColleague, and the block/unblock receiver writes updated copies
 * back into that bundle so later re-reads see them. Thread data lives in a shared
 * STChatThreadListManager that the fragment observes: it requests a fetch when the sorted list is
 * empty, shows a loader until update() hears UPDATE_CHAT_THREAD_LIST_FOR_USER, and clears the list
 * on detach. Three local broadcast receivers, alive from onCreate to onDestroy, refresh the
 * header, the thread views or the message button.
 */
package com.melsanex.stm.ui.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melsanex.cl.CLConstants;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.R;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.bus.STBusNotify;
import com.melsanex.stm.data.model.STColleague;
import com.melsanex.stm.data.model.STDataConstants;
import com.melsanex.stm.io.net.colleagues.ProfilePicLoader;
import com.melsanex.stm.ui.ConversationActivity;
import com.melsanex.stm.ui.STBaseFragmentActivity;
import com.melsanex.stm.ui.adapter.ChatThreadListAdapter;
import com.melsanex.stm.ui.custom.STAvatarIcon;
import com.melsanex.stm.ui.custom.STColleagueListEntry;
import com.melsanex.stm.user.STUser;
import com.melsanex.stm.util.STChatThreadListManager;
import com.melsanex.stm.util.STMUtil;

import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

public class ColleagueDetailFragment extends STBaseFragment implements Observer {

	/**
	 * Set in onAPI onAttach by casting the host activity, so hosting this fragment in any activity
	 * that is not an STBaseFragmentActivity throws ClassCastException there.
	 */
	private STBaseFragmentActivity mActivity;
	private STColleague mColleague;
	
	private View viewMain = null;
	/**
	 * Raised by a "retry" alert button and consumed, then cleared, by the next onResume.
	 */
	private boolean updateView = false;
	private ColleaguesUpdateReceiver mColleaguesReceiver;
	private ThreadsUpdateReceiver mThreadsReceiver;
	private ColleagueBlockUnBlockUpdater mBlockUnBlockUpdater;
    private boolean	mCreatingNewMessage;
    private int mColleagueId;
    /**
     * Replaced on every onResume and cancelled in onPause, so status polling runs only while the
     * fragment is resumed.
     */
    private Timer mStatusCheckTimer;

    private ListView threadList = null;
    private TextView noMsgsView;
    private ChatThreadListAdapter adapter;
    private ImageView start_conv;
    private RelativeLayout loader;
    /**
     * The same manager instance that onCreate registers this fragment as an observer of, so
     * update() callbacks and the list read here refer to one shared sorted list.
     */
    private STChatThreadListManager chatThreadListManager = STAppControl.getChatThreadListManagerInstance();

    private ProfilePicLoader profilePicLoader;

	/**
	 * The key "COLLEAGUES" must match setLocalVars and the block/unblock receiver, which read and
	 * rewrite the same bundle entry.
	 */
	public static ColleagueDetailFragment newInstance(final STColleague colleague) {
		final ColleagueDetailFragment fragment = new ColleagueDetailFragment();
		final Bundle args = new Bundle();
        args.putSerializable("COLLEAGUES", colleague);
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
    public View onCreateView(final LayoutInflater inflater,
            final ViewGroup container, final Bundle savedInstanceState) {
           // Order matters below: mColleague must be read before the views are filled, and
           // setupConversationList must run before setAdapter, because setAdapter attaches only
           // when threadList is non-null. With a null colleague threadList stays null and no
           // adapter is attached.
           super.onCreateView(inflater, container, savedInstanceState);
        
        profilePicLoader = ProfilePicLoader.getInstance(getActivity().getApplicationContext());

        mCreatingNewMessage = false;
        setLocalVars();
    	viewMain = inflater.inflate(R.layout.frag_coll_details, container,
                false);
		if(mColleague!=null){
            setupConversationList();
            updateInfo();
        } else {
            EPOCLogger.e("ColleagueInfo: Colleague data is null.");
        }

        // setupFields finds the loader view, so it has to run before showLoader at the end of this
        // method.
        setupFields();
        setAdapter();
            // A fetch is requested only when the shared list is empty; a non-empty list is shown
            // directly. The loader then hides the list until update() reports the new data.
            if (mColleague != null && chatThreadListManager.getSortedChatThreadListForUser().size() == 0) {
                chatThreadListManager.getThreadListForUser(mColleague.getUserId());
                     showLoader(true);

            }
        return viewMain;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Empties the shared per-user list, so the next detail screen starts at size zero and
        // triggers its own fetch in onCreateView.
        chatThreadListManager.clearSortedChatThreadListForUser();
    }

    /**
     * The adapter wraps the list the manager holds right now; later data reaches it through
     * updateDataList in update(). If activity() is null, adapter stays null.
     */
    private void setAdapter() {
        if (activity() != null) {

            adapter = new ChatThreadListAdapter(activity(), chatThreadListManager.getSortedChatThreadListForUser());
            if (adapter!=null && threadList != null) {
                Log.e("COLLEAGUE DETAIL>>>", "Thread list: " + chatThreadListManager.getSortedChatThreadListForUser());
                threadList.setAdapter(adapter);
 			}
        }
    }
    
    /**
     * Relies on arguments set by newInstance or rewritten by the block/unblock receiver.
     */
    public void setLocalVars() {
        mColleague = (STColleague) getArguments().getSerializable("COLLEAGUES");
    }

    public void setupFields() { 

        // viewMain must already be inflated, since both views are looked up inside it.
        start_conv = (ImageView) viewMain.findViewById(R.id.new_chat);
        loader = (RelativeLayout)viewMain.findViewById(R.id.progress_bar_wrapper);

		checkmMssageableColleague();
		
        // Start new conversation button
        start_conv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Send conversation creation to Amplitude
                logChatInitiateEvent("ChatInitiate:Tap", "ColleagueInfo");

                startNewMessage();
            }
        });

    }
    
    /**
     * Mode is added to the event properties only when the current user has a non-null login mode;
     * ScreenName is always present.
     */
    private void logChatInitiateEvent(String eventType, String screenName) {
		HashMap<String, Object> eventProperties = new HashMap<String, Object>();
		eventProperties.put("ScreenName", screenName);

		if(STUser.getCurrentUser().getLoginMode()!=null) {
			eventProperties.put("Mode", STUser.getCurrentUser().getLoginMode());
		}
		
		STMUtil.trackAmplitudeEvent(eventType, eventProperties);
	}
    
	/**
	 * The button is shown only when the colleague is not blocked, has not blocked the user, and
	 * has a non-zero isColleague flag. It is enabled only when available. For example, blocked 0,
	 * blockedByColleague 0, isColleague 1 and a busy state give a visible but disabled button. A
	 * null colleague hides it.
	 */
	private void checkmMssageableColleague() {
		boolean isMessageableColleague = false;
		
		if(mColleague!=null
				&& mColleague.getBlocked()==0
				&& mColleague.getBlockedByColleague()== 0
				&& mColleague.getIsColleague()!= 0 ) {
			isMessageableColleague = true;
			
		}
		if(isMessageableColleague) {
			start_conv.setVisibility(View.VISIBLE);
            start_conv.setEnabled(mColleague.getAvailableState() == STDataConstants.AVAILABILITY_STATE_AVAILABLE);
		} else {
			start_conv.setVisibility(View.GONE);
		}
	}
    /**
     * Safe to call repeatedly from onResume and the threads receiver: views are re-found each
     * time, and the item click listener is set only while no adapter is attached.
     */
    private void setupConversationList() {
    	threadList = (ListView) viewMain.findViewById(R.id.coll_info_threads);
        noMsgsView = (TextView) viewMain.findViewById(R.id.coll_info_empty);
        
    	if (threadList.getAdapter() == null) {
            LayoutInflater inflator = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            threadList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                }
            });
    	}
    }
    
    
    private void updateInfo() {
    	
    	// Skipped for a missing or finishing activity, so nothing is written to views whose host
    	// is going away.
    	if(mActivity!=null && !mActivity.isFinishing()) {
            if (mColleague!=null) {
				mActivity.setTitle(mColleague.getFullName());

                TextView name = (TextView)viewMain.findViewById(R.id.card_name);
				name.setText(mColleague.getFullName());
                
                TextView specialty = (TextView)viewMain.findViewById(R.id.card_specialty);
                specialty.setText(mColleague.getPrimarySpecialty() != null ?
                        mColleague.getPrimarySpecialty() : "");
                
                String location="";

                // For non-clinical staff the location is "City, State" when both are present (city
                // "Austin", state "TX" gives "Austin, TX"), else city alone, else state. Clinical
                // staff get an empty string, which also clears earlier text.
                if (!mColleague.isClinicalStaff()) {
                    //Location is shown only for colleagues who are not clinical staff

                    if(mColleague.getCity()!= null && mColleague.getState() != null) {
                        location = mColleague.getCity() + ", " + mColleague.getState();
                    } else if(mColleague.getCity()!= null) {
                        location = mColleague.getCity();
                    } else if((location+mColleague.getState()) != null) {
                        location = mColleague.getState();
                    }
                }
                ((TextView)viewMain.findViewById(R.id.card_location)).setText(location);

                STAvatarIcon icon = (STAvatarIcon)viewMain.findViewById(R.id.coll_avatar);
                icon.setText(mColleague.getInitials());

                // The initials set just above are shown until, or unless, the picture loader fills
                // the avatar from the profile URL.
                profilePicLoader.loadProfilePic(icon, mColleague.getProfilePicUrl());
	    	}
	    }
    }

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	// Observer and receivers are registered here rather than in onCreateView, so they outlive
    	// view recreation and stay until onDestroy. The action strings must match what the senders
    	// broadcast.
    	STAppControl.getChatThreadListManagerInstance().addObserver(this);

        mColleaguesReceiver = new ColleaguesUpdateReceiver();
        IntentFilter filter = new IntentFilter(
                "colleagueDataRefresh");

        LocalBroadcastManager.getInstance(
                STAppControl.getInstance().getContext())
                .registerReceiver(mColleaguesReceiver, filter);
        
        mThreadsReceiver = new ThreadsUpdateReceiver();
        IntentFilter threadFilter = new IntentFilter(
                "messageThreadDataRefresh");

        LocalBroadcastManager.getInstance(
                STAppControl.getInstance().getContext())
                .registerReceiver(mThreadsReceiver, threadFilter);

        mBlockUnBlockUpdater = new ColleagueBlockUnBlockUpdater();
        IntentFilter blockUnblockFilter = new IntentFilter(
                "colleagueBlockUnblockUpdater");

        LocalBroadcastManager.getInstance(
                STAppControl.getInstance().getContext())
                .registerReceiver(mBlockUnBlockUpdater, blockUnblockFilter);

    }
	
	@Override
    public void onDestroy() {
        super.onDestroy();
    	// Each unregister mirrors a registration in onCreate. Nulling the fields afterwards keeps
    	// a repeated onDestroy from unregistering twice.
    	STAppControl.getChatThreadListManagerInstance().deleteObserver(this);

        if(mColleaguesReceiver != null) {
            LocalBroadcastManager.getInstance(
                    STAppControl.getInstance().getContext()).unregisterReceiver(
                    mColleaguesReceiver);
        }
        if (mThreadsReceiver != null) {
            LocalBroadcastManager.getInstance(
                    STAppControl.getInstance().getContext()).unregisterReceiver(
                    mThreadsReceiver);
        }
        if (mBlockUnBlockUpdater != null) {
            LocalBroadcastManager.getInstance(
                    STAppControl.getInstance().getContext()).unregisterReceiver(
                    mBlockUnBlockUpdater);
        }
        mColleaguesReceiver = null;
        mThreadsReceiver = null;
        mBlockUnBlockUpdater = null;
    }

    @Override
    public void onPause(){
    	super.onPause();
        // Stops the minute ticks while paused; onResume creates a fresh timer.
        mStatusCheckTimer.cancel();
    }
    
    @Override
    public void onResume() {
    	super.onResume();
        
        startStatusCheckTimer();
        
        // The flag is cleared before refreshing, so one retry causes exactly one reload of the
        // thread views and header.
        if (mColleague!=null && updateView) {
        	this.updateView = false;
	    	setupConversationList();
	    	updateInfo();        
        }
    }
    
    @Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
        mActivity=(STBaseFragmentActivity) activity;
	}

	@Override
	public void update(Observable observable, Object data) {
		// data is cast to Integer, so notifications from this manager must carry an Integer. Codes
		// other than UPDATE_CHAT_THREAD_LIST_FOR_USER are ignored.
		if(((Integer)data).intValue() == STChatThreadListManager.UPDATE_CHAT_THREAD_LIST_FOR_USER){
            Log.e("COLLEAGUE DETAIL>>>", "Thread list: " + chatThreadListManager.getSortedChatThreadListForUser());
            showLoader(false);
                adapter.updateDataList(chatThreadListManager.getSortedChatThreadListForUser());
		}
	}

	/**
	 * true shows only the loader. false hides it and shows the list when the shared list has
	 * entries, or the empty-state text when it has none. It needs loader, noMsgsView and
	 * threadList already found.
	 */
	private void showLoader(boolean val) {
		if(val) {
			loader.setVisibility(View.VISIBLE);
			noMsgsView.setVisibility(View.GONE);
            threadList.setVisibility(View.GONE);
		} else {
			loader.setVisibility(View.GONE);
            if(chatThreadListManager.getSortedChatThreadListForUser().size()==0) {
            	threadList.setVisibility(View.GONE);
                noMsgsView.setVisibility(View.VISIBLE);
                updateNoChatsText();
			} else {
				threadList.setVisibility(View.VISIBLE);
                noMsgsView.setVisibility(View.GONE);
			}
		}
		
		if(val) {
            int count = chatThreadListManager.getSortedChatThreadListForUser().size() ;

		}
	}

    private void updateNoChatsText() {
        TextView noChatsText = (TextView)viewMain.findViewById(R.id.coll_info_empty);

        // A blocked value of 1 replaces the generic "no chats yet" text with a prompt to unblock.
        if(mColleague!=null && mColleague.getBlocked()==1) {
            noChatsText.setText(R.string.unblock_to_message);
        } else {
            noChatsText.setText(R.string.no_chats_with_this_colleague_yet);
        }
    }

    private void startNewMessage() {
        Intent intent = new Intent(mActivity, ConversationActivity.class);
        if(mColleague != null) {
            // A thread id of -1 is passed together with the colleague id. The tracking call below
            // runs only after the activity has been launched.
            intent.putExtra("xtraMmsgThreadId", -1);
            intent.putExtra("xtraColleagueId", mColleague.getUserId());
            startActivity(intent);

            STAppControl.getInstance()
                    .getSTCLTracker()
                            .trackSelectedControl(CLConstants.CLView.STMColleagueInfoView,
                                    CLConstants.CLControl.MessageButton,
                                    String.valueOf(mColleague.getUserId()),
                                    "Id");

        }
    }

    public class ColleaguesUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // This re-reads the colleague stored in the arguments bundle, which the block receiver
            // keeps up to date.
            setLocalVars();//update mColleague
            // Refreshes the header from the re-read colleague, then the empty-state text, which
            // depends on the blocked flag, and finally posts an STBusNotify on the host activity's
            // fragment bus.
            updateInfo();
            updateNoChatsText();
            mActivity.getFragmentBus().send(new STBusNotify());
        }
    }

    public class ThreadsUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only re-finds the thread views; the list data itself arrives through update().
            setupConversationList();
        }
    }

    public class ColleagueBlockUnBlockUpdater extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The colleague carried in the broadcast becomes current, and it is stored back into
            // the arguments so a later setLocalVars reads it. Only the message button is
            // re-evaluated here; header text waits for the colleague refresh receiver.
            mColleague = (STColleague) intent.getExtras().getSerializable(
                    "COLLEAGUES");
            getArguments().putSerializable("COLLEAGUES", mColleague);
            checkmMssageableColleague();
        }
    }

    protected void startStatusCheckTimer() {
        // Cancelling the previous timer first keeps repeated onResume calls from stacking several
        // polling threads.
        if(mStatusCheckTimer != null) {
            mStatusCheckTimer.cancel();
        }
        mStatusCheckTimer = new Timer();
        TimerTask repeatedTaskToCheckColleagueStatus = new TimerTask() {
            public void run() {
                // TimerTask runs on the Timer's background thread, so the view updates are posted
                // to the main looper, where Android requires view changes.
                Handler threadHandler = new Handler(getActivity().getMainLooper());
                threadHandler.post(new Runnable() {
                    public void run() {

                        if(mColleague != null && activity()!=null){
                            STColleagueListEntry colleagueStatusObject = new STColleagueListEntry(mColleague, getActivity());
                                TextView status_text = (TextView) viewMain.findViewById(R.id.coll_status);
                                TextView busy_lavel = (TextView) viewMain.findViewById(R.id.coll_busy_label);
                                // Busy shows the entry's status text and the busy label. Pending
                                // leaves the existing text untouched, and any other state shows
                                // the "available" string. Both non-busy paths hide the label.
                                if (colleagueStatusObject.getStatus() == STDataConstants.AVAILABILITY_STATE_BUSY) {
                                    status_text.setText(colleagueStatusObject.getStatusText(false));
                                    busy_lavel.setVisibility(View.VISIBLE);

                                } else {
                                    if (colleagueStatusObject.getStatus() != STDataConstants.AVAILABILITY_STATE_PENDING) {
                                        status_text.setText(getActivity().getResources().getString(R.string.status_available));
                                    }

                                    busy_lavel.setVisibility(View.GONE);
                                    busy_lavel.setVisibility(View.GONE);
                                }
                        }
                    }
                });
            }
        };
        // The first check runs immediately (delay 0), then every 1000 × 60 = 60000 ms, which is
        // one minute.
        mStatusCheckTimer.scheduleAtFixedRate(repeatedTaskToCheckColleagueStatus, 0, 1000 * 60);

    }

	@Override
    public void onAlertButton(String tag, int btnTag, Object extra) {
        // The tag is compared case-insensitively. The reload itself is deferred to onResume
        // through updateView.
        if (tag.equalsIgnoreCase("retry")) {
            updateView = true;
        }
    }
}
