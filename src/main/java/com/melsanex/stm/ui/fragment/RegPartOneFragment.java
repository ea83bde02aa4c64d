/*
 * Runs the first registration step, which collects an email, a password, a first name and a last
 * name. Field text is mirrored into the mFormFields bundle under the keys "xtraEmail",
 * "xtraPassword", "xtraFName" and "xtraLName". Each save publishes the bundle on the fragment bus.
 * The continue button starts a chain of server checks: first name, then last name, then email,
 * each started from the previous one's success callback. A successful email check reaches
 * onHandleAsync, which posts REG_PART_ONE_COMPLETE. A contact returned to onActivityResult can
 * prefill the names and email, and mUpdatingUi stops the fill-in from being saved back while it
 * runs.
 */
package com.melsanex.stm.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.TextAppearanceSpan;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;


import com.melsanex.cl.CLConstants;
import com.melsanex.stm.R;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.bus.STBusRegStatusUpdate;
import com.melsanex.stm.bus.STBusUpdateMenus;
import com.melsanex.stm.data.model.STPhonebookContact;
import com.melsanex.stm.io.net.NetworkRequest;
import com.melsanex.stm.io.net.STError;
import com.melsanex.stm.io.net.regpro.NetReqValidateEmail;
import com.melsanex.stm.io.net.regpro.NetReqValidateName;
import com.melsanex.stm.ui.STBaseFragmentActivity;
import com.melsanex.stm.ui.custom.STAlertDialog;
import com.melsanex.stm.ui.custom.STFormEditField;
import com.melsanex.stm.util.ContactsUploader;
import com.melsanex.stm.util.STMUtil;
import com.melsanex.stm.util.TextWatcherAdapter;

import java.util.HashMap;

public class RegPartOneFragment extends STBaseFragment {
    /**
     * Fragment-manager tag under which the validation error dialog is shown.
     */
    private static final String ERROR_ALERT_TAG = "RegPartOneFragmentErrorMessage";
    /**
     * Only activity results carrying this code together with RESULT_OK are used to prefill the
     * form.
     */
    private static final int REQUEST_CODE = 1;

    private View mView;
    private STBaseFragmentActivity mActivity;
    private STPhonebookContact mMyContact = null;
    private Uri mMyContactUri = null;
    /**
     * Stays null until fragment arguments, a picked contact or the first save creates it; the
     * validation chain reads its values from here rather than from the views.
     */
    private Bundle mFormFields = null; // bundle containing UI form contents
    /**
     * True only while updateUiFromFormFields is writing into the fields, which makes
     * updateFormFields return without saving.
     */
    private boolean mUpdatingUi = false;

    /**
     * These four flags are recomputed on every validate() call from the current password text.
     */
    boolean isPasswordLongEnough = false;
    boolean isUpperCase = false;
    boolean isLowerCase = false;
    boolean hasDigit = false;

    /**
     * A non-null bundle becomes the initial form contents when onCreateView copies the arguments
     * into mFormFields; null starts with empty fields.
     */
    public static RegPartOneFragment newInstance(final Bundle formFields) {
        final RegPartOneFragment fragment = new RegPartOneFragment();
        if (formFields != null) {
            fragment.setArguments(formFields);
        }
        return fragment;
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // The host must be an STBaseFragmentActivity, otherwise this cast throws
        // ClassCastException.
        mActivity = (STBaseFragmentActivity) activity;
        setupBus();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
            final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // setup input fields
        final Bundle fields = getArguments();
        // Must run before setupFields, because that method ends by filling the fields from
        // mFormFields.
        if (fields != null) {
            mFormFields = fields;
        }

        mView = inflater.inflate(R.layout.frag_reg_part_1, container, false);

        // Needs mView to be inflated first, since every lookup goes through it.
        setupFields();

        mView.findViewById(R.id.continue_btn).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        STAppControl
                                .getInstance()
                                .getSTCLTracker()
                                .trackSelectedControl(getCLViewID(),
                                        CLConstants.CLControl.ContinueButton);
                        validateFormAndGoNext();
                    }
                });

        // Hides the wait indicator, enables the fields and runs validate(), so the continue button
        // starts enabled or disabled to match whatever was prefilled.
        showProgress(false);

        return mView;
    }

    private void setupBus() {

    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode,
            final Intent data) {
        if (requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            mMyContactUri = data.getData();
            // The contact resolved from the returned URI supplies the names and email that
            // overwrite the matching bundle entries; any saved password entry is left as it was.
            mMyContact = (new ContactsUploader(getActivity())).getContact(mMyContactUri);

            if (mFormFields == null) {
                mFormFields = new Bundle();
            }
            mFormFields.putString("xtraFName",
                    mMyContact.getFirstName());
            mFormFields.putString("xtraLName",
                    mMyContact.getLastName());

            final String email = mMyContact.getMainEmail();
            // A contact with no email stores an empty string, so the email field is cleared
            // instead of keeping older text.
            if (email != null) {
                mFormFields.putString("xtraEmail", email);
            } else {
                mFormFields.putString("xtraEmail", "");
            }
            updateUiFromFormFields();
        }
    }

    /**
     * Returns true only when all four fields are non-empty, both names contain a letter according
     * to STMUtil.containsAlpha, and the password is 8 to 15 characters with an upper case letter,
     * a lower case letter and a digit. The continue button's enabled state is set from the same
     * result. For example, "Abcdefg1" passes, and "Abcdefgh" fails for lack of a digit.
     */
    private boolean validate() {
        final STFormEditField emailEdit = (STFormEditField) mView
                .findViewById(R.id.reg_email);
        emailEdit.getTextField().setId(R.id.email);
        boolean ok =  emailEdit.getTextField()
                .getText().length() > 0;

        final STFormEditField passwordEdit = (STFormEditField) mView
                .findViewById(R.id.reg_password);
        passwordEdit.getTextField().setId(R.id.password);
        ok = ok && passwordEdit.getTextField().getText().length() > 0;

        final STFormEditField firstNameEdit = (STFormEditField) mView
                .findViewById(R.id.reg_firstname);
        firstNameEdit.getTextField().setId(R.id.username);
        ok = ok && firstNameEdit.getTextField().getText().length() > 0;
        ok = ok && STMUtil.containsAlpha(firstNameEdit.getTextField().getText().toString());

        final STFormEditField lastNameEdit = (STFormEditField) mView
                .findViewById(R.id.reg_lastname);
        lastNameEdit.getTextField().setId(R.id.lastname);
        ok = ok && lastNameEdit.getTextField().getText().length() > 0;
        ok = ok && STMUtil.containsAlpha(lastNameEdit.getTextField().getText().toString());

        final String password = passwordEdit.getTextField().getText().toString();
        // Both bounds are strict, so lengths 8 through 15 pass; a 16-character password fails.
        isPasswordLongEnough = password.length() > 7 && password.length() < 16;
        isUpperCase = hasUpper(password);
        isLowerCase = hasLower(password);
        hasDigit = hasDigit(password);

        // Short-circuits on an earlier failure, but the four password flags have already been
        // updated above.
        ok = ok && isPasswordLongEnough && isUpperCase && isLowerCase && hasDigit;
        mView.findViewById(R.id.continue_btn).setEnabled(ok);
        return ok;
    }

    /**
     * Builds the password label. When enabled is false, every span uses the Disabled style.
     * Otherwise each requirement's span is styled Valid or Invalid from its flag, and the word
     * itself is always styled Invalid.
     */
    private void setSpannablePassword(boolean isUpperCase, boolean isLowerCase, boolean hasDigit, boolean isPasswordLongEnough, boolean enabled) {
        SpannableStringBuilder sb = new SpannableStringBuilder("PASSWORD");
        if (enabled) sb.setSpan(new TextAppearanceSpan(mActivity, R.style.Password_Invalid), 0, 8, Spannable.SPAN_INCLUSIVE_INCLUSIVE); //"PASSWORD"
        else sb.setSpan(new TextAppearanceSpan(mActivity, R.style.Password_Disabled), 0, 8, Spannable.SPAN_INCLUSIVE_INCLUSIVE); //"PASSWORD"

        if (!enabled) sb.setSpan(new TextAppearanceSpan(mActivity, R.style.Password_Disabled), 26, 34, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        else if (isUpperCase) sb.setSpan(new TextAppearanceSpan(mActivity, R.style.Password_Valid), 26, 34, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        else sb.setSpan(new TextAppearanceSpan(mActivity, R.style.Password_Invalid), 26, 34, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        if (!enabled) sb.setSpan(new TextAppearanceSpan(mActivity, R.style.Password_Disabled), 35, 43, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        else if (isLowerCase) sb.setSpan(new TextAppearanceSpan(mActivity, R.style.Password_Valid), 35, 43, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        else sb.setSpan(new TextAppearanceSpan(mActivity, R.style.Password_Invalid), 35, 43, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        if (!enabled) sb.setSpan(new TextAppearanceSpan(mActivity, R.style.Password_Disabled), 44, 51, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        else if (hasDigit) sb.setSpan(new TextAppearanceSpan(mActivity, R.style.Password_Valid), 44, 51, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        else sb.setSpan(new TextAppearanceSpan(mActivity, R.style.Password_Invalid), 44, 51, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        if (!enabled) sb.setSpan(new TextAppearanceSpan(mActivity, R.style.Password_Disabled), 9, 25, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        else if (isPasswordLongEnough) sb.setSpan(new TextAppearanceSpan(mActivity, R.style.Password_Valid), 9, 25, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        else sb.setSpan(new TextAppearanceSpan(mActivity, R.style.Password_Invalid), 9, 25, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        final STFormEditField passwordEdit = (STFormEditField) mView
                .findViewById(R.id.reg_password);
        passwordEdit.getLabel().setText(sb);
    }

    /**
     * Compares each character against the range '0' to '9', so only ASCII digits count. The loop
     * stops at the first match, and an empty string gives false.
     */
    boolean hasDigit(final String password) {
        final char[] n = "0".toCharArray();
        final char smallestNum = n[0];
        final char[] m = "9".toCharArray();
        final char biggestNum = m[0];
        boolean hasNum = false;
        for (int i = 0; i < password.length(); i++) {
            if (password.charAt(i) >= smallestNum && password.charAt(i) <= biggestNum) {
                hasNum = true;
                break;
            }
        }
        return hasNum;
    }

    /**
     * Character.isLowerCase accepts lower case letters from any script, not just ASCII.
     */
    boolean hasLower(final String password) {
        boolean hasLower = false;
        for (int i = 0; i < password.length(); i++) {
            if (Character.isLowerCase(password.charAt(i))) {
                hasLower = true;
                break;
            }
        }
        return hasLower;
    }

    /**
     * Returns true at the first upper case character found; an empty string gives false.
     */
    boolean hasUpper(final String password) {
        boolean hasUpper = false;
        for (int i = 0; i < password.length(); i++) {
            if (Character.isUpperCase(password.charAt(i))) {
                hasUpper = true;
                break;
            }
        }
        return hasUpper;
    }

    /**
     * With true, shows the wait view, disables the fields and sends STBusUpdateMenus(1, 0). With
     * false, hides the wait view, re-enables the fields and revalidates, so the continue button
     * reflects the current input.
     */
    private void showProgress(final boolean show) {
        mView.findViewById(R.id.ln_wait).setVisibility(show ? View.VISIBLE : View.GONE);

        enableFormFields(!show);

        if (show) {
            mActivity.getFragmentBus().send(
                    new STBusUpdateMenus(1, 0));
        } else {
            validate();
        }
    }

    private void enableFormFields(final boolean enable) {
        mView.findViewById(R.id.reg_email).setEnabled(enable);
        mView.findViewById(R.id.reg_password).setEnabled(enable);
        mView.findViewById(R.id.reg_firstname).setEnabled(enable);
        mView.findViewById(R.id.reg_lastname).setEnabled(enable);
        mView.findViewById(R.id.reg_lastname).setEnabled(enable);
    }

    /**
     * Wires the optional help button, saves the form whenever a field loses focus, and revalidates
     * and saves on every text change.
     */
    private void setupFields() {
        final Button needHelpButton = (Button) mView
                .findViewById(R.id.reg_need_help);
        if (needHelpButton != null) {
            needHelpButton
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View arg0) {
                            STMUtil.openEmailSupport(true, getActivity());
                        }
                    });
        }
        final View.OnFocusChangeListener passwordOnFocusListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View arg0, final boolean hasFocus) {
               if (!hasFocus) {
                    updateFormFields();
                }
            }
        };
        final View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View arg0, final boolean hasFocus) {
                if (!hasFocus) {
                    updateFormFields();
                }
            }
        };
        final TextWatcherAdapter nameTextWatcher = new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(final Editable s) {
                validate();
                updateFormFields();
            }
        };
        final TextWatcherAdapter passwordTextWatcher = new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(final Editable s) {
                validate();
                updateFormFields();
            }
        };

        final STFormEditField emailEdit = (STFormEditField) mView
                .findViewById(R.id.reg_email);
        emailEdit.getTextField().setId(R.id.email);
        emailEdit.addTextChangedListener(nameTextWatcher);
        emailEdit.setOnFocusChangeListener(focusChangeListener);

        final STFormEditField passwordEdit = (STFormEditField) mView
                .findViewById(R.id.reg_password);

        passwordEdit.getTextField().setId(R.id.password);
        passwordEdit.addTextChangedListener(passwordTextWatcher);
        passwordEdit.setOnFocusChangeListener(passwordOnFocusListener);

        final STFormEditField nameEdit = (STFormEditField) mView
                .findViewById(R.id.reg_firstname);
        nameEdit.getTextField().setId(R.id.username);
        nameEdit.addTextChangedListener(nameTextWatcher);
        nameEdit.setOnFocusChangeListener(focusChangeListener);

        final STFormEditField lastEdit = (STFormEditField) mView
                .findViewById(R.id.reg_lastname);
        lastEdit.getTextField().setId(R.id.lastname);
        lastEdit.addTextChangedListener(nameTextWatcher);
        lastEdit.setOnFocusChangeListener(focusChangeListener);

        // Runs after the listeners are attached, which is why mUpdatingUi must suppress saving
        // during the fill-in.
        updateUiFromFormFields();
    }

    /**
     * Shows the dialog only while the fragment is active. Returns true for any non-zero code, and
     * the network error callback passes that result back as its own.
     */
    private boolean showValidationError(final int error) {

        // error code 1 means an invalid email, anything else a taken one
        final int errorId = error == 1 ? R.string.reg_invalid_email : R.string.reg_email_taken;

        if (isActive()) {
            final STAlertDialog.Builder builder = new STAlertDialog.Builder(
                    mActivity);
            (builder.addPositiveButton(R.string.ok))
                    .addText(errorId).create()
                    .show(mActivity.getSupportFragmentManager(), ERROR_ALERT_TAG);
        }

        return (error != 0);
    }

    /**
     * Missing keys, or a null bundle, clear the corresponding field. mUpdatingUi is raised first
     * and lowered last so the whole pass is exempt from saving.
     */
    private void updateUiFromFormFields() {
        mUpdatingUi = true;

        final STFormEditField emailEdit = (STFormEditField) mView
                .findViewById(R.id.reg_email);
        if (mFormFields != null && mFormFields.containsKey("xtraEmail")) {
            emailEdit.getTextField().setText(
                    mFormFields.getString("xtraEmail"));
        } else {
            emailEdit.getTextField().setText("");
        }

        final STFormEditField passwordEdit = (STFormEditField) mView
                .findViewById(R.id.reg_password);
        if (mFormFields != null && mFormFields.containsKey("xtraPassword")) {
            passwordEdit.getTextField().setText(
                    mFormFields.getString("xtraPassword"));
        } else {
            passwordEdit.getTextField().setText("");
        }

        final STFormEditField nameEdit = (STFormEditField) mView
                .findViewById(R.id.reg_firstname);
        if (mFormFields != null
                && mFormFields.containsKey("xtraFName")) {
            nameEdit.getTextField().setText(
                    mFormFields.getString("xtraFName"));
        } else {
            nameEdit.getTextField().setText("");
        }

        final STFormEditField lastnameEdit = (STFormEditField) mView
                .findViewById(R.id.reg_lastname);
        if (mFormFields != null
                && mFormFields.containsKey("xtraLName")) {
            lastnameEdit.getTextField().setText(
                    mFormFields.getString("xtraLName"));
        } else {
            lastnameEdit.getTextField().setText("");
        }

        mUpdatingUi = false;
    }

    private void updateFormFields() {
        // Skipping the save here keeps a half-filled form from overwriting the bundle and being
        // broadcast.
        if (mUpdatingUi) {
            return;
        }

        if (mFormFields == null) {
            mFormFields = new Bundle();
        }

        final STFormEditField emailText = (STFormEditField) mView.findViewById(R.id.reg_email);
        emailText.getTextField().setId(R.id.email);
        // Only the email is trimmed; the password and both names are stored exactly as typed.
        mFormFields.putString("xtraEmail", emailText.getTextField().getText()
                .toString().trim());

        final STFormEditField passwordText = (STFormEditField) mView.findViewById(R.id.reg_password);
        passwordText.getTextField().setId(R.id.password);
        mFormFields.putString("xtraPassword", passwordText.getTextField()
                .getText().toString());

        final STFormEditField nameText = (STFormEditField) mView
                .findViewById(R.id.reg_firstname);
        nameText.getTextField().setId(R.id.username);

        mFormFields.putString("xtraFName", nameText.getTextField()
                .getText().toString());

        final STFormEditField lastnameText = (STFormEditField) mView
                .findViewById(R.id.reg_lastname);
        lastnameText.getTextField().setId(R.id.lastname);
        mFormFields.putString("xtraLName", lastnameText.getTextField()
                .getText().toString());

        // Every save broadcasts the whole bundle as REG_UPDATE_FORM_FIELDS, not just the field
        // that changed.
        mActivity.getFragmentBus().send(
                new STBusRegStatusUpdate(STBusRegStatusUpdate.REG_UPDATE_FORM_FIELDS, mFormFields));
    }

    /**
     * Hides the keyboard, shows progress and starts the validation chain with the first name;
     * progress stays shown until a step fails or the email check completes.
     */
    private void validateFormAndGoNext() {
        final STFormEditField passwordEdit = (STFormEditField) mView
                .findViewById(R.id.reg_password);
        passwordEdit.getTextField().setId(R.id.password);

        STMUtil.hideSoftKeyboard(mActivity, passwordEdit);

        showProgress(true);
        validateName(true);
    }

    private void validateEmail() {
        final String email = mFormFields.getString("xtraEmail");

        Boolean validEmail = false;

        if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            final String[] commonDomain = new String[] { "com", "edu", "org", "net",
                    "info", "co.in", "co" };
            for (int i = 0; i < commonDomain.length; i++) {
                if (email.endsWith(commonDomain[i])) {
                    validEmail = true;
                    break;
                }
            }
        }
        if (validEmail == true) {
            final NetworkRequest netReq = new NetReqValidateEmail(
                    mFormFields.getString("xtraEmail"));

            netReq.setOnResponseListener(new NetworkRequest.NetworkResponseListener() {
                @Override
                public void onSuccess(final NetworkRequest request, final Object data) {
                    // Only a non-null response continues; handleAsync delivers the task name to
                    // onHandleAsync.
                    if (data != null) {
                        handleAsync("OnValidateEmailResponse", null);
                    }
                }

                @Override
                public boolean onError(final NetworkRequest request, final STError error) {
                    // Progress is hidden before the dialog so the user can correct the form.
                    showProgress(false);
                    return showValidationError(error.getCode());
                }
            });
            netReq.send();
        } else {
            showProgress(false);
            showValidationError(1);
        }
    }

    /**
     * With true, checks xtraFName and on success calls itself with false to check xtraLName, whose
     * success moves on to validateEmail. Any failure hides progress, logs a sign-up failure event
     * and defers to handleError.
     */
    private void validateName(final boolean firstName) {

        final String name = firstName ? mFormFields
                .getString("xtraFName") : mFormFields
                .getString("xtraLName");
               final NetworkRequest netReq = new NetReqValidateName(name, firstName);

        netReq.setOnResponseListener(new NetworkRequest.NetworkResponseListener() {

            @Override
            public void onSuccess(final NetworkRequest request, final Object data) {
                if (firstName) {
                    validateName(false);
                } else {
                    validateEmail();
                }
            }

            @Override
            public boolean onError(final NetworkRequest request, final STError error) {
                showProgress(false);
                logSignupFailEvent(error.getCode());
                return handleError(error, request);
            }
        });
        netReq.send();

    }

    /**
     * Logs "SignUp:Fail" with ScreenName "BasicInfo". ErrorReason is added only for a non-zero
     * code.
     */
    private void logSignupFailEvent(final int errorCode) {
        HashMap<String, Object> params = new HashMap<>();
        if (errorCode != 0) params.put("ErrorReason", errorCode);
        params.put("ScreenName", "BasicInfo");
        STMUtil.trackAmplitudeEvent("SignUp:Fail", params);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onHandleAsync(final String task, final Bundle bundle) {
        // This is the only task handled. It ends the step by hiding progress and posting
        // REG_PART_ONE_COMPLETE with the collected bundle.
        if (task.equals("OnValidateEmailResponse")) {
            showProgress(false);
            mActivity.getFragmentBus().send(
                    new STBusRegStatusUpdate(STBusRegStatusUpdate.REG_PART_ONE_COMPLETE, mFormFields));
        }
    }

    @Override
    public CLConstants.CLView getCLViewID() {
        return CLConstants.CLView.STMCreateAccountPart1View;
    }
}
