/*
 * Home screen. Four entries open other screens, two of them RoomStatusActivity told apart by the
 * "type" extra ("fangtai" or "fangjia"). A selector lets the user pick an entry from
 * App.listLoupans and writes its id to the app-wide App.loupan_id. init wires the clicks first and
 * calls getLoupan last, because getLoupan needs line_loupan and tv_loupan already looked up.
 */
package com.solravik.newpms.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solravik.newpms.App;
import com.solravik.newpms.R;
import com.solravik.newpms.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 首页
 */

public class IndexActivity extends BaseActivity {
    private String TAG = "IndexActivity";

    private LinearLayout line_loupan;
    private TextView tv_loupan;

    /**
     * Last id picked in the selector. It is copied into App.loupan_id at once, so other screens
     * read the choice from there.
     */
    private String choose_loupanId = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.index);
        LogUtil.d(TAG, "start");
        init();
    }

    private void init() {
        LinearLayout line_fangtai = (LinearLayout) findViewById(R.id.line_index_fangtai);
        line_fangtai.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(IndexActivity.this, RoomStatusActivity.class);
                intent.putExtra("type", "fangtai");
                startActivity(intent);
            }
        });
        LinearLayout line_news = (LinearLayout) findViewById(R.id.line_index_news);
        line_news.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(IndexActivity.this, NewsActivity.class);
                startActivity(intent);
            }
        });
        LinearLayout line_set = (LinearLayout) findViewById(R.id.line_index_set);
        line_set.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(IndexActivity.this, SetActivity.class);
                startActivity(intent);
            }
        });
        LinearLayout line_dingdan = (LinearLayout) findViewById(R.id.line_index_dingdan);
        line_dingdan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(IndexActivity.this, RoomStatusActivity.class);
                intent.putExtra("type", "fangjia");
                startActivity(intent);
            }
        });
        line_loupan = (LinearLayout) findViewById(R.id.line_index_loupan);
        tv_loupan = (TextView) findViewById(R.id.tv_index_loupan);
        getLoupan();
    }

    /**
     * 获得楼盘
     */
    public void getLoupan() {
        // list_key and list_id are filled at the same index, so a dialog position maps to the
        // matching name and id.
        List<String> list_key = new ArrayList<String>();
        List<String> list_id = new ArrayList<String>();
        for (int i = 0; i < App.listLoupans.size(); i++) {
            list_key.add(App.listLoupans.get(i).getLoupan_name());
            list_id.add(App.listLoupans.get(i).getLoupan_id());
            // The label shows the name whose id equals App.loupan_id. With no match it keeps the
            // layout's text; with several matches the last one wins.
            if (App.loupan_id.equals(App.listLoupans.get(i).getLoupan_id())) {
                tv_loupan.setText("" + App.listLoupans.get(i).getLoupan_name());
            }
        }

        // The click listener captures these arrays, so later changes to App.listLoupans appear
        // only after getLoupan runs again. An empty list opens a dialog with no items.
        final CharSequence[] list_item_key = list_key.toArray(new CharSequence[list_key.size()]);
        final CharSequence[] list_item_id = list_id.toArray(new CharSequence[list_id.size()]);

        line_loupan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(IndexActivity.this)
                        .setItems(
                                list_item_key,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        tv_loupan.setText("" + list_item_key[which]);
                                        choose_loupanId = "" + list_item_id[which];
                                        App.loupan_id = choose_loupanId;
                                    }
                                }
                        )
                        .show();
            }
        });
    }
}
