/*
 * Stand-in for the Pebble phone app and its watch, for the host (Robolectric) runs; there is no
 * real watch. State answers PebbleKit's state query; Watch takes the START and SEND broadcasts
 * that PebbleKit sends, records them and answers each SEND with an ACK (or a NACK while nacks > 0);
 * sendFindMyPhone plays the watch's find-my-phone app asking the phone to ring.
 */
package standin;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.getpebble.android.kit.util.PebbleDictionary;

import java.util.ArrayList;
import java.util.List;

import me.wellevex.pebblepluspro.common.PbConstants;

import org.json.JSONException;

public class PebbleStandIn {

	private static final String ACTION_START = "com.getpebble.action.app.START";
	private static final String ACTION_SEND = "com.getpebble.action.app.SEND";
	private static final String ACTION_ACK = "com.getpebble.action.app.RECEIVE_ACK";
	private static final String ACTION_NACK = "com.getpebble.action.app.RECEIVE_NACK";
	private static final String ACTION_RECEIVE = "com.getpebble.action.app.RECEIVE";

	/** Transaction id of the find-my-phone request; PebbleKit.sendAckToPebble wants 0..255. */
	private static final int FIND_MP_TRANSACTION = 1;

	public static boolean connected = true;
	public static int nacks = 0;
	public static final List<PebbleDictionary> sent = new ArrayList<PebbleDictionary>();
	public static final List<Integer> transactions = new ArrayList<Integer>();
	public static int starts = 0;

	/**
	 * PebbleKit (isWatchConnected, areAppMessagesSupported, getWatchFWVersion...) queries
	 * content://com.getpebble.android.provider.basalt/state first and falls back to
	 * content://com.getpebble.android.provider/state when that gives no cursor or a first column
	 * other than 1. It reads the first row by column index: 0 connected, 1 app messages supported,
	 * 2 data logging supported, 3/4/5 firmware major/minor/point, 6 firmware tag. Registering this
	 * provider under com.getpebble.android.provider alone is enough: with no provider for the
	 * basalt authority that query returns null and PebbleKit asks the primary one.
	 */
	public static class State extends ContentProvider {

		private static final String[] COLUMNS = { "connected", "app_msg_supported",
				"data_logging_supported", "fw_major", "fw_minor", "fw_point", "fw_tag" };

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection,
				String[] selectionArgs, String sortOrder) {
			MatrixCursor cursor = new MatrixCursor(COLUMNS);
			cursor.addRow(new Object[] { connected ? 1 : 0, 1, 1, 3, 12, 3, "v3.12.3" });
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	/**
	 * The watch: counts START, records each SEND (uuid, transaction_id, msg_data = the
	 * dictionary's JSON) and answers it with RECEIVE_ACK or RECEIVE_NACK carrying transaction_id,
	 * the one extra PebbleKit's PebbleAckReceiver and PebbleNackReceiver read.
	 */
	public static class Watch extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (ACTION_START.equals(intent.getAction())) {
				starts++;
				return;
			}
			if (!ACTION_SEND.equals(intent.getAction())) {
				return;
			}
			int transactionId = intent.getIntExtra("transaction_id", -1);
			try {
				sent.add(PebbleDictionary.fromJson(intent.getStringExtra("msg_data")));
			} catch (JSONException e) {
				throw new IllegalArgumentException("bad msg_data from PebbleKit", e);
			}
			transactions.add(transactionId);
			Intent answer = new Intent(nacks > 0 ? ACTION_NACK : ACTION_ACK);
			if (nacks > 0) {
				nacks--;
			}
			answer.putExtra("transaction_id", transactionId);
			context.sendBroadcast(answer);
		}
	}

	/**
	 * Resets the recorded state and registers a watch for START and SEND; call once per test.
	 */
	public static void install(Context context) {
		connected = true;
		nacks = 0;
		sent.clear();
		transactions.clear();
		starts = 0;
		IntentFilter filter = new IntentFilter(ACTION_START);
		filter.addAction(ACTION_SEND);
		context.registerReceiver(new Watch(), filter, Context.RECEIVER_EXPORTED);
	}

	/**
	 * The watch's find-my-phone app asks the phone to ring: RECEIVE with uuid, transaction_id and
	 * msg_data, the extras PebbleKit's PebbleDataReceiver reads. AppContext reads the value with
	 * getUnsignedIntegerAsLong, which takes only an unsigned tuple (a signed one throws
	 * PebbleDictTypeException), so it goes as addUint8.
	 */
	public static void sendFindMyPhone(Context context) {
		PebbleDictionary data = new PebbleDictionary();
		data.addUint8(PbConstants.FIND_MP_KEY, (byte) PbConstants.FIND_MP_VAL);
		Intent intent = new Intent(ACTION_RECEIVE);
		intent.putExtra("uuid", PbConstants.FINDMYPHONE_UUID);
		intent.putExtra("transaction_id", FIND_MP_TRANSACTION);
		intent.putExtra("msg_data", data.toJsonString());
		context.sendBroadcast(intent);
	}
}
