/*
 * Stand-in for ExoPlayer v1: lets a MediaController drive an ExoPlayer.
 */
package com.google.android.exoplayer.util;

import android.widget.MediaController.MediaPlayerControl;

import com.google.android.exoplayer.ExoPlayer;

public final class PlayerControl implements MediaPlayerControl
{
	private final ExoPlayer exoPlayer;

	public PlayerControl(ExoPlayer exoPlayer)
	{
		this.exoPlayer = exoPlayer;
	}

	@Override public boolean canPause() { return true; }
	@Override public boolean canSeekBackward() { return true; }
	@Override public boolean canSeekForward() { return true; }
	@Override public int getAudioSessionId() { return 0; }
	@Override public int getBufferPercentage() { return exoPlayer.getBufferedPercentage(); }

	@Override
	public int getCurrentPosition()
	{
		return exoPlayer.getDuration() == ExoPlayer.UNKNOWN_TIME ? 0 : (int) exoPlayer.getCurrentPosition();
	}

	@Override
	public int getDuration()
	{
		return exoPlayer.getDuration() == ExoPlayer.UNKNOWN_TIME ? 0 : (int) exoPlayer.getDuration();
	}

	@Override public boolean isPlaying() { return exoPlayer.getPlayWhenReady(); }
	@Override public void start() { exoPlayer.setPlayWhenReady(true); }
	@Override public void pause() { exoPlayer.setPlayWhenReady(false); }
	@Override public void seekTo(int timeMillis) { exoPlayer.seekTo(timeMillis); }
}
