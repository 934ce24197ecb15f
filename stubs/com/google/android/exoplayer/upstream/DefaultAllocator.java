/*
 * Stand-in for ExoPlayer v1: the buffer memory of a source; nothing is held here.
 */
package com.google.android.exoplayer.upstream;

public final class DefaultAllocator
{
	public DefaultAllocator(int individualAllocationSize) {}
}
