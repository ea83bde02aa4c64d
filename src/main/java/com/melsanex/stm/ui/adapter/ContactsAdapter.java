/*
 * Loads phonebook contacts into an in-memory list and shows each as a multiselect cell, marked and
 * subtitled from a separate map of selected contacts keyed by ref id. loadArray must run first, as
 * it creates the list and builds the A–Z section indexer used by the SectionIndexer calls. cancel,
 * which may come from another thread, stops the load between rows. Rows show a letter header
 * whenever the display name's first letter changes from the row above.
 */
package com.melsanex.stm.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.melsanex.stm.R;
import com.melsanex.stm.data.model.STInvitationMethod;
import com.melsanex.stm.data.model.STPhonebookContact;
import com.melsanex.stm.ui.custom.STMultiselectFormCell;
import com.melsanex.stm.util.ContactsUploader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class ContactsAdapter extends BaseAdapter implements SectionIndexer
{
    ArrayList<STPhonebookContact> mArray;
    Context mContext;
    /**
     * Volatile so a cancel from another thread is seen by the loading loop.
     */
    volatile boolean canceled = false;
    /**
     * Caller's map from ref id to contact; only the selection flags on its contact methods are
     * read here.
     */
    private HashMap<String, STPhonebookContact> contactsInfos;

    ArrayAlphaIndexer mIndexer;

    public ContactsAdapter(Context context, HashMap<String, STPhonebookContact> selectedContacts)
    {
        mContext = context;
        contactsInfos = selectedContacts;
    }

    /**
     * Keeps only contacts that have at least one contact method. Returns false when canceled,
     * after closing the cursor and without building the indexer; a null cursor leaves an empty
     * list and no indexer but still returns true.
     */
    public boolean loadArray()
    {
        ContactsUploader uploader = new ContactsUploader(mContext);
        Cursor cur = uploader.queryContacts();
        mArray = new ArrayList<STPhonebookContact>();

        if(cur != null)
        {
            cur.moveToFirst();

            if(cur.getCount() > 0 && !canceled)
            {
                do
                {
                    STPhonebookContact stPer = uploader.getContact(cur);

                    if (stPer != null && !stPer.getContactMethods().isEmpty())
                    {
                        mArray.add(stPer);
                    }
                } while (cur.moveToNext() && !canceled);
            }

            if(canceled) {
                cur.close();
                return false;
            }

            initIndexer();

            cur.close();
        }
        return true;
    }

    public void cancel()
    {
        canceled = true;

    }

    /**
     * Counts contacts in the list that have at least one selected method in the map; the break
     * keeps a contact with two selected methods from counting twice, so it adds 1.
     */
    public int getSelectedCount() {
        int total = 0;

        for(STPhonebookContact data : mArray) {
            if (contactsInfos.containsKey(data.getRefId())) {
                STPhonebookContact selectedPerson = contactsInfos.get(data.getRefId());
                for (STInvitationMethod invite : selectedPerson.getContactMethods()) {
                    if (invite.isSelected()) {
                        total += 1;
                        break;
                    }
                }
            }
        }
        return total;
    }

    private void initIndexer()
    {
        mIndexer = new ArrayAlphaIndexer(new ArrayAlphaIndexer.GetWordListener () {

            public String getWord(int pos)
            {
                return mArray.get(pos).getDisplayName();
            }

            public int getCount()
            {
                return mArray.size();
            }
        }
        , "ABCDEFGHIJKLMNOPQRSTUVWXYZ");

    }

    public void bindView(final View v, int position)
    {
        STPhonebookContact person = mArray.get(position);

        final STMultiselectFormCell cv = (STMultiselectFormCell)v;

        final String title = person.getDisplayName();

        cv.setText(title);
        StringBuilder subTest = new StringBuilder("");

        String invId = String.valueOf(person.getRefId());
        v.setTag(invId);
        boolean selected = false;

        // Each selected method value goes on its own line of the sub text, and the cell is checked
        // if any method is selected.
        if (contactsInfos.containsKey(person.getRefId())) {

            STPhonebookContact selectedPerson = contactsInfos.get(person.getRefId());
            for (STInvitationMethod invite : selectedPerson.getContactMethods()) {

                if (invite.isSelected()) {
                    if (subTest.length() != 0) subTest.append("\n");
                    subTest.append(invite.getValue());
                    selected = true;
                }
            }
        }
        cv.setSubText(subTest.toString());
        cv.setChecked(selected);

        TextView tv = (TextView) v.findViewById(R.id.section);
        String letter = null;
        // Comparison is on the uppercased first letter, so rows "alice", "Adam", "bob" show "A",
        // nothing, then "B"; the first row always shows its letter.
        if(position == 0)
        {
            letter = String.valueOf(title.toUpperCase(Locale.US).charAt(0));
        }
        else
        {
            STPhonebookContact prevPerson = mArray.get(position-1);

            if(title.toUpperCase(Locale.US).charAt(0) != prevPerson.getDisplayName().toUpperCase(Locale.US).charAt(0))
            {
                letter = String.valueOf(title.toUpperCase(Locale.US).charAt(0));
            }
        }

        if(letter !=null)
        {
            tv.setVisibility(View.VISIBLE);
            tv.setText(letter);
        }
        else
        {
            tv.setVisibility(View.GONE);
        }
    }

    public View newView(int position, ViewGroup parent)
    {
        STMultiselectFormCell cv = new STMultiselectFormCell(mContext, "", "", false);

        return cv;
    }

    @Override
    public int getCount()
    {
        return mArray.size();
    }

    @Override
    public Object getItem(int position)
    {
        return mArray.get(position);

    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent)
    {
        if(convertView == null)
        {
            convertView = newView(pos, parent);
        }

        bindView(convertView, pos);
        return convertView;
    }

    @Override
    public int getItemViewType(int pos)
    {
        // Row 0 gets its own view type, keeping its recycled view apart from the others.
        return pos == 0 ? 0 : 1;
    }

    @Override
    public int getViewTypeCount()
    {
        return 2;
    }

    @Override
    public boolean isEnabled(int pos)
    {
        return pos>=0;
    }

    @Override
    public boolean areAllItemsEnabled()
    {
        return false;
    }

    /**
     * These delegate to the indexer built in loadArray, which must have finished first.
     */
    public int getPositionForSection(int pos)
    {
        return mIndexer.getPositionForSection(pos);
    }

    public int getSectionForPosition(int pos)
    {
        return mIndexer.getSectionForPosition(pos);
    }

    public Object[] getSections()
    {
        return mIndexer.getSections();
    }
}
