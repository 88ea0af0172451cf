/*
 * Drives a serial NFC reader by sending framed commands and reacting to its replies, one command
 * at a time, from a queue. Each command gets two replies: processCommandResponse first strips the
 * six-byte ACK, then hands the response frame to processStandardFrame. A tag-detect reply records
 * the UID and tag type, then either posts the UID, starts reading user data or starts writing it.
 * Block reads collect an NDEF message located by its TLV header, or raw blocks if that fails;
 * writes send four bytes per block. m_iBlock, m_Payload and the command queue carry state between
 * these calls, so each reply decides which command is queued next.
 */
package com.garrobex.scanners;

import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.text.format.Time;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Arrays;

public class VWandScanner extends RfidScanner {

    /**
     * These values do three jobs: they index CMD_DATA, they are the ids kept in the command queue,
     * and they are compared with m_iLastCmdSent to tell which reply has arrived.
     */
    protected static  final byte CMD_SET_NORMAL_MODE = 1;
    protected static  final byte CMD_TAG_DETECT = 2;
    protected static  final byte CMD_READ_MIFARE_16BYTES = 3;
    protected static  final byte CMD_READ_CLASSIC_16BYTES = 4;
    protected static  final byte CMD_AUTH_MIFARE_TAG = 5;
    protected static  final byte CMD_WRITE_MIFARE_4BYTES = 6;

    /**
     * Row 0 is empty so that each CMD_ constant can index its own row. Rows 1 and 2 are sent
     * unchanged by sendCommand. Rows 3 to 6 are only prefixes: the make* builders append block,
     * key, UID or data bytes to them and then wrap them with toInformationFrame.
     */
    private static final byte[][] CMD_DATA = {
            {}, // null command
            {0x55, 0x55, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, (byte)0xff, 0x03, (byte)0xfd, (byte)0xd4, 0x14, 0x01, 0x17}, // change to normal mode
            {0x00, 0x00, (byte)0xff, 0x04, (byte)0xfc, (byte)0xd4, 0x4a, 0x01, 0x00,(byte)0xe1, 0x00}, // tag detect once
            {(byte)0xd4, 0x40, 0x01, 0x30},    // read MIFARE block
            {(byte)0xd4, 0x40, 0x01, 0x00, (byte)0xb0, (byte)0x81},    // read MIFARE Classic 16 bytes
            {(byte)0xd4, 0x40, 0x01, 0x60}, // Authenticate block
            {(byte)0xd4, 0x40, 0x01, (byte)0xa2}, // write MIFARE block
    };


    /**
     * Static, so all instances share it. getTVLSize sets it as a side effect, and
     * processAsNdefPacket reads it right after the call to find where the NDEF bytes start.
     */
    private static int m_iTlvSizePosition;
    /**
     * False while the reply to the last command is still expected to begin with an ACK. True once
     * the ACK has been stripped and the response frame is awaited. Static, so all instances share
     * it.
     */
    private static boolean m_bRecAck;

    /**
     * Six 0xFF bytes, passed as the key in every authenticate command built by sendCommand.
     */
    private static final byte[] MIFARE_KEY_A={(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF};


    /**
     * UID of the most recent detected tag, taken from the tag-detect reply. Auth and read commands
     * append it or log it.
     */
    byte[] m_baUID=null;

    /**
     * Block number that the next read, write or authenticate command targets. Reads advance it by
     * four, writes by one, and tag detection or stopUserDataReading reset it.
     */
    private int m_iBlock = 3;
    /**
     * Payload length taken from the NDEF TLV header in the first data read. Block reads stop once
     * m_Payload reaches it.
     */
    private int m_iTlvSize = 0;
    /**
     * First block written by a write session, set by writeUserData and copied into m_iBlock when
     * the tag is detected.
     */
    private int m_iDataOffset = 0;

    /**
     * Text still waiting to be written. Each successful write reply removes its first four
     * characters.
     */
    private String m_strUserData;

    private int lastWrittenBlock = 0;

    /**
     * Hex form of the last UID. Reset to an empty string after a read session ends.
     */
    private String m_strLatestUID = "";
    /**
     * Time of the last stopUserDataReading call, in milliseconds. Used only to log how long ago it
     * was when a read fails.
     */
    private long   m_lLastUDTime = 0;

    /**
     * Collects tag bytes across several block reads. Replaced with a new buffer when a read
     * session starts.
     */
    private ByteArrayBuffer m_Payload=null;
    /**
     * True while reads are parsed as NDEF. Cleared when processNdef fails, so the same tag is read
     * again as raw blocks.
     */
    private boolean m_bNdefPacketProcessing = true;
    /**
     * Set by writeUserData and cleared by the next tag detection, which then starts the write
     * instead of a read.
     */
    protected boolean m_bWriteUserData = false;
    /**
     * Tag type from RfidScanner.getCardType. Type 2 gets plain read and write commands, type 1
     * gets an authenticate before each read, and any other type gets no read queued.
     */
    private int m_iTagType = 0;

    VWandScanner(String port, String name, ScannerCallbacks cb, int baudRate) {
        super(port, name, cb, baudRate);
        ScannerHandler.gLogger.putt("VWand scanner object created\n");

        m_iScannerType = 19;

    }



    /**
     * Maps the first byte of a URI record payload to the prefix text put in front of the rest of
     * the URI. Codes 0 to 0x23 have entries and any other code returns null. For example, code
     * 0x05 followed by the text 123 gives tel:123 in getURI.
     */
    private String convertUriPrefix(byte prefix) {
        if(prefix == 0x0)
            return "";
        else if(prefix == 0x1)
            return "http://www.";
        else if(prefix == 0x2)
            return "https://www.";
        else if(prefix == 0x3)
            return "http://";
        else if(prefix == 0x4)
            return "https://";

        else if(prefix == 0x5)
            return "tel:";
        else if(prefix == 0x6)
            return "mailto:";

        else if(prefix == 0x7)
            return "ftp://anonymous:anonymous@";
        else if(prefix == 0x8)
            return "ftp://ftp.";

        else if(prefix == 0x9)
            return "ftps://";
        else if(prefix == 0xA)
            return "sftp://";

        else if(prefix == 0xB)
            return "smb://";
        else if(prefix == 0xC)
            return "nfs://";

        else if(prefix == 0xD)
            return "ftp://";
        else if(prefix == 0xE)
            return "dav://";

        else if(prefix == 0xF)
            return "news:";
        else if(prefix == 0x10)
            return "telnet://";

        else if(prefix == 0x11)
            return "imap:";
        else if(prefix == 0x12)
            return "rtsp://";

        else if(prefix == 0x13)
            return "urn:";
        else if(prefix == 0x14)
            return "pop:";

        else if(prefix == 0x15)
            return "sip:";
        else if(prefix == 0x16)
            return "sips:";

        else if(prefix == 0x17)
            return "tftp:";
        else if(prefix == 0x18)
            return "btspp://";

        else if(prefix == 0x19)
            return "btl2cap://";
        else if(prefix == 0x1A)
            return "btgoep://";

        else if(prefix == 0x1B)
            return "tcpobex://";
        else if(prefix == 0x1C)
            return "irdaobex://";

        else if(prefix == 0x1D)
            return "file://";
        else if(prefix == 0x1E)
            return "urn:epc:id:";

        else if(prefix == 0x1F)
            return "urn:epc:tag:";
        else if(prefix == 0x20)
            return "urn:epc:pat:";

        else if(prefix == 0x21)
            return "urn:epc:raw:";
        else if(prefix == 0x22)
            return "urn:epc:";

        else if(prefix == 0x23)
            return "urn:nfc:";

        else return null;
    }

    /**
     * Used for absolute-URI records, whose whole payload is the URI, so it is decoded as UTF-8
     * with no prefix byte.
     */
    private String getAbsoluteURI(byte[] arr_temp){

        return new String(arr_temp, Charset.forName("UTF-8"));

    }


    /**
     * Writes two upper-case hex digits per byte, high nibble first, so 0x3A becomes '3','A'. The
     * output array is always twice the input length.
     */
    public static char[] getHexValue (byte buffer[])
    {
        final char[] hexArray = "0123456789ABCDEF".toCharArray();
        char[] hexChars = new char[buffer.length * 2];
        for ( int j = 0; j < buffer.length; j++ ) {
            int v = buffer[j] & 0xFF;
            // Masking v with 0xFF first keeps negative bytes from indexing outside the 16-entry
            // table.
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
            hexChars[j * 2] = hexArray[v >> 4];
        }
        return hexChars;
    }

    /**
     * Reads nr_byte bytes from offset as one big-endian number by turning them into hex text and
     * parsing that. For example, bytes 0x01 0x2C give "012C", which is 300. It throws when the
     * bytes would run past the end of the array.
     */
    public static int getIntegerValue (byte byteArray[], int nr_byte, int offset) throws Exception
    {
        int result = 0;

        byte temp [] = new byte[nr_byte];
        if(nr_byte + offset> byteArray.length)
            throw new Exception("Excess of bytes to read");
        else
        {
            System.arraycopy(byteArray, offset, temp, 0, nr_byte);
            String hexValue = new String(VWandScanner.getHexValue(temp));
            result = Integer.parseInt(hexValue, 16);
            // Only the low 16 bits are kept, so a four-byte read such as 0x00012C00 returns
            // 0x2C00.
            result &= 0xffff;
            return  result;

        }
    }


    /**
     * Walks TLV entries (tag byte, length byte, value) until it finds tag 0x03, and returns that
     * entry's length. It leaves m_iTlvSizePosition on the first value byte. Example: 01 03 A0 0C
     * 34 03 1E ... skips the first entry (3 + 2 = 5 bytes), finds 0x03 at index 5, and returns
     * 0x1E = 30 with position 7. With no 0x03 tag it returns 0.
     */
    public static int getTVLSize(byte byteArray[]){

        int result = 0;

        int i = 0;
        while(i < byteArray.length){
            if(byteArray[i] == 0x3){
                i = i + 1;
                if(i >= byteArray.length)
                    break;
                // A length byte other than 0xFF is the length itself. 0xFF means the next two
                // bytes hold the length.
                if(byteArray[i] != (byte)0xff){
                    result = byteArray[i] & 0xFF;
                    i += 1;
                }
                else{
                    i += 1;
                    try {
                        // If fewer than two bytes remain, the exception is only printed and the
                        // result stays 0, but i still moves past the two length bytes.
                        result = getIntegerValue(byteArray, 2, i);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    i+=2;
                }
                break;
            }
            // Stops before reading a length byte that lies past the end of the array.
            if(i + 1 >= byteArray.length)
                break;
            // Jumps over the tag byte, the length byte and the value to reach the next tag.
            i+=(byteArray[i+1] & 0xFF)+2;
        }
        m_iTlvSizePosition=i;
        return result;
    }

    /**
     * Convert to String the TEXT data
     * @param Record
     * @return the parsed data
     */
        private String getText(byte[] Record) {
        // A null payload returns null, which getRecordData turns into an empty line.
        if (Record == null) {
            return null;
        }

        try {
            // get the text encoding code
            byte[] payLoad = Record;
            // The status byte comes first: bit 7 selects UTF-8 or UTF-16, and the low six bits
            // give the length of the language code that follows. For example, 02 'e' 'n' 'H' 'i'
            // skips two language bytes and returns "Hi".
            byte textEncoding = payLoad[0];

            // Bit_7 = 1-->UTF-16 , Bit_7 = 0-->UTF-8
            String encodedTextFormat = ((textEncoding&128) == 0) ? "UTF-8" : "UTF-16";

            // get the language code
            int languageCodeLength = 0x3F &payLoad[0];//Other bits reserved and Should be zero.

            // get the final record payload as text
            String Data = new String(payLoad, languageCodeLength+1, payLoad.length - languageCodeLength - 1, encodedTextFormat);
            return Data;
        } catch (Exception e) {
            // Any decoding or bounds failure is printed and reported as null rather than thrown.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Convert to String the URI data
     * @param Record
     * @return the parsed data
     */
    private String getURI(byte[] Record) {
        // Everything after the prefix byte is decoded as UTF-8, and convertUriPrefix supplies the
        // text for the first byte.
        String arr = new String(Record, 1, Record.length-1, Charset.forName("UTF-8"));
        String total = convertUriPrefix(Record[0]) + arr;
        return total;
    }


    /**
     * Parses the gathered m_Payload as an NDEF message, posts the decoded text, and ends the
     * user-data progress and broadcast. It returns false only when the bytes do not parse, and
     * processStandardFrame then switches the tag to raw block reading.
     */
    private boolean processNdef(){

        ScannerHandler.gLogger.putt("processNdef\n");
        ScannerHandler.gLogger.putHex(m_Payload.toByteArray());

        try {

            // The parse needs the payload to hold exactly the message bytes. processAsNdefPacket
            // trims the last read to the TLV length for that reason.
            NdefMessage m = new NdefMessage(m_Payload.toByteArray());
            NdefRecord[] recs = m.getRecords();
            if(recs != null){

                ScannerHandler.gLogger.putt("detected Ndef records: %d\n", recs.length);
                String data = getRecordData(recs);
                // The license flag changes only what is logged; the real data is still posted
                // below.
                if(!isCurGenuine) {
                    ScannerHandler.gLogger.putt("uri: %s\n", "Unlicensed SDM.");
                }
                else {
                    ScannerHandler.gLogger.putt("uri: %s\n", data);
                }

                // The UID is formatted and followed by a comma here. Without the EPC option,
                // m_strTrueData keeps the value set when the read began, which
                // processStandardFrame resets to an empty string.
                if(m_bEpcPost) {
                    m_strTrueData = formatEPC_TID_CSNData(m_strLatestUID,
                                                          m_strEpcPostingFormat,
                                                          scan_params.byteOrderPost)+",";
                }
                // The format at index 2 of DATA_POSTING_FORMAT_LIST posts the decoded text as it
                // is. Every other format goes through formatUserData.
                if(!m_strUserDataPostingFormat.contentEquals(Constants.DATA_POSTING_FORMAT_LIST[2])){
                    m_strTrueData += formatUserData(data, m_strUserDataPostingFormat);
                }
                else{
                    m_strTrueData += data;
                }

                postData(m_strTrueData);
                // stop read UD session
                showProgress(false, null);

                // Sends the broadcast that ends the read session, marked as a success and carrying
                // the posted text.
                sendBcReadUserDataStop(true, m_strTrueData);


            }
            else{
                // No records: the read is ended as a failure, but the method still returns true,
                // so no raw-block retry follows.
                ScannerHandler.gLogger.putt("Ndef records not detected\n");
                // stop read UD session
                showProgress(false, null);
                sendBcReadUserDataStop(false, null);
            }


            return true;
        } catch (FormatException e) {
            // A malformed message is logged and reported as false to trigger raw block reading.
            ScannerHandler.gLogger.putt("unable to parse NDEF message: %s\n", e.toString());
            ScannerHandler.gLogger.putt("No NDEF messages\n");
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Wraps data as 00 FF, length, length check, data, data check. The length check makes length +
     * check equal 256, and the data check does the same for the byte sum. Example: data 01 02 03
     * gives 00 FF 03 FD 01 02 03 FA. The length is carried in a single byte.
     */
    public static byte[] toInformationFrame(byte[] data) {

        byte[] answer = null;

        int sum = 0;
        int length = data.length;
        int lcs = 256 - length;

        // Bytes are summed as signed values. Negative bytes differ from their unsigned value by a
        // multiple of 256, so the low byte of 256 - sum is the same as with unsigned sums.
        for(int i = 0; i < length; i++)
            sum += data[i];

        byte[] preamble = new byte[] {0x00, (byte)0xff, (byte)length, (byte)lcs};
        byte[] postamble = new byte[] {(byte)(256 - sum)};

        answer = new byte[preamble.length + data.length + postamble.length];

        System.arraycopy(preamble, 0, answer, 0, preamble.length);
        System.arraycopy(data, 0, answer, preamble.length, data.length);
        System.arraycopy(postamble, 0, answer, preamble.length + data.length, postamble.length);

        return answer;

    }

    /**
     * Joins the text of all records, each followed by a newline, except bcard external records,
     * which add Base64 with no newline. A null or empty array returns null, and other external
     * types add nothing.
     */
    String getRecordData(NdefRecord[] recs){

        String output = "";

        if(recs == null || recs.length < 1)
            return null;

        ScannerHandler.gLogger.putt("try to get record data\n");

        for (NdefRecord rec : recs) {

            ScannerHandler.gLogger.putt("TNF = %d\n",  rec.getTnf());

            // Well-known records are split by their RTD type: text, URI, or another type, which
            // adds only its type name and logs the payload length.
            if(rec.getTnf()== NdefRecord.TNF_WELL_KNOWN) {

                if (Arrays.equals(rec.getType(), NdefRecord.RTD_TEXT)) {
                    String text = getText(rec.getPayload());
                    output += (text != null ? text : "") + "\n";

                } else if (Arrays.equals(rec.getType(), NdefRecord.RTD_URI)) {
                    output += getURI(rec.getPayload()) + "\n";

                } else {
                    output += "DATA type: " + new String(rec.getType()) + "\n";
                    ScannerHandler.gLogger.putt("Found KNOWN DATA: %s, length: %d\n", new String(rec.getType()), rec.getPayload().length);
                }
            }
            else if(rec.getTnf()== NdefRecord.TNF_ABSOLUTE_URI) {

                output += getAbsoluteURI(rec.getPayload()) + "\n";
            }
            else if(rec.getTnf()== NdefRecord.TNF_EXTERNAL_TYPE) {
                try {
                    // The type is compared as UTF-8 text, ignoring case, against the single
                    // external type handled here.
                    if(new String(rec.getType(), "UTF-8").equalsIgnoreCase("bcard.net:bcard")) {
                        byte[] bcardData = rec.getPayload();
                        ScannerHandler.gLogger.putt(
                                "Found BCARD DATA length: %d\n",
                                bcardData.length);
                        // NO_WRAP keeps the Base64 on one line so the posted string has no line
                        // breaks inside it.
                        output += Base64.encodeToString(bcardData, Base64.NO_WRAP);
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

            }
            else{
                // Any other TNF adds a fixed placeholder line instead of payload bytes.
                output+= "UNKNOWN DATA\n";
            }

        }

        return output;
    }

    /**
     * Builds the authenticate command: the CMD_DATA prefix, then the block number, the six-byte
     * key and the tag UID, all framed by toInformationFrame. It does not change state; the caller
     * supplies the block and UID.
     */
    protected byte[] makeMifareAuthSectorCmd(int iBlock, byte[] bKeyA, byte[] uid){

        byte [] b;

        ByteArrayBuffer baBuf = new ByteArrayBuffer(1);

        ScannerHandler.gLogger.putt("makeMifareAuthSectorCmd for block: %d\n", iBlock);
        ScannerHandler.gLogger.putHex(uid);

        b = CMD_DATA[CMD_AUTH_MIFARE_TAG];
        baBuf.append(b, 0, b.length);


        // The block number is formatted as two hex digits and turned back into bytes by
        // RfidScanner.asciiToHex, so block 4 becomes the text "04" before conversion.
        b = RfidScanner.asciiToHex(String.format("%02x", iBlock));

        baBuf.append(b, 0, b.length);
        // The key must come before the UID; the order of the appends sets the layout of the
        // command.
        baBuf.append(bKeyA, 0, bKeyA.length);
        baBuf.append(uid, 0, uid.length);

        b = baBuf.toByteArray();
        b = toInformationFrame(b);

        return b;

    }

    /**
     * Builds the classic read command. The UID is only logged and is not part of the command.
     */
    protected byte[] makeMifareClassicReadBlockCmd(int iBlock, byte[] uid){

        byte [] b;

        ByteArrayBuffer baBuf = new ByteArrayBuffer(1);
        ScannerHandler.gLogger.putt("makeMifareClassicReadBlockCmd for block: %d\n", iBlock);
        ScannerHandler.gLogger.putHex(uid);

        b = CMD_DATA[CMD_READ_CLASSIC_16BYTES];
        baBuf.append(b, 0, b.length);


        // Two hex pairs, the block number and then 0x10. For block 4 the text is "0410" before
        // conversion.
        b = RfidScanner.asciiToHex(String.format("%02X%02X", iBlock, 0x10));

        baBuf.append(b, 0, b.length);


        b = baBuf.toByteArray();

        b = toInformationFrame(b);

        return b;

    }

    /**
     * Builds the read command sent for both tag types. Each reply gives the block data that
     * processAsNdefPacket or processAsDefaultPacket consume.
     */
    protected byte[] makeMifareReadBlockCmd(int iBlock, byte[] uid){

        byte [] b;

        ByteArrayBuffer baBuf = new ByteArrayBuffer(1);
        ScannerHandler.gLogger.putt("makeMifareReadBlockCmd for block: %d\n", iBlock);
        ScannerHandler.gLogger.putHex(uid);

        b = CMD_DATA[CMD_READ_MIFARE_16BYTES];
        baBuf.append(b, 0, b.length);


        // Only the block number follows the prefix. The UID passed in is logged but not sent.
        b = RfidScanner.asciiToHex(String.format("%02x", iBlock));

        baBuf.append(b, 0, b.length);


        b = baBuf.toByteArray();

        b = toInformationFrame(b);

        return b;

    }

    /**
     * Builds a write command for one block holding the first four bytes of data.
     */
    protected byte[] makeMifareWrite4BytesCmd(int iBlock, byte[] data){

        byte [] b;

        ByteArrayBuffer baBuf = new ByteArrayBuffer(1);
        ScannerHandler.gLogger.putt("makeMifareWrite4BytesCmd for block: %d\n", iBlock);
        ScannerHandler.gLogger.putHex(data);

        b = CMD_DATA[CMD_WRITE_MIFARE_4BYTES];
        baBuf.append(b, 0, b.length);


        b = RfidScanner.asciiToHex(String.format("%02x", iBlock));

        baBuf.append(b, 0, b.length);


        // Data past four bytes is left for later writes. For example, "ABCDEF" sends "ABCD", and
        // the write reply handler removes those four characters before the next write.
        int iLen = data.length<=4?data.length:4;

        baBuf.append(data, 0, iLen);

        b = baBuf.toByteArray();

        b = toInformationFrame(b);

        return b;
    }



    /**
     * Formats the UID with the given posting format and byte order before posting it. Tag
     * detection uses this when neither user data nor TID posting is enabled.
     */
    protected void postData(String csnData, String postingFormat){
        String postStr = formatEPC_TID_CSNData(csnData, postingFormat, scan_params.byteOrderPost);
        postData(postStr);
    }




    /*
    ACK - 00 00 FF 00 FF 00
     */

    boolean processAck(){

        // Returns true only when the buffer starts with the six ACK bytes. Those bytes are then
        // removed, so anything received after them stays in m_strSavedData for the response-frame
        // step.
        boolean bRet = false;

        ScannerHandler.gLogger.putt("processACK:");
        ScannerHandler.gLogger.putHex(m_strSavedData.toByteArray());

        // byteAt's result is compared as an int, so this test is against the value 255.
        if(m_strSavedData.byteAt(0)==0xFF){

            byte[] ackEnd = new byte[] {0x00, 0x00, (byte)0xFF, 0x00, (byte)0xFF, 0x00};
            boolean bEqual = true;

            for(int i = 0; i < 6; i++){

                if(m_strSavedData.byteAt(i) != ackEnd[i]){

                    ScannerHandler.gLogger.putt("byte %d is wrong %d != %d\n", i, m_strSavedData.byteAt(i), ackEnd[i]);

                    bEqual = false;
                }
            }

            if(!bEqual) {
                ScannerHandler.gLogger.putt("Wrong ACK:");
                ScannerHandler.gLogger.putHex(m_strSavedData.toByteArray());
            }
            else{
                ScannerHandler.gLogger.putt("ACK detected\n");
                // The buffer is rebuilt from the bytes after the ACK instead of being cleared,
                // because the response frame may already have arrived behind it.
                byte[] temp = new byte[m_strSavedData.length() - 6];
                System.arraycopy(m_strSavedData.toByteArray(), 6, temp, 0, m_strSavedData.length() - 6);
                m_strSavedData.clear();
                m_strSavedData.append(temp, 0, temp.length);
                bRet = true;
            }

        }
        else{

            boolean bEqual = true;
            int i =0;
            byte[] ack = new byte[] {0x00, 0x00, (byte)0xFF, 0x00, (byte)0xFF, 0x00};

            // Fewer than six bytes cannot hold the ACK, so the match is failed without reading
            // past the end.
            if(m_strSavedData.length() < 6)
                bEqual = false;
            else{

                // All six bytes are checked even after a mismatch, so every wrong byte is logged.
                for(i = 0; i < 6; i++){

                    if(m_strSavedData.byteAt(i) != ack[i]){

                        ScannerHandler.gLogger.putt("byte %d is wrong %d != %d\n", i, m_strSavedData.byteAt(i), ack[i]);

                        bEqual = false;
                    }
                }
            }

            if(!bEqual) {
                ScannerHandler.gLogger.putt("Wrong ACK:");
                ScannerHandler.gLogger.putHex(m_strSavedData.toByteArray());
            }
            else{
                ScannerHandler.gLogger.putt("ACK detected\n");
                byte[] temp = new byte[m_strSavedData.length() - 6];
                System.arraycopy(m_strSavedData.toByteArray(), 6, temp, 0, m_strSavedData.length() - 6);
                m_strSavedData.clear();
                m_strSavedData.append(temp, 0, temp.length);
                bRet = true;
            }
        }


        return bRet;

    }

    /**
     * Handles a block read once NDEF parsing has failed. It stores the raw bytes and keeps
     * reading; the session ends only when a read comes back with a non-zero status, which is
     * handled in processStandardFrame.
     */
    protected boolean processAsDefaultPacket(ByteArrayBuffer m_strSavedData){

        ScannerHandler.gLogger.putt("processAsDefaultPacket\n");

        // At most 16 bytes are kept from each reply, even when the reply holds more.
        m_Payload.append(m_strSavedData.toByteArray(), 0, Math.min(16, m_strSavedData.length()));
        // Keeps the block number in step with the 16 bytes taken per read, four units per read.
        m_iBlock += 4;


        // The queue is cleared so that the next command sent is the read (or authenticate) for the
        // new block.
        m_lstCommands.clear();

        if(m_iTagType == 2){
            putCommand(CMD_READ_MIFARE_16BYTES);
        }
        else if(m_iTagType == 1){
            putCommand(CMD_AUTH_MIFARE_TAG);
        }

        return true;

    }

    /**
     * Builds the NDEF message over several reads. For example, with m_iBlock at 3, the first reply
     * is not stored and m_iBlock becomes 4. The next reply is searched for the TLV: if it starts
     * 03 1E, the size is 30 and 14 bytes are kept. The read at block 8 adds 16 bytes, giving 30,
     * so processNdef runs.
     */
    protected boolean processAsNdefPacket(ByteArrayBuffer m_strSavedData ){

        ScannerHandler.gLogger.putt("processAsNdefPacket\n");

        if(m_iBlock == 4){

            // The TLV header is only searched for in the reply for block 4. Later replies are
            // treated as continuation bytes.
            m_iTlvSize = getTVLSize(m_strSavedData.toByteArray());
            ScannerHandler.gLogger.putt("TLV size: %d at position: %d\n", m_iTlvSize, m_iTlvSizePosition - 1);

            // Only the bytes after the length field belong to the message, so the TLV header and
            // anything before it are skipped.
            if(m_iTlvSize > 0 && m_iTlvSizePosition <= m_strSavedData.length())
                m_Payload.append(m_strSavedData.toByteArray(), m_iTlvSizePosition, m_strSavedData.length() - m_iTlvSizePosition);

            // The next read starts four blocks on, right after the 16 bytes just received.
            m_iBlock = 8;

        }
        else if(m_iBlock > 4){
            // When fewer than 16 bytes are missing, the last read is trimmed so that bytes after
            // the message do not reach the NDEF parser.
            int iRemaining = m_iTlvSize - m_Payload.length();
            if(iRemaining < 16){
                m_Payload.append(m_strSavedData.toByteArray(), 0, Math.max(0, Math.min(iRemaining, m_strSavedData.length())));
            }
            else{
                m_Payload.append(m_strSavedData.toByteArray(), 0, m_strSavedData.length());
            }

            m_iBlock += 4;
        }

        // Moves the first read in a session from block 3 on to 4 without storing its data.
        if(m_iBlock < 4)
            m_iBlock++;

        ScannerHandler.gLogger.putt("Received Payload length: %d\n", m_Payload.length());

        // Reading continues while the TLV size is known and not yet reached, or while the TLV
        // block has not been read. Otherwise processNdef is tried on what was gathered, including
        // an empty payload when no TLV was found.
        if(((m_iTlvSize > 0)  && (m_Payload.length() < m_iTlvSize || m_Payload.length() == 0)) || m_iBlock < 5){

            m_lstCommands.clear();

            if(m_iTagType == 2){
                putCommand(CMD_READ_MIFARE_16BYTES);
            }
            else if(m_iTagType == 1){
                putCommand(CMD_AUTH_MIFARE_TAG);
            }
        }
        else{

            ScannerHandler.gLogger.putt("full payload received\n");

            boolean bRes = processNdef();
            if(bRes) {

                // After a successful parse, tag detection is queued again and the UID is
                // forgotten, so the next detection starts a new session.
                stopUserDataReading();
                m_strLatestUID = "";
            }

            return bRes;

        }

        return true;
    }




    /**
     * Each reader command gets two replies. While m_bRecAck is false, the data is checked as an
     * ACK. After that it is checked as a response frame. Only after a frame has been processed is
     * the next queued command sent, or finishMode called when the queue is empty.
     */
    @Override
    protected boolean processCommandResponse(ByteArrayBuffer m_strSavedData){

        // The base class result is kept unless a branch below sets it to true.
        boolean bRes = super.processCommandResponse(m_strSavedData);

        ScannerHandler.gLogger.putt( "vWand.processCommandResponse\n" );

        switch(m_iLastCmdSent){

            case CMD_SET_NORMAL_MODE:
            case CMD_TAG_DETECT:
            case CMD_READ_MIFARE_16BYTES:
            case CMD_READ_CLASSIC_16BYTES:
            case CMD_AUTH_MIFARE_TAG:
            case CMD_WRITE_MIFARE_4BYTES:
            {
                // An accepted ACK sets m_bRecAck, which blocks sending another command until the
                // response frame has been handled.
                if(!m_bRecAck){

                    if(processAck()) {
                        m_bRecAck = true;
                        bRes = true;
                    }

                }
                else{

                    // processStandardFrame returns false while the frame is incomplete, so
                    // m_bRecAck stays true and later data is added to the same frame.
                    if(processStandardFrame()) {
                        m_bRecAck = false;
                        bRes = true;
                    }
                }
            }

            break;
        }

        // Only when a whole exchange has finished may the next command go out, so the reader never
        // has two commands in flight.
        if(bRes && !m_bRecAck){

            int iCmd = getNextCommand();

            if(iCmd > -1) {

                sendCommand(iCmd);
            }
            else {
                // An empty queue ends the mode through the base class.
                finishMode();
            }
        }


        return bRes;
    }

    /**
     * Returns processStandardFrame's result unchanged.
     */
    boolean processSetModeCommand(){

        if(processStandardFrame()) {
            return true;
        }
        else
                return false;
    }





    /**
     * Parses one complete response frame from m_strSavedData, acts on it, and clears the buffer.
     * It returns false while the frame is shorter than its stated length, and for extended frames,
     * which are only logged.
     */
    boolean processStandardFrame(){

        boolean bRet = false;

        ScannerHandler.gLogger.putt("processStandardFrame:");
        ScannerHandler.gLogger.putHex(m_strSavedData.toByteArray());

        String stStr = new String(m_strSavedData.toByteArray());


        // Eight bytes is the least needed to read the header and the response code.
        if(m_strSavedData.length() >= 8){

            byte preamble = (byte)m_strSavedData.byteAt(0);

            // Byte 3 holds the data length. The data starts at byte 5, after three header bytes,
            // the length byte and the length check byte.
            int len = m_strSavedData.byteAt(3);

            // A length byte of 0xFF marks an extended frame, whose length is in bytes 5 and 6.
            // Such a frame is logged but never processed or cleared.
            if(len == 0xff){
                ScannerHandler.gLogger.putt("extended frame detected\n");

                len = m_strSavedData.byteAt(5) << 8;
                len |= m_strSavedData.byteAt(6);
                ScannerHandler.gLogger.putt("length %d\n",  len);

                if(m_strSavedData.length() >= len + 10){
                    ScannerHandler.gLogger.putt("full extended frame detected\n");
                }
            }
            else{
                ScannerHandler.gLogger.putt("normal frame detected\n");
                ScannerHandler.gLogger.putt("length %d\n",  len);

                // The frame is complete once the five header bytes, len data bytes and two
                // trailing bytes are present. For len 4 that is 11 bytes.
                if(m_strSavedData.length() >= len + 7){

                    ScannerHandler.gLogger.putt("full normal frame detected\n");

                    byte cmd = 0;

                    ByteArrayBuffer baBuf = new ByteArrayBuffer(2);

                    // Only the len data bytes are copied, so byteAt(1) below is the response code
                    // and byteAt(2) is the first result byte.
                    baBuf.append(m_strSavedData.toByteArray(), 5, len);

                    cmd = (byte)baBuf.byteAt(1);

                    ScannerHandler.gLogger.putt("response for command %02X received\n", baBuf.byteAt(1));

                    switch(cmd){
                        case (byte)0x4b:{
                            ScannerHandler.gLogger.putt("have response for tag detect command\n");

                            // The tag-detect reply is read at fixed offsets: ATQA in bytes 9 and
                            // 10, SAK in byte 11, UID length in byte 12 and the UID from byte 13.
                            if((len - 2)> 0 && m_strSavedData.length() > 12){

                                byte atqa1 = (byte)(m_strSavedData.byteAt(9) & 0xff);
                                byte atqa2 = (byte)(m_strSavedData.byteAt(10) & 0xff);

                                byte[] atqa = new byte[]{atqa1, atqa2};

                                byte sak1=   (byte)(m_strSavedData.byteAt(11) & 0xff) ;

                                int nfcid_len =  m_strSavedData.byteAt(12);

                                // A UID length that is negative or runs past the buffer is
                                // rejected before the array is allocated.
                                if(nfcid_len < 0 || 13 + nfcid_len > m_strSavedData.length()){
                                    ScannerHandler.gLogger.putt("wrong UID length: %d\n", nfcid_len);
                                    break;
                                }

                                m_baUID = new byte[nfcid_len];
                                m_bNdefPacketProcessing = true; //At next read request, read as NDEF

                                System.arraycopy(m_strSavedData.toByteArray(), 13, m_baUID, 0, nfcid_len);

                                m_strLatestUID = RfidScanner.binToHex(m_baUID);

                                // The tag type decides which read or write commands are queued
                                // from here on.
                                m_iTagType = RfidScanner.getCardType(atqa, sak1 , null, m_baUID);

                                ScannerHandler.gLogger.putt("UID (%d):", nfcid_len);
                                ScannerHandler.gLogger.putHex(m_baUID);

                                ScannerHandler.gLogger.putt("tag type detected: %d\n", m_iTagType);

                                // A pending write takes priority over posting or reading. The flag
                                // is cleared so that only one detection starts the write.
                                if(m_bWriteUserData) {
                                    ScannerHandler.gLogger.putt("Write user data is enabled\n");
                                    showProgress(false, null);
                                    showProgress(true, "Writing user data...");
                                    m_bWriteUserData = false;
                                    m_strTrueData = "";

                                    // Writing starts at the block offset given to writeUserData.
                                    m_iBlock = m_iDataOffset;

                                    // Clearing the queue removes the tag-detect command that
                                    // sendCommand re-queued. Only type 2 gets a write queued; for
                                    // other types the queue stays empty.
                                    m_lstCommands.clear();
                                    if(m_iTagType == 2){
                                        putCommand(CMD_WRITE_MIFARE_4BYTES);
                                    }

                                }
                                else {
                                    // Without user-data or TID posting the UID is posted at once.
                                    // With only TID posting, nothing is posted here.
                                    if(!m_bUserDataPost && !m_bTidPost) {
                                        postData(m_strLatestUID, m_strEpcPostingFormat);
                                    }
                                    else if (m_bUserDataPost) {

                                        sendBcReadUserDataStart();
                                        showProgress(true, "Reading user data...");
                                        ScannerHandler.gLogger.putt("try to read user's data\n");
                                        // A new read session starts with an empty payload and at
                                        // block 3, the value processAsNdefPacket expects for its
                                        // first step.
                                        m_Payload = new ByteArrayBuffer(1);
                                        m_strTrueData = "";
                                        m_iBlock = 3;
                                        m_lstCommands.clear();

                                        // Type 1 tags are authenticated first, and the auth reply
                                        // queues the read. Other types get no command and the
                                        // progress display is closed.
                                        if (m_iTagType == 2) {
                                            putCommand(CMD_READ_MIFARE_16BYTES);
                                        } else if (m_iTagType == 1) {
                                            putCommand(CMD_AUTH_MIFARE_TAG);
                                        }
                                        else
                                            showProgress(false, null);
                                    }
                                }
                            }

                        }
                        break;

                        // Data and status replies: byte 2 of the data is the status, and the
                        // command stored in m_iLastCmdSent tells which reply this is.
                        case 0x41:{

                            byte status =(byte)baBuf.byteAt(2);

                            if(m_iLastCmdSent == CMD_READ_MIFARE_16BYTES){

                                ByteArrayBuffer blockData = new ByteArrayBuffer(1);
                                // Block bytes follow the response code and the status, so len - 3
                                // bytes are taken from index 3.
                                blockData.append(baBuf.toByteArray(), 3, len - 3);

                                ScannerHandler.gLogger.putt("have response for read user block command\n");
                                ScannerHandler.gLogger.putt("Status: %02X\n", status);

                                if(status == 0){

                                    // A false result means the bytes were not an NDEF message. The
                                    // branch below then restarts at block 4 in raw mode.
                                    if (m_bNdefPacketProcessing) {

                                        boolean bRes = processAsNdefPacket(blockData);

                                        if (!bRes) {

                                            m_bNdefPacketProcessing = false;
                                            // we have not NDEF records. switch to normal packet processing.
                                            m_iBlock = 4;
                                            m_Payload.clear();
                                            m_lstCommands.clear();

                                            if (m_iTagType == 2) {
                                                putCommand(CMD_READ_MIFARE_16BYTES);
                                            } else if (m_iTagType == 1) {
                                                putCommand(CMD_AUTH_MIFARE_TAG);
                                            }

                                        }

                                    } else {

                                        // In raw mode every successful read only adds to the
                                        // payload, and the session ends through the non-zero
                                        // status path below.
                                        processAsDefaultPacket(blockData);

                                    }
                                }
                                else{
                                    ScannerHandler.gLogger.putt("status is not OK\n");

                                    // stop read UD session
                                    showProgress(false, null);
                                    sendBcReadUserDataStop(false, null);

                                    Time time = new Time();
                                    time.setToNow();
                                    // Seconds since the last stopUserDataReading call, used only
                                    // in the log line.
                                    long lTime = (time.toMillis(false)-m_lLastUDTime)/1000;

                                    ScannerHandler.gLogger.putt("last UD read was %d sec ago:\n", lTime);

                                    // This queues tag detection again and resets m_iBlock to 4.
                                    stopUserDataReading();

                                    // Only status 0x13 posts what was gathered. Any other non-zero
                                    // status ends the session with nothing posted.
                                    if(status == 0x13) {
                                        if (m_bEpcPost) {
                                            m_strTrueData = formatEPC_TID_CSNData(m_strLatestUID,
                                                                                  m_strEpcPostingFormat,
                                                                                  scan_params.byteOrderPost)+",";
                                        }
                                        // Raw-mode bytes are posted as hex for the format at index
                                        // 1 of DATA_POSTING_FORMAT_LIST, and through
                                        // formatUserData for every other format.
                                        if (!m_bNdefPacketProcessing) {
                                            if (m_Payload.length() > 0) {
                                                if(m_strUserDataPostingFormat.contentEquals(Constants.DATA_POSTING_FORMAT_LIST[1])){

                                                    m_strTrueData += RfidScanner.binToHex(m_Payload.toByteArray());
                                                } else {
                                                    String userData = new String(m_Payload.toByteArray());
                                                    m_strTrueData += formatUserData(userData,
                                                                                    m_strUserDataPostingFormat);
                                                }
                                            }
                                        }

                                        // Nothing is posted when there is no EPC prefix and no raw
                                        // data.
                                        if (m_strTrueData.length() > 0) {
                                            postData(m_strTrueData);
                                            showProgress(false, null);
                                            sendBcReadUserDataStop(true, m_strTrueData);
                                        }

                                    }
                                    m_strLatestUID = "";
                                }
                            }

                            // After authentication, a read of the same m_iBlock is queued,
                            // replacing whatever was queued before.
                            if(m_iLastCmdSent ==CMD_AUTH_MIFARE_TAG){

                                ScannerHandler.gLogger.putt("have response for authenticate block command\n");

                                sendBcReadUserDataStart();
                                showProgress(true, "Reading user data...");


                                ScannerHandler.gLogger.putt("try to read user's data\n");
                                m_Payload = new ByteArrayBuffer(1);
                                m_strTrueData = "";
                                m_lstCommands.clear();
                                putCommand(CMD_READ_MIFARE_16BYTES);

                            }

                            // Classic read replies are only logged; they change no state.
                            if(m_iLastCmdSent ==CMD_READ_CLASSIC_16BYTES){

                                ScannerHandler.gLogger.putt("have response for read user Classic block command\n");
                                ScannerHandler.gLogger.putt("Status: %02X\n", status);

                            }

                            // Each successful write removes the four characters just sent and
                            // queues the next block. For example, "ABCDEFGH" at offset 4 writes
                            // "ABCD" to block 4 and "EFGH" to block 5.
                            if(m_iLastCmdSent == CMD_WRITE_MIFARE_4BYTES){

                                ScannerHandler.gLogger.putt("have response for write 4 bytes mifare command\n");
                                ScannerHandler.gLogger.putt("Status: %02X\n", status);

                                if(status == 0){

                                    // Text of three characters or fewer was sent whole by the last
                                    // write, so nothing is left.
                                    if(m_strUserData.length() > 3) {
                                        m_strUserData = m_strUserData.substring(4);
                                    }
                                    else
                                        m_strUserData = "";

                                    if(m_strUserData.length() > 0){
                                        putCommand(CMD_WRITE_MIFARE_4BYTES);
                                        // The block is advanced after queuing, which still comes
                                        // before sendCommand builds the next write from m_iBlock.
                                        m_iBlock++;
                                    }
                                    else {
                                        showProgress(false, null);
                                        showToast("User data written OK.");
                                    }


                                }
                                else{
                                    // A failed write stops the sequence: nothing more is queued
                                    // and the status code is shown.
                                    showProgress(false, null);
                                    showToast(String.format("Could not write User data block\nError code: %d", status));
                                }
                            }

                        }
                        break;

                        default:{

                            // An unknown response code ends any read session as a failure, but the
                            // frame is still cleared below.
                            ScannerHandler.gLogger.putt("undefined command\n");
                            // stop read UD session
                            showProgress(false, null);
                            sendBcReadUserDataStop(false, null);

                        }

                        break;
                    }

                    // The whole buffer is cleared, including any bytes received after this frame.
                    m_strSavedData.clear();
                    bRet = true;

                } // full normal frame
            }

        }


        return bRet;
    }

    /**
     * Sends a command: the reset of m_bRecAck means its first reply will be checked as an ACK.
     * Commands 3 to 6 are built from the current m_iBlock, m_baUID and m_strUserData, so those
     * must be set before the command is sent.
     */
    @Override
    protected void sendCommand(final int cmd){

        ScannerHandler.gLogger.putt("VWandScanner.sendCommand: %d\n", cmd);
        super.sendCommand(cmd);

        // Commands 1 and 2 are sent with their CMD_DATA bytes as they are. The other cases replace
        // them with a framed command.
        byte[] dataToSend = CMD_DATA[cmd];

        m_bRecAck = false;

        switch(cmd){

            case CMD_SET_NORMAL_MODE:
                break;

            case CMD_TAG_DETECT:
                // Tag detection queues itself again, so the reader keeps polling until a reply
                // handler clears the queue and puts other commands in its place.
                putCommand(CMD_TAG_DETECT);
                break;

            case CMD_READ_CLASSIC_16BYTES:
                dataToSend = makeMifareClassicReadBlockCmd(m_iBlock, m_baUID);
                break;

            case CMD_READ_MIFARE_16BYTES:
                dataToSend = makeMifareReadBlockCmd(m_iBlock, m_baUID);
                break;

            case CMD_WRITE_MIFARE_4BYTES:
                // Only the first four bytes of the remaining text are sent, and the write reply
                // handler then removes them.
                dataToSend = makeMifareWrite4BytesCmd(m_iBlock, m_strUserData.getBytes());
                break;

            case CMD_AUTH_MIFARE_TAG:
                dataToSend = makeMifareAuthSectorCmd(m_iBlock, MIFARE_KEY_A, m_baUID);
                break;

            default:
                break;

        }

        // A command id with no case is sent as its raw CMD_DATA row.
        sendData(dataToSend);
    }

    /**
     * Starts the reader: normal mode is sent now, and the queued tag detection follows once normal
     * mode's ACK and response have been handled.
     */
    @Override
    public void startConfig(){
        super.startConfig();

        putCommand(CMD_TAG_DETECT);
        sendCommand(CMD_SET_NORMAL_MODE);

    }

    /**
     * Ends a read session: records the time, sets m_iBlock to 4 and leaves tag detection as the
     * only queued command, so polling resumes.
     */
    protected void stopUserDataReading(){
        ScannerHandler.gLogger.putt("stopUserDataReading\n");
        // stop read UD session
        showProgress(false, null);
        Time time = new Time();
        time.setToNow();
        m_lLastUDTime = time.toMillis(false);

        m_iBlock = 4;
        m_lstCommands.clear();

        // Tag detection resets m_iBlock to 3 for a new read session, so the value of 4 set above
        // matters only until then.
        putCommand(CMD_TAG_DETECT);
    }

    /**
     * Starts a write: it stores the text and the start block, sets the write flag and sends tag
     * detection. The write begins when the detection reply arrives.
     */
    public void writeUserData(String hex, int iDataOffset){

        m_iDataOffset = iDataOffset;
        // The hex string is converted with RfidScanner.hexToAscii, and the write commands send the
        // converted text four bytes at a time.
        m_strUserData = RfidScanner.hexToAscii(hex);

        ScannerHandler.gLogger.putt("VWandScanner.writeUserData: %s\n", m_strUserData);
        m_bWriteUserData = true;
        lastWrittenBlock = 0;
        sendCommand(CMD_TAG_DETECT);
        // The queue is cleared after sending because sendCommand re-queues tag detection, and the
        // write must not be preceded by another detection.
        m_lstCommands.clear();
    }

}
