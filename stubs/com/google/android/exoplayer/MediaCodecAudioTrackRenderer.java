/*
 * Stand-in for ExoPlayer v1: the audio renderer. It plays no sound.
 */
package com.google.android.exoplayer;

public class MediaCodecAudioTrackRenderer extends TrackRenderer
{
	public MediaCodecAudioTrackRenderer(SampleSource source)
	{
		super(source);
	}
}
