/*
 * Evaluates the XML Signature here() function inside Xalan XPath. The expression's node comes from
 * the context's owner object, which the evaluator must have set. A text or CDATA node is replaced
 * by its parent, so the result is the element holding the expression.
 */
package com.rsa.certj.xml;

import javax.xml.transform.TransformerException;

import org.apache.xpath.XPathContext;
import org.apache.xpath.functions.Function;
import org.apache.xpath.objects.XNodeSet;
import org.apache.xpath.objects.XObject;
import org.w3c.dom.Node;

/**
 * The XML Signature here() function: the node that bears the XPath expression being evaluated.
 */
public class FunctionHere extends Function
{
	/**
	 * Returns a node-set holding the element whose text is the expression, or the attribute or
	 * processing instruction that bears it. The context's owner object is the expression's node.
	 */
	public XObject execute(XPathContext xctxt) throws TransformerException
	{
		Node node = (Node)xctxt.getOwnerObject();
		// Without an owner object the evaluation fails instead of yielding an empty node-set.
		if (node == null)
			throw new TransformerException("here() has no expression node");
		if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE)
			node = node.getParentNode();
		return new XNodeSet(node);
	}
}
