/*
 * Shows the current hotel's room types as a list of tappable entries with their room numbers, and
 * opens screens to add or edit room types and to add, edit or delete the hotel. OrderTask posts
 * one action to the server, and AfterDataOrder picks the handler from action_now. A room-type
 * reply rebuilds the list and also starts a hotel-info fetch, whose result feeds the edit-hotel
 * screen. A delete reloads the hotel list, stores its first hotel and switches to it through
 * ChangeTask. A pick in the hotel popup also runs ChangeTask, and its reply either saves the pick
 * and reloads the list or puts the saved hotel back on screen.
 */
package com.solravik.newpms.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.solravik.newpms.App;
import com.solravik.newpms.R;
import com.solravik.newpms.adapter.HotelNameAdapter;
import com.solravik.newpms.http.HttpManager;
import com.solravik.newpms.util.BamAutoLineView;
import com.solravik.newpms.util.BaseFunction;
import com.solravik.newpms.util.ListViewAdaptWidth;
import com.solravik.newpms.util.LogUtil;
import com.solravik.newpms.util.SolravikLoadingDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 酒店房型管理.
 *
 */
public class FangxingActivity extends BaseActivity {

	private String TAG = "FangxingActivity";
	/**
	 * 看用哪个接口
	 */
	private String action_now = "";
	/**
	 * Each action is a path that GetHttpDataOrder appends to the base URL, and AfterDataOrder
	 * compares action_now against these strings to choose a handler.
	 */
	private String action_get_user = "user/getByUserId"; // 用户信息
	private String action_get_fangxing = "roomType/getRoomTypeList";// 房形列表
	private String action_get_kezhan = "hotel/getHotelInfo";// 客栈信息
	private String action_delete = "hotel/delete"; //删除客栈
	private String action_get_hotels = "hotel/getUserHotelDrop"; //切换客栈


	/**
	 * Created on the first BeforeData call and then reused for every request, so a single dialog
	 * is shown and dismissed by all tasks.
	 */
	private SolravikLoadingDialog qDialog;

	/**
	 * Both request codes get the same handling in onActivityResult: the hotel views are rebuilt
	 * and the room-type list is reloaded.
	 */
	private final int request_code_fangxing = 501;
	private final int request_code_kezhan = 502;

	/**
	 * Holds the "result" of the hotel-info reply as a string. It stays empty until that fetch
	 * succeeds, so the edit-hotel screen may receive an empty string.
	 */
	private String str_json_kezhan = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fangxing_list);
		LogUtil.d(TAG, "start");

		init();

	}

	//初始化
	private void init() {
		// 标题
		View v_head = findViewById(R.id.ind_head);
		TextView tv_title = (TextView) v_head.findViewById(R.id.tv_head_title);
		tv_title.setText("客栈及房型");

		// 返回
		LinearLayout line_btn_back = (LinearLayout) v_head.findViewById(R.id.line_btn_back);
		line_btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Both branches finish, so boolHotelHasChanged does not change what the back
				// button does.
				if(boolHotelHasChanged){
					finish();
				}else{
					finish();
				}
			}
		});
		line_btn_back.setVisibility(View.VISIBLE);
		//切换客栈
		initHotels();

		//房型列表
		OrderTask orderTask = new OrderTask();
		// action_now must be set before execute because onPreExecute calls BeforeData, which reads
		// it to decide whether to show the loading dialog.
		action_now = action_get_fangxing;
		orderTask.execute(action_get_fangxing);

		// 添加房型
		LinearLayout line_add = (LinearLayout) findViewById(R.id.line_fangxing_add_new);
		line_add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(FangxingActivity.this, FangxingBusiActivity.class);
				intent.putExtra("function", "insert");
				startActivityForResult(intent, request_code_fangxing);
			}
		});

		//添加客栈
		TextView tv_add_kezhan = (TextView) findViewById(R.id.tv_fangxing_add_kezhan);
		tv_add_kezhan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(FangxingActivity.this, KezhanBusiActivity.class);
				intent.putExtra("function", "insert");
				startActivityForResult(intent, request_code_kezhan);
			}
		});

		//修改客栈
		TextView tv_modify_kezhan = (TextView) findViewById(R.id.tv_fangxing_modify_kezhan);
		// Passes the stored hotel-info JSON to the edit screen as "str_json_kz"; the same screen
		// gets no JSON for "insert".
		tv_modify_kezhan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(FangxingActivity.this, KezhanBusiActivity.class);
				intent.putExtra("str_json_kz", str_json_kezhan);
				intent.putExtra("function", "xiugai");
				startActivityForResult(intent, request_code_kezhan);
			}
		});

		//删除客栈
		LinearLayout line_del = (LinearLayout) findViewById(R.id.line_fangxing_delete);
		line_del.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The positive button carries the cancel text with no listener, and the confirm
				// text sits on the negative button, so only the negative button starts the delete.
				AlertDialog.Builder builder = new AlertDialog.Builder(FangxingActivity.this).setMessage("确认删除当前客栈吗？");
				builder.setTitle("提示");
				builder.setPositiveButton(FangxingActivity.this.getString(R.string.cancel), null);
				builder.setNegativeButton(FangxingActivity.this.getString(R.string.sure), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						OrderTask busiTask = new OrderTask();
						// action_delete is not excluded in BeforeData, so the loading dialog shows
						// during the delete, and a success leads on to refreshHotels.
						action_now = action_delete;
						busiTask.execute(action_delete);
					}
				});
				builder.create().show();
			}
		});
	}


	/**
	 * 切换客栈.
	 */
	private HotelNameAdapter hotelNameAdapter;
	private ListViewAdaptWidth lvPopup;
	public PopupWindow popupWindowHotel;
	private TextView tvHotelName;
	/**
	 * The current* fields mirror what is on screen and in the popup, and restoreSavedHotel resets
	 * the id from storage. The change* fields keep the pending pick until ChangeTask's reply
	 * decides whether to save it.
	 */
	private String currentHotelId = "";
	private String currentHotelName = "";
	private String currentHotelList = "";
	private String changeHotelId = "";
	private String changeHotelName = "";
	private String changeHotelList = "";
	private JSONArray jsonArrayHotel = new JSONArray();
	/**
	 * Reads the stored hotel id, name and list, then rebuilds the popup. Calling it again after a
	 * reload or a child screen picks up any newly saved list.
	 */
	private void initHotels(){
		tvHotelName = (TextView) findViewById(R.id.tv_home_hotelname);
		currentHotelName = BaseFunction.GetCurHotelName(this);
		currentHotelId = BaseFunction.GetCurHotelId(this);
		currentHotelList = BaseFunction.GetCurHotelList(this);
		initHotelPop();
		tvHotelName.setText(currentHotelName);
		tvHotelName.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (popupWindowHotel.isShowing()) {
					popupWindowHotel.dismiss();
				} else {
					popupWindowHotel.showAsDropDown(tvHotelName);
					setBgTrans(0);
				}
			}
		});
	}

	/**
	 * Builds a new popup each time from currentHotelList. If that string is not a JSON array, the
	 * parse error is only printed, and the previous jsonArrayHotel (empty at first) fills the
	 * popup.
	 */
	private void initHotelPop() {
		try {
			jsonArrayHotel = new JSONArray(currentHotelList);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		View view = LayoutInflater.from(this).inflate(
				R.layout.popup_listview, null);
		hotelNameAdapter = new HotelNameAdapter(this,
				jsonArrayHotel);
		hotelNameAdapter.setOnChangeListener(new HotelNameAdapter.onChangeListener() {
			@Override
			public void changeClick(View v) {
				// The adapter's row view carries the hotel id under tag_f and its name under
				// tag_ff. These are read with toString, so a missing tag would throw here.
				String pickedHotelId = v.getTag(R.id.tag_f).toString();
				String pickedHotelName = v.getTag(R.id.tag_ff).toString();
				// Picking the hotel already shown sends no request and only closes the popup.
				if(!pickedHotelId.equals(currentHotelId)){
					currentHotelId = pickedHotelId;
					tvHotelName.setText(pickedHotelName);

					changeHotelId = pickedHotelId;
					// is_deleted = 0 marks this as a user pick, so a successful switch saves
					// changeHotelId, name and list. The name is updated on screen at once and is
					// rolled back by restoreSavedHotel on failure.
					is_deleted = 0;
					changeHotelName = pickedHotelName;
					changeHotelList = currentHotelList;

					ChangeTask changeTask = new ChangeTask();
					changeTask.execute(pickedHotelId);
				}
				popupWindowHotel.dismiss();
			}
		});

		lvPopup = (ListViewAdaptWidth) view.findViewById(R.id.lv_popup);
		lvPopup.setAdapter(hotelNameAdapter);
		// -2 is the wrap-content size for both width and height. The focusable flag and a
		// background drawable let a touch outside dismiss it.
		popupWindowHotel = new PopupWindow(view,
				-2, -2, true);
		// 点击其他地方消失
		popupWindowHotel.setOutsideTouchable(true);
		// Dismissing by any path runs the listener below, which hides the dimming layer that the
		// name click showed.
		popupWindowHotel.setBackgroundDrawable(new BitmapDrawable());
		popupWindowHotel.setFocusable(true);
		popupWindowHotel.setContentView(view);
		popupWindowHotel.update();
		popupWindowHotel
				.setOnDismissListener(new PopupWindow.OnDismissListener() {
					@Override
					public void onDismiss() {
						setBgTrans(8);
					}
				});

	}

	/**
	 * Takes a View visibility constant: the callers pass 0 (VISIBLE) when opening the popup and 8
	 * (GONE) on dismiss.
	 */
	private void setBgTrans(int visible){
		LinearLayout lineBg = (LinearLayout) findViewById(R.id.line_bg_trans);
		lineBg.setVisibility(visible);
	}


	/**
	 * Expects "result" to be an array of objects with roomcount, roomtypename, price and a
	 * listroomno array of {roomno}. A missing key throws to AfterDataOrder, which shows the
	 * request-failed toast, and rows built so far remain.
	 */
	private void afterOrder(JSONObject jsonObject) throws JSONException {
		JSONArray jsonArray = jsonObject.getJSONArray("result");

		LinearLayout line_fangxing_all = (LinearLayout) findViewById(R.id.line_fangxing_all);
		// Clearing first keeps a reload from stacking a second copy of every row.
		line_fangxing_all.removeAllViews();

		for(int i=0;i<jsonArray.length();i++){
			JSONObject jsonItem = jsonArray.getJSONObject(i);

			View view = getLayoutInflater().inflate(R.layout.fangxing_item, null);

			// 房型名字，价格，房间数
			TextView tv_name = (TextView) view.findViewById(R.id.tv_fangxing_name);
			TextView tv_jiage = (TextView) view.findViewById(R.id.tv_fangxing_jiage);
			BamAutoLineView bam_rooms = (BamAutoLineView) view.findViewById(R.id.bam_fangxing_list);

			LinearLayout line_item = (LinearLayout) view.findViewById(R.id.line_fangxing_item);
			// The whole item JSON rides on the row as a tag and is handed to the edit screen as
			// "str_json_fx", so that screen gets every field of the reply.
			line_item.setTag(R.id.tag_f, jsonItem.toString());
			line_item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String str_json = v.getTag(R.id.tag_f).toString();

					Intent intent = new Intent(FangxingActivity.this, FangxingBusiActivity.class);
					intent.putExtra("str_json_fx", str_json);
					intent.putExtra("function", "xiugai");
					startActivityForResult(intent, request_code_fangxing);
				}
			});

			// For example, roomtypename "Double" with roomcount 3 shows "Double (3间)". The count
			// comes from the server and is not taken from the length of listroomno.
			int room_num = jsonItem.getInt("roomcount");
			tv_name.setText(jsonItem.getString("roomtypename")+" ("+room_num+"间)");
			tv_jiage.setText(jsonItem.getString("price"));

			// 房间列表
			JSONArray jsonRooms = jsonItem.getJSONArray("listroomno");
			// One small view per room number goes into the auto-wrapping container of this row.
			for(int j=0;j<jsonRooms.length();j++){
				View i_view = getLayoutInflater().inflate(R.layout.fangxing_room_item, null);
				TextView tv_item = (TextView) i_view.findViewById(R.id.tv_fx_room_tv);
				tv_item.setText(jsonRooms.getJSONObject(j).getString("roomno"));
				bam_rooms.addView(i_view);
			}

			line_fangxing_all.addView(view);
		}
	}

	/**
	 * Sets action_get_hotels, which BeforeData excludes, so this reload shows no loading dialog.
	 */
	private void refreshHotels(){
		OrderTask busiTask = new OrderTask();
		action_now = action_get_hotels;
		busiTask.execute(action_get_hotels);
	}
	/**
	 * Takes index 0 as the new current hotel. For an empty or malformed reply, the exception is
	 * only logged, and the screen keeps the deleted hotel's name.
	 */
	private void afterGetHotels(JSONObject jsonObject) {
		try {
			JSONArray jsonArrayHotel = jsonObject.getJSONArray("result");
			String name = jsonArrayHotel.getJSONObject(0).getString("hotelname");
			currentHotelId = jsonArrayHotel.getJSONObject(0).getString("id");
			currentHotelName = name;
			currentHotelList = jsonArrayHotel.toString();
			BaseFunction.SaveCurHotelId(FangxingActivity.this, currentHotelId);
			BaseFunction.SaveCurHotelName(FangxingActivity.this, currentHotelName);
			BaseFunction.SaveCurHotelList(FangxingActivity.this, currentHotelList);
			// The id, name and list are saved before ChangeTask runs, so the popup rebuilt here
			// already lists the remaining hotels.
			initHotels();

			ChangeTask changeTask = new ChangeTask();
			changeTask.execute(currentHotelId);
			// Setting the flag after execute still takes effect: onPostExecute runs later on the
			// UI thread, so AfterDataChange sees 1 and skips saving the change* fields, which hold
			// values from an earlier pick.
			is_deleted = 1;
		} catch (Exception e) {
			LogUtil.d(TAG + "_" + "afterGetHotels", e.toString());
		}
	}


	/**
	 * 下面三个方法是一组的
	 */
	// 显示进度条
	public void BeforeData() {

		// ChangeTask clears action_now before calling here, so a hotel switch always shows the
		// dialog.
		if (qDialog == null) {
			qDialog = new SolravikLoadingDialog(this, R.layout.solravik_loading_dialog, R.style.FullHeightDialog);
		}
		// The user, hotel-info and hotel-list calls run without the loading dialog; the hotel-info
		// fetch that follows a room-type list runs under the list's dialog.
		if (!action_now.equals(action_get_user) && !action_now.equals(action_get_kezhan)&& !action_now.equals(action_get_hotels)) {
			qDialog.show();
		}

	}

	/**
	 * Dispatches on action_now, so it must still hold the action of the request whose reply is
	 * being handled. Parse errors and a missing message key show the request-failed message.
	 */
	private void AfterDataOrder(String returnMsg) {
		try {
			JSONObject jsonObject = new JSONObject(returnMsg);

			// 返回的值里会有一个code
			if (jsonObject.has("code")) {
				// 0是成功
				if (jsonObject.getString("code").equals("0")) {
					// The hotel-info fetch starts before the list is built. It then runs with
					// action_now still set to the room-type action until its own onPostExecute
					// restores it.
					if (action_now.equals(action_get_fangxing)) {
						OrderTask orderTask = new OrderTask();
						orderTask.execute(action_get_kezhan);
						afterOrder(jsonObject);
					} else if (action_now.equals(action_get_kezhan)) {
						// The result is stored as text for the edit-hotel screen, and the view is
						// not changed.
						str_json_kezhan = jsonObject.getString("result");
					}else if(action_now.equals(action_get_hotels)){
						afterGetHotels(jsonObject);
					}else if(action_now.equals(action_delete)){
						// After a delete the list of hotels is fetched again, which in turn
						// switches to the first one left.
						refreshHotels();
					}
				} else {
					Toast.makeText(this, jsonObject.getString("message"), App.TOAST).show();
				}
			} else {
				Toast.makeText(this, jsonObject.getString("message"), App.TOAST).show();
			}
		} catch (Exception e) {
			// 转换出意外就提示
			Toast.makeText(this, getString(R.string.request_failed), App.TOAST).show();
		}
	}

	/**
	 * Sends an empty parameter map. The action is the only thing that varies, and the token is
	 * added by postRequestToken.
	 */
	private String GetHttpDataOrder(String action) {
		String result = "";
		Map<String, String> map = new HashMap<String, String>();
		// onPostExecute sets action_now from the task's own action before AfterDataOrder chooses
		// the handler.
		String post_url = "https://pmst.example/" + action;

		String urlAll = HttpManager.GetFullUrl(map, post_url);
		LogUtil.d(TAG + "_" + "url", urlAll);
		try {
			result = HttpManager.postRequestToken(this, post_url, map);
			LogUtil.d(TAG + "_" + "result", result);
		} catch (Exception e) {
			// Any network exception becomes the fixed string "hosterror", which onPostExecute
			// checks for before trying to parse JSON.
			result = "hosterror";
			LogUtil.e(TAG + "_" + "http", e.toString());
		}

		return result;
	}

	/**
	 * taskAction keeps this task's own action, because action_now is shared and may be overwritten
	 * by another request before this one returns.
	 */
	private class OrderTask extends AsyncTask<String, Void, String> {
		private String taskAction = "";

		@Override
		protected void onPreExecute() {
			BeforeData(); // 显示进度框
		}

		@Override
		protected String doInBackground(String... params) {
			// params[0] is recorded on the background thread but read only in onPostExecute, after
			// doInBackground has returned.
			taskAction = params[0];
			return GetHttpDataOrder(params[0]); // 开始交互，去后台获取数据
		}

		@Override
		protected void onPostExecute(String returnMsg) {
			// Restoring action_now here means AfterDataOrder and any request it starts see the
			// action of the reply being handled.
			action_now = taskAction;
			if (qDialog != null) {
				qDialog.dismiss(); // 关闭进度框
			}

			if (returnMsg.equals("hosterror") || returnMsg == "hosterror") {
				Toast.makeText(FangxingActivity.this, getString(R.string.request_failed), App.TOAST).show();

			} else {
				AfterDataOrder(returnMsg); // 更新界面方法
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// resultCode and data are not checked, so returning from a child screen reloads even when
		// nothing was saved.
		switch(requestCode){
			case request_code_fangxing:
				LogUtil.d(TAG + "_" + "onResult", "1");
				initHotels();
				refreshData();
				if (data != null) {
					Bundle bundle = data.getExtras();
				}
				break;
			case request_code_kezhan:
				LogUtil.d(TAG + "_" + "onResult", "2");
				initHotels();
				refreshData();
				if (data != null) {
					Bundle bundle = data.getExtras();
				}
				break;
		}

	}

	//刷新界面
	private void refreshData() {
		// Uses the same path as the first load in init: a room-type list, followed by a hotel-info
		// fetch on success.
		OrderTask orderTask = new OrderTask();
		action_now = action_get_fangxing;
		orderTask.execute(action_get_fangxing);
	}

	//切换客栈开始
	private Boolean boolHotelHasChanged = false;
	/**
	 * 0 means the switch came from a popup pick and must save the change* fields. 1 means it
	 * follows a delete, where afterGetHotels has already saved everything.
	 */
	private int is_deleted = 0;

	/**
	 * Posts hotel/changeHotel for one hotel id. Every failure path calls restoreSavedHotel, so the
	 * screen returns to the last saved hotel.
	 */
	public class ChangeTask extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			// Clearing action_now makes BeforeData show the dialog. It also means a later
			// AfterDataOrder depends on OrderTask restoring its own action.
			action_now = "";
			BeforeData(); // 显示进度框
		}

		@Override
		protected String doInBackground(String... params) {
			return GetHttpDataChange(params[0]); // 开始交互，去后台获取数据
		}

		@Override
		protected void onPostExecute(String returnMsg) {
			if (qDialog != null) {
				qDialog.dismiss(); // 关闭进度框
			}

			// A network failure puts the stored hotel back on screen, because the name was changed
			// before the request.
			if (returnMsg.equals("hosterror") || returnMsg == "hosterror") {
				restoreSavedHotel();
				Toast.makeText(FangxingActivity.this, getString(R.string.request_failed), App.TOAST).show();

			} else {
				AfterDataChange(returnMsg); // 更新界面方法
			}
		}
	}
	//下面3个一组
	public void AfterDataChange(String returnMsg) {
		try {
			JSONObject jsonObject = new JSONObject(returnMsg);

			// 返回的值里会有一个code
			if (jsonObject.has("code")) {
				// 0是成功
				if (jsonObject.getString("code").equals("0")) {
					// The server's message is shown whether result is true or false, and
					// getBoolean throws into the catch below if result is missing or not a
					// boolean.
					Boolean isSuccess = jsonObject.getBoolean("result");
					Toast.makeText(this, jsonObject.getString("message"), App.TOAST).show();
					// With code "0" but result false, the toast appears and the saved hotel is shown
					// again; nothing is saved and the list is not reloaded.
					if(isSuccess){
						boolHotelHasChanged = true;
						// For example, picking hotel B while A is saved: changeHotelId B and its
						// name are saved, and changeHotelList is the unchanged list from storage.
						if(is_deleted == 0){
							BaseFunction.SaveCurHotelId(FangxingActivity.this,changeHotelId);
							BaseFunction.SaveCurHotelName(FangxingActivity.this,changeHotelName);
							BaseFunction.SaveCurHotelList(FangxingActivity.this,changeHotelList);
						}
						// The room-type list is reloaded for the new hotel, and its success
						// triggers a new hotel-info fetch for the edit screen.
						refreshData();
					} else {
						restoreSavedHotel();
					}
				} else {
					restoreSavedHotel();
					Toast.makeText(this, jsonObject.getString("message"), App.TOAST).show();
				}
			} else {
				restoreSavedHotel();
				Toast.makeText(this, jsonObject.getString("message"), App.TOAST).show();
			}
		} catch (Exception e) {
			// 转换出意外就提示
			restoreSavedHotel();
			Toast.makeText(this, getString(R.string.request_failed), App.TOAST).show();
		}
	}

	/**
	 * Reads the id and name back from BaseFunction's stored values. It undoes the on-screen change
	 * only, and leaves the change* fields and the popup list as they are.
	 */
	private void restoreSavedHotel() {
		currentHotelId = BaseFunction.GetCurHotelId(this);
		tvHotelName.setText(BaseFunction.GetCurHotelName(this));
	}

	/**
	 * Unlike GetHttpDataOrder, this request carries one parameter, HotelId, and it uses the same
	 * "hosterror" sentinel on exceptions.
	 */
	public String GetHttpDataChange(String HotelId) {
		String result = "";
		Map<String, String> map = new HashMap<String, String>();
		String action = "hotel/changeHotel";
		map.put("HotelId", HotelId);
		String post_url = "https://pmst.example/" + action;

		String urlAll = HttpManager.GetFullUrl(map, post_url);
		LogUtil.d(TAG + "_" + "url", urlAll);
		try {
			result = HttpManager.postRequestToken(this, post_url, map);
			LogUtil.d(TAG + "_" + "result", result);
		} catch (Exception e) {
			result = "hosterror";
			LogUtil.e(TAG + "_" + "http", e.toString());
		}

		return result;
	}
	//切换客栈结束

}
