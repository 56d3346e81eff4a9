/*
 * Lets the user link channel 3. The submit button opens LoginSession.abyWebUrl in
 * WebviewGoodActivity. A bind-status reply for LoginSession.abyOtaId that carries a non-empty
 * "ebookingid" opens UnionChooseActivity with the record as "json". Requests go out through the
 * inherited sendRequest after buildParams records currentUrl, and onResponse routes each reply by
 * that field.
 */
package com.solravik.newpms.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.solravik.newpms.R;

import java.util.HashMap;
import java.util.Map;

import com.solravik.newpms.util.LoginSession;

import org.json.JSONObject;

import com.solravik.newpms.util.LogUtil;
import com.solravik.newpms.util.Tracker;

/**
 * 连接爱邦云
 */

public class UnionLoginAbyActivity extends BaseActivity {
    /**
     * Tag prefix for this screen's LogUtil calls.
     */
    public String TAG = "UnionLoginAbyActivity";//日志标记
    /**
     * Set by buildParams. onResponse uses it to route a reply to handleBindStatus.
     */
    public String currentUrl = "";

    public String insertKeyUrl = "OtaCon/InsertEbookKey";
    public String ebookAmountUrl = "OtaCon/GetEbookAmount";
    public Bundle extras;
    public String defaultValue = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.union_login_aby);
        LogUtil.d(TAG, "start");
        // Applies the Tracker status-bar colour before the views are set up.
        Tracker.with(this).apply();
        initViews();
    }

    /**
     * 验证回调
     */
    private void onVerifyResult(JSONObject j) {
        // Success needs both a non-null "result" and code "0". It then asks for the bind status,
        // whose reply onResponse passes to handleBindStatus. A reply with a null "result" shows no
        // message at all.
        try {
            if (j != null) {
                if (!j.isNull("result")) {
                    String code = j.getString("code");
                    if (code.equals("0")) {
                        //验证成功
                        showMessage("验证成功");
                        currentUrl = ebookAmountUrl;
                        sendRequest(currentUrl, buildParams(currentUrl));
                    } else {
                        //验证失败
                        String message = j.getString("message");
                        showMessage(message);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 请求异常
     */
    @Override
    public void onRequestFailed(String result) {
        // Failures go straight to the base handler, whatever the request was.
        super.onRequestFailed(result);
    }

    /**
     * 响应方法
     *
     * @param result 服务器返回的json字符串
     */
    @Override
    public void onResponse(String result) {
        parseJson(result);
        // Only replies that arrive while currentUrl is ebookAmountUrl are handled. State 1 is the
        // only state handleBindStatus acts on.
        if (currentUrl.equals(ebookAmountUrl)) {
            handleBindStatus(result, 1);
        }
    }

    /**
     * 请求参数
     *
     * @param key 接口标识
     * @return 参数集合
     */
    private Map<String, String> buildParams(String key) {
        // Recording the key here is what lets onResponse route the reply.
        currentUrl = key;
        Map<String, String> data = new HashMap<String, String>();
        if (key.equals(ebookAmountUrl)) {
            data.put("id", LoginSession.abyOtaId);
        }
        return data;
    }

    private void initViews() {
        LinearLayout backLayout = (LinearLayout) findViewById(R.id.line_back);
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // extras holds the intent's extras, which UnionIndexActivity may fill with the channel
        // record under "json".
        extras = getIntent().getExtras();
        LinearLayout btnSubmit = (LinearLayout) findViewById(R.id.line_submit);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                // The submit button sends no request. It only opens the web page, passing the
                // address under "webUrl".
                bundle.putString("webUrl", LoginSession.abyWebUrl);
                openActivity(WebviewGoodActivity.class, bundle);
            }
        });
    }

    /**
     * 查询到已绑定时进入选择页面
     *
     * @param result 服务器返回
     * @param state  处理类型
     */
    private void handleBindStatus(String result, int state) {
        JSONObject j = parseJson(result);
        if (j != null) {
            switch (state) {
                case 1:
                    try {
                        if (!j.isNull("result")) {
                            JSONObject obj = j.getJSONObject("result");
                            // A missing "ebookingid" throws here and is logged. An unbound or
                            // empty record leaves the user on this screen.
                            String ebookId = obj.getString("ebookingid");//证明绑定
                            if (!obj.isNull("ebookingid") && !ebookId.equals("")) {
                                String jsonString = obj.toString();
                                Bundle b = new Bundle();
                                b.putString("json", jsonString);
                                openActivity(UnionChooseActivity.class, b);
                            }
                        }
                    } catch (Exception e) {
                        LogUtil.d(TAG, "handleBindStatus: " + e);
                        e.printStackTrace();
                    }
                    break;
            }

        }
    }

}
