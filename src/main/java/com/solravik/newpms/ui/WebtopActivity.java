/*
 * Shows a web page in a WebView under a header with a drop-down list of hotels, and lets the user
 * switch the current hotel from that list. The start URL comes from the "webUrl" extra, with the
 * saved token and current hotel id added as query parameters. Picking a different hotel runs
 * ChangeTask: onPreExecute shows the loading dialog, GetHttpDataChange posts the id off the UI
 * thread, and AfterDataChange reads the JSON reply. On success it saves the new hotel and reloads
 * the page with the new id. The strUrl field links the start URL to that reload.
 */
package com.solravik.newpms.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.solravik.newpms.App;
import com.solravik.newpms.R;
import com.solravik.newpms.adapter.HotelNameAdapter;
import com.solravik.newpms.http.HttpManager;
import com.solravik.newpms.util.BaseFunction;
import com.solravik.newpms.util.ListViewAdaptWidth;
import com.solravik.newpms.util.LogUtil;
import com.solravik.newpms.util.SolravikLoadingDialog;
import com.solravik.newpms.util.Utility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebtopActivity extends Activity {
	private String TAG = "WebtopActivity";
	private WebView wvResult;
	private GestureDetector gestureDetector;
	private int downX;
	private int downY;
	private String imgurl = "";
	private String activity_from = "";

	/**
	 * Set to true only after the server accepts a hotel switch in AfterDataChange.
	 */
	private Boolean boolHotelHasChanged = false;
	/**
	 * Loaded from saved preferences in init. currentHotelId is compared with each pick and
	 * replaced after a successful switch.
	 */
	private String currentHotelId = "";
	private String currentHotelName = "";
	private String currentHotelList = "";
	/**
	 * Hold the picked hotel while ChangeTask runs. They are saved and shown only once the server
	 * reply reports success.
	 */
	private String changeHotelId = "";
	private String changeHotelName = "";
	private String changeHotelList = "";

	private TextView tvHotelName;
	/**
	 * Starts as an empty array, so if the saved list fails to parse, the popup shows no rows.
	 */
	private JSONArray jsonArrayHotel = new JSONArray();
	private HotelNameAdapter hotelNameAdapter;
	public PopupWindow popupWindowHotel;
	public PopupWindow popupWindowAdd;
	private ListViewAdaptWidth lvPopup;
	private SolravikLoadingDialog qDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview_top);
		Utility.log(TAG, "start");
		init();
		initWbView();
	}

	private void init() {
		// top start
		LinearLayout line_back = (LinearLayout) findViewById(R.id.line_btn_back);
		LinearLayout layout = (LinearLayout) findViewById(R.id.line_btn_search);
		tvHotelName = (TextView) findViewById(R.id.tv_home_hotelname);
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
		// top end

		currentHotelName = BaseFunction.GetCurHotelName(this); 
		// These reads must come before initHotelPop, which parses currentHotelList into the
		// popup's rows.
		currentHotelId = BaseFunction.GetCurHotelId(this);	
		currentHotelList = BaseFunction.GetCurHotelList(this);

		initHotelPop();
		tvHotelName.setText(currentHotelName);
		tvHotelName.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The same header tap opens or closes the list.
				if (popupWindowHotel.isShowing()) {
					popupWindowHotel.dismiss();
				} else {
					popupWindowHotel.showAsDropDown(tvHotelName);
					// The dismiss listener set in initHotelPop hides this layout again, so the two
					// calls stay paired.
					setBgTrans(View.VISIBLE);
				}
			}
		});
	}
	private void initHotelPop() {
		try {
			// A JSONException is only printed and jsonArrayHotel keeps its earlier value.
			jsonArrayHotel = new JSONArray(currentHotelList);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		View popupview = LayoutInflater.from(this).inflate(R.layout.popup_listview, null);
		hotelNameAdapter = new HotelNameAdapter(this, jsonArrayHotel);
		hotelNameAdapter
				.setOnChangeListener(new HotelNameAdapter.onChangeListener() {
					@Override
					public void changeClick(View v) {
						// The row view carries the hotel id and name as tags, and both are read
						// back as strings here.
						String pickedHotelId = v.getTag(R.id.tag_f).toString();
						String pickedHotelName = v.getTag(R.id.tag_ff).toString();
						// Picking the hotel that is already current starts no request and only
						// closes the popup.
						if (!pickedHotelId.equals(currentHotelId)) {
							changeHotelId = pickedHotelId;
							changeHotelName = pickedHotelName;
							// The list is passed on unchanged, so after a switch the same list is
							// saved again.
							changeHotelList = currentHotelList;
							ChangeTask changeTask = new ChangeTask();
							changeTask.execute(pickedHotelId);
						}
						popupWindowHotel.dismiss();
					}
				});
		lvPopup = (ListViewAdaptWidth) popupview.findViewById(R.id.lv_popup);
		lvPopup.setAdapter(hotelNameAdapter);
		popupWindowHotel = new PopupWindow(popupview,
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
		popupWindowHotel.setOutsideTouchable(true);
		// With a non-null background drawable, an outside touch or the back key dismisses the
		// popup, which setOutsideTouchable relies on.
		popupWindowHotel.setBackgroundDrawable(new BitmapDrawable());
		popupWindowHotel.setFocusable(true);
		popupWindowHotel.setContentView(popupview);
		popupWindowHotel.update();
		// Every dismissal, whether by a pick, a second header tap or an outside touch, hides the
		// line_bg_trans layout.
		popupWindowHotel.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				setBgTrans(View.GONE);
			}
		});
	}
	private void setBgTrans(int flag) {
		LinearLayout lineBg = (LinearLayout) findViewById(R.id.line_bg_trans);
		lineBg.setVisibility(flag);
	}

	@SuppressLint("NewApi")
	public void initWbView() {
		// When fed touch events, this records where a long press happened into downX and downY.
		gestureDetector = new GestureDetector(this,
				new GestureDetector.SimpleOnGestureListener() {
					@Override
					public void onLongPress(MotionEvent e) {
						downX = (int) e.getX();
						downY = (int) e.getY();
					}
				});

		wvResult = (WebView) findViewById(R.id.wbview_index_main);
		
		// WebView 设置
		WebSettings webSetting = wvResult.getSettings();
		webSetting.setAllowFileAccess(true);
		webSetting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		webSetting.setSupportZoom(true);
		webSetting.setBuiltInZoomControls(true);
		webSetting.setUseWideViewPort(true);
		webSetting.setSupportMultipleWindows(false);
		webSetting.setDomStorageEnabled(true);
		webSetting.setJavaScriptEnabled(true);
		webSetting.setGeolocationEnabled(true);
		webSetting.setDatabasePath(this.getDir("databases", 0).getPath());
		webSetting.setGeolocationDatabasePath(this.getDir("geolocation", 0)
				.getPath());
		webSetting.setPluginState(WebSettings.PluginState.ON_DEMAND);
		wvResult.setWebChromeClient(new WebChromeClient());
		wvResult.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Utility.log(TAG, url);
				view.loadUrl(url);
				return true;
			}

			@SuppressLint("NewApi")
			@Override
			public void onReceivedSslError(WebView view,
					SslErrorHandler handler,
					SslError error) {
				// Cancelling makes the WebView abandon any page whose certificate check fails.
				handler.cancel();
			};
		});

		// Kept in a field so AfterDataChange can rebuild the URL for the new hotel.
		strUrl = "";

		// 接收传入数据
		Intent initIntent = getIntent();
		if (initIntent.getExtras() != null) {
			strUrl = initIntent.getExtras().getString("webUrl");
			Utility.log(TAG + "-strUrl", String.valueOf(strUrl));
			if (strUrl != null && !strUrl.equals("")) {
				// The parameters are joined with '&' if the URL already has a query and with '?'
				// otherwise. For example, "report" becomes "report?auth=T&hotelid=7" and
				// "report?d=1" becomes "report?d=1&auth=T&hotelid=7". Because hotelid is added
				// last, its value follows the final '='.
				strUrl += (strUrl.contains("?") ? "&" : "?") + "auth=" + BaseFunction.GetToken(this) + "&hotelid=" + BaseFunction.GetCurHotelId(this);
				loadurl(wvResult, strUrl);
			}
			if (initIntent.getExtras().containsKey("title")) {
				initIntent.getExtras().getString("title");
			}
			if (initIntent.getExtras().containsKey("from")) {
				activity_from = initIntent.getExtras().getString("from");
			}
		}

		// 屏蔽系统的长按事件
		wvResult.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Returning true consumes the long press, so the WebView's own long-press handling
				// does not run for any hit of a known type. A null result or UNKNOWN_TYPE returns
				// false and leaves the default behaviour in place.
				final WebView webView = (WebView) v;
				final WebView.HitTestResult result = webView.getHitTestResult();
				if (null == result)
					return false;
				int type = result.getType();
				if (type == WebView.HitTestResult.UNKNOWN_TYPE)
					return false;
				return true;
			}
		});
	}

	private String strUrl;

	public void loadurl(final WebView view, final String url) {
		// Posting queues the load on the view's UI thread to run after the current work, such as
		// layout, has finished.
		view.post(new Runnable() {
			@Override
			public void run() {
				view.loadUrl(url);
			}
		});
	}

	/**
	 * Downloads imgurl on a background thread into the Download folder of external storage, then
	 * shows the outcome in a toast. Any exception is turned into the failure text instead of being
	 * thrown.
	 */
	private class SaveImage extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			String result = "";
			try {
				Utility.log(TAG + "_imgurl", imgurl);
				String sdcard = Environment.getExternalStorageDirectory().toString();
				File file = new File(sdcard + "/Download");
				if (!file.exists()) {
					file.mkdirs();
				}
				// 判断图片格式
				int idx;
				String type = "";
				// The checks use "> 0", so a match at position 0 is ignored. A URL containing
				// "wx_fmt=png" gets ".png", one containing "jpg" gets ".jpg", and any other URL
				// takes everything after its last dot.
				if (imgurl.indexOf("wx_fmt=jpeg") > 0)
					type = ".jpg";
				else if (imgurl.indexOf("wx_fmt=gif") > 0)
					type = ".gif";
				else if (imgurl.indexOf("wx_fmt=png") > 0)
					type = ".png";
				else if (imgurl.indexOf("jpg") > 0)
					type = ".jpg";
				else {
					// For "pic/photo.webp" this gives ".webp". With no dot, lastIndexOf returns
					// -1, substring throws, and the catch below reports a failure.
					idx = imgurl.lastIndexOf(".");
					type = imgurl.substring(idx);
				}

				// Naming the file with the current time in milliseconds gives each save its own
				// file.
				File imageFile = new File(sdcard + "/Download/"
						+ new Date().getTime() + type);
				InputStream is = null;
				URL url = new URL(imgurl);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.setRequestMethod("GET");
				conn.setConnectTimeout(20000);
				int code = conn.getResponseCode();
				// A response other than 200 closes the connection and throws, so is is never null
				// below.
				if (code == HttpURLConnection.HTTP_OK) {
					is = conn.getInputStream();
				} else {
					conn.disconnect();
					throw new IOException("HTTP " + code);
				}
				byte[] buffer = new byte[4096];
				int len = 0;
				FileOutputStream outStream = null;
				try {
					outStream = new FileOutputStream(imageFile);
					while ((len = is.read(buffer)) != -1) {
						outStream.write(buffer, 0, len);
					}
				} finally {
					// The nested finally blocks close the file stream, then the input stream, then
					// the connection, so each still runs if an earlier close throws.
					try {
						if (outStream != null)
							outStream.close();
					} finally {
						try {
							is.close();
						} finally {
							conn.disconnect();
						}
					}
				}
				result = "图片已保存至：/Download 文件夹";
				Utility.log(TAG + "_保存成功！", result);
			} catch (Exception e) {
				result = "保存失败！" + e.getLocalizedMessage();
				Utility.log(TAG + "_保存失败！", result);
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			Toast.makeText(WebtopActivity.this, result, App.TOAST).show();
		}

	}
	
	/**
	 * The dialog is created on first use and reused for every later switch.
	 * ChangeTask.onPostExecute dismisses it.
	 */
	public void BeforeData(){
		if (qDialog == null) {
			qDialog = new SolravikLoadingDialog(this,
					R.layout.solravik_loading_dialog, R.style.FullHeightDialog);
		}
		qDialog.show();
	}
	
	/**
	 * Expects a JSON object with "code", "result" and "message". Any parse error or missing key
	 * lands in the catch and shows the generic failure toast.
	 */
	public void AfterDataChange(String returnMsg){
		try {
			JSONObject jsonObject = new JSONObject(returnMsg);
			if (jsonObject.has("code")) {
				// Only code "0" with result true commits the switch. Code "0" with result false
				// shows only the message.
				if (jsonObject.getString("code").equals("0")) {
					Boolean result = jsonObject.getBoolean("result");
					Toast.makeText(this, jsonObject.getString("message"),
							App.TOAST).show();
					if (result) {
						currentHotelId = changeHotelId;
						tvHotelName.setText(changeHotelName);
						boolHotelHasChanged = true;
						// The hotel id, name and list are saved so that later screens read the new
						// hotel.
						BaseFunction.SaveCurHotelId(this, changeHotelId);
						BaseFunction.SaveCurHotelName(this, changeHotelName);
						BaseFunction.SaveCurHotelList(this, changeHotelList);
						if (strUrl != null && !strUrl.equals("")) {
							// The text after the last '=' is replaced with the new id. For
							// example, "p?auth=T&hotelid=5" switched to hotel 9 becomes
							// "p?auth=T&hotelid=9", and strUrl keeps that value for the next
							// switch.
							loadurl(wvResult, strUrl = strUrl.substring(0, strUrl.lastIndexOf('=') + 1) + changeHotelId);
						}
					}
				} else {
					Toast.makeText(this, jsonObject.getString("message"),
							App.TOAST).show();
				}
			}else{
				Toast.makeText(this, jsonObject.getString("message"),
						App.TOAST).show();
			}

		} catch (Exception e) {
			// 加载失败
			Toast.makeText(this, getString(R.string.request_failed),
					App.TOAST).show();
		}
	}
	
	/**
	 * Runs on ChangeTask's background thread and returns the raw response body. If any exception
	 * occurs, it returns "hosterror" instead, which onPostExecute checks.
	 */
	public String GetHttpDataChange(String HotelId) {
		String result = "";
		String action = "hotel/changeHotel";
		Map<String, String> map = new HashMap<String, String>();
		map.put("HotelId", HotelId);
		String url = "https://pms-api.example/" + action;

		// Logs the URL with the parameters attached, built by GetFullUrl.
		LogUtil.d(TAG + "_url", HttpManager.GetFullUrl(map, url));
		try {
			result = HttpManager.postRequestToken(this, url, map);
			LogUtil.d(TAG + "_result", result);
		} catch (Exception e) {
			result="hosterror";
			LogUtil.e(TAG + "_http", e.toString());
		}

		return result;
	}

	/**
	 * The caller passes the picked hotel id as the only parameter.
	 */
	public class ChangeTask extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			BeforeData();
		}
		@Override
		protected String doInBackground(String... params) {
			String result = GetHttpDataChange(params[0]);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {

			// The dialog is closed before the result is handled, so it goes away whether the
			// switch worked or failed.
			if (qDialog != null) {
				qDialog.dismiss();
			}
			if (result.equals("hosterror") || result == "hosterror") {
				Toast.makeText(WebtopActivity.this,
						getString(R.string.request_failed),
						App.TOAST).show();
			} else {
				AfterDataChange(result);
			}

		}
	}
}
