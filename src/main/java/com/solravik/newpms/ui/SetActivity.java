/*
 * Settings screen with a back link, a logout button and a checkbox for whether push tips are
 * received. Server calls go through BusiTask: onPreExecute shows a progress dialog, doInBackground
 * runs GetHttpDataBusi, which records the action and posts a signed parameter map, and
 * onPostExecute dismisses the dialog and hands the reply to AfterData. init fetches the current
 * setting once with tipsGet; AfterData sets the checkbox and only then attaches the listener that
 * sends tipsSet on each toggle. The fields action_now and isTips carry state between these steps.
 */
package com.solravik.newpms.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.solravik.newpms.App;
import com.solravik.newpms.R;
import com.solravik.newpms.http.HttpManager;
import com.solravik.newpms.util.BaseFunction;
import com.solravik.newpms.util.LogUtil;

import java.util.Map;

import org.json.JSONObject;

public class SetActivity extends BaseActivity{
	private String TAG="SetActivity";
	private String action_tipsGet="tipsGet";
	private String action_tipsSet="tipsSet";
	/**
	 * Written by GetHttpDataBusi on the worker thread and read by AfterData to tell a tipsGet
	 * reply from a tipsSet reply; it holds the action of the latest request.
	 */
	private String action_now="";
	private CheckBox cb_tips;//是否接收推送
	/**
	 * Sent as the tips parameter of tipsSet and saved locally once the server accepts it.
	 */
	public String isTips="0";//是否接收推送,0为接收推送
	public ProgressDialog pDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set);
		
		init();
	}
	
	private void init(){
		TextView tv_back=(TextView)findViewById(R.id.tv_set_back);
		cb_tips=(CheckBox)findViewById(R.id.cb_set_jieshou);
		Button btn_zhuxiao=(Button)findViewById(R.id.btn_set_zhuxiao);
		
		tv_back.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				finish();
			}
		});
		
		
		//用户登出
		btn_zhuxiao.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				//清空记录的密码
				BaseFunction.SaveNowUserPwdAES(SetActivity.this,"");//缓存密码 
				//登出后，回到登录页
				Intent intent=new Intent(SetActivity.this,LoginActivity.class);
				// CLEAR_TASK only takes effect together with NEW_TASK; together they drop every
				// activity in the current task, so pressing back on the login screen cannot return
				// to the logged-in screens.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
				finish();
			}
		});
		
    	
		// Initial fetch of the stored tips setting; its reply sets the checkbox in AfterData.
		BusiTask busiTask = new BusiTask();
		busiTask.execute(action_tipsGet);
        
	}//END INIT
	
	/**
	 * Keeps the dialog in pDialog so onPostExecute can dismiss it when the request ends.
	 */
	public void BeforeData() {
        pDialog = new ProgressDialog(this);
        pDialog.setMessage(getString(R.string.loading));
        pDialog.show();
    }
	
	public void AfterData(String returnMsg) {

        try {
            JSONObject jsonObject = new JSONObject(returnMsg);
            boolean type = jsonObject.getBoolean("type");
            if (type) {
				// The checkbox is set before its listener is attached, so this programmatic change
				// sends no tipsSet request. Example: msg "1" gives isTips "1" and an unchecked
				// box; checking it later sets isTips "0" and posts tipsSet with tips=0.
				if(action_now.equals(action_tipsGet)){
					//设置消息提醒
					if((jsonObject.getString("msg")).toString().equals("1")){
						//不接收推送
						isTips="1";
						cb_tips.setChecked(false);
			        }else{
			        	//接收推送
			        	isTips="0";
			        	cb_tips.setChecked(true);
			        }
					
					//点击事件
					cb_tips.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			            @Override
			            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			                if (isChecked == true) {
			                	isTips="0";
			                } else {
			                	isTips="1";
			                }
			                
			                //提交到服务器
			            	BusiTask busiTask = new BusiTask();
					        busiTask.execute(action_tipsSet);
			            }
			        });
					
				}else if(action_now.equals(action_tipsSet)){
					//提交到服务器成功，记录到本地
					BaseFunction.SaveTips(SetActivity.this,isTips);
					Toast.makeText(this, jsonObject.getString("msg"), App.TOAST).show();
				}
            } else {
                // A false type means the server refused, and its msg is shown as is. Unparsable
                // replies or missing keys land in the catch and show the generic failure text
                // instead.
                Toast.makeText(this, jsonObject.getString("msg"), App.TOAST).show();
            }

        } catch (Exception e) {
            LogUtil.e(TAG+"_json",e.toString());
            Toast.makeText(this, getString(R.string.request_failed), App.TOAST).show();
        }
	}//END AFTERDATA
	
	public String GetHttpDataBusi(String action) {
        String result;
        action_now=action;
        
        Map<String,String> map = HttpManager.GetActionMap(this,action);
        
        if(action.equals(action_tipsGet)){
        	// Both actions need App.nowUser to be set; tipsSet also sends the current isTips.
        	map.put("user_id", App.nowUser.getUser_id());
        }else if(action.equals(action_tipsSet)){
        	map.put("user_id", App.nowUser.getUser_id());
        	map.put("user_name", App.nowUser.getUser_name());
        	map.put("tips", isTips);//是否接收推送，0：接收，1：不接收
    	}
        
        //签名
        String sign=HttpManager.getSign(map);
        // The signature is computed over the map before "sign" itself is added, so it covers
        // exactly the other parameters; fields added after this point would be left unsigned.
        map.put("sign",sign );
        
        LogUtil.d(TAG+"_url",HttpManager.GetFullUrl(map));
        
        try {
            result = HttpManager.postRequest("https://pms.example/manage/mobilepms.jsp", map);
            LogUtil.d(TAG+"_result",result);
        } catch (Exception e) {
            // Any failure of the post becomes the string "hosterror", which onPostExecute checks
            // before AfterData sees the reply.
            result = "hosterror";
            LogUtil.e(TAG+"_http",e.toString());
        }
        return result;
    }// END BUIS HTTP
	
	/**
	 * An AsyncTask instance can be executed only once, so each request creates a new BusiTask.
	 */
	public class BusiTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            BeforeData();
        }

        @Override
        protected String doInBackground(String... params) {
            return GetHttpDataBusi(params[0]);
        }

        @Override
        protected void onPostExecute(String returnMsg) {
    		if(pDialog != null)
        	{
        		pDialog.dismiss();
        	}
    		
            if (returnMsg.equals("hosterror") || returnMsg == "hosterror") {
                Toast.makeText(SetActivity.this, getString(R.string.request_failed), App.TOAST).show();
            } else {
                AfterData(returnMsg);
            }
        }
    }

}
