/*
 * Static helpers for a directory search feature. They build JSON request payloads from a
 * LocationData, read typed values and lists out of JSON responses with fixed fallbacks for missing
 * or JSON-null keys, and turn network errors into display text. Other helpers handle UI chores: a
 * no-network dialog, a location-settings prompt, deferred and stepped scrolling, and posting work
 * to the main thread. Preferences go through one private file, "directory_preferences", which
 * saveLightWeightPreferences writes and getBooleanValueFromPrefs reads. Several methods take their
 * Context from PDBridge, so it must hold a context before they are called.
 */
package com.melsanex.directory.net.data;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.melsanex.directory.data.DirectoryConstants;
import com.melsanex.directory.data.DirectoryFavoriteItem;
import com.melsanex.directory.fragment.dialog.NoNetworkConnectionDialog;
import com.melsanex.directory.integration.PDBridge;
import com.melsanex.directory.net.DirectoryResponse;
import com.melsanex.directory.net.NetError;
import com.melsanex.directory.net.Response;
import com.melsanex.directory.sqllite.data.DBInsurances;
import com.melsanex.directory.sqllite.data.DBResidency;
import com.melsanex.directory.sqllite.data.DBSpecialty;
import com.melsanex.directory.util.CharacterInputFilter;
import com.melsanex.logger.EPOCLogger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.common.base.CharMatcher;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DirectoryUtils {
    /**
     * Input filter for text fields, built from a matcher that accepts ASCII characters other than
     * '%'.
     */
    public static InputFilter asciiFilter = new CharacterInputFilter(CharMatcher.ASCII.and(CharMatcher.isNot('%')));

    /**
     * Builds {"zip", "radius": 100}, with the radius fixed at 100 whatever the location. The
     * locationData and its zip must be non-null, or a NullPointerException escapes.
     */
    public static JSONObject createZipPayload(final LocationData locationData) throws JSONException {
        final JSONObject payload = new JSONObject();
        payload.put("zip", locationData.getZip().getZip());
        payload.put("radius", 100);
        return payload;
    }

    /**
     * City and state both come from getCityState(), which must be non-null.
     */
    public static JSONObject createCityPayload(final LocationData locationData) throws JSONException {
        final JSONObject payload = new JSONObject();
        payload.put("city", locationData.getCityState().getCity());
        payload.put("state", locationData.getCityState().getState());
        return payload;
    }

    /**
     * Latitude and longitude are sent as the strings held by LocationData, with the same fixed
     * radius of 100 as the zip payload.
     */
    public static JSONObject createAroundMePayload(final LocationData locationData) throws JSONException {
        final JSONObject payload = new JSONObject();
        payload.put("latitude", locationData.getLatitude());
        payload.put("longitude",locationData.getLongitude());
        payload.put("radius", 100);
        return payload;
    }

    /**
     * Returns the string value for the key with all non-digit characters removed
     */
    public static String getStrippedPhoneString(final JSONObject jsonObject, String key) throws JSONException {
        // Example: "(555) 123-4567" becomes "5551234567". A missing or null key gives "" because
        // getStringValue is used.
        return getStringValue(jsonObject,key).replaceAll("\\D", "");
    }
    
    /**
     * On Android's org.json, getString on a JSON null returns the text "null", so an absent key
     * and an explicit null both come back as an empty string. A literal string "null" from the
     * server is also mapped to "".
     */
    public static String getStringValue(final JSONObject jsonObject, String key) throws JSONException {
        if (!jsonObject.has(key) || jsonObject.getString(key).equals("null")) {
            return "";
        }
        return jsonObject.getString(key);
    }

    /**
     * A missing or null key gives -1, so callers cannot tell it from a stored -1. A non-numeric
     * value makes getInt throw JSONException. The double and long getters below follow the same
     * pattern.
     */
    public static int getIntValue(final JSONObject jsonObject, String key) throws JSONException {
        if (!jsonObject.has(key) || jsonObject.getString(key).equals("null")) {
            return -1;
        }
        return jsonObject.getInt(key);
    }
    
    public static double getDoubleValue(final JSONObject jsonObject, String key) throws JSONException {
        if (!jsonObject.has(key) || jsonObject.getString(key).equals("null")) {
            return -1;
        }
        return jsonObject.getDouble(key);
    }

    
    public static long getLongValue(final JSONObject jsonObject, String key) throws JSONException {
        if (!jsonObject.has(key) || jsonObject.getString(key).equals("null")) {
            return -1;
        }
        return jsonObject.getLong(key);
    }
    
    /**
     * A missing or null key reads as false. getBoolean also accepts the strings "true" and
     * "false"; any other value throws JSONException.
     */
    public static boolean getBooleanValue(final JSONObject jsonObject, String key) throws JSONException {
        if (!jsonObject.has(key) || jsonObject.getString(key).equals("null")) {
            return false;
        }
        return jsonObject.getBoolean(key);
    }

    /**
     * Returns the trimmed strings of the array found with the key passed in
     * @return List of Strings found with the key passed in
     * @throws org.json.JSONException
     */
    public static ArrayList<String> getStringArrayList(final JSONObject jsonObject, String key) throws JSONException {
        // An absent or null key yields an empty list, never null. A value that is present but not
        // an array makes getJSONArray throw.
        final ArrayList<String> returnArrayList = new ArrayList<String>();
        if (jsonObject.has(key) && !jsonObject.getString(key).equals("null")) {
            final JSONArray itemArray = jsonObject.getJSONArray(key);
            final int itemLength = itemArray.length();
            for (int i = 0; i < itemLength; i++) {
                // Each element is converted with getString, so numbers become their text form, and
                // then trimmed: " a " becomes "a".
                returnArrayList.add(itemArray.getString(i).trim());
            }
        }
        return returnArrayList;
    }

    /**
     * Returns the specialty array list for the key passed in
     * @throws JSONException
     */
    public static ArrayList<DBSpecialty> getSpecialtyArrayList(final JSONObject jsonObject, String key)throws JSONException{
        final ArrayList<DBSpecialty> returnArrayList = new ArrayList<DBSpecialty>();
        if (jsonObject.has(key) && !jsonObject.getString(key).equals("null")) {
            final JSONArray itemArray = jsonObject.getJSONArray(key);
            final int itemLength = itemArray.length();
            for (int i = 0; i < itemLength; i++) {
                // Each element is read as text and parsed again, so an element may be either a
                // nested object or a string holding JSON object text.
                final JSONObject specialtyObject = new JSONObject(itemArray.getString(i));
                returnArrayList.add(new DBSpecialty(specialtyObject));

            }
        }
        return returnArrayList;
    }


    /**
     * Returns a List<Integer> for the key passed in
     * @throws JSONException
     */
    public static ArrayList<Integer>getIntegerArrayList(final JSONObject jsonObject, String key)throws JSONException{
        final ArrayList<Integer> returnArrayList = new ArrayList<Integer>();
        if (jsonObject.has(key) && !jsonObject.getString(key).equals("null")) {
            final JSONArray itemArray = jsonObject.getJSONArray(key);
            final int itemLength = itemArray.length();
            for (int i = 0; i < itemLength; i++) {
                // getInt throws JSONException for an element that cannot be read as a number.
                returnArrayList.add(itemArray.getInt(i));
            }
        }
        return returnArrayList;
    }

    /**
     * Returns the residency array list for the key passed in
     * @throws JSONException
     */
    public static ArrayList<DBResidency> getResidencyArrayList(final JSONObject jsonObject, String key) throws JSONException{
        final ArrayList<DBResidency> returnArrayList = new ArrayList<DBResidency>();
        if (jsonObject.has(key) && !jsonObject.getString(key).equals("null")) {
            final JSONArray itemArray = jsonObject.getJSONArray(key);
            final int itemLength = itemArray.length();
            for (int i = 0; i < itemLength; i++) {
               // Uses the same reparse-from-text approach as the specialty list, so string-encoded
               // objects are accepted here too.
               final JSONObject residencyObject = new JSONObject(itemArray.getString(i));
                returnArrayList.add(new DBResidency(residencyObject));

            }
        }

        return returnArrayList;
    }

    /**
     * Returns the insurance array list for the key passed in
     * @throws JSONException
     */
    public static ArrayList<DBInsurances> getInsuranceArrayList(final JSONObject jsonObject, String key) throws JSONException{
        final ArrayList<DBInsurances> returnArrayList = new ArrayList<DBInsurances>();
        if (jsonObject.has(key) && !jsonObject.getString(key).equals("null")) {
            final JSONArray itemArray = jsonObject.getJSONArray(key);
            final int itemLength = itemArray.length();
            for (int i = 0; i < itemLength; i++) {
                // Unlike the specialty and residency lists, elements must be real JSON objects; a
                // string element makes getJSONObject throw.
                returnArrayList.add(new DBInsurances(itemArray.getJSONObject(i)));

            }
        }
        return returnArrayList;
    }

    public static ArrayList<DirectoryFavoriteItem> getDirectoryFavoriteArrayList(final JSONObject jsonObject, String key) throws JSONException {
        final ArrayList<DirectoryFavoriteItem> returnArrayList = new ArrayList<DirectoryFavoriteItem>();
        if (jsonObject.has(key) && !jsonObject.getString(key).equals("null")) {
            final JSONArray itemArray = jsonObject.getJSONArray(key);
            final int itemLength = itemArray.length();
            for (int i = 0; i < itemLength; i++) {
                // As with insurances, elements must be JSON objects.
                returnArrayList.add(new DirectoryFavoriteItem(itemArray.getJSONObject(i)));

            }
        }
        return returnArrayList;
    }

    /**
     * Flattens an array of objects into one comma-separated string holding every value of every
     * object. Example: [{"a":"X"},{"b":"Y","c":"Z"}] gives "X, Y, Z". There is no "null" check
     * here, so a JSON-null value under the key makes getJSONArray throw. A missing key returns "".
     */
    public static String getList(final JSONObject jsonObject, String key) throws JSONException {
        if (jsonObject.has(key)) {
            final JSONArray itemArray = jsonObject.getJSONArray(key);
            final int itemLength = itemArray.length();
            StringBuilder csv = new StringBuilder();
            for (int i = 0; i < itemLength; i++) {
                JSONObject jsonObj = itemArray.getJSONObject(i);
                Iterator<String> iter = jsonObj.keys();
                while (iter.hasNext()) {
                    String key1 = iter.next();
                    // The separator goes before every value except the first, so no trailing ", "
                    // is left. Values within one object follow that object's key iteration order.
                    if (csv.length() != 0) {
                        csv.append(", ");
                    }
                    csv.append(jsonObj.getString(key1));

                }
            }
            return csv.toString();
        }
        return "";
    }
    
    /**
     * When error reports a failure, its message is used and logged. Otherwise response must be a
     * DirectoryResponse, since it is cast without a check, and each server error is appended
     * followed by a newline. HashMap iteration leaves the order of those lines unspecified. With
     * no errors in either place the result is "".
     */
    public static String extractErrorMsg(final Response response, final NetError error){
        String errorMsg = "";
        if(error.errorOccurred()){
            errorMsg = error.getMessage();
            EPOCLogger.d(errorMsg);   
        }else{      
            final HashMap<String, String> responseErrors = ((DirectoryResponse)response).getResponseErrors();    
            Set<String> keys = responseErrors.keySet();
            for(String key : keys){
                errorMsg+=(responseErrors.get(key)+"\n");
            }  
            
        }
        return errorMsg;
        
    }

	/**
	 * The toast is built with the PDBridge context and is not shown here; the caller must call
	 * show().
	 */
	public static Toast getNetworkRequiredToast() {
		return Toast.makeText(
			PDBridge.getInstance().getContext(), "A network connection is required for this operation", Toast.LENGTH_SHORT);
	}

    /**
     * Returns true when connected. Otherwise it shows a NoNetworkConnectionDialog of the given
     * type and returns false.
     */
    public static boolean checkNetworkAvailable(final AppCompatActivity activity, final NoNetworkConnectionDialog.Type type) {
        if (DirectoryConstants.NetworkInfo.isConnected()) {
            return true;
        } else {
            final FragmentManager fm = activity.getSupportFragmentManager();
            // The tag lookup keeps repeated calls from stacking several dialogs while one is
            // already showing.
            if (fm.findFragmentByTag("fragment_no_network") == null) {
                new NoNetworkConnectionDialog(type).show(fm, "fragment_no_network");
            }
            return false;
        }
    }

    /**
     * Writes the profile flags into "directory_preferences" so getBooleanValueFromPrefs can read
     * them later by key.
     */
    public static void saveLightWeightPreferences(DirectoryLightWeightProfile lightWeightProfile) {
        final Context context = PDBridge.getInstance().getContext();
        SharedPreferences sharedPref = context.getSharedPreferences("directory_preferences", Context.MODE_PRIVATE);
        final long userId = lightWeightProfile.getUserId();
        final boolean hasProfile = lightWeightProfile.hasProfile();
        // Occupation must be non-null. Only an exact "MD" or "DO", case included, sets is_md_do.
        final boolean isMDDO = lightWeightProfile.getOccupation().equals("MD") || lightWeightProfile.getOccupation().equals("DO");
        final boolean isVerified = lightWeightProfile.isVerified();
        final boolean hasUnclaimedPublicProfile = lightWeightProfile.hasUnclaimedPublicProfile();
        final String unclaimedPublicProfileNpi = lightWeightProfile.getUnclaimedPublicProfileNpi();
        final boolean isOptedInDirectory = lightWeightProfile.isOptedInDirectory();
        final SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong("user_id", userId);
        editor.putBoolean("has_profile", hasProfile);
        editor.putBoolean("is_md_do", isMDDO);
        editor.putBoolean("is_verified", isVerified);
        editor.putBoolean("has_unclaimed_public_profile", hasUnclaimedPublicProfile);
        editor.putString("unclaimed_public_profile_npi", unclaimedPublicProfileNpi);
        // Readers must use this exact key spelling, "is_opted_in_directoy", to get the value back.
        editor.putBoolean("is_opted_in_directoy", isOptedInDirectory);
        // commit writes synchronously, so the values are readable as soon as this method returns.
        editor.commit();
        EPOCLogger.d("Prefs saved.  hasProfile: " + hasProfile + ", isMDDO: " + isMDDO);
    }

    /**
     * Reads from the same file that saveLightWeightPreferences writes. A key that was never saved
     * reads as false.
     */
    public static boolean getBooleanValueFromPrefs(String key) {
        final Context context = PDBridge.getInstance().getContext();
        SharedPreferences sharedPref = context.getSharedPreferences("directory_preferences", Context.MODE_PRIVATE);
        return sharedPref.getBoolean(key, false);
    }

    /**
     * Mutates and returns the given payload, or a new one when it is null. On a JSONException it
     * logs and returns null, so callers must handle null. pageNum receives offset unchanged.
     */
    public static JSONObject prepareDirectorySearchPayload(JSONObject searchPayload,String firstName , String lastName,int offset, int pageSize){
        try{
            if(searchPayload == null)
                searchPayload = new JSONObject();

            searchPayload.put("pageSize", pageSize);
            searchPayload.put("pageNum", offset);

            // Old name prefixes are removed first, so a blank name in a later request clears a
            // filter left over from an earlier search.
            searchPayload.remove("firstNamePrefix");
            searchPayload.remove("lastNamePrefix");
            if (firstName != null && !TextUtils.isEmpty(firstName))
                searchPayload.put("firstNamePrefix", firstName);
            if (lastName != null && !TextUtils.isEmpty(lastName))
                searchPayload.put("lastNamePrefix", lastName);

            final JSONArray sortFields = new JSONArray();
            
            // Distance ordering goes first only for location-based searches. Example: a payload
            // with "nearZip" ends with sortFields [distance, lastName, firstName]; without it the
            // array is [lastName, firstName].
            if(searchPayload.has("nearZip")||searchPayload.has("nearCoordinates"))
            {
                final JSONObject sortBydistance = new JSONObject();
                sortBydistance.put("asc",true);
                sortBydistance.put("field", "distance");
                sortFields.put(sortBydistance);
            }
            
            final JSONObject sortByFirstName = new JSONObject();
            sortByFirstName.put("asc", true);
            sortByFirstName.put("field", "firstName");
            
            final JSONObject sortByLastName = new JSONObject();
            sortByLastName.put("asc", true);
            sortByLastName.put("field", "lastName");
            // Last name is appended before first name, so it is the primary name sort key even
            // though the first-name object is built first.
            sortFields.put(sortByLastName);
            sortFields.put(sortByFirstName);
            
            // This replaces any earlier sortFields array, so repeated calls on the same payload do
            // not pile up entries.
            searchPayload.put("sortFields", sortFields);
            return searchPayload;
            
            
        }
        catch (JSONException e){
           EPOCLogger.e("prepareSearchpayload"+e);
            e.printStackTrace();
        }


        return null;

    }

    /**
     * Uses the same paging and null handling as prepareDirectorySearchPayload, but with one
     * free-text "query". The query is cleared first, so an empty query removes a previous one.
     */
    public static JSONObject prepareDirectorySingleFieldSearchPayload(JSONObject searchPayload,String query, int offset, int pageSize){
        try{
            if(searchPayload == null)
                searchPayload = new JSONObject();
            searchPayload.put("pageSize", pageSize);
            searchPayload.put("pageNum", offset);
            searchPayload.remove("query");
            if (query != null && !TextUtils.isEmpty(query))
                searchPayload.put("query", query);
            // A fresh DirectoryLocation supplies the coordinates on each call. They are added
            // whether or not a query is present.
            final LocationData aroundMeLocation = new DirectoryLocation();
            searchPayload.put("latitude", aroundMeLocation.getLatitude());
            searchPayload.put("longitude",aroundMeLocation.getLongitude());
            return searchPayload;
        }
        catch (JSONException e){
            EPOCLogger.e("prepareSearchpayload"+e);
            e.printStackTrace();
        }


        return null;

    }

    /**
     * Downloads src, decodes it subsampled toward a 100 by 100 target and returns the bitmap. It
     * returns null on an I/O error, a NullPointerException or a file that cannot be decoded. It
     * does network I/O, so it must not run on the main thread.
     */
    public static Bitmap getBitmapFromURL(String src, Context context){

        URL url ;
        HttpURLConnection connection = null;
        InputStream inputStream = null;
        int buffer_size = 1024;
        byte[] buffer = new byte[buffer_size];
        int bitmapWidth = 100;


        FileOutputStream outputStream = null;
        try {
            url = new URL(src);
            // The connection is wrapped by Firebase Performance Monitoring so the request is
            // traced.
            connection =(HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
            connection.setDoInput(true);
            connection.connect();
            inputStream = connection.getInputStream();
            Uri contentUri = Uri.parse(src);
            // The temporary file is named after the last URL path segment. getName keeps only the
            // final name part, so the file sits directly under getFilesDir().
            String filename = new File(String.valueOf(contentUri.getLastPathSegment())).getName();
            String outputFileName = context.getFilesDir() + File.separator + filename;
            File myFile = new File(outputFileName);
            outputStream = new FileOutputStream(myFile);


            int actualBytes;

            // Copies the response in 1024-byte chunks until read returns -1 at end of stream.
            while((actualBytes = inputStream.read(buffer))!=-1) {
                outputStream.write(buffer, 0, actualBytes);
            }

            // The stream is flushed before decoding so BitmapFactory sees every written byte.
            outputStream.flush();

            Bitmap bitmap = decodeBitmapFromFilePath(outputFileName, bitmapWidth, bitmapWidth);
            // The file is deleted once decoded; only the bitmap is kept.
            myFile.delete();

            return bitmap;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        catch (NullPointerException ex){
            ex.printStackTrace();
            return null;
        }

        finally {
            // Runs on success and on each caught failure, so the connection and both streams are
            // released whichever path returns.
            if(connection!=null)
                connection.disconnect();
            try {
                if(inputStream!=null)
                    inputStream.close();
                if(outputStream!=null)
                    outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }


    }

    /**
     * Decodes in two passes. The first pass uses inJustDecodeBounds to fill only outWidth and
     * outHeight without allocating pixels. The second pass decodes at the computed sample size.
     */
    private static Bitmap decodeBitmapFromFilePath(String filepath, int width, int height) {
        Bitmap tempBitmap =null;
        final BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filepath, bitmapOptions);


        bitmapOptions.inSampleSize= calculateInSampleSize(bitmapOptions, height, height);
        bitmapOptions.inJustDecodeBounds =false;
        // decodeFile returns null when the file cannot be decoded, and that null goes back to the
        // caller.
        tempBitmap =BitmapFactory.decodeFile(filepath,bitmapOptions);

        return tempBitmap;
    }

    /**
     * Sets background while preserving padding
     */
    @SuppressWarnings("deprecation")
    public static void setBackgroundResource(final View view, final int background) {
        // A new background can replace the view's padding with the drawable's own padding. The
        // four values are saved first and restored afterwards for that reason.
        final int paddingBottom = view.getPaddingBottom();
        final int paddingTop = view.getPaddingTop();
        final int paddingRight = view.getPaddingRight();
        final int paddingLeft = view.getPaddingLeft();

        view.setBackgroundResource(background);

        view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

    /**
     * Picks the sample size from the shorter side: landscape images divide height, others divide
     * width, rounded to the nearest integer. Example: 400x300 with 100x100 requested gives
     * round(3.0)=3, and 250x250 gives round(2.5)=3. An image already within both bounds gives 1.
     * The options must have been filled by a bounds-only decode.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            if (width > height) {
                inSampleSize = Math.round((float)height / (float)reqHeight);
            } else {
                inSampleSize = Math.round((float)width / (float)reqWidth);
            }
        }
        return inSampleSize;
    }

    @SuppressLint("NewApi")
    public static void disableHardwareAccelerationForView(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    /**
     * Prompts only when the network location provider is off. The context must be able to host a
     * dialog.
     */
    public static void checkForNetworkLocationEnable(final LocationManager locationManager, final Context context) {
        if (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            final AlertDialog.Builder builder =  new AlertDialog.Builder(context);
            // The dialog cannot be cancelled, so Back or an outside tap cannot dismiss it. The
            // user must pick Yes, which opens the system location settings, or No.
            builder.setMessage("Network location fixing seems to be disabled, do you want to enable it?")
                    .setCancelable(false)
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }
                    }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int id) {
                    dialog.cancel();
                }
            });
            final AlertDialog alert = builder.create();
            alert.show();
        }
    }

    public static void scrollToTopOfView(final View view, final ScrollView scrollView) {
        scrollToView(view, scrollView, true);
    }

    public static void scrollToBottomOfView(final View view, final ScrollView scrollView) {
        scrollToView(view, scrollView, false);
    }

    /**
     * Posting defers the scroll until queued layout work has run, so getTop and getBottom hold
     * laid-out values. new Handler() binds to the calling thread's Looper, so callers must be on a
     * Looper thread such as the UI thread. The coordinates are relative to the view's parent.
     */
    private static void scrollToView(final View view, final ScrollView scrollView, final boolean top) {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                final int y = top ? view.getTop() : view.getBottom();
                scrollView.smoothScrollTo(0, y);
            }
        });
    }

    /**
     * After delay milliseconds, scrolls down to the view in 5-pixel steps, one step every 50 ms,
     * instead of one jump. The inner delay variable shadows the parameter, which sets only the
     * initial wait.
     */
    public static void scrollToViewWithDelay(final View view, final ScrollView scrollView, final boolean top, final long delay) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                final int y = top ? view.getTop() : view.getBottom();
                final int interval = 5;
                final int intervalDelay = 50;
                final int full = y / interval;
                int delay = intervalDelay;
                // Scroll in small steps, one step every intervalDelay milliseconds
                for (int i = 0; i <= full; i++) {
                    // The final step scrolls the remainder. Example: y=23 gives full=4, so steps
                    // i=0..3 move 5 each and i=4 moves 3, for a total of 23, with the last step
                    // 250 ms after the steps begin.
                    final int height = i == full  ? y % interval : interval;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // smoothScrollBy is relative, so the total travel is y from wherever
                            // the scroll view stands when the steps start.
                            scrollView.smoothScrollBy(0, height);
                        }
                    }, delay);
                    delay += intervalDelay;
                }
            }
        }, delay);
    }

    /**
     * Posts to the main looper of the PDBridge context. If that context is null, the runnable is
     * dropped without running and without an error.
     */
    public static void runOnMainThread(final Runnable runnable) {
        final Context context = PDBridge.getInstance().getContext();
        if (context != null) {
            new Handler(context.getMainLooper()).post(runnable);
        }
    }

    /**
     * When Play services are missing or need an update, shows the library's resolution dialog with
     * 0x45 as its request code and returns false.
     */
    public static boolean checkGooglePlayServicesAvailability(Activity activity) {
        int available = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
        if (available != ConnectionResult.SUCCESS) {
            GooglePlayServicesUtil.getErrorDialog(available, activity, 0x45).show();
            return false;
        }
        return true;
    }

    /**
     * Lines are joined without separators, so "a\nb" becomes "ab". Bytes are decoded with the
     * platform default charset. The stream is not closed here; the caller keeps ownership of it.
     */
    public static String getStringfromStream(InputStream ins)throws IOException {
        final BufferedReader r = new BufferedReader(new InputStreamReader(ins));
        final StringBuilder total = new StringBuilder();
        String line;
        while ((line = r.readLine()) != null) {
            total.append(line);
        }
        return total.toString();


    }



    /**
     * Builds an explicit intent for the next activity without starting it. The extra goes under
     * "extraInfo" only when it is non-null, so the receiver reads null when it is absent.
     */
    public static Intent getNavigation(final Activity current, final Class<?> next, final String extra) {
        final Intent intent = new Intent(current, next);
        if (extra != null) {
            intent.putExtra("extraInfo", extra);
        }
        return intent;
    }
}
