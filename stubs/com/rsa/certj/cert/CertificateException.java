/*
 * Stand-in for the certificate toolkit's CertificateException: the toolkit is not available, so
 * this replacement carries only what the XML signature library uses.
 */
package com.rsa.certj.cert;

/**
 * Thrown when a certificate or CRL can't be read or encoded.
 */
public class CertificateException extends Exception
{
	/**
	 * Creates the exception with a message.
	 */
	public CertificateException(String message)
	{
		super(message);
	}
}
