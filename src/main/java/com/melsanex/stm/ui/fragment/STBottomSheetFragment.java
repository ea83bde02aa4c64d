/*
 * Base bottom-sheet dialog. It inflates a shared layout and puts the header and content views
 * supplied by subclasses into their containers. On each resume it waits 200 ms, shifts the sheet
 * down by the root view's height, then calls onLayoutComplete. It also offers the same activity
 * and bus helpers as STBaseFragment.
 */
package com.melsanex.stm.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

import com.melsanex.stm.R;
import com.melsanex.stm.bus.STBus;
import com.melsanex.stm.ui.STBaseFragmentActivity;
import com.melsanex.stm.ui.custom.STBottomSheetView;

/**
 * Base bottom sheet
 */

public abstract class STBottomSheetFragment extends DialogFragment {

    /**
     * Root of the inflated layout, set in onCreateView; getSheet and the delayed runnable in
     * onResume read it.
     */
    View mView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.AppThemeTranslucent);
    }

    /**
     * Receives the header container only for inflation context; the returned view must not have a
     * parent yet, because onCreateView adds it to that container.
     */
    public View getHeaderView(ViewGroup headerContainer) {
        return null;
    }

    public View getContentView() {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mView = inflater.inflate(R.layout.frag_bottom_sheet, container, false);
        View vHead = getHeaderView((LinearLayout) mView.findViewById(R.id.header));
        if(vHead != null) {
            // Measures with unspecified width and height before adding it to the container.
            vHead.measure(0,0);
            ((LinearLayout) mView.findViewById(R.id.header)).addView(vHead);
        }
        View vContent = getContentView();
        if (vContent != null)
            ((LinearLayout) mView.findViewById(R.id.content)).addView(vContent);
        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();

        //wait for the layout before positioning the sheet
        getSheet().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Example: if the root is 1200 px tall, the sheet moves 1200 px down from its
                // laid-out position.
                getSheet().setTranslationY(mView.getHeight());
                onLayoutComplete();
            }
        }, 200);
    }

    //offer some way to use the view without handling all the post-layout logic
    public void onLayoutComplete() {}

    /**
     * Looks the view up on every call; it returns null if the layout has no view with this ID.
     */
    public STBottomSheetView getSheet() {
        return (STBottomSheetView) mView.findViewById(R.id.bottom_sheet);
    }

    public boolean isActive() {
        return !isDetached() && isAdded() && getActivity() != null && activity().isActive();
    }

    public STBaseFragmentActivity activity() {
        return (STBaseFragmentActivity) getActivity();
    }

    public STBus getFragmentBus() {
        if (getActivity() != null) {
            return activity().getFragmentBus();
        }
        return null;
    }

    public boolean sendBusEvent(Object data) {
        if (getFragmentBus() != null) {
            getFragmentBus().send(data);
            return true;
        }
        return false;
    }
}
