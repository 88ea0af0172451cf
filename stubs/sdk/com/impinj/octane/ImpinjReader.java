// Stand-in for the Impinj Octane SDK (reader library not available here); only the members the project calls.
package com.impinj.octane;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * An xArray/xSpan reader: a(host) connects, q() queries its settings, a(Settings) applies them,
 * u() starts and x() stops reading, e() disconnects; h() is the address, o()/p() tell xArray and
 * xSpan apart, s() is the status. Registered listeners get the reader's reports.
 */
public class ImpinjReader {
    String address;
    boolean connected, running, xArray = true;
    Settings settings = new Settings();
    Status status = new Status(null);
    final List<Object> listeners = new ArrayList<>();

    public void a(String host) {
        address = host;
        connected = true;
    }

    public Settings q() {
        if (!connected) throw new OctaneSdkException("not connected");
        return settings;
    }

    public void a(Settings s) {
        if (!connected) throw new OctaneSdkException("not connected");
        settings = s;
    }

    public void u() {
        if (!connected) throw new OctaneSdkException("not connected");
        running = true;
        for (Object l : listeners) if (l instanceof ReaderStartListener) ((ReaderStartListener) l).onReaderStart(this);
    }

    public void x() {
        if (!connected) throw new OctaneSdkException("not connected");
        running = false;
        for (Object l : listeners) if (l instanceof ReaderStopListener) ((ReaderStopListener) l).onReaderStop(this);
    }

    public void e() {
        connected = false;
        running = false;
    }

    public String h() { return address; }
    public boolean o() { return xArray; }
    public boolean p() { return !xArray; }
    public Status s() { return status; }

    public void a(TagReportListener l) { listeners.add(l); }
    public void a(LocationReportListener l) { listeners.add(l); }
    public void a(DirectionReportListener l) { listeners.add(l); }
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
