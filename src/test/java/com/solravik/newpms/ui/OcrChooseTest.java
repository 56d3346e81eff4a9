/*
 * Tests OcrChooseActivity's ID-card scan. scan() taps a button, checks the camera intent, writes
 * the given text into a temporary .jpg, sets CameraActivity.nextPicture and builds CameraActivity
 * from that intent, then feeds the camera's result back to the scan screen. A recognised card
 * starts a booking whose first room has the name and ID number filled in and finishes the scan
 * screen; a picture without card data starts nothing and leaves it open.
 */
package com.solravik.newpms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.baidu.ocr.ui.camera.CameraActivity;
import com.solravik.newpms.R;
import com.solravik.newpms.TestSupport;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Scanning an ID card into a quick booking. */
@RunWith(RobolectricTestRunner.class)
public class OcrChooseTest {

	/** Opens the scan screen, taps the button and photographs a card showing text. */
	private static OcrChooseActivity scan(int button, String text) throws Exception {
		TestSupport.server();
		TestSupport.login("demo", "123456");
		OcrChooseActivity ocr = Robolectric.buildActivity(OcrChooseActivity.class).setup().get();
		// Clears earlier starts so that the next started activity is the camera.
		shadowOf(ocr).clearNextStartedActivities();
		ocr.findViewById(button).performClick();
		Intent cam = shadowOf(ocr).getNextStartedActivity();
		assertEquals("IDCardFront", cam.getStringExtra("contentType"));
		// Only the local scan button sets nativeEnable to true; the other button leaves it false.
		assertEquals(button == R.id.btn_ocr_bendi, cam.getBooleanExtra("nativeEnable", false));
		File card = File.createTempFile("card", ".jpg");
		// The card text is written as UTF-8 bytes; the camera takes its picture from the static
		// field, so the field is set before the camera is built.
		Files.write(card.toPath(), text.getBytes(StandardCharsets.UTF_8));
		CameraActivity.nextPicture = card;
		Activity camera = Robolectric.buildActivity(CameraActivity.class, cam).setup().get();
		// Forwards the camera's result code and data exactly as the camera set them.
		shadowOf(ocr).receiveResult(cam, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
		return ocr;
	}

	@Test
	public void aScannedCardFillsTheBookingsNameAndNumber() throws Exception {
		OcrChooseActivity ocr = scan(R.id.btn_ocr_yun, "姓名:王芳\n性别:女\n公民身份号码:110101199003071234");
		Intent next = shadowOf(ocr).getNextStartedActivity();
		assertTrue(ocr.isFinishing());
		NewBusiActivity busi = Robolectric.buildActivity(NewBusiActivity.class, next).setup().get();
		LinearLayout rooms = (LinearLayout) busi.findViewById(R.id.line_busi_all_room);
		// Room rows are added asynchronously, so the test waits for the first row before reading
		// its fields.
		TestSupport.waitFor(() -> rooms.getChildCount() > 0);
		assertEquals("王芳", ((EditText) rooms.getChildAt(0).findViewById(R.id.et_busi_username)).getText().toString());
		assertEquals("110101199003071234", ((EditText) rooms.getChildAt(0).findViewById(R.id.et_busi_card)).getText().toString());
	}

	@Test
	public void aPictureWithoutCardOpensNoBooking() throws Exception {
		OcrChooseActivity ocr = scan(R.id.btn_ocr_bendi, "风景照");
		assertNull(shadowOf(ocr).getNextStartedActivity());
		assertFalse(ocr.isFinishing());
	}
}
