/*
 * Holds the read and write settings for an ISO 15693 tag. NDEF writes get four fixed
 * capability-container bytes put in front of them, and then trailing bytes at the end. Each write
 * setter works out m_iBlockNumber as the data length divided by m_iChunkLen, rounded up. The read
 * setters choose the byte offset where user data starts.
 */
package com.garrobex.scanners.nf4;

import com.garrobex.scanners.ByteArrayBuffer;
import com.garrobex.scanners.ScannerHandler;

import java.util.Arrays;

public class TagISO15693 extends BasicTag {
    public TagISO15693(BasicTagInterface tagCallback) {
        super(tagCallback);
        ScannerHandler.gLogger.putt("TagISO15693.created\n");
        m_iTagType = 4;
    }
    /**
     * Returns a new array made of the four fixed container bytes followed by ndefData.
     */
    private byte[] appendCapabilityContainer(byte[] ndefData) {
        byte[] CC = {(byte) 0xE1,0x40, (byte)0x0E,0x01};
        ByteArrayBuffer temp = new ByteArrayBuffer(0);
        temp.append(CC,0,4);
        temp.append(ndefData,0,ndefData.length);
        return temp.toByteArray();
    }

    @Override
    public boolean isTagHasEnoughSpaceToWrite() {
        // m_iBlockNumber counts the blocks of the data to write, from the write offset on.
        int size = (m_iBlockNumber*m_iChunkLen);
        // The value reported is how many bytes the data exceeds the blocks by, not the free space.
        if (m_WriteUserData.length > (size)) {
            int TagFreeSpace = ((m_WriteUserData.length-size));
            ScannerHandler.gLogger.putt("!!!!TagISO15693.Error. Data to write is bigger than tag capacity !!!!!!! %d\n",TagFreeSpace);
            m_TagCallback.sendMsgToParent("Error. Data to write is bigger than tag capacity of " + TagFreeSpace + " bytes");
            return false;
        }
        ScannerHandler.gLogger.putt("TagMifare1k.isTagHasEnoughSpaceToWrite Message = %s\n", Arrays.toString(m_WriteUserData));
        return true;
    }

    @Override
    public void setNDEFToWriteParameters(int iBlockNumber, byte[] ndefByteArray){
        ScannerHandler.gLogger.putt("TagISO15693.writeNDEFMessage \n");
        // A null message is only logged, and the earlier write state stays in place.
        if (ndefByteArray != null) {
            isWritingNDEFMessageToAllBlocks = true;
            // NDEF writes start at offset 0 and cover all blocks.
            m_iUserDataWriteOffset =0;
            m_OriginalWriteUserData = ndefByteArray.clone();
            m_WriteUserData = ndefByteArray;
            //update CC
            m_WriteUserData = appendCapabilityContainer(m_WriteUserData);
            //update end marks
            m_WriteUserData = updateWriteUserDataWithTrailingBytes(m_WriteUserData);

            // Rounds up: with a chunk length of 4, 13 bytes take (13+3)/4 = 4 blocks.
            m_iBlockNumber = ((m_WriteUserData.length + m_iChunkLen - 1)/m_iChunkLen);
            ScannerHandler.gLogger.putt("TagISO15693.writeNDEFMessage m_iBlockNumber = %d\n",m_iBlockNumber);
            ScannerHandler.gLogger.putt("TagISO15693.writeNDEFMessage \n");
            ScannerHandler.gLogger.putHex(m_WriteUserData);
        }
        else {
            ScannerHandler.gLogger.putt("TagISO15693.writeNDEFMessage ndef msg is NULL!!! \n");
        }
    }
    @Override
    public void setReadNDEFWithoutTagInfoParameters() {
        isReadingOnlyNDEF=true;
        m_iUserDataReadOffset = 0;
        m_iLastReadBlock = m_iBlockNumber;
        ScannerHandler.gLogger.putt("TagISO15693.setReadNDEFWithoutTagInfoParameters set offset =%d, page numbers =\n",m_iUserDataReadOffset, m_iBlockNumber);
    }

    @Override
    public void setReadUserDataParameters(int iBlockNumber) {
        super.setReadUserDataParameters(iBlockNumber);
        // Set after the super call so that offset 0 wins over whatever the base class set.
        m_iUserDataReadOffset = 0;
    }
    @Override
    public void setReadUserDataWithoutTagInfoParameters() {
        // Uses read offset 4 here, where the NDEF read setter uses 0.
        m_iUserDataReadOffset = 4;
        m_iLastReadBlock = m_iBlockNumber;
        ScannerHandler.gLogger.putt("TagISO15693.setReadUserDataWithoutTagInfoParameters set offset =%d, page numbers =\n",m_iUserDataReadOffset,m_iBlockNumber);
    }

    @Override
    public void setWriteUserDataParameters(int iBlockNumber, String userDataToWrite) {
        int size = 0;
        ScannerHandler.gLogger.putt("TagISO15693.writeUserData %s\n",userDataToWrite);
        // getBytes() uses the platform default charset.
        m_WriteUserData = new byte[userDataToWrite.getBytes().length];
        System.arraycopy(userDataToWrite.getBytes(), 0, m_WriteUserData, 0, m_WriteUserData.length);
        m_OriginalWriteUserData = m_WriteUserData.clone();
        // The block count is taken before the trailing bytes are added. The check below then
        // compares the longer data with this count.
        m_iBlockNumber = ((m_WriteUserData.length + m_iChunkLen - 1)/m_iChunkLen);
        ScannerHandler.gLogger.putt("TagISO15693.writeUserData m_iBlockNumber = %d\n",m_iBlockNumber);
        m_iUserDataWriteOffset = iBlockNumber;
        m_WriteUserData = updateWriteUserDataWithTrailingBytes(m_WriteUserData);
        ScannerHandler.gLogger.putt("TagISO15693.writeDataAfterGetTagInfo data size is %d\n",m_WriteUserData.length);
        size = (m_iBlockNumber*m_iChunkLen);
        // It only reports the overflow; the write fields remain set.
        if (m_WriteUserData.length > (size)) {
            int TagFreeSpace = ((m_WriteUserData.length-size));
            ScannerHandler.gLogger.putt("!!!!TagISO15693.Error. Data to write is bigger than tag capacity !!!!!!! %d\n",TagFreeSpace);
            m_TagCallback.sendMsgToParent("Error. Data to write is bigger than tag capacity of " + TagFreeSpace + " bytes");
        }
    }
}
