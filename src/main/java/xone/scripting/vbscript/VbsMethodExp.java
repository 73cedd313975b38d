/*
 * Evaluates a method or property call such as host.Name(args) or a bare Name(args) against the
 * script runtime. Evaluate first resolves the target object, either from the host expression or by
 * looking up the name in the current scope. It then picks the method name, falling back to the
 * object's default method, and checks the argument count against the type info. A call whose
 * arguments belong to the default member of a parameterless property is rerouted through that
 * property's returned object. Finally it evaluates the arguments and either invokes a function or
 * returns a property manager for a property.
 */
package xone.scripting.vbscript;

import com.pelvera.interfaces.IScriptRuntime;

import java.util.Vector;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimePropertyManager;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.InvokeType;
import xone.interfaces.ItemPurpose;
import xone.interfaces.RuntimeTypeInfoType;
import xone.interfaces.XoneScriptException;
import xone.utils.StringUtils;

public class VbsMethodExp extends VbsArrayFunctionMethod
{
    /**
     * Expression for the object the call is made on; null means the name is resolved directly in
     * the current scope.
     */
    protected ExpressionItem m_host;
    
    protected boolean m_bOwnsMethod;
    
    public VbsMethodExp(String strName, int nParams, ExpressionItem host, int codeLine)
    {
        super(strName, nParams, codeLine);
        m_host = host;
        m_bOwnsMethod = false;
    }
    
    /**
     * Builds a call from a parsed function/method node, keeping its name, parameter count and
     * line. It shares the same parameter expression objects through CopyExpParams.
     */
    public VbsMethodExp(VbsArrayFunctionMethod method, ExpressionItem host)
    {
        super(method.GetName(), method.GetParamsCount(), method.getCodeLine());
        CopyExpParams(method.GetExpParams());
        m_host = host;
        m_bOwnsMethod = false;
    }
    
    public void SetObject(ExpressionItem host)
    {
        m_host = host;
    }

    public ExpressionItem GetObject()
    {
        return m_host;
    }

    public void SetOwnsMethod(boolean b)
    {
        m_bOwnsMethod = b;
    }

    /**
     * Replaces the current parameter expressions with the given ones in the same order. It copies
     * the references, so both owners point at the same ExpressionItem instances.
     */
    public void CopyExpParams(Vector<ExpressionItem> vExps)
    {
        m_expParams.removeAllElements();
        for(int i = 0; i < vExps.size(); i++)
            m_expParams.addElement(vExps.elementAt(i));
    }
    
    //////////////////////////////////////////////////////////////////////
    // ExecuteItem Interface
    //////////////////////////////////////////////////////////////////////

    public EvaluateContext CreateEvalContext()
    {
        // The context's expression carries the name, parameter count and line, but no host and no
        // parameter expressions, so a host must be set before it can evaluate a member call.
        return new EvaluateContext(new VbsMethodExp(m_name, m_nParams, null, codeLine));
    }

    /**
     * m_bIsEvaluating is true only while this call runs; the catch block clears it for every
     * exception path, including those thrown by the runtime or by argument evaluation.
     */
    public Object Evaluate(IScriptRuntime runtime, int nEvalFlags) throws Exception
    {
        m_bIsEvaluating = true;
        
        try
        {
            IRuntimeObject object;
            
            if (m_host != null)
            {
                // The host is read with EP_READ, so a variable holding an object yields that
                // object rather than an assignable slot.
                Object oHost = m_host.Evaluate(runtime, EvaluatePurpose.EP_READ);
                
                if (oHost == null)
                {
                    // A host that evaluates to null is both registered with the runtime and
                    // thrown, using the runtime's current line rather than this node's line.
                    String sError = runtime.GetMessage("SYS_MSG_VBS_UNKNOWNMETHOD", "VBS Runtime Error. Object expected.");
                    runtime.RegisterError(-1, sError);
                    throw new XoneScriptException(sError, -1, runtime.getCurrentCodeLine());
                }
                
                // handle assignable
                if (oHost instanceof IRuntimeObject && oHost instanceof IRuntimePropertyManager)
                    oHost = ((IRuntimePropertyManager)oHost).getValue();
                
                // After unwrapping a property manager, the host must itself be a runtime object; a
                // plain value such as a number cannot receive a method call.
                if (!(oHost instanceof IRuntimeObject))
                {
                    m_bIsEvaluating = false;
                    throw new XoneScriptException("VBS Runtime Error. Object expected.", -1, this.getCodeLine());
                }
                
                object = (IRuntimeObject) oHost;
            }
            else
            {
                // use current scope
                object = runtime.GetNamedItem(m_name, ItemPurpose.ITEM_PURPOSE_EVAL);
            }
            
            // obtain the method
            String sMethodName = m_name;
            
            // An empty name or the sentinel name means the call targets the object's default
            // member, e.g. obj(1) invoking the object's default method with one argument.
            boolean fGetDefaultMethod = StringUtils.IsEmptyString(m_name) || m_name.equals("##xoneMethodDefault##"); 
            if (fGetDefaultMethod)
            {
                // get default method
                sMethodName = object.getDefaultMethod();
                if (StringUtils.IsEmptyString(sMethodName))
                {
                    m_bIsEvaluating = false;
                    throw new XoneScriptException(runtime.GetMessage("SYS_MSG_VBS_CANNOTEVALUATEEXPR", "VBS Runtime Error. Expression cannot be evaluated."), -1, this.getCodeLine());
                }
            }
            
            // obtener tipo del metodo
            IRuntimeTypeInfo typeInfo = object.GetTypeInfo(sMethodName);
            // Type info is required to know whether the member is a function or a property and how
            // many arguments it accepts.
            if (typeInfo == null)
            {
                String sErrorMsg = runtime.GetMessage("SYS_MSG_VBS_UNKNOWNSYMBOL", "VBS Runtime Error. Unknown symbol '{0}'");
                sErrorMsg = sErrorMsg.replace("{0}", sMethodName);
                m_bIsEvaluating = false;
                throw new XoneScriptException(sErrorMsg, -1, this.getCodeLine());
            }

            Object[] aParams = null;

            // verificar cantidad de parametros
            if (!typeInfo.SupportsParamCount(m_nParams))
            {
                // es propiedad con todos los parametros por default?
                if (typeInfo.getParamCount() != 0)
                {
                    // The member takes parameters but not this many. Passing a wrong non-zero
                    // count is a plain error, while zero arguments may be a property read whose
                    // arguments all have defaults.
                    if (m_nParams > 0)
                    {
                        String sErrorMsg = runtime.GetMessage("SYS_MSG_VBS_BADPARAMCOUNT", "VBS Runtime Error. Incorrect number of parameters for '{0}'");
                        sErrorMsg = sErrorMsg.replace("{0}", this.GetName());
                        m_bIsEvaluating = false;
                        throw new XoneScriptException(sErrorMsg, -1, this.getCodeLine());
                    }
                    
                    // si es el default method, error
                    if (sMethodName.compareToIgnoreCase(object.getDefaultMethod()) == 0)
                    {
                        // When the member is already the default method, retrying through the
                        // default would loop back here, so the count error is raised instead.
                        m_bIsEvaluating = false;
                        String sErrorMsg = runtime.GetMessage("SYS_MSG_VBS_BADPARAMCOUNT", "VBS Runtime Error. Incorrect number of parameters for '{0}'");
                        sErrorMsg = sErrorMsg.replace("{0}", this.GetName());
                        throw new XoneScriptException(sErrorMsg, -1, this.getCodeLine());
                    }
                    
                    // interprete como property get con default method
                    m_bIsEvaluating = false;
                    // E_SHOULDTRYDEFAULT with an empty message signals the caller to retry this
                    // expression as a property get through the default method.
                    throw new XoneScriptException("", XoneScriptException.E_SHOULDTRYDEFAULT, this.getCodeLine());
                }

                // soportar: obj.Item.Method()
                Object xoneObj = object.Invoke(sMethodName, InvokeType.INVOKE_TYPE_PROPERTY_GET, null);
                // Reached when the member takes no parameters but the call passes some, e.g.
                // obj.Items(2). Items is read as a property, and the 2 is applied to the returned
                // object's default member. A null or non-object result cannot take those
                // arguments.
                if (xoneObj == null)
                {
                    m_bIsEvaluating = false;
                    String sErrorMsg = runtime.GetMessage("SYS_MSG_VBS_NOTHINGLVALUE", "VBS Runtime Error. The method {0}.{1} returned NOTHING. It cannot be used as lvalue.");
                    sErrorMsg = sErrorMsg.replace("{0}", object.getName());
                    sErrorMsg = sErrorMsg.replace("{1}", sMethodName);
                    throw new XoneScriptException(sErrorMsg, -1, this.getCodeLine());
                }
                
                if (!(xoneObj instanceof IRuntimeObject))
                {
                    m_bIsEvaluating = false;
                    throw new XoneScriptException(runtime.GetMessage("SYS_MSG_VBS_CANNOTEVALUATEEXPR", "VBS Runtime Error. Expression cannot be evaluated."), -1, this.getCodeLine());
                }

                object = (IRuntimeObject)xoneObj;
                // The arguments now belong to the default member of the returned object, so the
                // name, type info and count check are all redone against that object.
                sMethodName = object.getDefaultMethod();
                if (StringUtils.IsEmptyString(sMethodName))
                {
                    m_bIsEvaluating = false;
                    String sErrorMsg = runtime.GetMessage("SYS_MSG_VBS_CANNOTEVALUATEFUNC", "VBS Runtime Error. Call to function '{0}' cannot be evaluated.");
                    sErrorMsg = sErrorMsg.replace("{0}", this.GetName());
                    throw new XoneScriptException(sErrorMsg, -1, this.getCodeLine());
                }

                // obtener nuevamente el typeInfo
                typeInfo = object.GetTypeInfo(sMethodName);
                if (typeInfo == null)
                {
                   m_bIsEvaluating = false;
                   String sErrorMsg = runtime.GetMessage("SYS_MSG_VBS_CANNOTEVALUATEFUNC_01", "VBS Runtime Error. Call to function '{0}' cannot be evaluated because it has no type information.");
                   sErrorMsg = sErrorMsg.replace("{0}", sMethodName);
                   throw new XoneScriptException(sErrorMsg, -1, this.getCodeLine());
                }

                // verificar cantidad de parametros nuevamente
                if (!typeInfo.SupportsParamCount(m_nParams))
                {
                    m_bIsEvaluating = false;
                    String sErrorMsg = runtime.GetMessage("SYS_MSG_VBS_BADPARAMCOUNT_01", "VBS Runtime Error. Incorrect number of parameters for {0}.{1}. Expected: {2}");
                    sErrorMsg = sErrorMsg.replace("{0}", this.GetName());
                    sErrorMsg = sErrorMsg.replace("{1}", sMethodName);
                    sErrorMsg = sErrorMsg.replace("{2}", StringUtils.SafeToString(typeInfo.getParameters().size()));
                    throw new XoneScriptException(sErrorMsg, -1, this.getCodeLine());
                }
            }

            // preparar parametros para el invoke
            if (m_nParams > 0)
            {
                // The argument array has exactly m_nParams slots and stays null for zero
                // arguments, so Invoke and GetPropertyManager receive null rather than an empty
                // array.
                aParams = new Object[m_nParams];
                for(int iParam = 0; iParam < m_nParams; iParam++)
                {
                    // m_evalParams replaces the parsed m_expParams only when it holds exactly
                    // m_nParams items; any other size falls back to the parsed parameter
                    // expressions.
                    Object o;
                    // evaluar parametro (dynamic binding)
                    if (m_evalParams.size() == m_nParams)
                    {
                        // Como parametros
                        o = ((ExpressionItem)m_evalParams.elementAt(iParam)).Evaluate(runtime, EvaluatePurpose.EP_READ);
                    }
                    else
                    {
                        o = m_expParams.elementAt(iParam).Evaluate(runtime, EvaluatePurpose.EP_READ);
                    }

                    // handle assignable
                    if (o instanceof IRuntimeObject && o instanceof IRuntimePropertyManager)
                        o = ((IRuntimePropertyManager)o).getValue();
                    
                    aParams[iParam] = o;
                }
            }
            
            // ejecutar metodo
            Object oResult = null;
            // Functions are invoked and their result returned. Any other member kind returns a
            // property manager for the named property, so the caller can read or assign it.
            if (typeInfo.getType() == RuntimeTypeInfoType.RTTI_FUNCTION)
                oResult = object.Invoke(sMethodName, InvokeType.INVOKE_TYPE_METHOD, aParams);
            else
                // obj.Property()
                oResult = object.GetPropertyManager(sMethodName, aParams);
            
            m_bIsEvaluating = false;
            return oResult;
        }
        catch(Exception e)
        {
            m_bIsEvaluating = false;
            throw e;
        }
    }
}
