/*
 * Stand-in for the order servers that Mobile Order talks to (cloud.example, isl.example, data-portal.example,
 * scanhub.example and the item image host images.example), which can't be had. It is not the real service: it
 * answers POST /upload_scanlist.php with the XML-RPC methods the app calls (iscanlist.send_multimapping,
 * getProfilesList, getProfiles, getFileList, download, downloadACK, getSettings) and the raw uploads named by an
 * Isl-Methodname header (iscanlist.uploadDatabase, iscanlist.uploadLog), and any GET with a file from images/.
 * Credentials (Base64) are checked against its own account list; everything it serves and stores lives in one
 * folder that the run fills:
 *   accounts.txt            one "login:password" a line; the log-upload account is "Log"
 *   maintenance             while present, every request gets the maintenance error
 *   profiles/*.json         profile texts (name, platform and apiVersion make the list entry)
 *   databases/full|changes/<file>   database files by type (0 and 1 in the protocol)
 *   settings/<login>.json   account settings, a JSON object of strings
 *   images/<path>           served for https://<image host>/<path>
 *   uploads/<login>/        written: each order as <list name>.<seq>.txt, database files and log zips as sent
 * The app's host names stay as its code writes them; settings of the JVM that runs the app point them here:
 * -Djdk.net.hosts.file (stubs/servers/hosts maps them to 127.0.0.1), the SOCKS proxy settings socksProxyHost and
 * socksProxyPort (with socksNonProxyHosts empty, as the Apache client connects by address) so that port 443 needs no
 * root, and javax.net.ssl.trustStore with the self-signed certificate that keytool makes at the first start. start()
 * sets all but the hosts file in its own JVM (tests, where the pom's surefire argLine gives the hosts file); main()
 * prints them for another JVM. Only loopback is bound, and the proxy passes only loopback connections through.
 */
package com.garrobex.mobileorder.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ScanlistServer {
    public static final String[] HOSTS = {"cloud.example", "isl.example", "data-portal.example", "scanhub.example", "images.example"};
    public static final String[] DB_TYPES = {"full", "changes"};
    static final String PASSWORD = "standin";
    static final String MAINTENANCE = "Error: Server is in maintenance. Please try later";
    private static File keyStore;

    public final File root;
    private HttpsServer https;
    private ServerSocket socks;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    /** Files each login has acknowledged, as "type/name@lastModified". */
    private final Map<String, Set<String>> acked = new LinkedHashMap<>();

    public ScanlistServer(File root) {
        this.root = root;
    }

    /** Usage: ScanlistServer <folder> [socks port]. Prints the JVM settings for the app's run. */
    public static void main(String[] args) throws Exception {
        ScanlistServer server = new ScanlistServer(new File(args[0]));
        server.start(args.length > 1 ? Integer.parseInt(args[1]) : 1080, false);
        System.out.println("Stand-in serving " + server.root.getAbsolutePath() + "; run the app with:\n  "
                + String.join(" ", server.jvmSettings()));
    }

    /** Starts on free loopback ports and points this JVM's sockets and trust store at it. */
    public ScanlistServer start() throws Exception {
        return start(0, true);
    }

    public ScanlistServer start(int socksPort, boolean setHere) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore())) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", this::handle);
        https.setExecutor(pool);
        https.start();
        socks = new ServerSocket(socksPort, 50, InetAddress.getLoopbackAddress());
        pool.execute(this::acceptSocks);
        if (setHere) {
            for (String setting : jvmSettings()) {
                String[] kv = setting.substring(2).split("=", 2);
                if (!kv[0].equals("jdk.net.hosts.file"))   // read only at the JVM's start
                    System.setProperty(kv[0], kv[1]);
            }
        }
        return this;
    }

    public List<String> jvmSettings() throws IOException {
        return Arrays.asList("-Djdk.net.hosts.file=stubs/servers/hosts", "-DsocksProxyHost=127.0.0.1",
                "-DsocksNonProxyHosts=",
                "-DsocksProxyPort=" + socks.getLocalPort(), "-Djavax.net.ssl.trustStore=" + keyStore().getPath(),
                "-Djavax.net.ssl.trustStorePassword=" + PASSWORD);
    }

    public void stop() throws IOException {
        if (socks.isClosed())
            return;
        System.clearProperty("socksProxyHost");
        System.clearProperty("socksProxyPort");
        System.clearProperty("socksNonProxyHosts");
        socks.close();
        https.stop(0);
        pool.shutdownNow();
    }

    /** One self-signed certificate for every host name, made once per JVM. */
    static synchronized File keyStore() throws IOException {
        if (keyStore == null) {
            File f = File.createTempFile("standin", ".p12");
            f.delete();
            f.deleteOnExit();
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "365",
                    "-dname", "CN=Mobile Order stand-in", "-ext", "SAN=dns:" + String.join(",dns:", HOSTS),
                    "-keystore", f.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD).inheritIO().start();
            try {
                if (p.waitFor() != 0)
                    throw new IOException("keytool failed");
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            keyStore = f;
        }
        return keyStore;
    }

    // ---- SOCKS 5 (no authentication, CONNECT only): every connection to port 443 goes to the HTTPS server ----

    private void acceptSocks() {
        while (!socks.isClosed()) {
            try {
                Socket client = socks.accept();
                pool.execute(() -> relay(client));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void relay(Socket client) {
        try (Socket c = client; Socket server = new Socket(Proxy.NO_PROXY)) {
            DataInputStream in = new DataInputStream(c.getInputStream());
            OutputStream out = c.getOutputStream();
            in.readFully(new byte[in.readUnsignedByte() == 5 ? in.readUnsignedByte() : 0]);
            out.write(new byte[] {5, 0});
            byte[] head = new byte[4];
            in.readFully(head);
            byte[] address = new byte[head[3] == 1 ? 4 : head[3] == 4 ? 16 : in.readUnsignedByte()];
            in.readFully(address);
            int port = in.readUnsignedShort();
            // 443 is the stand-in; other ports pass through to this machine (the app's other loopback talk)
            boolean ok = port == 443 || (head[3] == 1 && address[0] == 127);
            out.write(new byte[] {5, (byte) (ok ? 0 : 5), 0, 1, 0, 0, 0, 0, 0, 0});
            if (!ok)
                return;
            server.connect(new InetSocketAddress(port == 443 ? InetAddress.getLoopbackAddress()
                    : InetAddress.getByAddress(address), port == 443 ? https.getAddress().getPort() : port));
            pool.execute(() -> pipe(server, c));
            pipe(c, server);
        } catch (IOException e) {
            // the client went away
        }
    }

    private static void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException e) {
            // closed by the other side
        }
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            if (new File(root, "maintenance").exists())
                send(ex, 503, xml(string(MAINTENANCE)));
            else if (ex.getRequestMethod().equals("GET"))
                sendFile(ex, new File(root, "images" + ex.getRequestURI().getPath()));
            else if (ex.getRequestHeaders().containsKey("Isl-Methodname"))
                send(ex, 200, xml(upload(ex, body)));
            else
                call(ex, body);
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, new byte[0]);
        }
    }

    private static void send(HttpExchange ex, int code, byte[] data) throws IOException {
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    private static void sendFile(HttpExchange ex, File f) throws IOException {
        if (f.isFile() && f.getCanonicalPath().startsWith(f.getParentFile().getCanonicalPath()))
            send(ex, 200, Files.readAllBytes(f.toPath()));
        else
            send(ex, 404, new byte[0]);
    }

    private String upload(HttpExchange ex, byte[] body) throws IOException {
        String method = ex.getRequestHeaders().getFirst("Isl-Methodname");
        String login = b64(ex.getRequestHeaders().getFirst("Isl-Login"));
        String password = b64(ex.getRequestHeaders().getFirst("Isl-Password"));
        String name = new File(b64(ex.getRequestHeaders().getFirst("Isl-Filename"))).getName();
        boolean log = method.equals("iscanlist.uploadLog");
        if (!log && !method.equals("iscanlist.uploadDatabase"))
            return string("Invalid request");
        if ((log && !login.equals("Log")) || !account(login, password))
            return string(log ? "Error: Invalid log account" : "Error: Invalid user name or password");
        if (!String.valueOf(body.length).equals(ex.getRequestHeaders().getFirst("Isl-Filesize")))
            return string("Wrong file size.");
        Files.write(store(login, name).toPath(), body);
        return "<value>OK</value>";
    }

    private void call(HttpExchange ex, byte[] body) throws Exception {
        Element call = DocumentBuilderFactory.newDefaultInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(body)).getDocumentElement();
        String method = call.getElementsByTagName("methodName").item(0).getTextContent().trim();
        List<Object> p = new ArrayList<>();
        NodeList params = call.getElementsByTagName("param");
        for (int i = 0; i < params.getLength(); i++)
            p.add(value(child(params.item(i))));
        boolean versioned = method.equals("iscanlist.getProfilesList") || method.equals("iscanlist.getProfiles")
                || method.equals("iscanlist.getFileList") || method.equals("iscanlist.getSettings");
        int u = versioned ? 1 : 0;
        if (p.size() < u + 2) {
            send(ex, 200, xml(string("Invalid request")));
            return;
        }
        String login = b64((String) p.get(u)), password = b64((String) p.get(u + 1));
        if (!account(login, password)) {
            send(ex, 200, xml(string(method.startsWith("iscanlist.getProfiles") ? "Invalid username or password"
                    : "Error: Invalid user name or password")));
            return;
        }
        switch (method) {
            case "iscanlist.send_multimapping": send(ex, 200, xml(storeOrder(ex, p, login))); break;
            case "iscanlist.getProfilesList": send(ex, 200, xml(profiles(null))); break;
            case "iscanlist.getProfiles": send(ex, 200, xml(profiles((List<?>) p.get(4)))); break;
            case "iscanlist.getFileList": send(ex, 200, xml(fileList(login, "1".equals(b64((String) p.get(3)))))); break;
            case "iscanlist.download": download(ex, p); break;
            case "iscanlist.downloadACK": send(ex, 200, xml(ack(login, p))); break;
            case "iscanlist.getSettings": send(ex, 200, xml(settings(login, (String) p.get(0)))); break;
            default: send(ex, 200, xml(string("Invalid request")));
        }
    }

    /** Decodes the order (header rows, column names, product rows and footers) into a text file. */
    private String storeOrder(HttpExchange ex, List<Object> p, String login) throws IOException {
        List<?> data = (List<?>) p.get(3);
        List<?> headers = (List<?>) data.get(0), products = (List<?>) data.get(1);
        StringBuilder text = new StringBuilder();
        for (String h : new String[] {"OID", "CID", "customername", "OrderTotal", "applicationname", "Isl-Device-ID"})
            if (ex.getRequestHeaders().containsKey(h))
                text.append(h).append(": ").append(ex.getRequestHeaders().getFirst(h)).append('\n');
        text.append("scanner: ").append(b64((String) p.get(4))).append("\nphone: ").append(b64((String) p.get(6)))
                .append('\n');
        rows(text, "header", b64((String) headers.get(2)));
        rows(text, "columns", b64((String) products.get(1)));
        rows(text, "row", b64((String) products.get(2)));
        String list = new File(b64((String) p.get(2))).getName();
        Files.write(store(login, list + "." + b64((String) p.get(5)) + ".txt").toPath(),
                text.toString().getBytes(StandardCharsets.UTF_8));
        return string("OK");
    }

    /** Rows end with ";" and hold Base64 cells joined by ","; written one row a line, cells by tabs. */
    private static void rows(StringBuilder text, String kind, String rows) {
        for (String row : rows.split(";")) {
            if (row.isEmpty())
                continue;
            text.append(kind);
            for (String cell : row.split(",", -1))
                text.append('\t').append(b64(cell));
            text.append('\n');
        }
    }

    /** The list (wanted == null) or the texts of the wanted profiles. */
    private String profiles(List<?> wanted) throws IOException {
        Set<String> names = new HashSet<>();
        if (wanted != null)
            for (Object w : wanted)
                names.add((String) ((Map<?, ?>) w).get("name"));
        StringBuilder data = new StringBuilder("<value><array><data>");
        for (File f : files(new File(root, "profiles"))) {
            String json = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
            if (wanted == null)
                data.append("<value><struct>").append(member("name", field(json, "name")))
                        .append(member("platform", field(json, "platform")))
                        .append(member("version", field(json, "apiVersion"))).append("</struct></value>");
            else if (names.contains(field(json, "name")))
                data.append(string(json));
        }
        return data.append("</data></array></value>").toString();
    }

    private static String member(String name, String value) {
        return "<member><name>" + name + "</name>" + string(value) + "</member>";
    }

    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*\"?([^\",}]*)").matcher(json);
        return m.find() ? m.group(1).trim() : "";
    }

    /** Every database file the login has not acknowledged in its present state, or all with force. */
    private String fileList(String login, boolean force) throws Exception {
        StringBuilder data = new StringBuilder();
        for (int type = 0; type < DB_TYPES.length; type++) {
            for (File f : files(new File(root, "databases/" + DB_TYPES[type]))) {
                if (!force && acked(login).contains(type + "/" + f.getName() + "@" + f.lastModified()))
                    continue;
                byte[] md5 = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(f.toPath()));
                data.append("<value><struct>").append(member("fileName", f.getName()))
                        .append("<member><name>fileSize</name><value><int>").append(f.length())
                        .append("</int></value></member>").append(member("md5", String.format("%032x",
                                new java.math.BigInteger(1, md5))))
                        .append("<member><name>changes</name><value><int>").append(type).append("</int></value></member>")
                        .append(member("modificationDate",
                                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(f.lastModified()))))
                        .append("</struct></value>");
            }
        }
        return data.length() == 0 ? string("No files to update.")
                : "<value><array><data>" + data + "</data></array></value>";
    }

    private File database(List<Object> p) {
        int type = Integer.parseInt(b64((String) p.get(3)));
        return new File(root, "databases/" + DB_TYPES[type] + "/" + new File(b64((String) p.get(2))).getName());
    }

    /** The reply is the file's bytes themselves. */
    private void download(HttpExchange ex, List<Object> p) throws IOException {
        File f = database(p);
        if (f.isFile()) {
            ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
            send(ex, 200, Files.readAllBytes(f.toPath()));
        } else {
            send(ex, 200, xml(string("Error: File not found")));
        }
    }

    private String ack(String login, List<Object> p) {
        File f = database(p);
        if (!f.isFile())
            return string("Error: File not found");
        acked(login).add(b64((String) p.get(3)) + "/" + f.getName() + "@" + f.lastModified());
        return string("OK");
    }

    private synchronized Set<String> acked(String login) {
        return acked.computeIfAbsent(login, k -> new HashSet<>());
    }

    /** Version 1.0 gets ["OK", json] as one array, later versions "OK" and json as two params. */
    private String settings(String login, String version) throws IOException {
        File f = new File(root, "settings/" + login + ".json");
        String json = f.isFile() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "{}";
        return version.equals("1.0") ? "<value><array><data>" + string("OK") + string(json) + "</data></array></value>"
                : string("OK") + "</param><param>" + string(json);
    }

    // ---- helpers ----

    private boolean account(String login, String password) throws IOException {
        File f = new File(root, "accounts.txt");
        return f.isFile() && Files.readAllLines(f.toPath()).contains(login + ":" + password);
    }

    private File store(String login, String name) {
        File dir = new File(root, "uploads/" + new File(login).getName());
        dir.mkdirs();
        return new File(dir, name);
    }

    private static List<File> files(File dir) {
        File[] list = dir.listFiles(File::isFile);
        List<File> files = list == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(list));
        files.sort(null);
        return files;
    }

    private static String b64(String s) {
        return s == null ? "" : new String(Base64.getMimeDecoder().decode(s.trim()), StandardCharsets.UTF_8);
    }

    private static Element child(Node n) {
        for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling())
            if (c instanceof Element)
                return (Element) c;
        return null;
    }

    /** An XML-RPC value: a string, an array as a List, a struct as a Map. */
    private static Object value(Element v) {
        Element c = child(v);
        if (c == null)
            return v.getTextContent();
        if (c.getTagName().equals("array")) {
            List<Object> list = new ArrayList<>();
            for (Node n = child(c).getFirstChild(); n != null; n = n.getNextSibling())
                if (n instanceof Element)
                    list.add(value((Element) n));
            return list;
        }
        if (c.getTagName().equals("struct")) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Node n = c.getFirstChild(); n != null; n = n.getNextSibling())
                if (n instanceof Element) {
                    Element name = child(n);
                    map.put(name.getTextContent().trim(), value(nextElement(name)));
                }
            return map;
        }
        return c.getTextContent();
    }

    private static Element nextElement(Node n) {
        for (Node c = n.getNextSibling(); c != null; c = c.getNextSibling())
            if (c instanceof Element)
                return (Element) c;
        return null;
    }

    /** A string value, escaped so that any text survives the app's ISO-8859-1 and UTF-8 readers. */
    private static String string(String s) {
        StringBuilder b = new StringBuilder("<value><string>");
        for (char ch : s.toCharArray()) {
            if (ch == '&') b.append("&amp;");
            else if (ch == '<') b.append("&lt;");
            else if (ch == '>') b.append("&gt;");
            else if (ch > 126) b.append("&#").append((int) ch).append(';');
            else b.append(ch);
        }
        return b.append("</string></value>").toString();
    }

    private static byte[] xml(String value) {
        return ("<?xml version=\"1.0\"?>\n<methodResponse><params><param>" + value
                + "</param></params></methodResponse>").getBytes(StandardCharsets.UTF_8);
    }
}
