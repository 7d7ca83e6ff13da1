/*
 * Builds the server API endpoints from a host taken from the pebbleplus.host system property,
 * falling back to a debug or release default chosen by AppConfig.DEBUG.
 */
package me.wellevex.pebblepluspro.model;

import java.io.Serializable;
import java.net.URLEncoder;

import me.wellevex.pebblepluspro.AppConfig;

public class URLs implements Serializable {

	public final static String HOST = System.getProperty("pebbleplus.host",
			AppConfig.DEBUG ? "192.168.1.2/pebble" : "pebbleplus.example/pebble");

	private static final long serialVersionUID = 1L;

	public final static String HTTP = "http://";

	private static final String URL_SPLITTER = "/";
	// PLUS版APP API接口
	private static final String URL_API_HOST = HTTP + HOST + URL_SPLITTER;

	public static final String INSTALLED_PUB = URL_API_HOST + "?m=Api&a=installed";
	public static final String LICENSE = URL_API_HOST + "?m=Api&a=license";
	public static final String UPDATE_VERSION = URL_API_HOST + "?m=Api&a=update";

	private static final String formatURL(String url) {
		String newURL = url;
		if (!url.startsWith(HTTP) && !url.startsWith("https://")) {
			newURL = HTTP + URLEncoder.encode(url);
		}
		return newURL;
	}

}
