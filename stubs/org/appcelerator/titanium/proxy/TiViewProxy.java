/*
 * Stand-in for the Titanium runtime: the proxy through which JavaScript holds a view. It keeps the
 * properties and event listeners, creates the view once, passes the activity's lifecycle, hide and
 * show on and runs messages posted to it on the main thread.
 */
package org.appcelerator.titanium.proxy;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.KrollEventCallback;
import org.appcelerator.titanium.view.TiCompositeLayout;
import org.appcelerator.titanium.view.TiUIView;

public abstract class TiViewProxy implements Handler.Callback
{
	protected TiUIView view;
	private Activity activity;
	private Handler mainHandler;
	private final KrollDict properties = new KrollDict();
	private final Map<String, List<KrollEventCallback>> listeners = new HashMap<String, List<KrollEventCallback>>();

	public abstract TiUIView createView(Activity activity);

	public void setActivity(final Activity activity)
	{
		this.activity = activity;
		activity.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			public void onActivityCreated(Activity a, Bundle state) { onCreate(a, state); }
			public void onActivityStarted(Activity a) {}
			public void onActivityResumed(Activity a) { onResume(a); }
			public void onActivityPaused(Activity a) { onPause(a); }
			public void onActivityStopped(Activity a) {}
			public void onActivitySaveInstanceState(Activity a, Bundle state) {}
			public void onActivityDestroyed(Activity a) { onDestroy(a); }
		});
	}

	public Activity getActivity()
	{
		return activity;
	}

	public TiUIView getOrCreateView()
	{
		if (view == null) {
			view = createView(activity);
			if (view != null) {
				TiCompositeLayout.LayoutParams params = view.getLayoutParams();
				params.width = params.autoFillsWidth ? TiCompositeLayout.LayoutParams.MATCH_PARENT : params.width;
				params.height = params.autoFillsHeight ? TiCompositeLayout.LayoutParams.MATCH_PARENT : params.height;
				view.getNativeView().setLayoutParams(params);
				view.processProperties(properties);
			}
		}
		return view;
	}

	public void handleCreationDict(KrollDict options)
	{
		properties.putAll(options);
	}

	public boolean hasProperty(String name)
	{
		return properties.containsKey(name);
	}

	public Object getProperty(String name)
	{
		return properties.get(name);
	}

	public void setPropertyAndFire(String name, Object value)
	{
		properties.put(name, value);
	}

	/** Sizes are in dp, as Titanium's default unit. */
	public void setWidth(Object width)
	{
		properties.put("width", width);
		if (view != null) {
			view.getLayoutParams().width = toPixels(width);
			view.getNativeView().setLayoutParams(view.getLayoutParams());
		}
	}

	public void setHeight(Object height)
	{
		properties.put("height", height);
		if (view != null) {
			view.getLayoutParams().height = toPixels(height);
			view.getNativeView().setLayoutParams(view.getLayoutParams());
		}
	}

	private int toPixels(Object dp)
	{
		return Math.round(((Number) dp).floatValue() * activity.getResources().getDisplayMetrics().density);
	}

	public void hide()
	{
		if (view != null) {
			view.hide();
		}
	}

	public void show()
	{
		if (view != null) {
			view.show();
		}
	}

	public void addEventListener(String event, KrollEventCallback callback)
	{
		if (!listeners.containsKey(event)) {
			listeners.put(event, new ArrayList<KrollEventCallback>());
		}
		listeners.get(event).add(callback);
	}

	public boolean hasListeners(String event)
	{
		return listeners.containsKey(event);
	}

	public boolean fireEvent(String event, Object data)
	{
		if (!hasListeners(event)) {
			return false;
		}
		for (KrollEventCallback callback : listeners.get(event)) {
			callback.call(data);
		}
		return true;
	}

	public Handler getMainHandler()
	{
		if (mainHandler == null) {
			mainHandler = new Handler(Looper.getMainLooper(), this);
		}
		return mainHandler;
	}

	@Override
	public boolean handleMessage(Message msg)
	{
		return false;
	}

	public void onCreate(Activity activity, Bundle savedInstanceState) {}

	public void onResume(Activity activity) {}

	public void onPause(Activity activity) {}

	public void onDestroy(Activity activity) {}

	public void release() {}
}
