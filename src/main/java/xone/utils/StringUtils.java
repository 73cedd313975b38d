/*
 * Static helpers for text: null-safe checks for emptiness and equality, conversion of objects into
 * strings, booleans, colors, calendars and byte arrays, and copying of strings into byte buffers
 * or streams. Most byte routines narrow each char to a single byte, filling fixed-width,
 * NUL-terminated or length-prefixed layouts, while the readers stop at the first zero byte or
 * char. The methods keep no per-call state; the one shared object is the number formatter that a
 * static initializer sets up once for SafeToString. Several helpers build on each other:
 * SafeToString feeds CopyAsBytes and UnsafeParseBoolValue, and Split feeds SafeAddToken.
 */
package xone.utils;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jaltemex.common.LittleEndianDataOutputStream;
import com.pelvera.android.utils.Utils;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("unused")
public class StringUtils {
	public static boolean USE_UTF8_DATABASE = false;

	public static final String XONE_EMPTY_STRING = "##XONE_EMPTY_STRING##";
	public static final String XONE_METHOD_DEFAULT = "##xoneMethodDefault##";

    /**
     * Private so the class serves only as a holder of static methods and cannot be instantiated.
     */
    private StringUtils() {
    }

	public static String ReadFromBytes(byte[] byBuffer) {
		return ReadFromBytes(byBuffer, -1);
	}

	/**
	 * Stops at the first zero byte or after nMaxLength bytes, whichever comes first; a nMaxLength
	 * of zero or less means the whole buffer. The bytes kept are decoded with the platform default
	 * charset.
	 */
	private static String ReadFromBytes(byte[] byBuffer, int nMaxLength) {
		if (nMaxLength <= 0) {
			nMaxLength = byBuffer.length;
		}

		int i;
		for(i = 0; i < nMaxLength; i++)
			if (byBuffer[i] == '\0')
				break;

		return new String(byBuffer, 0, i);
	}
    
	/**
	 * Reads a NUL-terminated run starting at nOffset. The scan also stops at the end of the
	 * buffer, so a nMaxLength larger than what is left is cut short instead of overrunning.
	 */
	public static String ReadFromBytes(byte[] byBuffer, int nOffset, int nMaxLength) {
		if (nMaxLength <= 0) {
			nMaxLength = byBuffer.length - nOffset;
		}

		int i;
		
		int nLen = 0;
		for(i = 0; i < nMaxLength; i++) {
			if (i + nOffset >= byBuffer.length)
				break;

			if (byBuffer[i+nOffset] == '\0')
				break;
			nLen++;
		}
		
		if (nLen == 0) {
    		return "";
		}
		
		// Each byte is cast straight to a char rather than decoded through a charset.
		char[] szValue = new char[nLen];
		
		for(i = 0; i < szValue.length; i++) {
			if (byBuffer[i + nOffset] == '\0')
				break;
			szValue[i] = (char)byBuffer[i + nOffset];
		}

		return new String(szValue);
	} 
	
	/**
	 * Appends chars until the first '\0' or the end of the array, so a zero-padded char buffer
	 * yields only its text.
	 */
	public static String ReadFromChars(char[] szValue) {
		String sBuilder = "";
	
		for(int i = 0; i < szValue.length; i++) {
			char c = szValue[i];
			if (c == '\0')
				break;
			sBuilder += c;
		}
		
		return sBuilder;
	}
	
	/**
	 * A null or empty argument list counts as "some string is empty", so this returns true when
	 * there is nothing to check.
	 */
	public static boolean IsAnyStringEmpty(CharSequence... args) {
    	if(args == null)
    		return true;

    	if (args.length <= 0)
    		return true;

    	for(CharSequence sParam : args) {
    		if (TextUtils.isEmpty(sParam))
    			return true;
    	}

    	return false;
    }
    
	/**
	 * The opposite convention: with no arguments at all there is nothing non-empty, so the result
	 * is false.
	 */
	public static boolean IsAnyStringNotEmpty(CharSequence... args) {
    	if(args == null)
    		return false;

    	if (args.length <= 0)
    		return false;

		for (CharSequence sParam : args) {
			if (!TextUtils.isEmpty(sParam))
				return true;
		}

		return false;
	}    
	
	public static boolean IsAnyStringEquals(CharSequence sToCompare, CharSequence...args) {
    	return IsAnyStringEquals(sToCompare, false, args);
    }

    public static boolean IsAnyStringEqualsIgnoreCase(CharSequence sToCompare, CharSequence...args) {
    	return IsAnyStringEquals(sToCompare, true, args);
    }

    /**
     * When sToCompare is null, the result is true only if there are no candidates at all. A null
     * target therefore never matches a non-empty list.
     */
    public static boolean IsAnyStringEquals(CharSequence sToCompare, boolean bIgnoreCase, CharSequence...args) {
    	if (sToCompare == null)
    		return (args == null || args.length <= 0);
    
    	for(CharSequence sParam : args) {
    		if(bIgnoreCase) {
    			if(sToCompare.toString().compareToIgnoreCase(sParam.toString()) == 0)
    				return true;
    		} else {
    			if(sToCompare.toString().compareTo(sParam.toString()) == 0)
        				return true;
    		}
    	}

    	return false;
    }    

    /**
     * Walks the set instead of calling contains so that the ignore-case comparison can apply to
     * each entry.
     */
    public static boolean IsAnyStringEquals(CharSequence sToCompare, boolean bIgnoreCase, HashSet<String> hsStrings) {
    	if (sToCompare == null)
    		return (hsStrings == null || hsStrings.size() <= 0);
    
    	for(String sParam : hsStrings) {
    		if(bIgnoreCase) {
    			if(sToCompare.toString().compareToIgnoreCase(sParam) == 0)
    				return true;
    		} else {
    			if(sToCompare.toString().compareTo(sParam) == 0)
        				return true;
    		}
    	}
    
    	return false;
    }  
    
    public static boolean IsEmptyString(CharSequence sStr) {
    	return TextUtils.isEmpty(sStr);
    }

	public static String getString(String sParam, String sDefault) {
		if (TextUtils.isEmpty(sParam))
			return sDefault;
		
		return sParam;
	}

	/**
	 * Writes one byte per char, keeping only the low 8 bits, so chars above 0xFF lose their high
	 * bits. Returns how many bytes were written, which is cut short when the buffer ends before
	 * the string does.
	 */
	public static int CopyAsBytes(String s, byte[] szBuffer, int offset) {
		if(IsEmptyString(s))
			return 0;
		
		int nCnt = 0;
		for(int i = 0; i < s.length(); i++) {
			if(i + offset >= szBuffer.length)
				break;
		
			szBuffer[i + offset] = (byte)s.charAt(i);
			nCnt++;
		}
		     
		return nCnt;     		
	}
	
	/**
	 * Same narrowing as the buffer overload, written to the stream one byte per call; returns the
	 * char count.
	 */
	public static int CopyAsBytes(String s, OutputStream outputStream) throws IOException {
		if (IsEmptyString(s))
			return 0;

		int nCnt = 0;
		for (int i = 0; i < s.length(); i++) {
			outputStream.write((byte) s.charAt(i));
			nCnt++;
		}
		return nCnt;
	}

	/**
	 * Unlike the other overloads, this one encodes through a charset, so the returned byte count
	 * can exceed the char count for multi-byte encodings. A null charset falls back to the
	 * platform default.
	 */
	public static int CopyAsBytes(Object sValue, OutputStream outputStream, Charset charset) throws IOException {
		if (sValue == null)
			return 0;

		byte[] buffer;

		String sStr = SafeToString(sValue, "");

		if (charset == null)
			buffer = sStr.getBytes();
		else {
			// String.getBytes(Charset) arrived in API 9, so older devices pass the charset by
			// name.
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD)
				buffer = sStr.getBytes(charset.name());
			else
				buffer = sStr.getBytes(charset);
		}

		int nLen = buffer.length;
		outputStream.write(buffer, 0, nLen);
		return nLen;
	}

	/**
	 * Fills exactly nFixedLength slots: the string's chars first, then zero bytes. Example: "ab"
	 * with length 4 writes 'a','b',0,0 and returns 4. An empty or null string writes nFixedLength
	 * zeros.
	 */
	public static int CopyAsBytesFixed(String s, byte[] szBuffer, int offset, int nFixedLength) {
		if (IsEmptyString(s)) {
			int i;
			for (i = 0; i < nFixedLength; i++) {
				szBuffer[i + offset] = (byte)0;
			}
			return i;
		}

		int nCnt = 0;
		int i;
		// Stops at the end of the buffer, so the count returned can be smaller than nFixedLength.
		for (i = 0; i < nFixedLength; i++) {
			if (i + offset >= szBuffer.length)
				break;

			if (i < s.length()) {
				szBuffer[i + offset] = (byte)s.charAt(i);
			} else {
				szBuffer[i + offset] = (byte)0;
			}
			nCnt++;
		}
		     
		return nCnt;
	}
	
	public static String EscapeString(String unescaped){
		 // Only these six characters are percent-encoded; every other char, including non-ASCII,
		 // is copied as is.
		 char[] escaped = new char[]{'+', '%', '&', '?','=', ' '};
		 try{
			 String buffer = "";
			 for(int i = 0; i < unescaped.length(); i++)
			 {
				 char uc = unescaped.charAt(i);
				 boolean needsEscaping = false;
				 for(int j = 0; j < escaped.length; j++)
				 {
					 if(uc == escaped[j])
					 {
						 needsEscaping = true;
						 break;
					 }
				 }
				 
				 if(needsEscaping)
				 {
					// Writes the hex code with a '%' prefix. Example: a space becomes "%20".
					String tmp = "%" + String.format("%02X",(int)uc);
					buffer += tmp;
					
				 }
				 else
				 {
					 buffer += uc;
				 }
			 }
			return buffer;
		 }
		 catch (Exception e) {
	    	 return unescaped;
		 }
	}
	
	/**
	 * Verifica se o campo está na expectativa de uma fórmula no sentido que o usuário
	 * está querendo interpretar como uma expressão e não necessariamente uma string.
	 *  
	 * @param sFormula
	 * @return
	 */

	public static boolean IsFormula(String sFormula) {
		// A value wrapped in single quotes and longer than two chars is treated as a literal. Any
		// other value is a formula as soon as it holds +, -, / or *, so "'1+2'" is not a formula
		// while "1+2" and "a-b" are.
		if(IsEmptyString(sFormula))
			return false;

		if(sFormula.length() > 2 && sFormula.charAt(0) == '\'' && sFormula.charAt(sFormula.length()-1) == '\'') {
			return false;
		}

		return (sFormula.contains("+") || sFormula.contains("-") || sFormula.contains("/") || sFormula.contains("*"));
	}
	
	/**
	 * Day-first layout in the default locale and time zone, unlike the year-first layout that
	 * SafeToString uses for dates.
	 */
	public static String GetCurrentDateString() {
		return new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date());
	}

	/**
	 * A literal replacement, not a regex. An empty old pattern returns the input unchanged instead
	 * of letting String.replace insert the new text between every char.
	 */
	public static String Replace(String aInput, String aOldPattern, String aNewPattern){
		if (TextUtils.isEmpty(aInput))
			return aInput;
		
		if (TextUtils.isEmpty(aOldPattern))
			return aInput;

		return aInput.replace(aOldPattern, aNewPattern); 
	}
	
	/**
	 * A negative nTotal makes the array allocation throw NegativeArraySizeException.
	 */
	@NonNull
    public static String Repeat(char chr, int nTotal) {
        char[] buffer = new char[nTotal];
		Arrays.fill(buffer, chr);
		return new String(buffer);
	}	
	
	public static int SafeToColor(String sValue) {
		return SafeToColor(sValue, Color.BLACK);
	}
	
	/**
	 * The value is trimmed, and when it holds a comma after the first char only the part before
	 * the first comma is parsed. Example: "#FF0000,#00FF00" yields the color for "#FF0000".
	 * Anything Color.parseColor rejects yields nDefaultValue, which is black in the one-argument
	 * form.
	 */
	public static int SafeToColor(String sValue, int nDefaultValue) {
		if (TextUtils.isEmpty(sValue))
			return nDefaultValue;
		
		try {
			sValue = sValue.trim();
			if (sValue.indexOf(',') > 0)
				return Color.parseColor(sValue.split(",")[0]);
			else
				return Color.parseColor(sValue);
		} catch (Exception ex) {
			return nDefaultValue;
		}
	}
	
	public static String SafeToString(Object obj) {
		return SafeToString(obj, "");
	}	

	/**
	 * Pattern "0" with English symbols always prints '.' as the decimal separator and never uses
	 * exponent notation.
	 */
	private static final DecimalFormat doubleFormatter = new DecimalFormat("0",new DecimalFormatSymbols(Locale.ENGLISH));

	static{
		doubleFormatter.setMaximumFractionDigits(340); //340 = DecimalFormat.DOUBLE_FRACTION_DIGITS
		// With up to 340 digits on each side, any double can be written out in full instead of
		// being cut short.
		doubleFormatter.setMaximumIntegerDigits(340);
	}

	/**
	 * Empty strings and empty String.valueOf results are replaced by sDefaultValue; an empty
	 * Object[] still yields "". Any exception thrown while converting yields sDefaultValue.
	 */
	public static String SafeToString(Object obj, String sDefaultValue) {
		if (obj == null)
			return sDefaultValue;

		try {
			if(obj instanceof CharSequence) {	            
				if (TextUtils.isEmpty((CharSequence)obj))
					return sDefaultValue;
				else
					return obj.toString();
			} else if (obj instanceof Calendar) {
				// Calendars and Dates share the year-first layout in the default time zone.
				return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(((Calendar)obj).getTime().getTime());
			} else if (obj instanceof Date) {
				return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(((Date)obj).getTime()); 
			} else if (obj instanceof Double) {
				// Example: 1.0E10 gives "10000000000", 1.0 gives "1", and 0.5 gives "0.5".
				return doubleFormatter.format((Double)obj);
			} else if(obj instanceof Object[]) {
				// Array items are joined with CRLF; a null item appends the text "null", as
				// StringBuilder.append does.
				StringBuilder sbResult = new StringBuilder();

				try {
					Object[] colItens = (Object[])obj;

					for(Object aItem : colItens) {
						if(sbResult.length() > 0)
							sbResult.append("\r\n");

						sbResult.append(aItem);
					}	            		
				} catch(Exception ex) {
					ex.printStackTrace();
				}

				return sbResult.toString();            
			} else {
				String sValue = String.valueOf(obj);

				if(TextUtils.isEmpty(sValue))
					return sDefaultValue;
				else 
					return sValue;
	        }
		} catch (Exception ex) {
			return sDefaultValue;
		}
	}
	
	/**
	 * Returns szDef as a String, or null, both when the index is outside the array and when the
	 * element there is null. Otherwise it returns the element's own toString.
	 */
	@Nullable
	public static String SafeToString(@Nullable Object[] arr, int nIdx, @Nullable CharSequence szDef) {
		if (arr == null || nIdx < 0 || nIdx >= arr.length) {
			return szDef == null ? null : szDef.toString();
		}

		Object oValue = arr[nIdx];

		// NPE protection
		if(oValue == null) {
			if(szDef == null) {
				return null;
			} else {
				return szDef.toString();
			}
		} else {
			return oValue.toString();
		}
	}

	/**
	 * "true" and "yes" match in any case, while the numeric forms must be exactly "1", "-1" or
	 * "0". Anything else, such as "2" or " true" with a space, gives bDefaultValue.
	 */
	public static boolean ParseBoolValue(String strValue, boolean bDefaultValue) {
		if(IsEmptyString(strValue))
			return bDefaultValue;

		if (strValue.equalsIgnoreCase("true") || strValue.equalsIgnoreCase("yes") || strValue.equals("1") || strValue.equals("-1")) {
			return true;
		}
		
		if (strValue.equalsIgnoreCase("false") || strValue.equalsIgnoreCase("no") || strValue.equals("0")) {
			return false;
		}

		return bDefaultValue;
	}
	
	/**
	 *   
	 * Retorna o valor booleano representado pelo objeto fornecido, 
	 * enquanto não suportar valores nulo ou ausentes.
	 * 
	 * @param value - O valor a ser interpretado.
	 * 
	 * @return - Valor booleano repesentado pelo objeto especificado.
	 */	
	
	public static boolean UnsafeParseBoolValue(Object value) {
		// A Boolean is returned directly. Any other object is turned into text first, and if that
		// text comes out empty the String overload throws IllegalArgumentException.
		if (value == null)
			throw new NullPointerException("value == null");
		
		if (value instanceof Boolean)
			return (Boolean)value;
		
		return UnsafeParseBoolValue(SafeToString(value));
	}
	
	/**
	 * 
	 * Retorna o valor booleano reperesentado pelo objeto fornecido.
	 * 
	 * @param sValue - String representando o valor
	 * 
	 * @return - Retorna um valor booleano respresentado pela <paramref name="sValue"/>, 
	 * caso tenha todos valores possiveis representando uma String vazia ou nula 
	 * então é lançado um IllegalArgumentException.
	 * 
	 */
	
	public static boolean UnsafeParseBoolValue(String sValue) {
		// Accepts the same spellings as ParseBoolValue, but throws instead of falling back to a
		// default.
		if (TextUtils.isEmpty(sValue))
			throw new IllegalArgumentException("sValue == null");
		
		if (sValue.equalsIgnoreCase("true") || sValue.equalsIgnoreCase("yes") || sValue.equals("1") || sValue.equals("-1")) {
			return true;
		}
		
		if (sValue.equalsIgnoreCase("false") || sValue.equalsIgnoreCase("no") || sValue.equals("0")) {
			return false;
		}

		throw new IllegalArgumentException("Invalid value: " + sValue);
	}	
	
	/**
	 * Only the ASCII digits 0 to 9 count; the digits of other scripts that Character.isDigit
	 * accepts are rejected.
	 */
	public static boolean IsDigit(char chr) {
		return ("0123456789".indexOf(chr) != -1);
	}

	/**
	 * True when the first character after the spaces at nPos is a comparison sign (=, < or >), as
	 * the WHERE scans of the remote statements ask when a column is waiting for its operator.
	 */
	public static boolean IsOperatorNext(String sText, int nPos) {
		// Only plain spaces are skipped, not tabs. Reaching the end of the text gives false.
		while (nPos < sText.length() && sText.charAt(nPos) == ' ') {
			nPos++;
		}
		return nPos < sText.length() && "=<>".indexOf(sText.charAt(nPos)) != -1;
	}
	
	/**
	 * Keeps empty fields, unlike String.split. Examples: "a,,b" gives ["a","","b"], "a," gives
	 * ["a",""], and "" gives [""]. If anything throws, such as on a null input, the result is a
	 * single element holding the exception text.
	 */
	public static String[] Split(String input, char chrSplitter) {
		try {
			Vector<String> node = new Vector<String>();

			int oldPos = 0;
			int pos = input.indexOf(chrSplitter);
			while(pos != -1) {
				node.addElement(input.substring(oldPos,pos));
				oldPos = pos + 1;
				pos = input.indexOf(chrSplitter,oldPos);
			}
			node.addElement(input.substring(oldPos,input.length()));

			String[] result = new String[node.size()];
			node.copyInto(result);
			return result;
		} catch(Exception e) {
			return new String[]{e.toString()};
		}
	}
	
	/**
	 * Utilizar método <see cref="ParseDateString"/>
	 * @param context
	 * @param sValue
	 * @return
	 * @throws Exception
	 */		
	public static Calendar ParseDateString(Context context, String sValue) throws Exception {
		// Passes FMT_DATE as the date type.
		return ParseDateString(context, sValue, StringUtils.FMT_DATE);
	}
	
	/**
		sValue deverá conter uma data no formato DD-MM-YYYY ou YYYY-MM-DD		
	**/	
    
    public static Calendar ParseDateString(Context context, String sValue, int nDateType) throws Exception {
    	// A null input gives null rather than an exception.
    	if(sValue == null)
    		return null;

    	sValue = sValue.trim();
    	
    	// The separator starts as '-'. It becomes '/' when no '-' appears after the first char,
    	// and '.' whenever a '.' appears after the first char, overriding both.
    	String strPattern = "-";
    	int offset = 0;

    	{
	    	offset = sValue.indexOf("-");
	    	if(offset <= 0)
		    	strPattern = "/";		    	
		    	
		    offset = sValue.indexOf(".");
		    if(offset > 0)
		    	strPattern = ".";
    	}	    	

		// A separator at index 4 means a four-digit year comes first, as in "yyyy/MM/dd". Any
		// other position hands the text to Utils.getCalendarFromLocale.
		int iYear = sValue.indexOf(strPattern);
		int iTime = sValue.indexOf(' ');	
		int iHour = sValue.indexOf(':');
		
		// Append seconds when only hours and minutes are given
		if(sValue.indexOf(':', iHour + 1) == -1 && iHour > 0)
			sValue += ":00";		
		
		// A space anywhere selects the pattern with time. The ":00" appended above makes a time
		// given as hours and minutes, such as "10:30", fit the HH:mm:ss part.
		if (iYear == 4) {
			SimpleDateFormat sdf = null;

			if (iTime > 0)
			{
				sdf = new SimpleDateFormat("yyyy" + strPattern + "MM" + strPattern + "dd HH:mm:ss");
			} else
			{
				sdf = new SimpleDateFormat("yyyy" + strPattern + "MM" + strPattern + "dd");        	
			}

			Calendar c = Calendar.getInstance();
			c.setTime(sdf.parse(sValue));
			return c;
		} else {
			return Utils.getCalendarFromLocale(context, sValue);
		}	    
    }

	public static int CountChars(String s, char chSeek) {
		int nCount = 0;
		for(int i = 0; i < s.length(); i++) 
			nCount += s.charAt(i) == chSeek ? 1 : 0;

		return nCount;
	}   
        
	/**
	 * Date-type codes for the nDateType parameter of ParseDateString.
	 */
	public static final int FMT_DATE_TIME = 4;
	public static final int FMT_DATE = 5;
	public static final int FMT_TIME = 6;
	
	/**
	 * Mover para outro lugar
	 * @param sDateFormat
	 * @return
	 */
	
	public static String NormalizeDateMask(@NonNull String sDateFormat) {
		// Lowercasing first makes "MM" and "mm" reduce alike. Example: "dd/MM/yyyy" becomes "dmy".
		// A '-' separator stays in place, so "dd-MM-yyyy" becomes "d-m-y".
		sDateFormat = sDateFormat.toLowerCase();
		
		if(sDateFormat.contains("/"))
			sDateFormat = Replace(sDateFormat,"/","");
		sDateFormat = Replace(sDateFormat,"dd","d");
		sDateFormat = Replace(sDateFormat,"mm","m");
		// "yyyy" has to be handled before "yy"; otherwise a four-digit year would shrink to "yy"
		// and go no further.
		sDateFormat = Replace(sDateFormat,"yyyy","y");
		sDateFormat = Replace(sDateFormat,"yy","y");
		sDateFormat = Replace(sDateFormat," ","");
		return sDateFormat.trim();  
		
	}
	
	/**
	 * Layout: an int holding the char count, one narrowed byte per char, then a zero byte. The
	 * return value counts the int as 4 bytes. Example: "abc" gives 4+3+1 = 8, and an empty or null
	 * string gives 5.
	 */
	public static int SerializeString(String str, LittleEndianDataOutputStream out) throws IOException {
		int nSz = 0;
		
		if (!IsEmptyString(str))
			nSz = str.length();

		out.writeInt(nSz);
		
		int nWrittenBytes = 4;
		
		if (nSz > 0) {
			char[] arrOut = str.toCharArray();
			for (int k = 0; k<arrOut.length;k++)
				out.writeByte((byte)arrOut[k]);
			nWrittenBytes += arrOut.length;
		}			
		
		// Null-terminated		
		out.writeByte((byte)0);
		nWrittenBytes += 1;
		
		return nWrittenBytes;		
	}
	
	/**
	 * The token is added only if no comma-separated entry equals it exactly. Example: "a,b" plus
	 * "c" gives "a,b,c", while "a,b" plus "b" is returned unchanged. An empty str returns the
	 * token on its own.
	 */
	public static String SafeAddToken(String str, String sToken) {
		if (IsEmptyString(str))
			return sToken;
		
		String[] szArr = Split(str, ',');
		
		// Testa se o label está contendo no campo label principal...
		for (String sToCompare : szArr) {
			if (sToCompare.equals(sToken)) {
				return str;
			}
		}
		
		return String.format("%s,%s", str, sToken);
	}
	
	/**
	 * Null and "" count as equal here.
	 */
	public static boolean StringsAreEqual(String s1, String s2) {
		if (IsEmptyString(s1))
			s1 = "";
		
		if (IsEmptyString(s2))
			s2 = "";
			
		return s1.equals(s2);
	}
	
	/**
	 * Deletes every occurrence of each char in strPattern. Example: "a-b.c" with "-." gives "abc".
	 */
	public static String removeChars(String strText, String strPattern) {
		if(IsEmptyString(strText)) 
			return strText;

		if(IsEmptyString(strPattern)) 
			return strText;

		char[] arrChars = strPattern.toCharArray();

		for(char chVal : arrChars) 
			strText = strText.replace(String.valueOf(chVal).intern(),"");

		return strText;
	}

	/**
	 * Remove all chars that strFirst repeats in the beginning of strValue 
	 * @param strValue
	 * @param strFirst
	 * @return
	 */
	public static String TrimFirstString(@NonNull CharSequence strValue, @NonNull CharSequence strFirst) {
		// Delegates to the String overload after converting both arguments.
		return TrimFirstString(strValue.toString(), strFirst.toString());
	}
	
	/**
	 * Remove all chars that strFirst repeats in the beginning of strValue 
	 * @param strValue
	 * @param strFirst
	 * @return
	 */
	public static String TrimFirstString(@NonNull String strValue, @NonNull String strFirst) {
		// Drops one leading char per pass for as long as the value still starts with strFirst.
		// Example: "000123" with "0" gives "123".
		while (strValue.startsWith(strFirst) && strValue.length() > 0)
			strValue = strValue.substring(1);
		return strValue;
	}

	/**
	 * Returns null for null input. Otherwise each byte becomes two uppercase hex digits.
	 */
	@Nullable
	public static String getHexStringFromByteArray(@Nullable byte[] byts){
		if (byts == null){ return null;}
		StringBuilder r = new StringBuilder(byts.length*2);
		for (byte b : byts) {
			// Masking with 0xF0 before shifting keeps a negative byte from sign-extending.
			// Example: 0xAF (-81) gives indices 10 and 15, which print as "AF".
			r.append(HEXES.charAt((b & 0xF0) >> 4)).append(HEXES.charAt((b & 0x0F)));
		}
		return r.toString();
	}

	/**
	 * Null or empty data gives "".
	 */
	public static String encodeHash(byte[] dados, String szEncoding) {

		if (dados == null || dados.length == 0)
			return "";
		// Only the exact spellings "hex" and "HEX" choose hex, in lower or upper case; an empty
		// encoding, "BASE64" in any case, and every other name, such as "Hex", go to
		// Base64.encodeBytes.
		if (TextUtils.isEmpty(szEncoding) || "BASE64".equalsIgnoreCase(szEncoding)) {
			return Base64.encodeBytes(dados);
		} else if ("hex".equals(szEncoding)) {
			return getHexStringFromByteArray(dados).toLowerCase();

		} else if ("HEX".equals(szEncoding)) {
			return getHexStringFromByteArray(dados).toUpperCase();
		}else {
			return Base64.encodeBytes(dados);
		}
	}

	/**
	 * Indexed by a nibble value from 0 to 15.
	 */
	final static String HEXES = "0123456789ABCDEF";

	/**
	 * Tries a long first, then a double, so forms such as "1e5", "NaN", "Infinity" and "1.5f" also
	 * count as numeric. A null input fails both parses and gives false.
	 */
	public static boolean IsNumericLiteral(@Nullable String string) {
		try {
			Long.parseLong(string);
			return true;
		} catch(NumberFormatException ex) {
			//Nothing to do...
		}
        try {
			Double.parseDouble(string);
			return true;
		} catch(NumberFormatException ex) {
        	//Nothing to do...
		} catch(Exception ex) {
        	//Nothing to do...
		}
		return false;
    }

	/**
	 * Passes null as the default value.
	 */
	public static String getSafeStringFromBundle(Bundle mBundle, String szKey) {
        return getSafeStringFromBundle(mBundle, szKey, null);
    }

	public static String getSafeStringFromBundle(Bundle mBundle,
                                                 String szKey, String szDefValue) {
    	// The default applies only when the bundle is null, the key is empty, or the key is
    	// absent. A key that is present but holds a non-String value returns null from
    	// Bundle.getString rather than the default.
    	if (mBundle == null || TextUtils.isEmpty(szKey) || !mBundle.containsKey(szKey))
    		return szDefValue;
    	return mBundle.getString(szKey);
    }

	/**
	 * Lowercasing both strings with Locale.US keeps the comparison free of locale-specific case
	 * rules.
	 */
	public static boolean StartsWithIgnoreCase(String str, String subStr) {
		return str.toLowerCase(Locale.US).startsWith(subStr.toLowerCase(Locale.US));
	}

	public static int IndexOfIgnoreCase(String str, String pattern) {
		return str.toLowerCase(Locale.US).indexOf(pattern.toLowerCase(Locale.US));
	}

	/**
	 * The index found in the lowercased copy is applied to the original string. Example: ("Hello
	 * World", "WORLD", "There") finds index 6, cuts at 11, and gives "Hello There".
	 */
	public static String ReplaceFirstIgnoreCase(String str, String strSubStr, String strNewSubStr) {
		int i = IndexOfIgnoreCase(str, strSubStr);
		if (i == -1)
			return str;

		int nFinal = strSubStr.length()+i;
		return str.substring(0, i)+strNewSubStr+str.substring(nFinal);
	}

	/**
	 *
	 * @param sValue Valor a ser convertido
	 * @param absMaxOrMin Valor de retorno caso ocorra erro ao converter
	 * @param nLength Tamanho máximo do array de retorno
	 * @return
	 */

	public static byte[] SafeToByteArray(String sValue, byte[] absMaxOrMin, int nLength) {
		try {
			if (TextUtils.isEmpty(sValue))
					return absMaxOrMin;

			// Each comma-separated token is parsed as an int and cast to a byte, keeping only the
			// low 8 bits, so "255" becomes -1. Tokens beyond nLength are ignored.
			String[] arrValues = sValue.split(",");

			byte[] arrBytes = new byte[nLength];

			for(int i = 0; i < arrValues.length && i < nLength; i++)
				arrBytes[i] = (byte)Integer.parseInt(arrValues[i]);

			// Copies the tail of absMaxOrMin into the positions after the parsed tokens. Example:
			// nLength 4, one token: copies 3 bytes from absMaxOrMin[1..3] into arrBytes[1..3].
			// Any exception, including a bad token or an out-of-range copy, yields the fallback.
			System.arraycopy(absMaxOrMin, Math.min(arrValues.length, nLength), arrBytes, Math.min(arrValues.length, nLength), nLength - Math.min(arrValues.length, nLength));

			return arrBytes;
		} catch(Exception ex) {
			return absMaxOrMin;
		}
	}

	/**
	 * Compiles the regex on every call; callers that repeat a pattern can pass a precompiled
	 * Pattern to the other overload.
	 */
	public static void replaceAll(StringBuilder input, String regex, String replacement) {
		Pattern pattern = Pattern.compile(regex);
		replaceAll(input, pattern, replacement);
	}

	/**
	 * The replacement is inserted literally by StringBuilder.replace, so "$1" group references are
	 * not expanded.
	 */
	public static void replaceAll(@NonNull StringBuilder input, @NonNull Pattern pattern, @NonNull String replacement) {
		Matcher m = pattern.matcher(input);
		int startIndex = 0;
		while(m.find(startIndex)) {
			input.replace(m.start(), m.end(), replacement);
			// Resuming after the inserted text stops the replacement from being matched again.
			// Example: input "aaa", pattern "a", replacement "bb" gives "bbbbbb" in three steps
			// instead of looping forever.
			startIndex = m.start() + replacement.length();
		}
	}

	/**
	 * Corrige a exceção 'ArrayStoreException'
	 * ao converter de Object[] para String[]
	 * @param arrObj Array de objetos
	 * @return Retorna array de String
	 */
	public static String[] convertObjectArray(Object[] arrObj) {
		// Builds a new String[] instead of casting the Object[] array. Each element must be a
		// String or null for the copy to succeed. Arrays.copyOf with a target type needs API 9, so
		// older devices go through List.toArray.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			return Arrays.copyOf(arrObj, arrObj.length, String[].class);
		} else {
			return Arrays.asList(arrObj).toArray(new String[]{});
		}
	}
}
