/*
 * Starts the app as a device would, under Robolectric: the verification server stand-in first,
 * then the launch activity through the manifest's application. Prints what the screen shows.
 */
package kh.com.ppctv.ppctvanywhere;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import server.VerificationServer;

@RunWith(RobolectricTestRunner.class)
public class AppStart
{
	public static void main(String[] args) throws Exception
	{
		HttpServer server = VerificationServer.start();
		Result result = JUnitCore.runClasses(AppStart.class);
		server.stop(0);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/** Launches the app and returns the dialog on its screen, or null when none shows. */
	public static AlertDialog launch()
	{
		Robolectric.buildActivity(PpctvAnywhereIptvActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void start()
	{
		AlertDialog dialog = launch();
		System.out.println("Screen: " + (dialog == null ? "the app, no dialog" : "dialog"));
		if (dialog != null) {
			System.out.println("Title: " + shadowOf(dialog).getTitle());
			System.out.println("Message: " + shadowOf(dialog).getMessage());
			System.out.println("Button: " + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
		}
	}
}
