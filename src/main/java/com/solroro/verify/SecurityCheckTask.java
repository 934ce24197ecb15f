/*
 * Runs the online check for AssetCryptImpl on a background thread. fetchVerification sends a GET
 * to the given URL and parses a JSON reply. It returns null when the reply reports success and its
 * sha matches the expected value, or an error message otherwise. On success it stores the pepper,
 * HMAC key and per-path keys in SharedPreferences, together with the build, and also sets them on
 * the AssetCryptImpl instance. The caller blocks on get() and reports any non-null result as a
 * violation.
 */
package com.solroro.verify;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.appcelerator.kroll.common.Log;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The security verification task for checking security info online.
 */
final class SecurityCheckTask extends AsyncTask<Void, Void, String>
{
	private SharedPreferences preferences;
	/**
	 * AssetCryptImpl passes the hash it computed over the app's assets here.
	 */
	private String expectedSha;
	private AssetCryptImpl assetCrypt;
	/**
	 * Saved alongside the keys; AssetCryptImpl drops the cached sha when this differs from the
	 * config's build.
	 */
	private String build;
	private String url;

	SecurityCheckTask(AssetCryptImpl assetCrypt, String url, String expectedSha, SharedPreferences preferences, String build)
	{
		this.assetCrypt = assetCrypt;
		this.url = url;
		this.expectedSha = expectedSha;
		this.preferences = preferences;
		this.build = build;
	}

	private String fetchVerification()
	{
		String result = null;
		try
		{
			Log.d(AssetCryptImpl.TAG, "Performing GET " + url, Log.DEBUG_MODE);

			HttpGet post = new HttpGet(url);
			post.addHeader("accept", "application/json,text/json");
			post.addHeader("Accept-Encoding", "gzip");

			BasicHttpParams params = new BasicHttpParams();
			// Applies to connection setup only: 30000 ms, or 30 seconds.
			int TIMEOUT_MILLISEC = 30000;

			HttpConnectionParams.setConnectionTimeout(params, TIMEOUT_MILLISEC);

			DefaultHttpClient client = new DefaultHttpClient();

			SchemeRegistry registry = new SchemeRegistry();
			SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
			socketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
			registry.register(new Scheme("https", socketFactory, 443));
			SingleClientConnManager mgr = new SingleClientConnManager(client.getParams(), registry);
			DefaultHttpClient httpClient = new DefaultHttpClient(mgr, params);
			httpClient.getParams().setBooleanParameter("http.protocol.expect-continue", false);

			ResponseHandler<String> responseHandler = new StringResponseHandler();
			result = client.execute(post, responseHandler);
		}
		catch (Throwable ex)
		{
			Log.e(AssetCryptImpl.TAG, "Error performing security checks: " + ex);
			// Any failure while sending or receiving gives this fixed offline message, whatever
			// the cause.
			return "Error performing security checks: The Internet connection appears to be offline. Please make sure your device has network connectivity.";
		}

		if (result == null)
		{
			return "Error performing security checks: Result code was not success. Response was empty.";
		}
		JSONObject query;
		try
		{
			query = new JSONObject(result);
			Log.d(AssetCryptImpl.TAG, "Parsed response", Log.DEBUG_MODE);
			// A reply with success false, or without the field, counts as an error; a missing
			// field goes to the JSONException branch.
			if (!query.getBoolean("success"))
			{
				return "Error performing security checks: Result code was not success. Response was: " + result;
			}
			String realKey = query.getString("sha");
			// The server's sha must equal the locally computed asset hash exactly.
			if (!expectedSha.equals(realKey))
			{
				return "The application binary has been tampered with. This application will not run.";
			}

			// Everything is okay, we're good to go.
			SharedPreferences.Editor peditor = preferences.edit();
			// The cached sha lets later launches skip the network when it still matches the
			// assets.
			peditor.putString("sha", realKey);
			peditor.putString("key", query.getString("key"));
			// Each assignment inside put both caches the value and sets the field that readAsset
			// uses for decryption.
			peditor.putString("pepper", assetCrypt.pepper = query.getString("pepper"));
			peditor.putString("hmacKey", assetCrypt.hmacKey = query.getString("hmacKey"));
			// Maps each asset path to its decryption key for readAsset.
			assetCrypt.keys = query.getJSONObject("keys");
			peditor.putString("keys", assetCrypt.keys.toString());
			peditor.putString("build", build);
			// apply writes in the background; the in-memory fields are already set, so the current
			// run does not wait for it.
			peditor.apply();

			Log.d(AssetCryptImpl.TAG, "keys: " + assetCrypt.keys.length(), Log.DEBUG_MODE);
			Log.d(AssetCryptImpl.TAG, "Done hitting network.", Log.DEBUG_MODE);

			// Null tells the waiting caller that verification passed.
			return null;
		}
		catch (JSONException e)
		{
			// Malformed JSON or a missing field ends here, and the raw reply is included in the
			// message.
			return "Error performing security checks: Result code was not success. Response was: " + result;
		}
	}

	@Override
	protected final String doInBackground(Void... args)
	{
		return fetchVerification();
	}
}
