/*
 * A dialog fragment that shows a titled list; concrete subclasses supply the adapter, the title
 * and the action to run. Tapping a row dismisses the dialog and passes that row's adapter item id
 * to onAction. Errors go to a DefaultErrorHandler, which is created in onAttach only when the host
 * activity is an STBaseFragmentActivity; otherwise handleError returns false.
 */
package com.melsanex.stm.ui.custom;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.melsanex.stm.R;
import com.melsanex.stm.io.net.STError;
import com.melsanex.stm.ui.STBaseFragmentActivity;
import com.melsanex.stm.ui.error.DefaultErrorHandler;
import com.melsanex.stm.ui.error.ErrorHandler;
import com.melsanex.stm.ui.error.ErrorHandlerCallbacks;

/**
 * Implements a basic list style alert dialog.
 *
 */
public abstract class STListWithHeader extends DialogFragment  implements ErrorHandler {

    private DefaultErrorHandler mErrorHandler = null;
    /**
     * Marks an invalid item id.
     */
    public static final long INVALID_ITEM_ID = -1;


    public STListWithHeader() {}

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        if (activity instanceof STBaseFragmentActivity) {
            // The cast requires such an activity to also implement ErrorHandlerCallbacks;
            // otherwise it throws ClassCastException.
            mErrorHandler = new DefaultErrorHandler((STBaseFragmentActivity) activity, (ErrorHandlerCallbacks) activity);
        }

    }

    /** {@inheritDoc} */
    public void onStart() {
        super.onStart();
        // Gives the dialog window a smoke background and also changes the host activity's window
        // background to transparent.
        getDialog().getWindow().setBackgroundDrawableResource(R.color.smoke);
        getActivity().getWindow().setBackgroundDrawableResource(R.color.transparent);
   }

    public void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.ThemeDialog);
    }




    ListAdapter mAdap;
    View mView;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mView = inflater.inflate(R.layout.dlg_list_action_sheet, container);

        final ListView lv = (ListView)mView.findViewById(R.id.list);

        // The subclass's getAdapter and getTitle are called each time the view is created. A null
        // title leaves the layout's default header text in place.
        mAdap = getAdapter();

        final String title = getTitle();

        if(title != null) {
            ((TextView)mView.findViewById(R.id.alert_title)).setText(title);
        }

        lv.setAdapter(mAdap);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // The dialog is dismissed before onAction runs. The id comes from the adapter's
                // getItemId, so its meaning is up to the subclass.
                STListWithHeader.this.dismiss();

                onAction(mAdap.getItemId(position));

            }
        });

        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.smoke)));

        return mView;
    }

    /**
     * Returns null until onCreateView has run.
     */
    public View getMView() {
        if (mView != null) {
            return mView;
        }
        return null;
    }
    /** {@inheritDoc} */

    @Override
    public boolean handleError(STError error,
                               Object object) {
        if (mErrorHandler != null) {
            return mErrorHandler.handleError(error, object);
        }
        return false;
    }

    /**
     * The cast assumes the host activity implements ErrorHandlerCallbacks. getActivity() is null
     * while the fragment is detached, and then this returns null.
     */
    public ErrorHandlerCallbacks getCallbacks() {
        return (ErrorHandlerCallbacks)getActivity();
    }

    public abstract ListAdapter getAdapter();
    public abstract void onAction(long itemId);
    public abstract String getTitle();
}
