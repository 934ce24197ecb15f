/*
 * The player module's example. Titanium's JavaScript engine is not here, so this does its part
 * under Robolectric: in the app's activity it creates a ViewProxy, listens to its events, adds its
 * view and calls its methods on media served from this machine, printing each event and answer.
 */
package asia.imperialtech.exoplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import kh.com.ppctv.ppctvanywhere.PpctvAnywhereIptvActivity;
import kh.com.ppctv.ppctvanywhere.R;

import org.appcelerator.kroll.KrollDict;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class PlayerExample
{
	public static final String[] EVENTS = {"isStartPlayback", "isEndPlayback", "error", "isFullscreen",
			"isMediaConttrollerShowing", "isStartPlayback:vast", "isEndPlayback:vast", "onclick:vast"};

	public static void main(String[] args)
	{
		Result result = JUnitCore.runClasses(PlayerExample.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/**
	 * Serves stream.m3u8 (three 2 s segments), ad.m3u8 (three 25 s segments) and the plain file
	 * clip.mp4 on this machine, their names in any case; anything else is not found.
	 */
	public static HttpServer serveMedia() throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = media(exchange.getRequestURI().getPath().toLowerCase());
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body == null ? new byte[0] : body);
			}
		});
		server.start();
		return server;
	}

	private static byte[] media(String path)
	{
		switch (path) {
			case "/stream.m3u8": return playlist(2);
			case "/ad.m3u8": return playlist(25);
			case "/clip.mp4": case "/segment.ts": return new byte[4096];
			default: return null;
		}
	}

	private static byte[] playlist(int segmentSecs)
	{
		StringBuilder text = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:" + segmentSecs + "\n");
		for (int i = 0; i < 3; i++) {
			text.append("#EXTINF:" + segmentSecs + ".0,\nsegment.ts\n");
		}
		return text.append("#EXT-X-ENDLIST\n").toString().getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Launches the app's activity as a device would; the asset check's dialog shows on it. Its
	 * frames are drawn at once, so that the clock only moves when pass lets time pass.
	 */
	public static ActivityController<PpctvAnywhereIptvActivity> launchApp()
	{
		ShadowChoreographer.setFrameDelay(Duration.ZERO);
		ActivityController<PpctvAnywhereIptvActivity> app = Robolectric.buildActivity(PpctvAnywhereIptvActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return app;
	}

	/**
	 * Titanium's part: creates the proxy with its contentUrl, listens to every event it fires,
	 * handing each to events as "name data", and shows its view as the activity's content.
	 */
	public static ViewProxy createPlayer(Activity activity, String contentUrl, final Consumer<String> events)
	{
		ViewProxy proxy = new ViewProxy();
		proxy.setActivity(activity);
		KrollDict options = new KrollDict();
		options.put("contentUrl", contentUrl);
		proxy.handleCreationDict(options);
		for (final String event : EVENTS) {
			proxy.addEventListener(event, data -> events.accept(event + (data == null ? "" : " " + data)));
		}
		activity.setContentView(proxy.getOrCreateView().getNativeView());
		return proxy;
	}

	/** Runs the main looper's due messages, waiting for the loading threads, until done. */
	public static void runUntil(BooleanSupplier done) throws InterruptedException
	{
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		long deadline = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("Timed out");
			}
			if (looper.isIdle()) {
				Thread.sleep(5);
			} else {
				looper.runOneTask();
			}
		}
	}

	/** Sets the source and runs the main looper until the player is READY. */
	public static void playUntilReady(final ViewProxy proxy, String url) throws InterruptedException
	{
		proxy.setSource(url);
		runUntil(() -> proxy.getPlaybackState() == ImperialtechExoplayerModule.STATE_READY);
	}

	/**
	 * Runs the main looper's messages that are due. While an ad plays, its countdown reposts itself
	 * at once, so it stops after a thousand messages.
	 */
	public static void runDue()
	{
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		for (int i = 0; i < 1000 && !looper.isIdle(); i++) {
			looper.runOneTask();
		}
	}

	/** Lets time pass on the main looper's clock, and runs what is then due. */
	public static void pass(long ms)
	{
		ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
		runDue();
	}

	/** Makes a call from a background thread, as JavaScript may, and runs what it posted. */
	public static void inBackground(Runnable call) throws InterruptedException
	{
		Thread thread = new Thread(call);
		thread.start();
		thread.join();
		runDue();
	}

	/** A touch on the view's centre with the given action, such as MotionEvent.ACTION_DOWN. */
	public static void touch(View view, int action)
	{
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, view.getWidth() / 2f, view.getHeight() / 2f, 0));
	}

	/** The fullscreen button of the media controller while that shows in its own window. */
	public static View fullscreenButton(Activity activity)
	{
		for (View window : ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews()) {
			View button = window.findViewWithTag("fullscreen_icon");
			if (button != null) {
				return button;
			}
		}
		return null;
	}

	private static String visible(Activity activity, int id)
	{
		return activity.findViewById(id).getVisibility() == View.VISIBLE ? "shown" : "hidden";
	}

	private static void print(String text)
	{
		System.out.println(text);
	}

	@Test
	public void example() throws Exception
	{
		HttpServer server = serveMedia();
		String media = "http://localhost:" + server.getAddress().getPort() + "/";
		ActivityController<PpctvAnywhereIptvActivity> app = launchApp();
		final Activity activity = app.get();
		print("Asset check: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle() + " (the player runs behind it)");
		final ViewProxy proxy = createPlayer(activity, media + "stream.m3u8", event -> print("  event " + event));
		print("getContentUrl: " + proxy.getContentUrl());
		proxy.hide();
		print("hide: video frame " + visible(activity, R.id.video_frame));
		proxy.show();
		print("show: video frame " + visible(activity, R.id.video_frame));

		print("Play a source: setSource(stream.m3u8)");
		proxy.setSource(media + "stream.m3u8");
		runUntil(() -> proxy.getPlaybackState() == ImperialtechExoplayerModule.STATE_BUFFERING);
		print("  shutter " + visible(activity, R.id.shutter) + ", progress " + visible(activity, R.id.progress_bar));
		runUntil(() -> proxy.getBufferedPercentage() == 100);
		runDue();
		print("  progress " + visible(activity, R.id.progress_bar) + " at "
				+ ((TextView) activity.findViewById(R.id.update_progress)).getText());
		printGetters(proxy);
		pass(1000);
		print("After 1 s: getCurrentPosition " + proxy.getCurrentPosition());
		proxy.pause();
		pass(1000);
		print("pause, 1 s later: getCurrentPosition " + proxy.getCurrentPosition());
		proxy.seekTo(5000);
		proxy.play();
		print("seekTo(5000), play");
		pass(1000);
		print("  isEndPLayback: " + proxy.isEndPLayback());
		proxy.seekTo(0);
		proxy.stop();
		print("seekTo(0), stop: getPlaybackState " + proxy.getPlaybackState());
		proxy.reset();
		print("reset: getPlaybackState " + proxy.getPlaybackState() + ", getCurrentPosition " + proxy.getCurrentPosition());

		print("setSource(clip.mp4)");
		playUntilReady(proxy, media + "clip.mp4");
		printGetters(proxy);
		print("setSource(missing.m3u8)");
		proxy.setSource(media + "missing.m3u8");
		runUntil(() -> proxy.getPlaybackState() == ImperialtechExoplayerModule.STATE_IDLE);
		proxy.setContentUrl(media + "stream.m3u8");
		print("setContentUrl: getContentUrl " + proxy.getContentUrl());

		print("From a background thread: setSource(stream.m3u8), pause, seekTo(4000), play");
		inBackground(() -> proxy.setSource(media + "stream.m3u8"));
		runUntil(() -> proxy.getPlaybackState() == ImperialtechExoplayerModule.STATE_READY);
		inBackground(proxy::pause);
		inBackground(() -> proxy.seekTo(4000));
		inBackground(proxy::play);
		pass(2000);
		print("  getCurrentPosition " + proxy.getCurrentPosition() + ", isEndPLayback " + proxy.isEndPLayback());
		inBackground(proxy::stop);
		inBackground(proxy::reset);
		print("  stop, reset: getPlaybackState " + proxy.getPlaybackState());
		inBackground(proxy::release);
		print("  release: TiExoLogger " + lastLog());

		print("Fullscreen: setSource(stream.m3u8), setFullscreen");
		playUntilReady(proxy, media + "stream.m3u8");
		proxy.setFullscreen();
		printScreen(proxy, activity);
		proxy.setFullscreen();
		printScreen(proxy, activity);
		print("Tap the surface twice");
		View surface = activity.findViewById(R.id.surface_view);
		touch(surface, MotionEvent.ACTION_DOWN);
		touch(surface, MotionEvent.ACTION_DOWN);
		print("Press the controller's fullscreen button, then setFullscreen from a background thread");
		fullscreenButton(activity).performClick();
		printScreen(proxy, activity);
		inBackground(proxy::setFullscreen);
		printScreen(proxy, activity);

		print("Ads: setVastUrl(ad.m3u8), getVastUrl");
		proxy.setVastUrl(media + "ad.m3u8");
		print("  " + proxy.getVastUrl());
		proxy.startAdsPlayback(media + "ad.m3u8");
		print("startAdsPlayback(ad.m3u8): isVastPlaying " + proxy.isVastPlaying() + ", countdown " + countdown(activity));
		runUntil(() -> countdown(activity).equals("01:15"));
		print("  countdown " + countdown(activity) + ", getVastPlayerDuration " + proxy.getVastPlayerDuration());
		pass(20000);
		print("After 20 s: countdown " + countdown(activity) + ", getVastCurrentPosition " + proxy.getVastCurrentPosition()
				+ ", main getCurrentPosition " + proxy.getCurrentPosition());
		print("Tap the surface");
		touch(surface, MotionEvent.ACTION_DOWN);
		touch(surface, MotionEvent.ACTION_UP);
		pass(55000);
		print("After the ad: isVastPlaying " + proxy.isVastPlaying() + ", countdown " + visible(activity, R.id.duration_vast_title));
		proxy.play();
		print("startAdsPlayback(ad.m3u8) from a background thread, then endAdsPlayback");
		inBackground(() -> proxy.startAdsPlayback(media + "ad.m3u8"));
		runUntil(() -> proxy.getVastPlayerDuration() > 0);
		inBackground(proxy::endAdsPlayback);
		print("  isVastPlaying " + proxy.isVastPlaying() + ", countdown " + visible(activity, R.id.duration_vast_title));

		print("play, then the activity's pause, resume and destroy");
		proxy.play();
		pass(1000);
		print("  1 s: getCurrentPosition " + proxy.getCurrentPosition());
		app.pause();
		pass(1000);
		print("  paused 1 s: getCurrentPosition " + proxy.getCurrentPosition());
		app.resume();
		pass(1000);
		print("  resumed 1 s: getCurrentPosition " + proxy.getCurrentPosition());
		app.stop().destroy();
		print("  destroyed: TiExoLogger " + lastLog());
		server.stop(0);
	}

	private static void printGetters(ViewProxy proxy)
	{
		print("  getDuration " + proxy.getDuration() + ", getCurrentPosition " + proxy.getCurrentPosition()
				+ ", getBufferedPosition " + proxy.getBufferedPosition() + ", getBufferedPercentage "
				+ proxy.getBufferedPercentage() + ", getPlaybackState " + proxy.getPlaybackState());
	}

	private static void printScreen(ViewProxy proxy, Activity activity)
	{
		print("  isFullscreen " + proxy.isFullscreen() + ", "
				+ (activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ? "landscape" : "portrait")
				+ ", width " + proxy.getProperty("width") + ", height " + proxy.getProperty("height"));
	}

	/** The time left that the ad's label shows, as mm:ss. */
	public static String countdown(Activity activity)
	{
		String label = ((TextView) activity.findViewById(R.id.duration_vast_title)).getText().toString();
		return label.substring(label.length() - 5);
	}

	/** The last line that the player's event logger wrote. */
	public static String lastLog()
	{
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("TiExoLogger");
		return logs.isEmpty() ? "" : logs.get(logs.size() - 1).msg;
	}
}
