/*
 * Drives the customer screens under Robolectric: the paged customer list, keyword search, the
 * hotel switch popup, the call confirmation, the detail screen and the text-message screen. setUp
 * starts the server and logs in as demo. It then opens NewHomeActivity and waits until a hotel
 * list is stored, and only then opens CustListActivity and waits for its first page of 25 rows.
 * Every test starts from that state. Helpers read rows through the adapter, open the search popup
 * and report whether the load-more layout is visible. Checks that depend on a reply poll through
 * TestSupport.waitFor until the screen shows it.
 */
package com.solravik.newpms.ui;

import static com.solravik.newpms.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solravik.newpms.R;
import com.solravik.newpms.TestSupport;
import com.solravik.newpms.util.BaseFunction;
import com.solravik.pmsstub.Data;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The customer list (pages, search, hotel switch), a call, details and a text. */
@RunWith(RobolectricTestRunner.class)
public class CustTest {

	/**
	 * The customer list screen built in setUp; lv is its order list view, whose adapter the
	 * helpers read.
	 */
	private CustListActivity list;
	private ListView lv;

	@Before
	public void setUp() throws Exception {
		// Server first, then the demo login, so that every screen built below starts with a
		// session.
		TestSupport.server();
		TestSupport.login("demo", "123456");
		final Activity home = Robolectric.buildActivity(NewHomeActivity.class).setup().get(); // the first tab keeps the hotel list
		// The customer list is built only after BaseFunction holds at least one hotel.
		TestSupport.waitFor(() -> !BaseFunction.GetCurHotelList(home).isEmpty());
		list = Robolectric.buildActivity(CustListActivity.class).setup().get();
		lv = (ListView) list.findViewById(R.id.lv_orders);
		// The tests below take this full first page of 25 rows as their starting point.
		TestSupport.waitFor(() -> rows() == 25);
	}

	private int rows() {
		// Returns -1 before an adapter is set, so a wait for 0 rows is not met by a list that has
		// not loaded. Footer views are subtracted, so 26 items with one footer count as 25.
		return lv.getAdapter() == null ? -1 : lv.getCount() - lv.getFooterViewsCount();
	}

	private View row(int i) {
		// Builds a fresh row view from the adapter rather than reading a laid-out child, so rows
		// outside the visible area, such as 21 or 25, can be checked too.
		return lv.getAdapter().getView(i, null, lv);
	}

	private void search(String keyword) throws Exception {
		// The keyword field comes from the latest popup window the application showed. The search
		// is submitted by the Enter key event sent after the text is set.
		list.findViewById(R.id.line_btn_search).performClick();
		EditText et = (EditText) shadowOf((Application) RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView().findViewById(R.id.et_search_keyword);
		et.setText(keyword);
		et.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
	}

	private boolean moreShown() {
		// The tests read a visible load-more layout as meaning a further page is offered.
		return list.findViewById(R.id.inquires_more_layout).getVisibility() == View.VISIBLE;
	}

	@Test
	public void pagesAndSearchesTheHotelsCustomers() throws Exception {
		assertEquals("王强", text(row(0), R.id.tv_cust_item_name));
		assertEquals("13611110001", text(row(0), R.id.tv_cust_item_phone));
		assertEquals("336", text(row(0), R.id.tv_cust_item_money));
		assertEquals("陈晨", text(row(21), R.id.tv_cust_item_name)); // a guest of the orders
		assertEquals("0", text(row(21), R.id.tv_cust_item_money)); // whose order is only reserved
		// The first page is full, so a further page is offered.
		assertEquals(true, moreShown());
		// Selects the last item, lays the rows out and sends an idle scroll state to the list's
		// own listener, which makes it load the next page.
		lv.setSelection(lv.getCount() - 1);
		shadowOf(lv).populateItems();
		shadowOf(lv).getOnScrollListener().onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// The next page adds one customer, 25 + 1 = 26, and after it the load-more layout is
		// hidden.
		TestSupport.waitFor(() -> rows() == 26);
		assertEquals("钱程", text(row(25), R.id.tv_cust_item_name));
		assertEquals(false, moreShown());

		// A phone-number prefix leaves 6 matches. An empty keyword brings back the unfiltered
		// first page of 25.
		search("1361111000");
		TestSupport.waitFor(() -> rows() == 6);
		search("");
		TestSupport.waitFor(() -> rows() == 25);
	}

	@Test
	public void noMatchShowsTheEmptyViewAndNoFurtherPage() throws Exception {
		search("无此人");
		// Waiting for 0 rather than -1 shows that the adapter was set with no rows. The empty view
		// is shown and no further page is offered.
		TestSupport.waitFor(() -> rows() == 0);
		assertEquals(View.VISIBLE, list.findViewById(R.id.line_orders_none).getVisibility());
		assertEquals(false, moreShown());
	}

	@Test
	public void anotherHotelListsItsCustomers() throws Exception {
		// Opens the hotel popup and clicks the item view of entry 1, the second hotel, built from
		// the popup's adapter.
		list.findViewById(R.id.tv_home_hotelname).performClick();
		ListView hotels = (ListView) shadowOf((Application) RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView().findViewById(R.id.lv_popup);
		hotels.getAdapter().getView(1, null, hotels).findViewById(R.id.tv_popup_item).performClick();
		// The second hotel has two customers. Its name moves into the header and its id, 2,
		// becomes the current hotel id.
		TestSupport.waitFor(() -> rows() == 2);
		assertEquals("吴磊", text(row(0), R.id.tv_cust_item_name));
		assertEquals("536", text(row(0), R.id.tv_cust_item_money));
		assertEquals("望湖酒店", ((TextView) list.findViewById(R.id.tv_home_hotelname)).getText().toString());
		assertEquals("2", BaseFunction.GetCurHotelId(list));
	}

	@Test
	public void aCustomerWithoutAPhoneIsStillListed() throws Exception {
		((JSONObject) lv.getAdapter().getItem(0)).remove("tephone"); // as a reply that leaves it out
		assertEquals("王强", text(row(0), R.id.tv_cust_item_name));
		// A row whose item lacks the phone field shows an empty phone text instead of failing to
		// build.
		assertEquals("", text(row(0), R.id.tv_cust_item_phone));
	}

	@Test
	public void aRefusedSwitchKeepsTheHotelAndItCanBePickedAgain() throws Exception {
		// Takes hotel 2 out of demo's hotel ids in the server's data after login, so the switch
		// request is refused.
		JSONObject demo = Data.find("users", "username", "demo");
		demo.put("hotels", new JSONArray("[1]")); // 望湖酒店 taken from the account meanwhile
		list.findViewById(R.id.tv_home_hotelname).performClick();
		ListView hotels = (ListView) shadowOf((Application) RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView().findViewById(R.id.lv_popup);
		hotels.getAdapter().getView(1, null, hotels).findViewById(R.id.tv_popup_item).performClick();
		// The refusal arrives as a toast, and the header keeps the first hotel.
		TestSupport.waitFor(() -> "无权切换到该酒店".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("晴川客栈", ((TextView) list.findViewById(R.id.tv_home_hotelname)).getText().toString());
		// With access given back, the same popup item is clicked again; this time the switch goes
		// through and shows the second hotel's 2 rows.
		demo.put("hotels", new JSONArray("[1, 2]"));
		hotels.getAdapter().getView(1, null, hotels).findViewById(R.id.tv_popup_item).performClick();
		TestSupport.waitFor(() -> rows() == 2);
		assertEquals("2", BaseFunction.GetCurHotelId(list));
	}

	@Test
	public void callOpensTheDialerUnlessThePhoneIsEmpty() throws Exception {
		// The call icon asks for confirmation first. Here the negative button is the one that goes
		// ahead, and idling the main looper lets its click start the dialer.
		row(0).findViewById(R.id.img_cust_item_phone).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定要向这位客人拨打电话吗？", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent dial = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:13611110001", dial.getDataString());

		// A customer found by name who has no phone: the click shows a toast and starts no
		// activity.
		search("蔡明");
		TestSupport.waitFor(() -> rows() == 1);
		// Clears earlier toasts so the check below reads only the one from this click.
		ShadowToast.reset();
		row(0).findViewById(R.id.img_cust_item_phone).performClick();
		assertEquals("电话号码为空", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(list).getNextStartedActivity());
	}

	@Test
	public void detailsShowWhatTheBlankLabelsLetThrough() throws Exception {
		// The row click starts the detail screen. It is built from that same intent and waited on
		// until the ID-card number has loaded, after which the other fields are read.
		row(0).findViewById(R.id.line_cust_item).performClick();
		Intent intent = shadowOf(list).getNextStartedActivity();
		final Activity detail = Robolectric.buildActivity(CustDetailActivity.class, intent).setup().get();
		TestSupport.waitFor(() -> text(detail.getWindow().getDecorView(), R.id.tv_cdetail_cardno).equals("110101199003071234"));
		View v = detail.getWindow().getDecorView();
		assertEquals("王强", text(v, R.id.tv_cdetail_name));
		assertEquals("13611110001", text(v, R.id.tv_cdetail_phone));
		assertEquals("1990-03-07", text(v, R.id.tv_cdetail_birthday));
		assertEquals("常住客，喜欢安静的房间", text(v, R.id.tv_cdetail_beizhu));
		assertEquals("", text(v, R.id.tv_cdetail_sex)); // labels are blank literals
		assertEquals("", text(v, R.id.tv_cdetail_cardtype));

		// Reuses the intent with a guestname that matches nobody, so the detail screen shows a
		// not-found toast.
		intent.putExtra("guestname", "无此人");
		ShadowToast.reset();
		Robolectric.buildActivity(CustDetailActivity.class, intent).setup();
		TestSupport.waitFor(() -> "客户不存在".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void textOpensTheSmsAppWithTheChosenTemplate() throws Exception {
		// The message icon starts the SMS screen, which is built from the intent the list sent.
		row(0).findViewById(R.id.img_cust_item_msg).performClick();
		final Activity msg = Robolectric.buildActivity(CustSendmsgActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
		final TextView choose = (TextView) msg.findViewById(R.id.tv_cmsg_choose);
		// The first template's name must have loaded before the picker is used.
		TestSupport.waitFor(() -> choose.getText().toString().equals("入住欢迎"));
		assertEquals("王强", ((TextView) msg.findViewById(R.id.tv_cmsg_name)).getText().toString());
		choose.performClick();
		// Item 1 of the template dialog becomes the chosen template. The send button then starts
		// ACTION_SENDTO to the customer's number, with that template's text as sms_body.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("退房提醒", choose.getText().toString());
		msg.findViewById(R.id.btn_cmsg_send).performClick();
		Intent sms = shadowOf(msg).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:13611110001", sms.getDataString());
		assertEquals("尊敬的客人，请于今天12:00前办理退房，感谢您的光临。", sms.getStringExtra("sms_body"));
	}
}
