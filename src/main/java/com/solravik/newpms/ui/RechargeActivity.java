/*
 * Shows the hotel's remaining free SMS count, lists SMS packages, and pays for a chosen package
 * through Alipay. Requests are chained through the single currentRequest field. initViews asks for
 * the free count, and the response to that asks for the product list. Tapping a product opens a
 * pay dialog whose submit creates an order. onResponse dispatches on whichever path currentRequest
 * holds, so it is set before each sendRequest; buildRequestParams also sets it. The order string
 * from the server is paid on a worker thread, and the outcome returns to the UI thread through
 * payHandler.
 */
package com.solravik.newpms.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.solravik.newpms.R;
import com.solravik.newpms.util.LogUtil;
import com.solravik.newpms.util.PayDialog;
import com.solravik.newpms.util.PayResult;
import com.solravik.newpms.util.ToastUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RechargeActivity extends BaseActivity {

    /**
     * Values for Message.what on payHandler. Only MSG_PAY_RESULT has a case; any other value
     * reaches default and is ignored.
     */
    public static final int MSG_PAY_RESULT = 1;
    public static final int MSG_ALT = 2;

    public String logTag = "RechargeActivity";
    /**
     * Holds one path at a time, so onResponse assumes each response belongs to the most recently
     * sent request.
     */
    public String currentRequest = "";
    public PayDialog payDialog;
    public TextView freeCountText;
    public LinearLayout rechargeList;

    /**
     * These relative paths are compared with equals in onResponse, onRequestFinished and
     * buildRequestParams, so the three must stay distinct.
     */
    public String hotelMessagePath = "message/getMessageByHotel";  // 获取酒店剩余免费短信条数
    public String productListPath = "message/GetMessageProductList"; // 获取产品列表
    public String createOrderPath = "alipay/CreateAliAppPayOrder";  // 创建订单


    private void initViews () {

        View ind_head = findViewById(R.id.ind_head);
        TextView tv_head_title = ind_head.findViewById(R.id.tv_head_title);
        tv_head_title.setText("短信充值");

        LinearLayout line_btn_back = ind_head.findViewById(R.id.line_btn_back);
        line_btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RechargeActivity.this.finish();
            }
        });

        freeCountText = (TextView) findViewById(R.id.tv_recharge_left);
        rechargeList = (LinearLayout) findViewById(R.id.line_recharge_list);

        // Starts the request chain; the free-count response triggers the product-list request.
        currentRequest = hotelMessagePath;
        sendRequest(currentRequest, buildRequestParams(currentRequest, "", ""));

    }

    /**
     * 接口请求返回
     */
    @Override
    public void onResponse(String msg) {
        JSONObject objBase = this.parseJson(msg);

        // currentRequest switches to the product list before the count is shown, so the next
        // response is routed to handleProductList.
        if (currentRequest.equals(hotelMessagePath)) {
            currentRequest = productListPath;
            sendRequest(currentRequest, buildRequestParams(currentRequest, "", ""));

            try {
                // Shows 0 when "result" is null. A missing "freecount" key throws, is caught, and
                // leaves the label unchanged.
                int freecount = 0;
                if (objBase.isNull("result") == false) {
                    JSONObject objStat = objBase.getJSONObject("result");
                    freecount = objStat.getInt("freecount");
                }
                freeCountText.setText(freecount + "");
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if(currentRequest.equals(productListPath)) {
            handleProductList(objBase);
        } else if(currentRequest.equals(createOrderPath)){
            handleOrderResponse(objBase);
        }
    }

    /**
     * 接口请求结束
     */
    public void onRequestFinished(String urlStr) {
        // Progress is dismissed only for the free-count and create-order requests; the
        // product-list request finishing does not dismiss it.
        if (urlStr.equals(hotelMessagePath)
                || urlStr.equals(createOrderPath)
        ) {
            dismissProgress();
        }
    }

    /**
     * 处理创建订单成功返回的结果
     * @param objBase
     */
    private void handleOrderResponse(JSONObject objBase) {
        String orderStr = "";
        if(null != objBase){
            try {
                orderStr = objBase.optString("result");
                // Pays only when "code" is "0" and "result" is non-null. optString returns "" for
                // a missing key, so a response without "code" counts as failure and its "message"
                // is toasted.
                if (objBase.optString("code").equals("0") && !objBase.isNull("result")) payWithAlipay(orderStr);
                else ToastUtil.show(this, objBase.optString("message"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * 根据请求地址构建请求参数列表
     */
    private Map<String,String> buildRequestParams (String url, String amount, String id) {
        // Setting currentRequest here keeps dispatch consistent even if a caller forgot to. Only
        // the create-order request carries parameters: the amount, the product id and a fixed
        // subject. The other two requests send an empty map.
        currentRequest = url;
        Map<String,String> params = new HashMap<String,String>();
        if (url.equals(hotelMessagePath)) {

        } else if(url.equals(productListPath)){

        } else if(url.equals(createOrderPath)){
            params.put("total_amount", amount);
            params.put("product_id", id);
            params.put("subject","短信充值");
        }
        return params;
    }

    /**
     * 处理产品列表数据
     * @param objBase
     */
    private void handleProductList (JSONObject objBase) {
        if (null != objBase) {
            try {
                // getJSONArray runs before removeAllViews, so a response without a "result" array
                // throws and leaves the existing rows in place.
                JSONArray resultArr = objBase.getJSONArray("result");
                rechargeList.removeAllViews();
                for (int i = 0; i < resultArr.length(); i++) {
                    View recharge_item_view = getLayoutInflater().inflate(R.layout.recharge_item, null);

                    TextView tv_item_title = (TextView)recharge_item_view.findViewById(R.id.tv_recharge_name);
                    TextView tv_item_amount = (TextView)recharge_item_view.findViewById(R.id.tv_recharge_price);
                    LinearLayout line_recharge_item = (LinearLayout)recharge_item_view.findViewById(R.id.line_recharge_item);

                    JSONObject prodObj = resultArr.getJSONObject(i);

                    double price = prodObj.getDouble("amount");
                    double avg = prodObj.getDouble("avgamount");
                    int id = prodObj.getInt("id");
                    // A whole amount drops its ".0": 30.0 gives "30", 9.9 stays "9.9".
                    String amount = price + "";
                    if(amount.indexOf(".") >= 0){
                        amount = amount.replaceAll("\\.0$", "");
                    }

                    // Id 0 marks the custom-amount row: its title is fixed, and showPayDialog
                    // gives it an editable amount instead of a fixed one.
                    if(id == 0){
                        tv_item_title.setText("自定义充值");
                    } else {
                        tv_item_title.setText(amount + "元");
                    }

                    // The average price is appended as the double prints, e.g. 0.05 gives
                    // "0.05/条".
                    tv_item_amount.setText(avg + "/条");

                    // id and the amount text are kept on the row, so one listener serves
                    // every row.
                    line_recharge_item.setTag(R.id.tag_f, id);
                    line_recharge_item.setTag(R.id.tag_ff, amount);
                    line_recharge_item.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // Values are read from the clicked view's tags, so each row reports
                            // its own id and amount.
                            int id = (int)view.getTag(R.id.tag_f);
                            String amountText = view.getTag(R.id.tag_ff).toString();
                            showPayDialog(id, amountText);
                        }
                    });

                    rechargeList.addView(recharge_item_view);

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 显示支付页面弹窗
     */
    private void showPayDialog (int id, String amount) {
        // A new dialog is built on every tap and kept in payDialog, so the close and submit
        // listeners dismiss the current one.
        payDialog = new PayDialog(RechargeActivity.this, R.style.GoodDialog_alert_fullscreen);
        View view = RechargeActivity.this.getLayoutInflater().inflate(R.layout.recharge_pay, null);
        ImageView img_recharge_close = (ImageView) view.findViewById(R.id.img_recharge_close);
        LinearLayout line_recharge_submit = (LinearLayout) view.findViewById(R.id.line_recharge_submit);
        EditText et_recharge_amount = (EditText) view.findViewById(R.id.et_recharge_amount);
        TextView tv_recharge_amount = (TextView) view.findViewById(R.id.tv_recharge_amount);

        if(id == 0){
            et_recharge_amount.setVisibility(View.VISIBLE);
            tv_recharge_amount.setVisibility(View.GONE);
        } else {
            tv_recharge_amount.setText(amount + "");
            et_recharge_amount.setVisibility(View.GONE);
            tv_recharge_amount.setVisibility(View.VISIBLE);
        }

        img_recharge_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                payDialog.dismiss();
            }
        });

        // Both amount views travel on the submit button, and at click time the id picks which one
        // supplies the amount. For example, a row with id 3 showing "30" sends total_amount "30"
        // and product_id "3". Id 0 sends whatever was typed, even empty text.
        line_recharge_submit.setTag(R.id.tag_f, id);
        line_recharge_submit.setTag(R.id.tag_ff, et_recharge_amount);
        line_recharge_submit.setTag(R.id.tag_fff, tv_recharge_amount);
        line_recharge_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog closes before the order request is sent, so a second submit on the
                // same dialog is not possible.
                payDialog.dismiss();

                int id = (int)view.getTag(R.id.tag_f);
                EditText et_recharge_amount_sub = (EditText)view.getTag(R.id.tag_ff);
                TextView tv_recharge_amount_sub = (TextView)view.getTag(R.id.tag_fff);

                String amount = "";
                if(id == 0) {
                    amount = et_recharge_amount_sub.getText().toString();
                } else {
                    amount = tv_recharge_amount_sub.getText().toString();
                }

                currentRequest = createOrderPath;
                String url = currentRequest;
                sendRequest(url, buildRequestParams(url, amount, id + ""));
            }
        });

        payDialog.setContentView(view);
        payDialog.initWindow();
        payDialog.setCanceledOnTouchOutside(true);
        // Guards against calling show on a dialog that is already visible.
        if(!payDialog.isShowing()){
            payDialog.show();
        }

    }

    /**
     * 按照支付宝规则，请求支付接口
     * @param orderInfo  服务端返回的orderStr
     */
    public void payWithAlipay (final String orderInfo) {

        // payV2 returns its result map synchronously, so it runs on a new thread. The map is
        // handed back to the UI thread through payHandler.
        Runnable payRunnable = new Runnable() {

            @Override
            public void run () {
                PayTask alipay = new PayTask(RechargeActivity.this);
                Map<String, String> result = alipay.payV2(orderInfo, true);
                LogUtil.d("msp", result.toString());

                Message msg = new Message();
                msg.what = MSG_PAY_RESULT;
                msg.obj = result;
                payHandler.sendMessage(msg);
            }
        };

        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    /**
     * Created in a field initializer on the main thread, so handleMessage runs there and may show
     * toasts.
     */
    @SuppressLint("HandlerLeak")
    public Handler payHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_PAY_RESULT: {
                    @SuppressWarnings("unchecked")
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    payResult.parse();
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        ToastUtil.show(RechargeActivity.this, RechargeActivity.this.getString(R.string.pay_success) + payResult.getMemo());
                    } else {
                        // 判断resultStatus 为非"9000"则代表可能支付失败
                        ToastUtil.show(RechargeActivity.this, RechargeActivity.this.getString(R.string.pay_failed) + payResult.getMemo());
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // initViews must follow setContentView because it looks up views and sends the first
        // request.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recharge);
        LogUtil.d(logTag, "start");
        this.initViews();
    }
}
