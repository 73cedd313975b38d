/*
 * Expression node for a name followed by arguments, evaluated against the runtime as an array
 * element, a property or a method call. Arguments start in m_expParams as parsed expressions, and
 * Evaluate copies them into m_evalParams when the counts fit before evaluating them. An array
 * variable turns the arguments into an index list and an IArrayEvaluator; any other item is
 * resolved through its type info, following default methods, and is then invoked or asked for a
 * property manager. m_bIsEvaluating is cleared before every return and before each exception the
 * method throws itself.
 */
package xone.scripting.vbscript;

import com.pelvera.interfaces.IArrayEvaluator;
import com.pelvera.interfaces.IReadable;
import com.pelvera.interfaces.IScriptRuntime;
import com.pelvera.interfaces.IVariable;

import java.util.Vector;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.InvokeType;
import xone.interfaces.ItemPurpose;
import xone.interfaces.RuntimeTypeInfoType;
import xone.interfaces.XoneScriptException;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

public class VbsArrayFunctionMethod extends ExpressionItem {
	protected String m_name;
	protected int m_nParams;
	/**
	 * Parsed argument expressions in source order, filled by Add.
	 */
	protected Vector<ExpressionItem> m_expParams;
	/**
	 * Evaluate and Dump cast each entry to ExpressionItem, so only ExpressionItems may be stored
	 * here, whether they are copied from m_expParams or inserted by InsertEvalParams.
	 */
	protected Vector<Object> m_evalParams;

	protected boolean m_bIsEvaluating;

	public VbsArrayFunctionMethod(String aName, int aParams, int aCodeLine) {
		super(aCodeLine);
		m_name = aName;
		m_nParams = aParams;
		m_bIsEvaluating = false;
		m_expParams = new Vector<ExpressionItem>();
		m_evalParams = new Vector<Object>();
	}

	/**
	 * Takes the name and parameter count from a function definition; both parameter lists start
	 * empty, as in the other constructor.
	 */
	public VbsArrayFunctionMethod(VbsFunctionSub aFunction, int aCodeLine) {
		super(aCodeLine);
	
		m_name = aFunction.GetName();
		m_nParams = aFunction.GetParamsCount();
		m_bIsEvaluating = false;
		m_expParams = new Vector<ExpressionItem>();
		m_evalParams = new Vector<Object>();
	}

	public int GetParamsCount() {
		return (m_nParams);
	}

	/**
	 * Inserts at index 0, so the last parameter added ends up first: adding a and then b gives [b,
	 * a].
	 */
	public void InsertEvalParams(Object aObj) {
		m_evalParams.insertElementAt(aObj, 0);
	}

	public void ClearEvalP() {
		m_evalParams.removeAllElements();
	}

	/**
	 * Prints this node, then each parsed and each evaluated parameter two tabs deeper.
	 */
	public void Dump(int aDepth) {
		String leader = GenerateLeader(aDepth);
		String s;
		s = leader + "CVbsArrayFunctionMethod<" + hashCode() + "> Name:"
				+ m_name + " Params: \r\n" + m_nParams;
		System.out.print(s);

		if (m_expParams.size() > 0) {
			s = leader + "\texpParams:\r\n";
			System.out.print(s);
			for (int i = 0; i < m_expParams.size(); i++) {
				m_expParams.elementAt(i).Dump(aDepth + 2);
			}
		}

		if (m_evalParams.size() > 0) {
			s = leader + "\tevalParams:\r\n";
			System.out.print(s);
			for (int i = 0; i < m_evalParams.size(); i++) {
				((ExpressionItem) m_evalParams.elementAt(i)).Dump(aDepth + 2);
			}
		}
	}

	public Object Evaluate(IScriptRuntime runtime, int aEvaluationPurpose) throws Exception {
		Object result = null;
		String sMethodName;
		
		sMethodName = m_name;
		m_bIsEvaluating = true;
		
		// Copies the parsed expressions only when exactly m_nParams were parsed and the evaluated
		// list doesn't already hold that many. With 2 parsed and 0 inserted, both are copied; with
		// 2 already inserted, the inserted ones are kept.
		if (m_nParams > 0 && m_expParams.size() == m_nParams && m_evalParams.size() != m_nParams) {
			
			m_evalParams.clear();
			for (int i = 0; i < m_expParams.size(); i++) {
				ExpressionItem Param = m_expParams.elementAt(i);
				m_evalParams.add(Param);
			}
		}
		// A count mismatch, such as 3 expected but 2 present, makes the node yield null rather
		// than an error.
		if (m_evalParams.size() != m_nParams) {
			m_bIsEvaluating = false;
			return (null);
		}

		// The name is looked up once, and obj starts as that same item. obj may later move to the
		// object a value holds while default methods are followed.
		IRuntimeObject item = runtime.GetNamedItem(m_name, ItemPurpose.ITEM_PURPOSE_EVAL);
		IRuntimeObject obj = item;
		if (item == null) {
			m_bIsEvaluating = false;
			String s = runtime.GetMessage("SYS_MSG_VBS_UNKNOWNSYMBOL",
					"VBS Runtime Error. Unknown symbol '{0}'");
			s = s.replace("{0}", sMethodName);
			throw new XoneScriptException(s, -1, getCodeLine());
		}
		
		// The subscript count must equal the array's dimensions, so a two-dimensional array needs
		// exactly two arguments.
		if (item instanceof IVariable && ((IVariable) item).IsArray()) {
			IVariable e = (IVariable) item;
			if (e.GetDimensions().length != m_nParams) {
				m_bIsEvaluating = false;
				String s = runtime.GetMessage("SYS_MSG_VBS_INDEXNUMBER",
						"VBS Runtime Error. Invalid number of subscripts for symbol '{0}'");
				s = s.replace("{0}", sMethodName);
				throw new XoneScriptException(s, -1, getCodeLine());
			}

			int[] indexes = new int[m_nParams];
			for (int i = 0; i < m_evalParams.size(); i++) {
				Object paramToEval = ((ExpressionItem) m_evalParams.elementAt(i)).Evaluate(runtime, aEvaluationPurpose);

				// A readable runtime object is replaced by its value, and a null value ends the
				// whole evaluation with null.
				if (paramToEval instanceof IRuntimeObject && paramToEval instanceof IReadable) {
					paramToEval = ((IReadable) paramToEval).getValue();
					if (paramToEval == null) {
						m_bIsEvaluating = false;
						return (null);
					}
				}

				indexes[i] = NumberUtils.SafeToInt(paramToEval);
			}

			// Write callers get the evaluator itself to assign into, and read callers get the
			// element value. Any other purpose falls through to the member path below.
			IArrayEvaluator ae = e.GetEvaluator(indexes);
			if (aEvaluationPurpose == EvaluatePurpose.EP_WRITE) {
				m_bIsEvaluating = false;
				return (ae);
			}
			if (aEvaluationPurpose == EvaluatePurpose.EP_READ) {
				m_bIsEvaluating = false;
				return (ae.getValue());
			}

		}

		boolean isProperty = false;
		String prevMethod = sMethodName;
		
		// Resolve the member through the type info, following default methods
		do {
			// Each pass looks up the current name on obj. With no type info, the loop switches to
			// obj's default method, or stops with a null result when obj has none or the default
			// method is itself unknown; in the second case the previous name is restored.
			IRuntimeTypeInfo typeInfo = obj.GetTypeInfo(sMethodName);

			if (typeInfo == null) {
				String defaultMethodName = obj.getDefaultMethod();
				if (!StringUtils.IsEmptyString(defaultMethodName)) {
					if (sMethodName.equals(defaultMethodName)) {
						result = null;
						sMethodName = prevMethod;
						break;
					} else {
						prevMethod = sMethodName;
						sMethodName = defaultMethodName;
					}
				} else {
					result = null;
					break;
				}
			} else {
				// Remembered for the write path, where only properties yield a property manager.
				isProperty = typeInfo.getType() == RuntimeTypeInfoType.RTTI_PROPERTY;

				// When the member can't take this argument count, a readable item is read instead.
				// A null value returns null, a runtime-object value restarts the loop on that
				// object's default method, and any other value becomes the result.
				if (!typeInfo.SupportsParamCount(m_nParams)) {
					if (item instanceof IReadable) {
						result = ((IReadable) item).getValue();
						if (result == null) {
							m_bIsEvaluating = false;
							return null;
						}
						else if (result instanceof IRuntimeObject){
							obj = (IRuntimeObject) result;
							sMethodName = obj.getDefaultMethod();
							if (StringUtils.IsEmptyString(sMethodName)) {
								String s = runtime.GetMessage("SYS_MSG_VBS_CANNOTEVALUATE",
										"VBS Runtime Error. Cannot evaluate symbol '{0}'"); 
								s = s.replace("{0}", sMethodName);
								m_bIsEvaluating = false;
								throw new XoneScriptException(s, -1, getCodeLine());
							}
						}
						else	
							break;
					} else {
						m_bIsEvaluating = false;
						String s = runtime.GetMessage("SYS_MSG_VBS_CANNOTEVALUATE",
								"VBS Runtime Error. Cannot evaluate symbol '{0}'"); 
						s = s.replace("{0}", sMethodName);
						throw new XoneScriptException(s, -1, getCodeLine());
					}
				} else {
					// When the count fits, the loop ends with item set to obj and the name
					// replaced by obj's default method, which is the name used below.
					sMethodName = obj.getDefaultMethod();
					item = obj;
					result = null;
					break;
				}
			}
		} while (true);
		
		// A non-null result here is a plain value read from the item, and it is returned without
		// invoking anything.
		if (result != null) {
			m_bIsEvaluating = false;
			return result;
		}

		Object[] evalParams = null;
		// Each argument is evaluated with the caller's purpose, and readable runtime objects are
		// unwrapped to their values; with no arguments, evalParams stays null.
		if (m_evalParams.size() > 0) {
			evalParams = new Object[m_evalParams.size()];
			for (int i = 0; i < m_evalParams.size(); i++) {
				Object paramToEval = ((ExpressionItem) m_evalParams.elementAt(i)).Evaluate(runtime, aEvaluationPurpose);
				
				if (paramToEval instanceof IRuntimeObject && paramToEval instanceof IReadable) {
					paramToEval = ((IReadable) paramToEval).getValue();
					if (paramToEval == null) {
						m_bIsEvaluating = false;
						return (null);
					}
				}
				evalParams[i] = paramToEval;
			}
		}

		// A read invokes a property get. A write yields a property manager only for a property,
		// and a write to anything else leaves result null.
		if (aEvaluationPurpose == EvaluatePurpose.EP_READ) {
			result = item.Invoke(sMethodName, InvokeType.INVOKE_TYPE_PROPERTY_GET, evalParams);
		} else if (isProperty) {
			result = item.GetPropertyManager(sMethodName, evalParams);
		}

		// A readable runtime object returned by a read is unwrapped to its value unless it is an
		// array variable, so arrays come back whole.
		if (result != null 
				&& result instanceof IRuntimeObject
				&& aEvaluationPurpose == EvaluatePurpose.EP_READ
				&& result instanceof IReadable
				&& !(result instanceof IVariable && ((IVariable) result).IsArray())) {
			result = ((IReadable) result).getValue();
			if (result == null) {
				m_bIsEvaluating = false;
				return result;
			}	
		}
		
		m_bIsEvaluating = false;
		return (result);
	}

	/**
	 * Builds a fresh node with the same name, parameter count and line but empty parameter lists,
	 * so parameters added through the context never touch this node.
	 */
	public EvaluateContext CreateEvalContext() {
		return (new EvaluateContext(new VbsArrayFunctionMethod(GetName(), GetParamsCount(), getCodeLine())));
	}

	public String GetName() {
		return (m_name);
	}

	public void SetName(String aName) {
		m_name = aName;
	}

	/**
	 * Appends each element in order after any that were already added.
	 */
	public void Add(Vector<ExpressionItem> aVector) {
		for (int i = 0; i < aVector.size(); i++) {
			Object o = aVector.elementAt(i);
			m_expParams.addElement((ExpressionItem) o);
		}
	}
	public void Add(ExpressionItem aItem) {
		m_expParams.addElement(aItem);
	}
	
	public Vector<ExpressionItem> GetExpParams() {
		return (m_expParams);
	}
	public Vector<Object> GetEvalParams() {
		return (m_evalParams);
	}
	public boolean IsEvaluating(){
		return m_bIsEvaluating;
	}

}
