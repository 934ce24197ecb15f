/*
 * Launch activity for the app; it hands itself to the asset check so that a violation shows on it.
 */
package kh.com.ppctv.ppctvanywhere;

import android.os.Bundle;

import com.solroro.verify.AssetCryptImpl;

import org.appcelerator.titanium.TiRootActivity;

public final class PpctvAnywhereIptvActivity extends TiRootActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		AssetCryptImpl.setRootActivity(this);
	}
}
