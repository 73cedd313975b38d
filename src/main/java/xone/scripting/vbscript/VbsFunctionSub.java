/*
 * Named function or sub with a parameter count.
 */
package xone.scripting.vbscript;

public class VbsFunctionSub extends VbsFunctionSubMethod{

    public VbsFunctionSub(String strName, int nParams, int codeLine)
    {
        super(strName, nParams, codeLine);
    }

    /**
     * Builds a new VbsFunction with the same name, parameter count and code line; no parameters or
     * host are carried over.
     */
    public VbsFunction GetFunction()
    {
        return new VbsFunction(m_name, m_nParams, codeLine);
    }

    @Override
    public void Dump(int leaderLenght)
    {
        String leader = GenerateLeader(leaderLenght);

        System.out.print(leader + "VbsFunctionSub<" + hashCode() + ">\r\n");
        super.Dump(leaderLenght + 1);
    }
}
