/*
 * Builds a read-only facesheet summary by looking up a cached facesheet with the "facesheetId"
 * argument and appending one inflated text row per line to a vertical list. The rows are a title,
 * then allergies, problems and medications sections. Each section has a heading, its entries or a
 * zero-count placeholder, and an optional dated footer. When the cache lookup returns null, the
 * host activity is finished and nothing is rendered. Rows appear on screen in the order
 * addTextLine is called.
 */
package com.melsanex.stm.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.R;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.data.model.STFacesheet;
import com.melsanex.stm.util.STMUtil;

import java.util.ArrayList;

/**
 * Renders a facesheet summary.
 */
public class FacesheetSummaryFragment extends STBaseFragment {

    /**
     * Set in onCreateView from the app cache; renderSummary reads it without a null check, so it
     * must only run after a successful lookup.
     */
    private STFacesheet mFacesheet;

    /**
     * Container from the frag_viewlist layout that receives every row created by addTextLine.
     */
    private LinearLayout mList;

    private View mView;

    /**
     * Reset to false in onCreateView; when true, the medications section shows a single notice in
     * place of its entries and footer.
     */
    private boolean mShowMedicationsNotAvailable;


    /**
     * Arguments must carry a "facesheetId" string, which onCreateView uses as the cache key.
     */
    public static FacesheetSummaryFragment newInstance(Bundle extras)
    {
        FacesheetSummaryFragment frag = new FacesheetSummaryFragment();
        frag.setArguments(extras);
        return frag;
    }

    public FacesheetSummaryFragment()
    {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        mView = inflater.inflate(R.layout.frag_viewlist, container, false);
        // mList must be found before renderSummary runs, because addTextLine appends to it.
        mList = (LinearLayout) mView.findViewById(R.id.list);
        mShowMedicationsNotAvailable = false;

        // extract the parameters
        String facesheetId = getArguments().getString("facesheetId");
        // The cast throws ClassCastException if the cache holds an object of another type under
        // this id.
        mFacesheet = (STFacesheet)STAppControl.getInstance().fetchFromCache(facesheetId);

        // load the facesheet
        if (mFacesheet == null) {

            // could not find the facesheet that the user was to view
            EPOCLogger.e("Failed to load facesheet summary");

            // back out
            activity().finish();

        } else {

            // render the summary
            renderSummary();
        }

        // Returned even after finishing the activity, in which case the list holds no rows.
        return mView;
    }


    protected void renderSummary()
    {
        addTextLine(R.layout.adap_facesheet_content_title, "SUMMARY");

        addTextLine(R.layout.adap_facesheet_content_head, "ALLERGIES");
        // NKDA is shown independently of the list, so a flagged facesheet can still show allergy
        // entries after it.
        if( mFacesheet.isNkda() ) {
            addTextLine(R.layout.adap_facesheet_content_line, "NKDA");
        }
        ArrayList<String> allergies = mFacesheet.getAllergies();
        if( allergies != null && !allergies.isEmpty() ) {
            for (String s : allergies) {
                addTextLine(R.layout.adap_facesheet_content_line, s);
            }
        } else if( !mFacesheet.isNkda() ) {
            addTextLine(R.layout.adap_facesheet_content_line, "0 allergies");
        }
        // Footer dates are formatted MM-dd-yyyy, for example "Last update 03-07-2021".
        if( mFacesheet.getAllergyLastUpdate() != null ) {
            addTextLine(R.layout.adap_facesheet_content_footer, "Last update " + STMUtil.formatSimpleDate(mFacesheet.getAllergyLastUpdate(), "MM-dd-yyyy"));
        }

        addTextLine(R.layout.adap_facesheet_content_head, "PROBLEMS");
        ArrayList<String> problems = mFacesheet.getProblems();
        if( problems != null && !problems.isEmpty() ) {
            for (String p : problems) {
                addTextLine(R.layout.adap_facesheet_content_line, p);
            }
        } else {
            addTextLine(R.layout.adap_facesheet_content_line, "0 problems");
        }
        if( mFacesheet.getProblemLastUpdate() != null ) {
            addTextLine(R.layout.adap_facesheet_content_footer, "Last update " + STMUtil.formatSimpleDate(
                    mFacesheet.getProblemLastUpdate(), "MM-dd-yyyy"));
        }

        addTextLine(R.layout.adap_facesheet_content_head, "MEDICATIONS");
        ArrayList<String> medications = mFacesheet.getMedications();
        // The notice path skips both the entries and the medications last-update footer.
        if( mShowMedicationsNotAvailable ) {
            addTextLine(R.layout.adap_facesheet_content_line, "Medications cannot be displayed");
        } else {
            if( medications != null && !medications.isEmpty() ) {
                for (String m : medications) {
                    addTextLine(R.layout.adap_facesheet_content_line, m);
                }
            } else {
                addTextLine(R.layout.adap_facesheet_content_line, "0 medications");
            }
            if( mFacesheet.getMedLastUpdate() != null ) {
                addTextLine(R.layout.adap_facesheet_content_footer, "Last update " + STMUtil.formatSimpleDate(
                        mFacesheet.getMedLastUpdate(), "MM-dd-yyyy"));
            }
        }
    }

    /**
     * Inflating with mList as parent but without attaching gives the row layout params suited to a
     * LinearLayout; the row is then added explicitly. Every row layout must contain a TextView
     * with id text, or setText fails with a NullPointerException.
     */
    private void addTextLine(int resource, String text)
    {
        View v = LayoutInflater.from(activity()).inflate(resource, mList, false);
        TextView tv = (TextView)v.findViewById(R.id.text);
        tv.setText(text);
        mList.addView(v);
    }
}
