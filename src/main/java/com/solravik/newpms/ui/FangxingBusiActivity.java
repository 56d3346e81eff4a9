/*
 * Edits, creates or deletes one room-type record. init builds the screen from an optional JSON
 * extra "str_json_fx" and a "function" extra: "insert" shows the add button, and any other value,
 * or none, shows modify and delete. submitOrder reads the form fields and the room-number rows
 * (arrListRooms, mirrored in line_all_rooms) into a JSON body, which OrderTask posts for insert or
 * update. BusiTask posts a form-style delete that carries only the id. Both tasks share the
 * loading dialog qDialog and the action_now field, which the result handlers check to decide
 * whether to close the screen with RESULT_OK.
 */
package com.solravik.newpms.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solravik.newpms.App;
import com.solravik.newpms.R;
import com.solravik.newpms.http.HttpManager;
import com.solravik.newpms.util.LogUtil;
import com.solravik.newpms.util.SolravikLoadingDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 房型操作
 */

public class FangxingBusiActivity extends BaseActivity {
    private String TAG = "FangxingBusiActivity";

    private Intent mIntent;
    private SolravikLoadingDialog qDialog;
    /**
     * Holds the endpoint path of the request in flight. The result handlers compare it with
     * action_insert, action_update and action_delete, so it must be set before a task runs: the
     * click handlers set it for OrderTask, and GetHttpData sets it for BusiTask.
     */
    private String action_now = "";
    private String action_get_user = "user/getByUserId";
    private String action_get_fangxing = "roomType/getRoomTypeList";
    private String action_update = "Roomtype/update";
    private String action_delete = "roomType/delete";
    private String action_insert = "roomType/insert";

    /**
     * Value of the "function" extra. It stays "" when the extra is absent, and init then treats
     * the screen as modify mode.
     */
    private String extra_function = "";

    private LinearLayout line_all_rooms;
    private LinearLayout line_all_week;
    private CheckBox chk_diff;

    private EditText et_name;
    private EditText et_price_mengshi;
    private EditText et_price_zhouyi;
    private EditText et_price_zhouer;
    private EditText et_price_zhousan;
    private EditText et_price_zhousi;
    private EditText et_price_zhouwu;
    private EditText et_price_zhouliu;
    private EditText et_price_zhouri;

    private JSONObject jsonFangxing;
    /**
     * Server id of the loaded record, taken from the "id" key in initJson. While it is "" the
     * delete click does nothing, and its value is sent as "Id" in every insert or update body.
     */
    private String fangxing_id = "";

    /**
     * Room-number rows in the order they were added. arrRoomAddView and each row's delete button
     * keep this list in step with the children of line_all_rooms, and submitOrder reads it to
     * build listRoomNo.
     */
    private ArrayList<View> arrListRooms = new ArrayList<View>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fangxing_busi);
        LogUtil.d(TAG, "start");
        init();
    }

    private void init() {
        final View v_head = findViewById(R.id.ind_head);
        TextView tv_head_title = (TextView) v_head.findViewById(R.id.tv_head_title);
        tv_head_title.setText("修改房型");
        LinearLayout line_btn_back = (LinearLayout) v_head.findViewById(R.id.line_btn_back);
        line_btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FangxingBusiActivity.this.finish();
            }
        });
        line_btn_back.setVisibility(View.VISIBLE);

        // Extras are read before the buttons are wired so that extra_function can pick the title.
        // A malformed JSON string throws before "function" is read, so it leaves jsonFangxing null
        // and the screen in modify mode, and is only logged.
        try {
            mIntent = getIntent();
            if (mIntent != null) {
                Bundle extras = mIntent.getExtras();
                if (extras != null) {
                    if (extras.containsKey("str_json_fx")) {
                        String str_json_fx = extras.getString("str_json_fx");
                        jsonFangxing = new JSONObject(str_json_fx);
                        LogUtil.d(TAG + "_init", jsonFangxing.toString());
                    }
                    if (extras.containsKey("function")) {
                        extra_function = extras.getString("function");
                        if (extra_function.equals("xiugai")) {
                            tv_head_title.setText("修改房型");
                        } else if (extra_function.equals("insert")) {
                            tv_head_title.setText("添加房型");
                        }
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.d(TAG, e.toString());
        }
        TextView tv_add_room = (TextView) findViewById(R.id.tv_fx_add_room);
        tv_add_room.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View view = addRoom();
                arrRoomAddView(view);
            }
        });

        // The listener uses line_all_week and the price EditTexts. initJson looks these up before
        // it calls setChecked, so they are already assigned on the first callback.
        chk_diff = (CheckBox) findViewById(R.id.chk_fangxing_diff);
        chk_diff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking shows the per-day prices and fills empty weekend days from the base
                // price. Unchecking hides them and overwrites every day with the base price.
                if (isChecked) {
                    line_all_week.setVisibility(View.VISIBLE);
                    clickWeek(0);
                } else {
                    line_all_week.setVisibility(View.GONE);
                    clickWeek(1);
                }
            }
        });
        LinearLayout line_modify = (LinearLayout) findViewById(R.id.line_fangxing_modify);
        line_modify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject jsonData = new JSONObject();
                jsonData = submitOrder("update");
                // submitOrder returns null when the name is blank or building the JSON fails, and
                // then no request is sent. action_now is set here because GetHttpDataOrder reads
                // it to build the URL.
                if (jsonData != null) {
                    action_now = action_update;
                    OrderTask orderTask = new OrderTask();
                    orderTask.execute(jsonData);
                }
            }
        });
        LinearLayout line_del = (LinearLayout) findViewById(R.id.line_fangxing_del);
        line_del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delete is offered only for a loaded record. The dialog tells the user to remove
                // all rooms and save first.
                if (!fangxing_id.equals("")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(FangxingBusiActivity.this).setMessage("删除房型前请删除所有房间，先点击【确认修改】，再点击【删除房型】。");
                    builder.setTitle("提示");
                    // The cancel label sits on the positive slot with no listener, and the
                    // confirming label on the negative slot starts the delete.
                    builder.setPositiveButton(
                            FangxingBusiActivity.this.getString(R.string.cancel),
                            null);
                    builder.setNegativeButton(
                            FangxingBusiActivity.this.getString(R.string.sure),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    BusiTask busiTask = new BusiTask();
                                    busiTask.execute(action_delete);
                                }
                            }
                    );
                    builder.create().show();
                }
            }
        });
        LinearLayout line_insert = (LinearLayout) findViewById(R.id.line_fangxing_insert);
        line_insert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same flow as modify but posting to action_insert. On success AfterDataOrder
                // closes the screen with RESULT_OK.
                JSONObject jsonData = submitOrder("insert");
                if (jsonData != null) {
                    action_now = action_insert;
                    OrderTask orderTask = new OrderTask();
                    orderTask.execute(jsonData);
                }
            }
        });
        // Binds the form fields and fills them from jsonFangxing. Every click handler above reads
        // those fields, so this must run before any of them can fire.
        initJson();
        if (extra_function.equals("insert")) {
            line_insert.setVisibility(View.VISIBLE);
            line_modify.setVisibility(View.GONE);
            line_del.setVisibility(View.GONE);
        } else {
            line_insert.setVisibility(View.GONE);
            line_modify.setVisibility(View.VISIBLE);
            line_del.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Inflates one room-number row without attaching it. The row's delete button carries the row
     * itself as its tag, so a click removes that exact view from both arrListRooms and
     * line_all_rooms. Callers pass the result to arrRoomAddView to make the row visible and
     * include it in submitOrder.
     */
    private View addRoom() {
        View view = getLayoutInflater().inflate(R.layout.fangxing_busi_item, null);
        LinearLayout line_del = (LinearLayout) view.findViewById(R.id.line_fx_room_del);
        line_del.setTag(view);
        line_del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View tview = (View) v.getTag();
                arrListRooms.remove(tview);
                line_all_rooms.removeView(tview);
            }
        });
        return view;
    }

    /**
     * Adding to both collections in one step keeps the rows that submitOrder sees equal to the
     * rows on screen.
     */
    private void arrRoomAddView(View view) {
        arrListRooms.add(view);
        line_all_rooms.addView(view);
    }

    // i_same == 1: every day takes the base price; otherwise Saturday and Sunday keep their own price if set
    private void clickWeek(int i_same) {
        String str_price_mengshi = et_price_mengshi.getText().toString().trim();
        String str_price_zhouyi = et_price_zhouyi.getText().toString().trim();
        String str_price_zhouer = et_price_zhouer.getText().toString().trim();
        String str_price_zhousan = et_price_zhousan.getText().toString().trim();
        String str_price_zhousi = et_price_zhousi.getText().toString().trim();
        String str_price_zhouwu = et_price_zhouwu.getText().toString().trim();
        String str_price_zhouliu = et_price_zhouliu.getText().toString().trim();
        String str_price_zhouri = et_price_zhouri.getText().toString().trim();
        // Monday to Friday always take the base price in either mode; only Saturday and Sunday
        // depend on i_same.
        et_price_zhouyi.setText(str_price_mengshi);
        et_price_zhouer.setText(str_price_mengshi);
        et_price_zhousan.setText(str_price_mengshi);
        et_price_zhousi.setText(str_price_mengshi);
        et_price_zhouwu.setText(str_price_mengshi);
        if (i_same == 1) {
            et_price_zhouliu.setText(str_price_mengshi);
            et_price_zhouri.setText(str_price_mengshi);
        } else {
            // Example: base "200", Saturday "260", Sunday "" with i_same 0 gives Monday to Friday
            // "200", Saturday "260" and Sunday "200". With i_same 1 all seven days become "200".
            if (str_price_zhouliu.equals("")) {
                et_price_zhouliu.setText(str_price_mengshi);
            }
            if (str_price_zhouri.equals("")) {
                et_price_zhouri.setText(str_price_mengshi);
            }
        }
    }

    /**
     * Binds every form field and clears the room container, then copies the loaded record into the
     * fields. A missing key makes getString throw, which ends the copy at that point: fields set
     * earlier keep their values, later ones keep their current text, and no rooms are added.
     */
    private void initJson() {
        et_name = (EditText) findViewById(R.id.et_fangxing_mingcheng);
        et_price_mengshi = (EditText) findViewById(R.id.et_price_mengshi);
        line_all_week = (LinearLayout) findViewById(R.id.line_fangxing_allweeks);
        line_all_rooms = (LinearLayout) findViewById(R.id.line_fangxing_rooms);
        et_price_zhouyi = (EditText) findViewById(R.id.et_price_zhouyi);
        et_price_zhouer = (EditText) findViewById(R.id.et_price_zhouer);
        et_price_zhousan = (EditText) findViewById(R.id.et_price_zhousan);
        et_price_zhousi = (EditText) findViewById(R.id.et_price_zhousi);
        et_price_zhouwu = (EditText) findViewById(R.id.et_price_zhouwu);
        et_price_zhouliu = (EditText) findViewById(R.id.et_price_zhouliu);
        et_price_zhouri = (EditText) findViewById(R.id.et_price_zhouri);
        line_all_rooms.removeAllViews();
        try {
            if (jsonFangxing != null) {
                fangxing_id = jsonFangxing.getString("id");
                et_name.setText(jsonFangxing.getString("roomtypename"));
                et_price_mengshi.setText(jsonFangxing.getString("price"));
                // "isdifferent" is read as an int. 1 turns per-day pricing on; any other value
                // leaves it off.
                int i_diff = jsonFangxing.getInt("isdifferent");
                if (i_diff == 1) {
                    // The listener's clickWeek(0) copies the base price; the loaded prices follow.
                    chk_diff.setChecked(true);
                    line_all_week.setVisibility(View.VISIBLE);
                } else {
                    chk_diff.setChecked(false);
                    line_all_week.setVisibility(View.GONE);
                }
                // These loaded per-day prices overwrite whatever the checkbox listener copied from
                // the base price just before.
                et_price_zhouyi.setText(jsonFangxing.getString("monday"));
                et_price_zhouer.setText(jsonFangxing.getString("tuesday"));
                et_price_zhousan.setText(jsonFangxing.getString("wednesday"));
                et_price_zhousi.setText(jsonFangxing.getString("thursday"));
                et_price_zhouwu.setText(jsonFangxing.getString("friday"));
                et_price_zhouliu.setText(jsonFangxing.getString("saturday"));
                et_price_zhouri.setText(jsonFangxing.getString("sunday"));
                LogUtil.d(TAG + "_initjson", "1");
                // Each element of "listroomno" becomes one row prefilled with its "roomno". An
                // empty array leaves the room list empty.
                JSONArray jsonRooms = jsonFangxing.getJSONArray("listroomno");
                LogUtil.d(TAG + "_initjson", "2");
                for (int j = 0; j < jsonRooms.length(); j++) {
                    View view = addRoom();
                    LogUtil.d(TAG + "_initjson", "3");
                    EditText et_room_no = (EditText) view.findViewById(R.id.et_fx_room_no);
                    JSONObject jsonRoom = jsonRooms.getJSONObject(j);
                    et_room_no.setText(jsonRoom.getString("roomno"));
                    arrRoomAddView(view);
                }
                LogUtil.d(TAG + "_initjson", "5");
            }
        } catch (Exception e) {
            LogUtil.d(TAG + "_initjson", e.toString());
        }
    }

    /**
     * Builds the request body from the form using capitalized keys such as RoomTypeName and
     * listRoomNo, unlike the lowercase keys read in initJson. Returns null after a toast when the
     * name is blank, or null after logging if building the JSON throws. The type argument does not
     * change the body.
     */
    private JSONObject submitOrder(String type) {
        try {
            JSONObject jsonFangxing = new JSONObject();
            String str_name = et_name.getText().toString().trim();
            if (!str_name.equals("")) {
                String str_price_mengshi = et_price_mengshi.getText().toString().trim();
                String IsDifferent = "";
                // IsDifferent is sent as the string "1" or "0", taken from the checkbox.
                if (chk_diff.isChecked()) {
                    IsDifferent = "1";
                } else {
                    IsDifferent = "0";
                }
                String str_price_zhouyi = et_price_zhouyi.getText().toString().trim();
                String str_price_zhouer = et_price_zhouer.getText().toString().trim();
                String str_price_zhousan = et_price_zhousan.getText().toString().trim();
                String str_price_zhousi = et_price_zhousi.getText().toString().trim();
                String str_price_zhouwu = et_price_zhouwu.getText().toString().trim();
                String str_price_zhouliu = et_price_zhouliu.getText().toString().trim();
                String str_price_zhouri = et_price_zhouri.getText().toString().trim();

                jsonFangxing.put("Id", fangxing_id);
                jsonFangxing.put("RoomTypeName", str_name);
                jsonFangxing.put("Price", str_price_mengshi);
                jsonFangxing.put("IsDifferent", IsDifferent);
                jsonFangxing.put("Monday", str_price_zhouyi);
                jsonFangxing.put("Tuesday", str_price_zhouer);
                jsonFangxing.put("Wednesday", str_price_zhousan);
                jsonFangxing.put("Thursday", str_price_zhousi);
                jsonFangxing.put("Friday", str_price_zhouwu);
                jsonFangxing.put("Saturday", str_price_zhouliu);
                jsonFangxing.put("Sunday", str_price_zhouri);
                //房间号
                JSONArray jsonArrayRooms = new JSONArray();
                //房间
                int i_count = arrListRooms.size();
                // Rows with a blank room number are skipped. For example, rows "101", "" and "102"
                // produce listRoomNo [{"RoomNo":"101"},{"RoomNo":"102"}].
                for (int i = 0; i < i_count; i++) {
                    JSONObject jsonRoom = new JSONObject();
                    View room = arrListRooms.get(i);
                    EditText tv_room = (EditText) room.findViewById(R.id.et_fx_room_no);
                    String str_room = tv_room.getText().toString().trim();
                    if (!str_room.equals("")) {
                        jsonRoom.put("RoomNo", str_room);
                        jsonArrayRooms.put(jsonRoom);
                    }
                }
                jsonFangxing.put("listRoomNo", jsonArrayRooms);
                return jsonFangxing;
            } else {
                Toast.makeText(FangxingBusiActivity.this, "房型名称不能为空", App.TOAST).show();
                return null;
            }
        } catch (Exception e) {
            LogUtil.d(TAG + "_submitOrder", e.toString());
            return null;
        }
    }

    /**
     * Creates the shared loading dialog on first use and reuses it afterwards. Both tasks dismiss
     * this same instance when they finish.
     */
    public void BeforeData() {
        if (qDialog == null) {
            qDialog = new SolravikLoadingDialog(this, R.layout.solravik_loading_dialog, R.style.FullHeightDialog);
        }
        qDialog.show();
    }

    /**
     * Only a successful delete closes the screen. Any other code, or a missing "code", just shows
     * "message". A response that fails to parse is logged and shown as a failed request.
     */
    private void AfterData(String returnMsg) {
        try {
            JSONObject jsonObject = new JSONObject(returnMsg);
            if (jsonObject.has("code")) {
                if (jsonObject.getString("code").equals("0")) {
                    if (action_now.equals(action_delete)) {
                        Toast.makeText(FangxingBusiActivity.this, jsonObject.optString("message"), App.TOAST).show();
                        FangxingBusiActivity.this.setResult(RESULT_OK);
                        FangxingBusiActivity.this.finish();
                    }
                } else {
                    Toast.makeText(FangxingBusiActivity.this, jsonObject.getString("message"), App.TOAST).show();
                }
            } else {
                // If "message" is also missing, getString throws and the catch shows the generic
                // failure toast.
                Toast.makeText(FangxingBusiActivity.this, jsonObject.getString("message"), App.TOAST).show();
            }
        } catch (Exception e) {
            LogUtil.e(TAG + "_AfterData", e.toString());
            Toast.makeText(FangxingBusiActivity.this, FangxingBusiActivity.this.getString(R.string.request_failed), App.TOAST).show();
        }
    }

    /**
     * Runs on the background thread and records the action in action_now before posting, so
     * AfterData can tell which request finished. The form map carries "Id" only for delete; other
     * actions post an empty map. Any exception becomes the string "hosterror", which onPostExecute
     * checks before trying to parse.
     */
    private String GetHttpData(String action) {
        Map<String, String> maps = new HashMap<String, String>();
        String result = "";
        action_now = action;
        if (action.equals(action_delete)) {
            maps.put("Id", fangxing_id);
        }
        String post_url = "https://pms-api.example/" + action;
        LogUtil.d(TAG + "_url", HttpManager.GetFullUrl(maps, post_url));
        try {
            result = HttpManager.postRequestToken(this, post_url, maps);
            LogUtil.d(TAG + "_result", result);
        } catch (Exception e) {
            result = "hosterror";
            LogUtil.e(TAG + "_http", e.toString());
        }

        return result;
    }

    /**
     * Runs one form-post action. onPreExecute shows the dialog on the UI thread, and
     * doInBackground calls GetHttpData with the first argument. onPostExecute dismisses the
     * dialog, then shows the failure toast for "hosterror" or passes the body to AfterData.
     */
    private class BusiTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            BeforeData();
        }

        @Override
        protected String doInBackground(String... params) {
            return GetHttpData(params[0]);
        }

        @Override
        protected void onPostExecute(final String result) {
            if (qDialog != null) {
                qDialog.dismiss();
            }
            if (result.equals("hosterror") || result == "hosterror") {
                Toast.makeText(FangxingBusiActivity.this, FangxingBusiActivity.this.getString(R.string.request_failed), App.TOAST).show();
            } else {
                AfterData(result);
            }
        }
    }

    public void BeforeDataOrder() {
        if (qDialog == null) {
            qDialog = new SolravikLoadingDialog(this, R.layout.solravik_loading_dialog, R.style.FullHeightDialog);
        }
        qDialog.show();
    }

    /**
     * On code "0", each of insert, update and delete shows the server message, returns RESULT_OK
     * to the caller and closes the screen. A non-zero or missing code only shows "message". An
     * unparsable body, or a missing "message", ends in the generic failure toast.
     */
    private void AfterDataOrder(String returnMsg) {
        try {
            JSONObject jsonObject = new JSONObject(returnMsg);
            if (jsonObject.has("code")) {
                if (jsonObject.getString("code").equals("0")) {
                    if (action_now.equals(action_insert)) {
                        Toast.makeText(FangxingBusiActivity.this, jsonObject.optString("message"), App.TOAST).show();
                        FangxingBusiActivity.this.setResult(RESULT_OK);
                        FangxingBusiActivity.this.finish();
                    } else if (action_now.equals(action_update)) {
                        Toast.makeText(FangxingBusiActivity.this, jsonObject.optString("message"), App.TOAST).show();
                        FangxingBusiActivity.this.setResult(RESULT_OK);
                        FangxingBusiActivity.this.finish();
                    } else if (action_now.equals(action_delete)) {
                        Toast.makeText(FangxingBusiActivity.this, jsonObject.optString("message"), App.TOAST).show();
                        FangxingBusiActivity.this.setResult(RESULT_OK);
                        FangxingBusiActivity.this.finish();
                    }
                } else {
                    Toast.makeText(FangxingBusiActivity.this, jsonObject.getString("message"), App.TOAST).show();
                }
            } else {
                Toast.makeText(FangxingBusiActivity.this, jsonObject.getString("message"), App.TOAST).show();
            }
        } catch (Exception e) {
            LogUtil.e(TAG + "_AfterDataOrder", e.toString());
            Toast.makeText(FangxingBusiActivity.this, FangxingBusiActivity.this.getString(R.string.request_failed), App.TOAST).show();
        }
    }

    /**
     * Posts the given JSON body to the endpoint in action_now, which the click handler set before
     * execute. The empty map only feeds the logged URL. Errors map to "hosterror" as in
     * GetHttpData.
     */
    private String GetHttpDataOrder(JSONObject jsonObject) {
        Map<String, String> maps = new HashMap<String, String>();
        String result = "";
        String action = action_now;
        String post_url = "https://pms-api.example/" + action;
        LogUtil.d(TAG + "_url", HttpManager.GetFullUrl(maps, post_url));
        try {
            result = HttpManager.postRequestTokenJson(this, post_url, jsonObject);
            LogUtil.d(TAG + "_result", result);
        } catch (Exception e) {
            result = "hosterror";
            LogUtil.e(TAG + "_http", e.toString());
        }
        return result;
    }

    /**
     * Same lifecycle as BusiTask, but it takes the JSON body built by submitOrder and hands the
     * response to AfterDataOrder.
     */
    private class OrderTask extends AsyncTask<JSONObject, Void, String> {

        @Override
        protected void onPreExecute() {
            BeforeDataOrder();
        }

        @Override
        protected String doInBackground(JSONObject... params) {
            return GetHttpDataOrder(params[0]);
        }

        @Override
        protected void onPostExecute(final String result) {
            if (qDialog != null) {
                qDialog.dismiss();
            }
            if (result.equals("hosterror") || result == "hosterror") {
                Toast.makeText(FangxingBusiActivity.this, FangxingBusiActivity.this.getString(R.string.request_failed), App.TOAST).show();
            } else {
                AfterDataOrder(result);
            }
        }

    }
}
