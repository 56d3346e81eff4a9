/*
 * Shows two hotel rows and lets the user bind or unbind each one with a switch, driving everything
 * through a chain of server requests. Startup sends the hotel-list request. Its response fills the
 * rows, attaches the switch listeners and then requests the mapping list, whose response sets each
 * switch's initial state. Every response and failure goes through onResponse or onRequestFailed,
 * which pick a handler by comparing the shared requestUrl field. That field must therefore hold
 * the URL of the request whose answer arrives, so each send sets it first.
 */
package com.solravik.newpms.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.solravik.newpms.R;

import com.solravik.newpms.util.LoginSession;
import com.solravik.newpms.util.LogUtil;

public class UnionBindCtripHotelActivity extends BaseActivity {

    public String logTag = "UnionBindCtripHotelActivity";

    public TextView yuIdView;
    public TextView xianIdView;
    public TextView yuNameView;
    public TextView xianNameView;

    public Switch yuSwitch;
    public Switch xianSwitch;

    /**
     * Raw JSON text from the launching intent's "json" extra. It stays empty when the extra is
     * missing.
     */
    public String json = "";
    /**
     * Taken from the "ebookingid" key of the intent JSON and sent only as EbookingId in bind
     * requests. It stays empty if the key is absent or the JSON does not parse.
     */
    public String ebookingId = ""; // ebookingid

    public Bundle extras;
    /**
     * Holds the URL of the last request sent. The response and failure callbacks use it to decide
     * which handler runs.
     */
    public String requestUrl = "";
    public String hotelListUrl = "CtripNew/GetCtripHotelList";
    public String listMapUrl = "CrawlerNew/GetListMapHotel";
    public String insertMapUrl = "CtripNew/InsertMapHotel";
    public String unMapUrl = "CtripNew/UnMapHotel";
    /**
     * The "otahotelidnew" value of the hotel-list row with types 1. The upper switch sends it as
     * OtaHotelIdNew when binding.
     */
    public String yuNewHotelId = "";
    /**
     * Same as yuNewHotelId but taken from the row with types 0, for the lower switch.
     */
    public String xianNewHotelId = "";
    /**
     * The switch the user last toggled with a non-empty hotel. Result and failure handling flip it
     * back when a bind or unbind does not succeed.
     */
    private Switch pendingSwitch;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.union_hotel_ctrip);
        LogUtil.d(logTag, "start");
        initViews();
    }

    private void initViews() {
        View head_bar = findViewById(R.id.ind_head);
        TextView tvHeadTitle = (TextView) head_bar.findViewById(R.id.tv_head_title);
        tvHeadTitle.setText("酒店");

        LinearLayout lineBtnBack = (LinearLayout) head_bar.findViewById(R.id.line_btn_back);
        lineBtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();

            }
        });


        // A parse failure here is only printed. The page still loads, with an empty ebookingId.
        extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("json")) {
            json = extras.getString("json");
            try {
                JSONObject jsonObject = new JSONObject(json);
                if (jsonObject.has("ebookingid")) {
                    ebookingId = jsonObject.getString("ebookingid");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        LogUtil.d("init", "json:" + json);

        // 初始化页面值
        yuIdView = (TextView) findViewById(R.id.tv_union_ctrip_id_yu);
        xianIdView = (TextView) findViewById(R.id.tv_union_ctrip_id_xian);
        yuNameView = (TextView) findViewById(R.id.tv_union_ctrip_name_yu);
        xianNameView = (TextView) findViewById(R.id.tv_union_ctrip_name_xian);

        yuSwitch = (Switch) findViewById(R.id.swh_union_binder);
        xianSwitch = (Switch) findViewById(R.id.swh_union_binder_2);

        // Only the hotel list is requested here. The mapping list is requested after the hotel
        // list arrives, because mapping rows are matched against the ids that list writes into the
        // views.
        requestUrl = hotelListUrl;
        sendRequest(requestUrl, buildRequestParams(requestUrl, "", "", ""));

    }

    @Override
    public void onResponse(String json) {
        JSONObject jo = parseJson(json);
        // The branch is picked by the URL of the last request sent, not by anything in the
        // response body.
        if (requestUrl.equals(hotelListUrl)) {
            applyHotelList(jo);
        } else if (requestUrl.equals(listMapUrl)) {
            updateBindSwitches(jo);
        } else if (requestUrl.equals(unMapUrl)) {
            showResultMessage(jo, 2);
        } else if (requestUrl.equals(insertMapUrl)) {
            showResultMessage(jo, 1);
        }
    }

    /**
     * On a failed bind or unbind, the toggled switch is put back to its state before the user's
     * tap.
     */
    @Override
    public void onRequestFailed(String message) {
        // A failed mapping-list request gets no base-class handling, so the switches just keep
        // their default state.
        if (!requestUrl.equals(listMapUrl)) {
            super.onRequestFailed(message);
        }
        if (requestUrl.equals(insertMapUrl) || requestUrl.equals(unMapUrl)) {
            // An insert failure leaves the switch unchecked and an unmap failure leaves it
            // checked, because the argument is true only for unMapUrl.
            pendingSwitch.setChecked(requestUrl.equals(unMapUrl));
        }
    }

    /**
     * Builds the form fields for the given URL. The id, yuId and xianId arguments are used only
     * for insert and unmap; other URLs ignore them.
     */
    private Map<String, String> buildRequestParams(String requestUrl, String id, String yuId, String xianId) {

        // Also stores the URL as the current request, which is redundant with the callers but
        // keeps routing correct if a caller forgets.
        this.requestUrl = requestUrl;

        Map<String, String> params = new HashMap<String, String>();
        if (requestUrl.equals(hotelListUrl)) {
            // the hotel list request takes no parameters
        } else if (requestUrl.equals(listMapUrl)) {
            params.put("types", "0");
            params.put("id", LoginSession.ctripOtaId);
        } else if (requestUrl.equals(insertMapUrl)) {
            params.put("EbookingId", ebookingId);
            // For a bind, OtaHotelId is the row's id text, OtaHotelIdNew is the stored
            // "otahotelidnew" value, and OtaHotelName is the row's name text passed in as xianId.
            params.put("OtaHotelId", id);
            params.put("OtaHotelIdNew", yuId);
            params.put("OtaHotelName", xianId);
            params.put("Types", "0");
            params.put("OtaTypes", "0");
        } else if (requestUrl.equals(unMapUrl)) {
            params.put("OtaHotelId", id);
            params.put("OtaTypes", "0");
        }

        return params;
    }

    /**
     * Fills the two rows from the hotel list, installs both switch listeners, then starts the
     * mapping-list request. Any JSON error aborts the rest, including the listeners and the
     * follow-up request, and is only printed.
     */
    private void applyHotelList(JSONObject jsonObject) {
        try {

            if (jsonObject != null) {
                if (!jsonObject.isNull("result")) {
                    JSONArray resultArray = jsonObject.getJSONArray("result");
                    for (int i = 0; i < resultArray.length(); i++) {
                        // Rows with types 1 fill the upper (yu) views and rows with types 0 fill
                        // the lower (xian) views. Any other types value is ignored, and a later
                        // row of the same type overwrites an earlier one.
                        int types = resultArray.getJSONObject(i).getInt("types");
                        String otahotelname = resultArray.getJSONObject(i).getString("otahotelname");
                        String otahotelid = resultArray.getJSONObject(i).getString("otahotelid");
                        String otahotelidnew = resultArray.getJSONObject(i).getString("otahotelidnew");
                        if (types == 1) {
                            yuNameView.setText(otahotelname);
                            yuIdView.setText(otahotelid);
                            yuNewHotelId = otahotelidnew;
                        } else if (types == 0) {
                            xianNameView.setText(otahotelname);
                            xianIdView.setText(otahotelid);
                            xianNewHotelId = otahotelidnew;
                        }
                    }
                }

                yuSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                        // Calls to setChecked from code also fire this listener. Returning when
                        // the button is not pressed keeps restores and initial-state updates from
                        // sending requests.
                        if(!buttonView.isPressed()){
                            return;
                        }
                        // If the row has no hotel name, the switch is flipped back below and
                        // nothing is sent.
                        if (checkHotelNotEmpty(yuNameView)) {
                            // Recorded before any request so a later failure or non-zero code
                            // knows which switch to revert.
                            pendingSwitch = yuSwitch;
                            if (isChecked) {
                                requestUrl = insertMapUrl;
                                sendRequest(requestUrl, buildRequestParams(requestUrl, yuIdView.getText().toString(),
                                        yuNewHotelId, yuNameView.getText().toString()));
                            } else {
                                // Unbinding needs confirmation. Dismissing the dialog or pressing
                                // the cancel-labelled button re-checks the switch, and the unmap
                                // request is sent only from the sure-labelled button.
                                AlertDialog.Builder builder = new AlertDialog.Builder(UnionBindCtripHotelActivity.this)
                                        .setMessage(
                                                "确定要解除绑定吗？解除绑定会清除之前绑定的酒店及房型信息，请慎重操作");
                                builder.setTitle("提示");
                                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    public void onCancel(DialogInterface dialog) {
                                        yuSwitch.setChecked(true);
                                    }
                                });
                                // The cancel text sits on the positive button and the sure text on
                                // the negative button. The listeners follow the labels, not the
                                // button roles.
                                builder.setPositiveButton(getString(R.string.cancel),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                yuSwitch.setChecked(true);
                                            }
                                        });

                                builder.setNegativeButton(getString(R.string.sure),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                requestUrl = unMapUrl;
                                                sendRequest(requestUrl, buildRequestParams(requestUrl,
                                                        yuIdView.getText().toString(), "", ""));
                                            }
                                        });
                                builder.create().show();
                            }
                        } else {
                            // Undoes the user's tap. isPressed is still true here, but the
                            // empty-name check fails again, so this call only shows the message
                            // and sends no request.
                            buttonView.setChecked(!isChecked);
                        }
                    }
                });

                // Same flow as the upper switch, using the lower row's views and xianNewHotelId.
                xianSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                        if(!buttonView.isPressed()){
                            return;
                        }
                        if (checkHotelNotEmpty(xianNameView)) {
                            pendingSwitch = xianSwitch;
                            if (isChecked) {
                                requestUrl = UnionBindCtripHotelActivity.this.insertMapUrl;
                                sendRequest(requestUrl, buildRequestParams(requestUrl, xianIdView.getText().toString(),
                                        xianNewHotelId, xianNameView.getText().toString()));
                            } else {
                                AlertDialog.Builder builder = new AlertDialog.Builder(UnionBindCtripHotelActivity.this)
                                        .setMessage(
                                                "确定要解除绑定吗？解除绑定会清除之前绑定的酒店及房型信息，请慎重操作");
                                builder.setTitle("提示");
                                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    public void onCancel(DialogInterface dialog) {
                                        xianSwitch.setChecked(true);
                                    }
                                });
                                builder.setPositiveButton(getString(R.string.cancel),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                xianSwitch.setChecked(true);
                                            }
                                        });
                                builder.setNegativeButton(getString(R.string.sure),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                requestUrl = UnionBindCtripHotelActivity.this.unMapUrl;
                                                sendRequest(requestUrl, buildRequestParams(requestUrl,
                                                        xianIdView.getText().toString(), "", ""));
                                            }
                                        });
                                builder.create().show();
                            }
                        } else {
                            buttonView.setChecked(!isChecked);
                        }
                    }

                });

                // Sent after the views are filled, so updateBindSwitches can compare the mapping
                // rows against the displayed ids.
                requestUrl = listMapUrl;
                sendRequest(requestUrl, buildRequestParams(requestUrl, "", "", ""));

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A switch is checked when a mapping row with the same "otahotelid" as its row has a non-empty
     * "otahotelidnew" other than "0". For example, a row with id "A1" and new id "0" unchecks the
     * matching switch, while new id "88" checks it. Rows matching neither displayed id change
     * nothing.
     */
    private void updateBindSwitches(JSONObject jsonObject) {
        if (jsonObject != null) {
            try {
                if (jsonObject.isNull("result")) {
                    // A null "result" means there are no mappings, and the user is told to add a
                    // hotel first.
                    showMessage("无酒店，请先添加酒店");
                } else {
                    JSONArray resultArray = jsonObject.getJSONArray("result");
                    for (int i = 0; i < resultArray.length(); i++) {
                        String otahotelid = resultArray.getJSONObject(i).getString("otahotelid");
                        String otahotelidnew = resultArray.getJSONObject(i).getString("otahotelidnew");
                        if (yuIdView.getText().toString().equals(otahotelid)) {
                            if (otahotelidnew.equals("") || otahotelidnew.equals("0")) {
                                yuSwitch.setChecked(false);
                            } else {
                                yuSwitch.setChecked(true);
                            }
                        }

                        if (xianIdView.getText().toString().equals(otahotelid)) {
                            if (otahotelidnew.equals("") || otahotelidnew.equals("0")) {
                                xianSwitch.setChecked(false);
                            } else {
                                xianSwitch.setChecked(true);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only the empty string fails. A name of spaces passes.
     */
    private boolean checkHotelNotEmpty(TextView unionHotelName) {
        if (unionHotelName.getText().toString().equals("")) {
            showMessage("酒店不能为空");
            return false;
        } else {
            return true;
        }
    }


    /**
     * flag is 1 for an insert and 2 for an unmap. The server message is shown either way.
     */
    private void showResultMessage(JSONObject jsonObject, int flag) {
        if (jsonObject != null) {
            try {
                String code = jsonObject.getString("code");
                // Code "0" means success, so the switch keeps the state the user chose.
                if (code.equals("0")) {
                    showMessage(jsonObject.getString("message"));
                } else {
                    // On any other code the switch is reverted. With flag 1 (bind) it becomes
                    // unchecked, and with flag 2 (unbind) it becomes checked again.
                    pendingSwitch.setChecked(flag == 2);
                    showMessage(jsonObject.getString("message"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
