/*
 * Tells whether a token is one of the arithmetic, logical or comparison operators listed in
 * OPERATORS.
 */
package xone.utils;

public class FormulaUtils {

    private static final String[] OPERATORS = {
            "+", "-", "*", "/", "and", "or", "=", "<>", "><", ">=", "<=", ">", "<", "!="
    };

    public static boolean IsOperator(String input) {
        if (StringUtils.IsEmptyString(input)) {
            return false;
        }
        // Lower-casing lets "AND" or "Or" match the word operators.
        String sLowerCasedInput = input.toLowerCase();
        for (String sHit : OPERATORS) {
            if (sHit.equals(sLowerCasedInput)) {
                return true;
            }
        }

        return false;
    }
}
