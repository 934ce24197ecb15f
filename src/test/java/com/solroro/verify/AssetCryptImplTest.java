package com.solroro.verify;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import kh.com.ppctv.ppctvanywhere.AppStart;
import kh.com.ppctv.ppctvanywhere.PpctvAnywhereIptvAppInfo;

import org.appcelerator.titanium.TiApplication;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AssetCryptImplTest
{
	@Test
	public void withoutTheServerTheCheckReportsNoNetwork()
	{
		AlertDialog dialog = AppStart.launch();
		assertTrue(shadowOf(dialog).getMessage().toString().contains("Internet connection appears to be offline"));
	}

	@Test
	public void readAssetReturnsNothingOnceAViolationIsReported()
	{
		TiApplication app = TiApplication.getInstance();
		AssetCryptImpl crypt = new AssetCryptImpl(app, new PpctvAnywhereIptvAppInfo(app));
		assertNull(crypt.readAsset("app.js"));
	}
}
