/*
 * Checks one derivation by PbkdfKeyDerivation.deriveKey against the JDK's own PBKDF2WithHmacSHA1
 * result for the same password and salt.
 */
package com.solroro.security;

import static org.junit.Assert.assertArrayEquals;

import java.nio.charset.StandardCharsets;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.junit.Test;

public class PbkdfKeyDerivationTest
{
	@Test
	public void derivesPbkdf2WithHmacSha1At100IterationsCutToTheGivenLength() throws Exception
	{
		// PBEKeySpec takes its length in bits, so 25 * 8 = 200 bits gives the 25 bytes that
		// deriveKey is asked for.
		PBEKeySpec spec = new PBEKeySpec("password".toCharArray(), "salt".getBytes(StandardCharsets.UTF_8), 100, 25 * 8);
		byte[] expected = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
		assertArrayEquals(expected, PbkdfKeyDerivation.deriveKey("password", "salt", 1, 25));
	}
}
