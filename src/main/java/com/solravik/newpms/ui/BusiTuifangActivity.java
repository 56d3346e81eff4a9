/*
 * Shows a booking's guest, stay and amounts, and either checks it out or only displays it,
 * depending on the "type" extra. Every server call runs through BusiTask: GetHttpDataBusi builds,
 * signs and posts the parameter map off the main thread, and AfterDataBusi parses the reply on the
 * main thread, choosing its branch from the action stored in action_now. The payment picker
 * installed by getXianjin switches between the amount box and the account text, and may fetch
 * account lists whose replies open showGuazhangList. A checkout sends the amount box, the payment
 * type, the account text and moneyIn, and the action_Get reply fills the amount box and can set
 * moneyIn.
 */
package com.solravik.newpms.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.solravik.newpms.App;
import com.solravik.newpms.R;
import com.solravik.newpms.http.HttpManager;
import com.solravik.newpms.util.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class BusiTuifangActivity extends BaseActivity {

	private String TAG = "BusiTuifangActivity";

	private Intent mIntent;
	private Bundle mBundle;
	private String mType;

	private TextView tv_tuifang_title;
	private Button btn_tuifang_save;

	private TextView tv_tuifang_name;
	private TextView tv_tuifang_phone;
	private TextView tv_tuifang_fangjian;
	private TextView tv_tuifang_ruzhu;
	private TextView tv_tuifang_zonger;
	private TextView tv_tuifang_yishou;
	private TextView tv_tuifang_xianjin;
	private TextView tv_tuifang_guazhang;
	private EditText et_tuifang_xianjin;

	private List<String> listGuazhangId;
	private List<String> listGuazhangValue;
	private List<String> listHezuoId;
	private List<String> listHezuoValue;

	private String action_Jiezhang = "dingdanJiezhang";
	private String action_Get = "dingdanGet";
	private String action_getGuazhang = "getGuazhang";
	private String action_getHezuo = "getHezuo";
	/**
	 * Copied from the finishing task in onPostExecute; AfterDataBusi compares it with the four
	 * action strings, so a successful reply for any other action is ignored.
	 */
	private String action_now = "";

	/**
	 * Sent as "id" with action_Get and action_Jiezhang; stays empty when the intent carries no
	 * extras.
	 */
	private String oId = "";
	/**
	 * Sent as house_id with action_Get; stays empty if the room string could not be split into
	 * four parts.
	 */
	private String now_house_Id = "";
	private String feiyong = "";
	private String yishoukuan = "";

	/**
	 * Balance still owed: positive means money to collect, negative means money to refund.
	 */
	private float zuizhong = 0;// 根据费用与已收款算出的最终收入

	/**
	 * Sent as money_in on checkout; jisuanFeiyong changes it to "-1" when the balance is negative.
	 */
	private String moneyIn = "1";// 入账

	private String str_xianjin = "现金";// 现金类型 现金|刷卡|挂账|合作伙伴
	private String money_tuifang = "0";// 金额

	public ProgressDialog pDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.busi_tuifang);
		LogUtil.d(TAG, "start");
		init();
	}

	private void init() {
		mIntent = getIntent();
		tv_tuifang_title = (TextView) findViewById(R.id.tv_tuifang_title);
		btn_tuifang_save = (Button) findViewById(R.id.btn_tuifang);
		tv_tuifang_name = (TextView) findViewById(R.id.tv_tuifang_name);
		tv_tuifang_phone = (TextView) findViewById(R.id.tv_tuifang_phone);
		tv_tuifang_fangjian = (TextView) findViewById(R.id.tv_tuifang_fangjian);
		tv_tuifang_ruzhu = (TextView) findViewById(R.id.tv_tuifang_ruzhu);
		tv_tuifang_zonger = (TextView) findViewById(R.id.tv_tuifang_zonger);
		tv_tuifang_yishou = (TextView) findViewById(R.id.tv_tuifang_yishou);
		tv_tuifang_xianjin = (TextView) findViewById(R.id.tv_tuifang_xianjin);
		tv_tuifang_guazhang = (TextView) findViewById(R.id.tv_tuifang_guazhang);
		et_tuifang_xianjin = (EditText) findViewById(R.id.et_tuifang_xianjin);

		listGuazhangId = new ArrayList<String>();
		listGuazhangValue = new ArrayList<String>();
		listHezuoId = new ArrayList<String>();
		listHezuoValue = new ArrayList<String>();

		// Without extras nothing is loaded and the save button gets no listener; only the payment
		// picker is set up.
		if (mIntent.getExtras() != null) {
			mBundle = mIntent.getExtras();
			LogUtil.d(TAG + "_mBundle", mBundle.toString());
			mType = mBundle.getString("type");
			oId = mBundle.getString("oId");

			// 房型名称从上个页面传过来，格式：房ID|房间名|?|房型名
			LogUtil.d(TAG + "_fangxing", mBundle.getString("fangxing_name"));
			// A missing extra or fewer than four parts throws here, is only logged, and leaves the
			// room text unset and now_house_Id empty for the action_Get request.
			try {
				String[] nowFangxing = mBundle.getString("fangxing_name").split(
						"\\|");
				String now_house_id = nowFangxing[0];
				String str_fangjianName = nowFangxing[1];
				String str_fangjianFrist = nowFangxing[2];
				String str_TypeName = nowFangxing[3];
				tv_tuifang_fangjian.setText(str_fangjianName + str_TypeName);
				now_house_Id = now_house_id;
			} catch (Exception e) {
				LogUtil.d(TAG + "_fangxing", e.toString());
			}

			// Any other type value loads nothing and leaves the title and button text unchanged.
			if (mType.equals("tuifang")) {
				// 办理退房
				BusiTask busiTask = new BusiTask();
				busiTask.execute(action_Get);

				tv_tuifang_title
						.setText(getString(R.string.business_banlituifang));
				btn_tuifang_save
						.setText(getString(R.string.business_btn_tuifang));
				// Each tap runs a new BusiTask, because an AsyncTask instance can execute only
				// once.
				btn_tuifang_save.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						BusiTask busiTask = new BusiTask();
						busiTask.execute(action_Jiezhang);
					}
				});
			} else if (mType.equals("chakan")) {
				// 查看详情
				BusiTask busiTask = new BusiTask();
				busiTask.execute(action_Get);

				tv_tuifang_title.setText(getString(R.string.btn_xiangqing));
				btn_tuifang_save.setText(getString(R.string.back));
				btn_tuifang_save.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
			}
		}

		// Installed in every mode, including when no extras were passed.
		getXianjin();
		et_tuifang_xianjin.setVisibility(View.VISIBLE);// 金额编辑框，默认显示
		tv_tuifang_guazhang.setVisibility(View.GONE);// 挂账列表，默认隐藏
	}

	/**
	 * 显示付款方式 默认显示
	 */
	public void getXianjin() {
		final List<String> list_key = new ArrayList<String>();
		list_key.add("现金");
		list_key.add("刷卡");
		list_key.add("挂账");
		list_key.add("合作伙伴");
		final CharSequence[] list_item_key = list_key
				.toArray(new CharSequence[list_key.size()]);
		// 付款方式
		tv_tuifang_xianjin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(BusiTuifangActivity.this).setItems(
						list_item_key, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// The chosen label is stored as is in str_xianjin and later sent
								// as money_leixing, so the branches below match on the same
								// strings the list holds.
								String showValue = ""
										+ list_item_key[which];
								tv_tuifang_xianjin.setText(showValue);
								str_xianjin = showValue;
								if (showValue.equals("挂账")) {
									// 挂账
									tv_tuifang_guazhang
											.setVisibility(View.VISIBLE);
									et_tuifang_xianjin
											.setVisibility(View.GONE);
									// The first pick fetches the list, and every pick installs the
									// tap listener. The fetch reply opens the picker itself, and later
									// picks open it directly from the cached list.
									if (listGuazhangId == null
											|| listGuazhangId.size() <= 0) {
										// 获取挂账单位列表
										BusiTask busiTask = new BusiTask();
										busiTask.execute(action_getGuazhang);
									} else {
										showGuazhangList(listGuazhangId,
												listGuazhangValue);
									}
										// 显示挂账单位列表
										tv_tuifang_guazhang
												.setOnClickListener(new View.OnClickListener() {
													@Override
													public void onClick(View v) {
														if (listGuazhangId != null
																&& listGuazhangId
																		.size() > 0) {
															showGuazhangList(
																	listGuazhangId,
																	listGuazhangValue);
														}
													}
												});
								} else if (showValue.equals("合作伙伴")) {
									// 合作伙伴
									tv_tuifang_guazhang
											.setVisibility(View.VISIBLE);
									et_tuifang_xianjin
											.setVisibility(View.GONE);
									// Same pattern as the account branch above, but uses the
									// partner lists and the getHezuo fetch, whose reply opens the
									// picker itself.
									if (listHezuoId == null
											|| listHezuoValue.size() <= 0) {
										// 获取合作伙伴列表
										BusiTask busiTask = new BusiTask();
										busiTask.execute(action_getHezuo);
									} else {
										showGuazhangList(listHezuoId,
												listHezuoValue);
									}
										// 显示合作伙伴列表
										tv_tuifang_guazhang
												.setOnClickListener(new View.OnClickListener() {
													@Override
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
									// 非挂账
									tv_tuifang_guazhang
											.setVisibility(View.GONE);
									et_tuifang_xianjin
											.setVisibility(View.VISIBLE);
								}

							}
						}).show();

			}
		});

	}

	/**
	 * 挂账单位列表弹框
	 * 
	 * @param listId
	 *            编号
	 * @param listValue
	 *            名称
	 */
	public void showGuazhangList(List<String> listId, List<String> listValue) {
		CharSequence[] list_item_id = listId
				.toArray(new CharSequence[listId.size()]);
		final CharSequence[] list_item_value = listValue
				.toArray(new CharSequence[listValue.size()]);

		// Preselects the first name, so the text is filled even if the dialog is closed without a
		// pick; for names ["A","B"] it shows "A" at once.
		if (listValue.size() > 0) {
			tv_tuifang_guazhang.setText(listValue.get(0));
		}

		new AlertDialog.Builder(BusiTuifangActivity.this).setItems(
				list_item_value, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Only the name is kept in the text view, and checkout sends that name as
						// pingzheng.
						tv_tuifang_guazhang
								.setText(list_item_value[which] + "");
					}
				}).show();
	}

	// ** 异步 **//
	public class BusiTask extends AsyncTask<String, Void, String> {
		/**
		 * Set from the first execute argument in doInBackground and read in onPostExecute to tell
		 * which request this reply belongs to.
		 */
		private String action = "";

		@Override
		protected void onPreExecute() {
			BeforeData();
		}

		@Override
		protected String doInBackground(String... params) {
			// Every execute call must pass an action; with no arguments params[0] throws.
			action = params[0];
			return GetHttpDataBusi(params[0]);
		}

		// 此方法在主线程执行，任务执行的结果作为此方法的参数返回
		@Override
		protected void onPostExecute(String returnMsg) {
			if (pDialog != null) {
				pDialog.dismiss();
			}
			// AfterDataBusi parses the reply by the action of the task that fetched it.
			action_now = action;
			// "hosterror" is GetHttpDataBusi's return value when the post throws, so it marks a
			// request that got no reply.
			if (returnMsg.equals("hosterror") || returnMsg == "hosterror") {
				Toast.makeText(BusiTuifangActivity.this,
						getString(R.string.request_failed), App.TOAST).show();
			} else {
				AfterDataBusi(returnMsg);
			}
		}
	}

	// ** 预处理 **//
	public void BeforeData() {
		// The dialog is created once and shown for every task. onPostExecute dismisses it but
		// keeps the instance for later tasks.
		if (pDialog == null) {
			pDialog = new ProgressDialog(this);
			pDialog.setMessage(getString(R.string.loading));
		}
		pDialog.show();
	}

	// ** 处理 **//
	public void AfterDataBusi(String returnMsg) {
		try {
			JSONObject jsonObject = new JSONObject(returnMsg);
			// A missing or non-boolean "type" throws and ends in the request_failed toast at the
			// bottom.
			boolean type = jsonObject.getBoolean("type");
			if (type) {
				LogUtil.d(TAG + "_after", action_now);
				if (action_now.equals(action_Get)) {
					tv_tuifang_name.setText(jsonObject
							.getString("ding_username"));
					tv_tuifang_phone.setText(jsonObject
							.getString("ding_mobile"));
					// 住店时长
					String ruzhuDate = jsonObject.getString("ruzhu_time");
					int oColspan = jsonObject.getInt("daynum");
					// Drops the first five characters, strips a leading zero from the month, turns
					// the first dash into 月 and appends 日; a value beginning "YYYY-0M-DD" becomes
					// "M月DD日", and any text after the day stays in front of 日.
					String s_ruzhuDate = ruzhuDate
							.substring(5);
					if (s_ruzhuDate.substring(0, 1).equals("0")) {
						s_ruzhuDate = s_ruzhuDate.substring(1);
					}
					s_ruzhuDate = s_ruzhuDate.replaceFirst("-", "月") + "日";
					// A stay of zero nights is shown as one night.
					if (oColspan == 0) {
						oColspan = 1;
					}
					tv_tuifang_ruzhu.setText(String.format(
							getString(R.string.ruzhu_jiwan), s_ruzhuDate,
							oColspan));
					feiyong = jsonObject.getString("feiyong");// 总费用
					yishoukuan = jsonObject.getString("yishoukuan");// 已收款
					// Must come after both fields are read; a non-numeric value throws, so name,
					// phone and stay are shown but the amounts are not.
					jisuanFeiyong();// 计算费用
					tv_tuifang_zonger.setText("￥" + feiyong);
					tv_tuifang_yishou.setText("￥"
							+ jsonObject.getString("yishoukuan"));
					if (zuizhong < 0) {
						// The sign becomes a suffix: with feiyong "300" and yishoukuan "500.5" the
						// balance is -200.5, the box shows "200.5(退)" and moneyIn is "-1".
						et_tuifang_xianjin.setText(Math.abs(zuizhong) + "(退)");
					} else {
						et_tuifang_xianjin.setText(Math.abs(zuizhong) + "(收)");
					}
					// Only the absolute amount is sent. Whether it is collected or refunded
					// travels separately in moneyIn. The amount in et_tuifang_xianjin, as shown or
					// as typed, is what checking out sends.
					money_tuifang = Math.abs(zuizhong) + "";
				} else if (action_now.equals(action_Jiezhang)) {
					// 提交退房
					Toast.makeText(BusiTuifangActivity.this,
							jsonObject.getString("msg"), App.TOAST).show();
					Intent intent = new Intent(BusiTuifangActivity.this,
							RoomStatusActivity.class);
					setResult(RESULT_OK, intent.putExtra("ruzhuDate", ""));// no single cell to patch: the grid reloads
					finish();
				} else if (action_now.equals(action_getGuazhang)) {
					// 获取挂账单位列表
					JSONArray jsonData = jsonObject.getJSONArray("msg");

					// The fetched lists replace the cached ones, so later picks of 挂账 reuse them;
					// an empty "msg" array leaves them empty, and the next pick fetches again.
					listGuazhangId = new ArrayList<String>();
					listGuazhangValue = new ArrayList<String>();
					for (int i = 0; i < jsonData.length(); i++) {
						listGuazhangId.add(jsonData.getJSONObject(i).getString(
								"id"));
						listGuazhangValue.add(jsonData.getJSONObject(i)
								.getString("gongsiming"));
					}
					showGuazhangList(listGuazhangId, listGuazhangValue);
				} else if (action_now.equals(action_getHezuo)) {
					// 获取合作伙伴列表
					JSONArray jsonData = jsonObject.getJSONArray("msg");

					// Partner names come from "mingcheng" instead of "gongsiming"; otherwise this
					// mirrors the account branch.
					listHezuoId = new ArrayList<String>();
					listHezuoValue = new ArrayList<String>();
					for (int i = 0; i < jsonData.length(); i++) {
						listHezuoId.add(jsonData.getJSONObject(i).getString(
								"id"));
						listHezuoValue.add(jsonData.getJSONObject(i).getString(
								"mingcheng"));
					}
					showGuazhangList(listHezuoId, listHezuoValue);
				}
			} else {
				Toast.makeText(BusiTuifangActivity.this,
						jsonObject.getString("msg"), App.TOAST).show();
				// A failed list fetch only shows the message; a failed load or checkout also
				// closes the screen with RESULT_OK.
				if (!action_now.equals(action_getGuazhang) && !action_now.equals(action_getHezuo)) {
				Intent intent = new Intent(BusiTuifangActivity.this,
						RoomStatusActivity.class);
				setResult(RESULT_OK, intent.putExtra("ruzhuDate", ""));
				finish();
				}
			}

		} catch (Exception e) {
			// Catches JSON errors, missing fields and number parsing errors, showing a generic
			// toast and keeping the screen open.
			Toast.makeText(BusiTuifangActivity.this,
					getString(R.string.request_failed), App.TOAST).show();
		}
	}

	/**
	 * 计算费用
	 */
	private void jisuanFeiyong() {
		float fy = Float.parseFloat(feiyong);
		float ys = Float.parseFloat(yishoukuan);
		zuizhong = fy - ys;// 费用-已收款
		// Rounds to two decimals: 123.456 becomes 12345.6, rounds to 12346, and divides back to
		// 123.46; the cast to float keeps the division from truncating.
		zuizhong = (float) (Math.round(zuizhong * 100)) / 100;
		if (zuizhong < 0) {
			moneyIn = "-1";
		}
	}

	// ** 获取 **//
	public String GetHttpDataBusi(String action) {
		// Returned unchanged if the post throws, which onPostExecute treats as a failed request.
		String returnMsg = "hosterror";
		// HttpManager supplies the base map for the action; each branch below adds only that
		// action's fields.
		Map<String, String> map = HttpManager.GetActionMap(
				BusiTuifangActivity.this, action);

		if (action.equals(action_Get)) {
			map.put("id", oId);
			map.put("house_id", now_house_Id);
		} else if (action.equals(action_Jiezhang)) {
			map.put("user_name", App.nowUser.getUser_name());
			map.put("user_id", App.nowUser.getUser_id());
			map.put("id", oId);
			// Removes one character in parentheses, so "200.5(退)" is sent as "200.5", and whatever
			// the user typed is sent instead of the computed balance.
			map.put("money", et_tuifang_xianjin.getText().toString().replaceAll("\\(.\\)", "").trim());
			map.put("money_leixing", str_xianjin);
			map.put("pingzheng", tv_tuifang_guazhang.getText().toString()
					.trim());// 挂账接收单位
			map.put("money_in", moneyIn);// 接收类型
			map.put("beizhu", "");
		} else if (action.equals(action_getGuazhang)) {
			map.put("loupan_id", App.loupan_id);
		} else if (action.equals(action_getHezuo)) {
			map.put("loupan_id", App.loupan_id);
		}

		// The signature covers the map as filled so far, so every field must be added before this
		// call and only "sign" after it.
		String sign = HttpManager.getSign(map);
		map.put("sign", sign);

		LogUtil.d(TAG + "_url", HttpManager.GetFullUrl(map));

		try {
			returnMsg = HttpManager.postRequest(
					"https://pms.example/manage/mobilepms.jsp", map);
			LogUtil.d(TAG + "_result", returnMsg);
		} catch (Exception e) {
			LogUtil.e(TAG + "_http", e.toString());
		}

		return returnMsg;
	}

}
