/*
 * Edits one finance setting entry, either a payment method or a project of one of three kinds, as
 * chosen by the extras "type" ("add" or "edit") and "projtype" (1 to 4), plus "json" holding the
 * entry when editing. initViews reads the extras, sets the titles, and shows either the add button
 * or the save and delete buttons. Each button runs validateInput, then picks a URL by projType and
 * passes it to buildParams and sendRequest. currentUrl, id and types are shared state that
 * initViews or the click handlers set and buildParams reads. onResponse reports the server message
 * and closes the page on success.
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

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import com.solravik.newpms.R;
import com.solravik.newpms.util.LogUtil;

/**
 * The finance datas setting page;
 * 支付方式 setting
 * 其他消费项目 setting
 * 记一笔收入项目 setting
 * 记一笔支出项目 setting
 *
 */
public class FinanceBusiActivity extends BaseActivity {

    public EditText nameEdit;
    public TextView titleText;
    public LinearLayout addLayout;
    public LinearLayout remarkLayout;
    public LinearLayout deleteLayout;
    public Bundle extras;
    /**
     * Set just before each request; buildParams compares it by equals against the URL fields below
     * to choose which parameters to send.
     */
    public String currentUrl = "";
    public String urlInsertPayment = "pay/insertPayMent";
    public String urlDeletePayment = "pay/deletePayMent";
    public String urlUpdatePayment = "pay/updatePayMent";
    public String urlInsertProject = "pay/insertProject";
    public String urlUpdateProject = "pay/updateProject";
    public String urlDeleteProject = "pay/deleteProject";

    public String type = "";
    public String json = "";
    /**
     * Taken from the edit JSON and sent with update and delete requests; in add mode it stays
     * empty and is never sent.
     */
    public String id = "";
    public int projType = 0;//payment method=1, other consumption=2, income=3, expense=4;
    /**
     * Derived from projType in initViews (2→2, 3→0, 4→1) and sent only with project requests; for
     * payment methods it stays 0 and is not used.
     */
    public int types = 0;//income=0, expense=1, other consumption=2;


    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.finance_busi);

        LogUtil.d("oncreate", "start");

        initViews();

    }


    private void initViews() {

        View headView = findViewById(R.id.ind_head);
        TextView headTitle = (TextView) headView.findViewById(R.id.tv_head_title);
        LinearLayout btnBack = (LinearLayout) headView.findViewById(R.id.line_btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        nameEdit = (EditText)findViewById(R.id.et_channel_name);
        titleText = (TextView)findViewById(R.id.tv_channel_title);
        addLayout = (LinearLayout)findViewById(R.id.line_channel_add);
        remarkLayout = (LinearLayout)findViewById(R.id.line_channel_remark);
        deleteLayout = (LinearLayout)findViewById(R.id.line_channel_del);


        extras = getIntent().getExtras();
        // A missing "type" leaves it empty, so neither the edit nor the add branch below runs and
        // no button gets a listener.
        if (extras.containsKey("type")) {
            type = extras.getString("type");
        }
        if (extras.containsKey("projtype")) {
            projType = extras.getInt("projtype");
        }

        String title;
        // Any other projType, including 0 when the extra is absent, gets the payment title and
        // leaves types at 0; only projType 1 also changes the channel label.
        if (projType == 1) {
            title = "设置支付方式";
            titleText.setText("支付方式");
        } else if (projType == 2) {
            title = "设置其他消费项目";
            types = 2;
        } else if (projType == 3) {
            title = "设置记一笔收入项目";
            types = 0;
        } else if (projType == 4) {
            title = "设置记一笔支出项目";
            types = 1;
        } else {
            title = "设置支付方式";
        }
        headTitle.setText(title);


        if (type.equals("edit")) {

            json = extras.getString("json");
            try {
                JSONObject obj = new JSONObject(json);
                String name;
                // For a payment method, an entry with isdeleted 1 can be renamed and deleted; with
                // 0 the name field is locked and the delete button hidden.
                if (projType==1) {
                    name = obj.getString("payname");
                    if (obj.getInt("isdeleted")==1) {
                        deleteLayout.setVisibility(View.VISIBLE);
                        nameEdit.setEnabled(true);
                    } else {
                        deleteLayout.setVisibility(View.GONE);
                        nameEdit.setEnabled(false);
                    }
                } else {
                    name = obj.getString("projectname");
                    deleteLayout.setVisibility(View.VISIBLE);
                    nameEdit.setEnabled(true);
                }
                nameEdit.setText(name);
                // If any key read above is missing, the rest of this block is skipped, so id stays
                // empty and the add and save buttons keep their layout visibility.
                id = obj.getString("id");

                addLayout.setVisibility(View.GONE);
                remarkLayout.setVisibility(View.VISIBLE);

            } catch (Exception e) {
                e.printStackTrace();
            }

            deleteLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Deleting also needs a non-empty name of at most 20 characters, because
                    // validateInput runs before the confirmation dialog.
                    if (validateInput()) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(FinanceBusiActivity.this).setMessage("确定要删除吗？");
                        builder.setTitle("提示");
                        builder.setPositiveButton(getString(R.string.cancel),null);

                        // The delete request is sent from the negative button, labelled with
                        // R.string.sure; the positive button, labelled cancel, has no listener and
                        // only closes the dialog.
                        builder.setNegativeButton(getString(R.string.sure), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                if (projType==1) {
                                    currentUrl = urlDeletePayment;
                                } else {
                                    currentUrl = urlDeleteProject;
                                }
                                sendRequest(currentUrl, buildParams(currentUrl));
                            }

                        });
                        builder.create().show();
                    }
                }
            });
            remarkLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (validateInput()) {
                        if (projType==1) {
                            currentUrl = urlUpdatePayment;
                        } else {
                            currentUrl = urlUpdateProject;
                        }
                        sendRequest(currentUrl, buildParams(currentUrl));
                    }
                }
            });

        } else if (type.equals("add")) {
            // Add mode replaces the header title chosen above by projType.
            headTitle.setText("新增");
            addLayout.setVisibility(View.VISIBLE);
            remarkLayout.setVisibility(View.GONE);
            deleteLayout.setVisibility(View.GONE);
            addLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (validateInput()) {
                        if (projType==1) {
                            currentUrl = urlInsertPayment;
                        } else {
                            currentUrl = urlInsertProject;
                        }
                        sendRequest(currentUrl, buildParams(currentUrl));
                    }
                }
            });
        }

    }

    /**
     * Length counts UTF-16 chars, so a 20-character name passes while a 21-character one shows
     * "长度超限"; an empty field shows "不能为空".
     */
    private boolean validateInput() {
        if (nameEdit.getText().toString().equals("")) {
            showMessage("不能为空");
            return false;
        } else if (nameEdit.getText().toString().length()>20) {
            showMessage("长度超限");
            return false;
        }
        return true;
    }

    /**
     * Payment URLs send "payname", and project URLs send "projectname" plus "types"; update and
     * delete also send id. For example, updating an income entry (projType 3) sends projectname,
     * types "0" and id. Any other URL yields an empty map.
     */
    private Map<String, String> buildParams(String url) {
        currentUrl = url;
        Map<String, String> params = new HashMap<String, String>();

        if (url.equals(urlInsertPayment)) {

            params.put("payname", nameEdit.getText().toString());

        } else if (url.equals(urlUpdatePayment)) {

            params.put("payname", nameEdit.getText().toString());
            params.put("id", id);

        } else if (url.equals(urlDeletePayment)) {

            params.put("payname", nameEdit.getText().toString());
            params.put("id", id);

        } else if (url.equals(urlInsertProject)) {

            params.put("projectname", nameEdit.getText().toString());
            params.put("types", types + "");

        } else if (url.equals(urlUpdateProject)) {

            params.put("projectname", nameEdit.getText().toString());
            params.put("types", types + "");
            params.put("id", id);

        } else if (url.equals(urlDeleteProject)) {

            params.put("projectname", nameEdit.getText().toString());
            params.put("types", types + "");
            params.put("id", id);

        }

        return params;
    }

    @Override
    public void onResponse(String response) {
        // A response with a message shows it; only a success (code "0") closes the page with result
        // 102. If there is no message, the exception is only logged and the page stays open.
        JSONObject resJson = parseJson(response);
        try {
            String resMessage = resJson.getString("message");
            showMessage(resMessage);
            if (!"0".equals(resJson.optString("code"))) return;
            // 102 is also the request code the list page uses when it starts this page.
            setResult(102);
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestFailed(String error) {
        super.onRequestFailed(error);
    }
}
