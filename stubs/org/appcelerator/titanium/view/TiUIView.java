/*
 * Stand-in for the Titanium runtime: the view side of a proxy, holding its native Android view.
 */
package org.appcelerator.titanium.view;

import android.view.View;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.titanium.proxy.TiViewProxy;

public abstract class TiUIView implements View.OnFocusChangeListener
{
	private final TiViewProxy proxy;
	private final TiCompositeLayout.LayoutParams layoutParams = new TiCompositeLayout.LayoutParams();
	private View nativeView;

	public TiUIView(TiViewProxy proxy)
	{
		this.proxy = proxy;
	}

	public TiViewProxy getProxy()
	{
		return proxy;
	}

	public TiCompositeLayout.LayoutParams getLayoutParams()
	{
		return layoutParams;
	}

	public void setNativeView(View view)
	{
		nativeView = view;
		nativeView.setOnFocusChangeListener(this);
	}

	public View getNativeView()
	{
		return nativeView;
	}

	public void show()
	{
		nativeView.setVisibility(View.VISIBLE);
	}

	public void hide()
	{
		nativeView.setVisibility(View.INVISIBLE);
	}

	public void processProperties(KrollDict d) {}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {}
}
