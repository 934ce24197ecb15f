/*
 * Stand-in for ExoPlayer v1: an error that stops playback.
 */
package com.google.android.exoplayer;

public final class ExoPlaybackException extends Exception
{
	public ExoPlaybackException(Throwable cause)
	{
		super(cause);
	}
}
