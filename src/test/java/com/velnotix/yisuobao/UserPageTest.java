/*
 * Tests each row of Home's user tab. openRow logs in, opens the user tab, taps a row and returns
 * the screen it opened. reopen taps a row again on the same Home, which is kept in a field.
 * Results from a finished screen do not reach the screen that started it here, so finishInto hands
 * them over; logOut uses it to return the account screen's result to Home. Each test then checks
 * what the screen shows together with what the server or KVData stored.
 */
package com.velnotix.yisuobao;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.velnotix.elocsdk.ElocSDK;
import com.velnotix.elocsdk.KVData;
import com.velnotix.elocsdk.data.DataManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** The rows of Home's user tab: account, password, phone, settings, permissions, feedback, about, help, log out. */
public class UserPageTest extends AppDriver {

	/**
	 * Set only by openRow. reopen and logOut read it, so openRow must run before them in each
	 * test.
	 */
	private HomeActivity home;

	/** Logs in, opens Home's user tab and taps the row; returns the screen the row opened. */
	private Activity openRow(int row) {
		// The screen that logging in leads to is cast to HomeActivity.
		home = (HomeActivity) next(logIn());
		click(home, R.id.tab_user);
		return reopen(row);
	}

	/** Taps the row of the user tab again and returns the screen it opened. */
	private Activity reopen(int row) {
		click(home, row);
		return next(home);
	}

	/** Hands the finished screen's result to the one that started it, as the system would. */
	private static void finishInto(Activity parent, Activity child) {
		// A result is handed over only after the child has actually finished.
		assertTrue(child.isFinishing());
		// Passing the child's own intent as the request lets Robolectric match it to the parent's
		// startActivityForResult request code.
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		idle();
	}

	/** Taps log out on the account screen and hands its result to Home. */
	private void logOut(Activity user) {
		click(user, R.id.user_logout);
		// Polls until the account screen finishes.
		waitUntil("logout", user::isFinishing);
		finishInto(home, user);
	}

	@Test
	public void passwordChangeLetsTheNextLoginUseTheNewPassword() {
		Activity user = openRow(R.id.user_user);
		assertEquals(PHONE, text(user, R.id.user_username));
		click(user, R.id.user_change_password_layout);
		Activity change = next(user);
		type(change, R.id.change_password_old, PASSWORD);
		type(change, R.id.change_password_new, "changed1");
		click(change, R.id.change_password_submit);
		waitUntil("password change", change::isFinishing);
		finishInto(user, change);
		// After the result is handed back, the account screen shows a snackbar.
		assertNotNull(snackbar(user));

		// Logging out and back in with the new password, and reaching Home, shows the server now
		// accepts it.
		logOut(user);
		LoginActivity login = (LoginActivity) next(home);
		click(login, R.id.login_checkbox);
		type(login, R.id.login_zone, "+" + ZONE);
		type(login, R.id.login_username, PHONE);
		type(login, R.id.login_password, "changed1");
		click(login, R.id.login_login_button);
		waitUntil("home", () -> HomeActivity.class.equals(started(login)));
	}

	@Test
	public void shortNewOrWrongOldPasswordIsShownOnItsFieldAndChangesNothing() {
		Activity user = openRow(R.id.user_user);
		click(user, R.id.user_change_password_layout);
		Activity change = next(user);
		type(change, R.id.change_password_old, PASSWORD);
		// "short" has 5 characters. It is refused at once with no waiting: the length error sits
		// on the new-password field.
		type(change, R.id.change_password_new, "short");
		click(change, R.id.change_password_submit);
		assertEquals(change.getString(R.string.login_password_length),
			String.valueOf(((TextView) change.findViewById(R.id.change_password_new)).getError()));

		// A wrong old password gets server error 1110 on the old field. The screen stays open and
		// the stored password is unchanged.
		type(change, R.id.change_password_old, "wrong-one");
		type(change, R.id.change_password_new, "changed1");
		click(change, R.id.change_password_submit);
		waitUntil("old password error", () -> ((TextView) change.findViewById(R.id.change_password_old)).getError() != null);
		assertError(change, R.id.change_password_old, 1110);
		assertFalse(change.isFinishing());
		assertEquals(PASSWORD, account.password);
	}

	@Test
	public void phoneChangeRefusesAWrongCodeThenShowsTheNewPhone() {
		Activity user = openRow(R.id.user_user);
		click(user, R.id.user_change_mobile_number_layout);
		Activity change = next(user);
		String phone = "13900000009";
		type(change, R.id.change_mobile_phone, phone);
		click(change, R.id.change_mobile_resend);
		waitUntil("SMS code", () -> server.lastCode(ZONE, phone) != null);
		String code = server.lastCode(ZONE, phone);
		// Types a code that is sure to differ from the real one: "111111" if the real code is
		// "000000", otherwise "000000".
		type(change, R.id.change_mobile_code, code.equals("000000") ? "111111" : "000000");
		click(change, R.id.change_mobile_submit);
		waitUntil("code error", () -> ((TextView) change.findViewById(R.id.change_mobile_code)).getError() != null);
		// Error 1042 on the code field, and the phone stored on the server is unchanged.
		assertError(change, R.id.change_mobile_code, 1042);
		assertEquals(PHONE, account.phone);

		// The real code then finishes the screen, and the new phone shows on the account screen
		// and on the server.
		type(change, R.id.change_mobile_code, code);
		click(change, R.id.change_mobile_submit);
		waitUntil("phone change", change::isFinishing);
		finishInto(user, change);
		assertEquals(phone, text(user, R.id.user_username));
		assertEquals(phone, account.phone);
	}

	/** A key press on a seek bar moves it as a user would (fromUser is true). */
	private static void press(Activity activity, int id, int keyCode) {
		// A D-pad key moves the seek bar by its key increment, and the bar reports the change with
		// fromUser true.
		activity.findViewById(id).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		idle();
	}

	@Test
	public void settingsAreStoredUnderTheNamesTheirReadersUseAndSurviveReopening() {
		Activity setting = openRow(R.id.user_setting);
		// Music volume goes up and data volume goes down. Shake, low and vibrate are toggled, and
		// BLE mode is set to 2.
		press(setting, R.id.setting_volume_music, KeyEvent.KEYCODE_DPAD_RIGHT);
		press(setting, R.id.setting_volume_data, KeyEvent.KEYCODE_DPAD_LEFT);
		click(setting, R.id.setting_shake);
		click(setting, R.id.setting_low);
		click(setting, R.id.setting_vibrate);
		((Spinner) setting.findViewById(R.id.ble_mode)).setSelection(2);
		idle();

		// PlayThread reads mode, music_volume and data_volume; ButtonView reads ble_mode and vibrate.
		int music = ((SeekBar) setting.findViewById(R.id.setting_volume_music)).getProgress();
		int data = ((SeekBar) setting.findViewById(R.id.setting_volume_data)).getProgress();
		// Shows that each press moved its bar away from the fallback values used in the reads
		// below: above 25 for music, below 100 for data.
		assertTrue(music > 25 && data < 100);
		assertEquals(music, KVData.getInt("music_volume", 25));
		assertEquals(data, KVData.getInt("data_volume", 100));
		assertTrue(KVData.getBoolean("shake", false));
		// The low switch stores mode 1. Vibrate, now unticked, stores 0 against a fallback of 1.
		assertEquals(1, KVData.getInt("mode", 0));
		assertEquals(0, KVData.getInt("vibrate", 1));
		assertEquals(2, KVData.getInt("ble_mode", 0));

		// The back button finishes the screen. Reopening it must show every stored value again.
		click(setting, R.id.title_bar_left);
		assertTrue(setting.isFinishing());
		Activity again = reopen(R.id.user_setting);
		assertEquals(music, ((SeekBar) again.findViewById(R.id.setting_volume_music)).getProgress());
		assertEquals(data, ((SeekBar) again.findViewById(R.id.setting_volume_data)).getProgress());
		assertTrue(((CompoundButton) again.findViewById(R.id.setting_shake)).isChecked());
		assertTrue(((CompoundButton) again.findViewById(R.id.setting_low)).isChecked());
		assertFalse(((CompoundButton) again.findViewById(R.id.setting_vibrate)).isChecked());
		assertEquals(2, ((Spinner) again.findViewById(R.id.ble_mode)).getSelectedItemPosition());
	}

	@Test
	public void permissionsShowTheirStateAndAreRequested() {
		// Only INTERNET is granted, so the camera and microphone rows start out denied.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
		Activity page = openRow(R.id.user_permission);
		String granted = page.getString(R.string.permission_granted), denied = page.getString(R.string.permission_denied);
		assertEquals(granted, text(page, R.id.permission_internet_status));
		assertEquals(denied, text(page, R.id.permission_camera_status));
		assertEquals(denied, text(page, R.id.permission_record_audio_status));

		// Each row requests exactly its own single permission.
		click(page, R.id.permission_camera);
		assertArrayEquals(new String[] {Manifest.permission.CAMERA}, shadowOf(page).getLastRequestedPermission().requestedPermissions);
		click(page, R.id.permission_record_audio);
		assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO}, shadowOf(page).getLastRequestedPermission().requestedPermissions);

		// After CAMERA is granted, a reopened page shows it granted while the microphone stays
		// denied.
		shadowOf(page.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		Activity again = reopen(R.id.user_permission);
		assertEquals(granted, text(again, R.id.permission_camera_status));
		assertEquals(denied, text(again, R.id.permission_record_audio_status));
	}

	@Test
	public void feedbackReachesTheServerAndEmptyFeedbackIsRefused() {
		Activity page = openRow(R.id.user_feedback);
		// An empty submit gives the text for error 1002, and the server keeps nothing.
		click(page, R.id.feedback_submit);
		waitUntil("refusal", () -> snackbar(page) != null);
		assertEquals(Tools.getErrorText(page, 1002), snackbar(page));
		assertTrue(server.feedback.isEmpty());

		type(page, R.id.feedback_content, "The door sticks");
		type(page, R.id.feedback_contact, "me@example.com");
		click(page, R.id.feedback_submit);
		waitUntil("feedback", () -> !server.feedback.isEmpty());
		// The server stores the form under the keys feedback_content and feedback_contact.
		assertEquals("The door sticks", server.feedback.get(0).get("feedback_content"));
		assertEquals("me@example.com", server.feedback.get(0).get("feedback_contact"));
		// The reply reaches the app after the server kept the feedback; the tooltip then closes the screen.
		waitUntil("the screen closing", () -> {
			// Each poll moves the main looper 10 s ahead, so delayed main-thread work, such as
			// closing the screen, can run.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
			return page.isFinishing();
		});
	}

	@Test
	public void aboutShowsItsToolbarAndOpensItsLinks() {
		Activity about = openRow(R.id.user_about);
		// The title is looked up inside the toolbar view.
		TextView title = about.findViewById(R.id.toolbar).findViewById(R.id.title);
		assertEquals(about.getString(R.string.about), title.getText().toString());

		click(about, R.id.eula);
		// Each link opens a screen whose WebView loaded a URL ending in the page's file name.
		assertTrue(shadowOf((WebView) next(about).findViewById(R.id.web)).getLastLoadedUrl().endsWith("eula.html"));
		click(about, R.id.privacy);
		assertTrue(shadowOf((WebView) next(about).findViewById(R.id.web)).getLastLoadedUrl().endsWith("privacy.html"));

		click(about, R.id.website);
		Intent browser = shadowOf(about).getNextStartedActivity();
		// The website row fires ACTION_VIEW with an https URI.
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https", browser.getData().getScheme());
		// With checkActivities(true), Robolectric fails any start that no activity can resolve.
		// The second tap therefore finds no browser and shows the no_browser snackbar.
		shadowOf(about.getApplication()).checkActivities(true);
		click(about, R.id.website);
		assertEquals(about.getString(R.string.no_browser), snackbar(about));

		// The back view finishes the about screen.
		click(about, R.id.back);
		assertTrue(about.isFinishing());
	}

	@Test
	public void helpOpensTheHelpPage() {
		Activity help = openRow(R.id.user_help);
		assertTrue(shadowOf((WebView) help.findViewById(R.id.web)).getLastLoadedUrl().endsWith("help.html"));
	}

	@Test
	public void logOutClearsTheLoginAndLocalDataAndLandsOnLogin() {
		// The lock gives DataManager one lock before logout, so the drop to 0 afterwards can be
		// seen.
		server.lock("B0-TEST0001", "Front door", account, null);
		Activity user = openRow(R.id.user_user);
		waitUntil("locks", () -> DataManager.getInstance().getLockSize() == 1);
		logOut(user);
		// After logout, the app is not logged in, the access token is gone, no locks are stored,
		// Home is finishing and it has started LoginActivity.
		assertFalse(ElocSDK.INSTANCE.isLogin());
		assertNull(KVData.getString("access_token", null));
		assertEquals(0, DataManager.getInstance().getLockSize());
		assertTrue(home.isFinishing());
		assertEquals(LoginActivity.class, next(home).getClass());
	}
}
