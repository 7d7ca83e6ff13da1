/*
 * Notification preference screen with two entries. The choose-app entry opens
 * UIHelper.showChooseApp only when the accessibility service is enabled, and otherwise shows the
 * accessibility dialog. The root-mode checkbox can be turned on only when RootTools reports root
 * access as granted. onStart sets the choose-app summary from the service state, and onResume
 * calls it again so the summary is refreshed each time the screen comes back.
 */
package me.wellevex.pebblepluspro.ui;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.util.Log;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.baidu.mobstat.StatService;
import com.stericson.RootTools.RootTools;

import me.wellevex.pebblepluspro.AppConfig;
import me.wellevex.pebblepluspro.AppContext;
import me.wellevex.pebblepluspro.R;
import me.wellevex.pebblepluspro.common.UIHelper;

public class Notifications extends SherlockPreferenceActivity implements
		Preference.OnPreferenceClickListener {

	private String Tag = this.getClass().getSimpleName();

	private Preference cfg_choose_app;
	private CheckBoxPreference cfg_root_mode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppContext.getInstance().addActivity(this);
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		addPreferencesFromResource(R.xml.notification);

		// Both keys must exist in the notification XML, or the listener calls fail on null.
		cfg_choose_app = findPreference(getString(R.string.key_choose_app));
		cfg_choose_app.setOnPreferenceClickListener(this);

		cfg_root_mode = (CheckBoxPreference) findPreference(getString(R.string.key_root_mode));
		// Returning false rejects the change, so the checkbox stays off; turning it off always
		// returns true.
		cfg_root_mode.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				boolean newBooleanValue = (Boolean) newValue;

				boolean ret = true;
				if (newBooleanValue) {
					// This result is only logged; the decision rests on isAccessGiven below.
					if (RootTools.isRootAvailable()) {
						Log.d(Tag, "su exists, do something");
					} else {
						Log.d(Tag, "do something else");
					}

					if (RootTools.isAccessGiven()) {
						Log.d(Tag, "your app has been granted root access");
						Toast.makeText(getApplicationContext(),
								"your app has been granted root access",
								Toast.LENGTH_SHORT).show();
					} else {
						Log.d(Tag, "your app is not granted root access");
						Toast.makeText(getApplicationContext(),
								"your app is not granted root access",
								Toast.LENGTH_SHORT).show();
						ret = false;
					}
				}

				return ret;
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(
			com.actionbarsherlock.view.MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			UIHelper.finish(this);
		}
		return true;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		boolean flag = false;
		if (preference.getKey().equals(getString(R.string.key_choose_app))) {
			if (AppConfig.isAccessibilityServiceEnabled(this)) {
				UIHelper.showChooseApp(this);
			} else {
				UIHelper.showAccessibilityServiceDialog(this);
			}
			// True for the choose-app key whichever branch ran, marking the click as handled.
			flag = true;
		}

		return flag;
	}

	public void onStart() {
		super.onStart();
		if (AppConfig.isAccessibilityServiceEnabled(this)) {
			// An empty summary when enabled; the disabled text tells the user the service is off.
			cfg_choose_app.setSummary("");
		} else {
			cfg_choose_app.setSummary(R.string.cfg_choose_app_summary_disabled);
		}
	}

	@Override
	public void onResume() {
		Log.w(Tag, "Notification.OnResume()");
		super.onResume();
		// Re-runs the summary check on resume, since the service may have been switched on
		// elsewhere while this screen was hidden.
		this.onStart();
		StatService.onResume(this);
	}

	@Override
	public void onPause() {
		Log.w(Tag, "Notification.onPause()");
		super.onPause();
		StatService.onPause(this);
	}
}
