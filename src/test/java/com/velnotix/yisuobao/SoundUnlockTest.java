/*
 * Tests unlocking by sound from Home's main button. Each test registers locks on the test server,
 * places a SoundLock on one of them and logs in with openHome. It then presses the button and
 * polls the lock's heard and opened lists, SonicEngine's playing flag, the ad card, the server's
 * logs or the snackbar. The cases cover a normal unlock, a key played to the wrong lock, low-sound
 * mode, offline-key reuse, an admin card reset and a server error.
 */
package com.velnotix.yisuobao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.velnotix.elocsdk.data.DataManager;
import com.velnotix.elocsdk.sonic.SonicEngine;
import com.velnotix.stub.LockServer;
import com.velnotix.stub.SoundLock;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Unlock by sound from Home's main button, with the sound lock stand-in at the door. */
public class SoundUnlockTest extends AppDriver {

	private HomeActivity openHome() {
		HomeActivity home = (HomeActivity) next(logIn());
		// RECORD_AUDIO is granted after Home is built but before any press.
		shadowOf(home.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		// Presses only work once the main button is enabled, so every test waits here first.
		waitUntil("the lock on the main page", () -> home.findViewById(R.id.home_main_button).isEnabled());
		return home;
	}

	@Test
	public void buttonPlaysTheServersKeyAndTheLockAnswers() {
		// The lock is registered to the logged-in account before login, so Home can list it.
		LockServer.Lock door = server.lock("B0-TEST0001", "Front door", account, null);
		SoundLock lock = SoundLock.place(server, door.id);
		HomeActivity home = openHome();
		click(home, R.id.home_main_button);
		// The ad card is VISIBLE while playing and INVISIBLE after success. The waits use this to
		// follow the playback.
		waitUntil("the card while playing", () -> home.findViewById(R.id.ad_card).getVisibility() == View.VISIBLE);
		waitUntil("the lock's answer", () -> !lock.opened.isEmpty());
		waitUntil("success", () -> home.findViewById(R.id.ad_card).getVisibility() == View.INVISIBLE);
		assertFalse(SonicEngine.getInstance().isPlaying());
		waitUntil("the unlock log", () -> !server.logs.isEmpty());
		LockServer.UnlockLog log = server.logs.get(0);
		assertEquals(door.id, log.lockId());
		// The password the server logged must equal the key the lock opened with.
		assertEquals(lock.opened.get(0), log.password());
		// The unlock count on the main page becomes "1".
		waitUntil("the count", () -> "1".equals(text(home, R.id.home_main_unlock_time)));
	}

	@Test
	public void keyOfAnotherLockGetsNoAnswerAndTheTimeoutHint() {
		LockServer.Lock own = server.lock("B0-TEST0001", "Front door", account, null);
		// The account owns B0-TEST0001, but the SoundLock sits on B0-TEST0002, which has no owner.
		// The key the app plays therefore reaches a lock it does not belong to.
		SoundLock lock = SoundLock.place(server, server.lock("B0-TEST0002", "Next door", null, null).id);
		HomeActivity home = openHome();
		click(home, R.id.home_main_button);
		// Confirms the lock heard a key the server issued for the account's own lock.
		waitUntil("the lock hearing the key", () -> lock.heard.stream().anyMatch(key -> server.issuedKey(own.id, key)));
		waitUntil("the timeout hint", () -> home.getString(R.string.unlock_timeout_hint).equals(snackbar(home)));
		assertTrue(lock.opened.isEmpty());
		// No answer came, so playback is still running after the timeout hint.
		assertTrue(SonicEngine.getInstance().isPlaying());
	}

	@Test
	public void lowSoundModeFromTheSettingsOpensTheLockToo() {
		SoundLock lock = SoundLock.place(server, server.lock("B0-TEST0001", "Front door", account, null).id);
		HomeActivity home = openHome();
		// Route: user tab, then settings, then the low-sound switch on the screen next(home)
		// returns, then back to the main tab.
		click(home, R.id.tab_user);
		click(home, R.id.user_setting);
		click(next(home), R.id.setting_low);
		click(home, R.id.tab_main);
		click(home, R.id.home_main_button);
		waitUntil("the lock's answer", () -> !lock.opened.isEmpty());
		// In low mode, the heard entry is the opened key followed by " low".
		assertTrue(lock.heard.contains(lock.opened.get(0) + " low"));
	}

	@Test
	public void offlineLockKeepsItsKeyAndPlaysItAgain() {
		LockServer.Lock cellar = server.lock("A2-TEST0001", "Cellar", account, null);
		SoundLock lock = SoundLock.place(server, cellar.id);
		HomeActivity home = openHome();
		// Going online, Home fetches a fresh offline key once; the presses come after it.
		waitUntil("Home's offline key", () -> DataManager.getInstance().getKeySize(cellar.id) == 1);
		click(home, R.id.home_main_button);
		waitUntil("the lock's answer", () -> lock.opened.size() == 1);
		waitUntil("success", () -> !SonicEngine.getInstance().isPlaying());
		click(home, R.id.home_main_button);
		waitUntil("the second answer", () -> lock.opened.size() == 2);
		// Both presses give the same key, so the second press replays the kept offline key.
		assertEquals(lock.opened.get(0), lock.opened.get(1));
	}

	@Test
	public void adminCardResetPlaysTheServersCardData() {
		LockServer.Lock door = server.lock("B0-TEST0001", "Front door", account, null);
		SoundLock lock = SoundLock.place(server, door.id);
		HomeActivity home = openHome();
		click(home, R.id.tab_key);
		RecyclerView keys = home.findViewById(R.id.key_list);
		waitUntil("the lock row", () -> keys.getChildCount() == 1);
		// Opens the row's menu. The reset item is found by a tag equal to its string resource id.
		keys.getChildAt(0).findViewById(R.id.lock_item_menu).performClick();
		idle();
		Dialog menu = ShadowDialog.getLatestDialog();
		menu.getWindow().getDecorView().findViewWithTag(R.string.bottom_menu_reset_admin_card).performClick();
		idle();
		// After the reset is chosen, the pager is back on page 0.
		assertEquals(0, ((ViewPager) home.findViewById(R.id.pager)).getCurrentItem());
		waitUntil("the lock's answer", () -> !lock.opened.isEmpty());
		waitUntil("success", () -> !SonicEngine.getInstance().isPlaying());
	}

	@Test
	public void keyErrorShowsTheServersError() {
		// A second account owns the office lock, and the test account gets a grant to it.
		LockServer.Account owner = server.account(ZONE, "13800000002", "secret2");
		LockServer.Lock door = server.lock("B0-TEST0003", "Office", owner, null);
		long now = System.currentTimeMillis() / 1000;
		// Both timestamps lie in the past: 172800 s (48 h) and 86400 s (24 h) before now.
		server.grants.add(new LockServer.Grant(1, door, owner, account, now - 172800, now - 86400, "", null, null, null, ""));
		SoundLock.place(server, door.id);
		HomeActivity home = openHome();
		click(home, R.id.home_main_button);
		// The snackbar must show the app's text for error 1022, and nothing is played.
		waitUntil("the error", () -> Tools.getErrorText(home, 1022).equals(snackbar(home)));
		assertFalse(SonicEngine.getInstance().isPlaying());
	}
}
