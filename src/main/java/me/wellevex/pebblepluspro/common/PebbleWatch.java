/*
 * Sends notifications, caller details, call state and music info to a Pebble watch. Simple alerts
 * and music updates go out as broadcast intents. Text messages and incoming calls instead run
 * through a state machine in mMessengerHandlePluspro, which is driven by the static fields
 * mRunning, mMessage, mNumber and mState. A sender method fills those fields and posts
 * WHAT_START_APP. The handler then starts the watch app, sends the mode and steps through the
 * chunks: it advances on arg1 RC_ACK and resends on RC_NACK, and it acts only while mRunning is
 * true.
 */
package me.wellevex.pebblepluspro.common;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.widget.Toast;

import com.getpebble.android.kit.PebbleKit;
import com.getpebble.android.kit.util.PebbleDictionary;

import java.util.HashMap;
import java.util.Map;

import me.wellevex.pebblepluspro.AppConfig;
import me.wellevex.pebblepluspro.model.PebbleMessage;

import org.json.JSONArray;
import org.json.JSONObject;

public class PebbleWatch {
	private static String Tag = PebbleWatch.class.getSimpleName();
	/**
	 * Set from the first caller's context and kept for all later handler sends, since the handler
	 * has no context of its own.
	 */
	public static Context global_ctx = null;

	/********************** Pebble Msg ***********************/
	public static boolean mRunning = false;
	/**
	 * The last call state sent; -1 means none, so the next sendStateToPebble call is never
	 * filtered as a repeat.
	 */
	public static int mState = -1;
	public static String mNumber = null;
	public static PebbleMessage mMessage = null;
	public static int mTimeout = 0;

	/**
	 * The no-argument Handler binds to the Looper of the thread that first initializes this class,
	 * so every step of a transfer runs there, one message at a time.
	 */
	public static final Messenger mMessengerHandlePluspro = new Messenger(
			new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					// Messages arriving after a transfer has finished or failed are dropped here.
					if (!mRunning) {
						Log.d("PB_HANDLER", "Not running.");
						return;
					}
					switch (msg.what) {
					case PbConstants.WHAT_START_APP:

						switch (msg.arg1) {
						case PbConstants.RC_ACK:
							// The watch app is up: text messages move on to chunk sending, and
							// both call modes move on to sending the number first. sendMessage
							// posts back to this same handler.
							Message msg1 = new Message();
							msg1.what = (msg.arg2 == PbConstants.WHAT_START_MSG ? PbConstants.WHAT_SEND_MSG
									: PbConstants.WHAT_SEND_NUMBER);
							msg1.arg1 = PbConstants.RC_NULL;
							sendMessage(msg1);
							break;
						case PbConstants.RC_NULL:
						// Not acknowledged yet: launch the app and send the mode chosen from arg2,
						// with arg2 as the transaction id. For example, arg2 WHAT_START_CALL_ROOT
						// sends PlusproCallRoot under PlusproKey.
						case PbConstants.RC_NACK:
							PebbleKit.startAppOnPebble(global_ctx,
									PbConstants.PRO_UUID);
							PebbleDictionary data = new PebbleDictionary();
							switch (msg.arg2) {
							case PbConstants.WHAT_START_MSG:
								data.addInt32(PbConstants.PlusproKey,
										PbConstants.PlusproMsg);
								break;
							case PbConstants.WHAT_START_CALL:
								data.addInt32(PbConstants.PlusproKey,
										PbConstants.PlusproCall);
								break;
							case PbConstants.WHAT_START_CALL_ROOT:
								data.addInt32(PbConstants.PlusproKey,
										PbConstants.PlusproCallRoot);
								break;
							default:
								data.addInt32(PbConstants.PlusproKey,
										PbConstants.PlusproWait);
								break;
							}
							PebbleKit.sendDataToPebbleWithTransactionId(
									global_ctx, PbConstants.PRO_UUID, data,
									msg.arg2);
							break;
						}

						break;
					case PbConstants.WHAT_SEND_MSG:
					case PbConstants.WHAT_SEND_END:
						// A WHAT_SEND_END step needs no follow-up, because the state was already
						// cleared when the end marker went out.
						if (msg.what == PbConstants.WHAT_SEND_END) {
							break;
						}
						if (mMessage == null) {
							Log.d("PB_HANDLER", "Message is null.");
							mRunning = false;
							mNumber = null;
							break;
						}

						switch (msg.arg1) {
						// Both RC_ACK and the first RC_NULL advance through hasMore(); when
						// nothing is left, TupleKeyEnd is sent and the state is cleared. RC_NACK
						// skips hasMore(), so the same dict is sent again below.
						case PbConstants.RC_ACK:
						case PbConstants.RC_NULL:
							if (!mMessage.hasMore()) {
								PebbleDictionary data = new PebbleDictionary();
								data.addUint32(PbConstants.TupleKeyEnd, 1);
								Log.d("PB_HANDLER", "Send Message finished.");
								PebbleKit
										.sendDataToPebbleWithTransactionId(
												global_ctx,
												PbConstants.PRO_UUID, data,
												PbConstants.WHAT_SEND_END);

								mRunning = false;
								mMessage = null;
								mNumber = null;
								return;
							}
							break;
						}
						Log.d("PB_HANDLER", String.format("rIndex %d , rOffset %d",
								mMessage.rIndex,mMessage.rOffset));
						PebbleKit.sendDataToPebbleWithTransactionId(
								global_ctx, PbConstants.PRO_UUID, mMessage.dict,
								PbConstants.WHAT_SEND_MSG);
						break;
					case PbConstants.WHAT_SEND_STATE:
						break;
					case PbConstants.WHAT_SEND_CALL:
					case PbConstants.WHAT_SEND_NUMBER:
						// A call transfer needs both the caller text and the number.
						if (mMessage == null || mNumber == null) {
							Log.d("PB_HANDLER", "Message or Number is null.");
							mRunning = false;
							mNumber = null;
							break;
						}
						switch (msg.arg1) {
						case PbConstants.RC_NACK:
						case PbConstants.RC_NULL:
							// First call step: the number goes out together with TupleKeyReset,
							// under transaction id WHAT_SEND_NUMBER.
							if (msg.what == PbConstants.WHAT_SEND_NUMBER) {
								PebbleDictionary dict = new PebbleDictionary();
								dict.addUint32(PbConstants.TupleKeyReset, 1);
								dict.addString(PbConstants.TupleKeyNumber,
										mNumber);
								PebbleKit.sendDataToPebbleWithTransactionId(
										global_ctx, PbConstants.PRO_UUID, dict,
										PbConstants.WHAT_SEND_NUMBER);
								break;
							}

							if (msg.what == PbConstants.WHAT_SEND_CALL) {
								// Called for its side effect of preparing the first chunk in dict;
								// the result is not used. A NACK resends the current chunk.
								if (msg.arg1 == PbConstants.RC_NULL) {
									mMessage.hasMore();
								}
								// The reset flag already went out with the number, so it is
								// stripped from each chunk before the chunk is sent.
								if (mMessage.dict
										.contains(PbConstants.TupleKeyReset)) {
									mMessage.dict
											.remove(PbConstants.TupleKeyReset);
								}
								Log.d("PB_HANDLER",
										String.format("rIndex %d , rOffset %d",
												mMessage.rIndex,
												mMessage.rOffset));
								PebbleKit.sendDataToPebbleWithTransactionId(
										global_ctx, PbConstants.PRO_UUID,
										mMessage.dict, PbConstants.WHAT_SEND_CALL);
								break;
							}
						// Both branches above break, so only RC_ACK reaches this point. After the
						// number, chunk sending starts with RC_NULL; after a chunk, the next one
						// is sent.
						case PbConstants.RC_ACK:

							if (msg.what == PbConstants.WHAT_SEND_NUMBER) {
								Message msg1 = new Message();
								msg1.what = PbConstants.WHAT_SEND_CALL;
								msg1.arg1 = PbConstants.RC_NULL;
								sendMessage(msg1);
								break;
							}

							if (msg.what == PbConstants.WHAT_SEND_CALL) {
								// Unlike the text path, the end of the caller text sends no
								// TupleKeyEnd; the state is simply cleared.
								if (!mMessage.hasMore()) {
									mRunning = false;
									mMessage = null;
									mNumber = null;
									break;
								}
								if (mMessage.dict
										.contains(PbConstants.TupleKeyReset)) {
									mMessage.dict
											.remove(PbConstants.TupleKeyReset);
								}
								Log.d("PB_HANDLER",
										String.format("rIndex %d , rOffset %d",
												mMessage.rIndex,
												mMessage.rOffset));
								PebbleKit.sendDataToPebbleWithTransactionId(
										global_ctx, PbConstants.PRO_UUID,
										mMessage.dict, PbConstants.WHAT_SEND_CALL);
								break;
							}
							break;
						}
						break;
					}
				}
			});

	/**
	 * Uses the watch's own notification broadcast and bypasses the handler; the notificationData
	 * extra is a JSON array holding one object with the title and body.
	 */
	public static void sendAlertToPebble(Context context, String title,
			String body) {
		if (!PebbleKit.isWatchConnected(context)) {
			Log.d(Tag, "your pebble is not connected!");
			return;
		}

		final Intent i = new Intent(Constants.PEBBLE_SEND_NOTIFICATION);

		final Map<String, String> data = new HashMap<String, String>();
		data.put("title", title);
		data.put("body", body);
		final JSONObject jsonData = new JSONObject(data);
		final String notificationData = new JSONArray().put(jsonData)
				.toString();

		i.putExtra("messageType", Constants.PEBBLE_ALERT);
		i.putExtra("sender", Constants.PEBBLE_SENDER);
		i.putExtra("notificationData", notificationData);

		context.sendBroadcast(i);
	}

	@SuppressWarnings("deprecation")
	public static void sendAlertToPebble(Context context, String title,
			String body, boolean flg) {
		try {
			if (!PebbleKit.isWatchConnected(context)) {
				Log.d(Tag, "your pebble is not connected!");
				return;
			}

			if (global_ctx == null) global_ctx = context;
			mRunning = true;
			// The text is built as "[title]:body", e.g. "[SMS]:hi", and replaces any transfer
			// already in progress.
			mMessage = PebbleMessage.fromUnicodeString(context,
					String.format("[%s]:%s", title, body));
			mTimeout = 0;
			Message msg = new Message();
			msg.what = PbConstants.WHAT_START_APP;
			msg.arg1 = PbConstants.RC_NULL;
			msg.arg2 = PbConstants.WHAT_START_MSG;
			// Starts the state machine at WHAT_START_APP with RC_NULL, so the handler launches the
			// app in message mode.
			mMessengerHandlePluspro.send(msg);
		} catch (RemoteException e) {
			// The handler will not run this transfer, so the flag is reset here.
			mRunning = false;
		}
	}

	@SuppressWarnings("deprecation")
	public static void sendRingingToPebble(Context context, String number,
			String callerId) {
		try {
			if (!PebbleKit.isWatchConnected(context)) {
				Log.d(Tag, "your pebble is not connected!");
				return;
			}
			
			// The gates run in order and any failing one drops the call: isDoNotDisturb returning
			// false, the screen being on without always-send, calls not being selected, or a push
			// mode other than DEFAULT.
			if (!AppConfig.isDoNotDisturb(context)) {
				Log.d(Tag,"is quiet time.");
				return;
			}

			if (!AppConfig.isAlwaysSend(context)
					&& AppConfig.isScreenOn(context)) {
				Log.d(Tag, "not is always send, is screen on.");
				return;
			}

			if (!AppConfig.isSelectedCall(context)) {
				Log.d(Tag, "call not selected");
				return;
			}
			
			if (AppConfig.getPushMode(context)!=Constants.PUSH.DEFAULT) {
				Log.d(Tag, "Push mode not is default");
				return;
			}

			if (global_ctx == null) global_ctx = context;
			// A repeat ring for the number already being sent is ignored while that transfer runs,
			// so the watch is not reset in the middle of it.
			if (mRunning && mNumber != null && mNumber.equals(number)) {
				Log.d(Tag, "忽略第二次发送数据");
				return;
			}
			mRunning = true;
			mMessage = PebbleMessage.fromUnicodeString(context, callerId);
			mNumber = number;
			// Resetting mState lets the first state of this call pass the repeat check in
			// sendStateToPebble.
			mState = -1;
			mTimeout = 0;
			Message msg = new Message();
			msg.what = PbConstants.WHAT_START_APP;
			msg.arg1 = PbConstants.RC_NULL;
			// Root mode picks a different watch mode, but the handler still sends the number
			// first, as for a plain call.
			msg.arg2 = (AppConfig.isOpenRootMode(context) ? PbConstants.WHAT_START_CALL_ROOT
					: PbConstants.WHAT_START_CALL);
			mMessengerHandlePluspro.send(msg);
		} catch (RemoteException e) {
			mRunning = false;
		}
	}

	public static void sendStateToPebble(Context context, int state) {
		if (!PebbleKit.isWatchConnected(context)) {
			Log.d(Tag, "your pebble is not connected!");
			return;
		}

		// Only changes are sent: two updates with the same value in a row send just the first.
		if (mState == state) {
			Log.d(Tag, "Repetition of the state : " + state);
			return;
		}
		mState = state;
		PebbleDictionary data = new PebbleDictionary();
		data.addInt32(PbConstants.TupleKeyCallState, state);
		// Uses the caller's context rather than global_ctx, and does not depend on the handler,
		// which does nothing for WHAT_SEND_STATE.
		PebbleKit.sendDataToPebbleWithTransactionId(context,
				PbConstants.PRO_UUID, data, PbConstants.WHAT_SEND_STATE);
	}

	public static void sendMusicUpdateToPebble(Context context, String artist,
			String album, String track) {
		if (!PebbleKit.isWatchConnected(context)) {
			Log.d(Tag, "your pebble is not connected!");
			return;
		}

		Intent i = new Intent(Constants.PEBBLE_NOW_PLAYING);

		// Information about the current track
		i.putExtra("artist", artist);
		i.putExtra("album", album);
		i.putExtra("track", track);

		context.sendBroadcast(i);
	}

	public static void uploadResourcesToPebble(Context context, String url) {
		uploadResourcesToPebble(context, Uri.parse(url));
	}

	public static void uploadResourcesToPebble(Context context, Uri uri) {
		Intent upload = new Intent(Intent.ACTION_VIEW);
		upload.setType("application/octet-stream");
		upload.setData(uri);

		// Hand the resource over to Pebble's UpdateActivity
		ComponentName distantActivity = new ComponentName(
				Constants.PEBBLE_LAUNCH_COMPONENT,
				Constants.PEBBLE_UPLOAD_ACTIVITY);
		// The explicit component sends the octet-stream URI straight to the Pebble app's update
		// activity, instead of letting the system pick one.
		upload.setComponent(distantActivity);
		context.startActivity(upload);
	}

	// --------------Test-----------------

	@SuppressWarnings("deprecation")
	public static void sendTestAlertToPebble(Context context, String title,
			String body, boolean flg) {
		// Follows the same flow as the four-argument sendAlertToPebble, but also shows a Toast
		// when the watch is not connected.
		try {
			if (!PebbleKit.isWatchConnected(context)) {
				Toast.makeText(context, "your pebble is not connected!",
						Toast.LENGTH_SHORT).show();
				Log.d(Tag, "your pebble is not connected!");
				return;
			}
			
			if (global_ctx == null) global_ctx = context;
			mRunning = true;
			mMessage = PebbleMessage.fromUnicodeString(context,
					String.format("[%s]:%s", title, body));
			mTimeout = 0;
			Message msg = new Message();
			msg.what = PbConstants.WHAT_START_APP;
			msg.arg1 = PbConstants.RC_NULL;
			msg.arg2 = PbConstants.WHAT_START_MSG;
			mMessengerHandlePluspro.send(msg);
		} catch (RemoteException e) {
			mRunning = false;
		}
	}

	@SuppressWarnings("deprecation")
	public static void sendTestRingingToPebble(Context context, String number,
			String callerId) {
		// Like sendRingingToPebble without the quiet-time, screen, selection and push-mode gates,
		// so only the connection check and the repeat-number check apply.
		try {
			if (!PebbleKit.isWatchConnected(context)) {
				Toast.makeText(context, "your pebble is not connected!",
						Toast.LENGTH_SHORT).show();
				Log.d(Tag, "your pebble is not connected!");
				return;
			}
			
			if (global_ctx == null) global_ctx = context;
			if (mRunning && mNumber != null && mNumber.equals(number)) {
				Log.d(Tag, "忽略第二次发送数据");
				return;
			}
			mRunning = true;
			mMessage = PebbleMessage.fromUnicodeString(context, callerId);
			mNumber = number;
			mState = -1;
			mTimeout = 0;
			Message msg = new Message();
			msg.what = PbConstants.WHAT_START_APP;
			msg.arg1 = PbConstants.RC_NULL;
			msg.arg2 = (AppConfig.isOpenRootMode(context) ? PbConstants.WHAT_START_CALL_ROOT
					: PbConstants.WHAT_START_CALL);
			mMessengerHandlePluspro.send(msg);
		} catch (RemoteException e) {
			mRunning = false;
		}
	}
}
