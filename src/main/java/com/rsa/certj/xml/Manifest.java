/*
 * Holds a Manifest's optional Id and its ordered list of References. parseManifest fills the list
 * from a Manifest element, processReferences computes each reference's digest, and
 * generateManifestElement writes the element back. verify runs every reference against the
 * signature and hands each one its own message buffer from the caller's array.
 */
package com.rsa.certj.xml;

import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A Manifest: a list of references that a reference of Type Manifest points to.
 */
public class Manifest
{
	private String id = null;
	private Vector references = new Vector();

	/**
	 * Creates an empty manifest.
	 */
	public Manifest()
	{
	}

	/**
	 * Reads the Id and the Reference elements of a Manifest element.
	 */
	protected void parseManifest(Element manifest) throws XMLException
	{
		if (manifest.hasAttribute("Id"))
			id = manifest.getAttribute("Id");
		for (Node child = manifest.getFirstChild(); child != null; child = child.getNextSibling())
		{
			// Only element children whose qualified name is exactly Reference are read; text,
			// comments and other elements are ignored.
			if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals("Reference"))
			{
				Reference ref = new Reference();
				ref.parseReference((Element)child);
				references.addElement(ref);
			}
		}
	}

	/**
	 * Verifies every reference, each writing its message to its own entry of validity where one
	 * is given; true only when all hold.
	 */
	public boolean verify(XMLSignature signature, StringBuffer[] validity) throws XMLException
	{
		boolean result = true;
		for (int i = 0; i < references.size(); i++)
		{
			// A null or short validity array leaves later references without a buffer. For
			// example, three references and a one-entry array give validity[0], null and null.
			StringBuffer message = (validity != null && i < validity.length) ? validity[i] : null;
			// There is no early exit: every reference is verified even after a failure, so every
			// supplied buffer receives its message.
			if (!((Reference)references.elementAt(i)).verify(signature, message))
				result = false;
		}
		return result;
	}

	/**
	 * Computes and sets the digest value of every reference.
	 */
	protected void processReferences(Node document, String canonicalMode) throws XMLException
	{
		for (int i = 0; i < references.size(); i++)
			((Reference)references.elementAt(i)).makeDigestValue(document, canonicalMode, false);
	}

	/**
	 * Builds the Manifest element with its Id and its Reference elements.
	 */
	protected Element generateManifestElement(XMLSignature signature, Document document) throws XMLException
	{
		Element manifest = document.createElement("Manifest");
		if (id != null)
			manifest.setAttribute("Id", id);
		// Reference elements are appended in list order, so their output order matches parse or
		// insertion order.
		for (int i = 0; i < references.size(); i++)
			manifest.appendChild(((Reference)references.elementAt(i)).generateReferenceElement(signature, document));
		return manifest;
	}
}
