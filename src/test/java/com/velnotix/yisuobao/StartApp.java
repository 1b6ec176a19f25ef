package com.velnotix.yisuobao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ViewAnimator;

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
 * activity it opens and saves a PNG of each screen under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	/** Runs the launcher intent and every activity that follows it; returns them in order. */
	static List<Activity> start() throws Exception {
		Intent intent = new Intent(Intent.ACTION_MAIN)
			.addCategory(Intent.CATEGORY_LAUNCHER)
			.setClassName("com.velnotix.yisuobao", WelcomeActivity.class.getName());
		List<Activity> screens = new ArrayList<>();
		while (intent != null) {
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
			shadowOf(Looper.getMainLooper()).idle();
			screens.add(activity);
			save(activity, screens.size());
			intent = shadowOf(activity).getNextStartedActivity();
		}
		return screens;
	}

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

	@Test
	public void startsOnTheLoginPageWhenNobodyIsLoggedIn() throws Exception {
		List<Activity> screens = start();
		Activity last = screens.get(screens.size() - 1);
		assertEquals(LoginActivity.class, last.getClass());
		ViewAnimator switcher = last.findViewById(R.id.switcher);
		assertNotNull(switcher);
		assertEquals(R.id.login_login, switcher.getCurrentView().getId());
	}
}
