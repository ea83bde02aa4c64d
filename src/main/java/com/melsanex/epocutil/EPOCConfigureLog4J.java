/*
 * Keeps process-wide log4j state in static fields and sets it up through configure, which points a
 * LogConfigurator at logger.log in the app's data directory and stores the tag that getTag
 * returns.
 */
package com.melsanex.epocutil;

import android.content.Context;
import android.util.Log;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import org.apache.log4j.Level;

public class EPOCConfigureLog4J {
	private static String absoluteLogPath_;
	private static boolean isConfigured_;
	private static String loggerTag = "EPOC";
	
	public static void setAbsoluteLogPath(String topath){
		absoluteLogPath_ =topath;
	}
	public static String getAbsoluteLogPath(){
		return absoluteLogPath_;
	}
	public static boolean isConfigured(){
		return isConfigured_;
	}
	public static String getTag(){
		return loggerTag;
	}
	
	public static void setConfigured(boolean configured){
		isConfigured_ = configured;
	}
	/**
	 * The path is stored before setFileName reads it back, and the configured flag is set only
	 * after configure() returns, so an exception leaves it false. The file rolls at 256000 bytes,
	 * keeps no backups and logs every level.
	 */
	public static void configure(Context context, String tag) {
		
		final LogConfigurator logConfigurator = new LogConfigurator();
		loggerTag = tag;
		String logfullpath = context.getApplicationInfo().dataDir;
		EPOCConfigureLog4J.setAbsoluteLogPath(logfullpath+"/logger.log");
		Log.d(tag, logfullpath+"/logger.log");
		logConfigurator.setFileName(EPOCConfigureLog4J.getAbsoluteLogPath());
		logConfigurator.setMaxBackupSize(0);
		logConfigurator.setMaxFileSize(256000L);
		logConfigurator.setFilePattern("%d{yyyy-MM-dd HH:mm:ss.SSS Z} - [%-5p %c] - %m%n");
		logConfigurator.setLogCatPattern("%m%n");
		logConfigurator.setRootLevel(Level.ALL);
		logConfigurator.configure();
		EPOCConfigureLog4J.setConfigured(true);
	}

}
