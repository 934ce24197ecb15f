package com.solroro.verify;

import android.content.DialogInterface;

/**
 * This listener is used to exit the TiRootActivity when the user is told
 * a security violation has occurred.
 */
final class RootActivityExitListener implements DialogInterface.OnClickListener
{
	@Override
	public final void onClick(DialogInterface dialogInterface, int i)
	{
		AssetCryptImpl.rootActivity.finish();
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
