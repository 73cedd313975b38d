/*
 * Wraps a Rhino script error in an unchecked exception. Two constructors also build a message from
 * the failing include file or script info. The Rhino exception is always kept as the cause.
 */
package com.pelvera.android.javascript.exceptions;

import com.pelvera.android.javascript.JavascriptIncludeFile;
import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.javascript.debugguer.ScriptInfo;

import java.io.IOException;

import org.mozilla.javascript.RhinoException;

public class XOneJavascriptException extends RuntimeException {
    private static final long serialVersionUID = 163026240146533821L;

    public XOneJavascriptException(RhinoException e) {
        super(e);
    }

    /**
     * Building the message may throw IOException, which reaches the caller instead of any
     * exception object being created.
     */
    public XOneJavascriptException(JavascriptIncludeFile javascriptIncludeFile, RhinoException e) throws IOException {
        super(XOneJavascript.getScriptExceptionText(javascriptIncludeFile, e), e);
    }

    public XOneJavascriptException(ScriptInfo scriptInfo, RhinoException e) throws IOException {
        super(XOneJavascript.getScriptExceptionText(scriptInfo, e), e);
    }

    /**
     * Every constructor passes a RhinoException as the cause, so this narrowing cast holds.
     */
    @Override
    public RhinoException getCause() {
        return (RhinoException)super.getCause();
    }
}
