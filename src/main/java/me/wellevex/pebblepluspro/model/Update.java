/*
 * Extends Result with the version fields from the server's update answer. AppContext.checkVersion
 * builds one only when the code is 0, and UIHelper.showUpdateDialog reads versionName, notes and
 * downloadUrl from it.
 */
package me.wellevex.pebblepluspro.model;

/**
 * The newest release that the app server offers.
 */
public class Update extends Result {

	private static final long serialVersionUID = 1L;

	private int versionCode;
	private String versionName;
	private String notes;
	private String downloadUrl;

	public Update(int code, String message, int versionCode, String versionName, String notes,
			String downloadUrl) {
		super(code, message);
		this.versionCode = versionCode;
		this.versionName = versionName;
		this.notes = notes;
		this.downloadUrl = downloadUrl;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public String getVersionName() {
		return versionName;
	}

	public String getNotes() {
		return notes;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	@Override
	public String toString() {
		// Leaves out code, message and notes.
		return String.format("Update{versionCode=%d, versionName=%s, url=%s}", versionCode,
				versionName, downloadUrl);
	}
}
