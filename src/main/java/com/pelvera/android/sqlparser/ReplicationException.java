/*
 * Checked exception carrying a numeric code and a second message alongside the standard one, both
 * fixed at construction and exposed through getters.
 */
package com.pelvera.android.sqlparser;

public class ReplicationException extends Exception
{
    private final int m_nCode;
    private final String m_strRplMessage;

    public ReplicationException(int nCode, String strMessage, String strRplMessage)
    {
        super(strMessage);
        m_nCode = nCode;
        m_strRplMessage = strRplMessage;
    }

    public int getCode()
    {
        return m_nCode;
    }

    public String getRplMessage()
    {
        return m_strRplMessage;
    }
}
