/*
 * Abstract base for the transforms a Reference applies. getInstance picks the subclass by matching
 * the algorithm URI against XPATH_LIST and then ENVELOPED_SIGNATURE_LIST, and throws XMLException
 * for any other URI. Each subclass transforms either octets or a DOM node-set and reports its URI
 * through getTransformAlgorithm.
 */
package com.rsa.certj.xml;

import org.w3c.dom.NodeList;

/**
 * The base of the transforms that a Reference applies to its data.
 */
public abstract class Transformer
{
	/** The algorithm URIs of the enveloped signature transform. */
	public static final String[] ENVELOPED_SIGNATURE_LIST = { "http://www.w3.org/2000/09/xmldsig#enveloped-signature" };
	/** The algorithm URIs of the XPath filter transform. */
	public static final String[] XPATH_LIST = { "http://www.w3.org/TR/1999/REC-xpath-19991116" };

	/**
	 * Returns a new transform for the algorithm URI.
	 */
	public static Transformer getInstance(String algorithm) throws XMLException
	{
		// Each list may hold several URIs for one transform. Matching is exact string equality, so
		// a null algorithm falls through to the exception.
		for (int i = 0; i < XPATH_LIST.length; i++)
			if (XPATH_LIST[i].equals(algorithm))
				return new XPATHTransformer();
		for (int i = 0; i < ENVELOPED_SIGNATURE_LIST.length; i++)
			if (ENVELOPED_SIGNATURE_LIST[i].equals(algorithm))
				return new EnvelopedTransformer();
		throw new XMLException("Unsupported transform algorithm: "+algorithm);
	}

	/**
	 * Returns the algorithm URI of this transform.
	 */
	public abstract String getTransformAlgorithm();

	/**
	 * Transforms docLength octets of document from docOffset.
	 */
	public abstract byte[] performTransformation(byte[] document, int docOffset, int docLength) throws XMLException;

	/**
	 * Transforms a node-set.
	 */
	public abstract NodeList performTransformation(NodeList nodeset) throws XMLException;
}
