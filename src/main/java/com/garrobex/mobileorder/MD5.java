package com.garrobex.mobileorder;

/**
 * MD5 digest (RFC 1321) whose four state words are seeded by the caller, so CheckScannerLicense
 * can derive its values from its own init values. Holds its running state in an MD5State.
 */
public class MD5
{
	private static final int[] S = {7, 12, 17, 22, 5, 9, 14, 20, 4, 11, 16, 23, 6, 10, 15, 21};
	private static final int[] K = new int[64];
	static {
		for (int i = 0; i < 64; i++)
			K[i] = (int)(long)Math.floor(Math.abs(Math.sin(i + 1)) * 4294967296.0);
	}

	private MD5State state;

	public MD5(int[] InitState)
	{
		Init(InitState);
	}

	public void Init(int[] InitState)
	{
		state = new MD5State(InitState);
	}

	public void Update(byte[] buffer, int length)
	{
		int index = (int)(state.count & 0x3f);
		state.count += length;
		for (int i = 0; i < length; i++) {
			state.buffer[index++] = buffer[i];
			if (index == 64) {
				transform(state.buffer);
				index = 0;
			}
		}
	}

	/**
	 * Pads, appends the bit length and returns the 16-byte digest. Call Init before reusing.
	 */
	public byte[] Final()
	{
		long bits = state.count << 3;
		byte[] padding = new byte[64];
		padding[0] = (byte)0x80;
		int index = (int)(state.count & 0x3f);
		Update(padding, (index < 56) ? (56 - index) : (120 - index));
		byte[] length = new byte[8];
		for (int i = 0; i < 8; i++)
			length[i] = (byte)(bits >>> (8 * i));
		Update(length, 8);
		byte[] digest = new byte[16];
		for (int i = 0; i < 16; i++)
			digest[i] = (byte)(state.state[i / 4] >>> (8 * (i % 4)));
		return digest;
	}

	private void transform(byte[] block)
	{
		int[] x = new int[16];
		for (int i = 0; i < 16; i++)
			x[i] = (block[i*4] & 0xff) | ((block[i*4+1] & 0xff) << 8) | ((block[i*4+2] & 0xff) << 16) | ((block[i*4+3] & 0xff) << 24);
		int a = state.state[0], b = state.state[1], c = state.state[2], d = state.state[3];
		for (int i = 0; i < 64; i++) {
			int f, g;
			if (i < 16) { f = (b & c) | (~b & d); g = i; }
			else if (i < 32) { f = (d & b) | (~d & c); g = (5 * i + 1) % 16; }
			else if (i < 48) { f = b ^ c ^ d; g = (3 * i + 5) % 16; }
			else { f = c ^ (b | ~d); g = (7 * i) % 16; }
			int t = d;
			d = c;
			c = b;
			b = b + Integer.rotateLeft(a + f + K[i] + x[g], S[(i / 16) * 4 + i % 4]);
			a = t;
		}
		state.state[0] += a;
		state.state[1] += b;
		state.state[2] += c;
		state.state[3] += d;
	}
}
