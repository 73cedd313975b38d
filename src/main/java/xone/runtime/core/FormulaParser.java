/*
 * Turns an infix formula string into a postfix token list held in m_stack and then evaluates that
 * list. ParseFormula splits the text with GetNextToken and orders operators by OperatorPriority,
 * using one operator stack per nesting level and recursing at each opening parenthesis.
 * EvaluateFormula walks a copy of the list with an operand stack and hands each operator to
 * ExecuteOperator, which dispatches to the arithmetic, string, date, comparison and logic helpers.
 * Parsing must come first, either directly or through EvaluateFormula with non-empty text. The
 * parser also keeps a list of trigger names with no duplicates.
 */
package xone.runtime.core;

import com.pelvera.interfaces.FormulaToken;
import com.pelvera.interfaces.IFormulaParseStack;
import com.pelvera.interfaces.IFormulaParser;
import com.pelvera.interfaces.IMessageHolder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Stack;
import java.util.Vector;

import xone.utils.FormulaUtils;
import xone.utils.NumberUtils;
import xone.utils.ObjUtils;
import xone.utils.StringUtils;

// Analizador de expresiones

public class FormulaParser implements IFormulaParser
{
	protected String m_strType = "N6";
	protected String m_strText;
	
	/**
	 * Output of parsing: the formula in postfix order. It is cleared at the start of each
	 * top-level parse and read by EvaluateFormula, so one parser holds one formula at a time.
	 */
	protected FormulaParseStack m_stack = new FormulaParseStack();
	protected int m_nError;
	protected IMessageHolder m_messages;
	protected int m_priority;

	/**
	 * Characters that end a token outside quotes. The space is one of them, so words such as and
	 * or or only become separate tokens when blanks or other terminators set them apart.
	 */
	protected static String tokens = "()+-*/=<> !";

	protected List<String> m_triggers;

	public FormulaParser(IMessageHolder messages)
	{
		m_messages = messages;
	}

	@Override
	public String getSourceText()
	{
		return m_strText;
	}

	@Override
	public IFormulaParseStack getStack()
	{
		return m_stack;
	}	
	
	public String getType() {
		return m_strType;
	}
	
	public void setType(String type) {
		m_strType = type;
	}
	
	public int getError()
	{
		return m_nError;
	}
	
	/**
	 * The trimmed text is kept only for getSourceText. Parsing runs on the untrimmed string, and
	 * any surrounding blanks come out as empty tokens that are dropped.
	 */
	public int ParseFormula(String sFormula)
	{
		m_strText = sFormula.trim();
		return ParseFormula(sFormula, 0);
	}
	
	/**
	 * Operators wait in a stack of this nesting level and go out once an operator that binds no
	 * tighter follows, or the level ends. Returns the index reached, or -1 on a syntax error
	 * such as two operators in a row. Only the call with index 0 clears the stack.
	 */
	public int ParseFormula(String sFormula, int index)
	{
		String sToken;
		Stack<String> ops = new Stack<String>();
		int nPrio,nFormulaLen;
		
		if( index == 0 )
		{
			m_stack.Clear();
			m_priority = 0;
		}
		
		nFormulaLen=sFormula.length();		

		while( index < nFormulaLen )
		{
			sToken = GetNextToken(sFormula,index);
			index += sToken.length();
			sToken = sToken.trim();
			
			if( sToken.length() > 0 && FormulaUtils.IsOperator(sToken) )
			{
				// A waiting operator of equal or higher priority goes out first, which makes equal
				// priorities left-associative: 8-3-2 gives 8 3 - 2 -, that is (8-3)-2 = 3. In
				// 1+2*3 the + keeps waiting under * and the output is 1 2 3 * +.
				nPrio = OperatorPriority(sToken);
				while( !ops.isEmpty() && OperatorPriority(ops.peek()) >= nPrio )
					m_stack.PushToken(new FormulaToken(ops.pop()));
				ops.push(sToken);
				//	Anterior a un operador tiene que venir un valor, si es un operador da el error
				sToken = GetNextToken(sFormula,index);
				index += sToken.length();
				sToken = sToken.trim();

				if( FormulaUtils.IsOperator(sToken) ) 
					return -1;	 
			}

			// The token read right after an operator also falls through to these checks, so
			// 2*(1+3) works. The recursive call parses up to the matching ) and returns the index
			// just past it. Its operators are flushed at that level, so a parenthesised group
			// reaches the output before any operator waiting outside it.
			if( sToken.compareTo("(") == 0)
			{
				index = ParseFormula(sFormula, index);
				if( -1 == index )
					return -1;
				// Cleared so that the ( itself is not pushed as an operand.
				sToken = "";
			}
			// The ) has already been consumed, so the caller resumes right after it.
			if (sToken.compareTo(")") == 0)
				break;

			if( sToken.length() > 0 )
				m_stack.PushToken(new FormulaToken(sToken));
		}
		while( !ops.isEmpty() )
			m_stack.PushToken(new FormulaToken(ops.pop()));
		
		return index;
	}

	@Override
	public Object EvaluateFormula(String sFormula) throws Exception
	{
		// With empty text nothing is parsed, and the stack left by the last parse is evaluated
		// again. A syntax error gives null.
		if( !StringUtils.IsEmptyString(sFormula) )
		{
			if( -1 == ParseFormula(sFormula) )
			return null;
		}
		return EvaluateFormula(m_stack); 
	}

	/**
	 * Postfix evaluation. It works on a copy of the token list, so the same stack can be evaluated again.
	 * A stack holding an operator without two operands throws EmptyStackException.
	 */
	@Override
	public Object EvaluateFormula(IFormulaParseStack f_stack) throws Exception
	{
		FormulaToken op1;
		FormulaToken op2;
		FormulaToken tok;
		Object oResult;
		Vector<FormulaToken> tokenList;
		Stack<Object> operandos;
		String sOperator = "";

		tokenList = new Vector<FormulaToken>(f_stack.getTokenList());
		operandos = new Stack<Object>();
		
		while( tokenList.size() > 0 )
		{
			tok = tokenList.firstElement();
			tokenList.removeElement(tok);
			
			// For 1 2 3 * +, the * takes 3 and then 2 and pushes 6; the + then takes 6 and 1 and
			// pushes 7. Results go back as plain objects and are wrapped into tokens again when
			// they are popped as operands.
			if( tok.isOperator() )
			{
				op1 = new FormulaToken(operandos.pop());
				op2 = new FormulaToken(operandos.pop());	

				sOperator = tok.getRawStringTokenValue();

				// El primer operando es el que se apiló antes
				oResult = ExecuteOperator(sOperator, op2, op1);
				operandos.push(oResult);
			}
			else
				operandos.push(tok);
		}
			
		// An empty token list makes this pop throw EmptyStackException. A lone operand comes back
		// as its raw token value.
		oResult = operandos.pop();
		if( oResult instanceof FormulaToken )
			oResult = ((FormulaToken)oResult).getRawTokenValue();
		return oResult;
	}

	/**
	 * Reads the raw value of each operand and dispatches on the operator text, compared
	 * case-sensitively. An operator not listed here yields null.
	 */
	private Object ExecuteOperator(String sOperator, FormulaToken op1, FormulaToken op2)
	{
		Object o1;
		Object o2;
		Object oResult = null;

		o1 = op1.getRawTokenValue();
		o2 = op2.getRawTokenValue();

		if(sOperator.equals("+") )
			oResult = AddTokens(o1,o2);
		else if(sOperator.equals("-") )
			oResult = SubtractTokens(o1,o2);
		else if(sOperator.equals("/"))
			oResult = DivideTokens(o1,o2);
		else if(sOperator.equals("*")) 
			oResult = MultiplyTokens(o1,o2);
		else if(sOperator.equals("&"))
		{
			//	Apilo los 2 operandos como string
			o1 = ObjUtils.ChangeType(o1,o2.getClass());
			// The left operand is first converted to the class of the right operand, and then both
			// are turned into strings before AddTokens.
			if( !(o1 instanceof String) )
				o1 = o1.toString();
			if( !(o2 instanceof String) )
				o2 = o2.toString();
			oResult = AddTokens(o1,o2);
		}
		else if(sOperator.equals("and"))
			oResult = LogicAnd(o1,o2);
		else if(sOperator.equals("or"))
			oResult = LogicOr(o1,o2);
		else if(sOperator.equals("=") )
			oResult = LogicEquals(o1,o2);
		else if(sOperator.equals("<>") || sOperator.equals("!="))
			oResult = LogicNotEquals(o1,o2);
		else if(sOperator.equals(">") || sOperator.equals("<") || sOperator.equals(">=") || sOperator.equals("<="))
			oResult = CompareItems(sOperator, o1, o2);

		return oResult;
	}	

	/**
	 * Numbers compare as longs when both sides are whole, otherwise as doubles. Two dates compare
	 * by time, and a string on the left compares lexicographically with the other side turned into
	 * a string. Only the left operand picks the numeric branch. Any other mix of types, or any
	 * other operator, yields false.
	 */
	private Object CompareItems(String sOperator, Object o1, Object o2) {

		boolean bResult = false;
		double fNum1, fNum2;
		long lNum1, lNum2;
		String s_o1, s_o2;
		Calendar d1,d2;

		if( ObjUtils.IsNumeric(o1) )
		{
			if( ObjUtils.IsLong(o1) && ObjUtils.IsLong(o2) )
			{
				lNum1 = NumberUtils.SafeToLong(o1);
				lNum2 = NumberUtils.SafeToLong(o2);
				
				if( sOperator.equals(">"))
					bResult = (lNum1 > lNum2);
				else if( sOperator.equals(">="))
					bResult = (lNum1 >= lNum2);
				else if( sOperator.equals("<"))
					bResult = (lNum1 < lNum2);
				else if( sOperator.equals("<="))
					bResult = (lNum1 <= lNum2);
			}
			else
			{
				fNum1 = NumberUtils.SafeToDouble(o1);
				fNum2 = NumberUtils.SafeToDouble(o2);
				
				if( sOperator.equals(">"))
					bResult = (fNum1 > fNum2);
				else if( sOperator.equals(">="))
					bResult = (fNum1 >= fNum2);
				else if( sOperator.equals("<"))
					bResult = (fNum1 < fNum2);
				else if( sOperator.equals("<="))
					bResult = (fNum1 <= fNum2);
			}
		} 
		else if( ObjUtils.IsDate(o1) && ObjUtils.IsDate(o2) ) {

			d1 = ObjUtils.SafeToDate(o1);
			// A date that converts to null is replaced by the current time, so comparing it under
			// < with a date tomorrow gives true.
			if( !(d1 instanceof Calendar) )
				d1 = Calendar.getInstance();

			d2 = ObjUtils.SafeToDate(o2);
			if( !(d2 instanceof Calendar) )
				d2 = Calendar.getInstance();
				
			// >= and <= add an equality test through compareTo, because after and before are
			// strict.
			if( sOperator.equals(">"))
				bResult = (d1.after(d2));
			else if( sOperator.equals(">="))
				bResult = (d1.after(d2) || (d1.compareTo(d2) == 0));
			else if( sOperator.equals("<"))
				bResult = (d1.before(d2));
			else if( sOperator.equals("<="))
				bResult = (d1.before(d2) || (d1.compareTo(d2) == 0));
		}
		else if( o1 instanceof String ) {
			s_o1 = StringUtils.SafeToString(o1);
			s_o2 = StringUtils.SafeToString(o2);
			
			if( sOperator.equals(">"))
				bResult = (s_o1.compareTo(s_o2) > 0);
			else if( sOperator.equals(">="))
				bResult = (s_o1.compareTo(s_o2) >= 0);
			else if( sOperator.equals("<"))
				bResult = (s_o1.compareTo(s_o2) < 0);
			else if( sOperator.equals("<="))
				bResult = (s_o1.compareTo(s_o2) <= 0);
		}
			
		return (bResult);
	}

	@Override
	public Object EvaluateFormula() throws Exception
	{
		return EvaluateFormula("");
	}

	public void AddTrigger(String sTrigger)
	{
		// The list is created on first use and keeps each name once. IsTrigger reports false until
		// a name has been added.
		if( m_triggers == null )
			m_triggers = new ArrayList<String>();
		if( !m_triggers.contains(sTrigger) )
			m_triggers.add(sTrigger);
	}

	@Override
	public boolean IsTrigger(String sTrigger)
	{
		if( m_triggers == null )
			return false;
		return m_triggers.contains(sTrigger);
	}
	
	private boolean LogicNotEquals(Object o1, Object o2)
	{
		return !ObjUtils.EqualObj(o1, o2);
	}

	private boolean LogicEquals(Object o1, Object o2)
	{
		return ObjUtils.EqualObj(o1, o2);
	}

	private Object LogicOr(Object o1, Object o2)
	{
		boolean b1,b2;

		try
		{			
			// Both operands are converted to booleans. If either conversion throws, the result is
			// false instead of an exception.
			b1 = NumberUtils.SafeToBool(o1);
			b2 = NumberUtils.SafeToBool(o2);
			
			return (b1 || b2);			
		}
		catch(Exception e)
		{
		}
		return false;
	}

	private Object LogicAnd(Object o1, Object o2)
	{
		boolean b1,b2;

		try
		{			
			b1 = NumberUtils.SafeToBool(o1);
			b2 = NumberUtils.SafeToBool(o2);
			
			return (b1 && b2);
		}
		catch(Exception e)
		{
		}
		return false;
	}

	private int OperatorPriority(String sOperator)
	{
		int nResult=0;

		// Lower-casing lets AND and OR match. Priorities rise from or (5) through and, equality,
		// relational and additive to multiplicative (10). An unknown operator gets 0, so arriving
		// it forces every waiting operator out, and while waiting only another 0 forces it out.
		sOperator = sOperator.toLowerCase();

		if(sOperator.equals("or") )
			nResult = 5;
		else if(sOperator.equals("and"))
			nResult = 6;
		else if(sOperator.equals("=") || sOperator.equals("<>") || sOperator.equals("!="))
			nResult = 7;
		else if(sOperator.equals(">") || sOperator.equals("<") || sOperator.equals(">=") || sOperator.equals("<="))
			nResult = 8;
		else if(sOperator.equals("+") || sOperator.equals("-"))
			nResult = 9;
		else if(sOperator.equals("*") || sOperator.equals("/"))
			nResult = 10;
		return nResult;	
	}

	/**
	 * Returns the literal text from index up to the first terminator outside single quotes, or the
	 * terminator itself when that text is empty. The caller advances by the length of this string,
	 * so it must be an exact slice of the formula.
	 */
	private String GetNextToken(String sFormula, int index)
	{
		String sToken = "";
		String sCurrent = "";
		int i,j;
		boolean bInQuote = false;
		int nFormulaLen;
		
		nFormulaLen=sFormula.length();	
		i = index;		

		while( i < nFormulaLen )
		{
			sCurrent = sFormula.substring(i,i+1); 
			j = i+1;
			// Quote marks stay in the token and switch whether terminators count, so 'a b' comes
			// back whole with its quotes. An unmatched quote runs the token to the end of the
			// formula.
			if( sCurrent.equals("'"))
			{
				if( !bInQuote)
					bInQuote = true;
				else
					bInQuote = false;
			}
			if( tokens.indexOf(sCurrent) != -1 &&
				!bInQuote)
			{
				//	Si está vacío el token me guardo el token terminador
				if( sToken.length() == 0)
					sToken = sCurrent;

				//	Me manejo con especiales en el caso de los operadores que tienen más de un caracter
				if(sToken.equals("<"))
				{
					//	Me guardo el siguiente caracter
					if( i < nFormulaLen-1 )
					{
						// Reached only when < is the token by itself. Here <> and <= come back as
						// two-character tokens, so the caller skips both characters. The changes
						// to i have no effect because the method returns below.
						char c = sFormula.charAt(j);
						if( c == '>' )
						{
							sToken += c;
							i++;
						}
						else if( c == '=' )
						{
							sToken += c;
							i++;
						}
						else
							i--;
					}
				}
				
				// In the same way != and >= are joined, and a bare ! or > stays one character.
				if(sToken.equals("!"))
				{
					//	Me guardo el siguiente caracter
					if( i < nFormulaLen-1 )
					{
						char c = sFormula.charAt(i+1);
						if( c == '=' )
							sToken += c;
					}					
				}
				else if(sToken.equals(">"))
				{
					//	Me guardo el siguiente caracter
					if( i < nFormulaLen-1 )
					{
						char c = sFormula.charAt(i+1);
						if( c == '=' )
							sToken += c;
					}					
				}

				// A non-empty run of text returns here without the terminator, which is read on
				// the next call.
				return sToken;
			}
			else
			{
				sToken += sCurrent;
			}

			i++;
		}

		return sToken;
	}	
	
	private Object DivideTokens(Object o1, Object o2)
	{
		double x1,x2;
		long l1,l2;
		
		// Whole operands divide as longs and truncate, so 7/2 gives 3, and a zero divisor gives
		// Integer 0. Otherwise doubles are used, and a divisor within 1e-06 of zero gives 0.0:
		// 1.0/0.0000005 gives 0.0.
		if( NumberUtils.IsInteger(o1) && NumberUtils.IsInteger(o2) )
		{
			l1 = NumberUtils.SafeToLong(o1);
			l2 = NumberUtils.SafeToLong(o2);
			
			if (l2 != 0)
				return (l1 / l2);
			else
				return 0;
		}
		else
		{
			x1 = NumberUtils.SafeToDouble(o1);
			x2 = NumberUtils.SafeToDouble(o2);
			
			if (Math.abs(x2) > 1e-06)
				return (x1 / x2);
			else
				return 0.0;
		}
	}

	private Object MultiplyTokens(Object o1, Object o2)
	{
		double x1,x2;
		long l1,l2;
		
		// A product beyond the long range wraps around, as Java long arithmetic does.
		if( NumberUtils.IsInteger(o1) && NumberUtils.IsInteger(o2) )
		{
			l1 = NumberUtils.SafeToLong(o1);
			l2 = NumberUtils.SafeToLong(o2);

			return (l1 * l2);
		}
		else 
		{
			x1 = NumberUtils.SafeToDouble(o1);
			x2 = NumberUtils.SafeToDouble(o2);

			return (x1 * x2);
		}
	}
	
	private Object SubtractTokens(Object o1, Object o2)
	{
		double x1,x2;
		long l1,l2;
		Calendar c1,c2;

		if( NumberUtils.IsInteger(o1) && NumberUtils.IsInteger(o2) )
		{
			l1 = NumberUtils.SafeToLong(o1);
			l2 = NumberUtils.SafeToLong(o2);
			
			return (l1 - l2);
		}
		else if( o1 instanceof String) {
			//	Está concatenado un caracter o un string antes del número
			String s1 = StringUtils.SafeToString(o1);
			String s2 = StringUtils.SafeToString(o2);
			
			// Every occurrence of s2 is removed, so abcab minus ab gives c.
			return (s1.replace(s2,""));
		}
		else if( o1 instanceof Calendar) {
			//-- Se asume que tengo la fecha que se pide como segundo parametro
			c1 = ObjUtils.SafeToDate(o1);

			int tag = ObjUtils.GetTypeTag(o2);
			if(tag == ObjUtils.OBJ_TYPE_CALENDAR) {
				c2 = ObjUtils.SafeToDate(o2);			
				
				//-- En java es diferente asi que aca se hacen malabares
				long dif = c1.getTime().getTime()-c2.getTime().getTime();
				// The millisecond difference becomes a time since the epoch. Two dates one day
				// apart give 86400000 ms, so c1 is set to one day past the epoch.
				c1.setTime(new Date(dif));
				return c1;

			} else {
				// The value is added as days. A null from SafeToLongObj throws on unboxing.
				long days = NumberUtils.SafeToLongObj(o2);
				c1.add(Calendar.DAY_OF_MONTH, (int)days);
				return c1;
			}

		} else {
			x1 = NumberUtils.SafeToDouble(o1);
			x2 = NumberUtils.SafeToDouble(o2);

			return (x1-x2);
		}
	}

	private Object AddTokens(Object o1, Object o2)
	{
		double x1,x2;
		long l1,l2;
		Calendar c1;
		Object o;
		
		if( NumberUtils.IsInteger(o1) && NumberUtils.IsInteger(o2) )
		{
			l1 = NumberUtils.SafeToLong(o1);
			l2 = NumberUtils.SafeToLong(o2);
			
			return (l1 + l2);
		}
		else
		{
			//	Me aseguro que el segundo parametro, si es primero lo intercambio
			if( !(o1 instanceof Calendar) && (o2 instanceof Calendar) ){
				// The swap makes 5 + date behave like date + 5.
				o = o1;
				o1 = o2;
				o2 = o;
			}
		
			if(o1 instanceof String)
			{
				//	Está concatenado un caracter o un string antes del número
				String s1 = StringUtils.SafeToString(o1);
				String s2 = StringUtils.SafeToString(o2);
				
				// Reached only when the operands are not both integers. A number on the left with
				// a string on the right goes to the double branch instead.
				return (s1+s2);
			}
			else if( o1 instanceof Calendar) {
				//-- Se asume que tengo la fecha que se pide como segundo parametro
				c1 = ObjUtils.SafeToDate(o1);

				if( (o2 instanceof Calendar) || (o2 instanceof Date) )
				{
					//-- Error, no puedo sumar fechas
					m_nError = -3;
					return null;
				} 
				else {
					// Any other right operand counts as days, so date + 3 moves the date three
					// days forward. The long is cast to int.
					long days = NumberUtils.SafeToLongObj(o2);
					c1.add(Calendar.DAY_OF_MONTH, (int)days);
					return c1;
				}
					
			} else {
 				x1 = NumberUtils.SafeToDouble(o1);
				x2 = NumberUtils.SafeToDouble(o2);

				return (x1+x2);
			}
		}
	}
}
