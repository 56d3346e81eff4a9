package com.solravik.newpms.util;

import android.util.Log;

import com.solravik.newpms.App;

/**
 * Log lines of the app: debug lines only while App.openDebug is on, errors always.
 */
public class LogUtil {

	public static void d(String tag, String msg) {
		if (App.openDebug) {
			Log.d(tag, msg);
		}
	}

	public static void e(String tag, String msg) {
		Log.e(tag, "" + msg);
	}
}
