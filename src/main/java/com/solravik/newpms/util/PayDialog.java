package com.solravik.newpms.util;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

/**
 * A dialog of the given style as wide as the screen: the agreement popups of the channel links
 * and the recharge payment popup.
 */
public class PayDialog extends Dialog {

	public PayDialog(Context context, int style) {
		super(context, style);
	}

	/** Call after setContentView: full width, centred. */
	public void initWindow() {
		Window window = getWindow();
		window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
		window.setGravity(Gravity.CENTER);
	}
}
