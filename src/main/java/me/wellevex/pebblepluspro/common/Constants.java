/*
 * Holds shared string constants: the broadcast actions, extra values and component names used to
 * reach the Pebble app, the default quiet-time bounds, and the push modes that sendRingingToPebble
 * checks.
 */
package me.wellevex.pebblepluspro.common;

public class Constants {
	public static final String PEBBLE_SEND_NOTIFICATION = "com.getpebble.action.SEND_NOTIFICATION";
	public static final String PEBBLE_NOW_PLAYING = "com.getpebble.action.NOW_PLAYING";
	public static final String PEBBLE_LAUNCH_COMPONENT = "com.getpebble.android";
	public static final String PEBBLE_UPLOAD_ACTIVITY = "com.getpebble.android.ui.UpdateActivity";
	public static final String PEBBLE_ALERT = "PEBBLE_ALERT";
	public static final String PEBBLE_SENDER = "PLUS";
	public static final String DEFAULT_START_TIME="22:00";
	public static final String DEFAULT_END_TIME="08:00";
	
	public enum PUSH
	{
		DEFAULT,PINYIN,NONE;
	}
}
