/*
 * Exercises Home's main button against BleLock objects on a phone that reports Bluetooth LE, an
 * enabled adapter and the scan and connect permissions. Each test registers locks on the
 * LockServer, opens Home through login and asserts the commands that each BleLock received.
 * openHome waits for the main button to enable, then watches the content view for added snackbars
 * so tests can await their texts. dropEngine clears the SDK's static engine after each test, since
 * the locks it found would otherwise carry over.
 */
package com.velnotix.yisuobao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.velnotix.elocsdk.ElocSDK;
import com.velnotix.elocsdk.KVData;
import com.velnotix.elocsdk.ble.BleDevice;
import com.velnotix.stub.BleLock;
import com.velnotix.stub.BleLock.Command;
import com.velnotix.stub.LockServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Unlock by Bluetooth from Home's main button, with lock stand-ins (BleLock) in range. */
public class BleUnlockTest extends AppDriver {
	/**
	 * Each serial pairs with the key registered on the server for it; a BleLock built with the
	 * same pair is the one the app talks to.
	 */
	private static final String SN = "B1-TEST0001", KEY = "0011223344556677";
	private static final String SN2 = "B1-TEST0002", KEY2 = "8899aabbccddeeff";

	/**
	 * Texts of the Snackbars Home showed since openHome. One that comes while another is still on
	 * screen waits, and a later one takes its turn, so only a lone one is certain to show.
	 */
	private final List<String> snackbars = new CopyOnWriteArrayList<>();

	@Before
	public void phoneWithBluetooth() {
		Application app = RuntimeEnvironment.getApplication();
		// Feature, adapter state and permissions are set before any activity checks them;
		// bluetoothMissingOrOffShowsWhyAndTurnsItOn undoes the first two.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
	}

	/** The SDK keeps its engine, and the locks it found, in a static. */
	@After
	public void dropEngine() {
		ElocSDK.INSTANCE.setBle(null);
	}

	private HomeActivity openHome() {
		HomeActivity home = (HomeActivity) next(logIn());
		// The button enables only once the main page shows a lock, so later clicks have one to act
		// on.
		waitUntil("the lock on the main page", () -> home.findViewById(R.id.home_main_button).isEnabled());
		((ViewGroup) home.findViewById(android.R.id.content)).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
			@Override
			public void onChildViewAdded(View parent, View child) {
				// Snackbars are added as children of the content view, and the text is read at
				// insertion, so a queued snackbar is recorded only when it actually shows.
				TextView text = child.findViewById(com.google.android.material.R.id.snackbar_text);
				if (text != null) {
					snackbars.add(text.getText().toString());
				}
			}

			@Override
			public void onChildViewRemoved(View parent, View child) {
			}
		});
		return home;
	}

	@Test
	public void buttonUnlocksTheLockAndShowsItsBattery() {
		LockServer.Lock record = server.lock(SN, "Front door", account, KEY);
		// loseTime puts the lock in the state that the command list below checks for.
		BleLock lock = new BleLock(SN, KEY, -60).loseTime();
		HomeActivity home = openHome();
		click(home, R.id.home_main_button);
		waitUntil("unlock counted on the main page", () -> "1".equals(text(home, R.id.home_main_unlock_time)));
		// raw 96 on the lock's 60..100 scale
		waitUntil("battery on the main page", () -> "90".equals(text(home, R.id.home_main_power)));
		// The lock had lost its time: it asked for it and got the server's before it unlocked.
		assertEquals(List.of(new Command(0x08, -1, 0), new Command(0x01, 0, 0), new Command(0x06, -1, 0)), lock.commands);
		waitUntil("unlock log", () -> server.logs.size() == 1);
		// The unlock log the app posted names the server's id for this lock.
		assertEquals(record.id, server.logs.get(0).lockId());
	}

	@Test
	public void toggleModeLocksAnUnlockedLock() {
		server.lock(SN, "Front door", account, KEY);
		BleLock lock = new BleLock(SN, KEY, -60);
		// The lock starts unlocked, so toggle mode, switched on by the long press, has to lock it.
		lock.unlocked = true;
		HomeActivity home = openHome();
		home.findViewById(R.id.home_main_button).performLongClick();
		waitUntil("mode shown", () -> snackbars.contains(home.getString(R.string.ble_unlock_toggle)));
		click(home, R.id.home_main_button);
		waitUntil("locked", () -> !lock.unlocked);
		// Only the first two commands are fixed here; anything after them is not checked.
		assertEquals(List.of(new Command(0x11, -1, 0), new Command(0x01, 2, 0)), lock.commands.subList(0, 2));
	}

	@Test
	public void ulockLongPressTurnsTheAlarmOnAndClickLeavesItUnlocked() {
		// lockType is set on the record before login, so the lock list the app reads already
		// carries it.
		server.lock(SN, "Gate", account, KEY).lockType = "Ulock";
		BleLock lock = new BleLock(SN, KEY, -60);
		HomeActivity home = openHome();
		home.findViewById(R.id.home_main_button).performLongClick();
		// Its message may queue behind the connecting ones, so the lock's own state is what is awaited.
		waitUntil("alarm on", () -> lock.alarm);
		click(home, R.id.home_main_button);
		waitUntil("battery read", () -> lock.commands.contains(new Command(0x06, -1, 0)));
		assertEquals(new Command(0x01, 1, 0), lock.commands.get(2));
		assertTrue(lock.unlocked);
	}

	@Test
	public void nearestOrChosenLockInRangeIsUnlocked() {
		server.lock(SN, "Front door", account, KEY);
		server.lock(SN2, "Back door", account, KEY2);
		// Back has the stronger signal, -40 against -70, so nearest mode picks it.
		BleLock front = new BleLock(SN, KEY, -70), back = new BleLock(SN2, KEY2, -40);
		HomeActivity home = openHome();
		// ble_mode is written after Home has opened and still takes effect on the next click: 1
		// unlocks the nearest lock, 2 opens the chooser.
		KVData.putAndApply("ble_mode", 1);
		click(home, R.id.home_main_button);
		waitUntil("nearest lock unlocked", () -> back.commands.contains(new Command(0x06, -1, 0)));
		assertEquals(new Command(0x01, 0, 0), back.commands.get(0));

		KVData.putAndApply("ble_mode", 2);
		click(home, R.id.home_main_button);
		waitUntil("list", () -> ShadowDialog.getLatestDialog() instanceof LockOptionMenu);
		List<View> rows = new ArrayList<>();
		rows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), rows);
		// The stronger-signal lock is listed first, and each row shows its name in its second
		// child.
		assertEquals(List.of("Back door", "Front door"), rows.stream().map(r -> ((TextView) ((ViewGroup) r).getChildAt(1)).getText().toString()).toList());
		rows.get(1).performClick();
		waitUntil("chosen lock unlocked", () -> front.commands.contains(new Command(0x01, 0, 0)));
		// Back saw only the one unlock from the first click, so choosing Front left it alone.
		assertEquals(1, back.commands.stream().filter(c -> c.op() == 0x01).count());
	}

	private static void rows(View view, List<View> out) {
		// Chooser rows are found by their BleDevice tag, not by their layout.
		if (view.getTag() instanceof BleDevice) {
			out.add(view);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				rows(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	@Test
	public void bluetoothMissingOrOffShowsWhyAndTurnsItOn() {
		server.lock(SN, "Front door", account, KEY);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
		shadowOf(packages).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
		// With no LE feature the click only toasts and leaves the adapter off; once LE is present,
		// the same click with the adapter off switches it on.
		shadowOf(adapter).setEnabled(false);
		HomeActivity home = openHome();
		click(home, R.id.home_main_button);
		assertEquals(home.getString(R.string.ble_not_supported), ShadowToast.getTextOfLatestToast());
		assertFalse(adapter.isEnabled());

		shadowOf(packages).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		click(home, R.id.home_main_button);
		assertEquals(home.getString(R.string.ble_not_enabled), ShadowToast.getTextOfLatestToast());
		assertTrue(adapter.isEnabled());

		// No lock in range with location off: the prompt leads to the location settings
		shadowOf(home.getSystemService(LocationManager.class)).setLocationEnabled(false);
		click(home, R.id.home_main_button);
		waitUntil("the location prompt", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(home).getNextStartedActivity().getAction());
	}

	@Test
	public void grantedLockGetsAFreshKeyFromTheServer() {
		LockServer.Account owner = server.account(ZONE, "13800000002", "secret2");
		LockServer.Lock record = server.lock(SN, "Office", owner, KEY);
		long now = System.currentTimeMillis() / 1000;
		// The grant runs from a minute ago to an hour ahead and is read with the lock list at
		// login.
		server.grants.add(new LockServer.Grant(1, record, owner, account, now - 60, now + 3600, "", null, null, null, ""));
		BleLock lock = new BleLock(SN, KEY, -60);
		HomeActivity home = openHome();
		// The owner extends the grant after the app has read its key with the lock list.
		server.grants.set(0, new LockServer.Grant(1, record, owner, account, now - 60, now + 7200, "", null, null, null, ""));
		click(home, R.id.home_main_button);
		waitUntil("unlock log", () -> server.logs.size() == 1);
		// The lock received the extended end time, now + 7200, instead of the now + 3600 read at
		// login, so the app took the grant's current values from the server at unlock.
		assertEquals(new Command(0x01, 0, now + 7200), lock.commands.get(0));
		// The log is tied to grant 1, not only to the lock.
		assertEquals(1, server.logs.get(0).grantId());
	}

	@Test
	public void editScreenSwitchesAutoUnlockOnLowBattery() {
		server.lock(SN, "Front door", account, KEY);
		BleLock lock = new BleLock(SN, KEY, -60);
		HomeActivity home = openHome();
		click(home, R.id.tab_key);
		home.findViewById(R.id.lock_item_menu).performClick();
		idle();
		Dialog menu = ShadowDialog.getLatestDialog();
		// Menu entries are found by their string-resource tag.
		menu.getWindow().getDecorView().findViewWithTag(R.string.bottom_menu_edit).performClick();
		EditActivity edit = (EditActivity) next(home);
		SwitchCompat autoUnlock = edit.findViewById(R.id.edit_auto_unlock);
		// The switch enables only after the edit screen has read the level from the lock.
		waitUntil("level read from the lock", autoUnlock::isEnabled);
		assertFalse(autoUnlock.isChecked());
		autoUnlock.performClick();
		waitUntil("level set", () -> lock.autoUnlockLevel == 62);
		waitUntil("toast", () -> edit.getString(R.string.ble_auto_unlock_on_low_power_set).equals(ShadowToast.getTextOfLatestToast()));
	}
}
