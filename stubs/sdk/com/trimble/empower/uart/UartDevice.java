// Stand-in for the Trimble Empower UART API of the Nomad 5 "EM connector" (not available here); only the members the project calls.
package com.trimble.empower.uart;

import java.io.ByteArrayOutputStream;

/** An opened UART: bytes the device sends wait in rx until read; written bytes collect in tx. */
public class UartDevice {
    public enum DataBits { BITS_8 }
    public enum Parity { NONE }
    public enum StopBits { BITS_1 }
    public enum FlowControl { NONE }
    public enum PurgeType { TX_AND_RX_BUFS }

    final UartDeviceInfo info;
    final ByteArrayOutputStream rx = new ByteArrayOutputStream(), tx = new ByteArrayOutputStream();
    int baudRate;
    boolean dtr, open = true;

    UartDevice(UartDeviceInfo info, int baudRate) {
        this.info = info;
        this.baudRate = baudRate;
    }

    public boolean setBaudRate(int baud) {
        if (baud <= 0) return false;
        baudRate = baud;
        return true;
    }

    public synchronized int bytesAvailable() {
        if (!open) throw new UartException("closed");
        return rx.size();
    }

    /** The device's bytes: waits up to 100 ms for some, then gives what there is (maybe none). */
    public synchronized int read(byte[] buffer, int offset, int length) {
        if (!open) throw new UartException("closed");
        if (rx.size() == 0) {
            try {
                wait(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return 0;
            }
        }
        if (!open) throw new UartException("closed");
        byte[] all = rx.toByteArray();
        int n = Math.min(length, all.length);
        System.arraycopy(all, 0, buffer, offset, n);
        rx.reset();
        rx.write(all, n, all.length - n);
        return n;
    }

    public synchronized int write(byte[] data, int length, boolean flush) {
        if (!open) throw new UartException("closed");
        tx.write(data, 0, length);
        return length;
    }

    public synchronized void purge(PurgeType type) {
        rx.reset();
        tx.reset();
    }

    public void setDtr() { dtr = true; }
    public void clearDtr() { dtr = false; }
    public void setEventListener(UartEventListener listener, int events, android.os.Handler handler) { }
    public UartDeviceInfo getInfo() { return info; }
    public synchronized void close() {
        open = false;
        notifyAll();
    }

    /** Bytes the device sends. */
    synchronized void receive(byte[] bytes) {
        rx.write(bytes, 0, bytes.length);
        notifyAll();
    }
}
