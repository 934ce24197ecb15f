/*
 * Stand-in for ExoPlayer v1: fetches and parses a manifest on a thread of its own and reports it on
 * the given looper.
 */
package com.google.android.exoplayer.util;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.UriLoadable;

import java.io.IOException;
import java.io.InputStream;

public final class ManifestFetcher<T>
{
	public interface ManifestCallback<T>
	{
		void onSingleManifest(T manifest);

		void onSingleManifestError(IOException e);
	}

	private final String manifestUrl;
	private final DataSource dataSource;
	private final UriLoadable.Parser<T> parser;

	public ManifestFetcher(String manifestUrl, DataSource dataSource, UriLoadable.Parser<T> parser)
	{
		this.manifestUrl = manifestUrl;
		this.dataSource = dataSource;
		this.parser = parser;
	}

	public void singleLoad(Looper callbackLooper, final ManifestCallback<T> callback)
	{
		final Handler handler = new Handler(callbackLooper);
		new Thread(() -> {
			try (InputStream in = dataSource.open(manifestUrl)) {
				final T manifest = parser.parse(manifestUrl, in);
				handler.post(() -> callback.onSingleManifest(manifest));
			} catch (final IOException e) {
				handler.post(() -> callback.onSingleManifestError(e));
			}
		}).start();
	}
}
