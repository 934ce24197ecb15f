/*
 * Checks the proxy against the HTTP media server from PlayerExample, in a fresh app activity for
 * each test. Each test records the events the proxy fires as strings and reads its getters and the
 * activity's views. The server starts once for the whole class. Every test drives the main looper
 * itself through runUntil, runDue and pass, so playback advances only by the simulated time the
 * test lets pass.
 */
package asia.imperialtech.exoplayer;

import static asia.imperialtech.exoplayer.PlayerExample.countdown;
import static asia.imperialtech.exoplayer.PlayerExample.inBackground;
import static asia.imperialtech.exoplayer.PlayerExample.pass;
import static asia.imperialtech.exoplayer.PlayerExample.playUntilReady;
import static asia.imperialtech.exoplayer.PlayerExample.runUntil;
import static asia.imperialtech.exoplayer.PlayerExample.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kh.com.ppctv.ppctvanywhere.PpctvAnywhereIptvActivity;
import kh.com.ppctv.ppctvanywhere.R;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Runs the player as the example joins it: in the app's activity, on media served here. */
@RunWith(RobolectricTestRunner.class)
public class ViewProxyTest
{
	private static HttpServer server;
	private static String media;
	/**
	 * Synchronized because a call made on a background thread may add an event while the test
	 * thread reads the list.
	 */
	private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
	private ActivityController<PpctvAnywhereIptvActivity> app;
	private Activity activity;
	private ViewProxy proxy;

	@BeforeClass
	public static void serveMedia() throws Exception
	{
		server = PlayerExample.serveMedia();
		media = "http://localhost:" + server.getAddress().getPort() + "/";
	}

	@AfterClass
	public static void stopServing()
	{
		server.stop(0);
	}

	@Before
	public void createPlayer()
	{
		// Each test launches its own activity and a new proxy listening to every example event, so
		// the events list starts empty.
		app = PlayerExample.launchApp();
		activity = app.get();
		proxy = PlayerExample.createPlayer(activity, media + "stream.m3u8", events::add);
	}

	private int visibility(int id)
	{
		return activity.findViewById(id).getVisibility();
	}

	@Test
	public void playsASourceToItsEndWithProgressAndReportsOneThatCannotBeFetched() throws Exception
	{
		proxy.setSource(media + "stream.m3u8");
		runUntil(() -> proxy.getPlaybackState() == ImperialtechExoplayerModule.STATE_BUFFERING);
		assertEquals(View.INVISIBLE, visibility(R.id.shutter));
		assertEquals(View.VISIBLE, visibility(R.id.progress_bar));
		runUntil(() -> proxy.getBufferedPercentage() == 100);
		PlayerExample.runDue();
		assertEquals(View.INVISIBLE, visibility(R.id.progress_bar));
		// At least 4 s buffered ahead of a 2.5 s goal: clamped.
		assertEquals("100%", ((TextView) activity.findViewById(R.id.update_progress)).getText().toString());
		assertEquals(List.of("isStartPlayback"), events);
		// stream.m3u8 is three 2 s segments, so 6000 ms brings playback to its end.
		pass(6000);
		assertEquals("isEndPlayback {isEndPlayback=true}", events.get(1));
		assertTrue(proxy.isEndPLayback());

		proxy.setSource(media + "missing.m3u8");
		// The server answers 404 for this path, and the error event carries the URL.
		runUntil(() -> events.size() == 3);
		assertEquals("error {errorMsg=" + media + "missing.m3u8}", events.get(2));
	}

	@Test
	public void hideAndShowThroughTheProxySwitchTheVideoFrame()
	{
		proxy.hide();
		assertEquals(View.INVISIBLE, visibility(R.id.video_frame));
		proxy.show();
		assertEquals(View.VISIBLE, visibility(R.id.video_frame));
	}

	@Test
	public void controlsReachThePlayerFromAnyThreadAndFromTheActivity() throws Exception
	{
		playUntilReady(proxy, media + "stream.m3u8");
		// Paused right after READY, so the 1 s that passes leaves the position at 0.
		proxy.pause();
		pass(1000);
		assertEquals(0, proxy.getCurrentPosition());
		inBackground(() -> proxy.seekTo(4000));
		inBackground(proxy::play);
		pass(1000);
		// Seeking to 4000 and then playing for 1 s gives 5000.
		assertEquals(5000, proxy.getCurrentPosition());
		inBackground(proxy::stop);
		assertEquals(ImperialtechExoplayerModule.STATE_IDLE, proxy.getPlaybackState());
		inBackground(proxy::reset);
		assertEquals(0, proxy.getCurrentPosition());

		playUntilReady(proxy, media + "stream.m3u8");
		// The activity's pause holds the player and its resume lets it move, so the position is 0
		// after the paused second and 1000 after the resumed one.
		app.pause();
		pass(1000);
		assertEquals(0, proxy.getCurrentPosition());
		app.resume();
		pass(1000);
		assertEquals(1000, proxy.getCurrentPosition());
		// Destroying the activity ends the logger's session, and that line is the last one logged.
		app.stop().destroy();
		assertTrue(PlayerExample.lastLog().startsWith("end"));
	}

	@Test
	public void fullscreenTurnsTheScreenAndRestoresTheSizeAndATapTogglesTheController() throws Exception
	{
		playUntilReady(proxy, media + "stream.m3u8");
		View view = proxy.getOrCreateView().getNativeView();
		// The view's size in density-independent units, which the width and height properties must
		// return to once fullscreen is left.
		float density = activity.getResources().getDisplayMetrics().density;
		int width = (int) (view.getWidth() / density);
		int height = (int) (view.getHeight() / density);
		proxy.setFullscreen();
		// Going fullscreen also shows the media controller, which gives the third event.
		assertEquals(List.of("isStartPlayback", "isFullscreen {isFullscreen=true}", "isMediaConttrollerShowing {isMediaConttrollerShowing=true}"), events);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		proxy.setFullscreen();
		assertEquals("isFullscreen {isFullscreen=false}", events.get(3));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
		assertEquals(List.of(width, height), List.of(proxy.getProperty("width"), proxy.getProperty("height")));

		// This tap hides the showing controller; the next tap shows it again, so that its
		// fullscreen button can be pressed.
		touch(activity.findViewById(R.id.surface_view), MotionEvent.ACTION_DOWN);
		assertEquals("isMediaConttrollerShowing {isMediaConttrollerShowing=false}", events.get(4));
		touch(activity.findViewById(R.id.surface_view), MotionEvent.ACTION_DOWN);
		PlayerExample.fullscreenButton(activity).performClick();
		assertTrue(proxy.isFullscreen());
	}

	@Test
	public void anAdTakesPlayAndPauseCountsDownAndHandsBackToTheMainPlayer() throws Exception
	{
		playUntilReady(proxy, media + "stream.m3u8");
		proxy.startAdsPlayback(media + "ad.m3u8");
		assertEquals(media + "ad.m3u8", proxy.getVastUrl());
		// ad.m3u8 is three 25 s segments, 75 s in all, which the label shows as 01:15.
		runUntil(() -> countdown(activity).equals("01:15"));
		assertEquals(List.of("isStartPlayback", "isStartPlayback:vast"), events);
		touch(activity.findViewById(R.id.surface_view), MotionEvent.ACTION_UP);
		assertEquals("onclick:vast", events.get(2));

		proxy.pause();
		pass(1000);
		// Pause and play act on the ad while it plays, so a paused second leaves it at 0.
		assertEquals(0, proxy.getVastCurrentPosition());
		proxy.play();
		pass(20000);
		// 20 s of play leaves 55 s, and the main player stays at 0 meanwhile.
		assertEquals("00:55", countdown(activity));
		assertEquals(0, proxy.getCurrentPosition());
		// The remaining 55 s end the ad, which also hides its label.
		pass(55000);
		assertEquals("isEndPlayback:vast {isEndPlaybackVast=true}", events.get(3));
		assertFalse(proxy.isVastPlaying());
		assertEquals(View.INVISIBLE, visibility(R.id.duration_vast_title));

		proxy.startAdsPlayback(media + "ad.m3u8");
		runUntil(() -> proxy.getVastPlayerDuration() == 75000);
		// Ending the ad early also resets its duration to 0.
		proxy.endAdsPlayback();
		assertFalse(proxy.isVastPlaying());
		assertEquals(0, proxy.getVastPlayerDuration());
	}

	@Test
	public void choosesHlsOrExtractorByTheUrlInAnyCase() throws Exception
	{
		// The server lowercases paths, so the upper-case URL is still served; the 6000 ms duration
		// shows that it played as HLS.
		playUntilReady(proxy, media + "STREAM.M3U8");
		assertEquals(6000, proxy.getDuration());
		playUntilReady(proxy, media + "clip.mp4");
		// clip.mp4 is 4096 bytes served without a playlist, so it takes the extractor path and no
		// duration is known.
		assertEquals(ImperialtechExoplayerModule.UNKNOWN_TIME, proxy.getDuration());
		proxy.startAdsPlayback(media + "AD.M3U8");
		runUntil(() -> proxy.getVastPlayerDuration() == 75000);
	}

	@Test
	public void startEventsFireOnceForEachSource() throws Exception
	{
		playUntilReady(proxy, media + "stream.m3u8");
		// Seeking, and pausing and then playing the ad, must not fire another start event.
		proxy.seekTo(1000);
		pass(1000);
		proxy.startAdsPlayback(media + "ad.m3u8");
		runUntil(() -> countdown(activity).equals("01:15"));
		proxy.pause();
		proxy.play();
		PlayerExample.runDue();
		assertEquals(List.of("isStartPlayback", "isStartPlayback:vast"), events);
		proxy.endAdsPlayback();
		// A new source set after the ad fires isStartPlayback again.
		playUntilReady(proxy, media + "stream.m3u8");
		assertEquals("isStartPlayback", events.get(2));
	}

	@Test
	public void gettersAnswerForTheNewSourceWhileSetSourceIsStillQueued() throws Exception
	{
		// First with no player, then with one that has played to its end.
		for (String url : List.of(media + "stream.m3u8", media + "ad.m3u8")) {
			List<Object> answers = new ArrayList<Object>();
			// The getters run on the same background thread right after setSource, before the main
			// looper has run the queued source change. The join in inBackground makes the answers
			// complete before the assertion reads them.
			inBackground(() -> {
				proxy.setSource(url);
				Collections.addAll(answers, proxy.getDuration(), proxy.getCurrentPosition(), proxy.getBufferedPosition(),
						proxy.getBufferedPercentage(), proxy.getPlaybackState(), proxy.isEndPLayback(), proxy.getContentUrl());
			});
			assertEquals(List.of(ImperialtechExoplayerModule.UNKNOWN_TIME, 0L, ImperialtechExoplayerModule.UNKNOWN_TIME, 0,
					ImperialtechExoplayerModule.STATE_PREPARING, false, url), answers);
			runUntil(() -> proxy.getPlaybackState() == ImperialtechExoplayerModule.STATE_READY);
			// Passing the full duration, 6000 ms and then 75000 ms, plays each source to its end
			// for the next round.
			pass(proxy.getDuration());
			assertTrue(proxy.isEndPLayback());
		}
	}

	@Test
	public void releaseAndDestroyEndAPlayingAd() throws Exception
	{
		// Both ways of closing must end an ad that is playing: release, and the activity's pause,
		// stop and destroy.
		for (Runnable close : List.<Runnable>of(proxy::release, () -> app.pause().stop().destroy())) {
			playUntilReady(proxy, media + "stream.m3u8");
			proxy.startAdsPlayback(media + "ad.m3u8");
			runUntil(() -> countdown(activity).equals("01:15"));
			close.run();
			assertFalse(proxy.isVastPlaying());
			assertEquals(0, proxy.getVastPlayerDuration());
		}
	}

	@Test
	public void aPlayerReleasedWhileBufferingStaysIdleThroughLaterCalls() throws Exception
	{
		proxy.setSource(media + "stream.m3u8");
		runUntil(() -> proxy.getPlaybackState() == ImperialtechExoplayerModule.STATE_BUFFERING);
		proxy.release();
		// The later calls on the released player must leave it idle at position 0 and must not
		// throw.
		PlayerExample.runDue();
		proxy.stop();
		proxy.seekTo(1000);
		proxy.reset();
		proxy.endAdsPlayback();
		assertEquals(ImperialtechExoplayerModule.STATE_IDLE, proxy.getPlaybackState());
		assertEquals(0, proxy.getCurrentPosition());
	}

	@Test
	public void anAdHandsBackToTheMainPlayerWhenNothingListensForItsEnd() throws Exception
	{
		// A proxy with no event listeners, whose view is shown only after the ad has started.
		proxy = new ViewProxy();
		proxy.setActivity(activity);
		playUntilReady(proxy, media + "stream.m3u8");
		proxy.startAdsPlayback(media + "ad.m3u8");
		activity.setContentView(proxy.getOrCreateView().getNativeView());
		runUntil(() -> countdown(activity).equals("01:15"));
		pass(75000);
		// After the 75 s ad, play resumes the main player, so 1 s of play gives 1000.
		proxy.play();
		pass(1000);
		assertEquals(1000, proxy.getCurrentPosition());
	}
}
