/*
 * A dialog fragment listing actions from a subclass-supplied adapter, with a cancel button below
 * the list. Each row tap and the cancel button report through onAction and then dismiss the sheet.
 * The sheet passes errors to a DefaultErrorHandler when the host activity is an
 * STBaseFragmentActivity. A view appearance is tracked only when the subclass returns a view id.
 */
package com.melsanex.stm.ui.custom;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.melsanex.cl.CLConstants;
import com.melsanex.stm.R;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.io.net.STError;
import com.melsanex.stm.ui.STBaseFragmentActivity;
import com.melsanex.stm.ui.error.DefaultErrorHandler;
import com.melsanex.stm.ui.error.ErrorHandler;
import com.melsanex.stm.ui.error.ErrorHandlerCallbacks;

/**
 * Dialog that shows a list of actions with a cancel button.
 *
 */
public abstract class STActionSheet extends DialogFragment implements ErrorHandler {

	// this constant can be used in the onAction(long itemId) if the user
	// cancels the menu.
	public static final long INVALID_ITEM_ID = -1;
	
	/**
	 * Set in onCreateView; null until the view has been inflated.
	 */
	View mView;
	ListAdapter mAdap;
	private DefaultErrorHandler mErrorHandler = null;


	@Override
	public void onAttach(Activity act)
	{
		super.onAttach(act);
		// Such an activity must also implement ErrorHandlerCallbacks, or the cast throws. With any
		// other activity the handler stays null.
		if (act instanceof STBaseFragmentActivity)
			mErrorHandler = 
				new DefaultErrorHandler((STBaseFragmentActivity) act, (ErrorHandlerCallbacks) act);
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		getDialog().getWindow().setBackgroundDrawableResource(R.color.smoke);
		// Also changes the host activity's window background, not only the dialog's.
		getActivity().getWindow().setBackgroundDrawableResource(R.color.transparent);
	}
	
	@Override
	public void onCreate(Bundle bndl)
	{
		super.onCreate(bndl);
		// This is called in onCreate, before the fragment creates its dialog, so the style applies
		// to it.
		setStyle(DialogFragment.STYLE_NO_FRAME, R.style.ThemeDialog);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle bndl) {

		mView = inflater.inflate(R.layout.dlg_action_sheet, container);
		
		// track that the view appeared
		if (getCLViewID() != null) {
			STAppControl.getInstance().getSTCLTracker().trackViewAppeared(getCLViewID());
		}

		ListView list = (ListView) mView.findViewById(R.id.list);		
		mAdap = getAdapter();
		list.setAdapter(mAdap);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener () {

			@Override
			public void onItemClick(AdapterView<?> adap, View view, int pos,
                                    long id) {
				
				// send the id, not the position
				onAction(mAdap.getItemId(pos));
				// The dismiss comes after onAction, so the subclass handles the choice before the
				// sheet closes.
				STActionSheet.this.dismiss();
			}
		});
		
		mView.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Adapter item ids equal to -1 would look the same as a cancel to onAction.
				onAction(INVALID_ITEM_ID);
				STActionSheet.this.dismiss();
			}
		});
		
		getDialog().getWindow().setBackgroundDrawableResource(R.color.smoke);
		
		
		return mView;
	}

	public View getMView()
	{
		if (mView != null)
			return mView;
		else return null;
	}
	
	@Override
	public boolean handleError(STError error, Object data) {
		if (mErrorHandler != null)
			return mErrorHandler.handleError(error, data);
		// Returning false tells the caller the error was not handled.
		return false;
	}

	@Override
	public ErrorHandlerCallbacks getCallbacks() {
		return (ErrorHandlerCallbacks) getActivity();
	}
	
	
	public abstract ListAdapter getAdapter();
	/**
	 * Receives the tapped row's adapter item id, or INVALID_ITEM_ID on cancel.
	 */
	public abstract void onAction(long itemId);
	
	public CLConstants.CLView getCLViewID() {
		// default implementation returns null; tracking is skipped when it is null,
		// so subclasses don't have to define a view id they don't need
		return null;	
	}
}
