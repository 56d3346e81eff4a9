/*
 * Menu for a second direct-connection feature that sends no requests: the hotel row and the room
 * type row each open their screen straight away, forwarding the intent extras as received. It
 * reuses the union_choose layout, so the same row ids are looked up here.
 */
package com.solravik.newpms.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solravik.newpms.R;

import com.solravik.newpms.util.LogUtil;

/**
 * 携程直联 选择页面
 * 展示绑定酒店 ， 房型 按钮
 */
public class UnionChooseCtripActivity extends BaseActivity {

    public String logTag = "UnionChooseCtripActivity";
    public Bundle extras;
    public String jsonData = "";  //传入的json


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
        titleText.setText("携程直连");
        LinearLayout backBtn = (LinearLayout) headView.findViewById(R.id.line_btn_back);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The shared layout's second header button is looked up only to hide it; no click handler
        // is attached on this screen.
        TextView switchBtn = (TextView) headView.findViewById(R.id.tv_head_btn2);
        switchBtn.setText("切换账号");
        switchBtn.setVisibility(View.GONE);

        extras = this.getIntent().getExtras();

        if (extras != null && extras.containsKey("json")) {
            this.jsonData = extras.getString("json");
        }

        LinearLayout hAt = (LinearLayout) findViewById(R.id.line_union_hotel);
        LinearLayout fAt = (LinearLayout) findViewById(R.id.line_union_fangxing);

        hAt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Extras are forwarded as received, which may be null.
                openActivity(UnionBindCtripHotelActivity.class, extras);
            }
        });

        fAt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the other menu, the room type screen opens here without first checking
                // for a bound hotel.
                openActivity(UnionBindCtripFxActivity.class, extras);
            }
        });

    }
}
