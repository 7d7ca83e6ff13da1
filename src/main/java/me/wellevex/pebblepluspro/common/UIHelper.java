/*
 * Static helpers that open the app's screens and dialogs. Dialogs that lead somewhere go through
 * showIntentDialog: its OK starts a prepared Intent and its cancel only dismisses. finish and Exit
 * go through AppContext so its activity stack stays in step. The licence dialog is the only method
 * here that does network work; it runs checkLicense on a new thread and posts its toast back to
 * the main looper.
 */
package me.wellevex.pebblepluspro.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.Toast;

import me.wellevex.pebblepluspro.AppConfig;
import me.wellevex.pebblepluspro.AppContext;
import me.wellevex.pebblepluspro.AppException;
import me.wellevex.pebblepluspro.R;
import me.wellevex.pebblepluspro.model.Result;
import me.wellevex.pebblepluspro.model.Update;
import me.wellevex.pebblepluspro.ui.ChooseApps;
import me.wellevex.pebblepluspro.ui.FindMPSetting;
import me.wellevex.pebblepluspro.ui.Notifications;

/**
 * Opens the app's screens and dialogs.
 */
public class UIHelper {

	/**
	 * %s takes a package name; it is used both for the Pebble app's page and for this app's own
	 * page.
	 */
	private static final String MARKET = "market://details?id=%s";
	/**
	 * Intent action of an external barcode scanner; showScanQRCode checks that some activity
	 * handles it.
	 */
	private static final String SCAN = "com.google.zxing.client.android.SCAN";

	public static void finish(Activity activity) {
		// Going through AppContext also removes the activity from its stack.
		AppContext.getInstance().finishActivity(activity);
	}

	public static void Exit(Activity activity) {
		new AlertDialog.Builder(activity).setTitle(R.string.app_name)
				.setMessage(R.string.exit_message)
				.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Finishes every tracked activity.
						AppContext.getInstance().AppExit();
					}
				}).setNegativeButton(R.string.cancel, null).show();
	}

	public static void showNotifications(Activity activity) {
		activity.startActivity(new Intent(activity, Notifications.class));
	}

	public static void showFindMPSetting(Activity activity) {
		activity.startActivity(new Intent(activity, FindMPSetting.class));
	}

	public static void showChooseApp(Activity activity) {
		activity.startActivity(new Intent(activity, ChooseApps.class));
	}

	private static void showIntentDialog(final Activity activity, CharSequence title,
			CharSequence message, int button, final Intent intent) {
		new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
				.setPositiveButton(button, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The Intent is built when the dialog is shown and started only on the
						// positive button.
						activity.startActivity(intent);
					}
				}).setNegativeButton(R.string.cancel, null).show();
	}

	public static void showAccessibilityServiceDialog(Activity activity) {
		showIntentDialog(activity, activity.getString(R.string.app_name),
				activity.getString(R.string.accessibility_message), R.string.OK, new Intent(
						Settings.ACTION_ACCESSIBILITY_SETTINGS));
	}

	public static void showPebbleInstallDialog(Activity activity) {
		showIntentDialog(activity, activity.getString(R.string.app_name),
				activity.getString(R.string.pebble_install_message), R.string.OK, new Intent(
						Intent.ACTION_VIEW, Uri.parse(String.format(MARKET,
								Constants.PEBBLE_LAUNCH_COMPONENT))));
	}

	public static void showAboutDialog(Activity activity) {
		// about_message is formatted with the app name and versionName; versionName is null when
		// getPackageInfo fell back to an empty PackageInfo.
		new AlertDialog.Builder(activity).setTitle(R.string.cfg_version)
				.setMessage(activity.getString(R.string.about_message,
						activity.getString(R.string.app_name),
						AppContext.getInstance().getPackageInfo().versionName))
				.setPositiveButton(R.string.OK, null).show();
	}

	public static void showScanQRCode(Activity activity) {
		Intent intent = new Intent(SCAN);
		// startActivity with no matching activity throws ActivityNotFoundException, so a missing
		// scanner is reported with a toast instead.
		if (intent.resolveActivity(activity.getPackageManager()) == null) {
			Toast.makeText(activity, R.string.qrcode_scanner_missing, Toast.LENGTH_SHORT).show();
			return;
		}
		activity.startActivity(intent);
	}

	public static void showUpdateDialog(Activity activity, Update update, boolean isPlayStore) {
		// A store install opens this app's store page; otherwise the dialog opens the server's
		// download URL from the Update.
		String url = isPlayStore ? String.format(MARKET, activity.getPackageName())
				: update.getDownloadUrl();
		showIntentDialog(activity, activity.getString(R.string.update_title,
				update.getVersionName()), update.getNotes(), R.string.update_download,
				new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	/**
	 * Asks for a licence key and sends it to the app's server; only the server's acceptance
	 * stores it.
	 */
	public static void showLicenseDialog(final Activity activity) {
		final EditText input = new EditText(activity);
		new AlertDialog.Builder(activity).setTitle(R.string.license_title).setView(input)
				.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Trimmed, so surrounding spaces are neither sent nor stored.
						final String key = input.getText().toString().trim();
						if (StringUtils.isEmpty(key)) {
							Toast.makeText(activity, R.string.license_empty, Toast.LENGTH_SHORT)
									.show();
							return;
						}
						// Bound to the main looper, so the worker thread can post the toast back
						// to the UI thread.
						final Handler main = new Handler(Looper.getMainLooper());
						// checkLicense blocks on the network, and Android forbids network calls on
						// the main thread.
						new Thread(new Runnable() {
							@Override
							public void run() {
								String message;
								try {
									Result result = AppContext.getInstance().checkLicense(key);
									// Only code 0 stores the key; a refusal shows the server's
									// message and leaves the stored licence unchanged.
									if (result.getCode() == 0) {
										AppConfig.setLicense(activity, key);
										message = activity.getString(R.string.license_ok);
									} else {
										message = activity.getString(R.string.license_refused,
												result.getMessage());
									}
								} catch (AppException e) {
									// Any AppException, including an answer that cannot be read,
									// is reported as no network.
									message = activity.getString(R.string.network_not_connected);
								}
								final String text = message;
								main.post(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
									}
								});
							}
						}).start();
					}
				}).setNegativeButton(R.string.cancel, null).show();
	}
}
