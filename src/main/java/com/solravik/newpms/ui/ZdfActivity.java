/*
 * Shows a list of room types with their prices, fetched from the backend, with one inflated row
 * per entry, and opens ZdfBusiActivity either to add an entry or to edit the tapped one. Each load
 * runs through OrderTask. BeforeData shows the loading dialog on the UI thread, GetHttpDataOrder
 * posts the request on a background thread and records the action in action_now, and onPostExecute
 * passes the reply to AfterDataOrder, which rebuilds the rows through afterOrder. Any return from
 * ZdfBusiActivity under request_code_fangxing triggers the same reload, whatever its result code.
 */
package com.solravik.newpms.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solravik.newpms.App;
import com.solravik.newpms.R;
import com.solravik.newpms.http.HttpManager;
import com.solravik.newpms.util.LogUtil;
import com.solravik.newpms.util.SolravikLoadingDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZdfActivity extends BaseActivity {

    /**
     * Created on the first request and reused for later ones. BeforeData shows it and
     * onPostExecute dismisses it.
     */
    private SolravikLoadingDialog qDialog;

    private String TAG = "ZdfActivity";
    /**
     * Action of the latest request. GetHttpDataOrder writes it on the background thread, and
     * AfterDataOrder reads it on the UI thread once the reply arrives.
     */
    private String action_now = "";
    private String action_get_user = "user/getByUserId";
    private String action_get_fangxing = "roomprice/getColockListByHotelId";

    /**
     * The add and edit launches share this one request code, so onActivityResult handles them the
     * same way.
     */
    private final int request_code_fangxing = 501;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.clock_zdf_list);
        LogUtil.d(TAG, "start");
        init();
    }

    private void init() {
        View v_head = findViewById(R.id.ind_head);
        ((TextView) v_head.findViewById(R.id.tv_head_title)).setText("钟点房设置");
        LinearLayout line_btn_back = (LinearLayout) v_head.findViewById(R.id.line_btn_back);
        line_btn_back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        line_btn_back.setVisibility(View.VISIBLE);

        // The first load starts as soon as the header is wired, so the list area keeps its layout
        // contents until the reply arrives.
        OrderTask orderTask = new OrderTask();
        orderTask.execute(new String[] { action_get_fangxing });

        LinearLayout line_add = (LinearLayout) findViewById(R.id.line_fangxing_add_new);
        line_add.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(ZdfActivity.this, ZdfBusiActivity.class);
                intent.putExtra("function", "insert");
                startActivityForResult(intent, request_code_fangxing);
            }
        });
    }

    /**
     * Throws JSONException if "result", "roomtypename" or "roomprice" is missing. AfterDataOrder
     * catches it and shows the failed-request toast.
     */
    private void afterOrder(JSONObject jsonObject) throws JSONException {
        JSONArray jsonArray = jsonObject.getJSONArray("result");

        LinearLayout line_fangxing_all = (LinearLayout) findViewById(R.id.line_fangxing_rooms);
        // Clearing first means a reload replaces the rows instead of adding a second copy of each.
        line_fangxing_all.removeAllViews();

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonItem = jsonArray.getJSONObject(i);

            View view = getLayoutInflater().inflate(R.layout.clock_zdf_list_item, null);
            TextView tv_name = (TextView) view.findViewById(R.id.tv_fangxing_name);
            TextView tv_jiage = (TextView) view.findViewById(R.id.tv_fangxing_jiage);
            LinearLayout line_item = (LinearLayout) view.findViewById(R.id.line_fangxing_item);
            // The whole item travels as a JSON string tag, so the click handler needs no separate
            // list. ZdfBusiActivity reads id, roomtypeid, roomtypename and roomprice from it.
            line_item.setTag(R.id.tag_f, jsonItem.toString());

            line_item.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    String str_json = v.getTag(R.id.tag_f).toString();

                    Intent intent = new Intent(ZdfActivity.this, ZdfBusiActivity.class);
                    intent.putExtra("str_json_fx", str_json);
                    // With "xiugai", ZdfBusiActivity shows the update and delete buttons and hides
                    // insert.
                    intent.putExtra("function", "xiugai");

                    startActivityForResult(intent, request_code_fangxing);
                }
            });

            tv_name.setText(jsonItem.getString("roomtypename"));
            tv_jiage.setText(jsonItem.getString("roomprice"));

            line_fangxing_all.addView(view);
        }
    }

    /**
     * Called from onPreExecute, which runs before GetHttpDataOrder assigns action_now, so the
     * comparison sees the previous request's action. In this class action_now only ever holds ""
     * or action_get_fangxing, so the dialog is shown on each load.
     */
    public void BeforeData() {

        if (qDialog == null) {
            qDialog = new SolravikLoadingDialog(ZdfActivity.this, R.layout.solravik_loading_dialog,
                    R.style.FullHeightDialog);
        }

        if (!this.action_now.equals(action_get_user)) {
            qDialog.show();
        }
    }

    /**
     * Success is code "0", and only then is the list rebuilt. Any other code, or a response with
     * no "code", shows "message". JSON errors, including a missing "message", are logged and shown
     * as a failed request.
     */
    private void AfterDataOrder(String returnMsg) {
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(returnMsg);

            if (!jsonObject.has("code")) {
                Toast.makeText(ZdfActivity.this, jsonObject.getString("message"), App.TOAST).show();
                return;
            }
            String code = jsonObject.getString("code");
            if (code.equals("0")) {
                // Only the list action has a success handler here. Any other code skips afterOrder
                // and shows the reply's message instead.
                if (action_now.equals(this.action_get_fangxing)) {
                    afterOrder(jsonObject);
                }
            } else {
                Toast.makeText(ZdfActivity.this, jsonObject.getString("message"), App.TOAST)
                        .show();
            }
        } catch (Exception e) {
            LogUtil.e(TAG + "_after", e.toString());
            Toast.makeText(ZdfActivity.this, getString(R.string.request_failed), App.TOAST).show();
            return;
        }

    }

    /**
     * Runs on the background thread. The parameter map stays empty, so the request carries only
     * the action path plus whatever HttpManager.postRequestToken adds. Any exception becomes the
     * sentinel "hosterror", which onPostExecute turns into a toast instead of parsing it.
     */
    private String GetHttpDataOrder(String action) {
        Map<String, String> map = new HashMap<String, String>();

        action_now = action;

        String post_url = "https://backend.example/" + action;

        LogUtil.d(TAG + "_url", HttpManager.GetFullUrl(map, post_url));
        String result;
        try {
            result = HttpManager.postRequestToken(ZdfActivity.this, post_url, map);

            LogUtil.d(TAG + "_result", result);

        } catch (Exception e2) {
            result = "hosterror";
            LogUtil.e(TAG + "_http", e2.toString());
        }

        return result;
    }

    /**
     * The reload does not check resultCode, so leaving ZdfBusiActivity with its back button also
     * refreshes the list.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        case request_code_fangxing:
            LogUtil.d(TAG + "_onResult", "1");
            refreshData();
            if (data != null) {
                Bundle addInfoBundle = data.getExtras();
            }

            break;

        default:
            break;
        }
    }

    private void refreshData() {
        OrderTask orderTask = new OrderTask();
        orderTask.execute(new String[] { action_get_fangxing });
    }

    /**
     * params[0] is the action path that GetHttpDataOrder appends to the base URL.
     */
    private class OrderTask extends AsyncTask<String, Void, String> {
        protected void onPreExecute() {
            BeforeData();

        }

        protected String doInBackground(String... params) {
            return GetHttpDataOrder(params[0]);
        }

        protected void onPostExecute(String returnMsg) {
            // The dialog is dismissed before the reply is handled, so it closes even when parsing
            // then fails.
            if (qDialog != null) {
                qDialog.dismiss();
            }

            if (returnMsg.equals("hosterror") || returnMsg == "hosterror") {
                Toast.makeText(ZdfActivity.this, getString(R.string.request_failed), App.TOAST).show();
            } else {
                AfterDataOrder(returnMsg);
            }
        }
    }

}
