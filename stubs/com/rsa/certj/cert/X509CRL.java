/*
 * Stand-in for the certificate toolkit's X509CRL: the toolkit is not available, so this
 * replacement hands the work on to java.security.cert.X509CRL.
 */
package com.rsa.certj.cert;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;

/**
 * An X.509 certificate revocation list read from its DER encoding.
 */
public class X509CRL implements Cloneable
{
	private java.security.cert.X509CRL crl;

	/**
	 * Reads the CRL from its DER encoding at offset; special is not used.
	 */
	public X509CRL(byte[] der, int offset, int special) throws CertificateException
	{
		try
		{
			CertificateFactory factory = CertificateFactory.getInstance("X.509");
			crl = (java.security.cert.X509CRL)factory.generateCRL(
				new ByteArrayInputStream(der, offset, der.length - offset));
		}catch(Exception e)
		{
			throw new CertificateException("Can't read CRL: "+e.getMessage());
		}
	}

	/**
	 * Returns the length of the DER encoding.
	 */
	public int getDERLen(int special) throws CertificateException
	{
		return encoding().length;
	}

	/**
	 * Copies the DER encoding to out at offset and returns its length.
	 */
	public int getDEREncoding(byte[] out, int offset, int special) throws CertificateException
	{
		byte[] der = encoding();
		System.arraycopy(der, 0, out, offset, der.length);
		return der.length;
	}

	/**
	 * Returns a copy of this CRL.
	 */
	public Object clone()
	{
		try
		{
			return super.clone();
		}catch(CloneNotSupportedException e)
		{
			throw new InternalError(e.getMessage());
		}
	}

	private byte[] encoding() throws CertificateException
	{
		try
		{
			return crl.getEncoded();
		}catch(java.security.cert.CRLException e)
		{
			throw new CertificateException("Can't encode CRL: "+e.getMessage());
		}
	}
}
