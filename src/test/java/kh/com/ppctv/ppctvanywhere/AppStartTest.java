/*
 * Starts VerificationServer once for the class, then launches the app. The test expects the launch
 * to return a "Security Violation Detected" dialog whose message contains "success":false.
 */
package kh.com.ppctv.ppctvanywhere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.VerificationServer;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest
{
	/**
	 * The class-level setup and teardown share this field, so one server serves every test.
	 */
	private static HttpServer server;

	/** The application, and so the check, starts before each test: the server must run first. */
	@BeforeClass
	public static void startServer() throws Exception
	{
		server = VerificationServer.start();
	}

	@AfterClass
	public static void stopServer()
	{
		// stop(0) closes the server at once, without waiting for exchanges still in progress.
		server.stop(0);
	}

	@Test
	public void launchShowsTheServersRefusal()
	{
		AlertDialog dialog = AppStart.launch();
		assertEquals("Security Violation Detected", shadowOf(dialog).getTitle());
		assertTrue(shadowOf(dialog).getMessage().toString().contains("\"success\":false"));
	}
}
