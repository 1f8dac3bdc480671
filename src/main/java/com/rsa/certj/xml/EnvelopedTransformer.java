/*
 * Implements the enveloped-signature transform over node-sets. From the Transform element given to
 * setEnvelopedExpNode, the code walks up to the nearest Signature ancestor and leaves that
 * Signature's whole subtree out of the input. A single input node is expanded into its full
 * node-set through XPATHTransformer.toNodeset, with the Signature excluded. Larger sets are
 * filtered node by node. Octet input is always rejected.
 */
package com.rsa.certj.xml;

import org.w3c.dom.Attr;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The enveloped signature transform: removes the Signature element that holds the transform.
 */
public class EnvelopedTransformer extends Transformer
{
	/**
	 * Must be set before the node-set transformation; while it is null, that transformation always
	 * throws.
	 */
	private Node envelopedExpNode = null;

	/**
	 * Sets the Transform element of this transform.
	 */
	public void setEnvelopedExpNode(Node transform)
	{
		this.envelopedExpNode = transform;
	}

	public String getTransformAlgorithm()
	{
		return Transformer.ENVELOPED_SIGNATURE_LIST[0];
	}

	/**
	 * Octets hold no Signature of this document, so they can't be transformed.
	 */
	public byte[] performTransformation(byte[] document, int docOffset, int docLength) throws XMLException
	{
		throw new XMLException("Enveloped signature transform needs the signature's own document");
	}

	/**
	 * Returns the node-set without the enclosing Signature element and all below it. A single
	 * node is expanded into its node-set first.
	 */
	public NodeList performTransformation(NodeList nodeset) throws XMLException
	{
		if (nodeset == null)
			return null;
		Node signature = envelopedExpNode;
		// Matches by local name, so both prefixed and unprefixed Signature elements are found.
		while (signature != null && !"Signature".equals(localName(signature)))
			signature = signature.getParentNode();
		if (signature == null)
			throw new XMLException("Enveloped signature transform is not inside a Signature");

		// A lone node is treated as a root to expand; comments are kept only when that node is the
		// whole document.
		if (nodeset.getLength() == 1)
		{
			Node node = nodeset.item(0);
			return XPATHTransformer.toNodeset(node, signature, node.getNodeType() == Node.DOCUMENT_NODE);
		}
		NodeListImpl result = new NodeListImpl();
		for (int i = 0; i < nodeset.getLength(); i++)
		{
			Node node = nodeset.item(i);
			// A DOM attribute has no parent node, so the walk starts from its owner element
			// instead.
			Node n = (node.getNodeType() == Node.ATTRIBUTE_NODE) ? ((Attr)node).getOwnerElement() : node;
			while (n != null && n != signature)
				n = n.getParentNode();
			// Reaching the top without meeting the Signature means the node lies outside it, so
			// the node is kept.
			if (n == null)
				result.add(node);
		}
		return result;
	}

	private static String localName(Node node)
	{
		return (node.getLocalName() != null) ? node.getLocalName() : node.getNodeName();
	}
}
