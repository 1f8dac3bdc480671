/*
 * Stand-in for the certificate toolkit's Certificate base class: the toolkit is not available, and
 * the XML signature library only names this type.
 */
package com.rsa.certj.cert;

/**
 * The base of all certificate types.
 */
public abstract class Certificate
{
}
