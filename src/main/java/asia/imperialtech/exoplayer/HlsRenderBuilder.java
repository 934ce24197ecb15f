/*
 * Builds the ExoPlayer video and audio renderers for an HLS stream. buildRender creates an
 * HlsBuilder and starts a one-time playlist load on the player handler's looper. When the playlist
 * arrives, onSingleManifest picks the variants the display can play and wires a chunk source, a
 * sample source and two renderers that share it. It then hands the renderers and the bandwidth
 * meter to the player. cancel only sets a flag, so later callbacks from that load return without
 * touching the player; load and selection failures go to player.onRenderersError.
 */
package asia.imperialtech.exoplayer;

import android.content.Context;
import android.media.MediaCodec;
import android.os.Handler;
import android.util.Log;

import com.google.android.exoplayer.DefaultLoadControl;
import com.google.android.exoplayer.LoadControl;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecUtil;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.chunk.VideoFormatSelectorUtil;
import com.google.android.exoplayer.hls.HlsChunkSource;
import com.google.android.exoplayer.hls.HlsMasterPlaylist;
import com.google.android.exoplayer.hls.HlsPlaylist;
import com.google.android.exoplayer.hls.HlsPlaylistParser;
import com.google.android.exoplayer.hls.HlsSampleSource;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;
import com.google.android.exoplayer.util.ManifestFetcher;

import java.io.IOException;

public class HlsRenderBuilder implements ImperialtechPlayer.RenderBuilder {
  private static final String TAG = "HlsRenderBuilder";
  /**
   * One allocator segment is 256 × 1024 = 262144 bytes; the sample source buffer below is 64 such
   * segments, 16777216 bytes.
   */
  private static final int BUFFER_SEGMENT_SIZE = 256 * 1024;
  private static final int BUFFER_SEGMENTS = 64;

  private final Context context;
  private final String userAgent;
  private final String contentUrl;
  private final AudioCapabilities audioCapabilities;

  /**
   * Only the latest builder is kept; buildRender replaces it and cancel clears it.
   */
  private HlsBuilder currentBuilder;

  public HlsRenderBuilder(Context context, String userAgent, String contentUrl, AudioCapabilities audioCapabilities) {
	  Log.d(TAG, "RenderBuilder");
    this.context = context;
    this.userAgent = userAgent;
    this.audioCapabilities = audioCapabilities;
    this.contentUrl = contentUrl;
  }

  @Override
  public void buildRender(ImperialtechPlayer player) {
  	Log.d(TAG, "BuildRender");
    // Each call makes a fresh builder and starts its playlist load at once.
    currentBuilder = new HlsBuilder(context, userAgent, contentUrl, audioCapabilities, player);
    currentBuilder.init();
  }

  @Override
  public void cancel() {
	  Log.d(TAG, "cancel");
    if (currentBuilder != null) {
      // This only flags the builder; its playlist load still finishes, but the callbacks then
      // return early.
      currentBuilder.cancel();
      currentBuilder = null;
    }
  }

  private static final class HlsBuilder implements ManifestFetcher.ManifestCallback<HlsPlaylist> {
	  private static final String TAG = "HlsBuilder";
    /**
     * Written by cancel and read first in both manifest callbacks.
     */
    public boolean canceled;

    private final Context context;
    private final String userAgent;
    private final String url;
    private final AudioCapabilities audioCapabilities;
    /**
     * Fetches the playlist with a data source that has no bandwidth meter, so this request does
     * not feed the meter used for variant switching.
     */
    private final ManifestFetcher<HlsPlaylist> playlistFetcher;
    
    private final ImperialtechPlayer player;

    public HlsBuilder(Context context,  String userAgent, String url,
        AudioCapabilities audioCapabilities, ImperialtechPlayer player) {
    	Log.d(TAG, "HlsBuilder");
    	this.context = context;
      this.url = url;
      this.audioCapabilities = audioCapabilities;
      this.userAgent = userAgent;
      this.player = player;
      HlsPlaylistParser parser = new HlsPlaylistParser();
      playlistFetcher = new ManifestFetcher<HlsPlaylist>(url, new DefaultUriDataSource(context, userAgent), parser);
    }

    
    public void init() {
    	Log.d(TAG, "init");
      // singleLoad calls back onSingleManifest or onSingleManifestError on this looper, so both
      // run on the player handler's thread.
      playlistFetcher.singleLoad(player.getHandler().getLooper(), this);
    }

    public void cancel() {
    	Log.d(TAG, "cancel");
      canceled = true;
    }

    @Override
    public void onSingleManifest(HlsPlaylist manifest) {
    Log.d(TAG, "onSingleManifest");
      if (canceled) {
        return;
      }

      Handler mainHandler = player.getHandler();
      LoadControl loadControl = new DefaultLoadControl(new DefaultAllocator(BUFFER_SEGMENT_SIZE));
      DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
      // Stays null for a media playlist with no variants; only a master playlist gets a selection.
      int[] variantIndices = null;
      if (manifest instanceof HlsMasterPlaylist) {
        HlsMasterPlaylist masterPlaylist = (HlsMasterPlaylist) manifest;
        try {
          variantIndices = VideoFormatSelectorUtil.selectVideoFormatsForDefaultDisplay(context,
              masterPlaylist.variants, null, false);
        } catch (MediaCodecUtil.DecoderQueryException e) {
        	player.onRenderersError(e);
          return;
        }
        // If no variant suits the display, no renderers are built and the player gets the error.
        if (variantIndices.length == 0) {
        	player.onRenderersError(new IllegalStateException("No variants selected."));
          return;
        }
      }

      // Shares bandwidthMeter with the chunk source so chunk downloads are measured for adaptive
      // switching; the same meter is handed to the player.
      DataSource dataSource = new DefaultUriDataSource(context, bandwidthMeter, userAgent);
      HlsChunkSource chunkSource = new HlsChunkSource(dataSource, url, manifest, bandwidthMeter,
          variantIndices, HlsChunkSource.ADAPTIVE_MODE_SPLICE, audioCapabilities);
      // The buffer is capped at BUFFER_SEGMENTS × BUFFER_SEGMENT_SIZE; the final 0 is the event
      // source id reported to the player as listener.
      HlsSampleSource sampleSource = new HlsSampleSource(chunkSource, loadControl,
          BUFFER_SEGMENTS * BUFFER_SEGMENT_SIZE, mainHandler, player, 0);
      // Allows 5000 ms to join playback and reports dropped frames to the player once 50
      // accumulate.
      MediaCodecVideoTrackRenderer videoRenderer = new MediaCodecVideoTrackRenderer(sampleSource,
          MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT, 5000, mainHandler,
          player, 50);
      // Reads from the same sample source as video, with no event handler or listener.
      MediaCodecAudioTrackRenderer audioRenderer = new MediaCodecAudioTrackRenderer(sampleSource);

      // The player gets video at index 0 and audio at index 1.
      TrackRenderer[] renderers = new TrackRenderer[2];
      renderers[0] = videoRenderer;
      renderers[1] = audioRenderer;

      player.onRenderers(renderers, bandwidthMeter);
    }

    @Override
    public void onSingleManifestError(IOException e) {
      Log.d(TAG, "onSingleManifestError");
    	if (canceled) {
        return;
      }

     // Playlist load failures reach the player only while the builder is not canceled.
     player.onRenderersError(e);
    }
  }

}
