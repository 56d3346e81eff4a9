/*
 * Drives the door-lock screens against the stub server that TestSupport.server() starts:
 * LockRoomActivity's room list and batch tab, LockRoomSetActivity's passwords and paged events,
 * and LockRoomAddActivity's form. Each screen is built only after server() and login() have run,
 * because the screens load data for the logged-in account as soon as they are set up. Replies
 * arrive asynchronously, so tests poll with TestSupport.waitFor before reading views. Toast checks
 * read ShadowToast's latest toast, so each assertion depends on the click made just before it.
 */
package com.solravik.newpms.ui;

import static com.solravik.newpms.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;

import com.solravik.newpms.R;
import com.solravik.newpms.TestSupport;
import com.solravik.newpms.util.BaseFunction;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Door-lock passwords (门锁密码设置, nothing starts it) on the server's locks: hotel 1's
 * rooms 101 and 102 have locks on gateway G01, 201 one that is offline, 202 none. The time
 * pickers' buttons are blank, so hidden: a user can't set a time and the batch and one-lock
 * passwords stop at "起始时间不能为空"; past that the tests press the hidden button the code set up.
 */
@RunWith(RobolectricTestRunner.class)
public class LockTest {

	/**
	 * Starts the server and logs in before building the activity, since setup asks for the
	 * account's locks; the returned screen may still be waiting for that reply.
	 */
	private LockRoomActivity rooms(String account, String pwd) throws Exception {
		TestSupport.server();
		TestSupport.login(account, pwd);
		return Robolectric.buildActivity(LockRoomActivity.class).setup().get();
	}

	/**
	 * Sets the text directly, with no focus or key events, on a view looked up in the given
	 * activity, so the id must belong to that activity's layout.
	 */
	private static void set(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	/** Clicks the button; checks the toast it shows. */
	private static void toast(Activity a, int button, String expected) {
		// The toast is read straight after the click, so this only checks validations that toast
		// synchronously. In batch, an expected empty string means the five-digit password produced
		// a toast whose text is empty rather than one of the named messages.
		a.findViewById(button).performClick();
		assertEquals(expected, ShadowToast.getTextOfLatestToast());
	}

	/** Opens the field's picker, moves it the days on, and presses its (hidden) positive button. */
	private static void pick(Activity a, int field, int days) {
		a.findViewById(field).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Asserts that the confirm button is GONE, which is why a user can't set a time;
		// performClick below still runs the listener that the screen attached to it.
		assertEquals(View.GONE, d.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
		android.widget.DatePicker p = d.findViewById(R.id.datepicker);
		// The chosen date is today plus days on the device calendar, so picking 0 for the start
		// and 1 for the end gives a span from today to tomorrow.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, days);
		p.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idles the main looper so the callbacks that the dialog's listener posted run before the
		// next toast check.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Tab 批量设置: the checks in order, then one password for the ticked rooms. */
	private void batch(LockRoomActivity a, String... roomnos) throws Exception {
		// Switches to the batch tab before probing its form.
		a.findViewById(R.id.rdi_order).performClick();
		// The validations fire one at a time in a fixed order (user, password, start time, end
		// time), so each field is filled only after its own message has been checked.
		toast(a, R.id.line_lock_set_mima, "使用者不能为空");
		set(a, R.id.et_lock_shiyongzhe, "访客");
		toast(a, R.id.line_lock_set_mima, "密码不能为空");
		set(a, R.id.et_lock_mima, "12345");
		toast(a, R.id.line_lock_set_mima, "起始时间不能为空");
		pick(a, R.id.tv_lock_qishishijian, 0);
		toast(a, R.id.line_lock_set_mima, "结束时间不能为空");
		pick(a, R.id.tv_lock_jieshushijian, 1);
		toast(a, R.id.line_lock_set_mima, "");
		set(a, R.id.et_lock_mima, "112233");
		// Ticks each row whose checkbox label equals a wanted number; the wait below expects
		// exactly one result row per listed number.
		for (String no : roomnos)
			for (View v : a.roomItems) if (text(v, R.id.chb_lock_item_roomno).equals(no)) v.findViewById(R.id.chb_lock_item_roomno).performClick();
		a.findViewById(R.id.line_lock_set_mima).performClick();
		TestSupport.waitFor(() -> a.resultListLayout.getChildCount() == roomnos.length);
	}

	/**
	 * Joins each result row as room number plus message plus ";", in list order, e.g.
	 * "101密码生成成功;", so a whole batch compares as one string.
	 */
	private static String results(LockRoomActivity a) {
		String s = "";
		for (int i = 0; i < a.resultListLayout.getChildCount(); i++) {
			View v = a.resultListLayout.getChildAt(i);
			s += text(v, R.id.tv_lock_result_roomno) + text(v, R.id.tv_lock_result_content) + ";";
		}
		return s;
	}

	@Test
	public void gateStopsAnAccountWithoutLocks() throws Exception {
		LockRoomActivity a = rooms("lisi", "654321");
		// An account without locks gets the gate toast as soon as the screen is set up.
		assertEquals("尚未开通门锁功能，请至PC端开启门锁功能！", ShadowToast.getTextOfLatestToast());
		// Sleeps so that any late reply can land, then idles the looper; the list must still have
		// no adapter, proving it was never filled.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(null, a.systemListView.getAdapter());
	}

	@Test
	public void roomsWithLocksAreListedAndTicked() throws Exception {
		final LockRoomActivity a = rooms("demo", "123456");
		TestSupport.waitFor(() -> a.systemListView.getAdapter() != null);
		// Three rows, because room 202 has no lock; position 2 is room 201, whose room number,
		// door and gateway concatenate to "201L0201G02".
		assertEquals(3, a.systemListView.getAdapter().getCount());
		View row = a.systemListView.getAdapter().getView(2, null, a.systemListView);
		assertEquals("201L0201G02", text(row, R.id.tv_lock_room_no) + text(row, R.id.tv_lock_door) + text(row, R.id.tv_lock_gateway));
		// roomItems holds the checkbox rows in the same order as the list.
		assertEquals("|101|102|201", "|" + text(a.roomItems.get(0), R.id.chb_lock_item_roomno) + "|"
				+ text(a.roomItems.get(1), R.id.chb_lock_item_roomno) + "|" + text(a.roomItems.get(2), R.id.chb_lock_item_roomno));
		assertEquals(View.GONE, a.systemEmptyLayout.getVisibility());
	}

	@Test
	public void hotelWithoutLocksShowsTheEmptyView() throws Exception {
		TestSupport.server();
		TestSupport.login("demo", "123456");
		// Saving hotel 2 after login overrides the hotel that login stored, so setup loads the
		// hotel that has no locks.
		BaseFunction.SaveCurHotelId(org.robolectric.RuntimeEnvironment.getApplication(), "2");
		final LockRoomActivity a = Robolectric.buildActivity(LockRoomActivity.class).setup().get();
		TestSupport.waitFor(() -> a.systemListView.getAdapter() != null);
		assertEquals(0, a.systemListView.getAdapter().getCount());
		assertEquals(View.VISIBLE, a.systemEmptyLayout.getVisibility());
	}

	@Test
	public void onePasswordOnManyRooms() throws Exception {
		LockRoomActivity a = rooms("demo", "123456");
		// Waits for the checkbox rows, because batch ticks them.
		TestSupport.waitFor(() -> a.roomItems != null);
		batch(a, "101", "102", "201");
		assertEquals("101密码生成成功;102密码生成失败;201密码生成失败;", results(a)); // 102: G01 busy, 201: lock offline
	}

	@Test
	public void resendForAFailedRoom() throws Exception {
		final LockRoomActivity a = rooms("demo", "123456");
		TestSupport.waitFor(() -> a.roomItems != null);
		batch(a, "101", "102");
		// Child 1 is room 102, which failed in the batch.
		final View failed = a.resultListLayout.getChildAt(1);
		failed.findViewById(R.id.tv_lock_result_resend).performClick();
		// Resending updates only this row's message, and the resend link then hides.
		TestSupport.waitFor(() -> text(failed, R.id.tv_lock_result_content).equals("密码生成成功"));
		assertEquals("密码设置成功", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, failed.findViewById(R.id.tv_lock_result_resend).getVisibility());
	}

	/** From the list, 设置 on room 101: its passwords and first page of events. */
	private LockRoomSetActivity lock101() throws Exception {
		final LockRoomActivity a = rooms("demo", "123456");
		TestSupport.waitFor(() -> a.systemListView.getAdapter() != null);
		// Row 0 is room 101; its set button starts LockRoomSetActivity, which the test builds from
		// the recorded intent because Robolectric does not launch it.
		a.systemListView.getAdapter().getView(0, null, a.systemListView).findViewById(R.id.line_lock_room_set).performClick();
		final LockRoomSetActivity s = Robolectric.buildActivity(LockRoomSetActivity.class,
				shadowOf(a).getNextStartedActivity()).setup().get();
		// eventAdapter is set only once the first page of events has been shown.
		TestSupport.waitFor(() -> s.eventAdapter != null);
		return s;
	}

	/**
	 * Returns row i of the password list as user plus password.
	 */
	private static String row(LockRoomSetActivity s, int i) {
		View v = ((ViewGroup) s.findViewById(R.id.line_lock_set_lines)).getChildAt(i);
		return text(v, R.id.tv_lock_shiyongzhe) + text(v, R.id.tv_lock_mima);
	}

	@Test
	public void passwordsAndEventsPagedByScrolling() throws Exception {
		final LockRoomSetActivity s = lock101();
		assertEquals("保洁246810", row(s, 0));
		// The first page holds 25 events, and the visible load-more row signals that there are
		// more.
		assertEquals(25, s.eventData.length());
		assertEquals(View.VISIBLE, s.loadMoreLayout.getVisibility());
		// Selecting position 25 and laying the list out tall makes its end visible; the scroll
		// listener, fetched by reflection, is then told the scroll went idle, which asks for page
		// 2.
		s.orderListView.setSelection(25);
		AbsListView.OnScrollListener l = ReflectionHelpers.getField(s.orderListView, "mOnScrollListener");
		s.orderListView.layout(0, 0, 480, 100000);
		l.onScrollStateChanged(s.orderListView, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// 26 events means page 2 brought one more; load-more hides because nothing is left.
		TestSupport.waitFor(() -> s.eventData.length() == 26);
		assertEquals(View.GONE, s.loadMoreLayout.getVisibility());
	}

	@Test
	public void deleteAPasswordReloadsFromTheFirstPage() throws Exception {
		final LockRoomSetActivity s = lock101();
		s.findViewById(R.id.line_lock_del).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // 确定
		TestSupport.waitFor(() -> "密码已删除".equals(ShadowToast.getTextOfLatestToast())
				&& ((ViewGroup) s.findViewById(R.id.line_lock_set_lines)).getChildCount() == 0);
		// After the delete, events reload from page 1: the newest entry is the delete, and the
		// count stays at 25 instead of growing.
		TestSupport.waitFor(() -> s.eventData.optJSONObject(0).optString("type").equals("删除密码"));
		assertEquals(25, s.eventData.length());
	}

	@Test
	public void deletingWhileMoreEventsLoadTreatsEachReplyAsItsOwn() throws Exception {
		final LockRoomSetActivity s = lock101();
		// The confirmed delete is still pending when page 2 is requested, so its reply and the
		// page reply cross; the list must still end up with the delete event first.
		s.findViewById(R.id.line_lock_del).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // done on the next loop
		s.orderListView.setSelection(25);
		AbsListView.OnScrollListener l = ReflectionHelpers.getField(s.orderListView, "mOnScrollListener");
		s.orderListView.layout(0, 0, 480, 100000);
		l.onScrollStateChanged(s.orderListView, AbsListView.OnScrollListener.SCROLL_STATE_IDLE); // page 2 asked for
		TestSupport.waitFor(() -> "密码已删除".equals(ShadowToast.getTextOfLatestToast())
				&& ((ViewGroup) s.findViewById(R.id.line_lock_set_lines)).getChildCount() == 0);
		TestSupport.waitFor(() -> s.eventData.optJSONObject(0).optString("type").equals("删除密码"));
	}

	@Test
	public void addAPasswordToOneLock() throws Exception {
		final LockRoomSetActivity s = lock101();
		s.findViewById(R.id.line_lock_add_mima).performClick();
		// The add screen is started for a result; the same intent is used below to hand that
		// result back.
		Intent i = shadowOf(s).getNextStartedActivityForResult().intent;
		final LockRoomAddActivity add = Robolectric.buildActivity(LockRoomAddActivity.class, i).setup().get();
		toast(add, R.id.line_lock_pwd_add, "使用者不能为空");
		set(add, R.id.et_lock_shiyongzhe, "维修");
		toast(add, R.id.line_lock_pwd_add, "密码不能为空");
		set(add, R.id.et_lock_mima, "778899");
		toast(add, R.id.line_lock_pwd_add, "起始时间不能为空");
		pick(add, R.id.tv_lock_qishishijian, 0);
		toast(add, R.id.line_lock_pwd_add, "结束时间不能为空");
		// A two-day span, from today to the day after tomorrow.
		pick(add, R.id.tv_lock_jieshushijian, 2);
		add.findViewById(R.id.line_lock_pwd_add).performClick();
		// The add screen finishes only after the server accepts the password.
		TestSupport.waitFor(add::isFinishing);
		assertEquals("密码设置成功", ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
		// Delivering RESULT_OK makes the set screen reload its passwords, giving the existing row
		// plus the new one.
		shadowOf(s).receiveResult(i, Activity.RESULT_OK, null);
		TestSupport.waitFor(() -> ((ViewGroup) s.findViewById(R.id.line_lock_set_lines)).getChildCount() == 2);
		assertEquals("维修778899", row(s, 1));
	}
}
