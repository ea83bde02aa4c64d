package com.melsanex.directory.listener;

/**
 * Receives the choice made in the directory privacy (opt-out) dialog.
 */
public interface PDPrivacySettingDialogListener {

	/**
	 * @param optIn true to show the profile in the directory, false to hide it
	 */
	void handleOptInToggle(boolean optIn);
}
