/*
 * Test screen whose public methods taking a View are click handlers. Each handler sends one fixed
 * payload to the watch through PebbleWatch (a watchapp install, short and long alert texts, a
 * ringing call, or call state changes), or shares the device log.
 */
package me.wellevex.pebblepluspro.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.app.SherlockActivity;

import java.io.File;

import me.wellevex.pebblepluspro.AppConfig;
import me.wellevex.pebblepluspro.AppContext;
import me.wellevex.pebblepluspro.R;
import me.wellevex.pebblepluspro.common.PbConstants;
import me.wellevex.pebblepluspro.common.PebbleWatch;

public class Debug extends SherlockActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppContext.getInstance().addActivity(this);
		setContentView(R.layout.activity_debug);
	}

	/**
	 * Installs a fixed beta watchapp bundle by address.
	 */
	public void installWatchapp(View v) {
		
		PebbleWatch
				.uploadResourcesToPebble(this,
						"http://pluspro.example/watchapps/beta/pluspro_20131019.pbw");
	}
	
	/**
	 * The short and long texts test how alerts of different lengths are shown on the watch.
	 */
	public void sendMessageShort(View v) {		
		PebbleWatch.sendAlertToPebble(getApplicationContext(),"Alice Demo","中国电信最近推出了专为3g上网一族量身打造的3g资费卡-“日月神卡”。",true);
	}
	
	public void sendMessageLong(View v) {		
		PebbleWatch.sendAlertToPebble(getApplicationContext(),"Alice","4g td-lte技术能够提供高质量的无线数据覆盖，将帮助运营商低成本高效益地大幅提高移动宽带服务质量。中国移动用户规模达7.5亿，占全国移动用户总数的60%以上。中国是全球最大的智能手机市场，中国移动正致力于部署td-lte网络，以应对该市场对移动互联网、视频及数据不断增长的需求。",true);
	}
	
	public void sendRinging(View v) {		
		PebbleWatch.sendRingingToPebble(getApplicationContext(),
				"5550100____", "Alice Demo");
		
	}
	
	/**
	 * Offhook here and Idle below play through an answered call and then its end.
	 */
	public void sendCallOffhook(View v) {		
		// The call states sent in these two calls must match what the watchapp expects.
		PebbleWatch.sendStateToPebble(getApplicationContext(),
				PbConstants.CallStateOffhook);
		
	}
	
	public void sendCallIdle(View v) {		
		PebbleWatch.sendStateToPebble(getApplicationContext(),
				PbConstants.CallStateIdle);		
	}

	public void sendLog(View v) {
		// Builds a send intent with the feedback address, subject and device info as the body.
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);

		intent.putExtra(android.content.Intent.EXTRA_EMAIL,
				new String[] { getString(R.string.feedback_mail) });
		intent.putExtra(android.content.Intent.EXTRA_SUBJECT,
				getString(R.string.feedback_subject));
		intent.putExtra(android.content.Intent.EXTRA_TEXT, ((AppContext) this
				.getApplication()).getDeviceInfo().toString());
		intent.setType("application/octet-stream");

		// The log file is attached only when AppConfig.storageState() is true; otherwise only the
		// text is sent.
		if (AppConfig.storageState()) {
			intent.putExtra(Intent.EXTRA_STREAM,
					Uri.fromFile(new File(AppConfig.getLogFilePath())));
		}
		// Wrapped in a chooser so the user picks the sending app each time.
		startActivity(Intent.createChooser(intent,
				getString(R.string.feedback_chooser)));
		
		
	}
}
