/*
 * Debug-only output helpers plus a reflection helper for dialogs. Each logging method prints only
 * while App.openDebug is true, and allowDialogDismissed writes is_allow into a dialog's private
 * mShowing field.
 */
package com.solravik.newpms.util;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.util.Log;

import com.solravik.newpms.App;

import java.lang.reflect.Field;

public class Utility {

	public static void log(String TAG, String msg) {
		if (App.openDebug) {
			Log.d(TAG, msg);
		}
	}

	public static void log_e(String TAG, String msg) {
		if (App.openDebug) {
			Log.e(TAG, msg);
		}
	}

	public static void system(String TAG, String msg) {
		if (App.openDebug) {
			System.out.println(TAG + "->" + msg);
		}
	}

	public static void dbug(String msg) {
		if (App.openDebug)
			System.out.println("bug description: " + msg);
	}

	/**
	 * 
	 * @param dialog
	 *            想要操作的对话框
	 * @param is_allow
	 *            是否允许关闭
	 */
	public static void allowDialogDismissed(DialogInterface dialog,
			boolean is_allow) {
		// 通过反射修改Dialog内部的mShowing字段
		try {
			// Starts one class above the runtime class, and for a ProgressDialog goes one level
			// higher because ProgressDialog extends AlertDialog; any reflection failure is
			// silently ignored.
			Class<?> cls = dialog.getClass().getSuperclass();
			if (dialog instanceof ProgressDialog) {
				cls = cls.getSuperclass();
			}
			Field field = cls.getDeclaredField("mShowing");
			field.setAccessible(true);
			field.set(dialog, is_allow);
		} catch (Exception e) {

		}
	}
}
