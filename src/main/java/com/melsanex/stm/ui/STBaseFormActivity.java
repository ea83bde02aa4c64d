package com.melsanex.stm.ui;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.R;

/**
 * Base class for Action bar with a flexible number of buttons can display
 * differently in different contexts. Each button can have custom icons or text
 * (there is a separate function for fetching the text and images to display in
 * the action bar). By default, buttons will not be enabled or visible until
 * <code> updateMenuItems </code> is called. More buttons could be added by
 * increasing the available number of masks and modifying
 * <code> updateMenuItems </code>.
 *
 * Enabled: Not greyed out and clickable.
 * Visible: Shown; hidden buttons are gone and take up no space in the action bar.
 */
public class STBaseFormActivity extends STBaseFragmentActivity {

    /**
     * Bundle keys under which the two bit sets survive recreation.
     */
    private static final String VISIBLE_BITS_KEY = "mVisibleMenus";
    private static final String ENABLED_BITS_KEY = "mEnabledMenus";

    /** The no option flag. */
    public static final int MENU_NONE = 0;
    /** The positive button flag. */
    public static final int MENU_POSITIVE = 1;
    /** The negative button flag. */
    public static final int MENU_NEGATIVE = 2;
    /** The option flag for option button one. */
    public static final int MENU_OPTION1 = 4;
    /** The option flag for option button two. */
    public static final int MENU_OPTION2 = 8;
    /** The option flag for option button three. */
    public static final int MENU_OPTION3 = 16;

    /**
     * The buttons in the actionbar can be in many different states. These values
     * specify which buttons can be visible in the actionbar.
     */
    protected int mVisibleMenus = MENU_NONE;

    /**
     * The buttons in the actionbar can be in many different states. These values
     * specify which buttons are enabled and can be clicked.
     */
    protected int mEnabledMenus = MENU_NONE;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the fields are restored here. The buttons show these states once updateMenuItems
        // applies them.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(ENABLED_BITS_KEY)) {
                mEnabledMenus = savedInstanceState.getInt(ENABLED_BITS_KEY);
            }
            if (savedInstanceState.containsKey(VISIBLE_BITS_KEY)) {
                mVisibleMenus = savedInstanceState.getInt(VISIBLE_BITS_KEY);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Both bit sets are written so that onCreate can restore them after a rotate.
        bundle.putInt(VISIBLE_BITS_KEY, mVisibleMenus);
        bundle.putInt(ENABLED_BITS_KEY, mEnabledMenus);
    }

    /**
     * Override this to set the drawable image for the given button.
     *
     * @param optionKey the constant key for the button.
     * @return the drawable shown in the button, or null to show text
     */
    protected Drawable getButtonDrawable(int optionKey) {
        return null;
    }

    /**
     * Override this to set the text for the given button.
     *
     * @param optionKey the constant key for the button.
     * @return
     * the text shown in the action bar button
     */
    protected String getButtonText(int optionKey) {
        return "Button";
    }

    /**
     * Perform custom actions since a particular button was clicked. Note the
     * back button is always handled by <code>onBackPressed()</code> and should
     * not be handled here.
     *
     * @param optionKey the constant key for the button that was clicked.
     */
    protected void onButtonPress(int optionKey) {
        // The default only logs. A subclass that shows buttons should override this.
        EPOCLogger.d("Unhandled actionbar button press. Override onButtonPress() if you want to handle this. Button: " + optionKey);
    }

    @Override
    protected void setupActionBar(int toolbarType) {
       // Inflate custom layout & set Toolbar actionbar
        initializeToolbar();
        // toolbarType is not used here. Every form screen gets the same background and no title.
        getToolbar().setBackgroundColor(getResources().getColor(R.color.toolbar_backgroud));
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // Each button is bound to its own flag at setup, so onButtonPress always receives one of
        // the five MENU_ values.
        setupButton(R.id.positive_button, MENU_POSITIVE);
        setupButton(R.id.negative_button, MENU_NEGATIVE);
        setupButton(R.id.option1_button, MENU_OPTION1);
        setupButton(R.id.option2_button, MENU_OPTION2);
        setupButton(R.id.option3_button, MENU_OPTION3);

    }

    /**
     * Sets the image and text for the button type in the action bar.
     *
     * @param id The resource ID of the button in the custom layout.
     * @param menuFlag The button's flag.
     * @see #MENU_POSITIVE
     * @see #MENU_NEGATIVE
     * @see #MENU_OPTION1
     * @see #MENU_OPTION2
     * @see #MENU_OPTION3
     */
    protected void setupButton(int id, final int menuFlag) {
        Button b  = (Button) getToolbar().findViewById(id);
        b.setTextColor(getResources().getColorStateList(R.color.menu_button_colors));

        // A drawable takes precedence over text. A null drawable falls back to getButtonText.
        Drawable buttonDrawable = getButtonDrawable(menuFlag);
        if (buttonDrawable == null) {
            b.setText(getButtonText(menuFlag));
        } else {
            // The text is cleared so only the icon shows.
            b.setText("");
            b.setCompoundDrawablesWithIntrinsicBounds(buttonDrawable, null, null, null);
        }

        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onButtonPress(menuFlag);
            }
        });

    }


    /**
     * Update which buttons are enabled and visible. This should be called by the
     * start page of a multistep process and then propogated correctly as
     * the user navigates pages. Subclasses can override
     * this method to provide differing behavior.
     *
     * @param visibleMenuItems An integer bit set that indicates which menu items will be visible
     * @param enabledMenuItems The integer bit set indicating which menu items will be enabled
     */
    protected void updateMenuItems(int visibleMenuItems, int enabledMenuItems) {

        // save the menu status so it can survive a rotate or a resume
        mVisibleMenus = visibleMenuItems;
        mEnabledMenus = enabledMenuItems;

        // Each button is tested against its own flag. For example, visible 5 (MENU_POSITIVE |
        // MENU_OPTION1) with enabled 1 shows the positive and option one buttons, but only
        // positive is clickable; the other three are GONE.
        View toolbarLayout = getToolbar();

        // Labels are read again from getButtonText on every call, so a subclass can change them as
        // the page state changes.
        View b1 = toolbarLayout.findViewById(R.id.positive_button);
        // GONE rather than INVISIBLE, so hidden buttons take no space in the toolbar.
        b1.setVisibility((mVisibleMenus & MENU_POSITIVE) == MENU_POSITIVE ? View.VISIBLE : View.GONE);
        b1.setEnabled((mEnabledMenus & MENU_POSITIVE) == MENU_POSITIVE);
        if (getButtonDrawable(MENU_POSITIVE) == null) ((Button)b1).setText(getButtonText(MENU_POSITIVE));

        View b2 = toolbarLayout.findViewById(R.id.negative_button);
        b2.setVisibility((mVisibleMenus & MENU_NEGATIVE) == MENU_NEGATIVE ? View.VISIBLE : View.GONE);
        b2.setEnabled((mEnabledMenus & MENU_NEGATIVE) == MENU_NEGATIVE);
        if (getButtonDrawable(MENU_NEGATIVE) == null) ((Button)b2).setText(getButtonText(MENU_NEGATIVE));

        View b3 = toolbarLayout.findViewById(R.id.option1_button);
        b3.setVisibility((mVisibleMenus & MENU_OPTION1) == MENU_OPTION1 ? View.VISIBLE : View.GONE);
        b3.setEnabled((mEnabledMenus & MENU_OPTION1) == MENU_OPTION1);
        if (getButtonDrawable(MENU_OPTION1) == null) ((Button)b3).setText(getButtonText(MENU_OPTION1));

        View b4 = toolbarLayout.findViewById(R.id.option2_button);
        b4.setVisibility((mVisibleMenus & MENU_OPTION2) == MENU_OPTION2 ? View.VISIBLE : View.GONE);
        b4.setEnabled((mEnabledMenus & MENU_OPTION2) == MENU_OPTION2);
        if (getButtonDrawable(MENU_OPTION2) == null) ((Button)b4).setText(getButtonText(MENU_OPTION2));

        View b5 = toolbarLayout.findViewById(R.id.option3_button);
        b5.setVisibility((mVisibleMenus & MENU_OPTION3) == MENU_OPTION3 ? View.VISIBLE : View.GONE);
        b5.setEnabled((mEnabledMenus & MENU_OPTION3) == MENU_OPTION3);
        if (getButtonDrawable(MENU_OPTION3) == null) ((Button)b5).setText(getButtonText(MENU_OPTION3));
    }
}
