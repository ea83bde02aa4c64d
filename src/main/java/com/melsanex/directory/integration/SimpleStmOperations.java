package com.melsanex.directory.integration;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

/**
 * 
 * For use within STM, this interface will provide the simplest UI hooks to allow a Directory user to generate an inter-app deep link.
 *
 */
public interface SimpleStmOperations {

    /**
     * Launch the external STM app into the relevant chat window
     *
     * @param context
     */
    void startConversation(Context context);

    /**
     * Launch the STM app dialog to manually invite a new colleague
     *
     * @param activity
     */
    void startManualInviteColleague(FragmentActivity activity);

    /**
     * Launch editing of a contact's phone number and email address.
     */
    void launchContactInfoEdit(FragmentActivity activity, int requestCodeLaunchEditContact, String mPhoneNumber, String mEmailAddress);

    /**
     * Pass the avatar upload URI to STM app
     *
     * @param photoUri Uri of the full file
     */
    void saveProfilePhoto(String photoUri);

    /**
     * ColleagueStmOperationsFragment implements this interface, so its subclasses must answer this
     * too, along with every other method here.
     */
    boolean shouldShowInviteButton();
}
