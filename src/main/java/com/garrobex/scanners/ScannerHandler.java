/*
 * Finds the driver for one connected scanner from its device name, feeds it the received bytes and
 * forwards the device manager's commands to it. Receive threads queue copies of each chunk with
 * attach, and the consumer calls parse repeatedly, one queued chunk per call, reading getDataArray
 * after each true result. The queue has its own lock so attach does not wait while a packet is
 * parsed. Parsing, configuration and every command run under the driver object's lock. Commands
 * pick the driver method by its class; a driver that cannot do the command gets a failure reply to
 * the host, or just a log line.
 */
package com.garrobex.scanners;

import android.content.Context;

import com.garrobex.loggerlib.Logger;
import com.garrobex.loggerlib.LoggerSinglton;
import com.garrobex.scanners.utils.NMEA;
import com.garrobex.sioutils.RS4ContactlessConfig;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * One connected scanner as the device manager sees it. It tells the model from the device name
 * (detectScannerType), creates the driver for it, takes the received bytes (attach; BLE data
 * through attach_with_characteristic, led by the 36-character characteristic UUID), lets the
 * driver parse them (parse, then getDataArray holds a parsed packet) and passes the device
 * manager's commands to the driver. Everything the driver reports goes out through the
 * ScannerCallbacks given here, as SendMessage(address, code, arg1, arg2, obj):
 * 103 send bytes (obj byte[], arg1 per-byte delay), 115 scan data (obj byte[], arg1 antenna,
 * arg2 RSSI), 177 NDEF message (obj NdefMessage), 156 setup done, 170 scanner does not answer,
 * 12 toast (arg1 1: reader information), 116/117 progress on/off, 109 serial number, 111 firmware,
 * 127 write EPC result (arg1 1 = written), 129 write user data result, 150 lock tag result,
 * 174 read user data result, 175/176 user data read started/ended, 158 write ID done,
 * 123 bad data format, 180/181 set/get TruConnect mode, 203 constant read switch answered,
 * 41 batch ready (getBatchBarcodes).
 */
public class ScannerHandler {

    /**
     * Static and shared by every handler: a constructor given a non-null logger replaces it, and
     * Scanner's copy, for all instances.
     */
    public static Logger gLogger = LoggerSinglton.getInstance();

    /** Length of the characteristic UUID text that leads BLE data. */
    static final int UUID_LEN = 36;

    private final String m_strAddress;
    private String m_strName;
    private String m_strBleName;
    private final ScannerCallbacks m_Callbacks;
    private final int m_iDeviceType;
    private final int m_iServiceType;
    private final Context m_Context;
    /**
     * Also the lock for all driver calls, for m_baData and for the batch list, so commands from
     * the device manager never run while a chunk is parsed.
     */
    final Scanner m_Scanner;
    /** GPS receivers (type 30) post the position of each NMEA sentence. */
    private final NMEA m_Nmea;

    /**
     * Copies of received chunks in arrival order, guarded by its own monitor; parse removes one
     * per call.
     */
    private final LinkedList<ByteArrayBuffer> m_lstIncoming = new LinkedList<>();
    /**
     * Reused for every packet, and getDataArray returns this same object, so a caller must read or
     * copy it before the next parse.
     */
    private final ByteArrayBuffer m_baData = new ByteArrayBuffer(256);
    /**
     * Texts of packets parsed while batch mode is on; they go to getBatchBarcodes instead of the
     * host.
     */
    private final ArrayList<String> m_lstBatch = new ArrayList<>();
    /**
     * True after the driver parsed a packet; lets parse call the driver again with an empty chunk,
     * because the bytes it kept may hold a further packet.
     */
    private boolean m_bMore = false;
    private boolean m_bRawMode = false;
    private boolean m_bIgnoreScanning = false;
    private boolean m_bPostingData = true;
    /**
     * Only stored and logged by notifyConnection; nothing else here reads it.
     */
    private int m_iState = 0;

    public ScannerHandler(String address, String name, String bleName, ScannerCallbacks callbacks,
                          int deviceType, Logger logger, Context context, int serviceType) {
        if (logger != null) {
            gLogger = logger;
            Scanner.gLogger = logger;
        }
        m_strAddress = address;
        // Null names become empty, and detectScannerType returns 0 for an empty name, so an
        // unnamed device gets the base Scanner.
        m_strName = name == null ? "" : name;
        m_strBleName = bleName == null ? "" : bleName;
        m_Callbacks = callbacks;
        m_iDeviceType = deviceType;
        m_iServiceType = serviceType;
        m_Context = context;
        // Device type 2 is the one passed as BLE; it only decides between types 21 and 3 for plain
        // Scanfob names.
        m_Scanner = createScanner(detectScannerType(m_strName, deviceType == 2, serviceType));
        // Depends on the type already set by createScanner, so this line must stay after the
        // driver is created.
        m_Nmea = m_Scanner.m_iScannerType == 30 ? new NMEA() : null;
        gLogger.putt("ScannerHandler[%s] %s: scanner type %d (%s)\n", address, m_strName,
                m_Scanner.m_iScannerType, m_Scanner.getClass().getSimpleName());
    }

    /**
     * Types without a case, including 0 and many detected ones, get the base Scanner, which frames
     * packets by start and action byte only.
     */
    private Scanner createScanner(int type) {
        String n = m_strName, a = m_strAddress;
        ScannerCallbacks c = m_Callbacks;
        int t = m_iDeviceType;
        Scanner s;
        switch (type) {
            case 4: s = new FS900Scanner(n, a, c, t); break;
            case 5: s = new IDBlueScanner(n, a, c, t); break;
            // Types 6 and 7 share one driver; startUhfTrigger tells them apart by the stored type.
            case 6:
            case 7: s = new ScanfobUHFScanner(n, a, c, t); break;
            case 12: s = new Primescales101Scanner(n, a, c, t); break;
            case 13: s = new RuntasaurusScanner(n, a, c, t); break;
            case 15: s = new CHS7Scanner(n, a, c, t); break;
            case 16: s = new Scanfob2DiScanner(n, a, c, t); break;
            case 19: s = new VWandScanner(n, a, c, t); break;
            case 20:
            case 24: s = new EUAScanner(n, a, c, t); break;
            case 26: s = new Scanfob4000iScanner(n, a, c, t); break;
            case 33: s = new BlueSnapRTSScanner(n, a, c, t); break;
            case 34: s = new RS3Scanner(n, a, c, t); break;
            case 39: s = new EziWeighScalesScanner(n, a, c, t); break;
            case 102: case 103: case 105: case 106: case 107: case 108:
                s = new CFRu5103Scanner(n, a, c, t); break;
            default: s = new Scanner(n, a, c, t); break;
        }
        // Set after the constructor returns, so a driver constructor still sees type 0.
        s.m_iScannerType = type;
        return s;
    }

    // ---------------------------------------------------------------- names of the devices

    private static boolean has(String name, String part) {
        // Case-sensitive and null-safe, like starts below; hasIgnoreCase lowercases both sides
        // first.
        return name != null && name.contains(part);
    }

    private static boolean hasIgnoreCase(String name, String part) {
        return name != null && name.toLowerCase().contains(part.toLowerCase());
    }

    private static boolean starts(String name, String prefix) {
        return name != null && name.startsWith(prefix);
    }

    public static boolean isDeviceScanfob(String n) { return has(n, "Scanfob") || starts(n, "OPN2006"); }
    public static boolean isDeviceScanfob2002i(String n) { return has(n, "2002i"); }
    public static boolean isDeviceScanfob2Di(String n) { return has(n, "3002i") || has(n, "2Di"); }
    public static boolean isDeviceScanfob4000i(String n) { return has(n, "4000i"); }
    public static boolean isDeviceScanfobUHF(String n) { return (has(n, "Scanfob") || has(n, "BB2")) && (has(n, "UHF") || has(n, "Ui")); }
    /**
     * A UHF name also contains "HF", so UHF names are excluded first: "Scanfob UHF" is false here,
     * "Scanfob HF" is true.
     */
    public static boolean isDeviceScanfobHF(String n) { return (has(n, "Scanfob") || has(n, "BB2")) && !isDeviceScanfobUHF(n) && (has(n, "HF") || has(n, "Ni")); }
    public static boolean isDeviceScanfobQID(String n) { return hasIgnoreCase(n, "qID"); }
    public static boolean isDeviceSUH(String n) { return starts(n, "SUH"); }
    public static boolean isDeviceSNF(String n) { return starts(n, "SNF"); }
    public static boolean isDeviceEUA(String n) { return has(n, "EUA"); }
    public static boolean isDeviceEUB4(String n) { return starts(n, "EUB"); }
    public static boolean isDeviceRS3(String n) { return has(n, "RS3"); }
    public static boolean isDeviceRS3_SPP(String n) { return has(n, "RS3") && !has(n, "BLE"); }
    public static boolean isDeviceRS4(String n) { return has(n, "RS4"); }
    public static boolean isDeviceDB9(String n) { return has(n, "DB9"); }
    public static boolean isDeviceDEX(String n) { return has(n, "DEX"); }
    public static boolean isDeviceNF2(String n) { return has(n, "NF2"); }
    public static boolean isDeviceNF4(String n) { return has(n, "NF4"); }
    public static boolean isDeviceDX1(String n) { return has(n, "DX1"); }
    public static boolean isDeviceU1862(String n) { return has(n, "1862"); }
    public static boolean isDeviceUhf1128(String n) { return has(n, "1128"); }
    public static boolean isDeviceUhf1153(String n) { return has(n, "1153"); }
    public static boolean isDeviceDISTO(String n) { return has(n, "DISTO"); }
    public static boolean isDevicePosiTector(String n) { return starts(n, "PosiTector") || starts(n, "WiEx"); }
    public static boolean isDeviceEziWeighScale(String n) { return hasIgnoreCase(n, "EziWeigh"); }
    public static boolean isDeviceKDC200(String n) { return has(n, "KDC200") || has(n, "KDC300"); }
    public static boolean isDeviceRestock(String n) { return hasIgnoreCase(n, "Restock"); }
    public static boolean isDeviceVWand(String n) { return hasIgnoreCase(n, "vWand"); }
    public static boolean isDeviceITAG(String n) { return hasIgnoreCase(n, "iTag"); }
    public static boolean isDeviceBlueSnap(String n) { return hasIgnoreCase(n, "BlueSnap"); }
    public static boolean isDeviceBlueSnapRTS(String n) { return has(n, "RTS"); }
    public static boolean isDeviceFS900(String n) { return has(n, "FS900"); }
    public static boolean isDeviceIdBlue(String n) { return hasIgnoreCase(n, "IDBLUE"); }
    public static boolean isDeviceCfRu5103(String n) { return has(n, "5103") || has(n, "RSA"); }
    public static boolean isDeviceCfRu5106(String n) { return has(n, "5106"); }
    public static boolean isDeviceCfRu5109(String n) { return has(n, "5109"); }
    public static boolean isDeviceCfRu5000(String n) { return has(n, "U5000"); }
    public static boolean isDeviceCfRu5102(String n) { return has(n, "5102"); }
    public static boolean isDeviceCfRu5202(String n) { return has(n, "5202"); }

    /**
     * Passes -1 as service type, which the three-argument version ignores anyway.
     */
    public static int detectScannerType(String name, boolean isBLE) {
        return detectScannerType(name, isBLE, -1);
    }

    /**
     * The scanner type of a device name; 0 for an unknown device. isBLE tells the BLE model of a
     * name that exists as both (Scanfob 2006). The BLE service type does not change the result.
     */
    public static int detectScannerType(String n, boolean isBLE, int serviceType) {
        // The first test that matches wins, and most tests match a substring, so order matters.
        // For example, "Scanfob UHF 2006" is type 6 at the UHF test and never reaches the plain
        // Scanfob test at the end. "BlueSnap GPS RTS" is 30, not 33, because the GPS test comes
        // first.
        if (n == null || n.isEmpty()) return 0;
        if (isDeviceKDC200(n)) return 1;
        if (isDeviceRestock(n)) return 2;
        if (isDeviceFS900(n)) return 4;
        if (isDeviceIdBlue(n)) return 5;
        if (isDeviceScanfobUHF(n) || isDeviceSUH(n)) return 6;
        if (isDeviceScanfobHF(n) || isDeviceSNF(n)) return 7;
        if (has(n, "IP30")) return 8;
        if (has(n, "DWP101") || has(n, "DWP 101")) return 10;
        if (has(n, "DWP102") || has(n, "DWP 102")) return 11;
        if (has(n, "PS-IN101") || hasIgnoreCase(n, "Primescales")) return 12;
        if (has(n, "iRunt")) return 13;
        if (has(n, "CHS")) return 15;
        if (isDeviceScanfob2Di(n)) return 16;
        if (isDeviceUhf1128(n)) return 17;
        if (isDeviceUhf1153(n)) return 18;
        if (isDeviceVWand(n)) return 19;
        if (isDeviceScanfobQID(n)) return 20;
        if (isDeviceU1862(n)) return 22;
        if (isDeviceEUA(n)) return 24;
        if (has(n, "CS3070")) return 25;
        if (isDeviceScanfob4000i(n)) return 26;
        if (isDeviceScanfob2002i(n)) return 27;
        if (isDeviceDISTO(n)) return 29;
        // Only BlueSnap names that also contain "GPS" are type 30; the constructor gives this type
        // an NMEA parser.
        if (isDeviceBlueSnap(n) && has(n, "GPS")) return 30;
        if (isDeviceBlueSnapRTS(n)) return 33;
        if (isDeviceRS3(n)) return 34;
        if (isDeviceITAG(n)) return 35;
        if (isDeviceNF4(n)) return 37;
        if (isDeviceEziWeighScale(n)) return 39;
        if (isDevicePosiTector(n)) return 40;
        if (has(n, "PX20") || has(n, "PX-20")) return 41;
        if (hasIgnoreCase(n, "WiSnap")) return 100;
        if (isDeviceBlueSnap(n) && hasIgnoreCase(n, "Remote")) return 101;
        if (isDeviceCfRu5103(n)) return 102;
        if (isDeviceCfRu5106(n)) return 103;
        if (isDeviceCfRu5109(n)) return 105;
        if (isDeviceCfRu5000(n)) return 106;
        if (isDeviceCfRu5102(n)) return 107;
        if (isDeviceCfRu5202(n)) return 108;
        // Last on purpose: any more specific Scanfob model has already matched above. The same
        // name gives 21 over BLE and 3 otherwise.
        if (isDeviceScanfob(n)) return isBLE ? 21 : 3;
        return 0;
    }

    // ---------------------------------------------------------------- received data

    public void attach(ByteArrayBuffer data) {
        // The chunk is copied before queuing, so the caller may reuse or clear its buffer after
        // attach returns.
        ByteArrayBuffer copy = new ByteArrayBuffer(data.length());
        copy.append(data.toByteArray(), 0, data.length());
        synchronized (m_lstIncoming) {
            m_lstIncoming.add(copy);
        }
    }

    /** BLE data led by its characteristic UUID; drivers that do not read the UUID get it cut off. */
    public void attach_with_characteristic(ByteArrayBuffer data) {
        // Only these two drivers read the UUID themselves. A chunk shorter than the UUID is passed
        // whole. A 40-byte chunk for any other driver is queued as its last 4 bytes.
        if (m_Scanner instanceof EziWeighScalesScanner || m_Scanner instanceof BlueSnapRTSScanner
                || data.length() < UUID_LEN) {
            attach(data);
        } else {
            ByteArrayBuffer b = new ByteArrayBuffer(data.length());
            b.append(data.toByteArray(), UUID_LEN, data.length() - UUID_LEN);
            attach(b);
        }
    }

    /**
     * Hands the next received chunk to the driver (or, after a parsed packet, lets the driver look
     * for the next one in what it kept). True when getDataArray holds a packet to post.
     */
    public boolean parse() {
        // Taken under the queue lock and then released, so parse and releaseResource never hold
        // both locks at once.
        ByteArrayBuffer chunk;
        synchronized (m_lstIncoming) {
            chunk = m_lstIncoming.poll();
        }
        // No new data and no packet last time: nothing to do. After a packet, an empty chunk makes
        // the driver search what it kept.
        if (chunk == null) {
            if (!m_bMore) return false;
            chunk = new ByteArrayBuffer(0);
        }
        synchronized (m_Scanner) {
            m_baData.clear();
            // Raw mode skips the driver: the chunk is posted as received, and m_bMore is reset
            // because the driver kept nothing.
            if (m_bRawMode) {
                m_bMore = false;
                m_baData.append(chunk.toByteArray(), 0, chunk.length());
                return m_baData.length() > 0;
            }
            m_bMore = m_Scanner.processIncoming(chunk); // what the driver kept may hold another packet
            // m_bMore keeps the driver's result even when the packet is not posted. A packet
            // parsed while scanning is ignored, or while posting is off, is consumed and lost.
            if (!m_bMore || m_Scanner.m_baTrueData.length() == 0 || m_bIgnoreScanning || !m_bPostingData) return false;
            // In batch mode the packet is stored as text and parse reports nothing to post.
            if (m_Scanner.scan_params.batch_mode) {
                m_lstBatch.add(m_Scanner.m_baTrueData.toString());
                return false;
            }
            m_baData.append(m_Scanner.m_baTrueData.toByteArray(), 0, m_Scanner.m_baTrueData.length());
            String text = m_baData.toString();
            // For a GPS receiver, an NMEA sentence is replaced by the text of its parsed position.
            // Other text is posted as received.
            if (m_Nmea != null && m_Nmea.isNmeaFormat(text)) {
                try {
                    text = m_Nmea.parse(text).toString();
                    m_baData.clear();
                    m_baData.append(text.getBytes(), 0, text.length());
                } catch (RuntimeException e) { // a sentence with empty fields (no fix yet)
                    gLogger.putt("ScannerHandler: NMEA sentence not parsed: %s\n", e.toString());
                }
            }
            return true;
        }
    }

    /**
     * Valid only after parse returned true, and only until the next parse call.
     */
    public ByteArrayBuffer getDataArray() {
        return m_baData;
    }

    public String getDeviceAddr() {
        return m_strAddress;
    }

    // ---------------------------------------------------------------- state

    public int getScannerType() { return m_Scanner.m_iScannerType; }
    public int getMode() { return m_Scanner.m_iMode; }
    public boolean isConfigured() { return m_Scanner.bConfigured; }
    public int getStartByte() { return m_Scanner.m_iStartByte; }
    public int getActionByte() { return m_Scanner.m_iActionByte; }

    public void setGenuine(boolean bGenuine) {
        m_Scanner.isCurGenuine = bGenuine;
    }

    public void setBleName(String bleName) {
        m_strBleName = bleName;
    }

    /**
     * Opens the log once; passing false does not close an open log.
     */
    public void Logging(boolean bEnable, String path) {
        if (bEnable && path != null && !gLogger.isOpened()) gLogger.open(path, true);
    }

    public void notifyConnection(int state) {
        gLogger.putt("ScannerHandler[%s].notifyConnection: %d -> %d\n", m_strAddress, m_iState, state);
        m_iState = state;
    }

    /**
     * Read at the next parse; chunks already queued are then handled in the new mode.
     */
    public void setRawMode(boolean bRaw) {
        m_bRawMode = bRaw;
    }

    public void setIgnoreScanningMode(boolean bIgnore) {
        m_bIgnoreScanning = bIgnore;
    }

    // Off while the scanner's settings screen is open: its data is not posted then
    public void setPostingData(boolean bPost) {
        m_bPostingData = bPost;
    }

    public void setShowBatt(boolean bShow) {
        m_Scanner.scan_params.show_batt = bShow;
    }

    /**
     * Only sends message 41 to the host. The barcodes themselves are collected by parse while
     * scan_params.batch_mode is on.
     */
    public void startBatch() {
        m_Scanner.SendMessage(41, 0, null);
    }

    /** The barcodes kept while batch mode is on; emptied here when auto-clear is set. */
    public ArrayList<String> getBatchBarcodes() {
        // Returns a copy, so the caller's list is unaffected by later scans. Without auto-clear,
        // the same barcodes come back again on the next call.
        synchronized (m_Scanner) {
            ArrayList<String> list = new ArrayList<>(m_lstBatch);
            if (m_Scanner.scan_params.autoclear_batch) m_lstBatch.clear();
            return list;
        }
    }

    // ---------------------------------------------------------------- configuration

    /** Takes the device's settings and starts the driver's configuration. */
    public void StartConfig(ScannerParams params) {
        // Order matters: commands queued earlier are dropped and the settings are applied before
        // startConfig, so the configuration the driver starts sees the new values.
        synchronized (m_Scanner) {
            m_bRawMode = params.bRawMode;
            m_Scanner.m_lstCommands.clear();
            applyParams(params);
            // Exact class test: only the base Scanner takes the framing bytes from the settings.
            // Subclasses keep the start and action bytes they set themselves.
            if (m_Scanner.getClass() == Scanner.class) {
                m_Scanner.m_iStartByte = params.iStartByte;
                m_Scanner.m_iActionByte = params.iActionByte;
            }
            if (m_Scanner instanceof ScanfobUHFScanner) {
                ScanfobUHFScanner s = (ScanfobUHFScanner) m_Scanner;
                s.setBeep(params.bBeep);
                s.setAutoOffTime(params.auto_off_time);
            }
            m_Scanner.startConfig();
        }
    }

    /**
     * Keeps a reference to p, not a copy, so later changes the caller makes to that object reach
     * the driver. For drivers other than RfidScanner, only that assignment happens.
     */
    private void applyParams(ScannerParams p) {
        m_Scanner.scan_params = p;
        if (!(m_Scanner instanceof RfidScanner)) return;
        RfidScanner r = (RfidScanner) m_Scanner;
        r.setConstantRead(p.rfid_constant_read);
        r.setRssiPost(p.rfid_rssi_post);
        r.setPower(p.rfid_reader_power);
        r.setScanningTime(p.rfid_scanning_time);
        r.setIntervalTime(p.rfid_interval_time);
        // A null format leaves the driver's earlier format in place, although scan_params then
        // holds null.
        if (p.epc_posting_format != null) r.setEpcPostingFormat(p.epc_posting_format);
        if (p.tid_posting_format != null) r.setTidPostingFormat(p.tid_posting_format);
        if (p.utidu_posting_format != null) r.setUTidUPostingFormat(p.utidu_posting_format);
        if (p.userdata_posting_format != null) r.setUserDataPostingFormat(p.userdata_posting_format);
        if (p.pc_posting_format != null) r.setpcPostingFormat(p.pc_posting_format);
        if (p.crc_posting_format != null) r.setcrcPostingFormat(p.crc_posting_format);
        if (p.write_id_format != null) r.setWriteIDFormat(p.write_id_format);
        if (p.rfid_delimiter != null) r.setDelimiter(p.rfid_delimiter);
        if (p.userdata_size != null) r.setUserDataSize(p.userdata_size);
        // Writes the default into the caller's settings object. It happens only for RfidScanner
        // drivers, because the method returns earlier for the others.
        if (p.byteOrderPost == null) p.byteOrderPost = Constants.DATA_POSTING_BYTE_ORDER[0];
    }

    // ---------------------------------------------------------------- commands

    private void unsupported(String what) {
        // Only logs; the host gets no reply, so a caller that waits for one keeps waiting.
        gLogger.putt("ScannerHandler.%s: not supported by %s (type %d)\n", what,
                m_Scanner.getClass().getSimpleName(), m_Scanner.m_iScannerType);
    }

    /** Trigger a read. */
    public void issueBeam() {
        synchronized (m_Scanner) {
            if (m_Scanner instanceof ScanfobScanner) ((ScanfobScanner) m_Scanner).trigger();
            else if (m_Scanner instanceof ScanfobUHFScanner) startUhfTrigger((ScanfobUHFScanner) m_Scanner);
            else if (m_Scanner instanceof ScanfobQIDScanner) ((ScanfobQIDScanner) m_Scanner).StartConstantRead();
            else unsupported("issueBeam");
        }
    }

    private void startUhfTrigger(ScanfobUHFScanner s) {
        // Type 7 is the HF model of the shared driver; every other type using this driver gets the
        // UHF trigger.
        if (s.m_iScannerType == 7) s.sendStartTriggerHF();
        else s.sendStartTriggerUHF();
    }

    /** Start a tag search with the given posting settings. */
    public void StartRfidSearchTag(ScannerParams params) {
        synchronized (m_Scanner) {
            // Starts from a copy of the current settings, so power, timing and other fields stay
            // as configured and only the search fields below change. The copy then becomes the
            // driver's settings through applyParams.
            ScannerParams p = new ScannerParams(m_Scanner.scan_params);
            p.rfid_constant_read = params.rfid_constant_read;
            p.tag_type = params.tag_type;
            p.epc_posting_format = params.epc_posting_format;
            p.pc_posting_format = params.pc_posting_format;
            p.crc_posting_format = params.crc_posting_format;
            p.tid_posting_format = params.tid_posting_format;
            p.utidu_posting_format = params.utidu_posting_format;
            p.userdata_posting_format = params.userdata_posting_format;
            p.write_id_format = params.write_id_format;
            p.rfid_delimiter = params.rfid_delimiter;
            applyParams(p);
            if (m_Scanner instanceof FS900Scanner) {
                FS900Scanner s = (FS900Scanner) m_Scanner;
                // Compared without case, so "tid" also searches TIDs. Any other value, null
                // included, searches EPCs.
                if ("TID".equalsIgnoreCase(p.tag_type)) s.sendStartSearchTagsTID();
                else s.sendStartSearchTagsEPC();
            } else if (m_Scanner instanceof IDBlueScanner) {
                ((IDBlueScanner) m_Scanner).sendStartScanning();
            } else if (m_Scanner instanceof ScanfobUHFScanner) {
                startUhfTrigger((ScanfobUHFScanner) m_Scanner);
            } else if (m_Scanner instanceof ScanfobQIDScanner) {
                ((ScanfobQIDScanner) m_Scanner).StartConstantRead();
            } else {
                unsupported("StartRfidSearchTag");
            }
        }
    }

    public void sendStopSearchTags() {
        synchronized (m_Scanner) {
            if (m_Scanner instanceof FS900Scanner) ((FS900Scanner) m_Scanner).sendStopSearchTags();
            else if (m_Scanner instanceof ScanfobQIDScanner) ((ScanfobQIDScanner) m_Scanner).StopConstantRead();
            else unsupported("sendStopSearchTags");
        }
    }

    public void setConstantRead(boolean bConstantRead, boolean bBeep, boolean bRssi) {
        synchronized (m_Scanner) {
            // Stored first for every driver, so the setting is recorded even when the driver
            // cannot act on it.
            m_Scanner.scan_params.rfid_constant_read = bConstantRead;
            if (m_Scanner instanceof ScanfobUHFScanner) {
                ((ScanfobUHFScanner) m_Scanner).setConstantRead(bConstantRead, bBeep, true);
            } else if (m_Scanner instanceof ScanfobQIDScanner) {
                ScanfobQIDScanner s = (ScanfobQIDScanner) m_Scanner;
                s.setConstantRead(bConstantRead);
                if (bConstantRead) s.StartConstantRead();
                else s.StopConstantRead();
            } else {
                m_Scanner.setConstantRead(bConstantRead);
            }
            // RSSI posting is set after the mode switch, for every RfidScanner driver whatever
            // branch ran.
            if (m_Scanner instanceof RfidScanner) ((RfidScanner) m_Scanner).setRssiPost(bRssi);
        }
    }

    /** Switch constant read of an EUA reader; it answers with message 203. */
    public void setConstantReadLocal(boolean bConstantRead) {
        synchronized (m_Scanner) {
            if (m_Scanner instanceof EUAScanner) ((EUAScanner) m_Scanner).setCModeLocal(bConstantRead);
            else unsupported("setConstantReadLocal");
        }
    }

    public void setUserDataPostingFormat(String format) {
        synchronized (m_Scanner) {
            m_Scanner.scan_params.userdata_posting_format = format;
            if (m_Scanner instanceof RfidScanner) ((RfidScanner) m_Scanner).setUserDataPostingFormat(format);
        }
    }

    /**
     * Unsupported scanners get a write-EPC result of 0, which the host treats as not written.
     */
    public void writeEPC(String strNewID) {
        synchronized (m_Scanner) {
            if (m_Scanner instanceof ScanfobUHFScanner) ((ScanfobUHFScanner) m_Scanner).writeEPC(strNewID);
            else if (m_Scanner instanceof ScanfobQIDScanner) ((ScanfobQIDScanner) m_Scanner).writeEPC(strNewID);
            else m_Scanner.sendWriteEPCResponse(0, "Write EPC is not supported by this scanner");
        }
    }

    /** The device manager's write-EPC timer ran out: the write ends as failed. */
    public void TimeoutWriteEPC() {
        synchronized (m_Scanner) {
            // Acts only in mode 5; in any other mode the timeout is ignored.
            if (m_Scanner.m_iMode == 5) {
                // Queued steps are dropped before finishMode, so nothing more is sent for this
                // write. finishMode stops the response timer, returns to data mode and, if setup
                // was never reported, sends message 156 once.
                m_Scanner.m_lstCommands.clear();
                m_Scanner.finishMode();
                m_Scanner.sendWriteEPCResponse(0, "Write EPC timeout");
            }
        }
    }

    public void writeUserData(String strTag, String strData, int iOffset) {
        synchronized (m_Scanner) {
            // The VWand driver gets no tag id; only the data and offset are passed to it.
            if (m_Scanner instanceof ScanfobUHFScanner) ((ScanfobUHFScanner) m_Scanner).writeUserData(strTag, strData, iOffset);
            else if (m_Scanner instanceof VWandScanner) ((VWandScanner) m_Scanner).writeUserData(strData, iOffset);
            else m_Scanner.sendString(129, 0, "Write user data is not supported by this scanner");
        }
    }

    public void readUserData(int iOffset, int iLength, String strTag) {
        synchronized (m_Scanner) {
            // Other scanners get an immediate read result with result code 1 and empty data.
            if (m_Scanner instanceof ScanfobUHFScanner) ((ScanfobUHFScanner) m_Scanner).readUserData(iOffset, iLength, strTag);
            else m_Scanner.sendReadUserDataResponse(1, "");
        }
    }

    public void lockTag(String payload) {
        synchronized (m_Scanner) {
            if (m_Scanner instanceof ScanfobUHFScanner) ((ScanfobUHFScanner) m_Scanner).lockTag(payload);
            else m_Scanner.SendMessage(150, 0, null);
        }
    }

    public void writeNDEFMessage(String strId, byte[] data, int iOffset) {
        synchronized (m_Scanner) {
            // Without an RfidScanner driver, the host gets message 129 with empty text; the
            // read-check variant below uses 130.
            if (m_Scanner instanceof RfidScanner) ((RfidScanner) m_Scanner).writeNDEFMessage(strId, data, iOffset);
            else m_Scanner.sendString(129, 0, "");
        }
    }

    public void writeNDEFMessageWithReadCheck(String strId, byte[] data, int iOffset) {
        synchronized (m_Scanner) {
            if (m_Scanner instanceof RfidScanner) ((RfidScanner) m_Scanner).writeNDEFMessageWithReadCheck(strId, data, iOffset);
            else m_Scanner.sendString(130, 0, "");
        }
    }

    public void writeHDXProtocol(String strId, int iScannedId) {
        synchronized (m_Scanner) {
            if (m_Scanner instanceof RfidScanner) ((RfidScanner) m_Scanner).writeNDX(strId, iScannedId);
            else unsupported("writeHDXProtocol");
        }
    }

    public void writeAFI(byte bAFI) {
        synchronized (m_Scanner) {
            // Only reports message 210 to the host; the AFI byte is not sent to the scanner here.
            m_Scanner.SendMessage(210, 0, null);
        }
    }

    public void setRTSline(int iCmd, int iMs) {
        synchronized (m_Scanner) {
            if (m_Scanner instanceof BlueSnapRTSScanner) ((BlueSnapRTSScanner) m_Scanner).setRTSline(iCmd, iMs);
            else unsupported("setRTSline");
        }
    }

    public void setKeyboardMode(int iMode) {
        synchronized (m_Scanner) {
            if (m_Scanner instanceof ScanfobScanner) ((ScanfobScanner) m_Scanner).setKeyboardMode(iMode);
            else unsupported("setKeyboardMode");
        }
    }

    public void setCurrentTime() {
        // The calls from here to startRS4ContactlessConfigReading only write a log line and change
        // no state.
        unsupported("setCurrentTime");
    }

    public void setITagCmd(int iCmd, int iParam) {
        unsupported("setITagCmd");
    }

    public void BlueSnapSetup(String remoteAddr, String pin, boolean bAutoConnect, boolean bAuthentication) {
        unsupported("BlueSnapSetup");
    }

    public void setupRS4ContactlessConfig(RS4ContactlessConfig config) {
        unsupported("setupRS4ContactlessConfig");
    }

    public void startRS4ContactlessConfigReading() {
        unsupported("startRS4ContactlessConfigReading");
    }

    public void startDisconnect() {
        synchronized (m_Scanner) {
            m_Scanner.startDisconnect();
        }
    }

    public void releaseResource() {
        synchronized (m_Scanner) {
            // The driver stops its response timer and drops queued commands first. Then the chunks
            // not yet parsed are discarded, under the queue's own lock.
            m_Scanner.releaseResource();
        }
        synchronized (m_lstIncoming) {
            m_lstIncoming.clear();
        }
    }
}
