/*
 * Stand-in for ExoPlayer v1: reports changes of the device's audio capabilities.
 */
package com.google.android.exoplayer.audio;

public final class AudioCapabilitiesReceiver
{
}
