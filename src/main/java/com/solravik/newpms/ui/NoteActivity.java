/*
 * Form for recording one income or expense entry with project, payment method, amount, remark and
 * date-time. On start it loads the project names for the current type; a successful reply then
 * chains a request for payment methods. The project and payment pickers show the arrays those
 * replies fill. The radio group switches between income and expense, which resets the project
 * choice and reloads both lists. Save validates the form and posts an insert. Each BusiTask
 * remembers its own action and copies it into action_now just before AfterData branches on it.
 */
package com.solravik.newpms.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.solravik.newpms.App;
import com.solravik.newpms.R;
import com.solravik.newpms.http.HttpManager;
import com.solravik.newpms.util.DateDialogUtil;
import com.solravik.newpms.util.DateUtil;
import com.solravik.newpms.util.LogUtil;
import com.solravik.newpms.util.SolravikLoadingDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class NoteActivity extends BaseActivity implements
		DatePicker.OnDateChangedListener, TimePicker.OnTimeChangedListener {

	private String TAG = "NoteActivity";
	private SolravikLoadingDialog qDialog;
	/**
	 * Read by BeforeData to show the loading dialog only for inserts, and by AfterData to choose
	 * the parser. onPostExecute overwrites it with the finished task's action.
	 */
	private String action_now = "";
	private String action_get_payment = "pay/getListPayMentByHotelId";// 获取支付方式
	private String action_get_project = "Pay/getListProjectByHotelId";// 获取项目名称

	private String action_insert = "Account/insertFA";// 新增一笔账目

	private TextView tv_xiangmu;
	private TextView tv_shoukuan;
	private TextView tv_xmtt;
	private TextView tv_date;
	private EditText et_money;
	private EditText et_beizhu;
	private Button btn_save;

	/**
	 * Parallel arrays filled from the same "result" array: index i of each describes the same
	 * project. Both stay empty until the project request succeeds.
	 */
	private String[] strXM = {};
	private String[] strXMIds = {};
	/**
	 * Payment method names. While this is empty, tapping the payment field does nothing.
	 */
	private String[] strZhifus = {};

	/**
	 * 1 means income and 2 means expense. It decides the sign of the amount in GetHttpData and the
	 * wording of the validation toast.
	 */
	private int is_shouru = 1;
	private RadioButton rdiShouru;
	private RadioButton rdiZhichu;

	private String str_shouru = "收入";
	/**
	 * Paired with is_shouru: income uses "F"/"0" and expense uses "I"/"1". AmountType goes into
	 * the insert; projectType is sent as "Types" when loading projects.
	 */
	private String AmountType = "F";
	private String projectType = "0";

	// for calendar
	private String strStartClock = "";// 初始时间
	private String strCurClock = "";// 当前时间
	private DatePicker datePicker;
	private TimePicker timePicker;
	/**
	 * Latest picker value formatted as "yyyy-MM-dd HH:mm". The "设置" button copies it into the date
	 * field.
	 */
	private String dateTime;
	private String initDateTime;
	private android.app.AlertDialog ad;
	private TextView tv_clicked_date;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.note);
		LogUtil.d(TAG, "start");
		init();
	}

	/**
	 * 初始化
	 */
	private void init() {
		View v_head = findViewById(R.id.ind_head);
		TextView tv_head_title = ((TextView) v_head
				.findViewById(R.id.tv_head_title));
		tv_head_title.setText("记一笔");

		LinearLayout line_btn_back = (LinearLayout) v_head
				.findViewById(R.id.line_btn_back);
		line_btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NoteActivity.this.finish();
			}
		});
		line_btn_back.setVisibility(View.VISIBLE);

		tv_date = (TextView) findViewById(R.id.tv_note_date);
		tv_xiangmu = (TextView) findViewById(R.id.tv_note_xiangmu);
		tv_xmtt = (TextView) findViewById(R.id.tv_note_xmtt);
		tv_shoukuan = (TextView) findViewById(R.id.tv_note_shoukuan);
		et_money = (EditText) findViewById(R.id.et_note_money);
		et_beizhu = (EditText) findViewById(R.id.et_note_beizhuxinxi);
		btn_save = (Button) findViewById(R.id.btn_note_save);

		// Loads income projects first (projectType "0"). On success AfterData chains the payment
		// request.
		BusiTask busiTask = new BusiTask();
		busiTask.execute(action_get_project);

		// 设定点击选择具体选项
		tv_xiangmu.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				// The list is empty until the project reply arrives, so the user is told to check
				// the network instead.
				if (strXM.length > 0) {
					new AlertDialog.Builder(NoteActivity.this)
							.setTitle("项目名称")
							.setItems(strXM, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									TextView tvType = (TextView) v;
									tvType.setText(strXM[which]);
								}
							}).show();
				} else {
					Toast.makeText(NoteActivity.this, "服务异常，请检查网络。", App.TOAST)
							.show();
				}
			}
		});

		tv_shoukuan.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				if (strZhifus.length > 0) {
					new AlertDialog.Builder(NoteActivity.this)
							.setTitle("支付方式")
							.setItems(strZhifus, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									TextView tvType = (TextView) v;
									tvType.setText(strZhifus[which]);
								}
							}).show();
				}
			}
		});

		// 收入 支出 选项卡
		RadioGroup rdgNote = (RadioGroup) findViewById(R.id.rdgNote);
		rdiShouru = (RadioButton) findViewById(R.id.rdi_shouru);
		rdiZhichu = (RadioButton) findViewById(R.id.rdi_zhichu);

		// 去除图标
		rdiShouru.setButtonDrawable(android.R.color.transparent);
		rdiZhichu.setButtonDrawable(android.R.color.transparent);

		rdiShouru.setTag("shouru");
		rdiZhichu.setTag("zhichu");

		rdgNote.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkId) {
				// The tags set above identify which button is checked, independent of view ids.
				RadioButton radioButton = (RadioButton) findViewById(checkId);

				if (radioButton.getTag().toString().equals("shouru")) {
					rdiShouru.setTextColor(getResources().getColor(R.color.white));
					rdiZhichu.setTextColor(getResources().getColor(R.color.trans_white));

					is_shouru = 1;

					str_shouru = "收入";
					AmountType = "F";
					projectType = "0";

					tv_xmtt.setText("收入项目");
					// Clears the old choice because it belongs to the other type. The reload below
					// chains a payment reload too.
					tv_xiangmu.setText("");
					tv_xiangmu.setHint("请选择收入项目");

					BusiTask busiTask = new BusiTask();
					busiTask.execute(action_get_project);
				} else if (radioButton.getTag().toString().equals("zhichu")) {
					rdiShouru.setTextColor(getResources().getColor(
							R.color.trans_white));
					rdiZhichu.setTextColor(getResources()
							.getColor(R.color.white));

					is_shouru = 2;
					
					str_shouru = "支出";
					AmountType = "I";
					projectType = "1";

					tv_xmtt.setText("支出项目");
					tv_xiangmu.setText("");
					tv_xiangmu.setHint("请选择支出项目");

					BusiTask busiTask = new BusiTask();
					busiTask.execute(action_get_project);
				}

				LogUtil.d(TAG + "-checkId", checkId + ",tag:"
						+ radioButton.getTag() + "," + radioButton.getText());
			}
		});

		Calendar dateNow = Calendar.getInstance();
		// This same text is parsed back by DateDialogUtil in initClock to position the pickers.
		strCurClock = DateUtil.getClockDate(dateNow);
		strStartClock = strCurClock;
		tv_date.setText(strStartClock);

		tv_date.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				tv_clicked_date = (TextView) v;
				dateTimePicKDialog(tv_clicked_date);
			}
		});

		btn_save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Only when validation passes. action_now is set before execute so BeforeData,
				// which runs in onPreExecute, sees the insert and shows the dialog.
				Boolean flag = submitOrder("insert");
				if (flag) {
					BusiTask busiTask = new BusiTask();
					action_now = action_insert;
					busiTask.execute(action_insert);
				}
			}
		});
	}

	/**
	 * Returns false after a toast when the project or the amount is blank. Otherwise it returns
	 * true, even when an exception was caught and logged.
	 */
	private Boolean submitOrder(String type) {
		try {
			// 项目名称为空
			if (tv_xiangmu.getText().toString().trim().equals("")) {
				if (is_shouru == 1) {
					Toast.makeText(NoteActivity.this, "请选择收入项目", App.TOAST).show();
				} else {
					Toast.makeText(NoteActivity.this, "请选择支出项目", App.TOAST).show();
				}
				return false;
			}

			// 金额不能为空
			if (et_money.getText().toString().trim().equals("")) {
				Toast.makeText(NoteActivity.this, "请输入金额", App.TOAST).show();
				return false;
			}

		} catch (Exception e) {
			LogUtil.d(TAG + "_submitOrder", e.toString());
		}
		return true;
	}

	public void BeforeData() {// 执行前调用
		// Created once and reused for later requests.
		if (qDialog == null) {
			qDialog = new SolravikLoadingDialog(this,
					R.layout.solravik_loading_dialog, R.style.FullHeightDialog);
		}

		if (action_now.equals(action_insert)) {
			qDialog.show();
		}
	}

	/**
	 * Success requires "code" equal to "0". An insert then shows the server message and closes the
	 * screen. A project reply fills the project arrays and starts the payment request. A payment
	 * reply fills strZhifus. Any other code, or a missing code, shows "message"; if that key is
	 * absent too, the catch shows the generic failure toast.
	 */
	private void AfterData(String returnMsg) {
		try {
			JSONObject jsonObject = new JSONObject(returnMsg);
			if (jsonObject.has("code")) {
				if (jsonObject.getString("code").equals("0")) {

					if (action_now.equals(action_insert)) {
						Toast.makeText(NoteActivity.this,
								jsonObject.getString("message"), App.TOAST).show();
						finish();
					} else {
						if (action_now.equals(action_get_project)) {
							JSONArray jsonArray = jsonObject.getJSONArray("result");

							strXM = new String[jsonArray.length()];
							strXMIds = new String[jsonArray.length()];
							for (int i = 0; i < jsonArray.length(); i++) {
								strXM[i] = jsonArray.getJSONObject(i).getString("projectname");                            
								strXMIds[i] = jsonArray.getJSONObject(i).getString("id");
							}

							BusiTask busiTask = new BusiTask();
							// doInBackground reads only params[0], so the extra empty strings have
							// no effect.
							busiTask.execute(action_get_payment, "", "", "");
							
						} else if(action_now.equals(action_get_payment)){
							JSONArray jsonArray = jsonObject.getJSONArray("result");

							strZhifus = new String[jsonArray.length()];                            
							for (int i = 0; i < jsonArray.length(); i++) {
								strZhifus[i] = jsonArray.getJSONObject(i).getString("payname");
							}
						}
						
					}
				} else {
					Toast.makeText(NoteActivity.this,
							jsonObject.getString("message"), App.TOAST).show();
				}
			} else {
				Toast.makeText(NoteActivity.this,
						jsonObject.getString("message"), App.TOAST).show();
			}
		} catch (Exception e) {
			LogUtil.e(TAG + "_AfterData", e.toString());
			Toast.makeText(NoteActivity.this,
					getString(R.string.request_failed), App.TOAST).show();
		}
	}

	/**
	 * Reads every form field on each call, but only the insert uses them. The project request
	 * sends only "Types", and the payment request sends an empty map. The action string is
	 * appended as the path to a fixed host.
	 */
	private String GetHttpData(String action) {
		Map<String, String> map = new HashMap<String, String>();

		String str_money = et_money.getText().toString().trim();
		String str_paytype = tv_shoukuan.getText().toString().trim();
		String str_beizhu = et_beizhu.getText().toString().trim();
		String str_xiangmu = tv_xiangmu.getText().toString().trim();
		String str_date = tv_date.getText().toString().trim();

		String amount = "";
		String fee = "";

		// An expense is sent negated: money "50" gives Amount "-50", while income sends "50".
		if (is_shouru == 1) {
			amount = str_money;
		} else {
			amount = "-" + str_money;
		}

		if (action.equals(action_insert)) {
			map.put("AccountTypaName", str_xiangmu);
			map.put("AmountType", AmountType);
			map.put("Amount", amount);
			// Fee is always sent as an empty string.
			map.put("Fee", fee);
			map.put("PayTypeName", str_paytype);
			map.put("Remark", str_beizhu);
			map.put("createon", str_date);
		} else if (action.equals(action_get_project)) {
			map.put("Types", projectType);
		}

		String post_url = "https://pmst2.hotelapp.example/" + action;

		LogUtil.d(TAG + "_url", HttpManager.GetFullUrl(map, post_url));
		String result = "";

		try {
			result = HttpManager.postRequestToken(this, post_url, map);
			LogUtil.d(TAG + "_result", result);
		} catch (Exception e) {
			// Sentinel that onPostExecute turns into the generic failure toast.
			result = "hosterror";
			LogUtil.e(TAG + "_http", e.toString());
		}
		return result;
	}

	/**
	 * The action field keeps params[0] so each completed task sets action_now to its own action
	 * before AfterData runs. This holds even when a chained request follows.
	 */
	private class BusiTask extends AsyncTask<String, Void, String> {

		private String action = "";

		@Override
		protected void onPreExecute() {
			BeforeData();
		}

		@Override
		protected String doInBackground(String... params) {
			action = params[0];
			return GetHttpData(params[0]);
		}

		@Override
		protected void onPostExecute(String returnMsg) {
			if (qDialog != null) {
				qDialog.dismiss();
			}

			action_now = action;

			if (returnMsg == "hosterror" || returnMsg.equals("hosterror")) {
				Toast.makeText(NoteActivity.this,
						getString(R.string.request_failed), App.TOAST).show();
			} else {
				AfterData(returnMsg);
			}
		}
	}

	/**
	 * Positions both pickers from strStartClock. If that text is blank it uses the current time
	 * instead and builds initDateTime from the raw Calendar fields. Calendar.MONTH is zero-based,
	 * and DatePicker.init also takes a zero-based month.
	 */
	public void initClock(DatePicker datePicker, TimePicker timePicker) {
		Calendar calendar = Calendar.getInstance();

		// strStartClock is not changed elsewhere in this class, so the dialog reopens at the start
		// time rather than the last value chosen.
		initDateTime = strStartClock;

		if (initDateTime == null || "".equals(initDateTime)) {
			initDateTime = calendar.get(Calendar.YEAR) + "-"
					+ calendar.get(Calendar.MONTH) + "-"
					+ calendar.get(Calendar.DAY_OF_MONTH) + "- "
					+ calendar.get(Calendar.HOUR_OF_DAY) + ":"
					+ calendar.get(Calendar.MINUTE);
		} else {
			calendar = DateDialogUtil.getCalendarByInintData(initDateTime);
		}

		datePicker.init(calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH), this);
		timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
	}

	/**
	 * Inflates a new picker layout on every open and stores the pickers in fields that
	 * onDateChanged reads. The time picker is switched to 24-hour mode.
	 */
	public AlertDialog dateTimePicKDialog(final TextView inputDate) {
		LinearLayout dateTimeLayout = (LinearLayout) getLayoutInflater()
				.inflate(R.layout.common_datetime, null);
		datePicker = (DatePicker) dateTimeLayout.findViewById(R.id.datepicker);
		timePicker = (TimePicker) dateTimeLayout.findViewById(R.id.timepicker);
		initClock(this.datePicker, this.timePicker);

		timePicker.setIs24HourView(true);
		timePicker.setOnTimeChangedListener(this);

		ad = new AlertDialog.Builder(this)
				.setTitle(initDateTime)
				.setView(dateTimeLayout)
				.setPositiveButton("设置", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// The chosen text later goes into the insert as "createon".
						inputDate.setText(dateTime);
						dialog.dismiss();

						if (!strCurClock.equals(dateTime)) {

						}

					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				}).show();
		// Called after show() has assigned ad, because onDateChanged sets its title. It fills
		// dateTime right away, so pressing "设置" without touching the pickers writes the starting
		// value.
		onDateChanged(null, 0, 0, 0);
		return ad;
	}

	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
		// Time changes use the same handler; the arguments are ignored there.
		onDateChanged(null, 0, 0, 0);
	}

	/**
	 * Reads the pickers directly rather than the arguments, since it is also called with null and
	 * zeros. For example, picker month index 4 at 14:05 formats as "-05-" and "14:05".
	 */
	public void onDateChanged(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		// 获得日历实例
		Calendar calendar = Calendar.getInstance();

		// Seconds and milliseconds keep their current values, but the format drops them.
		calendar.set(datePicker.getYear(), datePicker.getMonth(),
				datePicker.getDayOfMonth(), timePicker.getCurrentHour(),
				timePicker.getCurrentMinute());

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		dateTime = sdf.format(calendar.getTime());

		ad.setTitle(dateTime);
	}
}
