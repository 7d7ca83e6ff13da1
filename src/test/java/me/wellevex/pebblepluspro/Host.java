package me.wellevex.pebblepluspro;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.ListView;

import java.util.function.BooleanSupplier;

import me.wellevex.pebblepluspro.common.PebbleWatch;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.AppServer;
import standin.PebbleStandIn;

/**
 * The host as the start command has it: the Pebble app installed with its watch connected, the
 * app's server on this machine, and no quiet window, so the time of day changes no result.
 */
public class Host {

	public static AppServer server;

	public static Application up() throws Exception {
		if (server == null) {
			server = new AppServer(0);
			System.setProperty("pebbleplus.host", server.host());
		}
		server.release(1, "1.0", "Installed release", "http://127.0.0.1/none.apk");
		Application app = RuntimeEnvironment.getApplication();
		Robolectric.setupContentProvider(PebbleStandIn.State.class, "com.getpebble.android.provider");
		PebbleStandIn.install(app);
		PackageInfo pebble = new PackageInfo();
		pebble.packageName = "com.getpebble.android";
		shadowOf(app.getPackageManager()).installPackage(pebble);
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString(app.getString(R.string.key_start_time), "00:00")
				.putString(app.getString(R.string.key_end_time), "00:00").commit();
		PebbleWatch.global_ctx = null;
		PebbleWatch.mRunning = false;
		PebbleWatch.mState = -1;
		PebbleWatch.mMessage = null;
		PebbleWatch.mNumber = null;
		return app;
	}

	/** Clicks the preference with this key as a user would, through the screen's list. */
	public static void click(PreferenceActivity activity, String key) {
		ListView list = activity.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (key.equals(((Preference) list.getAdapter().getItem(i)).getKey())) {
				list.performItemClick(null, i, i);
			}
		}
		idle();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds, giving the app's threads time. */
	public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 800 && !condition.getAsBoolean(); i++) {
			Thread.sleep(25);
			idle();
		}
		assertTrue(condition.getAsBoolean());
	}
}
