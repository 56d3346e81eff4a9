/*
 * Process-wide singleton list of open activities, created on the first getScreenManager call.
 */
package com.solravik.newpms.util;

import android.app.Activity;
import android.os.Build;

import java.util.Iterator;
import java.util.Stack;

/**
 * The stack of open screens.
 */
public class ScreenManager {

	private static ScreenManager instance;
	private final Stack<Activity> activityStack = new Stack<Activity>();

	public static ScreenManager getScreenManager() {
		if (instance == null) {
			instance = new ScreenManager();
		}
		return instance;
	}

	/**
	 * Before adding, drops activities that are finishing or, from API 17, destroyed, so entries
	 * never popped do not pile up.
	 */
	public void pushActivity(Activity activity) {
		Iterator<Activity> it = activityStack.iterator();
		while (it.hasNext()) {
			if (isGone(it.next())) {
				it.remove();
			}
		}
		activityStack.add(activity);
	}

	public void popActivity(Activity activity) {
		activityStack.remove(activity);
	}

	private static boolean isGone(Activity a) {
		return a.isFinishing()
				|| (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && a.isDestroyed());
	}
}
