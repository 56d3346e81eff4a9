package com.solravik.newpms.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import com.solravik.newpms.R;
import com.solravik.newpms.http.HttpManager;
import com.solravik.newpms.util.BaseFunction;
import com.solravik.newpms.util.LogUtil;
import com.solravik.newpms.util.SolravikLoadingDialog;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.Map;

/**
 * Base of the app's screens: closes on the "ExitApp" broadcast that the root screens send, and
 * sends the requests of the screens that name a path of the API (HttpManager.NEW_BASE_URL + path,
 * with the login's token headers) off the UI thread, handing the reply to onResponse on the UI
 * thread and a failure to onRequestFailed.
 */
public class BaseActivity extends Activity {

	private SolravikLoadingDialog progressDialog;

	private final BroadcastReceiver exitReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IntentFilter filter = new IntentFilter("ExitApp");
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(exitReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(exitReceiver, filter);
		}
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(exitReceiver);
		super.onDestroy();
	}

	/** The request's work: returns the reply's body, or null when the server did not answer 200. */
	private interface Call {
		String run() throws Exception;
	}

	private void request(final String api, final Call call) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String reply;
				try {
					reply = call.run();
				} catch (Exception e) {
					logError(api, e.toString());
					reply = null;
				}
				final String result = reply;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (result == null) {
							onRequestFailed(api);
						} else {
							onResponse(result);
						}
					}
				});
			}
		}).start();
	}

	/** Form POST with the token headers. */
	public void sendRequest(final String api, final Map<String, String> params) {
		request(api, new Call() {
			public String run() throws Exception {
				return HttpManager.postRequestToken(BaseActivity.this, HttpManager.NEW_BASE_URL + api, params);
			}
		});
	}

	/** JSON POST with the token headers. */
	public void postJson(final String api, final JSONObject body) {
		request(api, new Call() {
			public String run() throws Exception {
				return HttpManager.postRequestTokenJson(BaseActivity.this, HttpManager.NEW_BASE_URL + api, body);
			}
		});
	}

	/** JSON POST of an array with the token headers. */
	public void postArray(final String api, final JSONArray body) {
		request(api, new Call() {
			public String run() throws Exception {
				return HttpManager.postRequestTokenJson(BaseActivity.this, HttpManager.NEW_BASE_URL + api, body);
			}
		});
	}

	/** GET of the path with the parameters as its query, with the token headers. */
	public void getRequest(final String api, final Map<String, String> params) {
		request(api, new Call() {
			public String run() throws Exception {
				StringBuilder url = new StringBuilder(HttpManager.NEW_BASE_URL + api);
				if (params != null) {
					char sep = api.contains("?") ? '&' : '?';
					for (Map.Entry<String, String> e : params.entrySet()) {
						url.append(sep).append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), "utf-8"));
						sep = '&';
					}
				}
				return HttpManager.getRequestToken(BaseActivity.this, url.toString());
			}
		});
	}

	/** The reply of a request, on the UI thread. */
	public void onResponse(String response) {
	}

	/** A request that got no reply, on the UI thread. */
	public void onRequestFailed(String api) {
		dismissProgress();
		showMessage(getString(R.string.request_failed));
	}

	/** The reply as a JSON object, or null when it is not one. */
	public JSONObject parseJson(String response) {
		try {
			return new JSONObject(response);
		} catch (Exception e) {
			logError("parseJson", e.toString());
			return null;
		}
	}

	public void showMessage(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	public void showProgress() {
		if (progressDialog == null) {
			progressDialog = new SolravikLoadingDialog(this, R.layout.solravik_loading_dialog, R.style.FullHeightDialog);
		}
		progressDialog.show();
	}

	public void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	/** Whether Back closes the progress dialog that showProgress opened. */
	public void setProgressCancelable(boolean cancelable) {
		if (progressDialog != null) {
			progressDialog.setCancelable(cancelable);
		}
	}

	public void logError(String tag, String msg) {
		LogUtil.e(tag, msg);
	}

	public void openActivity(Class<?> cls, Bundle extras) {
		Intent intent = new Intent(this, cls);
		if (extras != null) {
			intent.putExtras(extras);
		}
		startActivity(intent);
	}

	/** Keeps a value in the app's preferences (BaseFunction's file). */
	public void saveValue(String key, String value) {
		getSharedPreferences("QMANGOLIMITED", 0).edit().putString(key, value).commit();
	}
}
