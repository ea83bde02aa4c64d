/*
 * Lists locally stored colleague requests with status 2 through a CollRequestAdapter, and finishes
 * the host activity when there are none. On pause, the adapter's changes are committed. The commit
 * listener then reads requests with status 100 from the database and sends a
 * NetReqUpdateColleagueConnnection with value 3 for each.
 */
package com.melsanex.stm.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.melsanex.epocexception.EPOCException;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.R;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.data.model.STColleagueRequest;
import com.melsanex.stm.data.sqllite.STDataManager;
import com.melsanex.stm.io.net.colleagues.NetReqUpdateColleagueConnnection;
import com.melsanex.stm.ui.adapter.CollRequestAdapter;

import net.sqlcipher.Cursor;

public class DismissedRequestsFragment extends STBaseFragment {

	View mView;
	/**
	 * Created only when the status-2 query returns rows; it stays null otherwise, and onPause
	 * checks for that.
	 */
	CollRequestAdapter adap;
	
	
	public static DismissedRequestsFragment newInstance() {
		return new DismissedRequestsFragment();
	}

	// +------------------------------------------------------------------------------------+
	// | LIFECYCLE CALLBACK METHODS AND HELPERS |
	// +------------------------------------------------------------------------------------+

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		mView = inflater.inflate(R.layout.frag_dismissed_requests, container,
				false);

		setupList();

		return mView;
	}
	
	/*
	 * When we leave, this is when we'll submit a batch to the server.
	 * (non-Javadoc)
	 * @see androidx.fragment.app.Fragment#onPause()
	 */
	@Override
	public void onPause() {
		super.onPause();
		// Committing here ties the server upload to leaving the screen, not to each individual
		// change.
		if (adap != null) {
			adap.commitChanges();
		}
	}
	

	private void uploadColleagueRequests() {

		// With no database available, nothing is uploaded.
		STDataManager manager = STAppControl.getInstance().getDatabase();
		if (manager != null) {
			Cursor reqs = null;
			try {
				reqs = manager
						.getColleagueRequestWithStatusCursor(100);

				// The cursor is walked from first to last; one request is built and sent per row.
				if (reqs != null && reqs.getCount() > 0) {
					reqs.moveToFirst();
					while (!reqs.isAfterLast()) {
						STColleagueRequest c = STColleagueRequest
								.objectFromCursor(reqs);

						new NetReqUpdateColleagueConnnection(
								c.getRequestUserId(),
								3)
								.send(this);

						reqs.moveToNext();
					}
				}
			} catch (EPOCException ex) {
				// An EPOCException stops the loop; requests already sent are not undone. The
				// finally block still closes the cursor.
				EPOCLogger.e("Failed to upload accepted connection requests");
			} finally {
				if (reqs != null) {
					reqs.close();
				}
			}
		}

	}
	

	private void setupList() {

		ListView collRequestList = (ListView) mView
				.findViewById(R.id.colllist_list);
		STDataManager manager = STAppControl.getInstance().getDatabase();
		if (manager != null) {
			try {
				Cursor dismissedRequests = manager
						.getColleagueRequestWithStatusCursor(2);

				if (dismissedRequests != null && dismissedRequests. getCount() > 0) {

					// The cursor is handed to the adapter and is not closed here, unlike the empty
					// case below.
					adap = new CollRequestAdapter(activity(),
							dismissedRequests);
					adap.setOnCommitListener(new CollRequestAdapter.OnCommitListener() {

						@Override
						public void onCommit() {
							// The upload runs whenever the adapter reports a commit, such as from
							// onPause.
							uploadColleagueRequests();
						}
					});
					collRequestList.setAdapter(adap);

				} else {
					// Exit if there are no dismissed requests.
					if (dismissedRequests != null) {
						dismissedRequests.close();
					}
					// With no dismissed requests, the whole activity is closed rather than showing
					// an empty list.
					activity().finish();
				}

			} catch (EPOCException ex) {
				// On a query failure, only a log entry is written; the list stays without an
				// adapter.
				EPOCLogger.e("Failed to build a list of dismissed");
			}
		}
	}
	
}
