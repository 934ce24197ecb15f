/*
 * Stand-in for ExoPlayer v1: the video renderer. It keeps the surface it is sent and draws nothing.
 */
package com.google.android.exoplayer;

import android.os.Handler;
import android.view.Surface;

public class MediaCodecVideoTrackRenderer extends TrackRenderer
{
	public static final int MSG_SET_SURFACE = 1;

	public interface EventListener
	{
		void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);
	}

	private Surface surface;

	public MediaCodecVideoTrackRenderer(SampleSource source, int videoScalingMode, long allowedJoiningTimeMs,
			Handler eventHandler, EventListener eventListener, int maxDroppedFrameCountToNotify)
	{
		super(source);
	}

	@Override
	public void handleMessage(int messageType, Object message)
	{
		if (messageType == MSG_SET_SURFACE) {
			surface = (Surface) message;
		}
	}
}
