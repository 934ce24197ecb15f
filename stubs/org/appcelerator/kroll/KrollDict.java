/*
 * Stand-in for the Titanium runtime: the map of properties and event data.
 */
package org.appcelerator.kroll;

import java.util.HashMap;

import org.appcelerator.titanium.util.TiConvert;

public class KrollDict extends HashMap<String, Object>
{
	public String getString(String key)
	{
		return TiConvert.toString(get(key));
	}
}
