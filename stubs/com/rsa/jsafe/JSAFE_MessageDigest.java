/*
 * Stand-in for the crypto toolkit's JSAFE_MessageDigest: the toolkit is not available, so this
 * replacement hands the work on to java.security.MessageDigest.
 */
package com.rsa.jsafe;

import java.security.DigestException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A message digest, such as SHA1.
 */
public class JSAFE_MessageDigest
{
	private MessageDigest digest;

	private JSAFE_MessageDigest(MessageDigest digest)
	{
		this.digest = digest;
	}

	/**
	 * Returns a digest object for the algorithm; the device name changes nothing here.
	 */
	public static JSAFE_MessageDigest getInstance(String algorithm, String device) throws JSAFE_Exception
	{
		try
		{
			return new JSAFE_MessageDigest(MessageDigest.getInstance(algorithm));
		}catch(NoSuchAlgorithmException e)
		{
			throw new JSAFE_Exception("Unknown digest algorithm: "+algorithm);
		}
	}

	/**
	 * Starts a new digest.
	 */
	public void digestInit()
	{
		digest.reset();
	}

	/**
	 * Returns the length of the digest in bytes.
	 */
	public int getDigestSize()
	{
		return digest.getDigestLength();
	}

	/**
	 * Adds len bytes of input from offset.
	 */
	public void digestUpdate(byte[] input, int offset, int len)
	{
		digest.update(input, offset, len);
	}

	/**
	 * Writes the digest to output at offset and returns its length.
	 */
	public int digestFinal(byte[] output, int offset) throws JSAFE_Exception
	{
		try
		{
			return digest.digest(output, offset, digest.getDigestLength());
		}catch(DigestException e)
		{
			throw new JSAFE_Exception("Can't finish digest: "+e.getMessage());
		}
	}
}
