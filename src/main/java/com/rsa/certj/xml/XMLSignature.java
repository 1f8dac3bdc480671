/*
 * Plain state holder for one XML signature, shared by ParserHandler's reader, which fills it from
 * a parsed Signature element, and its writer, which builds output from these values.
 * Reference.verify takes it as an argument and depends on its type. Defaults are the xmldsig
 * namespace, type 0, HMAC length 0 and an empty Object list; every other field is null until set.
 * Setters store arrays and nodes as given, without copying.
 */
package com.rsa.certj.xml;

import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * One Signature: what ParserHandler.read finds in a document, or what ParserHandler.write puts out.
 */
public class XMLSignature
{
	/** The signature methods that carry an HMACOutputLength. */
	public static final String[] SUPPORTED_MAC_ALGORITHMS = { "http://www.w3.org/2000/09/xmldsig#hmac-sha1" };
	/** The digest methods that a Reference computes. */
	public static final String[] SUPPORTED_DIGEST_ALGORITHMS = { "http://www.w3.org/2000/09/xmldsig#sha1" };

	/**
	 * Stored by reference, so later edits to the DOM show through getDocument.
	 */
	private Document document = null;
	/**
	 * Null until a Signature element is read or set; in the enveloping write test, the caller sets
	 * it to an element already appended to the document.
	 */
	private Element signatureElement = null;
	/**
	 * Kept as a Node rather than an Element, and it has no getter here.
	 */
	private Node signedInfo = null;
	/**
	 * Defaults to the xmldsig namespace, the same URI that prefixes SUPPORTED_DIGEST_ALGORITHMS.
	 */
	private String xmlNamespace = "http://www.w3.org/2000/09/xmldsig#";
	private String signatureID = null;
	private String canonicalizationMethod = null;
	private String signatureMethod = null;
	/**
	 * Counted in bits. The tests write 128 on hand-built signatures and read back 160 from
	 * signatures produced by the JDK.
	 */
	private int hmacOutputLen = 0;
	/**
	 * getReferences returns this very array, so callers index it directly and can change it in
	 * place.
	 */
	private Reference[] references = null;
	private byte[] signatureValue = null;
	private KeyInfo[] keyInfos = null;
	/**
	 * Starts at 0, which matches none of the documented kinds until the reader or a caller sets
	 * it.
	 */
	private int signatureType = 0;
	/**
	 * Never null, so getXMLObjects on a new signature returns an empty array rather than null.
	 */
	private Vector xmlObjects = new Vector();

	/**
	 * Creates an empty signature.
	 */
	public XMLSignature()
	{
	}

	/** Sets the document that holds or receives the signature. */
	public void setDocument(Document document)
	{
		this.document = document;
	}

	/** Returns the document that holds or receives the signature. */
	public Document getDocument()
	{
		return document;
	}

	/** Sets the Signature element. */
	public void setSignatureElement(Element signatureElement)
	{
		this.signatureElement = signatureElement;
	}

	/** Returns the Signature element, or null before one is read or generated. */
	public Element getSignatureElement()
	{
		return signatureElement;
	}

	/** Sets the SignedInfo element. */
	public void setSignedInfo(Node signedInfo)
	{
		this.signedInfo = signedInfo;
	}

	/** Sets the XML namespace of the Signature element. */
	public void setXMLNamespace(String xmlNamespace)
	{
		this.xmlNamespace = xmlNamespace;
	}

	/** Returns the XML namespace of the Signature element. */
	public String getXMLNamespace()
	{
		return xmlNamespace;
	}

	/** Sets the Id of the Signature element. */
	public void setSignatureID(String signatureID)
	{
		this.signatureID = signatureID;
	}

	/** Returns the Id of the Signature element, or null. */
	public String getSignatureID()
	{
		return signatureID;
	}

	/** Sets the canonicalization method URI. */
	public void setCanonicalizationMethod(String canonicalizationMethod)
	{
		this.canonicalizationMethod = canonicalizationMethod;
	}

	/** Returns the canonicalization method URI. */
	public String getCanonicalizationMethod()
	{
		return canonicalizationMethod;
	}

	/** Sets the signature method URI. */
	public void setSignatureMethod(String signatureMethod)
	{
		this.signatureMethod = signatureMethod;
	}

	/** Returns the signature method URI. */
	public String getSignatureMethod()
	{
		return signatureMethod;
	}

	/** Sets the HMAC output length in bits; 0 leaves it out. */
	public void setHMACOutputLen(int hmacOutputLen)
	{
		this.hmacOutputLen = hmacOutputLen;
	}

	/** Returns the HMAC output length in bits, 0 when not set. */
	public int getHMACOutputLen()
	{
		return hmacOutputLen;
	}

	/** Sets the references of SignedInfo. */
	public void setReferences(Reference[] references)
	{
		this.references = references;
	}

	/** Returns the references of SignedInfo. */
	public Reference[] getReferences()
	{
		return references;
	}

	/** Sets the signature value. */
	public void setSignatureValue(byte[] signatureValue)
	{
		this.signatureValue = signatureValue;
	}

	/** Returns the signature value. */
	public byte[] getSignatureValue()
	{
		return signatureValue;
	}

	/** Sets the key infos. */
	public void setKeyInfos(KeyInfo[] keyInfos)
	{
		this.keyInfos = keyInfos;
	}

	/** Returns the key infos, or null. */
	public KeyInfo[] getKeyInfos()
	{
		return keyInfos;
	}

	/** Sets the signature type: 2 enveloped, 8 enveloping, 4 detached. */
	public void setSignatureType(int signatureType)
	{
		this.signatureType = signatureType;
	}

	/** Returns the signature type: 2 enveloped, 8 enveloping, 4 detached. */
	public int getSignatureType()
	{
		return signatureType;
	}

	/** Adds an Object element to the signature. */
	public void addXMLObject(Element object)
	{
		xmlObjects.addElement(object);
	}

	/** Returns the Object elements in the order added. */
	public Element[] getXMLObjects()
	{
		// Copies into a fresh array, so changing the returned array does not change the Vector
		// behind it.
		Element[] objects = new Element[xmlObjects.size()];
		xmlObjects.copyInto(objects);
		return objects;
	}
}
