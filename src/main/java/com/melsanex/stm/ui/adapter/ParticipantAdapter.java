/*
 * Lists the colleagues of one message thread, with a clickable button on each row. The constructor
 * reads the thread's colleagues and participants and sets each colleague's unsubscribed flag from
 * the participant with the same user id. getView inflates a row once through newView and fills it
 * on every call in bindView. Click handlers registered with addOnButtonClickListener are attached
 * during bindView to the view with the matching id, and each reports the row's current position.
 */
package com.melsanex.stm.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melsanex.epocexception.EPOCDBException;
import com.melsanex.epocexception.EPOCException;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.R;
import com.melsanex.stm.data.model.STColleague;
import com.melsanex.stm.data.model.STDataConstants;
import com.melsanex.stm.data.model.STMessageThread;
import com.melsanex.stm.data.model.STParticipant;
import com.melsanex.stm.ui.custom.STColleagueListEntry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ParticipantAdapter extends ArrayAdapter<STColleague> {
		
	/**
	 * Maps a view id inside the row to its handler; registering the same id again replaces the
	 * earlier handler, and a handler reaches an existing row only when that row is next bound.
	 */
	private HashMap<Integer, OnButtonClickListener> mListeners = new HashMap<Integer, OnButtonClickListener>();
	private int mThreadId ; 
	private int mItemLayout ;
	private Activity mActivity;
	private STMessageThread mThread;
	
	
	public ParticipantAdapter(Activity activity, int layoutResId, int threadId, STMessageThread thread) {
		super(activity, layoutResId);
		// Stays empty if the thread is null or its colleagues cannot be read, and the adapter then
		// shows nothing.
		List<STColleague> colleagues = new ArrayList<STColleague>();
		mThreadId = threadId;
		mItemLayout = layoutResId;
		mActivity = activity;
		mThread = thread;
		if (mThread != null) {
			try {
				colleagues = mThread.getColleagues(false);
			} catch (EPOCException e) {
				EPOCLogger.e("ParticipantAdapter", "Cannot instantiate the adapter", e);
			}
			List<STParticipant> participants = null;
			try {
				participants = mThread.getParticipants();
			} catch (EPOCDBException e) {
				EPOCLogger.e("ParticipantAdapter", "EPOCDB exception while getting participants", e);
			}
			// Each colleague is compared with every participant by user id; a colleague without a
			// matching participant keeps its existing flag.
			if (participants != null && !participants.isEmpty()) {
				for (STColleague colleague : colleagues) {
					for (STParticipant participant : participants) {
						if (colleague.getUserId() == participant.getUserId()) {
							colleague.setUnSubscribed(participant.getUnsubscribed() == 0 ? false : true);
						}
					}
				}
			}
		}
		addAll(colleagues);
	}
	
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}
	
	/**
	 * ArrayAdapter.addAll exists only from Honeycomb on, so older platforms add items one at a
	 * time; a null collection is ignored.
	 */
	@Override
	public void addAll(Collection<? extends STColleague> collection) {
		if (collection != null) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				for (STColleague colleague : collection) {
					add(colleague);
				}
			} else {
				super.addAll(collection);
			}
		}
	}
	
	/**
	 * Only colleagues in the available state count here; callers must check this themselves,
	 * because isEnabled keeps its default.
	 */
	public boolean isItemEnabled(int position) {
		return getItem(position).getAvailableState() == STDataConstants.AVAILABILITY_STATE_AVAILABLE ;
	}
	
	public void addOnButtonClickListener(int buttonId, OnButtonClickListener listener) {
		mListeners.put(buttonId, listener);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View view = convertView == null ? newView(position, parent) : convertView;
		bindView(view, position);
		
	    return view;
	}

	/**
	 * blockedLabel keeps the layout's initial text of coll_blocked, so bindView can restore it
	 * after an unsubscribed binding replaced it with the "left" string.
	 */
	protected View newView(int position, ViewGroup parent) {
		
	    LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(
	      Context.LAYOUT_INFLATER_SERVICE);
	  
	    View view = inflater.inflate(mItemLayout, parent, false);
	    
	    ViewHolder viewHolder = new ViewHolder();
	    viewHolder.name = (TextView)view.findViewById(R.id.coll_name);
	    viewHolder.statusText = (TextView) view.findViewById(R.id.coll_status);
	    viewHolder.newChatButton = (ImageView) view.findViewById(R.id.coll_button);
	    viewHolder.addButton = (ImageView) view.findViewById(R.id.coll_add_button);
	    viewHolder.position = position;
	    viewHolder.blockedText = (TextView) view.findViewById(R.id.coll_blocked);
	    viewHolder.blockedLabel = viewHolder.blockedText.getText();
	    view.setTag(viewHolder);
	    
	    return view;
	}
	
	/**
	 * Sets new click listeners on every bind, so a recycled row reports its current position
	 * rather than the one it was created for; ids not found in this row are skipped.
	 */
	private void attachButtonListeners(View view, final int pos) {
		Set<Map.Entry<Integer, OnButtonClickListener>> set = mListeners.entrySet();
		Iterator<Map.Entry<Integer, OnButtonClickListener>> iter = set.iterator();
		while (iter.hasNext()) {
			Map.Entry<Integer, OnButtonClickListener> elem = iter.next();
			
			final OnButtonClickListener listener = elem.getValue();
			
			View buttonView = view.findViewById(elem.getKey());
			if (buttonView != null) {
				buttonView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (listener != null) {
							listener.onButtonClick(pos);
						}
					}
				});
			}
		}
	}

	protected void bindView(View view, int position) {
		if (view != null) {
			ViewHolder holder = (ViewHolder) view.getTag();
			holder.position = position;
			STColleague colleague = getItem(position);
			// Wraps the colleague only to reuse the entry's status value and status text.
			STColleagueListEntry entry = new STColleagueListEntry(colleague, mActivity);
			
			attachButtonListeners(view, position);
			
		    holder.isColleague = colleague.getIsColleague();
		    
		    holder.name.setText(colleague.getFullName());
		    
		    holder.status = entry.getStatus();
		    // The status and blocked lines start hidden on each bind because rows are recycled;
		    // the branches below show what applies.
		    holder.statusText.setVisibility(View.GONE);
		    holder.blockedText.setVisibility(View.GONE);
		    
		    // Anyone whose colleague flag is not 1 gets the add button instead of the chat button.
		    if (colleague.getIsColleague() != 1) {
		    	holder.newChatButton.setVisibility(View.GONE);
		    	holder.addButton.setVisibility(View.VISIBLE);
		    } else {
		    	holder.addButton.setVisibility(View.GONE);
		    	// status 4: blocked, 0: chat available, 1: chat available with status text
		    	if (entry.getStatus() == STDataConstants.AVAILABILITY_STATE_BLOCKEDBYCOLLEAGUE) {
			    	holder.blockedText.setText(holder.blockedLabel);
			    	holder.blockedText.setVisibility(View.VISIBLE);
			    	holder.newChatButton.setVisibility(View.GONE);
			    } else {
			    	if (entry.getStatus() == STDataConstants.AVAILABILITY_STATE_AVAILABLE) {
				    	holder.newChatButton.setVisibility(View.VISIBLE);
			    	} else if (entry.getStatus() == STDataConstants.AVAILABILITY_STATE_BUSY) {
			    		holder.newChatButton.setVisibility(View.VISIBLE);
			    		holder.statusText.setVisibility(View.VISIBLE);
				    	holder.statusText.setText(entry.getStatusText(true));
			    	} else {
			    		holder.newChatButton.setVisibility(View.GONE);
			    	}
			    } 
		    }

		    // Having left the thread overrides the branches above; INVISIBLE, unlike GONE, keeps
		    // the hidden views' space in the row.
		    if (colleague.isUnSubscribed()) {
		    	holder.blockedText.setVisibility(View.VISIBLE);
		    	holder.blockedText.setText(mActivity.getString(R.string.left));
		    	holder.statusText.setVisibility(View.INVISIBLE);
		    	holder.newChatButton.setVisibility(View.INVISIBLE);
		    }
		}
	}
  
	/**
	 * Non-static, so each holder belongs to an adapter instance; position and status are refreshed
	 * on each bind.
	 */
	public class ViewHolder
	{
		TextView name;
		TextView statusText;
		ImageView newChatButton;
		ImageView addButton;
		int isColleague;
		int position;
		int status;
		TextView blockedText;
		CharSequence blockedLabel;
	}
	
	public interface OnButtonClickListener {
		void onButtonClick(int pos);
	}
}
