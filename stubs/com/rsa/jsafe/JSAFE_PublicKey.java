/*
 * Stand-in for the crypto toolkit's public key type: the toolkit is not available, and the XML
 * signature library only names this type.
 */
package com.rsa.jsafe;

/**
 * A public key.
 */
public abstract class JSAFE_PublicKey
{
}
