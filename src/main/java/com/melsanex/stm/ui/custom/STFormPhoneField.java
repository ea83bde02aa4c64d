/*
 * Shows a phone number as a read-only field in the form "(XXX)-XXX-XXXX", with entered characters
 * in black and the unfilled 'X' placeholders in a lighter color. Each constructor calls
 * setupField, which removes the key listener and hides the caret, so the field cannot be typed
 * into directly. handleFocusChange records focus in isFocused and recolors the label. render reads
 * that flag, so it marks the first unfilled placeholder as a cursor only while the field has
 * focus.
 */
package com.melsanex.stm.ui.custom;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import com.melsanex.stm.R;

public class STFormPhoneField extends STFormEditField {

    public STFormPhoneField(Context context) {
        super(context);
        setupField();
    }

    public STFormPhoneField(Context context, CharSequence label, CharSequence hint) {
        super(context, label, hint);
        setupField();
    }

    public STFormPhoneField(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupField();
    }

    /**
     * Set only by handleFocusChange and read by render to decide whether to mark a cursor; it
     * starts false, so no cursor is drawn until the first focus change.
     */
    private boolean isFocused = false;
    @Override
    protected void handleFocusChange(boolean hasFocus) {
        super.handleFocusChange(hasFocus);

        isFocused = hasFocus;
        if (hasFocus) {
            ((TextView)this.findViewById(R.id.label)).setTextColor(getContext().getResources().getColor(R.color.athena_purple));
        } else {
            ((TextView)this.findViewById(R.id.label)).setTextColor(getContext().getResources().getColor(R.color.preview));
        }
    }

    private void setupField() {
        this.getTextField().setKeyListener(null);
        // so they don't click and it gives focus and then moves the cursor somewhere else..
        this.getTextField().setCursorVisible(false);
    }

    @Override
    protected CharSequence render(CharSequence input) {

        int colorBlack = getContext().getResources().getColor(R.color.black);
        int colorPlaceHolder = getContext().getResources().getColor(R.color.preview);
        int colorCursor = getContext().getResources().getColor(R.color.preview);

        String in = input.toString();
        // Normalises the input to exactly ten characters, which the substring calls below rely on:
        // longer input is cut to ten and shorter input is padded with 'X', so "5551" becomes
        // "5551XXXXXX".
        if (in.length() > 10) {
            // if we are over 10, simply lop off the rest.
            in = in.substring(0,10);
        } else {
            // append the placeholder characters to the end if we are less than 10 (to fill it in)
            in = in.concat("XXXXXXXXXX".substring(in.length()));
        }
        // For example, "5551XXXXXX" formats to "(555)-1XX-XXXX", which is 14 characters long.
        String formatted = String.format("(%s)-%s-%s",  in.substring(0,3),in.substring(3,6),in.substring(6));

        Spannable spannable = new SpannableString(formatted);

        // One pass over the formatted string alternates between a run of non-'X' characters
        // (digits and punctuation), colored black, and a run of 'X' placeholders, colored as
        // placeholders; spanStart is where the current run began.
        int x = 0;
        int spanStart = 0;
        int cursorPos = -1;
        boolean isNumber = true;

        // alternate between runs of entered characters and runs of placeholder 'X's
        while (true) {
            if (isNumber) {
                if (x >= formatted.length() || formatted.charAt(x) == 'X') {

                    spannable.setSpan(new ForegroundColorSpan(colorBlack), spanStart, x, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    if (x >= formatted.length()) {
                        return spannable;
                    }

                    // Insert cursor

                    if (cursorPos == -1 && isFocused) {
                        // Only while focused, the first 'X' reached gets its own one-character
                        // span, and the placeholder run starts after it; setting cursorPos keeps
                        // this from happening a second time.
                        cursorPos = x;
                        spanStart = x + 1;
                        // only one char to its own color.
                        spannable.setSpan(new ForegroundColorSpan(colorCursor), cursorPos, spanStart, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        x = spanStart;
                    } else {
                        // The placeholder run starts at this 'X', and x steps past it because its
                        // character is already known.
                        spanStart = x;
                        x++;
                    }

                    isNumber = false;
                    continue;
                }

            } else if (x >= formatted.length() || formatted.charAt(x) != 'X') {

                // A placeholder run ends at the next non-'X' character or at the end. In
                // "(555)-1XX-XXXX" the run "XX" ends at the second '-', and a black run begins
                // there.
                spannable.setSpan(new ForegroundColorSpan(colorPlaceHolder), spanStart, x, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                if (x >= formatted.length()) {
                    return spannable;
                }

                spanStart = x;
                x++;
                isNumber = true;
                continue;
            }

            x++;
        }
    }

}
