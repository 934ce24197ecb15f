/*
 * Stand-in for ExoPlayer v1: the player. It decodes and shows nothing. It loads its sources' media
 * on a thread of its own and moves through PREPARING, BUFFERING, READY and ENDED on the looper that
 * created it; while it plays, the position follows that looper's clock.
 */
package com.google.android.exoplayer;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ExoPlayer
{
	public static final int STATE_IDLE = 1;
	public static final int STATE_PREPARING = 2;
	public static final int STATE_BUFFERING = 3;
	public static final int STATE_READY = 4;
	public static final int STATE_ENDED = 5;
	public static final long UNKNOWN_TIME = -1;

	public interface Listener
	{
		void onPlayerStateChanged(boolean playWhenReady, int playbackState);

		void onPlayerError(ExoPlaybackException error);
	}

	public interface ExoPlayerComponent
	{
		void handleMessage(int messageType, Object message) throws ExoPlaybackException;
	}

	public static final class Factory
	{
		/**
		 * Unlike the library, this stub ignores rendererCount and minRebufferMs; only minBufferMs
		 * gates the move from buffering to ready, and the stub never goes back to buffering.
		 */
		public static ExoPlayer newInstance(int rendererCount, int minBufferMs, int minRebufferMs)
		{
			return new ExoPlayer(minBufferMs);
		}
	}

	private final Handler handler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
	private final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();
	private final long minBufferMs;
	private int state = STATE_IDLE;
	private boolean playWhenReady;
	private boolean loadedAll;
	private int generation;
	private long durationMs = UNKNOWN_TIME;
	private long bufferedMs;
	private long positionMs;
	private long playingSince;
	private final Runnable end = () -> { positionMs = durationMs; setState(STATE_ENDED); };

	private ExoPlayer(long minBufferMs)
	{
		this.minBufferMs = minBufferMs;
	}

	public void addListener(Listener listener)
	{
		listeners.add(listener);
	}

	public void prepare(TrackRenderer... renderers)
	{
		final List<SampleSource> sources = new ArrayList<SampleSource>();
		for (TrackRenderer renderer : renderers) {
			if (!sources.contains(renderer.source)) {
				sources.add(renderer.source);
			}
		}
		final int loading = ++generation;
		positionMs = 0;
		bufferedMs = 0;
		loadedAll = false;
		setState(STATE_PREPARING);
		new Thread(() -> {
			try {
				long duration = UNKNOWN_TIME;
				for (SampleSource source : sources) {
					duration = Math.max(duration, source.prepare());
				}
				final long known = duration;
				post(loading, () -> { durationMs = known; setState(STATE_BUFFERING); });
				for (SampleSource source : sources) {
					for (int i = 0; i < source.getChunkCount(); i++) {
						final long chunkMs = source.loadChunk(i);
						post(loading, () -> { bufferedMs += chunkMs; update(); });
					}
				}
				post(loading, () -> { loadedAll = true; update(); });
			} catch (IOException e) {
				post(loading, () -> { stop(); for (Listener l : listeners) l.onPlayerError(new ExoPlaybackException(e)); });
			}
		}).start();
	}

	private void post(final int loading, final Runnable task)
	{
		handler.post(() -> { if (loading == generation) task.run(); });
	}

	private void update()
	{
		if (state == STATE_BUFFERING && (loadedAll || bufferedMs - positionMs >= minBufferMs)) {
			setState(STATE_READY);
		}
	}

	private void setState(int newState)
	{
		positionMs = getCurrentPosition();
		playingSince = SystemClock.elapsedRealtime();
		state = newState;
		handler.removeCallbacks(end);
		if (state == STATE_READY && playWhenReady && durationMs != UNKNOWN_TIME) {
			handler.postDelayed(end, Math.max(0, durationMs - positionMs));
		}
		for (Listener listener : listeners) {
			listener.onPlayerStateChanged(playWhenReady, state);
		}
	}

	public void setPlayWhenReady(boolean playWhenReady)
	{
		if (this.playWhenReady != playWhenReady) {
			positionMs = getCurrentPosition();
			playingSince = SystemClock.elapsedRealtime();
			this.playWhenReady = playWhenReady;
			setState(state);
		}
	}

	public boolean getPlayWhenReady()
	{
		return playWhenReady;
	}

	public void seekTo(long positionMs)
	{
		this.positionMs = durationMs == UNKNOWN_TIME ? positionMs : Math.min(positionMs, durationMs);
		playingSince = SystemClock.elapsedRealtime();
		if (state == STATE_READY || state == STATE_ENDED) {
			setState(STATE_READY);
		}
	}

	public void stop()
	{
		generation++;
		setState(STATE_IDLE);
	}

	public void release()
	{
		generation++;
		handler.removeCallbacks(end);
		listeners.clear();
		state = STATE_IDLE;
	}

	public int getPlaybackState()
	{
		return state;
	}

	public long getDuration()
	{
		return durationMs;
	}

	public long getCurrentPosition()
	{
		long position = positionMs;
		if (state == STATE_READY && playWhenReady) {
			position += SystemClock.elapsedRealtime() - playingSince;
		}
		return durationMs == UNKNOWN_TIME ? position : Math.min(position, durationMs);
	}

	public long getBufferedPosition()
	{
		return durationMs == UNKNOWN_TIME ? UNKNOWN_TIME : Math.min(bufferedMs, durationMs);
	}

	public int getBufferedPercentage()
	{
		long position = getBufferedPosition();
		if (position == UNKNOWN_TIME) {
			return 0;
		}
		return durationMs == 0 ? 100 : (int) Math.max(0, Math.min(100, position * 100 / durationMs));
	}

	/**
	 * Posts to the looper that created the player, whereas the library hands messages to its
	 * internal playback thread.
	 */
	public void sendMessage(final ExoPlayerComponent target, final int messageType, final Object message)
	{
		handler.post(() -> blockingSendMessage(target, messageType, message));
	}

	/**
	 * Runs the message on the calling thread, whereas the library's version blocks the caller
	 * until its playback thread has handled the message.
	 */
	public void blockingSendMessage(ExoPlayerComponent target, int messageType, Object message)
	{
		try {
			target.handleMessage(messageType, message);
		} catch (ExoPlaybackException e) {
			for (Listener listener : listeners) {
				listener.onPlayerError(e);
			}
		}
	}
}
