/*
 * Checks Home after login against the LockServer: the main page's default and neighbouring locks,
 * the key and grant tabs, recreation, the first-start guide, messages, ads and a session the
 * server rejects. Each test seeds accounts, locks, grants or ads on the server before openHome
 * logs in, then drives Home and waits for server replies through waitUntil. pull calls the list
 * fragments' refresh listeners directly, and share posts a grant under the stored token, so data
 * can change on the server partway through a test.
 */
package com.velnotix.yisuobao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.velnotix.elocsdk.KVData;
import com.velnotix.elocsdk.data.DataManager;
import com.velnotix.stub.LockServer;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Home after login: the main page, the key and grant lists, the guide, messages, ads and leaving for login. */
public class HomeTest extends AppDriver {

	private HomeActivity openHome() {
		return (HomeActivity) next(logIn());
	}

	/**
	 * Pulls a list page down. Robolectric does not run the view animation a pull gesture ends in,
	 * so this calls the page's refresh listener, which that animation would call.
	 */
	private static void pull(HomeActivity home, Class<? extends SwipeRefreshLayout.OnRefreshListener> page) {
		// Every fragment of the given class is refreshed, which also reaches the pages restored
		// after a recreate.
		for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
			if (page.isInstance(fragment)) {
				page.cast(fragment).onRefresh();
			}
		}
	}

	/** Shares the lock with the phone through the stand-in's POST /grant, under the app's login. */
	private void share(LockServer.Lock lock, String phone) throws Exception {
		long now = System.currentTimeMillis() / 1000;
		HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "/grant").openConnection();
		c.setRequestMethod("POST");
		// Sends the token that login stored, so the grant is made as this account.
		c.setRequestProperty("Authorization", KVData.getString("access_token", null));
		c.setDoOutput(true);
		// Form-encoded body; the grant runs one day, 86400 seconds, from now.
		c.getOutputStream().write(("lock_id=" + lock.id + "&grant_username=" + phone + "&grant_start=" + now
			+ "&grant_end=" + (now + 86400)).getBytes(StandardCharsets.UTF_8));
		// getResponseCode sends the request, and the test fails unless the server accepted the
		// grant.
		assertEquals(200, c.getResponseCode());
	}

	@Test
	public void mainPageNamesTheDefaultLockAndSwitchesToTheOther() {
		server.lock("A1-0001", "Front door", account, null);
		server.lock("A1-0002", "Garage", account, null);
		HomeActivity home = openHome();
		waitUntil("default lock", () -> text(home, R.id.home_main_lock_name).equals("Front door"));
		// With two locks, the other one is named on the right of the main page; after the switch
		// the two trade places.
		assertEquals("Garage", text(home, R.id.home_main_right));
		click(home, R.id.home_main_right);
		assertEquals("Garage", text(home, R.id.home_main_lock_name));
		assertEquals("Front door", text(home, R.id.home_main_left));
	}

	@Test
	public void keyAndGrantListsShowTheLocksAndTheGrantAndRefreshWhenPulled() throws Exception {
		LockServer.Lock front = server.lock("A1-0001", "Front door", account, null);
		server.lock("A1-0002", "Garage", account, null);
		server.account(ZONE, "13800000002", "secret2");
		HomeActivity home = openHome();
		ViewPager pager = home.findViewById(R.id.pager);
		click(home, R.id.tab_key);
		// The key tab is pager page 1, and the main page is 0.
		assertEquals(1, pager.getCurrentItem());
		RecyclerView keys = home.findViewById(R.id.key_list);
		waitUntil("two locks", () -> keys.getChildCount() == 2);
		// Each row gives its position, its name and its ownership text, in the server's order.
		assertEquals("1\nFront door\nMy lock\n2\nGarage\nMy lock\n", texts(keys));

		front.name = "Main door";
		// The name changes only on the server, so the list shows it only after the pull.
		pull(home, HomeLockFragment.class);
		waitUntil("renamed lock", () -> row(keys, "Main door") != null);

		share(front, "13800000002");
		click(home, R.id.tab_grant);
		RecyclerView grants = home.findViewById(R.id.grant_list);
		pull(home, HomeGrantFragment.class);
		// The single grant yields two child views, whose texts together read as asserted below.
		waitUntil("the grant", () -> grants.getChildCount() == 2);
		assertEquals("Main door\n1\nShared with 13800000002\n", texts(grants));

		click(home, R.id.tab_key);
		// Tapping a key row goes back to the main page with that lock selected.
		row(keys, "Garage").performClick();
		idle();
		assertEquals(0, pager.getCurrentItem());
		assertEquals("Garage", text(home, R.id.home_main_lock_name));
	}

	@Test
	public void pagesRestoredAfterRecreationStillRefresh() {
		LockServer.Lock front = server.lock("A1-0001", "Front door", account, null);
		HomeActivity first = openHome();
		waitUntil("the lock", () -> text(first, R.id.home_main_lock_name).equals("Front door"));
		// recreate() destroys and rebuilds the activity, so the fragments come back from saved
		// state; the pull then shows that their listeners still reach the rebuilt Home.
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, first.getIntent()).setup().recreate().get();
		front.name = "Main door";
		pull(home, HomeLockFragment.class);
		waitUntil("renamed on the main page", () -> text(home, R.id.home_main_lock_name).equals("Main door"));
	}

	@Test
	public void guideShowsOnTheFirstStartOnly() {
		HomeActivity home = openHome();
		// Home itself starts the guide on the first start.
		Activity guide = next(home);
		assertEquals(PagerActivity.class, guide.getClass());
		ViewPager pages = guide.findViewById(R.id.pager);
		assertEquals(3, pages.getAdapter().getCount());
		assertTrue(texts(pages).contains(guide.getString(R.string.lo_pager_0)));
		// Recreated, e.g. on rotation, the restored pages show their layouts again
		Activity rotated = Robolectric.buildActivity(PagerActivity.class, guide.getIntent()).setup().recreate().get();
		assertTrue(texts(rotated.findViewById(R.id.pager)).contains(guide.getString(R.string.lo_pager_0)));

		// A second launch goes straight to Home, and this time Home starts nothing.
		Activity again = launch();
		assertEquals(HomeActivity.class, again.getClass());
		assertNull(started(again));
	}

	@Test
	public void messagesOpenFromTheTitleBar() {
		HomeActivity home = openHome();
		click(home, R.id.title_bar_left);
		Activity messages = next(home);
		assertEquals(MessageActivity.class, messages.getClass());
		click(messages, R.id.title_bar_left);
		assertTrue(messages.isFinishing());
	}

	private boolean adEvent(String event, int lockId) {
		// Matches a recorded event by name, ad id 7 and lock id; the ids are compared through
		// Number because the parsed values may be of any numeric type.
		return server.adEvents.values().stream().anyMatch(e -> event.equals(e.get("event"))
			&& ((Number) e.get("aid")).longValue() == 7 && ((Number) e.get("lock_id")).intValue() == lockId);
	}

	@Test
	public void adShowsWhileUnlockingAndItsEventsReachTheServer() {
		LockServer.Lock lock = server.lock("A1-0001", "Front door", account, null);
		// The picture is fetched from the server's /ad.png, and the wait below checks the width of
		// the decoded bitmap.
		server.ad(7, server.baseUrl() + "/ad.png", "https://shop.example/offer", 1, 1.0);
		HomeActivity home = openHome();
		// The ad has to be in the local store before the click, or there is none to show.
		waitUntil("ad stored", () -> DataManager.getInstance().getRandomAd() != null);
		shadowOf(home.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		click(home, R.id.home_main_button);
		ImageView image = home.findViewById(R.id.ad_img);
		waitUntil("the ad's picture", () -> image.getDrawable() instanceof BitmapDrawable
			&& ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 3);
		assertEquals(View.VISIBLE, home.findViewById(R.id.ad_card).getVisibility());
		waitUntil("show event", () -> adEvent("show", lock.id));

		image.performClick();
		// Clicking the picture opens the ad's link in a VIEW intent.
		Intent browser = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://shop.example/offer", browser.getDataString());
		waitUntil("click event", () -> adEvent("click", lock.id));
	}

	@Test
	public void sessionTheServerNoLongerTakesReturnsToLogin() {
		LoginActivity login = logIn();
		// Zero-second tokens plus expiring the current ones make the server refuse the session, so
		// the Home built next is sent back to login.
		server.tokenSeconds = 0;
		server.expireTokens();
		HomeActivity home = (HomeActivity) next(login);
		waitUntil("login", () -> LoginActivity.class.equals(started(home)));
		assertTrue(home.isFinishing());
	}
}
