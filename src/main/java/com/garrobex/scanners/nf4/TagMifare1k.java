/*
 * Models a 16-sector, 64-block MIFARE Classic 1K tag for a reader driver. It builds the byte
 * images to write, stores read blocks per sector, and sets the block ranges and flags the base
 * class uses to run reads and writes. The user-data read, user-data write and NDEF write setters
 * first request sector 0's blocks 1 to 3; parseTagDataInfoBlocks decodes them with MAD1, sets
 * isCardUsesMAD1 and loads per-sector key indexes. A follow-up setter then picks offsets and data,
 * and for writes this choice depends on that MAD result. Blocks arriving through appendUserData go
 * into the memory list, and getUserDataByteArray joins them back in list order.
 */
package com.garrobex.scanners.nf4;

import com.garrobex.scanners.ByteArrayBuffer;
import com.garrobex.scanners.ScannerHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Each sector holds 3 data blocks and 1 trailer block of 16 bytes; block 0 is never part of user
 * data.
 */
public class TagMifare1k extends BasicTag {

	public static final int SECTOR_COUNT = 16;
	public static final int MAD1_SECTOR_NUMBER = 0;

	/**
	 * Equals 15 sectors times 48 bytes, since sector 0 is kept for the MAD.
	 */
	public static int availableSizeForNDEFMsg = 720;
	/**
	 * Three 16-byte data blocks per sector, trailer excluded.
	 */
	public static int availableSizeForNDEFPerSector = 48;

	/**
	 * List position stands for sector number only when sectors are added in ascending order
	 * without gaps; appendUserData and readAccessBitsForBlock rely on this.
	 */
	List <MiffareSector> memory;

	/**
	 * Set from the GPB by parseTagDataInfoBlocks and reset to false by each setter that requests
	 * the info blocks again, so a stale result from an earlier request does not pick the write
	 * branch.
	 */
	boolean isCardUsesMAD1;

	/**
	 * Exclusive end block for a sized user-data read; setReadUserDataWithoutTagInfoParameters
	 * copies it into m_iLastReadBlock and then resets it to the whole tag.
	 */
	private int m_iReadUserDataEndBlock = SECTOR_COUNT * 4;

	public TagMifare1k(BasicTagInterface _ttc) 
	{
		super(_ttc);

		m_iTagType = 1;
		m_iChunkLen = 16;
		m_iBlockNumber = SECTOR_COUNT * 4;//we know it for sure
		// Offset 1 skips block 0, so sector 0 contributes blocks 1 to 3 only.
		m_iUserDataReadOffset = 1;
		m_iUserDataWriteOffset = 1;

		memory = new ArrayList<MiffareSector>();
		
		_ttc.clearMifareKeyMap();
		
	}


	/**
	 * Trace for 100 bytes: sector 0 gets 48 MAD bytes, sector 1 takes bytes 0 to 47, sector 2
	 * bytes 48 to 95, and sector 3 the last 4 bytes plus 44 zeros. Sectors 4 to 15 get 48 zeros,
	 * and every sector from 1 on gets an NFC trailer, giving 48 + 15 × 64 = 1008 bytes, blocks 1
	 * to 63. Empty input gives all-zero sectors; bytes beyond 720 are not placed in the output.
	 */
	private byte[] addAllSectorsBlocksWithTrailer (byte [] _data)// output: MAD in sector 0, then 48 bytes NDEF data + sector trailer for each other sector
	{
		ByteArrayBuffer dataBufferFrom = new ByteArrayBuffer(0);
		dataBufferFrom.append(_data, 0, _data.length);		
		
		ByteArrayBuffer dataBufferTo = new ByteArrayBuffer(0);
		
		
		for (int i = 0; i < SECTOR_COUNT; i++)
		{
			if (i == MAD1_SECTOR_NUMBER)
			{
				appendMAD1SectorOData(dataBufferTo);
			}			
			else
			{			
				// A remainder of exactly 48 bytes takes the copy branch, so it fills one sector
				// and leaves an empty buffer for the next ones.
				if ((dataBufferFrom.length() == 0) || (dataBufferFrom.length() >= availableSizeForNDEFPerSector))
				{
					if (dataBufferFrom.length() >= availableSizeForNDEFPerSector)
					{
						//needs to fill additional sectors
						dataBufferTo.append(dataBufferFrom.toByteArray(), 0, availableSizeForNDEFPerSector);
	
						// The unconsumed tail is copied into a new buffer that becomes the source
						// for the next sector.
						ByteArrayBuffer dataBufferFrom2 = new ByteArrayBuffer(0);
	
						dataBufferFrom2.append(dataBufferFrom.toByteArray(), availableSizeForNDEFPerSector, dataBufferFrom.length() - availableSizeForNDEFPerSector);

						dataBufferFrom = dataBufferFrom2;
	
						appendTrailerBlockForNFCSector(dataBufferTo);
						
					}
					else//no data left
						appendEmptyNDEFSectorData(dataBufferTo);
				}
				else //(dataBufferFrom.length() < availableSizeForNDEFPerSector)
				{
					// Pads a short remainder to a full 48-byte data area so the following trailer
					// lands on the sector's fourth block.
					updateNDEFDataWithTrailingBytes(dataBufferFrom);
					dataBufferTo.append(dataBufferFrom.toByteArray(), 0, dataBufferFrom.length());
					appendTrailerBlockForNFCSector(dataBufferTo);
					dataBufferFrom.clear();
				}
			}
		}
		return dataBufferTo.toByteArray();
	}
	
	/**
	 * Produces one unused NDEF sector: 48 zero bytes and an NFC trailer, 64 bytes in all.
	 */
	private void appendEmptyNDEFSectorData(ByteArrayBuffer dataBufferTo)
	{
		ScannerHandler.gLogger.putt("TagMifare1k.appendEmptyNDEFSectorData\n");
		
		byte ndefEmptyData1 [] = new byte [] {
				0x00, 0x00, 0x00, 0x00,
				0x00, 0x00, 0x00, 0x00,
				0x00, 0x00, 0x00, 0x00,
				0x00, 0x00, 0x00, 0x00
		};
		byte ndefEmptyData2 [] = new byte [] {
				0x00, 0x00, 0x00, 0x00,
				0x00, 0x00, 0x00, 0x00,
				0x00, 0x00, 0x00, 0x00,
				0x00, 0x00, 0x00, 0x00
		};
		byte ndefEmptyData3 [] = new byte [] {
				0x00, 0x00, 0x00, 0x00,
				0x00, 0x00, 0x00, 0x00,
				0x00, 0x00, 0x00, 0x00,
				0x00, 0x00, 0x00, 0x00
		};
		
		dataBufferTo.append(ndefEmptyData1, 0, ndefEmptyData1.length);
		dataBufferTo.append(ndefEmptyData2, 0, ndefEmptyData2.length);
		dataBufferTo.append(ndefEmptyData3, 0, ndefEmptyData3.length);
						
		appendTrailerBlockForNFCSector(dataBufferTo);
	}
	
	/**
	 * Writes 48 bytes for blocks 1, 2 and 3 of sector 0. Block 1 has the two leading bytes and
	 * seven AIDs, block 2 has eight more AIDs, and block 3 is the trailer. These 15 AIDs cover
	 * sectors 1 to 15.
	 */
	private void appendMAD1SectorOData(ByteArrayBuffer dataBufferTo)
	{
		ScannerHandler.gLogger.putt("TagMifare1k.appendMAD1SectorOData\n");     
        
        byte []  madSectorData1 = new byte[]{
	 			 	0x14, 	 //CRC8 which covers the area above.
	 			 	0x01,   // Info byte which describes the content of the MAD. 	
	 			 	0x03, (byte)0xE1,  //nfcforum application id
	 			 	0x03, (byte)0xE1, //nfcforum application id
					0x03, (byte)0xE1, //nfcforum application id
					0x03, (byte)0xE1, //nfcforum application id
					0x03, (byte)0xE1, //nfcforum application id
					0x03, (byte)0xE1, //nfcforum application id
					0x03, (byte)0xE1  //nfcforum application id

        	};
        
        byte []  madSectorData2 = new byte[]{
				0x03, (byte)0xE1, //nfcforum application id
				0x03, (byte)0xE1, //nfcforum application id
				0x03, (byte)0xE1, //nfcforum application id
				0x03, (byte)0xE1, //nfcforum application id
				0x03, (byte)0xE1, //nfcforum application id
				0x03, (byte)0xE1, //nfcforum application id
				0x03, (byte)0xE1, //nfcforum application id
				0x03, (byte)0xE1  //nfcforum application id

    	};
        
        byte []  madSectorData3 = new byte[]{
/*Sector trailer of the MAD sector */
	            (byte) 0xa0,  //MAD key A
	            (byte) 0xa1,
	            (byte) 0xa2,
	            (byte) 0xa3,
	            (byte) 0xa4,
	            (byte) 0xa5,
	            (byte) 0xFF, //access bits
	            (byte) 0x07,
	            (byte) 0x80,
	            (byte)(0xC1), //GPB: MAD used, multiple applications, MAD version 1
	            (byte) 0xFF, //key B
	            (byte) 0xFF,
	            (byte) 0xFF,
	            (byte) 0xFF,
	            (byte) 0xFF,
	            (byte) 0xFF
        	};
        
        dataBufferTo.append(madSectorData1, 0, madSectorData1.length);
        dataBufferTo.append(madSectorData2, 0, madSectorData2.length);
        dataBufferTo.append(madSectorData3, 0, madSectorData3.length);
	}
	
	/**
	 * Appends one 16-byte trailer: six key A bytes, three access bytes, the GPB and six key B
	 * bytes.
	 */
	private void appendTrailerBlockForNFCSector(ByteArrayBuffer dataBufferTo)
	{		
		ScannerHandler.gLogger.putt("TagMifare1k.appendTrailerBlockForNFCSector\n");        


		byte [] nfcSectorTrailerData = new byte []
				{
						(byte) 0xD3, (byte) 0xF7, //NFC Forum key A
						(byte) 0xD3, (byte) 0xF7,
						(byte) 0xD3, (byte) 0xF7,
						(byte) 0xFF, //access bits
						(byte) 0x07,
						(byte) 0x80,
						(byte) 0x40, //GPB
						(byte) 0xFF, //key B
						(byte) 0xFF,
						(byte) 0xFF,
						(byte) 0xFF,
						(byte) 0xFF,
						(byte) 0xFF
				};

		dataBufferTo.append(nfcSectorTrailerData, 0, nfcSectorTrailerData.length);

	}


	/**
	 * Example: 20 bytes become 48 and 50 become 96; a length of 0 or any multiple of 48 is left as
	 * it is.
	 */
	private void updateNDEFDataWithTrailingBytes(ByteArrayBuffer _mifareNDEFData)
	{
		ScannerHandler.gLogger.putt("TagMifare1k.updateNDEFDataWithTrailingBytes\n");
        
        //pad with zero bytes up to the full data area of a sector (3 blocks)
		if (_mifareNDEFData.length()%48 != 0)
        {
			int addedTrailingBytesCount = 48 - _mifareNDEFData.length()%48;
			for (int i = 0; i < addedTrailingBytesCount; i++)
        	{
        		_mifareNDEFData.append(0x00);
        	}        		
            ScannerHandler.gLogger.putt("updateNDEFDataWithTrailingBytes Added %d zero bytes to end of ndef data\n", addedTrailingBytesCount);
        }       
	}
	
	
	//=========================== all mem access methods =========================================


	@Override
	public void appendUserData(int blockNumber, byte[] readData) 
	{
		// Block n belongs to sector n / 4; block 11, for example, is the trailer of sector 2.
		ScannerHandler.gLogger.putt("TagMifare1k.appendUserData to block %d (sector %d) length %d\n", blockNumber, blockNumber/4, readData.length);

		// True when blockNumber % 4 == 3, that is, for the sector trailer.
		if ((blockNumber%4+1) == 4) //if we have trailer block
		{
			// A missing sector is appended at the end of the list, not at index blockNumber / 4,
			// so the incoming blocks must follow sector order.
			if (memory.size() <= blockNumber/4)
			{
				MiffareSector el = new MiffareSector(blockNumber/4);
				el.setTrailer(readData);
				memory.add(el);
			}				
			else
				memory.get(blockNumber/4).setTrailer(readData);
			ScannerHandler.gLogger.putt("set trailer\n");
		}
		else // block 0-2 in sector
		{
			if (memory.size() <= blockNumber/4)
			{
				ScannerHandler.gLogger.putt("add new sector\n");
				MiffareSector el = new MiffareSector(blockNumber/4);
				el.addBlock(readData);
				memory.add(el);
			}
			else
			{
				ScannerHandler.gLogger.putt("add new block to sector\n");
				memory.get(blockNumber/4).addBlock(readData);
			}
		}
		
		
		
		// In NDEF-only reads, outside current tasks 0 and 9, reading ends early once the collected
		// bytes hold a complete NDEF message instead of running to the last block.
		byte [] readUserData = getUserDataByteArray();
		if (isReadingOnlyNDEF && (m_TagCallback.getCurrentTask() != 0 
			&& m_TagCallback.getCurrentTask() != 9))
		{
			if(isNDEFDataStartAndEndBytesFound(readUserData) && isNDEFDataFull(readUserData)) 
			{			   
				stopReadUserData();
			}
		}
	}
	
	
	@Override
	public void clearUserData() 
	{
		memory.clear();
	}
	
	/**
	 * Returns -1 when the sector has not been read yet; otherwise the stored sector decodes the
	 * bits for the block's position within it.
	 */
	@Override
	public byte getAccessBitsForBlock(int blockNumber) 
	{
		ScannerHandler.gLogger.putt("TagMifare1k.getAccessBitsForBlock: %d\n", blockNumber);
	
		int blockInSector = blockNumber%4;
		int sectorNumber = 0;
		
		
		// With 4 blocks per sector, block 7 gives sector 1 and in-sector block 3; blocks below one
		// sector map to sector 0.
		if ((blockNumber >= m_iBlockPerSector))
		{
	    	 sectorNumber = blockNumber/m_iBlockPerSector;
		}
		
		if (memory.size() > sectorNumber)
			return memory.get(sectorNumber).getAccessBitsForBlock(blockInSector);
		else
			return -1;

	}
	
	/**
	 * Example in normal mode: from 6 the next row is 7, a trailer, so 8 is returned. In whole-card
	 * NDEF mode trailers are returned too, since that image includes them.
	 */
	@Override
	public int getNextWritableUserMemoryBlock(int rowToWriteNow) 
	{
		rowToWriteNow++;
		if (!isWritingNDEFMessageToAllBlocks)
		{
			//skip sector trailer
			if ((rowToWriteNow+1)%4 == 0)
			{
				rowToWriteNow++;
			}
		}
		
		// A positive m_iLastReadBlock ends the write at that block; only the tag-end check clears
		// the whole-card flag.
		if ((m_iLastReadBlock > 0) && (rowToWriteNow >= m_iLastReadBlock)) 
			return -1;
		else 
		if (rowToWriteNow>= m_iBlockNumber) 
		{
			rowToWriteNow=-1;
			isWritingNDEFMessageToAllBlocks = false;
		}
		return rowToWriteNow;
	}

	@Override
	public String getUserData() 
	{
		return arrayToString(getUserDataByteArray(), -1);
	}

	/**
	 * Blocks are concatenated in list order and null blocks are skipped. Trailers are included
	 * only while a read or write is pending, so the info-block read returns all 48 bytes that
	 * parseTagDataInfoBlocks expects.
	 */
	@Override
	public byte[] getUserDataByteArray() 
	{
		ByteArrayBuffer resultBuffer = new ByteArrayBuffer(0);
		ScannerHandler.gLogger.putt("TagMifare1k.getUserData\n");

		ScannerHandler.gLogger.putt("memory has %d sectors\n", memory.size());
		int totalBytesCount = 0;
		for (int i = 0; i < memory.size(); i++)
		{	
			MiffareSector el = memory.get(i);
			ScannerHandler.gLogger.putt("sector %d has %d blocks\n", i, el.blocks.size());
			for (int j = 0; j < el.blocks.size(); j++)
			{
				byte [] data = el.getBlock(j);
				if (data != null)
				{
					ScannerHandler.gLogger.putt("block %d has length %d\n", j, data.length);
					totalBytesCount += data.length;
					resultBuffer.append(data,0,data.length);
				}
			}
			if (isWaitingWriteData() || isWaitingReadData())//to write NDEF message we need to update trailer block
			{
				ScannerHandler.gLogger.putt("TagMifare1k.getUserData try to append trailer\n");
				byte []data = el.getTrailer();
				if (data != null)
				{
					ScannerHandler.gLogger.putt("TagMifare1k.getUserData trailer appended\n");
					totalBytesCount += data.length;
					resultBuffer.append(data,0,data.length);
				}
			}	
		}
		ScannerHandler.gLogger.putt("total bytes read from memory: %d\n", totalBytesCount);
		return resultBuffer.toByteArray();

	}

	/**
	 * Capacity counts every block from the write offset to the tag end, trailers included. Offset
	 * 1 gives 63 × 16 = 1008 bytes, exactly the whole-card NDEF image; offset 4 gives 960.
	 */
	@Override
	public boolean isTagHasEnoughSpaceToWrite() 
	{
		int dataCanBeWrittenCount = m_iBlockNumber*m_iChunkLen - m_iUserDataWriteOffset*m_iChunkLen;
		if (  m_WriteUserData.length > dataCanBeWrittenCount)
		{
			// The reported figure is the number of bytes over capacity, and the message also goes
			// to the parent callback.
			String errStr = "Error. Data to write is bigger than tag capacity of "+ (m_WriteUserData.length - dataCanBeWrittenCount) + " bytes";
			ScannerHandler.gLogger.putt("!!!!TagMifare1k. isTagHasEnoughSpaceToWriteError. Data to write is bigger than tag capacity !!!!!!!%d\n", m_WriteUserData.length - dataCanBeWrittenCount);

			m_TagCallback.sendMsgToParent(errStr);
			return false;
		}
		else
		{
			ScannerHandler.gLogger.putt("TagMifare1k.isTagHasEnoughSpaceToWrite Message = %s\n", Arrays.toString(m_WriteUserData));
		}
		return true;
	}
	
	/**parse tag info for mifare type
	 * determine if we can write and read it right now*/
	@Override
	public void parseTagDataInfoBlocks(byte[] _tagData) 
	{
		// Expects sector 0's blocks 1 to 3 as 48 bytes; any other length marks the tag as not
		// writable and leaves the MAD flag and key map as they are after clearing.
		ScannerHandler.gLogger.putt("TagMifare1k.parseTagDataInfoBlocks\n");
		ScannerHandler.gLogger.putHex(_tagData);
		
		m_TagCallback.clearMifareKeyMap();
		
		if (_tagData.length == 3*16)
		{
			ScannerHandler.gLogger.putt("TagMifare1k.parseTagDataInfoBlocks length correct\n");
		
			// MAD1 reads from a copy, so later changes to _tagData do not affect it.
			MAD1 mad1 = new MAD1(_tagData.clone());
			isCardUsesMAD1 = mad1.isCardUsesMAD();

			ScannerHandler.gLogger.putt("TagMifare1k.parseTagDataInfoBlocks isMAD1 found %b\n", isCardUsesMAD1);
			// Only a set GPB bit 7 loads key indexes: the MAD key for sector 0 and the NFC Forum
			// key for sectors 1 to 15, each as its position in DEFAULT_KEYS_ARRAY.
			if(isCardUsesMAD1)
			{
				ScannerHandler.gLogger.putt("TagMifare1k.parseTagDataInfoBlocks as sector -key map\n");
			
				for(int i=0;i<SECTOR_COUNT;i++)
				{
					if(i==MAD1_SECTOR_NUMBER)//MAD key A for sector 0
						m_TagCallback.loadMifareKeyAForSector(i, Arrays.asList(DEFAULT_KEYS_ARRAY).indexOf(KEY_MIFARE_APPLICATION_DIRECTORY));
					else 
					{
						//NFC Forum key A for application sectors
						m_TagCallback.loadMifareKeyAForSector(i, Arrays.asList(DEFAULT_KEYS_ARRAY).indexOf(KEY_MIFARE_NFC_FORUM));
					}
				}
			}
			
			// A 48-byte block set allows writing whether or not a MAD was found; the MAD result
			// only decides the layout later.
			isCanWriteDataOnTag = true;
		}
		else
		{
			isCanWriteDataOnTag = false;
			ScannerHandler.gLogger.putt("TagMifare1k parseTagDataInfoBlocks MAD1 sector not received so we don't know info about tag and can't write\n");
		}

	}


	/**
	 * Sets up a read of just one sector trailer. Example: block 5 gives sector 1 and trailer block
	 * 7, so the read runs from 7 with end 8. Always returns true.
	 */
	@Override
	public boolean readAccessBitsForBlock(int blockNumber) 
	{
		ScannerHandler.gLogger.putt("TagMifare1k.readAccessBitsForBlock: %d\n", blockNumber);
		
		int sectorNumber = 0;
		
		
		if ((blockNumber >= m_iBlockPerSector))	
		{
	    	 sectorNumber = blockNumber/m_iBlockPerSector;
		}
		
		int accessBitsBlock = (sectorNumber+1)*m_iBlockPerSector - 1;
		
		// Earlier blocks are dropped so the trailer is stored as the only real sector.
		clearUserData();
		// Placeholder sectors keep the trailer at its sector's list index.
		for (int i = 0; i < sectorNumber; i++)
			memory.add(new MiffareSector(i));
		m_iUserDataReadOffset =  accessBitsBlock;
		m_iLastReadBlock = accessBitsBlock+1;
		
		ScannerHandler.gLogger.putt("access bits block: %d\n" , accessBitsBlock);
		
		return true;
	}


	/**
	 * Stores the message and an untouched copy, then queues the info-block read;
	 * setWriteDataAfterGetTagInfoParameters later turns m_WriteUserData into the final image.
	 */
	@Override
	public void setNDEFToWriteParameters(int _offset, byte[] _msg) 
	{
		ScannerHandler.gLogger.putt("TagMifare1k.setNDEFToWriteParameters\n");
		ScannerHandler.gLogger.putt("TagMifare1k.setNDEFToWriteParameters offset =%d \n", _offset);
		ScannerHandler.gLogger.putHex(_msg);
		isWaitingWriteNDEFData = true;

		m_WriteUserData = _msg;
		m_OriginalWriteUserData = m_WriteUserData.clone();
		m_iUserDataWriteOffset = _offset;
		
		// Resetting both flags keeps a previous request's MAD result or whole-card mode from
		// affecting this write.
		isCardUsesMAD1 = false;
		isWritingNDEFMessageToAllBlocks = false;
		
		setReadTagInfoDataParameters(1, 3);//WE do this to know it tag uses MAD1 and prepare tag data to write.
		
	}

	/**
	 * Reads from block 4, the start of sector 1, to the tag end, leaving out the MAD sector.
	 */
	@Override
	public void setReadNDEFWithoutTagInfoParameters() 
	{
		// Blocks from an earlier MAD-aware read are dropped so that sector 1 is stored first.
		if(isCardUsesMAD1)//if we have already MAD1 means have called reading user data earlier. so must to clear the user data
			clearUserData(); 
		
		isReadingOnlyNDEF = true;
		m_iUserDataReadOffset = 4;
		m_iLastReadBlock = m_iBlockNumber;
		ScannerHandler.gLogger.putt("TagMifareUltralight.setReadNDEFWithoutTagInfoParameters set offset =%d, page numbers =\n", m_iUserDataReadOffset, m_iBlockNumber);

		
	}
	//----------------TASKS-----------------

	@Override
	public void setReadUserDataParameters(int iBlockNumber)
	{
		 // Rounds bytes up to whole blocks. Example: 100 bytes give (100 + 15) / 16 = 7 blocks.
		 // These are counted from block 4 with trailers skipped to get the read end block; the
		 // tag block count is not changed.
		 int blocksToRead = (iBlockNumber + m_iChunkLen - 1) / m_iChunkLen; //how many blocks are needed for the requested size
		 // Traces: 7 blocks give 4 + 2 × 4 + 0 + 1 = 13 (blocks 4–6, 8–10 and 12); 63 blocks give
		 // 87, beyond the 64-block tag; 0 bytes give 4 + 0 − 1 + 1 = 4, an empty range, because
		 // Java division and remainder truncate toward zero.
		 blocksToRead = 4 + ((blocksToRead - 1) / 3) * 4 + (blocksToRead - 1) % 3 + 1; //end block, exclusive
		 m_iReadUserDataEndBlock = m_iBlockNumber;
		 int offset = 1;
		 // A request larger than the tag keeps the end at the tag's last block; a smaller one uses
		 // the computed end.
		 if (m_iBlockNumber < blocksToRead)
		 {
			ScannerHandler.gLogger.putt("TagMifare1k.readUserData m_iBlockNumber < iBlockNumber m_iBlockNumber =%d\n", blocksToRead);
	     }
		 else 
		 {
			 if (m_iBlockNumber > blocksToRead)
			{
				ScannerHandler.gLogger.putt("TagMifare1k.readUserData m_iBlockNumber > iBlockNumber m_iBlockNumber =%d\n", blocksToRead);
				m_iReadUserDataEndBlock = blocksToRead;
			}
			else if (m_iBlockNumber == -1)
			{
				ScannerHandler.gLogger.putt("TagMifare1k.readUserData m_iBlockNumber == -1\n");
				m_iReadUserDataEndBlock = blocksToRead;
			}
			else 
			{
				// OK, we can read NDEF number of blocks
				ScannerHandler.gLogger.putt("TagMifare1k.readUserData m_iBlockNumber = %d\n", m_iBlockNumber);
			}
		 }
			    
	
		ScannerHandler.gLogger.putt("TagMifare1k.readUserData from %d size %d\n", offset, iBlockNumber);
		ScannerHandler.gLogger.putt("TagMifare1k.readUserData to block %d\n", m_iReadUserDataEndBlock);
		
		// Memory is cleared before the info blocks arrive, so sector 0's trailer data lands at
		// list index 0.
		clearUserData();
	    if (offset > m_iUserDataReadOffset)
	    	m_iUserDataReadOffset = offset;
	    
	    ScannerHandler.gLogger.putt("TagMifare1k.readUserData before read UD we need to know tag data layout\n");
		// While this flag is set, getUserDataByteArray also includes trailers, which the
		// info-block parse needs.
		isWaitingReadData = true;
		isCardUsesMAD1 = false;
		setReadTagInfoDataParameters(1, 3);//WE do this to know it tag uses MAD1 and prepare tag data to read.
	}

	/**
	 * Must follow setReadUserDataParameters: it moves the end block computed there into
	 * m_iLastReadBlock and reads from block 4.
	 */
	@Override
	public void setReadUserDataWithoutTagInfoParameters() 
	{
		// Clearing the flag first stops trailers from being mixed into the user data returned for
		// this read.
		isWaitingReadData = false;
		
		if(isCardUsesMAD1)//if we have already MAD1 means have called reading user data earlier. so must to clear the user data
			clearUserData(); 
		
		m_iUserDataReadOffset = 4;//SKIP sector 0 and the mad row
		m_iLastReadBlock =  m_iReadUserDataEndBlock;
		m_iReadUserDataEndBlock = m_iBlockNumber;
		ScannerHandler.gLogger.putt("TagMifare1k.setReadUserDataParameter set offset =%d, page numbers =%d\n", m_iUserDataReadOffset, m_iBlockNumber);

	}

	/**
	 * Runs after the info blocks are parsed. A MAD card writes from a sector boundary at or above
	 * block 4; a non-MAD user-data write rounds down to a sector start but never below block 1; a
	 * non-MAD NDEF write replaces the data with the whole-card image from block 1.
	 */
	@Override
	public void setWriteDataAfterGetTagInfoParameters() 
	{
		// Setting m_iLastReadBlock to 64 makes getNextWritableUserMemoryBlock return -1 at the tag
		// end.
		m_iLastReadBlock = m_iBlockNumber;
		
		if (m_WriteUserData != null)
		{	
			byte [] clonedWriteUserData = m_WriteUserData.clone();
			ScannerHandler.gLogger.putt("TagMifare1k.writeDataAfterGetTagInfo\n");
			
			if (isCardUsesMAD1)
			{
				ScannerHandler.gLogger.putt("TagMifare1k.writeDataAfterGetTagInfo card have MAD1 so we want to write UserData or NDEF from sector 1\n");
				if (m_iUserDataWriteOffset < 4) 
				{
					m_iUserDataWriteOffset = 4;
				}
				// The rounding happens inside the log argument, so deleting this log call would
				// drop it. Example: offset 6 becomes 4, offset 9 becomes 8.
				ScannerHandler.gLogger.putt("TagMifare1k.writeNDEFMessage2 from block %d\n", m_iUserDataWriteOffset -= m_iUserDataWriteOffset%4);
				
				m_WriteUserData = updateWriteUserDataWithTrailingBytes(clonedWriteUserData);
			}
			else 
			if (isWaitingWriteData)
			{
				ScannerHandler.gLogger.putt("TagMifare1k.writeDataAfterGetTagInfo write User Data\n");
				if (m_iUserDataWriteOffset < 4)
				{
					m_iUserDataWriteOffset = 1;
				}
				// Example: offsets 0 to 3 first become 1 and then round to 0, so they are reset to
				// 1; offset 6 becomes 4 and 10 becomes 8.
				if ((m_iUserDataWriteOffset -= m_iUserDataWriteOffset%4) == 0)
				{
					m_iUserDataWriteOffset = 1;
				}
				
				ScannerHandler.gLogger.putt("TagMifare1k.writeDataAfterGetTagInfo from block %d\n", m_iUserDataWriteOffset);
				m_WriteUserData = updateWriteUserDataWithTrailingBytes(clonedWriteUserData);
			}
			else
			{
				ScannerHandler.gLogger.putt("TagMifare1k.writeDataAfterGetTagInfo write NDEF  ALL DATA!!!\n");
				m_iUserDataWriteOffset = 1;
				// Trailers are part of this image, so this flag stops
				// getNextWritableUserMemoryBlock from skipping them.
				isWritingNDEFMessageToAllBlocks = true;
				m_WriteUserData = addAllSectorsBlocksWithTrailer(clonedWriteUserData);
				ScannerHandler.gLogger.putHex(m_WriteUserData);
			}
			
			ScannerHandler.gLogger.putt("TagMifare1k.writeDataAfterGetTagInfo data size is %d\n", m_WriteUserData.length);
		}
		else
		{
			ScannerHandler.gLogger.putt("TagMifareUltralight.m_WriteUserData IS NULL!!!\n");
		}
		
		// Both pending flags are cleared even when no data was set, so getUserDataByteArray stops
		// adding trailers.
		isWaitingWriteNDEFData = false;
		isWaitingWriteData = false;
	}

	/**
	 * Text is encoded with the platform default charset. The unpadded bytes go to
	 * m_OriginalWriteUserData and the padded bytes to m_WriteUserData, and then the info-block
	 * read is queued.
	 */
	@Override
	public void setWriteUserDataParameters(int iOffset, String text) 
	{
		ScannerHandler.gLogger.putt("TagMifare1k.writeUserData\n");
		m_iUserDataWriteOffset = iOffset;
		
		m_WriteUserData = new byte[text.getBytes().length];
		System.arraycopy(text.getBytes(), 0, m_WriteUserData, 0, m_WriteUserData.length);
		m_OriginalWriteUserData = m_WriteUserData.clone();
		m_WriteUserData = updateWriteUserDataWithTrailingBytes(m_WriteUserData);
		ScannerHandler.gLogger.putt("TagMifare1k.writeNDEFMessage before writing NDEF we need to know tag data layout\n");
		isWaitingWriteData = true;
		isCardUsesMAD1 = false;
		setReadTagInfoDataParameters(1, 3);//WE do this to know it tag uses MAD1 and prepare tag data to write.
		
	}

	/**
	 * Works only on a sector whose trailer has already been read, for example through
	 * readAccessBitsForBlock; otherwise it returns false and changes no state.
	 */
	@Override
	public boolean writeAccessBitsForBlock(int blockNumber, byte accessBits)
	{
		ScannerHandler.gLogger.putt("TagMifare1k.writeAccessBitsForBlock %d: %02X\n", blockNumber, accessBits);

		int sectorNumber = 0;

		if ((blockNumber >= m_iBlockPerSector))
		{
	    	 sectorNumber = blockNumber/m_iBlockPerSector;
		}

		if (memory.size() > sectorNumber && memory.get(sectorNumber).getTrailer() != null)
		{
			memory.get(sectorNumber).setAccessBitsForBlock(blockNumber, accessBits);
			//read back only the trailer block of this sector
			m_iUserDataReadOffset = (sectorNumber+1)*m_iBlockPerSector - 1;
			m_iLastReadBlock = m_iUserDataReadOffset + 1;
			// The write buffer gets a copy of the updated trailer, so later edits to the stored
			// sector do not change data already queued.
			m_WriteUserData = memory.get(sectorNumber).getTrailer().clone();
			return true;
		}
		return false;
	}

	/**
	 * Like writeAccessBitsForBlock, this needs the sector's trailer in memory; it updates key A
	 * there, queues a copy of the trailer and starts task 8.
	 */
	@Override
	public boolean writeMifareKeyA(int sectorNumber, byte[] keyA)
	{
		ScannerHandler.gLogger.putt("TagMifare1k.writeMifareKeyA %d: %02X\n", sectorNumber);
		ScannerHandler.gLogger.putHex(keyA);

		if (memory.size() > sectorNumber && memory.get(sectorNumber).getTrailer() != null)
		{
			memory.get(sectorNumber).setKeyAForSector(sectorNumber, keyA);
			m_WriteUserData = memory.get(sectorNumber).getTrailer().clone();
			m_TagCallback.startTask(8);
			return true;
		}
		return false;
	}
	
	/**
	 * Block 0 is skipped; user memory starts at block 1.
	 */
	@Override 
	public int getFirstUserMemoryBlock()
	{
		return  1;
	}
	
	@Override
	public int getSectorSize() //in blocks
	{
		return	4;
	}
	
	
	@Override	
	public boolean isAuthenticationRequired()
	{
		return true;
	}

	@Override
	public boolean isNeedToSendPowerOnCmd()
	{
		return true;
	}
	
	/**
	 * Decodes the MAD from 48 bytes laid out as in appendMAD1SectorOData: blocks 1 and 2 at
	 * offsets 0 to 31, the trailer at 32 to 47.
	 */
	public static class MAD1 {
		
		byte CRC; //crc for Info+AID Bytes
		byte Info; //info byte
		byte [] AIDs; //15*2 bytes
		byte [] accessBits; //3 bytes
		/*General Purpose Byte:*/
		byte GPB;
		
		final static byte [] FREE_AID = {(byte)0x00, (byte) 0x00};
		final static byte [] DEFECT_AID = {(byte)0x01, 0x00};
		final static byte [] RESERVED_AID = {(byte)0x02, 0x00};
		final static byte [] CARD_HOLDER_AID = {(byte)0x04, 0x00};
		final static byte [] NOT_APPLICABLE_AID = {(byte)0x05, 0x00};
		final static byte [] MAD_NFC_FORUM_AID = {(byte)0x03, (byte)0xE1};
		
		MAD1 (byte [] madData)
		{
			CRC = madData[0];
			Info = madData[1];
			// Bytes 2 to 31 hold 15 two-byte AIDs, one for each of sectors 1 to 15.
			AIDs =  Arrays.copyOfRange(madData, 2, 32);
			// Bytes 32 to 37 are key A, so the access bytes sit at 38 to 40 and the GPB at 41; the
			// input needs at least 42 bytes.
			accessBits =  Arrays.copyOfRange(madData, 38, 41);	
			GPB = madData[41];
		}
		
		static private Boolean isBitSet(byte value, int position)
		{
			return (value & (1 << position)) != 0;
		}
		
		/**
		 * Example: a GPB of 0xC1 gives 0xC1 & 0x3 = 1, with bit 6 and bit 7 both set.
		 */
		int getMADVersion()
		{
			return GPB&0x3;
		}
		
		boolean isCardSupportMultiplyApplications()
		{
			return isBitSet(GPB, 6);
		}
		
		/**
		 * Bit 7 of the GPB decides whether parseTagDataInfoBlocks loads MAD keys and whether
		 * writes use the MAD layout.
		 */
		boolean isCardUsesMAD()
		{
			return isBitSet(GPB, 7);
		}
		
	}
}
