/*
 * Adds, updates or deletes one room-type price entry on the backend. The mode comes from the
 * "function" extra ("insert" or "xiugai"), and for edits the fields are prefilled from the
 * "str_json_fx" JSON that ZdfActivity passes. init reads the extras and wires the buttons, and
 * initJson fills the fields; in insert mode it also requests the room-type list that feeds the
 * picker dialog. Requests go through BusiTask: BeforeData shows the dialog, GetHttpData builds
 * form parameters from the fields and posts them, and AfterData either fills the picker arrays or,
 * after a successful change, sets RESULT_OK and finishes. A second path, OrderTask with
 * GetHttpDataOrder and AfterDataOrder, posts a JSON body to the action held in action_now.
 */
package com.solravik.newpms.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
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
import org.json.JSONObject;

public class ZdfBusiActivity extends BaseActivity {

    private SolravikLoadingDialog qDialog;

    /**
     * In insert mode, tv_roomtypeid is stored as the tag of tv_select_name, so the picker can
     * update both views from the clicked view alone.
     */
    private TextView tv_select_name, tv_roomtypeid;
    private Intent mIntent;
    /**
     * Stays null unless "str_json_fx" was passed and parsed. initJson reads id, roomtypeid,
     * roomtypename and roomprice from it.
     */
    private JSONObject jsonFangxing;

    private EditText et_price_zdf;

    private String TAG = "ZdfBusiActivity";
    /**
     * GetHttpData writes this on the background thread, and AfterData reads it to decide what a
     * success means. GetHttpDataOrder does not set it and uses it as its endpoint.
     */
    private String action_now = "";
    private String action_get_user = "user/getByUserId";
    private String action_get_fangxing = "roomType/getRoomTypeList";
    private String action_update = "roomprice/updateColock";
    private String action_delete = "roomprice/deleteColock";
    private String action_insert = "roomprice/insertColock";
    private String action_get_roomtype = "roomprice/getRoomTypeDrop";

    /**
     * Empty when no "function" extra is given. init treats any value other than "insert",
     * including empty, as edit mode.
     */
    private String extra_function = "";
    /**
     * Stays empty until initJson reads "id" from the passed JSON. The delete button does nothing
     * while it is empty, so a screen opened for insert cannot delete.
     */
    private String fangxing_id = "";
    /**
     * In insert mode this is set only when an entry is picked. submitOrder checks the shown name,
     * not this id, and GetHttpData sends the id as it stands.
     */
    private String roomtypeid = "";

    /**
     * These two arrays run in parallel: index i of each describes the same room type. Both stay
     * empty until the room-type reply arrives.
     */
    private String[] strRoomTypes = new String[0];
    private String[] strRoomTypeIds = new String[0];

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.clock_zdf_busi);
        LogUtil.d(TAG, "start");
        init();
    }

    // 初始化
    private void init() {
        View v_head = findViewById(R.id.ind_head);
        TextView tv_head_title = (TextView) v_head.findViewById(R.id.tv_head_title);
        tv_head_title.setText("修改钟点房价格");
        LinearLayout line_btn_back = (LinearLayout) v_head.findViewById(R.id.line_btn_back);
        line_btn_back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        line_btn_back.setVisibility(View.VISIBLE);

        // A malformed "str_json_fx" throws here and is only logged. The "function" extra is read
        // after it, so extra_function then stays empty and the screen opens in edit mode with
        // empty fields.
        mIntent = getIntent();
        try {
            if (mIntent != null) {
                Bundle addInfoBundle = mIntent.getExtras();
                if (addInfoBundle != null) {
                    if (addInfoBundle.containsKey("str_json_fx")) {
                        jsonFangxing = new JSONObject(addInfoBundle.getString("str_json_fx"));
                        LogUtil.d(TAG + "_init", jsonFangxing.toString());
                    }
                    if (addInfoBundle.containsKey("function")) {
                        extra_function = addInfoBundle.getString("function");
                        if (extra_function.equals("xiugai")) {
                            tv_head_title.setText("修改钟点房价格");
                        } else if (extra_function.equals("insert")) {
                            tv_head_title.setText("添加钟点房价格");
                        }
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.d(TAG, e.toString());
        }

        LinearLayout line_fangxing_modify = (LinearLayout) findViewById(R.id.line_fangxing_modify);
        line_fangxing_modify.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // submitOrder checks only that the name and price are not blank. The update
                // request then sends fangxing_id and roomtypeid taken from the prefilled JSON.
                if (submitOrder("update")) {
                    BusiTask busiTask = new BusiTask();
                    busiTask.execute(new String[] { action_update });
                }
            }
        });
        LinearLayout line_fangxing_del = (LinearLayout) findViewById(R.id.line_fangxing_del);
        line_fangxing_del.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if (!fangxing_id.equals("")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ZdfBusiActivity.this).setMessage("确认删除该钟点房价格吗？");
                    builder.setTitle("提示");
                    // The positive slot carries the cancel label with no listener, so it only
                    // closes the dialog. The delete request runs from the negative slot, labelled
                    // with R.string.sure.
                    builder.setPositiveButton(getString(R.string.cancel), null);
                    builder.setNegativeButton(getString(R.string.sure),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                    BusiTask busiTask = new BusiTask();
                                    busiTask.execute(new String[] { action_delete });
                                }
                            });
                    builder.create().show();
                }

            }
        });
        LinearLayout line_fangxing_insert = (LinearLayout) findViewById(R.id.line_fangxing_insert);
        line_fangxing_insert.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if (submitOrder("insert")) {
                    BusiTask busiTask = new BusiTask();
                    busiTask.execute(new String[] { action_insert });
                }

            }
        });

        // Must run after the extras are read, because it depends on jsonFangxing and
        // extra_function.
        initJson();

        // Insert mode shows only the insert button; every other mode shows update and delete.
        if (!extra_function.equals("insert")) {

            line_fangxing_insert.setVisibility(View.GONE);
            line_fangxing_modify.setVisibility(View.VISIBLE);
            line_fangxing_del.setVisibility(View.VISIBLE);

        } else {

            line_fangxing_insert.setVisibility(View.VISIBLE);
            line_fangxing_modify.setVisibility(View.GONE);
            line_fangxing_del.setVisibility(View.GONE);

        }
    }

    /**
     * Binds the fields and prefills them from jsonFangxing. In insert mode it also fetches the
     * room types and turns the name view into a picker.
     */
    private void initJson() {

        tv_select_name = (TextView) findViewById(R.id.tv_busi_select_fangxing);
        tv_roomtypeid = (TextView) findViewById(R.id.tv_zdf_roomtypeid);
        et_price_zdf = (EditText) findViewById(R.id.et_price_zdf);

        try {

            if (jsonFangxing != null) {
                // getString throws on a missing key, and the catch then only logs. Fields set
                // before the failure keep their values, so a missing "roomprice" leaves the name
                // filled but the price empty.
                fangxing_id = jsonFangxing.getString("id");
                roomtypeid = jsonFangxing.getString("roomtypeid");
                tv_select_name.setText(jsonFangxing.getString("roomtypename"));
                et_price_zdf.setText(jsonFangxing.getString("roomprice"));

                LogUtil.d(TAG + "_initjson", "1");
            }

            if (extra_function.equals("insert")) {
                BusiTask busiTask = new BusiTask();
                // Loads the picker entries. AfterData fills strRoomTypes and strRoomTypeIds when
                // the reply arrives.
                busiTask.execute(new String[] { action_get_roomtype });

                // The id view rides on the name view's tag, so the click handler reaches it
                // through v.
                tv_select_name.setTag(tv_roomtypeid);
                tv_select_name.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {

                        // The picker opens only after the arrays are filled. A tap before the
                        // reply, or after an empty "result", does nothing.
                        if (strRoomTypes.length > 0) {
                            new AlertDialog.Builder(ZdfBusiActivity.this).setTitle("选择房型")
                                    .setItems(strRoomTypes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {

                                            // which indexes both arrays. For example, picking the
                                            // third entry shows strRoomTypes[2] and sets
                                            // roomtypeid to strRoomTypeIds[2].
                                            TextView tvName = (TextView) v;
                                            tvName.setText(strRoomTypes[which]);
                                            TextView tvTypeid = (TextView) v.getTag();
                                            tvTypeid.setText(strRoomTypeIds[which]);
                                            roomtypeid = strRoomTypeIds[which];

                                        }
                                    }).show();
                        }
                    }
                });

            } else if (extra_function.equals("xiugai")) {
                // In edit mode the name view loses its compound drawables and gets no click
                // listener, so the room type cannot be changed.
                tv_select_name.setCompoundDrawables(null, null, null, null);
            }
        } catch (Exception e) {

            LogUtil.d(TAG + "_initjson", e.toString());
        }
    }

    /**
     * Returns false and shows a toast when the trimmed name or price is empty. Any non-blank price
     * text passes and is sent as typed. The type argument is not consulted.
     */
    private Boolean submitOrder(String type) {
        try {

            if (tv_select_name.getText().toString().trim().equals("")) {
                Toast.makeText(ZdfBusiActivity.this, "房型名称不能为空", App.TOAST).show();
                return false;
            }

            if (et_price_zdf.getText().toString().trim().equals("")) {
                Toast.makeText(ZdfBusiActivity.this, "价格不能为空", App.TOAST).show();
                return false;
            }

        } catch (Exception e) {

            LogUtil.d(TAG + "_submitOrder", e.toString());
        }
        return true;
    }

    /**
     * Shows the dialog for every BusiTask. It shares qDialog with BeforeDataOrder, so both paths
     * reuse one dialog.
     */
    public void BeforeData() {

        if (qDialog == null) {
            qDialog = new SolravikLoadingDialog(ZdfBusiActivity.this, R.layout.solravik_loading_dialog,
                    R.style.FullHeightDialog);
        }

        qDialog.show();
    }

    /**
     * On code "0", insert, update and delete show the message, set RESULT_OK and finish, which
     * makes ZdfActivity reload. action_get_roomtype fills the picker arrays instead. Other codes
     * show "message", and parse errors are logged and shown as a failed request.
     */
    private void AfterData(String returnMsg) {
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(returnMsg);

            // A reply without "code" shows its "message". If that key is missing too, getString
            // throws and the catch shows the failed-request toast.
            if (!jsonObject.has("code")) {
                Toast.makeText(ZdfBusiActivity.this, jsonObject.getString("message"), App.TOAST).show();
                return;
            }
            String code = jsonObject.getString("code");
            if (code.equals("0")) {
                if (action_now.equals(this.action_insert)) {
                    Toast.makeText(ZdfBusiActivity.this, jsonObject.getString("message"), App.TOAST)
                            .show();
                    // ZdfActivity reloads on any return, so RESULT_OK here is not what triggers
                    // the refresh.
                    setResult(RESULT_OK);
                    finish();
                } else if (action_now.equals(this.action_update)) {
                    Toast.makeText(ZdfBusiActivity.this, jsonObject.getString("message"), App.TOAST)
                            .show();
                    setResult(RESULT_OK);
                    finish();
                } else if (action_now.equals(this.action_delete)) {
                    Toast.makeText(ZdfBusiActivity.this, jsonObject.getString("message"), App.TOAST)
                            .show();
                    setResult(RESULT_OK);
                    finish();
                } else if (action_now.equals(this.action_get_roomtype)) {

                    LogUtil.d(TAG + "_after", action_now);
                    // Both arrays are replaced and sized from the same reply, so they stay the
                    // same length. Each element needs "roomtypename" and "id".
                    JSONArray jsonArray = jsonObject.getJSONArray("result");
                    strRoomTypes = new String[jsonArray.length()];
                    strRoomTypeIds = new String[jsonArray.length()];

                    for (int i = 0; i < jsonArray.length(); i++) {
                        strRoomTypes[i] = jsonArray.getJSONObject(i).getString("roomtypename");
                        strRoomTypeIds[i] = jsonArray.getJSONObject(i).getString("id");
                    }
                }
            } else {
                Toast.makeText(ZdfBusiActivity.this, jsonObject.getString("message"), App.TOAST).show();
            }
        } catch (Exception e) {
            LogUtil.e(TAG + "_after", e.toString());
            Toast.makeText(ZdfBusiActivity.this, getString(R.string.request_failed), App.TOAST).show();
            return;
        }

    }

    /**
     * Runs on the background thread. Delete sends id and roomtypeid, update adds the name and
     * price, and insert sends roomtypeid, name and price without an id. The room-type list request
     * sends an empty map. Any exception becomes the sentinel "hosterror".
     */
    private String GetHttpData(String action) {
        Map<String, String> map = new HashMap<String, String>();

        action_now = action;

        // Trimming keeps surrounding whitespace out of the sent name and price, matching the blank
        // checks in submitOrder.
        String str_name = tv_select_name.getText().toString().trim();
        String str_price_zdf = et_price_zdf.getText().toString().trim();

        if (action.equals(action_delete)) {
            map.put("id", fangxing_id);
            map.put("roomtypeid", roomtypeid);
        } else if (action.equals(action_update)) {
            map.put("id", fangxing_id);
            map.put("roomtypeid", roomtypeid);
            map.put("roomtypename", str_name);
            map.put("roomprice", str_price_zdf);
        } else if (action.equals(action_insert)) {
            map.put("roomtypeid", roomtypeid);
            map.put("roomtypename", str_name);
            map.put("roomprice", str_price_zdf);
        }

        String post_url = "https://backend.example/" + action;

        LogUtil.d(TAG + "_url", HttpManager.GetFullUrl(map, post_url));
        String result;
        try {
            result = HttpManager.postRequestToken(ZdfBusiActivity.this, post_url, map);

            LogUtil.d(TAG + "_result", result);

        } catch (Exception e2) {
            result = "hosterror";
            LogUtil.e(TAG + "_http", e2.toString());
        }

        return result;
    }

    /**
     * params[0] is the action path. GetHttpData also chooses the form fields from it.
     */
    private class BusiTask extends AsyncTask<String, Void, String> {
        protected void onPreExecute() {
            BeforeData();

        }

        protected String doInBackground(String... params) {
            return GetHttpData(params[0]);
        }

        protected void onPostExecute(String returnMsg) {

            // The dialog is dismissed before the reply is handled, so it closes even when
            // AfterData fails to parse.
            if (qDialog != null) {
                qDialog.dismiss();
            }

            // The sentinel from GetHttpData means the request itself failed, so the reply is not
            // parsed.
            if (returnMsg.equals("hosterror") || returnMsg == "hosterror") {
                Toast.makeText(ZdfBusiActivity.this, getString(R.string.request_failed), App.TOAST)
                        .show();
            } else {
                AfterData(returnMsg);
            }
        }
    }

    public void BeforeDataOrder() {

        if (qDialog == null) {
            qDialog = new SolravikLoadingDialog(ZdfBusiActivity.this, R.layout.solravik_loading_dialog,
                    R.style.FullHeightDialog);
        }

        qDialog.show();
    }

    /**
     * Handles success for insert, update and delete the same way AfterData does, but has no
     * room-type branch. Parse errors return without a log or toast.
     */
    private void AfterDataOrder(String returnMsg) {
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(returnMsg);

            if (!jsonObject.has("code")) {
                Toast.makeText(ZdfBusiActivity.this, jsonObject.getString("message"), App.TOAST).show();
                return;
            }
            String code = jsonObject.getString("code");
            if (code.equals("0")) {
                if (action_now.equals(this.action_insert)) {
                    Toast.makeText(ZdfBusiActivity.this, jsonObject.getString("message"), App.TOAST)
                            .show();
                    setResult(RESULT_OK);
                    finish();
                } else if (action_now.equals(this.action_update)) {
                    Toast.makeText(ZdfBusiActivity.this, jsonObject.getString("message"), App.TOAST)
                            .show();
                    setResult(RESULT_OK);
                    finish();
                } else if (action_now.equals(this.action_delete)) {
                    Toast.makeText(ZdfBusiActivity.this, jsonObject.getString("message"), App.TOAST)
                            .show();
                    setResult(RESULT_OK);
                    finish();
                }
            } else {
                Toast.makeText(ZdfBusiActivity.this, jsonObject.getString("message"), App.TOAST).show();
            }
        } catch (Exception e) {

            return;
        }

    }

    // http 提交
    private String GetHttpDataOrder(JSONObject jsonObject) {
        // The map stays empty and is used only to build the logged URL. The request body is the
        // JSON object itself, and the endpoint comes from whatever action_now holds.
        Map<String, String> map = new HashMap<String, String>();
        String action = action_now;
        String post_url = "https://backend.example/" + action;

        LogUtil.d(TAG + "_url", HttpManager.GetFullUrl(map, post_url));
        String result;
        try {
            result = HttpManager
                    .postRequestTokenJson(ZdfBusiActivity.this, post_url, jsonObject);

            LogUtil.d(TAG + "_result", result);

        } catch (Exception e2) {
            result = "hosterror";
            LogUtil.e(TAG + "_http", e2.toString());
        }

        return result;
    }

    /**
     * params[0] is the JSON body. The dialog and sentinel handling match BusiTask.
     */
    private class OrderTask extends AsyncTask<JSONObject, Void, String> {
        protected void onPreExecute() {
            BeforeDataOrder();

        }

        protected String doInBackground(JSONObject... params) {
            return GetHttpDataOrder(params[0]);
        }

        protected void onPostExecute(String returnMsg) {

            if (qDialog != null) {
                qDialog.dismiss();
            }

            // On the "hosterror" sentinel the toast reports a failed request; otherwise
            // AfterDataOrder parses the reply.
            if (returnMsg.equals("hosterror") || returnMsg == "hosterror") {
                Toast.makeText(ZdfBusiActivity.this, getString(R.string.request_failed), App.TOAST)
                        .show();
            } else {
                AfterDataOrder(returnMsg);
            }
        }
    }

}
