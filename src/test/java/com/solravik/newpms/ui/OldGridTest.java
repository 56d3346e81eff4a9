/*
 * Drives the old room-status grid, RoomStatusActivity, opened with the intent from
 * OldLoginTest.login, together with the screens it starts for a result: BusinessActivity for
 * booking, check-in and editing, and BusiTuifangActivity for check-out and viewing. A cell is
 * addressed as room index * 14 + day, so 29 is the third room (201) today and 45 is the fourth
 * room two days on. Helpers tap a cell through the adapter's view, take the started intent and its
 * request code, build the child screen, press its button, hand its result back to the grid and
 * wait for a new StatusAdapter as the sign of a reload. started holds the last child's intent, so
 * finish() must follow child() for the same screen.
 */
package com.solravik.newpms.ui;

import static com.solravik.newpms.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.solravik.newpms.R;
import com.solravik.newpms.RoomStatus;
import com.solravik.newpms.TestSupport;
import com.solravik.newpms.adapter.StatusAdapter;

import java.time.LocalDate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The old room grid of building 1 (rooms 101, 102, 201, 202; 14 days from yesterday, so a
 * cell is room * 14 + day, today being day 1; the app repeats a cell over the days it spans): orders, prices, the popup, booking, check-in, edit,
 * cancel and check-out through BusinessActivity and BusiTuifangActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class OldGridTest {

	private RoomStatusActivity grid;
	/**
	 * The last screen started for a result, reused by finish() to deliver that screen's result.
	 */
	private ShadowActivity.IntentForResult started;

	@Before
	public void setUp() throws Exception {
		TestSupport.server();
		final RoomStatusActivity g = Robolectric.buildActivity(RoomStatusActivity.class,
				OldLoginTest.login("wangli", "123456")).setup().get();
		// Waits on a local variable, which the lambda needs, and stores the grid only once it has
		// an adapter.
		TestSupport.waitFor(() -> g.statusAdapter != null);
		grid = g;
	}

	private RoomStatus cell(int pos) {
		return grid.listRoomStatus.get(pos);
	}

	/** Taps a cell as the grid shows it; returns the popup's view, if one opened. */
	private View tap(int pos) {
		// Clears the popup first, so a null return means that this tap opened nothing rather than
		// a popup left over from an earlier tap.
		grid.popupWindow = null;
		grid.statusAdapter.getView(pos, null, null).findViewById(R.id.tv_status_item_name).performClick();
		return grid.popupWindow == null ? null : grid.popupWindow.getContentView();
	}

	/** Taps a reservation and waits for its paid amount. */
	private View tapReservation(int pos, String paid) throws Exception {
		final View pop = tap(pos);
		// The paid-amount spinner hides when the deposit reply arrives.
		TestSupport.waitFor(() -> pop.findViewById(R.id.pgb_popup_status_yifu).getVisibility() == View.GONE);
		assertEquals("已付：" + paid + "元", text(pop, R.id.tv_popup_status_yifu));
		return pop;
	}

	/** The screen the grid started for a result, as the app starts it. */
	private <T extends Activity> T child(Class<T> type, int requestCode) {
		started = shadowOf(grid).getNextStartedActivityForResult();
		// The start is also queued as a plain start; dropping it means later
		// getNextStartedActivity calls on the grid see only newer starts, such as the call intent.
		shadowOf(grid).getNextStartedActivity();
		assertEquals(type.getName(), started.intent.getComponent().getClassName());
		assertEquals(requestCode, started.requestCode);
		return Robolectric.buildActivity(type, started.intent).setup().get();
	}

	private BusinessActivity business(int requestCode, String price) throws Exception {
		final BusinessActivity b = child(BusinessActivity.class, requestCode);
		// The total shows "￥" plus the price only after the price reply arrives.
		TestSupport.waitFor(() -> text(b, R.id.tv_bus_zonger).equals("￥" + price));
		return b;
	}

	/** Presses the screen's button, checks the server's message and hands the result back to the grid. */
	private void finish(final Activity screen, int button, String msg) throws Exception {
		// Resets toasts so the wait below sees only this click's toast.
		ShadowToast.reset();
		screen.findViewById(button).performClick();
		TestSupport.waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals(msg, ShadowToast.getTextOfLatestToast());
		assertTrue(screen.isFinishing());
		// The screen finishes without starting another screen.
		assertNull(shadowOf(screen).getNextStartedActivity());
		final StatusAdapter before = grid.statusAdapter;
		// Hands the child's result code and data back to the grid under the intent that started
		// it.
		shadowOf(grid).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		TestSupport.waitFor(() -> grid.statusAdapter != before);
	}

	private static void fill(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	private static void pick(View field, final int item) throws Exception {
		// A one-element array lets the lambda store the dialog it found.
		final AlertDialog[] list = new AlertDialog[1];
		ShadowAlertDialog.reset();
		field.performClick();
		// Skips a progress dialog, which is also an AlertDialog and can show while the list loads.
		TestSupport.waitFor(() -> (list[0] = ShadowAlertDialog.getLatestAlertDialog()) != null && !(list[0] instanceof ProgressDialog));
		shadowOf(list[0]).clickOnItem(item);
	}

	private static void pickDate(LocalDate d) {
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// LocalDate months run from 1 and the picker's from 0, hence the minus one.
		dialog.updateDate(d.getYear(), d.getMonthValue() - 1, d.getDayOfMonth());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void gridShowsRoomsDatesAndOrdersAndFollowsTheDatePicker() throws Exception {
		// 4 rooms × 14 days = 56 cells.
		assertEquals(56, grid.listRoomStatus.size());
		assertEquals("101\n大床房", text(grid.roomsAdapter.getView(0, null, null), R.id.tv_rooms_item_roomname));
		// Date position 1 is today; its label begins with today's weekday and ends with the number
		// of rooms left.
		String today = text(grid.dateAdapter.getView(1, null, null), R.id.tv_dates_item_date);
		assertTrue(today, today.startsWith("今天 周") && today.endsWith("\n剩余2间"));
		assertEquals("张伟", text(grid.statusAdapter.getView(0, null, null), R.id.tv_status_item_name));
		assertEquals("李娜", cell(1).getoDingName());
		// A stay repeats over the cells it spans, so cell 2, room 101 tomorrow, still names the
		// guest staying today.
		assertEquals("李娜", cell(2).getoBeiyongName());
		assertEquals("zaizhu", cell(2).getoType());
		// Cell 15, room 102 today, is free.
		assertEquals("", text(grid.statusAdapter.getView(15, null, null), R.id.tv_status_item_name));
		assertEquals("yuding", cell(29).getoType());
		grid.findViewById(R.id.img_rs_search).performClick();
		TestSupport.waitFor(() -> grid.findViewById(R.id.tv_rl_riqi).getVisibility() == View.VISIBLE);
		grid.findViewById(R.id.tv_rl_riqi).performClick();
		final StatusAdapter before = grid.statusAdapter;
		// Picking today + 3 makes the grid start the day before that, so cell 42 (fourth room, day
		// 0) is dated today + 2.
		pickDate(LocalDate.now().plusDays(3));
		TestSupport.waitFor(() -> grid.statusAdapter != before);
		assertEquals("陈静", cell(42).getoDingName());
		assertEquals(LocalDate.now().plusDays(2).toString(), cell(42).getoNowDate());
	}

	@Test
	public void refreshingTwiceLeavesNoLoadingDialogOpen() throws Exception {
		final StatusAdapter before = grid.statusAdapter;
		grid.findViewById(R.id.img_rs_refresh).performClick();
		grid.findViewById(R.id.img_rs_refresh).performClick();
		// Two quick refreshes must end with a new adapter and no dialog still showing.
		TestSupport.waitFor(() -> grid.statusAdapter != before
				&& ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
	}

	@Test
	public void priceGridShowsThePricePerDate() throws Exception {
		grid.findViewById(R.id.tv_rl_jiage).performClick();
		TestSupport.waitFor(() -> grid.pricesAdapter != null);
		// Price position 1 is today (168) and position 2 is tomorrow (188).
		assertEquals("￥168", text(grid.pricesAdapter.getView(1, null, null), R.id.tv_status_item_name));
		assertEquals("￥188", text(grid.pricesAdapter.getView(2, null, null), R.id.tv_status_item_name));
	}

	@Test
	public void reservationPopupShowsTheDepositCallsAndOpensCheckIn() throws Exception {
		// Cell 29 is a reservation with a deposit of 100.0.
		View pop = tapReservation(29, "100.0");
		assertEquals("刘洋", text(pop, R.id.tv_popup_status_name));
		assertEquals("总金额：198元", text(pop, R.id.tv_popup_status_money));
		pop.findViewById(R.id.tv_popup_status_phone).performClick();
		View phone = grid.popupPhoneWindow.getContentView();
		phone.findViewById(R.id.tv_popup_phone).performClick();
		Intent call = shadowOf(grid).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13844445555", call.getDataString());
		phone.findViewById(R.id.tv_popup_sms).performClick();
		assertEquals("smsto:13844445555", shadowOf(grid).getNextStartedActivity().getDataString());
		pop.findViewById(R.id.btn_popup_ruzhu).performClick();
		// Check-in from a reservation uses request code 101, and the total matches one night.
		BusinessActivity b = business(101, "198");
		assertEquals("ruzhu", started.intent.getStringExtra("type"));
		assertEquals(" 已付：100.0元", text(b, R.id.tv_bus_yishou));
	}

	@Test
	public void aReservationWithoutDepositDoesNotCarryTheLastOnes() throws Exception {
		tapReservation(29, "100.0");
		// The second reservation has no deposit and must show 0, not the 100.0 loaded for cell 29;
		// editing uses request 103, and the total of 456 covers its nights.
		tapReservation(45, "0").findViewById(R.id.btn_popup_xiugai).performClick();
		assertEquals(" 已付：0元", text(business(103, "456"), R.id.tv_bus_yishou));
	}

	@Test
	public void cancelFreesTheRoom() throws Exception {
		ShadowToast.reset();
		final StatusAdapter before = grid.statusAdapter;
		// Cancelling needs no child screen; the grid reloads, and both cells of the two-night
		// order are cleared.
		tapReservation(45, "0").findViewById(R.id.btn_popup_quxiao).performClick();
		TestSupport.waitFor(() -> grid.statusAdapter != before);
		assertEquals("取消成功", ShadowToast.getTextOfLatestToast());
		assertEquals("", cell(45).getoType());
		assertEquals("", cell(46).getoType());
	}

	@Test
	public void bookingWithChannelAndDepositShowsOnTheGrid() throws Exception {
		// Cell 43 is room 202 today; booking uses request 102.
		tap(43).findViewById(R.id.btn_popup_yuding).performClick();
		BusinessActivity b = business(102, "198");
		fill(b, R.id.et_bus_name, "孙丽");
		fill(b, R.id.et_bus_mobile, "13912345678");
		fill(b, R.id.et_bus_xianjin, "50");
		// Adding a night shows a loading dialog while the new price is fetched; the total doubles
		// to 396.
		b.findViewById(R.id.img_bus_add).performClick();
		assertTrue(b.pDialog.isShowing());
		TestSupport.waitFor(() -> text(b, R.id.tv_bus_zonger).equals("￥396"));
		pick(b.findViewById(R.id.et_bus_qudao), 1);
		assertEquals("携程", text(b, R.id.et_bus_qudao));
		finish(b, R.id.btn_bus_save, "预订成功");
		assertEquals("孙丽", cell(43).getoDingName());
		assertEquals("yuding", cell(44).getoType());
		// The cell keeps its fee and paid amount as strings.
		assertEquals("396", cell(43).getoFeiyong());
		assertEquals("50", cell(43).getoYishou());
	}

	@Test
	public void aChannelTappedBeforeThePriceCameKeepsThePrice() throws Exception {
		tap(43).findViewById(R.id.btn_popup_yuding).performClick();
		BusinessActivity b = child(BusinessActivity.class, 102);
		// Opening the channel list before the price reply must not leave the total unset; it still
		// ends at 198.
		b.findViewById(R.id.et_bus_qudao).performClick();
		TestSupport.waitFor(() -> text(b, R.id.tv_bus_zonger).equals("￥198"));
	}

	@Test
	public void bookingChecksTheFormAndTheServerRefusesATakenNight() throws Exception {
		tap(43).findViewById(R.id.btn_popup_yuding).performClick();
		BusinessActivity b = business(102, "198");
		// The name is checked first, then the phone number.
		b.findViewById(R.id.btn_bus_save).performClick();
		assertEquals(b.getString(R.string.valid_name_empty), ShadowToast.getTextOfLatestToast());
		fill(b, R.id.et_bus_name, "孙丽");
		fill(b, R.id.et_bus_mobile, "12345");
		b.findViewById(R.id.btn_bus_save).performClick();
		assertEquals(b.getString(R.string.valid_phone_wrong), ShadowToast.getTextOfLatestToast());
		fill(b, R.id.et_bus_mobile, "13912345678");
		b.findViewById(R.id.img_bus_add).performClick();
		b.findViewById(R.id.img_bus_add).performClick();
		// Three nights at 198 give 594; the third night is today + 2, which another order holds,
		// so the server refuses and the screen stays open.
		TestSupport.waitFor(() -> text(b, R.id.tv_bus_zonger).equals("￥594"));
		ShadowToast.reset();
		b.findViewById(R.id.btn_bus_save).performClick();
		TestSupport.waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals("该房间" + LocalDate.now().plusDays(2) + "已有订单", ShadowToast.getTextOfLatestToast());
		assertFalse(b.isFinishing());
	}

	@Test
	public void chargingToACompanyAccountOffersTheServersAccounts() throws Exception {
		tap(43).findViewById(R.id.btn_popup_yuding).performClick();
		BusinessActivity b = business(102, "198");
		fill(b, R.id.et_bus_name, "孙丽");
		fill(b, R.id.et_bus_mobile, "13912345678");
		// Payment option 2 charges an account; the label is filled with the server's first company
		// account.
		pick(b.findViewById(R.id.tv_bus_xianjin), 2);
		TestSupport.waitFor(() -> text(b, R.id.tv_bus_guazhang).equals("星河科技有限公司"));
		finish(b, R.id.btn_bus_save, "预订成功");
	}

	@Test
	public void aNewDateGetsItsOwnPrice() throws Exception {
		// Cell 15 is today, priced 168; moving the date to tomorrow fetches that day's price, 188.
		tap(15).findViewById(R.id.btn_popup_yuding).performClick();
		final BusinessActivity b = business(102, "168");
		b.findViewById(R.id.et_bus_riqi).performClick();
		pickDate(LocalDate.now().plusDays(1));
		TestSupport.waitFor(() -> text(b, R.id.tv_bus_zonger).equals("￥188"));
	}

	@Test
	public void checkInAReservationAndDirectly() throws Exception {
		tapReservation(29, "100.0").findViewById(R.id.btn_popup_ruzhu).performClick();
		BusinessActivity b = business(101, "198");
		assertEquals("刘洋", text(b, R.id.et_bus_name));
		finish(b, R.id.btn_bus_save, "入住成功");
		// Checking in the reservation turns its cell into a stay.
		assertEquals("zaizhu", cell(29).getoType());
		// A direct check-in on the free cell 15 needs a name and phone number typed in.
		tap(15).findViewById(R.id.btn_popup_ruzhu).performClick();
		b = business(101, "168");
		fill(b, R.id.et_bus_name, "吴磊");
		fill(b, R.id.et_bus_mobile, "13512345678");
		finish(b, R.id.btn_bus_save, "入住成功");
		assertEquals("吴磊", cell(15).getoDingName());
		assertEquals("zaizhu", cell(15).getoType());
	}

	@Test
	public void editAReservation() throws Exception {
		tapReservation(45, "0").findViewById(R.id.btn_popup_xiugai).performClick();
		BusinessActivity b = business(103, "456");
		// Dropping one of two nights leaves one night: span 1, fee 198, and the second cell freed.
		b.findViewById(R.id.img_bus_minus).performClick();
		TestSupport.waitFor(() -> text(b, R.id.tv_bus_zonger).equals("￥198"));
		finish(b, R.id.btn_bus_save, "修改成功");
		assertEquals(1, cell(45).getoColspan());
		assertEquals("198", cell(45).getoFeiyong());
		assertEquals("", cell(46).getoType());
	}

	@Test
	public void checkOutTakesTheTypedAmountAndReturnsToTheGrid() throws Exception {
		View pop = tap(1);
		// For a guest in house the popup's button reads check-out and opens BusiTuifangActivity
		// with request code 104.
		assertEquals(grid.getString(R.string.btn_tuifang), text(pop, R.id.btn_popup_ruzhu));
		pop.findViewById(R.id.btn_popup_ruzhu).performClick();
		final BusiTuifangActivity t = child(BusiTuifangActivity.class, 104);
		TestSupport.waitFor(() -> text(t, R.id.tv_tuifang_name).equals("李娜"));
		assertEquals("￥356", text(t, R.id.tv_tuifang_zonger));
		assertEquals("￥200", text(t, R.id.tv_tuifang_yishou));
		// Total 356 minus paid 200 suggests 156 to receive.
		assertEquals("156.0(收)", text(t, R.id.et_tuifang_xianjin));
		pick(t.findViewById(R.id.tv_tuifang_xianjin), 2);
		TestSupport.waitFor(() -> text(t, R.id.tv_tuifang_guazhang).equals("星河科技有限公司"));
		ShadowToast.reset();
		// Option 3 toasts that there are no partners and keeps the screen open.
		pick(t.findViewById(R.id.tv_tuifang_xianjin), 3);
		TestSupport.waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals("暂无合作伙伴", ShadowToast.getTextOfLatestToast());
		assertFalse(t.isFinishing());
		pick(t.findViewById(R.id.tv_tuifang_xianjin), 2); // back to 挂账: its label offers the companies again
		ShadowAlertDialog.reset();
		t.findViewById(R.id.tv_tuifang_guazhang).performClick();
		assertEquals("星河科技有限公司", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[0]);
		pick(t.findViewById(R.id.tv_tuifang_xianjin), 0);
		// Paying 100 in cash against 156 leaves 56 owing, as the final message says.
		fill(t, R.id.et_tuifang_xianjin, "100");
		finish(t, R.id.btn_tuifang, "退房成功，尚欠56元");
		// The checked-out cell becomes history.
		assertEquals("lishi", cell(1).getoType());
	}

	@Test
	public void aPastStayIsShownReadOnly() throws Exception {
		// Cell 0 is yesterday's finished stay; it opens in the view-only mode, and its button only
		// closes the screen.
		tap(0).findViewById(R.id.btn_popup_ruzhu).performClick();
		final BusiTuifangActivity t = child(BusiTuifangActivity.class, 104);
		assertEquals("chakan", started.intent.getStringExtra("type"));
		TestSupport.waitFor(() -> text(t, R.id.tv_tuifang_name).equals("张伟"));
		assertEquals("￥168", text(t, R.id.tv_tuifang_yishou));
		t.findViewById(R.id.btn_tuifang).performClick();
		assertTrue(t.isFinishing());
	}
}
