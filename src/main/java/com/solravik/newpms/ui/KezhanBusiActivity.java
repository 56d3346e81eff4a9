/*
 * Lets the user edit the current hotel's name and type, or add a new one, and sends the change to
 * the server. init reads the optional JSON record and the "function" extra from the launching
 * intent, fills the form through initJson and shows the submit button that matches the mode. Every
 * server call goes through a fresh BusiTask: onPreExecute shows the loading dialog, doInBackground
 * posts through GetHttpData, and onPostExecute hands the reply to AfterData. A successful insert,
 * update or delete starts a second BusiTask that reloads the user's hotel list, and afterGetHotels
 * stores that list and closes the screen with RESULT_OK. The field action_now tells AfterData
 * which action the latest reply belongs to.
 */
package com.solravik.newpms.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solravik.newpms.App;
import com.solravik.newpms.R;
import com.solravik.newpms.http.HttpManager;
import com.solravik.newpms.util.BaseFunction;
import com.solravik.newpms.util.LogUtil;
import com.solravik.newpms.util.SolravikLoadingDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class KezhanBusiActivity extends BaseActivity {

	private String TAG = "KezhanBusiActivity";
	private Intent mIntent;
	private JSONObject jsonKezhan;
	/**
	 * Set by GetHttpData on the worker thread to the action being posted; AfterData compares it
	 * with the action_ constants to pick how a reply is handled, so each new task overwrites what
	 * the previous one stored.
	 */
	private String action_now = "";
	private String action_get_user = "user/getByUserId";
	private String action_get_fangxing = "roomType/getRoomTypeList";
	private String action_update = "hotel/update";
	private String action_delete = "hotel/delete";
	private String action_insert = "hotel/insert";
	/**
	 * Server paths appended to the base URL in GetHttpData; action_get_hotels is the follow-up
	 * request that reloads the hotel list after a successful write.
	 */
	private String action_get_kezhan = "hotel/getHotelInfo";
	private String action_get_hotels = "hotel/getUserHotelDrop";
	/**
	 * Value of the "function" intent extra: "insert" selects the add-new layout, while any other
	 * value, including the empty default, selects the modify layout.
	 */
	private String extra_function = "";

	private SolravikLoadingDialog qDialog;
	
	/**
	 * Copied from the incoming record's "id"; stays empty when no record was passed, which makes
	 * the delete handler return without showing a dialog.
	 */
	private String kezhan_id = "";
	/**
	 * Type id posted as HotelType; starts as the record's hoteltype and is replaced whenever the
	 * user picks a type in the chooser.
	 */
	private String str_kezhan_typeid = "";

	/**
	 * Parallel to strRoomTypeIds: the label at index i belongs to the id at the same index, so
	 * picking item 1 selects id "2".
	 */
	private String[] strRoomTypes = new String[]{};
	private String[] strRoomTypeIds = new String[]{};
	
	private EditText et_kezhan_name;
	private TextView tv_kezhan_type;
	private TextView tv_kezhan_typeid;
	
	/**
	 * Set to 1 once an update succeeds, so afterGetHotels also saves the edited name as the
	 * current hotel name; insert and delete leave it at 0.
	 */
	private int is_update = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.kezhan_busi);

		LogUtil.d(TAG, "start");
		init();

	}

	/**
	 * Builds the header, parses the intent extras, wires the action buttons and fills the form;
	 * the extras must be parsed before initJson runs, because initJson reads jsonKezhan.
	 */
	private void init() {
		/************* 标题栏 ***********/
		View v_head = findViewById(R.id.ind_head);
		final TextView tv_head_title = (TextView) v_head.findViewById(R.id.tv_head_title);
		tv_head_title.setText("修改当前客栈");
		LinearLayout line_btn_back = (LinearLayout)v_head.findViewById(R.id.line_btn_back);
		line_btn_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		line_btn_back.setVisibility(View.VISIBLE);
		/****************************/

			try {
				// A malformed str_json_kz string throws here and is only logged, leaving
				// jsonKezhan null so the form starts empty.
				mIntent = getIntent();
				if (mIntent != null) {
					Bundle extras = mIntent.getExtras();
					if (extras != null) {
						if (extras.containsKey("str_json_kz")) {
							jsonKezhan = new JSONObject(extras.getString("str_json_kz"));
							LogUtil.d(TAG+"_init", jsonKezhan.toString());
						}
						if(extras.containsKey("function")){
							extra_function = extras.getString("function");
							if(extra_function.equals("xiugai")){
								tv_head_title.setText("修改当前客栈");
							}else if(extra_function.equals("insert")){
								tv_head_title.setText("添加新客栈");
							}
						}
					}
				}
			} catch (Exception e) {
				LogUtil.d(TAG, e.toString());
			}
			
		LinearLayout line_modify = (LinearLayout) findViewById(R.id.line_fangxing_modify);
		line_modify.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The update task starts only when submitOrder accepts the form.
				if (submitOrder("update")) {
					BusiTask busiTask = new BusiTask();
					busiTask.execute(action_update);
				}
			}
		});
	
		LinearLayout line_del = (LinearLayout) findViewById(R.id.line_fangxing_del);
		line_del.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(kezhan_id.equals("")){
					return;
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(KezhanBusiActivity.this).setMessage("确认删除当前客栈吗？");
				builder.setTitle("提示");
				// The positive button carries the cancel label and only closes the dialog; the
				// negative one carries the confirm label and starts the delete.
				builder.setPositiveButton(getString(R.string.cancel), null);
				builder.setNegativeButton(getString(R.string.sure), new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						BusiTask busiTask = new BusiTask();
						busiTask.execute(action_delete);
					}
				});
				builder.create().show();
			}
		});
		
		LinearLayout line_insert = (LinearLayout) findViewById(R.id.line_fangxing_insert);
		line_insert.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (submitOrder("insert")) {
					BusiTask busiTask = new BusiTask();
					busiTask.execute(action_insert);
				}
			}
		});
	
		// Must run before any button is used, because submitOrder and GetHttpData read the views
		// that initJson looks up.
		initJson();
		
		// Exactly one submit button is shown, chosen by the function extra; the delete button is
		// hidden in both modes.
		if(extra_function.equals("insert")){
			line_insert.setVisibility(View.VISIBLE);
			line_modify.setVisibility(View.GONE);
			line_del.setVisibility(View.GONE);
		}else{
			line_insert.setVisibility(View.GONE);
			line_modify.setVisibility(View.VISIBLE);
			line_del.setVisibility(View.GONE);
		}
	}

	/**
	 * Looks up the form views, copies id, name, type label and type id from jsonKezhan when one
	 * was passed, then sets the fixed four-entry type list and the chooser. A missing key throws
	 * JSONException, which is logged and also skips the type list and the chooser listener that
	 * follow it.
	 */
	private void initJson() {
		tv_kezhan_type = (TextView)findViewById(R.id.tv_kezhan_type);
		tv_kezhan_typeid = (TextView)findViewById(R.id.tv_kezhan_typeid);
		et_kezhan_name = (EditText)findViewById(R.id.et_kezhan_name);
		try{
			if(jsonKezhan!=null){
				kezhan_id = jsonKezhan.getString("id");
				et_kezhan_name.setText(jsonKezhan.getString("hotelname"));
				tv_kezhan_type.setText(jsonKezhan.getString("hoteltypename"));
				tv_kezhan_typeid.setText(jsonKezhan.getString("hoteltype"));
				this.str_kezhan_typeid = jsonKezhan.getString("hoteltype");
				LogUtil.d(TAG+"_initjson", "1");
			}
			strRoomTypes = new String[]{"客栈/民宿","酒店","青旅","公寓"};
			strRoomTypeIds = new String[]{"1","2","3","4"};
			
			// The type-id view is stored as the tag of the type label, so the click handler can
			// reach both views from the clicked view alone.
			tv_kezhan_type.setTag(tv_kezhan_typeid);
			tv_kezhan_type.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {
					if (strRoomTypes.length > 0) {
						new AlertDialog.Builder(KezhanBusiActivity.this)
								.setTitle("选择客栈类型")
								.setItems(strRoomTypes,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												// which is the index of the tapped item and is used
												// for both parallel arrays, so the visible label,
												// the hidden id view and str_kezhan_typeid are
												// updated together.
												TextView tvName = (TextView) v;
												tvName.setText(strRoomTypes[which]);
												TextView tvTypeid = (TextView)v.getTag();
												tvTypeid.setText(strRoomTypeIds[which]);
												str_kezhan_typeid = strRoomTypeIds[which];
											}
										}).show();
					}
				}
			});
		}catch(Exception e){
			LogUtil.d(TAG+"_initjson", e.toString());
		}
	}

	/**
	 * Returns false with a toast when the trimmed name, checked first, or the trimmed type label
	 * is empty; the type argument is not consulted. An exception while reading the views is logged
	 * and the input is treated as valid.
	 */
	private Boolean submitOrder(String type) {
		try {
			if (et_kezhan_name.getText().toString().trim().equals("")) {
				Toast.makeText(KezhanBusiActivity.this, "客栈名称不能为空", App.TOAST).show();
				return false;
			} else if (tv_kezhan_type.getText().toString().trim().equals("")) {
				Toast.makeText(KezhanBusiActivity.this, "客栈类型不能为空", App.TOAST).show();
				return false;
			}
		} catch (Exception e) {
			LogUtil.d(TAG+"_submitOrder", e.toString());
		}
		return true;
	}

	private void refreshHotels() {
		BusiTask busiTask = new BusiTask();
		busiTask.execute(action_get_hotels);
	}
	
	/**
	 * Expects a "result" array whose first entry has a hotelname; an empty array or a missing key
	 * throws, is logged and shows the request-failed toast instead of closing. On success it saves
	 * the whole array as the current hotel list, shows the server message and returns RESULT_OK.
	 */
	private void afterGetHotels(JSONObject jsonObject){
		try{
			JSONArray jsonArray = jsonObject.getJSONArray("result");
			JSONObject jsonReturn = jsonArray.getJSONObject(0);
			String str_currenthotel_name = jsonReturn.getString("hotelname");
			BaseFunction.SaveCurHotelList(KezhanBusiActivity.this,
					jsonArray.toString());
			if(is_update==1){
				String str_name = et_kezhan_name.getText().toString().trim();
				BaseFunction.SaveCurHotelName(KezhanBusiActivity.this, str_name);	
			}
			Toast.makeText(KezhanBusiActivity.this,
					jsonObject.getString("message"), App.TOAST).show();
			setResult(RESULT_OK);
			finish();
		}catch(Exception e){
			LogUtil.d(TAG+"_afterGetHotels",e.toString());
			Toast.makeText(KezhanBusiActivity.this, getString(R.string.request_failed), App.TOAST).show();
		}
	}

	/** 开始时动作 */
	public void BeforeData() {
		// Created on first use and reused by later tasks.
		if (qDialog == null) {
			qDialog = new SolravikLoadingDialog(this,
					R.layout.solravik_loading_dialog, R.style.FullHeightDialog);
		}
		
		if(action_now.equals(action_get_hotels)){
			// no loading dialog while refreshing the hotel list
		}else{
			qDialog.show();		
		}
	}

	/** 结束时动作 */
	private void AfterData(String returnMsg) {
		// Parses the reply as JSON; code "0" means success and the branch is chosen by action_now,
		// while any other code, or no code, shows the server's message. Text that is not JSON, or
		// a missing message key, falls into the catch and shows the generic failure toast.
		try {
			JSONObject jsonObject;
			jsonObject = new JSONObject(returnMsg);
			if (jsonObject.has("code")) {
				if (jsonObject.getString("code").equals("0")) {
					if(action_now.equals(action_insert)){
						// Each successful write is followed by a hotel-list reload, and the screen
						// closes only after that reload succeeds.
						refreshHotels();
					}else if(action_now.equals(action_update)){
						is_update = 1;
						refreshHotels();
					}else if(action_now.equals(action_delete)){
						refreshHotels();
					}else if(action_now.equals(action_get_kezhan)){		
						LogUtil.d(TAG+"_after", action_now);							
					}else if(action_now.equals(action_get_hotels)){
						afterGetHotels(jsonObject);
					}
				}else{
					Toast.makeText(KezhanBusiActivity.this, jsonObject.getString("message"), App.TOAST).show();
				}	
			}else{
				Toast.makeText(KezhanBusiActivity.this, jsonObject.getString("message"), App.TOAST).show();;
			}
		
		} catch (Exception e) {
			LogUtil.e(TAG+"_AfterData", e.toString());
			Toast.makeText(KezhanBusiActivity.this, getString(R.string.request_failed), App.TOAST).show();
		}
	}

	/** 获取匹配数据 */
	private String GetHttpData(String action) {
		// Runs on the BusiTask worker thread. Delete posts an empty map, while update and insert
		// post the same three fields read from the form. Any exception from postRequestToken
		// becomes the marker "hosterror", which onPostExecute checks before parsing.
		Map<String, String> map = new HashMap<String, String>();
		action_now = action;
		String str_name = et_kezhan_name.getText().toString().trim();
		String str_type = tv_kezhan_type.getText().toString().trim();
		if(action.equals(action_delete)){
		}else if(action.equals(action_update)){
			map.put("HotelName", str_name);
			map.put("HotelType", this.str_kezhan_typeid);
			map.put("HotelTypeName", str_type);
		}else if(action.equals(action_insert)){
			map.put("HotelName", str_name);
			map.put("HotelType", this.str_kezhan_typeid);
			map.put("HotelTypeName", str_type);
		}
		String post_url = "https://pmst2.hotelpms.example/"+action;
		LogUtil.d(TAG+"_url", HttpManager.GetFullUrl(map,post_url));
		String result = "";
		try {
			result = HttpManager.postRequestToken(this,post_url, map);
			LogUtil.d(TAG+"_result", result);
		} catch (Exception e) {
			result = "hosterror";
			LogUtil.e(TAG+"_http", e.toString());
		}
		return result;
	}

	/**
	 * An AsyncTask can execute only once, so every call site creates a new instance; its single
	 * parameter is the action path.
	 */
	private class BusiTask extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			BeforeData();
		}

		@Override
		protected String doInBackground(String... params) {
			return GetHttpData(params[0].toString());
		}

		@Override
		protected void onPostExecute(String returnMsg) {
			// Dismissed before the reply is handled, because AfterData may immediately start the
			// follow-up reload.
			if (qDialog != null) {
				qDialog.dismiss();
			}
			if (returnMsg.equals("hosterror") || returnMsg == "hosterror") {
				Toast.makeText(KezhanBusiActivity.this,
						getString(R.string.request_failed), App.TOAST).show();
			} else {
				AfterData(returnMsg);
			}
		}
	}

}
