/*
 * Stand-in for ExoPlayer v1: something loaded from a URL and parsed.
 */
package com.google.android.exoplayer.upstream;

import java.io.IOException;
import java.io.InputStream;

public final class UriLoadable
{
	public interface Parser<T>
	{
		T parse(String connectionUrl, InputStream inputStream) throws IOException;
	}
}
