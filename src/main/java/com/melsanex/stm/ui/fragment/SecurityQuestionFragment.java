/*
 * Collects three security questions with their answers and submits them along with the email and
 * password carried in the fragment's arguments. When the view is built it wires the form, fetches
 * the question list, and keeps Continue disabled until all six fields hold text. Tapping a
 * question field or its icon opens SecurityQuestionLookupActivity with a request code, and
 * onActivityResult writes the chosen text and id back into that slot. Continue packs the ids and
 * answers into QuestionAnsewer objects and sends them. The reply's outcome is kept in mTag for
 * onHandleAsync or the post-resume bus event, and a save success is reported on the fragment bus
 * as status 3.
 */
package com.melsanex.stm.ui.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.melsanex.cl.CLConstants;
import com.melsanex.directory.util.Strings;
import com.melsanex.stm.R;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.bus.STBusCreatePwdStatusUpdate;
import com.melsanex.stm.bus.STBusOnPostResume;
import com.melsanex.stm.bus.STBusReceiver;
import com.melsanex.stm.data.model.STSecurityQuestion;
import com.melsanex.stm.io.net.NetworkRequest;
import com.melsanex.stm.io.net.STError;
import com.melsanex.stm.io.net.regpro.NetReqSaveSecurityQuestion;
import com.melsanex.stm.io.net.regpro.NetReqSecurityQuestion;
import com.melsanex.stm.ui.STBaseFragmentActivity;
import com.melsanex.stm.ui.SecurityQuestionLookupActivity;
import com.melsanex.stm.ui.custom.STFormEditField;
import com.melsanex.stm.util.TextWatcherAdapter;

import java.util.ArrayList;

import org.json.JSONArray;

public class SecurityQuestionFragment extends STBaseFragment
{

	private View	mView	      = null;
	private STBaseFragmentActivity	mActivity;
	private ArrayList<STSecurityQuestion> mSecurityQuestions;
	private ProgressDialog	mProgress;
	/**
	 * Request codes for the three lookups; onActivityResult maps 111, 112 and 113 to slots 0, 1
	 * and 2 of mSelectedQuestIDs.
	 */
	private static final int QUESTION_ONE_LOOKUP_CODE = 111;
	private static final int QUESTION_TWO_LOOKUP_CODE = 112;
	private static final int QUESTION_THREE_LOOKUP_CODE = 113;
	
    private String mEmail = null;
    private Bundle mFormFields = null;
    /**
     * Name of the last network outcome ("success", "error" or "onSaveSecurityQuestionSuccess");
     * onPostResume replays it through onHandleAsync, and both of them reset it to null.
     */
    private String mTag = null;
    /**
     * Chosen question id per slot. It is -1 while nothing is picked or when a lookup result lacks
     * the id extra, and the same array is passed to the lookup screen.
     */
    int mSelectedQuestIDs[] = {-1, -1, -1};
	
	public static SecurityQuestionFragment newInstance(Bundle extras) {
        SecurityQuestionFragment fragment = new SecurityQuestionFragment();
        fragment.setArguments(extras);
        return fragment;
    }
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// The host must be an STBaseFragmentActivity, or this cast throws ClassCastException; the
		// bus receiver is registered here, before any view exists.
		mActivity = (STBaseFragmentActivity) activity;
		setupBus();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		mView = inflater.inflate(R.layout.frag_password_reset_security_question, container, false);
		setupFormFields();
		// Runs once after the fields are wired, so Continue starts disabled while the form is
		// empty; mView must already be assigned because validate reads fields from it.
		validate();
		return mView;
	}
	
	private void setupBus()
    {
        registerBusReceiver(
        		new STBusOnPostResume(),
                new STBusReceiver()
                {
                    @Override
                    public Object onReceive(Object obj)
                    {
                        STBusOnPostResume evt = (STBusOnPostResume) obj;
                        // Only an event whose text is exactly "Post resume" triggers a replay; any
                        // other text is ignored.
                        if (evt.getText().equals("Post resume"))
                            onPostResume();
                        return null;
                    }
                });
    }
	
	private void setupFormFields()
	{
		
		if(getArguments() !=  null)
		{
			// The whole argument bundle is kept because saveQuestions later reads "xtraPassword"
			// and "xtraEmail" from it; without arguments mEmail stays null for the question
			// request.
			mFormFields = getArguments();
			mEmail = getArguments().getString("xtraEmail");
		}
		
		ImageView questionOneIcon = (ImageView) mView.findViewById(R.id.imageView);
		
	    questionOneIcon.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	launchLookup(QUESTION_ONE_LOOKUP_CODE);
            }
        });
	    
	    ImageView questionTwoIcon = (ImageView) mView.findViewById(R.id.imageView2);
	    
	    questionTwoIcon.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	launchLookup(QUESTION_TWO_LOOKUP_CODE);
            }
        });
	    
	    ImageView questionThreeIcon = (ImageView) mView.findViewById(R.id.imageView3);
	    
	    questionThreeIcon.setOnClickListener(new View.OnClickListener()
	    {
	    	@Override
	    	public void onClick(View v)
	    	{
	    		launchLookup(QUESTION_THREE_LOOKUP_CODE);
	    	}
	    });
	    
	    // Starts the question fetch while the form is still being built, so a later lookup tap can
	    // find the list already loaded.
	    getSecurityQuestions();
	    
	    mView.findViewById(R.id.continue_btn).setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				STAppControl.getInstance().getSTCLTracker().trackSelectedControl(CLConstants.CLView.STMSecurityQuestionsSetupView, CLConstants.CLControl.ContinueButton);
				// Index i follows slot order, so arr ends up with three entries for slots 0, 1 and
				// 2. Each entry pairs the id from mSelectedQuestIDs with the answer typed under
				// that question, and a slot never picked sends id -1.
				ArrayList<QuestionAnsewer> arr = new ArrayList<SecurityQuestionFragment.QuestionAnsewer>();
				for(int i = 0; i < mSelectedQuestIDs.length; i++)
				{
					switch (i)
					{
					case 0:
						STFormEditField q1 = (STFormEditField) mView.findViewById(R.id.security_answer_1);
						arr.add(i, new QuestionAnsewer(mSelectedQuestIDs[i],q1.getText()));
						break;
					case 1:
						STFormEditField q2 = (STFormEditField) mView.findViewById(R.id.security_answer_2);
						arr.add(i, new QuestionAnsewer(mSelectedQuestIDs[i],q2.getText()));
						break;
					case 2:
						STFormEditField q3 = (STFormEditField) mView.findViewById(R.id.security_answer_3);
						arr.add(i, new QuestionAnsewer(mSelectedQuestIDs[i],q3.getText()));
						break;
					
					default:
						break;
					}
				}
				saveQuestions(arr);
			}
		});

	    // One watcher is shared by all six fields; any edit reruns validate, which enables or
	    // disables Continue.
	    TextWatcherAdapter watcher = new TextWatcherAdapter()
		{
		      @Override
		      public void afterTextChanged(final Editable s)
		      {
		         validate();
		      }
		};
		
		((STFormEditField) mView.findViewById(R.id.security_answer_1)).addTextChangedListener(watcher);
		((STFormEditField) mView.findViewById(R.id.security_answer_2)).addTextChangedListener(watcher);
		((STFormEditField) mView.findViewById(R.id.security_answer_3)).addTextChangedListener(watcher);
		
		STFormEditField qu1 = (STFormEditField) mView.findViewById(R.id.security_question_1);
		qu1.addTextChangedListener(watcher);
		// Each question field opens the lookup on tap, just as its icon does, using the same
		// request code.
		qu1.setOnClickListener(new OnClickListener(QUESTION_ONE_LOOKUP_CODE));
		
		STFormEditField qu2 = (STFormEditField) mView.findViewById(R.id.security_question_2);
		qu2.addTextChangedListener(watcher);
		qu2.setOnClickListener(new OnClickListener(QUESTION_TWO_LOOKUP_CODE));
		
		STFormEditField qu3 = (STFormEditField) mView.findViewById(R.id.security_question_3);
		qu3.addTextChangedListener(watcher);
		qu3.setOnClickListener(new OnClickListener(QUESTION_THREE_LOOKUP_CODE));
	}
	
	private void getSecurityQuestions(){
		
		// Skips the request when questions are already cached; a failed or empty fetch leaves the
		// list unset or empty, so the next lookup tap asks again.
		if(mSecurityQuestions == null || mSecurityQuestions.isEmpty()){
			showProgress(true);
			new NetReqSecurityQuestion(mEmail).setOnResponseListener(new NetworkRequest.NetworkResponseListener()
			{
				
				@SuppressWarnings("unchecked")
				@Override
				public void onSuccess(NetworkRequest req, Object result)
				{
					mTag = "success";
					showProgress(false);
					// The result is cast without a check; it must be a list of STSecurityQuestion
					// for launchLookup to serialize each entry with toJSON.
					mSecurityQuestions = (ArrayList<STSecurityQuestion>) result;
				}
				
				@Override
				public boolean onError(NetworkRequest req, STError error)
				{
					mTag = "error";
					showProgress(false);
					return handleError(error, req);
				}
			}).send();
		}
	}
	
	class OnClickListener implements View.OnClickListener {
		
		/**
		 * This default is always replaced, because the only constructor assigns id.
		 */
		int id = QUESTION_ONE_LOOKUP_CODE;
		
		OnClickListener(int id){
			this.id = id;
		}
		@Override
		public void onClick(View view)
		{
			launchLookup(id);
		}
		
	}
	
	/**
	 * Continue is enabled only when all three answers and all three question fields are non-blank.
	 * Only the text is checked, not mSelectedQuestIDs. Example: all questions chosen but answer 2
	 * empty gives false and a disabled button.
	 */
	private boolean validate() {

		boolean answer1Blank = Strings.isNullOrBlank(((STFormEditField) mView.findViewById(R.id.security_answer_1)).getText());
		boolean fullForm = !answer1Blank;
		STFormEditField a2 = (STFormEditField) mView.findViewById(R.id.security_answer_2);
		fullForm = fullForm && !Strings.isNullOrBlank(a2.getText());
		STFormEditField a3 = (STFormEditField) mView.findViewById(R.id.security_answer_3);
		fullForm = fullForm && !Strings.isNullOrBlank(a3.getText());
		
		STFormEditField q1 = (STFormEditField) mView.findViewById(R.id.security_question_1);
		fullForm = fullForm && !Strings.isNullOrBlank(q1.getText());
		STFormEditField q2 = (STFormEditField) mView.findViewById(R.id.security_question_2);
		fullForm = fullForm && !Strings.isNullOrBlank(q2.getText());
		STFormEditField q3 = (STFormEditField) mView.findViewById(R.id.security_question_3);
		fullForm = fullForm && !Strings.isNullOrBlank(q3.getText());
		
		mView.findViewById(R.id.continue_btn).setEnabled(fullForm);
		
		return fullForm;
	}
	
	private void showProgress(boolean show)
	{
		// A dialog is only created while the fragment is active. A hide request dismisses only a
		// dialog that is showing, and only while active; otherwise mProgress is kept.
		if (show && isActive())
		{
			mProgress = ProgressDialog.show(getActivity(), "",
					getResources().getString(R.string.block_progress_txt), true);
			mProgress.show();
		}
		else if (mProgress != null && mProgress.isShowing())
		{
			if(isActive()){
				mProgress.dismiss();
				mProgress = null;
			}
		}
		// Every show or hide request also recomputes the Continue button state.
		validate();
	}
	
	@Override
	public void onActivityResult(int request, int result, Intent data)
	{
		// A canceled lookup, or one that returns no Intent, leaves the form unchanged.
		if(data != null){
			if (result == Activity.RESULT_OK && request == QUESTION_ONE_LOOKUP_CODE)
			{
				STFormEditField q1 = (STFormEditField) mView.findViewById(R.id.security_question_1);
				// setText fires the shared watcher, so picking the last missing question can
				// enable Continue.
				q1.setText(data.getStringExtra("question"));
				mSelectedQuestIDs[0] = data.getIntExtra("securityQuestionId", -1);
			}
			if (result == Activity.RESULT_OK && request == QUESTION_TWO_LOOKUP_CODE)
			{
				STFormEditField q2 = (STFormEditField) mView.findViewById(R.id.security_question_2);
				q2.setText(data.getStringExtra("question"));
				mSelectedQuestIDs[1] = data.getIntExtra("securityQuestionId", -1);
				
			}
			if (result == Activity.RESULT_OK && request == QUESTION_THREE_LOOKUP_CODE)
			{
				STFormEditField q3 = (STFormEditField) mView.findViewById(R.id.security_question_3);
				q3.setText(data.getStringExtra("question"));
				mSelectedQuestIDs[2] = data.getIntExtra("securityQuestionId", -1);
				
			}
		}
	}
	
	private void saveQuestions(ArrayList<QuestionAnsewer> questions)
	{
		showProgress(true);
		// Password and email are both read from the argument bundle here, not from mEmail.
		new NetReqSaveSecurityQuestion(questions,mFormFields.getString("xtraPassword"),mFormFields.getString("xtraEmail")).setOnResponseListener(new NetworkRequest.NetworkResponseListener()
		{
			@Override
			public void onSuccess(NetworkRequest req, Object result)
			{
				// Only a non-null result is treated as a saved set of questions; mTag is set
				// before handleAsync so the outcome stays recorded.
				if(result != null){
					mTag = "onSaveSecurityQuestionSuccess";
					handleAsync(mTag, null);
				}
			}
			
			@Override
			public boolean onError(NetworkRequest req, STError error)
			{
				mTag = "error";
				showProgress(false);
				return handleError(error, req);
			}
		}).send();
	}
	
	private void launchLookup(int requestCode)
	{
		// The whole list is sent as JSON text under "questionsList", with the current id array
		// under "selectedQuestios", inside the "selectBundle" extra. The request code tells
		// onActivityResult which slot to fill.
		if(mSecurityQuestions != null &&  !mSecurityQuestions.isEmpty()){
			Intent intent = new Intent(mActivity, SecurityQuestionLookupActivity.class);
			JSONArray arr = new JSONArray();
			for(STSecurityQuestion q : mSecurityQuestions)
			{
				arr.put(q.toJSON());
			}
			
			Bundle args = new Bundle();
			args.putString("questionsList", arr.toString());
			args.putIntArray("selectedQuestios", mSelectedQuestIDs);
			intent.putExtra("selectBundle", args);
			
			startActivityForResult(intent, requestCode);

		}else{
			// With no loaded list, no screen opens; the list is fetched again instead, and the
			// user must tap once more.
			if(mSecurityQuestions == null || mSecurityQuestions.isEmpty()){
				getSecurityQuestions();
			}
		}
	}
	
	/**
	 * Pairs a question id with its answer text, as passed to NetReqSaveSecurityQuestion.
	 */
	public class QuestionAnsewer {
		int q_id;
		String answer;
		
		public int getQ_id()
		{
			return q_id;
		}

		public String getAnswer()
		{
			return answer;
		}

		public QuestionAnsewer(int q_id,String a){
			this.q_id = q_id;
			this.answer = a;
		}
	}

	@Override
	public void onHandleAsync(String what, Bundle bundle)
	{
		showProgress(false);
		// Only a save success moves on, sending status 3 with the original argument bundle on the
		// host's fragment bus; any other tag just hides the progress dialog.
		if(what.equals("onSaveSecurityQuestionSuccess")){
			STBaseFragmentActivity a = (STBaseFragmentActivity) getActivity();
			a.getFragmentBus().send(new STBusCreatePwdStatusUpdate(3,mFormFields));
		}
		mTag = null;
	}
	
	private void onPostResume()
	{
		// Replays a still-recorded outcome only while the fragment is visible; the tag is cleared
		// either way, so this path acts on it at most once.
		if(mTag != null && isVisible())
			onHandleAsync(mTag,null);
		mTag = null;
	}
	
	
}
