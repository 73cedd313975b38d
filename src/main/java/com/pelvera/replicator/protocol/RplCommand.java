package com.pelvera.replicator.protocol;

import com.pelvera.replicator.interfaces.ICryptProvider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;

import xone.utils.ByteArrayBuffer;
import xone.utils.StringUtils;

public class RplCommand {

    /**
     * Result codes returned by replication
     */
	private static final String DEFAULT_ANDROID_ENCODING = "UTF-8"; 
    public static final int RPLR_ACK                = 0;
    public static final int RPLR_PROXY_INIT         = 180;
    public static final int RPLR_NOCONN_AVAIL       = 181;
    public static final int RPLR_NO_INTERNET        = 182;
    public static final int RPLR_INTERNET_ERROR     = 183;
    public static final int RPLR_BLOCK_ACK          = 227;

    /**
     * Status Codes
     */
    public static final int RPLR_MISSING_PARAM      = 230;
    public static final int RPLR_INTERNET_FAIL      = 238;

    /**
     * Error codes
     */
    public static final int RPLR_RETRY_OPER         = 100;
    public static final int RPLR_IGNORE_OPERATION   = 101;
    public static final int RPLR_INVALID_SEQ        = 206;
    public static final int RPLR_LOG_ERROR          = 207;
    public static final int RPLR_SQL_ERROR          = 205;
    public static final int RPLR_NO_RECORDS         = 202;
    /**
     * Same value as RPLR_NO_RECORDS, so a result of 202 matches both names.
     */
    public static final int RPLR_NO_RECORD          = 202;
    public static final int RPLR_NO_BLOCKS          = 203;
    public static final int RPLR_NO_TIMESTAMP       = 204;
    public static final int RPLR_BAD_FILESTS        = 208;
    public static final int RPLR_CMD_OBSOLETE       = 209;
    public static final int RPLR_INVALID_LIC        = 210;
    public static final int RPLR_INPUT_HOLD         = 211;
    public static final int RPLR_COMM_ERROR         = 212;
    public static final int RPLR_LOCK_ERROR         = 213;
    public static final int RPLR_DATA_CONFLICT      = 201;
    public static final int RPLR_NOT_SUPPORTED      = 216;
    public static final int RPLR_NO_HISTORY         = 219;
    public static final int RPLR_DATA_ERROR         = 220;
    public static final int RPLR_NO_FILERPL         = 221;
    public static final int RPLR_NO_FILERPL_CL      = 222;
    public static final int RPLR_INVALID_OPER       = 223;
    public static final int RPLR_NOT_ALLOWED        = 224;
    public static final int RPLR_FILE_ACCESS        = 225;
    public static final int RPLR_FILE_OBSOLETE      = 226;
    public static final int RPLR_FILE_CHANGED       = 228;
    public static final int RPLR_RFILE_CREATE       = 229;
    public static final int RPLR_FILE_RENAME        = 231;
    public static final int RPLR_TMPFILE_GONE       = 232;
    public static final int RPLR_NO_SESSION         = 233;
    public static final int RPLR_CRYPT_ERROR        = 234;
    public static final int RPLR_NO_CPX_METHOD      = 235;
    public static final int RPLR_FILE_DECPX         = 236;
    public static final int RPLR_FILE_GONE          = 237;
    public static final int RPLR_SYNTAX_ERROR       = 240;
    public static final int RPLR_CRC_ERROR          = 244;
    public static final int RPLR_FILE_NOTQ          = 247;
    public static final int RPLR_BATCH_ERROR        = 248;
    public static final int RPLR_ENCODE_ERROR       = 250;
    public static final int RPLR_NET_ERROR          = 251;
    public static final int RPLR_TYPE_MISMATCH      = 253;
    public static final int RPLR_MAP_ERROR          = 254;
    public static final int RPLR_GENERAL_ERROR      = 255;
    public static final int RPLR_CNDCHK_ERROR       = 190;
    public static final int RPLR_QUEUE_ERROR        = 191;
    public static final int RPLR_FILERPL_ERROR      = 200;

    // Command Codes
    public static final int RPLC_IDENT          = 100;
    public static final int RPLC_RPERR          = 2;
    public static final int RPLC_RHST           = 12;
    public static final int RPLC_VER            = 19;
    public static final int RPLC_LOGON          = 20;
    public static final int RPLC_TMR            = 13;
    public static final int RPLC_DTS            = 7; // Download Timestamp
    public static final int RPLC_BTS            = 16; // Batch Timestamp
    public static final int RPLC_FTS            = 15; // File Timestamp
    public static final int RPLC_FHASH          = 14;
    public static final int RPLC_FCAN           = 17; // File canceled
    public static final int RPLC_RRS            = 9;  // Replica Request
    public static final int RPLC_RROK           = 10; // Replica Response
    public static final int RPLC_RROKEX         = 11; // Replica Response
    public static final int RPLC_RTS            = 8; // Replica Timestamp
    public static final int RPLC_BRS            = 22; // Batch Replica Request
    public static final int RPLC_BROK           = 23; // Batch Replica Response
    public static final int RPLC_FHOLD          = 24; // Hold File Sync
    public static final int RPLC_FRST           = 18; // Restore File Request
    public static final int RPLC_FCON           = 21; // File Conflict
    public static final int RPLC_RRSB           = 30; // Batch Replica Request
    public static final int RPLC_RRBOK          = 31; // Batch Replica Ok

    public static final int RPLC_RTSB           = 46; // Batch Download Timestamp

    public static final int RPLC_GETCERT = 252;
    public static final int RPLC_QRYLIC  = 250;

    public static final int RPLC_SETPM = 42; // PM information

    /**
     * Other constants
     */
    public static final String RCPM_STR_DIRIP      = "DIRIP";
    public static final String RCPM_STR_LASTID     = "LASTID";
    public static final String RCPM_STR_LASTDMID   = "LASTDMID";
    public static final String RCPM_STR_BLOCKSIZE  = "BLOCKSIZE";
    public static final String RCPM_STR_LASTCID    = "LASTCID";
    public static final String RCPM_STR_PROTOCOL   = "PROTO";
    public static final String RCPM_STR_ULDATE     = "ULDATE";
    public static final String RCPM_STR_DLDATE     = "DLDATE";
    public static final String RCPM_STR_RPDATE     = "RPDATE";
    public static final String RCPM_STR_CONDITIONAL = "CONDITIONAL";
    public static final String RCPM_STR_FILEPATH    = "FILEPATH";

    public static final int RCPM_UNKNOWN        = -1;
    public static final int RCPM_DLDATE         = 2;
    public static final int RCPM_DIRIP          = 7;
    public static final int RCPM_PROTOCOL       = 8;
    public static final int RCPM_CONDITIONAL    = 6;
    public static final int RCPM_FILEPATH       = 4;
    public static final int RCPM_ULDATE         = 1;
    public static final int RCPM_BLOCKSIZE      = 5;
    public static final int RCPM_RPDATE         = 3;
    public static final int RCPM_LASTID         = 9;
    public static final int RCPM_LASTDMID       = 10;
    public static final int RCPM_LASTCID        = 11;

    public final static String FRAMEWORK_VERSION = "FRAMEWORKVERSION";
    
    // INVENTARIO de User Events
    public final static String INVENTARY_OS      			 = "OS";
    public final static String INVENTARY_OSVERSION			 = "OSVERSION";
    public final static String INVENTARY_ISTASKKILLERINSTALLED		 = "ISTASKKILLERINSTALLED";    
    public final static String INVENTARY_ISDEVICEROOTED			 = "ISDEVICEROOTED";
    public final static String INVENTARY_DEVICEINFO		 	 = "DEVICEINFO";
    
    public final static String INVENTARY_MEMUSED			 = "MEMUSED";
    public final static String INVENTARY_MEMTOTAL			 = "MEMTOTAL";
    public final static String INVENTARY_SDUSED				 = "SDUSED";
    public final static String INVENTARY_SDTOTAL			 = "SDTOTAL";
    public final static String INVENTARY_BATTERY			 = "BATTERY";
    public final static String INVENTARY_TEMPERATURE		 	 = "TEMPERATURE";
    public final static String INVENTARY_DATE				 = "INVENTARYDATE";

    private CommandData commandData = new CommandData();

    private byte m_nResult;
    private String m_strResult;

    private final Hashtable<String, String> mapParams = new Hashtable<String, String>();
    private final Hashtable<String, ByteArrayOutputStream> mapBinParams = new Hashtable<String, ByteArrayOutputStream>();
    
    /**
     * Set the Command Code we want to process to the underlying
     * array of parameters. This will be used while constructing the
     * message that will go on the Wire
     * 
     * @param cmdCode Command Code we want to process
     */
    public void setCommand(int cmdCode) {
    	commandData.m_nCmdCode = cmdCode;
    }
    
    /**
     * Set the SessionID of the request we are about to perform.
     * The first 16 bytes of the given array are copied into the header.
     * 
     * @param sid The session (or device) ID
     */
    public void setSID(byte [] sid) {
        // The array must hold at least 16 bytes or arraycopy throws; bytes beyond 16 are ignored.
        System.arraycopy(sid, 0, commandData.m_logon, 0, 16);
    }
    
    /**
     * Set a parameter that will be passed (along with other parameters)
     * on the command we are about to send upstream.
     * @param key
     * @param value
     */
    public void setParam(String key, String value) {
    	mapParams.put(key, value);
    }

    /**
     * Set a binary parameter that will be passed (along with other parameters)
     * on the command we are about to send upstream.
     * @param key
     * @param value
     */
    public void setBinParam(String key, byte[] value) throws IOException {
    	ByteArrayOutputStream bOS = new ByteArrayOutputStream();
    	bOS.write(value);
    	mapBinParams.put(key, bOS);
    }
    
    /**
     * Returns the raw bytes of a binary parameter, or null if it is not present
     * 
     * @param key
     * @return
     */
    public byte [] getBinParam(String key) {
    	byte [] rResult = null;
    	if(mapBinParams.containsKey(key))
    	{
    		ByteArrayOutputStream bOS = mapBinParams.get(key);
    		rResult = bOS.toByteArray();
    	}
    	return rResult;
    }
    
    /**
     * Returns a text parameter, or an empty string if it is not present
     * 
     * @param key
     * @return
     */
    public String getParam(String key) {
    	String rResult = "";
    	if (mapParams.containsKey(key))
    		rResult = mapParams.get(key);
    	
    	return rResult;
    }

    /**
     * Parse a binary parameter serialized as:
     *  [CNT][KEY][0][Value][0][KEY][0][Value][0]...
     * The 4-byte count prefix is skipped.
     * 
     * Note: Since we have to use 0x00 as the delimiter, we are basically prohibiting the
     * use of 0x00.
     * @param key
     * @return
     */
    public Hashtable<String, String> unSerializeBinParam(String key) {
    	Hashtable<String, String> rResult = new Hashtable<String, String>();
    	
    	byte [] buff = getBinParam(key);
    	
    	if (buff == null)
    		return rResult;
    	
    	ByteArrayBuffer abBuff = new ByteArrayBuffer(0);
    	// Parsing starts at 4 to skip the pair count written by SerializeBinParam; the count
    	// itself is not checked.
    	int i = 4;
    	int currentParam = 0;
    	String currenKey = "";
    	while (i < buff.length) {
    		if(buff[i] == 0 ) {
    			currentParam ++;
    			// Every second zero completes a pair, so a trailing key with no terminating value
    			// zero is dropped.
    			if (currentParam > 1) {
    				// Keys and values are decoded with the platform default charset, while
    				// SerializeBinParam writes UTF-8.
    				rResult.put(currenKey, new String(abBuff.toByteArray()));
    				currentParam = 0;
    			}
    			else
    				currenKey = new String(abBuff.toByteArray());
    			abBuff.clear();
    		} else
    			abBuff.append(buff[i]);
    				
    		i++;
    	}
    	
    	return rResult;
    }
    
    /**
     * Serialize the Binary Hashtable with the following format:
     * [KEY CNT][KEY][0x00][VAL][0x00][KEY][0x00][VAL][0x00][KEY]......
     * @param key
     * @param values
     * @throws IOException
     */
    public void SerializeBinParam(String key, Hashtable<String, String> values) throws IOException {
    	
    	ByteArrayOutputStream baOS = new ByteArrayOutputStream();
    	
    	// Prefix is un int
    	baOS.write(dwordMSBtoLSB(values.size()));
    	
    	Enumeration<String> e = values.keys();
    	
    	while (e.hasMoreElements())
    	{
    		String mKey = e.nextElement();
    		baOS.write( mKey.getBytes(DEFAULT_ANDROID_ENCODING));
    		baOS.write(0);
    		baOS.write(values.get(mKey).getBytes(DEFAULT_ANDROID_ENCODING));
    		baOS.write(0);
    	}
    	
    	mapBinParams.put(key, baOS);
    }

    /**
     * The response status from the replication server, 
     * e.g. error codes might go here
     * @return
     */
    public int getRetStatus() {
    	// Masking turns the signed result byte into 0 to 255, so codes above 127 such as 255 do
    	// not come back negative.
    	return m_nResult & 0xFF;
    }
    
    /**
     * Get the response status, which defines what should be done
     * for this particular response. Most commands return RPLR_ACK
     * if the command executed successfully. Other response codes include
     * RPLR_IGNORE_OPERATION or RPLR_RETRY_OPER
     * @return
     */    
    public byte getResultByte() {
    	return m_nResult;
    }
    
    public int getResultInteger() {
    	return getResultByte() & 0xff;
    }
    
    public boolean has(int resultCode) {
    	// Both sides are compared as bytes, so only the low 8 bits of resultCode count.
    	return getResultByte() == (byte)resultCode;
    }

    /**
     * This will read the response to the buffer we got from the Server
     * 
     * @param rBuff
     * @param isRaw
     * @param cryptProvider
     * @throws Exception
     */
    public void readReturnCmd(ByteArrayOutputStream rBuff, boolean isRaw, ICryptProvider cryptProvider) throws Exception {
    	readReturnCmd(rBuff.toByteArray(), isRaw, cryptProvider);
    }
    
    
    /**
     * This will read the response to the buffer we got from the Server
     * 
     * @param input
     * @param isRaw
     * @param cryptProvider
     * @throws Exception
     */
    public void readReturnCmd(final byte[] input, boolean isRaw, ICryptProvider cryptProvider) throws Exception {
    	int pos = 0;
    	byte [] rBuff;
    	rBuff = input;
    	// The result byte at offset 36 is read before any header parsing and is overwritten below
    	// by the status field; for a raw packet offset 36 is that same field (4+4+4+4+16+4 = 36).
    	m_nResult = rBuff[36]; // this is as per Replication protocol    	
    	
    	// Non-raw packets carry a 168-byte prefix before the command header
    	if (!isRaw)
            pos += 168;

        // All header integers are little-endian; for example bytes 14 00 00 00 give command code
        // 20 (LOGON).
        commandData.m_nCmdCode = readDWordLSB(rBuff, pos, 4);
        pos += 4;

        commandData.m_nCmdStatus = readDWordLSB(rBuff, pos, 4);
        pos += 4;
        
        commandData.m_nTextCmds= readDWordLSB(rBuff, pos, 4);
        pos += 4;
        
        commandData.m_nBinCmds = readDWordLSB(rBuff, pos, 4);
        pos += 4;
        
        
        System.arraycopy(rBuff, pos, commandData.m_logon, 0, 16);
        pos += 16;
        commandData.m_dwDataSize = readDWordLSB(rBuff, pos, 4);
        pos += 4;

        m_nResult = rBuff[pos];
        // Only the low byte of the 4-byte result field is kept, but the position still advances by
        // the full 4 bytes so the 128-byte result string stays aligned.
        pos += 4; 

        m_strResult = StringUtils.ReadFromBytes(rBuff, pos, 128);
        pos += 128;
        byte [] pBuff = rBuff;
        // is there anything else in the buffer? if so, read the text 
        // and binary buffers
        if ((rBuff.length - pos) > 0) {
        	// Only some commands carry an encrypted payload
        	switch (commandData.m_nCmdCode) {
        	case RPLC_LOGON:
        		break;
        	case RPLC_IDENT:
        		break;
        	case RPLC_GETCERT:
        		break;
        	default:
	            // QRYLIC payloads are decrypted with key version 0 and every other encrypted
	            // command with version 2; on send the versions are 0 and 1, so the two directions
	            // use different keys.
	            if (commandData.m_nCmdCode == RPLC_QRYLIC)
	            	pBuff = DecryptData(cryptProvider, rBuff, pos, 0);
	            else
	            	pBuff = DecryptData(cryptProvider, rBuff, pos, 2);
	            // The decrypted buffer holds only the payload
	            pos = 0;
        	}

            // After decryption pos is 0 because the payload is a fresh array; for LOGON, IDENT and
            // GETCERT the payload is read in place from pos in the original buffer.
            pos = readTextParams(pBuff, pos);
            // Binary parameters start exactly where the text loop stopped, so the text parameter
            // count must match the packet or the binary parse starts at the wrong byte.
            readBinParmas(pBuff, pos);
        }
    }
    
    /**
     * Decrypt data coming from REPLICATION
     * 
     * @param provider
     * @param buffer
     * @param startIndex
     * @param keyVer
     * @return
     * @throws Exception
     */
    private byte [] DecryptData(ICryptProvider provider, byte [] buffer, int startIndex, int keyVer) throws Exception {
    	byte [] bResult;
    	// A start index of 0 passes the original array through without copying, so the provider
    	// receives the caller's buffer itself.
    	if (startIndex > 0) {
    		bResult = new byte[buffer.length - startIndex];
        	System.arraycopy(buffer, startIndex, bResult, 0, buffer.length - startIndex);
    	} else
    		bResult = buffer;
    	
    	return provider.DecryptData(bResult, keyVer);
    }

    /**
     * Read the zero-delimited key/value text parameters starting at Offset
     * 
     * @param pvBuff
     * @param Offset
     * @return the position after the last parameter read
     */
    public int readTextParams(byte [] pvBuff, int Offset) {
    	
        int pvBuffSize = pvBuff.length;
        ByteArrayOutputStream rBuff;
        rBuff = new ByteArrayOutputStream();

        int recNo = 0;
        int i = Offset;
        int flag = 0;
        String key = "";
        String value = "";
        // The loop stops once m_nTextCmds key/value pairs are read, even if bytes remain, so the
        // returned index is the first byte after the last value's terminating zero.
        while ((i < pvBuffSize) && (commandData.m_nTextCmds > recNo)) {
            if (pvBuff[i] == 0) {
            	flag++;
            	// The first zero ends a key and the second ends its value; flag is reset after
            	// each pair, so a key with an empty value is two adjacent zeros.
            	if (flag > 1) {
        	    	try {
        	    		// Values are decoded as Cp1252 to match how setParam values are encoded on
        	    		// send, with ISO8859_1 and then the platform default as fallbacks.
        	    		value = new String(rBuff.toByteArray(), "Cp1252"); 
        	    	} catch (Exception e) {
        	    		try {
							value = new String(rBuff.toByteArray(), "ISO8859_1");
						} catch (UnsupportedEncodingException e1) {
							value = rBuff.toString();
						}
        	    	}
            		
					this.setParam(key, value);
					recNo++;
					flag = 0;
            	} else {
            		// We reached the KEY, so put it there
            		key = rBuff.toString();
            	}
            	rBuff.reset();
            } else {
            	rBuff.write(pvBuff[i]);
            }
            i++;
        }
        return i;
    }

    public int readBinParmas(byte [] pvBuff, int Offset)  throws IOException {
    	
        int pvBuffSize = pvBuff.length;
        ByteArrayBuffer rBuff;
        rBuff = new ByteArrayBuffer(0);

        int recNo = 0;
        int i = Offset;

        // Each binary record is KEY, 0x00, a 4-byte little-endian length, then that many bytes;
        // the byte after the data is skipped by the trailing i++ as the record's terminating zero.
        while ((i < pvBuffSize) && (commandData.m_nBinCmds > recNo)) {
            if (pvBuff[i] == 0x00) {
            	String key = new String(rBuff.toByteArray());
                i++;
                // Both checks reject a truncated length field or a length running past the buffer
                // before any array is allocated or copied.
                if (pvBuffSize - i < 4)
                    throw new IOException("Binary parameter length out of range");
                int valLen = readDWordLSB(pvBuff, i, 4);
                i += 4;
                if (valLen < 0 || valLen > pvBuffSize - i)
                    throw new IOException("Binary parameter length out of range");
                // Read the buffer
                byte [] binBuff = new byte[valLen];
                System.arraycopy(pvBuff, i, binBuff, 0, valLen);
                i += valLen;
                this.setBinParam(key, binBuff);
                rBuff.clear();
                recNo++;
            } else {
            	rBuff.append(pvBuff[i]);
            }
            i++;
        }

    	return i;
    }
   
    /**
     * Prepare the header of the message we are about to push upstream
     * @param bufWriter
     * @param cryptProvider
     * @throws Exception
     */
    public void prepareCommandHeader(ByteArrayOutputStream bufWriter, ICryptProvider cryptProvider) 
    	throws Exception {
    	
        commandData.m_nCmdStatus = 0;

        // Now we write the actual Command and its data
        commandData.m_nTextCmds = mapParams.size();
        commandData.m_nBinCmds = mapBinParams.size();

        Enumeration<String> e = mapParams.keys();
        int dwDataSize = 0;
        
        while(e.hasMoreElements())
        {
            String key = e.nextElement();
            String value = mapParams.get(key);
            // This counts characters, not encoded bytes, while the body below is written in UTF-8
            // and Cp1252; for non-ASCII text the size can differ from the bytes sent. Encrypted
            // commands replace it with the ciphertext length.
            dwDataSize += key.length() + value.length() + 2;
        }
        
        e = mapBinParams.keys();

        while (e.hasMoreElements()) {
            String key = e.nextElement();
            ByteArrayOutputStream value = mapBinParams.get(key);
            // Each binary record adds two zero terminators and a 4-byte length to the key and data
            // lengths; for example key "AB" with 10 data bytes adds 2+10+2+4 = 18.
            dwDataSize += key.length() + value.size() + 2 + 4;
        }
        
        commandData.m_dwDataSize = dwDataSize;

		// Text and binary keys are enumerated again for writing; the receiver matches records by
		// position, not by order, so Hashtable ordering only has to be consistent within this
		// call.
		e = mapParams.keys();
        ByteArrayOutputStream cryptBuffer = new ByteArrayOutputStream();
        
        while (e.hasMoreElements())
        {
            String key = e.nextElement();
            cryptBuffer.write(key.getBytes(DEFAULT_ANDROID_ENCODING));
            cryptBuffer.write(0);
            // Values are encoded as Cp1252 while keys use UTF-8, matching the decoding in
            // readTextParams.
            cryptBuffer.write(mapParams.get(key).getBytes("Cp1252"));
            cryptBuffer.write(0);
        }

        e = mapBinParams.keys();
        
        while (e.hasMoreElements())
        {
        	String key = e.nextElement();
        	byte [] data = mapBinParams.get(key).toByteArray();
        	cryptBuffer.write(key.getBytes(DEFAULT_ANDROID_ENCODING));
            cryptBuffer.write(0);
            cryptBuffer.write(dwordMSBtoLSB(data.length));
            cryptBuffer.write(data);
            cryptBuffer.write(0);
        }

        byte [] encBuff = cryptBuffer.toByteArray();

        switch (commandData.m_nCmdCode) {
        case RPLC_GETCERT:// we do not encrypt the cert
        	break;
        case RPLC_LOGON://
		case RPLC_IDENT://
			break;
		case RPLC_QRYLIC: // front end encryption
			// An empty body is neither encrypted nor written, and m_dwDataSize stays 0.
			if (isNotEmptyBuffer(encBuff)) {
				encBuff = cryptProvider.EncryptData(encBuff, 0);
				commandData.m_dwDataSize = encBuff.length;
			}
			// Fill with fixed marker bytes
			commandData.m_logon[0] = (byte)0xFF;
			commandData.m_logon[1] = (byte)0xAE;
			commandData.m_logon[2] = (byte)0xFF;
			commandData.m_logon[3] = (byte)0xE5;
			commandData.m_logon[4] = (byte)0x02;
			
			commandData.m_logon[commandData.m_logon.length - 1] = (byte)'m';
           break;
		default: // back end encryption
			if (isNotEmptyBuffer(encBuff)) {
				encBuff = cryptProvider.EncryptData(encBuff, 1);
				commandData.m_dwDataSize = encBuff.length;
			}
		} // end default of switch statement
        // Prepare the write buffer
        bufWriter.write(dwordMSBtoLSB(commandData.m_nCmdCode));
        bufWriter.write(dwordMSBtoLSB(commandData.m_nCmdStatus));
        bufWriter.write(dwordMSBtoLSB(commandData.m_nTextCmds));
        bufWriter.write(dwordMSBtoLSB(commandData.m_nBinCmds));
        bufWriter.write(commandData.m_logon);
        bufWriter.write(dwordMSBtoLSB(commandData.m_dwDataSize));
        
        if (isNotEmptyBuffer(encBuff))
        	bufWriter.write(encBuff);
    }
    
    
    /**
     * Prepare the buffer we will be sending to the server
     * @param cryptProvider
     * @return
     */
    public byte [] prepareBuffer(ICryptProvider cryptProvider) {
    	ByteArrayOutputStream bufWriter = new ByteArrayOutputStream();
    	try {
			prepareCommandHeader(bufWriter, cryptProvider);
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure while building is printed and turned into null, so callers must check
			// for null before sending.
			return null;
		}
		return bufWriter.toByteArray();
    }
    
    
    private static byte [] dwordMSBtoLSB(int value) {
        ByteArrayBuffer a = new ByteArrayBuffer(0);
        a.append((byte)value);
        a.append((byte)(value >>> 8));
        a.append((byte)(value >>> 16));
        a.append((byte)(value >>> 24));
        return a.toByteArray();
    }

    private static byte [] wordMSBtoLSB(int value) {
        ByteArrayBuffer a = new ByteArrayBuffer(0);
        a.append((byte)value);
        a.append((byte)(value >>> 8));
        return a.toByteArray();
    }
    
    private static int readWordLSB(byte[] rBuff, int Offset, int Size) {
        int results = 0;
        int shift = 0;
        for (int i = Offset; i < Offset + Size; i++) {
        	// Bytes are not masked with 0xff here, so a byte at or above 0x80 is sign-extended and
        	// sets all higher bits of the result.
        	results |= rBuff[i] << shift * 8;
        	shift++;
        }
        return results;
    }
    
    private static int readDWordLSB(byte[] rBuff, int Offset, int Size) {
        int results = 0;
        int shift = 0;
        for (int i = Offset; i < Offset + Size; i++) {
        	// Masking keeps each byte unsigned before shifting; for example FF 00 00 00 gives 255,
        	// not -1.
        	results |= ((rBuff[i] & 0xff)) << shift * 8;
        	shift++;
        }
        return results;
    }
    
    public String getStringResult() {
        return StringUtils.SafeToString(m_strResult); 
    }

	/**
	 * CommandData Structure, to be used internally
	 *
	 */
	private static class CommandData {
		    private int m_nCmdCode = 0;
		    private int m_nCmdStatus = 0;
		    private int m_nTextCmds = 0;
		    private int m_nBinCmds = 0;
	        private byte [] m_logon = new byte[16];
	        private int m_dwDataSize = 0;
	}

	public void setResult(int rplResultCode, String errMsg) {
		m_nResult = (byte)rplResultCode;
		m_strResult = errMsg;
	}
	
	private static boolean isNotEmptyBuffer(byte [] bArray) {
		return (bArray != null) && (bArray.length > 0);
	}
}
