/*
 * Turns one line of VBScript-style source into a stream of tokens. SetString loads the line, and
 * each NextToken call scans from the current position, classifies the next lexeme as a LexAnnTypes
 * code and loads that code with its text into one shared VbsToken. Scanning keeps a one-character
 * lookahead between calls. Some keywords read the following word to form compound tokens such as
 * End If or Exit For. PushBack makes the next NextToken call return the same token without
 * rescanning.
 */
package xone.scripting.vbscript;

import xone.utils.NumberUtils;
import xone.utils.StringUtils;

public class VbsLexAnn
{
    /**
     * Word characters are checked with indexOf, so only these letters (including Ñ and ñ), the
     * digits and the underscore are accepted; any other letter, such as an accented one, ends a
     * word.
     */
    public static final String ALLOW_WORD = "ABCDEFGHIJKLMNOPQRSTUVWXYZÑabcdefghijklmnopqrstuvwxyzñ1234567890_";
    public static final String ALLOW_WORD_START = "ABCDEFGHIJKLMNOPQRSTUVWXYZÑabcdefghijklmnopqrstuvwxyzñ";

    /**
     * Matched case-insensitively by IsReservedWord; nextT does not consult this list and
     * recognizes its own keyword set.
     */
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
    /**
     * Index in m_line of the next character GetChar will return.
     */
    private int pos;
    /**
     * One-character lookahead shared between nextT calls: 0 means nothing has been read yet for
     * this line, -1 means end of line, and any other value is the first character not yet
     * consumed.
     */
    private int c;
    private int m_type;
    private String m_value;
    /**
     * Single token instance reused by every NextToken call, so a caller that keeps a reference
     * sees it overwritten by the next scan.
     */
    private VbsToken current;
    /**
     * Set by PushBack and cleared by the next NextToken call, which then returns the current token
     * without scanning.
     */
    private boolean m_bBack;

    public VbsLexAnn()
    {
        // m_line stays null here, so SetString must be called before NextToken or GetChar.
        ClearBuffer();
        current = new VbsToken(LexAnnTypes.T_eol, "");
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
        current = new VbsToken(LexAnnTypes.T_eol, "");
        m_bBack = false;
        SetString(vLine);
    }

    public static boolean IsReservedWord(String line)
    {
        // Empty input is never reserved; otherwise a linear scan compares the word with each entry
        // ignoring case, e.g. DIM matches dim.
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
        // Resetting c to 0 makes the first nextT call read a fresh lookahead from the new line
        // instead of reusing a character left over from the old one.
        pos = 0;
        c = 0;
    }


    public VbsToken NextToken()
    {
        // Scans only when no push-back is pending; otherwise the pending flag is consumed and the
        // unchanged token is returned again.
        if (m_bBack == false)
            current.Load(nextT(), m_value);
        else
            m_bBack = false;
        return current;
    }

    private int nextT()
    {
        // The lookahead is fetched only on the first call for a line; later calls continue from
        // the character the previous scan left in c.
        if (c == 0) c = GetChar();
        ClearBuffer();

        // Before each token, spaces, tabs (9), line feeds (10) and carriage returns (13) are
        // skipped.
        do
        {
            while (c == ' ' || c == 9 || c == 10 || c == 13) c = GetChar();

            if (c == -1)
            {
                m_type = LexAnnTypes.T_eol; // Fin de línea
                return m_type;
            }

            // An apostrophe (39) starts a comment that runs to the end of the line; after draining
            // it c is -1, so both nested nextT calls report T_eol, and that is the type returned.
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

            // A double quote (34) opens a string literal. Characters are collected up to the next
            // quote or the end of the line, the quotes are left out of m_value, and the closing
            // quote is consumed, e.g. "ab" gives T_string with value ab.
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
                m_type = LexAnnTypes.T_string;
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

                // Keywords are matched ignoring case, so IF, If and if all give KW_if.
                if (m_value.compareToIgnoreCase("if") == 0)
                    m_type = LexAnnTypes.KW_if;
                else if (m_value.compareToIgnoreCase("Then") == 0)
                    m_type = LexAnnTypes.KW_then;
                else if (m_value.compareToIgnoreCase("End") == 0)
                {
                    // End reads the next word to form a compound token, e.g. End If gives KW_endIf
                    // and End Sub gives KW_eDefSub. m_value then holds the second word, and any
                    // other follower leaves m_type as that word's own type.
                    m_type = nextT();
                    if (m_type == LexAnnTypes.KW_if)
                        m_type = LexAnnTypes.KW_endIf;
                    else if (m_type == LexAnnTypes.KW_defFunc)
                        m_type = LexAnnTypes.KW_eDefFunc;
                    else if (m_type == LexAnnTypes.KW_select)
                    {
                        m_type = LexAnnTypes.KW_endSelectCase;
                        m_bBack = false;
                    }
                    else if (m_type == LexAnnTypes.KW_defSub)
                        m_type = LexAnnTypes.KW_eDefSub;
                }
                else if (m_value.compareToIgnoreCase("Else") == 0)
                    m_type = LexAnnTypes.KW_else;
                else if (m_value.compareToIgnoreCase("While") == 0)
                    m_type = LexAnnTypes.KW_while;
                else if (m_value.compareToIgnoreCase("For") == 0)
                    m_type = LexAnnTypes.KW_for;
                else if (m_value.compareToIgnoreCase("To") == 0)
                    m_type = LexAnnTypes.KW_forTo;
                else if (m_value.compareToIgnoreCase("Exit") == 0)
                {
                    // Exit likewise consumes the following keyword, e.g. Exit For gives
                    // KW_forExit; any follower other than Function, While, Sub, Do or For yields
                    // _ERROR.
                    m_type = nextT();
                    if (m_type == LexAnnTypes.KW_defFunc)
                        m_type = LexAnnTypes.KW_funcExit;
                    else if (m_type == LexAnnTypes.KW_while)
                        m_type = LexAnnTypes.KW_whileExit;
                    else if (m_type == LexAnnTypes.KW_defSub)
                        m_type = LexAnnTypes.KW_subExit;
                    else if (m_type == LexAnnTypes.KW_do)
                        m_type = LexAnnTypes.KW_doExit;
                    else if (m_type == LexAnnTypes.KW_for)
                        m_type = LexAnnTypes.KW_forExit;
                    else
                        m_type = LexAnnTypes._ERROR;
                }
                else if (m_value.compareToIgnoreCase("Step") == 0)
                    m_type = LexAnnTypes.KW_forStep;
                else if (m_value.compareToIgnoreCase("Next") == 0)
                    m_type = LexAnnTypes.KW_forNext;
                else if (m_value.compareToIgnoreCase("Until") == 0)
                    m_type = LexAnnTypes.KW_until;
                else if (m_value.compareToIgnoreCase("Wend") == 0)
                    m_type = LexAnnTypes.KW_endWhile;
                else if (m_value.compareToIgnoreCase("Loop") == 0)
                {
                    // Loop alone on its line gives KW_doLoop. Loop While or Loop Until consumes
                    // the condition keyword and gives KW_doLoopUntilWhile, leaving the condition
                    // expression for the next call.
                    m_type = nextT();

                    if (m_type == LexAnnTypes.T_eol)
                        m_type = LexAnnTypes.KW_doLoop;
                    else if (m_type == LexAnnTypes.KW_while || m_type == LexAnnTypes.KW_until)
                        m_type = LexAnnTypes.KW_doLoopUntilWhile;
                    else
                        m_type = LexAnnTypes._ERROR; //Syntax Error
                }
                else if (m_value.compareToIgnoreCase("Do") == 0)
                {
                    // Do follows the same rule: a bare Do gives KW_do, and Do While or Do Until
                    // gives KW_doUntilWhile.
                    m_type = nextT();

                    if (m_type == LexAnnTypes.T_eol)
                        m_type = LexAnnTypes.KW_do;
                    else if (m_type == LexAnnTypes.KW_while || m_type == LexAnnTypes.KW_until)
                        m_type = LexAnnTypes.KW_doUntilWhile;
                    else
                        m_type = LexAnnTypes._ERROR; //Syntax Error
                }
                else if (m_value.compareToIgnoreCase("Function") == 0)
                    m_type = LexAnnTypes.KW_defFunc;
                else if (m_value.compareToIgnoreCase("Sub") == 0)
                    m_type = LexAnnTypes.KW_defSub;
                else if (m_value.compareToIgnoreCase("Return") == 0)
                    m_type = LexAnnTypes.KW_return;
                else if (m_value.compareToIgnoreCase("Dim") == 0)
                {
                    m_type = LexAnnTypes.KW_dim;
                }
                else if (m_value.compareToIgnoreCase("Set") == 0)
                {
                    m_type = LexAnnTypes.KW_set;
                }
                else if (m_value.compareToIgnoreCase("on") == 0)
                {
                    m_type = LexAnnTypes.KW_on;
                }
                else if (m_value.compareToIgnoreCase("error") == 0)
                {
                    m_type = LexAnnTypes.KW_error;
                }
                else if (m_value.compareToIgnoreCase("resume") == 0)
                {
                    m_type = LexAnnTypes.KW_resume;
                }
                else if (m_value.compareToIgnoreCase("goto") == 0)
                {
                    m_type = LexAnnTypes.KW_goto;
                }
                else if (m_value.compareToIgnoreCase("Not") == 0)
                    m_type = LexAnnTypes.L_not;
                else if (m_value.compareToIgnoreCase("Is") == 0)
                    m_type = LexAnnTypes.L_is;
                else if (m_value.compareToIgnoreCase("Nothing") == 0)
                    m_type = LexAnnTypes.T_null;
                else if (m_value.compareToIgnoreCase("OR") == 0)
                    m_type = LexAnnTypes.L_or;
                else if (m_value.compareToIgnoreCase("MOD") == 0)
                    m_type = LexAnnTypes.O_mod;
                else if (m_value.compareToIgnoreCase("AND") == 0)
                    m_type = LexAnnTypes.L_and;
                else if (m_value.compareToIgnoreCase("true") == 0)
                    m_type = LexAnnTypes.T_true;
                else if (m_value.compareToIgnoreCase("false") == 0)
                    m_type = LexAnnTypes.T_false;
                else if (m_value.compareToIgnoreCase("Select") == 0)
                {
                    // Select Case becomes a single KW_selectCase token; any other follower yields
                    // KW_select and sets the push-back flag.
                    m_type = nextT();
                    if (m_type == LexAnnTypes.KW_case)
                        m_type = LexAnnTypes.KW_selectCase;
                    else
                    {
                        m_type = LexAnnTypes.KW_select;
                        PushBack();
                    }
                }
                else if (m_value.compareToIgnoreCase("Case") == 0)
                    m_type = LexAnnTypes.KW_case;
                else
                {
                    // Si no es palabra reservada o super-palabra reservada entonces es un ID o una FUNCION
                    if (c == ' ')      // si encuentra un primer espacio, espera la sig ventana.
                        do
                        {
                            // A word followed by spaces is told apart by looking past them: MsgBox
                            // (x) gives T_func, while x = 1 gives T_word. Either way c is left on
                            // the first non-space character, so the next scan starts there.
                            c = GetChar();
                            if (' ' == c) continue;
                            if (c != 40)   // si encuentra el sig parentesis es funcion de lo contrario es ID.
                            {
                                // When the line ends after the spaces, the word is still an ID.
                                m_type = LexAnnTypes.T_word;
                                if (-1 == c) break;
                                break;
                            } else
                            {
                                m_type = LexAnnTypes.T_func;
                                break;
                            }

                        } while (c != -1);
                    else if (c == 40)
                        m_type = LexAnnTypes.T_func;       // Encontro 1r par de func inmediatamente
                    else
                        m_type = LexAnnTypes.T_word;      // ID sin espacio ni paréntesis
                }
            } else
            {
                // Numbers must start with a digit; a leading dot, as in .5, falls through to the
                // operator branch as Unknown.
                if (c >= '0' && c <= '9')
                {
                    // Números
                    m_type = LexAnnTypes.T_int;

                    String val = "";
                    while (c >= '0' && c <= '9')    // Obtener parte entera (si la hay) una vez encontrado.
                    {
                        val = val + (char) c;
                        c = GetChar();
                    }
                    // A single dot switches the literal to T_double, e.g. 12.5; a second dot right
                    // after the fraction digits returns _ERROR without updating m_type.
                    if ((char) c == '.')      // en caso de extender en decimales.
                    {
                        m_type = LexAnnTypes.T_double;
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
                        return LexAnnTypes._ERROR;
                    }

                    // Integer text is normalized through SafeToInt, so 007 becomes 7; a double
                    // takes the text of the object that SafeToDoubleObj returns.
                    if (m_type == LexAnnTypes.T_int)
                    {
                        m_value = val;
                        m_value = String.format("%d", NumberUtils.SafeToInt(m_value));
                    } else
                    {
                        m_value = val;
                        m_value = NumberUtils.SafeToDoubleObj(m_value).toString();
                    }
                } else
                {
                    // Operadores
                    if (c == '+') m_type = LexAnnTypes.O_plus;
                    else if (c == '-') m_type = LexAnnTypes.O_minus;
                    else if (c == '*') m_type = LexAnnTypes.O_mult;
                    else if (c == '/') m_type = LexAnnTypes.O_div;
                    else if (c == '\\') m_type = LexAnnTypes.O_idiv;
                    else if (c == '^') m_type = LexAnnTypes.O_pow;
                    else if (c == '&') m_type = LexAnnTypes.O_splus;
                    else if (c == '>')
                    {
                        // PeekChar(1) looks at the character just after c, because pos already
                        // points past it. For >= the extra GetChar discards the = and the final
                        // GetChar loads the character after it.
                        if (PeekChar(1) == '=')
                        {
                            GetChar();
                            m_type = LexAnnTypes.L_grE;
                            m_value = ">=";
                        } else
                            m_type = LexAnnTypes.L_gr;
                    } else if (c == '<')
                    {
                        if (PeekChar(1) == '=')
                        {
                            GetChar();
                            m_type = LexAnnTypes.L_lsE;
                            m_value = "<=";
                        } else if (PeekChar(1) == '>')
                        {
                            //Operador LOGICO DIFERENTE
                            c = GetChar();
                            // c now holds the > of <>, which the final GetChar steps over, so this
                            // case ends the same way as >=.
                            m_type = LexAnnTypes.L_nEq;
                            m_value = "<>";
                        } else
                            m_type = LexAnnTypes.L_ls;
                    } else if (c == '=')
                        m_type = LexAnnTypes.L_eq;
                    else if (c == '|')
                        m_type = LexAnnTypes.O_or;
                    else
                    {
                        m_type = LexAnnTypes.Unknown;
                        m_value = "";
                        m_value = m_value + (char) c;
                    }


                    // Single-character operators take their own character as text, e.g. + gives
                    // O_plus with value +, and = gives L_eq with value =.
                    if (m_value.length() == 0)
                    {
                        m_value = "";
                        m_value = m_value + (char) c;
                    }
                    // Each operator branch ends by consuming its last character, so c holds the
                    // next lookahead.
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
        // Returns -1 once past the end; pos stops advancing there, so repeated calls keep
        // returning -1.
        if (pos < m_line.length()) return m_line.charAt(pos++);
        else
            return -1;
    }

    public int PeekChar(int vPos)
    {
        // The offset counts from 1 at the next unread character; a position past the end returns a
        // fixed code instead of throwing.
        int p = pos + vPos - 1;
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
