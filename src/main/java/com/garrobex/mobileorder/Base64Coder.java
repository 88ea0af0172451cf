package com.garrobex.mobileorder;

import android.util.Base64;

/**
 * Base64 (RFC 2045 alphabet, no line breaks) for the XML-RPC parameters and Isl-* headers the
 * server protocol carries.
 */
public class Base64Coder
{
	public static char[] encode(byte[] in)
	{
		return Base64.encodeToString(in, Base64.NO_WRAP).toCharArray();
	}

	public static String encodeString(String s)
	{
		return new String(encode(s.getBytes()));
	}
}
