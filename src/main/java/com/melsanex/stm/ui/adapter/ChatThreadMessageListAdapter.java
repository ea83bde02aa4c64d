/*
 * Fills one conversation's message list, choosing a layout for each message from the fragment type
 * of its first segment: a text bubble, a photo bubble, a one-line event, a facesheet card, or a
 * bubble flagged as unsupported. getView gives the message the current participant list, picks the
 * type, reuses or inflates a row via the type's holder class, then binds it. Shared helpers set
 * the avatar, bottom spacing, seen-by line, day header and resend button on each kind of row. The
 * participant list drives event names and seen-by text. Facesheets come through a lazy cache whose
 * update callback redraws the list. Resend taps go to the listener given to setOnResendListener.
 */
package com.melsanex.stm.ui.adapter;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melsanex.cl.CLConstants;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.R;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.bus.STBusViewFullsize;
import com.melsanex.stm.data.model.Message;
import com.melsanex.stm.data.model.STFacesheet;
import com.melsanex.stm.data.model.STMessageSegment;
import com.melsanex.stm.data.model.STParticipant;
import com.melsanex.stm.data.model.STSeenByItem;
import com.melsanex.stm.io.net.colleagues.ProfilePicLoader;
import com.melsanex.stm.ui.STBaseFragmentActivity;
import com.melsanex.stm.ui.custom.FacesheetBubbleView;
import com.melsanex.stm.ui.custom.ImageBubbleView;
import com.melsanex.stm.ui.custom.STAvatarIcon;
import com.melsanex.stm.ui.custom.SpeechBubbleView;
import com.melsanex.stm.user.STUser;
import com.melsanex.stm.util.STMUtil;

import java.util.ArrayList;
import java.util.List;

public class ChatThreadMessageListAdapter extends BaseAdapter {
	
	private STBaseFragmentActivity context;
	private ArrayList<Message> messageListForThread;
	private ArrayList<STParticipant> participants;
	
	private ChatAdapter.OnResendListener mResendListener;
	private ProfilePicLoader profilePicLoader;
	
	private int mNormalPadding;
	private int mSmallPadding;

	/**
	 * Views common to bubble rows; event rows use EventHolder instead, which holds only text and
	 * date.
	 */
	public static class BaseHolder {
		TextView date;
		View root;
		ImageView resend;
		STAvatarIcon avatar;
		TextView seenBy;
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
		 * Message id of the facesheet bound to this row, used as the key into the facesheet cache.
		 */
		public int id;
		
		public FacesheetBubbleView bubble;
	}

	/**
	 * Type codes run from 0 to UNSUPPORTED_TYPE with no gaps, which is why getViewTypeCount
	 * returns UNSUPPORTED_TYPE + 1.
	 */
	private static final int MESSAGE_TYPE = 0;
	private static final int PHOTO_TYPE = 1;
	private static final int EVENT_TYPE = 2;
	private static final int FACESHEET_TYPE = 3;
	private static final int UNSUPPORTED_TYPE = 4;

	private ImageBubbleCache mPhotoCache = null;
	private ArrayList<STSeenByItem> mSeenBy = null;

	private STUser loggedInUser = null;

	private FacesheetLazyLoader mFacesheetCache = new FacesheetLazyLoader();
	
	public ChatThreadMessageListAdapter(STBaseFragmentActivity context,
			ArrayList<Message> messageListForThread, ArrayList<STParticipant> participants) {
		this.context = context;
		this.messageListForThread = messageListForThread;
		this.participants=participants;
		
		mPhotoCache = ImageBubbleCache.getInstance();
		
		profilePicLoader = ProfilePicLoader.getInstance(context);
		
		mNormalPadding = (int) context.getResources().getDimension(R.dimen.chat_message_spacing);
		mSmallPadding = (int) context.getResources().getDimension(R.dimen.chat_message_sequence_spacing);
		
		// When a facesheet finishes loading, the whole list is redrawn, so bindFacesheet runs
		// again and fetches the loaded item from the cache.
		mFacesheetCache.setOnUpdateListener(new LazyLoadingCache.OnUpdateListener() {
			@Override
			public void onUpdate (int position, Object data) {
				EPOCLogger.d("Facesheet loaded");
                
				notifyDataSetChanged();
			}
		});
	}
		
	@Override
	public int getCount() {		
		if(messageListForThread.size()!=0)
		{
			return 	messageListForThread.size();	
		}else{
			return 0;
		}		
	}
	
	public Message getItem(int position) {
		return messageListForThread.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Five layouts: message, photo, event, facesheet and unsupported.
		return UNSUPPORTED_TYPE + 1;
	}
	
	/**
	 * Only the first segment decides the type. A null message, or one with no segments, falls back
	 * to MESSAGE_TYPE. For example, a first segment of type "left" gives EVENT_TYPE, and "drug"
	 * renders as a text bubble.
	 */
	private int getViewTypeFromMessage (Message m) {
		int ret = MESSAGE_TYPE;
		
		if (m != null) {
			List lst = m.getMessageSegments();
			
			if (lst != null && !lst.isEmpty()) {
				String type = ((STMessageSegment) lst.get(0)).getFragmentType();
				
				if (type.equals("text") || type.equals("drug")) {
					ret = MESSAGE_TYPE;
				} else if (type.equals("attachment")) {
					ret = PHOTO_TYPE;
				} else if (isEvent(type)) {
					ret = EVENT_TYPE;
				} else if (type.equals("facesheet")) {
					ret = FACESHEET_TYPE;
				} else {
					ret = UNSUPPORTED_TYPE;
				}
			} else {
				EPOCLogger.e("ChatThreadMessageListAdapter: message contains zero segments");
			}
		}
		
		return ret;
	}
	
    /**
     * Like setParticipants, this only swaps the reference; the rows change once the data set is
     * reported as changed.
     */
    public void updateDataList(ArrayList<Message> newlist) {
       this.messageListForThread = newlist;
    }
    
    public void setParticipants(ArrayList<STParticipant> newlist) {
       this.participants = newlist;
    }
	
	private boolean isEvent(String fragmentType) {
		return fragmentType.equals("added") ||
			   fragmentType.equals("left") ||
			   fragmentType.equals("started");
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Log.e("CHATTHRDMSGLISTADAP>> ", ">> ");	

		// Participants are set on every bind, so the message looks up names from the list held
		// when the row is drawn.
		Message m = getItem(position);
			
		//need to include the participants from the conversation
		//so we can look up the names of the people joining/leaving
		m.setParticipants(participants); 
		
		int intType = getViewTypeFromMessage(m);

		// Each inflate helper returns the recycled view only if its tag holds the matching holder
		// class; otherwise it inflates a new row. This keeps a cast from failing when a row of
		// another type is passed in.
		switch (intType) {
		case EVENT_TYPE:
			convertView = inflateEvent(context, convertView, parent);
  		    bindEvent(convertView, context, m);
			
			break;
		case MESSAGE_TYPE:
			convertView = inflateMessage(context, convertView, parent);
			MessageHolder msgHolder = (MessageHolder) convertView.getTag();
			// The supported flag is set on every bind because an unsupported row may have been
			// recycled into this slot.
			msgHolder.bubble.setIsSupportedType(true);

			bindMessage(convertView, m);
			
			break;
		case PHOTO_TYPE:
						
			convertView = inflatePhoto(context, convertView, parent);
			bindPhoto(convertView, m);
			
			break;
		case FACESHEET_TYPE:
			
			convertView = inflateFacesheet(context, convertView, parent);
			// Reads the same list entry as m, by position.
			bindFacesheet(convertView, messageListForThread.get(position));

			break;
		case UNSUPPORTED_TYPE:
			
			convertView = inflateMessage(context, convertView, parent);
			MessageHolder msgHolder3 = (MessageHolder) convertView.getTag();
			msgHolder3.bubble.setIsSupportedType(false);
			
			bindMessage(convertView, m);
			
			break;
		default:
			EPOCLogger.e("View Type not defined");		
			convertView = null;
			break;	
		}
		
		return convertView;
	}
	
	/**
	 * The facesheet comes from the lazy cache under this message's id. The update listener set in
	 * the constructor redraws the list when data arrives, and this bind then runs again.
	 */
	private void bindFacesheet (View convertView, Message m) {
		FacesheetHolder holder = (FacesheetHolder) convertView.getTag();
		
		holder.id = m.getMessageId();
		STFacesheet f = mFacesheetCache.getItem(holder.id);
		
		holder.bubble.setImageSource(mPhotoCache);
		holder.bubble.setFacesheet(f, m);
		
		handleAvatar(m, holder);
		handleLastInSeries(m, holder);
		handleSeenBy(m, holder);
		handleFirstThisDay(m, holder.date);
		displayProgress(m, holder);
	}
	
	private void bindMessage(View convertView, Message m) {
		MessageHolder holder = (MessageHolder) convertView.getTag();
		holder.bubble.setMessage(m);
		
		// The bubble's text doubles as the row's accessibility description.
		convertView.setContentDescription(holder.bubble.getText());

		handleAvatar(m, holder);
		handleLastInSeries(m, holder);
		handleSeenBy(m, holder);
		handleFirstThisDay(m, holder.date);
		displayProgress(m, holder);
	}
	
	/**
	 * Only the user's own messages can show resend. States -1 and 4 show it, wire its click and
	 * record a failure view with the tracker; states 1 to 3 hide it. Any other state is logged and
	 * leaves the button's visibility as it was. Messages from others always hide it.
	 */
	private void displayProgress(final Message msg, BaseHolder holder) {
		if (msg.isMyMessage()) {
			switch (msg.getState()) {
				case -1:
				case 4:
					holder.resend.setVisibility(View.VISIBLE);
					
					setupResendButton(msg, holder.resend);
					
					STAppControl.getInstance().getSTCLTracker()
        					.trackViewAppeared(CLConstants.CLView.STMConversationView, String.valueOf(1), "failureFlag");

					break;
				case 1:
				case 2:
				case 3:
					holder.resend.setVisibility(View.GONE);					
					break;
				default:
					EPOCLogger.e("MsgListCursorAdapter Unexpected message state: " + msg.getState());
					
					break;
			}
		} else {
			holder.resend.setVisibility(View.GONE);
		}
	}
	
	private void setupResendButton(final Message msg, View resend) {
		// sanity check
		if (msg.isMyMessage()) {
			// The listener field is read at click time, so a listener set after binding still
			// receives the tap.
			resend.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mResendListener != null) {
						mResendListener.onResend(msg);
					}
				}
			});
			
			if (msg.getState() == 4) {
				resend.setVisibility(View.VISIBLE);
			}
		}				
	}
	
	public void setOnResendListener (ChatAdapter.OnResendListener l) {
		mResendListener = l;
	}
	
	/**
	 * With no segments the row is hidden. Otherwise the first segment's type chooses the sentence:
	 * "started" puts the string resource, the named users and then the sender; "left" gives the
	 * sender followed by the left text; "added" gives the added users, the added-by text, then the
	 * sender.
	 */
	private void bindEvent(View convertView, Context context, Message m) {
		EventHolder holder = (EventHolder) convertView.getTag();
		
		List segments = m.getMessageSegments();
		
		if (segments != null && !segments.isEmpty()) {
			convertView.setVisibility(View.VISIBLE);
			
			STMessageSegment seg = (STMessageSegment) segments.get(0);
			
			String senderName = STMUtil.capitalize(m.getSenderName(true));
			
			if (seg.getFragmentType().equals("started")) {		
				String of = context.getResources().getString(R.string._started_a_conversation_with_);
			
				holder.text.setText(String.format("%s%s, %s", of, seg.getUserNamesForUserIDsWith(participants, true, false), 
						senderName));
			} else if (seg.getFragmentType().equals("left")) {
				String left = context.getResources().getString(R.string._left_the_conversation);
				
				holder.text.setText(String.format("%s%s", senderName, left));
			} else if (seg.getFragmentType().equals("added")) {
				
				String fullName = seg.getUserNamesForUserIDsWith(participants, true, false);
				
				String added = context.getResources().getString(R.string._added_by_);
				
				holder.text.setText(String.format("%s%s%s", fullName, added, senderName));
			}
		} else {
			convertView.setVisibility(View.GONE);
		}
		
		handleFirstThisDay(m, holder.date);
	}
	
	/**
	 * Joins every participant except the current user, in list order, with ", ", each as first
	 * name plus last initial. For example, Ann Lee and Bo Park give "Ann L, Bo P".
	 */
	private String getParticipantNames() {
		StringBuilder combinedParticipantNames=new StringBuilder();
	    int currentUserId = Integer.parseInt(STUser.getCurrentUser().userID());
	    
		for (STParticipant participant : participants){
	        if(participant.getUserId()!= currentUserId){
	        	String firstName=participant.getFirstName();
	        	String lastName=participant.getLastName();
	        	if(combinedParticipantNames.length() >0 ){
	        		combinedParticipantNames.append(", ");
	        	}
	        	combinedParticipantNames.append(getDisplayName(participant.getFirstName(), participant.getLastName(), true));
	        }
	    }
		
		return ""+combinedParticipantNames.toString();
	}
	
	/**
	 * With abbreviation, "Ann" and "Lee" give "Ann L", and a null last name gives just "Ann".
	 * Without it, the two names are joined with a space.
	 */
	private String getDisplayName(String first, String last, boolean abbreviateLastname) {
		String name="";
		
		if (abbreviateLastname){
			if (last != null) {
				char initial = last.substring(0, 1).charAt(0);
				name=first+ " " + initial;
			} else {
				name=first;
			}
		}else{
			name=first+" "+last;
		}
		
		return name;
	}
	
	
	private void bindPhoto(View convertView, final Message m) {
		
		PhotoHolder holder = (PhotoHolder) convertView.getTag();
		
		holder.bubble.setMessage(m);
		
        // Only state 3 makes the photo tappable; the tap posts a full-size view request for the
        // photo id on the activity's fragment bus. Other states clear the listener, so a recycled
        // bubble never keeps an older message's tap.
        if (m.getState() == 3) {
        	holder.bubble.setOnClickListener(new View.OnClickListener() {
        		@Override
        		public void onClick(View v) {
        			context.getFragmentBus().send(new STBusViewFullsize(m.getPhotoId()));
        		}	
        	});
        } else {
        	holder.bubble.setOnClickListener(null);
        }
		
		
		if (m.isMyMessage()) {
			holder.avatar.setVisibility(View.INVISIBLE);
		} else {
			holder.avatar.setVisibility(View.VISIBLE);
			holder.avatar.setType(STAvatarIcon.AVATAR_TYPE_COLLEAGUE);
			holder.avatar.setText("Name of sender");
			holder.avatar.setText(getInitials(m.getSenderName(false)));
		
		}
		
		// The message id serves as the row's accessibility description.
		convertView.setContentDescription("" + m.getMessageId());

		handleLastInSeries(m, holder);
		handleSeenBy(m, holder);
		handleFirstThisDay(m, holder.date);
	}
	
	private void handleAvatar(Message m, BaseHolder holder) {
		// Messages from one fixed sender name load a local launcher drawable for the avatar;
		// others use the sender's profile picture URL.
		boolean isAthenaTeamMessage = m.getSenderName(false).equals("athenaText Team");
		
		if (m.isMyMessage()) {
			// INVISIBLE rather than GONE keeps the avatar's space, so own-message bubbles stay
			// aligned.
			holder.avatar.setVisibility(View.INVISIBLE);
		} else {
			holder.avatar.setVisibility(View.VISIBLE);
			holder.avatar.setType(STAvatarIcon.AVATAR_TYPE_COLLEAGUE);
			holder.avatar.setText("FName LName");
			holder.avatar.setText(getInitials(m.getSenderName(false)));
			
			if(isAthenaTeamMessage) {
				String url = "local:" + R.drawable.ic_launcher;
				
				this.profilePicLoader.loadProfilePicForMessageThread(holder.avatar, url);				
				
			} else {
				this.profilePicLoader.loadProfilePicForMessageThread(holder.avatar, m.getSenderProfilePicUrl());
			}
		}
	}
	
	/**
	 * Takes the first character and the character right after the first space. For example, "Mary
	 * Jo Smith" gives "MJ", and " Bob " trims to "Bob", giving "B". A null or blank name gives "".
	 */
	private String getInitials(String str) {
		String initials = "";
		
		if (str != null && !str.trim().isEmpty()) {
			str = str.trim();
			
			initials = str.substring(0, 1);

			int index = str.indexOf(" ");

			// The bounds check makes sure a character follows the space before it is read.
			if (index > 0 && index < str.length() - 1) {
            	initials = initials.concat(str.substring(index + 1, index + 2));
			}
		}
		
		return initials;
	}
	
	/**
	 * The seen-by line aligns right under the user's own messages and left under others'; it is
	 * hidden when no one qualifies.
	 */
	private void handleSeenBy(Message m, BaseHolder holder) {
		String seenBy = getSeenBy(m);
		
		if (seenBy != null && !seenBy.isEmpty()) {
			holder.seenBy.setVisibility(View.VISIBLE);
			holder.seenBy.setText(seenBy);
			
			if (m.isMyMessage()) {
				holder.seenBy.setGravity(Gravity.RIGHT);
			} else {
				holder.seenBy.setGravity(Gravity.LEFT);
			}
		} else {
			holder.seenBy.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Lists the participants whose last read message is this one, skipping the current user and
	 * the message's sender; each is shown as first name plus last initial. For example, if Ann Lee
	 * last read message 42 and someone else sent it, message 42 gets the seen_by_prefix string
	 * followed by "Ann L". Drafts, a null participant list and no readers all give "".
	 */
	private String getSeenBy(Message m) {
		String ret = "";
		
		if (!m.isDraft()) {
			// iterate through this.participants, add the names
			// where the last_read value equals the message ID
			// but not the message that this user created
			if (participants != null) {
				String names = "";

				for (STParticipant p : participants) {
					if (p.getUserId() != Integer.valueOf(STUser.getCurrentUser().userID()).intValue()) {					
						if (p.getLastReadMessageId() == m.getMessageId() && m.getSenderId() != p.getUserId()) {
							if (!names.isEmpty()) {
								names += ", ";
							}
						
							String first = p.getFirstName();
							String last = p.getLastName();
						
							names += first + ((last != null && !last.isEmpty()) ? (" " + last.substring(0, 1)) : "");
						}
					}

				}
			
				if (!names.isEmpty()) {
					ret = context.getResources().getString(R.string.seen_by_prefix) + names;
				} else {
					ret = names;
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * Only the bottom padding changes, and the other three are read back from the view. The last
	 * message of a series gets normal spacing, and earlier ones get the tighter sequence spacing.
	 */
	private void handleLastInSeries(Message m, BaseHolder holder) {
		if (m.isLastInSeries()) {
			holder.root.setPadding(holder.root.getPaddingLeft(), holder.root.getPaddingTop(), holder.root.getPaddingRight(), mNormalPadding);
		} else {
			holder.root.setPadding(holder.root.getPaddingLeft(), holder.root.getPaddingTop(), holder.root.getPaddingRight(), mSmallPadding);
		}
	}
	
	/**
	 * The date header appears only on the first message of a day, formatted as abbreviated
	 * weekday, abbreviated month and two-digit day.
	 */
	private void handleFirstThisDay(Message m, TextView dateView) {
		if (m.isFirstThisDay()) {
			dateView.setVisibility(View.VISIBLE);
        	dateView.setText(STMUtil.formatSimpleDate(m.getSentDateObject(), "EEE, MMM dd"));
		} else {
			dateView.setVisibility(View.GONE);
		}
	}
	
	private View inflateMessage(Context context, View convertView, ViewGroup parent) {		
		if (convertView != null && convertView.getTag() instanceof MessageHolder) {
			// reuse the recycled view as is
		} else {
			convertView = LayoutInflater.from(context).inflate(R.layout.adap_chat_message, parent, false);
			
			MessageHolder holder = new MessageHolder();
			
			holder.bubble = (SpeechBubbleView) convertView.findViewById(R.id.bubble);
			holder.avatar = (STAvatarIcon) convertView.findViewById(R.id.msg_avatar);
			holder.seenBy = (TextView) convertView.findViewById(R.id.msg_seenby_text);
			holder.date = (TextView) convertView.findViewById(R.id.msg_sent_date);
			holder.resend = (ImageView) convertView.findViewById(R.id.resend);
			holder.root = convertView;
			
			convertView.setTag(holder);
		}
		
		return convertView;
	}
	
	private View inflatePhoto (Context ctx, View convertView, ViewGroup parent) {	
		
		if (convertView != null && convertView.getTag() instanceof PhotoHolder) {
			// reuse the recycled view as is
		} else {
			convertView = LayoutInflater.from(ctx).inflate(R.layout.adap_chat_photo, parent, false);
			
			PhotoHolder holder = new PhotoHolder();
			
			holder.bubble = (ImageBubbleView) convertView.findViewById(R.id.bubble);
			// The photo cache is attached once, at inflation, so recycled photo rows keep it.
			holder.bubble.setImageSource(mPhotoCache);
			holder.avatar = (STAvatarIcon) convertView.findViewById(R.id.msg_avatar);
			holder.seenBy = (TextView) convertView.findViewById(R.id.msg_seenby_text);
			holder.resend = (ImageView) convertView.findViewById(R.id.resend);
			holder.date = (TextView) convertView.findViewById(R.id.msg_sent_date);
			holder.root = convertView;
			
			convertView.setTag(holder);
		}
		
		return convertView;
	}
	
	private View inflateEvent(Context context, View convertView, ViewGroup parent) {		
		if (convertView != null && convertView.getTag() instanceof EventHolder) {
			// reuse the recycled view as is
		} else {
			convertView = LayoutInflater.from(context).inflate(R.layout.adap_chat_event, parent, false);
			
			EventHolder holder = new EventHolder();
			
			holder.text = (TextView) convertView.findViewById(R.id.event_text);
			holder.date = (TextView) convertView.findViewById(R.id.msg_sent_date);
			
			convertView.setTag(holder);
		}
		
		return convertView;
	}
	
	private View inflateFacesheet(Context context, View convertView, ViewGroup parent) {
		if (convertView != null && convertView.getTag() instanceof FacesheetHolder) {
			// reuse the recycled view as is
		} else {
			convertView = LayoutInflater.from(context).inflate(R.layout.adap_chat_facesheet, parent, false);
			
			FacesheetHolder holder = new FacesheetHolder();
			
			holder.bubble = (FacesheetBubbleView) convertView.findViewById(R.id.bubble);
			holder.avatar = (STAvatarIcon) convertView.findViewById(R.id.msg_avatar);
			holder.seenBy = (TextView) convertView.findViewById(R.id.msg_seenby_text);
			holder.date = (TextView) convertView.findViewById(R.id.msg_sent_date);
			holder.resend = (ImageView) convertView.findViewById(R.id.resend);
			holder.root = convertView;
			
			convertView.setTag(holder);
		}
		
		return convertView;
	}
}
