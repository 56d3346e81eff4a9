package com.solravik.newpms.util;

import android.app.Dialog;
import android.content.Context;

/**
 * Loading dialog: the given layout in a dialog of the given style.
 */
public class SolravikLoadingDialog extends Dialog {

	public SolravikLoadingDialog(Context context, int layout, int style) {
		super(context, style);
		setContentView(layout);
		setCanceledOnTouchOutside(false);
	}
}
