/*
 * Stand-in for ExoPlayer v1: a renderer, which here only hands its sample source to the player.
 */
package com.google.android.exoplayer;

public abstract class TrackRenderer implements ExoPlayer.ExoPlayerComponent
{
	final SampleSource source;

	protected TrackRenderer(SampleSource source)
	{
		this.source = source;
	}

	@Override
	public void handleMessage(int messageType, Object message) throws ExoPlaybackException {}
}
