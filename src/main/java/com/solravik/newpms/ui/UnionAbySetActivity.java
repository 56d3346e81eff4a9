/*
 * Lets the user view and edit a listing's booking rules (minimum and maximum nights, booking lead
 * time, how far ahead it can be booked) and its check-in and check-out times, on two tabs with
 * separate submit buttons. On start the activity loads the rules, then from the rules handler
 * loads the check-in requirements; each response is routed by the shared currentApi field to a
 * fill or save-result handler. Each selector view shows a label while a paired hidden TextView
 * holds the code that is sent, and the fill methods map codes back to labels through parallel
 * arrays. The loadPending flag blocks both saves while a load is in flight.
 */
package com.solravik.newpms.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import com.solravik.newpms.R;

import com.solravik.newpms.util.LogUtil;

/**
 * 可订状态设置界面（可订规则与入住要求）
 */

public class UnionAbySetActivity extends BaseActivity {
	private Bundle extras;

	private RadioGroup tabGroup;			//头部标签组
	private RadioButton tab1Button;			//头部标签1
	private RadioButton tab2Button;	//头部标签2
	private LinearLayout tab1Layout;		//内容区1
	private LinearLayout tab2Layout;		//内容区2
	private LinearLayout list1Layout;
	private LinearLayout list2Layout;

	private TextView maxDaysNoticeView;
	private TextView bookingLeadTimeView;
	private TextView checkInStartView;
	private TextView checkInEndView;
	private TextView checkOutView;

	private TextView maxDaysNoticeValue;
	private TextView bookingLeadTimeValue;
	private TextView checkInStartValue;
	private TextView checkInEndValue;
	private TextView checkOutValue;

	private EditText defaultMinNightsView;
	private EditText defaultMaxNightsView;

	private String logTag="UnionAbySetActivity";
	private String emptyText="";

	/**
	 * Taken from the "id" intent extra; stays empty when the extra is absent, and is then sent
	 * as-is in every request.
	 */
	private String listingId = "";
	/**
	 * Path of the most recent request; onResponse uses it to pick the handler, so it assumes the
	 * response belongs to the last request that set it.
	 */
	private String currentApi = "";
	/**
	 * Set before each load request and cleared in onResponse and onRequestFailed; saves are
	 * refused while it is true, so stale fields are not posted.
	 */
	private boolean loadPending = false;
	private String getRulePath = "Airbnb/GetRule";
	private String getResRequirePath = "Airbnb/GetResRequire";
	private String setRulePath = "Airbnb/SetRule";
	private String setResRequirePath = "Airbnb/SetResRequire";

	//预订最低提前时间
	private String[] bookingLeadTimeLabels = new String[]{"当天（可自定义的截止时间）",
			"至少提前1天",
			"至少提前2天",
			"至少提前3天",
			"至少提前7天"};
	/**
	 * Parallel to bookingLeadTimeLabels, same index, both of length 5; e.g. picking index 2 stores
	 * "48".
	 */
	private int[] bookingLeadTimeHours = new int[]{0,24,48,72,168};

	//设置所有未来日期最长可提前预订多久
	private String[] maxDaysNoticeLabels = new String[]{"默认设置所有日期为不可订",
			"未来3个月",
			"未来6个月",
			"未来9个月",
			"未来12个月",
			"所有未来的日期"};
	/**
	 * Parallel to maxDaysNoticeLabels (6 entries each); -1 is the code for the last label, all
	 * future dates.
	 */
	private int[] maxDaysNoticeDays = new int[]{0,90,180,270,365,-1};

	//入住开始时间
	private String[] checkInStartLabels = new String[]{
			"灵活","08:00","09:00","10:00","11:00","12:00","13:00","14:00","15:00",
			"16:00","17:00","18:00","19:00","20:00","21:00","22:00","23:00",
			"00:00","01:00(次日)"};
	/**
	 * Parallel to checkInStartLabels (19 entries each); hours past midnight continue upward, so
	 * the next-day 01:00 label maps to "25".
	 */
	private String[] checkInStartValues = new String[]{
			"FLEXIBLE","8","9","10","11","12","13","14","15",
			"16","17","18","19","20","21","22","23",
			"24","25"};

	//入住结束时间
	private String[] checkInEndLabels = new String[]{
			"灵活","09:00","10:00","11:00","12:00","13:00","14:00","15:00",
			"16:00","17:00","18:00","19:00","20:00","21:00","22:00",
			"23:00","00:00","01:00(次日)",
			"02:00(次日)"};
	/**
	 * Parallel to checkInEndLabels (19 entries each), following the same past-midnight numbering
	 * up to "26".
	 */
	private String[] checkInEndValues = new String[]{
			"FLEXIBLE","9","10","11","12","13","14","15",
			"16","17","18","19","20","21","22",
			"23","24","25",
			"26"};

	//退房时间
	private String[] checkOutLabels = new String[]{
			"01:00","02:00","03:00","04:00","05:00","06:00","07:00","08:00","09:00",
			"10:00","11:00","12:00","13:00","14:00","15:00","16:00","17:00",
			"18:00","19:00","20:00","21:00","22:00","23:00"};
	/**
	 * Parallel to checkOutLabels (23 entries each); hours run 1 to 23 with no next-day values.
	 */
	private String[] checkOutValues = new String[]{
			"1","2","3","4","5","6","7","8","9",
			"10","11","12","13","14","15","16","17",
			"18","19","20","21","22","23"};

	/**
	 * 界面初始化
	 */
	private void initViews() {
		View header = findViewById(R.id.ind_head);
		TextView title = (TextView) header.findViewById(R.id.tv_head_title);
		title.setText("可订状态");
		LinearLayout backBtn = (LinearLayout) header.findViewById(R.id.line_btn_back);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		extras = getIntent().getExtras();
		if (extras!=null && extras.containsKey("id")){
			listingId = extras.getString("id");
		}

		tabGroup=(RadioGroup)findViewById(R.id.rdg_aby_tab);
		tab1Button=(RadioButton)findViewById(R.id.rdi_aby_1);
		tab2Button =(RadioButton)findViewById(R.id.rdi_aby_2);
		tab1Layout=(LinearLayout)findViewById(R.id.line_aby_tab_1);
		tab2Layout=(LinearLayout)findViewById(R.id.line_aby_tab_2);
		list1Layout =(LinearLayout)findViewById(R.id.line_aby_list_1);
		list2Layout =(LinearLayout)findViewById(R.id.line_aby_list_2);

		// The listener below branches on these tags, not on view ids; any tag other than "no1"
		// shows tab 2.
		tab1Button.setTag("no1");
		tab2Button.setTag("no2");
		tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{
				// checkedId is the id of the newly checked button, so the lookup yields one of the
				// two tabs.
				RadioButton b = (RadioButton) UnionAbySetActivity.this.findViewById(checkedId);

				if( b.getTag().toString().equals("no1")){
					tab1Layout.setVisibility(View.VISIBLE);
					tab2Layout.setVisibility(View.GONE);
					tab1Button.setTextColor(getResources().getColor(R.color.white));
					tab2Button.setTextColor(getResources().getColor(R.color.trans_white));
				}else {
					tab1Layout.setVisibility(View.GONE);
					tab2Layout.setVisibility(View.VISIBLE);
					tab1Button.setTextColor(getResources().getColor(R.color.trans_white));
					tab2Button.setTextColor(getResources().getColor(R.color.white));
				}
				LogUtil.d(logTag+"-checkId", checkedId+",tag:"+(b.getTag())+","+b.getText());
			}
		});

		defaultMinNightsView = (EditText) findViewById(R.id.default_min_nights);
		defaultMaxNightsView = (EditText) findViewById(R.id.default_max_nights);
		//选择项控件获取
		bookingLeadTimeView = (TextView) findViewById(R.id.booking_lead_time);
		maxDaysNoticeView = (TextView) findViewById(R.id.max_days_notice);
		checkInStartView = (TextView) findViewById(R.id.check_in_time_start);
		checkInEndView = (TextView) findViewById(R.id.check_in_time_end);
		checkOutView = (TextView) findViewById(R.id.check_out_time);

		//对应取值控件获取
		bookingLeadTimeValue = (TextView) findViewById(R.id.booking_lead_time_value);
		maxDaysNoticeValue = (TextView) findViewById(R.id.max_days_notice_value);
		checkInStartValue = (TextView) findViewById(R.id.check_in_time_start_value);
		checkInEndValue = (TextView) findViewById(R.id.check_in_time_end_value);
		checkOutValue = (TextView) findViewById(R.id.check_out_time_value);

		//每个选择链接绑定一个要改变的值
		bookingLeadTimeView.setTag(R.id.tag_f,bookingLeadTimeValue);
		bookingLeadTimeView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(final View v) {
				new AlertDialog.Builder(UnionAbySetActivity.this)
						.setTitle("选择")
						.setItems(bookingLeadTimeLabels, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// v is the clicked selector, captured as final so the dialog
								// callback can use it after onClick returns.
								TextView t = (TextView) v.getTag(R.id.tag_f);
								((TextView) v).setText(bookingLeadTimeLabels[which]);
								// The label goes on the selector and the numeric code on the
								// hidden view, which saveAvailabilityRule reads.
								t.setText(bookingLeadTimeHours[which]+"");
							}
						})
						.show();
			}
		});

		maxDaysNoticeView.setTag(R.id.tag_f,maxDaysNoticeValue);
		maxDaysNoticeView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(final View v) {
				new AlertDialog.Builder(UnionAbySetActivity.this)
						.setTitle("选择")
						.setItems(maxDaysNoticeLabels, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								TextView t = (TextView) v.getTag(R.id.tag_f);
								((TextView) v).setText(maxDaysNoticeLabels[which]);
								// Writes the day count, so the last option stores "-1".
								t.setText(maxDaysNoticeDays[which]+"");
							}
						})
						.show();
			}
		});

		checkInStartView.setTag(R.id.tag_f, checkInStartValue);
		checkInStartView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(final View v) {
				new AlertDialog.Builder(UnionAbySetActivity.this)
						.setTitle("选择")
						.setItems(checkInStartLabels, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								TextView t = (TextView) v.getTag(R.id.tag_f);
								((TextView) v).setText(checkInStartLabels[which]);
								// Stores the string code, e.g. "FLEXIBLE" for the first label or
								// "25" for the last.
								t.setText(checkInStartValues[which]);
							}
						})
						.show();
			}
		});

		checkInEndView.setTag(R.id.tag_f, checkInEndValue);
		checkInEndView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(final View v) {
				new AlertDialog.Builder(UnionAbySetActivity.this)
						.setTitle("选择")
						.setItems(checkInEndLabels, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								TextView t = (TextView) v.getTag(R.id.tag_f);
								((TextView) v).setText(checkInEndLabels[which]);
								t.setText(checkInEndValues[which]);
							}
						})
						.show();
			}
		});

		checkOutView.setTag(R.id.tag_f, checkOutValue);
		checkOutView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(final View v) {
				new AlertDialog.Builder(UnionAbySetActivity.this)
						.setTitle("选择")
						.setItems(checkOutLabels, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								TextView t = (TextView) v.getTag(R.id.tag_f);
								((TextView) v).setText(checkOutLabels[which]);
								// Stores the check-out hour code read by saveResRequire.
								t.setText(checkOutValues[which]);
							}
						})
						.show();
			}
		});

		Button availabilityRuleSubmitBtn = (Button) findViewById(R.id.btn_submit);
		availabilityRuleSubmitBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveAvailabilityRule();
			}
		});
		Button resRequireSubmitBtn = (Button) findViewById(R.id.btn_submit_2);
		resRequireSubmitBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveResRequire();
			}
		});

		// Starts the load chain: the rules are requested here, and fillRule then requests the
		// check-in requirements.
		loadPending = true;
		currentApi = getRulePath;
		String api = currentApi;
		sendRequest(api,buildParams(api));
	}

	private void saveAvailabilityRule() {
		// Guard shared with saveResRequire; the save itself does not set loadPending, so repeated
		// taps can post more than once.
		if (loadPending){
			showMessage("正在加载，请稍候");
			return;
		}
		try{
			JSONObject sendObject = new JSONObject();

			// Night counts go as the raw text of the edit fields, with no range or number check
			// here.
			sendObject.put("listing_id",listingId);
			sendObject.put("default_min_nights",defaultMinNightsView.getText().toString());
			sendObject.put("default_max_nights",defaultMaxNightsView.getText().toString());

			JSONObject bookingLeadTimeObject = new JSONObject();
			// Hours and days come from the hidden value views, so they hold whatever fillRule or
			// the last dialog choice wrote, or the layout's initial text if neither did.
			bookingLeadTimeObject.put("hours",bookingLeadTimeValue.getText().toString());
			sendObject.put("booking_lead_time",bookingLeadTimeObject);

			JSONObject maxDaysNoticeObject = new JSONObject();
			maxDaysNoticeObject.put("days",maxDaysNoticeValue.getText().toString());
			sendObject.put("max_days_notice",maxDaysNoticeObject);

			// Must be set before posting so onResponse routes the reply to handleSaveResult.
			currentApi = setRulePath;
			postJson(currentApi,sendObject);
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	private void saveResRequire() {
		if (loadPending){
			showMessage("正在加载，请稍候");
			return;
		}
		try{
			JSONObject sendObject = new JSONObject();

			sendObject.put("listing_id",listingId);
			sendObject.put("check_in_time_start",checkInStartValue.getText().toString());
			sendObject.put("check_in_time_end",checkInEndValue.getText().toString());
			sendObject.put("check_out_time",checkOutValue.getText().toString());

			currentApi = setResRequirePath;
			postJson(currentApi,sendObject);
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initViews, which looks up every view in it.
		setContentView(R.layout.union_aby_set);
		LogUtil.d(logTag,"start");

		initViews();
	}

	/**
	 * Reads result.availability_rule into the nights fields and maps the day and hour codes back
	 * to labels, then requests the check-in requirements.
	 */
	private void fillRule(JSONObject jsonObject){
		if (jsonObject!=null){
			try{
				if (!jsonObject.isNull("result")){
					JSONObject JorderStatus = jsonObject.getJSONObject("result");
					JSONObject JrulesStatus = JorderStatus.getJSONObject("availability_rule");
					defaultMinNightsView.setText(JrulesStatus.getString("default_min_nights"));
					defaultMaxNightsView.setText(JrulesStatus.getString("default_max_nights"));

					JSONObject JmaxDaysNotice = JrulesStatus.getJSONObject("max_days_notice");
					JSONObject JbookingLeadTime = JrulesStatus.getJSONObject("booking_lead_time");

					//最多可提前预订标签
					int tempDays = JmaxDaysNotice.getInt("days");
					// Linear match on the code; a value not in the table, e.g. 30 days, leaves
					// both the label and the hidden value unchanged.
					for (int d=0;d<maxDaysNoticeDays.length;d++){
						if (maxDaysNoticeDays[d]==tempDays){
							maxDaysNoticeView.setText(maxDaysNoticeLabels[d]);
							maxDaysNoticeValue.setText(maxDaysNoticeDays[d]+"");
						}
					}

					//提前多久预定提前时间标签
					int hours = JbookingLeadTime.getInt("hours");
					// Same matching for lead time: 72 hours selects index 3 and writes its label.
					for (int h=0;h<bookingLeadTimeHours.length;h++){
						if (bookingLeadTimeHours[h] == hours){
							bookingLeadTimeView.setText(bookingLeadTimeLabels[h]);
							bookingLeadTimeValue.setText(bookingLeadTimeHours[h]+"");
						}
					}
				}

				// Reached when result is null too, so the second load still runs; a null object or
				// a missing key that throws earlier skips it.
				loadPending = true;
				currentApi = getResRequirePath;
				sendRequest(currentApi,buildParams(currentApi));
			}catch (Exception e){
				e.printStackTrace();
			}
		}
	}

	private void handleSaveResult(JSONObject jsonObject){
		if (jsonObject != null){
			try{
				// A missing or JSON-null "result" counts as failure; a null object shows no
				// message at all.
				if (jsonObject.isNull("result")){
					showMessage("保存失败！");
				}else{
					showMessage("保存成功！");
				}
			}catch (Exception e){
				e.printStackTrace();
			}
		}
	}

	/**
	 * 查询需要传递的参数
	 */
	private Map<String, String> buildParams(String apiUrl) {
		// Side effect: sets currentApi, so this must be called for the request whose reply should
		// be routed.
		currentApi = apiUrl;
		Map<String, String> params = new HashMap<String, String>();
		// Both load paths take the listing id as "Id"; the save paths get an empty map.
		if (apiUrl.equals(getRulePath)){
			params.put("Id", listingId);
		}else if (apiUrl.equals(getResRequirePath)){
			params.put("Id", listingId);
		}

		return params;
	}

	@Override
	public void onRequestFailed(String msg) {
		// Clears the flag so a failed load does not block saving for good.
		loadPending = false;
		super.onRequestFailed(msg);
	}

	@Override
	public void onResponse(String response) {
		JSONObject json = parseJson(response);
		// Cleared before dispatch so fillRule can set it again for the chained request.
		loadPending = false;
		if(currentApi.equals(getRulePath)) {
			fillRule(json);
		}else if (currentApi.equals(getResRequirePath)){
			fillResRequire(json);
		}else if (currentApi.equals(setRulePath)){
			handleSaveResult(json);
		}else if (currentApi.equals(setResRequirePath)){
			handleSaveResult(json);
		}
	}

	private void fillResRequire(JSONObject jsonObject){
		try{
			if (jsonObject!=null){
				if (!jsonObject.isNull("result")){
					JSONObject Jbooking = jsonObject.getJSONObject("result");
					JSONObject JbookingStatus = Jbooking.getJSONObject("booking_setting");

					String checkInStart = JbookingStatus.getString("check_in_time_start");
					String checkInEnd = JbookingStatus.getString("check_in_time_end");
					String checkOut = JbookingStatus.getString("check_out_time");

					LogUtil.d("after2","time_start"+checkInStart+","+checkInEnd);
					//填写入住时间开始标签
					if (checkInStart.equals("NOT_SELECTED")){
						checkInStartView.setText("");
						checkInStartValue.setText("NOT_SELECTED");
					} else{
						// String comparison against the code table, e.g. "14" matches index 7; an
						// unknown code leaves both views as they were.
						for (int is=0;is<checkInStartValues.length;is++){
							if (checkInStartValues[is].equals(checkInStart)){
								checkInStartView.setText(checkInStartLabels[is]);
								checkInStartValue.setText(checkInStart);
							}
						}
					}

					if (checkInEnd.equals("NOT_SELECTED")){
						checkInEndView.setText("");
						checkInEndValue.setText("NOT_SELECTED");
					}else{
						for (int ie=0;ie<checkInEndValues.length;ie++){
							if (checkInEndValues[ie].equals(checkInEnd)){
								checkInEndView.setText(checkInEndLabels[ie]);
								checkInEndValue.setText(checkInEnd);
							}
						}
					}

					if (checkOut.equals("NOT_SELECTED")){
						checkOutView.setText("");
						checkOutValue.setText("NOT_SELECTED");
					}else{
						for (int io=0;io<checkOutValues.length;io++){
							if (checkOutValues[io].equals(checkOut)){
								checkOutView.setText(checkOutLabels[io]);
								checkOutValue.setText(checkOut);
							}
						}
					}
				}
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}
}
