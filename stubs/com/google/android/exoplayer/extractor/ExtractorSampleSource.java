/*
 * Stand-in for ExoPlayer v1: a media file read whole, in one chunk. Nothing here reads its
 * container, so its duration is unknown.
 */
package com.google.android.exoplayer.extractor;

import android.net.Uri;

import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.util.Util;

import java.io.IOException;
import java.io.InputStream;

public final class ExtractorSampleSource extends SampleSource
{
	private final Uri uri;
	private final DataSource dataSource;

	public ExtractorSampleSource(Uri uri, DataSource dataSource, DefaultAllocator allocator, int requestedBufferSize)
	{
		this.uri = uri;
		this.dataSource = dataSource;
	}

	@Override
	public long prepare()
	{
		return ExoPlayer.UNKNOWN_TIME;
	}

	@Override
	public int getChunkCount()
	{
		return 1;
	}

	@Override
	public long loadChunk(int index) throws IOException
	{
		try (InputStream in = dataSource.open(uri.toString())) {
			Util.toByteArray(in);
		}
		return 0;
	}
}
