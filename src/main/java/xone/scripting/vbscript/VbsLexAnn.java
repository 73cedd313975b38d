package xone.scripting.vbscript;

import xone.utils.NumberUtils;
import xone.utils.StringUtils;

/**
 * Hand-written lexer over a single line; it keeps one lookahead character in c and reuses one
 * VbsToken for every result.
 */
public class VbsLexAnn
{
    /**
     * Identifier characters: ASCII letters, Ñ/ñ, digits and underscore. A word may not start with
     * a digit or underscore (see ALLOW_WORD_START).
     */
    public static final String ALLOW_WORD = "ABCDEFGHIJKLMNOPQRSTUVWXYZÑabcdefghijklmnopqrstuvwxyzñ1234567890_";
    public static final String ALLOW_WORD_START = "ABCDEFGHIJKLMNOPQRSTUVWXYZÑabcdefghijklmnopqrstuvwxyzñ";

    private static final String RESERVED_WORDS[] = {
            "and", "as", "boolean", "byref", "byte", "byval", "call", "case",
            "class", "const", "currency", "debug", "dim", "do", "double", "each",
            "else", "elseif", "empty", "end", "endif", "enum", "eqv", "event", "exit",
            "false", "for", "function", "get", "goto", "if", "imp", "implements", "in",
            "integer", "is", "let", "like", "long", "loop", "lset", "me", "mod", "new",
            "next", "not", "nothing", "null", "on", "option", "optional", "or",
            "paramarray", "preserve", "private", "public", "raiseevent", "redim",
            "rem", "resume", "rset", "select", "set", "shared", "single", "static",
            "stop", "sub", "then", "to", "true", "type", "typeof", "until", "variant",
            "wend", "while", "with", "xor"};

    private String m_line;
    private int pos;
    private int c;
    private int m_type;
    private String m_value;
    private VbsToken current;
    private boolean m_bBack;

    public VbsLexAnn()
    {
        ClearBuffer();
        // This constructor leaves m_line null, so SetString must be called before NextToken reads
        // characters.
        current = new VbsToken(7, "");
        pos = 0;
        c = 0;
        m_bBack = false;
    }

    /**
     * This constructor creates the reusable token, so NextToken can load tokens from the given
     * line.
     */
    public VbsLexAnn(String vLine)
    {
        current = new VbsToken(7, "");
        m_bBack = false;
        SetString(vLine);
    }

    public static boolean IsReservedWord(String line)
    {
        if (StringUtils.IsEmptyString(line) == true) return false;
        for (int i = 0; i < RESERVED_WORDS.length; i++)
        {
            if (line.equalsIgnoreCase(RESERVED_WORDS[i]) == true) return true;
        }
        return false;
    }

    private void ClearBuffer()
    {
        m_value = "";
    }

    public void SetString(String vLine)
    {
        m_line = vLine;
        pos = 0;
        c = 0;
    }


    /**
     * After PushBack the same token object is returned again without scanning, which gives one
     * token of lookback.
     */
    public VbsToken NextToken()
    {
        if (m_bBack == false)
            current.Load(nextT(), m_value);
        else
            m_bBack = false;
        return current;
    }

    private int nextT()
    {
        // A c of 0 means nothing has been read yet; otherwise c already holds the character after
        // the previous token.
        if (c == 0) c = GetChar();
        ClearBuffer();

        do
        {
            while (c == ' ' || c == 9 || c == 10 || c == 13) c = GetChar();

            // Reaching the end of the string is reported as type 7 (end of line).
            if (c == -1)
            {
                m_type = 7; // Fin de línea
                return m_type;
            }

            // Character 39 is the apostrophe comment. It runs to the end of the line, and the
            // nested calls then leave m_type as end of line.
            if (c == 39)
            {
                //Comentario
                while (c != -1)
                {
                    c = GetChar();
                }
                nextT();
                nextT();
                return m_type;
            }

            // String literal. The closing quote is consumed, there are no escape sequences, and an
            // unterminated string ends at end of line.
            if (c == 34)
            {
                // Caracteres
                c = GetChar();
                String v = "";
                while (c != -1 && c != 34)
                {
                    v += (char) c;
                    c = GetChar();
                }
                m_value = v;
                c = GetChar();
                m_type = 8;
                return m_type;
            }

            //Siempre primero el caracter es letra:
            if (-1 != ALLOW_WORD_START.indexOf(c))
            {
                //Incluyendo la letra Ñ
                // Letras -> IDs y PALABRAS RESERVADAS
                String v = "";

                while (-1 != ALLOW_WORD.indexOf(c))
                {
                    v += (char) c;
                    c = GetChar();
                }
                m_value = v;

                if (m_value.compareToIgnoreCase("if") == 0)
                    m_type = 14;
                else if (m_value.compareToIgnoreCase("Then") == 0)
                    m_type = 21;
                else if (m_value.compareToIgnoreCase("End") == 0)
                {
                    // Compound keywords read the following token and fold it into one type, so
                    // "End If" becomes a single token. The same applies to Exit, Loop and Do
                    // below.
                    m_type = nextT();
                    if (m_type == 14)
                        m_type = 19;
                    else if (m_type == 22)
                        m_type = 23;
                    else if (m_type == 15)
                    {
                        m_type = 18;
                        m_bBack = false;
                    }
                    else if (m_type == 43)
                        m_type = 44;
                }
                else if (m_value.compareToIgnoreCase("Else") == 0)
                    m_type = 20;
                else if (m_value.compareToIgnoreCase("While") == 0)
                    m_type = 24;
                else if (m_value.compareToIgnoreCase("For") == 0)
                    m_type = 29;
                else if (m_value.compareToIgnoreCase("To") == 0)
                    m_type = 31;
                else if (m_value.compareToIgnoreCase("Exit") == 0)
                {
                    m_type = nextT();
                    if (m_type == 22)
                        m_type = 34;
                    else if (m_type == 24)
                        m_type = 37;
                    else if (m_type == 43)
                        m_type = 36;
                    else if (m_type == 28)
                        m_type = 35;
                    else if (m_type == 29)
                        m_type = 33;
                    else
                        m_type = 69;
                }
                else if (m_value.compareToIgnoreCase("Step") == 0)
                    m_type = 38;
                else if (m_value.compareToIgnoreCase("Next") == 0)
                    m_type = 32;
                else if (m_value.compareToIgnoreCase("Until") == 0)
                    m_type = 25;
                else if (m_value.compareToIgnoreCase("Wend") == 0)
                    m_type = 39;
                else if (m_value.compareToIgnoreCase("Loop") == 0)
                {
                    m_type = nextT();

                    // A bare Loop or Do must end the line; one followed by While or Until gets its
                    // own type.
                    if (m_type == 7)
                        m_type = 27;
                    else if (m_type == 24 || m_type == 25)
                        m_type = 30;
                    else
                        m_type = 69; //Syntax Error
                }
                else if (m_value.compareToIgnoreCase("Do") == 0)
                {
                    m_type = nextT();

                    if (m_type == 7)
                        m_type = 28;
                    else if (m_type == 24 || m_type == 25)
                        m_type = 26;
                    else
                        m_type = 69; //Syntax Error
                }
                else if (m_value.compareToIgnoreCase("Function") == 0)
                    m_type = 22;
                else if (m_value.compareToIgnoreCase("Sub") == 0)
                    m_type = 43;
                else if (m_value.compareToIgnoreCase("Return") == 0)
                    m_type = 42;
                else if (m_value.compareToIgnoreCase("Dim") == 0)
                {
                    m_type = 40;
                }
                else if (m_value.compareToIgnoreCase("Set") == 0)
                {
                    m_type = 41;
                }
                else if (m_value.compareToIgnoreCase("on") == 0)
                {
                    m_type = 45;
                }
                else if (m_value.compareToIgnoreCase("error") == 0)
                {
                    m_type = 46;
                }
                else if (m_value.compareToIgnoreCase("resume") == 0)
                {
                    m_type = 47;
                }
                else if (m_value.compareToIgnoreCase("goto") == 0)
                {
                    m_type = 48;
                }
                else if (m_value.compareToIgnoreCase("Not") == 0)
                    m_type = 67;
                else if (m_value.compareToIgnoreCase("Is") == 0)
                    m_type = 61;
                else if (m_value.compareToIgnoreCase("Nothing") == 0)
                    m_type = 1;
                else if (m_value.compareToIgnoreCase("OR") == 0)
                    m_type = 60;
                else if (m_value.compareToIgnoreCase("MOD") == 0)
                    m_type = 53;
                else if (m_value.compareToIgnoreCase("AND") == 0)
                    m_type = 59;
                else if (m_value.compareToIgnoreCase("true") == 0)
                    m_type = 12;
                else if (m_value.compareToIgnoreCase("false") == 0)
                    m_type = 13;
                else if (m_value.compareToIgnoreCase("Select") == 0)
                {
                    m_type = nextT();
                    // "Select Case" becomes type 16. Otherwise Select is type 15 and the following
                    // token is pushed back, but that token is already in m_value and the scan
                    // position has moved on.
                    if (m_type == 17)
                        m_type = 16;
                    else
                    {
                        m_type = 15;
                        PushBack();
                    }
                }
                else if (m_value.compareToIgnoreCase("Case") == 0)
                    m_type = 17;
                else
                {
                    // Si no es palabra reservada o super-palabra reservada entonces es un ID o una FUNCION
                    if (c == ' ')      // si encuentra un primer espacio, espera la sig ventana.
                        do
                        {
                            c = GetChar();
                            if (' ' == c) continue;
                            if (c != 40)   // si encuentra el sig parentesis es funcion de lo contrario es ID.
                            {
                                // When the line ends after the spaces, the word is still an ID.
                                m_type = 2;
                                if (-1 == c) break;
                                break;
                            } else
                            {
                                m_type = 9;
                                break;
                            }

                        } while (c != -1);
                    else if (c == 40)
                        m_type = 9;       // Encontro 1r par de func inmediatamente
                    else
                        m_type = 2;      // ID sin espacio ni paréntesis
                }
            } else
            {
                if (c >= '0' && c <= '9')
                {
                    // Números
                    m_type = 4;

                    String val = "";
                    while (c >= '0' && c <= '9')    // Obtener parte entera (si la hay) una vez encontrado.
                    {
                        val = val + (char) c;
                        c = GetChar();
                    }
                    // Only one decimal point is accepted: "1.5" becomes a double token (5), and a
                    // second '.' as in "1.2.3" returns 69.
                    if ((char) c == '.')      // en caso de extender en decimales.
                    {
                        m_type = 5;
                        val = val + (char) c;
                        c = GetChar();
                    }

                    while (c >= '0' && c <= '9')    // Parte decimal
                    {
                        val = val + (char) c;
                        c = GetChar();
                    }
                    if ((char) c == '.')
                    {
                        return 69;
                    }

                    if (m_type == 4)
                    {
                        m_value = val;
                        // Integers are normalised through SafeToInt, so "007" becomes "7".
                        m_value = String.format("%d", NumberUtils.SafeToInt(m_value));
                    } else
                    {
                        m_value = val;
                        m_value = NumberUtils.SafeToDoubleObj(m_value).toString();
                    }
                } else
                {
                    // Operadores
                    if (c == '+') m_type = 49;
                    else if (c == '-') m_type = 50;
                    else if (c == '*') m_type = 51;
                    else if (c == '/') m_type = 52;
                    else if (c == '\\') m_type = 56;
                    else if (c == '^') m_type = 57;
                    else if (c == '&') m_type = 58;
                    else if (c == '>')
                    {
                        // PeekChar(1) looks at the next character without consuming it; a match is
                        // then consumed so that ">=" is one token.
                        if (PeekChar(1) == '=')
                        {
                            GetChar();
                            m_type = 65;
                            m_value = ">=";
                        } else
                            m_type = 63;
                    } else if (c == '<')
                    {
                        if (PeekChar(1) == '=')
                        {
                            GetChar();
                            m_type = 66;
                            m_value = "<=";
                        } else if (PeekChar(1) == '>')
                        {
                            //Operador LOGICO DIFERENTE
                            c = GetChar();
                            m_type = 62;
                            m_value = "<>";
                        } else
                            m_type = 64;
                    } else if (c == '=')
                        m_type = 68;
                    else if (c == '|')
                        m_type = 55;
                    else
                    {
                        // An unknown character becomes type 71, with the character itself as its
                        // value.
                        m_type = 71;
                        m_value = "";
                        m_value = m_value + (char) c;
                    }


                    // Single-character operators leave m_value empty, so the operator character is
                    // stored here.
                    if (m_value.length() == 0)
                    {
                        m_value = "";
                        m_value = m_value + (char) c;
                    }
                    c = GetChar();
                }
            }
        } while (false);
        return m_type;
    }

    public VbsToken GetCurrentToken()
    {
        return current;
    }

    public void PushBack()
    {
        m_bBack = true;
    }

    public int GetChar()
    {
        if (pos < m_line.length()) return m_line.charAt(pos++);
        else
            return -1;
    }

    public int PeekChar(int vPos)
    {
        int p = pos + vPos - 1;
        // Past the end of the line this returns 70 instead of -1, so callers never mistake it for
        // '=' or '>'.
        if (p >= m_line.length()) return 70;
        return m_line.charAt(p);
    }

    public String getValue()
    {
        return m_value;
    }

    @Override
    public String toString()
    {
        return m_value + ":" + m_type;
    }

    boolean IsPushBack()
    {
        return m_bBack;
    }

}
