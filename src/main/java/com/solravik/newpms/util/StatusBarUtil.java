/*
 * Sets or clears the light-status-bar flag on the decor view and keeps its other system UI flags;
 * setting it gives dark text and icons.
 */
package com.solravik.newpms.util;

import android.app.Activity;
import android.view.View;

/**
 * Dark or light text in the status bar.
 */
public class StatusBarUtil {

	public static void setDarkText(boolean dark, Activity activity) {
		View decor = activity.getWindow().getDecorView();
		int flags = decor.getSystemUiVisibility();
		decor.setSystemUiVisibility(dark ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
				: flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
	}
}
