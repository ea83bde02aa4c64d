/*
 * Renders one page of an intro pager. A factory stores the page position and total in the fragment
 * arguments, onCreateView reads them back, and a switch on the position picks the layout, image
 * and text, with a fallback for positions outside 0 to 6. Positions 0, 1 and 6 get purple-backed
 * views, which isPurple reports to callers. Once the activity is created, a string resource flag
 * decides whether tapping the text logo opens the debug settings screen.
 */
package com.melsanex.stm.ui.fragment;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melsanex.stm.R;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.ui.DebugSettingsActivity;

/**
 * A single page of the intro pager, chosen by its position.
 */
public class IntroPageFragment extends STBaseFragment {

    //============================= Fields ========================================================
    View mView;
    /**
     * Page index read from the arguments; it selects the branch in getPageView and is rewritten by
     * isPurple.
     */
    int mPosition;
    /**
     * Total page count passed to newInstance.
     */
    int mTotal;

    //============================= New Instance ==================================================
    public static IntroPageFragment newInstance(int position, int total) {
        // Values go into the arguments bundle because the framework restores arguments when it
        // recreates the fragment through its no-arg constructor, while plain fields would reset to
        // 0.
        IntroPageFragment fragment = new IntroPageFragment();

        Bundle args = new Bundle();
        args.putInt("position", position);
        args.putInt("total", total);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // getArguments() is non-null only when the fragment was created through newInstance, so
        // that factory is the required way to build it.
        mPosition = getArguments().getInt("position");
        mTotal = getArguments().getInt("total");

        mView = getPageView(inflater, container);

        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The flag is looked up by name at runtime, so a string named server_selection must exist:
        // getIdentifier returns 0 otherwise and getString(0) throws. parseBoolean is true only for
        // "true" in any case, so "yes" or "1" counts as false.
        Resources res = STAppControl.getInstance().getContext().getResources();
        final int resourceId = res.getIdentifier("server_selection", "string",
                getContext().getPackageName());

        boolean showEndpointSelector = Boolean.parseBoolean(res.getString(resourceId));

        // getView() is null if onCreateView produced no view, and then nothing is wired.
        if (showEndpointSelector && getView() != null) {

            // Looked up in whichever layout this page inflated; if that layout has no such view
            // the result is null and no listener is set.
            View textLogo = getView().findViewById(R.id.athenaTextLogo);
            if (textLogo != null) {
                textLogo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent toDebugMode = new Intent(getActivity(),
                                DebugSettingsActivity.class);
                        startActivity(toDebugMode);
                    }
                });
            }
        }
    }

    private View getPageView(LayoutInflater inflater, ViewGroup container) {
        View v = null;
        // For example, position 3 inflates the shared frag_intro_page layout with slide 3 and
        // intro_text_3, while position 9 falls through to the default branch.
        switch ( mPosition ) {
            case 0: {
                v = inflater.inflate(R.layout.frag_intro_page_1, container, false);

                Integer athena_purple = getResources().getColor(R.color.athena_purple);

                ImageView image = (ImageView) v.findViewById(R.id.athenaHealthLogoImage);
                image.setBackgroundColor(athena_purple);

                image = (ImageView) v.findViewById(R.id.athenaHealthLogo);
                image.setImageResource(R.drawable.ic_nux_slide2);

                image = (ImageView) v.findViewById(R.id.athenaTextLogo);
                image.setImageResource(R.drawable.ic_login_athenatext_logo);

                break;
            }
            // Positions 1 and 6 share the purple layout and paint its container, text and image
            // with the same color so the page reads as one block.
            case 1: {
                v = inflater.inflate(R.layout.frag_intro_page_purple, container, false);

                ImageView image = (ImageView) v.findViewById(R.id.intro_img);
                TextView text = (TextView) v.findViewById(R.id.intro_text);

                RelativeLayout imgRelativeView = (RelativeLayout) v.findViewById(R.id.image_relative_view);

                Integer athena_purple = getResources().getColor(R.color.athena_purple);

                imgRelativeView.setBackgroundColor(athena_purple);
                text.setBackgroundColor(athena_purple);
                image.setBackgroundColor(athena_purple);
                image.setImageResource(R.drawable.ic_nux_slide1);
                text.setText(R.string.intro_text_1);

                break;
            }
            case 2: {
                v = inflater.inflate(R.layout.frag_intro_page, container, false);

                ImageView image = (ImageView) v.findViewById(R.id.intro_img);
                TextView text = (TextView) v.findViewById(R.id.intro_text);

                image.setImageResource(R.drawable.ic_nux_slide2);

                // intro_text_2 is the only text passed through Html.fromHtml, so markup in that
                // string renders as styling while the other pages show their strings as is.
                text.setText(Html.fromHtml(activity().getString(R.string.intro_text_2)));
                break;
            }
            case 3: {

                v = inflater.inflate(R.layout.frag_intro_page, container, false);

                ImageView image = (ImageView) v.findViewById(R.id.intro_img);
                TextView text = (TextView) v.findViewById(R.id.intro_text);

                image.setImageResource(R.drawable.ic_nux_slide3);
                text.setText(R.string.intro_text_3);
                break;
            }
            case 4: {

                v = inflater.inflate(R.layout.frag_intro_page, container, false);

                ImageView image = (ImageView) v.findViewById(R.id.intro_img);
                TextView text = (TextView) v.findViewById(R.id.intro_text);

                image.setImageResource(R.drawable.ic_nux_slide4);
                text.setText(R.string.intro_text_4);
                break;
            }
            case 5: {

                v = inflater.inflate(R.layout.frag_intro_page, container, false);

                ImageView image = (ImageView) v.findViewById(R.id.intro_img);
                TextView text = (TextView) v.findViewById(R.id.intro_text);

                image.setImageResource(R.drawable.ic_nux_slide5);
                text.setText(R.string.intro_text_5);
                break;
            }
            case 6: {

                v = inflater.inflate(R.layout.frag_intro_page_purple, container, false);

                ImageView image = (ImageView) v.findViewById(R.id.intro_img);
                TextView text = (TextView) v.findViewById(R.id.intro_text);

                RelativeLayout imgRelativeView = (RelativeLayout) v.findViewById(R.id.image_relative_view);

                Integer athena_purple = getResources().getColor(R.color.athena_purple);

                imgRelativeView.setBackgroundColor(athena_purple);

                image.setImageResource(R.drawable.ic_nux_slide6);
                image.setBackgroundColor(athena_purple);
                text.setBackgroundColor(athena_purple);
                text.setText(R.string.intro_text_6);

                break;
            }
            default: {
                // Any position outside 0 to 6 shows the first slide image and sets no text,
                // leaving whatever the layout defines.
                v = inflater.inflate(R.layout.frag_intro_page, container, false);

                ImageView image = (ImageView) v.findViewById(R.id.intro_img);
                TextView text = (TextView) v.findViewById(R.id.intro_text);

                image.setImageResource(R.drawable.ic_nux_slide1);
                break;
            }
        }
        return v;
    }

    public boolean isPurple() {
        // Reads the position from the arguments instead of trusting mPosition, so the answer is
        // right even before onCreateView runs; it also overwrites mPosition.
        mPosition = getArguments().getInt("position");
        // True for the three pages given purple backgrounds in getPageView: 0, 1 and 6.
        return (mPosition == 0 || mPosition == 1 || mPosition == 6);
    }

}
