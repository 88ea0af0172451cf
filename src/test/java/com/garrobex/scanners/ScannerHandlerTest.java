package com.garrobex.scanners;

import static org.junit.Assert.*;

import com.garrobex.loggerlib.LoggerSinglton;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The scanner library driven as the device manager drives it: bytes in, posts and commands out. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ScannerHandlerTest {

    /** What the drivers report, as BluetoothService.ScannerLibCallbacks receives it. */
    static class Sink implements ScannerCallbacks {
        final List<Object[]> msgs = new ArrayList<>();

        @Override
        public synchronized void SendMessage(String addr, int what, int arg1, int arg2, Object obj) {
            msgs.add(new Object[]{what, arg1, arg2, obj});
        }

        @Override
        public void MgapPushVariable(String addr, String name, String value) {
            msgs.add(new Object[]{201, name, value});
        }

        synchronized List<Object[]> of(int what) {
            List<Object[]> l = new ArrayList<>();
            for (Object[] m : msgs) if ((Integer) m[0] == what) l.add(m);
            return l;
        }

        /** The bytes sent to the device, as text. */
        String sent() {
            StringBuilder sb = new StringBuilder();
            for (Object[] m : of(103)) sb.append(new String((byte[]) m[3]));
            return sb.toString();
        }

        /** Scan data posted at once (message 115), as text. */
        List<String> posted() {
            List<String> l = new ArrayList<>();
            for (Object[] m : of(115)) l.add(new String((byte[]) m[3]));
            return l;
        }
    }

    final Sink sink = new Sink();

    ScannerHandler handler(String name, int deviceType) {
        ScannerHandler h = new ScannerHandler("00:11:22:33:44:55", name, "", sink, deviceType,
                LoggerSinglton.getInstance(), null, -1);
        h.StartConfig(new ScannerParams());
        return h;
    }

    static ByteArrayBuffer buf(byte[] b) {
        ByteArrayBuffer bb = new ByteArrayBuffer(0);
        bb.append(b, 0, b.length);
        return bb;
    }

    /** Feeds bytes and runs the parse loop as ParseThread does; returns the posted packets. */
    static List<String> feed(ScannerHandler h, byte[]... chunks) {
        List<String> out = new ArrayList<>();
        for (byte[] c : chunks) h.attach(buf(c));
        for (int i = 0; i < 20; i++)
            if (h.parse()) out.add(h.getDataArray().toString());
        return out;
    }

    @Test
    public void barcodeScannerStreamGivesBarcodes() {
        ScannerHandler h = handler("KDC200[1234]", 1);
        assertEquals(1, h.getScannerType());
        assertEquals(1, sink.of(156).size());
        assertEquals(List.of("0123456789012", "ABC-1"), feed(h, "01234".getBytes(), "56789012\r\nABC-1\r\nPART".getBytes()));
    }
}
