/*
 * Binds the chat messages of one thread, read from a SQLCipher cursor, to list rows, and picks one
 * of five layouts for each message from the fragment type of its first segment. The cached cursor
 * base calls onGetObjectFromCursor to build each STMessage. That method peeks at the neighbouring
 * rows to mark whether the message ends a run from one sender and whether it starts a new day, and
 * the bind methods turn those flags into bottom padding and a date header. changeCursor reloads
 * the thread's seen-by list, which getSeenBy scans for every bound row. Facesheets load lazily and
 * refresh the whole list when one arrives, photos come from a shared bubble cache, and resend taps
 * go to the listener given to setOnResendListener.
 */
package com.melsanex.stm.ui.adapter;

import android.content.Context;
import android.view.Gravity;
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
import com.melsanex.stm.bus.STBusViewFullsize;
import com.melsanex.stm.data.model.STFacesheet;
import com.melsanex.stm.data.model.STMessage;
import com.melsanex.stm.data.model.STMessageSegment;
import com.melsanex.stm.data.model.STSeenByItem;
import com.melsanex.stm.data.securedb.CachedCursorAdapter;
import com.melsanex.stm.io.net.colleagues.ProfilePicLoader;
import com.melsanex.stm.ui.STBaseFragmentActivity;
import com.melsanex.stm.ui.custom.FacesheetBubbleView;
import com.melsanex.stm.ui.custom.ImageBubbleView;
import com.melsanex.stm.ui.custom.STAvatarIcon;
import com.melsanex.stm.ui.custom.SpeechBubbleView;
import com.melsanex.stm.util.STMUtil;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.Cursor;

public class ChatAdapter extends CachedCursorAdapter<STMessage> {

    /**
     * Passed to the CachedCursorAdapter constructor as its size argument.
     */
    private static final int MESSAGE_CACHE_SIZE = 100;

    private ImageBubbleCache mPhotoCache = null;
    /**
     * Read receipts for the whole thread. The field stays null until changeCursor gets a cursor
     * with at least one row, and is replaced on each such call.
     */
    private ArrayList<STSeenByItem> mSeenBy = null;
    /**
     * Keyed by message id. Its update listener, set in the constructor, rebinds every visible row
     * once a facesheet finishes loading.
     */
    private FacesheetLazyLoader mFacesheetCache = new FacesheetLazyLoader();

    private STBaseFragmentActivity context;
    private OnResendListener mResendListener;
    private ProfilePicLoader profilePicLoader;

    /**
     * Bottom padding for the last message of a run. mSmallPadding separates consecutive messages
     * from the same sender on the same day.
     */
    private int mNormalPadding;
    private int mSmallPadding;

    /**
     * Receives the message whose resend view was tapped, for messages in state -1 or 4.
     */
    public interface OnResendListener {
        void onResend(STMessage msg);
    }

    public ChatAdapter(STBaseFragmentActivity context, Cursor c) {
        super(context, c, MESSAGE_CACHE_SIZE);
        this.context = context;
        mPhotoCache = ImageBubbleCache.getInstance();
        profilePicLoader = ProfilePicLoader.getInstance(context);

        mNormalPadding = (int) context.getResources().getDimension(R.dimen.chat_message_spacing);
        mSmallPadding = (int) context.getResources().getDimension(
                R.dimen.chat_message_sequence_spacing);

        // notifyDataSetChanged makes rows that were bound before their facesheet existed bind
        // again and read the loaded value from the cache.
        mFacesheetCache.setOnUpdateListener(new LazyLoadingCache.OnUpdateListener() {

            @Override
            public void onUpdate(int id, Object facesheet) {
                EPOCLogger.d("Facesheet loaded");
                // TODO Shouldn't we check if the data is still relevant?
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public void changeCursor(Cursor cursor) {
        super.changeCursor(cursor);

        // Only the first row is read, and its thread id selects which seen-by entries to load. An
        // empty or null cursor keeps the previous list.
        if (cursor != null && cursor.moveToFirst()) {
            try {
                STMessage message = getObjectFromCursor(cursor);
                if (message != null) {
                    mSeenBy = STAppControl.getInstance().getDatabase()
                            .getSeenByForMessageThread(message.getMessageThreadId());
                }
            } catch (EPOCException e) {
                EPOCLogger.e("ChatAdapter", "Cannot instantiate the adapter", e);
            }
        }
    }

    @Override
    public STMessage onGetObjectFromCursor(Cursor cursor) {
        if (cursor == null) {
            return null;
        }

        try {
            STMessage message = STMessage.objectFromCursor(cursor);
            if (!cursor.isLast()) {
                cursor.moveToNext();
                STMessage next = STMessage.objectFromCursor(cursor);
                // A run also ends when the next message is not a normal message or was sent on a
                // different day, so event rows and day changes each restore the full spacing.
                boolean lastInSeries = next.getSenderId() != message.getSenderId()
                        || !next.isNormalMessage()
                        || !STMUtil.isSameDay(next.getSentDateObject(),
                                message.getSentDateObject());
                message.setLastInSeries(lastInSeries);
                cursor.moveToPrevious();
            } else {
                message.setLastInSeries(true);
            }

            // The first row always gets a date header. A later row gets one only when the previous
            // row's sent date falls on a different day.
            if (!cursor.isFirst()) {
                cursor.moveToPrevious();
                STMessage previous = STMessage.objectFromCursor(cursor);
                boolean firstThisDay = !STMUtil.isSameDay(previous.getSentDateObject(),
                        message.getSentDateObject());
                message.setFirstThisDay(firstThisDay);
                cursor.moveToNext();
            } else {
                message.setFirstThisDay(true);
            }

            return message;
        } catch (EPOCException e) {
            EPOCLogger.e("ChatAdapter", "Can't hydrate message from cursor", e);
        }
        // Only reached after an EPOCException. A null result is mapped to the MESSAGE layout by
        // getViewTypeFromMessage.
        return null;
    }

    @Override
    public int getItemViewType(int position) {
        // The base class shares this cursor, so the original position is restored to avoid
        // disturbing whatever row it was reading.
        Cursor cursor = getCursor();
        int initialPosition = cursor.getPosition();
        cursor.moveToPosition(position);
        STMessage message = getObjectFromCursor(cursor);
        int type = getViewTypeFromMessage(message);
        cursor.moveToPosition(initialPosition);
        return type;
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface ViewType {
        /**
         * These values must stay within 0 to getViewTypeCount() - 1, because the list recycles
         * views by these indices.
         */
        int MESSAGE = 0, ATTACHMENT = 1, EVENT = 2, FACESHEET = 3, UNKNOWN = 4;
    }

    /**
     * These three fragment types become centred event rows instead of bubbles. bindEvent formats
     * text for each of them.
     */
    private boolean isEvent(String type) {
        return type.equals("added") || type.equals("left") || type.equals("started");
    }

    protected @ViewType
    int getViewTypeFromMessage(STMessage message) {

        // A message that could not be built, or that has no segments, falls back to the plain
        // message layout, so a row is still produced.
        if (message == null) {
            return ViewType.MESSAGE;
        }

        List<STMessageSegment> segments = message.getMessageSegments();
        if (segments == null || segments.isEmpty()) {
            EPOCLogger.e("MsgListCursorAdapter: message contains zero segments");
            return ViewType.MESSAGE;
        }

        // Only the first segment decides the layout. A message with segments [attachment, text]
        // gets ATTACHMENT, and one whose first type is none of those listed gets UNKNOWN.
        String type = segments.get(0).getFragmentType();
        if (type.equals("text") || type.equals("drug")) {
            return ViewType.MESSAGE;
        } else if (type.equals("attachment")) {
            return ViewType.ATTACHMENT;
        } else if (isEvent(type)) {
            return ViewType.EVENT;
        } else if (type.equals("facesheet")) {
            return ViewType.FACESHEET;
        } else {
            return ViewType.UNKNOWN;
        }
    }

    @Override
    public View newView(Context context, STMessage message, ViewGroup parent) {

        // UNKNOWN shares the message layout, and bindView tells the two apart through
        // setIsSupportedType. The default branch is taken only for values outside the five
        // constants, which getViewTypeFromMessage never returns.
        @ViewType
        int type = getViewTypeFromMessage(message);
        switch (type) {
        case ViewType.FACESHEET:
            return inflateFacesheet(context, parent);
        case ViewType.ATTACHMENT:
            return inflatePhoto(context, parent);
        case ViewType.EVENT:
            return inflateEvent(context, parent);
        case ViewType.MESSAGE:
        case ViewType.UNKNOWN:
            return inflateMessage(context, parent);
        default:
            return null;
        }
    }

    /**
     * Generates the view for messages consisting only of text content
     * 
     * @return The view that is created
     */
    private View inflateMessage(Context context, ViewGroup parent) {
        View root = LayoutInflater.from(context).inflate(R.layout.adap_chat_message, parent, false);
        MessageHolder holder = new MessageHolder();
        holder.bubble = (SpeechBubbleView) root.findViewById(R.id.bubble);
        holder.avatar = (STAvatarIcon) root.findViewById(R.id.msg_avatar);
        holder.seenBy = (TextView) root.findViewById(R.id.msg_seenby_text);
        holder.date = (TextView) root.findViewById(R.id.msg_sent_date);
        holder.resend = (ImageView) root.findViewById(R.id.resend);
        holder.root = root;
        // bindView reads this holder back from the tag. Recycled views come from the same view
        // type, so the cast there matches the holder created here.
        root.setTag(holder);

        return root;
    }

    /**
     * Generates the view for photo attachments. Prepares a {@link ImageBubbleView} that takes its
     * images from the photo cache.
     * 
     * @return The view that is created
     */
    private View inflatePhoto(Context context, ViewGroup parent) {
        View root = LayoutInflater.from(context).inflate(R.layout.adap_chat_photo, parent, false);
        PhotoHolder holder = new PhotoHolder();
        holder.bubble = (ImageBubbleView) root.findViewById(R.id.bubble);
        // The image source is set once per inflated view and stays with it through recycling.
        holder.bubble.setImageSource(mPhotoCache);
        holder.avatar = (STAvatarIcon) root.findViewById(R.id.msg_avatar);
        holder.seenBy = (TextView) root.findViewById(R.id.msg_seenby_text);
        holder.resend = (ImageView) root.findViewById(R.id.resend);
        holder.date = (TextView) root.findViewById(R.id.msg_sent_date);
        holder.root = root;

        root.setTag(holder);
        return root;
    }

    /**
     * The event layout has no avatar, seen-by or resend view, so its holder does not extend
     * BaseHolder and the handle* helpers other than handleFirstThisDay do not apply.
     */
    private View inflateEvent(Context context, ViewGroup parent) {
        View root = LayoutInflater.from(context).inflate(R.layout.adap_chat_event, parent, false);
        EventHolder holder = new EventHolder();
        holder.text = (TextView) root.findViewById(R.id.event_text);
        holder.date = (TextView) root.findViewById(R.id.msg_sent_date);

        root.setTag(holder);
        return root;
    }

    private View inflateFacesheet(Context context, ViewGroup parent) {
        View root = LayoutInflater.from(context).inflate(R.layout.adap_chat_facesheet, parent,
                false);
        FacesheetHolder holder = new FacesheetHolder();
        holder.bubble = (FacesheetBubbleView) root.findViewById(R.id.bubble);
        holder.avatar = (STAvatarIcon) root.findViewById(R.id.msg_avatar);
        holder.seenBy = (TextView) root.findViewById(R.id.msg_seenby_text);
        holder.date = (TextView) root.findViewById(R.id.msg_sent_date);
        holder.resend = (ImageView) root.findViewById(R.id.resend);
        holder.root = root;

        root.setTag(holder);
        return root;
    }

    @Override
    public void bindView(View view, Context context, STMessage message) {

        @ViewType
        int type = getViewTypeFromMessage(message);

        switch (type) {

        // MESSAGE && UNKNOWN belong to the same layout
        case ViewType.MESSAGE:
            // Both MESSAGE and UNKNOWN rows use MessageHolder. Only the supported flag on the
            // bubble differs before the shared bindMessage.
            MessageHolder holder = (MessageHolder) view.getTag();
            holder.bubble.setIsSupportedType(true);
            bindMessage(view, message);
            break;
        case ViewType.UNKNOWN:
            MessageHolder holder2 = (MessageHolder) view.getTag();
            holder2.bubble.setIsSupportedType(false);
            bindMessage(view, message);
            break;
        case ViewType.EVENT:
            bindEvent(view, context, message);
            break;
        case ViewType.FACESHEET:
            bindFacesheet(view, message);
            break;
        case ViewType.ATTACHMENT:
            bindPhoto(view, message);
            break;
        default:
            EPOCLogger.e("View Type not defined");
        }
    }

    private void bindFacesheet(View view, STMessage message) {
        FacesheetHolder holder = (FacesheetHolder) view.getTag();
        holder.id = message.getMessageId();
        // The cache lookup uses the message id stored in the holder. When the load finishes, the
        // listener from the constructor triggers a rebind that picks up the result.
        STFacesheet facesheet = mFacesheetCache.getItem(holder.id); // Lazily load it
        holder.bubble.setImageSource(mPhotoCache);
        holder.bubble.setFacesheet(facesheet, message);

        handleAvatar(message, holder);
        handleLastInSeries(message, holder);
        handleSeenBy(message, holder);
        handleFirstThisDay(message, holder.date);
        displayProgress(message, holder);
    }

    private void bindMessage(View view, STMessage message) {
        MessageHolder holder = (MessageHolder) view.getTag();
        holder.bubble.setMessage(message);
        // Accessibility reads the bubble's rendered text rather than raw segment data.
        view.setContentDescription(holder.bubble.getText());

        handleAvatar(message, holder);
        handleLastInSeries(message, holder);
        handleSeenBy(message, holder);
        handleFirstThisDay(message, holder.date);
        displayProgress(message, holder);

    }

    private void bindPhoto(View view, final STMessage message) {
        PhotoHolder holder = (PhotoHolder) view.getTag();
        holder.bubble.setMessage(message);
        // Only photos in state 3 open full size through the fragment bus. Other states clear the
        // listener, so a recycled view cannot keep the click target of a different message.
        if (message.getState() == 3) {
            holder.bubble.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    context.getFragmentBus().send(new STBusViewFullsize(message.getPhotoId()));
                }
            });
        } else {
            holder.bubble.setOnClickListener(null);
        }

        // Unlike handleAvatar, this sets initials only and does not request a profile picture.
        if (message.isMyMessage()) {
            holder.avatar.setVisibility(View.INVISIBLE);
        } else {
            holder.avatar.setVisibility(View.VISIBLE);
            holder.avatar.setType(STAvatarIcon.AVATAR_TYPE_COLLEAGUE);
            holder.avatar.setText(getInitials(message.getSenderName(false)));
        }

        // The content description is the bare message id, built by concatenating it to an empty
        // string.
        view.setContentDescription("" + message.getMessageId());

        handleLastInSeries(message, holder);
        handleSeenBy(message, holder);
        handleFirstThisDay(message, holder.date);
        displayProgress(message, holder);
    }

    private void bindEvent(View view, Context context, STMessage message) {

        EventHolder holder = (EventHolder) view.getTag();
        //Event view - USER LEFT and USER JOINED events sentence handled here
        List<STMessageSegment> segments = message.getMessageSegments();
        if (segments != null && !segments.isEmpty()) {
            view.setVisibility(View.VISIBLE);
            STMessageSegment event = segments.get(0);
            String sender = STMUtil.capitalize(message.getSenderName(true));
            //First segment of new thread
            if (event.getFragmentType().equals("started")) {              
                String startedConversation = context.getResources().getString(
                        R.string._started_a_conversation_with_);
				// The order is the started-conversation resource string, then the added user
				// names, then a comma and the capitalised sender name.
				holder.text.setText(String.format("%s%s, %s", startedConversation,
                        event.getUserNamesForUserIDs(true, false), sender));
            } else if (event.getFragmentType().equals("left")) {
				String leftConversation = context.getResources().getString(
                        R.string._left_the_conversation);
                // The sender name comes first and the left-the-conversation string follows
                // directly, with no separator added in code.
                holder.text.setText(String.format("%s%s",  sender, leftConversation));
            } else if (event.getFragmentType().equals("added")) {
                String userNamesForUserIDs = event.getUserNamesForUserIDs(true, false);
                EPOCLogger.d("Sender is: " + sender);
                String addedByString = context.getResources().getString(
                        R.string._added_by_);
				// The added names come first, then the added-by resource string, then the sender.
				holder.text.setText(String.format("%s%s%s",userNamesForUserIDs, addedByString, sender));
            }
        } else {
            view.setVisibility(View.GONE);
        }

        handleFirstThisDay(message, holder.date);
    }

    /**
     * Only the bottom padding changes. The left, top and right values are read back from the view
     * so they are kept as they are.
     */
    private void handleLastInSeries(STMessage message, BaseHolder holder) {
        if (message.isLastInSeries()) {
            holder.root.setPadding(holder.root.getPaddingLeft(), holder.root.getPaddingTop(),
                    holder.root.getPaddingRight(), mNormalPadding);
        } else {
            holder.root.setPadding(holder.root.getPaddingLeft(), holder.root.getPaddingTop(),
                    holder.root.getPaddingRight(), mSmallPadding);
        }
    }

    private void handleFirstThisDay(STMessage message, TextView date) {
        if (message.isFirstThisDay()) {
            date.setVisibility(View.VISIBLE);
            // The header shows the weekday, month and day of the message's sent date, formatted
            // with the pattern "EEE, MMM dd".
            date.setText(STMUtil.formatSimpleDate(message.getSentDateObject(), "EEE, MMM dd"));
        } else {
            date.setVisibility(View.GONE);
        }
    }

    /**
     * The label aligns right under the user's own messages and left under others. An empty or null
     * result hides it.
     */
    private void handleSeenBy(STMessage message, BaseHolder holder) {
        String seenBy = getSeenBy(message);
        if (seenBy != null && !seenBy.isEmpty()) {
            holder.seenBy.setVisibility(View.VISIBLE);
            holder.seenBy.setText(seenBy);
            if (message.isMyMessage()) {
                holder.seenBy.setGravity(Gravity.RIGHT);
            } else {
                holder.seenBy.setGravity(Gravity.LEFT);
            }
        } else {
            holder.seenBy.setVisibility(View.GONE);
        }
    }
    
    private void handleAvatar(STMessage message, BaseHolder holder) {
    	// Messages from this fixed sender name get the bundled launcher drawable, passed as
    	// "local:" followed by its resource id, instead of a profile picture URL.
    	final String ATHENA_TEXT_TEAM = "athenaText Team";
    	boolean isAthenaTextTeam = message.getSenderName(false).equals(ATHENA_TEXT_TEAM);    	
    	if (message.isMyMessage()) {
    		holder.avatar.setVisibility(View.INVISIBLE);
    	} else {
    		holder.avatar.setVisibility(View.VISIBLE);
    		holder.avatar.setType(STAvatarIcon.AVATAR_TYPE_COLLEAGUE);
    		holder.avatar.setText(getInitials(message.getSenderName(false)));
    		if (isAthenaTextTeam) {
    			String imageUri = "local:" + String.valueOf(R.drawable.ic_launcher);
    			profilePicLoader.loadProfilePicForMessageThread(holder.avatar,imageUri);
    		} else {
    			profilePicLoader.loadProfilePicForMessageThread(holder.avatar,message.getSenderProfilePicUrl());
    		}
    	}
    }
    

    /**
     * The click handler reads mResendListener when tapped, so a listener set after binding still
     * receives the message.
     */
    private void setupResendButton(final STMessage message, View resendView) {
        // Resend button if the message failed
        if (message.isMyMessage()) {
            resendView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mResendListener != null) {
                        mResendListener.onResend(message);
                    }
                }
            });

            if (message.getState() == 4) {
                resendView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Lists each reader whose last read message id equals this message's id, leaving out the
     * sender. A reader with first name F and last name Lname adds "F L", and a reader with no last
     * name adds only "F". Entries are joined with ", " and then given the seen-by prefix string.
     * Drafts return an empty string, so handleSeenBy hides the label.
     */
    private String getSeenBy(STMessage message) {
        if (message.isDraft()) {
            return "";
        }

        int messageId = message.getMessageId();
        String seenBy = "";

        for (STSeenByItem seen : mSeenBy) {

            // With a message id of 1, the loop stops at its first entry, so no names are
            // collected.
            if (messageId == 1) {
                break;
            }
            if (seen.getLastReadMsgId() == messageId) {
                if (seen.getUserId() != message.getSenderId()) {
                    String lastName = seen.getlName();
                    if (!seenBy.isEmpty()) {
                        seenBy += ", ";
                    }
                    seenBy += seen.getfName()
                            + (lastName == null || lastName.isEmpty() ? "" : " "
                                    + lastName.substring(0, 1));
                }
            }
        }

        if (!seenBy.isEmpty()) {
            seenBy = context.getResources().getString(R.string.seen_by_prefix) + seenBy;
        }

        return seenBy;
    }

    /**
     * For the user's own messages, states -1 and 4 show the resend view and record a tracker
     * event, while states 1 to 3 hide it. Any other state is only logged and leaves the view's
     * visibility as it was. Messages from others always hide the view.
     */
    private void displayProgress(STMessage message, BaseHolder holder) {

        // Display resend button
        if (message.isMyMessage()) {
        	switch (message.getState()) {
            case -1:
            case 4:
                holder.resend.setVisibility(View.VISIBLE);
                setupResendButton(message, holder.resend);
                // Fires on every bind of a row in state -1 or 4, including when the list scrolls
                // back to it or refreshes.
                STAppControl.getInstance().getSTCLTracker().trackViewAppeared(CLConstants.CLView.STMConversationView, String.valueOf(1), "failureFlag");
                break;

            case 1:
            case 2:
            case 3:
                holder.resend.setVisibility(View.GONE);
                break;
            default:
                EPOCLogger.e("MsgListCursorAdapter Unexpected message state: "
                        + message.getState());
        	}
        } else {
            holder.resend.setVisibility(View.GONE);
        }

    }

    /**
     * @return Initials for that name: its first letter and the letter after the first space
     */
    private String getInitials(String name) {
        if (name != null) {
            String nameTrimmed = name.trim();
            if (!nameTrimmed.isEmpty()) {
                String name2Chars = nameTrimmed.substring(0, 1);
                int positionSpace = nameTrimmed.indexOf(" ");
                if (positionSpace > 0 && positionSpace < nameTrimmed.length() - 1) {
                    // Second letter after the space
                    name2Chars = name2Chars.concat(nameTrimmed.substring(positionSpace + 1,
                            positionSpace + 2));
                }
                return name2Chars;
            }
        }
        return "";

    }

    @Override
    public int getViewTypeCount() {
        // We have different layouts for MESSAGE && FACESHEET && UNKNOWN && ATTACHMENT && EVENT,
        // i.e. 5 different layouts
        return 5;
    }

    /**
     * Replaces any earlier listener. Passing null makes resend taps do nothing.
     */
    public void setOnResendListener(OnResendListener listener) {
        mResendListener = listener;
    }

    /**
     * Holds the fields shared by the message, photo and facesheet holders, so handleAvatar,
     * handleSeenBy, handleLastInSeries and displayProgress accept any of them.
     */
    public class BaseHolder {
        ImageView resend;
        TextView date;
        TextView seenBy;
        View root;
        STAvatarIcon avatar;
    }

    public class MessageHolder extends BaseHolder {
        SpeechBubbleView bubble;

    }

    public class PhotoHolder extends BaseHolder {
        ImageBubbleView bubble;

    }

    public class EventHolder {
        TextView text;
        TextView date;
    }

    public class FacesheetHolder extends BaseHolder {
        /**
         * Holds the id of the message last bound to this row. It is the key for the facesheet
         * cache.
         */
        public int id;
        public FacesheetBubbleView bubble;
    }
}
