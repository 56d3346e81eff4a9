package com.solravik.newpms;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.solravik.newpms.http.HttpManager;
import com.solravik.newpms.ui.NewLoginActivity;

import com.solravik.pmsstub.PmsServer;

import java.io.IOException;
import java.util.concurrent.Callable;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.ExecutionContext;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Starts the PMS server replacement and waits for the app's background requests. */
public class TestSupport {

	/** Fails a request of the app's client that would go in clear text, as the network would. */
	private static final HttpRequestInterceptor CLEAR_TEXT = (request, context) -> {
		if ("http".equals(((HttpHost) context.getAttribute(ExecutionContext.HTTP_TARGET_HOST)).getSchemeName()))
			throw new IOException("clear text: " + request.getRequestLine());
	};

	/** The server replacement, on its seeded data; the app's client reaches it over https only. */
	public static void server() {
		PmsServer.start();
		PmsServer.reset();
		DefaultHttpClient http = (DefaultHttpClient) HttpManager.httpClient;
		http.removeRequestInterceptorByClass(CLEAR_TEXT.getClass());
		http.addRequestInterceptor(CLEAR_TEXT);
	}

	/** Logs in through the login screen; returns the screen it opens, or null. */
	public static Intent login(String account, String password) throws Exception {
		ShadowToast.reset();
		final NewLoginActivity login = Robolectric.buildActivity(NewLoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.et_new_login_account)).setText(account);
		((EditText) login.findViewById(R.id.et_new_login_pwd)).setText(password);
		login.findViewById(R.id.line_login_login).performClick();
		final Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null
				|| ShadowToast.getLatestToast() != null);
		// a toast left over from an earlier test's request can come first
		long end = System.currentTimeMillis() + 500;
		while (next[0] == null && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			next[0] = shadowOf(login).getNextStartedActivity();
		}
		return next[0];
	}

	/** The text of the TextView with this id in the view. */
	public static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	public static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	/** Runs the UI thread's queue until the condition holds (10 s at most). */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		assertTrue("timed out", false);
	}
}
