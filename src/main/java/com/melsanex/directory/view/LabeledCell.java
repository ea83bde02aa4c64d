/*
 * Vertical LinearLayout that inflates a label TextView as its first child and wraps its second
 * child, which comes from XML. The label text, and whether a tap on the cell is forwarded, come
 * from the LabeledCell styleable attributes. markError and clearError only recolor the label;
 * setText and getText go to the second child.
 */
package com.melsanex.directory.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melsanex.directory.R;
import com.melsanex.directory.activities.PDBaseActivity;

public class LabeledCell extends LinearLayout {
    private TextView mLabel;
    private TextView mTextField;

    public LabeledCell(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater layoutInflater;

        setOrientation(VERTICAL);
        // The cell takes on its children's drawable states such as focused or pressed.
        setAddStatesFromChildren(true);

        layoutInflater = LayoutInflater.from(context);

        // Inflated with a null root, so the layout params of the label's root element are dropped
        // and addView gives default params.
        mLabel = (TextView) layoutInflater.inflate(R.layout.directory_labeled_cell_label, null);
        addView(mLabel);

        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.LabeledCell);
        mLabel.setText(attributes.getString(R.styleable.LabeledCell_labelText));
        // Defaults to true, so a click listener is installed unless the attribute turns it off.
        boolean delegatesClickToChild = attributes.getBoolean(R.styleable.LabeledCell_delegatesClickToChild, true);
        attributes.recycle();

        if (delegatesClickToChild) {
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // mTextField is assigned in onFinishInflate and again in onLayout. This click
                    // handler, setText and getText rely on one of them having run.
                    if (mTextField instanceof EditText) {
                        // Focuses the field, puts the cursor after its last character and shows
                        // the soft keyboard through PDBaseActivity; any other TextView gets a
                        // click instead.
                        EditText textField = (EditText) mTextField;

                        textField.requestFocus();
                        textField.setSelection(textField.getText().length());
                        PDBaseActivity.showSoftKeyboard(textField);
                    } else {
                        mTextField.performClick();
                    }
                }
            });
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Index 1 because the constructor added the label at index 0 before the XML children were
        // attached. A child at index 1 that is not a TextView throws ClassCastException.
        mTextField = (TextView) getChildAt(1);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Read again at every layout pass, so whatever sits at index 1 then is what setText and
        // getText use.
        mTextField = (TextView) getChildAt(1);
    }

    public void markError() {
        mLabel.setTextColor(getResources().getColor(R.color.labeledCellLabelError));
    }

    public void clearError() {
        mLabel.setTextColor(getResources().getColor(R.color.labeledCellLabel));
    }

    public void setText(String text) {
        mTextField.setText(text);
    }

    public String getText() {
        return mTextField.getText().toString();
    }
}
