/*
 * Turns raw NDEF bytes into an Android NdefRecord and renders a record as display text.
 * parseNDEFMessage builds an NdefMessage from the bytes, then logs and returns only its first
 * record. getRecordData chooses a decoding by the record's TNF and type: getText for well-known
 * text records, getURI for well-known URI records, getAbsoluteURI for absolute-URI records, and a
 * plain byte-to-string conversion for the rest. Every method is static and no state is shared
 * between calls.
 */
package com.garrobex.scanners.utils;

import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import com.garrobex.scanners.ScannerHandler;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class NDEFMessageParser {
    /**
     * Maps the URI identifier code, the first payload byte of a well-known URI record, to its
     * prefix text. Code 0x00 gives the empty string. Any byte outside 0x00..0x23, including
     * negative bytes from 0x80 up, returns null.
     */
    private static String convertUriPrefix( byte URIType ) {
        String ret = "";

        if( URIType == 0x00 )
            ret = ret;
        else if( URIType == 0x01 )
            ret = "http://www.";
        else if( URIType == 0x02 )
            ret = "https://www.";
        else if( URIType == 0x03 )
            ret = "http://";
        else if( URIType == 0x04 )
            ret = "https://";
        else if( URIType == 0x05 )
            ret = "tel:";
        else if( URIType == 0x06 )
            ret = "mailto:";
        else if( URIType == 0x07 )
            ret = "ftp://anonymous:anonymous@";
        else if( URIType == 0x08 )
            ret = "ftp://ftp.";
        else if( URIType == 0x09 )
            ret = "ftps://";
        else if( URIType == 0x0A )
            ret = "sftp://";
        else if( URIType == 0x0B )
            ret = "smb://";
        else if( URIType == 0x0C )
            ret = "nfs://";
        else if( URIType == 0x0D )
            ret = "ftp://";
        else if( URIType == 0x0E )
            ret = "dav://";
        else if( URIType == 0x0F )
            ret = "news:";
        else if( URIType == 0x10 )
            ret = "telnet://";
        else if( URIType == 0x11 )
            ret = "imap:";
        else if( URIType == 0x12 )
            ret = "rtsp://";
        else if( URIType == 0x13 )
            ret = "urn:";
        else if( URIType == 0x14 )
            ret = "pop:";
        else if( URIType == 0x15 )
            ret = "sip:";
        else if( URIType == 0x16 )
            ret = "sips:";
        else if( URIType == 0x17 )
            ret = "tftp:";
        else if( URIType == 0x18 )
            ret = "btspp://";
        else if( URIType == 0x19 )
            ret = "btl2cap://";
        else if( URIType == 0x1A )
            ret = "btgoep://";
        else if( URIType == 0x1B )
            ret = "tcpobex://";
        else if( URIType == 0x1C )
            ret = "irdaobex://";
        else if( URIType == 0x1D )
            ret = "file://";
        else if( URIType == 0x1E )
            ret = "urn:epc:id:";
        else if( URIType == 0x1F )
            ret = "urn:epc:tag:";
        else if( URIType == 0x20 )
            ret = "urn:epc:pat:";
        else if( URIType == 0x21 )
            ret = "urn:epc:raw:";
        else if( URIType == 0x22 )
            ret = "urn:epc:";
        else if( URIType == 0x23 )
            ret = "urn:nfc:";
        else
            return null;
        return ret;
    }

    /**
     * Unlike getURI, this passes the whole payload to the String constructor, including byte 0,
     * and adds no prefix.
     */
    private static String getAbsoluteURI(byte[] payload) {
        Charset UTF8_CHARSET = Charset.forName("UTF-8");
        return new String(payload, UTF8_CHARSET);
    }

    /**
     * Returns null for a null record; otherwise returns one string built from the TNF. Well-known
     * and absolute-URI results end in a newline. External and MIME payloads are decoded as UTF-8
     * with no newline added. Empty, unchanged, unknown and any other TNF give fixed label lines
     * instead of payload text.
     */
    public static String getRecordData(NdefRecord ndefRecord) {
        if(ndefRecord == null){
            return null;
        }
        String stringRecord = "";
        if(ndefRecord.getTnf() == NdefRecord.TNF_WELL_KNOWN) {
            if (Arrays.equals(ndefRecord.getType(), NdefRecord.RTD_TEXT)) {
                // getText returns null on a bad payload, and then only the newline is appended.
                String text = getText(ndefRecord.getPayload());
                stringRecord += ((text != null ? text : "") + "\n");
            } else if (Arrays.equals(ndefRecord.getType(), NdefRecord.RTD_URI)) {
                stringRecord += (getURI(ndefRecord.getPayload()) + "\n");
            } else {
                // Other well-known types, such as smart posters, are decoded with the platform
                // default charset and logged with their type and payload length.
                stringRecord += (new String(ndefRecord.getPayload()) + "\n");
                ScannerHandler.gLogger.putt("NDEFMessageParser Found KNOWN DATA: %s, length: %d\n", new String(ndefRecord.getType()),
                        ndefRecord.getPayload().length);
            }
        } else if(ndefRecord.getTnf() == NdefRecord.TNF_ABSOLUTE_URI){
            stringRecord += (getAbsoluteURI(ndefRecord.getPayload()) + "\n");
        } else if(ndefRecord.getTnf() == NdefRecord.TNF_EMPTY){
            stringRecord += ("NDEF RECORD : RECORD IS EMPTY\n");
        } else if(ndefRecord.getTnf() == NdefRecord.TNF_EXTERNAL_TYPE){
            stringRecord += new String (ndefRecord.getPayload(), StandardCharsets.UTF_8);
        } else if(ndefRecord.getTnf() == NdefRecord.TNF_MIME_MEDIA){
            stringRecord += new String (ndefRecord.getPayload(), StandardCharsets.UTF_8);
        } else if(ndefRecord.getTnf() == NdefRecord.TNF_UNCHANGED){
            stringRecord += ("NDEF RECORD : UNCHANGED TYPE\n");
        } else if(ndefRecord.getTnf() == NdefRecord.TNF_UNKNOWN){
            stringRecord += ("NDEF RECORD : UNKNOWN TYPE\n");
        } else {
            stringRecord += ("NDEF RECORD : UNKNOWN TNF DATA\n");
        }
        return stringRecord;
    }

    /**
     * The first payload byte is a status byte: bit 7 selects UTF-16 when set and UTF-8 when clear,
     * and the low six bits give the language-code length. The text starts after the status byte
     * and the language code. Example: status 0x02 followed by "en" and "Hi" reads from offset 3
     * for 2 bytes in UTF-8, giving "Hi". An empty payload, or a length that runs past the array,
     * throws inside the try, is printed, and yields null.
     */
    private static String getText(byte[] payload) {
        try {
            if (payload == null)
                return null;
            int languageCodeLength = payload[0] & 0x3F;
            boolean UTF8 = (payload[0] & 0x80) == 0;
            String text;

            String textEncoding = (UTF8) ? "UTF-8" : "UTF-16";

            text = new String(payload, languageCodeLength + 1,
                    payload.length - languageCodeLength - 1, textEncoding);
            return text;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static String getURI(byte[] payload){
        String prefix = convertUriPrefix(payload[0]);
        Charset UTF8_CHARSET = Charset.forName("UTF-8");
        String fullUri =  prefix + new String(payload, 1 , payload.length-1, UTF8_CHARSET);
        return fullUri;
    }

    /**
     * Malformed bytes make the NdefMessage constructor throw FormatException, which is logged and
     * turns into a null return. Only the first record is logged and returned, and any later
     * records are dropped.
     */
    public static NdefRecord parseNDEFMessage(byte[] messagePayload){
        NdefMessage ndefMessage = null;
        NdefRecord[] ndefRecordList = null;
        try {
            ndefMessage = new NdefMessage(messagePayload);
            ndefRecordList = ndefMessage.getRecords();

            if(ndefRecordList == null || ndefRecordList.length <= 0){
                ScannerHandler.gLogger.putt("NDEFMessageParser records not detected\n");
                return null;
            } else {
                if(ndefRecordList.length > 0) {
                    NdefRecord record = ndefRecordList[0];
                    ScannerHandler.gLogger.putt("NDEFMessageParser ID %s\n", new String(record.getId()));
                    ScannerHandler.gLogger.putt("NDEFMessageParser Payload %s\n", new String(record.getPayload()));
                    ScannerHandler.gLogger.putt("NDEFMessageParser Tnf %s\n", String.valueOf(record.getTnf()));
                    ScannerHandler.gLogger.putt("NDEFMessageParser Type %s\n", new String(record.getType()));
                    ScannerHandler.gLogger.putt("NDEFMessageParser data %s\n", getRecordData(record));
                    return record;
                }
            }
        } catch (FormatException e) {
            ScannerHandler.gLogger.putt("NDEFMessageParser unable to parse NDEF message: %s\n", e.toString());
            ScannerHandler.gLogger.putt("NDEFMessageParser No NDEF messages\n");
            e.printStackTrace();
        }
        return null;
    }
}
