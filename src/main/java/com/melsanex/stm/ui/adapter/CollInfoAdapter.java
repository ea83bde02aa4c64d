/*
 * Builds a grouped card list for one colleague: a profile card showing name, specialty and
 * location, followed by a conversations card listing message threads. The constructor loads the
 * colleague row by id and sets the card backgrounds. It then adds the profile group before the
 * conversations group, so the profile card comes first. In the constructor, threads are fetched
 * synchronously on the calling thread. An AsyncTask path also exists, which fetches threads by
 * colleague alone and adds the conversations card when it finishes. mThreads is shared between
 * both fetch paths and setupConversationsCard.
 */
package com.melsanex.stm.ui.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.melsanex.epocexception.EPOCDBException;
import com.melsanex.epocexception.EPOCException;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.R;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.data.model.STColleague;
import com.melsanex.stm.data.model.STMessageThread;
import com.melsanex.stm.data.sqllite.STDataManager;
import com.melsanex.stm.user.STUser;

import java.util.ArrayList;

public class CollInfoAdapter extends GroupedListAdapter {
	
	STColleague mColleague = null;
	
	int mColleagueId;
	
	private ArrayList<STMessageThread> mThreads;
	
	private String userid;
	
    public CollInfoAdapter(Context context, int colleagueId) {
    	super(context);
    	mColleagueId = colleagueId;
    	userid = STUser.getCurrentUser().userID();
    	// getColleague returns null when no row matches or the query throws; setupSimpleCards and
    	// setupListCardsSync both dereference mColleague, so the id must name an existing row.
    	mColleague = getColleague(mColleagueId);
    	setHeaderResource(R.drawable.bg_card_top);
        setFooterResource(R.drawable.bg_card_bottom);
        setItemResource(R.drawable.bg_card_middle);
        
    	// The order of these calls sets the card order, because each call appends a group through
    	// addGroup.
    	setupSimpleCards();
    	setupListCardsSync();
    }
    
    /**
     * This method performs synchronous polling for conversations data and update the UI
     * once the data is available
     */
    private void setupListCardsSync()
    {
    	STDataManager db = STAppControl.getInstance().getDatabase();
    	userid = STUser.getCurrentUser().userID();
    	try 
    	{
        	EPOCLogger.v("----Getting the conversation for user id " + String.valueOf(mColleagueId));
        	
        	String currentUserId = STUser.getCurrentUser().userID();
        	// The query uses the colleague's user id, not the row id that was logged above, and
        	// filters threads to those with the current user. If it throws, mThreads keeps its
        	// prior value (null on the first build) and is still passed on.
        	mThreads = db.getMessageThreadsByColleagueAndUser(mColleague.getUserId(), currentUserId, null);
        }
        catch (EPOCDBException dbException)
        {
        	EPOCLogger.v("There was an exception!!!", dbException);
        }
    	
    	setupConversationsCard();
    }
    
    private void setupListCards() 
    {
    	GetMessageThreadInfoTask task = new GetMessageThreadInfoTask();
    	task.execute();
    }

    private void setupSimpleCards() {
        
    	LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        String title = mContext.getResources().getString(R.string.profile_title);
        View detailView = inflater.inflate(R.layout.adap_coll_info_profile, null);

        TextView name = (TextView) detailView.findViewById(R.id.card_name);
        name.setText(mColleague.getFullName());

        TextView specty = (TextView) detailView.findViewById(R.id.card_specialty);
        specty.setText(mColleague.getPrimarySpecialty() != null ? mColleague.getPrimarySpecialty() : "");

        String addy = "";
        // Don't display for clinical staff managed connections
        if (!(mColleague.isClinicalStaff() && mColleague.isEnterprise() == 1)) {
            if (mColleague.getCity() != null && mColleague.getState() != null) {
                addy = mColleague.getCity() + ", " + mColleague.getState();
            } else if (mColleague.getCity() != null) {
                addy = mColleague.getCity();
            } else if ((addy + mColleague.getState()) != null) {
                addy = mColleague.getState();
            }
        }
        TextView address = (TextView) detailView.findViewById(R.id.card_location);
        address.setText(addy);

        addGroup(new ListGroup(title, detailView));

        title = mContext.getResources().getString(R.string.profile_title);
    }
    
    /**
     * doInBackground runs off the UI thread and writes mThreads; onPostExecute then runs on the UI
     * thread and builds the card from it. Unlike the synchronous path, this query is not filtered
     * by the current user.
     */
    private class GetMessageThreadInfoTask extends AsyncTask<Void,Void,Void>
    {
    	@Override
    	protected void onPreExecute()
    	{
    		
    	}
    	
    	@Override
    	protected Void doInBackground(Void... params){
    		
    		STDataManager db = STAppControl.getInstance().getDatabase();
        	userid = STUser.getCurrentUser().userID();
        	try 
        	{
            	EPOCLogger.v("----Getting the conversation for user id " + String.valueOf(mColleagueId));
            	mThreads = db.getMessageThreadsByColleague(mColleague.getUserId(), null);
            }
            catch (EPOCDBException dbException)
            {
            	EPOCLogger.v("There was an exception!!!", dbException);
            }
    		
    		return null;
    	}
    	
    	@Override
        protected void onPostExecute(Void result)
        {
    		EPOCLogger.v("CollInfoAdapter: onPostExecute()");
    		setupConversationsCard();
        }
    }
    
    private void setupConversationsCard(){
    	// The thread list is wrapped in its own adapter and nested inside a ListGroup, so the
    	// conversations card renders through MsgThreadAdapter.
    	MsgThreadAdapter adapter = new MsgThreadAdapter(mThreads, mContext);
    	adapter.notifyDataSetChanged();
        this.notifyDataSetChanged();
    	String title = mContext.getResources().getString(R.string.conversations_title);
        addGroup(new ListGroup(title, adapter));
    }
    
    private STColleague getColleague(int colleagueId) {

        // Matches the _id column against mColleagueId; only the first returned row is used.
        String where = STDataManager.buildWhereClauseForColumn("_id", String.valueOf(mColleagueId));

        STColleague co = null;
        try {
            ArrayList<STColleague> c = STAppControl.getInstance().getDatabase().getColleagues(where, null);

            // A null or empty result leaves co null, the same outcome as a database exception.
            if (c != null && !c.isEmpty()) {
                co = c.get(0);
            }
        } catch (EPOCException e) {
            EPOCLogger.e("ColleagueInfoFragment: Couldn't get the colleague by colleagueId",
                    String.valueOf(mColleagueId), e);
        }

        return co;
    }

}
