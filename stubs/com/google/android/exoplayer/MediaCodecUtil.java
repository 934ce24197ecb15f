/*
 * Stand-in for ExoPlayer v1: what it says of the device's decoders.
 */
package com.google.android.exoplayer;

public final class MediaCodecUtil
{
	public static final class DecoderQueryException extends Exception
	{
		public DecoderQueryException(String message)
		{
			super(message);
		}
	}
}
