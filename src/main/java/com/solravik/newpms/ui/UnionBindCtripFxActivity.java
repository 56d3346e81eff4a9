/*
 * Lets the user pair Ctrip room types with the hotel's own PMS room types through on/off switches,
 * one row per Ctrip room. On start it loads the mapped room-type list and splits it into entries
 * tied to the Ctrip OTA id and the rest. It then loads the Ctrip room list and draws rows,
 * switching on each row whose Ctrip room id is among the tied entries. Toggling a switch posts a
 * match or unmatch request: a successful reply reloads the whole chain, and a failed one flips the
 * switch back. All requests share the currentApi field, which must be set before each send because
 * onResponse and onRequestFailed route replies by it.
 */
package com.solravik.newpms.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.solravik.newpms.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.solravik.newpms.util.LoginSession;
import com.solravik.newpms.util.LogUtil;

/**
 * 携程房型绑定
 */
public class UnionBindCtripFxActivity extends BaseActivity {

    /**
     * Tag passed to LogUtil.d for the start message.
     */
    public String logTag = "UnionBindCtripFxActivity";

    /**
     * Raw string of the "json" intent extra; it stays empty when the extra is absent.
     */
    public String jsonParam = "";
    public Bundle extras;

    /**
     * Hotel identifiers sent with several requests. ebookingId and otaHotelId come from the launch
     * JSON in initView, and no method in this class assigns otaHotelName, so it keeps its empty
     * initial value here.
     */
    public String ebookingId = "", otaHotelName = "", otaHotelId = "";

    /**
     * Path of the request in flight. onResponse and onRequestFailed decide what to do by comparing
     * it with the paths below, so a second send before the first reply arrives would route that
     * first reply by the second path.
     */
    public String currentApi = "";
    public String bindHotelApi = "OtaCon/GetBindHotel";//获取绑定的酒店 id
    public String otaHotelListApi = "ota/GetOtaHotelList";//OTA酒店id及名称列表
    public String insertOtaBindApi = "OtaCon/InsertOTABindHotel";//匹配酒店
    public String bindPmsRoomTypeApi = "OtaCon/GetBindPmsRoomType";//根据OTA酒店ID获取匹配成功的房型
    public String ebookPmsRoomTypeApi = "OtaCon/GetEbookPmsRoomType";//Ebooking PMS房型
    public String closeRoomTypeApi = "OtaCon/CloseRoomtype";//房型关闭
    public String ctripRoomTypeListApi = "CtripNew/GetCtripRoomTypeList";//携程房型列表
    public String crawlerRoomTypeListApi = "CrawlerNew/GetListMapRoomTypeNew";//与ota映射的房型列表

    public String insertMapRoomTypeApi = "CtripNew/InsertMapRoomType";//房型匹配
    public String unMapRoomTypeApi = "CtripNew/UnMapRoomType";//房型取消匹配

    /**
     * Status label of the row whose switch was last toggled; handleBindResult rewrites its text
     * after a successful match or unbind.
     */
    public TextView statusView;
    /**
     * Switch whose toggle started the current match or unbind request, kept so a failed reply can
     * flip it back; revertPendingSwitch clears it after flipping.
     */
    private CompoundButton pendingSwitch;
    /**
     * True from the moment the Ctrip room list is requested until its reply or failure arrives.
     * While it is true, any switch toggle is undone at once because the rows are about to be
     * rebuilt.
     */
    private boolean roomListLoading = false;
    /**
     * Arrays copied from the bound lists at the end of parseRoomTypeList; both start empty so
     * length checks work before the first load.
     */
    public String[] boundRoomTypeNameArray = new String[0], boundRoomTypeIdArray = new String[0];
    /**
     * Parallel lists of mapped entries whose otaid equals the Ctrip OTA id, where index i of each
     * list describes the same entry. boundOtaRoomTypeIds is what renderRoomTypeItems searches to
     * decide whether a Ctrip room is switched on. All stay null until the first parse that has a
     * result.
     */
    public ArrayList<String> boundRoomTypeNames, boundRoomTypeIds, boundSyncStatuses, boundOtaRoomTypeIds, boundRemarks, boundRoomTypeJsons;

    /**
     * Choices for the room-type picker dialog. The dialog lists unboundRoomTypeNameArray and reads
     * the id array and unboundRoomTypeJsonList at the same index, so all three must keep the same
     * length and order.
     */
    public String[] unboundRoomTypeNameArray = new String[0], unboundRoomTypeIdArray = new String[0];
    /**
     * Parallel lists of mapped entries with any other otaid, rebuilt on each parse.
     */
    public ArrayList<String> unboundRoomTypeNameList, unboundRoomTypeIdList, unboundRoomTypeJsonList;

    public String boundOtaRoomTypeIdConcat = "";

    /**
     * Container that renderRoomTypeItems clears and fills with one inflated row per Ctrip room.
     */
    public LinearLayout roomListLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.union_fangxing);

        LogUtil.d(logTag, "start");

        // initView also sends the first request, so loading starts as soon as the screen is
        // created.
        initView();
    }

    private void initView() {
        View titleLayout = this.findViewById(// 标题布局
                R.id.ind_head);
        TextView title = (TextView) titleLayout
                .findViewById(R.id.tv_head_title);
        title.setText("房型");// 标题
        LinearLayout btnBack = (LinearLayout) titleLayout
                .findViewById(R.id.line_btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                finish();
            }
        });

        Intent intent = getIntent();
        extras = intent.getExtras();
        // The launch JSON is optional. Without it, ebookingId and otaHotelId stay empty and the
        // first request is still sent.
        if (extras != null && extras.containsKey("json")) {
            jsonParam = extras.getString("json");
            try {
                JSONObject json = new JSONObject(jsonParam);
                // otahotelid is read only when ebookingid exists. If ebookingid is present but
                // otahotelid is missing, getString throws after ebookingId is already set, leaving
                // otaHotelId empty, and the catch only prints the trace.
                if (json.has("ebookingid")) {
                    ebookingId = json.getString("ebookingid");
                    otaHotelId = json.getString("otahotelid");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        LogUtil.d("init", "json:" + jsonParam);

        // Must be found before any reply arrives, since renderRoomTypeItems writes into it.
        roomListLayout = (LinearLayout) findViewById(R.id.line_union_fx_list);


        //获取房型映射列表
        currentApi = crawlerRoomTypeListApi;
        // The progress dialog is shown for this load; onResponse or onRequestFailed dismisses it.
        showProgress();
        // The chain starts with the mapped list. Its reply runs parseRoomTypeList, which in turn
        // asks for the Ctrip room list.
        sendRequest(currentApi, buildRequestParams(currentApi, "", "", ""));


    }

    @Override
    public void onResponse(String response) {
        // Every reply dismisses the dialog and clears roomListLoading first, so a Ctrip-list reply
        // unlocks the switches before the rows are redrawn.
        dismissProgress();
        roomListLoading = false;
        JSONObject json = parseJson(response);
        if (currentApi.equals(bindHotelApi)) {

        } else if (currentApi.equals(otaHotelListApi)) {

        } else if (currentApi.equals(insertOtaBindApi)) {
            // Match and unbind replies both go to handleBindResult: 1 selects the match message
            // and status text, and 2 selects the unbind ones, which closeRoomTypeApi shares.
            handleBindResult(json, 1);
        } else if (currentApi.equals(ctripRoomTypeListApi)) {

            // Only reached after parseRoomTypeList has filled the bound lists, because that method
            // is the one that sends this request.
            renderRoomTypeItems(json);

        } else if (currentApi.equals(crawlerRoomTypeListApi)) {

            parseRoomTypeList(json);

        } else if (currentApi.equals(closeRoomTypeApi)) {
            handleBindResult(json, 2);
        } else if (currentApi.equals(unMapRoomTypeApi)) {
            handleBindResult(json, 2);
        } else if (currentApi.equals(insertMapRoomTypeApi)) {
            handleBindResult(json, 1);
        }
    }

    @Override
    public void onRequestFailed(String response) {
        // The Ctrip room list is requested without the loading dialog,
        // so its failure skips dismissProgress; every other failure dismisses it. A failed match or
        // unbind request sets the switch back.
        if (currentApi.equals(insertMapRoomTypeApi) || currentApi.equals(unMapRoomTypeApi))
            revertPendingSwitch();
        // Failure also unlocks the switches, so a failed Ctrip-list load does not leave them
        // locked.
        roomListLoading = false;
        if (!currentApi.equals(ctripRoomTypeListApi))
            dismissProgress();
    }

    /**
     * Builds form parameters for a path and, as a side effect, stores that path in currentApi.
     * arg1 to arg3 mean different things per path: room ids and names for the hotel-binding and
     * close paths, and JSON strings for the match and unmatch paths. Callers pass "" for unused
     * args, and an unknown path gets an empty map.
     */
    private Map<String, String> buildRequestParams(String api, String arg1, String arg2, String arg3) {
        currentApi = api;
        Map<String, String> params = new HashMap<>();
        if (api.equals(bindHotelApi)) {
            params.put("id", arg1);
        } else if (api.equals(otaHotelListApi)) {
            params.put("Id", arg1);
            params.put("Keyword", ebookingId);
        } else if (api.equals(insertOtaBindApi)) {
            params.put("OtaId", LoginSession.otaId);
            params.put("EbookingId", ebookingId);
            params.put("OtaHotelId", otaHotelId);
            params.put("OtaHotelName", otaHotelName);
            params.put("OtaRoomTypeId", arg1);
            params.put("OtaRoomTypeName", arg2);
            params.put("RoomTypeId", arg3);
            params.put("Types", "1");
        } else if (api.equals(bindPmsRoomTypeApi)) {
            // Same parameters as the ebookPmsRoomTypeApi branch below.
            params.put("Id", LoginSession.otaId);
            params.put("Keyword", otaHotelId);
        } else if (api.equals(ebookPmsRoomTypeApi)) {
            params.put("Id", LoginSession.otaId);
            params.put("Keyword", otaHotelId);
        } else if (api.equals(closeRoomTypeApi)) {
            params.put("OtaId", LoginSession.otaId);
            params.put("OtaHotelId", otaHotelId);
            params.put("OtaHotelName", otaHotelName);
            params.put("OtaRoomTypeId", arg1);
            params.put("OtaRoomTypeName", arg2);
            params.put("RoomTypeId", arg3);
            params.put("IsClose", "");
        } else if (api.equals(ctripRoomTypeListApi)) {
            params.put("Types", "0");
        } else if (api.equals(crawlerRoomTypeListApi)) {
            params.put("types", "0");
        } else if (api.equals(insertMapRoomTypeApi)) {
            // arg1 must be a JSON string. A missing key throws at its getString, so keys put
            // before it stay in the map and later ones are skipped, but "Types" is still added
            // after the catch.
            try {
                JSONObject json = new JSONObject(arg1);//ota房型
                params.put("OtaHotelId", json.getString("otahotelid"));
                params.put("OtaHotelIdNew", json.getString("otaparenthotelid"));
                params.put("OtaRoomTypeId", json.getString("otaroomid"));
                params.put("OtaRoomTypeIdNew", json.getString("otamasterroomid"));
                params.put("OtaRoomTypeName", json.getString("roomname"));

                JSONObject json2 = new JSONObject(arg1);
                params.put("OtaHotelName", json2.getString("otahotelname"));
                params.put("RoomTypeId", json2.getString("roomtypeid"));
                params.put("RoomTypeName", json2.getString("roomtypename"));
                params.put("OtaTypes", json2.getString("otatypes"));

            } catch (Exception e) {
                e.printStackTrace();
            }
            params.put("Types", "1");
        } else if (api.equals(unMapRoomTypeApi)) {
            // Here arg1 holds the Ctrip room JSON and arg2 the PMS room-type JSON, the same split
            // that unbindRoomType uses.
            try {
                JSONObject json = new JSONObject(arg1);//ota房型
                params.put("OtaHotelId", json.getString("otahotelid"));
                params.put("OtaHotelIdNew", json.getString("otaparenthotelid"));
                params.put("OtaRoomTypeId", json.getString("otaroomid"));
                params.put("OtaRoomTypeIdNew", json.getString("otamasterroomid"));

                JSONObject json2 = new JSONObject(arg2);//PMS房型
                params.put("OtaHotelName", json2.getString("otahotelname"));
                params.put("RoomTypeId", json2.getString("roomtypeid"));
                params.put("OtaTypes", json2.getString("otatypes"));

            } catch (Exception e) {
                e.printStackTrace();
            }
            params.put("Types", "1");
        }

        return params;
    }

    /**
     * Rebuilds the row list from the Ctrip room reply. Each row keeps the Ctrip room JSON, the
     * chosen PMS room type and a status label, and its listeners read these back through view
     * tags, so no listener depends on the loop index. A null reply does nothing, and a null result
     * shows a message.
     */
    private void renderRoomTypeItems(JSONObject json) {
        if (json != null) {
            try {
                if (json.isNull("result")) {
                    showMessage("无房型，请先添加房型");
                } else {
                    // Old rows are dropped only once a result exists, so a reply with a null
                    // result leaves the previous rows on screen.
                    roomListLayout.removeAllViews();

                    JSONArray jsonArr = json.getJSONArray("result");
                    if (jsonArr.length() > 0) {
                        for (int n = 0; n < jsonArr.length(); n++) {
                            // Inflated with no parent; the row is added to roomListLayout at the
                            // end of the iteration.
                            View child = getLayoutInflater().inflate(R.layout.union_fangxing_item_ctrip, null);
                            TextView fx = (TextView) child.findViewById(R.id.tv_union_ctrip_fx_name),
                                    id = (TextView) child.findViewById(R.id.tv_union_ctrip_fx_id),
                                    yu = (TextView) child.findViewById(R.id.tv_union_ctrip_fx_yu),
                                    xian = (TextView) child.findViewById(R.id.tv_union_ctrip_fx_xian),
                                    json0 = (TextView) child.findViewById(R.id.tv_union_ctrip_fx_json),
                                    choose = (TextView) child.findViewById(R.id.tv_union_yk_fx_choose);
                            TextView tv_union_ctrip_fx_name = (TextView) child.findViewById(R.id.tv_union_yk_fx_name),
                                    tv_union_ctrip_fx_id = (TextView) child.findViewById(R.id.tv_union_yk_fx_id);

                            Switch swh = (Switch) child.findViewById(R.id.swh_union_binder);

                            TextView json1 = (TextView) child.findViewById(R.id.tv_union_yk_fx_json),
                                    status = (TextView) child.findViewById(R.id.tv_union_ctrip_status);


                            // paytype 1 shows the yu label and any other value shows the xian
                            // label, so exactly one of the two is visible.
                            if (jsonArr.getJSONObject(n).getInt("paytype") == 1) {
                                yu.setVisibility(View.VISIBLE);
                                xian.setVisibility(View.GONE);
                            } else {
                                yu.setVisibility(View.GONE);
                                xian.setVisibility(View.VISIBLE);
                            }

                            // Hidden copy of the whole Ctrip room object; the switch listener
                            // hands its text to mapRoomType and unbindRoomType.
                            json0.setText(jsonArr.getJSONObject(n).toString());

                            fx.setText(jsonArr.getJSONObject(n).getString("roomname"));
                            id.setText(jsonArr.getJSONObject(n).getString("otaroomid"));

                            String otaId = jsonArr.getJSONObject(n).getString("otaroomid");//ota房型id
                            // A Ctrip room counts as bound when its otaroomid appears among the
                            // otaroomtypeid values of the Ctrip-tied entries.
                            int index = boundOtaRoomTypeIds.indexOf(otaId);
                            String bindName = "未绑定";
                            if (index >= 0) {
                                swh.setChecked(true);
                                choose.setVisibility(View.GONE);
                                tv_union_ctrip_fx_name.setVisibility(View.VISIBLE);
                                // The loop visits every bound entry, so if two entries share this
                                // id, the later one's name, id, JSON and status win.
                                for (int i = 0; i < boundOtaRoomTypeIds.size(); i++) {
                                    if (otaId.equals(boundOtaRoomTypeIds.get(i))) {
                                        tv_union_ctrip_fx_name.setText(boundRoomTypeNames.get(i));
                                        tv_union_ctrip_fx_id.setText(boundRoomTypeIds.get(i));
                                        json1.setText(boundRoomTypeJsons.get(i));

                                        // issync "0" shows 审核中 and "1" shows 审核通过. "2" shows that
                                        // entry's remark, so issync "2" with remark R shows R. Any
                                        // other value leaves 未绑定.
                                        String bindStatus = boundSyncStatuses.get(i);
                                        if (bindStatus.equals("0")) {
                                            bindName = "审核中";
                                        } else if (bindStatus.equals("1")) {
                                            bindName = "审核通过";
                                        } else if (bindStatus.equals("2")) {
                                            bindName = boundRemarks.get(i);
                                        }
                                    }
                                }

                            } else {
                                // An unbound row shows the choose prompt instead of a name, and
                                // json1 stays empty until a PMS type is picked.
                                swh.setChecked(false);
                                choose.setVisibility(View.VISIBLE);
                                tv_union_ctrip_fx_name.setVisibility(View.GONE);
                            }

                            status.setText(bindName);

                            // The choose view carries itself, the name view, the id view and the
                            // hidden JSON view as tags, so the shared dialog code updates the
                            // right row.
                            choose.setTag(R.id.tag_f, choose);
                            choose.setTag(R.id.tag_ff, tv_union_ctrip_fx_name);
                            choose.setTag(R.id.tag_fff, tv_union_ctrip_fx_id);
                            choose.setTag(R.id.tag_ffff, json1);

                            choose.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    final View clicked = v;

                                    // With no unbound PMS types, the dialog is skipped and a
                                    // message is shown.
                                    if (unboundRoomTypeNameArray.length > 0) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(UnionBindCtripFxActivity.this);
                                        builder.setTitle("选择房型");
                                        builder.setItems(unboundRoomTypeNameArray, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                TextView obj1 = (TextView) clicked.getTag(R.id.tag_f),
                                                        obj2 = (TextView) clicked.getTag(R.id.tag_ff),
                                                        obj3 = (TextView) clicked.getTag(R.id.tag_fff),
                                                        obj4 = (TextView) clicked.getTag(R.id.tag_ffff);
                                                // Picking item which copies the name, id and JSON at
                                                // that index. Nothing is sent yet; the match request
                                                // goes out only when the switch is turned on.
                                                obj2.setText(unboundRoomTypeNameArray[which]);
                                                obj3.setText(unboundRoomTypeIdArray[which]);
                                                obj4.setText(unboundRoomTypeJsonList.get(which));
                                                obj2.setVisibility(View.VISIBLE);
                                                // Hides the prompt and shows the chosen name in its
                                                // place.
                                                obj1.setVisibility(View.GONE);
                                            }
                                        }).show();
                                    } else {
                                        showMessage("暂无房型");
                                    }
                                }
                            });

                            // Only rows unbound at render time let the name be tapped to pick
                            // again, so a bound row's PMS type can't be changed here. The name
                            // view gets the same four tags as choose, so the dialog code works the
                            // same from either view.
                            if (!swh.isChecked()) {
                                tv_union_ctrip_fx_name.setTag(R.id.tag_f, choose);
                                tv_union_ctrip_fx_name.setTag(R.id.tag_ff, tv_union_ctrip_fx_name);
                                tv_union_ctrip_fx_name.setTag(R.id.tag_fff, tv_union_ctrip_fx_id);
                                tv_union_ctrip_fx_name.setTag(R.id.tag_ffff, json1);

                                tv_union_ctrip_fx_name.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        final View clicked = v;

                                        if (unboundRoomTypeNameArray.length > 0) {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(UnionBindCtripFxActivity.this);
                                            builder.setTitle("选择房型");
                                            builder.setItems(unboundRoomTypeNameArray, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    TextView obj1 = (TextView) clicked.getTag(R.id.tag_f),
                                                            obj2 = (TextView) clicked.getTag(R.id.tag_ff),
                                                            obj3 = (TextView) clicked.getTag(R.id.tag_fff),
                                                            obj4 = (TextView) clicked.getTag(R.id.tag_ffff);
                                                    obj2.setText(unboundRoomTypeNameArray[which]);
                                                    obj3.setText(unboundRoomTypeIdArray[which]);
                                                    obj4.setText(unboundRoomTypeJsonList.get(which));
                                                    obj2.setVisibility(View.VISIBLE);
                                                    obj1.setVisibility(View.GONE);
                                                }
                                            }).show();
                                        } else {
                                            showMessage("暂无房型");
                                        }
                                    }
                                });
                            }

                            // Ties the switch to its row's Ctrip JSON, PMS JSON and status label.
                            swh.setTag(R.id.tag_f, json0);
                            swh.setTag(R.id.tag_ff, json1);
                            swh.setTag(R.id.tag_fff, status);
                            swh.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    // Changes made while the switch is not pressed, such as
                                    // setChecked calls from code after the touch has ended, return
                                    // here without sending anything.
                                    if (!buttonView.isPressed()) {
                                        return;
                                    }
                                    // During a list reload, the toggle is undone and nothing is
                                    // sent.
                                    if (roomListLoading) {
                                        buttonView.setChecked(!isChecked);
                                        return;
                                    }
                                    TextView json0 = (TextView) buttonView.getTag(R.id.tag_f),
                                            json1 = (TextView) buttonView.getTag(R.id.tag_ff),
                                            status = (TextView) buttonView.getTag(R.id.tag_fff);

                                    // Recorded before the request so the reply handlers know which
                                    // row to update or flip back.
                                    statusView = status;
                                    pendingSwitch = buttonView;

                                    // An empty PMS JSON means no room type was picked, and the
                                    // toggle is then undone.
                                    if (validateRoomTypeName(json1)) {
                                        if (isChecked) {
                                            mapRoomType(json0.getText().toString(), json1.getText().toString());
                                        } else {
                                            unbindRoomType(json0.getText().toString(), json1.getText().toString());
                                        }
                                    } else {
                                        buttonView.setChecked(!isChecked);
                                    }
                                }
                            });

                            roomListLayout.addView(child);
                        }
                    } else {
                        showMessage("无房型，请先绑定酒店");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns false and shows a message when the view's text is empty. The switch listener passes
     * the hidden PMS JSON view, so this checks that a PMS room type was picked.
     */
    private boolean validateRoomTypeName(TextView param) {
        boolean isQualify = true;
        if (param.getText().toString().equals("")) {
            showMessage("房型不能为空");
            isQualify = false;
        }
        return isQualify;
    }

    /**
     * Flips the remembered switch back and forgets it, so a second call does nothing.
     */
    private void revertPendingSwitch() {
        if (pendingSwitch != null) {
            pendingSwitch.setChecked(!pendingSwitch.isChecked());
            pendingSwitch = null;
        }
    }

    /**
     * Splits the mapped room-type reply by otaid. Entries whose otaid equals
     * LoginSession.ctripOtaId fill the bound lists, and all others fill the unbound lists offered
     * in the picker. For example, otaids [ctrip, other, ctrip] give two bound entries and one
     * unbound entry. It then requests the Ctrip room list, which needs these lists to draw its
     * rows.
     */
    private void parseRoomTypeList(JSONObject json) {
        if (json != null) {
            try {
                if (json.isNull("result")) {
                    showMessage("无房型，请先添加房型");
                } else {
                    JSONArray jsonArr = json.getJSONArray("result");
                    // Fresh lists on every parse, so a reload after a match or unbind keeps no
                    // stale entries.
                    boundRoomTypeNames = new ArrayList<>();
                    boundRoomTypeIds = new ArrayList<>();
                    boundOtaRoomTypeIds = new ArrayList<>();
                    boundSyncStatuses = new ArrayList<>();
                    boundRemarks = new ArrayList<>();
                    boundRoomTypeJsons = new ArrayList<>();

                    unboundRoomTypeNameList = new ArrayList<>();
                    unboundRoomTypeIdList = new ArrayList<>();
                    unboundRoomTypeJsonList = new ArrayList<>();

                    boundOtaRoomTypeIdConcat = "";
                    for (int n = 0; n < jsonArr.length(); n++) {
                        if (jsonArr.getJSONObject(n).getString("otaid").equals(LoginSession.ctripOtaId)) {
                            boundRoomTypeNames.add(jsonArr.getJSONObject(n).getString("roomtypename"));
                            boundRoomTypeIds.add(jsonArr.getJSONObject(n).getString("roomtypeid"));

                            String otaRoomTypeId = jsonArr.getJSONObject(n).getString("otaroomtypeid");
                            boundOtaRoomTypeIds.add(otaRoomTypeId);
                            boundSyncStatuses.add(jsonArr.getJSONObject(n).getString("issync"));
                            boundRemarks.add(jsonArr.getJSONObject(n).getString("remark"));
                            boundRoomTypeJsons.add(jsonArr.getJSONObject(n).toString());

                            boundOtaRoomTypeIdConcat += otaRoomTypeId;
                        } else {
                            unboundRoomTypeNameList.add(jsonArr.getJSONObject(n).getString("roomtypename"));
                            unboundRoomTypeIdList.add(jsonArr.getJSONObject(n).getString("roomtypeid"));
                            unboundRoomTypeJsonList.add(jsonArr.getJSONObject(n).toString());
                        }
                    }

                    // Both bound arrays are sized from the name list; names and ids are always
                    // added together, so the sizes match.
                    boundRoomTypeNameArray = new String[boundRoomTypeNames.size()];
                    boundRoomTypeIdArray = new String[boundRoomTypeNames.size()];
                    for (int n = 0; n < boundRoomTypeNames.size(); n++) {
                        boundRoomTypeNameArray[n] = boundRoomTypeNames.get(n);
                        boundRoomTypeIdArray[n] = boundRoomTypeIds.get(n);
                    }

                    unboundRoomTypeNameArray = new String[unboundRoomTypeNameList.size()];
                    unboundRoomTypeIdArray = new String[unboundRoomTypeNameList.size()];
                    for (int n = 0; n < unboundRoomTypeNameList.size(); n++) {
                        unboundRoomTypeNameArray[n] = unboundRoomTypeNameList.get(n);
                        unboundRoomTypeIdArray[n] = unboundRoomTypeIdList.get(n);
                    }

                    // Switches stay locked from here until the Ctrip-list reply or failure
                    // arrives. Unlike the first load, no progress dialog is shown.
                    roomListLoading = true;
                    currentApi = ctripRoomTypeListApi;
                    sendRequest(currentApi, buildRequestParams(currentApi, "", "", ""));
                }
            } catch (Exception e) {
                // A missing key in any entry throws and stops the parse before the Ctrip list is
                // requested, leaving the lists partly filled.
                e.printStackTrace();
            }
        }
    }

    /**
     * bindType 1 is a match and 2 an unbind. Code "0" is success, and any other code shows a
     * failure toast and sets the switch back.
     */
    private void handleBindResult(JSONObject json, int bindType) {
        if (json != null) {
            try {
                String code = json.getString("code");
                if (code.equals("0")) {
                    if (bindType == 1) {
                        showMessage("匹配成功");
                        // statusView is null until some switch has been toggled.
                        if (statusView != null) {
                            statusView.setText("审核中");
                        }
                    } else if (bindType == 2) {
                        showMessage("解绑成功");
                        if (statusView != null) {
                            statusView.setText("未绑定");
                        }
                    }


                    // Success reloads the mapped list, which in turn reloads the Ctrip list and
                    // redraws every row. The status text set above is then replaced by the status
                    // in the new reply.
                    currentApi = crawlerRoomTypeListApi;
                    showProgress();
                    sendRequest(currentApi, buildRequestParams(currentApi, "", "", ""));
                } else {
                    // Any code other than "0" flips the toggled switch back before the failure
                    // message is shown.
                    revertPendingSwitch();
                    if (bindType == 1) {
                        showMessage("匹配失败");
                    } else if (bindType == 2) {
                        showMessage("解绑失败");
                    }
                }

            } catch (Exception e) {
                // A reply without "code" throws at getString, so neither a message nor a revert
                // happens.
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds one match record from the Ctrip room JSON (param1) and the PMS room-type JSON
     * (param2) and posts it as a one-element JSON array. Hotel ids, room ids and the room name
     * come from param1; the hotel name, PMS room type id and name, and OtaTypes come from param2.
     */
    private void mapRoomType(String param1, String param2) {
        try {
            // If either string is empty, it stops here with a message and sends no request.
            if (param1.equals("") || param2.equals("")) {
                showMessage("数据出错，请返回刷新数据。");
            } else {
                JSONObject json = new JSONObject();

                JSONObject json1 = new JSONObject(param1);
                json.put("OtaHotelId", json1.getString("otahotelid"));
                json.put("OtaHotelIdNew", json1.getString("otaparenthotelid"));
                json.put("OtaRoomTypeId", json1.getString("otaroomid"));
                json.put("OtaRoomTypeIdNew", json1.getString("otamasterroomid"));
                json.put("OtaRoomTypeName", json1.getString("roomname"));

                JSONObject json2 = new JSONObject(param2);
                json.put("OtaHotelName", json2.getString("otahotelname"));
                json.put("RoomTypeId", json2.getString("roomtypeid"));
                json.put("RoomTypeName", json2.getString("roomtypename"));
                json.put("OtaTypes", json2.getString("otatypes"));

                json.put("Types", "1");

                JSONArray jsonArr = new JSONArray();
                jsonArr.put(json);

                // postArray does not go through buildRequestParams, so currentApi is set here to
                // route the reply to handleBindResult with bindType 1.
                currentApi = insertMapRoomTypeApi;//房型匹配
                postArray(currentApi, jsonArr);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as mapRoomType, but it posts to the unmatch path and leaves out both room names.
     */
    private void unbindRoomType(String param1, String param2) {
        try {
            if (param1.equals("") || param2.equals("")) {
                showMessage("数据出错，请返回刷新数据。");
            } else {
                JSONObject json = new JSONObject();

                JSONObject json1 = new JSONObject(param1);
                json.put("OtaHotelId", json1.getString("otahotelid"));
                json.put("OtaHotelIdNew", json1.getString("otaparenthotelid"));
                json.put("OtaRoomTypeId", json1.getString("otaroomid"));
                json.put("OtaRoomTypeIdNew", json1.getString("otamasterroomid"));


                JSONObject json2 = new JSONObject(param2);
                json.put("OtaHotelName", json2.getString("otahotelname"));
                json.put("RoomTypeId", json2.getString("roomtypeid"));
                json.put("OtaTypes", json2.getString("otatypes"));

                json.put("Types", "1");

                JSONArray jsonArr = new JSONArray();
                jsonArr.put(json);

                // Routes the reply to handleBindResult with bindType 2.
                currentApi = unMapRoomTypeApi;//房型取消匹配
                postArray(currentApi, jsonArr);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
