/*
 * Shows two tabbed lists fetched from a remote service: system messages and booking messages. Each
 * onResume starts an OrderTask for the system list. When that response has code "0",
 * AfterDataOrder fills the system list and starts a second OrderTask for the booking list. The
 * tasks share the activity's action_now field and loading dialog, and the adapters share one
 * inflater. The radio group only switches which list panel is visible.
 */
package com.solravik.newpms.ui;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.solravik.newpms.App;
import com.solravik.newpms.R;
import com.solravik.newpms.http.HttpManager;
import com.solravik.newpms.util.DateUtil;
import com.solravik.newpms.util.LoadImageSd;
import com.solravik.newpms.util.LogUtil;
import com.solravik.newpms.util.SolravikLoadingDialog;
import com.solravik.newpms.util.Utility;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 *	新的消息
 */

public class NewMsgActivity extends BaseActivity {
	private String TAG = "NewMsgActivity";

	/**
	 * Endpoint paths that GetHttpDataOrder appends to the base URL; action_get_sys also serves as
	 * the marker AfterDataOrder compares against.
	 */
	private String action_get_sys = "remind/GetMessageSystemList";// 系统消息
	private String action_get_order = "crs/GetNoReadOrderList";// 预订消息

	private RadioButton rdiSys, rdiOrder;
	private LinearLayout lineSys, lineOrder, line_sys_none, line_order_none;
	private ListView lvSys, lvOrder;

	private SolravikLoadingDialog qDialog;

	/**
	 * Sent as the "Types" parameter on every request except the system-list one.
	 */
	private String order_types = "0";// 获取未读的预约

	/**
	 * Holds the action of the response being handled; onPostExecute sets it just before
	 * AfterDataOrder, which compares it with action_get_sys to choose the target list.
	 */
	private String action_now = action_get_sys;

	/**
	 * Created lazily by the first HotelsMsgAdapter and then reused by every later adapter.
	 */
	private LayoutInflater inflater;
	LoadImageSd loadImageSd = new LoadImageSd();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_msg);
		LogUtil.d(TAG, "start");

		init();
	}

	private void init() {

		// 单选activity
		RadioGroup rdgMsg = (RadioGroup) findViewById(R.id.rdgMsg);
		rdiSys = (RadioButton) findViewById(R.id.rdi_system);
		rdiOrder = (RadioButton) findViewById(R.id.rdi_order);
		rdiSys.setButtonDrawable(android.R.color.transparent);
		rdiOrder.setButtonDrawable(android.R.color.transparent);

		lineSys = (LinearLayout) findViewById(R.id.line_system);
		lineOrder = (LinearLayout) findViewById(R.id.line_order);

		line_sys_none = (LinearLayout) findViewById(R.id.line_msg_sys_none);
		line_order_none = (LinearLayout) findViewById(R.id.line_msg_order_none);

		lvSys = (ListView) findViewById(R.id.lv_system);
		lvOrder = (ListView) findViewById(R.id.lv_order);

		// The change listener tells the two buttons apart by these tags rather than by view id.
		rdiSys.setTag("sys");
		rdiOrder.setTag("order");

		rdgMsg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkId) {
				// checkId is the id of the button that just became checked, so its tag picks the
				// visible panel.
				RadioButton tempButton = (RadioButton) findViewById(checkId);
				if (tempButton.getTag().toString().equals("sys")) {
					lineSys.setVisibility(View.VISIBLE);
					lineOrder.setVisibility(View.GONE);
					rdiSys.setTextColor(getResources().getColor(R.color.white));
					rdiOrder.setTextColor(getResources().getColor(R.color.trans_white));
				} else {
					lineSys.setVisibility(View.GONE);
					lineOrder.setVisibility(View.VISIBLE);
					rdiSys.setTextColor(getResources().getColor(R.color.trans_white));
					rdiOrder.setTextColor(getResources().getColor(R.color.white));
				}
				LogUtil.d(TAG + "-checkId", checkId + ",tag:" + tempButton.getTag() + "," + tempButton.getText());
			}
		});
	}

	/**
	 * The dialog is built once and reused; each task's onPreExecute shows it again, so the chained
	 * booking request reopens it after the system request closed it.
	 */
	public void BeforeData() {
		// 显示loading
		if (qDialog == null) {
			qDialog = new SolravikLoadingDialog(this, R.layout.solravik_loading_dialog, R.style.FullHeightDialog);
		}
		qDialog.show();

	}

	// 获取数据后--加载列表（预订）
	private void AfterDataOrder(String returnMsg) {

		try {
			JSONObject jsonObject = new JSONObject(returnMsg);

			if (jsonObject.has("code")) {
				if (jsonObject.getString("code").equals("0")) {
					// A system response fills lvSys with adapter type 0; any other action fills
					// lvOrder with type 1.
					if (action_now.equals(action_get_sys)) {

						JSONArray jsonArray = jsonObject.getJSONArray("result");
						HotelsMsgAdapter hotelsMsgAdapter = new HotelsMsgAdapter(this, jsonArray, 0);
						lvSys.setAdapter(hotelsMsgAdapter);
						// An empty result array shows the "none" placeholder instead of hiding it.
						if (jsonArray.length() > 0) {
							line_sys_none.setVisibility(View.GONE);
						} else {
							line_sys_none.setVisibility(View.VISIBLE);
						}

						// 获取第二个 预订未读
						OrderTask orderTask = new OrderTask();
						// The booking list is requested only after a system response with code
						// "0", so a failed system request leaves the booking list unloaded.
						orderTask.execute(action_get_order);

					} else {
						JSONArray jsonArray = jsonObject.getJSONArray("result");
						HotelsMsgAdapter hotelsMsgAdapter = new HotelsMsgAdapter(this, jsonArray, 1);
						lvOrder.setAdapter(hotelsMsgAdapter);
						if (jsonArray.length() > 0) {
							line_order_none.setVisibility(View.GONE);
						} else {
							line_order_none.setVisibility(View.VISIBLE);
						}
					}

				} else {
					// A non-"0" code shows the server's message; if "message" is absent, getString
					// throws and the catch below shows request_failed instead.
					Toast.makeText(this, jsonObject.getString("message"), App.TOAST).show();
				}

			} else {
				Toast.makeText(this, jsonObject.getString("message"), App.TOAST).show();
			}

		} catch (Exception e) {
			// Reached on a body that is not JSON, a missing "result" array, or a missing "message"
			// field.
			LogUtil.e(TAG + "_parse", e.toString());
			Toast.makeText(this, getString(R.string.request_failed), App.TOAST).show();
		}

	}

	// 获取预订的数据
	private String GetHttpDataOrder(String action) {
		Map<String, String> map = new HashMap<String, String>();
		// For action_get_sys the map stays empty, so the post carries no form fields.
		if (!action.equals(action_get_sys)) {
			map.put("Types", order_types);
		}

		String post_url = "https://pms.example/" + action;
		LogUtil.d(TAG + "_url", HttpManager.GetFullUrl(map, post_url));
		String result;
		try {
			result = HttpManager.postRequestToken(this, post_url, map);
			LogUtil.d(TAG + "_result", result);
		} catch (Exception e) {
			// Network failure is reported to onPostExecute as this marker string instead of an
			// exception.
			result = "hosterror";
			LogUtil.e(TAG + "_http", e.toString());
		}
		return result;
	}

	// 预订列表
	private class OrderTask extends AsyncTask<String, Void, String> {
		/**
		 * Filled in doInBackground so onPostExecute can tell which request this response answers.
		 */
		private String action;

		@Override
		protected void onPreExecute() {
			BeforeData();
		}

		@Override
		protected String doInBackground(String... params) {
			action = params[0];
			return GetHttpDataOrder(params[0]);
		}

		@Override
		protected void onPostExecute(String returnMsg) {
			// The dialog is closed before the result is checked, so it closes on both success and
			// failure.
			if (qDialog != null) {
				qDialog.dismiss();
			}
			if (returnMsg.equals("hosterror") || returnMsg == "hosterror") {
				Toast.makeText(NewMsgActivity.this, getString(R.string.request_failed), App.TOAST).show();
			} else {
				// Set on the UI thread from this task's own request, so the response fills its own list.
				action_now = action;
				AfterDataOrder(returnMsg);
			}
		}
	}

	// 消息适配器
	class HotelsMsgAdapter extends BaseAdapter {

		private JSONArray data = null;
		private Context context;
		/**
		 * 0 renders system messages (date and text only), 1 renders booking messages with the
		 * stay-details line.
		 */
		private int type = 0;

		public HotelsMsgAdapter(Context c, JSONArray data, int type) {
			// Only the first adapter's context is used to create the shared inflater.
			if (inflater == null) {
				inflater = LayoutInflater.from(c);
			}
			this.data = data;
			context = c;
			this.type = type;
		}

		@Override
		public int getCount() {
			// A null array yields zero rows.
			return (data == null) ? 0 : data.length();
		}

		@Override
		public Object getItem(int position) {
			// Returns null when the index is outside the array.
			Object item = null;
			try {
				item = data.get(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return item;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			HolderView holder = null;

			// A recycled row reuses its holder; a row with no tag is inflated afresh.
			if (view == null || view.getTag() == null) {
				holder = new HolderView();
				view = inflater.inflate(R.layout.new_msg_item, null);
				holder.imgIndex = (ImageView) view.findViewById(R.id.img_msg_index);// 未读小点
				holder.tvTitle = (TextView) view.findViewById(R.id.tv_msg_title);
				holder.tvDate = (TextView) view.findViewById(R.id.tv_msg_date);
				holder.tvContent = (TextView) view.findViewById(R.id.tv_msg_content);
				holder.tvXiangxi = (TextView) view.findViewById(R.id.tv_msg_xiangxi);
				view.setTag(holder);
			} else {
				holder = (HolderView) view.getTag();
			}

			JSONObject jsonMsg;

			try {
				if (type == 0) {
					// type=0,系统消息
					jsonMsg = new JSONObject(data.get(position).toString());
					holder.tvDate.setText(jsonMsg.getString("createon"));

					holder.tvContent.setText(jsonMsg.getString("message"));
					// System rows hide the details line, which a booking row would otherwise have
					// shown.
					holder.tvXiangxi.setVisibility(View.GONE);
				} else {

					// type=1，预订消息
					jsonMsg = new JSONObject(data.get(position).toString());
					holder.tvTitle.setText(jsonMsg.getString("bizsource"));
					holder.tvDate.setText(jsonMsg.getString("createon"));
					holder.tvContent.setText(jsonMsg.getString("guestname") + " " + jsonMsg.getString("guestmobile"));
					/*
					 * 入住+roomno （+roomtypename）+ 2晚
					 */
					String checkindate = jsonMsg.getString("checkindate");
					String checkoutdate = jsonMsg.getString("checkoutdate");
					Calendar calCheckIn = DateUtil.getCalendar(checkindate);
					Calendar calCheckOut = DateUtil.getCalendar(checkoutdate);
					String yueriDate = DateUtil.getYueriDate(calCheckIn);
					// Strips a leading zero from the month; for a value such as "03月05日" this
					// gives "3月05日".
					if (yueriDate.indexOf("0") == 0) {
						yueriDate = yueriDate.substring(1);
					}

					// 除掉10月0 这种的0
					int i_yue = yueriDate.indexOf("月");
					// Strips a zero right after 月: for "3月05日", i_yue is 1 and the zero sits at
					// index 2, giving "3月5日". For "10月10日" the first zero after index 2 is at
					// index 4, not 3, so the string is left unchanged.
					if (yueriDate.indexOf("0", i_yue + 1) == i_yue + 1) {
						yueriDate = yueriDate.substring(0, i_yue + 1) + yueriDate.substring(i_yue + 2);
					}

					// The night count is the day difference between the check-in and check-out
					// calendars.
					int i_days = DateUtil.daysBetween(calCheckIn, calCheckOut);
					String strRuzhu = yueriDate + "入住 " + jsonMsg.getString("roomno") + " ("
							+ jsonMsg.getString("roomtypename") + ") " + i_days + "晚";
					holder.tvXiangxi.setText(strRuzhu);
					holder.tvXiangxi.setVisibility(View.VISIBLE);
				}

			} catch (JSONException e) {
				// A missing field stops filling at that point, and the row is returned with only
				// the fields set before it.
				Utility.log(TAG, e.toString());
			} catch (OutOfMemoryError e) {
				Utility.log(TAG, e.toString());
			}
			return view;
		}

	}

	/**
	 * Cached in each row view's tag so getView skips the findViewById lookups when a row is
	 * recycled.
	 */
	class HolderView {
		ImageView imgIndex;// 未读小点
		TextView tvTitle;
		TextView tvDate;
		TextView tvContent;
		TextView tvXiangxi;

	}

	@Override
	public void onResume() {

		super.onResume();
		Log.d(TAG + "_onResume", "1");

		// Every resume reloads both lists, starting with the system list.
		OrderTask orderTask = new OrderTask();
		orderTask.execute(action_get_sys);
	}

}
