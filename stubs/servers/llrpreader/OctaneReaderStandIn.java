// Stand-in for an Impinj xArray/xSpan reader (a device): on a loopback address it speaks the line
// protocol of the Octane SDK stand-in (stubs/sdk/com/impinj/octane/ImpinjReader) and sends the
// tag, location and direction reports a run gives it.
package llrpreader;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OctaneReaderStandIn implements Closeable {
    /** The commands the client sent: SETTINGS <mode>, START, STOP, BYE. */
    public final List<String> commands = Collections.synchronizedList(new ArrayList<>());
    final ServerSocket server;
    volatile Socket client;
    volatile PrintWriter out;

    public OctaneReaderStandIn(String loopbackHost, boolean xArray) throws IOException {
        InetAddress address = InetAddress.getByName(loopbackHost);
        if (!address.isLoopbackAddress()) throw new IllegalArgumentException("loopback only: " + loopbackHost);
        server = new ServerSocket(5084, 1, address);
        Thread accept = new Thread(() -> {
            try {
                client = server.accept();
                out = new PrintWriter(client.getOutputStream(), true);
                out.println(xArray ? "MODEL xArray" : "MODEL xSpan");
                BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
                for (String line; (line = in.readLine()) != null; ) commands.add(line);
            } catch (IOException ignored) {
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    void send(String line) {
        if (out == null) throw new IllegalStateException("no client connected");
        out.println(line);
    }

    public void tag(String epc, int antenna, double rssi) { send("TAG " + epc + " " + antenna + " " + rssi); }

    public void location(String epc, int xCm, int yCm) { send("LOC " + epc + " " + xCm + " " + yCm); }

    /** type 0 entry, 1 update, 2 exit; times in ms since the epoch. */
    public void direction(String epc, int type, int firstSector, long firstTime, int lastSector, long lastTime) {
        send("DIR " + epc + " " + type + " " + firstSector + " " + firstTime + " " + lastSector + " " + lastTime);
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
