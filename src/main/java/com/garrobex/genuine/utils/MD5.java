/*
 * Computes an MD5-style digest whose four chaining words come from the caller. update buffers the
 * bytes and runs one compression per full 64-byte block. digest pads the data, appends the bit
 * length and returns the state as 16 little-endian bytes. reset reseeds the state and restarts the
 * count; digest changes both, so call reset before hashing again.
 */
package com.garrobex.genuine.utils;

/**
 * MD5 (RFC 1321) whose chaining state starts from a given key instead of the standard constants.
 * Bytes are passed and returned as shorts holding 0..255.
 */
public class MD5 {
    private static final int[] S = {7, 12, 17, 22, 5, 9, 14, 20, 4, 11, 16, 23, 6, 10, 15, 21};
    private static final int[] K = new int[64];

    static {
        for (int i = 0; i < 64; i++) {
            // K[i] is the integer part of |sin(i+1)|·2^32. The cast through long keeps values
            // above Integer.MAX_VALUE, which then wrap into negative ints.
            K[i] = (int) (long) Math.floor(Math.abs(Math.sin(i + 1)) * 4294967296.0);
        }
    }

    private final int[] state = new int[4];
    private final byte[] buffer = new byte[64];
    private long count;

    public MD5(int[] initState) {
        reset(initState);
    }

    public void reset(int[] initState) {
        System.arraycopy(initState, 0, state, 0, 4);
        count = 0;
    }

    public void update(short[] data, int length) {
        for (int i = 0; i < length; i++) {
            // count & 63 is the fill of the current block, and the byte cast keeps the low 8 bits
            // of each short.
            buffer[(int) (count++ & 63)] = (byte) data[i];
            if ((count & 63) == 0) {
                transform();
            }
        }
    }

    public short[] digest() {
        long bits = count * 8;
        // Pads to 56 mod 64 so that the 8-byte length ends a block: with 10 bytes hashed the pad
        // is 46 long, and with 60 it is 60 (56+64-60).
        short[] pad = new short[(int) (((count & 63) < 56 ? 56 : 120) - (count & 63))];
        pad[0] = 0x80;
        update(pad, pad.length);
        short[] len = new short[8];
        for (int i = 0; i < 8; i++) {
            len[i] = (short) ((bits >>> (8 * i)) & 0xFF);
        }
        update(len, 8);
        short[] out = new short[16];
        for (int i = 0; i < 16; i++) {
            out[i] = (short) ((state[i / 4] >>> (8 * (i % 4))) & 0xFF);
        }
        return out;
    }

    private void transform() {
        int[] x = new int[16];
        for (int i = 0; i < 16; i++) {
            x[i] = (buffer[4 * i] & 0xFF) | (buffer[4 * i + 1] & 0xFF) << 8 | (buffer[4 * i + 2] & 0xFF) << 16 | (buffer[4 * i + 3] & 0xFF) << 24;
        }
        int a = state[0], b = state[1], c = state[2], d = state[3];
        for (int i = 0; i < 64; i++) {
            int f, g;
            if (i < 16) {
                f = (b & c) | (~b & d);
                g = i;
            } else if (i < 32) {
                f = (d & b) | (~d & c);
                g = (5 * i + 1) % 16;
            } else if (i < 48) {
                f = b ^ c ^ d;
                g = (3 * i + 5) % 16;
            } else {
                f = c ^ (b | ~d);
                g = (7 * i) % 16;
            }
            int t = d;
            d = c;
            c = b;
            b = b + Integer.rotateLeft(a + f + K[i] + x[g], S[(i / 16) * 4 + i % 4]);
            a = t;
        }
        state[0] += a;
        state[1] += b;
        state[2] += c;
        state[3] += d;
    }
}
