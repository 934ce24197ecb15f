/*
 * Launch activity for the app; all behaviour comes from TiRootActivity.
 */
package kh.com.ppctv.ppctvanywhere;

import org.appcelerator.titanium.TiRootActivity;

public final class PpctvAnywhereIptvActivity extends TiRootActivity
{
}
