/*
 * Lists deleted room types and lets the user restore one by choosing which room type it should go
 * back under. Three requests run in a fixed chain: the deleted list, then, after a row's restore
 * link is tapped, the room-type choices for the current hotel, then, after a choice, the recover
 * call, whose reply reloads the list. One currentUrl field records which request was last sent,
 * and onResponse dispatches each reply on it to the matching handler. recordId and roomTypeId
 * carry the tapped row and the chosen type from one step to the next.
 */
package com.solravik.newpms.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.solravik.newpms.R;
import com.solravik.newpms.util.BaseFunction;
import com.solravik.newpms.util.LogUtil;

/**
 * 房型回收站
 */
public class FangxingRecycleActivity extends BaseActivity {

    public String logTag = "FangxingRecycleActivity";

    public View emptyView;

    /**
     * Shared routing state: onResponse assumes the reply belongs to the URL stored here when it
     * was last set.
     */
    public String currentUrl = "";

    public String roomTypeListUrl = "roomType/GetRoomTypeListIsDeleted";
    public String roomTypeDropUrl = "roomType/GetRoomTypeListIsDeletedDrop";

    public String recoverUrl = "roomType/Recover";

    /**
     * Id taken from the tapped row's tag; it waits through the room-type choice and is sent with
     * the recover request.
     */
    public String recordId = "";

    /**
     * Set from the chosen dialog entry just before the recover request is built.
     */
    public String roomTypeId = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fangxing_recycle);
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

        emptyView = findViewById(R.id.ind_none);

        currentUrl = roomTypeListUrl;
        sendRequest(currentUrl, buildParams(currentUrl));
    }

    /**
     * Also stores url in currentUrl, so building the parameters routes the next response. The list
     * request has no parameters, the choice request sends the current hotel id, and the recover
     * request sends recordId and roomTypeId.
     */
    private Map<String, String> buildParams(String url) {
        currentUrl = url;
        Map<String, String> map = new HashMap<>();
        if (url.equals(roomTypeListUrl)) {
        } else if (url.equals(roomTypeDropUrl)) {
            map.put("HotelId", BaseFunction.GetCurHotelId(FangxingRecycleActivity.this));
        } else if (url.equals(recoverUrl)) {
            map.put("", recordId);
            map.put("roomtypeid", roomTypeId);
        }

        return map;
    }

    /**
     * A null parse result is passed on, and each handler treats null as a failure.
     */
    @Override
    public void onResponse(String result) {
        JSONObject jsonObject = parseJson(result);
        if (currentUrl.equals(roomTypeListUrl)) {
            showRecycleList(jsonObject);
        } else if (currentUrl.equals(roomTypeDropUrl)) {
            showRoomTypeDialog(jsonObject);
        } else if (currentUrl.equals(recoverUrl)) {
            handleRecoverResult(jsonObject);
        }
    }

    @Override
    public void onRequestFailed(String result) {
        super.onRequestFailed(result);
    }

    /**
     * 显示回收站列表
     */
    private void showRecycleList(JSONObject dataListObj) {
        if (dataListObj == null) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            try {
                LinearLayout lineRecycleList =
                        (LinearLayout) findViewById(R.id.line_fx_recycle_list);
                lineRecycleList.removeAllViews();
                final JSONArray dataListArr = dataListObj.getJSONArray("result");
                for (int i = 0; i < dataListArr.length(); i++) {
                    View view = getLayoutInflater().inflate(R.layout.fangxing_recycle_item, null);
                    TextView roomnoTV = (TextView) view.findViewById(R.id.tv_fx_recycle_roomno);
                    TextView rebackTV = (TextView) view.findViewById(R.id.tv_fx_recycle_reback);
                    TextView idTV = (TextView) view.findViewById(R.id.tv_fx_recycle_id);
                    JSONObject obj = dataListArr.getJSONObject(i);
                    roomnoTV.setText(obj.getString("roomno") + "" + obj.getString("roomtypename") + "");
                    final String recoverId = obj.getString("");
                    idTV.setText(recoverId);
                    rebackTV.setTag(recoverId);
                    rebackTV.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            TextView tv = (TextView) v;
                            // The tag holds the id of this row, so the restore acts on the tapped
                            // entry rather than the last one built.
                            recordId = tv.getTag().toString();
                            currentUrl = roomTypeDropUrl;
                            sendRequest(currentUrl, buildParams(currentUrl));
                        }
                    });

                    lineRecycleList.addView(view);
                }
                // With one or more rows the empty view is left as it was.
                if (dataListArr.length() == 0) emptyView.setVisibility(View.VISIBLE);
            } catch (JSONException e) {
                e.printStackTrace();
                logError("afterResult", e.toString());
            }
        }
    }

    /**
     * 选择要恢复到的房型
     */
    private void showRoomTypeDialog(JSONObject dataListObj) {
        if (dataListObj == null) {
            showMessage("");
        } else {
            try {
                final String[] typeNames;
                final String[] typeIds;
                final JSONArray dataListArr = dataListObj.getJSONArray("result");
                typeNames = new String[dataListArr.length()];
                typeIds = new String[dataListArr.length()];
                for (int i = 0; i < dataListArr.length(); i++) {
                    JSONObject dataObj = dataListArr.getJSONObject(i);
                    typeNames[i] = dataObj.getString("roomtypename");
                    typeIds[i] = dataObj.getString("");
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("")
                        .setItems(typeNames, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                roomTypeId = typeIds[which];
                                currentUrl = recoverUrl;
                                sendRequest(currentUrl, buildParams(currentUrl));
                            }
                        })
                        .show();
            } catch (Exception e) {
                e.printStackTrace();
                logError("afterResult2", e.toString());
            }
        }
    }

    /**
     * 处理恢复结果并刷新列表
     */
    private void handleRecoverResult(JSONObject dataListObj) {
        if (dataListObj == null) {
            showMessage("");
        } else {
            try {
                showMessage(dataListObj.getString("message"));
                currentUrl = roomTypeListUrl;
                sendRequest(currentUrl, buildParams(currentUrl));
            } catch (Exception e) {
                e.printStackTrace();
                logError("afterResult3", e.toString());
            }
        }
    }

}
