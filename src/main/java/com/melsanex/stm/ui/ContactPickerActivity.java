/*
 * Lets the user pick one phone contact from a fast-scrolling, letter-indexed list and returns it
 * to the caller as a contacts lookup URI. Once READ_CONTACTS is held, setupList builds a
 * ContactsAdapter. The permission is checked on every resume, or the list is built from the grant
 * callback. The adapter's constructor loads contacts through ContactsUploader on a background task
 * while a spinner dialog shows. Only contacts with at least one contact method are kept, and an
 * empty result swaps the list for the no-contacts view. Tapping a row finishes with RESULT_OK, and
 * the cancel button finishes with RESULT_CANCELED.
 */
package com.melsanex.stm.ui;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.melsanex.epocutil.permission.PermissionManagerUtility;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.R;
import com.melsanex.stm.data.model.STPhonebookContact;
import com.melsanex.stm.ui.adapter.ArrayAlphaIndexer;
import com.melsanex.stm.ui.custom.STMultiselectFormCell;
import com.melsanex.stm.util.ContactsUploader;

import java.util.ArrayList;
import java.util.Locale;

public class ContactPickerActivity extends STBaseFormActivity {

    /**
     * Replaced by a new adapter on each setupList call, so every resume that finds the permission
     * held reloads the contacts from scratch.
     */
    ContactsAdapter mAdap;
    /**
     * Loading spinner; created in showProgress(true) and dismissed in onDestroy so it is not left
     * attached to a destroyed window.
     */
    private ProgressDialog pd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frag_multichoice_picker);
        setupActionBar(TOOLBAR_TYPE_NORMAL);

        findViewById(R.id.text).setVisibility(View.GONE);

        // Only the negative (cancel) button is shown; its label comes from getButtonText and its
        // press from onButtonPress.
        updateMenuItems(MENU_NEGATIVE, MENU_NEGATIVE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When the permission is already held the list is built at once; otherwise the list is
        // only built later from onPermissionGranted.
        if (PermissionManagerUtility.hasPermission(this,
                new String[]{Manifest.permission.READ_CONTACTS},
                null, 102)){
            setupList();
        }
    }

    @Override
    protected void onButtonPress(int id) {
        if (id == MENU_NEGATIVE) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected String getButtonText(int id) {
        switch (id) {
            case MENU_NEGATIVE:
                return getResources().getString(R.string.cancel);
        }
        // Any id other than MENU_NEGATIVE gets no label.
        return null;
    }

    private void setupList() {
        mAdap = new ContactsAdapter(this);

        ListView lv = (ListView) findViewById(R.id.list);
        lv.setAdapter(mAdap);
        // Fast scroll takes its letter sections from the adapter's SectionIndexer; the
        // always-visible thumb is only set from HONEYCOMB on.
        lv.setFastScrollEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            lv.setFastScrollAlwaysVisible(true);
        }

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tag is the contact's ref id as a String, set in bindView; appended to
                // CONTENT_LOOKUP_URI it becomes the result data.
                String ref = (String) view.getTag();
                Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, ref);
                Intent i = new Intent();
                i.setData(uri);
                setResult(RESULT_OK, i);
                finish();
            }
        });

    }

    @Override
    public void onDestroy() {
        // Dismissed before super.onDestroy so the dialog does not outlive the activity's window.
        if(pd!=null && pd.isShowing()){
            pd.dismiss();
        }
        super.onDestroy();
    }

    private void showProgress(boolean show){
        if(show){
            // A new dialog is created on every show(true). Any dialog still showing is dismissed
            // first.
            if(pd!=null && pd.isShowing()){
                pd.dismiss();
            }
            pd = new ProgressDialog(this);
            pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pd.setIndeterminate(true);
            pd.show();
        }else{
            if(pd!=null && pd.isShowing()){
                try {
                    pd.dismiss();
                }catch (Exception e){
                    EPOCLogger.e("ContactPickerActivity", "Can't dismiss progress dialog", e);
                }
            }
        }
    }

    //Permission callbacks

    @Override
    public void onPermissionDenied(int requestCode) {
        // Nothing beyond the base handling; the list stays unbuilt until a later resume finds the
        // permission held.
        super.onPermissionDenied(requestCode);
    }

    @Override
    public void onPermissionGranted(int requestCode) {
        setupList();
    }

    public class ContactsAdapter extends BaseAdapter implements SectionIndexer {

        Context mContext;
        ArrayList<STPhonebookContact> mArray;
        /**
         * Reads mArray through the listener on each query rather than from a copy, so sections
         * reflect contacts added after construction.
         */
        ArrayAlphaIndexer mIndexer;

        public ContactsAdapter (Context context) {
            super();
            mContext = context;
            mArray = new ArrayList<STPhonebookContact> ();
            initIndexer();
            loadArray();
        }

        private void loadArray() {
            // Filled on the background thread and merged into mArray only in onPostExecute on the
            // UI thread, so the list the ListView reads never changes off the main thread.
            final ArrayList<STPhonebookContact> loaded = new ArrayList<STPhonebookContact>();
            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

                @Override
                protected void onPreExecute() {
                    showProgress(true);
                }

                @Override
                protected Void doInBackground(Void... params) {
                    ContactsUploader up = new ContactsUploader(mContext);
                    Cursor cr = up.queryContacts();

                    if(cr != null) {

                        // The cursor is positioned on the first row before the count check; the
                        // do-while then visits every row when the count is above zero.
                        cr.moveToFirst();

                        if (cr.getCount() > 0) {
                            do {
                                STPhonebookContact contact = up.getContact(cr);
                                // Contacts that failed to build or have no contact methods are
                                // left out, so every row can be returned as a usable pick.
                                if (contact != null
                                        && !contact.getContactMethods().isEmpty()) {
                                    loaded.add(contact);
                                }
                            } while (cr.moveToNext());
                        }

                        // Closed only when a cursor was returned; a null cursor leaves the list
                        // empty.
                        cr.close();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    showProgress(false);
                    // When the merged list is empty the list view is hidden and the no-contacts
                    // view shown; notifyDataSetChanged runs only in the non-empty branch.
                    mArray.addAll(loaded);
                    if (mArray.isEmpty()) {
                        findViewById(R.id.list).setVisibility(View.GONE);
                        findViewById(R.id.no_contct).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.list).setVisibility(View.VISIBLE);
                        findViewById(R.id.no_contct).setVisibility(View.GONE);

                        notifyDataSetChanged();
                    }
                }

            };

            task.execute();
        }

        private void initIndexer() {
            ArrayAlphaIndexer.GetWordListener gwl = new ArrayAlphaIndexer.GetWordListener() {

                @Override
                public String getWord(int location) {
                    return mArray.get(location).getDisplayName();
                }

                @Override
                public int getCount() {
                    return mArray.size();
                }
            };
            // Sections are the 26 letters A to Z; the indexer maps each letter to a position in
            // mArray through the listener above.
            mIndexer = new ArrayAlphaIndexer(gwl, "ABCDEFGHIJKLMNOPQRSTUVWXYZ");
        }

        public void bindView(View v, int position) {
            STPhonebookContact item = mArray.get(position);
            STMultiselectFormCell line = (STMultiselectFormCell) v;
            String name = item.getDisplayName();
            line.setText(name);
            v.setTag(String.valueOf(item.getRefId()));
            // Subtext and check state are reset because recycled cells may still hold values from
            // another row.
            line.setSubText("");
            line.setChecked(false);

            String s = null;
            TextView tv = (TextView) v.findViewById(R.id.section);

            // A section letter shows on the first row and on any row whose uppercased first letter
            // differs from the previous row's. For "anna", "Adam", "Ben", row 0 shows "A", row 1
            // none ('A' equals 'A'), row 2 shows "B". A non-empty display name is needed, since
            // charAt(0) is read.
            if (position == 0) {
                s = String.valueOf(name.toUpperCase(Locale.US).charAt(0));
            } else {
                String otherLetter = mArray.get(position - 1).getDisplayName();
                char c1 = name.toUpperCase(Locale.US).charAt(0);
                char c2 = otherLetter.toUpperCase(Locale.US).charAt(0);
                if (c1 != c2) {
                    s = String.valueOf(name.toUpperCase(Locale.US).charAt(0));
                }
            }

            if (s != null) {
                tv.setVisibility(View.VISIBLE);
                tv.setText(s);
            } else {
                tv.setVisibility(View.GONE);
            }

        }

        public View newView(int position, ViewGroup parent) {
            // Blank cell; bindView fills in name, tag, section header and check state.
            return new STMultiselectFormCell(mContext, "", "", false);
        }

        @Override
        public int getCount() {
            return mArray.size();
        }

        @Override
        public Object getItem(int idx) {
            return mArray.get(idx);
        }

        @Override
        public long getItemId(int position) {
            // The row position serves as the item id; the contact identity travels in the view tag
            // instead.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Only creates a cell when there is none to recycle; bindView always rebinds, so a
            // reused cell shows the new row.
            if (convertView == null) {
                convertView = newView(position, parent);
            }

            bindView(convertView, position);

            return convertView;
        }

        @Override
        public int getPositionForSection(int section) {
            return mIndexer.getPositionForSection(section);
        }

        @Override
        public int getSectionForPosition(int position) {
            return mIndexer.getSectionForPosition(position);
        }

        @Override
        public Object[] getSections() {
            return mIndexer.getSections();
        }

    }
}
