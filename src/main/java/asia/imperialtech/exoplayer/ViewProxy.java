/*
 * Hosts a video player inside a Titanium view and lets a second player show ad clips on the same
 * surface, switching between the two. Each public proxy method calls the inner ExoplayerView
 * directly when it runs on the UI thread. From any other thread it posts a message, and
 * handleMessage later sends that message to the same view method. ExoplayerView builds each player
 * on demand, choosing the HLS renderer when the URL contains ".m3u8" and the extractor renderer
 * otherwise. It turns player state changes into buffering progress, an ad countdown and Titanium
 * events. The flag isVastPlaying decides which of the two players gets play, pause, surface and
 * touch handling.
 */
package asia.imperialtech.exoplayer;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.exoplayer.AspectRatioFrameLayout;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.audio.AudioCapabilitiesReceiver;
import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.util.Util;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.titanium.TiApplication;
import org.appcelerator.titanium.proxy.TiViewProxy;
import org.appcelerator.titanium.util.TiConvert;
import org.appcelerator.titanium.util.TiRHelper;
import org.appcelerator.titanium.util.TiUIHelper;
import org.appcelerator.titanium.view.TiCompositeLayout;
import org.appcelerator.titanium.view.TiUIView;

/**
 * Every operation goes through getExoplayer, so the first call of any kind, including a lifecycle
 * callback, creates the native view.
 */
public class ViewProxy extends TiViewProxy {
	/**
	 * The message codes are this base plus 100 to 111, which gives 1312 to 1323; handleMessage
	 * passes any other code to the superclass.
	 */
	private static final int MSG_FIRST_ID = 1212;
	private static final String TAG = "ExoplayerView";
	/**
	 * widthPlayer and heightPlayer hold the view's size in dp, stored as Integer, from just before
	 * entering fullscreen; leaving fullscreen restores it.
	 */
	private Object widthPlayer;
	private Object heightPlayer;
	/**
	 * Used to look up the layout and the icon drawable by name in the app's own package.
	 */
	private String packageName;
	/**
	 * The URLs that setSource has posted and the UI thread has not finished setting, oldest first.
	 */
	private final LinkedBlockingDeque<String> queuedSources = new LinkedBlockingDeque<String>();
	
	private TiApplication tiApp;
	 
	private static final int MSG_PRE_FULLSCREEN = MSG_FIRST_ID + 100;
	private static final int MSG_SET_SOURCE = MSG_FIRST_ID + 101;
	private static final int MSG_STOP = MSG_FIRST_ID + 102;
	private static final int MSG_RESET = MSG_FIRST_ID + 103;
	private static final int MSG_SEEK_TO = MSG_FIRST_ID + 104;
	private static final int MSG_PAUSE  = MSG_FIRST_ID + 105;
	private static final int MSG_PLAY   = MSG_FIRST_ID + 106;
	private static final int MSG_PREPARE_VAST = MSG_FIRST_ID + 107;
	private static final int MSG_RELEASE = MSG_FIRST_ID + 108;
	private static final int MSG_PLAY_VAST = MSG_FIRST_ID + 109;
	private static final int MSG_PAUSE_VAST = MSG_FIRST_ID + 110;
	private static final int MSG_END_VAST = MSG_FIRST_ID + 111;
	
	@Override
	public void onCreate(Activity activity, Bundle savedInstanceState) {
		super.onCreate(activity, savedInstanceState);
	}
	
	/**
	 * play checks isVastPlaying, so this resumes the ad player when an ad is active and the main
	 * player otherwise.
	 */
	@Override
	public void onResume(Activity activity) {
		getExoplayer().play();
		super.onResume(activity);
	}

	@Override
	public void onPause(Activity activity) {
		getExoplayer().pause();
		super.onPause(activity);
	}
	 
	@Override
	public void onDestroy(Activity activity) {
		getExoplayer().releasePlayer();
		super.onDestroy(activity);
		super.release();
	}

	@Override
	public TiUIView createView(Activity activity) {
		try {
			TiUIView view = new ExoplayerView(this);
			view.getLayoutParams().autoFillsHeight = true;
			view.getLayoutParams().autoFillsWidth = true;
			setPropertyAndFire("backgroundColor", "black");
			return view;
		} catch (TiRHelper.ResourceNotFoundException e) {
			e.printStackTrace();
			return null;
		} 
	}
	
	/**
	 * getOrCreateView creates the view through createView on first use, and createView only ever
	 * builds an ExoplayerView, so the cast matches.
	 */
	public ExoplayerView getExoplayer() {
		return (ExoplayerView) getOrCreateView();
	}
	
	// Runs player calls that were posted from a non-UI thread
	@Override
	public boolean handleMessage (Message msg) {
		// Every case returns true so the superclass never sees these codes; msg.obj carries the
		// argument for source, seek and ad calls.
		switch(msg.what) {
			case MSG_PRE_FULLSCREEN: {
				getExoplayer().prepareFullscreen();
				return true;
			}
			case MSG_SET_SOURCE:{
				getExoplayer().setSource((String)msg.obj);
				queuedSources.poll();
				return true;
			}
			case MSG_STOP: {
				getExoplayer().stop();
				return true;
			}
			case MSG_RESET: {
				getExoplayer().reset();
				return true;
			}
			case MSG_SEEK_TO:{
				// seekTo boxed the position as a Long because Message.obj must hold an object.
				getExoplayer().seekTo((Long)msg.obj);
				return true;
			}
			case MSG_PAUSE: {
				getExoplayer().pause();
				return true;
			} 
			case MSG_PLAY:{
				getExoplayer().play();
				return true;	
			}
			case MSG_PREPARE_VAST:{
				getExoplayer().startAdsPlayback((String)msg.obj);
				return true;
			}
			case MSG_RELEASE:{
				getExoplayer().releasePlayer();
				return true;
			}
			case MSG_PLAY_VAST:{
				getExoplayer().adsPlay();
				return true;
			}
			case MSG_PAUSE_VAST:{
				getExoplayer().adsPause();
				return true;
			}
			case MSG_END_VAST:{
				getExoplayer().endAdsPlayback();
				return true;
			}
		}
		return super.handleMessage(msg);
	}
	
	@Override
	public void handleCreationDict(KrollDict options) {
		super.handleCreationDict(options);
	}
	
	/**
	 * On a background thread this only queues the change, so the call returns before the old
	 * player is released and the new one is built.
	 */
	public void setSource(String url){
		if (TiApplication.isUIThread()) {
			getExoplayer().setSource(url);
		} else {
			queuedSources.add(url);
			Message message = getMainHandler().obtainMessage(MSG_SET_SOURCE, url);
			message.sendToTarget();
		}
	}
	
	/**
	 * Only stores the URL, on the calling thread; it takes effect the next time preparePlayer
	 * creates a player.
	 */
	public void setContentUrl(String url){
		getExoplayer().setContentUrl(url);
	}
	
	public String getContentUrl(){
		String queuedUrl = queuedSources.peekLast();
		return queuedUrl != null ? queuedUrl : getExoplayer().getContentUrl();
	}
	
	public void reset(){
		if (TiApplication.isUIThread()) {
			getExoplayer().reset();
		} else {
			Message message = getMainHandler().obtainMessage(MSG_RESET);
			message.sendToTarget();
		}
	}
	
	public void stop(){
		if (TiApplication.isUIThread()) {
			getExoplayer().stop();
		} else {
			Message message = getMainHandler().obtainMessage(MSG_STOP);
			message.sendToTarget();
		}
	}
	
	public void pause(){
		if (TiApplication.isUIThread()) {
			getExoplayer().pause();
		} else {
			Message message = getMainHandler().obtainMessage(MSG_PAUSE);
			message.sendToTarget();
		}
	}
	
	public void play(){
		if (TiApplication.isUIThread()) {
			getExoplayer().play();
		} else {
			Message message = getMainHandler().obtainMessage(MSG_PLAY);
			message.sendToTarget();
		}
	}
	
	/**
	 * Posted as Long.valueOf(positionMs); for example, seekTo(30000) from a worker thread becomes
	 * MSG_SEEK_TO with obj 30000L.
	 */
	public void seekTo(long positionMs){
		if (TiApplication.isUIThread()) {
			getExoplayer().seekTo(positionMs);
		} else {
			Message message = getMainHandler().obtainMessage(MSG_SEEK_TO, Long.valueOf(positionMs));
			message.sendToTarget();
		}
	}
	
	public void setFullscreen(){
		if (TiApplication.isUIThread()) {
			getExoplayer().prepareFullscreen();
		} else {
			Message message = getMainHandler().obtainMessage(MSG_PRE_FULLSCREEN);
			message.sendToTarget();
		}
	}
	
	private boolean hasCurrentPlayer(){
		return queuedSources.isEmpty() && getExoplayer().player != null;
	}
	
	/**
	 * These getters run on the calling thread and are never posted. Those that read the main
	 * player answer as for nothing loaded while there is none or a setSource is still queued.
	 */
	public boolean isFullscreen(){
		return getExoplayer().isFullscreen();
	}
	
	public boolean isEndPLayback(){
		return queuedSources.isEmpty() && getExoplayer().isEndPLayback();
	}
	
	public long getDuration(){
		return hasCurrentPlayer() ? getExoplayer().getDuration() : ExoPlayer.UNKNOWN_TIME;
	}
	
	public long getVastPlayerDuration(){
		return getExoplayer().getVastPlayerDuration();
	}
	
	public long getVastCurrentPosition(){
		return getExoplayer().getVastCurrentPosition();
	}
	
	public int getPlaybackState(){
		if (!queuedSources.isEmpty()) return ExoPlayer.STATE_PREPARING;
		return hasCurrentPlayer() ? getExoplayer().getPlaybackState() : ExoPlayer.STATE_IDLE;
	}
	
	public long getCurrentPosition(){
		return hasCurrentPlayer() ? getExoplayer().getCurrentPosition() : 0;
	}
	
	public long getBufferedPosition(){
		return hasCurrentPlayer() ? getExoplayer().getBufferedPosition() : ExoPlayer.UNKNOWN_TIME;
	}
	
	public int getBufferedPercentage(){
		return hasCurrentPlayer() ? getExoplayer().getBufferedPercentage() : 0;
	}
	
	/**
	 * Releases only the media players through releasePlayer, so setSource can use the view again;
	 * onDestroy calls the superclass release.
	 */
	@Override
	public void release(){
		if (TiApplication.isUIThread()) {
			getExoplayer().releasePlayer();
		} else {
			Message message = getMainHandler().obtainMessage(MSG_RELEASE);
			message.sendToTarget();
		}
	}
	
	/**
	 * The view pauses the main player first, so a main player must already exist, for example
	 * after setSource.
	 */
	public void startAdsPlayback(String url){
		if (TiApplication.isUIThread()) {
			getExoplayer().startAdsPlayback(url);
		} else {
			Message message = getMainHandler().obtainMessage(MSG_PREPARE_VAST, url);
			message.sendToTarget();
		}
	}
	
	public void endAdsPlayback(){
		if (TiApplication.isUIThread()) {
			getExoplayer().endAdsPlayback();
		} else {
			Message message = getMainHandler().obtainMessage(MSG_END_VAST);
			message.sendToTarget();
		}
	}
	
	/**
	 * adsPlay and adsPause reach only the ad player, whatever isVastPlaying says.
	 */
	private void adsPlay(){
		if (TiApplication.isUIThread()) {
			getExoplayer().adsPlay();
		} else {
			Message message = getMainHandler().obtainMessage(MSG_PLAY_VAST);
			message.sendToTarget();
		}
	}
	
	private void adsPause(){
		if (TiApplication.isUIThread()) {
			getExoplayer().adsPause();
		} else {
			Message message = getMainHandler().obtainMessage(MSG_PAUSE_VAST);
			message.sendToTarget();
		}
	}
	
	public boolean isVastPlaying(){
		return getExoplayer().isVastPlaying();
	}
	
	public String getVastUrl(){
		return getExoplayer().getVastUrl();
	}
	
	/**
	 * Takes effect only when prepareVastPlayer has to create a new ad player.
	 */
	public void setVastUrl(String url){
		getExoplayer().setVastUrl(url);
	}
	
	/**
	 * The native player view. It inflates the player layout, owns the main player and the ad
	 * player, and is registered as the state listener on both, so every state change from either
	 * player arrives in onStateChanged.
	 */
	@SuppressWarnings("deprecation")
	class ExoplayerView extends TiUIView implements ImperialtechPlayer.TitaniumListner, ImperialtechPlayer.Listener, SurfaceHolder.Callback {
		/**
		 * Ensures uiOptions records the result of the first toggleUiOptions call only.
		 */
		private boolean isInitializeOptionsSystemUI = true;
		private TiCompositeLayout compositeLayout;
		public View root;
		public AspectRatioFrameLayout videoFrame;
		public SurfaceView surface;
		private ImperialtechPlayer player;
		private ImperialtechMediaController mediaController;
		private TextView shutterInfo;
		private AudioCapabilities audioCapabilities;
		private AudioCapabilitiesReceiver audioCapabilitiesReceiver;
		private String contentUrl;
		private ImperialtechPlayer vastPlayer;
		/**
		 * Set when a new ad player is built, then cleared after its single prepare call.
		 */
		private boolean vastPlayerNeedsPrepare;
		private TextView durationText;
		private LinearLayout durationBackground;	
		/**
		 * Mirrors the controller's visibility; it is sent as the payload of the
		 * isMediaConttrollerShowing event.
		 */
		private boolean isMediaConttrollerShowing;
		private Activity activity;
		/**
		 * True at construction and after releasePlayer, so the next preparePlayer builds a new
		 * media controller.
		 */
		private boolean needPrepareMediaController;
		private View.OnClickListener fullscreenListener;

		public ExoplayerView(TiViewProxy proxy) throws TiRHelper.ResourceNotFoundException {
			super(proxy);

			// Only "horizontal" and "vertical" change the arrangement; any other layout value
			// keeps DEFAULT.
			TiCompositeLayout.LayoutArrangement arrangement = TiCompositeLayout.LayoutArrangement.DEFAULT;
			
			if (proxy.hasProperty("layout")) {
				String layoutProperty = TiConvert.toString(proxy.getProperty("layout"));

				if (layoutProperty.equals("horizontal")) {
					arrangement = TiCompositeLayout.LayoutArrangement.HORIZONTAL;
				} 
				else if (layoutProperty.equals("vertical")) {
					arrangement = TiCompositeLayout.LayoutArrangement.VERTICAL;
				}
			}
			
			tiApp = TiApplication.getInstance();
			// Runs once here, flipping the decor view's navigation and immersive flags for the
			// whole activity window.
			activity =  toggleUiOptions(ViewProxy.this.getActivity());
			
			packageName = proxy.getActivity().getPackageName();
			Resources resources = proxy.getActivity().getResources();
			LayoutInflater inflater = LayoutInflater.from(ViewProxy.this.getActivity());
			
			// getIdentifier looks up the layout and the fullscreen icon by name in the app package
			// and returns 0 when a name is missing.
			int resIdRootView = resources.getIdentifier("player_layout", "layout", packageName);
			int resIdIcon     = resources.getIdentifier("fullscreen","drawable",packageName);           	 
			root = inflater.inflate(resIdRootView, null);
			// getResource throws ResourceNotFoundException for a missing id; the constructor
			// passes it on, and createView returns null.
			videoFrame = (AspectRatioFrameLayout) root.findViewById(TiRHelper.getResource("id.video_frame"));
			videoFrame.setBackgroundColor(Color.BLACK);
			root.setBackgroundColor(Color.BLACK);
			statusBarHeight = getStatusBarHeight();
			surface = (SurfaceView) root.findViewById(TiRHelper.getResource("id.surface_view"));
			surface.getHolder().addCallback(this);
			surface.setFitsSystemWindows(false);
			durationText =  (TextView) root.findViewById(TiRHelper.getResource("id.duration_vast_title"));
			durationBackground = (LinearLayout) root.findViewById(TiRHelper.getResource("id.duration_bacground"));
			durationBackground.setVisibility(View.INVISIBLE);
			// Fires onclick:vast only while an ad plays. The touch listener below consumes touches
			// and calls performClick on ACTION_UP, which is what triggers this listener.
			surface.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(isVastPlaying){
						if (getProxy().hasListeners("onclick:vast")) {
							getProxy().fireEvent("onclick:vast", null);
						}
					}
				}
			});
			
			// The shutter stays visible until the first preparePlayer hides it.
			shutterView = (RelativeLayout) root.findViewById(TiRHelper.getResource("id.shutter"));
			shutterView.setVisibility(View.VISIBLE);
			shutterInfo = (TextView) root.findViewById(TiRHelper.getResource("id.shutter_title"));
			shutterInfo.setVisibility(View.VISIBLE);
			// All playback and ad flags start cleared, and no ad URL is set.
			isFullscreen = false;
			isEndPlayback = false;
			isStartPlayback = false;
			isVastPlaying = false;
			isStartPlaybackVast = false;
			isEndPlaybackVast = false;
			vastUrl = null;
			updateProgress = (TextView) root.findViewById(TiRHelper.getResource("id.update_progress"));
			updateProgress.setVisibility(View.INVISIBLE);
			infoProgress   = (TextView) root.findViewById(TiRHelper.getResource("id.progress_info"));
			progressBar    = (ProgressBar) root.findViewById(TiRHelper.getResource("id.progress_bar"));
			progressBarHandler = new Handler();
			// Reads the ad player during an ad and the main player otherwise; onStateChanged posts
			// it on BUFFERING and releasePlayer removes it.
			startOrUpdateProgressBar = new Runnable() {
				public void run() {
					ImperialtechPlayer player = isVastPlaying ? vastPlayer : ExoplayerView.this.player;
					// With an unknown buffered position the percent stays 0 and
					// the label text is left unchanged.
					long bufferedPosition = player.getBufferedPosition();
					long bufferedDuration = ExoPlayer.UNKNOWN_TIME;
					if (bufferedPosition != ExoPlayer.UNKNOWN_TIME) {
						bufferedDuration = bufferedPosition - player.getCurrentPosition();
					}
					// Buffered time ahead of playback as a percentage of 2500 ms
					int progressBarPercent = 0;
					// The arithmetic is done in long before the cast. For example, 1250 ms
					// buffered ahead gives 100*1250/2500 = 50, shown as "50%"; 3000 ms gives 120,
					// clamped to 100.
					if(bufferedDuration != ExoPlayer.UNKNOWN_TIME) {
						progressBarPercent = (int) (100 * bufferedDuration / ImperialtechExoplayerModule.DEFAULT_MIN_BUFFER_MS);
						progressBarPercent = Math.max(0, Math.min(100,progressBarPercent));
						updateProgress.setText(String.valueOf(progressBarPercent) + "%");
					}
					// Reposts itself with no delay while the player is still buffering and below
					// 100%, so the label keeps updating until READY or until 2.5 s are buffered.
					if (player.getPlaybackState() == ExoPlayer.STATE_BUFFERING && progressBarPercent < 100) {
						progressBarHandler.post(startOrUpdateProgressBar);
					}
				}
			};
			
			// The fullscreen button icon, later passed to each new media controller.
			fullscreenIcon = TiUIHelper.getResourceDrawable(resIdIcon);
			needPrepareMediaController = true;
			
			// Attached to the controller's fullscreen button; each press toggles fullscreen.
			fullscreenListener = new View.OnClickListener() {
				public void onClick(View v) {
					prepareFullscreen();
				}
			};
			
			// ACTION_DOWN toggles the controls, but only when an enabled controller exists and no
			// ad is playing. Returning true consumes every touch event.
			surface.setOnTouchListener(new View.OnTouchListener() {			
				@Override
				public boolean onTouch(View v, final MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						if (mediaController != null && mediaController.isEnabled() && !isVastPlaying) {
							toggleControlsVisibility();
						}
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						v.performClick();
					}
					return true;
				}
			});
			 
			// Only the play/pause media key goes to the controller; every other key returns false
			// and gets the default handling.
			surface.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					return (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE && mediaController != null) ?
							mediaController.dispatchKeyEvent(event) : false;
				}
			});
			
			surface.setOnSystemUiVisibilityChangeListener(
				    new View.OnSystemUiVisibilityChangeListener() {
				        @Override
				        public void onSystemUiVisibilityChange(int visibility) {
				            /**
				             * Note that system bars will only be "visible" if none of the
				             * LOW_PROFILE, FULLSCREEN, or HIDE_NAVIGATION flags are set.
				             */
				            if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
				    	    	// This Handler belongs to the thread that runs the callback, so
				    	    	// the uiOptions restore runs after this callback returns.
				    	    	Handler updateSystemUI = new Handler();
				    			updateSystemUI.post(updateSystemUIFlags);	
				            } 
				        }
				    });	
			
			// The inflated root is wrapped in a Titanium layout, which becomes this view's native
			// view.
			compositeLayout = new TiCompositeLayout(activity, arrangement);
			compositeLayout.addView(root);
			setNativeView(compositeLayout);
		}

		/**
		 * Reads the platform status_bar_height dimension and returns 0 when the resource id is not
		 * found.
		 */
		public int getStatusBarHeight(){
	        int result = 0;
	        int resourceId = ViewProxy.this.getActivity().getResources().getIdentifier("status_bar_height", "dimen", "android");
	        if (resourceId > 0) {
	            result = ViewProxy.this.getActivity().getResources().getDimensionPixelSize(resourceId);
	        }
	        return result;
	    }
		
		private int statusBarHeight = 0;
		
		// Toggles the immersive system UI flags; the first result is kept as uiOptions
		public Activity toggleUiOptions(Activity activity){
            // XOR toggles each flag, so a decor visibility of 0 gains all three flags, while a
            // value that already has them loses them.
            int newUiOptions = activity.getWindow().getDecorView().getSystemUiVisibility();
			newUiOptions ^= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
			newUiOptions ^= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
			newUiOptions ^= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
			activity.getWindow().getDecorView().setSystemUiVisibility(newUiOptions);  
			if(isInitializeOptionsSystemUI){
				uiOptions = newUiOptions;
				isInitializeOptionsSystemUI = false;
			}
			return activity;
		}
		
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			super.onFocusChange(v, hasFocus);
			if (hasFocus) {
				Handler updateSystemUI = new Handler();
				updateSystemUI.post(updateSystemUIFlags);
			} 
		}
		
		/**
		 * The user agent combines the app identity with "TiExoPlayer"; this builder handles
		 * ".m3u8" URLs.
		 */
		public HlsRenderBuilder getHLSRendererBuilder(String contentUrl){
			String userAgent = Util.getUserAgent(ViewProxy.this.getActivity(), "TiExoPlayer");
			return new HlsRenderBuilder(ViewProxy.this.getActivity(), userAgent, contentUrl,audioCapabilities);
		}
		
		/**
		 * Used for any URL not recognised as HLS; the string is parsed with Uri.parse.
		 */
		public ExtractorRendererBuilder getExtractorRendererBuilder(String contentUrl){
			String userAgent = Util.getUserAgent(ViewProxy.this.getActivity(), "TiExoPlayer");
			return new ExtractorRendererBuilder(ViewProxy.this.getActivity(), userAgent, Uri.parse(contentUrl));
		}
		
		public String getVastUrl(){
			return this.vastUrl;
		}
		
		public void setVastUrl(String url){
			vastUrl = url;
		}
        
		public String getContentUrl(){
			return contentUrl;
		}
		
		public void setContentUrl(String url){
			contentUrl = url;
		}
		
		/**
		 * Builds a new controller anchored to root, wired to the fullscreen listener and the saved
		 * UI flags. Clearing the flag stops preparePlayer from rebuilding it until releasePlayer
		 * runs.
		 */
		public void prepareMediaController(){
			mediaController = new ImperialtechMediaController(activity);
			mediaController.setIconFullscreenButton(fullscreenIcon);
			mediaController.setAnchorView(root);
			mediaController.setFullscreenIconListener(fullscreenListener);
			mediaController.setSystemUiVisibility(uiOptions);
			needPrepareMediaController = false;
		}	
		
		/**
		 * Sets isVastPlaying first, so surface callbacks, play and pause go to the ad player from
		 * here on.
		 */
		public void prepareVastPlayer(){
			isVastPlaying = true;
			isEndPlaybackVast = false;
			if (vastPlayer == null) {
				// Needs vastUrl to be set. The check is case-insensitive, so "clip.M3U8?t=1"
				// selects the HLS builder.
				if(vastUrl.toLowerCase().contains(".m3u8")){
					vastPlayer = new ImperialtechPlayer(getHLSRendererBuilder(vastUrl));
				} else {
					vastPlayer = new ImperialtechPlayer(getExtractorRendererBuilder(vastUrl));
				}
				 vastPlayerNeedsPrepare = true;
				 vastPlayer.addListener(this);
			}
			if (vastPlayerNeedsPrepare) {
				vastPlayer.prepare();
				vastPlayerNeedsPrepare = false;
			}
			// The main player's surface was cleared in startAdsPlayback, so the ad player can draw
			// here.
			vastPlayer.setSurface(surface.getHolder().getSurface());
			// Lets the first READY state fire isStartPlayback:vast exactly once.
			isStartPlaybackVast = true;
			vastPlayer.setPlayWhenReady(true);
		}
		
		/**
		 * On first creation contentUrl must be set, because toLowerCase is called on it. Later
		 * calls with an existing player only reattach the surface and resume.
		 */
		public void preparePlayer() {
			if(shutterView.getVisibility() == View.VISIBLE) {
			   shutterView.setVisibility(View.INVISIBLE);
			   shutterInfo.setVisibility(View.INVISIBLE);
			}
			
			isEndPlayback = false;
		
			if(player  == null){
				if(contentUrl.toLowerCase().contains(".m3u8")){
					player = new ImperialtechPlayer(getHLSRendererBuilder(contentUrl));
				}else{
					player = new ImperialtechPlayer(getExtractorRendererBuilder(contentUrl));
				}
				playerNeedsPrepare = true;
				
				// The controller is null until the first prepareMediaController, so it must be
				// built before setMediaPlayer.
				if(needPrepareMediaController) {
					prepareMediaController();
				}
				mediaController.setMediaPlayer(player.getPlayerControl());
				mediaController.setEnabled(true);
				eventLogger = new TiExoLogger();
				eventLogger.startSession();
				
				player.addListener(this);
				player.addListener(eventLogger);
				player.setInfoListener(eventLogger);
				player.setInternalErrorListener(eventLogger);
				player.setTitaniumListner(this);
			}
			
			// Each new player is prepared exactly once; playerNeedsPrepare is set true only when a
			// player is created.
			if (playerNeedsPrepare) {
				player.prepare();
				playerNeedsPrepare = false;
			}
				
			// The surface is attached before playWhenReady. isStartPlayback makes the next READY
			// state fire isStartPlayback once.
			player.setSurface(surface.getHolder().getSurface());
			isStartPlayback = true;
			player.setPlayWhenReady(true);
		}
		
		/**
		 * Set true when a player is created and cleared after its prepare.
		 */
		public boolean playerNeedsPrepare;
		/**
		 * Does nothing when no player exists. Otherwise it hides the controller, releases the
		 * player, ends the logger session and marks the controller for rebuilding; any ad and
		 * the progress updates are ended first.
		 */
		public void releasePlayer(){
			if (player != null) {
				endAdsPlayback();
				progressBarHandler.removeCallbacks(startOrUpdateProgressBar);
				mediaController.hide();
				player.release();
				player = null;
				needPrepareMediaController = true;
				eventLogger.endSession();
				eventLogger = null;
			}
		}
		
		/**
		 * Pauses the main player and clears its surface with a blocking call before the ad player
		 * takes the surface. The label shows 00:00 until READY starts the countdown.
		 */
		private void startAdsPlayback(String adTagUrl){
			vastUrl = adTagUrl;
			player.setPlayWhenReady(false);
			player.blockingClearSurface();
			durationBackground.setVisibility(View.VISIBLE);
			durationBackground.bringToFront();
			durationText.setVisibility(View.VISIBLE);
			durationText.setText(" ពាណិជ្ជកម្ម Ads 00:00");
			durationText.bringToFront();
			prepareVastPlayer();
		}
		
		/**
		 * Does nothing without an ad. The countdown is removed before vastPlayer becomes null,
		 * because the countdown reads vastPlayer.
		 */
		private void endAdsPlayback(){
			if(vastPlayer == null) return;
			vastPlayer.stop();
			handlerUpdateVastDurationTimer.removeCallbacks(updateVastDurationTimer);
			vastPlayer.blockingClearSurface();
			vastPlayer.release();
			vastPlayer = null;
			isVastPlaying = false;
			durationText.setVisibility(View.INVISIBLE);
			durationBackground.setVisibility(View.INVISIBLE);
			// The surface goes back to the main player, but its playWhenReady stays false from
			// startAdsPlayback, so it remains paused until play is called.
			player.setSurface(surface.getHolder().getSurface());
		}
		
		public boolean isVastPlaying() {
		  return isVastPlaying;
		}
		
		/**
		 * The uiOptions flags are set on the controller every time. Hiding fires the event here;
		 * showing fires it in showControls.
		 */
		private void toggleControlsVisibility()  {
			mediaController.setSystemUiVisibility(uiOptions);
			if (mediaController.isShowing()) {
				mediaController.hide();
				isMediaConttrollerShowing = false;
				
				if (getProxy().hasListeners("isMediaConttrollerShowing")){
				KrollDict data = new KrollDict();
				data.put("isMediaConttrollerShowing", isMediaConttrollerShowing);
				getProxy().fireEvent("isMediaConttrollerShowing", data);
				}

			} else {
				showControls();
			}
		}

		/**
		 * The controller is brought to the front, then the saved uiOptions are reposted to the
		 * window.
		 */
		private void showControls() {
			mediaController.show();
			isMediaConttrollerShowing = true;

			mediaController.bringToFront();
			Handler updateSystemUI = new Handler();
			updateSystemUI.post(updateSystemUIFlags);

			if (getProxy().hasListeners("isMediaConttrollerShowing")){
			KrollDict data = new KrollDict();
			data.put("isMediaConttrollerShowing", isMediaConttrollerShowing);
			getProxy().fireEvent("isMediaConttrollerShowing", data);
			}
		}
		
		/**
		 * Divides by the screen density; for example, 1080 px at density 3.0 gives 360 dp. The
		 * Object argument must hold an Integer, and int arguments are autoboxed.
		 */
		public float convertPixelsToDp(Object pixels, DisplayMetrics metrics){
			return (Integer)pixels / metrics.density;
		}
		
		/**
		 * Has no effect while no main player exists. Each call flips isFullscreen and fires
		 * isFullscreen with the new value before resizing.
		 */
		private void prepareFullscreen(){
			if(player != null) {
				isFullscreen = !isFullscreen;
				if (getProxy().hasListeners("isFullscreen")){
					KrollDict data = new KrollDict();
					data.put("isFullscreen", isFullscreen);
					getProxy().fireEvent("isFullscreen", data);
				}
				
				if(isFullscreen){		
					DisplayMetrics display = ViewProxy.this.getActivity().getResources().getDisplayMetrics();
					// Saves the current size in dp so that leaving fullscreen can restore it. The
					// (int) cast is boxed back into the Object fields.
					widthPlayer = ViewProxy.this.view.getNativeView().getWidth();
					widthPlayer = (int)(convertPixelsToDp(widthPlayer, display));
					heightPlayer = ViewProxy.this.view.getNativeView().getHeight();
					heightPlayer = (int)(convertPixelsToDp(heightPlayer, display));
					
					ViewProxy.this.view.getNativeView().setBackgroundColor(Color.GRAY);		
					ViewProxy.this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					if (mediaController != null && mediaController.isEnabled() && !isVastPlaying) {
						toggleControlsVisibility();
					}
					mediaController.setSystemUiVisibility(uiOptions);
					// API 17+ reads the real display size, including system bar areas; for
					// example, 1920x1080 px at density 3.0 gives 640 x 360 dp.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
					    DisplayMetrics realMetrics = new DisplayMetrics();
					    ViewProxy.this.getActivity().getWindowManager().getDefaultDisplay().getRealMetrics(realMetrics);
					    int realHeight = realMetrics.heightPixels;
					    int realWidth = realMetrics.widthPixels;
					    ViewProxy.this.setWidth(convertPixelsToDp(realWidth, display));
						ViewProxy.this.setHeight(convertPixelsToDp(realHeight, display));
					}else{
						// Before API 17 the width and height are swapped; a 720x1280 px display at
						// density 2.0 gives width 640 dp and height 360 dp.
						ViewProxy.this.setWidth(convertPixelsToDp(display.heightPixels, display));
						ViewProxy.this.setHeight(convertPixelsToDp(display.widthPixels, display));
					}
					
					} else {
					// Restores the dp size saved on entry; this branch runs only after an earlier
					// entry stored those values.
					ViewProxy.this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					ViewProxy.this.setWidth(widthPlayer);
					ViewProxy.this.setHeight(heightPlayer);
					ViewProxy.this.view.getNativeView().setBackgroundColor(Color.BLACK);
				 }
			}
		}

		/**
		 * stop, seekTo and reset act on the main player only; a null player is skipped.
		 */
		private void stop() {
			if(player != null)
				player.stop();
		}
		
		/**
		 * pause and play go to the ad player while isVastPlaying is true and to the main player
		 * otherwise; a null player is skipped.
		 */
		private void pause(){
			if(isVastPlaying){
				if(vastPlayer != null)
					vastPlayer.setPlayWhenReady(false);
			}else{
				if(player != null)
					player.setPlayWhenReady(false);
			}
		}
		
		private void play(){
			if(isVastPlaying){
				if(vastPlayer != null)
					vastPlayer.setPlayWhenReady(true);
			}else{
				if(player != null)
					player.setPlayWhenReady(true);
			}
		}
		
		private void adsPlay(){
			if(vastPlayer != null)
				vastPlayer.setPlayWhenReady(true);
		}
		
		private void adsPause(){
			if(vastPlayer != null)
				vastPlayer.setPlayWhenReady(false);
		}
		
		/**
		 * releasePlayer ends any active ad, so isVastPlaying is cleared before the new main player
		 * is built. The old player is then released, so preparePlayer creates a new one for the new
		 * URL.
		 */
		private void setSource(String url){
			releasePlayer();
			setContentUrl(url);
			preparePlayer();
		}
		
		public void seekTo(long positionMs){
			if(player != null)
				player.seekTo(positionMs);
		}
		
		public void reset(){
			if(player != null)
				player.reset();
		}
        
		/**
		 * Decor view flags captured by toggleUiOptions; they are given to the controller and reapplied
		 * by updateSystemUIFlags.
		 */
		private int uiOptions;
        
		/**
		 * Flipped by prepareFullscreen, and its new value is sent in the isFullscreen event.
		 */
		private boolean isFullscreen;
		
		/**
		 * Set when the main player reaches ENDED and cleared by preparePlayer.
		 */
		private boolean isEndPlayback;
		
		/**
		 * One-shot flag: set by preparePlayer and cleared when isStartPlayback fires on READY.
		 */
		private boolean isStartPlayback;

		/**
		 * Routes play, pause, surface callbacks and taps to the ad player while true;
		 * prepareVastPlayer sets it and endAdsPlayback clears it.
		 */
		private boolean isVastPlaying;
		
		private boolean isStartPlaybackVast;
		
		private boolean isEndPlaybackVast;

		private String vastUrl;
		
		private TextView updateProgress;
		private TextView infoProgress;
		private ProgressBar progressBar;
		private Handler progressBarHandler;
		private Runnable startOrUpdateProgressBar;
		
		public boolean isFullscreen(){
			return  isFullscreen;
		}
		
		public boolean isEndPLayback(){
			return isEndPlayback;
		}
		
		public long getDuration(){
			return player.getDuration();
		}
		
		/**
		 * The ad getters return 0 when no ad player exists, so they can be called at any time.
		 */
		public long getVastPlayerDuration() {
			return vastPlayer != null ? vastPlayer.getDuration() : 0;
		}
				
		public long getVastCurrentPosition() {
			return vastPlayer != null ? vastPlayer.getCurrentPosition() : 0;
		}
		
		public int getPlaybackState() {
			return player.getPlaybackState();
		}
		
		public long getCurrentPosition() {
			return player.getCurrentPosition();
		}
		
		public long getBufferedPosition(){
			return player.getBufferedPosition();
		}

		public int getBufferedPercentage() {
			return player.getBufferedPercentage();
		}
		
		@Override
		public void hide() {
		   // hide and show also switch the video frame's visibility, alongside the Titanium
		   // visibility change.
		   if(videoFrame.getVisibility() == View.VISIBLE)
			videoFrame.setVisibility(View.INVISIBLE);
			super.hide();
		}
		
		@Override
		public void show() {
		    if(videoFrame.getVisibility() == View.INVISIBLE)
			videoFrame.setVisibility(View.VISIBLE);
			super.show();
		}
		
		@Override
		public void processProperties(KrollDict d) {
			if (d.containsKey("contentUrl")) {
				String url = d.getString("contentUrl");
				setContentUrl(url);
			}
			
			super.processProperties(d);
		}

		@Override
		public void onLoadError(int sourceId, IOException e) {
			
		}
		
		Drawable fullscreenIcon;

		@Override
		public void onLoadStarted(int sourceId, long length, int type,
				int trigger, Format format, int mediaStartTimeMs,
				int mediaEndTimeMs) {
		}

		@Override
		public void onLoadCompleted(int sourceId, long bytesLoaded, int type,
				int trigger, Format format, int mediaStartTimeMs,
				int mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs) {
		}

		@Override
		public void onStateChanged(boolean playWhenReady, int playbackState) {
			switch(playbackState) {
				// Shows the progress widgets and starts the buffering runnable, which reposts
				// itself.
				case ExoPlayer.STATE_BUFFERING:
					progressBar.setVisibility(View.VISIBLE);
					updateProgress.setVisibility(View.VISIBLE);
					infoProgress.setVisibility(View.VISIBLE);
					progressBarHandler.post(startOrUpdateProgressBar);
					break;
				case ExoPlayer.STATE_ENDED:
					// The main player's end sets isEndPlayback and fires isEndPlayback if a
					// listener is registered.
					if(!isVastPlaying){
						isEndPlayback = true;
						 if(getProxy().hasListeners("isEndPlayback")){
						 KrollDict data = new KrollDict();
						 data.put("isEndPlayback", isEndPlayback);
						 getProxy().fireEvent("isEndPlayback", data);
						 }
					}else {
						// The ad's end fires isEndPlayback:vast if a listener is registered, then
						// tears the ad down.
						isEndPlaybackVast = true;
						if(getProxy().hasListeners("isEndPlayback:vast")){
						 isVastPlaying = false;
						 KrollDict data = new KrollDict();
						 data.put("isEndPlaybackVast", isEndPlaybackVast);
						 getProxy().fireEvent("isEndPlayback:vast", data);
						}
						endAdsPlayback();
					}
					break;
				case ExoPlayer.STATE_IDLE:
					break;
				case ExoPlayer.STATE_PREPARING:
					break;
				// Hides the progress widgets. The start events fire only while their one-shot
				// flags are set, so later READY states after seeks or rebuffering stay silent.
				case ExoPlayer.STATE_READY:
					progressBar.setVisibility(View.INVISIBLE);
					updateProgress.setVisibility(View.INVISIBLE);
					infoProgress.setVisibility(View.INVISIBLE);
					if(!isVastPlaying){
					  if(getProxy().hasListeners("isStartPlayback") && isStartPlayback){
						getProxy().fireEvent("isStartPlayback", null);
                        isStartPlayback = false;
					  }
					}else{
	                  // Starts the ad countdown on each READY state; the countdown stops
	                  // rescheduling itself once the ad leaves READY or is paused.
	                  handlerUpdateVastDurationTimer.post(updateVastDurationTimer);
					  if(getProxy().hasListeners("isStartPlayback:vast") && isStartPlaybackVast){
						getProxy().fireEvent("isStartPlayback:vast", null);
						isStartPlaybackVast = false;		
					  }
					}
					break;
				default:
					break;
			}
		}
		
		@Override
		public void onError(Exception e) {
			if(getProxy().hasListeners("error")){
				KrollDict data = new KrollDict();
				data.put("errorMsg", e.getMessage());
				getProxy().fireEvent("error", data);
			}
		}

		@Override
		public void onVideoSizeChanged(int width, int height,
				float pixelWidthHeightRatio) {
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			if(isVastPlaying){
				if(vastPlayer != null)
					vastPlayer.setSurface(holder.getSurface());
			}else if(player  != null)
			player.setSurface(holder.getSurface());
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			
			if(isVastPlaying){
				if(vastPlayer != null)
					vastPlayer.blockingClearSurface();
			}else  if(player  != null)
			player.blockingClearSurface();
		}
		
		/**
		 * Created while the view is constructed, so its posts run on that thread's looper.
		 */
		Handler handlerUpdateVastDurationTimer = new Handler();
		// Shows the remaining ad time and reschedules itself while the ad keeps playing
		private final Runnable updateVastDurationTimer  =  new Runnable()
	    {
	        public void run()
	        {

	          // Shows the remaining ad time as mm:ss; for example, a duration of 95000 ms at
	          // position 20000 ms leaves 75000 ms, which gives 1 minute and 15 seconds, shown as
	          // "01:15".
	          String remainingTime = String.format("%02d:%02d",
	        		  TimeUnit.MILLISECONDS.toMinutes( vastPlayer.getDuration() - vastPlayer.getCurrentPosition())% TimeUnit.HOURS.toMinutes(1),
	        		  TimeUnit.MILLISECONDS.toSeconds( vastPlayer.getDuration() - vastPlayer.getCurrentPosition())% TimeUnit.MINUTES.toSeconds(1));
	          durationText.setText(" ពាណិជ្ជកម្ម Ads "+remainingTime);
	          // Reposts with no delay only while the ad is READY and playing, so pausing stops the
	          // countdown until the next READY state restarts it.
	          if ((vastPlayer.getPlaybackState() == ExoPlayer.STATE_READY)&& vastPlayer.getPlayWhenReady()) {
	        	  handlerUpdateVastDurationTimer.post(updateVastDurationTimer);
	          } 
	        }
	    };

		private Handler handlerHideSystemUi = new Handler();
		private final Runnable hideSystemUi = new Runnable() {
			public void run() {
				ViewProxy.this.getActivity().getWindow().getDecorView().setSystemUiVisibility(
						View.SYSTEM_UI_FLAG_LOW_PROFILE
						| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_FULLSCREEN
						| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
						| View.SYSTEM_UI_FLAG_IMMERSIVE);
			}
		};

		// Restores the system UI flags saved by toggleUiOptions
		private final Runnable updateSystemUIFlags = new Runnable() {
			public void run() {
				ViewProxy.this.getActivity().getWindow().getDecorView().setSystemUiVisibility(uiOptions);
			}
		};

		/**
		 * Created with each main player, and its session is ended and dropped in releasePlayer.
		 */
		private TiExoLogger eventLogger;
		
		private CountDownTimer timer;

		/**
		 * Covers the video until the first preparePlayer hides it.
		 */
		private RelativeLayout shutterView;
	}
}
