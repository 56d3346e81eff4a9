package com.solravik.newpms.util;

import android.content.Context;

import java.io.File;

/**
 * The picture file of the ID-card camera: one fixed file in the app's storage, so the scan screen
 * finds again the file it handed the camera.
 */
public class CameraFileUtil {

	public static File getFile(Context context) {
		return new File(context.getFilesDir(), "pic.jpg");
	}
}
