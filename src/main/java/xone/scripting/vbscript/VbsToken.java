/*
 * Token produced by the lexer: an integer type code from LexAnnTypes paired with its text. Load
 * reuses an instance for a new token, and Transform can retag a KW_error token as a plain word.
 */
package xone.scripting.vbscript;

public class VbsToken
{

    private int m_type;
    private String m_value;

    public VbsToken(int type, String value)
    {
        m_type = type;
        m_value = value;
    }

    public void Load(int type, String value)
    {
        m_type = type;
        m_value = value;
    }

    public int getType()
    {
        return m_type;
    }

    public void setType(int type)
    {
        m_type = type;
    }

    public String getValue()
    {
        return m_value;
    }

    /**
     * Compares only the token text, case-sensitively, and ignores the type. A null value throws.
     */
    public boolean equals(String value)
    {
        return getValue().equals(value);
    }

    // convierte un token de tipo 46 en tipo 2
    public boolean Transform()
    {
        // Returns true only when it retags a KW_error token as T_word; any other type is left
        // alone and yields false.
        if (m_type != LexAnnTypes.KW_error)
            return false;

        m_type = LexAnnTypes.T_word;
        return true;
    }
}
