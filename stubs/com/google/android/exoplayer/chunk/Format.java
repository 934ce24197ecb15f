/*
 * Stand-in for ExoPlayer v1: the format of a stream, as far as a playlist gives it.
 */
package com.google.android.exoplayer.chunk;

public final class Format
{
	public final String id;
	public final int bitrate;

	public Format(String id, int bitrate)
	{
		this.id = id;
		this.bitrate = bitrate;
	}
}
