/*
 * Builds the two renderers for a single media file read from a URI: a video renderer and an audio
 * renderer that share one extractor sample source. It hands them to the player through
 * onRenderers. All of this finishes before buildRender returns, so cancel has nothing to stop.
 */
package asia.imperialtech.exoplayer;

import android.content.Context;
import android.media.MediaCodec;
import android.net.Uri;
import android.util.Log;

import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;

/**
 * Builds the renderers for a plain media file, read through an extractor.
 */
public class ExtractorRendererBuilder implements ImperialtechPlayer.RenderBuilder {
  private static final String TAG = "ExtractorRendererBuilder";
  /**
   * With 256 segments of 64 KiB each, the sample source may hold up to 16,777,216 bytes (16 MiB)
   * of media.
   */
  private static final int BUFFER_SEGMENT_SIZE = 64 * 1024;
  private static final int BUFFER_SEGMENT_COUNT = 256;

  private final Context context;
  private final String userAgent;
  private final Uri uri;

  public ExtractorRendererBuilder(Context context, String userAgent, Uri uri) {
    this.context = context;
    this.userAgent = userAgent;
    this.uri = uri;
  }

  @Override
  public void buildRender(ImperialtechPlayer player) {
    Log.d(TAG, "BuildRender");
    DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
    DataSource dataSource = new DefaultUriDataSource(context, bandwidthMeter, userAgent);
    // The video and audio renderers built below both read this one source.
    ExtractorSampleSource sampleSource = new ExtractorSampleSource(uri, dataSource,
        new DefaultAllocator(BUFFER_SEGMENT_SIZE), BUFFER_SEGMENT_COUNT * BUFFER_SEGMENT_SIZE);
    // The player's handler and the player itself receive this renderer's events, and the player
    // forwards its size changes to its own listeners.
    MediaCodecVideoTrackRenderer videoRenderer = new MediaCodecVideoTrackRenderer(sampleSource,
        MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT, 5000, player.getHandler(), player, 50);
    MediaCodecAudioTrackRenderer audioRenderer = new MediaCodecAudioTrackRenderer(sampleSource);
    // Video must come first, because onRenderers takes index 0 as the renderer that the surface is
    // sent to.
    player.onRenderers(new TrackRenderer[] {videoRenderer, audioRenderer}, bandwidthMeter);
  }

  @Override
  public void cancel() {
    // Nothing is loaded asynchronously here.
  }
}
