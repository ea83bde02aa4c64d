/*
 * Runs a multi-question identity quiz. The profile JSON in the "lnProfile" form field becomes
 * profile data, the quiz is fetched over the network, and questions are shown one at a time as a
 * list of answers. Tapping an answer records it against the current index and either moves to the
 * next question or, after the last one, adds the current user's email, token and username and
 * sends the quiz for verification. Outcomes go to the host activity as STBusLNComplete events on
 * its fragment bus, and a short dialog sends the success event. mCurrentQuestion is the cursor
 * that both showCurrentQuestion and goToNextQuestion read.
 */
package com.melsanex.stm.ui.fragment;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melsanex.cl.CLConstants;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.R;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.bus.STBusLNComplete;
import com.melsanex.stm.bus.STBusReceiver;
import com.melsanex.stm.data.model.STLnProfileData;
import com.melsanex.stm.data.model.STLnQuiz;
import com.melsanex.stm.data.model.STQuizItem;
import com.melsanex.stm.io.net.NetworkRequest;
import com.melsanex.stm.io.net.STError;
import com.melsanex.stm.io.net.regpro.NetReqGetLnQuiz;
import com.melsanex.stm.io.net.regpro.NetReqGetLnVerification;
import com.melsanex.stm.ui.STBaseFragmentActivity;
import com.melsanex.stm.ui.custom.STAlertDialog;
import com.melsanex.stm.ui.custom.STListLayout;
import com.melsanex.stm.user.STUser;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class LnQuestionsFragment extends STBaseFragment {

    private View mView;
    private STBaseFragmentActivity mActivity;
    /**
     * Zero-based index of the question on screen; the counter shows it plus one, so index 1 in a
     * quiz of 3 reads "Question 2 of 3".
     */
    private int mCurrentQuestion;
    private STBusReceiver mOnNextReceiver = null;
    private AnswersAdapter mAnswersAdapter;
    /**
     * Arguments bundle from newInstance; loadQuiz reads the "lnProfile" JSON string from it.
     */
    private Bundle mFormFields;
    private STLnProfileData mProfile;


    /**
     * Set only when the quiz request succeeds; showCurrentQuestion and goToNextQuestion
     * dereference it, so they must run after that point.
     */
    private STLnQuiz mQuiz;

    /**
     * The form fields are nested under the "formFields" key of the fragment arguments, which the
     * framework keeps when it re-creates the fragment.
     */
    public static LnQuestionsFragment newInstance(Bundle formFields) {
        LnQuestionsFragment f = new LnQuestionsFragment();

        Bundle args = new Bundle();
        args.putBundle("formFields", formFields);
        f.setArguments(args);

        return f;
    }

    private void showProgress(boolean show) {
        if (show) mView.findViewById(R.id.ln_wait).setVisibility(View.VISIBLE);
        else mView.findViewById(R.id.ln_wait).setVisibility(View.GONE);

    }

    @Override
    public CLConstants.CLView getCLViewID() {
        return CLConstants.CLView.STMLexisNexisQuestionView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set before the base onCreateView runs; view-appeared tracking is instead done once per
        // question in showCurrentQuestion.
        mTrackViewAppeared = false;
        super.onCreateView(inflater, container, savedInstanceState);

        mFormFields = getArguments().getBundle("formFields");
        mView = inflater.inflate(R.layout.frag_ln_questions, container, false);
        // The wait indicator stays visible until the quiz response arrives or onPostHandleError
        // hides it.
        showProgress(true);
        setupHelpButton();

        mCurrentQuestion = 0;

        // mView must already be inflated, since the response callbacks and showCurrentQuestion
        // look up views in it.
        loadQuiz();

        return mView;
    }

    private void loadQuiz() {

        JSONObject profJSON;

        // A profile string that does not parse as JSON ends the activity instead of requesting a
        // quiz.
        try {
            profJSON = new JSONObject(mFormFields.getString("lnProfile"));
        } catch (JSONException e) {
            EPOCLogger.e("LnQuestionsFragment, no profile supplied");
            activity().finish();
            return;
        }

        mProfile = STLnProfileData.objectFromJSON(profJSON);

        NetReqGetLnQuiz quizReq = new NetReqGetLnQuiz(mProfile);
        quizReq.setOnResponseListener(new NetworkRequest.NetworkResponseListener() {

            @Override
            public boolean onError(NetworkRequest request, STError error) {
                // Only network-level failures go to the shared error handler. Every other error is
                // reported as GENERAL_ERROR if the fragment still has an activity.
                if (error.getCode() == NetworkRequest.ERROR_CODE_NETWORK) {
                    return handleError(error, request);
                }

                if (activity() != null) {
                    activity().getFragmentBus().send(new STBusLNComplete(STBusLNComplete.GENERAL_ERROR));
                }
                return true;
            }

            @Override
            public void onSuccess(NetworkRequest request, Object object) {
                showProgress(false);

                // A null result, or a fragment no longer attached, leaves the screen as it is once
                // the indicator is hidden.
                if (object == null || activity() == null) {
                    return;
                }

                mQuiz = (STLnQuiz) object;
                // The names from the profile are copied onto the quiz, which is the object later
                // sent for verification.
                mQuiz.setFirstName(mProfile.getFirstName());
                mQuiz.setLastName(mProfile.getLastName());

                String status;

                // Code 0 shows the first question. Code 101 shows an alert whose OK button sends
                // RESTART. Any other code sends GENERAL_ERROR. Each path records a status under
                // the account-info view for tracking.
                if (mQuiz.getErrorCode() == 0) {

                    showCurrentQuestion();
                    status = "Account Info Verified";
                } else if (mQuiz.getErrorCode() == 101) {
                    EPOCLogger.e("Error getting the quiz: " + mQuiz.getErrorCode());
                    showError();
                    status = "Error";
                } else {
                    EPOCLogger.e("Error getting the quiz: " + mQuiz.getErrorCode());
                    mActivity.getFragmentBus().send(new STBusLNComplete(STBusLNComplete.GENERAL_ERROR));
                    status = "Error";
                }

                STAppControl.getInstance().getSTCLTracker().trackSelectedControl(CLConstants.CLView.STMLexisNexisAccountInfoView, CLConstants.CLControl.NextButton, status, "status");
            }

        });

        quizReq.send();
    }

    private void showError() {
        // The alert is shown only while an activity is attached and active and the fragment is not
        // detached.
        if (getActivity() != null && mActivity.isActive() && !isDetached()) {
            STAlertDialog dlg = new STAlertDialog.Builder(mActivity)
                    .addPositiveButton(R.string.ok).addText(R.string.ln_user_data_error).create();
            dlg.setPositiveButtonListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    sendBusEvent(new STBusLNComplete(STBusLNComplete.RESTART));

                }
            });
            dlg.show(mActivity.getSupportFragmentManager(), "LNErrorAlert");
        }
    }


    /**
     * Leaves the quiz through the activity's back handling, only while an activity is attached.
     */
    private void skip() {
        if (activity() != null) {
            activity().onBackPressed();
        }
    }

    private void setupHelpButton() {
        TextView lexis = (TextView) mView.findViewById(R.id.lexisnexis);
        // Link movement makes links in this text tappable.
        lexis.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be an STBaseFragmentActivity; any other activity makes this cast throw
        // ClassCastException.
        mActivity = (STBaseFragmentActivity) activity;
        setupBus();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity.getFragmentBus().unregister(mOnNextReceiver);
    }

    private void setupBus() {

    }

    private void goToNextQuestion() {
        // Stores the answer position set by the click handler just before this call under the
        // current index, before any move.
        mQuiz.addResponse(mCurrentQuestion, mAnswersAdapter.getSelectedPosition());

        // With 3 questions, index 2 is the last: 2 + 1 >= 3, so the quiz is submitted instead of
        // advancing.
        if (mCurrentQuestion + 1 >= mQuiz.getQuestionsCount()) {
            showProgress(true);
            mQuiz.setEmail(STUser.getCurrentUser().getemail());
            mQuiz.setToken(STUser.getCurrentUser().gettoken());
            mQuiz.setUsername(STUser.getCurrentUser().getusername());
            mActivity.getFragmentBus().unregister(mOnNextReceiver);

            NetReqGetLnVerification verificationReq = new NetReqGetLnVerification(mQuiz);
            verificationReq.setOnResponseListener(new NetworkRequest.NetworkResponseListener() {

                @Override
                public boolean onError(NetworkRequest request, STError error) {
                    return handleError(error, request);
                }

                @Override
                public void onSuccess(NetworkRequest request, Object object) {
                    NetReqGetLnVerification.LnVerificationInfo verificationInfo = (NetReqGetLnVerification.LnVerificationInfo) object;
                    if (verificationInfo.getError() == 0) {
                        String status;

                        // A failure whose count equals the maximum becomes MAX_TRIES, for example
                        // 3 of 3; otherwise it is FAILED_ATTEMPT, for example 1 of 3. Both events
                        // carry the two counts.
                        if (verificationInfo.isPassed()) {
                            showCompleteAlert();
                            status = "Success";
                        } else {
                            if (verificationInfo.getFailedAttempts() == verificationInfo.getMaxFailedAttempts()) {
                                mActivity.getFragmentBus().send(new STBusLNComplete(STBusLNComplete.MAX_TRIES, verificationInfo.getFailedAttempts(), verificationInfo.getMaxFailedAttempts()));
                            } else {
                                mActivity.getFragmentBus().send(new STBusLNComplete(STBusLNComplete.FAILED_ATTEMPT, verificationInfo.getFailedAttempts(), verificationInfo.getMaxFailedAttempts()));
                            }

                            status = "Failure";
                        }

                        // The question number is sent as a string, so after the last of 3
                        // questions it is "3".
                        STAppControl.getInstance().getSTCLTracker().trackSelectedControl(CLConstants.CLView.STMLexisNexisQuestionView, CLConstants.CLControl.NextButton, mCurrentQuestion + 1 + "", "Question page", status, "status");


                    } else {
                        // A non-zero error in the verification result is reported as GENERAL_ERROR
                        // and no pass or fail is shown.
                        EPOCLogger.e("Error getting the quiz results");
                        mActivity.getFragmentBus().send(new STBusLNComplete(STBusLNComplete.GENERAL_ERROR));
                    }
                }

            });

            verificationReq.send();

        } else {
            STAppControl.getInstance().getSTCLTracker().trackSelectedControl(CLConstants.CLView.STMLexisNexisQuestionView, CLConstants.CLControl.NextButton, mCurrentQuestion + 1 + "", "Question page");
            mCurrentQuestion++;
            showCurrentQuestion();
        }

    }

    /**
     * Hides the wait indicator after the shared error handling, so it does not stay up after a
     * failed request.
     */
    @Override
    public void onPostHandleError(int errorType, Object data) {
        showProgress(false);
    }

    /**
     * Reads the question at mCurrentQuestion, so the quiz must be loaded and the index in range.
     */
    private void showCurrentQuestion() {
        STQuizItem question = mQuiz.getQuestion(mCurrentQuestion);

        TextView questionView = (TextView) mView.findViewById(R.id.ln_question);
        questionView.setText(question.getText());

        STAppControl.getInstance().getSTCLTracker().trackViewAppeared(CLConstants.CLView.STMLexisNexisQuestionView, (mCurrentQuestion + 1) + "" , "Question page");


        TextView counterView = (TextView) mView.findViewById(R.id.ln_counter);
        counterView.setText("Question " + (mCurrentQuestion + 1) + " of " + mQuiz.getQuestionsCount());

        ArrayList<STQuizItem> answers = question.getSubItems();
        STListLayout list = (STListLayout) mView.findViewById(R.id.ln_questions);

        // The listener is set again for each question and reads the mAnswersAdapter field when
        // tapped, so it always acts on the newest adapter.
        list.setOnItemClickListener(new STListLayout.OnItemClickListener() {

            @Override
            public void onItemClick(View view, int pos) {
                if (mAnswersAdapter != null) {
                    mAnswersAdapter.setSelectedPosition(pos);
                    ((STListLayout) mView.findViewById(R.id.ln_questions)).setAdapter(mAnswersAdapter);
                    goToNextQuestion();
                }
            }
        });
        // Each question gets a new adapter, so the selection starts again at -1.
        mAnswersAdapter = new AnswersAdapter(getActivity(), answers);
        list.setAdapter(mAnswersAdapter);
    }

    /**
     * Adapter over one question's answers. Besides the rows, it only holds the tapped position,
     * which goToNextQuestion reads back.
     */
    public class AnswersAdapter extends BaseAdapter {

        Context mContext;
        ArrayList<STQuizItem> mAnswers;
        /**
         * -1 until an answer is tapped.
         */
        int mSelectedPos = -1;

        public AnswersAdapter(Context context, ArrayList<STQuizItem> answers) {
            mContext = context;
            mAnswers = answers;
        }

        @Override
        public int getCount() {
            return mAnswers.size();
        }

        @Override
        public Object getItem(int position) {
            return mAnswers.get(position);
        }

        public String getAnswerId(int position) {
            return mAnswers.get(position).getId();
        }

        public void setSelectedPosition(int pos) {
            mSelectedPos = pos;
        }

        public int getSelectedPosition() {
            return mSelectedPos;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A given convertView is reused, and only the answer text is bound again.
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = convertView;

            if (v == null) {
                v = inflater.inflate(R.layout.list_item_quiz, parent, false);
            }

            TextView textView = (TextView) v.findViewById(R.id.item_name);
            textView.setText(mAnswers.get(position).getText());

            return v;
        }

    }

    /**
     * Shown through the activity's framework fragment manager, because LnDialogFragment extends
     * android.app.DialogFragment and not the support class.
     */
    private void showCompleteAlert() {
        LnDialogFragment dlgFrag = new LnDialogFragment();
        dlgFrag.show(mActivity.getFragmentManager(), "VerificationCompleteAlert");
    }


    /**
     * Shown after a successful verification. After 2000 ms it sends STBusLNComplete(0) and
     * dismisses itself. The timer runs only while the dialog is resumed and starts again on resume.
     */
    public static class LnDialogFragment extends DialogFragment {

        private View mView;
        private STBaseFragmentActivity mActivity;
        private final Handler mHandler = new Handler();
        private final Runnable mCompleteTask = new Runnable() {
            public void run() {
                mActivity.getFragmentBus().send(new STBusLNComplete(STBusLNComplete.SUCCESS));
                LnDialogFragment.this.dismiss();
            }
        };

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The activity is kept at creation for the delayed task, which sends the success event
            // on its fragment bus.
            mActivity = (STBaseFragmentActivity) getActivity();
            setStyle(STYLE_NO_FRAME, R.style.ThemeDialog);
        }

        @Override
        public void onResume() {
            super.onResume();
            mHandler.postDelayed(mCompleteTask, 2000);
        }

        @Override
        public void onPause() {
            mHandler.removeCallbacks(mCompleteTask);
            super.onPause();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            mView = inflater.inflate(R.layout.dlg_you_are_verified, container);
            return mView;
        }

    }

}
