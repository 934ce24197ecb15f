/*
 * Stand-in for ExoPlayer v1: reads http, https and file URLs, sending the user agent over HTTP.
 */
package com.google.android.exoplayer.upstream;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public final class DefaultUriDataSource implements DataSource
{
	private final String userAgent;

	public DefaultUriDataSource(Context context, String userAgent)
	{
		this.userAgent = userAgent;
	}

	public DefaultUriDataSource(Context context, DefaultBandwidthMeter bandwidthMeter, String userAgent)
	{
		this(context, userAgent);
	}

	@Override
	public InputStream open(String url) throws IOException
	{
		URLConnection connection = new URL(url).openConnection();
		connection.setRequestProperty("User-Agent", userAgent);
		return connection.getInputStream();
	}
}
