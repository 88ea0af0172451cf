/*
 * Base class for RFID scanners, built on Scanner. It holds per-scanner posting settings: which tag
 * fields are posted, their formats, the delimiter, the user-data size and constant-read mode. Each
 * setter writes these fields and logs the change. Static helpers turn a tag's hex string into the
 * posted form (hex, ASCII, byte-wise decimal, one big decimal, four-character reversal, or
 * marker-stripped text), after an optional byte-order swap and, in one overload, bit trimming. The
 * NDEF helpers convert hex user data to bytes and hand them to Scanner's parsers; several hardware
 * calls such as setPower have empty bodies at this level.
 */
package com.garrobex.scanners;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import java.math.BigInteger;

public abstract class RfidScanner extends Scanner {

	/**
	 * Posting flags for each tag field. The string-format setters derive their flag from the
	 * format: false when it equals DATA_POSTING_FORMAT_LIST[0], true otherwise.
	 */
	protected boolean m_bEpcPost = true;
	protected boolean m_bTidPost = false;
	protected boolean m_bRssiPost = false;
	protected boolean m_bUserDataPost = false;
	protected boolean m_bUTidUPost = false;
	protected boolean m_bcrcPost = false;
	protected boolean m_bpcPost = false;

	protected String m_strEpcPostingFormat = Constants.DATA_POSTING_FORMAT_LIST[1];
	protected String m_strTidPostingFormat = "";
	protected String m_strUTidUPostingFormat = "";
	protected String m_strpcPostingFormat =  Constants.DATA_POSTING_FORMAT_LIST[0];
	protected String m_strcrcPostingFormat =  Constants.DATA_POSTING_FORMAT_LIST[0];
	protected String m_strUserDataPostingFormat = "";
	protected String m_strWriteIDFormat = "";

	/**
	 * Set only through setDelimiter; the empty string means no delimiter.
	 */
	protected String m_strDelimiter = "";

	protected boolean m_bConstantRead = false;
	protected boolean m_bUserDataReadCmd = false;
	protected boolean m_isReadOnlyUserDataNDEF = false;

	/**
	 * Size in bytes; setUserDataSize keeps this default when the text it is given cannot be
	 * parsed.
	 */
	protected int m_iUserDataSize = 64;

	protected int m_iEpcOffset = 0;

	/**
	 * The constructor has no access modifier, so only classes in this package can call it to
	 * create a subclass.
	 */
	RfidScanner(String name, String address, ScannerCallbacks callback,
			int type) {
		super(name, address, callback, type);
	}

	/**
	 * Writes each byte as two uppercase hex digits, e.g. {0x0A, 0xFF} gives "0AFF". A count of -1
	 * means the whole array; any other count must not exceed a.length, or indexing throws.
	 */
	protected static String arrayToString(byte[] a, int count) {
		String str = new String("");
		
		int arrayLength = a.length;
        if (count == -1) {
        	count = arrayLength;
        }

		for (int i = 0; i < count; i++) {
			str += String.format("%02X", a[i]);
		}

		return str;
	}

	/**
	 * Reads the text as hex pairs and returns the bytes they encode. Odd-length input gets a
	 * leading zero first, so "ABC" becomes "0ABC" and yields 0x0A, 0xBC.
	 */
	public static byte[] asciiToHex(String number) {
		ByteArrayBuffer baf = new ByteArrayBuffer(1);
		String buf = "";
		int len = number.length();
		if (len % 2 == 1) {
			number = "0" + number;
		}
		// the loop bound comes from the printable characters only
		byte[] printable = getBytesArrayPrintable(number.getBytes());
		len = printable.length;

		// Pairs that fail to decode are logged and skipped, so the result can be shorter than half
		// the input.
		for (int i = 0; i < len - 1; i = i + 2) {
			buf = number.substring(i, i + 2);
			try {
				int x = Integer.decode("0x" + buf);

				baf.append(x);
			} catch (NumberFormatException e) {
				ScannerHandler.gLogger.putt("can't convert block to int: %s\n", buf);
			}
		}

		return baf.toByteArray();
	}

	/**
	 * Null input gives the empty string rather than an exception.
	 */
	public static String binToHex(byte[] cardUid) {
		String uidStr = new String("");
		if (cardUid != null) { 
			for (int i = 0; i < cardUid.length; i++) {
				uidStr += String.format("%02X", cardUid[i]);
			}
		}
		return uidStr;
	}

	/**
	 * Walks the hex string backwards two characters at a time and collects 8-character groups.
	 * Each group keeps its inner order, but the groups come out last-first: "11223344AABBCCDD"
	 * gives "AABBCCDD11223344". Leading characters that do not fill a group are dropped, so
	 * "FF11223344" gives "11223344".
	 */
	public static final String convertToScanfob(String hexData) {
		ScannerHandler.gLogger.putt("convert to Scanfob format\n");

		String resData = "";
		String elemData = "";

		int index = hexData.length();

		while (index > 0) {
			elemData = hexData.substring(index - 2, index) + elemData;

			if (elemData.length() == 8) {
				resData += elemData;
				elemData = "";
			}

			index -= 2;
		}

		return resData;
	}

	/**
	 * Prepares EPC, TID or CSN hex for posting in two steps: an optional byte-order swap, then the
	 * conversion chosen by postFmt.
	 */
	public static String formatEPC_TID_CSNData(String data, String postFmt,
			String byteOrder) {

		if ((data.length() % 2) == 0) {

			// The swap runs only for even-length data and reverses the byte pairs, so "A1B2C3"
			// becomes "C3B2A1". Odd-length data is left as it is.
			if (byteOrder.contentEquals(Constants.DATA_POSTING_BYTE_ORDER[1])) {
				ScannerHandler.gLogger.putt("change byte order to little endian\n");
				String resData = "";
				String elemData = "";

				int index = data.length();

				while (index > 0) {
					elemData = data.substring(index - 2, index);
					resData += elemData;
					index -= 2;
				}

				data = resData;
				ScannerHandler.gLogger.putt("formatEPC_TID_CSNData with bit count change byte order to little endian result = %s\n", data);

			}
		}

		// The formats map as follows: [1] keeps the hex, [2] goes through hexToAscii, [4] through
		// hexToDec1128, [5] through hexToAscii and then hexToGenProb1, and [6] through
		// hexToRFIDJournal2013. Any other value, including [0] and [3], falls through to
		// hexToBigDec.
		if (postFmt.contentEquals(Constants.DATA_POSTING_FORMAT_LIST[1])) {
			//do nothing HEX
		} else if (postFmt.contentEquals(Constants.DATA_POSTING_FORMAT_LIST[2])) {
			String asciiData = hexToAscii(data);
			data = new String(asciiData);
		} else if (postFmt.contentEquals(Constants.DATA_POSTING_FORMAT_LIST[4])) {
			ScannerHandler.gLogger.putt("try to convert ASCII to DEC BYTEWISE\n");
			String decData = hexToDec1128(data);
			data = new String(decData);
		} else if (postFmt.contentEquals(Constants.DATA_POSTING_FORMAT_LIST[5])) {
			ScannerHandler.gLogger.putt("try to convert gen-prob1\n");
			String asciiData = hexToAscii(data);
			data = new String(hexToGenProb1(asciiData));
		} else if (postFmt.contentEquals(Constants.DATA_POSTING_FORMAT_LIST[6])) {
			ScannerHandler.gLogger.putt("try to convert RFID Journal 2013\n");
			String RFIDJournaldata = hexToRFIDJournal2013(data);
			data = new String(RFIDJournaldata);
		} else {
			ScannerHandler.gLogger.putt( "try to convert ASCII to DEC\n");
			data = hexToBigDec(data);
		}

		return data;
	}

	/**
	 * Same dispatch idea as formatEPC_TID_CSNData, but matched against
	 * USER_DATA_POSTING_FORMAT_LIST, with no byte-order step and no [4] or [5] branch.
	 */
	protected static String formatUserData(String data, String userPostFmt) {
		String resData = data;
		ScannerHandler.gLogger.putt("selected converter: %s\n", userPostFmt);
		if (userPostFmt.contentEquals(Constants.USER_DATA_POSTING_FORMAT_LIST[1])) {
			// do nothing HEX
			ScannerHandler.gLogger.putt("newPACS received HEX values\n");
		} else if (userPostFmt.contentEquals(Constants.USER_DATA_POSTING_FORMAT_LIST[2])) {
			ScannerHandler.gLogger.putt("try to convert ASCII\n");
			String asciiData = hexToAscii(resData);
			resData = new String(asciiData);
		} else if (userPostFmt.contentEquals(Constants.USER_DATA_POSTING_FORMAT_LIST[6])) {
			ScannerHandler.gLogger.putt("try to convert RFID Journal 2013\n");
			String RFIDJournaldata = hexToRFIDJournal2013(resData);
			resData = new String(RFIDJournaldata);
		} else {
			ScannerHandler.gLogger.putt("try to convert ASCII to DEC\n");
			resData = hexToBigDec(resData);
		}

		return resData;
	}

	/**
	 * Drops ISO control bytes except LF (0x0A) and CR (0x0D) and keeps the order of the rest. The
	 * first pass counts the kept bytes so the copy in the second pass gets an array of exactly
	 * that size.
	 */
	protected static byte[] getBytesArrayPrintable(byte[] data) {
		int count = 0;
		byte[] dataShrink = null;
		
		for(int i=0;i<data.length;i++) {
			if(Character.isLetterOrDigit(data[i]) || 
					!Character.isISOControl(data[i]) ||
					data[i] == 0x0A || 
					data[i] == 0x0D) {
				count++;
			}
		}
		
		dataShrink = new byte[count];
		count = 0;
		
		for(int i=0;i<data.length;i++) {
			if(Character.isLetterOrDigit(data[i]) || 
					!Character.isISOControl(data[i]) ||
					data[i] == 0x0A || 
					data[i] == 0x0D) {
				dataShrink[count] = data[i];
				count++;
			}
		}
		
		return dataShrink;
	}

	/**
	 * Returns 1 for hardware type {0,4}, caps 8 and a 4-byte uid; 2 for {0,68}, caps 0 and a
	 * 7-byte uid; 3 for {3,68}, caps 32 and a 7-byte uid; otherwise 0. Caps is masked with 0xFF so
	 * it compares as unsigned. ucHwType needs at least two elements.
	 */
	public static final int getCardType(byte[] ucHwType, byte ucCaps,
			byte[] strSAK, byte[] uid) {
		if ((ucHwType[0] == 0 && ucHwType[1] == 4 && (ucCaps & 0xFF) == 8) && 
				(uid != null && uid.length == 4)) {
			return 1;
		}

		if ((ucHwType[0] == 0 && ucHwType[1] == 68 && (ucCaps & 0xFF) == 0) &&
				(uid != null && uid.length == 7)) {
			return 2;
		}

		if ((ucHwType[0] == 3 && ucHwType[1] == 68 && (ucCaps & 0xFF) == 32) &&
				(uid != null && uid.length == 7)) {
			return 3;
		}

		return 0;
	}

	/**
	 * Expects an even-length string; with an odd length, charAt(i+1) runs past the end on the last
	 * pair and throws.
	 */
	public static byte[] hexStringToByteArray(String s){
		int len = s.length();

		//The bytes array that will store the resulting bytes.  
		byte[] bytes =  new byte[len/2];  

		char high;
		char low;
		int hexVal;
		for(int i=0; i<len; i+=2){
			high = s.charAt(i);
			low = s.charAt(i+1);

			hexVal = (Character.digit(high, 16) << 4) + Character.digit(low, 16);
			bytes[i/2] = (byte) hexVal;
		}

		return bytes;  
	}

	/**
	 * Decodes hex pairs into characters. Zero bytes, and pairs that fail to decode and are
	 * therefore treated as zero, are skipped before any text has been collected and end decoding
	 * after it: "00414200" gives "AB". Null or one-character input gives "".
	 */
	public static String hexToAscii(String hexValue){
		ScannerHandler.gLogger.putt("try to convert HEX to ASCII\n");
		int index = 0;
		int i = 0;
		String buf = "";				

		String asciiStr = new String("");

		if (hexValue != null && hexValue.length() > 1) {

			byte[] inData = hexValue.getBytes();

			if ( inData[index] == (short )0x7F) {
				// skip a leading 0x7F marker
				i++;
				index++;
			}

			// The bound is length minus one, so a trailing odd character is never read.
			while (index < inData.length - 1 ) {				
				buf = hexValue.substring(i, i + 2);
				i+=2;
				index+=2;
				int elemAsciiCode;
				try {
					elemAsciiCode = Integer.decode("0x" + buf);
				} catch (NumberFormatException ex) {
					elemAsciiCode = 0;
					ScannerHandler.gLogger.putt("hexToAscii.NumberFormatException\n");
				}

				if(elemAsciiCode==0)
				{
					if(asciiStr.length()>0) {
						break;								
					}					
				}else {
					asciiStr += String.format("%c", elemAsciiCode);
				}
			}
		}

		return asciiStr;
	}

	/**
	 * Parses the whole string as one base-16 number, so "FF" gives "255". On a parse failure, for
	 * example an empty string, it logs and returns "".
	 */
	public static String hexToBigDec(String hexValue){				
		ScannerHandler.gLogger.putt("hexToBigDec: \"%s\"\n", hexValue);
		try {
			BigInteger bigDec = null;
			
			// When the text ends with CRLF, replace removes every CRLF in it, not only the last.
			if(hexValue.endsWith("\r\n")){
				bigDec = new BigInteger(hexValue.replace("\r\n", ""), 16);
			}else{
				bigDec = new BigInteger(hexValue, 16);
			}
				
			ScannerHandler.gLogger.putt("hexToBigDec result: \"%s\"\n", bigDec.toString());
			return bigDec.toString();
		} catch (NumberFormatException ex) {
			ScannerHandler.gLogger.putt("unable to convert hex to DEC: %s\n", ex.toString());
		}

		return "";

	}

	/**
	 * Writes each byte as decimal with no separator, so "0AFF" gives "10255".
	 */
	protected static String hexToDec(String hexValue){

		int index = 0;
		int i = 0;
		String buf = "";				

		String decStr = new String("");

		byte[] inData = hexValue.getBytes();

		while (index < inData.length - 1 ) {
			buf = hexValue.substring(i, i + 2);
			i+=2;
			index+=2;
			int elemDecCode;
			try {
				elemDecCode = Integer.decode("0x" + buf);
				decStr += String.format("%d", elemDecCode );
			} catch (NumberFormatException ex) {
				// A bad pair clears everything collected so far, but the loop goes on, so "ZZ10"
				// gives "16".
				decStr = "";
			}
		}

		return decStr;	

	}


	/**
	 * Same byte-wise decimal conversion as hexToDec; this is the one the [4] posting format uses.
	 */
	private static String hexToDec1128(String hexValue) {

		int index = 0;
		int i = 0;
		String buf = "";				

		String decStr = new String("");

		byte[] inData = hexValue.getBytes();

		while (index < inData.length - 1 ) {
			buf = hexValue.substring(i, i + 2);
			i+=2;
			index+=2;
			int elemDecCode;
			try {
				elemDecCode = Integer.decode("0x" + buf);

				decStr += String.format("%d", elemDecCode );
			} catch (NumberFormatException ex) {
				decStr = "";
			}
		}

		return decStr;	
	}

	/**
	 * Reverses the text in four-character groups, reversing any shorter tail as well. "ABCDEFGH"
	 * gives "DCBA" from the loop, then the catch reverses the tail, "HGFE", for "DCBAHGFE".
	 */
	public static String hexToGenProb1(String hexValue) { 

		String genProbHex = "";
		
		if (hexValue == null || hexValue.length() <= 1)
			return "";

		int index = 0;
		try {
			// reverse each group of four characters
			for (; index < hexValue.length(); index += 4) {
				// The substring reaches one character past the group, so it throws once fewer than
				// five characters remain. The catch then handles that final group as a tail.
				String fourChars = hexValue.substring(index, index + 5);

				for (int k = 0; k < 4; k++) {
					genProbHex += fourChars.charAt(3 - k);
				}
			}
		} catch (IndexOutOfBoundsException ex) {
			// reverse the remaining tail
			if (index < hexValue.length()) {
				String subStr = hexValue.substring(index);

				for(int k=0; k<subStr.length(); k++)
					genProbHex += subStr.charAt(subStr.length()-1-k);
			}
		}

		return genProbHex;
	}

	/**
	 * Decodes hex pairs into characters. It drops byte 2 and byte 26, turns byte 20 into a comma
	 * (44) and drops zero bytes. "024114421A" gives "A,B".
	 */
	public static String hexToRFIDJournal2013(String hexValue) {
		ScannerHandler.gLogger.putt("hexToRFIDJournal2013\n");
		ScannerHandler.gLogger.putt("data in Scanfob hex: %s\n", hexValue);
		int index = 0;
		int i = 0;
		String buf = "";				

		String asciiStr = new String("");

		if (hexValue != null && hexValue.length() > 1) {


			byte[] inData = hexValue.getBytes();

			while (index < inData.length) {				
				buf = hexValue.substring(i, i + 2);
				i+=2;
				index+=2;
				int elemAsciiCode;
				try {
					elemAsciiCode = Integer.decode("0x" + buf);
					ScannerHandler.gLogger.putt("decoded value: %d\n", elemAsciiCode);
				} catch (NumberFormatException ex) {
					ScannerHandler.gLogger.putt("Integer.decode NumberFormatException %s\n", ex.getMessage());					
					// i and index have already moved past the bad pair, so continue just skips it.
					continue;
				}

				// check the start marker 
				if (elemAsciiCode == 2) {
					ScannerHandler.gLogger.putt("start marker found\n");
					continue;
				}

				// check the end marker 
				if (elemAsciiCode == 26) {
					ScannerHandler.gLogger.putt("end marker found\n");
					continue; 						
				}

				// check the separator marker 
				if (elemAsciiCode == 20) {
					ScannerHandler.gLogger.putt("separator found\n");
					elemAsciiCode = 44;
				}

				if (elemAsciiCode == 0) {
					ScannerHandler.gLogger.putt("null found, don't place it\n");
				}
				else {
					asciiStr += String.format("%c", elemAsciiCode);
				}
			}
		}
		ScannerHandler.gLogger.putt("data in ascii after decoding: %s\n", asciiStr);
		return asciiStr;
	}

	// returns the input unchanged
	public static final String genProb1ToHex(String resData) {
		return resData;
	}

	/**
	 * Switches to whole kilobytes from 8192 upward, using integer division: 9000 gives "8 kbytes",
	 * while 8191 gives "8191 bytes".
	 */
	public static String prepareUserDataSizeMsg(int count) {
		String res;
		if (count >= 8*1024)
			res = (count/1024) + " kbytes";
		else
			res = count + " bytes";
		return res;		
	}


	/**
	 * Reports message code 158 through Scanner.SendMessage, with -1 and no payload.
	 */
	protected void WriteIdReturn() {
		SendMessage(158, -1, null);
	}

	/**
	 * Converts the hex user data to bytes and asks Scanner to build an NdefMessage for the given
	 * scanner type. Both failure paths return null, but only the not-found path also notifies
	 * through SendMessage (code 123).
	 */
	protected NdefMessage formatNDEFMessageUserData(String data, int type) {
		ScannerHandler.gLogger.putt("try to get NDEF Message [scanner type: %d]\n", type);

		try {

			NdefMessage ndefMsg = getNdefMessageFromUserData(hexStringToByteArray(data), type);

			if (ndefMsg != null) {
				ScannerHandler.gLogger.putt("### found NDEF message  newPACS it ###\n");
				return ndefMsg;
			}else{
				ScannerHandler.gLogger.putt("###  NDEF message NOT found ###\n");
				SendMessage(123, -1, "NDEF message NOT found");
				return null;
			}

		} catch (NumberFormatException ex) {
			ScannerHandler.gLogger.putt("formatUserData NumberFormatException %s\n", ex.toString());
		}

		return null;

	}

	/**
	 * Returns the record Scanner builds from the hex user data, or null when none is found or the
	 * input is not valid hex.
	 */
	protected NdefRecord formatNDEFUserData(String data) {
		ScannerHandler.gLogger.putt("try to get NDEF\n");

		try {
			// Parsing the text as base 16 throws NumberFormatException on non-hex text, which ends
			// the method through the catch before any bytes are built.
			BigInteger dataBig = new BigInteger(data, 16);


			// Each hex pair becomes one byte, so leading zero bytes are kept and no sign byte is
			// added: "0001" gives two bytes and "D1" gives one.
			NdefRecord ndefRec = Scanner.getNdefRecordsFromUserData(hexStringToByteArray(data));

			if (ndefRec != null) {
				ScannerHandler.gLogger.putt("### found NDEF records  newPACS it ###\n");
				return ndefRec;
			}

			ScannerHandler.gLogger.putt("###  NDEF records NOT found ###\n");

		} catch (NumberFormatException ex) {
			ScannerHandler.gLogger.putt("formatUserData NumberFormatException %s\n", ex.toString());
		}

		return null;
	}


	public void setPower(int power) { }

	public void setScanningTime(int scanningTime) { }

	public void writeNDEFMessage(String link, byte[] password, int scannedId) {}

	public void writeNDEFMessageWithReadCheck(String link, byte[] password, int scannedId) { }

	public void writeNDX(String link, int scannedId) {}

	public void setConstantRead(boolean bConstantRead) {
		m_bConstantRead = bConstantRead;
		ScannerHandler.gLogger.putt("RfidScanner.setConstantRead: %s\n", (m_bConstantRead) ? "true" : "false");
	}

	/**
	 * Matching ignores case and the checks are independent. A name that matches none of them
	 * leaves the current delimiter unchanged. The last check stores the constant itself rather
	 * than a mapped character.
	 */
	public void setDelimiter(String deviderType) {

		ScannerHandler.gLogger.putt("RfidScanner.setDelimiter: %s\n", deviderType);

		if(deviderType.equalsIgnoreCase("space")){
			m_strDelimiter =  " "; 
		}
		if(deviderType.equalsIgnoreCase("comma")){
			m_strDelimiter = ","; 
		}

		if(deviderType.equalsIgnoreCase("dot")){
			m_strDelimiter =  "."; 
		}

		if(deviderType.equalsIgnoreCase("off")){
			m_strDelimiter =  ""; 
		}

		if(deviderType.equalsIgnoreCase(Constants.DATA_DELIMITER_NEWPOST[4])){
			m_strDelimiter =  Constants.DATA_DELIMITER_NEWPOST[4]; 
		}
	}

	/**
	 * The same pattern is used by the TID, UTidU, user-data, crc and pc setters below: store the
	 * format, then derive the posting flag from it.
	 */
	public void setEpcPostingFormat(String postFmt) {
		ScannerHandler.gLogger.putt("RfidScanner.setEpcPostingFormat: %s\n", postFmt);
		m_strEpcPostingFormat = postFmt;
		m_bEpcPost = !(postFmt.contentEquals(Constants.DATA_POSTING_FORMAT_LIST[0]));
	}

	public void setIsReadOnlyUserDataNDEF(boolean isReadOnlyUserDataNDEF) {
		ScannerHandler.gLogger.putt("RfidScanner.setIsReadOnlyUserDataNDEF: %b\n", isReadOnlyUserDataNDEF);
		m_isReadOnlyUserDataNDEF = isReadOnlyUserDataNDEF;
	}

	public void setRssiPost(boolean bRssiPost) {
		m_bRssiPost = bRssiPost;
		ScannerHandler.gLogger.putt("RfidScanner.setRSSIpost: %s\n", (m_bRssiPost) ? "true" : "false");
	}

	public void setTidPostingFormat(String postFmt) {
		ScannerHandler.gLogger.putt("RfidScanner.setTidPostingFormat: %s\n", postFmt);
		m_strTidPostingFormat = postFmt;
		m_bTidPost = !(postFmt.contentEquals(Constants.DATA_POSTING_FORMAT_LIST[0]));
	}

	public void setUTidUPostingFormat(String postFmt) {
		ScannerHandler.gLogger.putt("RfidScanner.setUTidUPostingFormat: %s\n", postFmt);
		m_strUTidUPostingFormat = postFmt;
		m_bUTidUPost = !(postFmt.contentEquals(Constants.DATA_POSTING_FORMAT_LIST[0]));
	}

	public void setUserDataPostingFormat(String postFmt) {
		ScannerHandler.gLogger.putt("RfidScanner.setUserDataPostingFormat: %s\n", postFmt);
		m_strUserDataPostingFormat = postFmt;
		m_bUserDataPost = !(postFmt.contentEquals(Constants.DATA_POSTING_FORMAT_LIST[0]));
	}

	/**
	 * An optional K or k suffix multiplies by 1024, so "2K" gives 2048 and "64" gives 64. Text
	 * that does not parse leaves the previous size in place.
	 */
	void setUserDataSize(String strSize) {
		ScannerHandler.gLogger.putt("RfidScanner.setUserDataSize: %s\n", strSize);
		int mult = 1;
		if (strSize.endsWith("K") || strSize.endsWith("k")) {
			mult = 1024;
			strSize = strSize.substring(0, strSize.length()-1);
		}

		try {
			m_iUserDataSize = Integer.parseInt(strSize) * mult;
			ScannerHandler.gLogger.putt("user data size in bytes: %d\n", m_iUserDataSize);
		}catch (NumberFormatException ex) {
			// nothing to do here
		}
	}


	public void setWriteIDFormat(String WriteIDFormat) {
		ScannerHandler.gLogger.putt("RfidScanner.setWriteIDFormat: %s\n", WriteIDFormat);
		m_strWriteIDFormat = WriteIDFormat;
	}

	public void setcrcPostingFormat(String crcPostingFormat) {
		ScannerHandler.gLogger.putt("RfidScanner.setcrcPostingFormat: %s\n", crcPostingFormat);
		m_strcrcPostingFormat = crcPostingFormat;
		m_bcrcPost = !(crcPostingFormat.contentEquals(Constants.DATA_POSTING_FORMAT_LIST[0]));
	}

	public void setpcPostingFormat(String pcPostingFormat) {
		ScannerHandler.gLogger.putt("RfidScanner.setpcPostingFormat: %s\n", pcPostingFormat);
		m_strpcPostingFormat = pcPostingFormat;
		m_bpcPost = !(pcPostingFormat.contentEquals(Constants.DATA_POSTING_FORMAT_LIST[0]));
	}

	public void setIntervalTime(int power) {}

	/**
	 * Like the three-argument overload, but between the byte-order swap and the format conversion
	 * it can keep only part of the value's bits. The trimmed result is lowercase hex without
	 * leading zeros.
	 */
	public static String formatEPC_TID_CSNData(String data, String postFmt,
			String byteOrder, int id_bit_count, boolean start_position) {


		ScannerHandler.gLogger.putt("formatEPC_TID_CSNData with id_bit_count\n");
		
		if ((data.length() % 2) == 0) {

			if (byteOrder.contentEquals(Constants.DATA_POSTING_BYTE_ORDER[1])) {
				ScannerHandler.gLogger.putt("change byte order to little endian\n");
				String resData = "";
				String elemData = "";

				int index = data.length();

				while (index > 0) {
					elemData = data.substring(index - 2, index);
					resData += elemData;
					index -= 2;
				}

				data = resData;
				ScannerHandler.gLogger.putt("change byte order to little endian rsult = %s\n", data);

			}
		}			
		
		// toString(2) drops leading zeros, so bits are counted from the highest set bit. For
		// "0F3C" the binary is "111100111100" (12 bits); with id_bit_count 4 the start position
		// keeps "1111" (f), and the end position keeps "1100" (c).
		if(id_bit_count > 0 )
		{									
			// Non-hex data throws NumberFormatException here, and it is not caught in this method.
			String binaryString = (new BigInteger(data, 16)).toString(2);
			if(start_position )
			{ 
				// A count larger than the bit length leaves the data untrimmed and only logs.
				if(id_bit_count  <= binaryString.length())
				{
					String keptString = binaryString.substring(0, id_bit_count);	
					data = (new BigInteger(keptString, 2)).toString(16);					
					ScannerHandler.gLogger.putt("formatEPC_TID_CSNData1 with id_bit_count res =%s\n", data);
				}
				else
					ScannerHandler.gLogger.putt("formatEPC_TID_CSNData1 with id_bit_count wrong params\n");
			}
			else
			{
				// Here inx must be strictly positive, so a count equal to the bit length also
				// leaves the data untrimmed.
				int inx = binaryString.length() - id_bit_count;
				if(inx > 0 )
				{
					String keptString = binaryString.substring(inx, binaryString.length());
					data = (new BigInteger(keptString, 2)).toString(16);					
					ScannerHandler.gLogger.putt("formatEPC_TID_CSNData with id_bit_count res =%s\n", data);
				}
				else
					ScannerHandler.gLogger.putt("formatEPC_TID_CSNData with id_bit_count wrong params\n");
			}
		}

		// The trimmed value can be a single hex digit, such as "f"; hexToAscii returns "" for
		// input that short.
		if (postFmt.contentEquals(Constants.DATA_POSTING_FORMAT_LIST[1])) {
			//do nothing HEX
		} else if (postFmt.contentEquals(Constants.DATA_POSTING_FORMAT_LIST[2])) {
			String asciiData = hexToAscii(data);
			data = new String(asciiData);
			ScannerHandler.gLogger.putt("formatEPC_TID_CSNData with id_bit_count res ASCII=%s\n", data);
		}  else if (postFmt.contentEquals(Constants.DATA_POSTING_FORMAT_LIST[4])) {
			ScannerHandler.gLogger.putt("try to convert ASCII to DEC BYTEWISE\n");
			String decData = hexToDec1128(data);
			data = new String(decData);
		} else if (postFmt.contentEquals(Constants.DATA_POSTING_FORMAT_LIST[5])) {
			ScannerHandler.gLogger.putt("try to convert gen-prob1\n");
			String asciiData = hexToAscii(data);
			data = new String(hexToGenProb1(asciiData));
		} else if (postFmt.contentEquals(Constants.DATA_POSTING_FORMAT_LIST[6])) {
			ScannerHandler.gLogger.putt("try to convert RFID Journal 2013\n");
			String RFIDJournaldata = hexToRFIDJournal2013(data);
			data = new String(RFIDJournaldata);
		}else {
			ScannerHandler.gLogger.putt("try to convert ASCII to DEC\n");
			data = hexToBigDec(data);
			ScannerHandler.gLogger.putt("formatEPC_TID_CSNData with id_bit_count res dec=%s\n", data);
		}
		



		return data;

	}	

}
