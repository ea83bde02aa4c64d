/*
 * Shows a filterable list of suggestions in one of two modes chosen by the fragment arguments.
 * Tapping a row sends the chosen item on the fragment bus. In replies mode it also adds a header
 * row that opens a dialog for adding a quick text, and swipe-to-delete that flags replies as
 * deleted and sends a delete request. New filter text arrives through the STBusShowSuggestions bus
 * event. A "quickTextDataRefresh" broadcast re-applies the last filter held in mContstraintText.
 * Both paths call updatePanel, which relies on mView and mCAdap, and those exist only after
 * onCreateView.
 */
package com.melsanex.stm.ui.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.FragmentManager;

import com.melsanex.cl.CLConstants;
import com.melsanex.directory.util.Strings;
import com.melsanex.epocexception.EPOCDBException;
import com.melsanex.epocexception.EPOCException;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.R;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.bus.STBusCommitDeletedQTs;
import com.melsanex.stm.bus.STBusOnImeUpdate;
import com.melsanex.stm.bus.STBusReceiver;
import com.melsanex.stm.bus.STBusShowSuggestions;
import com.melsanex.stm.bus.STBusSuggestionSelected;
import com.melsanex.stm.data.model.STReply;
import com.melsanex.stm.data.model.STSuggestion;
import com.melsanex.stm.data.sqllite.STReplyDbManager;
import com.melsanex.stm.io.net.NetworkRequest;
import com.melsanex.stm.io.net.STError;
import com.melsanex.stm.io.net.messages.NetReqAddQuickText;
import com.melsanex.stm.io.net.messages.NetReqDeleteQuickText;
import com.melsanex.stm.ui.STBaseFragmentActivity;
import com.melsanex.stm.ui.adapter.SuggestionsAdapter;
import com.melsanex.stm.ui.custom.STAlertDialog;
import com.melsanex.stm.ui.custom.SwipeToDeleteTouchListener;

public class SuggestionsFragment extends STBaseFragment {
    /**
     * Tag passed to the fragment manager each time the add-quick-text dialog is shown.
     */
    private static final String ADD_NEW_QT_ALERT_TAG = "addNewQuickTextAlert";
    /**
     * Number of header rows placed before the adapter's items in replies mode. Item clicks
     * subtract it to turn a list position into an adapter position.
     */
    private static final int FIXED_BUTTONS_COUNT = 1;
    /**
     * Compared with the mode in onCreate: only mode 1 hides the list until a non-empty filter
     * arrives.
     */
    private static final int ENOUGH_TO_FILTER = 1;

    private RefreshBroadcastReceiver mRefreshReceiver;
    private static final String ARG_MODE = "suggestionMode";
    /**
     * Read back from the arguments in onCreate, defaulting to 0 when the argument is absent.
     */
    private int mMode = 0;

    private View mView;
    private SuggestionsAdapter mCAdap;
    private STBaseFragmentActivity mActivity;

    private SwipeToDeleteTouchListener mSwipeListener;
    /**
     * When true, a null or empty constraint shows the prompt instead of the list.
     */
    private boolean mIsEmptyWhenUnfiltered = true;

    /**
     * Both fields are replaced each time the add header is tapped. mNewQtText is cleared once the
     * positive button is handled, so the refresh receiver only looks up a match while a dialog
     * entry is pending.
     */
    private STAlertDialog mAlertDialog = null;
    private EditText mNewQtText = null;

    /**
     * The last filter applied. It is reset to empty on each view creation and re-applied by the
     * refresh receiver.
     */
    private String mContstraintText = "";

    /**
     * The mode goes into the arguments Bundle so it survives re-creation of the fragment; onCreate
     * reads it back.
     */
    public static SuggestionsFragment newInstance(int mode) {
        SuggestionsFragment fragment = new SuggestionsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_MODE, mode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be an STBaseFragmentActivity; it supplies the fragment bus and is used
        // later to unregister the receiver.
        mActivity = (STBaseFragmentActivity) activity;
        mRefreshReceiver = new RefreshBroadcastReceiver();
        IntentFilter refreshFilter = new IntentFilter("quickTextDataRefresh");
        // Registered on attach and unregistered in onDestroy, so the receiver outlives the view
        // between onDestroyView and onDestroy.
        mActivity.registerReceiver(mRefreshReceiver, refreshFilter);
        setupBus();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mRefreshReceiver != null) {
            mActivity.unregisterReceiver(mRefreshReceiver);
        }

        mRefreshReceiver = null;

        // After teardown, any replies still flagged as deleted in the local database trigger
        // syncQuickText. A failure to read them is only logged.
        try {
            STReply[] replyList = STAppControl.getInstance().getReplyDatabase().getDeletedReplies();

            if (replyList != null && replyList.length != 0) {
                STAppControl.getInstance().getReplyDatabase().syncQuickText();
            }
        } catch (EPOCException e) {
            EPOCLogger.e("Error getting deleted replies for sync");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMode = getArguments().getInt(ARG_MODE, 0);
        // For example, mode 1 gives true, and mode 0 gives false so the list shows even with an
        // empty filter.
        mIsEmptyWhenUnfiltered = mMode == ENOUGH_TO_FILTER;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        mView = inflater.inflate(R.layout.frag_drugs, container, false);
        // Make sure the clicks aren't passed to other views.
        mView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                return true;
            }
        });
        ListView listView = (ListView) mView.findViewById(R.id.drugs_drugs);

        // A new adapter is built for each view, using the current mode.
        mCAdap = SuggestionsAdapter.newInstance(mActivity, mMode);

        if (mMode == MsgBodySuggestionWatcher.SUGGESTION_MODE_REPLIES) {
            View addQTButton = View.inflate(getActivity(),
                    R.layout.add_qt_item, null);
            // The header is added before setAdapter, which older ListView versions require.
            listView.addHeaderView(addQTButton);

            listView.setAdapter(mCAdap);

            addQTButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    View view = View.inflate(getActivity(),
                            R.layout.dlg_add_qt_editor, null);

                    // Opening the dialog first asks, over the bus, for any pending swipe deletions
                    // to be committed.
                    mActivity.getFragmentBus().send(new STBusCommitDeletedQTs());

                    mNewQtText = (EditText) view.findViewById(R.id.add_qt_text);
                    // The watcher enables the positive button only for non-blank text; the dialog
                    // is built with that button disabled.
                    mNewQtText.addTextChangedListener(new QTTextTextWatcher());

                    mAlertDialog = new STAlertDialog.Builder(
                            getActivity())
                            .addPositiveButton(R.string.add_qt_positive)
                            .addNegativeButton(R.string.cancel)
                            .addTitle(R.string.add_qt_title)
                            .enablePositiveButton(false).create();

                    mAlertDialog
                            .setPositiveButtonListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View arg0) {
                                    // The text is trimmed, and a request is sent only if something
                                    // remains. Success is ignored and errors go to handleError.
                                    // Tracking and clearing still run when the trimmed text is
                                    // empty.
                                    if (mNewQtText != null) {
                                        String text = mNewQtText.getText()
                                                .toString().trim();

                                        if (text.length() > 0) {
                                            final NetReqAddQuickText addQT = new NetReqAddQuickText(
                                                    text);
                                            addQT.setOnResponseListener(new NetworkRequest.NetworkResponseListener() {
                                                @Override
                                                public void onSuccess(
                                                        NetworkRequest req,
                                                        Object data) {

                                                    return;
                                                }

                                                @Override
                                                public boolean onError(
                                                        NetworkRequest req,
                                                        STError error) {
                                                    return handleError(error,
                                                            req);
                                                }
                                            }).send(SuggestionsFragment.this);
                                        }
                                        // Tracks the add using the EditText's view id rather than
                                        // its text, then drops the reference so the refresh
                                        // receiver stops matching.
                                        STAppControl.getInstance().getSTCLTracker().trackSelectedControl(CLConstants.CLView.STMQuickTextToolView, CLConstants.CLControl.AddButton, String.valueOf(mNewQtText.getId()), "Id");
                                        mNewQtText = null;
                                    }
                                }
                            });
                    mAlertDialog.setCustomView(view);
                    FragmentManager fm = getActivity()
                            .getSupportFragmentManager();
                    mAlertDialog.show(fm, ADD_NEW_QT_ALERT_TAG);
                }
            });

            // Swipe-to-delete exists only in replies mode. Each delete flags the reply in the
            // local database, sends the delete request, refreshes the adapter and returns null.
            mSwipeListener = new SwipeToDeleteTouchListener(
                    mActivity.getFragmentBus(), listView,
                    new SwipeToDeleteTouchListener.OnDeleteListener() {
                        @Override
                        public View onDelete(int position) {
                            // The cast assumes that in replies mode the adapter's items are
                            // STReply objects.
                            STReply suggestionItem = (STReply) mCAdap
                                    .getSuggestionItem(position);

                            if (suggestionItem != null) {
                                EPOCLogger.e(
                                        suggestionItem.getDisplayText()
                                                + ", reply id "
                                                + suggestionItem.getId());

                                // The local flag is set before the network request; onDestroy
                                // later syncs any replies still flagged.
                                STAppControl
                                        .getInstance()
                                        .getReplyDatabase()
                                        .setDeleted(suggestionItem.getId(),
                                                true);
                                new NetReqDeleteQuickText(suggestionItem
                                        .getId()).send(SuggestionsFragment.this);

                                mCAdap.notifyDataSetChanged();

                                STAppControl.getInstance().getSTCLTracker().trackViewAppeared(CLConstants.CLView.STMQuickTextToolView, suggestionItem.getDisplayText(), "value");

                                STAppControl.getInstance().getSTCLTracker().trackSelectedControl(CLConstants.CLView.STMQuickTextToolView, CLConstants.CLControl.DeleteButton, String.valueOf(suggestionItem.getId()), "Id");
                            }

                            return null;
                        }
                    });

            listView.setOnTouchListener(mSwipeListener);
        } else {
            listView.setAdapter(mCAdap);
        }

        // In replies mode the header count is subtracted, so a tap at list position 3 reads
        // adapter item 2. In other modes the position is used as is.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                    long arg3) {
                STSuggestion suggestionItem = null;

                if (mMode == MsgBodySuggestionWatcher.SUGGESTION_MODE_REPLIES) {
                    suggestionItem = mCAdap
                            .getSuggestionItem(arg2 - FIXED_BUTTONS_COUNT);
                } else {
                    suggestionItem = mCAdap
                            .getSuggestionItem(arg2);
                }

                // If no item is found at that position, the failure is logged and nothing is sent.
                if (suggestionItem != null) {
                    mActivity
                            .getFragmentBus()
                            .send(new STBusSuggestionSelected(suggestionItem));
                } else {
                    EPOCLogger
                            .e("Couldn't retrieve the selected suggestion.");
                }
            }
        });

        // Each newly created view starts from an empty constraint, which in mode 1 means the
        // prompt is shown.
        mContstraintText = "";
        updatePanel(mContstraintText);
        if (mMode == MsgBodySuggestionWatcher.SUGGESTION_MODE_REPLIES) {
            STAppControl.getInstance().getSTCLTracker().trackViewAppeared(CLConstants.CLView.STMQuickTextToolView, "quicktext", "value");
        } else {
            STAppControl.getInstance().getSTCLTracker().trackViewAppeared(CLConstants.CLView.STMQuickTextToolView, "Rx", "value");
        }
        return mView;
    }

    @Override
    public void onStop() {
        if (mSwipeListener != null) {
            // Commits pending swipe deletions before the fragment stops.
            mSwipeListener.commit();
        }

        super.onStop();
    }

    // STBaseFragment method overrides

    @Override
    public void onDetach() {
        super.onDetach();
        // Removes the bus receivers tagged with the swipe listener.
        getFragmentBus().cleanupByTag(mSwipeListener);
    }

    // End of override methods

    private void updatePanel(String constraint) {
        // For example, in mode 1 with "" the prompt shows and the list is hidden, yet the filter
        // still runs with "" to reset the adapter. Any other case shows the list and filters by
        // the constraint.
        if (mIsEmptyWhenUnfiltered && (constraint == null || constraint.length() < 1)) {
            mView.findViewById(R.id.drugs_prompt).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.drugs_drugs).setVisibility(View.GONE);
            mView.findViewById(R.id.no_result).setVisibility(View.GONE);
            mCAdap.getFilter().filter("");
        } else {
            mView.findViewById(R.id.drugs_prompt).setVisibility(View.GONE);
            mView.findViewById(R.id.no_result).setVisibility(View.VISIBLE);
            ListView listView = (ListView) mView.findViewById(R.id.drugs_drugs);
            listView.setVisibility(View.VISIBLE);
            mCAdap.getFilter().filter(constraint);
        }
    }

    /**
     * Only onTextChanged acts: it enables the dialog's positive button while the text is valid. A
     * null button is skipped.
     */
    class QTTextTextWatcher implements TextWatcher {
        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            Button button = mAlertDialog.getPositiveButton();

            if (button != null) {
                button.setEnabled(SuggestionsFragment.this.validate(s
                        .toString()));
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int before,
                                      int count) {
        }
    }

    /**
     * Returns true only for text that is neither null nor blank.
     */
    private boolean validate(String enteredText) {
        return !Strings.isNullOrBlank(enteredText);
    }

    private void setupBus() {
        // On an input-method update, restores any row view the swipe listener has marked.
        registerBusReceiver(new STBusOnImeUpdate(), new STBusReceiver() {
            @Override
            public Object onReceive(Object data) {
                if (mSwipeListener != null)
                    mSwipeListener.restoreMarkedItemView();
                return null;
            }
        });

        registerBusReceiver(new STBusShowSuggestions(), new STBusReceiver() {
            @Override
            public Object onReceive(Object data) {
                STBusShowSuggestions showSuggestions = (STBusShowSuggestions) data;

                // Pending deletions are committed on every show-suggestions event, even one that
                // is not shown.
                mActivity.getFragmentBus().send(new STBusCommitDeletedQTs());

                // The filter text may be missing; only refresh the panel when it is set.
                if (showSuggestions.getFilterText() != null && showSuggestions.shouldShow()) {
                    mContstraintText = showSuggestions.getFilterText();
                    updatePanel(mContstraintText);
                    ListView listView = (ListView) mView.findViewById(R.id.drugs_drugs);
                    // After a new filter, scrolls back to the first row.
                    listView.setSelectionFromTop(0, 0);
                }

                return null;
            }
        });
    }

    /**
     * Re-applies the last constraint. If an add-dialog entry is pending, it looks up the reply
     * matching that text and tracks its content id; database errors are only logged.
     */
    public class RefreshBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            updatePanel(mContstraintText);
            if (mNewQtText != null) {
                STReplyDbManager rDbMan = STAppControl.getInstance().getReplyDatabase();
                try {
                    STReply reply = rDbMan.getMatchingReply(mNewQtText.getText().toString());
                    if (reply != null)
                        STAppControl.getInstance().getSTCLTracker().trackSelectedControl(CLConstants.CLView.STMQuickTextToolView, CLConstants.CLControl.AddButton, reply.getContentIdText(), "Id");
                } catch (final EPOCDBException e) {
                    EPOCLogger.e("Failed to get reply data for common logging.");
                }
            }
        }
    }
}
