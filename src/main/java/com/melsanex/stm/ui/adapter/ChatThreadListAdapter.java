/*
 * Backs a conversation-list view: each row shows one message thread's participants, subject, time
 * or send state, and a preview of its last message. getView reuses a recycled row when one is
 * passed in; a new row is inflated once and its child views are cached in a ViewHolder kept as the
 * row's tag. Every property is set on every bind, because a recycled row still carries the
 * previous thread's styling. updateDataList swaps the backing list between binds.
 */
package com.melsanex.stm.ui.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melsanex.stm.R;
import com.melsanex.stm.data.model.MessageThread;
import com.melsanex.stm.ui.custom.STProgressDots;
import com.melsanex.stm.util.STMUtil;

import java.util.ArrayList;

public class ChatThreadListAdapter extends BaseAdapter {
	
	ArrayList<MessageThread> chatThreadList;
	private Context context;

	/**
	 * Child views looked up once at inflation, so rebinding a recycled row skips the findViewById
	 * calls.
	 */
	public static class ViewHolder {
		TextView participants;
		TextView subject;
		TextView lastMessageDate;
		TextView lastMessageShortBody;
		TextView createdBy;
		STProgressDots dots;
	}
	
	public ChatThreadListAdapter(Context context,
			ArrayList<MessageThread> chatThreadList) {
		this.context = context;
		this.chatThreadList = chatThreadList;
	}

	@Override
	public int getCount() {
		
		// Both branches return the list size, so an empty list yields 0 either way.
		if(chatThreadList.size()!=0)
		{
			
			return 	chatThreadList.size();
	
		}else{
			
			return 0;
		}
		
	}
	
	public Object getItem(int position) {
		return chatThreadList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift whenever items are inserted or removed
		// ahead of a row.
		return position;
	}
	
    /**
     * Only the list reference is replaced; rows show the new data once the adapter's
     * data-set-changed notification runs.
     */
    public void updateDataList(ArrayList<MessageThread> newlist) {
       this.chatThreadList = newlist;
    }

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		// No recycled row: inflate a new one and cache its children in a holder stored as the tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.adap_msgthread_item, parent, false);

			holder = new ViewHolder();
			holder.participants = (TextView) convertView.findViewById(R.id.msgthread_participants);
			holder.subject = (TextView) convertView.findViewById(R.id.msgthread_subject);
			holder.lastMessageDate = (TextView) convertView.findViewById(R.id.msgthread_lastmsg_date);
			holder.createdBy = (TextView) convertView.findViewById(R.id.msgthread_lastparticipant);
			holder.dots = (STProgressDots) convertView.findViewById(R.id.dots);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		MessageThread thread = (MessageThread) getItem(position);
		
		int participantCount = thread.getParticipantCount();
		
		// Above three participants, the row shows two names plus a count of the rest. For example,
		// 5 participants named "A, B, C, D, E" split into five names and give "A, B + 2 " followed
		// by the "more" string, since otherCount is 5 - 3 = 2. If the joined names hold no ", ",
		// only the first name is shown.
		if (participantCount<=3){
			holder.participants.setText(thread.getParticipantNames(true, true));
			
		}else{
			String message="";
			
			String[] nameList = thread.getParticipantNames(true, true).split(", ");
			
			if (nameList != null && nameList.length > 0) {
				message = nameList[0];
				
				if (nameList.length > 1) {
					message += ", " + nameList[1];
					int otherCount=participantCount-3;
					if (nameList.length > 2) {
						message += " + " + otherCount + " " +  context.getResources().getString(R.string.more);
			        }
			    }
			}
			holder.participants.setText(message);
		}

		// A missing subject, or the literal text "null", hides the subject line and gives the
		// sender preview two lines instead of one.
		if(thread.getSubject()!=null && !(thread.getSubject().equals("null"))){
			holder.subject.setText(thread.getSubject().trim());
			holder.subject.setVisibility(View.VISIBLE);
			holder.createdBy.setMaxLines(1);
			holder.createdBy.setPadding(0, 0, 0, 0);
		}else{
			holder.subject.setVisibility(View.GONE);
			holder.createdBy.setMaxLines(2);
			holder.createdBy.setPadding(0, 0, 0, 0);
		}
		
		
		// Drafts show send progress rather than a time: state 4 shows a failure icon with empty
		// text, and any other draft state shows animated dots.
		if (thread.isDraft()) {
			// state 4: sending the conversation failed
			if (thread.getState() == 4) {
				holder.lastMessageDate.setVisibility(View.VISIBLE);
				holder.dots.setVisibility(View.GONE);
				holder.lastMessageDate.setText("");
				holder.lastMessageDate.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_text_fail, 0);

			} else {
				holder.lastMessageDate.setVisibility(View.GONE);
				holder.dots.setVisibility(View.VISIBLE);
				holder.dots.startDotAnimation();
            }

        } else {
			holder.lastMessageDate.setVisibility(View.VISIBLE);
			holder.lastMessageDate.setText(STMUtil.formatThreadTimestamp(thread.getLastNormalMessageDateObject()));
			holder.lastMessageDate.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			holder.dots.setVisibility(View.GONE);
        }
		
		// Unread threads get the unread text styles and a white background, and read threads get
		// the highlighted color. Both branches set every style because the row may be recycled
		// from the other kind.
		if(thread.isUnread())
		{
			holder.participants.setTextAppearance(context, R.style.List_Line1_Unread);
			holder.lastMessageDate.setTextAppearance(context, R.style.ChatList_Time_Unread);
			holder.subject.setTypeface(null, Typeface.NORMAL);
			convertView.setBackgroundColor(context.getResources().getColor(R.color.white));
		}
		else
		{
			holder.participants.setTextAppearance(context, R.style.List_Line1);
			holder.lastMessageDate.setTextAppearance(context, R.style.ChatList_Time);
			holder.subject.setTypeface(null, Typeface.NORMAL);
			convertView.setBackgroundColor(context.getResources().getColor(R.color.highlighted));

		}

		// Converts 1 dp into pixels for the time's bottom padding; for example, density 2.0 gives
		// 2 px.
		float scale = context.getResources().getDisplayMetrics().density;
		holder.lastMessageDate.setPadding(0, 0, 0, (int) (1 * scale));
		// The preview combines the last sender's name with the trimmed short body of the last
		// normal message.
		holder.createdBy.setText(STMUtil.setupMsgSenderShortBodyText(thread.getLastMessageSenderName(true),thread.getLastNormalMessageShortBody().trim()));
		
		return convertView;
	}
}
