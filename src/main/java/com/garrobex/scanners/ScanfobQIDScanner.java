package com.garrobex.scanners;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the attribute-value (AVP) UHF readers (Scanfob qID family). Every packet, both ways, is
 * a 6-byte header (version 0x8001, packet id, total length, big-endian) followed by AVPs: AVP length
 * (4-byte AVP header included), attribute, value. A command names itself in attribute 1 and the
 * reader answers with result code attribute 2 (0 = success). Inventory events carry the antenna
 * (0x22) and RSSI (0x7A) before the tag ID (0x11); user memory comes as 0x4D. The model handles each
 * AVP in processAvpAttr.
 */
public class ScanfobQIDScanner extends RfidScanner {

    static final int CMD_ABORT = 1;
    static final int CMD_INVENTORY = 2;
    static final int CMD_READER_INFO = 3;
    static final int CMD_READ_USER_MEMORY = 6;
    static final int CMD_WRITE_ID = 11;

    static final short NAME_INVENTORY = 0x13;
    static final short NAME_ABORT = 0x14;
    static final short NAME_READ = 0x15;
    static final short NAME_WRITE_ID = 0x16;
    static final short NAME_READER_INFO = 0x17;

    static final short ATTR_COMMAND = 1;
    static final short ATTR_CONTINUOUS = 0x3A;
    static final short ATTR_OFFSET = 0x4E;
    static final short ATTR_LENGTH = 0x4F;
    static final short ATTR_NEW_ID = 0x4C;

    byte[][] CMD_DATA = new byte[12][];

    protected List<CmdAVP> m_avps = new ArrayList<>();
    protected int m_iID = 1;
    protected int iLogMode = 0;
    protected int iPow_Max_mW = 100;
    protected int iIntervalTime = 0;
    protected int iCurrentAntenna = 0;
    protected int iRssi = 0;
    protected boolean bShowedReaderInfo = false;
    protected boolean m_bWaitingForAbort = false;
    protected boolean m_bWriteID = false;
    protected String m_strLastEPC = "";
    protected String m_strLastTID = "";
    protected String sModel = "";
    protected String sSerial = "";
    protected String sFWRel = "";
    protected String sAntenna = "";

    private int m_iSent = 0;

    ScanfobQIDScanner(String name, String address, ScannerCallbacks callbacks, int type) {
        super(name, address, callbacks, type);
        m_iActionByte = 0;
        CMD_DATA[CMD_ABORT] = makePacket(0, NAME_ABORT);
        CMD_DATA[CMD_INVENTORY] = makePacket(0, NAME_INVENTORY, avp(ATTR_CONTINUOUS, new byte[]{0, 1}));
        CMD_DATA[CMD_READER_INFO] = makePacket(0, NAME_READER_INFO);
    }

    static byte[] avp(short attr, byte[] value) {
        byte[] b = new byte[4 + value.length];
        b[0] = (byte) (b.length >> 8);
        b[1] = (byte) b.length;
        b[2] = (byte) (attr >> 8);
        b[3] = (byte) attr;
        System.arraycopy(value, 0, b, 4, value.length);
        return b;
    }

    static byte[] makePacket(int id, short name, byte[]... avps) {
        ByteArrayBuffer p = new ByteArrayBuffer(64);
        byte[] cmd = avp(ATTR_COMMAND, new byte[]{(byte) (name >> 8), (byte) name});
        int len = 6 + cmd.length;
        for (byte[] a : avps) len += a.length;
        p.append(new byte[]{(byte) 0x80, 0x01, (byte) (id >> 8), (byte) id, (byte) (len >> 8), (byte) len}, 0, 6);
        p.append(cmd, 0, cmd.length);
        for (byte[] a : avps) p.append(a, 0, a.length);
        return p.toByteArray();
    }

    private static byte[] shortBytes(int v) {
        return new byte[]{(byte) (v >> 8), (byte) v};
    }

    byte[] generateReadUserMemoryCommand(int id, int offset, int size, String epc) {
        return makePacket(id, NAME_READ, avp((short) 0x11, hexStringToByteArray(epc)),
                avp(ATTR_OFFSET, shortBytes(offset)), avp(ATTR_LENGTH, shortBytes(size)));
    }

    /** Hex text of the first count bytes (-1: all). */
    static String getAscii(byte[] data, int count) {
        return arrayToString(data, count < 0 ? data.length : Math.min(count, data.length));
    }

    static String getHEX(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) sb.append(String.format("%02X ", b));
        return sb.toString();
    }

    /** 0x5C firmware release, 0x76 model and serial (two NUL-ended texts), 0x22 antenna name. */
    void parseReaderInfo(short attr, byte[] value) {
        String text = new String(value).trim();
        if (attr == 0x5C) {
            sFWRel = text.replace("\0", "");
        } else if (attr == 0x76) {
            String[] parts = text.split("\0");
            sModel = parts[0];
            sSerial = parts.length > 1 ? parts[1] : "";
        } else if (attr == 0x22) {
            sAntenna = text.replace("\0", "");
            String digits = sAntenna.replaceAll("\\D", "");
            iCurrentAntenna = digits.isEmpty() ? 0 : Integer.parseInt(digits);
        }
    }

    /** Handles one AVP of a received packet; true when it was valid. Each model fills this in. */
    boolean processAvpAttr(CmdAVP curAVP) {
        return false;
    }

    @Override
    protected boolean parsePacket(ByteArrayBuffer buf) {
        super.processCommandResponse(buf);
        return processPackets();
    }

    @Override
    protected boolean processCommandResponse(ByteArrayBuffer buf) {
        super.processCommandResponse(buf);
        return processPackets();
    }

    /** Handles every complete packet in m_strSavedData; a packet with a result code ends its command. */
    private boolean processPackets() {
        boolean bValid = false;
        byte[] data = m_strSavedData.toByteArray();
        int pos = 0;
        while (data.length - pos >= 6) {
            int len = ((data[pos + 4] & 0xFF) << 8) | (data[pos + 5] & 0xFF);
            if (data[pos] != (byte) 0x80 || len < 6) { // not a packet start: skip a byte
                pos++;
                continue;
            }
            if (data.length - pos < len) break;
            m_avps.clear();
            for (int a = pos + 6; a + 4 <= pos + len; ) {
                int alen = ((data[a] & 0xFF) << 8) | (data[a + 1] & 0xFF);
                if (alen < 4 || a + alen > pos + len) break;
                CmdAVP avp = new CmdAVP();
                avp.shAvpAttr = (short) (((data[a + 2] & 0xFF) << 8) | (data[a + 3] & 0xFF));
                avp.btAvpValue.append(data, a + 4, alen - 4);
                m_avps.add(avp);
                a += alen;
            }
            pos += len;
            int sent = m_iSent;
            boolean bResult = false;
            for (int i = 0; i < m_avps.size(); i++) {
                CmdAVP avp = m_avps.get(i);
                bValid |= processAvpAttr(avp);
                bResult |= avp.shAvpAttr == 2;
            }
            if (bResult && sent == m_iSent && (m_iMode != 0 || m_iLastCmdSent != 0)) {
                int nCmd = getNextCommand();
                if (nCmd > -1) sendCommand(nCmd);
                else finishMode();
            }
        }
        m_strSavedData.clear();
        m_strSavedData.append(data, pos, data.length - pos);
        return bValid;
    }

    @Override
    protected void sendCommand(int iCmd) {
        m_iSent++;
        super.sendCommand(iCmd);
        sendData(CMD_DATA[iCmd]);
    }

    /** Writes the tag last read (any tag in the field when none was read) with a new ID. */
    public void writeEPC(String strNewID) {
        m_iMode = 5;
        m_lstCommands.clear();
        byte[] newId = avp(ATTR_NEW_ID, hexStringToByteArray(strNewID));
        CMD_DATA[CMD_WRITE_ID] = m_strLastEPC.isEmpty() ? makePacket(m_iID, NAME_WRITE_ID, newId)
                : makePacket(m_iID, NAME_WRITE_ID, avp((short) 0x11, hexStringToByteArray(m_strLastEPC)), newId);
    }

    /** Result code 0 of the reader is a successful write. */
    protected void sendWriteEPCResponse(short resultCode, String text) {
        super.sendWriteEPCResponse(resultCode == 0 ? 1 : 0, text);
    }

    public void StartConstantRead() {
        if (m_iLastCmdSent == CMD_INVENTORY || m_lstCommands.contains(CMD_INVENTORY)) return;
        if (m_iLastCmdSent != 0) putCommand(CMD_INVENTORY);
        else sendCommand(CMD_INVENTORY);
    }

    public void StopConstantRead() {
        sendCommand(CMD_ABORT);
    }

    @Override
    public void startConfig() {
        super.startConfig();
        if (!bShowedReaderInfo) putCommand(CMD_READER_INFO);
        if (m_bConstantRead) putCommand(CMD_INVENTORY);
        int nCmd = getNextCommand();
        if (nCmd > -1) sendCommand(nCmd);
    }
}
