/*
 * Reads the app's settings from the default SharedPreferences and asks system services about the
 * phone's state, all through static methods that take a Context. Settings named by string
 * resources are turned into keys with context.getString first. Per-app settings use format keys
 * that embed the package name. Writes go through commit, which finishes synchronously on the
 * calling thread. NotificationService, PackageAdapter, UIHelper and AppContext call in here to
 * decide whether and how a notification is forwarded, and to store ticks and the licence.
 */
package me.wellevex.pebblepluspro;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.accessibility.AccessibilityManager;

import java.io.File;
import java.util.Calendar;

import me.wellevex.pebblepluspro.adapter.TimeBetweenPreference;
import me.wellevex.pebblepluspro.common.Constants;
import me.wellevex.pebblepluspro.service.NotificationService;

/**
 * The app's settings, read from the default shared preferences, and the phone's state.
 */
public class AppConfig {

	public static final boolean DEBUG = false;

	private static final String KEY_LICENSE = "license";
	/**
	 * %s is replaced by the package name, giving one boolean entry per app, for example
	 * "selected_" followed by the package.
	 */
	private static final String KEY_SELECTED = "selected_%s";
	/**
	 * Holds the name of a PUSH constant per package; when no entry exists, getPushContent reads it
	 * as DEFAULT.
	 */
	private static final String KEY_PUSH_CONTENT = "push_content_%s";

	private static SharedPreferences prefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * Takes a string resource id, not a key string, and resolves it to the preference key.
	 */
	private static boolean getBoolean(Context context, int key, boolean defValue) {
		return prefs(context).getBoolean(context.getString(key), defValue);
	}

	/**
	 * True when sending is allowed: the time of day lies outside the quiet window from
	 * key_start_time to key_end_time, which may cross midnight.
	 */
	public static boolean isDoNotDisturb(Context context) {
		String start = prefs(context).getString(context.getString(R.string.key_start_time),
				Constants.DEFAULT_START_TIME);
		String end = prefs(context).getString(context.getString(R.string.key_end_time),
				Constants.DEFAULT_END_TIME);
		// Times become minutes since midnight: 22:00 gives 1320 and 07:00 gives 420.
		int from = TimeBetweenPreference.getHour(start) * 60 + TimeBetweenPreference.getMinute(start);
		int to = TimeBetweenPreference.getHour(end) * 60 + TimeBetweenPreference.getMinute(end);
		Calendar now = Calendar.getInstance();
		int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
		// When from <= to, the window lies within one day; otherwise it wraps midnight. With 1320
		// and 420, 23:30 (1410) and 06:59 (419) are quiet, while 07:00 (420) is not. Equal start
		// and end leave the first branch empty, so no time is quiet.
		boolean quiet = from <= to ? minute >= from && minute < to : minute >= from || minute < to;
		// Inverted, so callers read true as "may send"; NotificationService returns early on
		// false.
		return !quiet;
	}

	public static boolean isAlwaysSend(Context context) {
		return getBoolean(context, R.string.key_always_send, false);
	}

	public static boolean isSelectedCall(Context context) {
		return getBoolean(context, R.string.key_call, true);
	}

	/**
	 * The stored string must be the exact name of a PUSH constant; Enum.valueOf throws
	 * IllegalArgumentException for any other value.
	 */
	public static Constants.PUSH getPushMode(Context context) {
		return Constants.PUSH.valueOf(prefs(context).getString(
				context.getString(R.string.key_push_mode), Constants.PUSH.DEFAULT.name()));
	}

	public static boolean isOpenRootMode(Context context) {
		return getBoolean(context, R.string.key_root_mode, false);
	}

	public static boolean isSelected(Context context, String packageName) {
		return prefs(context).getBoolean(String.format(KEY_SELECTED, packageName), false);
	}

	public static void setSelected(Context context, String packageName, boolean selected) {
		// commit blocks until written and its boolean result is ignored; PackageAdapter calls this
		// from the check box listener.
		prefs(context).edit().putBoolean(String.format(KEY_SELECTED, packageName), selected).commit();
	}

	public static String getPushContent(Context context, String packageName) {
		return prefs(context).getString(String.format(KEY_PUSH_CONTENT, packageName),
				Constants.PUSH.DEFAULT.name());
	}

	public static Uri getFindMyPhoneRingtone(Context context) {
		String uri = prefs(context).getString(context.getString(R.string.key_ringtone), null);
		// A missing or empty stored URI falls back to the system default ringtone.
		return uri == null || uri.length() == 0 ? RingtoneManager
				.getDefaultUri(RingtoneManager.TYPE_RINGTONE) : Uri.parse(uri);
	}

	public static boolean isVibration(Context context) {
		return getBoolean(context, R.string.key_vibration, true);
	}

	public static boolean isScreenOn(Context context) {
		// NotificationService combines this with key_always_send to hold back notifications while
		// the screen is on.
		return ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isInteractive();
	}

	public static boolean isScreenLocked(Context context) {
		return ((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE))
				.isKeyguardLocked();
	}

	public static boolean isPebbleInstalled(Context context) {
		try {
			// The constant is used as a package name. Only whether the lookup succeeds matters,
			// and NameNotFoundException means not installed. UIHelper.showPebbleInstallDialog
			// opens the store page for the same name.
			context.getPackageManager().getPackageInfo(Constants.PEBBLE_LAUNCH_COMPONENT, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static boolean isAccessibilityServiceEnabled(Context context) {
		AccessibilityManager am = (AccessibilityManager) context
				.getSystemService(Context.ACCESSIBILITY_SERVICE);
		for (AccessibilityServiceInfo info : am
				.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)) {
			// Both this app's package and the NotificationService class name must match, so
			// another app's service does not count; entries without ResolveInfo are skipped.
			if (info.getResolveInfo() != null
					&& context.getPackageName().equals(info.getResolveInfo().serviceInfo.packageName)
					&& NotificationService.class.getName().equals(
							info.getResolveInfo().serviceInfo.name)) {
				return true;
			}
		}
		return false;
	}

	public static boolean isPlayStore(AppContext appContext) {
		// Calling equals on the literal tolerates a null installer name, which gives false.
		return "com.android.vending".equals(appContext.getPackageManager()
				.getInstallerPackageName(appContext.getPackageName()));
	}

	public static String getLicense(Context context) {
		return prefs(context).getString(KEY_LICENSE, "");
	}

	public static void setLicense(Context context, String license) {
		prefs(context).edit().putString(KEY_LICENSE, license).commit();
	}

	public static boolean storageState() {
		// AppContext.onCreate checks this before adding the file appender at getLogFilePath.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static String getLogFilePath() {
		return new File(Environment.getExternalStorageDirectory(), "pebbleplus/pebbleplus.log")
				.getAbsolutePath();
	}
}
