/*
 * Stand-in for the Titanium runtime: the base class of a native module. It holds nothing here.
 */
package org.appcelerator.kroll;

public class KrollModule
{
}
