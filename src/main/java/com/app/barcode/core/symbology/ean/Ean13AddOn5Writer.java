package com.app.barcode.core.symbology.ean;

import com.calnodor.rules.RuleTokenizer;
import com.a.a.a.b.BarElement;
import com.syderix.writer.core.symbology.util.BitPacker;

/**
 * This class implements a 5-digit add-on supplemental the EAN13 base symbol
 */
public class Ean13AddOn5Writer extends Ean13Writer
{

	// ----------------- Member Variables and Initialization ----------------------------------------
	
	private static int baseLength  = 12;
	/**
	 * This must match the five-digit encoder; encodeFiveDigit reads exactly five characters.
	 */
	private static int addOnLength  = 5;
	/**
	 * Constructs an instance of <code>Ean13AddOn5Writer</code> using set metrics 
	 */
	public Ean13AddOn5Writer()
	{
		symbologyId = 12;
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
		// The input is valid only as 12 digits, then separator 2752514 at position 12, then 5
		// digits, for 18 entries. The separator stays in the returned array.
		if( length == baseLength + 1 + addOnLength && tokens[baseLength] == 2752514 )
		{
			int[] temp = new int[baseLength + 1 + addOnLength];
			System.arraycopy(tokens, 0, temp, 0, temp.length);
			return temp;
		}
		return null;
	}
	
	/**
	 * Encodes the 5-digit add-on
	 */
	@Override
	public BarElement[] encodeAddOn(int[] value, int minLength)
	{
		// value must hold only the five add-on digits. encodeFiveDigit reads charAt(0) to
		// charAt(4).
		String pack = BitPacker.pack(value);
		return encodeFiveDigit(pack);
	}

}
