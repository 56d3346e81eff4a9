/*
 * Lets the signed-in user change their password. A confirm tap validates three fields, then an
 * OrderTask posts the old and new password off the UI thread. The user id and mobile come from the
 * stored login result, which init parses. BeforeData shows a loading dialog, GetHttpDataOrder
 * builds the form and records action_now, and onPostExecute dismisses the dialog and hands the
 * body to AfterDataOrder. On code "0" the new password is saved locally and the screen closes;
 * other responses show the server's message.
 */
package com.solravik.newpms.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solravik.newpms.App;
import com.solravik.newpms.NewUser;
import com.solravik.newpms.R;
import com.solravik.newpms.http.HttpManager;
import com.solravik.newpms.util.BaseFunction;
import com.solravik.newpms.util.LogUtil;
import com.solravik.newpms.util.SolravikLoadingDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 修改密码
 * 
 *
 */
public class ModifyPwdActivity extends BaseActivity {

	private SolravikLoadingDialog qDialog;

	private String TAG = "ModifyPwdActivity";

	/**
	 * Holds the endpoint of the latest request. GetHttpDataOrder sets it, and BeforeData and
	 * AfterDataOrder compare it with action_get_user to skip the dialog and the success handling
	 * for user lookups.
	 */
	private String action_now = "";

	/**
	 * Relative endpoint paths appended to the base address in GetHttpDataOrder.
	 */
	private String action_edit_pwd = "user/updateUserPwd";
	private String action_get_user = "user/getByUserId";

	private String user_id = "";
	private String user_phone = "";

	/**
	 * Trimmed input captured on the UI thread by the confirm handler. doInBackground reads both
	 * values, and AfterDataOrder saves str_new_pwd after success.
	 */
	private String str_pwd = "";
	private String str_new_pwd = "";

	public EditText et_old_pwd;
	public EditText et_new_pwd;
	public EditText et_double_pwd;
	
	private NewUser myuser;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.modify_pwd);
		LogUtil.d(TAG, "start");
		init();
	}

	private void init() {
		View v_head = findViewById(R.id.ind_login);
		TextView tv_head_title = (TextView) v_head
				.findViewById(R.id.tv_head_title);
		tv_head_title.setText("修改密码");
		Button btn_back = (Button) v_head.findViewById(R.id.btn_head_back);
		btn_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		btn_back.setVisibility(View.VISIBLE);
		// If the stored login result cannot be parsed, the exception is swallowed. user_id and
		// user_phone then keep their empty defaults and are sent as empty Id and UserMobile.
		try {
			myuser = new NewUser(BaseFunction.GetLoginResult(ModifyPwdActivity.this));
			user_id = myuser.getUserId();
			user_phone = myuser.getUserMobile();
		} catch (Exception e) {
		}

		et_old_pwd = (EditText) findViewById(R.id.et_mf_old_pwd);
		et_new_pwd = (EditText) findViewById(R.id.et_mf_new_pwd);
		et_double_pwd = (EditText) findViewById(R.id.et_mf_double_pwd);
				
		LinearLayout line_sure = (LinearLayout) findViewById(R.id.line_mf_sure);
		line_sure.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Checks run in order and only the first failure shows a toast. Each field must be
				// non-empty and at least 6 characters after trimming, and the new and confirm
				// values must match. Emptiness is tested on untrimmed text: for example, "   "
				// passes the empty check but fails the length check with a trimmed length of 0.
				str_pwd = et_old_pwd.getText().toString().trim();
				str_new_pwd = et_new_pwd.getText().toString().trim();
				String str_d_pwd = et_double_pwd.getText().toString().trim();
				if (et_old_pwd.getText().toString().equals("")) {
					Toast.makeText(ModifyPwdActivity.this, "原密码不能为空", App.TOAST)
							.show();
				} else if (str_pwd.length() < 6) {
					Toast.makeText(ModifyPwdActivity.this, "原密码不能少于6位", App.TOAST)
					.show();
				} else if (et_new_pwd.getText().toString().equals("")) {
					Toast.makeText(ModifyPwdActivity.this, "新密码不能为空", App.TOAST)
							.show();
				} else if (str_new_pwd.length() < 6) {
					Toast.makeText(ModifyPwdActivity.this, "新密码不能少于6位", App.TOAST)
					.show();
				} else if (et_double_pwd.getText().toString().equals("")) {
					Toast.makeText(ModifyPwdActivity.this, "确认密码不能为空", App.TOAST)
								.show();
				} else if (str_d_pwd.length() < 6) {
					Toast.makeText(ModifyPwdActivity.this, "确认密码不能少于6位", App.TOAST)
					.show();
				} else if (!str_new_pwd.equals(str_d_pwd)) {
					Toast.makeText(ModifyPwdActivity.this, "确认密码不一致", App.TOAST)
							.show();
				}else {
					str_pwd = et_old_pwd.getText().toString().trim();
					str_new_pwd = et_new_pwd.getText().toString().trim();
					// An AsyncTask can be executed only once, so each valid tap creates a new
					// OrderTask.
					OrderTask orderTask = new OrderTask();
					orderTask.execute(action_edit_pwd);
				}
			}
		});
	}

	/**
	 * 异步任务执行前
	 */
	public void BeforeData() {
		// The dialog is created lazily on first use and then reused for later requests.
		if (qDialog == null) {
			qDialog = new SolravikLoadingDialog(this, R.layout.solravik_loading_dialog, R.style.FullHeightDialog); 
		}
		// BeforeData runs in onPreExecute, before GetHttpDataOrder sets action_now. It therefore
		// compares the previous request's action; the initial empty value means the dialog is
		// shown.
		if (!action_now.equals(action_get_user)) {
			qDialog.show();
		}
	}

	/**
	 * 异步任务执行后
	 * 
	 * @param returnMsg
	 *            json
	 */

	private void AfterDataOrder(String returnMsg) {
		// Only code "0" for the edit action toasts the message, saves str_new_pwd as the stored
		// password (which the login screen prefills from) and finishes. A nonzero code or a
		// missing code shows "message". A parse error or a missing "message" key shows
		// request_failed.
		try {
			JSONObject jsonObject = new JSONObject(returnMsg);
			if (jsonObject.has("code")) {
				if (jsonObject.getString("code").equals("0")) {
					if (!action_now.equals(action_get_user)) {
						if (action_now.equals(action_edit_pwd)) {
							Toast
									.makeText(ModifyPwdActivity.this, jsonObject
											.getString("message"),
											App.TOAST).show();
							BaseFunction.SaveNewNowUserPwdAES(ModifyPwdActivity.this, str_new_pwd);
							finish();
						}
					}
				} else {
					Toast.makeText(ModifyPwdActivity.this, jsonObject
							.getString("message"), App.TOAST).show();
				}
			} else {
				Toast.makeText(ModifyPwdActivity.this, jsonObject
						.getString("message"), App.TOAST).show();
			}
		} catch (Exception e) {
			Toast.makeText(ModifyPwdActivity.this, getString(R.string.request_failed),
					App.TOAST).show();
		}
	}

	private String GetHttpDataOrder(String action) {
		String result;
		Map<String, String> map = new HashMap<String, String>();
		// Set on the background thread before the form is built, so AfterDataOrder later sees the
		// action this request used.
		action_now = action;
		if (action.equals(action_get_user)) {
			map.put("Id", user_id);
		} else if (action.equals(action_edit_pwd)) {
			map.put("Id", user_id);
			map.put("UserPwd", str_pwd);
			map.put("UserNewPwd", str_new_pwd);
			map.put("UserMobile", user_phone);
		}

		// The action is appended to the base address, for example giving a path ending in
		// "user/updateUserPwd".
		String post_url = "https://pms.example/" + action;
		LogUtil.d(TAG + "_url", post_url);
		try {
			// Any exception is turned into the sentinel "hosterror", which onPostExecute checks
			// before trying to parse JSON.
			result = HttpManager.postRequestToken(this, post_url, map);
			LogUtil.d(TAG + "_result", result);
		} catch (Exception e) {
			result = "hosterror";
			LogUtil.e(TAG + "_http", e.toString());
		}
		return result;
	}

	private class OrderTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			BeforeData();
		}

		@Override
		protected String doInBackground(String... params) {
			return GetHttpDataOrder(params[0]);
		}

		@Override
		protected void onPostExecute(String returnMsg) {
			// The dialog is dismissed before branching, so it closes on both failure and success.
			if (qDialog != null) {
				qDialog.dismiss();
			}
			if (returnMsg.equals("hosterror") || returnMsg == "hosterror") {
				Toast
						.makeText(ModifyPwdActivity.this, getString(R.string.request_failed),
								App.TOAST).show();
			} else {
				AfterDataOrder(returnMsg);
			}
		}

	}

}
