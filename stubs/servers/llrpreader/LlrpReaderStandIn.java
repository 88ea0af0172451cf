// Stand-in for a plain LLRP RFID reader (a device): on a loopback address and the LLRP port it
// speaks the reader side of the LLRP messages the client uses (org.llrp LTK encodes them): it
// announces the connection, answers DELETE/ADD/ENABLE/START/STOP_ROSPEC and CLOSE_CONNECTION, and
// while its ROSpec runs sends each tag a run gives it as an RO_ACCESS_REPORT.
package llrpreader;

import org.llrp.ltk.generated.LLRPMessageFactory;
import org.llrp.ltk.generated.enumerations.ConnectionAttemptStatusType;
import org.llrp.ltk.generated.enumerations.StatusCode;
import org.llrp.ltk.generated.messages.ADD_ROSPEC_RESPONSE;
import org.llrp.ltk.generated.messages.CLOSE_CONNECTION_RESPONSE;
import org.llrp.ltk.generated.messages.DELETE_ROSPEC_RESPONSE;
import org.llrp.ltk.generated.messages.ENABLE_ROSPEC_RESPONSE;
import org.llrp.ltk.generated.messages.READER_EVENT_NOTIFICATION;
import org.llrp.ltk.generated.messages.RO_ACCESS_REPORT;
import org.llrp.ltk.generated.messages.START_ROSPEC_RESPONSE;
import org.llrp.ltk.generated.messages.STOP_ROSPEC_RESPONSE;
import org.llrp.ltk.generated.parameters.AntennaID;
import org.llrp.ltk.generated.parameters.ConnectionAttemptEvent;
import org.llrp.ltk.generated.parameters.EPC_96;
import org.llrp.ltk.generated.parameters.LLRPStatus;
import org.llrp.ltk.generated.parameters.PeakRSSI;
import org.llrp.ltk.generated.parameters.ReaderEventNotificationData;
import org.llrp.ltk.generated.parameters.TagReportData;
import org.llrp.ltk.generated.parameters.UTCTimestamp;
import org.llrp.ltk.types.Integer96_HEX;
import org.llrp.ltk.types.LLRPMessage;
import org.llrp.ltk.types.SignedByte;
import org.llrp.ltk.types.UTF8String_UTF_8;
import org.llrp.ltk.types.UnsignedLong_DATETIME;
import org.llrp.ltk.types.UnsignedShort;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LlrpReaderStandIn implements Closeable {
    /** Names of the messages the client sent, in order. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<>());
    final List<TagReportData> waiting = new ArrayList<>();
    final ServerSocket server;
    volatile Socket client;
    volatile boolean inventory;

    public LlrpReaderStandIn(String loopbackHost) throws IOException {
        InetAddress address = InetAddress.getByName(loopbackHost);
        if (!address.isLoopbackAddress()) throw new IllegalArgumentException("loopback only: " + loopbackHost);
        server = new ServerSocket(5084, 1, address);
        Thread accept = new Thread(this::serve);
        accept.setDaemon(true);
        accept.start();
    }

    /**
     * One client is served, then the thread ends and no new connection is accepted, unlike a
     * reader, which accepts the next one.
     */
    void serve() {
        try {
            client = server.accept();
            ReaderEventNotificationData event = new ReaderEventNotificationData();
            UTCTimestamp now = new UTCTimestamp();
            now.setMicroseconds(new UnsignedLong_DATETIME(System.currentTimeMillis() * 1000));
            event.setTimestamp(now);
            ConnectionAttemptEvent attempt = new ConnectionAttemptEvent();
            attempt.setStatus(new ConnectionAttemptStatusType(ConnectionAttemptStatusType.Success));
            event.setConnectionAttemptEvent(attempt);
            READER_EVENT_NOTIFICATION hello = new READER_EVENT_NOTIFICATION();
            hello.setReaderEventNotificationData(event);
            send(hello);
            DataInputStream in = new DataInputStream(client.getInputStream());
            while (true) {
                byte[] header = new byte[10];
                in.readFully(header);
                int length = ((header[2] & 0xff) << 24) | ((header[3] & 0xff) << 16) | ((header[4] & 0xff) << 8) | (header[5] & 0xff);
                byte[] message = new byte[length];
                System.arraycopy(header, 0, message, 0, 10);
                in.readFully(message, 10, length - 10);
                LLRPMessage request = LLRPMessageFactory.createLLRPMessage(message);
                received.add(request.getName());
                answer(request);
                if (request.getName().equals("CLOSE_CONNECTION")) {
                    client.close();
                    return;
                }
            }
        } catch (Exception ignored) {
        }
    }

    void answer(LLRPMessage request) throws Exception {
        LLRPStatus ok = new LLRPStatus();
        ok.setStatusCode(new StatusCode(StatusCode.M_Success));
        ok.setErrorDescription(new UTF8String_UTF_8(""));
        LLRPMessage response;
        // Each listed request gets a success status whatever it holds, so a START of a ROSpec
        // never added still succeeds, where a reader answers with an error status; an unlisted
        // message gets no reply, where a reader sends ERROR_MESSAGE.
        switch (request.getName()) {
            case "DELETE_ROSPEC": response = new DELETE_ROSPEC_RESPONSE(); ((DELETE_ROSPEC_RESPONSE) response).setLLRPStatus(ok); break;
            case "ADD_ROSPEC": response = new ADD_ROSPEC_RESPONSE(); ((ADD_ROSPEC_RESPONSE) response).setLLRPStatus(ok); break;
            case "ENABLE_ROSPEC": response = new ENABLE_ROSPEC_RESPONSE(); ((ENABLE_ROSPEC_RESPONSE) response).setLLRPStatus(ok); break;
            case "START_ROSPEC": response = new START_ROSPEC_RESPONSE(); ((START_ROSPEC_RESPONSE) response).setLLRPStatus(ok); break;
            case "STOP_ROSPEC": response = new STOP_ROSPEC_RESPONSE(); ((STOP_ROSPEC_RESPONSE) response).setLLRPStatus(ok); break;
            case "CLOSE_CONNECTION": response = new CLOSE_CONNECTION_RESPONSE(); ((CLOSE_CONNECTION_RESPONSE) response).setLLRPStatus(ok); break;
            default: return;
        }
        response.setMessageID(request.getMessageID());
        send(response);
        // One flag stands for all ROSpecs: any START_ROSPEC starts reporting and any STOP_ROSPEC
        // ends it, whatever the ROSpec ID.
        if (request.getName().equals("START_ROSPEC")) {
            inventory = true;
            synchronized (waiting) {
                for (TagReportData tag : waiting) report(tag);
                waiting.clear();
            }
        } else if (request.getName().equals("STOP_ROSPEC")) {
            inventory = false;
        }
    }

    synchronized void send(LLRPMessage message) throws Exception {
        OutputStream out = client.getOutputStream();
        out.write(message.encodeBinary());
        out.flush();
    }

    /**
     * Each tag goes out at once in its own RO_ACCESS_REPORT, ignoring the ROSpec's report trigger.
     */
    void report(TagReportData tag) throws Exception {
        RO_ACCESS_REPORT report = new RO_ACCESS_REPORT();
        report.addToTagReportDataList(tag);
        send(report);
    }

    /** A tag in the field: reported at once while the inventory runs, else when it starts. */
    public void tag(String epc96Hex, int antenna, int rssi) throws Exception {
        TagReportData tag = new TagReportData();
        EPC_96 epc = new EPC_96();
        epc.setEPC(new Integer96_HEX(epc96Hex));
        tag.setEPCParameter(epc);
        AntennaID ant = new AntennaID();
        ant.setAntennaID(new UnsignedShort(antenna));
        tag.setAntennaID(ant);
        PeakRSSI peak = new PeakRSSI();
        peak.setPeakRSSI(new SignedByte(rssi));
        tag.setPeakRSSI(peak);
        synchronized (waiting) {
            if (inventory) report(tag);
            else waiting.add(tag);
        }
    }

    /** The reader goes away without a word. */
    public void dropLink() throws IOException {
        client.close();
    }

    @Override
    public void close() throws IOException {
        if (client != null) client.close();
        server.close();
    }
}
