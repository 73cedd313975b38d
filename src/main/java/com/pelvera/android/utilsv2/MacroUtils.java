package com.pelvera.android.utilsv2;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

/**
 * Macros of a contents node, as the views read them from its "macros" attribute split on ';'.
 * Each entry is "name(value)": the value goes through the parent's PrepareSqlString and is set as
 * the collection macro; a bare name, or empty parentheses, sets the macro to null.
 */
public class MacroUtils {

    private MacroUtils() {
    }

    public static void EvaluateMacros(IXoneObject dataObject, IXoneCollection contents, @Nullable String[] sMacros) throws Exception {
        if (sMacros == null || sMacros.length <= 0)
            return;

        for (String sMacro : sMacros) {
            String sMacroName = getMacroName(sMacro);
            // An empty or null entry is skipped, so a trailing ';' in the attribute does no harm.
            if (sMacroName == null)
                continue;

            String sMacroValue = getMacroValue(sMacro);
            // A macro without a value is still set, to null, rather than skipped.
            if (sMacroValue == null)
                contents.setMacro(sMacroName, null);
            else
                contents.setMacro(sMacroName, dataObject.PrepareSqlString(sMacroValue));
        }
    }

    /**
     * Text before the first "(", or the whole entry when there is none; null for an empty entry.
     */
    @Nullable
    private static String getMacroName(String sMacro) {
        if (TextUtils.isEmpty(sMacro))
            return null;

        int nOpenPos = sMacro.indexOf('(');
        if (nOpenPos < 0)
            return sMacro;

        // The name is not trimmed: " id(5)" gives the name " id".
        return sMacro.substring(0, nOpenPos);
    }

    /**
     * Text between the first "(" and the last ")", or to the end when ")" is missing; null when
     * there is no "(" or the parentheses are empty.
     */
    @Nullable
    private static String getMacroValue(String sMacro) {
        int nOpenPos = sMacro.indexOf('(');
        if (nOpenPos < 0)
            return null;

        // The last ")" closes the value, so "f(a(b))" gives "a(b)". "f(abc" without ")" gives
        // "abc".
        int nClosePos = sMacro.lastIndexOf(')');
        if (nClosePos < 0)
            nClosePos = sMacro.length();
        // Also null when ")" comes before "(", as in "a)b(".
        if (nOpenPos + 1 >= nClosePos)
            return null;

        return sMacro.substring(nOpenPos + 1, nClosePos);
    }
}
