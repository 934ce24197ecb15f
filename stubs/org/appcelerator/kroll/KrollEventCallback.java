/*
 * Stand-in for the Titanium runtime: what a proxy's event listener is called with.
 */
package org.appcelerator.kroll;

public interface KrollEventCallback
{
	void call(Object data);
}
