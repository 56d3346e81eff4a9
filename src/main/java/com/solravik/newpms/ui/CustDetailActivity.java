/*
 * Shows one customer's details, looked up by the guest name and phone passed in the intent. A
 * RequestTask shows a loading dialog, posts to the info endpoint through fetchData on a background
 * thread, then dismisses the dialog on the main thread. It either toasts a network failure or
 * hands the body to parseResponse, which checks the server code and lets fillDetails copy the
 * "result" object into the text views. Coming back from an activity started with REQUEST_REFRESH
 * or REQUEST_DETAIL repeats the lookup.
 */
package com.solravik.newpms.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solravik.newpms.R;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.solravik.newpms.http.HttpManager;
import com.solravik.newpms.util.LogUtil;
import com.solravik.newpms.util.SolravikLoadingDialog;

public class CustDetailActivity extends BaseActivity {

    private String logTag = "CustDetailActivity";
    /**
     * Written by fetchData on the background thread and read by parseResponse on the main thread.
     * It decides which handler gets the response.
     */
    private String currentAction = "customer/getInfoCustomerByName";//记录当前请求的url

    private String infoUrl = "customer/getInfoCustomerByName";

    private SolravikLoadingDialog loadingDialog;


    private String guestName = "";
    private String telephone = "";


    /**
     * Either request code triggers a reload when its activity returns.
     */
    private final int REQUEST_REFRESH = 201;
    private final int REQUEST_DETAIL = 202;
    private int loadState = 0;
    private int resultState = 0;

    private Calendar calendar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.cust_detail);
        LogUtil.d(logTag, "start");

        initViews();
    }

    private void initViews() {

        View headView = findViewById(R.id.ind_head);
        TextView headTitle = (TextView) headView.findViewById(R.id.tv_head_title);
        headTitle.setText(getString(R.string.cust_detail_title));
        LinearLayout backBtn = (LinearLayout) headView.findViewById(R.id.line_btn_back);
        backBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {


                finish();
            }
        });
        backBtn.setVisibility(View.VISIBLE);

        calendar = Calendar.getInstance();

        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {

                if (bundle.containsKey("guestname")) {
                    guestName = bundle.getString("guestname");

                    // The phone is read only when a guest name is present. Without "guestname" no
                    // request is made and the details stay empty.
                    if (bundle.containsKey("tephone")) {
                        telephone = bundle.getString("tephone");
                    }
                    new RequestTask().execute(infoUrl);
                }

            }
        }

    }

    private void reload() {

        // A new task is built on every reload because an AsyncTask instance can be executed only
        // once.
        new RequestTask().execute(infoUrl);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The result code is ignored, so any return from these activities refreshes the details.
        if (requestCode == REQUEST_REFRESH) {

            reload();
        } else if (requestCode == REQUEST_DETAIL) {
            reload();

        }
    }

    private class RequestTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... action) {

            // Runs off the main thread. fetchData never throws to here, because it turns any
            // request failure into the "hosterror" marker.
            return fetchData(action[0]);
        }

        @Override
        protected void onPreExecute() {

            showLoading();
        }

        @Override
        protected void onPostExecute(String result) {

            // The dialog is dismissed before the result is examined, so it also closes when the
            // request failed.
            if (loadingDialog != null)
                loadingDialog.dismiss();
            if (result.equals("hosterror") || result == "hosterror") {
                Toast.makeText(CustDetailActivity.this, getString(R.string.request_failed), Toast.LENGTH_SHORT).show();
            } else {
                parseResponse(result);
            }
        }
    }

    /**
     * 更新ui
     */
    private void parseResponse(String result) {
        // Details are filled only when code is "0" and the current action is the info lookup. A
        // nonzero or missing code toasts the server message. Any parse failure, including a
        // missing "message" key, is swallowed and the screen stays unchanged.
        try {
            JSONObject json = new JSONObject(result);

            if (json.has("code")) {
                if (json.getString("code").equals("0")) {
                    if (currentAction.equals(this.infoUrl)) {
                        LogUtil.d(logTag + "_after", currentAction);

                        this.fillDetails(json);
                    }

                } else {// failed
                    Toast.makeText(CustDetailActivity.this, json.getString("message"), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(CustDetailActivity.this, json.getString("message"), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {//json 解析错误
        }
    }


    /**
     * 获取数据
     */
    private String fetchData(String action) {
        // Only the info action fills parameters. Any other action posts an empty map.
        Map<String, String> params = new HashMap<String, String>();
        currentAction = action;
        if (action.equals(infoUrl)) {
            params.put("guestname", guestName);
            params.put("tephone", telephone);
        }
        String url = "" + action;
        LogUtil.d(logTag + "_url", HttpManager.GetFullUrl(params, url));
        String result = "";
        try {
            // postRequestToken takes this activity as its context. Any exception it throws is
            // logged and replaced by "hosterror", which onPostExecute checks for.
            result = HttpManager.postRequestToken(this, url, params);
            LogUtil.d(logTag + "_result", result);
        } catch (Exception e) {
            result = "hosterror";
            LogUtil.e(logTag + "_http", e.toString());
        }
        return result;
    }


    public void showLoading() {
        // The dialog is created on first use and reused for every reload.
        if (null == loadingDialog) {
            loadingDialog = new SolravikLoadingDialog(this,
                R.layout.solravik_loading_dialog, R.style.FullHeightDialog);

        }

        loadingDialog.show();
    }

    private void fillDetails(JSONObject json) throws JSONException {
        // A missing "result" object or any missing field below throws JSONException up to
        // parseResponse. Fields set before the failing key keep their new text.
        JSONObject jr0 = json.getJSONObject("result");


        TextView tv_name = (TextView) findViewById(R.id.tv_cdetail_name);
        TextView tv_phone = (TextView) findViewById(R.id.tv_cdetail_phone);

        TextView tv_sex = (TextView) findViewById(R.id.tv_cdetail_sex);
        TextView tv_cardtype = (TextView) findViewById(R.id.tv_cdetail_cardtype);
        TextView tv_cardNo = (TextView) findViewById(R.id.tv_cdetail_cardno);
        TextView tv_birthday = (TextView) findViewById(R.id.tv_cdetail_birthday);
        TextView tv_remark = (TextView) findViewById(R.id.tv_cdetail_beizhu);

        tv_name.setText(jr0.getString("guestname"));
        tv_phone.setText(jr0.getString("tephone"));

        // Sex arrives as an integer: 0 gets one label and every other value gets the other.
        int sex = jr0.getInt("");
        tv_sex.setText(sex == 0 ? "" : "");

        String cardtype = jr0.getString("certype");
        // The certificate type arrives as a string code. "0" to "3" each have a label and any
        // other value takes the final default.
        if (cardtype.equals("0")) {
            cardtype = "";
        } else if (cardtype.equals("1")) {
            cardtype = "";
        } else if (cardtype.equals("2")) {
            cardtype = "";
        } else if (cardtype.equals("3")) {
            cardtype = "";
        } else {
            cardtype = "";
        }

        tv_cardtype.setText(cardtype);

        tv_cardNo.setText(jr0.getString("cerno"));
        String birthday = "";

        // A missing birthday key and a JSON null both show the default. org.json's getString
        // returns a JSON null as the text "null", so that is what the equals check catches.
        if (!jr0.has("birthday") || jr0.getString("birthday") == null || jr0.getString("birthday").equals("null")) {
            birthday = "";
        } else {
            birthday = jr0.getString("birthday");
        }
        tv_birthday.setText(birthday);

        tv_remark.setText(jr0.getString("remark"));
    }

}
