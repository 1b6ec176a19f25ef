package com.velnotix.yisuobao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velnotix.elocsdk.ElocSDK;
import com.velnotix.elocsdk.data.DataManager;
import com.velnotix.elocsdk.sonic.SonicEngine;
import com.velnotix.elocsdk.network.HttpAuth;
import com.velnotix.elocsdk.network.HttpTask;
import com.velnotix.stub.LockServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Drives the app as a person would, against the lock server stand-in on the loopback: one server
 * per test, with one account (zone 86) that owns no lock until a test adds one.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppDriver {
	protected static final String ZONE = "86", PHONE = "13800000001", PASSWORD = "secret1";

	protected LockServer server;
	protected LockServer.Account account;
	/** Every activity that the driver built after the blank one. */
	private final List<Activity> activities = new ArrayList<>();

	@Before
	public void startServer() throws Exception {
		server = new LockServer().start(0);
		System.setProperty("yisuobao.server", server.baseUrl());
		account = server.account(ZONE, PHONE, PASSWORD);
	}

	/**
	 * The SDK keeps the login, the online state, Home's 401 handler, the sound engine with the sound
	 * mode set in the settings, and the local store in statics. Material keeps the snackbar that
	 * shows in one too, and the next test's first one would wait behind it: each page's snackbar
	 * leaves it here, as it would if the page closed.
	 */
	@After
	public void stopServer() {
		for (Activity activity : activities) {
			for (View text; (text = activity.findViewById(com.google.android.material.R.id.snackbar_text)) != null; idle()) {
				View bar = (View) text.getParent().getParent();
				((ViewGroup) bar.getParent()).removeView(bar);
			}
		}
		HttpAuth.setToken(null);
		ElocSDK.INSTANCE.setOnline(false);
		HttpTask.setGlobalCallback(null);
		if (SonicEngine.getInstance() != null) {
			SonicEngine.getInstance().onPause();
			SonicEngine.getInstance().setMode(0);
		}
		if (DataManager.getInstance() != null) {
			DataManager.getInstance().deleteAll();
		}
		server.stop();
		System.clearProperty("yisuobao.server");
	}

	/** Starts the app from the launcher and returns the first screen after the blank one. */
	protected Activity launch() {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
			.setClassName("com.velnotix.yisuobao", WelcomeActivity.class.getName());
		Activity welcome = Robolectric.buildActivity(WelcomeActivity.class, intent).setup().get();
		idle();
		return next(welcome);
	}

	/** Builds the activity that the given one started last, as the system would. */
	protected Activity next(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null) {
			fail(from.getClass().getSimpleName() + " started no activity");
		}
		try {
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
			activities.add(activity);
			idle();
			return activity;
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Returns the class of the activity the given one started last, without building it. */
	protected Class<?> started(Activity from) {
		Intent intent = shadowOf(from).peekNextStartedActivity();
		return intent == null ? null : classOf(intent);
	}

	private static Class<?> classOf(Intent intent) {
		try {
			return Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds; replies from the server arrive meanwhile. */
	protected static void waitUntil(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		fail("timed out waiting for " + what);
	}

	protected static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The text of the snackbar that shows, or null. */
	protected static String snackbar(Activity activity) {
		TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
		return text == null ? null : text.getText().toString();
	}

	/** The text of every TextView under the view, one per line. */
	protected static String texts(View view) {
		if (view instanceof TextView) {
			return ((TextView) view).getText() + "\n";
		}
		StringBuilder b = new StringBuilder();
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			b.append(texts(((ViewGroup) view).getChildAt(i)));
		}
		return b.toString();
	}

	/** The list row that shows the text, or null. */
	protected static View row(RecyclerView list, String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (texts(list.getChildAt(i)).contains(text)) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	protected static void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		view.performClick();
		idle();
	}

	/** Accepts the licence dialog the login page shows on its first resume. */
	protected static void acceptEula() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Logs the account in from the login page and returns that page once Home was started. */
	protected LoginActivity logIn() {
		LoginActivity login = (LoginActivity) launch();
		acceptEula();
		click(login, R.id.login_checkbox);
		type(login, R.id.login_zone, "+" + ZONE);
		type(login, R.id.login_username, PHONE);
		type(login, R.id.login_password, PASSWORD);
		click(login, R.id.login_login_button);
		waitUntil("home", () -> HomeActivity.class.equals(started(login)));
		return login;
	}

	protected static void assertError(Activity activity, int id, int code) {
		assertEquals(Tools.getErrorText(activity, code), String.valueOf(((TextView) activity.findViewById(id)).getError()));
	}
}
