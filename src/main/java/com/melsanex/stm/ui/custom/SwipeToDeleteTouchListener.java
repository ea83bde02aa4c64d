/*
 * Lets the user swipe a list row to the right to reveal an undo view, and deletes that row later
 * unless the undo is pressed. onTouch tracks a drag on one row and slides its item layout and undo
 * layout together. On release, a fast rightward fling or a drag past half the list width marks the
 * row (mPositionMarked) and animates the undo view in; otherwise the row slides back. The mark
 * becomes a pending deletion (mPositionToDelete) when another row or an empty area is pressed, or
 * when the list starts scrolling. delete() then collapses the row with a height animation and
 * calls OnDeleteListener.onDelete; the bus commit event deletes the marked row at once.
 */
package com.melsanex.stm.ui.custom;

import android.database.DataSetObserver;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AbsListView;
import android.widget.ListView;

import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.R;
import com.melsanex.stm.bus.STBus;
import com.melsanex.stm.bus.STBusCommitDeletedQTs;
import com.melsanex.stm.bus.STBusReceiver;
import com.melsanex.stm.util.AnimationListenerAdapter;

/**
 * Touch listener impl to provide swipe-to-delete
 *
 */
public class SwipeToDeleteTouchListener implements View.OnTouchListener {
    /**
     * Minimum rightward drag in pixels before a gesture counts as a swipe.
     */
    private int mSlop;
    private int mMinFlingVelocity;
    private int mMaxFlingVelocity;
    /**
     * Duration used for both the show/hide animation and the collapse animation.
     */
    private long mAnimationTime;
    /**
     * List width, read again on every onTouch call and used as the gap between the item and undo
     * layouts while dragging.
     */
    private int mViewWidth;
    ListView mList;
    public OnDeleteListener mListener;
    /**
     * List position of the row pressed in the current gesture; set back to INVALID_POSITION on
     * ACTION_UP after a swipe.
     */
    private int mDownPosition = ListView.INVALID_POSITION;
    /**
     * Position queued for the collapse animation and the onDelete callback; INVALID_POSITION when
     * nothing is pending.
     */
    private int mPositionToDelete = ListView.INVALID_POSITION;
    /**
     * Position whose undo view is showing; only one row holds the mark, and pressing elsewhere
     * moves it into mPositionToDelete.
     */
    private int mPositionMarked = ListView.INVALID_POSITION;

    private float mDownX;
    private boolean mSwiping = false;
    /**
     * Set when the list starts scrolling; no new swipe can start until ACTION_DOWN or a post-swipe
     * ACTION_UP clears it.
     */
    private boolean mSwipeInterrupted = false;
    private VelocityTracker mVelocityTracker;
    private View mDownView;
    /**
     * mItem and mUndo are the deletable and undo layouts of the row last passed to
     * cacheSlidingViews; they are moved directly with layout() rather than through layout params.
     */
    private View mItem = null;
    private View mUndo = null;
    /**
     * Row the show/hide animation works on; applyTransformation does nothing once this is null,
     * and it is set to null when that animation ends.
     */
    private View mAnimatingView;
    /**
     * True while a collapse animation runs; ACTION_MOVE events are consumed and ignored during
     * that time.
     */
    private boolean mAnimatingDeletion = false;

    public SwipeToDeleteTouchListener(STBus bus, ListView listView,
            OnDeleteListener onDeleteListener) {
        mList = listView;
        mListener = onDeleteListener;
        // A bus commit event deletes any marked row right away, with no collapse animation.
        STBusReceiver receiver = new STBusReceiver() {
            @Override
            public Object onReceive(Object event) {
                SwipeToDeleteTouchListener.this.commit();
                return null;
            }
        };
        receiver.setTag(this);
        bus.register(new STBusCommitDeletedQTs(), receiver);
        // When the adapter data changes, every visible row is reset and the marked row shows its
        // undo view again.
        mList.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                if (mPositionMarked != ListView.INVALID_POSITION) {
                    restoreMarkedItemView();
                }
            }
        });
        // Sets the list's scroll listener, so any scroll listener set on the list earlier is
        // replaced.
        mList.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any non-idle scroll state stops swipe tracking and starts the collapse of a
                // pending deletion at once.
                if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    EPOCLogger.e("Swiper", "swipe interrupted = "
                            + scrollState);
                    mSwipeInterrupted = true;

                    // complete any delete animation that may be executing
                    delete();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
            }
        });

        ViewConfiguration vc = ViewConfiguration.get(mList.getContext());
        mSlop = vc.getScaledTouchSlop();
        // Multiplying by 16 raises the bar: with a scaled minimum of 50 px/s, a release must move
        // faster than 800 px/s to the right to count as a fling.
        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        mAnimationTime = mList.getContext().getResources()
                .getInteger(android.R.integer.config_shortAnimTime);
    }

    /**
     * Returns an Animation impl for deleting the quick text. Animation is
     * continued in registration for completion.
     *
     * @param deletePosition
     * @return the animation.
     */
    private Animation obtainDeleteAnimation(int deletePosition) {
        // The child index is the list position minus the first visible position; a row scrolled
        // off screen gives null, and then no animation is returned.
        final View childView = mList.getChildAt(deletePosition
                - mList.getFirstVisiblePosition());
        Animation animation = null;
        if (childView != null) {
            // The height is captured once, and each frame sets the layout height to initialHeight
            // × (1 − t); for example, 120 px at t = 0.25 gives 90 px.
            final int initialHeight = childView.getMeasuredHeight();
            animation = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime,
                        Transformation t) {
                    // The frame at t = 1 sets no height; the end listener then restores
                    // WRAP_CONTENT on every visible row.
                    if (Float.compare(interpolatedTime, 1) != 0) {
                        final ViewGroup.LayoutParams lp = childView.getLayoutParams();
                        lp.height = initialHeight
                                - (int) (initialHeight * interpolatedTime);
                        childView.requestLayout();
                    }
                }

                @Override
                public boolean willChangeBounds() {
                    return true;
                }
            };
            animation
                    .setAnimationListener(new AnimationListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // Layouts are reset before the callback, which gets the position minus
                            // one because position 0 can never be swiped (see getTouchedView); for
                            // example, position 3 is reported as index 2.
                            resetViews();
                            mListener.onDelete(mPositionToDelete - 1);
                            mPositionToDelete = ListView.INVALID_POSITION;
                            mAnimatingDeletion = false;
                        }
                    });
            animation.setDuration(mAnimationTime);
        }
        return animation;
    }

    /**
     * Returns an animation impl for showing or hiding the delete undo view.
     * Animation is continued in registration for completion.
     *
     * @param show
     *            if true, shows the view; otherwise hides the view
     * @return the animation to perform on the view.
     */
    private Animation obtainShowHideAnimation(boolean show) {
        // Both layouts are made visible so each can be seen while they slide.
        mItem.setVisibility(View.VISIBLE);
        mUndo.setVisibility(View.VISIBLE);
        Animation animation = new Animation() {
            // The start left edge and the distance are captured when the animation is made;
            // showing moves the item to the right edge (for example, left 200 in a 1080-wide row
            // travels 880), and hiding moves it back to 0.
            final int initialItemLeft = mItem.getLeft();
            final int translateDelta = show ? mAnimatingView.getWidth()
                    - mItem.getLeft() : 0 - mItem.getLeft();

            @Override
            protected void applyTransformation(float interpolatedTime,
                    Transformation t) {
                if (mAnimatingView != null) {
                    int left = (int) (initialItemLeft
                            + interpolatedTime * translateDelta);
                    mItem.layout(
                            left,
                            mItem.getTop(),
                            left
                                    + mAnimatingView.getWidth(),
                            mItem.getBottom());
                    // The undo layout stays exactly one row width to the left of the item, so it
                    // slides in as the item slides out.
                    mUndo.layout(left
                            - mAnimatingView.getWidth(), mUndo
                            .getTop(), left, mUndo
                            .getBottom());
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        animation.setAnimationListener(new AnimationListenerAdapter() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // A deletion queued while this animation ran starts only after it ends.
                if (mPositionToDelete != ListView.INVALID_POSITION) {
                    // animating deletion
                    delete();
                }
                mAnimatingView = null;
            }
        });
        animation.setDuration(mAnimationTime);
        return animation;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        mViewWidth = mList.getWidth();

        switch (motionEvent.getActionMasked()) {
        case MotionEvent.ACTION_DOWN: {
            mSwiping = false;
            mSwipeInterrupted = false;

            // start listening for touches on scrollable item
            mDownView = getTouchedView(motionEvent);
            if (mDownView != null) {
                // determine if a different item than the marked item
                // was pressed
                final int downIndex = mList
                        .getPositionForView(mDownView);
                // Pressing a row other than the marked one queues the marked row for deletion. The
                // collapse starts on ACTION_UP, or, if this press becomes a swipe, when that
                // swipe's show/hide animation ends.
                if (mPositionMarked != downIndex
                        && mPositionMarked != ListView.INVALID_POSITION) {
                    // pressed another item, save marked index for
                    // delete
                    mPositionToDelete = mPositionMarked;
                    mPositionMarked = ListView.INVALID_POSITION;
                }
                else {
                    // Pressing the marked row itself returns true before any tracking starts, so
                    // its undo view cannot be swiped again and the list never sees the press.
                    if (mPositionMarked != ListView.INVALID_POSITION) {
                        // prevent default touch behavior on the marked item
                        return true;
                    }
                }
                mDownPosition = downIndex;

                // cache the views
                cacheSlidingViews(mDownPosition);

                mDownX = motionEvent.getRawX();
                // Velocity is recorded from the press onward for the fling test on release.
                mVelocityTracker = VelocityTracker.obtain();
                mVelocityTracker.addMovement(motionEvent);
            }
            else {
                // if already marked then queue it for deletion
                if (mPositionMarked != ListView.INVALID_POSITION) {
                    mPositionToDelete = mPositionMarked;
                    mPositionMarked = ListView.INVALID_POSITION;
                }
            }
            break;
        }

        case MotionEvent.ACTION_UP: {
            // delete any item pending deletion
            if ((mPositionToDelete != ListView.INVALID_POSITION)
                    && !mSwiping) {
                delete();
            }

            // With no swipe in progress, a tap on the marked row is consumed and any other tap
            // falls through to the list's normal handling.
            if (mVelocityTracker == null || mDownView == null || !mSwiping) {
                // find the view that was pressed
                View downView = getTouchedView(motionEvent);
                if (downView != null) {
                    final int downIndex = mList
                            .getPositionForView(downView);

                    if (mPositionMarked == downIndex) {
                        // consume touches on the marked item
                        return true;
                    }
                }
                break;
            }

            mVelocityTracker.addMovement(motionEvent);
            // Units of 1000 give pixels per second, the same units as the ViewConfiguration fling
            // limits.
            mVelocityTracker.computeCurrentVelocity(1000);
            float velocityX = mVelocityTracker.getXVelocity();
            float deltaX = motionEvent.getRawX() - mDownX;

            // COMPLETE THE SWIPING MOTION
            // auto complete the swipe based on velocity and/or distance
            // traversed, otherwise bounce back
            boolean fastFling = ((mMinFlingVelocity < velocityX)
                    && (velocityX < mMaxFlingVelocity));
            boolean moreThanHalfWay = deltaX > (mList.getWidth() / 2);
            // The dragged row becomes the target of the show/hide animation.
            mAnimatingView = mDownView;
            if (moreThanHalfWay || fastFling) {
                markDeleted();
            }
            else {
                cancel();
            }
            // Per-gesture state is cleared and the tracker is recycled, ready for the next
            // ACTION_DOWN.
            mDownPosition = ListView.INVALID_POSITION;
            mDownView = null;
            mSwipeInterrupted = false;
            mVelocityTracker.recycle();
            mVelocityTracker = null;
            mDownX = 0;
            mSwiping = false;
            break;
        }

        case MotionEvent.ACTION_MOVE: {
            // if animating, movements don't matter
            if (mAnimatingDeletion) {
                EPOCLogger.e("Decay", "Move while animating");
                return true;
            }

            if (mVelocityTracker == null || mDownView == null) {
                break;
            }

            mVelocityTracker.addMovement(motionEvent);
            float deltaX = motionEvent.getRawX() - mDownX;
            // A swipe starts only for a rightward drag beyond the touch slop; leftward drags never
            // start one.
            if (!mSwiping
                    && (deltaX > mSlop)
                    && !mSwipeInterrupted) {
                mSwiping = true;
                // From here the list may not intercept the gesture for scrolling. An ACTION_CANCEL
                // sent straight to its onTouchEvent clears the row's pressed highlight.
                mList.requestDisallowInterceptTouchEvent(true);

                // Cancel ListView's touch (un-highlighting the item)
                MotionEvent cancelEvent = MotionEvent.obtain(motionEvent);
                // Keeps the original pointer index bits alongside the cancel action.
                cancelEvent
                        .setAction(MotionEvent.ACTION_CANCEL
                                | (motionEvent.getActionIndex() << MotionEvent.ACTION_POINTER_ID_SHIFT));
                mList.onTouchEvent(cancelEvent);
                cancelEvent.recycle();
            }

            if (mSwiping) {
                // Each move places the item deltaX to the right of the row's left edge and the
                // undo layout one list width to the left of it, so the two stay edge to edge.
                mUndo.setVisibility(View.VISIBLE);
                mItem.layout(
                        (int) (mDownView.getLeft() + deltaX),
                        mItem.getTop(),
                        (int) (mDownView.getLeft() + deltaX + mViewWidth),
                        mItem.getBottom());
                mUndo.layout(
                        (int) (mDownView.getLeft() + deltaX - mViewWidth),
                        mUndo.getTop(),
                        (int) (mDownView.getLeft() + deltaX),
                        mUndo.getBottom());
                // Consumed so the list does not also scroll or click on the drag.
                return true;
            }
            break;
        }
        }
        // Events not consumed above go on to the list's own touch handling.
        return false;
    }

    /**
     * Search for the top-most view in the touched location
     *
     * @param event
     *            the motion event
     * @return the top-most view found in the current list child view layout, or
     *         null if none found
     */
    private View getTouchedView(MotionEvent event) {
        Rect rect = new Rect();
        int childCount = mList.getChildCount();
        int[] listViewCoords = new int[2];
        mList.getLocationOnScreen(listViewCoords);
        // Raw screen coordinates are turned into list coordinates so they can be tested against
        // each child's hit rect.
        int x = (int) event.getRawX() - listViewCoords[0];
        int y = (int) event.getRawY() - listViewCoords[1];
        View child;
        for (int i = 0; i < childCount; i++) {
            child = mList.getChildAt(i);
            child.getHitRect(rect);
            if (rect.contains(x, y)) {
                // Position 0 is treated as a group title and never returned, so a press on it acts
                // like a press outside every row.
                if ((child == null)
                        || (mList.getPositionForView(child) == 0)) {
                    // disallow swiping of group title
                    child = null;
                }
                return child;
            }
        }
        return null;
    }

    /**
     * Locate the items that need to be animated and hide or show them
     * appropriately.
     *
     * @param position
     *            the position of the list item to mark/unmark
     */
    private View cacheSlidingViews(int position) {
        View listItem = mList.getChildAt(position
                - mList.getFirstVisiblePosition());
        if (listItem != null) {
            // Every row passed here must contain deletable_item_layout, undo_item_layout and a
            // view with id button, because these results are used without null checks.
            mItem = listItem
                    .findViewById(R.id.deletable_item_layout);
            mUndo = listItem
                    .findViewById(R.id.undo_item_layout);

            // initially hide the undo item
            mUndo.setVisibility(View.INVISIBLE);
            // The undo layout spans from minus the row width to the row's left edge, just off the
            // left side.
            mUndo.layout(
                    0 - listItem.getWidth(),
                    mUndo.getTop(),
                    listItem.getLeft(),
                    mUndo.getBottom());

            // set undo button click handler to undo deletion
            View undoButton = listItem.findViewById(R.id.button);
            // The undo button acts on whichever row is marked when it is clicked, not on this row
            // as such.
            undoButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    undo();
                }
            });
        }
        return listItem;
    }

    /**
     * Shows or hides the undo item view to reflect the state associated with
     * each list view position
     *
     * @param listItem
     *            the list view item to show or hide the undo view for
     * @param showUndoView
     *            true if the undo view should be shown, false to show the
     *            primary view
     */
    private void showUndoView(View listItem, boolean showUndoView) {
        if (listItem == null) {
            return;
        }

        View itemView = listItem
                .findViewById(R.id.deletable_item_layout);
        View undoView = listItem
                .findViewById(R.id.undo_item_layout);

        if ((undoView == null) || (itemView == null)) {
            return;
        }

        // Showing: the undo layout fills the row, and the item is placed one row width to the
        // right and set GONE.
        if (showUndoView) {
            undoView.layout(
                    listItem.getLeft(),
                    listItem.getTop(),
                    listItem.getRight(),
                    listItem.getBottom());
            itemView.layout(
                    listItem.getRight(),
                    listItem.getTop(),
                    listItem.getRight()
                            + listItem.getWidth(),
                    listItem.getBottom());
            itemView.setVisibility(View.GONE);
            undoView.setVisibility(View.VISIBLE);
        }
        else {

            // Hiding: the undo layout moves one row width to the left and goes GONE, and the item
            // fills the row again.
            undoView.layout(
                    listItem.getLeft()
                            - listItem.getWidth(),
                    listItem.getTop(),
                    listItem.getLeft(),
                    listItem.getBottom());
            itemView.layout(
                    listItem.getLeft(),
                    listItem.getTop(),
                    listItem.getRight(),
                    listItem.getBottom());
            itemView.setVisibility(View.VISIBLE);
            undoView.setVisibility(View.GONE);
        }

        listItem.requestLayout();
    }

    /**
     * Resets all mark/unmark delete views down list to their default states
     */
    private void resetViews() {
        int count = mList.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = mList.getChildAt(i);
            showUndoView(child, false);
            // Heights go back to WRAP_CONTENT, undoing any shrink left by the collapse animation.
            child.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            child.requestLayout();
        }
    }

    public void restoreMarkedItemView() {

        // All visible rows are reset first; then the marked row, if it is on screen, is cached
        // again and shows its undo view; off screen, cacheSlidingViews returns null and
        // showUndoView ignores it.
        resetViews();
        if (mPositionMarked != ListView.INVALID_POSITION) {
            View markedItem = cacheSlidingViews(mPositionMarked);
            showUndoView(markedItem, true);
        }
    }

    private void animateUndoView(boolean show) {
        Animation animation = obtainShowHideAnimation(show);
        mList.startAnimation(animation);
    }

    private void markDeleted() {
        // Any earlier mark was already moved to mPositionToDelete on ACTION_DOWN, so this only
        // replaces an empty mark.
        mPositionMarked = mDownPosition;
        animateUndoView(true);
    }

    private void cancel() {
        // Slides the item back over the undo layout and leaves no row marked.
        animateUndoView(false);
        mPositionMarked = ListView.INVALID_POSITION;
    }

    /**
     * Delete the quick text marked to be deleted, and resets it's mark
     */
    private void delete() {
        if (mPositionToDelete != ListView.INVALID_POSITION) {
            if (mListener != null) {
                // if the hidden item comes before the marked one,
                // decrement marked position to keep it pointing to
                // the correct entry
                if (mPositionToDelete < mPositionMarked) {
                    mPositionMarked--;
                }
                Animation animation = obtainDeleteAnimation(mPositionToDelete);
                // When the row is off screen there is no animation, and the queued position is
                // dropped without calling onDelete.
                if (animation != null) {
                    mAnimatingDeletion = true;
                    mList.startAnimation(animation);
                }
                else {
                    mAnimatingDeletion = false;
                    mPositionToDelete = ListView.INVALID_POSITION;
                }
            }
            else {
                EPOCLogger
                        .e("Swiper",
                                "Error deleting quick text. Delete callback is not registered.");
            }
        }
    }

    private void undo() {
        if (mPositionMarked != ListView.INVALID_POSITION) {
            // The marked row's views are cached again and made the animation target, since mItem
            // and mUndo may point at another row by now.
            mAnimatingView = cacheSlidingViews(mPositionMarked);
            mPositionMarked = ListView.INVALID_POSITION;
            animateUndoView(false);
        }
        else {
            EPOCLogger
                    .e("Swiper",
                            "Error, undoing when there is nothing marked.");
        }
    }

    public void commit() {
        if (mPositionMarked != ListView.INVALID_POSITION) {
            // commit deleting the marked item
            mPositionToDelete = mPositionMarked;
            mPositionMarked = ListView.INVALID_POSITION;
            mDownView = null;
            resetViews();
            // Uses the same minus-one index as the animated path.
            mListener.onDelete(mPositionToDelete - 1);
            mPositionToDelete = ListView.INVALID_POSITION;
        }
    }

    /**
     * Delete callback interface for when the user has indicated they want to
     * delete a list item.
     */
    public interface OnDeleteListener {
        /**
         * Called when a list item should be deleted.
         *
         * @param index
         *            The position at which the item should be deleted.
         */
        View onDelete(int index);
    }
}
