/*
 * Robolectric tests of the order list reached from the home screen that `BusiTest.home` opens
 * after a login. The static helpers drive it: `list` opens the screen, `search` types a keyword
 * into the search popup, and `popup` fetches the latest popup's view. `names` joins the guests'
 * names from the list's wrapped adapter, and its two-argument form waits until they match an
 * expected string. The tests cover tab filtering, search, paging, switching hotels (allowed and
 * refused) and an order-log message. One test adds orders over HTTP to the stub first so the list
 * needs a second page.
 */
package com.solravik.newpms.ui;

import static com.solravik.newpms.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.solravik.newpms.R;
import com.solravik.newpms.TestSupport;
import com.solravik.newpms.util.BaseFunction;
import com.solravik.newpms.util.DateUtil;
import com.solravik.pmsstub.Data;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Today's orders (tabs, search, pages), another hotel's orders, an order-log message. */
@RunWith(RobolectricTestRunner.class)
public class OrdersTest {

	@Test
	public void todaysOrdersByTabAndSearch() throws Exception {
		OrderListActivity list = list(BusiTest.home("demo", "123456"));
		// The all tab lists four orders, in this order.
		names(list, "王强,赵敏,陈晨,周杰");
		View chen = item(list, "陈晨");
		// The row shows room with type, amount, source and order count, joined here into one
		// string.
		assertEquals("201（双床房） 198 携程 共1单", text(chen, R.id.tv_popup_status_roomno) + " "
				+ text(chen, R.id.tv_popup_status_money) + " " + text(chen, R.id.tv_popup_status_from) + " "
				+ text(chen, R.id.tv_popup_status_jidan));
		assertEquals(View.VISIBLE, chen.findViewById(R.id.tv_popup_status_yiyuding).getVisibility());
		// Each tab narrows the list; all is selected again before searching.
		list.findViewById(R.id.rdi_yudao).performClick();
		names(list, "陈晨,周杰");
		list.findViewById(R.id.rdi_zaidian).performClick();
		names(list, "王强,赵敏");
		list.findViewById(R.id.rdi_lidian).performClick();
		names(list, "王强");
		list.findViewById(R.id.rdi_all).performClick();
		search(list, "周");
		names(list, "周杰");
	}

	@Test
	public void pagesFollowTheFirstOnce() throws Exception {
		NewHomeActivity home = BusiTest.home("demo", "123456");
		String today = DateUtil.getStandardDate(Calendar.getInstance());
		// Makes 26 half-hour orders: for i below 24 the hour is i % 12, for i 24 and 25 it is 12
		// and 13. Rooms are 201 for i 0–11, 202 for i 12–23 and 101 for 24–25. For example, i = 13
		// gives 01:00–01:30 in room 202.
		for (int i = 0; i < 26; i++) { // half-hour stays today: 201 and 202 free before noon, 101 after it
			String at = String.format("%s %02d:", today, i < 24 ? i % 12 : i - 12);
			JSONObject room = new JSONObject().put("DetailEntity", new JSONObject().put("RoomNo", i < 12 ? "201" : i < 24 ? "202" : "101")
					.put("CheckInDate", at + "00").put("CheckOutDate", at + "30").put("OrderAmount", "30").put("OrderStatusCode", "R"))
					.put("CustmoerList", new JSONArray().put(new JSONObject().put("GuestName", "客" + i)));
			HttpURLConnection post = (HttpURLConnection) new URL("http://pms.example/order/insert").openConnection();
			post.setDoOutput(true);
			post.setRequestProperty("Content-Type", "application/json");
			// Authorizes with the token stored by the home screen's login.
			post.setRequestProperty("Authorization", "bearer " + BaseFunction.GetToken(home));
			post.getOutputStream().write(new JSONObject().put("orderentity", new JSONObject().put("OrderType", "1"))
					.put("orderdetail", new JSONArray().put(room)).toString().getBytes("UTF-8"));
			// Reading the response sends the request and waits for the server to handle it.
			post.getInputStream().close();
		}
		OrderListActivity list = list(home);
		// The first page holds 25 orders.
		TestSupport.waitFor(() -> names(list).split(",").length == 25);
		// Waits half a second and checks again, so a second page must not load without a scroll.
		long later = System.currentTimeMillis() + 500;
		TestSupport.waitFor(() -> System.currentTimeMillis() > later);
		assertEquals(25, names(list).split(",").length);
		ListView lv = (ListView) list.findViewById(R.id.lv_orders);
		// Scrolling to the last row first makes the list look scrolled to its end.
		lv.setSelection(lv.getCount() - 1);
		TestSupport.waitFor(() -> lv.getLastVisiblePosition() == lv.getCount() - 1);
		// The list's scroll listener is read from `AbsListView`'s private field and told the
		// scroll has stopped, which triggers the next page.
		Field scroll = AbsListView.class.getDeclaredField("mOnScrollListener");
		scroll.setAccessible(true);
		((AbsListView.OnScrollListener) scroll.get(lv)).onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// The second page adds the remaining orders, for 30 in all.
		TestSupport.waitFor(() -> names(list).split(",").length == 30);
		// All 30 names are distinct, so a page added twice would leave the set smaller than 30.
		assertEquals(30, new HashSet<>(Arrays.asList(names(list).split(","))).size());
	}

	@Test
	public void switchingHotelListsItsOrders() throws Exception {
		OrderListActivity list = list(BusiTest.home("demo", "123456"));
		search(list, "周");
		names(list, "周杰");
		// Clicking the hotel name opens a popup of hotels; `populateItems` creates its rows so
		// `getChildAt(1)` exists.
		list.findViewById(R.id.tv_home_hotelname).performClick();
		ListView hotels = (ListView) popup().findViewById(R.id.lv_popup);
		shadowOf(hotels).populateItems();
		hotels.getChildAt(1).findViewById(R.id.tv_popup_item).performClick();
		// The second hotel's orders replace the filtered list and its name takes the header.
		names(list, "吴磊,郑爽");
		assertEquals("望湖酒店", text(list, R.id.tv_home_hotelname));
	}

	@Test
	public void aRefusedSwitchKeepsTheHotelAndItsOrders() throws Exception {
		OrderListActivity list = list(BusiTest.home("demo", "123456"));
		search(list, "周");
		names(list, "周杰");
		// The stub account loses the second hotel before the switch, so the server refuses it and
		// the list keeps its hotel and its search result.
		Data.find("users", "username", "demo").put("hotels", new JSONArray("[1]")); // 望湖酒店 taken from the account meanwhile
		list.findViewById(R.id.tv_home_hotelname).performClick();
		ListView hotels = (ListView) popup().findViewById(R.id.lv_popup);
		shadowOf(hotels).populateItems();
		hotels.getChildAt(1).findViewById(R.id.tv_popup_item).performClick();
		TestSupport.waitFor(() -> "无权切换到该酒店".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("晴川客栈", text(list, R.id.tv_home_hotelname));
		assertEquals("周杰", names(list));
	}

	@Test
	public void orderLogMessageIsShownAndItsBookingRead() throws Exception {
		BusiTest.home("demo", "123456");
		Application app = RuntimeEnvironment.getApplication();
		JSONObject data = new JSONObject().put("orderid", "3").put("", "3").put("logtitle", "携程新订单").put("createon", "10:00")
				.put("guestname", "陈晨").put("roomno", "201").put("bizsource", "携程").put("createby", "携程直连").put("logcontents", "预订1晚");
		DetailMsgActivity msg = (DetailMsgActivity) BusiTest.start(new Intent(app, DetailMsgActivity.class).putExtra("data", data.toString()));
		// Each field of the message data appears in its own view.
		assertEquals("携程新订单 陈晨 3 201 携程 携程直连 预订1晚", text(msg, R.id.tv_detail_title) + " "
				+ text(msg, R.id.tv_detail_xingming) + " " + text(msg, R.id.tv_detail_dingdanhao) + " "
				+ text(msg, R.id.tv_detail_fangjian) + " " + text(msg, R.id.tv_detail_qudao) + " "
				+ text(msg, R.id.tv_detail_caozuoren) + " " + text(msg, R.id.tv_detail_neirong));
		// The message list afterwards holds one unread entry.
		NewMsgActivity news = (NewMsgActivity) BusiTest.start(new Intent(app, NewMsgActivity.class));
		ListView unread = (ListView) news.findViewById(R.id.lv_order);
		TestSupport.waitFor(() -> unread.getAdapter() != null && unread.getAdapter().getCount() == 1); // 刘洋's is left
		// The view button starts a screen carrying the message's `orderid`, "3".
		msg.findViewById(R.id.btn_detail_chakan).performClick();
		assertEquals("3", shadowOf(msg).getNextStartedActivity().getStringExtra("orderid"));
	}

	/**
	 * Opens the order list from the home screen's orders entry, through `BusiTest.start`.
	 */
	static OrderListActivity list(NewHomeActivity home) throws Exception {
		home.findViewById(R.id.line_home_orders).performClick();
		return (OrderListActivity) BusiTest.start(shadowOf(home).getNextStartedActivity());
	}

	static View popup() {
		// The content view of the latest popup window the app showed.
		return shadowOf((Application) RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	static void search(OrderListActivity list, String keyword) {
		list.findViewById(R.id.line_btn_search).performClick();
		EditText key = (EditText) popup().findViewById(R.id.et_search_keyword);
		key.setText(keyword);
		// Pressing Enter in the keyword field runs the search.
		key.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
	}

	static void names(OrderListActivity list, String expected) throws Exception {
		TestSupport.waitFor(() -> names(list).equals(expected));
	}

	/** The guests of the list's rows, comma-separated. */
	static String names(OrderListActivity list) {
		ListView lv = (ListView) list.findViewById(R.id.lv_orders);
		StringBuilder b = new StringBuilder();
		// Returns an empty string while the list has no adapter; otherwise unwraps the header
		// adapter so only order rows are counted.
		ListAdapter a = lv.getAdapter() == null ? null : ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
		for (int i = 0; a != null && i < a.getCount(); i++)
			b.append(i > 0 ? "," : "").append(text(a.getView(i, null, lv), R.id.tv_popup_status_name));
		return b.toString();
	}

	/** The row of the guest, once listed. */
	static View item(OrderListActivity list, String guest) throws Exception {
		// Waits until the guest is listed, then renders the row at the name's index; the index
		// comes from the joined names, so a repeated name picks its first row.
		TestSupport.waitFor(() -> Arrays.asList(names(list).split(",")).contains(guest));
		ListView lv = (ListView) list.findViewById(R.id.lv_orders);
		ListAdapter a = ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
		return a.getView(Arrays.asList(names(list).split(",")).indexOf(guest), null, lv);
	}
}
