/*
 * Stand-in for the certificate toolkit's X509V3Extensions: the toolkit is not available, and the
 * XML signature library uses it only for the subject key identifier.
 */
package com.rsa.certj.cert;

import com.rsa.certj.cert.extensions.SubjectKeyID;

/**
 * A set of X.509 v3 extensions; only the subject key identifier (type 14) is kept.
 */
public class X509V3Extensions
{
	private SubjectKeyID subjectKeyID = null;

	/**
	 * Creates an empty set; type is not used.
	 */
	public X509V3Extensions(int type)
	{
	}

	/**
	 * Adds a subject key identifier extension.
	 */
	public void addV3Extension(SubjectKeyID extension)
	{
		subjectKeyID = extension;
	}

	/**
	 * Returns the extension of the type, 14 for the subject key identifier, or null.
	 */
	public Object getExtensionByType(int type)
	{
		return (type == 14) ? subjectKeyID : null;
	}
}
