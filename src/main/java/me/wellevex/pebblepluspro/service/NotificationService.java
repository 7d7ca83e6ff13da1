package me.wellevex.pebblepluspro.service;

import android.accessibilityservice.AccessibilityService;
import android.app.Notification;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Parcelable;
import android.view.accessibility.AccessibilityEvent;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import me.wellevex.pebblepluspro.AppConfig;
import me.wellevex.pebblepluspro.common.Constants;
import me.wellevex.pebblepluspro.common.Log;
import me.wellevex.pebblepluspro.common.PebbleWatch;
import me.wellevex.pebblepluspro.db.PackageDatabaseHandler;

/**
 * Counts every notification per package and forwards those of the ticked apps to the watch, in
 * the form the app's push content asks for.
 */
public class NotificationService extends AccessibilityService {

	private String Tag = getClass().getSimpleName();

	@Override
	public void onAccessibilityEvent(AccessibilityEvent event) {
		if (event.getEventType() != AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED) {
			return;
		}
		if (event.getPackageName() == null) {
			return;
		}
		String pkg = event.getPackageName().toString();

		// Every notification is counted, ticked or not, so ChooseApps can sort by it.
		PackageDatabaseHandler pkgdb = new PackageDatabaseHandler(this);
		pkgdb.addNotif(pkg);
		pkgdb.close();

		if (!AppConfig.isSelected(this, pkg)) {
			Log.d(Tag, pkg + " not selected");
			return;
		}

		// Held back the same way as a ringing call.
		if (!AppConfig.isDoNotDisturb(this)) {
			Log.d(Tag, "is quiet time.");
			return;
		}

		if (!AppConfig.isAlwaysSend(this) && AppConfig.isScreenOn(this)) {
			Log.d(Tag, "not is always send, is screen on.");
			return;
		}

		String title = getAppName(pkg);
		String body = getBody(event);

		switch (Constants.PUSH.valueOf(AppConfig.getPushContent(this, pkg))) {
		case DEFAULT:
			PebbleWatch.sendAlertToPebble(this, title, body, true);
			break;
		case PINYIN:
			PebbleWatch.sendAlertToPebble(this, pinyin(title), pinyin(body));
			break;
		case NONE:
			Log.d(Tag, pkg + " push content is none");
			break;
		}
	}

	@Override
	public void onInterrupt() {
	}

	/**
	 * The app's label, or the package name when the package is not found.
	 */
	private String getAppName(String pkg) {
		PackageManager pm = getPackageManager();
		try {
			ApplicationInfo info = pm.getApplicationInfo(pkg, 0);
			CharSequence label = pm.getApplicationLabel(info);
			return label == null ? pkg : label.toString();
		} catch (PackageManager.NameNotFoundException e) {
			return pkg;
		}
	}

	/**
	 * The event's text joined together; when it is empty, the notification's ticker text.
	 */
	private String getBody(AccessibilityEvent event) {
		StringBuilder sb = new StringBuilder();
		for (CharSequence text : event.getText()) {
			if (text != null) {
				sb.append(text);
			}
		}
		if (sb.length() == 0) {
			Parcelable data = event.getParcelableData();
			if (data instanceof Notification) {
				CharSequence ticker = ((Notification) data).tickerText;
				if (ticker != null) {
					sb.append(ticker);
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Writes each Han character as its tone-less lower-case pinyin (first reading); every other
	 * character is kept as it is.
	 */
	private static String pinyin(String str) {
		if (str == null) {
			return null;
		}
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			String[] py = null;
			try {
				py = PinyinHelper.toHanyuPinyinStringArray(c, format);
			} catch (BadHanyuPinyinOutputFormatCombination e) {
				py = null;
			}
			if (py != null && py.length > 0) {
				sb.append(py[0]);
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
