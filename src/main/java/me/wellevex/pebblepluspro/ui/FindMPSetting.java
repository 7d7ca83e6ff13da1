/*
 * Preference screen loaded from findmp_setting with one clickable entry. The entry installs the
 * find-my-phone watchapp through PebbleWatch when the network is connected; otherwise it only
 * shows a toast.
 */
package me.wellevex.pebblepluspro.ui;

import android.os.Bundle;
import android.preference.Preference;
import android.util.Log;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.baidu.mobstat.StatService;

import me.wellevex.pebblepluspro.AppContext;
import me.wellevex.pebblepluspro.R;
import me.wellevex.pebblepluspro.common.PebbleWatch;
import me.wellevex.pebblepluspro.common.UIHelper;

public class FindMPSetting extends SherlockPreferenceActivity implements
		Preference.OnPreferenceClickListener {

	private String Tag = this.getClass().getSimpleName();

	private Preference cfg_install_fmp;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppContext.getInstance().addActivity(this);
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		addPreferencesFromResource(R.xml.findmp_setting);

		// The key must exist in findmp_setting, or the listener call on the next line fails on
		// null.
		cfg_install_fmp = findPreference(getString(R.string.key_install_fmp));
		cfg_install_fmp.setOnPreferenceClickListener(this);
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
	public void onResume() {
		Log.w(Tag, "FindMPSetting.OnResume()");
		super.onResume();
		StatService.onResume(this);
	}

	@Override
	public void onPause() {
		Log.w(Tag, "FindMPSetting.onPause()");
		super.onPause();
		StatService.onPause(this);
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		boolean flag = false;

		// Returns true only when the upload was started; offline clicks and any other key return
		// false.
		if (preference.getKey().equals(getString(R.string.key_install_fmp))) {
			AppContext appContext = (AppContext) getApplication();
			if (!appContext.isNetworkConnected()) {
				Toast.makeText(this, getString(R.string.network_not_connected),
						Toast.LENGTH_SHORT).show();
			} else {
				PebbleWatch.uploadResourcesToPebble(this, getString(R.string.url_pbw_findmyphone));
				flag = true;
			}
		}
		return flag;
	}
}
