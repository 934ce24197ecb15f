/*
 * Stand-in for ExoPlayer v1: reads an HLS playlist, a master playlist's variants and their
 * bandwidth or a media playlist's segments and their durations, with URLs made absolute.
 */
package com.google.android.exoplayer.hls;

import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.upstream.UriLoadable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class HlsPlaylistParser implements UriLoadable.Parser<HlsPlaylist>
{
	private static final Pattern BANDWIDTH = Pattern.compile("BANDWIDTH=(\\d+)");

	@Override
	public HlsPlaylist parse(String connectionUrl, InputStream inputStream) throws IOException
	{
		BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
		String line = reader.readLine();
		if (line == null || !line.trim().equals("#EXTM3U")) {
			throw new IOException("Input does not start with the #EXTM3U header: " + connectionUrl);
		}
		List<Variant> variants = new ArrayList<Variant>();
		List<HlsMediaPlaylist.Segment> segments = new ArrayList<HlsMediaPlaylist.Segment>();
		String tag = null;
		while ((line = reader.readLine()) != null) {
			line = line.trim();
			// Only these two tags are read here; every other tag, such as target duration, media
			// sequence or encryption key, is skipped, whereas the library's parser reads them.
			if (line.startsWith("#EXT-X-STREAM-INF:") || line.startsWith("#EXTINF:")) {
				tag = line;
			} else if (!line.isEmpty() && !line.startsWith("#") && tag != null) {
				String url = new URL(new URL(connectionUrl), line).toString();
				if (tag.startsWith("#EXTINF:")) {
					String duration = tag.substring(8).split(",")[0];
					segments.add(new HlsMediaPlaylist.Segment(url, Double.parseDouble(duration)));
				} else {
					Matcher bandwidth = BANDWIDTH.matcher(tag);
					int bitrate = bandwidth.find() ? Integer.parseInt(bandwidth.group(1)) : 0;
					variants.add(new Variant(url, new Format(Integer.toString(variants.size()), bitrate)));
				}
				tag = null;
			}
		}
		if (!variants.isEmpty()) {
			return new HlsMasterPlaylist(connectionUrl, variants);
		}
		return new HlsMediaPlaylist(connectionUrl, segments);
	}
}
