package com.solravik.newpms.util;

import android.content.Context;
import android.text.TextUtils;

/**
 * The local quality-control model of the OCR camera: started with the OCR licence when the scan
 * screen opens, released when it closes. Without a licence it cannot start (error 11, as the OCR
 * camera's NATIVE_AUTH_FAIL).
 */
public class OcrManager {

	public interface OcrInitListener {
		void onInitError(int errorCode, Throwable e);
	}

	private static String license;

	public static void init(Context context, String license, OcrInitListener listener) {
		if (TextUtils.isEmpty(license)) {
			listener.onInitError(11, new IllegalStateException("no OCR licence"));
		} else {
			OcrManager.license = license;
		}
	}

	public static void release() {
		license = null;
	}
}
