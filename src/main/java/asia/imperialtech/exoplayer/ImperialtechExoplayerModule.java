/*
 * Holds the module's shared constants and captures the Titanium application at startup so static
 * code can reach it. onAppCreate logs the version and stores the app in tiApp, which stays null
 * until it runs.
 */
package asia.imperialtech.exoplayer;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.common.Log;
import org.appcelerator.titanium.TiApplication;

public class ImperialtechExoplayerModule extends KrollModule {
	
	public static final String VERSION = "1.0";
	public static TiApplication tiApp =null;
	
	/**
	 * Sentinel for a time that is not known.
	 */
	public static final long UNKNOWN_TIME = -1;
	/**
	 * Player states numbered 1 through 5.
	 */
	public static final int STATE_IDLE = 0x1;
	public static final int STATE_PREPARING = 0x2;
	public static final int STATE_BUFFERING = 0x3;
	public static final int STATE_READY = 0x4;
	public static final int STATE_ENDED = 0x5;
	
	/**
	 * Codes that pick an HLS or an extractor render path.
	 */
	public static final int HLS_RENDER=1;
	public static final int EXTRACTOR_RENDER=2;
	public static final String DEFAULT_URL_HLS= "https://devimages.apple.com.edgekey.net/streaming/examples/bipbop_4x3/bipbop_4x3_variant.m3u8";
	public static final long DEFAULT_MIN_BUFFER_MS = 2500;
	public static final long DEFAULT_MIN_REBUFFER_MS = 5000;
	
	private static final String TAG = "ImperialtechExoplayerModule";

	public static void onAppCreate(TiApplication app) {

		Log.d(TAG, "inside onAppCreate");
		Log.d(TAG, "Imperialteach exoplayer version module->"+VERSION);
		tiApp = app;

	}

}
