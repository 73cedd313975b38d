/*
 * Expression node holding a literal or computed value. Evaluating it returns the held value
 * unchanged, and the typed constructors box booleans, integers and doubles.
 */
package xone.scripting.vbscript;

import com.pelvera.interfaces.IScriptRuntime;

public class VbsVariant extends ExpressionItem
{
    private Object m_vval;
    
    public VbsVariant(Object value, int codeLine){
    	super(codeLine);    	
        m_vval = value;
    }

    /**
     * Leaves the value null, which Evaluate and getValue return as is.
     */
    public VbsVariant(int codeLine)
    {
    	super(codeLine);
    }

    VbsVariant(boolean bval, int codeLine){
    	super(codeLine);
        m_vval = new Boolean(bval);
    }

    VbsVariant(int nval, int codeLine)
    {
    	super(codeLine);
        m_vval = new Integer(nval);
    }

    VbsVariant(double dval, int codeLine){
    	super(codeLine);
        m_vval = new Double(dval);
    }

    public void Dump(int nLevel)
    {
        String sLeader = GenerateLeader(nLevel);
        String sResult = sLeader + "VbsVariant<" + this.hashCode() + ">\r\n";

        // The dump shows the value's hash code rather than its text.
        if (m_vval == null)
            sResult += sLeader + " Value: NULL\r\n";
        else
            sResult += sLeader + " Value: " + m_vval.hashCode() + "\r\n";

        System.out.print(sResult);
    }

    public Object Evaluate(IScriptRuntime runtime, int nEvalFlags) throws Exception{
        return m_vval;
    }

    public void setValue(Object value){
        m_vval = value;
    }

    public Object getValue(){
        return m_vval;
    }
    
    /**
     * Compares the held value with the argument itself, so two variants holding equal values are
     * not equal unless the held value's equals accepts a VbsVariant. A null held value matches
     * only a null argument.
     */
    public boolean equals(Object value){
    	if (m_vval == null)
    		return (value == null);
    	
        return m_vval.equals(value); 
    }

}
