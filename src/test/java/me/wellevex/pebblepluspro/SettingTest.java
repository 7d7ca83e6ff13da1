/*
 * Covers the launcher screen Setting: its state without the Pebble app or a licence, each entry it
 * opens, the action bar's drop-down and menu, the back-key exit, and the update check against
 * Host.server. Helpers open the screen and idle once, then read the newest dialog, press positive
 * buttons and take the next started activity. Licence and update checks run off the main thread,
 * so those steps poll with Host.idleUntil or sleep before reading results.
 */
package me.wellevex.pebblepluspro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.preference.Preference;
import android.view.KeyEvent;
import android.widget.EditText;

import java.io.File;
import java.util.Arrays;

import me.wellevex.pebblepluspro.common.PbConstants;
import me.wellevex.pebblepluspro.ui.FindMPSetting;
import me.wellevex.pebblepluspro.ui.Notifications;
import me.wellevex.pebblepluspro.ui.Setting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.PebbleStandIn;

@RunWith(RobolectricTestRunner.class)
public class SettingTest {

	private static Setting open() {
		// Idling after setup lets the dialogs and toasts posted during start show before the test
		// reads them.
		Setting s = Robolectric.buildActivity(Setting.class).setup().get();
		Host.idle();
		return s;
	}

	private static Preference pref(Setting s, int key) {
		return s.findPreference(s.getString(key));
	}

	private static void click(Setting s, int key) {
		Host.click(s, s.getString(key));
	}

	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void ok(Dialog d) {
		((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
	}

	private static Intent next(Setting s) {
		return shadowOf(s).getNextStartedActivity();
	}

	@Test
	public void start() throws Exception {
		Application app = Host.up();
		// Without the Pebble app the notifications entry is disabled and an install dialog appears
		// under the licence dialog; without a Play installer the licence entry and dialog show and
		// the debug entry is absent.
		shadowOf(app.getPackageManager()).removePackage("com.getpebble.android");
		Setting s = open();
		assertFalse(pref(s, R.string.key_notifications).isEnabled());
		assertEquals("No licence", pref(s, R.string.key_license).getSummary());
		assertNull(pref(s, R.string.key_debug));
		assertEquals("The accessibility service is off", ShadowToast.getTextOfLatestToast());
		assertEquals("Enter your licence key", shadowOf(dialog()).getTitle());
		// The first shown dialog is the install prompt; its positive button opens the Pebble app's
		// market page.
		Dialog install = ShadowDialog.getShownDialogs().get(0);
		ok(install);
		assertEquals(Uri.parse("market://details?id=com.getpebble.android"), next(s).getData());

		// Confirming the licence dialog while empty is rejected with a toast.
		ok(dialog());
		assertEquals("The licence key is empty", ShadowToast.getTextOfLatestToast());
		click(s, R.string.key_license);
		((EditText) shadowOf(dialog()).getView()).setText("ABC-123");
		ok(dialog());
		Host.idleUntil(() -> ShadowToast.getTextOfLatestToast().startsWith("Licence refused"));
		assertEquals("", AppConfig.getLicense(app));
	}

	@Test
	public void entries() throws Exception {
		Application app = Host.up();
		// A Play installer removes both the licence dialog and the licence entry.
		app.getPackageManager().setInstallerPackageName(app.getPackageName(),
				"com.android.vending");
		Setting s = open();
		assertNull(dialog());
		assertNull(pref(s, R.string.key_license));
		click(s, R.string.key_install_pbw);
		Intent i = next(s);
		assertEquals("com.getpebble.android.ui.UpdateActivity", i.getComponent().getClassName());
		assertEquals(s.getString(R.string.url_pbw_pro), i.getDataString());
		// With no active network the install entry shows a toast and starts nothing.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		click(s, R.string.key_install_pbw);
		assertNull(next(s));
		assertEquals("The network is not connected", ShadowToast.getTextOfLatestToast());

		click(s, R.string.key_notifications);
		assertEquals(Notifications.class.getName(), next(s).getComponent().getClassName());
		click(s, R.string.key_findmyphone);
		assertEquals(FindMPSetting.class.getName(), next(s).getComponent().getClassName());
		click(s, R.string.key_feedback);
		// The feedback chooser wraps a send intent whose text is the device info; it attaches the
		// log file as a stream only once external storage is mounted.
		assertFalse(next(s).<Intent>getParcelableExtra(Intent.EXTRA_INTENT).hasExtra(Intent.EXTRA_STREAM));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		click(s, R.string.key_feedback);
		i = next(s).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(((AppContext) app).getDeviceInfo().toString(), i.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(Uri.fromFile(new File(AppConfig.getLogFilePath())),
				i.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals("1.0", pref(s, R.string.key_version).getSummary());
		click(s, R.string.key_version);
		assertEquals("Pebble Plus Pro 1.0", shadowOf(dialog()).getMessage());
	}

	@Test
	public void actionBar() throws Exception {
		Host.up();
		Setting s = open();
		// Drop-down item 1 starts the watch app once and runs a transaction sequence from
		// WHAT_START_MSG to WHAT_SEND_END; item 2 sends a ringing message carrying the number
		// 13800138000.
		s.getSupportActionBar().setSelectedNavigationItem(1);
		Host.idle();
		assertEquals(1, PebbleStandIn.starts);
		assertEquals(PbConstants.WHAT_START_MSG, (int) PebbleStandIn.transactions.get(0));
		assertTrue(PebbleStandIn.transactions.contains(PbConstants.WHAT_SEND_END));
		s.getSupportActionBar().setSelectedNavigationItem(2);
		Host.idle();
		assertTrue(PebbleStandIn.sent.stream().anyMatch(
				d -> "13800138000".equals(d.getString(PbConstants.TupleKeyNumber))));

		// Menu item 0 needs a barcode scanner; with none installed it shows a toast.
		shadowOf(s).clickMenuItem(0);
		assertEquals("No barcode scanner is installed", ShadowToast.getTextOfLatestToast());

		// A Notifications screen opened on top must finish too once the exit dialog is confirmed
		// from Setting.
		Notifications n = Robolectric.buildActivity(Notifications.class).setup().get();
		s.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("Exit Pebble Plus Pro?", shadowOf(dialog()).getMessage());
		ok(dialog());
		assertTrue(s.isFinishing() && n.isFinishing());
	}

	@Test
	public void updateCheck() throws Exception {
		Application app = Host.up();
		// Release 2 against the installed 1.0 shows the update dialog, whose positive button opens
		// the apk link directly when the app was not installed from Play.
		Host.server.release(2, "2.0", "Fixes", "http://127.0.0.1/new.apk");
		Setting s = open();
		Host.idleUntil(() -> "New version 2.0".equals(shadowOf(dialog()).getTitle()));
		ok(dialog());
		assertEquals("http://127.0.0.1/new.apk", next(s).getDataString());

		// An equal release and then no release leave the licence dialog as the newest, so no
		// update dialog was shown.
		Host.server.release(1, "1.0", "Same", "http://127.0.0.1/same.apk");
		noUpdate();
		// Clears the server's release field by reflection so the check gets no release at all.
		ReflectionHelpers.setField(Host.server, "release", null);
		noUpdate();
		Host.server.release(2, "2.0", "Fixes", "http://127.0.0.1/new.apk");
		// Installed from Play, the same update points to the app's own market page instead.
		app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.android.vending");
		s = open();
		Host.idleUntil(() -> "New version 2.0".equals(shadowOf(dialog()).getTitle()));
		ok(dialog());
		assertEquals("market://details?id=" + app.getPackageName(), next(s).getDataString());
		// Waits until no thread runs code of Setting's inner classes, so none outlives the test.
		Host.idleUntil(() -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
				.noneMatch(f -> f.getClassName().startsWith(Setting.class.getName() + "$")));
	}

	private static void noUpdate() throws Exception {
		open();
		// The one-second sleep gives the background check time to answer before the idle delivers
		// its result.
		Thread.sleep(1000);
		Host.idle();
		assertEquals("Enter your licence key", shadowOf(dialog()).getTitle());
	}
}
