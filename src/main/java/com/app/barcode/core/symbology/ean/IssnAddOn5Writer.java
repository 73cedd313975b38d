package com.app.barcode.core.symbology.ean;

import com.calnodor.rules.RuleTokenizer;
import com.a.a.a.b.BarElement;
import com.syderix.writer.core.symbology.util.BitPacker;

/**
 * Encoding of ISSN Symbols
 */
public class IssnAddOn5Writer extends IssnWriter 
{
	private static int baseLength  = 12;
	private static int addOnLength  = 5;

	/**
	 * Constructs the instance of <code>IssnAddOn5Writer</code> using set metrics. This is a child class of
	 * IssnWriter
	 */
	public IssnAddOn5Writer() 
	{
		// This id replaces 13, which IssnWriter set earlier.
		symbologyId = 14;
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
		// 2752514 is the token that separates the base digits from the add-on
		int[] tokens = RuleTokenizer.filterTokensKeeping(value, 2752514);
		int length = tokens.length;
		// The input must be 18 entries with separator 2752514 at index 12.
		if( length == baseLength + 1 + addOnLength && tokens[baseLength] == 2752514 )
		{
			// block to assure first three digits of ISSN format are present in start of the data packet
			int first = tokens[0];
            // The base must begin with 977 or 979. Otherwise the input returns null.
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
	 * Encodes the 5-digit add-on
	 */
	@Override
	public BarElement[] encodeAddOn(int[] value, int minLength) 
	{
		String pack = BitPacker.pack(value);
		return encodeFiveDigit(pack);
	}

}
