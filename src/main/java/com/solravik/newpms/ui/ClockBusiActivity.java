/*
 * Runs the screen that creates or acts on an hourly-room order, entered from an Intent whose
 * extras pick the mode. With no order id it builds one room row and one payment row and starts a
 * chain of BusiTask lookups. Each lookup's reply fills a pick list and then requests the next one:
 * key values, channels, payment items, payment methods, employees, room numbers and finally clock
 * prices. With an order id it first fetches the order, and afterOrder rebuilds the rows from it
 * before the same chain runs. Rows are inflated views held in arrListRooms and arrListPrice, and
 * controls inside a row reach their siblings through view tags; show_total_price recomputes the
 * totals after each edit. A button turns the rows into JSON with submitOrder and posts it through
 * OrderTask, and the shared field action_now tells AfterDataBusi and AfterDataOrder which reply
 * they are reading.
 */
package com.solravik.newpms.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.DatePicker.OnDateChangedListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.TimePicker.OnTimeChangedListener;
import android.widget.Toast;

import com.solravik.newpms.App;
import com.solravik.newpms.NewStatus;
import com.solravik.newpms.OrderAmount;
import com.solravik.newpms.OrderDetail;
import com.solravik.newpms.OrderEntity;
import com.solravik.newpms.R;
import com.solravik.newpms.http.HttpManager;
import com.solravik.newpms.util.DateDialogUtil;
import com.solravik.newpms.util.DateUtil;
import com.solravik.newpms.util.LogUtil;
import com.solravik.newpms.util.SolravikLoadingDialog;
import com.solravik.newpms.util.StringUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 钟点房
 */
public class ClockBusiActivity extends BaseActivity implements OnTimeChangedListener,OnDateChangedListener{
	/**
	 * Log tag; each method appends its own suffix such as "_after" or "_submitOrder", so log lines
	 * can be filtered per step.
	 */
	private String TAG = "ClockBusiActivity";
	
	/**
	 * Containers the row views are added to. They must stay in step with arrListRooms and
	 * arrListPrice, because show_total_price and submitOrder read only the lists and never these
	 * layouts.
	 */
	private LinearLayout line_rooms, line_prices;
	/**
	 * line_add_room is hidden by afterOrder when extra_function is tuifang, shanchu or banruzhu,
	 * so no room can be added in those modes.
	 */
	private LinearLayout line_add_room, line_add_price;

	/**
	 * tv_total_price, tv_yishoukuan and tv_xubujiao are written only by show_total_price.
	 * tv_yejiguishu and tv_laiyuan are set from pick dialogs or afterOrder and are read by
	 * submitOrder into PerBelong and BizSource, with tv_laiyuanid going to BizSourceCode.
	 */
	private TextView tv_total_price, tv_yishoukuan, tv_xubujiao, tv_yejiguishu,
			tv_laiyuan, tv_laiyuanid;
	
	// 填写用户信息
	private TextView tv_ckd_type, tv_ckd_typeid, tv_ckd_userlists, tv_ckd_usernums;
	/**
	 * Controls of the row whose add-user button was tapped last. The click handler stores them
	 * before starting AddUserActivity, and afterAdduser writes the returned guest back into them,
	 * so the reply lands in the row that launched it.
	 */
	private EditText et_ckd_name, et_ckd_phone, et_ckd_card;

	// click the room
	private TextView tv_clicked_room, tv_clicked_roomtypeid;
	// click the room date
	private TextView tv_clicked_date;
	// click the room's jiwan
	private TextView tv_clicked_jiwan, tv_clicked_jiwan_room;

	// clicked payment to delete
	private TextView tv_clicked_delete_id, tv_clicked_delete_orderid;
	// current room
	private TextView tv_curr_date, tv_curr_jiwan, tv_curr_roomtypeid;
	/**
	 * The price field of the row touched last. The clock-price and room-price branches of
	 * AfterDataBusi write into it, so each click on a row's room, date or hours field rebinds it,
	 * together with tv_curr_roomtypeid, before a request goes out.
	 */
	private EditText tv_curr_price;

	// first room, filled with the first free room
	private TextView tv_quick_room, tv_quick_roomtypeid;

	// 支付款额
	private View view_clicked_price;

	/**
	 * Read by submitOrder into the order's Remark; afterOrder fills it from a loaded order only
	 * when the stored remark is non-empty.
	 */
	private	EditText et_order_beizhu;

	// action
	private String action_now = "order/insert";
	/**
	 * Holds the path of the order request in flight. OrderTask.onPreExecute copies action_now into
	 * it, GetHttpDataOrder builds the URL from it on the worker thread, and onPostExecute copies
	 * it back into action_now before AfterDataOrder runs.
	 */
	private String action_order = "order/insert";
	/**
	 * These paths are appended to the base address. action_now holds the one whose reply is being
	 * read and selects how it is read.
	 */
	private String action_insert = "order/insert";
	private String action_update = "app/updateorder";
	private String action_checkin = "app/CheckInOrder";
	private String action_checkout = "app/CheckOutOrder";
	private String action_delete = "app/DeleteOrder";
	private String action_deletelidian = "Order/deletel";
	private String action_get_keyvalue = "system/getKeyValue";
	private String action_get_from = "pay/GetListChannelByHotelId";
	private String action_get_roomno = "order/getRoomNoByTime";
	/**
	 * Sent under a different path: GetHttpDataBusi swaps it for order/getRoomNoByTime. Only
	 * AfterDataBusi keys off this name, and reads that reply as an hours list for the room in
	 * tv_clicked_jiwan_room.
	 */
	private String action_get_jiwan = "getjiwan";
	private String action_get_payment = "pay/getListPayMentByHotelId";
	private String action_get_yuangong = "employee/getListByHotelId";
	private String action_get_info = "order/getInfoById";
	private String action_get_roomprice = "roomprice/getListByRoomTypeId";
	/**
	 * Requested with an empty Id. The reply lists a roomprice per roomtypeid, and AfterDataBusi
	 * keeps the one whose id matches tv_curr_roomtypeid.
	 */
	private String action_get_clockprice = "roomprice/getColockListByHotelId";
	/**
	 * Requested with Types set to "2". The reply's project names become the middle entries of
	 * strShoukuans, placed between fixed leading and trailing entries.
	 */
	private String action_get_shoukuanleixing = "Pay/getListProjectByHotelId";
	
	/**
	 * Removes a saved payment on the server. It is sent with the id and order id held in the
	 * hidden fields of that payment row.
	 */
	private String action_delete_fa = "Account/deletedorderfa";

	// view index
	private int nums_index = 1;
	/**
	 * first_room is 1 only while the first room row is being built. That row gets no delete
	 * control and makes no clock-price request; addRoom increments the counter on every call,
	 * including the calls made by afterOrder.
	 */
	private int first_room = 1, first_price = 1;

	/**
	 * The pick lists start empty, and every dialog that shows one first checks its length, so taps
	 * do nothing until the lookups have filled them. Entries pair by index with their id array,
	 * for example strCardTypes[i] with strCardTypeIds[i], and each pair is replaced together.
	 */
	private String[] strCardTypes = new String[] {};
	private String[] strCardTypeIds = new String[] {};
	private String[] strFromTypes = new String[] {};
	private String[] strFromTypeIds = new String[] {};
	private String[] strRoomNos = new String[] {};
	private String[] strRoomTypes = new String[] {};
	private String[] strRoomTypeIds = new String[] {};
	/**
	 * Each entry is the room number followed by the room type in full-width brackets. submitOrder
	 * and the row handlers split room text at those brackets, so any text written to a room field
	 * must keep this form.
	 */
	private String[] strRoomShow = new String[] {};
	private int[] intRegDays = new int[1];
	/**
	 * Holds only the codes P, D, F or R, which show_total_price and submitOrder branch on;
	 * strShoukuans holds the matching labels at the same index.
	 */
	private String[] strShoukuans = new String[] {};
	private String[] strShoukuanIds = new String[] {};
	private String[] strZhifus = new String[] {};
	/**
	 * Employee names only; the chosen name is copied as text into tv_yejiguishu and has no id.
	 */
	private String[] strYuangong = new String[] {};

	/**
	 * Order matters: submitOrder treats index 0 as the main detail, which gets IsMain "1" and
	 * fills the order entity's room fields.
	 */
	private ArrayList<View> arrListRooms = new ArrayList<View>();
	private ArrayList<View> arrListPrice = new ArrayList<View>();

	/**
	 * strCurDate is today from initDate. strStartDate comes from nStatus when present; the
	 * check-in button shows only when the two match, and strStartDate is the BeginTime of the
	 * first room-number lookup.
	 */
	private String strStartDate = "", strEndDate = "", strCurDate = "";
	// 钟点房
	private String strStartClock = "", strCurClock = "";
	/**
	 * Split out of chooseDate in initDate. onCreateDialog id 1 parses them as numbers, so they
	 * must hold digits before that dialog is shown.
	 */
	private String chooseDate = "", chooseYear = "",chooseMonth = "", chooseDay = "";
	private String chooseHour = "", chooseMinute = "";

	// current selected room
	private String str_quick_room = "", str_quick_roomtypeid = "";

	// which room clicked
	private int which_clicked_room = 0;
	// load data flage
	private int i_load_room = 1, i_load_shoukuan = 1;

	// get extra
	private String extra_type = "", extra_from = "", extra_function = "",
			extra_orderid = "";
	
	/**
	 * Sent unchanged as the order entity's OrderType.
	 */
	private String str_order_type = "1";
	/**
	 * "0" for a new order, otherwise the order id from the extras. The employee branch sends it as
	 * Id in the first room-number lookup.
	 */
	private String orderid_my = "0";

	// dialog
	private SolravikLoadingDialog qDialog;
	/**
	 * dateNow is taken once in initDate and gives both strCurDate and strCurClock.
	 */
	private Calendar dateNow,dateStart,dateEnd;
	/**
	 * Kept so the header button can forward the same extras to NewBusiActivity.
	 */
	private Intent mIntent;
	/**
	 * When present it supplies the start date and a preset room for new rows; when null, new rows
	 * take the first free room from the first room-number reply.
	 */
	private NewStatus nStatus;
	/**
	 * Matched in onActivityResult to route the AddUserActivity reply to afterAdduser.
	 */
	private final int request_code_add_user = 301;
	// 日期 初始化
	private String initDateTime;
	/**
	 * The pickers and dialog currently open. dateTimePicKDialog assigns all three before
	 * onDateChanged is first called, because onDateChanged reads both pickers and retitles ad.
	 */
	private DatePicker datePicker;
	private AlertDialog ad;
	private TimePicker timePicker;
	/**
	 * Last value formatted by onDateChanged; the dialog's set button copies it into the date
	 * field.
	 */
	private String dateTime;

	/**
	 * All setup happens in init, which starts the first network request.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before init, since init finds every view by id in it.
		setContentView(R.layout.new_busi);
		LogUtil.d(TAG, "start");
		init();
	}
	
	// --------------------------------- start
		private void init() {
			// The header include; its title, back button and second button are configured below.
			View v_head = findViewById(R.id.ind_head);
			TextView tv_head_title = (TextView) v_head
					.findViewById(R.id.tv_head_title);
			tv_head_title.setText("钟点房");
			LinearLayout line_btn_back = (LinearLayout) v_head
					.findViewById(R.id.line_btn_back);
			// Back closes the screen and sets no result.
			line_btn_back.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			line_btn_back.setVisibility(View.VISIBLE);

			// add busi
			LinearLayout line_btn_clock = (LinearLayout) v_head
					.findViewById(R.id.line_btn_add);
			// Placeholder listener; it is replaced once extras are present by the handler that
			// switches to NewBusiActivity.
			line_btn_clock.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
			line_btn_clock.setVisibility(View.VISIBLE);
			TextView tv_head_titletwo = (TextView) v_head
					.findViewById(R.id.tv_head_titletwo);
			tv_head_titletwo.setText("新增订单");

			// 启动intent
			try {
				// Reading the extras must come before initDate and the row building, which both
				// read nStatus and extra_orderid.
				mIntent = getIntent();
				if (mIntent != null) {
					Bundle extras = mIntent.getExtras();
					if (extras != null) {
						// Each extra is read only when present, so the fields keep their empty
						// defaults otherwise.
						if (extras.containsKey("nstatus")) {
							nStatus = (NewStatus) mIntent
									.getSerializableExtra("nstatus");
						}
						if (extras.containsKey("type")) {
							extra_type = extras.getString("type");
						}
						if (extras.containsKey("from")) {
							extra_from = extras.getString("from");
						}
						if (extras.containsKey("function")) {
							extra_function = extras.getString("function");
							LogUtil.d(TAG, "function:" + extra_function);
						}
						// extra_orderid selects the existing-order mode and is sent as Id by the
						// order-detail request; orderid_my goes to the room-number lookup.
						if (extras.containsKey("orderid")) {
							extra_orderid = extras.getString("orderid");
							orderid_my = extras.getString("orderid");
							LogUtil.d(TAG, "id_my:" + orderid_my);
						}

						// 普通模式切换
						line_btn_clock
								.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										Intent intent = new Intent(
												ClockBusiActivity.this,
												NewBusiActivity.class);
										// The same extras are forwarded so NewBusiActivity opens
										// with the same order and status, and answers the caller.
										intent.putExtras(mIntent.getExtras());
										intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
										startActivity(intent);
										// This screen closes after handing over, so only one of
										// the two order screens stays on the stack.
										finish();
									}
								});
						// Switching modes is offered only for a plain new order; any function in
						// the extras hides the switch.
						if (!extra_function.equals("")) {
							line_btn_clock.setVisibility(View.INVISIBLE);
						}
					}
				}
			} catch (Exception e) {
				// A failure reading the extras is only logged, and the screen continues with
				// whatever fields were read.
				LogUtil.d(TAG, e.toString());
			}

			// ---------------------------- start some
			// init date
			initDate();

			// These ids belong to R.layout.new_busi, so setContentView must already have run.
			line_rooms = (LinearLayout) findViewById(R.id.line_busi_all_room);
			line_prices = (LinearLayout) findViewById(R.id.line_busi_all_price);
			line_add_room = (LinearLayout) findViewById(R.id.line_busi_add_room);
			line_add_price = (LinearLayout) findViewById(R.id.line_busi_add_price);

			// 金额
			tv_total_price = (TextView) findViewById(R.id.tv_busi_zonge);
			tv_yishoukuan = (TextView) findViewById(R.id.tv_busi_yishoukuan);
			tv_xubujiao = (TextView) findViewById(R.id.tv_busi_xubujiao);
			tv_yejiguishu = (TextView) findViewById(R.id.tv_busi_yejiguishu);
			tv_laiyuan = (TextView) findViewById(R.id.tv_busi_laiyuan);
			tv_laiyuanid = (TextView) findViewById(R.id.tv_busi_laiyuanid);
			et_order_beizhu = (EditText) findViewById(R.id.et_busi_beizhuxinxi);

			// Each action button follows one pattern: submitOrder returns null after showing a
			// toast when a check fails, and only a non-null body is posted.
			Button btn_ruzhu = (Button) findViewById(R.id.btn_busi_ruzhu);
			btn_ruzhu.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					JSONObject jsonData = submitOrder("ruzhu");
					if (jsonData != null) {
						// action_now must be set before execute. The order task takes the request
						// path from it, and AfterDataOrder uses it to decide how to read the reply.
						action_now = action_insert;
						OrderTask orderTask = new OrderTask();
						orderTask.execute(jsonData);
					}

				}
			});
			Button btn_done = (Button) findViewById(R.id.btn_busi_done);
			btn_done.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Same path as check-in, posted with action_insert; in new-order mode this
					// button is hidden below.
					JSONObject jsonData = submitOrder("yuding");
					if (jsonData != null) {
						action_now = action_insert;
						OrderTask orderTask = new OrderTask();
						orderTask.execute(jsonData);
					}
				}
			});
			// Edit posts to action_update; the button is visible only when extra_function is
			// xiugai.
			Button btn_xiugai = (Button) findViewById(R.id.btn_busi_xiugai);
			btn_xiugai.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					JSONObject jsonData = submitOrder("xiugai");
					if (jsonData != null) {
						action_now = action_update;
						OrderTask orderTask = new OrderTask();
						orderTask.execute(jsonData);
					}

				}
			});
			// Posts to action_checkout; visible only when extra_function is tuifang.
			Button btn_tuifang = (Button) findViewById(R.id.btn_busi_tuifang);
			btn_tuifang.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					JSONObject jsonData = submitOrder("tuifang");
					if (jsonData != null) {
						action_now = action_checkout;
						OrderTask orderTask = new OrderTask();
						orderTask.execute(jsonData);
					}
				}
			});
			// Posts to action_checkin; visible only when extra_function is banruzhu.
			Button btn_banruzhu = (Button) findViewById(R.id.btn_busi_banruzhu);
			btn_banruzhu.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					JSONObject jsonData = submitOrder("banruzhu");
					if (jsonData != null) {
						action_now = action_checkin;
						OrderTask orderTask = new OrderTask();
						orderTask.execute(jsonData);
					}
				}
			});
			// Posts to action_delete; visible only when extra_function is shanchu.
			Button btn_delete = (Button) findViewById(R.id.btn_busi_delete);
			btn_delete.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					JSONObject jsonData = submitOrder("shanchu");
					if (jsonData != null) {
						action_now = action_delete;
						OrderTask orderTask = new OrderTask();
						orderTask.execute(jsonData);
					}
				}
			});

			// 新增
			if (extra_orderid.equals("")) {
				// New order: one room row and one payment row are added before the lookup chain
				// starts, so the first room-number reply has a row to fill.
				View view = addRoom();
				arrRoomAddView(view);
				View view2 = addPrice();
				arrPriceAddView(view2);

				// Check-in is offered only when the start date is today; a start date from nStatus
				// on another day leaves only the other visible buttons.
				if (strStartDate.equals(strCurDate)) {
					btn_ruzhu.setVisibility(View.VISIBLE);
				} else {
					btn_ruzhu.setVisibility(View.GONE);
				}
				// Starts the lookup chain; each branch of AfterDataBusi starts the next request.
				BusiTask busiTask = new BusiTask();
				busiTask.execute(action_get_keyvalue, "", "", "");
				// Hiding this in new-order mode leaves check-in as the submit button.
				btn_done.setVisibility(View.GONE);
			}
			// 订单了内容
			else {
				// Existing order: every action button is hidden, then the one matching
				// extra_function is shown with its title. Any other function leaves all buttons
				// hidden.
				LogUtil.d(TAG, "init_function:" + extra_function);
				btn_ruzhu.setVisibility(View.GONE);
				btn_done.setVisibility(View.GONE);
				btn_xiugai.setVisibility(View.GONE);
				btn_tuifang.setVisibility(View.GONE);
				btn_banruzhu.setVisibility(View.GONE);
				btn_delete.setVisibility(View.GONE);
				if (extra_function.equals("xiugai")) {
					btn_xiugai.setVisibility(View.VISIBLE);
					tv_head_title.setText("修改订单");
				} else if (extra_function.equals("tuifang")) {
					btn_tuifang.setVisibility(View.VISIBLE);
					tv_head_title.setText("办理退房");
				} else if (extra_function.equals("banruzhu")) {
					btn_banruzhu.setVisibility(View.VISIBLE);
					tv_head_title.setText("办理入住");
				} else if (extra_function.equals("shanchu")) {
					btn_delete.setVisibility(View.VISIBLE);
					tv_head_title.setText("删除订单");
				}
				// 获取订单详情
				BusiTask busiTask = new BusiTask();
				// The order-detail reply rebuilds the rows in afterOrder and then starts the same
				// key-value chain as a new order.
				busiTask.execute(action_get_info, "", "", "");
			}

			// 新增房间
			TextView tv_add_room = (TextView) findViewById(R.id.tv_busi_add_room);
			// The room row is added before recomputing, so the new row's price is part of the
			// totals.
			tv_add_room.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					View view = addRoom();
					arrRoomAddView(view);
					show_total_price();
				}
			});
			// 新增支付
			TextView tv_add_price = (TextView) findViewById(R.id.tv_busi_add_price);
			// A new payment row has an empty amount, which show_total_price treats as 0.
			tv_add_price.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					View view = addPrice();
					arrPriceAddView(view);
					show_total_price();
				}
			});
			// 来源
			initYuangong();
		}

		// --------------------------------- end

		// ------- init

		// 初始化 日期
		private void initDate() {
			// Called from init after the extras are read, since it reads nStatus.
			dateNow = Calendar.getInstance();
			strCurDate = DateUtil.getStandardDate(dateNow);
			// Both strings come from the same Calendar, so the day in strCurClock matches
			// strCurDate.
			strCurClock = DateUtil.getClockDate(dateNow);

			// The start date follows nStatus when it exists; the clock time below always starts at
			// the current time.
			if (nStatus != null) {
				strStartDate = nStatus.getAddHeadDate();
			} else {
				strStartDate = strCurDate;
			}
			// yyyy-MM-dd HH:mm
			strStartClock =strCurClock;
			// Fixed offsets into "yyyy-MM-dd HH:mm": 0–4 year, 5–7 month, 8–10 day, 11–13 hour,
			// 14–16 minute. A shorter string would make substring throw here, outside any catch.
			chooseDate = strStartClock;
			if (!chooseDate.equals("")) {
				chooseYear = chooseDate.substring(0, 4); // "yyyy-MM-dd HH:mm"
				chooseMonth = chooseDate.substring(5, 7);
				chooseDay = chooseDate.substring(8, 10);
				chooseHour = chooseDate.substring(11, 13); // "yyyy-MM-dd HH:mm"
				chooseMinute = chooseDate.substring(14, 16);
			}
		}

		// 添加 房间
		private View addRoom() {
			// add a room and user
			final View view = getLayoutInflater().inflate(R.layout.busi_item,
					null);

			// some content
			final LinearLayout line_del = (LinearLayout) view
					.findViewById(R.id.line_busi_del_room);// 删除
			// Shows the row caption built from nums_index at the end of this method.
			TextView tv_fangjianshu = (TextView) view
					.findViewById(R.id.tv_busi_fangjianshu);
			// Hidden field holding the server detail id; it is empty on new rows, and the room and
			// hours handlers send "0" in its place.
			TextView tv_detailid = (TextView) view
					.findViewById(R.id.tv_busi_detail_id);

			LinearLayout line_adduser = (LinearLayout) view
					.findViewById(R.id.line_busi_add_user);

			EditText et_username = (EditText) view
					.findViewById(R.id.et_busi_username); // 姓名
			EditText et_userphone = (EditText) view
					.findViewById(R.id.et_busi_userphone); // 电话
			EditText et_card = (EditText) view.findViewById(R.id.et_busi_card); // 证件

			// Asks the input method to hide the soft keyboard, using the name field's window
			// token.
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	        imm.hideSoftInputFromWindow(et_username.getWindowToken(), 0);
	        
			// 种类
			final TextView tv_cardtype = (TextView) view
					.findViewById(R.id.tv_busi_cardtype); // 类型
			final TextView tv_cardtypeid = (TextView) view
					.findViewById(R.id.tv_busi_cardtypeid);
			// The label's tag points at its hidden id field, so the one handler writes both label
			// and id into the row the tap came from.
			tv_cardtype.setTag(tv_cardtypeid);
			tv_cardtype.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Nothing happens until the key-value lookup has filled strCardTypes.
					if (strCardTypes.length > 0) {
						new AlertDialog.Builder(ClockBusiActivity.this)
								.setTitle("证件类型")
								.setItems(strCardTypes,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												// v is the tapped label, captured from the outer
												// onClick; its tag gives the id field of the same
												// row.
												TextView tvType = (TextView) v;
												tvType.setText(strCardTypes[which]);
												// 根据点击的tv获取对应的id，set过去
												TextView tvTypeid = (TextView) v
														.getTag();
												tvTypeid.setText(strCardTypeIds[which]);
											}
										}).show();
					}
				}
			});
			TextView tv_userlists = (TextView) view
					.findViewById(R.id.tv_busi_userlists);// 用户列表
			TextView tv_usernums = (TextView) view
					.findViewById(R.id.tv_busi_user_nums);// 用户数量
			// 转到 添加用户 页面
			line_adduser.setTag(R.id.tag_f, et_username);
			line_adduser.setTag(R.id.tag_ff, et_userphone);
			line_adduser.setTag(R.id.tag_fff, et_card);
			line_adduser.setTag(R.id.tag_ffff, tv_cardtype);
			line_adduser.setTag(R.id.tag_fffff, tv_cardtypeid);
			line_adduser.setTag(R.id.tag_ffffff, tv_userlists);
			line_adduser.setTag(R.id.tag_fffffff, tv_usernums);
			line_adduser.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					EditText etName = (EditText) v.getTag(R.id.tag_f);
					EditText etPhone = (EditText) v.getTag(R.id.tag_ff);
					EditText etCard = (EditText) v.getTag(R.id.tag_fff);
					TextView tvType = (TextView) v.getTag(R.id.tag_ffff);
					TextView tvTypeid = (TextView) v.getTag(R.id.tag_fffff);
					// These activity fields are where afterAdduser writes the result, so they must
					// be set before the activity starts.
					tv_ckd_userlists = (TextView) v.getTag(R.id.tag_ffffff);
					tv_ckd_usernums = (TextView) v.getTag(R.id.tag_fffffff);

					tv_ckd_type = tvType;
					tv_ckd_typeid = tvTypeid;
					et_ckd_name = etName;
					et_ckd_card = etCard;
					et_ckd_phone = etPhone;

					Intent intent = new Intent(ClockBusiActivity.this,
							AddUserActivity.class);
					// The card type lists and the row's current values go to AddUserActivity, so
					// it opens with the guest already typed. userlists is the JSON array text
					// stored in the row.
					intent.putExtra("CardTypes", strCardTypes);
					intent.putExtra("CardTypeIds", strCardTypeIds);
					intent.putExtra("user_name", etName.getText().toString()
							.trim());
					intent.putExtra("user_phone", etPhone.getText().toString()
							.trim());
					intent.putExtra("user_card", etCard.getText().toString()
							.trim());
					intent.putExtra("card_type", tvType.getText().toString()
							.trim());
					intent.putExtra("card_typeid", tvTypeid.getText()
							.toString().trim());
					intent.putExtra("userlists", tv_ckd_userlists.getText()
							.toString().trim());
					// The reply comes back through onActivityResult under request_code_add_user.
					startActivityForResult(intent, request_code_add_user);
				}
			});

			// 来源
			final TextView tv_fromtype = (TextView) view
					.findViewById(R.id.tv_busi_from);
			final TextView tv_fromtypeid = (TextView) view
					.findViewById(R.id.tv_busi_fromid);
			// Same tag pattern as the card type: the label's tag holds its id field.
			tv_fromtype.setTag(tv_fromtypeid);
			tv_fromtype.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (strFromTypes.length > 0) {
						new AlertDialog.Builder(ClockBusiActivity.this)
								.setTitle("渠道来源")
								.setItems(strFromTypes,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												TextView tvType = (TextView) v;
												tvType.setText(strFromTypes[which]);
												// 根据点击的tv获取对应的id，set过去
												TextView tvTypeid = (TextView) v
														.getTag();
												tvTypeid.setText(strFromTypeIds[which]);
											}
										}).show();
					}
				}
			});

			// 房间, 入住日期，金额，住几晚

			final TextView tv_ruzhudate = (TextView) view
					.findViewById(R.id.tv_busi_ruzhudate); // 日期
			
			// Room text, in the same form as strRoomShow entries.
			final TextView tv_room = (TextView) view
					.findViewById(R.id.tv_busi_room); // 房间

			final TextView tv_room_type_id = (TextView) view
					.findViewById(R.id.tv_busi_roomtypeid); // 房间id

			// Shows hours as a number followed by "小时"; submitOrder and getEndDate take the digits
			// before "小".
			final TextView tv_zhujiwan = (TextView) view
					.findViewById(R.id.tv_busi_zhujiwan); // 住几小时
			final EditText tv_price = (EditText) view
					.findViewById(R.id.tv_busi_jine); // 金额

			// Pointing the shared room-type field at the new row means a clock-price reply that
			// arrives next fills this row.
			tv_curr_roomtypeid = (TextView) view
					.findViewById(R.id.tv_busi_roomtypeid);
			// Every price edit recomputes the totals; a non-numeric price makes that recompute
			// stop at the catch and leave the totals as they were.
			tv_price.addTextChangedListener(new TextWatcher() { // 文本改变
						@Override
						public void onTextChanged(CharSequence s, int start,
								int before, int count) {
						}

						@Override
						public void beforeTextChanged(CharSequence s,
								int start, int count, int after) {
						}

						@Override
						public void afterTextChanged(Editable s) {
							show_total_price();
						}
					});
			// The new row becomes the target for the next price reply.
			tv_curr_price = (EditText) view.findViewById(R.id.tv_busi_jine);
			// 默认时间
			if (nStatus != null) {
				tv_ruzhudate.setText(nStatus.getAddHeadDate());
			} else {
				tv_ruzhudate.setText(strCurDate);
			}
			//时间
			tv_ruzhudate.setText(strStartClock);
			// Tags let the date handler rebind the current room type, hours and price fields to
			// this row before it opens the picker.
			tv_ruzhudate.setTag(R.id.tag_f, tv_room_type_id);
			tv_ruzhudate.setTag(R.id.tag_ff, tv_zhujiwan);
			tv_ruzhudate.setTag(R.id.tag_fff, tv_price);
			tv_ruzhudate.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opening the picker for this row; after the set button, a changed time
					// requests clock prices, which land in the fields bound here.
					tv_clicked_date = (TextView) v; // get current date
					tv_curr_roomtypeid = (TextView) v.getTag(R.id.tag_f);
					tv_curr_jiwan = (TextView) v.getTag(R.id.tag_ff);
					tv_curr_price = (EditText) v.getTag(R.id.tag_fff);
					dateTimePicKDialog(tv_clicked_date);
				}
			});
			// 房间
			if (extra_orderid.equals("")) {
				if (nStatus != null) {
					tv_room.setText(nStatus.getAddRoomNo() + "（"
							+ nStatus.getAddRoomTypename() + "）");
					// 房号 房间id
					tv_room_type_id.setText(nStatus.getAddRoomTypeid());
					// tv_curr_roomtypeid was set to this row's id field above, so this writes the
					// same view again.
					tv_curr_roomtypeid.setText(nStatus.getAddRoomTypeid());
				} else {
					// Without nStatus the newest row becomes the target of the first room-number
					// reply, which writes the first free room into it.
					tv_quick_room = (TextView) view
							.findViewById(R.id.tv_busi_room);
					tv_quick_roomtypeid = (TextView) view
							.findViewById(R.id.tv_busi_roomtypeid);
					// i_load_room above 1 means the first room list has arrived, so later rows
					// copy the saved first free room straight away.
					if (i_load_room > 1) {
						tv_room.setText(str_quick_room);
						// 房号 房间id
						tv_room_type_id.setText(str_quick_roomtypeid);
						tv_curr_roomtypeid.setText(str_quick_roomtypeid);
					}
				}
			}
			// Tags give the room handler this row's type id, date, hours, price and detail id
			// fields.
			tv_room.setTag(R.id.tag_f, tv_room_type_id);
			tv_room.setTag(R.id.tag_ff, tv_ruzhudate);
			tv_room.setTag(R.id.tag_fff, tv_zhujiwan);
			tv_room.setTag(R.id.tag_ffff, tv_price);
			tv_room.setTag(R.id.tag_fffff, tv_detailid);
			tv_room.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// 获取日期
					TextView tv_date = (TextView) v.getTag(R.id.tag_ff);
					// The lookup asks for rooms free at this row's start time.
					String beginTime = tv_date.getText().toString().trim();
					// 获取房号
					TextView tv_temp_room = (TextView) v;
					String str_room_no = "", str_room = tv_temp_room.getText()
							.toString().trim();
					// Keeps the room number before the full-width bracket. "101（A）" gives "101";
					// text with no bracket, or one at index 0, leaves the number empty.
					if (!str_room.equals("") && str_room.indexOf("（") > 0) {
						str_room_no = str_room.substring(0,
								str_room.indexOf("（"));
					}
					// 获取明细id,用于检测房间占用
					TextView tv_temp_detailid = (TextView) v
							.getTag(R.id.tag_fffff);
					String str_detailid = tv_temp_detailid.getText().toString()
							.trim();
					// A row not yet saved has no detail id, and "0" is sent in its place.
					if (str_detailid.equals("")) {
						str_detailid = "0";
					}
					// 获取可选房号
					BusiTask busiTask = new BusiTask();
					// execute returns at once; the reply is handled in onPostExecute on the main
					// thread after this handler finishes, so the fields bound just below are set
					// before AfterDataBusi reads them.
					busiTask.execute(action_get_roomno, beginTime, str_room_no,
							str_detailid);

					// The room-number reply's dialog writes into tv_clicked_room and
					// tv_clicked_roomtypeid, which is this row.
					tv_clicked_room = (TextView) v; // get current room
					tv_clicked_roomtypeid = (TextView) v.getTag(R.id.tag_f); // 房间id
					tv_curr_roomtypeid = (TextView) v.getTag(R.id.tag_f);
					tv_curr_date = (TextView) v.getTag(R.id.tag_ff); // 日期
					tv_curr_jiwan = (TextView) v.getTag(R.id.tag_fff); // 几晚
					tv_curr_price = (EditText) v.getTag(R.id.tag_ffff); // 金额

				}
			});
			// New rows default to 4 hours.
			tv_zhujiwan.setText("4小时");
			tv_zhujiwan.setTag(R.id.tag_f, tv_room);// 房号
			tv_zhujiwan.setTag(R.id.tag_ff, tv_ruzhudate);// 日期
			tv_zhujiwan.setTag(R.id.tag_fff, tv_price);// 金额
			tv_zhujiwan.setTag(R.id.tag_ffff, tv_room_type_id);// 房间id
			tv_zhujiwan.setTag(R.id.tag_fffff, tv_detailid);// 明细id
			// Offers a fixed list of hours; this handler sends no request.
			tv_zhujiwan.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					
					TextView tv_date = (TextView) v.getTag(R.id.tag_ff);// 日期
					// str_date, str_room_no and str_detailid are computed here but the dialog
					// below does not use them.
					String str_date = tv_date.getText().toString().trim();
					
					TextView tv_room_no = (TextView) v.getTag(R.id.tag_f);// 房号
					String str_room = tv_room_no.getText().toString().trim();
					String str_room_no = "";
					if (!str_room.equals("") && str_room.indexOf("（") > 0) {
						str_room_no = str_room.substring(0,
								str_room.indexOf("（"));
					}

					TextView tv_temp_detailid = (TextView) v
							.getTag(R.id.tag_fffff);
					String str_detailid = tv_temp_detailid.getText().toString()
							.trim();
					if (str_detailid.equals("")) {
						str_detailid = "0";
					}

					// The dialog's choice is written to this field, so a later tap on another row
					// sends its choice to that row.
					tv_clicked_jiwan = (TextView) v;

					tv_clicked_jiwan_room = (TextView) v.getTag(R.id.tag_f);

					tv_curr_date = (TextView) v.getTag(R.id.tag_ff);// 日期
					tv_curr_price = (EditText) v.getTag(R.id.tag_fff);
					tv_curr_roomtypeid = (TextView) v.getTag(R.id.tag_ffff);

					// 显示dialog
					final String[] strJiwan = new String[8];
					// Builds the eight options "1小时" through "8小时"; the list index plus one is the
					// hour count.
					for (int i = 0; i < 8; i++) {
						strJiwan[i] = (i + 1) + "小时";
					}
					new AlertDialog.Builder(ClockBusiActivity.this)
							.setTitle("选择小时")
							.setItems(strJiwan,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											tv_clicked_jiwan
													.setText(strJiwan[which]);
										}
									}).show();

				}
			});

			// delete
			if (first_room == 1) {
				// The first row has no delete control, so at least one room row always stays in a
				// new order.
				line_del.setVisibility(View.GONE);
			} else {
				line_del.setVisibility(View.VISIBLE);
				// The tag is the whole row, so the delete handler can remove it from both the list
				// and the container.
				line_del.setTag(view);
				line_del.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						View tview = (View) v.getTag();
						// Removing from arrListRooms as well as the layout keeps the row out of
						// the totals and out of submitOrder.
						arrListRooms.remove(tview);
						line_rooms.removeView(tview);
						show_total_price();
					}
				});

				// Only new orders fetch a price here; tv_curr_roomtypeid points at this row, so
				// the reply fills its price.
				if (extra_orderid.equals("")) {
					BusiTask busiTask = new BusiTask();
					busiTask.execute(action_get_clockprice, "", "",
						"");
				}
			}
			// Counts every row ever built; removing a row does not lower it, so a row added later
			// still gets a delete control.
			first_room++;

			// 房间
			tv_fangjianshu.setText("房间" + nums_index);
			// Captions keep counting upward, so deleting a row leaves a gap in the numbering.
			nums_index++;

			return view;
		}

		// 添加房间进布局
		private void arrRoomAddView(View view) {
			// The only add path for new rows; afterOrder also uses it, so list and container
			// match.
			arrListRooms.add(view);
			line_rooms.addView(view);
		}

		// 添加支付
		private View addPrice() {
			// Builds one payment row; afterOrder fills and locks it when it stands for a saved
			// payment.
			View view = getLayoutInflater().inflate(R.layout.busi_price_item,
					null);
			LinearLayout line_del = (LinearLayout) view
					.findViewById(R.id.line_busi_del_price); // 删除
			// 收款款项
			final TextView tv_shoukuan = (TextView) view
					.findViewById(R.id.tv_busi_shoukuan); // 款项
			final TextView tv_shoukuanid = (TextView) view
					.findViewById(R.id.tv_busi_shoukuanid);

			final TextView tv_zhifu = (TextView) view
					.findViewById(R.id.tv_busi_zhifufangshi); // 支付方式
			final EditText et_amount = (EditText) view.findViewById(R.id.et_busi_amount); // 付款金额
			// Amount edits recompute the totals.
			et_amount.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}
				@Override
				public void afterTextChanged(Editable s) {
					show_total_price();
				}
			});
			// 收款款项
			tv_shoukuan.setTag(tv_shoukuanid);
			// Choosing an item also stores its code in the hidden id field and recomputes, because
			// the totals depend on that code.
			tv_shoukuan.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (strShoukuans.length > 0) {
						new AlertDialog.Builder(ClockBusiActivity.this)
								.setTitle("款项")
								.setItems(strShoukuans,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												TextView tvType = (TextView) v;
												tvType.setText(strShoukuans[which]);
												// 根据点击的tv获取对应的id，set过去
												TextView tvTypeid = (TextView) v
														.getTag();
												tvTypeid.setText(strShoukuanIds[which]);
												show_total_price();
											}
										}).show();
					}
				}
			});

			// 支付方式
			tv_zhifu.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The payment method is stored only as its label text; submitOrder sends it as
					// paytypename.
					if (strZhifus.length > 0) {
						new AlertDialog.Builder(ClockBusiActivity.this)
								.setTitle("支付方式")
								.setItems(strZhifus,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												TextView tvType = (TextView) v;
												tvType.setText(strZhifus[which]);
											}
										}).show();
					}
				}
			});
			// Hidden fields holding the saved payment's id and order id; they stay empty on rows
			// added here.
			TextView tv_delete_id = (TextView) view
					.findViewById(R.id.tv_busi_delete_id);
			TextView tv_delete_orderid = (TextView) view
					.findViewById(R.id.tv_busi_delete_orderid);
			TextView tv_sk_zh = (TextView) view
					.findViewById(R.id.tv_busi_shoukuan_zhihui);
			// Every payment row has a delete control, including the only one.
			line_del.setVisibility(View.VISIBLE);
			line_del.setTag(R.id.tag_f, view);
			line_del.setTag(R.id.tag_ff, tv_delete_id);
			line_del.setTag(R.id.tag_fff, tv_delete_orderid);
			line_del.setTag(R.id.tag_ffff, tv_sk_zh);
			// The hidden flag is "1" only on rows afterOrder loaded from the server. Those need a
			// confirmed server delete; any other row is just dropped from the list and container.
			line_del.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(final View v) {
					// zhihui
					TextView tv_zh = (TextView) v.getTag(R.id.tag_ffff);
					if (tv_zh.getText().toString().trim().equals("1")) {
						view_clicked_price = (View) v.getTag(R.id.tag_f);
						tv_clicked_delete_id = (TextView) v.getTag(R.id.tag_ff);
						tv_clicked_delete_orderid = (TextView) v
								.getTag(R.id.tag_fff);

						// The confirm action is on the negative button labelled R.string.sure; the
						// positive button, labelled R.string.cancel, has no listener and only
						// closes the dialog.
						Builder builder = new AlertDialog.Builder(
								ClockBusiActivity.this)
								.setMessage("确定删除该款项吗？");
						builder.setTitle("提示");
						builder.setPositiveButton(
								getString(R.string.cancel),
								null);
						builder.setNegativeButton(
								getString(R.string.sure),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int which) {
										// Read from the activity fields set when the confirmation
										// opened; only one confirmation can be open, so they still
										// refer to that row.
										String str_delete_id = tv_clicked_delete_id
												.getText().toString().trim();
										String str_delete_orderid = tv_clicked_delete_orderid
												.getText().toString().trim();
										// delete
										if (!str_delete_id.equals("")) {
											// The server request is sent and the row is removed
											// locally at once, without waiting for the reply; the
											// reply only shows its message.
											BusiTask busiTask = new BusiTask();
											busiTask.execute(
													action_delete_fa,
													str_delete_id,
													str_delete_orderid, "");

											line_prices
													.removeView(view_clicked_price);
											arrListPrice
													.remove(view_clicked_price);
											show_total_price();
										} else {
											// A saved row with no id cannot be deleted on the
											// server, so the row stays and a toast is shown.
											Toast.makeText(
													ClockBusiActivity.this,
													"删除失败，请重新刷新页面", App.TOAST)
													.show();
										}

									}
								});
						builder.create().show();
					} else {
						View tview = (View) v.getTag(R.id.tag_f);
						line_prices.removeView(tview);
						arrListPrice.remove(tview);
						show_total_price();
					}
				}
			});
			// Counter is increased on each call; nothing in this class branches on it.
			first_price++;
			return view;
		}

		// 添加支付方式
		private void arrPriceAddView(View view) {
			// Keeps the payment list and container in step; the totals and submitOrder read only
			// the list.
			arrListPrice.add(view);
			line_prices.addView(view);
		}

		// 初始化 员工来源,部分
		private void initYuangong() {
			// 来源
			tv_laiyuan.setTag(tv_laiyuanid);
			// Same tag pattern as the row's channel field: the label's tag is the hidden id field.
			tv_laiyuan.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (strFromTypes.length > 0) {
						new AlertDialog.Builder(ClockBusiActivity.this)
								.setTitle("渠道来源")
								.setItems(strFromTypes,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												TextView tvType = (TextView) v;
												tvType.setText(strFromTypes[which]);
												// 根据点击的tv获取对应的id，set过去
												TextView tvTypeid = (TextView) v
														.getTag();
												tvTypeid.setText(strFromTypeIds[which]);
											}
										}).show();
					}
				}
			});

			// 员工
			tv_yejiguishu.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Without employee data a toast is shown in place of a dialog.
					if (strYuangong.length > 0) {
						new AlertDialog.Builder(ClockBusiActivity.this)
								.setTitle("业绩归属")
								.setItems(strYuangong,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												TextView tvType = (TextView) v;
												tvType.setText(strYuangong[which]);
											}
										}).show();
					} else {
						Toast.makeText(ClockBusiActivity.this, "未添加员工",App.TOAST).show();
					}
				}
			});
		}

		// ------- Custom

		// 总价,需要几个补,收款
		private void show_total_price() {
			// Totals come from the rows alone. Total = room prices + F items; received = P + D + R
			// adjustments; due = total − P − D − R adjustments. Rooms 100 and 80 with P 50 and F
			// 20 give total 200, received 50, due 150.
			int i_room_count = arrListRooms.size();
			int i_price_count = arrListPrice.size();
			int i_r_price = 0, i_yishou_price = 0, i_xiaofei_price = 0, i_tuikuan_price = 0;
			LogUtil.d(TAG + "_total_price_count", i_room_count + ","
					+ i_price_count);
			try {
				for (int i = 0; i < i_room_count; i++) {
					LogUtil.d(TAG + "_show_total", i + "");
					View view = arrListRooms.get(i);
					EditText tv_price = (EditText) view
							.findViewById(R.id.tv_busi_jine); // 商品总价
					String str_price = tv_price.getText().toString().trim();
					// An empty or non-numeric room price throws here, and the catch leaves all
					// three totals as they were.
					int i_i_price = Integer.parseInt(str_price);
					i_r_price += i_i_price;

					LogUtil.d(TAG + "_show_total", i_r_price + "");
				}
				LogUtil.d(TAG + "_show_total", "a2");
				for (int i = 0; i < i_price_count; i++) {
					View view = arrListPrice.get(i);

					EditText et_price = (EditText) view
							.findViewById(R.id.et_busi_amount);
					String str_price = et_price.getText().toString().trim();
					// An empty payment amount counts as 0, unlike an empty room price.
					if (str_price.equals("")) {
						str_price = "0";
					}
					int i_i_price = Integer.parseInt(str_price);

					TextView tv_skid = (TextView) view
							.findViewById(R.id.tv_busi_shoukuanid);
					String str_skid = tv_skid.getText().toString().trim();

					EditText et_amount = (EditText) view
							.findViewById(R.id.et_busi_amount);
					// 已收款、收押金
					if (str_skid.equals("P")) {
						// P and D both count as money received.
						i_yishou_price += i_i_price;
					} else if (str_skid.equals("D")) {
						i_yishou_price += i_i_price;
					} else if (str_skid.equals("F")) {
						// F adds to the total instead of to the received amount.
						i_xiaofei_price += i_i_price;
					} else if (str_skid.equals("R")) {
						// A refund typed into an enabled, new row is subtracted. A disabled row
						// comes from afterOrder, where the stored amount was sent negative by
						// submitOrder, so adding it also lowers the sum: a saved refund of −30
						// adds −30.
						if (et_amount.isEnabled()) {
							i_tuikuan_price -= i_i_price;
						} else {
							i_tuikuan_price += i_i_price;
						}
					}
				}
				LogUtil.d(TAG + "_show_total", "a3");
				// Example: rooms 180, F 20, P 50, D 100 and a new refund of 30 give total 200,
				// received 150 − 30 = 120 and due 200 − 150 + 30 = 80.
				int i_zong_e = i_r_price + i_xiaofei_price;// 消费金额+添加金额
				tv_total_price.setText(i_zong_e + "");
				tv_yishoukuan.setText(i_yishou_price + i_tuikuan_price + "");
				tv_xubujiao.setText(i_zong_e - i_yishou_price - i_tuikuan_price
						+ "");
			} catch (Exception e) {
				// Any parse or lookup failure is only logged; the last shown totals stay.
				LogUtil.d(TAG + "_total_price", e.toString());
			}
		}

		// 获取表单内容，提交
		private JSONObject submitOrder(String type) {
			// 房间个数
			int i_room_count = arrListRooms.size();
			// 支付个数
			int i_price_count = arrListPrice.size();
			// 表单数据
			try {
				// all data
				JSONObject jsonOrders = new JSONObject();
				// orderentity
				JSONObject orderentity = new JSONObject();
				// orderdetail
				JSONArray orderdetail = new JSONArray();
				// amountlist
				JSONArray amountlist = new JSONArray();
				// redminlist
				JSONArray redminlist = new JSONArray();

				// Counts rows whose check box is ticked in existing-order mode; zero selected
				// stops the submit below.
				int i_checked_num = 0;
				// 房间数据写入
				for (int i = 0; i < i_room_count; i++) {
					// Each room row becomes one detail holding its DetailEntity, a PriceList and a
					// CustmoerList.
					JSONObject DetailEntity = new JSONObject();
					JSONArray PriceList = new JSONArray();
					JSONArray CustmoerList = new JSONArray();

					// 取数据
					View view = arrListRooms.get(i);
					// 1，商品总价 2，入住日期，3，离店日期
					EditText tv_price = (EditText) view
							.findViewById(R.id.tv_busi_jine);// 商品总价
					String str_price = tv_price.getText().toString().trim();
					// A missing or non-numeric price throws, and the catch at the end shows the
					// form-error toast and returns null.
					int i_i_price = Integer.parseInt(str_price);

					// 明细id
					TextView tv_detailid = (TextView) view
							.findViewById(R.id.tv_busi_detail_id);
					TextView tv_isdeleted = (TextView) view
							.findViewById(R.id.tv_busi_isdeleted);

					TextView tv_sdate = (TextView) view
							.findViewById(R.id.tv_busi_ruzhudate);// 入住日期
					String str_sdate = tv_sdate.getText().toString().trim();

					// 入住日期，入住小时，离店日期，离店小时
					TextView tv_jiwan = (TextView) view
							.findViewById(R.id.tv_busi_zhujiwan);// 小时
					String str_jiwan = tv_jiwan.getText().toString().trim();
					// 房间类型id
					TextView tv_roomtypeid = (TextView) view
							.findViewById(R.id.tv_busi_roomtypeid);
					String str_roomtypeid = tv_roomtypeid.getText().toString()
							.trim();

					// 其他用户
					TextView tv_userlists = (TextView) view
							.findViewById(R.id.tv_busi_userlists);

					// 小时数
					String s_jiwan = str_jiwan.substring(0,str_jiwan.indexOf("小"));
					// "4小时" gives 4; text without "小" makes substring throw and ends in the same
					// catch.
					int i_jiwan = Integer.parseInt(s_jiwan);

					// 姓名，手机，证件,证件类型id,分类名称id
					EditText et_username = (EditText) view
							.findViewById(R.id.et_busi_username);
					String str_username = et_username.getText().toString()
							.trim();
					// Each row needs a guest name; the first row without one stops the whole
					// submit.
					if (str_username.equals("")) {
						Toast.makeText(ClockBusiActivity.this, "姓名不能为空", App.TOAST)
								.show();
						return null;
					}
					EditText et_userphone = (EditText) view
							.findViewById(R.id.et_busi_userphone);
					String str_userphone = et_userphone.getText().toString()
							.trim();
					// The phone is optional but must pass StringUtil.isPhoneNum when given.
					if (!str_userphone.equals("") && !StringUtil.isPhoneNum(str_userphone)) {
						Toast.makeText(ClockBusiActivity.this, "请输入正确手机号码",
								App.TOAST).show();
						return null;
					}
					EditText et_card = (EditText) view
							.findViewById(R.id.et_busi_card);
					String str_card = et_card.getText().toString()
							.trim();
					TextView tv_cardtypeid = (TextView) view
							.findViewById(R.id.tv_busi_cardtypeid);
					String str_cardid = tv_cardtypeid.getText().toString()
							.trim();

					TextView tv_room = (TextView) view
							.findViewById(R.id.tv_busi_room);
					String str_room = tv_room.getText().toString().trim();
					// The room text must read "房号（房型）" with full-width brackets. Without them
					// substring throws, the catch below logs it and shows a toast, and the method
					// returns null, so nothing is submitted.
					String str_room_no = str_room.substring(0,str_room.indexOf("（"));
					// The room type name is the text between the brackets; "101（A）" gives "A".
					String str_room_name = str_room.substring(str_room.indexOf("（") + 1, str_room.indexOf("）"));

					// 来源
					TextView tv_from = (TextView) view
							.findViewById(R.id.tv_busi_from);
					String str_from = tv_from.getText().toString().trim();
					TextView tv_fromid = (TextView) view
							.findViewById(R.id.tv_busi_fromid);
					String str_fromid = tv_fromid.getText().toString().trim();

					// 选中明细
					CheckBox chk_detail = (CheckBox) view
							.findViewById(R.id.chk_busi_detail);

					// 是否主订单
					String is_main = "0";
					// Only the first row in arrListRooms is the main detail.
					if (i == 0) {
						is_main = "1";
					}

					// 状态
					String str_os = "已入住", str_os_code = "S";
					TextView tv_orderstatus = (TextView) view
							.findViewById(R.id.tv_busi_orderstatus);
					TextView tv_statuscode = (TextView) view
							.findViewById(R.id.tv_busi_statuscode);
					String str_orderstatus = tv_orderstatus.getText().toString()
							.trim();
					String str_statuscode = tv_statuscode.getText().toString()
							.trim();
					// Rows loaded by afterOrder carry their stored status; new rows send the
					// default status with code S.
					if (!str_statuscode.equals("")) {
						str_os = str_orderstatus;
						str_os_code = str_statuscode;
					}

					String str_detailid = tv_detailid.getText().toString()
							.trim();
					String str_isdeleted = tv_isdeleted.getText().toString()
							.trim();
					// 新增
					if (extra_orderid.equals("")) {
						// New orders send detail id "0" and IsDeleted "1" whatever the hidden
						// fields hold.
						str_detailid = "0";
						str_isdeleted = "1";
					}
					DetailEntity.put("id", str_detailid);
					DetailEntity.put("IsDeleted", str_isdeleted);
					DetailEntity.put("IsMain", is_main);
					DetailEntity.put("CheckInDate", str_sdate);
					// CheckInDate and CheckInTime both get the full "yyyy-MM-dd HH:mm" text.
					DetailEntity.put("CheckInTime", str_sdate);
					// Check-out is the start time plus the row's hours, worked out in getEndDate.
					DetailEntity.put("CheckOutDate",getEndDate(str_sdate, str_jiwan));
					DetailEntity.put("RoomTypeId", str_roomtypeid);
					DetailEntity.put("RoomTypeName", str_room_name);
					DetailEntity.put("RoomNo", str_room_no);
					DetailEntity.put("OrderAmount", str_price);
					DetailEntity.put("OrderStatus", str_os);
					DetailEntity.put("OrderStatusCode", str_os_code);

					// 订单主数据
					if (i == 0) {
						// "0" marks a new order; otherwise the id from the extras is sent.
						String str_entityid = "0"; // 新订单
						if (!extra_orderid.equals("")) {
							str_entityid = extra_orderid;
						}

						orderentity.put("id", str_entityid);
						orderentity.put("RoomTypeId", str_roomtypeid);
						orderentity.put("RoomTypeName", str_room_name);
						orderentity.put("RoomNo", str_room_no);
						orderentity.put("MemberNo", "");
						orderentity.put("MemberType", "");
					}

					int i1 = i_i_price / i_jiwan;
					// The loop runs once: one price entry with the whole row price, the start time
					// and its weekday from DateUtil.getWeek.
					for (int j = 0; j < 1; j++) {
						JSONObject jsonPrice = new JSONObject();
						jsonPrice.put("RoomPrice", i_i_price + "");
						jsonPrice.put("PriceDate", str_sdate);
						jsonPrice.put("Week",DateUtil.getWeek(str_sdate) + "");
						PriceList.put(j, jsonPrice);
					}
					// 多用户
					String str_userlists = tv_userlists.getText().toString().trim();
					// 默认用户
					JSONObject jsonCustom = new JSONObject();
					// The row's own fields always give the main guest at index 0 of CustmoerList.
					jsonCustom.put("GuestName", str_username);
					jsonCustom.put("CerNo", str_card);
					jsonCustom.put("CerType", str_cardid);
					jsonCustom.put("Tephone", str_userphone);
					jsonCustom.put("IsMain", "1");
					CustmoerList.put(0, jsonCustom);

					// The stored list is a JSON array from AddUserActivity or from afterOrder.
					// Entry 0 is skipped because the row's fields already stand for the main
					// guest; each other entry goes to its own index with IsMain "0".
					if (!str_userlists.equals("")) {
						JSONArray jsonArrayUsers = new JSONArray(str_userlists);
						if (jsonArrayUsers.length() > 1) {
							for (int j = 0; j < jsonArrayUsers.length(); j++) {
								if (j > 0) {
									String GuestName = jsonArrayUsers
											.getJSONObject(j).getString(
													"GuestName");
									String CerNo = jsonArrayUsers
											.getJSONObject(j)
											.getString("CerNo");
									String CerType = jsonArrayUsers
											.getJSONObject(j).getString(
													"CerType");
									String Tephone = jsonArrayUsers
											.getJSONObject(j).getString(
													"Tephone");
									String IsMain = jsonArrayUsers
											.getJSONObject(j)
											.getString("IsMain");

									// data
									JSONObject jsonCustom2 = new JSONObject();
									jsonCustom2.put("GuestName", GuestName);
									jsonCustom2.put("CerNo", CerNo);
									jsonCustom2.put("CerType", CerType);
									jsonCustom2.put("Tephone", Tephone);
									jsonCustom2.put("IsMain", "0");

									CustmoerList.put(j, jsonCustom2); // j
								}
							}
						}
					}

					// json
					JSONObject jsonDetail = new JSONObject();
					jsonDetail.put("DetailEntity", DetailEntity);
					jsonDetail.put("PriceList", PriceList);
					jsonDetail.put("CustmoerList", CustmoerList);

					// detail
					// 订单修改，为编辑情况,明细筛选
					if (extra_orderid.equals("")) {
						// A new order sends every row. An existing order appends only ticked rows,
						// so the detail array is packed without gaps.
						orderdetail.put(i, jsonDetail);
					} else {
						// 选中部分
						if (chk_detail.isChecked()) {
							i_checked_num++;
							orderdetail.put(jsonDetail);
						}
					}

				}

				// 判断选中明细
				if (!extra_orderid.equals("") && i_checked_num == 0) {
					// An action on an existing order needs at least one ticked room.
					Toast.makeText(ClockBusiActivity.this, "请选择至少一项", App.TOAST)
							.show();
					return null;
				}

				// 订单主信息
				String PerBelong = tv_yejiguishu.getText().toString().trim();// 归属
				// The employee name is sent as text; an empty field sends an empty string.
				orderentity.put("PerBelong", PerBelong);
				orderentity.put("Colors", "");
				// str_order_type is fixed at "1" in this class.
				orderentity.put("OrderType", str_order_type); // 钟点房
				String str_beizhu = et_order_beizhu.getText().toString().trim();// 备注
				orderentity.put("Remark", str_beizhu);

				String str_laiyuan = tv_laiyuan.getText().toString().trim();// 来源
				String str_laiyuanid = tv_laiyuanid.getText().toString()
						.trim();
				orderentity.put("BizSource", str_laiyuan);
				orderentity.put("BizSourceCode", str_laiyuanid);

				// 支付
				for (int i = 0; i < i_price_count; i++) {
					// Payment rows are read after the room rows, so a room error returns null
					// before any payment is checked.
					View view = arrListPrice.get(i);

					// 1，付款款项，2，支付方式，3，付款金额 4，财务信息,5,data id
					String str_shoukuan = ((TextView) view
							.findViewById(R.id.tv_busi_shoukuan)).getText().toString().trim();// 款项
					String str_zhifu = ((TextView) view
							.findViewById(R.id.tv_busi_zhifufangshi)).getText()
							.toString().trim(); // 支付方式
					String str_amount = ((EditText) view
							.findViewById(R.id.et_busi_amount)).getText().toString()
							.trim(); // 付款金额
					String str_caiwu = ((EditText) view
							.findViewById(R.id.et_busi_caiwu)).getText().toString()
							.trim(); // 财务信息

					String str_skid = ((TextView) view
							.findViewById(R.id.tv_busi_shoukuanid)).getText()
							.toString().trim();

					String str_sk_zh = ((TextView) view
							.findViewById(R.id.tv_busi_shoukuan_zhihui)).getText().toString().trim();
					// Rows loaded from the server (flag "1") and rows with no amount are left out,
					// so only new payments are sent.
					if (str_sk_zh.equals("1") || str_amount.equals("")) {
						continue;
					}

					// 按照object Data，如果是消费，消费上
					String s_fee = "0", s_amount = "0";
					// F goes in fee with amount "0"; R goes in amount with a minus sign, so "30"
					// becomes "-30"; P, D and any other code go in amount as typed.
					if (str_skid.equals("F")) {
						s_fee = str_amount;
						s_amount = "0";
					} else if (str_skid.equals("R")) {
						s_fee = "0";
						s_amount = "-" + str_amount;
					} else {
						s_fee = "0";
						s_amount = str_amount;
					}

					JSONObject jsonAmount = new JSONObject();
					jsonAmount.put("accounttypaname", str_shoukuan);// 款项
					jsonAmount.put("amounttype", str_skid);
					jsonAmount.put("fee", s_fee); // 消费 or 退款
					jsonAmount.put("amount", s_amount); // 消费 or 退款
					jsonAmount.put("paytypename", str_zhifu); // 支付
					jsonAmount.put("remark", str_caiwu); // 财务信息
					amountlist.put(jsonAmount);

				}

				// 提醒信息
				JSONObject jsonRedmin = new JSONObject();
				// One reminder entry with empty fields is sent every time.
				jsonRedmin.put("ReMindType", "");
				jsonRedmin.put("ReMindTime", "");
				jsonRedmin.put("ReMindContext", "");
				redminlist.put(0, jsonRedmin);

				// jsonOrders
				jsonOrders.put("orderentity", orderentity);
				jsonOrders.put("orderdetail", orderdetail);
				jsonOrders.put("amountlist", amountlist);
				jsonOrders.put("redminlist", redminlist);
				return jsonOrders;
			} catch (Exception e) {
				// Any exception while building ends here: the form-error toast is shown and the
				// method returns null, so the caller sends nothing.
				LogUtil.d(TAG + "_submitOrder", e.toString());
				Toast.makeText(ClockBusiActivity.this, "房间或金额填写有误，请检查", App.TOAST)
						.show();
			}
			return null;
		}

		// 获取离店日期
		private String getEndDate(String startDate, String jiwan) {
			// "2小时" gives 2; the digits before "小" are the hour count.
			String s_jiwan = jiwan.substring(0, jiwan.indexOf("小"));
			LogUtil.d(TAG + "_jiwan", s_jiwan);
			int i_jiwan = Integer.parseInt(s_jiwan);

			LogUtil.d(TAG + "_getEndDate", startDate);
			Calendar calCheckout = DateUtil.getCalendarClock(startDate);
			// Calendar.add carries into the date, so 23:00 plus 4 hours gives 03:00 on the next
			// day.
			calCheckout.add(Calendar.HOUR_OF_DAY, i_jiwan);
			// The result keeps the "yyyy-MM-dd HH:mm" form of the input.
			String endDate = DateUtil.getClockDate(calCheckout);
			return endDate;
		}
		
		// 获取离店日期
		private String getEndDateTrue(String startDate, String jiwan) {
			// Works in days: the number before "小" is added to the day of month, and the lenient
			// Calendar rolls past month ends, so day 30 plus 3 in a 31-day month becomes day 2 of
			// the next month.
			Calendar calE = Calendar.getInstance();
			Calendar calS = DateUtil.getCalendar(startDate);
			String s_jiwan = jiwan.substring(0, jiwan.indexOf("小"));
			LogUtil.d(TAG + "_getEndDate", s_jiwan);
			int i_jiwan = Integer.parseInt(s_jiwan);
			calE.set(Calendar.YEAR, calS.get(Calendar.YEAR));
			calE.set(Calendar.MONTH, calS.get(Calendar.MONTH));
			calE.set(Calendar.DAY_OF_MONTH, calS.get(Calendar.DAY_OF_MONTH)
					+ i_jiwan);

			String endDate = DateUtil.getStandardDate(calE);
			return endDate;
		}

		// 房价 酒店 http 请求
		public void BeforeData() {
			// This runs in onPreExecute, before the task stores its new action, so the list
			// below is checked against the action of the previous request. The first call always
			// creates and shows the dialog.
			if (qDialog == null) {
				qDialog = new SolravikLoadingDialog(this,
						R.layout.solravik_loading_dialog, R.style.FullHeightDialog);
				qDialog.show();
			}
			// 换背景网络
			if (action_now.equals(action_get_roomno)
					|| action_now.equals(action_get_jiwan)
					|| action_now.equals(action_insert)
					|| action_now.equals(action_checkin)
					|| action_now.equals(action_checkout)
					|| action_now.equals(action_delete)
					|| action_now.equals(action_deletelidian)
					|| action_now.equals(action_update)
					|| action_now.equals(action_delete_fa)
					) {
				qDialog.show();
			}

		}

		// 酒店分类解析
		private void AfterDataBusi(String returnMsg) {
			try {
				// Every lookup reply is a JSON object; a non-JSON body throws and ends in the
				// catch at the bottom.
				JSONObject jsonObject = new JSONObject(returnMsg);
				if (jsonObject.has("code")) {
					String code = jsonObject.getString("code");
					// Only code "0" is parsed; any other code, or no code, shows the server's
					// message.
					if (code.equals("0")) {
						// 证件类型
						if (action_now.equals(action_get_keyvalue)) {
							// Card type names and codes come from vname and vcode at the same
							// index.
							LogUtil.d(TAG + "_after", action_now);
							JSONArray jsonArray = jsonObject.getJSONArray("result");
							strCardTypes = new String[jsonArray.length()];
							strCardTypeIds = new String[jsonArray.length()];
							for (int i = 0; i < jsonArray.length(); i++) {
								strCardTypes[i] = jsonArray.getJSONObject(i).getString("vname");
								strCardTypeIds[i] = jsonArray.getJSONObject(i).getString("vcode");
							}

							// 获取 渠道来源
							BusiTask busiTask = new BusiTask();
							// The key-value reply leads to the channel request.
							busiTask.execute(action_get_from, "", "", "");

						}
						// 渠道来源
						else if (action_now.equals(action_get_from)) {
							JSONArray jsonArray = jsonObject
									.getJSONArray("result");
							// Channel names and ids; the ids end up in tv_laiyuanid or a row's
							// channel id field.
							strFromTypes = new String[jsonArray.length()];
							strFromTypeIds = new String[jsonArray.length()];
							for (int i = 0; i < jsonArray.length(); i++) {
								strFromTypes[i] = jsonArray.getJSONObject(i)
										.getString("channelname");
								strFromTypeIds[i] = jsonArray.getJSONObject(i)
										.getString("id");
							}
							// Only the first channel reply continues the chain. i_load_shoukuan
							// then stays above 1, which the room-price branch also checks.
							if(i_load_shoukuan == 1){
								i_load_shoukuan++;
								BusiTask busiTask = new BusiTask();
								busiTask.execute(action_get_shoukuanleixing, "", "", "");
							}
							
						}
						// 收款类型
						else if (action_now.equals(action_get_shoukuanleixing)) {
							JSONArray jsonArray = jsonObject.getJSONArray("result");
							// Three extra slots for the fixed entries: P at 0, D at 1, server
							// items coded F from 2, and R last. Two server items give five
							// entries: P, D, F, F, R.
							strShoukuans = new String[jsonArray.length() + 3];
							strShoukuanIds = new String[jsonArray.length() + 3];
							strShoukuans[0] = "收款";
							strShoukuanIds[0] = "P";
							strShoukuans[1] = "收押金";
							strShoukuanIds[1] = "D";
							for (int i = 2; i < jsonArray.length() + 2; i++) {
								strShoukuans[i] = jsonArray.getJSONObject(i - 2).getString("projectname");
								strShoukuanIds[i] = "F";
							}

							strShoukuans[jsonArray.length() + 2] = "退款";
							strShoukuanIds[jsonArray.length() + 2] = "R";

							// 支付方式
							BusiTask busiTask = new BusiTask();
							// The payment-item reply leads to the payment-method request.
							busiTask.execute(action_get_payment, "", "", "");
						}
						// 支付方式
						else if (action_now.equals(action_get_payment)) {
							JSONArray jsonArray = jsonObject
									.getJSONArray("result");
							// Payment method names only; no ids are kept.
							strZhifus = new String[jsonArray.length()];
							for (int i = 0; i < jsonArray.length(); i++) {
								strZhifus[i] = jsonArray.getJSONObject(i)
										.getString("payname");
							}
							// The payment-method reply leads to the employee request.
							BusiTask busiTask = new BusiTask();
							busiTask.execute(action_get_yuangong, "", "", "");
						}
						// 员工数据
						else if (action_now.equals(action_get_yuangong)) {
							JSONArray jsonArray = jsonObject
									.getJSONArray("result");
							// The employee list is the last lookup for an existing order.
							strYuangong = new String[jsonArray.length()];
							for (int i = 0; i < jsonArray.length(); i++) {
								strYuangong[i] = jsonArray.getJSONObject(i)
										.getString("empname");
							}

							// intent
							if (extra_orderid.equals("")) {
								// For a new order the chain ends with the room numbers free at
								// strStartDate.
								if (!strStartDate.equals("")) {
									BusiTask busiTask = new BusiTask();
									busiTask.execute(action_get_roomno,
											strStartDate, "", orderid_my);
								}
							}
						}
						// 房号
						else if (action_now.equals(action_get_roomno)) {
							JSONArray jsonArray = jsonObject.getJSONArray("result");
							// The room arrays are rebuilt from each reply, so a dialog shown later
							// uses the latest list.
							int i_arr_lenth = jsonArray.length();
							strRoomNos = new String[i_arr_lenth];
							strRoomTypes = new String[i_arr_lenth];
							strRoomTypeIds = new String[i_arr_lenth];
							strRoomShow = new String[i_arr_lenth];
							intRegDays = new int[i_arr_lenth];
							for (int i = 0; i < i_arr_lenth; i++) {
								strRoomNos[i] = jsonArray.getJSONObject(i).getString("roomno");
								strRoomTypes[i] = jsonArray.getJSONObject(i).getString("roomtypename");
								strRoomTypeIds[i] = jsonArray.getJSONObject(i).getString("roomtypeid");
								intRegDays[i] = jsonArray.getJSONObject(i).getInt("regday");

								// Built as "number（type）", the form the row handlers and
								// submitOrder split.
								strRoomShow[i] = strRoomNos[i] + "（" + strRoomTypes[i] + "）";
							}
							LogUtil.d(TAG + "_after", action_now);
							// The first reply of a new order fills the target row instead of
							// opening a dialog. An empty list makes the [0] access throw; the
							// catch logs it, and no price request follows.
							if (i_load_room == 1 && extra_orderid.equals("")) {
								i_load_room++;
								if (extra_orderid.equals("")) {
									if (nStatus == null) {
										// Saved so later rows added in addRoom start with the same
										// room.
										str_quick_room = strRoomShow[0];
										str_quick_roomtypeid = strRoomTypeIds[0];
										tv_quick_room.setText(str_quick_room);
										tv_quick_roomtypeid.setText(str_quick_roomtypeid);
									}
									// 现在房价
									BusiTask busiTask = new BusiTask();
									// Fetches clock prices for the row just filled, through
									// tv_curr_roomtypeid.
									busiTask.execute(action_get_clockprice, "",
											"", "");
								}

							} else {
								LogUtil.d(TAG + "_after1", i_load_room + "");
								// 1，房间选择，
								new AlertDialog.Builder(ClockBusiActivity.this)
										.setTitle("选择房间")
										.setItems(strRoomShow, new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog,
															int which) {
														// Writes into the row whose room field was tapped;
														// which_clicked_room keeps the index.
														tv_clicked_room.setText(strRoomShow[which]);
														tv_clicked_roomtypeid.setText(strRoomTypeIds[which]);
														which_clicked_room = which;
														// 重新获取新房间费用
														BusiTask busiTask = new BusiTask();
														// tv_curr_roomtypeid is the same view as
														// tv_clicked_roomtypeid, so the price request uses
														// the room type just chosen.
														busiTask.execute(action_get_clockprice, "", "","");
													}
												}).show();

								LogUtil.d(TAG + "_after2", which_clicked_room+ "");
							}
						}
						// 晚数原始
						else if (action_now.equals(action_get_jiwan)) {
							JSONArray jsonArray = jsonObject
									.getJSONArray("result");
							// The hours list has one entry if no room in the reply matches the
							// tapped row's text; otherwise its length is that room's regday. A
							// regday of 3 gives three options.
							String str_jiwan_room = tv_clicked_jiwan_room
									.getText().toString().trim();
							int all_jiwan = 1;
							int i_arr_lenth = jsonArray.length();
							strRoomNos = new String[i_arr_lenth];
							strRoomTypes = new String[i_arr_lenth];
							strRoomTypeIds = new String[i_arr_lenth];
							strRoomShow = new String[i_arr_lenth];
							intRegDays = new int[i_arr_lenth];
							for (int i = 0; i < i_arr_lenth; i++) {

								strRoomNos[i] = jsonArray.getJSONObject(i)
										.getString("roomno");
								strRoomTypes[i] = jsonArray.getJSONObject(i)
										.getString("roomtypename");

								strRoomTypeIds[i] = jsonArray.getJSONObject(i)
										.getString("roomtypeid");

								intRegDays[i] = jsonArray.getJSONObject(i)
										.getInt("regday");

								strRoomShow[i] = strRoomNos[i] + "（"
										+ strRoomTypes[i] + "）";
								if (str_jiwan_room.equals(strRoomShow[i])) {
									LogUtil.d(TAG + "_" + action_get_jiwan,
											str_jiwan_room);
									all_jiwan = intRegDays[i];
								}

							}

							// 显示dialog
							final String[] strJiwan = new String[all_jiwan];
							// Options run from 1 up to all_jiwan, each the count followed by "晚".
							for (int i = 0; i < all_jiwan; i++) {
								strJiwan[i] = (i + 1) + "晚";
							}
							new AlertDialog.Builder(ClockBusiActivity.this)
									.setTitle("选择几晚")
									.setItems(strJiwan,
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													tv_clicked_jiwan
															.setText(strJiwan[which]);
												}
											}).show();
						}
						// 房型价格
						else if (action_now.equals(action_get_roomprice)) {
							// Sums roomprice over the first result's roomtypeprice entries. Prices
							// 100 and 120 give 220.
							JSONArray jsonArray = jsonObject.getJSONArray("result");
							JSONArray jsonPrices = jsonArray.getJSONObject(0).getJSONArray("roomtypeprice");
							int i_price = 0;
							for (int i = 0; i < jsonPrices.length(); i++) {
								i_price += jsonPrices.getJSONObject(i).getInt("roomprice");
							}

							// New orders always take the sum; existing orders take it only after
							// the first channel reply has raised i_load_shoukuan.
							if (extra_orderid.equals("")) {
								tv_curr_price.setText(i_price + "");
							} else {
								if (i_load_shoukuan > 1) {
									tv_curr_price.setText(i_price + "");
								}
							}
							show_total_price();
						}
						// 钟点房
						else if (action_now.equals(action_get_clockprice)) {
							// Every entry whose roomtypeid equals the current row's type id writes
							// its price, so the last match wins; with no match the price field
							// keeps its text.
							JSONArray jsonArray = jsonObject.getJSONArray("result");
							JSONArray jsonPrices = jsonArray;
							String s_fid = tv_curr_roomtypeid.getText().toString().trim();
							LogUtil.d(TAG + "_after:s_fid", s_fid);
							for (int i = 0; i < jsonPrices.length(); i++) {
								int roomprice = jsonPrices.getJSONObject(i).getInt("roomprice");
								String roomtypeid = jsonPrices.getJSONObject(i).getString("roomtypeid");
								if(s_fid.equals(roomtypeid)){
									tv_curr_price.setText(roomprice + "");
								}
							}

							// Totals are recomputed after the price field changes.
							show_total_price();
						}
						
						// 详情
						else if (action_now.equals(action_get_info)) {
							// 总金额显示
							afterOrder(jsonObject);
							// 获取基础设置，用于显示分类款项
							BusiTask busiTask = new BusiTask();
							// Runs after afterOrder returns; if afterOrder throws, the catch logs
							// it and the key-value chain does not start.
							busiTask.execute(action_get_keyvalue, "", "", "");

						} else if (action_now.equals(action_delete_fa)) {
							// A payment deletion only shows the server's message; the row was
							// already removed when the request was sent.
							Toast.makeText(ClockBusiActivity.this,
									jsonObject.getString("message"), App.TOAST)
									.show();
						}
					} else {
						Toast.makeText(ClockBusiActivity.this,
								jsonObject.getString("message"), App.TOAST).show();
					}
				} else {
					Toast.makeText(ClockBusiActivity.this,
							jsonObject.getString("message"), App.TOAST).show();
				}
			} catch (Exception e) {
				// Parse errors are only logged, so a bad reply leaves the pick lists and rows as
				// they were.
				LogUtil.d(TAG + "_after", e.toString());
			}
		}

		// 请求数据
		private String GetHttpDataBusi(String action, String BeginTime,
				String keyword, String Id) {
			// 设置接口及参数
			Map<String, String> map = new HashMap<String, String>();

			// action_now is set from the task's own action in BusiTask.onPostExecute, on the main
			// thread, just before AfterDataBusi reads it.
			if (action.equals(action_get_keyvalue)) {
				// The key-value lookup sends the card-type keyword text as its filter.
				map.put("Keyword", "证件类型");
			} else if (action.equals(action_get_roomno)) {
				// BeginTime is the row's start time, keyword the row's room number, and Id the
				// detail or order id.
				map.put("BeginTime", BeginTime);
				map.put("keyword", keyword);
				map.put("Id", Id);
			} else if (action.equals(action_get_jiwan)) {
				// Same parameters as the room-number lookup, posted to that path.
				action = "order/getRoomNoByTime";
				map.put("BeginTime", BeginTime);
				map.put("keyword", keyword);
				map.put("Id", Id);
			} else if (action.equals(action_get_roomprice)) {
				// keyword is sent as endTime for the room-price request.
				map.put("BeginTime", BeginTime);
				map.put("endTime", keyword);
				map.put("Id", Id);
			} else if (action.equals(action_get_shoukuanleixing)) {
				// Payment items are requested with Types "2".
				map.put("Types", "2");
			} else if (action.equals(action_get_payment)) {
				// no parameters
			} else if (action.equals(action_get_info)) {
				// Uses extra_orderid directly, not the passed Id.
				map.put("Id", extra_orderid);
			} else if (action.equals(action_delete_fa)) {
				// The first and second task parameters carry the payment id and order id.
				map.put("id", BeginTime);
				map.put("orderid", keyword);
			} else if (action.equals(action_get_clockprice)) {
				// Clock prices are requested for the whole list with an empty Id.
				map.put("Id", "");
			}

			// The base address followed by the action path.
			String post_url = "https://pms.example/" + action;
			// Logs the address with the parameters, built by HttpManager.GetFullUrl.
			LogUtil.d(TAG + "_url", HttpManager.GetFullUrl(map, post_url));
			String result = "";
			try {
				// Runs on the AsyncTask worker thread; the activity is passed as the context for
				// the request.
				result = HttpManager.postRequestToken(this, post_url, map);
				LogUtil.d(TAG + "_result", result);
			} catch (Exception e) {
				// The "hosterror" marker tells onPostExecute the request failed, so AfterDataBusi
				// is skipped.
				result = "hosterror";
				LogUtil.e(TAG + "_http", e.toString());
			}
			return result;
		}

		@Override
		protected Dialog onCreateDialog(int id) {
			Dialog dialog = null;
			switch (id) {

			case 1:
				LogUtil.d("Test", "--------start---------->");
				// DatePickerDialog months start at 0, so the stored month has 1 taken off: "05"
				// becomes 4.
				DatePickerDialog dd = new DatePickerDialog(this, onDateSetListener, Integer.parseInt(chooseYear),Integer.parseInt(chooseMonth) - 1, Integer.parseInt(chooseDay));
				dialog = dd;
				break;
			default:
				// Any other id falls back to the base class.
				dialog = super.onCreateDialog(id);
				break;
			}
			return dialog;
		}

		// ---------------------- 提交表单执行
		private class OrderTask extends
				AsyncTask<JSONObject, Void, String> {
			@Override
			protected void onPreExecute() {
				// Runs on the main thread, so action_order is set before doInBackground reads it.
				action_order = action_now;
				BeforeDataOrder(); // show dialog
			}

			@Override
			protected String doInBackground(JSONObject... json) {
				// Only the first JSON argument is sent.
				return GetHttpDataOrder(json[0]);
			}

			@Override
			protected void onPostExecute(String returnMsg) {
				// The shared loading dialog is dismissed whatever the outcome.
				if (qDialog != null) {
					qDialog.dismiss();
				}
				// A failed request shows the request-failed text and leaves the screen open.
				if (returnMsg.equals("hosterror")
						|| returnMsg == "hosterror") {
					Toast.makeText(ClockBusiActivity.this,
							getString(R.string.request_failed), App.TOAST)
							.show();
				} else {
					// Restores the action this task was started with, in case a lookup changed
					// action_now meanwhile.
					action_now = action_order;
					AfterDataOrder(returnMsg);
				}
			}
		}

		// date
		OnDateSetListener onDateSetListener = new OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {

				LogUtil.d(TAG, "-------------" + year + " " + monthOfYear
						+ "  " + dayOfMonth);
				String strMonth, strDay;
				// Month and day are zero-padded: monthOfYear 4 gives "05", dayOfMonth 7 gives
				// "07".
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
				// Only a changed date updates the fields, and the date-only text goes to
				// tv_clicked_date.
				if (!chooseDate.equals(year + "-" + strMonth + "-" + strDay)) {
					chooseDate = year + "-" + strMonth + "-" + strDay;
					chooseYear = year + "";
					chooseMonth = strMonth;
					chooseDay = strDay;
					tv_clicked_date.setText(chooseDate);
				}
			}
		};

		// 提交表单
		public void BeforeDataOrder() {
			// Unlike BeforeData, this shows the dialog on every order request.
			if (qDialog == null) {
				qDialog = new SolravikLoadingDialog(this,
						R.layout.solravik_loading_dialog, R.style.FullHeightDialog);
			}
			qDialog.show();
		}

		// 提交结果解析
		private void AfterDataOrder(String returnMsg) {
			try {
				JSONObject jsonObject = new JSONObject(returnMsg);
				if (jsonObject.has("code")) {
					String code = jsonObject.getString("code");
					// Each successful action shows the message, returns RESULT_OK to the caller
					// and closes the screen.
					if (code.equals("0")) {
						if (action_now.equals(action_insert)) {
							// A success reply to an insert that lacks "result" throws here. The
							// catch below logs it and shows a toast, and the screen stays open.
							jsonObject.getString("result");
							Toast.makeText(ClockBusiActivity.this, jsonObject.getString("message"),App.TOAST).show();
							setResult(Activity.RESULT_OK);
							finish();
						} else if (action_now.equals(action_update)) {
							Toast.makeText(ClockBusiActivity.this,
									jsonObject.getString("message"), App.TOAST)
									.show();
							setResult(Activity.RESULT_OK);
							finish();
						} else if (action_now.equals(action_checkin)) {
							Toast.makeText(ClockBusiActivity.this,jsonObject.getString("message"), App.TOAST).show();
							setResult(Activity.RESULT_OK);
							finish();
						} else if (action_now.equals(action_checkout)) {
							Toast.makeText(ClockBusiActivity.this,jsonObject.getString("message"), App.TOAST).show();
							setResult(Activity.RESULT_OK);
							finish();
						} else if (action_now.equals(action_delete)) {
							Toast.makeText(ClockBusiActivity.this,
									jsonObject.getString("message"), App.TOAST)
									.show();
							setResult(Activity.RESULT_OK);
							finish();
						} else if (action_now.equals(action_deletelidian)) {
							Toast.makeText(ClockBusiActivity.this,
									jsonObject.getString("message"), App.TOAST)
									.show();
							setResult(Activity.RESULT_OK);
							finish();
						}
					} else {
						// A non-zero code shows the server's message and keeps the form open for
						// another try.
						Toast.makeText(ClockBusiActivity.this,jsonObject.getString("message"), App.TOAST).show();
					}
				} else {
					Toast.makeText(ClockBusiActivity.this,
							jsonObject.getString("message"), App.TOAST).show();
				}
			} catch (Exception e) {
				LogUtil.d(TAG + "_afterOrder", e.toString());
				// An unreadable reply leaves it unknown whether the order was saved, and the toast
				// says so.
				Toast.makeText(ClockBusiActivity.this, "提交结果未知，请刷新后查看", App.TOAST)
						.show();
			}
		}

		// 请求数据
		private String GetHttpDataOrder(JSONObject jsonObject) {
			// 设置接口及参数
			Map<String, String> map = new HashMap<String, String>();
			// The path comes from action_order, not action_now, so a lookup finishing meanwhile
			// does not change where this body goes.
			String action = action_order;

			String post_url = "https://pms.example/" + action;
			// The map stays empty; this line only logs the address.
			LogUtil.d(TAG + "_url", HttpManager.GetFullUrl(map, post_url));
			String result = "";
			try {
				// The whole order object is posted as a JSON body.
				result = HttpManager.postRequestTokenJson(ClockBusiActivity.this,post_url, jsonObject);
				LogUtil.d(TAG + "_result", result);
			} catch (Exception e) {
				result = "hosterror";
				LogUtil.e(TAG + "_http", e.toString());
			}
			return result;
		}

		// -------------------------------- order page
		private void afterOrder(JSONObject jsonObject)
				throws JSONException {
			// Reads the entity and details from the reply's result object; a missing key throws to
			// AfterDataBusi's catch.
			JSONObject orderentity = jsonObject.getJSONObject("result").getJSONObject("orderentity");
			JSONArray jsonArray = jsonObject.getJSONObject("result").getJSONArray("orderdetail");

			LogUtil.d(TAG + "_after1", "1");
			// Clears the room container only; the rows are then rebuilt through addRoom and
			// arrRoomAddView.
			LinearLayout line_rooms = (LinearLayout) findViewById(R.id.line_busi_all_room);
			line_rooms.removeAllViews();

			// 房间
			for (int i = 0; i < jsonArray.length(); i++) {
				// 1,detailentity,
				// 2,custmoerlist
				// 3,pricelist
				JSONObject jsonDetail = jsonArray.getJSONObject(i);// detail
				// The deleted flag is copied into the row as text and sent back by submitOrder.
				int isdeleted = jsonDetail.getInt("isdeleted");
				OrderDetail orderDetail = new OrderDetail(jsonDetail.getJSONObject("detailentity"));
				// 状态为D的明细不显示
				if(orderDetail.getOrderstatuscode().equals("D")){
					
				}else{
					// addRoom runs in existing-order mode, so it neither presets a room nor
					// fetches a price; the fields below are filled from the detail.
					View view = addRoom();
					LinearLayout line_del = (LinearLayout) view.findViewById(R.id.line_busi_del_room);
					TextView tv_fangjianshu = (TextView) view.findViewById(R.id.tv_busi_fangjianshu);
					TextView tv_detailid = (TextView) view.findViewById(R.id.tv_busi_detail_id);
					TextView tv_isdeleted = (TextView) view.findViewById(R.id.tv_busi_isdeleted);
					TextView tv_fangxing = (TextView) view.findViewById(R.id.tv_busi_room);
					TextView tv_fangxingid = (TextView) view.findViewById(R.id.tv_busi_roomtypeid);
					EditText tv_phone = (EditText) view.findViewById(R.id.et_busi_userphone);
					EditText tv_name = (EditText) view.findViewById(R.id.et_busi_username);
					EditText tv_card = (EditText) view.findViewById(R.id.et_busi_card);

					TextView tv_cardtype = (TextView) view.findViewById(R.id.tv_busi_cardtype);
					TextView tv_cardtypeid = (TextView) view.findViewById(R.id.tv_busi_cardtypeid);

					TextView tv_from = (TextView) view.findViewById(R.id.tv_busi_from);

					TextView tv_ruzhudate = (TextView) view.findViewById(R.id.tv_busi_ruzhudate);
					EditText tv_jiage = (EditText) view.findViewById(R.id.tv_busi_jine);
					TextView tv_jiwan = (TextView) view.findViewById(R.id.tv_busi_zhujiwan);
					TextView tv_usernums = (TextView) view.findViewById(R.id.tv_busi_user_nums);
					TextView tv_userlists = (TextView) view.findViewById(R.id.tv_busi_userlists);

					// 状态
					TextView tv_statuscode = (TextView) view.findViewById(R.id.tv_busi_statuscode);
					TextView tv_orderstatus = (TextView) view.findViewById(R.id.tv_busi_orderstatus);
					tv_statuscode.setText(orderDetail.getOrderstatuscode());
					tv_orderstatus.setText(orderDetail.getOrderstatus());

					CheckBox chk_detail = (CheckBox) view.findViewById(R.id.chk_busi_detail);
					// For tuifang, shanchu and banruzhu each row shows its check box, and adding
					// or deleting rooms is hidden; submitOrder then sends only ticked rows.
					if (extra_function.equals("tuifang")) {
						chk_detail.setVisibility(View.VISIBLE);
						line_add_room.setVisibility(View.GONE);
						line_del.setVisibility(View.GONE);
					} else if (extra_function.equals("shanchu")) {
						// 显示为n个房间
						chk_detail.setVisibility(View.VISIBLE);
						line_add_room.setVisibility(View.GONE);
						line_del.setVisibility(View.GONE);
					} else if (extra_function.equals("banruzhu")) {
						chk_detail.setVisibility(View.VISIBLE);
						line_add_room.setVisibility(View.GONE);
						line_del.setVisibility(View.GONE);
					} else {
						chk_detail.setVisibility(View.GONE);
					}

					// The caption uses the position in the reply, so skipped D rows leave gaps in
					// the numbering.
					tv_fangjianshu.setText("房间" + (i + 1));
					tv_detailid.setText(orderDetail.getId());
					tv_isdeleted.setText(isdeleted + "");
					tv_fangxing.setText(orderDetail.getRoomno() + "（"
							+ orderDetail.getRoomtypename() + "）");
					tv_fangxingid.setText(orderDetail.getRoomtypeid());
					tv_name.setText(orderDetail.getGuestname());
					tv_phone.setText(orderDetail.getGuestmobile());
					tv_card.setText(orderDetail.getGuestcerno());
					tv_cardtypeid.setText(orderDetail.getGuestcertype());
					// The label comes from getCardTypeByid's fixed table, not from the server
					// list.
					tv_cardtype.setText(getCardTypeByid(orderDetail.getGuestcertype()));

					// Every row takes the channel name from the order entity.
					String str_from = orderentity.getString("bizsource");
					tv_from.setText(str_from);

					tv_usernums.setText(orderDetail.getGuestcount());

					JSONArray jsonArrayUser = jsonDetail.getJSONArray("custmoerlist");
					// The guest list is stored as JSON text; submitOrder parses it again for the
					// extra guests.
					tv_userlists.setText(jsonArrayUser.toString());

					// ruzhu,yueshu,price,jiwan
					String str_sdate = orderDetail.getCheckindate().substring(0, 16);
					String str_edate = orderDetail.getCheckoutdate().substring(0, 16);
					tv_ruzhudate.setText(str_sdate);

					// Hours between check-in and check-out: 10:00 to 14:00 gives "4小时".
					int i_hours = DateUtil.hoursBetween(DateUtil.getCalendarClock(str_sdate),DateUtil.getCalendarClock(str_edate));
					tv_jiwan.setText(i_hours + "小时");

					tv_jiage.setText(orderDetail.getOrderamount() + "");
					// Registered through arrRoomAddView so the row counts in the totals and in
					// submitOrder.
					arrRoomAddView(view);
				}
			
			}


			// 金额
			JSONArray jsonArrAmount = jsonObject.getJSONObject("result").getJSONArray("amountlist");
			// 金额列表
			LinearLayout line_price = (LinearLayout) findViewById(R.id.line_busi_all_price);
			line_price.removeAllViews();

			if (jsonArrAmount.length() > 0) {
				line_price.setVisibility(View.VISIBLE);
				for (int i = 0; i < jsonArrAmount.length(); i++) {
					JSONObject jsonAmount = jsonArrAmount.getJSONObject(i);
					OrderAmount orderAmount = new OrderAmount(jsonAmount);

					// add
					View view = addPrice();

					TextView tv_shoukuan = (TextView) view.findViewById(R.id.tv_busi_shoukuan);
					TextView tv_shoukuanid = (TextView) view.findViewById(R.id.tv_busi_shoukuanid);
					EditText et_amount = (EditText) view.findViewById(R.id.et_busi_amount);
					TextView tv_paytype = (TextView) view.findViewById(R.id.tv_busi_zhifufangshi);
					EditText et_caiwu = (EditText) view.findViewById(R.id.et_busi_caiwu);
					TextView tv_shoukuan_zhihui = (TextView) view.findViewById(R.id.tv_busi_shoukuan_zhihui);
					LinearLayout line_item = (LinearLayout) view.findViewById(R.id.line_busi_price_item);
					// 删除相关
					TextView tv_delete_id = (TextView) view.findViewById(R.id.tv_busi_delete_id);
					TextView tv_delete_orderid = (TextView) view.findViewById(R.id.tv_busi_delete_orderid);

					// Flag "1" marks a saved payment: submitOrder skips it and its delete goes
					// through the server.
					tv_shoukuan_zhihui.setText("1");
					tv_delete_id.setText(orderAmount.getId());
					tv_delete_orderid.setText(orderAmount.getOrderid());
					line_item.setBackgroundResource(R.drawable.xml_yuanjiao_baidi3);
					// The disabled amount field also tells show_total_price to add an R amount
					// instead of subtracting it.
					et_amount.setEnabled(false);
					tv_shoukuan.setEnabled(false);
					tv_paytype.setEnabled(false);
					et_caiwu.setEnabled(false);

					tv_shoukuan.setText(orderAmount.getAccounttypaname());
					tv_shoukuanid.setText(orderAmount.getAmounttype());
					tv_paytype.setText(orderAmount.getPaytypename());
					et_caiwu.setText(orderAmount.getRemark());

					String str_skid = orderAmount.getAmounttype();
					// F items show their fee; every other code shows the stored amount.
					if (str_skid.equals("F")) {
						String s_fee = orderAmount.getFee() + "";
						et_amount.setText(s_fee);
					} else {
						String s_amount = orderAmount.getAmount() + "";
						et_amount.setText(s_amount);
					}

					// Added to both the container and the list, the same as arrPriceAddView.
					line_price.addView(view);
					arrListPrice.add(view);
				}
			} else {
				// An order with no payments gets one empty row to type into.
				line_price.setVisibility(View.VISIBLE);
				View view = addPrice();
				line_price.addView(view);
				arrListPrice.add(view);
			}

			// 订单
			JSONObject jsonEntity = jsonObject.getJSONObject("result").getJSONObject("orderentity");
			// Fills the order-level fields: employee, channel name, channel id and remark.
			OrderEntity orderEntity = new OrderEntity(jsonEntity);
			TextView tv_guishu = (TextView) findViewById(R.id.tv_busi_yejiguishu);
			TextView tv_ly = (TextView) findViewById(R.id.tv_busi_laiyuan);
			TextView tv_lyid = (TextView) findViewById(R.id.tv_busi_laiyuanid);
			EditText et_beizhu = (EditText) findViewById(R.id.et_busi_beizhuxinxi);
			// Hides the soft keyboard, using the remark field's window token.
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	        imm.hideSoftInputFromWindow(et_beizhu.getWindowToken(), 0);
			
			tv_guishu.setText(orderEntity.getPerbelong());
			tv_ly.setText(orderEntity.getBizsource());
			tv_lyid.setText(orderEntity.getBizsourcecode());
			// An empty stored remark leaves the field as it is.
			if (!orderEntity.getRemark().equals("")) {
				et_beizhu.setText(orderEntity.getRemark());
			}

			// 展示金额
			show_total_price();
		}

		// 证件类型
		private String getCardTypeByid(String typeid) {
			// Ids "0" to "3" map to fixed labels; any other id, including an empty one, gets the
			// first label.
			if (typeid.equals("0")) {
				return "身份证";
			} else if (typeid.equals("1")) {
				return "军官证";
			} else if (typeid.equals("2")) {
				return "护照";
			} else if (typeid.equals("3")) {
				return "其他";
			} else {
				return "身份证";
			}
		}

		// 用户添加
		private void afterAdduser(String userlists) {
			// The reply is the JSON array from AddUserActivity; any parse error is only logged,
			// and the row stays as it was.
			try {
				LogUtil.d(TAG + "_afterAdduser", userlists);
				if (!userlists.equals("")) {
					JSONArray jsonArray = new JSONArray(userlists);
					if (jsonArray.length() > 0) {
						// Entry 0 is the main guest and goes into the row's own fields.
						String GuestName = jsonArray.getJSONObject(0).getString("GuestName");
						String CerNo = jsonArray.getJSONObject(0).getString("CerNo");
						String CerType = jsonArray.getJSONObject(0).getString("CerType");
						String Tephone = jsonArray.getJSONObject(0).getString("Tephone");
						String IsMain = jsonArray.getJSONObject(0)
								.getString("IsMain");

						// find leixing and data
						String leixing = "身份证";
						// Looks up the label in the server card types; with no match the default
						// stays, and with several matches the last wins.
						for (int i = 0; i < strCardTypeIds.length; i++) {
							if (CerType.equals(strCardTypeIds[i])) {
								leixing = strCardTypes[i];
							}
						}
						// Writes into the row remembered when its add-user button was tapped.
						et_ckd_name.setText(GuestName);
						et_ckd_card.setText(CerNo);
						et_ckd_phone.setText(Tephone);
						tv_ckd_typeid.setText(CerType + "");
						tv_ckd_type.setText(leixing);

						// The guest count is the number of entries; the full array is stored for
						// submitOrder.
						tv_ckd_usernums.setText(jsonArray.length() + "");
						tv_ckd_userlists.setText(userlists);
					}
				}
			} catch (Exception e) {
				LogUtil.d(TAG + "_afterAdduser", e.toString());
			}

		}

		@Override
		protected void onActivityResult(int requestCode, int resultCode,
				Intent data) {
			// Only request_code_add_user is handled, and only when the result carries
			// CustmoerList.
			super.onActivityResult(requestCode, resultCode, data);
			switch (requestCode) {
			case request_code_add_user:
				LogUtil.d(TAG + "_onResult", "1");
				if (data != null) {
					Bundle extras = data.getExtras();
					if (extras != null) {
						// A result with no CustmoerList extra leaves the row unchanged.
						if (extras.containsKey("CustmoerList")) {
							LogUtil.d(TAG + "_onResult", "2");

							afterAdduser(extras.getString("CustmoerList"));
						}
					}
				}
				break;
			}
		}
		
		// 日期
		public void initClock(DatePicker datePicker,TimePicker timePicker) {
			Calendar calendar = Calendar.getInstance();
			// The picker starts at strStartClock whatever the row's field shows.
			initDateTime = strStartClock;
			// Used only when strStartClock is empty; the text built here becomes the dialog's
			// starting title.
			if (initDateTime == null || "".equals(initDateTime)) {
				calendar = Calendar.getInstance();
				initDateTime = calendar.get(Calendar.YEAR) + "-"
						+ calendar.get(Calendar.MONTH) + "-"
						+ calendar.get(Calendar.DATE) + "- "
						+ calendar.get(Calendar.HOUR_OF_DAY) + ":"
						+ calendar.get(Calendar.MINUTE);

			} else {
				// 初始化时间
				calendar = DateDialogUtil.getCalendarByInintData(initDateTime);
			}
			// this is the date listener, so each date change calls onDateChanged, which retitles
			// the dialog.
			datePicker.init(calendar.get(Calendar.YEAR),
					calendar.get(Calendar.MONTH),
					calendar.get(Calendar.DAY_OF_MONTH), this);

			// The time picker starts at the same hour and minute as the calendar.
			timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
			timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
		}

		/**
		 * inputDate is the tapped date field; the returned dialog is also kept in ad.
		 */
		public AlertDialog dateTimePicKDialog(final TextView inputDate) {
			// The pickers are taken from a fresh layout on each call, so no state carries over
			// from a previous dialog.
			LinearLayout dateTimeLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.common_datetime, null);
			datePicker = (DatePicker) dateTimeLayout.findViewById(R.id.datepicker);
			timePicker = (TimePicker) dateTimeLayout.findViewById(R.id.timepicker);
			initClock(datePicker, timePicker);
			

			// 24-hour mode matches the "HH:mm" part of the stored text.
			timePicker.setIs24HourView(true);
			timePicker.setOnTimeChangedListener(this);

			// The dialog opens titled with initDateTime; onDateChanged replaces the title with the
			// picker value once ad is set.
			ad = new AlertDialog.Builder(this).setTitle(initDateTime)
					.setView(dateTimeLayout)
					.setPositiveButton("设置", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Copies the last formatted value; it is set by the onDateChanged call
							// below, so it is filled even if the pickers were not touched.
							inputDate.setText(dateTime);
							dialog.dismiss();
							// Prices are fetched only when the chosen time differs from the time
							// the screen opened with.
							if (!strCurClock.equals(dateTime)) {
								BusiTask busiTask = new BusiTask();
								busiTask.execute(action_get_clockprice, "", "","");
							}
						}
					})
					.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					}).show();

			// Runs after ad is assigned, because onDateChanged retitles ad; its arguments are
			// ignored.
			onDateChanged(null, 0, 0, 0);
			return ad;
		}

		/**
		 * Time changes reuse the date handler so the title and dateTime track both pickers.
		 */
		@Override
		public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
			onDateChanged(null, 0, 0, 0);
		}

		@Override
		public void onDateChanged(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			Calendar calendar = Calendar.getInstance();
			// Reads both pickers instead of the arguments, so one handler serves date and time
			// changes.
			calendar.set(datePicker.getYear(), datePicker.getMonth(),
					datePicker.getDayOfMonth(), timePicker.getCurrentHour(),
					timePicker.getCurrentMinute());
			// The same "yyyy-MM-dd HH:mm" form used by the row date fields and getEndDate.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			dateTime = sdf.format(calendar.getTime());
			// The title shows the value the set button will write.
			ad.setTitle(dateTime);
		}
		private class BusiTask extends AsyncTask<String, Void, String> {
			/**
			 * Each task remembers its own action, so its reply is parsed as that action even if
			 * other tasks ran in between.
			 */
			private String action = "";

			@Override
			protected void onPreExecute() {
				// BeforeData reads action_now, which at this point still names the previous
				// request.
				BeforeData(); // show dialog
			}

			@Override
			protected String doInBackground(String... param) {
				// Set on the worker thread; AsyncTask runs onPostExecute after doInBackground
				// returns, so the value is seen there.
				action = param[0];
				return GetHttpDataBusi(param[0], param[1], param[2], param[3]);
			}

			@Override
			protected void onPostExecute(String returnMsg) {
				if (qDialog != null) {
					qDialog.dismiss();
				}
				// A failed request shows the request-failed text, and the lookup chain stops at
				// that step.
				if (returnMsg.equals("hosterror")
						|| returnMsg == "hosterror") {
					Toast.makeText(ClockBusiActivity.this,
							getString(R.string.request_failed), App.TOAST).show();
				} else {
					// action_now is set just before parsing, on the main thread, so AfterDataBusi
					// chooses the branch for this task's reply.
					action_now = action;
					AfterDataBusi(returnMsg);
				}
			}
		}
}
