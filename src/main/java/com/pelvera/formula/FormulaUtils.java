/*
 * Evaluates a simple condition string against a data object and returns whether it holds.
 * evalFormula passes the text to evaluateConditionFormula, which cuts it into space-separated
 * conditions joined by connector words. For each condition it uses checkMarkPosition to find the
 * operator, reads the left side from the object when it names an existing field, and lets
 * evaluateCondition compare the two sides. Results combine strictly left to right with no
 * precedence, so "a=1 or b=2 and c=3" means (a=1 or b=2) and c=3.
 */
package com.pelvera.formula;

import android.text.TextUtils;

import com.pelvera.interfaces.IXoneObject;

import xone.utils.StringUtils;

public class FormulaUtils {
    /**
     * Characters that can start or continue an operator; a run of them is read as one operator, so
     * ">=" and "<>" come out whole.
     */
    private static final String OPERATORS = "=<>!";

    private FormulaUtils() {

    }

    /**
     * Public entry point; only the argument order differs from evaluateConditionFormula.
     */
    public static boolean evalFormula(IXoneObject xoneObject, String sFormula) throws Exception {
        return evaluateConditionFormula(sFormula, xoneObject);
    }

    /**
     * Finds the first operator character anywhere in the string, extends it over the operator
     * characters that follow, and returns its start index; for "qty>=5" that gives position 3 and
     * ">=".
     */
    private static OperatorData checkMarkPosition(String sFormula, boolean bFindOperator) {
        String sOperator;
        OperatorData ret = new OperatorData();

        ret.sOperator = null;
        ret.nPosition = 0;

        char[] formulaChars = sFormula.toCharArray();
        for (int nFormulaCharPos = 0; nFormulaCharPos < formulaChars.length; nFormulaCharPos++) {
            for (int nOperatorCharPos = 0; nOperatorCharPos < OPERATORS.length(); nOperatorCharPos++) {
                if (formulaChars[nFormulaCharPos] == OPERATORS.charAt(nOperatorCharPos)) {
                    sOperator = String.valueOf(OPERATORS.charAt(nOperatorCharPos));
                    for (int nCharPos = 1; nFormulaCharPos + nCharPos < sFormula.length(); nCharPos++) {
                        int nCharFoundPos;
                        if ((nCharFoundPos = OPERATORS.indexOf(sFormula.substring(nFormulaCharPos + nCharPos, nFormulaCharPos + nCharPos + 1), 0)) < 0) {
                            break;
                        }
                        sOperator += OPERATORS.charAt(nCharFoundPos);
                    }

                    if (!bFindOperator) {
                        ret.sOperator = null;
                    } else {
                        ret.sOperator = sOperator;
                    }
                    ret.nPosition = nFormulaCharPos;
                    return ret;
                }
            }
        }
        ret.nPosition = 0;
        ret.sOperator = null;
        return ret;
    }

    /**
     * Compares the two sides as integers when both parse with Integer.parseInt, otherwise
     * lexically with compareTo; "10" > "9" is true numerically but would be false as text. An
     * operator not handled below, such as "==", leaves the result true.
     */
    private static boolean evaluateCondition(String sOperator, String sPropValue, String sValue) {
        boolean bRet = true;
        boolean bIsNumeric = false;
        int nPropValue = 0;
        int nValue = 0;
        // If either side fails to parse, as with "10" against "9a", the whole comparison falls
        // back to strings.
        try {
            nPropValue = Integer.parseInt(sPropValue);
            nValue = Integer.parseInt(sValue);
            bIsNumeric = true;
        } catch (NumberFormatException e) {
            bIsNumeric = false;
        }

        if ("=".equals(sOperator)) {
            if (bIsNumeric) {
                if (nPropValue != nValue) {
                    bRet = false;
                }
            } else {
                if (!sPropValue.equals(sValue)) {
                    bRet = false;
                }
            }
        } else if (">".equals(sOperator)) {
            if (bIsNumeric) {
                if (nPropValue <= nValue) {
                    bRet = false;
                }
            } else { // non numeric
                if (sPropValue.compareTo(sValue) <= 0) {
                    bRet = false;
                }
            }
        } else if ("<".equals(sOperator)) {
            if (bIsNumeric) {
                if (nPropValue >= nValue) {
                    bRet = false;
                }
            } else { // non numeric
                if (sPropValue.compareTo(sValue) >= 0) {
                    bRet = false;
                }
            }
        } else if (">=".equals(sOperator)) {
            if (bIsNumeric) {
                if (nPropValue < nValue) {
                    bRet = false;
                }
            } else { // non numeric
                if ((sPropValue.compareTo(sValue) <= 0) && (!sPropValue.equals(sValue))) {
                    bRet = false;
                }
            }
        } else if ("<=".equals(sOperator)) {
            if (bIsNumeric) {
                if (nPropValue > nValue) {
                    bRet = false;
                }
            } else { // non numeric
                if ((sPropValue.compareTo(sValue) >= 0) && (!sPropValue.equals(sValue))) {
                    bRet = false;
                }
            }
        } else if ("<>".equals(sOperator) || "!=".equals(sOperator)) {
            if (bIsNumeric) {
                if (nPropValue == nValue) {
                    bRet = false;
                }
            } else { // non numeric
                if (sPropValue.equals(sValue)) {
                    bRet = false;
                }
            }
        }

        return bRet;
    }

    /**
     * Loops over the text one condition at a time: find where the condition ends, split it at its
     * operator, resolve the left side, fold the result into bRet, then read the next connector
     * word.
     */
    private static boolean evaluateConditionFormula(String sFilter, IXoneObject xoneObject) throws Exception {
        String sConcat = null;
        String sProperty = null;
        String sValue = null;
        String sOperator = null;
        String sFormula = sFilter;
        Object objValue;
        String sPropValue = null;
        boolean bRet = false;

        if (TextUtils.isEmpty(sFormula)) {
            return false;
        }

        // Position 0 means either no operator or one at the very first character; both give false.
        if (checkMarkPosition(sFormula, false).nPosition == 0) {
            return false;
        }

        sFormula = sFormula.trim();

        while (sFormula != null && sFormula.length() > 0) {
            // The first space ends a condition, so operators must have no spaces around them;
            // spaces may appear only inside single-quoted values.
            int nConcatPos = sFormula.indexOf(" ");
            boolean bFound;
            if (nConcatPos > 0) {
                bFound = false;
                // A space preceded by an odd number of single quotes lies inside a quoted value;
                // in "name='a b' and x=1" the space at 7 is skipped and the one at 10 ends the
                // condition.
                while (!bFound) {
                    int nQuotes = 0;
                    for (int nTemp = 0; nTemp < nConcatPos; nTemp++) {
                        char cChar = sFormula.charAt(nTemp);
                        if (cChar == '\'') {
                            nQuotes++;
                        }
                    }

                    if (nQuotes % 2 != 0) // si el espacio esta dentro de string seguimos buscando
                    {
                        nConcatPos = sFormula.indexOf(" ", nConcatPos + 1);
                        if (nConcatPos == -1) {
                            // si no encontramos ningun espacio asumimos que es el ultimo
                            nConcatPos = sFormula.length();
                            bFound = true;
                        }
                    } else {
                        bFound = true;
                    }
                }

            }

            if (nConcatPos < 0) {
                nConcatPos = sFormula.length();
            }

            // The operator is searched in the whole remaining text, so each condition must contain
            // one; the property is everything before it.
            OperatorData operatorData = checkMarkPosition(sFormula, true);
            sOperator = operatorData.sOperator;
            sProperty = sFormula.substring(0, operatorData.nPosition).trim();
            // Single quotes become spaces and are trimmed away, so 'a b' yields a b.
            sValue = sFormula.substring(operatorData.nPosition + operatorData.sOperator.length(), nConcatPos).replace("'", " ").trim();


            // An existing field supplies its value, with null read as an empty string; otherwise
            // the left text itself is compared as written.
            if (xoneObject.FieldExists(sProperty)) {
                objValue = xoneObject.get(sProperty);
                if (objValue == null) {
                    sPropValue = "";
                } else {
                    sPropValue = StringUtils.SafeToString(objValue);
                }

            } else {
                sPropValue = sProperty;
            }

            // The first condition sets bRet; later, "or" evaluates only while bRet is false and
            // "and" only while it is true, both matched case-insensitively, and any other word
            // replaces bRet with the new result.
            if (TextUtils.isEmpty(sConcat)) {
                bRet = evaluateCondition(sOperator, sPropValue, sValue); // first condition
            } else {
                sConcat = sConcat.toLowerCase();
                if ("or".equals(sConcat)) {
                    if (!bRet) {  // Don't evaluate if condition is true
                        if (!evaluateCondition(sOperator, sPropValue, sValue)) {
                            bRet = false;
                        } else {
                            bRet = true;
                        }
                    }
                } else if ("and".equals(sConcat)) {
                    if (bRet) {    // Don't evaluate if condition is false
                        if (evaluateCondition(sOperator, sPropValue, sValue)) {
                            bRet = true;
                        } else {
                            bRet = false;
                        }
                    }
                } else {
                    bRet = evaluateCondition(sOperator, sPropValue, sValue); // Unknown concatenation word
                }
            }

            // Skips the finished condition, takes the next space-separated word as the connector
            // and leaves the rest as the next condition.
            if (nConcatPos < sFormula.length()) {
                sFormula = sFormula.substring(nConcatPos).trim();
                nConcatPos = 0;
                nConcatPos = sFormula.indexOf(" ", nConcatPos);
                if (nConcatPos >= 0) {
                    sConcat = sFormula.substring(0, nConcatPos).trim();
                    sFormula = sFormula.substring(nConcatPos + 1).trim();
                }
            } else {
                sFormula = null;
            }
        }

        return bRet;
    }

    /**
     * Result of checkMarkPosition: the operator text, possibly null, and its start index.
     */
    private static class OperatorData {
        public String sOperator;
        public int nPosition;
    }

}
