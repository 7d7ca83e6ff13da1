/*
 * Drives the preference screens and dialogs of Notifications, ChooseApps and PackageOption as a
 * user would, through Host.click and dialog buttons, then checks the stored preferences, AppConfig
 * answers and the activities started. The accessibility, root and quiet-time tests change system
 * state first (the enabled service list, a su script found via the roottools.path property, the
 * current time of day), so each result depends on that setup running before the click. The helpers
 * pick, send and hm build and test quiet windows relative to the current minute.
 */
package me.wellevex.pebblepluspro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.preference.*;
import android.provider.Settings;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.*;

import java.io.File;
import java.nio.file.Files;
import java.util.*;

import me.wellevex.pebblepluspro.db.PackageDatabaseHandler;
import me.wellevex.pebblepluspro.service.NotificationService;
import me.wellevex.pebblepluspro.ui.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	@Test
	public void chooseAppsNeedsAccessibilityService() throws Exception {
		var app = Host.up();
		String key = app.getString(R.string.key_choose_app);
		var c = Robolectric.buildActivity(Notifications.class).setup();
		Notifications n = c.get();
		// With no accessibility service enabled the entry shows the disabled summary, and its
		// click opens a dialog whose positive button leads to the system accessibility settings.
		assertEquals(app.getString(R.string.cfg_choose_app_summary_disabled), n.findPreference(key).getSummary());
		Host.click(n, key);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(n).getNextStartedActivity().getAction());
		// Lists this app's NotificationService as enabled; its ResolveInfo is set by reflection on
		// the mResolveInfo field because the info is built by hand here.
		ResolveInfo ri = new ResolveInfo();
		ServiceInfo si = ri.serviceInfo = new ServiceInfo();
		si.packageName = app.getPackageName();
		si.name = NotificationService.class.getName();
		AccessibilityServiceInfo info = new AccessibilityServiceInfo();
		ReflectionHelpers.setField(info, "mResolveInfo", ri);
		shadowOf((AccessibilityManager) app.getSystemService(Context.ACCESSIBILITY_SERVICE))
				.setEnabledAccessibilityServiceList(List.of(info));
		// Pausing and resuming makes the screen read the service list again, which clears the
		// summary and lets the click open ChooseApps.
		c.pause().resume();
		assertEquals("", n.findPreference(key).getSummary());
		Host.click(n, key);
		assertEquals(ChooseApps.class.getName(), shadowOf(n).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void rootModeKeptOffWhenRefused() throws Exception {
		var app = Host.up();
		String key = app.getString(R.string.key_root_mode);
		// A su script in a temp dir, found through the roottools.path property; when it prints 0
		// root mode is accepted, when it prints 1000 it is refused and both the checkbox and
		// AppConfig stay off.
		File su = new File(Files.createTempDirectory("su").toFile(), "su");
		System.setProperty("roottools.path", su.getParent());
		Notifications n = Robolectric.buildActivity(Notifications.class).setup().get();
		CheckBoxPreference root = (CheckBoxPreference) n.findPreference(key);
		Files.writeString(su.toPath(), "#!/bin/sh\necho 0");
		su.setExecutable(true);
		Host.click(n, key);
		assertTrue(root.isChecked() && AppConfig.isOpenRootMode(app));
		// This click turns root mode off again, so the next click asks the script anew.
		Host.click(n, key);
		Files.writeString(su.toPath(), "#!/bin/sh\necho 1000");
		Host.click(n, key);
		assertFalse(root.isChecked() || AppConfig.isOpenRootMode(app));
		System.clearProperty("roottools.path");
	}

	/**
	 * Opens the time picker from the given button of the quiet-time dialog, sets the hour with
	 * zero minutes and confirms it.
	 */
	static void pick(AlertDialog d, int button, int hour) {
		d.findViewById(button).performClick();
		TimePickerDialog t = (TimePickerDialog) ShadowDialog.getLatestDialog();
		t.updateTime(hour, 0);
		t.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
	}

	/**
	 * Sets the quiet window to now plus the given minute offsets and returns
	 * AppConfig.isDoNotDisturb; in the cases asserted below it is true when now lies outside the
	 * window and false when inside.
	 */
	static boolean send(Application app, int from, int to) {
		Calendar c = Calendar.getInstance();
		int now = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString(app.getString(R.string.key_start_time), hm(now + from))
				.putString(app.getString(R.string.key_end_time), hm(now + to)).commit();
		return AppConfig.isDoNotDisturb(app);
	}

	static String hm(int m) {
		// Adding 1440 before the modulo keeps the minute within the day: at minute 30 an offset of
		// -60 gives -30, then 1410, "23:30"; minute 1470 becomes 30, "00:30".
		m = (m + 1440) % 1440;
		return String.format("%02d:%02d", m / 60, m % 60);
	}

	@Test
	public void quietWindowSavedAndApplied() throws Exception {
		var app = Host.up();
		String key = app.getString(R.string.key_quiet_time);
		Notifications n = Robolectric.buildActivity(Notifications.class).setup().get();
		Host.click(n, key);
		DialogPreference p = (DialogPreference) n.findPreference(key);
		AlertDialog d = (AlertDialog) p.getDialog();
		pick(d, R.id.startTimeButton, 23);
		pick(d, R.id.endTimeButton, 7);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
		// The end hour is earlier than the start, so the summary marks it as the next day.
		assertEquals("23:00 07:00", sp.getString("key_start_time", "") + " " + sp.getString("key_end_time", ""));
		assertEquals("23:00 to 07:00 next day", p.getSummary().toString());
		// An hour back to an hour ahead covers now; an hour back to two hours back wraps through
		// midnight and covers now as well; the window one to two hours ahead leaves now outside.
		assertFalse(send(app, -60, 60));
		assertFalse(send(app, -60, -120));
		assertTrue(send(app, 60, 120));
	}

	static CharSequence text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText();
	}

	@Test
	public void chooseAppsMostNotifiedFirst() throws Exception {
		var app = Host.up();
		PackageDatabaseHandler db = new PackageDatabaseHandler(app);
		// Charlie gets 10 notifications and the others 9; the System package, flagged FLAG_SYSTEM,
		// is left out of the list, so three rows remain.
		for (String name : new String[] { "Charlie", "Bravo", "Alpha", "System" }) {
			PackageInfo pi = new PackageInfo();
			pi.packageName = "com." + name;
			ApplicationInfo ai = pi.applicationInfo = new ApplicationInfo();
			ai.packageName = pi.packageName;
			ai.nonLocalizedLabel = name;
			ai.icon = 1;
			ai.flags = name.equals("System") ? ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_INSTALLED : 0;
			shadowOf(app.getPackageManager()).installPackage(pi);
			for (int i = name.equals("Charlie") ? 10 : 9; i > 0; i--)
				db.addNotif(pi.packageName);
		}
		db.close();
		ChooseApps a = Robolectric.buildActivity(ChooseApps.class).setup().get();
		ListView lv = (ListView) a.findViewById(R.id.example_lv_list);
		// The list fills off the main thread, so the test polls until its three rows are there.
		Host.idleUntil(() -> lv.getChildCount() == 3);
		String s = "";
		for (int i = 0; i < 3; i++)
			s += text(lv.getChildAt(i), R.id.package_name) + " " + text(lv.getChildAt(i), R.id.package_count) + ",";
		// Ordered by count descending, with Alpha ahead of Bravo on their tie although Bravo was
		// added first.
		assertEquals("Charlie 10,Alpha 9,Bravo 9,", s);
		View row = lv.getChildAt(1);
		// The row's checkbox selects the package, while a click on the row itself opens
		// PackageOption with the package name and label as extras.
		row.findViewById(R.id.package_check).performClick();
		assertTrue(AppConfig.isSelected(app, "com.Alpha"));
		row.performClick();
		Intent o = shadowOf(a).getNextStartedActivity();
		assertEquals(PackageOption.class.getName(), o.getComponent().getClassName());
		assertEquals("com.Alpha Alpha", o.getStringExtra("package_name") + " " + o.getStringExtra("name"));
	}

	@Test
	public void packageOptionStoresPushContent() throws Exception {
		var app = Host.up();
		Intent i = new Intent(app, PackageOption.class).putExtra("package_name", "com.a").putExtra("name", "A");
		PackageOption p = Robolectric.buildActivity(PackageOption.class, i).setup().get();
		// The preference key is push_content_ followed by the package from the extras; the item at
		// index 2 stores NONE.
		Host.click(p, "push_content_com.a");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		Host.idle();
		assertEquals("NONE", AppConfig.getPushContent(app, "com.a"));
	}
}
