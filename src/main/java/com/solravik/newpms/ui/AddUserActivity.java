/*
 * Collects one or more guests and returns them as a JSON array. Each guest is an inflated
 * add_user_item row, kept both in arrListUsers and in the line_users container. The first row is
 * filled from single intent extras, and further rows come from the "userlists" JSON array; the
 * user can also add rows and remove any row but the first. Tapping a row's scan area records that
 * row's name and card fields and opens the camera activity, and onActivityResult writes the parsed
 * result into them. Done validates every row and returns the array under "CustmoerList" with
 * RESULT_OK.
 */
package com.solravik.newpms.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solravik.newpms.App;
import com.solravik.newpms.R;
import com.solravik.newpms.icard.CameraActivity;
import com.solravik.newpms.icard.utils.CheckPermission;
import com.solravik.newpms.icard.utils.Devcode;
import com.solravik.newpms.icard.utils.PermissionActivity;
import com.solravik.newpms.util.LogUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddUserActivity extends BaseActivity {

	private String TAG = "AddUserActivity";
	private LinearLayout line_users;
	private LinearLayout line_add_user;

	private String extra_name = "";
	private String extra_phone = "";
	private String extra_card = "";
	private String extra_cardtype = "";
	private String extra_cardtypeid = "";
	private String extra_userlists = "";
	private String[] extra_types = {};
	private String[] extra_typeIds = {};

	/**
	 * Both counters start at 1 and rise by one per addUser call. nums_index numbers the labels and
	 * is not reduced on delete: after rows 1–3, deleting row 2 and adding one gives "客人4".
	 */
	private int nums_index = 1;
	/**
	 * Equal to 1 only while the first row is being built; that row alone is filled from extras and
	 * has no delete control.
	 */
	private int first_user = 1;
	/**
	 * List order is submission order, and index 0 becomes the main guest.
	 */
	private ArrayList<View> arrListUsers = new ArrayList<View>();

	/**
	 * Used for both launch paths in turnToCamera and matched in onActivityResult.
	 */
	private final int request_code_camera = 0x321;
	private String[] splite_Result;
	private String extra_recogResult = "";
	/**
	 * Targets of the latest scan tap; they stay null until a row's scan area is tapped, so a
	 * result arriving earlier is ignored.
	 */
	private EditText et_qrcode_name;
	private EditText et_qrcode_code;
	
	private String devcode = Devcode.devcode;
	
	/* 判断android版本，若大于6.0系统开始询问权限 */
	public static final String[] PERMISSION = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE, // 读写sd卡
	        Manifest.permission.READ_EXTERNAL_STORAGE, // 读外存
	        Manifest.permission.CAMERA, // 相机
	        Manifest.permission.READ_PHONE_STATE, // 访问电话状态
	        Manifest.permission.VIBRATE, // 控制手机振动
	        Manifest.permission.INTERNET // http通信
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_user);
		LogUtil.d(TAG, "start");
		init();
	}

	private void init() {
		View v_head = findViewById(R.id.ind_head);
		TextView tv_head_title = (TextView) v_head
				.findViewById(R.id.tv_head_title);
		tv_head_title.setText("添加客人");
		LinearLayout line_btn_back = (LinearLayout) v_head
				.findViewById(R.id.line_btn_back);
		line_btn_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AddUserActivity.this.finish();
			}
		});
		line_btn_back.setVisibility(View.VISIBLE);

		line_users = (LinearLayout) findViewById(R.id.line_busi_all_users);
		line_add_user = (LinearLayout) findViewById(R.id.line_busi_add_user);

		// Each key is read only if present; missing keys leave the "" defaults or empty arrays.
		try {
			Intent mIntent = this.getIntent();
			if (mIntent != null) {
				Bundle extras = mIntent.getExtras();
				if (extras != null) {
					if (extras.containsKey("user_name")) {
						extra_name = extras.getString("user_name");
					}
					if (extras.containsKey("user_phone")) {
						extra_phone = extras.getString("user_phone");
					}
					if (extras.containsKey("user_card")) {
						extra_card = extras.getString("user_card");
					}
					if (extras.containsKey("card_type")) {
						extra_cardtype = extras.getString("card_type");
					}
					if (extras.containsKey("card_typeid")) {
						extra_cardtypeid = extras.getString("card_typeid");
					}
					if (extras.containsKey("CardTypes")) {
						extra_types = extras.getStringArray("CardTypes");
					}
					if (extras.containsKey("CardTypeIds")) {
						extra_typeIds = extras.getStringArray("CardTypeIds");
					}
					if (extras.containsKey("userlists")) {
						extra_userlists = extras.getString("userlists");
						LogUtil.d(TAG, extra_userlists);
					}
				}
			}
		} catch (Exception e) {
			LogUtil.d(TAG, e.toString());
		}

		// Built before afterUserlist so that first_user is still 1 and this row takes the
		// single-guest extras.
		View view = addUser(null);
		arrUserAddView(view);

		afterUserlist();

		TextView tv_add_user = (TextView) findViewById(R.id.tv_busi_add_user);
		tv_add_user.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				View view = addUser(null);
				arrUserAddView(view);
			}
		});

		Button btn_done = (Button) findViewById(R.id.btn_busi_done);
		btn_done.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A null result means validation failed and a toast was shown, so the screen stays
				// open.
				JSONArray jarray = submitOrder();
				if (jarray != null) {
					Toast.makeText(AddUserActivity.this, "操作成功", App.TOAST).show();
					Intent intent = new Intent(AddUserActivity.this,
							NewBusiActivity.class);
					intent.putExtra("CustmoerList", jarray
							.toString());
					setResult(Activity.RESULT_OK, intent);
					AddUserActivity.this.finish();
				}
			}
		});
	}
	
	// 跳转到二维码/照相界面
		private void turnToCamera() {
			Intent intent = new Intent(this, CameraActivity.class);

			// From API 23, when permissionSet returns true for PERMISSION, the launch goes through
			// PermissionActivity with the same request code. Otherwise CameraActivity is started
			// directly with the same extras as on older versions.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				CheckPermission checkPermission = new CheckPermission(AddUserActivity.this);
				if (checkPermission.permissionSet(PERMISSION)){
					PermissionActivity.startActivityForResult(AddUserActivity.this, 
							request_code_camera, 2, devcode, 0, 0, 1, PERMISSION);
				} else {
					intent.putExtra("nMainId", 2);
					intent.putExtra("devcode", devcode);
					intent.putExtra("flag", 0);
					intent.putExtra("nCropType", 0);
					intent.putExtra("from", "adduser");
					startActivityForResult(intent, request_code_camera);
				}
			} else {
				intent.putExtra("nMainId", 2);
				intent.putExtra("devcode", devcode);
				intent.putExtra("flag", 0);
				intent.putExtra("nCropType", 0);
				intent.putExtra("from", "adduser");
				startActivityForResult(intent, request_code_camera);
			}
		}

	private View addUser(JSONObject jsonObject) {

		final View view = getLayoutInflater().inflate(R.layout.add_user_item,
				null);

		LinearLayout line_del = (LinearLayout) view
				.findViewById(R.id.line_busi_del_user);
		TextView tv_kerenshu = (TextView) view
				.findViewById(R.id.tv_busi_kerenshu);
		TextView view1 = (TextView) view.findViewById(R.id.tv_busi_detail_id);

		LinearLayout line_qrcode = (LinearLayout) view
				.findViewById(R.id.line_busi_qrcode);

		final EditText et_username = (EditText) view
				.findViewById(R.id.et_busi_username);
		final EditText et_userphone = (EditText) view
				.findViewById(R.id.et_busi_userphone);
		final EditText et_card = (EditText) view.findViewById(R.id.et_busi_card);

		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(et_username.getWindowToken(), 0);

		final TextView tv_cardtype = (TextView) view
				.findViewById(R.id.tv_busi_cardtype);
		final TextView tv_cardtypeid = (TextView) view
				.findViewById(R.id.tv_busi_cardtypeid);
		// The first row ignores jsonObject and takes the single-guest extras; later rows use
		// jsonObject if given, else stay blank.
		if (first_user == 1) {
			et_username.setText(extra_name);
			et_userphone.setText(extra_phone);
			et_card.setText(extra_card);
			tv_cardtype.setText(extra_cardtype);
			tv_cardtypeid.setText(extra_cardtypeid);
		} else {
			if (jsonObject != null) {
				try {
					// getString throws if any key is missing, and the catch then leaves the whole
					// row blank.
					String GuestName = jsonObject.getString("GuestName");
					String CerNo = jsonObject.getString("CerNo");
					String CerType = jsonObject.getString("CerType");
					String Tephone = jsonObject.getString("Tephone");
					String IsMain = jsonObject.getString("IsMain");
					// Used when CerType matches no entry in extra_typeIds. extra_types and
					// extra_typeIds are parallel arrays, so the label comes from the same index as
					// the matching id.
					String leixing = "身份证";
					for (int i = 0; i < extra_typeIds.length; i++) {
						if (CerType.equals(extra_typeIds[i])) {
							leixing = extra_types[i];
						}
					}
					et_username.setText(GuestName);
					et_userphone.setText(Tephone);
					et_card.setText(CerNo);
					tv_cardtype.setText(leixing);
					tv_cardtypeid.setText(CerType);
				} catch (Exception e) {
					LogUtil.d(TAG, e.toString());
				}
			}
		}

		// The row's own fields are stored on the scan view, so the listener knows which row to
		// fill when the result comes back.
		line_qrcode.setTag(R.id.tag_f, et_username);
		line_qrcode.setTag(R.id.tag_ff, et_card);
		line_qrcode.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				et_qrcode_name = (EditText) v.getTag(R.id.tag_f);
				et_qrcode_code = (EditText) v.getTag(R.id.tag_ff);
				turnToCamera();
			}

		});

		// The hidden id view is attached to the label, so a pick sets the label and the id from
		// the same index of the parallel arrays.
		tv_cardtype.setTag(tv_cardtypeid);
		tv_cardtype.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {

				// If no types were passed in, tapping does nothing.
				if (extra_types.length > 0) {
					new AlertDialog.Builder(AddUserActivity.this)
							.setTitle("证件类型")
							.setItems(extra_types,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int which) {
											TextView tvType = (TextView) v;
											tvType.setText(extra_types[which]);
											TextView tvTypeid = (TextView) v
													.getTag();
											tvTypeid.setText(extra_typeIds[which]);

										}
									}).show();
				}
			}
		});

		// The first row has no delete control, so index 0 of arrListUsers is always that row.
		// Deleting another row removes it from both the list and the container, keeping them in
		// step.
		if (first_user == 1) {
			line_del.setVisibility(View.GONE);
		} else {
			line_del.setVisibility(View.VISIBLE);
			line_del.setTag(view);
			line_del.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					View tview = (View) v.getTag();
					arrListUsers.remove(tview);
					line_users.removeView(tview);
				}
			});
		}
		first_user++;

		tv_kerenshu.setText("客人" + nums_index);

		nums_index++;
		return view;
	}

	private void arrUserAddView(View view) {
		arrListUsers.add(view);
		line_users.addView(view);
	}

	private void afterUserlist() {
		// Entry 0 is skipped because the extras row stands for it, and a single-entry array adds
		// nothing. Three entries add rows for indexes 1 and 2, giving three rows in all.
		if (!extra_userlists.equals("")) {
			LogUtil.d(TAG + "_afterUserlist", extra_userlists);
			try {
				JSONArray jsonArrayUsers = new JSONArray(extra_userlists);
				if (jsonArrayUsers.length() > 1) {
					for (int j = 0; j < jsonArrayUsers.length(); j++) {
						if (j > 0) {
							JSONObject jsonObject = jsonArrayUsers
									.getJSONObject(j);
							View view = addUser(jsonObject);
							arrUserAddView(view);
						}
					}
				}

			} catch (Exception e) {
				LogUtil.d(TAG + "_afterUserlist", e.toString());
			}
		}
	}

	private JSONArray submitOrder() {

		int i_user_count = arrListUsers.size();

		try {
			JSONArray array = new JSONArray();

			// Any blank name aborts the whole submission and returns null; phone, card number and
			// type id may be empty.
			for (int i = 0; i < i_user_count; i++) {
				View view = arrListUsers.get(i);

				EditText et_username = (EditText) view
						.findViewById(R.id.et_busi_username);
				String str_username = et_username.getText().toString().trim();
				if (str_username.equals("")) {
					Toast.makeText(AddUserActivity.this, "姓名不能为空", App.TOAST)
							.show();
					return null;
				}

				EditText et_userphone = (EditText) view
						.findViewById(R.id.et_busi_userphone);// 电话号码
				String str_userphone = et_userphone.getText().toString().trim();

				EditText et_card = (EditText) view
						.findViewById(R.id.et_busi_card);
				String str_card = et_card.getText().toString().trim();

				TextView tv_cardtypeid = (TextView) view
						.findViewById(R.id.tv_busi_cardtypeid);
				String str_cardid = tv_cardtypeid.getText().toString().trim();

				String is_main = "";
				// Only the first row is marked "1", and the others "0".
				if (i == 0) {
					is_main = "1";
				} else {
					is_main = "0";
				}

				JSONObject jsonCustom = new JSONObject();
				jsonCustom.put("GuestName", str_username);
				jsonCustom.put("CerNo", str_card);
				jsonCustom.put("CerType", str_cardid);
				jsonCustom.put("Tephone", str_userphone);
				jsonCustom.put("IsMain", is_main);
				array.put(i, jsonCustom);

			}
			return array;
		} catch (Exception e) {
			LogUtil.d(TAG + "_submitOrder", e.toString());
		}
		return null;
	}

	/**
	 * 处理扫描识别结果，将姓名和证件号码填入当前客人的输入框
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case request_code_camera:
			LogUtil.d(TAG + "_onResult", "1");
			if (data != null) {
				Bundle extras = data.getExtras();
				if (extras != null) {
					if (extras.containsKey("recogResult")) {
						extra_recogResult = extras.getString("recogResult");
						LogUtil.d(TAG, "recogResult:" + extra_recogResult);
						String str_name = "";
						String str_card = "";
						// Each comma-separated item is checked. A "号码:" found after position 0
						// gives the card, taken from 3 characters past it; a "名:" found after
						// position 0 gives the name, taken from 3 characters past "姓名:". For
						// example, "姓名:张三" gives "张三" and "证件号码:123" gives "123". Later matches
						// overwrite earlier ones.
						splite_Result = extra_recogResult.split(",");
						for (int i = 0; i < splite_Result.length; i++) {
							String str_item = splite_Result[i];
							if (str_item.indexOf("号码:") > 0){
								str_card = str_item.substring(str_item.indexOf("号码:")+3);
								}
							if (str_item.indexOf("名:") > 0){
								str_name = str_item.substring(str_item.indexOf("姓名:")+3);
								}     
						}

						LogUtil.d(TAG, "name:" + str_name);
						LogUtil.d(TAG, "card:" + str_card);
						if (et_qrcode_name != null && et_qrcode_code != null) {
							et_qrcode_name.setText(str_name);
							et_qrcode_code.setText(str_card);
						}
					}
				}
			}
			break;
		}
	}

}
