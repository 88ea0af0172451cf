/*
 * Models a tag that an NF4 reader reads and writes block by block, talking back through
 * BasicTagInterface. Read blocks arrive through appendUserData, and the next block to read comes
 * from getNextUserMemoryBlock, which returns -1 past m_iLastReadBlock, or past m_iBlockNumber when
 * that is 0. A write first puts its payload into m_WriteUserData, either raw or wrapped in an NDEF
 * TLV, padded to whole blocks. The rows are then walked from m_iUserDataWriteOffset with
 * getNextWritableUserMemoryBlock. The set...Parameters methods have to run before their walk,
 * since they fix its bounds and its waiting flags.
 */
package com.garrobex.scanners.nf4;

import com.garrobex.scanners.ByteArrayBuffer;

/**
 * Base of the tag models an NF4 reader reads and writes block by block. The defaults describe a
 * plain tag of m_iBlockNumber blocks of m_iChunkLen bytes with its NDEF message in a 0x03 TLV; the
 * models override what differs. A negative m_iBlockNumber stops a running read.
 */
public class BasicTag {

    public static final byte[] KEY_DEFAULT = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
    public static final byte[] KEY_MIFARE_APPLICATION_DIRECTORY = {(byte) 0xA0, (byte) 0xA1, (byte) 0xA2, (byte) 0xA3, (byte) 0xA4, (byte) 0xA5};
    public static final byte[] KEY_MIFARE_NFC_FORUM = {(byte) 0xD3, (byte) 0xF7, (byte) 0xD3, (byte) 0xF7, (byte) 0xD3, (byte) 0xF7};
    /**
     * The order is fixed: the keyIndex of BasicTagInterface.loadMifareKeyAForSector is a position
     * here, 0 for KEY_DEFAULT, 1 and 2 for the other two keys.
     */
    public static final byte[][] DEFAULT_KEYS_ARRAY = {KEY_DEFAULT, KEY_MIFARE_APPLICATION_DIRECTORY, KEY_MIFARE_NFC_FORUM};

    protected BasicTagInterface m_TagCallback;
    protected ByteArrayBuffer m_ReadUserData = new ByteArrayBuffer(0);
    protected byte[] m_WriteUserData;
    protected byte[] m_OriginalWriteUserData;
    protected int m_iTagType = 0;
    protected int m_iBlockNumber = 0;
    protected int m_iBlockPerSector = 4;
    protected int m_iChunkLen = 4;
    /**
     * Exclusive end of the read; 0 means the read runs up to m_iBlockNumber.
     */
    protected int m_iLastReadBlock = 0;
    protected int m_iUserDataReadOffset = 0;
    protected int m_iUserDataWriteOffset = 0;
    protected boolean isReadingOnlyNDEF = false;
    protected boolean isWaitingReadData = false;
    protected boolean isWaitingWriteData = false;
    protected boolean isWaitingWriteNDEFData = false;
    protected boolean isWritingNDEFMessageToAllBlocks = false;
    protected boolean isCanWriteDataOnTag = true;

    public BasicTag(BasicTagInterface tagCallback) {
        m_TagCallback = tagCallback;
    }

    protected static String arrayToString(byte[] a, int count) {
        StringBuilder sb = new StringBuilder();
        // A count of -1 formats the whole array, e.g. {0x0A, 0xFF} gives "0AFF".
        for (int i = 0; i < (count == -1 ? a.length : count); i++) sb.append(String.format("%02X", a[i]));
        return sb.toString();
    }

    /** Index of the NDEF TLV (0x03) after any NULL TLVs, or -1. */
    private static int ndefTlvStart(byte[] data) {
        int i = 0;
        while (i < data.length && data[i] == 0) i++;
        return i < data.length && data[i] == 0x03 ? i : -1;
    }

    protected boolean isNDEFDataStartAndEndBytesFound(byte[] data) {
        int start = ndefTlvStart(data);
        // When start is -1 the loop never runs; otherwise every byte after the 0x03 is searched
        // for a 0xFE.
        for (int i = start + 1; start >= 0 && i < data.length; i++)
            if (data[i] == (byte) 0xFE) return true;
        return false;
    }

    public boolean isNDEFDataFull(byte[] data) {
        int i = ndefTlvStart(data);
        if (i < 0 || i + 1 >= data.length) return false;
        int len = data[i + 1] & 0xFF, pos = i + 2;
        // A 0xFF length byte marks the long form, with a two-byte big-endian length after it, e.g.
        // 03 FF 01 00 means 256 bytes from pos 4, so the data is full at 260 bytes; short form 03
        // 05 is full at 7.
        if (len == 0xFF) {
            if (pos + 1 >= data.length) return false;
            len = ((data[pos] & 0xFF) << 8) | (data[pos + 1] & 0xFF);
            pos += 2;
        }
        return data.length >= pos + len;
    }

    /** Pads the data with zero bytes to whole blocks. */
    protected byte[] updateWriteUserDataWithTrailingBytes(byte[] data) {
        // Rounds up to a multiple of m_iChunkLen: 10 bytes in 4-byte blocks give 12, the last two
        // zero.
        int len = (data.length + m_iChunkLen - 1) / m_iChunkLen * m_iChunkLen;
        byte[] b = new byte[len];
        System.arraycopy(data, 0, b, 0, data.length);
        return b;
    }

    public boolean isWaitingReadData() {
        return isWaitingReadData;
    }

    public boolean isWaitingWriteData() {
        return isWaitingWriteData;
    }

    /** Reads count blocks from firstBlock to learn the tag's layout before the real job. */
    protected void setReadTagInfoDataParameters(int firstBlock, int count) {
        m_iUserDataReadOffset = firstBlock;
        // The end is exclusive: firstBlock 4 and count 2 read blocks 4 and 5.
        m_iLastReadBlock = firstBlock + count;
    }

    public void stopReadUserData() {
        m_iBlockNumber = -1;
    }

    // ---------------------------------------------------------------- what the models override

    public void appendUserData(int block, byte[] data) {
        m_ReadUserData.append(data, 0, data.length);
        // In NDEF-only reads, setting m_iBlockNumber to -1 once the TLV value is complete makes
        // getNextUserMemoryBlock return -1, ending the read early.
        if (isReadingOnlyNDEF && isNDEFDataFull(m_ReadUserData.toByteArray())) stopReadUserData();
    }

    public void clearUserData() {
        m_ReadUserData.clear();
    }

    public byte getAccessBitsForBlock(int block) {
        return -1;
    }

    public boolean readAccessBitsForBlock(int block) {
        return false;
    }

    public boolean writeAccessBitsForBlock(int block, byte accessBits) {
        return false;
    }

    public boolean writeMifareKeyA(int sector, byte[] keyA) {
        return false;
    }

    public int getFirstUserMemoryBlock() {
        return m_iUserDataReadOffset;
    }

    /** The block after block, or -1 when the read is stopped or past its last block. */
    public int getNextUserMemoryBlock(int block) {
        int last = m_iLastReadBlock > 0 ? m_iLastReadBlock : m_iBlockNumber;
        // With last 8, block 6 gives 7 and block 7 gives -1.
        return m_iBlockNumber < 0 || block + 1 >= last ? -1 : block + 1;
    }

    public int getNextWritableUserMemoryBlock(int row) {
        // Offset 4 and 12 padded bytes in 4-byte blocks give last 7, so rows 4, 5 and 6 are
        // written.
        int last = m_iUserDataWriteOffset + (m_WriteUserData == null ? 0 : m_WriteUserData.length / m_iChunkLen);
        return row + 1 >= last ? -1 : row + 1;
    }

    public int getSectorSize() {
        return m_iBlockPerSector;
    }

    public String getUserData() {
        return arrayToString(getUserDataByteArray(), -1);
    }

    public byte[] getUserDataByteArray() {
        return m_ReadUserData.toByteArray();
    }

    public boolean isAuthenticationRequired() {
        return false;
    }

    public boolean isNeedToSendPowerOnCmd() {
        return false;
    }

    public boolean isTagHasEnoughSpaceToWrite() {
        // Capacity runs from the write offset to the tag's end: 16 blocks, offset 4, 4-byte blocks
        // hold 48 bytes.
        return m_WriteUserData == null || m_WriteUserData.length <= (m_iBlockNumber - m_iUserDataWriteOffset) * m_iChunkLen;
    }

    public void parseTagDataInfoBlocks(byte[] tagData) {
    }

    public void setReadUserDataParameters(int bytes) {
        isWaitingReadData = true;
        m_ReadUserData.clear();
        // Bytes are rounded up to whole blocks from the read offset: offset 4 and 10 bytes give
        // last 7, reading blocks 4 to 6.
        m_iLastReadBlock = m_iUserDataReadOffset + (bytes + m_iChunkLen - 1) / m_iChunkLen;
    }

    public void setReadUserDataWithoutTagInfoParameters() {
        m_iLastReadBlock = m_iBlockNumber;
    }

    public void setReadNDEFWithoutTagInfoParameters() {
        isReadingOnlyNDEF = true;
        m_iLastReadBlock = m_iBlockNumber;
    }

    public void setWriteUserDataParameters(int offset, String data) {
        m_OriginalWriteUserData = data.getBytes();
        m_WriteUserData = updateWriteUserDataWithTrailingBytes(m_OriginalWriteUserData);
        m_iUserDataWriteOffset = offset;
        isWaitingWriteData = true;
    }

    public void setNDEFToWriteParameters(int offset, byte[] ndef) {
        // The clone keeps the caller's later changes to ndef out of this tag.
        m_OriginalWriteUserData = ndef.clone();
        // Lengths below 255 take the short header 03 len; longer ones use 03 FF and a two-byte
        // big-endian length. A 20-byte message becomes 03 14, the 20 bytes, then FE: 23 bytes,
        // padded to 24.
        int header = ndef.length < 0xFF ? 2 : 4;
        byte[] tlv = new byte[ndef.length + header + 1];
        tlv[0] = 0x03;
        if (header == 2) {
            tlv[1] = (byte) ndef.length;
        } else {
            tlv[1] = (byte) 0xFF;
            tlv[2] = (byte) (ndef.length >> 8);
            tlv[3] = (byte) ndef.length;
        }
        System.arraycopy(ndef, 0, tlv, header, ndef.length);
        // The terminator TLV 0xFE closes the data after the message.
        tlv[tlv.length - 1] = (byte) 0xFE;
        m_WriteUserData = updateWriteUserDataWithTrailingBytes(tlv);
        m_iUserDataWriteOffset = offset;
        isWaitingWriteNDEFData = true;
    }

    public void setWriteDataAfterGetTagInfoParameters() {
        // Both flags drop together, so a later write is started on its own, whether it was raw or
        // NDEF.
        isWaitingWriteData = false;
        isWaitingWriteNDEFData = false;
    }
}
