/*
 * Presents a list of security questions for the user to pick one, greying out and disabling those
 * already chosen elsewhere. onCreate reads a JSON array of questions and an int array of selected
 * ids from the intent's "selectBundle" extra, then builds the list by calling filter with an empty
 * string. filter rebuilds mFilterSecurityQuest, which QuestionAdapter reads directly for its
 * count, items and enabled state, so the rows always reflect the last filter call. getResult hands
 * the chosen question's id and text back in an Intent.
 */
package com.melsanex.stm.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.R;
import com.melsanex.stm.data.model.STSecurityQuestion;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SecurityQuestionLookupActivity extends BaseLookupActivity {

    /**
     * Ids of questions already picked; -1 marks an empty slot. It is replaced in
     * populateOccupations by the intent's array, and isEnabled checks each row against it.
     */
    int[] mSelectedQuestions = {-1,-1,-1};

    /**
     * Full parsed question list; it stays null if the intent carried no questions, in which case
     * filter builds an empty list.
     */
    private ArrayList<STSecurityQuestion> mSecurityQuest;
    //Initialized in filter(...)
    private ArrayList<STSecurityQuestion> mFilterSecurityQuest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before filter so mSecurityQuest is filled. On missing or unparsable data it
        // finishes with RESULT_CANCELED, but onCreate still goes on and sets an empty adapter.
        populateOccupations();
        enableSearchField(false);

        // An empty string matches every question, so the first list shows all parsed questions.
        ListAdapter listAdapter = filter("");
        setAdapter(listAdapter);
    }

    /**
     * Fetches the list of security questions and the already selected ones from the intent
     */
    private void populateOccupations() {
        Intent intent = getIntent();

        Bundle intentBundle = intent.getBundleExtra("selectBundle");
        String questionList = intentBundle.getString("questionsList");

        // The key must match the one the caller puts in the bundle exactly, or the selected ids
        // are not found.
        mSelectedQuestions   = intentBundle.getIntArray("selectedQuestios");
        // Get the question list from the intent
        if(questionList!=null && questionList.length()>0){
            mSecurityQuest = new ArrayList<STSecurityQuestion>();
            try {
                // Each element is cast to JSONObject before parsing; a JSONException from parsing
                // sends the activity to the cancelled branch below.
                JSONArray questionArray = new JSONArray(questionList);
                for(int i=0; i<questionArray.length();i++){
                    mSecurityQuest.add(STSecurityQuestion.fromJSON((JSONObject) questionArray.get(i)));
                }
            } catch (JSONException e) {
                EPOCLogger.e("Occupation Lookup, Failed to parse occupations");
                // A parse failure cancels the whole lookup rather than showing a partial list, so
                // the caller gets RESULT_CANCELED and no data.
                setResult(RESULT_CANCELED);
                finish();
                return;
            }
        }else{
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
    }

    @Override
    public String getHintText() {
        return getResources().getString(R.string.search_security_question);
    }

    @Override
    public Intent getResult(Object selectedObject) {
        // Stays null when nothing was selected; otherwise the extras carry the id under
        // "securityQuestionId" and the text under "question".
        Intent resultIntent = null;
        if(selectedObject != null){
            STSecurityQuestion selectedOccupation = (STSecurityQuestion) selectedObject;
            resultIntent = new Intent();
            resultIntent.putExtra("securityQuestionId", selectedOccupation.getmSecurityQuestionId());
            resultIntent.putExtra("question", selectedOccupation.getQuestion());

        }
        return resultIntent;
    }

    @Override
    public boolean onAction() {
        // No extra buttons were added
        return false;
    }

    @Override
    public void onCancel() {
        // No extra cancel actions needed
    }

    @Override
    public ListAdapter filter(String charSequence) {

        // A new list is built on every call; the adapter's getCount and getItem read this field,
        // not the list passed to its constructor.
        mFilterSecurityQuest = new ArrayList<STSecurityQuestion>();

        //We want all of the questions if charSequence is empty
        if(mSecurityQuest!=null){
            for(STSecurityQuestion occupation : mSecurityQuest){
                // Case-insensitive prefix match under US locale rules, e.g. "what" matches "What
                // is your pet's name?" but "pet" does not. An empty charSequence keeps every
                // question.
                if(occupation.getQuestion().toLowerCase(Locale.US)
                        .startsWith(charSequence.toLowerCase(Locale.US)) || charSequence.length() == 0){
                    mFilterSecurityQuest.add(occupation);
                }
            }
        }

        return new QuestionAdapter(this, R.layout.list_item_simple, mFilterSecurityQuest);
    }

    @Override
    protected void onPinExpired() {
        // No extra actions needed
    }

    /**
     * Array adapter over the filtered questions that draws already-chosen questions in disabled
     * gray and makes them unclickable.
     */
    public class QuestionAdapter extends ArrayAdapter<STSecurityQuestion>
    {
        /**
         * Default text colors taken from the first freshly inflated row, so that recycled rows can
         * be restored after being greyed.
         */
        private ColorStateList mDefaultTextColors;
        public QuestionAdapter(Context context, int textViewResourceId,
                               ArrayList<STSecurityQuestion> objects)
        {
            super(context, textViewResourceId, objects);
        }

        @Override
        public int getCount(){
            // Reads the outer field so the count matches whichever list filter built last.
            return mFilterSecurityQuest.size();
        }

        @Override
        public STSecurityQuestion getItem(int position){
            return mFilterSecurityQuest.get(position);
        }

        @Override
        public int getPosition(STSecurityQuestion item){
            return super.getPosition(item);
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            // Colors are captured only from a newly inflated view, before any recoloring, so they
            // are the layout's own defaults.
            if(convertView == null && mDefaultTextColors == null) {
                mDefaultTextColors = ((TextView) view).getTextColors();
            }
            // Both branches set a color because a recycled view may still carry the gray from the
            // row it showed before.
            if(!isEnabled(position)) {
                ((TextView) view).setTextColor(getResources().getColor(R.color.disabled_gray));
            } else if(mDefaultTextColors != null) {
                ((TextView) view).setTextColor(mDefaultTextColors);
            }
            return view;
        }

        @Override
        public boolean isEnabled(int position) {

            // Example: with mSelectedQuestions {3,-1,7}, the rows for ids 3 and 7 are disabled,
            // and -1 slots never match any row.
            for(int i=0;i<mSelectedQuestions.length;i++) {
                if(mSelectedQuestions[i]!=-1 && mSelectedQuestions[i] == mFilterSecurityQuest.get(position).getmSecurityQuestionId()) {
                    return false;
                }
            }
            return true;
        }
    }
}
