/*
 * Lets the user see, set or remove the link between the current hotel and one hotel from a remote
 * list, driven by a switch. Start-up reads an ebookingid from the "json" extra and asks for the
 * current binding. applyBindState sets the switch and labels from that answer, wires the switch,
 * then asks for the hotel list, which loadHotelList turns into two parallel arrays behind a
 * picker. Each request goes through sendRequest and each answer comes back through onResponse,
 * which picks its handler by the one shared currentAction field, so that field must name the
 * request whose answer is expected next. Turning the switch on sends a bind and turning it off
 * asks for confirmation before sending an unbind; handleBindResult and onRequestFailed restore the
 * switch when either does not go through.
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

import com.solravik.newpms.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.solravik.newpms.util.LoginSession;
import com.solravik.newpms.util.LogUtil;
import com.solravik.newpms.util.BaseFunction;

/**
 * 绑定青芒果酒店
 */
public class UnionBindQmgHotelActivity extends BaseActivity {

    public String logTag = "UnionBindQmgHotelActivity";
    public Bundle extras;
    /**
     * Raw text of the "json" intent extra; initViews reads only its ebookingid field from it.
     */
    public String jsonData = "";  //传入的json
    /**
     * Sent as the list search keyword and as EbookingId for bind and unbind; it stays empty if the
     * extra is missing, has no ebookingid or does not parse.
     */
    public String ebookingId = "";

    public TextView hotelNameView, chooseHotelView;
    public Switch bindSwitch;

    /**
     * An empty otaHotelName means no hotel is chosen and makes checkHotelSelected refuse the
     * switch; the pair is filled from the current binding or from a picker choice and cleared
     * after a successful unbind.
     */
    public String otaHotelName = "", otaHotelId = "";  //选中的青芒果酒店id和名字
    /**
     * hotelNames and hotelIds are parallel, so index i of each describes the same list entry. Both
     * stay empty until the list loads, and the pickers do nothing while hotelNames is empty.
     */
    public String[] hotelNames = new String[]{};
    public String[] hotelIds = new String[]{};

    /**
     * Names the request whose answer onResponse and onRequestFailed expect; buildRequestParams
     * also sets it, so it ends up equal to the action of the last parameters built.
     */
    public String currentAction = "";
    /**
     * These four endpoint paths double as action keys, compared with equals in buildRequestParams,
     * onResponse and onRequestFailed.
     */
    public String bindHotelApi = "OtaCon/GetBindHotel";  //获取绑定的青芒果酒店
    public String hotelListApi = "ota/GetOtaHotelList";  //获取青芒果酒店
    public String unbindApi = "OtaCon/UnInsertOTABindHotel";  //解绑酒店
    public String bindApi = "OtaCon/InsertOTABindHotel";  //绑定酒店


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.union_hotel);
        LogUtil.d(logTag, "start");

        initViews();

    }

    private void initViews() {

        View headView = findViewById(R.id.ind_head);
        TextView titleText = (TextView) headView.findViewById(R.id.tv_head_title);
        titleText.setText("酒店");
        LinearLayout backBtn = (LinearLayout) headView.findViewById(R.id.line_btn_back);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        extras = this.getIntent().getExtras();

        // Without extras or a "json" key, jsonData and ebookingId keep their empty defaults and
        // the requests below still run.
        if (extras != null && extras.containsKey("json")) {
            this.jsonData = extras.getString("json");
            // A malformed string only prints the exception, leaving ebookingId empty.
            try {
                JSONObject jb = new JSONObject(jsonData);
                if (jb.has("ebookingid")) {
                    ebookingId = jb.getString("ebookingid");
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        LogUtil.d("init", "json:" + jsonData);

        TextView qmgHotelTv = (TextView) findViewById(R.id.tv_yk_hotel_name);
        chooseHotelView = (TextView) findViewById(R.id.tv_qmg_hotel_choose);
        hotelNameView = (TextView) findViewById(R.id.tv_qmg_hotel_name);
        bindSwitch = (Switch) findViewById(R.id.swh_union_binder);

        qmgHotelTv.setText(BaseFunction.GetCurHotelName(this));

        //绑定的酒店
        currentAction = bindHotelApi;
        // First request of the chain: its answer goes to applyBindState, which in turn requests
        // the hotel list.
        sendRequest(currentAction, buildRequestParams(currentAction, LoginSession.otaId, ""));

    }

    /**
     * Builds the form fields for one action. hqid is read only for the binding lookup and the
     * list; bind and unbind take the session otaId, ebookingId and the selected hotel pair from
     * fields, so those must be set before the call. An unknown action gives an empty map.
     */
    private Map<String, String> buildRequestParams(String action, String hqid, String roomTypeId) {
        currentAction = action;
        Map<String, String> requestParams = new HashMap<>();
        if (action.equals(bindHotelApi)) {  //获取绑定的酒店
            requestParams.put("id", hqid);
        } else if (action.equals(hotelListApi)) {
            requestParams.put("Id", hqid);
            requestParams.put("Keyword", ebookingId);  //注意是ebookingId,不是otaid
        } else if (action.equals(unbindApi)) {  //解绑
            requestParams.put("OtaId", LoginSession.otaId);
            requestParams.put("EbookingId", ebookingId);
            requestParams.put("OtaHotelId", otaHotelId);
            requestParams.put("OtaHotelName", otaHotelName);
        } else if (action.equals(bindApi)) {  //绑定
            requestParams.put("OtaId", LoginSession.otaId);
            requestParams.put("EbookingId", ebookingId);
            requestParams.put("OtaHotelId", otaHotelId);
            requestParams.put("OtaHotelName", otaHotelName);
            requestParams.put("Types", "0");
        }

        return requestParams;
    }

    @Override
    public void onResponse(String responseBody) {

        // Each handler below does nothing when it is given null.
        JSONObject jb = parseJson(responseBody);

        if (currentAction.equals(bindHotelApi)) {
            applyBindState(jb);
        } else if (currentAction.equals(hotelListApi)) {
            loadHotelList(jb);
        } else if (currentAction.equals(unbindApi)) {
            // The second argument tells handleBindResult which way to restore the switch: 2 for an
            // unbind, 1 for a bind.
            handleBindResult(jb, 2);
        } else if (currentAction.equals(bindApi)) {
            handleBindResult(jb, 1);
        }

    }

    private void loadHotelList(JSONObject jsonObject) {
        if (jsonObject != null) {

            try {
                // isNull is true both when result is absent and when it is JSON null; in either
                // case the arrays keep their previous contents.
                if (jsonObject.isNull("result")) {
                    showMessage("无酒店，请先添加酒店");
                } else {
                    JSONArray contents = jsonObject.getJSONArray("result");  //酒店列表
                    // For a result of three entries both arrays get length 3, and entry i fills
                    // hotelIds[i] from otahotelid and hotelNames[i] from otahotelname; a missing
                    // key throws and stops the loop, leaving later slots null.
                    hotelNames = new String[contents.length()];
                    hotelIds = new String[contents.length()];
                    for (int i = 0; i < contents.length(); i++) {
                        hotelIds[i] = contents.getJSONObject(i).getString("otahotelid");
                        hotelNames[i] = contents.getJSONObject(i).getString("otahotelname");
                    }

                    // The click handler reads its target view from this tag, so a choice made from
                    // the chooser is written into hotelNameView, not into the chooser itself.
                    chooseHotelView.setTag(R.id.tag_f, hotelNameView);

                    chooseHotelView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            if (hotelNames.length > 0) {
                                new AlertDialog.Builder(UnionBindQmgHotelActivity.this)
                                        .setTitle("选择酒店")
                                        .setItems(hotelNames, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Picking item 1 shows hotelNames[1] in place of the
                                                // chooser and stores hotelNames[1] and hotelIds[1]
                                                // as the selection; the index fits both arrays
                                                // because they were sized together.
                                                TextView nTv = (TextView) v.getTag(R.id.tag_f);

                                                nTv.setText(hotelNames[which]);
                                                nTv.setVisibility(View.VISIBLE);

                                                chooseHotelView.setVisibility(View.GONE);

                                                otaHotelName = hotelNames[which];
                                                otaHotelId = hotelIds[which];
                                            }
                                        })
                                        .show();
                            }
                        }
                    });

                    // Only while unbound can the shown name be tapped to pick again; when bound
                    // the name listener is removed, so the binding can't move to another hotel
                    // without unbinding first. This relies on applyBindState setting the switch
                    // before it requests this list.
                    if (!bindSwitch.isChecked()) {  //未绑定
                        // Tagged with itself so the same handler shape writes the choice back into
                        // this view.
                        hotelNameView.setTag(R.id.tag_f, hotelNameView);

                        hotelNameView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                if (hotelNames.length > 0) {
                                    new AlertDialog.Builder(UnionBindQmgHotelActivity.this)
                                            .setTitle("选择酒店")
                                            .setItems(hotelNames, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    TextView nTv = (TextView) v.getTag(R.id.tag_f);

                                                    nTv.setText(hotelNames[which]);
                                                    nTv.setVisibility(View.VISIBLE);

                                                    chooseHotelView.setVisibility(View.GONE);

                                                    otaHotelName = hotelNames[which];
                                                    otaHotelId = hotelIds[which];
                                                }
                                            })
                                            .show();
                                }
                            }
                        });
                    } else {
                        hotelNameView.setOnClickListener(null);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * type 1 is bind, 2 is unbind. Any code other than "0" toasts the server message and sets the
     * switch back. On "0"
     * the bind state is reloaded, which runs applyBindState and the list request again.
     */
    private void handleBindResult(JSONObject jb, int type) {
        if (jb != null) {
            try {
                String code = jb.getString("code");
                if (code.equals("0")) {
                    if (type == 1) {


                    } else if (type == 2) {  //解绑

                        // After an unbind the selection is cleared and the chooser comes back, so
                        // checkHotelSelected refuses a new bind until a hotel is picked again.
                        chooseHotelView.setVisibility(View.VISIBLE);
                        hotelNameView.setVisibility(View.GONE);
                        hotelNameView.setText("");

                        otaHotelName = "";
                        otaHotelId = "";
                    }
                    //刷新
                    currentAction = bindHotelApi;
                    sendRequest(currentAction, buildRequestParams(currentAction, LoginSession.otaId, ""));
                } else {
                    // A failed unbind puts the switch back on and a failed bind puts it back off;
                    // this does not send a request, because the switch listener acts only on
                    // pressed changes.
                    bindSwitch.setChecked(type == 2);
                }
                // The server message is shown after success as well as failure; a missing code or
                // message field throws into the catch, which only prints it.
                showMessage(jb.getString("message"));

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Mirrors the server's binding on screen: a null or missing result means unbound (switch off,
     * chooser shown), otherwise the bound hotel's name and id become the current selection. The
     * listener is set after the switch, and replaced on each reload.
     */
    private void applyBindState(JSONObject jo) {
        if (jo != null) {
            try {
                if (jo.isNull("result")) {
                    bindSwitch.setChecked(false);
                    chooseHotelView.setVisibility(View.VISIBLE);
                    hotelNameView.setVisibility(View.GONE);
                } else {
                    bindSwitch.setChecked(true);
                    chooseHotelView.setVisibility(View.GONE);
                    hotelNameView.setVisibility(View.VISIBLE);

                    JSONObject jObj = jo.getJSONObject("result");
                    String hotelname = jObj.getString("otahotelname");
                    hotelNameView.setText(hotelname);

                    otaHotelId = jObj.getString("otahotelid");
                    otaHotelName = hotelname;

                }

                bindSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // The setChecked calls made in this class happen while the switch isn't
                        // pressed, so only a tap by the user sends a request.
                        if (buttonView.isPressed()) {

                            // Both directions need a selected hotel; without one the tap is undone
                            // at once.
                            if (checkHotelSelected()) {

                                if (isChecked) {
                                    currentAction = bindApi;
                                    // The switch stays on while this request runs;
                                    // handleBindResult or onRequestFailed turns it off again if
                                    // the bind does not go through.
                                    sendRequest(currentAction, buildRequestParams(currentAction, "", ""));
                                } else {

                                    AlertDialog.Builder builder = new AlertDialog.Builder(UnionBindQmgHotelActivity.this).setMessage("确定要解除绑定吗？解除绑定会清除之前绑定的酒店及房型信息，请慎重操作");
                                    builder.setTitle("提示");
                                    // The positive button carries the cancel text and puts the
                                    // switch back on; the negative button carries the confirm text
                                    // and sends the unbind. Dismissing the dialog also puts the
                                    // switch back on.
                                    builder.setPositiveButton(UnionBindQmgHotelActivity.this.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            bindSwitch.setChecked(true);
                                        }
                                    });
                                    builder.setNegativeButton(UnionBindQmgHotelActivity.this.getString(R.string.sure), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {

                                            currentAction = unbindApi;
                                            sendRequest(currentAction, buildRequestParams(currentAction, "", ""));
                                        }
                                    });
                                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        public void onCancel(DialogInterface dialog) {
                                            bindSwitch.setChecked(true);
                                        }
                                    });
                                    builder.create().show();
                                }
                            } else {
                                buttonView.setChecked(!isChecked);
                            }

                        }
                    }
                });

                //酒店列表
                currentAction = hotelListApi;
                // Requested on every reload after the switch is set, so loadHotelList sees the new
                // bind state when it wires the name picker.
                sendRequest(currentAction, buildRequestParams(currentAction, LoginSession.otaId, ""));

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onRequestFailed(String errorString) {
        // A failed hotel list load shows no error; every other failed action does. A failed bind
        // or unbind sets the switch back.
        if (currentAction.equals(bindApi) || currentAction.equals(unbindApi)) {
            // Example: a failed unbind gives true and turns the switch back on; a failed bind
            // gives false and turns it off.
            bindSwitch.setChecked(currentAction.equals(unbindApi));
        }
        if (!currentAction.equals(hotelListApi)) {
            super.onRequestFailed(errorString);
        }
    }

    /**
     * The hotel name is the only condition checked, and a message is shown when it fails.
     */
    private boolean checkHotelSelected() {  //是否选酒店
        if (!checkHotelNameNotEmpty()) return false;
        return true;
    }

    private boolean checkHotelNameNotEmpty() {  //酒店名
        if (otaHotelName.equals("")) {
            showMessage("酒店不能为空");
            return false;
        }
        return true;
    }
}
