/*
 * Wraps an ExoPlayer whose renderers come from a RenderBuilder, and fans the callbacks of the
 * player, the renderers and the HLS source out to three kinds of listener. While renderers are
 * being built, getPlaybackState answers PREPARING until the builder calls onRenderers or
 * onRenderersError. The surface is kept in a field and sent to the video renderer as soon as both
 * exist, whichever arrives first. Listener state reports fire only when playWhenReady or the state
 * differs from the pair reported last.
 */
package asia.imperialtech.exoplayer;

import android.os.Handler;
import android.view.Surface;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.hls.HlsSampleSource;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer.util.PlayerControl;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Wraps an ExoPlayer whose renderers a RenderBuilder builds. It reports PREPARING while they are
 * built, and passes the events of the sources and renderers it is handed to as listener on to its
 * own listeners.
 */
public class ImperialtechPlayer implements ExoPlayer.Listener, HlsSampleSource.EventListener,
		MediaCodecVideoTrackRenderer.EventListener {

	public interface RenderBuilder {
		void buildRender(ImperialtechPlayer player);

		void cancel();
	}

	public interface Listener {
		void onStateChanged(boolean playWhenReady, int playbackState);

		void onError(Exception e);

		void onVideoSizeChanged(int width, int height, float pixelWidthHeightRatio);
	}

	public interface TitaniumListner {
		void onLoadStarted(int sourceId, long length, int type, int trigger, Format format,
				int mediaStartTimeMs, int mediaEndTimeMs);

		void onLoadCompleted(int sourceId, long bytesLoaded, int type, int trigger, Format format,
				int mediaStartTimeMs, int mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs);

		void onLoadError(int sourceId, IOException e);
	}

	public interface InfoListener {
		void onLoadCompleted(int sourceId, long bytesLoaded, long loadDurationMs);
	}

	public interface InternalErrorListener {
		void onLoadError(int sourceId, IOException e);
	}

	private final RenderBuilder renderBuilder;
	private final ExoPlayer player;
	private final PlayerControl playerControl;
	private final Handler mainHandler;
	/**
	 * Copy-on-write, so a listener can be added while events are being dispatched without
	 * disturbing the loop.
	 */
	private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<Listener>();
	private boolean buildingRenderers;
	private boolean lastReportedPlayWhenReady;
	/**
	 * Starts as IDLE with playWhenReady false, so the first report fires only when one of the two
	 * differs from these.
	 */
	private int lastReportedPlaybackState = ImperialtechExoplayerModule.STATE_IDLE;
	private Surface surface;
	private TrackRenderer videoRenderer;
	private InfoListener infoListener;
	private InternalErrorListener internalErrorListener;
	private TitaniumListner titaniumListner;

	public ImperialtechPlayer(RenderBuilder renderBuilder) {
		this.renderBuilder = renderBuilder;
		// Makes room for the two renderers that the builders hand over; the buffer thresholds are
		// the module's defaults, narrowed to int.
		player = ExoPlayer.Factory.newInstance(2, (int) ImperialtechExoplayerModule.DEFAULT_MIN_BUFFER_MS,
				(int) ImperialtechExoplayerModule.DEFAULT_MIN_REBUFFER_MS);
		player.addListener(this);
		playerControl = new PlayerControl(player);
		// new Handler() binds to the looper of the constructing thread, so the player must be
		// created on a thread that has one; the video renderer posts its events through it.
		mainHandler = new Handler();
	}

	public PlayerControl getPlayerControl() {
		return playerControl;
	}

	public Handler getHandler() {
		return mainHandler;
	}

	public void addListener(Listener listener) {
		listeners.add(listener);
	}

	public void setInfoListener(InfoListener listener) {
		infoListener = listener;
	}

	public void setInternalErrorListener(InternalErrorListener listener) {
		internalErrorListener = listener;
	}

	public void setTitaniumListner(TitaniumListner listener) {
		titaniumListner = listener;
	}

	public void prepare() {
		// Asks any earlier build to stop, and clears videoRenderer so that pushSurface cannot
		// address a renderer from a previous build.
		renderBuilder.cancel();
		videoRenderer = null;
		buildingRenderers = true;
		// Reported before buildRender, so listeners see PREPARING even when the builder calls
		// onRenderers before returning, as ExtractorRendererBuilder does.
		reportPlayerState();
		renderBuilder.buildRender(this);
	}

	public void onRenderers(TrackRenderer[] renderers, DefaultBandwidthMeter bandwidthMeter) {
		// Index 0 is taken as the video renderer, and the surface set before the build is sent
		// now. The flag is cleared before player.prepare, so that the player's state callbacks
		// report its real state instead of PREPARING.
		videoRenderer = renderers[0];
		pushSurface(false);
		buildingRenderers = false;
		player.prepare(renderers);
	}

	public void onRenderersError(Exception e) {
		buildingRenderers = false;
		for (Listener listener : listeners) {
			listener.onError(e);
		}
		// With the flag cleared, this report moves listeners off PREPARING to the player's own
		// state.
		reportPlayerState();
	}

	public void setSurface(Surface surface) {
		this.surface = surface;
		pushSurface(false);
	}

	public void blockingClearSurface() {
		surface = null;
		// Clearing waits until the renderer has taken the message, so the renderer no longer holds
		// the surface when this returns.
		pushSurface(true);
	}

	private void pushSurface(boolean blocking) {
		// With no renderer yet, the surface only stays in the field, and onRenderers sends it
		// later.
		if (videoRenderer == null) {
			return;
		}
		if (blocking) {
			player.blockingSendMessage(videoRenderer, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, surface);
		} else {
			player.sendMessage(videoRenderer, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, surface);
		}
	}

	public void setPlayWhenReady(boolean playWhenReady) {
		player.setPlayWhenReady(playWhenReady);
	}

	public boolean getPlayWhenReady() {
		return player.getPlayWhenReady();
	}

	public void seekTo(long positionMs) {
		player.seekTo(positionMs);
	}

	public void stop() {
		player.stop();
	}

	/** Stops playback and returns to the start; a later prepare plays again. */
	public void reset() {
		// Unlike stop alone, this also cancels a pending build and seeks to 0, so getPlaybackState
		// stops answering PREPARING and getCurrentPosition answers 0.
		renderBuilder.cancel();
		buildingRenderers = false;
		player.stop();
		player.seekTo(0);
	}

	public void release() {
		renderBuilder.cancel();
		buildingRenderers = false;
		surface = null;
		player.release();
	}

	public int getPlaybackState() {
		// While renderers are being built, PREPARING hides whatever state the ExoPlayer holds.
		return buildingRenderers ? ImperialtechExoplayerModule.STATE_PREPARING : player.getPlaybackState();
	}

	public long getDuration() {
		return player.getDuration();
	}

	public long getCurrentPosition() {
		return player.getCurrentPosition();
	}

	public long getBufferedPosition() {
		return player.getBufferedPosition();
	}

	public int getBufferedPercentage() {
		return player.getBufferedPercentage();
	}

	private void reportPlayerState() {
		boolean playWhenReady = player.getPlayWhenReady();
		int playbackState = getPlaybackState();
		// For example, a change from buffering to ready with playWhenReady unchanged is reported
		// once, and a repeated callback with the same pair reports nothing.
		if (lastReportedPlayWhenReady != playWhenReady || lastReportedPlaybackState != playbackState) {
			lastReportedPlayWhenReady = playWhenReady;
			lastReportedPlaybackState = playbackState;
			for (Listener listener : listeners) {
				listener.onStateChanged(playWhenReady, playbackState);
			}
		}
	}

	@Override
	public void onPlayerStateChanged(boolean playWhenReady, int state) {
		reportPlayerState();
	}

	@Override
	public void onPlayerError(ExoPlaybackException e) {
		// Errors go to every listener without a state report of their own.
		for (Listener listener : listeners) {
			listener.onError(e);
		}
	}

	@Override
	public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
		for (Listener listener : listeners) {
			listener.onVideoSizeChanged(width, height, pixelWidthHeightRatio);
		}
	}

	@Override
	public void onLoadStarted(int sourceId, long length, int type, int trigger, Format format,
			long mediaStartTimeMs, long mediaEndTimeMs) {
		// The media times are narrowed to int for TitaniumListner, which keeps only their low 32
		// bits.
		if (titaniumListner != null) {
			titaniumListner.onLoadStarted(sourceId, length, type, trigger, format, (int) mediaStartTimeMs, (int) mediaEndTimeMs);
		}
	}

	@Override
	public void onLoadCompleted(int sourceId, long bytesLoaded, int type, int trigger, Format format,
			long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs) {
		// The InfoListener gets only the source id, the byte count and the load time; the
		// TitaniumListner gets every field.
		if (infoListener != null) {
			infoListener.onLoadCompleted(sourceId, bytesLoaded, loadDurationMs);
		}
		if (titaniumListner != null) {
			titaniumListner.onLoadCompleted(sourceId, bytesLoaded, type, trigger, format, (int) mediaStartTimeMs,
					(int) mediaEndTimeMs, elapsedRealtimeMs, loadDurationMs);
		}
	}

	@Override
	public void onLoadError(int sourceId, IOException e) {
		// Either listener may be unset, and each one that is set receives the same error.
		if (internalErrorListener != null) {
			internalErrorListener.onLoadError(sourceId, e);
		}
		if (titaniumListner != null) {
			titaniumListner.onLoadError(sourceId, e);
		}
	}
}
