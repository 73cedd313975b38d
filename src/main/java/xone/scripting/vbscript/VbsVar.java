/*
 * Expression node for a variable reference. Evaluate looks the name up in the runtime's current
 * scope and returns the stored value, or the object itself when it is not readable.
 */
package xone.scripting.vbscript;

import com.pelvera.interfaces.IReadable;
import com.pelvera.interfaces.IScriptRuntime;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.ItemPurpose;

public class VbsVar extends ExpressionItem
{

    protected String m_name;

    /**
     * Same as the two-argument constructor; ntype is not kept.
     */
    public VbsVar(int ntype, String strName, int codeLine)
    {
        super(codeLine);
        m_name = strName;
    }

    public VbsVar(String strName, int codeLine)
    {
        super(codeLine);
        m_name = strName;
    }

    // este Dump aplica u tipo Debug
    public void Dump(int nLevel)
    {
        String sResult = GenerateLeader(nLevel) + "VbsVar<" + this.hashCode() + "> Name: " + GetName() + "\r\n";
        System.out.print(sResult);
    }

    public String GetName()
    {
        return m_name;
    }

    public void setName(String strName)
    {
        m_name = strName;
    }

    /////////////////////////////////////////////////
    // Evaluated by others
    /////////////////////////////////////////////////
    public Object Evaluate(IScriptRuntime runtime, int nEvalFlags) throws Exception
    {
        // An unknown name yields null rather than an error.
        IRuntimeObject o = runtime.GetNamedItem(GetName(), ItemPurpose.ITEM_PURPOSE_EVAL);

        if (o == null) return null;

        // Non-readable items, such as object references, are returned as they are so members can
        // be called on them.
        if (!(o instanceof IReadable))
            return o;

        Object oValue = ((IReadable)o).getValue();
        // Only one level of VbsVariant wrapping is removed; a variant holding another variant
        // returns the inner variant.
        return oValue instanceof VbsVariant ? ((VbsVariant)oValue).getValue() : oValue;
    }
}
