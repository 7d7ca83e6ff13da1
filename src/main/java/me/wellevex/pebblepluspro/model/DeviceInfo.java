/*
 * Gathers a snapshot of the handset: the device id and SIM operator from TelephonyManager, the
 * model and OS versions from android.os.Build, the default locale, and the app's own versionCode
 * from PackageManager. The Context constructor fills all nine fields at once through the setters,
 * while the no-argument constructor leaves them null for callers that set them one by one.
 * toString renders only the app version, model, locale and SDK and release versions, leaving the
 * device id, MAC address and SIM operator out.
 */
package me.wellevex.pebblepluspro.model;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import java.util.Locale;

public class DeviceInfo {

	private String _imei;
	private String _model;
	private String _mac_address;
	private String _language;
	private String _country;
	private String _sim_operator;
	private String _sdk_version;
	private String _release_version;
	private String _app_version;

	public DeviceInfo() {

	}

	public DeviceInfo(Context context) {

		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);

		setImei(tm.getDeviceId());
		// The MAC address is not read from the device; it is set to an empty string so the field
		// is non-null.
		setMacAddress("");
		setModel(android.os.Build.MODEL);
		setLanguage(Locale.getDefault().getLanguage());
		setCountry(Locale.getDefault().getCountry());
		setSimOperator(tm.getSimOperator());
		setSdkVersion(String.valueOf(android.os.Build.VERSION.SDK_INT));
		setReleaseVersion(android.os.Build.VERSION.RELEASE);

		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			// This is the integer versionCode, not the versionName string; if the package cannot
			// be found the version falls back to "0".
			setAppVersion(String.valueOf(packageInfo.versionCode));
		} catch (PackageManager.NameNotFoundException e) {
			setAppVersion(String.valueOf(0));
		}

	}

	public String getImei() {
		return _imei;
	}

	public void setImei(String _imei) {
		this._imei = _imei;
	}

	public String getMacAddress() {
		return _mac_address;
	}

	public void setMacAddress(String _mac_address) {
		this._mac_address = _mac_address;
	}

	public String getModel() {
		return _model;
	}

	public void setModel(String _model) {
		this._model = _model;
	}

	public String getLanguage() {
		return _language;
	}

	public void setLanguage(String _language) {
		this._language = _language;
	}

	public String getCountry() {
		return _country;
	}

	public void setCountry(String _country) {
		this._country = _country;
	}

	public String getSimOperator() {
		return _sim_operator;
	}

	public void setSimOperator(String _sim_operator) {
		this._sim_operator = _sim_operator;
	}

	public String getSdkVersion() {
		return _sdk_version;
	}

	public void setSdkVersion(String _sdk_version) {
		this._sdk_version = _sdk_version;
	}

	public String getReleaseVersion() {
		return _release_version;
	}

	public void setReleaseVersion(String _release_version) {
		this._release_version = _release_version;
	}

	public String getAppVersion() {
		return _app_version;
	}

	public void setAppVersion(String _app_version) {
		this._app_version = _app_version;
	}

	@Override
	public String toString() {

		// Each line is tab-indented, with its label padded to a fixed width so the values line up,
		// and ends with a newline.
		String ret = "";

		ret += String.format("\tplusver         : %s\n", getAppVersion());
		ret += String.format("\tmodel           : %s\n", getModel());
		ret += String.format("\tlanguage        : %s, %s\n", getLanguage(),
				getCountry());
		ret += String.format("\tsdk_version     : %s\n", getSdkVersion());
		ret += String.format("\trelease_version : %s\n", getReleaseVersion());

		return ret;

	}

}
