/*
 * Stand-in for the crypto toolkit's JSAFE_Exception: the toolkit is not available, so this
 * replacement carries only what the XML signature library uses.
 */
package com.rsa.jsafe;

/**
 * Thrown when a cryptographic operation fails.
 */
public class JSAFE_Exception extends Exception
{
	/**
	 * Creates the exception with a message.
	 */
	public JSAFE_Exception(String message)
	{
		super(message);
	}
}
