/*
 * Collects a hotel account and password, checks them together with an agreement checkbox, and
 * posts them to a login endpoint. The two requests share the single currentRequest string, which
 * records the request sent last, and onResponse routes each reply by it. A reply with code "0"
 * triggers a second request for the ebookid, which is never sent any other way, so the two always
 * run in this order. When that second reply carries a non-empty ebookingid, the whole result
 * object is passed on as a JSON string under key "json" to UnionChooseCtripActivity.
 */
package com.solravik.newpms.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import com.solravik.newpms.R;

import com.solravik.newpms.util.LogUtil;
import com.solravik.newpms.util.PayDialog;
import com.solravik.newpms.util.Tracker;

/**
 * 绑定携程酒店主账号、密码
 */
public class UnionLoginCtripActivity extends BaseActivity {
    String TAG = UnionLoginCtripActivity.class.getSimpleName();

    private Bundle extras;

    //输入内容
    private EditText et_account, et_pwd;
    private CheckBox chb_agree;

    private String defaultValue = "";
    private PayDialog agmDialog;//协议

    //--------------------------------------------
    private String currentRequest = "";//当前请求

    /**
     * Both endpoint strings also act as the values of currentRequest, so onResponse recognises a
     * reply only by equality with one of them.
     */
    private String Post_method_login = "CtripNew/LoginEbook";//验证
    private String Post_method_geteibookid = "CrawlerNew/GetInfoEbookId";//获取ebookid

    /**
     * 获取url后拼接的参数
     */
    private Map<String, String> getRequestParams(String method_name) {
        // Building the parameters also records which request is in flight, so calling this method
        // alone changes where the next reply is routed.
        currentRequest = method_name;

        Map<String, String> params = new HashMap<>();
        // A name matching neither endpoint gives an empty map; the login map is read from the
        // input fields at call time, so it holds whatever is typed when submit is tapped.
        if (method_name.equals(Post_method_login)) {//身份验证
            params.put("EbookingId", et_account.getText().toString());
            params.put("EbookingPwd", et_pwd.getText().toString());
        } else if (method_name.equals(Post_method_geteibookid)) {//获取ebookid
            params.put("Types", "0");
        }
        return params;
    }

    @Override
    public void onResponse(String json) {
        // Only the login branch uses this parsed object; the ebookid branch hands over the raw
        // string, which setEibookid parses again.
        JSONObject jsonObject = parseJson(json);

        if (currentRequest.equals(Post_method_login)) {//身份验证
            setLoginData(jsonObject);
        } else if (currentRequest.equals(Post_method_geteibookid)) {//获取酒店ebookid
            // Step 2 is the only value setEibookid acts on, so any other number would make the
            // reply be ignored.
            setEibookid(json, 2);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.union_login_ctrip);
        LogUtil.d(TAG, "start");
        Tracker.with(this).apply();
        init();
    }

    private void init() {

        LinearLayout line_back = (LinearLayout) findViewById(R.id.line_back);
        //返回
        line_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //地址intent跳转过来的可能带了参数
        extras = getIntent().getExtras();

        //点击协议
        ((TextView) findViewById(R.id.tv_agreement)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onticeReadRules();
            }
        });

        et_account = (EditText) findViewById(R.id.et_account);//账号
        et_pwd = (EditText) findViewById(R.id.et_pwd);//密码
        chb_agree = (CheckBox) findViewById(R.id.chb_agree);

        //点击添加
        LinearLayout line_submit = (LinearLayout) findViewById(R.id.line_submit);
        line_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No request goes out unless all three input checks pass, so the server never sees
                // an empty account or password from this screen.
                if (validateInput()) {
                    currentRequest = Post_method_login;
                    sendRequest(currentRequest, getRequestParams(currentRequest));
                }
            }
        });

    }


    /**
     * 验证输入
     */
    public boolean validateInput() {
        // Checks run in the order account, password, agreement, and the first failure shows its
        // own message and returns, so one tap shows at most one message; text of only spaces is
        // not empty and passes.
        if (et_account.getText().toString().equals("")) {
            showMessage(getString(R.string.valid_account_empty));
            return false;
        }
        if (et_pwd.getText().toString().equals("")) {
            showMessage(getString(R.string.valid_pwd_empty));
            return false;
        }
        if (!chb_agree.isChecked()) {
            showMessage("需同意协议");
            return false;
        }
        return true;
    }

    /**
     * 用户须知
     */
    private void onticeReadRules() {
        // Each tap builds a new dialog and replaces agmDialog, so the close listener always
        // dismisses the dialog it was built with.
        agmDialog = new PayDialog(this, R.style.GoodDialog_alert);
        //-------------------------------------
        View showHot = getLayoutInflater().inflate(R.layout.union_login_dialog, null);
        TextView tv_agm_title = (TextView) showHot.findViewById(R.id.tv_agm_title);
        TextView tv_agm_content = (TextView) showHot.findViewById(R.id.tv_agm_content);
        LinearLayout line_agm_close = (LinearLayout) showHot.findViewById(R.id.line_agm_close);

        tv_agm_title.setText(getText(R.string.agreement_title_ctrip));
        tv_agm_content.setText(getText(R.string.agreement_ctrip));

        //关闭
        line_agm_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                agmDialog.dismiss();
            }
        });

        agmDialog.setContentView(showHot);
        agmDialog.initWindow();
        // Besides the close button, a tap outside the dialog also closes it.
        agmDialog.setCanceledOnTouchOutside(true);
        if (!agmDialog.isShowing()) {
            agmDialog.show();
        }
    }


    //------------------------------------------------------------------------

    @Override
    public void onRequestFailed(String reason) {
        // Failures get the base class handling unchanged, for both the login and the ebookid
        // request.
        super.onRequestFailed(reason);
    }


    /**
     * 接收反馈
     */
    private void setLoginData(JSONObject jsonObject) {
        try {
            // A null reply, or one whose "result" is missing or null, is dropped without any
            // message, even though only "code" and "message" are read after this check.
            if (jsonObject != null && !jsonObject.isNull("result")) {
                // The code is compared as the string "0"; any other code shows the server's own
                // "message" text to the user.
                if (jsonObject.getString("code").equals("0")) {
                    showMessage("验证成功");

                    //验证成功
                    currentRequest = Post_method_geteibookid;
                    sendRequest(currentRequest, getRequestParams(currentRequest));
                } else {
                    showMessage(jsonObject.getString("message"));
                }
            }
        } catch (Exception e) {
            // A JSON error, such as a missing "code" or "message" key, is only printed, and the
            // user sees nothing.
            e.printStackTrace();
        }
    }

    /**
     * 设置
     *
     * @param json 返回的JSON字符串
     */
    private void setEibookid(String json, int step) {
        JSONObject jsonObject = parseJson(json);

        // The step argument must be 2 here; together with the null check it decides whether the
        // reply is handled at all.
        if (jsonObject != null && step == 2) {
            try {
                if (!jsonObject.isNull("result")) {
                    JSONObject strings = jsonObject.getJSONObject("result");
                    // The next screen opens only when "ebookingid" is present and not empty;
                    // otherwise the user simply stays on this screen.
                    if (!strings.isNull("ebookingid") && !strings.getString("ebookingid").equals("")) {

                        // The whole result object, not just the ebookingid, is forwarded to the
                        // next screen as text.
                        String data = strings.toString();
                        Bundle bundle = new Bundle();
                        bundle.putString("json", data);
                        openActivity(UnionChooseCtripActivity.class, bundle);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Unlike the login handler, a parsing failure here also tells the user that
                // getting the data failed.
                showMessage("获取数据失败");
            }
        }
    }
}
