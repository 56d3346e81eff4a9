/*
 * Loads one order from the server by the id in the "orderid" extra and renders it as room rows,
 * payment rows and order totals. An OrderTask posts the action path on a background thread,
 * showing the loading dialog before and dismissing it after; AfterDataOrder checks the reply and
 * hands a successful one to afterOrder. afterOrder sets order_type, which decides whether stays
 * are counted in hours or nights and which booking screen the four buttons open. Any return from
 * that screen reloads the order.
 */
package com.solravik.newpms.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solravik.newpms.App;
import com.solravik.newpms.OrderAmount;
import com.solravik.newpms.OrderDetail;
import com.solravik.newpms.OrderEntity;
import com.solravik.newpms.R;
import com.solravik.newpms.http.HttpManager;
import com.solravik.newpms.util.DateUtil;
import com.solravik.newpms.util.LogUtil;
import com.solravik.newpms.util.SolravikLoadingDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailActivity extends BaseActivity {

	private String TAG = "DetailActivity";

	/**
	 * Written by GetHttpDataOrder on the background thread and read by AfterDataOrder on the UI
	 * thread, so only a reply to the get-info action gets rendered.
	 */
	private String action_now = "order/getInfoById";
	private String action_get_info = "order/getInfoById";
	private String action_check_in = "Order/checkin";

	/**
	 * Stays "" when the extra is absent; it is then what the buttons pass on, and no load runs.
	 */
	private String orderid = "";

	private Button btn_banruzhu, btn_tuifang;
	private Button btn_xiugai, btn_delete;
	
	/**
	 * Every button starts its screen with this code, and onActivityResult reloads on it or on
	 * request_code_quick.
	 */
	private final int request_code_busi = 201;
	private final int request_code_quick = 202;
	
	/**
	 * Stays 0 until the first successful reply; 1 selects ClockBusiActivity and hour-based
	 * durations, any other value NewBusiActivity and nights.
	 */
	private int order_type = 0;

	/**
	 * Created on first use by BeforeData and reused by every reload.
	 */
	private SolravikLoadingDialog qDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detail);
		LogUtil.d(TAG, "start");
		init();
	}

	/**
	 * Sets up the header back button, starts the first load when an order id was passed, then
	 * binds the four action buttons.
	 */
	private void init() {

		View v_head = findViewById(R.id.ind_head);
		TextView tv_head_title = (TextView) v_head
				.findViewById(R.id.tv_head_title);
		tv_head_title.setText(getString(R.string.order_detail_title));
		LinearLayout line_btn_back = (LinearLayout) v_head
				.findViewById(R.id.line_btn_back);
		line_btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		line_btn_back.setVisibility(View.VISIBLE);

		Intent mIntent = getIntent();
		if (mIntent != null) {
			Bundle extras = mIntent.getExtras();
			if (extras != null) {
				if (extras.containsKey("orderid")) {
					orderid = extras.getString("orderid");
					// The button fields are assigned after this call, which is safe because
					// onPostExecute runs on this UI thread only after onCreate returns, and
					// afterOrder changes button visibility.
					OrderTask orderTask = new OrderTask();
					orderTask.execute(action_get_info);
				}
			}
		}
		
		btn_banruzhu = (Button)findViewById(R.id.btn_detail_banruzhu);
		btn_tuifang = (Button)findViewById(R.id.btn_detail_tuifang); 
		btn_xiugai = (Button)findViewById(R.id.btn_detail_xiugai); 
		btn_delete = (Button)findViewById(R.id.btn_detail_del);
		btn_xiugai.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// All four buttons open the booking screen (hourly orders the hourly one) with the "function" extra.
				Intent intent = new Intent(DetailActivity.this, order_type == 1 ? ClockBusiActivity.class : NewBusiActivity.class);
				intent.putExtra("orderid", orderid);
				intent.putExtra("function", "xiugai");
				// The result code and returned data are ignored; onActivityResult reloads on any
				// return.
				startActivityForResult(intent, request_code_busi);
			}
		});
		
		btn_banruzhu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				
				Intent intent = new Intent(DetailActivity.this, order_type == 1 ? ClockBusiActivity.class : NewBusiActivity.class);
				intent.putExtra("orderid", orderid);
				intent.putExtra("function", "banruzhu");
				startActivityForResult(intent, request_code_busi);
			}
		});
		
		btn_tuifang.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				
				Intent intent = new Intent(DetailActivity.this, order_type == 1 ? ClockBusiActivity.class : NewBusiActivity.class);
				intent.putExtra("orderid", orderid);
				intent.putExtra("function", "tuifang");
				startActivityForResult(intent, request_code_busi);
			}
		});
		
		btn_delete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(DetailActivity.this, order_type == 1 ? ClockBusiActivity.class : NewBusiActivity.class);
				intent.putExtra("orderid", orderid);
				intent.putExtra("function", "shanchu");
				startActivityForResult(intent, request_code_busi);
			}
		});

	}

	/**
	 * Reads result.orderdetail, result.amountlist and result.orderentity. order_type is read first
	 * because the date slicing and duration text in the room loop depend on it.
	 */
	private void afterOrder(JSONObject jsonObject) throws JSONException {

		JSONArray jsonArray = new JSONArray();
		JSONObject jsonObjectAll = jsonObject.getJSONObject("result");

		jsonArray = jsonObjectAll.getJSONArray("orderdetail");

		LogUtil.d(TAG + "_after1", "1");

		order_type = jsonObjectAll.getJSONObject("orderentity").getInt("ordertype");

		LinearLayout line_rooms = (LinearLayout) findViewById(R.id.line_detail_all_room);
		// Cleared so a reload replaces the rows instead of appending a second copy.
		line_rooms.removeAllViews();
		
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonC = jsonArray.getJSONObject(i);

			// read to make sure the field is present
			jsonC.getInt("isdeleted");
			JSONObject entity_j = jsonC.getJSONObject("detailentity");

			OrderDetail room = new OrderDetail(entity_j);

			View view = getLayoutInflater().inflate(R.layout.detail_item, null);

			TextView tv_fangxing = (TextView) view
					.findViewById(R.id.tv_detail_fangxing);
			TextView tv_phone = (TextView) view
					.findViewById(R.id.tv_detail_userphone);
			TextView tv_yiruzhu = (TextView) view
					.findViewById(R.id.tv_detail_yiruzhu);
			TextView tv_yiyuding = (TextView) view
					.findViewById(R.id.tv_detail_yiyuding);
			TextView tv_yilidian = (TextView) view
					.findViewById(R.id.tv_detail_yilidian);
			TextView tv_yishanchu = (TextView) view
					.findViewById(R.id.tv_detail_yishanchu);
			TextView tv_name = (TextView) view
					.findViewById(R.id.tv_detail_username);
			TextView tv_card = (TextView) view
					.findViewById(R.id.tv_detail_usercard);
			TextView tv_ruzhudate = (TextView) view
					.findViewById(R.id.tv_detail_ruzhudate);
			TextView tv_lidiandate = (TextView) view
					.findViewById(R.id.tv_detail_lidiandate);
			TextView tv_jiage = (TextView) view
					.findViewById(R.id.tv_detail_jiage);
			TextView tv_zhujiwan = (TextView) view
					.findViewById(R.id.tv_detail_zhujiwan);
			

			tv_fangxing
					.setText(room.getRoomno() + "（" + room.getRoomtypename() + "）");
			String statusCode = room.getOrderstatuscode();
			// Each row's status toggles its own labels but also the two shared buttons, so the
			// last row decides them: rows R then S leave btn_tuifang visible and btn_banruzhu
			// gone. A code other than R, S, L or D leaves the labels at their layout defaults and
			// the buttons as before.
			if (statusCode.equals("R")) {
				tv_yiyuding.setVisibility(View.VISIBLE);
				tv_yiruzhu.setVisibility(View.GONE);
				tv_yilidian.setVisibility(View.GONE);
				tv_yishanchu.setVisibility(View.GONE);
				btn_tuifang.setVisibility(View.GONE);
				btn_banruzhu.setVisibility(View.VISIBLE);
			} else if (statusCode.equals("S")) {
				tv_yiyuding.setVisibility(View.GONE);
				tv_yiruzhu.setVisibility(View.VISIBLE);
				tv_yilidian.setVisibility(View.GONE);
				tv_yishanchu.setVisibility(View.GONE);
				btn_tuifang.setVisibility(View.VISIBLE);
				btn_banruzhu.setVisibility(View.GONE);
			} else if (statusCode.equals("L")) {
				tv_yiyuding.setVisibility(View.GONE);
				tv_yiruzhu.setVisibility(View.GONE);
				tv_yilidian.setVisibility(View.VISIBLE);
				tv_yishanchu.setVisibility(View.GONE);
				btn_tuifang.setVisibility(View.GONE);
				btn_banruzhu.setVisibility(View.GONE);
			} else if (statusCode.equals("D")) {
				tv_yiyuding.setVisibility(View.GONE);
				tv_yiruzhu.setVisibility(View.GONE);
				tv_yilidian.setVisibility(View.GONE);
				tv_yishanchu.setVisibility(View.VISIBLE);
				btn_tuifang.setVisibility(View.GONE);
				btn_banruzhu.setVisibility(View.GONE);
			}

			tv_name.setText(room.getGuestname());
			tv_phone.setText(room.getGuestmobile());
			tv_card.setText(room.getGuestcerno());

			// Keeps the first 10 characters of each timestamp. A date string shorter than that
			// throws, and AfterDataOrder catches it, so nothing after this row is drawn.
			String str_sdate = room.getCheckindate().substring(0, 10);
			String str_edate = room.getCheckoutdate().substring(0, 10);
			
			if(order_type == 1){
				// Hourly orders keep 16 characters so the time part survives; hoursBetween then
				// counts hours, e.g. a start and end three hours apart show 住3小时.
				str_sdate = room.getCheckindate().substring(0, 16);
				str_edate = room.getCheckoutdate().substring(0, 16);
				
				int i_hours = DateUtil.hoursBetween(DateUtil.getCalendarClock(str_sdate), DateUtil.getCalendarClock(str_edate));
				tv_zhujiwan.setText("住"+i_hours+"小时"); 
			}else{
				// Counts whole nights between the two dates: dates three days apart show 住3晚.
				int i_days = DateUtil.daysBetween(DateUtil.getCalendar(str_sdate),
						DateUtil.getCalendar(str_edate)); 
				tv_zhujiwan.setText("住"+i_days+"晚"); 
			}
			
			tv_ruzhudate.setText(str_sdate);
			
			tv_lidiandate.setText(str_edate);
			tv_jiage.setText(room.getOrderamount());

			line_rooms.addView(view);
		}

		JSONArray jsonA_prices = jsonObjectAll.getJSONArray("amountlist");

		LinearLayout line_price = (LinearLayout) findViewById(R.id.line_detail_all_price);
		line_price.removeAllViews();

		// The payment section is hidden when amountlist is empty, so it takes no space.
		if (jsonA_prices.length() > 0) {
			line_price.setVisibility(View.VISIBLE);
			for (int i = 0; i < jsonA_prices.length(); i++) {
				JSONObject jsonC = jsonA_prices.getJSONObject(i);

				OrderAmount orderAmount = new OrderAmount(jsonC);

				View view = getLayoutInflater().inflate(
						R.layout.detail_price_item, null);

				TextView tv_shoukuan = (TextView) view
						.findViewById(R.id.tv_detail_shoukuan);
				TextView tv_jin = (TextView) view
						.findViewById(R.id.tv_detail_jin);
				TextView tv_paytype = (TextView) view
						.findViewById(R.id.tv_detail_paytype);
				TextView tv_caiwu = (TextView) view
						.findViewById(R.id.tv_detail_caiwubeizhu);
				tv_shoukuan.setText(orderAmount.getAccounttypaname());
				String str_skid = orderAmount.getAmounttype();
				// Type "F" rows show the fee; every other type shows the amount.
				if (str_skid.equals("F")) {
					String s_fee = orderAmount.getFee() + "";
					tv_jin.setText(s_fee);
				} else {
					String s_amount = orderAmount.getAmount() + "";
					tv_jin.setText(s_amount);
				}
				tv_paytype.setText(orderAmount.getPaytypename());
				tv_caiwu.setText(orderAmount.getRemark());

				line_price.addView(view);
			}
		} else {
			line_price.setVisibility(View.GONE);
		}

		JSONObject jsonObject_order = jsonObjectAll.getJSONObject("orderentity");

		OrderEntity orderEntity = new OrderEntity(jsonObject_order);

		TextView tv_zhuantai = (TextView) findViewById(R.id.tv_detail_zhuangtai);
		TextView tv_orderid = (TextView) findViewById(R.id.tv_detail_orderid);
		TextView tv_from = (TextView) findViewById(R.id.tv_detail_from);
		TextView tv_zonge = (TextView) findViewById(R.id.tv_detail_zonge);
		TextView tv_yishou = (TextView) findViewById(R.id.tv_detail_yishou);
		TextView tv_bujiao = (TextView) findViewById(R.id.tv_detail_bujiao);
		TextView tv_guishu = (TextView) findViewById(R.id.tv_detail_guishu);
		TextView tv_beizhu = (TextView) findViewById(R.id.tv_detail_beizhu);

		String str_zhuangtai = "";
		// Only a value of exactly 1 gets the first label; 0 or any other value gets the second.
		if (orderEntity.getSurestaus() == 1) {
			str_zhuangtai = "已确认";
		} else {
			str_zhuangtai = "未确认";
		}

		tv_zhuantai.setText(str_zhuangtai);
		tv_orderid.setText(orderEntity.getId());
		tv_from.setText(orderEntity.getBizsource());
		tv_zonge.setText(orderEntity.getOrdertotelamount() + "");
		tv_yishou.setText(orderEntity.getOrderdeposit() + "");
		// The outstanding figure is total minus deposit, e.g. a total of 500 with 200 deposited
		// shows 300.
		tv_bujiao.setText((orderEntity.getOrdertotelamount()
				- orderEntity.getOrderdeposit())
				+ "");
		tv_guishu.setText(orderEntity.getPerbelong());
		tv_beizhu.setText(orderEntity.getRemark());

	}

	/**
	 * Shows the shared loading dialog, creating it only on the first call.
	 */
	public void BeforeData() {

		if (qDialog == null) {
			qDialog = new SolravikLoadingDialog(DetailActivity.this,
					R.layout.solravik_loading_dialog, R.style.FullHeightDialog);
		}
		qDialog.show();
	}

	/**
	 * An AsyncTask instance runs only once, so each load, including refreshData, builds a new
	 * OrderTask.
	 */
	private class OrderTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			BeforeData();
		}

		@Override
		protected String doInBackground(String... para) {
			// para[0] is the action path, which also selects the request parameters in
			// GetHttpDataOrder.
			return GetHttpDataOrder(para[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			// Dismissed before any outcome is handled, so the dialog closes on failure too.
			if (qDialog != null) {
				qDialog.dismiss();
			}

			// GetHttpDataOrder returns the string "hosterror" when the request throws, so this
			// check separates a transport failure from a server reply. A transport failure gets
			// the generic request_failed toast here.
			if (result.equals("hosterror") || result == "hosterror") {
				Toast.makeText(DetailActivity.this,
						getString(R.string.request_failed), App.TOAST).show();
				return;
			}

			AfterDataOrder(result);
		}
	}

	/**
	 * A reply without "code" is treated as an error and its "message" is shown. Code "0" means
	 * success; any other code shows the server message.
	 */
	private void AfterDataOrder(String myString) {

		// Any exception from parsing or rendering, including a missing JSON field, is caught here.
		// It is logged and the generic request_failed toast is shown.
		try {
			JSONObject jsonObject = new JSONObject(myString);

			if (!jsonObject.has("code")) {
				String message_s = jsonObject.getString("message");

				Toast.makeText(DetailActivity.this, message_s, App.TOAST).show();
				return;
			}

			if (jsonObject.getString("code").equals("0")) {
				// Only the get-info action has a renderer; a success for any other action shows
				// nothing.
				if (action_now.equals(action_get_info)) {
					LogUtil.d(TAG + "_after", action_now);
					afterOrder(jsonObject);
				}
			} else {
				String message_s = jsonObject.getString("message");
				Toast.makeText(DetailActivity.this, message_s, App.TOAST).show();
			}

		} catch (Exception e) {
			LogUtil.e(TAG + "_after", e.toString());
			Toast.makeText(DetailActivity.this,
					getString(R.string.request_failed), App.TOAST).show();
		}
	}

	/**
	 * Runs on the background thread and returns the raw reply, or "hosterror" when the request
	 * throws. It also records the action in action_now before posting.
	 */
	private String GetHttpDataOrder(String para) {

		Map<String, String> param = new HashMap<String, String>();

		action_now = para;

		if (para.equals(action_get_info)) {
			// Only the get-info action carries a parameter, the order id under the key "Id".
			param.put("Id", orderid);
		}

		String myString = "";
		String post_url = "https://pms.example/" + para;
		// The joined URL is built only for the log line; the post itself sends the base URL and
		// the parameter map.
		String string = HttpManager.GetFullUrl(param, post_url);
		LogUtil.d(TAG + "_url", string);
		try {
			myString = HttpManager.postRequestToken(this, post_url, param);
			LogUtil.d(TAG + "_result", myString);
		} catch (Exception e) {
			myString = "hosterror";
			LogUtil.e(TAG + "_http", e.toString());
		}
		return myString;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 201 and 202 reload whatever resultCode is, so a cancelled edit also refreshes. Other
		// request codes are ignored.
		switch (requestCode) {
		case request_code_busi:
		case request_code_quick:
			refreshData();
			break;
		}

	}

	/**
	 * Reloads with the same orderid.
	 */
	private void refreshData() {
		OrderTask orderTask = new OrderTask();
		orderTask.execute(action_get_info);
	}
}
