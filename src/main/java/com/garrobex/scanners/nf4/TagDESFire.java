/*
 * Reads NDEF data from a DESFire-type tag and turns it into a TLV block, and parses a capability
 * container into static fields. appendUserData collects each chunk into m_ReadUserData. When the
 * task reads only NDEF and the two-byte length prefix is satisfied, it runs removeNullFromEnd,
 * then removeDataLenght, then appendTVLStructure, and then stops reading. parseCC writes its
 * results into the static NDEF_CC and NDEFFileControlTVL fields, so every instance shares one
 * parsed result.
 */
package com.garrobex.scanners.nf4;

import com.garrobex.scanners.ByteArrayBuffer;
import com.garrobex.scanners.ScannerHandler;

import java.util.Arrays;

public class TagDESFire extends BasicTag {
    /**
     * Static fields filled by parseCC from a 15-byte capability container; they keep their last
     * values until a later valid parse.
     */
    static class NDEF_CC {
        static byte[] ccLength;
        static byte mappingVersion;
        static byte[] maxReadSize;
        static byte[] maxWriteSize;
        static byte[] fileControlTlv;
    }
    static class NDEFFileControlTVL {
        public static byte[] fileId;
        static byte[] maxFileSize;
        static byte writeAccess;
    }
    TagDESFire(BasicTagInterface tagCallback) {
        super(tagCallback);
        m_iTagType = 7;
        m_iChunkLen=8;
        m_iUserDataReadOffset=1;
        m_iUserDataWriteOffset=1;
    }

    /**
     * Wraps the data as type byte 3, then the data, then 0xFE. In the short branch the first data
     * byte, which is the low length byte left by removeDataLenght, acts as the one-byte length: 05
     * + five bytes becomes 03 05 … FE, eight bytes in all.
     */
    private void appendTVLStructure() {
        ScannerHandler.gLogger.putt("TagDESFireJMY600.appendTVLStrucure\n");
        byte[] originalReadUserData = m_ReadUserData.toByteArray();
        ScannerHandler.gLogger.putHex(originalReadUserData);
        ByteArrayBuffer readBuffer;
        if  ( originalReadUserData.length >= 256){
            ScannerHandler.gLogger.putt("TagDESFireJMY600.appendTVLStrucure length >= 255\n");
            readBuffer = new ByteArrayBuffer(0);
            readBuffer.append(3);
            readBuffer.append((byte) 0xff);
            readBuffer.append((byte) ((originalReadUserData.length - 1) >> 8));
            readBuffer.append(originalReadUserData,0,originalReadUserData.length);
            readBuffer.append(0xFE);
        } else {
            ScannerHandler.gLogger.putt("TagDESFireJMY600.appendTVLStrucure < 255\n");
            readBuffer = new ByteArrayBuffer(0);
            readBuffer.append(3);
            readBuffer.append(originalReadUserData,0,originalReadUserData.length);
            readBuffer.append(0xFE);
        }
        m_ReadUserData = readBuffer;
        ScannerHandler.gLogger.putHex(m_ReadUserData.toByteArray());
    }
    public static byte[] getNextUserMemoryByte(int isLongLen){
        // Little-endian: 0x010203 gives {03, 02, 01}; bits above the low 24 are dropped.
        return new byte[]{(byte) isLongLen, (byte) (isLongLen >>>8), (byte) (isLongLen >>> 16)};
    }
    /**
     * True when every byte is zero, and also for an empty array.
     */
    private boolean isDataNull(byte[] byteArray) {
        for (int i=0; i<byteArray.length; i++) {
            if (byteArray[i]!=0)
                return false;
        }
        return true;
    }
    public static void parseCC(byte[] ccBytes) {
        // Any other length leaves the static fields as they were.
        if(ccBytes.length != 15) {
            return;
        }
        TagDESFire.NDEF_CC.ccLength = Arrays.copyOfRange(ccBytes, 0, 2);
        TagDESFire.NDEF_CC.mappingVersion = ccBytes[2];
        TagDESFire.NDEF_CC.maxReadSize = Arrays.copyOfRange(ccBytes, 3, 5);
        TagDESFire.NDEF_CC.maxWriteSize = Arrays.copyOfRange(ccBytes, 5, 7);
        TagDESFire.NDEF_CC.fileControlTlv = Arrays.copyOfRange(ccBytes, 7, 15);
        // Bytes 2-3 of the file-control TLV give the file id and bytes 4-5 the maximum size. Byte
        // 6 is skipped and byte 7 gives the write access.
        TagDESFire.NDEFFileControlTVL.fileId = Arrays.copyOfRange(TagDESFire.NDEF_CC.fileControlTlv, 2, 4);
        TagDESFire.NDEFFileControlTVL.maxFileSize = Arrays.copyOfRange(TagDESFire.NDEF_CC.fileControlTlv, 4, 6);
        TagDESFire.NDEFFileControlTVL.writeAccess = TagDESFire.NDEF_CC.fileControlTlv[7];
    }
    private void removeNullFromEnd() {
        ScannerHandler.gLogger.putt("TagDESFireJMY600.removeNullFromEnd\n");
        // Stays -1 when the data is no longer than the declared length, and then the data is
        // kept as is.
        int size = -1;
        byte[] bs = m_ReadUserData.toByteArray();
        if(bs[bs.length-1]!=0)
        {
            //not null value from the end, nothing to remove!
            return;
        }
        // find the end of the declared message
        int limit = 2 + (((bs[0] & 0xFF) << 8) | (bs[1] & 0xFF));
        // Matches only when limit is below the buffer length.
        for (int i=bs.length-1; i>=0;i--) {
            // Cut at the declared length: the 2 length bytes plus the message size.
            if (i == limit) {
                ScannerHandler.gLogger.putt("TagDESFireJMY600.removeNullFromEnd not null value from the end\n");
                size = i;
                break;
            }
        }
        if (size != -1) {
            byte[] temp  = Arrays.copyOfRange(bs, 0, size);
            m_ReadUserData = new ByteArrayBuffer(0);
            m_ReadUserData.append(temp,0,temp.length);
            ScannerHandler.gLogger.putHex(m_ReadUserData.toByteArray());
        }
    }

    @Override
    public void appendUserData(int currentBlock, byte[] newData){
        ScannerHandler.gLogger.putt("TagDESFireJMY600.appendUserData\n");
        ScannerHandler.gLogger.putHex(newData);
        byte[] currentData = newData.clone();
        m_ReadUserData.append(currentData,0,currentData.length);
        ScannerHandler.gLogger.putHex(m_ReadUserData.toByteArray());
        // With task 0 the chunks are only collected, with no NDEF post-processing.
        if (m_TagCallback.getCurrentTask() == 0) {
            return;
        }
        // The order matters: removeNullFromEnd needs both length bytes, which removeDataLenght
        // then reduces to one before the TLV wrap.
        if ((isReadingOnlyNDEF) && (isNDEFDataFull(m_ReadUserData.toByteArray()) == true)) {
            removeNullFromEnd();
            removeDataLenght();
            appendTVLStructure();
            stopReadUserData();
        }
    }

    @Override
    public int getNextUserMemoryBlock(int block) {
        int ret = m_iBlockNumber;
        // A negative block number is passed back unchanged instead of a next block.
        if (ret < 0)
            return ret;
        // Advances by one chunk of 8, so block 1 is followed by block 9.
        return  block + m_iChunkLen;
    }

    @Override
    public boolean isAuthenticationRequired() {
        return false;
    }
    @Override
    public boolean isNDEFDataFull(byte[] readUserData) {
        // Needs at least two bytes. The size is big-endian, so 00 05 is full once 7 bytes are
        // held.
        int msb = 0xFF00 & (readUserData[0] << 8);
        int lsb = 0xFF & readUserData[1];
        int size =  msb | lsb;
        if (readUserData.length < size + 2)
            return false;
        ScannerHandler.gLogger.putt("TagDESFireJMY600 isNDEFDataFull NDEF msg size OK %d\n",size);
        return true;
    }
    public void removeDataLenght() {
        ByteArrayBuffer readBuffer;
        readBuffer = new ByteArrayBuffer(0);
        // Drops only the high length byte and keeps the low one as the TLV length.
        readBuffer.append(m_ReadUserData.toByteArray(),1,m_ReadUserData.toByteArray().length-1);
        m_ReadUserData = readBuffer;
    }

    @Override
    public void setWriteUserDataParameters(int iBlockNumber, String userDataToWrite) {
        // Only logs; no write state is set.
        ScannerHandler.gLogger.putt("TagDesfire.writeUserData\n");
    }

    @Override
    public int getFirstUserMemoryBlock()  {
        return 1;
    }
    @Override
    public int getSectorSize() {
        //each block is 8*8=64 bits = 4 words.
        return 4;
    }
}
