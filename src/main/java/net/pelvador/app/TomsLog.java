/*
 * Static helpers that send messages to Android's Log under one shared tag, at debug, verbose,
 * warning or error level. The first argument only builds a prefix: a String is used as-is, a Class
 * gives its simple name, any other object its runtime class's simple name, and null is retried as
 * an empty string. The message is appended to that prefix with no separator.
 */
package net.pelvador.app;

import android.util.Log;

public class TomsLog {
	private static String LOG_TAG = "pelvador";

	public static void log(Object obj, String msg) {
		if (obj == null) {
			TomsLog.log("", msg);
		} else if (obj instanceof String) {
			Log.d(LOG_TAG, obj.toString() + msg);
		} else if (obj instanceof Class) {
			Log.d(LOG_TAG, ((Class<?>)obj).getSimpleName() + msg);
		} else {
			Log.d(LOG_TAG, obj.getClass().getSimpleName() + msg);
		}
	}

	/**
	 * Overloads taking a Throwable log at error level and include its stack trace.
	 */
	public static void log(Object obj, Throwable tr) {
		if (obj == null) {
			TomsLog.log("", tr);
		} else if (obj instanceof String) {
			Log.e(LOG_TAG, obj.toString(), tr);
		} else if (obj instanceof Class) {
			Log.e(LOG_TAG, ((Class<?>)obj).getSimpleName(), tr);
		} else {
			Log.e(LOG_TAG, obj.getClass().getSimpleName(), tr);
		}
	}

	public static void log(Object obj, String msg, Throwable tr) {
		if (obj == null) {
			TomsLog.log("", msg, tr);
		} else if (obj instanceof String) {
			Log.e(LOG_TAG, obj.toString() + msg, tr);
		} else if (obj instanceof Class) {
			Log.e(LOG_TAG, ((Class<?>)obj).getSimpleName() + msg, tr);
		} else {
			Log.e(LOG_TAG, obj.getClass().getSimpleName() + msg, tr);
		}
	}

	public static void logw(Object obj, Throwable tr) {
		if (obj == null) {
			TomsLog.logw("", tr);
		} else if (obj instanceof String) {
			Log.w(LOG_TAG, obj.toString(), tr);
		} else if (obj instanceof Class) {
			Log.w(LOG_TAG, ((Class<?>)obj).getSimpleName(), tr);
		} else {
			Log.w(LOG_TAG, obj.getClass().getSimpleName(), tr);
		}
	}

	public static void logv(Object obj, String msg) {
		if (obj == null) {
			TomsLog.logv("", msg);
		} else if (obj instanceof String) {
			Log.v(LOG_TAG, obj.toString() + msg);
		} else if (obj instanceof Class) {
			Log.v(LOG_TAG, ((Class<?>)obj).getSimpleName() + msg);
		} else {
			Log.v(LOG_TAG, obj.getClass().getSimpleName() + msg);
		}
	}

	/**
	 * This single-argument form logs at verbose level, not debug like log(Object, String).
	 */
	public static void log(String message){
		Log.v(LOG_TAG, message);
	}

	public static void memory(){
		// Sizes are in bytes as reported by Runtime.
		TomsLog.log("total="+Runtime.getRuntime().totalMemory()+", free="+Runtime.getRuntime().freeMemory()+", max="+Runtime.getRuntime().maxMemory());
	}
}
