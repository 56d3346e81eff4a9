/*
 * Exercises NowStatusActivity, the live room board, against the stub server: the rooms in the
 * grid, per-status counts, the filter check-box lists, search, the dirty toggle, hotel switching,
 * and the screens that a room's popup opens, including LockStatusSendActivity. start() logs in,
 * stores a three-hotel list and the current hotel, then builds the board; open() also waits for
 * the grid's adapter. A reload is detected by the grid getting a new adapter object, so reload()
 * captures the old adapter before running its action. The board lives in the field a, which every
 * start() replaces.
 */
package com.solravik.newpms.ui;

import static com.solravik.newpms.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.solravik.newpms.NewStatus;
import com.solravik.newpms.R;
import com.solravik.newpms.TestSupport;
import com.solravik.newpms.util.BaseFunction;
import com.solravik.newpms.util.DateUtil;

import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/**
 * The live board (现在状态, nothing starts it) on the server's data, and an order's lock
 * passwords opened from it. Hotel 1 today: 101 王强 in house leaving, 102 赵敏 in house owing
 * and dirty, 201 陈晨 and 202 周杰 arriving.
 */
@RunWith(RobolectricTestRunner.class)
public class NowStatusTest {

	private NowStatusActivity a;

	/** Logs in as demo, keeps the hotel list as Home does, and opens the board of the hotel. */
	private void open(String hotelId) throws Exception {
		start(hotelId);
		TestSupport.waitFor(() -> a.gdv_room.getAdapter() != null);
	}

	private void start(String hotelId) throws Exception {
		TestSupport.server();
		TestSupport.login("demo", "123456");
		Context c = RuntimeEnvironment.getApplication();
		// The hotel list that the board's switcher reads, saved as a JSON array.
		BaseFunction.SaveCurHotelList(c, "[{\"id\":\"1\",\"hotelname\":\"晴川客栈\"},{\"id\":\"2\",\"hotelname\":\"望湖酒店\"},"
				+ "{\"id\":\"3\",\"hotelname\":\"山居公寓\"}]");
		// Set after login so that it overrides the hotel login stored.
		BaseFunction.SaveCurHotelId(c, hotelId);
		a = Robolectric.buildActivity(NowStatusActivity.class).setup().get();
	}

	private String rooms() throws Exception {
		ListAdapter ad = a.gdv_room.getAdapter();
		String s = "";
		// Joins the room numbers with commas in adapter order, e.g. "101,102,201,202".
		for (int i = 0; i < ad.getCount(); i++) s += (i > 0 ? "," : "") + ((JSONObject) ad.getItem(i)).getString("roomno");
		return s;
	}

	private String counts() {
		String s = "";
		// Concatenates the eight status buttons' texts; the labels show only a count, e.g. "4)"
		// for all rooms.
		for (TextView t : new TextView[] {a.rdi_now_quanbu, a.rdi_now_kongfang, a.rdi_now_jryd, a.rdi_now_jryl,
				a.rdi_now_dqzd, a.rdi_now_zangfang, a.rdi_now_qianfei, a.rdi_now_zdf}) s += t.getText();
		return s;
	}

	/** The filter boxes' labels, "|"-joined ("all" first, blank). */
	private String boxes(int id) {
		ViewGroup g = (ViewGroup) a.findViewById(id);
		String s = "";
		// Each box's label is prefixed with "|", and the first "all" box is blank, so a list
		// starts with "||", e.g. "||前台|携程|美团"; index 0 is "all" and index 2 the second real entry.
		for (int i = 0; i < g.getChildCount(); i++) s += "|" + box(id, i).getText();
		return s;
	}

	private CheckBox box(int id, int i) {
		// The checkbox inside child i of the given filter group.
		return (CheckBox) ((ViewGroup) a.findViewById(id)).getChildAt(i).findViewById(R.id.chb_ns_xs_item);
	}

	/** Runs the action and waits for the board it reloads. */
	private void reload(Runnable action) throws Exception {
		final ListAdapter old = a.gdv_room.getAdapter();
		action.run();
		// Compares by identity: any new adapter counts as reloaded, even one with the same rooms.
		TestSupport.waitFor(() -> a.gdv_room.getAdapter() != old);
	}

	/** Taps a room of the board; answers its popup. */
	private View tap(String roomno) throws Exception {
		ListAdapter ad = a.gdv_room.getAdapter();
		for (int i = 0; i < ad.getCount(); i++)
			if (((JSONObject) ad.getItem(i)).getString("roomno").equals(roomno)) ad.getView(i, null, a.gdv_room).performClick();
		return a.detailPopup.getContentView();
	}

	private Intent started(Class<?> screen) {
		IntentForResult f = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(screen.getName(), f.intent.getComponent().getClassName());
		// Both booking paths are started with request code 201.
		assertEquals(201, f.requestCode);
		return f.intent;
	}

	@Test
	public void boardShowsRoomsCountsAndFilterLists() throws Exception {
		open("1");
		assertEquals("晴川客栈", a.tv_home_hotelname.getText().toString());
		assertEquals("101,102,201,202", rooms());
		assertEquals("4)2)2)1)2)1)1)0)", counts()); // labels blank but for the count
		TestSupport.waitFor(() -> boxes(R.id.bam_now_qudao).equals("||前台|携程|美团"));
		assertEquals("||大床房|双床房", boxes(R.id.bam_now_fangxing));
	}

	@Test
	public void statusSortAndFilterAskTheServer() throws Exception {
		open("1");
		TestSupport.waitFor(() -> boxes(R.id.bam_now_qudao).length() > 2);
		reload(() -> a.findViewById(R.id.rdi_now_sort_type).performClick());
		// The sort button reorders the board to 201,202,101,102.
		assertEquals("201,202,101,102", rooms());
		// This status filter leaves only today's arrivals.
		reload(() -> a.rdi_now_jryd.performClick());
		assertEquals("201,202", rooms());
		// Index 2 in the room types is the second type and in the channels the second channel;
		// together with arrivals only, one room is left, and the counts follow the filter.
		box(R.id.bam_now_fangxing, 2).setChecked(true);
		box(R.id.bam_now_qudao, 2).setChecked(true);
		reload(() -> a.btn_sx_sure.performClick());
		assertEquals("201", rooms());
		assertEquals("1)1)1)0)0)0)0)0)", counts());
		// Ticking the blank "all" box in the channels widens that filter again, so both arrivals
		// return.
		box(R.id.bam_now_qudao, 0).setChecked(true);
		reload(() -> a.btn_sx_sure.performClick());
		assertEquals("201,202", rooms());
	}

	@Test
	public void filterConfirmedBeforeItsListsCameShowsEveryRoom() throws Exception {
		start("1");
		a.btn_sx_sure.performClick(); // neither room types nor channels have come
		// Waits for both the grid and the channel list; with no lists when the filter was
		// confirmed, every room shows.
		TestSupport.waitFor(() -> a.gdv_room.getAdapter() != null && boxes(R.id.bam_now_qudao).length() > 2);
		assertEquals("101,102,201,202", rooms());
	}

	@Test
	public void searchFindsARoomNumber() throws Exception {
		open("1");
		a.findViewById(R.id.line_btn_search).performClick();
		// A hit shows only 202; a miss toasts and leaves the previous result; an empty query shows
		// every room again.
		for (String q : new String[] {"202", "909", ""}) {
			a.et_search_keyword.setText(q);
			a.et_search_keyword.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
			assertEquals(q.isEmpty() ? "101,102,201,202" : "202", rooms());
			if (q.equals("909")) assertEquals("该房间号无结果！", ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void dirtyToggleChangesTheRoom() throws Exception {
		open("1");
		final View p = tap("101");
		// The count starts at 1; 101 becomes dirty (2), then 102, which was dirty, is cleaned (1).
		reload(() -> p.findViewById(R.id.line_popup_dirty).performClick());
		assertEquals("2)", a.rdi_now_zangfang.getText().toString());
		final View q = tap("102");
		reload(() -> q.findViewById(R.id.line_popup_dirty).performClick());
		assertEquals("1)", a.rdi_now_zangfang.getText().toString());
	}

	@Test
	public void roomsOpenTheBookingScreensWithTheirData() throws Exception {
		open("2");
		assertEquals("8001,8002,8101", rooms());
		View p = tap("8002");
		// The direct check-in entry shows because the tapped day is today.
		assertEquals(View.VISIBLE, p.findViewById(R.id.line_popup_zhijie).getVisibility()); // today: check in now
		p.findViewById(R.id.line_popup_xinzeng).performClick();
		Intent i = started(NewBusiActivity.class);
		assertEquals("yuding", i.getStringExtra("type"));
		NewStatus n = (NewStatus) i.getSerializableExtra("nstatus");
		// The booking carries today's date in the standard date format as its start.
		assertEquals(DateUtil.getStandardDate(Calendar.getInstance()), n.getAddHeadDate());
		NewBusiActivity busi = Robolectric.buildActivity(NewBusiActivity.class, i).setup().get();
		// The booking screen labels the room as number plus room type in full-width parentheses.
		assertEquals("8002（标准间）", text(busi.getWindow().getDecorView(), R.id.tv_busi_room));

		p = tap("8101");
		assertEquals("郑爽", text(p, R.id.tv_popup_status_name));
		assertEquals("8101湖景房", text(p, R.id.tv_popup_status_roomno));
		p.findViewById(R.id.tv_popup_xiugai).performClick();
		// Editing the occupied room opens the booking screen with its order id.
		assertEquals("8", started(NewBusiActivity.class).getStringExtra("orderid"));
		// Clears the queue so that the next started activity is the one the details link opens.
		shadowOf(a).clearNextStartedActivities();
		tap("8101").findViewById(R.id.tv_popup_status_details).performClick();
		assertEquals("8", shadowOf(a).getNextStartedActivity().getStringExtra("orderid"));
	}

	@Test
	public void hotelSwitchShowsTheNewHotelOnlyWhenDone() throws Exception {
		open("1");
		TestSupport.waitFor(() -> boxes(R.id.bam_now_fangxing).length() > 2);
		a.tv_home_hotelname.performClick();
		// The third hotel is refused by the server, and the board keeps the current hotel's name.
		a.hotelAdapter.getView(2, null, a.hotelListView).findViewById(R.id.tv_popup_item).performClick();
		TestSupport.waitFor(() -> "无权切换到该酒店".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("晴川客栈", a.tv_home_hotelname.getText().toString());
		a.tv_home_hotelname.performClick();
		// The second hotel is accepted: the board reloads, its name changes and the new id is
		// saved.
		reload(() -> a.hotelAdapter.getView(1, null, a.hotelListView).findViewById(R.id.tv_popup_item).performClick());
		assertEquals("已切换到望湖酒店", ShadowToast.getTextOfLatestToast());
		assertEquals("望湖酒店", a.tv_home_hotelname.getText().toString());
		assertEquals("2", BaseFunction.GetCurHotelId(a));
		assertEquals("8001,8002,8101", rooms());
		// The filter lists reload for the new hotel.
		TestSupport.waitFor(() -> boxes(R.id.bam_now_qudao).equals("||前台|飞猪"));
		assertEquals("||标准间|湖景房", boxes(R.id.bam_now_fangxing));
	}

	/** Room 102's popup, 门锁: the order's lock passwords. */
	private LockStatusSendActivity locks() throws Exception {
		final View p = tap("102");
		// The lock entry in the popup becomes visible only after an asynchronous reply, so the
		// test waits before clicking it.
		TestSupport.waitFor(() -> p.findViewById(R.id.line_popup_lock).getVisibility() == View.VISIBLE);
		p.findViewById(R.id.line_popup_lock).performClick();
		return Robolectric.buildActivity(LockStatusSendActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
	}

	@Test
	public void orderLocksListTheirPasswords() throws Exception {
		open("1");
		View row = ((ViewGroup) locks().findViewById(R.id.line_lock_send_lines)).getChildAt(0);
		// The first row joins room number, user, phone and password into one string.
		assertEquals("102赵敏13611110002135790", text(row, R.id.tv_lock_roomno) + text(row, R.id.tv_lock_shiyongzhe)
				+ text(row, R.id.tv_lock_phone) + text(row, R.id.et_lock_mima));
	}

	@Test
	public void resendChecksThePasswordAndChangesIt() throws Exception {
		open("1");
		View row = ((ViewGroup) locks().findViewById(R.id.line_lock_send_lines)).getChildAt(0);
		EditText pwd = (EditText) row.findViewById(R.id.et_lock_mima);
		// An empty password toasts a message, and five digits end with a toast of empty text;
		// neither sends anything.
		for (String p : new String[] {"", "12345"}) {
			pwd.setText(p);
			row.findViewById(R.id.line_lock_send).performClick();
			assertEquals(p.isEmpty() ? "密码不能为空" : "", ShadowToast.getTextOfLatestToast());
		}
		pwd.setText("654321");
		row.findViewById(R.id.line_lock_send).performClick();
		TestSupport.waitFor(() -> "密码已发送到门锁".equals(ShadowToast.getTextOfLatestToast()));
		// Reopening the screen shows the new password, so the server stored it.
		row = ((ViewGroup) locks().findViewById(R.id.line_lock_send_lines)).getChildAt(0);
		assertEquals("654321", text(row, R.id.et_lock_mima));
	}
}
