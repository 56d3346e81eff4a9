/*
 * Runs a forgot-password screen: an image captcha loaded with a random id, an SMS code request,
 * and a final reset request. requestSmsCode validates phone and image code, sets currentApi to the
 * verify path and issues a GET; onResponse branches on currentApi, and after a successful verify
 * it starts the 60-second countdown and chains the send-message request with the same phone,
 * captcha id and image code. submitReset validates the form and runs ResetPasswordTask, which
 * posts the new password; a code "0" reply opens NewLoginActivity and closes this screen. The
 * captcha id, countdown value and countdown timer are static, so they are shared by every instance
 * of this screen.
 */
package com.solravik.newpms.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solravik.newpms.R;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import com.bumptech.glide.Glide;
import com.solravik.newpms.http.HttpManager;
import com.solravik.newpms.util.BaseFunction;
import com.solravik.newpms.util.LogUtil;
import com.solravik.newpms.util.SolravikLoadingDialog;
import com.solravik.newpms.util.StatusBarUtil;
import com.solravik.newpms.util.StringUtil;
import com.solravik.newpms.util.Tracker;

/**
 * 个人中心 -> 忘记密码
 */
public class NewForgetActivity extends BaseActivity {

    public String TAG = "NewForgetActivity"; //标识符

    public EditText phoneInput, passwordInput, codeInput;
    public EditText imageCodeInput; //验证码
    public EditText passwordConfirmInput;

    public Button sendCodeButton;
    public LinearLayout registerLayout;

    /**
     * Static and shared; startCountdown cancels it and replaces it with a new Timer each time.
     */
    public static Timer countdownTimer = new Timer();

    /**
     * Seconds left before the send button is enabled again; counts down once per tick and goes
     * back to 60 in resetSendButton.
     */
    public static int countdown = 60;
    /**
     * Random id from 0 to 999 that ties the captcha image to the codeid sent in the verify and
     * send-message requests and to the reset form.
     */
    public static int captchaId = 1000; //验证码id随机数

    public String typeFlag = "1";
    public String tempValue = "";
    public String resultValue = "";
    /**
     * Tells onResponse which step a reply belongs to: verifyPhonePath for the captcha check,
     * sendMessagePath for the SMS send.
     */
    public String currentApi = ""; //当前请求的uri

    public String verifyPhonePath = "common/istureTephone"; //图形验证码验证
    public String sendMessagePath = "common/sendMessage";  //短信验证码验证

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_forget); //注必写
        LogUtil.d(TAG, "start");

        Tracker.with(this).setColor(getResources().getColor(R.color.white)).apply();

        StatusBarUtil.setDarkText(true, this);

        initViews();
    }

    /**
     * 为各控件绑定监听器
     */
    private void initViews() {

        /*标题*/
        View ind_head = findViewById(R.id.ind_reg); //通用标题栏
        TextView tv_head_title = (TextView) ind_head.findViewById(R.id.tv_head_title);
        tv_head_title.setText(""); //每页标题根据实际情况而定

        /*返回按钮*/
        ImageView img_head_back = (ImageView) ind_head.findViewById(R.id.img_head_back);
        img_head_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish(); //页面内
            }
        });
        img_head_back.setVisibility(View.VISIBLE);
        LinearLayout line_head_back = (LinearLayout) ind_head.findViewById(R.id.line_head_back);
        // The back icon and its surrounding layout both close the screen, so a tap on either area
        // works.
        line_head_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish(); //页面内
            }
        });

        phoneInput = (EditText) findViewById(R.id.et_reg_phone);
        passwordInput = (EditText) findViewById(R.id.et_reg_pwd);
        codeInput = (EditText) findViewById(R.id.et_reg_code);
        imageCodeInput = (EditText) findViewById(R.id.et_reg_imgcode);
        passwordConfirmInput = (EditText) findViewById(R.id.et_reg_pwd_again);

        sendCodeButton = (Button) findViewById(R.id.btn_reg_send);
        registerLayout = (LinearLayout) findViewById(R.id.line_reg_reg);

        sendCodeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                requestSmsCode();
            }
        });

        registerLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                submitReset();
            }
        });

        // Math.random() is in [0, 1), so the id ranges from 0 to 999; for example 0.4567 gives
        // 456.
        captchaId = (int) (Math.random() * 1000);
        final ImageView img_reg_imgcode = (ImageView) findViewById(R.id.img_reg_imgcode);//图形验证码
        String invalidCodeUrl = "https://hotel.example//common/verifyCode?id=" + captchaId;
        Glide.with(this).load(invalidCodeUrl).into(img_reg_imgcode);
        // A tap draws a new id and reloads the image, so the codeid sent later matches the image
        // currently shown.
        img_reg_imgcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                captchaId = (int) (Math.random() * 1000);
                String invalidCodeUrl = "https://hotel.example//common/verifyCode?id=" + captchaId;
                Glide.with(NewForgetActivity.this).load(invalidCodeUrl).into((ImageView) v);
            }
        });

        // Stores only the id drawn here; ids drawn by later image taps are not saved.
        saveValue("init_int", captchaId + "");
    }

    /**
     * 处理忘记密码
     */
    private void submitReset() {

        // All fields are trimmed, so leading and trailing spaces are neither checked nor sent.
        String phone = phoneInput.getText().toString().trim();
        String password = passwordInput.getText().toString().trim();
        String code = codeInput.getText().toString().trim();
        String passwordConfirm = passwordConfirmInput.getText().toString().trim();

        // Checks run in order and stop at the first failure, which shows its own toast.
        if (phone.equals("")) {
            Toast.makeText(NewForgetActivity.this, "手机号不能为空", Toast.LENGTH_SHORT).show();
            return;
        } else if (code.equals("")) {
            Toast.makeText(NewForgetActivity.this, "验证码不能为空", Toast.LENGTH_SHORT).show();
            return;
        } else if (password.equals("")) {
            Toast.makeText(NewForgetActivity.this, "密码不能为空", Toast.LENGTH_SHORT).show();
            return;
        } else if (code.equals("")) {
            Toast.makeText(NewForgetActivity.this, "验证码不能为空", Toast.LENGTH_SHORT).show();
            return;
        }

        if (!StringUtil.isPhoneNum(phone)) {
            Toast.makeText(NewForgetActivity.this, "", Toast.LENGTH_SHORT).show();
            return;
        }

        // Compared after trimming, so "abc123 " and "abc123" count as equal.
        if (!password.equals(passwordConfirm)) {
            Toast.makeText(NewForgetActivity.this, "输入密码不一致", Toast.LENGTH_SHORT).show();
            return;
        }

        // Length counts the trimmed text: "abc12" (5) is rejected, 6 to 20 characters pass, 21 are
        // rejected.
        if (password.length() < 6 || password.length() > 20) {
            Toast.makeText(NewForgetActivity.this, "", Toast.LENGTH_SHORT).show();
            return;
        }

        // The task reads the input fields again when it runs, rather than taking the values
        // checked here.
        new ResetPasswordTask().execute();
    }

    /**
     * 获取短信验证码
     */
    private void requestSmsCode() {
        String phone = phoneInput.getText().toString().trim();
        String imgCode = imageCodeInput.getText().toString().trim();

        // The phone must be present and pass StringUtil.isPhoneNum, and the image code must be
        // filled, before any request is sent.
        if (phone.equals("")) {
            Toast.makeText(NewForgetActivity.this, "手机号不能为空", Toast.LENGTH_SHORT).show();
            return;
        } else if (!StringUtil.isPhoneNum(phone)) {
            Toast.makeText(NewForgetActivity.this, "", Toast.LENGTH_SHORT).show();
            return;
        } else if (imgCode.equals("")) {
            Toast.makeText(NewForgetActivity.this, "图形验证码不能为空", Toast.LENGTH_SHORT).show();
            return;
        }

        // Set before the request so that onResponse treats the reply as the captcha-check step.
        currentApi = verifyPhonePath;
        getRequest(currentApi + "?telphone=" + phone + "&codeid=" + captchaId + "&code=" + imgCode, null);
    }

    /**
     * 恢复发送验证码按钮
     */
    public void resetSendButton() {
        // Re-enables the button, restores its label and green background, and puts the counter
        // back to 60 for the next round.
        sendCodeButton.setEnabled(true);
        sendCodeButton.setText(getString(R.string.reg_btn_send));
        sendCodeButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.xml_yuanjiao_green_btn));
        countdown = 60;
    }

    //执行时间计数
    public Handler countdownHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only messages carrying the what value that the timer task sends are handled; any
            // others are ignored.
            if (msg.what == 291) {
                sendCodeButton.setText(getString(R.string.reg_btn_send) + "(" + countdown + ")");
                sendCodeButton.setEnabled(false);
                sendCodeButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.xml_yuanjiao_gray_btn));
                // Trace: the first tick shows "(60)" and leaves 59; the tick showing "(0)" leaves
                // -1, which clamps to 0, stops the timer and resets the button, about 61 ticks in
                // all.
                countdown = countdown - 1;
                if (countdown < 0) {
                    countdown = 0;
                    stopCountdown();
                    resetSendButton();
                }
            }
        }
    };

    public void startCountdown() {
        // A cancelled java.util.Timer cannot schedule new tasks, so the old one is cancelled and a
        // new one is created.
        if (countdownTimer != null) stopCountdown();
        countdownTimer = new Timer();                                       //初始化
        // No initial delay and a 1000 ms period, so the first update appears at once and then once
        // per second.
        countdownTimer.schedule(new TimerTask() {
            public void run() {
                countdownHandler.sendEmptyMessage(291);             //调用发消息
            }
        }, 0, 1000);                                                    //执行countdownHandler
    }

    /**
     * Only stops future ticks; the counter and the button are left as they are.
     */
    public void stopCountdown() {
        countdownTimer.cancel();
    }

    /**
     * 获取注册短信验证码回调
     *
     * @param result 返回结果
     */
    public void handleCodeResult(String result) {

        // Reply handler for SignedRequestTask: on code "0" the "result" field goes into
        // resultValue, and any "message" is toasted whatever the code; parse errors are dropped
        // silently.
        try {
            JSONObject jsonObject = new JSONObject(result);
            if (jsonObject.has("code")) {
                String code = jsonObject.getString("code");
                if (code.equals("0")) {
                    resultValue = jsonObject.getString("result");
                }
            }
            if (jsonObject.has("message")) {
                Toast.makeText(NewForgetActivity.this, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    /**
     * 重置密码回调
     */
    public void handleResetResult(String result) {

        try {
            JSONObject jsonObject = new JSONObject(result);
            if (jsonObject.has("code")) {
                String status = jsonObject.getString("code");
                // On success it opens the login screen and calls finish, which does not return
                // from this method, so the "message" toast below still shows.
                if (status.equals("0")) {
                    jsonObject.getString("result");
                    openActivity(NewLoginActivity.class, null); //跳转登陆
                    finish();
                }
            }
            if (jsonObject.has("message")) {
                Toast.makeText(NewForgetActivity.this, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Shows the loading dialog, runs postResetPassword off the main thread, then dismisses the
     * dialog and hands the reply to handleResetResult unless the call failed.
     */
    public class ResetPasswordTask extends AsyncTask<Void, Void, String> {

        @Override
        public String doInBackground(Void... params) {

            return postResetPassword();
        }

        @Override
        public void onPreExecute() {

            showLoading();
        }

        @Override
        public void onPostExecute(String result) {

            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
            // "hosterror" is the value postResetPassword returns when the HTTP call throws.
            if (result.equals("hosterror") || result == "hosterror") {
                Toast.makeText(NewForgetActivity.this, getString(R.string.request_failed), Toast.LENGTH_SHORT).show();
                return;
            }
            handleResetResult(result);
        }
    }

    /**
     * Same flow as ResetPasswordTask, but runs requestSigned and passes the reply to
     * handleCodeResult.
     */
    public class SignedRequestTask extends AsyncTask<Void, Void, String> {

        @Override
        public String doInBackground(Void... params) {

            return requestSigned();
        }

        @Override
        public void onPreExecute() {

            showLoading();
        }

        @Override
        public void onPostExecute(String result) {

            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
            if (result.equals("hosterror") || result == "hosterror") {
                Toast.makeText(NewForgetActivity.this, getString(R.string.request_failed), Toast.LENGTH_SHORT).show();
                return;
            }
            handleCodeResult(result);
        }
    }

    public SolravikLoadingDialog loadingDialog;

    /**
     * Unlike the other screens' versions, this one shows the dialog on every call, with no action
     * check.
     */
    public void showLoading() {
        if (loadingDialog == null) {
            int resLayoutId = R.layout.solravik_loading_dialog;
            int styleId = R.style.FullHeightDialog;
            loadingDialog = new SolravikLoadingDialog(NewForgetActivity.this, resLayoutId, styleId);
        }
        loadingDialog.show();
    }

    /**
     * 发送sign验证请求
     */
    public String requestSigned() {

        if (BaseFunction.GetUserId(this) != null) {
            BaseFunction.GetUserId(this);
        }

        Map<String, String> map = new HashMap<>();

        // The timespan is the millisecond clock times ten; for example a clock value of 1234 gives
        // "12340".
        String timespan = String.valueOf(System.currentTimeMillis() * 10);
        LogUtil.d(TAG + "_timespan", timespan);
        String phone = phoneInput.getText().toString().trim();
        // The MD5 sign covers the phone and the same timespan that is placed in the query, so both
        // go into the URL together.
        String sign = BaseFunction.md5(phone + "" + timespan);
        String apiurl = "" + phone + "&sign=" + sign + "&timespan=" + timespan + "&";

        LogUtil.d(TAG + "_url", HttpManager.GetFullUrl(map, apiurl));

        String result = "";
        try {
            // A plain GET with no form map; the phone, sign and timespan travel only in the URL.
            result = HttpManager.getRequest(apiurl);
            LogUtil.d(TAG + "_result", result);
        } catch (Exception e) {
            LogUtil.e(TAG + "_http", e.toString());
            result = "hosterror";
        }
        return result;
    }

    /**
     * 发送重置密码请求
     */
    public String postResetPassword() {

        if (BaseFunction.GetUserId(this) != null) {
            BaseFunction.GetUserId(this);
        }

        Map<String, String> map = new HashMap<>();

        String timespan = String.valueOf(System.currentTimeMillis());
        LogUtil.d(TAG + "_timespan", timespan);

        String phone = phoneInput.getText().toString().trim();
        String password = passwordInput.getText().toString().trim();
        String vcode = codeInput.getText().toString().trim();
        String imageCode = imageCodeInput.getText().toString().trim();

        // The form carries the captcha id drawn for the image together with the image code, phone,
        // new password and SMS code.
        map.put("", captchaId + "");
        map.put("ECode", imageCode);
        map.put("UserMobile", phone);
        map.put("UserNewPwd", password);
        map.put("VCode", vcode);

        String apiurl = "" + "common/findUserPwd";

        LogUtil.d(TAG + "_url", HttpManager.GetFullUrl(map, apiurl));

        String result = "";
        try {
            // Posted without a token, unlike the lock screen's postRequestToken call.
            result = HttpManager.postRequest(apiurl, map);
            LogUtil.d(TAG + "_result", result);
        } catch (Exception e) {
            LogUtil.e(TAG + "_http", e.toString());
            result = "hosterror";
        }
        return result;
    }

    @Override
    public void onRequestFailed(String error) {
        super.onRequestFailed(error);
    }

    /**
     * Replies without a "code" field are ignored, and JSON errors are only logged.
     */
    @Override
    public void onResponse(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.has("code")) {
                String rel = jsonObject.getString("code");
                if (rel.equals("0")) {
                    // After a successful captcha check the countdown starts and the send-message
                    // request follows at once, reusing the same phone, captcha id and image code.
                    if (currentApi.equals(verifyPhonePath)) {
                        startCountdown();
                        currentApi = sendMessagePath;
                        String phone = phoneInput.getText().toString().trim();
                        String imgCode = imageCodeInput.getText().toString().trim();
                        getRequest(currentApi + "?telphone=" + phone + "&codeid=" + captchaId + "&ecode=" + imgCode, null);
                    } else if (currentApi.equals(sendMessagePath)) {
                        // The send-message step stores the server's "result" value in resultValue.
                        resultValue = jsonObject.getString("result");
                        showMessage("");
                    }
                } else {
                    // Any non-zero code shows the server's message, whichever step the reply came
                    // from.
                    showMessage(jsonObject.getString("message"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            logError("response", e.toString());
        }
    }
}
