/*
 * Main settings screen. onCreate wires each preference to one click handler, and an action-bar
 * drop-down sends test alerts or calls to the watch. Store-dependent gates hide the license entry
 * on Play Store builds and hide the debug entry on release builds; release builds also start a
 * background version check. onStart re-applies the license gate each time the screen is shown.
 * Clicks are routed by comparing preference keys with string resources, opening dialogs, other
 * activities or a share chooser through UIHelper and PebbleWatch.
 */
package me.wellevex.pebblepluspro.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.baidu.mobstat.StatService;

import java.io.File;

import me.wellevex.pebblepluspro.AppConfig;
import me.wellevex.pebblepluspro.AppContext;
import me.wellevex.pebblepluspro.AppException;
import me.wellevex.pebblepluspro.R;
import me.wellevex.pebblepluspro.common.PebbleWatch;
import me.wellevex.pebblepluspro.common.StringUtils;
import me.wellevex.pebblepluspro.common.UIHelper;
import me.wellevex.pebblepluspro.model.Result;
import me.wellevex.pebblepluspro.model.Update;

public class Setting extends SherlockPreferenceActivity implements
		Preference.OnPreferenceClickListener, ActionBar.OnNavigationListener {
	private String[] mPlusproTest;
	private Preference cfg_notifications;
	private Preference cfg_install_pbw;
	private Preference cfg_feedback;
	private Preference cfg_findmyphone;
	private Preference cfg_debug;
	private Preference cfg_version, cfg_license;
	private PreferenceCategory category_other;
	private String Tag = getClass().getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppContext.getInstance().addActivity(this);
		AppContext ac = (AppContext) getApplication();

		addPreferencesFromResource(R.xml.setting);
		// Never read within this class; the drop-down below builds its own adapter from the same
		// array resource.
		mPlusproTest = getResources().getStringArray(R.array.plurpro_test);

		ArrayAdapter<CharSequence> list = ArrayAdapter.createFromResource(
				getSupportActionBar().getThemedContext(), R.array.plurpro_test,
				R.layout.sherlock_spinner_item);
		list.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setListNavigationCallbacks(list, this);

		category_other = (PreferenceCategory) findPreference(getString(R.string.key_other));

		cfg_notifications = findPreference(getString(R.string.key_notifications));
		cfg_notifications.setOnPreferenceClickListener(this);

		cfg_install_pbw = findPreference(getString(R.string.key_install_pbw));
		cfg_install_pbw.setOnPreferenceClickListener(this);

		cfg_findmyphone = findPreference(getString(R.string.key_findmyphone));
		cfg_findmyphone.setOnPreferenceClickListener(this);

		cfg_feedback = findPreference(getString(R.string.key_feedback));
		cfg_feedback.setOnPreferenceClickListener(this);

		cfg_version = findPreference(getString(R.string.key_version));
		cfg_version.setOnPreferenceClickListener(this);

		cfg_license = findPreference(getString(R.string.key_license));
		cfg_license.setOnPreferenceClickListener(this);

		cfg_debug = findPreference(getString(R.string.key_debug));
		cfg_debug.setOnPreferenceClickListener(this);

		// Shows the installed versionName as the version entry's summary; if the lookup fails the
		// summary is left as defined in the XML.
		try {
			PackageInfo info = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			cfg_version.setSummary(info.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace(System.err);
		}

		if (!AppConfig.isPebbleInstalled(this)) {
			UIHelper.showPebbleInstallDialog(this);
		}
		// Play Store builds drop the license entry from the screen, so the dialog below is only
		// reached off the Play Store when no license is stored.
		if (AppConfig.isPlayStore(ac)) {
			Log.d(Tag, "is play store");
			cfg_license.setEnabled(false);
			category_other.removePreference(cfg_license);
		}
		if (!AppConfig.isPlayStore(ac)
				&& StringUtils.isEmpty(AppConfig.getLicense(this))) {
			UIHelper.showLicenseDialog(this);
		}
		// Release builds remove the debug entry and check for updates; debug builds keep the entry
		// and skip the check.
		if (!AppConfig.DEBUG) {
			cfg_debug.setEnabled(false);
			category_other.removePreference(cfg_debug);
			checkVersion();
		}

	}

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		Context context = getApplicationContext();

		switch (itemPosition) {
		case 0:
			Log.d("selected", "0");
			break;
		case 1:
			Log.d("selected", "1");
			PebbleWatch.sendTestAlertToPebble(context, "Pluspro",
					"\nA test message.", true);
			break;
		case 2:
			Log.d("selected", "2");
			PebbleWatch.sendTestRingingToPebble(context, "13800138000",
					"China Mobile");
			break;
		}
		getSupportActionBar().setSelectedNavigationItem(0);
		return true;
	}

	@Override
	public void onStart() {
		super.onStart();
		if (!AppConfig.isAccessibilityServiceEnabled(this)) {
			Toast.makeText(this, R.string.cfg_choose_app_summary_disabled,
					Toast.LENGTH_SHORT).show();
		}
		if (!AppConfig.isPlayStore((AppContext) getApplication())
				&& StringUtils.isEmpty(AppConfig.getLicense(this))) {
			cfg_notifications.setEnabled(false);
			cfg_license.setSummary(R.string.license_no);
		} else {
			cfg_notifications.setEnabled(true);
			cfg_license.setSummary(R.string.license_ok);
		}

	}
	
	//关于百度统计的生命周期管理
	@Override
    public void onResume() {
		Log.w(Tag, "Setting.OnResume()");
        super.onResume();
        StatService.onResume(this);
    }
    @Override
    public void onPause() {
    	Log.w(Tag, "Setting.onPause()");
        super.onPause();
        StatService.onPause(this);
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(R.string.qrcode_scanner)
				.setIcon(R.drawable.ic_qr_scan)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Returns true only when the key matched and an action ran. An install attempt without a
	 * network shows a toast and still returns false.
	 */
	@Override
	public boolean onPreferenceClick(Preference preference) {
		boolean processed = false;

		if (preference.getKey().equals(getString(R.string.key_install_pbw))) {
			AppContext ac = (AppContext) getApplication();
			if (!ac.isNetworkConnected()) {
				Toast.makeText(getApplicationContext(),
						getString(R.string.network_not_connected),
						Toast.LENGTH_SHORT).show();
			} else {
				PebbleWatch.uploadResourcesToPebble(this,
						getString(R.string.url_pbw_pro));
				processed = true;
			}
		} else if (preference.getKey().equals(
				getString(R.string.key_notifications))) {
			UIHelper.showNotifications(this);
			processed = true;
		} else if (preference.getKey().equals(
				getString(R.string.key_findmyphone))) {
			UIHelper.showFindMPSetting(this);
			processed = true;
		} else if (preference.getKey().equals(getString(R.string.key_version))) {
			UIHelper.showAboutDialog(this);
			processed = true;
		} else if (preference.getKey().equals(getString(R.string.key_debug))) {
			Intent intent = new Intent(this, Debug.class);
			startActivity(intent);
			processed = true;
		} else if (preference.getKey().equals(getString(R.string.key_feedback))) {
			// Builds a send intent carrying the feedback address, the subject and the device info
			// as text. The log file is attached only when AppConfig.storageState() reports storage
			// available.
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_EMAIL,
					new String[] { getString(R.string.feedback_mail) });
			intent.putExtra(Intent.EXTRA_SUBJECT,
					getString(R.string.feedback_subject));
			intent.putExtra(Intent.EXTRA_TEXT, ((AppContext) getApplication())
					.getDeviceInfo().toString());
			intent.setType("application/octet-stream");
			if (AppConfig.storageState()) {
				intent.putExtra(Intent.EXTRA_STREAM,
						Uri.fromFile(new File(AppConfig.getLogFilePath())));
			}
			startActivity(Intent.createChooser(intent,
					getString(R.string.feedback_chooser)));
			processed = true;
		} else if (preference.getKey().equals(getString(R.string.key_license))) {
			UIHelper.showLicenseDialog(this);
			processed = true;
		}
		return processed;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			break;

		default:
			UIHelper.showScanQRCode(this);
			break;
		}
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK)
			UIHelper.Exit(this);
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	@SuppressLint("HandlerLeak")
	public void checkVersion() {
		final AppContext appContext = (AppContext) getApplication();
		new Thread(new Runnable() {
			final String KEY_UPDATE = "UPDATE";
			// Created in the Runnable's field initializer, which runs on the thread calling
			// checkVersion, so handleMessage runs on that thread and not on the worker.
			Handler h = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case 1:
						Bundle data = msg.getData();
						Update update = null;
						// A message is only sent together with a bundle holding the Update, so
						// update is non-null whenever this branch is reached from run.
						if (data.containsKey(KEY_UPDATE)) {
							update = (Update) data.getSerializable(KEY_UPDATE);
						}
						UIHelper.showUpdateDialog(Setting.this, update,
								AppConfig.isPlayStore(appContext));

						Log.d(Tag, "The handler thread id = "
								+ Thread.currentThread().getId() + "\n");
						break;

					default:
						break;
					}
				}
			};

			@Override
			public void run() {
				// Gives the worker thread its own Looper before Looper.loop runs at the end of
				// run. Nothing is posted to it (h runs on the calling thread), so it is quit
				// here and loop returns at once, ending the thread.
				Looper.prepare();
				Looper.myLooper().quitSafely();
				Message msg = new Message();
				msg.what = 1;

				try {
					Result result = appContext.checkVersion();
					if (result instanceof Update) {
						Update update = (Update) result;
						Log.d("Update", update.toString());
						// A message is sent only when the remote versionCode is strictly greater
						// than the installed one; for example 12 against 12 sends nothing. Any
						// other Result is just logged.
						if (update.getVersionCode() > appContext
								.getPackageInfo().versionCode) {
							Bundle bundle = new Bundle();
							bundle.putSerializable(KEY_UPDATE, update);
							msg.setData(bundle);
							h.sendMessage(msg);
						}
					} else {
						Log.d("Debug", result.toString());
					}
				} catch (AppException e) {
					e.printStackTrace();
				}
				Looper.loop();
			}
		}).start();
	}

}
