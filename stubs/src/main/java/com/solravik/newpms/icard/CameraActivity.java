package com.solravik.newpms.icard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for the camera screen of the ID-card recognition SDK (no camera, no recognition
 * engine here). It takes the extras the app sends (nMainId, devcode, flag, nCropType, from) and
 * answers at once with what the run or test hands it, as the SDK's result text in the extra
 * "recogResult" (items like "姓名:张三,公民身份号码:…" separated by commas):
 * <ul>
 * <li>{@link #nextResult}, set by a test: used for the next scan only;</li>
 * <li>else the UTF-8 text of the file named by the system property {@value #RESULT_FILE_PROPERTY}.</li>
 * </ul>
 * With nothing handed it returns RESULT_CANCELED, as when the user backs out of the camera.
 */
public class CameraActivity extends Activity {

	public static final String RESULT_FILE_PROPERTY = "icard.recogResult.file";

	/** The result of the next scan; taken (and cleared) by that scan. */
	public static volatile String nextResult;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String result = handedResult();
		if (result == null) {
			setResult(RESULT_CANCELED);
		} else {
			Intent data = new Intent();
			data.putExtra("recogResult", result);
			setResult(RESULT_OK, data);
		}
		finish();
	}

	private static String handedResult() {
		String result = nextResult;
		nextResult = null;
		if (result != null) {
			return result;
		}
		String path = System.getProperty(RESULT_FILE_PROPERTY);
		if (path == null || path.isEmpty()) {
			return null;
		}
		try {
			return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8).trim();
		} catch (IOException e) {
			return null;
		}
	}
}
