/*
 * Holds script source lines in a VbsLineLoader and parses them into a VbsScript through a
 * VbsParser built with this object. RunCode resets the parser, parses from the first to the last
 * loaded line, and sets this object as the script's owner. Cont resumes after the loader's current
 * line, or runs from the start when that line is 0. Reset clears both loader and parser.
 */
package xone.scripting.vbscript;

import com.pelvera.interfaces.IMessageHolder;

import xone.interfaces.XoneScriptException;

public class VbsFScript{

    private IMessageHolder m_messages;

    protected String m_strModuleName;

    protected VbsLineLoader m_code;
    protected VbsParser m_parser;

    public VbsFScript(String fileName, IMessageHolder messages){

        m_messages = messages;

        m_strModuleName = fileName;

        m_code = new VbsLineLoader();
        m_parser = new VbsParser(this);

        m_parser.SetCode(m_code);
    }

    public void Reset(){
        m_code.Reset();
        m_parser.Reset();
    }

    public void AddLines(String strLines){
        m_code.AddLines(strLines);
    }

    public VbsScript RunCode() throws XoneScriptException{
        m_parser.Reset();

        VbsScript vbsp = m_parser.Parse(m_strModuleName, 0, m_code.getLineCount()-1);

        if(vbsp!=null)
            vbsp.setOwner(this);

        return vbsp;
    }

    public VbsScript RunCode(String strCode)throws XoneScriptException{
        m_parser.Reset();

        VbsScript vbsp = m_parser.Parse(m_strModuleName, 0, m_code.getLineCount()-1, strCode);

        if(vbsp!=null)
            vbsp.setOwner(this);

        return vbsp;
    }

    public VbsScript Cont()throws XoneScriptException{

        VbsScript vbsp;

        // Resuming parses from the line after the current one to the last, without resetting the
        // parser or setting the script's owner as RunCode does.
        if(m_code.getCurrentLine()==0)
            vbsp = RunCode();
        else
            vbsp = m_parser.Parse(m_strModuleName, m_code.getCurrentLine() + 1, m_code.getLineCount()-1);

        return vbsp;
    }

    public String GetLine(int nLine){
        return m_code.GetLine(nLine);
    }

    public VbsLineLoader getLineLoader(){
        return m_code;
    }

    /**
     * @return the m_strModuleName
     */
    public String getModuleName() {
        return m_strModuleName;
    }

    public IMessageHolder getMessageHolder()
    {
        return m_messages;
    }
}
