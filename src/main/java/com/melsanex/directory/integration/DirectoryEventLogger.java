/*
 * Declares how directory code reports a named event, either on its own or with a map of
 * attributes.
 */
package com.melsanex.directory.integration;

import java.util.HashMap;

/**
 * Event logging interface...
 */
public interface DirectoryEventLogger {

    public void logDirectoryEvent(String eventName);
    public void logDirectoryEvent(String eventName, HashMap<String, Object> eventAttributes);

}
