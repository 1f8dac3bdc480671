package com.rsa.certj.xml;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Canonical XML 1.0 (W3C Recommendation 2001-03-15) of a document, an element or a document
 * subset, in UTF-8.
 */
public class Canonicalizer
{
	/**
	 * Returns the canonical form of a whole document, or of an element's subtree with the
	 * namespaces it inherits.
	 */
	public static byte[] canonicalizeNodeset(Node node, boolean withComments) throws XMLException
	{
		if (node == null)
			throw new XMLException("Can't canonicalize: node is null");
		return canonicalizeNodeset(XPATHTransformer.toNodeset(node, null, withComments), withComments);
	}

	/**
	 * Returns the canonical form of a document subset. Namespace nodes are the xmlns attributes
	 * in scope at each element.
	 */
	public static byte[] canonicalizeNodeset(NodeList nodeset, boolean withComments) throws XMLException
	{
		if (nodeset == null)
			throw new XMLException("Can't canonicalize: node set is null");
		Hashtable set = new Hashtable();
		Document document = null;
		for (int i = 0; i < nodeset.getLength(); i++)
		{
			Node node = nodeset.item(i);
			set.put(node, node);
			if (document == null)
				document = (node.getNodeType() == Node.DOCUMENT_NODE) ? (Document)node : node.getOwnerDocument();
		}
		StringBuffer out = new StringBuffer();
		if (document != null)
		{
			boolean afterRoot = false;
			for (Node child = document.getFirstChild(); child != null; child = child.getNextSibling())
			{
				if (child.getNodeType() == Node.ELEMENT_NODE)
				{
					canonicalize(child, set, new Hashtable(), withComments, out);
					afterRoot = true;
				}
				else if (isOutput(child, set, withComments))
				{
					// Nodes outside the document element are separated from it by a line break.
					if (afterRoot)
						out.append('\n');
					canonicalize(child, set, null, withComments, out);
					if (!afterRoot)
						out.append('\n');
				}
			}
		}
		try
		{
			return out.toString().getBytes("UTF-8");
		}catch(UnsupportedEncodingException e)
		{
			throw new XMLException("Can't encode canonical form: "+e.getMessage());
		}
	}

	/**
	 * Returns the xmlns and xmlns:* attributes in scope at node, the nearest declaration of each
	 * prefix winning. With includeSelf the node's own declarations count.
	 */
	public static Vector collectNSNodesInAncestors(Node node, boolean includeSelf)
	{
		Vector result = new Vector();
		Hashtable seen = new Hashtable();
		for (Node n = includeSelf ? node : node.getParentNode(); n != null && n.getNodeType() == Node.ELEMENT_NODE; n = n.getParentNode())
		{
			NamedNodeMap attrs = n.getAttributes();
			for (int i = 0; i < attrs.getLength(); i++)
			{
				String name = attrs.item(i).getNodeName();
				if ((name.equals("xmlns") || name.startsWith("xmlns:")) && !seen.containsKey(name))
				{
					seen.put(name, name);
					result.addElement(attrs.item(i));
				}
			}
		}
		return result;
	}

	private static boolean isOutput(Node node, Hashtable set, boolean withComments)
	{
		if (node.getNodeType() == Node.COMMENT_NODE && !withComments)
			return false;
		return set.containsKey(node);
	}

	// rendered maps each prefix to the namespace of the nearest output ancestor's namespace nodes
	private static void canonicalize(Node node, Hashtable set, Hashtable rendered, boolean withComments, StringBuffer out)
	{
		switch (node.getNodeType())
		{
			case Node.ELEMENT_NODE:
				if (set.containsKey(node))
				{
					Hashtable namespaces = new Hashtable();
					Vector inScope = collectNSNodesInAncestors(node, true);
					for (int i = 0; i < inScope.size(); i++)
					{
						Attr ns = (Attr)inScope.elementAt(i);
						if (set.containsKey(ns))
							namespaces.put(ns.getNodeName().equals("xmlns") ? "" : ns.getNodeName().substring(6), ns.getNodeValue());
					}
					out.append('<').append(node.getNodeName());
					String parentDefault = (String)rendered.get("");
					if (!namespaces.containsKey("") && parentDefault != null && parentDefault.length() > 0)
						out.append(" xmlns=\"\"");
					Vector keys = new Vector();
					Vector values = new Vector();
					for (Enumeration e = namespaces.keys(); e.hasMoreElements();)
					{
						String prefix = (String)e.nextElement();
						String uri = (String)namespaces.get(prefix);
						if (!uri.equals(rendered.get(prefix)))
							insertSorted(keys, values, prefix, (prefix.length() == 0 ? "xmlns" : "xmlns:"+prefix)+"=\""+escape(uri, true)+"\"");
					}
					appendAll(values, out);
					keys.removeAllElements();
					values.removeAllElements();
					collectAttributes((Element)node, set, keys, values);
					appendAll(values, out);
					out.append('>');
					canonicalizeChildren(node, set, namespaces, withComments, out);
					out.append("</").append(node.getNodeName()).append('>');
				}
				else
					canonicalizeChildren(node, set, rendered, withComments, out);
				break;
			case Node.ENTITY_REFERENCE_NODE:
				canonicalizeChildren(node, set, rendered, withComments, out);
				break;
			case Node.TEXT_NODE:
			case Node.CDATA_SECTION_NODE:
				if (set.containsKey(node))
					out.append(escape(node.getNodeValue(), false));
				break;
			case Node.PROCESSING_INSTRUCTION_NODE:
				if (set.containsKey(node))
				{
					out.append("<?").append(node.getNodeName());
					if (node.getNodeValue() != null && node.getNodeValue().length() > 0)
						out.append(' ').append(node.getNodeValue());
					out.append("?>");
				}
				break;
			case Node.COMMENT_NODE:
				if (withComments && set.containsKey(node))
					out.append("<!--").append(node.getNodeValue()).append("-->");
				break;
			default:
				break;
		}
	}

	private static void canonicalizeChildren(Node node, Hashtable set, Hashtable rendered, boolean withComments, StringBuffer out)
	{
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
			canonicalize(child, set, rendered, withComments, out);
	}

	// The element's attributes in the set, and, where its parent is left out, the nearest xml:*
	// attributes of its ancestors, sorted by namespace URI and local name.
	private static void collectAttributes(Element element, Hashtable set, Vector keys, Vector values)
	{
		Hashtable seen = new Hashtable();
		Node parent = element.getParentNode();
		boolean inherit = !set.containsKey(parent);
		for (Node n = element; n != null && n.getNodeType() == Node.ELEMENT_NODE; n = n.getParentNode())
		{
			NamedNodeMap attrs = n.getAttributes();
			for (int i = 0; i < attrs.getLength(); i++)
			{
				Attr attr = (Attr)attrs.item(i);
				String name = attr.getNodeName();
				if (name.equals("xmlns") || name.startsWith("xmlns:") || seen.containsKey(name))
					continue;
				seen.put(name, name);
				if (n == element ? set.containsKey(attr) : name.startsWith("xml:"))
				{
					String uri = (attr.getNamespaceURI() == null) ? "" : attr.getNamespaceURI();
					String local = (attr.getLocalName() == null) ? name : attr.getLocalName();
					insertSorted(keys, values, uri+"\u0000"+local, name+"=\""+escape(attr.getNodeValue(), true)+"\"");
				}
			}
			if (!inherit)
				break;
		}
	}

	private static void insertSorted(Vector keys, Vector values, String key, String value)
	{
		int i = 0;
		while (i < keys.size() && ((String)keys.elementAt(i)).compareTo(key) < 0)
			i++;
		keys.insertElementAt(key, i);
		values.insertElementAt(value, i);
	}

	private static void appendAll(Vector values, StringBuffer out)
	{
		for (int i = 0; i < values.size(); i++)
			out.append(' ').append((String)values.elementAt(i));
	}

	private static String escape(String s, boolean attribute)
	{
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < s.length(); i++)
		{
			char ch = s.charAt(i);
			if (ch == '&')
				buf.append("&amp;");
			else if (ch == '<')
				buf.append("&lt;");
			else if (ch == '>' && !attribute)
				buf.append("&gt;");
			else if (ch == '"' && attribute)
				buf.append("&quot;");
			else if (ch == '\t' && attribute)
				buf.append("&#x9;");
			else if (ch == '\n' && attribute)
				buf.append("&#xA;");
			else if (ch == '\r')
				buf.append("&#xD;");
			else
				buf.append(ch);
		}
		return buf.toString();
	}
}
