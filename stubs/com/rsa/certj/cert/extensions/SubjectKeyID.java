/*
 * Stand-in for the certificate toolkit's SubjectKeyID extension: the toolkit is not available, so
 * this replacement carries only what the XML signature library uses.
 */
package com.rsa.certj.cert.extensions;

/**
 * The subject key identifier extension.
 */
public class SubjectKeyID implements Cloneable
{
	private byte[] keyID;
	private boolean critical;

	/**
	 * Creates the extension from len bytes of keyID at offset.
	 */
	public SubjectKeyID(byte[] keyID, int offset, int len, boolean critical)
	{
		this.keyID = new byte[len];
		System.arraycopy(keyID, offset, this.keyID, 0, len);
		this.critical = critical;
	}

	/**
	 * Returns the key identifier.
	 */
	public byte[] getKeyID()
	{
		return keyID;
	}

	/**
	 * Returns a copy of this extension.
	 */
	public Object clone()
	{
		return new SubjectKeyID(keyID, 0, keyID.length, critical);
	}
}
