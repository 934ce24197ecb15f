/*
 * Stand-in for ExoPlayer v1: the segments of an HLS stream. Of a master playlist it plays the
 * first selected variant, whose media playlist it fetches.
 */
package com.google.android.exoplayer.hls;

import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer.util.Util;

import java.io.IOException;
import java.io.InputStream;

public final class HlsChunkSource
{
	public static final int ADAPTIVE_MODE_SPLICE = 3;

	private final DataSource dataSource;
	private final HlsPlaylist playlist;
	private final int[] variantIndices;
	Format format;
	HlsMediaPlaylist mediaPlaylist;

	/**
	 * The bandwidth meter, adaptive mode and audio capabilities are ignored here, and only
	 * variantIndices[0] is fetched; the library's chunk source can switch between the selected
	 * variants by measured bandwidth.
	 */
	public HlsChunkSource(DataSource dataSource, String playlistUrl, HlsPlaylist playlist,
			DefaultBandwidthMeter bandwidthMeter, int[] variantIndices, int adaptiveMode,
			AudioCapabilities audioCapabilities)
	{
		this.dataSource = dataSource;
		this.playlist = playlist;
		this.variantIndices = variantIndices;
	}

	void prepare() throws IOException
	{
		if (playlist instanceof HlsMediaPlaylist) {
			mediaPlaylist = (HlsMediaPlaylist) playlist;
			return;
		}
		Variant variant = ((HlsMasterPlaylist) playlist).variants.get(variantIndices[0]);
		format = variant.format;
		HlsPlaylist media;
		try (InputStream in = dataSource.open(variant.url)) {
			media = new HlsPlaylistParser().parse(variant.url, in);
		}
		if (!(media instanceof HlsMediaPlaylist)) {
			throw new IOException("Variant is not a media playlist: " + variant.url);
		}
		mediaPlaylist = (HlsMediaPlaylist) media;
	}

	long loadSegment(int index) throws IOException
	{
		try (InputStream in = dataSource.open(mediaPlaylist.segments.get(index).url)) {
			return Util.toByteArray(in).length;
		}
	}
}
