/*
 * Stand-in for the certificate toolkit's CertJException: the toolkit is not available, so this
 * replacement carries only what the XML signature library uses.
 */
package com.rsa.certj;

/**
 * Thrown when a toolkit service fails.
 */
public class CertJException extends Exception
{
	/**
	 * Creates the exception with a message.
	 */
	public CertJException(String message)
	{
		super(message);
	}
}
