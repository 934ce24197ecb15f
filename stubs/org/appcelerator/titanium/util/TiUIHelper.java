/*
 * Stand-in for the Titanium runtime: user interface helpers.
 */
package org.appcelerator.titanium.util;

import android.graphics.drawable.Drawable;

import org.appcelerator.titanium.TiApplication;

public final class TiUIHelper
{
	public static Drawable getResourceDrawable(int id)
	{
		return TiApplication.getInstance().getResources().getDrawable(id, null);
	}
}
