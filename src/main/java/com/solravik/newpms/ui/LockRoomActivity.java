/*
 * Lets a user set door-lock passwords for rooms. On start, if the door-lock config is non-empty,
 * it fetches the room list and keeps only rooms with a lock number. Those rooms are shown both in
 * a ListView and as checkboxes in a wrapping layout. The user enters a user name, a six-character
 * password and start and end times from a date-time dialog, then ticks rooms. A batch request
 * posts one JSON object per ticked room, and the per-room results are listed; a failed room gets a
 * resend link that posts a single set-password request for that room. The field currentUrl is
 * written before or during each request, and the two parsers branch on it, so how a response is
 * handled depends on the request that last set it.
 */
package com.solravik.newpms.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.solravik.newpms.R;
import com.solravik.newpms.http.HttpManager;
import com.solravik.newpms.util.BamAutoLineView;
import com.solravik.newpms.util.BaseFunction;
import com.solravik.newpms.util.DateDialogUtil;
import com.solravik.newpms.util.DateUtil;
import com.solravik.newpms.util.LogUtil;
import com.solravik.newpms.util.SolravikLoadingDialog;
import com.solravik.newpms.util.Utility;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 门锁密码设置
 */
public class LockRoomActivity extends BaseActivity implements
		DatePicker.OnDateChangedListener, TimePicker.OnTimeChangedListener {
	public String logTag = "LockRoomActivity";
	public SolravikLoadingDialog loadingDialog;
	public RadioButton systemRadio;
	public RadioButton orderRadio;
	public LinearLayout systemLayout;
	public LinearLayout orderLayout;
	public LinearLayout systemEmptyLayout;
	public LinearLayout orderEmptyLayout;
	public ListView systemListView;
	public ListView orderListView;
	//密码设置
	public EditText usernameEdit;
	public EditText passwordEdit;
	public TextView startTimeView;
	public TextView endTimeView;
	public LinearLayout resultLayout;
	public LinearLayout resultListLayout;
	// 地址
	public String updateBatchStatusUrl = "order/UpdateBattchStatus";
	/**
	 * Value of the response's "code" field that counts as success; both parsers compare it as a
	 * string.
	 */
	public String successCode = "0";
	public String lockAmountUrl = "DoorLock/GetLockAmount";
	public String roomListUrl = "DoorLock/GetRoomList";
	public String batchSetPwdUrl = "DoorLock/BatchSetPwd";
	public String setPwdUrl = "DoorLock/SetPwd";
	public TextView resultText;
	public TextView resendView;

	/**
	 * Endpoint of the latest request. performRequest sets it on the background thread, and the
	 * batch click handler sets it on the UI thread before starting BatchSetTask; showLoading and
	 * both parsers read it.
	 */
	public String currentUrl = "";
	public int pendingRequests = 0;
	public LayoutInflater inflater = null;
	/**
	 * Filtered room list holding only entries whose lockno is non-empty; RoomAdapter and
	 * showRoomItems both read this same array.
	 */
	public JSONArray rooms;
	/**
	 * One inflated checkbox row per entry of rooms, in the same order; the select-all row is not
	 * included. buildLockAuthArray reads back each row's checked state and its lock id and lock
	 * code text views.
	 */
	public ArrayList<View> roomItems;
	/**
	 * Set only when more than one room exists, so row clicks check for null before syncing it.
	 */
	public CheckBox selectAllBox;//所有房间选择框
	/**
	 * The open picker dialog and its two pickers are kept in fields so the listener callbacks,
	 * which ignore their own arguments, can read them.
	 */
	public AlertDialog pickerDialog;
	public DatePicker datePicker;
	public TimePicker timePicker;
	/**
	 * Latest value picked in the dialog; the positive button copies it into whichever time view
	 * was tapped.
	 */
	public String formattedTime;
	/**
	 * Captured once in initViews from the clock at that moment, so every picker opens at that
	 * time, not at the text already in the field.
	 */
	public String defaultTime;
	public String timeTitle;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lock_room);
		LogUtil.d(logTag, "start");
		initViews();
	}

	private void initViews() {
		// 头部标题
		View header = findViewById(R.id.ind_head);
		((TextView) header.findViewById(R.id.tv_head_title)).setText(getString(R.string.index_lockroom));
		// 返回按钮
		LinearLayout btnBack = (LinearLayout) header.findViewById(R.id.line_btn_back);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				LockRoomActivity.this.finish();
			}
		});

		RadioGroup rdiGroupMsg = (RadioGroup) findViewById(R.id.rdgMsg);
		systemRadio = (RadioButton) findViewById(R.id.rdi_system);
		orderRadio = (RadioButton) findViewById(R.id.rdi_order);

		systemRadio.setButtonDrawable(android.R.color.transparent);
		orderRadio.setButtonDrawable(android.R.color.transparent);
		systemLayout = (LinearLayout) findViewById(R.id.line_system);
		orderLayout = (LinearLayout) findViewById(R.id.line_order);
		systemEmptyLayout = (LinearLayout) findViewById(R.id.line_msg_sys_none);
		orderEmptyLayout = (LinearLayout) findViewById(R.id.line_msg_order_none);
		systemListView = (ListView) findViewById(R.id.lv_system);
		orderListView = (ListView) findViewById(R.id.lv_order);

		//密码设置
		usernameEdit = (EditText) findViewById(R.id.et_lock_shiyongzhe);
		passwordEdit = (EditText) findViewById(R.id.et_lock_mima);
		startTimeView = (TextView) findViewById(R.id.tv_lock_qishishijian);
		endTimeView = (TextView) findViewById(R.id.tv_lock_jieshushijian);
		resultLayout = (LinearLayout) findViewById(R.id.line_lock_result);
		resultListLayout = (LinearLayout) findViewById(R.id.line_lock_result_list);
		// The tab listener tells the tabs apart by these tags, not by view id: an empty tag
		// selects the system layout, and any other tag selects the order layout.
		systemRadio.setTag("");
		orderRadio.setTag("order");


		rdiGroupMsg
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup arg0, int arg1) {
						//判断户是否已开通门锁功能
						if (BaseFunction.GetDoorLockConfig(LockRoomActivity.this).equals("")) {
							Toast.makeText(LockRoomActivity.this,"尚未开通门锁功能，请至PC端开启门锁功能！", Toast.LENGTH_SHORT).show();
						}else {
							// arg1 is the id of the newly checked button, looked up to read its
							// tag.
							RadioButton rd = (RadioButton) findViewById(arg1);
							if (rd.getTag().toString().equals("")) {
								systemLayout.setVisibility(View.VISIBLE);
								orderLayout.setVisibility(View.GONE);
								systemRadio
										.setTextColor(getResources().getColor(R.color.white));
								orderRadio
										.setTextColor(getResources().getColor(R.color.trans_white));

							}else {
								systemLayout.setVisibility(View.GONE);
								orderLayout.setVisibility(View.VISIBLE);
								systemRadio
										.setTextColor(getResources().getColor(R.color.trans_white));
								orderRadio
										.setTextColor(getResources().getColor(R.color.white));
							}
							LogUtil.d(logTag + "-checkId", arg1+",tag:"+rd.getTag()+","+rd.getText());
						}
					}
				});

		LinearLayout setMima = (LinearLayout)findViewById(R.id.line_lock_set_mima);
		setMima.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Input is validated first. currentUrl is set before execute, so showLoading and
				// parseBatchSetResponse see the batch endpoint. A null array from
				// buildLockAuthArray means no request is sent.
				if (validateInput()) {
					currentUrl = batchSetPwdUrl;
					JSONArray submitData = buildLockAuthArray();
					if (submitData != null) {
						new BatchSetTask().execute(submitData);
					}
				}
			}
		});





		// defaultTime comes from DateUtil.getClockDate and is later parsed back by DateDialogUtil
		// in initPickers, so the two must agree on the format.
		defaultTime = DateUtil.getClockDate(Calendar.getInstance());
		startTimeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showDateTimePicker((TextView) view);
			}
		});
		endTimeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showDateTimePicker((TextView) view);
			}
		});

		// The room list is requested only when the config is non-empty; otherwise rooms and
		// roomItems stay null.
		if (BaseFunction.GetDoorLockConfig(LockRoomActivity.this).equals("")) {
			Toast.makeText(LockRoomActivity.this,"尚未开通门锁功能，请至PC端开启门锁功能！", Toast.LENGTH_SHORT).show();
		}else {
			//请求门锁房间信息
			new RequestTask().execute(roomListUrl);
		}
	}
	
	/**
	 * 构造最后提交的数据
	 */
	private JSONArray buildLockAuthArray() {
		// Every ticked room gets an object with the same user, password and times; only lock_code,
		// lock_id and roomno differ. For example, ticking rooms 101 and 102 yields two objects.
		// Ticking none yields an empty array, not null. If roomItems is still null, the exception
		// lands in the catch and null is returned.
		try {
			JSONArray lockAuthArr = new JSONArray();
			String username = usernameEdit.getText().toString();
			String password = passwordEdit.getText().toString();
			String startTime = startTimeView.getText().toString();
			String endTime = endTimeView.getText().toString();
			CheckBox checkBox;
			// With no room rows at all, a toast is shown and null is returned, so the caller skips
			// the request.
			if (roomItems.size() > 0) {
					for (int i = 0; i < roomItems.size(); i++) {
						View v = roomItems.get(i);
						checkBox = (CheckBox)v.findViewById(R.id.chb_lock_item_roomno);
						if (checkBox.isChecked()) {
							TextView tv = (TextView)v.findViewById(R.id.tv_lock_lockid);
							TextView lock_code = (TextView)v.findViewById(R.id.tv_lock_lockcode);
							//新编辑一个json对象
							JSONObject item;
							item = new JSONObject();
							item.put("lock_code",lock_code.getText().toString());
							item.put("lockAuth_password",password);//密码
							item.put("lockAuth_username",username);//使用者
							item.put("lockAuth_start_time",startTime);//开始时间
							item.put("lockAuth_end_time",endTime);//结束时间
							item.put("lock_id",tv.getText().toString());//门锁id
							item.put("roomno",checkBox.getText().toString());//房间号
							//装入array
							lockAuthArr.put(item);
						}
					}
				} else {
					Toast.makeText(this, "", Toast.LENGTH_SHORT).show();
					return null;
				}
			return lockAuthArr;
		} catch (Exception e) {
			LogUtil.e(logTag + "_submitData", e.toString());
			return null;
		}
	}
	
	/**
	 * 校验用户输入
	 */
	private Boolean validateInput() {
		// Fields are checked in order, and the first failure shows its toast and stops. The
		// password must be exactly six characters by String.length: "12345" fails and "123456"
		// passes. The start and end times are only checked for being non-empty.
		String username = usernameEdit.getText().toString();
		String password = passwordEdit.getText().toString();
		String startTime = startTimeView.getText().toString();
		String endTime = endTimeView.getText().toString();
		
		if (username.equals("")) {
			Toast.makeText(this, "使用者不能为空", Toast.LENGTH_SHORT).show();
			return false;
		}
		if (password.equals("")) {
			Toast.makeText(this, "密码不能为空", Toast.LENGTH_SHORT).show();
			return false;
		}
		if (startTime.equals("")) {
			Toast.makeText(this, "起始时间不能为空", Toast.LENGTH_SHORT).show();
			return false;
		}
		if (endTime.equals("")) {
			Toast.makeText(this, "结束时间不能为空", Toast.LENGTH_SHORT).show();
			return false;
		}
		if (password.length() != 6) {
			Toast.makeText(this, "", Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
		
		
	}

	
	
	/**
	 * 房间信息展示
	 */
	private void showRoomItems() {
		CheckBox cbk;
		TextView tv;
		View v;
		
		try {
			BamAutoLineView bam = (BamAutoLineView)findViewById(R.id.bam_lock_rooms);
			// roomItems is rebuilt on each call, and each new row view is appended to the
			// BamAutoLineView.
			roomItems = new ArrayList<>();

			// A select-all checkbox is added only when there are at least two rooms. It goes into
			// the layout but not into roomItems, so it is never counted or submitted.
			if (rooms.length() > 1) {
				v = getLayoutInflater().inflate(R.layout.lock_check_room_item, null);
				cbk = (CheckBox)v.findViewById(R.id.chb_lock_item_roomno);
				cbk.setText("");
				selectAllBox = cbk;
				// Ticking select-all checks and recolours every room row; unticking clears them
				// all.
				cbk.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						CheckBox cbk = (CheckBox)v;
						if (cbk.isChecked()) {
							setAllRoomsChecked(true);
							cbk.setTextColor(getResources().getColor(R.color.white));
						}
						else {
							setAllRoomsChecked(false);
							cbk.setTextColor(getResources().getColor(R.color.gray_new_home_font));
						}
					}
				});
				bam.addView(v);
			}
			for (int i = 0; i < rooms.length(); i++) {
				v = getLayoutInflater().inflate(R.layout.lock_check_room_item, null);
				
				cbk = (CheckBox)v.findViewById(R.id.chb_lock_item_roomno);
				// The checkbox text is the room number, which buildLockAuthArray sends as roomno.
				cbk.setText(rooms.getJSONObject(i).getString("roomno"));
				
				// After recolouring itself, a row syncs select-all: it is checked only when every
				// row is checked. For example, with three rooms and two ticked it is unchecked.
				// setChecked does not fire the OnClickListener, so this cannot loop back into
				// setAllRoomsChecked.
				cbk.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						CheckBox cbk = (CheckBox)v;
						if (cbk.isChecked()) {
							cbk.setTextColor(getResources().getColor(R.color.white));
						}
						else {
							cbk.setTextColor(getResources().getColor(R.color.gray_new_home_font));
						}
						Boolean isAll;
						if (selectAllBox != null) {
							isAll = computeAllChecked();
							if (isAll) {
								selectAllBox.setTextColor(getResources().getColor(R.color.white));
							}
							else {
								selectAllBox.setTextColor(getResources().getColor(R.color.gray_new_home_font));
							}
							selectAllBox.setChecked(isAll);
						}
					}
				});
				
				tv = (TextView)v.findViewById(R.id.tv_lock_lockid);
				// The lock id and lock number are written into the row's text views so that
				// buildLockAuthArray can read them back without going to rooms.
				tv.setText(rooms.getJSONObject(i).getString("lockid"));

				tv = (TextView)v.findViewById(R.id.tv_lock_lockcode);
				tv.setText(rooms.getJSONObject(i).getString("lockno"));

				bam.addView(v);
				roomItems.add(v);
			}
			
		} catch (Exception e) {
			// A missing key stops the loop; rows already added stay in the layout and in
			// roomItems.
			LogUtil.e(logTag + "_afterpl", e.toString());
		}
	}
	
	/**
	 * 是否所有房间都已选中
	 */
	private Boolean computeAllChecked() {
		// Counts the checked rows and compares the count with the row total. With no rows, 0
		// equals 0, so the result is true.
		Boolean isAll = false;
		CheckBox cbk;
		int count = 0;
		for (int i = 0; i < roomItems.size(); i++) {
			cbk = (CheckBox)roomItems.get(i).findViewById(R.id.chb_lock_item_roomno);
			if (cbk.isChecked()) {
				count++;
			}
		}
		if (count < roomItems.size()) {
			isAll = false;
		}
		else {
			isAll = true;
		}
		return isAll;
	}
	
	/**
	 * 全选
	 * @param checked true/false
	 */
	private void setAllRoomsChecked(Boolean checked) {
		// Sets every room row to the same state and colour. The select-all box itself is updated
		// by its own click handler.
		CheckBox cbk;
		for (int i = 0; i < roomItems.size(); i++) {
			cbk = (CheckBox)roomItems.get(i).findViewById(R.id.chb_lock_item_roomno);
			cbk.setChecked(checked);
			if (checked) {
				cbk.setTextColor(getResources().getColor(R.color.white));
			}
			else {
				cbk.setTextColor(getResources().getColor(R.color.gray_new_home_font));
			}
			
		}
	}


	/**
	 * Used both for the room list, with only the endpoint as argument, and for a single-room
	 * resend, with the endpoint followed by seven values. All arguments go to performRequest,
	 * which also sets currentUrl.
	 */
	public class RequestTask extends AsyncTask<String, Void, String> {

		@Override
		public void onPreExecute() {
			// 显示loading弹框
			showLoading();
		}

		@Override
		public String doInBackground(String... args) {
			// 调用请求方法
			String result = "";
			result = performRequest(args);

			return result;
		}

		@Override
		public void onPostExecute(String response) {

			// 关闭loading弹框
			if (loadingDialog != null) {
				loadingDialog.dismiss();
			}
			
			// "hosterror" is the value performRequest returns when the HTTP call throws; any other
			// string is parsed as JSON.
			if (!(response.equals("hosterror") || response == "hosterror")) {
				// 解析返回数据，生成页面
				parseRoomListResponse(response);
				
			} else {
				Toast.makeText(
						LockRoomActivity.this,
						getString(R.string.request_failed), Toast.LENGTH_SHORT)
						.show();
			}
		}

		
	}
	
	/**
	 * The loading dialog is created once and then reused. It shows when pendingRequests is 0 or
	 * when currentUrl is one of the three write endpoints. For RequestTask this runs before
	 * performRequest updates currentUrl, so the check sees the previous endpoint.
	 */
	public void showLoading() {
		// 等待框
		if (loadingDialog == null) {
			loadingDialog = new SolravikLoadingDialog(this,
					R.layout.solravik_loading_dialog, R.style.FullHeightDialog);
		}
		if (pendingRequests == 0
				|| currentUrl.equals(updateBatchStatusUrl)
				|| currentUrl.equals(batchSetPwdUrl) // 批量设置密码
				|| currentUrl.equals(setPwdUrl) // 设置密码
		) {
			loadingDialog.show();
			
		}
	}
	
	/**
	 * 请求房间信息的回归
	 * @param response 返回消息体
	 */
	private void parseRoomListResponse(String response) {
		JSONObject jresult = new JSONObject();
		JSONArray jdata = new JSONArray();
		try {
			jresult = new JSONObject(response);
			if (jresult.has("code")) {
				if (jresult.getString("code").equals(successCode)) {
					
					// On success, the branch is picked by currentUrl. Entries with an empty lockno
					// are dropped; for example, a result whose entries have lockno "A1", "" and
					// "B2" leaves two rooms. The ListView and the checkbox grid are both built
					// from that filtered array.
					if (currentUrl.equals(roomListUrl)) {
						rooms = new JSONArray();
						jdata = jresult.getJSONArray("result");

						for (int i = 0; i < jdata.length(); i++) {
							if (!jdata.getJSONObject(i).getString("lockno").equals("")) {
								rooms.put(jdata.getJSONObject(i));
							}
						}

						// 设置listview的adapter
						RoomAdapter roomAdapter = new RoomAdapter(this, rooms);
						systemListView.setAdapter(roomAdapter);
						showRoomItems();
						
						if (rooms.length() > 0) {
							systemEmptyLayout.setVisibility(View.GONE);
						} else {
							systemEmptyLayout.setVisibility(View.VISIBLE);
						}
					}
					else if (currentUrl.equals(setPwdUrl)) {
						Toast.makeText(LockRoomActivity.this, jresult.getString("message"), Toast.LENGTH_SHORT).show();
						resultText.setText("密码生成成功");
						resultText.setTextColor(getResources().getColor(R.color.black_status_item_from));
						resendView.setVisibility(View.GONE);
					}
				} else {
					// A non-success code, or a response without a code, shows the server's
					// "message"; if that key is absent too, getString throws and the error is only
					// logged.
					Toast.makeText(LockRoomActivity.this, jresult.getString("message"), Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(LockRoomActivity.this,
						jresult.getString("message"), Toast.LENGTH_SHORT)
						.show();
			}
		} catch (Exception e) {
			LogUtil.e(logTag + "_afterdata", e.toString());
		}
	}
	
	private String performRequest(String... args) {
		// 封装参数
		Map<String, String> params = new HashMap<String, String>();
		// args[0] is always the endpoint. For setPwdUrl, exactly seven more values must follow in
		// this order: lock code, lock id, room number, password, user name, start time, end time.
		// That is the order the resend handler passes them. Other endpoints are posted with an
		// empty parameter map.
		currentUrl = args[0];
		if (args[0].equals(setPwdUrl)) {
			params.put("lock_code", args[1]);
			params.put("lock_id", args[2]);
			params.put("roomno", args[3]);
			params.put("lockAuth_password", args[4]);
			params.put("lockAuth_username", args[5]);
			params.put("lockAuth_start_time", args[6]);
			params.put("lockAuth_end_time", args[7]);
		}
		
		String urlLock = "";
		urlLock += args[0];
		LogUtil.d(logTag + "_url", HttpManager.GetFullUrl(params, urlLock));
		
		String result = "";
		try {
			result = HttpManager.postRequestToken(this, urlLock, params);
			LogUtil.d(logTag + "_result", result);
		} catch (Exception e) {
			LogUtil.e(logTag + "_http", e.toString());
			// Any exception from the HTTP call is turned into the "hosterror" value that the
			// tasks' onPostExecute checks for.
			result = "hosterror";
		}

		return result;
	}
	
	/**
	 * 门锁房间列表的适配器
	 * 
	 */
	public class RoomAdapter extends BaseAdapter {
		/**
		 * Reads the same rooms array the activity filtered. The inflater is the activity's shared
		 * field, created from the first adapter's context.
		 */
		public JSONArray rooms = null;
		public Context context;

		/**
		 * 构造函数
		 * 
		 * @param context
		 *            上下文
		 * @param rooms
		 *            房间列表
		 */
		public RoomAdapter(Context context, JSONArray rooms) {
			super();
			// 构造填充inflater
			if (inflater == null) {
				inflater = LayoutInflater.from(context);
			}
			this.rooms = rooms;
			this.context = context;
		}

		@Override
		public int getCount() {
			if (rooms == null) {
				return 0;
			} else {
				return rooms.length();
			}
		}

		@Override
		public Object getItem(int position) {
			try {
				return rooms.get(position);
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		public long getItemId(int id) {
			return id;
		}
		
		/***
		 * 隐藏ONLINE、OFFLINE状态
		 */
		private String toStatusText(String status) {
			String result;
			if (status.equals("ONLINE")) {
				result = "";
			} else if (status.equals("OFFLINE")) {
				result = "";
			} else {
				result = status;
			}
			return result;
		}

		@Override
		public View getView(int arg0, View view, ViewGroup arg2) {
			RoomViewHolder holder;

			// A recycled view is reused only if it carries a holder tag; otherwise a new row is
			// inflated and its views are cached in a new holder.
			if (view != null && view.getTag() != null) {
				holder = (RoomViewHolder) view.getTag();
			} else {
				holder = new RoomViewHolder();
				view = inflater.inflate(R.layout.lock_room_item, null);
				
				holder.roomNoText = (TextView) view
						.findViewById(R.id.tv_lock_room_no);
				holder.setLayout = (LinearLayout) view
						.findViewById(R.id.line_lock_room_set);

				holder.itemLayout = (LinearLayout) view
						.findViewById(R.id.line_lock_room);
				holder.doorText = (TextView) view
						.findViewById(R.id.tv_lock_door);
				holder.gatewayText = (TextView) view
						.findViewById(R.id.tv_lock_gateway);
			
				holder.doorOnlineText = (TextView) view
						.findViewById(R.id.tv_lock_door_online);
				holder.gatewayOnlineText = (TextView) view
						.findViewById(R.id.tv_lock_gateway_online);
				
				view.setTag(holder);
			}

			try {

				// The entry is copied by re-parsing its string form before its fields are read.
				JSONObject obj = new JSONObject(rooms.get(arg0).toString());
				String lockNo = obj.getString("lockno");
				String lockId = obj.getString("lockid");
				String roomNo = obj.getString("roomno");

				holder.roomNoText.setText(roomNo);
				// An entry with an empty lockno hides the lock details and keeps only the room
				// number.
				if (lockNo.equals("")) {
					holder.itemLayout.setVisibility(View.GONE);
				}
				else {
					holder.itemLayout.setVisibility(View.VISIBLE);
					holder.doorText.setText(obj.getString("lockno"));
					holder.gatewayText.setText(obj.getString("gatewayno"));
					String lockStatus = obj.getString("lockstatus");
					String gateStatus = obj.getString("gatestatus");
					holder.doorOnlineText.setText(toStatusText(lockStatus));
					holder.gatewayOnlineText.setText(toStatusText(gateStatus));

					// Lock number, lock id and room number are stored as tags on the settings
					// view, so the listener reads the row's current data at click time. A recycled
					// view gets new tags and a new listener on each bind.
					holder.setLayout.setTag(R.id.tag_f, lockNo);
					holder.setLayout.setTag(R.id.tag_ff, lockId);
					holder.setLayout.setTag(R.id.tag_fff, roomNo);
					holder.setLayout.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							String lockNo = view.getTag(R.id.tag_f).toString();
							String lockId = view.getTag(R.id.tag_ff).toString();
							String roomNo = view.getTag(R.id.tag_fff).toString();
							Intent intent = new Intent(LockRoomActivity.this, LockRoomSetActivity.class);
							// The extras go to LockRoomSetActivity under these exact keys,
							// including the capitalised "LockNo".
							intent.putExtra("LockNo",lockNo);
							intent.putExtra("lockid",lockId);
							intent.putExtra("roomno",roomNo);
							startActivity(intent);
						}
					});
				}

			} catch (JSONException e) {
				// JSON errors and OutOfMemoryError are only logged, and the possibly half-bound
				// view is still returned.
				Utility.log(logTag, e.toString());
			} catch (OutOfMemoryError e) {
				Utility.log(logTag, e.toString());
			}

			return view;
		}
	}
	
	

	/**
	 * Caches a row's child views so a recycled row is rebound without calling findViewById again.
	 */
	public class RoomViewHolder {
		public TextView roomNoText;
		public LinearLayout setLayout;

		public LinearLayout itemLayout;
		public TextView doorText;
		public TextView gatewayText;

		public TextView doorOnlineText;
		public TextView gatewayOnlineText;
	}

	/**
	 * Posts the JSON array built by buildLockAuthArray. The endpoint is not passed in; it is read
	 * from currentUrl, which the click handler sets just before execute.
	 */
	public class BatchSetTask extends AsyncTask<JSONArray, Void, String> {

		@Override
		public void onPreExecute() {
			// 显示loading弹框
			showLoading();
		}

		@Override
		public String doInBackground(JSONArray... jsonArrays) {
			// 调用请求方法
			String result = "";
			result = performBatchRequest(jsonArrays[0]);

			return result;
		}

		@Override
		public void onPostExecute(String response) {

			// 关闭loading弹框
			if (loadingDialog != null) {
				loadingDialog.dismiss();
			}
			
			if (!(response.equals("hosterror") || response == "hosterror")) {
				// 解析返回数据，生成页面
				parseBatchSetResponse(response);
				
			} else {
				Toast.makeText(
						LockRoomActivity.this,
						getString(R.string.request_failed), Toast.LENGTH_SHORT)
						.show();
			}
		}
	}
	
	private void parseBatchSetResponse(String response) {
		JSONObject jresult = new JSONObject();
		JSONArray jdata = new JSONArray();
		try {
			jresult = new JSONObject(response);
			if (jresult.has("code")) {
				if (jresult.getString("code").equals(successCode)) {
					
					if (currentUrl.equals(batchSetPwdUrl)) {
						jdata = new JSONArray();
						jdata = jresult.getJSONArray("result");
						TextView tvRoomNo;
						TextView tvResult;
						TextView tvResend;
						// Earlier results are cleared on each batch reply. The result panel is
						// made visible only when the result array is non-empty, and it is not
						// hidden again here.
						resultListLayout.removeAllViews();
						if (jdata.length() > 0) {
							resultLayout.setVisibility(View.VISIBLE);
						}
						for (int i = 0; i < jdata.length(); i++) {
							View v = getLayoutInflater().inflate(R.layout.lock_result_item, null);
							tvRoomNo = (TextView)v.findViewById(R.id.tv_lock_result_roomno);
							tvResult = (TextView)v.findViewById(R.id.tv_lock_result_content);
							tvResend = (TextView)v.findViewById(R.id.tv_lock_result_resend);
							int status = jdata.getJSONObject(i).getInt("status");
							String roomNo = jdata.getJSONObject(i).getString("roomno");
							String result = "";
							// Status 1 is shown as success with no resend link. Status 0 is shown
							// as failure with an underlined resend link. Any other status leaves
							// the result text empty and the resend link as the layout defines it.
							if (status == 1) {
								result = "密码生成成功";
								tvResult.setTextColor(getResources().getColor(R.color.black_status_item_from));
								tvResend.setVisibility(View.GONE);
							}
							else if (status == 0) {
								result = "密码生成失败";
								tvResult.setTextColor(getResources().getColor(R.color.green_new_index));
								tvResend.setVisibility(View.VISIBLE);
								tvResend.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
								tvResend.getPaint().setAntiAlias(true);
								
								// The seven values for a resend are taken from the server's result
								// entry, whose password and time keys are lower-case
								// "lockauth_...", and stored as tags. The row's result TextView is
								// stored as the last tag.
								tvResend.setTag(R.id.tag_f, jdata.getJSONObject(i).getString("lock_code"));
								tvResend.setTag(R.id.tag_ff, jdata.getJSONObject(i).getString("lock_id"));
								tvResend.setTag(R.id.tag_fff, jdata.getJSONObject(i).getString("roomno"));
								tvResend.setTag(R.id.tag_ffff, jdata.getJSONObject(i).getString("lockauth_password"));
								tvResend.setTag(R.id.tag_fffff, jdata.getJSONObject(i).getString("lockauth_username"));
								tvResend.setTag(R.id.tag_ffffff, jdata.getJSONObject(i).getString("lockauth_start_time"));
								tvResend.setTag(R.id.tag_fffffff, jdata.getJSONObject(i).getString("lockauth_end_time"));
	
								tvResend.setTag(R.id.tag_ffffffff, tvResult);
								tvResend.setOnClickListener(new View.OnClickListener()
								{
									@Override
									public void onClick(View v) {
										TextView textResult = (TextView)v.getTag(R.id.tag_ffffffff);
										TextView textResend = (TextView)v;
										// The tapped row's views are saved in fields so
										// parseRoomListResponse can update that row. Only the most
										// recently tapped row is tracked. The tag order matches
										// the argument order performRequest expects for setPwdUrl.
										resultText = textResult;
										resendView = textResend;
										new RequestTask().execute(setPwdUrl,
												v.getTag(R.id.tag_f).toString(),
												v.getTag(R.id.tag_ff).toString(),
												v.getTag(R.id.tag_fff).toString(),
												v.getTag(R.id.tag_ffff).toString(),
												v.getTag(R.id.tag_fffff).toString(),
												v.getTag(R.id.tag_ffffff).toString(),
												v.getTag(R.id.tag_fffffff).toString()
										);
									}
								});
							}
							tvRoomNo.setText(roomNo);
							tvResult.setText(result);
							resultListLayout.addView(v);
						}
					}
				}
				else {
					Toast.makeText(LockRoomActivity.this, jresult.getString("message"), Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(LockRoomActivity.this,
						jresult.getString("message"), Toast.LENGTH_SHORT)
						.show();
			}
		} catch (Exception e) {
			LogUtil.e(logTag + "_afterdata", e.toString());
		}
	}
	
	private String performBatchRequest(JSONArray args) {
		// 封装参数
		Map<String, String> params = new HashMap<String, String>();
		
		// The endpoint comes from currentUrl. The empty params map is used only to log the URL;
		// the request body is the JSON array posted by postRequestTokenJson.
		String urlLock = "";
		urlLock += currentUrl;
		LogUtil.d(logTag + "_url", HttpManager.GetFullUrl(params, urlLock));
		
		String result = "";
		try {
			result = HttpManager.postRequestTokenJson(this, urlLock, args);
			LogUtil.d(logTag + "_result", result);
		} catch (Exception e) {
			LogUtil.e(logTag + "_http", e.toString());
			result = "hosterror";
		}

		return result;
	}



	@Override
	public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		// The arguments are ignored and both pickers are read directly, so onTimeChanged and
		// showDateTimePicker can call this with null and zeros. set() leaves the seconds
		// untouched, so the ss part of the title and of formattedTime holds the current clock's
		// seconds.
		Calendar calendar = Calendar.getInstance();
		calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
				timePicker.getCurrentHour(), timePicker.getCurrentMinute());

		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		formattedTime = formatter.format(calendar.getTime());
		pickerDialog.setTitle(formattedTime);
	}


	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
		// Any time change reuses the date handler so the title and formattedTime reflect both
		// pickers.
		onDateChanged(null, 0, 0, 0);
	}

	public void initPickers(DatePicker datePicker, TimePicker timePicker) {
		Calendar calendar = Calendar.getInstance();
		timeTitle = defaultTime;
		// A non-empty defaultTime is parsed by DateDialogUtil into the starting calendar;
		// otherwise the current time is used and a title string is built from it.
		if (timeTitle != null && (!"".equals(timeTitle))) {
			calendar = DateDialogUtil.getCalendarByInintData(timeTitle);
		} else {
			timeTitle = calendar.get(Calendar.YEAR) + "-" + calendar.get(Calendar.MONTH)
					+ "-" + calendar.get(Calendar.DAY_OF_MONTH) + "- " + calendar.get(Calendar.HOUR_OF_DAY)
					+ ":" + calendar.get(Calendar.MINUTE) + ":" + calendar.get(Calendar.SECOND);
		}
		// init also registers this activity as the date listener. The time listener is attached
		// later in showDateTimePicker, so setting the starting hour and minute here does not
		// trigger onTimeChanged.
		datePicker.init(calendar.get(Calendar.YEAR), calendar
						.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH),
				this);
		timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
	}

	public AlertDialog showDateTimePicker(final TextView textView) {
		// New picker views are inflated on each call, and the fields are overwritten, so callbacks
		// always read the dialog that is open.
		LinearLayout picker = (LinearLayout) getLayoutInflater().inflate(R.layout.common_datetime, null);
		datePicker = (DatePicker) picker.findViewById(R.id.datepicker);
		timePicker = (TimePicker) picker.findViewById(R.id.timepicker);

		initPickers(datePicker, timePicker);
		timePicker.setIs24HourView(true);
		timePicker.setOnTimeChangedListener(this);
		pickerDialog = new AlertDialog.Builder(this).setTitle(timeTitle)
				.setView(picker)
				.setPositiveButton("", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						textView.setText(formattedTime);
						dialog.dismiss();
					}
				}).setNegativeButton("", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();

		// Called once after the dialog is built so that the title and formattedTime hold the
		// starting values even if the user confirms without changing anything. It must run after
		// pickerDialog is assigned, because onDateChanged sets that dialog's title.
		onDateChanged(null, 0, 0, 0);
		return pickerDialog;
	}
}
