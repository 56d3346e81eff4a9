/*
 * Shows the signed-in user's name, mobile and contact, lets each be edited through one shared
 * popup, and offers logout plus links to other screens. init fills the labels from the stored
 * login result, builds the popup, wires the row clicks and starts a profile fetch. A row click
 * sets edit_type, which changeTitle and the confirm handler read to pick the title, the keyboard
 * and the request action. Each request runs in an OrderTask: GetHttpDataOrder builds the form map
 * from user_id and str_content on a background thread, and AfterDataOrder applies the JSON reply
 * on the UI thread. A successful edit starts a new fetch so the labels show the server's values.
 */
package com.solravik.newpms.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.solravik.newpms.App;
import com.solravik.newpms.NewUser;
import com.solravik.newpms.R;
import com.solravik.newpms.http.HttpManager;
import com.solravik.newpms.util.BaseFunction;
import com.solravik.newpms.util.LogUtil;
import com.solravik.newpms.util.SolravikLoadingDialog;
import com.solravik.newpms.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class NewSetActivity extends BaseActivity {
    private String TAG="NewSetActivity";
    /**
     * Created on first use in BeforeData and reused by later requests; onPostExecute dismisses it
     * whenever it exists.
     */
    private SolravikLoadingDialog qDialog;
    private TextView tv_username;
    private TextView tv_phone;
    private TextView tv_contact;
    private TextView tv_title;
    private EditText et_content;
    /**
     * One popup serves all three edit rows; initAddPop builds it before any row listener is
     * attached.
     */
    public PopupWindow popupWindowAdd;

    private NewUser myuser;
    /**
     * Stays empty if the login result cannot be read, and is sent as Id in every request.
     */
    private String user_id="";

    /**
     * Written on the UI thread by the confirm handler before a task starts, then read by
     * GetHttpDataOrder on the background thread.
     */
    private String str_content="";
    /**
     * changeTitle and the confirm handler match only "phone", "name" and "contact"; any other
     * value makes both do nothing.
     */
    private String edit_type="phone"; // 默认为 phone  还可以是 name  contact

    /**
     * Set on the UI thread from the running OrderTask before BeforeData and AfterDataOrder read
     * it; AfterDataOrder uses it to tell a profile fetch from an edit.
     */
    private String action_now="";

    /**
     * These three keys never reach the server as paths; GetHttpDataOrder turns each into
     * user/modifyUser and posts a different field for each.
     */
    private String action_edit_name="UserName";	//编辑名字
    private String action_edit_phone="UserPhone";	//编辑手机
    private String action_edit_Contact="UserContact";	//编辑联系人

    /**
     * Unlike the edit keys, this string is posted as the request path itself, and BeforeData shows
     * no loading dialog for it.
     */
    private String action_get_user="user/getByUserId";	//获取用户
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.new_set);
        LogUtil.d(TAG, "start");
        init();
    }

    /**
     * The labels start with locally stored values, and the fetch at the end replaces them with the
     * server's values.
     */
    private void init(){
        View v_head=this.findViewById(R.id.ind_head);
        TextView tv_head_title=(TextView) v_head.findViewById(R.id.tv_head_title);
        tv_head_title.setText(this.getString(R.string.index_shezhi));
        LinearLayout line_btn_back=(LinearLayout) v_head.findViewById(R.id.line_btn_back);
        line_btn_back.setOnClickListener(new OnClickListener() {			
            @Override
            public void onClick(View view) {
                NewSetActivity.this.finish();			
            }
        });
        // The back handler is attached, but the row is hidden, so the header has no visible back
        // control.
        line_btn_back.setVisibility(View.GONE);

        // The parse and the label lookups share one try block; if the parse throws, the labels
        // after it stay unassigned and user_id stays empty.
        try {
            myuser=new NewUser(BaseFunction.GetLoginResult(this));
            tv_username=(TextView) this.findViewById(R.id.tv_set_username);
            tv_phone=(TextView) this.findViewById(R.id.tv_set_phone);
            tv_contact=(TextView) this.findViewById(R.id.tv_set_contact);
            tv_username.setText(myuser.getUserName());
            tv_phone.setText(myuser.getUserMobile());
            tv_contact.setText(myuser.getUserContact());
            user_id=myuser.getUserId();
        } catch (Exception e) {
        }
        // This must run before the row listeners can fire, because they use popupWindowAdd, and
        // changeTitle uses tv_title and et_content, all set here.
        initAddPop();

        LinearLayout line_phone=(LinearLayout) this.findViewById(R.id.line_set_phone);
        line_phone.setOnClickListener(new OnClickListener() {			
            @Override
            public void onClick(View view) {
                // A tap while the popup is open closes it. Otherwise edit_type is set first, so
                // changeTitle picks the phone title and keyboard, then the popup is centred on
                // line_set_main and the dim layer is shown (0 is View.VISIBLE).
                if(popupWindowAdd.isShowing()){
                    popupWindowAdd.dismiss();
                }else{
                    edit_type="phone";
                    changeTitle();
                    popupWindowAdd.showAtLocation((View) NewSetActivity.this.findViewById(R.id.line_set_main),
                            Gravity.CENTER, 20, 20);
                    setBgTrans(0);
                }
            }
        });

        LinearLayout line_name=(LinearLayout) this.findViewById(R.id.line_set_username);
        line_name.setOnClickListener(new OnClickListener() {			
            @Override
            public void onClick(View view) {
                if(popupWindowAdd.isShowing()){
                    popupWindowAdd.dismiss();
                }else{
                    // Same toggle as the phone row, but the name title and a text keyboard are
                    // chosen.
                    edit_type="name";
                    changeTitle();
                    popupWindowAdd.showAtLocation((View) NewSetActivity.this.findViewById(R.id.line_set_main),
                            Gravity.CENTER, 20, 20);
                    setBgTrans(0);
                }
            }
        });

        LinearLayout line_contact=(LinearLayout) this.findViewById(R.id.line_set_contact);
        line_contact.setOnClickListener(new OnClickListener() {			
            @Override
            public void onClick(View view) {
                if(popupWindowAdd.isShowing()){
                    popupWindowAdd.dismiss();
                }else{
                    // Same toggle again, this time with the contact title and a text keyboard.
                    edit_type="contact";
                    changeTitle();
                    popupWindowAdd.showAtLocation((View) NewSetActivity.this.findViewById(R.id.line_set_main),
                            Gravity.CENTER, 20, 20);
                    setBgTrans(0);
                }
            }
        });

        Button btn_out=(Button) this.findViewById(R.id.btn_set_out);
        btn_out.setOnClickListener(new OnClickListener() {			
            @Override
            public void onClick(View view) {
                // The positive button is labelled cancel and has no listener, so it only closes
                // the dialog; the negative button, labelled sure, logs out.
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        NewSetActivity.this).setMessage("确认退出当前帐号吗？");
                builder.setTitle("提示");
                builder.setPositiveButton(NewSetActivity.this
                        .getString(R.string.cancel), null);
                builder.setNegativeButton(NewSetActivity.this
                        .getString(R.string.sure),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Logout saves empty strings over the stored password and token,
                                // opens the login screen and finishes this one.
                                BaseFunction.SaveNewNowUserPwdAES(
                                        NewSetActivity.this, "");
                                BaseFunction.SaveToken(NewSetActivity.this, "");
                                Intent intent = new Intent(NewSetActivity.this,
                                        NewLoginActivity.class);
                                NewSetActivity.this.startActivity(intent);
                                NewSetActivity.this.finish();
                            }
                        });
                builder.create().show();				
            }
        });

        LinearLayout line_pwd=(LinearLayout) this.findViewById(R.id.line_set_modify);
        line_pwd.setOnClickListener(new OnClickListener() {				
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(NewSetActivity.this,ModifyPwdActivity.class);
                NewSetActivity.this.startActivity(intent);
            }
        });
        
        LinearLayout line_fangxing=(LinearLayout) this.findViewById(R.id.line_set_fangxing);
        line_fangxing.setOnClickListener(new OnClickListener() {				
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(NewSetActivity.this,FangxingActivity.class);
                NewSetActivity.this.startActivity(intent);
            }
        });
        
        LinearLayout line_zdf=(LinearLayout) this.findViewById(R.id.line_set_zdf);
        line_zdf.setOnClickListener(new OnClickListener() {				
            @Override
            public void onClick(View view) {
            	Intent intent = new Intent(NewSetActivity.this,ZdfActivity.class);
                NewSetActivity.this.startActivity(intent);
            }
        });
        

        // Runs on each create; BeforeData sees the fetch action and shows no dialog.
        OrderTask orderTask = new OrderTask(action_get_user);
        orderTask.execute(new String[] { action_get_user });

    }

    /**
     * Sets only the title and input type of the shared EditText; the confirm handler clears the
     * text after it sends a request.
     */
    private void changeTitle(){
        if(edit_type.equals("phone")){
            tv_title.setText("修改手机号码");
            et_content.setInputType(InputType.TYPE_CLASS_PHONE);
        }else if(edit_type.equals("name")){
            tv_title.setText("修改用户名");
            et_content.setInputType(InputType.TYPE_CLASS_TEXT);
        }else if(edit_type.equals("contact")){
            tv_title.setText("修改联系人");
            et_content.setInputType(InputType.TYPE_CLASS_TEXT);
        }
    }


    /**
     * The top and bottom strips fill the space around the form, so tapping them dismisses the
     * popup like tapping outside a dialog.
     */
    private void initAddPop() {
        View view = LayoutInflater.from(this).inflate(R.layout.popup_edit, null);
        et_content=(EditText)view.findViewById(R.id.et_edit_content);
        TextView tv_cancel=(TextView)view.findViewById(R.id.tv_edit_cancel);
        TextView tv_sure=(TextView)view.findViewById(R.id.tv_edit_sure);
        tv_title=(TextView)view.findViewById(R.id.tv_edit_title);


        LinearLayout line_top=(LinearLayout)view.findViewById(R.id.line_popup_top);
        LinearLayout line_bottom=(LinearLayout)view.findViewById(R.id.line_popup_bottom);

        tv_cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindowAdd.dismiss();
            }
        });

        line_top.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindowAdd.dismiss();
            }
        });

        line_bottom.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindowAdd.dismiss();
            }
        });

        // This lookup uses the same id as et_content, so it is the same view, handed to the
        // confirm handler through the tag.
        EditText et_con=(EditText)view.findViewById(R.id.et_edit_content);
        tv_sure.setTag(et_con);
        tv_sure.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText etContent=(EditText) v.getTag() ;
                // The text is trimmed, so input of only spaces becomes "" and gets the empty-input
                // toast.
                str_content=etContent.getText().toString().trim();

                if(edit_type.equals("phone")){
                    if(str_content.equals("")){
                        Toast.makeText(NewSetActivity.this,
                                "请输入手机号码", App.TOAST).show();
                    }else{
                        // Only the phone must pass StringUtil.isPhoneNum; name and contact need
                        // only be non-empty.
                        if(!StringUtil.isPhoneNum(str_content)){
                            Toast.makeText(NewSetActivity.this,
                                    "请输入正确手机号码", App.TOAST).show();
                        }else{
                            // str_content is already set before execute, so the task posts the
                            // value just typed. The field is cleared and the popup closed without
                            // waiting for the reply.
                            OrderTask orderTask = new OrderTask(action_edit_phone);
                            orderTask.execute(new String[] { action_edit_phone });
                            etContent.setText("");
                            popupWindowAdd.dismiss();
                        }
                    }
                }else if(edit_type.equals("name")){
                    if(str_content.equals("")){
                        Toast.makeText(NewSetActivity.this,
                                "请输入用户名", App.TOAST).show();
                    }else{
                        // The name request follows the same steps as the phone one, minus the
                        // format check.
                        OrderTask orderTask = new OrderTask(action_edit_name);
                        orderTask.execute(new String[] { action_edit_name });
                        etContent.setText("");
                        popupWindowAdd.dismiss();
                    }
                }else if(edit_type.equals("contact")){
                    if(str_content.equals("")){
                        Toast.makeText(NewSetActivity.this,
                                "请输入联系人", App.TOAST).show();
                    }else{
                        // The contact request follows the same steps as the name one.
                        OrderTask orderTask = new OrderTask(action_edit_Contact);
                        orderTask.execute(new String[] { action_edit_Contact });
                        etContent.setText("");
                        popupWindowAdd.dismiss();
                    }
                }
            }
        });


        // A focusable popup that covers the whole window; the strips and the form inside it decide
        // where a tap dismisses it.
        popupWindowAdd = new PopupWindow(view, LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT, true);

        // 设置点击窗口外边窗口消失
        popupWindowAdd.setOutsideTouchable(true);

        // 设置此参数获得焦点，否则无法点击
        popupWindowAdd.setBackgroundDrawable(new BitmapDrawable());

        popupWindowAdd.setFocusable(true);

        popupWindowAdd.update();

        // Hides the dim layer however the popup closes: cancel, either strip, confirm, or an
        // outside touch.
        popupWindowAdd.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                setBgTrans(View.GONE);

            }
        });

    }


    /**
     * nFlag goes straight to setVisibility, so callers pass 0 (visible) or View.GONE.
     */
    private void setBgTrans(int nFlag){
        LinearLayout lineBg=(LinearLayout)findViewById(R.id.line_bg_trans);
        lineBg.setVisibility(nFlag);
    }
    
    
    /**
     * Only edit requests show the dialog; the profile fetch runs silently, and onPostExecute still
     * dismisses the dialog, which has no effect when it is not showing.
     */
    public void BeforeData() {
        if (qDialog == null) {
            qDialog = new SolravikLoadingDialog(this, R.layout.solravik_loading_dialog, R.style.FullHeightDialog);
        }
        if(!action_now.equals(action_get_user)){
            qDialog.show();
        }
    }

    /**
     * Expects a JSON object whose "code" is "0" on success, with a "message" and, for a fetch, a
     * "result" holding username, usermobile and usercontact. Bad JSON or a missing key lands in
     * the catch and shows the generic failure toast.
     */
    private void AfterDataOrder(String returnMsg) {
        try {
            JSONObject jsonObject=new JSONObject(returnMsg);
            if(jsonObject.has("code")){
                if(jsonObject.getString("code").equals("0")){
                    // A fetch reply only refreshes the three labels and shows no toast.
                    if(action_now.equals(action_get_user)){
                        JSONObject jsonResult=jsonObject.getJSONObject("result");
                        tv_username.setText(jsonResult.getString("username"));
                        tv_phone.setText(jsonResult.getString("usermobile"));
                        tv_contact.setText(jsonResult.getString("usercontact"));
                    }
                    else {
                        Toast.makeText(this,
                                jsonObject.getString("message"), App.TOAST).show();
                        // The follow-up fetch comes back here with action_now set to the fetch
                        // action, so it updates the labels and starts nothing more.
                        OrderTask orderTask = new OrderTask(action_get_user);
                        orderTask.execute(new String[] { action_get_user });
                    }
                }else{
                    Toast.makeText(this,
                            jsonObject.getString("message"), App.TOAST).show();
                }
            }else{
                Toast.makeText(this,
                        jsonObject.getString("message"), App.TOAST).show();
            }
        } catch (Exception e) {
            LogUtil.e(TAG, e.toString());
            Toast.makeText(this, getString(R.string.request_failed), App.TOAST).show();
        }
    }



    /**
     * Runs on the background thread. Each edit key becomes the path user/modifyUser with Id plus
     * one field; for example, the phone key posts Id=user_id and UserMobile=str_content. The fetch
     * keeps its own path and posts only Id.
     */
    private String GetHttpDataOrder(String action) {
        Map<String, String> map = new HashMap<String, String>();
        if (action.equals(action_edit_name)) {
            action="user/modifyUser";
            map.put("Id", user_id);
            map.put("UserName", str_content); // 存储编辑类型 向后台 同步
        }else if (action.equals(action_edit_phone)) {
            action="user/modifyUser";
            map.put("Id", user_id);
            map.put("UserMobile", str_content); // 存储编辑类型 向后台 同步
        }else if (action.equals(action_edit_Contact)) {
            action="user/modifyUser";
            map.put("Id", user_id);
            map.put("UserContact", str_content); // 存储编辑类型 向后台 同步
        }else if (action.equals(action_get_user)) {
            map.put("Id", user_id);
        }

        // The request URL is the base plus the path chosen above, so the reassigned action decides
        // the endpoint.
        String post_url="https://hotel-api.example/" + action;
        LogUtil.d(TAG + "_url", HttpManager.GetFullUrl(map,post_url));
        String result = "";
        try {
            result = HttpManager.postRequestToken(this, post_url, map);
            LogUtil.d(TAG + "_result", result);
        } catch (Exception e) {
            // Any exception from the post becomes "hosterror", which onPostExecute checks for to
            // show the failure toast instead of parsing.
            result = "hosterror"; // 发起请求出错 请检查服务器请求发起机制
            LogUtil.e(TAG + "_http", e.toString());
        }

        return result;
    }	

    /**
     * Each task keeps its own action, because action_now is shared and another task may change it
     * while this one waits on the network.
     */
    private class OrderTask extends AsyncTask<String, Void, String> {
        private final String taskAction;

        OrderTask(String taskAction) {
            this.taskAction = taskAction;
        }

        @Override
        protected void onPreExecute() {
            // Set before BeforeData, which reads it to decide whether to show the dialog.
            action_now=taskAction;
            BeforeData();
        }

        @Override
        protected String doInBackground(String... params) {
            // Each call site passes the same key as taskAction, so params[0] matches taskAction.
            return GetHttpDataOrder(params[0]);
        }

        @Override
        protected void onPostExecute(String returnMsg) {

            if (qDialog != null)
                qDialog.dismiss();
            // A failed request skips AfterDataOrder, so the labels keep their current text.
            if (returnMsg.equals("hosterror") || returnMsg == "hosterror") {
                Toast.makeText(NewSetActivity.this,
                        NewSetActivity.this.getString(R.string.request_failed), App.TOAST)
                        .show();
            } else {
                // Set again because a task started during this request may have overwritten
                // action_now, and AfterDataOrder must branch on this task's action.
                action_now=taskAction;
                AfterDataOrder(returnMsg);
            }
        }
    }
    
    
}
