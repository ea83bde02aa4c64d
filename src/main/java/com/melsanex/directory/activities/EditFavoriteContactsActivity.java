/*
 * Lets the user pick favorite contacts from a list passed in the launching intent and delete them
 * through the directory web service. createActivity parses the "FavouritesList" array from the
 * "extraInfo" extra into mItems and wraps it in a selectable adapter. Row taps toggle selection
 * and keep mCount and the Delete label in step. onDelete sends the selected key and data-source
 * pairs to deleteFavoriteProfile. invocationDidFinish then returns the service's favorites JSON to
 * the caller as the "favoritesUpdate" extra with RESULT_OK and finishes.
 */
package com.melsanex.directory.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import com.melsanex.cl.CLConstants;
import com.melsanex.directory.R;
import com.melsanex.directory.data.DirectoryConstants;
import com.melsanex.directory.data.DirectoryConstants.DirectoryResponseType;
import com.melsanex.directory.data.DirectoryFavoriteItem;
import com.melsanex.directory.data.NoNetworkType;
import com.melsanex.directory.data.adapters.EditDirectoryFavoritesListAdapter;
import com.melsanex.directory.fragment.dialog.AuthenticationFailedDialog;
import com.melsanex.directory.integration.PDBridge;
import com.melsanex.directory.net.DirectoryResponse;
import com.melsanex.directory.net.DirectoryWebServiceManager;
import com.melsanex.directory.net.NetError;
import com.melsanex.directory.net.Response;
import com.melsanex.directory.net.WebServiceInvocationListener;
import com.melsanex.directory.net.data.DirectoryUtils;
import com.melsanex.logger.EPOCLogger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is for showing a list of Favorite Contacts when an end-user clicks
 * the Edit button in the My Directory Tab
 */
public class EditFavoriteContactsActivity extends PDBaseActivity implements WebServiceInvocationListener {

    private ListView mFavlist;
    private EditDirectoryFavoritesListAdapter<DirectoryFavoriteItem> mAdapter;

    /**
     * Created with this activity, which implements WebServiceInvocationListener, so its replies
     * are handled in invocationDidFinish below.
     */
    private DirectoryWebServiceManager mWs = new DirectoryWebServiceManager(this);
    private ArrayList<DirectoryFavoriteItem> mItems = new ArrayList<DirectoryFavoriteItem>();
    /**
     * Number of rows currently selected, changed by the row click listener and read by updateCount
     * to build the Delete button label.
     */
    private int mCount = 0;

    /**
     * Favorites JSON from the last successful reply, read straight after assignment to build the
     * result intent.
     */
    private volatile JSONObject mFavoritesUpdate;

    @Override
    protected void createActivity(Bundle savedInstanceState) {
        super.createActivity(savedInstanceState);
        setContentView(R.layout.directory_edit_fav_contacts);
        mInitialized = true;

        hideLoadingIndicator();
        mFavlist = (ListView) findViewById(R.id.fav_list);

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        // The custom action bar view holds cancel_btn and save_btn; save_btn is relabelled
        // "Delete" just below and carries the selection count.
        getSupportActionBar().setCustomView(R.layout.directory_edit_favorite_canacel_delete);
        getSupportActionBar().setDisplayShowCustomEnabled(true);

        ((Button)findViewById(R.id.save_btn)).setText("Delete");

        findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PDBridge.getInstance().getCLTrackManager().trackSelectedControl(getViewName(),
                        CLConstants.CLControl.CancelButton);
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        // Deletion is triggered by the delete_layout region, not by a listener on save_btn itself.
        findViewById(R.id.delete_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDelete();
            }
        });


        Intent intent = getIntent();

        try {
            // The extra must be a JSON object string with a "FavouritesList" array, the shape the
            // favorites fragment's editContacts builds. On a parse failure the activity cancels
            // with a toast; finish() does not return, so the adapter below is still built from the
            // current mItems.
            mItems = DirectoryUtils.getDirectoryFavoriteArrayList(new JSONObject(intent.getExtras().getString("extraInfo")), "FavouritesList");
        } catch (JSONException e) {
            EPOCLogger.e("Could not get JSON parameter when adding a network.");
            setResult(RESULT_CANCELED);
            Toast.makeText(this, "An error occurred", Toast.LENGTH_LONG).show();
            finish();
        }



        mAdapter = new EditDirectoryFavoritesListAdapter<DirectoryFavoriteItem>(this, mItems);
        mFavlist.setAdapter(mAdapter);

        mFavlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Selection flags live on the adapter's SelectableItem wrappers, so
                // getAllSelectedItems in onDelete sees exactly the flags toggled here.
                EditDirectoryFavoritesListAdapter.SelectableItem item =
                    mAdapter.getItem(position);
                boolean selectionFlag = !item.isSelected();
                item.setSelected(selectionFlag);
                
                if(selectionFlag)
                {
                    mCount++;
                    // The tapped row is cast to RelativeLayout to swap its selected_state checkbox
                    // image at once, without asking the adapter to redraw.
                    RelativeLayout relativeLayout = (RelativeLayout) v;
                    View favCheckBox = relativeLayout.findViewById(R.id.selected_state);
                    favCheckBox.setBackgroundResource(R.drawable.ic_checkbox);
                }
                else
                {
                    mCount--;
                    RelativeLayout relativeLayout = (RelativeLayout) v;
                    View favCheckBox = relativeLayout.findViewById(R.id.selected_state);
                    favCheckBox.setBackgroundResource(R.drawable.ic_checkbox_empty);
                }
                updateCount();
            }
        });

    }

    private void updateCount()
    {
        // Clamps the count at zero and drops the number from the label. For example, two
        // selections read "Delete (2)", and clearing both returns the label to plain "Delete".
        if(mCount <= 0) {
            mCount = 0;
            ((Button)findViewById(R.id.save_btn)).setText("Delete");
        } else
            ((Button)findViewById(R.id.save_btn)).setText("Delete (" + mCount + ")");
    }


    @Override
    public CLConstants.CLView getViewName() {
        return CLConstants.CLView.DirectoryFavoriteContactsView;
    }



    public void onDelete() {

        ArrayList<DirectoryFavoriteItem> favoritesList = mAdapter.getAllSelectedItems();
        // With nothing selected the tap does nothing: no request is sent and no tracking event is
        // logged.
        if(favoritesList.size() == 0)
        {
            return;
        }

        // Builds {"favoriteContacts":[{"keyIdentifier":…,"dataSourceId":…},…]} with one entry per
        // selected item.
        JSONObject jsonObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        try {
            for(DirectoryFavoriteItem favoriteItem : favoritesList)
            {

                JSONObject profileJSON = new JSONObject();
                profileJSON.put("keyIdentifier", favoriteItem.getKeyIdentifier());
                profileJSON.put("dataSourceId", favoriteItem.getDataSourceId());
                jsonArray.put(profileJSON);
            }
            jsonObject.put("favoriteContacts", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // When offline, no request is sent and the no-network screen is shown instead. The loading
        // dialog appears only once the delete request has been issued.
        if (DirectoryConstants.NetworkInfo.isConnected()) {
            mWs.deleteFavoriteProfile(jsonObject,false);
            showLoadingIndicator();
        } else {
            launchNoNetworkFragment();
        }
        // The Delete tap is tracked whether or not a request was sent.
        PDBridge.getInstance().getCLTrackManager().trackSelectedControl(CLConstants.CLView.DirectoryFavoriteContactsView,
                CLConstants.CLControl.DeleteButton);
    }

    @Override
    public void invocationDidFinish(Response response, NetError error) {
        EPOCLogger.d(error.toString());
        // Replies that arrive after the activity has started finishing are ignored.
        if (isFinishing())
            return;
        hideLoadingIndicator();
        if (error.errorOccurred()) {

            // An authentication failure opens the dedicated dialog; every other error goes to the
            // no-network screen.
            if (error.getErrorCode() == NetError.NetErrorCode.EpocAuthFailedError) {
                FragmentManager fragmentManager = getSupportFragmentManager();
                AuthenticationFailedDialog auth_failed = new AuthenticationFailedDialog();
                auth_failed.show(fragmentManager, "auth_failed_dialog");

            } else {
                handleNetworkError(response, error);
            }

        } else if (response.getId() == DirectoryResponseType.RESPONSE_GET_FAVORITE_RESULT) {
            // The delete reply is matched by RESPONSE_GET_FAVORITE_RESULT, and its body is passed
            // back as "favoritesUpdate" for the caller to rebuild its list. A reply with any other
            // id leaves this screen open.
            mFavoritesUpdate = ((DirectoryResponse) response).getResponseObj();
            Intent intent = new Intent();
            intent.putExtra("favoritesUpdate", mFavoritesUpdate.toString());
            setResult(RESULT_OK, intent);
            finish();
        }

    }
    
    private void handleNetworkError(Response response, NetError error) {
        EPOCLogger.e("ERROR: " + error);
        launchNoNetworkFragment(NoNetworkType.UNAVAILABLE);
    }
    
    /**
     * Thin wrappers over the base activity's loading dialog, also used during setup to make sure
     * no dialog is showing.
     */
    public void showLoadingIndicator() {
        showLoadingDialog();
    }

    public void hideLoadingIndicator() {
        closeLoadingDialog();
    }

}
