/*
 * Stand-in for the Titanium runtime: the root activity that a Titanium app launches.
 */
package org.appcelerator.titanium;

import android.app.Activity;

public class TiRootActivity extends Activity
{
}
