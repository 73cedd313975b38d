/*
 * Turns a range of script lines, read through a line loader and a lexical analyzer, into a tree of
 * executable items headed by a program, watch evaluation or named function. Parse positions the
 * loader and repeatedly calls ParseStmt, which sends statements that start with a name to
 * ParseFunctionSubAssign and keyword statements to ParseKeyWord, which has one method per
 * construct. Expressions are built in postfix order on a VbsExpression stack by the recursive
 * ParseExpr, which uses the operator priority table and CheckDepth to decide where an operand
 * ends. Every method shares the current token, the loader's current line and the lexer's push-back
 * state, and moves forward through GetNextToken. SetCode must be called before Parse, and the Sub
 * and Function definitions met along the way are collected in m_funcs and attached to the returned
 * script.
 */
package xone.scripting.vbscript;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.pelvera.interfaces.IMessageHolder;

import java.util.Hashtable;
import java.util.Vector;

import xone.interfaces.ExecuteItem;
import xone.interfaces.XoneScriptException;
import xone.utils.NumberUtils;

public class VbsParser {

    /**
     * Host passed to setOwner on every statement built here; it also supplies the module name for
     * definitions and the message holder.
     */
    protected VbsFScript m_host;
    /**
     * Source of lines; its current line is the parse position and the line number reported in
     * errors. It stays null until SetCode is called.
     */
    protected VbsLineLoader m_code;
    /**
     * Localized texts for parse errors; each lookup passes an English fallback used when the key
     * has no text.
     */
    protected IMessageHolder m_messages;
    /**
     * Only cleared, by Reset; nothing else in this class reads or fills it.
     */
    protected Vector<VbsVar> m_vars;
    /**
     * Binary and unary operator priorities keyed by token type; a higher number binds tighter. It
     * is filled once by SetPrio.
     */
    protected Hashtable<Integer, Integer> m_opPrio;

    /**
     * Lexer that splits one loaded line into tokens; GetNextToken reloads it with the next line at
     * each end of line.
     */
    protected VbsLexAnn m_lex;
    /**
     * Current token that all parse methods test; it is first taken from the lexer in the
     * constructor and then replaced as tokens are read.
     */
    protected VbsToken m_token;
    /**
     * Sub and Function definitions by name, filled by ParseSubDef and ParseFunctionDef.
     * Hashtable.put means a later definition with the same name replaces an earlier one.
     */
    protected Hashtable<String, ExecuteItem> m_funcs;
    /**
     * Set by every ParseExpr call: true only when the whole expression just parsed was one
     * parenthesised group. ParseFunctionSubAssign reads it right after parsing each argument.
     */
    protected boolean m_bPar;
    /**
     * Last line of the range being parsed; when an end of line is read on this line or beyond it,
     * GetNextToken turns it into end of file.
     */
    protected int m_nMaxLine;
    /**
     * Script being built; nested Sub and Function definitions take its function table so that they
     * can call each other.
     */
    protected VbsScript m_currentScript;

    /**
     * Needs a host that returns a message holder, since the holder is read first. SetCode must
     * still be called before Parse, which reads m_code right away.
     */
    public VbsParser(VbsFScript objHost) {
        m_messages = objHost.getMessageHolder();
        m_lex = new VbsLexAnn();
        m_vars = new Vector();
        m_opPrio = new Hashtable();
        m_funcs = new Hashtable();

        m_host = objHost;
        m_bPar = false;
        m_token = m_lex.GetCurrentToken();
        SetPrio();
    }

    /**
     * The size check keeps the table from being refilled. Example: in a + b * c, + has 10 and *
     * has 20, so * binds first; & style concatenation (O_splus, 9) binds looser than + and -, so a
     * & b + c adds first; mod (19) binds looser than *, / and \ (20).
     */
    private void SetPrio() {
        if (m_opPrio.size() == 0) {
            m_opPrio.put(new Integer(LexAnnTypes.L_or), new Integer(1));
            m_opPrio.put(new Integer(LexAnnTypes.L_and), new Integer(2));
            m_opPrio.put(new Integer(LexAnnTypes.L_eq), new Integer(5));
            m_opPrio.put(new Integer(LexAnnTypes.L_nEq), new Integer(5));
            m_opPrio.put(new Integer(LexAnnTypes.L_gr), new Integer(5));
            m_opPrio.put(new Integer(LexAnnTypes.L_grE), new Integer(5));
            m_opPrio.put(new Integer(LexAnnTypes.L_ls), new Integer(5));
            m_opPrio.put(new Integer(LexAnnTypes.L_lsE), new Integer(5));
            m_opPrio.put(new Integer(LexAnnTypes.O_plus), new Integer(10));
            m_opPrio.put(new Integer(LexAnnTypes.O_minus), new Integer(10));
            m_opPrio.put(new Integer(LexAnnTypes.O_splus), new Integer(9));
            m_opPrio.put(new Integer(LexAnnTypes.O_mult), new Integer(20));
            m_opPrio.put(new Integer(LexAnnTypes.O_div), new Integer(20));
            m_opPrio.put(new Integer(LexAnnTypes.O_idiv), new Integer(20));
            m_opPrio.put(new Integer(LexAnnTypes.O_mod), new Integer(19));
            m_opPrio.put(new Integer(LexAnnTypes.L_not), new Integer(3));
            m_opPrio.put(new Integer(LexAnnTypes.L_is), new Integer(25));
            m_opPrio.put(new Integer(LexAnnTypes.O_pow), new Integer(23));
        }
    }

    /**
     * Token types missing from the table get 255, above every entry, so in ParseExpr any priority
     * up to 255 passes the iPrority <= GetPrio test for them.
     */
    public int GetPrio(int idOperador) {
        if (!m_opPrio.containsKey(idOperador)) {
            return 255;
        }
        return (m_opPrio.get(idOperador)).intValue();
    }

    /**
     * Must precede Parse; the loader object is kept, not copied, so later changes to its current
     * line are seen by this parser.
     */
    public void SetCode(VbsLineLoader objCode) {
        m_code = objCode;
    }

    public void Reset() {
        m_vars.removeAllElements();
    }

    /**
     * An empty function name makes Parse build a VbsProgram.
     */
    public VbsScript Parse(String name, int iIni, int iFin) throws XoneScriptException {
        return Parse(name, iIni, iFin, null);
    }

    /**
     * iIni is the first line read and iFin the last one; the token stream ends once the lexer
     * reaches the end of line iFin. The kind of script follows strFnName: empty gives a
     * VbsProgram, the marker "###evaluate###" gives a VbsWatchEvaluation, and any other name gives
     * a VbsDefFunc with that name.
     */
    public VbsScript Parse(String name, int iIni, int iFin, String strFnName) throws XoneScriptException {
        VbsScript objreturn = null;

        // A start at or past the end of the code returns an empty VbsProgram when there are no
        // lines at all, and null when lines exist but iIni is past the last one.
        if(m_code.getLineCount()<=iIni){
            if(m_code.getLineCount()==0) objreturn = new VbsProgram(name, m_code.getCurrentLine());
            return objreturn;
        }

        if (xone.utils.StringUtils.IsEmptyString(strFnName)) {
            objreturn = new VbsProgram(name, m_code.getCurrentLine());
        } else if (strFnName.equals("###evaluate###")) {
            objreturn = new VbsWatchEvaluation(m_code.getCurrentLine());
        } else {
            objreturn = new VbsDefFunc(strFnName, m_code.getCurrentLine());
        }
        // Set before any statement is parsed because ParseSubDef and ParseFunctionDef read its
        // function table.
        m_currentScript = objreturn;
        m_nMaxLine = iFin;
        // Loads the first line into the lexer and reads its first token; from here on only
        // GetNextToken moves to later lines.
        m_code.setCurrentLine(iIni);
        m_lex.SetString(m_code.GetLine());
        CheckLine(m_code.GetLine());
        m_token = m_lex.NextToken();
        // ParseStmt returns null for blank lines, end of file and definitions, so some bodies
        // added here can be null; each call consumes at least one token, or raises an error.
        while (m_token.getType() != LexAnnTypes.T_eof) {
            objreturn.AddBody(ParseStmt());
        }
        // m_funcs is not cleared in Parse, so definitions from earlier Parse calls on the same
        // parser are attached as well.
        objreturn.AddFunctions(m_funcs);
        return objreturn;
    }

    /**
     * Restarts tokenizing at the beginning of the loader's current line, dropping any position
     * within it.
     */
    public void ResetTokens() {
        m_lex.SetString(m_code.GetLine());
        m_token = m_lex.NextToken();
    }

    private void ParseError(@Nullable final String strError)
            throws XoneScriptException {
        int originalLine = 0;

        StringBuilder error = new StringBuilder();
        if (!TextUtils.isEmpty(strError)) {
            error.append(strError);
        } else {
            error.append("Unknown parse error.");
        }
        originalLine = m_code.getCurrentLine();
        error.append("\nIn line number: ").append(originalLine);
        final String sError = m_messages.GetMessage("SYS_MSG_VBS_ERRINLINE", "In line: ");

        String strErrorLine;
        strErrorLine = m_code.GetLine(originalLine - 2);
        if (!TextUtils.isEmpty(strErrorLine)) {
            error.append('\n').append(sError).append(strErrorLine);
        }

        strErrorLine = m_code.GetLine(originalLine - 1);
        if (!TextUtils.isEmpty(strErrorLine)) {
            error.append('\n').append(sError).append(strErrorLine);
        }

        strErrorLine = m_code.GetLine(originalLine);
        if (!TextUtils.isEmpty(strErrorLine)) {
            error.append('\n').append(sError).append(strErrorLine);
        }

        strErrorLine = m_code.GetLine(originalLine + 1);
        if (!TextUtils.isEmpty(strErrorLine)) {
            error.append('\n').append(sError).append(strErrorLine);
        }

        strErrorLine = m_code.GetLine(originalLine + 2);
        if (!TextUtils.isEmpty(strErrorLine)) {
            error.append('\n').append(sError).append(strErrorLine);
        }

        final String strToken = m_lex.getValue();
        if (!TextUtils.isEmpty(strToken)) {
            error.append('\n')
                    .append(m_messages.GetMessage("SYS_MSG_VBS_ERRTOKEN", "Current token: "))
                    .append(strToken);
        }
        throw new XoneScriptException(error,-1, originalLine);
    }
    
    private ExecuteItem ParseStmt() throws XoneScriptException {
        ExecuteItem objreturn = null;
        // Skip a leading ':' statement separator
        if (m_token.getType() == LexAnnTypes.Unknown && m_token.getValue().equals(":"))
            GetNextToken();

        // KW_endIf, KW_eDefFunc, KW_eDefSub, KW_endWhile and KW_subExit are sent to ParseKeyWord
        // but reach its default branch, so a closing keyword found outside the loop that expects
        // it is reported as misuse of a reserved word.
        switch (m_token.getType()) {
            case LexAnnTypes.T_word:
            case LexAnnTypes.T_func:
                objreturn = ParseFunctionSubAssign();
                break;
            case LexAnnTypes.KW_if:
            case LexAnnTypes.KW_selectCase:
            case LexAnnTypes.KW_endIf:
            case LexAnnTypes.KW_defFunc:
            case LexAnnTypes.KW_eDefFunc:
            case LexAnnTypes.KW_while:
            case LexAnnTypes.KW_doUntilWhile:
            case LexAnnTypes.KW_do:
            case LexAnnTypes.KW_for:
            case LexAnnTypes.KW_forExit:
            case LexAnnTypes.KW_funcExit:
            case LexAnnTypes.KW_doExit:
            case LexAnnTypes.KW_subExit:
            case LexAnnTypes.KW_whileExit:
            case LexAnnTypes.KW_endWhile:
            case LexAnnTypes.KW_dim:
            case LexAnnTypes.KW_set:
            case LexAnnTypes.KW_return:
            case LexAnnTypes.KW_defSub:
            case LexAnnTypes.KW_eDefSub:
            case LexAnnTypes.KW_on:
                objreturn = ParseKeyWord();
                break;
            // End of file is not consumed, so the loops in Parse and in the block parsers can see
            // it and stop.
            case LexAnnTypes.T_eof:
                break;
            // A bare end of line is consumed and yields null; GetNextToken then moves to the next
            // non-blank line.
            case LexAnnTypes.T_eol:
                GetNextToken();
                break;
            default:
                ParseError(m_messages.GetMessage("SYS_MSG_VBS_IDENTIFIEREXPECTED", "Expected identifier."));
                break;
        }
        
        return objreturn;
    }

    /**
     * Handles a statement that starts with a name: a sub call with arguments (Foo a, b), an
     * assignment that may be indexed (a(1) = 5), or a member chain (obj.Method x). It first
     * gathers argument expressions until '=', end of line, Else or '.', then picks the kind from
     * what it gathered and the token left over. bComa records a comma found inside parentheses,
     * bFnParams a comma between arguments, pendingParam a fully parenthesised first argument, and
     * ParesisControl the open parentheses still waiting for their ')'.
     */
    public ExecuteItem ParseFunctionSubAssign() throws XoneScriptException {
        ExecuteItem objReturn = null;

        Vector fnParams = new Vector();
        boolean bFnParams = false;
        boolean bSubFn = false;
        boolean bComa = false;
        boolean pendingParam = false;
        int ParesisControl = 0;

        String strName = "";

        // A leading '(' calls the object's default method
        if (m_token.getType() == LexAnnTypes.Unknown && m_token.equals("(")) {
            // The '(' is not consumed here, so the argument loop below parses it as the start of
            // the first argument.
            strName = "##xoneMethodDefault##";
        } else {
            strName = m_token.getValue();
            GetNextToken();
        }

        // The loop also stops at a '.', so that in obj.Method the name obj is taken as the host
        // and the member part is parsed by CreateMethodStruct.
        while ((m_token.getType() != LexAnnTypes.L_eq)
                && (m_token.getType() != LexAnnTypes.T_eol) && (m_token.getType() != LexAnnTypes.KW_else)
                && ((m_token.getType() != LexAnnTypes.Unknown) || (!m_token.equals(".")))) {
            ExpressionItem exp;

            if ((m_token.getType() == LexAnnTypes.Unknown) && (m_token.equals("("))) {
                ParesisControl++;
            }

            // Parsed at priority -2, so a top-level '=' ends the argument and is kept as the
            // assignment sign instead of becoming a comparison.
            exp = ParseParamExpr();

            // Only the first argument can set this. Foo(x) sets it, while Foo x and Foo (a) + b do
            // not, because m_bPar is true only when the whole expression was one parenthesised
            // group.
            if (fnParams.size() == 0 && m_bPar){
                pendingParam = true;
            }

            // ParseExpr marks the token _ERROR when a '(' group ends without ')'. In Foo(a, b) the
            // group stops at the comma, so the comma is flagged here as lying inside parentheses;
            // any other token in that state is a syntax error.
            if (m_token.getType() != LexAnnTypes._ERROR) {
                // A fully parenthesised argument has already consumed its own ')', so the open
                // count is lowered to match.
                if (m_bPar) {
                    ParesisControl--;
                }
            } else {
                if (m_token.equals(",")) {
                    bComa = true;
                }else {
                    ParseError(m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_01", "',' or ')' expected"));
                }
            }

            // A ')' left after an argument closes a group opened earlier, for example the ')'
            // after b in Foo(a, b); it is consumed only while a group is still open.
            if ((m_token.getType() == LexAnnTypes.Unknown) && (m_token.equals(")"))) {
                if (ParesisControl > 0) {
                    ParesisControl--;
                    GetNextToken();
                }
            }

            // A null argument means nothing could be parsed at this token. The reserved words and
            // punctuation below each get their own message; since ParseError throws, the first
            // match ends the parse.
            if (exp != null) {
                fnParams.addElement(exp);
            } else {
                switch (m_token.getType()) {
                    case LexAnnTypes.KW_if:
                        ParseError("Incorrect use of reserved word if.");
                    case LexAnnTypes.KW_for:
                        ParseError("Incorrect use of reserved word for.");
                    case LexAnnTypes.KW_do:
                        ParseError("Incorrect use of reserved word do.");
                    case LexAnnTypes.KW_while:
                        ParseError("Incorrect use of reserved word while.");
                    case LexAnnTypes.KW_then:
                        ParseError("Incorrect use of reserved word then.");
                }
                if (m_token.equals(";")) {
                    ParseError("Syntax error, semicolon not allowed.");
                } else if (m_token.equals(")")) {
                    ParseError("Syntax error, end parenthesis not expected here.");
                } else if (m_token.equals("{")) {
                    ParseError("Syntax error, start bracket not expected here.");
                }
            }

            // A comma between arguments is accepted both as a plain token and in the _ERROR state
            // set by an unclosed group, and it is consumed here.
            if (((m_token.getType() == LexAnnTypes.Unknown) || (m_token.getType() == LexAnnTypes._ERROR))
                    && (m_token.equals(","))) {
                bFnParams = true;
                GetNextToken();
            } else {
                // A '(' left after an argument ends the loop; the member-chain check below then
                // deals with it.
                if (((m_token.getType() == LexAnnTypes.Unknown) || (m_token.getType() == LexAnnTypes._ERROR))
                        && (m_token.equals("("))) {
                    break;
                }
            }
        }

        ExecuteItem left;
        ExpressionItem lexl;
        // With arguments, left is a call with that many parameters and lexl its function form, for
        // use in chains and indexed assignments. Without arguments, left is a zero-parameter call
        // only when the line ends here or Else follows; lexl is then a plain variable, for use as
        // a host or an assignment target.
        if (fnParams.size() > 0) {
            VbsFunctionSub objFn = new VbsFunctionSub(strName, fnParams.size(), m_code.getCurrentLine());
            left = objFn;
            left.setLine(m_code.GetLine(left.getCodeLine()));
            lexl = objFn.GetFunction();
            lexl.setLine(m_code.GetLine(lexl.getCodeLine()));
        } else {
            if (m_token.getType() == LexAnnTypes.T_eol || m_token.getType() == LexAnnTypes.KW_else){
                left = new VbsFunctionSub(strName, 0, m_code.getCurrentLine());
                left.setLine(m_code.GetLine(left.getCodeLine()));
            }else{
                left = null;
            }

            VbsVar objVar = new VbsVar(strName, m_code.getCurrentLine());
            lexl = objVar;
            lexl.setLine(m_code.GetLine(lexl.getCodeLine()));
        }

        // bSubFn is true when the target is a plain variable, when a comma sat inside parentheses,
        // or when the first argument was fully parenthesised. Example: Foo a, b leaves it false,
        // while Foo(a, b) and Foo(x) set it.
        if (!bComa && !(fnParams.size() == 1 && pendingParam) && !(pendingParam && !bFnParams) && !(lexl instanceof VbsVar)) {
            bSubFn = false;
        } else {
            bSubFn = true;
        }

        // This holds for every Unknown token, since no token equals both '.' and '('. A member
        // chain is then allowed only when bSubFn was set, as in obj.Prop = 1 or Foo(1).Bar.
        if (((m_token.getType() == LexAnnTypes.Unknown) && (!m_token.equals(".")))
                || ((m_token.getType() == LexAnnTypes.Unknown) && (!m_token.equals("(")))) {
            if (bSubFn) {
                // After the '.', CreateMethodStruct parses the member part as its own statement
                // with lexl as the host.
                if ((m_token.getType() == LexAnnTypes.Unknown) && (m_token.equals(".")))
                    GetNextToken();
                left = CreateMethodStruct(lexl);
                // Arguments read before the '.' belong to the host. They are moved into the host's
                // function node, or into the left side of the assignment that CreateMethodStruct
                // built.
                if (fnParams.size() > 0) {
                    if (left instanceof VbsFunctionSubMethod) {
                        if (lexl instanceof VbsFunction) {
                            ((VbsFunction) lexl).CopyExpParams(fnParams);
                        }
                    } else if (left instanceof VbsAssign) {
                        VbsAssign objAssign = (VbsAssign) left;
                        if (objAssign.getLeftExpression() instanceof VbsExpression) {
                            VbsExpression objExp = (VbsExpression) objAssign.getLeftExpression();
                            for (int i = 0; i < fnParams.size(); i++) {
                                ExpressionItem objParam = (ExpressionItem) fnParams.elementAt(i);
                                objExp.GetStack().insertElementAt(objParam, 0);
                            }
                        } else if (objAssign.getLeftExpression() instanceof VbsMethodExp) {
                            if (lexl instanceof VbsArrayFunctionMethod) {
                                VbsArrayFunctionMethod objFna = (VbsArrayFunctionMethod) lexl;
                                for (int i = 0; i < fnParams.size(); i++) {
                                    ExpressionItem objParam = (ExpressionItem) fnParams.elementAt(i);
                                    objFna.Add(objParam);
                                }
                            }
                        }
                    }
                }
                // Cleared so that the final check does not reject a valid chain.
                bSubFn = false;
            } else {
                ParseError(m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_02", "'(' expected."));
            }
        } else {
            // Assignment: with arguments, the target becomes a postfix expression of the indexes
            // followed by the function node, so a(1, 2) = x gives the left stack 1, 2, a. The '='
            // is then skipped and the rest of the line becomes the right side.
            if (m_token.getType() == LexAnnTypes.L_eq) {
                if (bSubFn) {
                    VbsAssign objAssign = new VbsAssign(m_code.getCurrentLine());
                    left = objAssign;
                    left.setLine(m_code.GetLine(left.getCodeLine()));
                    if (fnParams.size() == 0) {
                        objAssign.SetLExp(lexl);
                    } else {
                        VbsExpression objEMP = new VbsExpression(objAssign.getCodeLine());
                        for (int i = 0; i < fnParams.size(); i++) {
                            ExpressionItem objParam = (ExpressionItem) fnParams.elementAt(i);
                            objEMP.push(objParam);
                        }
                        objEMP.push(lexl);
                        objAssign.SetLExp(objEMP);
                    }
                    GetNextToken();
                    objAssign.SetRExp(ParseExpr());
                    bSubFn = false;
                } else {
                    ParseError(m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_02", "'(' expected"));
                }
            } else {
                // A plain call statement; the gathered argument expressions are copied into the
                // call node.
                if (fnParams.size() > 0) {
                    if (left instanceof VbsFunctionSub) {
                        ((VbsFunctionSub) left).CopyExpParams(fnParams);
                    }
                }

                // In a call statement bSubFn stays set only for comma-separated arguments wrapped
                // in one pair of parentheses, such as Foo(a, b), which the check below rejects;
                // Foo(a) and Foo a, b pass.
                if (bSubFn && !pendingParam && bFnParams) {
                    bSubFn = true;
                } else {
                    bSubFn = false;
                }
            }
        }

        if (bSubFn) {
            ParseError(m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_03","Cannot use parenthesis to separate sentence parameters."));
        }
        // left is the single statement returned; nodes nested in it get their owner from the
        // methods that built them.
        left.setOwner(m_host);
        objReturn = left;
        return objReturn;
    }

    /**
     * Parses the rest of an expression at priority 0. It returns null at end of line or when
     * nothing was pushed, and returns the item itself when just one was pushed, so x gives a bare
     * VbsVar and not a one-item expression.
     */
    private ExpressionItem ParseExpr() throws XoneScriptException {
        if (m_token.getType() == LexAnnTypes.T_eol) {
            return null;
        }

        VbsExpression objexp = new VbsExpression(m_code.getCurrentLine());
        objexp.setLine(m_code.GetLine(objexp.getCodeLine()));
        ParseExpr(0, objexp, false);

        switch (objexp.GetStack().size()) {
            case 0:
                return null;
            case 1:
                return objexp.GetStack().pop();
        }

        return objexp;
    }

    /**
     * Builds the member access that follows '.'. A '(' here means a default-method call on objHost. A
     * token that is not an identifier is first passed through Transform so that keyword-like
     * member names can still be used.
     */
    private ExecuteItem CreateMethodStruct(ExpressionItem objHost) throws XoneScriptException {
        // bMet marks a member that can be parsed directly, bMetAfterTransform one that becomes a
        // name only after Transform, and bDefault a '(' that stands right after the '.'.
        ExecuteItem objReturn = null;
        boolean bMet = false;
        boolean bMetAfterTransform = false;
        boolean bDefault = false;

        if (m_token.getType() == LexAnnTypes.Unknown && m_token.equals("(")) {
            bDefault = true;
        }
        if ((m_token.getType() == LexAnnTypes.T_word) || (m_token.getType() == LexAnnTypes.T_func) || bDefault) {
            bMet = true;
        }
        if (!bMet) {
            m_token.Transform();
            if (m_token.getType() == LexAnnTypes.T_word) {
                bMetAfterTransform = true;
            }
        }
        if (bMet || bMetAfterTransform) {
            // The member is parsed as if it were a statement of its own: a call, an assignment or
            // a further chain. InsertMethod then puts objHost in as the innermost object.
            objReturn = ParseFunctionSubAssign();
            if (objReturn instanceof VbsMethod) {
                InsertMethod((VbsMethod) objReturn, objHost, bDefault);
            } else if (objReturn instanceof VbsFunctionSub) {
                // A plain call becomes a method call on objHost, or a default-method call after a
                // '('. Its parameter expressions are moved: copied into the method, then removed
                // from the old node.
                VbsFunctionSub objFns = (VbsFunctionSub) objReturn;
                VbsMethod objMet = null;
                if (!bDefault) {
                    objMet = new VbsMethod(objFns.GetName(), objFns.GetParamsCount(), objHost, m_code.getCurrentLine());
                } else {
                    objMet = new VbsMethodDefault(objFns.GetName(), objFns.GetParamsCount(), objHost, m_code.getCurrentLine());
                }
                objMet.CopyExpParams(objFns.GetExpParams());
                objFns.GetExpParams().removeAllElements();
                objMet.setLine(m_code.GetLine(objMet.getCodeLine()));
                objReturn = objMet;
            } else if (objReturn instanceof VbsAssign) {
                InsertMethod((VbsAssign) objReturn, objHost, bDefault);
            }
        } else {
            ParseError(m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_04", "Method identifier expected."));
        }
        // When ParseFunctionSubAssign returns a VbsFunctionSubMethod, none of the branches above
        // changes it and it is returned as is, with its owner set.
        objReturn.setOwner(m_host);
        return objReturn;
    }

    /**
     * Builds a member chain inside an expression, such as a.b.c(1). Each member is pushed onto emp
     * after its arguments, and the method calls itself again for every further '.' or '('. objHost
     * is the item the member is read from, and the first member built is returned.
     */
    private VbsMethodExp CreateMethodExpStruct(ExpressionItem objHost, VbsExpression emp) throws XoneScriptException {
        VbsMethodExp objReturn = null;
        // A '(' right after the host is a default-method call; ParseCallFunc pushes its arguments
        // and gives a function with an empty name.
        if ((m_token.getType() == LexAnnTypes.Unknown) && (m_token.equals("("))) {
            VbsArrayFunctionMethod objMet = ParseCallFunc("", emp);
            objReturn = new VbsMethodExpDefault(objMet, objHost);
            objReturn.setLine(m_code.GetLine(objReturn.getCodeLine()));
        } else {
            boolean bMet = false;
            if ((m_token.getType() == LexAnnTypes.T_word) || (m_token.getType() == LexAnnTypes.T_func)) {
                bMet = true;
            }
            if (!bMet) {
                m_token.Transform();
            }
            // A bare name is a zero-parameter member such as a property.
            if (m_token.getType() == LexAnnTypes.T_word) {
                objReturn = new VbsMethodExp(m_token.getValue(), 0, objHost, m_code.getCurrentLine());
                objReturn.setLine(m_code.GetLine(objReturn.getCodeLine()));
                GetNextToken();
            } else if ((m_token.getType() == LexAnnTypes.T_func)) {
                String strNombre = m_token.getValue();
                GetNextToken();
                VbsArrayFunctionMethod objMet = ParseCallFunc(strNombre, emp);
                objReturn = new VbsMethodExp(objMet, objHost);
                objReturn.setLine(m_code.GetLine(objReturn.getCodeLine()));
            } else {
                ParseError(m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_05", "Object member expected."));
            }
        }
        // Pushed after its arguments, which keeps the stack in postfix order.
        emp.push(objReturn);
        // The member just built becomes the host of the next one, so a.b.c nests c inside b inside
        // a.
        if (((m_token.getType() == LexAnnTypes.Unknown) && (m_token.equals(".")))
                || ((m_token.getType() == LexAnnTypes.Unknown) && (m_token.equals("(")))) {
            if ((m_token.getType() == LexAnnTypes.Unknown) && (m_token.equals("."))) {
                GetNextToken();
            }
            CreateMethodExpStruct(objReturn, emp);
        }
        return objReturn;
    }

    /**
     * Reads a parenthesised argument list whose values are pushed straight onto emp, and returns a
     * function node with the argument count. Arguments are counted by stack growth, so f() gives 0
     * and f(a, b + 1) gives 2, after pushing a, then b, 1 and +. The loop stops at ')' or at the
     * end of the line or file.
     */
    private VbsArrayFunctionMethod ParseCallFunc(String strName, VbsExpression emp) throws XoneScriptException {
        int iParams = 0;
        if ((m_token.getType() == LexAnnTypes.Unknown) && (m_token.equals("("))) {
            GetNextToken();
        } else {
            ParseError(m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_02", "'(' expected"));
        }
        do {
            // Stack size before the argument; an empty argument such as f() pushes nothing and is
            // not counted.
            int iSize = emp.GetStack().size();
            ParseExpr(0, emp, false);
            if (emp.GetStack().size() > iSize) {
                iParams++;
            }
            if ((m_token.getType() == LexAnnTypes.Unknown) && (m_token.equals(","))) {
                GetNextToken();
            } else {
                if ((m_token.getType() == LexAnnTypes.Unknown) && (m_token.equals(")"))) {
                    break;
                } else {
                    ParseError(m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_01", "',' or ')' expected"));
                }
            }

        } while ((m_token.getType() != LexAnnTypes.T_eol) && (m_token.getType() != LexAnnTypes.T_eof));
        // The node takes the name given, which is empty for a default-method call.
        VbsArrayFunctionMethod objfn = new VbsFunction(strName, iParams, m_code.getCurrentLine());
        objfn.setLine(m_code.GetLine(objfn.getCodeLine()));
        // The closing ')' is checked again because the loop can also end at end of line or end of
        // file, and here it is consumed.
        if ((m_token.getType() == LexAnnTypes.Unknown) && (m_token.equals(")"))) {
            GetNextToken();
        } else {
            ParseError(m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_02", "'(' expected."));
        }
        return objfn;
    }

    /**
     * Like the no-argument ParseExpr, but at priority -2, where ParseExpr stops at a top-level
     * '=', so that statement arguments leave the assignment sign in place.
     */
    private ExpressionItem ParseParamExpr() throws XoneScriptException {
        if (m_token.getType() == LexAnnTypes.T_eol) {
            return null;
        }

        VbsExpression objexp = new VbsExpression(m_code.getCurrentLine());
        objexp.setLine(m_code.GetLine(objexp.getCodeLine()));
        ParseExpr(-2, objexp, false);
        switch (objexp.GetStack().size()) {
            case 0:
                return null;
            case 1:
                return  objexp.GetStack().pop();
        }

        return objexp;
    }

    /**
     * Depth -1 means no depth limit: CheckDepth never stops the loop, and only tokens end the
     * expression.
     */
    private ExpressionItem ParseExpr(int prio, VbsExpression emp, boolean bNew) throws XoneScriptException {
        return ParseExpr(prio, emp, bNew, -1);
    }

    /**
     * Precedence parser that pushes operands and operators onto emp in postfix order. iPrority is
     * the lowest operator priority this call may absorb; a weaker operator ends the call and is
     * left for the caller. iDepth 1 limits a call to one operand plus any tighter-binding
     * operators, which is how the right side of a binary operator is parsed. Example: a + b * c
     * gives a b c * +, and a - b - c gives a b - c -.
     */
    private ExpressionItem ParseExpr(int iPrority, VbsExpression emp, boolean bNew, int iDepth) throws XoneScriptException {
        VbsExpression objemp = emp;
        // Stack size on entry, used after the loop to tell whether anything was pushed.
        int iSize = emp.GetStack().size();
        boolean bBr = false;

        DepthData objParams = new DepthData();
        // Stack positions just before and just after the last '(' group parsed here; they decide
        // m_bPar.
        int iParIni = -1;
        int iParFin = -1;
        // true while an operand is expected
        boolean bOper = false;
        // Only -1 starts with an operator expected, and it is turned into priority 0. Every call
        // in this class passes another value, so parsing starts by expecting an operand.
        if (iPrority == -1) {
            iPrority = 0;
        } else {
            bOper = true;
        }

        while (!bBr) {
            switch (m_token.getType()) {
                case LexAnnTypes.T_null:
                case LexAnnTypes.T_word:
                case LexAnnTypes.T_int:
                case LexAnnTypes.T_double:
                case LexAnnTypes.T_string:
                case LexAnnTypes.T_func:
                case LexAnnTypes.T_array:
                case LexAnnTypes.T_true:
                case LexAnnTypes.T_false:
                    // An operand is accepted only where one is expected; two operands in a row,
                    // such as a b, are reported as a missing operator.
                    if (bOper) {
                        int iOperandType = m_token.getType();
                        switch (m_token.getType()) {
                            case LexAnnTypes.T_null:
                                emp.push(new VbsVariant(m_code.getCurrentLine()));
                                break;
                            case LexAnnTypes.T_word:
                            {
                                // The following token is peeked and pushed back, so a '(' after
                                // the name can be told apart from a plain variable.
                                String strNombre = m_token.getValue();
                                GetNextToken();
                                m_lex.PushBack();
                                if ((m_token.getType() == LexAnnTypes.Unknown) && (m_token.equals("("))) {
                                    // Clears the push-back left by the peek before ParseCallFunc
                                    // checks for '('.
                                    GetNextToken();
                                    VbsArrayFunctionMethod objfn = ParseCallFunc(strNombre, emp);
                                    // The call is pushed after its arguments, and a '.' after it
                                    // starts a member chain on the call's result.
                                    emp.push(objfn);
                                    if ((m_token.getType() == LexAnnTypes.Unknown) && (m_token.equals("."))) {
                                        GetNextToken();
                                        CreateMethodExpStruct(objfn, emp);
                                    }
                                    bOper = false;
                                    continue;
                                }
                                // A plain variable; a '.' after it starts a member chain with the
                                // variable as host.
                                VbsVar objVar = new VbsVar(strNombre, m_code.getCurrentLine());
                                objVar.setLine(m_code.GetLine(objVar.getCodeLine()));
                                emp.push(objVar);
                                if ((m_token.getType() == LexAnnTypes.Unknown) && (m_token.equals("."))) {
                                    GetNextToken();
                                    GetNextToken();
                                    CreateMethodExpStruct(objVar, emp);
                                    m_lex.PushBack();
                                }
                                break;
                            }
                            case LexAnnTypes.T_int:
                                // SafeToIntObj and SafeToDoubleObj convert the token text into
                                // boxed numbers for the constant.
                                emp.push(new VbsVariant(NumberUtils.SafeToIntObj(m_token.getValue()), m_code.getCurrentLine()));
                                break;
                            case LexAnnTypes.T_double:
                                emp.push(new VbsVariant(NumberUtils.SafeToDoubleObj(m_token.getValue()), m_code.getCurrentLine()));
                                break;
                            case LexAnnTypes.T_string:
                                emp.push(new VbsVariant(m_token.getValue(), m_code.getCurrentLine()));
                                break;
                            case LexAnnTypes.T_func:
                            {
                                String strNombre = m_token.getValue();
                                GetNextToken();
                                VbsArrayFunctionMethod objfn = ParseCallFunc(strNombre, emp);
                                emp.push(objfn);
                                if (((m_token.getType() == LexAnnTypes.Unknown) && (m_token.equals(".")))
                                        || ((m_token.getType() == LexAnnTypes.Unknown) && (m_token.equals("(")))) {
                                    if ((m_token.getType() == LexAnnTypes.Unknown) && (m_token.equals("."))) {
                                        GetNextToken();
                                    }
                                    CreateMethodExpStruct(objfn, emp);
                                }
                                // The function and its chain are already parsed, so CheckDepth is
                                // asked without m_next and does not advance.
                                objParams.m_depth = iDepth;
                                objParams.m_next = false;
                                objParams.m_prio = iPrority;
                                bBr = CheckDepth(objParams);
                                iDepth = objParams.m_depth;
                                bOper = false;
                                continue;
                            }
                            case LexAnnTypes.T_true:
                                emp.push(new VbsVariant(new Boolean(true), m_code.getCurrentLine()));
                                break;
                            case LexAnnTypes.T_false:
                                emp.push(new VbsVariant(new Boolean(false), m_code.getCurrentLine()));
                                break;
                            default:
                                ParseError("Error de sintaxis.");
                                break;
                        }
                        // A literal looks at the next token first, as a name already has, so that
                        // CheckDepth sees the operator after the operand.
                        if (iOperandType != LexAnnTypes.T_word) {
                            GetNextToken();
                            m_lex.PushBack();
                        }
                        // m_next asks CheckDepth to step past the token that was peeked if it ends
                        // a depth-limited operand here; otherwise the advance at the bottom of the
                        // loop does that.
                        objParams.m_depth = iDepth;
                        objParams.m_next = true;
                        objParams.m_prio = iPrority;
                        bBr = CheckDepth(objParams);
                        iDepth = objParams.m_depth;
                        bOper = false;
                    } else {
                        ParseError(m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_07","Operator expected."));
                    }
                    break;
                case LexAnnTypes.O_plus:
                case LexAnnTypes.O_minus:
                case LexAnnTypes.O_mult:
                case LexAnnTypes.O_div:
                case LexAnnTypes.O_mod:
                case LexAnnTypes.O_idiv:
                case LexAnnTypes.O_pow:
                case LexAnnTypes.O_splus:
                case LexAnnTypes.L_and:
                case LexAnnTypes.L_or:
                case LexAnnTypes.L_is:
                case LexAnnTypes.L_nEq:
                case LexAnnTypes.L_gr:
                case LexAnnTypes.L_ls:
                case LexAnnTypes.L_grE:
                case LexAnnTypes.L_lsE:
                case LexAnnTypes.L_not:
                case LexAnnTypes.L_eq:
                {
                    if (bOper) {
                        // Unary operators: minus and not
                        int iPrio = GetPrio(m_token.getType());
                        // The operand is parsed at the operator's own priority, so operators of
                        // that priority or higher that follow are taken into the operand before
                        // the function is pushed. Example: not a = b gives a b = not, since = (5)
                        // binds tighter than not (3). Minus becomes the one-parameter function
                        // "-+".
                        int iCurrentToken = m_token.getType();
                        if (iCurrentToken == LexAnnTypes.O_minus) {
                            GetNextToken();
                            ParseExpr(iPrio, emp, false);
                            VbsFunction objfn = new VbsFunction("-+", 1, m_code.getCurrentLine());
                            emp.push(objfn);
                            objfn.setLine(m_code.GetLine(objfn.getCodeLine()));
                        } else if (iCurrentToken == LexAnnTypes.L_not) {
                            GetNextToken();
                            ParseExpr(iPrio, emp, false);
                            VbsFunction objfn = new VbsFunction("not", 1, m_code.getCurrentLine());
                            emp.push(objfn);
                            objfn.setLine(m_code.GetLine(objfn.getCodeLine()));
                        } else {
                            ParseError(m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_08","Function expected."));
                        }
                        bOper = false;
                        continue;
                    }
                    // The operator is absorbed only if it binds at least as tightly as this call's
                    // minimum. At priority -2 an '=' ends the expression so that it stays the
                    // assignment sign. Its right side is parsed at the operator's own priority
                    // with depth 1, so an equal-priority operator after it is left to this loop,
                    // which gives left-to-right grouping.
                    if (iPrority <= GetPrio(m_token.getType())
                            && (iPrority != -2 || m_token.getType() != LexAnnTypes.L_eq)) {
                        VbsFunction objfn = new VbsFunction(m_token.getValue(), 2, m_code.getCurrentLine());
                        objfn.setLine(m_code.GetLine(objfn.getCodeLine()));
                        int iCurrentToken = m_token.getType();
                        GetNextToken();
                        ParseExpr(GetPrio(iCurrentToken), emp, false, 1);
                        emp.push(objfn);
                        // A depth-limited right-hand side also stops after a whole operation
                        objParams.m_depth = iDepth;
                        // Called with this call's own depth; with depth -1 it never stops the
                        // loop.
                        objParams.m_next = false;
                        objParams.m_prio = iPrority;
                        bBr = CheckDepth(objParams);
                        iDepth = objParams.m_depth;
                        bOper = false;
                        continue;
                    }
                    // A weaker operator ends this call without being consumed, so the caller that
                    // allowed it can absorb it.
                    bBr = true;
                    break;
                }
                case LexAnnTypes.Unknown:
                    // A '(' group is parsed at priority 0, and the stack size before and after it
                    // is recorded. A second '(' right after the ')' ends the expression, so the
                    // caller can deal with it.
                    if (m_token.equals("(")) {
                        iParIni = emp.GetStack().size();
                        GetNextToken();
                        ParseExpr(0, emp, false);
                        if ((m_token.getType() == LexAnnTypes.Unknown)
                                && (m_token.equals(")"))) {
                            iParFin = emp.GetStack().size();
                            GetNextToken();
                            if ((m_token.getType() == LexAnnTypes.Unknown) && (m_token.equals("("))) {
                                bBr = true;
                            }
                        } else {
                            // A missing ')' is signalled by setting the current token's type to
                            // _ERROR; ParseFunctionSubAssign reads this state as a comma inside
                            // parentheses, and any other caller sees the error state on that
                            // token.
                            m_token.setType(LexAnnTypes._ERROR);
                            bBr = true;
                        }
                        // The depth check is skipped after a ')' still pending, which belongs to
                        // an enclosing group.
                        if (!bBr && bOper && !m_token.equals(")")) {
                            objParams.m_depth = iDepth;
                            objParams.m_next = false;
                            objParams.m_prio = iPrority;
                            bBr = CheckDepth(objParams);
                            iDepth = objParams.m_depth;
                        }
                        bOper = false;
                        continue;
                    }
                    bBr = true;
                    break;
                default:
                    bBr = true;
                    break;
            }

            // End of line is never stepped over here, so each caller sees where its expression
            // ended.
            if (!bBr && (m_token.getType() != LexAnnTypes.T_eol)) {
                GetNextToken();
            }
        }
        // True only when the last group began on an empty stack and nothing was pushed after it.
        // (a) sets it; (a) + b and a + (b) do not.
        if ((iParIni == 0) && (iParFin == emp.GetStack().size())) {
            m_bPar = true;
        } else {
            m_bPar = false;
        }

        // The return value: emp itself when nothing was pushed, otherwise a fresh empty expression
        // when bNew is set and null when it is not. Every call in this class passes bNew false.
        if (iSize != emp.GetStack().size()) {
            if (bNew) {
                objemp = new VbsExpression(m_code.getCurrentLine());
                objemp.setLine(m_code.GetLine(objemp.getCodeLine()));
            } else {
                objemp = null;
            }
        }
        return objemp;
    }

    /**
     * Decides whether a depth-limited operand is complete, with depth 0 or 1 only. It stops when
     * the current token is not an operator, or when the operator binds no tighter than m_prio. On
     * a stop it lowers the depth and, when m_next is set, advances. Example: in a + b * c the
     * right operand of + runs at 10 and * is 20, so it does not stop at b; at a + b - c, - is 10,
     * so it stops.
     */
    boolean CheckDepth(DepthData objData)
            throws XoneScriptException {
        boolean bReturn = false;
        int iActualPrio = 0;
        if (objData.m_depth >= 0) {
            switch (m_token.getType()) {
                case LexAnnTypes.O_plus:
                case LexAnnTypes.O_minus:
                case LexAnnTypes.O_mult:
                case LexAnnTypes.O_div:
                case LexAnnTypes.O_mod:
                case LexAnnTypes.O_idiv:
                case LexAnnTypes.O_pow:
                case LexAnnTypes.O_splus:
                case LexAnnTypes.L_and:
                case LexAnnTypes.L_or:
                case LexAnnTypes.L_is:
                case LexAnnTypes.L_nEq:
                case LexAnnTypes.L_gr:
                case LexAnnTypes.L_ls:
                case LexAnnTypes.L_grE:
                case LexAnnTypes.L_lsE:
                case LexAnnTypes.L_not:
                case LexAnnTypes.L_eq:
                    iActualPrio = 1;
                    break;
            }

            // Depth 0 or 1 gets checked; a negative depth means no limit and always returns false.
            if ((objData.m_depth - 1) <= 0) {
                bReturn = ((iActualPrio != 1) || (objData.m_prio >= GetPrio(m_token.getType())));
                if (bReturn) {
                    objData.m_depth--;

                    if (objData.m_next) {
                        GetNextToken();
                    }
                }
            }
        }
        return bReturn;
    }

    /**
     * Sends each keyword to its construct parser. Sub and Function definitions return null because
     * they are stored in m_funcs instead of the body. Every exit keyword except Exit Function
     * becomes the same VbsExit node.
     */
    private ExecuteItem ParseKeyWord() throws XoneScriptException {
        switch (m_token.getType()) {
            case LexAnnTypes.KW_selectCase:
                return ParseSelectCase();
            case LexAnnTypes.KW_defFunc:
                ParseFunctionDef();
                break;
            case LexAnnTypes.KW_funcExit:
            case LexAnnTypes.KW_return:
                return ParseReturn();
            case LexAnnTypes.KW_defSub:
                ParseSubDef();
                break;
            case LexAnnTypes.KW_on:
                return ParseErrorControl();
            case LexAnnTypes.KW_while:
                return ParseWhile();
            case LexAnnTypes.KW_doUntilWhile:
                return ParseDoUW();
            case LexAnnTypes.KW_whileExit:
            {
                GetNextToken();
                VbsExit objExit = new VbsExit(m_code.getCurrentLine());
                objExit.setLine(m_code.GetLine(objExit.getCodeLine()));
                return objExit;
            }
            case LexAnnTypes.KW_if:
                return ParseIf();
            case LexAnnTypes.KW_forExit:
            case LexAnnTypes.KW_doExit:
            {
                GetNextToken();
                VbsExit objExit = new VbsExit(m_code.getCurrentLine());
                objExit.setLine(m_code.GetLine(objExit.getCodeLine()));
                return objExit;
            }
            case LexAnnTypes.KW_dim:
                return ParseVarDef();
            case LexAnnTypes.KW_set:
                return ParseSet();
            case LexAnnTypes.KW_for:
                return ParseFor();
            case LexAnnTypes.KW_do:
                return ParseDo();
            default:
                ParseError(m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_09", "Incorrect use of reserved word."));
                break;
        }
        return null;
    }

    /**
     * The keyword is skipped. If the token after it is another KW_funcExit the return has no
     * value; otherwise the rest of the line is the returned expression, which is null at end of
     * line.
     */
    private ExecuteItem ParseReturn() throws XoneScriptException {
        GetNextToken();
        ExecuteItem objreturn;

        if (m_token.getType() == LexAnnTypes.KW_funcExit) {
            objreturn = new VbsReturn(null, m_code.getCurrentLine());
        } else {
            objreturn = new VbsReturn(ParseExpr(), m_code.getCurrentLine());
        }
        objreturn.setLine(m_code.GetLine(objreturn.getCodeLine()));
        return objreturn;
    }

    /**
     * The statement after Set must parse as an assignment. Its sides are given to a VbsSet, then
     * cleared on the original assignment.
     */
    private ExecuteItem ParseSet() throws XoneScriptException {
        GetNextToken();
        if ((m_token.getType() != LexAnnTypes.T_word) && (m_token.getType() != LexAnnTypes.T_func)) {
            ParseError(m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_10", "Variable expected."));
        }

        ExecuteItem objEx = ParseFunctionSubAssign();
        if (!(objEx instanceof VbsAssign)) {
            ParseError(m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_11", "Assignment expected."));
        }
        // ParseError throws on a non-assignment, so this cast only runs on a VbsAssign.
        VbsAssign objAssignOld = (VbsAssign) objEx;

        VbsSet objreturn = new VbsSet(objAssignOld, m_code.getCurrentLine());
        objreturn.setLine(m_code.GetLine(objreturn.getCodeLine()));
        objAssignOld.SetLExp(null);
        objAssignOld.SetRExp(null);
        objreturn.setOwner(m_host);
        return objreturn;
    }

    /**
     * Parses a selector line, then Case blocks until End Select. Each Case can list several values
     * with commas, each mapped to the same block. A value equal to one used in any earlier Case is
     * reported as defined twice. Case Else takes every statement up to End Select as the default
     * and ends the loop, so nothing may follow it.
     */
    private ExecuteItem ParseSelectCase() throws XoneScriptException {
        VbsSelectCase objreturn = new VbsSelectCase(m_code.getCurrentLine());
        objreturn.setLine(m_code.GetLine(objreturn.getCodeLine()));
        GetNextToken();
        objreturn.setCaseExp(ParseExpr());
        // Steps past the end of line after the selector.
        GetNextToken();

        Vector vcCases = new Vector();
        Vector vcItems = new Vector();
        while ((m_token.getType() != LexAnnTypes.KW_endSelectCase)
                && (m_token.getType() != LexAnnTypes.T_eof)) {
            // Only this Case's values are kept here; vcCases keeps all values seen so far, for the
            // duplicate check.
            vcItems.removeAllElements();

            VbsBlock objBlock = new VbsBlock(m_code.getCurrentLine());
            objBlock.setLine(m_code.GetLine(objBlock.getCodeLine()));
            if ((m_token.getType() == LexAnnTypes.KW_case)) {
                GetNextToken();

                if (m_token.getType() == LexAnnTypes.KW_else) {
                    GetNextToken();
                    while ((m_token.getType() != LexAnnTypes.KW_endSelectCase)
                            && (m_token.getType() != LexAnnTypes.T_eof)) {
                        objBlock.Add(ParseStmt());
                    }
                    objBlock.setOwner(m_host);
                    objreturn.setDefaultCase(objBlock);
                    break;
                }

                // Pushing back lets the loop's leading GetNextToken land on the first value, just
                // as it steps past each ',' for the values after it.
                m_lex.PushBack();
                do {
                    GetNextToken();
                    ExpressionItem objEX = ParseExpr();
                    // Vector.contains compares with equals, so duplicates are found only as far as
                    // the expression classes define equals.
                    if (!vcCases.contains(objEX)) {
                        vcItems.addElement(objEX);
                        vcCases.addElement(objEX);
                    } else {
                        ParseError(m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_12","Case multiply defined."));
                    }
                }
                while ((m_token.getType() == LexAnnTypes.Unknown) && m_token.equals(","));
            }

            // A Case's body runs until the next Case or End Select.
            while ((m_token.getType() != LexAnnTypes.KW_endSelectCase)
                    && (m_token.getType() != LexAnnTypes.T_eof)
                    && (m_token.getType() != LexAnnTypes.KW_case)) {
                objBlock.Add(ParseStmt());
            }
            objBlock.setOwner(m_host);
            for (int ii = 0; ii < vcItems.size(); ii++) {
                ExpressionItem objEX = (ExpressionItem) vcItems.elementAt(ii);
                objreturn.AddCase(objEX, objBlock);
            }
        }
        if ((m_token.getType() != LexAnnTypes.KW_endSelectCase)) {
            ParseError(m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_13", "'End Select' expected."));
        }
        // Two advances step past End Select and the token after it.
        GetNextToken();
        GetNextToken();
        objreturn.setOwner(m_host);
        return objreturn;
    }

    /**
     * Parses Sub name [(params)] with the body up to End Sub and stores it in m_funcs under its
     * name. The node is built with the module name and then renamed, and it shares the current
     * script's function table. Parameters are bare names separated by commas; a Function inside
     * the body is rejected.
     */
    private void ParseSubDef() throws XoneScriptException {
        VbsDefFunc objreturn = new VbsDefFunc(m_host.getModuleName(), m_code.getCurrentLine());
        objreturn.setLine(m_code.GetLine(objreturn.getCodeLine()));
        GetNextToken();
        if ((m_token.getType() != LexAnnTypes.T_func) && (m_token.getType() != LexAnnTypes.T_word)) {
            ParseError(m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_14", "Function identifier expected."));
        }
        String strName = m_token.getValue();
        objreturn.setName(strName);
        objreturn.SetFunctions(m_currentScript.getFunctions());
        GetNextToken();
        if (!xone.utils.StringUtils.IsEmptyString(m_token.getValue()) && m_token.getValue().equals("(")) {
            GetNextToken();
            // Runs until ')'; each pass needs a name and allows one comma after it.
            while (xone.utils.StringUtils.IsEmptyString(m_token.getValue()) || (!(m_token.equals(")")))) {
                if (m_token.getType() != LexAnnTypes.T_word) {
                    ParseError(m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_15", "Function parameter name expected."));
                }
                objreturn.AddVar(m_token.getValue(), m_code.getCurrentLine());
                GetNextToken();
                if ((m_token.getType() == LexAnnTypes.Unknown) && m_token.equals(",")) {
                    GetNextToken();
                }
            }

            // Steps past ')' and the end of line after it.
            GetNextToken();
            GetNextToken();
        }
        while ((m_token.getType() != LexAnnTypes.KW_eDefSub) && (m_token.getType() != LexAnnTypes.T_eof)) {
            objreturn.AddBody(ParseStmt());
            if (m_token.getType() == LexAnnTypes.KW_defFunc) {
                ParseError(m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_16", "Nested functions are not allowed."));
            }
        }

        // The end of the file before End Sub is reported as an error.
        if (m_token.getType() == LexAnnTypes.T_eof) {
            ParseError(m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_17", "'End Sub' expected"));
        }

        GetNextToken();

        objreturn.setOwner(m_host);
        m_funcs.put(strName, objreturn);
    }

    /**
     * Same layout as ParseSubDef, with one difference: a name followed directly by the end of line
     * means no parameters, while any other token there must be '('.
     */
    private void ParseFunctionDef() throws XoneScriptException {
        VbsDefFunc objreturn = new VbsDefFunc(m_host.getModuleName(), m_code.getCurrentLine());
        GetNextToken();
        if ((m_token.getType() != LexAnnTypes.T_func) && (m_token.getType() != LexAnnTypes.T_word)) {
            ParseError(m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_14", "Function identifier expected."));
        }
        String strName = m_token.getValue();
        objreturn.setName(strName);
        objreturn.SetFunctions(m_currentScript.getFunctions());
        GetNextToken();
        boolean bReturn = false;
        // The end of line case sets bReturn, so that the parameter list is skipped.
        if (xone.utils.StringUtils.IsEmptyString(m_token.getValue()) || !(m_token.getValue().equals("("))) {
            if (m_token.getType() == LexAnnTypes.T_eol) {
                bReturn = true;
            } else {
                ParseError(m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_02", "'(' expected."));
            }
        }
        if (!bReturn) {
            GetNextToken();
            while (xone.utils.StringUtils.IsEmptyString(m_token.getValue()) || (!(m_token.getValue().equals(")")))) {
                if (m_token.getType() != LexAnnTypes.T_word) {
                    ParseError(m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_15", "Function parameter name expected."));
                }
                objreturn.AddVar(m_token.getValue(), m_code.getCurrentLine());
                GetNextToken();
                if ((m_token.getType() == LexAnnTypes.Unknown) && m_token.getValue().equals(",")) {
                    GetNextToken();
                }
            }

            // Steps past ')' and the end of line after it.
            GetNextToken();
            GetNextToken();
        }
        while ((m_token.getType() != LexAnnTypes.KW_eDefFunc) && (m_token.getType() != LexAnnTypes.T_eof)) {
            objreturn.AddBody(ParseStmt());
            if (m_token.getType() == LexAnnTypes.KW_defFunc) {
                ParseError(m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_16", "Nested functions are not allowed."));
            }
        }

        if (m_token.getType() == LexAnnTypes.T_eof) {
            ParseError(m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_17", "'End Function' expected"));
        }

        GetNextToken();

        objreturn.setOwner(m_host);
        m_funcs.put(strName, objreturn);
    }

    /**
     * Parses For v = start To end [Step s], a required end of line, a body up to Next, and an end
     * of line after Next. The Step expression is set only when the keyword is present. The end of
     * line after Next is not consumed, so the next ParseStmt steps over it.
     */
    private ExecuteItem ParseFor() throws XoneScriptException {
        VbsFor objreturn = new VbsFor(m_code.getCurrentLine());
        objreturn.setLine(m_code.GetLine(objreturn.getCodeLine()));
        GetNextToken();
        if ((m_token.getType() != LexAnnTypes.T_word)) {
            ParseError(m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_18", "Reserved word 'For' must be followed by a variable name."));
        }
        VbsVar objVar = new VbsVar(m_token.getValue(), m_code.getCurrentLine());
        objreturn.SetVar(objVar);
        objVar.setLine(m_code.GetLine(objVar.getCodeLine()));
        GetNextToken();
        if ((m_token.getType() != LexAnnTypes.L_eq)) {
            ParseError(m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_19", "'=' expected."));
        }
        GetNextToken();
        // The start expression ends at To because To is not an operator, which ends ParseExpr.
        objreturn.SetIni(ParseExpr());
        if ((m_token.getType() != LexAnnTypes.KW_forTo)) {
            ParseError(m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_20", "Expected 'to'"));
        }
        GetNextToken();
        objreturn.SetFin(ParseExpr());
        if ((m_token.getType() == LexAnnTypes.KW_forStep)) {
            GetNextToken();
            objreturn.SetStep(ParseExpr());
        }
        if (m_token.getType() != LexAnnTypes.T_eol) {
            ParseError(m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_21", "End of line expected."));
        }
        while ((m_token.getType() != LexAnnTypes.KW_forNext) && (m_token.getType() != LexAnnTypes.T_eof)) {
            objreturn.AddBody(ParseStmt());
        }
        if (m_token.getType() == LexAnnTypes.KW_forNext) {
            GetNextToken();
            if (m_token.getType() != LexAnnTypes.T_eol) {
                ParseError(m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_21", "End of line expected."));
            }
        } else {
            ParseError(m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_22", "Expected 'next'"));
        }
        objreturn.setOwner(m_host);
        return objreturn;
    }

    /**
     * Parses Do ... Loop While/Until cond, where the body comes before the test. The body is
     * collected in a VbsBlock that becomes the loop's body. Until is inverted by adding a not
     * function to the end of the postfix condition. Example: Loop Until x > 3 gives x 3 > not.
     */
    private ExecuteItem ParseDo() throws XoneScriptException {
        VbsBlock objBlock = new VbsBlock(m_code.getCurrentLine());
        objBlock.setLine(m_code.GetLine(objBlock.getCodeLine()));
        VbsDoLoopWhile objDLW = new VbsDoLoopWhile(m_code.getCurrentLine());
        objDLW.setLine(m_code.GetLine(objDLW.getCodeLine()));
        GetNextToken();
        while ((m_token.getType() != LexAnnTypes.KW_doLoopUntilWhile) && (m_token.getType() != LexAnnTypes.T_eof)) {
            objBlock.Add(ParseStmt());
        }
        if (m_token.getType() == LexAnnTypes.T_eof) {
            ParseError(m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_23","Expected 'Loop'"));
        }
        // The keyword's text picks the variant, compared without regard to case, before the token
        // is replaced by the advance below.
        boolean bNot = (m_token.getValue().compareToIgnoreCase("until") == 0);
        GetNextToken();
        objBlock.setOwner(m_host);
        objDLW.AddBody(objBlock);
        objDLW.setExpression(ParseExpr());
        if (bNot){
            // A single-item condition comes back bare and is wrapped so that "not" can follow it.
            if (!(objDLW.getExpression() instanceof VbsExpression)) {
                VbsExpression objExp = new VbsExpression(m_code.getCurrentLine());
                objExp.push(objDLW.getExpression());
                objDLW.setExpression(objExp);
            }
            ((VbsExpression) objDLW.getExpression()).push(new VbsFunction("not", 1, m_code.getCurrentLine()));
            objDLW.setLine(m_code.GetLine(objDLW.getCodeLine()));
            objDLW.setExpression(objDLW.getExpression());
        }
        objDLW.setOwner(m_host);
        return objDLW;
    }

    /**
     * Parses Do While/Until cond ... Loop, where the test comes first. The current token's text
     * picks Until, and is read before it is stepped over; Until is turned into While by adding a
     * not function to the condition, as in ParseDo. The final advance steps past Loop, or over end
     * of file when Loop is missing.
     */
    private ExecuteItem ParseDoUW() throws XoneScriptException {
        boolean bIsUntil = (m_token.getValue().compareToIgnoreCase("until") == 0);
        VbsDoWhileLoop objDWL = new VbsDoWhileLoop(m_code.getCurrentLine());
        objDWL.setLine(m_code.GetLine(objDWL.getCodeLine()));
        GetNextToken();
        objDWL.setExpression(ParseExpr());
        if (bIsUntil){
            // A single-item condition is wrapped here too, as in ParseDo.
            if (!(objDWL.getExpression() instanceof VbsExpression)) {
                VbsExpression objExp = new VbsExpression(m_code.getCurrentLine());
                objExp.push(objDWL.getExpression());
                objDWL.setExpression(objExp);
            }
            VbsExpression objExp = (VbsExpression) objDWL.getExpression();
            VbsFunction objF = new VbsFunction("not", 1, m_code.getCurrentLine());
            objExp.push(objF);
            objF.setLine(m_code.GetLine(objF.getCodeLine()));
            objDWL.setExpression(objDWL.getExpression());
        }
        while ((m_token.getType() != LexAnnTypes.KW_doLoop) && (m_token.getType() != LexAnnTypes.T_eof)) {
            objDWL.AddBody(ParseStmt());
        }
        GetNextToken();
        objDWL.setOwner(m_host);
        return objDWL;
    }

    /**
     * Accepts exactly two forms: On Error Resume Next gives VbsErrorDeactivate, and On Error Goto
     * 0 gives VbsErrorActivate; Next arrives as the KW_forNext token. Anything else raises an
     * error, and the final advance steps past Next or 0.
     */
    private ExecuteItem ParseErrorControl() throws XoneScriptException {
        GetNextToken();
        if ((m_token.getType() != LexAnnTypes.KW_error)) {
            ParseError(m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_24","Expected 'error'"));
        }
        ExecuteItem objReturn = null;
        GetNextToken();
        if ((m_token.getType() == LexAnnTypes.KW_resume)) {
            GetNextToken();
            if (m_token.getType() == LexAnnTypes.KW_forNext) {
                objReturn = new VbsErrorDeactivate(m_code.getCurrentLine());
            }else{
                ParseError(m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_22","Expected 'next'"));
            }
        } else {
            if (m_token.getType() == LexAnnTypes.KW_goto) {
                GetNextToken();
                // Only the integer literal whose text is exactly "0" is accepted after Goto.
                if ((m_token.getType() == LexAnnTypes.T_int)
                        && (m_token.getValue().equals("0"))) {
                    objReturn = new VbsErrorActivate(m_code.getCurrentLine());
                } else {
                    ParseError(m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_25","Expected '0'"));
                }
            } else {
                ParseError(m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_26","Expected 'goto' or 'resume' "));
            }
        }
        GetNextToken();
        objReturn.setOwner(m_host);
        return objReturn;
    }

    /**
     * Parses While cond, a body, and End While; the end of the file first is reported as an error.
     */
    private ExecuteItem ParseWhile() throws XoneScriptException {
        VbsWhile objreturn = new VbsWhile(m_code.getCurrentLine());
        objreturn.setLine(m_code.GetLine(objreturn.getCodeLine()));
        GetNextToken();
        objreturn.SetExpression(ParseExpr());
        while ((m_token.getType() != LexAnnTypes.KW_endWhile) && (m_token.getType() != LexAnnTypes.T_eof)) {
            objreturn.AddBody(ParseStmt());
        }
        if ((m_token.getType() != LexAnnTypes.KW_endWhile)) {
            ParseError("No se encuentra el 'End While'");
        }
        GetNextToken();

        objreturn.setOwner(m_host);
        return objreturn;
    }

    /**
     * The single-line form If c Then stmt [Else stmt] holds one statement per branch. The block
     * form runs up to Else or End If, with an optional Else block before End If. Each branch
     * records the line where it starts. Only one Else is allowed in the block form, since a second
     * Else stops the Else loop and fails the End If check.
     */
    private ExecuteItem ParseIf() throws XoneScriptException {
        VbsIf objreturn = new VbsIf(m_code.getCurrentLine());
        objreturn.setLine(m_code.GetLine(objreturn.getCodeLine()));
        GetNextToken();
        ExpressionItem expExp = ParseExpr();
        // A missing condition, for example If Then, is reported before Then is looked for.
        if (expExp == null) {
            ParseError(m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_28","Expresion expected."));
        }
        objreturn.SetExp(expExp);
        if ((m_token.getType() != LexAnnTypes.KW_then)) {
            ParseError(m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_29","Expected 'then'"));
        } else {
            GetNextToken();
            if (m_token.getType() != LexAnnTypes.T_eol) {
                objreturn.AddThen(ParseStmt());
                if (objreturn.getThen() != null){
                    // The single-line branch is given the loader's current line after the
                    // statement is parsed.
                    objreturn.getThen().setCodeLine(m_code.getCurrentLine());
                }
                if (m_token.getType() == LexAnnTypes.KW_else) {
                    GetNextToken();
                    objreturn.AddElse(ParseStmt());
                }
            } else {
                GetNextToken();
                // The line after Then, where the block form's branch begins.
                int line = m_code.getCurrentLine();
                while ((m_token.getType() != LexAnnTypes.KW_endIf)
                        && (m_token.getType() != LexAnnTypes.KW_else)
                        && (m_token.getType() != LexAnnTypes.T_eof)) {
                    objreturn.AddThen(ParseStmt());
                }
                if (objreturn.getThen() != null){
                    objreturn.getThen().setCodeLine(line);
                }
                if (m_token.getType() == LexAnnTypes.KW_else) {
                    // Steps past Else and the end of line after it.
                    GetNextToken();
                    GetNextToken();
                    int elseLine = m_code.getCurrentLine();
                    while ((m_token.getType() != LexAnnTypes.KW_endIf)
                            && (m_token.getType() != LexAnnTypes.KW_else)
                            && (m_token.getType() != LexAnnTypes.T_eof)) {
                        objreturn.AddElse(ParseStmt());
                    }
                    if(objreturn.getElse()!=null) objreturn.getElse().setCodeLine(elseLine);
                    if (m_token.getType() == LexAnnTypes.KW_endIf) {
                        GetNextToken();
                    } else {
                        ParseError(m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_30","Expected 'end if'"));
                    }
                } else {
                    if (m_token.getType() == LexAnnTypes.KW_endIf) {
                        GetNextToken();
                    } else {
                        ParseError(m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_30","Expected 'end if'"));
                    }
                }
            }
        }
        objreturn.setOwner(m_host);
        return objreturn;
    }

    /**
     * Parses Dim with one or more names separated by commas. A name written with parentheses
     * declares an array whose integer sizes are collected in order, for example Dim m(2, 3) gives
     * sizes 2 and 3. Each name must be followed by a comma or the end of line, and the end of line
     * itself is not consumed.
     */
    private ExecuteItem ParseVarDef() throws XoneScriptException {
        if ((m_token.getType() != LexAnnTypes.KW_dim)) {
            ParseError(m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_31","Expected 'Dim'"));
        }
        VbsDim objreturn = new VbsDim(m_code.getCurrentLine());
        objreturn.setLine(m_code.GetLine(objreturn.getCodeLine()));
        do {
            GetNextToken();
            if ((m_token.getType() != LexAnnTypes.T_word)
                    && (m_token.getType() != LexAnnTypes.T_func)) {
                ParseError(m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_10","Variable expected."));
            }
            String strName = m_token.getValue();
            if (m_token.getType() == LexAnnTypes.T_func) {
                Vector vcCoords = new Vector();
                GetNextToken();
                GetNextToken();	//Skip the opening parenthesis
                // Only integer literals are read as sizes; any other token ends the loop and must
                // then be ')'.
                while (m_token.getType() == LexAnnTypes.T_int) {
                    vcCoords.addElement(NumberUtils.SafeToIntObj(m_token.getValue()));
                    GetNextToken();
                    if ((m_token.getType() == LexAnnTypes.Unknown) && (m_token.equals(")"))) {
                        break;
                    }
                    if ((m_token.getType() != LexAnnTypes.Unknown) || !(m_token.equals(","))) {
                        ParseError(m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_01", "',' or ')' expected"));
                    }
                    GetNextToken();
                }
                if ((m_token.getType() != LexAnnTypes.Unknown) || !(m_token.equals(")"))) {
                    ParseError(m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_32", "Integer value expected."));
                }
                VbsDefArray objDA = new VbsDefArray(strName, vcCoords, m_code.getCurrentLine());
                objDA.setLine(m_code.GetLine(objDA.getCodeLine()));
                objreturn.AddVar(objDA);
            } else {
                VbsVar objVar = new VbsVar(strName, m_code.getCurrentLine());
                objreturn.AddVar(objVar);
                objVar.setLine(m_code.GetLine(objVar.getCodeLine()));
            }
            // Moves to the comma or end of line after the name or after the array's ')'.
            GetNextToken();
            if ((m_token.getType() != LexAnnTypes.T_eol)
                    && (xone.utils.StringUtils.IsEmptyString(m_token.getValue()) || !(m_token.equals(",")))) {
                ParseError(m_messages.GetMessage("SYS_MSG_VBS_PARSEERROR_33","Expected ','"));
            }
        } while ((m_token.getType() != LexAnnTypes.T_eol));

        objreturn.setOwner(m_host);

        return objreturn;
    }

    /**
     * With a push-back pending, the lexer re-delivers and nothing else happens. At an end of line
     * before m_nMaxLine it loads the next non-blank line and reads its first token. At an end of
     * line on the last line it changes the token into end of file. A token the lexer marks _ERROR
     * raises an error.
     */
    private void GetNextToken() throws XoneScriptException {
        if (m_lex.IsPushBack()) {
            m_lex.NextToken();
            return;
        } else {
            if ((m_token.getType() == LexAnnTypes.T_eol) && (m_code.getCurrentLine() < m_nMaxLine)) {
                // Skip blank lines
                do {
                    m_code.setCurrentLine(m_code.getCurrentLine() + 1);
                    if (m_code.GetLine().trim().length()==0 && (m_code.getCurrentLine() < m_nMaxLine)) continue;
                    break;
                } while (true);
                CheckLine(m_code.GetLine());
                m_lex.SetString(m_code.GetLine());
                m_token = m_lex.NextToken();
            } else {
                if ((m_token.getType() == LexAnnTypes.T_eol) && (m_code.getCurrentLine() >= m_nMaxLine)) {
                    // Changes the type of the current token object instead of asking the lexer, so
                    // later calls keep returning end of file.
                    m_token.setType(LexAnnTypes.T_eof);
                } else {
                    m_token = m_lex.NextToken();
                }
            }
        }
        if (m_token.getType() == LexAnnTypes._ERROR) {
            ParseError("ERROR");
        }
    }

    /**
     * After CreateMethodStruct has parsed the member part as a standalone statement, this puts the
     * host objSwap in at the innermost point. For a method it is the host object; for an
     * assignment it is the left side, whose new method nodes are marked as owning their method.
     */
    private void InsertMethod(ExecuteItem objMethodEx, ExpressionItem objSwap, boolean isDefault) {
        if (objMethodEx instanceof VbsMethod) {
            VbsMethod objMet = (VbsMethod) objMethodEx;
            ExpressionItem hostNew = InsertMethod(objMet.GetHostObject(), objSwap, isDefault, false);
            objMet.SetObject(hostNew);
        } else {
            VbsAssign objMet = (VbsAssign) objMethodEx;
            ExpressionItem lexNew = InsertMethod(objMet.getLeftExpression(), objSwap, isDefault, true);
            objMet.SetLExp(lexNew);
        }
    }

    /**
     * Walks down nested method expressions to their base and swaps that base for a member read
     * from objSwap. A function becomes a member call keeping its parameters, and a variable a
     * zero-parameter member. Example: obj.Prop = 1 turns the target variable Prop into a member
     * Prop of obj. An expression is rewritten in place, and objSwap is inserted at its bottom so
     * that it is evaluated first.
     */
    private ExpressionItem InsertMethod(ExpressionItem objMethodEx, ExpressionItem objSwap, boolean isDefault, boolean bOwnMet) {
        ExpressionItem objReturn = objMethodEx;
        if (objMethodEx instanceof VbsMethodExp) {
            VbsMethodExp objMet = (VbsMethodExp) objMethodEx;
            ExpressionItem hostNew = InsertMethod(objMet.GetObject(), objSwap, isDefault, bOwnMet);
            objMet.SetObject(hostNew);
        } else if (objMethodEx instanceof VbsArrayFunctionMethod) {
            VbsArrayFunctionMethod objFunc = (VbsArrayFunctionMethod) objMethodEx;
            VbsMethodExp objMet = null;
            if (isDefault) {
                objMet = new VbsMethodExpDefault(objFunc, objSwap);
                objMet.setLine(m_code.GetLine(objMet.getCodeLine()));
            } else {
                objMet = new VbsMethodExp(objFunc, objSwap);
                objMet.setLine(m_code.GetLine(objMet.getCodeLine()));
            }
            objReturn = objMet;
            objMet.SetOwnsMethod(bOwnMet);
        } else if (objMethodEx instanceof VbsVar) {
            VbsVar objVar = (VbsVar) objMethodEx;
            VbsMethodExp objMet = null;
            if (isDefault) {
                objMet = new VbsMethodExpDefault(objVar.GetName(), 0, objSwap, m_code.getCurrentLine());
                objMet.setLine(m_code.GetLine(objMet.getCodeLine()));
            } else {
                objMet = new VbsMethodExp(objVar.GetName(), 0, objSwap, m_code.getCurrentLine());
                objMet.setLine(m_code.GetLine(objMet.getCodeLine()));
            }
            objReturn = objMet;
            objMet.SetOwnsMethod(bOwnMet);
        } else if (objMethodEx instanceof VbsExpression) {
            VbsExpression objexp = (VbsExpression) objMethodEx;
            // UpdateSimpleExpression is used only when no chained member was found to relink.
            if (!UpdateComplexExpression(objexp, objSwap, isDefault)) {
                UpdateSimpleExpression(objexp, objSwap, isDefault);
            }
            objexp.GetStack().insertElementAt(objSwap, 0);
        }
        return objReturn;
    }

    /**
     * Looks at the top item, or at the bottom one when the top is a method expression. A function
     * or variable found there is replaced at the same position by a member of objSwap with the
     * same name and parameter count. Any other item is left alone.
     */
    private void UpdateSimpleExpression(VbsExpression objemp, ExpressionItem objSwap, boolean isDefault) {
        ExpressionItem objBase = objemp.peek();
        String strName = null;
        int iParams = 0;
        boolean bMet = false;
        if (objBase instanceof VbsMethodExp) {
            objBase = objemp.GetStack().elementAt(0);
            bMet = true;
        }
        if (objBase instanceof VbsFunction) {
            VbsFunction objfn = (VbsFunction) objBase;
            if (bMet) {
                objemp.GetStack().removeElementAt(0);
            } else {
                objemp.pop();
            }
            strName = objfn.GetName();
            iParams = objfn.GetParamsCount();
        } else if (objBase instanceof VbsVar) {
            VbsVar objVar = (VbsVar) objBase;
            if (bMet) {
                objemp.GetStack().removeElementAt(0);
            } else {
                objemp.pop();
            }
            strName = objVar.GetName();
        }

        if (!xone.utils.StringUtils.IsEmptyString(strName)) {
            ExpressionItem objMet = null;
            if (isDefault) {
                objMet = new VbsMethodExpDefault(strName, iParams, objSwap, m_code.getCurrentLine());
                objMet.setLine(m_code.GetLine(objMet.getCodeLine()));
            } else {
                objMet = new VbsMethodExp(strName, iParams, objSwap, m_code.getCurrentLine());
                objMet.setLine(m_code.GetLine(objMet.getCodeLine()));
            }
            if (bMet) {
                objemp.GetStack().insertElementAt(objMet, 0);
            } else {
                objemp.push(objMet);
            }
        }
    }

    /**
     * Scans the stack from the top down for a method expression whose object is a function or
     * variable. After skipping its parameters it takes the next item below; if that is a function
     * or variable, it becomes a member of objSwap, is set as the method's object and replaces that
     * stack slot. Example: with stack [a, x, m], where m has one parameter, a is replaced. It
     * returns true only when such a replacement was made.
     */
    private boolean UpdateComplexExpression(VbsExpression objemp, ExpressionItem objSwap, boolean isDefault) {
        ExpressionItem objItem = null;
        ExpressionItem objParent = null;
        VbsMethodExp objMet = null;
        VbsMethodExp objLinkMet = null;
        ExpressionItem objVar = null;
        int i;
        for (i = objemp.GetStack().size() - 1; i >= 0; i--) {
            objItem = objemp.GetStack().elementAt(i);
            // The item just below the skipped parameters is checked here; one that is neither a
            // function nor a variable drops the link, and the scan goes on downward.
            if (objLinkMet != null) {
                if (objItem instanceof VbsFunction) {
                    VbsFunction objfn = (VbsFunction) objItem;
                    if (isDefault) {
                        objVar = new VbsMethodExpDefault(objfn.GetName(), objfn.GetParamsCount(), objSwap, m_code.getCurrentLine());
                        objVar.setLine(m_code.GetLine(objVar.getCodeLine()));
                    } else {
                        objVar = new VbsMethodExp(objfn.GetName(), objfn.GetParamsCount(), objSwap, m_code.getCurrentLine());
                        objVar.setLine(m_code.GetLine(objVar.getCodeLine()));
                    }
                    objParent = objfn;
                } else if (objItem instanceof VbsVar) {
                    VbsVar objfn = (VbsVar) objItem;
                    if (isDefault) {
                        objVar = new VbsMethodExpDefault(objfn.GetName(), 0, objSwap, m_code.getCurrentLine());
                        objVar.setLine(m_code.GetLine(objVar.getCodeLine()));
                    } else {
                        objVar = new VbsMethodExp(objfn.GetName(), 0, objSwap, m_code.getCurrentLine());
                        objVar.setLine(m_code.GetLine(objVar.getCodeLine()));
                    }
                    objParent = objfn;
                } else {
                    objParent = null;
                    objLinkMet = null;
                    continue;
                }
                break;
            }
            if (objItem instanceof VbsMethodExp) {
                objMet = (VbsMethodExp) objItem;
                ExpressionItem objG = objMet.GetObject();
                if (objG instanceof VbsFunction || objG instanceof VbsVar) {
                    // Skip the method's parameters on the stack
                    i -= objMet.GetParamsCount();
                    objLinkMet = objMet;
                }
            }
        }

        // Both are set only when the loop ended through the break, and then i still points at the
        // replaced item.
        if ((objParent != null) && (objLinkMet != null)) {
            objLinkMet.SetObject(objVar);
            objemp.GetStack().removeElementAt(i);
            objemp.GetStack().insertElementAt(objVar, i);
            return true;
        }
        return false;
    }

    /**
     * Has an empty body; Parse and GetNextToken call it on each newly loaded line, and it neither
     * changes the line nor raises anything.
     */
    private void CheckLine(String sLine) throws XoneScriptException {

    }
}
