/*
 * Makes the phone findable from a dialog shown as a system alert window. It wakes and unlocks the
 * screen if needed, forces the ringer to normal and notification volume to maximum, then vibrates
 * and loops a ringtone. Playback stops when the user taps OK, the dialog is dismissed, the
 * activity pauses, or the 20 s timer fires. onStart saves the ringer mode and notification volume,
 * and stopFind restores them and releases the wake and keyguard locks. The stopOnPause flag lets
 * the first onPause after waking or unlocking the screen pass without stopping.
 */
package me.wellevex.pebblepluspro.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.Log;
import android.view.WindowManager;

import com.actionbarsherlock.app.SherlockActivity;

import java.util.Timer;
import java.util.TimerTask;

import me.wellevex.pebblepluspro.AppConfig;
import me.wellevex.pebblepluspro.AppContext;
import me.wellevex.pebblepluspro.R;

public class FindMyPhone extends SherlockActivity implements
		DialogInterface.OnClickListener, DialogInterface.OnDismissListener {

	private String Tag = this.getClass().getSimpleName();

	private final int SHOW_FMP_DIALOG = 1;

	private Handler mHandler;
	private MediaPlayer mMediaPlayer;
	private Vibrator mVibrator;
	private Timer mTimer;
	private TimerTask mTimerTask;

	/**
	 * Cleared in onStart when the screen was off or locked, so the next onPause only re-arms it
	 * instead of stopping the ringing.
	 */
	private boolean stopOnPause = true;

	private Uri mRingtoneUri = RingtoneManager
			.getDefaultUri(RingtoneManager.TYPE_RINGTONE);

	/**
	 * Stays normal unless onStart finds a silent or vibrate mode, so stopFind restores normal in
	 * that case.
	 */
	private int previousRingerMode = AudioManager.RINGER_MODE_NORMAL;

	private PowerManager pm;
	private KeyguardManager mKeyguardManager = null;
	private KeyguardManager.KeyguardLock mKeyguardLock = null;

	private PowerManager.WakeLock wakeLock;

	private AudioManager am;// 声明AudioManager变量
	private int maxVolume;
	/**
	 * Notification volume saved before it is raised to maximum; stopFind writes it back.
	 */
	private int currentVolume;// 音量值

	@SuppressLint("HandlerLeak")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppContext.getInstance().addActivity(this);
		Log.d(Tag, "Have found my phone");

		mRingtoneUri = AppConfig
				.getFindMyPhoneRingtone(getApplicationContext());

		showDialog(SHOW_FMP_DIALOG);

		// Created on the main thread, so the timer's message runs stopFind(false) there; that
		// stops the sound and vibration but leaves the activity open.
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 0:
					stopFind(false);
					Log.d(Tag, "handle Timer");
					break;
				default:
					break;
				}
			}
		};

		// 寻找手机时间为20s
		mTimer = new Timer();// 20s钟将停止寻找手机
		// Runs on the Timer's own thread, so it only posts to the handler instead of touching
		// players or views.
		mTimerTask = new TimerTask() {
			@Override
			public void run() {
				mHandler.sendEmptyMessage(0);
			}
		};
		// 20000 ms, so ringing ends 20 s after onCreate unless it was stopped earlier.
		mTimer.schedule(mTimerTask, 20000);
	}

	@Override
	public void onStart() {
		super.onStart();
		try {
			pm = (PowerManager) getSystemService(POWER_SERVICE);
			mKeyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
			// With the screen off, a dim wake lock with ACQUIRE_CAUSES_WAKEUP turns it on.
			if (!AppConfig.isScreenOn(getApplicationContext())) {
				stopOnPause = false;
				wakeLock = pm.newWakeLock(
						PowerManager.SCREEN_DIM_WAKE_LOCK
								| PowerManager.ACQUIRE_CAUSES_WAKEUP, "My Tag");
				wakeLock.acquire();
			}
			// A locked screen is unlocked through the keyguard lock, and stopFind re-enables it.
			if (AppConfig.isScreenLocked(getApplicationContext())) {
				stopOnPause = false;
				mKeyguardLock = mKeyguardManager.newKeyguardLock(Tag);
				mKeyguardLock.disableKeyguard();
			}

			// 初始化音量
			am = (AudioManager) this.getApplicationContext().getSystemService(
					Context.AUDIO_SERVICE);// 取得AudioManager

			// 静音状态
			if (am.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {// 当前不是正常模式
				// previousRingerMode keeps its initial RINGER_MODE_NORMAL unless the phone was
				// silent or vibrate-only. stopFind restores whichever value is held.
				previousRingerMode = am.getRingerMode();
				am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
			}

			// 获取系统最大通知音量
			maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);

			// 获取当前音量
			// Only while not ringing, so a second onStart keeps the volume saved first.
			if (mMediaPlayer == null) {
				currentVolume = am
						.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
			}

			// 全局设置通知为最大音量
			am.setStreamVolume(AudioManager.STREAM_NOTIFICATION, maxVolume, 0);

			// 调用震动器
			if (mVibrator == null) {
				mVibrator = (Vibrator) getApplicationContext().getSystemService(
						Context.VIBRATOR_SERVICE);
				if (AppConfig.isVibration(getApplicationContext())) {
					// The pattern is off 100 ms, on 10, off 100, on 1000; repeat index 0 loops it
					// from the start until cancel().
					mVibrator.vibrate(new long[] { 100, 10, 100, 1000 }, 0);
				}
			}

			// The null check keeps a second onStart from starting a second player while one is
			// still ringing.
			if (mMediaPlayer == null) {
				mMediaPlayer = new MediaPlayer();
				mMediaPlayer
						.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
				mMediaPlayer.setDataSource(getApplicationContext(),
						mRingtoneUri);
				mMediaPlayer.setLooping(true);
				mMediaPlayer
						.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer mp) {
								mVibrator.cancel();
							}
						});
				// Synchronous prepare; if it or any earlier step throws, the rest of onStart is
				// skipped and only the stack trace is printed.
				mMediaPlayer.prepare();
				mMediaPlayer.start();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public void onPause() {
		Log.w(Tag, "onPause");
		super.onPause();
		// One pause is skipped after a wake or unlock, and the flag is re-armed so the next pause
		// stops and finishes.
		if (!stopOnPause) {
			Log.d(Tag, "onPause Waiting...");
			stopOnPause = true;
		} else {
			stopFind(true);
		}
	}

	/**
	 * Stops the timer, sound and vibration, restores the audio settings and releases the locks;
	 * finishFlg decides whether the activity closes, and the finally block closes it even if a
	 * restore step throws.
	 */
	public void stopFind(boolean finishFlg) {
		try {
			if (mTimer != null) {
				mTimer.cancel();
			}
			if (mMediaPlayer != null) {
				if (mMediaPlayer.isPlaying()) {
					mMediaPlayer.stop();
				}
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
			if (mVibrator != null) {
				mVibrator.cancel();
				mVibrator = null;
			}

			if (am != null) {
				// Example: a silent phone at volume 3 was set to normal at maximum in onStart;
				// here it returns to silent at volume 3.
				am.setRingerMode(previousRingerMode);// 恢复原来静音状态
				// 全局设置通知为之前音量
				am.setStreamVolume(AudioManager.STREAM_NOTIFICATION, currentVolume, 0);
			}

			if (mKeyguardLock != null) {
				mKeyguardLock.reenableKeyguard();
			}

			if (wakeLock != null) {
				wakeLock.release();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (finishFlg) {
				finish();
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog d = null;
		switch (id) {
		case SHOW_FMP_DIALOG:
			AlertDialog.Builder b = new AlertDialog.Builder(FindMyPhone.this);
			b.setTitle(R.string.app_findmyphone);
			b.setMessage(R.string.message_findmyphone);
			b.setPositiveButton(R.string.OK, this);
			d = b.create();
			// A system alert window type, so the dialog is placed above ordinary application
			// windows.
			d.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			d.setOnDismissListener(this);
			break;
		}
		return d;
	}

	/**
	 * Both OK and dismissal go through onPause, so they follow the same stop path, including the
	 * one-pause skip.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		onPause();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		onPause();
	}
}
