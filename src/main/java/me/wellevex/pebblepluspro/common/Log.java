/*
 * Sends debug messages to a log4j logger as "[tag] : message", and only while AppConfig.DEBUG is
 * true.
 */
package me.wellevex.pebblepluspro.common;

import me.wellevex.pebblepluspro.AppConfig;

import org.apache.log4j.Logger;

public class Log {

	private static Logger logger = Logger.getLogger(Log.class);
	
	public static void d(String tag,String log)
	{
		if(AppConfig.DEBUG)
		{
			logger.debug(String.format("[%s] : %s", tag,log));
		}
	}
}
