/*
 * Stand-in for the Titanium runtime: its logger, writing to Android's log.
 */
package org.appcelerator.kroll.common;

public final class Log
{
	/** Marks a message that Titanium writes only in a debug build; here it is always written. */
	public static final boolean DEBUG_MODE = true;

	public static void d(String tag, String msg)
	{
		android.util.Log.d(tag, msg);
	}

	public static void d(String tag, String msg, boolean mode)
	{
		d(tag, msg);
	}

	public static void e(String tag, String msg)
	{
		android.util.Log.e(tag, msg);
	}

	public static void e(String tag, String msg, boolean mode)
	{
		e(tag, msg);
	}
}
