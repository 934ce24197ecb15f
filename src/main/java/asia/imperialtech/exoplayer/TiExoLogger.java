/*
 * Logs each state change, finished load and error that a player reports, under the tag
 * TiExoLogger. Times are milliseconds since startSession, and endSession writes the closing line
 * with the session's length.
 */
package asia.imperialtech.exoplayer;

import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;

/**
 * Logs the states, loads and errors of a player, timed from the start of its session.
 */
public class TiExoLogger implements ImperialtechPlayer.Listener, ImperialtechPlayer.InfoListener,
		ImperialtechPlayer.InternalErrorListener {

	private static final String TAG = "TiExoLogger";
	/**
	 * Indexed by state number: a state of 3 logs as B, and any state of 6 or more logs as ?.
	 */
	private static final String[] STATE_NAMES = {"?", "I", "P", "B", "R", "E"};

	/**
	 * Stays zero until startSession runs, so any time logged before then counts from boot.
	 */
	private long sessionStartTimeMs;

	public void startSession() {
		sessionStartTimeMs = SystemClock.elapsedRealtime();
		Log.d(TAG, "start [0]");
	}

	public void endSession() {
		Log.d(TAG, "end [" + getSessionTime() + "]");
	}

	@Override
	public void onStateChanged(boolean playWhenReady, int state) {
		Log.d(TAG, "state [" + getSessionTime() + ", " + playWhenReady + ", "
				+ (state < STATE_NAMES.length ? STATE_NAMES[state] : "?") + "]");
	}

	@Override
	public void onError(Exception e) {
		Log.e(TAG, "playerFailed [" + getSessionTime() + "]", e);
	}

	@Override
	public void onVideoSizeChanged(int width, int height, float pixelWidthHeightRatio) {
		Log.d(TAG, "videoSizeChanged [" + width + ", " + height + ", " + pixelWidthHeightRatio + "]");
	}

	@Override
	public void onLoadCompleted(int sourceId, long bytesLoaded, long loadDurationMs) {
		Log.d(TAG, "loadEnd [" + getSessionTime() + ", " + sourceId + ", " + bytesLoaded + " bytes, " + loadDurationMs + " ms]");
	}

	@Override
	public void onLoadError(int sourceId, IOException e) {
		Log.e(TAG, "loadError [" + getSessionTime() + ", " + sourceId + "]", e);
	}

	private long getSessionTime() {
		// For example, a session started at 10000 ms of uptime logs 2500 for an event at 12500.
		return SystemClock.elapsedRealtime() - sessionStartTimeMs;
	}
}
