/*
 * Stand-in for the Titanium runtime: converts property values.
 */
package org.appcelerator.titanium.util;

public final class TiConvert
{
	public static String toString(Object value)
	{
		return value == null ? null : value.toString();
	}
}
