package com.app.barcode.core.symbology.ean;

import com.calnodor.rules.RuleTokenizer;
import com.a.a.a.b.BarElement;
import com.syderix.writer.core.symbology.util.BitPacker;

/**
 * Encoding of ISSN Symbols
 */
public class IssnAddOn2Writer extends IssnWriter 
{
	private static int baseLength  = 12;
	private static int addOnLength  = 2;

	/**
	 * Constructs the instance of <code>IssnAddOn2Writer</code> using set metrics. This is a child class of
	 * IssnWriter
	 */
	public IssnAddOn2Writer() 
	{
		// This id is the one set last, so it replaces 13 from IssnWriter.
		symbologyId = 46;
		requiresAddOn = true;
	}
	
	/**
	 * Returns the appropriate values of the data set accounting for length, metrics setup and data invalidation 
	 * 
	 * @param value the data points stored in an array of integer types
	 */
	@Override
	public final int[] normalizeData(int[] value)
	{
		// 2752513 is the token that separates the base digits from the add-on
		int[] tokens = RuleTokenizer.filterTokensKeeping(value, 2752513);
		int length = tokens.length;
		// The input must be 15 entries with the separator at index 12.
		if( length == baseLength + 1 + addOnLength && tokens[baseLength] == 2752513 )
		{
			// block to assure first three digits of ISSN format are present in start of the data packet
			int first = tokens[0];
            // The base must begin with 977 or 979. Otherwise the input returns null, even when the
            // length fits.
            if( first == (int)'9' )
			{
				int second = tokens[1];
				if( second == (int)'7' )
				{
    				int third = tokens[2];
    				if( third == (int)'7' || third == (int)'9' )
    				{
    					int[] temp = new int[baseLength+1+addOnLength];
    					System.arraycopy(tokens, 0, temp, 0, temp.length);
    					return temp;
    				}
				}
			}
		}
		return null;
	}
	
	/**
	 * Encodes the 2-digit add-on
	 */
	@Override
	public BarElement[] encodeAddOn(int[] value, int minLength) 
	{
		String pack = BitPacker.pack(value);
		return encodeTwoDigit(pack);
	}
}
