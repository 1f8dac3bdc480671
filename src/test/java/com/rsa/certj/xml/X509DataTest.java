/*
 * Checks that X509Data key information survives a write and a read of a signature, and that it
 * finds certificates in a CertJ database by issuer and serial number, by subject name and by
 * subject key identifier. The helpers load DER resources from the classpath, parse them with the
 * JDK's CertificateFactory and place an X509Data as the only KeyInfo of an enveloped signature.
 * The last test sends an issuer name without a serial number through lookup, writing and reading.
 * It expects each path to throw XMLException with its own message.
 */
package com.rsa.certj.xml;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.rsa.certj.CertJ;
import com.rsa.certj.DatabaseService;
import com.rsa.certj.cert.Certificate;
import com.rsa.certj.cert.X500Name;
import com.rsa.certj.cert.X509CRL;
import com.rsa.certj.cert.X509Certificate;
import com.rsa.certj.cert.extensions.SubjectKeyID;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.util.Arrays;

import javax.xml.crypto.dsig.DigestMethod;

import org.junit.Test;

public class X509DataTest
{
	static byte[] resource(String name) throws Exception
	{
		// getResourceAsStream gives null for a missing resource, so a missing file fails here with
		// a NullPointerException on read rather than with a clear message.
		InputStream in = X509DataTest.class.getResourceAsStream(name);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int b; (b = in.read()) >= 0;)
			out.write(b);
		return out.toByteArray();
	}

	static java.security.cert.X509Certificate jdk(byte[] der) throws Exception
	{
		return (java.security.cert.X509Certificate)CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
	}

	static byte[] ski(java.security.cert.X509Certificate cert)
	{
		// getExtensionValue returns the extension value wrapped in an outer OCTET STRING, and that
		// value is itself the KeyIdentifier OCTET STRING.
		byte[] ext = cert.getExtensionValue("2.5.29.14");
		// Skipping 4 bytes drops both tag and length headers, which only works when both lengths
		// fit in one byte; a 20-byte identifier is 04 16 04 14 followed by 20 bytes, leaving
		// exactly those 20.
		return Arrays.copyOfRange(ext, 4, ext.length);
	}

	static byte[] der(Certificate cert) throws Exception
	{
		// The array is sized from getDERLen first, because getDEREncoding copies into a buffer the
		// caller supplies.
		byte[] out = new byte[((X509Certificate)cert).getDERLen(0)];
		((X509Certificate)cert).getDEREncoding(out, 0, 0);
		return out;
	}

	static XMLSignature signatureWith(X509Data data) throws Exception
	{
		XMLSignature sig = SignatureTest.newSignature(SignatureTest.parse("<doc/>"), 2,
			new Reference("", DigestMethod.SHA1, new Transformer[] { new EnvelopedTransformer() }));
		// The data becomes the only KeyInfo, so after reading back, getKeyInfos()[0] is exactly
		// this element.
		sig.setKeyInfos(new KeyInfo[] { data });
		return sig;
	}

	@Test
	public void x509DataIsWrittenAndReadBack() throws Exception
	{
		byte[] signerDER = resource("/signer.der");
		java.security.cert.X509Certificate signer = jdk(signerDER);
		X500Name issuer = new X500Name(signer.getIssuerX500Principal().getName());
		// The subject is unrelated to the signer, so the subject read back can only have come from
		// the stored field, not from the embedded certificate.
		X500Name subject = new X500Name("CN=Someone Else,O=Example");
		byte[] serial = signer.getSerialNumber().toByteArray();
		byte[] keyID = ski(signer);
		byte[] crl = resource("/crl.der");
		X509Data data = new X509Data(issuer, serial, subject, new SubjectKeyID(keyID, 0, keyID.length, false),
			new X509Certificate[] { new X509Certificate(signerDER, 0, 0) }, new X509CRL(crl, 0, 0));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ParserHandler.write(out, signatureWith(data));

		// Takes the first signature read back and its first key info; the cast holds only if the
		// reader rebuilds this element as an X509Data.
		X509Data back = (X509Data)ParserHandler.read(new ByteArrayInputStream(out.toByteArray()))[0].getKeyInfos()[0];
		assertEquals(issuer, back.getX509IssuerName());
		assertArrayEquals(serial, back.getSerialNum());
		assertEquals(subject, back.getX509SubjectName());
		assertArrayEquals(keyID, back.getX509SKI().getKeyID());
		byte[] crlBack = new byte[back.getX509CRL().getDERLen(0)];
		back.getX509CRL().getDEREncoding(crlBack, 0, 0);
		assertArrayEquals(crl, crlBack);
		// With a null CertJ there is no database, and the test expects only the one certificate
		// carried in the element.
		assertEquals(1, back.getCertificates(null).length);
		assertArrayEquals(signerDER, der(back.getCertificates(null)[0]));
	}

	@Test
	public void certificatesAreLookedUpByIssuerSerialSubjectAndSKI() throws Exception
	{
		byte[] signerDER = resource("/signer.der");
		byte[] caDER = resource("/ca.der");
		java.security.cert.X509Certificate signer = jdk(signerDER);
		CertJ certj = new CertJ();
		// Service type 1 is the database service; the test looks up certificates through this same
		// CertJ later.
		DatabaseService db = (DatabaseService)certj.bindServices(1);
		X509Certificate signerCert = new X509Certificate(signerDER, 0, 0);
		X509Certificate caCert = new X509Certificate(caDER, 0, 0);
		db.insertCertificate(caCert);
		db.insertCertificate(signerCert);

		X509Data byIssuer = new X509Data();
		byIssuer.setX509IssuerSerial(new X500Name(signer.getIssuerX500Principal().getName()), signer.getSerialNumber().toByteArray());
		X509Data bySubject = new X509Data();
		bySubject.setX509SubjectName(new X500Name(jdk(caDER).getSubjectX500Principal().getName()));
		byte[] keyID = ski(signer);
		X509Data bySKI = new X509Data();
		bySKI.setX509SKI(new SubjectKeyID(keyID, 0, keyID.length, false));
		Certificate[][] found = { byIssuer.getCertificates(certj), bySubject.getCertificates(certj), bySKI.getCertificates(certj) };
		X509Certificate[] expected = { signerCert, caCert, signerCert };
		for (int i = 0; i < found.length; i++)
		{
			assertEquals(1, found[i].length);
			// assertSame requires the very object that was inserted, not an equal copy.
			assertSame(expected[i], found[i][0]);
		}

		// Every criterion that is set must match: the subject name and SKI filter the candidates in turn.
		X500Name caSubject = new X500Name(jdk(caDER).getSubjectX500Principal().getName());
		// Case 0: the issuer and serial match the signer but the subject is the CA, so 0. Case 1:
		// the signer's subject plus the signer's SKI gives 1. Case 2: the CA subject with the
		// signer's SKI gives 0.
		X500Name[] subjects = { caSubject, new X500Name(signer.getSubjectX500Principal().getName()), caSubject };
		int[] counts = { 0, 1, 0 };
		for (int i = 0; i < subjects.length; i++)
		{
			X509Data data = new X509Data();
			data.setX509IssuerSerial(byIssuer.getX509IssuerName(), byIssuer.getSerialNum());
			data.setX509SubjectName(subjects[i]);
			if (i > 0)
				data.setX509SKI(bySKI.getX509SKI());
			assertEquals("case " + i, counts[i], data.getCertificates(certj).length);
		}
	}

	@Test
	public void anIssuerNameNeedsASerialNumber() throws Exception
	{
		X509Data data = new X509Data();
		// A null serial number stands in for a missing X509SerialNumber element.
		data.setX509IssuerSerial(new X500Name("CN=Issuer"), null);
		try
		{
			data.getCertificates(new CertJ());
			fail("looked up");
		}catch(XMLException e)
		{
			// Lookup, writing and reading each report this error with their own wording, so
			// changing any of those messages breaks the matching assertion.
			assertEquals("Serial number and issuer name must be present at the same time", e.getMessage());
		}
		try
		{
			ParserHandler.write(new ByteArrayOutputStream(), signatureWith(data));
			fail("written");
		}catch(XMLException e)
		{
			assertTrue(e.getMessage().endsWith("Serial number and issuer name must be present together"));
		}
		try
		{
			// The X509IssuerSerial here has an X509IssuerName but no X509SerialNumber, so parsing
			// must reject it.
			SignatureTest.read("<doc><Signature><SignedInfo><CanonicalizationMethod Algorithm=\"c\"/><SignatureMethod Algorithm=\"s\"/>"
				+"<Reference URI=\"\"><DigestMethod Algorithm=\"d\"/><DigestValue>AA==</DigestValue></Reference></SignedInfo>"
				+"<SignatureValue>AA==</SignatureValue><KeyInfo><X509Data><X509IssuerSerial><X509IssuerName>CN=Issuer</X509IssuerName>"
				+"</X509IssuerSerial></X509Data></KeyInfo></Signature></doc>");
			fail("read");
		}catch(XMLException e)
		{
			assertTrue(e.getMessage().endsWith("IssuerName and serial number both are needed"));
		}
	}
}
