/*
 * Stand-in for Baidu's StatService analytics: the host run has no analytics service, so the
 * screens' resume and pause reports go nowhere.
 */
package com.baidu.mobstat;

import android.content.Context;

public class StatService {

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
