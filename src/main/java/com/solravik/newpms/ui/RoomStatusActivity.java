/*
 * Shows a hotel room grid that can switch between room status and room prices for a date range
 * starting at a chosen date, and opens booking actions from its cells. A FangtaiTask sends a
 * request through GetHttpData, and AfterData parses the JSON into the shared lists. AfterData then
 * calls autoHeight and showAllData or showAllDataPrice, which rebuild three GridViews (room
 * column, date header, cell grid) whose scroll views are kept in step by the two onScrollChanged
 * callbacks. Tapping a status cell opens a popup built in initPopup. Its buttons start
 * BusinessActivity or BusiTuifangActivity, or run a GetTask whose AfterDataGet patches the popup
 * or the lists. Results from those screens come back through onActivityResult. reloadPage repeats
 * the last grid request through the handler.
 */
package com.solravik.newpms.ui;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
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
import com.solravik.newpms.R;
import com.solravik.newpms.RoomDates;
import com.solravik.newpms.RoomPrices;
import com.solravik.newpms.RoomStatus;
import com.solravik.newpms.Rooms;
import com.solravik.newpms.adapter.DateAdapter;
import com.solravik.newpms.adapter.PricesAdapter;
import com.solravik.newpms.adapter.RoomsAdapter;
import com.solravik.newpms.adapter.StatusAdapter;
import com.solravik.newpms.http.HttpManager;
import com.solravik.newpms.util.AnimationController;
import com.solravik.newpms.util.BaseFunction;
import com.solravik.newpms.util.HScrollView;
import com.solravik.newpms.util.LogUtil;
import com.solravik.newpms.util.ObservableScrollView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RoomStatusActivity extends BaseActivity implements
		ObservableScrollView.ScrollViewListener, HScrollView.HScrollViewListener {

	/**
	 * Log tag prefix; most log calls append a suffix to it so each method's output can be told
	 * apart.
	 */
	private String TAG = "RoomStatusActivity";
	/**
	 * Dialog id passed to showDialog and matched in onCreateDialog to build the date picker.
	 */
	private static final int DATA_PICKER_ID = 1;

	private HScrollView hscrollDate, hscrollStatus;
	private ObservableScrollView oscrollStyle, oscrollStatus;
	private ImageView img_refresh, img_search;
	private LinearLayout line_status, line_rooms, line_dates, line_index;
	private TextView tv_index, tv_h_date,tv_h_price, tv_h_fangxing;
	/**
	 * Raw display size in pixels. It places the floating buttons from the right edge and selects
	 * the wider column width on a 480x800 screen.
	 */
	private int wWidth, wHeight;

	/**
	 * Single loading dialog shared by every task; BeforeData dismisses any previous one before
	 * creating a new one, so at most one is left showing from here.
	 */
	public ProgressDialog pDialog;
	private Intent mIntent;
	private Bundle mBundle;
	public DateAdapter dateAdapter;
	public StatusAdapter statusAdapter;
	public RoomsAdapter roomsAdapter;
	public PricesAdapter pricesAdapter;
	public int loupan_id;
	public PopupWindow popupWindow, popupPhoneWindow;
	private GridView gridView = null;
	private GridView roomGridView = null;
	private GridView dateGridView = null;
	public List<Loupan> listLoupans;
	/**
	 * Flat list of cells for the status grid, in row order, one row per room. A span longer than
	 * one day adds extra copies (see AfterData), so positions line up with the grid's 14 columns.
	 */
	public List<RoomStatus> listRoomStatus;
	public List<Rooms> listRooms;
	public List<RoomDates> listRoomDates;
	public List<RoomPrices> listRoomPrices;

	/**
	 * Today's date as yyyy-MM-dd, set in init; showPopupButton compares a cell's date with it to
	 * decide whether direct check-in is offered.
	 */
	private String currentString = "";
	/**
	 * Request codes for startActivityForResult; onActivityResult handles every one of them the
	 * same way and does not branch on the code.
	 */
	private final int RCODE_ruzhu = 101;
	private final int RCODE_yuding = 102;
	private final int RCODE_xiugai = 103;
	private final int RCODE_tuifang = 104;
	/**
	 * Action of the last GetTask that completed, set in its onPostExecute so AfterDataGet knows
	 * which response it is parsing.
	 */
	private String action_now_get = "";
	private String action_yudingQuxiao = "yudingQuxiao";
	private String action_Get_xiangqing = "yudingGet";
	/**
	 * Action of the last grid request, written by GetHttpData; AfterData branches on it and
	 * reloadPage repeats it.
	 */
	private String action_now_fangtai = "";
	private String action_getfangtai = "getFangtai";
	private String action_getjiage = "getFangtaiJiage";
	private String mType;
	/**
	 * Order id of the cell whose popup is open. The popup buttons refuse to act while it is empty,
	 * and GetHttpDataGet sends it as the id.
	 */
	private String myoId = "";

	private AnimationController animationController;
	private int durationMillis = 1000, delayMillis = 0;
	/**
	 * True while the three floating option buttons are shown; showHoverCell flips it on each
	 * search-button tap.
	 */
	private boolean showHover = false;
	private float density, xdpi, ydpi;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.room_status);
		init();
	}

	/* 初始化 */
	private void init() {
		// The deprecated Display getters return the usable screen size in pixels.
		// showHoverPosition and the GridView width check rely on these values.
		WindowManager wm = this.getWindowManager();
		Display display = wm.getDefaultDisplay();
		wWidth = display.getWidth();
		wHeight = display.getHeight();
		@SuppressWarnings("unused")
		DisplayMetrics dm = getApplicationContext().getResources().getDisplayMetrics();
		// Screen density, used by d2p and autoHeight to turn dip sizes into pixels.
		density = dm.density;
		xdpi = dm.xdpi;
		ydpi = dm.ydpi;
		LogUtil.d(TAG + "_init", "xdpi:" + xdpi + ",ydpi:" + ydpi
				+ ",density:" + density);

		line_status = (LinearLayout) findViewById(R.id.line_rs_rooms_status);
		line_rooms = (LinearLayout) findViewById(R.id.line_rs_rooms_style);
		line_dates = (LinearLayout) findViewById(R.id.line_rs_rooms_date);
		line_index = (LinearLayout) findViewById(R.id.line_rs_rooms_index);

		tv_index = (TextView) findViewById(R.id.tv_rs_rooms_index);
		img_refresh = (ImageView) findViewById(R.id.img_rs_refresh);
		img_search = (ImageView) findViewById(R.id.img_rs_search);

		tv_h_date = (TextView) findViewById(R.id.tv_rl_riqi);
		tv_h_price = (TextView) findViewById(R.id.tv_rl_jiage);
		tv_h_fangxing = (TextView) findViewById(R.id.tv_rl_fangxing);

		listLoupans = new ArrayList<Loupan>();
		listRoomStatus = new ArrayList<RoomStatus>();
		listRooms = new ArrayList<Rooms>();
		listRoomDates = new ArrayList<RoomDates>();
		listRoomPrices = new ArrayList<RoomPrices>();

		oscrollStyle = (ObservableScrollView) findViewById(R.id.oscroll_rooms_style);
		oscrollStatus = (ObservableScrollView) findViewById(R.id.oscroll_rooms_status);
		oscrollStyle.setScrollViewListener(this);
		oscrollStatus.setScrollViewListener(this);

		hscrollDate = (HScrollView) findViewById(R.id.hscroll_rooms_date);
		hscrollStatus = (HScrollView) findViewById(R.id.hscroll_rooms_status);
		hscrollDate.setScrollViewListener(this);
		hscrollStatus.setScrollViewListener(this);
		animationController = new AnimationController();

		// With no building id saved yet, the logged-in user's own building id is the default for
		// the first request; AfterData later replaces it with the id the server returns.
		if (App.loupan_id.equals("")) {
			App.loupan_id = App.nowUser.getLoupan_id();
		}
		mIntent = getIntent();
		// The extra "type" picks the first view: "fangjia" loads prices and "fangtai" loads
		// status. With no extras, status loads. Extras whose type matches neither start no
		// request.
		if (mIntent.getExtras() != null) {
			mBundle = mIntent.getExtras();
			mType = mBundle.getString("type");
			if ("fangjia".equals(mType)) {
				FangtaiTask fangtaiTask = new FangtaiTask();
				fangtaiTask.execute(action_getjiage);
			} else if ("fangtai".equals(mType)) {
				FangtaiTask fangtaiTask = new FangtaiTask();
				fangtaiTask.execute(action_getfangtai);
			}
		} else {
			FangtaiTask fangtaiTask = new FangtaiTask();
			fangtaiTask.execute(action_getfangtai);
		}

		// 获取系统当前日期
		Date currentTime = new Date();
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		// The formatted string is exactly ten characters, yyyy-MM-dd, so the fixed substrings
		// below cut out year, month and day. With month 03 and day 07 they give "03" and "07".
		currentString = df.format(currentTime);
		chooseDate = currentString;
		// 截取当前日期的年、月、日
		if (!chooseDate.equals("")) {
			chooseYear = chooseDate.substring(0, 4);
			chooseMonth = chooseDate.substring(5, 7);
			chooseDay = chooseDate.substring(8, 10);
		}

		// 刷新数据
		img_refresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reloadPage();
			}
		});
		// The three option buttons start hidden and only appear through the slide-in animation in
		// showHoverCell.
		tv_h_price.setVisibility(View.GONE);
		tv_h_fangxing.setVisibility(View.GONE);
		tv_h_date.setVisibility(View.GONE);
		//查询按钮
		img_search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showHoverCell();
			}
		});
		tv_h_price.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FangtaiTask fangtaiTask = new FangtaiTask();
				fangtaiTask.execute(action_getjiage);
			}
		});
		tv_h_fangxing.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FangtaiTask fangtaiTask = new FangtaiTask();
				fangtaiTask.execute(action_getfangtai);
			}
		});
		tv_h_date.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The date picker opens while the loading dialog is closed, so a dialog left over
				// from a request cannot sit on top of it.
				showDialog(DATA_PICKER_ID);
				if (pDialog != null) {
					pDialog.dismiss();
				}
			}
		});
		// Runs last in init because it reads wWidth and density, both set at the top of this
		// method.
		showHoverPosition();
	}

	/**
	 * Lays out the floating buttons in the bottom-right corner. Each left margin is the screen
	 * width minus a dip offset, so a button's left edge sits that far from the right edge. The
	 * refresh and date buttons get the same box, so showHoverCell fades one out as the other fades
	 * in.
	 */
	private void showHoverPosition() {
		android.widget.RelativeLayout.LayoutParams lparams = new android.widget.RelativeLayout.LayoutParams(
				d2p(70), d2p(70));
		lparams.leftMargin = wWidth - d2p(150);
		lparams.bottomMargin = d2p(10);
		lparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		img_search.setLayoutParams(lparams);
		android.widget.RelativeLayout.LayoutParams sparams = new android.widget.RelativeLayout.LayoutParams(
				d2p(50), d2p(50));
		sparams.leftMargin = wWidth - d2p(130);
		sparams.bottomMargin = d2p(110);
		sparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		img_refresh.setLayoutParams(sparams);
		
		android.widget.RelativeLayout.LayoutParams rparams = new android.widget.RelativeLayout.LayoutParams(
				d2p(50), d2p(50));
		rparams.leftMargin = wWidth - d2p(130);
		rparams.bottomMargin = d2p(110);
		rparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		tv_h_date.setLayoutParams(rparams);
		
		android.widget.RelativeLayout.LayoutParams fparams = new android.widget.RelativeLayout.LayoutParams(
				d2p(50), d2p(50));
		fparams.leftMargin = wWidth - d2p(200);
		fparams.bottomMargin = d2p(85);
		fparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		tv_h_fangxing.setLayoutParams(fparams);
		
		android.widget.RelativeLayout.LayoutParams jparams = new android.widget.RelativeLayout.LayoutParams(
				d2p(50), d2p(50));
		jparams.leftMargin = wWidth - d2p(230);
		jparams.bottomMargin = d2p(10);
		jparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		tv_h_price.setLayoutParams(jparams);
	}

	/**
	 * Converts a dip value to pixels with the screen density read in init; the conversion itself
	 * is in BaseFunction.dip2px.
	 */
	private int d2p(float dipValue) {
		return BaseFunction.dip2px(dipValue, density);
	}

	/*
	 * 显示浮层按钮和取消显示
	 */
	private void showHoverCell() {
		// The first tap shows the date, room-type and price buttons and hides refresh, and the
		// next tap reverses that. Every animation uses the same one-second duration and no delay,
		// so all of them run together.
		if (!showHover) {
			showHover = true;
			animationController.slideFadeIn(tv_h_date, durationMillis,
					delayMillis);
			animationController.slideFadeIn(tv_h_fangxing, durationMillis,
					delayMillis);
			animationController.slideFadeIn(tv_h_price, durationMillis,
					delayMillis);
			
			animationController.slideFadeOut(img_refresh, durationMillis,
					delayMillis);
		} else {
			showHover = false;
			animationController.slideFadeOut(tv_h_date, durationMillis,
					delayMillis);
			animationController.slideFadeOut(tv_h_fangxing, durationMillis,
					delayMillis);
			animationController.slideFadeOut(tv_h_price, durationMillis,
					delayMillis);
			
			animationController.slideFadeIn(img_refresh, durationMillis,
					delayMillis);
		}
	}

	/* 日期选择框 */
	DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {

		/*
		 * params：view:触发事件的 DatePicker
		 * params：year:传入的年份 params：monthOfYear:传入的月份
		 * params：dayOfMonth:传入的天数
		 */
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			LogUtil.d(TAG, "-------------" + year + " " + monthOfYear + "  "
					+ dayOfMonth);
			String strMonth, strDay;
			// DatePicker months are zero-based, so one is added before padding. monthOfYear 2
			// becomes "03" and dayOfMonth 7 becomes "07", which matches the yyyy-MM-dd form used
			// for chooseDate.
			if (monthOfYear + 1 < 10) {
				strMonth = "0" + String.valueOf(monthOfYear + 1);
			} else {
				strMonth = monthOfYear + 1 + "";
			}
			if (dayOfMonth < 10) {
				strDay = "0" + String.valueOf(dayOfMonth);
			} else {
				strDay = dayOfMonth + "";
			}
			// Choosing the date already shown does nothing. Only a new date updates the split
			// fields and reloads the grid, which sends the new chooseDate as datestr.
			if (!chooseDate.equals(year + "-" + strMonth + "-" + strDay)) {
				chooseDate = year + "-" + strMonth + "-" + strDay;
				chooseYear = year + "";
				chooseMonth = strMonth;
				chooseDay = strDay;
				if (pDialog != null) {
					pDialog.dismiss();
				}
				reloadPage();
			}
		}

	};

	/* chooseDate:预选日期 */
	private String chooseDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	private String chooseYear = "";
	private String chooseMonth = "";
	private String chooseDay = "";

	/*
	 * 重写显示日期选择方法
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		// case实现调用时间选择
		case DATA_PICKER_ID:
			LogUtil.d("Test", "--------start---------->");
			// The legacy showDialog calls this only the first time for an id and then reuses the
			// dialog, so the picker is built from the date split out at that moment. The month is
			// reduced by one because the picker counts months from zero, so "03" becomes 2.
			dialog = new DatePickerDialog(this, onDateSetListener,
					Integer.parseInt(chooseYear),
					Integer.parseInt(chooseMonth) - 1,
					Integer.parseInt(chooseDay));
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/* 将数据实例化为界面 */
	private void showAllData() {
		addGridView();
		statusAdapter = new StatusAdapter(this, listRoomStatus);
		statusAdapter.notifyDatas(listRoomStatus);
		gridView.setAdapter(statusAdapter);
		line_status.removeAllViews();
		line_status.addView(gridView);
		initPopup(statusAdapter);

		addRoomGridView();
		roomsAdapter = new RoomsAdapter(this, listRooms);
		roomGridView.setAdapter(roomsAdapter);
		line_rooms.removeAllViews();
		line_rooms.addView(roomGridView);

		addDateGridView();
		dateAdapter = new DateAdapter(this, listRoomDates);
		dateGridView.setAdapter(dateAdapter);
		line_dates.removeAllViews();
		line_dates.addView(dateGridView);
		if (pDialog != null) {
			pDialog.dismiss();
		}
		showHome();
	}

	/* 首页链接 */
	private void showHome() {
		// Turns the top-left corner cell into a home button once data has been shown.
		line_index.setBackgroundResource(R.color.green_cell_bg);
		tv_index.setBackgroundResource(R.drawable.rs_home);
		tv_index.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(RoomStatusActivity.this,
						IndexActivity.class);
				RoomStatusActivity.this.startActivity(intent);
			}
		});
	}

	/* 将数据实例化为界面 */
	private void showAllDataPrice() {
		LogUtil.d(TAG + "_showAllDataPrice", "1");
		addGridView();
		pricesAdapter = new PricesAdapter(this, listRoomPrices);
		pricesAdapter.notifyDatas(listRoomPrices);
		gridView.setAdapter(pricesAdapter);
		line_status.removeAllViews();
		line_status.addView(gridView);

		addRoomGridView();
		roomsAdapter = new RoomsAdapter(this, listRooms);
		roomGridView.setAdapter(roomsAdapter);
		line_rooms.removeAllViews();
		line_rooms.addView(roomGridView);

		addDateGridView();
		dateAdapter = new DateAdapter(this, listRoomDates);
		dateGridView.setAdapter(dateAdapter);
		line_dates.removeAllViews();
		line_dates.addView(dateGridView);
		showHome();
	}

	/* 状态及价格 */
	@SuppressWarnings("deprecation")
	private void addGridView() {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		gridView = new GridView(this);
		// Fourteen columns per row, matching the date header grid so cells sit under their dates.
		// Column width is set in pixels, and the wider value is used only on an exactly 480x800
		// screen.
		gridView.setNumColumns(14);
		gridView.setColumnWidth(46);
		if (wWidth == 480 && wHeight == 800) {
			gridView.setColumnWidth(69);
		}
		gridView.setGravity(Gravity.CENTER_VERTICAL);
		// A fully transparent selector keeps a tapped cell from being highlighted. Taps are
		// handled by the adapter's popup listener, not by this empty item click listener.
		gridView.setSelector(new ColorDrawable(0));
		gridView.setVerticalSpacing(1);
		gridView.setHorizontalSpacing(1);
		gridView.setHorizontalScrollBarEnabled(false);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
			}
		});
		gridView.setLayoutParams(params);
	}

	/* 房号及房型 */
	@SuppressWarnings("deprecation")
	private void addRoomGridView() {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		roomGridView = new GridView(this);
		// One column, so each room is one row, lined up against the matching row of the status
		// grid.
		roomGridView.setNumColumns(1);
		roomGridView.setColumnWidth(46);
		if (wWidth == 480 && wHeight == 800) {
			roomGridView.setColumnWidth(69);
		}
		roomGridView.setGravity(Gravity.CENTER_VERTICAL);
		roomGridView.setSelector(new ColorDrawable(0));
		roomGridView.setVerticalSpacing(1);
		roomGridView.setHorizontalSpacing(1);
		roomGridView.setHorizontalScrollBarEnabled(false);
		roomGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
			}
		});
		roomGridView.setLayoutParams(params);
	}

	/* 日期表头 */
	@SuppressWarnings("deprecation")
	private void addDateGridView() {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		dateGridView = new GridView(this);
		dateGridView.setNumColumns(14);
		dateGridView.setColumnWidth(46);
		if (wWidth == 480 && wHeight == 800) {
			dateGridView.setColumnWidth(69);
		}
		dateGridView.setGravity(Gravity.CENTER_VERTICAL);
		dateGridView.setSelector(new ColorDrawable(0));
		dateGridView.setVerticalSpacing(1);
		dateGridView.setHorizontalSpacing(1);
		dateGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
			}
		});
		dateGridView.setLayoutParams(params);
	}

	/* 上下滚动监听 */
	@Override
	public void onScrollChanged(ObservableScrollView scrollView, int x, int y,
			int oldX, int oldY) {
		// Keeps the room column and the cell grid scrolling together vertically; whichever one the
		// user moves, the other is scrolled to the same offset.
		if (scrollView == oscrollStatus) {// 右下
			oscrollStyle.scrollTo(x, y);
		} else if (scrollView == oscrollStyle) {// 左下
			oscrollStatus.scrollTo(x, y);
		}
	}

	/* 左右滚动监听 */
	@Override
	public void onScrollChanged(HScrollView scrollView, int x, int y, int oldX,
			int oldY) {
		// Keeps the date header and the cell grid scrolling together horizontally in the same way.
		if (scrollView == hscrollStatus) {// 右上
			hscrollDate.scrollTo(x, y);
		} else if (scrollView == hscrollDate) {// 右下
			hscrollStatus.scrollTo(x, y);
		}
	}

	/* 控制宽高 */
	private void autoHeight() {
		int shuHeight = listRooms.size() * 56;
		int xwidth = BaseFunction.dip2px(1001, density);
		int xRooms = BaseFunction.dip2px(69, density);
		int yheight = BaseFunction.dip2px(shuHeight, density);
		int oneheight = BaseFunction.dip2px(56, density);
		LinearLayout.LayoutParams sparams = new LinearLayout.LayoutParams(
				xwidth, yheight);
		line_status.setLayoutParams(sparams);
		LinearLayout.LayoutParams rparams = new LinearLayout.LayoutParams(
				xRooms, yheight);
		line_rooms.setLayoutParams(rparams);
		LinearLayout.LayoutParams iparams = new LinearLayout.LayoutParams(
				xwidth, oneheight);
		line_dates.setLayoutParams(iparams);
		LogUtil.d(TAG + "_afterData", "x:" + xwidth + ",y" + yheight);
	}

	/* 获取房态的UI处理 */
	public void BeforeData() {
		if (pDialog != null) {
			pDialog.dismiss();
		}
		pDialog = new ProgressDialog(RoomStatusActivity.this);
		pDialog.setMessage(getString(R.string.loading));
		pDialog.show();
	}

	/**
	 * Parses a grid response. When "type" is true, the returned building id is stored in
	 * App.loupan_id for later requests, and the branch is chosen by the action GetHttpData
	 * recorded. When "type" is false, the server's msg is shown. Any parse error, such as a
	 * missing key, shows only the generic failure toast and leaves the screen as it was.
	 */
	public void AfterData(String returnMsg) {
		try {
			JSONObject jsonObject = new JSONObject(returnMsg);
			boolean type = jsonObject.getBoolean("type");
			if (type) {
				loupan_id = jsonObject.getInt("loupan_id");
				App.loupan_id = loupan_id + "";

				if (action_now_fangtai.equals(action_getfangtai)) {
					// Fresh lists replace the old ones, not clearing them in place, so adapters
					// built earlier keep their own lists until showAllData makes new ones.
					listLoupans = new ArrayList<Loupan>();
					listRooms = new ArrayList<Rooms>();
					listRoomDates = new ArrayList<RoomDates>();
					listRoomStatus = new ArrayList<RoomStatus>();
					listRoomStatus.clear();

					JSONArray jsonArrayLoupan = jsonObject
							.getJSONArray("loupanArr");
					for (int i = 0; i < jsonArrayLoupan.length(); i++) {
						LogUtil.d(TAG + "_afterdata", jsonArrayLoupan
								.getJSONObject(i).toString());
						Loupan loupan = new Loupan(jsonArrayLoupan
								.getJSONObject(i));
						listLoupans.add(loupan);
					}
					// The parsed building list is also published through App for use outside this
					// screen.
					App.listLoupans = listLoupans;

					JSONArray jsonArrayDates = jsonObject
							.getJSONArray("alldate");
					for (int i = 0; i < jsonArrayDates.length(); i++) {
						RoomDates roomDates = new RoomDates(jsonArrayDates
								.getJSONObject(i));
						listRoomDates.add(roomDates);
					}

					JSONArray jsonArrayRooms = jsonObject
							.getJSONArray("houseOrderArr");
					for (int i = 0; i < jsonArrayRooms.length(); i++) {
						Rooms room = new Rooms(jsonArrayRooms.getJSONObject(i));
						listRooms.add(room);

						JSONArray jsonArrayStatus = jsonArrayRooms
								.getJSONObject(i).getJSONArray(
										"houseOrderDateArr");
						for (int j = 0; j < jsonArrayStatus.length(); j++) {
							RoomStatus rStatus = new RoomStatus(
									jsonArrayStatus.getJSONObject(j));
							// Packs house id, house number, room type id and room type name into
							// one "|"-joined string. The popup later splits it and takes part 0 as
							// the house id, and passes it whole as fangxing_name.
							rStatus.setoFangxingName(room.getHouse_id() + "|"
									+ room.getHouse_no() + "|"
									+ room.getFangxing_id() + "|"
									+ room.getFangxing_name());
							listRoomStatus.add(rStatus);

							// A booking spanning several days comes as one entry with a colspan.
							// Adding colspan minus one copies makes it fill that many cells. With
							// colspan 3, the original and two copies are added. The copies hold
							// the name in the beiyong field and have an empty ding name, so it can
							// be shown in the first cell only.
							int spanNum = rStatus.getoColspan();
							if (spanNum > 1) {
								for (int k = 0; k < spanNum - 1; k++) {
									RoomStatus copyStatus = new RoomStatus(
											jsonArrayStatus.getJSONObject(j));
									copyStatus.setoBeiyongName(rStatus
											.getoDingName());
									copyStatus.setoDingName("");
									copyStatus.setoFangxingName(room
											.getHouse_id()
											+ "|"
											+ room.getHouse_no()
											+ "|"
											+ room.getFangxing_id()
											+ "|"
											+ room.getFangxing_name());
									listRoomStatus.add(copyStatus);
								}
							}
						}
					}
					// /////////////// 自适应
					autoHeight();
					LogUtil.d(TAG + "_afterdata", listRoomDates.size() + ","
							+ listRooms.size() + "," + listRoomStatus.size());
					showAllData();

				} else if (action_now_fangtai.equals(action_getjiage)) {
					// Price mode fills dates, rooms and per-day prices. It does not touch
					// listRoomStatus or the building list, which keep the values from the last
					// status load.
					listRoomDates = new ArrayList<RoomDates>();
					listRooms = new ArrayList<Rooms>();
					listRoomPrices = new ArrayList<RoomPrices>();
					listRoomPrices.clear();
					JSONArray jsonArrayDates = jsonObject
							.getJSONArray("alldate");
					for (int i = 0; i < jsonArrayDates.length(); i++) {
						RoomDates roomDates = new RoomDates(jsonArrayDates
								.getJSONObject(i));
						listRoomDates.add(roomDates);
					}

					JSONArray jsonArrayRooms = jsonObject
							.getJSONArray("housePriceArr");
					for (int i = 0; i < jsonArrayRooms.length(); i++) {
						Rooms room = new Rooms(jsonArrayRooms.getJSONObject(i));
						listRooms.add(room);

						JSONArray jsonArrayStatus = jsonArrayRooms
								.getJSONObject(i).getJSONArray(
										"housePriceDateArr");
						for (int j = 0; j < jsonArrayStatus.length(); j++) {
							RoomPrices rPrices = new RoomPrices(
									jsonArrayStatus.getJSONObject(j));
							listRoomPrices.add(rPrices);
						}
					}
					// /////////////// 自适应
					autoHeight();
					showAllDataPrice();
				}
			} else {
				Toast.makeText(
						RoomStatusActivity.this,
						getString(R.string.request_failed) + ":"
								+ jsonObject.getString("msg"), App.TOAST).show();
			}
		} catch (Exception e) {
			Toast.makeText(this, getString(R.string.request_failed), App.TOAST)
					.show();
			LogUtil.e(TAG + "_AfterData", e.toString());
		}
	}

	/**
	 * Runs on the background thread and records the action before sending, so AfterData and
	 * reloadPage know which view was asked for. The user id is added only for the status action.
	 * Every request carries the building id, an empty room type id and the chosen date. On any
	 * network exception it returns the "hosterror" marker, which onPostExecute checks instead of
	 * parsing.
	 */
	public String GetHttpData(String action) {
		action_now_fangtai = action;
		Map<String, String> map = HttpManager.GetActionMap(this, action);
		if (action.equals(action_getfangtai)) {
			map.put("user_id", App.nowUser.getUser_id());
		}
		map.put("loupan_id", App.loupan_id);
		map.put("fangxing_id", "");
		map.put("datestr", chooseDate);
		// getSign receives the map only after every other entry is set; an entry added after this
		// line would not be in what it was given. The full URL built next is used only for
		// logging.
		map.put("sign", HttpManager.getSign(map));
		String url = HttpManager.GetFullUrl(map);
		String result;
		LogUtil.d(TAG + "_url", url);
		try {
			result = HttpManager.postRequest("https://pms.example/manage/mobilepms.jsp", map);
			LogUtil.d(TAG + "_result", result);
		} catch (Exception e) {
			result = "hosterror";
			LogUtil.e(TAG + "_http", e.toString());
		}
		return result;
	}

	/* 房态表 popup上的相关数据 */
	public String yishouMoneyPub = "0";
	@SuppressWarnings("deprecation")
	private void initPopup(StatusAdapter sAdapter) {
		final LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		sAdapter.setOnPopupListener(new StatusAdapter.onPopupListener() {
			@Override
			public void showPopupWindow(String oDingName, final String oMobile,
					String ruzhuDate, int oColspan, String oFeiyong,
					String oYishou, String oBeiyongName, String oType,
					final String oFangxingName, final int rsPosition,
					final String oId) {
				View view = layoutInflater.inflate(R.layout.popup_status, null);
				popupWindow = new PopupWindow(view, LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.FILL_PARENT, true);
				final LinearLayout line_main = (LinearLayout) view.findViewById(R.id.line_popup_main);
				LinearLayout line_top = (LinearLayout) view.findViewById(R.id.line_popup_top);
				LinearLayout line_bottom = (LinearLayout) view.findViewById(R.id.line_popup_bottom);
				TextView tv_popup_oDingName = (TextView) view.findViewById(R.id.tv_popup_status_name);
				TextView tv_popup_phone = (TextView) view.findViewById(R.id.tv_popup_status_phone);
				TextView tv_popup_date = (TextView) view.findViewById(R.id.tv_popup_status_date);
				TextView tv_popup_money = (TextView) view.findViewById(R.id.tv_popup_status_money);
				TextView tv_popup_yifu = (TextView) view.findViewById(R.id.tv_popup_status_yifu);
				ImageView iv_popup_close = (ImageView) view.findViewById(R.id.img_popup_status_close);
				// These views go into fields because a GetTask started below fills them when its
				// response arrives, after this method has returned.
				tv_yifu = (TextView) view.findViewById(R.id.tv_popup_status_yifu);
				pgb_yifu = (ProgressBar) view.findViewById(R.id.pgb_popup_status_yifu);
				Button btn_popup_ruzhu = (Button) view.findViewById(R.id.btn_popup_ruzhu);
				Button btn_popup_xiugai = (Button) view.findViewById(R.id.btn_popup_xiugai);
				Button btn_popup_quxiao = (Button) view.findViewById(R.id.btn_popup_quxiao);
				
				// Stored in a field so GetHttpDataGet can send it and the button handlers can
				// check that the cell has an order id.
				myoId = oId;
				// A copy cell created for a multi-day span has an empty ding name, so the beiyong
				// name is shown instead.
				if (oDingName.equals("")) {
					oDingName = oBeiyongName;
				}
				tv_popup_oDingName.setText(oDingName);
				fMobile = oMobile;
				// The number is tappable only when one is present; the handler reads the fMobile
				// field, which the next popup overwrites.
				if (fMobile != null && !fMobile.equals("")) {
					tv_popup_phone.setText(fMobile);
					tv_popup_phone.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							popupPhone(fMobile);
						}
					});
				}
				// Turns a yyyy-MM-dd date into month and day with the Chinese unit characters.
				// "03-07" becomes "3-07" after the leading month zero is dropped, then "3月07日".
				// Only the month loses its zero. A string shorter than five characters would throw
				// here.
				String s_ruzhuDate = ruzhuDate.substring(5);
				if (s_ruzhuDate.substring(0, 1).equals("0")) {
					s_ruzhuDate = s_ruzhuDate.substring(1);
				}
				s_ruzhuDate = s_ruzhuDate.replaceFirst("-", "月") + "日";
				// A colspan of 0 is shown as a one-day stay and is passed on as 1 in the intents
				// and quxiao_oColspan.
				if (oColspan == 0) {
					oColspan = 1;
				}
				tv_popup_date.setText(String.format(getString(R.string.ruzhu_jiwan), s_ruzhuDate, oColspan));
				tv_popup_money.setText(String.format(getString(R.string.zongjine),oFeiyong));
				
				//判断是否有房型
				String strAllFangxing = oFangxingName;
				if(oFangxingName.length()>0){
					String house_Id = strAllFangxing.split("\\|")[0];
					my_house_id = house_Id;
				}
				
				if(oYishou==null||oYishou.equals("")){
					oYishou = "0";
				}
				String show_yishou = String.format(getString(R.string.yifu_money), oYishou);
				tv_yifu.setText(show_yishou);
				
				line_main.setVisibility(View.VISIBLE);
				iv_popup_close.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						line_main.setVisibility(View.GONE);
						popupWindow.dismiss();
					}
				});
				line_top.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						line_main.setVisibility(View.GONE);
						popupWindow.dismiss();
					}
				});
				line_bottom.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						line_main.setVisibility(View.GONE);
						popupWindow.dismiss();
					}
				});
				LogUtil.d(TAG + "_showPopup", "oColspan" + oColspan);

				// One intent for ruzhu and xiugai and one for the BusiTuifangActivity screen. Both
				// carry rsPosition and ruzhuDate, which onActivityResult reads back from the
				// result to find the cell to patch.
				final Intent intent = new Intent(RoomStatusActivity.this,
						BusinessActivity.class);
				intent.putExtra("oId", oId);
				intent.putExtra("ruzhuDate", ruzhuDate);
				intent.putExtra("fangxing_name",oFangxingName);
				intent.putExtra("rsPosition", rsPosition);
				intent.putExtra("oDingName", oDingName);
				intent.putExtra("oMobile", oMobile);
				intent.putExtra("oColspan", oColspan);
				intent.putExtra("oFeiyong", oFeiyong);
				intent.putExtra("oBeiyongName", oBeiyongName);
				intent.putExtra("oType", oType);

				final Intent tIntent = new Intent(RoomStatusActivity.this,
						BusiTuifangActivity.class);
				tIntent.putExtra("oId", oId);
				tIntent.putExtra("ruzhuDate", ruzhuDate);
				tIntent.putExtra("fangxing_name",oFangxingName);
				tIntent.putExtra("rsPosition", rsPosition);

				// Button set depends on oType. "zaizhu" shows a single tuifang button. "yuding"
				// loads the deposit total and shows ruzhu, xiugai and quxiao. "lishi" shows one
				// details button opening BusiTuifangActivity with type "chakan". Any other type
				// makes xiugai and quxiao visible and leaves the main button as the layout defines
				// it.
				if (oType.equals("zaizhu")) {
					btn_popup_ruzhu.setText(getString(R.string.btn_tuifang));
					btn_popup_xiugai.setVisibility(View.GONE);
					btn_popup_quxiao.setVisibility(View.GONE);
					btn_popup_ruzhu.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (myoId.equals("")) {
								Toast.makeText(RoomStatusActivity.this,
										getString(R.string.refresh_data_fangtai),
										App.TOAST).show();
							} else {
								line_main.setVisibility(View.GONE);
								popupWindow.dismiss();
								tIntent.putExtra("type", "tuifang");
								startActivityForResult(tIntent, RCODE_tuifang);
							}
						}
					});
				} else if (oType.equals("yuding")) {
					// 获取订金
					if (!myoId.equals("")) {
						GetTask getTask = new GetTask();
						getTask.execute(action_Get_xiangqing);
					}
					tv_yifu.setVisibility(View.GONE);
					pgb_yifu.setVisibility(View.VISIBLE);
					btn_popup_xiugai.setVisibility(View.VISIBLE);
					btn_popup_quxiao.setVisibility(View.VISIBLE);
					btn_popup_ruzhu.setText(getString(R.string.btn_ruzhu));
					btn_popup_ruzhu.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (myoId.equals("")) {
								Toast.makeText(RoomStatusActivity.this,
										getString(R.string.refresh_data_fangtai),
										App.TOAST).show();
							} else {
								line_main.setVisibility(View.GONE);
								popupWindow.dismiss();
								intent.putExtra("type", "ruzhu");
								// Passes the deposit total known at tap time; if the GetTask has
								// not finished, this is the value left from an earlier popup or
								// "0".
								intent.putExtra("oYishou", yishouMoneyPub);
								startActivityForResult(intent, RCODE_ruzhu);
							}
						}
					});
				} else if (oType.equals("lishi")) {
					btn_popup_ruzhu.setText(getString(R.string.btn_xiangqing));
					btn_popup_quxiao.setVisibility(View.GONE);
					btn_popup_xiugai.setVisibility(View.GONE);
					btn_popup_ruzhu.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (myoId.equals("")) {
								Toast.makeText(RoomStatusActivity.this,
										getString(R.string.refresh_data_fangtai),
										App.TOAST).show();
							} else {
								line_main.setVisibility(View.GONE);
								popupWindow.dismiss();
								tIntent.putExtra("type", "chakan");
								startActivityForResult(tIntent, RCODE_tuifang);
							}
						}
					});
				} else {
					btn_popup_quxiao.setVisibility(View.VISIBLE);
					btn_popup_xiugai.setVisibility(View.VISIBLE);

				}
				// Attached for every type, though "zaizhu" and "lishi" hide the button.
				btn_popup_xiugai.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (myoId.equals("")) {
							Toast.makeText(RoomStatusActivity.this,
									getString(R.string.refresh_data_fangtai),
									App.TOAST).show();
						} else {
							line_main.setVisibility(View.GONE);
							popupWindow.dismiss();
							intent.putExtra("type", "xiugai");
							intent.putExtra("oYishou", yishouMoneyPub);
							startActivityForResult(intent, RCODE_xiugai);
						}
					}
				});
				// Saved for AfterDataGet, which after a successful quxiao clears the cell in place
				// when the span is one day and reloads otherwise.
				quxiao_oColspan = oColspan;
				quxiao_rsPosition = rsPosition;
				btn_popup_quxiao.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (myoId.equals("")) {
							Toast.makeText(RoomStatusActivity.this,
									getString(R.string.refresh_data_fangtai),
									App.TOAST).show();
						} else {
							line_main.setVisibility(View.GONE);
							popupWindow.dismiss();
							GetTask getTask = new GetTask();
							getTask.execute(action_yudingQuxiao);
						}
					}
				});
				// The popup is shown centred over the status scroll view, offset by 20 pixels on
				// each axis.
				popupWindow.showAtLocation(
						(View) findViewById(R.id.hscroll_rooms_status), Gravity.CENTER,
						20, 20);
				popupWindow.update();
			}

			/* 点击空房的popup(下单) */
			@SuppressWarnings("deprecation")
			@Override
			public void showPopupButton(String ruzhuDate,final String fangxing_name, final int rsPosition) {
				View view = layoutInflater.inflate(R.layout.popup_choose, null);
				popupWindow = new PopupWindow(view, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, true);
				LogUtil.d(TAG + "_showPopupButton", "1");
				final LinearLayout line_main = (LinearLayout) view.findViewById(R.id.line_popup_main);
				LinearLayout line_top = (LinearLayout) view.findViewById(R.id.line_popup_top);
				LinearLayout line_bottom = (LinearLayout) view.findViewById(R.id.line_popup_bottom);
				ImageView iv_popup_close = (ImageView) view.findViewById(R.id.img_popup_choose_close);
				Button btn_popup_ruzhu = (Button) view.findViewById(R.id.btn_popup_ruzhu);
				Button btn_popup_yuding = (Button) view.findViewById(R.id.btn_popup_yuding);
				
				line_main.setVisibility(View.VISIBLE);

				iv_popup_close.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						line_main.setVisibility(View.GONE);
						popupWindow.dismiss();
					}
				});
				line_top.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						line_main.setVisibility(View.GONE);
						popupWindow.dismiss();
					}
				});
				line_bottom.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						line_main.setVisibility(View.GONE);
						popupWindow.dismiss();
					}
				});

				LogUtil.d(TAG + "_showPopupButton", "2");
				fruzhuDate = ruzhuDate;
				fFangxing_name = fangxing_name;
				final Intent intent = new Intent(RoomStatusActivity.this,
						BusinessActivity.class);
				intent.putExtra("ruzhuDate", fruzhuDate);
				intent.putExtra("fangxing_name", fFangxing_name);
				intent.putExtra("rsPosition", rsPosition);
				LogUtil.d(TAG + "_fangxing_name", fFangxing_name);
				if (ruzhuDate.equals(currentString)) {
					/* 当前日期的空房 */
					btn_popup_ruzhu
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									line_main.setVisibility(View.GONE);
									popupWindow.dismiss();
									intent.putExtra("type", "ruzhu_zhijie");
									startActivityForResult(intent, RCODE_ruzhu);
								}
							});
					btn_popup_yuding
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									line_main.setVisibility(View.GONE);
									popupWindow.dismiss();
									intent.putExtra("type", "yuding");
									startActivityForResult(intent,
											RCODE_yuding);
								}
							});
					popupWindow.showAtLocation(
							(View) findViewById(R.id.hscroll_rooms_status),
							Gravity.CENTER, 20, 20);
					popupWindow.update();
				} else {
					/* 非当前日期的空房，只提供直接预订 */
					intent.putExtra("type", "yuding");
					startActivityForResult(intent, RCODE_yuding);
				}
			}
		});
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		try {
			if (resultCode == RESULT_OK) {
				Bundle fBundle = data.getExtras();
				int rsPosition = fBundle.getInt("rsPosition");
				String fRuzhuDate = fBundle.getString("ruzhuDate");
				LogUtil.d(TAG + "_ActivityResult", rsPosition + ","
						+ fBundle.toString());
				LogUtil.d(TAG + "_ActivityResult_date",
						listRoomStatus.get(rsPosition).getoNowDate());
				// The date check guards against a list rebuilt while the other screen was open,
				// when rsPosition could point at a different cell.
				if (listRoomStatus.get(rsPosition).getoNowDate()
						.equals(fRuzhuDate)) {
					String f_oColspan = fBundle.getString("oColspan");
					int i_oColspan = Integer.parseInt(f_oColspan);
					if (i_oColspan > 1) {
						RoomStatus rStatus = listRoomStatus.get(rsPosition);
						rStatus.setoDingName(fBundle.getString("oDingName"));
						rStatus.setoMobile(fBundle.getString("oMobile"));
						rStatus.setoNowDate(fBundle.getString("ruzhuDate"));
						rStatus.setoFeiyong(fBundle.getString("oFeiyong"));
						rStatus.setoYishou(fBundle.getString("oYishou"));
						rStatus.setoType(fBundle.getString("oType"));
						rStatus.setoColspan(Integer.parseInt(fBundle
								.getString("oColspan")));
						listRoomStatus.set(rsPosition, rStatus);

						// With colspan 3 at position 10, positions 11 and 12 are also updated,
						// taking the name into the beiyong field as AfterData does for copies.
						for (int i = rsPosition + 1; i < rsPosition
								+ i_oColspan; i++) {
							RoomStatus rStatus2 = listRoomStatus.get(i);
							rStatus2.setoDingName("");
							rStatus2.setoBeiyongName(fBundle
									.getString("oDingName"));
							rStatus2.setoMobile(fBundle.getString("oMobile"));
							rStatus2.setoNowDate(fBundle
									.getString("ruzhuDate"));
							rStatus2.setoFeiyong(fBundle.getString("oFeiyong"));
							rStatus2.setoYishou(fBundle.getString("oYishou"));
							rStatus2.setoType(fBundle.getString("oType"));
							rStatus2.setoColspan(Integer.parseInt(fBundle
									.getString("oColspan")));
							listRoomStatus.set(i, rStatus2);
						}
					} else {
						RoomStatus rStatus = listRoomStatus.get(rsPosition);
						rStatus.setoDingName(fBundle.getString("oDingName"));
						rStatus.setoMobile(fBundle.getString("oMobile"));
						rStatus.setoNowDate(fBundle.getString("ruzhuDate"));
						rStatus.setoFeiyong(fBundle.getString("oFeiyong"));
						rStatus.setoYishou(fBundle.getString("oYishou"));
						rStatus.setoType(fBundle.getString("oType"));
						rStatus.setoColspan(Integer.parseInt(fBundle
								.getString("oColspan")));
						listRoomStatus.set(rsPosition, rStatus);
					}
					// The adapter is refreshed with the patched list before the reload posted next
					// replaces everything with server data.
					statusAdapter.notifyDatas(listRoomStatus);
					reloadPage();
				} else {
					reloadPage();
				}
			}
		} catch (Exception e) {
			LogUtil.e(TAG + "_ActivityResult", e.toString());
			reloadPage();
		}
	}
    /**
     * Phone number of the open popup, read by its phone-number click handler.
     */
    public String fMobile = "";
	/**
	 * Full-screen popup with call and SMS options for a guest number. Call starts ACTION_CALL
	 * directly, and SMS opens a message to the number with an empty body. Tapping the background
	 * closes it.
	 */
	public void popupPhone(final String phone) {
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View view = layoutInflater.inflate(R.layout.popup_phone, null);
		popupPhoneWindow = new PopupWindow(view, LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT, true);
		final LinearLayout line_main = (LinearLayout) view.findViewById(R.id.line_popup_phone_main);
		TextView tv_phone = (TextView) view.findViewById(R.id.tv_popup_phone);
		TextView tv_sms = (TextView) view.findViewById(R.id.tv_popup_sms);
		line_main.setVisibility(View.VISIBLE);
		tv_phone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_CALL);
				intent.setData(Uri.parse("tel:" + phone));
				startActivity(intent);
			}
		});
		tv_sms.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setAction(android.content.Intent.ACTION_SENDTO);
				intent.setData(Uri.parse("smsto:" + phone));
				intent.putExtra("sms_body", "");
				startActivity(intent);
			}
		});
		line_main.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				line_main.setVisibility(View.GONE);
				popupPhoneWindow.dismiss();
			}
		});
		popupPhoneWindow.showAtLocation(
				(View) findViewById(R.id.hscroll_rooms_status), Gravity.CENTER, 20,
				20);
		popupPhoneWindow.update();
	}

	/**
	 * Posts the reload to the handler, not running it directly, so it always starts from the main
	 * thread's message queue.
	 */
	private void reloadPage() {
		LogUtil.d(TAG + "_reload", "1");

		handler.sendEmptyMessage(293);
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Clears all lists and repeats the last grid action recorded in action_now_fangtai
			// with the current chooseDate.
			case 293:
				// 刷新时清除数据
				listLoupans = new ArrayList<Loupan>();
				listRoomStatus = new ArrayList<RoomStatus>();
				listRooms = new ArrayList<Rooms>();
				listRoomDates = new ArrayList<RoomDates>();
				listRoomPrices = new ArrayList<RoomPrices>();
				FangtaiTask fangtaiTask = new FangtaiTask();
				fangtaiTask.execute(action_now_fangtai);
				break;
			}
		}
	};

	/*   popupwindow相关变量  */
	public TextView tv_yifu;
	/**
	 * Progress bar shown in place of the deposit amount while the yuding details request is
	 * running.
	 */
	public ProgressBar pgb_yifu;
	/**
	 * Position and span of the cell whose quxiao was last started, used by AfterDataGet after the
	 * response.
	 */
	public int quxiao_rsPosition;
	public int quxiao_oColspan = 0;
	/**
	 * House id taken from part 0 of the "|"-joined room string of the last opened popup.
	 */
	public String my_house_id = "";

	/* 请求数据 */
	public class GetTask extends AsyncTask<String, Void, String> {
		private String action;

		@Override
		protected void onPreExecute() {
			BeforeData();
		}

		@Override
		protected String doInBackground(String... params) {
			action = params[0];
			return GetHttpDataGet(params[0]);
		}

		@Override
		protected void onPostExecute(final String returnMsg) {
			if (pDialog != null) {
				pDialog.dismiss();
			}
			if (returnMsg.equals("hosterror") || returnMsg == "hosterror") {
				Toast.makeText(RoomStatusActivity.this,
						getString(R.string.request_failed), App.TOAST).show();
			} else {
				action_now_get = action;
				AfterDataGet(returnMsg);
			}
		}
	}

	/**
	 * Date and room string of the last empty cell tapped, copied into the booking intent in
	 * showPopupButton.
	 */
	public String fruzhuDate = "";
	public String fFangxing_name = "";

	/* 获取房态的UI处理 */
	public class FangtaiTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			BeforeData();
		}

		@Override
		protected String doInBackground(String... params) {
			return GetHttpData(params[0]);
		}

		@Override
		protected void onPostExecute(String returnMsg) {
			try {
				if (pDialog != null) {
					pDialog.dismiss();
				}
				if (returnMsg.equals("hosterror") || returnMsg == "hosterror") {
					Toast.makeText(RoomStatusActivity.this,
							getString(R.string.request_failed), App.TOAST).show();
				} else {
					AfterData(returnMsg);
				}
			} catch (Exception e) {
				LogUtil.d(TAG, e.toString());
			}
		}
	}

	/**
	 * Parses an order-level reply. For quxiao, a one-day booking's cell is emptied in place with
	 * colspan 0, and longer spans reload the grid. For yuding details, the yfArray money values
	 * are summed as floats. "100" and "50.5" give 150.5, and an empty array leaves "0". The total
	 * is shown in the open popup and stored in yishouMoneyPub. A false type or any parse error
	 * shows the failure toast.
	 */
	public void AfterDataGet(String returnMsg) {
		try {
			JSONObject jsonObject = new JSONObject(returnMsg);
			boolean type = jsonObject.getBoolean("type");
			if (type) {
				LogUtil.d(TAG + "_after_get", action_now_get);
				if (action_now_get.equals(action_yudingQuxiao)) {
					Toast.makeText(this, jsonObject.getString("msg"), App.TOAST)
							.show();
					if (quxiao_oColspan == 1) {
						RoomStatus rStatus = listRoomStatus.get(quxiao_rsPosition);
						rStatus.setoDingName("");
						rStatus.setoMobile("");
						rStatus.setoFeiyong("");
						rStatus.setoYishou("");
						rStatus.setoType("");
						rStatus.setoColspan(0);

						listRoomStatus.set(quxiao_rsPosition, rStatus);
						statusAdapter.notifyDatas(listRoomStatus);
					} else {
						reloadPage();
					}
				} else if (action_now_get.equals(action_Get_xiangqing)) {
					JSONArray jsonArrayYf = jsonObject.getJSONArray("yfArray");
					// The popup views exist only after initPopup has shown a popup.
					if(tv_yifu!=null&&pgb_yifu!=null){
					tv_yifu.setVisibility(View.VISIBLE);
					pgb_yifu.setVisibility(View.GONE);
					String yishou_money = "0";
					float f_money = 0;
					if (jsonArrayYf.length() > 0) {
						for (int i = 0; i < jsonArrayYf.length(); i++) {
							String y_money = jsonArrayYf.getJSONObject(i)
									.getString("money");
							f_money += Float.parseFloat(y_money);
						}
						yishou_money = f_money+"";
					}
					yishouMoneyPub = yishou_money;
					String show_yishou = String.format(getString(R.string.yifu_money), yishou_money);
					tv_yifu.setText(show_yishou);
					}
				}
			} else {
				Toast.makeText(this, getString(R.string.request_failed), App.TOAST)
						.show();
			}
		} catch (Exception e) {
			Toast.makeText(this, getString(R.string.request_failed), App.TOAST)
					.show();
		}

	}

	/**
	 * Builds the order-level request. Quxiao sends user name, user id and the order id, and
	 * details sends the order id and building id. The signing and the "hosterror" fallback work as
	 * in GetHttpData.
	 */
	public String GetHttpDataGet(String action) {
		Map<String, String> map = HttpManager.GetActionMap(this, action);
		if (action.equals(action_yudingQuxiao)) {
			map.put("user_name", App.nowUser.getUser_name());
			map.put("user_id", App.nowUser.getUser_id());
			map.put("id", myoId);
		} else if (action.equals(action_Get_xiangqing)) {
			map.put("id", myoId);
			map.put("loupan_id", App.loupan_id);
		}
		map.put("sign", HttpManager.getSign(map));
		String url = HttpManager.GetFullUrl(map);
		String result;
		LogUtil.d(TAG + "_url", url);
		try {
			result = HttpManager.postRequest("https://pms.example/manage/mobilepms.jsp", map);
			LogUtil.d(TAG + "_result", result);
		} catch (Exception e) {
			result = "hosterror";
			LogUtil.e(TAG + "_http", e.toString());
		}
		return result;
	}

	/* 关闭app */
	public void myExit() {
		Intent intent = new Intent();
		intent.setAction("ExitApp");
		sendBroadcast(intent);
		super.finish();
	}

	// 窗口提示是否退出程序
	public void exitDialog(Context ctx, String msg, String title) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx)
				.setMessage(msg);
		builder.setTitle(title);
		// 取消按钮
		builder.setPositiveButton(getString(R.string.cancel), null);
		// 确定按钮，退出程序
		builder.setNegativeButton(getString(R.string.sure),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						myExit();
					}
				});

		// 创建2个按钮的提示框，按钮内容见上代码片段
		AlertDialog alertDialog2 = builder.create();

		alertDialog2.show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		int i = keyCode;
		boolean bool;
		Log.i(TAG + "_home_out", i + "");
		if (i == KeyEvent.KEYCODE_BACK) {
			try {
				exitDialog(this, getString(R.string.exit_msg),
						getString(R.string.info));
			} catch (Exception e) {
				Log.e(TAG + "_exit", e.toString());
			}
			bool = false;
		} else
			bool = super.onKeyDown(keyCode, keyEvent);
		return bool;
	}
}
