/*
 * Method call variant that can be built as a copy of another VbsMethod, taking its name, parameter
 * count, host, code line and parameters.
 */
package xone.scripting.vbscript;

public class VbsMethodDefault extends VbsMethod
{
    public VbsMethodDefault(String vName, int vParamsCount, ExpressionItem vHost, int vCodeLine)
    {
        super(vName, vParamsCount, vHost, vCodeLine);
    }

    public VbsMethodDefault(VbsMethod vMet)
    {
        super(vMet.GetName(), vMet.GetParamsCount(), vMet.GetHostObject(), vMet.getCodeLine());
        CopyExpParams(vMet.GetExpParams());
    }

}
