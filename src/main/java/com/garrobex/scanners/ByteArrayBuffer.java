package com.garrobex.scanners;

/**
 * A growable byte buffer. byteAt returns the byte as a signed int, the way the drivers compare it,
 * and toString gives the bytes as text (default charset).
 */
public class ByteArrayBuffer {

    private byte[] buffer;
    private int len;

    public ByteArrayBuffer(int capacity) {
        buffer = new byte[Math.max(capacity, 0)];
    }

    private void expand(int newLen) {
        if (newLen > buffer.length) {
            byte[] b = new byte[Math.max(buffer.length << 1, newLen)];
            System.arraycopy(buffer, 0, b, 0, len);
            buffer = b;
        }
    }

    public void append(byte[] b, int off, int count) {
        if (b == null || count <= 0) return;
        expand(len + count);
        System.arraycopy(b, off, buffer, len, count);
        len += count;
    }

    public void append(int b) {
        expand(len + 1);
        buffer[len++] = (byte) b;
    }

    /** Like java arrays, an index past the capacity throws; within it the byte is read as it is. */
    public int byteAt(int i) {
        return buffer[i];
    }

    public void clear() {
        len = 0;
    }

    public int length() {
        return len;
    }

    public byte[] toByteArray() {
        byte[] b = new byte[len];
        System.arraycopy(buffer, 0, b, 0, len);
        return b;
    }

    /** The backing array; it may be longer than length(). */
    public byte[] buffer() {
        return buffer;
    }

    @Override
    public String toString() {
        return new String(buffer, 0, len);
    }
}
