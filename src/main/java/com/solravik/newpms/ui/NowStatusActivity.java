/*
 * Shows the current room-state grid for one hotel and lets staff filter it, search it by room
 * number, switch hotel and act on a room. Server calls run through two AsyncTasks. QiangfangHelper
 * posts via requestNowState and passes the reply to onNowStatusResponse, which picks a branch from
 * currentRequest. HotelTypeChange posts the hotel switch and passes the reply to
 * handleChangeHotelResult. The first room-state reply chains a room-type request and then a
 * channel request; their results become checkbox filters that applyFilter joins into request
 * parameters. Tapping a room opens a popup whose buttons start business screens for a result, and
 * onActivityResult then reloads the grid.
 */
package com.solravik.newpms.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.solravik.newpms.NewStatus;
import com.solravik.newpms.R;
import com.solravik.newpms.adapter.HotelNameAdapter;
import com.solravik.newpms.adapter.RoomAdapter;
import com.solravik.newpms.http.HttpManager;
import com.solravik.newpms.util.BamAutoLineView;
import com.solravik.newpms.util.BaseFunction;
import com.solravik.newpms.util.DateUtil;
import com.solravik.newpms.util.ListViewAdaptWidth;
import com.solravik.newpms.util.LogUtil;
import com.solravik.newpms.util.SolravikLoadingDialog;
import com.solravik.newpms.util.Utility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 现在状态，房态主界面
 */
public class NowStatusActivity extends BaseActivity {
    /**
     * Adapter currently bound to gdv_room. It is replaced on every room-state reply and by a
     * non-empty room-number search, so it can hold either the full list or a search result.
     */
    public RoomAdapter roomAdapter;
    public GridView gdv_room;
    public TextView tv_room_count;
    public TextView tv_now_all;
    public TextView tv_now_sort;
    public TextView tv_now_sx;
    public LinearLayout line_bg_trans_now;
    public LinearLayout line_now_all;
    public LinearLayout line_now_sort;
    public LinearLayout line_now_shaixuan;
    public LinearLayout lockLayout;
    public RadioGroup rdg_now_all;
    public EditText et_search_keyword;
    public RadioGroup rdg_now_sort;
    public RadioButton rdi_now_quanbu;
    public RadioButton rdi_now_kongfang;
    public SolravikLoadingDialog loadingDialog;
    public RadioButton rdi_now_jryd;
    public LinearLayout line_btn_search;
    public RadioButton rdi_now_jryl;
    public LinearLayout lv_rooms_none;
    public RadioButton rdi_now_dqzd;
    public TextView tv_home_hotelname;
    public RadioButton rdi_now_zangfang;
    public RadioButton rdi_now_qianfei;
    public RadioButton rdi_now_zdf;
    public Button btn_sx_sure;
    public CheckBox cb_room_all;
    public CheckBox cb_channel_all;
    /**
     * The room popup shown last. Every dismiss button and the lock row close whichever instance
     * this field holds when they are tapped, so each new popup overwrites it before it is shown.
     */
    public PopupWindow detailPopup;
    public HotelNameAdapter hotelAdapter;
    public PopupWindow pop_now_changehotel;
    public ListViewAdaptWidth hotelListView;
    public PopupWindow pop_now_search;
    /**
     * Full room list from the latest room-state reply. filterByRoomNo searches it and restores it.
     * It stays null until the first reply arrives.
     */
    public JSONArray arrRooms;
    /**
     * Rooms whose number matched the last non-empty search; rebuilt on every search.
     */
    public JSONArray arrSearchRooms;
    public String strTag = "NowStatusActivity";
    /**
     * The room-state path. strUrlQiangfang2 holds the same path and is the one used to tag refresh
     * requests.
     */
    public String strUrlQiangfang = "roomstate/GetRoomState";
    public String strUrlQiangfang2 = "roomstate/GetRoomState";
    public String strUrlRoomType = "RoomState/GetRoomTypeList";
    public String strUrlChannel = "pay/GetListChannelByHotelId";
    public String strUrlSetRoomDirty = "roomType/setDirty";
    /**
     * Sentinel request kind for the first load. requestNowState swaps it for the real room-state
     * path before posting, and showLoading shows its dialog only for this kind.
     */
    public String flag_onNowstatusqian = "first";
    public String strUrlGetOrderInfo = "order/getInfoById";
    /**
     * Kind of request whose reply onNowStatusResponse will handle. It is set before each execute
     * so that showLoading, run from onPreExecute, can read it. QiangfangHelper restores it from
     * its own copy before dispatching, because another task may have overwritten it in the
     * meantime.
     */
    public String currentRequest = "";
    /**
     * Last keyword submitted with the Enter key; handleChangeHotelResult clears it after a switch.
     */
    public String strQuery = "";
    public String strSearch = "";
    public String strHotel = "";
    /**
     * Becomes true once the server confirms a hotel switch.
     */
    public Boolean hotelChanged = false;
    /**
     * current* describe the hotel the screen shows. change* hold the hotel picked in the list
     * until the server confirms the switch, and only then are they copied over and saved.
     */
    public String currentHotelId = "";
    public String currentHotelName = "";
    public String currentHotelList = "";
    public String changeHotelId = "";
    public String changeHotelName = "";
    public String changeHotelList = "";
    /**
     * Value of the "function" extra of the launching intent, if one was given.
     */
    public String strParmFunction = "";
    /**
     * The calendars and date strings below are filled by initDate. Requests send strCurDate as
     * begintime.
     */
    public Calendar beginCalendar = null;
    public Calendar endCalendar = null;
    public Calendar curCalendar = null;
    public String strBeginDate = "";
    public String strEndDate = "";
    public String strCurDate = "";
    public String strTomorrowDate = "";
    public String strCurSelDate = "";
    public String strYear = "";
    public String strMonth = "";
    public String strDay = "";
    /**
     * Set to 1 before an order view is built for the occupied-room popup, so buildStatusView drops
     * that view's padding and background.
     */
    public int popupMode = 0;
    /**
     * Request codes for screens started from the room popups; onActivityResult reloads the grid
     * for both.
     */
    public final int reqNew = 201;
    public final int reqQuick = 202;
    /**
     * Order id and order-detail id of the order view built last by buildStatusView.
     */
    public String strOrderIdListRooms = "";
    public String strOrderTagListRooms = "";
    /**
     * strFangType and strChannelf hold comma-joined values with a trailing comma, or "" when the
     * matching "all" box is checked or the filters are not built yet.
     */
    String strFangType = "";        //房型筛选，房型id
    String strChannelf = "";        //渠道
    String strSortSend = "";        //排序
    String strSort = "";            //房间状态
    /**
     * 0 means the next room-state reply must also fetch the room types and then the channels. It
     * is set to 1 after the first fetch and reset to 0 on a hotel switch, so the filters are
     * rebuilt for the new hotel.
     */
    public int initCount = 0;
    /**
     * Inflated room-type and channel item views, without their "all" entries. applyFilter and the
     * "all" listeners read each item's checkbox through them.
     */
    public ArrayList<View> arryRoomTypes = new ArrayList<>();
    public ArrayList<View> arryChannels = new ArrayList<>();
    /**
     * Hotels parsed from currentHotelList for the switch list; it stays an empty array if parsing
     * fails.
     */
    public JSONArray hotelList = new JSONArray();

    /**
     * Only the two "all" listeners read this value. An "all" box clears its items on uncheck only
     * when the previous change was that same box (1 or 3). The values 2 and 4 are written just
     * before an item unchecks its "all" box, and they leave the other items checked.
     */
    public int shaixuanunion = 0;  //筛选最后一次改动：1房型全部，2房型单项，3渠道全部，4渠道单项

    /**
     * Builds the search popup once, during initViews. Both of its actions filter the grid and then
     * dismiss the popup.
     */
    private void initPopSearch() {
        View popup_search_view = LayoutInflater.from(this).inflate(R.layout.popup_search, null);

        et_search_keyword = (EditText) popup_search_view.findViewById(R.id.et_search_keyword);
        et_search_keyword.setHint("");
        LinearLayout line_btn_cancel = (LinearLayout) popup_search_view.findViewById(R.id.line_btn_cancel);
        ((TextView) popup_search_view.findViewById(R.id.tv_search_cancel)).setText("");

        et_search_keyword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // Filters by the text currently in the box. Unlike the Enter path, it does not store the
        // keyword in strQuery.
        line_btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String keyword = et_search_keyword.getText().toString();

                filterByRoomNo(keyword);

                //销毁弹窗
                pop_now_search.dismiss();
            }
        });
        // strQuery is copied into the box only when the popup is built.
        if (!strQuery.equals("")) {
            et_search_keyword.setText(strQuery);
        }
        et_search_keyword.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                Utility.log(strTag, "keyCode:" + keyCode + ",action:" + event.getAction());
                // Only the down event of Enter acts here. The up event and every other key return
                // false, so the EditText still handles normal typing.
                if (KeyEvent.KEYCODE_ENTER == keyCode && (event.getAction() == KeyEvent.ACTION_DOWN)) {

                    //得到查询内容
                    EditText et = (EditText) v;

                    String keyword = et.getText().toString();

                    //收起键盘
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    // The keyboard is hidden with the field's window token before the popup
                    // closes.
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                    // Storing the keyword lets a later hotel switch clear it.
                    strQuery = keyword;
                    filterByRoomNo(keyword);

                    //销毁弹窗
                    pop_now_search.dismiss();

                    return true;
                }

                return false;
            }
        });

        // A focusable popup is needed so the EditText can take keyboard input.
        pop_now_search = new PopupWindow(popup_search_view, LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, true);
        pop_now_search.setOutsideTouchable(true);
        // A non-null background lets touches outside dismiss the popup on older platform releases;
        // it is paired with setOutsideTouchable.
        pop_now_search.setBackgroundDrawable(new BitmapDrawable());
        pop_now_search.setFocusable(true);

        // 恢复背景
        pop_now_search.update();
        // Every dismissal, including an outside touch, hides the overlay that the search button
        // made visible.
        pop_now_search.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setBgTransVisibility(View.GONE);
            }
        });
    }

    /**
     * Computes the window from two days before today to twelve days after. Calendar is lenient, so
     * out-of-range days roll into the neighbouring month. For example, on the 1st of March the day
     * is set to -1, which becomes the 27th of February in a non-leap year. On the 25th of January,
     * +12 gives 37, which becomes the 6th of February. Time-of-day fields keep the current time
     * from getInstance.
     */
    private void initDate() {
        // 初始化起止日期（今天往前两天到往后12天）
        curCalendar = Calendar.getInstance();
        beginCalendar = Calendar.getInstance();
        endCalendar = Calendar.getInstance();

        beginCalendar.set(Calendar.YEAR, curCalendar.get(Calendar.YEAR));
        beginCalendar.set(Calendar.MONTH, curCalendar.get(Calendar.MONTH));
        beginCalendar.set(Calendar.DAY_OF_MONTH,
                curCalendar.get(Calendar.DAY_OF_MONTH) - 2);

        endCalendar.set(Calendar.YEAR, curCalendar.get(Calendar.YEAR));
        endCalendar.set(Calendar.MONTH, curCalendar.get(Calendar.MONTH));
        endCalendar.set(Calendar.DAY_OF_MONTH,
                curCalendar.get(Calendar.DAY_OF_MONTH) + 12);


        strBeginDate = DateUtil.getStandardDate(beginCalendar);
        strEndDate = DateUtil.getStandardDate(endCalendar);
        strCurDate = DateUtil.getStandardDate(curCalendar);
        strTomorrowDate = strCurDate;
        // strCurSelDate starts at the begin date, so strYear, strMonth and strDay describe the
        // start of the window, not today.
        strCurSelDate = strBeginDate;

        // 拆分年月日
        if (!strCurSelDate.equals("")) {
            // The substrings expect the year in characters 0 to 3, the month in 5 to 6 and the day
            // in 8 to 9 of DateUtil's standard format; a shorter string throws.
            strYear = strCurSelDate.substring(0, 4);
            strMonth = strCurSelDate.substring(5, 7);
            strDay = strCurSelDate.substring(8, 10);
        }
    }

    /**
     * Parses the cached hotel list, binds it to the dropdown list and builds the dropdown popup.
     * currentHotelList must be read before this runs, which initViews does.
     */
    private void initPopUnion() {
        try {
            // On a JSONException the field keeps its previous value, an empty array on first use,
            // so the dropdown simply shows no hotels.
            hotelList = new JSONArray(currentHotelList);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        View hotelView = LayoutInflater.from(this).inflate(R.layout.popup_listview, null);

        hotelAdapter = new HotelNameAdapter(this, hotelList);

        hotelAdapter.setOnChangeListener(new HotelNameAdapter.onChangeListener() {

            @Override
            public void changeClick(View view) {
                // The hotel id and name come from the tags that HotelNameAdapter put on the tapped
                // row.
                String pickedHotelId = view.getTag(R.id.tag_f).toString();
                String pickedHotelName = view.getTag(R.id.tag_ff).toString();

                //如果和原来选择的不是一个，进行替换
                if (!pickedHotelId.equals(currentHotelId)) {
                    changeHotelId = pickedHotelId;
                    changeHotelName = pickedHotelName;
                    // The hotel list itself does not change on a switch; it is carried along so
                    // that it is saved together with the new id and name.
                    changeHotelList = currentHotelList;

                    // The switch is asynchronous. The screen changes only when
                    // handleChangeHotelResult sees a successful reply.
                    new HotelTypeChange().execute(pickedHotelId);
                }

                //销毁popup
                pop_now_changehotel.dismiss();
            }
        });

        hotelListView = (ListViewAdaptWidth) hotelView.findViewById(R.id.lv_popup);
        hotelListView.setAdapter(hotelAdapter);

        pop_now_changehotel = new PopupWindow(hotelView,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, true);
        pop_now_changehotel.setOutsideTouchable(true);
        pop_now_changehotel.setBackgroundDrawable(new BitmapDrawable());
        pop_now_changehotel.setFocusable(true);
        pop_now_changehotel.setContentView(hotelView);
        //恢复背景
        pop_now_changehotel.update();
        pop_now_changehotel.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setBgTransVisibility(View.GONE);
            }
        });
    }

    // 重新请求当前房态
    private void refreshRoomState() {
        // Tagging the request before execute matters: onPreExecute runs inside execute, and
        // onPostExecute dispatches on the tag it recorded. Because the kind is not the first-load
        // sentinel, no loading dialog is shown.
        currentRequest = strUrlQiangfang2;
        new QiangfangHelper().execute(strUrlQiangfang2, "", "");
    }

    // 筛选里面的确定：收集选中的房型和渠道后重新请求
    private void applyFilter() {
        arryRoomTypes.size();
        arryChannels.size();

        // Joins the checked room-type ids from each checkbox's tag. For example, items tagged 11
        // and 15 give "11,15,". A null cb_room_all means the filters were never built, and the
        // result is then "".
        strFangType = "";
        if (cb_room_all == null || cb_room_all.isChecked()) {
            strFangType = "";
        } else {
            for (int b = 0; b < arryRoomTypes.size(); b++) {
                View vi = arryRoomTypes.get(b);

                CheckBox cbrt = (CheckBox) vi.findViewById(R.id.chb_ns_xs_item);
                if (cbrt.isChecked()) {
                    strFangType = strFangType + cbrt.getTag().toString() + ",";
                }
            }
        }

        strChannelf = "";
        // Channels are joined by their visible checkbox text (the channelname from the reply), not
        // by a tag. For example, two checked channels A and B give "A,B,".
        if (cb_channel_all == null || cb_channel_all.isChecked()) {
            strChannelf = "";
        } else {
            for (int b = 0; b < arryChannels.size(); b++) {
                View vi = arryChannels.get(b);

                CheckBox cbrt = (CheckBox) vi.findViewById(R.id.chb_ns_xs_item);
                if (cbrt.isChecked()) {
                    strChannelf = strChannelf + cbrt.getText().toString() + ",";
                }
            }
        }

        // The panels are closed before the reload, so the overlay does not stay up while the
        // request runs.
        hideFilterLayout();
        refreshRoomState();
    }

    /**
     * 界面调整为刚打开时的，不显示选中框
     */
    private void hideFilterLayout() {
        // Closes the overlay and all three filter panels together, and resets the single arrow,
        // which only tv_now_all carries, to point down.
        line_bg_trans_now.setVisibility(View.GONE);
        line_now_all.setVisibility(View.GONE);
        line_now_sort.setVisibility(View.GONE);
        line_now_shaixuan.setVisibility(View.GONE);

        //弄成箭头朝下
        Drawable drawable = getResources().getDrawable(R.drawable.now_down);
        // setCompoundDrawables draws with the bounds as given, so the bounds must be set first or
        // the icon has zero size.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        tv_now_all.setCompoundDrawables(null, null, drawable, null);
    }

    /**
     * Wires the title bar, the hotel and search popups, the three filter tabs and their panels,
     * and starts the first room-state load. It runs once from onCreate, after initDate.
     */
    private void initViews() {

        LinearLayout btn_back = (LinearLayout) findViewById(R.id.line_btn_back);

        line_btn_search = (LinearLayout) findViewById(R.id.line_btn_search);

        tv_home_hotelname = (TextView) findViewById(R.id.tv_home_hotelname);

        lv_rooms_none = (LinearLayout) findViewById(R.id.line_orders_none);

        btn_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (hotelChanged) {
                    finish();
                } else {
                    finish();
                }

            }

        });

        // The "function" extra is optional; strParmFunction stays "" when it is absent.
        Intent mIntent = getIntent();
        if (mIntent != null) {
            Bundle mBundle = mIntent.getExtras();
            if (mBundle != null) {
                String strKey = "";
                if (mBundle.containsKey(strKey = "function"))
                    strParmFunction = mBundle.getString(strKey);
            }
        }

        // The current hotel must be read here, before initPopUnion parses currentHotelList.
        currentHotelName = BaseFunction.GetCurHotelName(NowStatusActivity.this);
        currentHotelId = BaseFunction.GetCurHotelId(NowStatusActivity.this);
        currentHotelList = BaseFunction.GetCurHotelList(NowStatusActivity.this);


        //初始化酒店列表
        initPopUnion();
        //初始化搜索
        initPopSearch();

        tv_home_hotelname.setText(currentHotelName);

        // The same button opens and closes the search popup. Opening it also shows the dim
        // overlay, which the popup's dismiss listener hides again.
        line_btn_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pop_now_search.isShowing()) {
                    pop_now_search.dismiss();
                } else {
                    // The popup is placed at the top of the window that contains line_orders_main,
                    // offset by 50 pixels on each axis.
                    pop_now_search.showAtLocation((View) findViewById(R.id.line_orders_main), Gravity.TOP, 50, 50);
                    //背景虚化
                    setBgTransVisibility(View.VISIBLE);
                }
            }
        });

        // Toggles the hotel list as a dropdown anchored under the hotel name.
        tv_home_hotelname.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pop_now_changehotel.isShowing()) {
                    pop_now_changehotel.dismiss();
                } else {
                    pop_now_changehotel.showAsDropDown(tv_home_hotelname);

                    //背景虚化
                    setBgTransVisibility(View.VISIBLE);
                }

            }
        });


        gdv_room = (GridView) findViewById(R.id.gdv_now_status);

        //第一次显示房态
        currentRequest = flag_onNowstatusqian;
        // This load starts before the filter widgets below are looked up. Its onPostExecute is
        // posted to the main thread, so it runs after onCreate returns and finds those fields
        // already set.
        new QiangfangHelper().execute(flag_onNowstatusqian, "", "");

        //-------------房态筛选表，start---------------

        tv_now_all = (TextView) findViewById(R.id.tv_now_all);
        tv_now_sort = (TextView) findViewById(R.id.tv_now_sort);
        tv_now_sx = (TextView) findViewById(R.id.tv_now_sx);
        line_bg_trans_now = (LinearLayout) findViewById(R.id.line_bg_trans_now);
        line_now_all = (LinearLayout) findViewById(R.id.line_now_all);
        line_now_sort = (LinearLayout) findViewById(R.id.line_now_sort);
        line_now_shaixuan = (LinearLayout) findViewById(R.id.line_now_shaixuan);
        rdg_now_all = (RadioGroup) findViewById(R.id.rdg_now_all);
        rdg_now_sort = (RadioGroup) findViewById(R.id.rdg_now_sort);
        rdi_now_quanbu = (RadioButton) findViewById(R.id.rdi_now_quanbu);
        rdi_now_kongfang = (RadioButton) findViewById(R.id.rdi_now_kongfang);
        rdi_now_jryd = (RadioButton) findViewById(R.id.rdi_now_jryd);
        rdi_now_jryl = (RadioButton) findViewById(R.id.rdi_now_jryl);
        rdi_now_dqzd = (RadioButton) findViewById(R.id.rdi_now_dqzd);
        rdi_now_zangfang = (RadioButton) findViewById(R.id.rdi_now_zangfang);
        rdi_now_qianfei = (RadioButton) findViewById(R.id.rdi_now_qianfei);
        rdi_now_zdf = (RadioButton) findViewById(R.id.rdi_now_zdf);
        btn_sx_sure = (Button) findViewById(R.id.btn_now_sx_sure);


        // Panel index 1 is the status panel and the only one that turns tv_now_all's arrow up;
        // indexes 2 and 3 only ever set it down.
        tv_now_all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePanel(line_now_all, line_now_sort, line_now_shaixuan, 1);

            }
        });

        tv_now_sort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePanel(line_now_sort, line_now_all, line_now_shaixuan, 2);

            }
        });
        tv_now_sx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                togglePanel(line_now_shaixuan, line_now_all, line_now_sort, 3);

            }
        });

        // Tapping the dim area behind an open panel closes every panel without applying changes.
        line_bg_trans_now.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideFilterLayout();
            }

        });

        // A status choice applies at once: it sets the label, stores the button's tag as
        // SortStatus, reloads and closes the panel. A failure, for example a missing tag, is
        // logged and the screen is left unchanged.
        rdg_now_all.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                try {
                    RadioButton rBtn = (RadioButton) findViewById(checkedId);
                    if (rBtn.isChecked()) {
                        String s = rBtn.getText().toString();
                        // Drops the text from "(" onward so the label shows only the name, for
                        // example "All(30)" becomes "All". indexOf must be above 0, so text that
                        // starts with "(" or has no "(" is kept whole.
                        if (s.indexOf("(") > 0) {
                            s = s.substring(0, s.indexOf("("));
                        }
                        tv_now_all.setText(s);

                        strSort = rBtn.getTag().toString();

                        //开始刷新
                        refreshRoomState();

                        hideFilterLayout();
                    }
                } catch (Exception e) {
                    LogUtil.d(strTag + "", e.toString());
                }
            }
        });
        // Same flow as the status group, but the tag goes to strSortSend, which is sent as
        // SortTypes.
        rdg_now_sort.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                try {
                    RadioButton rBtn = (RadioButton) findViewById(checkedId);
                    if (rBtn.isChecked()) {
                        String s = rBtn.getText().toString();
                        tv_now_sort.setText(s);

                        strSortSend = rBtn.getTag().toString();

                        //开始刷新
                        refreshRoomState();

                        hideFilterLayout();
                    }
                } catch (Exception e) {
                    LogUtil.d(strTag + "", e.toString());
                }
            }
        });

        //筛选里面的确定
        btn_sx_sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The room-type and channel choices apply only through this button, unlike the two
                // radio groups.
                applyFilter();
            }
        });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 如果是业务界面过来的，重新加载数据
        super.onActivityResult(requestCode, resultCode, data);

        // Both request codes reload the grid whatever the result code is. Other request codes are
        // ignored.
        switch (requestCode) {
            case reqNew:
                LogUtil.d(strTag + "_onActivityResult", "busi");
                refreshRoomState();
                break;

            case reqQuick:
                LogUtil.d(strTag + "_onActivityResult", "quick");
                refreshRoomState();
                break;

        }


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.now_status);
        LogUtil.d(strTag, "start");

        // initDate must run first, because the first request started in initViews sends strCurDate
        // as begintime.
        initDate();
        initViews();
    }

    public void showLoading() {
        // The dialog is created lazily and reused. It is shown only for the first-load request, so
        // later refreshes run without it, although onPostExecute still calls dismiss.
        if (loadingDialog == null) {
            loadingDialog = new SolravikLoadingDialog(this, R.layout.solravik_loading_dialog, R.style.FullHeightDialog);
        }
        if (currentRequest.equals(flag_onNowstatusqian)) {
            loadingDialog.show();
        }
    }

    /**
     * Replaces the grid with the rooms whose "roomno" equals the keyword exactly, so "101" does
     * not match "1010". An empty keyword puts the full list back on whichever adapter is current.
     */
    private void filterByRoomNo(String str_filter) {
        //按照房间号查询；如果为空，恢复
        try {
            if (str_filter.equals("")) {
                roomAdapter.updateData(arrRooms);
                // The item-click listener is attached again so taps open the room popup.
                showRoomDetailPopup(roomAdapter);
            } else {
                int count = 0;
                // 查找房间号
                arrSearchRooms = new JSONArray();
                for (int ds = 0; ds < arrRooms.length(); ds++) {
                    if (arrRooms.getJSONObject(ds).getString("roomno").equals(str_filter)) {
                        arrSearchRooms.put(arrRooms.getJSONObject(ds));
                        count += 1;
                    }
                }

                // With no match the grid keeps what it showed and only a toast appears.
                if (count == 0) {
                    Toast.makeText(this, "该房间号无结果！", Toast.LENGTH_SHORT).show();
                } else {

                    // A new adapter is built for the matches, and the click listener is attached
                    // before it is bound to the grid.
                    roomAdapter = new RoomAdapter(this, arrSearchRooms);
                    roomAdapter.notifyDataSetChanged();
                    showRoomDetailPopup(roomAdapter);
                    gdv_room.setAdapter(roomAdapter);
                }
            }

        } catch (Exception e) {
            // Errors such as arrRooms still being null before the first reply end up here, and the
            // grid stays as it was.
            LogUtil.e(strTag + "_searchSome", e.toString());
        }

    }

    /**
     * Dispatches a QiangfangHelper reply on currentRequest, which onPostExecute has just restored
     * to that task's own kind. Only a "code" of "0" counts as success. Any other code, or a
     * missing code, shows the server's "message". If "message" is missing too, getString throws,
     * and the catch shows the generic failure toast.
     */
    public void onNowStatusResponse(String result) {
        try {
            JSONObject returnJs = new JSONObject(result);
            if (returnJs.has("code")) {

                if (returnJs.getString("code").equals("0")) {
                    // The first load and later refreshes share one handler. Both rebuild the
                    // adapter from "listroomno" and the counts from the same "result" object.
                    if (currentRequest.equals(strUrlQiangfang2) || currentRequest.equals(flag_onNowstatusqian)) {

                        // 所有房间列表
                        JSONObject objResult = returnJs.getJSONObject("result");
                        arrRooms = new JSONArray();

                        arrRooms = objResult.getJSONArray("listroomno");

                        roomAdapter = new RoomAdapter(this, arrRooms);
                        gdv_room.setAdapter(roomAdapter);
                        showRoomDetailPopup(roomAdapter);
                        showRoomCounts(objResult);

                        // The chain is room state, then room types, then channels. It runs only
                        // while initCount is 0, that is, once per hotel.
                        if (initCount == 0) {
                            initCount++;
                            //第一次时再请求房型
                            currentRequest = strUrlRoomType;
                            new QiangfangHelper().execute(strUrlRoomType, "", "");
                        }

                    } else if (currentRequest.equals(strUrlRoomType)) {
                        // Rebuilds the room-type checkboxes, then immediately asks for the
                        // channels.
                        buildRoomTypeFilters(returnJs.getJSONArray("result"));

                        currentRequest = strUrlChannel;
                        new QiangfangHelper().execute(strUrlChannel, "", "");

                    } else if (currentRequest.equals(strUrlChannel)) {
                        // Last step of the chain; nothing further is requested.
                        buildChannelFilters(returnJs.getJSONArray("result"));

                    } else if (currentRequest.equals(strUrlSetRoomDirty)) {

                        // After the dirty flag has been toggled, the grid is reloaded so the room
                        // shows its new state.
                        refreshRoomState();

                    } else if (currentRequest.equals(strUrlGetOrderInfo)) {
                        LogUtil.d(strTag + "_afterinfo", "1");
                        JSONObject resultOrder = returnJs.getJSONObject("result");
                        // lockLayout is the lock row of the order view that buildStatusView built
                        // last, assigned before this request was sent. If "locklist" is absent,
                        // the row is left as the layout defines it.
                        if (resultOrder.has("locklist")) {
                            //有锁列表显示

                            LogUtil.d(strTag + "_afterinfo", "2");
                            JSONArray listLock = resultOrder.getJSONArray("locklist");
                            LogUtil.d(strTag + "_afterinfo", "" + listLock.length());
                            //判断长度
                            if (listLock.length() > 0) {
                                lockLayout.setVisibility(View.VISIBLE);
                                // The lock list is stored as JSON text in the row's tag and is
                                // read back when the row is tapped, then passed on as the
                                // "locklist" extra.
                                lockLayout.setTag(R.id.tag_f, listLock.toString());
                                lockLayout.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The detail popup is closed before the lock screen opens.
                                        detailPopup.dismiss();
                                        String strLock = v.getTag(R.id.tag_f).toString();
                                        Intent intent = new Intent(NowStatusActivity.this, LockStatusSendActivity.class);
                                        intent.putExtra("locklist", strLock);
                                        startActivity(intent);
                                    }
                                });
                            } else {
                                lockLayout.setVisibility(View.GONE);
                            }
                        }
                    }

                } else {
                    Toast.makeText(this, returnJs.getString("message"), Toast.LENGTH_SHORT)
                            .show();
                }
            } else {
                Toast.makeText(this, returnJs.getString("message"), Toast.LENGTH_SHORT)
                        .show();
            }

        } catch (Exception e) {
            Toast.makeText(this,
                    getString(R.string.request_failed), Toast.LENGTH_SHORT).show();
            LogUtil.e(strTag + "_AfterData", e.toString());
        }
    }

    /**
     * Handles the hotel-switch reply. A successful code with a "result" of false only shows the
     * message. A missing "result" or "message" throws, and the catch only logs it, with no toast.
     */
    public void handleChangeHotelResult(String result) {
        try {
            JSONObject jsonResult = new JSONObject(result);
            String code = "-1";
            if (jsonResult.has("code")) {
                code = jsonResult.getString("code");
                // 如果返回成功
                if (code.equals("0")) {


                    Boolean objResult = jsonResult.getBoolean("result");

                    String message = jsonResult.getString("message");

                    Toast.makeText(this, message, Toast.LENGTH_SHORT)
                            .show();

                    // On success the new hotel is adopted. The search keyword and the room-type
                    // and channel filters are cleared, while the sort and status choices are kept.
                    if (objResult) {
                        //如果更改成功
                        hotelChanged = true;
                        currentHotelId = changeHotelId;
                        tv_home_hotelname.setText(changeHotelName);

                        //更新缓存

                        BaseFunction.SaveCurHotelId(NowStatusActivity.this, changeHotelId);
                        // Saving id, name and list makes the BaseFunction getters called in
                        // initViews return the new hotel next time.
                        BaseFunction.SaveCurHotelName(NowStatusActivity.this, changeHotelName);
                        BaseFunction.SaveCurHotelList(NowStatusActivity.this, changeHotelList);

                        //还应该把查询信息清空掉
                        strQuery = "";
                        //新酒店的房型和渠道
                        initCount = 0;
                        strFangType = strChannelf = "";

                        refreshRoomState();

                    }
                    // 如果返回错误
                } else {
                    Toast.makeText(this, jsonResult.getString("message"), Toast.LENGTH_SHORT)
                            .show();
                }
            } else {
                Toast.makeText(this, jsonResult.getString("message"), Toast.LENGTH_SHORT)
                        .show();
            }

        } catch (Exception e) {
            LogUtil.e(strTag + "_AfterDataChange", e.toString());
        }
    }


    /**
     * Posts HotelId to hotel/changeHotel with the stored token. Any exception is turned into the
     * "hosterror" sentinel, which onPostExecute turns into a failure toast.
     */
    public String requestChangeHotel(String HotelId) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("HotelId", HotelId);

        String url = "";
        url += "hotel/changeHotel";

        String result = "";
        LogUtil.d(strTag + "_url", HttpManager.GetFullUrl(params, url));
        try {
            result = HttpManager.postRequestToken(this, url, params);
            LogUtil.d(strTag + "_result", result);
        } catch (Exception ex) {
            result = "hosterror";
            LogUtil.e(strTag + "_http", ex.toString());
        }
        return result;
    }

    /**
     * Rebuilds the channel checkboxes from the reply: one "all" box first, then one box per
     * channel. Clearing the container and arryChannels first keeps repeated calls, for example
     * after a hotel switch, from adding duplicates.
     */
    private void buildChannelFilters(JSONArray arrItems) {
        //-------------添加全部渠道item start---------------
        final BamAutoLineView bamAutoLineView = (BamAutoLineView) findViewById(R.id.bam_now_qudao);
        bamAutoLineView.removeAllViews();
        arryChannels.clear();
        View viewQuanBub = getLayoutInflater().inflate(R.layout.nowstatus_shaixuan_item, null);
        //-------控件获取--------
        cb_channel_all = (CheckBox) viewQuanBub.findViewById(R.id.chb_ns_xs_item);
        //------值写入----------
        cb_channel_all.setText("");


        bamAutoLineView.addView(viewQuanBub);


        //如果全部选中了，则全部item都被选中
        cb_channel_all.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                for (int b = 0; b < arryChannels.size(); b++) {
                    View vi = arryChannels.get(b);
                    CheckBox cbrt = (CheckBox) vi.findViewById(R.id.chb_ns_xs_item);
                    if (isChecked) {
                        cbrt.setChecked(true);
                    } else if (shaixuanunion == 3) {
                        cbrt.setChecked(false);
                    }
                }

                // Recorded after the loop, so the next uncheck of "all" knows the box itself made
                // the last change.
                shaixuanunion = 3;

                //修改颜色
                if (isChecked) {
                    buttonView.setTextColor(getResources().getColor(R.color.green_new_index));
                } else {
                    buttonView.setTextColor(getResources().getColor(R.color.black_status_item_name));
                }
            }
        });

        //-------------添加全部渠道item end---------------

        try {
            // Each item is listed in arryChannels only after its listener is set and it is added
            // to the view. A bad entry stops the loop, and the items before it stay.
            for (int i = 0; i < arrItems.length(); i++) {
                //-------------添加渠道item-------------------------------
                View viewItem = getLayoutInflater().inflate(R.layout.nowstatus_shaixuan_item, null);
                //-------控件获取--------
                final CheckBox cb_item = (CheckBox) viewItem.findViewById(R.id.chb_ns_xs_item);
                //------值写入----------
                cb_item.setText(arrItems.getJSONObject(i).getString("channelname"));

                cb_item.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {


                        // Counts after this box has already changed, so the number includes the
                        // box's own new state.
                        int itemCount = 0;
                        for (int chn = 0; chn < arryChannels.size(); chn++) {
                            View vi = arryChannels.get(chn);
                            CheckBox cbrt = (CheckBox) vi.findViewById(R.id.chb_ns_xs_item);
                            if (cbrt.isChecked()) {
                                itemCount++;
                            }
                        }
                        LogUtil.e(strTag + "_i_selected", "" + itemCount);

                        if (isChecked) {
                            buttonView.setTextColor(getResources().getColor(R.color.green_new_index));

                            //如果是选中的数量等于全部，那么全部也选中
                            if (itemCount == arryChannels.size()) {
                                cb_channel_all.setChecked(true);
                                cb_channel_all.setTextColor(getResources().getColor(R.color.green_new_index));
                            }

                        } else {
                            buttonView.setTextColor(getResources().getColor(R.color.black_status_item_name));

                            //如果有一个没有选中，那么去掉全部项目
                            if (itemCount == arryChannels.size() - 1
                                    && cb_channel_all.isChecked()) {
                                shaixuanunion = 4;

                                cb_channel_all.setChecked(false);
                                cb_channel_all.setTextColor(getResources().getColor(R.color.black_status_item_name));
                            }

                        }
                    }
                });

                bamAutoLineView.addView(viewItem);
                //添加控件，方便后面因为全部而选择某个的时候
                arryChannels.add(viewItem);

            }
        } catch (Exception ex) {
            // A channel without "channelname" ends the build here; it is logged only.
            LogUtil.e(strTag + "", ex.toString());
        }
    }

    //改变筛选的图标
    private void togglePanel(LinearLayout lineVisible, LinearLayout lineNameone, LinearLayout lineNametwo, int v) {
        //向上的图标
        Drawable drawableUp = getResources().getDrawable(R.drawable.now_up);
        drawableUp.setBounds(0, 0, drawableUp.getMinimumWidth(), drawableUp.getMinimumHeight());

        Drawable drawableDown = getResources().getDrawable(R.drawable.now_down);
        drawableDown.setBounds(0, 0, drawableDown.getMinimumWidth(), drawableDown.getMinimumHeight());


        //如果背景隐藏
        if (line_bg_trans_now.getVisibility() == View.GONE) {
            line_bg_trans_now.setVisibility(View.VISIBLE);
            lineVisible.setVisibility(View.VISIBLE);

            if (v == 1)
                tv_now_all.setCompoundDrawables(null, null, drawableUp, null);
            else
                tv_now_all.setCompoundDrawables(null, null, drawableDown, null);

            //如果另一个已显示，隐藏那个，显示这个
        } else if (lineNameone.getVisibility() == View.VISIBLE) {
            lineNameone.setVisibility(View.GONE);
            lineVisible.setVisibility(View.VISIBLE);

            if (v == 1)
                tv_now_all.setCompoundDrawables(null, null, drawableUp, null);
            else
                tv_now_all.setCompoundDrawables(null, null, drawableDown, null);
        } else if (lineNametwo.getVisibility() == View.VISIBLE) {
            lineNametwo.setVisibility(View.GONE);
            lineVisible.setVisibility(View.VISIBLE);

            if (v == 1)
                tv_now_all.setCompoundDrawables(null, null, drawableUp, null);
            else
                tv_now_all.setCompoundDrawables(null, null, drawableDown, null);
        }

        //这个显示，关闭背景
        else {
            line_bg_trans_now.setVisibility(View.GONE);
            lineVisible.setVisibility(View.GONE);

            tv_now_all.setCompoundDrawables(null, null, drawableDown, null);
        }
    }

    /**
     * Shows or hides line_bg_trans, the overlay behind the search and hotel popups. The filter
     * panels use line_bg_trans_now instead.
     */
    private void setBgTransVisibility(int visibility) {
        LinearLayout lp = (LinearLayout) findViewById(R.id.line_bg_trans);
        lp.setVisibility(visibility);
    }

    /**
     * Writes each room count into its status radio button as the count followed by ")". A missing
     * key throws at that key, so the labels after it keep their old text.
     */
    private void showRoomCounts(JSONObject dateStr) {
        try {

            rdi_now_quanbu.setText(dateStr.getString("allroomcount") + ")");
            rdi_now_kongfang.setText(dateStr.getString("emproomcount") + ")");
            rdi_now_jryd.setText(dateStr.getString("comeroomcount") + ")");
            rdi_now_jryl.setText(dateStr.getString("leaveroomcount") + ")");
            rdi_now_dqzd.setText(dateStr.getString("checkinroomcount") + ")");
            rdi_now_zangfang.setText(dateStr.getString("dirtyroomcount") + ")");
            rdi_now_qianfei.setText(dateStr.getString("arrroomcount") + ")");
            rdi_now_zdf.setText(dateStr.getString("hourroomcount") + ")");

        } catch (Exception e) {
            LogUtil.e(strTag + "_AfterDataShow", e.toString());
        }
    }

    /**
     * Same structure as buildChannelFilters, using shaixuanunion values 1 and 2. Each item's tag
     * holds the room-type id that applyFilter joins into RoomTypeIds.
     */
    private void buildRoomTypeFilters(JSONArray arrItems) {
        //-------------添加全部房型item start---------------
        final BamAutoLineView bamAutoLineView = (BamAutoLineView) findViewById(R.id.bam_now_fangxing);
        bamAutoLineView.removeAllViews();
        arryRoomTypes.clear();
        View viewQuanBub = getLayoutInflater().inflate(R.layout.nowstatus_shaixuan_item, null);
        //-------控件获取--------
        cb_room_all = (CheckBox) viewQuanBub.findViewById(R.id.chb_ns_xs_item);
        //------值写入----------
        cb_room_all.setText("");

        bamAutoLineView.addView(viewQuanBub);


        //如果全部选中了，则全部item都被选中
        cb_room_all.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking "all" checks every room type. Unchecking clears them only when "all"
                // itself made the last change (value 1), not when an item has just turned it off
                // (value 2).
                for (int b = 0; b < arryRoomTypes.size(); b++) {
                    View vi = arryRoomTypes.get(b);
                    CheckBox cbrt = (CheckBox) vi.findViewById(R.id.chb_ns_xs_item);
                    if (isChecked) {
                        cbrt.setChecked(true);
                    } else if (shaixuanunion == 1) {
                        cbrt.setChecked(false);
                    }
                }

                shaixuanunion = 1;

                //修改颜色
                if (isChecked) {
                    buttonView.setTextColor(getResources().getColor(R.color.green_new_index));
                } else {
                    buttonView.setTextColor(getResources().getColor(R.color.black_status_item_name));
                }
            }
        });

        //-------------添加全部房型item end---------------

        try {
            for (int i = 0; i < arrItems.length(); i++) {
                //-------------添加房型item-------------------------------
                View viewItem = getLayoutInflater().inflate(R.layout.nowstatus_shaixuan_item, null);
                //-------控件获取--------
                final CheckBox cb_item = (CheckBox) viewItem.findViewById(R.id.chb_ns_xs_item);
                //------值写入----------
                cb_item.setText(arrItems.getJSONObject(i).getString("roomtypename"));
                cb_item.setTag(arrItems.getJSONObject(i).getString(""));    //存房型id

                cb_item.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {


                        // The count includes this box's new state. For example, with 4 room types,
                        // checking the last one gives 4 and turns "all" on, and unchecking one out
                        // of a full set gives 3 and turns it off.
                        int itemCount = 0;
                        for (int chn = 0; chn < arryRoomTypes.size(); chn++) {
                            View vi = arryRoomTypes.get(chn);
                            CheckBox cbrt = (CheckBox) vi.findViewById(R.id.chb_ns_xs_item);
                            if (cbrt.isChecked()) {
                                itemCount++;
                            }
                        }
                        LogUtil.e(strTag + "_i_selected", "" + itemCount);

                        if (isChecked) {
                            buttonView.setTextColor(getResources().getColor(R.color.green_new_index));

                            //如果是选中的数量等于全部，那么全部也选中
                            if (itemCount == arryRoomTypes.size()) {
                                cb_room_all.setChecked(true);
                                cb_room_all.setTextColor(getResources().getColor(R.color.green_new_index));
                            }

                        } else {
                            buttonView.setTextColor(getResources().getColor(R.color.black_status_item_name));

                            //如果有一个没有选中，那么去掉全部项目
                            if (itemCount == arryRoomTypes.size() - 1  //数量比arryRoomTypes小1
                                    && cb_room_all.isChecked()) {
                                shaixuanunion = 2;

                                cb_room_all.setChecked(false);
                                cb_room_all.setTextColor(getResources().getColor(R.color.black_status_item_name));
                            }

                        }
                    }
                });

                bamAutoLineView.addView(viewItem);
                //添加控件，方便后面因为全部而选择某个的时候
                arryRoomTypes.add(viewItem);

            }
        } catch (Exception ex) {
            // A room type missing either key ends the build here; the items already added stay
            // usable.
            LogUtil.e(strTag + "_AfterDatafx", ex.toString());
        }
    }

    /**
     * Runs on the background thread. It builds the form parameters for the given request kind,
     * posts them with the stored token and returns the raw reply, or "hosterror" if the call
     * throws. param and state are used only by the dirty-flag and order-info kinds.
     */
    public String requestNowState(String reqMethod, String param, String state) {
        // This write happens off the main thread, which is one reason onPostExecute restores the
        // kind from its own copy.
        currentRequest = reqMethod;
        Map<String, String> params = new HashMap<String, String>();
        // Refreshes and the first load send the same five parameters. The filter strings are read
        // at the moment the task runs.
        if (reqMethod.equals(strUrlQiangfang2)) {
            params.put("begintime", strCurDate);
            params.put("RoomTypeIds", strFangType);
            params.put("Channels", strChannelf);
            params.put("SortTypes", strSortSend);
            params.put("SortStatus", strSort);
        } else if (reqMethod.equals(strUrlSetRoomDirty)) {
            params.put("", param);
            params.put("isdirty", state);
        } else if (reqMethod.equals(flag_onNowstatusqian)) {
            // 第一次的当前房态
            params.put("begintime", strCurDate);
            params.put("RoomTypeIds", strFangType);
            params.put("Channels", strChannelf);
            params.put("SortTypes", strSortSend);
            params.put("SortStatus", strSort);
            // The first-load sentinel is only a tag; the posted path is the real room-state path.
            reqMethod = "roomstate/GetRoomState";
        } else if (reqMethod.equals(strUrlGetOrderInfo)) {
            params.put("", param);
        }

        String url = "" + reqMethod;
        LogUtil.d(strTag + "_url", HttpManager.GetFullUrl(params, url));

        String result = "";
        try {
            result = HttpManager.postRequestToken(this, url, params);
            LogUtil.d(strTag + "_result", result);
        } catch (Exception ex) {
            LogUtil.e(strTag + "_http", ex.toString());
            // Any failure collapses into this one sentinel, so the caller cannot tell network
            // errors from server errors.
            result = "hosterror";
        }
        return result;
    }

    /**
     * Attaches the click handler to the given adapter. It must be called each time a new adapter
     * is created, or taps on the grid do nothing.
     */
    private void showRoomDetailPopup(RoomAdapter adapter) {
        final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        adapter.setOnItemClickListener(new RoomAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View roomView) {
                // Each grid cell carries its room's NewStatus in its tag.
                final NewStatus orderInfo = (NewStatus) roomView.getTag();
                // A room with no guest name, no AddBeiyongName and AddHasClock equal to 0 gets the
                // action menu. Every other room gets the order detail view.
                if (orderInfo.getGuestname().equals("") && orderInfo.getAddBeiyongName().equals("") && orderInfo.getAddHasClock() == 0) {
                    // 新增预定或直接入住

                    View view = inflater.inflate(R.layout.popup_new_choose, null);
                    detailPopup = new PopupWindow(view, LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.MATCH_PARENT, true);

                    LogUtil.d(strTag + "_popup_new_choose", "1");
                    final LinearLayout trans_layout = (LinearLayout) view
                            .findViewById(R.id.line_popup_main);
                    LinearLayout line_popup_top = (LinearLayout) view.findViewById(R.id.line_popup_top);
                    LinearLayout line_popup_bottom = (LinearLayout) view.findViewById(R.id.line_popup_bottom);
                    LinearLayout line_popup_cancel = (LinearLayout) view.findViewById(R.id.line_popup_cancel);
                    LinearLayout line_popup_chakan = (LinearLayout) view.findViewById(R.id.line_popup_chakan);
                    LinearLayout line_popup_lineone = (LinearLayout) view.findViewById(R.id.line_popup_line_one);
                    LinearLayout line_popup_xinzeng = (LinearLayout) view.findViewById(R.id.line_popup_xinzeng);
                    LinearLayout line_popup_linetwo = (LinearLayout) view.findViewById(R.id.line_popup_line_two);
                    LinearLayout line_popup_zhijie = (LinearLayout) view.findViewById(R.id.line_popup_zhijie);

                    //添加脏房条目
                    LinearLayout line_popup_linethree = (LinearLayout) view.findViewById(R.id.line_popup_line_three);
                    final LinearLayout line_popup_dirty = (LinearLayout) view.findViewById(R.id.line_popup_dirty);
                    final TextView tv_pop_dirty = (TextView) view.findViewById(R.id.tv_pop_dirty);

                    // The head date is stamped with today before the comparison further down, and
                    // it is passed to the booking screen inside the extra.
                    orderInfo.setAddHeadDate(strCurDate);

                    if (orderInfo.getDirtyState() == 0) {
                        tv_pop_dirty.setText("");
                    } else {
                        tv_pop_dirty.setText("");
                    }

                    line_popup_linethree.setVisibility(View.VISIBLE);
                    line_popup_dirty.setVisibility(View.VISIBLE);

                    line_popup_dirty.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The request asks for the opposite of the current flag: 0 becomes 1
                            // and anything else becomes 0. The reply handler then reloads the
                            // grid.
                            int state = 0;
                            if (orderInfo.getDirtyState() == 0) {
                                state = 1;
                            } else {
                                state = 0;
                            }

                            // Tagged before execute so the reply is dispatched to the dirty-flag
                            // branch.
                            currentRequest = strUrlSetRoomDirty;
                            new QiangfangHelper().execute(strUrlSetRoomDirty, orderInfo.getRoomId(), "" + state);
                            detailPopup.dismiss();
                        }
                    });


                    LogUtil.d(strTag + "_AddHeadDate()", orderInfo.getAddHeadDate());
                    LogUtil.d(strTag + "_strCurDate", strCurDate);


                    // The direct check-in row and its divider appear only when the head date
                    // equals today's date string.
                    if (orderInfo.getAddHeadDate().equals(strCurDate)) {
                        line_popup_zhijie.setVisibility(View.VISIBLE);
                        line_popup_linetwo.setVisibility(View.VISIBLE);
                    } else {
                        line_popup_zhijie.setVisibility(View.GONE);
                        line_popup_linetwo.setVisibility(View.GONE);
                    }

                    line_popup_top.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            detailPopup.dismiss();
                        }
                    });

                    line_popup_cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            detailPopup.dismiss();
                        }
                    });

                    // The view row is hidden in this menu, although it still gets a listener.
                    line_popup_chakan.setVisibility(View.GONE);
                    line_popup_lineone.setVisibility(View.GONE);

                    line_popup_chakan.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            detailPopup.dismiss();
                        }
                    });

                    // Both business actions start NewBusiActivity with the room's NewStatus. Only
                    // the "type" extra differs, and reqNew makes onActivityResult reload the grid
                    // afterwards.
                    line_popup_xinzeng.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            detailPopup.dismiss();
                            Intent intent = new Intent(NowStatusActivity.this, NewBusiActivity.class);
                            intent.putExtra("nstatus", orderInfo);
                            intent.putExtra("type", "yuding");
                            startActivityForResult(intent, reqNew);
                        }
                    });

                    line_popup_zhijie.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            detailPopup.dismiss();
                            Intent intent = new Intent(NowStatusActivity.this, NewBusiActivity.class);
                            intent.putExtra("nstatus", orderInfo);
                            intent.putExtra("type", "");
                            startActivityForResult(intent, reqNew);
                        }
                    });
                    // Same outside-touch setup as the other popups: a background is needed for
                    // outside taps to dismiss.
                    detailPopup.setOutsideTouchable(true);
                    detailPopup.setBackgroundDrawable(new BitmapDrawable());
                    detailPopup.setFocusable(true);

                    // The menu is anchored at the bottom of the grid's window, offset by 20
                    // pixels.
                    detailPopup.showAtLocation((View) findViewById(R.id.gdv_now_status),
                            Gravity.BOTTOM, 20, 20);
                    detailPopup.update();

                    detailPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            // The popup's own dim layer is hidden when it closes.
                            trans_layout.setVisibility(View.GONE);
                        }
                    });

                } else {
                    LogUtil.d(strTag + "_initStatusPopup", "2");
                    View viewOrderOne = inflater.inflate(R.layout.popup_new_list, null);

                    LinearLayout line_popup_list = (LinearLayout) viewOrderOne.findViewById(R.id.line_popup_list);
                    LinearLayout line_popup_main = (LinearLayout) viewOrderOne.findViewById(R.id.line_popup_main);
                    LinearLayout line_popup_bottom = (LinearLayout) viewOrderOne.findViewById(R.id.line_popup_bottom);
                    // The list is emptied before the single order view is added.
                    line_popup_list.removeAllViews();


                    line_popup_main.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            detailPopup.dismiss();
                        }
                    });

                    LinearLayout line_popup_xinzeng = (LinearLayout) viewOrderOne.findViewById(R.id.line_popup_xinzeng);
                    LinearLayout line_popup_linetwo = (LinearLayout) viewOrderOne.findViewById(R.id.line_popup_line_two);
                    LinearLayout line_popup_zhijie = (LinearLayout) viewOrderOne.findViewById(R.id.line_popup_zhijie);

                    LinearLayout line_popup_cancel = (LinearLayout) viewOrderOne.findViewById(R.id.line_popup_cancel);

                    //添加脏房条目
                    LinearLayout line_popup_linethree = (LinearLayout) viewOrderOne.findViewById(R.id.line_popup_line_three);
                    final LinearLayout line_popup_dirty = (LinearLayout) viewOrderOne.findViewById(R.id.line_popup_dirty);
                    final TextView tv_pop_dirty = (TextView) viewOrderOne.findViewById(R.id.tv_pop_dirty);

                    //房间列表不显示新增预定和直接入住，下边的线也隐藏
                    line_popup_xinzeng.setVisibility(View.GONE);
                    // In the order popup only the dirty-flag action is offered, next to the order
                    // view.
                    line_popup_zhijie.setVisibility(View.GONE);
                    line_popup_linetwo.setVisibility(View.GONE);
                    line_popup_linethree.setVisibility(View.GONE);              //隐藏第三根线
                    line_popup_dirty.setVisibility(View.VISIBLE);               //显示脏房选项

                    line_popup_cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            detailPopup.dismiss();
                        }
                    });


                    if (orderInfo.getDirtyState() == 0) {
                        tv_pop_dirty.setText("");
                    } else {
                        tv_pop_dirty.setText("");
                    }

                    line_popup_dirty.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int state = 0;
                            if (orderInfo.getDirtyState() == 0) {
                                state = 1;
                            } else {
                                state = 0;
                            }

                            currentRequest = strUrlSetRoomDirty;
                            new QiangfangHelper().execute(strUrlSetRoomDirty, orderInfo.getRoomId(), "" + state);
                            detailPopup.dismiss();
                        }
                    });

                    // Must be set before buildStatusView, which reads it to drop the view's
                    // padding and background.
                    popupMode = 1;

                    //添加到视图中
                    View viewListItem = buildStatusView(orderInfo);
                    line_popup_list.addView(viewListItem);

                    // showWindow creates the popup and assigns detailPopup, so the dismiss
                    // listeners above act on that popup.
                    showWindow(viewOrderOne);
                }
            }
        });

    }

    //添加视图（状态view）
    private View buildStatusView(final NewStatus orderInfo) {
        // Fills one order card from the NewStatus and wires its buttons. It also starts an
        // order-info request whose reply shows or hides this card's lock row.
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View viewListItem = inflater.inflate(R.layout.popup_new_status, null);

        LogUtil.d(strTag + "_addViewStatus", "2");

        final LinearLayout line_popup_main = (LinearLayout) viewListItem.findViewById(R.id.line_popup_main);
        if (popupMode == 1) {
            line_popup_main.setPadding(0, 0, 0, 0);
            line_popup_main.setBackgroundResource(R.color.translucent_all);
        }

        LinearLayout line_popup_top = (LinearLayout) viewListItem.findViewById(R.id.line_popup_top);
        LinearLayout line_popup_bottom = (LinearLayout) viewListItem.findViewById(R.id.line_popup_bottom);
        ImageView img_popup_status_close = (ImageView) viewListItem.findViewById(R.id.img_popup_status_close);
        LinearLayout line_popup_status_linethree = (LinearLayout) viewListItem.findViewById(R.id.line_popup_status_linethree);
        LinearLayout line_popup_status_lineRemark = (LinearLayout) viewListItem.findViewById(R.id.line_popup_status_lineRemark);

        TextView tv_popup_status_remark = (TextView) viewListItem.findViewById(R.id.tv_popup_status_remark);
        TextView tv_popup_status_name = (TextView) viewListItem.findViewById(R.id.tv_popup_status_name);
        TextView tv_popup_status_phone = (TextView) viewListItem.findViewById(R.id.tv_popup_status_phone);
        TextView tv_popup_status_yiruzhu = (TextView) viewListItem.findViewById(R.id.tv_popup_status_yiruzhu);
        TextView tv_popup_status_yiyuding = (TextView) viewListItem.findViewById(R.id.tv_popup_status_yiyuding);
        TextView tv_popup_status_yilidian = (TextView) viewListItem.findViewById(R.id.tv_popup_status_yilidian);
        final TextView tv_popup_status_orderid = (TextView) viewListItem.findViewById(R.id.tv_popup_status_orderid);
        TextView tv_popup_status_date = (TextView) viewListItem.findViewById(R.id.tv_popup_status_date);
        TextView tv_popup_status_roomno = (TextView) viewListItem.findViewById(R.id.tv_popup_status_roomno);
        TextView tv_popup_status_from = (TextView) viewListItem.findViewById(R.id.tv_popup_status_from);
        TextView tv_popup_status_money = (TextView) viewListItem.findViewById(R.id.tv_popup_status_money);
        TextView tv_popup_shanchu = (TextView) viewListItem.findViewById(R.id.tv_popup_shanchu);
        TextView tv_popup_xiugai = (TextView) viewListItem.findViewById(R.id.tv_popup_xiugai);
        TextView tv_popup_banruzhu = (TextView) viewListItem.findViewById(R.id.tv_popup_banruzhu);
        TextView tv_popup_bantuifang = (TextView) viewListItem.findViewById(R.id.tv_popup_bantuifang);
        TextView tv_popup_status_zdf = (TextView) viewListItem.findViewById(R.id.tv_popup_status_zdf);
        TextView tv_popup_status_jidan = (TextView) viewListItem.findViewById(R.id.tv_popup_status_jidan);
        TextView tv_popup_details = (TextView) viewListItem.findViewById(R.id.tv_popup_status_details);
        // Assigned before the request starts, so the reply handler updates this card's lock row.
        lockLayout = (LinearLayout) viewListItem.findViewById(R.id.line_popup_lock);

        //请求后台数据
        currentRequest = strUrlGetOrderInfo;
        // Sent with the order id. The kind is set first so the spinner logic and the reply
        // dispatch see it.
        new QiangfangHelper().execute(currentRequest, orderInfo.getId(), "");

        //判断有无备注
        if (orderInfo.getRemark().equals("")) {
            // An order without a remark hides both the remark row and its divider.
            line_popup_status_linethree.setVisibility(View.GONE);
            line_popup_status_lineRemark.setVisibility(View.GONE);
        } else {
            line_popup_status_linethree.setVisibility(View.VISIBLE);
            line_popup_status_lineRemark.setVisibility(View.VISIBLE);
            tv_popup_status_remark.setText(orderInfo.getRemark());
        }

        tv_popup_status_name.setText(orderInfo.getGuestname());

        tv_popup_status_phone.setText(orderInfo.getGuestmobile());

        tv_popup_status_orderid.setText(orderInfo.getId());

        tv_popup_status_roomno.setText(orderInfo.getRoomno() + "" + orderInfo.getRoomtypename() + "");

        tv_popup_status_money.setText(orderInfo.getOrdertotelamount());

        tv_popup_status_from.setText(orderInfo.getBizsource());

        Calendar cal1 = DateUtil.getCalendar(orderInfo.getCheckindate());
        Calendar cal2 = DateUtil.getCalendar(orderInfo.getCheckoutdate());

        // Nights are DateUtil.daysBetween of check-in and check-out. A same-day result of 0 is
        // shown as 1, so the label never reads zero.
        int days = DateUtil.daysBetween(cal1, cal2);
        if (days == 0)
            days = 1;

        String strday = DateUtil.getYueriDate(cal1);
        tv_popup_status_date.setText(strday + "" + days + "");

        tv_popup_status_jidan.setVisibility(View.GONE);
        // The extra count label appears only when ordercount is not 0.
        if (orderInfo.getOrdercount() != 0) {
            tv_popup_status_jidan.setText("" + orderInfo.getOrdercount() + "");
            tv_popup_status_jidan.setVisibility(View.VISIBLE);
        }

        //钟点房显示起止时间
        if (orderInfo.getOrdertype() == 1) {

            tv_popup_status_zdf.setVisibility(View.VISIBLE);
            // Hourly orders (ordertype 1) show the first 16 characters of both dates plus the
            // hours between them. Both strings need at least 16 characters.
            String str1 = orderInfo.getCheckindate().substring(0, 16);
            String str2 = orderInfo.getCheckoutdate().substring(0, 16);

            String strHourDate;
            strHourDate = DateUtil.hoursBetween(DateUtil.getCalendarClock(str1), DateUtil.getCalendarClock(str2)) + "";
            tv_popup_status_date.setText(str1 + "" + strHourDate + "");
        } else {
            tv_popup_status_zdf.setVisibility(View.GONE);
        }

        String status = orderInfo.getOrderstatuscode();      //获取整个按钮的状态


        if (status.equals("")) {
            tv_popup_status_yiyuding.setVisibility(View.VISIBLE);
            tv_popup_bantuifang.setVisibility(View.GONE);

            //判断预定日期是否不早于今天，是就显示半入住
            int iCompareDate = DateUtil.daysBetween(
                    DateUtil.getCalendar(orderInfo.getAddHeadDate()),
                    curCalendar);

            // The check-in button is shown only when DateUtil.daysBetween from the head date to
            // curCalendar is zero or more.
            if (iCompareDate >= 0) {
                tv_popup_banruzhu.setVisibility(View.VISIBLE);
            } else {
                tv_popup_banruzhu.setVisibility(View.GONE);
            }

        } else if (status.equals("")) {
            tv_popup_status_yiruzhu.setVisibility(View.VISIBLE);
            tv_popup_banruzhu.setVisibility(View.GONE);
        } else if (status.equals("")) {
            tv_popup_status_yilidian.setVisibility(View.VISIBLE);
            tv_popup_bantuifang.setVisibility(View.GONE);
            tv_popup_banruzhu.setVisibility(View.GONE);
        }

        //修改按钮监听
        tv_popup_xiugai.setTag(orderInfo.getId());

        // Hourly orders open ClockBusiActivity and all other orders open NewBusiActivity. The same
        // split applies to the check-in, check-out and delete buttons, which differ only in the
        // "function" extra. Every one of them uses reqNew, so the grid reloads on return.
        if (orderInfo.getOrdertype() == 1) {
            tv_popup_xiugai.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    detailPopup.dismiss();
                    Intent intent = new Intent(NowStatusActivity.this, ClockBusiActivity.class);
                    intent.putExtra("orderid", view.getTag().toString());
                    intent.putExtra("function", "");
                    startActivityForResult(intent, reqNew);
                }
            });
        } else {
            tv_popup_xiugai.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    detailPopup.dismiss();
                    Intent intent = new Intent(NowStatusActivity.this, NewBusiActivity.class);
                    intent.putExtra("orderid", view.getTag().toString());
                    intent.putExtra("function", "");
                    startActivityForResult(intent, reqNew);
                }
            });
        }

        //进入半入住界面
        tv_popup_banruzhu.setTag(orderInfo.getId());

        if (orderInfo.getOrdertype() == 1) {
            tv_popup_banruzhu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    detailPopup.dismiss();
                    Intent intent = new Intent(NowStatusActivity.this, ClockBusiActivity.class);
                    intent.putExtra("orderid", view.getTag().toString());
                    intent.putExtra("function", "");
                    startActivityForResult(intent, reqNew);
                }
            });
        } else {

            tv_popup_banruzhu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    detailPopup.dismiss();
                    Intent intent = new Intent(NowStatusActivity.this, NewBusiActivity.class);
                    intent.putExtra("orderid", view.getTag().toString());
                    intent.putExtra("function", "");
                    startActivityForResult(intent, reqNew);
                }
            });
        }


        tv_popup_bantuifang.setTag(orderInfo.getId());

        if (orderInfo.getOrdertype() == 1) {
            tv_popup_bantuifang.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    detailPopup.dismiss();
                    Intent intent = new Intent(NowStatusActivity.this, ClockBusiActivity.class);
                    intent.putExtra("orderid", view.getTag().toString());
                    // "tuifang" and, below, "shanchu" are the function values the business screens
                    // receive for these two buttons.
                    intent.putExtra("function", "tuifang");
                    startActivityForResult(intent, reqNew);
                }
            });
        } else {
            tv_popup_bantuifang.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    detailPopup.dismiss();
                    Intent intent = new Intent(NowStatusActivity.this, NewBusiActivity.class);
                    intent.putExtra("orderid", view.getTag().toString());
                    intent.putExtra("function", "tuifang");
                    startActivityForResult(intent, reqNew);
                }
            });
        }


        tv_popup_shanchu.setTag(orderInfo.getId());

        if (orderInfo.getOrdertype() == 1) {
            tv_popup_shanchu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    detailPopup.dismiss();
                    Intent intent = new Intent(NowStatusActivity.this, ClockBusiActivity.class);
                    intent.putExtra("orderid", view.getTag().toString());
                    intent.putExtra("function", "shanchu");
                    startActivityForResult(intent, reqNew);
                }
            });
        } else {
            tv_popup_shanchu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    detailPopup.dismiss();
                    Intent intent = new Intent(NowStatusActivity.this, NewBusiActivity.class);
                    intent.putExtra("orderid", view.getTag().toString());
                    intent.putExtra("function", "shanchu");
                    startActivityForResult(intent, reqNew);
                }
            });
        }

        //点击打开单据详情界面
        tv_popup_details.setTag(orderInfo.getId());
        // The details screen is started without a request code, so returning from it does not
        // reload the grid, and the popup stays open.
        tv_popup_details.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(NowStatusActivity.this, DetailActivity.class);
                intent.putExtra("orderid", view.getTag().toString());
                startActivity(intent);
            }
        });

        // Overwritten by each card built, so these fields always describe the last card.
        strOrderIdListRooms = orderInfo.getId();
        strOrderTagListRooms = orderInfo.getOrderdetailid();

        // The close icon and the areas above and below the card all dismiss the current popup.
        img_popup_status_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                detailPopup.dismiss();
            }
        });

        line_popup_top.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                detailPopup.dismiss();
            }
        });

        line_popup_bottom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                detailPopup.dismiss();
            }
        });

        return viewListItem;
    }

    //弹出订单详情窗口
    private void showWindow(View contentView) {

        // Wraps the built content in a full-screen focusable popup centred over the grid and
        // stores it in detailPopup, so the card's buttons can dismiss it.
        final LinearLayout line_popup_main = (LinearLayout) contentView.findViewById(R.id.line_popup_main);
        detailPopup = new PopupWindow(contentView, LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT, true);

        LogUtil.d(strTag + "_showAddWindows", "2");
        detailPopup.setOutsideTouchable(true);
        detailPopup.setBackgroundDrawable(new BitmapDrawable());
        detailPopup.setFocusable(true);


        detailPopup.showAtLocation((View) findViewById(R.id.gdv_now_status),
                Gravity.CENTER, 20, 20);
        detailPopup.update();

        // The content's main layout is hidden when the popup closes.
        detailPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {

                line_popup_main.setVisibility(View.GONE);
            }
        });

    }

    /**
     * Runs one room-state family request. The caller passes exactly three strings: the request
     * kind, an id parameter ("" if unused) and a state value ("" if unused).
     */
    public class QiangfangHelper extends AsyncTask<String, Void, String> {
        private String request;

        @Override
        public String doInBackground(String... params) {
            // Keeps its own copy of the kind, so the reply goes to the right branch even if
            // currentRequest has changed by the time it returns.
            request = params[0];
            return requestNowState(params[0], params[1], params[2]);
        }

        @Override
        public void onPreExecute() {
            // Runs on the main thread inside execute, which is why callers set currentRequest
            // before calling execute.
            showLoading();
        }

        @Override
        public void onPostExecute(String result) {
            try {
                // The dialog is dismissed for every reply, even when it was never shown.
                if (loadingDialog != null)
                    loadingDialog.dismiss();
                if (result.equals("hosterror") || result == "hosterror") {
                    Toast.makeText(NowStatusActivity.this,
                            getString(R.string.request_failed), Toast.LENGTH_SHORT).show();

                } else {
                    // Restored just before dispatch, because other tasks started meanwhile (for
                    // example the order-info request) also write currentRequest.
                    currentRequest = request;   //回复按它自己的请求处理
                    onNowStatusResponse(result);
                }
            } catch (Exception ex) {
                LogUtil.d(strTag, ex.toString());
            }
        }
    }

    /**
     * Runs the hotel-switch call for the id in params[0]. The reply handling does not use
     * currentRequest.
     */
    public class HotelTypeChange extends AsyncTask<String, Void, String> {
        @Override
        public String doInBackground(String... params) {
            return requestChangeHotel(params[0]);
        }

        @Override
        public void onPreExecute() {
            // The loading dialog appears here only if currentRequest still holds the first-load
            // kind at this moment.
            showLoading();
        }

        @Override
        public void onPostExecute(String result) {
            if (loadingDialog != null)
                loadingDialog.dismiss();
            // A failed call only shows a toast; the screen keeps the old hotel, and the picked
            // values stay in the change* fields.
            if (result.equals("hosterror") || result == "hosterror") {
                Toast.makeText(NowStatusActivity.this,
                        getString(R.string.request_failed), Toast.LENGTH_SHORT).show();
            } else {
                handleChangeHotelResult(result);
            }
        }
    }
}
