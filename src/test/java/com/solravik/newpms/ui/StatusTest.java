/*
 * Tests the room-status screen on the stub server's data for hotel 1, reached as a user would:
 * login, the Home tab, then the status button. Helpers read grids from their layout containers,
 * flatten a room's 15 day cells into a short string, and tap cells to get the popup. They also
 * check which screen and request code a tap started. The field s is set by open and read by every
 * helper, so each test calls open first. Actions that refetch go through reload, which waits for
 * the grid to be replaced.
 */
package com.solravik.newpms.ui;

import static com.solravik.newpms.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.solravik.newpms.NewStatus;
import com.solravik.newpms.R;
import com.solravik.newpms.TestSupport;
import com.solravik.newpms.icard.CameraActivity;
import com.solravik.newpms.util.BaseFunction;
import com.solravik.newpms.util.DateUtil;
import com.solravik.newpms.util.SolravikLoadingDialog;
import com.solravik.pmsstub.Data;
import com.solravik.pmsstub.PmsServer;

import java.util.Calendar;
import java.util.Collections;
import org.json.JSONArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The room-status grid (房态) from Home on the server's data. A cell reads as its guest,
 * its visible marks (欠预住离), "#n" hourly orders and its colour R/S/L, a row as its cells
 * joined by "," without trailing empties. The window starts the day before yesterday.
 */
@RunWith(RobolectricTestRunner.class)
public class StatusTest {

	/**
	 * Set by open; every helper reads the status screen through it.
	 */
	private NewStatusActivity s;

	/** Log in, Home, 房态: hotel 1's grid. */
	private void open() throws Exception {
		TestSupport.server();
		// The Intent from TestSupport.login is the tab host's launch intent.
		PmsTabActivity tabs = Robolectric.buildActivity(PmsTabActivity.class,
				TestSupport.login("demo", "123456")).setup().get();
		// The Home screen is built from the content intent of the tab tagged "1".
		Intent tab = shadowOf(shadowOf(tabs.getTabHost()).getSpecByTag("1")).getContentAsIntent();
		final NewHomeActivity home = Robolectric.buildActivity(NewHomeActivity.class, tab).setup().get();
		// Waits until the hotel list has been stored before tapping the status button.
		TestSupport.waitFor(() -> !BaseFunction.GetCurHotelList(home).isEmpty());
		home.findViewById(R.id.line_home_fangtai).performClick();
		// The intent Home started is handed to the new activity, so it gets Home's extras.
		s = Robolectric.buildActivity(NewStatusActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		TestSupport.waitFor(() -> grid(R.id.line_rs_rooms_status) != null);
	}

	/**
	 * Each grid is the first child of its LinearLayout. An empty container yields null, which is
	 * what open's wait checks for.
	 */
	private GridView grid(int id) {
		LinearLayout l = (LinearLayout) s.findViewById(id);
		return l.getChildCount() == 0 ? null : (GridView) l.getChildAt(0);
	}

	/** Runs the action and waits for the grid it reloads. */
	private void reload(Runnable action) throws Exception {
		final GridView old = grid(R.id.line_rs_rooms_status);
		action.run();
		// Compares by identity: the wait ends once the container holds a GridView instance other
		// than the one seen before the action.
		TestSupport.waitFor(() -> grid(R.id.line_rs_rooms_status) != old);
	}

	private View cell(int room, int day) {
		// Cells run row by row with 15 day columns, so room 2, day 4 is child 2*15+4 = 34.
		return grid(R.id.line_rs_rooms_status).getChildAt(room * 15 + day);
	}

	private String row(int room) {
		StringBuilder b = new StringBuilder();
		for (int d = 0; d < 15; d++) {
			View c = cell(room, d);
			// Each cell adds its name, then every visible mark in the order of the id array, the
			// hourly count prefixed with #, then a colour letter.
			b.append(text(c, R.id.tv_status_item_name));
			for (int id : new int[] {R.id.tv_status_item_qian, R.id.tv_status_item_yu, R.id.tv_status_item_zhu,
					R.id.tv_status_item_li, R.id.tv_status_item_zdf_hui}) {
				if (c.findViewById(id).getVisibility() == View.VISIBLE)
					b.append(id == R.id.tv_status_item_zdf_hui ? "#" : "").append(text(c, id));
			}
			int bg = ((ColorDrawable) c.findViewById(R.id.line_status_item).getBackground()).getColor();
			int[] codes = {R.color.status_bg_yu, R.color.status_bg_zhu, R.color.status_bg_li};
			// R, S and L match the yu, zhu and li background colours; any other colour adds no
			// letter.
			for (int k = 0; k < 3; k++) if (bg == s.getColor(codes[k])) b.append("RSL".charAt(k));
			b.append(',');
		}
		// Trailing empty cells are dropped. So cells "A", "", "" give "A", while "", "A" give
		// ",A"; a room with nothing in the window gives "".
		return b.toString().replaceAll(",+$", "");
	}

	/**
	 * Formats today plus the offset as the screen shows dates. With the window starting two days
	 * back, column 2 is day(0) and column 5 is day(3).
	 */
	private static String day(int days) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, days);
		return DateUtil.getStandardDate(c);
	}

	/** Taps a cell; answers the popup's view. */
	private View tap(int room, int day) {
		cell(room, day).findViewById(R.id.line_status_item).performClick();
		// The popup is read right after the click, so the tap must create it without waiting.
		return s.popupWindow.getContentView();
	}

	private Intent started(Class<?> screen, int requestCode) {
		// Takes the next recorded for-result start, so calls must follow the order in which the
		// screen started activities.
		IntentForResult f = shadowOf(s).getNextStartedActivityForResult();
		assertEquals(screen.getName(), f.intent.getComponent().getClassName());
		assertEquals(requestCode, f.requestCode);
		return f.intent;
	}

	private View add(int id) {
		s.findViewById(R.id.line_btn_add).performClick();
		// Each call taps the add button again, opening the add popup before the item is looked up.
		return s.popupWindowAdd.getContentView().findViewById(id);
	}

	@Test
	public void gridShowsRoomsOrdersMarksAndRoomsLeft() throws Exception {
		open();
		assertEquals("晴川客栈", text(s.getWindow().getDecorView(), R.id.tv_home_hotelname));
		GridView rooms = grid(R.id.line_rs_rooms_style), dates = grid(R.id.line_rs_rooms_date);
		assertEquals("大床房\n102", text(rooms.getChildAt(1), R.id.tv_rooms_item_roomname));
		assertEquals(View.VISIBLE, rooms.getChildAt(1).findViewById(R.id.img_rooms_item_kong).getVisibility());
		assertEquals(View.GONE, rooms.getChildAt(2).findViewById(R.id.img_rooms_item_kong).getVisibility());
		// Column 2 is today, so its weekday label and its count join into one text.
		assertEquals("今天剩1间", text(dates.getChildAt(2), R.id.tv_new_dates_week) + text(dates.getChildAt(2), R.id.tv_new_dates_num));
		assertEquals("剩3间", text(dates.getChildAt(4), R.id.tv_new_dates_num)); // an hourly order takes no night
		assertEquals("王强S,住S", row(0));
		assertEquals(",赵敏S,S,欠住S", row(1));
		assertEquals("孙丽离L,,陈晨欠预R,,#1", row(2)); // 孙丽 came before the window
		assertEquals(",,周杰欠预R,刘洋R,欠预R", row(3));
		assertEquals("携程", text(cell(2, 2), R.id.tv_status_item_from));
	}

	@Test
	public void otherStartDateAndBackToToday() throws Exception {
		open();
		final Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, 20);
		// Keeps the loading dialog shown at open, so the frequency check below can count it being
		// shown again.
		Dialog loading = ShadowDialog.getLatestDialog();
		add(R.id.tv_add_date).performClick();
		final DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		reload(() -> {
			// Picks a date 20 days ahead, where all four rows read empty.
			picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
			picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		});
		assertTrue(loading instanceof SolravikLoadingDialog); // shown again for the new window
		assertEquals(2, Collections.frequency(ShadowDialog.getShownDialogs(), loading));
		assertEquals(DateUtil.getDay(c), text(grid(R.id.line_rs_rooms_date).getChildAt(0), R.id.tv_new_dates_day));
		assertEquals("", row(0) + row(1) + row(2) + row(3));
		// Back to today, the rows move two columns left, so column 0 is today. A stay that began
		// earlier shows its guest's name in the first cell inside the window.
		reload(() -> s.findViewById(R.id.tv_status_day_two).performClick());
		assertEquals("", row(0)); // 王强 leaves today
		assertEquals("赵敏S,欠住S", row(1));
		assertEquals("陈晨欠预R,,#1", row(2));
		assertEquals("周杰欠预R,刘洋R,欠预R", row(3));
	}

	@Test
	public void switchHotelShowsItsRooms() throws Exception {
		open();
		s.findViewById(R.id.tv_home_hotelname).performClick();
		final ListView hotels = (ListView) s.popupWindowHotel.getContentView().findViewById(R.id.lv_popup);
		// Row 1 of the hotel popup is the second hotel; tapping its item text switches to it.
		reload(() -> hotels.getAdapter().getView(1, null, hotels).findViewById(R.id.tv_popup_item).performClick());
		assertEquals("望湖酒店", text(s.getWindow().getDecorView(), R.id.tv_home_hotelname));
		// The chosen hotel id is stored where BaseFunction reads it, not only shown.
		assertEquals("2", BaseFunction.GetCurHotelId(s));
		assertEquals("标准间\n8001", text(grid(R.id.line_rs_rooms_style).getChildAt(0), R.id.tv_rooms_item_roomname));
		assertEquals(",吴磊S,欠住S", row(0)); // rooms paid, the mini-bar not
		assertEquals("", row(1));
		assertEquals(",,郑爽预R", row(2));
	}

	@Test
	public void aRefusedSwitchKeepsTheHotelAndItCanBePickedAgain() throws Exception {
		open();
		// Dropping hotel 2 from the stub user's hotels makes the server refuse the switch.
		Data.find("users", "username", "demo").put("hotels", new JSONArray("[1]")); // 望湖酒店 taken from the account meanwhile
		s.findViewById(R.id.tv_home_hotelname).performClick();
		final ListView hotels = (ListView) s.popupWindowHotel.getContentView().findViewById(R.id.lv_popup);
		hotels.getAdapter().getView(1, null, hotels).findViewById(R.id.tv_popup_item).performClick();
		// A refused switch brings no new grid, so the toast is awaited instead of a reload.
		TestSupport.waitFor(() -> "无权切换到该酒店".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("晴川客栈", text(s.getWindow().getDecorView(), R.id.tv_home_hotelname));
		Data.find("users", "username", "demo").put("hotels", new JSONArray("[1, 2]"));
		s.findViewById(R.id.tv_home_hotelname).performClick();
		// The list view captured before the refusal is tapped again, so this relies on the hotel
		// popup keeping its content.
		reload(() -> hotels.getAdapter().getView(1, null, hotels).findViewById(R.id.tv_popup_item).performClick());
		assertEquals("望湖酒店", text(s.getWindow().getDecorView(), R.id.tv_home_hotelname));
	}

	@Test
	public void freeCellsBookOrCheckIn() throws Exception {
		open();
		tap(0, 2).findViewById(R.id.line_popup_zhijie).performClick(); // 101 today, 王强 leaves
		// Free cells start the booking screen with request code 201. A NewStatus extra carries the
		// tapped date, room number and room type id.
		Intent i = started(NewBusiActivity.class, 201);
		assertEquals("ruzhu", i.getStringExtra("type"));
		NewStatus n = (NewStatus) i.getSerializableExtra("nstatus");
		assertEquals(day(0) + " 101 1", n.getAddHeadDate() + " " + n.getAddRoomNo() + " " + n.getAddRoomTypeid());

		View p = tap(0, 5);
		// In column 5, day(3), direct check-in is hidden. New booking then sends type yuding with
		// that date.
		assertEquals(View.GONE, p.findViewById(R.id.line_popup_zhijie).getVisibility());
		p.findViewById(R.id.line_popup_xinzeng).performClick();
		i = started(NewBusiActivity.class, 201);
		assertEquals("yuding " + day(3), i.getStringExtra("type") + " " + ((NewStatus) i.getSerializableExtra("nstatus")).getAddHeadDate());

		p = tap(2, 4); // 201 with only a reserved hourly order
		LinearLayout list = (LinearLayout) p.findViewById(R.id.line_popup_list);
		assertEquals("钱程", text(list.getChildAt(0), R.id.tv_popup_status_name));
		// A cell with only a reserved hourly order lists it and keeps the bottom actions, so a new
		// booking can be made for room 201.
		assertEquals(View.VISIBLE, p.findViewById(R.id.line_popup_bottom).getVisibility());
		p.findViewById(R.id.line_popup_xinzeng).performClick();
		assertEquals("201", ((NewStatus) started(NewBusiActivity.class, 201).getSerializableExtra("nstatus")).getAddRoomNo());
	}

	@Test
	public void ordersOpenTheirScreens() throws Exception {
		open();
		View p = tap(2, 2);
		assertEquals("陈晨 13611110003 3 201（双床房） 198 携程", text(p, R.id.tv_popup_status_name) + " "
				+ text(p, R.id.tv_popup_status_phone) + " " + text(p, R.id.tv_popup_status_orderid) + " "
				+ text(p, R.id.tv_popup_status_roomno) + " " + text(p, R.id.tv_popup_status_money) + " "
				+ text(p, R.id.tv_popup_status_from));
		assertEquals(DateUtil.getYueriDate(Calendar.getInstance()) + "入住 1晚", text(p, R.id.tv_popup_status_date));
		assertEquals(View.VISIBLE, p.findViewById(R.id.tv_popup_status_yiyuding).getVisibility());
		// This reserved order offers check-in and hides check-out; the in-house order below shows
		// the reverse.
		assertEquals(View.GONE, p.findViewById(R.id.tv_popup_bantuifang).getVisibility());
		p.findViewById(R.id.tv_popup_banruzhu).performClick();
		Intent i = started(NewBusiActivity.class, 201);
		assertEquals("3 banruzhu", i.getStringExtra("orderid") + " " + i.getStringExtra("function"));

		p = tap(1, 3); // 赵敏 in the house
		assertEquals(View.GONE, p.findViewById(R.id.tv_popup_banruzhu).getVisibility());
		p.findViewById(R.id.tv_popup_bantuifang).performClick();
		assertEquals("tuifang", started(NewBusiActivity.class, 201).getStringExtra("function"));
		p.findViewById(R.id.tv_popup_status_details).performClick();
		Intent d = shadowOf(s).getNextStartedActivity();
		// Details start with plain startActivity, not for result, and carry the order id.
		assertEquals(DetailActivity.class.getName() + " 2", d.getComponent().getClassName() + " " + d.getStringExtra("orderid"));

		p = tap(2, 4); // the hourly order
		View hourly = ((LinearLayout) p.findViewById(R.id.line_popup_list)).getChildAt(0);
		assertEquals(View.VISIBLE, hourly.findViewById(R.id.tv_popup_status_zdf).getVisibility());
		// Hourly orders show date, start time and hours instead of nights, and edit through
		// ClockBusiActivity.
		assertEquals(day(2) + " 14:00入住 3小时", text(hourly, R.id.tv_popup_status_date));
		hourly.findViewById(R.id.tv_popup_xiugai).performClick();
		i = started(ClockBusiActivity.class, 201);
		assertEquals("10 xiugai", i.getStringExtra("orderid") + " " + i.getStringExtra("function"));
	}

	@Test
	public void quickOrderReloadsOnReturn() throws Exception {
		open();
		add(R.id.tv_add_order).performClick();
		// The add popup's order entry uses request code 202, unlike the 201 of cell taps.
		final Intent i = started(NewBusiActivity.class, 202);
		assertEquals("quick fangtai", i.getStringExtra("type") + " " + i.getStringExtra("from"));
		// 钟点房: the hourly screen takes the booking screen's place and answers the grid
		Activity busi = BusiTest.start(i);
		busi.findViewById(R.id.line_btn_add).performClick();
		Intent toClock = shadowOf(busi).getNextStartedActivity();
		// The booking screen finishes while forwarding its result, so the hourly screen's answer
		// comes back to the grid under request 202.
		assertTrue(busi.isFinishing() && (toClock.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
		Activity clock = BusiTest.start(toClock);
		View room = BusiTest.row(clock, R.id.line_busi_all_room, 0);
		// Waits for the amount to be filled in, a sign the room data has loaded, before typing.
		TestSupport.waitFor(() -> !text(room, R.id.tv_busi_jine).isEmpty());
		BusiTest.set(room, R.id.et_busi_username, "钟二");
		((TextView) room.findViewById(R.id.tv_busi_ruzhudate)).setText(day(0) + " 13:00"); // 王强 leaves 101 at noon
		BusiTest.done(null, clock, R.id.btn_busi_ruzhu, "保存成功");
		// Delivering the clock screen's result code for the original intent triggers the grid
		// reload.
		reload(() -> shadowOf(s).receiveResult(i, shadowOf(clock).getResultCode(), null));
		assertEquals("王强S,住S,#1", row(0)); // 钟二's hourly stay in 101 today
	}

	@Test
	public void scanGoesThroughTheCameraAndReloads() throws Exception {
		open();
		// The screen's permission constant is granted before the scan entry is tapped.
		shadowOf(s.getApplication()).grantPermissions(NewStatusActivity.PERMISSION);
		add(R.id.tv_add_code).performClick();
		final Intent i = started(CameraActivity.class, 201);
		assertEquals("2 0 0 status", i.getIntExtra("nMainId", -1) + " " + i.getIntExtra("flag", -1) + " "
				+ i.getIntExtra("nCropType", -1) + " " + i.getStringExtra("from"));
		// Sets the text the camera returns; building it with the started intent then ends with
		// RESULT_OK.
		CameraActivity.nextResult = "姓名:张三,公民身份号码:110101199001011234";
		final CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, i).setup().get();
		assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
		reload(() -> shadowOf(s).receiveResult(i, Activity.RESULT_OK, shadowOf(camera).getResultIntent()));
	}

	@Test
	public void noteOpensNoteScreen() throws Exception {
		open();
		add(R.id.tv_add_note).performClick();
		assertEquals(NoteActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void lapsedLoginShowsTheServersMessage() throws Exception {
		open();
		PmsServer.reset(); // forgets the token
		// Clearing toasts lets the wait match only a toast raised by this refresh.
		ShadowToast.reset();
		s.findViewById(R.id.img_rs_refresh).performClick();
		TestSupport.waitFor(() -> "登录已失效，请重新登录".equals(ShadowToast.getTextOfLatestToast()));
	}
}
