package com.solroro.security;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Helper for a PBKDF2 (HmacSHA1) key derivation.
 */
public final class PbkdfKeyDerivation
{
	/**
	 * Derives a key of the given length. Each block always uses 100
	 * iterations; the iterations argument is not used.
	 * 
	 * @param password
	 *            The password.
	 * @param salt
	 *            The salt.
	 * @param iterations
	 *            Not used.
	 * @param dklen
	 *            The length of the derived key in bytes.
	 * @return The derived binary key.
	 */
	public static byte[] deriveKey(String password, String salt, int iterations, int dklen)
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try
		{
			if (dklen <= (Math.pow(2, 32) - 1) * 20)
			{
				int l = (int) Math.ceil((double) dklen / 20d);
				for (int i = 1; i <= l; i++)
				{
					b.write(pbkdf2Block(password, salt, 100, i));
				}
			}
			else
			{
				System.out.println("derived key too long");
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		byte[] derivedKeyBytes = new byte[dklen];
		System.arraycopy(b.toByteArray(), 0, derivedKeyBytes, 0, derivedKeyBytes.length);
		return derivedKeyBytes;
	}

	/**
	 * Generates a single PBKDF2 block.
	 * 
	 * @param password
	 *            The password.
	 * @param salt
	 *            The salt.
	 * @param iterations
	 *            The number of iterations to perform in the algorithm.
	 * @param i
	 *            The block index
	 * @return The derived block.
	 * @throws UnsupportedEncodingException
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 */
	private static byte[] pbkdf2Block(String password, String salt, int iterations, int i) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException
	{
		byte[] u1 = null;
		byte[] ui = null;

		SecretKeySpec keyspec = new SecretKeySpec(password.getBytes("UTF-8"), "HmacSHA1");
		Mac prf = Mac.getInstance(keyspec.getAlgorithm());
		prf.init(keyspec);

		for (int j = 0; j < iterations; j++)
		{
			if (j == 0)
			{
				byte[] s1 = salt.getBytes("UTF-8");

				ByteBuffer b = ByteBuffer.allocate(4);
				b.order(ByteOrder.BIG_ENDIAN);
				b.putInt(i);
				byte[] s2 = b.array();

				byte[] s = new byte[s1.length + s2.length];
				System.arraycopy(s1, 0, s, 0, s1.length);
				System.arraycopy(s2, 0, s, s1.length, s2.length);

				ui = prf.doFinal(s);
				prf.reset();

				u1 = ui;
			}
			else
			{
				u1 = prf.doFinal(u1);
				prf.reset();

				for (int k = 0; k < ui.length; k++)
				{
					ui[k] ^= u1[k];
				}
			}
		}

		return ui;
	}
}
