/*
 * Shows one of two screens chosen by the Intent extras: a list of guest records for "sys"
 * messages, or a news title with an HTML body for "news" messages. init picks the mode, switches
 * which layout blocks are visible and starts a BusiTask with the matching action. The task shows a
 * progress dialog, posts the request on a background thread through GetHttpDataBusi, then hands
 * the JSON reply to AfterData on the UI thread. action_now is shared state that AfterData branches
 * on; both init and GetHttpDataBusi set it.
 */
package com.solravik.newpms.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.solravik.newpms.App;
import com.solravik.newpms.Keren;
import com.solravik.newpms.R;
import com.solravik.newpms.adapter.KerenAdapter;
import com.solravik.newpms.http.HttpManager;
import com.solravik.newpms.util.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsContentActivity extends BaseActivity {

	private String TAG = "NewsContentActivity";
	private ProgressDialog pDialog;
	/**
	 * The request whose reply is expected next. AfterData reads it to decide how to parse the
	 * JSON, so it must match the action the running task sent.
	 */
	private String action_now = "";
	private String action_tuifang = "tuifangLiebiao";// 推放列表
	private String action_daodian = "daodianLiebiao";// 到店列表
	private String action_news_detail = "newsDetail";
	/**
	 * String form of the int "id" extra, sent as the "id" parameter of the news detail request.
	 */
	private String n_id = "";// 当前消息id

	private Intent mIntent;
	private Bundle mBundle;
	private String mType;

	private ListView lvNews;
	private KerenAdapter kerenAdapter;
	private List<Keren> listKeren;

	private LinearLayout line_title;
	private LinearLayout line_list;
	private LinearLayout line_biaoti;
	private LinearLayout line_neirong;

	private TextView tv_biaoti;
	private TextView tv_neirong;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.news_content);
		init();
	}

	/**
	 * 初始化
	 */
	private void init() {
		mIntent = getIntent();

		line_title = (LinearLayout) findViewById(R.id.line_news_content_title);
		line_list = (LinearLayout) findViewById(R.id.line_news_content_list);
		line_biaoti = (LinearLayout) findViewById(R.id.line_nc_biaoti);
		line_neirong = (LinearLayout) findViewById(R.id.line_nc_neirong);

		lvNews = (ListView) findViewById(R.id.list_news_content);

		TextView tv_back = (TextView) findViewById(R.id.tv_news_back);
		TextView tv_title = (TextView) findViewById(R.id.tv_news_content_title);

		tv_biaoti = (TextView) findViewById(R.id.tv_nc_biaoti);
		tv_neirong = (TextView) findViewById(R.id.tv_nc_neirong);

		listKeren = new ArrayList<Keren>();

		// 退回主界面
		tv_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NewsContentActivity.this.finish();
			}
		});

		lvNews.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
			}
		});

		// With no extras neither mode runs: no request is made and the layout keeps its default
		// visibility.
		if (mIntent.getExtras() != null) {
			mBundle = mIntent.getExtras();
			// When extras exist, "type" must be present. Bundle.getString returns null for a
			// missing key, and the equals calls below would then throw.
			mType = mBundle.getString("type");

			if (mType.equals("sys")) {// 系统类型，展示到店、推放列表
				String nType = mBundle.getString("nType");
				line_title.setVisibility(View.VISIBLE);
				line_list.setVisibility(View.VISIBLE);
				line_biaoti.setVisibility(View.GONE);
				line_neirong.setVisibility(View.GONE);
				tv_title.setText(mBundle.getString("title"));
				// If nType is neither value, action_now stays "". The request then carries no
				// action-specific parameters, and AfterData matches no branch.
				if (nType.equals("daodian")) {// 到店
					action_now = action_daodian;
				} else if (nType.equals("tuifang")) {// 推放
					action_now = action_tuifang;
				}

				BusiTask busiTask = new BusiTask();
				busiTask.execute(action_now);
			} else if (mType.equals("news")) {// 消息类型，展示标题和正文
				// getInt yields 0 for a missing key, so n_id becomes "0"; an id of 15 becomes
				// "15".
				n_id = mBundle.getInt("id") + "";
				line_title.setVisibility(View.GONE);
				line_list.setVisibility(View.GONE);
				line_biaoti.setVisibility(View.VISIBLE);
				line_neirong.setVisibility(View.VISIBLE);
				BusiTask busiTask = new BusiTask();
				busiTask.execute(action_news_detail);
			}
		}
	}

	// 加载全部数据
	private void showAllData() {
		kerenAdapter = new KerenAdapter(NewsContentActivity.this, listKeren);
		lvNews.setAdapter(kerenAdapter);
	}

	public void BeforeData() {// 执行前调用
		pDialog = new ProgressDialog(this);
		pDialog.setMessage(getString(R.string.loading));
		pDialog.show();
	}

	/**
	 * Expects a JSON object with a boolean "type". When it is true, the list or the detail view is
	 * filled according to action_now. When it is false, the server's "msg" is shown. A parse error
	 * or a missing key falls into the catch and shows the generic failure toast.
	 */
	public void AfterData(String returnMsg) {// 服务器返回后调用
		try {
			JSONObject jsonObject = new JSONObject(returnMsg);
			boolean type = jsonObject.getBoolean("type");

			if (type) {
				if (action_now.equals(action_daodian)
						|| action_now.equals(action_tuifang)) {
					// Placeholder that is replaced by the array matching the current action.
					JSONArray jsonData = new JSONArray();

					if (action_now.equals(action_daodian)) {
						jsonData = jsonObject.getJSONArray("daodianArr");
					} else if (action_now.equals(action_tuifang)) {
						jsonData = jsonObject.getJSONArray("tuifangArr");
					}

					// A fresh list replaces the previous one, so a new reply never appends to old
					// rows.
					listKeren = new ArrayList<Keren>();

					for (int i = 0; i < jsonData.length(); i++) {
						Keren keren = new Keren(jsonData.getJSONObject(i));
						listKeren.add(keren);
					}
					LogUtil.d(TAG + "_after", listKeren.size() + "");

					kerenAdapter = new KerenAdapter(NewsContentActivity.this,
							listKeren);
					lvNews.setAdapter(kerenAdapter);
				} else if (action_now.equals(action_news_detail)) {
					String newstitle = jsonObject.getString("newstitle");
					String content = jsonObject.getString("content");
					tv_biaoti.setText(newstitle);
					// The body is rendered as HTML, while the title is set as plain text.
					tv_neirong.setText(Html.fromHtml(content));
				}
			} else {
				String msg = jsonObject.getString("msg");
				Toast.makeText(NewsContentActivity.this, msg, App.TOAST).show();
			}
		} catch (Exception e) {
			LogUtil.e(TAG + "_after", e.toString());
			Toast.makeText(NewsContentActivity.this,
					getString(R.string.request_failed), App.TOAST).show();
		}
	}

	/**
	 * Runs on the background thread from doInBackground. Starts from HttpManager's base map for
	 * the action and adds action-specific parameters: loupan_id for the lists, user_id and id for
	 * the detail. It signs the map and posts it. Any exception turns into the sentinel "hosterror"
	 * instead of propagating.
	 */
	public String GetHttpDataBusi(String action) {
		// Also records the action here, so AfterData parses the reply of this request.
		action_now = action;
		String result = "";
		Map<String, String> map = HttpManager.GetActionMap(this, action);

		if (action.equals(action_daodian) || action.equals(action_tuifang)) {
			map.put("loupan_id", App.loupan_id);
		} else if (action.equals(action_news_detail)) {
			map.put("user_id", App.nowUser.getUser_id());
			map.put("id", n_id);
		}

		// The signature is computed before "sign" is added, so it covers only the other
		// parameters.
		String sign = HttpManager.getSign(map);
		map.put("sign", sign);
		LogUtil.d(TAG + "_url", HttpManager.GetFullUrl(map));
		try {
			result = HttpManager.postRequest("https://pms.hotelapp.example/manage/mobilepms.jsp", map);
			LogUtil.d(TAG + "_result", result);
		} catch (Exception e) {
			result = "hosterror";
			LogUtil.e(TAG + "_http", e.toString());
		}
		return result;
	}

	/**
	 * BusiTask shows the dialog in onPreExecute, fetches with the first parameter in
	 * doInBackground, then dismisses the dialog and dispatches the result in onPostExecute.
	 */
	public class BusiTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			BeforeData();
		}

		@Override
		protected String doInBackground(String... params) {
			return GetHttpDataBusi(params[0]);
		}

		@Override
		protected void onPostExecute(String returnMsg) {
			if (pDialog != null) {
				pDialog.dismiss();
			}

			// "hosterror" only comes from a failed post, so it gets the generic failure toast; any
			// other reply is parsed by AfterData.
			if (returnMsg.equals("hosterror")
					|| returnMsg == "hosterror") {
				Toast.makeText(NewsContentActivity.this,
						getString(R.string.request_failed), App.TOAST).show();
			} else {
				AfterData(returnMsg);
			}
		}
	}

}
