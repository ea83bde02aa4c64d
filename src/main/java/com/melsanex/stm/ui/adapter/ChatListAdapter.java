package com.melsanex.stm.ui.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melsanex.epocexception.EPOCException;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.R;
import com.melsanex.stm.data.model.STMessageThread;
import com.melsanex.stm.data.securedb.CachedCursorAdapter;
import com.melsanex.stm.ui.STBaseFragmentActivity;
import com.melsanex.stm.ui.custom.STProgressDots;
import com.melsanex.stm.util.STMUtil;

import net.sqlcipher.Cursor;

/**
 * Adapter for the conversation list. Each cursor row becomes an STMessageThread.
 */
public class ChatListAdapter extends CachedCursorAdapter<STMessageThread> {

    private static final int MESSAGE_CACHE_SIZE = 100;

    private Context context;

    public ChatListAdapter(STBaseFragmentActivity context, Cursor c) {
        super(context, c, MESSAGE_CACHE_SIZE);
        this.context = context;
    }

    /**
     * Returns null when the row cannot be hydrated; the error is logged.
     */
    @Override
    public STMessageThread onGetObjectFromCursor(Cursor cursor) {
        try {
            return STMessageThread.objectFromCursor(cursor);
        } catch (EPOCException e) {
            EPOCLogger.e("ChatListAdapter", "Couldn't hydrate thread", e);
            return null;
        }
    }

    @Override
    public View newView(Context context, STMessageThread thread, ViewGroup parent) {
        View root = LayoutInflater.from(context).inflate(R.layout.adap_msgthread_item, parent,
                false);
        ViewHolder holder = new ViewHolder();
        holder.participants = (TextView) root.findViewById(R.id.msgthread_participants);
        holder.subject = (TextView) root.findViewById(R.id.msgthread_subject);
        holder.lastMessageDate = (TextView) root.findViewById(R.id.msgthread_lastmsg_date);
        holder.createdBy = (TextView) root.findViewById(R.id.msgthread_lastparticipant);
        holder.dots = (STProgressDots) root.findViewById(R.id.dots);
        root.setTag(holder);

        return root;
    }

    @Override
    public void bindView(View view, Context context, STMessageThread thread) {
        ViewHolder holder = (ViewHolder) view.getTag();

        // Last message progress ans sent date
        if (thread.isDraft()) {
            // For drafts in state 4 the date view shows only the failure icon with empty text.
            // Other drafts replace the date with animated dots.
            if (thread.getState() == 4) {
                // Show error
                holder.lastMessageDate.setVisibility(View.VISIBLE);
                holder.dots.setVisibility(View.GONE);
                holder.lastMessageDate.setText("");
                holder.lastMessageDate.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                        R.drawable.ic_text_fail, 0);
            } else {
                // Show animated dots
                holder.lastMessageDate.setVisibility(View.GONE);
                holder.dots.setVisibility(View.VISIBLE);
                holder.dots.startDotAnimation();
            }
        } else {
            // Date of last message
            holder.lastMessageDate.setVisibility(View.VISIBLE);
            holder.lastMessageDate.setText(STMUtil.formatThreadTimestamp(thread
                    .getLastNormalMessageDateObject()));

            // Clears any failure icon left on a recycled row.
            holder.lastMessageDate.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            holder.dots.setVisibility(View.GONE);
        }

        // Background and font for unread messages
        if (thread.isUnread()) {
            // Both branches set every style explicitly, so recycled rows never keep the previous
            // row's unread look.
            holder.participants.setTextAppearance(context, R.style.List_Line1_Unread);
            holder.lastMessageDate.setTextAppearance(context, R.style.ChatList_Time_Unread);
            holder.subject.setTypeface(null, Typeface.NORMAL);
            view.setBackgroundColor(context.getResources().getColor(R.color.white));
        } else {
            holder.participants.setTextAppearance(context, R.style.List_Line1);
            holder.lastMessageDate.setTextAppearance(context, R.style.ChatList_Time);
            holder.subject.setTypeface(null, Typeface.NORMAL);
            view.setBackgroundColor(context.getResources().getColor(R.color.highlighted));
        }
        // One density-independent pixel in pixels, truncated. A density of 2.0 gives 2 px and 1.5
        // gives 1 px.
        holder.lastMessageDate.setPadding(0, 0, 0,
                (int) (context.getResources().getDisplayMetrics().density * 1f));

        // A literal "null" string is treated the same as a missing subject.
        if (thread.getSubject() == null || thread.getSubject().equals("null")) {
            holder.subject.setVisibility(View.GONE);
            // If the message has a subject, the content is on one line. Otherwise on
            // two lines
            holder.createdBy.setMaxLines(2);
            holder.createdBy.setPadding(0, 0, 0, 0);
        } else {
            holder.subject.setText(thread.getSubject().trim());
            holder.subject.setVisibility(View.VISIBLE);
            holder.createdBy.setMaxLines(1);
            holder.createdBy.setPadding(0, 0, 0, 0);
        }

        holder.createdBy.setText(STMUtil.setupMsgSenderShortBodyText(
                thread.getLastMessageSenderName(true), thread.getLastNormalMessageShortBody()
                        .trim()));

        // Participant's names
        int participantCount = thread.getParticipantCount();
        // Up to three participants are shown in full. With more, only the first two names appear,
        // followed by " + " plus the count minus 3 and the "more" string. For example, a count of
        // 5 gives "A, B + 2 " followed by that string.
        if (participantCount <= 3) {
            holder.participants.setText(thread.getParticipantNames(true, true));
        } else {
            // Relies on the names being joined with ", ".
            String[] par = thread.getParticipantNames(true, true).split(", ");
            String participants = "";
            if (par != null && par.length > 0) {
                participants = par[0];
                if (par.length > 1) {
                    participants += ", " + par[1];
                    if (par.length > 2)
                        participants += " + " + (participantCount - 3) + " "
                                + context.getResources().getString(R.string.more);
                }
            }
            holder.participants.setText(participants);
        }
    }

    /**
     * Returns the hydrated thread rather than the raw cursor.
     */
    @Override
    public Object getItem(int position) {
        return getObjectFromCursor((Cursor) super.getItem(position));
    }

    public static class ViewHolder {
        // Participants Names formatted
        TextView participants;

        // Chat subject
        TextView subject;

        // Date for the last message of that thread formatted
        TextView lastMessageDate;

        // Last message short body formatted for a one liner
        TextView lastMessageShortBody;

        // Last message sender and short body
        TextView createdBy;

        STProgressDots dots;
    }

}
