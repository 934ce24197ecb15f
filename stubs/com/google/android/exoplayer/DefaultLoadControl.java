/*
 * Stand-in for ExoPlayer v1: the default load control.
 */
package com.google.android.exoplayer;

import com.google.android.exoplayer.upstream.DefaultAllocator;

public final class DefaultLoadControl implements LoadControl
{
	public DefaultLoadControl(DefaultAllocator allocator) {}
}
