package com.melsanex.directory.data;

/**
 * Business rule settings. Each name is the key of an int in the "directory_preferences" file;
 * readers supply their own default when none is stored.
 */
public enum BusinessRule {
	/* Directory launches before the profile setup prompt shows again */
	DirectoryTileTapCount,
	/* Idle seconds before the profile setup prompt slides up */
	ProfileModalDelayTime
}
