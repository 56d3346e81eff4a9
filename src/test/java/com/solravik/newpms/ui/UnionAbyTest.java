/*
 * Walks the Airbnb channel screens: authorising an account on hotel 2 through the web page, then,
 * on hotel 1, the listing lists, matching and unmatching a listing, and the availability and price
 * forms. Most tests begin with listings(), which taps the Airbnb image on the union index and
 * waits for two rows in the second list. Each screen change goes through UnionScreens.click. Each
 * result message is awaited with toast(), which then resets the toasts so a later check cannot
 * match an old one.
 */
package com.solravik.newpms.ui;

import static com.solravik.newpms.TestSupport.text;
import static com.solravik.newpms.ui.UnionScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.solravik.newpms.R;
import com.solravik.newpms.TestSupport;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The Airbnb link, its listings' matches, availability and pricing. */
@RunWith(RobolectricTestRunner.class)
public class UnionAbyTest {

	/** What the web view would show for the address. */
	private static String page(String url) throws Exception {
		// Fetches the address directly over java.net.URL instead of through the WebView, so the
		// test reads the same page the view would load.
		try (InputStream in = new URL(url).openStream()) {
			// readAllBytes reads the whole body, which is decoded as UTF-8.
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** 房源 of hotel 1, loaded. */
	private static UnionAbyFxListActivity listings() throws Exception {
		start("1");
		UnionIndexActivity idx = index();
		UnionAbyFxListActivity fx = click(idx, idx.abyImage);
		// The second list is filled asynchronously. Its two rows are the sign that the listings
		// have loaded.
		TestSupport.waitFor(() -> fx.line_aby_list_2.getChildCount() == 2);
		return fx;
	}

	@Test
	public void authorisingAirbnbLinksTheAccount() throws Exception {
		// Hotel 2 is used so the account being linked starts out unlinked.
		start("2");
		UnionLoginAbyActivity login = Robolectric.buildActivity(UnionLoginAbyActivity.class).setup().get();
		// The submit row opens WebviewGoodActivity with the authorisation address in its "webUrl"
		// extra.
		WebviewGoodActivity web = click(login, R.id.line_submit);
		String url = web.getIntent().getStringExtra("webUrl");
		assertTrue(page(url).contains("<form"));
		// Adds the credentials to the query as if the form were posted. The greedy (?s).* keeps
		// only the last href in the reply; for a page holding href="x" the result is x. If the
		// page has no href, the whole page is left unchanged.
		String back = page(url + "&account=aby_wh&password=aby666").replaceAll("(?s).*href=\"([^\"]*)\".*", "$1");
		WebView view = (WebView) web.findViewById(R.id.wbview_index_main);
		// A true return means the activity handles the callback address itself instead of letting
		// the view load it.
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, back));
		Intent[] next = new Intent[1];
		// The one-element array lets the lambda store the started intent. Each poll takes the next
		// started activity until one appears.
		TestSupport.waitFor(() -> (next[0] = shadowOf(web).getNextStartedActivity()) != null);
		assertEquals(UnionAbyFxListActivity.class.getName(), next[0].getComponent().getClassName());
		// The "json" extra passed to the listings screen carries the newly linked account id.
		assertTrue(next[0].getStringExtra("json").contains("\"ebookingid\":\"aby_wh\""));
		assertTrue(web.isFinishing());

		// Sending the same callback address a second time must end in the generic request-failed
		// toast rather than a second link.
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, back); // the code was used
		toast(web.getString(R.string.request_failed));
	}

	@Test
	public void listingsShowTheirRoomTypesAndTabs() throws Exception {
		UnionAbyFxListActivity fx = listings();
		// The first list holds the one listing already matched. The second list holds two rows,
		// and only the first of them has a room type name.
		assertEquals(1, fx.line_aby_list_1.getChildCount());
		assertEquals("晴川湖景Loft", text(fx.line_aby_list_1.getChildAt(0), R.id.tv_aby_fx_name));
		assertEquals("大床房", text(fx.line_aby_list_2.getChildAt(0), R.id.tv_aby_yk_fx_name));
		assertEquals("", text(fx.line_aby_list_2.getChildAt(1), R.id.tv_aby_yk_fx_name));
		// The second tab button hides the first tab's container and shows the second's.
		fx.rdi_aby_2.performClick();
		assertEquals(View.GONE, fx.line_aby_tab_1.getVisibility());
		assertEquals(View.VISIBLE, fx.line_aby_tab_2.getVisibility());
	}

	@Test
	public void matchingAListingIsStored() throws Exception {
		UnionAbyFxListActivity fx = listings();
		// The second row of the second list is the unmatched one, since its room type name is
		// empty.
		View free = fx.line_aby_list_2.getChildAt(1);
		// Pressing bind before a room type is chosen gives only a prompt.
		free.findViewById(R.id.tv_aby_binder).performClick();
		toast("请选择房型！");
		free.findViewById(R.id.tv_aby_yk_fx_name).performClick();
		// Chooses the second room type in the list dialog, which the final assert shows as 双床房.
		pick(1);
		free.findViewById(R.id.tv_aby_binder).performClick();
		toast("匹配成功");
		// A stored match moves the listing into the first list, which grows to two rows.
		TestSupport.waitFor(() -> fx.line_aby_list_1.getChildCount() == 2);
		assertEquals("双床房", text(fx.line_aby_list_2.getChildAt(1), R.id.tv_aby_yk_fx_name));
	}

	@Test
	public void aFailedSecondStepOfAMatchIsTold() throws Exception {
		UnionAbyFxListActivity fx = listings();
		View free = fx.line_aby_list_2.getChildAt(1);
		free.findViewById(R.id.tv_aby_yk_fx_name).performClick();
		pick(1);
		// Only requests whose address ends in SetListings get the 502, so any other request made
		// during the match goes through and the failure is seen at that step.
		failing("SetListings", () -> {
			free.findViewById(R.id.tv_aby_binder).performClick();
			toast(fx.getString(R.string.request_failed));
		});
	}

	@Test
	public void unmatchingAListingIsStored() throws Exception {
		UnionAbyFxListActivity fx = listings();
		fx.line_aby_list_1.getChildAt(0).findViewById(R.id.tv_aby_unbinder).performClick();
		// The unmatch confirmation goes ahead on its negative button.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		toast("解绑成功");
		// After unmatching, the first list is empty and the listing is back in the second list
		// with no room type.
		TestSupport.waitFor(() -> fx.line_aby_list_1.getChildCount() == 0 && fx.line_aby_list_2.getChildCount() == 2);
		assertEquals("", text(fx.line_aby_list_2.getChildAt(0), R.id.tv_aby_yk_fx_name));
	}

	@Test
	public void availabilityIsSavedAndReadBack() throws Exception {
		UnionAbyFxListActivity fx = listings();
		View keding = fx.line_aby_list_1.getChildAt(0).findViewById(R.id.line_aby_keding);
		UnionAbySetActivity set = click(fx, keding);
		// check_out_time is polled as the sign that the stored settings have arrived; the other
		// fields are read once it shows.
		TestSupport.waitFor(() -> text(set, R.id.check_out_time).equals("12:00"));
		assertEquals("30", text(set, R.id.default_max_nights));
		assertEquals("未来6个月", text(set, R.id.max_days_notice));
		assertEquals("14:00", text(set, R.id.check_in_time_start));
		set.findViewById(R.id.booking_lead_time).performClick();
		// Chooses the fifth lead-time option, which reads back later as 至少提前7天.
		pick(4);
		set.findViewById(R.id.btn_submit).performClick();
		toast("保存成功！");
		((EditText) set.findViewById(R.id.default_min_nights)).setText("40");
		set.findViewById(R.id.btn_submit).performClick();
		toast("保存失败！");
		set.findViewById(R.id.check_in_time_end).performClick();
		pick(0);
		// The second submit button saves the check-in end time chosen just before it.
		set.findViewById(R.id.btn_submit_2).performClick();
		toast("保存成功！");

		UnionAbySetActivity again = click(fx, keding);
		TestSupport.waitFor(() -> text(again, R.id.check_out_time).equals("12:00"));
		assertEquals("至少提前7天", text(again, R.id.booking_lead_time));
		// The refused 40 nights is not what comes back.
		assertEquals("1", text(again, R.id.default_min_nights));
		assertEquals("灵活", text(again, R.id.check_in_time_end));
	}

	@Test
	public void pricesAreSavedAndReadBack() throws Exception {
		UnionAbyFxListActivity fx = listings();
		View dingjia = fx.line_aby_list_1.getChildAt(0).findViewById(R.id.line_aby_dingjia);
		UnionAbyDingjiaActivity price = click(fx, dingjia);
		// The daily price is polled as the load signal.
		TestSupport.waitFor(() -> text(price, R.id.default_daily_price).equals("298"));
		// The factors are shown as whole percentages.
		assertEquals("85", text(price, R.id.monthly_price_factor));
		assertEquals("100", text(price, R.id.weekly_price_factor));
		assertEquals("0", text(price, R.id.amount_management));
		((EditText) price.findViewById(R.id.weekly_price_factor)).setText("57"); // stored as 0.57
		// The save sends the changed weekly factor.
		price.findViewById(R.id.btn_submit).performClick();
		toast("保存成功！");

		UnionAbyDingjiaActivity again = click(fx, dingjia);
		TestSupport.waitFor(() -> text(again, R.id.default_daily_price).equals("298"));
		assertEquals("85", text(again, R.id.monthly_price_factor));
		// Reopening the form shows the weekly factor as 57 again.
		assertEquals("57", text(again, R.id.weekly_price_factor));
		EditText monthly = (EditText) again.findViewById(R.id.monthly_price_factor);
		monthly.setText("120");
		again.findViewById(R.id.btn_submit).performClick();
		// 120 is refused as a discount before anything is sent.
		toast("请输入正确折扣");
		monthly.setText("");
		again.findViewById(R.id.btn_submit).performClick();
		// An empty factor gets a separate parameter message.
		toast("请输入正确参数");
		monthly.setText("90");
		((EditText) again.findViewById(R.id.default_daily_price)).setText("5");
		again.findViewById(R.id.btn_submit).performClick();
		// With a valid discount of 90, a daily price of 5 is still refused by the save, with the
		// Airbnb range message.
		toast("保存失败！请检查数据是否在爱彼迎数据范围内。");
	}
}
