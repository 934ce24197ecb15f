/*
 * Stand-in for ExoPlayer v1: a playlist of media segments.
 */
package com.google.android.exoplayer.hls;

import java.util.List;

public final class HlsMediaPlaylist extends HlsPlaylist
{
	/**
	 * Unlike the library's segment, this one keeps only a URL and a duration.
	 */
	public static final class Segment
	{
		public final String url;
		public final double durationSecs;

		public Segment(String url, double durationSecs)
		{
			this.url = url;
			this.durationSecs = durationSecs;
		}
	}

	public final List<Segment> segments;

	public HlsMediaPlaylist(String baseUri, List<Segment> segments)
	{
		super(baseUri);
		this.segments = segments;
	}
}
