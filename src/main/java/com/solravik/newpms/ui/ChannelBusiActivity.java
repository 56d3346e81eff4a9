/*
 * Lets the user add a new channel or edit or delete an existing one, chosen by the "type" extra of
 * the launching intent. initViews fills the form and wires the buttons for the chosen mode. Each
 * submit stores its endpoint in lastAction, builds that endpoint's parameter map with buildParams
 * and passes both to sendRequest. onResponse then uses lastAction to pick the next step, so a
 * successful update is followed by a second request that saves the color. The color is picked in
 * ChannelColorActivity and comes back through onActivityResult.
 */
package com.solravik.newpms.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solravik.newpms.R;
import com.solravik.newpms.util.LogUtil;
import com.solravik.newpms.util.ToastUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/*
 新增、编辑、删除渠道
 */
public class ChannelBusiActivity extends BaseActivity {

    private EditText nameEdit;
    private Bundle params;
    private LinearLayout addLayout;//确定按钮
    private LinearLayout remarkLayout;//备注按钮
    private LinearLayout deleteLayout;//删除按钮
    private TextView colorView;
    private LinearLayout changeLayout;//修改颜色按钮
    /**
     * Endpoint of the most recent request. onResponse compares it with updateUrl to decide whether
     * to send the color request next or to finish.
     */
    private String lastAction = "";
    private String insertUrl = "pay/InsertChannel";//增加
    private String deleteUrl = "pay/deleteChannel";//删除渠道
    private String updateUrl = "pay/updateChannel";//修改
    private String colorsUrl = "pay/ColorsChannel";//修改颜色
    private String type = "";
    private String json = "";
    /**
     * Current color name. It is sent with insert and colors requests and handed to the picker so
     * the picker can pre-check it.
     */
    private String color = "";
    /**
     * Id of the channel being edited, read from the passed JSON. The update, colors and delete
     * parameter maps all carry it.
     */
    private String extraId = "";
    /**
     * Tags the color picker launch so onActivityResult can tell its result apart from others.
     */
    private final int requestCode = 100;

    private void initViews() {
        View headView = findViewById(R.id.ind_head);
        TextView headTitle = (TextView) headView.findViewById(R.id.tv_head_title);
        headTitle.setText("");
        LinearLayout backBtn = (LinearLayout) headView.findViewById(R.id.line_btn_back);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        nameEdit = (EditText) findViewById(R.id.et_channel_name);
        colorView = (TextView) findViewById(R.id.tv_channel_color);
        addLayout = (LinearLayout) findViewById(R.id.line_channel_add);
        remarkLayout = (LinearLayout) findViewById(R.id.line_channel_remark);
        deleteLayout = (LinearLayout) findViewById(R.id.line_channel_del);
        changeLayout = (LinearLayout) findViewById(R.id.line_channel_change);

        // Assumes the launching intent carries extras. When "type" is absent it keeps its default,
        // neither mode branch runs, and only the color button gets a listener.
        params = getIntent().getExtras();
        if (params.containsKey("type")) {
            type = params.getString("type");
        }
        // Edit mode expects the "json" extra to hold colors, channelname and isallowdelete. A
        // missing key throws, and the catch below leaves the form partly filled, but the delete
        // and save listeners are still attached.
        if (type.equals("edit")) {//编辑
            json = params.getString("json");
            try {
                JSONObject jo = new JSONObject(json);
                String color = jo.getString("colors");
                String cname = jo.getString("channelname");
                int isDelete = jo.getInt("isallowdelete");
                String id = jo.getString("");
                this.color = color;
                extraId = id;

                nameEdit.setText(cname);
                ToastUtil.applyChannelColor(ChannelBusiActivity.this, color, colorView);
                // An isallowdelete of 1 shows delete and allows renaming. Any other value hides
                // delete and locks the name field.
                if (isDelete == 1) {
                    deleteLayout.setVisibility(View.VISIBLE);
                    nameEdit.setEnabled(true);
                } else {
                    deleteLayout.setVisibility(View.GONE);
                    nameEdit.setEnabled(false);
                }
                // In edit mode the confirm button is hidden and remarkLayout acts as the save
                // button.
                addLayout.setVisibility(View.GONE);
                remarkLayout.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
            }

            deleteLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Deleting also runs name validation, so an empty or over-long name blocks
                    // deletion.
                    if (canSubmit()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ChannelBusiActivity.this)
                            .setMessage("删除该渠道后在订单相关渠道的地方不再显示，可能影响渠道统计数据，请慎重！");
                        builder.setTitle("");
                        builder.setPositiveButton(getString(R.string.cancel), null);
                        // The confirming action sits in the negative button slot. The positive
                        // slot, labelled cancel, has no listener and only closes the dialog.
                        builder.setNegativeButton(getString(R.string.sure), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                lastAction = deleteUrl;
                                sendRequest(lastAction, buildParams(lastAction));
                            }
                        });
                        builder.create().show();
                    }
                }
            });

            remarkLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (canSubmit()) {
                        // The update carries only the name and id. The color is saved by a
                        // follow-up request once onResponse sees this update succeed.
                        lastAction = updateUrl;
                        sendRequest(lastAction, buildParams(lastAction));
                    }
                }
            });
        } else if (type.equals("add")) {//增加
            // Add mode resets the color and shows only the confirm button. Save and delete are
            // hidden.
            headTitle.setText("");
            color = "";
            ToastUtil.applyChannelColor(ChannelBusiActivity.this, color, colorView);
            addLayout.setVisibility(View.VISIBLE);
            remarkLayout.setVisibility(View.GONE);
            deleteLayout.setVisibility(View.GONE);

            addLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (canSubmit()) {
                        lastAction = insertUrl;
                        sendRequest(lastAction, buildParams(lastAction));
                    }
                }
            });
        }

        // The color picker is wired in both modes. It gets the current color so it can pre-check
        // the matching row.
        changeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ChannelBusiActivity.this, ChannelColorActivity.class);
                intent.putExtra("color", color);
                startActivityForResult(intent, requestCode);
            }
        });
    }

    private boolean canSubmit() {
        if (!validateName()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Rejects an empty name and any name longer than 20 characters, after calling showMessage. A
     * 20-character name passes and 21 fails. Text is not trimmed, so a name made only of spaces
     * passes.
     */
    private boolean validateName() {
        if (nameEdit.getText().toString().equals("")) {
            showMessage("");
            return false;
        } else if (nameEdit.getText().toString().length() > 20) {
            showMessage("");
            return false;
        } else {
            return true;
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the picker's request code is handled, and the result code is not checked. When the
        // picker is closed with its back button it sets no result, data is null, and the color
        // stays unchanged.
        if (requestCode == this.requestCode) {
            LogUtil.d("_onResult", "1");
            if (data != null) {
                Bundle bun = data.getExtras();
                if (bun != null) {
                    String key = "color";
                    if (bun.containsKey(key)) {
                        color = bun.getString(key);
                        ToastUtil.applyChannelColor(ChannelBusiActivity.this, color, colorView);
                    }
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.channel_busi);
        LogUtil.d("oncreate", "start");
        initViews();
    }

    /**
     * Each endpoint gets its own key set, and an unrecognised action gives an empty map. Setting
     * lastAction here means the color request built in onResponse also moves lastAction off
     * updateUrl.
     */
    private Map<String, String> buildParams(String action) {
        Map<String, String> params = new HashMap<String, String>();
        lastAction = action;
        if (action.equals(insertUrl)) {//新增
            params.put("ChannelName", nameEdit.getText().toString());
            params.put("Colors", color);
        } else if (action.equals(updateUrl)) {//修改=》修改
            params.put("ChannelName", nameEdit.getText().toString());
            params.put("", extraId);
        } else if (action.equals(colorsUrl)) {//修改=》修改颜色
            params.put("Colors", color);
            params.put("", extraId);
        } else if (action.equals(deleteUrl)) {//删除
            params.put("", extraId);
        }
        return params;
    }


    @Override
    public void onResponse(String jsonObject) {
        JSONObject jo = parseJson(jsonObject);
        try {
            // Trace of an edit: the update responds with code "0", so the colors request is sent.
            // buildParams sets lastAction to colorsUrl, so its response falls into the else branch
            // and closes the screen. Insert, delete and failed-update responses go straight to the
            // else branch. Because of short-circuit evaluation, "code" is read only after an
            // update.
            if (lastAction.equals(updateUrl) && jo.getString("code").equals("0")) {
                sendRequest(colorsUrl, buildParams(colorsUrl));
            } else {
                showMessage(jo.getString("message"));
                // Result code 102 is returned to the launching activity even when the server
                // message reports a failure. A response without "message" throws instead, and the
                // screen stays open.
                setResult(102);
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestFailed(String message) {
        super.onRequestFailed(message);
    }
}
