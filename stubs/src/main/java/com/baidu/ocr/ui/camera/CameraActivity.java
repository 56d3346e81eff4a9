package com.baidu.ocr.ui.camera;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Stand-in for the camera screen of Baidu OCR's UI module, which no reachable registry serves. No
 * camera here: it answers at once with the picture the run or test hands it, copied to the extra
 * "outputFilePath", and gives back the "contentType" it was sent (RESULT_OK). Handed:
 * {@link #nextPicture}, set by a test and used once; else the file named by the system property
 * {@value #PICTURE_FILE_PROPERTY}. With nothing handed it answers RESULT_CANCELED, as when the
 * user backs out of the camera. "nativeEnable" and "nativeEnableManual" are not read.
 */
public class CameraActivity extends Activity {

	public static final String PICTURE_FILE_PROPERTY = "baidu.ocr.picture.file";

	public static volatile File nextPicture;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		File picture = nextPicture;
		nextPicture = null;
		String path = System.getProperty(PICTURE_FILE_PROPERTY);
		if (picture == null && path != null && !path.isEmpty()) {
			picture = new File(path);
		}
		setResult(RESULT_CANCELED);
		if (picture != null) {
			try {
				Files.copy(picture.toPath(), new File(getIntent().getStringExtra("outputFilePath")).toPath(),
						StandardCopyOption.REPLACE_EXISTING);
				setResult(RESULT_OK, new Intent().putExtra("contentType", getIntent().getStringExtra("contentType")));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		finish();
	}
}
