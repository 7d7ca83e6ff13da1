/*
 * Drives notification and phone-call forwarding end to end under Robolectric and checks what
 * reaches the watch. Each test starts from Host.up, then feeds accessibility events through
 * NotificationService or phone-state broadcasts to the receivers, idles the main looper, and
 * inspects PebbleStandIn's sent dictionaries and start count, the broadcasts with the
 * PEBBLE_SEND_NOTIFICATION action, and the per-package counts in PackageDatabaseHandler.
 * Preferences are written straight into the default SharedPreferences between steps, so the order
 * of the pref, screenOn and notify calls inside a test decides which rule applies.
 */
package me.wellevex.pebblepluspro;

import static me.wellevex.pebblepluspro.common.PbConstants.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.*;
import android.database.*;
import android.net.Uri;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.accessibility.AccessibilityEvent;

import com.getpebble.android.kit.util.PebbleDictionary;

import java.util.*;

import me.wellevex.pebblepluspro.common.Constants;
import me.wellevex.pebblepluspro.db.PackageDatabaseHandler;
import me.wellevex.pebblepluspro.model.PebbleMessage;
import me.wellevex.pebblepluspro.service.NotificationService;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

import standin.PebbleStandIn;

@RunWith(RobolectricTestRunner.class)
public class ForwardingTest {

	private static final String PKG = "com.example.chat";
	private Application app;

	/**
	 * Answers any contacts query with a single "Alice" row built on the caller's projection;
	 * PhoneStateReceiver asks only for the display name column, so one value per row fits and the
	 * caller id becomes Alice.
	 */
	public static class Contacts extends ContentProvider {
		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(p);
			c.addRow(new Object[] { "Alice" });
			return c;
		}
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void tickedNotificationReachesWatchAndEveryOneIsCounted() throws Exception {
		app = Host.up();
		screenOn(false);
		// An unselected package is still counted in the database, but nothing goes to the watch.
		notify("com.other", "hi");
		assertEquals(1, count("com.other"));
		assertTrue(PebbleStandIn.sent.isEmpty());
		AppConfig.setSelected(app, PKG, true);
		notify(PKG, "hello");
		// With the default push content a selected package goes through the watch app: one start,
		// a PlusproMsg header, data chunks and an end key on the last dictionary, with no Pebble
		// notification broadcast.
		assertEquals(1, PebbleStandIn.starts);
		List<PebbleDictionary> sent = PebbleStandIn.sent;
		assertEquals(PlusproMsg, (long) sent.get(0).getInteger(PlusproKey));
		assertNotNull(sent.get(1).getBytes(TupleKeyData));
		assertNotNull(sent.get(sent.size() - 1).getUnsignedIntegerAsLong(TupleKeyEnd));
		assertEquals(1, count(PKG));
		assertTrue(alerts().isEmpty());
	}

	@Test
	public void pushContentScreenAndQuietTimeRules() throws Exception {
		app = Host.up();
		screenOn(false);
		AppConfig.setSelected(app, PKG, true);
		// NONE drops the notification entirely: no start, no dictionary, no broadcast.
		pref("push_content_" + PKG, "NONE");
		notify(PKG, "hello");
		assertEquals(0, PebbleStandIn.starts + PebbleStandIn.sent.size() + alerts().size());
		pref("push_content_" + PKG, "PINYIN");
		// PINYIN sends through the Pebble notification broadcast instead, with the Chinese text
		// rewritten, here to "nihao Bob".
		notify(PKG, "你好 Bob");
		assertEquals(1, alerts().size());
		String json = alerts().get(0).getStringExtra("notificationData");
		assertEquals("nihao Bob", new JSONArray(json).getJSONObject(0).getString("body"));
		// With the screen on the next notification is held back until key_always_send is set; the
		// quiet window then holds it back again, so the count stays at two.
		screenOn(true);
		notify(PKG, "x");
		assertEquals(1, alerts().size());
		pref(app.getString(R.string.key_always_send), true);
		notify(PKG, "x");
		assertEquals(2, alerts().size());
		quietNow();
		notify(PKG, "x");
		assertEquals(2, alerts().size());
		assertEquals(0, PebbleStandIn.starts);
	}

	@Test
	public void ringingOffhookAndIdleReachWatch() throws Exception {
		app = Host.up();
		screenOn(false);
		// Registered on the contacts authority so the receiver's PhoneLookup query lands on
		// Contacts.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		call(TelephonyManager.EXTRA_STATE_RINGING, "5551234");
		List<PebbleDictionary> sent = PebbleStandIn.sent;
		assertEquals(PlusproCall, (long) sent.get(0).getInteger(PlusproKey));
		assertEquals("5551234", sent.get(1).getString(TupleKeyNumber));
		PebbleMessage alice = PebbleMessage.fromUnicodeString(app, "Alice");
		// After the PlusproCall header and the number, each further dictionary must match the
		// message rendered from "Alice" at the matching hasMore/dict step, and the final hasMore
		// check shows the caller id wasn't cut short.
		for (PebbleDictionary d : sent.subList(2, sent.size())) {
			assertTrue(alice.hasMore());
			assertArrayEquals(alice.dict.getBytes(TupleKeyData), d.getBytes(TupleKeyData));
		}
		assertFalse(alice.hasMore());
		int n = sent.size();
		// Off-hook and idle carry no number, and each adds exactly one dictionary holding its call
		// state.
		call(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
		call(TelephonyManager.EXTRA_STATE_IDLE, null);
		assertEquals(n + 2, sent.size());
		assertEquals(CallStateOffhook, (long) sent.get(n).getInteger(TupleKeyCallState));
		assertEquals(CallStateIdle, (long) sent.get(n + 1).getInteger(TupleKeyCallState));
	}

	@Test
	public void ringingHeldBackWhenCallsOffOrScreenOn() throws Exception {
		app = Host.up();
		// With the screen on the ringing call is held back; with key_always_send on but key_call
		// off, ringing and off-hook are dropped by the isSelectedCall check, so nothing is sent
		// until key_call is turned back on.
		screenOn(true);
		call(TelephonyManager.EXTRA_STATE_RINGING, "5551234");
		pref(app.getString(R.string.key_always_send), true);
		pref(app.getString(R.string.key_call), false);
		call(TelephonyManager.EXTRA_STATE_RINGING, "5551234");
		call(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
		assertTrue(PebbleStandIn.sent.isEmpty());
		pref(app.getString(R.string.key_call), true);
		call(TelephonyManager.EXTRA_STATE_RINGING, "5551234");
		assertEquals("5551234", PebbleStandIn.sent.get(1).getString(TupleKeyNumber));
	}

	private void screenOn(boolean on) {
		shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(on);
	}

	/**
	 * Writes a Boolean or String preference with commit, so the value is in place before the next
	 * step reads it; any other type fails the String cast.
	 */
	private void pref(String key, Object value) {
		SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(app).edit();
		(value instanceof Boolean ? e.putBoolean(key, (Boolean) value) : e.putString(key, (String) value)).commit();
	}

	/**
	 * Sets a quiet window from 30 minutes ago to 30 minutes ahead in HH:mm form; near midnight the
	 * end wraps, e.g. at 23:50 the window is 23:20 to 00:20.
	 */
	private void quietNow() {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.MINUTE, -30);
		pref(app.getString(R.string.key_start_time), String.format("%tR", c));
		c.add(Calendar.MINUTE, 60);
		pref(app.getString(R.string.key_end_time), String.format("%tR", c));
	}

	private void notify(String pkg, String text) {
		AccessibilityEvent e = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
		e.setPackageName(pkg);
		e.getText().add(text);
		// A new NotificationService is set up for each event; idling afterwards runs the work it
		// posted to the main looper.
		Robolectric.setupService(NotificationService.class).onAccessibilityEvent(e);
		Host.idle();
	}

	private int count(String pkg) {
		PackageDatabaseHandler db = new PackageDatabaseHandler(app);
		// Closes the database even when the lookup throws.
		try { return db.getNotifCount(pkg); } finally { db.close(); }
	}

	/**
	 * Only broadcasts with the Pebble send-notification action count; any other broadcasts the app
	 * sends are ignored.
	 */
	private List<Intent> alerts() {
		List<Intent> out = new ArrayList<Intent>();
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if (Constants.PEBBLE_SEND_NOTIFICATION.equals(i.getAction())) out.add(i);
		}
		return out;
	}

	private void call(String state, String number) {
		// The number extra is put even when null, as the off-hook and idle calls pass it.
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, state)
				.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
		Host.idle();
	}
}
