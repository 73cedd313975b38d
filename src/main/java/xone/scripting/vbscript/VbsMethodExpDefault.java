/*
 * A VbsMethodExp subtype with no behavior of its own, so callers can recognize a default-member
 * call by its type.
 */
package xone.scripting.vbscript;

public class VbsMethodExpDefault extends VbsMethodExp
{

    public VbsMethodExpDefault(String strName, int nParams, ExpressionItem host, int codeLine)
    {
        super(strName, nParams, host, codeLine);
    }

    public VbsMethodExpDefault(VbsArrayFunctionMethod method, ExpressionItem host)
    {
        super(method, host);
        this.codeLine = method.getCodeLine();
    }
}
