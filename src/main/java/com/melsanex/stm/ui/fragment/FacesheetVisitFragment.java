/*
 * Shows a cached facesheet's visit note, found by the "facesheetId" argument, in a WebView.
 * onCreateView inflates the layout and fetches the facesheet. It then either finishes the host
 * activity when the facesheet is missing, or calls renderHtmlVisit. renderHtmlVisit wraps the
 * first encounter's HTML summary and its formatted last-update date in a page with an inline
 * stylesheet. A second, row-based renderer lists every encounter as heading, type, provider and
 * footer lines through addTextLine.
 */
package com.melsanex.stm.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.R;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.data.model.STFacesheet;
import com.melsanex.stm.data.model.STFacesheetEncounter;
import com.melsanex.stm.util.STMUtil;

/**
 * Renders a facesheet visit note.
 */
public class FacesheetVisitFragment extends STBaseFragment {

    /**
     * Filled from the app cache in onCreateView; both renderers read it and assume it is non-null.
     */
    private STFacesheet mFacesheet;

    private LinearLayout mList;

    private View mView;


    public static FacesheetVisitFragment newInstance(Bundle extras)
    {
        FacesheetVisitFragment frag = new FacesheetVisitFragment();
        frag.setArguments(extras);
        return frag;
    }

    public FacesheetVisitFragment()
    {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        // The layout must contain the R.id.webview view that renderHtmlVisit loads into.
        mView = inflater.inflate(R.layout.frag_facesheet_visit, container, false);

        // extract the parameters
        String facesheetId = getArguments().getString("facesheetId");
        // The cast throws ClassCastException if the cached object under this id is not an
        // STFacesheet.
        mFacesheet = (STFacesheet)STAppControl.getInstance().fetchFromCache(facesheetId);

        // load the facesheet
        if (mFacesheet == null) {

            // could not find the facesheet that the user was to view
            EPOCLogger.e("Failed to load facesheet visit");

            // back out
            activity().finish();

        } else {

            // render the encounter
            renderHtmlVisit();
        }

        // Returned even when the activity was finished, leaving the WebView unloaded.
        return mView;
    }


    private void renderHtmlVisit()
    {
        // This stylesheet goes into the page head; .lastupdated styles the footer div, and the
        // other selectors affect only matching markup inside the summary HTML. Only encounter 0 is
        // shown, so at least one encounter is required. The three %s slots are filled in order
        // with head styles, body summary and date. The summary is passed as a format argument, so
        // a '%' inside it is not treated as a placeholder, and it is inserted as raw HTML.
        String headStyleText = "\n" +
            "        <style>\n" +
            "        .secondary , .group .primary , .detail {\n" +
            "            text-align:left;\n" +
            "            font-size:.9em;\n" +
            "            font-weight:regular;\n" +
            "            color: #555b6d;\n" +
            "            padding-bottom:0em;\n" +
            "        }\n" +
            "        .group > .primary {\n" +
            "            text-align:left;\n" +
            "            font-size:.9em;\n" +
            "            font-weight:regular;\n" +
            "            color: black;\n" +
            "            padding-top:.5em;\n" +
            "            text-transform: uppercase;\n" +
            "        }\n" +
            "        .primary {\n" +
            "            text-align:left;\n" +
            "            font-size:1em;\n" +
            "            font-weight:regular;\n" +
            "            color: #5f3386;\n" +
            "            padding-bottom:1em;\n" +
            "        }\n" +
            "        ul\n" +
            "        {\n" +
            "            padding: 0;\n" +
            "            margin-top:.5em;\n" +
            "            list-style-type: none;\n" +
            "        }\n" +
            "        .lastupdated {\n" +
            "            font-size:.6em;\n" +
            "            color:#81869b;\n" +
            "            margin-top:.5em;\n" +
            "        }\n" +
            "        a {\n" +
            "            color: #66b4cc;\n" +
            "        }\n" +
            "        </style>\n";

        ((WebView) mView.findViewById(R.id.webview)).loadDataWithBaseURL(null, String.format("<html>" +
                "       <head>%s" +
                "    </head>" +
                "    <body>\n" +
                "        %s\n" +
                "        <div class=\"lastupdated\">Last update: %s</div>\n" +
                "    </body>" +
                "    </html>",
                headStyleText,
                mFacesheet.getEncounters().get(0).getEncounterSummary(),
                STMUtil.formatSimpleDate(mFacesheet.getEncounters().get(0).getLastUpdated(), "MM-dd-yyyy")), "text/html", "UTF8", null);
    }

    /**
     * Adds one title row, then four rows per encounter in list order. The heading is the
     * upper-cased visit name joined to the raw encounter date with ", ", and the provider line
     * joins first name, last name and phone. The footer's trailing newline leaves a gap before the
     * next encounter.
     */
    private void renderVisit()
    {
        addTextLine(R.layout.adap_facesheet_content_title, "VISIT NOTE");

        for(STFacesheetEncounter enc : mFacesheet.getEncounters()) {

            addTextLine(R.layout.adap_facesheet_content_head, enc.getEncountervisitname().toUpperCase() + ", " + enc.getEncounterDate());
            addTextLine(R.layout.adap_facesheet_content_line, enc.getEncounterType());
            addTextLine(R.layout.adap_facesheet_content_line, "Performed by " + enc.getProviderfirstname() + " " + enc.getProviderlastname() + ", " + enc.getProviderphone());
            addTextLine(R.layout.adap_facesheet_content_footer, "Last update " + STMUtil.formatSimpleDate(enc.getLastUpdated(), "MM-dd-yyyy") + "\n");
        }
    }

    /**
     * Same row builder as in the summary fragment: inflates without attaching, sets the text view
     * with id text, then appends the row to mList.
     */
    private void addTextLine(int resource, String text)
    {
        View v = LayoutInflater.from(activity()).inflate(resource, mList, false);
        TextView tv = (TextView)v.findViewById(R.id.text);
        tv.setText(text);
        mList.addView(v);
    }
}
