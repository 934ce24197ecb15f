/*
 * Stand-in for the Titanium runtime: a module that binds itself into the JavaScript engine.
 */
package org.appcelerator.kroll;

public interface KrollExternalModule
{
	void bootstrap();
}
