package com.melsanex.directory.integration;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.melsanex.cl.CLConstants;
import com.melsanex.directory.net.data.DirectoryProfile;

/**
 * For use within STM, this class will provide the UI hooks to allow a Directory user to complete a colleague invite.
 *
 * @see com.melsanex.directory.integration.HostEnvironment#getNewColleagueStmOperationsFragment()
 *
 */
public abstract class ColleagueStmOperationsFragment extends Fragment implements SimpleStmOperations {

	/**
	 * The kind of STM interaction the current user can have with an entity, as reported by
	 * getStmInteractionState.
	 */
	public enum StmInteractionState {
		NOT_MESSAGEABLE,
		MANUALLY_INVITABLE,
		CONNECTABLE,
		CHATTABLE,
		EDITABLE
	}

    /**
     * Verify the user's phone.
     *
     * @param activity
     * @param syncing is true if this is part of contact synchronization
     */
    public abstract void verifyUser(FragmentActivity activity, boolean syncing);

    /**
     * Send a colleague invite for specific contact
     *
     * @param activity
     * @param contact the contact being invited
     * @param mode the invite mode
     * @param invitationMessage the message sent with the invite
     * @param trackView the CLView from which you were viewing the contact
     */
    public abstract void startConnectColleague(FragmentActivity activity, DirectoryProfile contact, int mode, String invitationMessage, CLConstants.CLView trackView);

    /**
     * Start the manual colleague invite
     *
     * @param activity
     */
    @Override
    public abstract void startManualInviteColleague(FragmentActivity activity);

    public abstract boolean isInvitePermissionGranted();

    /**
     * Tells the UI which interaction to offer for the given directory entity id.
     */
    public abstract StmInteractionState getStmInteractionState(long entityId);

    /**
     * This takes an entity id, unlike SimpleStmOperations.startConversation, which takes a
     * Context. The two are overloads, so subclasses implement both.
     */
    public abstract void startConversation(long entityId);
}
