/*
 * Exercises the booking screens end to end against the server replacement, through helpers at the
 * bottom that follow the app's own navigation: home logs in and opens the home tab, quick opens a
 * new booking, detail and detailOf open an order's detail, open goes from a detail button to the
 * booking screen, and done submits and checks the toast. The screens' requests are answered on
 * background threads, so each helper waits through TestSupport.waitFor for a visible sign of the
 * reply before the next step. A finished screen's result is not delivered on its own, so done and
 * the tests hand it back with receiveResult. What the server stored is read directly with
 * Data.find.
 */
package com.solravik.newpms.ui;

import static com.solravik.newpms.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.solravik.newpms.R;
import com.solravik.newpms.TestSupport;
import com.solravik.newpms.icard.CameraActivity;
import com.solravik.newpms.util.BaseFunction;
import com.solravik.newpms.util.DateUtil;
import com.solravik.pmsstub.Data;

import java.util.Arrays;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The booking screens: a nightly booking (then in the order list, its detail and the guest's
 * 客户详情) and two rooms on one later date, changing (an added room stays reserved), checking in,
 * out and deleting it, deleting a saved payment, hourly orders, guests with a scanned ID card.
 */
@RunWith(RobolectricTestRunner.class)
public class BusiTest {

	@Test
	public void nightlyBookingIsStoredListedAndShown() throws Exception {
		NewHomeActivity home = home("demo", "123456");
		NewBusiActivity busi = quick(home);
		// Index 0 is the first room row of the booking form.
		View row = row(busi, R.id.line_busi_all_room, 0);
		assertEquals("101（大床房）", text(row, R.id.tv_busi_room));
		busi.findViewById(R.id.btn_busi_done).performClick();
		// This toast is read without a wait because the empty name is refused on the click itself,
		// before any request.
		assertEquals("姓名不能为空", ShadowToast.getTextOfLatestToast());
		set(row, R.id.et_busi_username, "林木");
		set(row, R.id.et_busi_userphone, "1391234");
		// "1391234" has only seven digits, so the phone check fails the same way.
		busi.findViewById(R.id.btn_busi_done).performClick();
		assertEquals("请输入正确手机号码", ShadowToast.getTextOfLatestToast());
		set(row, R.id.et_busi_userphone, "13912345678");
		set(row, R.id.et_busi_card, "110101199202021234");
		pick(row, R.id.tv_busi_zhujiwan, "2晚");
		TestSupport.waitFor(() -> text(row, R.id.tv_busi_jine).equals("356")); // 168 tonight, 188 tomorrow
		set(row(busi, R.id.line_busi_all_price, 0), R.id.et_busi_amount, "100");
		// A null caller: home started the quick screen and needs no result back.
		done(null, busi, R.id.btn_busi_done, "保存成功");

		home.findViewById(R.id.line_home_fangtai).performClick(); // 房态: room 101 (first row), today (third day)
		// The room status screen is built from the intent home recorded, since Robolectric does
		// not start it.
		LinearLayout grid = (LinearLayout) start(shadowOf(home).getNextStartedActivity()).findViewById(R.id.line_rs_rooms_status);
		TestSupport.waitFor(() -> grid.getChildCount() > 0
				&& text(((GridView) grid.getChildAt(0)).getChildAt(2), R.id.tv_status_item_name).equals("林木"));
		DetailActivity detail = detailOf(home, R.id.line_home_yudao, "林木");
		View room = row(detail, R.id.line_detail_all_room, 0);
		assertEquals("101（大床房） 住2晚 356", text(room, R.id.tv_detail_fangxing) + " " + text(room, R.id.tv_detail_zhujiwan)
				+ " " + text(room, R.id.tv_detail_jiage));
		assertEquals(View.VISIBLE, room.findViewById(R.id.tv_detail_yiyuding).getVisibility());
		// The total is 356, the 100 entered in the payment row is paid, and 356 − 100 = 256 is
		// still owed.
		assertEquals("356 100 256", text(detail, R.id.tv_detail_zonge) + " " + text(detail, R.id.tv_detail_yishou) + " "
				+ text(detail, R.id.tv_detail_bujiao));
		// The guest's detail is opened by name directly rather than through a list.
		Activity customer = start(new Intent(home, CustDetailActivity.class).putExtra("guestname", "林木"));
		TestSupport.waitFor(() -> text(customer, R.id.tv_cdetail_cardno).equals("110101199202021234")); // 客户详情
	}

	@Test
	public void aBookingSavedWhileRoomPricesAreLoadingIsStored() throws Exception {
		// addAndDropRooms leaves room price requests unanswered when done is tapped, and the order
		// must still be stored.
		NewBusiActivity busi = quick(home("demo", "123456"));
		set(row(busi, R.id.line_busi_all_room, 0), R.id.et_busi_username, "快存");
		addAndDropRooms(busi);
		done(null, busi, R.id.btn_busi_done, "保存成功");
		assertEquals("快存", Data.find("orders", "guestname", "快存").optString("guestname"));
	}

	@Test
	public void nightlyOrderIsChangedCheckedInOutAndDeleted() throws Exception {
		home("demo", "123456");
		DetailActivity detail = detail("3");
		// open returns only after the employee list, the last to load, has arrived.
		Activity busi = open(detail, R.id.btn_detail_xiugai);
		View row = row(busi, R.id.line_busi_all_room, 0);
		// the first tap opens the picker: its own room first, then the rooms free tonight
		assertEquals("[201（双床房）, 101（大床房）]", pick(row, R.id.tv_busi_room, "101（大床房）"));
		// 168 is room 101's price for tonight once the room is switched.
		TestSupport.waitFor(() -> text(row, R.id.tv_busi_jine).equals("168"));
		set(row, R.id.et_busi_username, "陈晨晨");
		// Passing detail as caller gives it RESULT_OK, so it reloads the changed order.
		done(detail, busi, R.id.btn_busi_xiugai, "修改成功");
		TestSupport.waitFor(() -> text(row(detail, R.id.line_detail_all_room, 0), R.id.tv_detail_username).equals("陈晨晨"));
		assertEquals("101（大床房）", text(row(detail, R.id.line_detail_all_room, 0), R.id.tv_detail_fangxing));

		busi = open(detail, R.id.btn_detail_banruzhu);
		// Unticking the only room makes the check-in refuse at once with the "select at least one"
		// toast.
		CheckBox tick = (CheckBox) row(busi, R.id.line_busi_all_room, 0).findViewById(R.id.chk_busi_detail);
		tick.setChecked(false);
		busi.findViewById(R.id.btn_busi_banruzhu).performClick();
		assertEquals("请选择至少一项", ShadowToast.getTextOfLatestToast());
		tick.setChecked(true);
		done(detail, busi, R.id.btn_busi_banruzhu, "入住成功");
		// shows waits until the room's status tag is visible after the detail reloads.
		shows(detail, 0, R.id.tv_detail_yiruzhu);
		// Check-out and delete each go through their own button, moving the room's tag from
		// checked in to left, then to deleted.
		done(detail, open(detail, R.id.btn_detail_tuifang), R.id.btn_busi_tuifang, "退房成功");
		shows(detail, 0, R.id.tv_detail_yilidian);
		done(detail, open(detail, R.id.btn_detail_del), R.id.btn_busi_delete, "删除成功");
		shows(detail, 0, R.id.tv_detail_yishanchu);
	}

	@Test
	public void oneRoomOfATwoRoomOrderIsCheckedIn() throws Exception {
		NewHomeActivity home = home("lisi", "654321");
		NewBusiActivity busi = quick(home);
		busi.findViewById(R.id.tv_busi_add_room).performClick();
		View second = row(busi, R.id.line_busi_all_room, 1);
		// The added row's price comes from a request, so the wait comes before its room is
		// changed.
		TestSupport.waitFor(() -> !text(second, R.id.tv_busi_jine).isEmpty());
		pick(second, R.id.tv_busi_room, "A2（一室公寓）");
		set(row(busi, R.id.line_busi_all_room, 0), R.id.et_busi_username, "何一");
		set(second, R.id.et_busi_username, "何二");
		done(null, busi, R.id.btn_busi_done, "保存成功");

		DetailActivity detail = detailOf(home, R.id.line_home_orders, "何一");
		Activity checkin = open(detail, R.id.btn_detail_banruzhu);
		((CheckBox) row(checkin, R.id.line_busi_all_room, 0).findViewById(R.id.chk_busi_detail)).setChecked(false);
		done(detail, checkin, R.id.btn_busi_banruzhu, "入住成功");
		shows(detail, 1, R.id.tv_detail_yiruzhu);
		shows(detail, 0, R.id.tv_detail_yiyuding);
	}

	@Test
	public void twoRoomsOfANewBookingTakeTheSameLaterDate() throws Exception {
		NewHomeActivity home = home("lisi", "654321");
		NewBusiActivity busi = quick(home);
		busi.findViewById(R.id.tv_busi_add_room).performClick();
		View first = row(busi, R.id.line_busi_all_room, 0), second = row(busi, R.id.line_busi_all_room, 1);
		TestSupport.waitFor(() -> !text(second, R.id.tv_busi_jine).isEmpty());
		pick(second, R.id.tv_busi_room, "A2（一室公寓）");
		// Five days on is after room A1's booking, so both rooms are free on that date.
		Calendar later = Calendar.getInstance();
		later.add(Calendar.DATE, 5); // A1 is booked from today+2 to today+4
		String date = DateUtil.getStandardDate(later);
		for (View row : new View[] {first, second}) {
			set(row, R.id.tv_busi_jine, "");
			row.findViewById(R.id.tv_busi_ruzhudate).performClick();
			// The date tap opens a DatePickerDialog, set here to the later date and confirmed.
			DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
			picker.updateDate(later.get(Calendar.YEAR), later.get(Calendar.MONTH), later.get(Calendar.DAY_OF_MONTH));
			picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			TestSupport.waitFor(() -> text(row, R.id.tv_busi_ruzhudate).equals(date)
					&& !text(row, R.id.tv_busi_jine).isEmpty()); // and its price is in
		}
		set(first, R.id.et_busi_username, "何一");
		set(second, R.id.et_busi_username, "何二");
		done(null, busi, R.id.btn_busi_done, "保存成功");
		// checkindate may carry a time after the date, hence startsWith.
		for (String guest : new String[] {"何一", "何二"})
			assertTrue(Data.find("orders", "guestname", guest).optString("checkindate").startsWith(date));
	}

	@Test
	public void aRoomAddedToAReservationIsReserved() throws Exception {
		home("demo", "123456");
		DetailActivity detail = detail("4");
		// Order 4 gets a second room, room 101, added on its edit screen.
		Activity busi = open(detail, R.id.btn_detail_xiugai);
		busi.findViewById(R.id.tv_busi_add_room).performClick();
		View added = row(busi, R.id.line_busi_all_room, 1);
		pick(added, R.id.tv_busi_room, "101（大床房）");
		TestSupport.waitFor(() -> !text(added, R.id.tv_busi_jine).isEmpty());
		set(added, R.id.et_busi_username, "周杰二");
		done(detail, busi, R.id.btn_busi_xiugai, "修改成功");
		shows(detail, 1, R.id.tv_detail_yiyuding); // as the order's first room
	}

	@Test
	public void tomorrowsReservationIsNotCheckedInToday() throws Exception {
		home("demo", "123456");
		DetailActivity detail = detail("4");
		// Order 4 starts tomorrow, so check-in is refused with a toast and the screen stays open;
		// done's wait also ends on a toast.
		done(detail, open(detail, R.id.btn_detail_banruzhu), R.id.btn_busi_banruzhu, "未到入住日期，不能入住");
		// A fresh detail of order 4 shows that the server kept the room reserved.
		assertEquals(View.VISIBLE, row(detail("4"), R.id.line_detail_all_room, 0).findViewById(R.id.tv_detail_yiyuding).getVisibility());
	}

	@Test
	public void savedPaymentIsDeleted() throws Exception {
		home("demo", "123456");
		DetailActivity detail = detail("2");
		// Order 2 has 200 already paid.
		assertEquals("200", text(detail, R.id.tv_detail_yishou));
		Activity busi = open(detail, R.id.btn_detail_xiugai);
		View pay = row(busi, R.id.line_busi_all_price, 0);
		// A saved payment's amount cannot be edited, only deleted.
		assertFalse(pay.findViewById(R.id.et_busi_amount).isEnabled());
		pay.findViewById(R.id.line_busi_del_price).performClick();
		// In this confirm dialog the negative button is the one that deletes.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		TestSupport.waitFor(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
		DetailActivity again = detail("2");
		// Reopened, the order shows 0 paid and no payment list.
		assertEquals("0", text(again, R.id.tv_detail_yishou));
		assertEquals(View.GONE, again.findViewById(R.id.line_detail_all_price).getVisibility());
	}

	@Test
	public void hourlyOrderIsBookedAtTheChosenTimeAndRoomPrice() throws Exception {
		NewHomeActivity home = home("demo", "123456");
		NewBusiActivity busi = quick(home);
		// This button starts the hourly booking screen, built here from the recorded intent.
		busi.findViewById(R.id.line_btn_add).performClick();
		Activity clock = start(shadowOf(busi).getNextStartedActivity());
		View first = row(clock, R.id.line_busi_all_room, 0);
		// 60 is the hourly price of the default room.
		TestSupport.waitFor(() -> text(first, R.id.tv_busi_jine).equals("60"));
		first.findViewById(R.id.tv_busi_ruzhudate).performClick();
		// The time tap opens an AlertDialog with a TimePicker, set to 10:00 and confirmed.
		AlertDialog when = ShadowAlertDialog.getLatestAlertDialog();
		((TimePicker) when.findViewById(R.id.timepicker)).setHour(10);
		((TimePicker) when.findViewById(R.id.timepicker)).setMinute(0);
		when.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		clock.findViewById(R.id.tv_busi_add_room).performClick();
		View second = row(clock, R.id.line_busi_all_room, 1);
		TestSupport.waitFor(() -> text(second, R.id.tv_busi_jine).equals("60"));
		pick(first, R.id.tv_busi_room, "201（双床房）");
		TestSupport.waitFor(() -> text(first, R.id.tv_busi_jine).equals("80")); // its own room type's hourly price
		// Deleting the second row leaves only the first to be booked.
		second.findViewById(R.id.line_busi_del_room).performClick();
		pick(first, R.id.tv_busi_zhujiwan, "2小时");
		// The empty name is refused on this click, so the toast is read without a wait.
		clock.findViewById(R.id.btn_busi_ruzhu).performClick();
		assertEquals("姓名不能为空", ShadowToast.getTextOfLatestToast());
		set(first, R.id.et_busi_username, "钟一");
		done(null, clock, R.id.btn_busi_ruzhu, "保存成功");

		DetailActivity detail = detailOf(home, R.id.line_home_orders, "钟一");
		View room = row(detail, R.id.line_detail_all_room, 0);
		// substring(11) skips the date and its following space, leaving only the booked time.
		assertEquals("201（双床房） 住2小时 80 10:00", text(room, R.id.tv_detail_fangxing) + " " + text(room, R.id.tv_detail_zhujiwan)
				+ " " + text(room, R.id.tv_detail_jiage) + " " + text(room, R.id.tv_detail_ruzhudate).substring(11));
		// An hourly order saved from this screen shows as checked in.
		assertEquals(View.VISIBLE, room.findViewById(R.id.tv_detail_yiruzhu).getVisibility());
	}

	@Test
	public void anHourlyOrderSavedWhileRoomPricesAreLoadingIsStored() throws Exception {
		NewBusiActivity busi = quick(home("demo", "123456"));
		busi.findViewById(R.id.line_btn_add).performClick();
		Activity clock = start(shadowOf(busi).getNextStartedActivity());
		View first = row(clock, R.id.line_busi_all_room, 0);
		TestSupport.waitFor(() -> text(first, R.id.tv_busi_jine).equals("60"));
		set(first, R.id.et_busi_username, "钟快");
		((TextView) first.findViewById(R.id.tv_busi_ruzhudate)).setText(DateUtil.getStandardDate(Calendar.getInstance()) + " 13:00"); // 101 is free after noon
		addAndDropRooms(clock);
		done(null, clock, R.id.btn_busi_ruzhu, "保存成功");
	}

	@Test
	public void hourlyOrderIsChangedOnTheHourlyScreen() throws Exception {
		home("demo", "123456");
		// Order 10 is hourly, so its change button opens ClockBusiActivity rather than the nightly
		// screen.
		DetailActivity detail = detail("10");
		Activity clock = open(detail, R.id.btn_detail_xiugai);
		assertEquals(ClockBusiActivity.class, clock.getClass());
		View row = row(clock, R.id.line_busi_all_room, 0);
		// The stored three-hour length is loaded into the row.
		assertEquals("3小时", text(row, R.id.tv_busi_zhujiwan));
		pick(row, R.id.tv_busi_room, "101（大床房）");
		TestSupport.waitFor(() -> text(row, R.id.tv_busi_jine).equals("60"));
		pick(row, R.id.tv_busi_zhujiwan, "2小时");
		done(detail, clock, R.id.btn_busi_xiugai, "修改成功");
		TestSupport.waitFor(() -> text(row(detail, R.id.line_detail_all_room, 0), R.id.tv_detail_zhujiwan).equals("住2小时"));
		assertEquals("101（大床房）", text(row(detail, R.id.line_detail_all_room, 0), R.id.tv_detail_fangxing));
		done(detail, open(detail, R.id.btn_detail_del), R.id.btn_busi_delete, "删除成功");
		shows(detail, 0, R.id.tv_detail_yishanchu);
	}

	@Test
	public void guestsAndAScannedCardReachTheOrder() throws Exception {
		NewHomeActivity home = home("demo", "123456");
		NewBusiActivity busi = quick(home);
		View row = row(busi, R.id.line_busi_all_room, 0);
		set(row, R.id.et_busi_username, "林木");
		row.findViewById(R.id.line_busi_add_user).performClick();
		// The guests screen is started for a result; the intent is kept to hand that result back
		// at the end.
		Intent asked = shadowOf(busi).getNextStartedActivity();
		AddUserActivity add = (AddUserActivity) start(asked);
		// Adding a guest row and submitting with its name empty gives the name toast.
		add.findViewById(R.id.tv_busi_add_user).performClick();
		add.findViewById(R.id.btn_busi_done).performClick();
		assertEquals("姓名不能为空", ShadowToast.getTextOfLatestToast());
		View guest = row(add, R.id.line_busi_all_users, 1);
		// The scan button starts a permission screen; granting the permission before building it
		// lets it go straight on to the camera.
		guest.findViewById(R.id.line_busi_qrcode).performClick();
		Intent perm = shadowOf(add).getNextStartedActivity();
		shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(AddUserActivity.PERMISSION);
		Activity permission = start(perm);
		// This text is the scan the camera screen returns; the guests screen fills in the name and
		// the ID number from it.
		CameraActivity.nextResult = "姓名:韩梅,公民身份号码:110101199001011234";
		Activity camera = start(shadowOf(permission).getNextStartedActivity());
		// The camera's result is delivered against the intent the guests screen started, the one
		// for the permission screen.
		shadowOf(add).receiveResult(perm, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
		assertEquals("韩梅 110101199001011234", text(guest, R.id.et_busi_username) + " " + text(guest, R.id.et_busi_card));
		add.findViewById(R.id.btn_busi_done).performClick();
		shadowOf(busi).receiveResult(asked, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
		// The room now counts two guests: the one typed in the row and the scanned one.
		assertEquals("2", text(row, R.id.tv_busi_user_nums));
		done(null, busi, R.id.btn_busi_done, "保存成功");

		// Reopening the saved order's guests shows that the scanned guest was stored with it.
		Activity edit = open(detailOf(home, R.id.line_home_orders, "林木"), R.id.btn_detail_xiugai);
		row(edit, R.id.line_busi_all_room, 0).findViewById(R.id.line_busi_add_user).performClick();
		Activity again = start(shadowOf(edit).getNextStartedActivity());
		assertEquals("韩梅", text(row(again, R.id.line_busi_all_users, 1), R.id.et_busi_username));
	}

	// ---- the app's ways between the screens ----

	static NewHomeActivity home(String user, String pwd) throws Exception {
		TestSupport.server();
		// login returns the intent the login screen started, which builds the tab screen.
		PmsTabActivity tabs = Robolectric.buildActivity(PmsTabActivity.class, TestSupport.login(user, pwd)).setup().get();
		// Tab "1" holds the home screen; its content intent is built as its own activity.
		NewHomeActivity home = (NewHomeActivity) start(shadowOf(shadowOf(tabs.getTabHost()).getSpecByTag("1")).getContentAsIntent());
		// A non-empty hotel list shows that home's startup request has been answered.
		TestSupport.waitFor(() -> !BaseFunction.GetCurHotelList(home).isEmpty());
		return home;
	}

	/** Home's quick order, its first room and price loaded. */
	static NewBusiActivity quick(NewHomeActivity home) throws Exception {
		home.findViewById(R.id.line_home_quick).performClick();
		NewBusiActivity busi = (NewBusiActivity) start(shadowOf(home).getNextStartedActivity());
		// The first row's price is filled in only once the room and its price have come back from
		// the server.
		TestSupport.waitFor(() -> !text(row(busi, R.id.line_busi_all_room, 0), R.id.tv_busi_jine).isEmpty());
		return busi;
	}

	static DetailActivity detail(String orderId) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailActivity.class).putExtra("orderid", orderId);
		DetailActivity detail = (DetailActivity) start(intent);
		// The order id is shown only after the detail request is answered.
		TestSupport.waitFor(() -> text(detail, R.id.tv_detail_orderid).equals(orderId));
		return detail;
	}

	/** Home shortcut to the order list, then the row of the guest to its detail. */
	static DetailActivity detailOf(NewHomeActivity home, int shortcut, String guest) throws Exception {
		home.findViewById(shortcut).performClick();
		OrderListActivity list = (OrderListActivity) start(shadowOf(home).getNextStartedActivity());
		// OrdersTest.item finds the list row by guest name.
		OrdersTest.item(list, guest).findViewById(R.id.line_popup_status_item).performClick();
		DetailActivity detail = (DetailActivity) start(shadowOf(list).getNextStartedActivity());
		// Room rows appear only once the detail has loaded.
		TestSupport.waitFor(() -> ((LinearLayout) detail.findViewById(R.id.line_detail_all_room)).getChildCount() > 0);
		return detail;
	}

	/** A button of the detail opens the booking screen; waits until its order and lists are loaded. */
	static Activity open(DetailActivity detail, int button) throws Exception {
		detail.findViewById(button).performClick();
		Activity busi = start(shadowOf(detail).getNextStartedActivity());
		// Each round resets the dialogs and taps the employee field again; its picker opens only
		// after the employees, which load last, have come in.
		TestSupport.waitFor(() -> {
			ShadowAlertDialog.reset();
			busi.findViewById(R.id.tv_busi_yejiguishu).performClick(); // the employees come last
			return ShadowAlertDialog.getLatestAlertDialog() != null;
		});
		// The picker is closed so that later checks do not find it as the latest dialog.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		return busi;
	}

	/** Submits; the screen closes with the message and the caller gets the result. */
	static void done(Activity caller, Activity busi, int button, String message) throws Exception {
		ShadowToast.reset();
		busi.findViewById(button).performClick();
		// The wait ends on either outcome: the screen finishing, or a toast such as a refusal that
		// leaves it open.
		TestSupport.waitFor(() -> busi.isFinishing() || ShadowToast.getLatestToast() != null);
		assertEquals(message, ShadowToast.getTextOfLatestToast());
		// Hands RESULT_OK back to the caller against the intent that started the booking screen,
		// as the app would on finish.
		if (caller != null) shadowOf(caller).receiveResult(busi.getIntent(), Activity.RESULT_OK, null);
	}

	/** Taps the view and picks the item of the list dialog it opens (at once or after a reply); returns the items. */
	static String pick(View row, int id, String item) throws Exception {
		ShadowAlertDialog.reset();
		row.findViewById(id).performClick();
		// The dialog may open at once or only after a reply, hence the wait.
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog d = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		d.clickOnItem(Arrays.asList(d.getItems()).indexOf(item));
		TestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()); // the request it starts is answered
		// Returns the offered items in order, for example the room picker's list.
		return Arrays.toString(d.getItems());
	}

	static void shows(DetailActivity detail, int room, int tag) throws Exception {
		// The row may not be rebuilt yet after a reload, so it is checked for null before its tag.
		TestSupport.waitFor(() -> row(detail, R.id.line_detail_all_room, room) != null
				&& row(detail, R.id.line_detail_all_room, room).findViewById(tag).getVisibility() == View.VISIBLE);
	}

	/** Twice a room added and taken off again at once: its price is still on its way. */
	static void addAndDropRooms(Activity busi) {
		for (int i = 0; i < 2; i++) {
			busi.findViewById(R.id.tv_busi_add_room).performClick();
			// Row 1 is the room just added, so it is removed before its price request has been
			// answered.
			row(busi, R.id.line_busi_all_room, 1).findViewById(R.id.line_busi_del_room).performClick();
		}
	}

	static Activity start(Intent intent) throws Exception {
		// The activity class is looked up from the intent's component and built with that intent
		// through its whole lifecycle.
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
				.setup().get();
	}

	static View row(Activity a, int list, int i) {
		// Returns the i-th row of the LinearLayout list, or null while that row does not exist
		// yet.
		return ((LinearLayout) a.findViewById(list)).getChildAt(i);
	}

	static void set(View v, int id, String s) {
		((EditText) v.findViewById(id)).setText(s);
	}

}
