/*
 * Stand-in for ExoPlayer v1: where media bytes are read from.
 */
package com.google.android.exoplayer.upstream;

import java.io.IOException;
import java.io.InputStream;

public interface DataSource
{
	InputStream open(String url) throws IOException;
}
