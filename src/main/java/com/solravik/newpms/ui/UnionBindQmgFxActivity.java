/*
 * Shows the hotel's PMS room types as rows and lets the user bind each one to an OTA room type, or
 * unbind it, with a switch. Startup reads the hotel ids from the "json" intent extra and requests
 * the bound-room-type list. Once that list has rendered, a second request fetches the OTA room
 * types that fill the picker dialogs. Replies arrive in onResponse and failures in
 * onRequestFailed, and both branch on the single currentApi field, so that field must name the
 * request in flight. A pending flag blocks switch toggles until the OTA room types arrive, and the
 * last toggled switch is kept so that a failed bind or unbind can set it back.
 */
package com.solravik.newpms.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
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

public class UnionBindQmgFxActivity extends BaseActivity {

    /**
     * Raw "json" extra string; it stays empty when the intent carries no extras or no such key.
     */
    public String jsonParam = "";
    /**
     * Set only when the extra's JSON has "ebookingid"; otherwise it stays empty and the requests
     * send empty values.
     */
    public String ebookingId = "";
    public String otaHotelName = "";
    public String otaHotelId = "";
    public LinearLayout listContainer;
    /**
     * Path of the request whose reply or failure is expected next; onResponse, onRequestFailed and
     * buildParams all read or overwrite it.
     */
    public String currentApi = "";
    /**
     * Relative API paths handed to sendRequest and matched against currentApi with equals, so each
     * must stay distinct.
     */
    public String getBindHotelUrl = "OtaCon/GetBindHotel";
    public String getOtaHotelListUrl = "ota/GetOtaHotelList";
    public String insertBindHotelUrl = "OtaCon/InsertOTABindHotel";
    public String getBindRoomTypeUrl = "OtaCon/GetBindPmsRoomType";
    public String getEbookRoomTypeUrl = "OtaCon/GetEbookPmsRoomType";
    public String closeRoomTypeUrl = "OtaCon/CloseRoomtype";
    public String logTag = UnionBindQmgFxActivity.class.getSimpleName();
    public Bundle intentExtras;
    /**
     * Parallel arrays: entry i of the names goes with entry i of the ids. They stay empty until
     * parseRoomTypes fills them, and while they are empty the picker dialogs don't open.
     */
    public String[] otaRoomTypeNames = new String[]{};
    public String[] otaRoomTypeIds = new String[]{};
    /**
     * True from sending the OTA room-type request until its reply or failure; while true, any
     * switch toggle is undone.
     */
    private boolean ebookRoomTypesPending = false;
    /**
     * The switch the user last flipped, kept so a failed or rejected bind or unbind can restore
     * its previous state.
     */
    private CompoundButton lastToggledSwitch;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.union_fangxing);
        LogUtil.d(logTag, "start");
        initView();
    }


    private void initView() {
        View fanhuan_head = findViewById(R.id.ind_head);
        TextView tv = (TextView) fanhuan_head.findViewById(R.id.tv_head_title);
        tv.setText("房型");

        LinearLayout line_btn_back = (LinearLayout) fanhuan_head.findViewById(R.id.line_btn_back);
        line_btn_back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                finish();
            }
        });

        // The three ids are read in order, so an object with "ebookingid" but no "otahotelid"
        // throws after ebookingId is set; the catch then leaves the other two empty.
        intentExtras = getIntent().getExtras();
        if (intentExtras != null) {
            if (intentExtras.containsKey("json")) {
                jsonParam = intentExtras.getString("json");
                try {
                    JSONObject json = new JSONObject(jsonParam);
                    if (json.has("ebookingid")) {
                        ebookingId = json.getString("ebookingid");
                        otaHotelId = json.getString("otahotelid");
                        otaHotelName = json.getString("otahotelname");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        LogUtil.d("init", "json:" + jsonParam);

        listContainer = findViewById(R.id.line_union_fx_list);

        // First request in the chain; its reply renders the rows, which in turn triggers the OTA
        // room-type request.
        currentApi = getBindRoomTypeUrl;
        sendRequest(currentApi, buildParams(currentApi, "", "", ""));
    }


    @Override
    public void onResponse(String data) {
        JSONObject dataJson = parseJson(data);
        // Cleared before dispatch, so a null or malformed reply still unblocks the switches.
        if (currentApi.equals(getEbookRoomTypeUrl)) {
            ebookRoomTypesPending = false;
        }
        // Replies for the bind-hotel and OTA-hotel-list paths are dropped here without any
        // handling.
        if (!currentApi.equals(getBindHotelUrl) && !currentApi.equals(getOtaHotelListUrl)) {
            if (currentApi.equals(insertBindHotelUrl)) {
                showBindResult(dataJson, 1);
            } else if (currentApi.equals(getBindRoomTypeUrl)) {
                showRoomTypeList(dataJson);
            } else if (currentApi.equals(getEbookRoomTypeUrl)) {
                parseRoomTypes(dataJson);
            } else if (currentApi.equals(closeRoomTypeUrl)) {
                showBindResult(dataJson, 2);
            }
        }
    }

    @Override
    public void onRequestFailed(String data) {
        if (currentApi.equals(getEbookRoomTypeUrl)) {
            ebookRoomTypesPending = false;
        }
        // A failed bind or unbind sets the switch back.
        if ((currentApi.equals(insertBindHotelUrl) || currentApi.equals(closeRoomTypeUrl)) && lastToggledSwitch != null) {
            // A failed bind turns the switch off, and a failed unbind turns it back on.
            lastToggledSwitch.setChecked(currentApi.equals(closeRoomTypeUrl));
        }
        // Only the OTA-hotel-list path skips the base class's failure handling.
        if (!currentApi.equals(getOtaHotelListUrl)) {
            super.onRequestFailed(data);
        }
    }


    /**
     * Also sets currentApi, so building params alone retargets onResponse. Bind and unbind pass
     * the picked OTA room type id and name, and the PMS room type id from the row.
     */
    private Map<String, String> buildParams(String api, String otaRoomTypeId, String otaRoomTypeName, String pmsRoomTypeId) {

        currentApi = api;
        Map<String, String> params = new HashMap<>();

        // The first argument doubles as a generic id for the hotel paths, and the key is "id" in
        // lowercase here but "Id" elsewhere.
        if (api.equals(getBindHotelUrl)) {
            params.put("id", otaRoomTypeId);
        } else if (api.equals(getOtaHotelListUrl)) {
            params.put("Id", otaRoomTypeId);
            params.put("Keyword", ebookingId);
        } else if (api.equals(insertBindHotelUrl)) {
            params.put("OtaId", LoginSession.otaId);
            params.put("EbookingId", ebookingId);
            params.put("OtaHotelId", otaHotelId);
            params.put("OtaHotelName", otaHotelName);
            params.put("OtaRoomTypeId", otaRoomTypeId);
            params.put("OtaRoomTypeName", otaRoomTypeName);
            params.put("RoomTypeId", pmsRoomTypeId);
            params.put("Types", "1");
        } else if (api.equals(getBindRoomTypeUrl)) {
            params.put("Id", LoginSession.otaId);
            params.put("Keyword", otaHotelId);
        } else if (api.equals(getEbookRoomTypeUrl)) {
            params.put("Id", LoginSession.otaId);
            params.put("Keyword", otaHotelId);

        } else if (api.equals(closeRoomTypeUrl)) {
            params.put("OtaId", LoginSession.otaId);
            params.put("OtaHotelId", otaHotelId);
            params.put("OtaHotelName", otaHotelName);
            params.put("OtaRoomTypeId", otaRoomTypeId);
            params.put("OtaRoomTypeName", otaRoomTypeName);
            params.put("RoomTypeId", pmsRoomTypeId);
            // The unbind call sends IsClose as an empty string, not a flag value.
            params.put("IsClose", "");
        }

        return params;
    }


    private void showRoomTypeList(JSONObject dataJson) {
        if (dataJson == null) return;

        try {
            // With a null result only the warning shows: the OTA room-type request is never sent,
            // so the pending flag stays false and the picker arrays stay empty.
            if (dataJson.isNull("result")) {
                showMessage("无房型，请先绑定酒店，添加房型");
            } else {
                // Clears old rows so that re-rendering doesn't append duplicates.
                listContainer.removeAllViews();

                JSONArray result = dataJson.getJSONArray("result");

                for (int i = 0; i < result.length(); i++) {
                    LayoutInflater inflater = getLayoutInflater();
                    View item = inflater.inflate(R.layout.union_fangxing_item, null);

                    TextView ylhHotelName = (TextView) item.findViewById(R.id.tv_yk_hotel_name);
                    TextView ylhHotelId = (TextView) item.findViewById(R.id.tv_yk_hotel_id);
                    TextView qmgHotelChoose = (TextView) item.findViewById(R.id.tv_qmg_hotel_choose);
                    TextView qmgHotelName = (TextView) item.findViewById(R.id.tv_qmg_hotel_name);
                    TextView qmgHotelId = (TextView) item.findViewById(R.id.tv_qmg_hotel_id);
                    Switch swhUnionBinder = (Switch) item.findViewById(R.id.swh_union_binder);

                    ylhHotelName.setText(result.getJSONObject(i).getString("roomtypename"));
                    ylhHotelId.setText(result.getJSONObject(i).getString("roomtypeid"));
                    String QmgName = result.getJSONObject(i).getString("otaroomtypename");
                    String QmgId = result.getJSONObject(i).getString("otaroomtypeid");

                    // An empty OTA name marks the row as unbound: the switch is off and the
                    // "choose" label shows instead of the name.
                    if (!QmgName.equals("")) {
                        qmgHotelName.setText(QmgName);
                        qmgHotelId.setText(QmgId);
                        swhUnionBinder.setChecked(true);
                        qmgHotelName.setVisibility(View.VISIBLE);
                        qmgHotelChoose.setVisibility(View.GONE);
                    } else {
                        swhUnionBinder.setChecked(false);
                        qmgHotelName.setVisibility(View.GONE);
                        qmgHotelChoose.setVisibility(View.VISIBLE);
                    }

                    // The item's related views travel as tags so the click handlers can reach them
                    qmgHotelChoose.setTag(R.id.tag_f, qmgHotelName);
                    qmgHotelChoose.setTag(R.id.tag_ff, qmgHotelChoose);
                    qmgHotelChoose.setTag(R.id.tag_fff, qmgHotelId);

                    qmgHotelChoose.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View view) {
                            // Tapping before the OTA room types arrive, or when that list was
                            // empty, does nothing.
                            if (otaRoomTypeNames.length > 0) {
                                new AlertDialog.Builder(UnionBindQmgFxActivity.this).setTitle("选择房型")
                                        .setItems(otaRoomTypeNames, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                TextView qmgHotelName = (TextView) view.getTag(R.id.tag_f);
                                                TextView qmgHotelChoose = (TextView) view.getTag(R.id.tag_ff);
                                                TextView qmgHotelId = (TextView) view.getTag(R.id.tag_fff);

                                                // The tapped index picks both the name and the id
                                                // from the parallel arrays. Picking only updates the
                                                // labels; nothing is sent until the switch is
                                                // toggled.
                                                qmgHotelName.setText(otaRoomTypeNames[which]);
                                                qmgHotelId.setText(otaRoomTypeIds[which]);

                                                qmgHotelName.setVisibility(View.VISIBLE);
                                                qmgHotelChoose.setVisibility(View.GONE);
                                            }
                                        }).show();
                            }
                        }
                    });

                    // The name label carries the same three tags, so tapping a shown name reopens
                    // the picker to change the choice.
                    qmgHotelName.setTag(R.id.tag_f, qmgHotelName);
                    qmgHotelName.setTag(R.id.tag_ff, qmgHotelChoose);
                    qmgHotelName.setTag(R.id.tag_fff, qmgHotelId);
                    qmgHotelName.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View view) {
                            if (otaRoomTypeNames.length > 0) {
                                new AlertDialog.Builder(UnionBindQmgFxActivity.this).setTitle("选择房型")
                                        .setItems(otaRoomTypeNames, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                TextView qmgHotelName = (TextView) view.getTag(R.id.tag_f);
                                                TextView qmgHotelChoose = (TextView) view.getTag(R.id.tag_ff);
                                                TextView qmgHotelId = (TextView) view.getTag(R.id.tag_fff);

                                                qmgHotelName.setText(otaRoomTypeNames[which]);
                                                qmgHotelId.setText(otaRoomTypeIds[which]);

                                                qmgHotelName.setVisibility(View.VISIBLE);
                                                qmgHotelChoose.setVisibility(View.GONE);

                                            }
                                        }).show();
                            }
                        }
                    });


                    // Tags hold the OTA name, the OTA id and the PMS id views, not their text, so
                    // a toggle reads whatever the picker last set.
                    swhUnionBinder.setTag(R.id.tag_f, qmgHotelName);
                    swhUnionBinder.setTag(R.id.tag_ff, qmgHotelId);
                    swhUnionBinder.setTag(R.id.tag_fff, ylhHotelId);

                    swhUnionBinder.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // Only react to changes made by the user, not programmatic ones
                            if (!buttonView.isPressed()) {
                                return;
                            }
                            // Toggles made before the OTA room types load are undone, because the
                            // row can't yet hold a picked OTA room type.
                            if (ebookRoomTypesPending) {
                                buttonView.setChecked(!isChecked);
                                return;
                            }
                            // Saved before validation so that the reply handlers can later revert
                            // this exact switch.
                            lastToggledSwitch = buttonView;

                            TextView qmgHotelName = (TextView) buttonView.getTag(R.id.tag_f);
                            TextView qmgHotelId = (TextView) buttonView.getTag(R.id.tag_ff);
                            TextView ylhHotelId = (TextView) buttonView.getTag(R.id.tag_fff);
                            // For example, turning on a row with no OTA room picked leaves the
                            // name text "", so the warning shows and the switch goes back to off.
                            if (validateRoomType(qmgHotelName)) {
                                if (isChecked) {
                                    // Both branches pass the same three values: the OTA id, the
                                    // OTA name and the PMS room type id. Only the path differs.
                                    currentApi = insertBindHotelUrl;
                                    sendRequest(currentApi, buildParams(currentApi, qmgHotelId.getText().toString(), qmgHotelName.getText().toString(), ylhHotelId.getText().toString()));
                                } else {
                                    currentApi = closeRoomTypeUrl;
                                    sendRequest(currentApi, buildParams(currentApi, qmgHotelId.getText().toString(), qmgHotelName.getText().toString(), ylhHotelId.getText().toString()));
                                }
                            } else {
                                buttonView.setChecked(!isChecked);
                            }

                        }
                    });


                    listContainer.addView(item);
                }


                // Zero rows still fall through to the OTA room-type request below.
                if (result.length() <= 0) {
                    showMessage("无房型，请先绑定酒店，添加房型");
                }

                // The flag is raised before sending so that no toggle slips in between sending the
                // request and its reply.
                ebookRoomTypesPending = true;
                currentApi = getEbookRoomTypeUrl;
                sendRequest(currentApi, buildParams(currentApi, "", "", ""));

            }
        } catch (Exception e) {
            // An exception partway through the loop keeps the rows already added but skips the OTA
            // room-type request, so the pending flag stays false.
            e.printStackTrace();
        }
    }


    private void parseRoomTypes(JSONObject dataJson) {
        if (dataJson == null) return;

        try {
            if (dataJson.isNull("result")) {
                showMessage("无房型，请先绑定酒店，添加房型");
            } else {

                JSONArray result = dataJson.getJSONArray("result");
                // Both arrays are replaced wholesale, sized to the reply. For example, 3 entries
                // give arrays of length 3, indexed 0 to 2 for the dialog.
                otaRoomTypeNames = new String[result.length()];
                otaRoomTypeIds = new String[result.length()];

                for (int i = 0; i < result.length(); i++) {
                    otaRoomTypeIds[i] = result.getJSONObject(i).getString("otaroomtypeid");
                    otaRoomTypeNames[i] = result.getJSONObject(i).getString("otaroomtypename");
                }


                // An empty array leaves zero-length arrays, so the picker dialogs stay closed.
                if (result.length() <= 0) {
                    showMessage("无房型，请先绑定酒店，添加房型");
                }


            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean validateRoomType(TextView qmgHotelName) {
        // The only check is for empty text; any non-empty name counts as valid.
        if (qmgHotelName.getText().toString().equals("")) {
            showMessage("房型不能为空");
            return false;
        } else {
            return true;
        }
    }

    /**
     * operate 1 reports a bind and 2 an unbind. A false result shows a failure message and flips the
     * switch back, and a null result shows the same no-room-type warning for both.
     */
    private void showBindResult(JSONObject dataJson, int operate) {
        if (dataJson == null) return;

        try {
            if (dataJson.isNull("result")) {
                showMessage("无房型，请先添加房型");
            } else {
                // org.json's getBoolean accepts true/false or their strings; any other value
                // throws into the catch, so no message shows and the switch keeps its state.
                boolean isSuccess = dataJson.getBoolean("result");


                if (isSuccess) {
                    if (operate == 1) {
                        showMessage("绑定成功");
                    } else if (operate == 2) {
                        showMessage("解绑成功");
                    }

                } else {
                    showMessage(operate == 1 ? "绑定失败" : "解绑失败");
                    if (lastToggledSwitch != null) {
                        // With operate 1 a failed bind sets the switch off (1 != 1 is false), and
                        // with operate 2 a failed unbind sets it back on.
                        lastToggledSwitch.setChecked(operate != 1);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
