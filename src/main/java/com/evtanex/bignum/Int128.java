package com.evtanex.bignum;

// Fixed-size 128-bit unsigned integer stored as eight 16-bit limbs, most significant limb first.
public class Int128 {
    public static int breakFlag = 0;
    private int sign = 0;

    // Output prefixes for toString, chosen by sign.
    private final static String[] prefixStrings = {
            decodeString("\u001eq"),
            decodeString("\u00039\u0014")
    };

    private static int limbCount = 8;
    private long[] limbs;
    private static int invalidRadix = 0;
    private static int decimalRadix = 1;
    private static int hexRadix = 2;

    // Undo the per-position XOR applied to the stored strings.
    private static String decodeString(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 46;
                    break;
                case 1:
                    key = 9;
                    break;
                case 2:
                    key = 108;
                    break;
                case 3:
                    key = 75;
                    break;
                default:
                    key = 20;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    public Int128() {

        if (limbs == null) {
            limbs = new long[limbCount];
        }

        clearLimbs();
    }

    public Int128(long origVal) {

        if (limbs == null) {
            limbs = new long[limbCount];
        }

        clearLimbs();

        // Only the low 32 bits are kept, in the two least significant limbs.
        limbs[limbCount - 1] = origVal & 0xffff;
        limbs[limbCount - 2] = (origVal >> 16) & 0xffff;

    }

    public Int128(String origString) {

        if (limbs == null) {
            limbs = new long[limbCount];
        }

        clearLimbs();

        if (origString.length() == 0) {
            return;
        }

        int recognizedRadix = detectRadix(origString);

        if (recognizedRadix == invalidRadix) {
            return;
        }

        parseInto(origString, recognizedRadix);
    }

    public Int128(String origString, int radix) {
        if (limbs == null) {
            limbs = new long[limbCount];
        }

        clearLimbs();

        // An ordinary radix, 10 or 16, stands for the decimal or hex code.
        radix = radix == 10 ? decimalRadix : radix == 16 ? hexRadix : radix;

        if (origString.length() == 0) {
            return;
        }


        int recognizedRadix = detectRadix(origString);


        if (recognizedRadix == invalidRadix) {
            return;
        }

        // A string with hex digits is rejected when decimal is requested.
        if (recognizedRadix == hexRadix && radix == decimalRadix) {
            return;
        }


        parseInto(origString, radix);


    }

    private int digitValue(char digit) {
        if (digit >= '0' && digit <= '9') {
            return digit - '0';
        }
        if ((digit >= 'A' && digit <= 'F') || (digit >= 'a' && digit <= 'f')) {
            return 10 + (digit - 'A');
        }
        return 0;
    }

    private int detectRadix(String localString) {
        int recognizedRadix = decimalRadix;

        for (int iterateValue = 0; iterateValue < localString.length(); iterateValue++) {
            char iterateChar = localString.charAt(iterateValue);

            if (iterateChar < '0' || iterateChar > '9') {
                recognizedRadix = hexRadix;
                if (iterateChar < 'A' || iterateChar > 'F') {
                    if (iterateChar < 'a' || iterateChar > 'f') {
                        return invalidRadix;
                    }
                }
            }
            if (breakFlag != 0) {
                break;
            }
        }
        return recognizedRadix;


    }

    public static Int128 divideInt(Int128 numerator, int denominator) {
        Int128 retVal = new Int128();
        int remainder = 0;
        for (int i = 0; i < limbCount; i++) {
            long currentLimb = (numerator.limbs[i] & 0xffff) + ((long) remainder << 16);
            retVal.limbs[i] = currentLimb / denominator;
            remainder = (int) (currentLimb % denominator);
            if (breakFlag != 0) {
                break;
            }
        }
        return retVal;
    }


    public static Int128 add(Int128 leftOperand, Int128 rightOperand) {
        long currentLimb = 0;

        Int128 currentResult = new Int128();
        for (int i = limbCount - 1; i > 0; i--) {
            currentLimb = leftOperand.limbs[i] + rightOperand.limbs[i] + currentLimb;
            currentResult.limbs[i] = currentLimb & 0xffff;
            currentLimb = (currentLimb >> 16) & 0xffff;
            if (breakFlag != 0) {
                break;
            }
        }
        currentLimb = leftOperand.limbs[0] + rightOperand.limbs[0] + currentLimb;
        currentResult.limbs[0] = currentLimb & 0xffff;


        return currentResult;
    }

    private void clearLimbs() {
        for (int iterateValue = 0; iterateValue < limbCount; iterateValue++) {
            limbs[iterateValue] = 0;
            if (breakFlag != 0) {
                break;
            }
        }
    }

    private void parseInto(String originalString, int radix) {

        String localString = originalString.toUpperCase();
        if (radix == decimalRadix) {
            Int128 accumulator = new Int128();
            Int128 tenValue = new Int128();
            tenValue.limbs[limbCount - 1] = 10;
            for (int iterateValue = 0; iterateValue < localString.length(); iterateValue++) {
                accumulator = multiply(accumulator, tenValue);
                accumulator = add(accumulator, new Int128(localString.charAt(iterateValue) - '0'));
                if (breakFlag != 0) {
                    break;
                }
            }
            for (int iterateValue = 0; iterateValue < limbCount; iterateValue++) {
                limbs[iterateValue] = accumulator.limbs[iterateValue];
                if (breakFlag != 0) {
                    break;
                }
            }

            if (breakFlag == 0) {
                return;
            }
        }
        if (radix == hexRadix) {

            // Fill from the last digit, four hex digits per limb.
            int limbToUse = limbCount - 1;

            for (int iterateValue = 0; iterateValue < localString.length(); iterateValue++) {
                int digitValue = digitValue(localString.charAt(localString.length() - iterateValue - 1));
                limbs[limbToUse] += digitValue << ((iterateValue % 4) * 4);
                if ((iterateValue % 4) == 3) {
                    if (limbToUse == 0) {
                        if (breakFlag == 0) {
                            return;
                        }
                    }
                    limbToUse--;
                }
                if (breakFlag != 0) {
                    break;
                }
            }
        }

    }

    public static int remainderInt(Int128 numerator, int denominator) {
        Int128 quotient = new Int128();
        int remainder = 0;
        for (int i = 0; i < limbCount; i++) {
            long currentLimb = (numerator.limbs[i] & 0xffff) + ((long) remainder << 16);
            quotient.limbs[i] = currentLimb / denominator;
            remainder = (int) (currentLimb % denominator);
            if (breakFlag != 0) {
                break;
            }
        }
        return remainder;
    }

    public static Int128 subtract(Int128 leftOperand, Int128 rightOperand) {
        long currentLimb = 0;

        Int128 currentResult = new Int128();
        for (int i = limbCount - 1; i > 0; i--) {
            currentLimb = leftOperand.limbs[i] - rightOperand.limbs[i] - currentLimb;
            if (currentLimb < 0) {
                currentResult.limbs[i] = currentLimb + 65536;
                currentLimb = 1;
            } else {
                currentResult.limbs[i] = currentLimb;
                currentLimb = 0;

            }
            if (breakFlag != 0) {
                break;
            }
        }
        currentLimb = leftOperand.limbs[0] - rightOperand.limbs[0] - currentLimb;
        if (currentLimb < 0) {
            currentResult.limbs[0] = currentLimb + 65536;
        } else {
            currentResult.limbs[0] = currentLimb;
        }

        return currentResult;
    }

    public static int compare(Int128 leftOperand, Int128 rightOperand) {
        for (int i = 0; i < limbCount; i++) {
            if (leftOperand.limbs[i] > rightOperand.limbs[i]) {
                return 1;
            }

            if (leftOperand.limbs[i] < rightOperand.limbs[i]) {
                return -1;
            }
            if (breakFlag != 0) {
                break;
            }
        }
        return 0;
    }

    public static Int128 multiply(Int128 leftOperand, Int128 rightOperand) {
        Int128 result = new Int128();

        for (int limbOuter = 0; limbOuter < limbCount; limbOuter++) {
            if (leftOperand.limbs[limbOuter] != 0) {
                for (int limbInner = 0; limbInner < limbCount; limbInner++) {
                    if (rightOperand.limbs[limbInner] != 0) {
                        // A partial product above the top limb overflows; the result is then zero.
                        int resultLimb = limbOuter + limbInner;
                        if (resultLimb < limbCount - 1) {
                            return new Int128();
                        }


                        Int128 currentLimb = new Int128();
                        long currentValue = (leftOperand.limbs[limbOuter] * rightOperand.limbs[limbInner]);
                        currentLimb.limbs[resultLimb - (limbCount - 1)] = currentValue & 0xffff;

                        // In the top limb the high half has nowhere to go.
                        if ((resultLimb < limbCount) && (currentValue > 0xffff)) {
                            return new Int128();
                        }
                        if (resultLimb >= limbCount) {
                            currentLimb.limbs[resultLimb - (limbCount)] = (currentValue >> 16) & 0xffff;
                        }

                        Int128 sumValue = add(result, currentLimb);
                        if (compare(sumValue, result) < 0) {
                            return new Int128();
                        }
                        result = sumValue;
                    }
                    if (breakFlag != 0) {
                        break;
                    }
                }
            }
            if (breakFlag != 0) {
                break;
            }
        }


        return result;
    }

    public int getLimb(int limbNumber) {
        return (int) (limbs[limbNumber] & 0x0ffff);
    }

    @Override
    public String toString() {
        String result;

        if (sign >= 0) {
            result = prefixStrings[0];
        } else {
            result = prefixStrings[1];
        }

        for (int iterateValue = 0; iterateValue < limbCount; iterateValue++) {
            /* Emit the limb's four hex digits, most significant first */
            int shiftValue = 12;

            long digitValue = ((limbs[iterateValue]) & (0xf << shiftValue)) >> shiftValue;
            char digit;
            if (digitValue < 10) {
                digit = (char) (digitValue + '0');
            } else {
                digit = (char) (digitValue + 'A' - 10);
            }
            result += digit;

            shiftValue = 8;
            digitValue = ((limbs[iterateValue]) & (0xf << shiftValue)) >> shiftValue;
            if (digitValue < 10) {
                digit = (char) (digitValue + '0');
            } else {
                digit = (char) (digitValue + 'A' - 10);
            }
            result += digit;

            shiftValue = 4;
            digitValue = ((limbs[iterateValue]) & (0xf << shiftValue)) >> shiftValue;
            if (digitValue < 10) {
                digit = (char) (digitValue + '0');
            } else {
                digit = (char) (digitValue + 'A' - 10);
            }
            result += digit;

            digitValue = (limbs[iterateValue]) & 0x0f;
            if (digitValue < 10) {
                digit = (char) (digitValue + '0');
            } else {
                digit = (char) (digitValue + 'A' - 10);
            }
            result += digit;


            if (breakFlag != 0) {
                break;
            }
        }
        return result;
    }


}
