/*
 * Applies an XPath filter transform: each node of an input node-set is kept when a configured
 * XPath expression, evaluated with that node as context, converts to true. The byte-array entry
 * point parses the bytes into a DOM document, filters starting from its document element, and
 * canonicalizes the selected nodes back into bytes. A single input node is first expanded by
 * toNodeset and collectNodes into its subtree's node-set in document order, covering elements,
 * visible namespace declarations, attributes, text and optionally comments. Evaluation uses the
 * text of the element given to setXPathExpression(Node), which must be set before transforming;
 * the string form is only stored and returned.
 */
package com.rsa.certj.xml;

import java.io.Serializable;
import java.util.Enumeration;

import javax.xml.transform.TransformerException;

import org.apache.xml.utils.PrefixResolverDefault;
import org.apache.xpath.XPath;
import org.apache.xpath.XPathContext;
import org.apache.xpath.compiler.FunctionTable;
import org.apache.xpath.objects.XObject;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XPATHTransformer 
extends Transformer
implements Cloneable, Serializable
{
	private String transformAlgorithm = null;
	private Node xpathExpression = null;
	private String xpathExpStr = null;

	public XPATHTransformer() 
	{
		// Defaults to the first entry of the shared XPATH_LIST.
		transformAlgorithm = Transformer.XPATH_LIST[0];
	}
	
	public byte[] performTransformation(byte[] document, int docOffset, int docLength) throws XMLException 
	{
		// A null array, a non-positive length or a negative offset returns null rather than
		// throwing.
		if (document == null || docLength <= 0 || docOffset < 0) {
			return null;
		}
		Node root = ParserHandler.byteArrayToNode(document, docOffset, docLength);
		if (root != null) {
			NodeListImpl in_nodeset = new NodeListImpl();
			// Starting from the document element rather than the document node means the
			// single-node expansion below runs with comments excluded.
			Element rootElement = ((Document)root).getDocumentElement();
			in_nodeset.add(rootElement);

			NodeList out_nodeset = this.performTransformation(in_nodeset);
			if (out_nodeset != null) {
				return Canonicalizer.canonicalizeNodeset(out_nodeset, false);
			}
		}
		return null;
	}

	public NodeList performTransformation(NodeList nodeset) throws XMLException
	{
		if (nodeset == null) {
			return null;
		}

		if (this.xpathExpression == null) {
			throw new XMLException("Error in XPath transformation: xpath expression not set");
		}

		try {
			// The resolver is built on the expression element, so prefixes in the expression
			// resolve against the namespaces in scope on that element.
			PrefixResolverDefault nsResolver = new PrefixResolverDefault(this.xpathExpression);
			NodeListImpl selNodes = new NodeListImpl();

			// The expression is re-read from the element's first child on every call, not taken
			// from xpathExpStr.
			Node node = this.xpathExpression.getFirstChild();
			String expr = node.getNodeValue();

			// installFunction is a static call, so here() is registered in the shared function
			// table, and this repeats on each call.
			FunctionTable.installFunction("here", new FunctionHere());

			XPathContext xpathSupport = new XPathContext(node);
			xpathSupport.setDOMHelper(new DOM2HelperExt());

			XPath compiledExpression = new XPath(expr, null, nsResolver, XPath.SELECT);

			// Expand a single input node into its node-set
			NodeList inputNodeset = null;
			// A one-node set is expanded into its subtree, with comments kept only when that node
			// is a document; larger or empty sets are used as given, so an empty set yields an
			// empty result.
			if (nodeset.getLength() == 1) {
				if (nodeset.item(0).getNodeType() == Node.DOCUMENT_NODE) {
					inputNodeset = toNodeset(nodeset.item(0), null, true);
				}
				else {
					inputNodeset = toNodeset(nodeset.item(0), null, false);
				}
			}
			else {
				inputNodeset = nodeset;
			}
			
			if (inputNodeset == null) {
				return null;
			}

			for (int i = 0; i < inputNodeset.getLength(); i++) {
				XObject result = compiledExpression.execute(xpathSupport, inputNodeset.item(i), nsResolver);
				// XPath boolean conversion applies: a non-empty node-set, true, a nonzero number
				// or a non-empty string keeps the node. Selected nodes stay in input order.
				if (result.bool()) {
					selNodes.add(inputNodeset.item(i));
				}
			}

			return selNodes;
		}
		catch (TransformerException te) {
			throw new XMLException("Can't evaluate XPath: "+ te.getMessage());
		}
	}	

	public String getTransformAlgorithm()
	{
		return this.transformAlgorithm;
	}

	protected void setTransformAlgorithm(String algorithm)
	{
		this.transformAlgorithm = algorithm;
	}

	// Application interface
	public void setXPathExpression(Node xpathExpression)
	{
		this.xpathExpression = xpathExpression;
		// The cached string is updated only when the element has a first child; otherwise
		// xpathExpStr keeps its earlier value.
		if (this.xpathExpression != null) {
			Node child = this.xpathExpression.getFirstChild();
			if (child != null) {
				this.xpathExpStr = child.getNodeValue();
			}
		}
	}

	public Node getXPathExpression()
	{
		return this.xpathExpression;
	}

	public void setXPathExpression(String xpathExpStr)
	{
		// Only the stored string changes; evaluation still uses the Node set through the other
		// overload.
		this.xpathExpStr = xpathExpStr;
	}

	public String getXPathExpressionAsString()
	{
		// Falls back to the expression element's text when no string was stored.
		if ((this.xpathExpStr == null) && (this.xpathExpression != null)) {
			Node child = this.xpathExpression.getFirstChild();
			return ((child == null) ? null : (child.getNodeValue()));
		}
		else {
			return this.xpathExpStr;
		}
	}

	public Object clone() throws CloneNotSupportedException
	{
		XPATHTransformer xpathTransformer = (XPATHTransformer)super.clone();
		if (this.transformAlgorithm != null) {
			xpathTransformer.transformAlgorithm = this.transformAlgorithm;
		}
		if (this.xpathExpression != null) {
			// The expression element is deep-copied so both objects can be changed independently;
			// the strings are immutable and can be shared.
			xpathTransformer.xpathExpression = this.xpathExpression.cloneNode(true);
		}
		if (this.xpathExpStr != null) {
			xpathTransformer.xpathExpStr = this.xpathExpStr;
		}
		return xpathTransformer;
	}

	protected static NodeList toNodeset(Node rootNode, Node excludeNode, boolean comments) throws XMLException
	{
		try {
			NodeListImpl nodeset = new NodeListImpl();
			collectNodes(nodeset, rootNode, excludeNode, comments);
			return nodeset;	
		}
		catch (Exception e) {
			// Any failure during collection, including an unsupported node type, is rewrapped
			// here.
			throw new XMLException("Can't convert node to node-set:" + e.getMessage());
		}
	}

	// Converts an XML tree into a node-set
	private static void collectNodes(NodeListImpl nodeset, Node rootNode, Node excludeNode, boolean comments) throws XMLException
	{
		// The excluded node is skipped along with its whole subtree, since recursion never
		// descends into it.
		if ((rootNode == null) || (rootNode == excludeNode)) {
			return;
		}

		if (nodeset == null) {
			nodeset = new NodeListImpl();
		}

		switch (rootNode.getNodeType()) {
			case Node.DOCUMENT_NODE:
				{
					// add child nodes to the NodeSet recursively
					Node child = rootNode.getFirstChild();
					while (child != null) {
						collectNodes(nodeset, child, excludeNode, comments);
						child = child.getNextSibling();
					} 
				}
				break;
			case Node.ELEMENT_NODE:
				{
					// add the visible ancestor namespace nodes to the NodeSet
					nodeset.add(rootNode);
					Enumeration namespaceNodes = Canonicalizer.collectNSNodesInAncestors(rootNode, true).elements();
					while (namespaceNodes.hasMoreElements()) {
						Attr namespaceNode = (Attr)namespaceNodes.nextElement();
						// An empty default namespace declaration (xmlns with an empty value) is
						// left out of the set.
						if (namespaceNode.getNodeName().equals("xmlns") && (namespaceNode.getNodeValue().length() == 0)) { // default namespace = ""
							continue;
						}
						else {
							nodeset.add(namespaceNode);
						}
					}

					// add the attribute nodes to the NodeSet
					NamedNodeMap attrs = rootNode.getAttributes();
					for (int i = 0; i < attrs.getLength(); i++) {
						Node attrNode = attrs.item(i);
						// Namespace declaration attributes are skipped here because the ancestor
						// scan above already supplied them.
						if (attrNode.getNodeName().equals("xmlns") || attrNode.getNodeName().startsWith("xmlns:")) {
							continue;
						}
						else {
							nodeset.add(attrNode);
						}
					}

					// add the child nodes to the NodeSet recursively
					Node child = rootNode.getFirstChild();
					while (child != null) {
						collectNodes(nodeset, child, excludeNode, comments);
						child = child.getNextSibling();
					}
				}
				break;
			case Node.ENTITY_REFERENCE_NODE:
				{
					// add the child nodes of the entity reference recursively
					Node child = rootNode.getFirstChild();
					while (child != null) {
						collectNodes(nodeset, child, excludeNode, comments);
						child = child.getNextSibling();
					}
				}
				break;
			case Node.ATTRIBUTE_NODE:
			case Node.PROCESSING_INSTRUCTION_NODE:	
			case Node.TEXT_NODE:
			case Node.CDATA_SECTION_NODE:
				// add the node to the NodeSet
				nodeset.add(rootNode);
				break;	
			case Node.COMMENT_NODE:
				if (comments) {
					// add the node to the NodeSet only if comment flag is TRUE
					nodeset.add(rootNode);
				}
				break;
			case Node.DOCUMENT_FRAGMENT_NODE:
			case Node.NOTATION_NODE:
			case Node.ENTITY_NODE:
				// These node types cannot appear in a node-set and abort the conversion; any other
				// unlisted type, such as a document type, is ignored.
				throw new XMLException("Invalid node type: "+ rootNode.getNodeType());
			default:
				break;
		}
	}
}
