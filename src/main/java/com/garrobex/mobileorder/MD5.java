package com.garrobex.mobileorder;

/**
 * The seeded MD5 of com.garrobex.genuine.utils with the byte-array form CheckScannerLicense uses:
 * Init seeds the four state words, Update adds bytes, Final returns the 16-byte digest.
 */
public class MD5 extends com.garrobex.genuine.utils.MD5
{
	public MD5(int[] InitState)
	{
		super(InitState);
	}

	public void Init(int[] InitState)
	{
		reset(InitState);
	}

	public void Update(byte[] buffer, int length)
	{
		short[] data = new short[length];
		for (int i = 0; i < length; i++)
			data[i] = (short)(buffer[i] & 0xff);
		update(data, length);
	}

	public byte[] Final()
	{
		short[] digest = digest();
		byte[] result = new byte[digest.length];
		for (int i = 0; i < digest.length; i++)
			result[i] = (byte)digest[i];
		return result;
	}
}
