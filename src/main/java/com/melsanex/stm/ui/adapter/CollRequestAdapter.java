package com.melsanex.stm.ui.adapter;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.melsanex.cl.CLConstants;
import com.melsanex.epocexception.EPOCException;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.R;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.data.model.STColleagueRequest;
import com.melsanex.stm.data.sqllite.STDataManager;
import com.melsanex.stm.io.net.colleagues.ProfilePicLoader;
import com.melsanex.stm.ui.custom.STAvatarIcon;
import com.melsanex.stm.ui.custom.ScaleListItemAnimation;
import com.melsanex.stm.util.AnimationListenerAdapter;

import net.sqlcipher.Cursor;

/**
 * Adapter that manages and animates the rendering of Colleague requests.
 * 
 */
public class CollRequestAdapter extends FilterableCursorAdapter {

    /**
     * Snapshot of the request row being animated: request id, row view and cursor position. -1
     * means unset.
     */
    public class AnimatedItem {

        int mAnimatedItemId = -1;
        View mAnimatedItemView = null;
        int mAnimatedItemPos = -1;

        public AnimatedItem(int mId, View mView, int mPos) {
            mAnimatedItemId = mId;
            mAnimatedItemView = mView;
            mAnimatedItemPos = mPos;
        }
    }

    /**
     * View holder stores the relevant UI elements of the item.
     * 
     * 
     */
    public class ViewHolder {
        TextView name;
        TextView specialty;
        ImageView accept;
        ImageView dismiss;
        int id;
        View item;
        int height;
        int position;
        boolean isExpired;
        STAvatarIcon avatar;
        View invite;

        // Invite message section
        View invitationMsgView;
        TextView invitationMsg;
        ImageView expandMsg;
    }

    /**
     * Fired through commitChanges, either when a collapse animation starts or when onScroll finds
     * no animation running.
     */
    public interface OnCommitListener {

        /**
         * Sent when it's safe to commit changes.
         */
        public void onCommit();
    }

    Context mContext;

    /**
     * While true, accept and dismiss clicks are ignored, updateList drops the new cursor and
     * onScroll does not commit. It is set when the flip or slide-in starts, and cleared on its
     * cancel or when the collapse ends.
     */
    private boolean isAnimating = false;

    private AnimatedItem mAnimatedItem;

    private OnCommitListener mCommitListener;

    private ProfilePicLoader profilePicLoader;

    public CollRequestAdapter(Context context, Cursor cursor) {
        super(context, cursor);
        mContext = context;

        profilePicLoader = ProfilePicLoader.getInstance(context);
    }

    /**
     * Returns true if the current animated item matches the item specified.
     * 
     * @param id
     *            Item to check.
     * @return True if the item matches the animated item, otherwise false.
     */
    private boolean isAnimatedItem(int id) {

        return mAnimatedItem != null && mAnimatedItem.mAnimatedItemId == id;
    }

    public void commitChanges() {
        EPOCLogger.d("Committing coll reqs changes");

        if (mCommitListener != null) {
            mCommitListener.onCommit();
        }
    }

    /**
     * Inflated fresh every time because convertView is ignored. The header text is fixed.
     */
    private View getSeparator(int position, View convertView, ViewGroup parent) {
        View separator = LayoutInflater.from(mContext).inflate(R.layout.adap_coll_section, parent,
                false);

        // Section title
        TextView r = ((TextView) separator.findViewById(R.id.text));

        r.setText(R.string.coll_requests_section);

        return separator;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Workaround for some edge condition where it is possible to get a view
        // but no tag
        if (convertView != null && convertView.getTag() == null) {
            EPOCLogger.e("Reloaded holder for position " + position);
            convertView = null;
        }

        int itemPos;
        // List position 0 is the section header, so cursor rows are shifted by one. For example,
        // list position 3 shows cursor row 2.
        if (position == 0) {
            View ret = getSeparator(position, convertView, parent);
            return ret;
        }
        itemPos = position - 1;
        View ret = super.getView(itemPos, convertView, parent);
        return ret;
    }

    /**
     * Increase the count by one to accomodate for the addition of separation.
     */
    @Override
    public int getCount() {
        // The header is counted only when rows exist: 4 requests give 5 items, and 0 requests give
        // 0, so no lone header appears.
        int count = super.getCount();

        if (count > 0) {
            count++;
        } else {
            count = 0;
        }
        return count;
    }

    @Override
    public int getViewTypeCount() {
        // Return one view more than the parent because we
        // also process a separator type
        return 2;
    }

    /**
     * Type 0 is the header and type 1 is a request row. This matches the 2 types in
     * getViewTypeCount, so recycled views never cross types.
     */
    @Override
    public int getItemViewType(int position) {
        // We have a static section in section 0 and then the colleague
        // sit in section 1
        return position == 0 ? 0 : 1;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View row = LayoutInflater.from(context).inflate(R.layout.adap_coll_request_item, parent, false);

        ViewHolder holder = new ViewHolder();
        holder.item = row;
        holder.name = (TextView) row.findViewById(R.id.name);
        holder.specialty = (TextView) row.findViewById(R.id.specialty);
        holder.avatar = (STAvatarIcon) row.findViewById(R.id.avatar);
        holder.accept = (ImageView) row.findViewById(R.id.accept);
        holder.dismiss = (ImageView) row.findViewById(R.id.dismiss);
        holder.invitationMsgView = row.findViewById(R.id.invitation_msg_view);
        holder.invitationMsg = (TextView) row.findViewById(R.id.invitation_msg);
        holder.expandMsg = (ImageView) row.findViewById(R.id.expand_msg);
        row.setTag(holder);
        return row;
    }

    @Override
    public void bindView(View cview, final Context context, Cursor cursor) {

        // Try to load the item as a colleague request object
        try {
            // If the row cannot be read, EPOCException is caught below and the view is left as it
            // was.
            STColleagueRequest cr = STColleagueRequest.objectFromCursor(cursor);

            final ViewHolder holder = (ViewHolder) cview.getTag();

            if (holder != null && cr != null) {
                holder.id = cr.getId();
                // The cursor position is captured here, and hide() uses it after the animation.
                holder.position = cursor.getPosition();

                // Name
                if (holder.name != null) {
                    // A literal "null" string counts as missing. The first name carries a trailing
                    // space, and "Unnamed" is used when both parts are missing.
                    String name = cr.getFirstName() != null && !cr.getFirstName().equals("null") ? cr
                            .getFirstName() + " "
                            : "";
                    name += cr.getLastName() != null && !cr.getLastName().equals("null") ? cr
                            .getLastName()
                            : "";
                    name = name.length() == 0 ? "Unnamed" : name;
                    holder.name.setText(name);

                    // The avatar and specialty are only set when the row has a name view.
                    holder.avatar.setText(cr.getInitials());
                    profilePicLoader.loadProfilePic(holder.avatar, cr.getProfilePicUrl());

                    // Specialty
                    holder.specialty.setText(cr.getPrimarySpecialty());
                }

                // Requests with status 2 get no dismiss button and no invitation message.
                if (cr.getStatus() == 2) {
                    // Hide the dismiss button and the invitation message
                    holder.dismiss.setVisibility(View.GONE);
                    holder.invitationMsgView.setVisibility(View.GONE);

                } else {

                    // Dismiss
                    holder.dismiss.setVisibility(View.VISIBLE);
                    // The listener is set on every bind because recycled rows may carry a handler
                    // for another request.
                    holder.dismiss.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            EPOCLogger.e("Dismiss clicked");
                            if (!isAnimating) {
                                STAppControl.getInstance().getSTCLTracker().trackSelectedControl(CLConstants.CLView.STMColleaguesMenuView,
                                        CLConstants.CLControl.NoButton);

                                // Remember the item being animated
                                mAnimatedItem = new AnimatedItem(holder.id, holder.item,
                                        holder.position);

                                // Null the tag so it can be ignored.
                                holder.item.setTag(null);
                                // The tag is cleared before the status write and the animation, so
                                // this row is not rebound while it animates. Dismiss writes status
                                // 101; accept writes 100.
                                updateCollRequest(holder.id, 101);
                                playDismissAnimation(holder);
                            } else {
                                EPOCLogger.e("Is animating");
                            }
                        }
                    });

                    // Show invitation message if exists
                    String invitationMsg = cr.getMessage();
                    // Empty, null or literal "null" messages are hidden.
                    if (invitationMsg == null || invitationMsg.equals("")
                            || invitationMsg.equalsIgnoreCase("null")) {
                        holder.invitationMsgView.setVisibility(View.GONE);
                    } else {

                        holder.invitationMsgView.setVisibility(View.VISIBLE);
                        holder.invitationMsg.setText(cr.getMessage().trim());

                        // Toggle between one line and the full message
                        holder.expandMsg.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                EPOCLogger.e("expand message clicked");
                                // One visible line means the message is collapsed, so it is
                                // expanded; any other count collapses it.
                                if (holder.invitationMsg.getLineCount() == 1) {
                                    holder.invitationMsg.setSingleLine(false);
                                    holder.expandMsg
                                            .setImageResource(R.drawable.ic_arrow_opened);
                                } else {
                                    holder.invitationMsg.setSingleLine(true);
                                    holder.expandMsg.setImageResource(R.drawable.ic_arrow_closed);
                                }
                            }
                        });
                    }
                }

                // Accept
                holder.accept.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        EPOCLogger.e("Accept clicked");

                        if (!isAnimating) {
                            STAppControl.getInstance().getSTCLTracker().trackSelectedControl(CLConstants.CLView.STMColleaguesMenuView,
                                    CLConstants.CLControl.YesButton);

                            final AnimatedItem item = new AnimatedItem(holder.id, holder.item,
                                    holder.position);

                            // Null the tag so it can be ignored.
                            holder.item.setTag(null);

                            // Update with accepted status
                            mAnimatedItem = item;
                            updateCollRequest(holder.id, 100);
                            playAcceptAnimation(holder);

                        } else {
                            EPOCLogger.e("Is animating");
                        }
                    }
                });
            }
        } catch (EPOCException e) {
            EPOCLogger.e("CollRequestAdapter", "Couldn't load a colleague entry", e);
        }
    }

    private void updateCollRequest(int reqId, int status) {

        STDataManager db = STAppControl.getInstance().getDatabase();

        // Without a database nothing is written. The badge is refreshed only after a successful
        // write, and failures are only logged.
        if (db != null) {
            try {
                db.updateColleagueRequestStatus(reqId, status);
                STAppControl.getInstance().updateColleagueBadge();
            } catch (EPOCException e) {
                EPOCLogger.e("CollRequestAdapter",
                        "Failed to update connection request status. ", e);
            }
        }
    }

    /**
     * Posts a delayed call to onScroll() so the changes get committed even if the item
     * animation doesn't finish.
     */
    private void scheduleExpiration() {
        // The Handler binds to the calling thread's looper, so this must run on the UI thread.
        // After 1000 ms a commit happens only if no animation is still running.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                onScroll();
            }
        }, 1000L);
    }

    /**
     * Takes the item specified and masks it with an animation showing the item has been accepted.
     * Hides the item once the expiration has finished.
     * 
     * @param holder
     *            Item to animate.
     */
    private void playAcceptAnimation(final ViewHolder holder) {

        // Hide the main content and show "accepted"
        View mainView = holder.item.findViewById(R.id.main);

        // Sequence: flip the main content out and "accepted" in together. After a 1300 ms offset
        // the whole row collapses, committing at its start and hiding the row at its end.
        EPOCLogger.e("Accept");

        // Flip out the main view
        final AnimatorSet anim = (AnimatorSet) AnimatorInflater.loadAnimator(mContext,
                R.animator.flip_out);
        anim.setTarget(mainView);
        anim.start();

        // Show "accepted" offstage
        final View accepted = holder.item.findViewById(R.id.accepted);
        accepted.setVisibility(View.VISIBLE);

        // Flip in the message
        final AnimatorSet flipIn = (AnimatorSet) AnimatorInflater.loadAnimator(mContext,
                R.animator.flip_in);
        flipIn.setTarget(accepted);
        flipIn.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
                EPOCLogger.e("Accept animation start");
                isAnimating = true;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                EPOCLogger.e("Accept animation end");
                // The main content is removed after the flip so only the "accepted" view keeps
                // space in the row.
                holder.item.findViewById(R.id.main).setVisibility(View.GONE);
                ((View) holder.item).requestLayout();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                isAnimating = false;
            }
        });
        flipIn.start();

        // Apply animation to the entire item which will fade and collapse it.
        Animation scale = new ScaleListItemAnimation(holder.item);
        scale.setAnimationListener(new AnimationListenerAdapter() {

            @Override
            public void onAnimationEnd(Animation animation) {
                EPOCLogger.e("Expire animation end");
                isAnimating = false;
                holder.item.setTag(null);

                // The row is hidden by the cursor position captured at bind time.
                hide(holder.position);
                notifyDataSetChanged();
            }

            @Override
            public void onAnimationStart(Animation animation) {
                EPOCLogger.e("expire animation start");
                commitChanges();
            }
        });
        // The 1300 ms delay lets the flip finish before the row starts collapsing.
        scale.setStartOffset(1300L);
        holder.item.startAnimation(scale);
    }

    /**
     * Takes the item specified and masks it with an animation showing the item has been declined.
     * Hides the item once the expiration has finished.
     * 
     * @param holder
     *            Item to animate.
     */
    private void playDismissAnimation(final ViewHolder holder) {

        // Hide the main content and show "dismissed"
        final View mainView = holder.item.findViewById(R.id.main);

        // Sliding out the main view
        final AnimatorSet anim = (AnimatorSet) AnimatorInflater.loadAnimator(mContext,
                R.animator.slide_out_left);
        // Same sequence as accept, with a slide instead of a flip.
        anim.setTarget(mainView);
        anim.start();

        // "dismissed" offstage
        final View deleted = holder.item.findViewById(R.id.dismissed);
        deleted.setVisibility(View.VISIBLE);

        // Sliding in the message
        final AnimatorSet slideIn = (AnimatorSet) AnimatorInflater.loadAnimator(mContext,
                R.animator.slide_in_right);
        slideIn.setTarget(deleted);
        slideIn.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
                isAnimating = true;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                EPOCLogger.e("Dismiss animation end");
                holder.item.findViewById(R.id.main).setVisibility(View.GONE);
                ((View) holder.item).requestLayout();
                // Dismiss also schedules a fallback commit 1 s after the slide-in ends.
                scheduleExpiration();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                isAnimating = false;
            }
        });
        slideIn.start();

        // Apply animation to the entire item which will fade and collapse it
        Animation scale = new ScaleListItemAnimation(holder.item);
        scale.setAnimationListener(new AnimationListenerAdapter() {

            @Override
            public void onAnimationEnd(Animation animation) {
                EPOCLogger.e("Expire animation end");
                isAnimating = false;
                holder.item.setTag(null);

                hide(holder.position);
                notifyDataSetChanged();
            }

            @Override
            public void onAnimationStart(Animation animation) {
                EPOCLogger.e("expire animation start");
                commitChanges();
            }
        });
        scale.setStartOffset(1300L);
        holder.item.startAnimation(scale);
    }

    /**
     * Check if the animation is on going, if not then update the list
     * 
     * NOTE: Make sure that this is called on UI thread.
     */
    public void updateList(Cursor cur) {
        // A cursor passed during an animation is neither applied nor kept, so the caller must pass
        // it again later.
        if (!isAnimating) {
            changeCursor(cur);
            notifyDataSetChanged();
            STAppControl.getInstance().updateColleagueBadge();
        }
    }

    /**
     * Commits the pending changes unless an animation is running.
     */
    public void onScroll() {
        if (!isAnimating) {
            commitChanges();
        }
    }

    public void setOnCommitListener(OnCommitListener listener) {
        // Only one listener is kept. A new one replaces the old, and null stops commits from being
        // delivered.
        mCommitListener = listener;
    }
}
