package me.wellevex.pebblepluspro.adapter;

import android.graphics.drawable.Drawable;

/**
 * One row of the app list: label, package, icon, whether it is ticked and how many notifications
 * it has sent so far.
 */
public class PackageItem {

	private String name;
	private String packageName;
	private Drawable icon;
	private boolean checked;
	private int cnt;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public Drawable getIcon() {
		return icon;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public int getCnt() {
		return cnt;
	}

	public void setCnt(int cnt) {
		this.cnt = cnt;
	}
}
