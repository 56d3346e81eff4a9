/*
 * Shows one row per entry of the JSON array passed in the "locklist" intent extra, filling each
 * row with the user, phone, time range, room, creation time, password and order and lock ids. A
 * click on a row's send area validates that row's password and starts LockStatusSendTask, which
 * posts the refresh-password request through HttpManager off the main thread and then toasts the
 * server message. currentAction is shared state: the click handler sets it before the task starts,
 * and it decides whether showLoading shows the dialog and whether a success message is shown.
 */
package com.solravik.newpms.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solravik.newpms.R;
import com.solravik.newpms.http.HttpManager;
import com.solravik.newpms.util.LogUtil;
import com.solravik.newpms.util.SolravikLoadingDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 锁状态列表
 */
public class LockStatusSendActivity extends BaseActivity {

    public String TAG = "LockStatusSendActivity";
    /**
     * Serves both as the path part of the request URL and as the action tag compared in
     * showLoading, sendRequest and showResult.
     */
    public String refreshPwdAction = "DoorLock/RefushPwd";
    /**
     * Empty until the first send click; set again in sendRequest on the background thread from
     * params[0], and read by showLoading and showResult.
     */
    public String currentAction = "";

    public LinearLayout lockListLayout;

    /**
     * Keeps the raw extra text the rows were built from.
     */
    public String lockListJson = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lock_status_send); //注必写
        LogUtil.d(TAG, "start");

        initViews();
    }

    /**
     * 为各控件绑定监听器
     */
    private void initViews() {

        //标题
        View ind_head = findViewById(R.id.ind_head);
        TextView tv_title = (TextView) ind_head.findViewById(R.id.tv_head_title);
        tv_title.setText("");

        //返回按钮
        LinearLayout line_btn_back = (LinearLayout) ind_head.findViewById(R.id.line_btn_back);
        line_btn_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }

        });

        lockListLayout = (LinearLayout) findViewById(R.id.line_lock_send_lines);
        try {
            Intent intent = getIntent();
            if (intent != null) {
                Bundle bundle = intent.getExtras();
                // Without the "locklist" extra the list simply stays empty and no message is
                // shown.
                if (bundle != null && bundle.containsKey("locklist")) {
                    String extraDate = bundle.getString("locklist");
                    lockListJson = extraDate;
                    JSONArray jsonArray = new JSONArray(lockListJson);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        LayoutInflater layoutInflater = getLayoutInflater();
                        // Inflating with a null parent drops the item root's layout attributes, so
                        // addView later applies the container's default LinearLayout params.
                        View view = layoutInflater.inflate(R.layout.lock_status_send_item, null);

                        TextView tv_lock_shiyongzhe = (TextView) view.findViewById(R.id.tv_lock_shiyongzhe);
                        TextView tv_lock_phone = (TextView) view.findViewById(R.id.tv_lock_phone);
                        TextView tv_lock_qishishijian = (TextView) view.findViewById(R.id.tv_lock_qishishijian);
                        TextView tv_lock_jieshushijian = (TextView) view.findViewById(R.id.tv_lock_jieshushijian);
                        TextView tv_lock_roomno = (TextView) view.findViewById(R.id.tv_lock_roomno);
                        TextView tv_lock_createon = (TextView) view.findViewById(R.id.tv_lock_createon);
                        EditText et_lock_mima = (EditText) view.findViewById(R.id.et_lock_mima);
                        TextView tv_lock_orderid = (TextView) view.findViewById(R.id.tv_lock_orderid);
                        TextView tv_lock_orderdetailid = (TextView) view.findViewById(R.id.tv_lock_orderdetailid);
                        TextView tv_lock_id = (TextView) view.findViewById(R.id.tv_lock_id);

                        // Each getString throws JSONException when its key is missing; the catch
                        // below then ends the loop, so rows already added stay and later entries
                        // are not shown.
                        tv_lock_shiyongzhe.setText(jsonArray.getJSONObject(i).getString("username"));
                        tv_lock_qishishijian.setText(jsonArray.getJSONObject(i).getString("effectivetime"));
                        tv_lock_jieshushijian.setText(jsonArray.getJSONObject(i).getString("invalidtime"));
                        tv_lock_createon.setText(jsonArray.getJSONObject(i).getString("createon"));
                        tv_lock_phone.setText(jsonArray.getJSONObject(i).getString("userphone"));
                        tv_lock_roomno.setText(jsonArray.getJSONObject(i).getString("roomno"));
                        String strLockMimaN = jsonArray.getJSONObject(i).getString("password");
                        // The password goes into an editable field so it can be changed before
                        // sending; the click handler reads the field's current text, not this
                        // value.
                        et_lock_mima.setText(strLockMimaN);
                        String strLockOrderid = jsonArray.getJSONObject(i).getString("orderid");
                        String strLockOrderdetailid = jsonArray.getJSONObject(i).getString("orderdetailid");
                        String strLockLockId = jsonArray.getJSONObject(i).getString("");
                        tv_lock_orderid.setText(strLockOrderid);
                        tv_lock_orderdetailid.setText(strLockOrderdetailid);
                        tv_lock_id.setText(strLockLockId);

                        TextView tv_lock_pwd_send = (TextView) view.findViewById(R.id.tv_lock_pwd_send);
                        if (strLockMimaN.equals("")) {
                            tv_lock_pwd_send.setText("");
                        } else {
                            tv_lock_pwd_send.setText("");
                        }

                        LinearLayout line_lock_send = (LinearLayout) view.findViewById(R.id.line_lock_send);
                        // The tags let the single listener find the views of its own row; their
                        // text is read at click time, so edits made after inflation are what gets
                        // sent.
                        line_lock_send.setTag(R.id.tag_f, tv_lock_orderid);
                        line_lock_send.setTag(R.id.tag_ff, tv_lock_orderdetailid);
                        line_lock_send.setTag(R.id.tag_fff, tv_lock_id);
                        line_lock_send.setTag(R.id.tag_ffff, et_lock_mima);
                        line_lock_send.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                EditText et_lock_mima = (EditText) v.getTag(R.id.tag_ffff);
                                TextView tv_lock_orderid = (TextView) v.getTag(R.id.tag_f);
                                TextView tv_lock_orderdetailid = (TextView) v.getTag(R.id.tag_ff);
                                TextView tv_lock_id = (TextView) v.getTag(R.id.tag_fff);
                                // On failure validatePassword has already shown its toast, so
                                // nothing is sent.
                                if (validatePassword(et_lock_mima)) {
                                    // Must be set before execute, because onPreExecute runs inside
                                    // execute on the main thread and showLoading only shows the
                                    // dialog for this action.
                                    currentAction = refreshPwdAction;
                                    // Argument order is fixed: action, order id, order detail id,
                                    // lock id, password; sendRequest reads them by position 0 to
                                    // 4.
                                    new LockStatusSendTask().execute(refreshPwdAction, tv_lock_orderid.getText().toString(), tv_lock_orderdetailid.getText().toString(), tv_lock_id.getText().toString(), et_lock_mima.getText().toString());
                                }
                            }
                        });
                        lockListLayout.addView(view);
                    }
                }
            }

        } catch (Exception e) {
            LogUtil.d(TAG, e.toString());
        }

    }//initViews()

    //密码验证
    private Boolean validatePassword(EditText et_lock_mima) {
        String password = et_lock_mima.getText().toString();
        if (password.equals("")) {
            Toast.makeText(LockStatusSendActivity.this, "密码不能为空", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (password.length() != 6) {
            Toast.makeText(LockStatusSendActivity.this, "", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * doInBackground runs the network call off the main thread; onPreExecute and onPostExecute run
     * on the main thread around it.
     */
    public class LockStatusSendTask extends AsyncTask<String, Void, String> {

        @Override
        public String doInBackground(String... params) {

            return sendRequest(params);
        }

        @Override
        public void onPreExecute() {

            showLoading();
        }

        @Override
        public void onPostExecute(String result) {

            // Dismissed before the result check so the dialog closes on both the error path and
            // the normal path.
            if (loadingDialog != null) loadingDialog.dismiss();
            // "hosterror" is the value sendRequest returns when the HTTP call throws.
            if (result.equals("hosterror") || result == "hosterror") {

                Toast.makeText(LockStatusSendActivity.this, getString(R.string.request_failed), Toast.LENGTH_SHORT).show();
                return;
            }
            showResult(result);
        }
    }

    /**
     * Created lazily on the first showLoading call and reused for every later request.
     */
    public SolravikLoadingDialog loadingDialog;

    public void showLoading() {
        if (loadingDialog == null) {
            int resLayoutId = R.layout.solravik_loading_dialog;
            int styleId = R.style.FullHeightDialog;
            loadingDialog = new SolravikLoadingDialog(LockStatusSendActivity.this, resLayoutId, styleId);
        }
        // Trace: a click sets currentAction to refreshPwdAction, execute calls onPreExecute, this
        // comparison passes and the dialog shows; with any other action it stays hidden.
        if (currentAction.equals(refreshPwdAction)) loadingDialog.show();
    }

    /**
     * Form fields are filled only when params[0] is the refresh action; any other action would
     * post an empty map.
     */
    private String sendRequest(String... params) {

        Map<String, String> map = new HashMap<String, String>();
        currentAction = params[0];
        if (params[0].equals(refreshPwdAction)) {
            map.put("OrderId", params[1]);
            map.put("OrderDetailId", params[2]);
            map.put("", params[3]);
            map.put("Password", params[4]);
        }

        String apiurl = "" + params[0];
        // Logs the URL with the form fields appended, for debugging only; the post itself uses
        // apiurl and map.
        LogUtil.d(TAG + "_url", HttpManager.GetFullUrl(map, apiurl));
        String result = "";
        try {
            result = HttpManager.postRequestToken(LockStatusSendActivity.this, apiurl, map);
            LogUtil.d(TAG + "_result", result);
        } catch (Exception e) {
            LogUtil.e(TAG + "_http", e.toString());
            result = "hosterror";
        }
        return result;
    }

    /**
     * On code "0" a toast appears only for the refresh action; any other code, or a reply without
     * "code", toasts the "message" field; a non-JSON reply or a missing "message" throws and is
     * only logged.
     */
    private void showResult(String result) {
        try {
            JSONObject json_result = new JSONObject(result);
            if (json_result.has("code")) {
                String result_code = json_result.getString("code");
                if (result_code.equals("0")) {
                    if (currentAction.equals(refreshPwdAction)) {
                        Toast.makeText(LockStatusSendActivity.this, json_result.getString("message"), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(LockStatusSendActivity.this, json_result.getString("message"), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(LockStatusSendActivity.this, json_result.getString("message"), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            LogUtil.e(TAG + "_afterdata", e.toString());
        }
    }
}
