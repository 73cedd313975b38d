/*
 * Implements the built-in operators and functions of a VBScript-style interpreter on top of an
 * IScriptRuntime. Invoke takes an operator token or function name plus an already evaluated
 * argument array and walks an if-else chain to the first matching name. It hands the array to a
 * private helper that checks the argument count, converts the values with the NumberUtils,
 * StringUtils and ObjUtils helpers, and returns a boxed Java result. The only shared state is the
 * runtime reference, which supplies localized error text, the current script line for every
 * XoneScriptException, the locale context used for date parsing and formatting, and the object
 * factory. isRuntimeFunction answers from a fixed name list whether a name belongs here.
 */
package xone.runtime.scripting;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IScriptRuntime;
import com.pelvera.interfaces.IVariable;
import com.pelvera.interfaces.IXoneObjectFactory;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Random;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.XoneScriptException;
import xone.runtime.core.XoneApplication;
import xone.runtime.core.XoneEncodingUtils;
import xone.scripting.vbscript.XoneVBSVariable;
import xone.utils.NumberUtils;
import xone.utils.ObjUtils;
import xone.utils.StringUtils;


/**
 * Holds no state apart from the runtime it was built with. Each call works only on its own
 * argument array, though some helpers, CoerceValues in particular, overwrite entries of that array
 * in place.
 */
public class XoneVBSRuntimeFunction implements IRuntimeObject 
{
	/**
	 * Every error path reads GetMessage (a message key plus an English fallback) and
	 * getCurrentCodeLine from this runtime; the date helpers also cast its locale context to an
	 * Android Context.
	 */
	protected IScriptRuntime m_runtime;
	
	public XoneVBSRuntimeFunction(IScriptRuntime runtime)
	{
		m_runtime = runtime;
	}
		
	
	@Override
	public IRuntimeScope getScope()
	{
		// There is no scope of its own; calls run in whatever scope the runtime currently has.
		return m_runtime.getCurrentScope();
	}	

	/**
	 * Symbol tokens are matched exactly with equals and word names case-insensitively, so "MID",
	 * "Mid" and "mid" all reach the same helper. The first matching branch wins.
	 */
	@Override
	@SuppressWarnings({"AssignmentToMethodParameter", "deprecation - FIXME!!"})
	public Object Invoke(String functionName, int flags, Object[] params) throws XoneScriptException 
	{
		// The null check must come first, since every later branch calls a method on functionName.
		if (functionName == null)
			throw new XoneScriptException(m_runtime.GetMessage("SYS_MSG_VBS_NORUNTIMEFUNCNAME","VBS Runtime Error. Invalid call to XoneVbsRuntimeFunction::Invoke with no function name."), -1, m_runtime.getCurrentCodeLine());
			
		Object ret = null;
		
		// "-+" is the token for unary minus, kept apart from binary "-". "&" always concatenates
		// the SafeToString forms of both arguments, whereas "+" only concatenates when AddItems
		// sees a string. "array" returns the argument array itself as the script value, and
		// "createobjectex" passes the whole array straight to the object factory.
		if (functionName.equals("-+"))
			ret = UnaryMinus(params);			
		else if (functionName.equals("+"))				
			ret = AddItems(params);
		else if (functionName.equals("&"))
			ret = StringUtils.SafeToString(params[0]) + StringUtils.SafeToString(params[1]);
        else if (functionName.equals("-"))
			ret = SubtractItems(params);
        else if (functionName.equals("*"))
			ret = MultiplyItems(params);
        else if (functionName.equals("/"))
			ret = DivideItems(params, false);
        else if (functionName.equals("\\"))
			ret = DivideItems(params, true);
        else if (functionName.compareToIgnoreCase("mod") == 0)
			ret = Reminder(params);
		else if (functionName.equals("^"))
			ret = Power(params);
        else if (functionName.equals("="))
		{
			CheckNullParameters("operator =", params);
			CheckIncorrectParamCount("operator =", params, 2);
			// CoerceValues writes converted operands back into params, so EqualObj compares values
			// of one class. For a String "5" against a Long 5, ChangeType is first asked to turn
			// the String into the Long's class.
			CoerceValues(params);
			ret = ObjUtils.EqualObj(params[0], params[1]);
		}
        else if (functionName.equals(">") ||
					functionName.equals("<") ||
					functionName.equals(">=") ||
					functionName.equals("<="))
			ret = CompareItems(functionName, params);
        else if (functionName.equals("<>"))
		{
			// This uses the same coercion as "=" and negates the equality result.
			CoerceValues(params);
			ret = !ObjUtils.EqualObj(params[0], params[1]);
		}
        else if (functionName.compareToIgnoreCase("or") == 0)
			ret = LogicOr(params);
		else if (functionName.compareToIgnoreCase("and") == 0)
			ret = LogicAnd(params);
        else if (functionName.compareToIgnoreCase("is") == 0)
			ret = ExecuteIsOperator(params);
        else if (functionName.compareToIgnoreCase("not") == 0)
			ret = ExecuteNotOperator(params);
		else if (functionName.compareToIgnoreCase("sin") == 0)
			ret = InternalSin(params);
		else if (functionName.compareToIgnoreCase("cos") == 0)
			ret = InternalCos(params);
		else if (functionName.compareToIgnoreCase("atn") == 0)
			ret = InternalAtn(params);
		else if (functionName.compareToIgnoreCase("acos") == 0)
			ret = InternalAcos(params);
		else if (functionName.compareToIgnoreCase("sqr") == 0)
			ret = InternalSqrt(params);
		else if (functionName.compareToIgnoreCase("clng") == 0 ||
					functionName.compareToIgnoreCase("cdbl") == 0 ||
					functionName.compareToIgnoreCase("csng") == 0 ||
					functionName.compareToIgnoreCase("cstr") == 0 ||
					functionName.compareToIgnoreCase("cint") == 0 ||
					functionName.compareToIgnoreCase("cdate") == 0 ||
					functionName.compareToIgnoreCase("int") == 0 ||
					functionName.compareToIgnoreCase("fix") == 0)
			ret = InternalConvert(functionName, params);
		else if (functionName.compareToIgnoreCase("instr") == 0)
			ret = InternalInStr(params);
		else if (functionName.compareToIgnoreCase("mid") == 0)
			ret = InternalSubString(params);
		else if (functionName.compareToIgnoreCase("replace") == 0)
			ret = InternalReplace(params);
		else if (functionName.compareToIgnoreCase("len") == 0 || functionName.compareToIgnoreCase("lenb") == 0)
			ret = InternalLen(params);
		else if (functionName.compareToIgnoreCase("right") == 0)
			ret = InternalRight(params);
		else if (functionName.compareToIgnoreCase("left") == 0)
			ret = InternalLeft(params);
		else if (functionName.compareToIgnoreCase("array") == 0)
			ret = params;
		else if (functionName.compareToIgnoreCase("isempty") == 0 ||
					functionName.compareToIgnoreCase("isnull") == 0)
			ret = InternalIsEmpty(params);
        else if (functionName.compareToIgnoreCase("isdate") == 0)
			ret = InternalIsDate(params);
		else if (functionName.compareToIgnoreCase("dateadd") == 0)
			ret = InternalDateAdd(params);
		else if (functionName.compareToIgnoreCase("datediff") == 0)
			ret = InternalDateDiff(params);
		else if (functionName.compareToIgnoreCase("day") == 0 ||
					functionName.compareToIgnoreCase("month") == 0 ||
					functionName.compareToIgnoreCase("monthname") == 0 ||
					functionName.compareToIgnoreCase("year") == 0 ||
					functionName.compareToIgnoreCase("hour") == 0 ||
					functionName.compareToIgnoreCase("minute") == 0 ||
					functionName.compareToIgnoreCase("second") == 0 ||
					functionName.compareToIgnoreCase("week") == 0)
			ret = InternalDatePart(functionName, params);
		else if (functionName.compareToIgnoreCase("formatnumber") == 0)
			ret = InternalFormatNumber(params);
		else if (functionName.compareToIgnoreCase("trim") == 0)
			ret = InternalTrim(params);
		else if (functionName.compareToIgnoreCase("chr") == 0)
			ret = InternalChr(params);
		else if (functionName.compareToIgnoreCase("string") == 0)
			ret = InternalString(params);
		else if (functionName.compareToIgnoreCase("abs") == 0)
			ret = InternalAbs(params);
		else if (functionName.compareToIgnoreCase("lcase") == 0)
			ret = InternalLCase(params);
		else if (functionName.compareToIgnoreCase("ucase") == 0)
			ret = InternalUCase(params);
		else if (functionName.compareToIgnoreCase("split") == 0)
			ret = InternalSplit(params);		
		else if (functionName.compareToIgnoreCase("weekday") == 0)
			ret = InternalWeekDay(params);
		else if (functionName.compareToIgnoreCase("isnumeric") == 0)
			ret = InternalIsNumeric(params);
		else if (functionName.compareToIgnoreCase("round") == 0)
			ret = InternalRound(params);
		else if (functionName.compareToIgnoreCase("formatdatetime") == 0)
			ret = InternalFormatDateTime(params);
		else if (functionName.compareToIgnoreCase("createobject") == 0)			
			ret = InternalCreateObject(params);			

		else if (functionName.compareToIgnoreCase("createobjectex") == 0)			
			ret = m_runtime.getObjectFactory().CreateObjectEx(params);
                
        else if (functionName.compareToIgnoreCase("ubound") == 0)			
			ret = InternalUBound(params);
                
        else if (functionName.compareToIgnoreCase("strcomp") == 0)			
			ret = InternalstrComp(params);
                
        else if (functionName.compareToIgnoreCase("fix") == 0)			
			ret = InternalFix(params);
                
        else if (functionName.compareToIgnoreCase("delay") == 0)			
			ret = InternalDelay(params);
                
		else if (functionName.equalsIgnoreCase("asc"))			
			ret = InternalAsc(params);
				
		else if (functionName.equalsIgnoreCase("log"))			
			ret = InternalLog(params);

		else if (functionName.equalsIgnoreCase("tan"))			
			ret = InternalTan(params);
		
		else if (functionName.equalsIgnoreCase("exp"))			
			ret = InternalExp(params);
                
                else if (functionName.compareToIgnoreCase("rnd") == 0)
			ret = Rnd(params);
                
        else if (functionName.compareToIgnoreCase("startwith") == 0)			
			ret = InternalStartWith(params);
                
        else if (functionName.compareToIgnoreCase("endwith") == 0)			
			ret = InternalEndWith(params);
                
		else
		{
			// Any name that no branch matched ends here, with {0} in the message replaced by the
			// name as the script wrote it.
			throw new XoneScriptException(m_runtime.GetMessage("SYS_MSG_VBS_UNKNOWNMETHOD","VBS Runtime Error. Undefined Method/Function/Property '{0}'").replace("{0}", functionName), -1, m_runtime.getCurrentCodeLine());
		}
		
		return(ret);
	}

	/**
	 * Exp, Log, Tan and the other one-argument math helpers share one pattern: reject a null
	 * array, require exactly one argument, convert it with SafeToDouble and return the boxed
	 * double from java.lang.Math. NaN and infinities pass through unchanged.
	 */
	private Object InternalExp(Object[] params) throws XoneScriptException 
	{
		CheckNullParameters("Exp", params);
        CheckIncorrectParamCount("Exp", params, 1);
	
        return Math.exp(NumberUtils.SafeToDouble(params[0]));		
                
	}

	private Object InternalLog(Object[] params) throws XoneScriptException 
	{
		CheckNullParameters("Log", params);
        CheckIncorrectParamCount("Log", params, 1);
	
        // Math.log is the natural logarithm; Log(0) gives negative infinity and a negative
        // argument gives NaN.
        return Math.log(NumberUtils.SafeToDouble(params[0]));		
                
	}

	private Object InternalTan(Object[] params) throws XoneScriptException 
	{
		CheckNullParameters("Tan", params);
        CheckIncorrectParamCount("Tan", params, 1);
	
        // The argument is taken in radians.
        return Math.tan(NumberUtils.SafeToDouble(params[0]));		
                
	}
	
	private Object InternalAsc(Object[] params) throws XoneScriptException
	{
		CheckNullParameters("Asc", params);
        CheckIncorrectParamCount("Asc", params, 1);
	
		String st = StringUtils.SafeToString(params[0]);
		
		// Only the first character's UTF-16 code is returned, so Asc("AB") is 65. An empty string
		// makes charAt throw StringIndexOutOfBoundsException.
		return (int) st.charAt(0);
	}

    Object InternalDelay(Object[] params) throws XoneScriptException 
	{
		CheckNullParameters("Delay", params);
        CheckIncorrectParamCount("Delay", params, 1);
	
        // The argument is milliseconds, converted through int and then widened to long, so
        // Delay(500) blocks the calling script thread for half a second.
        long nDelay = NumberUtils.SafeToInt(params[0]);
		
		// An interrupt just ends the wait early; Delay still returns null either way.
		try
		{
			// Dormir el thread.
			Thread.sleep(nDelay);
		}
		catch (InterruptedException ex) {/*Nada*/}
		
		return null;
	}

    private Object InternalFix(Object[] params) throws XoneScriptException 
	{
		CheckNullParameters("Fix", params);		 
        CheckIncorrectParamCount("Fix", params, 1);
	
        // Truncates toward zero by flooring the magnitude and restoring the sign. For -2.7, signum
        // gives -1, abs gives 2.7, floor gives 2, and the result is -2.0. The result is always a
        // Double.
        double dbl = NumberUtils.SafeToDouble(params[0]);
                
        double sign = Math.signum(dbl);   

        dbl = Math.abs(dbl);
                
        double ret = Math.floor(dbl);
                
        return (ret * sign);
               
	}
            
    /**
     * Names are compared without regard to case. One name is built here directly from the runtime
     * cast to XoneApplication, so that branch needs a runtime of that class. Every other name is
     * passed to the runtime's object factory, and a missing factory yields null rather than an
     * error.
     */
    private Object InternalCreateObject(Object[] params) throws XoneScriptException 
	{
		CheckNullParameters("CreateObject", params);
		
        CheckIncorrectParamCount("CreateObject", params, 1);
	
        String objectType = StringUtils.SafeToString(params[0]);
        
        Object objBase = null;
		
		if (objectType.equalsIgnoreCase("xone.encodingutils"))
		{
			objBase = new XoneEncodingUtils((XoneApplication)m_runtime); 
		}
		else
		{
			IXoneObjectFactory factory = m_runtime.getObjectFactory();
													
			if (factory != null)
				objBase = factory.CreateObject(objectType);
		}

        return(objBase);		
	}

	private Object Reminder(Object[] params) throws XoneScriptException 
	{
		CheckNullParameters("operator mod", params);
        CheckIncorrectParamCount("operator mod", params, 2);
	
		// Both sides become longs before the remainder is taken. Java's % keeps the dividend's
		// sign, so -7 mod 3 is -1, and a zero divisor raises ArithmeticException.
		long reminder = NumberUtils.SafeToLong(params[0]) % NumberUtils.SafeToLong(params[1]);
		
		return reminder;
	}

	private Object InternalSplit(Object[] params) throws XoneScriptException 
	{
		CheckNullParameters("Split", params);
        CheckIncorrectParamCount("Split", params, 2);
	
        
        String arg1 = StringUtils.SafeToString(params[0]);
        
        // Only the first character of the second argument is used as the separator, so
        // Split("a;b", ";x") splits on ';' alone. An empty separator string makes charAt throw.
        char separator = StringUtils.SafeToString(params[1]).charAt(0);
        
        String [] arrStrings = StringUtils.Split(arg1, separator);
        
        // A one-element array gives the XoneVBSVariable constructor its single dimension size. The
        // same array is then reused as the index passed to GetEvaluator for each element.
        int [] arrSize = new int [1];
        
        arrSize[0] = arrStrings.length;
        
        // The result is a one-dimensional script array named "split.result" whose size equals the
        // number of pieces StringUtils.Split produced.
        XoneVBSVariable splitVar = new XoneVBSVariable("split.result", arrSize, m_runtime);
        
        // Mapear los valores al array.
        for (int ir = 0; ir < arrStrings.length; ir++)
        {
        	// A failure assigning one element is ignored and the loop goes on, so that element is
        	// left unassigned and the rest of the split still runs.
        	try
        	{
        		arrSize[0] = ir;
        		splitVar.GetEvaluator(arrSize).AssignValue(arrStrings[ir]);
        	}
        	catch(Exception eExc)
        	{
        		// por ahora nada.
        	}
        }
        
        return splitVar;
	}
        

        private Object InternalUBound(Object[] params) throws XoneScriptException 
	{
		CheckNullParameters("UBound", params);		
	
        // Only script variables carry dimensions; a plain value such as a string or number is a
        // type mismatch.
        if ((!(params[0] instanceof IVariable)))
            throw new XoneScriptException("Type mismatch", -1, m_runtime.getCurrentCodeLine());
            
        IVariable srcvar = (IVariable)params[0];
        
        // Everything below, including the type-mismatch exceptions thrown inside, is caught and
        // rethrown as a new XoneScriptException carrying the original message.
        try
        {
            if ((srcvar.GetDimensions() == null) || (srcvar.GetDimensions().length == 0))
                throw new XoneScriptException("Type mismatch", -1, m_runtime.getCurrentCodeLine());
                
            if (params.length == 1)
            {
                // Dimensions hold element counts, and the upper bound is the count minus one, so
                // an array of 3 elements gives UBound 2.
                int cnt = srcvar.GetDimensions()[0];
                
                return (cnt - 1);
            }
            else if (params.length == 2)
            {
                // The dimension argument is 1-based: UBound(a, 2) reads GetDimensions()[1]. A
                // value of 0 or less indexes below the array, and the catch below wraps the
                // resulting ArrayIndexOutOfBoundsException.
                int dim = NumberUtils.SafeToInt(params[1]);
                
                if (srcvar.GetDimensions().length < dim)                
                    throw new XoneScriptException("Type mismatch. Wrong Dimension", -1, m_runtime.getCurrentCodeLine());
                    
                return (srcvar.GetDimensions()[dim - 1] - 1);
            }
        }
        catch(Exception eExc)
        {
            throw new XoneScriptException(eExc, eExc.getMessage(), -1, m_runtime.getCurrentCodeLine());
        }
        
        // Only a call with more than two arguments gets here.
        throw new XoneScriptException("Type mismatch.", -1, m_runtime.getCurrentCodeLine());            
    }

    private Object InternalstrComp(Object[] params) throws XoneScriptException 
	{
		CheckNullParameters("strComp", params);
	
        // A third argument is accepted but not read, so the comparison is always case-sensitive.
        CheckIncorrectParamCount("strComp", params, 2, 3);
        
        try
        {
            String arg1 = StringUtils.SafeToString(params[0]);
            String arg2 = StringUtils.SafeToString(params[1]);
            
            
            // String.compareTo returns the difference of the first differing characters, or of the
            // lengths, not just -1, 0 or 1. "a" against "c" gives -2, and "ab" against "abcd" also
            // gives -2.
            return arg1.compareTo(arg2);
            
        }        
        catch(Exception eExc)
        {
                        
            throw new XoneScriptException(eExc, eExc.getMessage(), -1, m_runtime.getCurrentCodeLine());
        }
    }
        

	private Object InternalRound(Object[] params) throws XoneScriptException 
	{
		CheckNullParameters("Round", params);
		
        // Decimal places default to 0 and are read only when exactly two arguments are passed;
        // with three or more, 0 is used.
        int decimals = 0;
        
        if (params.length == 2)
            decimals = NumberUtils.SafeToInt(params[1]);
            
        double number = NumberUtils.SafeToDouble(params[0]);
        
        return NumberUtils.uround(number, decimals); 
	}

	private Object InternalSin(Object [] params) throws XoneScriptException 
	{
		CheckNullParameters("Sin", params);
        CheckIncorrectParamCount("Sin", params, 1);
	
        return Math.sin(NumberUtils.SafeToDouble(params[0]));		
	}

	private Object InternalCos(Object [] params) throws XoneScriptException 
	{
		CheckNullParameters("Cos", params);
        CheckIncorrectParamCount("Cos", params, 1);
	
        return Math.cos(NumberUtils.SafeToDouble(params[0]));		
	}

	private Object InternalAtn(Object [] params) throws XoneScriptException 
	{
		CheckNullParameters("Atn", params);
        CheckIncorrectParamCount("Atn", params, 1);
	
        return Math.atan(NumberUtils.SafeToDouble(params[0]));		
	}

	private Object InternalAcos(Object [] params) throws XoneScriptException 
	{
		CheckNullParameters("Acos", params);
        CheckIncorrectParamCount("Acos", params, 1);
	
        return Math.acos(NumberUtils.SafeToDouble(params[0]));		
	}

	private Object InternalWeekDay(Object[] params) throws XoneScriptException 
	{
		CheckNullParameters("WeekDay", params);
        CheckIncorrectParamCount("WeekDay", params, 1);
	
		// The result is 0 for null and for any argument that is neither a Date nor a Calendar,
		// strings included.
		Integer retval = 0;
		Object param1 = params[0];
		Date dt1;
		Calendar calen;
		
		if (param1 == null)
			return (retval);
		
		if (param1 instanceof Date) 
		{
			dt1 = (Date)param1;
			calen = Calendar.getInstance();     
			calen.setTime(dt1); 
			// A Date is first placed in a fresh default-zone Calendar. Calendar.DAY_OF_WEEK
			// numbers the days from Sunday as 1 through Saturday as 7.
			retval = calen.get(Calendar.DAY_OF_WEEK);
		} 
		else if ( (param1 instanceof Calendar) || (param1 instanceof GregorianCalendar))
		{
			calen = (Calendar)param1;     
			retval = calen.get(Calendar.DAY_OF_WEEK);
		}
		
		return retval;
	}

	private Object InternalString(Object[] params) throws XoneScriptException 
	{
		CheckNullParameters("String", params);
        CheckIncorrectParamCount("String", params, 2);
	
		// If either argument is null, the result is null instead of a string.
		if (params[0] == null)
			return null;
		else if (params[1] == null)
			return null;
		
        int count = NumberUtils.SafeToInt(params[0]);		
        
        char ch;
        
        // A string argument supplies its own first character; a numeric argument is read as a
        // character code.
        if (params[1] instanceof String)        
            ch = ((String)params[1]).charAt(0);        
        else
        {
            int value = NumberUtils.SafeToInt(params[1]);
            if (value < 255)
                value = value % 256;
            
            ch = (char)value;
        }
            
        // A negative count makes the allocation throw NegativeArraySizeException; a count of 0
        // gives "".
        char charArray[] = new char[count];
        
        for (int i = 0; i < count; i++)
            charArray[i] = ch;

        return new String(charArray);
	}

	private Object InternalChr(Object[] params) throws XoneScriptException 
	{
		CheckNullParameters("Chr", params);
        CheckIncorrectParamCount("Chr", params, 1);
	
		// The int is narrowed to char and keeps its low 16 bits. Chr(65) is "A", and so is
		// Chr(65601), since 65601 − 65536 = 65.
		return String.valueOf((char)NumberUtils.SafeToInt(params[0]));
	}

	private Object InternalIsNumeric(Object[] params) throws XoneScriptException 
	{
		CheckNullParameters("IsNumeric", params);
        CheckIncorrectParamCount("IsNumeric", params, 1);
	
		Boolean retval = false;
		Object arg1 = params[0];
		
		// ObjUtils.GetTypeTag classifies the argument. Tags 1, 2, 4 and 5 answer true at once, tag
		// 100 is judged by its text, and every other tag answers false.
		int argtype = ObjUtils.GetTypeTag(arg1);
		
		switch(argtype)
		{
			case 1:
			case 2:
			case 4:
			case 5:
				retval = true;
				break;
			case 100:
				String Strval = arg1.toString();
				// An empty string is not numeric. Otherwise every character must pass
				// StringUtils.IsDigit, and a single failing character makes the whole string
				// non-numeric.
				retval = (!StringUtils.IsEmptyString(Strval));
								
				if (retval)
				{
					for (int ir = 0; ir < Strval.length(); ir++)
					{
						if (!StringUtils.IsDigit(Strval.charAt(ir)))
						{
							retval = false;
							break;
						}
					}
				}
				break;
			default:
				retval = false;
				break;
			
		}
		
		return retval;
	}

	private Object InternalTrim(Object[] params) throws XoneScriptException 
	{
		CheckNullParameters("Trim", params);
        CheckIncorrectParamCount("Trim", params, 1);
	
		// toString is called directly, so a null argument throws NullPointerException. String.trim
		// strips every leading and trailing character at or below U+0020.
		String param1 = params[0].toString();
		
		return (param1.trim());
	}

	private Object InternalFormatNumber(Object[] params) throws XoneScriptException 
	{
		CheckNullParameters("FormatNumber", params);		
	
		Object retval = null;
		// The argument count picks the path. Two to four arguments use only the digit count, and
		// the trailing three flags are read only in the five-argument form.
		int flags = params.length;
		
		switch(flags)
		{
			case 1:
				// One argument requests zero digits, which takes the whole-number path in
				// FormatNumber.
				retval = FormatNumber(NumberUtils.SafeToDouble(params[0]), 0, 0, 0, 0);
				break;
			case 2:
			case 3:
			case 4:
				retval = FormatNumber(NumberUtils.SafeToDouble(params[0]), NumberUtils.SafeToInt(params[1]), 0, 0, 0);
				break;
			case 5:
				retval = FormatNumber(NumberUtils.SafeToDouble(params[0]), NumberUtils.SafeToInt(params[1]), 
					NumberUtils.SafeToInt(params[2]), NumberUtils.SafeToInt(params[3]), NumberUtils.SafeToInt(params[4]));
				break;
			default:
				String message = m_runtime.GetMessage("SYS_MSG_VBS_BADPARAMCOUNT","VBS Runtime Error. Incorrect number of parameters for '{0}'").replace("{0}", "FormatNumber");
				throw new XoneScriptException(message, -1, m_runtime.getCurrentCodeLine());			
		}
		
		return retval;
	}

	private Object InternalFormatDateTime(Object[] params) throws XoneScriptException 
	{
		// nVal starts at -1 so that an unconvertible format code in the two-argument form falls to
		// the default case of the switch below.
		int nVal = -1;
		Object value = null;
		String ret = null;
		// The Android Context comes from the runtime's locale and is fetched before the argument
		// checks, so it is needed even for a call that then fails on its count.
		Context context = (Context)m_runtime.getLocale().currentContext();
		
		CheckNullParameters("FormatDateTime", params);		
	
		int nArgs = params.length;
		
		// One argument means format code 0, and two arguments mean (value, code). Any other count
		// is rejected.
		if (nArgs == 1)
		{
			nVal = 0;
			value = params[0];     
		}
		else if (nArgs == 2)    
			value = null;
		else
    	{
			String message = m_runtime.GetMessage("SYS_MSG_VBS_BADPARAMCOUNT","VBS Runtime Error. Incorrect number of parameters for '{0}'").replace("{0}", "FormatDateTime");			
			throw new XoneScriptException(message, -1, m_runtime.getCurrentCodeLine());
		}
		
		if (null == value) 
		{
			nVal = NumberUtils.SafeToInt(params[1], nVal);
			value = params[0];
		}
		
		// Values that IsDate rejects, including "" and unparsable text, make the function return
		// null rather than throw.
		Boolean isDate = (Boolean)InternalIsDate(new Object[]{value});
		
		if (isDate)
		{
			// Anything that is not already a Calendar, including a java.util.Date, is parsed again
			// from its string form with the locale context.
			if (!(value instanceof Calendar))
			{
				try 
				{
					value = StringUtils.ParseDateString(context, String.valueOf(value));
				}
				catch (Exception eExc)
				{
					throw new XoneScriptException(eExc, eExc.getMessage(), -1, m_runtime.getCurrentCodeLine());
				}
			}
			/*  
	        vbGeneralDate 0 Return a date: 04/19/93 01:23:47 PM. If there is no fractional part, return 
				date only: 04/19/93. If there is no integer part, return time only: 01:23:47
	        vbLongDate 1 Return a date using the long date format: Saturday, April 19, 1993
	        vbShortDate 2 Return a date using the short date format: 4/19/93
	        vbLongTime 3 Return a time using the 12-hour format: 13:50:23
	        vbShortTime 4 Return a time using the 24-hour format: 13:50 
			 */
	        
			switch(nVal)
			{
				// Android DateUtils formats against the Context's locale, while code 3 uses
				// java.text.DateFormat's medium time style in the JVM default locale. Codes 0 and
				// -1, and any unlisted value, share the default branch, which shows the date and
				// the 24-hour time.
				case 1:
					ret = DateUtils.formatDateTime(context, ((Calendar)value).getTimeInMillis(), DateUtils.FORMAT_SHOW_WEEKDAY|DateUtils.FORMAT_SHOW_YEAR|
		                                    DateUtils.FORMAT_SHOW_DATE);
					break;
				case 2:
					ret = DateUtils.formatDateTime(context, ((Calendar)value).getTimeInMillis(), DateUtils.FORMAT_NUMERIC_DATE|DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_SHOW_YEAR);
					break;
				case 3:
					ret = DateFormat.getTimeInstance(DateFormat.MEDIUM).format(((Calendar)value).getTimeInMillis());
					break;
				case 4:                
					ret = DateUtils.formatDateTime(context, ((Calendar)value).getTimeInMillis(), DateUtils.FORMAT_SHOW_TIME|DateUtils.FORMAT_24HOUR);
					break;
				case 0:
				default:
					ret = DateUtils.formatDateTime(context, ((Calendar)value).getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE | 
		                                    DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_24HOUR);
					break;
			}
			
		}
		
		return ret;
	}

	/**
	 * Of the trailing flags, groupDigits decides grouping: -1 turns separators on, while -2 and
	 * any other value turn them off.
	 */
	private String FormatNumber(double value, int numDigitsAfterDecimal, int includeLeadingDigit, int useParensForNegativeNumbers, int groupDigits) 
	{
		String retval = null;
		boolean hasValue = false;
		

		DecimalFormat nbFmt;
		
		// With zero digits the value is rounded to the nearest whole number, so 2.9 gives "3".
		// Values beyond the long range are clamped to its limits.
		if (numDigitsAfterDecimal == 0)
		{
			// Si no se indican dígitos después del punto decimal devolver el valor entero, como hace VBSCript
			retval = Long.toString(Math.round(value));
		}
		else
		{
	        // getInstance returns the default-locale format, so the separators follow the device
	        // locale. 1234.5 with 2 digits and grouping -1 prints "1,234.50" in an English locale
	        // and "1.234,50" in a German one.
	        nbFmt = (DecimalFormat)DecimalFormat.getInstance();
	        
	        // Minimum Number of digits after Decimal
	        nbFmt.setMinimumFractionDigits(numDigitsAfterDecimal);
	        // Setting the minimum and maximum to the same value fixes the fraction to exactly that
	        // many digits. Missing digits are padded with zeros, and extra digits are rounded with
	        // DecimalFormat's default HALF_EVEN mode.
	        nbFmt.setMaximumFractionDigits(numDigitsAfterDecimal);
    
			switch(groupDigits)
			{
				case -2:
					nbFmt.setGroupingUsed(false);
					hasValue = true;
					break;
				case -1:
					nbFmt.setGroupingUsed(true);
					hasValue = true;
					break;									
			}
	        
	        // hasValue records whether a recognized grouping flag was seen; without one, grouping
	        // is switched off explicitly.
	        if (!hasValue)
	        	nbFmt.setGroupingUsed(false);
	                
	        retval = nbFmt.format(value);
		}
		
		return retval;
	}

	private Object InternalDatePart(String methodName, Object[] params) throws XoneScriptException 
	{
		CheckNullParameters(methodName, params);
		CheckIncorrectParamCount(methodName, params, 1);
		
		Object retval = null;
		Calendar dateCal = null;                
		Context context = (Context)m_runtime.getLocale().currentContext();
		
		// Null is rejected up front; otherwise every instanceof test would fail and the null would
		// reach the ObjUtils and parsing branches.
		if (params[0] == null)
		{
			throw new XoneScriptException(methodName +"(): Empty date argument", -1, m_runtime.getCurrentCodeLine());
		}
    
		// A Calendar is used as it is, text is parsed with the locale context, and any object that
		// ObjUtils does not take as a date is parsed from its toString form. A parse failure
		// becomes a type mismatch.
		if (params[0] instanceof Calendar)
        	dateCal = (Calendar)params[0];
		else if ((params[0] instanceof CharSequence))
		{
			try 
			{                       
				dateCal = StringUtils.ParseDateString(context, params[0].toString());	
			}
			catch (Exception eExc) 
			{
				throw new XoneScriptException(eExc, m_runtime.GetMessage("SYS_MSG_VBS_TYPEMISMATCH","VBS Runtime Error. Type Mismatch."), -1, m_runtime.getCurrentCodeLine());
			}
		}
		else if (!ObjUtils.IsDate(params[0]))
		{
			try 
			{                       
				dateCal = StringUtils.ParseDateString(context, params[0].toString());	
			}
			catch (Exception eExc) 
			{
				throw new XoneScriptException(eExc, m_runtime.GetMessage("SYS_MSG_VBS_TYPEMISMATCH","VBS Runtime Error. Type Mismatch."), -1, m_runtime.getCurrentCodeLine());
			}
		}
		else
			dateCal = ObjUtils.SafeToDate(params[0]);
		
		// SafeToDate may return null for a value it cannot convert, so this check protects the
		// field reads below.
		if (null == dateCal)
			throw new XoneScriptException(methodName + "(): Cannot convert argument of type " + params[0].getClass().getSimpleName() + " to a calendar object", -1, m_runtime.getCurrentCodeLine());
		
		// Calendar.MONTH is 0-based, so 1 is added to make January 1. MonthName passes the raw
		// 0-based value, because DateUtils.getMonthString expects Calendar's numbering.
		if (methodName.compareToIgnoreCase("month") == 0) 
			retval = dateCal.get(Calendar.MONTH) + 1;
		else if (methodName.compareToIgnoreCase("monthname") == 0) 
			return (DateUtils.getMonthString(dateCal.get(Calendar.MONTH), DateUtils.LENGTH_LONG));
		else if (methodName.compareToIgnoreCase("day") == 0) 
			retval = dateCal.get(Calendar.DAY_OF_MONTH);
		else if (methodName.compareToIgnoreCase("year") == 0) 
			retval = dateCal.get(Calendar.YEAR);
		else if (methodName.compareToIgnoreCase("hour") == 0) 
			retval = dateCal.get(Calendar.HOUR_OF_DAY);
		else if (methodName.compareToIgnoreCase("minute") == 0) 
			retval = dateCal.get(Calendar.MINUTE);
		else if (methodName.compareToIgnoreCase("second") == 0) 
			retval =  dateCal.get(Calendar.SECOND);
		else if (methodName.compareToIgnoreCase("week") == 0) 
		{
			// Week is the ceiling of the day of the year divided by 7: days 1–7 give 1, day 8
			// gives 2 and day 365 gives 53. It counts from the first day of the year, not from any
			// particular weekday.
			int wday = dateCal.get(Calendar.DAY_OF_YEAR);
			retval =  (wday + 6) / 7;
		}
		else 
		{
			String message = m_runtime.GetMessage("SYS_MSG_VBS_UNKNOWNMETHOD","VBS Runtime Error. Undefined Method/Function/Property '{0}'").replace("{0}", methodName);
    		throw new XoneScriptException(message, -1, m_runtime.getCurrentCodeLine());
		}
		
		return retval;
	}

	private Object InternalIsEmpty(Object[] params) throws XoneScriptException 
	{
		CheckNullParameters("IsEmpty", params);
        CheckIncorrectParamCount("IsEmpty", params, 1);
	
		// This serves both IsEmpty and IsNull. Only a Java null counts, so "" and 0 give false.
		return (params[0] == null);
	}

	private Object InternalLeft(Object[] params) throws XoneScriptException 
	{
		CheckNullParameters("Left", params);		 
        CheckIncorrectParamCount("Left", params, 2);
	
        String source;
        int count;
		
		if (params[0] != null)
			source = StringUtils.SafeToString(params[0]);
		else
			source = null;
		
		// When IsEmptyString accepts the source, it is returned unchanged, so an empty string
		// gives "".
		if (StringUtils.IsEmptyString(source))
			return source;
		else
			count = NumberUtils.SafeToInt(params[1]);
		
		// Left("abc", 2) is "ab". A count of 0 or less gives "", and a count past the end gives
		// the whole string.
		if (count <= 0)
			return "";
		else if (count > source.length())
			return source;
		else
			return  source.substring(0, count);
	}

	private Object InternalRight(Object[] params) throws XoneScriptException 
	{
		CheckNullParameters("Right", params);		
        CheckIncorrectParamCount("Right", params, 2);
	
		String source;        
        int count;
		
		if (params[0] != null)
			source = StringUtils.SafeToString(params[0]);
		else
			source = null;
		
		// Unlike Left, a source that IsEmptyString accepts always gives "" here.
		if (StringUtils.IsEmptyString(source))
			return "";
		else
			count = NumberUtils.SafeToInt(params[1]);
		
		// Right("abcde", 2) is substring(3, 5), which is "de". Counts are clamped the same way as
		// in Left.
		if (count <= 0)
			return "";
		else if (count > source.length())
			return source;
		else
			return source.substring(source.length() - count, source.length());
	}

	private Object InternalLen(Object[] params) throws XoneScriptException 
	{
		CheckNullParameters("Len", params);
		
        CheckIncorrectParamCount("Len", params, 1);

        // Null has length 0. Anything else is measured by its string form in UTF-16 units, and
        // LenB takes the same path, so it counts characters, not bytes.
        if (params[0] == null)		
            return 0;
        		
		return StringUtils.SafeToString(params[0]).length();
	}

	/**
	 * Replace(str, find, with[, start[, count]]). The three-argument form replaces literally. The
	 * four-argument form treats find as a regular expression in the substring from start. The
	 * five/six-argument form replaces the first count matches (every match when count is -1), as
	 * regular expressions, in the substring from start.
	 */
	private Object InternalReplace(Object[] params) throws XoneScriptException {		
		CheckNullParameters("Replace", params);
		
		if (params.length < 3)
		{
			StringBuilder sb = new StringBuilder(m_runtime.GetMessage("SYS_MSG_VBS_BADPARAMCOUNT","VBS Runtime Error. Incorrect number of parameters for ")).append("Replace");

			throw new XoneScriptException(sb.toString(), -1, m_runtime.getCurrentCodeLine());
		}

		String parent;

		// A null source yields null, not "".
		if (params[0] == null)
			return null;
		else if (params[0] instanceof String)
			parent = (String) params[0];
		else
			parent = StringUtils.SafeToString(params[0], "");

		Object retorno = null;

		switch (params.length) 
		{
			case 3:
				String replaceStr;				
		        // String.replace is literal and replaces every occurrence, so Replace("a.b.", ".",
		        // "-") gives "a-b-".
		        retorno = parent.replace(params[1].toString(),params[2].toString());
		        break;
			case 4:
				// The start is 1-based, and everything before it is dropped from the result.
				parent = parent.substring(Integer.valueOf(params[3].toString()) - 1);
				// replaceAll treats find as a regular expression and the replacement as a pattern,
				// so "." matches any character and "$" or "\" in the replacement are special. The
				// start passes through Integer.valueOf, so non-integer text throws
				// NumberFormatException, and a start of 0 gives substring(-1), which throws.
				retorno = parent.replaceAll(params[1].toString(),params[2].toString());
		        break;
			case 5:
			case 6:
				String findStr = params[1].toString();
				replaceStr = params[2].toString();
				// The start here is a 1-based position, and everything before it is dropped
				// from the result.
				String rest = parent.substring(Integer.valueOf(params[3].toString()) - 1);
				
				// The -1 case is handled by this single replaceAll, after which the loop below
				// runs zero times. A positive count n repeats replaceFirst n times, each on the
				// text produced so far, so Replace("aaa", "a", "b", 1, 2) gives "bba". A count of
				// 0 leaves the text unchanged.
				if (Integer.valueOf(params[4].toString()) == -1)
					rest = rest.replaceAll(findStr,replaceStr);
				
				for(int i= 0; i< Integer.valueOf(params[4].toString());i ++)
				{
					rest = rest.replaceFirst(findStr,replaceStr);
				}
				retorno = rest;
		        break;
			default:
				StringBuilder sb = new StringBuilder(m_runtime.GetMessage("SYS_MSG_VBS_BADPARAMCOUNT","VBS Runtime Error. Incorrect number of parameters for ")).append("Replace");
				throw new XoneScriptException(sb.toString(), -1, m_runtime.getCurrentCodeLine());			
		}

		return retorno;

	}

	@SuppressWarnings({"UnnecessaryUnboxing"})	
	private Object InternalSubString(Object[] params) throws XoneScriptException 
	{		
		CheckNullParameters("Mid", params);
		
		String result;		
		int params_Len = params.length;
		
		if (params_Len == 2)
        {
        	String str;
        	int start;
        	
			// A null string counts as empty, so Mid(Null, 1) gives "".
			if (params[0] != null)
				str = params[0].toString();
			else
				str = "";
        	
			// The start is 1-based: Mid("abcdef", 3) is substring(2), which is "cdef", and a start
			// past the end gives "". A start of 0 or less reaches substring with a negative index,
			// which throws StringIndexOutOfBoundsException.
			start = NumberUtils.SafeToInt(params[1]) - 1;
			
			if (start >= str.length())
				result = "";
			else
				result = str.substring(start);
        }
		else if (params_Len == 3)
		{
			String str;
			int start;
			int len;			
			
			if (params[0] != null)
				str = params[0].toString();
			else
				str = "";
			
			start = NumberUtils.SafeToInt(params[1]) - 1;
			
			if (start >= str.length())
				result = "";
			else if (start < 0)
			{
				// In the three-argument form, a start below 1 gets the localized MID index error
				// instead.
				throw new XoneScriptException(m_runtime.GetMessage("SYS_MSG_VBS_MIDINDEXERROR","VBS Runtime Error. Index for 'MID' function should be greater than zero."), -1, m_runtime.getCurrentCodeLine());
			}
			else
			{
				len = NumberUtils.SafeToInt(params[2]);			
				
				// A length that runs past the end is clamped. Mid("abcdef", 2, 3) is substring(1,
				// 4), which is "bcd", while Mid("abcdef", 5, 10) is "ef".
				if ((str.length() - start) < len)
					result = str.substring(start);
				else
					result = str.substring(start, len + start);
			}
			
		}
		else
		{
			// The error message names the function "SubString".
			String message = m_runtime.GetMessage("SYS_MSG_VBS_BADPARAMCOUNT","VBS Runtime Error. Incorrect number of parameters for '{0}'").replace("{0}", "SubString");
			throw new XoneScriptException(message, -1, m_runtime.getCurrentCodeLine());
		}
		
		return result;
	}

	@SuppressWarnings({"UnnecessaryUnboxing"})
        
	private Object InternalInStr(Object[] params) throws XoneScriptException 
	{
		CheckNullParameters("InStr", params);
		
		// Results are 1-based: indexOf's 0-based index has 1 added at the end, so InStr("hello",
		// "l") is 3.
		int result = 0;		
		int params_Len = params.length;
		
		switch(params_Len)
		{
			case 2:
			{
				String str;		
				String findStr;
				
				if (params[0] != null)
					str = params[0].toString();
				else
					str = "";
	            
	            if (params[1] != null)
	            	findStr = params[1].toString();
	            else
	            	findStr = "";
				
				result = str.indexOf(findStr);
				
				// A miss (-1) is turned into -2 so that the final +1 yields -1.
				if (-1 == result)
					result = -2;
				break;
			}
			case 3:
			{							
				// With three arguments, the type of the first picks the shape. A non-String first
				// argument is a 1-based start, giving (start, string, find). A String first
				// argument gives (string, find, third), and the search then starts at the
				// beginning.
				if (!(params[0] instanceof String))
				{					
		            int nStart = NumberUtils.SafeToInt(params[0]);
		            String findStr;
		            String str;            
		            
		            if (params[1] != null)
		            	str = params[1].toString();
		            else
		            	str = "";
		            
		            if (params[2] != null)
		            	findStr = params[2].toString();
		            else
		            	findStr = "";
		            
		        	// nStart - 1 converts the 1-based start. A start of 0 or less gives a negative
		        	// fromIndex, which String.indexOf treats as 0. InStr(3, "hello", "l") searches
		        	// from index 2 and returns 3.
		        	result = str.indexOf(findStr, nStart - 1);
		        	
		        	if (-1 == result)
		        		result = -2;		            
				}
		        else
		        {				
					String str;
					String findStr;
		            int nStart = NumberUtils.SafeToInt(params[2]);
		            
		            if (params[0] != null)
		            	str = params[0].toString();
		            else
		            	str = "";
		            
		            if (params[1] != null)
						findStr = params[1].toString();
					else
						findStr = "";
					
					result = str.indexOf(findStr);
		            
					if (-1 == result)
						result = -2;
		        }
				
			break;
			}
			case 4:
			{
				// Four arguments are read as (start, string, find, compare), and only the first
				// three affect the search.
				int nStart = NumberUtils.SafeToInt(params[0]);
				String str;
	            String findStr;
	            
	            if (params[1] != null)
	            	str = params[1].toString();
	            else
	            	str = "";	            	            
	            
	            if (params[2] != null)
	            	findStr = params[2].toString();
	            else
	            	findStr = "";
	            
	            nStart = nStart - 1;
	        	
	        	result = str.indexOf(findStr, nStart);
	        	
	        	if (-1 == result)
	        		result = -2;
	        	
				break;
			}
			default:
			{
				String message = m_runtime.GetMessage("SYS_MSG_VBS_BADPARAMCOUNT","VBS Runtime Error. Incorrect number of parameters for '{0}'").replace("{0}", "InStr");
				throw new XoneScriptException(message, -1, m_runtime.getCurrentCodeLine());
			}
		}
		
		return (result + 1);
		
	}

	private Object InternalConvert(String methodName, Object[] params) throws XoneScriptException 
	{
		CheckNullParameters(methodName, params);		 
        CheckIncorrectParamCount(methodName, params, 1);

		// Int floors, so Int(-2.5) is -3 as a long, while Fix goes through InternalFix and gives
		// -2.0 as a double. CDbl and CSng both give a Double, and CDate returns a java.util.Date.
		Object retval;
		
		// CInt shares CLng's path, so both yield a Long from SafeToLongObj.
		if (methodName.compareToIgnoreCase("clng") == 0 || methodName.compareToIgnoreCase("cint") == 0)	
			retval = NumberUtils.SafeToLongObj(params[0]);
		else if (methodName.compareToIgnoreCase("int") == 0) 
			retval = (long)Math.floor(NumberUtils.SafeToDoubleObj(params[0]));
                else if (methodName.compareToIgnoreCase("fix") == 0) 
			retval = InternalFix(params);
		else if (methodName.compareToIgnoreCase("cdbl") == 0 || methodName.compareToIgnoreCase("csng") == 0)
			retval = NumberUtils.SafeToDoubleObj(params[0]);
		else if (methodName.compareToIgnoreCase("cstr") == 0)
			retval =  StringUtils.SafeToString(params[0]);
		else if (methodName.compareToIgnoreCase("cdate") == 0)
			retval = InternalCDate(params);
		else
		{
			String message = m_runtime.GetMessage("SYS_MSG_VBS_UNKNOWNSYMBOL","VBS Runtime Error. Unknown symbol '{0}'").replace("{0}", methodName);
            throw new XoneScriptException(message, -1, m_runtime.getCurrentCodeLine());
		}
		
		return retval;
	}

	private Object InternalSqrt(Object[] params) throws XoneScriptException 
	{
		CheckNullParameters("Sqr", params);
        CheckIncorrectParamCount("Sqr", params, 1); 
	
        // Math.sqrt of a negative number gives NaN rather than an error.
        return Math.sqrt(NumberUtils.SafeToDouble(params[0]));
	}

	private Object ExecuteNotOperator(Object[] params) throws XoneScriptException 
	{
		CheckNullParameters("operator NOT", params);
        CheckIncorrectParamCount("operator NOT", params, 1);
	
		Object retval;
		
		// Long and Integer values get a bitwise complement, so Not 0 is -1 and Not 5 is -6.
		// Anything else is read as a boolean through SafeToBool and negated.
		if ((params[0] instanceof Long))		
			retval = ~(NumberUtils.SafeToLong(params[0]));		
		else if ((params[0] instanceof Integer))		
			retval = ~(NumberUtils.SafeToInt(params[0]));		
		else
			retval = !NumberUtils.SafeToBool(params[0]);
		
		return retval;
	}

	private Object ExecuteIsOperator(Object[] params) throws XoneScriptException 
	{
		CheckNullParameters("operator IS", params);
        CheckIncorrectParamCount("operator IS", params, 2);
	
        // The result is true only when both operands are null; two references to the same non-null
        // object give false.
        return ((params[0] == null) && (params[1] == null));
}

	private Object LogicAnd(Object[] params) throws XoneScriptException 
	{
		CheckNullParameters("operator AND", params);
        CheckIncorrectParamCount("operator AND", params, 2);
	
        boolean arg1;
        boolean arg2;
		boolean retval = false;
		
		// Bitwise
		if ((params[0] instanceof Long) || (params[1] instanceof Long))		
		{
			// A Long on either side makes this a 64-bit bitwise AND, with the other side converted
			// by SafeToLong, so 6 And 3 is 2. Otherwise an Integer on either side gives a 32-bit
			// AND. Only when neither operand is integral are both read as booleans.
			Long lArg1 = NumberUtils.SafeToLong(params[0]);
			Long lArg2 = NumberUtils.SafeToLong(params[1]);
			
			return lArg1 & lArg2;
		}
		else if ((params[0] instanceof Integer) || (params[1] instanceof Integer))	
		{
			int lArg1 = NumberUtils.SafeToInt(params[0]);
			int lArg2 = NumberUtils.SafeToInt(params[1]);
			
			return lArg1 & lArg2;
		}
		
		// The caller has already evaluated both operands, so nothing is skipped; SafeToBool
		// decides the truth of each.
		arg1 = NumberUtils.SafeToBool(params[0]);
		arg2 = NumberUtils.SafeToBool(params[1]);
			
		if (arg1 && arg2)
			retval = true;
		
		return retval;
	}

	private Object LogicOr(Object[] params) throws XoneScriptException 
	{
		CheckNullParameters("operator OR", params);
        CheckIncorrectParamCount("operator OR", params, 2);
	
		boolean arg1;
        boolean arg2;
		boolean retval = false;
		
		if ((params[0] instanceof Long) || (params[1] instanceof Long))		
		{
			// The type rules are the same as for And: 6 Or 3 is 7 as a bitwise OR, and a Long on
			// either side widens both operands to 64 bits.
			Long lArg1 = NumberUtils.SafeToLong(params[0]);
			Long lArg2 = NumberUtils.SafeToLong(params[1]);
			
			return lArg1 | lArg2;
		}
		else if ((params[0] instanceof Integer) || (params[1] instanceof Integer))	
		{
			int lArg1 = NumberUtils.SafeToInt(params[0]);
			int lArg2 = NumberUtils.SafeToInt(params[1]);
			
			return lArg1 | lArg2;
		}
		
		arg1 = NumberUtils.SafeToBool(params[0]);
		arg2 = NumberUtils.SafeToBool(params[1]);	
			
		if (arg1 || arg2)
			retval = true;
		
		return retval;
	}

	private Object CompareItems(String methodName, Object[] params) throws XoneScriptException 
	{
		CheckNullParameters(methodName, params);
        CheckIncorrectParamCount(methodName, params, 2);
	
		boolean retval = false;
		
		// A null on either side makes every ordering comparison false, so a < b and a >= b are
		// both false.
		if (params[0] == null || params[1] == null)
			return false;
		
		// The type of the first operand picks the rule. Text is compared with String.compareTo,
		// one character code at a time, so "10" < "9" is true and "Z" < "a" is true.
		if (params[0] instanceof String)
		{
			if (methodName.equals("<")) 
				retval = ((params[0].toString()).compareTo(params[1].toString()) < 0);
			else if (methodName.equals(">"))
				retval = ((params[0].toString()).compareTo(params[1].toString()) > 0);
			else if (methodName.equals("<="))
				retval = ((params[0].toString()).compareTo(params[1].toString()) <= 0);
			else if (methodName.equals(">="))
				retval = ((params[0].toString()).compareTo(params[1].toString()) >= 0);
		}
		else if (params[0] instanceof Calendar)
		{
			// Both sides go through SafeToDate. Calendar.equals also compares settings such as
			// time zone and leniency, not just the instant, so <= and >= can be false for the same
			// moment held in calendars with different settings.
			Calendar cal1 = ObjUtils.SafeToDate(params[0]);
			Calendar cal2 = ObjUtils.SafeToDate(params[1]);
                        
			if (methodName.equals("<")) 
                        {
				retval = cal1.before(cal2);
                        }
			else if (methodName.equals(">"))
                        {
				retval = cal1.after(cal2);
                        }
			else if (methodName.equals("<="))
                        {
				retval = (cal1.before(cal2) || cal1.equals(cal2));

                        }
			else if (methodName.equals(">="))
                        {
				retval = (cal1.after(cal2) || cal1.equals(cal2));
                        }
		}
		
		else 
		{
			// Every other pairing is compared as doubles, so a Long 2 and a string "10" are
			// compared numerically whenever SafeToDouble parses the string.
			double dbl1 = NumberUtils.SafeToDouble(params[0]);
			double dbl2 = NumberUtils.SafeToDouble(params[1]);
			
			if (methodName.equals("<")) 
				retval = (dbl1 < dbl2);
			else if (methodName.equals(">"))
				retval = (dbl1 > dbl2);
			else if (methodName.equals("<="))
				retval = (dbl1 <= dbl2);
			else if (methodName.equals(">="))
				retval = (dbl1 >= dbl2);
		}           
		
		return retval;
	}

	private void CoerceValues(Object[] params) throws XoneScriptException 
	{
		/// Coerce value according to VBScript comparison rules
		CheckIncorrectParamCount("CoerceValues", params, 2);
	
		boolean bCoerced = false;
        
		// Two nulls are left as they are. A single null is replaced by the empty value for the
		// other side's type, so Null = "" becomes "" = "".
		if (params[0] == null &&
			params[1] == null)		
			return;
        else if (params[0] == null)
			params[0] = GetNullValue(params[1]);        
        else if (params[1] == null)
			params[1] = GetNullValue(params[0]);
		
		try
		{
			Object param0 = params[0];
			Object param1 = params[1];
			
			// The classes are compared by name. When they differ, the first operand is converted
			// to the second's class. If that conversion throws, or the classes already match, the
			// second operand is converted to the first's class instead.
			if (!param0.getClass().getName().equals(param1.getClass().getName()))
			{								
				params[0] = ObjUtils.ChangeType(params[0], params[1].getClass());
				bCoerced = true;
			}
		}
		catch(Exception eExc)
		{
		}
			
		// Último intento....
		if (!bCoerced)
		{
			params[1] = ObjUtils.ChangeType(params[1], params[0].getClass());
		}			
	}

	private Object GetNullValue(Object pObject)
	{
		// A String gets "", a Boolean gets false and anything ObjUtils calls numeric gets 0L.
		// Every other value, dates included, gets 0.0.
		if ((pObject instanceof String))
			return "";
		else if (pObject instanceof Boolean)
			return false;
		else if (ObjUtils.IsNumeric(pObject))
			return 0L;            
		else if (ObjUtils.IsDate(pObject))
		{
			Calendar cal = Calendar.getInstance();
			Date dt = new Date(0L);
			cal.setTime(dt);
		}
		
		return 0.0; 
	}

	private Object Power(Object[] params) throws XoneScriptException 
	{
		CheckNullParameters("operator ^", params);
        CheckIncorrectParamCount("operator ^", params, 2);
	
		// A null operand gives null rather than an error.
		if (params[0] == null || params[1] == null)		
			return null;		
		
		// Both sides become doubles, so even 2 ^ 3 returns the Double 8.0.
		double exponent = NumberUtils.SafeToDouble(params[1]);
		double value = NumberUtils.SafeToDouble(params[0]);
		
		return Power(value, exponent);
		
	}
	
	/**
	 * Computes value^exponent. An integral exponent uses repeated multiplication; any other
	 * exponent uses Math.pow.
	 */
	private double Power(double value, double exponent) {

		// Si el exponente es entero hacer exponenciación directa
		if (exponent - Math.floor(exponent) == 0) {
			// A negative integral exponent is multiplied out for its absolute value and then
			// inverted: 2 ^ -3 builds 8.0, then 1/8 = 0.125. An exponent beyond the int range
			// saturates at Integer.MAX_VALUE on the cast. 0 ^ -1 gives 1/0, which is Infinity.
			int nIntExp = (int) exponent;
			double dbRet = 1.0;

			for (int nExp = 0; nExp < Math.abs(nIntExp); nExp++)
				dbRet *= value;

			if (nIntExp < 0)
				dbRet = 1.0 / dbRet;

			return dbRet;
		}

		// Fractional exponents go to Math.pow, so a negative base with a fractional exponent, such
		// as (-8) ^ 0.5, yields NaN.
		return Math.pow(value, exponent);
	}

	private Object DivideItems(Object[] params, boolean bWholeDivide) throws XoneScriptException 
	{
		CheckNullParameters((bWholeDivide ? "operator \\" : "operator /"), params);
        CheckIncorrectParamCount((bWholeDivide ? "operator \\" : "operator /"), params, 2);
	
        
		double dbl1, dbl2;
		long lng1, lng2;
		
		// Coercion runs before the null test and may rewrite both entries of params to a common
		// class.
		CoerceValues(params);

		if (params[0] == null || params[1] == null)		
			return null;		
		
        // A non-numeric string operand (after coercion) is a type mismatch for both division forms.
        if (
			(params[0] instanceof String && !StringUtils.IsNumericLiteral(StringUtils.SafeToString(params[0]))) ||
			(params[1] instanceof String && !StringUtils.IsNumericLiteral(StringUtils.SafeToString(params[1])))
			)
            throw new XoneScriptException(m_runtime.GetMessage("SYS_MSG_VBS_TYPEMISMATCH","VBS Runtime Error. Type Mismatch."), -1, m_runtime.getCurrentCodeLine());
		else if (!bWholeDivide)
		{
			dbl2 = NumberUtils.SafeToDouble(params[1]);					
			dbl1 = NumberUtils.SafeToDouble(params[0]);
				
			// True division is done in double: 7 / 2 is 3.5, and dividing by zero gives Infinity
			// or NaN instead of an error.
			return dbl1 / dbl2;
		}
		else if ((params[0] instanceof Long) || (params[0] instanceof Integer) || bWholeDivide)
		{
			// Integer division converts both sides to long and truncates toward zero: 7 \ 2 is 3
			// and -7 \ 2 is -3. A zero divisor raises ArithmeticException.
			lng1 = NumberUtils.SafeToLong(params[0]);
			lng2 = NumberUtils.SafeToLong(params[1]);
			    
			return lng1 / lng2;
		}
		else
			return null;
	}

	private Object MultiplyItems(Object[] params) throws XoneScriptException 
	{
		CheckNullParameters("operator *", params);
        CheckIncorrectParamCount("operator *", params, 2);
	
		double dbl1, dbl2;
		long lng1, lng2;

		if (params[0] == null || params[1] == null)		
			return null;		
		
        if (
			(params[0] instanceof String && !StringUtils.IsNumericLiteral(StringUtils.SafeToString(params[0]))) ||
			(params[1] instanceof String && !StringUtils.IsNumericLiteral(StringUtils.SafeToString(params[1])))
			)
            throw new XoneScriptException(m_runtime.GetMessage("SYS_MSG_VBS_TYPEMISMATCH","VBS Runtime Error. Type Mismatch."), -1, m_runtime.getCurrentCodeLine());
		else if ((params[0] instanceof Double) || (params[0] instanceof Float) ||				
				 (params[1] instanceof Double) || (params[1] instanceof Float))
		{
			// A Double or Float on either side gives a double product.
			dbl1 = NumberUtils.SafeToDouble(params[0]);
			dbl2 = NumberUtils.SafeToDouble(params[1]);
				
			return dbl1 * dbl2;
		}
		else 
		{
			// Otherwise both sides, numeric-literal strings included, are multiplied as longs, and
			// the product wraps around on long overflow.
			lng1 = NumberUtils.SafeToLong(params[0]);
			lng2 = NumberUtils.SafeToLong(params[1]);
			    
			return lng1 * lng2;
		}
	}

	private Object SubtractItems(Object[] params) throws XoneScriptException 
	{
		CheckNullParameters("operator -", params);
        CheckIncorrectParamCount("operator -", params, 2);
	
		double dbl1, dbl2;
		long lng1, lng2;

		if (params[0] == null || params[1] == null)		
			return null;		
		
        // Two strings are passed to StringUtils.removeChars instead of being rejected.
        if (params[0] instanceof String && params[1] instanceof String)
            return (StringUtils.removeChars(params[0].toString(), params[1].toString()));
		else if ((params[0] instanceof Double) || (params[0] instanceof Float) ||				
				 (params[1] instanceof Double) || (params[1] instanceof Float))
		{
			dbl1 = NumberUtils.SafeToDouble(params[0]);
			dbl2 = NumberUtils.SafeToDouble(params[1]);
				
			return dbl1 - dbl2;
		}
		else if ((params[0] instanceof Long) || (params[0] instanceof Integer))
		{
			// A Long or Integer first operand gives a long difference, and the second operand is
			// converted by SafeToLong whatever its type.
			lng1 = NumberUtils.SafeToLong(params[0]);
			lng2 = NumberUtils.SafeToLong(params[1]);
			    
			return lng1 - lng2;
		}        
        else if (ObjUtils.IsDate(params[0]))
        {
        	if (ObjUtils.IsDate(params[1]))
        	{
        		// Date minus date is the difference in milliseconds, returned as a double, so two
        		// dates one day apart give 86400000.0.
        		dbl1 = ((Calendar)params[0]).getTimeInMillis();
        		dbl2 = ((Calendar)params[1]).getTimeInMillis();
	        	// Devolver la diferencia en milisegundos.
	        	return dbl1 - dbl2;
        	}
        	else	// Agregar o quitar la cantidad de días pasada en params[1]
        	{
        		// The day count becomes a fixed offset of numDays × 86,400,000 ms applied to the
        		// instant. Across a daylight-saving change the clock time therefore shifts by an
        		// hour. The result is a new Calendar in the default zone.
        		long numDays = NumberUtils.SafeToLong(params[1]);
    			Date date = ((Calendar)params[0]).getTime();    			
    			long newTime = date.getTime() + (numDays * 24 * 60 * 60 * 1000);
    			Calendar cal = Calendar.getInstance();
    			cal.setTime(new Date(newTime));
    			return cal;
        	}
        }
		else 
            throw new XoneScriptException("Error de ejecuci\ufffdn. No coinciden los tipos.", -1, m_runtime.getCurrentCodeLine());
	}

	/**
	 * Handles +. A null side is treated as "" only when the other side is a
	 * CharSequence; otherwise any null gives null.
	 */
	private Object AddItems(Object[] params) throws XoneScriptException
	{
		CheckNullParameters("operator +", params);
        CheckIncorrectParamCount("operator +", params, 2);
	
		double dbl1, dbl2;
		long lng1, lng2;
		Object param1 = null;
		Object param2 = null;

		param1 = params[0];
		param2 = params[1];
		
		if ((param1 == null) || (param2 == null))
		{
			if ((param1 instanceof CharSequence) || (param2 instanceof CharSequence))
			{
				if (param1 == null)
					param1 = "";
				if (param2 == null)
					param2 = "";
			}
		  	else
				return null;
		}
		
		// A String first operand concatenates, so "1" + 2 is "12". A String only on the right goes
		// through the numeric branches below instead.
		if (param1 instanceof String)
		{
			return param1.toString() + StringUtils.SafeToString(param2);
		}
		else if ((param1 instanceof Double) || (param1 instanceof Float) ||				
				 (param2 instanceof Double) || (param2 instanceof Float))
		{
			// A Double or Float on either side takes precedence over the integer types, so 1 + 0.5
			// is 1.5.
			dbl1 = NumberUtils.SafeToDouble(param1);
			dbl2 = NumberUtils.SafeToDouble(param2);
				
			return dbl1 + dbl2;
		}
		else if ((param1 instanceof Long) || (param1 instanceof Integer) ||
				(param2 instanceof Long) || (param2 instanceof Integer))
		{
			// Long and Integer sums are computed as long, so two Integers give a Long result. Any
			// other pairing, such as two Booleans, yields null.
			lng1 = NumberUtils.SafeToLong(param1);
			lng2 = NumberUtils.SafeToLong(param2);
			    
			return lng1 + lng2;
		}
		else 
			return null;
	}

	private Object UnaryMinus(Object[] params) throws XoneScriptException 
	{
		CheckNullParameters("operator unary -", params);
        CheckIncorrectParamCount("operator unary -", params, 1);
	
        int tag;                
        Object retval = null;
        long lResult;
        double dResult;
        
        // Unary minus of null is 0L.
        if (params[0] == null)
            return 0L;                
        
        // Tags 1, 2 and 3 are negated as long, tags 4 and 5 as double, and any other tag is a type
        // mismatch. Long.MIN_VALUE negates to itself.
        tag = ObjUtils.GetTypeTag(params[0]);
                
        switch(tag)
        {
            case 1:
            case 2:
            case 3:
                lResult = NumberUtils.SafeToLong(params[0]);
                retval = -lResult;
                break;
            case 4:
            case 5:
                dResult = NumberUtils.SafeToDouble(params[0]);
                retval = -dResult;
                break;
            default:
            	throw new XoneScriptException(m_runtime.GetMessage("SYS_MSG_VBS_TYPEMISMATCH","VBS Runtime Error. Type Mismatch."), -1, m_runtime.getCurrentCodeLine());

        }
		
		return retval;
	}

	private Object InternalIsDate(Object[] params) throws XoneScriptException 
	{
		CheckNullParameters("IsDate", params);
        CheckIncorrectParamCount("IsDate", params, 1);
	
		boolean isdate = false;
		Object date;
		Context context;
		
		try
		{
			date = params[0];
			if ( date == null) 
			{
				Boolean.valueOf(false);
			}
			// An empty string is not a date; this is checked before any parsing.
			if ("".equals(date))
				return false;
			else if (date instanceof Calendar)
			{
				// A Calendar counts as a date when its epoch milliseconds are not zero, so the
				// epoch instant itself is reported as not a date.
				if ((Math.abs(((Calendar)date).getTime().getTime()))> 0)
					return true;
				else
					return false;
			}
			
			context = (Context)m_runtime.getLocale().currentContext();
		}
		catch(Exception eExc)
		{
			// Only a failure while fetching the locale context reaches this handler; it becomes a
			// runtime error with the cause's message appended.
			String message = m_runtime.GetMessage("SYS_MSG_VBS_RUNTIMEERROR","VBS Runtime Error. ").concat(eExc.getMessage());
			throw new XoneScriptException(message, -1, m_runtime.getCurrentCodeLine());
		}
		
		try 
		{                       
			// Every other value, null included, is parsed from its String.valueOf form. A parse
			// failure and a parsed instant of zero milliseconds both leave the answer false.
			Date dt = StringUtils.ParseDateString(context, String.valueOf(date)).getTime();				
			isdate = (Math.abs(dt.getTime()))> 0;
		}
		catch (Exception eExc) 
		{				
		}			
		
		return isdate;
	}   

	private Object InternalDateAdd(Object[] params) throws XoneScriptException 
	{
		CheckNullParameters("DateAdd", params);
				
        CheckIncorrectParamCount("DateAdd", params, 3);
                
        try
        {
                // The arguments are (interval, amount, date). The interval is compared
                // case-sensitively with "s", "n", "h", "d", "m" and "yyyy"; any other text keeps
                // the DAY_OF_YEAR default and adds days.
                String interval = String.valueOf(params[0]);
				Long interVal = 0L ;                
				Calendar date = null;
				
				// Only Long and Integer amounts are read. A Double or String amount leaves 0, so
				// the date comes back with an unchanged value.
				if (params[1] instanceof Long )	interVal = (Long ) params[1];
				if (params[1] instanceof Integer )	interVal = ((Integer)params[1]).longValue();
				
				// A Calendar is cloned so the caller's object is not modified. A date of any other
				// type leaves date null, and the catch below reports the resulting
				// NullPointerException as a runtime error.
				if (params[2] instanceof Calendar)
                    date = (Calendar) ((Calendar)params[2]).clone();
				if (params[2] instanceof Date)
				{	
					date = Calendar.getInstance();
					date.setTime((Date)params[2]);
				}
				if (params[2] instanceof String)					
				{
					date = ObjUtils.SafeToDateFromInstance(params[2]);					
				}
                
                int calInt = Calendar.DAY_OF_YEAR;                
                
                boolean bUseAdd = true;
        		
        		if ("s".equals(interval))
                    calInt = Calendar.SECOND;
                else if ("n".equals(interval))
                    calInt = Calendar.MINUTE;
                else if ("h".equals(interval))
                    calInt = Calendar.HOUR_OF_DAY;
                else if ("d".equals(interval))
                    calInt = Calendar.DAY_OF_YEAR;
                else if ("m".equals(interval))
                {
        			int month = date.get(Calendar.MONTH);
        			// Months are split into whole years and leftover months with Java's truncating
        			// / and %, then one carry brings the month index back into 0..11. -13 months
        			// from January of year Y gives interYear -1 and a leftover of -1, so month -1
        			// becomes 11 and the year drops to Y-2: December two years back.
        			int interYear = (int)(interVal / 12); 
        			int year = date.get(Calendar.YEAR);        			
        			int months;
        			int leftOverMonths = (int)(interVal % 12);
        			year = year + interYear; 
        			months = month + leftOverMonths;
        			if (months > 11)
        			{
        				months = months - 12;
        				year = year + 1;
        			}
        			else if (months < 0)
        			{
        				months = months + 12;
        				year = year - 1;
        			}
        			
        			int day = date.get(Calendar.DAY_OF_MONTH);

        			date.set(Calendar.MONTH, months);
        			date.set(Calendar.YEAR, year);

        			//Corregir fechas por ej 7/30 > 2/30
        			while (true)
        			{
        				// The lenient Calendar rolls an impossible day forward, so the loop
        				// retries one day earlier until day, month and year all read back
        				// unchanged. Day 31 moved into a 28-day month is tried as 31, 30 and 29
        				// before it settles on 28.
        				date.set(Calendar.DAY_OF_MONTH, day);
        				date.set(Calendar.MONTH, months);
        	   			date.set(Calendar.YEAR, year);

        	   			if ((date.get(Calendar.DAY_OF_MONTH) == day) &&
        	   				(date.get(Calendar.MONTH) == months) &&
        	   				(date.get(Calendar.YEAR) == year))
        	   			{
	        	   			// Setting the time to itself makes the Calendar recompute all its
	        	   			// fields before it is returned.
	        	   			date.setTime(date.getTime());
	        	   			break;
        	   			}
        	   			
        	   			day --;
        			}        				
        			
        			bUseAdd = false;
                }                
                else if ("yyyy".equals(interval))
                {
        			// Years keep the month and day and step the day back the same way, so day 29
        			// of February moved into a non-leap year ends on day 28.
        			int interYear = (int)(date.get(Calendar.YEAR) + interVal); 
        			int day = date.get(Calendar.DAY_OF_MONTH);
        			int month = date.get(Calendar.MONTH);

        			//Corregir fechas por ej 2/29/2004 > 2/29/2005
        			while (true)
        			{
        				date.set(Calendar.DAY_OF_MONTH, day);
        				date.set(Calendar.MONTH, month);
        	   			date.set(Calendar.YEAR, interYear);

        	   			if ((date.get(Calendar.DAY_OF_MONTH) == day) &&
							(date.get(Calendar.MONTH) == month) &&
        	   				(date.get(Calendar.YEAR) == interYear))
        	   			{
	        	   			date.setTime(date.getTime());
	        	   			break;
        	   			}
        	   			
        	   			day --;
        			}        				
        			
        			bUseAdd = false;
                }
        		
                if (bUseAdd)
                {
					// The amount is narrowed to int, keeping its low 32 bits, and Calendar.add
					// carries into larger fields, so adding 90 minutes with "n" also moves the
					// hour.
					date.add(calInt, (int) interVal.longValue());
					//Se pide para que se actualice.
					date.getTime();
                }
                return date;
        }
        catch(Exception eExc)
        {
        	String message = m_runtime.GetMessage("SYS_MSG_VBS_RUNTIMEERROR","VBS Runtime Error. ").concat(eExc.getMessage());
            throw new XoneScriptException(eExc, message, -1, m_runtime.getCurrentCodeLine());
        }
	}

	private Object InternalDateDiff(Object[] params) throws XoneScriptException 
	{
		CheckNullParameters("DateDiff", params);
				
        CheckIncorrectParamCount("DateDiff", params, 3); 
                
        try
        {
                // The arguments are (interval, date1, date2), and every result is date2 minus
                // date1, so a later date2 gives a positive count.
                String interval = String.valueOf(params[0]);

                Calendar date2 = ObjUtils.SafeToDate(params[2]);
                
                Calendar date1 = ObjUtils.SafeToDate(params[1]); 
                
                // Unknown intervals keep this default and count seconds.
                long divisor = 1000;
                
                if ("s".equals(interval))
                    divisor = 1000;
                else if ("n".equals(interval))
                    divisor = 60000;
                else if ("h".equals(interval))
                    divisor = 3600000;
                else if ("d".equals(interval))
                    divisor = 86400000;
                else if ("m".equals(interval))
                {
                	int year1 = date1.get(Calendar.YEAR);
                	int year2 = date2.get(Calendar.YEAR);
                	int month1 = date1.get(Calendar.MONTH);
                	int month2 = date2.get(Calendar.MONTH);
                	
                	// Months count month boundaries only and ignore days, so the last day of one
                	// month and the first day of the next are 1 month apart.
                	return (year2 - year1) * 12 + (month2 - month1);
                }
                else if ("yyyy".equals(interval))
                {
                	int year1 = date1.get(Calendar.YEAR);
                	int year2 = date2.get(Calendar.YEAR);

                	// Years likewise compare only the year fields, so a single day across a year
                	// boundary counts as 1.
                	return (year2 - year1);
                }
                
                // Long division truncates toward zero: 36 hours apart with "d" is 129,600,000 /
                // 86,400,000 = 1, and the same gap reversed is -1.
                return ((date2.getTime()).getTime() - (date1.getTime()).getTime()) / divisor;
        }
        catch(Exception eExc)
        {
            String message = m_runtime.GetMessage("SYS_MSG_VBS_RUNTIMEERROR","VBS Runtime Error. ");            
            String sExc = eExc.getMessage();
			
            // Some exceptions carry no message, so Utils.getThrowableMessage supplies the text for
            // the error.
            if (TextUtils.isEmpty(sExc))
				sExc = Utils.getThrowableMessage(eExc);
			
			message = message.concat(sExc);
            
            throw new XoneScriptException(eExc, message, -1, m_runtime.getCurrentCodeLine());
        }
	}      


	private Object InternalCDate(Object[] params) throws XoneScriptException 
	{
		CheckNullParameters("CDate", params);
        CheckIncorrectParamCount("CDate", params, 1);
	
        
        Object param1 = params[0];
        
        // Null becomes the epoch Date (0 ms), a Date is returned as it is and a Calendar is
        // converted to its Date, so CDate always yields a java.util.Date.
        if (param1 == null)
        	return new Date(0);        
        else if (param1 instanceof Date)
        	return param1;
        else if (param1 instanceof Calendar)
        	return ((Calendar) param1).getTime();
        
        Context context = (Context)m_runtime.getLocale().currentContext();
        
		try 
		{                       
			// Other values are parsed from their string form with the locale context and an extra
			// argument of 4 passed to ParseDateString. A parse failure becomes a script error
			// carrying only the original message.
			Calendar retval = StringUtils.ParseDateString(context, String.valueOf(param1), 4);
			return(retval.getTime());			
		}
		catch (Exception exc) 
		{                        
			throw new XoneScriptException(exc.getMessage(), -1, m_runtime.getCurrentCodeLine());
		}          
	}

	private Object InternalLCase(Object[] params) throws XoneScriptException 
	{
		CheckNullParameters("LCase", params);
        CheckIncorrectParamCount("LCase", params, 1);
	
		Object object = params[0];
	    // Null becomes "", and toLowerCase with no argument follows the JVM default locale.
	    if (object == null) return "";        
	    return object.toString().toLowerCase();
	}

	private Object InternalUCase(Object[] params) throws XoneScriptException 
	{
		CheckNullParameters("UCase", params);
        CheckIncorrectParamCount("UCase", params, 1);
	
		Object object = params[0];
	    // This works like LCase, but with toUpperCase.
	    if (object == null) return "";
	    return object.toString().toUpperCase();
	}

	/**
	 * Abs handles Long, Integer, Double, Float and numeric strings. Null, any other type or an
	 * unparsable string gives 0L.
	 */
	private Object InternalAbs(Object[] params) throws XoneScriptException 
	{
		CheckNullParameters("Abs", params);
        CheckIncorrectParamCount("Abs", params, 1);
	
		Object object = params[0];
	    if (object == null) return 0L;
	    try {
	    	// The result type follows the input: an Integer stays an int and a Float stays a
	    	// float. Math.abs(Integer.MIN_VALUE) stays negative.
	    	if (object instanceof Long)
	    		return Math.abs(((Long) object).longValue());
	    	if (object instanceof Integer)
	    		return Math.abs(((Integer) object).intValue());
	    	if (object instanceof Double)
	    		return Math.abs(((Double) object).doubleValue());
	    	if (object instanceof Float)
	    		return Math.abs(((Float) object).floatValue());
	    	if (object instanceof String)
	    	{
	    		// Long parsing is tried first, so "-5" gives 5L, while "-2.5" fails it and becomes
	    		// 2.5 through parseDouble. If parseDouble fails too, its exception escapes the
	    		// inner catch and is absorbed by the outer one.
	    		try {
	    			return Math.abs(Long.parseLong((String) object));
	    		} catch (java.lang.NumberFormatException exc) {
	    			return Math.abs(Double.parseDouble((String) object));
	    		}
	    	}
	    } catch (java.lang.NumberFormatException exc) {
	    	//return some default long
	    }
	    return 0L;
	}

	@Override
	public IRuntimeTypeInfo GetTypeInfo(String arg0)
	{
		// No type information is offered for any name.
		return null;
	}

	@Override
	public Object GetPropertyManager(String arg0, Object[] arg1) throws XoneScriptException 
	{
		// This function object exposes no properties or methods, so any property access on it is a
		// script error.
		throw new XoneScriptException(m_runtime.GetMessage("SYS_MSG_VBS_CLASSHASNOPROPS","VBS Runtime Error. This object has no properties nor methods."), -1, m_runtime.getCurrentCodeLine());
	}

	@Override
	public String getDefaultMethod()
	{
		return null;
	}

	@Override
	public String getName() 
	{
		return null;
	}
	
	private void CheckIncorrectParamCount(String methodName, Object[] params, int nRequiredParams) throws XoneScriptException 
	{
        // This reads params.length, so the null-array check has to run first; with the order
        // swapped, a null array would throw NullPointerException instead of raising a script
        // error.
        int nParamCount = params.length;
        
        if (nParamCount != nRequiredParams)
        {
        	String message = m_runtime.GetMessage("SYS_MSG_VBS_BADPARAMCOUNT","VBS Runtime Error. Incorrect number of parameters for '{0}'").replace("{0}", methodName);
            throw new XoneScriptException(message, -1, m_runtime.getCurrentCodeLine());
        }
	}

    private void CheckIncorrectParamCount(String methodName, Object[] params, int nRequiredParamsMin, int nRequiredParamsMax) throws XoneScriptException 
	{
        int nParamCount = params.length;
        
        // Both bounds are inclusive, so (2, 3) accepts two or three arguments.
        if (nParamCount < nRequiredParamsMin || nParamCount > nRequiredParamsMax)
        {
        	String message = m_runtime.GetMessage("SYS_MSG_VBS_BADPARAMCOUNT","VBS Runtime Error. Incorrect number of parameters for '{0}'").replace("{0}", methodName);
            throw new XoneScriptException(message, -1, m_runtime.getCurrentCodeLine());
        }
	}

	private void CheckNullParameters(String methodName, Object[] params) throws XoneScriptException 
	{
		// Only a missing array is rejected. Null elements pass, and each helper decides what a
		// null argument means.
		if (params == null)
		{
			String message = m_runtime.GetMessage("SYS_MSG_VBS_NULLPARAMS","VBS Runtime Error. Expected parameters for '{0}'").replace("{0}", methodName);
			throw new XoneScriptException(message, -1, m_runtime.getCurrentCodeLine());
		}
		
	}

   
   public boolean isRuntimeFunction(String methodName)
   {
	   // Lowercasing makes the lookup case-insensitive, in line with Invoke's comparisons for word
	   // names. The name is then compared one entry at a time against a fixed list.
	   String sName = methodName.toLowerCase();
	   
	   String[] arrNames = {"+",
	 			  				"*",		
	 			  				"-",
	 			  				"/",
	 			  				"=",
	 			  				"<",
	 			  				">",
	 			  				"<>",
	 			  				"and",
	 			  				"or",
	 			  				"is",
	 			  				"not",
	 			  				"^",
	 			  				"-+",
	 			  				">=",
	 			  				"<=",
	 			  				"\\",
	 			  				"&",	 			         
	 			  				"mod",
	 			  				"acos",
	 			  				"atn",
	 			  				"cos",
	 			  				"sin",		
	 			  				"sqr",
	 			  				"clng",
	 			  				"cint",
	 			  				"cstr",
	 			  				"cdbl",
	 			  				"cdate",
	 			  				"instr",
	 			  				"mid",
	 			  				"len",
	 			  				"lenb",
	 			  				"right",
	 			  				"left",
	 			  				"replace",
	 			  				"array",
	 			  				"isempty",
	 			  				"isnull",
	 			  				"isdate",
	 			  				"month",
	 			  				"monthname",
	 			  				"day",
	 			  				"year",
	 			  				"chr",
	 			  				"int",
	 			  				"formatnumber",
	 			  				"trim",
	 			  				"hour",
	 			  				"minute",
	 			  				"second",
	 			  				"isnumeric",
	 			  				"string",
	 			  				"week",
	 			  				"dateadd",
	 			  				"datediff",
	 			  				"lcase",
	 			  				"ucase",
	 			  				"abs",
	 			  				"split",
	 			  				"ubound",
	 			  				"round",
								"weekday",
                                "formatdatetime",
	 			  				"createobject",
	 			  				"createobjectex",
                                "strcomp",
                                "fix",
                                "delay",
								"asc",
								"log",
								"exp",
                                                                "rnd",
                                                                "startwith",
                                                                "endwith",
                                                                "tan"
	 			  				};
	   
	   // The scan is linear, and the first equal entry returns true.
	   for (String value : arrNames) 
	   {        
		   if (sName.equals(value))
		   {
			   return true;
		   }	      
	   }
	   
	   return false;
   }   
	
   private Object Rnd(Object[] params)
   {
	   Random prng;
	   double nVal = 0;
	   
	   int nseed = 0;
	   
	   // An optional first argument is a seed, which defaults to 0 when it is absent or cannot be
	   // converted.
	   if (params != null && params.length > 0)
		   nseed = NumberUtils.SafeToInt(params[0], 0);
					
	   // Each call creates a new generator. A positive seed makes the result repeatable, so Rnd(5)
	   // returns the same number every time; a seed of 0, a negative seed or no seed uses a
	   // freshly seeded generator. nextDouble always lies in [0, 1).
	   prng = new Random();
	   
	   if (nseed > 0)
		   prng.setSeed(nseed);
	   
	   nVal = prng.nextDouble();	   
	   
	   return nVal;
   }  
   
   private Object InternalStartWith(Object[] params) throws XoneScriptException
   {
	    CheckIncorrectParamCount("StartWith", params, 2);
	   
	    // A null on either side gives false rather than an error, and the test is case-sensitive.
	    if (params[0] == null || params[1] == null)
	    	return false;
	    
		return StringUtils.SafeToString(params[0]).startsWith(StringUtils.SafeToString(params[1])); 
   }

   private Object InternalEndWith(Object[] params) throws XoneScriptException
   {
	    CheckIncorrectParamCount("EndWith", params, 2);
	   
	    // The null rule is the same as in StartWith, but this tests the end of the string.
	    if (params[0] == null || params[1] == null)
	    	return false;
	    
		return StringUtils.SafeToString(params[0]).endsWith(StringUtils.SafeToString(params[1])); 
   }

}
