/*
 * Email entry screen whose Next button is enabled only while the text passes STMUtil.isValidEmail.
 * Tapping Next hides the keyboard and posts the entered email as STBusFormData under the key
 * "email". The title includes the enterprise name for community enterprise users.
 */
package com.melsanex.stm.ui.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.melsanex.stm.R;
import com.melsanex.stm.bus.STBusFormData;
import com.melsanex.stm.user.STUser;
import com.melsanex.stm.util.STMUtil;

public class ChangeEmailFragment extends STBaseFragment {

    private EditText mEmail;
    private View mView;
    private View mNext;

    public static ChangeEmailFragment newInstance() {
        return new ChangeEmailFragment();
    }

    public ChangeEmailFragment() {}

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mView = inflater.inflate(R.layout.frag_change_email, container, false);
        setupUI();
        return mView;
    }

    private void setupUI() {

        TextView title = mView.findViewById(R.id.title);
        // Needs a current user; for community enterprise users the enterprise name is formatted
        // into add_your_email_ce.
        String titleStr = (STUser.getCurrentUser().isCommunityEnterprise())?
                String.format(this.getResources().getString(R.string.add_your_email_ce), STUser.getCurrentUser().getEnterpriseName()):
                getResources().getString(R.string.add_your_email);
        title.setText(titleStr);

        mNext = mView.findViewById(R.id.next);
        mNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                STMUtil.hideSoftKeyboard(activity(), mEmail);
                changeEmail();
            }
        });

        // Assigned after the Next listener is set, which works because the listener reads mEmail
        // only when clicked.
        mEmail = mView.findViewById(R.id.email);
        mEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Re-checked after every edit, so the button tracks validity as the user types.
                mNext.setEnabled(STMUtil.isValidEmail(editable.toString()));
            }
        });
        // Sets the starting state, since the watcher fires only on later changes.
        mNext.setEnabled(STMUtil.isValidEmail(mEmail.getText().toString()));
    }

    private void changeEmail() {
        Bundle bundle = new Bundle();
        // The raw field text is sent as typed, with no trimming.
        bundle.putString("email", mEmail.getText().toString());
        sendBusEvent(new STBusFormData(bundle));
    }
}
