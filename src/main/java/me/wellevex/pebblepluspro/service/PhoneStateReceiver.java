package me.wellevex.pebblepluspro.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import me.wellevex.pebblepluspro.AppConfig;
import me.wellevex.pebblepluspro.common.Log;
import me.wellevex.pebblepluspro.common.PbConstants;
import me.wellevex.pebblepluspro.common.PebbleWatch;

/**
 * Passes call states to the watch: a ringing call with its number and caller id, then off-hook
 * and idle as call states.
 */
public class PhoneStateReceiver extends BroadcastReceiver {

	private String Tag = getClass().getSimpleName();

	@SuppressWarnings("deprecation")
	@Override
	public void onReceive(Context context, Intent intent) {
		String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
		Log.d(Tag, "phone state : " + state);
		// With calls not selected the watch hears of no call at all.
		if (!AppConfig.isSelectedCall(context)) {
			return;
		}
		if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
			String number = intent
					.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
			// Newer systems also send the ringing state once without the number; only the
			// broadcast carrying it is forwarded.
			if (number == null) {
				Log.d(Tag, "ringing without number.");
				return;
			}
			PebbleWatch.sendRingingToPebble(context, number,
					getCallerId(context, number));
		} else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
			PebbleWatch.sendStateToPebble(context, PbConstants.CallStateOffhook);
		} else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
			PebbleWatch.sendStateToPebble(context, PbConstants.CallStateIdle);
		}
	}

	/**
	 * The contact's display name for the number, or the number itself when no contact matches or
	 * the lookup fails.
	 */
	private String getCallerId(Context context, String number) {
		String callerId = number;
		Cursor cursor = null;
		try {
			Uri uri = Uri.withAppendedPath(
					ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
					Uri.encode(number));
			cursor = context.getContentResolver().query(uri,
					new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME },
					null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				String name = cursor.getString(0);
				if (name != null && name.length() > 0) {
					callerId = name;
				}
			}
		} catch (Exception e) {
			Log.d(Tag, "caller id lookup failed: " + e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return callerId;
	}
}
