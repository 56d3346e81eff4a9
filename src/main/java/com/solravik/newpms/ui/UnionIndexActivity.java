/*
 * Shows whether the current hotel is bound on three channels and lets the user switch hotels.
 * Startup reads the current hotel through BaseFunction, builds a drop-down of hotels and starts a
 * chain of status requests that share the statusType field: crawlerInfoUrl for channel 2, then
 * ebookAmountUrl with LoginSession.otaId for channel 1, then ebookAmountUrl with
 * LoginSession.abyOtaId for channel 3. Each reply passes through onResponse to applyStatus, which
 * sets that channel's icon and a click listener leading to a login, choose or list screen. Each
 * request in the chain is sent only after the previous reply has been handled, because statusType
 * alone says which channel a reply belongs to. Picking another hotel runs HotelChangeTask in the
 * background, and a confirmed change saves the hotel and restarts the chain.
 */
package com.solravik.newpms.ui;

import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.solravik.newpms.R;
import com.solravik.newpms.adapter.HotelNameAdapter;
import com.solravik.newpms.http.HttpManager;
import com.solravik.newpms.util.BaseFunction;
import com.solravik.newpms.util.ListViewAdaptWidth;
import com.solravik.newpms.util.LogUtil;
import com.solravik.newpms.util.LoginSession;
import com.solravik.newpms.util.SolravikLoadingDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 联盟主页
 */

public class UnionIndexActivity extends BaseActivity {
    /**
     * Tag prefix for every LogUtil call here; requestHotelChange appends "_url", "_result" or
     * "_http" to it.
     */
    public String TAG = "UnionIndexActivity";//日志标记
    /**
     * Set by buildParams, so it names the last request built, not the last one answered.
     * onRequestFailed checks it to decide whether to show the failure message.
     */
    public String lastRequestKey = "";
    //接口片段
    public String ebookAmountUrl = "OtaCon/GetEbookAmount";
    /**
     * ebookAmountUrl answers for both channel 1 and channel 3. The id sent (otaId or abyOtaId) and
     * the statusType set before sending tell the two replies apart.
     */
    public String bindHotelUrl = "OtaCon/GetBindHotel";
    public String hotelListUrl = "ota/GetOtaHotelList";
    public String crawlerInfoUrl = "CrawlerNew/GetInfoEbookId";

    //控件
    public FrameLayout qmgFrame;
    public FrameLayout ctripFrame;
    public FrameLayout abyFrame;
    /**
     * applyStatus replaces each image's drawable and click listener whenever a reply for its
     * channel parses without error, so the listener matches the last such reply.
     */
    public ImageView qmgImage;
    public ImageView ctripImage;
    public ImageView abyImage;
    //酒店选择相关
    public TextView hotelNameView;
    /**
     * initPopup builds this before hotelNameView gets its click listener, so the toggle in
     * initViews always has a window to show or dismiss.
     */
    public PopupWindow hotelPopup;
    public ListViewAdaptWidth popupListView;
    public HotelNameAdapter popupAdapter;

    /**
     * These three strings use the same numbers that statusType takes: 1 for qmgImage, 2 for
     * ctripImage and 3 for abyImage.
     */
    public String qmgType = "1";
    /** The channel (1, 2 or 3) whose state the request in flight asks for; onResponse passes it to applyStatus. */
    public int statusType = 2;
    public String ctripType = "2";
    public String abyType = "3";

    /**
     * Set to true once the server confirms a hotel change.
     */
    public Boolean hotelChanged = false;
    /**
     * Filled from BaseFunction in initViews. Item clicks compare against it, so picking the current
     * hotel sends no change request.
     */
    public String hotelId = "";
    public String hotelName = "";
    /**
     * JSON array text of the selectable hotels. If initPopup cannot parse it, hotelListArray stays
     * the empty array it starts as.
     */
    public String hotelListJson = "";
    /**
     * changeHotelId, changeHotelName and changeHotelList hold the picked hotel until the server
     * confirms the change. Only then are they written back through BaseFunction.
     */
    public String changeHotelId = "";
    public String changeHotelName = "";
    public String changeHotelList = "";

    /**
     * showLoading creates this on first use and reuses it for later changes, and onPostExecute
     * dismisses it.
     */
    public SolravikLoadingDialog loadingDialog;

    public JSONArray hotelListArray = new JSONArray();

    /**
     * The layout must be set before initViews, because initViews looks views up by id and sends
     * the first status request.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.union_index);
        LogUtil.d(TAG, "start");
        initViews();
    }


    /**
     * 响应方法
     *
     * @param result 服务器返回的json字符串
     */
    @Override
    public void onResponse(String result) {
        // The type is copied before applyStatus runs, because the channel 1 case sets statusType
        // to 3 and sends the next request. Trace: the start sends with type 2, and that reply is
        // applied and then sends with type 1. The type 1 reply is applied and sends with type 3.
        // The type 3 reply is applied, and since it is not 2, the chain stops.
        int type = statusType;
        applyStatus(result, type);
        // The states are asked one at a time: Ctrip, then 青芒果, whose handler asks for Airbnb's.
        if (type == 2) {
            statusType = 1;
            sendRequest(ebookAmountUrl, buildParams(ebookAmountUrl, LoginSession.otaId, ""));
        }
    }

    /**
     * 请求异常
     */
    @Override
    public void onRequestFailed(String result) {
        // Only a failed crawlerInfoUrl request reaches the base handler. Failures of the two
        // ebookAmountUrl requests are ignored, and their icons stay as they were.
        if (lastRequestKey.equals(crawlerInfoUrl)) {
            super.onRequestFailed(result);
        }
    }

    /**
     * 请求参数
     *
     * @param key 接口标识
     * @return 参数集合
     */
    private Map<String, String> buildParams(String key, String param0, String param1) {
        // The key is recorded before sendRequest is called, and this is how onRequestFailed learns
        // which request a failure belongs to.
        lastRequestKey = key;
        Map<String, String> data = new HashMap<String, String>();
        // Any key other than these two gets an empty map. param1 is not read for any key.
        if (key.equals(ebookAmountUrl)) {
            data.put("id", param0);
        } else if (key.equals(crawlerInfoUrl)) {
            data.put("Types", param0);
        }
        return data;
    }

    /**
     * 根据绑定查询结果更新对应渠道的图标和点击事件
     */
    private void applyStatus(String result, int type) {
        // If parseJson returns null, no icon or listener changes.
        JSONObject j = parseJson(result);
        if (j != null) {
            // Every case follows one rule. A null "result" means there is no binding and opens the
            // login screen with no extras. A record whose "ebookingid" is null or empty opens the
            // login screen with the record as "json". Otherwise the channel counts as bound and
            // the record goes to that channel's choose or list screen.
            switch (type) {
                case 1:
                    try {
                        if (j.isNull("result")) {
                            qmgImage.setImageDrawable(getResources().getDrawable(R.drawable.union_solravik_nobinder));
                            qmgImage.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    openActivity(UnionLoginQmgActivity.class, null);
                                }
                            });
                        } else {
                            JSONObject obj = j.getJSONObject("result");
                            // getString throws when "ebookingid" is absent, and the catch then
                            // leaves the icon untouched. So the isNull test below only catches a
                            // key that is present with a JSON null value.
                            String ebookId = obj.getString("ebookingid");//证明绑定
                            if (obj.isNull("ebookingid") || ebookId.equals("")) {
                                qmgImage.setImageDrawable(getResources().getDrawable(R.drawable.union_solravik_nobinder));
                                // The record is kept as a tag on the view, and the listener reads
                                // it back when clicked, so the click uses the record from the
                                // reply that set it.
                                qmgImage.setTag(R.id.tag_f, obj.toString());
                                qmgImage.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        String jsonString = v.getTag(R.id.tag_f).toString();
                                        Bundle b = new Bundle();
                                        b.putString("json", jsonString);
                                        openActivity(UnionLoginQmgActivity.class, b);
                                    }
                                });
                            } else {
                                qmgImage.setImageDrawable(getResources().getDrawable(R.drawable.union_solravik_binder));
                                qmgImage.setTag(R.id.tag_f, obj.toString());
                                qmgImage.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        String jsonString = v.getTag(R.id.tag_f).toString();
                                        Bundle b = new Bundle();
                                        b.putString("json", jsonString);
                                        openActivity(UnionChooseActivity.class, b);
                                    }
                                });

                            }
                        }
                        // The aby status is only requested from here, after a solravik reply has
                        // been parsed. If anything above throws, or the reply has no result, this
                        // request never goes out and the aby icon is not updated.
                        statusType = 3;
                        sendRequest(ebookAmountUrl, buildParams(ebookAmountUrl, LoginSession.abyOtaId, ""));
                    } catch (Exception e) {

                    }
                    break;
                case 2:
                    try {
                        if (j.isNull("result")) {
                            ctripImage.setImageDrawable(getResources().getDrawable(R.drawable.union_ctrip_nobinder));
                            ctripImage.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    openActivity(UnionLoginCtripActivity.class, null);
                                }
                            });
                        } else {
                            // The bound drawable is set before the record is read. If getString
                            // throws, the catch leaves this drawable showing with the previous
                            // listener; otherwise the branches below replace it.
                            ctripImage.setImageDrawable(getResources().getDrawable(R.drawable.union_ctrip_binder));
                            JSONObject obj = j.getJSONObject("result");
                            String ebookId = obj.getString("ebookingid");//证明绑定
                            if (obj.isNull("ebookingid") || ebookId.equals("")) {
                                ctripImage.setImageDrawable(getResources().getDrawable(R.drawable.union_ctrip_nobinder));
                                ctripImage.setTag(R.id.tag_f, obj.toString());
                                ctripImage.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        String jsonString = v.getTag(R.id.tag_f).toString();
                                        Bundle b = new Bundle();
                                        b.putString("json", jsonString);
                                        openActivity(UnionLoginCtripActivity.class, b);
                                    }
                                });
                            } else {
                                ctripImage.setImageDrawable(getResources().getDrawable(R.drawable.union_ctrip_binder));
                                ctripImage.setTag(R.id.tag_f, obj.toString());
                                ctripImage.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        String jsonString = v.getTag(R.id.tag_f).toString();
                                        Bundle b = new Bundle();
                                        b.putString("json", jsonString);
                                        openActivity(UnionChooseCtripActivity.class, b);
                                    }
                                });
                            }
                        }
                    } catch (Exception e) {

                    }
                    break;
                case 3:
                    try {
                        // This case is only reached through the request sent at the end of case 1.
                        if (j.isNull("result")) {
                            abyImage.setImageDrawable(getResources().getDrawable(R.drawable.union_aby_nobinder));
                            abyImage.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    openActivity(UnionLoginAbyActivity.class, null);
                                }
                            });
                        } else {
                            JSONObject obj = j.getJSONObject("result");
                            String ebookId = obj.getString("ebookingid");//证明绑定
                            if (obj.isNull("ebookingid") || ebookId.equals("")) {
                                abyImage.setImageDrawable(getResources().getDrawable(R.drawable.union_aby_nobinder));
                                abyImage.setTag(R.id.tag_f, obj.toString());
                                abyImage.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        String jsonString = v.getTag(R.id.tag_f).toString();
                                        Bundle b = new Bundle();
                                        b.putString("json", jsonString);
                                        openActivity(UnionLoginAbyActivity.class, b);
                                    }
                                });
                            } else {
                                abyImage.setImageDrawable(getResources().getDrawable(R.drawable.union_aby_binder));
                                abyImage.setTag(R.id.tag_f, obj.toString());
                                abyImage.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        String jsonString = v.getTag(R.id.tag_f).toString();
                                        Bundle b = new Bundle();
                                        b.putString("json", jsonString);
                                        // For a bound channel 3, the click opens
                                        // UnionAbyFxListActivity and not a choose screen.
                                        openActivity(UnionAbyFxListActivity.class, b);
                                    }
                                });
                            }
                        }
                    } catch (Exception e) {

                    }
                    break;
            }

        }
    }

    /**
     * 初始化界面控件
     */
    private void initViews() {
        LinearLayout backBtn = (LinearLayout) findViewById(R.id.line_btn_back);
        hotelNameView = (TextView) findViewById(R.id.tv_home_hotelname);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hotelChanged) {
                    finish();
                } else {
                    finish();
                }
            }
        });
        // The current hotel must be read before initPopup, which parses hotelListJson, and before
        // its name is shown.
        hotelName = BaseFunction.GetCurHotelName(this);
        hotelId = BaseFunction.GetCurHotelId(this);
        hotelListJson = BaseFunction.GetCurHotelList(this);
        initPopup();
        hotelNameView.setText(hotelName);
        hotelNameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A second tap closes the open popup. Opening it also shows the line_bg_trans
                // layer, which the popup's dismiss listener hides again.
                if (hotelPopup.isShowing()) {
                    hotelPopup.dismiss();
                } else {
                    hotelPopup.showAsDropDown(hotelNameView);
                    setBgTransVisibility(View.VISIBLE);
                }
            }
        });
        // The images are looked up before the status request below, because applyStatus uses them
        // when the replies come back.
        qmgFrame = (FrameLayout) findViewById(R.id.fl_union_qmg);
        ctripFrame = (FrameLayout) findViewById(R.id.fl_union_ctrip);
        abyFrame = (FrameLayout) findViewById(R.id.fl_union_aby);
        qmgImage = (ImageView) findViewById(R.id.img_union_solravik);
        ctripImage = (ImageView) findViewById(R.id.img_union_ctrip);
        abyImage = (ImageView) findViewById(R.id.img_union_aby);

        // The Ctrip state is asked first; onResponse then asks for 青芒果's, whose handler asks for
        // Airbnb's.
        statusType = 2;
        sendRequest(crawlerInfoUrl, buildParams(crawlerInfoUrl, "0", ""));
    }

    /**
     * Builds the hotel drop-down from hotelListJson and wires each pick to a background change
     * request.
     */
    private void initPopup() {
        try {
            hotelListArray = new JSONArray(hotelListJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        View popupView = LayoutInflater.from(this).inflate(R.layout.popup_listview, null);
        popupAdapter = new HotelNameAdapter(this, hotelListArray);
        popupAdapter.setOnChangeListener(new HotelNameAdapter.onChangeListener() {
            @Override
            public void changeClick(View v) {
                // The clicked view carries the hotel id in tag_f and the name in tag_ff.
                String id = v.getTag(R.id.tag_f).toString();
                String name = v.getTag(R.id.tag_ff).toString();
                if (!id.equals(hotelId)) {
                    // hotelId and the visible name change only after the server confirms the change.

                    changeHotelId = id;
                    changeHotelName = name;

                    // The hotel list is saved unchanged next to the new id and name.
                    changeHotelList = hotelListJson;
                    new HotelChangeTask().execute(id);
                }
                // The popup closes on every pick, including a pick of the current hotel.
                hotelPopup.dismiss();
            }
        });
        popupListView = (ListViewAdaptWidth) popupView.findViewById(R.id.lv_popup);
        popupListView.setAdapter(popupAdapter);
        // Being focusable, with a background drawable and outside touch enabled, means a tap
        // outside closes the window and fires the dismiss listener.
        hotelPopup = new PopupWindow(popupView, LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, true);
        hotelPopup.setOutsideTouchable(true);
        hotelPopup.setBackgroundDrawable(new BitmapDrawable());
        hotelPopup.setFocusable(true);
        hotelPopup.setContentView(popupView);
        hotelPopup.update();
        hotelPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setBgTransVisibility(View.GONE);
            }
        });
    }

    /**
     * Runs the change request off the main thread. onPreExecute shows the loading dialog,
     * doInBackground posts the request, and onPostExecute hides the dialog and passes a usable
     * reply to onHotelChangeResponse on the main thread.
     */
    public class HotelChangeTask extends AsyncTask<String, Void, String> {

        @Override
        public String doInBackground(String... params) {
            return requestHotelChange(params[0]);
        }

        @Override
        public void onPreExecute() {
            showLoading();
        }

        @Override
        public void onPostExecute(String result) {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
            // "hosterror" is the sentinel requestHotelChange returns when the HTTP call throws; null
            // is a reply other than HTTP 200.
            if (result == null || result.equals("hosterror") || result == "hosterror") {
                Toast.makeText(UnionIndexActivity.this, getString(R.string.request_failed), Toast.LENGTH_SHORT).show();
            } else {
                onHotelChangeResponse(result);
            }
        }
    }

    /**
     * Posts HotelId through HttpManager.postRequestToken and returns the reply text, or
     * "hosterror" if the call throws. The parameter hides the hotelId field, so the field keeps
     * the old id until the reply is accepted.
     */
    public String requestHotelChange(String hotelId) {
        String result = "";
        Map<String, String> map = new HashMap<>();
        map.put("HotelId", hotelId);
        String url = "https://api.example/" + "hotel/changeHotel";
        // The full URL with its parameters is logged before the request goes out.
        LogUtil.d(TAG + "_url", HttpManager.GetFullUrl(map, url));
        try {
            result = HttpManager.postRequestToken(UnionIndexActivity.this, url, map);
            LogUtil.d(TAG + "_result", result);
        } catch (Exception e) {
            LogUtil.e(TAG + "_http", e.toString());
            result = "hosterror";
        }
        return result;
    }

    /**
     * Expects "code", "result" and "message". For example,
     * {"code":"0","result":true,"message":"ok"} shows "ok", adopts the picked hotel, saves it and
     * restarts the status chain. Code "0" with result false only shows the message, and any other
     * code also only shows the message.
     */
    public void onHotelChangeResponse(String response) {
        try {
            JSONObject j = new JSONObject(response);
            if (j.has("code")) {
                if (j.getString("code").equals("0")) {
                    Boolean result = j.getBoolean("result");
                    String message = j.getString("message");
                    Toast.makeText(UnionIndexActivity.this, message, Toast.LENGTH_SHORT).show();
                    if (result) {
                        hotelChanged = true;
                        hotelId = changeHotelId;
                        hotelNameView.setText(changeHotelName);
                        // Persist the new hotel, then refresh the solravik (and through it aby) and
                        // ctrip icons for it.
                        BaseFunction.SaveCurHotelId(UnionIndexActivity.this, changeHotelId);
                        BaseFunction.SaveCurHotelName(UnionIndexActivity.this, changeHotelName);
                        BaseFunction.SaveCurHotelList(UnionIndexActivity.this, changeHotelList);

                        // Setting statusType to 2 here restarts the full three-request chain for
                        // the new hotel, in the same order as at startup.
                        statusType = 2;
                        sendRequest(crawlerInfoUrl, buildParams(crawlerInfoUrl, "0", ""));
                    }
                } else {
                    Toast.makeText(UnionIndexActivity.this,
                            j.getString("message"),
                            Toast.LENGTH_SHORT).show();
                }
            } else {
                // A reply without "code" still shows "message". If that is missing too, the
                // request-failed message is shown.
                Toast.makeText(UnionIndexActivity.this,
                        j.getString("message"),
                        Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Toast.makeText(UnionIndexActivity.this, getString(R.string.request_failed),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The dialog is created on the first call and shown again on later calls.
     */
    public void showLoading() {
        if (loadingDialog == null) {
            loadingDialog = new SolravikLoadingDialog(UnionIndexActivity.this,
                    R.layout.solravik_loading_dialog, R.style.FullHeightDialog);
        }
        loadingDialog.show();
    }

    /**
     * Looks up the dimming layer again on every call and sets only its visibility.
     */
    private void setBgTransVisibility(int visibility) {
        LinearLayout bgLine = (LinearLayout) findViewById(R.id.line_bg_trans);
        bgLine.setVisibility(visibility);
    }
}
