/*
 * Drives Home's key and grant lists under Robolectric against the LockServer stub. Each test seeds
 * the server with locks, grants or a shared lock, logs in, opens a row's menu and follows one
 * entry to the screen it starts. Helpers walk view trees to find rows, menu entries, pickers and
 * dialog buttons. Each test then checks what the screens show and what the server recorded. The
 * server and account are inherited, and every test seeds them before openHome, so the rows are
 * there when Home loads its lists.
 */
package com.velnotix.yisuobao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.velnotix.stub.LockServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** The menus of Home's lock, grant and shared-lock rows, and the screens and calls they lead to. */
public class MenuTest extends AppDriver {
	/**
	 * OTHER is the second account's phone number and also the text of its grant-list row. Locks
	 * made with BLE_KEY instead of null get a different menu: Garage, unlike Front door, has no
	 * reset-admin-card entry.
	 */
	private static final String OTHER = "13800000002", BLE_KEY = "0011223344556677";

	/**
	 * The second account, in ZONE, with number OTHER.
	 */
	private LockServer.Account other() {
		return server.account(ZONE, OTHER, "secret2");
	}

	/** A key to the lock from one account to another, valid from a minute ago for a day. */
	private void grant(LockServer.Lock lock, LockServer.Account from, LockServer.Account to, String msg) {
		// Server times are epoch seconds, which is why the tests multiply grant.end() by 1000
		// before formatting it.
		long now = System.currentTimeMillis() / 1000;
		// Each id is 100 plus the current grant count, so the first grant gets 100 and the second
		// 101.
		server.grants.add(new LockServer.Grant(100 + server.grants.size(), lock, from, to, now - 60, now + 86400, msg,
			null, null, null, ""));
	}

	/**
	 * shlocks is keyed by account, so calling this again replaces the logged-in account's shared
	 * lock.
	 */
	private void shared(String name, String password) {
		LockServer.Shared shared = new LockServer.Shared();
		shared.name = name;
		shared.password = password;
		shared.addTime = "2026-01-02 03:04:05";
		server.shlocks.put(account, shared);
	}

	/** Logs in and opens the key page of Home (the first-run guide it starts is let go). */
	private HomeActivity openHome() {
		// next returns the activity the login page started, which here is Home.
		HomeActivity home = (HomeActivity) next(logIn());
		// Takes the guide's intent off the queue so that later next(home) calls return the page a
		// menu entry opened.
		shadowOf(home).getNextStartedActivity();
		click(home, R.id.tab_key);
		return home;
	}

	/** The views of the type under the view, in order, added to out. */
	private static <T extends View> List<T> all(View view, Class<T> type, List<T> out) {
		// A matching view is added without searching inside it. Otherwise its children are walked
		// depth first, which keeps on-screen order.
		if (type.isInstance(view)) {
			out.add(type.cast(view));
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				all(((ViewGroup) view).getChildAt(i), type, out);
			}
		}
		return out;
	}

	/**
	 * Buttons are TextViews too, so a menu's list holds its header text followed by its entries.
	 */
	private static List<String> textList(View view) {
		List<String> texts = new ArrayList<>();
		for (TextView t : all(view, TextView.class, new ArrayList<>())) {
			texts.add(t.getText().toString());
		}
		return texts;
	}

	/**
	 * Uses the inherited row(RecyclerView, String); the tests treat its null result as "no row
	 * shows this text".
	 */
	private static View row(HomeActivity home, int list, String text) {
		return row((RecyclerView) home.findViewById(list), text);
	}

	/** Taps the view (menu button or the row itself) of the list row that shows the text; returns the menu. */
	private static Dialog menu(HomeActivity home, int list, String text, int id) {
		// The lists fill asynchronously, so the row must exist before it is clicked. Lock rows
		// open their menu from lock_item_menu, while the shared lock opens it from
		// lock_item_layout.
		waitUntil(text, () -> row(home, list, text) != null);
		row(home, list, text).findViewById(id).performClick();
		// Runs the work posted by the click, so the menu dialog is showing before it is fetched.
		idle();
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * Matches entries by their shown string, not by id, and clicks the first TextView that fits.
	 * On failure it lists every text the menu did show.
	 */
	private static void choose(Dialog menu, int entry) {
		String name = menu.getContext().getString(entry);
		for (TextView t : all(menu.getWindow().getDecorView(), TextView.class, new ArrayList<>())) {
			if (t.getText().toString().equals(name)) {
				t.performClick();
				idle();
				return;
			}
		}
		throw new AssertionError("no entry " + name + " in " + textList(menu.getWindow().getDecorView()));
	}

	/** Presses the positive button of the dialog showing last. */
	private static void confirm() {
		// Both AppCompat and framework AlertDialogs are handled; DatePickerDialog, for one,
		// extends the framework class.
		Dialog dialog = ShadowDialog.getLatestDialog();
		(dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE)
			: ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE)).performClick();
		idle();
	}

	private static void pickTime(int hour, int minute) {
		// Takes the first TimePicker in the latest dialog, so a time dialog must already be
		// showing.
		TimePicker picker = all(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TimePicker.class, new ArrayList<>()).get(0);
		picker.setHour(hour);
		picker.setMinute(minute);
		confirm();
	}

	/**
	 * The menu is cancelled, and its texts are then read from the same dialog window.
	 */
	private List<String> entries(HomeActivity home, String row, int id) {
		Dialog menu = menu(home, R.id.key_list, row, id);
		menu.cancel();
		return textList(menu.getWindow().getDecorView());
	}

	/**
	 * Expected menu texts in order: the header (the row's name or the grant_to line), then each
	 * entry's string.
	 */
	private static List<String> names(Activity activity, String header, int... entries) {
		List<String> names = new ArrayList<>(List.of(header));
		for (int entry : entries) {
			names.add(activity.getString(entry));
		}
		return names;
	}

	/**
	 * Owned locks get share, QR code and transfer, and only the one without a Bluetooth key also
	 * gets reset admin card. Keys given to me get detail, shortcut and delete, plus edit when the
	 * lock has a Bluetooth key (Shed). The shared lock offers share-number.
	 */
	@Test
	public void eachKindOfRowGetsTheEntriesThatFitIt() {
		server.lock("A1-0001", "Front door", account, null);
		LockServer.Lock garage = server.lock("B0-0002", "Garage", account, BLE_KEY);
		LockServer.Account other = other();
		grant(garage, account, other, "");
		grant(server.lock("A1-0003", "Office", other, null), other, account, "");
		grant(server.lock("B0-0004", "Shed", other, BLE_KEY), other, account, "");
		shared("Gate", "123456");
		HomeActivity home = openHome();
		assertEquals(names(home, "Front door", R.string.bottom_menu_detail, R.string.bottom_menu_edit,
			R.string.bottom_menu_share, R.string.bottom_menu_qrcode, R.string.bottom_menu_transfer,
			R.string.bottom_menu_shortcut, R.string.bottom_menu_reset_admin_card, R.string.bottom_menu_delete),
			entries(home, "Front door", R.id.lock_item_menu));
		assertEquals(names(home, "Garage", R.string.bottom_menu_detail, R.string.bottom_menu_edit,
			R.string.bottom_menu_share, R.string.bottom_menu_qrcode, R.string.bottom_menu_transfer,
			R.string.bottom_menu_shortcut, R.string.bottom_menu_delete),
			entries(home, "Garage", R.id.lock_item_menu));
		assertEquals(names(home, "Office", R.string.bottom_menu_detail, R.string.bottom_menu_shortcut,
			R.string.bottom_menu_delete), entries(home, "Office", R.id.lock_item_menu));
		assertEquals(names(home, "Shed", R.string.bottom_menu_detail, R.string.bottom_menu_edit,
			R.string.bottom_menu_shortcut, R.string.bottom_menu_delete), entries(home, "Shed", R.id.lock_item_menu));
		assertEquals(names(home, "Gate", R.string.bottom_menu_detail, R.string.bottom_menu_edit,
			R.string.bottom_menu_share_number, R.string.bottom_menu_delete), entries(home, "Gate", R.id.lock_item_layout));
		click(home, R.id.tab_grant);
		// A grant row shows the grantee's number; its menu header is grant_to filled with that
		// number.
		Dialog menu = menu(home, R.id.grant_list, OTHER, R.id.grant_item_menu);
		assertEquals(names(home, home.getString(R.string.grant_to, OTHER), R.string.bottom_menu_detail,
			R.string.bottom_menu_delete), textList(menu.getWindow().getDecorView()));
	}

	/**
	 * Chooses detail from the row's menu and returns every text on the page it starts.
	 */
	private List<String> details(HomeActivity home, int list, String row, int id) {
		choose(menu(home, list, row, id), R.string.bottom_menu_detail);
		return textList(next(home).getWindow().getDecorView());
	}

	@Test
	public void detailsShowTheLockTheKeyGivenToMeTheSharedLockAndTheGrant() {
		LockServer.Lock front = server.lock("A1-0001", "Front door", account, null);
		LockServer.Account other = other();
		grant(front, account, other, "for the cleaner");
		grant(server.lock("A1-0002", "Office", other, null), other, account, "welcome");
		shared("Gate", "123456");
		HomeActivity home = openHome();
		assertTrue(details(home, R.id.key_list, "Front door", R.id.lock_item_menu).containsAll(List.of("Front door", "A1-0001")));
		// Grant 1 is the key given to me (Office), because it was added second. Its end is
		// formatted with the default locale's instance format, as the detail page must show it.
		Date end = new Date(server.grants.get(1).end() * 1000);
		assertTrue(details(home, R.id.key_list, "Office", R.id.lock_item_menu).containsAll(List.of("Office", OTHER, "welcome",
			SimpleDateFormat.getInstance().format(end))));
		// The password 123456 shows masked except for its last two digits: ****56.
		assertTrue(details(home, R.id.key_list, "Gate", R.id.lock_item_layout).containsAll(List.of("Gate", "****56")));
		click(home, R.id.tab_grant);
		assertTrue(details(home, R.id.grant_list, OTHER, R.id.grant_item_menu).containsAll(List.of("Front door", OTHER, "for the cleaner")));
	}

	@Test
	public void editRenamesTheLockAndAGrantedBluetoothLockOnlyGetsItsUnlockMode() {
		LockServer.Lock front = server.lock("A1-0001", "Front door", account, null);
		LockServer.Account other = other();
		grant(server.lock("B0-0002", "Shed", other, BLE_KEY), other, account, "");
		HomeActivity home = openHome();
		choose(menu(home, R.id.key_list, "Front door", R.id.lock_item_menu), R.string.bottom_menu_edit);
		Activity edit = next(home);
		type(edit, R.id.edit_name, "Back door");
		click(edit, R.id.submit);
		// The server rename and the list reload both have to happen before the edit page is
		// checked for finishing.
		waitUntil("renamed", () -> front.name.equals("Back door") && row(home, R.id.key_list, "Back door") != null);
		assertTrue(edit.isFinishing());

		choose(menu(home, R.id.key_list, "Shed", R.id.lock_item_menu), R.string.bottom_menu_edit);
		Activity shed = next(home);
		// For a key to someone else's Bluetooth lock, the name field is hidden and only the unlock
		// mode stays.
		assertEquals(View.GONE, shed.findViewById(R.id.edit_name).getVisibility());
		assertEquals(View.VISIBLE, shed.findViewById(R.id.edit_unlock_mode).getVisibility());
	}

	@Test
	public void editSetsTheSharedLocksNameAndPassword() {
		shared("Gate", "123456");
		HomeActivity home = openHome();
		choose(menu(home, R.id.key_list, "Gate", R.id.lock_item_layout), R.string.bottom_menu_edit);
		Activity edit = next(home);
		type(edit, R.id.edit_name, "Side gate");
		type(edit, R.id.edit_password, "654321");
		click(edit, R.id.submit);
		// Fetched once before waiting, so the check relies on the server changing this same
		// object.
		LockServer.Shared shared = server.shlocks.get(account);
		waitUntil("saved", () -> shared.name.equals("Side gate") && shared.password.equals("654321"));
		waitUntil("listed", () -> row(home, R.id.key_list, "Side gate") != null);
	}

	/** Picks, on the page's contact button, a contact whose number is stored as given and not normalized. */
	private static void pickContact(Activity page, String number) {
		// Every query on the contacts authority returns one row: the given number in the first
		// requested column and null in the second.
		ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new ContentProvider() {
			@Override
			public boolean onCreate() {
				return true;
			}

			@Override
			public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
				MatrixCursor cursor = new MatrixCursor(projection);
				// MatrixCursor needs as many values as columns, so the app's projection must have
				// exactly two columns, with the number first.
				cursor.addRow(new Object[] {number, null});
				return cursor;
			}

			@Override
			public String getType(Uri uri) {
				return null;
			}

			@Override
			public Uri insert(Uri uri, ContentValues values) {
				return null;
			}

			@Override
			public int delete(Uri uri, String selection, String[] args) {
				return 0;
			}

			@Override
			public int update(Uri uri, ContentValues values, String selection, String[] args) {
				return 0;
			}
		});
		// The button starts a picker for a result; the intent it used is answered by hand.
		click(page, R.id.pick_phone);
		Intent pick = shadowOf(page).peekNextStartedActivityForResult().intent;
		// The app then queries this data URI, which reaches the provider registered above.
		shadowOf(page).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/data/1")));
	}

	@Test
	public void shareGivesTheOtherPhoneAKeyWithItsEndDailyTimesAndWeekdays() {
		LockServer.Lock front = server.lock("A1-0001", "Front door", account, null);
		LockServer.Account other = other();
		HomeActivity home = openHome();
		choose(menu(home, R.id.key_list, "Front door", R.id.lock_item_menu), R.string.bottom_menu_share);
		Activity share = next(home);
		// The zone field takes the code with a leading plus.
		type(share, R.id.login_zone, "+" + ZONE);
		type(share, R.id.share_phone, OTHER);
		Calendar end = Calendar.getInstance();
		end.add(Calendar.DATE, 30);
		click(share, R.id.share_end);
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// The end date is thirty days ahead. Confirming the date dialog opens a time dialog, which
		// is set to 20:15.
		date.getDatePicker().updateDate(end.get(Calendar.YEAR), end.get(Calendar.MONTH), end.get(Calendar.DAY_OF_MONTH));
		confirm();
		pickTime(20, 15);
		// %tF formats the calendar as year-month-day, so the field must show that date followed by
		// 20:15.
		assertEquals(String.format(Locale.US, "%tF 20:15", end), text(share, R.id.share_end));

		click(share, R.id.share_filter);
		// The request intent is kept because the filter page's result is passed back to the share
		// page by hand.
		Intent request = shadowOf(share).peekNextStartedActivityForResult().intent;
		Activity filter = next(share);
		// After week0 and week6 are clicked, the server receives "1,2,3,4,5", so these clicks take
		// days 0 and 6 out of the selection.
		click(filter, R.id.week0);
		click(filter, R.id.week6);
		click(filter, R.id.share_start);
		pickTime(8, 30);
		click(filter, R.id.share_end);
		pickTime(18, 0);
		click(filter, R.id.submit);
		shadowOf(share).receiveResult(request, shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());

		click(share, R.id.submit);
		waitUntil("granted", () -> server.grants.size() == 1);
		LockServer.Grant grant = server.grants.get(0);
		// The daily end 18:00 is sent as 18:00:59 so that it covers the whole last minute, while
		// the start keeps :00.
		assertEquals(Arrays.asList(front, other, "1,2,3,4,5", "08:30:00", "18:00:59"),
			Arrays.asList(grant.lock(), grant.grantee(), grant.weeks(), grant.periodStart(), grant.periodEnd()));
		// The grant's end seconds, formatted in the default time zone, must match what the end
		// field shows.
		assertEquals(text(share, R.id.share_end), new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(grant.end() * 1000)));
		// The start must be the time of sharing, within two minutes of the test's clock.
		assertTrue(Math.abs(grant.start() - System.currentTimeMillis() / 1000) < 120);
		click(home, R.id.tab_grant);
		waitUntil("grant listed", () -> row(home, R.id.grant_list, OTHER) != null);
	}

	@Test
	public void shareWithoutAFullPhoneNumberIsRefused() throws Exception {
		server.lock("A1-0001", "Front door", account, null);
		other();
		HomeActivity home = openHome();
		choose(menu(home, R.id.key_list, "Front door", R.id.lock_item_menu), R.string.bottom_menu_share);
		Activity share = next(home);
		// The contact's number is only the zone with a plus, so it fills the zone field and leaves
		// the phone field to the loop.
		pickContact(share, "+" + ZONE);
		assertEquals("+" + ZONE, text(share, R.id.login_zone));
		// An empty number and a ten-digit one, one digit short of OTHER, must each bring up the
		// same format message.
		for (String phone : new String[] {"", "1380000000"}) {
			type(share, R.id.share_phone, phone);
			click(share, R.id.submit);
			waitUntil("the refusal of '" + phone + "'", () -> share.getString(R.string.login_username_format).equals(snackbar(share)));
			// A snackbar queued behind another now and then never showed: let this one time out before the next.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
			assertNull(snackbar(share));
		}
		// Gives any request that was sent time to reach the server before checking that no grant
		// was made.
		Thread.sleep(200);
		idle();
		assertTrue(server.grants.isEmpty());
		assertFalse(share.isFinishing());
	}

	@Test
	public void qrCodeShowsTheShareLinkAsAnImageAndCopiesIt() throws Exception {
		server.lock("A1-0001", "Front door", account, null);
		HomeActivity home = openHome();
		choose(menu(home, R.id.key_list, "Front door", R.id.lock_item_menu), R.string.bottom_menu_qrcode);
		Activity qr = next(home);
		waitUntil("link", () -> qr.findViewById(R.id.share_qrcode_string).getVisibility() == View.VISIBLE);
		// The link is SHARE_PREFIX plus the temporary code the server just created, the only one
		// it holds.
		String url = LockServer.SHARE_PREFIX + server.tempCodes.keySet().iterator().next();
		assertTrue(text(qr, R.id.share_qrcode_string).contains(url));
		// The shown bitmap is decoded with ZXing's QR reader to prove it encodes exactly the link.
		Bitmap image = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.share_qrcode_qrcode)).getDrawable()).getBitmap();
		int w = image.getWidth(), h = image.getHeight();
		int[] pixels = new int[w * h];
		image.getPixels(pixels, 0, w, 0, 0, w, h);
		assertEquals(url, new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)))).getText());
		click(qr, R.id.copy_button);
		// Copy puts the whole shown string, not just the link, on the clipboard.
		assertEquals(text(qr, R.id.share_qrcode_string),
			qr.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void temporaryPasswordIsRememberedAndSharedAsText() {
		shared("Gate", "123456");
		HomeActivity home = openHome();
		choose(menu(home, R.id.key_list, "Gate", R.id.lock_item_layout), R.string.bottom_menu_share_number);
		Activity number = next(home);
		assertEquals("Gate", text(number, R.id.share_name));
		type(number, R.id.edit_password, "24681357");
		// With remember checked, generating also stores the typed password as the shared lock's
		// password on the server.
		click(number, R.id.sh_remember);
		click(number, R.id.share_generate);
		waitUntil("remembered", () -> server.shlocks.get(account).password.equals("24681357"));
		String code = text(number, R.id.share_number_string);
		assertTrue(code.matches("\\d+"));
		click(number, R.id.share_button);
		// Share starts a chooser that wraps the send intent in EXTRA_INTENT; its text begins with
		// the code on a line of its own.
		Intent send = shadowOf(number).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(code + "\n"));
	}

	@Test
	public void transferGivesTheLockToTheOtherPhoneAndItLeavesTheList() {
		LockServer.Lock front = server.lock("A1-0001", "Front door", account, null);
		LockServer.Account other = other();
		HomeActivity home = openHome();
		choose(menu(home, R.id.key_list, "Front door", R.id.lock_item_menu), R.string.bottom_menu_transfer);
		Activity transfer = next(home);
		// Focus starts on the zone field; once a region is picked, it must move on to the phone
		// field.
		transfer.findViewById(R.id.login_zone).requestFocus();
		click(transfer, R.id.login_zone_text);
		Intent region = shadowOf(transfer).peekNextStartedActivityForResult().intent;
		// The region picker answers with id and code extras.
		shadowOf(transfer).receiveResult(region, Activity.RESULT_OK, new Intent().putExtra("id", "CN").putExtra("code", ZONE));
		assertTrue(transfer.findViewById(R.id.transfer_phone).isFocused());
		// The zone, spaces, brackets and dots must be stripped to OTHER, or the transfer would not
		// reach the other account.
		pickContact(transfer, "+" + ZONE + " (138) 0000.0002");
		click(transfer, R.id.submit);
		// Transfer asks for confirmation before anything is sent.
		confirm();
		waitUntil("transferred", () -> front.owner == other && row(home, R.id.key_list, "Front door") == null);
		assertTrue(transfer.isFinishing());
	}

	@Test
	public void shortcutOpensTheLocksButtonWhichUnlocksIt() {
		LockServer.Lock front = server.lock("A1-0001", "Front door", account, null);
		HomeActivity home = openHome();
		choose(menu(home, R.id.key_list, "Front door", R.id.lock_item_menu), R.string.bottom_menu_shortcut);
		// The shortcut entry pins a shortcut labelled with the lock's name, whose intent opens
		// ShortcutActivity.
		List<ShortcutInfo> pinned = home.getSystemService(ShortcutManager.class).getPinnedShortcuts();
		assertEquals("Front door", pinned.get(0).getShortLabel().toString());
		Activity shortcut = Robolectric.buildActivity(ShortcutActivity.class, pinned.get(0).getIntent()).setup().get();
		shadowOf(shortcut.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		click(shortcut, R.id.home_main_button);
		// The unlock shows up as an issued log entry for this lock's id.
		waitUntil("unlocked", () -> server.logs.stream().anyMatch(l -> l.lockId() == front.id && l.issued()));
		// The login page clears the local data, after which the shortcut finds no lock
		Robolectric.buildActivity(LoginActivity.class).setup();
		Activity stale = Robolectric.buildActivity(ShortcutActivity.class, pinned.get(0).getIntent()).setup().get();
		assertEquals(home.getString(R.string.error_1031), snackbar(stale));
	}

	@Test
	public void deleteRemovesAGrantALockAKeyGivenToMeAndTheSharedLock() {
		LockServer.Lock front = server.lock("A1-0001", "Front door", account, null);
		LockServer.Account other = other();
		grant(front, account, other, "");
		grant(server.lock("A1-0002", "Office", other, null), other, account, "");
		shared("Gate", "123456");
		HomeActivity home = openHome();
		click(home, R.id.tab_grant);
		// Of the two grants, this deletes the one to OTHER, leaving only the key given to me.
		choose(menu(home, R.id.grant_list, OTHER, R.id.grant_item_menu), R.string.bottom_menu_delete);
		confirm();
		waitUntil("grant deleted", () -> server.grants.size() == 1 && row(home, R.id.grant_list, OTHER) == null);
		click(home, R.id.tab_key);
		choose(menu(home, R.id.key_list, "Front door", R.id.lock_item_menu), R.string.bottom_menu_delete);
		confirm();
		// Deleting an owned lock clears its owner on the server.
		waitUntil("lock deleted", () -> front.owner == null && row(home, R.id.key_list, "Front door") == null);
		choose(menu(home, R.id.key_list, "Office", R.id.lock_item_menu), R.string.bottom_menu_delete);
		confirm();
		// Giving up the key given to me deletes that grant, which leaves none.
		waitUntil("key given up", () -> server.grants.isEmpty() && row(home, R.id.key_list, "Office") == null);
		choose(menu(home, R.id.key_list, "Gate", R.id.lock_item_layout), R.string.bottom_menu_delete);
		confirm();
		waitUntil("shared lock deleted", () -> server.shlocks.isEmpty() && row(home, R.id.key_list, "Gate") == null);
	}
}
