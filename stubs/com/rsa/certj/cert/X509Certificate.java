/*
 * Stand-in for the certificate toolkit's X509Certificate: the toolkit is not available, so this
 * replacement hands the work on to java.security.cert.X509Certificate.
 */
package com.rsa.certj.cert;

import com.rsa.certj.cert.extensions.SubjectKeyID;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;

/**
 * An X.509 certificate read from its DER encoding.
 */
public class X509Certificate extends Certificate implements Cloneable
{
	private java.security.cert.X509Certificate cert;

	/**
	 * Reads the certificate from its DER encoding at offset; special is not used.
	 */
	public X509Certificate(byte[] der, int offset, int special) throws CertificateException
	{
		try
		{
			CertificateFactory factory = CertificateFactory.getInstance("X.509");
			cert = (java.security.cert.X509Certificate)factory.generateCertificate(
				new ByteArrayInputStream(der, offset, der.length - offset));
		}catch(java.security.cert.CertificateException e)
		{
			throw new CertificateException("Can't read certificate: "+e.getMessage());
		}
	}

	/**
	 * Returns the length of the DER encoding.
	 */
	public int getDERLen(int special) throws CertificateException
	{
		return encoding().length;
	}

	/**
	 * Copies the DER encoding to out at offset and returns its length.
	 */
	public int getDEREncoding(byte[] out, int offset, int special) throws CertificateException
	{
		byte[] der = encoding();
		System.arraycopy(der, 0, out, offset, der.length);
		return der.length;
	}

	/**
	 * True when the subject of this certificate is the given name.
	 */
	public boolean compareSubjectName(X500Name name)
	{
		return name != null && name.equals(new X500Name(cert.getSubjectX500Principal().getName()));
	}

	/**
	 * Returns the extensions holding the subject key identifier, or null where there is none.
	 */
	public X509V3Extensions getExtensions() throws CertificateException
	{
		// 2.5.29.14 is subjectKeyIdentifier: an OCTET STRING wrapping the KeyIdentifier OCTET STRING
		byte[] value = cert.getExtensionValue("2.5.29.14");
		if (value == null)
			return null;
		byte[] keyID = octetString(octetString(value));
		X509V3Extensions exts = new X509V3Extensions(1);
		exts.addV3Extension(new SubjectKeyID(keyID, 0, keyID.length, false));
		return exts;
	}

	/**
	 * Returns a copy of this certificate.
	 */
	public Object clone()
	{
		try
		{
			return super.clone();
		}catch(CloneNotSupportedException e)
		{
			throw new InternalError(e.getMessage());
		}
	}

	private byte[] encoding() throws CertificateException
	{
		try
		{
			return cert.getEncoded();
		}catch(java.security.cert.CertificateEncodingException e)
		{
			throw new CertificateException("Can't encode certificate: "+e.getMessage());
		}
	}

	// Returns the contents of a DER OCTET STRING.
	private static byte[] octetString(byte[] der) throws CertificateException
	{
		if (der.length < 2 || der[0] != 0x04)
			throw new CertificateException("Bad subject key identifier");
		int len = der[1] & 0xff;
		int start = 2;
		if (len > 0x80)
		{
			int n = len & 0x7f;
			len = 0;
			for (int i = 0; i < n && start < der.length; i++)
				len = (len << 8) | (der[start++] & 0xff);
		}
		if (start + len > der.length)
			throw new CertificateException("Bad subject key identifier");
		byte[] out = new byte[len];
		System.arraycopy(der, start, out, 0, len);
		return out;
	}
}
