package com.solravik.newpms.icard.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.solravik.newpms.icard.CameraActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for the permissions the ID-card camera needs, then opens CameraActivity with the camera
 * extras; the camera's result goes straight back to the screen that started this one (with its
 * request code). A refused permission ends it with RESULT_CANCELED.
 */
public class PermissionActivity extends Activity {

	private static final String EXTRA_PERMISSIONS = "permissions";
	private static final String EXTRA_MODE = "nMode";
	private static final int REQUEST_PERMISSIONS = 1;

	/**
	 * @param nMainId card type of the recognition (2: ID card)
	 * @param devcode the SDK's developer code
	 * @param flag camera extra "flag"
	 * @param nCropType camera extra "nCropType"
	 * @param mode passed on to the camera as extra "nMode"
	 */
	public static void startActivityForResult(Activity activity, int requestCode, int nMainId, String devcode,
			int flag, int nCropType, int mode, String... permissions) {
		Intent intent = new Intent(activity, PermissionActivity.class);
		intent.putExtra("nMainId", nMainId);
		intent.putExtra("devcode", devcode);
		intent.putExtra("flag", flag);
		intent.putExtra("nCropType", nCropType);
		intent.putExtra(EXTRA_MODE, mode);
		intent.putExtra(EXTRA_PERMISSIONS, permissions);
		activity.startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String[] permissions = getIntent().getStringArrayExtra(EXTRA_PERMISSIONS);
		List<String> missing = new ArrayList<String>();
		if (permissions != null && Build.VERSION.SDK_INT >= 23) {
			for (String p : permissions) {
				if (checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
					missing.add(p);
				}
			}
		}
		if (missing.isEmpty()) {
			openCamera();
		} else {
			requestPermissions(missing.toArray(new String[0]), REQUEST_PERMISSIONS);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode != REQUEST_PERMISSIONS) {
			return;
		}
		boolean granted = grantResults.length > 0;
		for (int r : grantResults) {
			granted &= r == PackageManager.PERMISSION_GRANTED;
		}
		if (granted) {
			openCamera();
		} else {
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	private void openCamera() {
		Intent in = getIntent();
		Intent intent = new Intent(this, CameraActivity.class);
		intent.putExtra("nMainId", in.getIntExtra("nMainId", 2));
		intent.putExtra("devcode", in.getStringExtra("devcode"));
		intent.putExtra("flag", in.getIntExtra("flag", 0));
		intent.putExtra("nCropType", in.getIntExtra("nCropType", 0));
		intent.putExtra(EXTRA_MODE, in.getIntExtra(EXTRA_MODE, 0));
		intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
		startActivity(intent);
		finish();
	}
}
