/*
 * Stand-in for ExoPlayer v1: measures the bandwidth of loads; nothing is measured here.
 */
package com.google.android.exoplayer.upstream;

public final class DefaultBandwidthMeter
{
}
