/*
 * Checked exception carrying a message for every XML signature processing failure.
 */
package com.rsa.certj.xml;

/**
 * Thrown by the XML signature classes when a document or signature can't be processed.
 */
public class XMLException extends Exception
{
	/**
	 * Creates the exception with a message.
	 */
	public XMLException(String message)
	{
		super(message);
	}
}
