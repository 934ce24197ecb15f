/*
 * Registers the module with the Titanium runtime by handing bootstrap straight to a native method.
 */
package asia.imperialtech.exoplayer;

import org.appcelerator.kroll.KrollExternalModule;

public class ImperialtechExoplayerBootstrap implements KrollExternalModule {
	@Override
	public void bootstrap() {
		nativeBootstrap();
	}

	private native void nativeBootstrap();
}
