/*
 * Holds a script as a list of trimmed lines with a current-line cursor. AddLines splits text on
 * line feeds, and lines are then read by index or at the cursor.
 */
package xone.scripting.vbscript;

import androidx.annotation.Nullable;

import java.util.Vector;

public class VbsLineLoader
{
    protected Vector<String> m_lines;
    protected int m_currentLine;

    public VbsLineLoader()
    {
        m_lines = new Vector<String>();
        Reset();
    }

    public void Reset()
    {
        m_currentLine = 0;
        m_lines.removeAllElements();
    }


    public void AddLine(String vLine)
    {
        m_lines.addElement(vLine.trim());
    }

    public void AddLines(String vLines)
    {
        // A trailing newline adds no empty line: "a\nb\n" gives a and b, while "a\n\nb" keeps an
        // empty middle line. Trimming in AddLine also strips a carriage return before each line
        // feed.
        int i = vLines.indexOf('\n');
        int l = 0;
        while (i != -1)
        {
            AddLine(vLines.substring(l, i));
            l = i + 1;
            if (l >= vLines.length()) break;

            i = vLines.indexOf('\n', l);
        }
        if (l < vLines.length()) AddLine(vLines.substring(l));
    }

    public int getLineCount()
    {
        return m_lines.size();
    }

    public int getCurrentLine()
    {
        return m_currentLine;
    }

    public void setCurrentLine(int vCurrentLine)
    {
        // Values above the line count are clamped to the last index, and negative values are
        // clamped to 0.
        if (vCurrentLine > m_lines.size()) m_currentLine = m_lines.size() - 1;
        else
            m_currentLine = vCurrentLine;

        if (m_currentLine < 0) m_currentLine = 0;
    }

    @Nullable
    public String GetLine(int nLineIndex)
    {
        if (nLineIndex >= 0 && nLineIndex < m_lines.size())
        {
            return m_lines.elementAt(nLineIndex);
        }
        return null;
    }

    public String GetLine()
    {
        return m_lines.elementAt(m_currentLine);
    }


}
