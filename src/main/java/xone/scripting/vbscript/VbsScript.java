/*
 * Holds a parsed script as a named top-level node: its variable declarations, its function
 * definitions and a block of body statements. The code generator fills it through AddVar/AddVars,
 * AddFunction/AddFunctions and AddBody. Execute registers the script as the current script of the
 * runtime's current scope and then runs the block. Dump prints the functions and block for
 * debugging.
 */
package xone.scripting.vbscript;

import com.pelvera.android.utils.LoggerManager;
import com.pelvera.interfaces.IScriptRuntime;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import xone.interfaces.ExecuteItem;
import xone.utils.StringUtils;

public class VbsScript extends ExecuteItem
{

    /**
     * Body statements run in the order they were added through AddBody.
     */
    protected VbsBlock m_block;
    protected Vector<ExpressionItem> m_variables;
    protected Vector<ExecuteItem> m_functions;
    protected String m_strName;
    
    public VbsScript(String strScriptName, int codeLine)
    {
        super(codeLine);
        m_block = new VbsBlock(codeLine);
        m_variables = new Vector<ExpressionItem>();
        m_functions = new Vector<ExecuteItem>();
        m_strName = strScriptName;
        
        // An empty name is replaced by the owner's module name.
        if (StringUtils.IsEmptyString(m_strName))
            m_strName = m_owner.getModuleName(); 
    }

    public void AddVar(String strName, int codeLine)
    {
    	VbsVar var = new VbsVar(strName, codeLine);
        m_variables.addElement(var);
    }

    public void AddVar(VbsVar var)
    {
        m_variables.addElement(var);
    }

    /**
     * Appends the given items by reference in their existing order; duplicates are not filtered.
     */
    public void AddVars(Vector<ExpressionItem> vars)
    {
        int i;

        for(i = 0; i < vars.size(); i++)
            m_variables.addElement(vars.elementAt(i));
    }

    /**
     * Returns the live vector, so callers that change it change this script's declarations.
     */
    public Vector<ExpressionItem> getVariables()
    {
        return m_variables;
    }

    public Vector<ExecuteItem> getFunctions()
    {
        return m_functions;
    }

    //////////////////////////////////////////////////
    // Execute interface
    //////////////////////////////////////////////////

    public void Execute(IScriptRuntime runtime) throws Exception
    {
        // The start and end of execution are logged only when the script has a name; an exception
        // from the block skips the end log.
        boolean f = false;
        if (m_strName != null)
        {
            LoggerManager.DebugLogVbs("Executing script: " + m_strName);
            f = true;
        }
        
        // The script must be set as current before the block runs, so statements executed inside
        // the block see it through the scope.
        runtime.getCurrentScope().setCurrentScript(this);
        // throw exceptions to the upper  
        m_block.Execute(runtime);

        if (f)
            LoggerManager.DebugLogVbs("End executing script: " + m_strName);
    }

    // este Dump aplica u tipo Debug
    public void Dump(int nLevel)
    {
        int i;
        String sResult;
        String sLeader = GenerateLeader(nLevel);
        ExecuteItem item;

        sResult = sLeader + "VbsScript<" + this.hashCode() + ">\r\n";
        System.out.print(sResult);

        if (m_functions.size() > 0)
        {
            sResult = sLeader + "\tFunctions:\r\n";
            System.out.print(sResult);
            for(i = 0; i < m_functions.size(); i++)
            {
                // Every entry in m_functions is cast to VbsDefFuncSub here, so entries added
                // through AddFunctions must be of that type for Dump to work.
                item = m_functions.elementAt(i);
                ((VbsDefFuncSub)item).Dump(nLevel + 2);
            }
        }

        if (m_block != null)
        {
            sResult = sLeader + "\tBlock:\r\n";
            System.out.print(sResult);
            m_block.Dump(nLevel + 2);
        }
    }

    /////////////////////////////////////////////////////////////
    // Al generar la clase script, se usan estos metodos:
    /////////////////////////////////////////////////////////////

    public void AddBody(ExecuteItem body)
    {
        m_block.Add(body);
    }

    public void AddFunctions(Hashtable<String, ExecuteItem> functions)
    {
        // Functions are appended in the Hashtable's enumeration order, which does not follow the
        // order in which the keys were inserted.
        Enumeration<String> e = functions.keys();
        String key;
        while(e.hasMoreElements())
        {
            key = e.nextElement();
            m_functions.addElement(functions.get(key));
        }
    }

    public void AddFunction(VbsDefFuncSub func)
    {
        m_functions.addElement(func);
    }

    public String getModuleName()
    {
        return m_strName;
    }
}
