/*
 * Shows a hotel room-state board: one row per room, fifteen day columns, and cells built from each
 * room's stay orders and hourly orders. initDate sets the date window, then init wires the views
 * and starts a FangtaiTask. That task fetches the window in the background, and AfterData rebuilds
 * listRoomDates, listRooms and listRoomStatus through addNewStatus and addClockStatus. autoHeight
 * sizes the containers and showAllData puts new GridViews into them. Paired scroll views mirror
 * each other and the header date follows the scroll. Cell taps open popups that start other
 * activities, and returning from them reloads the same window; switching hotels goes through
 * ChangeTask.
 */
package com.solravik.newpms.ui;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solravik.newpms.App;
import com.solravik.newpms.Loupan;
import com.solravik.newpms.NewRoomDates;
import com.solravik.newpms.NewRooms;
import com.solravik.newpms.NewStatus;
import com.solravik.newpms.R;
import com.solravik.newpms.RoomPrices;
import com.solravik.newpms.Rooms;
import com.solravik.newpms.adapter.HotelNameAdapter;
import com.solravik.newpms.adapter.NewDateAdapter;
import com.solravik.newpms.adapter.NewRoomsAdapter;
import com.solravik.newpms.adapter.NewStatusAdapter;
import com.solravik.newpms.adapter.PricesAdapter;
import com.solravik.newpms.http.HttpManager;
import com.solravik.newpms.icard.CameraActivity;
import com.solravik.newpms.icard.utils.CheckPermission;
import com.solravik.newpms.icard.utils.Devcode;
import com.solravik.newpms.icard.utils.PermissionActivity;
import com.solravik.newpms.util.AnimationController;
import com.solravik.newpms.util.BaseFunction;
import com.solravik.newpms.util.DateUtil;
import com.solravik.newpms.util.HScrollView;
import com.solravik.newpms.util.ListViewAdaptWidth;
import com.solravik.newpms.util.LogUtil;
import com.solravik.newpms.util.ObservableScrollView;
import com.solravik.newpms.util.SolravikLoadingDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own scroll listener for both the vertical pair (room names and states) and
 * the horizontal pair (date header and states). onScrollChanged copies each scroll onto its
 * partner.
 */
public class NewStatusActivity extends BaseActivity implements ObservableScrollView.ScrollViewListener,
        HScrollView.HScrollViewListener {

    /**
     * Log tag base; each method appends its own suffix such as "_init" or "_afterdata" so log
     * lines can be traced to their source.
     */
    private String TAG = "NewStatusActivity";
    /**
     * Passed to showDialog by the add popup's date item and matched in onCreateDialog, which
     * builds the date picker for it.
     */
    private static final int DATA_PICKER_ID = 1;//日期对话框
    private static final int TIME_PICKER_ID = 2;//时间对话框
    /**
     * Permission list handed to CheckPermission.permissionSet and to PermissionActivity in
     * turnToCamera, only on API level 23 and above.
     */
    public static final String[] PERMISSION = {"android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_EXTERNAL_STORAGE", "android.permission.CAMERA",
            "android.permission.READ_PHONE_STATE", "android.permission.VIBRATE", "android.permission.INTERNET"};
    /**
     * Row containers are emptied and refilled by showAllData and showAllDataPrice on every load,
     * and resized by autoHeight.
     */
    private LinearLayout line_add, line_status, line_rooms, line_dates, line_index;//头部加号，新的实时状态
    private GridView gridView = null;
    private GridView roomGridView = null;
    private GridView dateGridView = null;
    private ListViewAdaptWidth lvPopup;//弹出列表，多酒店选择
    private HotelNameAdapter hotelNameAdapter;//酒店列表适配器
    /**
     * Set once in initDate to today's date in the same yyyy-MM-dd form that
     * DateUtil.getStandardDate produces.
     */
    private String currentString = "";//当前日期，yyyy-MM-dd
    private String currentHotelId = "";//当前酒店Id
    private String currentHotelName = "";//当前酒店名称
    private String currentHotelList = "";//当前酒店列表
    /**
     * The change* values hold the picked hotel while ChangeTask runs. AfterDataChange copies them
     * into the current* fields and saves them only when the server reports success.
     */
    private String changeHotelId = "";//切换的酒店Id
    private String changeHotelName = "";//切换的酒店名称
    private String changeHotelList = "";//切换的酒店列表
    /**
     * dateStart is the left column and dateEnd the right column. Both keep the time of day of the
     * moment they were created, because only their date fields are ever set.
     */
    private Calendar dateStart = null;//日期对象，开始
    private Calendar dateEnd = null;//日期对象，结束
    private Calendar dateNow = null;//日期对象，当前
    /**
     * These two strings are sent as BeginTime and EndTime on every room-state request. The date
     * picker and the "today" label reset strStartDate, and updateDate recomputes strEndDate from
     * it.
     */
    private String strStartDate = "";//前端显示起始时间
    private String strEndDate = "";//前端显示结束时间
    private String strCurDate = "";//当前日期
    private Intent mIntent;//传值Intent
    private Bundle mBundle;//传值bundle
    /**
     * Read from the "type" extra; every value leads to the same room-state request in init.
     */
    private String mType = "";//从哪页传递值来的
    /**
     * Each list is replaced with a new instance on every load, and the adapters built in
     * showAllData are given these instances.
     */
    public List<Loupan> listLoupans;//酒店列表
    public List<NewStatus> listRoomStatus;//房态集合
    public List<NewRooms> listRooms;//房间列表
    public List<RoomPrices> listRoomPrices;//房间价格列表
    public List<NewRoomDates> listRoomDates;//日期集合
    public PopupWindow popupWindowAdd;//弹出窗口，添加
    public PopupWindow popupWindowHotel;//弹出窗口，选择酒店
    public PopupWindow popupWindow;//弹出窗口，具体记录
    public PopupWindow popupPhoneWindow;//弹出窗口，电话|短信
    private TextView tv_h_date, tv_h_fangxing, tv_h_price;//浮层内容
    public int loupan_id;
    private TextView tvHotelName;
    private TextView tv_home_year, tv_home_month;//日期head
    private TextView tvStatusDay, tvStatusDayTwo;//显示当天
    private TextView tv_jidan, tv_index;//数量、索引
    private ImageView img_search, img_refresh;//浮层，查询
    private HScrollView hscrollDate, hscrollStatus;//滚动体竖向和横向
    private ObservableScrollView oscrollStyle, oscrollStatus;//滚动体的各个View
    public ProgressBar pgb_yifu; //已付款加载
    /**
     * Raw pixel size from the default Display. It positions the hover views and selects the wider
     * grid column width when the screen is exactly 480×800.
     */
    private int wWidth, wHeight;//屏幕宽高
    private float density, xdpi, ydpi;//屏幕密度
    private AnimationController animationController;//浮层动画
    public NewStatusAdapter statusAdapter;
    public NewRoomsAdapter roomsAdapter;
    public NewDateAdapter dateAdapter;
    public PricesAdapter pricesAdapter;
    public int quxiao_rsPosition;
    /**
     * Duration and delay handed to AnimationController for every hover slide in showHoverCell.
     */
    private int durationMillis = 1000, delayMillis = 0;//浮层动画时长和延时
    /**
     * false means the hover labels are hidden; showHoverCell flips it on each call and animates in
     * the matching direction.
     */
    private boolean showHover = false;
    /**
     * chooseDate is yyyy-MM-dd. The year, month and day parts are substrings of it and seed the
     * date picker in onCreateDialog; the month part is one-based.
     */
    private String chooseDate = "";//选择的日期
    private String chooseYear = "";//选择的年
    private String chooseMonth = "";//选择的月
    private String chooseDay = "";//选择的日
    /**
     * Set to true only after a successful hotel switch in AfterDataChange.
     */
    private Boolean boolHotelHasChanged = false;//酒店已经切换
    public ProgressDialog pDialog;
    /**
     * onActivityResult handles both codes the same way, by reloading the current window, whatever
     * the result code.
     */
    private final int request_code_busi = 201, request_code_quick = 202;

    public String fMobile = "", fruzhuDate = "", fFangxing_name = "";
    public int quxiao_oColspan = 0;
    public String my_house_id = "";
    public String yishouMoneyPub = "0";

    /**
     * One loading dialog is shared by all tasks. BeforeData creates it lazily and shows it, and
     * each task's onPostExecute dismisses it. showAllData and the date picker also dismiss it.
     */
    private SolravikLoadingDialog qDialog;
    public TextView tv_yifu;
    private final int RCODE_ruzhu = 101, RCODE_yuding = 102, RCODE_xiugai = 103, RCODE_tuifang = 104;
    /**
     * Device code forwarded to CameraActivity and PermissionActivity in turnToCamera.
     */
    private String devcode = Devcode.devcode;
    /**
     * Parsed from currentHotelList in initHotelPop. If parsing throws, this starts as an empty
     * array, so the hotel popup then has no rows.
     */
    private JSONArray jsonArrayHotel = new JSONArray();

    //接口动作
    private String action_now_get = "";
    /**
     * GetHttpDataGet adds the user name, user id and order id for this action. AfterDataGet then
     * shows the server message and may reload.
     */
    private String action_yudingQuxiao = "yudingQuxiao";
    private String action_Get_xiangqing = "yudingGet";
    /**
     * GetHttpData overwrites action_now_fangtai with the action it actually requests. AfterData
     * compares it with action_getfangtai to pick the room-state parsing path; both start with the
     * same value.
     */
    private String action_now_fangtai = "app/GetRoomState";
    private String action_getfangtai = "app/GetRoomState";
    private String action_getjiage = "";
    private String action_now_do = "app/GetInfoById";
    private String action_get_jidan = "app/GetInfoById";
    /**
     * Overwritten by every addViewStatus call, so these hold the ids of the last card built.
     * GetHttpDataInfo sends them as OrderId and OrderDetailID.
     */
    private String order_entity_id = "";
    private String order_detail_id = "";
    /**
     * 1 makes addViewStatus drop the card's padding and use the translucent background, for cards
     * stacked in the hourly list. 0 keeps the layout's own styling for a lone card.
     */
    private int i_showTanchuangQian = 0;//弹出框是否带背景
    private String myoId = "";
    /**
     * 0 while tvStatusDay is the visible label and 1 while tvStatusDayTwo is. changeHome checks it
     * so visibility is switched once per crossing, not on every scroll pixel.
     */
    private int i_hasChanged = 0;//顶部当天显示是否已切换
    /**
     * Set by showHome: 1 when today lies between dateStart and dateEnd, 0 otherwise. It decides
     * whether tapping the label scrolls to today or reloads the window starting today.
     */
    private int i_inDate = 1;//当天是否在显示范围内
    /**
     * Width in dp of one day column. d2p turns it into pixels to map scroll offsets to columns; at
     * density 2 one column is 134 px.
     */
    private int i_width = 67;//一格宽度
    /**
     * One-based column of today. With the initial window, which starts two days before today,
     * showHome sets it to 3.
     */
    private int i_left_days = 2;//当天距最左侧天数

    /**
     * Only logs the chosen date. The picker's positive button is replaced in onCreateDialog and
     * reads the picker itself, so the reload logic lives there.
     */
    DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            LogUtil.d(TAG, "-------------" + year + " " + monthOfYear + "  " + dayOfMonth);
        }
    };

    /**
     * Created on the main thread during construction, so handleMessage runs on the UI thread.
     * reloadPage posts here to restart a load after the current callback returns.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // 293 is the only code handled; reloadPage sends it and other codes are ignored.
                case 293:
                    //重新加载房态
                    listLoupans = new ArrayList<Loupan>();
                    listRoomStatus = new ArrayList<NewStatus>();
                    listRooms = new ArrayList<NewRooms>();
                    listRoomDates = new ArrayList<NewRoomDates>();
                    listRoomPrices = new ArrayList<RoomPrices>();
                    FangtaiTask fangtaiTask = new FangtaiTask();
                    // Uses action_now_fangtai, the last action GetHttpData requested, with the
                    // current window strings.
                    fangtaiTask.execute(action_now_fangtai, strStartDate, strEndDate);
                    break;
                default:
                    break;
            }
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // initDate must run before init, because init starts a FangtaiTask that reads strStartDate
        // and strEndDate.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_status);
        //初始化日期
        initDate();
        //初始化控件
        init();
    }

    //初始化
    private void init() {
        //获取宽高
        WindowManager windowManager = getWindowManager();
        // getWidth and getHeight report the usable display size in pixels; these values feed the
        // 480×800 checks and the hover margins.
        Display display = windowManager.getDefaultDisplay();
        wWidth = display.getWidth();
        wHeight = display.getHeight();
        // Only density is used afterwards, by d2p and autoHeight; xdpi and ydpi are only logged.
        DisplayMetrics dm = getApplicationContext().getResources().getDisplayMetrics();
        density = dm.density;
        xdpi = dm.xdpi;
        ydpi = dm.ydpi;
        LogUtil.d(TAG + "_init", "xdpi:" + xdpi + ",ydpi:" + ydpi + ",density:" + density);

        LinearLayout line_back = (LinearLayout) findViewById(R.id.line_btn_back);
        line_add = (LinearLayout) findViewById(R.id.line_btn_add);
        tvHotelName = (TextView) findViewById(R.id.tv_home_hotelname);
        // Both branches close the activity; boolHotelHasChanged does not change the outcome here.
        line_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (boolHotelHasChanged) {
                    finish();
                } else {
                    finish();
                }
            }
        });
        //获取酒店名称和ID
        currentHotelName = BaseFunction.GetCurHotelName(this);
        // Hotel id, name and list come from BaseFunction, and AfterDataChange saves them back.
        // initHotelPop and initAddPop must run before the click listeners below, because they
        // create the popups those listeners show.
        currentHotelId = BaseFunction.GetCurHotelId(this);
        currentHotelList = BaseFunction.GetCurHotelList(this);
        //设置酒店弹出框
        initHotelPop();
        //初始化悬浮窗口，新开单
        initAddPop();
        //显示当前酒店名称
        tvHotelName.setText(currentHotelName);
        //添加按钮点击
        line_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap toggles the popup. Dismissing it runs the dismiss listener from
                // initAddPop, which hides the dim background again.
                if (popupWindowAdd.isShowing()) {
                    popupWindowAdd.dismiss();
                } else {
                    popupWindowAdd.showAsDropDown(line_add);
                    // The dim overlay is shown here and hidden only by the popup's dismiss
                    // listener, so a popup closed any other way still clears it.
                    setBgTrans(View.VISIBLE);
                }
            }
        });
        //显示点击酒店名称
        tvHotelName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (popupWindowHotel.isShowing()) {
                    popupWindowHotel.dismiss();
                } else {
                    popupWindowHotel.showAsDropDown(tvHotelName);
                    setBgTrans(View.VISIBLE);
                }
            }
        });

        //隔条
        line_status = (LinearLayout) findViewById(R.id.line_rs_rooms_status);//新状态
        // These containers are filled later by showAllData; only line_status, line_rooms and
        // line_dates receive grids.
        line_rooms = (LinearLayout) findViewById(R.id.line_rs_rooms_style);
        line_dates = (LinearLayout) findViewById(R.id.line_rs_rooms_date);
        line_index = (LinearLayout) findViewById(R.id.line_rs_rooms_index);
        tvStatusDay = (TextView) findViewById(R.id.tv_status_day);
        tvStatusDayTwo = (TextView) findViewById(R.id.tv_status_day_two);
        tv_index = (TextView) findViewById(R.id.tv_rs_rooms_index);
        img_refresh = (ImageView) findViewById(R.id.img_rs_refresh);
        img_search = (ImageView) findViewById(R.id.img_rs_search);
        //浮层
        tv_h_date = (TextView) findViewById(R.id.tv_rl_riqi);
        tv_h_price = (TextView) findViewById(R.id.tv_rl_jiage);
        tv_h_fangxing = (TextView) findViewById(R.id.tv_rl_fangxing);

        //实例化array
        listLoupans = new ArrayList<Loupan>();
        // The lists are created before any task starts, so code that touches them before the first
        // response finds empty lists, not nulls.
        listRoomStatus = new ArrayList<NewStatus>();
        listRooms = new ArrayList<NewRooms>();
        listRoomDates = new ArrayList<NewRoomDates>();
        listRoomPrices = new ArrayList<RoomPrices>();
        //滚动体竖向
        oscrollStyle = (ObservableScrollView) findViewById(R.id.oscroll_rooms_style);//房间
        oscrollStatus = (ObservableScrollView) findViewById(R.id.oscroll_rooms_status);//房态
        // Registering the activity on all four views lets onScrollChanged keep each pair aligned.
        oscrollStyle.setScrollViewListener(this);
        oscrollStatus.setScrollViewListener(this);
        //滚动体横向
        hscrollDate = (HScrollView) findViewById(R.id.hscroll_rooms_date);//日期
        hscrollStatus = (HScrollView) findViewById(R.id.hscroll_rooms_status);//房态，横向一起动
        hscrollDate.setScrollViewListener(this);
        hscrollStatus.setScrollViewListener(this);
        //动画初始化
        animationController = new AnimationController();
        //判断是直接传过来的房态还是房价
        mIntent = getIntent();
        // Whatever "type" holds, the same room-state request for the current window is sent; mType
        // is only recorded.
        if (mIntent.getExtras() != null) {
            mBundle = mIntent.getExtras();
            mType = mBundle.getString("type");
            if ("fangjia".equals(mType)) {
                new FangtaiTask().execute(action_getfangtai, strStartDate, strEndDate);
            } else if ("fangtai".equals(mType)) {
                new FangtaiTask().execute(action_getfangtai, strStartDate, strEndDate);
            } else {
                new FangtaiTask().execute(action_getfangtai, strStartDate, strEndDate);
            }
        } else {
            //房态接口
            FangtaiTask fangtaiTask = new FangtaiTask();
            // First load when the activity starts without extras; the result arrives in
            // FangtaiTask.onPostExecute.
            fangtaiTask.execute(action_getfangtai, strStartDate, strEndDate);
        }
        img_refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The refresh button goes through the handler rather than starting a task
                // directly; the handler also resets the lists first.
                reloadPage();
            }
        });
    }

    /**
     * From API 23 on, permissionSet decides the route. If it returns true, PermissionActivity is
     * launched with the permission list; otherwise CameraActivity starts directly. Below API 23
     * the camera always starts directly, with request_code_busi, so returning reloads the board.
     */
    private void turnToCamera() {
        Intent intent = new Intent(this, CameraActivity.class);
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            CheckPermission permission = new CheckPermission(this);
            boolean isPermissin = permission.permissionSet(PERMISSION);
            if (isPermissin) {
                // This launch uses request code 0, which onActivityResult does not match, so
                // returning from it does not reload the board.
                PermissionActivity.startActivityForResult(this, 0, 2, devcode, 0, 0, 1, PERMISSION);
            } else {
                intent.putExtra("nMainId", 2);
                intent.putExtra("devcode", devcode);
                intent.putExtra("flag", 0);
                intent.putExtra("nCropType", 0);
                intent.putExtra("from", "status");
                startActivityForResult(intent, request_code_busi);
            }
        } else {
            intent.putExtra("nMainId", 2);
            intent.putExtra("devcode", devcode);
            intent.putExtra("flag", 0);
            intent.putExtra("nCropType", 0);
            intent.putExtra("from", "status");
            startActivityForResult(intent, request_code_busi);
        }
    }

    //选择不同的酒店
    private void initHotelPop() {

        // Any JSONException leaves jsonArrayHotel as the empty array set at declaration; the trace
        // is printed and setup continues.
        try {
            jsonArrayHotel = new JSONArray(currentHotelList);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(this.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.popup_listview, null);

        hotelNameAdapter = new HotelNameAdapter(this, jsonArrayHotel);
        hotelNameAdapter.setOnChangeListener(new HotelNameAdapter.onChangeListener() {
            @Override
            public void changeClick(View v) {
                // HotelNameAdapter puts the id under tag_f and the name under tag_ff on the
                // clicked view; both are read as strings.
                String pickedHotelId = v.getTag(R.id.tag_f).toString();
                String pickedHotelName = v.getTag(R.id.tag_ff).toString();
                // Picking the hotel already shown sends no request. The popup is dismissed in both
                // cases.
                if (!pickedHotelId.equals(currentHotelId)) {
                    changeHotelId = pickedHotelId;
                    changeHotelName = pickedHotelName;
                    // The hotel list itself does not change on a switch; it is copied so
                    // AfterDataChange can save all three values together.
                    changeHotelList = currentHotelList;
                    //切换酒店
                    ChangeTask changeTask = new ChangeTask();
                    changeTask.execute(pickedHotelId);
                }
                popupWindowHotel.dismiss();
            }
        });
        lvPopup = (ListViewAdaptWidth) view.findViewById(R.id.lv_popup);
        lvPopup.setAdapter(hotelNameAdapter);

        // A focusable popup with a background drawable and outside touch enabled closes when the
        // user taps outside it. Closing it runs the dismiss listener, which hides the dim overlay.
        popupWindowHotel = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindowHotel.setOutsideTouchable(true);
        popupWindowHotel.setBackgroundDrawable(new BitmapDrawable());
        popupWindowHotel.setFocusable(true);
        popupWindowHotel.setContentView(view);
        popupWindowHotel.update();
        //popupWindow消失是触发
        popupWindowHotel.setOnDismissListener(new PopupWindow.OnDismissListener() {
            // The overlay shown when the popup opened is hidden here, however the popup was
            // closed.
            @Override
            public void onDismiss() {
                //恢复背景
                setBgTrans(View.GONE);
            }
        });
    }

    //初始化悬浮窗口，新开单
    private void initAddPop() {
        // Builds the "add" menu with four entries: date jump, quick order, scan, and note. Every
        // entry except the date jump closes the menu before it acts.
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(this.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.popup_add, null);
        TextView tv_add_date = (TextView) view.findViewById(R.id.tv_add_date);
        TextView tv_add_Order = (TextView) view.findViewById(R.id.tv_add_order);
        TextView tv_add_code = (TextView) view.findViewById(R.id.tv_add_code);
        TextView tv_add_note = (TextView) view.findViewById(R.id.tv_add_note);
        tv_add_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The Activity builds this dialog through onCreateDialog the first time and reuses
                // it after that. The picker therefore opens on the date chooseDate held at first
                // use, or on the last date picked in it.
                showDialog(DATA_PICKER_ID);
            }
        });
        tv_add_Order.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The quick order uses request_code_quick, so coming back reloads the current
                // window.
                popupWindowAdd.dismiss();
                Intent intent = new Intent(NewStatusActivity.this, NewBusiActivity.class);
                intent.putExtra("type", "quick");
                intent.putExtra("from", "fangtai");
                startActivityForResult(intent, request_code_quick);
            }
        });
        tv_add_code.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindowAdd.dismiss();
                // The menu is closed before the camera flow starts, so its dismiss listener hides
                // the overlay first.
                turnToCamera();
            }
        });
        tv_add_note.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindowAdd.dismiss();
                Intent intent = new Intent(NewStatusActivity.this, NoteActivity.class);
                startActivity(intent);
            }

        });
        popupWindowAdd = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindowAdd.setOutsideTouchable(true);
        popupWindowAdd.setBackgroundDrawable(new BitmapDrawable());
        popupWindowAdd.setFocusable(true);
        popupWindowAdd.setContentView(view);
        popupWindowAdd.update();
        //popupWindow消失是触发
        popupWindowAdd.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                //恢复背景
                setBgTrans(View.GONE);
            }
        });
    }

    //开启透明效果
    private void setBgTrans(int b) {
        // The overlay is looked up on each call; VISIBLE dims the screen behind a popup and GONE
        // clears it.
        LinearLayout line_bgTrans = (LinearLayout) findViewById(R.id.line_bg_trans);
        line_bgTrans.setVisibility(b);
    }

    /**
     * Builds the initial window from two days before today to twelve days after, fifteen columns
     * in all. Calendar is lenient, so out-of-range days roll over; on the 1st of a month, day −1
     * becomes the second-to-last day of the previous month.
     */
    private void initDate() {
        //1.当前时间增加
        dateNow = Calendar.getInstance();
        // All three calendars come from getInstance, so dateStart and dateEnd share today's time
        // of day and only their dates differ.
        dateStart = Calendar.getInstance();
        dateEnd = Calendar.getInstance();
        dateStart.set(Calendar.YEAR, dateNow.get(Calendar.YEAR));
        dateStart.set(Calendar.MONTH, dateNow.get(Calendar.MONTH));
        dateStart.set(Calendar.DAY_OF_MONTH, dateNow.get(Calendar.DAY_OF_MONTH) - 2);
        dateEnd.set(Calendar.YEAR, dateNow.get(Calendar.YEAR));
        dateEnd.set(Calendar.MONTH, dateNow.get(Calendar.MONTH));
        dateEnd.set(Calendar.DAY_OF_MONTH, dateNow.get(Calendar.DAY_OF_MONTH) + 12);

        strStartDate = DateUtil.getStandardDate(dateStart);
        strEndDate = DateUtil.getStandardDate(dateEnd);
        strCurDate = DateUtil.getStandardDate(dateNow);
        currentString = strCurDate;

        // The picker starts from the window's first day, not from today.
        chooseDate = strStartDate;//初始化选择日期
        if (!chooseDate.equals("")) {
            // The substrings assume yyyy-MM-dd: characters 0–3 are the year, 5–6 the month and 8–9
            // the day.
            chooseYear = chooseDate.substring(0, 4);
            chooseMonth = chooseDate.substring(5, 7);
            chooseDay = chooseDate.substring(8, 10);
        }
    }

    /**
     * Re-derives dateStart from strStartDate and puts dateEnd fourteen days later, keeping the
     * fifteen-column span. Example: start at day D gives end D+14. dateNow and strCurDate are left
     * unchanged.
     */
    private void updateDate() {
        dateStart = DateUtil.getCalendar(strStartDate);
        // Only the date fields of the existing dateEnd are overwritten, so its time of day stays
        // as it was.
        dateEnd.set(Calendar.YEAR, dateStart.get(Calendar.YEAR));
        dateEnd.set(Calendar.MONTH, dateStart.get(Calendar.MONTH));
        dateEnd.set(Calendar.DAY_OF_MONTH, dateStart.get(Calendar.DAY_OF_MONTH) + 14);
        strEndDate = DateUtil.getStandardDate(dateEnd);
    }

    //显示浮层位置
    private void showHoverPosition() {

        // Positions the hover views from the right edge of the screen, in pixels. Example at
        // density 2 on a 1080 px wide screen: the search button's left margin is 1080 − 300 = 780
        // px, and it sits 20 px above the bottom.
        RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(d2p(70), d2p(70));//宽高
        lparams.leftMargin = wWidth - d2p(150);
        lparams.bottomMargin = d2p(10);
        lparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        img_search.setLayoutParams(lparams);

        RelativeLayout.LayoutParams sparams = new RelativeLayout.LayoutParams(d2p(50), d2p(50));//宽高
        sparams.leftMargin = wWidth - d2p(130);
        sparams.bottomMargin = d2p(110);
        sparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        img_refresh.setLayoutParams(sparams);

        RelativeLayout.LayoutParams rparams = new RelativeLayout.LayoutParams(d2p(50), d2p(50));//宽高
        rparams.leftMargin = wWidth - d2p(130);
        rparams.bottomMargin = d2p(110);
        rparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        tv_h_date.setLayoutParams(rparams);

        RelativeLayout.LayoutParams fparams = new RelativeLayout.LayoutParams(d2p(50), d2p(50));//宽高
        fparams.leftMargin = wWidth - d2p(200);
        fparams.bottomMargin = d2p(85);
        fparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        tv_h_fangxing.setLayoutParams(fparams);

        RelativeLayout.LayoutParams jparams = new RelativeLayout.LayoutParams(d2p(50), d2p(50));//宽高
        jparams.leftMargin = wWidth - d2p(230);
        jparams.bottomMargin = d2p(10);
        jparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        tv_h_price.setLayoutParams(jparams);
    }

    /**
     * Converts dp to pixels through BaseFunction, using the density read in init; it must not be
     * called before init has set density.
     */
    private int d2p(float dipValue) {
        return BaseFunction.dip2px(dipValue, density);
    }

    /**
     * Each call toggles between two states. Showing the date, room-type and price labels hides the
     * refresh button, and hiding them brings the button back.
     */
    private void showHoverCell() {
        if (showHover == false) {//要显示
            showHover = true;
            animationController.slideFadeIn(tv_h_date, durationMillis, delayMillis);
            animationController.slideFadeIn(tv_h_fangxing, durationMillis, delayMillis);
            animationController.slideFadeIn(tv_h_price, durationMillis, delayMillis);
            animationController.slideFadeOut(img_refresh, durationMillis, delayMillis);
        } else {
            showHover = false;
            animationController.slideFadeOut(tv_h_date, durationMillis, delayMillis);
            animationController.slideFadeOut(tv_h_fangxing, durationMillis, delayMillis);
            animationController.slideFadeOut(tv_h_price, durationMillis, delayMillis);
            animationController.slideFadeIn(img_refresh, durationMillis, delayMillis);
        }
    }

    /**
     * Only DATA_PICKER_ID builds a custom dialog; other ids go to the Activity default.
     * DatePickerDialog takes a zero-based month, hence the −1 on chooseMonth.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;
        switch (id) {
            case DATA_PICKER_ID:
                LogUtil.d("Test", "--------start---------->");
                // parseInt needs chooseYear, chooseMonth and chooseDay to hold digits; initDate
                // fills them from the window's start date before any dialog can open.
                final DatePickerDialog datePickerDialog = new DatePickerDialog(this, onDateSetListener, Integer.parseInt(chooseYear), Integer.parseInt(chooseMonth) - 1, Integer.parseInt(chooseDay));
                dialog = datePickerDialog;
                // The positive button is replaced so the chosen date is read straight from the
                // picker and compared with the current selection before any reload.
                datePickerDialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {
                    @Override
                    @SuppressLint("NewApi")
                    public void onClick(DialogInterface dialog, int which) {
                        //通过getDatePicker()获取当前选中日期
                        datePickerDialog.getDatePicker().clearFocus();
                        // clearFocus is called first so a value still being typed into the picker
                        // is committed before these reads.
                        int year = datePickerDialog.getDatePicker().getYear();
                        int monthOfYear = datePickerDialog.getDatePicker().getMonth();
                        int dayOfMonth = datePickerDialog.getDatePicker().getDayOfMonth();

                        LogUtil.d(TAG, "-------------" + year + " " + monthOfYear + "  " + dayOfMonth);

                        String strMonth = "";
                        String strDay = "";

                        // Month and day are zero-padded to match yyyy-MM-dd. For example, month
                        // index 2 becomes "03" and day 7 becomes "07", so the string comparison
                        // with chooseDate works.
                        if (monthOfYear + 1 < 10) {
                            strMonth = "0" + (monthOfYear + 1);
                        } else {
                            strMonth = (monthOfYear + 1) + "";
                        }
                        if (dayOfMonth < 10) {
                            strDay = "0" + dayOfMonth;
                        } else {
                            strDay = dayOfMonth + "";
                        }

                        //隐藏添加框
                        if (popupWindowAdd.isShowing()) {
                            // The add menu is still open behind the dialog; closing it also hides
                            // the overlay through its dismiss listener.
                            popupWindowAdd.dismiss();
                        }

                        //如果选择的日期就是当前选择日期，无变化
                        if (!chooseDate.equals(year + "-" + strMonth + "-" + strDay)) {
                            // A date equal to the current selection changes nothing and sends no
                            // request.
                            chooseDate = year + "-" + strMonth + "-" + strDay;
                            chooseYear = year + "";
                            chooseMonth = strMonth;
                            chooseDay = strDay;
                            // The shared loading dialog is closed before the new request;
                            // BeforeData shows it again when the task starts.
                            if (qDialog != null) {
                                qDialog.dismiss();
                            }
                            // The picked date becomes the window's first column. updateDate then
                            // sets the end fourteen days later, and the new window is fetched.
                            if (!strStartDate.equals(chooseDate)) {
                                strStartDate = chooseDate;
                                updateDate();
                                FangtaiTask fangtaiTask = new FangtaiTask();
                                fangtaiTask.execute(action_getfangtai, strStartDate, strEndDate);
                            }
                        }
                    }
                });
                // Cancel only closes the add menu; the selected date and the window stay as they
                // were.
                datePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (popupWindowAdd.isShowing()) {
                            popupWindowAdd.dismiss();
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }


    /**
     * 设置滚动体的宽高，以滚动
     */
    private void showAllData() {
        //新房态
        addGridView();
        // Each load builds a new grid and a new adapter over the rebuilt list. The old grid is
        // removed from its container before the new one is added.
        statusAdapter = new NewStatusAdapter(this, listRoomStatus);
        statusAdapter.notifyDatas(listRoomStatus);
        gridView.setAdapter(statusAdapter);
        line_status.removeAllViews();
        line_status.addView(gridView);
        // The popup listener belongs to the adapter, so it must be attached again to each new
        // adapter or cell taps would do nothing.
        initStatusPopup(statusAdapter);

        //room
        addRoomGridView();
        roomsAdapter = new NewRoomsAdapter(this, listRooms);
        roomGridView.setAdapter(roomsAdapter);
        line_rooms.removeAllViews();
        line_rooms.addView(roomGridView);

        //date
        addDateGridView();
        dateAdapter = new NewDateAdapter(this, listRoomDates);
        dateGridView.setAdapter(dateAdapter);
        line_dates.removeAllViews();
        line_dates.addView(dateGridView);

        //Dialog取消
        if (qDialog != null) {
            // Closes the loading dialog here as well as in onPostExecute, since this runs inside
            // AfterData.
            qDialog.dismiss();
        }
        //初始化顶部日期
        showHome();
    }

    /**
     * Sets the header year and month from dateStart and chooses which "today" label to show. It
     * also wires the second label to jump to today, by scrolling if today is in the window or by
     * reloading a window starting today if not.
     */
    private void showHome() {
        //0.获取ID
        tvStatusDay = (TextView) findViewById(R.id.tv_status_day);
        tvStatusDayTwo = (TextView) findViewById(R.id.tv_status_day_two);
        tv_home_year = (TextView) findViewById(R.id.tv_status_year);
        tv_home_month = (TextView) findViewById(R.id.tv_status_month);
        LinearLayout lineRsDate = (LinearLayout) findViewById(R.id.line_rs_date);
        //1.初始时间：
        lineRsDate.setVisibility(View.VISIBLE);//显示时间
        tv_home_year.setText(DateUtil.getYear(dateStart));
        tv_home_month.setText(DateUtil.getMonth(dateStart));
        tvStatusDay.setVisibility(View.VISIBLE);
        tvStatusDayTwo.setVisibility(View.GONE);

        //2.判断当前时间是否在显示范围内
        int i_left = DateUtil.daysBetween(dateNow, dateStart);
        // daysBetween(a, b) is read as the day count from a to b, as the check-in arithmetic in
        // addNewStatus uses it. With the initial window, i_left is −2, i_right is −12 and
        // i_left_days is 3.
        int i_right = DateUtil.daysBetween(dateEnd, dateNow);
        i_left_days = DateUtil.daysBetween(dateStart, dateNow) + 1;
        LogUtil.d(TAG + "_showHome", "i_left:" + i_left + ",i_right:" + i_right + ", left_days:" + i_left_days);
        // Today lies inside the window only when it is not before dateStart (i_left ≤ 0) and not
        // after dateEnd (i_right ≤ 0).
        if (i_left <= 0 && i_right <= 0) {
            //在内部
            i_inDate = 1;
            if (i_left_days <= 5) {
                tvStatusDay.setVisibility(View.VISIBLE);
                tvStatusDayTwo.setVisibility(View.GONE);
            } else {
                tvStatusDay.setVisibility(View.GONE);
                tvStatusDayTwo.setVisibility(View.VISIBLE);
            }

        } else {
            i_inDate = 0;
            tvStatusDay.setVisibility(View.GONE);
            tvStatusDayTwo.setVisibility(View.VISIBLE);
        }
        // The listener is set again on every load; each call replaces the previous one.
        tvStatusDayTwo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (i_inDate == 1) {
                    if (i_left_days <= 5) {
                        hscrollStatus.scrollTo(0, 0);
                    } else {
                        // Scrolls so that today's column is at the left edge. Example: i_left_days
                        // 8 at density 2 gives 134 × 7 = 938 px.
                        hscrollStatus.scrollTo(d2p(i_width) * (i_left_days - 1), 0);
                    }
                } else {
                    // Today becomes the window start, so after the reload today sits in column 1
                    // and i_left_days becomes 1.
                    strStartDate = strCurDate;
                    chooseDate = strCurDate;

                    updateDate();
                    FangtaiTask fangtaiTask = new FangtaiTask();
                    fangtaiTask.execute(action_getfangtai, strStartDate, strEndDate);
                }
            }
        });
    }

    //动态展示日期
    private void changeHome(int x) {

        // x is the status grid's horizontal scroll in pixels. The first block swaps the two day
        // labels as today's column leaves or enters view, and the loop sets the header to the
        // month of the leftmost column that has been scrolled past.
        if (i_inDate == 1) {
            if (i_left_days <= 5) {
                // When today is within the first five columns, the first label shows until x
                // passes the end of today's column. Example: i_left_days 3 at density 2 gives x >
                // 402.
                if (x > d2p(i_width) * i_left_days) {
                    if (i_hasChanged == 0) {
                        tvStatusDay.setVisibility(View.GONE);
                        tvStatusDayTwo.setVisibility(View.VISIBLE);
                        i_hasChanged = 1;
                    }
                } else {
                    if (i_hasChanged == 1) {
                        tvStatusDay.setVisibility(View.VISIBLE);
                        tvStatusDayTwo.setVisibility(View.GONE);
                        i_hasChanged = 0;
                    }
                }
            } else {
                // When today is further right, the first label shows only while x lies between the
                // widths of i_left_days − 5 and i_left_days columns. Example: i_left_days 8 at
                // density 2 gives 402 to 1072 px.
                if (x >= d2p(i_width) * (i_left_days - 5) && x <= d2p(i_width) * i_left_days) {
                    if (i_hasChanged == 1) {
                        tvStatusDay.setVisibility(View.VISIBLE);
                        tvStatusDayTwo.setVisibility(View.GONE);
                        i_hasChanged = 0;
                    }
                } else {
                    if (i_hasChanged == 0) {
                        tvStatusDay.setVisibility(View.GONE);
                        tvStatusDayTwo.setVisibility(View.VISIBLE);
                        i_hasChanged = 1;
                    }
                }
            }

        }


        // The loop runs over all fifteen columns, and the last column whose left edge is below x
        // wins. Example: at 134 px per column, x = 300 matches columns 0 to 2, so the header shows
        // start + 2 days; x = 0 matches none and leaves the header unchanged.
        for (int i = 0; i < 15; i++) {
            if (x > d2p(i_width) * i) {
                Calendar calHome = getEndDateTrue(dateStart, i);
                tv_home_year.setText(DateUtil.getYear(calHome));
                tv_home_month.setText(DateUtil.getMonth(calHome));
            } else {
                continue;
            }
        }
    }

    /**
     * Returns a new calendar i_jiwan days after calS. Lenient rollover handles month and year
     * ends, and the time of day is that of the moment of the call.
     */
    private Calendar getEndDateTrue(Calendar calS, int i_jiwan) {
        Calendar calE = Calendar.getInstance();
        calE.set(Calendar.YEAR, calS.get(Calendar.YEAR));
        calE.set(Calendar.MONTH, calS.get(Calendar.MONTH));
        calE.set(Calendar.DAY_OF_MONTH, calS.get(Calendar.DAY_OF_MONTH) + i_jiwan);
        return calE;
    }

    /**
     * Same layout steps as showAllData but with PricesAdapter on the main grid. It attaches no
     * cell popup listener and does not close the loading dialog.
     */
    private void showAllDataPrice() {
        LogUtil.d(TAG + "_showAllDataPrice", "1");
        //新房态
        addGridView();
        pricesAdapter = new PricesAdapter(this, listRoomPrices);
        pricesAdapter.notifyDatas(listRoomPrices);
        gridView.setAdapter(pricesAdapter);
        line_status.removeAllViews();
        line_status.addView(gridView);
        //room
        addRoomGridView();
        roomsAdapter = new NewRoomsAdapter(this, listRooms);
        roomGridView.setAdapter(roomsAdapter);
        line_rooms.removeAllViews();
        line_rooms.addView(roomGridView);
        //date
        addDateGridView();
        dateAdapter = new NewDateAdapter(this, listRoomDates);
        dateGridView.setAdapter(dateAdapter);
        line_dates.removeAllViews();
        line_dates.addView(dateGridView);

        //初始化顶部日期
        showHome();
    }

    /**
     * 建立gridview，动态
     */
    private void addGridView() {
        // 设置内容部分
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Fifteen columns match the fifteen days of the window, so cells added day by day wrap
        // into one row per room. Column widths are raw pixels, widened only when the display
        // reports exactly 480×800.
        gridView = new GridView(this);
        gridView.setNumColumns(15);
        gridView.setColumnWidth(46);//一个宽度
        if (wWidth == 480 && wHeight == 800) {
            gridView.setColumnWidth(69);//一个宽度
        }
        gridView.setGravity(Gravity.CENTER_VERTICAL);
        // A transparent selector removes the default highlight on tapped cells.
        gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));// 去点击后的默认底色
        gridView.setVerticalSpacing(1);
        gridView.setHorizontalSpacing(1);
        gridView.setHorizontalScrollBarEnabled(false);//不显示横向滚动条
        // 注册一个用来显示 表格内容列表 的监听函数
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Cell taps reach initStatusPopup through the adapter's listener, so this grid-level
            // listener does nothing.
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
            }
        });

        gridView.setLayoutParams(params);
    }

    /**
     * 房间
     */
    private void addRoomGridView() {
        // 设置内容部分
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // A single full-width column lists one room per row, in the same order the state rows were
        // built.
        roomGridView = new GridView(this);
        roomGridView.setNumColumns(1);
        roomGridView.setColumnWidth(46);//一个宽度
        if (wWidth == 480 && wHeight == 800) {
            roomGridView.setColumnWidth(69);//一个宽度
        }
        roomGridView.setGravity(Gravity.CENTER_VERTICAL);
        roomGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));// 去点击后的默认底色
        roomGridView.setVerticalSpacing(1);
        roomGridView.setHorizontalSpacing(1);
        roomGridView.setHorizontalScrollBarEnabled(false);//不显示横向滚动条
        // 注册一个用来显示 表格内容列表 的监听函数
        roomGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
            }
        });
        roomGridView.setLayoutParams(params);
    }

    /**
     * 日期
     */
    private void addDateGridView() {
        // 设置内容部分
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Fifteen columns line up with the state grid above, and the horizontal scroll pair keeps
        // the two together.
        dateGridView = new GridView(this);
        dateGridView.setNumColumns(15);
        dateGridView.setColumnWidth(46);//一个宽度
        if (wWidth == 480 && wHeight == 800) {
            dateGridView.setColumnWidth(69);//一个宽度
        }
        dateGridView.setGravity(Gravity.CENTER_VERTICAL);
        dateGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));// 去点击后的默认底色
        dateGridView.setVerticalSpacing(1);
        dateGridView.setHorizontalSpacing(1);
        // 注册一个用来显示 表格内容列表 的监听函数
        dateGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
            }
        });
        dateGridView.setLayoutParams(params);
    }

    //滚动
    @Override
    public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) {
        // Calling scrollTo on the partner fires its own callback, which copies the position back.
        // View.scrollTo does nothing when the position is unchanged, so the exchange stops after
        // one round.
        if (scrollView == oscrollStatus) {
            oscrollStyle.scrollTo(x, y);
        } else if (scrollView == oscrollStyle) {
            oscrollStatus.scrollTo(x, y);
        }
    }

    @Override
    public void onScrollChanged(HScrollView scrollView, int x, int y, int oldx,
                                int oldy) {
        // The header date follows only the state grid's scroll. Dragging the date row scrolls the
        // state grid, whose callback then calls changeHome.
        if (scrollView == hscrollStatus) {
            hscrollDate.scrollTo(x, y);
            changeHome(x);//滚动顶部日期到跟随
        } else if (scrollView == hscrollDate) {
            hscrollStatus.scrollTo(x, y);
        }
    }


    /****根据房间数量修改高度******/
    private void autoHeight() {
        // Sizes come in dp and are converted with the screen density: 62 per room row, 1001 wide
        // for the state and date rows, 69 for the room column and 85 for the date row. Example: 10
        // rooms at density 2 gives 620 dp, about 1240 px, of state height. It must run after
        // listRooms is filled.
        int shuHeight = listRooms.size() * 62;//动态长高，根据房间数量
        int xwidth = BaseFunction.dip2px(1001, density);
        int xRooms = BaseFunction.dip2px(69, density);
        int yheight = BaseFunction.dip2px(shuHeight, density);//竖向尺寸
        int oneheight = BaseFunction.dip2px(85, density);//index
        //左侧状态
        LinearLayout.LayoutParams sparams = new LinearLayout.LayoutParams(xwidth, yheight);
        line_status.setLayoutParams(sparams);
        //右侧房间
        LinearLayout.LayoutParams rparams = new LinearLayout.LayoutParams(xRooms, yheight);
        line_rooms.setLayoutParams(rparams);
        //底部日期
        LinearLayout.LayoutParams iparams = new LinearLayout.LayoutParams(xwidth, oneheight);
        line_dates.setLayoutParams(iparams);

        LogUtil.d(TAG + "_afterData", "x:" + xwidth + ",y" + yheight);
    }

    /**
     * 加入状态
     *
     * @param jsonOrders : 同一个房间的多个order
     * @param newRoom    : 房间实体
     */
    private void addNewStatus(JSONArray jsonOrders, NewRooms newRoom, JSONArray jsonClocks) {
        // Appends one room's cells to listRoomStatus in day order across the fifteen-day window.
        // Each day gets the cells of stays that begin on it, or a single empty cell unless an
        // earlier multi-night stay already covered it, so rows line up with the 15-column grid.
        // Any exception is logged and ends this room's cells at that point.
        try {
            // Both calendars are reused on each pass; their date fields are reset before every
            // use.
            Calendar indexCalendar = Calendar.getInstance();//每一天
            Calendar neiCalendar = Calendar.getInstance();//内层天数控制
            //处理入住事情
            List<String> listHasDate = new ArrayList<String>();
            // listHasDate collects the later days drawn by multi-night stays, so the empty-cell
            // step skips them. maxCalendar marks the last night of the stay being drawn.
            Calendar maxCalendar = Calendar.getInstance();//每个订单终总比较，不能超出View展示的天数
            // Id of a stay that began before the window and was drawn from column 0; that one
            // order is skipped on later days.
            String hasJiluId = "";
            //15天同一间房的数据显示

            for (int h = 0; h < 15; h++) {
                //步进入住日期,先每一天往下看，找到所在的天
                indexCalendar.set(Calendar.YEAR, dateStart.get(Calendar.YEAR));
                // indexCalendar is the window start plus h days, and indexDate is its yyyy-MM-dd
                // string for comparison with check-in dates.
                indexCalendar.set(Calendar.MONTH, dateStart.get(Calendar.MONTH));
                indexCalendar.set(Calendar.DAY_OF_MONTH, dateStart.get(Calendar.DAY_OF_MONTH) + h);
                String indexDate = DateUtil.getStandardDate(indexCalendar);

                // Set when some order starts drawing on this day; if none does, the day may get an
                // empty cell below.
                Boolean hasJilu = false;
                //将每房间一天的订单所住的格子绘制出来
                for (int k = 0; k < jsonOrders.length(); k++) {//没有订单.json长度为0
                    // A new NewStatus is parsed for every order on every day, so the values set
                    // below never leak into another day's object.
                    NewStatus newStatus = new NewStatus(jsonOrders.getJSONObject(k));

                    // Skips only the single order remembered in hasJiluId; other orders are still
                    // examined.
                    if (hasJiluId.equals("") == false && hasJiluId.equals(newStatus.getId()) == true) {//如果已经有数据了，就跳过
                        continue;
                    }
                    //find the start date, 查找订单入住的时间
                    String checkinDate = newStatus.getCheckindate();
                    // Check-in keeps only the date part, so it can be compared with indexDate; the
                    // value needs at least ten characters.
                    checkinDate = checkinDate.substring(0, 10);//截取时分秒
                    int nightcount = newStatus.getNightcount();//订单住多少晚

                    Calendar checkinCalendar = DateUtil.getCalendar(checkinDate);
                    // Negative when the stay began before the window. Example: check-in three days
                    // before the start gives −3.
                    int i_days = DateUtil.daysBetween(dateStart, checkinCalendar);//入住日距离最左侧天数

                    String checkoutDate = newStatus.getCheckoutdate();//离店时间
                    Calendar checkoutCalendar = DateUtil.getCalendar(checkoutDate.substring(0, 10));
                    // For an earlier check-in, only nights inside the window count. Example:
                    // check-in at start − 3 and check-out at start + 2 gives 2 nights, drawn in
                    // columns 0 and 1.
                    if (i_days < 0) nightcount = DateUtil.daysBetween(dateStart, checkoutCalendar);//在显示范围之前入住：只算范围内的晚数
                    //find the string of the start date, 有入住日的格子，是从入住格子开始
                    if (indexDate.equals(checkinDate) || i_days < 0 && h == 0 && nightcount > 0) {//有就取出来显示
                        //如果第一天住,或者在显示范围之前入住
                        hasJilu = true;//绘制格子
                        // && binds tighter than ||, so the branch is taken when the stay begins
                        // this day, or when it began earlier, this is column 0, and it still has
                        // nights inside the window. A stay that ended on or before the start has a
                        // count of 0 or less and draws nothing.
                        if (nightcount > 1) {//如果中间入住多天就从这里穿透
                            //如果入住日在显示范围之前，天数就是离店-起始日，不然就是住晚
                            if (i_days < 0) {
                                // Recording the id here stops a stay that began before the window
                                // from being drawn again on later columns.
                                hasJiluId = newStatus.getId();//取到当前订单号码
                                // Gives the same in-window night count as above, measured from the
                                // window start to check-out.
                                nightcount = DateUtil.daysBetween(dateStart, checkoutCalendar);
                            }
                            //1.计算入住天数与离店的天数
                            maxCalendar.set(Calendar.YEAR, indexCalendar.get(Calendar.YEAR));
                            // maxCalendar is set to the stay's last night, counted from this
                            // column.
                            maxCalendar.set(Calendar.MONTH, indexCalendar.get(Calendar.MONTH));
                            maxCalendar.set(Calendar.DAY_OF_MONTH, indexCalendar.get(Calendar.DAY_OF_MONTH) + nightcount - 1);
                            // A negative result means the stay runs past dateEnd, and the count is
                            // cut to fit. Example: in column 12 with 5 nights, the last night is
                            // start + 16 and dateEnd is start + 14, so days is −2 and three cells,
                            // columns 12 to 14, are drawn.
                            int days = DateUtil.daysBetween(maxCalendar, dateEnd);
                            if (days < 0) {//如果减去整个View可显示的天数为负数，超出总天数
                                nightcount += days;
                            }
                            // Draws one cell per night starting at this column. The first and last
                            // cells carry different fields, and the middle cells carry only the
                            // colour.
                            for (int i = 0; i < nightcount; i++) {
                                // Each night gets its own object parsed from the same JSON,
                                // because the setters below differ per cell.
                                NewStatus copyStatus = new NewStatus(jsonOrders.getJSONObject(k));//为复制出来的日期创建订单集，每个room的都不一样！
                                // The first night shows the guest name, source and colour, and its
                                // date is the current column.
                                if (i == 0) {
                                    //如果是入住日，赋值(背景色，显示日期
                                    copyStatus.setAddBeiyongName(copyStatus.getGuestname());//入住人名称，备用
                                    copyStatus.setAddBizsource(copyStatus.getBizsource());
                                    copyStatus.setAddBgColorCode(copyStatus.getOrderstatuscode());
                                    copyStatus.setAddHeadDate(indexDate);
                                    copyStatus.setAddRoomNo(newRoom.getRoomno());
                                    copyStatus.setAddRoomTypename(newRoom.getRoomtypename());
                                    copyStatus.setAddRoomTypeid(newRoom.getRoomtypeid());
                                    //3.添加小格子数据
                                    addClockStatus(copyStatus, jsonClocks);
                                    listRoomStatus.add(copyStatus);
                                } else if (i == nightcount - 1) {
                                    //最后一天，显示状态码和消费
                                    copyStatus.setAddAmount(copyStatus.getOrdertotelamount());
                                    // The last night carries the totals, deposit, status code and
                                    // consumption that the adapter shows at the end of the stay.
                                    copyStatus.setAddDeposit(copyStatus.getOrderdeposit());
                                    copyStatus.setAddStatuscode(copyStatus.getOrderstatuscode());
                                    copyStatus.setAddBgColorCode(copyStatus.getOrderstatuscode());

                                    //消费值
                                    copyStatus.setAddConsumer(copyStatus.getOrderconsumer());

                                    // The date of night i is this column plus i, and it is
                                    // recorded so that column does not also receive an empty cell.
                                    neiCalendar.set(Calendar.YEAR, indexCalendar.get(Calendar.YEAR));
                                    neiCalendar.set(Calendar.MONTH, indexCalendar.get(Calendar.MONTH));
                                    neiCalendar.set(Calendar.DAY_OF_MONTH, indexCalendar.get(Calendar.DAY_OF_MONTH) + i);

                                    String neiDate = DateUtil.getStandardDate(neiCalendar);
                                    // Recording the date keeps the empty-cell check below from
                                    // adding a second cell to a column this stay fills.
                                    listHasDate.add(neiDate);

                                    copyStatus.setAddHeadDate(neiDate);
                                    copyStatus.setAddRoomNo(newRoom.getRoomno());
                                    copyStatus.setAddRoomTypename(newRoom.getRoomtypename());
                                    copyStatus.setAddRoomTypeid(newRoom.getRoomtypeid());
                                    addClockStatus(copyStatus, jsonClocks);
                                    listRoomStatus.add(copyStatus);
                                } else {
                                    // Middle nights only record their date and colour, so the stay
                                    // draws as one continuous coloured run.
                                    neiCalendar.set(Calendar.YEAR, indexCalendar.get(Calendar.YEAR));
                                    neiCalendar.set(Calendar.MONTH, indexCalendar.get(Calendar.MONTH));
                                    neiCalendar.set(Calendar.DAY_OF_MONTH, indexCalendar.get(Calendar.DAY_OF_MONTH) + i);

                                    String neiDate = DateUtil.getStandardDate(neiCalendar);
                                    listHasDate.add(neiDate);

                                    copyStatus.setAddBgColorCode(copyStatus.getOrderstatuscode());
                                    copyStatus.setAddHeadDate(neiDate);
                                    copyStatus.setAddRoomNo(newRoom.getRoomno());
                                    copyStatus.setAddRoomTypename(newRoom.getRoomtypename());
                                    copyStatus.setAddRoomTypeid(newRoom.getRoomtypeid());
                                    addClockStatus(copyStatus, jsonClocks);
                                    listRoomStatus.add(copyStatus);
                                }
                            }//end for each day
                        } else {
                            //如果就住1天,当前天
                            newStatus.setAddBeiyongName(newStatus.getGuestname());//入住人名称，备用
                            // A one-night stay, or the last in-window night of an earlier stay,
                            // fits in one cell that carries every field.
                            newStatus.setAddBizsource(newStatus.getBizsource());
                            newStatus.setAddAmount(newStatus.getOrdertotelamount());
                            newStatus.setAddDeposit(newStatus.getOrderdeposit());
                            newStatus.setAddStatuscode(newStatus.getOrderstatuscode());
                            newStatus.setAddBgColorCode(newStatus.getOrderstatuscode());//三个状态
                            newStatus.setAddConsumer(newStatus.getOrderconsumer());
                            newStatus.setAddHeadDate(indexDate);
                            newStatus.setAddRoomNo(newRoom.getRoomno());
                            newStatus.setAddRoomTypename(newRoom.getRoomtypename());
                            newStatus.setAddRoomTypeid(newRoom.getRoomtypeid());

                            //3.添加小格子
                            addClockStatus(newStatus, jsonClocks);
                            // listRoomStatus is in display order, and the grid fills it row by
                            // row.
                            listRoomStatus.add(newStatus);//显示item的集合
                        }
                    }
                }//end for each order
                // No stay started this day. A column already filled by an earlier multi-night stay
                // gets nothing, and any other column gets an empty cell so the row keeps its
                // fifteen columns.
                if (hasJilu == false) {
                    Boolean hasDate = false;
                    // Linear scan over the covered dates; the list only grows while this room is
                    // processed.
                    if (listHasDate.size() > 0) {
                        for (int j = 0; j < listHasDate.size(); j++) {
                            if (indexDate.equals((String) listHasDate.get(j))) {
                                hasDate = true;
                            }//end if date has
                        }
                    }

                    // hasDate stays false when no earlier stay of this room covered this column.
                    if (hasDate == false) {
                        // Empty cells still carry the date and room so the booking popup can start
                        // a new order for that room and day.
                        NewStatus emptyStatus = new NewStatus("");
                        emptyStatus.setAddHeadDate(indexDate);
                        emptyStatus.setAddRoomNo(newRoom.getRoomno());
                        emptyStatus.setAddRoomTypename(newRoom.getRoomtypename());
                        emptyStatus.setAddRoomTypeid(newRoom.getRoomtypeid());
                        //3.添加空格子
                        addClockStatus(emptyStatus, jsonClocks);
                        // Hourly orders are attached even to empty cells, so hourly stays show on
                        // otherwise free days.
                        listRoomStatus.add(emptyStatus);
                    }
                }//end if hasJilu
            }//bigfor
        } catch (Exception e) {
            LogUtil.e(TAG + "_addNewStatus", e.toString());
        }
    }

    /**
     * 添加钟点格子数据
     *
     * @param newStatus - 主状态
     * @param jsonClocks - 钟点集合
     */
    private void addClockStatus(NewStatus newStatus, JSONArray jsonClocks) {
        // Marks a cell with the hourly orders whose check-in date equals its date. Keruzhu is 0 if
        // any of them has status "S" and 1 otherwise. Example: two hourly orders that day, one
        // with "S", give a count of 2 and keruzhu 0; none gives a count of 0, keruzhu 1 and an
        // empty list.
        try {
            //如果同天的钟点有数据，就标识，并记录下来
            String headDate = newStatus.getAddHeadDate();
            // The cell's date is cut to its date part, matching the hourly check-in strings it is
            // compared with.
            if (headDate.equals("") == false) {
                headDate = headDate.substring(0, 10);
            }
            // Counters start at zero for each cell; AddHasClock is only ever set to 1 here, never
            // reset.
            int hasNum = 0;
            int ruzhuNum = 0;
            ArrayList<NewStatus> arrayListClocks = new ArrayList<NewStatus>();
            // Every hourly order of the room is parsed again for each cell; the list is small, so
            // nothing is cached.
            for (int i = 0; i < jsonClocks.length(); i++) {
                NewStatus clockStatus = new NewStatus(jsonClocks.getJSONObject(i));
                String checkinDateClock = clockStatus.getCheckindate().substring(0, 10);
                // Only orders whose check-in date equals the cell's date count; hourly stays that
                // cross midnight appear only on their first day.
                if (headDate.equals(checkinDateClock) == true) {
                    newStatus.setAddHasClock(1);//有钟点数据
                    hasNum++;
                    arrayListClocks.add(clockStatus);
                    // "S" is the same status code that addViewStatus shows as checked in.
                    if (clockStatus.getOrderstatuscode().equals("S")) {
                        ruzhuNum++;
                    }
                }
            }
            // Keruzhu 1 means no hourly order that day is checked in, and only then does the
            // hourly popup offer booking buttons.
            if (ruzhuNum > 0) {
                newStatus.setAddKeruzhu(0);
            } else {
                newStatus.setAddKeruzhu(1);
            }
            // The count and list are set after the loop; if an exception interrupts it, they are
            // not set at all.
            newStatus.setAddClockNums(hasNum);//钟点个数显示用
            newStatus.setAddArrlistClocks(arrayListClocks);
        } catch (Exception e) {
            LogUtil.e(TAG + "_addClockStatus", e.toString());
        }
    }

    //执行前
    public void BeforeData() {
        //执行前的过程
        if (qDialog == null) {
            // Created once and reused; it is called from onPreExecute, so it runs on the UI
            // thread.
            qDialog = new SolravikLoadingDialog(this, R.layout.solravik_loading_dialog, R.style.FullHeightDialog);
        }
        // Every task that calls this relies on its own onPostExecute to close the dialog.
        qDialog.show();
    }

    //执行后
    public void AfterData(String returnMsg) {
        //执行后的处理程序
        try {
            // A response without "code", or with a code other than "0", shows the server's
            // "message". A parse error or missing key shows the generic failure text instead.
            JSONObject jsonObject = new JSONObject(returnMsg);
            if (jsonObject.has("code")) {
                String code = jsonObject.getString("code");//0是成功
                // A "0" code means success; the payload is the "result" object.
                if (code.equals("0")) {
                    //取出对象{}
                    JSONObject jsonObjectResult = jsonObject.getJSONObject("result");
                    // action_now_fangtai was set by GetHttpData; room-state requests always take
                    // this branch.
                    if (action_now_fangtai.equals(action_getfangtai)) {
                        // New lists are built here. Adapters from the last load keep their old
                        // lists until showAllData replaces the adapters.
                        listRoomDates = new ArrayList<NewRoomDates>();
                        listRooms = new ArrayList<NewRooms>();
                        listRoomStatus = new ArrayList<NewStatus>();
                        listRoomStatus.clear();
                        //取日期
                        LogUtil.d(TAG + "_afterdata", "1");
                        // One entry per date column, with that day's arrangement counts, as read
                        // by NewDateAdapter.
                        JSONArray jsonArrayDates = jsonObjectResult.getJSONArray("roomcountlist");//对应的日期及安排数量
                        for (int i = 0; i < jsonArrayDates.length(); i++) {
                            NewRoomDates roomDates = new NewRoomDates(jsonArrayDates.getJSONObject(i));
                            listRoomDates.add(roomDates);
                        }
                        //取房型
                        LogUtil.d(TAG + "_afterdata", "2");
                        // Room types hold their rooms. Each room is appended to listRooms and its
                        // fifteen cells follow it in listRoomStatus, so the room column and the
                        // state rows share one order.
                        JSONArray jsonArrayRoomTypes = jsonObjectResult.getJSONArray("roomtypelist");
                        for (int i = 0; i < jsonArrayRoomTypes.length(); i++) {
                            //一个房型包含多个房间
                            JSONObject jsonTypes = jsonArrayRoomTypes.getJSONObject(i);
                            JSONArray jsonRoomList = jsonTypes.getJSONArray("roomlist");
                            LogUtil.d(TAG + "_afterdata", "2.1");
                            //如果有房间就循环添加，
                            if (jsonRoomList.length() > 0) {
                                // Types with an empty room list add nothing.
                                for (int j = 0; j < jsonRoomList.length(); j++) {
                                    //添加房间基本信息
                                    NewRooms newRoom = new NewRooms(jsonRoomList.getJSONObject(j));
                                    // The room is added before its cells are built, keeping
                                    // listRooms and the state rows in step.
                                    listRooms.add(newRoom);

                                    //orderlist[
                                    JSONArray jsonOrders = jsonRoomList.getJSONObject(j).getJSONArray("orderlist");
                                    //钟点
                                    JSONArray jsonClocks = jsonRoomList.getJSONObject(j).getJSONArray("hourorderlist");

                                    //2.添加入住集合
                                    addNewStatus(jsonOrders, newRoom, jsonClocks);
                                }
                            }
                        }

                        LogUtil.d(TAG + "_afterdata", "3");
                        //动态设置(日期个数和房间数)
                        autoHeight();
                        LogUtil.d(TAG + "_afterdata", String.valueOf(listRoomDates.size()) + "," + listRooms.size() + "," + listRoomStatus.size());
                        // autoHeight runs first so the containers have their final sizes when the
                        // new grids are added.
                        showAllData();
                        //重置X Y
                        hscrollStatus.scrollTo(0, 0);
                        // Resetting to the top left fires the scroll callbacks, which align the
                        // partner views and call changeHome(0).
                        oscrollStatus.scrollTo(0, 0);

                    } else if (action_now_fangtai.equals(action_getjiage)) {
                        // The price path reads "alldate" and "housePriceArr" from the top level of
                        // the response, not from "result", and fills listRoomPrices from each
                        // entry's price-date array.
                        listRoomDates = new ArrayList<NewRoomDates>();
                        listRooms = new ArrayList<NewRooms>();
                        listRoomPrices = new ArrayList<RoomPrices>();
                        listRoomPrices.clear();
                        // Dates fill the header row the same way as in the room-state path.
                        JSONArray jsonArrayDates = jsonObject.getJSONArray("alldate");
                        for (int i = 0; i < jsonArrayDates.length(); i++) {
                            NewRoomDates roomDates = new NewRoomDates(jsonArrayDates.getJSONObject(i));
                            listRoomDates.add(roomDates);
                        }

                        //每房间价格
                        JSONArray jsonArrayRooms = jsonObject.getJSONArray("housePriceArr");
                        // Each price entry is wrapped in a Rooms object, and all of its per-date
                        // prices are added to one flat list in response order.
                        for (int i = 0; i < jsonArrayRooms.length(); i++) {
                            Rooms newRoom = new Rooms(jsonArrayRooms.getJSONObject(i));
                            JSONArray jsonArrayStatus = jsonArrayRooms.getJSONObject(i).getJSONArray("housePriceDateArr");
                            for (int j = 0; j < jsonArrayStatus.length(); j++) {
                                RoomPrices rPrices = new RoomPrices(jsonArrayStatus.getJSONObject(j));
                                listRoomPrices.add(rPrices);
                            }
                        }
                        //动态设置
                        autoHeight();
                        showAllDataPrice();
                    }
                } else {
                    Toast.makeText(NewStatusActivity.this, jsonObject.getString("message"), App.TOAST).show();
                }
            } else {
                Toast.makeText(NewStatusActivity.this, jsonObject.getString("message"), App.TOAST).show();
            }
        } catch (Exception e) {
            // Any error in parsing or building the board lands here, including a missing key or a
            // failing adapter.
            Toast.makeText(this, getString(R.string.request_failed), App.TOAST).show();
            LogUtil.e(TAG + "_AfterData", e.toString());
        }
    }

    /**
     * Runs on the task's background thread and returns the raw response text. Any exception
     * becomes the string "hosterror", which every onPostExecute checks first.
     */
    public String GetHttpData(String action, String BeginTime, String EndTime) {
        // Recorded before the request, so AfterData can tell which action produced the response it
        // receives.
        action_now_fangtai = action;
        Map<String, String> map = new HashMap<String, String>();
        map.put("BeginTime", BeginTime);
        map.put("EndTime", EndTime);

        String post_url = "https://api.hotelpms.example/" + action;
        LogUtil.d(TAG + "_url", HttpManager.GetFullUrl(map, post_url));
        // 以post方式调用webService
        String result;
        try {
            // postRequestToken takes the activity as context along with the window dates in the
            // map; the action name is appended to the base endpoint.
            result = com.solravik.newpms.http.HttpManager.postRequestToken(NewStatusActivity.this, post_url, map);
            LogUtil.d(TAG + "_result", result);
        } catch (Exception e) {
            // The sentinel replaces the exception, and the real cause is only logged.
            result = "hosterror";
            LogUtil.e(TAG + "_http", e.toString());
        }
        return result;
    }

    /**
     * Params are action, begin date and end date, in that order. onPreExecute shows the loading
     * dialog, the request runs in the background, and onPostExecute closes the dialog and then
     * hands the text to AfterData.
     */
    public class FangtaiTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            BeforeData();
        }

        @Override
        protected String doInBackground(String... params) {
            // Fewer than three params would throw here, on the background thread.
            return GetHttpData(params[0], params[1], params[2]);
        }

        @Override
        protected void onPostExecute(String returnMsg) {
            // 执行后
            try {
                if (qDialog != null) {
                    qDialog.dismiss();
                }
                // The sentinel from GetHttpData means the request itself failed; anything else is
                // parsed as JSON.
                if (returnMsg.equals("hosterror") || returnMsg == "hosterror") {
                    Toast.makeText(NewStatusActivity.this, getString(R.string.request_failed), App.TOAST).show();
                } else {
                    AfterData(returnMsg);
                }
            } catch (Exception e) {
                LogUtil.d(TAG, e.toString());
            }
        }
    }

    //订单详情接口
    public void AfterDataInfo(String returnMsg) {
        //执行后的处理程序
        try {
            // Same response shape as AfterData: code "0" reads "result", and any other code shows
            // "message". Exceptions are dropped without a message.
            JSONObject jsonObject = new JSONObject(returnMsg);
            if (jsonObject.has("code")) {
                String code = jsonObject.getString("code");
                if (code.equals("0")) {
                    JSONObject jsonObjectResult = jsonObject.getJSONObject("result");
                    if (action_now_do.equals(action_get_jidan)) {
                        //工机单数量
                        String order_count = jsonObjectResult.getString("ordercount");
                    }
                } else {
                    Toast.makeText(NewStatusActivity.this, jsonObject.getString("message"), App.TOAST).show();
                }
            } else {
                Toast.makeText(NewStatusActivity.this, jsonObject.getString("message"), App.TOAST).show();
            }
        } catch (Exception e) {

        }
    }

    //get订单状态，暂时没用
    public String GetHttpDataInfo(String action) {
        // Records the action for AfterDataInfo. For the order-info action it sends the ids of the
        // last card built by addViewStatus.
        action_now_do = action;
        Map<String, String> map = new HashMap<String, String>();
        if (action.equals(action_get_jidan)) {
            map.put("OrderId", order_entity_id);
            map.put("OrderDetailID", order_detail_id);
        }

        String post_url = "https://api.hotelpms.example/" + action;
        LogUtil.d(TAG + "_url", HttpManager.GetFullUrl(map, post_url));
        // 以post方式调用webService
        String result;
        try {
            result = com.solravik.newpms.http.HttpManager.postRequestToken(NewStatusActivity.this, post_url, map);
            LogUtil.d(TAG + "_result", result);
        } catch (Exception e) {
            result = "hosterror";
            LogUtil.e(TAG + "_http", e.toString());
        }
        return result;
    }

    /**
     * Shows no loading dialog before the request but closes the shared one afterwards, which also
     * closes one opened by another task.
     */
    public class GetInfoTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            // Only the action is passed; the order ids come from the fields set by addViewStatus.
            return GetHttpDataInfo(params[0]);
        }

        @Override
        protected void onPostExecute(String returnMsg) {
            // 执行后
            try {
                if (qDialog != null) {
                    qDialog.dismiss();
                }
                if (returnMsg.equals("hosterror") || returnMsg == "hosterror") {
                    Toast.makeText(NewStatusActivity.this, getString(R.string.request_failed), App.TOAST).show();
                } else {
                    AfterDataInfo(returnMsg);
                }
            } catch (Exception e) {
                LogUtil.d(TAG, e.toString());
            }
        }
    }

    /**
     * 在此处对房态进行处理
     *
     * @param statusAdapter		数据
     */
    private void initStatusPopup(NewStatusAdapter statusAdapter) {
        // Handles taps on state cells; the tapped view's tag holds the cell's NewStatus. A free
        // cell with no hourly orders gets the booking choices. A cell with hourly orders gets a
        // list of order cards, and any other cell gets one order card.
        final LayoutInflater layoutInflater = (LayoutInflater) getSystemService(this.LAYOUT_INFLATER_SERVICE);
        statusAdapter.setOnPopupListener(new NewStatusAdapter.onPopupListener() {
            @Override
            public void showPopupWindow(View v) {
                // The tag must be the NewStatus set by NewStatusAdapter, or the cast fails.
                final NewStatus nStatus = (NewStatus) v.getTag();
                // Free here means no guest name, no name copied by addNewStatus and no hourly
                // order on that day.
                if (nStatus.getGuestname().equals("") == true && nStatus.getAddBeiyongName().equals("") == true && nStatus.getAddHasClock() == 0) {
                    //选择弹出框，查看详情，预定，直接入住
                    View view = layoutInflater.inflate(R.layout.popup_new_choose, null);
                    // A full-screen popup; its top and cancel areas close it.
                    popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
                    LogUtil.d(TAG + "_popup_new_choose", "1");
                    LinearLayout line_main = (LinearLayout) view.findViewById(R.id.line_popup_main);
                    LinearLayout line_top = (LinearLayout) view.findViewById(R.id.line_popup_top);
                    LinearLayout line_cancel = (LinearLayout) view.findViewById(R.id.line_popup_cancel);
                    LinearLayout line_chakan = (LinearLayout) view.findViewById(R.id.line_popup_chakan);
                    LinearLayout line_one = (LinearLayout) view.findViewById(R.id.line_popup_line_one);
                    LinearLayout line_xinzeng = (LinearLayout) view.findViewById(R.id.line_popup_xinzeng);
                    LinearLayout line_two = (LinearLayout) view.findViewById(R.id.line_popup_line_two);
                    LinearLayout line_zhijie = (LinearLayout) view.findViewById(R.id.line_popup_zhijie);
                    //判断如果是今日则显示直接办理入住
                    LogUtil.d(TAG + "_AddHeadDate()", nStatus.getAddHeadDate());
                    LogUtil.d(TAG + "_strCurDate", strCurDate);
                    // Direct check-in is offered only when the cell's date string equals today's
                    // yyyy-MM-dd.
                    if (nStatus.getAddHeadDate().equals(strCurDate) == true) {
                        line_zhijie.setVisibility(View.VISIBLE);
                        line_two.setVisibility(View.VISIBLE);
                    } else {
                        line_zhijie.setVisibility(View.GONE);
                        line_two.setVisibility(View.GONE);
                    }
                    line_top.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            popupWindow.dismiss();
                        }
                    });
                    line_cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            popupWindow.dismiss();
                        }
                    });
                    // The details entry and its divider are hidden, so its listener below is never
                    // reached.
                    line_chakan.setVisibility(View.GONE);//暂时去掉查看详情
                    line_one.setVisibility(View.GONE);
                    line_chakan.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            popupWindow.dismiss();
                        }
                    });
                    // Booking passes the cell itself, so NewBusiActivity gets the room and date;
                    // request_code_busi reloads the board on return.
                    line_xinzeng.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            popupWindow.dismiss();
                            Intent intent = new Intent(NewStatusActivity.this, NewBusiActivity.class);
                            intent.putExtra("nstatus", nStatus);
                            intent.putExtra("type", "yuding");
                            startActivityForResult(intent, request_code_busi);
                        }
                    });
                    // Direct check-in takes the same path with type "ruzhu".
                    line_zhijie.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            popupWindow.dismiss();
                            Intent intent = new Intent(NewStatusActivity.this, NewBusiActivity.class);
                            intent.putExtra("nstatus", nStatus);
                            intent.putExtra("type", "ruzhu");
                            startActivityForResult(intent, request_code_busi);
                        }
                    });
                    // Outside touches close it, thanks to the background drawable set before it is
                    // shown.
                    popupWindow.setOutsideTouchable(true);
                    popupWindow.setBackgroundDrawable(new BitmapDrawable());
                    popupWindow.setFocusable(true);
                    // Anchored to the state scroll view at the bottom of the screen.
                    popupWindow.showAtLocation((View) findViewById(R.id.hscroll_rooms_status), Gravity.BOTTOM, 20, 20);
                    popupWindow.update();
                    //popupWindow消失是触发
                    popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            // Hides the popup's root content when it closes.
                            line_main.setVisibility(View.GONE);
                        }
                    });
                } else {
                    // Cells that have hourly orders list every order as stacked cards in one
                    // popup.
                    if (nStatus.getAddHasClock() == 1) {
                        //有钟点弹出框,列出单子
                        View view = layoutInflater.inflate(R.layout.popup_new_list, null);
                        // The bottom booking bar starts hidden and is shown only for a free day
                        // whose hourly orders are not checked in.
                        LinearLayout line_list = (LinearLayout) view.findViewById(R.id.line_popup_list);
                        LinearLayout line_main = (LinearLayout) view.findViewById(R.id.line_popup_main);
                        LinearLayout line_bottom = (LinearLayout) view.findViewById(R.id.line_popup_bottom);
                        line_bottom.setVisibility(View.GONE);
                        // Tapping the backdrop closes the whole popup.
                        line_main.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                popupWindow.dismiss();
                            }
                        });
                        // Starts empty; it is replaced by the cell's own hourly list, or filled
                        // with the stay followed by its hourly orders.
                        ArrayList<NewStatus> arrListStatus = new ArrayList<NewStatus>();
                        //动态添加，必须前清空！
                        line_list.removeAllViews();

                        //如果没有入住或者预定，
                        if (nStatus.getGuestname().equals("") == true && nStatus.getAddBeiyongName().equals("") == true) {
                            // For a free day the cards are just that day's hourly orders, taken
                            // from the list addClockStatus stored.
                            arrListStatus = nStatus.getAddArrlistClocks();
                            //如果有钟点未入住的，就显示
                            if (nStatus.getAddKeruzhu() == 1) {
                                // Keruzhu 1 means no hourly order is checked in, so booking is
                                // offered; check-in again only for today.
                                line_bottom.setVisibility(View.VISIBLE);
                                LinearLayout line_xinzeng = (LinearLayout) view.findViewById(R.id.line_popup_xinzeng);
                                LinearLayout line_two = (LinearLayout) view.findViewById(R.id.line_popup_line_two);
                                LinearLayout line_zhijie = (LinearLayout) view.findViewById(R.id.line_popup_zhijie);
                                LinearLayout line_cancel = (LinearLayout) view.findViewById(R.id.line_popup_cancel);
                                // Same today rule as the booking popup above.
                                if (nStatus.getAddHeadDate().equals(strCurDate) == true) {
                                    line_zhijie.setVisibility(View.VISIBLE);
                                    line_two.setVisibility(View.VISIBLE);
                                } else {
                                    line_zhijie.setVisibility(View.GONE);
                                    line_two.setVisibility(View.GONE);
                                }
                                //预定和直接入住
                                line_xinzeng.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        popupWindow.dismiss();
                                        Intent intent = new Intent(NewStatusActivity.this, NewBusiActivity.class);
                                        intent.putExtra("nstatus", nStatus);
                                        intent.putExtra("type", "yuding");
                                        startActivityForResult(intent, request_code_busi);
                                    }
                                });
                                line_zhijie.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        popupWindow.dismiss();
                                        Intent intent = new Intent(NewStatusActivity.this, NewBusiActivity.class);
                                        intent.putExtra("nstatus", nStatus);
                                        intent.putExtra("type", "ruzhu");
                                        startActivityForResult(intent, request_code_busi);
                                    }
                                });
                                line_cancel.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        popupWindow.dismiss();
                                    }
                                });
                            }
                        } else {//如果有入住和预定
                            // The cell's own stay is listed first, followed by its hourly orders.
                            arrListStatus.add(nStatus);
                            arrListStatus.addAll(nStatus.getAddArrlistClocks());
                        }
                        // Must be set before addViewStatus builds the cards so each one takes the
                        // compact translucent style.
                        i_showTanchuangQian = 1;//带有背景
                        // Each card is a separate view built by addViewStatus; building a card
                        // also overwrites order_entity_id and order_detail_id.
                        for (int i = 0; i < arrListStatus.size(); i++) {
                            //动态添加，popup_new_status,对钟点进行处理
                            View view2 = addViewStatus(arrListStatus.get(i));
                            line_list.addView(view2);
                        }
                        showAddWindows(view);
                    } else {
                        // A lone card keeps its layout's padding and background.
                        i_showTanchuangQian = 0;
                        //直接显示popup_new_status
                        View view = addViewStatus(nStatus);
                        // showAddWindows creates the popup afterwards, so the card buttons close
                        // whichever popup is assigned to popupWindow at the time they are tapped.
                        showAddWindows(view);
                    }
                }
            }
        });
    }

    //为popup_new_status赋值,函数运行时并且返回
    private View addViewStatus(final NewStatus nStatus) {
        //读取状态页
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(this.LAYOUT_INFLATER_SERVICE);
        // Fills one order card and wires its buttons. Hourly orders (order type 1) go to
        // ClockBusiActivity and all others to NewBusiActivity, with the order id and a "function"
        // extra. Every button except details closes popupWindow, which by click time holds the
        // popup that showAddWindows created.
        View view = layoutInflater.inflate(R.layout.popup_new_status, null);
        LogUtil.d(TAG + "_addViewStatus", "2");
        LinearLayout line_main = (LinearLayout) view.findViewById(R.id.line_popup_main);
        // Set by initStatusPopup just before the call; 1 strips the padding for stacked cards.
        if (i_showTanchuangQian == 1) {
            line_main.setPadding(0, 0, 0, 0);
            line_main.setBackgroundResource(R.color.translucent_all);//最外边距
        }
        LinearLayout line_top = (LinearLayout) view.findViewById(R.id.line_popup_top);
        LinearLayout line_bottom = (LinearLayout) view.findViewById(R.id.line_popup_bottom);
        ImageView iv_popup_close = (ImageView) view.findViewById(R.id.img_popup_status_close);
        TextView tv_name = (TextView) view.findViewById(R.id.tv_popup_status_name);
        TextView tv_phone = (TextView) view.findViewById(R.id.tv_popup_status_phone);
        TextView tv_yiruzhu = (TextView) view.findViewById(R.id.tv_popup_status_yiruzhu);
        TextView tv_yiyuding = (TextView) view.findViewById(R.id.tv_popup_status_yiyuding);
        TextView tv_yilidian = (TextView) view.findViewById(R.id.tv_popup_status_yilidian);
        TextView tv_orderid = (TextView) view.findViewById(R.id.tv_popup_status_orderid);
        TextView tv_date = (TextView) view.findViewById(R.id.tv_popup_status_date);
        TextView tv_roomno = (TextView) view.findViewById(R.id.tv_popup_status_roomno);
        TextView tv_from = (TextView) view.findViewById(R.id.tv_popup_status_from);
        TextView tv_money = (TextView) view.findViewById(R.id.tv_popup_status_money);
        TextView tv_shanchu = (TextView) view.findViewById(R.id.tv_popup_shanchu);//删除
        TextView tv_xiugai = (TextView) view.findViewById(R.id.tv_popup_xiugai);
        TextView tv_banruzhu = (TextView) view.findViewById(R.id.tv_popup_banruzhu);
        TextView tv_bantuifang = (TextView) view.findViewById(R.id.tv_popup_bantuifang);
        TextView tv_zdf = (TextView) view.findViewById(R.id.tv_popup_status_zdf);
        TextView tv_gongjidan = (TextView) view.findViewById(R.id.tv_popup_status_jidan);
        TextView tv_details = (TextView) view.findViewById(R.id.tv_popup_status_details);

        // Text fields show the order's own values; the room and type come from the order, not from
        // the row it was tapped in.
        tv_name.setText(nStatus.getGuestname());
        tv_phone.setText(nStatus.getGuestmobile());
        tv_orderid.setText(nStatus.getId());
        tv_roomno.setText(nStatus.getRoomno() + "（" + nStatus.getRoomtypename() + "）");
        tv_money.setText(nStatus.getOrdertotelamount());
        tv_from.setText(nStatus.getBizsource());

        // Nights are counted from check-in to check-out, and a same-day stay is shown as one
        // night.
        Calendar calStart = DateUtil.getCalendar(nStatus.getCheckindate());
        Calendar calEnd = DateUtil.getCalendar(nStatus.getCheckoutdate());
        int days = DateUtil.daysBetween(calStart, calEnd);
        // A zero-day span still reads as one night.
        if (days == 0) {
            days = 1;
        }
        String strStart = DateUtil.getYueriDate(calStart);
        String strAll = strStart + "入住 " + days + "晚";
        tv_date.setText(strAll);

        //工机单数量
        tv_gongjidan.setVisibility(View.GONE);
        // The order count label is shown only when the count is non-zero.
        if (nStatus.getOrdercount() != 0) {
            tv_gongjidan.setText("共" + nStatus.getOrdercount() + "单");
            tv_gongjidan.setVisibility(View.VISIBLE);
        }

        //如果是钟点
        if (nStatus.getOrdertype() == 1) {
            // Hourly orders show their start time and a length in hours instead of nights.
            tv_zdf.setVisibility(View.VISIBLE);
            // The first sixteen characters keep date, hour and minute, which getCalendarClock
            // parses.
            String str_sdate = nStatus.getCheckindate().substring(0, 16);
            String str_edate = nStatus.getCheckoutdate().substring(0, 16);
            // hoursBetween gives the length of the hourly stay from these start and end times.
            int i_hours = DateUtil.hoursBetween(DateUtil.getCalendarClock(str_sdate), DateUtil.getCalendarClock(str_edate));
            String str_clock_all = str_sdate + "入住 " + i_hours + "小时";
            tv_date.setText(str_clock_all);
        } else {
            tv_zdf.setVisibility(View.GONE);
        }
        // Status codes: "R" shows booked, "S" checked in and "L" left. Any other code keeps the
        // layout's default visibility.
        String statusCode = nStatus.getOrderstatuscode();
        // Booked orders hide check-out and offer check-in only once the cell's date has come.
        if (statusCode.equals("R")) {
            tv_yiyuding.setVisibility(View.VISIBLE);//预定
            tv_bantuifang.setVisibility(View.GONE);
            Calendar cal1 = DateUtil.getCalendar(nStatus.getAddHeadDate());
            // Non-negative when the cell's date is today or earlier. Example: a cell dated today
            // gives 0 and the button shows; tomorrow gives −1 and it hides.
            int i_days = DateUtil.daysBetween(cal1, dateNow);
            if (i_days >= 0) {
                tv_banruzhu.setVisibility(View.VISIBLE);//办理入住
            } else {
                tv_banruzhu.setVisibility(View.GONE);
            }
        } else if (statusCode.equals("S")) {
            // A checked-in order cannot be checked in again, so only that button is hidden.
            tv_yiruzhu.setVisibility(View.VISIBLE);//已入住
            tv_banruzhu.setVisibility(View.GONE);
        } else if (statusCode.equals("L")) {
            //离店状态不能再办理入住和退房
            tv_yilidian.setVisibility(View.VISIBLE);
            // A departed order hides both check-in and check-out.
            tv_banruzhu.setVisibility(View.GONE);
            tv_bantuifang.setVisibility(View.GONE);
        }
        // Each button carries the order id in its tag, and its listener reads it back for the
        // "orderid" extra.
        tv_xiugai.setTag(nStatus.getId());
        //钟点
        if (nStatus.getOrdertype() == 1) {
            // request_code_busi reloads the board when the edit screen returns.
            tv_xiugai.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupWindow.dismiss();
                    Intent intent = new Intent(NewStatusActivity.this, ClockBusiActivity.class);
                    intent.putExtra("orderid", v.getTag().toString());
                    intent.putExtra("function", "xiugai");
                    startActivityForResult(intent, request_code_busi);
                }
            });
        } else {
            tv_xiugai.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupWindow.dismiss();
                    Intent intent = new Intent(NewStatusActivity.this, NewBusiActivity.class);
                    intent.putExtra("orderid", v.getTag().toString());
                    intent.putExtra("function", "xiugai");
                    startActivityForResult(intent, request_code_busi);
                }
            });
        }

        // Check-in follows the same routing by order type with function "banruzhu".
        tv_banruzhu.setTag(nStatus.getId());
        if (nStatus.getOrdertype() == 1) {
            tv_banruzhu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupWindow.dismiss();
                    Intent intent = new Intent(NewStatusActivity.this, ClockBusiActivity.class);
                    intent.putExtra("orderid", v.getTag().toString());
                    intent.putExtra("function", "banruzhu");
                    startActivityForResult(intent, request_code_busi);
                }
            });
        } else {
            tv_banruzhu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupWindow.dismiss();
                    Intent intent = new Intent(NewStatusActivity.this, NewBusiActivity.class);
                    intent.putExtra("orderid", v.getTag().toString());
                    intent.putExtra("function", "banruzhu");
                    startActivityForResult(intent, request_code_busi);
                }
            });
        }

        // Check-out follows the same routing with function "tuifang".
        tv_bantuifang.setTag(nStatus.getId());
        if (nStatus.getOrdertype() == 1) {
            tv_bantuifang.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupWindow.dismiss();
                    Intent intent = new Intent(NewStatusActivity.this, ClockBusiActivity.class);
                    intent.putExtra("orderid", v.getTag().toString());
                    intent.putExtra("function", "tuifang");
                    startActivityForResult(intent, request_code_busi);
                }
            });
        } else {
            tv_bantuifang.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupWindow.dismiss();
                    Intent intent = new Intent(NewStatusActivity.this, NewBusiActivity.class);
                    intent.putExtra("orderid", v.getTag().toString());
                    intent.putExtra("function", "tuifang");
                    startActivityForResult(intent, request_code_busi);
                }
            });
        }

        // Delete follows the same routing with function "shanchu".
        tv_shanchu.setTag(nStatus.getId());
        if (nStatus.getOrdertype() == 1) {
            tv_shanchu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupWindow.dismiss();
                    Intent intent = new Intent(NewStatusActivity.this, ClockBusiActivity.class);
                    intent.putExtra("orderid", v.getTag().toString());
                    intent.putExtra("function", "shanchu");
                    startActivityForResult(intent, request_code_busi);
                }
            });
        } else {
            tv_shanchu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupWindow.dismiss();
                    Intent intent = new Intent(NewStatusActivity.this, NewBusiActivity.class);
                    intent.putExtra("orderid", v.getTag().toString());
                    intent.putExtra("function", "shanchu");
                    startActivityForResult(intent, request_code_busi);
                }
            });
        }
        //查看详情
        tv_details.setTag(nStatus.getId());
        // Details opens with startActivity and leaves the popup open, so returning does not reload
        // the board.
        tv_details.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(NewStatusActivity.this, DetailActivity.class);
                intent.putExtra("orderid", v.getTag().toString());
                startActivity(intent);
            }
        });
        // These fields end up with the ids of the last card built; GetHttpDataInfo sends them.
        order_entity_id = nStatus.getId();
        order_detail_id = nStatus.getOrderdetailid();
        //关闭
        iv_popup_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        // Tapping the areas above or below the card closes the popup.
        line_top.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        line_bottom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        return view;
    }

    private void showAddWindows(View view) {

        // The root's line_popup_main is hidden when the popup closes.
        final LinearLayout line_main = (LinearLayout) view.findViewById(R.id.line_popup_main);
        // Each call replaces popupWindow, so the card buttons wired earlier close this popup.
        popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        LogUtil.d(TAG + "_showAddWindows", "2");
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setFocusable(true);
        // Centred over the state scroll view and filling the screen.
        popupWindow.showAtLocation((View) findViewById(R.id.hscroll_rooms_status), Gravity.CENTER, 20, 20);
        popupWindow.update();
        //popupWindow消失是触发
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                line_main.setVisibility(View.GONE);
            }
        });
    }

    private void initPopup(NewStatusAdapter statusAdapter) {
        final LayoutInflater layoutInflater = (LayoutInflater) getSystemService(this.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Both request codes reload the current window whatever the result code; PermissionActivity's
     * code 0 does not.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case request_code_busi:
                refreshData();
                break;
            case request_code_quick:
                refreshData();
                break;
        }
    }

    //电话|短信弹出框
    public void popupPhone(String phone) {
        //弹出框
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(this.LAYOUT_INFLATER_SERVICE);
        // Offers a phone call or an SMS to the given number. ACTION_CALL dials directly and needs
        // the call-phone permission, while SENDTO opens an SMS app with an empty body.
        View view = layoutInflater.inflate(R.layout.popup_phone, null);
        // Full-screen, and kept in its own field so it does not replace the order popup.
        popupPhoneWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        LinearLayout line_main = (LinearLayout) view.findViewById(R.id.line_popup_phone_main);
        TextView tv_phone = (TextView) view.findViewById(R.id.tv_popup_phone);
        TextView tv_sms = (TextView) view.findViewById(R.id.tv_popup_sms);
        line_main.setVisibility(View.VISIBLE);
        // The number goes into a "tel:" URI unchanged.
        tv_phone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //打电话
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_CALL);
                intent.setData(Uri.parse("tel:" + phone));
                startActivity(intent);
            }
        });
        tv_sms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //发短信
                Intent intent = new Intent();
                // The "smsto:" scheme targets the number, and sms_body starts empty.
                intent.setAction(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("smsto:" + phone));
                intent.putExtra("sms_body", "");
                startActivity(intent);
            }
        });
        // Tapping the backdrop hides the content and closes the popup.
        line_main.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                line_main.setVisibility(View.GONE);
                popupPhoneWindow.dismiss();
            }
        });
        // Centred over the state scroll view like the order cards.
        popupPhoneWindow.showAtLocation((View) findViewById(R.id.hscroll_rooms_status), Gravity.CENTER, 20, 20);
        popupPhoneWindow.update();
    }

    //重新加载入住单
    private void reloadPage() {
        //刷新
        LogUtil.d(TAG + "_reload", "1");
        // Posting through the handler delays the reload until the current callback ends; code 293
        // is the one the handler acts on.
        Message msg = new Message();
        msg.what = 293;
        handler.sendMessage(msg);
    }

    /**
     * This response uses a boolean "type" instead of "code". A cancellation shows "msg" and
     * reloads unless quxiao_oColspan is 1. A details reply sums the "money" values of "yfArray"
     * into the paid label.
     */
    public void AfterDataGet(String returnMsg) {
        //执行后的处理程序
        try {
            JSONObject jsonObject = new JSONObject(returnMsg);
            // A missing or non-boolean "type" throws and shows the generic failure text.
            Boolean type = jsonObject.getBoolean("type");
            if (type) {
                LogUtil.d(TAG + "_after_get", action_now_get);

                // action_now_get was set by GetHttpDataGet for the request that produced this
                // response.
                if (action_now_get.equals(action_yudingQuxiao)) {
                    //预定取消
                    Toast.makeText(NewStatusActivity.this, jsonObject.getString("msg"), App.TOAST).show();
                    // When quxiao_oColspan is 1 the board is not reloaded after a cancellation.
                    if (quxiao_oColspan != 1) {
                        reloadPage();
                    }
                } else if (action_now_get.equals(action_Get_xiangqing)) {
                    // The label is updated only if both views have been assigned elsewhere;
                    // otherwise the array is read and dropped.
                    JSONArray jsonArrayYf = jsonObject.getJSONArray("yfArray");
                    if (tv_yifu != null && pgb_yifu != null) {
                        tv_yifu.setVisibility(View.VISIBLE);
                        pgb_yifu.setVisibility(View.GONE);
                        String yishou_money = "0";
                        // Amounts are summed as floats from their strings. Example: "100" and
                        // "50.5" give 150.5, shown as "150.5"; a value that is not a number throws
                        // and shows the failure toast.
                        float f_money = 0;
                        if (jsonArrayYf.length() > 0) {
                            for (int i = 0; i < jsonArrayYf.length(); i++) {
                                String y_money = jsonArrayYf.getJSONObject(i).getString("money");
                                f_money += Float.parseFloat(y_money);
                            }
                            // yishouMoneyPub keeps the last non-empty total; with an empty array
                            // it keeps its previous value while the label shows "0".
                            yishou_money = f_money + "";
                            yishouMoneyPub = yishou_money;
                        }
                        // The total is put into the yifu_money format string before display.
                        String show_yishou = String.format(getString(R.string.yifu_money), yishou_money);
                        tv_yifu.setText(show_yishou);
                    }
                }
            } else {
                Toast.makeText(NewStatusActivity.this, getString(R.string.request_failed), App.TOAST).show();
                return;
            }
        } catch (Exception e) {
            Toast.makeText(NewStatusActivity.this, getString(R.string.request_failed), App.TOAST).show();
        }
    }

    //GET
    public String GetHttpDataGet(String action) {
        // Recorded first so AfterDataGet knows which action the response answers.
        action_now_get = action;//动作
        // GetActionMap supplies the base fields for the action, and the fields below are added to
        // them.
        Map<String, String> map = HttpManager.GetActionMap(NewStatusActivity.this, action);
        if (action.equals(action_yudingQuxiao)) {
            map.put("user_name", App.nowUser.getUser_name());
            map.put("user_id", App.nowUser.getUser_id());
            map.put("id", myoId);
        } else if (action.equals(action_Get_xiangqing)) {
            map.put("id", myoId);
            map.put("loupan_id", App.loupan_id);
        }
        // The sign is computed over the complete map, so it must be added after every other field.
        map.put("sign", HttpManager.getSign(map));
        LogUtil.d(TAG + "_url", HttpManager.GetFullUrl(map));
        String result;
        try {
            // This request goes to a different endpoint from the room-state calls and uses
            // postRequest without the token.
            result = com.solravik.newpms.http.HttpManager.postRequest("https://www.hotelpms.example/manage/mobilepms.jsp", map);
            LogUtil.d(TAG + "_result", result);
        } catch (Exception e) {
            result = "hosterror";
            LogUtil.e(TAG + "_http", e.toString());
        }
        return result;
    }

    /**
     * Shows the shared loading dialog, sends GetHttpDataGet in the background, then closes the
     * dialog and hands the reply to AfterDataGet.
     */
    public class GetTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            BeforeData();
        }

        @Override
        protected String doInBackground(String... params) {
            return GetHttpDataGet(params[0]);
        }

        @Override
        protected void onPostExecute(String returnMsg) {
            // 执行后
            if (qDialog != null) {
                qDialog.dismiss();
            }
            if (returnMsg.equals("hosterror") || returnMsg == "hosterror") {
                Toast.makeText(NewStatusActivity.this, getString(R.string.request_failed), App.TOAST).show();
                return;
            } else {
                AfterDataGet(returnMsg);
            }
        }
    }

    /**
     * On code "0" the server message is always shown. When "result" is true the picked hotel
     * becomes current, is saved through BaseFunction, and the board is reloaded with the same
     * dates.
     */
    public void AfterDataChange(String returnMsg) {
        //执行后的处理程序
        try {
            JSONObject jsonObject = new JSONObject(returnMsg);
            if (jsonObject.has("code")) {
                String code = jsonObject.getString("code");
                if (code.equals("0")) {
                    // A missing or non-boolean "result" throws and shows the failure toast.
                    Boolean result = jsonObject.getBoolean("result");
                    Toast.makeText(NewStatusActivity.this, jsonObject.getString("message"), App.TOAST).show();
                    // A false result leaves the current hotel unchanged; only the message is
                    // shown.
                    if (result == true) {
                        boolHotelHasChanged = true;
                        currentHotelId = changeHotelId;
                        currentHotelName = changeHotelName;
                        tvHotelName.setText(changeHotelName);
                        // The id, name and list are saved together, so later reads through
                        // BaseFunction see the new hotel.
                        BaseFunction.SaveCurHotelId(NewStatusActivity.this, changeHotelId);
                        BaseFunction.SaveCurHotelName(NewStatusActivity.this, changeHotelName);
                        BaseFunction.SaveCurHotelList(NewStatusActivity.this, changeHotelList);

                        // The date window is unchanged; only the hotel behind the request differs.
                        FangtaiTask fangtaiTask = new FangtaiTask();
                        fangtaiTask.execute(action_getfangtai, strStartDate, strEndDate);
                    }
                } else {
                    Toast.makeText(NewStatusActivity.this, jsonObject.getString("message"), App.TOAST).show();
                }
            } else {
                Toast.makeText(NewStatusActivity.this, jsonObject.getString("message"), App.TOAST).show();
            }
        } catch (Exception e) {
            LogUtil.e(TAG, e.toString());
            Toast.makeText(NewStatusActivity.this, getString(R.string.request_failed), App.TOAST).show();
        }
    }

    public String GetHttpDataChange(String HotelId) {
        // Only the hotel id is sent; the token from postRequestToken identifies the user.
        String action = "hotel/changeHotel";
        Map<String, String> map = new HashMap<String, String>();
        map.put("HotelId", HotelId);

        String post_url = "https://api.hotelpms.example/" + action;
        LogUtil.d(TAG + "_url", HttpManager.GetFullUrl(map, post_url));
        String result;
        try {
            result = com.solravik.newpms.http.HttpManager.postRequestToken(NewStatusActivity.this, post_url, map);
            LogUtil.d(TAG + "_result", result);
        } catch (Exception e) {
            result = "hosterror";
            LogUtil.e(TAG + "_http", e.toString());
        }
        return result;
    }

    /**
     * The single param is the picked hotel id. Pre and post steps mirror FangtaiTask, and the
     * reply goes to AfterDataChange.
     */
    public class ChangeTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            BeforeData();
        }

        @Override
        protected String doInBackground(String... params) {
            return GetHttpDataChange(params[0]);
        }

        @Override
        protected void onPostExecute(String returnMsg) {
            // 执行后
            if (qDialog != null) {
                qDialog.dismiss();
            }
            if (returnMsg.equals("hosterror") || returnMsg == "hosterror") {
                Toast.makeText(NewStatusActivity.this, getString(R.string.request_failed), App.TOAST).show();
            } else {
                AfterDataChange(returnMsg);
            }
        }
    }

    /**
     * Reloads with the room-state action and the current window, keeping the dates the user was
     * viewing.
     */
    private void refreshData() {
        FangtaiTask fangtaiTask = new FangtaiTask();
        fangtaiTask.execute(action_getfangtai, strStartDate, strEndDate);
    }

}
