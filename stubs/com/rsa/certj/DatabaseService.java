/*
 * Stand-in for the certificate toolkit's database service: the toolkit is not available, so this
 * replacement keeps certificates and CRLs in memory and matches them through the JDK.
 */
package com.rsa.certj;

import com.rsa.certj.cert.CertificateException;
import com.rsa.certj.cert.X500Name;
import com.rsa.certj.cert.X509CRL;
import com.rsa.certj.cert.X509Certificate;
import com.rsa.certj.cert.X509V3Extensions;
import com.rsa.certj.cert.extensions.SubjectKeyID;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.Vector;

/**
 * An in-memory certificate and CRL database.
 */
public class DatabaseService
{
	private Vector certificates = new Vector();
	private Vector crls = new Vector();

	/**
	 * Adds a certificate to the database.
	 */
	public void insertCertificate(X509Certificate cert)
	{
		certificates.addElement(cert);
	}

	/**
	 * Adds a CRL to the database.
	 */
	public void insertCRL(X509CRL crl)
	{
		crls.addElement(crl);
	}

	/**
	 * Adds to result the certificates with this issuer and serial number.
	 */
	public void selectCertificateByIssuerAndSerialNumber(X500Name issuer, byte[] serialNumber, Vector result) throws CertJException
	{
		BigInteger serial = new BigInteger(1, serialNumber);
		for (int i = 0; i < certificates.size(); i++)
		{
			X509Certificate cert = (X509Certificate)certificates.elementAt(i);
			java.security.cert.X509Certificate jdkCert = toJDK(cert);
			if (serial.equals(jdkCert.getSerialNumber()) &&
				issuer.equals(new X500Name(jdkCert.getIssuerX500Principal().getName())))
				result.addElement(cert);
		}
	}

	/**
	 * Adds to result the certificates with this subject name.
	 */
	public void selectCertificateBySubject(X500Name subject, Vector result)
	{
		for (int i = 0; i < certificates.size(); i++)
		{
			X509Certificate cert = (X509Certificate)certificates.elementAt(i);
			if (cert.compareSubjectName(subject))
				result.addElement(cert);
		}
	}

	/**
	 * Adds to result the certificates whose subject key identifier is the one in extensions; a
	 * null subject matches any.
	 */
	public void selectCertificateByExtensions(X500Name subject, X509V3Extensions extensions, Vector result) throws CertJException
	{
		SubjectKeyID wanted = (SubjectKeyID)extensions.getExtensionByType(14);
		if (wanted == null)
			return;
		try
		{
			for (int i = 0; i < certificates.size(); i++)
			{
				X509Certificate cert = (X509Certificate)certificates.elementAt(i);
				X509V3Extensions exts = cert.getExtensions();
				if (exts == null || (subject != null && !cert.compareSubjectName(subject)))
					continue;
				SubjectKeyID ski = (SubjectKeyID)exts.getExtensionByType(14);
				if (ski != null && Arrays.equals(ski.getKeyID(), wanted.getKeyID()))
					result.addElement(cert);
			}
		}catch(CertificateException e)
		{
			throw new CertJException("Can't read certificate extensions: "+e.getMessage());
		}
	}

	private static java.security.cert.X509Certificate toJDK(X509Certificate cert) throws CertJException
	{
		try
		{
			byte[] der = new byte[cert.getDERLen(0)];
			cert.getDEREncoding(der, 0, 0);
			CertificateFactory factory = CertificateFactory.getInstance("X.509");
			return (java.security.cert.X509Certificate)factory.generateCertificate(new ByteArrayInputStream(der));
		}catch(Exception e)
		{
			throw new CertJException("Can't read certificate: "+e.getMessage());
		}
	}
}
