/*
 * Shows the details of one order message passed as a JSON string in the "data" extra, and offers a
 * button that opens DetailActivity for that order. initViews calls bindDetail, which fills the
 * labelled fields, stores the order id and an extra id, and then starts a RequestTask for the
 * status-update endpoint. The task path is showLoading, fetchData on a worker thread, then
 * onPostExecute, which shows a toast on a transport failure or hands the body to handleResponse.
 * handleResponse stays silent on success and only reports errors.
 */
package com.solravik.newpms.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import com.solravik.newpms.R;

import com.solravik.newpms.http.HttpManager;
import com.solravik.newpms.util.LogUtil;
import com.solravik.newpms.util.SolravikLoadingDialog;

/**
 * 订单消息详情 界面
 */
public class DetailMsgActivity extends BaseActivity {

    public String logTag = "DetailMsgActivity";

    public Button viewDetailButton;

    /**
     * Set by bindDetail and read when the button is clicked, then passed to DetailActivity as the
     * "orderid" extra.
     */
    public String orderId = "";

    public String rawData = "";

    /**
     * Read from the message JSON in bindDetail and sent with the status-update request in
     * fetchData.
     */
    public String extraId = "";

    /**
     * Written by fetchData on the worker thread, and read by showLoading to decide whether to show
     * the dialog.
     */
    public String currentRequest = "";

    public String statusUpdateUrl = "order/UpdateStatus";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.detail_msg);
        LogUtil.d(logTag, "start");
        initViews();
    }

    private void initViews() {
        View headView = findViewById(R.id.ind_head);
        TextView headTV = (TextView) headView.findViewById(R.id.tv_head_title);
        headTV.setText(getString(R.string.msg_order_title));
        LinearLayout line_btn_back = (LinearLayout)
                headView.findViewById(R.id.line_btn_back);
        line_btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        line_btn_back.setVisibility(View.VISIBLE);

        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                if (bundle.containsKey("data")) {
                    rawData = bundle.getString("data");
                    bindDetail(rawData);
                }
            }
        }

        // bindDetail has already run here; this listener replaces the one bindDetail set, and both
        // read orderId at click time.
        viewDetailButton = (Button) findViewById(R.id.btn_detail_chakan);
        viewDetailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(DetailMsgActivity.this, DetailActivity.class);
                it.putExtra("orderid", orderId);
                startActivity(it);
            }
        });
    }

    /**
     * 显示加载框
     */
    public SolravikLoadingDialog loadingDialog;

    /**
     * onPreExecute calls this before doInBackground sets currentRequest, so the comparison sees
     * the URL of the previous fetch; on the first request currentRequest is still empty and the
     * dialog is shown.
     */
    public void showLoading() {
        if (loadingDialog == null) {
            loadingDialog = new SolravikLoadingDialog(this, R.layout.solravik_loading_dialog, R.style.FullHeightDialog);
        }
        if (currentRequest.equals(statusUpdateUrl)) {

        } else {
            loadingDialog.show();
        }
    }

    /**
     * 异步请求服务器数据
     */
    private String fetchData(String url) {
        // Records the URL in currentRequest and, for the status-update endpoint, sends extraId.
        // Any exception from the HTTP call is logged and returned as the "hosterror" text checked
        // in onPostExecute.
        Map<String, String> map = new HashMap<>();

        currentRequest = url;
        if (url.equals(statusUpdateUrl)) {
            map.put("", extraId);
        }

        url = "" + url;
        LogUtil.d(logTag + "_url", HttpManager.GetFullUrl(map, url));
        String result;
        try {
            result = HttpManager.postRequestToken(this, url, map);
            LogUtil.d(logTag + "_result", result);
        } catch (Exception e) {
            LogUtil.e(logTag + "_http", e.toString());
            result = "hosterror";
        }
        return result;
    }

    public class RequestTask extends AsyncTask<String, Void, String> {

        @Override
        public void onPreExecute() {
            showLoading();
        }

        @Override
        public String doInBackground(String... uri) {
            return fetchData(uri[0]);
        }

        @Override
        public void onPostExecute(String result) {
            // Dismissing before the result check closes the dialog whether the request failed or
            // succeeded.
            if (loadingDialog != null) loadingDialog.dismiss();
            if (result.equals("hosterror") || result == "hosterror") {
                Toast.makeText(DetailMsgActivity.this, getString(R.string.request_failed), Toast.LENGTH_SHORT).show();
            } else {
                handleResponse(result);
            }
        }
    }

    /**
     * A "code" of "0" is treated as success and nothing is shown; any other code, or a missing
     * code, shows the server's "message". JSON errors, including a missing "message", are caught
     * and ignored.
     */
    private void handleResponse(String result) {
        try {
            JSONObject dataListObj = new JSONObject(result);
            if (dataListObj.has("code")) {
                if (!dataListObj.getString("code").equals("0")) {
                    Toast.makeText(DetailMsgActivity.this, dataListObj.getString("message"), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(DetailMsgActivity.this, dataListObj.getString("message"), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Every field is read with getString, so the first missing key throws and jumps to the catch:
     * the views set before it keep their values and the status update is not sent.
     */
    private void bindDetail(String rawData) {
        try {
            JSONObject dataObj = new JSONObject(rawData);
            TextView title = (TextView) findViewById(R.id.tv_detail_title);
            TextView date = (TextView) findViewById(R.id.tv_detail_shijian);
            TextView xingming = (TextView) findViewById(R.id.tv_detail_xingming);
            TextView dingdanhao = (TextView) findViewById(R.id.tv_detail_dingdanhao);
            TextView fangjian = (TextView) findViewById(R.id.tv_detail_fangjian);
            TextView qudao = (TextView) findViewById(R.id.tv_detail_qudao);
            TextView caozuoren = (TextView) findViewById(R.id.tv_detail_caozuoren);
            TextView neirong = (TextView) findViewById(R.id.tv_detail_neirong);

            // orderId is stored before the other fields, so the button still has an id if a later
            // key is missing.
            orderId = dataObj.getString("orderid");
            extraId = dataObj.getString("");
            title.setText(dataObj.getString("logtitle"));
            date.setText(dataObj.getString("createon"));
            xingming.setText(dataObj.getString("guestname"));
            dingdanhao.setText(orderId);
            fangjian.setText(dataObj.getString("roomno"));
            qudao.setText(dataObj.getString("bizsource"));
            caozuoren.setText(dataObj.getString("createby"));
            neirong.setText(dataObj.getString("logcontents"));

            Button viewDetailButton = (Button) findViewById(R.id.btn_detail_chakan);
            viewDetailButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent it = new Intent(DetailMsgActivity.this, DetailActivity.class);
                    it.putExtra("orderid", orderId);
                    startActivity(it);
                }
            });

            // Reached only when every field above parsed, so the status update is sent only for a
            // complete message.
            new RequestTask().execute(statusUpdateUrl);
        } catch (Exception e) {
            LogUtil.d(logTag, e.toString());
        }
    }
}
