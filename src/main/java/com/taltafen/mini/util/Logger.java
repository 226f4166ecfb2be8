/*
 * Sends log messages either to an installed LogWriter or to android.util.Log, gated by a global
 * enabled flag. Untagged messages sent to Log get a tag built from the calling thread, method,
 * file and line. Tagged messages use the tag given. Only DEBUG entry points are public here.
 */
package com.taltafen.mini.util;

import android.text.TextUtils;
import android.util.Log;

import java.util.Formatter;

public class Logger {
	private static String tagPrefix = "";

	private static boolean enabled = true;
	
	private static LogWriter writer;
	
	public static interface LogWriter {
		void write(int level, String msg);

		void writeWithTag(int level, String tag, String msg);
	}
	
	/**
	 * Index 5 depends on the fixed call chain caller → debug → log → getCallerElement. Calling log
	 * directly, or adding another wrapper layer, shifts the frame and reports the wrong caller.
	 */
	private static StackTraceElement getCallerElement() {
		StackTraceElement[] elements = Thread.currentThread().getStackTrace();
		return elements[5];
	}

	private static String formatCaller(StackTraceElement caller) {
		String threadName = Thread.currentThread().getName();
		String methodName = caller.getMethodName();
		String fileName = caller.getFileName();
		int lineNumber = caller.getLineNumber();
		// Example tag: "main,onCreate(MainActivity.java:42)", prefixed with tagPrefix and a colon
		// when the prefix is non-empty.
		String callerStr = new Formatter().format("%s,%s(%s:%d)", threadName,
				methodName, fileName, lineNumber).toString();
		if (!TextUtils.isEmpty(tagPrefix)) {
			callerStr = tagPrefix + ":" + callerStr;
		}
		return callerStr;
	}

	
	public static void setEnabled(boolean enabled) {
		Logger.enabled = enabled;
	}
	
	public static void debug(String message) {
		log(Log.DEBUG, message);
	}
	
	public static void debug(String tag, String message) {
		logWithTag(Log.DEBUG, tag, message);
	}
	
	private static void logWithTag(int level, String tag, String message) {
		if (enabled) {
			if (writer != null) {
				writer.writeWithTag(level, tag, message);
			} else {
				// The message starts on a new line so it sits below the tag in logcat output.
				String msg = "\n" + message;
				if (level == Log.VERBOSE) {
					Log.v(tag, msg);
				} else if (level == Log.DEBUG) {
					Log.d(tag, msg);
				} else if (level == Log.INFO) {
					Log.i(tag, msg);
				} else if (level == Log.WARN) {
					Log.w(tag, msg);
				} else if (level == Log.ERROR) {
					Log.e(tag, msg);
				} else if (level == Log.ASSERT) {
					// ASSERT is written at error level. Level values outside the six handled are
					// dropped without output.
					Log.e(tag, msg);
				}
			}
		}
	}
	
	private static void log(int level, String message) {
		if (enabled) {
			String callerStr = "";
			// The stack is walked only when falling back to Log, because the writer receives no
			// caller information.
			if (writer == null) {
				callerStr = formatCaller(getCallerElement());
			}
			
			if (writer != null) {
				writer.write(level, message);
			} else {
				String msg = " \n" + message;
				if (level == Log.VERBOSE) {
					Log.v(callerStr, msg);
				} else if (level == Log.DEBUG) {
					Log.d(callerStr, msg);
				} else if (level == Log.INFO) {
					Log.i(callerStr, msg);
				} else if (level == Log.WARN) {
					Log.w(callerStr, msg);
				} else if (level == Log.ERROR) {
					Log.e(callerStr, msg);
				} else if (level == Log.ASSERT) {
					Log.e(callerStr, msg);
				}
			}
		}
	}
}
