/*
 * Converts between raw bytes and Base64 text with java.util.Base64. Encoding copies the requested
 * slice and encodes it with the basic encoder. Decoding first drops spaces, tabs, carriage returns
 * and line feeds, because the basic decoder rejects them.
 */
package com.rsa.certj.xml;

import java.util.Base64;

/**
 * Base64 encoding and decoding of signature values, digests and certificates.
 */
public class Base64Transformer
{
	/**
	 * Encodes len bytes of data from offset.
	 */
	public static byte[] encodeBase64(byte[] data, int offset, int len)
	{
		byte[] in = new byte[len];
		System.arraycopy(data, offset, in, 0, len);
		return Base64.getEncoder().encode(in);
	}

	/**
	 * Decodes len bytes of data from offset; white space is skipped.
	 */
	public static byte[] decodeBase64Data(byte[] data, int offset, int len) throws XMLException
	{
		byte[] in = new byte[len];
		int n = 0;
		for (int i = offset; i < offset + len; i++)
		{
			if (data[i] != ' ' && data[i] != '\t' && data[i] != '\r' && data[i] != '\n')
				in[n++] = data[i];
		}
		try
		{
			return Base64.getDecoder().decode(new String(in, 0, n, "US-ASCII"));
		}catch(Exception e)
		{
			// Any decoder failure, such as an illegal character or bad padding, is rethrown as
			// XMLException.
			throw new XMLException("Bad Base64 data: "+e.getMessage());
		}
	}
}
