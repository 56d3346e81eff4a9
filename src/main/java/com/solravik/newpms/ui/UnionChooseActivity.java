/*
 * Menu for the direct-connection feature: one row opens the hotel binding screen directly, while
 * the room type row and the header switch-account button first ask the server for the current
 * binding. Both buttons set actionType and send the same binding lookup, and handleBindCheck reads
 * actionType when the answer arrives to decide what to open: room types need an existing binding,
 * switching account needs none. The intent extras are passed on unchanged to whichever screen
 * opens.
 */
package com.solravik.newpms.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solravik.newpms.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import com.solravik.newpms.util.LoginSession;
import com.solravik.newpms.util.LogUtil;

/**
 * 青芒果直连 选择页面  要判断是否已经绑定青芒果酒店，绑定了的话跳转的绑定了房型
 * 展示绑定酒店 ， 房型， 切换账号 按钮
 */
public class UnionChooseActivity extends BaseActivity {

    public String logTag = "UnionChooseActivity";
    public Bundle extras;
    public String jsonData = "";  //传入的json

    /**
     * Only hotelApi is sent from this screen, so onResponse handles no other action.
     */
    public String currentAction = "";
    public String hotelApi = "OtaCon/GetBindHotel";  //获取绑定的青芒果酒店
    /**
     * Must be set before the lookup is sent, because handleBindCheck has no other way to tell
     * which button asked.
     */
    public int actionType = 1;  //1 房型， 2  切换账号

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.union_choose);
        LogUtil.d(logTag, "start");

        initViews();

    }

    private void initViews() {

        View headView = findViewById(R.id.ind_head);
        TextView titleText = (TextView) headView.findViewById(R.id.tv_head_title);
        titleText.setText("青芒果直连");
        LinearLayout backBtn = (LinearLayout) headView.findViewById(R.id.line_btn_back);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView switchBtn = (TextView) headView.findViewById(R.id.tv_head_btn2);
        switchBtn.setText("切换账号");
        switchBtn.setVisibility(View.VISIBLE);

        extras = this.getIntent().getExtras();

        if (extras != null && extras.containsKey("json")) {
            this.jsonData = extras.getString("json");
        }

        LinearLayout hAt = (LinearLayout) findViewById(R.id.line_union_hotel);
        LinearLayout fAt = (LinearLayout) findViewById(R.id.line_union_fangxing);

        hAt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens without a server check, forwarding the extras as received, which may be
                // null.
                openActivity(UnionBindQmgHotelActivity.class, extras);
            }
        });

        fAt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionType = 1;

                currentAction = hotelApi;
                sendRequest(currentAction, buildRequestParams(currentAction));

            }
        });

        switchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                actionType = 2;
                currentAction = hotelApi;
                sendRequest(currentAction, buildRequestParams(currentAction));

            }
        });

    }

    private Map<String, String> buildRequestParams(String action) {
        currentAction = action;
        Map<String, String> requestParams = new HashMap<>();
        if (action.equals(hotelApi)) {
            // The lookup identifies the account by the session otaId; any other action gets an
            // empty map.
            requestParams.put("id", LoginSession.otaId);
        }

        return requestParams;
    }


    @Override
    public void onResponse(String responseBody) {

        JSONObject jb = parseJson(responseBody);
        if (currentAction.equals(hotelApi)) {
            handleBindCheck(jb);
        }

    }

    /**
     * Example: with actionType 2 and a null result the login screen opens, while a bound hotel
     * makes the user unbind first. A null jb, or an actionType other than 1 or 2, does nothing.
     */
    private void handleBindCheck(JSONObject jb) {
        if (jb != null) {
            try {
                if (actionType == 1) {
                    if (jb.isNull("result")) {
                        showMessage("暂无绑定酒店，请先绑定酒店！");
                    } else {
                        openActivity(UnionBindQmgFxActivity.class, extras);
                    }
                } else if (actionType == 2) {
                    if (jb.isNull("result")) {
                        openActivity(UnionLoginQmgActivity.class, extras);
                    } else {
                        showMessage("切换账号，请先解绑酒店！");
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onRequestFailed(String errorString) {
        // Failures only go to the base handler; actionType keeps its value until the next tap sets
        // it.
        super.onRequestFailed(errorString);
    }

}
