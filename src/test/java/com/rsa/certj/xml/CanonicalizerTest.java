/*
 * Checks Canonicalizer against one fixed document. The document has a processing instruction and
 * comments outside the root, CRLF in text, unsorted attributes and namespaces, character
 * references in attributes, CDATA, and an element that undeclares the default namespace. Each test
 * parses the document with ParserHandler.byteArrayToNode and compares the UTF-8 output of
 * canonicalizeNodeset with an exact string.
 */
package com.rsa.certj.xml;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CanonicalizerTest
{
	/**
	 * The parser turns the CRLF after doc's start tag into one newline, which the expected output
	 * shows. The redundant xmlns:x on x:e does not appear, because doc already declares the same
	 * URI.
	 */
	static final String XML = "<?pi data?><!-- before --><doc xmlns=\"urn:d\" xmlns:x=\"urn:x\" xml:lang=\"en\" z=\"1\" x:b=\"2\" a=\"3\">\r\n"
		+"<x:e xmlns:x=\"urn:x\" attr=\"&lt;&#9;&quot;&#10;>\">a &amp; b &gt; c<![CDATA[<d>]]><!-- inner --></x:e>"
		+"<n xmlns=\"\"><m/></n></doc><!-- after -->";

	static Document doc() throws Exception
	{
		byte[] bytes = XML.getBytes("UTF-8");
		return (Document)ParserHandler.byteArrayToNode(bytes, 0, bytes.length);
	}

	static String c14n(Node node, boolean withComments) throws Exception
	{
		return new String(Canonicalizer.canonicalizeNodeset(node, withComments), "UTF-8");
	}

	@Test
	public void canonicalizesAWholeDocumentWithAndWithoutComments() throws Exception
	{
		// Namespaces come first, sorted by prefix. Attributes follow, sorted by namespace URI and
		// then local name, so a and z (no namespace) precede xml:lang and x:b. %s receives the
		// inner comment.
		String body = "<doc xmlns=\"urn:d\" xmlns:x=\"urn:x\" a=\"3\" z=\"1\" xml:lang=\"en\" x:b=\"2\">\n"
			+"<x:e attr=\"&lt;&#x9;&quot;&#xA;>\">a &amp; b &gt; c&lt;d&gt;%s</x:e><n xmlns=\"\"><m></m></n></doc>";
		// Without comments, the PI is followed by one newline, and the comments before and after
		// the root vanish along with their separating newlines.
		assertEquals("<?pi data?>\n"+String.format(body, ""), c14n(doc(), false));
		assertEquals("<?pi data?>\n<!-- before -->\n"+String.format(body, "<!-- inner -->")+"\n<!-- after -->", c14n(doc(), true));
	}

	@Test
	public void anElementInheritsNamespacesAndXmlAttributes() throws Exception
	{
		Document doc = doc();
		// Canonicalized alone, x:e takes the default and x namespaces and xml:lang from doc,
		// because its parent is outside the node-set.
		assertEquals("<x:e xmlns=\"urn:d\" xmlns:x=\"urn:x\" attr=\"&lt;&#x9;&quot;&#xA;>\" xml:lang=\"en\">a &amp; b &gt; c&lt;d&gt;</x:e>",
			c14n(doc.getElementsByTagName("x:e").item(0), false));
		// n shows no default-namespace declaration of its own, while x and xml:lang are still
		// inherited from doc.
		assertEquals("<n xmlns:x=\"urn:x\" xml:lang=\"en\"><m></m></n>", c14n(doc.getElementsByTagName("n").item(0), false));
	}

	@Test
	public void aLeftOutElementStillUndoesTheDefaultNamespace() throws Exception
	{
		Document doc = doc();
		Node n = doc.getElementsByTagName("n").item(0);
		Node x = doc.getElementsByTagName("x:e").item(0);
		// The second argument excludes x:e and everything below it from the document's node-set;
		// the loop then removes n itself but keeps m.
		NodeList all = XPATHTransformer.toNodeset(doc, x, false);
		NodeListImpl subset = new NodeListImpl();
		for (int i = 0; i < all.getLength(); i++)
			if (all.item(i) != n)
				subset.add(all.item(i));
		// With n left out, m is output directly inside doc. It therefore needs xmlns="" to undo
		// doc's urn:d default, and inherits xml:lang because its parent is not in the set.
		assertEquals("<?pi data?>\n<doc xmlns=\"urn:d\" xmlns:x=\"urn:x\" a=\"3\" z=\"1\" xml:lang=\"en\" x:b=\"2\">\n<m xmlns=\"\" xml:lang=\"en\"></m></doc>",
			new String(Canonicalizer.canonicalizeNodeset(subset, false), "UTF-8"));
	}
}
