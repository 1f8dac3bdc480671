/*
 * Stand-in for the certificate toolkit's X500Name: the toolkit is not available, so this
 * replacement hands the work on to javax.security.auth.x500.X500Principal.
 */
package com.rsa.certj.cert;

import javax.security.auth.x500.X500Principal;

/**
 * A distinguished name.
 */
public class X500Name implements Cloneable
{
	private X500Principal principal;

	/**
	 * Parses an RFC 2253 name; a malformed one is an IllegalArgumentException.
	 */
	public X500Name(String name)
	{
		principal = new X500Principal(name);
	}

	/**
	 * Returns the name in RFC 2253 form.
	 */
	public String toString()
	{
		return principal.getName();
	}

	/**
	 * Names are equal when their canonical forms are.
	 */
	public boolean equals(Object other)
	{
		return (other instanceof X500Name) && principal.equals(((X500Name)other).principal);
	}

	public int hashCode()
	{
		return principal.hashCode();
	}

	/**
	 * Returns a copy of this name.
	 */
	public Object clone()
	{
		return new X500Name(toString());
	}
}
