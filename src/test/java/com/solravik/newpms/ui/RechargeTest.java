/*
 * Drives the recharge screen against the stub server: each test logs in, builds the activity and
 * waits for its four product rows. It then checks the free SMS count, the product labels, and what
 * buying a row does. The buy helper taps a row, fills the payment dialog if needed, submits it and
 * returns the toast. The stub's payorders table and the stubbed PayTask show what order was
 * placed.
 */
package com.solravik.newpms.ui;

import static com.solravik.newpms.TestSupport.text;
import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.EditText;

import com.alipay.sdk.app.PayTask;
import com.solravik.newpms.R;
import com.solravik.newpms.TestSupport;
import com.solravik.pmsstub.Data;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The SMS balance and products; buying SMS credits through Alipay. */
@RunWith(RobolectricTestRunner.class)
public class RechargeTest {

	/**
	 * The server is started and the account logged in before the activity is built. Waiting for
	 * four rows keeps later getChildAt calls from reading a half-filled list.
	 */
	private static RechargeActivity open(String account, String pwd) throws Exception {
		TestSupport.server();
		TestSupport.login(account, pwd);
		final RechargeActivity a = Robolectric.buildActivity(RechargeActivity.class).setup().get();
		TestSupport.waitFor(() -> a.rechargeList.getChildCount() == 4);
		return a;
	}

	/** Taps a product, types the amount (custom top-up) and pays; returns the toast. */
	private static String buy(RechargeActivity a, int row, String amount) throws Exception {
		// Clearing toasts first lets the wait below match only the toast raised by this purchase,
		// not one left from an earlier buy.
		ShadowToast.reset();
		a.rechargeList.getChildAt(row).performClick();
		Dialog pay = ShadowDialog.getLatestDialog();
		// A null amount leaves the field untouched, which is how fixed-price rows are bought; an
		// empty string is still typed in.
		if (amount != null) {
			((EditText) pay.findViewById(R.id.et_recharge_amount)).setText(amount);
		}
		pay.findViewById(R.id.line_recharge_submit).performClick();
		TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	/**
	 * Takes the newest row; with an empty payorders table, get(-1) would throw.
	 */
	private static JSONObject lastOrder() {
		List<JSONObject> orders = Data.rows("payorders");
		return orders.get(orders.size() - 1);
	}

	@Test
	public void showsTheFreeCountAndProducts() throws Exception {
		RechargeActivity a = open("demo", "123456");
		assertEquals("86", a.freeCountText.getText().toString());
		assertEquals("自定义充值", text(a.rechargeList.getChildAt(0), R.id.tv_recharge_name));
		assertEquals("30元", text(a.rechargeList.getChildAt(1), R.id.tv_recharge_name));
		assertEquals("0.06/条", text(a.rechargeList.getChildAt(1), R.id.tv_recharge_price));
	}

	@Test
	public void aHotelWithoutSmsAccountHasNoneLeft() throws Exception {
		assertEquals("0", open("lisi", "654321").freeCountText.getText().toString());
	}

	@Test
	public void aPurchaseStaysUnpaidUnlessAlipayPays() throws Exception {
		RechargeActivity a = open("demo", "123456");
		// With no queued answer the payment fails, yet the order is still stored at the product's
		// price and its trade number reaches PayTask.
		assertEquals("支付失败未支付", buy(a, 1, null));
		assertEquals("30.00", lastOrder().getString("total_amount"));
		assertEquals(true, PayTask.lastOrder.contains(lastOrder().getString("out_trade_no")));
		// Queues the answer for the next payment, so buying the same row again reports success.
		PayTask.answerNext("9000", "");
		assertEquals("支付成功", buy(a, 1, null));
	}

	@Test
	public void ordersTheProductsAmountAndShowsARefusal() throws Exception {
		RechargeActivity a = open("demo", "123456");
		assertEquals("支付失败未支付", buy(a, 2, null));
		// An empty amount on the custom row is refused before any order is made, so the last order
		// is still row 2's 9.90.
		assertEquals("请输入正确的充值金额", buy(a, 0, ""));
		assertEquals("9.90", lastOrder().getString("total_amount"));
		// The typed 12.5 is stored with two decimals, as 12.50.
		assertEquals("支付失败未支付", buy(a, 0, "12.5"));
		assertEquals("12.50", lastOrder().getString("total_amount"));
	}
}
