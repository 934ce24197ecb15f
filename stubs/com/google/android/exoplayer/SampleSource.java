/*
 * Stand-in for ExoPlayer v1: the media a renderer reads, loaded by the player chunk by chunk on its
 * loading thread.
 */
package com.google.android.exoplayer;

import java.io.IOException;

public abstract class SampleSource
{
	/** Reads what loading needs; returns the duration in ms, or ExoPlayer.UNKNOWN_TIME. */
	public abstract long prepare() throws IOException;

	public abstract int getChunkCount();

	/** Loads a chunk; returns the media time in ms that it adds, 0 when unknown. */
	public abstract long loadChunk(int index) throws IOException;
}
