package com.sina.push.util;

/**
 * Records the SDK's log lines in the system log under the tag that Logger.setTag hands it.
 */
public final class LogRecorder {

	/**
	 * The suffix after "SinaPush" in the log tag, read on every write.
	 */
	public static String tag = "";

	private static final LogRecorder instance = new LogRecorder();

	public static LogRecorder getInstance() {
		return instance;
	}

	public void write(String msg) {
		android.util.Log.i("SinaPush" + tag, msg);
	}
}
