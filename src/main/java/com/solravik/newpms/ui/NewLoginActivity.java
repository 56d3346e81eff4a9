/*
 * Signs a user in by posting the account and password to the token endpoint, then caches the
 * returned session. init prefills the fields from saved values and wires the login tap, which runs
 * validInput and then a LoginTask. BeforeData shows a loading dialog, GetHttpData performs the
 * POST in the background, and AfterData parses the JSON. A body with a UserName key fills a
 * NewUser kept in App.newUser, saves credentials, token, raw result and hotel data through
 * BaseFunction, and opens PmsTabActivity; otherwise the server's Message is shown.
 */
package com.solravik.newpms.ui;

import android.content.Intent;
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
 * 新登录界面
 * 
 *
 */
public class NewLoginActivity extends BaseActivity {

	private SolravikLoadingDialog qDialog;

	private String TAG = "NewLoginActivity";

	public EditText et_login_account;
	public EditText et_login_pwd;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_login);
		LogUtil.d(TAG, "start");
		init();
	}

	/**
	 * 初始化视图
	 */
	private void init() {
		View v_head = findViewById(R.id.ind_login);
		TextView tv_head_title = (TextView) v_head
				.findViewById(R.id.tv_head_title);
		tv_head_title.setText(getString(R.string.login_new_login));
		Button btn_back = (Button) v_head.findViewById(R.id.btn_head_back);
		btn_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		btn_back.setVisibility(View.VISIBLE);
		LinearLayout line_back = (LinearLayout) v_head
				.findViewById(R.id.line_head_back);
		line_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		LogUtil.d(TAG + "_login", "init");
		et_login_account = (EditText) findViewById(R.id.et_new_login_account);
		et_login_pwd = (EditText) findViewById(R.id.et_new_login_pwd);

		LinearLayout line_login_login = (LinearLayout) findViewById(R.id.line_login_login);

		// 自动填充一下账号
		if (!BaseFunction.GetNewNowUserName(this).equals("")) {
			et_login_account.setText(BaseFunction.GetNewNowUserName(this));
		}
		if (!BaseFunction.GetNewNowUserPwdAES(this).equals("")) {
			et_login_pwd.setText(BaseFunction.GetNewNowUserPwdAES(this));
		}

		// 登录
		line_login_login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (et_login_account.getText().equals("")) {
					Toast.makeText(NewLoginActivity.this,
							getString(R.string.login_name_not_empty), App.TOAST)
							.show();
				} else if (et_login_pwd.getText().equals("")) {
					Toast.makeText(NewLoginActivity.this,
							getString(R.string.login_name_not_empty), App.TOAST)
							.show();
				} else {
					// validInput shows a toast for the first empty field and returns false, so no
					// task starts.
					if (validInput()) {
						LoginTask loginTask = new LoginTask();
						// A new LoginTask is created per tap because an AsyncTask instance can run
						// only once.
						loginTask.execute();
					}
				}

			}
		});

	}

	private void loginPost() {
		String action = "token";
		String grant_type = "password";
		Map<String, String> map = new HashMap<String, String>();
		// Builds the same form as GetHttpData and posts it, but discards the response and only
		// logs any exception.
		map.put("UserName", et_login_account.getText().toString() + "@1");
		map.put("password", et_login_pwd.getText().toString());
		map.put("grant_type", grant_type);

		LogUtil.d(TAG + "_url", "https://pms.example/" + action);
		try {
			HttpManager.postRequest("https://pms.example/"
					+ action, map);
		} catch (Exception e) {
			LogUtil.e(TAG + "_http", e.toString());
		}
	}

	private Runnable runLoginPost = new Runnable() {
		@Override
		public void run() {
			loginPost();
		}
	};

	/**
	 * 校验账号和密码是否填写
	 */
	public boolean validInput() {
		// Starts false, and only the final branch with both fields non-empty sets it to true.
		boolean valid = false;
		if (et_login_account.getText().toString().equals("")) {
			Toast.makeText(this, getString(R.string.valid_account_empty), App.TOAST)
					.show();
		} else if (et_login_pwd.getText().toString().equals("")) {
			Toast.makeText(this, getString(R.string.valid_pwd_empty), App.TOAST)
					.show();
		} else {
			valid = true;
		}
		return valid;
	}

	/**
	 * 异步任务
	 */
	public class LoginTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			BeforeData();
		}

		@Override
		protected String doInBackground(Void... params) {
			return GetHttpData();
		}

		@Override
		protected void onPostExecute(String returnMsg) {
			if (qDialog != null) {
				qDialog.dismiss();
			}
			// "hosterror" is the sentinel GetHttpData returns when the POST throws.
			if (returnMsg.equals("hosterror") || returnMsg == "hosterror") {
				Toast.makeText(NewLoginActivity.this,
						getString(R.string.request_failed), App.TOAST).show();
			} else {
				AfterData(returnMsg);
			}

		}

	}

	/**
	 * 异步任务执行前
	 */
	public void BeforeData() {
		if (qDialog == null) {
			qDialog = new SolravikLoadingDialog(this, R.layout.solravik_loading_dialog, R.style.FullHeightDialog); 
		}
		qDialog.show();
	}

	/**
	 * 异步任务执行后
	 * 
	 * @param returnMsg
	 *            json
	 */
	public void AfterData(String returnMsg) {
		// The presence of UserName is treated as success. Every other field is read with
		// getString, so a missing key jumps to the catch and shows request_failed. Because
		// App.newUser is assigned only after all reads, that case stores nothing.
		NewUser user = new NewUser();
		try {
			JSONObject jsonObject = new JSONObject(returnMsg);
			if (jsonObject.has("UserName")) {
				user.setAccess_token(jsonObject.getString("access_token"));
				user.setToken_type(jsonObject.getString("token_type"));
				user.setExpires_in(jsonObject.getString("expires_in"));
				user.setUserId(jsonObject.getString("UserId"));
				user.setUserName(jsonObject.getString("UserName"));
				user.setUserMobile(jsonObject.getString("UserMobile"));
				user.setHotelId(jsonObject.getString("HotelId"));
				user.setHotelName(jsonObject.getString("HotelName"));
				user.setRoles(jsonObject.getString("Roles"));
				user.setIsAdmin(jsonObject.getString("IsAdmin"));
				user.setIssued(jsonObject.getString(".issued"));
				user.setExpires(jsonObject.getString(".expires"));
				App.newUser = user;
				
				// Saves the account and password as typed, without the "@1" suffix added in the
				// request, so the next prefill matches what the user entered.
				BaseFunction.SaveNewNowUserName(NewLoginActivity.this,
						et_login_account.getText().toString());
				BaseFunction.SaveNewNowUserPwdAES(NewLoginActivity.this,
						et_login_pwd.getText().toString());
				//用户 登录成功后,保存 token
				BaseFunction.SaveToken(NewLoginActivity.this,
						jsonObject.getString("access_token"));
				// 保存整个登录返回数据
				BaseFunction
						.SaveLoginResult(NewLoginActivity.this, returnMsg);
				// 保存酒店ID
				BaseFunction.SaveCurHotelId(NewLoginActivity.this,
						jsonObject.getString("HotelId"));
				// 保存酒店名称
				BaseFunction.SaveCurHotelName(NewLoginActivity.this,
						jsonObject.getString("HotelName"));
				//前往首页
				Intent intent = new Intent(NewLoginActivity.this,PmsTabActivity.class);
				startActivity(intent);
				// Finishing here keeps back presses from the tab screen from returning to the
				// login form.
				finish();
			} else {
				Toast.makeText(NewLoginActivity.this,
						jsonObject.getString("Message"), App.TOAST).show();
			}
		} catch (Exception e) {
			LogUtil.e(TAG + "_json", e.toString());
			Toast.makeText(NewLoginActivity.this,
					getString(R.string.request_failed), App.TOAST).show();
		}
	}

	/**
	 * 请求方法
	 * 
	 * @return
	 */
	public String GetHttpData() {
		String result;
		String action = "token";
		String grant_type = "password";
		String deviceID = "";
		if (BaseFunction.GetDeviceID(this) != null) {
			deviceID = BaseFunction.GetDeviceID(this);
		}
		Map<String, String> map = new HashMap<String, String>();
		// The account gets "@1" appended. The fields follow the OAuth 2.0 password grant, with
		// grant_type set to "password".
		map.put("UserName", et_login_account.getText().toString() + "@1");
		map.put("password", et_login_pwd.getText().toString());
		map.put("grant_type", grant_type);
		String post_url = "https://pms.example/" + action;
		LogUtil.d(TAG + "_url", post_url);
		try {
			// Any exception from the POST becomes "hosterror", so onPostExecute shows
			// request_failed instead of parsing.
			result = HttpManager.postRequest(post_url, map);
		} catch (Exception e) {
			result = "hosterror";
			LogUtil.e(TAG + "_http", e.toString());
		}
		return result;
	}

}
