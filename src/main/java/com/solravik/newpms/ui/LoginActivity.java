/*
 * Signs the user in: it prefills the saved account and password, and on a click validates both
 * fields and runs LoginTask, which posts them with the device's JPush registration id and a
 * signature. On success it stores the user in App, saves the credentials and opens
 * RoomStatusActivity. In parallel, init starts a worker thread that checks for an app update and
 * reports through mHandler, which shows a network-failure toast or the update dialog on the main
 * thread. Pressing back asks for confirmation, then broadcasts "ExitApp" and finishes.
 */
package com.solravik.newpms.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.solravik.newpms.App;
import com.solravik.newpms.R;
import com.solravik.newpms.User;
import com.solravik.newpms.http.HttpManager;
import com.solravik.newpms.net.NetworkManager;
import com.solravik.newpms.net.PmsUpdateNet;
import com.solravik.newpms.util.BaseFunction;
import com.solravik.newpms.util.LogUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity{
	
	public static final int REFRESH_LOGIN = 1;
	
	public EditText et_login_account;
	public EditText et_login_pwd;
	
	public ProgressDialog pDialog;
	private String TAG = "LoginActivity";
	private PmsUpdateNet pmsUpdateNet;
	private boolean pmsUpdateResult;	//获取版本是否获取成功
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.login);

		LogUtil.d(TAG+"_login", "start");
		init();
	}
	
	private void init(){
		LogUtil.d(TAG+"_login", "init");
		et_login_account = (EditText)findViewById(R.id.et_login_account);
		et_login_pwd = (EditText)findViewById(R.id.et_login_pwd);
		Button btn_login_login = (Button)findViewById(R.id.btn_login_login);
		
		// Prefills each field from its saved value; an empty saved value leaves that field blank.
		if(!BaseFunction.GetNowUserName(LoginActivity.this).equals("")){
			et_login_account.setText(BaseFunction.GetNowUserName(LoginActivity.this));
		}
		
		if(!BaseFunction.GetNowUserPwdAES(LoginActivity.this).equals("")){
			et_login_pwd.setText(BaseFunction.GetNowUserPwdAES(LoginActivity.this));
		}
		
		btn_login_login.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(et_login_account.getText().equals("")){
					Toast.makeText(LoginActivity.this, getString(R.string.login_name_not_empty), App.TOAST).show();
					return;
				}else if(et_login_pwd.getText().equals("")){
					Toast.makeText(LoginActivity.this, getString(R.string.login_name_not_empty), App.TOAST).show();
					return;
				}
				// A new LoginTask per click, since an AsyncTask runs only once, and only after
				// validInput accepts both fields.
				if(validInput()){
					LoginTask task = new LoginTask();
					task.execute();
				}
			}
		});
		
		// The update check runs on its own thread so its network call stays off the main thread;
		// results come back through mHandler.
		new Thread(getVersion).start();
	}
	
	/**
	 * Sends message 1 when there is no network and message 2 when an update is available; a failed
	 * or negative check sends nothing. pmsUpdateNet is created first so that case 2 in mHandler
	 * can use it.
	 */
	private Runnable getVersion = new Runnable() {
		
		@Override
		public void run() {
			pmsUpdateNet = new PmsUpdateNet(LoginActivity.this);
			if(NetworkManager.noNetworking(LoginActivity.this)){
				mHandler.sendEmptyMessage(1);
				return;
			}else{
				pmsUpdateResult = pmsUpdateNet.update();
				LogUtil.d(TAG+"_result", ""+pmsUpdateResult);
				if(pmsUpdateResult){
					mHandler.sendEmptyMessage(2);
				}else{
					return;
				}
			}
		}
	};
	
	/**
	 * Created during field initialisation of the activity, so its messages are handled on the main
	 * thread, where toasts and dialogs may be shown.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				Toast.makeText(LoginActivity.this, getString(R.string.request_failed), App.TOAST).show();
				break;
			case 2:
				pmsUpdateNet.showUpdateDialog();
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Checks the account, then the password, for empty text and toasts the first empty one;
	 * whitespace-only input passes.
	 */
	public boolean validInput(){
		if(et_login_account.getText().toString().equals("")){
			Toast.makeText(LoginActivity.this, getString(R.string.valid_account_empty), App.TOAST).show();
			return false;
		}else if(et_login_pwd.getText().toString().equals("")){
			Toast.makeText(LoginActivity.this, getString(R.string.valid_pwd_empty), App.TOAST).show();
			return false;
		}
		return true;
	}
	
	/** 开始时动作 */
	public void BeforeData() {
		if(pDialog==null){
			pDialog = new ProgressDialog(LoginActivity.this);
			pDialog.setMessage(getString(R.string.login_loading));
		}
		pDialog.show();
	}

	/** 结束时动作 */
	public void AfterData(String returnMsg) {
		// The reply must carry a boolean "type". When true, every listed user field is required
		// and a missing one throws, skipping the save and navigation and showing the failure
		// toast. When false, the server's "msg" is appended to the login-failed toast.
		User user = new User();
		try {
			JSONObject jsonObject = new JSONObject(returnMsg);
			boolean type = jsonObject.getBoolean("type");
			if (type) {
				user.setWaibao_id(jsonObject.getString("waibao_id"));
				user.setLoupan_id(jsonObject.getString("loupan_id"));
				user.setUser_id(jsonObject.getString("user_id"));
				user.setUser_name(jsonObject.getString("user_name"));
				user.setZhekou(jsonObject.getString("zhekou"));
				App.nowUser = user;
				App.loupan_id = jsonObject.getString("loupan_id");
				
				// Credentials are saved only after a successful login, which is what lets init
				// prefill them next time.
				BaseFunction.SaveNowUserName(LoginActivity.this,
						et_login_account.getText().toString());
				BaseFunction.SaveNowUserPwdAES(LoginActivity.this,
						et_login_pwd.getText().toString());

				Intent intent = new Intent(LoginActivity.this,RoomStatusActivity.class);
				startActivity(intent);
			} else {
				Toast.makeText(LoginActivity.this, getString(R.string.login_failed)+":"+jsonObject.getString("msg"), App.TOAST).show();
				return;
			}
		} catch (Exception e) {
			LogUtil.e(TAG+"_login", e.toString());
			Toast.makeText(LoginActivity.this, getString(R.string.request_failed), App.TOAST).show();
		}
	}

	/** 获取匹配数据 */
	public String GetHttpData() {
		// Starts from the shared "login" action map, adds device id, account and password, and
		// only then computes the signature, so getSign sees every field.
		Map<String, String> map = HttpManager.GetActionMap(LoginActivity.this,"login");
		String dev_id = "";
		if(BaseFunction.GetDeviceID(LoginActivity.this)!=null){
			dev_id = BaseFunction.GetDeviceID(LoginActivity.this);
		}
		// The value posted as deviceid is the JPush registration id.
		dev_id = JPushInterface.getRegistrationID(this);
		map.put("deviceid",dev_id);
		map.put("username", et_login_account.getText().toString());
		map.put("password", et_login_pwd.getText().toString());
		map.put("sign", HttpManager.getSign(map));
		// keep the password out of the log
		Map<String, String> logMap = new HashMap<String, String>(map);
		logMap.put("password", "***");
		LogUtil.d(TAG+"_url", HttpManager.GetFullUrl(logMap));
		String result = "";
		try {
			result = HttpManager.postRequest("https://pms.hotelpms.example/manage/mobilepms.jsp",map);			
			LogUtil.d(TAG+"_result", result);
		} catch (Exception e) {
			// Marker string that onPostExecute turns into the request-failed toast instead of
			// parsing.
			result = "hosterror";
			LogUtil.e(TAG+"_http", e.toString());
		}
		return result;
	}
	
	public class LoginTask extends AsyncTask<Void, Void, String>{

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
			// Dismissed before the reply is handled, so the progress dialog is gone before
			// RoomStatusActivity opens or an error toast appears.
			if(pDialog!=null){
				pDialog.dismiss();
			}
			if(returnMsg.equals("hosterror") || returnMsg=="hosterror"){
				Toast.makeText(LoginActivity.this, getString(R.string.request_failed), App.TOAST).show();
			}else{
				AfterData(returnMsg);
			}
		}
		
	}
	
	/** 退出程序 **/
	public void myExit(){
		// Sends the "ExitApp" broadcast to any receivers registered for it, then finishes this
		// activity through the superclass.
		Intent intent = new Intent();
		intent.setAction("ExitApp");
		LoginActivity.this.sendBroadcast(intent);
		super.finish();
	}
	
	/**
	 * 确认对话框
	 * @param ctx
	 * @param msg 信息
	 * @param title 标题
	 */
	public void exitDialog(Context ctx,String msg,String title){
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx).setMessage(msg);
		builder.setTitle(title);
		// The positive button, labelled cancel, only closes the dialog; the negative one, labelled
		// confirm, calls myExit.
		builder.setPositiveButton(getString(R.string.cancel), null);
		builder.setNegativeButton(getString(R.string.sure),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						myExit();
					}
				});
		builder.create().show();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.i(TAG+"_home_out", keyCode+"");
		// Back never leaves directly: it shows the exit dialog and returns false, while every
		// other key gets the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			try{
				exitDialog(LoginActivity.this, getString(R.string.exit_msg), getString(R.string.info));
			}catch(Exception e){
				Log.e(TAG+"_exit", e.toString());
			}
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
