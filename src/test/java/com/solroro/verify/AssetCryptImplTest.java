/*
 * Runs the app under Robolectric to exercise the startup check and AssetCryptImpl. Without
 * starting any server, one test launches the app and expects a dialog saying the Internet
 * connection is offline. The other builds a zip of assets holding the app's config plus one added
 * gzip file and gives it to a fresh TiApplication. It then expects the "Files compromised" dialog,
 * after which readAsset("app.js") returns null.
 */
package com.solroro.verify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.res.AssetManager;
import android.os.Looper;

import com.solroro.security.Security;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kh.com.ppctv.ppctvanywhere.AppStart;
import kh.com.ppctv.ppctvanywhere.PpctvAnywhereIptvAppInfo;

import org.appcelerator.titanium.TiApplication;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AssetCryptImplTest
{
	@Test
	public void withoutTheServerTheCheckReportsNoNetwork()
	{
		AlertDialog dialog = AppStart.launch();
		assertTrue(shadowOf(dialog).getMessage().toString().contains("Internet connection appears to be offline"));
	}

	/** The app's assets, with the app's config and one file added to the asset folder. */
	private static TiApplication appWithAddedAsset(final TiApplication app, PpctvAnywhereIptvAppInfo info) throws Exception
	{
		// The config asset is named by Security.sha1 of the app id, and it is copied unchanged
		// into the zip under that same name.
		String config = Security.sha1(info.getId());
		File zip = File.createTempFile("assets", ".zip");
		zip.deleteOnExit();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
				InputStream in = app.getAssets().open(config)) {
			out.putNextEntry(new ZipEntry("assets/" + config));
			out.write(in.readAllBytes());
			// The added entry goes in a folder named by Security.sha1 of the GUID, under the
			// hashed name of app.js.
			out.putNextEntry(new ZipEntry("assets/" + Security.sha1(info.getGUID()) + "/" + Security.sha1("app.js")));
			// The GZIP stream wraps the zip stream directly; finish() writes the gzip trailer
			// without closing the zip stream, which the try block closes afterwards.
			GZIPOutputStream gzip = new GZIPOutputStream(out);
			gzip.write("encoded".getBytes());
			gzip.finish();
		}
		// This AssetManager holds only the zip, so the check sees the config and the added file.
		final AssetManager assets = new AssetManager();
		assets.addAssetPath(zip.getPath());
		// The anonymous subclass uses the real app as its base context but answers getAssets()
		// with the zip's manager.
		return new TiApplication() {
			{
				attachBaseContext(app);
			}

			@Override
			public AssetManager getAssets()
			{
				return assets;
			}
		};
	}

	@Test
	public void aChangedAssetFolderIsReportedAndNoAssetIsReadAfterwards() throws Exception
	{
		AppStart.launch();
		TiApplication app = TiApplication.getInstance();
		PpctvAnywhereIptvAppInfo info = new PpctvAnywhereIptvAppInfo(app);
		AssetCryptImpl crypt = new AssetCryptImpl(appWithAddedAsset(app, info), info);
		// Drains the main looper's queue before the latest dialog is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Files compromised.\n\nThis application must close.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertNull(crypt.readAsset("app.js"));
	}
}
