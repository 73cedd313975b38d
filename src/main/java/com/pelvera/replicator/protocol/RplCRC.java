package com.pelvera.replicator.protocol;

import java.io.UnsupportedEncodingException;

public class RplCRC {
	private int crc32_table[] = new int[256];

	public RplCRC()
	{
		initCrc32Table();
	}

	/**
	 * Build CRC32 table
	 */
	private void initCrc32Table()
	{
		// Builds a reflected lookup table from polynomial 0x04C11DB7, the standard CRC-32 used by
		// zip and Ethernet.
		for (int i=0; i<=255; i++) {
			crc32_table[i]=reflect(i, 8) << 24;
			for (int j = 0; j < 8; j++)
				crc32_table[i] = (crc32_table[i] << 1) ^ ((crc32_table[i] & (1 << 31)) != 0 ? 0x04C11DB7 : 0);
			crc32_table[i] = reflect(crc32_table[i], 32);
		}
	}
	
	/**
	 * Falls back to the platform default charset when the named one is unknown.
	 */
	public int getCrc(String str, String charset) {
		int iVal;
		
		try {
			iVal = getCrc(str.getBytes(charset));
		} catch (UnsupportedEncodingException ex) {
			iVal = getCrc(str.getBytes());
		}
		
		return iVal;
	}
	
	/**
	 * CRC32 update
	 * @param b byte array
	 * @return crc32 value as int
	 */
	public int getCrc(byte[] b) {
		// Starts at all ones and is inverted at the end, giving the standard CRC-32; an empty
		// array returns 0.
		int crc=0xFFFFFFFF;
		int i=0;
		int nLen=b.length;
		
		while (--nLen>=0) {
			try {
				// The unsigned shift with mask keeps the high byte zero, so one table lookup
				// handles each byte.
				crc = ((crc >>> 8) & 0x00FFFFFF) ^ crc32_table[(crc & 0xFF) ^ (b[i++] & 0xFF)];
			} catch (Exception e) {
				System.out.println(e.getMessage());
			}
		}
		
		return ~crc;
	}
	
	/**
	 * Create string hexadecimal crc32
	 * @param b byte array
	 * @return crc32 value as string
	 */
	public String getHexCrc(byte[] b) {
		StringBuffer sb=new StringBuffer();
		int crc=getCrc(b);
		intToHex(crc,sb);
		return sb.toString().toUpperCase();
	}

	public String getHexCrc(String pBuffer, String pCharset) {
		StringBuffer sb=new StringBuffer();
		int crc=getCrc(pBuffer, pCharset);
		intToHex(crc,sb);
		return sb.toString().toUpperCase();
	}

	/**
	 * CRC32 to hexadecimal string 
	 * @param crc crc32 value
	 * @param sb string buffer to return as hex 
	 */
	public static void intToHex(int crc,StringBuffer sb) {
		// Writes exactly eight digits, most significant first, so leading zeros are kept, e.g.
		// 0x0000ABCD becomes "0000ABCD".
		for (int i=0;i<8;i++)
			sb.append(intToChar((crc>>>28-i*4)&0xF));
	}

	/**
	 * Number to hex char
	 */
	public static char intToChar(int b) {
		// Values 10 to 35 map to letters a to z; anything out of range gives char 0.
		if (b<=9)
			return b<0 ? 0 : (char)(b+48);
		else
			return b>=36 ? 0 : (char)(b-10+97);
	}

	/**
	 * Invert bits
	 * @param reg input field
	 * @param len number of bits
	 * @return result field
	 */
	private int reflect(int reg, int len) {
		// Reverses the low len bits, e.g. reflect(1, 8) is 0x80.
		int ref = 0;
		for (int i = 1; i < len + 1; i++) {
			if ((reg & 1) != 0)
				ref |= (1 << (len - i));
			reg = reg >>> 1;
		}
		return ref;
	}
}
