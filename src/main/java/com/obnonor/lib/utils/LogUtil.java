/*
 * Wraps android.util.Log with level switches and one shared output tag, so every message is logged
 * under DEBUG_TAG with any per-call tag put in front of the text. The switches hold static state
 * that setup recomputes, and until it is called the defaults match the DEBUG level.
 */
package com.obnonor.lib.utils;

import android.util.Log;

public class LogUtil {
	public static enum DebugLevel {
		VERBOSE, INFO, DEBUG, WARNING, ERROR, NONE
	}

	private static DebugLevel DEBUG_LEVEL = DebugLevel.DEBUG;
	private static String DEBUG_TAG = "Obnonor Application";

	private static boolean VERBOSE = false;
	private static boolean INFO = true;
	private static boolean DEBUG = true;
	private static boolean WARNING = true;
	private static boolean ERROR = true;

	/**
	 * Each flag also turns on when any flag before it in the chain is on: VERBOSE, then DEBUG,
	 * INFO, WARNING, ERROR. DEBUG therefore enables DEBUG through ERROR but not VERBOSE, INFO
	 * enables INFO through ERROR, and NONE disables all of them.
	 */
	public static void setup(DebugLevel level, String debugTag) {
		DEBUG_LEVEL = level;
		DEBUG_TAG = debugTag;

		VERBOSE = ( DEBUG_LEVEL == DebugLevel.VERBOSE );
		DEBUG = VERBOSE | ( DEBUG_LEVEL == DebugLevel.DEBUG );
		INFO = DEBUG | ( DEBUG_LEVEL == DebugLevel.INFO );
		WARNING = INFO | ( DEBUG_LEVEL == DebugLevel.WARNING );
		ERROR = WARNING | ( DEBUG_LEVEL == DebugLevel.ERROR );
	}
	
	public static void v(String log) {
		if(VERBOSE) Log.v(DEBUG_TAG, log);
	}

	public static void v(String tag, String log) {
		if(VERBOSE) Log.v(DEBUG_TAG, tag + ": " + log);
	}
	
	public static void d(String log) {
		if(DEBUG) Log.d(DEBUG_TAG, log);
	}
	
	public static void d(String tag, String log) {
		if(DEBUG) Log.d(DEBUG_TAG, tag + ": " + log);
	}
	
	public static void w(String log) {
		if(WARNING) Log.w(DEBUG_TAG, log);
	}
	
	public static void w(String tag, String log) {
		if(WARNING) Log.w(DEBUG_TAG, tag + ": " + log);
	}
	
	public static void e(String log) {
		if(ERROR) Log.e(DEBUG_TAG, log);
	}
	
	public static void e(String tag, String log) {
		if(ERROR) Log.e(DEBUG_TAG, tag + ": " + log);
	}
	
	public static void e(String tag, String log, Exception e) {
		if(ERROR) {
			log = tag + " :" + log;
			Log.e(DEBUG_TAG, log, e);
		}
	}
	
	public static void e(String log, Exception e) {
		if(ERROR) Log.e(DEBUG_TAG, log, e);
	}
	
	public static void i(String tag, String log) {
		if(INFO) {
			log = tag + " :" + log;
			Log.i(DEBUG_TAG, log);
		}
	}
	
	public static void i2(String logState, String log) {
		if(INFO) Log.i(DEBUG_TAG, logState + " " + log);
	}
}
