package com.garrobex.scanners;

import static org.junit.Assert.*;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import com.garrobex.loggerlib.LoggerSinglton;
import com.garrobex.scanners.nf4.BasicTagInterface;
import com.garrobex.scanners.nf4.TagMifare1k;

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
            msgs.add(new Object[]{what, arg1, arg2, obj instanceof byte[] ? ((byte[]) obj).clone() : obj});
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

    static byte[] hex(String h) {
        return RfidScanner.hexStringToByteArray(h.replace(" ", ""));
    }

    static byte[] cat(byte[]... parts) {
        ByteArrayBuffer b = new ByteArrayBuffer(0);
        for (byte[] p : parts) b.append(p, 0, p.length);
        return b.toByteArray();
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

    @Test
    public void scanfobConfiguresOnAcksThenReadsStxEtxBarcode() {
        ScannerHandler h = handler("Scanfob 3002i", 1);
        assertEquals(16, h.getScannerType());
        assertEquals("\033WA\r", sink.sent());
        assertEquals(3, h.getMode());
        byte[] ack = {ScanfobScanner.ACK};
        assertEquals(List.of("12345"), feed(h, ack, ack, ack, ack, ack, ack, ack, "\u000212345\u0003".getBytes()));
        assertEquals("\033WA\r\033BE1\r\033SY\r\033SV\r\033AD05\r\033CR0\r\033TM0\r", sink.sent());
        assertEquals(1, sink.of(156).size());
        assertEquals(0, h.getMode());
    }

    @Test
    public void scanfobNakStopsConfigurationAndSilenceWakesScanner() {
        ScannerHandler h = handler("Scanfob 3002i", 1);
        feed(h, new byte[]{ScanfobScanner.NAK});
        assertEquals("\033WA\r", sink.sent());
        h.m_Scanner.noResponse();
        assertEquals("\033WA\r\r", sink.sent());
        feed(h, new byte[]{ScanfobScanner.ACK});
        assertEquals("\033WA\r\r\033BE1\r", sink.sent());
        assertEquals(0, sink.of(156).size());
    }

    ScannerHandler configuredUhf(ScannerParams p) {
        ScannerHandler h = handler("Scanfob UHF-01", 1);
        h.StartConfig(p);
        assertEquals("$:06000E\r\n", sink.sent().substring(sink.sent().length() - 10));
        feed(h, "$:0A00000E01\r\n".getBytes(), "$:06000000\r\n".getBytes(), "$:06000000\r\n".getBytes(), "$:06000000\r\n".getBytes());
        assertEquals(0, h.getMode());
        assertEquals(1, sink.of(156).size());
        return h;
    }

    @Test
    public void rfidReaderTagLineGivesEpc() {
        ScannerHandler h = configuredUhf(new ScannerParams());
        feed(h, "E2004233B802011990507F36\r\n".getBytes());
        assertEquals(List.of("E2004233B802011990507F36"), sink.posted());
        assertEquals("EPC", sink.of(201).get(0)[1]);
    }

    @Test
    public void rfidPostingFormatsAndByteOrder() {
        ScannerParams p = new ScannerParams();
        p.byteOrderPost = Constants.DATA_POSTING_BYTE_ORDER[1];
        ScannerHandler h = configuredUhf(p);
        feed(h, "A1B2C3\r\n".getBytes());
        p.byteOrderPost = Constants.DATA_POSTING_BYTE_ORDER[0];
        p.epc_posting_format = Constants.DATA_POSTING_FORMAT_LIST[2];
        ((RfidScanner) h.m_Scanner).setEpcPostingFormat(p.epc_posting_format);
        feed(h, "414243\r\n".getBytes());
        assertEquals(List.of("C3B2A1", "ABC"), sink.posted());
    }

    @Test
    public void writeEpcSendsWriteFrameAndReportsResult() {
        ScannerHandler h = handler("Scanfob UHF-01", 1);
        h.writeEPC("E2004233B802011990507F36");
        assertTrue(sink.sent().endsWith("$:12000E020102000404\r\n"));
        int before = sink.sent().length();
        feed(h, "$:06000000\r\n".getBytes());
        assertEquals("$:2400120AE2004233B802011990507F360000\r\n", sink.sent().substring(before));
        feed(h, "$:06000000\r\n".getBytes(), "$:06000000\r\n".getBytes());
        assertEquals(1, sink.of(127).get(0)[1]);
        assertEquals(0, h.getMode());
    }

    @Test
    public void avpReaderPostsEpcWithAntennaAndRssi() {
        ScannerHandler h = handler("idChamp-EUA 12", 2);
        assertEquals(24, h.getScannerType());
        feed(h, ScanfobQIDScanner.makePacket(7, ScanfobQIDScanner.NAME_INVENTORY,
                ScanfobQIDScanner.avp((short) 0x22, "Source_1\0".getBytes()),
                ScanfobQIDScanner.avp((short) 0x7A, new byte[]{0, 60}),
                ScanfobQIDScanner.avp((short) 0x11, hex("3000E200AA"))));
        Object[] m = sink.of(115).get(0);
        assertEquals("3000E200AA", new String((byte[]) m[3]));
        assertEquals(1, m[1]);
        assertEquals(60, m[2]);
    }

    @Test
    public void avpReaderWritesEpcAndAnswersConstantReadSwitch() {
        ScannerHandler h = handler("idChamp-EUA 12", 2);
        h.writeEPC("3000AABB");
        int before = sink.sent().length();
        assertTrue(sink.sent().endsWith(new String(hex("8001 0001 0014 0006 0001 0016 0008 004C 3000AABB"))));
        feed(h, ScanfobQIDScanner.makePacket(1, (short) 0x16, ScanfobQIDScanner.avp((short) 2, new byte[]{0, 0})));
        assertEquals(1, sink.of(127).get(0)[1]);
        h.setConstantReadLocal(false);
        assertEquals(new String(ScanfobQIDScanner.makePacket(0, ScanfobQIDScanner.NAME_ABORT)), sink.sent().substring(before));
        feed(h, ScanfobQIDScanner.makePacket(0, ScanfobQIDScanner.NAME_ABORT, ScanfobQIDScanner.avp((short) 2, new byte[]{0, 0})));
        assertEquals(0, sink.of(203).get(0)[1]);
    }

    static byte[] cfFrame(String body) {
        byte[] b = hex(body + "0000");
        return CFRu5103Scanner.applyCRC16(cat(new byte[]{(byte) (b.length)}, b));
    }

    @Test
    public void uhfInventoryFrameGivesEpcsBadCrcDroppedSplitFrameHeld() {
        ScannerHandler h = handler("idChamp Ultra-RSA", 2);
        assertEquals(102, h.getScannerType());
        assertTrue(RfidScanner.binToHex((byte[]) sink.of(103).get(0)[3]).startsWith("040021"));
        byte[] good = cfFrame("00 01 01 02 04 E2000001 02 AABB");
        byte[] bad = good.clone();
        bad[bad.length - 1] ^= 1;
        feed(h, bad, java.util.Arrays.copyOf(good, 6), java.util.Arrays.copyOfRange(good, 6, good.length));
        assertEquals(List.of("E2000001", "AABB"), sink.posted());
    }

    @Test
    public void uhfInventoryFrameOfTenTagsHasALengthByteAbove127() {
        ScannerHandler h = handler("idChamp Ultra-RSA", 2);
        StringBuilder body = new StringBuilder("00 01 01 0A");
        for (int i = 0; i < 10; i++) body.append(String.format(" 0C E2000000000000000000%04X", i));
        byte[] frame = cfFrame(body.toString());
        assertEquals((byte) 136, frame[0]);
        feed(h, java.util.Arrays.copyOf(frame, 100), java.util.Arrays.copyOfRange(frame, 100, frame.length));
        assertEquals(10, sink.posted().size());
        assertEquals("E20000000000000000000009", sink.posted().get(9));
    }

    @Test
    public void weighScaleFrameGivesWeight() {
        ScannerHandler h = handler("EziWeigh7", 2);
        String uuid = EziWeighScalesScanner.CHARACTERISTIC_WEIGHT_SCALE_MEASURE;
        h.attach_with_characteristic(buf(cat(uuid.getBytes(), hex("01 D2040000 000000000000 00000000"))));
        h.attach_with_characteristic(buf(cat(uuid.getBytes(), hex("00 D2040000 0000000000 01 00000000"))));
        h.attach_with_characteristic(buf(cat(uuid.getBytes(), hex("01 D2040000"))));
        assertEquals(List.of("123.40 lb", "61.70 kg (unstable)"), feed(h));
    }

    @Test
    public void scaleLineInPoundsIsPostedInKilograms() {
        ScannerHandler h = handler("Prime Scales PS-IN101", 1);
        assertEquals(List.of("ST,GS,  4.54kg", "OL,GS,  ------"), feed(h, "ST,GS,  10.0lb\r".getBytes(), "OL,GS,  ------\r".getBytes()));
        // a line cut short after its header is dropped; the next whole line is posted once
        assertEquals(List.of("ST,GS,  1.00kg"), feed(h, "ST,G".getBytes(), "ST,GS,  1.00kg\r".getBytes()));
    }

    @Test
    public void footSwitchPressIsPostedOnceAndLightsItsLed() {
        ScannerHandler h = handler("iRunt-4", 1);
        assertEquals(13, h.getScannerType());
        byte[] press = new byte[20];
        press[0] = 2;
        press[2] = 1;
        press[19] = 3;
        byte[] release = new byte[20];
        release[0] = 2;
        release[19] = 2;
        byte[] noise = press.clone();
        noise[19] = 9;
        assertEquals(List.of("2", "2"), feed(h, press, noise, press, release, press));
        byte[] leds = (byte[]) sink.of(103).get(1)[3];
        assertEquals(3, leds[0]);
        assertEquals(0x1E, leds[4]);
        int sum = 0;
        for (int i = 0; i < 19; i++) sum += leds[i] & 0xFF;
        assertEquals((byte) sum, leds[19]);
    }

    @Test
    public void idBlueStatusReplyEndsSetupAndGivesFirmware() {
        ScannerHandler h = handler("IDBLUE-1", 1);
        assertEquals(5, h.getScannerType());
        assertArrayEquals(hex("23000023"), (byte[]) sink.of(103).get(0)[3]); // GET_STATUS
        byte[] status = new byte[4 + 0x80]; // a 128-byte reply: its low length byte is 0x80
        status[0] = 0x23;
        status[2] = (byte) 0x80;
        status[5] = 3;
        status[6] = 4;
        status[7] = 5;
        for (int i = 0; i < status.length - 1; i++) status[status.length - 1] ^= status[i];
        feed(h, status);
        assertEquals(0, h.m_Scanner.m_iLastCmdSent);
        assertEquals("030405", sink.of(111).get(0)[3]);
    }

    @Test
    public void nfcWandTagDetectGivesUid() {
        ScannerHandler h = handler("vWand-0042", 1);
        byte[] ack = hex("0000FF00FF00");
        feed(h, ack, hex("0000FF02FED51516 00"), cat(ack, hex("0000FF0FF1D54B0101004400 07 04A1B2C3D4E5F6 00 00")));
        assertEquals(List.of("04A1B2C3D4E5F6"), sink.posted());
    }

    @Test
    public void deviceNamesGiveScannerTypes() {
        assertEquals(3, ScannerHandler.detectScannerType("Scanfob 2006-1234", false));
        assertEquals(21, ScannerHandler.detectScannerType("OPN2006_1234", true));
        assertEquals(6, ScannerHandler.detectScannerType("Scanfob UHF 1", false, 0));
        assertEquals(7, ScannerHandler.detectScannerType("Scanfob BB2 HF 1", false));
        assertEquals(26, ScannerHandler.detectScannerType("Scanfob 4000i", false));
        assertEquals(37, ScannerHandler.detectScannerType("idChamp NF4", true));
        assertEquals(103, ScannerHandler.detectScannerType("IDC-U5106-1", true));
        assertEquals(0, ScannerHandler.detectScannerType("Headset", false));
        assertEquals(0, ScannerHandler.detectScannerType(null, false));
        assertTrue(ScannerHandler.isDeviceRS3_SPP("idChamp RS3 SPP"));
        assertFalse(ScannerHandler.isDeviceRS3_SPP("idChamp RS3-BLE"));
        assertTrue(ScannerHandler.isDevicePosiTector("WiEx-1"));
        assertFalse(ScannerHandler.isDeviceScanfob("00:11:22:33:44:55"));
    }

    @Test
    public void rawIgnoreAndBatchModes() {
        ScannerHandler h = handler("KDC200", 1);
        h.setRawMode(true);
        assertEquals(List.of("AB\u0001"), feed(h, "AB\u0001".getBytes()));
        h.setRawMode(false);
        h.setIgnoreScanningMode(true);
        assertEquals(List.of(), feed(h, "X\r".getBytes()));
        h.setIgnoreScanningMode(false);
        ScannerParams p = new ScannerParams();
        p.batch_mode = true;
        p.autoclear_batch = true;
        h.StartConfig(p);
        assertEquals(List.of(), feed(h, "1\r2\r".getBytes()));
        h.startBatch();
        assertEquals(1, sink.of(41).size());
        assertEquals(List.of("1", "2"), h.getBatchBarcodes());
        assertEquals(List.of(), h.getBatchBarcodes());
    }

    @Test
    public void gpsGllSentenceGivesPosition() {
        ScannerHandler h = handler("BlueSnap GPS", 1);
        String pos = feed(h, "$GPGLL,4916.45,N,12311.12,W,225444,A\r\n".getBytes()).get(0);
        assertTrue(pos, pos.startsWith("POSITION: lat: 49.27") && pos.contains("lon: -123.18"));
    }

    @Test
    public void ndefMessageFoundInTagUserData() {
        ScannerHandler h = handler("Scanfob UHF-01", 1);
        RfidScanner r = (RfidScanner) h.m_Scanner;
        byte[] msg = new NdefMessage(NdefRecord.createUri("http://x.io")).toByteArray();
        String ud = RfidScanner.binToHex(cat(new byte[]{0, 3, (byte) msg.length}, msg, new byte[]{(byte) 0xFE}));
        assertEquals("http://x.io", r.formatNDEFMessageUserData(ud, 6).getRecords()[0].toUri().toString());
        assertNull(r.formatNDEFMessageUserData("0000FE00", 6));
        assertEquals("NDEF message NOT found", sink.of(123).get(0)[3]);
    }

    @Test
    public void mifareTrailerAccessBits() {
        TagMifare1k tag = new TagMifare1k(new BasicTagInterface() {
            public void sendMsgToParent(String msg) { }
            public int getCurrentTask() { return 0; }
            public void startTask(int task) { }
            public void clearMifareKeyMap() { }
            public void loadMifareKeyAForSector(int sector, int keyIndex) { }
        });
        tag.appendUserData(3, hex("FFFFFFFFFFFF FF078069 FFFFFFFFFFFF"));
        assertEquals(1, tag.getAccessBitsForBlock(3));
        assertEquals(0, tag.getAccessBitsForBlock(0));
        assertTrue(tag.writeAccessBitsForBlock(1, (byte) 4));
        assertEquals(4, tag.getAccessBitsForBlock(1));
        assertEquals(1, tag.getAccessBitsForBlock(3));
        assertEquals(0, tag.getAccessBitsForBlock(2));
    }

    static byte[] fsFrame(String body) {
        byte[] b = hex(body);
        int crc = FS900Scanner.calculateChecksum(b, b.length);
        return cat(b, new byte[]{(byte) (crc >> 8), (byte) crc});
    }

    @Test
    public void fs900SearchSendsCrcFrameAndSingleReadStopsAfterFirstTag() {
        assertEquals(0x1189, FS900Scanner.calculateChecksum(new short[]{1}));
        ScannerHandler h = handler("FS900-77", 1);
        h.StartRfidSearchTag(new ScannerParams());
        assertArrayEquals(fsFrame("C00301"), (byte[]) sink.of(103).get(0)[3]);
        byte[] badTag = fsFrame("011A0000 E2004233B802011990507F36 00000000000000000000");
        badTag[27] ^= 1;
        feed(h, fsFrame("C00300"), badTag, fsFrame("011A0000 E2004233B802011990507F36 00000000000000000000"));
        assertEquals(List.of("E2004233B802011990507F36"), sink.posted());
        assertArrayEquals(fsFrame("C102"), (byte[]) sink.of(103).get(1)[3]);
    }

    @Test
    public void framedReaderPacketIsCutFromNoise() {
        ScannerHandler h = handler("Socket CHS 7Ci", 1);
        assertEquals(15, h.getScannerType());
        assertEquals(List.of("ABC"), feed(h, hex("55 08F30000 01 414243 0D0A 09F3")));
        assertEquals(List.of(), feed(h, hex("0400")));
    }

    @Test
    public void blueSnapRtsLineNeedsItsSettingsAndStreamModeIsReported() {
        ScannerHandler h = handler("BlueSnap BLE RTS", 2);
        assertEquals(1, sink.of(181).size());
        h.setRTSline(BlueSnapRTSScanner.CMD_RTS_ENABLE, 0);
        assertEquals(BlueSnapRTSScanner.rts_flow_exception, sink.of(12).get(0)[3]);
        assertEquals(0, sink.of(103).size());
        h.attach_with_characteristic(buf(cat(BlueSnapRTSScanner.CHARACTERISTIC_TRUCONNECT_MODE_UUID.getBytes(), new byte[]{1})));
        feed(h);
        assertEquals(1, sink.of(180).get(0)[1]);
    }
}
