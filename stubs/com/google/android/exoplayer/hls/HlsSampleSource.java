/*
 * Stand-in for ExoPlayer v1: the samples of an HLS stream, loaded segment by segment, each load
 * reported to the event listener on the event handler.
 */
package com.google.android.exoplayer.hls;

import android.os.Handler;
import android.os.SystemClock;

import com.google.android.exoplayer.LoadControl;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.chunk.Format;

import java.io.IOException;

public final class HlsSampleSource extends SampleSource
{
	private static final int TYPE_MEDIA = 1;
	private static final int TRIGGER_INITIAL = 1;

	public interface EventListener
	{
		void onLoadStarted(int sourceId, long length, int type, int trigger, Format format,
				long mediaStartTimeMs, long mediaEndTimeMs);

		void onLoadCompleted(int sourceId, long bytesLoaded, int type, int trigger, Format format,
				long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs);

		void onLoadError(int sourceId, IOException e);
	}

	private final HlsChunkSource chunkSource;
	private final Handler eventHandler;
	private final EventListener eventListener;
	private final int eventSourceId;
	private long loadedMs;

	/**
	 * The load control and buffer size are ignored here, and the player loads every segment whole;
	 * the library's source registers with the load control, which decides when to load more.
	 */
	public HlsSampleSource(HlsChunkSource chunkSource, LoadControl loadControl, int bufferSizeContribution,
			Handler eventHandler, EventListener eventListener, int eventSourceId)
	{
		this.chunkSource = chunkSource;
		this.eventHandler = eventHandler;
		this.eventListener = eventListener;
		this.eventSourceId = eventSourceId;
	}

	@Override
	public long prepare() throws IOException
	{
		chunkSource.prepare();
		double seconds = 0;
		for (HlsMediaPlaylist.Segment segment : chunkSource.mediaPlaylist.segments) {
			seconds += segment.durationSecs;
		}
		return Math.round(seconds * 1000);
	}

	@Override
	public int getChunkCount()
	{
		return chunkSource.mediaPlaylist.segments.size();
	}

	@Override
	public long loadChunk(int index) throws IOException
	{
		final long start = loadedMs;
		final long end = start + Math.round(chunkSource.mediaPlaylist.segments.get(index).durationSecs * 1000);
		final Format format = chunkSource.format;
		final long startedAt = SystemClock.elapsedRealtime();
		eventHandler.post(() -> eventListener.onLoadStarted(eventSourceId, -1, TYPE_MEDIA, TRIGGER_INITIAL, format, start, end));
		try {
			final long bytes = chunkSource.loadSegment(index);
			final long now = SystemClock.elapsedRealtime();
			eventHandler.post(() -> eventListener.onLoadCompleted(eventSourceId, bytes, TYPE_MEDIA, TRIGGER_INITIAL, format,
					start, end, now, now - startedAt));
		} catch (final IOException e) {
			eventHandler.post(() -> eventListener.onLoadError(eventSourceId, e));
			throw e;
		}
		loadedMs = end;
		return end - start;
	}
}
