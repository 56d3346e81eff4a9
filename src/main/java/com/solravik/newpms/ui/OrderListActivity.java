/*
 * Shows a paged list of hotel orders that can be filtered by status tab or keyword, and lets the
 * user switch the current hotel. Tab changes, the search box's Enter key, a successful hotel
 * switch and reaching the list's end all set the shared query fields, then start an OrderTask.
 * That task shows the loading dialog, posts the fields in the background, and hands the reply to
 * AfterDataOrder. AfterDataOrder either replaces the list or appends to it, and moves pageIndex
 * forward. Picking a hotel updates the label at once and runs a ChangeTask; the choice is saved
 * only when the server confirms it, and otherwise the stored hotel is put back.
 */
package com.solravik.newpms.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solravik.newpms.App;
import com.solravik.newpms.NewStatus;
import com.solravik.newpms.R;
import com.solravik.newpms.adapter.HotelNameAdapter;
import com.solravik.newpms.http.HttpManager;
import com.solravik.newpms.util.BaseFunction;
import com.solravik.newpms.util.DateUtil;
import com.solravik.newpms.util.ListViewAdaptWidth;
import com.solravik.newpms.util.LogUtil;
import com.solravik.newpms.util.SolravikLoadingDialog;
import com.solravik.newpms.util.Utility;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderListActivity extends BaseActivity {

	private String TAG = "OrderListActivity";
	/**
	 * Endpoint path for the order query, passed as the AsyncTask argument and appended to the base
	 * URL in GetHttpDataOrder.
	 */
	private String action_get_orderlist = "order/getListById";
	/**
	 * Records the action of the latest request on the background thread, so AfterDataOrder parses
	 * only order-list replies.
	 */
	private String action_now = "order/getListById";

	/**
	 * Query fields sent with every order request; the status tabs change Types and OrderStatus,
	 * while OrderChannel keeps its initial value throughout this class.
	 */
	private String Types = "0";
	private String OrderStatus = "订单状态";
	private String OrderChannel = "所有渠道";
	private String Keyword = "";
	private String BeginTime = "";
	private String EndTime = "";

	/**
	 * Set to true only after the server confirms a hotel switch.
	 */
	private Boolean boolHotelHasChanged = false;
	private String currentHotelId = "";
	private String currentHotelName = "";
	private String currentHotelList = "";
	/**
	 * Hold the picked hotel until ChangeTask succeeds; only then are they written through
	 * BaseFunction.
	 */
	private String changeHotelId = "";
	private String changeHotelName = "";
	private String changeHotelList = "";
	/**
	 * Value of the "function" intent extra; it picks the tab that is checked first and so which
	 * filter the first request uses.
	 */
	private String extra_function = "";

	/**
	 * Next page to ask for; starts at 1 and is raised by AfterDataOrder after each reply while
	 * more pages remain.
	 */
	private int pageIndex = 1;
	/**
	 * Rows requested per page, sent as the PageSize parameter.
	 */
	private int pageSize = 25;
	private int pageCount = 1;
	private int totalCount = 0;
	private ListView lvOrders;
	/**
	 * The same array object the adapter holds, so later pages appended here show up after
	 * notifyDataSetChanged.
	 */
	private JSONArray jsonArrayOrders;
	private JSONArray jsonArrayHotel = new JSONArray();
	private HotelOrdersAdapter hotelOrdersAdapter;
	private LinearLayout line_none;
	private LinearLayout line_add;
	private RadioButton rdiAll;
	private RadioButton rdiYudao;
	private RadioButton rdiLidian;
	private RadioButton rdiZaidian;

	private int rowcount = 0;
	private boolean scrollFlag = false;
	/**
	 * True once the last page has arrived; it stops the scroll listener from asking for more.
	 */
	private boolean loadFinished = false;

	private int lastVisibleItemPosition = 0;
	public PopupWindow popupWindowAdd;
	public PopupWindow popupWindowHotel;
	private RelativeLayout inquiringMoreLayout;
	private LayoutInflater inflater_foot;
	private ListViewAdaptWidth lvPopup;
	private TextView tvHotelName;
	private HotelNameAdapter hotelNameAdapter;
	/**
	 * One loading dialog, created lazily and shared by OrderTask and ChangeTask.
	 */
	private SolravikLoadingDialog qDialog;

	private Calendar dateNow;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_list);

		LogUtil.d(TAG, "start");
		// All view wiring and the first data request happen in init.
		init();
	}

	private void init() {

		LinearLayout line_back = (LinearLayout) findViewById(R.id.line_btn_back);
		line_add = (LinearLayout) findViewById(R.id.line_btn_search);
		tvHotelName = (TextView) findViewById(R.id.tv_home_hotelname);
		line_none = (LinearLayout) findViewById(R.id.line_orders_none);

		// 返回
		line_back.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				// Both branches close the activity; boolHotelHasChanged does not change what
				// happens here.
				if (boolHotelHasChanged) {
					finish();
				} else {
					finish();
				}
			}
		});

		// function
		Intent mIntent = getIntent();
		if (mIntent != null) {
			Bundle extras = mIntent.getExtras();
			if (extras != null) {
				// Missing extras leave extra_function empty, which later selects the "all" tab.
				if (extras.containsKey("function")) {
					this.extra_function = extras.getString("function");
				}
			}
		}

		// hotel
		currentHotelName = BaseFunction.GetCurHotelName(this);
		currentHotelId = BaseFunction.GetCurHotelId(this);
		currentHotelList = BaseFunction.GetCurHotelList(this);

		// Must run after currentHotelList is read, because the hotel popup parses that string into
		// its list.
		initHotelPop();
		initAddPop();

		tvHotelName.setText(currentHotelName);
		line_add.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (popupWindowAdd.isShowing()) {
					popupWindowAdd.dismiss();
				} else {
					popupWindowAdd.showAtLocation(
							(View) findViewById(R.id.line_orders_main),
							Gravity.TOP, 50, 50); // 50指距离左和顶的间隔，可无视
					// Shows the dim overlay behind the popup; the popup's dismiss listener hides
					// it again.
					setBgTrans(View.VISIBLE);
				}
			}
		});

		tvHotelName.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (popupWindowHotel.isShowing()) {
					popupWindowHotel.dismiss();
				} else {
					popupWindowHotel.showAsDropDown(tvHotelName);
					setBgTrans(View.VISIBLE);
				}
			}
		});

		RadioGroup rdgOrders = (RadioGroup) findViewById(R.id.rdgOrders);
		rdiAll = (RadioButton) findViewById(R.id.rdi_all);
		rdiYudao = (RadioButton) findViewById(R.id.rdi_yudao);
		rdiLidian = (RadioButton) findViewById(R.id.rdi_lidian);
		rdiZaidian = (RadioButton) findViewById(R.id.rdi_zaidian);
		// A transparent button drawable hides the radio circle, so only the text colour shows
		// which tab is selected.
		rdiAll.setButtonDrawable(android.R.color.transparent);
		rdiYudao.setButtonDrawable(android.R.color.transparent);
		rdiLidian.setButtonDrawable(android.R.color.transparent);
		rdiZaidian.setButtonDrawable(android.R.color.transparent);

		lvOrders = (ListView) findViewById(R.id.lv_orders);
		// The tags let the checked-change listener tell the tabs apart by string rather than by
		// view id.
		rdiAll.setTag("all");
		rdiYudao.setTag("yudao");
		rdiLidian.setTag("lidian");
		rdiZaidian.setTag("zaidian");
		rdgOrders
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup arg0, int checkId) {
						// Each branch highlights the chosen tab, sets Types and OrderStatus,
						// clears Keyword, and resets pageIndex to 1. The reset makes
						// AfterDataOrder build a new adapter instead of appending.
						RadioButton tempButton = (RadioButton) findViewById(checkId);
						if (tempButton.getTag().toString().equals("all")) {
							rdiAll.setTextColor(getResources().getColor(
									R.color.white));
							rdiYudao.setTextColor(getResources().getColor(
									R.color.trans_white));

							rdiLidian.setTextColor(getResources().getColor(
									R.color.trans_white));

							rdiZaidian.setTextColor(getResources().getColor(
									R.color.trans_white));

							// The "all" tab puts OrderStatus and Types back to their initial field
							// values.
							OrderStatus = "订单状态";
							Types = "0";
							Keyword = "";
							pageIndex = 1;
							OrderTask orderTask = new OrderTask();
							orderTask.execute(action_get_orderlist);

						} else if (tempButton.getTag().toString()
								.equals("yudao")) {
							rdiAll.setTextColor(getResources().getColor(
									R.color.trans_white));
							rdiYudao.setTextColor(getResources().getColor(
									R.color.white));
							rdiLidian.setTextColor(getResources().getColor(
									R.color.trans_white));
							rdiZaidian.setTextColor(getResources().getColor(
									R.color.trans_white));

							OrderStatus = "R";
							Types = "3";
							Keyword = "";
							pageIndex = 1;
							OrderTask orderTask = new OrderTask();
							orderTask.execute(action_get_orderlist);

						} else if (tempButton.getTag().toString()
								.equals("lidian")) {
							rdiAll.setTextColor(getResources().getColor(
									R.color.trans_white));
							rdiYudao.setTextColor(getResources().getColor(
									R.color.trans_white));
							rdiLidian.setTextColor(getResources().getColor(
									R.color.white));
							rdiZaidian.setTextColor(getResources().getColor(
									R.color.trans_white));

							OrderStatus = "S";
							Types = "5";
							Keyword = "";
							pageIndex = 1;
							OrderTask orderTask = new OrderTask();
							orderTask.execute(action_get_orderlist);

						} else if (tempButton.getTag().toString()
								.equals("zaidian")) {
							rdiAll.setTextColor(getResources().getColor(
									R.color.trans_white));
							rdiYudao.setTextColor(getResources().getColor(
									R.color.trans_white));
							rdiLidian.setTextColor(getResources().getColor(
									R.color.trans_white));
							rdiZaidian.setTextColor(getResources().getColor(
									R.color.white));

							OrderStatus = "S";
							Types = "4";
							Keyword = "";
							pageIndex = 1;
							OrderTask orderTask = new OrderTask();
							orderTask.execute(action_get_orderlist);

						}
						LogUtil.d(TAG + "-checkId", checkId + ",tag:"
								+ tempButton.getTag() + ","
								+ tempButton.getText());
					}
				});

		// The footer with the "more" indicator is added before any adapter is set, so it stays
		// below every page of rows.
		inflater_foot = LayoutInflater.from(this);
		View inquiresMoreView = inflater_foot.inflate(
				R.layout.inquires_more_hotels, null);

		inquiringMoreLayout = (RelativeLayout) inquiresMoreView
				.findViewById(R.id.inquires_more_layout);

		// Hidden until a reply shows that more pages remain.
		inquiringMoreLayout.setVisibility(View.GONE);
		lvOrders.addFooterView(inquiresMoreView);

		initDate();

		// Checking a button fires the group listener when its check state changes; that listener
		// starts the first order request with the matching filter.
		if (this.extra_function.equals("yudao")) {
			this.Types = "3";
			rdiYudao.setChecked(true);
		} else if (this.extra_function.equals("lidian")) {
			this.Types = "5";
			rdiLidian.setChecked(true);
		} else if (this.extra_function.equals("zaidian")) {
			this.Types = "4";
			rdiZaidian.setChecked(true);
		} else {
			this.Types = "0";
			rdiAll.setChecked(true);
		}


		lvOrders.setOnScrollListener(new OnScrollListener() {

			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				// Idle after scrolling: if the last visible position is the final item, which is
				// the footer, the next page is requested.
				case OnScrollListener.SCROLL_STATE_IDLE:
					scrollFlag = false;
					if (lvOrders.getLastVisiblePosition() == (lvOrders
							.getCount() - 1)) {
						// pageIndex above 1 means a first page has already loaded and moved the
						// index on. For example, with pagecount 3, page 1 sets pageIndex to 2 and
						// page 2 sets it to 3. Page 3 then sets loadFinished, so further scrolling
						// sends nothing.
						if (pageIndex > 1 && !loadFinished) {
							OrderTask orderTask = new OrderTask();
							orderTask.execute(action_get_orderlist);
						}
					}
					if (lvOrders.getFirstVisiblePosition() != 0) {
						lvOrders.getFirstVisiblePosition();
					}
					break;
				case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					scrollFlag = true;
					break;
				case OnScrollListener.SCROLL_STATE_FLING:
					scrollFlag = false;
					break;
				default:
					break;
				}
			}

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Tracks the first visible row whenever it moves in either direction.
				if (firstVisibleItem > lastVisibleItemPosition
						|| firstVisibleItem < lastVisibleItemPosition) {
					lastVisibleItemPosition = firstVisibleItem;
				}
			}
		});
	}

	private void initDate() {
		// Begin and end time are both today's date in DateUtil's standard format, so the query
		// covers a single day.
		dateNow = Calendar.getInstance();
		BeginTime = DateUtil.getStandardDate(dateNow);
		EndTime = BeginTime;
	}

	/**
	 * Builds the hotel picker from the stored hotel list; a picked hotel is applied at once but
	 * saved only after ChangeTask confirms it.
	 */
	private void initHotelPop() {
		try {
			// If parsing fails, jsonArrayHotel keeps the empty array from its initializer, and the
			// picker shows no hotels.
			jsonArrayHotel = new JSONArray(currentHotelList);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		View view = LayoutInflater.from(this).inflate(R.layout.popup_listview,
				null);
		hotelNameAdapter = new HotelNameAdapter(this, jsonArrayHotel);
		hotelNameAdapter
				.setOnChangeListener(new HotelNameAdapter.onChangeListener() {
					@Override
					public void changeClick(View v) {
						// The adapter tags each row with the hotel id under tag_f and the name
						// under tag_ff.
						String pickedHotelId = v.getTag(R.id.tag_f).toString();
						String pickedHotelName = v.getTag(R.id.tag_ff).toString();

						// Picking the hotel already in use sends no request and only closes the
						// popup.
						if (!pickedHotelId.equals(currentHotelId)) {
							currentHotelId = pickedHotelId;
							tvHotelName.setText(pickedHotelName);

							changeHotelId = pickedHotelId;
							changeHotelName = pickedHotelName;
							// The hotel list itself does not change on a switch; the current list
							// is saved along with the new id and name.
							changeHotelList = currentHotelList;

							ChangeTask changeTask = new ChangeTask();
							changeTask.execute(pickedHotelId);
						}
						popupWindowHotel.dismiss();
					}
				});
		lvPopup = (ListViewAdaptWidth) view.findViewById(R.id.lv_popup);
		lvPopup.setAdapter(hotelNameAdapter);
		// A focusable, outside-touchable window with a background drawable closes when the user
		// taps outside it.
		popupWindowHotel = new PopupWindow(view, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
		popupWindowHotel.setOutsideTouchable(true);
		popupWindowHotel.setBackgroundDrawable(new BitmapDrawable());
		// 监听用户触屏是否是在popupwindow之外
		popupWindowHotel.setFocusable(true);
		popupWindowHotel.setContentView(view);
		popupWindowHotel.update();

		popupWindowHotel.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				// Each popup clears the dim overlay however it is closed.
				setBgTrans(View.GONE);
			}
		});
	}

	/**
	 * Builds the keyword search popup; pressing Enter in its field runs a new search from page 1.
	 */
	private void initAddPop() {
		View view = LayoutInflater.from(this).inflate(R.layout.popup_search,
				null);
		final EditText et_keyword = (EditText) view
				.findViewById(R.id.et_search_keyword);
		LinearLayout line_cancel = (LinearLayout) view
				.findViewById(R.id.line_btn_cancel);

		et_keyword.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		line_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				popupWindowAdd.dismiss();
			}
		});

		// The field is pre-filled only when a keyword is already set while the popup is built.
		if (!this.Keyword.equals("")) {
			et_keyword.setText(Keyword);
		}

		et_keyword.setOnKeyListener(new OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				Utility.log(TAG, "keyCode:" + keyCode + ",action:"
						+ event.getAction());

				// Acts only on the key-down event, so one Enter press starts one search and not
				// two.
				if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
					EditText et_kwd = (EditText) v;
					String str_kws = et_kwd.getText().toString();

					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

					// The keyword is sent together with the current tab's Types and OrderStatus;
					// switching tabs clears it again.
					Keyword = str_kws;
					pageIndex = 1;
					OrderTask orderTask = new OrderTask();
					orderTask.execute(action_get_orderlist);
					popupWindowAdd.dismiss();

					return true;
				} else {
					return false;
				}
			}
		});

		// Full-width popup shown near the top of the main layout by the search button.
		popupWindowAdd = new PopupWindow(view,
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, true);
		popupWindowAdd.setOutsideTouchable(true);
		popupWindowAdd.setBackgroundDrawable(new BitmapDrawable());
		// 监听用户触屏是否是在popupwindow之外
		popupWindowAdd.setFocusable(true);

		popupWindowAdd.update();
		popupWindowAdd.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				setBgTrans(View.GONE);
			}
		});

	}

	/**
	 * Shows or hides the semi-transparent overlay that sits behind the popups.
	 */
	private void setBgTrans(int visible_code) {
		LinearLayout lineBg = (LinearLayout) findViewById(R.id.line_bg_trans);
		lineBg.setVisibility(visible_code);
	}

	/**
	 * Undoes an unconfirmed hotel switch by reading the stored id and name back into the field and
	 * the label.
	 */
	private void restoreHotel() {
		currentHotelId = BaseFunction.GetCurHotelId(this);
		tvHotelName.setText(BaseFunction.GetCurHotelName(this));
	}

	/**
	 * Shows the shared loading dialog; each task's onPostExecute dismisses it.
	 */
	public void BeforeData() {
		if (qDialog == null) {
			qDialog = new SolravikLoadingDialog(this,
					R.layout.solravik_loading_dialog, R.style.FullHeightDialog);
		}
		qDialog.show();
	}

	/**
	 * Parses an order-list reply. A "code" of "0" means success, and its result.pagecount and
	 * result.data drive paging. Any other code, or a missing code, shows the server's message. A
	 * parse error, or a missing key such as "message", falls to the catch and shows the generic
	 * failure text.
	 */
	private void AfterDataOrder(String returnMsg) {
		try {
			JSONObject jsonObject = new JSONObject(returnMsg);

			if (jsonObject.has("code")) {
				if (jsonObject.getString("code").equals("0")) {
					// Only replies to the order-list action are processed; other actions fall
					// through with no effect.
					if (action_now.equals(action_get_orderlist)) {

						// This local pagecount comes from each reply and is what the end-of-data
						// checks below compare against.
						int pageCount = jsonObject.getJSONObject("result")
								.getInt("pagecount");

						// A pageIndex other than 1 means a later page: its rows are appended to
						// the array the adapter already holds.
						if (pageIndex != 1) {
							JSONArray tempArray = new JSONArray();
							tempArray = jsonObject.getJSONObject("result")
									.getJSONArray("data");

							for (int i = 0; i < tempArray.length(); i++) {
								jsonArrayOrders.put(tempArray.getJSONObject(i));
							}
							// When the page just loaded is the last one, the footer hides and
							// loading stops; otherwise pageIndex moves to the next page for the
							// scroll listener.
							if (pageIndex >= pageCount) {
								inquiringMoreLayout.setVisibility(View.GONE);
								loadFinished = true;
							} else {
								inquiringMoreLayout.setVisibility(View.VISIBLE);
								loadFinished = false;
								pageIndex++;
							}
							hotelOrdersAdapter.notifyDataSetChanged();
						} else {
							// Page 1 replaces the whole list with a new adapter, which also
							// returns the list to its top.
							jsonArrayOrders = new JSONArray();
							jsonArrayOrders = jsonObject.getJSONObject(
									"result").getJSONArray("data");

							hotelOrdersAdapter = new HotelOrdersAdapter(this,
									jsonArrayOrders);
							lvOrders.setAdapter(hotelOrdersAdapter);
							if (pageIndex >= pageCount) {
								inquiringMoreLayout.setVisibility(View.GONE);
								loadFinished = true;
							} else {
								inquiringMoreLayout.setVisibility(View.VISIBLE);
								loadFinished = false;
								pageIndex++;
							}
						}

						// The "no orders" view shows only when the combined list is empty.
						if (jsonArrayOrders.length() > 0) {
							line_none.setVisibility(View.GONE);
						} else {
							line_none.setVisibility(View.VISIBLE);
						}
					}
				} else {
					Toast.makeText(this, jsonObject.getString("message"), App.TOAST)
							.show();
				}
			} else {
				Toast.makeText(this, jsonObject.getString("message"), App.TOAST)
						.show();
			}
		} catch (Exception e) {
			// Reached for malformed JSON or any missing field, including a missing "message".
			Toast.makeText(this, getString(R.string.request_failed), App.TOAST)
					.show();
		}
	}

	/**
	 * Runs on the OrderTask background thread; it posts the query fields and returns the raw body,
	 * or "hosterror" if the request throws.
	 */
	private String GetHttpDataOrder(String action) {
		Map<String, String> map = new HashMap<String, String>();
		// Saved so AfterDataOrder can check which action the reply belongs to.
		action_now = action;
		if (action.equals(action_get_orderlist)) {
			map.put("Types", Types);
			map.put("OrderStatus", OrderStatus);
			map.put("OrderChannel", OrderChannel);
			map.put("Keyword", Keyword);
			map.put("BeginTime", BeginTime);
			map.put("EndTime", EndTime);
			map.put("PageIndex", pageIndex + "");
			map.put("PageSize", pageSize + "");
		}
		// Each endpoint is the same base URL followed by the action path.
		String post_url = "https://pms-test.example/" + action;
		LogUtil.d(TAG + "_url", HttpManager.GetFullUrl(map, post_url));
		String result;
		try {
			result = HttpManager.postRequestToken(this, post_url, map);
			LogUtil.d(TAG + "_result", result);
		} catch (Exception e) {
			// Sentinel that onPostExecute checks to show the request-failed toast instead of
			// parsing.
			result = "hosterror";
			LogUtil.e(TAG + "_http", e.toString());
		}
		return result;
	}

	/**
	 * Adapts the order JSON array into rows, with one row per array element; the footer is counted
	 * separately by the ListView.
	 */
	class HotelOrdersAdapter extends BaseAdapter {
		private Context context;
		private JSONArray data = null;

		public HotelOrdersAdapter(Context ctx, JSONArray data) {
			this.data = data;
			this.context = ctx;
		}

		@Override
		public int getCount() {
			// A null array counts as zero rows.
			return null == data ? 0 : data.length();
		}

		@Override
		public Object getItem(int position) {
			Object o = null;
			try {
				o = data.get(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return o;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Each call inflates a fresh row through addViewStatus; convertView is returned unchanged
		 * only when parsing or inflation fails.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			try {
				JSONObject jsonStatus = new JSONObject(data.get(position)
						.toString());
				NewStatus nStatus = new NewStatus(jsonStatus);

				convertView = addViewStatus(nStatus);
			} catch (JSONException e) {
				Utility.log(TAG, e.toString());
			} catch (OutOfMemoryError e) {
				Utility.log(TAG, e.toString());
			}
			return convertView;
		}
	}

	/**
	 * Builds one order row from a NewStatus. It shows guest, room, amount, source and a stay
	 * summary, uses the status code to choose badges, and opens DetailActivity with the order id
	 * on tap.
	 */
	private View addViewStatus(NewStatus nStatus) {
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

		// Set up pop up info
		View view = layoutInflater.inflate(R.layout.popup_new_status,
				null);
		LogUtil.d(TAG + "_addViewStatus", "2");
		LinearLayout line_main = (LinearLayout) view
				.findViewById(R.id.line_popup_main);
		line_main.setBackgroundResource(R.color.gray_new_all_bg);

		LinearLayout layout = (LinearLayout) view
				.findViewById(R.id.line_popup_top);

		LinearLayout layout1 = (LinearLayout) view
				.findViewById(R.id.line_popup_bottom);

		ImageView iv_popup_close = (ImageView) view
				.findViewById(R.id.img_popup_status_close);
		LinearLayout line_function = (LinearLayout) view
				.findViewById(R.id.line_popup_status_function);
		LinearLayout line_two = (LinearLayout) view
				.findViewById(R.id.line_popup_status_linetwo);
		LinearLayout line_item = (LinearLayout) view
				.findViewById(R.id.line_popup_status_item);

		TextView tv_name = (TextView) view
				.findViewById(R.id.tv_popup_status_name);
		TextView tv_phone = (TextView) view
				.findViewById(R.id.tv_popup_status_phone);

		TextView tv_yiruzhu = (TextView) view
				.findViewById(R.id.tv_popup_status_yiruzhu);
		TextView tv_yiyuding = (TextView) view
				.findViewById(R.id.tv_popup_status_yiyuding);
		TextView tv_yilidian = (TextView) view
				.findViewById(R.id.tv_popup_status_yilidian);

		TextView tv_orderid = (TextView) view
				.findViewById(R.id.tv_popup_status_orderid);
		TextView tv_date = (TextView) view
				.findViewById(R.id.tv_popup_status_date);
		TextView tv_roomno = (TextView) view
				.findViewById(R.id.tv_popup_status_roomno);
		TextView tv_from = (TextView) view
				.findViewById(R.id.tv_popup_status_from);
		TextView tv_money = (TextView) view
				.findViewById(R.id.tv_popup_status_money);

		TextView tv_shanchu = (TextView) view
				.findViewById(R.id.tv_popup_shanchu);
		TextView tv_xiugai = (TextView) view.findViewById(R.id.tv_popup_xiugai);

		TextView tv_banruzhu = (TextView) view
				.findViewById(R.id.tv_popup_banruzhu);
		TextView tv_bantuifang = (TextView) view
				.findViewById(R.id.tv_popup_bantuifang);

		TextView tv_zdf = (TextView) view.findViewById(R.id.tv_popup_status_zdf);

		TextView tv_jidan = (TextView) view
				.findViewById(R.id.tv_popup_status_jidan);

		TextView tv_details = (TextView) view
				.findViewById(R.id.tv_popup_status_details);

		// Function buttons, the second line, the close icon and the details text are hidden, so
		// the popup layout works as a plain list row.
		line_function.setVisibility(View.GONE);
		line_two.setVisibility(View.GONE);

		iv_popup_close.setVisibility(View.GONE);
		tv_name.setText(nStatus.getGuestname());
		tv_phone.setText(nStatus.getGuestmobile());

		tv_orderid.setText(nStatus.getId());
		tv_roomno.setText(nStatus.getRoomno() + "（" + nStatus.getRoomtypename()
				+ "）");
		tv_money.setText(nStatus.getOrderamount());
		tv_from.setText(nStatus.getBizsource());

		// The stay summary counts the days between the check-in and check-out dates and shows the
		// number of nights.
		Calendar calStart = DateUtil.getCalendar(nStatus.getCheckindate());
		Calendar calEnd = DateUtil.getCalendar(nStatus.getCheckoutdate());
		int days = DateUtil.daysBetween(calStart, calEnd);

		String strStart = DateUtil.getYueriDate(calStart);
		String strAll = strStart + "入住 " + days + "晚";
		tv_date.setText(strAll);

		tv_jidan.setVisibility(View.GONE);
		// The "共N单" order-count label shows only when the count is not zero.
		if (nStatus.getOrdercount() != 0) {
			tv_jidan.setText("共" + nStatus.getOrdercount() + "单");
			tv_jidan.setVisibility(View.VISIBLE);
		}

		// Order type 1 replaces the nights summary with a start time and a length in hours, and
		// shows tv_zdf.
		if (nStatus.getOrdertype() == 1) {
			tv_zdf.setVisibility(View.VISIBLE);
			// The check-in and check-out strings must hold at least 16 characters; the first 16
			// are parsed as a clock time.
			String str_sdate = nStatus.getCheckindate().substring(0, 16);
			String str_edate = nStatus.getCheckoutdate().substring(0, 16);
			int i_hours = DateUtil.hoursBetween(
					DateUtil.getCalendarClock(str_sdate),
					DateUtil.getCalendarClock(str_edate));
			String str_clock_all = str_sdate + "入住 " + i_hours + "小时";
			
			tv_date.setText(str_clock_all);
		}else{
			tv_zdf.setVisibility(View.GONE);
		}

		// Codes R, S and L each show one status badge and hide some action labels; any other code
		// leaves the layout's default visibility.
		String statusCode = nStatus.getOrderstatuscode();
		if (statusCode.equals("R")) {
			tv_yiyuding.setVisibility(View.VISIBLE);
			tv_bantuifang.setVisibility(View.GONE);

		} else if (statusCode.equals("S")) {
			tv_yiruzhu.setVisibility(View.VISIBLE);
			tv_banruzhu.setVisibility(View.GONE);
		} else if (statusCode.equals("L")) {
			tv_yilidian.setVisibility(View.VISIBLE);
			tv_banruzhu.setVisibility(View.GONE);
			tv_bantuifang.setVisibility(View.GONE);
		}

		tv_details.setVisibility(View.GONE);

		// The order id is kept in the row's tag, so the click listener can read it without holding
		// nStatus.
		line_item.setTag(nStatus.getId());

		line_item.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(OrderListActivity.this,
						DetailActivity.class);
				intent.putExtra("orderid", v.getTag().toString());

				startActivity(intent);
			}
		});

		return view;
	}

	/**
	 * Loads one page of orders: shows the dialog, runs GetHttpDataOrder off the main thread, and
	 * then parses the reply on the main thread.
	 */
	private class OrderTask extends AsyncTask<String, Void, String> {
		protected void onPreExecute() {
			BeforeData();
		}

		protected String doInBackground(String... urls) {
			return GetHttpDataOrder(urls[0]);
		}

		protected void onPostExecute(String returnMsg) {
			if (qDialog != null) {
				qDialog.dismiss();
			}
			// The "hosterror" sentinel means the request threw, so the generic failure toast is
			// shown and the list is left as it was.
			if (returnMsg.equals("hosterror") || returnMsg == "hosterror") {
				Toast.makeText(OrderListActivity.this,
						getString(R.string.request_failed), App.TOAST).show();
			} else {
				AfterDataOrder(returnMsg);
			}
		}
	}

	/**
	 * Applies the hotel-switch reply. Only a "code" of "0" with a true "result" saves the new
	 * hotel and reloads orders from page 1. Every other outcome, including a parse error, restores
	 * the stored hotel.
	 */
	public void AfterDataChange(String returnMsg) {
		try {
			JSONObject jsonObject = new JSONObject(returnMsg);

			if (jsonObject.has("code")) {
				if (jsonObject.getString("code").equals("0")) {
					// The server's message is shown for both a true and a false result.
					Boolean result = jsonObject.getBoolean("result");
					Toast.makeText(this, jsonObject.getString("message"), App.TOAST)
							.show();

					// Saving before reloading means the next request runs with the newly stored
					// hotel.
					if (result) {
						boolHotelHasChanged = true;
						BaseFunction.SaveCurHotelId(this, changeHotelId);
						BaseFunction.SaveCurHotelName(this, changeHotelName);
						BaseFunction.SaveCurHotelList(this, changeHotelList);

						Keyword = "";
						pageIndex = 1;
						OrderTask orderTask = new OrderTask();
						orderTask.execute(action_get_orderlist);

					} else {
						// A false result shows the message and then reverts the label and
						// currentHotelId.
						restoreHotel();
					}
				} else {
					restoreHotel();
					Toast.makeText(this, jsonObject.getString("message"), App.TOAST)
							.show();
				}
			} else {
				restoreHotel();
				Toast.makeText(this, jsonObject.getString("message"), App.TOAST)
						.show();
			}
		} catch (Exception e) {
			restoreHotel();
			Toast.makeText(this, getString(R.string.request_failed), App.TOAST)
					.show();
		}
	}

	/**
	 * Posts the chosen HotelId to the hotel-switch endpoint and returns the raw body, or
	 * "hosterror" on an exception.
	 */
	public String GetHttpDataChange(String HotelId) {
		String action = "hotel/changeHotel";
		Map<String, String> map = new HashMap<String, String>();
		map.put("HotelId", HotelId);

		String post_url = "https://pms-test.example/" + action;
		LogUtil.d(TAG + "_url", HttpManager.GetFullUrl(map, post_url));
		String result;
		try {
			result = HttpManager.postRequestToken(this, post_url, map);
			LogUtil.d(TAG + "_result", result);
		} catch (Exception e) {
			result = "hosterror";
			LogUtil.e(TAG + "_http", e.toString());
		}
		return result;
	}

	/**
	 * Switches hotel in the background. The label is already showing the picked hotel, so every
	 * failure path here calls restoreHotel.
	 */
	public class ChangeTask extends AsyncTask<String, Void, String> {
		protected void onPreExecute() {
			BeforeData();
		}

		protected String doInBackground(String... HotelId) {
			return GetHttpDataChange(HotelId[0]);
		}

		protected void onPostExecute(String returnMsg) {
			if (qDialog != null) {
				qDialog.dismiss();
			}
			// On a transport failure the toast is followed by restoring the stored hotel, so the
			// label matches the saved state again.
			if (returnMsg.equals("hosterror") || returnMsg == "hosterror") {
				Toast.makeText(OrderListActivity.this,
						getString(R.string.request_failed), App.TOAST).show();
				restoreHotel();
			} else {
				AfterDataChange(returnMsg);
			}
		}
	}
}
