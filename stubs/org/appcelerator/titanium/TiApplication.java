/*
 * Stand-in for the Titanium runtime: the application object of a Titanium app.
 */
package org.appcelerator.titanium;

import android.app.Application;
import android.os.Looper;

public class TiApplication extends Application
{
	private static TiApplication instance;

	@Override
	public void onCreate()
	{
		super.onCreate();
		instance = this;
	}

	public static TiApplication getInstance()
	{
		return instance;
	}

	public static boolean isUIThread()
	{
		return Looper.myLooper() == Looper.getMainLooper();
	}
}
