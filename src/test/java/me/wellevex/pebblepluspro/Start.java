/*
 * Runs the launcher screen once after Host.up and prints its title, the preference tree and any
 * showing dialog or latest toast, for reading in the console rather than asserting.
 */
package me.wellevex.pebblepluspro;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.Preference;
import android.preference.PreferenceGroup;

import me.wellevex.pebblepluspro.ui.Setting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command: launches the launcher screen Setting in Robolectric with the stand-ins of
 * stubs/ up and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void show() throws Exception {
		Host.up();
		Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
		// The sleep lets background checks started by the screen answer before idling delivers
		// their results.
		Thread.sleep(1000);
		Host.idle();
		System.out.println("== " + setting.getTitle());
		print(setting.getPreferenceScreen(), "");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("Dialog: " + shadowOf(dialog).getTitle() + " "
					+ shadowOf(dialog).getMessage());
		}
		if (ShadowToast.getLatestToast() != null) {
			System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
		}
	}

	/**
	 * Recurses into groups with two more spaces of indent per level; summaries appear when set,
	 * and [disabled] marks only entries that are not groups.
	 */
	private static void print(PreferenceGroup group, String indent) {
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			Preference p = group.getPreference(i);
			System.out.println(indent + "- " + p.getTitle() + (p.getSummary() == null ? "" : " ("
					+ p.getSummary() + ")") + (p.isEnabled() || p instanceof PreferenceGroup ? "" : " [disabled]"));
			if (p instanceof PreferenceGroup) {
				print((PreferenceGroup) p, indent + "  ");
			}
		}
	}
}
