/*
 * Shows one list setting for a single app, whose package name and display title arrive as intent
 * extras. The list preference's key is rewritten per package before its value is loaded from
 * AppConfig, so each app keeps its own push-content choice. The lifecycle hooks register the
 * activity with AppContext, let the home button close it through UIHelper, and report resume and
 * pause to Baidu statistics.
 */
package me.wellevex.pebblepluspro.ui;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.util.Log;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.baidu.mobstat.StatService;

import me.wellevex.pebblepluspro.AppConfig;
import me.wellevex.pebblepluspro.AppContext;
import me.wellevex.pebblepluspro.R;
import me.wellevex.pebblepluspro.common.UIHelper;

public class PackageOption extends SherlockPreferenceActivity implements
		Preference.OnPreferenceClickListener {

	private ListPreference cfg_messageMode;
	private String Tag = getClass().getSimpleName();
	private String packageName = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppContext ac = AppContext.getInstance();
		ac.addActivity(this);
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		addPreferencesFromResource(R.xml.package_option);
		
		cfg_messageMode = (ListPreference) findPreference(getString(R.string.key_push_content));
		cfg_messageMode.setOnPreferenceClickListener(this);

		packageName = getIntent().getStringExtra("package_name");
		setTitle(getIntent().getStringExtra("name"));

		// The key from the XML is replaced before setValue, so the chosen value is stored under a
		// per-package name rather than one key shared by every app.
		cfg_messageMode.setKey(getKey(packageName));
		cfg_messageMode.setValue(AppConfig.getPushContent(
				getApplicationContext(), packageName));
		Log.d(Tag, packageName);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			UIHelper.finish(this);
			break;

		default:
			break;
		}
		return true;
	}

	/**
	 * Does nothing with the click and only reports it as handled.
	 */
	@Override
	public boolean onPreferenceClick(Preference preference) {

		return true;
	}
	
	/**
	 * Prefixes the package name: for package a.b the key is push_content_a.b, and a null package
	 * gives push_content_null.
	 */
	private String getKey(String packageName) {
    	return String.format("push_content_%s", packageName);
    }

	
	//关于百度统计的生命周期管理
	@Override
    public void onResume() {
		Log.w(Tag, "PackageOption.OnResume()");
        super.onResume();
        StatService.onResume(this);
    }
    @Override
    public void onPause() {
    	Log.w(Tag, "PackageOption.onPause()");
        super.onPause();
        StatService.onPause(this);
    }
}
