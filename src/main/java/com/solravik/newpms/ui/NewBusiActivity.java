/*
 * Lets the user create a room booking or act on an existing one: room rows and payment rows are
 * inflated into lists, any edit recomputes the totals, and each action button turns the rows into
 * one JSON order that an OrderTask posts. Reference lists are fetched one after another by
 * BusiTask, and each reply starts the next request: card types, channels, payment items, payment
 * methods, staff, then rooms and room prices. Both tasks copy their action into action_now on the
 * UI thread just before handling a reply, and AfterDataBusi and AfterDataOrder branch on that
 * field alone. Row clicks store the tapped row's views in shared fields (tv_clicked_*, tv_curr_*),
 * and the later reply writes into those views. When the extras carry an order id, the stored order
 * is requested first and afterOrder rebuilds the rows from it before the reference chain starts.
 */
package com.solravik.newpms.ui;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solravik.newpms.App;
import com.solravik.newpms.NewStatus;
import com.solravik.newpms.OrderAmount;
import com.solravik.newpms.OrderDetail;
import com.solravik.newpms.OrderEntity;
import com.solravik.newpms.R;
import com.solravik.newpms.http.HttpManager;
import com.solravik.newpms.util.DateUtil;
import com.solravik.newpms.util.LogUtil;
import com.solravik.newpms.util.SolravikLoadingDialog;
import com.solravik.newpms.util.StringUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewBusiActivity extends BaseActivity {

	private String TAG = "NewBusiActivity";

	/**
	 * Launch intent, kept so the hourly button can hand the same extras on to the next screen.
	 */
	private Intent mIntent;
	/**
	 * Header button that switches to the hourly screen; for a new order it stays visible only when
	 * the start date is today, and for an existing order it is made invisible.
	 */
	private LinearLayout line_btn_clock;
	/**
	 * Containers for the room rows and payment rows; arrListRooms and arrListPrice hold the same
	 * views in the same order.
	 */
	private LinearLayout line_rooms;
	private LinearLayout line_prices;
	private LinearLayout line_add_room;
	private LinearLayout line_add_price;
	private EditText et_order_beizhu;

	/**
	 * These three views are written only by show_total_price.
	 */
	private TextView tv_total_price;
	private TextView tv_yishoukuan;
	private TextView tv_xubujiao;
	private TextView tv_yejiguishu;
	/**
	 * tv_laiyuan shows the order-level channel name and tv_laiyuanid holds the matching id;
	 * submitOrder sends them as BizSource and BizSourceCode.
	 */
	private TextView tv_laiyuan;
	private TextView tv_laiyuanid;

	/**
	 * Created lazily by BeforeData or BeforeDataOrder, shared by both task types and dismissed in
	 * each onPostExecute.
	 */
	private SolravikLoadingDialog qDialog;

	/**
	 * action_now picks how each reply is handled. Each task sets it on the UI thread to its own
	 * action just before its reply is handled, and OrderTask takes its URL path from it at start.
	 */
	private String action_now = "order/insert";
	/**
	 * URL path of the order submit being posted, set by OrderTask on the background thread.
	 */
	private String action_order = "order/insert";
	/**
	 * These action strings double as URL paths appended to the base address, and GetHttpDataBusi,
	 * AfterDataBusi and AfterDataOrder compare against them by value.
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
	private String action_get_jiwan = "getjiwan";
	private String action_get_payment = "pay/getListPayMentByHotelId";
	private String action_get_yuangong = "employee/getListByHotelId";
	private String action_get_info = "order/getInfoById";
	private String action_get_roomprice = "roomprice/getListByRoomTypeId";
	private String action_get_shoukuanleixing = "Pay/getListProjectByHotelId";
	private String action_delete_fa = "Account/deletedorderfa";

	/**
	 * Label counter for new room rows; it keeps growing when rows are removed, so labels can skip
	 * numbers.
	 */
	private int nums_index = 1;
	/**
	 * Stays 1 until the first room row is built; that row gets the quick name and card and no
	 * delete button, and every later row can be deleted.
	 */
	private int first_room = 1;
	private int first_price = 1;
	/**
	 * Each name array shares its indexes with its id array, and a picker writes both entries at
	 * the chosen index. They start empty, so a picker does nothing until the reply that fills it
	 * has arrived.
	 */
	private String[] strCardTypes = new String[] {};
	private String[] strCardTypeIds = new String[] {};
	private String[] strFromTypes = new String[] {};
	private String[] strFromTypeIds = new String[] {};
	/**
	 * Refilled by both the room-number and the jiwan replies; strRoomShow[i] is the room number
	 * followed by the type name in full-width brackets, the same form the row text is later cut
	 * apart by.
	 */
	private String[] strRoomNos = new String[] {};
	private String[] strRoomTypes = new String[] {};
	private String[] strRoomTypeIds = new String[] {};
	private String[] strRoomShow = new String[] {};
	/**
	 * Per-room regday values from the same replies; for the tapped room it caps how many jiwan
	 * choices the picker offers.
	 */
	private int[] intRegDays = new int[1];
	/**
	 * Built by the payment-item reply; strShoukuanIds holds only the codes P, D, F and R, which
	 * show_total_price and submitOrder branch on.
	 */
	private String[] strShoukuans = new String[] {};
	private String[] strShoukuanIds = new String[] {};
	private String[] strZhifus = new String[] {};
	private String[] strYuangong = new String[] {};

	/**
	 * Totals and submitOrder walk these lists, not the layouts, so each add or remove must update
	 * list and layout together.
	 */
	private ArrayList<View> arrListRooms = new ArrayList();
	private ArrayList<View> arrListPrice = new ArrayList();

	/**
	 * Guest name and card number taken from the extras or from the camera result; addRoom writes
	 * them into the first room row only.
	 */
	private String str_quick_name = "";
	private String str_quick_icard = "";
	/**
	 * When present, supplies the start date, room and room type of a new order.
	 */
	private NewStatus nStatus;
	/**
	 * yyyy-MM-dd strings: strCurDate is today and strStartDate the default start date; init
	 * compares them to decide whether immediate check-in is offered.
	 */
	private String strStartDate = "";
	private String strEndDate = "";
	private String strCurDate = "";
	private Calendar dateNow;
	private Calendar dateStart;
	private Calendar dateEnd;
	private String chooseDate = "";// 选择的时间以yyyy-MM-dd的时间在textView中显示出来
	/**
	 * Digit strings that seed the date picker when onCreateDialog builds it; initDate and
	 * onDateSetListener keep them in step with chooseDate.
	 */
	private String chooseYear = "";
	private String chooseMonth = "";
	private String chooseDay = "";
	/**
	 * Room text and type id of the first room offered by the first room-number reply of a new
	 * order; rows added afterwards start with them.
	 */
	private String str_quick_room = "";
	private String firstStatus = "";// 订单第一个已存房间的状态
	/**
	 * Set by afterOrder from the first stored row it keeps; empty for a new order, where
	 * submitOrder falls back to the type-based status.
	 */
	private String firstStatusCode = "";
	private String str_quick_roomtypeid = "";

	/**
	 * Views of the row whose add-user button was tapped last; afterAdduser writes the returned
	 * guest list into them.
	 */
	private EditText et_ckd_name;
	private EditText et_ckd_card;
	private EditText et_ckd_phone;
	private TextView tv_ckd_type;
	private TextView tv_ckd_typeid;
	private TextView tv_ckd_usernums;
	private TextView tv_ckd_userlists;
	private final int request_code_add_user = 301;
	/**
	 * Views of the row tapped last, recorded by the click handlers and read when the matching
	 * reply comes back, so a reply always writes into the most recently tapped row.
	 */
	private TextView tv_clicked_room;
	private TextView tv_clicked_roomtypeid;
	private TextView tv_curr_roomtypeid;
	private TextView tv_clicked_jiwan;
	private TextView tv_clicked_jiwan_room;
	private TextView tv_clicked_date;
	private TextView tv_curr_jiwan;
	private TextView tv_curr_date;
	/**
	 * Price field a room-price reply writes into; addRoom points it at the newest row, and each
	 * date, room or jiwan click points it at the tapped row.
	 */
	private EditText tv_curr_price;
	/**
	 * Room and type views of the latest row added to a new order without nStatus; the first
	 * room-number reply writes the first offered room into them.
	 */
	private TextView tv_quick_room;
	private TextView tv_quick_roomtypeid;
	/**
	 * Hidden id views of the stored payment row waiting for delete confirmation, read in the
	 * dialog listener.
	 */
	private TextView tv_clicked_delete_id;
	private TextView tv_clicked_delete_orderid;
	private View view_clicked_price;
	private int which_clicked_room = 0;
	/**
	 * Stays 1 until the first room-number reply of a new order; that reply fills the quick row,
	 * and later replies open a room picker instead.
	 */
	private int i_load_room = 1;
	/**
	 * Stays 1 until the first channel reply starts the payment-item request; afterwards it also
	 * lets room-price replies overwrite prices of an existing order.
	 */
	private int i_load_shoukuan = 1;
	private String[] splite_Result;
	/**
	 * An empty extra_orderid means a new order, and many branches below choose their path by it;
	 * extra_function picks the single action offered for an existing order.
	 */
	private String extra_type = "";
	private String extra_from = "";
	private String extra_function = "";
	private String extra_orderid = "";
	private String extra_recogResult = "";
	/**
	 * Sent unchanged as OrderType in orderentity.
	 */
	private String str_order_type = "0";
	/**
	 * Order id from the extras, or "0", sent as Id with the first room-number request of a new
	 * order.
	 */
	private String orderid_my = "0";
	private static final int DATA_PICKER_ID = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_busi);
		LogUtil.d(TAG, "start");
		// init both wires the views and starts the first request, so nothing is loaded before it
		// runs.
		init();
	}

	/**
	 * Reads the extras and wires the header and action buttons. It then either builds one empty
	 * room row and payment row and starts the reference chain, or hides every action but the one
	 * named by extra_function and requests the stored order.
	 */
	private void init() {
		// 初始化头布局
		View v_head = findViewById(R.id.ind_head);
		final TextView tv_head_title = (TextView) v_head
				.findViewById(R.id.tv_head_title);
		tv_head_title.setText(getString(R.string.pop_status_xinzeng));
		LinearLayout line_btn_back = (LinearLayout) v_head
				.findViewById(R.id.line_btn_back);
		line_btn_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		line_btn_back.setVisibility(View.VISIBLE);
		line_btn_clock = (LinearLayout) v_head.findViewById(R.id.line_btn_add);
		TextView tv_head_titletwo = (TextView) v_head
				.findViewById(R.id.tv_head_titletwo);
		tv_head_titletwo.setText("钟点房");
		// Any exception while reading the extras is only logged, and init carries on with the
		// default field values.
		try {
			mIntent = getIntent();
			if (mIntent != null) {
				Bundle extras = mIntent.getExtras();
				if (extras != null) {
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
					if (extras.containsKey("orderid")) {
						extra_orderid = extras.getString("orderid");
						orderid_my = extras.getString("orderid");
						LogUtil.d(TAG, "id_my:" + orderid_my);
					}
					// The explicit name and card extras are read first, so a camera result parsed
					// below replaces them.
					str_quick_name = extras.getString("icard_name", str_quick_name);
					str_quick_icard = extras.getString("icard_num", str_quick_icard);

					// recogResult is split on commas; an item whose number marker appears after
					// its first character gives the card number as the text following the marker,
					// and an item with the name marker gives the name the same way.
					if (extra_from.equals("camera")) {
						if (extras.containsKey("recogResult")) {
							extra_recogResult = extras.getString("recogResult");
							LogUtil.d(TAG, "recogResult:" + extra_recogResult);
							splite_Result = extra_recogResult.split(",");
							for (int i = 0; i < splite_Result.length; i++) {
								String str_item = splite_Result[i];
								if (str_item.indexOf("号码:") > 0) {
									str_quick_icard = str_item
											.substring(str_item
													.indexOf("号码:") + 3);
								}
								if (str_item.indexOf("名:") > 0) {
									str_quick_name = str_item.substring(str_item
											.indexOf("姓名:") + 3);
								}
							}
							LogUtil.d(TAG, "name:" + str_quick_name);
							LogUtil.d(TAG, "card:" + str_quick_icard);
						}
					}

				}
				// The hourly screen receives the same extras and answers this screen's caller, and
				// this screen closes.
				line_btn_clock.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						Intent intent = new Intent(NewBusiActivity.this,
								ClockBusiActivity.class);
						intent.putExtras(mIntent);
						intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
						startActivity(intent);
						NewBusiActivity.this.finish();
					}
				});
			}
		} catch (Exception ex) {
			LogUtil.d(TAG, ex.toString());
		}

		// 入住日期的时间选择
		initDate();

		// 房间列表
		line_rooms = (LinearLayout) findViewById(R.id.line_busi_all_room);
		line_prices = (LinearLayout) findViewById(R.id.line_busi_all_price);
		line_add_room = (LinearLayout) findViewById(R.id.line_busi_add_room);
		line_add_price = (LinearLayout) findViewById(R.id.line_busi_add_price);
		tv_total_price = (TextView) findViewById(R.id.tv_busi_zonge);
		tv_yishoukuan = (TextView) findViewById(R.id.tv_busi_yishoukuan);
		tv_xubujiao = (TextView) findViewById(R.id.tv_busi_xubujiao);
		tv_yejiguishu = (TextView) findViewById(R.id.tv_busi_yejiguishu);
		tv_laiyuan = (TextView) findViewById(R.id.tv_busi_laiyuan);
		tv_laiyuanid = (TextView) findViewById(R.id.tv_busi_laiyuanid);
		et_order_beizhu = (EditText) findViewById(R.id.et_busi_beizhuxinxi);

		Button btn_ruzhu = (Button) findViewById(R.id.btn_busi_ruzhu);
		btn_ruzhu.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// action_now must be set before submitOrder runs. submitOrder reads it to drop
				// fields for checkout and delete, and the order task takes it as the URL path. A
				// null result means a toast was already shown, and nothing is sent.
				action_now = action_insert;
				JSONObject jsonData = submitOrder("ruzhu");
				if (jsonData != null) {

					OrderTask orderTask = new OrderTask();
					orderTask.execute(jsonData);
				}
			}
		});
		Button btn_done = (Button) findViewById(R.id.btn_busi_done);
		btn_done.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Same flow as immediate check-in, but submitOrder("yuding") gives rows without a
				// stored status the code R.
				action_now = action_insert;
				JSONObject jsonData = submitOrder("yuding");
				if (jsonData != null) {

					OrderTask orderTask = new OrderTask();
					orderTask.execute(jsonData);
				}
			}
		});
		Button btn_xiugai = (Button) findViewById(R.id.btn_busi_xiugai);
		btn_xiugai.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Update sends the same full payload as insert, but OrderTask posts it to the
				// update path with the stored order id in orderentity.
				action_now = action_update;
				JSONObject jsonData = submitOrder("xiugai");
				if (jsonData != null) {

					OrderTask orderTask = new OrderTask();
					orderTask.execute(jsonData);
				}
			}
		});
		Button btn_tuifang = (Button) findViewById(R.id.btn_busi_tuifang);
		btn_tuifang.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// For checkout and delete, submitOrder keeps only the id of each detail and leaves
				// out the price, guest, payment and reminder lists, though name, phone, room and
				// price are still checked.
				action_now = action_checkout;
				JSONObject jsonData = submitOrder("tuifang");
				if (jsonData != null) {

					OrderTask orderTask = new OrderTask();
					orderTask.execute(jsonData);
				}
			}
		});
		Button btn_banruzhu = (Button) findViewById(R.id.btn_busi_banruzhu);
		btn_banruzhu.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Check-in sends full details; for an existing order only the checked rows go out,
				// and at least one must be checked.
				action_now = action_checkin;
				JSONObject jsonData = submitOrder("banruzhu");
				if (jsonData != null) {

					OrderTask orderTask = new OrderTask();
					orderTask.execute(jsonData);
				}
			}
		});
		Button btn_delete = (Button) findViewById(R.id.btn_busi_delete);
		btn_delete.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				action_now = action_delete;
				JSONObject jsonData = submitOrder("shanchu");
				if (jsonData != null) {

					OrderTask orderTask = new OrderTask();
					orderTask.execute(jsonData);
				}
			}
		});

		// A new order starts with one room row and one payment row. Immediate check-in and the
		// hourly switch appear only when the start date is today, so an nStatus carrying another
		// date hides both.
		if (extra_orderid.equals("")) {
			View view = addRoom();
			arrRoomAddView(view);

			View view2 = addPrice();
			arrPriceAddView(view2);

			line_btn_clock.setVisibility(View.VISIBLE);
			if (strStartDate.equals(strCurDate)) {
				btn_ruzhu.setVisibility(View.VISIBLE);
				line_btn_clock.setVisibility(View.VISIBLE);
			} else {
				btn_ruzhu.setVisibility(View.GONE);
				line_btn_clock.setVisibility(View.INVISIBLE);
			}

			// Starts the reference chain with card types; AfterDataBusi then requests channels,
			// payment items, payment methods, staff and finally rooms for strStartDate.
			BusiTask busiTask = new BusiTask();
			busiTask.execute(action_get_keyvalue, "", "", "");
		} else {
			// 判断是可操作还是只可看
			LogUtil.d(TAG, "init_function:" + extra_function);
			// All six buttons are hidden first so that one, chosen by extra_function, can be shown
			// again; any other value leaves none visible and the title unchanged.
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
			// The stored order is requested first; its reply rebuilds the rows and then starts the
			// same reference chain as a new order.
			BusiTask busiTask = new BusiTask();
			busiTask.execute(action_get_info, "", "", "");
			line_btn_clock.setVisibility(View.INVISIBLE);
		}

		TextView tv_add_room = (TextView) findViewById(R.id.tv_busi_add_room);
		tv_add_room.setOnClickListener(new View.OnClickListener() {

			// Rows are added and totals recomputed at once; for a new order the added row also
			// requests its own price from addRoom.
			public void onClick(View v) {
				View view = addRoom();
				arrRoomAddView(view);
				show_total_price();
			}
		});
		TextView tv_add_price = (TextView) findViewById(R.id.tv_busi_add_price);
		tv_add_price.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				View view = addPrice();
				arrPriceAddView(view);
				show_total_price();
			}
		});

		// Wires the order-level channel and staff pickers, which read arrays that replies fill
		// later.
		initYuangong();
	}

	/**
	 * The start date is nStatus's header date or today. Year, month and day are cut at fixed
	 * positions 0-4, 5-7 and 8-10, so the string must be yyyy-MM-dd; an empty date leaves them
	 * empty. It must run before addRoom, which reads strCurDate, and before the picker parses
	 * chooseYear.
	 */
	private void initDate() {
		dateNow = Calendar.getInstance();
		strCurDate = DateUtil.getStandardDate(dateNow);
		// 设置默认时间
		if (nStatus != null) {
			strStartDate = nStatus.getAddHeadDate();
		} else {
			strStartDate = strCurDate;
		}
		chooseDate = strStartDate;
		if (!chooseDate.equals("")) {
			chooseYear = chooseDate.substring(0, 4);
			chooseMonth = chooseDate.substring(5, 7);
			chooseDay = chooseDate.substring(8, 10);
		}

	}

	/**
	 * Inflates one room row, stores each row's sibling views as tags on its clickable views so
	 * every handler acts on its own row, and sets the defaults. It does not attach the row:
	 * callers add it through arrRoomAddView, and afterOrder fills it first.
	 */
	private View addRoom() {
		View view = getLayoutInflater().inflate(R.layout.busi_item, null);
		LinearLayout line_del = (LinearLayout) view
				.findViewById(R.id.line_busi_del_room);
		TextView tv_fangjianshu = (TextView) view
				.findViewById(R.id.tv_busi_fangjianshu);
		final TextView tv_detailid = (TextView) view
				.findViewById(R.id.tv_busi_detail_id);
		LinearLayout line_adduser = (LinearLayout) view
				.findViewById(R.id.line_busi_add_user);
		final EditText et_username = (EditText) view
				.findViewById(R.id.et_busi_username);
		final EditText et_userphone = (EditText) view
				.findViewById(R.id.et_busi_userphone);
		final EditText et_card = (EditText) view.findViewById(R.id.et_busi_card);
		final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(et_username.getWindowToken(), 0);
		final TextView tv_cardtype = (TextView) view
				.findViewById(R.id.tv_busi_cardtype);
		final TextView tv_cardtypeid = (TextView) view
				.findViewById(R.id.tv_busi_cardtypeid);
		// The id view rides on the label as its tag, so the picker writes the name and the id into
		// the same row.
		tv_cardtype.setTag(tv_cardtypeid);
		tv_cardtype.setOnClickListener(new View.OnClickListener() {

			public void onClick(final View v) {
				if (strCardTypes.length > 0) {
					new AlertDialog.Builder(NewBusiActivity.this)
							.setTitle("证件类型")
							.setItems(strCardTypes,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											TextView tvType = (TextView) v;
											tvType.setText(strCardTypes[which]);
											TextView tvTypeid = (TextView) v
													.getTag();
											tvTypeid.setText(strCardTypeIds[which]);
										}
									}).show();
				}
			}
		});
		final TextView tv_userlists = (TextView) view
				.findViewById(R.id.tv_busi_userlists);
		final TextView tv_usernums = (TextView) view
				.findViewById(R.id.tv_busi_user_nums);
		// Seven tags give the add-user handler every guest field of this row without a field per
		// row.
		line_adduser.setTag(R.id.tag_f, et_username);
		line_adduser.setTag(R.id.tag_ff, et_userphone);
		line_adduser.setTag(R.id.tag_fff, et_card);
		line_adduser.setTag(R.id.tag_ffff, tv_cardtype);
		line_adduser.setTag(R.id.tag_fffff, tv_cardtypeid);
		line_adduser.setTag(R.id.tag_ffffff, tv_userlists);
		line_adduser.setTag(R.id.tag_fffffff, tv_usernums);
		line_adduser.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				EditText etName = (EditText) v.getTag(R.id.tag_f);
				EditText etPhone = (EditText) v.getTag(R.id.tag_ff);
				EditText etCard = (EditText) v.getTag(R.id.tag_fff);
				TextView tvType = (TextView) v.getTag(R.id.tag_ffff);
				TextView tvTypeid = (TextView) v.getTag(R.id.tag_fffff);
				// The row's views are copied into the tv_ckd and et_ckd fields so afterAdduser
				// knows which row to write when the result returns.
				tv_ckd_userlists = (TextView) v.getTag(R.id.tag_ffffff);
				tv_ckd_usernums = (TextView) v.getTag(R.id.tag_fffffff);
				tv_ckd_type = tvType;
				tv_ckd_typeid = tvTypeid;
				et_ckd_name = etName;
				et_ckd_card = etCard;
				et_ckd_phone = etPhone;

				Intent intent = new Intent(NewBusiActivity.this,
						AddUserActivity.class);
				// The current main guest and the JSON guest list go to the add-user screen, which
				// answers with a CustmoerList extra.
				intent.putExtra("CardTypes", strCardTypes);
				intent.putExtra("CardTypeIds", strCardTypeIds);
				intent.putExtra("user_name", etName.getText().toString().trim());
				intent.putExtra("user_phone", etPhone.getText().toString()
						.trim());
				intent.putExtra("user_card", etCard.getText().toString().trim());
				intent.putExtra("card_type", tvType.getText().toString().trim());
				intent.putExtra("card_typeid", tvTypeid.getText().toString()
						.trim());
				intent.putExtra("userlists", tv_ckd_userlists.getText()
						.toString().trim());
				startActivityForResult(intent, request_code_add_user);
			}
		});
		TextView tv_fromtype = (TextView) view.findViewById(R.id.tv_busi_from);
		final TextView tv_fromtypeid = (TextView) view
				.findViewById(R.id.tv_busi_fromid);
		tv_fromtype.setTag(tv_fromtypeid);
		tv_fromtype.setOnClickListener(new View.OnClickListener() {

			public void onClick(final View v) {
				if (strFromTypes.length > 0) {
					new AlertDialog.Builder(NewBusiActivity.this)
							.setTitle("渠道来源")
							.setItems(strFromTypes,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											TextView tvType = (TextView) v;
											tvType.setText(strFromTypes[which]);
											TextView tvTypeid = (TextView) v
													.getTag();
											tvTypeid.setText(strFromTypeIds[which]);
										}
									}).show();
				}
			}
		});
		final TextView tv_ruzhudate = (TextView) view
				.findViewById(R.id.tv_busi_ruzhudate);
		final TextView tv_room = (TextView) view.findViewById(R.id.tv_busi_room);
		final TextView tv_room_type_id = (TextView) view
				.findViewById(R.id.tv_busi_roomtypeid);
		final TextView tv_zhujiwan = (TextView) view
				.findViewById(R.id.tv_busi_zhujiwan);
		EditText tv_price = (EditText) view.findViewById(R.id.tv_busi_jine);
		// Each price edit recomputes the totals; this also fires when a price reply or afterOrder
		// sets the text.
		tv_price.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {

			}

			public void afterTextChanged(Editable s) {
				show_total_price();
			}

		});
		// tv_curr_price points at the newest row until a click points it elsewhere, so a price
		// reply that arrives before any click fills this row.
		tv_curr_price = (EditText) view.findViewById(R.id.tv_busi_jine);
		if (nStatus != null) {
			tv_ruzhudate.setText(nStatus.getAddHeadDate());
		} else {
			tv_ruzhudate.setText(strCurDate);
		}
		// The date view carries the row's type id, jiwan and price views, which the date picker's
		// listener needs for its price request.
		tv_ruzhudate.setTag(R.id.tag_f, tv_room_type_id);
		tv_ruzhudate.setTag(R.id.tag_ff, tv_zhujiwan);
		tv_ruzhudate.setTag(R.id.tag_fff, tv_price);
		tv_ruzhudate.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				tv_clicked_date = (TextView) v;

				tv_curr_roomtypeid = (TextView) v.getTag(R.id.tag_f);
				tv_curr_jiwan = (TextView) v.getTag(R.id.tag_ff);
				tv_curr_price = (EditText) v.getTag(R.id.tag_fff);

				// showDialog(1) goes through onCreateDialog, and onDateSetListener then writes the
				// chosen date into tv_clicked_date.
				showDialog(1);

			}
		});

		// For a new order the room comes from nStatus; without it, rows start with str_quick_room
		// only once the first room-number reply has filled it and raised i_load_room.
		if (extra_orderid.equals("")) {
			if (nStatus != null) {
				tv_room.setText(nStatus.getAddRoomNo() + "（"
						+ nStatus.getAddRoomTypename() + "）");
				tv_room_type_id.setText(nStatus.getAddRoomTypeid());
			} else {
				tv_quick_room = (TextView) view.findViewById(R.id.tv_busi_room);
				tv_quick_roomtypeid = (TextView) view
						.findViewById(R.id.tv_busi_roomtypeid);
				if (i_load_room > 1) {
					tv_room.setText(str_quick_room);
					tv_room_type_id.setText(str_quick_roomtypeid);
				}

			}
		}
		tv_room.setTag(R.id.tag_f, tv_room_type_id);
		tv_room.setTag(R.id.tag_ff, tv_ruzhudate);
		tv_room.setTag(R.id.tag_fff, tv_zhujiwan);
		tv_room.setTag(R.id.tag_ffff, tv_price);
		tv_room.setTag(R.id.tag_fffff, tv_detailid);
		tv_room.setOnClickListener(new View.OnClickListener() {

			// Sends the start date, the room number cut before the full-width bracket and the
			// detail id ("0" when empty) to the room-number endpoint; "A12（X）" gives "A12". The
			// clicked views are stored after execute returns, which is still before onPostExecute
			// runs on the UI thread.
			public void onClick(View v) {
				TextView tv_date = (TextView) v.getTag(R.id.tag_ff);
				String beginTime = tv_date.getText().toString().trim();
				TextView tv_temp_room = (TextView) v;
				String str_room_no = "";
				String str_room = tv_temp_room.getText().toString().trim();
				if (!str_room.equals("")
						&& str_room.indexOf("（") > 0) {
					str_room_no = str_room.substring(0,
							str_room.indexOf("（"));
				}
				TextView tv_temp_detailid = (TextView) v.getTag(R.id.tag_fffff);
				String str_detailid = tv_temp_detailid.getText().toString()
						.trim();
				if (str_detailid.equals("")) {
					str_detailid = "0";
				}
				BusiTask busiTask = new BusiTask();
				busiTask.execute(action_get_roomno, beginTime, str_room_no,
						str_detailid);

				tv_clicked_room = (TextView) v;
				tv_clicked_roomtypeid = (TextView) v.getTag(R.id.tag_f);
				tv_curr_date = (TextView) v.getTag(R.id.tag_ff);
				tv_curr_jiwan = (TextView) v.getTag(R.id.tag_fff);
				tv_curr_price = (EditText) v.getTag(R.id.tag_ffff);
			}
		});

		tv_zhujiwan.setTag(R.id.tag_f, tv_room);
		tv_zhujiwan.setTag(R.id.tag_ff, tv_ruzhudate);
		tv_zhujiwan.setTag(R.id.tag_fff, tv_price);
		tv_zhujiwan.setTag(R.id.tag_ffff, tv_room_type_id);
		tv_zhujiwan.setTag(R.id.tag_fffff, tv_detailid);
		tv_zhujiwan.setOnClickListener(new View.OnClickListener() {

			// Same request as the room click but under the jiwan action; the reply finds this
			// row's room among the results to cap the choices it offers.
			public void onClick(View v) {
				TextView tv_date = (TextView) v.getTag(R.id.tag_ff);
				String beginTime = tv_date.getText().toString().trim();
				TextView tv_temp_room = (TextView) v.getTag(R.id.tag_f);
				String str_room_no = "";
				String str_room = tv_temp_room.getText().toString().trim();
				if (!str_room.equals("")
						&& str_room.indexOf("（") > 0) {
					str_room_no = str_room.substring(0,
							str_room.indexOf("（"));
				}
				TextView tv_temp_detailid = (TextView) v.getTag(R.id.tag_fffff);
				String str_detailid = tv_temp_detailid.getText().toString()
						.trim();
				if (str_detailid.equals("")) {
					str_detailid = "0";
				}
				BusiTask busiTask = new BusiTask();
				busiTask.execute(action_get_jiwan, beginTime, str_room_no,
						str_detailid);
				tv_clicked_jiwan = (TextView) v;
				tv_clicked_jiwan_room = (TextView) v.getTag(R.id.tag_f);
				tv_curr_date = (TextView) v.getTag(R.id.tag_ff);
				tv_curr_price = (EditText) v.getTag(R.id.tag_fff);
				tv_curr_roomtypeid = (TextView) v.getTag(R.id.tag_ffff);
			}
		});
		// Only the first row built gets the quick name and card and no delete button; every later
		// row gets a delete button bound to its own view.
		if (first_room == 1) {
			if (!str_quick_name.equals("")) {
				et_username.setText(str_quick_name);
			}
			if (!str_quick_icard.equals("")) {
				et_card.setText(str_quick_icard);
			}

			line_del.setVisibility(View.GONE);
		} else {
			line_del.setVisibility(View.VISIBLE);
			line_del.setTag(view);
			// A deleted room leaves both the list and the layout before the totals are recomputed.
			line_del.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					View tview = (View) v.getTag();
					arrListRooms.remove(tview);
					line_rooms.removeView(tview);
					show_total_price();
				}
			});
			// 默认为第一晚的房价
			if (extra_orderid.equals("")) {
				// getEndDate gives the last night's date, so a new row showing "1晚" asks for a
				// single night's price for its default room type.
				String s_sdate = tv_ruzhudate.getText().toString().trim();
				String s_jiwan = tv_zhujiwan.getText().toString().trim();
				String s_edate = getEndDate(s_sdate, s_jiwan);
				String s_fid = tv_room_type_id.getText().toString().trim();
				BusiTask busiTask = new BusiTask();
				busiTask.execute(action_get_roomprice, s_sdate, s_edate, s_fid);

			}
		}
		// first_room and nums_index grow for every row, including the rows afterOrder builds.
		first_room++;
		tv_fangjianshu.setText("房间" + nums_index);
		nums_index++;

		return view;
	}

	/**
	 * Keeps arrListRooms and line_rooms in the same order; submitOrder treats index 0 as the main
	 * room.
	 */
	private void arrRoomAddView(View view) {
		arrListRooms.add(view);
		line_rooms.addView(view);
	}

	/**
	 * Inflates one payment row: the item and method pickers read strShoukuans and strZhifus, and
	 * an amount edit recomputes the totals. As in addRoom, attaching the row is left to the
	 * caller.
	 */
	private View addPrice() {
		View view = getLayoutInflater().inflate(R.layout.busi_price_item, null);
		LinearLayout line_del = (LinearLayout) view
				.findViewById(R.id.line_busi_del_price);
		TextView tv_shoukuan = (TextView) view
				.findViewById(R.id.tv_busi_shoukuan);

		TextView tv_shoukuanid = (TextView) view
				.findViewById(R.id.tv_busi_shoukuanid);
		TextView tv_zhifu = (TextView) view
				.findViewById(R.id.tv_busi_zhifufangshi);
		EditText et_amount = (EditText) view.findViewById(R.id.et_busi_amount);
		et_amount.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {

			}

			public void afterTextChanged(Editable s) {
				show_total_price();
			}

		});
		tv_shoukuan.setTag(tv_shoukuanid);
		tv_shoukuan.setOnClickListener(new View.OnClickListener() {

			public void onClick(final View v) {
				if (strShoukuans.length > 0) {
					new AlertDialog.Builder(NewBusiActivity.this).setTitle("款项")
							.setItems(strShoukuans,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											TextView tvType = (TextView) v;
											tvType.setText(strShoukuans[which]);
											TextView tvTypeid = (TextView) v
													.getTag();
											tvTypeid.setText(strShoukuanIds[which]);
											// Changing the item code can move the amount between
											// the total, paid and due figures, hence the
											// recompute.
											show_total_price();
										}
									}).show();
				}
			}
		});
		tv_zhifu.setOnClickListener(new View.OnClickListener() {

			public void onClick(final View v) {
				if (strZhifus.length > 0) {
					new AlertDialog.Builder(NewBusiActivity.this).setTitle("支付方式")
							.setItems(strZhifus,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Only the method name is kept, with no id;
											// submitOrder sends it as paytypename.
											TextView tvType = (TextView) v;
											tvType.setText(strZhifus[which]);
										}
									}).show();
				}
			}
		});
		TextView tv_delete_id = (TextView) view
				.findViewById(R.id.tv_busi_delete_id);
		TextView tv_delete_orderid = (TextView) view
				.findViewById(R.id.tv_busi_delete_orderid);
		TextView tv_sk_zh = (TextView) view
				.findViewById(R.id.tv_busi_shoukuan_zhihui);
		line_del.setVisibility(View.VISIBLE);
		line_del.setTag(R.id.tag_f, view);
		line_del.setTag(R.id.tag_ff, tv_delete_id);
		line_del.setTag(R.id.tag_fff, tv_delete_orderid);
		line_del.setTag(R.id.tag_ffff, tv_sk_zh);
		line_del.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				TextView tv_zh = (TextView) v.getTag(R.id.tag_ffff);
				String str_zh = tv_zh.getText().toString().trim();
				// "1" in tv_busi_shoukuan_zhihui marks a payment loaded by afterOrder. Such a row
				// is removed only after confirmation and is deleted on the server as well, while a
				// row added here is just dropped locally.
				if (str_zh.equals("1")) {
					view_clicked_price = (View) v.getTag(R.id.tag_f);
					tv_clicked_delete_id = (TextView) v.getTag(R.id.tag_ff);
					tv_clicked_delete_orderid = (TextView) v
							.getTag(R.id.tag_fff);
					AlertDialog.Builder builder = new AlertDialog.Builder(
							NewBusiActivity.this).setMessage("确定删除该款项吗？");
					builder.setTitle("提示");
					// The cancel label sits on the positive button and the confirming label on the
					// negative one, so the negative listener carries out the deletion.
					builder.setPositiveButton(getString(R.string.cancel), null);
					builder.setNegativeButton(getString(R.string.sure),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									String str_delete_id = tv_clicked_delete_id
											.getText().toString().trim();
									String str_delete_orderid = tv_clicked_delete_orderid
											.getText().toString().trim();
									if (!str_delete_id.equals("")) {
										// The row leaves the screen as soon as the request is
										// sent; the reply only shows its message and does not
										// restore the row.
										BusiTask bt = new BusiTask();
										bt.execute(action_delete_fa,
												str_delete_id, str_delete_orderid, "");
										line_prices
												.removeView(view_clicked_price);
										arrListPrice.remove(view_clicked_price);
										show_total_price();
									} else {
										Toast.makeText(
												NewBusiActivity.this,
												"删除失败，请重新刷新页面",
												App.TOAST).show();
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
		first_price++;
		return view;
	}

	private void arrPriceAddView(View view) {
		arrListPrice.add(view);
		line_prices.addView(view);
	}

	/**
	 * The channel picker writes both name and id; the staff picker writes only the name, later
	 * sent as PerBelong, and toasts when strYuangong is still empty where the other pickers do
	 * nothing.
	 */
	private void initYuangong() {
		tv_laiyuan.setTag(tv_laiyuanid);
		tv_laiyuan.setOnClickListener(new View.OnClickListener() {

			public void onClick(final View v) {
				if (strFromTypes.length > 0) {
					new AlertDialog.Builder(NewBusiActivity.this)
							.setTitle("渠道来源")
							.setItems(strFromTypes,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											TextView tvType = (TextView) v;
											tvType.setText(strFromTypes[which]);
											TextView tvTypeid = (TextView) v
													.getTag();
											tvTypeid.setText(strFromTypeIds[which]);
										}
									}).show();
				}
			}
		});
		tv_yejiguishu.setOnClickListener(new View.OnClickListener() {

			public void onClick(final View v) {
				if (strYuangong.length > 0) {
					new AlertDialog.Builder(NewBusiActivity.this)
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
					Toast.makeText(NewBusiActivity.this, "未添加员工", App.TOAST).show();
				}
			}
		});
	}

	/**
	 * Total is the room prices plus F fees; paid is P plus D plus the refund part; due is total
	 * minus P, D and the refund part. Example: rooms 300 and 200, P 100, F 50 and a new R of 30
	 * give total 550, paid 70, due 480.
	 */
	private void show_total_price() {
		int i_room_count = this.arrListRooms.size();
		int i_price_count = this.arrListPrice.size();
		int i_r_price = 0;
		int i_yishou_price = 0;
		int i_xiaofei_price = 0;
		int i_tuikuan_price = 0;
		LogUtil.d(TAG + "_total_price_count", i_room_count + "," + i_price_count);
		try {
			for (int i = 0; i < i_room_count; i++) {
				LogUtil.d(TAG + "_show_total", i + "");
				View view = this.arrListRooms.get(i);
				EditText tv_price = (EditText) view
						.findViewById(R.id.tv_busi_jine);
				String str_price = tv_price.getText().toString().trim();
				// A room price that is empty or not a number throws, and the catch leaves all
				// three views unchanged; empty payment amounts count as 0 below.
				int i_i_price = Integer.parseInt(str_price);
				i_r_price += i_i_price;
				LogUtil.d(TAG + "_show_total", i_r_price + "");
			}
			LogUtil.d(TAG + "_show_total", "a2");
			for (int i = 0; i < i_price_count; i++) {
				View view = this.arrListPrice.get(i);
				EditText et_price = (EditText) view
						.findViewById(R.id.et_busi_amount);
				String str_price = et_price.getText().toString().trim();
				if(str_price.equals("")){
					str_price="0";
				}
				int i_i_price = Integer.parseInt(str_price);
				TextView tv_skid = (TextView) view
						.findViewById(R.id.tv_busi_shoukuanid);
				String str_skid = tv_skid.getText().toString().trim();
				EditText et_amount = (EditText) view
						.findViewById(R.id.et_busi_amount);
				// Codes other than P, D, F and R, such as a row with no item chosen yet, add
				// nothing to any figure.
				if (str_skid.equals("P")) {
					i_yishou_price += i_i_price;
				} else if (str_skid.equals("D")) {
					i_yishou_price += i_i_price;
				} else if (str_skid.equals("F")) {
					i_xiaofei_price += i_i_price;
				} else if (str_skid.equals("R")) {
					// An editable R row is a new refund typed as a positive number, so it is
					// subtracted; a disabled R row, loaded by afterOrder, is added with the sign
					// its stored text carries.
					if (et_amount.isEnabled()) {
						i_tuikuan_price -= i_i_price;
					} else {
						i_tuikuan_price += i_i_price;
					}
				}
			}
			LogUtil.d(TAG + "_show_total", "a3");
			int i_zong_e = i_r_price + i_xiaofei_price;
			tv_total_price.setText(i_zong_e + "");
			tv_yishoukuan
					.setText((i_yishou_price + i_tuikuan_price) + "");
			tv_xubujiao.setText((i_zong_e - i_yishou_price - i_tuikuan_price)
					+ "");

			LogUtil.d(TAG + "_total", i_zong_e + "");
			LogUtil.d(TAG + "_yishoukuan",
					(i_yishou_price + i_tuikuan_price) + "");
			LogUtil.d(TAG + "_xubujiao", (i_zong_e - i_yishou_price
					- i_tuikuan_price) + "");
		} catch (Exception ex) {
			LogUtil.d(TAG + "_total_price", ex.toString());
		}
	}

	/**
	 * Builds the order JSON for the given type: orderentity from the first room row and the
	 * order-level views, one orderdetail per room, amountlist from new payment rows and one empty
	 * reminder. A failed check shows its own toast and returns null; any exception, such as bad
	 * room text or a non-numeric price, shows a generic toast and also returns null.
	 */
	private JSONObject submitOrder(String type) {
		int i_room_count = this.arrListRooms.size();
		int i_price_count = this.arrListPrice.size();
		LogUtil.d(TAG + "_submitOrder", i_room_count + "," + i_price_count);
		try {
			JSONObject jsonOrders = new JSONObject();
			JSONObject orderentity = new JSONObject();
			JSONArray orderdetail = new JSONArray();
			JSONArray amountlist = new JSONArray();
			JSONArray redminlist = new JSONArray();
			int i_checked_num = 0;
			LogUtil.d(TAG + "_submitOrder", "2");
			for (int i = 0; i < i_room_count; i++) {
				JSONObject DetailEntity = new JSONObject();
				JSONArray PriceList = new JSONArray();
				JSONArray CustmoerList = new JSONArray();
				View view = this.arrListRooms.get(i);
				EditText tv_price = (EditText) view
						.findViewById(R.id.tv_busi_jine);
				String str_price = tv_price.getText().toString().trim();
				int i_i_price = Integer.parseInt(str_price);
				TextView tv_detailid = (TextView) view
						.findViewById(R.id.tv_busi_detail_id);
				TextView tv_isdeleted = (TextView) view
						.findViewById(R.id.tv_busi_isdeleted);
				TextView tv_sdate = (TextView) view
						.findViewById(R.id.tv_busi_ruzhudate);
				String str_sdate = tv_sdate.getText().toString().trim();
				TextView tv_jiwan = (TextView) view
						.findViewById(R.id.tv_busi_zhujiwan);
				String str_jiwan = tv_jiwan.getText().toString().trim();

				TextView tv_roomtypeid = (TextView) view
						.findViewById(R.id.tv_busi_roomtypeid);
				String str_roomtypeid = tv_roomtypeid.getText().toString().trim();
				TextView tv_userlists = (TextView) view
						.findViewById(R.id.tv_busi_userlists);
				// The jiwan text must be digits followed by 晚; the count divides the price below,
				// so "0晚" throws and ends in the generic toast.
				String s_jiwan = str_jiwan.substring(0, str_jiwan.indexOf("晚"));
				int i_jiwan = Integer.parseInt(s_jiwan);
				EditText et_username = (EditText) view
						.findViewById(R.id.et_busi_username);
				String str_username = et_username.getText().toString().trim();
				// Of the guest fields only the name must be filled; a phone is checked with
				// StringUtil.isPhoneNum only when one is entered.
				if (str_username.equals("")) {
					Toast.makeText(NewBusiActivity.this, "姓名不能为空", App.TOAST).show();
					return null;
				}
				EditText et_userphone = (EditText) view
						.findViewById(R.id.et_busi_userphone);
				String str_userphone = et_userphone.getText().toString().trim();
				if (!str_userphone.equals("")) {
					if (!StringUtil.isPhoneNum(str_userphone)) {
						Toast.makeText(NewBusiActivity.this, "请输入正确手机号码",
								App.TOAST).show();
						return null;
					}
				}
				EditText et_card = (EditText) view
						.findViewById(R.id.et_busi_card);
				String str_card = et_card.getText().toString().trim();
				TextView tv_cardtypeid = (TextView) view
						.findViewById(R.id.tv_busi_cardtypeid);
				String str_cardid = tv_cardtypeid.getText().toString().trim();
				TextView tv_room = (TextView) view.findViewById(R.id.tv_busi_room);
				String str_room = tv_room.getText().toString().trim();
				// Room text must contain both full-width brackets. Otherwise substring throws, and
				// the method returns null after logging it and showing a toast.
				String str_room_no = str_room.substring(0,
						str_room.indexOf("（"));
				String str_room_name = str_room.substring(str_room
						.indexOf("（") + 1, str_room.indexOf("）"));
				TextView tv_from = (TextView) view.findViewById(R.id.tv_busi_from);
				tv_from.getText().toString().trim();
				TextView tv_fromid = (TextView) view
						.findViewById(R.id.tv_busi_fromid);
				tv_fromid.getText().toString().trim();
				CheckBox chk_detail = (CheckBox) view
						.findViewById(R.id.chk_busi_detail);

				// The first row in arrListRooms is the main room, whether or not its checkbox is
				// ticked.
				String is_main = "0";
				if (i == 0) {
					is_main = "1";
				}

				String str_os = "已入住";
				String str_os_code = "S";
				// "yuding" gives code R and any other type gives S. A status code already stored
				// on the row by afterOrder takes priority over both, and a room added to a stored
				// order takes that of the order's first stored room.
				if (type.equals("yuding")) {
					str_os = "预订中";
					str_os_code = "R";
				} else if (type.equals("ruzhu")) {
					str_os = "已入住";
					str_os_code = "S";
				}
				TextView tv_orderstatus = (TextView) view
						.findViewById(R.id.tv_busi_orderstatus);
				TextView tv_statuscode = (TextView) view
						.findViewById(R.id.tv_busi_statuscode);
				String str_orderstatus = tv_orderstatus.getText().toString()
						.trim();
				String str_statuscode = tv_statuscode.getText().toString()
						.trim();
				if (!str_statuscode.equals("")) {
					str_os = str_orderstatus;
					str_os_code = str_statuscode;
				} else if (!firstStatusCode.equals("")) {
					str_os = firstStatus;
					str_os_code = firstStatusCode;
				}
				String str_detailid = tv_detailid.getText().toString().trim();
				String str_isdeleted = tv_isdeleted.getText().toString().trim();
				// A new order sends detail id "0" and IsDeleted "1" for every row, whatever the
				// hidden views hold.
				if (extra_orderid.equals("")) {
					str_detailid = "0";
					str_isdeleted = "1";
				}

				TextView tv_isdangtiantui = (TextView) view
						.findViewById(R.id.tv_busi_isdangtiantui);
				String str_isdangtiantui = tv_isdangtiantui.getText().toString()
						.trim();

				// CheckOutDate is the day after the last night: start D with "3晚" gives D+3. A
				// same-day flag from afterOrder together with one night keeps it at D.
				String checkOutDate = getEndDateTrue(str_sdate, str_jiwan);
				if ((str_isdangtiantui.equals("1")) && (i_jiwan == 1)) {
					// 当天退房
					checkOutDate = str_sdate;
				}

				DetailEntity.put("id", str_detailid);
				if ((!action_now.equals(action_checkout))
						&& (!action_now.equals(action_delete))) {
					DetailEntity.put("IsDeleted", str_isdeleted);
					DetailEntity.put("IsMain", is_main);
					DetailEntity.put("CheckInDate", str_sdate);
					DetailEntity.put("CheckOutDate", checkOutDate);
					DetailEntity.put("RoomTypeId", str_roomtypeid);
					DetailEntity.put("RoomTypeName", str_room_name);
					DetailEntity.put("RoomNo", str_room_no);
					DetailEntity.put("OrderAmount", str_price);
					DetailEntity.put("OrderStatus", str_os);
					DetailEntity.put("OrderStatusCode", str_os_code);
				}
				// orderentity takes its room fields from index 0 only, and its id is
				// extra_orderid, or "0" for a new order.
				if (i == 0) {
					String entityid = "0";
					if (!extra_orderid.equals("")) {
						entityid = extra_orderid;
					}
					orderentity.put("id", entityid);
					orderentity.put("RoomTypeId", str_roomtypeid);
					orderentity.put("RoomTypeName", str_room_name);
					orderentity.put("RoomNo", str_room_no);
					orderentity.put("MemberNo", "");
					orderentity.put("MemberType", "");
				}
				// 每晚的房价
				int i_e_price = i_i_price / i_jiwan;
				for (int j = 0; j < i_jiwan; j++) {
					JSONObject jsonPrice = new JSONObject();
					String price_date = getEndDateTrue(str_sdate, j + "晚");
					jsonPrice.put("RoomPrice", i_e_price + "");
					jsonPrice.put("PriceDate", price_date);
					jsonPrice.put("Week",
							DateUtil.getWeek(price_date) + "");
					PriceList.put(j, jsonPrice);
				}
				// 添加入住用户信息
				String str_userlists = tv_userlists.getText().toString().trim();
				// The main guest is taken from the row's own fields and always placed at index 0
				// with IsMain "1".
				JSONObject jsonCustom = new JSONObject();
				jsonCustom.put("GuestName", str_username);
				jsonCustom.put("CerNo", str_card);
				jsonCustom.put("CerType", str_cardid);
				jsonCustom.put("Tephone", str_userphone);
				jsonCustom.put("IsMain", "1");
				CustmoerList.put(0, jsonCustom);
				// 其他用户信息列表
				if (!str_userlists.equals("")) {
					JSONArray jsonArrayUsers = new JSONArray(str_userlists);
					if (jsonArrayUsers.length() > 1) {
						// userlists holds the list from the add-user screen, whose entry 0 is the
						// main guest already placed above; entries from index 1 are copied with
						// IsMain "0" at the same index, and a list of one adds nothing.
						for (int j = 0; j < jsonArrayUsers.length(); j++) {
							if (j > 0) {
								String GuestName = jsonArrayUsers
										.getJSONObject(j)
										.getString("GuestName");
								String CerNo = jsonArrayUsers.getJSONObject(j)
										.getString("CerNo");
								String CerType = jsonArrayUsers.getJSONObject(j)
										.getString("CerType");
								String Tephone = jsonArrayUsers.getJSONObject(j)
										.getString("Tephone");
								jsonArrayUsers.getJSONObject(j)
										.getString("IsMain");
								JSONObject jsonCustom2 = new JSONObject();
								jsonCustom2.put("GuestName", GuestName);
								jsonCustom2.put("CerNo", CerNo);
								jsonCustom2.put("CerType", CerType);
								jsonCustom2.put("Tephone", Tephone);
								jsonCustom2.put("IsMain", "0");
								CustmoerList.put(j, jsonCustom2);
							}
						}
					}
				}
				JSONObject jsonDetail = new JSONObject();
				jsonDetail.put("DetailEntity", DetailEntity);
				if ((!action_now.equals(action_checkout))
						&& (!action_now.equals(action_delete))) {
					jsonDetail.put("PriceList", PriceList);
					jsonDetail.put("CustmoerList", CustmoerList);
				}

				// For an existing order only checked rows are put.
				if (extra_orderid.equals("")) {
					orderdetail.put(i, jsonDetail);
				} else if (chk_detail.isChecked() == true) {
					i_checked_num++;
					orderdetail.put(jsonDetail);
				}

			}

			// An existing order needs at least one checked row, whatever the action.
			if (!extra_orderid.equals("")) {
				if (i_checked_num == 0) {
					Toast.makeText(NewBusiActivity.this, "请选择至少一项", App.TOAST)
							.show();
					return null;
				}
			}

			// Order-level fields come from the shared header views once the room loop has
			// finished.
			String str_yejiguishu = tv_yejiguishu.getText().toString().trim();
			orderentity.put("PerBelong", str_yejiguishu);
			orderentity.put("Colors", "");
			orderentity.put("OrderType", str_order_type);
			orderentity.put("Remark", et_order_beizhu.getText().toString()
					.trim());
			orderentity.put("BizSource", tv_laiyuan.getText().toString()
					.trim());
			orderentity.put("BizSourceCode", tv_laiyuanid.getText().toString()
					.trim());

			for (int i = 0; i < i_price_count; i++) {
				View view = arrListPrice.get(i);

				TextView tv_shoukuan = (TextView) view
						.findViewById(R.id.tv_busi_shoukuan);
				String str_shoukuan = tv_shoukuan.getText().toString().trim();
				TextView tv_zhifu = (TextView) view
						.findViewById(R.id.tv_busi_zhifufangshi);
				String str_zhifu = tv_zhifu.getText().toString().trim();
				EditText et_amount = (EditText) view
						.findViewById(R.id.et_busi_amount);
				String str_amount = et_amount.getText().toString().trim();
				EditText et_caiwu = (EditText) view
						.findViewById(R.id.et_busi_caiwu);
				String str_caiwu = et_caiwu.getText().toString().trim();
				TextView tv_skid = (TextView) view
						.findViewById(R.id.tv_busi_shoukuanid);
				TextView tv_sk_zh = (TextView) view
						.findViewById(R.id.tv_busi_shoukuan_zhihui);
				String str_sk_zh = tv_sk_zh.getText().toString().trim();

				// Rows loaded from the server (marker "1") and rows with no amount are left out,
				// so only new payments are sent. An F row sends its amount as fee with amount "0";
				// an R row sends a negative amount, so 30 becomes "-30".
				if (!(str_sk_zh.equals("1")) && !str_amount.equals("")) {
					String str_skid = tv_skid.getText().toString().trim();
					String str_fee = "0";
					if (str_skid.equals("F")) {
						str_fee = str_amount;
						str_amount = "0";
					} else if (str_skid.equals("R")) {
						str_amount = "-" + str_amount;
					}

					JSONObject jsonAmount = new JSONObject();
					jsonAmount.put("accounttypaname", str_shoukuan);
					jsonAmount.put("amounttype", str_skid);
					jsonAmount.put("fee", str_fee);
					jsonAmount.put("amount", str_amount);
					jsonAmount.put("paytypename", str_zhifu);
					jsonAmount.put("remark", str_caiwu);
					amountlist.put(jsonAmount);
				}

			}

			// redminlist always carries exactly one entry of empty strings.
			JSONObject jsonRedmin = new JSONObject();
			jsonRedmin.put("ReMindType", "");
			jsonRedmin.put("ReMindTime", "");
			jsonRedmin.put("ReMindContext", "");
			redminlist.put(0, jsonRedmin);

			jsonOrders.put("orderentity", orderentity);
			jsonOrders.put("orderdetail", orderdetail);
			if ((!action_now.equals(action_checkout))
					&& (!action_now.equals(action_delete))) {
				jsonOrders.put("amountlist", amountlist);
				jsonOrders.put("redminlist", redminlist);
			}

			return jsonOrders;
		} catch (Exception ex) {
			LogUtil.d(TAG + "_submitOrder", ex.toString());
			Toast.makeText(NewBusiActivity.this, "房间或金额填写有误，请检查", App.TOAST).show();
		}
		return null;
	}

	/**
	 * Returns the date of the last night: start plus count minus 1 days, so "1晚" gives the start
	 * itself and "3晚" gives start + 2. A day past month end rolls into the next month under
	 * Calendar's default lenient handling. Used for room-price requests.
	 */
	private String getEndDate(String startDate, String jiwan) {
		Calendar calE = Calendar.getInstance();
		Calendar calS = DateUtil.getCalendar(startDate);
		String s_jiwan = jiwan.substring(0, jiwan.indexOf("晚"));
		LogUtil.d(TAG + "_getEndDate", s_jiwan);
		int i_jiwan = Integer.parseInt(s_jiwan);
		calE.set(calS.YEAR, calS.get(calS.YEAR));
		calE.set(calS.MONTH, calS.get(calS.MONTH));
		calE.set(calS.DATE, calS.get(calS.DATE) + i_jiwan - 1);
		String endDate = DateUtil.getStandardDate(calE);
		return endDate;
	}

	/**
	 * Same parsing as getEndDate but adds the full count, giving the checkout day: "3晚" gives
	 * start + 3 and "0晚" the start itself, which submitOrder relies on to date each night.
	 */
	private String getEndDateTrue(String startDate, String jiwan) {
		Calendar calE = Calendar.getInstance();
		Calendar calS = DateUtil.getCalendar(startDate);
		String s_jiwan = jiwan.substring(0, jiwan.indexOf("晚"));
		LogUtil.d(TAG + "_getEndDate", s_jiwan);
		int i_jiwan = Integer.parseInt(s_jiwan);
		calE.set(calS.YEAR, calS.get(calS.YEAR));
		calE.set(calS.MONTH, calS.get(calS.MONTH));
		calE.set(calS.DATE, calS.get(calS.DATE) + i_jiwan);
		String endDate = DateUtil.getStandardDate(calE);
		return endDate;
	}

	public void BeforeData() {
		if (qDialog == null) {
			qDialog = new SolravikLoadingDialog(NewBusiActivity.this,
					R.layout.solravik_loading_dialog, R.style.FullHeightDialog);
			qDialog.show();
		}
		// action_now still holds the previous request's action here, because each task sets it
		// only when its reply arrives. The dialog is created and shown on the first call.
		// After that it is shown again only when that earlier action is one of those listed.
		if ((action_now.equals(action_get_roomno))
				|| (action_now.equals(action_get_jiwan))

				|| (action_now.equals(action_insert))
				|| (action_now.equals(action_checkin))
				|| (action_now.equals(action_checkout))
				|| (action_now.equals(action_delete))
				|| (action_now.equals(action_deletelidian))
				|| (action_now.equals(action_update))
				|| (action_now.equals(action_delete_fa))) {
			qDialog.show();
		}
	}

	/**
	 * Dispatches a BusiTask reply by action_now. On code "0" each branch stores its list, and most
	 * start the next request: card types, channels, payment items (first time only), payment
	 * methods, staff, rooms (new order with a start date), price. Any other code, or no code,
	 * shows the reply's message, and parse errors are only logged.
	 */
	private void AfterDataBusi(String returnMsg) {
		try {
			JSONObject jsonObject = new JSONObject(returnMsg);
			if (jsonObject.has("code")) {
				String code = jsonObject.getString("code");
				if (code.equals("0")) {
					if (action_now.equals(action_get_keyvalue)) {
						LogUtil.d(TAG + "_after", action_now);
						JSONArray result = new JSONArray();
						JSONArray jsonArray = jsonObject
								.getJSONArray("result");
						// Card type names come from vname and their ids from vcode, at matching
						// indexes.
						strCardTypes = new String[jsonArray.length()];
						strCardTypeIds = new String[jsonArray.length()];
						for (int i = 0; i < jsonArray.length(); i++) {
							strCardTypes[i] = jsonArray.getJSONObject(i)
									.getString("vname");
							strCardTypeIds[i] = jsonArray.getJSONObject(i)
									.getString("vcode");
						}
						BusiTask busiTask = new BusiTask();
						busiTask.execute(action_get_from, "", "", "");
					} else if (action_now.equals(action_get_from)) {

						JSONArray result = new JSONArray();
						JSONArray jsonArray = jsonObject
								.getJSONArray("result");
						strFromTypes = new String[jsonArray.length()];
						strFromTypeIds = new String[jsonArray.length()];
						for (int i = 0; i < jsonArray.length(); i++) {
							strFromTypes[i] = jsonArray.getJSONObject(i)
									.getString("channelname");
							strFromTypeIds[i] = jsonArray.getJSONObject(i)
									.getString("id");
						}
						// The payment-item request starts only on the first channel reply, so any
						// later channel reply does not restart the rest of the chain.
						if (i_load_shoukuan == 1) {
							i_load_shoukuan++;
							BusiTask busiTask = new BusiTask();
							busiTask.execute(action_get_shoukuanleixing, "", "",
									"");
						}

					} else if (action_now.equals(action_get_shoukuanleixing)) {
						JSONArray result = new JSONArray();
						JSONArray jsonArray = jsonObject
								.getJSONArray("result");
						// Three fixed entries surround the n server items, giving n+3 slots: P at
						// 0, D at 1, F at 2 to n+1 and R at n+2. With two items R sits at index 4.
						strShoukuans = new String[jsonArray.length() + 3];
						strShoukuanIds = new String[jsonArray.length() + 3];

						strShoukuans[0] = "收款";
						strShoukuanIds[0] = "P";
						strShoukuans[1] = "收押金";
						strShoukuanIds[1] = "D";
						for (int i = 2; i < jsonArray.length() + 2; i++) {
							strShoukuans[i] = jsonArray.getJSONObject(i - 2)
									.getString("projectname");
							strShoukuanIds[i] = "F";
						}

						strShoukuans[jsonArray.length() + 2] = "退款";
						strShoukuanIds[jsonArray.length() + 2] = "R";

						BusiTask busiTask = new BusiTask();
						busiTask.execute(action_get_payment, "", "", "");

					} else if (action_now.equals(action_get_payment)) {
						JSONArray result = new JSONArray();
						JSONArray jsonArray = jsonObject
								.getJSONArray("result");
						strZhifus = new String[jsonArray.length()];
						for (int i = 0; i < jsonArray.length(); i++) {
							strZhifus[i] = jsonArray.getJSONObject(i)
									.getString("payname");
						}
						BusiTask busiTask = new BusiTask();
						busiTask.execute(action_get_yuangong, "", "", "");
					} else if (action_now.equals(action_get_yuangong)) {
						JSONArray result = new JSONArray();
						JSONArray jsonArray = jsonObject
								.getJSONArray("result");
						strYuangong = new String[jsonArray.length()];
						for (int i = 0; i < jsonArray.length(); i++) {
							strYuangong[i] = jsonArray.getJSONObject(i)
									.getString("empname");
						}
						// Only a new order asks for rooms here, sending orderid_my ("0" unless
						// given) as Id.
						if (extra_orderid.equals("")) {
							if (!strStartDate.equals("")) {
								BusiTask busiTask = new BusiTask();
								busiTask.execute(action_get_roomno,
										strStartDate, "", orderid_my);
							}
						}

					} else if (action_now.equals(action_get_roomno)) {
						JSONArray result = new JSONArray();
						JSONArray jsonArray = jsonObject
								.getJSONArray("result");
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
							intRegDays[i] = jsonArray.getJSONObject(i).getInt(
									"regday");
							strRoomShow[i] = strRoomNos[i] + "（"
									+ strRoomTypes[i] + "）";
						}
						LogUtil.d(TAG + "_after", action_now);
						// Without nStatus, index 0 of the reply is read, so an empty result
						// throws; the catch logs it and no price is requested.
						if (i_load_room == 1 && extra_orderid.equals("")) {
							i_load_room++;
							if (extra_orderid.equals("")) {
								if (this.nStatus == null) {
									str_quick_room = strRoomShow[0];
									str_quick_roomtypeid = strRoomTypeIds[0];
									tv_quick_room.setText(str_quick_room);
									tv_quick_roomtypeid
											.setText(str_quick_roomtypeid);
								}
								// Either way the price asked for is one night from strStartDate,
								// and the reply lands in tv_curr_price, which at this point
								// normally points at the newest row.
								if (this.nStatus != null) {
									String s_jiwan = "1晚";
									String s_edate = getEndDate(strStartDate,
											s_jiwan);
									String s_fid = nStatus.getAddRoomTypeid();
									BusiTask busiTask = new BusiTask();
									busiTask.execute(action_get_roomprice,
											strStartDate, s_edate, s_fid);

								} else {
									String s_jiwan = "1晚";
									String s_edate = getEndDate(strStartDate,
											s_jiwan);
									String s_fid = strRoomTypeIds[0];
									BusiTask busiTask = new BusiTask();
									busiTask.execute(action_get_roomprice,
											strStartDate, s_edate, s_fid);

								}
							}
						} else {
							LogUtil.d(TAG + "_after1", i_load_room + "");
							// Later replies open a room picker; a choice writes room and type into
							// the tapped row and requests that type's price for the row's date and
							// jiwan.
							new AlertDialog.Builder(this).setTitle("选择房间")
									.setItems(strRoomShow,
											new DialogInterface.OnClickListener() {

												public void onClick(
														DialogInterface dialog,
														int which) {
													tv_clicked_room
															.setText(strRoomShow[which]);
													tv_clicked_roomtypeid
															.setText(strRoomTypeIds[which]);
													which_clicked_room = which;
													String s_jiwan = tv_curr_jiwan
															.getText()
															.toString()
															.trim();
													String s_sdate = tv_curr_date
															.getText()
															.toString()
															.trim();
													String s_edate = getEndDate(
															s_sdate, s_jiwan);
													String s_fid = strRoomTypeIds[which];
													BusiTask busiTask = new BusiTask();
													busiTask.execute(
															action_get_roomprice,
															s_sdate, s_edate,
															s_fid);

												}
											}).show();
							LogUtil.d(TAG + "_after2", which_clicked_room + "");

						}

					} else if (action_now.equals(action_get_jiwan)) {
						JSONArray result = new JSONArray();
						JSONArray jsonArray = jsonObject
								.getJSONArray("result");
						// The tapped row's room text is matched against each result, and the
						// match's regday sets how many choices appear; with no match only "1晚" is
						// offered. A regday of 3 gives "1晚", "2晚", "3晚".
						String str_jiwan_room = tv_clicked_jiwan_room.getText()
								.toString().trim();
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
							intRegDays[i] = jsonArray.getJSONObject(i).getInt(
									"regday");
							strRoomShow[i] = strRoomNos[i] + "（"
									+ strRoomTypes[i] + "）";
							if (str_jiwan_room.equals(strRoomShow[i])) {
								LogUtil.d(TAG + "_" + action_get_jiwan,
										str_jiwan_room);
								all_jiwan = intRegDays[i];
							}
						}

						final String[] strJiwan = new String[all_jiwan];
						for (int i = 0; i < all_jiwan; i++) {
							strJiwan[i] = (i + 1) + "晚";
						}

						new AlertDialog.Builder(this).setTitle("选择几晚")
								.setItems(strJiwan,
										new DialogInterface.OnClickListener() {

											public void onClick(
													DialogInterface dialog,
													int which) {
												// A choice sets the row's jiwan, then requests the
												// price for the new span with the row's date and
												// type id.
												tv_clicked_jiwan
														.setText(strJiwan[which]);
												String s_jiwan = strJiwan[which];
												String s_sdate = tv_curr_date
														.getText().toString()
														.trim();
												String s_edate = getEndDate(
														s_sdate, s_jiwan);
												String s_fid = tv_curr_roomtypeid
														.getText().toString()
														.trim();
												BusiTask busiTask = new BusiTask();
												busiTask.execute(
														action_get_roomprice,
														s_sdate, s_edate, s_fid);
											}
										}).show();
					} else if (action_now.equals(action_get_roomprice)) {
						JSONArray result = new JSONArray();
						JSONArray jsonArray = jsonObject
								.getJSONArray("result");
						// Only the first result entry is used, and its nightly prices are summed:
						// 200 and 220 give 420.
						JSONArray jsonPrices = jsonArray.getJSONObject(0)
								.getJSONArray("roomtypeprice");
						int i_price = 0;
						for (int i = 0; i < jsonPrices.length(); i++) {
							i_price += jsonPrices.getJSONObject(i).getInt(
									"roomprice");
						}
						// For an existing order, loaded prices are kept until i_load_shoukuan
						// passes 1, which happens on the first channel reply; after that, price
						// replies overwrite them as for a new order.
						if (extra_orderid.equals("")) {
							tv_curr_price.setText(i_price + "");
						} else {
							if (i_load_shoukuan > 1) {
								tv_curr_price.setText(i_price + "");
							}
						}
						show_total_price();
					} else if (action_now.equals(action_get_info)) {
						// afterOrder rebuilds the rows before the reference chain starts, so card
						// type names are not loaded yet and afterOrder labels them with
						// getCardTypeByid.
						this.afterOrder(jsonObject);
						
						BusiTask busiTask = new BusiTask();
						busiTask.execute(action_get_keyvalue, "", "", "");
					} else if (action_now.equals(action_delete_fa)) {
						Toast.makeText(this, jsonObject.getString("message"),
								App.TOAST).show();
					}
				} else {
					// A non-zero code shows the server's message, and the chain does not continue
					// past this reply.
					Toast.makeText(this, jsonObject.getString("message"), App.TOAST)
							.show();
				}
			} else {
				Toast.makeText(this, jsonObject.getString("message"), App.TOAST)
						.show();
			}
		} catch (Exception ex) {
			LogUtil.d(TAG + "_after", ex.toString());
		}
	}

	/**
	 * Runs on the background thread: maps each action to its form parameters, posts with the token
	 * helper, and returns the body, or "hosterror" on any exception. Actions without a branch send
	 * an empty map. The three strings are reused per action: for room price, keyword is the end
	 * date; for payment delete, BeginTime is the payment id and keyword its order id.
	 */
	private String GetHttpDataBusi(String action, String BeginTime,
			String keyword, String Id) {
		Map<String, String> map = new HashMap<String, String>();
		if (action.equals(action_get_keyvalue)) {
			map.put("Keyword", "证件类型");
		} else if (action.equals(action_get_roomno)) {
			map.put("BeginTime", BeginTime);
			map.put("keyword", keyword);
			map.put("Id", Id);
		} else if (action.equals(action_get_jiwan)) {
			// jiwan has no endpoint of its own and posts to the room-number path with the same
			// parameters.
			action = "order/getRoomNoByTime";
			map.put("BeginTime", BeginTime);
			map.put("keyword", keyword);
			map.put("Id", Id);
		} else if (action.equals(action_get_roomprice)) {
			map.put("BeginTime", BeginTime);
			map.put("endTime", keyword);
			map.put("Id", Id);
		} else if (action.equals(action_get_shoukuanleixing)) {
			map.put("Types", "2");
		} else if (action.equals(action_get_payment)) {

		} else if (action.equals(action_get_info)) {
			map.put("Id", extra_orderid);
		} else if (action.equals(action_delete_fa)) {
			map.put("id", BeginTime);
			map.put("orderid", keyword);
		}
		String url = "https://pms.example/" + action;
		LogUtil.d(TAG + "_url", HttpManager.GetFullUrl(map, url));
		String result = "";
		try {
			result = HttpManager.postRequestToken(this, url, map);
			LogUtil.d(TAG + "_result", result);
		} catch (Exception e) {
			result = "hosterror";
			LogUtil.e(TAG + "_http", e.toString());
		}
		return result;
	}

	// 实现OnDateSetListener监听器
	DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {
		// 实现OnDateSet方法,该方法带有year,monthOfYear,dayOfMonth三个参数
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			LogUtil.d(TAG, "-------------" + year + " " + monthOfYear + "  "
					+ dayOfMonth);
			String strMonth = "";
			String strDay = "";
			// monthOfYear is zero-based: 8 becomes "09" and 9 becomes "10"; days below 10 get a
			// leading zero, so the text matches yyyy-MM-dd.
			if (monthOfYear < 9) {
				strMonth = "0" + (monthOfYear + 1);
			} else {
				strMonth = (monthOfYear + 1) + "";
			}
			if (dayOfMonth < 10) {
				strDay = "0" + (dayOfMonth);
			} else {
				strDay = dayOfMonth + "";
			}
			// Only a date other than the tapped row's own updates the row and asks for a new
			// price; picking the row's date again does nothing.
			if (!tv_clicked_date.getText().toString().equals(year + "-" + strMonth + "-" + strDay)) {
				chooseDate = year + "-" + strMonth + "-" + strDay;
				chooseYear = year + "";
				chooseMonth = strMonth;
				chooseDay = strDay;
				tv_clicked_date.setText(chooseDate);
				// The new date keeps the row's jiwan and type id, stored by the date click, for
				// the price request.
				String s_jiwan = tv_curr_jiwan.getText().toString().trim();
				String s_sdate = chooseDate;
				String s_edate = getEndDate(s_sdate, s_jiwan);
				String s_fid = tv_curr_roomtypeid.getText().toString().trim();
				BusiTask busiTask = new BusiTask();
				busiTask.execute(action_get_roomprice, s_sdate, s_edate, s_fid);
			}
		}
	};

	/**
	 * Builds the picker from chooseYear, chooseMonth (made zero-based) and chooseDay, which must
	 * all hold digits; any other id goes to the base class.
	 */
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 1:
			LogUtil.d("Test", "--------start---------->");
			return new DatePickerDialog(this, // 上下文
					onDateSetListener,
					// 指定DatePickerDialog的OnDateSetListener监听器
					Integer.parseInt(chooseYear),
					// 指定对话框内日期控件中年的内容
					Integer.parseInt(chooseMonth) - 1,
					// 指定对话框内日期控件中月的内容
					Integer.parseInt(chooseDay));
			// 指定对话框内日期控件中日的内容
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Only the add-user request is handled; the result code is not checked, so any returned
	 * CustmoerList extra updates the row stored in the tv_ckd fields.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case request_code_add_user:
			LogUtil.d(TAG + "_onResult", "1");
			if (data != null) {
				Bundle extras = data.getExtras();
				if (extras != null) {
					if (extras.containsKey("CustmoerList")) {
						LogUtil.d(TAG + "_onResult", "2");
						String userlists = extras.getString("CustmoerList");
						afterAdduser(userlists);
					}
				}

			}
			break;
		}
	}

	/**
	 * Unlike BeforeData, shows the dialog on every order submit.
	 */
	public void BeforeDataOrder() {
		if (qDialog == null) {
			qDialog = new SolravikLoadingDialog(NewBusiActivity.this,
					R.layout.solravik_loading_dialog, R.style.FullHeightDialog);
		}
		qDialog.show();
	}

	/**
	 * Every successful order action returns RESULT_OK and closes the screen. A reply that is not
	 * JSON is logged and shown as an unknown result.
	 */
	private void AfterDataOrder(String returnMsg) {
		try {
			JSONObject jsonObject = new JSONObject(returnMsg);
			if (jsonObject.has("code")) {
				String code = jsonObject.getString("code");
				if (code.equals("0")) {
					if (action_now.equals(action_insert)) {

						jsonObject.getString("result");
						Toast.makeText(this, jsonObject.getString("message"),
								App.TOAST).show();
						setResult(RESULT_OK);
						this.finish();
					} else if (action_now.equals(action_update)) {
						Toast.makeText(this, jsonObject.getString("message"),
								App.TOAST).show();
						setResult(RESULT_OK);
						this.finish();
					} else if (action_now.equals(action_checkin)) {
						Toast.makeText(this, jsonObject.getString("message"),
								App.TOAST).show();
						setResult(RESULT_OK);
						this.finish();
					} else if (action_now.equals(action_checkout)) {
						Toast.makeText(this, jsonObject.getString("message"),
								App.TOAST).show();
						setResult(RESULT_OK);
						this.finish();
					} else if (action_now.equals(action_delete)) {
						Toast.makeText(this, jsonObject.getString("message"),
								App.TOAST).show();
						setResult(RESULT_OK);
						this.finish();
					} else if (action_now.equals(action_deletelidian)) {
						Toast.makeText(this, jsonObject.getString("message"),
								App.TOAST).show();
						setResult(RESULT_OK);
						this.finish();
					}
				} else {
					Toast.makeText(this, jsonObject.getString("message"), App.TOAST)
							.show();
				}
			} else {
				Toast.makeText(this, jsonObject.getString("message"), App.TOAST)
						.show();
			}
		} catch (Exception ex) {
			LogUtil.d(TAG + "_afterOrder", ex.toString());
			Toast.makeText(this, "提交结果未知，请刷新后查看", App.TOAST).show();
		}
	}

	/**
	 * action_order is read on the background thread. The empty map only serves to build the logged
	 * URL.
	 */
	private String GetHttpDataOrder(JSONObject jsonObject) {
		Map<String, String> map = new HashMap<String, String>();
		String action = action_order;
		String url = "https://pms.example/" + action;
		LogUtil.d(TAG + "_url", HttpManager.GetFullUrl(map, url));
		String result = "";
		try {
			// The order JSON is sent as the body through the token JSON helper, and any failure
			// returns "hosterror" as in GetHttpDataBusi.
			result = HttpManager.postRequestTokenJson(this, url, jsonObject);
			LogUtil.d(TAG + "_result", result);
		} catch (Exception e) {
			result = "hosterror";
			LogUtil.e(TAG + "_http", e.toString());
		}
		return result;
	}

	/**
	 * Runs one GetHttpDataBusi call with four strings: action, BeginTime, keyword, Id. The action
	 * is stored in doInBackground and copied to action_now in onPostExecute, so AfterDataBusi
	 * handles the reply under the action that produced it.
	 */
	private class BusiTask extends AsyncTask<String, Void, String> {

		private String action;

		@Override
		protected void onPreExecute() {
			BeforeData();
		}

		@Override
		protected String doInBackground(String... params) {
			action = params[0];
			return GetHttpDataBusi(params[0], params[1], params[2], params[3]);
		}

		@Override
		protected void onPostExecute(String returnMsg) {
			if (qDialog != null)
				qDialog.dismiss();
			action_now = action;

			// "hosterror" from the helper means the request failed; the shared failure toast is
			// shown and no handler runs, so a chain stops at this request.
			if (!returnMsg.equals("hosterror")
					&& (returnMsg != "hosterror")) {
				AfterDataBusi(returnMsg);
			} else {
				Toast.makeText(NewBusiActivity.this,
						getString(R.string.request_failed), App.TOAST).show();
			}
		}
	}

	/**
	 * Copies action_now in onPreExecute, so the button must set it before execute; it hands the
	 * action to GetHttpDataOrder through action_order and restores action_now before
	 * AfterDataOrder runs.
	 */
	private class OrderTask extends AsyncTask<JSONObject, Void, String> {

		private String action;

		@Override
		protected void onPreExecute() {
			action = action_now;
			BeforeDataOrder();
		}

		@Override
		protected String doInBackground(JSONObject... params) {
			action_order = action;
			return GetHttpDataOrder(params[0]);
		}

		@Override
		protected void onPostExecute(String returnMsg) {
			if (qDialog != null)
				qDialog.dismiss();
			action_now = action;

			if (!returnMsg.equals("hosterror")
					&& (returnMsg != "hosterror")) {
				AfterDataOrder(returnMsg);
			} else {
				Toast.makeText(NewBusiActivity.this,
						getString(R.string.request_failed), App.TOAST).show();
			}
		}
	}

	/**
	 * Rebuilds the screen from the stored order: clears the room layout, adds a filled row for
	 * each detail not marked "D", then replaces the payment rows with read-only ones and fills the
	 * order-level views. A missing key throws JSONException, which AfterDataBusi catches and logs.
	 */
	private void afterOrder(JSONObject jsonObject) throws JSONException {
		JSONObject jsonDetail = new JSONObject();

		JSONObject orderentity = jsonObject.getJSONObject("result")
				.getJSONObject("orderentity");
		JSONArray orderdetail = jsonObject.getJSONObject("result")
				.getJSONArray("orderdetail");
		LogUtil.d(TAG + "_after1", "1");
		LinearLayout line_rooms = (LinearLayout) findViewById(R.id.line_busi_all_room);
		line_rooms.removeAllViews();
		for (int i = 0; i < orderdetail.length(); i++) {

			jsonDetail = orderdetail.getJSONObject(i);
			// isdeleted is copied into the hidden view and submitOrder sends it back as IsDeleted.
			int isdeleted = jsonDetail.getInt("isdeleted");

			JSONObject detailentity = jsonDetail.getJSONObject("detailentity");
			OrderDetail orderDetail = new OrderDetail(detailentity);
			if (orderDetail.getOrderstatuscode().equals("D")) {
				continue;
			}
			View view = addRoom();
			LinearLayout line_del = (LinearLayout) view
					.findViewById(R.id.line_busi_del_room);
			TextView tv_fangjianshu = (TextView) view
					.findViewById(R.id.tv_busi_fangjianshu);
			TextView tv_detailid = (TextView) view
					.findViewById(R.id.tv_busi_detail_id);
			TextView tv_isdeleted = (TextView) view
					.findViewById(R.id.tv_busi_isdeleted);
			TextView tv_fangxing = (TextView) view.findViewById(R.id.tv_busi_room);
			TextView tv_fangxingid = (TextView) view
					.findViewById(R.id.tv_busi_roomtypeid);
			EditText tv_phone = (EditText) view
					.findViewById(R.id.et_busi_userphone);
			EditText tv_name = (EditText) view
					.findViewById(R.id.et_busi_username);
			EditText tv_card = (EditText) view.findViewById(R.id.et_busi_card);
			TextView tv_cardtype = (TextView) view
					.findViewById(R.id.tv_busi_cardtype);
			TextView tv_cardtypeid = (TextView) view
					.findViewById(R.id.tv_busi_cardtypeid);
			TextView tv_from = (TextView) view.findViewById(R.id.tv_busi_from);
			TextView tv_ruzhudate = (TextView) view
					.findViewById(R.id.tv_busi_ruzhudate);
			EditText tv_jiage = (EditText) view.findViewById(R.id.tv_busi_jine);
			TextView tv_jiwan = (TextView) view
					.findViewById(R.id.tv_busi_zhujiwan);
			TextView tv_usernums = (TextView) view
					.findViewById(R.id.tv_busi_user_nums);
			TextView tv_userlists = (TextView) view
					.findViewById(R.id.tv_busi_userlists);

			TextView tv_statuscode = (TextView) view
					.findViewById(R.id.tv_busi_statuscode);
			TextView tv_orderstatus = (TextView) view
					.findViewById(R.id.tv_busi_orderstatus);
			tv_statuscode.setText(orderDetail.getOrderstatuscode());
			tv_orderstatus.setText(orderDetail.getOrderstatus());
			// The first row kept sets firstStatus; submitOrder gives that status to rows without
			// one of their own, such as rooms added afterwards.
			if (firstStatusCode.equals("")) {
				firstStatus = orderDetail.getOrderstatus();
				firstStatusCode = orderDetail.getOrderstatuscode();
			}
			// 控制checkbox的显示
			CheckBox chk_detail = (CheckBox) view
					.findViewById(R.id.chk_busi_detail);
			// For checkout, delete and check-in the rows show checkboxes and cannot be added or
			// removed; submitOrder then sends only the checked rows.
			if (extra_function.equals("tuifang")) {
				chk_detail.setVisibility(View.VISIBLE);
				line_add_room.setVisibility(View.GONE);
				line_del.setVisibility(View.GONE);
			} else if (extra_function.equals("shanchu")) {
				chk_detail.setVisibility(View.VISIBLE);// 删除一些订单详情的操作
				line_add_room.setVisibility(View.GONE);
				line_del.setVisibility(View.GONE);
			} else if (extra_function.equals("banruzhu")) {
				chk_detail.setVisibility(View.VISIBLE);
				line_add_room.setVisibility(View.GONE);
				line_del.setVisibility(View.GONE);
			} else {
				chk_detail.setVisibility(View.GONE);
			}

			// Labels use i+1 over all details, so a skipped "D" detail leaves a gap; addRoom's own
			// label is overwritten here.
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
			tv_cardtype.setText(getCardTypeByid(orderDetail.getGuestcertype()));
			tv_from.setText(orderentity.getString("bizsource"));
			tv_usernums.setText(orderDetail.getGuestcount());
			tv_userlists.setText(jsonDetail.getJSONArray("custmoerlist")
					.toString());
			// Dates arrive as strings whose first ten characters are yyyy-MM-dd.
			String str_sdate = orderDetail.getCheckindate().substring(0, 10);
			String str_edate = orderDetail.getCheckoutdate().substring(0, 10);
			tv_ruzhudate.setText(str_sdate);

			// The night count is the days between check-in and checkout. Zero means same-day
			// checkout: the flag is set and one night shown, which submitOrder turns back into a
			// checkout equal to the check-in.
			int i_days = DateUtil.daysBetween(DateUtil.getCalendar(str_sdate),
					DateUtil.getCalendar(str_edate));
			TextView tv_isdangtiantui = (TextView) view
					.findViewById(R.id.tv_busi_isdangtiantui);
			if (i_days == 0) { // 表示当天退房
				LogUtil.d(TAG + "_isdangtiantui", "1");
				tv_isdangtiantui.setText("1");
				i_days = 1;
			}
			tv_jiwan.setText(i_days + "晚");
			// Setting the price fires the row's TextWatcher, so totals update as rows are filled.
			tv_jiage.setText(orderDetail.getOrderamount() + "");
			this.arrRoomAddView(view);
		}

		JSONArray jsonArrAmount = new JSONArray();
		jsonArrAmount = jsonObject.getJSONObject("result").getJSONArray(
				"amountlist");
		LinearLayout line_price = (LinearLayout) findViewById(R.id.line_busi_all_price);
		line_price.removeAllViews();
		if (jsonArrAmount.length() > 0) {
			line_price.setVisibility(View.VISIBLE);
			for (int i = 0; i < jsonArrAmount.length(); i++) {

				JSONObject jsonAmount = jsonArrAmount.getJSONObject(i);
				OrderAmount orderAmount = new OrderAmount(jsonAmount);

				View view = addPrice();
				TextView tv_shoukuan = (TextView) view
						.findViewById(R.id.tv_busi_shoukuan);
				TextView tv_shoukuanid = (TextView) view
						.findViewById(R.id.tv_busi_shoukuanid);
				EditText et_amount = (EditText) view
						.findViewById(R.id.et_busi_amount);
				TextView tv_paytype = (TextView) view
						.findViewById(R.id.tv_busi_zhifufangshi);
				EditText et_caiwu = (EditText) view
						.findViewById(R.id.et_busi_caiwu);
				TextView tv_shoukuan_zhihui = (TextView) view
						.findViewById(R.id.tv_busi_shoukuan_zhihui);
				LinearLayout line_item = (LinearLayout) view
						.findViewById(R.id.line_busi_price_item);
				TextView tv_delete_id = (TextView) view
						.findViewById(R.id.tv_busi_delete_id);
				TextView tv_delete_orderid = (TextView) view
						.findViewById(R.id.tv_busi_delete_orderid);

				// Marker "1" makes the row read-only: submitOrder skips it, show_total_price
				// counts a disabled R row as stored, and deleting it goes to the server.
				tv_shoukuan_zhihui.setText("1");
				tv_delete_id.setText(orderAmount.getId());
				tv_delete_orderid.setText(orderAmount.getOrderid());
				line_item.setBackgroundResource(R.drawable.xml_yuanjiao_baidi3);

				et_amount.setEnabled(false);
				tv_shoukuan.setEnabled(false);
				tv_paytype.setEnabled(false);
				et_caiwu.setEnabled(false);

				tv_shoukuan.setText(orderAmount.getAccounttypaname());
				tv_shoukuanid.setText(orderAmount.getAmounttype());
				tv_paytype.setText(orderAmount.getPaytypename());
				et_caiwu.setText(orderAmount.getRemark());
				String str_skid = orderAmount.getAmounttype();
				// F rows show the fee and all others the amount, matching how submitOrder splits F
				// amounts into fee.
				if (str_skid.equals("F")) {
					String s_fee = orderAmount.getFee() + "";
					et_amount.setText(s_fee);
				} else {
					String s_amount = orderAmount.getAmount() + "";
					et_amount.setText(s_amount);
				}

				line_price.addView(view);
				arrListPrice.add(view);

			}
		} else {
			// With no stored payments, one blank editable row is added so a new payment can be
			// entered.
			line_price.setVisibility(View.VISIBLE);
			View view = addPrice();
			line_price.addView(view);
			arrListPrice.add(view);
		}

		JSONObject jsonEntity = new JSONObject();
		jsonEntity = jsonObject.getJSONObject("result").getJSONObject(
				"orderentity");
		OrderEntity orderEntity = new OrderEntity(jsonEntity);
		TextView tv_guishu = (TextView) findViewById(R.id.tv_busi_yejiguishu);
		TextView tv_ly = (TextView) findViewById(R.id.tv_busi_laiyuan);
		TextView tv_lyid = (TextView) findViewById(R.id.tv_busi_laiyuanid);
		EditText et_beizhu = (EditText) findViewById(R.id.et_busi_beizhuxinxi);
		final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(et_beizhu.getWindowToken(), 0);
		tv_guishu.setText(orderEntity.getPerbelong());
		tv_ly.setText(orderEntity.getBizsource());
		tv_lyid.setText(orderEntity.getBizsourcecode());
		// An empty stored remark leaves the remark field as it is.
		if (!orderEntity.getRemark().equals("")) {
			et_beizhu.setText(orderEntity.getRemark());
		}
		show_total_price();

	}

	/**
	 * Takes the add-user screen's JSON list: entry 0 fills the stored row's main guest fields, the
	 * count goes to the guest number view and the whole list to the hidden list view for
	 * submitOrder. The card type label is looked up in strCardTypeIds and stays 身份证 when no id
	 * matches or the types are not loaded yet. An empty list changes nothing.
	 */
	private void afterAdduser(String userlists) {
		try {
			LogUtil.d(TAG + "_afterAdduser", userlists);
			if (!userlists.equals("")) {
				JSONArray jsonArray = new JSONArray(userlists);
				if (jsonArray.length() > 0) {
					String GuestName = jsonArray.getJSONObject(0).getString(
							"GuestName");
					String CerNo = jsonArray.getJSONObject(0).getString(
							"CerNo");
					String CerType = jsonArray.getJSONObject(0).getString(
							"CerType");
					String Tephone = jsonArray.getJSONObject(0).getString(
							"Tephone");
					jsonArray.getJSONObject(0).getString("IsMain");

					String leixing = "身份证";
					for (int i = 0; i < strCardTypeIds.length; i++) {
						if (CerType.equals(strCardTypeIds[i])) {
							leixing = strCardTypes[i];
						}
					}
					this.et_ckd_name.setText(GuestName);
					this.et_ckd_card.setText(CerNo);
					this.et_ckd_phone.setText(Tephone);
					this.tv_ckd_typeid.setText(CerType + "");
					this.tv_ckd_type.setText(leixing);
					this.tv_ckd_usernums.setText(jsonArray.length() + "");
					this.tv_ckd_userlists.setText(userlists);

				}
			}
		} catch (Exception ex) {
			LogUtil.d(TAG + "_afterAdduser", ex.toString());
		}
	}

	/**
	 * Fixed mapping used while the card types are not loaded: "0" to "3" each give their own
	 * label, and any other id gets the same label as "0".
	 */
	private String getCardTypeByid(String typeid) {
		return typeid.equals("0") ? "身份证" : (typeid.equals("1") ? "军官证"
				: (typeid.equals("2") ? "护照" : (typeid.equals("3") ? "其他"
						: "身份证")));
	}

}
