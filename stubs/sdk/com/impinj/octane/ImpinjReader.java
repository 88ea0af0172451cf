// Stand-in for the Impinj Octane SDK (reader library not available here); only the members the project calls.
package com.impinj.octane;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An xArray/xSpan reader, reached over TCP on its LLRP port: a(host) connects (the reader first
 * names its model), q() queries its settings, a(Settings) applies them, u() starts and x() stops
 * reading, e() disconnects; h() is the address, o()/p() tell xArray and xSpan apart, s() is the
 * status. The reader's TAG/LOC/DIR report lines go to the registered listeners; a link the reader
 * drops goes to the ConnectionLost listeners.
 */
public class ImpinjReader {
    static final int PORT = 5084;
    String address;
    boolean connected, running, xArray;
    volatile boolean closing;
    Settings settings = new Settings();
    Status status = new Status(null);
    final List<Object> listeners = new CopyOnWriteArrayList<>();
    Socket socket;
    PrintWriter out;

    public void a(String host) {
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(host, PORT), 3000);
            // This stub exchanges UTF-8 text lines on port 5084 and expects a MODEL greeting
            // first, whereas the Octane SDK speaks binary LLRP on that port.
            out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String model = in.readLine();
            if (model == null || !model.startsWith("MODEL ")) throw new IOException("not an Octane reader");
            xArray = model.equals("MODEL xArray");
            address = host;
            connected = true;
            closing = false;
            Thread reports = new Thread(() -> read(in), "octane-" + host);
            reports.setDaemon(true);
            reports.start();
        } catch (IOException e) {
            throw new OctaneSdkException("can't connect to " + host + ": " + e.getMessage());
        }
    }

    void read(BufferedReader in) {
        try {
            for (String line; (line = in.readLine()) != null; ) {
                String[] f = line.split(" ");
                for (Object l : listeners) {
                    if (f[0].equals("TAG") && l instanceof TagReportListener) {
                        TagReport report = new TagReport();
                        report.tags.add(new Tag(f[1], Integer.parseInt(f[2]), Double.parseDouble(f[3])));
                        ((TagReportListener) l).onTagReported(this, report);
                    } else if (f[0].equals("LOC") && l instanceof LocationReportListener) {
                        ((LocationReportListener) l).onLocationReported(this, new LocationReport(f[1], Integer.parseInt(f[2]), Integer.parseInt(f[3])));
                    } else if (f[0].equals("DIR") && l instanceof DirectionReportListener) {
                        ((DirectionReportListener) l).onDirectionReported(this, new DirectionReport(f[1], Integer.parseInt(f[2]),
                                Short.parseShort(f[3]), new Date(Long.parseLong(f[4])), Short.parseShort(f[5]), new Date(Long.parseLong(f[6]))));
                    }
                }
            }
        } catch (IOException | RuntimeException ignored) {
        }
        connected = false;
        if (!closing)
            for (Object l : listeners) if (l instanceof ConnectionLostListener) ((ConnectionLostListener) l).onConnectionLost(this);
    }

    void send(String line) {
        if (!connected) throw new OctaneSdkException("not connected");
        out.println(line);
    }

    /**
     * Gives back the stored Settings object itself, or the last one applied, instead of reading
     * the settings from the reader as the SDK does.
     */
    public Settings q() {
        if (!connected) throw new OctaneSdkException("not connected");
        return settings;
    }

    /**
     * Only the spatial mode reaches the reader in this stub; the SDK sends the whole
     * configuration.
     */
    public void a(Settings s) {
        settings = s;
        send("SETTINGS " + s.spatial.mode);
    }

    public void u() {
        send("START");
        running = true;
        for (Object l : listeners) if (l instanceof ReaderStartListener) ((ReaderStartListener) l).onReaderStart(this);
    }

    public void x() {
        send("STOP");
        running = false;
        for (Object l : listeners) if (l instanceof ReaderStopListener) ((ReaderStopListener) l).onReaderStop(this);
    }

    public void e() {
        closing = true;
        connected = false;
        running = false;
        try {
            out.println("BYE");
            socket.close();
        } catch (IOException | RuntimeException ignored) {
        }
    }

    public String h() { return address; }
    public boolean o() { return xArray; }
    public boolean p() { return !xArray; }
    /**
     * Always the same status with no tilt reading, built once and never asked of the reader,
     * unlike the SDK's status query.
     */
    public Status s() { return status; }

    public void a(TagReportListener l) { listeners.add(l); }
    public void a(LocationReportListener l) { listeners.add(l); }
    public void a(DirectionReportListener l) { listeners.add(l); }
    /**
     * Connection attempt, antenna change, buffer warning and buffer overflow listeners are stored
     * here but never called by this stub.
     */
    public void a(ConnectionAttemptListener l) { listeners.add(l); }
    public void a(AntennaChangeListener l) { listeners.add(l); }
    public void a(ConnectionLostListener l) { listeners.add(l); }
    public void a(ReaderStopListener l) { listeners.add(l); }
    public void a(ReaderStartListener l) { listeners.add(l); }
    public void a(BufferWarningListener l) { listeners.add(l); }
    public void a(BufferOverflowListener l) { listeners.add(l); }

    public interface TagReportListener { void onTagReported(ImpinjReader reader, TagReport report); }
    public interface LocationReportListener { void onLocationReported(ImpinjReader reader, LocationReport report); }
    public interface DirectionReportListener { void onDirectionReported(ImpinjReader reader, DirectionReport report); }
    public interface ConnectionAttemptListener { void onConnectionAttempt(ImpinjReader reader, boolean accepted); }
    public interface AntennaChangeListener { void onAntennaChanged(ImpinjReader reader, int port, boolean connected); }
    public interface ConnectionLostListener { void onConnectionLost(ImpinjReader reader); }
    public interface ReaderStopListener { void onReaderStop(ImpinjReader reader); }
    public interface ReaderStartListener { void onReaderStart(ImpinjReader reader); }
    public interface BufferWarningListener { void onBufferWarning(ImpinjReader reader, int percentFull); }
    public interface BufferOverflowListener { void onBufferOverflow(ImpinjReader reader); }

    /** One tag seen: EPC (hex), antenna port and peak RSSI (dBm). */
    public static class Tag {
        public final String epc;
        public final int antenna;
        public final double rssi;
        public Tag(String epc, int antenna, double rssi) { this.epc = epc; this.antenna = antenna; this.rssi = rssi; }
    }

    public static class TagReport {
        public final List<Tag> tags = new ArrayList<>();
    }

    /** A tag's computed position on the facility map, in cm. */
    public static class LocationReport {
        public final String epc;
        public final int xCm, yCm;
        public LocationReport(String epc, int xCm, int yCm) { this.epc = epc; this.xCm = xCm; this.yCm = yCm; }
    }

    /** A tag entering (0), moving inside (1) or leaving (2) the field, with its sectors and times. */
    public static class DirectionReport {
        public final String epc;
        public final int type;
        public final short firstSeenSector, lastReadSector;
        public final Date firstSeenTime, lastReadTime;
        public DirectionReport(String epc, int type, short firstSeenSector, Date firstSeenTime, short lastReadSector, Date lastReadTime) {
            this.epc = epc; this.type = type;
            this.firstSeenSector = firstSeenSector; this.firstSeenTime = firstSeenTime;
            this.lastReadSector = lastReadSector; this.lastReadTime = lastReadTime;
        }
    }
}
