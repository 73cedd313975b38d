/*
 * Represents a method call on a host expression. It is built either from a name and parameter
 * count, or by copying an array-function item together with its parsed parameters.
 */
package xone.scripting.vbscript;

public class VbsMethod extends VbsFunctionSubMethod
{
    public VbsMethod(VbsArrayFunctionMethod vArr, ExpressionItem vHost, int vCodeLine)
    {
        super(vArr.GetName(), vArr.GetParamsCount(), vCodeLine);
        m_host = vHost;
        CopyExpParams(vArr.GetExpParams());
    }

    public VbsMethod(String vName, int vCount, ExpressionItem vHost, int vCodeLine)
    {
        super(vName, vCount, vCodeLine);
        m_host = vHost;
    }

    void SetObject(ExpressionItem ei)
    {
        m_host = ei;
    }

    ExpressionItem GetHostObject()
    {
        return m_host;
    }

}
