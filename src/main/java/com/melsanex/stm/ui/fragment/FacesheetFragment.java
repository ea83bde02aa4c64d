/*
 * Shows a patient facesheet card for a message: a header with name, age, sex, date of birth and
 * id, a summary of allergy, problem and medication counts, the first visit encounter, and a
 * rounded avatar. onCreateView shows the progress view, wires the card click handlers and calls
 * loadFacesheet, which asks the photo cache for an avatar and requests the facesheet detail over
 * the network. On success the parsed facesheet is cached in the app cache under the message id and
 * rendered, and the progress view is hidden; onDestroy removes that cache entry. The cards open
 * FacesheetContentActivity with the same id as the facesheetId extra, plus a title and a screen
 * id, while the photo cache answers through setImageBitmap or setImageResource.
 */
package com.melsanex.stm.ui.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.TextAppearanceSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.melsanex.cl.CLConstants;
import com.melsanex.stm.R;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.data.model.STFacesheet;
import com.melsanex.stm.data.model.STFacesheetEncounter;
import com.melsanex.stm.io.net.NetworkRequest;
import com.melsanex.stm.io.net.STError;
import com.melsanex.stm.io.net.messages.NetReqGetFacesheetDetail;
import com.melsanex.stm.io.net.messages.NetReqGetFacesheetPhoto;
import com.melsanex.stm.ui.FacesheetContentActivity;
import com.melsanex.stm.ui.adapter.FacesheetPhotoCache;
import com.melsanex.stm.ui.adapter.PhotoCache;
import com.melsanex.stm.util.STMUtil;

import org.json.JSONObject;

public class FacesheetFragment extends STBaseFragment implements PhotoCache.ImageCacheCallbacks {

    private View mView;
    /**
     * Set by renderFacesheet and null until a facesheet renders, which keeps onResume from
     * tracking before then.
     */
    private String patientId;
    /**
     * Message id from the arguments; its string form is the key for the photo cache, for the app
     * cache and for the facesheetId extra.
     */
    private int mMessageId;
    /**
     * Set to true in onCreateView; when false, the medications count is left out of the summary.
     */
    private boolean mShowMedications;
    private FacesheetPhotoCache mPhotoCache; 
    private STFacesheet mFacesheet;
    /**
     * JSON text of the last successful detail response.
     */
    private String mFacesheetResponse;
    
    /**
     * Stores the message id in the arguments so onCreateView can read it back.
     */
    public static FacesheetFragment newInstance(int messageId) {
        FacesheetFragment fragment = new FacesheetFragment();
        Bundle data = new Bundle();
        data.putInt("messageId", messageId);
        fragment.setArguments(data);
        return fragment;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        mView = inflater.inflate(R.layout.frag_facesheet, container, false);
        
        mPhotoCache = FacesheetPhotoCache.getInstance();        
        mMessageId = getArguments().getInt("messageId");        
        mShowMedications = true;
        
        // Listeners are attached before the request is sent, so they can fire before mFacesheet is
        // set; getFacesheetTitle then yields an empty title.
        showProgress(true);        
        setupListeners();        
        loadFacesheet();
        
        return mView;
        
    }
    
    /**
     * Called only when the parsed facesheet reports a photo. After the photo request succeeds, the
     * photo cache is asked again for the same key, which delivers the avatar through the
     * callbacks. Errors are ignored, leaving whatever avatar is showing.
     */
    private void loadFacesheetPhoto(){

        new NetReqGetFacesheetPhoto(mMessageId).setOnResponseListener(new NetworkRequest.NetworkResponseListener() {

            public void onSuccess(NetworkRequest req, Object object) {
                mPhotoCache.load(FacesheetFragment.this, String.valueOf(mMessageId), R.drawable.ic_silhouette);
            }

            public boolean onError(NetworkRequest req, STError error) {                
                return false;
            }

        }).send();
        
    }
    
    protected void loadFacesheet(){ 

        // The photo cache is consulted before the detail arrives, so an avatar or the silhouette
        // placeholder can show while the facesheet loads.
        mPhotoCache.load(this, String.valueOf(mMessageId), R.drawable.ic_silhouette);
        
        new NetReqGetFacesheetDetail(mMessageId, 2).setOnResponseListener(new NetworkRequest.NetworkResponseListener() {

                public void onSuccess(NetworkRequest req, Object object) {
                // The response can arrive after the fragment is gone; isActive stops any view work
                // then.
                if(!isActive())
                    return;
                
                if(object != null){
                    JSONObject response = (JSONObject) object;
                    mFacesheetResponse = response.toString();
                    mFacesheet = STFacesheet.fromJSON(response);
                    
                    if(mFacesheet.hasPhoto()){                        
                        loadFacesheetPhoto();
                    }                    
                    
                    // Caching under the message id matches the facesheetId extra that the card
                    // handlers pass to the content screens.
                    STAppControl.getInstance().putToCache(String.valueOf(mMessageId), mFacesheet);
                   
                }
                
                // Runs even when the response object is null; renderFacesheet then returns early
                // unless an earlier facesheet is set, and the progress view is still hidden.
                renderFacesheet();
                showProgress(false);

            }

            public boolean onError(NetworkRequest req, STError error) {

                if (isActive()) {
                    // The error view replaces the wait view, and nothing is rendered.
                    showError(true);
                }

                return false;

            }

        }).send();

    }
    
    /**
     * Fills the header and summary card, hides the visit 'more' indicator, then lets renderVisit
     * fill the visit card and possibly show that indicator again. Does nothing while inactive or
     * before a facesheet with a patient is loaded.
     */
    protected void renderFacesheet() {

        if(!isActive() || mFacesheet == null || mFacesheet.getPatient() == null)
            return;

        patientId = mFacesheet.getPatient().getPatientId();
        STAppControl.getInstance().getSTCLTracker().trackViewAppeared(
            CLConstants.CLView.STMPatientInformationView,
            patientId,
            "PatientID");


        // Example: first name 'Ana' and last name 'Ruiz' give 'Ana RUIZ'.
        String name = mFacesheet.getPatient().getFirstName() 
                + " " 
                + mFacesheet.getPatient().getLastName().toUpperCase();
        
        mFacesheet.getPatient().getDob();
        // Example: age '42', units 'y', sex 'F' and date of birth '01-02-1980' give '42y F |
        // 01-02-1980'.
        String info = mFacesheet.getPatient().getAge()
                + mFacesheet.getPatient().getAgeUnits()
                + " "
                + mFacesheet.getPatient().getSex()
                + " | "
                + mFacesheet.getPatient().getDob();
        
        String ids = "#" + patientId;
        
        setText(name, R.id.name);
        setText(info, R.id.info);
        setText(ids, R.id.ids);
        
        String summary = null;
        
        // List sizes, with zero for a missing list, decide only whether summary_more shows; the
        // counts printed in the summary come from the facesheet's own count getters.
        int allergyCount = (mFacesheet.getAllergies() == null) ? 0 : mFacesheet.getAllergies().size();
        int problemCount = (mFacesheet.getProblems() == null) ? 0 : mFacesheet.getProblems().size();
        int medCount = (mFacesheet.getMedications() == null) ? 0 : mFacesheet.getMedications().size();
        
        // Each plural string gets its count twice, once to pick the plural form and once as the
        // format argument, and the parts are joined with ', '.
        summary = activity().getResources().getQuantityString(R.plurals.fs_allergies, mFacesheet.getAllergieCount(), mFacesheet.getAllergieCount());
        
        boolean showSummaryMore = allergyCount > 0;
        
        if(mFacesheet.getProblems() != null)
            problemCount = mFacesheet.getProblems().size();
        
        summary += ", " + activity().getResources().getQuantityString(R.plurals.fs_problems, mFacesheet.getProblemCount(), mFacesheet.getProblemCount());
        
        // showSummaryMore becomes true once any counted list is non-empty.
        if(showSummaryMore || problemCount > 0){
            showSummaryMore = true;
        }
        
        // Medications are counted and shown only while mShowMedications is set.
        if(mShowMedications){
            
            if(mFacesheet.getMedications() != null)
                medCount = mFacesheet.getMedications().size();
                        
            summary += ", " + activity().getResources().getQuantityString(R.plurals.fs_medications, mFacesheet.getMedicationCount(), mFacesheet.getMedicationCount());
            
            if(showSummaryMore || medCount > 0){
                showSummaryMore = true;
            }
            
        }       
        
        setText(summary, R.id.summary);
        mView.findViewById(R.id.summary_more).setVisibility(showSummaryMore ? View.VISIBLE : View.GONE);
        
        // Hidden here; renderVisit shows it again only when the first encounter has a summary.
        mView.findViewById(R.id.visit_more).setVisibility(View.GONE);
        
        renderVisit();
        
    }    
    
    /**
     * Builds the visit card from the first encounter in the list as one styled string: the
     * upper-cased visit name with an optional date, a provider line, the provider phone and a last
     * update line. The phone part gets phone link spans but no appearance span.
     */
    private void renderVisit(){
        
        if(mFacesheet.getEncounters() != null && !mFacesheet.getEncounters().isEmpty()){
            
            STFacesheetEncounter encounter = mFacesheet.getEncounters().get(0);
            
            // Example: visit name 'Follow up' with a date gives 'FOLLOW UP, ' plus the date
            // formatted by formatSimpleDate with the MM-dd-yyyy pattern and a newline; without a
            // date only the newline follows.
            Spannable visitTitle = new SpannableString(encounter.getEncountervisitname().toUpperCase()
                + (encounter.getEncounterDate() != null ? ", " + STMUtil.formatSimpleDate(encounter.getEncounterDate(), "MM-dd-yyyy") + "\n" : "\n"));
            
            Spannable visitProvider = new SpannableString("Performed by " 
                    + encounter.getProviderfirstname() 
                    + " " 
                    + encounter.getProviderlastname()  
                    + "\n");
            
            Spannable visitprovidertelephone = new SpannableString(encounter.getProviderphone());
            // Linkify adds URL spans only around text matching a phone pattern; the
            // LinkMovementMethod set below makes them tappable.
            Linkify.addLinks(visitprovidertelephone, Linkify.PHONE_NUMBERS);
            
            Spannable visitUpdate = new SpannableString("\nLast update: " 
                    + STMUtil.formatSimpleDate(encounter.getLastUpdated(), "MM-dd-yyyy"));
            
            // Each style span covers its whole part, and appending to the SpannableStringBuilder
            // keeps those spans on the combined text.
            visitTitle.setSpan(new TextAppearanceSpan(activity(), R.style.card_title_section), 0, visitTitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            visitProvider.setSpan(new TextAppearanceSpan(activity(), R.style.card_paragraph), 0, visitProvider.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            visitUpdate.setSpan(new TextAppearanceSpan(activity(), R.style.card_timestamp), 0, visitUpdate.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            
            TextView note = (TextView) mView.findViewById(R.id.visit_note);
            SpannableStringBuilder ssb = new SpannableStringBuilder();
            ssb.append(visitTitle);
            ssb.append(visitProvider);
            ssb.append(visitprovidertelephone);
            ssb.append(visitUpdate);
            note.setText(ssb);
            note.setMovementMethod(LinkMovementMethod.getInstance());
            
            String encSummary = encounter.getEncounterSummary();
            
            if(encSummary != null && !encSummary.isEmpty()){
                
                mView.findViewById(R.id.visit_more).setVisibility(View.VISIBLE);
                // Replaces the visit_card listener from setupListeners with one that opens the
                // visit screen without checking the encounters again.
                mView.findViewById(R.id.visit_card).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        
                        Intent intent = new Intent(activity(), FacesheetContentActivity.class);
                        intent.putExtra("facesheetId", String.valueOf(mMessageId));
                        intent.putExtra("title", getFacesheetTitle());
                        intent.putExtra("screenId", FacesheetContentActivity.FACESHEET_SCREEN_VISIT);
                        startActivity(intent);
                    }
                });
            }
            
        }else{
            
            // With no encounters the card shows fixed text, visit_more stays hidden, and the
            // setupListeners handler ignores taps.
            TextView note = (TextView) mView.findViewById(R.id.visit_note);
            note.setText("No visit notes for this patient");
            
        }

    }
    
    /**
     * Finds 'Last update' in the visit note text and spans the timestamp style from there to the
     * end, on a new Spannable built from that text.
     */
    private void fixVisitStyle(){
        
        TextView note = (TextView) mView.findViewById(R.id.visit_note);
        Spannable updateNote = new SpannableString(note.getText());
        
        if(updateNote.length() > 0 && updateNote.toString().contains("Last update")){
            updateNote.setSpan(new TextAppearanceSpan(activity(), R.style.card_timestamp), note.getText().toString().indexOf("Last update"), note.getText().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }        
        
    }
    
    @Override
    public void onResume() {
        
        super.onResume();
        
        // patientId is set only after a render, so a resume before the first load completes
        // records no view event; later resumes record it again.
        if(patientId != null){
            STAppControl.getInstance().getSTCLTracker().trackViewAppeared(CLConstants.CLView.STMPatientInformationView, patientId, "PatientID");
        }
        
    }
    
    /**
     * The flag only switches the wait view; the spinner is always made visible, the error view is
     * always hidden, and the rotation is restarted.
     */
    protected void showProgress(boolean visible) {
        
        mView.findViewById(R.id.wait).setVisibility(visible ? View.VISIBLE : View.GONE);
        
        ImageView imView = ((ImageView) mView.findViewById(R.id.spinner));
        imView.setVisibility(View.VISIBLE);
        mView.findViewById(R.id.error).setVisibility(View.GONE);

        Animation rotationAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.clockwise);

        if (imView != null && rotationAnim != null) {
            imView.startAnimation(rotationAnim);
        }
        
    }
    
    /**
     * Hides the wait view whatever the flag is, then switches the error view.
     */
    protected void showError(boolean visible) {
        mView.findViewById(R.id.wait).setVisibility(View.GONE);
        mView.findViewById(R.id.error).setVisibility(visible ? View.VISIBLE : View.GONE);
    }    
    
    /**
     * Returns an empty string rather than null when nothing is loaded, so the title extra is
     * always a string.
     */
    private String getFacesheetTitle(){
        String title = "";
        if(mFacesheet != null && mFacesheet.getPatient() != null)
            title = mFacesheet.getPatient().getFirstName() + " " + mFacesheet.getPatient().getLastName();
        return title;
    }
    
    protected void setupListeners() {
        
        // Tracking needs a loaded patient, but the info screen opens either way.
        mView.findViewById(R.id.more_info).setOnClickListener(new View.OnClickListener() {
            
            public void onClick(View v) {
                
                if(mFacesheet != null && mFacesheet.getPatient() != null){
                    STAppControl.getInstance().getSTCLTracker().trackSelected(
                          CLConstants.CLView.STMPatientInformationView,
                          mFacesheet.getPatient().getPatientId(),
                          "PatientID",
                          CLConstants.CLControl.DemographicInfo,
                          "control");
                }
                
                Intent intent = new Intent(activity(), FacesheetContentActivity.class);
                intent.putExtra("facesheetId", String.valueOf(mMessageId));
                intent.putExtra("title", getFacesheetTitle());
                intent.putExtra("screenId", FacesheetContentActivity.FACESHEET_SCREEN_INFO);
                startActivity(intent);
            }
        });
        
        mView.findViewById(R.id.summary_card).setOnClickListener(new View.OnClickListener() {
            
            public void onClick(View v) {                
                Intent intent = new Intent(activity(), FacesheetContentActivity.class);
                intent.putExtra("facesheetId", String.valueOf(mMessageId));
                intent.putExtra("title", getFacesheetTitle());
                intent.putExtra("screenId", FacesheetContentActivity.FACESHEET_SCREEN_SUMMARY);
                startActivity(intent);
            }
        });
        
        // Opens the visit screen only when at least one encounter exists; renderVisit may replace
        // this listener.
        mView.findViewById(R.id.visit_card).setOnClickListener(new View.OnClickListener() {
            
            public void onClick(View v) {
                if(mFacesheet != null && mFacesheet.getEncounters() != null && !mFacesheet.getEncounters().isEmpty()){
                    Intent intent = new Intent(activity(), FacesheetContentActivity.class);
                    intent.putExtra("facesheetId", String.valueOf(mMessageId));
                    intent.putExtra("title", getFacesheetTitle());
                    intent.putExtra("screenId", FacesheetContentActivity.FACESHEET_SCREEN_VISIT);
                    startActivity(intent);
                }
            }
        });

    }

    protected void setText(CharSequence text, int viewId) {
        TextView view = (TextView) mView.findViewById(viewId);
        view.setText(text);
    }
    
    /**
     * Crops the centre square of the bitmap, scales it to the avatar size and clips it to a
     * rounded rectangle; a null bitmap is returned as null. Example: a 200x100 bitmap gives
     * squaredDimen 100, dx 50 and dy 0, so the source rectangle is (50, 0, 150, 100).
     */
    private Bitmap getRoundedBitmap(Bitmap bitmap){
        
        int dimen = (int) getResources().getDimension(R.dimen.fs_detail_avatar_size);
        float corner = getResources().getDimension(R.dimen.fs_detail_avatar_corner);
        
        Bitmap output = bitmap;
        
        if(output != null){

            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            
            int squaredDimen = 0;
            
            if(width > height){
                squaredDimen = height;
            }else{
                squaredDimen = width;
            }
            
            output = Bitmap.createBitmap(dimen, dimen, Bitmap.Config.ARGB_8888);
            
            Canvas canvas = new Canvas(output);
    
            final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            final RectF dstRect = new RectF(0, 0, dimen, dimen);
            
            // Center-crop the source to a square
            final int dx = (width - squaredDimen)/2;
            final int dy = (height - squaredDimen)/2;
            
            final Rect srcRect = new Rect(dx, dy, dx + squaredDimen, dy + squaredDimen);
    
            // The canvas starts fully transparent and a rounded rectangle is painted as a mask.
            // With SRC_IN the bitmap is then kept only where the mask is opaque, so the mask
            // colour never shows and the corners stay transparent.
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(Color.BLUE);
            canvas.drawRoundRect(dstRect, corner, corner, paint);
    
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, srcRect, dstRect, paint);
            
        }        
    
        return output;
    }       
    
    @Override 
    public void onDestroy() {
        
        super.onDestroy();
        // Removes the facesheet cached in loadFacesheet under the message id, so that entry lasts
        // only until this fragment is destroyed.
        STAppControl.getInstance().removeFromCache(String.valueOf(mMessageId));
        
    }

    /**
     * Photo cache callback that can arrive after the fragment is gone, hence the isActive check;
     * each bitmap is rounded before display.
     */
    public void setImageBitmap(Bitmap bmp) {

        if(isActive()){                
            Bitmap rounded = getRoundedBitmap(bmp);
            ((ImageView) mView.findViewById(R.id.avatar)).setImageBitmap(rounded);
        }
        
    }
    
    /**
     * Photo cache callback for a drawable such as the silhouette placeholder, shown as it is,
     * without rounding.
     */
    public void setImageResource(int resId) {
        
        if(isActive()){
            ((ImageView) mView.findViewById(R.id.avatar)).setImageResource(resId);
        }
        
    }
    
}
