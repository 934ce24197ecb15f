/*
 * Supplies fixed application metadata to the Titanium runtime through ITiAppInfo. Every getter
 * returns a constant, and the constructor ignores its TiApplication argument.
 */
package kh.com.ppctv.ppctvanywhere;

import org.appcelerator.titanium.ITiAppInfo;
import org.appcelerator.titanium.TiApplication;

public final class PpctvAnywhereIptvAppInfo implements ITiAppInfo
{
	private static final String LCAT = "AppInfo";

	public PpctvAnywhereIptvAppInfo(TiApplication app) {}

	public String getDeployType()
	{
		return "production";
	}

	public String getId()
	{
		return "com.example.tvanywhere";
	}

	public String getName()
	{
		return "ExampleTV Anywhere IPTV";
	}

	public String getVersion()
	{
		return "2.0.7";
	}

	public String getPublisher()
	{
		return "ExampleTV Cable";
	}

	public String getUrl()
	{
		return "http://www.exampletv.example";
	}

	public String getCopyright()
	{
		return "2017 by ExampleTV";
	}

	public String getDescription()
	{
		return "Watch Live Cambodian TV";
	}

	public String getIcon()
	{
		return "appicon.png";
	}

	/**
	 * Returning false reports analytics as switched off for this app.
	 */
	public boolean isAnalyticsEnabled()
	{
		return false;
	}

	public String getGUID()
	{
		return "00000000-0000-0000-0000-000000000000";
	}

	/**
	 * Reports that the app does not run fullscreen.
	 */
	public boolean isFullscreen()
	{
		return false;
	}

	public String getBuildType()
	{
		// An empty string is returned for the build type, not null.
		return "";
	}
}
