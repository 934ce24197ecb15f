/*
 * Stand-in for ExoPlayer v1: controls the loading of sources; here the player loads all at once.
 */
package com.google.android.exoplayer;

public interface LoadControl
{
}
