/*
 * Filters log messages by level and forwards those that pass to the shared LogRecorder instance.
 * Each level method checks isLoggable against minLevel first, and report logs at INFO. setTag
 * updates both this class's tag and the recorder's, and getStackTraceString renders a Throwable as
 * text for errorWithStack.
 */
package com.sina.push.util;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

public final class Logger {

	/**
	 * A message passes only if its level is at least minLevel. At ASSERT, the VERBOSE through
	 * ERROR calls made here are all filtered out.
	 */
	private static int minLevel = android.util.Log.ASSERT;
	private static boolean isLoggable(int level) {
		return level >= minLevel;
	}

	public static void verbose(final String msg) {
		if (isLoggable(android.util.Log.VERBOSE)) {
		    LogRecorder.getInstance().write(msg);
		}
	}

	public static void debug(final String msg) {
		if (isLoggable(android.util.Log.DEBUG)) {
		    LogRecorder.getInstance().write(msg);
		}
	}

	public static void info(final String msg) {
		if (isLoggable(android.util.Log.INFO)) {
		    LogRecorder.getInstance().write(msg);
		}
	}
	
	public static String tag = "SinaPush";
	public static boolean enabled = false;
	public static void setTag(String tag) {
		// Logger.tag keeps the SinaPush prefix, while LogRecorder gets the bare suffix.
		Logger.tag = "SinaPush"+tag;
		LogRecorder.tag = tag;
	}
	
	public static void report(final String msg) {
		if (isLoggable(android.util.Log.INFO)) {
		    LogRecorder.getInstance().write(msg);
		}
	}
	
	public static void warn(final String msg) {
		if (isLoggable(android.util.Log.WARN)) {
		    LogRecorder.getInstance().write(msg);
		}
	}

	public static void error(final String msg) {
		if (isLoggable(android.util.Log.ERROR)) {
		    LogRecorder.getInstance().write(msg);
		}
	}
	static public void errorWithStack(final String msg, final Throwable e) {
		if (isLoggable(android.util.Log.ERROR)) {
		    LogRecorder.getInstance().write(msg);
		    LogRecorder.getInstance().write(getStackTraceString(e));
		}
	}
	/**
	 * @function 处理异常Throwable获取异常信息
	 * @param tr 异常对象
	 */
	public static String getStackTraceString(Throwable tr) {
		// Returns an empty string if rendering fails; otherwise the text ends with a tab.
		String ret = "";
		StringBuilder sbRet = new StringBuilder();
		ByteArrayOutputStream out = null;
		PrintStream ps = null;
		try {
			out = new ByteArrayOutputStream();
			ps = new PrintStream(out);
			tr.printStackTrace(ps);
			byte[] data = out.toByteArray();
			Throwable t = tr.getCause();
			while (null != t) {
				t.printStackTrace(ps);
				t = t.getCause();
			}
			sbRet.append(new String(data)).append("\t");
			ret = sbRet.toString();
		} catch (Exception e) {
		} finally {
			// out is closed only when ps was created, since both are set together in the try.
			if (ps != null) {
				try {
					ps.close();
					out.close();
				} catch (Exception e) { /* Can't do anything */
				}
			}
		}
		return ret;
	}
}
