/*
 * Stand-in for ExoPlayer v1: picks the video formats that the display can show. With no decoder
 * here to ask, it picks them all.
 */
package com.google.android.exoplayer.chunk;

import android.content.Context;

import com.google.android.exoplayer.MediaCodecUtil;

import java.util.List;

public final class VideoFormatSelectorUtil
{
	public static int[] selectVideoFormatsForDefaultDisplay(Context context, List<?> formatWrappers,
			String[] allowedContainerMimeTypes, boolean filterHdFormats) throws MediaCodecUtil.DecoderQueryException
	{
		int[] indices = new int[formatWrappers.size()];
		for (int i = 0; i < indices.length; i++) {
			indices[i] = i;
		}
		return indices;
	}
}
