package com.solroro.verify;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Debug;
import android.util.Base64;

import com.solroro.security.Security;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Iterator;
import java.util.zip.GZIPInputStream;

import org.appcelerator.kroll.common.Log;
import org.appcelerator.kroll.util.KrollAssetHelper;
import org.appcelerator.titanium.ITiAppInfo;
import org.appcelerator.titanium.TiApplication;
import org.appcelerator.titanium.TiRootActivity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is an implementation of AssetCrypt that is used to read encrypted
 * assets into a String.
 */
public final class AssetCryptImpl implements KrollAssetHelper.AssetCrypt
{
	// Helpful private fields
	private TiApplication app;
	private ITiAppInfo appInfo;
	JSONObject keys;
	String pepper;
	String hmacKey;
	
	// Helpful static fields
	private static boolean violationReported = false;
	static TiRootActivity rootActivity = null;
	private static String pendingViolation = null;
	static final String TAG = Security.class.getSimpleName();

	/**
	 * Constructor for this class. It initializes and checks the security of the
	 * application. If a security violation is detected, it is reported.
	 * 
	 * @param application
	 *            The application instance
	 * @param applicationInfo
	 *            the application's manifest information
	 */
	public AssetCryptImpl(TiApplication application, ITiAppInfo applicationInfo)
	{
		violationReported = false;
		try
		{
			Log.d(TAG, "Starting platform AssetCryptImpl", Log.DEBUG_MODE);

			this.app = application;
			this.appInfo = applicationInfo;

			// The config file and the shared preferences are named after the
			// sha of the app id.
			String ss = Security.sha1(applicationInfo.getId());
			JSONObject os = loadConfig(ss);
			
			// Double-check files
			String guidSha = Security.sha1(applicationInfo.getGUID());
			String[] assets = application.getAssets().list(guidSha);
			Arrays.sort(assets);
			MessageDigest digest = MessageDigest.getInstance("SHA1");
			for (String asset : assets)
			{
				InputStream asin = application.getAssets().open(guidSha + "/" + asset);
				MessageDigest ad = MessageDigest.getInstance("SHA1");
				byte[] buf = new byte[8192];
				int read;
				while ((read = asin.read(buf)) >= 0)
				{
					ad.update(buf, 0, read);
				}
				asin.close();
				digest.update(Security.bytesToHex(ad.digest()).getBytes());
			}
			String sha = Security.bytesToHex(digest.digest());
			String expected = os.getString("sha");
			
			// If the combined asset hash differs from the expected one, the files were changed
			if (!sha.equals(expected))
			{
				reportViolation("Files compromised.");
			}
			
			// Check for debugger
			else if (os.getString("debuggerDetect").equals("true") && Debug.isDebuggerConnected())
			{
				reportViolation("Debugger detected.");
			}
			
			// Jail Break Detection
			else if (os.getString("jailBreakDetect").equals("true") && (hasTestKeys() || hasSuperuserApk() || (isCommandAvailable("L3N5c3RlbS94YmluL3doaWNo", "c3U=")
					|| isCommandAvailable("L3N5c3RlbS9iaW4vd2hpY2g=", "c3U="))))
			{
				reportViolation("Device rooted.");
			}
			else
			{
				// Get the shared preferences associated with this application
				SharedPreferences sp = application.getSharedPreferences(ss, 0);
				
				// Retrieve the cached sha and the build it was stored for
				String key = sp.getString("sha", null);
				String keyBuild = sp.getString("build", null);
				
				if (keyBuild != null && key != null && !keyBuild.equals(os.getString("build")))
				{
					key = null;
				}
				
				// If shared prefs already has a cached sha, make sure it
				// matches the assets and the desired sha
				if (key != null && (!key.equals(expected) || !key.equals(sha)))
				{
					reportViolation("Files compromised.");
				}
				else if (key == null)
				{
					Log.d(TAG, "Hitting the network for encryption info", Log.DEBUG_MODE);
					
					// The verification service URL comes from the JSON config.
					String url = os.getString("url") + "/" + expected;
					String build = os.getString("build");

					SecurityCheckTask sct = new SecurityCheckTask(this, url, sha, sp, build);
					sct.execute();

					// Wait for the verifier task to load
					String error = (String) sct.get();

					if (error != null)
					{
						reportViolation(error);
					}
				}
				else
				{
					Log.d(TAG, "Using cached values " + sp.toString(), Log.DEBUG_MODE);

					// Load up all of the parsed values from Shared Preferences.
					pepper = sp.getString("pepper", null);
					hmacKey = sp.getString("hmacKey", null);
					keys = new JSONObject(sp.getString("keys", null));
				}
			}
		}
		catch (Exception e)
		{
			reportViolation("Security violation detected: " + e);
		}
	}

	/**
	 * Decrypts an encrypted asset.
	 * 
	 * @param path
	 *            The path to the file in the Assets folder.
	 */
	@Override
	public final String readAsset(String path)
	{
		if (violationReported)
		{
			return null;
		}
		try
		{
			String guidSha = Security.sha1(appInfo.getGUID());
			String pathSha = Security.sha1(path);
			InputStream sar = app.getAssets().open(guidSha + "/" + pathSha);
			byte[] fileAsBytes = new byte[1024];
			int read = 0;
			GZIPInputStream zis = new GZIPInputStream(sar);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			while ((read = zis.read(fileAsBytes)) > 0)
			{
				baos.write(fileAsBytes, 0, read);
			}
			zis.close();
			baos.close();
			String decryptionKey = keys.getString(path);
			byte[] encodedContent = baos.toByteArray();
			String encodedString = new String(encodedContent, "UTF-8");
			return Security.decryptWithKey(encodedString, decryptionKey, pepper, hmacKey, "base64", 128);
		}
		catch (FileNotFoundException ex)
		{
			// A missing asset is not a violation.
		}
		catch (IOException ex)
		{
			reportViolation("Unable to load application asset:\n" + path);
		}
		catch (JSONException ex)
		{
			reportViolation("Unable to read SHA for file at path:\n" + path);
		}
		return null;
	}

	/**
	 * Loads the Base64-encoded config file from the Assets folder and decodes
	 * it along with each of its values.
	 * 
	 * @param path
	 *            The path to the JSON configuration file.
	 * @return An initialized JSON object with all of the configuration data.
	 * @throws IOException
	 *             Thrown if the file can not be loaded to asset
	 * @throws JSONException
	 *             Thrown if the JSON file is not valid
	 */
	private JSONObject loadConfig(String path) throws IOException, JSONException
	{
		InputStream is = app.getAssets().open(path);
		String line;
		StringBuilder sb = new StringBuilder();
		BufferedReader rd = new BufferedReader(new InputStreamReader(is, "UTF-8"));
		while ((line = rd.readLine()) != null)
		{
			sb.append(line);
		}
		rd.close();
		String filter1 = decodeBase64(sb.toString());

		JSONObject os = new JSONObject(filter1);
		Iterator<?> iter = os.keys();
		while (iter.hasNext())
		{
			String key = (String) iter.next();
			String value = os.getString(key);
			os.put(key, decodeBase64(value));
		}

		return os;
	}

	/**
	 * Checks if an external command prints any output on the device
	 * 
	 * @param encodedCommand
	 *            Base64-encoded command path
	 * @param encodedArgument
	 *            Base64-encoded argument
	 */
	private static boolean isCommandAvailable(String encodedCommand, String encodedArgument)
	{
		try
		{
			String[] command = { decodeBase64(encodedCommand), decodeBase64(encodedArgument) };
			Process p = Runtime.getRuntime().exec(command);
			BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
			if (in.readLine() != null)
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * Converts from a string in Base-64 format to the string it encodes
	 */
	private static String decodeBase64(String str) throws UnsupportedEncodingException
	{
		return new String(Base64.decode(str, Base64.DEFAULT), "UTF-8");
	}

	/**
	 * Helper method for displaying an error in a dialog, or keeping it until a
	 * root activity is available.
	 * 
	 * @param error
	 *            The error message to display
	 */
	private static void reportViolation(final String error)
	{
		if (violationReported)
		{
			if (pendingViolation == null)
			{
				return;
			}
		}
		violationReported = true;
		if (rootActivity == null)
		{
			pendingViolation = error;
			Log.e(TAG, "Security exception encountered. Waiting for root activity to show error.");
		}
		else
		{
			pendingViolation = null;
			Log.e(TAG, error, Log.DEBUG_MODE);
			AlertDialog.Builder builder = new AlertDialog.Builder(rootActivity);
			builder.setTitle("Security Violation Detected");
			builder.setMessage(error + "\n\nThis application must close.");
			builder.setPositiveButton(android.R.string.ok, new RootActivityExitListener());
			builder.setCancelable(false);
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}

	/**
	 * Checks whether or not the build tags contain test keys
	 */
	private static boolean hasTestKeys()
	{
		try
		{
			String tags = Build.TAGS;
			if (tags != null && tags.contains(decodeBase64("dGVzdC1rZXlz")))
			{
				return true;
			}
		}
		catch (Exception ex)
		{
			// Ignore if failure occurs.
		}

		return false;
	}

	/**
	 * Checks whether or not a file encoded in the given path exists.
	 */
	private static boolean hasSuperuserApk()
	{
		try
		{
			return new File(decodeBase64("L3N5c3RlbS9hcHAvU3VwZXJ1c2VyLmFwaw==")).exists();
		}
		catch (Exception ex)
		{
			// Ignore if failure occurs.
		}

		return false;
	}

	/**
	 * Allows the TiRootActivity to set itself so that dialogs can be displayed
	 * for exceptions.
	 * 
	 * @param activity
	 *            The root activity to use.
	 */
	public static void setRootActivity(TiRootActivity activity)
	{
		rootActivity = activity;

		if (violationReported && pendingViolation != null)
		{
			reportViolation(pendingViolation);
		}
	}
}
