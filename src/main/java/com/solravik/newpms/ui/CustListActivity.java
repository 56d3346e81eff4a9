/*
 * Shows a paged list of customers for the currently selected hotel, loaded from the server into a
 * ListView whose rows offer detail, call and text-message actions. At startup it reads the saved
 * hotel id, name and hotel list, builds the hotel-switch and keyword-search popups, and starts a
 * CustomerListTask for the first page. Each task posts its request on a background thread and
 * hands the JSON reply to a parser on the UI thread. Paging state lives in pageIndex and lastPage:
 * the parser advances pageIndex after each page that is not the last, and the scroll listener asks
 * for the next page when the list stops at its footer. A successful hotel switch or a new search
 * resets pageIndex to 1, so the next reply rebuilds the list instead of extending it.
 */
package com.solravik.newpms.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solravik.newpms.R;
import com.solravik.newpms.util.ListViewAdaptWidth;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import com.solravik.newpms.adapter.HotelNameAdapter;

import com.solravik.newpms.http.HttpManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.solravik.newpms.util.LogUtil;
import com.solravik.newpms.util.BaseFunction;
import com.solravik.newpms.util.DateUtil;
import com.solravik.newpms.util.SolravikLoadingDialog;

/**
 * requestUrl reads keyword, pageIndex and pageSize on the AsyncTask worker thread, while the
 * popups and the parser change them on the UI thread.
 */
public class CustListActivity extends BaseActivity {

    private String tag = "CustListActivity";
    /**
     * Endpoint paths are relative and go to HttpManager unchanged; currentUrl records the last one
     * sent so the parser knows which kind of reply it is reading.
     */
    private String orderListUrl = "order/getListById";
    private String customerListUrl = "customer/getCustomerListByHotelId";
    private String currentUrl = orderListUrl;
    //params
    private String orderTypes = "0";
    private String orderStatus = "";
    private String orderChannel = "";
    private String keyword = "";
    private String beginTime = "";
    private String endTime = "";
    //Hotel Chang 相关变量
    private Boolean hotelChanged = false;
    private String hotelId = "";
    private String hotelName = "";
    /**
     * Raw JSON array text of the selectable hotels; initHotelPopup parses it into hotelList, and a
     * successful switch saves it again unchanged.
     */
    private String hotelListJson = "";
    TextView hotelNameView;
    private PopupWindow hotelPopup;
    //others
    private SolravikLoadingDialog loadingDialog;
    private LayoutInflater inflater;
    //search
    LinearLayout searchBtn;
    private PopupWindow searchPopup;
    private String functionName = "";//上一个界面传来的function字段
    //Date
    private Calendar calendar;
    /**
     * Holds the hotel picked in the popup while the change request runs; these values are copied
     * into hotelId and saved only if the server answers with result true.
     */
    private String changeHotelId = "";
    private String changeHotelName = "";
    private String changeHotelList = "";
    //radio group
    RadioButton radioPending = null;
    RadioButton radioCompleted = null;
    RadioButton radioAll = null;
    RadioButton radioCancelled = null;
    //ListView
    ListView customerListView;
    LinearLayout emptyLayout;//没有数据时显示的布局
    /**
     * Accumulates every loaded page; the adapter holds this same array object, so rows appended to
     * it appear after notifyDataSetChanged.
     */
    private JSONArray customerArray;
    CustomerAdapter customerAdapter;
    //page
    private int pageIndex = 1;
    private int pageSize = 25;
    /**
     * The scroll loader fires only while pageIndex is above this value, which is true only after
     * the first page has been parsed and the index advanced.
     */
    private int defaultPage = 1;//默认第一页
    /**
     * Footer row that stays hidden until the parser learns that more pages exist.
     */
    private RelativeLayout loadMoreLayout;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before initViews, because every findViewById below depends on it.
        setContentView(R.layout.cust_list);
        LogUtil.d(tag, "start");

        initViews();
    }


    /**
     * Order matters here: the saved hotel values are read before initHotelPopup parses
     * hotelListJson, and both popups exist before the click listeners that show them can run.
     */
    private void initViews() {
        //nav btn
        LinearLayout backBtn = (LinearLayout) findViewById(R.id.line_btn_back);
        searchBtn = (LinearLayout) findViewById(R.id.line_btn_search);
        hotelNameView =  (TextView) findViewById(R.id.tv_home_hotelname);
        //default data
        emptyLayout = (LinearLayout) findViewById(R.id.line_orders_none);

        backBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(hotelChanged) {
                    finish();
                } else {
                    finish();
                }
            }
        });
        //如果有传入功能 字段
        Intent intent = getIntent();
        if(intent != null) {
            Bundle bundle = intent.getExtras();
            if(bundle != null && bundle.containsKey("function")) {
                functionName = bundle.getString("function");
            }
        }
        //init data
        hotelName = BaseFunction.GetCurHotelName(this);
        hotelId = BaseFunction.GetCurHotelId(this);
        hotelListJson = BaseFunction.GetCurHotelList(this);

        //hotel btn
        initHotelPopup();
        initSearchPopup();
        hotelNameView.setText(hotelName);

        searchBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(searchPopup.isShowing()) {
                    searchPopup.dismiss();
                } else {
                    // Anchored to the main layout near the top and offset 50 pixels each way; the
                    // dimming overlay is shown now and hidden by the popup's dismiss listener.
                    searchPopup.showAtLocation((View) findViewById(R.id.line_orders_main), Gravity.TOP,50,50);
                    setOverlayVisibility(View.VISIBLE);
                }
            }
        });

        hotelNameView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(hotelPopup.isShowing()) {
                    hotelPopup.dismiss();
                } else {
                    // Drops the hotel list directly below the hotel name and shows the same
                    // overlay as the search popup.
                    hotelPopup.showAsDropDown(hotelNameView);
                    setOverlayVisibility(View.VISIBLE);
                }
            }
        });

        //set listview
        customerListView = (ListView) findViewById(R.id.lv_orders);
        inflater = LayoutInflater.from(this);
        //set more
        View moreView = inflater.inflate(R.layout.inquires_more_hotels, null);
        loadMoreLayout = (RelativeLayout) moreView.findViewById(R.id.inquires_more_layout);
        loadMoreLayout.setVisibility(View.GONE);
        customerListView.addFooterView(moreView);

        //request start data
        initDate();
        // First request, with pageIndex at 1, so the parser creates a new array and adapter.
        new CustomerListTask().execute(customerListUrl);

        //add listener when scroll can load more
        customerListView.setOnScrollListener((new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                switch (i) {
                    case SCROLL_STATE_FLING:
                        scrolling = false;
                        break;
                    case SCROLL_STATE_IDLE:
                        scrolling = false;
                        // getCount includes the footer, so this checks whether the footer is
                        // visible. With 25 rows the count is 26, and the next page loads once
                        // position 25 is on screen after scrolling stops, provided a page has been
                        // parsed and lastPage is false.
                        if (customerListView.getLastVisiblePosition() == customerListView.getCount() - 1 && pageIndex > defaultPage && !lastPage) {
                            new CustomerListTask().execute(customerListUrl);
                        }
                        if (customerListView.getFirstVisiblePosition() != 0) {
                            customerListView.getFirstVisiblePosition();
                        }
                        break;
                    case SCROLL_STATE_TOUCH_SCROLL:
                        scrolling = true;
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Records the first visible row whenever it changes.
                if (firstVisibleItem > _firstVisibleItem || firstVisibleItem < _firstVisibleItem) {
                    _firstVisibleItem = firstVisibleItem;
                }
            }
        }));
    }//initViews



    /**
     * scrolling is true only while a finger drags the list; lastPage is set by the parser once
     * pageIndex reaches the reported pagecount and stops further scroll loads.
     */
    private boolean scrolling = false;
    private boolean lastPage = false;
    private int _firstVisibleItem = 0;
    private int firstVisibleItem = _firstVisibleItem;
    private int lastVisibleItem = 0;

    /**
     * Adapter over a JSONArray shared by reference with customerArray, so appending to that array
     * and notifying is enough to show new rows.
     */
    public class CustomerAdapter extends BaseAdapter {

        private JSONArray items = null;
        private Context context;

        public CustomerAdapter(Context c, JSONArray i) {
            items = i;
            context = c;
        }

        /**
         * A null array yields zero rows instead of an exception.
         */
        public int getCount() {
            if (items == null) {
                return 0;
            }
            return items.length();
        }

        /**
         * Returns the raw JSON element at the position, or null when that index cannot be read.
         */
        public Object getItem(int position) {
            try {
                return items.get(position);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * A new row view is built on every call through createItemView, so convertView is never
         * reused; if building fails, the convertView that was passed in is returned unchanged.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                JSONObject item = items.getJSONObject(position);

                convertView = createItemView(item);
            } catch (JSONException e) {
                LogUtil.d(tag, e.toString());
            } catch (OutOfMemoryError e) {
                LogUtil.d(tag, e.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }
    }//CustomerAdapter class

    /**
     * The single argument is the target hotel id, not a URL; the request runs off the UI thread
     * and the reply is handled on it.
     */
    public class HotelChangeTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            String result = "";
            String url = params[0];
            result = requestChangeHotel(url);
            return result;
        }
        @Override
        protected void onPreExecute() {
            showLoadingDialog();
        }
        @Override
        protected void onPostExecute(String result) {
            // The shared loading dialog is dismissed before the reply is handled, whether the
            // request succeeded or failed.
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
            //正式数据处理过程
            if(!result.equals("hosterror") && result != "hosterror") {
                handleChangeHotelResult(result);
            }else {
                Toast.makeText(CustListActivity.this, getString(R.string.request_failed), Toast.LENGTH_SHORT).show();
            }
        }
    }//HotelChangeTask

    /**
     * Runs on the worker thread. It sends the id as the HotelId parameter to hotel/changeHotel
     * through HttpManager.postRequestToken and turns any exception into the "hosterror" marker.
     */
    public String requestChangeHotel(String params) {
        String result = "";
        Map<String, String> datas = new HashMap<String, String>();
        String targetHotelId = params;

        datas.put("HotelId", targetHotelId);

        String url = "" + "hotel/changeHotel";
        LogUtil.d(tag + "_url",HttpManager.GetFullUrl(datas, url));
        try {
            result = HttpManager.postRequestToken(this, url, datas);
            LogUtil.d(tag+"_result", result);
        } catch(Exception e) {
            LogUtil.e(tag + "_http", e.toString());
            result = "hosterror";
        }
        return result;
    }//Request Hotel Change

    /**
     * A reply with code "0" always shows its message, and only when result is true does the
     * pending selection replace the current hotel. Missing keys or text that is not JSON throw,
     * and the catch block shows the generic failure toast.
     */
    public void handleChangeHotelResult(String results) {
        try {
            JSONObject resultJson = new JSONObject(results);
            if (resultJson.has("code")) {
                if (resultJson.getString("code").equals("0")) {
                    Boolean cResult = resultJson.getBoolean("result");
                    String msg = resultJson.getString("message");
                    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                    if(cResult) {
                        hotelChanged = true;
                        // The new hotel id takes effect in memory and, through BaseFunction, is
                        // saved so it becomes the stored current hotel.
                        hotelId = changeHotelId;
                        //Set view
                        hotelNameView.setText(changeHotelName);
                        //save hotel data
                        BaseFunction.SaveCurHotelId(this, changeHotelId);
                        BaseFunction.SaveCurHotelName(this, changeHotelName);
                        BaseFunction.SaveCurHotelList(this, changeHotelList);
                        //refresh Keyword
                        keyword = "";
                        //refresh list
                        pageIndex = 1;
                        new CustomerListTask().execute(customerListUrl);
                    }
                }else {
                    Toast.makeText(this, resultJson.getString("message"), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(this, resultJson.getString("message"), Toast.LENGTH_SHORT).show();
            }
        } catch(Exception e) {
            //返回格式有误时提示
            Toast.makeText(this, getString(R.string.request_failed), Toast.LENGTH_SHORT).show();
        }
    }

    //请求用户列表
    public class CustomerListTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            String result = "";
            String url = params[0];
            result = requestUrl(url);
            return result;
        }

        @Override
        protected void onPreExecute() {
            showLoadingDialog();
        }

        @Override
        protected void onPostExecute(String result) {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
            //正式数据处理过程
            if (!result.equals("hosterror") && result != "hosterror") {
                parseCustomerList(result);
            }else {
                Toast.makeText(CustListActivity.this, getString(R.string.request_failed), Toast.LENGTH_SHORT).show();
            }
        }
    }//CustomerListTask

    /**
     * Builds the POST parameters for the given endpoint and records it in currentUrl. Customer
     * requests send keyword, PageIndex and PageSize; a path matching neither endpoint sends an
     * empty map. HTTP exceptions are logged and returned as "hosterror".
     */
    private String requestUrl(String URLpath) {

        String result = "";
        Map<String, String> datas = new HashMap<String, String>();
        currentUrl = URLpath;

        if(URLpath.equals(orderListUrl)) {
            datas.put("Types", orderTypes);
            datas.put("OrderStatus", orderStatus);
            datas.put("OrderChannel", orderChannel);
            datas.put("Keyword", keyword);
            datas.put("BeginTime", beginTime);
            datas.put("EndTime", endTime);
            // Page numbers are sent as decimal strings; pageSize stays 25, so page 2 covers rows
            // 26 to 50.
            datas.put("PageIndex", "" + pageIndex);
            datas.put("PageSize", "" + pageSize);
        } else if(URLpath.equals(customerListUrl)) {
            datas.put("keyword", keyword);
            datas.put("PageIndex", "" + pageIndex);
            datas.put("PageSize", "" + pageSize);
        }

        String url = "" + URLpath;
        LogUtil.d(tag + "_url",HttpManager.GetFullUrl(datas, url));
        try {
            result = HttpManager.postRequestToken(this, url, datas);
            LogUtil.d(tag+"_result", result);
        } catch(Exception e) {
            LogUtil.e(tag + "_http", e.toString());
            result = "hosterror";
        }
        return result;
    }//requestUrl

    /**
     * Parsed hotel array given to HotelNameAdapter; it starts empty so that a parse failure in
     * initHotelPopup still leaves a usable list.
     */
    JSONArray hotelList = new JSONArray();

    /**
     * Expects {"code":"0","result":{"pagecount":N,"data":[...]}}. Any other code shows the server
     * message, and only replies recorded as coming from the customer endpoint change the list.
     */
    private void parseCustomerList(String results) {
        try {
            JSONObject resultJson = new JSONObject(results);
            if (resultJson.has("code")) {
                if (resultJson.getString("code").equals("0")) {

                    //只解析用户列表请求回来的json
                    if (!currentUrl.equals(orderListUrl) && currentUrl.equals(customerListUrl)) {
                        //request done decode json
                        int pageCount = resultJson.getJSONObject("result").getInt("pagecount");
                        // Page 1 replaces the array and creates a fresh adapter, which also resets
                        // the list position.
                        if (pageIndex == 1) {
                            //reset the array from zero
                            customerArray = new JSONArray();
                            customerArray = resultJson.getJSONObject("result").getJSONArray("data");
                            LinearLayout customerNoneView = (LinearLayout) findViewById(R.id.line_orders_none);
                            if (customerArray.length() > 0) {
                                customerNoneView.setVisibility(View.GONE);
                            } else {
                                customerNoneView.setVisibility(View.VISIBLE);
                            }
                            customerAdapter = new CustomerAdapter(this, customerArray);
                            customerListView.setAdapter(customerAdapter);
                            //判断是否我最后一页 如果是就隐藏加载更多那一栏
                            if (pageIndex >= pageCount) {
                                loadMoreLayout.setVisibility(View.GONE);
                                lastPage = true;
                            } else {
                                loadMoreLayout.setVisibility(View.VISIBLE);
                                lastPage = false;
                                //不是最后一页的时候才pageIndex+1
                                pageIndex++;
                            }
                        } else {
                            // Later pages are appended one object at a time to the array the
                            // adapter already holds.
                            JSONArray newCustomerArray = resultJson.getJSONObject("result").getJSONArray("data");
                            for (int i = 0; i < newCustomerArray.length(); i++) {
                                customerArray.put(newCustomerArray.getJSONObject(i));
                            }
                            //判断是否我最后一页 如果是就隐藏加载更多那一栏
                            if (pageIndex >= pageCount) {
                                loadMoreLayout.setVisibility(View.GONE);
                                lastPage = true;
                            } else {
                                loadMoreLayout.setVisibility(View.VISIBLE);
                                lastPage = false;
                                //不是最后一页的时候才pageIndex+1
                                pageIndex++;
                            }
                            // Needed because the adapter was not replaced; without it the appended
                            // rows would not show.
                            customerAdapter.notifyDataSetChanged();
                        }
                        //检测没有数据的情况
                        if (customerArray.length() > 0) {
                            emptyLayout.setVisibility(View.GONE);
                        } else {
                            emptyLayout.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    Toast.makeText(this, resultJson.getString("message"), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(this, resultJson.getString("message"), Toast.LENGTH_SHORT).show();
            }
        } catch(Exception e) {
            //返回格式有误时忽略
        }
    }

    /**
     * Inflates a new row and stores guestname and tephone as view tags, so each click listener
     * reads its values from the clicked view instead of from the JSON item.
     */
    private View createItemView(JSONObject item) throws JSONException {
        View viewitem = null;
        //Set layout
        LayoutInflater layoutInflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
        viewitem = layoutInflater.inflate(R.layout.cust_list_item,null);
        LogUtil.d(tag+"_addViewStatus", "2");

        //layout
        LinearLayout mainLayout = (LinearLayout) viewitem.findViewById(R.id.line_cust_item_main);
        LinearLayout topLayout = (LinearLayout) viewitem.findViewById(R.id.line_cust_item_top);
        LinearLayout bottomLayout = (LinearLayout) viewitem.findViewById(R.id.line_cust_item_bottom);
        LinearLayout itemLayout = (LinearLayout) viewitem.findViewById(R.id.line_cust_item);
        TextView custName = (TextView) viewitem.findViewById(R.id.tv_cust_item_name);
        TextView telphone = (TextView) viewitem.findViewById(R.id.tv_cust_item_phone);
        TextView spend = (TextView) viewitem.findViewById(R.id.tv_cust_item_money);
        //btns
        ImageView phoneBtn = (ImageView) viewitem.findViewById(R.id.img_cust_item_phone);
        ImageView msgBtn = (ImageView) viewitem.findViewById(R.id.img_cust_item_msg);
        /*Set view data*/
        custName.setText(item.optString("guestname"));
        telphone.setText(item.optString("tephone"));
        spend.setText(item.optString("orderamount"));
        itemLayout.setTag(R.id.tag_f,item.optString("guestname"));
        itemLayout.setTag(R.id.tag_ff, item.optString("tephone"));
        //click item to view detail
        itemLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(CustListActivity.this, CustDetailActivity.class);
                intent.putExtra("guestname", v.getTag(R.id.tag_f).toString());
                intent.putExtra("tephone", v.getTag(R.id.tag_ff).toString());
                //启动客户详情界面 并且传入客人姓名和电话
                CustListActivity.this.startActivity(intent);
            }
        });
        //call client
        phoneBtn.setTag(item.optString("tephone"));
        phoneBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The number comes back from the button's tag; an empty string stops here with a
                // toast and no dialog.
                final String phone = v.getTag().toString();
                if (phone.equals("")) {
                    Toast.makeText(CustListActivity.this, "电话号码为空", Toast.LENGTH_SHORT).show();
                }else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(CustListActivity.this).setMessage("确定要向这位客人拨打电话吗？");
                    builder.setTitle("");
                    // The positive button carries the cancel label and only closes the dialog; the
                    // negative button carries the confirm label and dials.
                    builder.setPositiveButton(getString(R.string.cancel), null);
                    builder.setNegativeButton(getString(R.string.sure),new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            //call to phone
                            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
                            CustListActivity.this.startActivity(intent);
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }
        });
        //send message activity
        msgBtn.setTag(R.id.tag_f,item.optString("guestname"));
        msgBtn.setTag(R.id.tag_ff,item.optString("tephone"));
        msgBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(CustListActivity.this, CustSendmsgActivity.class);
                intent.putExtra("guestname", v.getTag(R.id.tag_f).toString());
                intent.putExtra("tephone", v.getTag(R.id.tag_ff).toString());
                //启动发送短信界面 并且传入客人姓名和电话
                CustListActivity.this.startActivity(intent);
            }
        });


        return viewitem;
    }

    /**
     * If hotelListJson does not parse, the assignment never happens and hotelList stays the empty
     * array set by its initializer, so the popup shows no hotels.
     */
    private void initHotelPopup() {
        try {
            hotelList = new JSONArray(hotelListJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        //所属酒店的popup
        LayoutInflater hotelInflater = LayoutInflater.from(this);
        View hotelView = hotelInflater.inflate(R.layout.popup_listview, null);

        hotelAdapter = new HotelNameAdapter(this,hotelList);
        // The clicked hotel's id and name are read from tags tag_f and tag_ff. Picking the current
        // hotel only closes the popup; any other hotel is stored as pending and sent to the
        // server.
        hotelAdapter.setOnChangeListener(new HotelNameAdapter.onChangeListener() {
            @Override
            public void changeClick(View v) {
                String currentHotelId = v.getTag(R.id.tag_f).toString();
                String currentHotelName = v.getTag(R.id.tag_ff).toString();
                if(currentHotelId.equals(hotelId) == false) {
                    changeHotelId = currentHotelId;
                    changeHotelName = currentHotelName;
                    changeHotelList = hotelListJson;
                    //request hotelChange url get new hotel id
                    new HotelChangeTask().execute(currentHotelId);
                }
                hotelPopup.dismiss();
            }
        });
        hotelListView = (ListViewAdaptWidth) hotelView.findViewById(R.id.lv_popup);
        hotelListView.setAdapter(hotelAdapter);
        // A focusable popup with a background drawable set, so a touch outside it dismisses it.
        hotelPopup = new PopupWindow(hotelView,LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT,true);

        hotelPopup.setOutsideTouchable(true);
        hotelPopup.setBackgroundDrawable(new BitmapDrawable());
        hotelPopup.setFocusable(true);

        hotelPopup.setContentView(hotelView);
        hotelPopup.update();
        // Hides the dimming overlay however the popup is closed.
        hotelPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            public void onDismiss() {
                setOverlayVisibility(View.GONE);
            }
        });
    }

    private HotelNameAdapter hotelAdapter;
    private ListViewAdaptWidth hotelListView;
    //初始化日期
    private void initDate() {
        // Both dates are today's date in the format DateUtil produces.
        calendar = Calendar.getInstance();
        beginTime = DateUtil.getStandardDate(calendar);
        endTime = beginTime;
    }

    /**
     * The Enter handler acts only on ACTION_DOWN. It hides the keyboard, stores the keyword,
     * resets pageIndex to 1 so results replace the list, starts a request and closes the popup;
     * returning true consumes that key event.
     */
    private void initSearchPopup() {
        LayoutInflater searchInflater = LayoutInflater.from(this);
        View searchView = searchInflater.inflate(R.layout.popup_search_cust, null);
        final EditText editKeyword = (EditText) searchView.findViewById(R.id.et_search_keyword);
        LinearLayout btnCance = (LinearLayout) searchView.findViewById(R.id.line_btn_cancel);

        editKeyword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        btnCance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchPopup.dismiss();
            }
        });
        //搜索框默认显示当前搜索的关键字
        if (!keyword.equals("")) {
            editKeyword.setText(keyword);
        }
        editKeyword.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                LogUtil.d(tag,"keyCode:"+keyCode+",action:"+event.getAction());
                if( KeyEvent.KEYCODE_ENTER == keyCode && KeyEvent.ACTION_DOWN == event.getAction() ) {
                    String inputKeyword = ((EditText) v).getText().toString();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    keyword = inputKeyword;
                    pageIndex = 1;
                    new CustomerListTask().execute(customerListUrl);
                    searchPopup.dismiss();
                    return true;
                }
                return false;
            }
        });

        // Full-width popup; its dismiss listener hides the overlay that the search button showed.
        searchPopup = new PopupWindow(searchView, LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT,true);

        searchPopup.setOutsideTouchable(true);
        searchPopup.setBackgroundDrawable(new BitmapDrawable());
        searchPopup.setFocusable(true);

        searchPopup.update();
        searchPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            public void onDismiss() {
                setOverlayVisibility(View.GONE);
            }
        });
    }

    /**
     * Shows or hides the dimming layer placed behind an open popup.
     */
    private void setOverlayVisibility(int visible) {
        LinearLayout _overlay= (LinearLayout) findViewById(R.id.line_bg_trans);
        _overlay.setVisibility(visible);
    }

    /**
     * The dialog is created on first use and reused afterwards; both tasks show it before a
     * request and dismiss it when the reply arrives.
     */
    public void showLoadingDialog() {
        if (loadingDialog == null) {
            loadingDialog = new SolravikLoadingDialog(this,R.layout.solravik_loading_dialog,R.style.FullHeightDialog);
        }
        loadingDialog.show();
    }
}// CustListActivity
