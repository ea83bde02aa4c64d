/*
 * EditText that lets a listener take the back key before the input method sees it. On devices that
 * pass the DirectoryConstants.AmazonDevice check, it rewrites its input type once at construction.
 * The listener is set through setOnSoftKeyBackPressed and called through SearchEditTextListener.
 */
package com.melsanex.directory.view;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import com.melsanex.directory.data.DirectoryConstants;

public class CustomEditText extends EditText {

    private SearchEditTextListener editTextListener;

    public void setOnSoftKeyBackPressed(SearchEditTextListener listener) {
        editTextListener = listener;
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        disableSuggestionsForKindle();
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Only the release of back is consumed, and only while a listener is set. The press and
        // all other keys go to default handling. Returning true keeps the release from reaching
        // the input method.
        if (editTextListener != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            editTextListener.onBackKeyPressed();
            return true;
        }
        return super.onKeyPreIme(keyCode, event);
    }

    /**
     * Runs only from the constructor, so it sees the input type set by XML attributes; later
     * setInputType calls are not rewritten. Listed exact values map to fixed replacements. The
     * last test reduces to (inputType & 2) == 0, because (inputType & 3) == 0 already implies it.
     */
    private void disableSuggestionsForKindle() {
        if (DirectoryConstants.AmazonDevice.isAmazonDevice()) {
            int inputType = getInputType();
            if (inputType == 0
                    || inputType == InputType.TYPE_CLASS_TEXT
                    || inputType == 17) {
                setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            } else if (inputType == 532657) {
                setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_TEXT_VARIATION_FILTER);
            } else if (inputType == 524465) {
                setInputType(InputType.TYPE_TEXT_VARIATION_FILTER);
            } else if (inputType == 671921) {
                setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_VARIATION_FILTER);
            } else if ((inputType & 3) == 0 || (inputType & 2) == 0) {
                setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            }
        }
    }

    public interface SearchEditTextListener {
        void onBackKeyPressed();
    }
}
