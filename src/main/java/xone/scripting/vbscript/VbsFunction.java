/*
 * Function item that can replace its expression parameters and prints its own header before the
 * inherited dump.
 */
package xone.scripting.vbscript;

import java.util.Vector;

public class VbsFunction extends VbsArrayFunctionMethod{

    public VbsFunction(String sName, int nParams, int codeLine)
    {
        super(sName, nParams, codeLine);
    }

    /**
     * Clears m_expParams and refills it with the given items in order, keeping the same vector
     * instance.
     */
    public void CopyExpParams(Vector<ExpressionItem> expParams)
    {
        m_expParams.removeAllElements();

        for(int i=0;i<expParams.size();i++)
            m_expParams.addElement(expParams.elementAt(i));
    }

    @Override
    public void Dump(int leaderLenght)
    {
        String leader = GenerateLeader(leaderLenght);

        System.out.print(leader + "VbsFunction<" + hashCode() + ">\r\n");
        super.Dump(leaderLenght + 1);
    }
}
