/*
 * Shows one suggested colleague at a time from a cursor of suggestions, with a count of the others
 * and buttons to connect, dismiss, open the profile or ask for more. Rows that were dismissed or
 * accepted are kept as hidden cursor positions, and bindView steps forward past them. When a row's
 * expire animation ends, its position is hidden and the list refreshes, so the next unhidden row
 * takes its place. Connect and dismiss outcomes go out through SuggestionCallbacks or an
 * invitation dialog. Swapping in a new cursor forgets every hidden position.
 */
package com.melsanex.stm.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melsanex.cl.CLConstants;
import com.melsanex.directory.activities.ProfileViewActivity;
import com.melsanex.epocexception.EPOCDBException;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.R;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.data.model.STSuggestedColleague;
import com.melsanex.stm.data.securedb.SecureCursorAdapter;
import com.melsanex.stm.io.net.colleagues.ProfilePicLoader;
import com.melsanex.stm.ui.STBaseFragmentActivity;
import com.melsanex.stm.ui.custom.DismissableListItem;
import com.melsanex.stm.ui.custom.STAvatarIcon;
import com.melsanex.stm.ui.fragment.InvitationDialogControl;
import com.melsanex.stm.user.STUser;

import java.util.ArrayList;

import net.sqlcipher.Cursor;

public class SingleSuggestionAdapter extends SecureCursorAdapter {

    private ProfilePicLoader profilePicLoader;
    private STBaseFragmentActivity context;
    private SuggestionCallbacks callbacks;
    /**
     * Analytics view reported with every dismiss and connect tap on this adapter.
     */
    private final CLConstants.CLView currentView = CLConstants.CLView.STMSuggestedColleaguesManualAddView;

    /**
     * Cursor positions hidden after their expire animation. They index rows of the current cursor
     * only, which is why swapCursor clears them.
     */
    private ArrayList<Integer> mFilteredPositions = new ArrayList<Integer>();


    public SingleSuggestionAdapter(STBaseFragmentActivity context, Cursor c, SuggestionCallbacks callbacks) {
        super(context, c, true);
        this.profilePicLoader = ProfilePicLoader.getInstance(context);
        this.context = context;
        this.callbacks = callbacks;
    }

    @Override
    public int getCount() {
        // Only one row is ever shown: 1 while at least one cursor row is not hidden, else 0. For
        // example, 4 rows with 3 hidden positions gives 1, and with 4 hidden gives 0, which
        // empties the list.
        int count = super.getCount();
        if (count - mFilteredPositions.size() > 0)
            return 1;
        else
            return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Passes null instead of convertView, so a recycled row is never handed back to the
        // superclass, including one whose tag was cleared on expiry.
        return super.getView(position, null, parent);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Wraps the suggestion layout in a DismissableListItem, whose dismiss, accept and expire
        // animations bindView drives. The holder caches the child views that bindView fills.
        DismissableListItem item = new DismissableListItem(context, R.layout.adap_single_suggestion);
        ViewHolder holder = new ViewHolder();
        holder.name = (TextView) item.findViewById(R.id.coll_name);
        holder.accept = (ImageView) item.findViewById(R.id.accept);
        holder.dismiss = (ImageView) item.findViewById(R.id.dismiss);
        holder.item = item;
        holder.invite = item.findViewById(R.id.main);
        holder.avatar = (STAvatarIcon) item.findViewById(R.id.coll_avatar);
        holder.accepted_avatar = (STAvatarIcon) item.findViewById(R.id.accepted_avatar);
        holder.specialty = (TextView) item.findViewById(R.id.coll_specialty);
        holder.atUser = (ImageView) item.findViewById(R.id.at_user);
        holder.more = item.findViewById(R.id.more_cell);
        holder.getMore = item.findViewById(R.id.get_more_cell);
        holder.moreBtn = (TextView) item.findViewById(R.id.more_btn);
        holder.singleSuggestion = item.findViewById(R.id.single_suggestion);

        item.setTag(holder);
        return item;

    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        try {
            // Starts at the row the adapter put the cursor on and steps forward past hidden
            // positions; for example, hidden {0, 1} and a start of 0 ends at 2. The walk never
            // moves beyond the last row.
            int originalPos = cursor.getPosition();
            int pos = originalPos;
            while (mFilteredPositions.contains(pos) && !cursor.isLast()) {
                cursor.moveToNext();
                pos = cursor.getPosition();
            }

            final STSuggestedColleague object = STSuggestedColleague.objectFromCursor(cursor);
            //move back so we don't break the cursor adapter
            cursor.moveToPosition(originalPos);

            final ViewHolder holder = (ViewHolder) view.getTag();

            // holder is null once the expire listener has cleared the tag. A row that could not be
            // read also leaves the view unbound.
            if (holder == null ||object == null) {
                return;
            }
            final DismissableListItem item = (DismissableListItem) view;
            holder.id = object.getId();
            if (holder.name != null) {
                // Builds "First Last", skipping a part that is null or the literal text "null".
                // First "Ana" with a missing last name gives "Ana " with a trailing space, and
                // both missing gives "Unnamed".
                String name = "";

                if (object.getFirstName() != null && !object.getFirstName().equals("null"))
                    name = object.getFirstName() + " ";

                if (object.getLastName() != null && !object.getLastName().equals("null"))
                    name += object.getLastName();

                if (name.length() == 0)
                    name = "Unnamed";

                holder.name.setText(name);
                holder.avatar.setText(object.getInitials());
                holder.accepted_avatar.setText(object.getInitials());
                holder.specialty.setText(object.getPrimarySpecialty());
            }

            // The picture is loaded into the avatar only; accepted_avatar keeps just the initials.
            profilePicLoader.loadProfilePic(holder.avatar, object.getProfilePicUrl());

            item.init();

            // Uses the full cursor count, hidden rows included. With 5 rows the more label is
            // formatted with 4. Only when the count is 0 or 1 does the get-more cell show instead.
            int count = super.getCount();
            if (count > 1) {
                holder.getMore.setVisibility(View.GONE);
                holder.more.setVisibility(View.VISIBLE);
                String moreText = context.getResources().
                        getString(R.string.plus_x_more, count -1);
                holder.moreBtn.setText(moreText);
                holder.more.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (SingleSuggestionAdapter.this.callbacks != null) {
                            SingleSuggestionAdapter.this.callbacks.onMoreSuggestions();
                        }
                    }
                });
            }
            else {
                holder.getMore.setVisibility(View.VISIBLE);
                holder.getMore.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (SingleSuggestionAdapter.this.callbacks != null) {
                            SingleSuggestionAdapter.this.callbacks.onMoreSuggestions();
                        }
                    }
                });
                holder.more.setVisibility(View.GONE);
            }
            holder.atUser.setVisibility(object.isATextUser() ? View.VISIBLE : View.GONE);
            holder.dismiss.setVisibility(View.VISIBLE);
            holder.accept.setVisibility(View.VISIBLE);
            // Plays the dismiss animation, then reports the suggestion id to the callbacks. The
            // row itself leaves the list only after the expire animation set up below.
            holder.dismiss.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    STAppControl.getInstance().getSTCLTracker().trackSelectedControl(
                            currentView,
                            CLConstants.CLControl.DeleteButton
                    );
                    item.dismiss();
                    if (SingleSuggestionAdapter.this.callbacks != null) {
                        SingleSuggestionAdapter.this.callbacks.onDismiss(holder.id);
                    }
                }
            });

            holder.singleSuggestion.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showProfile(object);
                        }
                    }
            );


            // Both the dismissed and the accepted animation wait 2000 ms on a Handler bound to the
            // calling thread's looper before starting expire, so the final state stays on screen
            // for that long.
            item.setDismissedListener(
                    new DismissableListItem.OnAnimationEndListener() {
                        @Override
                        public void onAnimationEnd() {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    item.expire();
                                }
                            }, 2000);
                        }
                    }

            );
            item.setAcceptedListener(
                    new DismissableListItem.OnAnimationEndListener() {
                        @Override
                        public void onAnimationEnd() {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    item.expire();
                                }
                            }, 2000);
                        }
                    }

            );
            // Captures the position actually bound, after skipping hidden rows, so that row is the
            // one hidden, not the one the adapter asked for.
            final int position = pos;
            item.setExpiredListener(
                    new DismissableListItem.OnAnimationEndListener() {
                        @Override
                        public void onAnimationEnd() {
                            // With the tag cleared, any later bindView on this view returns early.
                            // hide followed by notifyDataSetChanged makes getCount and bindView
                            // move on to the next unhidden row, or show nothing when none remain.
                            item.setTag(null);
                            hide(position);
                            notifyDataSetChanged();

                        }
                    }
            );

            holder.accept.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            STAppControl.getInstance().getSTCLTracker().trackSelectedControl(
                                    currentView,
                                    CLConstants.CLControl.ConnectButton
                            );

                            // There are three outcomes. Without the "initiateConnection"
                            // permission, onUnableToInvite is called. A colleague who is neither
                            // an AText user nor has a linked email goes to onManualInvite. Anyone
                            // else gets the invitation dialog. In the first two cases the row
                            // stays as it is.
                            if (!STUser.getCurrentUser().getPermissions().isPermissionGranted("initiateConnection")) {
                                if (callbacks != null)
                                    callbacks.onUnableToInvite(object);
                            } else if (needsManualInvite(object)) {
                                if (callbacks != null)
                                    callbacks.onManualInvite(object);
                            } else {
                                showAcceptAlert(item, object);
                            }
                        }
                    }
            );
        } catch (EPOCDBException e) {
            EPOCLogger.e("SingleSuggestionAdapter", "Failed to load suggestion from cursor", e);
        }
    }

    /**
     * True only when the colleague is neither an AText user nor has a linked email.
     */
    private boolean needsManualInvite(STSuggestedColleague coll) {
        return !coll.isATextUser() && !coll.hasLinkedEmail();
    }

    /**
     * The accept animation, and through it expire and hide, runs only when the dialog reports a
     * sent invitation. If that listener never fires, the row stays.
     */
    private void showAcceptAlert(final DismissableListItem item, final STSuggestedColleague coll) {
        InvitationDialogControl invitationDialogControl = new InvitationDialogControl(context, coll, false);

        invitationDialogControl.setOnInvitationSentListener(new InvitationDialogControl.OnInvitationSentListener() {
            @Override
            public void onInvitationSent() {
                EPOCLogger.d("Accepting suggestion: " + coll.getId());
                item.accept();
            }
        });

        invitationDialogControl.showInvitationDialog(CLConstants.CLView.STMSuggestedColleaguesManualAddView);
    }

    public class ViewHolder {
        TextView name;
        STAvatarIcon avatar;
        STAvatarIcon accepted_avatar;
        TextView specialty;
        ImageView accept;
        ImageView dismiss;
        ImageView atUser;
        View item;
        View invite;
        View more;
        View getMore;
        TextView moreBtn;
        int id;
        int position;
        View singleSuggestion;
    }

    /**
     * Reports that not every row is enabled, so the list checks isEnabled for each position.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    /**
     * Positions are never removed one by one; only swapCursor clears the list.
     */
    protected void hide(int position) {
        mFilteredPositions.add(position);
    }

    @Override
    public Cursor swapCursor(Cursor newCursor) {
        // Clears first because the hidden positions refer to rows of the old cursor.
        mFilteredPositions.clear();
        return super.swapCursor(newCursor);
    }

    private void showProfile(STSuggestedColleague colleague){
        // Initializes the provider directory before building the profile intent. The intent is
        // started from mContext, the superclass's context.
        STAppControl.getInstance().initializeProviderDirectory();
        Intent i = ProfileViewActivity.newProfileViewIntentForProfile(
                mContext,
                colleague.getDataSourceId(),
                colleague.getKeyIdentifier(),
                colleague.getFirstName() + " " + colleague.getLastName());
        mContext.startActivity(i);
    }

    /**
     * onMoreSuggestions comes from either the more cell or the get-more cell. onDismiss receives
     * the suggestion id as the dismiss animation starts. The last two come from the connect
     * button.
     */
    public interface SuggestionCallbacks {
        public void onMoreSuggestions();
        public void onDismiss(int id);
        public void onUnableToInvite(STSuggestedColleague coll);
        public void onManualInvite(STSuggestedColleague coll);
    }
}
