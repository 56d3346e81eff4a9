/*
 * Builder for a screen's status bar colour: with makes a new one on each call, setColor stores the
 * colour, apply writes it to the window.
 */
package com.solravik.newpms.util;

import android.app.Activity;

/**
 * Colours a screen's status bar: Tracker.with(activity).setColor(color).apply().
 */
public class Tracker {

	private final Activity activity;
	/**
	 * Null until setColor is called, so apply without it changes nothing.
	 */
	private Integer color;

	private Tracker(Activity activity) {
		this.activity = activity;
	}

	public static Tracker with(Activity activity) {
		return new Tracker(activity);
	}

	public Tracker setColor(int color) {
		this.color = color;
		return this;
	}

	public void apply() {
		if (color != null) {
			activity.getWindow().setStatusBarColor(color);
		}
	}
}
