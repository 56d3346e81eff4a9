/*
 * Drives the about screen against the server replacement and reads its outcome through toasts and
 * the image view. Each test starts the server, logs in as demo, stores a current hotel id and
 * builds the activity, then waits until the WeChat image is loaded and clickable. The hotel id
 * chooses the case: hotel "1" shows a loaded image that can be saved once storage permission is
 * granted, and hotel "2" shows the followed text and the bundled ykgzh drawable.
 */
package com.solravik.newpms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;
import android.view.View;

import com.solravik.newpms.R;
import com.solravik.newpms.TestSupport;
import com.solravik.newpms.util.BaseFunction;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The version and the WeChat image; saving the image. */
@RunWith(RobolectricTestRunner.class)
public class AboutUsTest {

	/**
	 * setup() runs the activity's lifecycle at once, so the login and the stored hotel id must
	 * already be in place when the screen is built.
	 */
	private static AboutUsActivity open(String hotelId) throws Exception {
		TestSupport.server();
		TestSupport.login("demo", "123456");
		BaseFunction.SaveCurHotelId(RuntimeEnvironment.getApplication(), hotelId);
		return Robolectric.buildActivity(AboutUsActivity.class).setup().get();
	}

	/**
	 * Resetting the toasts first makes the wait end only on the toast this click produces, not on
	 * one from an earlier tap.
	 */
	private static String tap(View v) throws Exception {
		ShadowToast.reset();
		v.performClick();
		TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void showsTheQrCodeAndSavesIt() throws Exception {
		final AboutUsActivity a = open("1");
		assertEquals("V1.0", ((android.widget.TextView) a.findViewById(R.id.tv_about_version)).getText().toString());
		TestSupport.waitFor(() -> a.wxImage.getDrawable() != null && a.wxImage.hasOnClickListeners());
		assertEquals(View.GONE, a.yiguanzhuText.getVisibility());

		// The same tap gives the permission toast while WRITE_EXTERNAL_STORAGE is missing, and
		// saves once it is granted.
		assertEquals("请开启文件存储权限。", tap(a.wxImage));
		shadowOf(a.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		assertEquals("图片保存成功~", tap(a.wxImage));
		// The save must leave exactly one non-empty png in the Download folder of external
		// storage.
		File[] saved = new File(Environment.getExternalStorageDirectory(), "Download").listFiles();
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName().endsWith(".png") && saved[0].length() > 0);
	}

	@Test
	public void aFollowingHotelSeesTheBundledImage() throws Exception {
		final AboutUsActivity a = open("2");
		TestSupport.waitFor(() -> a.yiguanzhuText.getVisibility() == View.VISIBLE);
		assertEquals(R.drawable.ykgzh, shadowOf(a.wxImage.getDrawable()).getCreatedFromResId());
		assertTrue(a.wxImage.hasOnClickListeners());
	}
}
