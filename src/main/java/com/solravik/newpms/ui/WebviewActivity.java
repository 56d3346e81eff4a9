/*
 * Shows the page named by the "webUrl" extra in a full-screen WebView, with a header titled from
 * the "title" extra or the app name, and a back button that finishes the activity. The WebView
 * keeps followed links inside itself, stops on certificate errors and consumes long presses on
 * known hit types. SaveImage can download imgurl into the Download folder and report the outcome
 * in a toast.
 */
package com.solravik.newpms.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solravik.newpms.App;
import com.solravik.newpms.R;
import com.solravik.newpms.util.Utility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

public class WebviewActivity extends Activity {
	private String TAG = "WebviewActivity";
	private WebView wvResult;
	private GestureDetector gestureDetector;
	private int downX;
	private int downY;
	private String imgurl = "";
	private String activity_from = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview_all);
		Utility.log(TAG, "start");
		init();
		initWbView();
	}

	private void init() {
	}

	@SuppressLint("NewApi")
	public void initWbView() {
		gestureDetector = new GestureDetector(this,
				new GestureDetector.SimpleOnGestureListener() {
					@Override
					public void onLongPress(MotionEvent e) {
						// When fed touch events, this stores the long-press point in downX and
						// downY.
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
				// A certificate error cancels the load.
				handler.cancel();
			};
		});

		
		// The app name is the title unless the intent carries a "title" extra.
		String strTitle = getString(R.string.app_name);
		String strUrl = "";

		// 接收传入数据
		Intent initIntent = getIntent();
		if (initIntent.getExtras() != null) {
			strUrl = initIntent.getExtras().getString("webUrl");
			Utility.log(TAG + "-strUrl", strUrl);
			// Unlike WebtopActivity, this loads the URL as given, without adding a token or hotel
			// id.
			if (!strUrl.equals("")) {
				loadurl(wvResult, strUrl);
			}
			if (initIntent.getExtras().containsKey("title")) {
				strTitle = initIntent.getExtras().getString("title");
			}
			if (initIntent.getExtras().containsKey("from")) {
				activity_from = initIntent.getExtras().getString("from");

			}
		}

		// top start
		View v_head = findViewById(R.id.ind_head);
		TextView tv_head_title = (TextView) v_head.findViewById(R.id.tv_head_title);
		tv_head_title.setText(strTitle);
		LinearLayout line_btn_back = (LinearLayout) v_head.findViewById(R.id.line_btn_back);
		line_btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// The back button is made visible here, so the header shows it only on this screen's setup
		// path.
		line_btn_back.setVisibility(View.VISIBLE);
		// top end
		
		// 屏蔽系统的长按事件
		wvResult.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Long presses on any known hit type are consumed, which blocks the WebView's own
				// long-press handling. Null or UNKNOWN_TYPE results fall through to the default.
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

	public void loadurl(final WebView view, final String url) {
		// The load is queued on the view's UI thread and runs after the current work finishes.
		view.post(new Runnable() {
			@Override
			public void run() {
				view.loadUrl(url);
			}
		});
	}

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
				// A match at index 0 does not count. Otherwise the format marker or "jpg" picks
				// the extension, and the fallback copies everything after the last dot.
				if (imgurl.indexOf("wx_fmt=jpeg") > 0)
					type = ".jpg";
				else if (imgurl.indexOf("wx_fmt=gif") > 0)
					type = ".gif";
				else if (imgurl.indexOf("wx_fmt=png") > 0)
					type = ".png";
				else if (imgurl.indexOf("jpg") > 0)
					type = ".jpg";
				else {
					idx = imgurl.lastIndexOf(".");
					// With no dot in the URL, substring(-1) throws, and the outer catch turns that
					// into the failure message.
					type = imgurl.substring(idx);
				}

				File imageFile = new File(sdcard + "/Download/"
						+ new Date().getTime() + type);
				InputStream is = null;
				URL url = new URL(imgurl);
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.setRequestMethod("GET");
				conn.setConnectTimeout(20000);
				int code = conn.getResponseCode();
				// A status other than 200 closes the connection and throws, so is is set whenever
				// the copy loop runs.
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
					// Each close sits in its own finally, so the input stream and the connection
					// are released even if an earlier close fails.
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
			Toast.makeText(WebviewActivity.this, result, App.TOAST).show();
		}

	}
}
