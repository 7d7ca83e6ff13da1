/*
 * Checks what PebbleWatch puts on the wire and how the phone-side screens react, through
 * PebbleStandIn's list of sent dictionaries. Alerts are rendered to a bitmap and sent in chunks;
 * rebuild reassembles the chunks and glyph compares pixel rows with expected font glyphs, while
 * nackAfter makes the watch refuse one message so resends show up. Other tests cover find-my-phone
 * ringing, the Debug screen's buttons and the public broadcast and bitmap helpers. SENT is a
 * shared static list, so tests clear it before counting.
 */
package me.wellevex.pebblepluspro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.graphics.*;
import android.media.*;
import android.net.Uri;
import android.os.*;
import android.preference.PreferenceManager;

import com.getpebble.android.kit.util.PebbleDictionary;

import java.io.*;
import java.util.*;

import me.wellevex.pebblepluspro.common.Log;
import me.wellevex.pebblepluspro.common.PebbleWatch;
import me.wellevex.pebblepluspro.model.*;
import me.wellevex.pebblepluspro.ui.Debug;
import me.wellevex.pebblepluspro.ui.FindMyPhone;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import standin.PebbleStandIn;

@RunWith(RobolectricTestRunner.class)
public class WatchTest {
	static final List<PebbleDictionary> SENT = PebbleStandIn.sent;

	static long in(int i, int key) {
		return SENT.get(i).getInteger(key);
	}

	static long un(int i, int key) {
		return SENT.get(i).getUnsignedIntegerAsLong(key);
	}

	static SharedPreferences.Editor prefs(Application app) {
		return PreferenceManager.getDefaultSharedPreferences(app).edit();
	}

	/**
	 * Runs main-looper tasks one at a time until n dictionaries are out, then arms a single
	 * refusal and lets the rest run, so the dictionary after the nth is refused and sent again, as
	 * SENT(1) and SENT(2) match after nackAfter(1).
	 */
	static void nackAfter(int n) {
		while (SENT.size() < n)
			shadowOf(Looper.getMainLooper()).runOneTask();
		PebbleStandIn.nacks = 1;
		Host.idle();
	}

	/** The watch's bitmap: each chunk's 242 bytes at its 241 offset. */
	static byte[] rebuild() {
		// Filled with -1 so bytes that no chunk covers read as all bits set, which glyph treats as
		// no ink; rows are 20 bytes wide, as glyph and alert index them.
		byte[] b = new byte[5480];
		Arrays.fill(b, (byte) -1);
		for (PebbleDictionary d : SENT)
			if (d.contains(242))
				System.arraycopy(d.getBytes(242), 0, b, d.getUnsignedIntegerAsLong(241).intValue(), 80);
		return b;
	}

	/** Unifont glyph (ink 1, leftmost pixel high bit) vs watch bitmap (ink 0, leftmost low bit). */
	static void glyph(byte[] b, int row, int col, String hex) {
		// w is the glyph width in pixels: 16 rows of w bits take 4w hex digits, so 32 digits give
		// an 8-pixel glyph and 64 give 16; col counts bytes, so each 8 pixels move one byte along
		// the row.
		int w = hex.length() / 4;
		for (int y = 0; y < 16; y++) {
			int v = Integer.parseInt(hex.substring(y * w / 4, (y + 1) * w / 4), 16);
			for (int x = 0; x < w; x++)
				assertEquals((v >> (w - 1 - x) & 1) == 1, (b[(row + y) * 20 + col + x / 8] >> (x % 8) & 1) == 0);
		}
	}

	/**
	 * Sends an alert titled A and renders "[A]:" plus the body for comparison; the frame is chunks
	 * + 2 dictionaries, key 0 is 1 on the first, the second carries the height under 240 and the
	 * third doesn't, and the last has 244 set to 1.
	 */
	static byte[] alert(Application app, String body, int chunks) {
		SENT.clear();
		PebbleWatch.sendAlertToPebble(app, "A", body, true);
		Host.idle();
		PebbleMessage m = PebbleMessage.fromUnicodeString(app, "[A]:" + body);
		assertEquals(chunks + 2, SENT.size());
		assertEquals(1L, in(0, 0));
		assertEquals(m.height, un(1, 240));
		assertFalse(SENT.get(2).contains(240));
		assertEquals(1L, un(chunks + 1, 244));
		byte[] b = rebuild();
		// The first height × 20 bytes of the rebuilt bitmap must equal the rendered message; the
		// two glyph checks pin the first two 8-pixel cells of the prefix.
		assertTrue(Arrays.equals(b, 0, m.height * 20, m.data, 0, m.height * 20));
		glyph(b, 0, 0, "0000000E080808080808080808080E00");
		glyph(b, 0, 1, "0000000018242442427E424242420000");
		return b;
	}

	@Test
	public void transferRendersChunksResendsOnNack() throws Exception {
		Application app = Host.up();
		// "Hi" takes 5 chunks and 160 CJK characters take 67; the zhong glyph sits at byte 4,
		// after the four one-byte cells of the prefix, and again at the start of row 252.
		alert(app, "Hi", 5);
		byte[] b = alert(app, "中国".repeat(80), 67);
		String zhong = "01000100010001003FF8210821082108210821083FF821080100010001000100";
		glyph(b, 0, 4, zhong);
		glyph(b, 252, 0, zhong);
		SENT.clear();
		PebbleWatch.sendAlertToPebble(app, "A", "Hi", true);
		// After the refusal the second dictionary goes out again, so the 7 of a 5-chunk alert
		// become 8.
		nackAfter(1);
		assertEquals(8, SENT.size());
		assertEquals(SENT.get(1).toJsonString(), SENT.get(2).toJsonString());
		// With the watch disconnected nothing more is sent.
		PebbleStandIn.connected = false;
		PebbleWatch.sendAlertToPebble(app, "A", "Hi", true);
		Host.idle();
		assertEquals(8, SENT.size());
	}

	@Test
	public void ringingSendsNumberThenCallerIdOnce() throws Exception {
		Application app = Host.up();
		shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
		// Two identical ringing calls start the watch app once, and the refusal after two
		// dictionaries repeats the third; key 0 is 2 here, the number rides under key 243 with 240
		// set to 1, and the first 360 bytes, 18 rows of 20, match the caller id rendered alone.
		PebbleWatch.sendRingingToPebble(app, "5550100", "Alice");
		PebbleWatch.sendRingingToPebble(app, "5550100", "Alice");
		nackAfter(2);
		assertEquals(1, PebbleStandIn.starts);
		assertEquals(8, SENT.size());
		assertEquals(SENT.get(2).toJsonString(), SENT.get(3).toJsonString());
		assertEquals(2L, in(0, 0));
		assertEquals(1L, un(1, 240));
		assertEquals("5550100", SENT.get(1).getString(243));
		byte[] alice = PebbleMessage.fromUnicodeString(app, "Alice").data;
		assertTrue(Arrays.equals(rebuild(), 0, 360, alice, 0, 360));
		// A repeated state goes out once: two calls add a single dictionary, 9 in all, with 1
		// under key 245.
		PebbleWatch.sendStateToPebble(app, 1);
		PebbleWatch.sendStateToPebble(app, 1);
		Host.idle();
		assertEquals(9, SENT.size());
		assertEquals(1L, in(8, 245));
	}

	@Test
	public void findMyPhoneRingsUntilTimerOrDismiss() throws Exception {
		Application app = Host.up();
		PebbleStandIn.sendFindMyPhone(app);
		Host.idle();
		Intent start = shadowOf(app).getNextStartedActivity();
		assertEquals(FindMyPhone.class.getName(), start.getComponent().getClassName());
		// The ringtone URI is registered with ShadowMediaPlayer so playback can start; the create
		// listener captures the player the activity builds.
		Uri tone = Uri.parse("content://media/7");
		DataSource source = DataSource.toDataSource(app, tone);
		ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(1000, 0));
		MediaPlayer[] player = new MediaPlayer[1];
		ShadowMediaPlayer.setCreateListener((p, s) -> player[0] = p);
		prefs(app).putString("key_ringtone", tone.toString()).commit();
		AudioManager am = app.getSystemService(AudioManager.class);
		int note = AudioManager.STREAM_NOTIFICATION;
		// Vibrate mode and notification volume 2 are the values the screen must put back when
		// ringing stops.
		am.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		am.setStreamVolume(note, 2, 0);
		ShadowVibrator vib = shadowOf(app.getSystemService(Vibrator.class));
		ShadowKeyguardManager km = shadowOf(app.getSystemService(KeyguardManager.class));
		// With the keyguard locked, the activity disables its keyguard lock while it rings.
		km.setKeyguardLocked(true);
		long t0 = System.currentTimeMillis();
		FindMyPhone a = Robolectric.buildActivity(FindMyPhone.class, start).setup().get();
		KeyguardManager.KeyguardLock lock = ReflectionHelpers.getField(a, "mKeyguardLock");
		assertFalse(shadowOf(lock).isEnabled());
		assertTrue(player[0].isPlaying() && player[0].isLooping());
		assertEquals(source, shadowOf(player[0]).getDataSource());
		// While ringing, the notification stream is at its maximum and the ringer mode is normal.
		assertEquals(am.getStreamMaxVolume(note), am.getStreamVolume(note));
		assertEquals(AudioManager.RINGER_MODE_NORMAL, am.getRingerMode());
		assertTrue(vib.isVibrating());
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dlg.isShowing());
		TimerTask timer = ReflectionHelpers.getField(a, "mTimerTask");
		// The timer fires 20 seconds after the activity starts, so its scheduled time less 20000
		// ms lies between t0 and now.
		long at = timer.scheduledExecutionTime() - 20000;
		assertTrue(at >= t0 && at <= System.currentTimeMillis());
		// Running the timer stops sound and vibration and restores mode and volume, but leaves the
		// dialog up, the activity open and the keyguard lock enabled again.
		timer.run();
		Host.idle();
		stopped(am, vib, player[0]);
		assertTrue(dlg.isShowing() && !a.isFinishing() && shadowOf(lock).isEnabled());
		km.setKeyguardLocked(false);
		// With vibration turned off in preferences the second ring plays without vibrating;
		// dismissing the dialog stops it and finishes the activity.
		prefs(app).putBoolean("key_vibration", false).commit();
		a = Robolectric.buildActivity(FindMyPhone.class, start).setup().get();
		assertTrue(player[0].isPlaying() && !vib.isVibrating());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		Host.idle();
		stopped(am, vib, player[0]);
		assertTrue(a.isFinishing());
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	static void stopped(AudioManager am, ShadowVibrator v, MediaPlayer p) {
		assertFalse(p.isPlaying() || v.isVibrating());
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, am.getRingerMode());
		assertEquals(2, am.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
	}

	@Test
	public void debugButtonsMakeTheirCalls() throws Exception {
		Application app = Host.up();
		// key_always_send keeps the screen state from holding back the debug sends.
		prefs(app).putBoolean("key_always_send", true).commit();
		Debug d = Robolectric.buildActivity(Debug.class).setup().get();
		click(d, R.id.installWatchapp);
		assertEquals("com.getpebble.android.ui.UpdateActivity",
				shadowOf(d).getNextStartedActivity().getComponent().getClassName());
		click(d, R.id.sendMessageShort);
		Host.idle();
		assertEquals(1L, in(0, 0));
		assertTrue(SENT.get(SENT.size() - 1).contains(244));
		SENT.clear();
		click(d, R.id.sendRinging);
		Host.idle();
		// The debug ringing button sends its own number, 5550100____, under key 243.
		assertEquals("5550100____", SENT.get(1).getString(243));
		SENT.clear();
		// The off-hook and idle buttons send states 1 and 2 under key 245.
		click(d, R.id.sendCallOffhook);
		click(d, R.id.sendCallIdle);
		Host.idle();
		assertEquals(1L, in(0, 245));
		assertEquals(2L, in(1, 245));
		// The log button opens a chooser around a send intent.
		click(d, R.id.sendLog);
		Intent c = shadowOf(d).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, c.getAction());
		assertEquals(Intent.ACTION_SEND, ((Intent) c.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
	}

	@Test
	public void publicCalls() throws Exception {
		Application app = Host.up();
		PebbleWatch.sendAlertToPebble(app, "T", "B");
		PebbleWatch.sendMusicUpdateToPebble(app, "Ar", "Al", "Tr");
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// The last two broadcasts are the Pebble notification from the three-argument
		// sendAlertToPebble and the now-playing update.
		Intent n = sent.get(sent.size() - 2), p = sent.get(sent.size() - 1);
		assertEquals("com.getpebble.action.SEND_NOTIFICATION", n.getAction());
		assertEquals("B", new JSONArray(n.getStringExtra("notificationData")).getJSONObject(0).getString("body"));
		assertEquals("com.getpebble.action.NOW_PLAYING", p.getAction());
		assertEquals("Tr", p.getStringExtra("track"));
		// A 10×2 white bitmap with black pixels at (0,0) and (9,0); ink is a cleared bit with the
		// leftmost pixel lowest, so row 0 gives 0xFE for pixel 0 and 0xFD for pixel 9, bit 1 of
		// byte 1, and 8 bytes for two rows means each row is padded to 4 bytes.
		Bitmap bm = Bitmap.createBitmap(10, 2, Bitmap.Config.ARGB_8888);
		bm.eraseColor(Color.WHITE);
		bm.setPixel(0, 0, Color.BLACK);
		bm.setPixel(9, 0, Color.BLACK);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		bm.compress(Bitmap.CompressFormat.PNG, 100, png);
		assertArrayEquals(new byte[] { (byte) 0xFE, (byte) 0xFD, -1, -1, -1, -1, -1, -1 },
				PebbleBitmap.fromPng(new ByteArrayInputStream(png.toByteArray())).data);
		// The device report carries the SDK level the test runs on.
		assertTrue(new DeviceInfo(app).toString().contains("sdk_version     : 35"));
		Log.d("T", "no crash");
	}
}
