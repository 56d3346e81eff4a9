/*
 * Lets the user pick a hotel message template and hand its text, addressed to a guest's phone
 * number, to the device's SMS app. initViews reads the guest name and phone from the intent extras
 * and, only when a guest name is present, starts a RequestTask for the template list. The task
 * shows a loading dialog, runs fetchData on a worker thread, then on the UI thread either shows a
 * failure toast or passes the body to handleResponse. handleResponse uses requestUrl, which
 * fetchData sets, to route a successful reply to bindModels. bindModels fills the template arrays
 * and the chooser.
 */
package com.solravik.newpms.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.solravik.newpms.R;

import com.solravik.newpms.http.HttpManager;
import com.solravik.newpms.util.LogUtil;
import com.solravik.newpms.util.SolravikLoadingDialog;

/**
 * 发送短信
 */
public class CustSendmsgActivity extends BaseActivity {

    public String logTag = "CustSendmsgActivity";
    /**
     * Overwritten by fetchData with the path being requested, so after a fetch it names the
     * endpoint whose reply handleResponse receives.
     */
    public String requestUrl = "customer/getInfoCustomerByName";
    public String messageModelUrl = "message/getMessageModelByHotel";

    public TextView chooseView;
    public EditText contentEdit;

    public String guestName = "";
    /**
     * Stays empty when the intent has no "tephone" extra, in which case the SMS screen opens with
     * no recipient.
     */
    public String guestPhone = "";

    public String smsBody = "";

    // 模板选择
    public int selectedIndex = 0;
    /**
     * Parallel to modelContents: index i names the template whose text is modelContents[i]. Both
     * stay empty until bindModels receives a non-empty list.
     */
    public String[] modelNames = {};

    public String[] modelContents = {};

    public Calendar calendar;

    public Button sendButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cust_sendmsg);
        LogUtil.d(logTag, "start");
        initViews();
    }

    private void initViews() {
        View headView = findViewById(R.id.ind_head);
        TextView headTV = (TextView) headView.findViewById(R.id.tv_head_title);
        headTV.setText("");
        LinearLayout line_btn_back = (LinearLayout)
                headView.findViewById(R.id.line_btn_back);
        line_btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        line_btn_back.setVisibility(View.VISIBLE);

        calendar = Calendar.getInstance();
        TextView name = (TextView) findViewById(R.id.tv_cmsg_name);
        TextView phone = (TextView) findViewById(R.id.tv_cmsg_phone);
        chooseView = (TextView) findViewById(R.id.tv_cmsg_choose);
        contentEdit = (EditText) findViewById(R.id.et_csend_msg);

        sendButton = (Button) findViewById(R.id.btn_cmsg_send);
        Intent intent = getIntent();
        // The template request starts only when a "guestname" extra exists; the phone extra is
        // optional and checked inside.
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null && bundle.containsKey("guestname")) {
                guestName = bundle.getString("guestname");
                name.setText(guestName);
                if (bundle.containsKey("tephone")) {
                    guestPhone = bundle.getString("tephone");
                    phone.setText(guestPhone);
                }

                // Runs asynchronously; its result reaches the screen through onPostExecute on the
                // UI thread.
                new RequestTask().execute(messageModelUrl);
            }
        }

        // The body is read from the edit box at click time, so edits made after choosing a
        // template are what gets sent.
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                smsBody = contentEdit.getText().toString();
                // ACTION_SENDTO with an smsto: URI opens a messaging app with the recipient filled
                // in; the sms_body extra pre-fills the text, and the user sends it from that app.
                Intent it = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + guestPhone));
                it.putExtra("sms_body", smsBody);
                startActivity(it);
            }
        });
    }

    /**
     * 显示加载框
     */
    public SolravikLoadingDialog loadingDialog;

    /**
     * The dialog is created once and reused for later requests.
     */
    public void showLoading() {
        if (loadingDialog == null) {
            loadingDialog = new SolravikLoadingDialog(this, R.layout.solravik_loading_dialog, R.style.FullHeightDialog);
        }
        loadingDialog.show();
    }

    /**
     * 异步请求服务器数据
     */
    private String fetchData(String url) {
        // Runs on the worker thread from doInBackground. For the template endpoint it sends three
        // empty filter values; any exception from the HTTP call is logged and turned into the
        // "hosterror" text that onPostExecute checks for.
        Map<String, String> map = new HashMap<>();
        requestUrl = url;
        if (url.equals(messageModelUrl)) {
            map.put("keyword", "");
            map.put("begintime", "");
            map.put("endtime", "");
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

    /**
     * onPreExecute runs on the UI thread before the worker starts; doInBackground uses only the
     * first URL argument.
     */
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
            // Dismissed before the result is examined so the dialog closes on both the failure and
            // the success path.
            if (loadingDialog != null) loadingDialog.dismiss();
            if (result.equals("hosterror") || result == "hosterror") {
                Toast.makeText(CustSendmsgActivity.this, getString(R.string.request_failed), Toast.LENGTH_SHORT).show();
            } else {
                handleResponse(result);
            }
        }
    }

    /**
     * A "code" of "0" counts as success and, for the template endpoint, binds the list; any other
     * code, or a missing code, shows the server's "message" as a toast. Unparseable JSON or a
     * missing "message" is caught here and nothing is shown.
     */
    private void handleResponse(String result){
        try {
            JSONObject dataListObj = new JSONObject(result);
            if (dataListObj.has("code")) {
                if (dataListObj.getString("code").equals("0")) {

                    if (requestUrl.equals(messageModelUrl)) {
                        LogUtil.d(logTag + "_after", requestUrl);
                        bindModels(dataListObj);
                    }
                } else {
                    Toast.makeText(CustSendmsgActivity.this, dataListObj.getString("message"), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(CustSendmsgActivity.this, dataListObj.getString("message"), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Needs a "result" array whose items each have "modelname" and "contents"; a missing key
     * throws to handleResponse. An empty array leaves the arrays, views and chooser untouched.
     * With three items both arrays get length 3 and the first template is shown.
     */
    private void bindModels(JSONObject dataListObj) throws JSONException {
        JSONArray dataListArr = dataListObj.getJSONArray("result");
        if (dataListArr.length() > 0) {
            modelNames = new String[dataListArr.length()];
            modelContents = new String[dataListArr.length()];
            for (int i = 0; i < dataListArr.length(); i++) {
                modelNames[i] = dataListArr.getJSONObject(i).getString("modelname");
                modelContents[i] = dataListArr.getJSONObject(i).getString("contents");
            }

            chooseView.setText(modelNames[0]);
            contentEdit.setText(modelContents[0]);
            // The listener reads the modelNames and modelContents fields when clicked, so it uses
            // whatever arrays the latest bindModels stored.
            chooseView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if (modelNames.length > 0) {
                        new AlertDialog.Builder(CustSendmsgActivity.this).setTitle("")
                                .setItems(modelNames, new DialogInterface.OnClickListener() {
                                    // which is the tapped row's index in modelNames; because the
                                    // arrays are parallel, the same index selects the matching
                                    // text.
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        ((TextView) v).setText(modelNames[which]);
                                        contentEdit.setText(modelContents[which]);
                                    }
                                }).show();
                    }

                }
            });
        }
    }

}
