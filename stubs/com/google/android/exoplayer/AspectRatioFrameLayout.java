/*
 * Stand-in for ExoPlayer v1: the frame that holds the video surface.
 */
package com.google.android.exoplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public final class AspectRatioFrameLayout extends FrameLayout
{
	public AspectRatioFrameLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}
