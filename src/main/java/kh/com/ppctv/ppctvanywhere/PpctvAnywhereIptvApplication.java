/*
 * The app's start: creates its info, registers the asset check as the app's asset crypt and
 * starts the player module.
 */
package kh.com.ppctv.ppctvanywhere;

import asia.imperialtech.exoplayer.ImperialtechExoplayerModule;

import com.solroro.verify.AssetCryptImpl;

import org.appcelerator.kroll.util.KrollAssetHelper;
import org.appcelerator.titanium.TiApplication;

public final class PpctvAnywhereIptvApplication extends TiApplication
{
	@Override
	public void onCreate()
	{
		super.onCreate();
		PpctvAnywhereIptvAppInfo appInfo = new PpctvAnywhereIptvAppInfo(this);
		KrollAssetHelper.setAssetCrypt(new AssetCryptImpl(this, appInfo));
		ImperialtechExoplayerModule.onAppCreate(this);
	}
}
