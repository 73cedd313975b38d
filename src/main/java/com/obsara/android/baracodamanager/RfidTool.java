/*
 * Talks to an RFID reader through IObsaraReaderService in raw mode: each operation builds a
 * command frame starting with 0xDE in tempBuffer, sends it with rawWrite and then parses the reply
 * byte by byte. Replies arrive asynchronously through onReceivedData, which appends them to the
 * intBuffer FIFO under a lock on this object; read polls that FIFO with a timeout and removes
 * bytes from its front. ReadTagData flushes stale input, switches raw mode on, dispatches on the
 * public tag constant to one Read helper and switches raw mode off again. WriteTagData follows the
 * same pattern with one write frame and a five-byte acknowledgement. The Read helpers fill the
 * caller's array with an identifier length byte, then the identifier, then the requested block
 * data.
 */
package com.obsara.android.baracodamanager;

import android.os.RemoteException;

/**
 * Keeps per-call scratch state in fields without locking, so the public read and write methods
 * share tempBuffer and the reply stream, and one operation must finish before the next starts;
 * only the FIFO bookkeeping is guarded by synchronized blocks.
 */
public class RfidTool {
    /**
     * Public tag codes that ReadTagData and WriteTagData accept and that TAG_ANY detection
     * returns. They are not the codes sent on the wire, which go in byte 7 of each frame:
     * TAG_ICODE_SLI, 5 here, is sent as 0x07, and TAG_LRI2K, 13, is sent as 0x14.
     * TAG_NOT_SUPPORTED has no branch in either method, so both return -1 for it.
     */
    public static final int TAG_NOT_SUPPORTED = 0;
    public static final int TAG_ANY = 1;
    public static final int TAG_MIFARE_ULTRALIGHT = 2;
    public static final int TAG_MIFARE_1K = 3;
    public static final int TAG_MIFARE_4K = 4;
    public static final int TAG_ICODE_SLI = 5;
    public static final int TAG_ICODE_SLIL = 6;
    public static final int TAG_ICODE_SLIS = 7;
    public static final int TAG_IT_HFIPLUSINLAY = 8;
    public static final int TAG_IT_HFIPLUSCHIP = 9;
    public static final int TAG_IT_HFISTD = 10;
    public static final int TAG_IT_HFIPRO = 11;
    public static final int TAG_LRI64 = 12;
    public static final int TAG_LRI2K = 13;

    /**
     * Capacity of both byte arrays; the FIFO never holds more than this many unread bytes, and
     * onReceivedData drops a whole chunk that would overflow it.
     */
    private static final int INPUTARRAYSIZE = 3600;

    /**
     * Receive FIFO: its first bufferedDataSize bytes are unread reply data in arrival order,
     * appended by putBytes and removed from index 0 by getByte and getBytes, which shift the rest
     * down.
     */
    private final byte[] intBuffer = new byte[INPUTARRAYSIZE];
    /**
     * Scratch area reused by every operation for the outgoing frame and for reply fragments, so
     * its contents only mean something within a single call.
     */
    private final byte[] tempBuffer = new byte[INPUTARRAYSIZE];
    /**
     * Count of unread bytes at the front of intBuffer; changed only inside synchronized blocks,
     * while read's wait loop polls it without taking the lock.
     */
    private int bufferedDataSize = 0;
        
    /**
     * Remote reader service used for setRawMode and rawWrite; each of its calls can throw
     * RemoteException, which this class turns into negative return codes.
     */
    private IObsaraReaderService obsaraService;
    
    public RfidTool(IObsaraReaderService obsaraService) {
    	this.obsaraService = obsaraService;
    }

    /**
     *
     * @return for TAG_ANY the detected tag type (0 if none), otherwise 0 on success and a negative error code on failure
     */
    public int ReadTagData(int tagType, byte blockStart, byte blockEnd, byte []data)
    {
        // Stays -1 when tagType matches no branch, including TAG_NOT_SUPPORTED.
        int ret = -1;

    	// flush input array
    	while (read(tempBuffer, 0, 100, 300) > 0)
    		;
    	// The flush loop above keeps reading chunks of up to 100 bytes, each waiting roughly 300
    	// ms at most, until read returns -1 for an empty FIFO; the scratch buffer is then zeroed
    	// so that no bytes from an earlier exchange remain in it.
    	for (int i=0;i<INPUTARRAYSIZE;i++)
    		tempBuffer[i] = 0;
    		
    	// Raw mode is switched on only after the flush; if the service call fails, nothing has
    	// been sent and -100 is returned without switching raw mode off.
    	try {
			obsaraService.setRawMode(true);
		} catch (RemoteException e) {
			return -100;
		}

		// Each reader helper expects raw mode to be on and leaves its outcome in ret: TAG_ANY
		// yields a detected tag constant or 0, and the others yield 0 or a negative code.
		if (tagType==TAG_ANY)
            ret = ReadAny(data);
        else if (tagType==TAG_MIFARE_ULTRALIGHT)
            ret = ReadMifareUltralight(blockStart, blockEnd, data);
        else if (tagType==TAG_MIFARE_1K)
            ret = ReadMifare1K(blockStart, blockEnd, data);
        else if (tagType==TAG_MIFARE_4K)
            ret = ReadMifare4K(blockStart, blockEnd, data);
        else if (tagType==TAG_ICODE_SLI)
            ret = ReadICodeSli(blockStart, blockEnd, data);
        else if (tagType==TAG_ICODE_SLIL)
            ret = ReadICodeSlil(blockStart, blockEnd, data);
        else if (tagType==TAG_ICODE_SLIS)
            ret = ReadICodeSlis(blockStart, blockEnd, data);
        else if (tagType==TAG_IT_HFIPLUSINLAY)
            ret = ReadHfiPlusInlay(blockStart, blockEnd, data);
        else if (tagType==TAG_IT_HFIPLUSCHIP)
            ret = ReadHfiPlusChip(blockStart, blockEnd, data);
        else if (tagType==TAG_IT_HFISTD)
            ret = ReadHfiStd(blockStart, blockEnd, data);
        else if (tagType==TAG_IT_HFIPRO)
            ret = ReadHfiPro(blockStart, blockEnd, data);
        else if (tagType==TAG_LRI64)
            ret = ReadLri64(blockStart, blockEnd, data);
        else if (tagType==TAG_LRI2K)
            ret = ReadLri2K(blockStart, blockEnd, data);

        // Raw mode is switched off whatever the helper returned; a failure here replaces the
        // helper's result, even a success, with -101.
        try {
			obsaraService.setRawMode(false);
		} catch (RemoteException e) {
			return -101;
		}
		
        return ret;
    }
    
    /**
     *
     * @param nData Data length
     * @return 0 success, <0 error code
     */
    public int WriteTagData(int tagType, byte blockStart, int nData, byte []data)
    {
        // Error codes: -1 for an unknown tag type, -2 for a length or block range out of bounds,
        // -3 for a failed send or missing acknowledgement, and -100 or -101 when switching raw
        // mode fails.
        int ret = -1;
        
        // At most 256 payload bytes per call, whatever the tag capacity; data must hold at least
        // nData bytes, or the copy into the frame throws IndexOutOfBoundsException.
        if (nData>256) return -2;
        
        // flush input array
        for (int i=0;i<INPUTARRAYSIZE;i++)
        	tempBuffer[i] = 0;
        
        // Each tag branch checks that blockStart is a valid block and that the payload, placed at
        // byte offset blockStart times the block size, ends within the tag's capacity. It then
        // fills frame bytes 4, 5 and 7, where byte 7 is the wire tag code.
        int nMaxBlocks = 0;
        if (tagType==TAG_MIFARE_ULTRALIGHT)
        {
            // 16 blocks of 4 bytes, 64 bytes in all: blockStart 14 with nData 12 gives 56 + 12 =
            // 68 > 64, which returns -2.
            nMaxBlocks = 16;
            if (blockStart>(nMaxBlocks-1)) return -2;
            if ((blockStart*4 + nData) > (nMaxBlocks*4)) return -2;
            
            tempBuffer[4] = 0x00; // Auth mode = key A
            tempBuffer[5] = 0x01; // Block to Auth = 1
            tempBuffer[7] = 1; // TAG_MIFARE_ULTRALIGHT
        }
        else if (tagType==TAG_MIFARE_1K)
        {
            // Mifare 1K is addressed in 16 units of 48 bytes each, 768 bytes in all, so blockStart
            // 15 leaves room for 48 bytes.
            nMaxBlocks = 16;
            if (blockStart>(nMaxBlocks-1)) return -2;
            if ((blockStart*48 + nData) > (nMaxBlocks*48)) return -2;
            
            tempBuffer[4] = 0x00; // Auth mode = key A
            tempBuffer[5] = 0x01; // Block to Auth = 1
            tempBuffer[7] = 2; // TAG_MIFARE_1K
        }
        else if (tagType==TAG_MIFARE_4K)
        {
            // Mifare 4K has 40 units: the first 32 hold 48 bytes each and the last 8 hold 240
            // each.
            nMaxBlocks = 40;
            if (blockStart>(nMaxBlocks-1)) return -2;
            int nTotalMaxLength = 0;
                       
            // Sums the capacity of all units before blockStart. For blockStart 34 that is 32 * 48
            // + 2 * 240 = 2016, and with nData 256 the end at 2272 stays within the total of 32 *
            // 48 + 8 * 240 = 3456.
            for (int iBlock=0;iBlock<blockStart;iBlock++) {
                if (iBlock<32) nTotalMaxLength+= 48;
                else nTotalMaxLength+= 240;
            }
            
            if ((nTotalMaxLength + nData) > (32*48+8*240)) return -2;
            
            tempBuffer[4] = 0x00; // Auth mode = key A
            tempBuffer[5] = 0x01; // Block to Auth = 1
            tempBuffer[7] = 3; // TAG_MIFARE_4K
        }
        else if (tagType==TAG_ICODE_SLI)
        {
            // 28 blocks of 4 bytes, 112 bytes in all.
            nMaxBlocks = 28;
            if (blockStart>(nMaxBlocks-1)) return -2;
            if ((blockStart*4 + nData) > (nMaxBlocks*4)) return -2;
            
            tempBuffer[4] = 0x00; // RFU
            tempBuffer[5] = 0x04; // Mask Length
            tempBuffer[7] = 7; // TAG_ICODE_SLI
        }
        else if (tagType==TAG_ICODE_SLIL)
        {
            // 8 blocks of 4 bytes, 32 bytes; the branches from here on send 0x00 and 0x04 in bytes
            // 4 and 5 and differ only in block count and wire code.
            nMaxBlocks = 8;
            if (blockStart>(nMaxBlocks-1)) return -2;
            if ((blockStart*4 + nData) > (nMaxBlocks*4)) return -2;
            
            tempBuffer[4] = 0x00; // RFU
            tempBuffer[5] = 0x04; // Mask Length
            tempBuffer[7] = 8; // TAG_ICODE_SLIL
        }
        else if (tagType==TAG_ICODE_SLIS)
        {
            // 40 blocks of 4 bytes, 160 bytes in all.
            nMaxBlocks = 40;
            if (blockStart>(nMaxBlocks-1)) return -2;
            if ((blockStart*4 + nData) > (nMaxBlocks*4)) return -2;
            
            tempBuffer[4] = 0x00; // RFU
            tempBuffer[5] = 0x04; // Mask Length
            tempBuffer[7] = 9; // TAG_ICODE_SLIS
        }
        else if (tagType==TAG_IT_HFIPLUSINLAY)
        {
            // 64 blocks of 4 bytes, 256 bytes, the same limits as the chip variant and LRI2K.
            nMaxBlocks = 64;
            if (blockStart>(nMaxBlocks-1)) return -2;
            if ((blockStart*4 + nData) > (nMaxBlocks*4)) return -2;
            
            tempBuffer[4] = 0x00; // RFU
            tempBuffer[5] = 0x04; // Mask Length
            tempBuffer[7] = 11; // TAG_IT_HFIPLUSINLAY
        }
        else if (tagType==TAG_IT_HFIPLUSCHIP)
        {
            nMaxBlocks = 64;
            if (blockStart>(nMaxBlocks-1)) return -2;
            if ((blockStart*4 + nData) > (nMaxBlocks*4)) return -2;
            
            tempBuffer[4] = 0x00; // RFU
            tempBuffer[5] = 0x04; // Mask Length
            tempBuffer[7] = 12; // TAG_IT_HFIPLUSCHIP
        }
        else if (tagType==TAG_IT_HFISTD)
        {
            // 11 blocks, 44 bytes in all, so blockStart 10 allows at most 4 bytes.
            nMaxBlocks = 11;
            if (blockStart>(nMaxBlocks-1)) return -2;
            if ((blockStart*4 + nData) > (nMaxBlocks*4)) return -2;
            
            tempBuffer[4] = 0x00; // RFU
            tempBuffer[5] = 0x04; // Mask Length
            tempBuffer[7] = 13; // TAG_IT_HFISTD
        }
        else if (tagType==TAG_IT_HFIPRO)
        {
            // 12 blocks, 48 bytes in all.
            nMaxBlocks = 12;
            if (blockStart>(nMaxBlocks-1)) return -2;
            if ((blockStart*4 + nData) > (nMaxBlocks*4)) return -2;
            
            tempBuffer[4] = 0x00; // RFU
            tempBuffer[5] = 0x04; // Mask Length
            tempBuffer[7] = 14; // TAG_IT_HFIPRO
        }
        else if (tagType==TAG_LRI64)
        {
            // LRI64 is checked at one byte per block, 14 bytes in all, so blockStart 10 allows
            // nData up to 4.
            nMaxBlocks = 14;
            if (blockStart>(nMaxBlocks-1)) return -2;
            if ((blockStart + nData) > (nMaxBlocks)) return -2;
            
            tempBuffer[4] = 0x00; // RFU
            tempBuffer[5] = 0x04; // Mask Length
            tempBuffer[7] = 16; // TAG_LRI64
        }
        else if (tagType==TAG_LRI2K)
        {
            nMaxBlocks = 64;
            if (blockStart>(nMaxBlocks-1)) return -2;
            if ((blockStart*4 + nData) > (nMaxBlocks*4)) return -2;
            
            tempBuffer[4] = 0x00; // RFU
            tempBuffer[5] = 0x04; // Mask Length
            tempBuffer[7] = 20; // TAG_LRI2K
        }
        else // Wrong TAG Type
        {
            // Returns before raw mode is touched, as every -2 above does, so the reader's mode is
            // unchanged.
            return -1;
        }

        // Frame layout: 0xDE; a two-byte big-endian count of the bytes after index 2; command
        // 0x82; type bytes 4 to 7; blockStart; a two-byte big-endian payload length; then the
        // payload from index 11. For nData 16 the count is 24 = 16 + 11 - 3, giving bytes 0x00
        // 0x18, and the length bytes are 0x00 0x10.
        tempBuffer[0] = (byte)0xDE;
        tempBuffer[1] = (byte)((nData + 8) / 256);
        tempBuffer[2] = (byte)((nData + 8) % 256);
        tempBuffer[3] = (byte)0x82;
        tempBuffer[6] = (byte)0x00;
        tempBuffer[8] = blockStart;
        tempBuffer[9] = (byte)(nData / 256);
        tempBuffer[10] = (byte)(nData % 256);

        // The payload is copied after the 11-byte header, so the frame is nData + 11 bytes long.
        System.arraycopy(data, 0, tempBuffer, 11, nData);
        
        // flush input array into the part of tempBuffer after the frame
        while (read(tempBuffer, nData + 11, 100, 100) > 0)
        	;
        
		// The flush above reads into tempBuffer past the frame, so the frame at indexes 0 to nData
		// + 10 is not overwritten; with nData 256 this still leaves 3600 - 267 bytes for each
		// 100-byte chunk.
		try {
			obsaraService.setRawMode(true);
		} catch (RemoteException e) {
			return -100;
		}

        // Sends the frame; any negative result from write, including its -3 for a RemoteException,
        // becomes -3 here.
        if (write(tempBuffer, nData + 11) < 0) {
            ret = -3;
        }
        else {
	        // Success needs exactly the five-byte acknowledgement 0xDE 0x00 0x02 0x82 0x01 within
	        // 30 seconds. Fewer bytes, different bytes or an empty FIFO all give -3, and any bytes
	        // after those five stay in the FIFO.
	        if (read(tempBuffer, 0, 5, 30000) == 5 && tempBuffer[0] == (byte)0xDE && tempBuffer[1] == (byte)0x00 && tempBuffer[2] == (byte)0x02 && tempBuffer[3] == (byte)0x82 && tempBuffer[4] == (byte)0x01) {
	            ret = 0;
	        } else {
	            ret = -3;
	        }
        }

		// Raw mode is switched off on both outcomes; a failure here returns -101 in place of ret.
		try {
			obsaraService.setRawMode(false);
		} catch (RemoteException e) {
			return -101;
		}

		return ret;
    }
    
    /**
     * Detects the tag in the field. It sends a read command whose mask, type and block bytes are
     * all zero, keeps the length-prefixed identifier at the start of tempBuffer, maps the reader's
     * wire type byte to a public constant and copies the identifier into data. Every failure,
     * including a data array too small for the identifier, ends in one flush read and a result of
     * 0.
     */
    private int ReadAny(byte data[])
    {
    	int ret = -1;
    	int nDataLength = 0;

    	// Command frame: 0xDE, a count of 7 for the bytes after index 2, command 0x81, then six
    	// zero bytes; the tag type byte is 0 here, where the typed readers send their wire code.
    	tempBuffer[0] = (byte)0xDE;
        tempBuffer[1] = (byte)0x00;
        tempBuffer[2] = (byte)0x07;
        tempBuffer[3] = (byte)0x81;
        tempBuffer[4] = (byte)0x00; // Mask
        tempBuffer[5] = (byte)0x00; // Mask
        tempBuffer[6] = (byte)0x00; // Solved by c
        tempBuffer[7] = (byte)0x00; // Tag type
        tempBuffer[8] = (byte)0x00; // Start Block
        tempBuffer[9] = (byte)0x00; // End Block
        
        if (write(tempBuffer, 10) < 0) {
            ret = -2;
        }
        else
        {
	        // The three-byte reply header goes to indexes 80 to 82 instead of 0, because index 0
	        // onward is rebuilt below as the length byte, the identifier and the type byte; the
	        // header bytes at 80 and 81 are tested again later to choose which code table to use.
	        if (read(tempBuffer, 80, 3, 5000)==3)
	        {
	            // A second header byte of 0x01 leads to the Mifare codes below and 0x04 to the
	            // ICODE, Tag-it HF and LRI codes; the third byte is the identifier length.
	            if (tempBuffer[80]==(byte)0x00 && (tempBuffer[81]==(byte)0x01 || tempBuffer[81]==(byte)0x04))
	            {
	                // A length byte of 0x80 or more becomes negative here. The nDataLength >= 0
	                // test below rejects it, because read returns -1 for a negative length, and
	                // that would match a length of -1.
	                nDataLength = tempBuffer[82];

                    // The length byte goes to index 0, so tempBuffer from 0 to nDataLength is
                    // already the length-prefixed identifier the caller receives.
                    tempBuffer[0] = tempBuffer[82];

	                int bytesRead = read(tempBuffer, 1, nDataLength, 30000);
	                if (nDataLength >= 0 && bytesRead==nDataLength)
	                {
	                	// The single byte after the identifier is the reader's wire tag code,
	                	// stored at index nDataLength + 1.
	                	bytesRead = read(tempBuffer, nDataLength + 1, 1, 30000);
	                	if (bytesRead==1)
	                    {
	                        if (tempBuffer[80]==(byte)0x00 && tempBuffer[81]==(byte)0x01)
	                        {
	                            // Wire codes 0x01, 0x02 and 0x03 map to the public constants 2, 3
	                            // and 4. Each branch then reads a fixed number of remaining reply
	                            // bytes, 10 or 59, into the space after the type byte and ignores
	                            // them, which takes them out of the FIFO.
	                            if (tempBuffer[nDataLength + 1] == 0x01)
	                            {
	                                ret = 2; // TAG_MIFARE_ULTRALIGHT
	                                read(tempBuffer, nDataLength + 2, 10, 5000); 
	                            }
	                            else if (tempBuffer[nDataLength + 1] == 0x02)
	                            {
	                                ret = 3; // TAG_MIFARE_1K
	                                read(tempBuffer, nDataLength + 2, 59, 5000); 
	                            }
	                            else if (tempBuffer[nDataLength + 1] == 0x03)
	                            {
	                                ret = 4; // TAG_MIFARE_4K
	                                read(tempBuffer, nDataLength + 2, 59, 5000); 
	                            }
	                            else
	                            {
	                                // A code outside the table leaves a negative result, which the
	                                // final test turns into 0.
	                                ret = -7; // Unknown TAG
	                            }
	                            	                            
	                        }
	                        else if (tempBuffer[80]==(byte)0x00 && tempBuffer[81]==(byte)0x04)
	                        {
	                            // Wire codes 0x07, 0x08, 0x09, 0x0B to 0x0E, 0x10 and 0x14 map to
	                            // the public constants 5 to 13; LRI64 drains 7 trailing bytes,
	                            // where the others drain 10.
	                            if (tempBuffer[nDataLength + 1] == 0x07)
	                            {
	                                ret = 5; // TAG_ICODE_SLI
	                                read(tempBuffer, nDataLength + 2, 10, 5000);
	                            }
	                            else if (tempBuffer[nDataLength + 1] == 0x08)
	                            {
	                                ret = 6; // TAG_ICODE_SLIL
	                                read(tempBuffer, nDataLength + 2, 10, 5000);
	                            }
	                            else if (tempBuffer[nDataLength + 1] == 0x09)
	                            {
	                                ret = 7; // TAG_ICODE_SLIS
	                                read(tempBuffer, nDataLength + 2, 10, 5000);
	                            }
	                            else if (tempBuffer[nDataLength + 1] == 0x0B)
	                            {
	                                ret = 8; // TAG_IT_HFIPLUSINLAY
	                                read(tempBuffer, nDataLength + 2, 10, 5000);
	                            }
	                            else if (tempBuffer[nDataLength + 1] == 0x0C)
	                            {
	                                ret = 9; // TAG_IT_HFIPLUSCHIP
	                                read(tempBuffer, nDataLength + 2, 10, 5000);
	                            }
	                            else if (tempBuffer[nDataLength + 1] == 0x0D)
	                            {
	                                ret = 10; // TAG_IT_HFISTD
	                                read(tempBuffer, nDataLength + 2, 10, 5000);
	                            }
	                            else if (tempBuffer[nDataLength + 1] == 0x0E)
	                            {
	                                ret = 11; // TAG_IT_HFIPRO
	                                read(tempBuffer, nDataLength + 2, 10, 5000);
	                            }
	                            else if (tempBuffer[nDataLength + 1] == 0x10)
	                            {
	                                ret = 12; // TAG_LRI64
	                                read(tempBuffer, nDataLength + 2, 7, 5000);
	                            }
	                            else if (tempBuffer[nDataLength + 1] == 0x14)
	                            {
	                                ret = 13; // TAG_LRI2K
	                                read(tempBuffer, nDataLength + 2, 10, 5000);
	                            }
	                            else
	                            {
	                                ret = -8; // Unknown TAG
	                            }
	                        }
	                        else
	                        {
	                            ret = -9; // Data error
	                        }
	                    }
	                    else
	                    {
	                        ret = -6; // Error while getting short data
	                    }
	                }
	                else
	                {
	                   ret = -5; // Error while getting short data
	                }
	            }
	            else
	            {
	                ret = -4; // Error while getting short data
	            }
	        }
	        else
	        {
	            ret = -3; // Error while getting short data
	        }
        }
        // On success, copy the length-prefixed response into data and return the detected tag type
        if (ret > 0 && 1 + nDataLength <= data.length)
        {
            // For a seven-byte identifier on a Mifare 1K tag, this copies 8 bytes, 0x07 followed
            // by the identifier, and the method returns 3. A data array shorter than 1 +
            // nDataLength falls to the flush branch and yields 0 even though a tag was detected.
            System.arraycopy(tempBuffer, 0, data, 0, 1 + nDataLength);
        }
        else
        {
            // Flush Buffer
            read(tempBuffer, 0, 100, 5000);
            // The flush waits up to about 5 seconds for 100 bytes and keeps whatever arrived;
            // every negative code from above is reported as 0, so TAG_ANY callers only ever see a
            // tag constant or 0.
            ret = 0;
        }
        
        return ret;
    }
    
    /**
     * Reads Ultralight blocks blockStart to blockEnd as 4 bytes each, after the identifier; 0xFF
     * as blockEnd means block 15. Returns 0 on success, -1 for a block number out of range, and -2
     * to -7 for, in order, a failed send, a bad header, an identifier that is short or does not
     * fit, a wrong type byte, a missing first record and short records.
     */
    private int ReadMifareUltralight(byte blockStart, byte blockEnd, byte []data)
    {
        int ret = -1;
        if (blockStart > 15) return -1;
        // Bytes are signed, so 0xFF compares as -1 and never exceeds 15; the first test catches 16
        // to 127, and the sentinel is then replaced by 15.
        if ((blockEnd > 15) && ((blockEnd != (byte)0xFF))) return -1;
        if (blockEnd == (byte)0xFF) blockEnd = 15;

        tempBuffer[0] = (byte)0xDE;
        tempBuffer[1] = (byte)0x00;
        tempBuffer[2] = (byte)0x07;
        tempBuffer[3] = (byte)0x81;
        tempBuffer[4] = (byte)0x00; // Mask
        tempBuffer[5] = (byte)0x00; // Mask
        tempBuffer[6] = (byte)0x00; // Solved by c
        tempBuffer[7] = (byte)0x01; // Tag type
        tempBuffer[8] = blockStart;
        // The request always runs to block 15 whatever blockEnd is; the copy below keeps only the
        // blocks asked for.
        tempBuffer[9] = (byte)0x0F; // End Block
        
		if (write(tempBuffer, 10) < 0) {
			ret = -2;
		}
		else
		{
	        if (read(tempBuffer, 0, 3, 30000)==3)
	        {
	            // The reply starts with 0x00, the family byte 0x01 and the identifier length, and
	            // the identifier is read straight into data after data[0].
	            if (tempBuffer[0]==(byte)0x00 && tempBuffer[1]==(byte)0x01)
	            {
	                long bytesRead = 0;
	                byte nDataLength = tempBuffer[2];
	                data[0] = nDataLength;
	                // read refuses a range that runs past the end of data and returns -1, so an
	                // identifier too long for data fails the equality test below.
	                bytesRead = read(data, 1, nDataLength, 30000);
	                // fitsInto also requires room for all requested blocks: for blocks 2 to 5 with
	                // an 8-byte identifier, data needs 1 + 8 + 16 = 25 bytes.
	                if (bytesRead==nDataLength && fitsInto(data, nDataLength, (blockEnd - blockStart + 1) * 4))
	                {
	                    bytesRead = read(tempBuffer, 0, 1, 30000);
	                    // The byte after the identifier must echo wire code 0x01.
	                    if (bytesRead==1 && tempBuffer[0]==(byte)0x01)
	                    {
	                        bytesRead = read(tempBuffer, 0, 5, 30000); 
	                        // The first five-byte record counts as missing when fewer than five
	                        // bytes arrive or when they equal 0xDE 0x00 0x02 0x81 0x00, the same
	                        // pattern the other readers test; either case gives -6.
	                        if (bytesRead!=5 || (tempBuffer[0]==(byte)0xDE && tempBuffer[1]==(byte)0x00 && tempBuffer[2]==(byte)0x02 && tempBuffer[3]==(byte)0x81 && tempBuffer[4]==(byte)0x00))
	                        {
	                        	ret = -6;
	                        }
	                        else
	                        {
	                            // 16 records of 5 bytes make 80 bytes, of which 5 are already in
	                            // tempBuffer. Anything short of the records copied below counts as
	                            // failure.
	                            bytesRead = read(tempBuffer, 5, 75, 30000);
	                            // For blocks 2 to 5 the test needs 15 more bytes, which together
	                            // with the five already read make the 20 bytes of four records.
	                            if (bytesRead >= (blockEnd - blockStart) * 5)
	                            {
	                                ret = 0;
	                                for (int iBlock = 0; iBlock <= (blockEnd - blockStart); iBlock++)
	                                {
	                                    // Record i sits at 5 * i, with its four data bytes from 5
	                                    // * i + 1, and goes into data after the identifier at 4 *
	                                    // i; records are counted from the first one received, not
	                                    // by absolute block number.
	                                    System.arraycopy(tempBuffer, 1 + iBlock * 5, data, nDataLength + 1 + iBlock * 4, 4);
	                                }
	                                // Takes the trailing five bytes out of the FIFO; the result is
	                                // not checked and does not change ret.
	                                read(tempBuffer, 0, 5, 5000);
	                            }
	                            else
	                            {
	                                ret = -7;
	                            }
	                        }
	                    }
	                    else
	                    {
	                        ret = -5; // Error while getting short data
	                    }
	                }
	                else
	                {
	                   ret = -4; // Error while getting short data
	                }
	            }
	            else
	            {
	                ret = -3; // Error while getting short data
	            }
	        }
	        else
	        {
	            ret = -3; // Error while getting short data
	        }
		}

        return ret;
    }
    
    /**
     * Reads Mifare 1K units blockStart to blockEnd (0xFF meaning 15) as 48 bytes each, after the
     * identifier. Each unit arrives as five starting bytes plus 49 more, and the error codes match
     * the Ultralight reader.
     */
    private int ReadMifare1K(byte blockStart, byte blockEnd, byte []data)
    {
        int ret = -1;
        if (blockStart > 15) return -1;
        if ((blockEnd > 15) && ((blockEnd != (byte)0xFF))) return -1;
        if (blockEnd == (byte)0xFF) blockEnd = 15;

        tempBuffer[0] = (byte)0xDE;
        tempBuffer[1] = (byte)0x00;
        tempBuffer[2] = (byte)0x07;
        tempBuffer[3] = (byte)0x81;
        tempBuffer[4] = (byte)0x00; // Mask
        tempBuffer[5] = (byte)0x00; // Mask
        tempBuffer[6] = (byte)0x00; // Solved by c
        tempBuffer[7] = (byte)0x02; // Tag type
        tempBuffer[8] = blockStart;
        // Unlike the Ultralight reader, this sends the requested end as given, after the 0xFF
        // substitution.
        tempBuffer[9] = blockEnd;
        
        if (write(tempBuffer, 10) < 0) {
            ret = -2;
        }
		else
		{
	        if (read(tempBuffer, 0, 3, 30000)==3)
	        {
	            if (tempBuffer[0]==(byte)0x00 && tempBuffer[1]==(byte)0x01)
	            {
	                int bytesRead = 0;
	                byte nDataLength = tempBuffer[2];
	                data[0] = nDataLength;
	                bytesRead = read(data, 1, nDataLength, 30000);
	                // Room is 48 bytes per unit: units 0 to 15 with a 4-byte identifier need 1 + 4
	                // + 768 = 773 bytes.
	                if (bytesRead==nDataLength && fitsInto(data, nDataLength, (blockEnd - blockStart + 1) * 48))
	                {
	                    bytesRead = read(tempBuffer, 0, 1, 30000);
	                    // Wire code 0x02 must follow the identifier. ret is set to 0 before the
	                    // loop and only a failed unit changes it, so data may hold some units even
	                    // when -6 or -7 is returned.
	                    if (bytesRead==1 && tempBuffer[0]==(byte)0x02)
	                    {
	                    	ret = 0;
	                        for (int iBlock = 0; iBlock <= (blockEnd - blockStart); iBlock++)
	                        {
	                            bytesRead = read(tempBuffer, 0, 5, 30000);
	                            if (bytesRead!=5 || (tempBuffer[0]==(byte)0xDE && tempBuffer[1]==(byte)0x00 && tempBuffer[2]==(byte)0x02 && tempBuffer[3]==(byte)0x81 && tempBuffer[4]==(byte)0x00))
	                            {
	                            	ret = -6;
	                            	break;
	                            }
	                            else
	                            {
	                                // Each unit is 54 bytes in all, three 18-byte records whose 16
	                                // data bytes start at offset 2; the rest of the unit gets one
	                                // second, against the 30 seconds allowed for its first five
	                                // bytes.
	                                bytesRead = read(tempBuffer, 5, 49, 1000);
	                                if (bytesRead==49)
	                                {
	                                    for (int jBlock = 0; jBlock < 3; jBlock++)
	                                    {
	                                        // Example: unit 1, record 2 copies tempBuffer from 38
	                                        // to 53 into data at 1 + nDataLength + 48 + 32.
	                                        System.arraycopy(tempBuffer, 2 + jBlock * 18, data, 1 + nDataLength + iBlock * 48 + jBlock *16, 16);
	                                    }
	                                }
	                                else
	                                {
	                                    ret = -7;
	                                    break;
	                                }
	                            }
	                        }
	                        // The trailing five bytes are drained after the loop, also when a unit
	                        // failed.
	                        read(tempBuffer, 0, 5, 5000);
	                    }
	                    else
	                    {
	                        ret = -5;
	                    }
	                }
	                else
	                {
	                   ret = -4;
	                }
	            }
	            else
	            {
	                ret = -3; // Error while getting short data
	            }
	        }
	        else
	        {
	            ret = -3; // Error while getting short data
	        }
		}

        return ret;
    }
    
    /**
     * Reads Mifare 4K units blockStart to blockEnd (0xFF meaning 39). Units 0 to 31 carry 48 bytes
     * and units 32 to 39 carry 240; after the identifier, data holds all requested small units
     * followed by the large ones.
     */
    private int ReadMifare4K(byte blockStart, byte blockEnd, byte []data)
    {
        int ret = -1;
        if (blockStart > 39) return -1;
        if ((blockEnd > 39) && ((blockEnd != (byte)0xFF))) return -1;
        if (blockEnd == (byte)0xFF) blockEnd =39;        

        tempBuffer[0] = (byte)0xDE;
        tempBuffer[1] = (byte)0x00;
        tempBuffer[2] = (byte)0x07;
        tempBuffer[3] = (byte)0x81;
        tempBuffer[4] = (byte)0x00; // Mask
        tempBuffer[5] = (byte)0x00; // Mask
        tempBuffer[6] = (byte)0x00; // Solved by c
        tempBuffer[7] = (byte)0x03; // Tag type
        tempBuffer[8] = blockStart;
        tempBuffer[9] = blockEnd;
        // number of 48-byte sectors (0..31) and of 240-byte sectors (32..39) to receive
        int byte17BlockBegin = 0;
        int byte17BlockEnd = 0;
        // For blockStart 30 and blockEnd 35 this gives 2 small units, 30 and 31, and 35 - 31 = 4
        // large units, 32 to 35. For blockStart 34 and blockEnd 39 it gives no small units and 8 -
        // 2 = 6 large ones.
        if (blockStart<32)
        {
            byte17BlockBegin = Math.min(blockEnd, 31) + 1 - blockStart;
        }
        else
        {
            byte17BlockBegin = 0;
        }

        if (blockEnd > 31)
        {
            if (blockEnd == 39)
            {
                byte17BlockEnd = 8;
            }
            else
            {
                byte17BlockEnd = (int)blockEnd - 31;
            }
            if (blockStart > 32)
            {
                byte17BlockEnd -= blockStart - 32;
            }
        }
        else
        {
            byte17BlockEnd = 0;
        }
        
        if (write(tempBuffer, 10) < 0) {
            ret = -2;
        }
        else
        {
	        if (read(tempBuffer, 0, 3, 30000)==3)
	        {
	            if (tempBuffer[0]==(byte)0x00 && tempBuffer[1]==(byte)0x01)
	            {
	                int bytesRead = 0;
	                byte nDataLength = tempBuffer[2];
	                data[0] = nDataLength;
	                bytesRead = read(data, 1, nDataLength, 30000);
	                // The room check counts 48 bytes per small unit and 240 per large one, so
	                // units 30 to 35 need 2 * 48 + 4 * 240 = 1056 bytes after the identifier.
	                if (bytesRead==nDataLength && fitsInto(data, nDataLength, byte17BlockBegin * 48 + byte17BlockEnd * 240))
	                {
	                    bytesRead = read(tempBuffer, 0, 1, 30000);
	                    // Wire code 0x03 must follow the identifier.
	                    if (bytesRead==1 && tempBuffer[0]==(byte)0x03)
	                    {
	                    	ret = 0;
	                        for (int iBlock = 0; iBlock < byte17BlockBegin; iBlock++)
	                        {
	                            bytesRead = read(tempBuffer, 0, 5, 30000);
	                            if (bytesRead!=5 || (tempBuffer[0]==(byte)0xDE && tempBuffer[1]==(byte)0x00 && tempBuffer[2]==(byte)0x02 && tempBuffer[3]==(byte)0x81 && tempBuffer[4]==(byte)0x00))
	                            {
	                            	ret = -6;
	                            	break;
	                            }
	                            else
	                            {
	                                // A small unit is 54 bytes, three 18-byte records, read the
	                                // same way as in the 1K reader.
	                                bytesRead = read(tempBuffer, 5, 49, 1000);
	                                if (bytesRead==49)
	                                {
	                                    for (int jBlock = 0; jBlock < 3; jBlock++)
	                                    {
	                                        System.arraycopy(tempBuffer, 2 + jBlock * 18, data, (1 + nDataLength + iBlock * 48 + jBlock *16), 16);
	                                    }
	                                }
	                                else
	                                {
	                                    ret = -7;
	                                    break;
	                                }
	                            }
	                        }

	                        // Large units come after the small ones. This loop starts even if a
	                        // small unit failed, and because it assigns ret only on its own
	                        // failure, an earlier -6 or -7 stays.
	                        for (int iBlock = 0; iBlock < byte17BlockEnd; iBlock++)
	                        {
	                            bytesRead = read(tempBuffer, 0, 5, 30000);
	                            if (bytesRead!=5 || (tempBuffer[0]==(byte)0xDE && tempBuffer[1]==(byte)0x00 && tempBuffer[2]==(byte)0x02 && tempBuffer[3]==(byte)0x81 && tempBuffer[4]==(byte)0x00))
	                            {
	                            	ret = -8;
	                            	break;
	                            }
	                            else
	                            {
	                                // A large unit is 270 bytes, fifteen 18-byte records that each
	                                // yield 16 bytes from offset 2, 240 bytes in all; the part
	                                // after the first five bytes gets three seconds.
	                                bytesRead = read(tempBuffer, 5, 265, 3000);
	                                if (bytesRead==265)
	                                {
	                                    for (int jBlock = 0; jBlock < 15; jBlock++)
	                                    {
	                                        // Large unit i lands after all small units: with two
	                                        // small units and i = 1, record 0 goes to 1 +
	                                        // nDataLength + 96 + 240.
	                                        System.arraycopy(tempBuffer, 2 + jBlock * 18, data, (1 + nDataLength + byte17BlockBegin * 48 + iBlock * 240 + jBlock *16), 16);
	                                    }
	                                }
	                                else
	                                {
	                                    ret = -9;
	                                    break;
	                                }
	                            }
	                        }
	                        read(tempBuffer, 0, 5, 5000);
	                    }
	                    else
	                    {
	                        ret = -5;
	                    }
	                }
	                else
	                {
	                   ret = -4;
	                }
	            }
	            else
	            {
	                ret = -3; // Error while getting short data
	            }
	        }
	        else
	        {
	            ret = -3; // Error while getting short data
	        }
        }

        return ret;
    }
    
    /**
     * Reads ICODE SLI blocks blockStart to blockEnd (0xFF meaning 27) as 4 bytes each. The command
     * asks for blocks 0x00 to 0xFF, so the reply carries all 28 blocks and the requested ones are
     * picked out by absolute block number; return codes match the Ultralight reader.
     */
    private int ReadICodeSli(byte blockStart, byte blockEnd, byte []data)
    {
        int ret = -1;
        
        if (blockStart > 27) return -1;
        if ((blockEnd > 27) && ((blockEnd != (byte)0xFF))) return -1;
        if (blockEnd == (byte)0xFF) blockEnd = 27;        

        tempBuffer[0] = (byte)0xDE;
        tempBuffer[1] = (byte)0x00;
        tempBuffer[2] = (byte)0x07;
        tempBuffer[3] = (byte)0x81;
        tempBuffer[4] = (byte)0x00; // Mask
        tempBuffer[5] = (byte)0x04; // Mask Length
        tempBuffer[6] = (byte)0x00; // Solved by c
        tempBuffer[7] = (byte)0x07; // Tag type
        tempBuffer[8] = (byte)0x00;
        // Start and end bytes 0x00 and 0xFF request the whole tag, whatever blockStart and
        // blockEnd are.
        tempBuffer[9] = (byte)0xFF;

        if (write(tempBuffer, 10) < 0) {
            ret = -2;
        }
		else
		{
	        if (read(tempBuffer, 0, 3, 30000)==3)
	        {
	            // This reader expects the header's second byte to be 0x04 rather than the 0x01
	            // used for Mifare tags.
	            if (tempBuffer[0]==(byte)0x00 && tempBuffer[1]==(byte)0x04)
	            {
	                int bytesRead = 0;
	                byte nDataLength = tempBuffer[2];
	                data[0] = nDataLength;
	                bytesRead = read(data, 1, nDataLength, 30000);
	                if (bytesRead==nDataLength && fitsInto(data, nDataLength, (blockEnd - blockStart + 1) * 4))
	                {
	                    bytesRead = read(tempBuffer, 0, 1, 30000);
	                    if (bytesRead==1 && tempBuffer[0]==(byte)0x07)
	                    {
	                        bytesRead = read(tempBuffer, 0, 5, 30000); 
	                        if (bytesRead!=5 || (tempBuffer[0]==(byte)0xDE && tempBuffer[1]==(byte)0x00 && tempBuffer[2]==(byte)0x02 && tempBuffer[3]==(byte)0x81 && tempBuffer[4]==(byte)0x00))
	                        {
	                        	ret = -6;
	                        }
	                        else
	                        {
	                            // After the first five bytes, 135 more make 140 = 28 * 5, the full
	                            // set of five-byte records.
	                            bytesRead = read(tempBuffer, 5, 135, 1000);
	                            if (bytesRead==135) // read uid
	                            {
	                                ret = 0;
	                                // Up to 28 further bytes are awaited for one second. If all 28
	                                // arrive, the reply is 168 = 28 * 6 bytes and is read as
	                                // six-byte records with data at offset 2; otherwise the
	                                // five-byte layout, with data at offset 1, is used.
	                                bytesRead = read(tempBuffer, 140, 28, 1000);
	                                if (bytesRead==28) // read block status
	                                {
	                                    for (int iBlock = blockStart; iBlock <= blockEnd; iBlock++)
	                                    {
	                                        // Example: block 3 comes from tempBuffer 20 to 23 with
	                                        // six-byte records, or from 16 to 19 with five-byte
	                                        // records, and in a request starting at block 3 it
	                                        // goes to data[1 + nDataLength].
	                                        System.arraycopy(tempBuffer, 2 + iBlock * 6, data, 1 + nDataLength + (iBlock-blockStart) * 4, 4);
	                                    }
	                                }
	                                else
	                                {
	                                    for (int iBlock = blockStart; iBlock <= blockEnd; iBlock++)
	                                    {
	                                        System.arraycopy(tempBuffer, 1 + iBlock * 5, data, 1 + nDataLength + (iBlock-blockStart) * 4, 4);
	                                    }
	                                }
	                                // When the status read returned exactly five bytes, those
	                                // count as the end frame and no drain follows; any other
	                                // result, including -1 for an empty FIFO, leads to waiting up
	                                // to 5 seconds for five more bytes.
	                                if (bytesRead!=5) // end frame not consumed yet
	                                    read(tempBuffer, 0, 5, 5000);
	                            }
	                            else
	                            {
	                                ret = -7;
	                            }
	                        }
	                    }
	                    else
	                    {
	                        ret = -5;
	                    }
	                }
	                else
	                {
	                   ret = -4;
	                }
	            }
	            else
	            {
	                ret = -3; // Error while getting short data
	            }
	        }
	        else
	        {
	            ret = -3; // Error while getting short data
	        }
		}

        return ret;
    }
    
    /**
     * Same exchange as the SLI reader, for 8 blocks (0xFF meaning 7) and wire code 0x08: 35 more
     * bytes complete 40 = 8 * 5, and 8 further bytes would make 48 = 8 * 6.
     */
    private int ReadICodeSlil(byte blockStart, byte blockEnd, byte []data)
    {
        int ret = -1;
        
        if (blockStart > 7) return -1;
        if ((blockEnd > 7) && ((blockEnd != (byte)0xFF))) return -1;
        if (blockEnd == (byte)0xFF) blockEnd = 7;        

        tempBuffer[0] = (byte)0xDE;
        tempBuffer[1] = (byte)0x00;
        tempBuffer[2] = (byte)0x07;
        tempBuffer[3] = (byte)0x81;
        tempBuffer[4] = (byte)0x00; // Mask
        tempBuffer[5] = (byte)0x04; // Mask Length
        tempBuffer[6] = (byte)0x00; // Solved by c
        tempBuffer[7] = (byte)0x08; // Tag type
        tempBuffer[8] = (byte)0x00;
        tempBuffer[9] = (byte)0xFF;

		if (write(tempBuffer, 10) < 0) {
			ret = -2;
		}
		else
		{
	        if (read(tempBuffer, 0, 3, 30000)==3)
	        {
	            if (tempBuffer[0]==(byte)0x00 && tempBuffer[1]==(byte)0x04)
	            {
	                int bytesRead = 0;
	                byte nDataLength = tempBuffer[2];
	                data[0] = nDataLength;
	                bytesRead = read(data, 1, nDataLength, 30000);
	                if (bytesRead==nDataLength && fitsInto(data, nDataLength, (blockEnd - blockStart + 1) * 4))
	                {
	                    bytesRead = read(tempBuffer, 0, 1, 30000);
	                    if (bytesRead==1 && tempBuffer[0]==(byte)0x08)
	                    {
	                        bytesRead = read(tempBuffer, 0, 5, 30000); 
	                        if (bytesRead!=5 || (tempBuffer[0]==(byte)0xDE && tempBuffer[1]==(byte)0x00 && tempBuffer[2]==(byte)0x02 && tempBuffer[3]==(byte)0x81 && tempBuffer[4]==(byte)0x00))
	                        {
	                        	ret = -6;
	                        }
	                        else
	                        {
	                            bytesRead = read(tempBuffer, 5, 35, 1000);
	                            if (bytesRead==35) // read uid
	                            {
	                                ret = 0;
	                                bytesRead = read(tempBuffer, 40, 8, 1000);
	                                if (bytesRead==8) // read block status
	                                {
	                                    for (int iBlock = blockStart; iBlock <= blockEnd; iBlock++)
	                                    {
	                                        System.arraycopy(tempBuffer, 2 + iBlock * 6, data, 1 + nDataLength + (iBlock-blockStart) * 4, 4);
	                                    }
	                                }
	                                else
	                                {
	                                    for (int iBlock = blockStart; iBlock <= blockEnd; iBlock++)
	                                    {
	                                        System.arraycopy(tempBuffer, 1 + iBlock * 5, data, 1+ nDataLength + (iBlock-blockStart) * 4, 4);
	                                    }
	                                }
	                                if (bytesRead!=5) // end frame not consumed yet
	                                    read(tempBuffer, 0, 5, 5000);
	                            }
	                            else
	                            {
	                                ret = -7;
	                            }
	                        }
	                    }
	                    else
	                    {
	                        ret = -5;
	                    }
	                }
	                else
	                {
	                   ret = -4;
	                }
	            }
	            else
	            {
	                ret = -3; // Error while getting short data
	            }
	        }
	        else
	        {
	            ret = -3; // Error while getting short data
	        }
		}

        return ret;
    }
    
    /**
     * Same exchange as the SLI reader, for 40 blocks (0xFF meaning 39) and wire code 0x09: 195
     * more bytes complete 200 = 40 * 5, and 40 further bytes would make 240 = 40 * 6.
     */
    private int ReadICodeSlis(byte blockStart, byte blockEnd, byte []data)
    {
        int ret = -1;
        
        if (blockStart > 39) return -1;
        if ((blockEnd > 39) && ((blockEnd != (byte)0xFF))) return -1;
        if (blockEnd == (byte)0xFF) blockEnd = 39;        

        tempBuffer[0] = (byte)0xDE;
        tempBuffer[1] = (byte)0x00;
        tempBuffer[2] = (byte)0x07;
        tempBuffer[3] = (byte)0x81;
        tempBuffer[4] = (byte)0x00; // Mask
        tempBuffer[5] = (byte)0x04; // Mask Length
        tempBuffer[6] = (byte)0x00; // Solved by c
        tempBuffer[7] = (byte)0x09; // Tag type
        tempBuffer[8] = (byte)0x00;
        tempBuffer[9] = (byte)0xFF;

		if (write(tempBuffer, 10) < 0) {
			ret = -2;
		}
		else
		{
	        if (read(tempBuffer, 0, 3, 30000)==3)
	        {
	            if (tempBuffer[0]==(byte)0x00 && tempBuffer[1]==(byte)0x04)
	            {
	                int bytesRead = 0;
	                byte nDataLength = tempBuffer[2];
	                data[0] = nDataLength;
	                bytesRead = read(data, 1, nDataLength, 30000);
	                if (bytesRead==nDataLength && fitsInto(data, nDataLength, (blockEnd - blockStart + 1) * 4))
	                {
	                    bytesRead = read(tempBuffer, 0, 1, 30000);
	                    if (bytesRead==1 && tempBuffer[0]==(byte)0x09)
	                    {
	                        bytesRead = read(tempBuffer, 0, 5, 30000); 
	                        if (bytesRead!=5 || (tempBuffer[0]==(byte)0xDE && tempBuffer[1]==(byte)0x00 && tempBuffer[2]==(byte)0x02 && tempBuffer[3]==(byte)0x81 && tempBuffer[4]==(byte)0x00))
	                        {
	                        	ret = -6;
	                        }
	                        else
	                        {
	                            bytesRead = read(tempBuffer, 5, 195, 1000);
	                            if (bytesRead==195) // read uid
	                            {
	                                ret = 0;
	                                bytesRead = read(tempBuffer, 200, 40, 1000);
	                                if (bytesRead==40) // read block status
	                                {
	                                    for (int iBlock = blockStart; iBlock <= blockEnd; iBlock++)
	                                    {
	                                        System.arraycopy(tempBuffer, 2 + iBlock * 6, data, 1 + nDataLength + (iBlock-blockStart) * 4, 4);
	                                    }
	                                }
	                                else
	                                {
	                                    for (int iBlock = blockStart; iBlock <= blockEnd; iBlock++)
	                                    {
	                                        System.arraycopy(tempBuffer, 1 + iBlock * 5, data, 1 + nDataLength + (iBlock-blockStart) * 4, 4);
	                                    }
	                                }
	                                if (bytesRead!=5) // end frame not consumed yet
	                                    read(tempBuffer, 0, 5, 5000);
	                            }
	                            else
	                            {
	                                ret = -7;
	                            }
	                        }
	                    }
	                    else
	                    {
	                        ret = -5;
	                    }
	                }
	                else
	                {
	                   ret = -4;
	                }
	            }
	            else
	            {
	                ret = -3; // Error while getting short data
	            }
	        }
	        else
	        {
	            ret = -3; // Error while getting short data
	        }
		}

        return ret;
    }
    
    /**
     * Same exchange as the SLI reader, for 64 blocks (0xFF meaning 63) and wire code 0x0B: 315
     * more bytes complete 320 = 64 * 5, and 64 further bytes would make 384 = 64 * 6.
     */
    private int ReadHfiPlusInlay(byte blockStart, byte blockEnd, byte []data)
    {
        int ret = -1;
        
        if (blockStart > 63) return -1;
        if ((blockEnd > 63) && ((blockEnd != (byte)0xFF))) return -1;
        if (blockEnd == (byte)0xFF) blockEnd = 63;        

        tempBuffer[0] = (byte)0xDE;
        tempBuffer[1] = (byte)0x00;
        tempBuffer[2] = (byte)0x07;
        tempBuffer[3] = (byte)0x81;
        tempBuffer[4] = (byte)0x00; // Mask
        tempBuffer[5] = (byte)0x04; // Mask Length
        tempBuffer[6] = (byte)0x00; // Solved by c
        tempBuffer[7] = (byte)0x0B; // Tag type
        tempBuffer[8] = (byte)0x00;
        tempBuffer[9] = (byte)0xFF;

		if (write(tempBuffer, 10) < 0) {
			ret = -2;
		}
		else
		{
	        if (read(tempBuffer, 0, 3, 30000)==3)
	        {
	            if (tempBuffer[0]==(byte)0x00 && tempBuffer[1]==(byte)0x04)
	            {
	                int bytesRead = 0;
	                byte nDataLength = tempBuffer[2];
	                data[0] = nDataLength;
	                bytesRead = read(data, 1, nDataLength, 30000);
	                if (bytesRead==nDataLength && fitsInto(data, nDataLength, (blockEnd - blockStart + 1) * 4))
	                {
	                    bytesRead = read(tempBuffer, 0, 1, 30000);
	                    if (bytesRead==1 && tempBuffer[0]==(byte)0x0B)
	                    {
	                        bytesRead = read(tempBuffer, 0, 5, 30000); 
	                        if (bytesRead!=5 || (tempBuffer[0]==(byte)0xDE && tempBuffer[1]==(byte)0x00 && tempBuffer[2]==(byte)0x02 && tempBuffer[3]==(byte)0x81 && tempBuffer[4]==(byte)0x00))
	                        {
	                        	ret = -6;
	                        }
	                        else
	                        {
	                            bytesRead = read(tempBuffer, 5, 315, 1000);
	                            if (bytesRead==315) // read uid
	                            {
	                                ret = 0;
	                                bytesRead = read(tempBuffer, 320, 64, 1000);
	                                if (bytesRead==64) // read block status
	                                {
	                                    for (int iBlock = blockStart; iBlock <= blockEnd; iBlock++)
	                                    {
	                                        System.arraycopy(tempBuffer, 2 + iBlock * 6, data, 1 + nDataLength + (iBlock-blockStart) * 4, 4);
	                                    }
	                                }
	                                else
	                                {
	                                    for (int iBlock = blockStart; iBlock <= blockEnd; iBlock++)
	                                    {
	                                        System.arraycopy(tempBuffer, 1 + iBlock * 5, data, 1+ nDataLength + (iBlock-blockStart) * 4, 4);
	                                    }
	                                }
	                                if (bytesRead!=5) // end frame not consumed yet
	                                    read(tempBuffer, 0, 5, 5000);
	                            }
	                            else
	                            {
	                                ret = -7;
	                            }
	                        }
	                    }
	                    else
	                    {
	                        ret = -5;
	                    }
	                }
	                else
	                {
	                   ret = -4;
	                }
	            }
	            else
	            {
	                ret = -3; // Error while getting short data
	            }
	        }
	        else
	        {
	            ret = -3; // Error while getting short data
	        }
		}

        return ret;
    }
    
    /**
     * Identical to the inlay reader apart from wire code 0x0C, with the same 64-block sizes and
     * record layouts.
     */
    private int ReadHfiPlusChip(byte blockStart, byte blockEnd, byte []data)
    {
    	int ret = -1;
        
        if (blockStart > 63) return -1;
        if ((blockEnd > 63) && ((blockEnd != (byte)0xFF))) return -1;
        if (blockEnd == (byte)0xFF) blockEnd = 63;        

        tempBuffer[0] = (byte)0xDE;
        tempBuffer[1] = (byte)0x00;
        tempBuffer[2] = (byte)0x07;
        tempBuffer[3] = (byte)0x81;
        tempBuffer[4] = (byte)0x00; // Mask
        tempBuffer[5] = (byte)0x04; // Mask Length
        tempBuffer[6] = (byte)0x00; // Solved by c
        tempBuffer[7] = (byte)0x0C; // Tag type
        tempBuffer[8] = (byte)0x00;
        tempBuffer[9] = (byte)0xFF;

		if (write(tempBuffer, 10) < 0) {
			ret = -2;
		}
		else
		{
	        if (read(tempBuffer, 0, 3, 30000)==3)
	        {
	            if (tempBuffer[0]==(byte)0x00 && tempBuffer[1]==(byte)0x04)
	            {
	                int bytesRead = 0;
	                byte nDataLength = tempBuffer[2];
	                data[0] = nDataLength;
	                bytesRead = read(data, 1, nDataLength, 30000);
	                if (bytesRead==nDataLength && fitsInto(data, nDataLength, (blockEnd - blockStart + 1) * 4))
	                {
	                    bytesRead = read(tempBuffer, 0, 1, 30000);
	                    if (bytesRead==1 && tempBuffer[0]==(byte)0x0C)
	                    {
	                        bytesRead = read(tempBuffer, 0, 5, 30000); 
	                        if (bytesRead!=5 || (tempBuffer[0]==(byte)0xDE && tempBuffer[1]==(byte)0x00 && tempBuffer[2]==(byte)0x02 && tempBuffer[3]==(byte)0x81 && tempBuffer[4]==(byte)0x00))
	                        {
	                        	ret = -6;
	                        }
	                        else
	                        {
	                            bytesRead = read(tempBuffer, 5, 315, 1000);
	                            if (bytesRead==315) // read uid
	                            {
	                                ret = 0;
	                                bytesRead = read(tempBuffer, 320, 64, 1000);
	                                if (bytesRead==64) // read block status
	                                {
	                                    for (int iBlock = blockStart; iBlock <= blockEnd; iBlock++)
	                                    {
	                                        System.arraycopy(tempBuffer, 2 + iBlock * 6, data, 1 + nDataLength + (iBlock-blockStart) * 4, 4);
	                                    }
	                                }
	                                else
	                                {
	                                    for (int iBlock = blockStart; iBlock <= blockEnd; iBlock++)
	                                    {
	                                        System.arraycopy(tempBuffer, 1 + iBlock * 5, data, 1+ nDataLength + (iBlock-blockStart) * 4, 4);
	                                    }
	                                }
	                                if (bytesRead!=5) // end frame not consumed yet
	                                    read(tempBuffer, 0, 5, 5000);
	                            }
	                            else
	                            {
	                                ret = -7;
	                            }
	                        }
	                    }
	                    else
	                    {
	                        ret = -5;
	                    }
	                }
	                else
	                {
	                   ret = -4;
	                }
	            }
	            else
	            {
	                ret = -3; // Error while getting short data
	            }
	        }
	        else
	        {
	            ret = -3; // Error while getting short data
	        }
		}

        return ret;
    }
    
    /**
     * Same exchange as the SLI reader, for 11 blocks (0xFF meaning 10) and wire code 0x0D: 50 more
     * bytes complete 55 = 11 * 5, and 11 further bytes would make 66 = 11 * 6.
     */
    private int ReadHfiStd(byte blockStart, byte blockEnd, byte []data)
    {
    	int ret = -1;
        
        if (blockStart > 10) return -1;
        if ((blockEnd > 10) && ((blockEnd != (byte)0xFF))) return -1;
        if (blockEnd == (byte)0xFF) blockEnd = 10;        

        tempBuffer[0] = (byte)0xDE;
        tempBuffer[1] = (byte)0x00;
        tempBuffer[2] = (byte)0x07;
        tempBuffer[3] = (byte)0x81;
        tempBuffer[4] = (byte)0x00; // Mask
        tempBuffer[5] = (byte)0x04; // Mask Length
        tempBuffer[6] = (byte)0x00; // Solved by c
        tempBuffer[7] = (byte)0x0D; // Tag type
        tempBuffer[8] = (byte)0x00;
        tempBuffer[9] = (byte)0xFF;

		if (write(tempBuffer, 10) < 0) {
			ret = -2;
		}
		else
		{
	        if (read(tempBuffer, 0, 3, 30000)==3)
	        {
	            if (tempBuffer[0]==(byte)0x00 && tempBuffer[1]==(byte)0x04)
	            {
	                int bytesRead = 0;
	                byte nDataLength = tempBuffer[2];
	                data[0] = nDataLength;
	                bytesRead = read(data, 1, nDataLength, 30000);
	                if (bytesRead==nDataLength && fitsInto(data, nDataLength, (blockEnd - blockStart + 1) * 4))
	                {
	                    bytesRead = read(tempBuffer, 0, 1, 30000);
	                    if (bytesRead==1 && tempBuffer[0]==(byte)0x0D)
	                    {
	                        bytesRead = read(tempBuffer, 0, 5, 30000); 
	                        if (bytesRead!=5 || (tempBuffer[0]==(byte)0xDE && tempBuffer[1]==(byte)0x00 && tempBuffer[2]==(byte)0x02 && tempBuffer[3]==(byte)0x81 && tempBuffer[4]==(byte)0x00))
	                        {
	                        	ret = -6;
	                        }
	                        else
	                        {
	                            bytesRead = read(tempBuffer, 5, 50, 1000);
	                            if (bytesRead==50) // read uid
	                            {
	                                ret = 0;
	                                bytesRead = read(tempBuffer, 55, 11, 1000);
	                                if (bytesRead==11) // read block status
	                                {
	                                    for (int iBlock = blockStart; iBlock <= blockEnd; iBlock++)
	                                    {
	                                        System.arraycopy(tempBuffer, 2 + iBlock * 6, data, 1 + nDataLength + (iBlock-blockStart) * 4, 4);
	                                    }
	                                }
	                                else
	                                {
	                                    for (int iBlock = blockStart; iBlock <= blockEnd; iBlock++)
	                                    {
	                                        System.arraycopy(tempBuffer, 1 + iBlock * 5, data, 1+ nDataLength + (iBlock-blockStart) * 4, 4);
	                                    }
	                                }
	                                if (bytesRead!=5) // end frame not consumed yet
	                                    read(tempBuffer, 0, 5, 5000);
	                            }
	                            else
	                            {
	                                ret = -7;
	                            }
	                        }
	                    }
	                    else
	                    {
	                        ret = -5;
	                    }
	                }
	                else
	                {
	                   ret = -4;
	                }
	            }
	            else
	            {
	                ret = -3; // Error while getting short data
	            }
	        }
	        else
	        {
	            ret = -3; // Error while getting short data
	        }
		}

        return ret;
    }
    
    /**
     * Same exchange as the SLI reader, for 12 blocks (0xFF meaning 11) and wire code 0x0E: 55 more
     * bytes complete 60 = 12 * 5, and 12 further bytes would make 72 = 12 * 6.
     */
    private int ReadHfiPro(byte blockStart, byte blockEnd, byte []data)
    {
    	int ret = -1;
        
        if (blockStart > 11) return -1;
        if ((blockEnd > 11) && ((blockEnd != (byte)0xFF))) return -1;
        if (blockEnd == (byte)0xFF) blockEnd = 11;        

        tempBuffer[0] = (byte)0xDE;
        tempBuffer[1] = (byte)0x00;
        tempBuffer[2] = (byte)0x07;
        tempBuffer[3] = (byte)0x81;
        tempBuffer[4] = (byte)0x00; // Mask
        tempBuffer[5] = (byte)0x04; // Mask Length
        tempBuffer[6] = (byte)0x00; // Solved by c
        tempBuffer[7] = (byte)0x0E; // Tag type
        tempBuffer[8] = (byte)0x00;
        tempBuffer[9] = (byte)0xFF;

		if (write(tempBuffer, 10) < 0) {
			ret = -2;
		}
		else
		{
	        if (read(tempBuffer, 0, 3, 30000)==3)
	        {
	            if (tempBuffer[0]==(byte)0x00 && tempBuffer[1]==(byte)0x04)
	            {
	                int bytesRead = 0;
	                byte nDataLength = tempBuffer[2];
	                data[0] = nDataLength;
	                bytesRead = read(data, 1, nDataLength, 30000);
	                if (bytesRead==nDataLength && fitsInto(data, nDataLength, (blockEnd - blockStart + 1) * 4))
	                {
	                    bytesRead = read(tempBuffer, 0, 1, 30000);
	                    if (bytesRead==1 && tempBuffer[0]==(byte)0x0E)
	                    {
	                        bytesRead = read(tempBuffer, 0, 5, 30000); 
	                        if (bytesRead!=5 || (tempBuffer[0]==(byte)0xDE && tempBuffer[1]==(byte)0x00 && tempBuffer[2]==(byte)0x02 && tempBuffer[3]==(byte)0x81 && tempBuffer[4]==(byte)0x00))
	                        {
	                        	ret = -6;
	                        }
	                        else
	                        {
	                            bytesRead = read(tempBuffer, 5, 55, 1000);
	                            if (bytesRead==55) // read uid
	                            {
	                                ret = 0;
	                                bytesRead = read(tempBuffer, 60, 12, 1000);
	                                if (bytesRead==12) // read block status
	                                {
	                                    for (int iBlock = blockStart; iBlock <= blockEnd; iBlock++)
	                                    {
	                                        System.arraycopy(tempBuffer, 2 + iBlock * 6, data, 1 + nDataLength + (iBlock-blockStart) * 4, 4);
	                                    }
	                                }
	                                else
	                                {
	                                    for (int iBlock = blockStart; iBlock <= blockEnd; iBlock++)
	                                    {
	                                        System.arraycopy(tempBuffer, 1 + iBlock * 5, data, 1+ nDataLength + (iBlock-blockStart) * 4, 4);
	                                    }
	                                }
	                                if (bytesRead!=5) // end frame not consumed yet
	                                    read(tempBuffer, 0, 5, 5000);
	                            }
	                            else
	                            {
	                                ret = -7;
	                            }
	                        }
	                    }
	                    else
	                    {
	                        ret = -5;
	                    }
	                }
	                else
	                {
	                   ret = -4;
	                }
	            }
	            else
	            {
	                ret = -3; // Error while getting short data
	            }
	        }
	        else
	        {
	            ret = -3; // Error while getting short data
	        }
		}

        return ret;
    }
    
    /**
     * Reads LRI64 blocks blockStart to blockEnd (0xFF meaning 13) as one byte each. The reply
     * holds two-byte records for all 14 blocks, requested with 0x00 to 0xFF, and the data byte of
     * each record is at offset 1.
     */
    private int ReadLri64(byte blockStart, byte blockEnd, byte []data)
    {
    	int ret = -1;
        
        if (blockStart > 13) return -1;
        if ((blockEnd > 13) && ((blockEnd != (byte)0xFF))) return -1;
        if (blockEnd == (byte)0xFF) blockEnd = 13;        

        tempBuffer[0] = (byte)0xDE;
        tempBuffer[1] = (byte)0x00;
        tempBuffer[2] = (byte)0x07;
        tempBuffer[3] = (byte)0x81;
        tempBuffer[4] = (byte)0x00; // Mask
        tempBuffer[5] = (byte)0x00; // Mask Length = 0 for LRI64
        tempBuffer[6] = (byte)0x1E; // Solved by c = 0x1E for LRI64
        tempBuffer[7] = (byte)0x10; // Tag type LRI64
        tempBuffer[8] = (byte)0x00;
        tempBuffer[9] = (byte)0xFF;

		if (write(tempBuffer, 10) < 0) {
			ret = -2;
		}
		else
		{
	        if (read(tempBuffer, 0, 3, 30000)==3)
	        {
	            if (tempBuffer[0]==(byte)0x00 && tempBuffer[1]==(byte)0x04)
	            {
	                int bytesRead = 0;
	                byte nDataLength = tempBuffer[2];
	                data[0] = nDataLength;
	                bytesRead = read(data, 1, nDataLength, 30000);
	                // Room is one byte per block: blocks 0 to 13 with an 8-byte identifier need 1
	                // + 8 + 14 = 23 bytes in data.
	                if (bytesRead==nDataLength && fitsInto(data, nDataLength, blockEnd - blockStart + 1))
	                {
	                    bytesRead = read(tempBuffer, 0, 1, 30000);
	                    if (bytesRead==1 && tempBuffer[0]==(byte)0x10)
	                    {
	                        bytesRead = read(tempBuffer, 0, 5, 30000); 
	                        if (bytesRead!=5 || (tempBuffer[0]==(byte)0xDE && tempBuffer[1]==(byte)0x00 && tempBuffer[2]==(byte)0x02 && tempBuffer[3]==(byte)0x81 && tempBuffer[4]==(byte)0x00))
	                        {
	                        	ret = -6;
	                        }
	                        else
	                        {
	                            // 14 blocks * 2 = 28 bytes, of which 5 are already read. Anything
	                            // short of the remaining 23 counts as failure.
	                            bytesRead = read(tempBuffer, 5, 23, 30000);
	                            if (bytesRead == 23) // read uid
	                            {
	                                ret = 0;
	                                for (int iBlock = blockStart; iBlock <= blockEnd; iBlock++)
	                                {
	                                    // Block 2 comes from tempBuffer[5], the second byte of the
	                                    // third record.
	                                    data[1 + nDataLength + (iBlock-blockStart)] = tempBuffer[1 + iBlock * 2];
	                                }
	                                // Drains the trailing five bytes without checking them.
	                                read(tempBuffer, 0, 5, 5000);
	                            }
	                            else
	                            {
	                                ret = -7;
	                            }
	                        }
	                    }
	                    else
	                    {
	                        ret = -5;
	                    }
	                }
	                else
	                {
	                   ret = -4;
	                }
	            }
	            else
	            {
	                ret = -3; // Error while getting short data
	            }
	        }
	        else
	        {
	            ret = -3; // Error while getting short data
	        }
		}

        return ret;
    }
    
    /**
     * Reads LRI2K blocks (0xFF meaning 63) with wire code 0x14; unlike the other 64-block readers,
     * it never waits for the extra status bytes and always reads five-byte records.
     */
    private int ReadLri2K(byte blockStart, byte blockEnd, byte []data)
    {
    	int ret = -1;
        
        if (blockStart > 63) return -1;
        if ((blockEnd > 63) && ((blockEnd != (byte)0xFF))) return -1;
        if (blockEnd == (byte)0xFF) blockEnd = 63;        

        tempBuffer[0] = (byte)0xDE;
        tempBuffer[1] = (byte)0x00;
        tempBuffer[2] = (byte)0x07;
        tempBuffer[3] = (byte)0x81;
        tempBuffer[4] = (byte)0x00; // Mask
        tempBuffer[5] = (byte)0x04; // Mask Length
        tempBuffer[6] = (byte)0x00;
        tempBuffer[7] = (byte)0x14; // Tag type LRI2K
        tempBuffer[8] = (byte)0x00;
        tempBuffer[9] = (byte)0xFF;

		if (write(tempBuffer, 10) < 0) {
			ret = -2;
		}
		else
		{
	        if (read(tempBuffer, 0, 3, 30000)==3)
	        {
	            if (tempBuffer[0]==(byte)0x00 && tempBuffer[1]==(byte)0x04)
	            {
	                int bytesRead = 0;
	                byte nDataLength = tempBuffer[2];
	                data[0] = nDataLength;
	                bytesRead = read(data, 1, nDataLength, 30000);
	                if (bytesRead==nDataLength && fitsInto(data, nDataLength, (blockEnd - blockStart + 1) * 4))
	                {
	                    bytesRead = read(tempBuffer, 0, 1, 30000);
	                    if (bytesRead==1 && tempBuffer[0]==(byte)0x14)
	                    {
	                        bytesRead = read(tempBuffer, 0, 5, 30000); 
	                        if (bytesRead!=5 || (tempBuffer[0]==(byte)0xDE && tempBuffer[1]==(byte)0x00 && tempBuffer[2]==(byte)0x02 && tempBuffer[3]==(byte)0x81 && tempBuffer[4]==(byte)0x00))
	                        {
	                        	ret = -6;
	                        }
	                        else
	                        {
	                            // 315 more bytes complete 320 = 64 * 5, the five-byte records for
	                            // all 64 blocks.
	                            bytesRead = read(tempBuffer, 5, 315, 1000);
	                            if (bytesRead==315) // read uid
	                            {
	                                ret = 0;
	                                for (int iBlock = blockStart; iBlock <= blockEnd; iBlock++)
	                                {
	                                    // Block 10 comes from tempBuffer 51 to 54.
	                                    System.arraycopy(tempBuffer, 1 + iBlock * 5, data, 1+ nDataLength + (iBlock-blockStart) * 4, 4);
	                                }
	                                // The five trailing bytes are drained on every successful
	                                // path.
	                                read(tempBuffer, 0, 5, 5000);
	                            }
	                            else
	                            {
	                                ret = -7;
	                            }
	                        }
	                    }
	                    else
	                    {
	                        ret = -5;
	                    }
	                }
	                else
	                {
	                   ret = -4;
	                }
	            }
	            else
	            {
	                ret = -3; // Error while getting short data
	            }
	        }
	        else
	        {
	            ret = -3; // Error while getting short data
	        }
		}

        return ret;
    }

    /**
     * Checks that data can take the length byte, the identifier and payloadLength more bytes. A
     * negative nDataLength, which comes from a length byte of 0x80 or more, is rejected first;
     * with nDataLength 8 and payloadLength 16, data needs at least 25 bytes.
     */
    private static boolean fitsInto(byte[] data, int nDataLength, int payloadLength)
    {
        return nDataLength >= 0 && 1 + nDataLength + payloadLength <= data.length;
    }

    /**
     * Entry point for bytes coming from the reader: it appends the chunk to the FIFO under the
     * same lock read uses to remove bytes. A chunk that would push the FIFO past 3600 bytes is
     * dropped whole rather than stored in part, and a null array throws NullPointerException at
     * data.length.
     */
    public void onReceivedData(byte[] data) {
        synchronized (this) {
            putBytes(data, data.length);
        }
    }

    /**
     * Waits until at least length bytes are buffered or timeout milliseconds have passed, polling
     * every 200 ms, then moves up to length bytes from the front of the FIFO into buffer at index.
     * Returns the count moved, which may be less than length after a timeout; -1 for a range
     * outside buffer or an empty FIFO; and 0 for length 0 with data buffered. With timeout 300 the
     * checks fall at about 0, 200 and 400 ms, so the wait can overrun by up to one poll interval.
     */
    private int read(byte[] buffer, int index, int length, int timeout)
    {
        if (index < 0 || length < 0 || length > buffer.length - index)
        {
            return -1;
        }
        long timestamp = System.currentTimeMillis();
        while (bufferedDataSize < length)
        {
            if (System.currentTimeMillis() >= timestamp + timeout)
            {
                break;
            }
            try {
                // An interrupt only cuts the current sleep short; the loop keeps waiting until its
                // deadline.
                Thread.sleep(200);
            } catch (InterruptedException e) {
            }
        }
        // The count is read again under the lock because onReceivedData may have added bytes since
        // the loop ended; Math.min keeps the removal within what is buffered.
        synchronized (this) {
            if (bufferedDataSize == 0)
            {
                // Nothing arrived before the deadline; this -1 is what ends the flush loops in
                // ReadTagData and WriteTagData.
                return -1;
            }
            int bytes = Math.min(bufferedDataSize, length);
            // A single byte is taken with getByte and longer runs with getBytes; both shift the
            // remaining bytes down to index 0.
            if (bytes > 1) {
                getBytes(buffer, index, bytes);
                return bytes;
            } else {
                if (bytes == 1)
                    buffer[index] = getByte();
                return bytes;
            }
        }
    }

    /**
     * Sends the first len bytes of buffer through rawWrite and returns its result; a
     * RemoteException becomes -3, which callers treat like any other negative result.
     */
    private int write(byte[] buffer, int len) {
        try {
    		return obsaraService.rawWrite(buffer,0, len);
    	} catch (RemoteException e) {
    		return -3;
    	}
    }

    /**
     * Appends only when the whole chunk fits in the free space; its one caller, onReceivedData,
     * holds the lock.
     */
    private void putBytes(byte[] data, int length)
    {
        if (length <= (intBuffer.length - bufferedDataSize)) {
            System.arraycopy(data, 0, intBuffer, bufferedDataSize, length);
            bufferedDataSize += length;
        }
    }

    /**
     * Removes the byte at index 0 and shifts the rest down by one. The FIFO must not be empty,
     * since bufferedDataSize would then become -1 and the copy would throw.
     */
    private byte getByte()
    {
        byte byteToReturn = intBuffer[0];
        bufferedDataSize--;
        System.arraycopy(intBuffer, 1, intBuffer, 0, bufferedDataSize);
        return byteToReturn;
    }

    /**
     * Copies length bytes from the front of the FIFO to dest at index, then moves the remaining
     * bytes to the front; length must not exceed bufferedDataSize, which read guarantees with
     * Math.min. With 10 bytes buffered and length 4, bytes 4 to 9 move to 0 to 5, and 6 bytes
     * remain.
     */
    private void getBytes(byte[] dest, int index, int length) {
        System.arraycopy(intBuffer, 0, dest, index, length);
        bufferedDataSize -= length;
        System.arraycopy(intBuffer, length, intBuffer, 0, bufferedDataSize);
    }
}
