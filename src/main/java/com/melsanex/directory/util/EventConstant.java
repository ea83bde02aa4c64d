package com.melsanex.directory.util;

/**
 * Event name strings for the directory code.
 */
public class EventConstant {

	/* Event for directory search start */
	public static final String Event_DirectorySearchInitiate = "DirectorySearch:Initiate";
}
