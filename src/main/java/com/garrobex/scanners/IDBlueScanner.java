/*
 * Drives an RFID reader over a byte stream. Commands are built from a CMD_DATA row plus a trailing
 * XOR checksum and then sent. Incoming bytes collect in the inherited m_strSavedData buffer, which
 * two readers consume. parsePacket looks for tag frames starting at 0x70 and turns the tag into
 * reversed hex text in m_strTrueData. getNextPacket and processCommonResponse cut out checksummed
 * command replies for the per-command response handlers. The public send methods start a sequence
 * only when m_iMode is 0, and processCommandResponse sends each queued command once the previous
 * reply is accepted.
 */
package com.garrobex.scanners;

public class IDBlueScanner extends RfidScanner {
	//--------------------------------------------------------------------------------------------------
	private final static short[][] CMD_DATA = {{0x01}, {0x32, 0x00, 0x01, 0x01}, {0x08, 0x00, 0x03, 0x00, 0x00, 0x01}, {0x10, 0x00, 0x00}, 
		{0x00, 0x00, 0x00}, {0x23, 0x00, 0x00}};
	
	/**
	 * Lead bytes of acknowledge and negative acknowledge replies; getNextPacket accepts both as
	 * packet starts, but only ACK_IN counts as success in processNoOpResponse.
	 */
	private static short ACK_IN = 0xf1;
	private static short NACK_IN = 0x1f;
	/**
	 * Start of a tag frame in parsePacket, searched for anywhere in the buffered bytes.
	 */
	private static byte HEADER_BYTE_IN = 0x70;
	/**
	 * Offset used twice: from the 0x70 header to the frame length byte, and inside the frame
	 * payload to the tag length byte.
	 */
	private static int CHAMP_START = 6;
	//--------------------------------------------------------------------------------------------------
	private static final byte CMD_START_SCAN = 0x01;
	private static final byte CMD_SET_CONT_MODE = 0x02;
	private static final byte CMD_SAVE_PROPERTIES = 0x03;
	private static final byte CMD_NO_OP = 0x04;
	private static final byte CMD_GET_STATUS = 0x05;
	//--------------------------------------------------------------------------------------------------
	String m_strResponse = "";
	/**
	 * Last tag rendered as hex text by getDisplayable; m_strTrueData holds the same text as a
	 * String.
	 */
	ByteArrayBuffer m_baData = null;
	//--------------------------------------------------------------------------------------------------
	IDBlueScanner(String strScannerName, String strMacAddress, ScannerCallbacks cb, int iAdapterType) {
		super(strScannerName, strMacAddress, cb, iAdapterType);
		m_iScannerType = 5;
		m_iStartByte = 0;
		m_iActionByte = 13;
		gLogger.putt("IDBlue scanner object created\n");
	}
	//--------------------------------------------------------------------------------------------------
	private static final int calculateChecksum(short [] data) {
		int crc = data[0];
		for (int i = 1; i < data.length; i++) {
			crc ^= data[i];
		}
		return crc;
	}
	//--------------------------------------------------------------------------------------------------
	private int findInArray(byte [] data, byte toFind) {
		// Returns the first matching index, or -1 when the byte is absent or the array is empty.
		for(int i=0; i < data.length; i++)
			if (data[i] == toFind)
				return i;
		return -1;		
	}
	//--------------------------------------------------------------------------------------------------
	private ByteArrayBuffer getDisplayable(byte[] baTag) {
		gLogger.putt("getDisplayable\n");
		ByteArrayBuffer baResult = new ByteArrayBuffer(0);
		int iLen = baTag.length;
		// Walks the tag from last byte to first, appending two uppercase hex digits per byte, so
		// {0x01, 0xAB} becomes "AB01"; an empty tag yields an empty buffer.
		while(iLen!=0) {
			byte [] baOneByte= String.format("%02X", baTag[iLen-1]).getBytes();	
			baResult.append(baOneByte, 0, 2);
			--iLen;
		}
		gLogger.putt("Displayable data lenbgth: %d\n", baResult.length());
		return baResult;		
	}
	//--------------------------------------------------------------------------------------------------
	private byte[] getNextPacket() {
		gLogger.putt("IDBlueScanner.getNextPacket\n");
		int iLen = m_strSavedData.length();
		// Four bytes is the smallest packet (lead byte, two length bytes, checksum), so shorter
		// data returns null and stays buffered.
		if (iLen > 3) {
			// Because the NO_OP row starts with 0x00, a zero byte is also taken as a packet start.
			byte bData = (byte) m_strSavedData.byteAt(0);
			// If the first byte is not one of these, it is dropped and the search starts again
			// after it.
			if ((bData == (byte) CMD_DATA[1][0]) || 
				(bData == (byte) CMD_DATA[2][0]) || 
				(bData == (byte) CMD_DATA[3][0]) || 
				(bData == (byte) CMD_DATA[4][0]) || 
				(bData == (byte) CMD_DATA[5][0]) || 
				(bData == (byte) ACK_IN) || (bData == (byte) NACK_IN)) {
				int iMsgStart = 0;
				// Bytes 1 and 2 are a big-endian payload length; four more bytes are added for
				// lead, length and checksum. Example: 10 00 00 10 gives length 0 and a 4-byte
				// packet.
				int iMsgLen = (((m_strSavedData.byteAt(1) & 0xff)<<8) + (m_strSavedData.byteAt(2) & 0xff));
				gLogger.putt("detected packet length: %d\n", iMsgLen);
				iMsgLen = iMsgStart + 4 + iMsgLen;
				// If the packet hasn't fully arrived, the buffer is left untouched and null is
				// returned, so a later call can retry with more bytes.
				if (iLen >= iMsgLen) {
					byte [] baPacket = new byte[iMsgLen];
					byte [] baBufferData = m_strSavedData.toByteArray();
					System.arraycopy(baBufferData, 0, baPacket, 0, iMsgLen);
					m_strSavedData.clear();
					// The packet is cut from the front of the shared buffer and whatever follows
					// it is kept for the next call.
					m_strSavedData.append(baBufferData, iMsgStart + iMsgLen, iLen-iMsgLen-iMsgStart);
					return baPacket;
				}
			} else {
				// Drops one unknown byte and recurses, so junk before a valid lead byte is skipped
				// one byte per call level.
				byte [] baBufferData = m_strSavedData.toByteArray();
				m_strSavedData.clear();
				m_strSavedData.append(baBufferData, 1, iLen - 1);
				return getNextPacket();
			}
		}
		return null;
	}
	//--------------------------------------------------------------------------------------------------
	private static final byte[] getTagFromPacket(byte[] baPacket) {
		if (baPacket.length <= CHAMP_START) {
			gLogger.putt("packet too short for TAG length: %d\n", baPacket.length);
			return null;
		}
		int iTagLen = baPacket[CHAMP_START];
		// A negative length or one running past the payload is refused; e.g. a 12-byte payload
		// allows at most 5 tag bytes (12 - 6 - 1).
		if (iTagLen < 0 || iTagLen > baPacket.length - CHAMP_START - 1) {
			gLogger.putt("invalid TAG length: %d\n", iTagLen);
			return null;
		}
		byte[] baTag = new byte[iTagLen];
		gLogger.putt("TAG length: %d\n", baTag.length);
		gLogger.putt("packet length: %d\n", baPacket.length);
		System.arraycopy(baPacket, CHAMP_START + 1, baTag, 0, baTag.length);
		return baTag;
	}
	//--------------------------------------------------------------------------------------------------
	private byte[] processCommonResponse() {
		gLogger.putt("IDBlueScanner.processCommonResponse\n");
		byte [] baBufferData = m_strSavedData.toByteArray();
		gLogger.putt("Data begin (%d):\n", baBufferData.length);
		gLogger.putHex(baBufferData);

		byte[] baPacket = getNextPacket();
		if (baPacket != null) {
			gLogger.putt("Detected packet (%d):\n", baPacket.length);
			if (isCurGenuine)
				gLogger.putHex(baPacket);
			// The checksum covers every byte but the last one, which carries the received value;
			// only low 8 bits are compared.
			int iCalcCrc = calculateChecksum(baPacket, baPacket.length - 1);
			gLogger.putt("calculated CRC: %X\n", iCalcCrc);
			gLogger.putt("received CRC: %X\n", baPacket[baPacket.length-1]);
			if (baPacket[baPacket.length-1] == (byte)(iCalcCrc&0xff)) {
				//CRC ok
				gLogger.putt("CRC is EQUAL\n");
			} else {
				gLogger.putt("CRC is NOT equal\n");
				// getNextPacket has already removed this packet from the buffer, so a checksum
				// failure discards it rather than retrying.
				baPacket = null;
			}
		}
		return baPacket;
	}
	//--------------------------------------------------------------------------------------------------
	@Override
	protected boolean parsePacket(ByteArrayBuffer baPacket) {
		gLogger.putt("IDBlueScanner.parsePacket\n");
		ByteArrayBuffer baWhole = new ByteArrayBuffer(0);
		if (m_strSavedData.length() > 0)
			baWhole.append(m_strSavedData.toByteArray(), 0, m_strSavedData.length());
		// Bytes left over from earlier calls come first, so a frame split across reads is
		// reassembled.
		baWhole.append(baPacket.toByteArray(), 0, baPacket.length());
		gLogger.putt("full packet length: %d\n", baWhole.length());
		// Only the first 0x70 counts; bytes before it stay buffered on the incomplete paths below
		// but are discarded once a frame is taken.
		int iHeaderPos = findInArray(baWhole.toByteArray(), HEADER_BYTE_IN);
		gLogger.putt("HEADER_BYTE found at: %d\n", iHeaderPos);
		if (iHeaderPos < 0) {
			gLogger.putt("HEADER_BYTE not found\n");
			m_strSavedData.clear();
			m_strSavedData.append(baWhole.toByteArray(), 0, baWhole.length());
			return false;
		} else {
			int iLenPos = iHeaderPos + CHAMP_START;
			gLogger.putt("length pos: %d\n", iLenPos);
			if (iLenPos >= baWhole.length()) {
				gLogger.putt("length pos not found\n");
				m_strSavedData.clear();
				m_strSavedData.append(baWhole.toByteArray(), 0, baWhole.length());
				return false;
			}
			int iPacketLen = baWhole.byteAt(iLenPos);
			gLogger.putt("packet length: %d\n", iPacketLen);
			if (iPacketLen < 0) {
				gLogger.putt("invalid packet length\n");
				m_strSavedData.clear();
				// A negative length drops everything through the length byte, so the next call
				// searches for a header after it.
				m_strSavedData.append(baWhole.toByteArray(), iLenPos + 1, baWhole.length() - iLenPos - 1);
				return false;
			}
			// The frame is the length byte, iPacketLen payload bytes, then one more byte at
			// iPacketEnd that must have arrived though it is not read. Example: header at 0 and
			// length 10 put the payload at 7..16, need at least 18 bytes, and keep anything from
			// index 18.
			int iPacketEnd = iLenPos + iPacketLen + 1;
			gLogger.putt("packet end: %d\n", iPacketEnd);
			if (iPacketEnd >= baWhole.length()) {
				gLogger.putt("packet end is greater than received data length - interrupt\n");
				m_strSavedData.clear();
				m_strSavedData.append(baWhole.toByteArray(), 0, baWhole.length());
				return false;
			}
			byte [] baRealResponse = new byte[iPacketLen];
			System.arraycopy(baWhole.toByteArray(), iLenPos + 1, baRealResponse, 0, baRealResponse.length);
			byte[] baTag = getTagFromPacket(baRealResponse);
			if (baTag == null) {
				gLogger.putt("TAG not extracted\n");
				m_strSavedData.clear();
				// A frame whose tag can't be read is skipped whole, keeping only the bytes after
				// it.
				if (iPacketEnd + 1 < baWhole.length())
					m_strSavedData.append(baWhole.toByteArray(), iPacketEnd + 1, baWhole.length() - iPacketEnd - 1);
				return false;
			}
			gLogger.putt("Extracted TAG\n");
			if (isCurGenuine)
				gLogger.putHex(baTag);			
			// The raw tag is logged only when isCurGenuine is set; the hex text always goes to
			// m_strTrueData.
			m_baData = getDisplayable(baTag);
			m_strTrueData = new String(m_baData.toByteArray());
			if (!isCurGenuine)
				gLogger.putt("Displayable data: %s\n", "Unlicensed SDM.");
			else
				gLogger.putt("Displayable data: %s\n", m_strTrueData);
			m_strSavedData.clear();

			//try to append rest data into global buffer
			if (iPacketEnd + 1 < baWhole.length()) {
				gLogger.putt("packet end pos: %d\n",  iPacketEnd);
				gLogger.putt("full data length: %d\n", baWhole.length());
				gLogger.putt("try to append rest data into global buffer: %d\n", baWhole.length() - iPacketEnd - 1);
				m_strSavedData.append(baWhole.toByteArray(), iPacketEnd + 1, baWhole.length() - iPacketEnd - 1);
			}			
			return true;
		}
	}
	//--------------------------------------------------------------------------------------------------
	@Override
	protected boolean processCommandResponse(ByteArrayBuffer baPacket) {
		// The base class result is returned unchanged; the switch below only advances the command
		// sequence.
		boolean bResult = super.processCommandResponse(baPacket);
		gLogger.putt("IDBlueScanner.processCommandResponse\n");
		// Each case parses its reply from the shared buffer. On success the next queued command is
		// sent, and an empty queue ends in setBarcodeMode, or in finishMode after the status
		// query. On failure nothing is sent.
		switch (m_iLastCmdSent) {
		case CMD_START_SCAN:
			if (processStartScanResponse()) {
				int iNextCommand = getNextCommand();
				if (iNextCommand > -1) {
					sendCommand(iNextCommand);
				} else {
					setBarcodeMode();
				}
			}
			break;
		case CMD_SET_CONT_MODE:
			if (processSetContModeResponse()) {
				int iNextCommand = getNextCommand();
				if (iNextCommand > -1) {
					sendCommand(iNextCommand);
				} else {
					setBarcodeMode();
				}
			}
			break;
		case CMD_SAVE_PROPERTIES:
			if (processSavePropertiesResponse()) {
				int iNextCommand = getNextCommand();
				if (iNextCommand > -1) {
					sendCommand(iNextCommand);
				} else {
					setBarcodeMode();
				}
			}
			break;
		case CMD_NO_OP:
			if (processNoOpResponse()) {
				int iNextCommand = getNextCommand();
				if (iNextCommand > -1) {
					sendCommand(iNextCommand);
				} else {
					setBarcodeMode();
				}
			}
			break;
		case CMD_GET_STATUS:
			if (processGetStatusResponse()) {
				int iNextCommand = getNextCommand();
				if (iNextCommand > -1) {
					sendCommand(iNextCommand);
				} else {
					finishMode();
				}
			}
			break;
		}
		return bResult;
	}
	//--------------------------------------------------------------------------------------------------
	boolean processGetStatusResponse() {
		gLogger.putt("IDBlueScanner.processGetStatusResponse\n");
		byte [] baPacket = processCommonResponse();
		// Replies are taken off the buffer one by one, and any not starting with the status lead
		// byte are discarded. The loop also stops at the first incomplete or checksum-failing
		// packet.
		while (baPacket != null) {
			if ((byte) CMD_DATA[CMD_GET_STATUS][0] == baPacket[0]) {
				gLogger.putt("Response is OK\n");
				// Firmware text is bytes 5 to 7 of the reply as six hex digits, stored and handed
				// to sendString.
				m_strScannerFW = String.format("%02X%02X%02X", baPacket[5], baPacket[6], baPacket[7]); 
				gLogger.putt("Scanner FW: %s\n", m_strScannerFW);
				sendString(111, -1, m_strScannerFW);
				return true;
			}
			baPacket = processCommonResponse();
		}
		gLogger.putt("Response is FAIL\n");
		return false;
	}
	//--------------------------------------------------------------------------------------------------
	boolean processNoOpResponse() {
		gLogger.putt("IDBlueScanner.processNoOpResponse\n");
		byte [] baPacket = processCommonResponse();
		while (baPacket != null) {
			// Only ACK_IN counts; a NACK_IN reply is consumed and skipped like any other packet.
			if ((byte) ACK_IN == baPacket[0]) {
				gLogger.putt("Response is OK\n");
				return true;
			}
			baPacket = processCommonResponse();
		}
		gLogger.putt("Response is FAIL\n");
		return false;
	}
	//--------------------------------------------------------------------------------------------------
	boolean processSavePropertiesResponse() {
		gLogger.putt("IDBlueScanner.processSavePropertiesResponse\n");
		byte [] baPacket = processCommonResponse();
		while (baPacket != null) {
			// Success means a reply leading with the same byte as the save command row.
			if ((byte) CMD_DATA[CMD_SAVE_PROPERTIES][0] == baPacket[0]) {
				gLogger.putt("Response is OK\n");
				return true;
			}
			baPacket = processCommonResponse();
		}
		gLogger.putt("Response is FAIL\n");
		return false;
	}
	//--------------------------------------------------------------------------------------------------
	boolean processSetContModeResponse() {
		gLogger.putt("IDBlueScanner.processSetContModeResponse\n");
		byte [] baPacket = processCommonResponse();
		while (baPacket != null) {
			// Success means a reply leading with the same byte as the continuous-mode command row.
			if ((byte) CMD_DATA[CMD_SET_CONT_MODE][0] == baPacket[0]) {
				gLogger.putt("Response is OK\n");
				return true;
			}
			baPacket = processCommonResponse();
		}
		gLogger.putt("Response is FAIL\n");
		return false;
	}
	//--------------------------------------------------------------------------------------------------
	boolean processStartScanResponse() {
		gLogger.putt("IDBlueScanner.processStartScanResponse\n");
		byte [] baPacket = processCommonResponse();
		while (baPacket != null) {
			if ((byte) CMD_DATA[CMD_START_SCAN][0] == baPacket[0]) {
				gLogger.putt("Response is OK\n");
				// setBarcodeMode runs here and again in processCommandResponse when no command is
				// queued.
				setBarcodeMode();
				return true;
			}
			baPacket = processCommonResponse();
		}
		gLogger.putt("Response is FAIL\n");
		return false;
	}
	//--------------------------------------------------------------------------------------------------
	protected void sendCommand(int iCommand) {
		gLogger.putt("IDBlueScanner.sendCommand\n");
		super.sendCommand(iCommand);
		// The frame is the CMD_DATA row followed by its XOR; e.g. CMD_START_SCAN sends 32 00 01 01
		// 32.
		int iCrc = calculateChecksum(CMD_DATA[iCommand]);
		byte [] baCommand = new byte[CMD_DATA[iCommand].length+1];
		for (int i = 0; i < CMD_DATA[iCommand].length; i++)
			baCommand[i] = (byte)CMD_DATA[iCommand][i];
		baCommand[baCommand.length-1] = (byte)iCrc;				
		sendData(baCommand);
	}
	//--------------------------------------------------------------------------------------------------
	public boolean sendSaveProperties() {
		gLogger.putt("IDBlueScanner.sendSaveProperties\n");
		// A sequence starts only when m_iMode is 0. Setting it to 2 makes the send methods refuse
		// until the mode is changed elsewhere. Clearing the queue leaves this command as the only
		// one.
		if (m_iMode == 0) {
			m_lstCommands.clear();
			m_iMode = 2;
			sendCommand(CMD_SAVE_PROPERTIES);
			return true;
		} else {
			gLogger.putt("already waiting for response\n");
			return false;
		}		
	}
	//--------------------------------------------------------------------------------------------------	
	public boolean sendSetContinuousMode() {
		gLogger.putt("IDBlueScanner.sendSetContinuousMode\n");
		if (m_iMode == 0) {
			m_lstCommands.clear();
			m_iMode = 2;
			// NO_OP is sent now, while SET_CONT_MODE and another NO_OP are queued for
			// processCommandResponse to send as replies arrive.
			putCommand(CMD_SET_CONT_MODE);
			putCommand(CMD_NO_OP);
			sendCommand(CMD_NO_OP);
			return true;
		} else {
			gLogger.putt("already waiting for response\n");
			return false;
		}		
	}
	//--------------------------------------------------------------------------------------------------	
	public boolean sendStartScanning() {
		gLogger.putt("IDBlueScanner.sendStartScanning\n");
		if (m_iMode == 0) {
			m_lstCommands.clear();
			m_iMode = 2;
			putCommand(CMD_START_SCAN);
			// Continuous mode is set first; START_SCAN goes out from the queue after that reply is
			// accepted.
			sendCommand(CMD_SET_CONT_MODE);
			return true;
		} else {
			gLogger.putt("already waiting for response\n");
			// When busy, START_SCAN is still queued to run after the current sequence, yet false
			// is returned.
			putCommand(CMD_START_SCAN);
			return false;
		}		
	}
	//--------------------------------------------------------------------------------------------------	
	public void setPacket(byte[] baPacket) {	
		// Only buffers bytes; they are parsed later when parsePacket or a response handler reads
		// m_strSavedData.
		m_strSavedData.append(baPacket, 0, baPacket.length);
	}
	//--------------------------------------------------------------------------------------------------	
	public void startConfig() {
		gLogger.putt("IDBlueScanner.startConfig\n");
		super.startConfig();
		// The status reply fills m_strScannerFW and, with no queued command, ends in finishMode.
		sendCommand(CMD_GET_STATUS);
	}
	//--------------------------------------------------------------------------------------------------
	private static final int calculateChecksum(byte[] data, int iBytesToCount) {
		// Same XOR as the short version but over the first iBytesToCount bytes only. Bytes are
		// sign-extended, so higher bits may be set, which is why the caller compares only the low
		// 8 bits.
		int crc = data[0];
		for (int i = 1; i < iBytesToCount; i++) {
			crc ^= data[i];
		}
		return crc;
	}
}
