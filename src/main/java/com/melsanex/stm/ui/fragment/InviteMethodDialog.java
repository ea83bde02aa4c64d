/*
 * Dialog that lets the user choose which of a phonebook contact's invitation methods to use. The
 * contact id, initial checkmarks and single-select flag travel in the fragment arguments. onCreate
 * reads them, keeps only one checkmark in single-select mode, loads the contact through
 * ContactsUploader by lookup URI, and applies the checkmarks to its methods. List rows show each
 * method's uppercased label, value and selection, and taps change the method objects directly. The
 * positive button reads the selection back as an array, posts STBusInviteMethodDone with the
 * contact id on the host activity's fragment bus, and dismisses.
 */
package com.melsanex.stm.ui.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.melsanex.cl.CLConstants;
import com.melsanex.stm.R;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.bus.STBusInviteMethodDone;
import com.melsanex.stm.data.model.STInvitationMethod;
import com.melsanex.stm.data.model.STPhonebookContact;
import com.melsanex.stm.ui.STBaseFragmentActivity;
import com.melsanex.stm.ui.custom.STMultiselectPickerCell;
import com.melsanex.stm.util.ContactsUploader;

public class InviteMethodDialog extends DialogFragment {

    View mView;
    String mText;
    String mPositiveText;
    boolean[] mCheckmarks;
    /**
     * At first holds only the ref id from the arguments; populateMethods replaces it with the
     * fully loaded contact.
     */
    STPhonebookContact mContactInfo = new STPhonebookContact();
    boolean isSingleSelect = false;

    public InviteMethodDialog() {}

    /**
     * Values go into the arguments bundle so they are still available when the system recreates
     * the fragment through the no-argument constructor.
     */
    public InviteMethodDialog(String contactId, boolean[] checkmarks, boolean singleSelect) {
        Bundle args = new Bundle();
        args.putString("contactId", contactId);
        args.putBooleanArray("checkmarks", checkmarks);
        args.putBoolean("isSingleSelect", singleSelect);
        this.setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContactInfo.setRefId(getArguments().getString("contactId"));
        mCheckmarks = getArguments().getBooleanArray("checkmarks");
        isSingleSelect = getArguments().getBoolean("isSingleSelect");
        
        /*
        * Radio button functionality
        * */
        if (isSingleSelect)  {
            // Keeps only the first true entry, e.g. {false,true,true} becomes {false,true,false},
            // and an all-false {false,false} becomes {true,false}; this assumes a non-empty array.
            boolean foundChecked = false;
            for (int i=0; i<mCheckmarks.length; i++) {
                if (mCheckmarks[i] && !foundChecked)
                    foundChecked = true;
                else {
                    mCheckmarks[i] = false;
                }
            }
            if (!foundChecked) {
                mCheckmarks[0] = true;
            }
        }
        
        populateMethods();

        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.ThemeDialog);
        
        STAppControl.getInstance().getSTCLTracker().trackViewAppeared(CLConstants.CLView.STMEmailSMSView);
    }

    private void populateMethods() {
        // The ref id serves as the lookup key appended to the contacts lookup URI; the checkmarks
        // are then applied to the methods of the loaded contact.
        mContactInfo = (new ContactsUploader(getActivity()))
                .getContact(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI,
                        mContactInfo.getRefId()));
        mContactInfo.applySelectedArray(mCheckmarks);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        mView = inflater.inflate(R.layout.dlg_picker, container);
        
        ((Button) mView.findViewById(R.id.positive_button))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // If the fragment is no longer attached, no result is posted but the
                        // dialog still dismisses; the cast requires an STBaseFragmentActivity
                        // host.
                        if (getActivity() != null) {
                            mCheckmarks = mContactInfo.getSelectedArray();
                            
                            ((STBaseFragmentActivity) getActivity())
                                    .getFragmentBus()
                                    .send(new STBusInviteMethodDone(mContactInfo
                                            .getRefId(), mCheckmarks));
                        }
                        InviteMethodDialog.this.dismiss();

                    }
                });

        ListView lv = (ListView) mView.findViewById(R.id.list);

        lv.setAdapter(new ArrayAdapter<STInvitationMethod>(
                getActivity(), R.layout.adap_multisel_2line,
                mContactInfo.getContactMethods()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses convertView as a picker cell and creates a new one only when none is
                // given.
                STMultiselectPickerCell pickerCell = (STMultiselectPickerCell) convertView;
                if (convertView == null) {
                    pickerCell = new STMultiselectPickerCell(getContext());
                }
                STInvitationMethod method = getItem(position);

                pickerCell.setText(method.getLabel().toUpperCase());
                pickerCell.setSubText(method.getValue());
                pickerCell.setChecked(method.isSelected());
                return pickerCell;
            }
        });
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Single-select clears every method and then selects the tapped one, so exactly
                // one stays selected; multi-select toggles only the tapped entry. The adapter is
                // then refreshed so other rows redraw their check state.
                if (isSingleSelect) {
                    for (STInvitationMethod method: mContactInfo.getContactMethods()) {
                        method.setSelected(false);
                    }
                    mContactInfo.getContactMethods().get(position).setSelected(true);
                    ((STMultiselectPickerCell)view).setChecked(true);
                }
                else {
                    boolean wasSelected = mContactInfo.getContactMethods().get(position).isSelected();
                    mContactInfo.getContactMethods().get(position).setSelected(!wasSelected);
                    ((STMultiselectPickerCell) view).setChecked(!wasSelected);
                }
                ((ArrayAdapter) parent.getAdapter()).notifyDataSetChanged();
            }
        });
        ((TextView) mView.findViewById(R.id.text)).setText(R.string.invite_method);

        return mView;
    }

}
