/*
 * Shows one row per entry in the channel_color_name array and returns the tapped color to the
 * caller. The incoming "color" extra pre-checks the row whose name matches it exactly. A tap
 * checks that row's box, puts the color name in the result intent under "color", sets result code
 * 100 and finishes. ChannelBusiActivity reads only that extra and checks its own request code, not
 * this result code.
 */
package com.solravik.newpms.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solravik.newpms.R;
import com.solravik.newpms.util.LogUtil;
import com.solravik.newpms.util.ToastUtil;

/*
渠道颜色
 */
public class ChannelColorActivity extends BaseActivity {

    private Bundle params;
    private String selectedColor = "";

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

        // Assumes the launching intent carries extras. Without a "color" extra no row is
        // pre-checked.
        params = getIntent().getExtras();
        if (params.containsKey("color")) {
            selectedColor = params.getString("color");
        }

        LinearLayout containerLayout = (LinearLayout) findViewById(R.id.line_channel_color_list);
        String[] colorNames = getResources().getStringArray(R.array.channel_color_name);
        getResources().getStringArray(R.array.channel_color_value);
        // Clears old rows before building, so the list is never doubled.
        containerLayout.removeAllViews();
        for (int i = 0; i < colorNames.length; i++) {
            View view = getLayoutInflater().inflate(R.layout.channel_color_item, null);
            TextView nameView = (TextView) view.findViewById(R.id.tv_channel_color);
            final CheckBox cbox = (CheckBox) view.findViewById(R.id.chb_channel_color);
            View daid = view.findViewById(R.id.did_cc_color);
            LinearLayout lineItem = (LinearLayout) view.findViewById(R.id.line_channel_item);

            // Each row's label is styled by applyChannelColor from the color name itself.
            ToastUtil.applyChannelColor(ChannelColorActivity.this, colorNames[i], nameView);
            if (selectedColor.equals(colorNames[i])) {
                cbox.setChecked(true);
            }
            // The view at did_cc_color is hidden only on the last row.
            if (i == colorNames.length - 1) {
                daid.setVisibility(View.GONE);
            }

            // The color name and checkbox are stored as tags on the row. The click handler reads
            // them back from the clicked view.
            lineItem.setTag(R.id.tag_f, colorNames[i]);
            lineItem.setTag(R.id.tag_ff, cbox);

            lineItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox c = (CheckBox) v.getTag(R.id.tag_ff);
                    String color = v.getTag(R.id.tag_f).toString();
                    c.setChecked(true);
                    Intent i = new Intent(ChannelColorActivity.this, ChannelBusiActivity.class);
                    i.putExtra("color", color);
                    setResult(100, i);
                    finish();
                }
            });
            containerLayout.addView(view);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.channel_color);
        LogUtil.d("oncreate", "start");
        initViews();
    }
}
