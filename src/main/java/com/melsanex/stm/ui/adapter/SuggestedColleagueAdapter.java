/*
 * Lists suggested colleagues from a cursor in pages of ten. A load-more row follows while more
 * remain, and a footer last opens the provider directory. getCount, getItemViewType and getView
 * agree on this layout: suggestion rows first, the load-more row at index mMaxCount when the
 * cursor has more rows, then the footer at the end. Dismiss sends a dismissal request; connect
 * checks permission, then uses the InviteListener or an invitation dialog. Each finished animation
 * hides the row through the superclass and refreshes the list, and isAnimating stays set until
 * that happens.
 */
package com.melsanex.stm.ui.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melsanex.cl.CLConstants;
import com.melsanex.epocexception.EPOCException;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.R;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.data.model.STSuggestedColleague;
import com.melsanex.stm.io.net.colleagues.NetReqDismissSuggestedColleague;
import com.melsanex.stm.io.net.colleagues.ProfilePicLoader;
import com.melsanex.stm.ui.STBaseFragmentActivity;
import com.melsanex.stm.ui.custom.DismissableListItem;
import com.melsanex.stm.ui.custom.STAvatarIcon;
import com.melsanex.stm.ui.fragment.InvitationDialogControl;
import com.melsanex.stm.user.STUser;

import net.sqlcipher.Cursor;

public class SuggestedColleagueAdapter extends FilterableCursorAdapter {

    private ProfilePicLoader profilePicLoader;
    private STBaseFragmentActivity context;
    /**
     * True from the start of a dismiss or accept animation until the row's expire animation ends;
     * callers read it through isAnimating().
     */
    private boolean isAnimating = false;
    private InviteListener mInviteListener;
    /**
     * Row whose accept animation waits for acceptPending after a manual invite has been handed to
     * the InviteListener.
     */
    private DismissableListItem mPendingAcceptAnimationItem = null;
    /**
     * Number of suggestion rows shown; each tap on load-more adds 10.
     */
    private int mMaxCount = 10;

    public interface InviteListener {
        void onUnableToInvite(STSuggestedColleague coll);

        void onManualInvite(STSuggestedColleague coll);

    }


    public SuggestedColleagueAdapter(STBaseFragmentActivity context, Cursor c) {
        super(context, c);
        this.context = context;
        this.profilePicLoader = ProfilePicLoader.getInstance(context);
    }

    public boolean isAnimating() {
        return isAnimating;
    }

    public void setInviteListener(InviteListener l) {
        mInviteListener = l;
    }

    /**
     * Suggestion rows pass null as convertView, so they are never recycled. The load-more and
     * footer views are inflated fresh on every call.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        switch (getItemViewType(position)) {
            case 0:
                view = super.getView(position, null, parent);
                break;
            case 1:
                view = getLoadMoreView(parent);
                break;
            case 2:
                view = getFooterView(parent);
                break;
        }

        return view;
    }

    public View newView(Context context, final STSuggestedColleague object, ViewGroup parent, int position) {

        DismissableListItem item = new DismissableListItem(context, R.layout.adap_suggested_colleague_item);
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

        item.setTag(holder);
        return item;
    }

    @Override
    public int getCount() {
        // Adds the extra rows. With 25 rows and mMaxCount 10 it returns 12: rows 0 to 9, load-more
        // at 10 and the footer at 11. With 7 rows it returns 8, the footer at 7. With no rows it
        // returns 0, so no footer shows.
        int count = super.getCount();

        if (count > mMaxCount)
            count = mMaxCount + 2;
        else
            count = count + 1;

        return super.getCount() == 0 ? 0 : count;
    }

    /**
     * Counts suggestion rows only, without load-more or footer; 25 rows with mMaxCount 10 gives
     * 10.
     */
    public int getSuggestionsCount() {
        int count = super.getCount();
        if (count > mMaxCount)
            count = mMaxCount;
        return count;
    }

    /**
     * Does nothing until a manual invite has stored a row. After that, the accept animation runs,
     * and when it ends the row expires and is hidden.
     */
    public void acceptPending() {
        if (mPendingAcceptAnimationItem != null) {
            isAnimating = true;
            mPendingAcceptAnimationItem.accept();
        }
    }

    @Override
    public long getItemId(int position) {
        // Returns -1 for positions past the cursor's rows, such as the footer, and for invalid or
        // missing data. Otherwise it returns the row's _id, which moves the shared cursor.
        if (mDataValid && mCursor != null) {
            if (position < mCursor.getCount()) {
                if (mCursor.moveToPosition(position)) {
                    return mCursor.getLong(mCursor.getColumnIndex("_id"));
                } else {
                    return -1;
                }
            }
        }
        return -1;
    }

    public void bindView(View view, Context context, final STSuggestedColleague object, final int position) {
        // Skips the last position, which is the footer. With 7 rows getCount is 8, so position 7
        // returns at once.
        if (position >= getCount() - 1)
            return;

        final ViewHolder holder = (ViewHolder) view.getTag();
        // holder is null on a view whose tag was cleared after expiring.
        if (holder == null || object == null)
            return;
        final DismissableListItem item = (DismissableListItem) view;
        holder.id = object.getId();
        if (holder.name != null) {
            String name = "";

            // Same naming rule as the single-suggestion row: null or "null" parts are skipped, and
            // an empty result becomes "Unnamed".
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
        profilePicLoader.loadProfilePic(holder.avatar, object.getProfilePicUrl());
        item.init();

        holder.atUser.setVisibility(object.isATextUser() ? View.VISIBLE : View.GONE);
        holder.dismiss.setVisibility(View.VISIBLE);
        holder.accept.setVisibility(View.VISIBLE);
        holder.dismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                STAppControl.getInstance().getSTCLTracker().trackSelectedControl(
                        CLConstants.CLView.STMSuggestedColleaguesListView,
                        CLConstants.CLControl.DeleteButton
                );
                // Marks the adapter as animating before the dismiss animation starts. The
                // dismissal request goes out at once, not when the animation ends.
                isAnimating = true;
                item.dismiss();
                dismissSuggestedColleague(holder.id);
            }
        });
        item.setDismissedListener(
                new DismissableListItem.OnAnimationEndListener() {
                    @Override
                    public void onAnimationEnd() {
                        // Waits 2000 ms on a Handler bound to the calling thread's looper before
                        // starting expire; the accepted listener below does the same.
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
        item.setExpiredListener(
                new DismissableListItem.OnAnimationEndListener() {
                    @Override
                    public void onAnimationEnd() {
                        // Clears isAnimating and the tag, then passes the bound position to the
                        // superclass's hide. The refresh then recomputes counts and view types.
                        isAnimating = false;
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
                                CLConstants.CLView.STMSuggestedColleaguesListView,
                                CLConstants.CLControl.ConnectButton
                        );
                        // There are three outcomes, as in the single-suggestion adapter. On a
                        // manual invite the row is stored for acceptPending only when a listener
                        // is set; with no listener the tap does nothing.
                        if (!STUser.getCurrentUser().getPermissions().isPermissionGranted("initiateConnection")) {
                            if (mInviteListener != null)
                                mInviteListener.onUnableToInvite(object);

                        } else if (needsManualInvite(object)) {
                            if (mInviteListener != null) {
                                mPendingAcceptAnimationItem = item;
                                mInviteListener.onManualInvite(object);
                            }
                        } else {
                            showAcceptAlert(item, object);
                        }
                    }
                }
        );

    }

    private boolean needsManualInvite(STSuggestedColleague coll) {
        return !coll.isATextUser() && !coll.hasLinkedEmail();
    }

    private void showAcceptAlert(final DismissableListItem item, final STSuggestedColleague coll) {
        InvitationDialogControl invitationDialogControl = new InvitationDialogControl(context, coll, false);
        invitationDialogControl.setOnInvitationSentListener(new InvitationDialogControl.OnInvitationSentListener() {
            @Override
            public void onInvitationSent() {
                EPOCLogger.d("Accepting suggestion: " + coll.getId());
                // Set here rather than when the dialog opens, so it stays false if no invitation
                // is sent.
                isAnimating = true;
                item.accept();
            }
        });

        invitationDialogControl.showInvitationDialog(CLConstants.CLView.STMSuggestedColleaguesListView);
    }

    public class ViewHolder {
        TextView name;
        STAvatarIcon avatar;
        STAvatarIcon accepted_avatar;
        TextView specialty;
        ImageView accept;
        ImageView dismiss;
        ImageView atUser;
        View dismissed;
        View accepted;
        View item;
        View invite;
        View main;
        int id;
        int position;
        int height;
        boolean isExpired;
    }

    private void dismissSuggestedColleague(int id) {
        // The request carries this one id in an array and is sent immediately.
        NetReqDismissSuggestedColleague dismiss = new NetReqDismissSuggestedColleague(new int[]{id});
        dismiss.send();
    }

    @Override
    public View newView(Context context, Cursor c, ViewGroup parent) {
        try {
            // Builds the row from the cursor's current position. If the row cannot be read, it is
            // logged and null is returned.
            STSuggestedColleague sugg = STSuggestedColleague.objectFromCursor(c);
            int position = c.getPosition();
            return newView(context, sugg, parent, position);
        } catch (EPOCException e) {
            EPOCLogger.e("Failed to get suggested colleague from cursor " + e.toString());
            return null;
        }
    }


    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        try {
            final STSuggestedColleague object = STSuggestedColleague.objectFromCursor(cursor);
            // The cursor position serves as the row position, which bindView compares with
            // getCount and later passes to hide.
            int position = cursor.getPosition();

            bindView(view, context, object, position);
        } catch (EPOCException e) {
            EPOCLogger.e("Failed to get suggested colleague from cursor " + e.toString());
        }
    }

    private View getFooterView(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Footer link: it records a search tap, then opens the provider directory from this
        // activity.
        View view = inflater.inflate(R.layout.adap_pd_link, parent, false);
        View findButton = view.findViewById(R.id.link);
        findButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                STAppControl.getInstance().getSTCLTracker().trackSelectedControl(
                        CLConstants.CLView.STMSuggestedColleaguesListView,
                        CLConstants.CLControl.SearchButton
                );

                STAppControl.getInstance().launchProviderDirectory(context);
            }
        });
        return view;
    }

    private View getLoadMoreView(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.adap_sugg_load_more, parent, false);
        View button = view.findViewById(R.id.button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Grows the page by 10 and refreshes. With 25 rows, mMaxCount 20 gives getCount
                // 22. The next tap gives 30, so getCount is 26 and no load-more row remains.
                mMaxCount += 10;
                notifyDataSetChanged();
            }
        });
        return view;
    }

    @Override
    public int getItemViewType(int position) {
        // Load-more sits exactly at index mMaxCount, and only while the cursor has more rows than
        // that; the footer is always the last position. With exactly 10 rows, getCount is 11 and
        // position 10 is the footer.
        int count = super.getCount();
        if (count > mMaxCount && position == mMaxCount)
            return 1;
        if (position == getCount() - 1)
            return 2;
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        // Must match the three types, 0 to 2, that getItemViewType returns.
        return 3;
    }

}
