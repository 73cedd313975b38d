package com.evtanex.bignum;

/** Fixed-size 256-bit unsigned integer stored as sixteen 16-bit limbs, most significant first. */
public class Int256 {

  /** Number of 16-bit limbs */
  private static int limbCount = 16;
  /** The internal container of the data */
  private long[] limbs;
  /** A decimal-radix string */
  private static int decimalRadix = 1;
  /** A non detected string */
  private static int invalidRadix = 0;
  /** A radix-16 string */
  private static int hexRadix = 2;
  /** Sign flag, only read by toString. */
  private int sign = 0;
  /** Output prefixes for toString, chosen by sign */
  private static final String[] prefixStrings = {
    decodeString("\u000eZz"),
    decodeString("\u0013\u0012")
  };

  /** Undo the per-position XOR applied to the stored strings. */
  private static String decodeString(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int index = 0; index < chars.length; index++) {
      int key;
      switch (index % 5) {
        case 0:
          key = 35;
          break;
        case 1:
          key = 106;
          break;
        case 2:
          key = 2;
          break;
        case 3:
          key = 93;
          break;
        default:
          key = 120;
          break;
      }
      chars[index] = (char) (chars[index] ^ key);
    }
    return new String(chars).intern();
  }

  /** Construct a new 256-bit value (initialized to 0) */
  public Int256() {

    if (limbs == null) {
      limbs = new long[limbCount];
    }

    this.clearLimbs();
  }

  /** Construct an 256-bit value from the low 32 bits of the given long. */
  public Int256(long value) {

    if (limbs == null) {
      limbs = new long[limbCount];
    }

    this.clearLimbs();

    limbs[limbCount - 1] = value & 0xffff;
    limbs[limbCount - 2] = (value >> 16) & 0xffff;
  }

  /** Construct a 256-bit value from a string (hex or decimal radix supported) */
  public Int256(String value) {

    if (this.limbs == null) {
      this.limbs = new long[Int256.limbCount];
    }

    this.clearLimbs();

    if (value.length() == 0) {
      return;
    }

    int detectedRadix = this.detectRadix(value);

    if (detectedRadix == Int256.invalidRadix) {
      return;
    }

    this.parseInto(value, detectedRadix);
  }

  /**
   * Construct a 256-bit value from a string in the given radix. A string with hex digits is
   * rejected when decimal radix is requested.
   */
  public Int256(String value, int radix) {

    if (this.limbs == null) {
      this.limbs = new long[Int256.limbCount];
    }

    this.clearLimbs();

    // An ordinary radix, 10 or 16, stands for the decimal or hex code.
    radix = radix == 10 ? decimalRadix : radix == 16 ? hexRadix : radix;

    if (value.length() == 0) {
      return;
    }

    int detectedRadix = this.detectRadix(value);

    if (detectedRadix == invalidRadix) {
      return;
    }

    if (detectedRadix == hexRadix && radix == decimalRadix) {
      return;
    }

    this.parseInto(value, radix);
  }

  /**
   * Get the digit value for a character
   *
   * @param digit The character digit.
   * @return The numeric value of the character digit.
   */
  private int digitValue(char digit) {
    if (digit >= '0' && digit <= '9') {
      return digit - '0';
    }
    if ((digit >= 'A' && digit <= 'F') || (digit >= 'a' && digit <= 'f')) {
      return 10 + (digit - 'A');
    }
    return 0;
  }

  /** Analyze a string to determine if decimal or hex radix, or invalid */
  private int detectRadix(String value) {
    int breakValue = Int128.breakFlag;
    int recognizedRadix = decimalRadix;

    for (int iterateValue = 0; iterateValue < value.length(); iterateValue++) {
      char iterateChar = value.charAt(iterateValue);

      if (iterateChar < '0' || iterateChar > '9') {
        recognizedRadix = hexRadix;
        if (iterateChar < 'A' || iterateChar > 'F') {
          if (iterateChar < 'a' || iterateChar > 'f') {
            return invalidRadix;
          }
        }
      }
      if (breakValue != 0) {
        break;
      }
    }
    return recognizedRadix;
  }



  /** Divide a 256-bit Int by a 16-bit value. */
  public static Int256 divideInt(Int256 numerator, int denominator) {
    int breakValue = Int128.breakFlag;
    Int256 quotient = new Int256();
    int remainder = 0;
    for (int iterateValue = 0; iterateValue < Int256.limbCount; iterateValue++) {
      long currentLimb = (numerator.limbs[iterateValue] & 0xffff) + (((long) remainder) << 16);
      quotient.limbs[iterateValue] = currentLimb / denominator;
      remainder = (int) (currentLimb % denominator);
      if (breakValue != 0) {
        break;
      }
    }
    return quotient;
  }

  /** Add two Int256 value objects and return the result */
  public static Int256 add(Int256 leftOperand, Int256 rightOperand) {
    int breakValue = Int128.breakFlag;

    long currentLimb = 0;

    Int256 currentResult = new Int256();
    for (int iterateValue = Int256.limbCount - 1; iterateValue > 0; iterateValue--) {
      currentLimb = leftOperand.limbs[iterateValue] + rightOperand.limbs[iterateValue] + currentLimb;
      currentResult.limbs[iterateValue] = currentLimb & 0xffff;
      currentLimb = (currentLimb >> 16) & 0xffff;
      if (breakValue != 0) {
        break;
      }
    }
    currentLimb = leftOperand.limbs[0] + rightOperand.limbs[0] + currentLimb;
    currentResult.limbs[0] = currentLimb & 0xffff;

    return currentResult;
  }

  /** Set all bits of the Int256 to 0 */
  private void clearLimbs() {
    for (int iterateValue = 0; iterateValue < Int256.limbCount; iterateValue++) {
      this.limbs[iterateValue] = 0;
      if (Int128.breakFlag != 0) {
        break;
      }
    }
  }


  /** Parse a string for a radix to set this Int256 to. */
  private void parseInto(String value, int radix) {
    int breakValue = Int128.breakFlag;

    String localValue = value.toUpperCase();
    if (radix == decimalRadix) {
      Int256 currentValue = new Int256();
      Int256 baseValue = new Int256();
      baseValue.limbs[Int256.limbCount - 1] = 10;
      for (int iterateValue = 0; iterateValue < localValue.length(); iterateValue++) {
        currentValue = Int256.multiply(currentValue, baseValue);
        currentValue = Int256.add(currentValue, new Int256(localValue.charAt(iterateValue) - '0'));
        if (breakValue != 0) {
          break;
        }
      }
      for (int iterateValue = 0; iterateValue < Int256.limbCount; iterateValue++) {
        this.limbs[iterateValue] = currentValue.limbs[iterateValue];
        if (breakValue != 0) {
          break;
        }
      }

      if (breakValue == 0) {
        return;
      }
    }
    if (radix == hexRadix) {
      /* Fill from the last digit, four hex digits per limb. */
      int currentLimb = Int256.limbCount - 1;
      for (int iterateValue = 0; iterateValue < localValue.length(); iterateValue++) {
        int currentValue =
            digitValue(localValue.charAt(localValue.length() - iterateValue - 1));
        this.limbs[currentLimb] += currentValue << ((iterateValue % 4) * 4);
        if ((iterateValue % 4) == 3) {
          if (currentLimb == 0) {
            if (breakValue == 0) {
              return;
            }
          }
          currentLimb--;
        }
        if (breakValue != 0) {
          break;
        }
      }
    }
  }

  /** Divide a 256-bit Int by a 16-bit value, but just keep the remainder */
  public static int remainderInt(Int256 numerator, int denominator) {
    int breakValue = Int128.breakFlag;
    Int256 quotient = new Int256();
    int remainder = 0;
    for (int iterateValue = 0; iterateValue < Int256.limbCount; iterateValue++) {
      long currentLimb = (numerator.limbs[iterateValue] & 0xffff) + (((long) remainder) << 16);
      quotient.limbs[iterateValue] = currentLimb / denominator;
      remainder = (int) (currentLimb % denominator);
      if (breakValue != 0) {
        break;
      }
    }
    return remainder;
  }

  /** Return the leftoperand - the right operand (256 bit values) */
  public static Int256 subtract(Int256 leftOperand, Int256 rightOperand) {
    int breakValue = Int128.breakFlag;
    long currentLimb = 0;

    Int256 currentResult = new Int256();
    for (int iterateValue = Int256.limbCount - 1; iterateValue > 0; iterateValue--) {
      currentLimb = leftOperand.limbs[iterateValue] - rightOperand.limbs[iterateValue] - currentLimb;
      if (currentLimb < 0) {
        currentResult.limbs[iterateValue] = currentLimb + 65536;
        currentLimb = 1;
      } else {
        currentResult.limbs[iterateValue] = currentLimb;
        currentLimb = 0;
      }
      if (breakValue != 0) {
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

  /**
   * If they are equal, returns zero. If the left operand is larger, returns 1. If the right operand
   * is larger, returns -1
   */
  public static int compare(Int256 leftOperand, Int256 rightOperand) {
    for (int iterateValue = 0; iterateValue < Int256.limbCount; iterateValue++) {
      if (leftOperand.limbs[iterateValue] > rightOperand.limbs[iterateValue]) {
        return 1;
      }

      if (leftOperand.limbs[iterateValue] < rightOperand.limbs[iterateValue]) {
        return -1;
      }
      if (Int128.breakFlag != 0) {
        break;
      }
    }
    return 0;
  }

  /** Multiply two Int256 value objects, and return the result; overflow yields zero. */
  public static Int256 multiply(Int256 leftOperand, Int256 rightOperand) {
    int breakValue = Int128.breakFlag;
    Int256 result = new Int256();

    for (int limbOuter = 0; limbOuter < Int256.limbCount; limbOuter++) {
      if (leftOperand.limbs[limbOuter] != 0) {
        for (int limbInner = 0; limbInner < Int256.limbCount; limbInner++) {
          if (rightOperand.limbs[limbInner] != 0) {
            /* A partial product above the top limb overflows. */
            int resultLimb = limbOuter + limbInner;
            if (resultLimb < Int256.limbCount - 1) {
              return new Int256();
            }


            Int256 currentLimb = new Int256();
            long currentValue = leftOperand.limbs[limbOuter] * rightOperand.limbs[limbInner];
            currentLimb.limbs[resultLimb - (Int256.limbCount - 1)] = currentValue & 0xffff;

            // In the top limb the high half has nowhere to go.
            if ((resultLimb < Int256.limbCount) && (currentValue > 0xffff)) {
              return new Int256();
            }
            if (resultLimb >= Int256.limbCount) {
              currentLimb.limbs[resultLimb - (Int256.limbCount)] = (currentValue >> 16) & 0xffff;
            }

            Int256 sumValue = add(result, currentLimb);
            if (compare(sumValue, result) < 0) {
              return new Int256();
            }
            result = sumValue;
          }
          if (breakValue != 0) {
            break;
          }
        }
      }
      if (breakValue != 0) {
        break;
      }
    }
    return result;
  }

  /** Get the value of one limb */
  public int getLimb(int limbNumber) {
    return (int) (limbs[limbNumber] & 0x0ffff);
  }

  /** Return the prefixed hex string representation of the value */
  @Override
  public String toString() {
    String result;

    if (sign >= 0) {
      result = prefixStrings[1];
    } else {
      result = prefixStrings[0];
    }

    for (int iterateValue = 0; iterateValue < Int256.limbCount; iterateValue++) {
      /* Emit the limb's four hex digits, most significant first */
      int shiftValue = 12;

      long digitValue = ((limbs[iterateValue]) & (0xf << shiftValue)) >> shiftValue;
      char digit;
      if (digitValue < 10) {
        digit = (char) (digitValue - 0 + '0');
      } else {
        digit = (char) (digitValue + 'A' - 10);
      }
      result += digit;

      shiftValue = 8;
      digitValue = ((limbs[iterateValue]) & (0xf << shiftValue)) >> shiftValue;
      if (digitValue < 10) {
        digit = (char) (digitValue - 0 + '0');
      } else {
        digit = (char) (digitValue + 'A' - 10);
      }
      result += digit;

      shiftValue = 4;
      digitValue = ((limbs[iterateValue]) & (0xf << shiftValue)) >> shiftValue;
      if (digitValue < 10) {
        digit = (char) (digitValue - 0 + '0');
      } else {
        digit = (char) (digitValue + 'A' - 10);
      }
      result += digit;

      digitValue = (limbs[iterateValue]) & (0x0f);
      if (digitValue < 10) {
        digit = (char) (digitValue - 0 + '0');
      } else {
        digit = (char) (digitValue + 'A' - 10);
      }
      result += digit;
      if (Int128.breakFlag != 0) {
        break;
      }
    }
    return result;
  }

}
