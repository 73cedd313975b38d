package com.app.barcode.core.symbology.ean;

import com.calnodor.rules.RuleTokenizer;
import com.a.a.a.b.BarElement;
import com.syderix.writer.core.symbology.util.BitPacker;

/**
 * This class implements a 2-digit add-on supplemental the EAN13 base symbol
 */
public class Ean13AddOn2Writer extends Ean13Writer
{

	// ----------------- Member Variables and Initialization ----------------------------------------
	private static int baseLength  = 12;
	/**
	 * This must match the two-digit encoder; encodeTwoDigit reads exactly two characters.
	 */
	private static int addOnLength  = 2;

	/**
	 * Constructs an instance of <code>Ean13AddOn2Writer</code> using set metrics
	 */
	public Ean13AddOn2Writer()
	{
		symbologyId = 11;
		requiresAddOn = true;
	}
	
	/**
	 * Returns the base of the symbol with out the add on value
	 * 
	 * @param value the whole value presented
	 */
	public String truncateToBase(String value, int minLength)
	{
		// minLength is ignored. value must have at least 12 characters, or substring throws.
		return value.substring(0, baseLength);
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
		// The input is valid only as 12 digits, then the separator token at position 12, then 2
		// digits, for 15 entries. The separator stays in the returned array.
		if( length == baseLength + 1 + addOnLength && tokens[baseLength] == 2752513 )
		{
			int[] temp = new int[baseLength + 1 + addOnLength];
			System.arraycopy(tokens, 0, temp, 0, temp.length);
			return temp;
		}
		return null;
	}

	/**
	 * Encodes the 2-digit add-on
	 */
	@Override
	public BarElement[] encodeAddOn(int[] value, int minLength)
	{
		// value must already hold only the add-on digits. Any extra character changes the length
		// passed to computeLength.
		String pack = BitPacker.pack(value);
		return encodeTwoDigit(pack);
	}
}
