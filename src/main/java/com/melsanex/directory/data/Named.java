package com.melsanex.directory.data;

/**
 * An item that lists and search filters show by its display name.
 */
public interface Named {

	String getDisplayName();
}
