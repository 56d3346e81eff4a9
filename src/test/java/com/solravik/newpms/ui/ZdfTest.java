/*
 * Checks the hourly-room price list opened from settings: its rows, editing one price, and
 * deleting a room type and adding it back. setUp logs in, opens ZdfActivity from the settings
 * screen through FangxingTest.open, and waits until its two rows have loaded. The edit and add
 * screens are ZdfBusiActivity. FangxingTest.back returns from one to the list, and the tests then
 * poll the rows again for the change. Each test ends with FangxingTest.idle().
 */
package com.solravik.newpms.ui;

import static com.solravik.newpms.TestSupport.text;
import static com.solravik.newpms.ui.FangxingTest.back;
import static com.solravik.newpms.ui.FangxingTest.open;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.solravik.newpms.R;
import com.solravik.newpms.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Hourly-room prices (Settings → 钟点房设置). */
@RunWith(RobolectricTestRunner.class)
public class ZdfTest {

	/**
	 * The price list screen opened in setUp, shared by the row helpers below.
	 */
	private ZdfActivity zdf;

	@Before
	public void setUp() throws Exception {
		TestSupport.server();
		TestSupport.login("demo", "123456");
		NewSetActivity set = Robolectric.buildActivity(NewSetActivity.class).setup().get();
		zdf = open(set, R.id.line_set_zdf, ZdfActivity.class);
		// The rows are filled asynchronously, so the tests start only once both are present.
		TestSupport.waitFor(() -> rows().getChildCount() == 2);
	}

	@After
	public void settle() throws Exception {
		FangxingTest.idle();
	}

	@Test
	public void listsThePricesPerRoomType() {
		assertEquals("大床房", row(0, R.id.tv_fangxing_name));
		// Row 1 is the second room type, priced at 80.
		assertEquals("80", row(1, R.id.tv_fangxing_jiage));
	}

	@Test
	public void editChangesThePrice() throws Exception {
		ZdfBusiActivity busi = openRow(0);
		// Row 0's edit form starts with its current price, 60.
		assertEquals("60", text(busi, R.id.et_price_zdf));
		((EditText) busi.findViewById(R.id.et_price_zdf)).setText("");
		busi.findViewById(R.id.line_fangxing_modify).performClick();
		// The empty-price toast is read at once without waiting, so this check happens before any
		// request.
		assertEquals("价格不能为空", ShadowToast.getTextOfLatestToast());
		((EditText) busi.findViewById(R.id.et_price_zdf)).setText("70");
		busi.findViewById(R.id.line_fangxing_modify).performClick();
		back(zdf, busi);
		// Back on the list, row 0 is polled until it shows the new price, 70.
		TestSupport.waitFor(() -> row(0, R.id.tv_fangxing_jiage).equals("70"));
	}

	@Test
	public void deletedRoomTypeCanBeAddedAgain() throws Exception {
		ZdfBusiActivity busi = openRow(1);
		busi.findViewById(R.id.line_fangxing_del).performClick();
		// The delete goes ahead on the dialog's negative button.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		back(zdf, busi);
		// One row is left after the delete.
		TestSupport.waitFor(() -> rows().getChildCount() == 1);

		busi = open(zdf, R.id.line_fangxing_add_new, ZdfBusiActivity.class);
		busi.findViewById(R.id.line_fangxing_insert).performClick();
		// Insert with no room type chosen is refused before anything is sent.
		assertEquals("房型名称不能为空", ShadowToast.getTextOfLatestToast());
		// busi is reassigned above, so the lambda needs an effectively final copy.
		ZdfBusiActivity insert = busi;
		// Each poll taps the picker again until a dialog has been shown.
		TestSupport.waitFor(() -> {
			insert.findViewById(R.id.tv_busi_select_fangxing).performClick();
			return ShadowAlertDialog.getLatestAlertDialog() != null;
		});
		// The first choice is the room type just deleted, as the row read back below shows.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		((EditText) busi.findViewById(R.id.et_price_zdf)).setText("90");
		busi.findViewById(R.id.line_fangxing_insert).performClick();
		back(zdf, busi);
		TestSupport.waitFor(() -> rows().getChildCount() == 2);
		assertEquals("双床房", row(1, R.id.tv_fangxing_name));
		// The room type comes back as row 1 with the new price, 90.
		assertEquals("90", row(1, R.id.tv_fangxing_jiage));
	}

	private LinearLayout rows() {
		return (LinearLayout) zdf.findViewById(R.id.line_fangxing_rooms);
	}

	private String row(int i, int id) {
		return text(rows().getChildAt(i), id);
	}

	private ZdfBusiActivity openRow(int i) {
		rows().getChildAt(i).findViewById(R.id.line_fangxing_item).performClick();
		// Returns the ZdfBusiActivity started by the row's tap.
		return FangxingTest.next(zdf, ZdfBusiActivity.class);
	}
}
