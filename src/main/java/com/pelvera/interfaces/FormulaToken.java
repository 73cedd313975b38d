/*
 * Classifies one piece of formula text as an operator, a single-quoted string literal, a number or
 * a field reference, and keeps a normalized value in rawToken. Operators are lowercased, literal
 * quotes are stripped and numeric text becomes a Long or Double. For bracketed fields such as
 * [price], sFieldName gets price. The constructors test the kinds in different orders, and the
 * Object one also copies another token; a null input leaves every flag false and rawToken null.
 */
package com.pelvera.interfaces;

import java.util.Locale;

import xone.utils.FormulaUtils;

public class FormulaToken {
    /**
     * May hold a String, a Number or any object passed in; setRawToken replaces it without
     * updating the kind flags or sFieldName.
     */
    private Object rawToken = null;

    private String  sFieldName           = null;
    private boolean bIsOperator          = false;
    private boolean bIsField             = false;
    private boolean bIsStringLiteral     = false;
    private boolean bIsNumber            = false;

    /**
     * Operator is tested first, so text that IsOperator accepts is never treated as a literal,
     * number or field.
     */
    public FormulaToken(CharSequence tokenValue) {
        if(tokenValue == null)
            return;

        rawToken = tokenValue;
        if(FormulaUtils.IsOperator(rawToken.toString())) {
            rawToken         = rawToken.toString().toLowerCase(Locale.US);
            bIsOperator      = true;
            bIsField         = false;
            bIsStringLiteral = false;
            bIsNumber        = false;
        } else if(isEnclosedInSimpleQuotes(tokenValue)) {
            removeSimpleQuotes();
            bIsStringLiteral = true;
            bIsOperator      = false;
            bIsField         = false;
            bIsNumber        = false;
        } else if(isNumberLiteral(tokenValue)) {
            bIsNumber        = true;
            bIsStringLiteral = false;
            bIsOperator      = false;
            bIsField         = false;
            String sNumber   = rawToken.toString();
            // Long is tried first, so 42 stays integral; text like 4.5 or 1e3 parses only as
            // Double.
            try { rawToken = Long.parseLong(sNumber); } catch(NumberFormatException ex) { rawToken = Double.parseDouble(sNumber); }
        } else {
            bIsField         = true;
            bIsNumber        = false;
            bIsStringLiteral = false;
            bIsOperator      = false;

            // rawToken keeps its brackets, so isUnparsedFieldToken still returns true after this.
            if(isUnparsedFieldToken()) {
                parseFieldName();
            }
        }
    }

    public FormulaToken(Number actualNumber) {
        rawToken         = actualNumber;
        bIsNumber        = true;
        bIsStringLiteral = false;
        bIsField         = false;
        bIsOperator      = false;
    }

    /**
     * Numeric text passed with a static type of Object is not parsed and becomes a field; only
     * real Number instances become numbers, and a FormulaToken argument is copied field by field.
     */
    public FormulaToken(Object tokenValue) {
        if(tokenValue == null)
            return;

        if(tokenValue instanceof FormulaToken) {
            FormulaToken oToken   = (FormulaToken) tokenValue;
            this.rawToken         = oToken.rawToken;
            this.sFieldName       = oToken.sFieldName;
            this.bIsOperator      = oToken.bIsOperator;
            this.bIsField         = oToken.bIsField;
            this.bIsStringLiteral = oToken.bIsStringLiteral;
            this.bIsNumber        = oToken.bIsNumber;
            return;
        }

        rawToken = tokenValue;
        if(FormulaUtils.IsOperator(tokenValue.toString())) {
            rawToken         = rawToken.toString().toLowerCase(Locale.US);
            bIsOperator      = true;
            bIsStringLiteral = false;
            bIsField         = false;
            bIsNumber        = false;
        } else if(tokenValue instanceof Number) {
            bIsNumber        = true;
            bIsStringLiteral = false;
            bIsField         = false;
            bIsOperator      = false;
        } else if(isEnclosedInSimpleQuotes(tokenValue)) {
            bIsStringLiteral = true;
            bIsOperator      = false;
            bIsField         = false;
            bIsNumber        = false;
            removeSimpleQuotes();
        } else {
            bIsField         = true;
            bIsNumber        = false;
            bIsStringLiteral = false;
            bIsOperator      = false;

            if(isUnparsedFieldToken()) {
                parseFieldName();
            }
        }
    }

    /**
     * Drops the first and last characters, so [price] gives price; text shorter than two
     * characters makes substring throw.
     */
    public void parseFieldName() {
        String sRawTokenValue = rawToken.toString();
        sFieldName            = sRawTokenValue.substring(1, sRawTokenValue.length() - 1);
    }

    /**
     * True when the text parses as a long or a double; Double.parseDouble also accepts forms such
     * as 1e3 and NaN.
     */
    public static boolean isNumberLiteral(CharSequence nameSpaceParameter) {
        if(nameSpaceParameter == null)
            return false;

        try { Long.parseLong(nameSpaceParameter.toString()); return true; } catch(NumberFormatException ex) { /* Ignored */ }
        try { Double.parseDouble(nameSpaceParameter.toString()); return true; } catch(NumberFormatException ex) { /* Ignored */ }

        return false;
    }

    /**
     * Surrounding whitespace is trimmed before the first and last characters are checked.
     */
    private static boolean isEnclosedInSimpleQuotes(Object propValue) {
        if(propValue == null)
            return false;

        String rawToken = propValue.toString();
        if(rawToken == null)
            return false;

        rawToken = rawToken.trim();

        return rawToken.startsWith("'") && rawToken.endsWith("'");
    }

    private void removeSimpleQuotes() {
        String rawText = rawToken.toString();
        rawToken       = rawText.substring(1, rawText.length() - 1);
    }

    public boolean isUnparsedFieldToken() {
        if(getRawStringTokenValue() == null)
            return false;

        return getRawStringTokenValue().startsWith("[") && getRawStringTokenValue().endsWith("]");
    }

    public String getRawStringTokenValue() {
        if(rawToken == null)
            return null;

        return rawToken.toString();
    }

    /**
     * Unchecked cast to whatever type the caller assigns; a mismatch fails at the caller with
     * ClassCastException.
     */
    @SuppressWarnings("unchecked")
    public <T> T getRawTokenValue() {
        return (T) rawToken;
    }

    @Override
    public String toString() {
        if(rawToken == null)
            return null;

        return rawToken.toString();
    }

    public void setRawToken(Object rawToken) {
        this.rawToken = rawToken;
    }

    public boolean isOperator() {
        return bIsOperator;
    }

    public boolean isField() {
        return bIsField;
    }

    public boolean isStringLiteral() {
        return bIsStringLiteral;
    }

    public boolean isNumber() {
        return bIsNumber;
    }

    public String getFieldName() {
        return sFieldName;
    }
}
