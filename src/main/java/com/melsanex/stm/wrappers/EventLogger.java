/*
 * Adapts the directory module's event logger to the app's tracking by forwarding each event name,
 * with or without its attribute map, to STMUtil.trackAmplitudeEvent.
 */
package com.melsanex.stm.wrappers;

import com.melsanex.directory.integration.DirectoryEventLogger;
import com.melsanex.stm.util.STMUtil;

import java.util.HashMap;

public class EventLogger implements DirectoryEventLogger
{
    @Override
    public void logDirectoryEvent(String eventString){
    	STMUtil.trackAmplitudeEvent(eventString);
    }

    @Override
    public void logDirectoryEvent(String eventString, HashMap<String, Object> eventMap){
    	STMUtil.trackAmplitudeEvent(eventString, eventMap);
    }
}
