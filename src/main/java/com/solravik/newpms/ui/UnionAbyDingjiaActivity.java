/*
 * Edits the pricing settings of the listing named by the "id" extra. On start it wires the header,
 * the submit button and a guest-count picker, then requests the current settings from the get
 * path. onResponse routes each reply by currentRequestPath, which every request sets before
 * sending: the get result fills the form, and the set result only shows a message. Submitting
 * builds a JSON body from the form, with the two price factors as whole percentages and three
 * pass-through fees as percent amounts, and posts it to the set path. Only the latest request is
 * tracked, since each new request overwrites currentRequestPath.
 */
package com.solravik.newpms.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solravik.newpms.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.solravik.newpms.util.LogUtil;

public class UnionAbyDingjiaActivity extends BaseActivity {
    public String logTag = "UnionAbyDingjiaActivity";
    public Bundle extras;
    public String defaultValue = "";
    public String listingId = "";
    public String currentRequestPath = "";
    /**
     * The two endpoint paths. onResponse compares currentRequestPath against them to pick the
     * result handler.
     */
    public String setPath = "Airbnb/SetPrice";
    public String getPath = "Airbnb/GetPrice";

    /**
     * Filled with "1" to "16" in initBtnListener and offered as the guest-count choices.
     */
    public String[] guestsArr = new String[16];

    /**
     * 初始化提交KEY参数
     */
    private Map<String, String> initParams(String path) {
        // Records the path as the one whose reply onResponse will handle. Only the get request
        // takes the listing Id as a parameter, because the set request sends its data as a JSON
        // body.
        currentRequestPath = path;
        Map<String, String> params = new HashMap<>();
        if (path.equals(getPath)) {
            params.put("Id", listingId);
        }

        return params;
    }

    /**
     * 点击事件
     */
    private void initBtnListener() {
        {
            View viewHead = findViewById(R.id.ind_head);
            TextView tvHeadTitle = ((TextView) viewHead.findViewById(R.id.tv_head_title));
            tvHeadTitle.setText("定价");
            LinearLayout lineBtnBack = (LinearLayout) viewHead.findViewById(R.id.line_btn_back);
            lineBtnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
        {
            // Without an "id" extra, listingId stays empty and is still sent as it is.
            extras = getIntent().getExtras();
            if (extras != null && extras.containsKey("id")) {
                listingId = extras.getString("id");
            }
            {//提交按钮的点击事件
                Button btn_submit = (Button) findViewById(R.id.btn_submit);
                btn_submit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        submitDingjia();
                    }
                });
            }
            // Index 0 holds "1" and index 15 holds "16".
            for (int i = 0; i < guestsArr.length; i++) {//初始化数值
                guestsArr[i] = (i + 1) + "";
            }
            {//默认人数点击事件
                TextView tvGuestsIncluded = ((TextView) findViewById(R.id.guests_included));

                tvGuestsIncluded.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        // The chosen entry's text is written straight into the tapped view, which
                        // submitDingjia later reads as guests_included.
                        if (guestsArr.length > 0) {
                            new AlertDialog.Builder(UnionAbyDingjiaActivity.this).setTitle("选择")
                                    .setItems(guestsArr, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            ((TextView) view).setText(guestsArr[i]);
                                        }
                                    }).show();
                        }
                    }
                });
            }
        }
        // Loads the current settings as soon as the screen is wired. The progress dialog shown
        // here is hidden in onResponse.
        currentRequestPath = getPath;
        showProgress();
        sendRequest(currentRequestPath, initParams(currentRequestPath));
    }

    /**
     * 点击提交
     */
    private void submitDingjia() {
        try {
            JSONObject jObject = new JSONObject();
            EditText etDefaultPrice = (EditText) findViewById(R.id.default_daily_price);
            jObject.put("listing_id", listingId);
            jObject.put("default_daily_price", etDefaultPrice.getText().toString());
            jObject.put("guests_included", ((TextView) findViewById(R.id.guests_included)).getText().toString());


            // Integer.parseInt throws on an empty field or a decimal such as "85.5". That lands in
            // the catch below with a generic message, and nothing is posted.
            String string = ((EditText) findViewById(R.id.monthly_price_factor)).getText().toString();
            int monthlyPriceFactor = Integer.parseInt(string);

            // The field holds the factor in percent, as the load shows it (0.85 is 85), and is sent
            // so. An out-of-range value stops the save.
            if (monthlyPriceFactor <= 100 && monthlyPriceFactor >= 0) {
                jObject.put("monthly_price_factor", monthlyPriceFactor + "");
            } else {
                showMessage("请输入正确折扣");
                return;
            }

            String weeklyfactor = ((EditText) findViewById(R.id.weekly_price_factor)).getText().toString();

            int weeklyPriceFactor = Integer.parseInt(weeklyfactor);
            // Uses the same 0 to 100 range as the monthly factor. An out-of-range value stops the
            // save before any fee field is read.
            if (weeklyPriceFactor <= 100 && weeklyPriceFactor >= 0) {
                jObject.put("weekly_price_factor", weeklyPriceFactor + "");
            } else {
                showMessage("请输入正确折扣");
                return;
            }
            jObject.put("cleaning_fee", ((EditText) findViewById(R.id.cleaning_fee)).getText().toString());
            jObject.put("price_per_extra_person", ((EditText) findViewById(R.id.price_per_extra_person)).getText().toString());
            jObject.put("security_deposit", ((EditText) findViewById(R.id.security_deposit)).getText().toString());
            jObject.put("weekend_price", ((EditText) findViewById(R.id.weekend_price)).getText().toString());

            // The three fee entries all use amount_type "percent" and differ only in fee_type and
            // in the field their amount comes from. Each amount is sent as the typed text.
            JSONArray standard_fees = new JSONArray();

            //PASS_THROUGH_RESORT_FEE
            JSONObject jso_PASS_THROUGH_RESORT_FEE = new JSONObject();
            jso_PASS_THROUGH_RESORT_FEE.put("fee_type", "PASS_THROUGH_RESORT_FEE");
            jso_PASS_THROUGH_RESORT_FEE.put("amount_type", "percent");
            jso_PASS_THROUGH_RESORT_FEE.put("amount", ((EditText) findViewById(R.id.amount_resort)).getText().toString());

            //PASS_THROUGH_MANAGEMENT_FEE
            JSONObject jso_PASS_THROUGH_MANAGEMENT_FEE = new JSONObject();
            jso_PASS_THROUGH_MANAGEMENT_FEE.put("fee_type", "PASS_THROUGH_MANAGEMENT_FEE");
            jso_PASS_THROUGH_MANAGEMENT_FEE.put("amount_type", "percent");
            jso_PASS_THROUGH_MANAGEMENT_FEE.put("amount", ((EditText) findViewById(R.id.amount_management)).getText().toString());

            //PASS_THROUGH_COMMUNITY_FEE
            JSONObject jso_PASS_THROUGH_COMMUNITY_FEE = new JSONObject();
            jso_PASS_THROUGH_COMMUNITY_FEE.put("fee_type", "PASS_THROUGH_COMMUNITY_FEE");
            jso_PASS_THROUGH_COMMUNITY_FEE.put("amount_type", "percent");
            jso_PASS_THROUGH_COMMUNITY_FEE.put("amount", ((EditText) findViewById(R.id.amount_community)).getText().toString());

            standard_fees.put(jso_PASS_THROUGH_RESORT_FEE);
            standard_fees.put(jso_PASS_THROUGH_MANAGEMENT_FEE);
            standard_fees.put(jso_PASS_THROUGH_COMMUNITY_FEE);
            jObject.put("standard_fees", standard_fees);

            // Set before posting so that onResponse routes the reply to
            // processSubmitDingjiaResult.
            currentRequestPath = setPath;
            showProgress();
            postJson(currentRequestPath, jObject);
        } catch (Exception e) {
            e.printStackTrace();
            showMessage("请输入正确参数");
        }


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.union_aby_dingjia);
        LogUtil.d(logTag, "start");
        //初始化按钮的点击事件
        initBtnListener();
    }

    @Override
    public void onResponse(String response) {
        // The dialog is hidden before routing, so it goes away whichever handler runs; both
        // handlers check the parsed object for null.
        dismissProgress();
        JSONObject json = parseJson(response);

        if (currentRequestPath.equals(setPath)) {
            processSubmitDingjiaResult(json);
        } else if (currentRequestPath.equals(getPath)) {
            processGetDingjiaResult(json);
        }
    }

    /**
     * 解析保存定价的结果
     */
    private void processSubmitDingjiaResult(JSONObject json) {
        // A null "result" counts as failure, and so does a listing_id of "0" or empty inside
        // pricing_setting. A result without pricing_setting shows no message at all. A missing
        // listing_id throws and is only printed.
        if (json != null) {
            try {
                if (json.isNull("result")) {
                    showMessage("保存失败！");
                } else {
                    JSONObject jro = json.getJSONObject("result");
                    if (jro.has("pricing_setting")) {
                        JSONObject jro_pricing_setting = jro.getJSONObject("pricing_setting");
                        String ret_listing_id = jro_pricing_setting.getString("listing_id");
                        if (ret_listing_id.equals("0") || ret_listing_id.equals("")) {
                            showMessage("保存失败！请检查数据是否在爱彼迎数据范围内。");
                        } else {
                            showMessage("保存成功！");
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 解析获取定价的结果
     */
    private void processGetDingjiaResult(JSONObject json) {
        try {
            // Each field is filled from pricing_setting with getString, so one missing key throws
            // and leaves the fields after it unfilled.
            if (json != null && !json.isNull("result")) {
                JSONObject jro = json.getJSONObject("result");
                if (jro.has("pricing_setting")) {
                    JSONObject jro_pricing_setting = jro.getJSONObject("pricing_setting");
                    String ret_listing_id = jro_pricing_setting.getString("listing_id");
                    JSONObject jso_pricing_setting = jro.getJSONObject("pricing_setting");
                    ((EditText) findViewById(R.id.default_daily_price)).setText(jso_pricing_setting.getString("default_daily_price"));
                    ((EditText) findViewById(R.id.weekend_price)).setText(jso_pricing_setting.getString("weekend_price"));
                    ((EditText) findViewById(R.id.security_deposit)).setText(jso_pricing_setting.getString("security_deposit"));
                    ((EditText) findViewById(R.id.cleaning_fee)).setText(jso_pricing_setting.getString("cleaning_fee"));
                    ((TextView) findViewById(R.id.guests_included)).setText(jso_pricing_setting.getString("guests_included"));
                    ((EditText) findViewById(R.id.price_per_extra_person)).setText(jso_pricing_setting.getString("price_per_extra_person"));

                    // A null factor is shown as "100".
                    String monthlyPriceFactor = "100";//"Monthly price factor"
                    if (jso_pricing_setting.isNull("monthly_price_factor")) {
                        monthlyPriceFactor = "100";
                    } else {
                        // The factor is scaled by 100 and rounded, so 0.85 is shown as 85.
                        monthlyPriceFactor = Math.round(jso_pricing_setting.getDouble("monthly_price_factor") * 100) + "";
                        if (monthlyPriceFactor.indexOf(".") >= 0) {
                            monthlyPriceFactor = monthlyPriceFactor.replace(".", "");
                        }
                    }

                    ((EditText) findViewById(R.id.monthly_price_factor)).setText(monthlyPriceFactor);

                    String weeklyPriceFactor = "100";//"Weekly price factor"
                    if (jso_pricing_setting.isNull("weekly_price_factor")) {
                        weeklyPriceFactor = "100";
                    } else {
                        // Scaled the same way as the monthly factor, so 0.9 becomes 90.
                        // submitDingjia sends that whole number back unchanged.
                        weeklyPriceFactor = Math.round(jso_pricing_setting.getDouble("weekly_price_factor") * 100) + "";
                        if (weeklyPriceFactor.indexOf(".") >= 0) {
                            weeklyPriceFactor = weeklyPriceFactor.replace(".", "");
                        }
                    }
                    ((EditText) findViewById(R.id.weekly_price_factor)).setText(weeklyPriceFactor);

                    // Fee entries are matched by fee_type, and entries with other types are
                    // skipped. A missing or null amount shows as 0, and getInt yields an integer,
                    // so each fee field shows a whole number.
                    JSONArray standard_fees = jso_pricing_setting.getJSONArray("standard_fees");
                    for (int j = 0; j < standard_fees.length(); j++) {
                        JSONObject job_standard_fees = standard_fees.getJSONObject(j);
                        String feetype = job_standard_fees.getString("fee_type");
                        int amount = 0;
                        if (job_standard_fees.has("amount") && !job_standard_fees.isNull("amount")) {
                            amount = job_standard_fees.getInt("amount");
                        }
                        if (feetype.equals("PASS_THROUGH_RESORT_FEE")) {
                            ((EditText) findViewById(R.id.amount_resort)).setText(amount + "");
                        } else if (feetype.equals("PASS_THROUGH_MANAGEMENT_FEE")) {
                            ((EditText) findViewById(R.id.amount_management)).setText(amount + "");
                        } else if (feetype.equals("PASS_THROUGH_COMMUNITY_FEE")) {
                            ((EditText) findViewById(R.id.amount_community)).setText(amount + "");
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
