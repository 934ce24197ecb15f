/*
 * Extends the stock media controller with a fullscreen button. The constructor pins the controller
 * to the bottom of its frame. setAnchorView then adds an ImageButton at the top right, built from
 * the icon stored by setIconFullscreenButton. Call order matters: set the icon before
 * setAnchorView, or no button is made, and set the click listener after it, because before then
 * imageButton is null and the listener is dropped with a log line.
 */
package asia.imperialtech.exoplayer;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.MediaController;

public class ImperialtechMediaController extends MediaController {

	private static final String TAG = "ImperialtechMediaController";

	public Context mContext;
	private Drawable icon;
	private ImageButton imageButton;
	private static final String FULLSCREEN_TAG = "fullscreen_icon";

	public ImperialtechMediaController(Context context) {
		super(context);
		mContext = context;
		icon = null;
		imageButton = null;
		// The cast needs the base constructor to have already set FrameLayout params on this view.
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
		params.height = LayoutParams.WRAP_CONTENT;
		params.gravity = Gravity.BOTTOM;
		setLayoutParams(params);

	}

	@Override
	public void setAnchorView(View view) {
		super.setAnchorView(view);

		FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		frameParams.gravity = Gravity.RIGHT | Gravity.TOP;

		// The button is made only here, so an icon set after this call has no effect until
		// setAnchorView runs again.
		View v = createFullscreenButton();
		if (v != null) {
			// Each call with an icon adds another button and points imageButton at the newest one.
			addView(v, frameParams);
		} else {
			Log.w(TAG, "View is null");
		}
	}

	public void setIconFullscreenButton(Drawable fullscreenIcon) {
		icon = fullscreenIcon;
	}

	/**
	 * Creates the fullscreen image button from the icon set earlier.
	 * 
	 * @return the image button, or null if no icon was set
	 */
	private View createFullscreenButton() {

		View v = null;
		if (icon != null) {
			imageButton = new ImageButton(mContext);
			imageButton.setTag(FULLSCREEN_TAG);
			imageButton.setImageDrawable(icon);
			v = imageButton;

		} else {
			Log.w(TAG,
					"No icon for button. Use setIconFullscreenButton method to setIcon");

		}
		return v;

	}

	public void setFullscreenIconListener(View.OnClickListener listener) {
		if(imageButton!=null){
		imageButton.setOnClickListener(listener);
		}else{
			Log.d(TAG, "set listner after setAnchorView");
		}

	}

}
