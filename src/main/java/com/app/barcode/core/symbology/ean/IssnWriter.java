package com.app.barcode.core.symbology.ean;

import com.calnodor.rules.RuleTokenizer;
import com.a.a.a.b.TextItem;
import com.syderix.writer.core.symbology.AbstractSymbology;
import com.syderix.writer.core.symbology.util.BitPacker;

/**
 * The Encoding scheme for and ISSN Symbol.
 * 
 */
public class IssnWriter extends Ean13Writer
{
    private static final String prefixText;
    
	static
	{
		char[] chars = "Hq\u0014\f{".toCharArray();
		for (int curIndex = 0; curIndex < chars.length; curIndex++)
		{
			chars[curIndex] = (char)(chars[curIndex] ^ (curIndex % 5 != 0 ? (curIndex % 5 != 1 ? (curIndex % 5 != 2 ? (curIndex % 5 != 3 ? 91 : 66) : 86) : 34) : 1));
		}
		
		prefixText = String.valueOf(chars).intern();
	}
	
	private static int dataLength2  = 12;

	/**
	 * Constructs the instance of <code>IssnWriter</code> using set metrics. IssnWriter is a child class of
	 * Ean13Writer.
	 */
	public IssnWriter()
	{
		symbologyId = 13;
	}
	
	/**
	 * Returns the appropriate values of the data set accounting for length, metrics setup and data invalidation 
	 * 
	 * @param value the data points stored in an array of integer types
	 */
	@Override
	public int[] normalizeData(int[] value)
	{
		int[] temp = RuleTokenizer.filterPlainTokens(value);
		if(temp.length!=dataLength2)
			return null;
		
		// The input must hold 12 digits starting with 977 or 979. The prefix is checked as
		// character codes.
		if (temp[0]==(int)'9' && temp[1]==(int)'7' && (temp[2] == (int)'7' || temp[2] == (int)'9'))
			return temp;
		else
			return null;
	}

	/**
	 * Constructs the TextItem object that allows the Text to be printed on an image
	 * 
	 * @param value data to print as text
	 * @param addOn bool value whether add on data
	 */
	@Override
	public TextItem[] buildEanSymbols(int[] value, boolean addOn)
	{
		value = appendCheckDigit(value);
		String digits = BitPacker.pack(value);
		// The fourth item adds a dashed, grouped form of the full 13 digits above the symbol. The
		// other three match Ean13Writer.
		TextItem[] ti = new TextItem[4];

		ti[0] = new TextItem();
		ti[0].text = digits.substring(1, 7);
		ti[0].startIndex = startGuard.length;
		ti[0].endIndex = ti[0].startIndex + 6 * charModuleCount;
		ti[0].offsetX = 0;
		ti[0].offsetY = textOffsetY;
		
		ti[1] = new TextItem();
		ti[1].text = digits.substring(7, 13);
		ti[1].startIndex = startGuard.length + 6 * charModuleCount + middleGuard.length;
		ti[1].endIndex = ti[1].startIndex + 6 * charModuleCount;
		ti[1].offsetX = 0;
		ti[1].offsetY = textOffsetY;
		
		ti[2] = new TextItem();
		ti[2].text = digits.substring(0, 1);
		ti[2].startIndex = 0;
		ti[2].endIndex = startGuard.length;
		ti[2].position = TextItem.POS_LEFT_OF;
		ti[2].offsetX = 2;
		ti[2].offsetY = textOffsetY;
		
		ti[3] = new TextItem();
		// The groups are 3-1-6-2-1 digits of the 13-character value.
		String t = prefixText + digits.substring(0, 3) + "-";
		t += digits.substring(3, 4) + "-";
		t += digits.substring(4, 10) + "-";
		t += digits.substring(10, 12) + "-";
		t += digits.substring(12, 13);
		ti[3].text = t;
		ti[3].position = TextItem.POS_ABOVE;
		ti[3].offsetX = 0;
		ti[3].offsetY = 0;
		// kind 1 marks this item apart from the digit labels.
		ti[3].kind = 1;
		
		if (loopBreakFlag != 0)
			AbstractSymbology.counter++;
		
		return ti;
	}
}
