/*
 * Static debug helpers: a trace log file kept in the root of external storage, which clearLogs
 * deletes, plus timer entry points keyed by an identifier string, one of which also takes ordered
 * key/value data.
 */
package com.lorlador.android;

import android.os.Environment;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class LorladorDebug {

	private static String		TAG				= LorladorDebug.class.getSimpleName();

	private static String		TRACE_LOG_FILENAME	= "com.lorlador.android.log.txt";

	private static HashMap<String, Long>	debugTimes;

	static {
		debugTimes = new HashMap<String, Long>();
	}

	private static File getLogFile() {
		// The file path is rebuilt on each call from the current external storage directory, so it
		// follows that directory if it changes.
		return new File(Environment.getExternalStorageDirectory(), TRACE_LOG_FILENAME);
	}

	public static void beginTimer(String identifier) {
	}

	public static void endTimer(String identifier) {
		// Delegates with no extra data, so both overloads share one code path.
		endTimer(identifier, null);
	}

	public static void endTimer(String identifier, LinkedHashMap<String, String> data) {

		if (identifier != null && debugTimes.containsKey(identifier)) {
		}
	}

	public static void clearLogs() {
		// The boolean result of delete is ignored, so clearing when no log file exists does
		// nothing and raises no error.
		getLogFile().delete();
	}

}
