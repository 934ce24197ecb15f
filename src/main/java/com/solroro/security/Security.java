/*
 * Hashing helpers of the asset check. decryptWithKey stands in for the decoder of the app's hidden
 * assets, which is not written here: it decodes nothing and fails every read.
 */
package com.solroro.security;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Security
{
	private static final char[] HEX = "0123456789abcdef".toCharArray();

	public static String sha1(String text)
	{
		try
		{
			return bytesToHex(MessageDigest.getInstance("SHA1").digest(text.getBytes(StandardCharsets.UTF_8)));
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}

	public static String bytesToHex(byte[] bytes)
	{
		char[] hex = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++)
		{
			hex[i * 2] = HEX[(bytes[i] >> 4) & 0xF];
			hex[i * 2 + 1] = HEX[bytes[i] & 0xF];
		}
		return new String(hex);
	}

	public static String decryptWithKey(String content, String key, String pepper, String hmacKey, String encoding, int keySize) throws IOException
	{
		throw new IOException("No decoder for application assets");
	}
}
