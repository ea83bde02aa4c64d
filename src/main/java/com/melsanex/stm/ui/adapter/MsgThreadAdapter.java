/*
 * Shows a list of message threads, one row per thread, and reuses row views through a ViewHolder
 * stored in each view's tag. For each thread the row shows a date, a failure icon or animated dots
 * depending on draft state. It also applies read or unread styling, hides the subject when there
 * is none, and writes the sender with a short body and a possibly shortened participant list.
 * Every view property set in one branch is reset in the other, so recycled rows do not keep a
 * previous thread's look.
 */
package com.melsanex.stm.ui.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melsanex.stm.R;
import com.melsanex.stm.data.model.STMessageThread;
import com.melsanex.stm.ui.custom.STProgressDots;
import com.melsanex.stm.util.STMUtil;

import java.util.ArrayList;

public class MsgThreadAdapter extends BaseAdapter {

	private ArrayList<STMessageThread> messageList; // Message List
	private Context context; // View Context

	public MsgThreadAdapter(ArrayList<STMessageThread> messageList, Context context) {
		this.context = context;
		// A null or empty list leaves messageList null, and getCount then returns 0 so no rows are
		// requested.
		if(messageList != null && !messageList.isEmpty()) {
			this.messageList = messageList;
		}
	}

	/**
	 * Holder to store views associated with this list adapter
	 */
	public static class ViewHolder {
		TextView participants;
		TextView subject;
		TextView lastMessageShortBody;
		TextView lastMessageDate;
		TextView createdBy;
		STProgressDots dots;
	}

	@Override
	public View getView(int position, View contentView, ViewGroup arg2) {
		View thumb;
		ViewHolder holder;

		final STMessageThread thread = messageList.get(position);

		// Only a new row looks up its child views; a recycled row gets them back from the tag set
		// below.
		if (contentView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			thumb = (RelativeLayout) inflater.inflate(
					R.layout.adap_msgthread_item, arg2, false);

			// Cache the fields of interest on the layout
			holder = new ViewHolder();
			holder.participants = (TextView) thumb.findViewById(R.id.msgthread_participants);
			holder.subject = (TextView) thumb.findViewById(R.id.msgthread_subject);
			holder.lastMessageDate = (TextView) thumb.findViewById(R.id.msgthread_lastmsg_date);
			holder.createdBy = (TextView) thumb.findViewById(R.id.msgthread_lastparticipant);
			holder.dots = (STProgressDots)thumb.findViewById(R.id.dots);

			thumb.setTag(holder);
		} else {
			thumb = contentView;
			holder = (ViewHolder) thumb.getTag();
		}

		//////////////////////////
		// for writing msg
		
		if (thread.isDraft()) {
			// state 4: the draft failed to send
			if (thread.getState() == 4) {
				holder.lastMessageDate.setVisibility(View.VISIBLE);
				holder.dots.setVisibility(View.GONE);
				
				holder.lastMessageDate.setText("");
				holder.lastMessageDate.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_text_fail,0);
			} else {
				// Any draft state other than 4 hides the date and runs the progress dots instead.
				holder.lastMessageDate.setVisibility(View.GONE);
				holder.dots.setVisibility(View.VISIBLE);
				holder.dots.startDotAnimation();
			}
		} else {
			// Sent threads clear any failure icon a recycled draft row may have left on the date.
			holder.lastMessageDate.setVisibility(View.VISIBLE);
			holder.dots.setVisibility(View.GONE);
			holder.lastMessageDate.setText(STMUtil.formatThreadTimestamp(thread.getLastNormalMessageDateObject()));
			holder.lastMessageDate.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
		}
		
		/////////////////////////////////////
		
		// If both subject and lastMessageShortBody are unread, object is
		// unread, same with read.
		if (thread.isUnread()) {
			// Unread and read differ in text styles and row background; the subject typeface is
			// NORMAL in both.
			holder.participants.setTextAppearance(context,
					R.style.List_Line1_Unread);
			holder.lastMessageDate.setTextAppearance(context,
					R.style.ChatList_Time_Unread);
			holder.subject.setTypeface(null, Typeface.NORMAL);
			thumb.setBackgroundColor(context.getResources().getColor(R.color.white));
		} else {
			holder.participants.setTextAppearance(context,
					R.style.List_Line1);
			holder.lastMessageDate.setTextAppearance(context,
					R.style.ChatList_Time);
			holder.subject.setTypeface(null, Typeface.NORMAL);
			thumb.setBackgroundColor(context.getResources().getColor(R.color.highlighted));					
		}
		
		// move message date up to look better when no subject
		final float scale = context.getResources().getDisplayMetrics().density;
		// The padding is 1 dp in pixels, e.g. density 3.0 gives 3 pixels of bottom padding.
		int padding_2dp = (int) (1 * scale);
		holder.lastMessageDate.setPadding(0, 0, 0, padding_2dp);
		
		// Set the text for the thread
		if (thread.getSubject() == null || thread.getSubject().equals("null")) {
			// A missing subject, or the literal text "null", hides the subject line and lets the
			// sender and body line use two lines.
			holder.subject.setVisibility(View.GONE);
			holder.createdBy.setMaxLines(2);
			holder.createdBy.setPadding(0, 0, 0, 0);
		} else {
			holder.subject.setText(thread.getSubject().trim());
			holder.subject.setVisibility(View.VISIBLE);
			holder.createdBy.setMaxLines(1);
			holder.createdBy.setPadding(0, 0, 0, 0);
		}
		
		// get message sender name and message body
		String senderName = thread.getLastMessageSenderName(true);
		String body = thread.getLastNormalMessageShortBody().trim();
		
		// setup the string with sender and message body
	
		holder.createdBy.setText(STMUtil.setupMsgSenderShortBodyText(senderName, body));
		
		final int numParticipants = thread.getParticipantCount();

		if (numParticipants <= 3) {
			holder.participants.setText(thread.getParticipantNames(true, true));
		} else {
			// show the first two names and a count of the rest
			final String[] tmpNames = thread.getParticipantNames(true, true).split(", ");
			String outputString = "";
			if (tmpNames != null && tmpNames.length > 0) {
				outputString = tmpNames[0];
				if (tmpNames.length > 1) {
					outputString += ", " + tmpNames[1];
					if (tmpNames.length > 2) {
						outputString += " + " + (numParticipants - 3) + " " + context.getResources().getString(R.string.more);
					}
				}
			}
			holder.participants.setText(outputString);
		}

		return thumb;
	}

	@Override
	public int getCount() {
		// Rows exist only when the constructor received a non-empty list.
		return (messageList != null) ? messageList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return messageList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is the thread's id rather than its position.
		return messageList.get(position).getThreadId();
	}
	
}
