package com.solravik.newpms.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Switch;

import com.solravik.newpms.TestSupport;
import com.solravik.newpms.http.HttpManager;
import com.solravik.newpms.util.BaseFunction;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.ExecutionContext;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Steps the channel-link tests share. */
class UnionScreens {

	/** The server's data, logged in as demo on the hotel (1 has every channel linked, 2 none). */
	static void start(String hotelId) throws Exception {
		TestSupport.server();
		TestSupport.login("demo", "123456");
		BaseFunction.SaveCurHotelId(RuntimeEnvironment.getApplication(), hotelId);
		ShadowToast.reset();
	}

	/** Clicks the view and starts the screen it opens. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T click(Activity a, View v) throws Exception {
		v.performClick();
		final Intent[] next = new Intent[1];
		TestSupport.waitFor(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
		return (T) Robolectric.buildActivity(Class.forName(next[0].getComponent().getClassName())
				.asSubclass(Activity.class), next[0]).setup().get();
	}

	static <T extends Activity> T click(Activity a, int id) throws Exception {
		return click(a, a.findViewById(id));
	}

	/** 联盟主页 once it shows the three channels' states. */
	static UnionIndexActivity index() throws Exception {
		final UnionIndexActivity idx = Robolectric.buildActivity(UnionIndexActivity.class).setup().get();
		TestSupport.waitFor(() -> idx.abyImage.hasOnClickListeners());
		return idx;
	}

	/** A user's tap on the switch (the screens skip changes made in code). */
	static void press(Switch s) {
		s.setPressed(true);
		s.performClick();
		s.setPressed(false);
	}

	interface Step {
		void run() throws Exception;
	}

	/** Runs the step while the server answers 502 (not HTTP 200) to each request whose address ends with the path. */
	static void failing(String path, Step step) throws Exception {
		DefaultHttpClient http = (DefaultHttpClient) HttpManager.httpClient;
		HttpResponseInterceptor down = (response, context) -> {
			if (((HttpRequest) context.getAttribute(ExecutionContext.HTTP_REQUEST)).getRequestLine().getUri().endsWith(path)) {
				response.getEntity().consumeContent();
				response.setEntity(null);
				response.setStatusCode(502);
			}
		};
		http.addResponseInterceptor(down);
		try {
			step.run();
		} finally {
			http.removeResponseInterceptorByClass(down.getClass());
		}
	}

	/** Waits for the toast, then forgets it. */
	static void toast(String text) throws Exception {
		TestSupport.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
		ShadowToast.reset();
	}

	/** Picks the item of the latest list dialog. */
	static void pick(int item) {
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}
}
