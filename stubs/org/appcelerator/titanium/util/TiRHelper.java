/*
 * Stand-in for the Titanium runtime: finds the app's resource ids by "type.name".
 */
package org.appcelerator.titanium.util;

import org.appcelerator.titanium.TiApplication;

public final class TiRHelper
{
	public static final class ResourceNotFoundException extends Exception
	{
		public ResourceNotFoundException(String resource)
		{
			super("Resource not found: " + resource);
		}
	}

	public static int getResource(String path) throws ResourceNotFoundException
	{
		int dot = path.indexOf('.');
		TiApplication app = TiApplication.getInstance();
		int id = app.getResources().getIdentifier(path.substring(dot + 1), path.substring(0, dot), app.getPackageName());
		if (id == 0) {
			throw new ResourceNotFoundException(path);
		}
		return id;
	}
}
