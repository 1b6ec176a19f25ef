/*
 * Drives the login screen's pages, held in a ViewAnimator, through log in, registration, password
 * reset, region choice and the terms pages. openLogin accepts the licence dialog and ticks the
 * checkbox; page, type and error look views up on the page now shown, and tap first sleeps out the
 * slide animation. toCodePage fills zone and phone, asks for an SMS code and waits until the
 * server has issued one, which the tests then read back from the server.
 */
package com.velnotix.yisuobao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import androidx.recyclerview.widget.RecyclerView;

import com.velnotix.elocsdk.KVData;
import com.velnotix.stub.LockServer;

import org.junit.Test;

/** Log in, register, forgotten password, region and terms, from the login screen. */
public class LoginTest extends AppDriver {

	private LoginActivity openLogin() {
		LoginActivity login = (LoginActivity) launch();
		acceptEula();
		click(login, R.id.login_checkbox);
		return login;
	}

	private static View page(LoginActivity login) {
		// Ids such as login_zone appear on several pages, so lookups go through the page now
		// shown.
		return ((ViewAnimator) login.findViewById(R.id.switcher)).getCurrentView();
	}

	private static void type(LoginActivity login, int id, String text) {
		((TextView) page(login).findViewById(id)).setText(text);
	}

	/** Taps a view of the current page once the page has finished sliding in. */
	private static void tap(LoginActivity login, int id) throws InterruptedException {
		// Waits out the medium animation time plus 50 ms so the new page is current; otherwise the
		// click could reach the page sliding out.
		Thread.sleep(login.getResources().getInteger(android.R.integer.config_mediumAnimTime) + 50);
		page(login).findViewById(id).performClick();
		idle();
	}

	private static CharSequence error(LoginActivity login, int id) {
		return ((TextView) page(login).findViewById(id)).getError();
	}

	/** Fills zone and phone on the first register or forget page and goes on to the code page. */
	private void toCodePage(LoginActivity login, int openButton, int nextButton, String phone) throws Exception {
		tap(login, openButton);
		type(login, R.id.login_zone, "+" + ZONE);
		type(login, R.id.login_username, phone);
		tap(login, nextButton);
		// The code is read from the server, so this waits until the request has reached it.
		waitUntil("SMS code", () -> server.lastCode(ZONE, phone) != null);
	}

	@Test
	public void logInKeepsTheTokenAndOpensHome() {
		logIn();
		assertNotNull(KVData.getString("access_token", null));
		assertEquals(PHONE, KVData.getString("username", null));
	}

	@Test
	public void emptyPhoneOrPasswordShowsTheFieldErrorAndSendsNothing() throws Exception {
		LoginActivity login = openLogin();
		type(login, R.id.login_zone, "+" + ZONE);
		tap(login, R.id.login_login_button);
		// With no phone, the error lands on the username field first; the password is checked only
		// once a phone is given.
		assertEquals(login.getString(R.string.login_username_format), String.valueOf(error(login, R.id.login_username)));

		type(login, R.id.login_username, PHONE);
		tap(login, R.id.login_login_button);
		assertEquals(login.getString(R.string.login_password_length), String.valueOf(error(login, R.id.login_password)));
		// Waits 200 ms and drains the looper, so any request sent anyway would have been answered
		// before the test checks that nothing started and no token was stored.
		Thread.sleep(200);
		idle();
		assertNull(shadowOf(login).peekNextStartedActivity());
		assertNull(KVData.getString("access_token", null));
	}

	@Test
	public void wrongPasswordOrUnknownPhoneShowsTheServersError() throws Exception {
		LoginActivity login = openLogin();
		type(login, R.id.login_zone, "+" + ZONE);
		type(login, R.id.login_username, PHONE);
		type(login, R.id.login_password, "wrong-one");
		tap(login, R.id.login_login_button);
		waitUntil("password error", () -> error(login, R.id.login_password) != null);
		// The wrong password's error lands on the password field and the unknown phone's on the
		// username field, each being the app's text for the code the server returned.
		assertEquals(Tools.getErrorText(login, 1110), String.valueOf(error(login, R.id.login_password)));

		type(login, R.id.login_username, "13900000000");
		type(login, R.id.login_password, PASSWORD);
		tap(login, R.id.login_login_button);
		waitUntil("phone error", () -> error(login, R.id.login_username) != null);
		assertEquals(Tools.getErrorText(login, 1010), String.valueOf(error(login, R.id.login_username)));
		assertNull(shadowOf(login).peekNextStartedActivity());
	}

	@Test
	public void registerWithTheSmsCodeLogsIn() throws Exception {
		LoginActivity login = openLogin();
		String phone = "13900000002";
		toCodePage(login, R.id.login_register_button, R.id.login_register_username_button, phone);
		type(login, R.id.login_code, server.lastCode(ZONE, phone));
		type(login, R.id.login_password, "newpass1");
		tap(login, R.id.login_register_password_button);
		waitUntil("home", () -> HomeActivity.class.equals(started(login)));
		assertTrue(server.accounts.stream().anyMatch(a -> a.phone.equals(phone) && a.password.equals("newpass1")));
		assertEquals(phone, KVData.getString("username", null));
	}

	@Test
	public void wrongSmsCodeShowsTheCodeError() throws Exception {
		LoginActivity login = openLogin();
		String phone = "13900000003";
		toCodePage(login, R.id.login_register_button, R.id.login_register_username_button, phone);
		// Picks a code that differs from the one the server issued.
		String wrong = server.lastCode(ZONE, phone).equals("000000") ? "111111" : "000000";
		type(login, R.id.login_code, wrong);
		type(login, R.id.login_password, "newpass1");
		tap(login, R.id.login_register_password_button);
		waitUntil("code error", () -> error(login, R.id.login_code) != null);
		assertEquals(Tools.getErrorText(login, 1042), String.valueOf(error(login, R.id.login_code)));
		// No account was created for the phone.
		assertTrue(server.accounts.stream().noneMatch(a -> a.phone.equals(phone)));
	}

	@Test
	public void forgottenPasswordSetsTheNewOneAndLogsIn() throws Exception {
		LoginActivity login = openLogin();
		toCodePage(login, R.id.login_forget_button, R.id.login_forget_username_button, PHONE);
		type(login, R.id.login_code, server.lastCode(ZONE, PHONE));
		type(login, R.id.login_password, "changed1");
		tap(login, R.id.login_forget_password_button);
		waitUntil("home", () -> HomeActivity.class.equals(started(login)));
		// The server's account object now holds the new password.
		assertEquals("changed1", account.password);
	}

	@Test
	public void regionPickSetsTheZoneField() throws Exception {
		LoginActivity login = openLogin();
		tap(login, R.id.login_zone_text);
		// The request intent is kept so the region screen's result can be handed back to login
		// below through receiveResult.
		Intent request = shadowOf(login).peekNextStartedActivityForResult().intent;
		Activity region = next(login);
		RecyclerView list = region.findViewById(R.id.region_list);
		View japan = null;
		// The list binds only the rows near its position, so it is scrolled one step at a time, up
		// to 200, until a row starting with "JP " is bound.
		for (int i = 0; i < 200 && japan == null; i++) {
			list.scrollToPosition(i);
			idle();
			japan = find(list, "JP ");
		}
		assertNotNull(japan);
		japan.performClick();
		assertTrue(region.isFinishing());
		shadowOf(login).receiveResult(request, shadowOf(region).getResultCode(), shadowOf(region).getResultIntent());
		assertEquals("+81", ((TextView) page(login).findViewById(R.id.login_zone)).getText().toString());
		assertEquals("JP", ((TextView) page(login).findViewById(R.id.login_zone_text)).getText().toString());
	}

	private static View find(ViewGroup list, String prefix) {
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			// A row matches when its first child is a TextView whose text starts with the prefix,
			// e.g. "JP " for the row chosen above.
			if (row instanceof ViewGroup && ((ViewGroup) row).getChildCount() > 0
				&& ((ViewGroup) row).getChildAt(0) instanceof TextView
				&& ((TextView) ((ViewGroup) row).getChildAt(0)).getText().toString().startsWith(prefix)) {
				return row;
			}
		}
		return null;
	}

	@Test
	public void termsAndPrivacyOpenTheirPages() throws Exception {
		LoginActivity login = openLogin();
		tap(login, R.id.eula);
		Activity eula = next(login);
		assertEquals(WebActivity.class, eula.getClass());
		// Only the end of the loaded URL, the page's file name, is checked.
		assertTrue(shadowOf((WebView) eula.findViewById(R.id.web)).getLastLoadedUrl().endsWith("eula.html"));
		tap(login, R.id.privacy);
		Activity privacy = next(login);
		assertTrue(shadowOf((WebView) privacy.findViewById(R.id.web)).getLastLoadedUrl().endsWith("privacy.html"));
	}
}
