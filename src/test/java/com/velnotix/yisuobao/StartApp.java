package com.velnotix.yisuobao;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ViewAnimator;

import com.velnotix.stub.LockServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command (README): starts WelcomeActivity as the launcher intent would, follows each
 * activity it opens and saves a PNG of each screen under target/screens/. With nobody logged in it
 * ends on the login page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	/** Builds the activity of the intent and every activity it opens in turn; returns them in order. */
	static List<Activity> follow(Intent intent) throws Exception {
		List<Activity> screens = new ArrayList<>();
		while (intent != null) {
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
			shadowOf(Looper.getMainLooper()).idle();
			screens.add(activity);
			save(activity, ++saved);
			intent = shadowOf(activity).getNextStartedActivity();
		}
		return screens;
	}

	private static int saved = 0;

	static File save(Activity activity, int index) throws IOException {
		View root = activity.getWindow().getDecorView();
		int w = root.getWidth(), h = root.getHeight();
		if (w == 0 || h == 0) {
			w = activity.getResources().getDisplayMetrics().widthPixels;
			h = activity.getResources().getDisplayMetrics().heightPixels;
			root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, w, h);
		}
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		File file = new File(dir, String.format("%02d-%s.png", index, activity.getClass().getSimpleName()));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen " + file);
		return file;
	}

	/**
	 * Starts the lock server stand-in on a free loopback port, seeded from -Dseed (seed lines of
	 * LockServer, separated by ';'), and the app from the launcher intent. With
	 * -Dlogin=zone,phone,password it then logs in from the login page and follows what opens.
	 */
	@Test
	public void start() throws Exception {
		LockServer server = new LockServer().start(0);
		System.setProperty("yisuobao.server", server.baseUrl());
		try {
			for (String line : System.getProperty("seed", "").split(";")) {
				if (!line.isBlank()) server.seed(line.trim());
			}
			Intent launcher = new Intent(Intent.ACTION_MAIN)
				.addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("com.velnotix.yisuobao", WelcomeActivity.class.getName());
			List<Activity> screens = follow(launcher);
			Activity last = screens.get(screens.size() - 1);
			assertEquals(LoginActivity.class, last.getClass());
			ViewAnimator switcher = last.findViewById(R.id.switcher);
			assertEquals(R.id.login_login, switcher.getCurrentView().getId());
			String login = System.getProperty("login");
			if (login != null) {
				String[] user = login.split(",");
				AppDriver.acceptEula();
				AppDriver.click(last, R.id.login_checkbox);
				AppDriver.type(last, R.id.login_zone, "+" + user[0]);
				AppDriver.type(last, R.id.login_username, user[1]);
				AppDriver.type(last, R.id.login_password, user[2]);
				AppDriver.click(last, R.id.login_login_button);
				AppDriver.waitUntil("the next screen", () -> shadowOf(last).peekNextStartedActivity() != null);
				follow(shadowOf(last).getNextStartedActivity());
			}
		} finally {
			server.stop();
			System.clearProperty("yisuobao.server");
		}
	}
}
