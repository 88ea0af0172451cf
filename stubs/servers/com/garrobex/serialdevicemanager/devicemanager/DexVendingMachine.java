package com.garrobex.serialdevicemanager.devicemanager;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for a vending machine's DEX/UCS audit port (the DB9 cable's far end). It answers what
 * the handheld sends as the DEX/UCS session runs: first handshake (the handheld's ID frame gets
 * DLE '1'), second handshake (the machine sends its own ID frame), then the audit data in DLE STX
 * blocks ended by DLE ETB, the last by DLE ETX, each with its CRC-16 (poly 0xA001, low byte first).
 */
public class DexVendingMachine implements DEXDB9AuditDownloadHandler.SendToSDMCallback {
    static final byte SOH = 0x01, STX = 0x02, ETX = 0x03, EOT = 0x04, ENQ = 0x05, DLE = 0x10, ETB = 0x17;

    private final List<byte[]> blocks = new ArrayList<>();
    private DexDownloader port;
    private int phase = 0;     // 0 first handshake, 1/2 second handshake, 3 data
    private int nextBlock = 0;
    private boolean afterDle = false;

    public DexVendingMachine(String audit, int blockSize) {
        byte[] data = audit.getBytes();
        for (int i = 0; i < data.length; i += blockSize) {
            blocks.add(java.util.Arrays.copyOfRange(data, i, Math.min(data.length, i + blockSize)));
        }
    }

    public void connect(DexDownloader port) {
        this.port = port;
    }

    @Override
    public void onSendCmd(String mac, byte[] cmd) {
        if (cmd.length > 2 && cmd[0] == DLE && cmd[1] == SOH) {           // the handheld's ID frame
            send(mac, DLE, (byte) '1');
        } else if (cmd.length == 1 && cmd[0] == ENQ && phase == 0) {    // the handheld asks for the line
            send(mac, DLE, (byte) '0');
        } else if (cmd.length == 1 && cmd[0] == EOT && phase == 0) {    // first handshake done: our turn
            phase = 1;
            send(mac, ENQ);
        } else if (cmd.length == 1 && cmd[0] == DLE) {
            afterDle = true;
        } else if (cmd.length == 1 && afterDle && (cmd[0] == '0' || cmd[0] == '1')) {
            afterDle = false;
            acknowledged(mac);
        }
    }

    // The handheld acknowledged our ENQ or our last frame
    private void acknowledged(String mac) {
        if (phase == 1) {
            phase = 2;
            send(mac, frame(SOH, "009252131001R01L01".getBytes(), ETX));
        } else if (phase == 2) {
            phase = 3;
            send(mac, EOT, ENQ);
        } else if (nextBlock < blocks.size()) {
            boolean last = nextBlock == blocks.size() - 1;
            send(mac, frame(STX, blocks.get(nextBlock++), last ? ETX : ETB));
        } else {
            send(mac, EOT);
        }
    }

    static byte[] frame(byte start, byte[] data, byte end) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(DLE);
        out.write(start);
        out.write(data, 0, data.length);
        out.write(DLE);
        out.write(end);
        int crc = 0;
        for (byte b : data) {
            crc = crc16(crc, b);
        }
        crc = crc16(crc, end);
        out.write(crc & 0xFF);
        out.write(crc >> 8);
        return out.toByteArray();
    }

    static int crc16(int crc, byte b) {
        crc ^= b & 0xFF;
        for (int i = 0; i < 8; i++) {
            crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
        }
        return crc;
    }

    private void send(String mac, byte... data) {
        port.deviceResponse(mac, data);
    }
}
