/*
 * Round-trips signatures between the JDK's javax.xml.crypto implementation and this package.
 * Documents are signed by the JDK with HMAC-SHA1, inclusive canonicalization and SHA-1 digests,
 * then read with ParserHandler, and their fields and reference verification are checked. In the
 * other direction, XMLSignature objects built by hand are written with ParserHandler.write and
 * read back. Further tests cover manifests, the XPath transform with here(), getStringValue and
 * read's error messages.
 */
package com.rsa.certj.xml;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.crypto.spec.SecretKeySpec;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.HMACParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.crypto.dsig.spec.XPathFilterParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSOutput;

public class SignatureTest
{
	/**
	 * The JDK's DOM signature factory, used here only to produce signed documents for the package
	 * to read.
	 */
	static final XMLSignatureFactory JDK = XMLSignatureFactory.getInstance("DOM");
	static final String DSIG = "http://www.w3.org/2000/09/xmldsig#";
	static final String C14N = CanonicalizationMethod.INCLUSIVE;

	static Document parse(String xml) throws Exception
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// The factory is not namespace-aware by default; the JDK signing API and its XPath
		// prefixes need namespace-aware nodes.
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
	}

	static XMLSignature[] read(String xml) throws Exception
	{
		// Reads from an in-memory stream so most tests need no temporary file.
		return ParserHandler.read(new ByteArrayInputStream(xml.getBytes("UTF-8")));
	}

	static File file(String text) throws Exception
	{
		File file = File.createTempFile("xmldsig", ".xml");
		// Temporary files are removed when the JVM exits.
		file.deleteOnExit();
		FileOutputStream out = new FileOutputStream(file);
		out.write(text.getBytes("UTF-8"));
		out.close();
		return file;
	}

	static javax.xml.crypto.dsig.Reference ref(String uri, Transform transform) throws Exception
	{
		// A null list gives a reference without a Transforms element.
		List transforms = (transform == null) ? null : Collections.singletonList(transform);
		return JDK.newReference(uri, JDK.newDigestMethod(DigestMethod.SHA1, null), transforms, null, null);
	}

	/**
	 * Signs with the JDK (HMAC-SHA1, c14n, SHA-1 digests) inside the element parentName, before
	 * nextName, or as the document itself when parentName is null; returns the document's text.
	 */
	static String sign(String xml, String parentName, String nextName, List references, List objects,
		javax.xml.crypto.dsig.keyinfo.KeyInfo keyInfo) throws Exception
	{
		// A null xml gives an empty document, in which the Signature becomes the root, as an
		// enveloping signature needs.
		Document doc = (xml == null) ? DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument() : parse(xml);
		NodeList all = doc.getElementsByTagName("*");
		// Parsing without a schema does not mark Id as an ID attribute, so the attributes are
		// registered here; otherwise the JDK could not dereference URIs such as #d.
		for (int i = 0; i < all.getLength(); i++)
			if (((Element)all.item(i)).hasAttribute("Id"))
				((Element)all.item(i)).setIdAttribute("Id", true);
		// The key only needs to be fixed: no test here checks the signature value
		// cryptographically, only that it reads back unchanged.
		SecretKeySpec key = new SecretKeySpec("secret".getBytes(), "HmacSHA1");
		// Three placements: the Signature as the document itself, as the last child of parentName,
		// or inserted before nextName inside parentName.
		DOMSignContext context = (parentName == null) ? new DOMSignContext(key, doc)
			: (nextName == null) ? new DOMSignContext(key, doc.getElementsByTagName(parentName).item(0))
			: new DOMSignContext(key, doc.getElementsByTagName(parentName).item(0), doc.getElementsByTagName(nextName).item(0));
		// HMACParameterSpec(160) makes the JDK write an HMACOutputLength of 160, which the read
		// test expects back.
		JDK.newXMLSignature(JDK.newSignedInfo(JDK.newCanonicalizationMethod(C14N, (C14NMethodParameterSpec)null),
			JDK.newSignatureMethod(SignatureMethod.HMAC_SHA1, new HMACParameterSpec(160)), references),
			keyInfo, objects, null, null).sign(context);
		// Serialized with DOM Load and Save in UTF-8, so the returned text decodes to the same
		// bytes that read will parse.
		DOMImplementationLS ls = (DOMImplementationLS)doc.getImplementation();
		LSOutput output = ls.createLSOutput();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		output.setByteStream(bytes);
		output.setEncoding("UTF-8");
		ls.createLSSerializer().write(doc, output);
		return bytes.toString("UTF-8");
	}

	static byte[] base64Between(String xml, String start, String end)
	{
		// Uses the first occurrence of start, so a document with several DigestValue elements
		// yields only the first.
		int from = xml.indexOf(start) + start.length();
		// The MIME decoder skips line breaks. Carriage-return character references, which the
		// serialized text may contain, are stripped first because they are not Base64.
		return Base64.getMimeDecoder().decode(xml.substring(from, xml.indexOf(end, from)).replaceAll("&#(13|xd);", ""));
	}

	/** A signature built in code, as a caller of ParserHandler.write builds it. */
	static XMLSignature newSignature(Document doc, int type, Reference ref)
	{
		XMLSignature sig = new XMLSignature();
		sig.setDocument(doc);
		sig.setSignatureType(type);
		sig.setCanonicalizationMethod(C14N);
		sig.setSignatureMethod(SignatureMethod.HMAC_SHA1);
		sig.setHMACOutputLen(128);
		// Arbitrary digest and signature bytes; write and read only carry them and never check
		// them against the content.
		ref.setDigestValue(new byte[] { 1, 2, 3, 4 });
		sig.setReferences(new Reference[] { ref });
		sig.setSignatureValue(new byte[] { 9, 8, 7 });
		return sig;
	}

	static void assertSameSignature(XMLSignature expected, XMLSignature actual)
	{
		assertEquals(expected.getSignatureType(), actual.getSignatureType());
		assertEquals(expected.getCanonicalizationMethod(), actual.getCanonicalizationMethod());
		assertEquals(expected.getSignatureMethod(), actual.getSignatureMethod());
		assertEquals(expected.getHMACOutputLen(), actual.getHMACOutputLen());
		assertArrayEquals(expected.getSignatureValue(), actual.getSignatureValue());
		// Only the first reference is compared, which covers everything because newSignature
		// always builds exactly one.
		Reference want = expected.getReferences()[0];
		Reference got = actual.getReferences()[0];
		assertEquals(1, actual.getReferences().length);
		assertEquals(want.getURI(), got.getURI());
		assertEquals(want.getDigestMethod(), got.getDigestMethod());
		assertArrayEquals(want.getDigestValue(), got.getDigestValue());
		assertEquals(want.getTransformCount(), got.getTransformCount());
		for (int i = 0; i < want.getTransformCount(); i++)
			assertEquals(want.getTransform(i).getTransformAlgorithm(), got.getTransform(i).getTransformAlgorithm());
	}

	@Test
	public void readsASignatureFromAPathAFileAndAStream() throws Exception
	{
		// The certificate is loaded from a signer.der resource on the test classpath.
		java.security.cert.Certificate cert = java.security.cert.CertificateFactory.getInstance("X.509")
			.generateCertificate(getClass().getResourceAsStream("/signer.der"));
		String xml = sign("<doc><a>text</a></doc>", "doc", null,
			Collections.singletonList(ref("", JDK.newTransform(Transform.ENVELOPED, (TransformParameterSpec)null))), null,
			JDK.getKeyInfoFactory().newKeyInfo(Collections.singletonList(
				JDK.getKeyInfoFactory().newX509Data(Collections.singletonList(cert)))));
		File file = file(xml);
		InputStream stream = new FileInputStream(file);
		// The same file is read through the path, File and stream overloads, and all three results
		// must agree.
		XMLSignature[][] results = { ParserHandler.read(file.getPath()), ParserHandler.read(file), ParserHandler.read(stream) };
		stream.close();
		for (int i = 0; i < results.length; i++)
		{
			assertEquals(1, results[i].length);
			XMLSignature sig = results[i][0];
			assertEquals(C14N, sig.getCanonicalizationMethod());
			assertEquals(SignatureMethod.HMAC_SHA1, sig.getSignatureMethod());
			assertEquals(160, sig.getHMACOutputLen());
			// Type 2, enveloped: the Signature sits inside doc and its reference URI is empty.
			assertEquals(2, sig.getSignatureType());
			// The signature value must equal the Base64 text in the serialized document, decoded
			// separately by base64Between.
			assertArrayEquals(base64Between(xml, "<SignatureValue>", "</SignatureValue>"), sig.getSignatureValue());
			Reference ref = sig.getReferences()[0];
			assertEquals("", ref.getURI());
			assertTrue(ref.getTransforms()[0] instanceof EnvelopedTransformer);
			assertEquals(DigestMethod.SHA1, ref.getDigestMethod());
			assertArrayEquals(base64Between(xml, "<DigestValue>", "</DigestValue>"), ref.getDigestValue());
			X509Data keyInfo = (X509Data)sig.getKeyInfos()[0];
			// Passing null here still yields the certificates; PrintSignatures passes a CertJ
			// instance instead.
			assertEquals(1, keyInfo.getCertificates(null).length);
			// The parsed certificate's encoding must equal the original DER byte for byte.
			assertArrayEquals(cert.getEncoded(), X509DataTest.der(keyInfo.getCertificates(null)[0]));
		}
	}

	@Test
	public void tellsEnvelopingFromDetachedSignatures() throws Exception
	{
		Document content = parse("<data>x</data>");
		// With no document, the Signature is the root and wraps the data in an Object with Id obj,
		// so the reader must report 8, enveloping.
		String enveloping = sign(null, null, null, Collections.singletonList(ref("#obj", null)),
			Collections.singletonList(JDK.newXMLObject(Collections.singletonList(new DOMStructure(content.getDocumentElement())), "obj", null, null)), null);
		assertEquals(8, read(enveloping)[0].getSignatureType());
		// Here the Signature is inserted before data inside doc and points at it by Id, so the
		// reader must report 4, detached, rather than enveloped.
		String detached = sign("<doc><data Id=\"d\">x</data></doc>", "doc", "data", Collections.singletonList(ref("#d", null)), null, null);
		XMLSignature sig = read(detached)[0];
		assertEquals(4, sig.getSignatureType());
		// A null message buffer is accepted, and the Id reference verifies against the JDK digest.
		assertTrue(sig.getReferences()[0].verify(sig, null));
	}

	@Test
	public void writesEnvelopedDetachedAndEnvelopingSignatures() throws Exception
	{
		// Enveloped write. The non-ASCII character in the content checks that output and input
		// both use UTF-8 and not the platform charset.
		XMLSignature sig = newSignature(parse("<doc><a>\u00e9</a></doc>"), 2,
			new Reference("", DigestMethod.SHA1, new Transformer[] { new EnvelopedTransformer() }));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Written to a stream, parsed back, then compared field by field.
		ParserHandler.write(out, sig);
		XMLSignature back = ParserHandler.read(new ByteArrayInputStream(out.toByteArray()))[0];
		assertSameSignature(sig, back);
		// the tests run with a default charset that is not UTF-8 (pom.xml)
		assertEquals("\u00e9", back.getDocument().getElementsByTagName("a").item(0).getTextContent());

		XPATHTransformer xpath = new XPATHTransformer();
		// Detached write with an XPath transform; the expression string must survive the round
		// trip, as the assertion below checks.
		xpath.setXPathExpression("self::data");
		sig = newSignature(parse("<doc><data Id=\"d\">x</data></doc>"), 4, new Reference("#d", DigestMethod.SHA1, new Transformer[] { xpath }));
		// An empty temporary file, overwritten by the path-based write.
		File file = file("");
		ParserHandler.write(file.getPath(), sig);
		back = ParserHandler.read(file)[0];
		assertSameSignature(sig, back);
		assertEquals("self::data", ((XPATHTransformer)back.getReferences()[0].getTransform(0)).getXPathExpressionAsString());

		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		// Enveloping write: the document starts empty, so the caller builds the Signature element
		// and appends it as the root before writing.
		sig = newSignature(doc, 8, new Reference("#obj", DigestMethod.SHA1, null));
		// The element returned by generateSignatureElement is appended to the document and
		// recorded on the signature before write is called.
		sig.setSignatureElement((Element)doc.appendChild(ParserHandler.generateSignatureElement(sig, doc)));
		ParserHandler.write(file, sig);
		assertSameSignature(sig, ParserHandler.read(file)[0]);
	}

	@Test
	public void verifiesReferencesDigestedByTheJdk() throws Exception
	{
		File external = file("external data\n");
		// Four references: the whole document with the enveloped transform, an Id reference to
		// item, an external file URI, and an XPath filter excluding the Signature. The content
		// mixes namespaces, xml:lang, a comment, escaped text and an undeclared default namespace
		// so that canonicalization is exercised.
		String xml = sign("<doc xmlns:x=\"urn:x\" xml:lang=\"en\"><!-- c --><x:a b=\"1\" a=\"&lt;\">t &amp; u</x:a>"
			+"<item Id=\"i1\" xmlns=\"urn:d\"><p xmlns=\"\">v</p></item></doc>", "doc", null, Arrays.asList(new Object[] {
			ref("", JDK.newTransform(Transform.ENVELOPED, (TransformParameterSpec)null)), ref("#i1", null),
			ref(external.toURI().toString(), null), ref("", JDK.newTransform(Transform.XPATH, new XPathFilterParameterSpec(
				"not(ancestor-or-self::dsig:Signature)", Collections.singletonMap("dsig", DSIG)))) }), null, null);
		XMLSignature sig = read(xml)[0];
		for (int i = 0; i < 4; i++)
		{
			StringBuffer message = new StringBuffer();
			assertTrue(sig.getReferences()[i].verify(sig, message));
			// The success message text is matched exactly.
			assertEquals("Refernece validation succeeds", message.toString());
		}

		// Changing one character of signed text breaks references 0 and 3, which cover the whole
		// document, while reference 1 covers only item and still holds.
		sig = read(xml.replace("t &amp; u", "T &amp; u"))[0];
		StringBuffer message = new StringBuffer();
		assertFalse(sig.getReferences()[0].verify(sig, message));
		assertEquals("Digest value not matched", message.toString());
		assertTrue(sig.getReferences()[1].verify(sig, null));
		assertFalse(sig.getReferences()[3].verify(sig, null));
		// Rewriting the external file changes its digest, so reference 2 now fails.
		FileOutputStream out = new FileOutputStream(external);
		out.write("External data\n".getBytes());
		out.close();
		assertFalse(sig.getReferences()[2].verify(sig, null));

		// a relative path reads a file inside the working directory, and no file outside it
		File inside = File.createTempFile("xmldsig", ".txt", new File("target"));
		// Deleted at JVM exit; it lies under target, inside the working directory.
		inside.deleteOnExit();
		out = new FileOutputStream(inside);
		out.write("External data\n".getBytes());
		out.close();
		// Two relative URIs to files with the same content: one under target, and one that climbs
		// out of the working directory to the external temporary file.
		String[] relative = { "target/" + inside.getName(), new File("").getAbsoluteFile().toPath().relativize(external.toPath()).toString() };
		for (int i = 0; i < relative.length; i++)
		{
			Reference ref = new Reference(relative[i], DigestMethod.SHA1, null);
			// The expected digest is computed here, so only whether the file may be read decides
			// the result: true for index 0, false for index 1.
			ref.setDigestValue(MessageDigest.getInstance("SHA-1").digest("External data\n".getBytes()));
			assertEquals(relative[i], i == 0, ref.verify(sig, null));
		}

		// Declaring the signature detached while its first reference uses the enveloped transform
		// makes verify reject the pairing with a message starting Wrong usage.
		sig.setSignatureType(4);
		message = new StringBuffer();
		assertFalse(sig.getReferences()[0].verify(sig, message));
		assertTrue(message.toString().startsWith("Wrong usage"));
	}

	@Test
	public void verifiesTheReferencesOfAManifest() throws Exception
	{
		// A JDK manifest with Id m1 that lists two Id references; the one signed reference points
		// at the manifest with the Manifest type URI.
		javax.xml.crypto.dsig.Manifest manifest = JDK.newManifest(Arrays.asList(new Object[] { ref("#d1", null), ref("#d2", null) }), "m1");
		String xml = sign("<doc><data Id=\"d1\">one</data><data Id=\"d2\">two</data></doc>", "doc", null,
			Collections.singletonList(JDK.newReference("#m1", JDK.newDigestMethod(DigestMethod.SHA1, null), null, DSIG+"Manifest", null)),
			Collections.singletonList(JDK.newXMLObject(Collections.singletonList(manifest), null, null, null)), null);
		XMLSignature sig = read(xml)[0];
		assertEquals(1, sig.getReferences().length);
		assertTrue(sig.getReferences()[0].verify(sig, null));
		// verify checks only the digest of the Manifest element, while verifyManifest checks the
		// references listed inside it.
		assertTrue(sig.getReferences()[0].verifyManifest(sig, null));

		sig = read(xml.replace(">two<", ">twO<"))[0];
		// One buffer per manifest reference, in order. After d2's text is changed, the first still
		// succeeds and the second reports the mismatch.
		StringBuffer[] messages = { new StringBuffer(), new StringBuffer() };
		assertTrue(sig.getReferences()[0].verify(sig, null));
		assertFalse(sig.getReferences()[0].verifyManifest(sig, messages));
		assertEquals("Refernece validation succeeds", messages[0].toString());
		assertEquals("Digest value not matched", messages[1].toString());
	}

	@Test
	public void xpathTransformFiltersOctetsAndNodeSetsWithHere() throws Exception
	{
		XPATHTransformer transform = new XPATHTransformer();
		// The expression is the element's text. As a filter it keeps nodes for which it is true,
		// so b and its text are dropped.
		transform.setXPathExpression(parse("<XPath>not(self::b or parent::b)</XPath>").getDocumentElement());
		byte[] octets = "<doc><a x=\"1\">keep</a><b>drop</b></doc>".getBytes("UTF-8");
		// On octets the transform parses, filters and serializes, and returns the remaining
		// document as text.
		assertEquals("<doc><a x=\"1\">keep</a></doc>", new String(transform.performTransformation(octets, 0, octets.length), "UTF-8"));

		// here() resolves to this XPath element. For a node inside that Signature, the union adds
		// nothing and the counts are equal, so the expression is false and the node is dropped.
		// For a node outside it, the union gains the Signature, so the expression is true and the
		// node is kept.
		byte[] signed = ("<doc><a>keep</a><Signature xmlns=\""+DSIG+"\"><XPath xmlns:dsig=\""+DSIG+"\">count(ancestor-or-self::dsig:Signature"
			+" | here()/ancestor::dsig:Signature[1]) &gt; count(ancestor-or-self::dsig:Signature)</XPath></Signature></doc>").getBytes("UTF-8");
		Document doc = (Document)ParserHandler.byteArrayToNode(signed, 0, signed.length);
		// The expression node comes from the document being filtered, so here() can reach its
		// Signature ancestor.
		transform.setXPathExpression(doc.getElementsByTagName("XPath").item(0));
		NodeListImpl input = new NodeListImpl();
		// The whole document is passed as a single node, which the transform expands into its
		// node-set.
		input.add(doc);
		assertEquals("<doc><a>keep</a></doc>", new String(Canonicalizer.canonicalizeNodeset(transform.performTransformation(input), false), "UTF-8"));
	}

	@Test
	public void stringValueSortsAttributesAndEscapes() throws Exception
	{
		StringBuffer buffer = new StringBuffer();
		// The output drops the comment, sorts attributes, escapes < and the quote in attribute
		// values and & and > in text, and writes the empty f as a start and end tag.
		ParserHandler.getStringValue(parse("<e b=\"2\" a=\"x&lt;&quot;\">t&amp;&gt;<!--c--><f/></e>"), buffer);
		assertEquals("<e a=\"x&lt;&quot;\" b=\"2\">t&amp;&gt;<f></f></e>", buffer.toString());
	}

	@Test
	public void readReportsEachMissingOrUnknownPart() throws Exception
	{
		// Shared pieces from which each case below is built.
		String method = "<CanonicalizationMethod Algorithm=\"c\"/><SignatureMethod Algorithm=\"s\"/>";
		String reference = "<Reference URI=\"\"><DigestMethod Algorithm=\""+DSIG+"sha1\"/><DigestValue>AA==</DigestValue></Reference>";
		// Each case pairs a document with the expected message ending. Every case adds one more
		// part, moving the failure from a missing Signature through SignedInfo, SignatureMethod,
		// Reference and SignatureValue to an unknown transform and an unsupported KeyInfo child.
		String[][] cases = {
			{ "<doc/>", "This document does not contain XML signature." },
			{ "<Signature><CanonicalizationMethod Algorithm=\"c\"/></Signature>", "SignedInfo not available" },
			{ "<Signature><SignedInfo><CanonicalizationMethod Algorithm=\"c\"/></SignedInfo></Signature>", "SignatureMethod not available" },
			{ "<Signature><SignedInfo>"+method+"</SignedInfo></Signature>", "Reference not present" },
			{ "<Signature><SignedInfo>"+method+reference+"</SignedInfo></Signature>", "Signature value not available" },
			{ "<Signature><SignedInfo>"+method+reference.replace("<DigestMethod", "<Transforms><Transform Algorithm=\"urn:unknown\"/></Transforms><DigestMethod")
				+"</SignedInfo><SignatureValue>AA==</SignatureValue></Signature>", "urn:unknown" },
			{ "<Signature><SignedInfo>"+method+reference+"</SignedInfo><SignatureValue>AA==</SignatureValue><KeyInfo><KeyValue/></KeyInfo></Signature>", "KeyValue" },
		};
		for (int i = 0; i < cases.length; i++)
		{
			try
			{
				read(cases[i][0]);
				fail(cases[i][1]);
			}catch(XMLException e)
			{
				// endsWith lets read put its own context before the message.
				assertTrue(e.getMessage(), e.getMessage().endsWith(cases[i][1]));
			}
		}
		// A null path, null File, null stream and missing file must each raise XMLException with a
		// non-empty message; any other exception would fail the test.
		for (int i = 0; i < 4; i++)
		{
			try
			{
				if (i == 0) ParserHandler.read((String)null);
				if (i == 1) ParserHandler.read((File)null);
				if (i == 2) ParserHandler.read((InputStream)null);
				if (i == 3) ParserHandler.read("/nonexistent/signature.xml");
				fail("read " + i);
			}catch(XMLException e)
			{
				assertFalse(e.getMessage().length() == 0);
			}
		}
	}
}
