/*
 * Application subclass that sets up file logging and registers the watch receivers at start. It
 * also keeps a stack of open activities and makes blocking JSON requests to the app's server.
 * onCreate stores the singleton first, so getInstance returns null before it runs. ACK and NACK
 * callbacks become Messages sent to PebbleWatch's messenger, and the find-my-phone request
 * launches FindMyPhone. checkVersion and checkLicense share request, which blocks on the network;
 * UIHelper.showLicenseDialog calls checkLicense on a worker thread.
 */
package me.wellevex.pebblepluspro;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Message;
import android.os.RemoteException;

import com.getpebble.android.kit.PebbleKit;
import com.getpebble.android.kit.util.PebbleDictionary;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Stack;

import me.wellevex.pebblepluspro.common.PbConstants;
import me.wellevex.pebblepluspro.common.PebbleWatch;
import me.wellevex.pebblepluspro.model.DeviceInfo;
import me.wellevex.pebblepluspro.model.Result;
import me.wellevex.pebblepluspro.model.URLs;
import me.wellevex.pebblepluspro.model.Update;
import me.wellevex.pebblepluspro.ui.FindMyPhone;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The application: keeps the open screens, talks to the app's server and hands the watch's
 * answers on to PebbleWatch.
 */
public class AppContext extends Application {

	/**
	 * Set in onCreate; UIHelper reaches the application through getInstance.
	 */
	private static AppContext instance;
	/**
	 * Filled by addActivity and emptied by finishActivity and AppExit; an activity that was never
	 * added is finished but not tracked.
	 */
	private final Stack<Activity> activityStack = new Stack<Activity>();

	public static AppContext getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// Without mounted external storage no file appender is added; a failed appender is only
		// printed and the app still starts.
		if (AppConfig.storageState()) {
			try {
				Logger root = Logger.getRootLogger();
				// The true argument appends to an existing log file instead of truncating it.
				root.addAppender(new FileAppender(new PatternLayout("%d %-5p %m%n"),
						AppConfig.getLogFilePath(), true));
				root.setLevel(Level.DEBUG);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		registerWatchHandlers();
	}

	/**
	 * The watch's ACKs and NACKs go to PebbleWatch's handler with the transaction id as what; the
	 * start ids arrive as WHAT_START_APP with the id in arg2. The find-my-phone app's request
	 * starts FindMyPhone.
	 */
	private void registerWatchHandlers() {
		PebbleKit.registerReceivedAckHandler(this, new PebbleKit.PebbleAckReceiver(
				PbConstants.PRO_UUID) {
			@Override
			public void receiveAck(Context context, int transactionId) {
				handOn(transactionId, PbConstants.RC_ACK);
			}
		});
		PebbleKit.registerReceivedNackHandler(this, new PebbleKit.PebbleNackReceiver(
				PbConstants.PRO_UUID) {
			@Override
			public void receiveNack(Context context, int transactionId) {
				handOn(transactionId, PbConstants.RC_NACK);
			}
		});
		PebbleKit.registerReceivedDataHandler(this, new PebbleKit.PebbleDataReceiver(
				PbConstants.FINDMYPHONE_UUID) {
			@Override
			public void receiveData(Context context, int transactionId, PebbleDictionary data) {
				// The ACK is sent before the data is inspected, so the watch gets it even for an
				// unknown value.
				PebbleKit.sendAckToPebble(context, transactionId);
				// The getter can return null when the key is absent, which is why the value is
				// null-checked before it is compared.
				Long value = data.getUnsignedIntegerAsLong(PbConstants.FIND_MP_KEY);
				if (value != null && value == PbConstants.FIND_MP_VAL) {
					Intent intent = new Intent(context, FindMyPhone.class);
					// The receiver's context is not an Activity, so starting an activity from it
					// needs FLAG_ACTIVITY_NEW_TASK.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
				}
			}
		});
	}

	private static void handOn(int transactionId, int rc) {
		Message msg = Message.obtain();
		msg.what = transactionId;
		// Example: an ACK whose id equals WHAT_START_CALL leaves with what = WHAT_START_APP, arg2
		// = WHAT_START_CALL and arg1 = RC_ACK. Any other id stays in what, and arg2 is not set.
		if (transactionId == PbConstants.WHAT_START_MSG
				|| transactionId == PbConstants.WHAT_START_CALL
				|| transactionId == PbConstants.WHAT_START_CALL_ROOT) {
			msg.what = PbConstants.WHAT_START_APP;
			msg.arg2 = transactionId;
		}
		msg.arg1 = rc;
		try {
			PebbleWatch.mMessengerHandlePluspro.send(msg);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public void addActivity(Activity activity) {
		activityStack.add(activity);
	}

	public void finishActivity(Activity activity) {
		// remove does nothing for an activity that is not on the stack; finish runs either way.
		activityStack.remove(activity);
		activity.finish();
	}

	/**
	 * Closes every screen of the app.
	 */
	public void AppExit() {
		// Popping finishes the activities from the most recently added down.
		while (!activityStack.isEmpty()) {
			activityStack.pop().finish();
		}
	}

	public boolean isNetworkConnected() {
		NetworkInfo ni = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		return ni != null && ni.isConnected();
	}

	public DeviceInfo getDeviceInfo() {
		return new DeviceInfo(this);
	}

	public PackageInfo getPackageInfo() {
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			// An empty PackageInfo has a null versionName, which showAboutDialog then formats.
			return new PackageInfo();
		}
	}

	/**
	 * Asks the app's server for its newest release: an Update, or the Result of a server error.
	 */
	public Result checkVersion() throws AppException {
		JSONObject json = request(URLs.UPDATE_VERSION, null);
		// A missing code reads as -1 and, like any non-zero code, comes back as a plain Result.
		int code = json.optInt("code", -1);
		if (code != 0) {
			return new Result(code, json.optString("message"));
		}
		// Only code 0 yields an Update, so callers must check for that subtype before reading
		// version fields. Missing fields read as 0 or empty strings.
		return new Update(code, json.optString("message"), json.optInt("versionCode"),
				json.optString("versionName"), json.optString("notes"), json.optString("url"));
	}

	/**
	 * Sends a licence key to the app's server; code 0 means it accepts the key.
	 */
	public Result checkLicense(String key) throws AppException {
		try {
			// URLEncoder.encode declares UnsupportedEncodingException, an IOException, which is
			// wrapped like request's own failures.
			JSONObject json = request(URLs.LICENSE, "key=" + URLEncoder.encode(key, "UTF-8"));
			return new Result(json.optInt("code", -1), json.optString("message"));
		} catch (IOException e) {
			throw new AppException(e);
		}
	}

	private static JSONObject request(String url, String post) throws AppException {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// 10,000 ms is allowed for connecting and 10,000 ms for each read.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			// Setting doOutput turns the request into a POST; with post null it stays a GET.
			if (post != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = conn.getOutputStream();
				out.write(post.getBytes("UTF-8"));
				out.close();
			}
			// For an HTTP error status getInputStream throws IOException, so error pages surface
			// as AppException rather than as JSON.
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			// read returns -1 at end of stream, which ends the loop; the whole body is buffered
			// before it is decoded as UTF-8.
			for (int n; (n = in.read(buf)) > 0;) {
				body.write(buf, 0, n);
			}
			in.close();
			return new JSONObject(body.toString("UTF-8"));
		} catch (IOException e) {
			throw new AppException(e);
		} catch (JSONException e) {
			throw new AppException(e);
		} finally {
			if (conn != null) {
				// Runs on success and on every failure after the connection object was created.
				conn.disconnect();
			}
		}
	}
}
