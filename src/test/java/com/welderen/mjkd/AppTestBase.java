package com.welderen.mjkd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.welderen.frame.constant.FrameConstant;
import com.welderen.mjkd.activity.LoginActivity;
import com.welderen.mjkd.data.UserData;
import com.welderen.yhh.R;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

/**
 * Runs each test against a fresh stand-in backend, and drives the
 * app's screens as a user would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestBase.Target20Context.class)
public abstract class AppTestBase {

	protected Backend backend;
	private HttpServer answering;

	/** Starts the stand-in where the app's base-URL setting points (-Dmjkd.server). */
	@Before
	public void startBackend() {
		if (answering != null) {
			answering.stop(0);
			answering = null;
		}
		backend = Backend.start(URI.create(FrameConstant.BASE_URL).getPort());
	}

	@After
	public void stopBackend() {
		backend.stop();
		if (answering != null) {
			answering.stop(0);
		}
	}

	/** In the stand-in's place, a server that answers every request with this body, until startBackend. */
	protected void answerAll(String body) throws IOException {
		backend.stop();
		answering = HttpServer.create(new InetSocketAddress(URI.create(FrameConstant.BASE_URL).getPort()), 0);
		answering.createContext("/", exchange -> {
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		answering.start();
	}

	/** A load-more answered with this body brings no rows, and the footer offers that page again. */
	protected void loadMoreFails(ListView list, String body) throws IOException {
		answerAll(body);
		loadMore(list);
		waitFor(() -> "点击加载更多".equals(footerText(list)));
		startBackend();
	}

	/** Runs the main looper until the condition holds: replies arrive from worker threads. */
	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Creates the screen that the given one started last, with the intent it sent. */
	protected static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	protected static <T extends Activity> T open(Class<T> type) {
		return Robolectric.buildActivity(type).setup().get();
	}

	protected static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	protected static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	protected static String toast() {
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowToast.getTextOfLatestToast();
	}

	protected static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** The number of the app's own rows in a list with header and footer rows. */
	protected static int rows(ListView list) {
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** A text of the row the list shows at position (header rows counted). */
	protected static String rowText(ListView list, int position, int id) {
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** The load-more footer's text, or null while it is hidden. */
	protected static String footerText(ListView list) {
		if (list.findViewById(R.id.rl_loadmore).getVisibility() != View.VISIBLE) {
			return null;
		}
		return ((TextView) list.findViewById(R.id.tv_load_msg)).getText().toString();
	}

	protected static void loadMore(ListView list) {
		list.findViewById(R.id.rl_loadmore).performClick();
	}

	/** Drags the list down from its top far enough to release into a refresh. */
	protected static void pull(ListView list) {
		list.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		for (int y = 30; y <= 610; y += 20) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 610, 0));
	}

	protected static UserData user() {
		return UserData.getInstance(RuntimeEnvironment.getApplication());
	}

	/** Logs in on the login screen with the stand-in's seeded password. */
	protected static void login(String phone) {
		LoginActivity login = open(LoginActivity.class);
		type(login, R.id.et_login_id, phone);
		type(login, R.id.et_login_pwd, "123456");
		click(login, R.id.bt_login);
		waitFor(() -> !user().isEmpty());
	}

	/**
	 * The app targets SDK 20, where the platform still lets startService take an implicit intent
	 * (it only logs); Robolectric refuses one whatever the target.
	 */
	@Implements(className = ShadowContextImpl.CLASS_NAME)
	public static class Target20Context extends ShadowContextImpl {

		@Implementation
		@Override
		protected void validateServiceIntent(Intent service) {
			if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= 21) {
				super.validateServiceIntent(service);
			}
		}
	}
}
