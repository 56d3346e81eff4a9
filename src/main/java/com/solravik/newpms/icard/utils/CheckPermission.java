package com.solravik.newpms.icard.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Tells whether the screen still lacks runtime permissions.
 */
public class CheckPermission {

	private final Activity activity;

	public CheckPermission(Activity activity) {
		this.activity = activity;
	}

	/** true when any of the permissions is not granted (before Android 6 all are). */
	public boolean permissionSet(String... permissions) {
		if (Build.VERSION.SDK_INT < 23) {
			return false;
		}
		for (String p : permissions) {
			if (activity.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
				return true;
			}
		}
		return false;
	}
}
