/*
 * Abstract base of the KeyInfo children. getInstance maps an element name to a fresh subclass,
 * which then reads its element with parseKeyInfo or builds one with generateKeyInfo. Any name
 * other than X509Data throws XMLException naming it.
 */
package com.rsa.certj.xml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The base of the key information held in a signature's KeyInfo element.
 */
public abstract class KeyInfo
{
	/**
	 * Returns a new key info for the element name, such as X509Data.
	 */
	public static KeyInfo getInstance(String elementName) throws XMLException
	{
		if ("X509Data".equals(elementName))
			return new X509Data();
		throw new XMLException("Unsupported key info: "+elementName);
	}

	/**
	 * Reads the key info from its element.
	 */
	protected abstract void parseKeyInfo(Element element) throws XMLException;

	/**
	 * Builds the element of this key info in document.
	 */
	protected abstract Element generateKeyInfo(Document document) throws XMLException;
}
