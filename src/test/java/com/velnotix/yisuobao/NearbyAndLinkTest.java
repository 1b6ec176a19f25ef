/*
 * Covers Home's nearby-lock list and UrlActivity's link handling, with BleLock objects acting as
 * locks in range and the LockServer stub answering the app. openNearby grants Bluetooth and
 * location, logs in, long-presses the scan icon and takes the list from the
 * NearbyDeviceListFragment. The tests then click rows and wait for toasts, dialogs or server
 * changes. Link tests build UrlActivity straight from a VIEW intent and read its status text. The
 * Bluetooth exchange is awaited with waitTicking, so delayed main-looper steps fire.
 */
package com.velnotix.yisuobao;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.velnotix.stub.BleLock;
import com.velnotix.stub.LockServer;
import com.velnotix.yisuobao.ui.NetworkProgressFragment;
import com.velnotix.yisuobao.ui.device.NearbyDeviceListFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Nearby locks from Home (bind one, see whose one is) and opening a lock from a link, on the com.velnotix.ble stack. */
public class NearbyAndLinkTest extends AppDriver {
	/**
	 * SN and KEY go to both the server's lock and the BleLock, so the app finds it in range and
	 * the server knows it. LINK followed by a temporary code forms a link that resolves to
	 * UrlActivity.
	 */
	private static final String SN = "B0-TEST0001", KEY = "0011223344556677", LINK = "https://mp.lockvendor.example/open?data=";

	/**
	 * Set by openNearby; later steps use it for tabs and the fragment manager.
	 */
	private HomeActivity home;

	/** Bluetooth on and the location permission held, as the nearby list and the link unlock need. */
	private static void allowBluetooth() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
	}

	/** Logs in, long-presses Home's scan icon and returns the nearby list once it shows a row per lock. */
	private RecyclerView openNearby(int rows) {
		// Bluetooth and location are set before Home is created.
		allowBluetooth();
		home = (HomeActivity) next(logIn());
		// A long press, not a click, opens the nearby list.
		home.findViewById(R.id.title_bar_right).performLongClick();
		idle();
		RecyclerView list = null;
		// The list is the fragment's root view. If no such fragment was added, list stays null and
		// the wait below throws.
		for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
			if (fragment instanceof NearbyDeviceListFragment) {
				list = (RecyclerView) fragment.requireView();
			}
		}
		// Copied into an effectively final local so the lambda can read it.
		RecyclerView shown = list;
		// Rows appear as scan results arrive, and the count must match exactly.
		waitUntil(rows + " nearby locks", () -> shown.getChildCount() == rows);
		return shown;
	}

	/**
	 * Returns the first match depth first, or null if there is none.
	 */
	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Opens a link in UrlActivity, from inside the app (the scanner) or from outside, as the system would. */
	private static UrlActivity open(String link, boolean inner) {
		// EXTRA_FROM_INNER marks whether the scanner opened the link. The class name makes the
		// intent explicit, so no resolving is needed.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).putExtra(UrlActivity.EXTRA_FROM_INNER, inner)
			.setClassName("com.velnotix.yisuobao", UrlActivity.class.getName());
		UrlActivity url = Robolectric.buildActivity(UrlActivity.class, intent).setup().get();
		idle();
		return url;
	}

	/** Like waitUntil, but the main looper's clock keeps pace with real time: Nordic's BleManager posts delayed steps on it. */
	private static void waitTicking(String what, BooleanSupplier condition) throws InterruptedException {
		// Ten-second limit. Each pass advances the looper clock 10 ms and sleeps 10 ms of real
		// time, so both delayed posts and background threads make progress.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}
	}

	private static String status(UrlActivity url) {
		return ((TextView) url.findViewById(R.id.url_submit_status)).getText().toString();
	}

	@Test
	public void nearbyLocksAreListedBySignalAndABoundOneShowsItsOwner() {
		LockServer.Account owner = server.account(ZONE, "13800000002", "secret2");
		server.lock("B0-TEST0002", "Their door", owner, KEY);
		server.lock(SN, "", null, KEY);
		new BleLock("B0-TEST0002", KEY, -70);
		new BleLock(SN, KEY, -40);
		RecyclerView list = openNearby(2);
		// Rows are sorted strongest signal first, -40 before -70; each shows EL_ and the serial,
		// then the RSSI.
		assertEquals("EL_" + SN + "\n-40\nEL_B0-TEST0002\n-70\n", texts(list));

		// Row 1 is the lock owned by the other account, and clicking it shows a toast naming that
		// owner's number.
		list.getChildAt(1).performClick();
		String bound = list.getContext().getString(R.string.lock_bind_for, "13800000002");
		waitUntil("owner toast", () -> bound.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void anUnboundLockInRangeIsNamedBoundAndListedWithTheKeys() {
		// The lock has no owner and an empty name.
		LockServer.Lock lock = server.lock(SN, "", null, KEY);
		new BleLock(SN, KEY, -40);
		RecyclerView list = openNearby(1);
		list.getChildAt(0).performClick();
		// Clicking an unowned lock asks for a name in an AppCompat dialog with an EditText.
		waitUntil("name dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		find(dialog.getWindow().getDecorView(), EditText.class).setText("Back door");
		// The app goes to the background as soon as the progress shows, which still closes when the reply comes
		home.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
			@Override
			public void onFragmentResumed(FragmentManager manager, Fragment fragment) {
				if (fragment instanceof NetworkProgressFragment) {
					// Posting at the front saves the activity's state before any other queued work
					// runs, while the add request is still pending.
					new Handler(Looper.getMainLooper()).postAtFrontOfQueue(
						() -> InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(home, new Bundle()));
				}
			}
		}, false);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		String added = list.getContext().getString(R.string.lock_add_success);
		waitUntil("added toast", () -> added.equals(ShadowToast.getTextOfLatestToast()));
		waitUntil("the progress closed", () -> home.getSupportFragmentManager().getFragments().stream().noneMatch(f -> f instanceof NetworkProgressFragment));
		// On the server, the logged-in account now owns the lock under the typed name.
		assertSame(account, lock.owner);
		assertEquals("Back door", lock.name);

		click(home, R.id.tab_key);
		RecyclerView keys = home.findViewById(R.id.key_list);
		waitUntil("the lock in the key list", () -> texts(keys).contains("Back door"));
	}

	/** Opened from outside without the location permission: the grant comes back with the code Permission asked with. */
	@Test
	public void aLinkWithAValidCodeUnlocksTheLockOnceLocationIsAllowed() throws Exception {
		server.lock(SN, "Front door", account, KEY);
		server.tempCode("c0de", SN, null, PHONE);
		BleLock lock = new BleLock(SN, KEY, -50);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(LINK + "c0de"));
		// The manifest must route the link to UrlActivity, just as the system would.
		assertEquals(UrlActivity.class.getName(),
			RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).activityInfo.name);
		UrlActivity url = open(LINK + "c0de", false);

		// UrlActivity asks only for fine location. The grant is then replayed with the request
		// code it used.
		PermissionsRequest request = shadowOf(url).getLastRequestedPermission();
		assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		url.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		waitTicking("unlocked", () -> status(url).equals(url.getString(R.string.ble_unlock_success)));
		// BleLock records every command it receives; the two expected ones are compared in order,
		// and unlocked stays false afterwards.
		assertEquals(List.of(new BleLock.Command(0x08, -1, 0), new BleLock.Command(0x01, 0, 0)), lock.commands);
		assertFalse(lock.unlocked);
	}

	@Test
	public void aLinkWithAnUnknownCodeFails() {
		allowBluetooth();
		UrlActivity url = open(LINK + "nope", false);
		// An unknown code ends in ble_connect_fail filled with -1.
		waitUntil("the failure", () -> status(url).equals(url.getString(R.string.ble_connect_fail, -1)));
	}

	/** From the scanner: a shared-lock link opens EditActivity; with the server gone HttpTask replies null and the error shows. */
	@Test
	public void otherLinksGoToTheServerAsQrCodes() {
		logIn();
		// The server records the link in qrData, and EditActivity is started with EXTRA_SH set to
		// true.
		UrlActivity shared = open("yisuobao://adshl/abc", true);
		waitUntil("shared lock edit", () -> EditActivity.class.equals(started(shared)));
		assertTrue(shadowOf(shared).getNextStartedActivity().getBooleanExtra(EditActivity.EXTRA_SH, false));
		assertEquals(List.of("yisuobao://adshl/abc"), server.qrData);

		// With the server stopped, the next link gets no reply.
		server.stop();
		UrlActivity offline = open("https://example.com/lock", true);
		waitUntil("network error", () -> status(offline).equals(offline.getString(R.string.error_network)));
	}
}
