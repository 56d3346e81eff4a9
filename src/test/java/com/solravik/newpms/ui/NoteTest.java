/*
 * Records an income through NoteActivity and checks the row that the stub server appends to its
 * finance table. The test waits until both picker lists have loaded, confirms that saving without
 * a project is refused, then picks the first project and payment method, types 35 and saves. The
 * new last row of Data.table("finance") must carry the picked names, amount type "F" and the
 * amount.
 */
package com.solravik.newpms.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.solravik.newpms.R;
import com.solravik.newpms.TestSupport;
import com.solravik.pmsstub.Data;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Record an income. */
@RunWith(RobolectricTestRunner.class)
public class NoteTest {

	@Test
	public void incomeIsStoredWithItsProjectAndPayment() throws Exception {
		TestSupport.server();
		TestSupport.login("demo", "123456");
		final NoteActivity note = Robolectric.buildActivity(NoteActivity.class).setup().get();
		loaded(note);
		note.findViewById(R.id.btn_note_save).performClick();
		assertEquals("请选择收入项目", ShadowToast.getTextOfLatestToast());
		// The row count before saving proves that exactly one row is added.
		final int before = Data.table("finance").length();
		note.findViewById(R.id.tv_note_xiangmu).performClick();
		String project = pick();
		note.findViewById(R.id.tv_note_shoukuan).performClick();
		String payment = pick();
		((EditText) note.findViewById(R.id.et_note_money)).setText("35");
		note.findViewById(R.id.btn_note_save).performClick();
		TestSupport.waitFor(() -> note.isFinishing());
		JSONArray finance = Data.table("finance");
		assertEquals(before + 1, finance.length());
		JSONObject entry = finance.getJSONObject(finance.length() - 1);
		assertEquals(project, entry.getString("accounttypename"));
		assertEquals(payment, entry.getString("paytypename"));
		assertEquals("F", entry.getString("amounttype"));
		assertEquals(35, entry.getDouble("amount"), 0);
	}

	/** Waits for the projects and then the payment methods (loaded after them) to arrive. */
	private static void loaded(final NoteActivity note) throws Exception {
		ShadowAlertDialog.reset();
		// Keeps tapping the payment field until a dialog appears; payment methods load after
		// projects, so a dialog there means both lists are ready.
		TestSupport.waitFor(() -> {
			note.findViewById(R.id.tv_note_shoukuan).performClick();
			return ShadowAlertDialog.getLatestAlertDialog() != null;
		});
		// Dismisses the probe dialog so that pick later reads the dialog it opens itself.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
	}

	private static String pick() {
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// Returns item 0's label so the test can compare it with what was stored.
		String item = dialog.getItems()[0].toString();
		dialog.clickOnItem(0);
		return item;
	}
}
