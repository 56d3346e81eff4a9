/*
 * Tests the feedback screen. Pictures are added through the add tile and an album popup, and the
 * album request is answered with a built PictureSelector result. The save button checks the
 * remark, type and picture count, then stores them in the stub's feedbacks table. The tap helper
 * returns each click's toast, so validation messages can be compared one by one.
 */
package com.solravik.newpms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.entity.LocalMedia;
import com.solravik.newpms.R;
import com.solravik.newpms.TestSupport;
import com.solravik.pmsstub.Data;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Feedback with pictures (on a phone-sized screen, so that the grid shows two rows). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class SuggestTest {

	private static SuggestActivity open(boolean storage) throws Exception {
		TestSupport.server();
		TestSupport.login("demo", "123456");
		SuggestActivity a = Robolectric.buildActivity(SuggestActivity.class).setup().get();
		// Permission is granted after the screen is built, so a test can first see the refusal and
		// grant it later.
		if (storage) {
			shadowOf(a.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		return a;
	}

	/** Picks count pictures from the album through the add tile. */
	private static void pick(SuggestActivity a, int count) throws Exception {
		// The grid holds one tile per selected picture plus the add tile last. With 2 selected,
		// the add tile is child 2; the wait also ensures the previous pick is laid out.
		TestSupport.waitFor(() -> a.recyclerView.getChildCount() == a.selectMedia.size() + 1);
		a.recyclerView.getChildAt(a.selectMedia.size()).performClick();
		a.popupWindow.getContentView().findViewById(R.id.tv_album).performClick();
		ShadowActivity.IntentForResult album = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, album.intent.getAction());
		List<LocalMedia> pictures = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			File f = File.createTempFile("pic", ".png");
			try (FileOutputStream out = new FileOutputStream(f)) {
				// Each file's last byte is the loop index, so no two files have the same content.
				out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', (byte) i});
			}
			pictures.add(new LocalMedia(f.getPath(), "image/png"));
		}
		// The album intent is answered directly with a PictureSelector result instead of running a
		// picker.
		shadowOf(a).receiveResult(album.intent, Activity.RESULT_OK, PictureSelector.putIntentResult(pictures));
	}

	private static String tap(View v) throws Exception {
		ShadowToast.reset();
		v.performClick();
		TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void sendsTheFeedbackWithTwoPictures() throws Exception {
		SuggestActivity a = open(true);
		pick(a, 2);
		((RadioButton) a.radioGroup.getChildAt(1)).setChecked(true);
		((EditText) a.findViewById(R.id.et_sugg_remark)).setText("房态页面希望能按楼层显示");
		assertEquals("提交成功，感谢您的反馈", tap(a.saveBtn));
		assertTrue(a.isFinishing());
		List<JSONObject> rows = Data.rows("feedbacks");
		JSONObject fb = rows.get(rows.size() - 1);
		// Radio child 1 is stored as type "1", with its label as contents.
		assertEquals("1", fb.getString("types"));
		assertEquals("程序错误", fb.getString("contents"));
		assertEquals("房态页面希望能按楼层显示", fb.getString("remark"));
		assertEquals(2, fb.getJSONArray("files").length());
		// Uploaded files keep their temp-file names in the order they were picked.
		assertEquals(new File(a.selectMedia.get(1).getPath()).getName(), fb.getJSONArray("files").getJSONObject(1).getString("name"));
	}

	@Test
	public void refusesWithoutPermissionRemarkTypeOrOverSixPictures() throws Exception {
		SuggestActivity a = open(false);
		TestSupport.waitFor(() -> a.recyclerView.getChildCount() == 1);
		// Without storage permission, tapping the add tile only raises a toast.
		assertEquals("拒绝", tap(a.recyclerView.getChildAt(0)));
		shadowOf(a.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The remark is checked first, then the type, then the picture count, and each failure
		// stops the submit with its own toast.
		assertEquals("请填写意见", tap(a.saveBtn));
		((EditText) a.findViewById(R.id.et_sugg_remark)).setText("建议");
		assertEquals("请选择一个类型", tap(a.saveBtn));
		((RadioButton) a.radioGroup.getChildAt(0)).setChecked(true);
		pick(a, 4);
		// 4 plus 3 makes 7 pictures, one over the limit of 6; the picker accepts them, and the
		// limit is checked on save.
		pick(a, 3);
		assertEquals("上传图片不能大于6张", tap(a.saveBtn));
	}
}
