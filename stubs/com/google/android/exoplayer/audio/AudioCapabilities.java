/*
 * Stand-in for ExoPlayer v1: the audio formats that the device's output takes.
 */
package com.google.android.exoplayer.audio;

public final class AudioCapabilities
{
}
