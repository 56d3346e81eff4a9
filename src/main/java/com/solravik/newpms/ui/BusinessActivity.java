/*
 * Collects a booking or check-in form (guest name, phone, ID type and number, nights, room,
 * channel, date, payment) and submits it to a PMS server. The "type" extra picks the title, the
 * button text and which server action the save button sends. YudingTask submits the order through
 * GetHttpDataYuding and AfterDataYuding. QudaoTask fetches lookups (channels, room types, price,
 * account lists) through GetHttpDataQudao and AfterDataQudao, which routes each reply by
 * action_now_get. The now_* fields hold the chosen ids and the current price that later requests
 * send. A successful submit hands the form values back to the caller through setResult and
 * finishes.
 */
package com.solravik.newpms.ui;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solravik.newpms.App;
import com.solravik.newpms.R;
import com.solravik.newpms.http.HttpManager;
import com.solravik.newpms.util.BaseFunction;
import com.solravik.newpms.util.LogUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles the back, date, channel and night-count taps itself; the save button, ID-type,
 * payment-type and account views get their own anonymous listeners.
 */
public class BusinessActivity extends BaseActivity implements android.view.View.OnClickListener {

	private String TAG = "BusinessActivity";
	/**
	 * Read once in init; every prefilled value comes from its extras.
	 */
	private Intent mIntent;

	private Bundle mBundle;
	/**
	 * Mode from the "type" extra: yuding, ruzhu, ruzhu_zhijie, xiugai or tuifang.
	 */
	private String mType;
	/**
	 * Order state sent back as the "oType" result extra; AfterDataYuding overwrites it for add and
	 * check-in actions, and for an edit it keeps the value from the extras.
	 */
	private String oType;

	private TextView tv_bus_title;
	private TextView tv_bus_back;
	private Button btn_bus_save;

	EditText et_name;
	EditText et_mobile;
	EditText et_haoma;
	TextView et_zhengjian;
	TextView et_jiwan;
	TextView et_fangjian;
	TextView et_qudao;
	EditText et_xianjin;
	TextView et_riqi;
	EditText et_beizhu;

	ImageView img_add;
	ImageView img_minus;

	TextView tv_zonger;
	TextView tv_xianjin;
	TextView tv_yishou;
	TextView tv_guazhang;

	public ProgressDialog pDialog;

	/**
	 * The action_* strings are server action names handed to HttpManager.GetActionMap, and they
	 * are also compared to route replies.
	 */
	private String action_yudingAdd = "yudingAdd";
	private String action_yudingRuzhu = "yudingRuzhu";
	private String action_yudingEdit = "yudingEdit";
	private String action_ruzhuZhijie = "dingdanRuzhu";
	private String action_getGuazhang = "getGuazhang";
	private String action_getHezuo = "getHezuo";
	/**
	 * Last submit action; GetHttpDataYuding reassigns it, and AfterDataYuding reads it to choose
	 * oType.
	 */
	private String action_now = "";

	private String action_getQudao = "getOta";
	private String action_getFangxing = "getFangxingList";
	// 获得价格
	private String action_getJiage = "getDingdanJiage";
	private String action_yudingQuxiao = "yudingQuxiao";

	private List<String> listQudaoText;
	private List<String> listQudaoValue;
	private List<String> listFangxingText;
	private List<String> listFangxingValue;
	private List<String> listGuazhangId;
	private List<String> listGuazhangValue;
	private List<String> listHezuoId;
	private List<String> listHezuoValue;

	/**
	 * "0" matches the value of the hint entry that AfterDataQudao puts first in the channel list,
	 * so an untouched channel and the hint send the same otaid.
	 */
	private String now_qudao_value = "0";
	private String now_fangxing_value = "";// 房型id
	/**
	 * Filled from the fangxing_name extra and sent as house_id in both the price and the submit
	 * requests.
	 */
	private String now_house_Id = "";// 房号id
	/**
	 * Replaced by each successful price reply and sent as "fangfei"; it stays "0" until the first
	 * reply arrives.
	 */
	private String now_fangfei = "0";
	/**
	 * Routing key for AfterDataQudao, set by QudaoTask.onPostExecute just before the reply is
	 * handled.
	 */
	private String action_now_get = "";

	/**
	 * Passed through unchanged into the result intent.
	 */
	private int rsPosition = 0;

	private String oId = "";

	// 取订单中现金或者是挂账
	private String str_xianjin = "现金";

	// 日期
	private static final int DATA_PICKER_ID = 1;

	/**
	 * Raw "ruzhuDate" extra; init splits it into the year, month and day strings that seed the
	 * date picker.
	 */
	private String getRuzhuDate;
	private String getRuzhuYear;
	private String getRuzhuMonth;
	private String getRuzhuDay;

	/**
	 * Writes the picked date as yyyy-MM-dd and then requests a new price, since the price depends
	 * on the check-in date.
	 */
	DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {

			LogUtil.d(TAG, "-------------" + year + " " + monthOfYear + "  "
					+ dayOfMonth);
			String strMonth = "";
			// monthOfYear is zero-based, so one is added first; for example monthOfYear 2 becomes
			// "03", while monthOfYear 10 becomes "11" with no padding.
			if (monthOfYear + 1 < 10) {
				strMonth = "0" + (monthOfYear + 1);
			} else {
				strMonth = (monthOfYear + 1) + "";
			}

			String strDay = "";
			// Days below 10 are zero-padded, so day 7 becomes "07" and the text keeps a fixed
			// width.
			if (dayOfMonth < 10) {
				strDay = "0" + dayOfMonth;
			} else {
				strDay = dayOfMonth + "";
			}
			et_riqi.setText(year + "-" +strMonth + "-" +strDay);
			new QudaoTask().execute(action_getJiage);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.business);

		LogUtil.d(TAG, "start");
		init();
	}

	/**
	 * Binds the views, sets up the mode from the extras, prefills the fields, then wires listeners
	 * and starts the first price request.
	 */
	private void init() {

		mIntent = this.getIntent();

		tv_bus_title = (TextView) findViewById(R.id.tv_bus_title);
		tv_bus_back = (TextView) findViewById(R.id.tv_bus_back);
		btn_bus_save = (Button) findViewById(R.id.btn_bus_save);

		et_name = (EditText) findViewById(R.id.et_bus_name);
		et_mobile = (EditText) findViewById(R.id.et_bus_mobile);
		et_haoma = (EditText) findViewById(R.id.et_bus_haoma);
		et_jiwan = (TextView) findViewById(R.id.et_bus_jiwan);
		et_fangjian = (TextView) findViewById(R.id.et_bus_fangjian);
		et_xianjin = (EditText) findViewById(R.id.et_bus_xianjin);
		et_beizhu = (EditText) findViewById(R.id.et_bus_beizhu);
		et_zhengjian = (TextView) findViewById(R.id.et_bus_zhengjian);
		et_qudao = (TextView) findViewById(R.id.et_bus_qudao);
		et_riqi = (TextView) findViewById(R.id.et_bus_riqi);
		img_add = (ImageView) findViewById(R.id.img_bus_add);
		img_minus = (ImageView) findViewById(R.id.img_bus_minus);
		tv_zonger = (TextView) findViewById(R.id.tv_bus_zonger);
		tv_xianjin = (TextView) findViewById(R.id.tv_bus_xianjin);
		tv_guazhang = (TextView) findViewById(R.id.tv_bus_guazhang);
		tv_yishou = (TextView) findViewById(R.id.tv_bus_yishou);

		listQudaoText = new ArrayList<String>();
		listQudaoValue = new ArrayList<String>();
		listFangxingText = new ArrayList<String>();
		listFangxingValue = new ArrayList<String>();
		listGuazhangId = new ArrayList<String>();
		listGuazhangValue = new ArrayList<String>();
		listHezuoId = new ArrayList<String>();
		listHezuoValue = new ArrayList<String>();

		boolean haveData = false;
		// Without extras, no mode is set and the save button gets no listener; the shared setup
		// after this block still runs.
		if (mIntent.getExtras() != null) {
			mBundle = mIntent.getExtras();
			LogUtil.d(TAG + "_mBundle", mBundle.toString());

			mType = mBundle.getString("type");

			// Each mode binds a save listener that checks validInput first and only then starts a
			// YudingTask with its own server action.
			if (mType.equals("yuding")) {// 办理预订
				tv_bus_title.setText(getString(R.string.business_banliyuding));
				btn_bus_save.setText(getString(R.string.business_btn_baocun));

				haveData = false;
				btn_bus_save.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// 验证输入
						action_now = action_yudingAdd;
						if (validInput()) {
							YudingTask yudingTask = new YudingTask();
							yudingTask.execute(action_yudingAdd);
						}
					}
				});

			} else if (mType.equals("ruzhu")) {// 办理入住
				tv_bus_title.setText(getString(R.string.business_banliruzhu));
				btn_bus_save.setText(getString(R.string.business_btn_ruzhu));

				oId = mBundle.getString("oId");
				// 如果是入住（预订结帐）
				if (mBundle.containsKey("oType")) {
					if (mBundle.getString("oType").equals("yuding")) {
						oType = mBundle.getString("oType");
						haveData = true;
					}

					btn_bus_save.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							action_now = action_yudingRuzhu;
							if (validInput()) {
								YudingTask yudingTask = new YudingTask();
								yudingTask.execute(action_yudingRuzhu);
							}
						}
					});

				}

			} else if (mType.equals("ruzhu_zhijie")) {
				// 办理入住
				tv_bus_title.setText(getString(R.string.business_banliruzhu));
				btn_bus_save.setText(getString(R.string.business_btn_ruzhu));
				haveData = false;
				btn_bus_save.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// 验证输入
						action_now = action_yudingAdd;
						if (validInput()) {
							YudingTask yudingTask = new YudingTask();
							yudingTask.execute(action_ruzhuZhijie);
						}
					}
				});
			} else if (mType.equals("xiugai")) {// 修改订单
				oId = mBundle.getString("oId");
				oType = mBundle.getString("oType");
				tv_bus_title.setText(getString(R.string.business_xiugaidingdan));
				btn_bus_save.setText(getString(R.string.business_btn_xiugai));
				haveData = true;
				btn_bus_save.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						action_now = action_yudingEdit;
						if (validInput()) {
							YudingTask yudingTask = new YudingTask();
							yudingTask.execute(action_yudingEdit);
						}
					}
				});
			} else if (mType.equals("tuifang")) {
				tv_bus_title.setText(getString(R.string.business_banlituifang));
				btn_bus_save.setText(getString(R.string.business_btn_tuifang));
				haveData = true;
			}

			// 有数据的时候自动填入
			if (haveData) {
				et_name.setText(mBundle.getString("oDingName"));
				et_mobile.setText(mBundle.getString("oMobile"));
				et_jiwan.setText(mBundle.getInt("oColspan") + "");
				et_xianjin.setText(mBundle.getString("oYishou"));
			}

			// For a check-in from a booking or an edit, the amount already paid goes into
			// tv_yishou and the amount field is reset to "0". This must run after the prefill,
			// which had put oYishou into that field.
			if (mType.equals("ruzhu")) {
				// 如果是入住（预订结帐）
				if (mBundle.containsKey("oType")) {
					String show_yishou = String.format(
							getString(R.string.yifu_money),
							mBundle.getString("oYishou"));
					tv_yishou.setText(" " + show_yishou);
					tv_yishou.setVisibility(View.VISIBLE);
					et_xianjin.setText("0");
				}
			} else if (mType.equals("xiugai")) {
				String show_yishou = String.format(
						getString(R.string.yifu_money),
						mBundle.getString("oYishou"));
				tv_yishou.setText(" " + show_yishou);
				tv_yishou.setVisibility(View.VISIBLE);
				et_xianjin.setText("0");
			} else {
				tv_yishou.setVisibility(View.GONE);
			}

			getRuzhuDate = mBundle.getString("ruzhuDate");
			LogUtil.d(TAG + "_date", getRuzhuDate);
			et_riqi.setText(getRuzhuDate);
			LogUtil.d(TAG + "_fangxing", mBundle.getString("fangxing_name"));
			// 房型数据填充
			try {
				// Expects four "|"-separated parts: house id, house name, room-type id, room-type
				// name. Fewer parts throw, the exception is only logged, and the room fields keep
				// their empty defaults.
				String[] room = mBundle.getString("fangxing_name").split("\\|");
				String fang_id = room[0];
				String fang_name = room[1];
				String xing_id = room[2];
				String xing_name = room[3];
				et_fangjian.setText(fang_name + xing_name);
				// 首次进入时的房号
				now_fangxing_value = xing_id;
				now_house_Id = fang_id;
			} catch (Exception e) {
				LogUtil.d(TAG + "_fangxing", e.toString());
			}

			// 有入住日期时解析出年月日
			if (!getRuzhuDate.equals("")) {
				getRuzhuYear = getRuzhuDate.substring(0, 4);
				getRuzhuMonth = getRuzhuDate.substring(5, 7);
				getRuzhuDay = getRuzhuDate.substring(8, 10);
			}

			rsPosition = mBundle.getInt("rsPosition");

		}

		// 证件选择
		getZhengjian();

		// The room field gets no listener here, so its branch in onClick is not reached through
		// this registration.
		et_riqi.setOnClickListener(this);
		et_qudao.setOnClickListener(this);
		img_add.setOnClickListener(this);
		img_minus.setOnClickListener(this);
		tv_bus_back.setOnClickListener(this);

		// 获取房费
		QudaoTask priceTask = new QudaoTask();
		priceTask.execute(action_getJiage);

		getXianjin();
		et_xianjin.setVisibility(View.VISIBLE);
		tv_guazhang.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		// The channel and room-type lists are fetched only while they are empty; once filled, a
		// tap shows the cached list with no request.
		switch (v.getId()) {
		case R.id.tv_bus_back:
			finish();
			break;
		case R.id.et_bus_riqi:
			showDialog(DATA_PICKER_ID);
			break;
		case R.id.et_bus_qudao:
			if (listQudaoText != null && listQudaoText.size() > 0) {
				showQudaoList();
			} else {
				// QudaoTask sets action_now_get again from its own action when the reply arrives,
				// so routing does not depend on this assignment.
				action_now_get = action_getQudao;
				QudaoTask qudaoTask = new QudaoTask();
				qudaoTask.execute(action_getQudao);
			}
			break;
		case R.id.img_bus_add:
			showJiwan("add");
			break;
		case R.id.img_bus_minus:
			showJiwan("minus");
			break;
		case R.id.et_bus_fangjian:
			if (listFangxingText != null && listFangxingText.size() > 0) {
				showFangxingList();
			} else {
				action_now_get = action_getFangxing;
				QudaoTask qudaoTask = new QudaoTask();
				qudaoTask.execute(action_getFangxing);
			}
			showJiwan("add");
			break;
		}
	}

	/** 验证输入 */
	public boolean validInput() {
		boolean isValid = false;
		if (et_name.getText().toString().equals("")) {
			Toast.makeText(this, getString(R.string.valid_name_empty), App.TOAST)
					.show();
		} else if (et_mobile.getText().toString().equals("")) {
			Toast.makeText(this, getString(R.string.valid_phone_empty), App.TOAST)
					.show();
		} else {
			if (!BaseFunction.isPhoneNum(et_mobile.getText().toString())) {
				Toast.makeText(this, getString(R.string.valid_phone_wrong), App.TOAST).show();
			}else{
				isValid = true;
			}
		}
		return isValid;
	}

	/** 证件类型选择 */
	public void getZhengjian() {
		// The chosen label itself is sent as ding_idcard_type; no separate code is kept.
		List<String> list_key = new ArrayList<String>();
		list_key.add("二代身份证");
		list_key.add("军官证");
		list_key.add("驾驶证");
		list_key.add("护照");
		list_key.add("其他");
		final CharSequence[] list_item_key = list_key
				.toArray(new CharSequence[list_key.size()]);

		et_zhengjian.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new AlertDialog.Builder(BusinessActivity.this)
						.setItems(list_item_key,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										// 点击后赋值
										et_zhengjian.setText(String.valueOf(list_item_key[which]));
									}

								}).show();

			}
		});

	}

	/** 可选渠道框 */
	public void showQudaoList() {

		// Text and value lists are built in the same loop, so index "which" picks the matching id.
		final CharSequence[] list_item_key = listQudaoText
				.toArray(new CharSequence[listQudaoText.size()]);
		final CharSequence[] list_item_value = listQudaoValue
				.toArray(new CharSequence[listQudaoValue.size()]);
		new AlertDialog.Builder(BusinessActivity.this).setItems(
				list_item_key, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// 点击后赋值
						et_qudao.setText(String.valueOf(list_item_key[which]));
						// The channel id sent as otaid in the submit request.
						now_qudao_value = String.valueOf(list_item_value[which]);
					}
				}).show();
	}

	/** 房型框 */
	public void showFangxingList() {

		final CharSequence[] list_item_key = listFangxingText
				.toArray(new CharSequence[listFangxingText.size()]);
		final CharSequence[] list_item_value = listFangxingValue
				.toArray(new CharSequence[listFangxingValue.size()]);
		new AlertDialog.Builder(BusinessActivity.this).setItems(
				list_item_key, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// 点击后赋值
						et_fangjian.setText(String.valueOf(list_item_key[which]));
						// Stores the room-type id; the submit and price requests send
						// now_house_Id, which this picker does not change.
						now_fangxing_value = String.valueOf(list_item_value[which]);
					}
				}).show();
	}

	/**
	 * The two account payment types hide the amount field and show the account picker; the other
	 * two do the reverse.
	 */
	public void getXianjin() {
		List<String> list_key = new ArrayList<String>();
		list_key.add("现金");
		list_key.add("刷卡");
		list_key.add("挂账");
		list_key.add("合作伙伴");
		final CharSequence[] list_item_key = list_key.toArray(new CharSequence[list_key.size()]);

		tv_xianjin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new AlertDialog.Builder(BusinessActivity.this).setItems(
						list_item_key,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								String showValue = String.valueOf(list_item_key[which]);
								tv_xianjin.setText(showValue);
								str_xianjin = showValue;
								if (showValue.equals("挂账")) {
									tv_guazhang.setVisibility(View.VISIBLE);
									et_xianjin.setVisibility(View.GONE);
									// A cached account list is shown at once; otherwise a fetch
									// starts, and AfterDataQudao shows the list when the reply
									// comes.
									if (listGuazhangId != null&& listGuazhangId.size() > 0) {
										showGuazhangList(listGuazhangId,
												listGuazhangValue);
									} else {
										QudaoTask busiTask = new QudaoTask();
										busiTask.execute(action_getGuazhang);
									}
										// Every pick attaches this tap handler, so later taps
										// reopen the list that this pick chose once it has loaded.
										tv_guazhang
												.setOnClickListener(new View.OnClickListener() {
													public void onClick(View v) {
														if (listGuazhangId != null&& listGuazhangId.size() > 0) {
															showGuazhangList(listGuazhangId,listGuazhangValue);
														}
													}
												});
								} else if (showValue.equals("合作伙伴")) {
									tv_guazhang.setVisibility(View.VISIBLE);
									et_xianjin.setVisibility(View.GONE);
									if (listHezuoId != null
											&& listHezuoValue.size() > 0) {
										showGuazhangList(listHezuoId,
												listHezuoValue);
									} else {
										QudaoTask busiTask = new QudaoTask();
										busiTask.execute(action_getHezuo);
									}
										tv_guazhang
												.setOnClickListener(new View.OnClickListener() {
													public void onClick(View v) {
														if (listHezuoId != null
																&& listHezuoValue
																		.size() > 0) {
															showGuazhangList(
																	listHezuoId,
																	listHezuoValue);
														}
													}
												});
								} else {
									tv_guazhang.setVisibility(View.GONE);
									et_xianjin.setVisibility(View.VISIBLE);
								}
							}
						}).show();
			}
		});
	}

	/** 挂账框 */
	public void showGuazhangList(List<String> listId, List<String> listValue) {

		// listId is converted but not shown; the dialog lists names only, and the chosen name is
		// what is sent as "pingzheng".
		final CharSequence[] list_item_key = listId
				.toArray(new CharSequence[listId.size()]);
		final CharSequence[] list_item_value = listValue
				.toArray(new CharSequence[listValue.size()]);
		// Pre-fills the first name so that a default is present even if the dialog is dismissed
		// without a pick.
		if (listValue.size() > 0) {
			tv_guazhang.setText(listValue.get(0));
		}
		new AlertDialog.Builder(BusinessActivity.this).setItems(
				list_item_value, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// 点击后赋值
						tv_guazhang.setText(String.valueOf(list_item_value[which]));
					}
				}).show();
	}

	/** 计算天数 */
	public void showJiwan(String action) {
		// 计算天数
		try {
			String strJiwan = et_jiwan.getText().toString();
			int num = Integer.parseInt(strJiwan);
			if (action.equals("add")) {
				num++;
				et_jiwan.setText(num + "");
			} else if (action.equals("minus")) {
				// Minus does nothing at 1, so the count never drops below one night; a price
				// request is still sent.
				if (num > 1) {
					num--;
					et_jiwan.setText(num + "");
				}
			}
			// 获取房费
			QudaoTask priceTask = new QudaoTask();
			priceTask.execute(action_getJiage);

		} catch (Exception e) {
			Toast.makeText(this, getString(R.string.business_failed_num),App.TOAST).show();
		}
	}

	/** 日期选择器 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DATA_PICKER_ID:

			LogUtil.d("Test", "--------start---------->");
			// The parsed month is one-based and DatePickerDialog wants zero-based, hence the minus
			// one. The year, month and day fields are filled by init from a non-empty ruzhuDate
			// extra; when they are null, today's date is used.
			Calendar calendar = Calendar.getInstance();
			DatePickerDialog datePickerDialog = new DatePickerDialog(this,
					onDateSetListener,
					getRuzhuYear == null ? calendar.get(Calendar.YEAR) : Integer.parseInt(getRuzhuYear),
					getRuzhuMonth == null ? calendar.get(Calendar.MONTH) : Integer.parseInt(getRuzhuMonth) - 1,
					getRuzhuDay == null ? calendar.get(Calendar.DAY_OF_MONTH) : Integer.parseInt(getRuzhuDay));
			return datePickerDialog;
		}
		// Any other id goes to the platform's default handling.
		return super.onCreateDialog(id);
	}

	/** 请求数据之前，弹窗显示 */
	public void BeforeData() {
		// The progress dialog is created once and shown for every request.
		if (pDialog == null) {
			pDialog = new ProgressDialog(BusinessActivity.this);
			pDialog.setMessage(getString(R.string.loading));
		}
		pDialog.show();
	}

	/** 获得网络数据后处理 */
	public void AfterDataYuding(String returnMsg) {
		// 处理数据返回类
		try {

			JSONObject jsonObject = new JSONObject(returnMsg);
			// 处理数据
			boolean type = jsonObject.getBoolean("type");
			if (type) {
				Toast.makeText(this, jsonObject.getString("msg"), App.TOAST).show();

				Intent intent = new Intent(this, RoomStatusActivity.class);

				// type=增加预订/办理入住
				intent.putExtra("ruzhuDate", et_riqi.getText().toString());
				intent.putExtra("rsPosition", rsPosition);
				intent.putExtra("oDingName", et_name.getText().toString());
				intent.putExtra("oMobile", et_mobile.getText().toString());
				intent.putExtra("oColspan", et_jiwan.getText().toString());
				// The fee goes back empty; the amount field is sent as oYishou.
				intent.putExtra("oFeiyong", "");
				intent.putExtra("oYishou", et_xianjin.getText().toString());

				// oType：预订为yuding，入住为zaizhu
				if (action_now.equals(action_yudingAdd)) {// 办理预订
					oType = "yuding";
				} else if (action_now.equals(action_yudingRuzhu)
						|| action_now.equals(action_ruzhuZhijie)) {// 办理入住
					oType = "zaizhu";
				}
				intent.putExtra("oType", oType);
				this.setResult(RESULT_OK, intent);

				finish();

			} else {
				Toast.makeText(this, jsonObject.getString("msg"), App.TOAST).show();
			}

		} catch (Exception e) {
			Toast.makeText(this, getString(R.string.request_failed), App.TOAST).show();
		}

	}

	/** 获得网络数据 */
	public String GetHttpDataYuding(String action) {
		action_now = action;
		String result = "";

		Map<String, String> map = HttpManager.GetActionMap(this, action);

		map.put("user_name", App.nowUser.getUser_name());
		map.put("user_id", App.nowUser.getUser_id());
		map.put("loupan_id", App.loupan_id);
		map.put("ruzhu_time", et_riqi.getText().toString().trim());
		map.put("daynum", et_jiwan.getText().toString().trim());
		map.put("house_id", now_house_Id);
		map.put("ding_username", et_name.getText().toString().trim());
		map.put("ding_mobile", et_mobile.getText().toString().trim());
		map.put("fangfei", now_fangfei);
		map.put("ding_idcard_type", et_zhengjian.getText().toString().trim());
		map.put("ding_idcard", et_haoma.getText().toString().trim());
		map.put("otaid", now_qudao_value);
		map.put("money", et_xianjin.getText().toString().trim());
		map.put("money_leixing", str_xianjin);
		map.put("pingzheng", tv_guazhang.getText().toString().trim());
		map.put("ka_no", "");
		map.put("beizhu", et_beizhu.getText().toString());
		// 预订修改或入住结账
		if (action.equals(action_yudingEdit) || action.equals(action_yudingRuzhu)) {
			map.put("id", oId);
		}
		// The signature is computed after every parameter is added, so any parameter put after
		// this line would not be covered by it.
		String sign = HttpManager.getSign(map);
		map.put("sign", sign);
		LogUtil.d(TAG + "_url", HttpManager.GetFullUrl(map));
		try {
			result = HttpManager.postRequest("https://pms.example/manage/mobilepms.jsp", map);
			LogUtil.d(TAG + "_result", result);
		} catch (Exception e) {
			result = "hosterror";
			LogUtil.e(TAG + "_http", e.toString());
		}

		return result;
	}

	/** 获得网络数据后处理 */
	public void AfterDataQudao(String returnMsg) {
		// 处理数据返回类
		try {
			JSONObject jsonObject = new JSONObject(returnMsg);
			// 处理数据
			boolean type = jsonObject.getBoolean("type");
			if (type) {
				LogUtil.d(TAG + "_after_get", action_now_get);
				if (action_now_get.equals(action_getQudao)) {
					JSONArray jsonData = jsonObject.getJSONArray("msg");
					listQudaoText.add(getString(R.string.business_hint_qudao));
					listQudaoValue.add("0");
					for (int i = 0; i < jsonData.length(); i++) {
						listQudaoText.add(jsonData.getJSONObject(i).getString(
								"ota_name"));
						listQudaoValue.add(jsonData.getJSONObject(i).getString(
								"id"));
					}
					showQudaoList();
				} else if (action_now_get.equals(action_getFangxing)) {
					JSONArray jsonData = jsonObject
							.getJSONArray("fangxingArr");
					for (int i = 0; i < jsonData.length(); i++) {
						listFangxingText.add(jsonData.getJSONObject(i)
								.getString("fangxing"));
								// Names and ids are added in the same loop, so both lists always
								// have the same length and index.
								listFangxingValue.add(jsonData.getJSONObject(i).getString("id"));
					}
					showFangxingList();
				} else if (action_now_get.equals(action_getJiage)) {
					String tPrice = jsonObject.getString("msg");
					tv_zonger.setText("￥" + tPrice);
					now_fangfei = tPrice;
				} else if (action_now_get.equals(action_yudingQuxiao)) {
					Toast.makeText(this, jsonObject.getString("msg"), App.TOAST).show();
					Intent intent = new Intent(this,RoomStatusActivity.class);
					startActivity(intent);
					finish();
				} else {
					if (action_now_get.equals(action_getGuazhang)) {
						JSONArray jsonData = jsonObject.getJSONArray("msg");
						// New lists replace the old ones, so a repeated fetch does not duplicate
						// entries.
						listGuazhangId = new ArrayList<String>();
						listGuazhangValue = new ArrayList<String>();
						for (int i = 0; i < jsonData.length(); i++) {
							listGuazhangId.add(jsonData.getJSONObject(i)
									.getString("id"));
							listGuazhangValue.add(jsonData.getJSONObject(i)
									.getString("gongsiming"));
						}
						showGuazhangList(listGuazhangId, listGuazhangValue);
					} else if (action_now_get.equals(action_getHezuo)) {
						JSONArray jsonData = jsonObject.getJSONArray("msg");
						listHezuoId = new ArrayList<String>();
						listHezuoValue = new ArrayList<String>();
						for (int i = 0; i < jsonData.length(); i++) {
							listHezuoId.add(jsonData.getJSONObject(i).getString(
									"id"));
									listHezuoValue.add(jsonData.getJSONObject(i).getString("mingcheng"));
						}
						showGuazhangList(listHezuoId, listHezuoValue);
					}
				}

			} else {
				// On a false "type", the server's msg is shown together with a hint to refresh the
				// room board.
				Toast.makeText(this,
						jsonObject.getString("msg") + "," + getString(R.string.refresh_fangtai),
						App.TOAST).show();
			}

		} catch (Exception e) {
			Toast.makeText(this, getString(R.string.request_failed), App.TOAST)
					.show();
		}

	}

	/** 获得网络数据 */
	public String GetHttpDataQudao(String action) {
		// Responses are routed by action_now_get, which each QudaoTask sets to its own action on
		// the main thread just before its result is handled.
		String result = "";
		Map<String, String> map = HttpManager.GetActionMap(this, action);

		if (action.equals(action_getJiage)) {
			map.put("loupan_id", App.loupan_id);
									map.put("ruzhu_time",et_riqi.getText().toString());
									map.put("daynum",et_jiwan.getText().toString());
									map.put("house_id", now_house_Id);
									map.put("ka_no", "");
		} else if (action.equals(action_getFangxing)
				|| action.equals(action_getQudao)) {
			map.put("loupan_id", App.loupan_id);
		} else if (action.equals(action_yudingQuxiao)) {
			map.put("user_name", App.nowUser.getUser_name());
									map.put("user_id", App.nowUser.getUser_id());
									map.put("id", oId);
		} else if (action.equals(action_getGuazhang)) {
			map.put("loupan_id", App.loupan_id);
		} else if (action.equals(action_getHezuo)) {
			map.put("loupan_id", App.loupan_id);
		}

		String sign = HttpManager.getSign(map);
		map.put("sign", sign);
		LogUtil.d(TAG + "_url", HttpManager.GetFullUrl(map));
		try {
			result = HttpManager.postRequest("https://pms.example/manage/mobilepms.jsp", map);
			LogUtil.d(TAG + "_result", result);
		} catch (Exception e) {
			result = "hosterror";
			LogUtil.e(TAG + "_http", e.toString());
		}

		return result;
	}

	/** 提交订单的网络请求类 */
	public class YudingTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			BeforeData();// 初始化Dialog
		}

		// 后台操作，获得网络服务器返回的数据
		@Override
		protected String doInBackground(String... params) {
			// params[0] is the server action; exactly one action is expected per execute.
			String rn = GetHttpDataYuding(params[0]);
			return rn;
		}

		// 数据返回后执行的事件
		@Override
		protected void onPostExecute(String returnMsg) {
			if (pDialog != null) {
				pDialog.dismiss();
			}

			// "hosterror" means the post threw; anything else, including a server-side error, goes
			// to AfterDataYuding to be parsed.
			if (returnMsg.equals("hosterror") || returnMsg == "hosterror") {
				Toast.makeText(BusinessActivity.this, getString(R.string.request_failed), App.TOAST).show();
			} else {
				AfterDataYuding(returnMsg);
			}

		}

	}

	/** AysncTask网络请求数据类 */
	public class QudaoTask extends AsyncTask<String, Void, String> {

		/**
		 * Set on the background thread and read in onPostExecute; AsyncTask guarantees the write
		 * is visible there.
		 */
		private String mAction;

		@Override
		protected void onPreExecute() {
			BeforeData();
		}

		// 后台操作，获得网络服务器返回的数据
		@Override
		protected String doInBackground(String... params) {
			mAction = params[0];
			String rn = GetHttpDataQudao(params[0]);
			return rn;
		}

		// 数据返回后执行的事件
		@Override
		protected void onPostExecute(String returnMsg) {

			if (pDialog != null) {
				pDialog.dismiss();
			}

			if (returnMsg.equals("hosterror") || returnMsg == "hosterror") {
				Toast.makeText(BusinessActivity.this, getString(R.string.request_failed), App.TOAST).show();
			} else {
				// Setting the routing key only when the reply is handled means several tasks in
				// flight each route their own reply.
				action_now_get = mAction;
				AfterDataQudao(returnMsg);
			}

		}
	}

}
